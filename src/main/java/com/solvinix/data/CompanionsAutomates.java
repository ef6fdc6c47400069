/*
 * Supplies ten companion entries in four groups keyed by the second factory argument. Each entry
 * is built by Companions.c or Companions.cp from an id, a group key, a display name, a rarity, a
 * locomotion mode, a description and five int literals, with cp taking one extra string after the
 * description. The entries come back in listing order as one unmodifiable list.
 */
package com.solvinix.data;

import com.solvinix.data.ArmorSkins.Rarity;
import com.solvinix.data.Companions.Locomotion;

import java.util.List;

/**
 * Final, package-private and static-only, so it only holds this list and can be reached only from
 * com.solvinix.data.
 */
final class CompanionsAutomates {
    /**
     * Private so the holder is never instantiated.
     */
    private CompanionsAutomates() {}

    /**
     * Rebuilds all ten entries on each call, since nothing is cached here. The first entry of each
     * group reuses the group key as its id. All three bebe_drone entries use Locomotion.FLY and
     * every other entry uses WALK. Only the rarest entry of the drone and mini_mecha groups goes
     * through Companions.cp with an extra string: bebe_drone_tesla (EPIQUE) and
     * mini_mecha_surcharge (MYTHIQUE).
     */
    static List<Companions.Companion> list() {
        return List.of(
            // --- bebe rouage : COMMUN, 2 degres ---
            Companions.c("bebe_rouage", "bebe_rouage", "Bebe rouage", Rarity.COMMUN, Locomotion.WALK,
                "Un petit rouage qui roule partout derriere toi", 0x6A6E78, 0xC9A03E, 0x2A2826, 0x40C8F0, 0),
            Companions.c("bebe_rouage_laiton", "bebe_rouage", "Rouage de laiton", Rarity.COMMUN, Locomotion.WALK,
                "Tout en laiton poli, ses engrenages brillent au soleil", 0xD8B050, 0xB8693A, 0x4A3018, 0x30E0A0, 0x60FFC0),
            // --- bebe drone : COMMUN -> RARE -> EPIQUE, 3 degres ---
            Companions.c("bebe_drone", "bebe_drone", "Bebe drone", Rarity.COMMUN, Locomotion.FLY,
                "Ses helices ronronnent au-dessus de ta tete", 0xB8693A, 0xC9A03E, 0x1A2228, 0x40E8FF, 0x40E8FF),
            Companions.c("bebe_drone_cuivre", "bebe_drone", "Drone de cuivre poli", Rarity.RARE, Locomotion.FLY,
                "Un eclaireur miniature au cuivre etincelant", 0xE0905A, 0xF0D27A, 0x2A1810, 0xFFB040, 0xFFA030),
            Companions.cp("bebe_drone_tesla", "bebe_drone", "Drone tesla", Rarity.EPIQUE, Locomotion.FLY,
                "Il crepite de petits eclairs bleus en volant", "tesla_bobine", 0x2A2E36, 0x9A6A3A, 0x101418, 0x60C8FF, 0x4A90FF),
            // --- bebe ingenieur : COMMUN -> RARE ---
            Companions.c("bebe_ingenieur", "bebe_ingenieur", "Bebe ingenieur", Rarity.COMMUN, Locomotion.WALK,
                "Jamais sans sa cle a molette, toujours un boulon a resserrer", 0xC9A03E, 0xE0B850, 0x2A2626, 0x3AA0E0, 0x60E8FF),
            Companions.c("bebe_ingenieur_cuivre", "bebe_ingenieur", "Ingenieur de cuivre", Rarity.RARE, Locomotion.WALK,
                "Lunettes vertes sur le chapeau, il repare tout", 0xC8743E, 0xF0D27A, 0x3A1E14, 0x20C890, 0x40FFB0),
            // --- mini-mecha : RARE -> EPIQUE -> MYTHIQUE, 3 degres ---
            Companions.c("mini_mecha", "mini_mecha", "Mini-mecha", Rarity.RARE, Locomotion.WALK,
                "Une forteresse de poche qui marche fierement a tes cotes", 0xB8693A, 0xC9A03E, 0x3A3836, 0x40E8FF, 0x40E8FF),
            Companions.c("mini_mecha_vapeur", "mini_mecha", "Mini-mecha a vapeur", Rarity.EPIQUE, Locomotion.WALK,
                "Sa cheminee fume quand il est content", 0x8A9098, 0xD8B050, 0x2A2C30, 0xFFB030, 0xFF9030),
            Companions.cp("mini_mecha_surcharge", "mini_mecha", "Mini-mecha surcharge", Rarity.MYTHIQUE, Locomotion.WALK,
                "Son coeur de reacteur pulse au bord de la fusion", "reacteur_surcharge", 0x3A2A2A, 0xC88A40, 0x1E1414, 0xFF4020, 0xFF4020)
        );
    }
}

/*
 * Supplies an unmodifiable list of ten companion entries built with the statically imported c and
 * cp factories, in four sections of three, three, two and two. In every section all entries pass
 * the same second string. The first entry's id equals that string, and the other ids extend it
 * with a suffix, as bebe_diablotin_cendre does with bebe_diablotin.
 */
package com.solvinix.data;

import static com.solvinix.data.Companions.c;
import static com.solvinix.data.Companions.cp;

import com.solvinix.data.ArmorSkins.Rarity;
import com.solvinix.data.Companions.Locomotion;

import java.util.List;

/**
 * Package-private, final and never instantiated. It only supplies one fixed list of companion
 * definitions inside com.solvinix.data.
 */
final class CompanionsDemons {
    /**
     * Blocks construction; list() is static and needs no instance.
     */
    private CompanionsDemons() {}

    /**
     * Rebuilds all ten entries on every call, because the factory calls sit inside the method body
     * and are not stored in a static field.
     */
    static List<Companions.Companion> list() {
        // Only the last entry uses cp, passing flammes_infernales after the description at
        // MYTHIQUE. List.of keeps the written order, returns a list that cannot be modified and
        // throws NullPointerException if a factory returns null. Rarities here range over COMMUN,
        // RARE, EPIQUE and MYTHIQUE, with no LEGENDAIRE entry.
        return List.of(
            // ============ BEBE DIABLOTIN (3) ============
            c("bebe_diablotin", "bebe_diablotin", "Bebe diablotin", Rarity.COMMUN, Locomotion.WALK,
              "Un petit diablotin farceur aux cornes toutes neuves",
              0xD8402E, 0x7A1A1E, 0x3A2A2C, 0xFFC830, 0x000000),
            c("bebe_diablotin_cendre", "bebe_diablotin", "Diablotin de cendre", Rarity.COMMUN, Locomotion.WALK,
              "Tout gris de cendre, mais ses braises couvent encore",
              0x7A7470, 0x3A3436, 0x1E1A1C, 0xFF8A30, 0xFF6A1A),
            c("bebe_diablotin_soufre", "bebe_diablotin", "Diablotin de soufre", Rarity.RARE, Locomotion.WALK,
              "Il sent le soufre et rit de ses flammes vertes",
              0xE8C840, 0x8A5A20, 0x4A2A10, 0x60E040, 0x9AFF40),

            // ============ PETIT CERBERE (3) ============
            c("petit_cerbere", "petit_cerbere", "Petit cerbere", Rarity.RARE, Locomotion.WALK,
              "Trois tetes, trois fois plus de calins",
              0x3A3034, 0xC86A3A, 0x6A6870, 0xFFB030, 0xFF6A12),
            c("petit_cerbere_braise", "petit_cerbere", "Petit cerbere de braise", Rarity.RARE, Locomotion.WALK,
              "Un chiot ardent qui garde fierement tes pieds",
              0xB8301E, 0xFFB070, 0xD8A030, 0xFFE070, 0xFFC040),
            c("petit_cerbere_ombre", "petit_cerbere", "Petit cerbere d'ombre", Rarity.EPIQUE, Locomotion.WALK,
              "Ne de l'ombre des enfers, ses flammes sont violettes",
              0x1E1622, 0x5A3A6A, 0x8A70A8, 0xD070FF, 0xB050FF),

            // ============ BRAISE VIVANTE (2) ============
            c("braise_vivante", "braise_vivante", "Braise vivante", Rarity.RARE, Locomotion.FLOAT,
              "Une petite braise qui flotte et rechauffe les coeurs",
              0x3A2A28, 0xFF8A30, 0xFFB040, 0xFFE070, 0xFF7A1E),
            c("braise_vivante_bleue", "braise_vivante", "Braise bleue", Rarity.EPIQUE, Locomotion.FLOAT,
              "Une flamme bleue si chaude qu'elle en devient calme",
              0x22283A, 0x40A0FF, 0x80D0FF, 0xC8F4FF, 0x40A8FF),

            // ============ MINI SEIGNEUR (2) ============
            c("mini_seigneur", "mini_seigneur", "Mini seigneur", Rarity.EPIQUE, Locomotion.WALK,
              "Le Seigneur des Flammes en format de poche, epee comprise",
              0xB8302A, 0x2A2226, 0xD8A030, 0xFFC830, 0xFF6A12),
            cp("mini_seigneur_brasier", "mini_seigneur", "Mini seigneur du brasier", Rarity.MYTHIQUE, Locomotion.WALK,
              "Chauffe a blanc, il brille comme le coeur des enfers", "flammes_infernales",
              0xD84A1E, 0x3A1A12, 0xFFE8A0, 0xFFF4B0, 0xFFD060)
        );
    }
}

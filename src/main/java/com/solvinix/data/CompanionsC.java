/*
 * Supplies twenty-eight companion entries in eight groups. The first is a single MYTHIQUE trophee
 * entry, followed by pingouin, tortue, axolotl, grenouille, lion and elephant with four entries
 * each and girafe with three. Apart from the trophy, each group starts at COMMUN and ends on its
 * rarest entry; for example, lion goes COMMUN, COMMUN, RARE, EPIQUE. Locomotion varies more here:
 * the trophy uses FLOAT, the four grenouille entries use HOP, and all others use WALK. The results
 * are returned in listing order as one unmodifiable list.
 */
package com.solvinix.data;

import com.solvinix.data.ArmorSkins.Rarity;
import com.solvinix.data.Companions.Locomotion;

import java.util.List;

/**
 * Final, package-private and static-only, so the list is reachable only inside com.solvinix.data.
 * The trophy is the one group whose id, coupe_champion, does not start with its group key,
 * trophee. Every other id here starts with its group key, and no id or group key repeats one used
 * in CompanionsAutomates, CompanionsB or CompanionsChiot.
 */
final class CompanionsC {
    /**
     * Private constructor keeps this holder from being instantiated.
     */
    private CompanionsC() {}

    /**
     * Rebuilds every entry on each call, with nothing cached. Only pingouin_aurore and
     * girafe_etoilee, the two LEGENDAIRE entries, use Companions.cp, with "aurore" and "galaxie"
     * as the extra string. These are the same strings CompanionsB passes for cerf_aurore and
     * capybara_cosmique, so those values are shared across groups. Every EPIQUE entry, and even
     * the MYTHIQUE trophy, uses Companions.c. The last int literal does not follow rarity here:
     * axolotl_cosmique is RARE yet passes a non-zero value. List.of throws NullPointerException on
     * a null element.
     */
    static List<Companions.Companion> list() {
        return List.of(
            // --- trophee (mythique unique, flottant) ---
            Companions.c("coupe_champion", "trophee", "Coupe du champion", Rarity.MYTHIQUE, Locomotion.FLOAT,
                "Le trophee vivant des vainqueurs de course", 0xFFC83A, 0xFFE89A, 0xB07818, 0x6FD8FF, 0xFFE070),
            // --- pingouin : 4 degres ---
            Companions.c("pingouin_empereur", "pingouin", "Poussin empereur", Rarity.COMMUN, Locomotion.WALK,
                "Une boule de duvet gris qui se dandine", 0x7A808C, 0xF6F8FC, 0xF2B23A, 0x2A2E44, 0),
            Companions.c("pingouin_adelie", "pingouin", "Pingouin d'Adelie", Rarity.COMMUN, Locomotion.WALK,
                "Petit, rapide, et toujours en smoking", 0x262A36, 0xF8FAFF, 0xF07A3A, 0x3A6AB0, 0),
            Companions.c("pingouin_royal", "pingouin", "Manchot royal", Rarity.COMMUN, Locomotion.WALK,
                "Ses joues orangees font sa fierte", 0x3C4862, 0xFFFDF6, 0xFF9A1E, 0x2C5A9A, 0),
            Companions.cp("pingouin_aurore", "pingouin", "Pingouin boreal", Rarity.LEGENDAIRE, Locomotion.WALK,
                "Il a glisse sur une aurore boreale", "aurore", 0x1A2A4A, 0xEAF6FF, 0x60E0C8, 0x7AF0FF, 0x70FFD8),
            // --- tortue : 4 degres ---
            Companions.c("tortue_jardin", "tortue", "Tortue des jardins", Rarity.COMMUN, Locomotion.WALK,
                "Lente mais toujours au rendez-vous", 0x9A7440, 0xC2AA74, 0x4E3618, 0x2E3A1E, 0),
            Companions.c("tortue_galapagos", "tortue", "Tortue geante", Rarity.COMMUN, Locomotion.WALK,
                "Une carapace immense et un coeur tendre", 0x62625A, 0x96968A, 0x2E2E28, 0x3A2A1A, 0),
            Companions.c("tortue_mousse", "tortue", "Tortue moussue", Rarity.RARE, Locomotion.WALK,
                "Une petite foret pousse sur son dos", 0x5E8C3A, 0xB2B888, 0x2C481C, 0xB06A20, 0),
            Companions.c("tortue_jade", "tortue", "Tortue de jade", Rarity.EPIQUE, Locomotion.WALK,
                "Sculptee dans la pierre precieuse d'un temple", 0x3EB892, 0xDCF2E4, 0x1A6A50, 0xF0C040, 0x60FFC8),
            // --- axolotl : 4 degres ---
            Companions.c("axolotl_rose", "axolotl", "Axolotl rose", Rarity.COMMUN, Locomotion.WALK,
                "Il sourit tout le temps, meme hors de l'eau", 0xFFBCCB, 0xFFE4EC, 0xF0607E, 0x2A1A2A, 0),
            Companions.c("axolotl_sauvage", "axolotl", "Axolotl sauvage", Rarity.COMMUN, Locomotion.WALK,
                "Le camouflage des lacs de montagne", 0x6C7A4C, 0xA8B286, 0x8A5A70, 0xD8B040, 0),
            Companions.c("axolotl_dore", "axolotl", "Axolotl dore", Rarity.COMMUN, Locomotion.WALK,
                "Brille comme un rayon de soleil sous l'eau", 0xFFD878, 0xFFF2C8, 0xFF8E5A, 0xC83A40, 0),
            Companions.c("axolotl_cosmique", "axolotl", "Axolotl cosmique", Rarity.RARE, Locomotion.WALK,
                "Ses branchies captent la lumiere des etoiles", 0x8A7CE4, 0xDAD4FF, 0x3CE0FF, 0x2A1A50, 0x60F0FF),
            // --- grenouille : 4 degres ---
            Companions.c("grenouille_verte", "grenouille", "Petite grenouille", Rarity.COMMUN, Locomotion.HOP,
                "Un bond, un croa, et un sourire", 0x6CBA42, 0xEEF4B8, 0x3A7A28, 0xE8B030, 0),
            Companions.c("grenouille_tomate", "grenouille", "Grenouille tomate", Rarity.COMMUN, Locomotion.HOP,
                "Toute ronde et rouge comme un fruit mur", 0xE85A32, 0xFFC288, 0xA8321A, 0x2A1A10, 0),
            Companions.c("grenouille_rainette", "grenouille", "Rainette aux yeux rouges", Rarity.COMMUN, Locomotion.HOP,
                "Des yeux rouges, des flancs bleus, quel style", 0x5CCC4C, 0xF6EEC6, 0x2E6ED6, 0xE02424, 0),
            Companions.c("grenouille_dendrobate", "grenouille", "Dendrobate azur", Rarity.RARE, Locomotion.HOP,
                "Bleue comme un saphir, mais rassure-toi, elle est gentille", 0x2E74E2, 0x1C3C92, 0x0E1430, 0x14141C, 0),
            // --- lion : 4 degres ---
            Companions.c("lion_savane", "lion", "Lionceau", Rarity.COMMUN, Locomotion.WALK,
                "Le futur roi de la savane, pour l'instant tout petit", 0xE2AA5C, 0xFFF2D6, 0xA0602A, 0x8A5A20, 0),
            Companions.c("lion_blanc", "lion", "Lionceau blanc", Rarity.COMMUN, Locomotion.WALK,
                "Rare comme la neige dans la savane", 0xF4EEE0, 0xFFFFFF, 0xE2D2B8, 0x4A8AD6, 0),
            Companions.c("lion_atlas", "lion", "Lion de l'Atlas", Rarity.RARE, Locomotion.WALK,
                "Une criniere sombre et un rugissement de legende", 0xCC8C4A, 0xFCE8C8, 0x3C2618, 0xF0C030, 0),
            Companions.c("lion_soleil", "lion", "Lion solaire", Rarity.EPIQUE, Locomotion.WALK,
                "Sa criniere flamboie comme le soleil couchant", 0xFFC444, 0xFFF2C4, 0xFF7420, 0xFF4A10, 0xFFB030),
            // --- elephant : 4 degres ---
            Companions.c("elephant_gris", "elephant", "Elephanteau", Rarity.COMMUN, Locomotion.WALK,
                "Grandes oreilles, petite trompe, enorme calin", 0x9CA2AC, 0xF2BCC6, 0x5C626C, 0x2A2A3C, 0),
            Companions.c("elephant_rose", "elephant", "Elephanteau rose", Rarity.COMMUN, Locomotion.WALK,
                "Tout droit sorti d'un reve", 0xF6BCD0, 0xFFE6F0, 0xC27A94, 0x3A6AD6, 0),
            Companions.c("elephant_mammouth", "elephant", "Mammouth laineux", Rarity.RARE, Locomotion.WALK,
                "Venu de l'age de glace pour te tenir chaud", 0x7C5236, 0xD0A884, 0x4A2E1A, 0x2A1A10, 0),
            Companions.c("elephant_parade", "elephant", "Elephant de parade", Rarity.EPIQUE, Locomotion.WALK,
                "Pare d'or et de joyaux pour le grand defile", 0x8C92BC, 0xF2C462, 0xD0405E, 0x40C0FF, 0xFFD060),
            // --- girafe : 3 degres ---
            Companions.c("girafe_savane", "girafe", "Girafon", Rarity.COMMUN, Locomotion.WALK,
                "Il voit tout de la-haut, surtout toi", 0xF4CC7C, 0xFFF4DC, 0xAC642C, 0x3A2414, 0),
            Companions.c("girafe_reticulee", "girafe", "Girafe reticulee", Rarity.COMMUN, Locomotion.WALK,
                "Un pelage en mosaique parfaite", 0xFFF2E2, 0xFFF8F0, 0xC0602A, 0x3A2010, 0),
            Companions.cp("girafe_etoilee", "girafe", "Girafe etoilee", Rarity.LEGENDAIRE, Locomotion.WALK,
                "Elle broute les etoiles au sommet du ciel", "galaxie",
                0x2A3064, 0x8E9CDC, 0x101840, 0xFFE070, 0xC8D4FF)
        );
    }
}

/*
 * Supplies the forest companions as one fixed list of ten entries. The static method list() builds
 * each entry with the package's c or cp helpers and returns them in the order they are written,
 * keeping no state between calls. Entries that share their second string argument form one family.
 * The families are bebe_ent, bebe_spore, louveteau_garou and mini_coeur_foret, each written as a
 * block, and all of them use WALK.
 */
package com.solvinix.data;

import static com.solvinix.data.Companions.Locomotion.WALK;
import static com.solvinix.data.Companions.c;
import static com.solvinix.data.Companions.cp;

import com.solvinix.data.ArmorSkins.Rarity;
import java.util.List;

/**
 * Forest-themed companion entries. The class is package-private, so only code in com.solvinix.data
 * can read it.
 */
final class CompanionsForet {
    /**
     * Private and empty, so no instance can be created; list() is the only way the class is used.
     */
    private CompanionsForet() {}

    /**
     * Only code in the same package can call this. Within each family, the plain base entry comes
     * first and its variants follow.
     */
    static List<Companions.Companion> list() {
        // List.of returns an unmodifiable list and throws NullPointerException if any element is
        // null, but it accepts equal elements, so nothing here checks that the first strings are
        // unique. The one cp call differs from the c calls by an extra string,
        // foret_aurore_maudite, placed after the description, and it is the last entry of its
        // family. Every call ends with five six-hex-digit int literals, so each value fits in the
        // low 24 bits. For example, 0x6E5038 splits into the bytes 0x6E, 0x50 and 0x38.
        return List.of(
                c("bebe_ent", "bebe_ent", "Bebe ent", Rarity.COMMUN, WALK,
                        "Une jeune pousse qui trottine, feuilles au vent",
                        0x6E5038, 0x4E8A36, 0xB060D8, 0x6ABF40, 0x000000),
                c("bebe_ent_bouleau", "bebe_ent", "Bebe bouleau", Rarity.COMMUN, WALK,
                        "Ecorce blanche et feuilles tendres de printemps",
                        0xE6E0D2, 0x9ACD50, 0xF0C040, 0x3A9AE0, 0x000000),
                c("bebe_ent_automne", "bebe_ent", "Bebe ent d'automne", Rarity.RARE, WALK,
                        "Ses feuilles rousses tombent un peu a chaque pas",
                        0x5A3A26, 0xD86A20, 0xFFB040, 0xE08A30, 0xFFA030),
                c("bebe_spore", "bebe_spore", "Petit champignon lumineux", Rarity.COMMUN, WALK,
                        "Un petit champignon qui luit doucement la nuit",
                        0xEDE2D2, 0x8A3AB8, 0xF0C8FF, 0xB060F0, 0xC870FF),
                c("bebe_spore_amanite", "bebe_spore", "Bebe amanite", Rarity.COMMUN, WALK,
                        "Chapeau rouge a pois blancs, il ne mord pas",
                        0xF4ECDF, 0xD8302A, 0xFFF4E8, 0x8A4A2A, 0x000000),
                c("bebe_spore_lumineux", "bebe_spore", "Champignon des grottes", Rarity.RARE, WALK,
                        "Ses taches turquoise eclairent les galeries",
                        0xD8F0E0, 0x2A8A9A, 0x8AFFE8, 0x30D0C0, 0x60FFE0),
                c("louveteau_garou", "louveteau_garou", "Louveteau garou", Rarity.RARE, WALK,
                        "Un louveteau de la foret maudite qui hurle a la lune",
                        0x4A4038, 0x8A7A6A, 0xA448E8, 0xC870FF, 0xA448E8),
                c("louveteau_garou_lune", "louveteau_garou", "Louveteau de lune", Rarity.EPIQUE, WALK,
                        "Pelage d'argent, il brille quand la lune se leve",
                        0xB8BCC8, 0xE8ECF0, 0x6AA8E8, 0x80D0FF, 0x9AD8FF),
                c("mini_coeur_foret", "mini_coeur_foret", "Mini coeur de foret", Rarity.EPIQUE, WALK,
                        "Un petit arbre dont le coeur violet bat tout doucement",
                        0x4E3C2C, 0x2C5A22, 0xA448E8, 0xC870FF, 0xC060FF),
                cp("mini_coeur_foret_maudit", "mini_coeur_foret", "Coeur de foret maudit",
                        Rarity.MYTHIQUE, WALK,
                        "Le vrai coeur de la foret, qui pulse sous une aurore maudite",
                        "foret_aurore_maudite",
                        0x24142E, 0x3A1A4A, 0xFF50C0, 0xFF80E0, 0xFF40C0));
    }
}

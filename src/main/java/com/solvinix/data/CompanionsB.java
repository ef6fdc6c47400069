/*
 * Supplies twenty-six walking animal companion entries in seven groups keyed by the second factory
 * argument. Panda, ours, loup, cerf and poney have four entries each, and capybara and raton have
 * three. Each group starts with COMMUN entries and puts its rarer tiers last; for example, cerf
 * runs COMMUN, COMMUN, RARE, LEGENDAIRE. List.of keeps that order in the unmodifiable list it
 * returns.
 */
package com.solvinix.data;

import com.solvinix.data.ArmorSkins.Rarity;
import com.solvinix.data.Companions.Locomotion;

import java.util.List;

/**
 * Final, package-private and static-only, so its list is reachable only inside com.solvinix.data.
 * Every id here starts with its group key followed by an underscore, and no id repeats, so new
 * variants can follow the same naming.
 */
final class CompanionsB {
    /**
     * Private constructor keeps the holder from being instantiated, which leaves list() as the
     * only way in.
     */
    private CompanionsB() {}

    /**
     * Builds all twenty-six entries afresh on each call, with nothing cached. Only the two
     * LEGENDAIRE entries go through Companions.cp: cerf_aurore passes "aurore" and
     * capybara_cosmique passes "galaxie" after the description. Every EPIQUE entry uses
     * Companions.c. The last int literal is 0 on every COMMUN and RARE entry and non-zero only on
     * EPIQUE and LEGENDAIRE ones; for example, panda_sakura (RARE) passes 0 and panda_jade
     * (EPIQUE) does not. List.of throws NullPointerException on a null element, and the result
     * rejects modification.
     */
    static List<Companions.Companion> list() {
        return List.of(
            // --- panda : 4 degres ---
            Companions.c("panda_classique", "panda", "Bebe panda", Rarity.COMMUN, Locomotion.WALK,
                "Une boule toute ronde qui grignote du bambou", 0xF4F2EE, 0xFFFFFF, 0x2A2630, 0x6A4A36, 0),
            Companions.c("panda_brun", "panda", "Panda brun", Rarity.COMMUN, Locomotion.WALK,
                "Le cousin chocolat des montagnes de Qinling", 0xEDE0CC, 0xFFF6EA, 0x6A4A34, 0x5A3A26, 0),
            Companions.c("panda_sakura", "panda", "Panda sakura", Rarity.RARE, Locomotion.WALK,
                "Il a roule dans les petales de cerisier", 0xFFF0F4, 0xFFFFFF, 0xE87AA0, 0x8A3A5A, 0),
            Companions.c("panda_jade", "panda", "Panda de jade", Rarity.EPIQUE, Locomotion.WALK,
                "Son bambou luit comme une pierre precieuse", 0xE8F6EE, 0xFFFFFF, 0x1E6A4A, 0x40E0A0, 0x60FFB0),
            // --- ours : 4 degres ---
            Companions.c("ours_brun", "ours", "Ourson brun", Rarity.COMMUN, Locomotion.WALK,
                "Un gros ourson pataud qui adore le miel", 0x8A5A36, 0xE8C9A0, 0x3A2416, 0x2A1810, 0),
            Companions.c("ours_noir", "ours", "Ourson noir", Rarity.COMMUN, Locomotion.WALK,
                "Grosses pattes, gros calins", 0x2E2A30, 0xC8A880, 0x18141A, 0x6A4A2A, 0),
            Companions.c("ours_polaire", "ours", "Ourson polaire", Rarity.COMMUN, Locomotion.WALK,
                "Il vient de la banquise pour te tenir chaud", 0xF4F2EC, 0xFFFFFF, 0x3A3A44, 0x2A3A5A, 0),
            Companions.c("ours_miel", "ours", "Ourson de miel", Rarity.RARE, Locomotion.WALK,
                "Dore comme un rayon de miel, et aussi doux", 0xE8A848, 0xFFE6A8, 0x8A5420, 0x5A3010, 0),
            // --- loup : 4 degres ---
            Companions.c("loup_gris", "loup", "Louveteau gris", Rarity.COMMUN, Locomotion.WALK,
                "Il hurle a la lune pour te faire rire", 0x9AA0A8, 0xF0ECE6, 0x4E5258, 0xE8A830, 0),
            Companions.c("loup_arctique", "loup", "Louveteau arctique", Rarity.COMMUN, Locomotion.WALK,
                "Blanc comme la toundra, l'oeil vif", 0xF2F4F8, 0xFFFFFF, 0xC4CCD8, 0x4A8AD0, 0),
            Companions.c("loup_noir", "loup", "Louveteau noir", Rarity.COMMUN, Locomotion.WALK,
                "Une ombre fidele aux yeux d'or", 0x34323A, 0x6A6670, 0x1C1A20, 0xF0C030, 0),
            Companions.c("loup_lunaire", "loup", "Loup lunaire", Rarity.EPIQUE, Locomotion.WALK,
                "Ne de la lumiere de la pleine lune", 0x8A9AD0, 0xE8ECFF, 0x4A5490, 0x60D0FF, 0x80E0FF),
            // --- cerf : 4 degres ---
            Companions.c("cerf_brun", "cerf", "Petit cerf", Rarity.COMMUN, Locomotion.WALK,
                "Gracieux et curieux, il bondit dans les fougeres", 0xB07A4A, 0xF6E8D2, 0x3A2A22, 0x2A1A12, 0),
            Companions.c("cerf_sika", "cerf", "Cerf sika", Rarity.COMMUN, Locomotion.WALK,
                "Un pelage roux constelle de taches claires", 0xC86A3A, 0xFFF0DC, 0x3A2418, 0x2A160E, 0),
            Companions.c("cerf_blanc", "cerf", "Cerf blanc", Rarity.RARE, Locomotion.WALK,
                "On dit qu'il porte chance a qui le croise", 0xF6F4F0, 0xFFFFFF, 0xB8A8A0, 0xD07090, 0),
            Companions.cp("cerf_aurore", "cerf", "Cerf des aurores", Rarity.LEGENDAIRE, Locomotion.WALK,
                "Le ciel du grand nord danse sur son pelage, ses bois luisent", "aurore",
                0x1E3A5A, 0xE0F0FF, 0x10202E, 0x80FFC0, 0x9AFFD0),
            // --- capybara : 3 degres ---
            Companions.c("capybara_classique", "capybara", "Capybara", Rarity.COMMUN, Locomotion.WALK,
                "Le roi de la detente, une orange sur la tete", 0xA67A52, 0xD8B48C, 0x4A3222, 0x4A3020, 0),
            Companions.c("capybara_matcha", "capybara", "Capybara matcha", Rarity.RARE, Locomotion.WALK,
                "Zen comme une ceremonie du the", 0xA8C890, 0xE6F2D4, 0x4A6A3A, 0x3A5A2A, 0),
            Companions.cp("capybara_cosmique", "capybara", "Capybara cosmique", Rarity.LEGENDAIRE, Locomotion.WALK,
                "Il medite si fort qu'il flotte entre les etoiles", "galaxie",
                0x3A2A6A, 0xD8D0FF, 0x1A1238, 0xFFD86A, 0xB0A0FF),
            // --- poney : 4 degres ---
            Companions.c("poney_alezan", "poney", "Poney alezan", Rarity.COMMUN, Locomotion.WALK,
                "Un petit poney qui galope a tes cotes", 0xB8693A, 0xF4E6D2, 0xF0D8A8, 0x3A2416, 0),
            Companions.c("poney_noir", "poney", "Poney noir", Rarity.COMMUN, Locomotion.WALK,
                "Robe d'ebene et criniere de nuit", 0x2C2830, 0xE8E0D8, 0x1A161C, 0x6A4A8A, 0),
            Companions.c("poney_palomino", "poney", "Poney palomino", Rarity.COMMUN, Locomotion.WALK,
                "Une robe doree et une criniere de creme", 0xE8C070, 0xFFF4E0, 0xFFF8EC, 0x5A3A1A, 0),
            Companions.c("poney_crepuscule", "poney", "Poney du crepuscule", Rarity.EPIQUE, Locomotion.WALK,
                "Sa criniere scintille comme le ciel du soir", 0x5A4A8A, 0xD8CCF0, 0xFF9AD0, 0x60E0FF, 0xFFA0E0),
            // --- raton : 3 degres ---
            Companions.c("raton_classique", "raton", "Raton laveur", Rarity.COMMUN, Locomotion.WALK,
                "Un petit bandit masque qui lave tout ce qu'il trouve", 0x8E8C92, 0xF4F2F0, 0x2E2A30, 0x4A3226, 0),
            Companions.c("raton_roux", "raton", "Raton roux", Rarity.COMMUN, Locomotion.WALK,
                "Un voleur de biscuits au pelage de feu", 0xC07A48, 0xFFF0E0, 0x4A2414, 0x2A160C, 0),
            Companions.c("raton_neige", "raton", "Raton des neiges", Rarity.RARE, Locomotion.WALK,
                "Masque d'argent et pattes de givre", 0xEEF0F6, 0xFFFFFF, 0x7A8AA8, 0x4A7AC8, 0)
        );
    }
}

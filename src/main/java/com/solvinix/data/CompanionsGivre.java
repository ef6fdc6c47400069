/*
 * Returns the frost companions as a constant list of ten entries. The second string argument
 * groups them into four families. bebe_yeti and petit_loup_givre walk, flocon_vivant uses FLOAT
 * and mini_wyrm uses FLY, and every member of a family shares that movement mode. No field holds
 * state, so list() can be called any number of times and in any order.
 */
package com.solvinix.data;

import static com.solvinix.data.Companions.Locomotion.FLOAT;
import static com.solvinix.data.Companions.Locomotion.FLY;
import static com.solvinix.data.Companions.Locomotion.WALK;
import static com.solvinix.data.Companions.c;
import static com.solvinix.data.Companions.cp;

import com.solvinix.data.ArmorSkins.Rarity;
import java.util.List;

/**
 * Frost-themed companion entries, visible only inside com.solvinix.data.
 */
final class CompanionsGivre {
    /**
     * Blocks instantiation; the class exists only to hold list().
     */
    private CompanionsGivre() {}

    /**
     * The returned elements keep the order of the calls below.
     */
    static List<Companions.Companion> list() {
        // Two entries use cp instead of c, each with an extra string after the description
        // (givre_aurore_boreale and givre_nuit_polaire), and each is the last entry of its family.
        // The first string differs across all ten entries. List.of does not reject duplicates, so
        // a new variant's first string has to be checked by hand. petit_loup_nuit shows that a
        // variant's first string need not start with its family's second string, which here is
        // petit_loup_givre.
        return List.of(
                c("bebe_yeti", "bebe_yeti", "Bebe yeti", Rarity.COMMUN, WALK,
                        "Une boule de poils blancs qui se tape fierement le torse",
                        0xEEF4FA, 0x6E92BC, 0xA8E4FF, 0x3AA8E8, 0x000000),
                c("bebe_yeti_cendre", "bebe_yeti", "Bebe yeti des cendres", Rarity.COMMUN, WALK,
                        "Ne sur un volcan enneige, son pelage sent la fumee",
                        0x9AA4B4, 0x4A5A78, 0xC8E8FF, 0xFFB040, 0x000000),
                c("bebe_yeti_aurore", "bebe_yeti", "Bebe yeti de l'aurore", Rarity.RARE, WALK,
                        "Ses petites cornes brillent des couleurs du ciel polaire",
                        0xF4F8FF, 0x5A4A9A, 0x7AFFC8, 0x5CFFB0, 0x5CFFB0),
                c("petit_loup_givre", "petit_loup_givre", "Petit loup de givre", Rarity.COMMUN, WALK,
                        "Un louveteau tout doux qui jappe des petits nuages de givre",
                        0xE6EEF8, 0xFFFFFF, 0x9ED6F2, 0x4AB8F0, 0x000000),
                c("petit_loup_nuit", "petit_loup_givre", "Petit loup de la nuit polaire", Rarity.RARE, WALK,
                        "Pelage de nuit et cristaux qui luisent sous les etoiles",
                        0x3A4660, 0xA8B8D0, 0x7FD8FF, 0x8FF6FF, 0x5CEBFF),
                cp("petit_loup_aurore", "petit_loup_givre", "Petit loup boreal", Rarity.EPIQUE, WALK,
                        "L'aurore boreale danse dans sa fourrure", "givre_aurore_boreale",
                        0x1A3050, 0xDDF4FF, 0x5CFFB0, 0x5CFFB0, 0x5CFFB0),
                c("flocon_vivant", "flocon_vivant", "Flocon vivant", Rarity.RARE, FLOAT,
                        "Un flocon de neige qui a decide de te suivre partout",
                        0xBFE8FF, 0xE8F8FF, 0xFFFFFF, 0x2A8AD8, 0x9FF0FF),
                c("flocon_vivant_cristal", "flocon_vivant", "Flocon de cristal lilas", Rarity.EPIQUE, FLOAT,
                        "Un flocon rare aux branches d'amethyste qui scintillent",
                        0xD8C8FF, 0xF4EEFF, 0xB070FF, 0x8A50E0, 0xC890FF),
                c("mini_wyrm", "mini_wyrm", "Mini wyrm de glace", Rarity.RARE, FLY,
                        "Un wyrm de poche qui souffle de minuscules nuages de givre",
                        0x8CCCF0, 0xDDF4FF, 0xC8F4FF, 0x2A9AE0, 0x7FE8FF),
                cp("mini_wyrm_aurore", "mini_wyrm", "Mini wyrm de la nuit polaire", Rarity.MYTHIQUE, FLY,
                        "Ecailles de ciel arctique, cristaux d'aurore : l'heritier du Wyrm",
                        "givre_nuit_polaire",
                        0x1E2E58, 0x9FE0FF, 0x5CFFB0, 0x5CFFB0, 0x5CFFB0));
    }
}

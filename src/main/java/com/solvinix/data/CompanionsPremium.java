/*
 * Lists the four premium companions, all of which walk. Each entry is a family of its own, keyed
 * by a package-level String constant that list() passes to c.
 */
package com.solvinix.data;

import static com.solvinix.data.Companions.Locomotion.WALK;
import static com.solvinix.data.Companions.c;

import com.solvinix.data.ArmorSkins.Rarity;
import java.util.List;

/**
 * Premium companion entries. The class is package-private, so its constants and list are reachable
 * only inside com.solvinix.data.
 */
final class CompanionsPremium {
    /**
     * These four are compile-time constants, so any class that reads them gets the value inlined
     * when it compiles. Changing one means recompiling those classes as well.
     */
    static final String PANDA_ROUX = "panda_roux";
    static final String HERMINE = "hermine_royale";
    static final String LYNX = "lynx_aurore";
    static final String PAON = "paon_celeste";

    /**
     * Private constructor; the class offers only static members.
     */
    private CompanionsPremium() {}

    /**
     * Each constant is passed as both the first and second argument, so every premium entry is the
     * base of a one-entry family. Only EPIQUE, LEGENDAIRE and MYTHIQUE are used here.
     */
    static List<Companions.Companion> list() {
        return List.of(
                c(PANDA_ROUX, PANDA_ROUX, "Panda roux", Rarity.EPIQUE, WALK,
                        "Un petit panda roux au masque blanc qui se dresse sur ses pattes quand il est content",
                        0xBC4A22, 0xF6EEE6, 0x40201A, 0x4A2A16, 0x000000),
                c(HERMINE, HERMINE, "Hermine royale", Rarity.LEGENDAIRE, WALK,
                        "Hermine d'hiver a la queue mouchetee, couronnee d'or et d'amethyste",
                        0xF6F5F6, 0xFFFFFF, 0x141216, 0x0C0A10, 0xC77DFF),
                c(LYNX, LYNX, "Lynx d'aurore", Rarity.LEGENDAIRE, WALK,
                        "Un lynx de la nuit polaire, ses rosettes et ses pinceaux brillent comme l'aurore",
                        0x30386A, 0xDADCEE, 0x0C0C1A, 0x7CEACA, 0x7CEACA),
                c(PAON, PAON, "Paon celeste", Rarity.MYTHIQUE, WALK,
                        "Il deploie une roue de plumes ou brillent des etoiles d'or",
                        0x2058C0, 0x3E8A62, 0xC89A3A, 0x0A0A14, 0xFFD86A));
    }
}

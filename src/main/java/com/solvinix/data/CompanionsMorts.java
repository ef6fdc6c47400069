/*
 * Builds the undead companions, ten entries in four families, and returns them from list() as an
 * unmodifiable list. The families use different movement modes. bebe_squelette and mini_liche
 * walk, petite_lanterne uses FLOAT and bebe_chauve_souris uses FLY, with one mode per family. Only
 * petite_lanterne_ame goes through cp, passing morts_brume_crypte as its extra string.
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
 * Undead-themed companion entries, visible only inside com.solvinix.data.
 */
final class CompanionsMorts {
    /**
     * Keeps the class from being instantiated; it has no instance data.
     */
    private CompanionsMorts() {}

    /**
     * Callable only inside com.solvinix.data; it takes no input and shares no state.
     */
    static List<Companions.Companion> list() {
        // The entries of each family are kept together with the base first. The base entry's first
        // string equals its second string, and each variant adds a suffix to it, so bebe_squelette
        // becomes bebe_squelette_cendre. If c or cp ever returned null, List.of would throw
        // NullPointerException when list() runs.
        return List.of(
                c("bebe_squelette", "bebe_squelette", "Bebe squelette", Rarity.COMMUN, WALK,
                        "Un petit squelette qui fait claquer sa machoire de joie",
                        0xE8E0CC, 0x4E8A62, 0x2A2420, 0x48D888, 0x4CFF8E),
                c("bebe_squelette_cendre", "bebe_squelette", "Bebe squelette de cendre", Rarity.COMMUN, WALK,
                        "Des os gris cendre et une echarpe de crypte",
                        0x9C9892, 0x6A3A4A, 0x1E1A1C, 0xB070F0, 0xA060FF),
                c("bebe_squelette_dore", "bebe_squelette", "Bebe squelette dore", Rarity.RARE, WALK,
                        "Un squelette royal aux os plaques d'or",
                        0xE8C878, 0x8A1E2A, 0x3A2A10, 0x40E8C0, 0x60FFD0),
                c("petite_lanterne", "petite_lanterne", "Petite lanterne", Rarity.COMMUN, FLOAT,
                        "Un petit fantome qui eclaire ton chemin d'une flamme verte",
                        0xDDF4EA, 0x4A4846, 0x8ACCB4, 0x2A4A44, 0x4CFF8E),
                c("petite_lanterne_ambre", "petite_lanterne", "Lanterne d'ambre", Rarity.RARE, FLOAT,
                        "Sa lanterne de cuivre brule d'une douce flamme ambree",
                        0xF6EEDC, 0xB8693A, 0xE8C8A0, 0x5A3A20, 0xFFA030),
                cp("petite_lanterne_ame", "petite_lanterne", "Lanterne des ames", Rarity.EPIQUE, FLOAT,
                        "Une brume de crypte ou dansent des ames bleues", "morts_brume_crypte",
                        0xC8E8F0, 0x2A3040, 0x6A9AC0, 0x1A2A50, 0x40B0FF),
                c("bebe_chauve_souris", "bebe_chauve_souris", "Bebe chauve-souris", Rarity.COMMUN, FLY,
                        "Une boule de poils masquee d'os qui adore la nuit",
                        0xE8E0CC, 0x5A4A5E, 0x2E2630, 0xFF5A6A, 0xFF4050),
                c("bebe_chauve_souris_lune", "bebe_chauve_souris", "Chauve-souris de lune", Rarity.RARE, FLY,
                        "Ses ailes pales brillent sous la lune",
                        0xF0F4F8, 0x9AB8D0, 0x4A5A78, 0x60D8FF, 0x80E8FF),
                c("mini_liche", "mini_liche", "Mini liche", Rarity.EPIQUE, WALK,
                        "Un roi-liche de poche, couronne trop grande comprise",
                        0xE8E0CC, 0x3A2A48, 0x1E1626, 0x48E890, 0x4CFF8E),
                c("mini_liche_givre", "mini_liche", "Mini liche de givre", Rarity.LEGENDAIRE, WALK,
                        "Son phylactere de glace d'ame scintille dans le froid",
                        0xEAF4FA, 0x2A4A6A, 0x14243A, 0x80F0FF, 0xA8FFF0));
    }
}

/*
 * Supplies the hive companions, ten entries in four families (bebe_larve, bebe_fourmi, bebe_guepe,
 * petite_reine), all built with c. Only the bebe_guepe family uses FLY, and the others walk.
 * list() holds no state, so every call returns its entries in the written order.
 */
package com.solvinix.data;

import static com.solvinix.data.Companions.Locomotion.FLY;
import static com.solvinix.data.Companions.Locomotion.WALK;
import static com.solvinix.data.Companions.c;

import com.solvinix.data.ArmorSkins.Rarity;
import java.util.List;

/**
 * Hive-themed companion entries, visible only inside com.solvinix.data.
 */
final class CompanionsRuche {
    /**
     * Prevents instances; the class only groups the static list() method.
     */
    private CompanionsRuche() {}

    /**
     * Package-private, so only code in com.solvinix.data calls it; the list it returns cannot be
     * modified.
     */
    static List<Companions.Companion> list() {
        // Each family starts with the entry whose first string equals the shared second string,
        // then adds suffixed variants such as bebe_larve_miel and bebe_larve_acide. A new entry
        // needs one more c call with all eleven arguments in this same positional order, because
        // Java call sites have no named parameters to catch a swapped color or rarity.
        return List.of(
                c("bebe_larve", "bebe_larve", "Bebe larve", Rarity.COMMUN, WALK,
                        "Une petite larve dodue qui se tortille partout",
                        0xF2E4C4, 0xE39A1C, 0xF2A81E, 0x6A9A30, 0x000000),
                c("bebe_larve_miel", "bebe_larve", "Larve de miel", Rarity.COMMUN, WALK,
                        "Nourrie au miel royal, elle sent bon la ruche",
                        0xF8D888, 0xC87818, 0xFFC040, 0xE07A20, 0xFFB030),
                c("bebe_larve_acide", "bebe_larve", "Larve acide", Rarity.RARE, WALK,
                        "Ses petites cloques vertes luisent dans le noir",
                        0xDCF0B8, 0x6A8A20, 0x9CFF2E, 0x50C828, 0x9CFF2E),
                c("bebe_fourmi", "bebe_fourmi", "Bebe fourmi", Rarity.COMMUN, WALK,
                        "Une fourmi soldat miniature, toute en tete",
                        0x6A2E14, 0xE39A1C, 0xFFD064, 0x40B870, 0x000000),
                c("bebe_fourmi_feu", "bebe_fourmi", "Fourmi de feu", Rarity.RARE, WALK,
                        "Rouge vif, ses antennes rougeoient comme des braises",
                        0xB8301A, 0x2A140A, 0xFF8A30, 0xFFB040, 0xFF7A20),
                c("bebe_guepe", "bebe_guepe", "Bebe guepe", Rarity.COMMUN, FLY,
                        "Elle bourdonne gaiement autour de ta tete",
                        0xF2B21E, 0x221A12, 0xFFD064, 0x3A9AE0, 0x000000),
                c("bebe_guepe_acide", "bebe_guepe", "Guepe acide", Rarity.RARE, FLY,
                        "Un petit dard vert fluo, totalement inoffensif",
                        0xB8F040, 0x1E2A12, 0x9CFF2E, 0x50E050, 0x9CFF2E),
                c("bebe_guepe_nuit", "bebe_guepe", "Guepe de nuit", Rarity.EPIQUE, FLY,
                        "Violette et doree, elle veille sur ton sommeil",
                        0x4A3470, 0x140E1E, 0xFFD24A, 0xFFC830, 0xFFC030),
                c("petite_reine", "petite_reine", "Petite reine", Rarity.EPIQUE, WALK,
                        "Une reine de poche, couronne de miel sur la tete",
                        0x8A4A18, 0x2A160A, 0xF2A81E, 0x40B870, 0xFFC040),
                c("petite_reine_emeraude", "petite_reine", "Reine d'emeraude", Rarity.LEGENDAIRE, WALK,
                        "Sa couronne d'acide brille comme une gemme vivante",
                        0x2A5A3A, 0x10201A, 0x9CFF2E, 0xA0FF60, 0x9CFF2E));
    }
}

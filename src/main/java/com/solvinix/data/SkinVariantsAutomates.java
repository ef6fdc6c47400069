/*
 * Supplies another list of skin variants, all with ids starting auto_, built with SkinVariants.v
 * in the same argument order as SkinVariantsA. Entries go from RARE to MYTHIQUE without the rarity
 * ever going down.
 */
package com.solvinix.data;

import static com.solvinix.data.SkinVariants.v;

import java.util.List;

/**
 * It reuses rouille, damas, ruche, filigrane and circuits from SkinVariantsA and adds tesla, fumee
 * and reacteur. The damas and ruche entries end in a 0 int here, the same as those families do in
 * SkinVariantsA.
 */
final class SkinVariantsAutomates {
    /**
     * Has no instances; only the static list() is used.
     */
    private SkinVariantsAutomates() {}

    /**
     * Returns a new unmodifiable list each call. The booleans follow the SkinVariantsA pattern:
     * RARE passes false, false, and the filigrane entry auto_engrenage_dore passes true, false.
     * Every float lies between 0.40f and 0.70f.
     */
    static List<SkinVariants.Variant> list() { return List.of(
            v("auto_cuivre_rouille", "Cuivre rouille", ArmorSkins.Rarity.RARE, false, false,
                    "Plaques de cuivre rongees de vert-de-gris", "rouille", 0.55f,
                    0x5A2E18, 0xA0582A, 0xE09060, 0x4E9C88, 0x7AC8B0),
            v("auto_laiton_vapeur", "Laiton forge", ArmorSkins.Rarity.RARE, false, false,
                    "Vagues de laiton martele a la vapeur", "damas", 0.60f,
                    0x5A4012, 0x7A5A1E, 0xD8B050, 0xF4DC90, 0),
            v("auto_acier_rivete", "Acier rivete", ArmorSkins.Rarity.RARE, false, false,
                    "Blindage d'acier en plaques serties", "ruche", 0.70f,
                    0x7C8088, 0x24262A, 0x4A4E56, 0xD0D6DE, 0),
            v("auto_engrenage_dore", "Mecanique doree", ArmorSkins.Rarity.EPIQUE, true, false,
                    "Arabesques de laiton sur laque cuivree", "filigrane", 0.40f,
                    0x3A1A0E, 0x6A2E16, 0xF0C860, 0x9A6A2A, 0xFFF0C0),
            v("auto_circuits_cuivre", "Circuits de cuivre", ArmorSkins.Rarity.EPIQUE, true, true,
                    "Pistes de cuivre parcourues d'impulsions cyan", "circuits", 0.45f,
                    0x14181C, 0x1E2428, 0xC8743E, 0xF0D27A, 0x40E8FF),
            v("auto_tesla_laiton", "Bobine de laiton", ArmorSkins.Rarity.LEGENDAIRE, true, true,
                    "Arcs cyan entre des bornes de laiton", "tesla", 0.55f,
                    0x2A2420, 0xC9A03E, 0x40E8FF, 0xF0FCFF, 0x40E8FF),
            v("auto_fumee_chaudiere", "Fumee de chaudiere", ArmorSkins.Rarity.LEGENDAIRE, true, true,
                    "Vapeur blanche sur fonte rougeoyante", "fumee", 0.50f,
                    0x241A16, 0x6A605C, 0xC8C4C0, 0xFFB060, 0xFF7A2A),
            v("auto_coeur_forteresse", "Coeur de forteresse", ArmorSkins.Rarity.MYTHIQUE, true, true,
                    "Le coeur ardent de la Mecha-Forteresse", "reacteur", 0.45f,
                    0x3A2418, 0xB8693A, 0xFF7A2A, 0xFFF4C0, 0x40E8FF)
    );
    }
}

/*
 * Supplies the hive-themed skin variants: eight entries built by SkinVariants.v with the same
 * argument layout as the stone list (id, display name, rarity, two booleans, description,
 * lowercase key, a float and five ints). Every id starts with "ruche_", and entries are grouped
 * from COMMUN to MYTHIQUE.
 */
package com.solvinix.data;

import java.util.List;

final class SkinVariantsRuche {

    private SkinVariantsRuche() {}

    /**
     * A new immutable list is built on every call, so repeated callers rebuild all eight variants
     * each time, and List.of throws if any element is null.
     */
    static List<SkinVariants.Variant> list() {
        // There is one COMMUN entry, three RARE, two EPIQUE, one LEGENDAIRE and one MYTHIQUE. As
        // in the stone list, both booleans are false below EPIQUE and true from EPIQUE up, and
        // keys such as "ruche" and "gemmes" are shared with other families.
        return List.of(
            // Commun - miel et cire
            SkinVariants.v("ruche_alveoles_miel", "Alveoles de la reine",
                ArmorSkins.Rarity.COMMUN, false, false, "Rayons de cire gorges de miel dore", "ruche", 0.45f,
                0xE8A42A, 0x5A3008, 0x9A6014, 0xFFE8A8, 0),
            // Rares
            SkinVariants.v("ruche_cire_sombre", "Cire sombre",
                ArmorSkins.Rarity.RARE, false, false, "Alveoles de cire noire biseautees de vert acide", "ruche", 0.6f,
                0x2E2414, 0x080604, 0x1A140A, 0x9CFF2E, 0),
            SkinVariants.v("ruche_chitine_ambre", "Chitine d'ambre",
                ArmorSkins.Rarity.RARE, false, false, "Plaques de carapace ambree imbriquees", "ecailles", 0.55f,
                0x3A1A06, 0x9A5A12, 0xF0B040, 0xFFF0C0, 0x1A0C02),
            SkinVariants.v("ruche_ailes_ambre", "Ailes de guepe",
                ArmorSkins.Rarity.RARE, false, false, "Membrane d'aile veinee d'ambre et de vert", "vitrail", 0.45f,
                0xF2C860, 0xE09030, 0xC8F070, 0xF8E8B0, 0x3A2410),
            // Epiques
            SkinVariants.v("ruche_carapace_irisee", "Carapace irisee",
                ArmorSkins.Rarity.EPIQUE, true, true, "Reflets de scarabee qui ondulent du bronze au vert", "chrome_liquide", 0.5f,
                0x1A1408, 0x6A5A18, 0xB8E040, 0xFFF4C0, 0x9CFF2E),
            SkinVariants.v("ruche_venin_acide", "Venin acide",
                ArmorSkins.Rarity.EPIQUE, true, true, "Bulles de venin vert qui bouillonnent", "toxique", 0.6f,
                0x141E08, 0x2A3A10, 0x6AB020, 0x9CFF2E, 0xE0FF80),
            // Legendaire
            SkinVariants.v("ruche_miel_ardent", "Miel ardent",
                ArmorSkins.Rarity.LEGENDAIRE, true, true, "Gouttes de miel lumineux qui montent et fusionnent", "lavalampe", 0.55f,
                0x3A1A04, 0x7A3A08, 0xF2A81E, 0xFFE8A0, 0xFFB030),
            // Mythique
            SkinVariants.v("ruche_coeur_reine", "Coeur de la reine",
                ArmorSkins.Rarity.MYTHIQUE, true, true, "Or de la ruche serti d'ambre et d'emeraudes d'acide", "gemmes", 0.55f,
                0xC8902A, 0x6A4410, 0xF29A1C, 0x7CF02E, 0xFFF4D0)
        );
    }
}

/*
 * Supplies the stone-themed skin variants as one list, each entry built by SkinVariants.v from an
 * id, a display name, a rarity, two booleans, a description, a lowercase key, a float and five
 * ints. Entries run from COMMUN through RARE, EPIQUE and LEGENDAIRE to MYTHIQUE, and every id
 * starts with "pierre_".
 */
package com.solvinix.data;

import java.util.List;

final class SkinVariantsPierre {

    private SkinVariantsPierre() {}

    /**
     * Each call runs SkinVariants.v again for all eight entries and wraps them in a new List.of,
     * which cannot be modified and rejects null elements, so v must not return null.
     */
    static List<SkinVariants.Variant> list() {
        // Entries are ordered by rarity, and both booleans are false for the COMMUN and RARE
        // entries and true from EPIQUE up. The keys are not unique to this family: "ruche" and
        // "gemmes" also appear in the hive list.
        return List.of(
            // Communs - roches de montagne
            SkinVariants.v("pierre_granit_colosse", "Granit des colosses",
                ArmorSkins.Rarity.COMMUN, false, false, "Granit gris seme d'eclats de braise", "granite", 0.55f,
                0x8E8A84, 0x34302E, 0xD8D2C8, 0xE07A2A, 0),
            SkinVariants.v("pierre_granit_moussu", "Granit moussu",
                ArmorSkins.Rarity.COMMUN, false, false, "Pierre grise envahie de mousse", "granite", 0.7f,
                0x7E847A, 0x2E3A26, 0xC8CEBE, 0x6AAA3E, 0),
            // Rares
            SkinVariants.v("pierre_marbre_cime", "Marbre des cimes",
                ArmorSkins.Rarity.RARE, false, false, "Roche blanche des sommets enneiges", "marbre", 0.6f,
                0xE8ECEE, 0xD0D6DC, 0x8C9098, 0x5A606A, 0xF6F8FA),
            SkinVariants.v("pierre_basalte_orgues", "Orgues de basalte",
                ArmorSkins.Rarity.RARE, false, false, "Colonnes hexagonales de basalte noir", "ruche", 0.6f,
                0x3E3D44, 0x0E0C10, 0x24232A, 0xE07A2A, 0),
            // Epiques
            SkinVariants.v("pierre_geode_ardente", "Geode ardente",
                ArmorSkins.Rarity.EPIQUE, true, true, "Cristaux d'ambre qui chantent dans la roche", "cristaux", 0.55f,
                0x4A4038, 0xFF9E3A, 0xB8541C, 0xFFE2A0, 0xFFA040),
            SkinVariants.v("pierre_magma_cendre", "Magma de cendre",
                ArmorSkins.Rarity.EPIQUE, true, true, "Roche cendree, lave qui couve", "magma", 0.35f,
                0x5A5450, 0x4A2A1E, 0xC8501A, 0xFFB050, 0x8A3010),
            // Legendaire
            SkinVariants.v("pierre_lave_titan", "Lave du titan",
                ArmorSkins.Rarity.LEGENDAIRE, true, true, "La lave qui coule dans les fissures du titan", "magma", 0.6f,
                0x2E2A2E, 0x6A1E0A, 0xFF6A12, 0xFFD45A, 0xE0501A),
            // Mythique
            SkinVariants.v("pierre_coeur_montagne", "Coeur de la montagne",
                ArmorSkins.Rarity.MYTHIQUE, true, true, "Roche sombre sertie d'ambre et de rubis de lave", "gemmes", 0.6f,
                0x4A4642, 0x1E1A18, 0xFF8A20, 0xD8202C, 0xFFE8A0)
        );
    }
}

/*
 * Keeps the vote-reward skin variants in one list built once at class load, and derives from it a
 * set of their skin ids. list() hands that same list to package callers, while isShopOnly answers
 * membership by id for any caller.
 */
package com.solvinix.data;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Skins reserves a la boutique ; {@link #isShopOnly} indique si un skin en fait partie.
 */
public final class SkinVariantsShop {

    /**
     * Built once when the class initialises, unlike the stone and hive lists, which are rebuilt on
     * each call. Rarities climb from RARE to MYTHIQUE, and every id starts with "votant_".
     */
    private static final List<SkinVariants.Variant> LIST = List.of(
            SkinVariants.v("votant_bronze", "Votant - Bronze",
                    ArmorSkins.Rarity.RARE, false, false, "Acier damasse aux reflets de bronze, offert aux fideles", "damas", 0.45f,
                    0x4A2E1A, 0x5A3A22, 0xC08850, 0xD9A066, 0),
            SkinVariants.v("votant_argent", "Votant - Argent",
                    ArmorSkins.Rarity.EPIQUE, true, false, "Filigrane d'argent sur laque bleu nuit", "filigrane", 0.5f,
                    0x0E1630, 0x1C2A52, 0xE8EEF8, 0x8C96A8, 0xFFFFFF),
            SkinVariants.v("votant_or", "Votant - Or",
                    ArmorSkins.Rarity.EPIQUE, true, false, "Arabesques d'or sur velours pourpre", "filigrane", 0.35f,
                    0x3A0A14, 0x5C1424, 0xFFD45A, 0xA87A1E, 0xFFF2B0),
            SkinVariants.v("votant_constellation", "Votant - Constellation",
                    ArmorSkins.Rarity.LEGENDAIRE, true, true, "Nebuleuse doree semee d'etoiles", "galaxie", 0.55f,
                    0x0A0612, 0x5A3A0C, 0xB8862A, 0xFFE08A, 0xFFF6D0),
            SkinVariants.v("votant_diamant", "Votant - Diamant",
                    ArmorSkins.Rarity.LEGENDAIRE, true, true, "Eclat de diamant aux irisations glacees", "prisme", 0.15f,
                    0xBFF6FF, 0x7ADCF0, 0xE6FBFF, 0x9FC8FF, 0xFFFFFF),
            SkinVariants.v("votant_couronne", "Votant - Couronne",
                    ArmorSkins.Rarity.MYTHIQUE, true, true, "Plumage royal pourpre et flammes d'or", "phenix", 0.6f,
                    0x2A0838, 0x6A1A8A, 0xD9A6FF, 0xFFB020, 0xFFF0A0),
            SkinVariants.v("votant_legende", "Votant - Legende",
                    ArmorSkins.Rarity.MYTHIQUE, true, true, "Aurore d'or et de violet, reservee aux legendes du vote", "aurore", 0.7f,
                    0x0A0418, 0x1C0E3A, 0xFFD45A, 0xB06AFF, 0xFF7AE0)
    );

    /** Ids des skins reserves a la boutique, calcules une seule fois. */
    private static final Set<String> IDS = new HashSet<>();
    static {
        // Runs after LIST is assigned because static initialisers execute in source order; placed
        // above the field, it would iterate a null LIST. Duplicate ids collapse into one set
        // entry.
        for (SkinVariants.Variant x : LIST) IDS.add(x.skin().id());
    }

    private SkinVariantsShop() {}
    /**
     * Returns the shared immutable list itself rather than a copy.
     */
    static List<SkinVariants.Variant> list() { return LIST; }

    /** True si ce skin vient de la boutique. */
    public static boolean isShopOnly(String skinId) {
        // A null id returns false at once. Otherwise the match is exact and case-sensitive, so
        // "Votant_or" is not found.
        return skinId != null && IDS.contains(skinId);
    }
}

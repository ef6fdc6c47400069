/*
 * Supplies a further list of skin variants, all with ids starting abysses_, built with
 * SkinVariants.v in the same argument order as SkinVariantsA. The entries run from RARE to
 * MYTHIQUE without the rarity ever going down, and each call builds them again.
 */
package com.solvinix.data;

import static com.solvinix.data.SkinVariants.v;

import java.util.List;

/**
 * It reuses the families ecailles, marbre, runes, neant and galaxie from SkinVariantsA, and adds
 * cristaux, vortex and eclipse, which SkinVariantsA does not use.
 */
final class SkinVariantsAbysses {
    /**
     * Has no instances; only the static list() is used.
     */
    private SkinVariantsAbysses() {}

    /**
     * Returns a new unmodifiable list each call. The two RARE entries pass false, false and all
     * the others pass true, true, and every float lies between 0.40f and 0.60f.
     */
    static List<SkinVariants.Variant> list() { return List.of(
            v("abysses_ecailles_kraken", "Ecailles du kraken", ArmorSkins.Rarity.RARE, false, false,
                    "Ecailles violettes du grand kraken du vide", "ecailles", 0.40f,
                    0x0A0614, 0x2A1450, 0x7A40C0, 0xE0C0FF, 0x05030A),
            v("abysses_marbre_purpur", "Purpur veine", ArmorSkins.Rarity.RARE, false, false,
                    "Purpur des cites de l'End veine d'obsidienne", "marbre", 0.60f,
                    0xA676B0, 0x8A5A98, 0xD0B0D8, 0x1A1226, 0x6A2CC0),
            v("abysses_runes_end", "Runes de l'End", ArmorSkins.Rarity.EPIQUE, true, true,
                    "Obsidienne gravee de glyphes turquoise", "runes", 0.50f,
                    0x1A1226, 0x2C2040, 0x0A8A80, 0x2AF0D6, 0xC0FFF6),
            v("abysses_cristaux_purpur", "Geode du vide", ArmorSkins.Rarity.EPIQUE, true, true,
                    "Cristaux magenta poussant dans l'obsidienne", "cristaux", 0.55f,
                    0x1A1226, 0xC060E0, 0x5A1A80, 0xFFD8FF, 0xFF3ADC),
            v("abysses_vortex_faille", "Faille tournoyante", ArmorSkins.Rarity.EPIQUE, true, true,
                    "Une faille qui aspire la lumiere en spirale", "vortex", 0.50f,
                    0x05030A, 0x2A1050, 0xB040E0, 0xFFC8F4, 0xFF3ADC),
            v("abysses_neant_violet", "Neant violet", ArmorSkins.Rarity.LEGENDAIRE, true, true,
                    "Le vide entre les etoiles, zebre d'arcs violets", "neant", 0.50f,
                    0x07040C, 0x2A1048, 0xC040FF, 0xF4D8FF, 0xB040FF),
            v("abysses_galaxie_kraken", "Manteau du kraken", ArmorSkins.Rarity.LEGENDAIRE, true, true,
                    "La peau etoilee du Kraken du vide", "galaxie", 0.50f,
                    0x05030C, 0x6A2CC0, 0x0A8A80, 0xFF8AE8, 0xF6F0FF),
            v("abysses_oeil_kraken", "Oeil du kraken", ArmorSkins.Rarity.MYTHIQUE, true, true,
                    "Une pupille noire cerclee de turquoise et de magenta", "eclipse", 0.55f,
                    0x07040C, 0x2AF0D6, 0x05030A, 0xFFFFFF, 0xFF3ADC)
    );
    }
}

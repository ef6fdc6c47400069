package com.solvinix.client.armorskin;

/**
 * Visuel d’une famille de PEAU : une fonction du texel, du temps et
 * de la palette qui remplit la sortie.
 *
 *  - rgb = couleur opaque du texel ;
 *  - glow = intensité de la surcouche émissive, de couleur glowRgb ;
 *  - param ∈ [0,1] = dosage propre à la famille ;
 *  - palette c = cinq couleurs, indices 0 à 4.
 */
@FunctionalInterface
public interface SkinFamily {
    /**
     * Every family here writes rgb, glow and glowRgb of o on each path, early returns included.
     */
    void shade(SkinShader.Texel p, float t, int[] c, float param, SkinShader.Out o);
}

package com.solvinix.client.armorskin;

import java.util.Map;

/**
 * Familles B : enregistrement des skins et outils de projection partagés.
 */
final class SkinFamiliesB {
    static final float R2 = 0.70710677F; // 1/√2, rotation de 45°

    private SkinFamiliesB() {
    }

    static void register(Map<String, SkinFamily> out) {
        SkinFamiliesBGeo.register(out);
        SkinFamiliesBNature.register(out);
        SkinFamiliesBFx.register(out);
    }

    // ────────────────────────────────────────────────────────── outils

    /** Vrai si la normale est surtout verticale (face du dessus ou du dessous). */
    static boolean isCap(SkinShader.Texel w) {
        float ay = Math.abs(w.ny);
        // A tie between axes is not a cap, because the comparisons are strict.
        return ay > Math.abs(w.nx) && ay > Math.abs(w.nz);
    }

    /** U de surface : pièce 5 = axe tourné de 45° ; cap = X ; le reste = X+Z. */
    static float fu(SkinShader.Texel w) {
        if (w.part == 5) {
            // This is a pure 45-degree rotation, so pattern scale is kept.
            return (w.x + w.y) * R2;
        }
        // x + z keeps U continuous across faces that face x and faces that face z.
        return isCap(w) ? w.x : w.x + w.z;
    }

    /** V de surface : pièce 5 = axe tourné de 45° ; cap = Z ; le reste = Y. */
    static float fv(SkinShader.Texel w) {
        if (w.part == 5) {
            return (w.y - w.x) * R2;
        }
        return isCap(w) ? w.z : w.y;
    }

    /** Hauteur (px) au-dessus du bas de la pièce, selon la pièce. */
    static float heightAboveBottom(SkinShader.Texel w) {
        switch (w.part) {
            case 0:
                return 1.0F - w.y;
            case 1:
            case 2:
                return 13.0F - w.y;
            case 3:
                return 25.0F - w.y;
            case 5:
                // Part 5 measures along its rotated axis, offset by 9.5.
                return (w.x - w.y) * R2 + 9.5F;
            case 6:
                return 27.5F - w.y;
            case 7:
                return 11.5F - w.y;
            default:
                // Any other part uses the same base as part 3.
                return 25.0F - w.y;
        }
    }
}

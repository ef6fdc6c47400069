package com.solvinix.client.armorskin;

import java.util.Map;

/**
 * Base commune + registre des patterns de la partie C.
 *
 * <p>Le registre est réparti en sous-classes thématiques
 * ({@link SkinFamiliesCTech}, {@link SkinFamiliesCFlow}) — cette classe-ci
 * garde les primitives partagées et l'assemblage.
 */
final class SkinFamiliesC {

    /**
     * Using 1/√2 makes the 45° item rotation preserve lengths.
     */
    static final float R2 = 0.70710677F;       // 1/√2

    private SkinFamiliesC() {}

    /** Agrège le catalogue dans la map fournie. */
    static void register(Map<String, SkinFamily> out) {
        // Flow registers after Tech, so a key present in both takes the Flow entry.
        SkinFamiliesCTech.register(out);
        SkinFamiliesCFlow.register(out);
    }

    // -- primitives partagées par les sous-catalogues ---------------------

    /** Panneau d'item ? */
    static boolean isItem(SkinShader.Texel t) { return t.part == 5; }

    /** Face de couvercle (normale dominante verticale) ? */
    static boolean isCap(SkinShader.Texel t) {
        float ay = Math.abs(t.ny);
        // The comparison is strict, so ties between normal components count as sides.
        return ay > Math.abs(t.nx) && ay > Math.abs(t.nz);
    }

    /**
     * Coordonnée de surface U/V selon la face : item = rotation 45° du carré,
     * couvercle = (x / z), côtés = (x+z / y).
     */
    static float fu(SkinShader.Texel t) {
        // Example: x = 1, y = 0 gives u ≈ 0.707 and v ≈ −0.707.
        if (t.part == 5) return (t.x + t.y) * R2;
        return isCap(t) ? t.x : t.x + t.z;
    }

    static float fv(SkinShader.Texel t) {
        if (t.part == 5) return (t.y - t.x) * R2;
        return isCap(t) ? t.z : t.y;
    }

    /** UV brut du quad (item : vraies coords, sinon fu/fv). */
    static float su(SkinShader.Texel t) { return isItem(t) ? t.x : fu(t); }
    static float sv(SkinShader.Texel t) { return isItem(t) ? t.y : fv(t); }

    // -- géométrie des pièces ---------------------------------------------

    /** Hauteur au-dessus du bas de la pièce. */
    static float heightAboveBottom(SkinShader.Texel t) {
        // t.y grows downward here: a larger t.y gives a smaller height. Part 4 and unknown parts
        // share the 25 offset.
        switch (t.part) {
            case 0:  return 1.0F - t.y;
            case 1:
            case 2:  return 13.0F - t.y;
            case 3:  return 25.0F - t.y;
            case 5:  return 8.0F - t.y;     // item
            case 6:  return 27.5F - t.y;
            case 7:  return 11.5F - t.y;
            case 4:
            default: return 25.0F - t.y;
        }
    }

    static float pieceHeight(SkinShader.Texel t) {
        switch (t.part) {
            case 0: return 9.0F;
            case 5: return 16.0F;
            case 6: return 31.0F;
            case 7: return 23.0F;
            // Parts without a case, including unknown ones, are 13 tall.
            default: return 13.0F;
        }
    }

    /** Position x de l'axe vertical de la pièce. */
    static float axisX(SkinShader.Texel t) {
        switch (t.part) {
            // The axis is mirrored by the sign of x. x = 0 falls on the positive side.
            case 2: return t.x < 0 ? -6.0F : 6.0F;
            case 3: return t.x < 0 ? -2.0F : 2.0F;
            default: return 0.0F;                     // axe central
        }
    }

    /** Position y de référence de l'axe de la pièce. */
    static float axisY(SkinShader.Texel t) {
        switch (t.part) {
            case 0: return -4.0F;
            case 3: return 18.0F;
            case 5:
            case 7: return 0.0F;
            case 6: return 11.0F;
            default: return 6.0F;
        }
    }

    /** Coordonnée « à travers » la surface, orientée selon la face. */
    static float across(SkinShader.Texel t) {
        switch (t.part) {
            case 5:  return fu(t);
            case 7:  return t.x;
            default:
                if (isCap(t)) return t.x - axisX(t);
                // A tie goes to the z-facing branch. The sign flips with the normal, so opposite
                // faces read in opposite directions.
                if (Math.abs(t.nz) >= Math.abs(t.nx))
                    return (t.x - axisX(t)) * (t.nz < 0 ? 1.0F : -1.0F);
                return t.z * (t.nx > 0 ? 1.0F : -1.0F);
        }
    }
}

package com.solvinix.client.armorskin;

import java.util.Map;

/**
 * The D families (Optic, Magic and Atmo) and the geometry / colour helpers they
 * share.
 *
 * <p>COORDINATES: the families read two derived coordinates from a
 * {@link SkinShader.Texel}:
 * <ul>
 *   <li><b>u</b> ({@link #fu}): an along-surface coordinate per part.</li>
 *   <li><b>v</b> ({@link #fv}): the height axis on side faces, depth on caps.</li>
 * </ul>
 * On the held item (part 5) both are taken along the blade's diagonals.
 */
final class SkinFamiliesD {

    /**
     * 1/√2, so (x ± y) * R2 is a 45° rotation that keeps unit scale, e.g. x = y = 1 gives fu =
     * 1.414 and fv = 0.
     */
    static final float R2 = 0.70710677f;

    private SkinFamiliesD() {}

    static void register(Map<String, SkinFamily> out) {
        SkinFamiliesDOptic.register(out);
        SkinFamiliesDMagic.register(out);
        SkinFamiliesDAtmo.register(out);
    }

    // === derived body coordinates ===================================

    /** True for the end-cap texels of a panel (normal mostly ±Y), false for its sides. */
    static boolean isCap(SkinShader.Texel p) {
        float ay = Math.abs(p.ny);
        // Strict comparisons mean a normal tied between y and another axis, or an all-zero normal,
        // counts as a side.
        return ay > Math.abs(p.nx) && ay > Math.abs(p.nz);
    }

    /**
     * Along-surface coordinate {@code u}: x on caps, x + z on the sides, and the
     * first diagonal on the item.
     */
    static float fu(SkinShader.Texel p) {
        // On the item the cap/side split is ignored; both coordinates come from the rotated x/y
        // plane.
        if (p.part == 5) return (p.x + p.y) * R2;
        return isCap(p) ? p.x : p.x + p.z;
    }

    /**
     * Coordinate {@code v}: z on caps, y on the sides, and the second diagonal on
     * the item.
     */
    static float fv(SkinShader.Texel p) {
        if (p.part == 5) return (p.y - p.x) * R2; // diagonal of the item strip
        return isCap(p) ? p.z : p.y;
    }

    /** Height above the bottom of the part, for a rising mist that fades out up high. */
    static float heightAboveBottom(SkinShader.Texel p) {
        switch (p.part) {
            case 0:  return 1f - p.y;
            case 1:
            case 2:  return 13f - p.y;
            case 3:  return 25f - p.y;
            // This is the item's fv negated and shifted by 9.5, so height grows as fv falls.
            case 5:  return (p.x - p.y) * R2 + 9.5f;
            case 6:  return 27.5f - p.y;
            case 7:  return 11.5f - p.y;
            default: return 25f - p.y;
        }
    }

    /** X-centre of the part — for "split down the middle" family effects. */
    static float partCx(SkinShader.Texel p) {
        switch (p.part) {
            // Part 2 is split at x = 0 and each half is centred at ±6.
            case 2:  return p.x < 0 ? -6f : 6f;
            case 3:  return p.x < 0 ? -2f : 2f;
            case 5:  return 1.5f;
            default: return 0f;            // centred parts
        }
    }

    /** Y-centre of the part, for radial effects that should emanate from its middle. */
    static float partCy(SkinShader.Texel p) {
        switch (p.part) {
            case 0:  return -4;
            case 1:
            case 2:  return 6;
            case 3:  return 18.5f;
            case 5:  return -1.5f;
            case 6:  return 6;
            case 7:  return -0.5f;
            default: return 10;
        }
    }

    /**
     * Along-face coordinate, measured on the face the texel's normal points to
     * (x for front / back / caps, z for the sides); along the x axis on the item.
     */
    static float faceA(SkinShader.Texel p) {
        if (p.part == 5) return p.x - partCx(p);
        float ax = Math.abs(p.nx), ay = Math.abs(p.ny), az = Math.abs(p.nz);
        // Ties go to z, then to x over y. The +z face uses the mirrored value, so opposite faces
        // run in opposite directions.
        if (az >= ax && az >= ay) return p.nz <= 0 ? p.x - partCx(p) : partCx(p) - p.x;
        if (ax >= ay) return p.nx >= 0 ? p.z : -p.z;
        // Y-dominant normals (caps) fall back to x about the centre.
        return p.x - partCx(p);
    }

    /** Along-face value paired with {@link #faceA}: z on caps, the height axis otherwise. */
    static float faceB(SkinShader.Texel p) {
        if (p.part != 5 && isCap(p)) return p.z;
        return p.y - partCy(p);
    }

    /** True 3-D distance from a fixed origin chosen per part. */
    static float coreDist(SkinShader.Texel p) {
        float ox, oy, oz;
        switch (p.part) {
            case 5:  ox = 1.5f; oy = -1.5f; oz = 0;  break;
            case 6:  ox = 0;    oy = 4.0f;  oz = 0;  break;
            case 7:  ox = 0;    oy = -0.5f; oz = -2; break;
            default: ox = 0;    oy = 4.5f;  oz = -3; break;
        }
        float dx = p.x - ox, dy = p.y - oy, dz = p.z - oz;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    // === colour helpers =============================================

    static float hueOf(int c) {
        float r = SkinNoise.r(c) / 255f, g = SkinNoise.g(c) / 255f, b = SkinNoise.b(c) / 255f;
        float mx = Math.max(r, Math.max(g, b)), mn = Math.min(r, Math.min(g, b)), d = mx - mn;
        // Greys have no hue; returning 0 also avoids dividing by d ≈ 0.
        if (d <= 1e-5f) return 0f;
        float h;
        // h falls in -1..5 sextants. The fractional part of h/6 turns it into hue in turns, e.g.
        // pure blue: h = 4, giving 0.667.
        if (mx == r) h = (g - b) / d;
        else if (mx == g) h = 2f + (b - r) / d;
        else h = 4f + (r - g) / d;
        return SkinNoise.fract(h / 6f);
    }

    static float satOf(int c) {
        int mx = Math.max(SkinNoise.r(c), Math.max(SkinNoise.g(c), SkinNoise.b(c)));
        int mn = Math.min(SkinNoise.r(c), Math.min(SkinNoise.g(c), SkinNoise.b(c)));
        // Black returns 0 instead of dividing by zero. For example, (200,100,50) gives 150/200 =
        // 0.75.
        return mx == 0 ? 0f : (mx - mn) / (float) mx;
    }

    static float valOf(int c) {
        return Math.max(SkinNoise.r(c), Math.max(SkinNoise.g(c), SkinNoise.b(c))) / 255f;
    }

    /** Smooth bump: 1 at 0, 0 beyond {@code w}, smooth between. */
    static float bump(float x, float w) {
        float k = 1f - Math.abs(x) / w;
        // Smoothstep of the linear falloff k, e.g. x = w/2 gives 0.5. w must be positive.
        return k <= 0 ? 0f : k * k * (3f - 2f * k);
    }

}

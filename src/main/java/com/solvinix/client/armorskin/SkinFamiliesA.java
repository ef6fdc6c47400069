package com.solvinix.client.armorskin;

import java.util.Map;

/**
 * First group of skin families (camo, materials, arcane, elemental and mythic looks),
 * plus the surface helpers they share.
 */
final class SkinFamiliesA {

    private SkinFamiliesA() {}

    static void register(Map<String, SkinFamily> out) {
        out.put("camo", SkinFamiliesACamo::camo);
        out.put("digital", SkinFamiliesACamo::digital);
        out.put("tigre", SkinFamiliesACamo::tigre);
        out.put("carbone", SkinFamiliesAMaterials::carbone);
        out.put("ruche", SkinFamiliesAMaterials::ruche);
        out.put("marbre", SkinFamiliesAMaterials::marbre);
        out.put("damas", SkinFamiliesAMaterials::damas);
        out.put("ecailles", SkinFamiliesAMaterials::ecailles);
        out.put("rouille", SkinFamiliesAMaterials::rouille);
        out.put("circuits", SkinFamiliesAArcane::circuits);
        out.put("runes", SkinFamiliesAArcane::runes);
        out.put("givre", SkinFamiliesAArcane::givre);
        out.put("filigrane", SkinFamiliesAArcane::filigrane);
        out.put("magma", SkinFamiliesAElemental::magma);
        out.put("neon", SkinFamiliesAElemental::neon);
        out.put("aurore", SkinFamiliesAElemental::aurore);
        out.put("toxique", SkinFamiliesAElemental::toxique);
        out.put("galaxie", SkinFamiliesAMythic::galaxie);
        out.put("prisme", SkinFamiliesAMythic::prisme);
        out.put("neant", SkinFamiliesAMythic::neant);
        out.put("phenix", SkinFamiliesAMythic::phenix);
    }

    // -- shared knobs and the surface primitives every family reads --

    /** Scale a {@code 0..1} dial (clamped) over {@code lo..hi}. */
    static float knob(float u, float lo, float hi) {
        // Example: knob(0.5, 2, 10) = 6; any u below 0 gives lo.
        return lo + (hi - lo) * SkinNoise.clamp01(u);
    }

    /** Lerp {@code c} toward white by {@code u} (clamped). */
    static int light(int c, float u) {
        return SkinNoise.lerpRgb(c, 0xFFFFFF, u);
    }

    /** True on a top/bottom face, where the normal runs mostly along y. */
    static boolean isCap(SkinShader.Texel t) {
        float ay = Math.abs(t.ny);
        // A tie between |ny| and another axis counts as a wall.
        return ay > Math.abs(t.nx) && ay > Math.abs(t.nz);
    }

    /** Wrapping surface u in model px: x on a cap, x + z on a wall. */
    static float surfU(SkinShader.Texel t) {
        return isCap(t) ? t.x : t.x + t.z;
    }

    /** Surface v in model px: the cap's depth, or height on the wall. */
    static float surfV(SkinShader.Texel t) {
        return isCap(t) ? t.z : t.y;
    }

    /** X of the limb axis for parts 2 and 3, 0 for every other part. */
    static float axisX(SkinShader.Texel t) {
        switch (t.part) {
            // Part 2's axis sits at x = ±6 and part 3's at ±2, with the side chosen by the sign of
            // x.
            case 2: return t.x < 0f ? -6f : 6f;
            case 3: return t.x < 0f ? -2f : 2f;
            default: return 0f;
        }
    }

    /** Angle (0..1) about the texel's own part axis; parts 5 and 7 use a flat ramp across x instead. */
    static float around(SkinShader.Texel t) {
        if (t.part != 5 && t.part != 7) {
            // 0.15915494 is 1/(2π), which maps atan2's -π..π onto 0..1; a texel straight out along
            // +x from the axis gives 0.5.
            return (float) Math.atan2(t.z, t.x - axisX(t)) * 0.15915494f + 0.5f;
        }
        // 1/16 per pixel: x = 8 gives 0, x = -8 gives 1.
        return 0.5f - t.x * 0.0625f;
    }

    /** Top->bottom fraction (0..1) of the texel's OWN part, so a gradient runs full
     *  height on every part instead of only the trunk. */
    static float partFrac(SkinShader.Texel t) {
        float top, bot;
        switch (t.part) {
            // Example: part 0 spans y from -9 to 1, so y = -4 gives 0.5; y outside the span
            // clamps.
            case 0: top = -9f;  bot = 1f;  break;
            case 3: top = 11.5f; bot = 25f; break;
            default: top = -1f;  bot = 13f; break;
        }
        return SkinNoise.clamp01((t.y - top) / (bot - top));
    }

    /** A fine per-voxel granule multiplier of depth {@code k} ({@code [1-k,1+k]}),
     *  hashed on the texel's voxel so the grain is seamless across a part's net. */
    static float grain(SkinShader.Texel t, float k, int salt) {
        // Three voxels per model pixel.
        final float SCALE = 3f;
        int vx = SkinNoise.floor(t.x * SCALE);
        int vy = SkinNoise.floor(t.y * SCALE);
        int vz = SkinNoise.floor(t.z * SCALE);
        float h = SkinNoise.hash01(vx, vy, vz, salt);
        // Example: with k = 0.1, a hash of 0 gives 0.9, 0.5 gives 1.0 and 1 gives 1.1.
        return 1f - k + 2f * k * h;
    }

}

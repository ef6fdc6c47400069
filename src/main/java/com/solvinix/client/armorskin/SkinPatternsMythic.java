/*
 * Registers four animated procedural shaders under string keys in the given map. Each shader takes
 * a texel (position, normal, body-part index) and a time t, and writes a base colour, a glow
 * strength and a glow colour into the Out object. Patterns come from SkinNoise fbm, voronoi and
 * hash functions, sampled either on raw position or on SkinPatterns surface coordinates. partFrac
 * is shared with phenix and is also reachable from elsewhere in the package.
 */
package com.solvinix.client.armorskin;

import java.util.Map;

/** Mythic tier: galaxie, prisme, neant, phenix. */
final class SkinPatternsMythic {

    /**
     * 2π as a float, used to turn t into an angle or phase.
     */
    private static final float TAU = 6.2831855f;

    private SkinPatternsMythic() {}

    /**
     * Map.put replaces any shader already stored under the same key.
     */
    static void register(Map<String, SkinShader> m) {
        m.put("galaxie", SkinPatternsMythic::galaxie);
        m.put("prisme",  SkinPatternsMythic::prisme);
        m.put("neant",   SkinPatternsMythic::neant);
        m.put("phenix",  SkinPatternsMythic::phenix);
    }

    /** Coarse 0..1 fraction along the part's length (head: forehead→neck, limbs: top→foot). */
    static float partFrac(SkinShader.Texel p) {
        // Example: a torso texel at y = 6 gives (6 + 1) / 14 = 0.5, and a head texel at y = -4
        // gives (-4 + 9) / 10 = 0.5. Any part other than 0 or 3 uses the default range, and values
        // outside the range clamp to 0 or 1.
        float top, bot;
        switch (p.part) {
            case 0  -> { top = -9f; bot = 1f; }    // head
            case 3  -> { top = 11.5f; bot = 25f; } // legs
            default -> { top = -1f; bot = 13f; }   // torso / arms
        }
        return SkinNoise.clamp01((p.y - top) / (bot - top));
    }

    // ---- galaxie -------------------------------------------------------------------

    private static void galaxie(SkinShader.Texel p, float t, SkinShader.Out o) {
        final float S = 0.11f;
        float x = p.x * S, y = p.y * S, z = p.z * S;
        float dirN = SkinNoise.fbm3(x * 0.6f, y * 0.6f, z * 0.6f, 2, 1901);
        // The low-frequency dirN term twists the warp direction by region, so the nebula does not
        // slide uniformly as t advances.
        float ang = TAU * t + dirN * 4.0f;
        // Offsets the main noise lookup around a circle of radius 0.45 in noise space.
        float wx = 0.45f * (float) Math.cos(ang), wy = 0.45f * (float) Math.sin(ang);

        float n1 = SkinNoise.fbm3(x + wx, y + wy, z, 4, 1902);
        float n2 = SkinNoise.fbm3(x * 1.3f - wy, y * 1.3f + wx, z * 1.3f + 4f, 3, 1903);
        float dens1 = SkinNoise.smoothstep(-0.05f, 0.45f, n1);
        float dens2 = SkinNoise.smoothstep(0.0f, 0.5f, n2);

        int bg = 0x080820, dark = 0x9C2EC0;
        int c = bg;
        c = SkinNoise.add(c, dark, dens1 * 0.75f);
        c = SkinNoise.add(c, 0x2244CC, dens2 * 0.7f);
        // Non-zero only where both density layers overlap, which marks the brightest cyan cores.
        float hot = dens1 * dens2;
        c = SkinNoise.add(c, 0x3FD0E0, hot * 0.5f);

        // Dark cosmic dust dimming the colour
        float dust = SkinNoise.smoothstep(0.15f, 0.45f,
                SkinNoise.fbm3(x * 2.2f + wy, y * 2.2f, z * 2.2f - wx, 2, 1904));
        c = SkinNoise.scale(c, 1.0f - dust * 0.45f);

        // Dust cuts the nebula glow by up to 60%, so dark lanes also dim the bloom.
        float glow = (dens1 * 0.18f + hot * 0.25f) * (1f - dust * 0.6f);
        int gcol = SkinNoise.lerpRgb(dark, 0x3FD0E0, SkinNoise.clamp01(hot * 2f));

        // Stars on a 1.5-unit grid
        float su = SkinPatterns.surfU(p) / 1.5f, sv = SkinPatterns.surfV(p) / 1.5f;
        // The star cell is indexed on surface coordinates scaled to 1.5-texel cells, so each cell
        // holds at most one star.
        int si = SkinNoise.floor(su), sj = SkinNoise.floor(sv);
        int sh = SkinNoise.hash(si, sj, 1905);
        // About 22% of cells get a star.
        if (SkinNoise.unit(sh) < 0.22f) {
            // The centre is kept within the middle half of its cell.
            float cx = si + 0.25f + 0.5f * SkinNoise.unit(SkinNoise.mix32(sh + 1));
            float cy = sj + 0.25f + 0.5f * SkinNoise.unit(SkinNoise.mix32(sh + 2));
            // Multiplying by 1.5 turns cell-space distance back into texel units, so size and
            // spike lengths below are in texels.
            float dx = Math.abs(su - cx) * 1.5f, dy = Math.abs(sv - cy) * 1.5f; // texel units
            float big = SkinNoise.unit(SkinNoise.mix32(sh + 3));
            // About 15% of stars are large (radius 0.55) and also get cross-shaped spikes.
            float size = big > 0.85f ? 0.55f : 0.32f;
            float d = (float) Math.sqrt(dx * dx + dy * dy);
            float core = 1f - SkinNoise.smoothstep(size * 0.4f, size, d);
            if (big > 0.85f) {
                // Spikes are strips 0.12 texels wide along each axis, fading out between 0.2 and
                // 1.3 texels from the centre.
                core = Math.max(core, (dx < 0.12f ? 1f - SkinNoise.smoothstep(0.2f, 1.3f, dy) : 0f) * 0.8f);
                core = Math.max(core, (dy < 0.12f ? 1f - SkinNoise.smoothstep(0.2f, 1.3f, dx) : 0f) * 0.8f);
            }
            if (core > 0f) {
                // k is 1 or 2, chosen per star, so the stars twinkle at different rates.
                int k = 1 + (SkinNoise.mix32(sh + 4) & 1);
                float tw = 0.35f + 0.65f * SkinNoise.wave01(t, k, SkinNoise.unit(SkinNoise.mix32(sh + 5)));
                int scol = SkinNoise.lerpRgb(0xCFE0FF, 0xFFF0C8, SkinNoise.unit(SkinNoise.mix32(sh + 6)));
                c = SkinNoise.lerpRgb(c, scol, core);
                float sg = core * tw;
                // A star replaces the nebula glow and its colour only where it is brighter.
                if (sg > glow) { glow = sg; gcol = scol; }
            }
        }
        o.rgb = c; o.glow = glow; o.glowRgb = gcol;
    }

    // ---- prisme --------------------------------------------------------------------

    private static void prisme(SkinShader.Texel p, float t, SkinShader.Out o) {
        SkinNoise.Cell cl = SkinNoise.cell(0);
        // Fills cl with the nearest facet, whose id seeds per-facet values here and in the sparkle
        // below.
        SkinNoise.voronoi3(p.x * 0.7f, p.y * 0.7f, p.z * 0.7f, 1.0f, 2001, cl);
        float flake = SkinNoise.unit(cl.id);                       // per-facet random hue
        float n = SkinNoise.fbm3(p.x * 0.08f, p.y * 0.08f, p.z * 0.08f, 2, 2002);
        // Surface normal, position, noise, facet id and t all shift the hue, so the rainbow
        // changes with facing and drifts over time.
        float hue = 0.30f * p.nx + 0.17f * p.ny + 0.45f * p.nz
                + (p.x + p.z) * 0.035f + p.y * 0.028f
                + n * 0.35f + flake * 0.09f + t;
        float grating = SkinNoise.tri((p.x - p.z) * 0.9f + p.y * 0.9f); // faint diffraction bands
        float val = 0.80f + 0.12f * grating + 0.08f * flake;
        int c = SkinNoise.hsv(hue, 0.55f, val);
        // Facets with flake above 0.6 get up to 10% extra whitening on top of the base 12%.
        c = SkinNoise.lerpRgb(c, 0xFFFFFF, 0.12f + 0.10f * SkinNoise.smoothstep(0.6f, 1.0f, flake));

        // Bright band sweeping down the body
        float d = (p.x * 0.5f + p.y) / 40.0f;
        // The band lies where s is close to 0.5. Because s falls by 2 per unit of t, it moves
        // toward larger d, that is down the body. Example: at x = 0, y = 10, t = 0 and n = 0, d =
        // 0.25 and s = 0.5, which is the band centre.
        float s = SkinNoise.fract(d * 2.0f - t * 2.0f + n * 0.25f);
        float band = 1f - SkinNoise.smoothstep(0f, 0.09f, Math.abs(s - 0.5f));
        // Sparkle facets flash at random phases
        float sparkle = flake > 0.94f ? SkinNoise.wave01(t, 3, SkinNoise.unit(cl.id >>> 4)) : 0f;

        c = SkinNoise.lerpRgb(c, 0xFFFFFF, band * 0.35f);
        o.rgb = c;
        // The glow takes whichever is stronger, band or sparkle.
        o.glow = Math.max(band * 0.55f, sparkle * 0.6f);
        o.glowRgb = SkinNoise.hsv(hue + 0.08f, 0.4f, 1.0f); // pastel rainbow bloom
    }

    // ---- neant ---------------------------------------------------------------------

    private static void neant(SkinShader.Texel p, float t, SkinShader.Out o) {
        float haze = SkinNoise.loopFbm(p.x * 0.08f, p.y * 0.08f, p.z * 0.08f, t, 1, 2, 2101);
        int c = SkinNoise.lerpRgb(0x06040B, 0x2A1240, SkinNoise.smoothstep(0f, 0.5f, haze));

        // Warped fracture network (warp keeps the cracks writhing)
        float wx = SkinNoise.loopNoise(p.x * 0.4f, p.y * 0.4f, p.z * 0.4f, t, 2, 2111) * 0.3f;
        float wy = SkinNoise.loopNoise(p.x * 0.4f + 13f, p.y * 0.4f, p.z * 0.4f, t, 2, 2112) * 0.3f;
        float jag = SkinNoise.noise3(p.x * 1.5f, p.y * 1.5f, p.z * 1.5f, 2113) * 0.09f;
        SkinNoise.Cell cl = SkinNoise.cell(0);
        SkinNoise.voronoi2(SkinPatterns.surfU(p) * 0.19f + wx + jag,
                SkinPatterns.surfV(p) * 0.19f + wy - jag, 1.0f, 2114, cl);
        // Distance to the nearest cell border: at most 0.035 is a full crack, and the halo fades
        // out by 0.11.
        float bd = cl.border();
        float core = 1f - SkinNoise.smoothstep(0.035f, 0.065f, bd);
        float halo = (1f - SkinNoise.smoothstep(0.06f, 0.11f, bd)) * 0.3f;

        float glow = 0f;
        int gcol = 0x8A2CFF;
        if (core + halo > 0f) {
            // Xor leaves the result unchanged if the two ids swap, so the seed does not depend on
            // which cell id is stored first.
            int e = SkinNoise.mix32(cl.id ^ cl.id2);
            // About 60% of cracks flicker. The rest stay unlit, with glow 0.
            if (SkinNoise.unit(e >>> 3) < 0.6f) { // per-crack flicker
                // Flicker frequency k is 2 to 5 per crack.
                int k = 2 + (e & 3);
                float fl = (float) Math.cos(TAU * (k * t + SkinNoise.unit(SkinNoise.mix32(e + 1))));
                float active = SkinNoise.smoothstep(0.1f, 0.6f, fl);
                glow = Math.max(core, halo) * active;
                gcol = SkinNoise.lerpRgb(0x8A2CFF, 0xE8C8FF, core * active * 0.7f);
            }
        }
        c = SkinNoise.lerpRgb(c, 0x9A5AE0, glow * 0.6f);
        o.rgb = c; o.glow = glow; o.glowRgb = gcol;
    }

    // ---- phenix --------------------------------------------------------------------

    private static void phenix(SkinShader.Texel p, float t, SkinShader.Out o) {
        // Plumage: ellipses staggered per row, each with a bright quill stripe
        float u = SkinPatterns.surfU(p), v = SkinPatterns.surfV(p);
        // W is the column spacing and H the row pitch. RX and RY are the ellipse radii, and RX is
        // larger than W/2, so neighbouring feathers overlap.
        float W = 4f, RX = 2.48f, RY = 4.4f, H = 2.5f;
        // This picks the rows whose centre j*H lies within RY of v. Example: v = 5 gives jmin =
        // floor(0.24) + 1 = 1 and jmax = floor(3.76) = 3, so rows 1 to 3, centred at 2.5, 5 and
        // 7.5.
        int jmin = SkinNoise.floor((v - RY) / H) + 1, jmax = SkinNoise.floor((v + RY) / H);
        boolean found = false;
        float fx = 0, fy = 0, fd = 1;
        // The loop stops at the first row that contains the point, so lower rows lie on top.
        // Within that row, the nearer of the two candidates wins.
        for (int j = jmin; j <= jmax && !found; j++) {
            // Odd rows are shifted by half a column to stagger the feathers.
            float off = (j & 1) * 0.5f;
            // Checks the two columns whose centres bracket u.
            int i0 = SkinNoise.floor(u / W - off);
            for (int i = i0; i <= i0 + 1; i++) {
                float cx = (i + off) * W;
                float dx = (u - cx) / RX;
                float dy = (v - j * H) / RY;
                // For dy above 0, sdx is inflated, so the ellipse narrows toward the tip at dy =
                // 1.
                float sdx = dx * (1f + 0.6f * SkinNoise.clamp01(dy)); // narrower toward the tip
                float d = sdx * sdx + dy * dy;
                if (d < 1f && (!found || d < fd)) {
                    found = true; fd = d; fx = dx; fy = dy;
                }
            }
        }
        int dark = 0x3E0606, mid = 0xA01A14, bright = 0xE8A23A, stripe = 0xF6D27A;
        int c;
        if (found) {
            float along = SkinNoise.smoothstep(-0.3f, 0.95f, fy);  // 0 root / top → 1 tip
            c = along < 0.6f ? SkinNoise.lerpRgb(dark, mid, along / 0.6f)
                    : SkinNoise.lerpRgb(mid, bright, (along - 0.6f) / 0.4f);
            float barbs = SkinNoise.tri((fy * 1.1f - Math.abs(fx) * 0.9f) * 2.2f);
            c = SkinNoise.scale(c, 0.85f + 0.2f * barbs);                    // barb ridges
            // The quill lies within 0.28 units of the feather centre line, on the tip side only.
            if (Math.abs(fx) * RX < 0.28f && fy > 0.05f)
                c = SkinNoise.lerpRgb(c, stripe, 0.25f + 0.4f * fy);         // central quill
            // The outer part of each ellipse (d above 0.82) is darkened to separate overlapping
            // feathers.
            if (fd > 0.82f) c = SkinNoise.scale(c, 0.55f);                   // shadow rim
        } else {
            // Gaps between feathers get a flat dark red.
            c = 0x3A0606;
        }

        // Rising flames threading the feathers (noise scrolls upward with time)
        float fl = SkinNoise.fbm3PeriodicY(p.x * 0.45f, p.y * 0.22f + t * 4.0f, p.z * 0.45f,
                4, 3, 2201);
        // partFrac lowers the noise threshold from 0.23 at the start of a part to -0.04 at its
        // end, so flames grow denser further along each part.
        float fire = fl * 1.3f + 0.35f * partFrac(p) - 0.3f;
        float mask = SkinNoise.smoothstep(0f, 0.2f, fire);
        float coreF = SkinNoise.smoothstep(0.15f, 0.42f, fire);
        int flame = SkinNoise.lerpRgb(0xF0400A, 0xFFC244, coreF);
        float glow = mask * (0.55f + 0.45f * coreF);

        // Sparks drifting up
        float eu = u * 0.5f, ev = (v + t * 16.0f) * 0.5f;
        int ei = SkinNoise.floor(eu), ej = SkinNoise.floor(ev);
        // floorMod(ej, 8) repeats the spark hash every 8 rows. Since ev gains 8 per unit of t and
        // the sway has period 0.5, the spark pattern repeats each time t advances by 1.
        int eh = SkinNoise.hash(ei, Math.floorMod(ej, 8), 2202);
        // About 16% of cells hold a spark.
        if (SkinNoise.unit(eh) < 0.16f) {
            float ex = ei + 0.5f + 0.3f * (float) Math.sin(TAU * (t * 2 + SkinNoise.unit(SkinNoise.mix32(eh + 1))));
            float ey = ej + 0.5f;
            float dx = (eu - ex) * 2f, dy = (ev - ey) * 2f;
            float e = 1f - SkinNoise.smoothstep(0.15f, 0.45f, (float) Math.sqrt(dx * dx + dy * dy));
            // A spark overrides the flame only where it is stronger than the flame mask.
            if (e > mask) { mask = Math.max(mask, e); flame = 0xFFD060; glow = Math.max(glow, e); }
        }

        // Flames tint the plumage at most 55%, so the feathers stay visible beneath them.
        o.rgb = SkinNoise.lerpRgb(c, flame, mask * 0.55f);
        o.glow = glow; o.glowRgb = flame;
    }
}

package com.solvinix.client.armorskin;

import java.util.Map;

/**
 * The ATMOSPHERIC families — pluie (rain) and fumee (mist). See
 * {@link SkinFamiliesD} for the shared coordinates.
 */
final class SkinFamiliesDAtmo {
    private SkinFamiliesDAtmo() {}

    static void register(Map<String, SkinFamily> m) {
        // The keys are the family names looked up in the registry.
        m.put("pluie", SkinFamiliesDAtmo::pluie);
        m.put("fumee", SkinFamiliesDAtmo::fumee);
    }

    /** The held item. */
    private static boolean item(SkinShader.Texel p) { return p.part == 5; }

    /**
     * One layer of falling rain streaks: columns {@code lane} wide along {@code u},
     * a fraction {@code density} of them lit, each with a streak of length
     * {@code len} repeating every {@code period} along {@code v}.
     * Returns coverage 0..1, brightest at the streak head.
     */
    private static float streaks(float u, float v, float t, float lane, float period,
                                 float len, float density, int seed) {
        // Columns hash only the column index and seed, not the part, so streaks line up across
        // parts that share u.
        int   l = SkinNoise.floor(u / lane);
        int   h = SkinNoise.hash(l, seed);
        // Columns whose hash exceeds density stay bare, so density acts as the lit fraction.
        if (SkinNoise.unit(h) > density) return 0f;     // bare column

        float cu = (l + 0.5f) * lane;
        // The core is 0.64 of the lane wide, which leaves dark gaps between neighbouring columns.
        float across = SkinFamiliesD.bump(u - cu, lane * 0.32f);      // soft core
        if (across <= 0f) return 0f;
        // Fall speed of 2 or 3 periods per time unit, with a random start offset.
        int   speed = 2 + (h >>> 31);
        float head  = SkinNoise.fract(SkinNoise.unit(SkinNoise.mix32(h + 1)) + t * speed) * period;
        float da    = head - v;
        // A floor-based wrap keeps da in 0..period even when head < v, e.g. head 2, v 10, period
        // 16 gives 8.
        da -= (float) Math.floor(da / period) * period; // distance behind the head, 0..period
        if (da > len) return 0f;
        // Linear tail: full at the head, 0 at len behind it.
        return across * (1f - da / len);
    }

    // === pluie — rain over a wet body ===============================
    // Colours: c0/c1 wet body, c2 streaks and drops, c3 highlights, c4 glow.
    // Body = wet noise with sliding sheen bands; over it slanted rain streaks,
    // expanding splash rings in sparse cells and large falling drops with a trail.
    // param drives the density of streaks, splashes and drops.
    private static void pluie(SkinShader.Texel p, float t, int[] c, float param, SkinShader.Out o) {
        boolean it = item(p);
        float u = SkinFamiliesD.fu(p), v = SkinFamiliesD.fv(p);
        float wet = SkinNoise.fbm3(p.x * 0.16f, p.y * 0.16f, p.z * 0.16f, 3, 4701);
        float body = SkinNoise.smoothstep(-0.05f, 0.35f, wet);
        // At most 60% of the way from c0 to c1.
        int   col  = SkinNoise.lerpRgb(c[0], c[1], 0.6f * body);

        // Wet sheen bands sliding down the surface.
        float sheen = SkinNoise.smoothstep(0.8f, 1.0f, SkinNoise.tri((0.5f * u + v) / 22f - t));
        // Only the top of each triangle wave, from 0.8 to 1, shows as sheen.
        col = SkinNoise.lerpRgb(col, c[3], 0.20f * sheen);

        // Streak density follows param.
        float dens = 0.3f + 0.4f * param;
        // u shifts 0.18 per unit of v, so streaks lean.
        float su = u + 0.18f * v;                       // slant
        // Item: one finer layer; else two wider layers.
        float sLine = it
                ? streaks(su, v, t, 0.7f, 13f, 3.5f, dens + 0.15f, 4702)
                : Math.max(streaks(su,         v, t, 1.1f, 16f, 4.5f, dens, 4702),
                           streaks(su + 0.55f, v + 6f, t, 1.6f, 23f, 6.0f, 0.7f * dens, 4703));
        float coverage = sLine;
        float glow     = coverage * 0.45f;               // streaks carry emissive energy
        int   glowCol  = c[4];
        col = SkinNoise.lerpRgb(col, c[2], coverage * 0.85f);

        // Splashes: in a share of the grid cells a ring expands from a random point
        // and fades as it grows.
        float SC = it ? 2.4f : 3.6f;
        int   sx = SkinNoise.floor(u / SC), sy = SkinNoise.floor(v / SC);
        int   sh = SkinNoise.hash(sx, sy, p.part, 4705);
        // The hash includes the part, so splash cells differ per part.
        if (SkinNoise.unit(sh) < 0.30f + 0.30f * param) {       // ~30–60% of cells
            // Only the texel's own cell is tested, so a ring reaching past the cell edge is cut
            // there. Centring in the middle 40% of the cell limits that.
            float cx = (sx + 0.30f + 0.40f * SkinNoise.unit(SkinNoise.mix32(sh + 1))) * SC;
            float cy = (sy + 0.30f + 0.40f * SkinNoise.unit(SkinNoise.mix32(sh + 2))) * SC;
            float fr = SkinNoise.fract(2f * t + SkinNoise.unit(SkinNoise.mix32(sh + 3)));
            float dx = u - cx;
            // Scaling v by 1.4 makes rings wider along u than along v.
            float dy = (v - cy) * 1.4f;
            float d = (float) Math.sqrt(dx * dx + dy * dy);
            // The radius grows from 0.25 to 0.25 + 0.42·SC, twice per time unit, fading as (1 -
            // fr)².
            float ring = SkinFamiliesD.bump(d - (0.25f + SC * 0.42f * fr), 0.32f) * (1f - fr) * (1f - fr);
            // Faint ring edges are skipped so they don't tint the body.
            if (ring > 0.02f) {
                col = SkinNoise.lerpRgb(col, c[3], ring * 0.8f);
                if (ring * 0.7f > glow) { glow = ring * 0.7f; glowCol = c[4]; }
            }
        }

        // Large drops: one per lit column, wobbling sideways as they fall, with a
        // bright highlight spot and a tapering trail behind them.
        float lw = it ? 1.45f : 2.6f;
        float period = it ? 20f : 30f;
        // Half-lane shift puts an item drop column at u = 0.
        if (it) u += lw * 0.5f;
        int   l = SkinNoise.floor(u / lw);
        int   h = SkinNoise.hash(l, 4704);
        // The item always gets a drop; the body lights 45–80% of its columns.
        if (it || SkinNoise.unit(h) < 0.45f + 0.35f * param) {
            float wob = (it ? 0.08f : 0.22f) * lw
                    * (float) Math.sin(v * 0.7f + SkinNoise.unit(SkinNoise.mix32(h + 2)) * 6f);
            float cu = (l + 0.5f) * lw + wob;
            float head = SkinNoise.fract(SkinNoise.unit(SkinNoise.mix32(h + 1)) + t) * period;
            float da = head - v;
            da -= (float) Math.floor(da / period) * period;
            // The drop can sit either side of v. Without this, drops near the wrap would only show
            // on one side.
            if (da > period * 0.5f) da -= period;       // signed distance to the drop, -period/2..period/2
            float du = u - cu;
            float rb = it ? 0.62f : 0.95f;
            float trailLen = period * 0.4f;
            // The v term is weighted 0.8, so the drop is about 1.12·rb tall against rb wide.
            float e = (du * du + da * da * 0.8f) / (rb * rb);
            if (e < 1f) {
                float hx = du + rb * 0.35f;
                float hy = da - rb * 0.3f;
                float hl = 1f - SkinNoise.smoothstep(0.02f, 0.12f, (hx * hx + hy * hy) / (rb * rb));
                // Inside the drop, colour starts again from c2 and covers earlier streaks,
                // splashes and sheen.
                col = SkinNoise.lerpRgb(c[2], SkinNoise.scale(c[1], 0.8f), SkinNoise.smoothstep(0.3f, 1f, e) * 0.45f);
                col = SkinNoise.lerpRgb(col, c[3], hl);
                glow = Math.max(glow, 0.35f + 0.55f * hl);
                glowCol = hl > 0.3f ? c[3] : c[4];
            } else if (da > 0f && da < trailLen) {
                float k = 1f - da / trailLen;
                float tw = SkinFamiliesD.bump(du, rb * (0.35f + 0.45f * k));
                col = SkinNoise.lerpRgb(col, c[2], tw * 0.45f * k);
                col = SkinNoise.lerpRgb(col, c[3], SkinFamiliesD.bump(du + rb * 0.15f, rb * 0.22f) * 0.5f * k);
                glow = Math.max(glow, tw * 0.25f * k);
            }
        }
        o.rgb = col;
        o.glow    = glow + sheen * 0.06f;
        o.glowRgb = glowCol;
    }

    // === fumee — steam rising over the body =========================
    // Colours: c0 clear / c1 light mist / c2 dense steam / c3 wisp highlight / c4 glow.
    // A periodic fbm volume rising upward gives the billowing body, thinning with
    // height; over it, swaying slender wisps, one per column of width L.
    // param scales the cloud frequency and the column width.
    private static void fumee(SkinShader.Texel p, float t, int[] c, float param, SkinShader.Out o) {
        boolean it = item(p);
        float k = 0.13f + 0.06f * param;                // noise frequency
        float across = SkinFamiliesD.fu(p);
        // Height grows as y falls, matching heightAboveBottom.
        float up = it ? -SkinFamiliesD.fv(p) : -p.y;    // heights, +up
        if (it) k *= 1.5f;
        // A per-part offset along the third noise axis decorrelates parts.
        float z = p.part * 2.3f;
        float yb = up * k;
        float warp = SkinNoise.noise3PeriodicY(across * k * 0.6f, yb * 0.5f - t, z + 7f, 1, 4801);
        // Subtracting time moves both noise fields toward higher heights; density moves twice as
        // fast as the warp.
        float dens = SkinNoise.fbm3PeriodicY(across * k * 1.3f + 1.2f * warp, yb * 0.6f - 2f * t, z, 2, 3, 4802);
        // Thinning with height, half as fast on the item.
        float H = SkinFamiliesD.heightAboveBottom(p);
        // For example, H = 20 on the body subtracts 0.5, pushing density toward the -0.3 edge
        // where thin mist vanishes.
        dens = dens + 0.20f - 0.025f * H * (it ? 0.5f : 1.0f);
        float thin  = SkinNoise.smoothstep(-0.3f, 0.15f, dens);
        float thick = SkinNoise.smoothstep(0.10f, 0.45f, dens);
        int   col   = SkinNoise.lerpRgb(c[0], c[1], 0.8f * thin);
        col = SkinNoise.lerpRgb(col, c[2], 0.75f * thick);

        // Distinct wisps: each L-wide column carries one slender wisp that sways
        // with its own phase, plus a wider faint haze around it.
        float L = it ? 3.0f : 4.5f + 1.5f * param;
        float a = across + (it ? L * 0.5f : 0f);
        int   lane = SkinNoise.floor(a / L);
        int   lh   = SkinNoise.hash(lane, p.part, 4803);
        float ph = SkinNoise.unit(lh) * 6.2831855f;
        float sway = SkinNoise.smoothstep(-2f, 10f, H); // straighter low, swaying more with height
        // One sway cycle per time unit plus a harmonic at two. The amplitude can pass half a lane,
        // and a wisp beyond its lane is cut off there.
        float off = L * (0.12f + 0.20f * sway) * (float) Math.sin(up * 0.55f - 6.2831855f * t + ph)
                  + L * 0.10f * sway * (float) Math.sin(up * 1.30f - 12.566371f * t + ph * 1.7f)
                  + 0.9f * warp;
        float dx = a - (lane + 0.5f) * L - off;
        // Brightness pulsing along the wisp; about 15% of the columns stay empty.
        float center = 0.25f + 0.75f * (0.5f + 0.5f * (float) Math.sin(
                up * 0.21f - 6.2831855f * t + ph * 2.3f));
        float breathe = center * (SkinNoise.unit(SkinNoise.mix32(lh)) < 0.85f ? 1f : 0f);
        float wdt = it ? 0.5f : 0.7f;                   // wisp width
        // Width scales by 0.7..1.3 with breathe.
        wdt *= 0.7f + 0.6f * breathe;                   // wisps narrow where they are faint
        float th = SkinFamiliesD.bump(dx, wdt) * breathe;
        // Wider low-opacity haze around each wisp.
        float haze = SkinFamiliesD.bump(dx, wdt * 3.0f) * breathe;
        col = SkinNoise.lerpRgb(col, SkinNoise.lerpRgb(c[1], c[3], 0.4f), 0.45f * haze);
        col = SkinNoise.lerpRgb(col, c[3], 0.8f * th);
        o.rgb = col;
        // Wisps glow most, haze and dense steam add a little.
        o.glow = 0.50f * th + 0.12f * haze + 0.05f * thick;   // wisps glow faintly
        o.glowRgb = c[4];
    }

}

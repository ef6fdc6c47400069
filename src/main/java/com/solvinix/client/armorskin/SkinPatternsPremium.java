package com.solvinix.client.armorskin;

import java.util.Map;

/**
 * Premium armor styles (blackstone, geode, sculk, end; monument, cuivre, cerisier, epreuves)
 * that also apply to the held weapon. Helpers ({@code item}, {@code trim}, {@code front},
 * {@code emblem}, {@code glint}) are shared with the other premium registrars.
 */
final class SkinPatternsPremium {

    private SkinPatternsPremium() {}

    static void register(Map<String, SkinShader> m) {
        m.put("prem_blackstone", SkinPatternsPremium::blackstone);
        m.put("prem_geode", SkinPatternsPremium::geode);
        m.put("prem_sculk", SkinPatternsPremium::sculk);
        m.put("prem_end", SkinPatternsPremium::end);
        // Map.put replaces any shader already stored under the same key, so these names must stay
        // distinct from those used by other registrars.
        m.put("prem_monument", SkinPatternsPremium::monument);
        m.put("prem_cuivre",   SkinPatternsPremium::cuivre);
        m.put("prem_cerisier", SkinPatternsPremium::cerisier);
        m.put("prem_epreuves", SkinPatternsPremium::epreuves);
    }

    // ---------- shared locals for the premium styles ----------

    /** On a held weapon rather than a worn box. */
    static boolean item(SkinShader.Texel p) { return p.part == 5; }

    /** Position along the held weapon's blade. */
    static float along(SkinShader.Texel p) { return SkinPatternsWeapons.along(p); }

    /** Bottom / top y of the worn box for the texel's part. */
    private static float boxBottom(SkinShader.Texel p) {
        // The ±1e6 defaults matter only for parts below 0, which trim then sends to the field.
        return switch (p.part) { case 0 -> 0f; case 1, 2 -> 12f; case 3 -> 24f; default -> 1e6f; };
    }
    private static float boxTop(SkinShader.Texel p) {
        return switch (p.part) { case 0 -> -8f; case 1, 2 -> 0f; case 3 -> 12f; default -> -1e6f; };
    }

    /** Trim band: 0 = outer band, 1 = inner rule, 2 = field. On a held weapon and on
     *  parts above 3 it is measured from the rim edge, on a worn box from its ends. */
    static int trim(SkinShader.Texel p) {
        if (item(p)) return p.edge < 0.7f ? 0 : (p.edge < 1.2f ? 1 : 2);
        // Parts above 3 have no inner rule.
        if (p.part > 3) return p.edge < 0.6f ? 0 : 2;
        // Each box's bottom y exceeds its top y, so fb and ft are distances inside the box from
        // its lower and upper end.
        float fb = boxBottom(p) - p.y;
        float ft = p.y - boxTop(p);
        // Part 0 has no top band. The 99 keeps its top distance out of the minimum.
        float d = Math.min(fb, p.part == 0 ? 99f : ft);
        // A texel more than 1.7 past either end counts as field. Between that and the end, a
        // negative d still lands in the outer band.
        if (d < -1.7f) return 2;
        return d < 0.4f ? 0 : (d < 1.5f ? 1 : 2);
    }

    /** Faces pointing toward -Z (the front). */
    static boolean front(SkinShader.Texel p) {
        return p.nz < -0.5f && Math.abs(p.ny) < 0.5f;
    }

    /** Writes 2-D coords for an emblem centred at the origin into {@code dst[0..1]} and
     *  returns whether the texel is on a spot an emblem may be drawn. On a held weapon
     *  the coords are the blade's across/along frame. */
    static boolean emblem(SkinShader.Texel p, float[] dst) {
        // A held weapon always accepts the emblem, centred where along is -2.5.
        if (item(p)) { dst[0] = SkinPatternsWeapons.across(p); dst[1] = along(p) + 2.5f; return true; }
        if (!front(p)) return false;
        // The chest emblem is centred at y 4.6 and drawn only above y 11.5. The helmet emblem is
        // centred at y -5.6.
        if (p.part == 1 && p.y < 11.5f) { dst[0] = p.x; dst[1] = p.y - 4.6f; return true; }
        if (p.part == 0) { dst[0] = p.x; dst[1] = p.y + 5.6f; return true; }
        return false;
    }

    /** A soft one-pass diagonal glint sweep. {@code start/span} pick the part of the
     *  cycle in which the sweep runs. On a worn box the axis is
     *  {@code surfV + 0.55*surfU}; on a held weapon it is the blade position. */
    static float glint(SkinShader.Texel p, float t, float start, float span) {
        float d; float lo; float hi;
        if (item(p)) { d = along(p); lo = -14f; hi = 14f; }
        else { d = SkinPatterns.surfV(p) + 0.55f * SkinPatterns.surfU(p); lo = -17f; hi = 34f; }
        // The sweep runs only while fract(t - start) is below span. With start 0.05, span 0.6 and
        // t 0.35, ph is 0.5, which centres a worn-box sweep at -17 + 51 * 0.5 = 8.5.
        float ph = SkinNoise.fract(t - start) / span;
        if (ph >= 1f) return 0f;
        float x = d - (lo + (hi - lo) * ph);
        float main = 1f - SkinNoise.smoothstep(0.45f, 1.25f, Math.abs(x));
        // A thinner echo trails 2.6 units behind the main streak at 70% strength.
        float second = 1f - SkinNoise.smoothstep(0.25f, 0.7f, Math.abs(x + 2.6f));
        return Math.max(main, second * 0.7f);
    }

    // ---------- shared masonry (Blackstone / End stone bricks) ----------

    /** Plain staggered brick lattice: decodes the texel's (brick cell, in-brick coord).
     *  Fills {@code dst[0..3]} = {cell u, cell v, local u, local v}. */
    static void bricks(SkinShader.Texel p, float bw, float bh, float[] dst) {
        float u = SkinPatterns.surfU(p), v = SkinPatterns.surfV(p);
        float j = (float) Math.floor(v / bh);
        // Odd rows shift by half a brick. The & 1 test also holds for negative rows.
        float uu = u / bw + (((int) j & 1) == 0 ? 0f : 0.5f);
        float i = (float) Math.floor(uu);
        dst[0] = i; dst[1] = j; dst[2] = uu - i; dst[3] = v / bh - j;
    }

    /** Reusable scratch output, one per thread. */
    private static final ThreadLocal<float[]> SCRATCH =
            ThreadLocal.withInitial(() -> new float[4]);
    /**
     * Each thread reuses one array per size, and the next call on that thread overwrites it. Read
     * a bricks result before bricks runs again, and likewise for emblem.
     */
    private static final ThreadLocal<float[]> SCRATCH2 =
            ThreadLocal.withInitial(() -> new float[2]);
    static float[] scratch() { return SCRATCH.get(); }
    static float[] scratch2() { return SCRATCH2.get(); }

    // ================= 1. BLACKSTONE (nether) =================

    private static void blackstone(SkinShader.Texel p, float t, SkinShader.Out o) {
        float[] b = scratch();
        bricks(p, 4.6f, 2.3f, b);
        int bh = SkinNoise.hash(SkinNoise.floor(b[0]), SkinNoise.floor(b[1]), 4101);
        float n = SkinNoise.fbm3(p.x * 0.5f, p.y * 0.5f, p.z * 0.5f, 2, 4102);
        // The per-brick hash shifts the noise by up to ±0.25, so neighbouring bricks differ in
        // tone.
        int col = n + (SkinNoise.unit(bh) - 0.5f) * 0.5f > 0.1f ? 0x3A3542
                : (n < -0.25f ? 0x1E1B24 : 0x2B2731);
        // Mortar covers only the low u and low v sides of each brick, because each neighbour's low
        // side closes the joint. At 4.6 by 2.3 that is about 0.55 and 0.46 wide.
        boolean mortar = b[2] < 0.12f || b[3] < 0.2f;
        if (mortar) col = 0x16131A;
        // Rare gold veining.
        boolean gold = false;
        float vein = SkinNoise.ridged3(p.x * 0.22f, p.y * 0.22f, p.z * 0.22f, 2, 4103);
        if (vein > 0.86f) { col = vein > 0.93f ? 0xF2C24A : 0xB8841E; gold = true; }
        int tr = trim(p);
        // The outer trim band paints over gold veins. The inner rule is darkened only on worn
        // boxes.
        if (tr == 0) { col = 0xE2AE34; gold = true; }
        else if (tr == 1 && !item(p)) col = 0x4A2F12;
        // Gold diamond emblem with a dark outline on armor.
        float[] e = scratch2();
        if (emblem(p, e)) {
            float d = Math.abs(e[0]) + Math.abs(e[1]);
            // L1 distance gives a diamond: a bright core under 1.0, gold out to 2.2, and a dark
            // outline out to 3.0 on armor only.
            if (d < 2.2f) { col = d < 1.0f ? 0xFFE27A : 0xD89E2A; gold = true; }
            else if (d < 3.0f && !item(p)) { col = 0x16131A; }
        }
        o.rgb = col;
        // Gold texels get the glint sweep and rare twinkling sparks.
        if (!gold) return;
        float g = glint(p, t, 0.05f, 0.6f);
        int fh = SkinNoise.hash(SkinNoise.floor(p.x * 1.1f), SkinNoise.floor(p.y * 1.1f),
                SkinNoise.floor(p.z * 1.1f), 4104);
        // About 11% of the 1.1-scaled cells twinkle. The 12th power turns the wave into a brief
        // spike, and each cell gets its own phase.
        float tw = SkinNoise.unit(fh) < 0.11f
                ? (float) Math.pow(SkinNoise.wave01(t, 1, SkinNoise.unit(SkinNoise.mix32(fh))), 12) : 0f;
        float s = Math.max(g, tw);
        if (s > 0.05f) { o.rgb = SkinNoise.lerpRgb(col, 0xFFF7D2, s); o.glow = s * 0.9f; o.glowRgb = 0xFFE9A0; }
    }

    // ================= 2. GEODE (quartz + amethyst) =================

    private static void geode(SkinShader.Texel p, float t, SkinShader.Out o) {
        int tr = trim(p);
        if (tr == 0) { // stone trim band
            float n = SkinNoise.noise3(p.x * 0.7f, p.y * 0.7f, p.z * 0.7f, 4201);
            o.rgb = n > 0.15f ? 0x6A6F78 : (n < -0.2f ? 0x3E424A : 0x545861);
            return;
        }
        if (tr == 1) { o.rgb = item(p) ? 0xE2E0D8 : 0xC9C4D2; return; } // pale crystal frame / rule
        // faceted crystal cells
        SkinNoise.Cell c = SkinNoise.cell(0);
        float s = item(p) ? 0.62f : 0.42f;
        SkinNoise.voronoi3(p.x * s, p.y * s, p.z * s, 0.9f, 4202, c);
        float lit = 0.55f * (SkinNoise.unit(c.id) - 0.5f) + 0.5f * (-c.dy - c.dx) + 0.5f;
        int col = lit > 0.85f ? 0xC9A4F2 : lit > 0.55f ? 0x9C6FD6 : lit > 0.28f ? 0x7A52B8 : 0x5A3A8C;
        if (c.border() < 0.09f) col = 0x3D2766;
        float ph = SkinNoise.unit(SkinNoise.mix32(c.id + 7));
        float fl = (float) Math.pow(SkinNoise.wave01(t, 1, ph), 28); // rare white flash
        float glow = 0f;
        // Selection and phase use different salts (+9, +7), so which cells flash is independent of
        // when they flash. Seams never flash.
        if (SkinNoise.unit(SkinNoise.mix32(c.id + 9)) < 0.3f && fl > 0.1f && c.border() >= 0.09f) {
            col = SkinNoise.lerpRgb(col, 0xE8CCFF, fl); glow = fl * 0.8f;
        }
        // pulsing gem on the front (armor only)
        float[] e = scratch2();
        if (emblem(p, e) && !item(p)) {
            float ax = Math.abs(e[0]);
            // The half-width is 1.6 above the centre and narrows by 0.55 per unit below it. At
            // e[1] = -2.6 it is 1.6 - 1.43 = 0.17, giving a pointed base.
            if (e[1] > -2.6f && e[1] < 1.6f && ax < 1.6f - (e[1] < 0 ? -e[1] * 0.55f : 0f)) {
                col = ax < 0.5f ? 0xF0D6FF : 0xB487EA;
                glow = Math.max(glow, 0.35f + 0.35f * SkinNoise.wave01(t, 2, 0));
            }
        }
        // diagonal sweep reads as light catching the quartz
        float g = glint(p, t, 0.4f, 0.55f) * 0.8f;
        if (g > 0.05f) { col = SkinNoise.lerpRgb(col, 0xF6ECFF, g * 0.8f); glow = Math.max(glow, g * 0.5f); }
        o.rgb = col; o.glow = glow; o.glowRgb = 0xD8B0FF;
    }

    // ================= 3. SCULK =================

    private static void sculk(SkinShader.Texel p, float t, SkinShader.Out o) {
        // dark tile base with seams
        float u = SkinPatterns.surfU(p), v = SkinPatterns.surfV(p);
        int ti = SkinNoise.floor(u / 4.2f), tj = SkinNoise.floor(v / 4.2f);
        float lu = u / 4.2f - ti, lv = v / 4.2f - tj;
        int th = SkinNoise.hash(ti, tj, 4301);
        int col = SkinNoise.unit(th) < 0.33f ? 0x2C2C33
                : (SkinNoise.unit(th) < 0.66f ? 0x37373F : 0x41414A);
        if (lu < 0.14f || lv < 0.14f) col = 0x1A1A1F;
        else if (lu > 0.86f || lv > 0.86f) col = 0x25252B;
        float patch = SkinNoise.fbm3(p.x * 0.16f, p.y * 0.16f, p.z * 0.16f, 2, 4302);
        float vr = SkinNoise.ridged3(p.x * 0.3f, p.y * 0.3f, p.z * 0.3f, 2, 4303);
        boolean sk = patch > 0.02f;
        // Veins may run slightly outside the grow (patch down to -0.12) and are drawn over it.
        boolean veinPx = vr > 0.84f && patch > -0.12f;
        if (sk) col = patch > 0.2f ? 0x0A2C34 : 0x0E3A44;       // sculk grow
        if (veinPx) col = 0x17707C;                             // dim vein over the grow
        int tr = trim(p);
        // Veins cross the dark outer trim band.
        if (tr == 0 && !veinPx) col = 0x101318;
        // expanding pulse ring that lights the sculk and its veins
        float dist;
        // On a weapon the ring starts where along is -11.
        if (item(p)) dist = along(p) + 11f; // wave launched from the grip
        else { // spreading ring centred on the chest
            float dx = p.x, dy = p.y - 4.6f, dz = p.z + 2.5f;
            dist = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        }
        // The ring radius grows from 0 to 30 twice per unit of t.
        float r = SkinNoise.fract(t * 2f) * 30f;
        float ring = 1f - SkinNoise.smoothstep(0.5f, 1.6f, Math.abs(dist - r));
        // Light fades out between distances 10 and 28, so nothing beyond 28 lights.
        float fade = 1f - SkinNoise.smoothstep(10f, 28f, dist);
        float glow = 0f;
        int gc = 0x2EE6F0;
        if (veinPx || sk) {
            float k = ring * fade * (veinPx ? 1f : 0.45f);
            // Between pulses veins keep a faint 0.12 glow, while plain grow stays unlit.
            if (k > 0.05f) { col = SkinNoise.lerpRgb(col, veinPx ? 0x7CFBFF : 0x1FA5B4, k); glow = k; }
            else if (veinPx) glow = 0.12f;
        }
        // pulsing core on the emblem spot
        float[] e = scratch2();
        if (emblem(p, e)) {
            float d = (float) Math.sqrt(e[0] * e[0] + e[1] * e[1]);
            if (d < 0.9f) {
                float flare = (float) Math.pow(SkinNoise.wave01(t, 2, 0), 6);
                col = SkinNoise.lerpRgb(0x1AA8B8, 0xCFFFFF, flare);
                glow = 0.5f + 0.5f * flare; gc = 0x9AFFFF;
            } else if (d < 1.8f) { col = 0x0B4C57; }
        }
        float g = glint(p, t, 0.55f, 0.6f) * 0.55f;
        // Veins keep their own colour under the glint.
        if (g > 0.05f && !veinPx) col = SkinNoise.lerpRgb(col, 0xA8C8D0, g * 0.6f);
        o.rgb = col; o.glow = glow; o.glowRgb = gc;
    }

    // ================= 4. END (end-stone + ender core) =================

    private static void end(SkinShader.Texel p, float t, SkinShader.Out o) {
        int tr = trim(p);
        float u = SkinPatterns.surfU(p), v = SkinPatterns.surfV(p);
        float glow = 0f; int gc = 0xF2E6FF;
        int col;
        if (tr == 0) { // brick trim band
            float[] b = scratch();
            bricks(p, 3.4f, 1.7f, b);
            col = b[2] < 0.16f || b[3] < 0.3f ? 0x9C9C68
                    : ((SkinNoise.hash(SkinNoise.floor(b[0]), SkinNoise.floor(b[1]), 4401) & 1) == 0 ? 0xDCDFA4 : 0xCACD8E);
        } else { // panelled end-stone
            float lu = SkinNoise.fract(u / 4.4f), lv = SkinNoise.fract(v / 4.4f);
            boolean frame = lu < 0.14f || lv < 0.14f || lu > 0.86f || lv > 0.86f;
            boolean core = lu > 0.36f && lu < 0.64f && lv > 0.36f && lv < 0.64f;
            col = frame ? 0x87598A : (core ? 0xC39BC6 : 0xA57AA8);
            // glowing rods: along the blade on a weapon, vertical stripes on armor sides/back
            boolean rod = item(p) ? Math.abs(SkinPatternsWeapons.across(p)) < 0.45f && tr == 2
                    : (Math.abs(SkinNoise.fract((u + 2f) / 8f) - 0.5f) * 8f < 0.5f && !front(p));
            if (rod) {
                // bright light with white motes racing along it
                float a = item(p) ? along(p) : -v;
                float mote = 1f - SkinNoise.smoothstep(0.3f, 1.6f,
                        Math.abs(SkinNoise.fract((a - t * 24f) / 12f) - 0.5f) * 12f);
                col = SkinNoise.lerpRgb(0xE8DDF4, 0xFFFFFF, mote);
                glow = 0.45f + 0.5f * mote;
            }
        }
        // ender eye emblem
        float[] e = scratch2();
        if (emblem(p, e)) {
            // Stretching y by 1.4 makes the eye an ellipse 2.1 wide and 1.5 high.
            float ex = e[0], ey = e[1] * 1.4f;
            float d = (float) Math.sqrt(ex * ex + ey * ey);
            // the eye blinks shut near the end of each cycle
            float blink = SkinNoise.smoothstep(0.86f, 0.9f, t)
                    * (1f - SkinNoise.smoothstep(0.94f, 0.98f, t));
            // blink reads t directly rather than through fract, so the eye shuts only while t
            // itself lies between about 0.86 and 0.98.
            if (d < 2.1f) {
                if (blink > 0.5f) col = 0x6E4A72;
                else if (d < 0.7f) col = 0x0B2620;
                else if (d < 1.5f) { col = 0x23876A; glow = 0.6f; gc = 0x5CF0B8; }
                else col = 0x9FE6C8;
            }
        }
        // soft, infrequent glint seam over the stone
        float g = glint(p, t, 0.1f, 0.6f);
        // Texels with glow 0.3 or more skip the glint, so rods and the iris keep their own light.
        if (g > 0.05f && glow < 0.3f) { col = SkinNoise.lerpRgb(col, 0xFBF0FF, g * 0.75f); glow = Math.max(glow, g * 0.4f); }
        o.rgb = col; o.glow = glow; o.glowRgb = gc;
    }

    // ---------- Skins premium : monument, cuivre, cerisier, epreuves ----------

    // ── PREM_MONUMENT ─────────────────────────────────────────────

    private static void monument(SkinShader.Texel p, float t, SkinShader.Out o) {
        float[] b = scratch();
        bricks(p, 4.4f, 2.2f, b);
        // The hash uses only the integer brick cell, so every texel of one brick shares bh and
        // gets the same tone, glow choice and pulse phase.
        int bh = SkinNoise.hash(SkinNoise.floor(b[0]), SkinNoise.floor(b[1]), 4501);

        // les tons des briques glissent avec le temps, décalés le long de la surface
        float shift = SkinNoise.wave01(t, 1, (SkinPatterns.surfU(p) + SkinPatterns.surfV(p)) / 48f);
        int light = SkinNoise.lerpRgb(0x6CB5A2, 0x6AA6BE, shift);
        int mid   = SkinNoise.lerpRgb(0x4E9786, 0x4C88A4, shift);
        int dark  = SkinNoise.lerpRgb(0x3A7A6C, 0x386A88, shift);
        // Both tests read the same unit(bh), so the bands are [0, 0.30) light, [0.30, 0.75) mid
        // and the rest dark.
        int col = SkinNoise.unit(bh) < 0.30f ? light : (SkinNoise.unit(bh) < 0.75f ? mid : dark);

        // Mortar is painted first, and the trim, emblem and glint steps below can still paint over
        // it.
        boolean mortar = b[2] < 0.12f || b[3] < 0.22f;
        if (mortar) col = 0x2A5A50;

        float glow = 0f;
        int gc = 0xD8FFF4;   // lueur des briques lumineuses
        // mix32(bh + 3) gives a second per-brick draw, so lit bricks don't follow the tone choice.
        // The b[2] > 0.68 and b[3] > 0.5 bounds keep the light off the mortar band.
        if (SkinNoise.unit(SkinNoise.mix32(bh + 3)) < 0.13f && b[2] > 0.68f && b[3] > 0.5f
                && !item(p)) {
            // The phase comes from another per-brick draw, so lit bricks pulse out of step. br
            // ranges from 0.55 to 1.0 as the wave goes from 0 to 1.
            float br = 0.55f + 0.45f * SkinNoise.wave01(t, 1, SkinNoise.unit(SkinNoise.mix32(bh + 4)));
            col = SkinNoise.lerpRgb(0x9CCFC4, 0xEFFFF8, br);
            glow = 0.4f + 0.5f * br;
        }

        // Garniture : cellules de 2,2, trois tons tirés au hasard
        int tr = trim(p);
        if (tr == 0) {
            int sh = SkinNoise.hash(SkinNoise.floor(SkinPatterns.surfU(p) / 2.2f),
                    SkinNoise.floor(SkinPatterns.surfV(p) / 2.2f), 4502);
            // (sh & 3) == 0 makes about one trim cell in four gold. Bit 3 chooses between the two
            // dark greens for the rest.
            col = ((sh & 3) == 0) ? 0xF0C14A : (((sh >> 3) & 1) == 0 ? 0x234E45 : 0x1B3E37);
        }

        // Emblème en losange, cerné d'un contour sombre hors items
        float[] e = scratch2();
        if (emblem(p, e)) {
            // This is a stretched L1 distance, so the diamond is narrower in x. d < 2.4 reaches
            // |e[0]| = 2.0 on the x axis and |e[1]| = 2.4 on the y axis.
            float d = Math.abs(e[0]) * 1.2f + Math.abs(e[1]);
            if (d < 2.4f) {
                col = d < 1.1f ? 0xFFE07A : 0xD9A53A;
            } else if (d < 3.1f && !item(p)) {
                col = 0x1B3E37;
            }
        }

        float g = glint(p, t, 0.30f, 0.6f);
        if (g > 0.05f) {
            col = SkinNoise.lerpRgb(col, 0xE6FFF8, g * 0.7f);
            glow = Math.max(glow, g * 0.45f);
        }
        // glowRgb stays the brick-glow colour even when the glow value comes from the glint.
        o.rgb = col; o.glow = glow; o.glowRgb = gc;
    }

    // ── PREM_CUIVRE (cuivre qui se patine, en cycle) ─────────────
    // Les joints et la garniture s'oxydent avant le reste.

    private static final int[] FRESH    = {0xA04A30, 0xD9734E, 0xF0946C};
    private static final int[] EXPOSED  = {0x8A6450, 0xB08670, 0xC9A08A};
    private static final int[] WEATHERED = {0x4F7E66, 0x6C9E80, 0x82B394};
    private static final int[] OXIDIZED = {0x357A68, 0x4FA58D, 0x6CC4AA};

    private static void cuivre(SkinShader.Texel p, float t, SkinShader.Out o) {
        float u = SkinPatterns.surfU(p), v = SkinPatterns.surfV(p);
        // plaques de 4,4 : joints sombres, arêtes éclairées
        float lu = SkinNoise.fract(u / 4.4f), lv = SkinNoise.fract(v / 4.4f);
        boolean seam = lu < 0.13f || lv < 0.13f;
        boolean litEdge = !seam && (lu < 0.36f || lv < 0.36f);
        int tr = trim(p);

        // The period is 1 in t: fresh at t = 0, fully oxidized at t = 0.5, fresh again at t = 1.
        float level = 0.5f - 0.5f * (float) Math.cos(6.2831855f * t);  // 0 frais → 1 oxydé
        // bruit : décale le front de patine
        float n = 0.5f + 0.5f * SkinNoise.fbm3(p.x * 0.45f, p.y * 0.45f, p.z * 0.45f, 2, 4601);
        // This tests tr < 2, while the other patterns test tr == 0 for trim.
        float bias = (seam ? 0.30f : 0.0f) + (tr < 2 ? 0.25f : 0.0f);   // joints, garniture
        // Example: level 0.5 and n 0.5 give 0.35 (EXPOSED) on a plain plate and 0.90 (OXIDIZED) on
        // a trim seam. The bias is how seams and trim turn first.
        float ox = level * 1.6f + bias - n * 0.9f;
        int[] pal = ox < 0.35f ? FRESH : ox < 0.60f ? EXPOSED : ox < 0.85f ? WEATHERED : OXIDIZED;
        // Each palette runs dark, mid, light: seams take index 0, lit edges index 2.
        int col = seam ? pal[0] : (litEdge ? pal[2] : pal[1]);

        // emblème : voyant qui s'allume et s'éteint, déphasé sur la tête
        float glow = 0f; int gc = 0xFFB25A;
        float[] e = scratch2();
        if (emblem(p, e)) {
            // Max-norm distance, so the light and its ring are squares.
            float d = Math.max(Math.abs(e[0]), Math.abs(e[1]));
            if (d < 1.15f) {
                float on = p.part == 0 ? SkinNoise.wave01(t, 1, 0.5f) : SkinNoise.wave01(t, 1, 0f);
                // smoothstep turns the wave into a mostly on/off blink with short ramps.
                on = SkinNoise.smoothstep(0.35f, 0.65f, on);
                col = d < 0.60f ? SkinNoise.lerpRgb(0x5A2E22, 0xFFD27A, on)
                                : SkinNoise.lerpRgb(0x6A3426, 0xF08A3A, on);
                glow = on * (d < 0.60f ? 1.0f : 0.55f);
            } else if (d < 1.9f) {
                col = (Math.abs(e[0]) < 0.6f || Math.abs(e[1]) < 0.6f) ? 0x7A3A26 : 0xC0603F;
            }
        }
        float g = glint(p, t, 0.9f, 0.45f);
        // The glint is skipped where the light already glows at 0.3 or more, so it cannot wash out
        // the light. gc changes only when the glint is applied.
        if (g > 0.05f && glow < 0.3f) {
            col = SkinNoise.lerpRgb(col, 0xFFE3C8, g * 0.75f);
            glow = Math.max(glow, g * 0.35f);
            gc = 0xFFD8B0;
        }
        o.rgb = col; o.glow = glow; o.glowRgb = gc;
    }

    // ── PREM_CERISIER (bois de cerisier, fleurs, pétales) ─────────

    private static void cerisier(SkinShader.Texel p, float t, SkinShader.Out o) {
        float u = SkinPatterns.surfU(p), v = SkinPatterns.surfV(p);
        int tr = trim(p);
        int col;
        if (tr == 0) {
            // écorce sur la garniture
            float bark = SkinNoise.fract(u / 1.7f + 0.3f * SkinNoise.noise3(p.x * 0.3f, p.y * 0.8f, p.z * 0.3f, 4701));
            col = bark < 0.3f ? 0x24141A : (bark < 0.7f ? 0x3A2229 : 0x4E2F36);
        } else {
            // planches veinées
            float a = item(p) ? along(p) : u;
            float c = item(p) ? SkinPatternsWeapons.across(p) : v;
            int row = SkinNoise.floor(c / 3.3f);
            // lc is the position inside the 3.3-high row. Its lowest 16% is the dark groove.
            float lc = c / 3.3f - row;
            // row * 7 shifts the noise per row, so the grain of neighbouring planks doesn't line
            // up.
            float grain = SkinNoise.noise3(a * 0.25f + row * 7f, c * 1.6f, p.z * 0.25f, 4702);
            col = lc < 0.16f ? 0xA0585F : (grain > 0.33f ? 0xD39A90 : (grain < -0.38f ? 0xF0CFC4 : 0xE5B5A9));
            // Plank ends come every 9 units, 6% wide. row * 0.37 staggers them from row to row.
            if (SkinNoise.fract(a / 9f + row * 0.37f) < 0.06f) col = 0xA8626A;   // joint entre planches
        }

        // fleur sur l'emblème (armure seulement, pas les items)
        float[] e = scratch2();
        boolean flower = false;
        if (emblem(p, e) && !item(p)) {
            float ex = Math.abs(e[0]), ey = Math.abs(e[1]);
            if (ex < 0.6f && ey < 0.6f) { col = 0xF2D35E; flower = true; }
            else if (ex < 0.6f && ey < 2.1f || ey < 0.6f && ex < 2.1f || ex < 1.4f && ey < 1.4f) {
                col = (ex + ey > 1.9f) ? 0xE77FA8 : 0xFBC4DA;
                flower = true;
            }
        }
        // pétales qui tombent en oscillant
        if (!flower) {
            // The petal field slides 16 units along v per unit of t.
            float pv = v - t * 16f;
            int i = SkinNoise.floor(u / 4f), j = SkinNoise.floor(pv / 4f);
            // floorMod keeps the row key in 0..3 for negative j too, so the layout repeats every
            // four cells (16 units) as pv scrolls.
            int h = SkinNoise.hash(i, Math.floorMod(j, 4), 4703);
            if (SkinNoise.unit(h) < 0.4f) {
                // Petal centres sit in the middle 40% of their 4-unit cell. They sway ±0.9 at
                // twice the time frequency.
                float cx = (i + 0.3f + 0.4f * SkinNoise.unit(SkinNoise.mix32(h + 1))) * 4f
                        + 0.90f * (float) Math.sin(6.2831855f * (2.0f * t + SkinNoise.unit(SkinNoise.mix32(h + 2))));
                float cy = (j + 0.3f + 0.4f * SkinNoise.unit(SkinNoise.mix32(h + 3))) * 4f;
                float dx = u - cx, dy = pv - cy;
                if (Math.abs(dx) < 1.25f && Math.abs(dy) < 0.8f) col = dx < 0f ? 0xF2649A : 0xFFB8D6;
            }
        }
        float g = glint(p, t, 0.2f, 0.6f);
        // Bark trim (tr == 0) gets no glint.
        if (g > 0.05f && tr != 0) col = SkinNoise.lerpRgb(col, 0xFFF0EA, g * 0.55f);
        o.rgb = col;
    }

    // ── PREM_EPREUVES ─────────────────────────────────────────────

    private static void epreuves(SkinShader.Texel p, float t, SkinShader.Out o) {
        float[] b = scratch();
        bricks(p, 4.4f, 2.2f, b);
        int bh = SkinNoise.hash(SkinNoise.floor(b[0]), SkinNoise.floor(b[1]), 4801);
        // 40% / 40% / 20% split of the three stone tones, read from one hash value.
        int col = SkinNoise.unit(bh) < 0.4f ? 0x6C6E63 : (SkinNoise.unit(bh) < 0.8f ? 0x5E6056 : 0x7B7D71);
        if (b[2] < 0.12f || b[3] < 0.22f) col = 0x45473F;

        // garniture : damier de cuivre
        int tr = trim(p);
        boolean copper = false;
        if (tr == 0) {
            int gx = SkinNoise.floor(SkinPatterns.surfU(p) / 1.1f);
            int gy = SkinNoise.floor(SkinPatterns.surfV(p) / 1.1f);
            // A copper checkerboard with 1.1-unit squares.
            col = ((gx + gy) & 1) == 0 ? 0xC8744E : 0x3A2A22;
            copper = true;
        }

        // traînées lumineuses qui défilent sur certaines rangées ondulées
        float glow = 0f; int gc = 0xCFE4FF;
        float a = item(p) ? along(p) : SkinPatterns.surfU(p);
        // Item across values are scaled by 2.2 before the 3.3 row split. The sine adds a ±0.8 wave
        // with a period of about 12.6 units.
        float c = (item(p) ? SkinPatternsWeapons.across(p) * 2.2f : SkinPatterns.surfV(p))
                + 0.8f * (float) Math.sin(a * 0.5f);
        int row = SkinNoise.floor(c / 3.3f);
        float lc = c / 3.3f - row;
        int rh = SkinNoise.hash(row, 4802);
        float streak = 0f;
        // Only about 35% of rows carry streaks, and only in the middle 40% of the row height.
        if (SkinNoise.unit(rh) < 0.35f && Math.abs(lc - 0.5f) < 0.2f) {
            float s = SkinNoise.fract((a - t * 24f) / 24f + SkinNoise.unit(SkinNoise.mix32(rh)));
            // s moves one full cycle per unit of t. The streak is 1.0 at its head and fades to 0.4
            // at s = 0.2 (s = 0.1 gives 0.7), then stops.
            streak = s < 0.2f ? 1.0f - s / 0.2f * 0.6f : 0f;
        }
        // Copper trim never shows streaks, but the emblem below still paints over both.
        if (streak > 0.25f && !copper) {
            col = SkinNoise.lerpRgb(col, 0xC9DCF2, streak);
            glow = streak * 0.35f;
        }

        // emblème : anneau qui respire autour d'un centre sombre
        float[] e = scratch2();
        if (emblem(p, e)) {
            float d = (float) Math.sqrt(e[0] * e[0] + e[1] * e[1]);
            if (d < 1.9f) {
                float breathe = SkinNoise.wave01(t, 2, 0f);
                if (d < 0.6f) col = 0x1C1410;       // centre sombre
                else if (d < 1.3f) {
                    col = SkinNoise.lerpRgb(0xE0621C, 0xFFC25A, breathe);
                    glow = 0.5f + 0.4f * breathe; gc = 0xFF9A3A;
                } else col = 0x3A2A22;              // arc externe
            }
        }

        // Only the copper trim gets a glint in this pattern.
        if (copper) {
            // reflet sur le cuivre
            float g = glint(p, t, 0.5f, 0.55f);
            if (g > 0.05f) {
                col = SkinNoise.lerpRgb(col, 0xFFE0C0, g * 0.8f);
                glow = Math.max(glow, g * 0.4f);
                gc = 0xFFD0A0;
            }
        }
        o.rgb = col; o.glow = glow; o.glowRgb = gc;
    }

}

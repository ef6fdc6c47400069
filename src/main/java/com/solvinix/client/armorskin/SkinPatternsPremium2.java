package com.solvinix.client.armorskin;

import java.util.Map;

/**
 * Skins premium : monument, cuivre, cerisier, epreuves.
 */
final class SkinPatternsPremium2 {

    private SkinPatternsPremium2() {}

    /**
     * Map.put replaces any shader already stored under the same key, so these names must stay
     * distinct from those used by other registrars.
     */
    static void register(Map<String, SkinShader> m) {
        m.put("prem_monument", SkinPatternsPremium2::monument);
        m.put("prem_cuivre",   SkinPatternsPremium2::cuivre);
        m.put("prem_cerisier", SkinPatternsPremium2::cerisier);
        m.put("prem_epreuves", SkinPatternsPremium2::epreuves);
    }

    // ── PREM_MONUMENT ─────────────────────────────────────────────

    private static void monument(SkinShader.Texel p, float t, SkinShader.Out o) {
        float[] b = SkinPatternsPremium.scratch();
        SkinPatternsPremium.bricks(p, 4.4f, 2.2f, b);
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
                && !SkinPatternsPremium.item(p)) {
            // The phase comes from another per-brick draw, so lit bricks pulse out of step. br
            // ranges from 0.55 to 1.0 as the wave goes from 0 to 1.
            float br = 0.55f + 0.45f * SkinNoise.wave01(t, 1, SkinNoise.unit(SkinNoise.mix32(bh + 4)));
            col = SkinNoise.lerpRgb(0x9CCFC4, 0xEFFFF8, br);
            glow = 0.4f + 0.5f * br;
        }

        // Garniture : cellules de 2,2, trois tons tirés au hasard
        int tr = SkinPatternsPremium.trim(p);
        if (tr == 0) {
            int sh = SkinNoise.hash(SkinNoise.floor(SkinPatterns.surfU(p) / 2.2f),
                    SkinNoise.floor(SkinPatterns.surfV(p) / 2.2f), 4502);
            // (sh & 3) == 0 makes about one trim cell in four gold. Bit 3 chooses between the two
            // dark greens for the rest.
            col = ((sh & 3) == 0) ? 0xF0C14A : (((sh >> 3) & 1) == 0 ? 0x234E45 : 0x1B3E37);
        }

        // Emblème en losange, cerné d'un contour sombre hors items
        float[] e = SkinPatternsPremium.scratch2();
        if (SkinPatternsPremium.emblem(p, e)) {
            // This is a stretched L1 distance, so the diamond is narrower in x. d < 2.4 reaches
            // |e[0]| = 2.0 on the x axis and |e[1]| = 2.4 on the y axis.
            float d = Math.abs(e[0]) * 1.2f + Math.abs(e[1]);
            if (d < 2.4f) {
                col = d < 1.1f ? 0xFFE07A : 0xD9A53A;
            } else if (d < 3.1f && !SkinPatternsPremium.item(p)) {
                col = 0x1B3E37;
            }
        }

        float g = SkinPatternsPremium.glint(p, t, 0.30f, 0.6f);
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
        int tr = SkinPatternsPremium.trim(p);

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
        float[] e = SkinPatternsPremium.scratch2();
        if (SkinPatternsPremium.emblem(p, e)) {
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
        float g = SkinPatternsPremium.glint(p, t, 0.9f, 0.45f);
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
        int tr = SkinPatternsPremium.trim(p);
        int col;
        if (tr == 0) {
            // écorce sur la garniture
            float bark = SkinNoise.fract(u / 1.7f + 0.3f * SkinNoise.noise3(p.x * 0.3f, p.y * 0.8f, p.z * 0.3f, 4701));
            col = bark < 0.3f ? 0x24141A : (bark < 0.7f ? 0x3A2229 : 0x4E2F36);
        } else {
            // planches veinées
            float a = SkinPatternsPremium.item(p) ? SkinPatternsPremium.along(p) : u;
            float c = SkinPatternsPremium.item(p) ? SkinPatternsWeapons.across(p) : v;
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
        float[] e = SkinPatternsPremium.scratch2();
        boolean flower = false;
        if (SkinPatternsPremium.emblem(p, e) && !SkinPatternsPremium.item(p)) {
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
        float g = SkinPatternsPremium.glint(p, t, 0.2f, 0.6f);
        // Bark trim (tr == 0) gets no glint.
        if (g > 0.05f && tr != 0) col = SkinNoise.lerpRgb(col, 0xFFF0EA, g * 0.55f);
        o.rgb = col;
    }

    // ── PREM_EPREUVES ─────────────────────────────────────────────

    private static void epreuves(SkinShader.Texel p, float t, SkinShader.Out o) {
        float[] b = SkinPatternsPremium.scratch();
        SkinPatternsPremium.bricks(p, 4.4f, 2.2f, b);
        int bh = SkinNoise.hash(SkinNoise.floor(b[0]), SkinNoise.floor(b[1]), 4801);
        // 40% / 40% / 20% split of the three stone tones, read from one hash value.
        int col = SkinNoise.unit(bh) < 0.4f ? 0x6C6E63 : (SkinNoise.unit(bh) < 0.8f ? 0x5E6056 : 0x7B7D71);
        if (b[2] < 0.12f || b[3] < 0.22f) col = 0x45473F;

        // garniture : damier de cuivre
        int tr = SkinPatternsPremium.trim(p);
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
        float a = SkinPatternsPremium.item(p) ? SkinPatternsPremium.along(p) : SkinPatterns.surfU(p);
        // Item across values are scaled by 2.2 before the 3.3 row split. The sine adds a ±0.8 wave
        // with a period of about 12.6 units.
        float c = (SkinPatternsPremium.item(p) ? SkinPatternsWeapons.across(p) * 2.2f : SkinPatterns.surfV(p))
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
        float[] e = SkinPatternsPremium.scratch2();
        if (SkinPatternsPremium.emblem(p, e)) {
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
            float g = SkinPatternsPremium.glint(p, t, 0.5f, 0.55f);
            if (g > 0.05f) {
                col = SkinNoise.lerpRgb(col, 0xFFE0C0, g * 0.8f);
                glow = Math.max(glow, g * 0.4f);
                gc = 0xFFD0A0;
            }
        }
        o.rgb = col; o.glow = glow; o.glowRgb = gc;
    }
}

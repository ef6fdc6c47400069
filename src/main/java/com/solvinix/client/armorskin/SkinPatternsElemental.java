/*
 * Registers four animated shaders (magma, neon, aurora, toxic) under string keys. Each one reads a
 * texel and a time t, then writes a colour, a glow strength and a glow colour into Out. They build
 * their look from SkinNoise helpers and from the surface and angle coordinates in SkinPatterns.
 */
package com.solvinix.client.armorskin;

import static com.solvinix.client.armorskin.SkinNoise.*;
import static com.solvinix.client.armorskin.SkinPatterns.around;
import static com.solvinix.client.armorskin.SkinPatterns.surfU;
import static com.solvinix.client.armorskin.SkinPatterns.surfV;

import com.solvinix.client.armorskin.SkinShader.Out;
import com.solvinix.client.armorskin.SkinShader.Texel;
import java.util.Map;

/** Motifs "vivants" et émissifs : magma, néon, aurore, toxique. */
final class SkinPatternsElemental {
    private SkinPatternsElemental() {}

    /**
     * Per unit of t, the pustules rise TC*4 = 14 units, which is TC*TM: exactly one vertical
     * period of the hashed cell layout.
     */
    private static final float TC = 3.5f;   // taille des cases des pustules
    /**
     * Row indices are reduced modulo this value before hashing, so the pustule layout repeats
     * every four rows while columns never repeat.
     */
    private static final int TM = 4;        // période verticale des cases

    /**
     * Map.put replaces any earlier entry with the same key, so registering after another pattern
     * set overrides shared names.
     */
    static void register(Map<String, SkinShader> m) {
        m.put("magma", SkinPatternsElemental::magma);
        m.put("neon", SkinPatternsElemental::neon);
        m.put("aurore", SkinPatternsElemental::aurore);
        m.put("toxique", SkinPatternsElemental::toxique);
    }

    // =========================================================== MAGMA
    private static void magma(Texel p, float t, Out o) {
        // The cell record is filled in place by voronoi2 and then read through border() and id.
        Cell cl = cell(0);
        // The same warp is added to u and subtracted from v, so the cell outlines wobble instead
        // of staying straight.
        float wq = noise3(p.x * 0.5f, p.y * 0.5f, p.z * 0.5f, 1605) * 0.18f;
        voronoi2(surfU(p) * 0.21f + wq, surfV(p) * 0.21f - wq, 0.9f,
                1601, cl);
        float bd = cl.border();
        // Crack width varies across the surface between 0.045 and 0.08.
        float w = 0.045f + 0.035f * smoothstep(-0.4f, 0.4f, noise3(p.x * 0.2f, p.y * 0.2f, p.z * 0.2f, 1602));
        // With w=0.05, crack is full below a border distance of 0.03 and zero at 0.05, while heat
        // fades out only at 0.11, leaving a reddish halo on the rock.
        float crack = 1f - smoothstep(w * 0.6f, w, bd);
        float heat = 1f - smoothstep(w, w * 2.2f, bd);

        // roche sombre, texturée par cellule + grain
        float grit = fbm3(p.x * 0.5f, p.y * 0.5f, p.z * 0.5f, 2, 1603);
        int rock = scale(0x3C3634, 0.75f + 0.3f * unit(cl.id) + 0.3f * grit);
        rock = lerpRgb(rock, 0x5A1E10, heat * 0.5f);

        // lave : coulée lumineuse animée
        float flow = fbm3PeriodicY(p.x * 0.55f, p.y * 0.25f - t * 4f, p.z * 0.55f, 4, 2, 1604);
        float hot = clamp01(0.5f + flow * 1.6f);
        // Core is nonzero only within 0.7w of the border, so the centre line of the crack turns
        // yellower.
        float core = crack * (1f - smoothstep(0f, w * 0.7f, bd));
        int lava = lerpRgb(0xF2400A, 0xFFD24A, clamp01(hot * 0.75f + core * 0.5f));

        o.rgb = lerpRgb(rock, lava, crack);
        // Inside cracks the glow runs from 0.45 to 1.0 with the lava heat, and the heated rim
        // outside adds at most 0.1.
        o.glow = crack * (0.45f + 0.55f * hot) + heat * (1f - crack) * 0.1f;
        o.glowRgb = crack > 0.3f ? lava : 0xC0300A;
    }

    // =========================================================== NÉON
    private static float tube(float d, float w) {
        // The value is 1 within 0.4w of the tube centre and falls to 0 at w.
        return 1f - smoothstep(w * 0.4f, w, d);
    }

    private static void neon(Texel p, float t, Out o) {
        float a = around(p);
        // deux tubes diagonaux qui tournent autour et montent (pôles libres)
        float ph1 = a * 2f + p.y / 9f - t;
        float ph2 = a * 3f - p.y / 13f + t;
        // fract minus 0.5, taken as an absolute value, is the phase distance to the nearest tube
        // centreline (0 to 0.5). Because t enters ph1 and ph2 with opposite signs, the two tubes
        // move in opposite directions.
        float d1 = Math.abs(fract(ph1) - 0.5f);
        float d2 = Math.abs(fract(ph2 + 0.25f) - 0.5f);
        float core1 = tube(d1, 0.035f), halo1 = 1f - smoothstep(0.03f, 0.13f, d1);
        float core2 = tube(d2, 0.03f), halo2 = 1f - smoothstep(0.025f, 0.11f, d2);

        // base : plexiglas sombre et grille
        float gx = fract(surfU(p) * 0.5f);
        float gy = fract(surfV(p) * 0.5f);
        // Grid lines cover fract values below 0.08, which is 0.16 of each 2-unit cell.
        int c = (gx < 0.08f || gy < 0.08f) ? 0x2A2438 : 0x17141F;
        int m = 0xFF2BD6, cy = 0x22E8FF;
        c = add(c, m, halo1 * 0.35f);
        c = add(c, cy, halo2 * 0.35f);
        // Halos are added first and cores lerped on top, so a tube core always overrides the halo
        // colour beneath it.
        c = lerpRgb(c, 0xFFC8F4, core1);
        c = lerpRgb(c, 0xC8FAFF, core2);

        o.rgb = c;
        float g1 = Math.max(core1, halo1 * 0.45f);
        float g2 = Math.max(core2, halo2 * 0.45f);
        o.glow = Math.max(g1, g2);
        // The glow takes the colour of the stronger tube and is whitened when either core exceeds
        // one half.
        int gc = g1 >= g2 ? m : cy;
        if (core1 > 0.5f || core2 > 0.5f) gc = lerpRgb(gc, 0xFFFFFF, 0.45f);
        o.glowRgb = gc;
    }

    // =========================================================== AURORE
    private static void aurore(Texel p, float t, Out o) {
        // "carte du ciel" autour du buste : angle = a, altitude = y
        float ang = around(p) * 6.2831855f;
        // Sampling noise on (cos, sin) means one whole unit of around() returns to the same
        // sample, so there is no seam around the body.
        float ca = (float) Math.cos(ang), sa = (float) Math.sin(ang);

        // plis horizontaux qui ondulent (loopNoise sur un arc de cercle)
        float ripple = loopNoise(ca * 1.3f, sa * 1.3f, p.y * 0.05f, t, 2, 1701);
        float yy = p.y + ripple * 5f;

        // rideaux verticaux = bandes répétées en y
        float band = fract(yy / 11f);
        // Curtains repeat every 11 units of yy. Each one brightens slowly from band 0.05 to 0.88,
        // then cuts off between 0.9 and 0.985.
        float vert = smoothstep(0.05f, 0.88f, band) * (1f - smoothstep(0.9f, 0.985f, band));

        // traits fluctuants (rayons qui traversent les rideaux)
        float rays = loopNoise(ca * 4.5f, sa * 4.5f, p.y * 0.035f, t, 1, 1702);
        float ray = smoothstep(-0.25f, 0.45f, rays);

        // modulation d'intensité, animée
        float fold = 0.55f + 0.45f * loopNoise(ca * 1.8f, sa * 1.8f, yy * 0.02f + 3f, t, 1, 1703);

        float inten = clamp01(vert * ray * fold * 1.35f);
        // teinte selon la position dans la bande : violet en bas, vert au sommet
        int col = band > 0.5f ? lerpRgb(0x2CD6C8, 0x3CFF7A, (band - 0.5f) / 0.25f)
                              : lerpRgb(0xA05CFF, 0x2CD6C8, (band - 0.1f) / 0.4f);

        // ciel nocturne : brume douce + étoiles cachées derrière les rideaux
        float sky = fbm3(p.x * 0.08f, p.y * 0.08f, p.z * 0.08f, 2, 1704);
        int c = lerpRgb(0x0C1636, 0x1C2A5A, 0.5f + sky);
        // A star is drawn on a half-unit grid cell whose hash exceeds 0.985. It replaces the sky
        // colour before the aurora is added, so bright curtains wash it out.
        float star = hash01(floor(p.x * 2f), floor(p.y * 2f), floor(p.z * 2f), 1705);
        if (star > 0.985f) c = 0xD8E4FF;

        o.rgb = add(c, col, inten * 0.7f);
        o.glow = inten * 0.9f;
        o.glowRgb = col;
    }

    // =========================================================== TOXIQUE
    private static void toxique(Texel p, float t, Out o) {
        // armure verdâtre, poreuse, avec cluster de pustules animées
        float grime = fbm3(p.x * 0.14f, p.y * 0.14f, p.z * 0.14f, 3, 1801);
        int c = lerpRgb(0x232812, 0x454D22, 0.5f + grime);
        // veines moussues
        float vein = smoothstep(0.88f, 0.96f, ridged3(p.x * 0.11f, p.y * 0.11f, p.z * 0.11f, 2, 1802));
        float glow = vein * (0.25f + 0.15f * wave01(t, 1, grime));
        c = lerpRgb(c, 0x6FA82A, vein * 0.6f);

        float u = surfU(p);
        float v = surfV(p) + t * TC * 4f; // les pustules montent
        float cs = TC;
        // A centre can sit anywhere from 0.2 to 0.8 of its cell, sway sideways and grow into an
        // expanding ring, so the 3×3 neighbour cells are scanned as well.
        int i0 = floor(u / cs), j0 = floor(v / cs);
        float best = 0f;
        int bc = c;
        for (int dj = -1; dj <= 1; dj++) {
            for (int di = -1; di <= 1; di++) {
                int i = i0 + di, j = j0 + dj;
                int h = hash(i, Math.floorMod(j, TM), 1803);
                if (unit(h) > 0.62f) continue;          // ~38 % des cases sont sèches
                // Each cell cycles once per unit of t, with its own hashed phase offset.
                float life = fract(t + unit(mix32(h + 1)));
                float r0 = 0.75f + 0.6f * unit(mix32(h + 2));
                float cx = (i + 0.2f + 0.6f * unit(mix32(h + 3))) * cs
                        + 0.35f * (float) Math.sin(6.2831855f * (2f * t + unit(mix32(h + 4))));
                float cy = (j + 0.2f + 0.6f * unit(mix32(h + 5))) * cs;
                float dx = u - cx, dy = v - cy;
                float d = (float) Math.sqrt(dx * dx + dy * dy);
                // The life cycle runs in three stages. From 0 to 0.8 a disc grows to full size
                // over the first 0.25. From 0.8 to 0.95 a ring expands and fades. Above 0.95
                // nothing is drawn.
                if (life < 0.8f) {
                    // croissance puis vie : pustule (disque + reflet)
                    float r = r0 * smoothstep(0f, 0.25f, life);
                    if (r > 0.05f && d < r) {
                        float k = d / r;
                        float rim = smoothstep(0.55f, 0.95f, k);
                        float hx = dx / r + 0.35f, hy = dy / r + 0.35f;
                        // The highlight is centred at -0.35r on both axes and vanishes beyond
                        // about 0.38r from that point.
                        float spec = clamp01(1f - (hx * hx + hy * hy) * 7f);
                        int bcol = add(lerpRgb(0x4FCB1E, 0xB8FF5A, rim), 0xFFFFFF, spec * 0.6f);
                        float g = 0.45f + 0.55f * rim + spec * 0.3f;
                        // The strongest contribution wins outright rather than blending, so
                        // overlapping pustules keep crisp edges.
                        if (g > best) { best = g; bc = bcol; }
                    }
                } else if (life < 0.95f) {
                    // éclat : anneau qui s'éteint
                    float k = (life - 0.8f) / 0.15f;
                    float rr = r0 * (1f + 0.9f * k);
                    float ring = 1f - smoothstep(0.15f, 0.4f, Math.abs(d - rr));
                    float g = ring * (1f - k);
                    if (g > best) { best = g; bc = lerpRgb(c, 0xC8FF6A, g); }
                }
            }
        }
        if (best > 0f) {
            c = bc;
            // A pustule's g can reach 1.3 (0.45+0.55+0.3), so the glow is clamped to 1.
            glow = Math.max(glow, Math.min(1f, best)); // les pustules luisent
        }
        o.rgb = c;
        o.glow = glow;
        o.glowRgb = 0x7CFF3A;
    }
}

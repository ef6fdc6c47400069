package com.solvinix.client.armorskin;

import static com.solvinix.client.armorskin.SkinNoise.*;
import static com.solvinix.client.armorskin.SkinPatterns.surfU;
import static com.solvinix.client.armorskin.SkinPatterns.surfV;

import com.solvinix.client.armorskin.SkinShader.Out;
import com.solvinix.client.armorskin.SkinShader.Texel;
import java.util.Map;

/** Motifs "matière" : carbone, ruche, marbre, damas, écailles, rouille. */
final class SkinPatternsMaterials {
    private SkinPatternsMaterials() {}

    static void register(Map<String, SkinShader> m) {
        m.put("carbone", SkinPatternsMaterials::carbone);
        m.put("ruche", SkinPatternsMaterials::ruche);
        m.put("marbre", SkinPatternsMaterials::marbre);
        m.put("damas", SkinPatternsMaterials::damas);
        m.put("ecailles", SkinPatternsMaterials::ecailles);
        m.put("rouille", SkinPatternsMaterials::rouille);
    }

    // ============================================================ CARBONE
    private static void carbone(Texel p, float t, Out o) {
        float s = 1.10f;                       // taille d'une maille
        float gu = surfU(p) / s, gv = surfV(p) / s;
        int i = floor(gu), j = floor(gv);
        float fu = gu - i, fv = gv - j;
        // parité 4 sur les diagonales : deux mailles horizontales puis deux verticales
        int k = Math.floorMod(i + j, 4);
        // floorMod keeps k in 0..3 for negative coordinates. Cells on one diagonal share k; k 0
        // and 1 run horizontal, 2 and 3 vertical.
        boolean horiz = k < 2;                 // sens des fibres de cette maille
        float across = horiz ? fv : fu;        // 0..1 sur la largeur d'une mèche
        // Two consecutive cells form one 0..1 strand segment; for example k = 1 with fu = 0.5
        // gives 0.75. dive therefore peaks mid-segment and falls to 0.72 at the ends.
        float along = horiz ? (k + fu) * 0.5f : (k - 2 + fv) * 0.5f;
        // profil d'une mèche toronnée : bombement + micro-relief des fibres
        float prof = 4f * across * (1f - across);          // 0 bord -> 1 axe
        float dive = 0.72f + 0.28f * (4f * along * (1f - along)); // croisements
        float fibre = 0.9f + 0.1f * tri(across * 5f);      // fils du toron
        int base = horiz ? 0x5A616C : 0x3A3F47;
        float lum = (0.3f + 0.7f * prof) * dive * fibre;
        int c = scale(base, lum);
        // reflet net au sommet du bombement, peu au croisement (passe dessous)
        float gloss = prof * prof * prof * prof * dive;
        // gloss uses prof to the fourth power, which narrows the highlight: prof 0.8 gives 0.41.
        c = add(c, horiz ? 0x8A9AB0 : 0x50586A, gloss * 0.35f);
        o.rgb = c;
    }

    // ============================================================ RUCHE
    private static void ruche(Texel p, float t, Out o) {
        float S = 2.9f;                        // rayon d'une cellule, en blocs
        float px = surfU(p) / S, py = surfV(p) / S;
        float RY = 1.7320508f, HY = 0.8660254f; // hexagone à sommets nord/sud
        // les deux dallages hexagonaux décalés réunis => couverture parfaite
        float ax = px - floor(px) - 0.5f;
        float ay = py - floor(py / RY) * RY - HY;
        float qx = px - 0.5f;                  // décalé de moitié => autre grille
        float qy = py - HY;
        float bx = qx - floor(qx) - 0.5f;
        float by = qy - floor(qy / RY) * RY - HY;
        float gx, gy;
        if (ax * ax + ay * ay < bx * bx + by * by) { gx = ax; gy = ay; }
        else { gx = bx; gy = by; }

        // Hexagon distance: |x| measures the east and west walls and the second term the four
        // slanted walls. It equals 0.5 on every wall.
        float hd = Math.max(Math.abs(gx), Math.abs(gx) * 0.5f + Math.abs(gy) * 0.8660254f);
        float e = 0.5f - hd;                   // 0 à la paroi -> 0.5 au centre

        // teinte propre à chaque cellule => cellules à peine distinctes
        int id = hash(Math.round((px - gx) * 2f), Math.round((py - gy) * 2f / 0.8660254f), 801);
        int plate = scale(0x8794A2, 0.9f + 0.18f * unit(id));

        // bombement de la face de la cellule
        float dome = 1f + 0.1f * (1f - gx * gx * 3f - gy * gy * 3f);
        // brossage : bruit étiré en y
        float brushed = 0.96f + 0.04f * noise3(p.x * 2.2f, p.y * 0.35f, p.z * 2.2f, 802);
        int c = scale(plate, dome * brushed);

        // In blocks, the dark outline is 0.06 * 2.9 ≈ 0.17 wide and the bevel adds another 0.23.
        if (e < 0.06f) {
            c = 0x262A30;                      // liseré sombre entre cellules
        } else if (e < 0.14f) {
            // chanfrein en rampe : reflet selon l'orientation lumière
            float len = (float) Math.sqrt(gx * gx + gy * gy) + 0.0001f;
            // Light comes from the unit direction (-0.6, -0.8), so lit ranges from -1 to 1.
            float lit = (gx * -0.6f + gy * -0.8f) / len;
            c = lerpRgb(0x4A535E, 0xD2DBE4, 0.5f + 0.5f * lit);
        }
        o.rgb = c;
    }

    // ============================================================ MARBRE
    private static final ThreadLocal<Texel> MARBLE_ITEM = ThreadLocal.withInitial(Texel::new);

    private static void marbre(Texel p, float t, Out o) {
        // Items run the body shader on a scaled copy marked part 4, so the recursion stops after
        // one level. The thread-local Texel avoids an allocation per texel and is not shared
        // between threads. Only x, y, z and part are written on it.
        if (p.part == 5) { // item : filons à 1.6× la fréquence
            Texel q = MARBLE_ITEM.get();
            q.x = p.x * 1.6f; q.y = p.y * 1.6f; q.z = p.z * 1.6f; q.part = 4;
            marbre(q, t, o);
            return;
        }
        float x = p.x * 0.09f, y = p.y * 0.09f, z = p.z * 0.09f; // échelle 1 : veines amples
        float n = fbm3(x, y, z, 4, 701);
        float v = (float) Math.sin(p.x * 0.3f + p.y * 0.22f + p.z * 0.3f + n * 8f);
        float vein = smoothstep(0.80f, 0.99f, 1f - Math.abs(v));
        float v2 = (float) Math.sin(p.x * 0.18f - p.y * 0.31f - p.z * 0.18f + n * 6f + 1.3f);
        float vein2 = smoothstep(0.90f, 0.995f, 1f - Math.abs(v2));
        float cloud = fbm3(x * 0.7f, y * 0.7f, z * 0.7f, 2, 703);
        int c = lerpRgb(0xF4F2EE, 0xD8D6D2, 0.5f + cloud);
        c = lerpRgb(c, 0x8A8D95, vein * 0.7f + vein2 * 0.45f);
        // filons dorés le long d'une iso-surface de bruit
        float gx = x * 1.4f + n * 0.8f, gy = y * 1.4f, gz = z * 1.4f - n * 0.8f;
        float gn = noise3(gx, gy, gz, 704);
        float E = 0.05f;
        float ddx = noise3(gx + E, gy, gz, 704) - gn;
        float ddy = noise3(gx, gy + E, gz, 704) - gn;
        float ddz = noise3(gx, gy, gz + E, 704) - gn;
        float grad = (float) Math.sqrt(ddx * ddx + ddy * ddy + ddz * ddz) / E * 0.126f;
        // First-order distance to the noise's zero surface: value divided by gradient length, with
        // the gradient taken from finite differences with step E. The 0.02 floor bounds the result
        // where the noise is flat.
        float gd = Math.abs(gn) / Math.max(grad, 0.02f); // distance à l'iso-surface
        float gm = (1f - smoothstep(0.08f, 0.22f, gd))
                * smoothstep(-0.05f, 0.15f, noise3(x * 0.6f + 7f, y * 0.6f, z * 0.6f, 705));
        if (gm > 0f) {
            c = lerpRgb(c, lerpRgb(0xB8862A, 0xF2D27A, gm), smoothstep(0f, 0.5f, gm));
        }
        o.rgb = c;
    }

    // ============================================================ DAMAS
    private static void damas(Texel p, float t, Out o) {
        float x = p.x * 0.10f, y = p.y * 0.10f, z = p.z * 0.10f;
        float warp = fbm3(x, y, z, 3, 1001);
        float ripple = noise3(p.x * 0.32f, p.y * 0.32f, p.z * 0.32f, 1002);
        // The bands run along y, tilted by x + z and bent by the two noises.
        float phase = (p.y + 0.25f * (p.x + p.z)) * 0.62f + warp * 5.5f + ripple * 0.7f;
        float band = tri(phase);               // damas : oscillation triangulaire
        float k = smoothstep(0.15f, 0.85f, band);

        float tone = fbm3(x * 0.5f + 3f, y * 0.5f, z * 0.5f, 2, 1003);
        int dark = lerpRgb(0x5E636B, 0x6E737C, 0.5f + tone);
        int light = lerpRgb(0xB9BDC4, 0xD4D7DC, 0.5f - tone);
        int c = lerpRgb(dark, light, k);
        // micro-rayures
        float sub = tri(phase * 2.5f + 0.3f);
        // sub reuses the phase at 2.5 times the frequency, so the fine stripes follow the same
        // distortions as the bands.
        c = scale(c, 0.94f + 0.06f * sub);
        o.rgb = c;
    }

    // ============================================================ ÉCAILLES
    private static void ecailles(Texel p, float t, Out o) {
        float u = surfU(p), v = surfV(p);
        float W = 3.8f;                        // largeur d'écaille
        float R = 2.356f;                      // rayon (chevauchement des rangs)
        float H = 1.786f;                      // pas vertical
        // Only rows whose centre j*H lies in (v - R, v + R] can contain the texel.
        int jmin = floor((v - R) / H) + 1;
        int jmax = floor((v + R) / H);
        float bestRy = 0f, bestD = 1f, bestDx = 0f;
        int bestId = 0;
        boolean found = false;
        // Rows are scanned upward and the first row with a hit wins, so a lower row's scale is
        // drawn over the one above it. Within a row the nearer centre wins.
        for (int j = jmin; j <= jmax && !found; j++) {
            float off = (j & 1) * 0.5f;        // le rang impair glisse d'une demi-maille
            float cy = j * H;
            // Centres sit at (i + off) * W, so i0 and i0 + 1 are the two centres on either side of
            // u.
            int i0 = floor(u / W - off);
            for (int i = i0; i <= i0 + 1; i++) {
                float cx = (i + off + 0.5f) * W - W * 0.5f;
                float dx = u - cx, dy = v - cy;
                float ry = dy / R;
                // l'écaille déborde vers le haut (couverture de la suivante)
                float sx = dx * (1f + 0.5f * clamp01(ry));
                // Above the centre, horizontal distance is stretched up to 1.5 times, which
                // narrows the scale to two thirds of its width at the top. Below the centre the
                // shape stays circular.
                float d = (float) Math.sqrt(sx * sx + dy * dy) / R;
                if (d < 1f && (!found || d < bestD)) {
                    found = true; bestD = d; bestRy = ry; bestDx = dx / R;
                    bestId = hash(i, j, 1101);
                }
            }
        }
        if (!found) { // vallée entre bords : rangs plus sombres
            o.rgb = 0x0A2E1B;
            return;
        }
        float tip = smoothstep(-0.2f, 0.95f, bestRy); // 0 pointe sombre -> 1 sommet clair
        int c = tip < 0.5f ? lerpRgb(0x04200F, 0x137040, tip * 2f)
                : lerpRgb(0x137040, 0x52CC88, (tip - 0.5f) * 2f);
        c = scale(c, 0.85f + 0.3f * unit(bestId));   // teinte par écaille
        // veine centrale
        if (Math.abs(bestDx) < 0.06f && bestRy > -0.1f) c = scale(c, 1.18f);
        // reflet spéculaire (point chaud remontant côté clair)
        float sx = bestDx + 0.2f, sy = bestRy - 0.5f;
        float spec = clamp01(1f - (sx * sx + sy * sy) * 7f);
        c = add(c, 0xA8F8C8, spec * spec * 0.35f);
        // liseré sombre à la base de l'écaille
        if (bestD > 0.88f) c = scale(c, 0.5f + 0.5f * (1f - bestD) / 0.12f);
        o.rgb = c;
    }

    // ============================================================ ROUILLE
    private static void rouille(Texel p, float t, Out o) {
        float x = p.x * 0.13f, y = p.y * 0.13f, z = p.z * 0.13f;
        float n = fbm3(x, y, z, 4, 901);
        int c = lerpRgb(0x7E3818, 0xC56C2C, smoothstep(-0.35f, 0.4f, n));
        float streak = noise3(p.x * 0.55f, p.y * 0.07f, p.z * 0.55f, 902);
        c = lerpRgb(c, 0x55280F, smoothstep(0.15f, 0.45f, streak) * 0.7f);
        float fine = fbm3(p.x * 0.8f, p.y * 0.8f, p.z * 0.8f, 2, 907);
        c = lerpRgb(c, 0xE08A3A, smoothstep(0.20f, 0.45f, fine) * 0.6f);
        c = scale(c, 0.86f + 0.24f * (0.5f + noise3(p.x * 1.7f, p.y * 1.7f, p.z * 1.7f, 908)));
        // plaques de métal encore sain
        float metal = fbm3(x * 0.8f + 10f, y * 0.8f, z * 0.8f, 3, 903);
        // Clean metal replaces the rust entirely. A margin from 0.15 to 0.20 darkens the rust
        // around the plates.
        if (metal > 0.20f) {
            float scratch = noise3(p.x * 1.4f, p.y * 0.25f, p.z * 1.4f, 904);
            c = scale(0x9AA0A6, 0.92f + 0.1f * scratch);
        } else if (metal > 0.15f) {
            c = scale(c, 0.60f);
        }
        // vert-de-gris localisé
        float patina = fbm3(x * 1.3f - 4f, y * 1.3f, z * 1.3f, 3, 905);
        // Patina never covers the metal plates, but the pits below apply to both rust and metal.
        if (patina > 0.30f && metal <= 0.20f) {
            c = lerpRgb(0x3F8C78, 0x7CC2A8, smoothstep(0.30f, 0.50f, patina));
        }
        // piqûres
        float pit = noise3(p.x * 1.1f, p.y * 1.1f, p.z * 1.1f, 906);
        if (pit > 0.42f) c = scale(c, 0.6f);
        o.rgb = c;
    }
}

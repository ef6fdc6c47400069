package com.solvinix.client.armorskin;

/**
 * Familles matiere - les 6 sans emissif.
 */
final class SkinFamiliesAMaterials {
    private SkinFamiliesAMaterials() {}

    // =========================================================================
    //   Familles matiere (sans emissif)
    // =========================================================================

    /** Armure de carbone tissee : fibres croisees, reflet par couche. */
    static void carbone(SkinShader.Texel p, float t, int[] pal, float param, SkinShader.Out o) {
        float tile = SkinFamiliesA.knob(param, 0.8f, 1.6f);
        float sx = SkinFamiliesA.surfU(p) / tile, sy = SkinFamiliesA.surfV(p) / tile;
        int cx = SkinNoise.floor(sx), cy = SkinNoise.floor(sy);
        float fu = sx - cx, fv = sy - cy;
        // floorMod keeps layer in 0..3 for negative cells too. Summing cx + cy makes the weave
        // step diagonally.
        int layer = Math.floorMod(cx + cy, 4);                 // 4 phases de tissage
        boolean horiz = layer < 2;                             // 2 horizontales, 2 verticales
        float across = horiz ? fv : fu;                        // position sur l'epaisseur
        // Each fibre spans two cells: layer 0 covers along 0..0.5 and layer 1 covers 0.5..1, and
        // likewise layers 2 and 3. So shade is 1 mid-fibre and 0.72 at both ends.
        float along = horiz ? (layer + fu) * 0.5f : (layer - 2 + fv) * 0.5f;
        float dome = 4f * across * (1f - across);              // fibre bombee
        float shade = 0.72f + 0.28f * (4f * along * (1f - along)); // plongee sous la trame
        float warp = 0.90f + 0.10f * SkinNoise.tri(across * 5f);   // stries de fibre
        int base = horiz ? pal[0] : pal[1];
        float lum = (0.30f + 0.70f * dome) * shade * warp;
        int c = SkinNoise.scale(base, lum);
        float spec = dome * dome * dome * dome * shade;        // reflet au sommet de la fibre
        o.rgb = SkinNoise.add(c, horiz ? pal[2] : pal[3], spec * 0.35f);
        o.glow = 0f; o.glowRgb = 0;
    }

    /** Plaques d'exosquelette en nid d'abeilles, biseau, reflet oblique, frises. */
    static void ruche(SkinShader.Texel p, float t, int[] pal, float param, SkinShader.Out o) {
        float size = SkinFamiliesA.knob(param, 2.2f, 4.0f);    // taille d'une plaque
        float px = SkinFamiliesA.surfU(p) / size, py = SkinFamiliesA.surfV(p) / size;
        // Hex 2 reseaux decales (nid d'abeilles).
        final float rx = 1f, ry = 1.7320508f;
        final float sh = 0.5f, shy = 0.8660254f;
        float lx = px - SkinNoise.floor(px) - sh;  float ly = py - SkinNoise.floor(py / ry) * ry - shy;            // centre sur 0
        float mx = px - sh - SkinNoise.floor((px - sh) / rx) * rx - sh;
        float my = py - shy - SkinNoise.floor((py - shy) / ry) * ry - shy;
        float fx, fy;
        // Two lattices with the same period are offset by (0.5, 0.866). Keeping the nearer centre
        // yields a hexagonal cell, and (fx, fy) is the offset from that centre.
        if (lx * lx + ly * ly < mx * mx + my * my) { fx = lx; fy = ly; } else { fx = mx; fy = my; }
        float field = Math.max(Math.abs(fx), Math.abs(fx) * 0.5f + Math.abs(fy) * 0.8660254f); // 0 centre -> 0.5 bord
        float bevel = 0.5f - field;
        // Plate centres sit on multiples of 0.5 in x and 0.866 in y, so both products are
        // integers. Math.round absorbs float error, so every texel of a plate hashes to the same
        // id.
        int id = SkinNoise.hash(Math.round((px - fx) * 2f), Math.round((py - fy) * 2f / shy), 801);
        int plate = SkinNoise.scale(pal[0], 0.90f + 0.18f * SkinNoise.unit(id));
        float dome = 1f + 0.10f * (1f - fx * fx * 3f - fy * fy * 3f); // bombe
        float streak = 0.96f + 0.04f * SkinNoise.noise3(p.x * 2.2f, p.y * 0.35f, p.z * 2.2f, 802);
        int c = SkinNoise.scale(plate, dome * streak);
        // Frise de bord (reflet oblique) + jointure sombre.
        if (bevel < 0.06f) c = pal[1];
        else if (bevel < 0.14f) {
            // The 1e-4 keeps the division defined when fx and fy are both 0.
            float ln = (float) Math.sqrt(fx * fx + fy * fy) + 1e-4f;
            // Lumiere venant de la direction (-0.6, -0.8).
            float lightDot = (fx * -0.6f + fy * -0.8f) / ln;
            // lightDot in -1..1 is mapped to a 0..1 blend between pal[2] and pal[3].
            c = SkinNoise.lerpRgb(pal[2], pal[3], 0.5f + 0.5f * lightDot);
        }
        o.rgb = c;
        o.glow = 0f; o.glowRgb = 0;
    }

    /** Plaques de marbre : fond nuageux + veines + lignes eparses. */
    static void marbre(SkinShader.Texel p, float t, int[] pal, float param, SkinShader.Out o) {
        // Part 5 gets a 1.6x denser pattern.
        float sc = SkinFamiliesA.knob(param, 0.7f, 1.35f) * (p.part == 5 ? 1.6f : 1f);
        float px = p.x * 0.09f * sc, py = p.y * 0.09f * sc, pz = p.z * 0.09f * sc;
        // Bruit fbm qui deforme les veines en courbes.
        float warp = SkinNoise.fbm3(px, py, pz, 4, 701);
        float v1 = (float) Math.sin((p.x * 0.30f + p.y * 0.22f + p.z * 0.30f) * sc + warp * 8f);
        // A vein sits where |sin| < 0.2; vein2 needs |sin| < 0.1 and so is thinner.
        float vein1 = SkinNoise.smoothstep(0.80f, 0.99f, 1f - Math.abs(v1));
        float v2 = (float) Math.sin((p.x * 0.18f - p.y * 0.31f - p.z * 0.18f) * sc + warp * 6f + 1.3f);
        float vein2 = SkinNoise.smoothstep(0.90f, 0.995f, 1f - Math.abs(v2));
        float grain = SkinNoise.fbm3(px * 0.7f, py * 0.7f, pz * 0.7f, 2, 703);
        int c = SkinNoise.lerpRgb(pal[0], pal[1], 0.5f + grain);       // fond
        c = SkinNoise.lerpRgb(c, pal[2], vein1 * 0.7f + vein2 * 0.45f); // veines
        // Lignes fines eparses : isoligne zero d'un bruit, epaisseur normalisee par le gradient.
        float gx = px * 1.4f + warp * 0.8f, gy = py * 1.4f, gz = pz * 1.4f - warp * 0.8f;
        float g0 = SkinNoise.noise3(gx, gy, gz, 704);
        final float e = 0.05f;
        // These are forward differences with step e, costing three extra noise3 samples per texel.
        float gX = SkinNoise.noise3(gx + e, gy, gz, 704) - g0;
        float gY = SkinNoise.noise3(gx, gy + e, gz, 704) - g0;
        float gZ = SkinNoise.noise3(gx, gy, gz + e, 704) - g0;
        // Dividing |g0| by the gradient length approximates the distance to the zero crossing, so
        // lines keep an even width whether the noise is steep or flat. The 0.02 floor stops flat
        // regions from swelling into wide blots.
        float gr = (float) Math.sqrt(gX * gX + gY * gY + gZ * gZ) / e * 0.126f * sc;
        float gdist = Math.abs(g0) / Math.max(gr, 0.02f);
        float gmask = 1f - SkinNoise.smoothstep(0.08f, 0.22f, gdist);
        // The gate keeps lines only where a second noise is above roughly 0, which makes them
        // sparse.
        float gate = SkinNoise.smoothstep(-0.05f, 0.15f, SkinNoise.noise3(px * 0.6f + 7f, py * 0.6f, pz * 0.6f, 705));
        float line = gmask * gate;
        if (line > 0f) {
            int ink = SkinNoise.lerpRgb(pal[3], pal[4], line);
            c = SkinNoise.lerpRgb(c, ink, SkinNoise.smoothstep(0f, 0.5f, line));
        }
        o.rgb = c;
        o.glow = 0f; o.glowRgb = 0;
    }

    /** Acier damasquine : veinage en ondes liees au relief, alternance douce. */
    static void damas(SkinShader.Texel p, float t, int[] pal, float param, SkinShader.Out o) {
        float f = 0.10f;                                       // echelle du motif
        float px = p.x * f, py = p.y * f, pz = p.z * f;
        // Domaine warp (fbm) + ondulation fine (bruit du relief) -> stries liees.
        float warp = SkinNoise.fbm3(px, py, pz, 3, 1001);
        float ripple = SkinNoise.noise3(p.x * 0.32f, p.y * 0.32f, p.z * 0.32f, 1002);
        // Direction de veinage oblique + warp -> courbes.
        float dir = (p.y + 0.25f * (p.x + p.z)) * 0.62f * SkinFamiliesA.knob(param, 0.65f, 1.4f);
        float phase = dir + warp * 5.5f + ripple * 0.7f;
        // Stries triangulaires : bandes claires/sombres alternees.
        float band = SkinNoise.tri(phase);
        float k = SkinNoise.smoothstep(0.15f, 0.85f, band);
        float tone = SkinNoise.fbm3(px * 0.5f + 3f, py * 0.5f, pz * 0.5f, 2, 1003);
        int hi = SkinNoise.lerpRgb(pal[0], pal[1], 0.5f + tone);
        int lo = SkinNoise.lerpRgb(pal[2], pal[3], 0.5f - tone);
        int c = SkinNoise.lerpRgb(hi, lo, k);
        // Stries plus fines par-dessus.
        float fine = SkinNoise.tri(phase * 2.5f + 0.3f);
        c = SkinNoise.scale(c, 0.94f + 0.06f * fine);
        o.rgb = c;
        o.glow = 0f; o.glowRgb = 0;
    }

    /** Ecailles imbriquees : rangees decalees, degrade racine -> bout, reflet sur le haut. */
    static void ecailles(SkinShader.Texel p, float t, int[] pal, float param, SkinShader.Out o) {
        float u = SkinFamiliesA.surfU(p), v = SkinFamiliesA.surfV(p);
        float W = SkinFamiliesA.knob(param, 3.0f, 4.6f);      // largeur d'une ecaille
        float hh = W * 0.47f;                                  // pas de rangee
        float HW = W * 0.62f;                                  // rayon d'une ecaille
        // Seules les rangees dont le centre est a moins d'un rayon de v sont testees.
        int row0 = SkinNoise.floor((v - HW) / hh) + 1;
        int row1 = SkinNoise.floor((v + HW) / hh);
        float bestV = 1f, bestEy = 0f, bestEx = 0f;
        int bestId = 0;
        boolean found = false;
        // The loop stops after the first row that holds a hit, so a lower row wins even when an
        // upper centre is closer; this ordering produces the overlap. Within a row, the nearer of
        // the two candidates wins.
        for (int j = row0; j <= row1 && !found; j++) {
            float off = (j & 1) * 0.5f;
            float cy = j * hh;
            int i0 = SkinNoise.floor(u / W - off);
            for (int i = i0; i <= i0 + 1; i++) {
                float cx = (i + off + 0.5f) * W - 0.5f * W;
                float ex = u - cx, ey = v - cy;
                float sy = ey / HW;
                // Below the centre (sy <= 0) the outline stays a circle; at sy = 1, horizontal
                // distance counts 1.5x.
                float px = ex * (1f + 0.5f * SkinNoise.clamp01(sy)); // haut plus etroit
                float r = (float) Math.sqrt(px * px + ey * ey) / HW;
                if (r < 1f && (!found || r < bestV)) {
                    found = true; bestV = r; bestEy = ey / HW; bestEx = ex / HW;
                    bestId = SkinNoise.hash(i, j, 1101);
                }
            }
        }
        o.glow = 0f; o.glowRgb = 0;
        // Texels outside every scale get pal[4], so pal needs at least 5 entries.
        if (!found) { o.rgb = pal[4]; return; }               // interstice d'ombre
        // Gradient de l'ecaille (racine -> bout) sur 3 teintes.
        float grad = SkinNoise.smoothstep(-0.2f, 0.95f, bestEy);
        int c = grad < 0.5f ? SkinNoise.lerpRgb(pal[0], pal[1], grad * 2f)
                            : SkinNoise.lerpRgb(pal[1], pal[2], (grad - 0.5f) * 2f);
        float tone = 0.85f + 0.30f * SkinNoise.unit(bestId);  // teinte par ecaille
        c = SkinNoise.scale(c, tone);
        // Nervure centrale + reflet oblique sur le haut de l'ecaille.
        if (Math.abs(bestEx) < 0.06f && bestEy > -0.10f) c = SkinNoise.scale(c, 1.18f);
        float sx = bestEx + 0.20f, sy = bestEy - 0.50f;
        float spec = SkinNoise.clamp01(1f - (sx * sx + sy * sy) * 7f);
        c = SkinNoise.add(c, pal[3], spec * spec * 0.35f);
        // Darkening ramps from factor 1 at r = 0.88 to 0.5 at the edge r = 1.
        c = bestV > 0.88f ? SkinNoise.scale(c, 0.5f + 0.5f * (1f - bestV) / 0.12f) : c; // rive ombree
        o.rgb = c;
    }

    /** Vieux metal : rouille aleatoire, piquetage, corrosion, zones d'acier poli. */
    static void rouille(SkinShader.Texel p, float t, int[] pal, float param, SkinShader.Out o) {
        float px = p.x * 0.13f, py = p.y * 0.13f, pz = p.z * 0.13f;
        // Plaque d'acier + halos de rouille aleatoires.
        float corr = SkinNoise.fbm3(px, py, pz, 4, 901);
        int c = SkinNoise.lerpRgb(pal[0], pal[1], SkinNoise.smoothstep(-0.35f, 0.40f, corr));
        // Coulures de rouille verticales.
        float drip = SkinNoise.noise3(p.x * 0.55f, p.y * 0.07f, p.z * 0.55f, 902);
        c = SkinNoise.lerpRgb(c, SkinNoise.scale(pal[0], 0.68f), SkinNoise.smoothstep(0.15f, 0.45f, drip) * 0.7f);
        // Piquetage de rouille fine.
        float pit = SkinNoise.fbm3(p.x * 0.8f, p.y * 0.8f, p.z * 0.8f, 2, 907);
        c = SkinNoise.lerpRgb(c, pal[4], SkinNoise.smoothstep(0.20f, 0.45f, pit) * 0.6f);
        // Micro bosses.
        float micro = SkinNoise.noise3(p.x * 1.7f, p.y * 1.7f, p.z * 1.7f, 908);
        c = SkinNoise.scale(c, 0.86f + 0.24f * (0.5f + micro));
        // Zones d'acier poli rayees (plaques de blindage usees).
        float ti = SkinNoise.fbm3(px * 0.8f + 10f, py * 0.8f, pz * 0.8f, 3, 903);
        float scThr = SkinFamiliesA.knob(param, 0.29f, 0.11f); // seuil bas -> plus d'acier visible
        // Polished steel replaces the colour built so far outright. The band 0.05 below the
        // threshold gets a dark wear edge instead.
        if (ti > scThr) {
            float line = SkinNoise.noise3(p.x * 1.4f, p.y * 0.25f, p.z * 1.4f, 904);
            c = SkinNoise.scale(pal[2], 0.92f + 0.10f * line); // acier poli vertical
        } else if (ti > scThr - 0.05f) {
            c = SkinNoise.scale(c, 0.60f);                     // bord sombre de l'usure
        }
        // Patine par touches.
        float verd = SkinNoise.fbm3(px * 1.3f - 4f, py * 1.3f, pz * 1.3f, 3, 905);
        // Patina lands only off the steel, and it also replaces the colour rather than blending.
        if (verd > 0.30f && ti <= scThr) c = SkinNoise.lerpRgb(pal[3], SkinFamiliesA.light(pal[3], 0.35f), SkinNoise.smoothstep(0.30f, 0.50f, verd));
        // Assombrissement par-dessus tout (trous de corrosion profonde).
        float patch = SkinNoise.noise3(p.x * 1.1f, p.y * 1.1f, p.z * 1.1f, 906);
        // This step is applied last, so deep pits darken steel and patina alike.
        if (patch > 0.42f) c = SkinNoise.scale(c, 0.60f);
        o.rgb = c;
        o.glow = 0f; o.glowRgb = 0;
    }
}

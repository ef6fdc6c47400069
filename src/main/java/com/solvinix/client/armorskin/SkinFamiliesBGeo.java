package com.solvinix.client.armorskin;

import java.util.Map;

/**
 * Geometric families of bank B: hazard, tartan, stained glass, seigaiha, zellige,
 * tribal.
 */
final class SkinFamiliesBGeo {

    private SkinFamiliesBGeo() {}

    static void register(Map<String, SkinFamily> m) {
        m.put("hazard", SkinFamiliesBGeo::hazard);
        m.put("tartan", SkinFamiliesBGeo::tartan);
        m.put("vitrail", SkinFamiliesBGeo::vitrail);
        m.put("seigaiha", SkinFamiliesBGeo::seigaiha);
        m.put("zellige", SkinFamiliesBGeo::zellige);
        m.put("tribal", SkinFamiliesBGeo::tribal);
    }

    // =========================================================================
    // famille: HAZARD STRIPES  trame diagonale, usure locale, rouille/reflet
    // =========================================================================
    private static void hazard(SkinShader.Texel p, float time, int[] pal, float s, SkinShader.Out o) {
        // Period along u + v. With s = 0.5, n = 6, which gives stripes 3 units wide.
        final float n = 4f + 4f * s; // période des bandes
        float diag = SkinFamiliesB.fu(p) + SkinFamiliesB.fv(p); // diagonale à 45°
        float v = diag / n;
        int col = (SkinNoise.fract(v) < 0.5f) ? pal[0] : pal[1];

        // masse sombre localisée : marbrure du métal (macro)
        float mottle = SkinNoise.fbm3(p.x * 0.25f, p.y * 0.25f, p.z * 0.25f, 2, 2101);
        col = SkinNoise.scale(col, 0.93f + 0.12f * mottle);

        // usure localisée : où le marquage part, découpé en gros blocs
        float worn = SkinNoise.fbm3(p.x * 0.32f, p.y * 0.32f, p.z * 0.32f, 3, 2102)
                + 0.25f * SkinNoise.noise3(p.x * 1.3f, p.y * 1.3f, p.z * 1.3f, 2103);
        // Within 1.2 of the block edge, wear grows by up to 0.30, so markings fail first at the
        // rims.
        if (p.edge < 1.2f) worn += 0.30f * (1f - p.edge / 1.2f);
        // The 0.40 threshold is checked before 0.34. Rust replaces the stripe colour entirely, and
        // grime is still laid over it afterwards.
        if (worn > 0.40f) {
            float rust = SkinNoise.noise3(p.x * 1.8f, p.y * 0.3f, p.z * 1.8f, 2104);
            col = SkinNoise.scale(pal[2], 0.9f + 0.18f * rust);   // rouille localisée
        } else if (worn > 0.34f) {
            col = SkinNoise.scale(col, 0.62f);                    // peinture écaillée
        }
        // éclats épars (localisés, pas un halo)
        float sparkle = SkinNoise.noise3(p.x * 0.45f + p.y * 0.3f,
                p.y * 0.12f, p.z * 0.45f, 2105);
        // Keeps only thin lines near the noise's zero crossing. The second noise removes about
        // half of them.
        if (Math.abs(sparkle) < 0.012f
                && SkinNoise.noise3(p.x * 0.2f, p.y * 0.2f, p.z * 0.2f, 2106) > 0f) {
            col = SkinNoise.lerpRgb(col, pal[2], 0.75f);
        }
        // crasse localisée
        float grime = SkinNoise.smoothstep(-0.1f, 0.5f,
                SkinNoise.fbm3(p.x * 0.18f, p.y * 0.1f, p.z * 0.18f, 2, 2107));
        col = SkinNoise.lerpRgb(col, pal[3], grime * 0.45f);

        o.rgb = col;
    }

    // =========================================================================
    // famille: TARTAN / PLAID  motif en miroir, fils croisés
    // =========================================================================
    private static final int[] SETT_C =
            {0, 3, 0, 1, 2, 1}; // indices de palette de chaque bande
    private static final float[] SETT_W = {6f, 2f, 3f, 6f, 3f, 2f};
    private static final float SETT_HALF = 22f; // demi-période du motif

    private static int settIndex(float coord, float unit) {
        float m = coord / unit;
        // Wraps into one full period [0, 44) with floor, so negative coordinates land on the same
        // sett as positive ones.
        m -= (float) Math.floor(m / (2 * SETT_HALF)) * (2 * SETT_HALF); // période motif
        // Mirrors the second half, e.g. m = 30 becomes 14, which falls in band 3 (cumulative
        // widths 6, 8, 11, 17) and gives SETT_C[3] = 1.
        if (m > SETT_HALF) m = 2 * SETT_HALF - m;                       // réflexion = miroir
        float acc = 0f;
        for (int i = 0; i < SETT_C.length; i++) {
            acc += SETT_W[i];
            if (m < acc) return SETT_C[i];
        }
        // SETT_W sums to exactly SETT_HALF (22), so this is reached only when m is exactly 22
        // after the reflection.
        return SETT_C[SETT_C.length - 1];
    }

    private static void tartan(SkinShader.Texel p, float time, int[] pal, float s, SkinShader.Out o) {
        final float unit = (0.24f + 0.14f * s);   // largeur d'une maille
        final float fu = SkinFamiliesB.fu(p), fv = SkinFamiliesB.fv(p);
        int warp = pal[settIndex(fu + 3f, unit)];  // fils verticaux
        int weft = pal[settIndex(fv + 5f, unit)];  // fils horizontaux
        // sergé : les fils alternent dessus/dessous en diagonale
        final float th = 0.5f;                     // épaisseur d'un fil
        int i = SkinNoise.floor(fu / th), j = SkinNoise.floor(fv / th);
        // floorMod keeps the two-over, two-under twill diagonal unbroken across negative thread
        // indices.
        boolean warpOver = Math.floorMod(i + j, 4) < 2;
        int col = warpOver ? warp : weft;
        // le mélange des deux fils transparaît partout
        col = SkinNoise.lerpRgb(SkinNoise.lerpRgb(warp, weft, 0.5f), col, 0.55f);
        float across = warpOver ? SkinNoise.fract(fu / th) : SkinNoise.fract(fv / th);
        // Peaks at 1 in the middle of a thread and falls to 0 at its edges, so threads brighten
        // between 0.86 and 1.06.
        float weave = 4f * across * (1f - across);
        col = SkinNoise.scale(col, 0.86f + 0.20f * weave);
        // duvet doux continu
        float fuzz = SkinNoise.noise3(p.x * 1.5f, p.y * 1.5f, p.z * 1.5f, 2201);
        col = SkinNoise.scale(col, 0.96f + 0.08f * fuzz);
        o.rgb = col;
    }

    // =========================================================================
    // famille: STAINED GLASS  verre éclairé + plombs sombres
    // =========================================================================
    private static void vitrail(SkinShader.Texel p, float time, int[] pal, float s, SkinShader.Out o) {
        SkinNoise.Cell c = SkinNoise.cell(0);
        float sc = (1f / (2.6f + 2.0f * s));      // inverse de la taille des panneaux
        float fu = SkinFamiliesB.fu(p), fv = SkinFamiliesB.fv(p);
        float warpN = SkinNoise.noise3(p.x * 0.3f, p.y * 0.3f, p.z * 0.3f, 2301) * 0.22f;
        SkinNoise.voronoi2(fu * sc + warpN, fv * sc - warpN, 0.9f, 2302, c);
        // Dividing by sc brings the cell border back to surface units, so lead width does not
        // change with panel size.
        float border = c.border() / sc;           // distance au bord de la cellule
        int h = c.id;
        // couleur de verre déterministe par cellule
        float gl = SkinNoise.unit(SkinNoise.mix32(h + 7));
        int glass = (gl < 0.34f) ? pal[0] : (gl < 0.62f) ? pal[1] : (gl < 0.84f) ? pal[2] : pal[3];
        glass = SkinNoise.lerpRgb(glass, pal[(int) (SkinNoise.unit(SkinNoise.mix32(h + 9)) * 4f)], 0.18f);
        // lueur : cœur clair de la cellule
        float bulge = 1f - SkinNoise.smoothstep(0f, 0.75f, c.f1);
        // réfraction fine du verre irrégulier, stable sur la surface
        float seed = SkinNoise.noise3(p.x * 0.9f, p.y * 0.9f, p.z * 0.9f, 2303);
        int col = SkinNoise.scale(glass, 0.78f + 0.30f * bulge + 0.12f * seed
                + 0.08f * (SkinNoise.unit(h) - 0.5f));
        col = SkinNoise.add(col, 0xFFFFFF, bulge * bulge * 0.12f); // cœur clair
        // plomb : aussi le long du rebord du bloc
        final float led = 0.42f;
        float b = border;
        // Near the block rim the lead follows the edge, offset by 0.07.
        if (p.edge < 0.35f) b = Math.min(b, p.edge + 0.07f);
        if (b < led) {
            // For example, b = 0.21 gives t = 0.5 and a lead brightness of 0.875.
            float t = 1f - b / led;
            // pal[4] is read, so this family needs five palette colours, as zellige does.
            col = SkinNoise.scale(pal[4], 0.70f + 0.70f * t * t); // plomb : ombre → rehaut
        } else if (b < led + 0.30f) {
            col = SkinNoise.scale(col, 0.72f + 0.28f * (b - led) / 0.30f); // ombre du verre près du plomb
        }
        o.rgb = col;
    }

    // =========================================================================
    // famille: SEIGAIHA  vagues en anneaux concentriques
    // =========================================================================
    private static void seigaiha(SkinShader.Texel p, float time, int[] pal, float s, SkinShader.Out o) {
        float R = (3.0f + 1.6f * s);
        final float fu = SkinFamiliesB.fu(p), fv = SkinFamiliesB.fv(p);
        float rowH = R * 0.5f;
        int jmax = SkinNoise.floor((fv + R) / rowH), jmin = SkinNoise.floor((fv - R) / rowH);
        float bestT = -1f;
        int bid = 0;
        // Rows are scanned from the top and the first disc holding the point wins, so each upper
        // row overlaps the one below. jmin to jmax covers every row whose centre lies within R
        // vertically.
        for (int j = jmax; j >= jmin; j--) {        // les ondes du haut recouvrent
            float off = (j & 1) * R;                // décalage demi-onde une rangée sur deux
            int i = Math.round((fu - off) / (2f * R));
            float dx = fu - (i * 2f * R + off);
            float dy = fv - j * rowH;
            float d = (float) Math.sqrt(dx * dx + dy * dy);
            if (d < R) { bestT = d / R; bid = SkinNoise.hash(i, j, 2401); break; }
        }
        // No disc covers the point; it gets the line colour.
        if (bestT < 0f) { o.rgb = pal[3]; return; }
        final int nRings = 4;
        float rr = bestT * nRings;
        int ring = Math.min(nRings - 1, (int) rr);
        float fr = rr - ring;
        int col;
        if (ring == 0) col = pal[2];                                   // anneau central
        else col = SkinNoise.lerpRgb(pal[1], pal[0], (ring - 1f) / 2f); // anneaux extérieurs
        col = SkinNoise.scale(col, 0.95f + 0.08f * (SkinNoise.unit(bid) - 0.5f)
                + 0.06f * fr);
        // filet entre anneaux et ourlet (coupure franche, pas de fondu)
        float line = 0.32f / (R / nRings);
        if (ring > 0 && fr < line) col = pal[3];
        // Paints the outer 0.45 surface units of each disc, whatever its size.
        if (bestT > 1f - 0.45f / R) col = pal[3];                      // ourlet extérieur
        o.rgb = col;
    }

    // =========================================================================
    // famille: ZELLIGE  pavage géométrique (étoiles, octogones, losanges) + joint
    // =========================================================================
    private static void zellige(SkinShader.Texel p, float time, int[] pal, float s, SkinShader.Out o) {
        final float sc = 5.0f + 3.0f * s;    // taille des tuiles
        final float fu = SkinFamiliesB.fu(p) / sc + 0.5f, fv = SkinFamiliesB.fv(p) / sc + 0.5f;
        final int i = SkinNoise.floor(fu), j = SkinNoise.floor(fv);
        final float gx = fu - i - 0.5f, gy = fv - j - 0.5f;   // [-0.5,0.5] centre de tuile
        final float ax = Math.abs(gx), ay = Math.abs(gy);
        final float sq = Math.max(ax, ay);
        // Distance to the diagonal lines. The min with the square gives an eight-pointed star, and
        // the max gives an octagon.
        final float dm = (ax + ay) * 0.70710677f;
        final float A = 0.31f;                       // rayon des étoiles
        final float star = Math.min(sq, dm) - A;     // < 0 : étoile
        final float oct = Math.max(sq, dm) - 0.13f;  // < 0 : octogone central
        final float corner = (1f - ax - ay) * 0.70710677f - 0.11f; // losange des coins
        final float b = 0.05f;                 // mortier
        int col, id;
        float edge;
        // The octagon lies inside the star, so it has to be tested first.
        if (oct < 0f) {                        // octogone central
            col = pal[3];
            id = SkinNoise.hash(i, j, 2501);
            edge = -oct;
        } else if (star < 0f) {                // étoile autour de l'octogone
            col = ((i + j) & 1) == 0 ? pal[1] : pal[2];
            id = SkinNoise.hash(i, j, 2502);
            edge = Math.min(-star, oct);
        } else if (corner < 0f) {              // losange aux coins de la tuile
            col = pal[3];
            // Rounding fu and fv picks the shared tile corner, so the four tiles that meet there
            // give one diamond a single id.
            id = SkinNoise.hash(Math.round(fu), Math.round(fv), 2503); // partagé entre tuiles voisines
            edge = -corner;
        } else {
            col = pal[0];                      // pièces de remplissage, une par quadrant
            id = SkinNoise.hash(i * 2 + (gx > 0f ? 1 : 0),
                    j * 2 + (gy > 0f ? 1 : 0), 2504);
            edge = Math.min(star, corner);
        }
        // Mortar returns early, so it skips id tint, glaze and bevel.
        if (edge < b) {
            float g = 0.90f + 0.10f * SkinNoise.noise3(p.x * 2f, p.y * 2f, p.z * 2f, 2505);
            o.rgb = SkinNoise.scale(pal[4], g);    // mortier
            return;
        }
        col = SkinNoise.scale(col, 0.88f + 0.20f * SkinNoise.unit(id));
        // variation douce de la glaçure
        float mott = SkinNoise.noise3(p.x * 0.55f, p.y * 0.55f, p.z * 0.55f, 2506);
        col = SkinNoise.scale(col, 0.95f + 0.10f * mott);
        // biseau : creux à la rencontre des pièces, reflet poli d'un côté
        float bevel = SkinNoise.smoothstep(b, b + 0.06f, edge);
        col = SkinNoise.scale(col, 0.80f + 0.20f * bevel);
        if (edge < b + 0.05f && (gx + gy) < 0f) col = SkinNoise.add(col, 0xFFFFFF, 0.12f);
        o.rgb = col;
    }

    // =========================================================================
    // famille: TRIBAL  rubans suivant les lignes de niveau d'un bruit
    // =========================================================================
    private static float tribalField(float x, float y, float z, float kv, int seed) {
        return SkinNoise.fbm3(x * kv, y * kv, z * kv, 2, seed);
    }

    private static void tribal(SkinShader.Texel p, float time, int[] pal, float s, SkinShader.Out o) {
        final float k = 0.070f + 0.035f * s;           // échelle des motifs
        // The seed, and with it the whole pattern, changes in steps as s grows.
        final int seed = 2601 + (int) (s * 7f);
        // Every part except 5 samples a mirrored x, so left and right match. The background noise
        // below uses the unmirrored p.x.
        final float x = p.part == 5 ? p.x : Math.abs(p.x) + 0.6f; // symétrie gauche/droite hors partie 5
        final float y = p.y, z = p.z;
        // gradient par différences finies → épaisseur de ruban à peu près constante
        float E = 0.3f, f = tribalField(x, y, z, k, seed);
        float dfx = tribalField(x + E, y, z, k, seed) - f;
        float dfy = tribalField(x, y + E, z, k, seed) - f;
        float dfz = tribalField(x, y, z + E, k, seed) - f;
        float grad = (float) Math.sqrt(dfx * dfx + dfy * dfy + dfz * dfz) / E;
        // Stops division by a near-zero gradient and caps d0 at |f| / 0.06.
        grad = Math.max(grad, 0.06f);                  // plancher de pente
        // First-order distance estimate |f| / |grad f|. It keeps the ribbon width roughly constant
        // where the field is steep or flat.
        float d0 = Math.abs(f) / grad;                 // distance approchée à la ligne de niveau
        float d1 = Math.abs(Math.abs(f) - 0.16f) / grad;
        float s0 = SkinNoise.noise3(x * 0.13f, y * 0.13f, z * 0.13f, seed + 50);
        float w0 = 1.3f * SkinNoise.smoothstep(-0.35f, 0.2f, s0);
        float s1 = SkinNoise.noise3(x * 0.17f + 9f, y * 0.17f, z * 0.17f, seed + 52);
        float w1 = 0.75f * SkinNoise.smoothstep(-0.10f, 0.3f, s1);
        float bg = SkinNoise.noise3(p.x * 0.6f, p.y * 0.6f, p.z * 0.6f, seed + 51);
        int col = SkinNoise.scale(pal[0], 0.95f + 0.07f * bg);  // fond
        if (d0 < w0) {
            col = pal[1];                              // ruban principal
            if (w0 > 1.0f && d0 < 0.25f) col = pal[3]; // filet central dans les rubans larges
        } else if (w0 > 0.45f && d0 > w0 + 0.35f && d0 < w0 + 0.62f) {
            col = pal[2];                              // filet fin le long du ruban
        } else if (d1 < w1) {
            col = pal[1];                              // second ruban plus fin
        }
        o.rgb = col;
    }

}

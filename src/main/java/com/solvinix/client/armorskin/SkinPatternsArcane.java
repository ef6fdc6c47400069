package com.solvinix.client.armorskin;

import java.util.Map;

/**
 * Les 4 motifs « Arcane » : circuits, runes, givre, filigrane.
 */
final class SkinPatternsArcane {

    /** Taille de case des circuits. */
    private static final float CG = 2f;
    /** Taille de grille des glyphes. */
    private static final float RC = 5f;

    private SkinPatternsArcane() {
    }

    /**
     * Keys are the names the patterns are looked up by. A key already in the map is replaced.
     */
    static void register(Map<String, SkinShader> shaders) {
        shaders.put("circuits", SkinPatternsArcane::circuits);
        shaders.put("runes", SkinPatternsArcane::runes);
        shaders.put("givre", SkinPatternsArcane::givre);
        shaders.put("filigrane", SkinPatternsArcane::filigrane);
    }

    // ---------------------------------------------------------------------
    //  Motif : « circuits » — grille imprimée, traces, nœuds et noyaux vifs.
    // ---------------------------------------------------------------------

    // Segments du circuit : horizontaux groupés par 3 cases, verticaux par
    // 2 cases, avec un décalage tiré par ligne / colonne.
    private static boolean hOn(int i, int j) {
        // Horizontal runs span 3 cells, and the row's offset of 0 to 3 shifts where they start.
        // floorDiv keeps negative columns grouped: i = -1 with off 0 falls in run -1, not 0.
        int off = SkinNoise.hash(j, 1201) & 3;
        return SkinNoise.hash01(Math.floorDiv(i + off, 3), j, 1202) < 0.68f;
    }

    private static boolean vOn(int i, int j) {
        // Vertical runs work the same way, 2 cells long, with an offset of 0 or 1 per column.
        int off = SkinNoise.hash(i, 1203) & 1;
        return SkinNoise.hash01(i, Math.floorDiv(j + off, 2), 1204) < 0.45f;
    }

    private static void circuits(SkinShader.Texel p, float t, SkinShader.Out o) {
        float gu = SkinPatterns.surfU(p) / CG;
        float gv = SkinPatterns.surfV(p) / CG;
        int i = SkinNoise.floor(gu);
        int j = SkinNoise.floor(gv);
        float fu = gu - i;
        float fv = gv - j;
        boolean h = hOn(i, j);
        boolean v = vOn(i, j);
        // A side counts as linked only when this cell and that neighbour both carry the segment.
        // Runs therefore join across a shared edge and stop at their ends.
        boolean hl = h && hOn(i - 1, j);
        boolean hr = h && hOn(i + 1, j);
        boolean vu = v && vOn(i, j - 1);
        boolean vd = v && vOn(i, j + 1);
        // This is 0 on the cell's centre line and 1 at its edge. With W = 0.26 a trace covers fv
        // in 0.37..0.63.
        float dh = Math.abs(fv - 0.5f) * 2f;
        float dv = Math.abs(fu - 0.5f) * 2f;
        float W = 0.26f;
        // Une trace ne couvre une demi-case que du côté où la case voisine
        // est reliée.
        boolean onH = dh < W && ((hl && fu <= 0.5f) || (hr && fu >= 0.5f));
        boolean onV = dv < W && ((vu && fv <= 0.5f) || (vd && fv >= 0.5f));
        int links = (hl ? 1 : 0) + (hr ? 1 : 0) + (vu ? 1 : 0) + (vd ? 1 : 0);
        // Pastilles aux culs-de-sac et aux carrefours, rarement sur les
        // cases de passage.
        boolean pad = links == 1 || links >= 3
                || (links == 2 && SkinNoise.hash01(i, j, 1205) < 0.12f);
        float dc = (float) Math.sqrt(dh * dh + dv * dv);

        // Fond : plaque teintée par un fbm très lent.
        float sub = SkinNoise.fbm3(p.x * 0.07f, p.y * 0.07f, p.z * 0.07f, 2, 1206);
        int c = SkinNoise.lerpRgb(0x16452F, 0x182A48, SkinNoise.smoothstep(-0.2f, 0.3f, sub));
        // The & 7 test lights one band in eight and stays periodic for negative coordinates.
        if ((SkinNoise.floor(p.x * 2f + p.y * 2f) & 7) == 0) {
            c = SkinNoise.scale(c, 1.08f);              // bandes diagonales plus claires
        }

        float glow = 0f;
        if (onH || onV) {
            // Where both traces overlap, the horizontal one sets colour and pulse.
            float centre = onH ? dh : dv;
            c = SkinNoise.lerpRgb(0x4FB884, 0x2E7D57, centre / W);   // trace, bord plus sombre
            // Impulsion qui parcourt la trace : sens et décalage tirés par
            // ligne (trace horizontale) ou par colonne (trace verticale).
            float ph;
            if (onH) {
                float dir = (SkinNoise.hash(j, 1207) & 1) == 0 ? 1f : -1f;
                // gu * CG is back in surface units. The pulse repeats every 16 units along the
                // trace and moves one period as t grows by 1.
                ph = SkinNoise.fract(dir * gu * CG / 16f - t + SkinNoise.hash01(j, 1208));
            } else {
                float dir = (SkinNoise.hash(i, 1209) & 1) == 0 ? 1f : -1f;
                ph = SkinNoise.fract(dir * gv * CG / 16f - t + SkinNoise.hash01(i, 1210));
            }
            // Lueur croissante (ph^8), coupée net en fin de phase.
            float ph2 = ph * ph;
            float ph4 = ph2 * ph2;
            // At ph = 0.985 the cut factor is still 1, so the fall to zero over the last 0.015 is
            // continuous. At ph = 0.5 glow is only about 0.084.
            glow = 0.08f + 0.92f * ph4 * ph4 * (ph < 0.985f ? 1f : (1f - ph) / 0.015f);
        }

        if (pad && links > 0 && dc < 0.62f) {
            // A dark hole below 0.22, then a gold ring blending from 0 to 1 over dc 0.22..0.62.
            // The pad overrides the trace colour, but max keeps a brighter pulse.
            c = dc < 0.22f ? 0x2A2416 : SkinNoise.lerpRgb(0xF0CC6A, 0xA88430, (dc - 0.22f) / 0.4f);
            glow = Math.max(glow, dc < 0.22f ? 0f
                    : 0.18f + 0.5f * SkinNoise.wave01(t, 2, SkinNoise.hash01(i, j, 1211)) * 0.5f);
        }

        o.rgb = c;
        o.glow = glow;
        o.glowRgb = 0x40E8FF;
    }

    // ---------------------------------------------------------------------
    //  Motif : « runes » — glyphes lumineux segment par segment, halo pulsé.
    // ---------------------------------------------------------------------

    /** Distance point (px,py) au segment [a,b] (espace de case). */
    private static float segDist(float px, float py, float ax, float ay, float bx, float by) {
        float vx = bx - ax;
        float vy = by - ay;
        float wx = px - ax;
        float wy = py - ay;
        // Clamping k to [0, 1] measures to the segment, not its infinite line. Every segment
        // passed here has distinct ends, so the denominator is never zero.
        float k = SkinNoise.clamp01((wx * vx + wy * vy) / (vx * vx + vy * vy));
        float dx = wx - vx * k;
        float dy = wy - vy * k;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /** Coordonnées normalisées des nœuds 3×3. */
    private static float node(int c) {
        // c = 0, 1, 2 gives 0.24, 0.50, 0.76, centred on 0.5.
        return 0.24f + 0.26f * c;
    }

    /**
     * Distance à une rune (glyphe) : 13 segments possibles sur la grille
     * 3×3 (tige, branches des 2 colonnes, hampes droites, diagonales)
     * — le hash choisit le sous-ensemble.
     */
    private static float glyph(float a, float b, int h, int mask) {
        // 9 exceeds any distance inside a cell, so the always-drawn stem replaces it and no glyph
        // is empty.
        float d = 9f;
        // stem is 0 or 1, so stem + 1 stays a valid node column for the diagonals.
        int stem = (h >>> 20) & 1;          // colonne de la tige
        d = Math.min(d, segDist(a, b, node(stem), node(0), node(stem), node(2)));
        // A segment needs its bit set in both h and mask.
        int bits = h & mask;
        for (int r = 0; r < 3; r++) {
            // Branche GAUCHE (bits 0-2).
            if (((bits >>> r) & 1) != 0) {
                d = Math.min(d, segDist(a, b, node(0), node(r), node(1), node(r)));
            }
            // Branche DROITE (bits 3-5).
            if (((bits >>> (3 + r)) & 1) != 0) {
                d = Math.min(d, segDist(a, b, node(1), node(r), node(2), node(r)));
            }
        }
        // Hampes (bits 6-7 : tige droite) :
        if (((bits >>> 6) & 1) != 0) {
            d = Math.min(d, segDist(a, b, node(2), node(0), node(2), node(1)));
        }
        if (((bits >>> 7) & 1) != 0) {
            d = Math.min(d, segDist(a, b, node(2), node(1), node(2), node(2)));
        }
        // 4 diagonales (bits 8-11) ; la première est forcée si les bits
        // 8-9 de h sont nuls.
        if (((bits >>> 8) & 1) != 0 || (h & 0x300) == 0) {
            d = Math.min(d, segDist(a, b, node(stem), node(0), node(stem + 1), node(1)));
        }
        if (((bits >>> 9) & 1) != 0) {
            d = Math.min(d, segDist(a, b, node(stem), node(1), node(stem + 1), node(2)));
        }
        if (((bits >>> 10) & 1) != 0) {
            d = Math.min(d, segDist(a, b, node(stem + 1), node(0), node(stem), node(1)));
        }
        if (((bits >>> 11) & 1) != 0) {
            d = Math.min(d, segDist(a, b, node(stem + 1), node(1), node(stem), node(2)));
        }
        return d;
    }

    private static void runes(SkinShader.Texel p, float t, SkinShader.Out o) {
        float gu = SkinPatterns.surfU(p) / RC;
        float gv = SkinPatterns.surfV(p) / RC;
        int i = SkinNoise.floor(gu);
        int j = SkinNoise.floor(gv);
        float a = gu - i;
        float b = gv - j;
        float stone = SkinNoise.fbm3(p.x * 0.18f, p.y * 0.18f, p.z * 0.18f, 3, 1301);
        int c = SkinNoise.lerpRgb(0x3B3F4E, 0x5C6070, 0.5f + stone);
        // Distance to the nearest cell edge; 0.035 of a 5-unit cell is about 0.18 surface units.
        float seam = Math.min(Math.min(a, 1f - a), Math.min(b, 1f - b));
        if (seam < 0.035f) {
            c = SkinNoise.scale(c, 0.7f);
        }

        float glow = 0f;
        int h = SkinNoise.hash(i, j, 1302);
        // Cells without a glyph keep glow 0 and leave o.glowRgb unchanged.
        if (SkinNoise.unit(SkinNoise.hash(i, j, 1303)) < 0.75f) {
            float d = glyph(a, b, h, SkinNoise.hash(i, j, 1304));
            // Rainure : même glyphe décalé (relief dans la roche).
            float HW = 0.062f;
            // The lip shows only where the carving does not, because the carved test comes first.
            float lip = glyph(a, b - 0.10f, h, SkinNoise.hash(i, j, 1304));
            if (d < HW) {
                c = 0x17161F;
            } else if (lip < HW) {
                c = SkinNoise.lerpRgb(c, 0x9A9EB0, 0.6f);
            }
            // Pulsation par glyphe : phase décalée selon la position de la
            // case (ratio d'or).
            float order = SkinNoise.fract(i * 0.381966f + j * 0.618034f);
            float br = SkinNoise.wave01(t, 1, -order);
            br = br * br * br;                  // flash court, fondu marqué
            // The halo is full up to d = 0.0496, inside the carved width of 0.062, and gone by
            // about 0.122.
            float halo = 1f - SkinNoise.smoothstep(0.0496f, 0.121999994f, d);
            glow = halo * (0.10f + 0.90f * br);
            if (d < HW) {
                c = SkinNoise.lerpRgb(c, 0x6A3CC8, br * 0.8f);   // intérieur lumineux
            }
            o.glowRgb = SkinNoise.lerpRgb(0x9B5CFF, 0x4C8DFF, SkinNoise.unit(h >>> 3));
        }

        o.rgb = c;
        o.glow = glow;
    }

    // ---------------------------------------------------------------------
    //  Motif : « givre » — cristaux en escalier sur glace bleutée, facettes.
    // ---------------------------------------------------------------------

    private static void givre(SkinShader.Texel p, float t, SkinShader.Out o) {
        SkinNoise.Cell cl = SkinNoise.cell(0);
        SkinNoise.voronoi2(
                SkinPatterns.surfU(p) * 0.27f, SkinPatterns.surfV(p) * 0.27f, 1f, 1401, cl);
        // Facettes : normale tirée par cellule, éclairage fixe.
        float fnx = SkinNoise.unit(cl.id) - 0.5f;
        float fny = SkinNoise.unit(SkinNoise.mix32(cl.id + 7)) - 0.5f;
        float lit = SkinNoise.clamp01(0.55f - fnx * 1f - fny * 1.2f);
        int c = SkinNoise.lerpRgb(0x6FA4D4, 0xF2FAFF, lit);
        // Stries intérieures orientées par cellule.
        float sa = SkinNoise.unit(SkinNoise.mix32(cl.id + 9)) * 3.14f;
        float str = SkinNoise.tri((p.x * (float) Math.cos(sa) + p.y * (float) Math.sin(sa)
                + p.z * 0.5f) * 1.2f);
        c = SkinNoise.scale(c, 0.95f + 0.07f * str);
        // Glace dépolie : bruit fin diffus.
        float frost = SkinNoise.fbm3(p.x * 0.2f, p.y * 0.2f, p.z * 0.2f, 3, 1402);
        c = SkinNoise.lerpRgb(c, 0x6F9FCC, SkinNoise.smoothstep(0.1f, 0.45f, frost) * 0.45f);
        // Crêtes vives blanches, liseré ombré sur les facettes où fny > 0.
        float bd = cl.border();
        // Ridges within 0.035 of a border take priority over the shaded rim at 0.035..0.07.
        if (bd < 0.035f) {
            c = SkinNoise.lerpRgb(c, 0xFFFFFF, 0.8f);
        } else if (bd < 0.07f && fny > 0f) {
            c = SkinNoise.lerpRgb(c, 0x4E78A6, 0.3f);
        }

        // Paillettes : scintillement en croix sur une partie des cases.
        float su = SkinPatterns.surfU(p) * 0.40f;
        float sv = SkinPatterns.surfV(p) * 0.40f;
        int si = SkinNoise.floor(su);
        int sj = SkinNoise.floor(sv);
        int sh = SkinNoise.hash(si, sj, 1403);
        float glow = 0f;
        if (SkinNoise.unit(sh) < 0.16f) {
            float cx = si + 0.25f + 0.5f * SkinNoise.unit(SkinNoise.mix32(sh + 1));
            float cy = sj + 0.25f + 0.5f * SkinNoise.unit(SkinNoise.mix32(sh + 2));
            float dx = Math.abs(su - cx) * 2.5f;
            float dy = Math.abs(sv - cy) * 2.5f;
            int k = 1 + (SkinNoise.mix32(sh + 3) & 1);            // fréquence 1 ou 2
            float tw = (float) Math.cos(6.2831855f
                    * (t * k + SkinNoise.unit(SkinNoise.mix32(sh + 4))));
            // Dropping the negative half and raising to the fourth power leaves short flashes,
            // dark for half of each cycle.
            tw = tw < 0f ? 0f : tw;
            tw *= tw;
            tw *= tw;
            float core = 1f - SkinNoise.smoothstep(0.25f, 0.8f, (float) Math.sqrt(dx * dx + dy * dy));
            float cross = (dx < 0.3f ? 1f - SkinNoise.smoothstep(0.4f, 1.6f, dy) : 0f)
                    + (dy < 0.3f ? 1f - SkinNoise.smoothstep(0.4f, 1.6f, dx) : 0f);
            // glow doubles as the blend towards white, so colour and glow brighten together,
            // capped by 0.95.
            glow = tw * SkinNoise.clamp01(core + cross * 0.7f) * 0.95f;
            c = SkinNoise.lerpRgb(c, 0xFFFFFF, glow);
        }

        o.rgb = c;
        o.glow = glow;
        o.glowRgb = 0xDDF5FF;
    }

    // ---------------------------------------------------------------------
    //  Motif : « filigrane » — tissage serré de deux rubans dorés + lumière.
    // ---------------------------------------------------------------------

    private static void filigrane(SkinShader.Texel p, float t, SkinShader.Out o) {
        // Coordonnée latérale symétrique autour de l'axe, z compté en partie.
        float X = Math.abs(p.x - SkinPatterns.axisX(p)) + Math.abs(p.z) * 0.6f;
        float Y = p.y;
        // Déformations sinusoïdales des deux familles de fils.
        float s1 = (float) Math.sin(0.55f * Y + 0.30f * X);
        float c1 = (float) Math.cos(0.55f * Y + 0.30f * X);
        float s2 = (float) Math.sin(0.80f * X - 0.20f * Y);
        float c2 = (float) Math.cos(0.80f * X - 0.20f * Y);
        float a = 0.7f * X + 1.5f * s1;
        float b = 0.5f * Y + 1.3f * s2;
        float sa = (float) Math.sin(a);
        float ca = (float) Math.cos(a);
        float sb = (float) Math.sin(b);
        float cb = (float) Math.cos(b);
        // wire divides |f| by its gradient length, a first-order distance to the weave lines. The
        // 0.4 floor keeps it bounded where the gradient vanishes.
        float f = sa * cb;                               // = 0 sur le tissage
        // These derivatives follow a and b term by term, e.g. 1.5 * 0.55 = 0.825. Change a
        // coefficient in a, b, s1 or s2 and they must change with it.
        float daX = 0.7f + 0.45f * c1;
        float daY = 0.825f * c1;                         // ∂a/∂Y
        float dbX = 1.04f * c2;
        float dbY = 0.5f - 0.26f * c2;                   // ∂b/∂Y
        float gX = ca * cb * daX - sa * sb * dbX;
        float gY = ca * cb * daY - sa * sb * dbY;
        float wire = Math.abs(f) / Math.max(0.4f, (float) Math.sqrt(gX * gX + gY * gY));

        float lac = SkinNoise.fbm3(p.x * 0.15f, p.y * 0.15f, p.z * 0.15f, 2, 1501);
        int c = SkinNoise.lerpRgb(0x141218, 0x272330, 0.5f + lac);
        boolean gold = false;
        final float WW = 0.30f;                          // demi-largeur en px
        // This is checked before the |f| test, so the ribbon wins where both hold.
        if (wire < WW) {
            c = SkinNoise.lerpRgb(0xF6D47A, 0x9C6E24, wire / WW);   // ruban doré, clair au cœur
            gold = true;
        } else if (Math.abs(f) > 0.97f) {
            // |f| near 1 marks the bosses between ribbons. The blend runs 0 to 1 as |f| falls from
            // 1 to 0.97.
            c = SkinNoise.lerpRgb(0xFFE59A, 0xB88A34, (1f - Math.abs(f)) / 0.03f);  // filet : reliefs
            gold = true;
        } else if (wire < 0.60f) {
            c = SkinNoise.scale(c, 0.55f);               // gorge entre les rubans
        }

        // Reflet diagonal qui balaie la surface une fois par période.
        float d = (p.x * 0.6f + p.y) / 48f;
        float s = SkinNoise.fract(d - t + 0.5f) - 0.5f;
        float band = 1f - SkinNoise.smoothstep(0f, 0.075f, Math.abs(s));
        band *= band;
        if (band > 0f) {
            c = SkinNoise.add(c, gold ? 0xFFF2C8 : 0x6A6478, band * (gold ? 0.75f : 0.45f));
        }

        o.rgb = c;
        // The sheen is added to the colour, so this pattern emits no glow.
        o.glow = 0f;
        o.glowRgb = 0;
    }
}

/*
 * Four procedural armour-skin shaders take a surface texel, a time value t, a palette and a tuning
 * param, and write a base colour, a glow strength and a glow colour into the Out object. Circuits
 * and runes cut the surface coordinates into square cells and hash each cell's integer
 * coordinates, so every cell keeps the same layout from frame to frame and only t animates it.
 * Givre shades Voronoi crystals and adds hashed twinkling crosses. Filigrane draws a woven sine
 * lattice with a sweeping gold band and no glow. Between them they read palette indices 0 to 4.
 */
package com.solvinix.client.armorskin;

/** Famille arcane — circuits, runes, givre, filigrane. */
final class SkinFamiliesAArcane {
    private SkinFamiliesAArcane() {}

    /** Masques de pistes circuit : horizontales (~68 % actives), verticales (~45 %). */
    private static boolean hOn(int cu, int cv) {
        // Columns are grouped in runs of three, and each row shifts where the runs start by 0 to
        // 3, so a track switches on or off for a whole run at once. With off=1, columns 2 to 4 all
        // give floorDiv 1 and share one decision.
        int off = SkinNoise.hash(cv, 1201) & 3;
        return SkinNoise.hash01(Math.floorDiv(cu + off, 3), cv, 1202) < 0.68f;
    }

    private static boolean vOn(int cu, int cv) {
        // Same scheme for vertical tracks: rows are grouped in pairs, and each column shifts the
        // pairing by 0 or 1.
        int off = SkinNoise.hash(cu, 1203) & 1;
        return SkinNoise.hash01(cu, Math.floorDiv(cv + off, 2), 1204) < 0.45f;
    }

    /** CIRCUITS — pistes sur corps, impulsions voyageantes. */
    static void circuits(SkinShader.Texel p, float t, int[] pal, float param, SkinShader.Out o) {
        // CG is the cell size in surface units, taken from knob between the bounds 1.6 and 2.6.
        final float CG = SkinFamiliesA.knob(param, 1.6f, 2.6f);
        float gu = SkinFamiliesA.surfU(p) / CG;
        float gv = SkinFamiliesA.surfV(p) / CG;
        int cu = SkinNoise.floor(gu), cv = SkinNoise.floor(gv);
        float fu = gu - cu, fv = gv - cv;
        boolean h = hOn(cu, cv), v = vOn(cu, cv);
        // A half-track is drawn only toward a neighbour whose own mask is also on, so an isolated
        // cell draws no track and every visible piece joins the next cell.
        boolean hl = h && hOn(cu - 1, cv), hr = h && hOn(cu + 1, cv);
        boolean vu = v && vOn(cu, cv - 1), vd = v && vOn(cu, cv + 1);
        // fv is a cell fraction, so multiplying by CG turns the offset from the centreline at
        // fv=0.5 back into surface units, the units W is measured in.
        float dh = Math.abs(fv - 0.5f) * CG;   // px-ish du centre piste H
        float dv = Math.abs(fu - 0.5f) * CG;
        final float W = 0.26f;
        // The left half of the cell carries the track only if it joins left, and the right half
        // only if it joins right. A track end therefore stops at the cell centre.
        boolean onH = dh < W && ((hl && fu <= 0.5f) || (hr && fu >= 0.5f));
        boolean onV = dv < W && ((vu && fv <= 0.5f) || (vd && fv >= 0.5f));
        // With one link the cell is a track end and with three or four a junction, and both always
        // get a pad. Straight runs and corners get one only when the cell hash is below 0.12. A
        // cell with no links never gets one.
        int links = (hl ? 1 : 0) + (hr ? 1 : 0) + (vu ? 1 : 0) + (vd ? 1 : 0);
        boolean pad = links == 1 || links >= 3
                || (links == 2 && SkinNoise.hash01(cu, cv, 1205) < 0.12f);
        // Dividing by CG/2 measures the distance in half-cells, so the midpoint of a cell edge is
        // at 1, the pad reaches 0.62 and the drill hole 0.22.
        float dc = (float) Math.sqrt(dh * dh + dv * dv) * (2f / CG);
        // corps : fond bruité subtil
        float sub = SkinNoise.fbm3(p.x * 0.07f, p.y * 0.07f, p.z * 0.07f, 2, 1206);
        int c = SkinNoise.lerpRgb(pal[0], pal[1],
                SkinNoise.smoothstep(-0.2f, 0.3f, sub));
        // Masking with 7 gives a non-negative remainder even for negative floors, so one diagonal
        // stripe in every eight is 10 % brighter.
        if ((SkinNoise.floor(p.x * 2f + p.y * 2f) & 7) == 0)
            c = SkinNoise.scale(c, 1.1f);
        float glow = 0f;
        if (onH || onV) {
            float centre = onH ? dh : dv;
            // The copper runs from pal[2] on the centreline to 60 % of it at the track edge.
            c = SkinNoise.lerpRgb(pal[2], SkinNoise.scale(pal[2], 0.6f), centre / W);
            float ph;
            if (onH) {
                // Each row or column hashes its own direction and phase offset, so neighbouring
                // tracks pulse independently.
                float dir = (SkinNoise.hash(cv, 1207) & 1) == 0 ? 1f : -1f;
                // Scaling by CG recovers the surface coordinate, so one pulse repeats every 16
                // units. When t grows by 1, the pattern moves 16 units along dir.
                ph = SkinNoise.fract(dir * gu * CG / 16f - t + SkinNoise.hash01(cv, 1208));
            } else {
                float dir = (SkinNoise.hash(cu, 1209) & 1) == 0 ? 1f : -1f;
                ph = SkinNoise.fract(dir * gv * CG / 16f - t + SkinNoise.hash01(cu, 1210));
            }
            float ph2 = ph * ph, ph4 = ph2 * ph2;
            // Raising ph to the eighth power gives a sharp leading front, and the last 1.5 % of
            // the phase fades linearly to zero so there is no jump when ph wraps to 0. At ph=0.9
            // the glow is about 0.08+0.92·0.43≈0.48; at ph=0.5 it is about 0.084.
            glow = 0.08f + 0.92f * ph4 * ph4 * (ph < 0.985f ? 1f : (1f - ph) / 0.015f);
        }
        // The pad is painted over any track. Across the ring, (dc-0.22)/0.4 runs from 0 to 1 as dc
        // goes from 0.22 to 0.62.
        if (pad && links > 0 && dc < 0.62f) {
            c = dc < 0.22f
                    ? SkinNoise.scale(pal[0], 0.55f)   // perçage
                    : SkinNoise.lerpRgb(SkinFamiliesA.light(pal[3], 0.15f),
                            SkinNoise.scale(pal[3], 0.65f), (dc - 0.22f) / 0.4f);
            // Taking the maximum keeps a pulse passing under the pad visible.
            glow = Math.max(glow, dc < 0.22f ? 0f
                    : 0.18f + 0.25f * SkinNoise.wave01(t, 2, SkinNoise.hash01(cu, cv, 1211)));
        }
        o.rgb = c;
        o.glow = glow;
        o.glowRgb = pal[4];
    }

    /** Distance du point P au segment [A,B]. */
    private static float segDist(float px, float py, float ax, float ay,
                                 float bx, float by) {
        // k is the projection of P onto AB, clamped to [0,1], so points beyond either end measure
        // to the nearest endpoint.
        float vx = bx - ax, vy = by - ay, wx = px - ax, wy = py - ay;
        float k = SkinNoise.clamp01((wx * vx + wy * vy) / (vx * vx + vy * vy));
        float dx = wx - vx * k, dy = wy - vy * k;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /** Coordonnée de nœud sur la grille 3×3. */
    private static float node(int c) { return 0.24f + 0.26f * c; }

    /** Rune 3×3 : un trait vertical fixe + segments optionnels ; renvoie la distance au tracé. */
    private static float glyph(float a, float b, int h, int h2) {
        // 9 is larger than any distance inside a unit cell, so any drawn stroke replaces it.
        float d = 9f;
        // The diagonals below reach column stem+1, which is at most 2, so every stroke stays on
        // the 3×3 node grid, whose nodes sit at 0.24, 0.50 and 0.76.
        int stem = (h >>> 20) & 1;   // x=0 ou x=1 selon la rune
        d = Math.min(d, segDist(a, b, node(stem), node(0), node(stem), node(2)));
        // An optional stroke appears only when both hashes have its bit set. Bits 0–5 are left and
        // right half rows, 6–7 the right-column halves, and 8–11 the diagonals.
        int bits = h & h2;
        for (int r = 0; r < 3; r++) {
            if (((bits >>> r) & 1) != 0)
                d = Math.min(d, segDist(a, b, node(0), node(r), node(1), node(r)));
            if (((bits >>> (3 + r)) & 1) != 0)
                d = Math.min(d, segDist(a, b, node(1), node(r), node(2), node(r)));
        }
        if (((bits >>> 6) & 1) != 0)
            d = Math.min(d, segDist(a, b, node(2), node(0), node(2), node(1)));
        if (((bits >>> 7) & 1) != 0)
            d = Math.min(d, segDist(a, b, node(2), node(1), node(2), node(2)));
        // diagonales optionnelles ; la première est forcée si les bits 8-9 de h sont nuls
        if (((bits >>> 8) & 1) != 0 || (h & 0x300) == 0)
            d = Math.min(d, segDist(a, b, node(stem), node(0), node(stem + 1), node(1)));
        if (((bits >>> 9) & 1) != 0)
            d = Math.min(d, segDist(a, b, node(stem), node(1), node(stem + 1), node(2)));
        if (((bits >>> 10) & 1) != 0)
            d = Math.min(d, segDist(a, b, node(stem + 1), node(0), node(stem), node(1)));
        if (((bits >>> 11) & 1) != 0)
            d = Math.min(d, segDist(a, b, node(stem + 1), node(1), node(stem), node(2)));
        return d;
    }

    /** RUNES — dalles de pierre, runes rétro-éclairées en rythme. */
    static void runes(SkinShader.Texel p, float t, int[] pal, float param, SkinShader.Out o) {
        // RC is the tile size in surface units, taken from knob between 4 and 6.
        final float RC = SkinFamiliesA.knob(param, 4f, 6f);
        float gu = SkinFamiliesA.surfU(p) / RC;
        float gv = SkinFamiliesA.surfV(p) / RC;
        int cu = SkinNoise.floor(gu), cv = SkinNoise.floor(gv);
        float a = gu - cu, b = gv - cv;
        float stone = SkinNoise.fbm3(p.x * 0.18f, p.y * 0.18f, p.z * 0.18f, 3, 1301);
        int c = SkinNoise.lerpRgb(pal[0], pal[1], 0.5f + stone); // pierre marbrée
        // seam is the distance to the nearest tile edge as a fraction of the tile, so joints are
        // 3.5 % of the tile wide on each side.
        float seam = Math.min(Math.min(a, 1f - a), Math.min(b, 1f - b));
        if (seam < 0.035f) c = SkinNoise.scale(c, 0.7f);         // joint sombre
        float glow = 0f;
        int gcol = pal[3];
        // Groove and lip share the same hash pair, so both trace the same glyph.
        int h = SkinNoise.hash(cu, cv, 1302);
        if (SkinNoise.unit(SkinNoise.hash(cu, cv, 1303)) < 0.75f) {   // ~75 % gravées
            float d = glyph(a, b, h, SkinNoise.hash(cu, cv, 1304));
            // HW is 0.31 surface units expressed as a tile fraction: with RC=5 it is 0.062.
            final float HW = 0.31f / RC;                       // demi-largeur du trait
            // The lip samples the glyph shifted by 0.1 tile in b, and the groove test runs first,
            // so only the shifted edge outside the groove is highlighted.
            float lip = glyph(a, b - 0.1f, h, SkinNoise.hash(cu, cv, 1304));
            if (d < HW) {
                c = SkinNoise.scale(pal[0], 0.4f);             // rainure sombre
            } else if (lip < HW) {
                c = SkinNoise.lerpRgb(c, SkinFamiliesA.light(pal[1], 0.45f), 0.6f);
            }
            // remplissage lumineux en rythme, retard stable par case
            float order = SkinNoise.fract(cu * 0.381966f + cv * 0.618034f);
            float br = SkinNoise.wave01(t, 1, -order);
            // Cubing keeps tiles dim most of the cycle with short peaks: 0.5 becomes 0.125.
            br = br * br * br;
            // halo is 1 within 0.8·HW of the stroke and 0 beyond HW+0.06.
            float halo = 1f - SkinNoise.smoothstep(HW * 0.8f, HW + 0.06f, d);
            glow = halo * (0.1f + 0.9f * br);
            if (d < HW) c = SkinNoise.lerpRgb(c, pal[2], br * 0.8f);
            // Bits of h shifted by 3 choose the glow tint between pal[3] and pal[4]. Tiles without
            // a rune keep pal[3], but their glow is 0.
            gcol = SkinNoise.lerpRgb(pal[3], pal[4], SkinNoise.unit(h >>> 3));
        }
        o.rgb = c;
        o.glow = glow;
        o.glowRgb = gcol;
    }

    /** GIVRE — cristaux Voronoi, scintillements en croix. */
    static void givre(SkinShader.Texel p, float t, int[] pal, float param, SkinShader.Out o) {
        SkinNoise.Cell cl = SkinNoise.cell(0);
        // The knob value divides the frequency, so a larger knob value gives larger crystals.
        float fs = 0.27f / SkinFamiliesA.knob(param, 0.75f, 1.35f);
        SkinNoise.voronoi2(SkinFamiliesA.surfU(p) * fs, SkinFamiliesA.surfV(p) * fs, 1f, 1401, cl);
        // normale de cristal pseudo-aléatoire par cellule
        float fnx = SkinNoise.unit(cl.id) - 0.5f;
        float fny = SkinNoise.unit(SkinNoise.mix32(cl.id + 7)) - 0.5f;
        // éclairage de facette selon la normale
        float lit = SkinNoise.clamp01(0.55f - fnx * 1.0f - fny * 1.2f);
        int c = SkinNoise.lerpRgb(pal[0], pal[1], lit);
        // stries de facette, orientation aléatoire par cristal
        float sa = SkinNoise.unit(SkinNoise.mix32(cl.id + 9)) * 3.14f;
        // The direction (cos sa, sin sa) with sa below about π, plus a z term, gives each crystal
        // its own stripe angle. The stripes change brightness by only -5 % to +2 %.
        float str = SkinNoise.tri((p.x * (float) Math.cos(sa) + p.y * (float) Math.sin(sa)
                + p.z * 0.5f) * 1.2f);
        c = SkinNoise.scale(c, 0.95f + 0.07f * str);
        // pellicule de givre continue
        float frost = SkinNoise.fbm3(p.x * 0.2f, p.y * 0.2f, p.z * 0.2f, 3, 1402);
        c = SkinNoise.lerpRgb(c, pal[2],
                SkinNoise.smoothstep(0.1f, 0.45f, frost) * 0.45f);
        // arêtes nettes des cristaux, assombries face opposée
        float bd = cl.border();
        // Edges closer than 0.035 are nearly pal[3]. The band out to 0.07 is darkened only on
        // cells with fny>0, which the facet lighting already dims.
        if (bd < 0.035f) c = SkinNoise.lerpRgb(c, pal[3], 0.8f);
        else if (bd < 0.07f && fny > 0f) c = SkinNoise.lerpRgb(c,
                SkinNoise.scale(pal[0], 0.7f), 0.3f);
        // scintillements en croix dans ~16 % des cases
        float su = SkinFamiliesA.surfU(p) * 0.4f, sv = SkinFamiliesA.surfV(p) * 0.4f;
        int si = SkinNoise.floor(su), sj = SkinNoise.floor(sv);
        int sh = SkinNoise.hash(si, sj, 1403);
        float glow = 0f;
        if (SkinNoise.unit(sh) < 0.16f) {
            float cx = si + 0.25f + 0.5f * SkinNoise.unit(SkinNoise.mix32(sh + 1));
            float cy = sj + 0.25f + 0.5f * SkinNoise.unit(SkinNoise.mix32(sh + 2));
            // Multiplying by 2.5 turns the offsets back into surface units.
            float dx = Math.abs(su - cx) * 2.5f, dy = Math.abs(sv - cy) * 2.5f;
            // k makes a sparkle twinkle once or twice per unit of t.
            int k = 1 + (SkinNoise.mix32(sh + 3) & 1);
            float tw = (float) Math.cos(6.2831855f * (t * k
                    + SkinNoise.unit(SkinNoise.mix32(sh + 4))));
            // Clamping the negative half and then raising to the fourth power keeps the sparkle
            // dark except near each cosine peak.
            tw = tw < 0f ? 0f : tw;
            tw *= tw;
            tw *= tw;
            float core = 1f - SkinNoise.smoothstep(0.25f, 0.8f,
                    (float) Math.sqrt(dx * dx + dy * dy));
            // The arms are 0.3 units wide and fade between 0.4 and 1.6 units from the centre. The
            // core fades between radii 0.25 and 0.8. The sum is clamped before the 0.95 cap.
            float cross = (dx < 0.3f ? 1f - SkinNoise.smoothstep(0.4f, 1.6f, dy) : 0f)
                    + (dy < 0.3f ? 1f - SkinNoise.smoothstep(0.4f, 1.6f, dx) : 0f);
            glow = tw * SkinNoise.clamp01(core + cross * 0.7f) * 0.95f;
            c = SkinNoise.lerpRgb(c, SkinFamiliesA.light(pal[4], 0.6f), glow);
        }
        o.rgb = c;
        o.glow = glow;
        o.glowRgb = pal[4];
    }

    /** FILIGRANE — entrelacs sinus, fil d'or. */
    static void filigrane(SkinShader.Texel p, float t, int[] pal, float param, SkinShader.Out o) {
        float k = SkinFamiliesA.knob(param, 0.75f, 1.3f);
        // The absolute value mirrors the lattice about axisX, so both sides of the armour match.
        float X = (Math.abs(p.x - SkinFamiliesA.axisX(p)) + Math.abs(p.z) * 0.6f) * k;
        float Y = p.y * k;
        float s1 = (float) Math.sin(0.55f * Y + 0.3f * X), c1 = (float) Math.cos(0.55f * Y + 0.3f * X);
        float s2 = (float) Math.sin(0.8f * X - 0.2f * Y), c2 = (float) Math.cos(0.8f * X - 0.2f * Y);
        float a = 0.7f * X + 1.5f * s1, b = 0.5f * Y + 1.3f * s2;
        float sa = (float) Math.sin(a), ca = (float) Math.cos(a);
        float sb = (float) Math.sin(b), cb = (float) Math.cos(b);
        float f = sa * cb;                                   // motif tissé, ∈[-1,1]
        // These are the chain-rule derivatives of a and b with respect to X and Y. For example,
        // da/dX = 0.7 + 1.5·0.3·c1. The abs fold and the z term are not included.
        float daX = 0.7f + 0.45f * c1, daY = 0.825f * c1;    // ∇a
        float dbX = 1.04f * c2, dbY = 0.5f - 0.26f * c2;     // ∇b
        float gX = ca * cb * daX - sa * sb * dbX;            // ∇f
        float gY = ca * cb * daY - sa * sb * dbY;
        // |f|/|∇f| approximates the distance to the zero line of f. Multiplying by k converts it
        // to texel units, and the 0.4 floor stops it blowing up where the gradient vanishes. With
        // f=0.1 and k|∇f|=1 the distance is 0.1, which lies on the wire.
        float wire = Math.abs(f) / Math.max(0.4f,
                k * (float) Math.sqrt(gX * gX + gY * gY));   // distance approx. au fil
        float lac = SkinNoise.fbm3(p.x * 0.15f, p.y * 0.15f, p.z * 0.15f, 2, 1501);
        int c = SkinNoise.lerpRgb(pal[0], pal[1], 0.5f + lac);
        boolean gold = false;
        final float WW = 0.3f;                               // demi-largeur du fil
        if (wire < WW) {
            c = SkinNoise.lerpRgb(pal[2], pal[3], wire / WW);   // noyau sombre→fil
            gold = true;
        } else if (Math.abs(f) > 0.97f) {
            c = SkinNoise.lerpRgb(SkinFamiliesA.light(pal[2], 0.3f), pal[3],
                    (1f - Math.abs(f)) / 0.03f);             // reflet sommet de passe
            gold = true;
        } else if (wire < 0.6f) {
            c = SkinNoise.scale(c, 0.55f);                   // ombre de passage
        }
        // onde d'or diagonale
        float d = (p.x * 0.6f + p.y) / 48f;
        float s = SkinNoise.fract(d - t + 0.5f) - 0.5f;
        float band = 1f - SkinNoise.smoothstep(0.0f, 0.075f, Math.abs(s));
        band *= band;
        if (band > 0f) c = SkinNoise.add(c, gold ? pal[4]
                : SkinNoise.scale(pal[4], 0.45f), band * (gold ? 0.75f : 0.45f));
        o.rgb = c;
        o.glow = 0f;
        o.glowRgb = 0;
    }
}

/*
 * Six procedural armour-skin shaders are registered under string keys: a glyph rain, a holographic
 * wire grid, electric arcs on a lattice, an audio-style bar meter, a hexagonal shield hit by
 * expanding shock rings, and a rotating double helix. Each shader reads a texel, a time t, a
 * five-entry palette c and a parameter a, and always sets rgb, glow and glowRgb on the Out object.
 * Surface coordinates and piece queries come from SkinFamiliesC, and hashing and blending come
 * from SkinNoise. The only shared mutable state is the per-thread scratch array used by
 * champDeForce.
 */
package com.solvinix.client.armorskin;

import java.util.Map;

/**
 * Familles C — TECH : numérisation, simulation, électricité, champ, hélice.
 */
final class SkinFamiliesCTech {

    /**
     * Holder of static shader functions only, so it cannot be instantiated.
     */
    private SkinFamiliesCTech() {
    }

    /* nombre de pas par cycle d'événements discrets */
    private static final int TSTEPS = 20;

    /**
     * Adds six entries keyed by name; because Map.put is used, any existing entry under the same
     * key is replaced. Each method reference must match the SkinFamily signature.
     */
    static void register(Map<String, SkinFamily> m) {
        m.put("matrix", SkinFamiliesCTech::matrix);
        m.put("hologramme", SkinFamiliesCTech::hologramme);
        m.put("tesla", SkinFamiliesCTech::tesla);
        m.put("equaliseur", SkinFamiliesCTech::equaliseur);
        m.put("champ_de_force", SkinFamiliesCTech::champDeForce);
        m.put("adn", SkinFamiliesCTech::adn);
    }

    /* ────────────────────────────────────────────────────────────────────────
     * 9. matrix — pluie de katakana synthétiques + cascades neurales.
     *    Glyphes 3×4 dans des cellules 4×5 ; tête de cascade la plus brillante.
     * ------------------------------------------------------------------- */
    private static void matrix(SkinShader.Texel p, float t, int[] c, float a, SkinShader.Out o) {
        // A cell is 2 units wide and 2.5 tall, split into 4×5 sub-pixels of 0.5 units. The glyph
        // uses only 3×4 of them, so the last column and row stay blank as spacing.
        final float CW = 2.0F, CH = 2.5F;
        int seed = 5101;
        final float u = SkinFamiliesC.su(p), v = SkinFamiliesC.sv(p);
        final int col = SkinNoise.floor(u / CW), row = SkinNoise.floor(v / CH);
        // The fractional position inside the cell gives gx in 0..3 and gy in 0..4. For example,
        // u=5.3 gives col 2, fraction 0.65 and gx 2.
        final int gx = (int) ((u / CW - col) * 4.0F), gy = (int) ((v / CH - row) * 5.0F);
        final int ch = SkinNoise.hash(col, row, seed);
        // Cells whose hashed value falls below 0.3 cycle through 8 glyph variants at 8 changes per
        // time unit. All other cells keep variant 0, so their glyph stays fixed.
        final int gstep = SkinNoise.unit(SkinNoise.mix32(ch + 7)) < 0.3F ? Math.floorMod(SkinNoise.floor(t * 8.0F), 8) : 0;
        // Setting 0x10 forces bit 4, which is sub-pixel gx=1, gy=1 (4 = 1·3+1), so no glyph is
        // ever fully blank.
        int bits = SkinNoise.hash(col, row, gstep, seed + 1) | 0x10;
        final boolean on = gx < 3 && gy < 4 && ((bits >>> (gy * 3 + gx)) & 1) != 0;
        float inten = 0.0F;
        int d0 = 99;
        int hc = SkinNoise.hash(col, seed + 2);
        // Two independent cascades per column are derived from the same column hash, with layer 1
        // offset by a large constant.
        for (int layer = 0; layer < 2; layer++) {
            int h = SkinNoise.mix32(hc + layer * 5369127);
            // A layer is present only when its hash stays under the density threshold. At a=1 the
            // thresholds are 1.0 and 0.85, so higher a fills more columns.
            float dens = layer == 0 ? 0.8F + 0.2F * a : 0.35F + 0.5F * a;
            if (SkinNoise.unit(h) > dens) continue;
            // If unit lies in [0,1), the repeat period is 8..12 rows, speed is 1 or 2 periods per
            // time unit, and the trail length is 4..7 rows.
            int rows = 8 + (int) (SkinNoise.unit(SkinNoise.mix32(h + 1)) * 5.0F);
            int speed = 1 + ((h >>> 27) & 1);
            int len = 4 + (int) (SkinNoise.unit(SkinNoise.mix32(h + 2)) * 4.0F);
            int headRow = SkinNoise.floor((SkinNoise.unit(SkinNoise.mix32(h + 3)) + t * speed) * rows);
            // d counts how many rows this cell lies behind the head, wrapped by the period. For
            // example, head 25, row 3 and rows 10 give d=2; with len 5, intensity is 1−2/5=0.6.
            int d = Math.floorMod(headRow - row, rows);
            if (d < len) {
                float k = 1.0F - (float) d / (float) len;
                // Keeps the brighter of the two layers and the nearest head. d0 stays at 99 when
                // no trail covers this row.
                if (k > inten) inten = k;
                if (d < d0) d0 = d;
            }
        }
        // Glow colour defaults to c[4]; only a lit head pixel changes it.
        int out, gc = c[4];
        float glow;
        if (on) {
            if (d0 == 0) {
                out = c[3];
                glow = 1.0F;
                gc = SkinNoise.lerpRgb(c[3], c[4], 0.35F);
            } else if (inten > 0.0F) {
                out = SkinNoise.lerpRgb(c[0], SkinNoise.lerpRgb(c[1], c[2], inten), 0.35F + 0.65F * inten);
                glow = 0.15F + 0.6F * inten;
            } else {
                out = SkinNoise.lerpRgb(c[0], c[1], 0.15F);
                glow = 0.03F;
            }
        } else {
            // Unlit sub-pixels inside a trail still get a faint additive tint, so the trail reads
            // as a column.
            out = SkinNoise.add(c[0], c[1], 0.25F * inten);
            glow = 0.08F * inten;
        }
        o.rgb = out;
        o.glow = glow;
        o.glowRgb = gc;
    }

    /* ────────────────────────────────────────────────────────────────────────
     * 10. hologramme — projecteur holographique.
     * ------------------------------------------------------------------- */
    /** 1 si une ligne de grille de période 'period' passe à 'x' (anti-aliasée). */
    private static float lineAt(float x, float period, float w) {
        // d is the distance from x to the nearest multiple of period. With period 4 and x=4.3:
        // fract(1.575)=0.575, minus 0.5 is 0.075, times 4 gives 0.3. The result is full within w/2
        // and fades out toward w.
        float d = Math.abs(SkinNoise.fract(x / period + 0.5F) - 0.5F) * period;
        return 1.0F - SkinNoise.smoothstep(w * 0.5F, w, d);
    }

    /** Grille animée dans un espace de glissement donné. */
    private static float wire(float u, float v, float g) {
        // Horizontal and vertical lines sit on multiples of g. Diagonals are drawn only in
        // checkerboard cells, where floor(u/g)+floor(v/g) is even; the rotation by 1/√2 with
        // period g/√2 places them on u−v = k·g, through the grid corners.
        float a = lineAt(u, g, 0.42F);
        float b = lineAt(v, g, 0.42F);
        // diagonale négative (√2) : structure tétraédrique
        float d = (((SkinNoise.floor(u / g) + SkinNoise.floor(v / g)) & 1) == 0)
                ? lineAt((u - v) * 0.70710678F, g * 0.70710678F, 0.36F) : 0.0F;
        // Taking the maximum keeps overlapping lines from exceeding 1, and the diagonal is
        // weakened to 70%.
        return Math.max(a, Math.max(b, d * 0.7F));
    }

    private static void hologramme(SkinShader.Texel p, float t, int[] c, float a, SkinShader.Out o) {
        float u = SkinFamiliesC.su(p), v = SkinFamiliesC.sv(p);
        // Items use a denser grid (3.2+a) than armour pieces (4.5+2a).
        float g = SkinFamiliesC.isItem(p) ? 3.2F + a : 4.5F + 2.0F * a;
        // step runs 0..19, advancing 20 times per time unit and wrapping each cycle.
        int step = Math.floorMod(SkinNoise.floor(t * TSTEPS), TSTEPS);
        // The first and last steps of each cycle always have fl=0, so they never dim or glitch.
        float fl = (step == 0 || step == TSTEPS - 1) ? 0.0F : SkinNoise.hash01(step, 5201);
        // glitch ramps from 0 to 1 as fl goes from 0.8 to 1; for example, fl=0.9 gives 0.5. Values
        // in (0.62, 0.8] only dim the frame to 60%.
        float glitch = fl > 0.8F ? (fl - 0.8F) / 0.2F : 0.0F;
        float dim = fl > 0.62F && fl <= 0.8F ? 0.6F : 1.0F;
        // bandes de glitch horizontales décalées en x
        float jit = 0.0F;
        if (glitch > 0.0F) {
            // Bands are 1.5 units tall, and those hashing below 0.4 shift sideways. The offset is
            // at most ±1.5·(0.5+glitch), which is ±2.25 at full glitch.
            int band = SkinNoise.floor(v / 1.5F);
            if (SkinNoise.hash01(band, step, 5202) < 0.4F)
                jit = (SkinNoise.hash01(band, step, 5203) - 0.5F) * 3.0F * (0.5F + glitch);
        }
        // Adds a travelling sine warp of amplitude 0.3, with one wavelength per 9 units of v,
        // moving 2 cycles per time unit.
        float uu = u + jit + 0.3F * (float) Math.sin(6.2831855F * (v / 9.0F + 2.0F * t));
        // glissement de grille pendant le glitch
        float sh = 0.45F + 0.25F * SkinNoise.wave01(t, 1, 0.0F) + glitch * 0.6F;
        // The back grid is offset by sh and multiplied by (1−wb), so it vanishes wherever a front
        // line is already drawn.
        float wb = wire(uu, v, g);
        float wa = wire(uu + sh, v + sh * 0.5F, g) * (1.0F - wb);
        // nœuds : intersections durcies
        float node = lineAt(uu, g, 0.75F) * lineAt(v, g, 0.75F);
        // balayage de scan horizontal (module la grille)
        float scan = (SkinNoise.fract(v / 1.5F + 2.0F * t) < 0.5F ? 1.0F : 0.72F)
                * (0.75F + 0.25F * SkinNoise.wave01(t, 2, v / 6.0F));
        // scan-line interférométrique descendant
        float band = SkinNoise.smoothstep(0.84F, 1.0F, SkinNoise.tri(v / 26.0F - t));
        // rim is 1 at the piece edge and falls to 0 at an edge distance of 1.3.
        float rim = 1.0F - SkinNoise.smoothstep(0.0F, 1.3F, p.edge);
        int col = SkinNoise.lerpRgb(c[0], c[1], 0.10F + 0.08F * scan + 0.15F * band);
        col = SkinNoise.lerpRgb(col, c[2], wa * 0.55F * scan);      // wire arrière
        col = SkinNoise.lerpRgb(col, c[1], wb * 0.85F * scan);      // wire avant
        col = SkinNoise.lerpRgb(col, c[3], node * 0.85F);
        col = SkinNoise.add(col, c[4], band * 0.25F + rim * 0.3F);
        col = SkinNoise.scale(col, dim);
        o.rgb = col;
        o.glow = SkinNoise.clamp01((wb * 0.55F + wa * 0.25F + node * 0.4F + rim * 0.4F + band * 0.4F + 0.05F) * scan * dim);
        // The glow is tinted c[2] where the back wire dominates, and pulled toward c[3] at nodes.
        o.glowRgb = SkinNoise.lerpRgb(wa > wb ? c[2] : c[4], c[3], node * 0.6F);
    }

    /* ────────────────────────────────────────────────────────────────────────
     * 11. tesla — réseau d'arcs électriques.
     * ------------------------------------------------------------------- */
    /** Distance d'un point à l'arc d'événement sid, actif pendant 'st'. */
    private static float arcDist(float pu, float pv, float ax, float ay, float bx, float by,
                                 int sid, int st, float amp) {
        float dx = bx - ax, dy = by - ay;
        float l2 = dx * dx + dy * dy;
        float wx = pu - ax, wy = pv - ay;
        // s is the projection parameter along the segment. Points beyond 8% past either end return
        // 99, which the caller treats as no arc.
        float s = (wx * dx + wy * dy) / l2;            // projection (peut sortir de [0,1])
        if (s < -0.08F || s > 1.08F) return 99.0F;
        float l = (float) Math.sqrt(l2);
        // Cross product divided by length gives the signed perpendicular offset from the straight
        // line.
        float perp = (wx * dy - wy * dx) / l;          // écart signé perpendiculaire
        float sc = SkinNoise.clamp01(s);
        // déformation piecewise-linéaire (6 segments) qui reste ancrée aux extrémités
        float kf = sc * 6.0F;
        // Clamping k to 5 keeps sc=1 valid: kf=6 gives k=5 and f=1, so off equals kb, which is 0.
        // Control points 0 and 6 are forced to zero, which pins both ends of the arc.
        int k = Math.min(5, (int) kf);
        float f = kf - k;
        // The bend is seeded with st, which tesla fills with step, so arc shapes flicker every
        // step while activation changes every two steps.
        float ka = k == 0 ? 0.0F : SkinNoise.hash01(sid, st, k, 5301) * 2.0F - 1.0F;
        float kb = k + 1 == 6 ? 0.0F : SkinNoise.hash01(sid, st, k + 1, 5301) * 2.0F - 1.0F;
        float off = (ka + (kb - ka) * f) * amp;
        // distance au segment (clampée) + pénalité de dépassement
        float out = s < 0.0F ? -s * l : (s > 1.0F ? (s - 1.0F) * l : 0.0F);
        return Math.abs(perp - off) + out;
    }

    private static void tesla(SkinShader.Texel p, float t, int[] c, float a, SkinShader.Out o) {
        boolean item = SkinFamiliesC.isItem(p);
        // The cell size is 3 for items and 6−a for armour.
        final float s = item ? 3.0F : 6.0F - a;
        final float u = item ? SkinFamiliesC.fu(p) : SkinFamiliesC.su(p), v = item ? SkinFamiliesC.fv(p) : SkinFamiliesC.sv(p);
        final int step = Math.floorMod(SkinNoise.floor(t * TSTEPS), TSTEPS);
        // state changes every two steps, giving 10 activation states per cycle.
        final int state = step >> 1;
        final float pAct = 0.16F + 0.18F * a;
        // The arc wiggle scales with the cell, so s=6 gives an amplitude of 1.2.
        final float amp = 0.2F * s;
        final int i = SkinNoise.floor(u / s), j = SkinNoise.floor(v / s);
        float best = 99.0F;
        // 2 arêtes H + 2 arêtes V + 1 diagonale par maille, voisins inclus
        for (int k = 0; k < 5; k++) {
            // k=0/1 are the horizontal edges at rows j and j+1, k=2/3 the vertical edges at
            // columns i and i+1, and k=4 the cell diagonal. The edge type is hashed in, so
            // adjacent cells compute the same sid for a shared edge and arcs join across cells.
            int si = k == 3 ? i + 1 : i, sj = k == 1 ? j + 1 : j;
            int sid = SkinNoise.hash(si, sj, k < 2 ? 0 : (k < 4 ? 1 : 2), 5302);
            if (SkinNoise.hash01(sid, state, 5303) > pAct) continue;
            float ax, ay, bx, by;
            if (k < 2) {                                  // arête horizontale
                ax = si * s;
                ay = sj * s;
                bx = ax + s;
                by = ay;
            } else if (k < 4) {                           // arête verticale
                ax = si * s;
                ay = sj * s;
                bx = ax;
                by = ay + s;
            } else if ((sid & 1) == 0) {                       // diagonale NW
                ax = i * s;
                ay = j * s;
                bx = ax + s;
                by = ay + s;
            } else {                                           // diagonale NE
                ax = i * s + s;
                ay = j * s;
                bx = i * s;
                by = ay + s;
            }
            float d = arcDist(u, v, ax, ay, bx, by, sid, step, amp);
            if (d < best) best = d;
        }
        // core is full within 0.12 of an arc and gone beyond 0.36. halo decays exponentially, so a
        // distance of 1 gives exp(−1.7) ≈ 0.18.
        float core = 1.0F - SkinNoise.smoothstep(0.12F, 0.36F, best);
        float halo = (float) Math.exp(-best * 1.7F);
        // condensateurs : terminaisons capacitives aux croisées
        float nu = u - Math.round(u / s) * s, nv = v - Math.round(v / s) * s;
        float rn = (float) Math.sqrt(nu * nu + nv * nv);
        int col = SkinNoise.scale(c[0], 0.9F + 0.15F * SkinNoise.noise3(p.x * 0.6F, p.y * 0.6F, p.z * 0.6F, 5304));
        float gl = 0.0F;
        int gc = c[4];
        // Points within 0.15 of a grid line get a faint stable trace.
        if (Math.min(Math.abs(nu), Math.abs(nv)) < 0.15F)
            col = SkinNoise.lerpRgb(col, c[1], 0.25F);           // traces stables sur les lignes
        if (rn < 0.8F) {                                          // halo plasma
            col = SkinNoise.lerpRgb(c[1], SkinNoise.add(c[1], 0xFFFFFF, 0.25F), SkinNoise.smoothstep(0.8F, 0.2F, rn));
            if (rn < 0.38F) {                                     // tension pulsante
                // Each node's pulse phase comes from its own hash, so nodes pulse out of step.
                float pulse = SkinNoise.wave01(t, 2, SkinNoise.hash01(Math.round(u / s), Math.round(v / s), 5305));
                col = SkinNoise.lerpRgb(c[2], c[3], pulse * 0.6F);
                gl = 0.45F + 0.45F * pulse;
                gc = c[2];
            }
        }
        // étincelles de décharge au bord
        float lim = item ? 0.4F : 0.45F;
        // Sparks appear near edges on diagonal bands whose hash exceeds 0.86, and re-roll every
        // step.
        if (p.edge < lim && SkinNoise.hash01(SkinNoise.floor((u + v) * 1.5F), step, 5306) > 0.86F) {
            col = SkinNoise.lerpRgb(col, c[2], 0.85F);
            if (gl < 0.7F) {
                gl = 0.7F;
                gc = c[4];
            }
        }
        col = SkinNoise.add(col, c[2], halo * 0.55F);
        col = SkinNoise.lerpRgb(col, c[3], core);
        float ag = Math.max(core, halo * 0.75F);
        // Arc glow replaces earlier glow only when it is brighter.
        if (ag > gl) {
            gl = ag;
            gc = SkinNoise.lerpRgb(c[4], c[3], core * 0.4F);
        }
        o.rgb = col;
        o.glow = gl;
        o.glowRgb = gc;
    }

    /* ────────────────────────────────────────────────────────────────────────
     * 12. equaliseur — spectre audio défilant (3 zones de couleur par hauteur).
     * ------------------------------------------------------------------- */
    /** Niveau d'une colonne : synthèse modale 2 modes + défilement. 0.10..1. */
    private static float eqLevel(int col, float t, int seed) {
        int h = SkinNoise.hash(col, seed);
        // Mode frequencies are k1 in 2..5 and k2 in 3..6, taken from separate bits of the column
        // hash.
        int k1 = 2 + (h & 3), k2 = 3 + ((h >>> 2) & 3);
        float a = Math.abs((float) Math.sin(Math.PI * (k1 * t + SkinNoise.unit(SkinNoise.mix32(h + 1)))));
        float b = Math.abs((float) Math.sin(Math.PI * (k2 * t + SkinNoise.unit(SkinNoise.mix32(h + 2)))));
        // The envelope swings between 0.2 and 1.0, shifted 0.11 of a period per column, so
        // neighbouring columns swell in sequence.
        float env = 0.6F + 0.4F * (float) Math.cos(6.2831855F * (t + col * 0.11F));
        // Unclamped, the result is at most 0.10+1.0·(0.62+0.38)=1.10, hence the clamp. It never
        // drops below 0.10 because every term is non-negative.
        return SkinNoise.clamp01(0.10F + env * (0.62F * a + 0.38F * b * b));
    }

    private static void equaliseur(SkinShader.Texel p, float t, int[] c, float a, SkinShader.Out o) {
        final float cw = 2.0F + a;
        final float u = SkinFamiliesC.su(p), h = SkinFamiliesC.heightAboveBottom(p);
        // maxH is the piece height less 0.5, so f reaches 1 just below the top.
        final float maxH = SkinFamiliesC.pieceHeight(p) - 0.5F;
        final int col = SkinNoise.floor(u / cw);
        final float cu = u / cw - col;
        final float f = h / maxH;
        // Items use a different seed, so their bars do not mirror armour bars.
        final int seed = SkinFamiliesC.isItem(p) ? 5408 : 5401;
        final float lvl = eqLevel(col, t, seed);
        // pic : maximum glissant (les pics retombent lentement)
        float peak = lvl;
        // Past samples at 0.025 intervals are penalised by i²·0.012, so the peak falls back
        // slowly. A level of 0.9 four samples ago counts as 0.9−0.192=0.708.
        for (int i = 1; i < 5; i++)
            peak = Math.max(peak, eqLevel(col, t - i * 0.025F, seed) - i * i * 0.012F);
        // The last 24% of each column's width and the lowest 30% of each unit of height are dark,
        // which splits bars into one-unit LED segments.
        boolean gap = cu > 0.76F || SkinNoise.fract(h) < 0.30F;
        // Colour zones by relative height: below 50% uses c[1], 50–78% uses c[2], and above that
        // c[3].
        int zone = f < 0.5F ? c[1] : (f < 0.78F ? c[2] : c[3]);
        int out = c[0];
        float glow = 0.0F;
        int gc = c[4];
        if (!gap) {
            if (f <= lvl) {                                        // colonne allumée
                // Only the top 0.25 of a lit bar brightens toward white.
                float top = SkinNoise.smoothstep(lvl - 0.25F, lvl, f);
                out = SkinNoise.lerpRgb(zone, SkinNoise.add(zone, 0xFFFFFF, 0.2F), top * 0.5F);
                glow = 0.5F + 0.35F * top;
                gc = SkinNoise.lerpRgb(zone, c[4], 0.3F);
            } else if (Math.abs(f - peak) * maxH < 0.55F) {        // LED du pic
                out = SkinNoise.lerpRgb(c[3], 0xFFFFFF, 0.35F);
                glow = 0.85F;
                gc = SkinNoise.lerpRgb(c[3], c[4], 0.5F);
            } else {                                                // échelle éteinte
                out = SkinNoise.lerpRgb(c[0], zone, 0.13F);
            }
        } else {                                                   // séparateur sombre
            out = SkinNoise.scale(c[0], 0.75F);
        }
        o.rgb = out;
        o.glow = glow;
        o.glowRgb = gc;
    }

    /* ────────────────────────────────────────────────────────────────────────
     * 13. champ_de_force — bouclier d'onde de choc (impacts passés).
     * ------------------------------------------------------------------- */
    /** Position de l'impact de hash h selon la pièce ({x,y,z}). */
    private static void impactPos(SkinShader.Texel p, int h, float[] xyz) {
        // Three hash-derived values set the position; s only matters in the default case.
        float a = SkinNoise.unit(SkinNoise.mix32(h + 1));
        float b = SkinNoise.unit(SkinNoise.mix32(h + 2));
        float s = SkinNoise.unit(SkinNoise.mix32(h + 3));
        switch (p.part) {
            case 5: {                              // diagonale de façade
                // k runs from −4.5 to 5.5 along the line y=−x, with a shared jitter of ±1 on both
                // axes.
                float k = -4.5F + 10.0F * a;
                xyz[0] = k + (b - 0.5F) * 2.0F;
                xyz[1] = -k + (b - 0.5F) * 2.0F;
                xyz[2] = 0.0F;
                break;
            }
            case 6:
                xyz[0] = 0.0F;
                xyz[1] = -3.0F + 29.0F * a;
                xyz[2] = 0.0F;
                break;
            case 7:
                xyz[0] = (a - 0.5F) * 10.0F;
                xyz[1] = (b - 0.5F) * 18.0F;
                xyz[2] = -2.0F;
                break;
            default:
                xyz[0] = (a - 0.5F) * 15.0F;
                xyz[1] = -7.0F + 30.0F * b;
                // The z side is chosen by s: −3 below 0.5, otherwise +3.
                xyz[2] = s < 0.5F ? -3.0F : 3.0F;
                break;
        }
    }

    // Shaders appelés en concurrence : scratch par thread.
    private static final ThreadLocal<float[]> XYZ = ThreadLocal.withInitial(() -> new float[3]);

    private static void champDeForce(SkinShader.Texel p, float t, int[] c, float a, SkinShader.Out o) {
        final float r = SkinFamiliesC.isItem(p) ? 1.5F + 0.4F * a : 1.8F + a;
        float[] xyz = XYZ.get();
        float ring = 0.0F;
        float flash = 0.0F;
        // Four impacts recur each time unit. Impact k starts inside its own quarter of the cycle,
        // e.g. k=2 with unit 0.5 starts at (2+0.5)/4=0.625.
        int n = 4;
        final float speed = SkinFamiliesC.isItem(p) ? 26.0F : 40.0F;
        for (int k = 0; k < n; k++) {
            int h = SkinNoise.hash(k, 5501);
            float t0 = (k + 0.1F + 0.8F * SkinNoise.unit(h)) / n;
            // dt is the time since impact k fired, wrapped into one cycle.
            float dt = SkinNoise.fract(t - t0);
            impactPos(p, h, xyz);
            float dx = p.x - xyz[0], dy = p.y - xyz[1], dz = p.z - xyz[2];
            float d = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            // The ring radius grows as dt·speed. e measures distance from the ring front in widths
            // of 1.8 units, and the quadratic fade dims old rings.
            float e = (d - dt * speed) / 1.8F;
            float fade = (1.0F - dt) * (1.0F - dt);
            ring += (float) Math.exp(-e * e) * fade;
            // A flash lasts for the first 12% of the cycle after an impact and weakens with
            // distance.
            if (dt < 0.12F)
                flash = Math.max(flash, (float) Math.exp(-d * 0.45F) * (1.0F - dt / 0.12F));
        }
        // Up to four rings can overlap, so the sum is capped at 1.
        ring = Math.min(1.0F, ring);
        // déformation de la façade sous le choc
        float u = SkinFamiliesC.fu(p), v = SkinFamiliesC.fv(p);
        u += ring * 0.35F;
        // maille hexagonale : centre le plus proche parmi deux réseaux décalés
        final float w = 3.0F * r, hh = 1.7320508F * r;
        float ax = Math.round(u / w) * w, ay = Math.round(v / hh) * hh;
        float bx = SkinNoise.floor(u / w) * w + 1.5F * r, by = SkinNoise.floor(v / hh) * hh + hh * 0.5F;
        float da = (u - ax) * (u - ax) + (v - ay) * (v - ay);
        float db = (u - bx) * (u - bx) + (v - by) * (v - by);
        float cx = da < db ? ax : bx, cy = da < db ? ay : by;
        float dx = Math.abs(u - cx), dy = Math.abs(v - cy);
        // hd is the hexagonal distance from the centre; e is √3/2·r (the apothem) minus hd, which
        // is 0 on the border.
        float hd = Math.max(dy, 0.8660254F * dx + 0.5F * dy);   // distance hexagonale
        float e = 0.8660254F * r - hd;
        float border = 1.0F - SkinNoise.smoothstep(0.10F, 0.38F, e);
        // Centres are rounded to half units before hashing, so every texel in one hexagon gets the
        // same random shade.
        float cellR = SkinNoise.hash01(Math.round(cx * 2.0F), Math.round(cy * 2.0F), 5502);
        // A brightness sweep with a period of 22 units in y, passing once per time unit.
        float sweep = 0.5F + 0.5F * (float) Math.cos(6.2831855F * (p.y / 22.0F - t));
        float rim = 1.0F - SkinNoise.smoothstep(0.0F, 1.2F, p.edge);
        int col = SkinNoise.lerpRgb(c[0], c[1], 0.18F + 0.18F * cellR + 0.12F * sweep);
        col = SkinNoise.lerpRgb(col, c[2], ring * 0.55F);
        col = SkinNoise.lerpRgb(col, c[2], border * (0.55F + 0.45F * ring));
        col = SkinNoise.add(col, c[2], rim * 0.2F);
        col = SkinNoise.lerpRgb(col, c[3], Math.max(flash, border * ring * 0.85F));
        o.rgb = col;
        o.glow = SkinNoise.clamp01(border * (0.30F + 0.22F * sweep + 0.50F * ring) + ring * 0.45F + flash + 0.04F + rim * 0.2F);
        o.glowRgb = SkinNoise.lerpRgb(c[4], c[3], Math.max(flash, ring * 0.30F));
    }

    /* ────────────────────────────────────────────────────────────────────────
     * 14. adn — double hélice en rotation, échelons colorés par paires.
     *     Le brin avant s'éclaircit vers le blanc.
     * ------------------------------------------------------------------- */
    private static void adn(SkinShader.Texel p, float t, int[] c, float a, SkinShader.Out o) {
        boolean item = SkinFamiliesC.isItem(p);
        final float pitch = item ? 6.5F : 8.0F + 3.0F * a;
        final float amp = item ? 1.05F : 2.1F;
        float x = SkinFamiliesC.across(p);
        // On armour, x is folded into [−4,4] by subtracting the nearest multiple of 8, so the
        // helix repeats every 8 units; x=13 becomes 13−16=−3.
        if (!item) x -= 8.0F * Math.round(x / 8.0F);
        // Items run the helix along fv, caps along z, and other pieces along y.
        float v = item ? SkinFamiliesC.fv(p) : (SkinFamiliesC.isCap(p) ? p.z : p.y);
        // One full turn per pitch of v, and t adds one turn per time unit.
        float ph = v / pitch + t;
        float sa = (float) Math.sin(6.2831855F * ph), ca = (float) Math.cos(6.2831855F * ph);
        float xa = amp * sa;                       // brin A (profondeur = ca)
        final float ws = item ? 0.42F : 0.55F;
        // Each strand's width swells or shrinks by 30% with its depth, so the nearer strand looks
        // thicker.
        float wa = ws * (1.0F + 0.3F * ca), wb = ws * (1.0F - 0.3F * ca);   // largeur = rayon perspective
        float da = Math.abs(x - xa) / wa, db = Math.abs(x + xa) / wb;
        float colGlow = 1.0F - SkinNoise.smoothstep(0.0F, amp + 1.6F, Math.abs(x));
        int col = SkinNoise.add(c[0], c[4], 0.10F * colGlow);
        float glow = 0.05F * colGlow;
        int gc = c[4];
        // The strand with non-negative depth is in front. The back strand is painted first, then
        // the rungs, then the front strand over both.
        boolean aFront = ca >= 0.0F;
        float dBack = aFront ? db : da;
        int cBack = aFront ? c[2] : c[1];
        if (dBack < 1.0F) {
            col = SkinNoise.lerpRgb(cBack, c[0], 0.45F + 0.20F * dBack);
            glow = 0.25F;
            gc = cBack;
        }
        // échelons transversaux (paires A→B colorées en miroir)
        int nr = 10;
        float rp = ph * nr;
        int ri = SkinNoise.floor(rp);
        // Ten rungs per turn. rd is the distance from the nearest rung centre, at most pitch/20,
        // e.g. 0.4 when pitch is 8.
        float rd = Math.abs(rp - ri - 0.5F) * pitch / nr;   // distance en blocs au milieu
        float rw = item ? 0.22F : 0.26F;
        // The second factor keeps rungs between the strands: full where |x| ≤ |xa|−0.3, and gone
        // from |xa|−0.1 outward.
        float rung = (1.0F - SkinNoise.smoothstep(rw - 0.07F, rw + 0.07F, rd))
                * (1.0F - SkinNoise.smoothstep(-0.30F, -0.10F, Math.abs(x) - Math.abs(xa)));
        // Rungs are skipped where the back strand is drawn, so it stays visible through them.
        if (rung > 0.0F && dBack >= 1.0F) {
            // The pair colour depends on the rung index modulo 10, so each turn repeats the same
            // sequence.
            int pair = SkinNoise.hash(Math.floorMod(ri, nr), 5601) & 1;
            boolean sideA = (x < 0.0F) == (xa < 0.0F);
            // XOR mirrors the two halves: the half nearer strand A takes c[3] or the blend
            // depending on the pair bit, and the other half takes the opposite.
            int rc = sideA ^ (pair == 1) ? c[3] : SkinNoise.lerpRgb(c[3], c[1], 0.55F);
            col = SkinNoise.lerpRgb(col, rc, rung);
            glow = SkinNoise.mix(glow, 0.45F, rung);
            gc = SkinNoise.lerpRgb(gc, SkinNoise.lerpRgb(rc, c[4], 0.4F), rung);
        }
        // brin en vue directe par-dessus
        float dFront = aFront ? da : db;
        int cFront = aFront ? c[1] : c[2];
        if (dFront < 1.0F) {
            float hl = 1.0F - dFront;
            // The front strand brightens toward white as hl² near its centre line.
            col = SkinNoise.lerpRgb(cFront, SkinNoise.add(cFront, 0xFFFFFF, 0.35F), hl * hl);
            glow = 0.6F + 0.3F * hl;
            gc = SkinNoise.lerpRgb(cFront, c[4], 0.35F);
        }
        o.rgb = col;
        o.glow = glow;
        o.glowRgb = gc;
    }
}

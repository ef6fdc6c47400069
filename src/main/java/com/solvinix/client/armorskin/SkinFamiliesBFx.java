package com.solvinix.client.armorskin;

import java.util.Map;

/** famille_B : 6 skins d'EFFETS emissifs :
 *   glitch          = donnees corrompues : cellules de couleur par pas, bandes dechirees pendant les bursts
 *   plasma          = somme de sinus dephases mappee sur la palette
 *   lavalampe       = champ de metaballs qui montent dans un liquide colore
 *   sonar           = ping radial depuis l'origine de la piece + quadrillage + blips
 *   etoiles_filantes= nebuleuse + etoiles fixes scintillantes + meteores
 *   flammes         = flammes ancrees au bas de la piece + braises
 * Palette : [0]=fond, [1]=mi-tons, [2]=corps de l'effet, [3]=coeur, [4]=couleur de lueur. */
final class SkinFamiliesBFx {

    /** Nombre de pas par cycle d'animation pour les effets a pas de donnees (glitch). */
    private static final int GSTEPS = 20;

    private SkinFamiliesBFx() {}

    static void register(Map<String, SkinFamily> m) {
        // put replaces any earlier family registered under the same key.
        m.put("glitch", SkinFamiliesBFx::glitch);
        m.put("plasma", SkinFamiliesBFx::plasma);
        m.put("lavalampe", SkinFamiliesBFx::lavalampe);
        m.put("sonar", SkinFamiliesBFx::sonar);
        m.put("etoiles_filantes", SkinFamiliesBFx::etoilesFilantes);
        m.put("flammes", SkinFamiliesBFx::flammes);
    }

    /** Intensite 0..1 d'un burst de data au pas {@code step}. Les pas 0 et GSTEPS-1 sont toujours
     * a zero (base propre) ; sinon environ 55% des pas declenchent un burst d'intensite variable. */
    private static float burst(int step, int seed) {
        // The first and last steps of the cycle never burst, so the frames on both sides of the
        // loop point always show the untorn data.
        if (step == 0 || step == GSTEPS - 1) {
            return 0f;
        }
        float r = SkinNoise.hash01(step, seed);
        // Values of r from 0.45 to 1 are remapped to an intensity of 0..1. For example, r = 0.725
        // gives 0.5.
        return r < 0.45f ? 0f : (r - 0.45f) / 0.55f;
    }

    /** Cellule de donnees (u,v) : 0=base sombre, 1=mi-tons, 2=corps, 3=pointe. Blocs de 2x1 texels ;
     * la densite varie par zones de 6x3 texels. */
    private static int dataCell(float u, float v, int seed) {
        int bx = SkinNoise.floor(u / 2f);
        int by = SkinNoise.floor(v);
        float r = SkinNoise.hash01(bx, by, seed);
        // densite par grande zone (hash de la zone 6x3)
        int big = SkinNoise.hash(SkinNoise.floor(u / 6f), SkinNoise.floor(v / 3f), seed + 1);
        float dens = 0.10f + 0.45f * SkinNoise.unit(big) * SkinNoise.unit(big);
        // The thresholds are tested from the rarest one down. With dens = 0.2125 (unit = 0.5), a
        // peak needs r > 0.9745, body needs r > 0.9044 and midtones need r > 0.7875. Reordering
        // these tests would hide the rarer classes.
        if (r > 1f - dens * 0.12f) return 3;   // mot pointe (rare)
        if (r > 1f - dens * 0.45f) return 2;   // corps
        if (r > 1f - dens) return 1;           // mi-tons
        return 0;                              // base
    }

    /** glitch : cellules de donnees sur fond sombre, bandes dechirees pendant les bursts. */
    private static void glitch(SkinShader.Texel t, float s, int[] p, float k, SkinShader.Out o) {
        // The seed changes every 0.2 of k. For example, k = 0.5 gives 3303.
        int seed = 3301 + (int) (k * 5f);
        float u = SkinFamiliesB.fu(t), v = SkinFamiliesB.fv(t);
        if (t.part == 5) { u *= 1.6f; v *= 1.6f; } // data plus dense sur cette piece
        // floorMod keeps the step in 0..GSTEPS-1 even when s is negative or reaches 1. For
        // example, s = 0.37 gives 7.4 and so step 7, while s = 1.0 gives 20 and so step 0.
        int g = Math.floorMod(SkinNoise.floor(s * GSTEPS), GSTEPS);
        int col, gc; float glow;
        float b = burst(g, seed);
        // pendant un burst, certaines bandes horizontales sont decalees de "shift" texels
        float shift = 0f;
        boolean torn = false;
        if (b > 0f) {
            float hb = 0.75f + 2.0f * SkinNoise.hash01(g, seed + 2);
            int band = SkinNoise.floor((v + SkinNoise.hash01(g, seed + 3) * 9f) / hb);
            float r = SkinNoise.hash01(band, g, seed + 4);
            if (r < 0.15f + 0.45f * b) {
                torn = true;
                shift = (SkinNoise.hash01(band, g, seed + 5) - 0.5f) * 9f * (0.4f + b);
            }
        }
        int cell = dataCell(u + shift, v, seed);
        switch (cell) {
            case 3 -> { col = p[3]; glow = 0.80f; gc = p[4]; }
            case 2 -> { col = p[2]; glow = 0.25f; gc = p[2]; }
            case 1 -> { col = p[1]; glow = 0.05f; gc = p[2]; }
            default -> { col = p[0]; glow = 0f;   gc = p[2]; }
        }
        if (torn) {
            // Samples 0.8 texel to each side: a dark cell next to a body cell gets an edge colour,
            // which gives the tear its bright seams.
            int left = dataCell(u + shift - 0.8f, v, seed);
            int right = dataCell(u + shift + 0.8f, v, seed);
            if (left >= 2 && cell < 2) { col = p[2]; glow = 0.6f; gc = p[2]; }
            else if (right >= 2 && cell < 2) { col = p[3]; glow = 0.6f; gc = p[3]; }
            // This lightening applies to every torn texel, including those just given an edge
            // colour.
            col = SkinNoise.add(col, p[1], 0.15f); // bande dechiree eclaircie
        }
        // burst fort : points d'accent rares
        if (b > 0.5f) {
            int bx = SkinNoise.floor(u / 3f), by = SkinNoise.floor(v / 1.5f);
            if (SkinNoise.hash01(bx, by, g, seed + 6) > 0.965f) { col = p[4]; gc = p[4]; glow = 1f; }
        }
        // lignes de balayage : une demi-ligne sur deux assombrie
        if (SkinNoise.fract(v * 2f) < 0.5f) col = SkinNoise.scale(col, 0.8f);
        // barre de balayage qui defile (periode de 18 texels en v)
        float bar = SkinNoise.tri(v / 18f - s);
        float bb = SkinNoise.smoothstep(0.820f, 1.000f, bar);
        col = SkinNoise.add(col, p[4], bb * 0.25f);
        glow = Math.max(glow, bb * 0.35f);
        // la barre ne donne sa couleur de lueur que si c'est elle qui fixe le glow (hors pointes)
        if (bb * 0.35f >= glow - 1e-4f && bb > 0f && cell < 3) gc = p[4];
        o.rgb = col; o.glow = glow; o.glowRgb = gc;
    }

    /** plasma : 3 sinus et un 4eme radial, perturbes par un bruit boucle, mappes sur la palette. */
    private static void plasma(SkinShader.Texel t, float s, int[] p, float k, SkinShader.Out o) {
        float f = 0.26f + 0.14f * k;
        float ph = 6.2831855f * s;
        float x = t.x * f, y = t.y * f, z = t.z * f;
        float md = SkinNoise.loopNoise(t.x * 0.07f, t.y * 0.07f, t.z * 0.07f, s, 1, 3401) * 3f;
        float v = (float) (Math.sin(x + md + ph)
            + Math.sin(y * 0.8f - md - ph)
            + Math.sin((x + z) * 0.7f + y * 0.5f + 2f * ph)
            + Math.sin(Math.sqrt(x * x + (y - 0.7f) * (y - 0.7f) + z * z) * 1.4f - ph));
        // index cyclique dans les 4 premieres couleurs de la palette, transition lissee
        float ci = SkinNoise.fract(v * 0.16f + s) * 4f;
        int i = (int) ci;
        float lt = ci - i;
        // Hermite easing of the blend. For example, lt = 0.25 becomes 0.15625.
        lt = lt * lt * (3f - 2f * lt);
        int col = SkinNoise.lerpRgb(p[i & 3], p[(i + 1) & 3], lt);
        float fil = (float) Math.abs(Math.sin(v * 1.7f));
        float crest = SkinNoise.smoothstep(0.950f, 0.995f, fil);
        col = SkinNoise.lerpRgb(col, p[4], crest * 0.6f);
        o.rgb = col;
        o.glow = 0.06f + 0.14f * SkinNoise.luma(col) + crest * 0.55f;
        o.glowRgb = SkinNoise.lerpRgb(col, p[4], crest);
    }

    /** lavalampe : metaballs sur une grille cellulaire qui monte en v. Les blobs sont tires par
     * (x, y mod 4) : le motif se repete toutes les 4 cellules, et la montee d'un cycle vaut
     * exactement 4 cellules => boucle sans couture. */
    private static void lavalampe(SkinShader.Texel t, float s, int[] p, float k, SkinShader.Out o) {
        final int LAMP_CELLS = 4;
        float cs = 5f + 2f * k;                    // taille de cellule en texels
        float wrapY = cs * LAMP_CELLS;             // montee par cycle
        float u = SkinFamiliesB.fu(t);
        // Per cycle fv advances by wrapY, which is exactly LAMP_CELLS cells. Together with the
        // floorMod on yy, the field at s = 1 matches s = 0. For example, k = 0.5 gives cs = 6 and
        // a rise of 24 texels.
        float fv = SkinFamiliesB.fv(t) + s * wrapY;
        int cx0 = SkinNoise.floor(u / cs), cy0 = SkinNoise.floor(fv / cs);
        float field = 0f;
        // A 3x3 neighbourhood is enough. A centre sits at most 1.0*cs into its cell (0.7 offset +
        // 0.3 swing), and its reach is at most 0.896*cs in x and 1.12*cs in y (dy is scaled by
        // 0.8). So a blob two cells away never reaches this texel.
        for (int yy = cy0 - 1; yy <= cy0 + 1; yy++) {
            int wy = Math.floorMod(yy, LAMP_CELLS);
            for (int xx = cx0 - 1; xx <= cx0 + 1; xx++) {
                int h = SkinNoise.hash(xx, wy, 3501);
                if (SkinNoise.unit(h) < 0.50f) continue;
                float ph = SkinNoise.unit(SkinNoise.mix32(h + 1));
                // centre dans la cellule, oscillant en x
                float cx = (xx + 0.3f + 0.4f * SkinNoise.unit(SkinNoise.mix32(h + 2))) * cs + 0.3f * cs * (float) Math.sin(6.2831855f * (s + ph));
                float cy = (yy + 0.3f + 0.4f * SkinNoise.unit(SkinNoise.mix32(h + 3))) * cs;
                // rayon pulsant
                float r = cs * (0.50f + 0.30f * SkinNoise.unit(SkinNoise.mix32(h + 4)))
                          * (1f + 0.12f * (float) Math.sin(6.2831855f * (2f * s + ph)));
                float dx = u - cx, dy = (fv - cy) * 0.8f;       // metaballs ovales
                float d2 = dx * dx + dy * dy;
                float v = 1f - d2 / (r * r);
                // The cubic falloff (1 - d²/r²)³ reaches 0 at the radius with zero slope, so
                // merging blobs leave no visible seam.
                if (v > 0f) { float v2 = v * v; field += v2 * v; }
            }
        }
        // liquide : gradient vertical doux entre p[0] et p[1]
        float grad = 0.5f + 0.5f * (float) Math.sin(SkinFamiliesB.fv(t) * 0.2f);
        float glass = SkinNoise.smoothstep(0.03f, 0.22f, field);             // halo autour des blobs
        int liquid = SkinNoise.lerpRgb(p[0], p[1], 0.15f + 0.45f * grad);
        liquid = SkinNoise.lerpRgb(liquid, p[1], glass * 0.5f);
        // blob opaque au-dela du seuil, coeur plus chaud au centre
        float blob = SkinNoise.smoothstep(0.22f, 0.28f, field);
        float hot = SkinNoise.smoothstep(0.45f, 1.10f, field);
        int coreCol = SkinNoise.lerpRgb(p[2], p[3], hot * 0.8f);
        o.rgb = SkinNoise.lerpRgb(liquid, coreCol, blob);
        o.glow = blob * (0.18f + 0.30f * hot) + glass * (1f - blob) * 0.12f;
        o.glowRgb = blob > 0.5f ? SkinNoise.lerpRgb(p[4], p[3], hot * 0.4f) : p[4];
    }

    /** Distance du texel a un point d'origine propre a chaque piece (centre des effets concentriques). */
    private static float originDist(SkinShader.Texel t) {
        float ox, oy, oz;
        switch (t.part) {
            case 5 -> { ox = 1f;  oy = -1f; oz = 0f;  }
            case 6 -> { ox = 0f;  oy = 3f;  oz = 0f;  }
            case 7 -> { ox = 0f;  oy = -1f; oz = -2f; }
            // Every part other than 5, 6 and 7 shares this origin.
            default -> { ox = 0f; oy = 4.5f; oz = -3f; }
        }
        float dx = t.x - ox, dy = t.y - oy, dz = t.z - oz;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** sonar : ping concentrique partant de l'origine de la piece, sur un quadrillage, avec des
     * blips qui s'allument au passage de l'onde. */
    private static void sonar(SkinShader.Texel t, float s, int[] p, float k, SkinShader.Out o) {
        float lam = 5f + 4f * k;                // longueur d'onde en texels
        float d = originDist(t);
        // At a fixed d, ph rises with s, and the front is where ph wraps to 0. The front therefore
        // moves outward at lam texels per half cycle. For example, k = 0.5 gives lam = 7.
        float ph = SkinNoise.fract(2f * s - d / lam); // 2 pings par cycle
        // Fades ph from 0.93 to 1 so the trail behind a ring ends smoothly instead of cutting off
        // at the wrap.
        float front = 1f - SkinNoise.smoothstep(0.93f, 1f, ph);
        float ring = (float) Math.exp(-ph * 7f) * front;
        float wake = (float) Math.exp(-ph * 2.2f) * front;
        // For example, d = 25 halves the intensity.
        float att = 1f / (1f + d * 0.040f);     // attenuation avec la distance
        float u = SkinFamiliesB.fu(t), v = SkinFamiliesB.fv(t);
        // quadrillage de pas 4 texels
        float gx = Math.abs(SkinNoise.fract(u / 4f + 0.5f) - 0.5f) * 4f;
        float gy = Math.abs(SkinNoise.fract(v / 4f + 0.5f) - 0.5f) * 4f;
        int col = p[0];
        if (Math.min(gx, gy) < 0.2f) {
            col = SkinNoise.lerpRgb(col, p[1], 0.55f);
        }
        col = SkinNoise.add(col, p[1], 0.12f * (1f - SkinNoise.smoothstep(0f, 12f, d)));
        // blips d'echos (fixes dans leur cellule de 3x3 texels)
        int bx = SkinNoise.floor(u / 3f), by = SkinNoise.floor(v / 3f);
        int bh = SkinNoise.hash(bx, by, t.part, 3601);
        float blip = 0f;
        if (SkinNoise.unit(bh) > 0.86f) {
            float cx = (bx + 0.25f + 0.5f * SkinNoise.unit(SkinNoise.mix32(bh + 1))) * 3f;
            float cy = (by + 0.25f + 0.5f * SkinNoise.unit(SkinNoise.mix32(bh + 2))) * 3f;
            float bd2 = (u - cx) * (u - cx) + (v - cy) * (v - cy);
            // The blip radius is about 0.63 texel (sqrt 0.40).
            if (bd2 < 0.40f) {
                // gb equals ph. A blip is brightest just after the ring passes and never drops
                // below 0.25.
                float gb = SkinNoise.fract(2f * s - (d + 0.0f) / lam);
                blip = 0.25f + 0.75f * (float) Math.exp(-gb * 3f);
            }
        }
        col = SkinNoise.add(col, p[2], wake * att * 0.35f);
        col = SkinNoise.lerpRgb(col, p[2], ring * att);
        col = SkinNoise.lerpRgb(col, p[3], blip);
        o.rgb = col;
        float glo = ring * att * 0.95f + wake * att * 0.18f;
        o.glow = Math.max(glo, blip);
        o.glowRgb = blip > glo ? p[3] : p[4];
    }

    /** Intensite des meteores le long d'un axe : bandes de largeur {@code lane} sur l'axe
     * {@code cross}, une tete qui avance sur {@code along} (periode {@code period}) suivie d'une
     * queue de longueur {@code tail}. */
    private static float meteors(float along, float cross, float s, float lane, float period, float tail, int seed) {
        int lb = SkinNoise.floor(cross / lane);
        int bh = SkinNoise.hash(lb, seed);
        if (SkinNoise.unit(bh) > 0.75f) return 0f; // environ un quart des bandes est vide
        float lc = (lb + 0.30f + 0.40f * SkinNoise.unit(SkinNoise.mix32(bh + 1))) * lane; // centre dans la bande (fixe)
        float proj = Math.abs(cross - lc);                       // distance a la ligne
        // Bit 30 selects 1 or 2 passes. An integer speed puts the head at the same place at s = 0
        // and s = 1.
        int speed = 1 + ((bh >>> 30) & 1);                       // 1..2 passages par cycle
        float head = SkinNoise.fract(SkinNoise.unit(SkinNoise.mix32(bh + 2)) + s * speed) * period;
        float dAlong = head - along;
        // Wraps into [0, period), so heads repeat every period along the axis, and the tail is
        // measured behind each head.
        dAlong -= (float) Math.floor(dAlong / period) * period;  // 0..period
        if (dAlong > tail) return 0f;                            // seulement derriere la tete
        float f = 1f - dAlong / tail;
        float width = 0.2f + 0.45f * f;                          // la queue s'amincit
        float body = 1f - SkinNoise.smoothstep(width * 0.5f, width, proj);
        float i = f * f * body;                                  // queue qui s'estompe
        // Within 0.9 texel of the head, intensity can reach 1.2. Callers clamp it, and values
        // above 1 drive the hot tint.
        if (dAlong < 0.9f) i = Math.max(i, body * (1.2f - dAlong * 0.2f));
        return i;
    }

    /** etoiles_filantes : nebuleuse, etoiles fixes scintillantes et deux nappes de meteores
     * dans une direction constante. */
    private static void etoilesFilantes(SkinShader.Texel t, float s, int[] p, float k, SkinShader.Out o) {
        // The seed changes every 1/9 of k.
        int seed = 3701 + (int) (k * 9f);
        float u = SkinFamiliesB.fu(t), v = SkinFamiliesB.fv(t);
        // nebuleuse basse frequence
        float neb = SkinNoise.fbm3(t.x * 0.08f, t.y * 0.08f, t.z * 0.08f, 3, seed);
        int col = SkinNoise.lerpRgb(p[0], p[1], SkinNoise.clamp01(0.35f + neb * 1.2f));
        float glow = 0f; int gc = p[4];
        // etoiles fixes : cellules de 1.5 texel, ~7% allumees
        int cx = SkinNoise.floor(u / 1.5f), cy = SkinNoise.floor(v / 1.5f);
        int ch = SkinNoise.hash(cx, cy, t.part, seed + 1);
        if (SkinNoise.unit(ch) > 0.93f) {
            float sx = u / 1.5f - cx - 0.5f, sy = v / 1.5f - cy - 0.5f;
            if (sx * sx + sy * sy < 0.06f) {
                // ch >>> 29 is 0..7, so the twinkle argument is 1..8.
                float tw = SkinNoise.wave01(s, 1 + (ch >>> 29), SkinNoise.unit(SkinNoise.mix32(ch)));
                col = SkinNoise.lerpRgb(col, p[2], 0.45f + 0.55f * tw);
                glow = (0.2f + 0.5f * tw); gc = p[2];
            }
        }
        // les meteores
        float dx = -0.85f, dy = 0.53f;
        float along = u * dx + v * dy, cross = u * dy - v * dx;
        float m = Math.max(meteors(along, cross, s, 4.5f, 24f, 8f, seed + 2),
                           meteors(along + 7f, cross + 2.2f, s, 5.5f, 30f, 10f, seed + 3));
        if (m > 0.01f) {
            // teinte p[4], tete p[3] aux fortes intensites
            float hot = SkinNoise.smoothstep(0.85f, 1.1f, m);
            int mc = SkinNoise.lerpRgb(p[4], p[3], hot);
            col = SkinNoise.lerpRgb(col, mc, SkinNoise.clamp01(m));
            if (m > glow) { glow = SkinNoise.clamp01(m); gc = mc; }
        }
        o.rgb = col; o.glow = glow; o.glowRgb = gc;
    }

    /** flammes : langues de feu ancrees au bas de la piece, paliers de couleur selon l'intensite,
     * braises qui montent dans la zone froide. */
    private static void flammes(SkinShader.Texel t, float s, int[] p, float k, SkinShader.Out o) {
        float hs = 6f + 4f * k;                      // hauteur des flammes en texels
        float height = SkinFamiliesB.heightAboveBottom(t);
        float uu = SkinFamiliesB.fu(t);
        // The taller flames on these parts must be set before front is computed.
        if (t.part == 5 || t.part == 6) hs *= 1.7f; // flammes plus hautes sur ces pieces
        float q = SkinNoise.fbm3PeriodicY(uu * 0.32f, height * 0.22f - s * 4f, t.part * 1.7f, 4, 2, 3801);
        float tongue = SkinNoise.tri(uu / 2.6f + q * 0.6f) - 0.5f;
        int col, gc; float glow;
        // front falls as height rises. With q = 0 and tongue = 0, the base gives 1 (core) and
        // height = hs/2 gives 0.5 (midtone band). The thresholds must stay in descending order.
        float front = 1f - height / hs + 0.55f * q + 0.3f * tongue;
        if (front > 0.78f) { col = p[3]; glow = 1.0f; gc = SkinNoise.lerpRgb(p[3], p[4], 0.3f); } // coeur
        else if (front > 0.52f) { col = p[2]; glow = 0.8f; gc = SkinNoise.lerpRgb(p[2], p[4], 0.4f); }
        else if (front > 0.26f) { col = p[1]; glow = 0.55f; gc = SkinNoise.lerpRgb(p[1], p[4], 0.5f); }
        else if (front > 0.2f) { col = SkinNoise.scale(p[0], 0.35f); glow = 0f; gc = 0; } // liseré sombre
        else {
            col = p[0]; glow = 0f; gc = p[4];
            col = SkinNoise.add(col, p[1], SkinNoise.clamp01(front + 0.3f) * 0.25f);
            // braises qui montent, motif repete toutes les 6 cellules en hauteur
            int ex = SkinNoise.floor(uu / 1.6f);
            float ey = height / 2.2f - s * 6f;
            int ei = SkinNoise.floor(ey);
            // Embers rise 6 cells per cycle, and the hash uses ei mod 6, so the pattern repeats
            // exactly each cycle.
            int eh = SkinNoise.hash(ex, Math.floorMod(ei, 6), t.part, 3802);
            if (SkinNoise.unit(eh) > 0.90f) {
                float ddx = uu / 1.6f - ex - 0.5f, ddy = ey - ei - 0.5f;
                if (ddx * ddx + ddy * ddy < 0.05f) { col = p[2]; glow = 0.8f; gc = p[4]; }
            }
        }
        o.rgb = col; o.glow = glow; o.glowRgb = gc;
    }
}

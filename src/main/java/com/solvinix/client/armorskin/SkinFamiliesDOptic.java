package com.solvinix.client.armorskin;

import java.util.Map;

/**
 * Familles de peau OPTIQUES :
 *
 *  - «Arc-en-ciel»  : bandes de teinte qui défilent et ondulent sur le
 *                     corps, séparées par de fins interstices.
 *  - «Damier»       : grille de tuiles bicolores qui pivotent tour à
 *                     tour sur l'axe vertical puis horizontal.
 *  - «Spirale»      : spirale en rotation, œil lumineux au centre de face.
 *  - «Kaléidoscope» : secteurs angulaires en rotation, anneaux en
 *                     chevrons et losanges, séparations dessinées en glow.
 *  - «Cœurs»        : trame de cœurs implicites qui pulsent, intérieur
 *                     bicolore avec reflet, halo pendant le battement.
 */
final class SkinFamiliesDOptic {

    private SkinFamiliesDOptic() {}

    static void register(Map<String, SkinFamily> m) {
        m.put("arc_en_ciel", SkinFamiliesDOptic::arcEnCiel);
        m.put("damier", SkinFamiliesDOptic::damier);
        m.put("spirale", SkinFamiliesDOptic::spirale);
        m.put("kaleidoscope", SkinFamiliesDOptic::kaleidoscope);
        m.put("coeurs", SkinFamiliesDOptic::coeurs);
    }

    private static final int BANDS = 7;

    // La partie 5 est l'objet tenu.
    private static boolean item(SkinShader.Texel p) {
        return p.part == 5;
    }

    /** Dérive de teinte d’une bande autour de la teinte de base :
     *  vrai arc-en-ciel spectral si param est au max, dérive douce sinon. */
    private static float bandHue(float x, float h0, float param) {
        // At param above 0.96 hue advances with x, spreading the seven bands over one full turn of
        // the hue circle. Below that, the drift amplitude grows from 0.10 to about 0.82.
        if (param > 0.96f) return h0 + x;
        return h0 + (0.10f + 0.75f * param) * SkinNoise.tri(x);
    }

    private static void arcEnCiel(SkinShader.Texel p, float t, int[] c,
                                  float param, SkinShader.Out o) {
        float u = SkinFamiliesD.fu(p), v = SkinFamiliesD.fv(p);
        // The held item gets a shorter period, 13 against 22, so several bands still fit on it.
        float P = item(p) ? 13f : 22f;
        // Meander sinusoïdal : bandes qui ondulent, uv continu.
        float rip = 0.9f * (float) Math.sin(u * 0.42f + t * 6.2831855f);
        float s = (v + 0.35f * u + rip) / P - t;
        // fract keeps s in [0,1), so bi is 0 to 6 and f is the position inside the band.
        float fs = SkinNoise.fract(s) * BANDS;
        int bi = (int) fs;
        float f = fs - bi;
        float h0 = SkinFamiliesD.hueOf(c[1]);
        // Planchers de saturation et de valeur : évitent les bandes
        // ternes ou sombres sur une base sombre.
        float sat = Math.max(0.35f, SkinFamiliesD.satOf(c[1]));
        float val = Math.max(0.45f, SkinFamiliesD.valOf(c[1]));
        int a = SkinNoise.hsv(bandHue((bi + 0.5f) / BANDS, h0, param), sat, val);
        // b samples one band further, so at f near 1 the colour reaches the next band's a and band
        // edges join without a jump.
        int b = SkinNoise.hsv(bandHue((bi + 1.5f) / BANDS, h0, param), sat, val);
        // Only the last 18 % of each band (f from 0.82 to 1) blends toward the next band.
        int col = SkinNoise.lerpRgb(a, b, SkinNoise.smoothstep(0.82f, 1.0f, f));
        // Légère teinte de la nuance, puis fins interstices (masse)
        // entre les bandes.
        col = SkinNoise.lerpRgb(col, c[3], 0.25f);
        // The band colour is kept before the gap darkening so the halo stays tinted by the band.
        int band = col;
        // The gap peaks at f = 0.91, inside the blend zone.
        float sep = SkinFamiliesD.bump(f - 0.91f, 0.07f);
        col = SkinNoise.lerpRgb(col, c[0], sep * 0.55f);
        // Arête lumineuse oblique.
        float sh = SkinNoise.smoothstep(0.78f, 1.0f,
                SkinNoise.tri((u * 0.7f - v * 0.35f) / 17f + t));
        col = SkinNoise.lerpRgb(col, c[2], sh * 0.30f);
        o.rgb = col;
        // Halo teinté par la bande, renforcé sur l'arête et atténué
        // sur les interstices.
        o.glow = (0.22f + 0.30f * sh) * (1f - sep * 0.8f);
        o.glowRgb = SkinNoise.lerpRgb(band, c[4], 0.35f + 0.4f * sh);
    }

    private static void damier(SkinShader.Texel p, float t, int[] c,
                               float param, SkinShader.Out o) {
        // param 0 gives 2.5-texel tiles and param 1 gives 4.5.
        float S = 2.5f + 2f * param;                // taille de tuile
        float u = SkinFamiliesD.fu(p), v = SkinFamiliesD.fv(p);
        if (item(p)) { S = 2f; u = p.x; v = p.y; }  // objet : coordonnées brutes
        int i = SkinNoise.floor(u / S), j = SkinNoise.floor(v / S);
        float lx = u / S - i - 0.5f, ly = v / S - j - 0.5f;
        int par = (i + j) & 1;
        // Phase : pivot vertical, pause, pivot horizontal, pause ;
        // décalée d'une tuile à l'autre.
        float q = SkinNoise.fract(t - (i * 0.6f + j * 0.9f) * S / 30f);
        float ang, cs;
        boolean vertical;        // axe de rotation
        // q from 0 to 0.22 turns 0 to π, q up to 0.72 turns π to 2π, and cos(2π) = cos(0) = 1, so
        // the rest phase joins the end of the second pivot.
        if (q < 0.22f) {         // pivot vertical (la face défile)
            ang = 3.1415927f * q / 0.22f; vertical = true;
        } else if (q < 0.5f) {   // pause sur le revers
            ang = 3.1415927f; vertical = true;
        } else if (q < 0.72f) {  // pivot horizontal
            ang = 3.1415927f * (1f + (q - 0.5f) / 0.22f); vertical = false;
        } else {                 // pause de face (repos à l'endroit)
            ang = 0f; vertical = false;
        }
        cs = (float) Math.cos(ang);
        float acs = Math.abs(cs);
        float coord = vertical ? lx : ly;
        int front = par == 0 ? c[0] : c[1], back = par == 0 ? c[1] : c[0];
        // The visible tile half-width is |cos|/2. At a quarter turn it shrinks to nothing and the
        // whole cell shows the joint.
        if (Math.abs(coord) > acs * 0.5f) {
            // Hors de la tuile qui s'amincit : le joint.
            float lit = 1f - acs;
            o.rgb = SkinNoise.lerpRgb(c[2], c[4], 0.25f * lit);
            o.glow = 0.25f + 0.5f * lit;
            o.glowRgb = c[4];
            return;
        }
        // A negative cosine means the tile is seen from behind.
        int col = cs >= 0f ? front : back;
        // Chanfrein, et assombrissement selon l'angle de rotation.
        float bevel = 1f + 0.16f * (-lx - ly)
                - 0.10f * SkinNoise.smoothstep(0.38f, 0.5f,
                Math.max(Math.abs(lx), Math.abs(ly)));
        col = SkinNoise.scale(col, bevel * (0.55f + 0.45f * acs));
        // Éclat : le reflet glissant en plein retournement.
        float glint = (1f - acs) * (1f - acs);
        col = SkinNoise.lerpRgb(col, c[3], glint * 0.70f);
        o.rgb = col;
        // Léger halo supplémentaire quand la face visible est la plus claire.
        boolean lightTile = SkinNoise.luma(cs >= 0f ? front : back)
                >= SkinNoise.luma(cs >= 0f ? back : front);
        o.glow = glint * 0.85f + (lightTile ? 0.10f : 0f);
        o.glowRgb = glint > 0.1f ? SkinNoise.lerpRgb(c[3], c[4], 0.5f) : c[4];
    }

    private static void spirale(SkinShader.Texel p, float t, int[] c,
                                float param, SkinShader.Out o) {
        // 1, 2 or 3 arms. param 1 gives 1 + 2 = 3.
        int arms = 1 + (int) (param * 2.99f);
        float lam = item(p) ? 2.6f : 3.4f;
        float a = SkinFamiliesD.faceA(p), b = SkinFamiliesD.faceB(p);
        float r = (float) Math.sqrt(a * a + b * b);
        float th = (float) Math.atan2(b, a);
        // Phase des bras : rayon + angle, qui défile avec le temps.
        float s = r / lam + arms * th / 6.2831855f - 2.0f * t;
        float w = 0.5f + 0.5f * (float) Math.cos(6.2831855f * s);
        float k = SkinNoise.smoothstep(0.38f, 0.62f, w);
        float breathe = SkinNoise.wave01(t, 2, 0f);
        int col = SkinNoise.lerpRgb(c[0], c[1], k);
        float line = SkinFamiliesD.bump(w - 0.5f, 0.12f);   // axe lumineux
        col = SkinNoise.lerpRgb(col, c[2], line * 0.85f);
        // The eye is full up to r = 0.6 and gone past r = 1.6.
        float eye = 1f - SkinNoise.smoothstep(0.6f, 1.6f, r);  // œil central
        col = SkinNoise.lerpRgb(col, c[3], eye);
        o.rgb = col;
        o.glow = k * (0.12f + 0.22f * breathe) * (1f - line)
                + eye * (0.7f + 0.3f * breathe) + line * 0.15f;
        o.glowRgb = eye > 0.3f ? c[3] : c[4];
    }

    private static void kaleidoscope(SkinShader.Texel p, float t, int[] c,
                                     float param, SkinShader.Out o) {
        // 6, 8 or 10 sectors.
        int n = 6 + 2 * (int) (param * 2.99f);
        float a = SkinFamiliesD.faceA(p), b = SkinFamiliesD.faceB(p);
        float RW = item(p) ? 1.6f : 2.8f;
        float r = (float) Math.sqrt(a * a + b * b);
        float wedge = 6.2831855f / n;
        // Rotates by one wedge per unit of t, so the folded pattern repeats at every whole t.
        float th = (float) Math.atan2(b, a) - wedge * t;  // rotation libre
        // f lies in [0, wedge) even for negative angles.
        float f = th - wedge * SkinNoise.floor(th / wedge);
        float fa = Math.abs(f - wedge * 0.5f) / (wedge * 0.5f);   // 0 axe..1 séparation
        float rho = r / RW - 2.0f * t;             // anneaux qui s'éloignent du centre
        int k = SkinNoise.floor(rho);
        float fr = rho - k;
        boolean chevron = (k & 1) == 0;
        // Anneaux pairs en chevrons, impairs en losanges ; chaque
        // segment choisit sa couleur dans la palette.
        float sv = chevron ? (fr + 0.85f * fa) * 1.10f
                           : (Math.abs(fr - 0.5f) * 2f + fa) * 1.05f;
        int si = SkinNoise.floor(sv);
        // Offsets 0 and 2 for the two ring kinds give each ring a different colour order. Only
        // c[0] to c[3] are used here, and c[4] is kept for leads and the hub.
        int li = Math.floorMod(si + (chevron ? 0 : 2), 4);
        float sf = sv - si;
        // Plombs : bords des segments et des anneaux.
        float lead = Math.max(Math.max(SkinFamiliesD.bump(sf, 0.12f),
                SkinFamiliesD.bump(sf - 1f, 0.12f)),
                Math.max(SkinFamiliesD.bump(fr, 0.07f),
                SkinFamiliesD.bump(fr - 1f, 0.07f)));
        int col = SkinNoise.scale(c[li], 0.90f + 0.20f * (1f - fa));   // VITRAIL
        float hub = 1f - SkinNoise.smoothstep(0.5f, 1.3f, r);
        col = SkinNoise.lerpRgb(col, c[4], Math.max(lead * 0.9f, hub));
        o.rgb = col;
        o.glow = 0.06f + lead * 0.7f + hub * 0.8f + (li == 3 ? 0.10f : 0f);
        o.glowRgb = (lead > 0.05f || hub > 0.05f) ? c[4] : c[li];
    }

    // ---- coeurs ----

    /** Courbe implicite du cœur : négative à l'intérieur. */
    private static float heart(float x, float y) {
        float q = x * x + y * y - 1f;
        // (x²+y²−1)³ − x²y³, with lobes toward positive y.
        return q * q * q - x * x * y * y * y;
    }

    private static float peak(float ph, float c, float w) {
        float d = (ph - c) / w;
        return (float) Math.exp(-d * d);
    }

    private static void coeurs(SkinShader.Texel p, float t, int[] c,
                               float param, SkinShader.Out o) {
        // Largeur de cellule : de 5 à 7 selon param.
        float W = 5f + 2f * param;
        boolean it = item(p);
        if (it) W = 3.1f;
        // At param 0 this gives cells of 5 by 4.6.
        float H = W * 0.92f;                       // pas vertical
        float u = SkinFamiliesD.fu(p), v = SkinFamiliesD.fv(p);
        int j = SkinNoise.floor(v / H);
        // On the item every row is shifted by half a cell, not every other one.
        float uo = it ? u + W * 0.5f                      // rangées en quinconce
                      : u + ((j & 1) == 0 ? 0f : W * 0.5f);
        int i = SkinNoise.floor(uo / W);
        float lx = (uo / W - i - 0.5f) * 2f;       // [-1,1]
        float ly = (v / H - j - 0.5f) * 2f;
        // Phase du battement, décalée par rangée et légèrement par cœur.
        float ph = SkinNoise.fract(3f * t - j * 0.08f
                + (SkinNoise.hash01(i, j, 4201) - 0.5f) * 0.05f);
        // Two beats per cycle, at phases 0.14 and 0.32, the second at 0.6 strength. With the 0.17
        // factor the heart grows by at most about 17 %.
        float env = peak(ph, 0.14f, 0.05f) + 0.6f * peak(ph, 0.32f, 0.06f);
        float sc = 0.62f * (1f + 0.17f * env);
        float hx = lx / sc, hy = -ly / sc + 0.15f;
        float outer = heart(hx, hy);
        // The inner shape is 0.8 times the outer one, so points with outer < 0 and inner ≥ 0 form
        // the rim.
        float inner = heart(hx / 0.8f, (hy - 0.06f) / 0.8f);
        // The halo is 1.32 times the heart and only applies outside it.
        float halo = heart(lx / (sc * 1.32f), -ly / (sc * 1.32f) + 0.15f);
        // --- fond : masse et rayures diagonales douces ---
        int col = c[0];
        float stripe = SkinFamiliesD.bump(SkinNoise.fract((u + v) / 2.4f) - 0.5f, 0.18f);
        col = SkinNoise.lerpRgb(col, c[2], stripe * 0.18f);
        float glow = 0f;
        int gc = c[4];
        if (outer < 0f) {
            if (inner < 0f) {                       // intérieur du cœur
                col = SkinNoise.lerpRgb(c[1], c[4], env * 0.25f);
                float sx = hx + 0.48f, sy = hy - 0.50f;        // reflet spéculaire
                float shine = 1f - SkinNoise.smoothstep(0.08f, 0.16f, sx * sx * 1.4f + sy * sy);
                col = SkinNoise.lerpRgb(col, c[3], shine * 0.85f);
                glow = 0.14f + 0.55f * env + shine * 0.20f;
            } else {                                // contour
                col = c[2];
                glow = 0.05f + 0.20f * env;
            }
        } else if (halo < 0f) {
            col = SkinNoise.lerpRgb(col, c[4], env * 0.35f);   // aura voilée
            glow = env * 0.35f;
        }
        o.rgb = col;
        o.glow = glow;
        o.glowRgb = gc;
    }
}

package com.solvinix.client.bomb;

import com.solvinix.client.companion.model.Cube;
import com.solvinix.client.companion.model.Face;
import com.solvinix.client.companion.paint.Painter;
import com.solvinix.client.companion.paint.Texel;

/**
 * Peinture procédurale de la bombe : une rampe de 9 teintes par matière et
 * par palier, ombrage par face, bruit stable et lueurs pour gemmes, verre et
 * étincelle.
 */
final class BombPaint {

    private BombPaint() {}

    // rampes 9 teintes, sombre → clair
    static final int[] COPPER = {0x4A1E10, 0x6A2E18, 0x8A3E20, 0xA44E28, 0xB85A2E, 0xCC6A36, 0xDE7E44, 0xEC9658, 0xF6B47C};
    static final int[] BRASS = {0x592424, 0x724731, 0x9E6947, 0xBF8E55, 0xCEA05A, 0xD7AA5E, 0xE4B763, 0xF7CB6C, 0xFFEB8C};
    static final int[] GOLD = {0x5A3008, 0x7A4A10, 0xA06A14, 0xC88A1E, 0xE0A428, 0xF2BE3A, 0xFAD25A, 0xFFE27A, 0xFFF0A0};
    static final int[] NETHERITE = {0x141116, 0x1C181E, 0x252027, 0x2F2931, 0x3A333C, 0x463E48, 0x544A56, 0x635866, 0x766A78};
    // ceintures et fer du palier 2
    static final int[] SILVER = {0x3A3D42, 0x4E5258, 0x666A71, 0x7E838A, 0x989CA3, 0xB0B4BA, 0xC6CACF, 0xDADDE1, 0xF0F2F4};
    // corps du palier 2
    static final int[] EMERALD_BODY = {0x04381A, 0x075024, 0x0A6A2E, 0x0E8638, 0x14A244, 0x1EBC52, 0x34D466, 0x5CE884, 0x9AF6B4};
    static final int[] IRON = {0x2A2B2E, 0x3A3B3F, 0x4A4C50, 0x5C5E63, 0x6E7176, 0x82858A, 0x96999E, 0xABAEB2, 0xC4C6C9};
    static final int[] FUSE = {0x2A1A10, 0x3A2416, 0x4D301C, 0x5F3C22, 0x704828, 0x82562F, 0x936336, 0xA4713E, 0xB88250};
    // gemmes des paliers 0 et 1
    static final int[] EMERALD = {0x063A1A, 0x0A5226, 0x0E6A32, 0x14843E, 0x1C9E4C, 0x2AB85C, 0x42D070, 0x6AE48C, 0xA4F4B8};
    static final int[] DIAMOND = {0x0A3A48, 0x125A6A, 0x1A7A8C, 0x2898AA, 0x40B4C4, 0x60CCDA, 0x88E0EA, 0xB4F0F6, 0xE4FCFF};
    /**
     * Indexed by power, so power must already be 0..2.
     */
    static final int[] LIGHT = {0xFF9A2E, 0x46F05A, 0x5CFF6E}; // lueur de gemme, verre et étincelle par palier

    static int[] body(int power) { return power == 0 ? COPPER : power == 1 ? GOLD : EMERALD_BODY; }

    static int[] band(int power) { return power == 0 ? BRASS : power == 1 ? GOLD : SILVER; }

    static int[] cogMetal(int power) { return power == 0 ? BRASS : GOLD; }

    static int[] gem(int power) { return power == 2 ? DIAMOND : EMERALD; }

    static void paint(Painter p, BombModel m) {
        for (Cube c : m.model.cubes()) {
            if (c.shared()) continue;
            BombModel.Mat mat = m.mats.get(c);
            // Cubes with no recorded material are left unpainted.
            if (mat == null) continue;
            p.fill(c, t -> shade(t, mat, m.power));
        }
    }

    // ===================================================== cœur du style

    private static int shade(Texel t, BombModel.Mat mat, int power) {
        int light = LIGHT[power];
        return switch (mat) {
            case BODY -> sphere(t, body(power), 1);
            case NECK -> metal(t, band(power), 2);
            case COG -> cog(t, cogMetal(power));
            // At tier 1, band and body are both GOLD. Lift 0 puts the band one step below the
            // neutral level.
            case BAND -> metal(t, band(power), power == 1 ? 0 : 1);
            case IRON -> metal(t, power == 2 ? SILVER : IRON, power == 2 ? 1 : 0);
            case FUSE -> fuse(t);
            case GEM -> { t.glow = light; t.glowA = 0.35f; yield metal(t, gem(power), 2); }
            case GLASS -> glass(t, light);
            case SPARK -> { t.glow = light; t.glowA = 1.0f; yield mix(0xFFFFFF, light, 0.6f); }
        };
    }

    /** Métal : base par face, reflet vertical sur les côtés, arêtes marquées,
     *  bruit stable, puis décalage {@code lift}. */
    private static int metal(Texel t, int[] r, int lift) {
        int w = t.cube.texW(t.face), h = t.cube.texH(t.face);
        int i = t.i, j = t.j;

        // base par face
        int base = switch (t.face) {
            // Fixed light direction: top brightest, bottom darkest, front/left brighter than
            // right/back.
            case TOP -> 6;
            case FRONT, LEFT -> 5;
            case RIGHT, BACK -> 3;
            case BOTTOM -> 1;
        };
        // faces latérales : plus claires en haut, plus sombres en bas
        if (t.face != Face.TOP && t.face != Face.BOTTOM && h > 3)
            base += t.down() < 0.30f ? 1 : (t.down() > 0.75f ? -1 : 0);
        // arêtes : claires sur la première rangée/colonne, sombres sur la dernière
        if (w > 2 && h > 2) {
            // Only on faces at least 3×3, so thin faces are not made entirely of edges.
            if (j == 0 || i == 0) base += 2;
            else if (j == h - 1 || i == w - 1) base -= 2;
        }
        // bruit stable
        float n = rnd(t.u * 61 + t.v * 271);
        base += n > 0.82f ? 1 : (n < 0.14f ? -1 : 0);
        // A lift of 1 is neutral; 0 darkens by one step and 2 brightens by one step.
        base += lift - 1;
        return r[Math.max(0, Math.min(8, base))];
    }

    /** Corps sphérique : base par face, éclairage par hauteur (bandes d'environ
     *  3 blocs autour du centre) et bruit stable. */
    private static int sphere(Texel t, int[] r, int lift) {
        int base = switch (t.face) {
            case TOP -> 6;
            case FRONT, LEFT -> 5;
            case RIGHT, BACK -> 3;
            case BOTTOM -> 1;
        };
        // plus clair vers le haut, plus sombre vers le bas
        base += Math.round((t.y - BombModel.CY) / 3.2f);
        // bruit stable
        float n = rnd(t.u * 61 + t.v * 271);
        base += n > 0.85f ? 1 : (n < 0.12f ? -1 : 0);
        base += lift - 1;
        return r[Math.max(0, Math.min(8, base))];
    }

    /** Engrenage : métal, avec un cercle sombre au centre de la face avant. */
    private static int cog(Texel t, int[] r) {
        int c = metal(t, r, 1);
        if (t.face == Face.FRONT) {
            float dx = t.across() - 0.5f, dy = t.down() - 0.5f;
            float d = (float) Math.sqrt(dx * dx + dy * dy);
            // Inside 0.22 of the face centre, the fixed dark shade replaces the metal colour.
            if (d < 0.22f) return r[2];                // perçage (profond)
        }
        return c;
    }

    /** Mèche : rayures alternées par rangée, côtés droit et arrière plus sombres. */
    private static int fuse(Texel t) {
        // k stays within 2..5: 3 or 5 by row parity, minus 1 on the right and back faces.
        int k = 3 + (t.j % 2 == 0 ? 2 : 0) + (t.face == Face.RIGHT || t.face == Face.BACK ? -1 : 0);
        return FUSE[Math.max(0, Math.min(8, k))];
    }

    /** Verre lumineux : blanc au centre, teinte du palier vers les bords, lueur
     *  plus forte au centre ; un pixel sur trois légèrement assombri. */
    private static int glass(Texel t, int light) {
        float dx = t.across() - 0.5f, dy = t.down() - 0.5f;
        // Multiplied by 1.6 so d saturates at about 0.63 from the centre, before the corners
        // (about 0.71).
        float d = Math.min(1f, (float) Math.sqrt(dx * dx + dy * dy) * 1.6f);
        t.glow = light;
        // Glow strength runs from 0.95 at the centre to 0.60 at the edges.
        t.glowA = 0.95f - 0.35f * d;
        int c = mix(0xFFFFFF, light, 0.25f + 0.55f * d);
        return (t.i + t.j) % 3 == 0 ? mix(c, 0x000000, 0.15f) : c;
    }

    // ======================================================== helpers

    static int mix(int a, int b, float k) {
        int ar = (a >> 16) & 255, ag = (a >> 8) & 255, ab = a & 255;
        int br = (b >> 16) & 255, bg = (b >> 8) & 255, bb = b & 255;
        // Per-channel linear blend for k in 0..1. The alpha byte of the result is always 0.
        return (Math.round(ar + (br - ar) * k) << 16)
                | (Math.round(ag + (bg - ag) * k) << 8)
                | Math.round(ab + (bb - ab) * k);
    }

    /** Hash entier stable ramené dans [0, 1]. */
    private static float rnd(int seed) {
        int x = seed * 0x9E3779B1;
        x ^= x >>> 15;
        x *= 0x85EBCA77;
        x ^= x >>> 13;
        // Only the low 16 bits are used, giving 0..1 inclusive.
        return (x & 0xFFFF) / 65535f;
    }
}

package com.solvinix.client.companion.species;

import com.solvinix.client.armorskin.SkinNoise;
import com.solvinix.client.companion.model.Cube;
import com.solvinix.client.companion.model.Face;
import com.solvinix.client.companion.model.Part;
import com.solvinix.client.companion.model.Pose;
import com.solvinix.client.companion.paint.Col;
import com.solvinix.client.companion.paint.Mat;
import com.solvinix.client.companion.paint.Painter;
import com.solvinix.client.companion.paint.PixelPainter;
import com.solvinix.client.companion.paint.Texel;

import java.util.Map;

/**
 * Shared V6 building blocks for the bébé families: gem materials, doll eyes,
 * lids, gem/moss/speckle fills, glowing cracks, a slumber pose and
 * palette-derived materials.
 */
final class BebesV6 {
    private BebesV6() {}

    // ---- materials -------------------------------------------------------

    /** An eye-kind material built from the given tones. */
    static Mat gem(String n, int... t) { return new Mat(n, Mat.Kind.EYE, t); }

    // ---- paint macros ----------------------------------------------------

    /** A pair of doll eyes: glint, iris and a darker iris shade, the two eyes
     *  stamped as mirror images of each other. */
    static void eyes(PixelPainter x, Cube c, Face f, int iR, int iL, int j, int iris) {
        Map<Character, Integer> pal = PixelPainter.pal(
                'H', Col.mix(iris, 0xFFFFFF, 0.82f), 'I', iris,
                'd', Col.shade(iris, 0.6f));
        x.stamp(c, f, iR, j, new String[]{"HI", "dI"}, pal);
        // The left eye's columns are swapped so it mirrors the right eye.
        x.stamp(c, f, iL, j, new String[]{"IH", "Id"}, pal);
    }

    /** Paints each eye's upper and lower lid in skin tones and its pupil in a
     *  darkened iris colour. */
    static void lids(Painter p, PixelPainter x, Mat skin, int iris, VanillaSpecies.Eye... es) {
        // Example: iris 0x2E90D8 is shaded to 22%, then mixed 60% toward near-black.
        int pupil = Col.mix(Col.shade(iris, 0.22f), 0x0A080C, 0.6f);
        for (VanillaSpecies.Eye e : es) {
            p.fill(e.upperCube, t -> x.c(skin, t));
            p.fill(e.lowerCube, t -> x.c(skin, t, -1));
            p.fill(e.pupilCube, t -> pupil);
        }
    }

    /**
     * Fill a vertical "polished gem": top face brightest, bottom face dim,
     * sides from {@link PixelPainter#index} with lit left column and top row
     * and a darker right column. The top and part of the sides glow.
     */
    static int gem(PixelPainter x, Mat m, Texel t, int glowRgb, float glowA) {
        int idx;
        if (t.face == Face.TOP) idx = 4;
        else if (t.face == Face.BOTTOM) idx = 1;
        else {
            int w = (int) Math.ceil(t.fw - 0.001f);
            idx = x.index(m, t, 0);
            // Ceil with a small epsilon keeps a width of 1.0000001 at 1, not 2. The right column
            // only darkens when w > 1, so a one-column face is only brightened.
            if (t.i == 0) idx++; else if (w > 1 && t.i == w - 1) idx--;   // bezel columns
            if (t.j == 0) idx++;                                           // top-row glint
        }
        // Tones run 0 to 4, and the adjustments above can push idx one or two steps past either
        // end.
        idx = Math.max(0, Math.min(4, idx));
        // A glowA of 0 turns glow off. Side texels glow only where down() < 0.55, and at 70% of
        // the top face's strength.
        if (glowA > 0f && (t.face == Face.TOP
                || (t.side() && t.down() < 0.55f))) {
            t.glow = glowRgb;
            t.glowA = t.face == Face.TOP ? glowA : glowA * 0.7f;
        }
        return m.tone(idx);
    }

    /** Fill a mossy face: jagged edge, then the material's shifted tone. */
    static int moss(PixelPainter x, Mat m, Texel t, int shift) {
        x.jag(t, 1);
        return x.c(m, t, shift);
    }

    /** Sparse scatter of one-step darker or lighter texels, keyed by {@code salt}. */
    static int speckle(Mat m, Texel t, int idx, int salt) {
        int h = SkinNoise.hash(t.u, t.v, salt);
        // Low five bits zero gives 1 texel in 32 darker. The lighter test needs a value 9 (low
        // five bits nonzero), so it never overlaps the darker case and hits about 1 texel in 64.
        if ((h & 0x1F) == 0) idx--;        // a darker spot
        else if ((h & 0x3F) == 9) idx++;   // a lighter spot
        return m.tone(Math.max(0, Math.min(4, idx)));
    }

    /**
     * Stamp a crack pattern onto a face and make it glow: {@code '#'} is the
     * bright core, {@code '+'} the fainter rim.
     */
    static void cracks(PixelPainter x, Cube c, Face f, int i0, int j0, String[] rows,
                       int core, int rim, int glowRgb) {
        x.stamp(c, f, i0, j0, rows, PixelPainter.pal('#', core, '+', rim));
        for (int j = 0; j < rows.length; j++)
            for (int i = 0; i < rows[j].length(); i++) {
                char ch = rows[j].charAt(i);
                // Any character other than '#' or '+' is stamped but gets no glow.
                if (ch == '#') x.glow(c, f, i0 + i, j0 + j, glowRgb, 0.9f);
                else if (ch == '+') x.glow(c, f, i0 + i, j0 + j, glowRgb, 0.35f);
            }
    }

    // ---- motion macros ---------------------------------------------------

    /** Slumber, shared by every bébé: the body bows forward, the head slumps to
     *  one side and the little arms swing back, all scaled by {@code w}. */
    static void slumber(Pose p, Part body, Part head, Part armR, Part armL, float w) {
        p.rotX(body, (float) Math.toRadians(6) * w).rotZ(head, (float) Math.toRadians(7) * w);
        p.rotX(armR, (float) Math.toRadians(-20) * w).rotX(armL, (float) Math.toRadians(-20) * w);
    }

    // ---- palette slots ---------------------------------------------------

    /** A palette slot's packed colour, or {@code dflt} if it is missing or unset. */
    static int pal(int[] pal, int i, int dflt) {
        // Zero counts as unset, so pure black can never come from a palette slot.
        return pal != null && pal.length > i && pal[i] != 0 ? pal[i] : dflt;
    }

    /** A material derived from a palette slot, falling back to {@code dflt}
     *  when the slot is missing or unset. */
    static Mat derived(String n, Mat.Kind k, int[] pal, int i, int dflt) {
        int c = pal != null && pal.length > i && pal[i] != 0 ? pal[i] : dflt;
        return Mat.derived(n, k, c);
    }
}

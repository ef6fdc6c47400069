package com.solvinix.client.companion.paint;

/**
 * Decoration library: the small shapes that turn a bald panel into a face, eyes, noses, mouths, plus
 * the hardware details for hard surfaces. All take the {@link FaceCanvas} so they compose over the
 * procedural base.
 */
public final class Decals {
    private Decals() {}

    /**
     * A drawn eye: dark ink rim, a vertical gradient iris that lightens toward the bottom, a slightly
     * lowered pupil, a specular glint and a smaller secondary glint. Both glints swap sides with
     * {@code mirror} so a pair looks symmetric. On a dark background a lighter plate is drawn under
     * the eye first.
     */
    public static void eye(FaceCanvas f, float cx, float cy, float ew, float eh, int iris, boolean mirror) {
        float rx = ew / 2f, ry = eh / 2f;
        // px sizes the rim, the plate margin, the lid thickening and the glints.
        float px = f.px();
        int rim = Col.ink(iris);
        int top = Col.mix(Col.scale(iris, 0.62f), rim, 0.18f);
        int bottom = Col.mix(iris, 0xFFFFFF, 0.38f);
        int pupil = Col.mix(Col.scale(iris, 0.18f), 0x0A0610, 0.6f);

        // Sit the socket on a brighter plate so it isn't painted straight onto a dark area.
        int under = f.get(Math.min(f.tw - 1, Math.max(0, (int) (cx * f.density))),
                Math.min(f.th - 1, Math.max(0, (int) (cy * f.density))));
        // The sample point is clamped into the texture, so an eye centred off the canvas reads an
        // edge texel. The mask drops alpha before luma and mix.
        if (Col.luma(under & 0xFFFFFF) < 0.30f) {
            // Drawn before the eye loop so the eye paints over it. It is one px larger on each
            // radius and a quarter px lower.
            f.ellipse(cx, cy + px * 0.25f, rx + px, ry + px, Col.mix(under & 0xFFFFFF, 0xFFFFFF, 0.38f));
        }

        float hx = mirror ? 1f : -1f; // glint side, swapped for the mirrored eye

        for (int j = 0; j < f.th; j++) {
            float sy = f.ct(j);
            float dy = (sy - cy) / ry;
            // Rejects whole rows outside the outer ellipse before the column loop.
            if (dy * dy > 1f) continue;
            for (int i = 0; i < f.tw; i++) {
                float sx = f.cs(i);
                float dx = (sx - cx) / rx;
                if (dx * dx + dy * dy > 1f) continue;

                // Dark rim a texel in from the boundary.
                float irx = rx - px, iry = ry - px;
                // For rows in the upper part (dy < -0.2), the inner ellipse's centre drops half a
                // px and its height shrinks, so the rim is thicker along the top lid. Math.max
                // keeps each divisor at least px, which stops tiny eyes dividing by zero or a
                // negative radius.
                float ody = (sy - cy - (dy < -0.2f ? px * 0.5f : 0f)) / Math.max(px, iry - (dy < -0.2f ? px * 0.5f : 0f));
                float odx = (sx - cx) / Math.max(px, irx);
                int c;
                if (odx * odx + ody * ody > 1f) {
                    c = rim;
                } else {
                    float g = (dy + 1f) / 2f; // 0 top, 1 bottom
                    // The mix weight runs from 0.1 at the top to 1.0 at the bottom; at g = 0.5 it
                    // is 0.325.
                    c = Col.mix(top, bottom, g * g * 0.9f + 0.1f);
                    float pdx = (sx - cx) / (rx * 0.44f);
                    // The pupil is lowered by 6% of eh, with radii of 44% of rx and 48% of ry.
                    float pdy = (sy - cy - eh * 0.06f) / (ry * 0.48f);
                    if (pdx * pdx + pdy * pdy <= 1f) c = pupil;
                }
                f.blend(i, j, c, 1f);
            }
        }

        // Upper specular glint, and a smaller lower secondary on the opposite side.
        int white = 0xFFFFFF;
        float bx = cx + hx * rx * 0.34f, by = cy - ry * 0.36f;
        f.ellipse(bx, by, Math.max(px * 0.8f, rx * 0.36f), Math.max(px * 0.8f, ry * 0.30f), white);
        // The secondary glint sits on the side opposite hx and below centre, so it mirrors with
        // the main glint.
        float sx = cx - hx * rx * 0.36f, sy = cy + ry * 0.42f;
        f.ellipse(sx, sy, px * 0.55f, px * 0.55f, Col.mix(white, bottom, 0.15f));
    }

    /** Convenience: non-mirrored {@link #eye(FaceCanvas, float, float, float, float, int, boolean)}. */
    public static void eye(FaceCanvas f, float cx, float cy, float ew, float eh, int iris) {
        eye(f, cx, cy, ew, eh, iris, false);
    }

    /** A closed/shut eye: a single soft relaxed arc, no iris or glint. */
    public static void closedEye(FaceCanvas f, float cx, float cy, float ew, int ink) {
        f.arc(cx, cy - ew * 0.10f, ew * 0.95f, ew * 0.28f, f.px() * 1.1f, ink);
    }

    /** A "happy/laughing" eye: upward crescent smile-squint. */
    public static void happyEye(FaceCanvas f, float cx, float cy, float ew, int ink) {
        // Negative sagitta bows the arc upward.
        f.arc(cx, cy + ew * 0.18f, ew * 0.95f, -ew * 0.38f, f.px() * 1.1f, ink);
    }

    /** Soft cheek blush: a faint warm ellipse. */
    public static void blush(FaceCanvas f, float cx, float cy, float rx, float ry, int rgb, float a) {
        f.softEllipse(cx, cy, rx, ry, rgb, a);
    }

    /**
     * A small simple nose: a tapering wedge with a small bright highlight.
     * @param nw overall width in body px
     * @param nh height in body px
     */
    public static void nose(FaceCanvas f, float cx, float cy, float nw, float nh, int rgb) {
        // A wedge widest at cy, tapering to a quarter of its width at cy + nh.
        float px = f.px();
        for (int j = 0; j < f.th; j++) {
            float t = f.ct(j) - cy;            // 0 at the wide top, nh at the narrow end
            // With nh of zero, only a row exactly at cy passes, and t / nh is NaN there, so
            // nothing is drawn.
            if (t < 0f || t > nh) continue;
            // Example with nw = 4, px = 1: the half width is 2.25 at the top row and 0.75 at the
            // narrow end.
            float half = nw / 2f * (1f - 0.75f * (t / nh)) + px * 0.25f;
            for (int i = 0; i < f.tw; i++) {
                float s = f.cs(i) - cx;
                if (Math.abs(s) <= half) f.blend(i, j, rgb, 1f);
            }
        }
        // One small bright catchlight near the top.
        f.ellipse(cx - nw * 0.2f, cy + px * 0.5f, px * 0.5f, px * 0.5f, Col.mix(rgb, 0xFFFFFF, 0.45f));
    }

    /** A feline "ω" mouth: two small arcs meeting, offset either side of a vertical centre nub. */
    public static void catMouth(FaceCanvas f, float cx, float cy, float mw, int ink) {
        float px = f.px();
        f.line(cx, cy - px * 0.6f, cx, cy, px, ink);                 // nub
        f.arc(cx - mw / 4f, cy, mw / 2f, mw * 0.18f, px, ink);       // left lobe
        f.arc(cx + mw / 4f, cy, mw / 2f, mw * 0.18f, px, ink);       // right lobe
    }

    /** A small gentle smile "⌣" (open toward +y). */
    public static void smile(FaceCanvas f, float cx, float cy, float mw, int ink) {
        f.arc(cx, cy, mw, mw * 0.22f, f.px(), ink);
    }

    /**
     * An open mouth: a filled lower half-ellipse in {@code ink} below {@code cy}, with a lighter
     * tongue near its base ({@code mh} in body px).
     */
    public static void openMouth(FaceCanvas f, float cx, float cy, float mw, float mh, int ink) {
        f.paint((s, t, argb) -> {
            float dx = (s - cx) / (mw / 2f), dy = (t - cy) / mh;
            if (dy < 0f || dy > 1f) return argb;              // below the lip line only
            if (dx * dx + dy * dy > 1f) return argb;          // outside the open oval
            // The tongue is an ellipse centred at dy 0.8 with radii 0.6 and 0.45 in mouth units,
            // clipped by the outer oval.
            float sx = dx / 0.6f, sy = (dy - 0.8f) / 0.45f;
            // Forces full alpha, since ink and the tongue colour are plain RGB.
            return 0xFF000000 | (sx * sx + sy * sy <= 1f ? 0xF0708A : ink); // lighter tongue at the base
        });
    }

    // ------------------------------------------------------------------ hard-surface detail

    /** A panel rivet: a small dome with a shadow and a glint. */
    public static void rivet(FaceCanvas f, float cx, float cy, float r, int base) {
        float px = f.px();
        // The shadow goes first, offset half a px down and right, so the dome covers all of it
        // except a crescent.
        f.ellipse(cx + px * 0.5f, cy + px * 0.5f, r, r, Col.shade(base, 0.6f)); // shadow
        f.ellipse(cx, cy, r, r, Col.mix(base, 0xFFFFFF, 0.25f));
        f.ellipse(cx - r * 0.35f, cy - r * 0.35f, px * 0.5f, px * 0.5f, 0xFFFFFF); // glint
    }

    /** A seam/recess line: a dark channel with an offset highlight line. */
    public static void seam(FaceCanvas f, float x0, float y0, float x1, float y1, int base) {
        float px = f.px();
        f.line(x0, y0, x1, y1, px, Col.shade(base, 0.55f));
        // The highlight is offset down and right of the channel, thinner, and blended at 0.7.
        f.line(x0 + px * 0.6f, y0 + px, x1 + px * 0.6f, y1 + px, px * 0.8f, Col.mix(base, 0xFFFFFF, 0.30f), 0.7f);
    }

    /**
     * An inner-ear triangle pointing up from the ear base. {@code cx} is the ear centre, {@code by}
     * the base y, {@code ew} the full base width, {@code eh} the height it tapers over.
     */
    public static void earInside(FaceCanvas f, float cx, float by, float ew, float eh, int rgb) {
        for (int j = 0; j < f.th; j++) {
            float t = by - f.ct(j); // height above the base
            if (t < 0f || t > eh) continue;
            // The half width is ew/2 at the base and falls to 0 at height eh. With eh of zero, the
            // division gives NaN and no texel passes.
            float half = ew / 2f * (1f - t / eh); // widest at the base, point at the tip
            for (int i = 0; i < f.tw; i++) {
                if (Math.abs(f.cs(i) - cx) <= half) f.blend(i, j, rgb, 1f);
            }
        }
    }

}

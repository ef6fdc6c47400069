package com.solvinix.client.hud;

import com.solvinix.client.Hud;
import com.solvinix.client.RankIcons;
import com.solvinix.social.RankGlyphs;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Grade medal drawn from code in a 32×32 art space: two ribbons below, a dark outline
 * disc, a shaded rim, an inner well with a gradient, a small glint, and the phase's rank
 * icon on top. The ultimate tier gets gold ribbons and sparkles. Everything is scaled by
 * size/32 around the medal centre (16,14).
 */
public final class GradeMedal {
    private GradeMedal() {
    }

    /** medal centre in 32×32 art space, rim radius and well radius */
    private static final int MX = 16, MY = 14, R = 13, R2 = 10;
    /** outline colour */
    private static final int DARK = 0xFF0A0C10;

    // -- row half-widths of the circular shapes, one entry per row -----------------

    /** outline disc, radius R + 1 */
    private static final int[] OUTER = new int[2 * R + 3];
    /** rim disc, radius R */
    private static final int[] RING = new int[2 * R + 1];
    /** well, radius R2 */
    private static final int[] WELL = new int[2 * R2 + 1];
    /** well interior, radius R2 - 1 */
    private static final int[] WELL_IN = new int[2 * R2 + 1 - 2];

    /** Fills the half-width tables. */
    private static void buildMasks() {
        for (int dy = -R - 1; dy <= R + 1; dy++) {
            // The 0.3 bias widens rows whose root is just under a whole number: for dy = 7,
            // sqrt(120) = 10.95 becomes 11 rather than 10.
            OUTER[dy + R + 1] = (int) (Math.sqrt(Math.max(0, (R + 1) * (R + 1) - dy * dy)) + 0.3);
        }
        for (int dy = -R; dy <= R; dy++) {
            RING[dy + R] = (int) (Math.sqrt(Math.max(0, R * R - dy * dy)) + 0.3);
        }
        for (int dy = -R2; dy <= R2; dy++) {
            WELL[dy + R2] = (int) (Math.sqrt(Math.max(0, R2 * R2 - dy * dy)) + 0.3);
        }
        for (int dy = -R2 + 1; dy <= R2 - 1; dy++) {
            // 81 is (R2 - 1)², the well interior radius of 9.
            WELL_IN[dy + R2 - 1] = (int) (Math.sqrt(Math.max(0, 81 - dy * dy)) + 0.3);
        }
    }

    static {
        // Static initialisers run in order of appearance, so the tables must be declared above
        // this block.
        buildMasks();
    }

    // -- batched-fill context: the task reads these fields, set immediately before
    // the drawManaged call and cleared right after
    private static GuiGraphics cg;
    private static int cx, cy;
    private static int cBase;
    private static float ck;
    private static float cAlpha;
    private static boolean cTop;
    private static final Runnable FILLS;

    static {
        FILLS = GradeMedal::fills;
    }

    /**
     * Draw the medal at (x, y) with the given size, then the phase's rank icon over it.
     *
     * @param top ultimate tier — gold ribbons and sparkles
     */
    public static void draw(final GuiGraphics g, final int x, final int y, final int size,
            final int phase, final int rgb, final boolean top, final float alpha) {
        if (alpha <= 0.02f || size <= 0) return;
        // Example: size 48 gives k = 1.5.
        final float k = size / 32f;
        cg = g;
        cx = x;
        cy = y;
        ck = k;
        // The medal colour is forced opaque; translucency comes only from alpha.
        cBase = 0xFF000000 | (rgb & 0xFFFFFF);
        cTop = top;
        cAlpha = alpha;
        g.drawManaged(FILLS);
        cg = null;
        // icon with the same translucency, placed on the medal centre
        final int es = Math.round(16f * k);
        g.setColor(1f, 1f, 1f, alpha);
        RankIcons.draw(g, RankGlyphs.phase(phase),
                x + Math.round(8f * k), y + Math.round(6f * k), es);
        // Reset so later draws are not tinted by the medal's alpha.
        g.setColor(1f, 1f, 1f, 1f);
    }

    private static void fills() {
        final GuiGraphics g = cg;
        final int base = cBase;
        final boolean top = cTop;
        final float alpha = cAlpha;
        g.pose().pushPose();
        // Translate then scale: art coordinates are multiplied by k, then offset by (x, y). The
        // pop at the end restores the pose.
        g.pose().translate(cx, cy, 0f);
        g.pose().scale(ck, ck, 1f);
        // ---- two ribbons spreading downward, outlined, with a shaded outer edge
        final int rib = top ? 0xFFC02848 : Hud.darken(base, 0.20f);
        final int rib2 = top ? 0xFF701528 : Hud.darken(base, 0.50f);
        for (int yy = 20; yy < 31; yy++) {
            // Spread grows with depth: row 30 gives round(3.5) = 4, so the ribbons start at x 4
            // and x 22.
            final int d = Math.round((yy - 20) * 0.35f);
            final int l = 8 - d, r = 18 + d;
            // Ribbons are drawn before the discs so the outline covers their upper rows, which
            // overlap the disc down to row 28.
            g.fill(l - 1, yy, l + 7, yy + 1, scaleAlpha(DARK, alpha));
            g.fill(l, yy, l + 6, yy + 1, scaleAlpha(rib, alpha));
            g.fill(l, yy, l + 1, yy + 1, scaleAlpha(rib2, alpha));
            g.fill(r - 1, yy, r + 7, yy + 1, scaleAlpha(DARK, alpha));
            g.fill(r, yy, r + 6, yy + 1, scaleAlpha(rib, alpha));
            g.fill(r + 5, yy, r + 6, yy + 1, scaleAlpha(rib2, alpha));
        }
        // ---- outline disc
        for (int i = 0; i < OUTER.length; i++) {
            final int hw = OUTER[i];
            final int dy = i - R - 1;
            // Each row spans 16 - hw to 16 + hw, 2 * hw pixels, symmetric about x = 16.
            if (hw > 0) g.fill(16 - hw, 14 + dy, 16 + hw, 14 + dy + 1, scaleAlpha(DARK, alpha));
        }
        // ---- rim: lighter at the top, darker at the bottom
        for (int i = 0; i < RING.length; i++) {
            final int hw = RING[i];
            final int dy = i - R;
            // t runs from 0 at the top row to 1 at the bottom; the top half is lightened up to 45
            // % and the bottom half darkened up to 45 %, with no change at the middle.
            final float t = (dy + R) / (2f * R);
            final int col = t < 0.5f ? Hud.lighten(base, 0.45f * (0.5f - t) * 2f)
                    : Hud.darken(base, 0.45f * (t - 0.5f) * 2f);
            g.fill(16 - hw, 14 + dy, 16 + hw, 14 + dy + 1, scaleAlpha(col, alpha));
        }
        // ---- inner well with a dark edge, then a vertical gradient inside
        for (int i = 0; i < WELL.length; i++) {
            final int hw = WELL[i];
            final int dy = i - R2;
            g.fill(16 - hw, 14 + dy, 16 + hw, 14 + dy + 1, scaleAlpha(Math.abs(dy) == R2 ? DARK : 0xFF1A2030,
                    alpha));
        }
        for (int i = 0; i < WELL_IN.length; i++) {
            final int hw = WELL_IN[i];
            final int dy = i - R2 + 1;
            // t runs from 0.05 at the top interior row to 0.95 at the bottom one.
            final float t = (dy + R2) / (2f * R2);
            g.fill(16 - hw, 14 + dy, 16 + hw, 14 + dy + 1, scaleAlpha(mix(0x232A3C, 0x141822, t), alpha));
        }
        // ---- top-left glint
        g.fill(9, 3, 13, 4, scaleAlpha(Hud.lighten(base, 0.80f), alpha));
        g.fill(7, 4, 9, 5, scaleAlpha(Hud.lighten(base, 0.70f), alpha));
        // ---- ultimate sparkles
        if (top) {
            sparkle(g, 27, 2, alpha);
            sparkle(g, 3, 8, alpha);
            sparkle(g, 28, 19, alpha);
        }
        g.pose().popPose();
    }

    /** A small white plus-shaped sparkle. */
    private static void sparkle(final GuiGraphics g, final int sx, final int sy, final float alpha) {
        g.fill(sx, sy - 1, sx + 1, sy + 2, scaleAlpha(0xFFFFFFFF, alpha));
        g.fill(sx - 1, sy, sx + 2, sy + 1, scaleAlpha(0xFFFFFFFF, alpha));
    }

    // -- helpers ----------------------------------------------------------------

    private static int scaleAlpha(final int argb, final float k) {
        // Scales the existing alpha byte: 0xFF at k = 0.5 gives 127.
        final int a = (int) (((argb >>> 24) & 0xFF) * k);
        return (a << 24) | (argb & 0xFFFFFF);
    }

    private static int mix(final int c1, final int c2, final float t) {
        // Linear blend per channel: t = 0 gives c1, t = 1 gives c2; the inputs' alpha bytes are
        // ignored and the result is opaque.
        final int r = (int) (((c1 >> 16) & 255) + (((c2 >> 16) & 255) - ((c1 >> 16) & 255)) * t);
        final int gg = (int) (((c1 >> 8) & 255) + (((c2 >> 8) & 255) - ((c1 >> 8) & 255)) * t);
        final int b = (int) ((c1 & 255) + ((c2 & 255) - (c1 & 255)) * t);
        return 0xFF000000 | (r << 16) | (gg << 8) | b;
    }
}

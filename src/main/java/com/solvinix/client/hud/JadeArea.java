package com.solvinix.client.hud;

import net.minecraft.client.Minecraft;

/**
 * Keeps Jade tooltips and the top HUD band out of each other's way: tooltips are pushed
 * below the band, and the last drawn tooltip rectangle is remembered briefly so other
 * HUD parts can move below it.
 */
public final class JadeArea {
    private JadeArea() {
    }

    /** Space left between the band and a pushed tooltip. */
    private static final int GAP = 2;

    /** How long a recorded tooltip rectangle stays valid. */
    private static final long KEEP_NS = 150_000_000L;
    // The band rectangle, set through band(…) at its layout sites.
    private static boolean bandShown;
    private static int bandX0, bandX1, bandBottom;

    static void band(final boolean shown, final int x0, final int x1, final int bottom) {
        bandShown = shown;
        bandX0 = x0;
        bandX1 = x1;
        bandBottom = bottom;
    }

    /**
     * Halved from Long.MIN_VALUE so that before any tooltip is recorded the age test reads far
     * past KEEP_NS without overflowing.
     */
    private static long jadeAt = Long.MIN_VALUE >> 1;

    /**
     * The y a tooltip should be drawn at, given its natural position and size: below the
     * band when it would overlap it, else unchanged.
     */
    public static int place(final int x, final int y, final int w, final int h) {
        // The band mirrors are refreshed for the current scaled width before the overlap test.
        Popups.updateBand(Minecraft.getInstance().getWindow().getGuiScaledWidth());
        // Half-open overlap: a tooltip that only touches the band's left or right edge is left in
        // place; only y moves, never x.
        if (bandShown && x + w > bandX0 && x < bandX1 && y < bandBottom) return bandBottom + GAP;
        return y;
    }

    /** Record a tooltip's drawn rectangle. */
    public static void drawn(final int x, final int y, final int w, final int h) {
        jadeX0 = x;
        jadeX1 = x + w;
        jadeBottom = y + h;
        jadeAt = System.nanoTime();
    }

    private static int jadeX0, jadeX1, jadeBottom;

    /**
     * The bottom edge of the last recorded tooltip rectangle if it is recent (within
     * {@link #KEEP_NS}) and horizontally overlaps [x0, x1), else {@code 0}.
     */
    static int bottomOver(final int x0, final int x1) {
        if (System.nanoTime() - jadeAt > KEEP_NS) return 0;
        if (jadeX1 <= x0 || jadeX0 >= x1) return 0;   // no overlap
        return jadeBottom;
    }
}

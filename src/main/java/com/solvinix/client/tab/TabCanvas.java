package com.solvinix.client.tab;

/**
 * The renderer's drawing surface. {@link #text} shapes a string into an
 * opaque handle that {@link #draw} understands.
 */
public interface TabCanvas {
    /** Width reserved for a role glyph. */
    int ROLE_W = 10;

    /** A shaped run carrying its own font: {@code true} = the mini font. */
    Object text(boolean mini, String s);

    /** Advance of the text as {@link #text} would shape it. */
    int width(boolean mini, String s);

    /** The glyph of a staff rank, as a drawable handle. */
    Object roleGlyph(com.solvinix.data.StaffRank role);

    /**
     * Unlike draw(), the alpha byte of argb is used as given.
     */
    void fill(int x1, int y1, int x2, int y2, int argb);

    /** Draws a handle from {@link #text}, {@link #roleGlyph} or {@link #icon}
     *  in the given colour, made opaque. */
    void draw(Object text, int x, int y, int rgb, boolean shadow);

    /** 8x8 player face. */
    void head(Object skin, int x, int y);

    /** 8x8 voice sprite (VoicePastille numbering). */
    void voice(int sprite, int x, int y);

    /** The glyph for an icon, or null when there is none. {@link #iconWidth}
     *  is its advance. */
    default Object icon(com.solvinix.social.RankGlyphs.Icon icon) { return null; }
    /**
     * Advance assumed for a handle of unknown kind, and the same fallback GuiTabCanvas uses.
     */
    default int iconWidth(Object icon) { return 9; }

    /** Mic indicator from {@code VoiceState.flags}, the talk amount and the
     *  voice level. */
    default void mic(int flags, float amount, float level, int x, int y, long now) {}

    /** Selects the mic style for the following {@link #mic} calls. */
    default void micPhase(int phase) {}

    /** The gradient name as a draw handle, or null when there is none. */
    default Object animatedName(String name, int[] palette) { return null; }

    /** Draws an {@link #animatedName} handle, its colours phased by {@code now}. */
    default void drawAnimated(Object name, int x, int y, long now) {}

    /** The title bar art. */
    default void titleImage(int x, int y, int w, int h) {}

    /** The footer art. */
    default void footerImage(int x, int y, int w, int h) {}

    /** Pulses drawn over the laid-out rows. */
    default void flights(TabModel m, TabLayout l) {}

    /** The column background; a flat fill unless overridden. */
    default void slate(int x1, int y1, int x2, int y2) {
        // The alpha byte is FF, so the column is fully covered before rows are drawn over it.
        fill(x1, y1, x2, y2, 0xFF1C2027);
    }

}

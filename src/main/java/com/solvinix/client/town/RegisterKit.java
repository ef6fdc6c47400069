package com.solvinix.client.town;

import com.solvinix.client.Hud;
import com.solvinix.client.carnet.CarnetUi;
import com.solvinix.client.theme.ThemeScope;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.FormattedCharSequence;

/**
 * <p>Shared drawing helpers for the register panes. It does two things:</p>
 *
 * <ul>
 *   <li>it hit-tests: every widget a frame draws is registered in a flat table,
 *       and the mouse handlers <i>query</i> that table instead of re-deriving a
 *       position.</li>
 *   <li>it paints the common widgets: buttons, sections, chips, pills, bars,
 *       stamps and frames.</li>
 * </ul>
 */
final class RegisterKit {

    // ===== the one button ==================================================

    /** Height of every button. */
    static final int BH = 13;

    // ===== the ink palette =================================================

    static final int GREEN_F = 0xFF5FBF4A, GREEN_T = 0xFF2E7D3A;
    static final int OCRE_F  = 0xFFC9A227, OCRE_T  = 0xFF8A5A00;
    static final int RED     = 0xFFB0302A, BLUE_F  = 0xFF4A6FA5;
    static final int BLUE_T  = 0xFF3E5F8F, VIOLET_F = 0xFF8A4FA0;
    static final int VIOLET_T = 0xFF6E3A84;

    /** How a button is painted. */
    static final int B_NORMAL = 0, B_SELECTED = 1, B_DISABLED = 2, B_DANGER = 3;

    // ===== the hit table ===================================================

    private static final int HMAX = 256;
    /**
     * These are parallel arrays: only indices below n are valid this frame, up to HMAX entries.
     */
    final int[] x1 = new int[HMAX], y1 = new int[HMAX];
    final int[] x2 = new int[HMAX], y2 = new int[HMAX];
    final int[] act = new int[HMAX], arg = new int[HMAX];
    int n;

    Font font;
    int mx, my;
    /** null unless the hovered widget has something to say. */
    String tip;

    /**
     * Call this once per frame before drawing. It empties the hit table, clears the tip and
     * removes any clip.
     */
    void begin(Font f, int mouseX, int mouseY) {
        this.font = f; this.mx = mouseX; this.my = mouseY;
        n = 0; tip = null;
        noClip();
    }

    /** The clip region is applied to both hovering and the table: a widget
     *  outside it is not clickable. */
    private int clipTop = Integer.MIN_VALUE, clipBottom = Integer.MAX_VALUE;
    void clip(int top, int bottom) { clipTop = top; clipBottom = bottom; }
    void noClip() { clipTop = Integer.MIN_VALUE; clipBottom = Integer.MAX_VALUE; }

    boolean hov(int x, int y, int w, int h) {
        // Hover also needs the mouse inside the clip band, so a widget scrolled out of view never
        // highlights.
        return my >= clipTop && my < clipBottom && mx >= x && mx < x + w && my >= y && my < y + h;
    }

    void tipIf(int x, int y, int w, int h, String t) {
        // A later match overwrites an earlier tip, so the last widget drawn under the mouse wins.
        if (t != null && hov(x, y, w, h)) tip = t;
    }

    /** Widgets crossing the clip edge are cut down to the clipped part;
     *  entries beyond the table's capacity are ignored. */
    void hit(int x, int y, int w, int h, int a, int p) {
        // Entries past capacity are dropped without notice, so those widgets cannot be clicked.
        if (n >= HMAX) return;
        // The stored rect is cut to the clip band. With y=90, h=13 and clipBottom=100, rows
        // 90..100 are kept; a widget wholly outside is skipped.
        int top = Math.max(y, clipTop), bot = Math.min(y + h, clipBottom);
        if (bot <= top) return;
        x1[n] = x; y1[n] = top; x2[n] = x + w; y2[n] = bot;
        act[n] = a; arg[n] = p; n++;
    }

    /** Last registered widget wins: z-order is registration order. */
    int find(double x, double y) {
        // This scans backwards so the most recently registered overlapping widget wins. -1 means
        // no hit.
        for (int i = n - 1; i >= 0; i--)
            if (x >= x1[i] && x < x2[i] && y >= y1[i] && y < y2[i]) return i;
        return -1;
    }

    // ===== the one ink =====================================================

    void ink(GuiGraphics g, String s, int x, int y, int c) { CarnetUi.ink(g, font, s, x, y, c); }
    void ink(GuiGraphics g, FormattedCharSequence s, int x, int y, int c) {
        ThemeScope.raw(true); /* draw verbatim, without theme remapping */
        g.drawString(font, s, x, y, c, false); ThemeScope.raw(false);
    }

    // ===== the one rule ====================================================

    /** A section title over a rule, returning the y the body starts at. */
    int section(GuiGraphics g, int x, int y, int w, String title, int color) {
        ink(g, title, x, y, 0xFF7A3E1A);
        int tw = font.width(title);
        // This underlines the title 2 px high; the rule at y+4 then runs from 4 px past the title
        // to the right edge.
        g.fill(x, y + 9, x + tw, y + 11, color);
        g.fill(x + tw + 4, y + 4, x + w, y + 5, 0xFFB8A27A);
        return y + 14;
    }

    /** The same, with a hint pinned to the right edge and the rule shortened
     *  so it stops before the hint. */
    int section(GuiGraphics g, int x, int y, int w, String title, int color, String right, int rcol) {
        if (right == null || right.isEmpty())
            return section(g, x, y, w, title, color);
        int rw = font.width(right);
        // The rule is kept at least title width + 6. With w=200 and a hint 40 wide, it spans 154.
        int body = section(g, x, y, Math.max(font.width(title) + 6, w - rw - 6), title, color);
        ink(g, right, x + w - rw, y, rcol);
        return body;
    }

    // ===== the one button ==================================================

    /** Width a button needs for {@code s}. */
    int buttonW(String s) { return Math.max(24, font.width(s) + 10); }

    int button(GuiGraphics g, int x, int y, int w, String s, int style, int act, int p, String tip) {
        // A disabled button ignores hover and registers no hit, but its tip still shows.
        boolean dis = style == B_DISABLED, hov = !dis && hov(x, y, w, BH);
        int bg, border, fg;
        switch (style) {
            case B_SELECTED -> { border = 0xFF6B5034; bg = hov ? 0xFFE6C25A : 0xFFD9B24A; fg = 0xFF3B2A1A; }
            case B_DANGER   -> { border = 0xFF6E1E18; bg = hov ? 0xFFCC3B33 : 0xFFB0302A; fg = 0xFFFFF4E6; }
            case B_DISABLED -> { border = 0xFFB8A27A; bg = 0xFFE2D6BC; fg = 0xFFA89880; }
            default         -> { border = 0xFF6B5034; bg = hov ? 0xFFF6E7B8 : 0xFFEBD9A4; fg = 0xFF3B2A1A; }
        }
        g.fill(x, y, x + w, y + BH, border);
        g.fill(x + 1, y + 1, x + w - 1, y + BH - 1, bg);
        // The label is centred: with w=40 and text 20 wide, it starts at x+10.
        int tx = x + (w - font.width(s)) / 2;
        ink(g, s, tx, y + 3, fg);
        if (!dis) hit(x, y, w, BH, act, p);
        tipIf(x, y, w, BH, tip);
        return w;
    }

    /** A label on a filled field. Returns width. */
    int chip(GuiGraphics g, int x, int y, String s, int bg, int fg) {
        int w = font.width(s) + 8;
        g.fill(x, y, x + w, y + 11, bg);
        ink(g, s, x + 4, y + 2, fg);
        return w;
    }

    /** Soft outline pill. Returns width. */
    int pill(GuiGraphics g, int x, int y, String s, int accent) {
        int w = font.width(s) + 8;
        frame(g, x, y, x + w, y + 12, accent);
        g.fill(x + 1, y + 1, x + w - 1, y + 11, 0xFFFBF4E2);
        ink(g, s, x + 4, y + 2, accent);
        return w;
    }

    /** A progress track + fill; {@code fr} is clamped to [0, 1]. */
    void bar(GuiGraphics g, int x, int y, int w, float fr, int color) {
        g.fill(x, y, x + w, y + 5, 0xFF5A4630);
        g.fill(x + 1, y + 1, x + w - 1, y + 4, 0xFFB8A27A);
        // The fill covers the inner width. With w=50 and fr=0.5 it is 24 px; NaN or out-of-range
        // fr is clamped.
        int fw = (int) ((w - 2) * Math.max(0, Math.min(1, fr)));
        if (fw > 0) { g.fill(x + 1, y + 1, x + 1 + fw, y + 4, color);
            // A lighter top row over the fill.
            g.fill(x + 1, y + 1, x + 1 + fw, y + 2, Hud.lighten(color, 0.25f)); }
    }

    /** An outlined stamp flush right. Returns the stamp's LEFT edge so a title
     *  can be clamped before it. */
    int stamp(GuiGraphics g, int rx, int y, String s, int color) {
        // The stamp ends at rx; its width is text + 6.
        int w = font.width(s) + 6, x = rx - w;
        frame(g, x, y, rx, y + 11, color);
        ink(g, s, x + 3, y + 2, color);
        return x;
    }

    // ===== geometry ========================================================

    static void frame(GuiGraphics g, int l, int t, int r, int b, int c) {
        // Edges are 1 px wide, drawn inside l..r and t..b with r and b exclusive.
        g.fill(l, t, r, t + 1, c);  g.fill(l, b - 1, r, b, c);
        g.fill(l, t, l + 1, b, c);  g.fill(r - 1, t, r, b, c);
    }

    static void dashed(GuiGraphics g, int l, int t, int r, int b, int c) {
        // Dashes are 2 px on and 2 px off; the last dash is cut at the edge.
        for (int x = l; x < r; x += 4) { g.fill(x, t, Math.min(x + 2, r), t + 1, c);
            g.fill(x, b - 1, Math.min(x + 2, r), b, c); }
        for (int y = t; y < b; y += 4) { g.fill(l, y, l + 1, Math.min(y + 2, b), c);
            g.fill(r - 1, y, r, Math.min(y + 2, b), c); }
    }
}

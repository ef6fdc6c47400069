/*
 * Records clickable rectangles in parallel fixed-size arrays: a screen clears them, optionally
 * clips to its scroll window, adds zones while drawing, then maps a mouse position to a zone index
 * with at() and reads that zone's action and argument.
 */
package com.solvinix.client.live;

/** Zones cliquables d'un écran : (rect, action, argument). */
final class Hits {
    private static final int MAX = 256;
    private final int[] x1 = new int[MAX], y1 = new int[MAX], x2 = new int[MAX], y2 = new int[MAX];
    private final int[] action = new int[MAX];
    private final String[] arg = new String[MAX];
    private int n;
    /** Fenêtre de visibilité d'un écran qui défile : une zone hors d'elle ne se clique pas. */
    private int clipTop = Integer.MIN_VALUE, clipBottom = Integer.MAX_VALUE;

    void clear() { n = 0; clip(Integer.MIN_VALUE, Integer.MAX_VALUE); }
    void clip(int top, int bottom) { clipTop = top; clipBottom = bottom; }
    void unclip() { clip(Integer.MIN_VALUE, Integer.MAX_VALUE); }

    void add(int ax1, int ay1, int ax2, int ay2, int act, String a) {
        // Past 256 zones, further adds are silently dropped.
        if (n >= MAX) return;
        // Only the vertical extent is clipped; a zone wholly outside the window is skipped.
        ay1 = Math.max(ay1, clipTop);
        ay2 = Math.min(ay2, clipBottom);
        if (ay2 <= ay1) return;
        x1[n] = ax1; y1[n] = ay1; x2[n] = ax2; y2[n] = ay2; action[n] = act; arg[n] = a; n++;
    }

    int at(double mx, double my) {
        // Scans newest first, so a zone drawn later over another wins; edges count as inside.
        for (int i = n - 1; i >= 0; i--) {
            if (mx >= x1[i] && mx <= x2[i] && my >= y1[i] && my <= y2[i]) return i;
        }
        return -1;
    }

    int action(int i) { return action[i]; }
    String arg(int i) { return arg[i]; }
}

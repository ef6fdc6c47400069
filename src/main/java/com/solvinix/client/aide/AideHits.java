package com.solvinix.client.aide;

/** Zones cliquables d'un écran. L'ordre d'ajout fait foi : la dernière déclarée est au-dessus. */
final class AideHits {
    /**
     * Once 192 zones are stored, further adds are dropped silently, so the topmost zones are the
     * ones lost.
     */
    private static final int MAX = 192; // plafond du nombre de zones
    private final int[] x1 = new int[MAX], y1 = new int[MAX], x2 = new int[MAX], y2 = new int[MAX];
    private final int[] action = new int[MAX];
    private final String[] arg = new String[MAX];
    private int n;
    /** Bande de clip verticale : une zone est rognée à la bande, et sautée si elle en sort.
     * Le rendu est clippé par scissor, les zones de clic ne le sont pas d'elles-mêmes : sans ça,
     * des lignes masquées resteraient cliquables. */
    private int clipTop = Integer.MIN_VALUE, clipBottom = Integer.MAX_VALUE;

    /**
     * clear also resets the clip band, so a band never carries over past a clear.
     */
    void clear() { n = 0; unclip(); }
    /** Cantonne les zones ajoutées à la bande {@code [top, bottom]} (un scroll indépendant). */
    void clip(int top, int bottom) { clipTop = top; clipBottom = bottom; }
    void unclip() { clip(Integer.MIN_VALUE, Integer.MAX_VALUE); }

    void add(int ax1, int ay1, int ax2, int ay2, int act, String text) {
        if (n >= MAX) return;
        ay1 = Math.max(ay1, clipTop);
        ay2 = Math.min(ay2, clipBottom);
        // Only y is clipped; x is stored exactly as given.
        if (ay2 <= ay1) return; // zone entièrement masquée par le scroll : morte
        x1[n] = ax1; y1[n] = ay1; x2[n] = ax2; y2[n] = ay2; action[n] = act; arg[n] = text; n++;
    }

    /**
     * The scan runs newest to oldest, so overlapping zones resolve to the topmost. Edges are
     * inclusive, and -1 means no zone was hit.
     */
    int at(double mx, double my) {
        for (int i = n - 1; i >= 0; i--)
            if (mx >= x1[i] && mx <= x2[i] && my >= y1[i] && my <= y2[i]) return i;
        return -1;
    }

    int action(int i) { return action[i]; }
    String arg(int i) { return arg[i]; }
    int count() { return n; }

    /** Centre de la PREMIÈRE zone qui porte cette action+arg, ou {@code null}. */
    int[] find(int act, String text) {
        for (int i = 0; i < n; i++)
            if (action[i] == act && (text == null ? arg[i] == null : text.equals(arg[i])))
                return new int[]{(x1[i] + x2[i]) / 2, (y1[i] + y2[i]) / 2};
        return null;
    }
}

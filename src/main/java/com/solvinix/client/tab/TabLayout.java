package com.solvinix.client.tab;

/** Adaptive tab layout. Everything is computed at runtime from the current player
 *  count, the measured header width and the GUI size.
 *
 *  Columns
 *    • 1 → 5 players : 1 column    6 → 10 : 2    11 → 15 : 3    16+ : 4
 *
 *  The layout first tries ONE card holding every player. Only when that card cannot fit
 *  does it page: the grid ceiling is chosen once, and each page then uses the smallest
 *  grid within that ceiling for the players it shows. Compact column widths and the
 *  three-column squeeze are tried in order before falling back to fewer columns. */
public final class TabLayout {

    // ── Geometry (layout px) ───────────────────────────────────────────────
    public static final int ROW_H      = 9;   // row pitch
    public static final int HEAD       = 8;   // mini column-header strip height
    public static final int COL_GAP    = 6;   // gutter between two columns
    public static final int BORDER     = 2;
    public static final int PAD        = 3;   // inset between the border and the column content
    public static final int PLATE_H    = 13;
    /** Top y of the first row; moved down by the header height in {@link #header(int, int)}. */
    public static int ROWS_TOP = 5;
    /** Vertical frame overhead above and below the rows: rows top + PAD + BORDER − 1, plus any footer. */
    public static int FRAME_V = ROWS_TOP + 3 + BORDER - 1;
    /** Header height above the rows when the plain header is shown. */
    public static final int HEADER_H = 13;
    /** Height of the title card. */
    public static final int TITLE_H = 24;
    /** Height of the footer band drawn under the grid. */
    public static final int FOOTER_H = 16;
    /** Top offset of the tab on screen. */
    public static final int TOP = 6;
    /** Default per-page budget: {@link #MAX_COLS} × {@link #MAX_ROWS}. */
    public static final int PER_PAGE = 60;
    /** Widest grid we will display. */
    public static final int MAX_COLS = 4;
    /** Row ceiling for the four-column modes. */
    public static final int MAX_ROWS = 15;
    /** Row ceiling for the three-column squeeze and the paging fallback. */
    public static final int MAX_ROWS_3 = 20;
    /** Share of the GUI height the grid may take by default. */
    public static final float MAX_H = 0.45f;
    /** Share of the GUI width the tab may take. */
    public static final float MAX_W = 0.90f;
    /** Margin added on each side of the measured header content. */
    public static final int PLATE_MARGIN = 12;
    public static final int PLATE_W_MAX = 260;

    // ── Public state ────────────────────────────────────────────────────────
    public int count;
    public boolean compact;             // compact column width in use
    public int gridCols;                // ceiling: columns this pagination can use at most
    public int gridRows;                // ceiling: rows this pagination can use at most
    public int perPage;                 // players shown per page (= gridCols × gridRows)
    /**
     * At least 1 even with no players; compute always keeps page within [0, pages).
     */
    public int pages;
    public int colW;                    // width of one column for the chosen mode
    public int page;
    public int onPage;                  // players on the current page
    public int cols;                    // columns actually used on the current page (auto-fitted)
    public int rows;                    // rows actually used on the current page (auto-fitted)
    public int x, y, width, height;     // whole framed box
    public int gridOffset;              // x of the grid inside the box, centring it under a wider plate

    /** Reserve the plain header when {@code shown}. */
    public static void header(boolean shown) {
        header(shown ? HEADER_H : 0);
    }

    public static void header(int h) {
        header(h, 0);
    }

    /** Reserve {@code h} px of header above the rows and {@code f} px of footer below them. */
    public static void header(int h, int f) {
        // ROWS_TOP and FRAME_V are static, so every layout shares them; set them before compute or
        // maxRows, which read them. Example: header(13, 0) gives ROWS_TOP 18 and FRAME_V 18 + 3 +
        // 2 − 1 = 22.
        ROWS_TOP = 5 + h;
        FRAME_V = ROWS_TOP + 3 + BORDER - 1 + f;
    }

    /** Layout px per GUI px; always 1. */
    public final float scale = 1.0f;
    /** True iff the chosen grid fits the GUI height and width. */
    public boolean fits;
    /** Floor so multi-row tabs don't degenerate at tiny scale. */
    public static final int MIN_ROWS = 10;
    /** Fallback height share used when {@link #MAX_H} leaves fewer than {@link #MIN_ROWS} rows. */
    public static final float MAX_H_TIGHT = 0.80f;

    // ── Width helpers ───────────────────────────────────────────────────────
    /** Columns for a window of {@code count} players: at most 5 players per column
     *  (1…5 → 1, 6…10 → 2, 11…15 → 3, 16+ → 4). */
    public static int cols(int count) {
        // Ceiling division by 5, clamped to 1…4: 0 players still get one column, and 12 players
        // get (12 + 4) / 5 = 3.
        return Math.min(MAX_COLS, Math.max(1, (count + 4) / 5));
    }
    /** Rows each column needs so {@code count} players fit in that many columns. */
    public static int rows(int count) {
        int c = cols(count);
        // Rounds up, with a floor of one row: 12 players in 3 columns need 4 rows, and 0 players
        // need 1.
        return Math.max(1, (count + c - 1) / c);
    }
    /** Total grid width for {@code cols} columns at {@code colW}, border, padding and gaps included. */
    public static int gridWidth(int cols, int colW) {
        // Example: 2 columns of 80 px give 10 + 160 + 6 = 176 px.
        return 2 * (BORDER + PAD) + cols * colW + (cols - 1) * COL_GAP;
    }
    /** x of column {@code c}, relative to the panel left edge. */
    public int colX(int c)   { return gridOffset + BORDER + PAD + c * (colW + COL_GAP); }
    /** Top y of row {@code r}. */
    public static int rowY(int r)      { return ROWS_TOP + r * ROW_H; }

    /** Rows allowed before the grid is treated as too tall: {@link #MAX_H} of the GUI height, or the
     *  {@link #MAX_H_TIGHT} share (up to {@link #MIN_ROWS} rows) when that leaves too few. */
    public static int maxRows(int guiH) {
        int preferred = rowsWithin(MAX_H, guiH);
        // With FRAME_V 9, a 240 px GUI gives floor((108 − 6 − 9) / 9) = 10 rows, which is enough
        // to stop here.
        if (preferred >= MIN_ROWS) return preferred;
        // A 200 px GUI gives 8 rows at 45 % but 16 at 80 %, capped to 10; the result is never
        // below the preferred count.
        return Math.max(preferred, Math.min(MIN_ROWS, rowsWithin(MAX_H_TIGHT, guiH)));
    }

    /** Full rows allowed under one height share, after the top offset and the frame. */
    private static int rowsWithin(float maxHeight, int guiH) {
        // The quotient goes negative on very short GUIs, hence the clamp to 0; a result of 0 makes
        // every mode reject.
        return Math.max(0, (int) Math.floor(((maxHeight * guiH - TOP) - FRAME_V) / (float) ROW_H));
    }
    /** Whole-pixel on-screen x of the left panel edge for a centred panel of {@code width} at {@code scale}. */
    public static long screenX(int screenW, int width, double scale) {
        return Math.round((screenW - width * scale) / 2.0);
    }

    /** Max content width = {@link #MAX_W} of the GUI width. */
    public static int maxWidth(int guiW) {
        return (int) Math.floor(MAX_W * guiW);
    }

    /** Computes everything for {@code count} players. {@code plateW} is the header content's
     *  measured pixel width; the box is never narrower than it plus the plate margins. */
    public TabLayout compute(int count, int plateW, int guiW, int guiH, int wideColW, int compactColW, int reqPage) {
        this.count = Math.max(0, count);

        int maxW = maxWidth(guiW), maxR = maxRows(guiH);
        // Try one card first: normal width, then compact width, then a taller three-column squeeze.
        fits = mode(MAX_COLS, MAX_ROWS, wideColW, false, plateW, maxW, maxR)
            || mode(MAX_COLS, MAX_ROWS, compactColW, true, plateW, maxW, maxR)
            || mode(MAX_COLS - 1, MAX_ROWS_3, compactColW, true, plateW, maxW, maxR);

        if (!fits) {
            // No single card fits: fewer columns within the height budget, paging the rest.
            int r = Math.min(MAX_ROWS_3, maxR);
            // Here r never exceeds maxR, and mode never picks more rows than r, so only the width
            // check can still reject a column count.
            for (int c = MAX_COLS - 1; c >= 1 && !fits; c--) {
                fits = mode(c, r, compactColW, true, plateW, maxW, maxR);
            }
            // Adopted without any width check; fits stays false.
            if (!fits) set(1, Math.max(1, maxR), compactColW, true); // tiny screen fallback
        }
        pages = Math.max(1, (this.count + perPage - 1) / perPage);
        // floorMod wraps out-of-range requests: page −1 of 3 becomes 2, and page 3 becomes 0.
        page = Math.floorMod(reqPage, pages);

        // The current page renders at its own grid size (≤ the ceiling); column width stays the
        // ceiling's, so columns line up across pages.
        onPage = Math.max(0, Math.min(perPage, this.count - page * perPage));
        cols = Math.min(gridCols, cols(onPage));
        rows = Math.max(1, (onPage + cols - 1) / cols);
        // Happens under a short ceiling: 12 players under 4 × 3 first take 3 columns of 4 rows,
        // then are repartitioned into 4 columns of 3.
        if (rows > gridRows) { // onPage overflows the ceiling's rows: repartition
            cols = Math.min(gridCols, (onPage + gridRows - 1) / gridRows);
            rows = Math.max(1, (onPage + cols - 1) / cols);
        }
        int gw = gridWidth(cols, colW);
        width  = Math.max(gw, plateW + 2 * PLATE_MARGIN);
        // Integer halving: an odd surplus puts the extra pixel on the right.
        gridOffset = (width - gw) / 2;      // ≥ 0: the box ⊇ gw
        height = FRAME_V + rows * ROW_H;
        x = (guiW - width) / 2;
        y = TOP;
        return this;
    }

    /** Adopt ceiling {@code c} columns within {@code r} rows only when it fits the height and width. */
    private boolean mode(int c, int r, int colW, boolean compact, int plateW, int maxW, int maxR) {
        if (r < 1) return false;
        // Grid the first page would actually use under this ceiling.
        int shown = Math.min(count, c * r);
        int c0 = Math.min(c, cols(shown));
        int r0 = Math.max(1, (shown + c0 - 1) / c0);
        if (r0 > r) { c0 = Math.min(c, (shown + r - 1) / r); r0 = Math.max(1, (shown + c0 - 1) / c0); }
        // Only the rows page 0 actually uses count against the height budget, not the ceiling: 12
        // players under 4 × 15 need just 4 rows.
        if (r0 > maxR) return false;
        // The grid (or the header plate, if wider) must also fit the GUI width.
        if (Math.max(gridWidth(c0, colW), plateW + 2 * PLATE_MARGIN) > maxW) return false;
        set(c, r, colW, compact);
        return true;
    }

    /**
     * perPage is at least 1 because callers never pass c or r below 1; 4 × 15 gives the default
     * 60.
     */
    private void set(int c, int r, int colW, boolean compact) {
        this.gridCols = c; this.gridRows = r; this.perPage = c * r;
        this.colW = colW; this.compact = compact;
    }
}

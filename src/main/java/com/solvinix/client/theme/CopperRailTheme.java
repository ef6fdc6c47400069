package com.solvinix.client.theme;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Cuivre &amp; Rail: copper fittings on tuff and steel plating, with amber
 * accents and miniature railway signals. Status lamps and primary buttons are
 * drawn as signal heads with coloured lenses, titles hang as verdigris
 * signboards on a copper rail, and plates use cut corners with a shadow
 * ({@link #plateShadow}).
 */
public final class CopperRailTheme extends UiTheme {

    // Steel deck shades.
    static final int ST0 = 0xFF17191C;
    static final int ST1 = 0xFF1E2126;
    static final int ST2 = 0xFF23262B;
    static final int ST3 = 0xFF2C3135;
    static final int ST4 = 0xFF303639;
    static final int ST6 = 0xFF3A4043;
    static final int ST7 = 0xFF444B4C;

    // Tuff plating (mass).
    static final int TUFF = 0xFF6A6E6F;
    static final int TUFF_HI = 0xFF9AA49D;

    static final int CHASSIS = 0xFF383E41;   // neutral deck mid — card panes

    // Copper fittings.
    static final int CU = 0xFFC26B4C;
    static final int CU_HI = 0xFFE3826C;
    static final int CU_LO = 0xFF904931;
    static final int CU_DARK = 0xFF5E2C1E;

    // Verdigris (signboard face).
    static final int VG = 0xFF4C9484;
    static final int VG_HI = 0xFF6EC59F;
    static final int VG_LO = 0xFF366451;

    // Amber accent.
    static final int AMBER = 0xFFFFA851;
    static final int AMBER_1 = 0xFFF6C86D;

    // Shared text creams.
    static final int CR_CREAM = 0xFFF2E3C6;

    // Signal lens colours.
    private static final int LENS_GREEN = 0xFF66E500;   // lit green lens
    private static final int LENS_RED_DIM = 0xFF4A1810;   // unlit red lens

    public CopperRailTheme() {
        super("copper_rail", "Cuivre & Rail", true);

        // Buttons: steel at rest, copper and amber when hovered or pressed.
        this.btnNormal = new Bevel(ST0, TUFF, ST7, ST2);
        this.btnHover = new Bevel(CU_DARK, AMBER_1, ST7, AMBER);
        this.btnPressed = new Bevel(CU_DARK, AMBER_1, ST6, ST1);
        this.btnDisabled = new Bevel(ST1, ST1, ST3, ST2);
        // primary shares the same Bevel as btnNormal; primary buttons are told apart by the signal
        // head drawn in button().
        this.primary = btnNormal;

        // Red signal rim.
        this.danger = new Bevel(0xFF000000, 0xFFE0604A, 0xFF962A1E, 0xFF5E150E);
        // Green signal rim.
        this.success = new Bevel(0xFF000000, 0xFF8FD07A, 0xFF2A6420, 0xFF163A10);

        this.track = new Bevel(0xFF000000, ST7, ST2, ST0);
        this.thumb = new Bevel(0xFF000000, CU_HI, CU, CU_LO);
        this.tabClosed = new Bevel(0xFF000000, ST6, ST2, ST0);
        this.tabHover = new Bevel(0xFF000000, AMBER_1, ST3, ST0);
        this.tabOpen = new Bevel(0xFF000000, CU_HI, ST4, ST1);
        this.field = new Bevel(0xFF525255, 0xFF3B3C3D, 0xFF2B2B2D, ST0);

        // Inside-panel wells: tuff inlays.
        this.slot = Bevel.of(TUFF_HI, TUFF, ST0);
        this.wellBev = Bevel.of(TUFF, ST1, 0xFF000000);
        this.card = new Bevel(0xFF000000, ST7, CHASSIS, ST1);
        // Rows sit in a dark trough; the selected row is outlined in amber.
        this.row = Bevel.of(ST6, ST3, ST0);
        this.barTrack = new Bevel(0xFF000000, ST7, ST2, ST0);
        this.rowSelOutline = AMBER_1;

        // Cream text on the steel deck; amber for sections and the caret.
        this.tTitle = CR_CREAM;
        this.tTabClosed = 0xFFE0E0E0;
        this.tTabOpen = CR_CREAM;
        this.tTabHover = 0xFFFFFFA0;
        this.tabShadow = true;
        this.tPanel = CR_CREAM;
        this.tPanelDim = 0xFFB4B4B4;
        this.panelShadow = true;
        this.tBtn = 0xFFE0E0E0;
        this.tBtnDis = 0xFFA0A0A0;
        this.tWell = CR_CREAM;
        this.tWellDim = 0xFFC4C4C4;
        this.tWellHint = 0xFFA8B0B4;
        this.tSection = AMBER_1;
        this.rule = ST6;
        this.pRecess = ST2;
        this.pBorder = ST6;
        this.tFooter = 0xFFB8B0A4;
        this.cTick = 0xFF8A9094;
        this.cCard = CR_CREAM;
        this.cInter = 0xFFB4B4B4;
        this.cNorth = 0xFFFF6A50;
        this.cCaret = AMBER_1;
        this.fieldText = CR_CREAM;
        this.fieldTextDis = 0xFF7A7E80;
        this.fieldHint = 0xFFA8B0B4;
        this.fieldCursor = AMBER_1;
        this.fieldFocus = AMBER_1;
    }

    @Override
    public void onlineDot(GuiGraphics g, int x, int y) {
        lens(g, x, y + 1, LENS_GREEN, true);
    }

    // ------------------------------------------------------------------
    // Shared skeleton
    // ------------------------------------------------------------------

    /** A plate with a dark frame, cut corners, fill and an inner bevel. */
    static void plate(GuiGraphics g, int x, int y, int w, int h, int fill, int hi, int lo) {
        // The frame edges stop one pixel short of each end, leaving the four outer corner pixels
        // unpainted as the cut corners.
        rect(g, x + 1, y, w - 2, 1, 0xFF000000);
        rect(g, x + 1, y + h - 1, w - 2, 1, 0xFF000000);
        rect(g, x, y + 1, 1, h - 2, 0xFF000000);
        rect(g, x + w - 1, y + 1, 1, h - 2, 0xFF000000);
        rect(g, x + 1, y + 1, w - 2, h - 2, fill);
        rect(g, x + 1, y + 1, w - 2, 1, hi);
        rect(g, x + 1, y + 1, 1, h - 2, hi);
        rect(g, x + 1, y + h - 2, w - 2, 1, lo);
        // Starting one row lower keeps the top-right inner pixel in the highlight colour.
        rect(g, x + w - 2, y + 2, 1, h - 3, lo);
    }

    // ------------------------------------------------------------------
    // Parts vocabulary
    // ------------------------------------------------------------------


    /** A shape with octagonal cuts: dark frame outside, mass, corner notches. */
    static void shape(GuiGraphics g, int x, int y, int w, int h, int fill, int hi, int lo) {
        // The frame lies outside the box, so the shape covers w + 2 by h + 2. The four corner
        // pixels inside the box are blacked out to form the notches.
        rect(g, x + 1, y - 1, w - 2, 1, 0xFF000000);
        rect(g, x + 1, y + h, w - 2, 1, 0xFF000000);
        rect(g, x - 1, y + 1, 1, h - 2, 0xFF000000);
        rect(g, x + w, y + 1, 1, h - 2, 0xFF000000);
        px(g, x, y, 0xFF000000);
        px(g, x + w - 1, y, 0xFF000000);
        px(g, x, y + h - 1, 0xFF000000);
        px(g, x + w - 1, y + h - 1, 0xFF000000);
        rect(g, x + 1, y + 1, w - 2, h - 2, fill);
        rect(g, x + 1, y, w - 2, 1, hi);
        rect(g, x, y + 1, 1, h - 2, hi);
        px(g, x + 1, y + h - 1, hi);   // notch-edge highlight
        px(g, x + w - 1, y + 1, hi);
        rect(g, x + 2, y + h - 1, w - 3, 1, lo);
        rect(g, x + w - 1, y + 2, 1, h - 3, lo);
    }

    /** A square rivet with a lit top edge. */
    static void rivet(GuiGraphics g, int x, int y, int hi, int lo) {
        rect(g, x, y, 2, 1, hi);
        px(g, x, y + 1, hi);
        px(g, x + 1, y + 1, lo);
    }

    /** A 4 px round signal lens, with a highlight when lit. */
    static void lens(GuiGraphics g, int x, int y, int c, boolean lit) {
        // Two overlapping bars give a 4 x 4 disc with its corners missing.
        rect(g, x + 1, y, 2, 4, c);
        rect(g, x, y + 1, 4, 2, c);
        if (lit) px(g, x + 1, y + 1, lighten(c, 0.45f));
    }

    /** A copper beam with a rivet at each end. */
    static void beam(GuiGraphics g, int x, int y, int w, int h) {
        plate(g, x, y, w, h, CU, CU_HI, CU_LO);
        // y + h / 2 - 1 centres the 2 px rivet; with h = 6 it covers y + 2 and y + 3. The right
        // rivet at x + w - 5 leaves the same 3 px margin as the left one.
        rivet(g, x + 3, y + h / 2 - 1, CU_HI, CU_DARK);
        rivet(g, x + w - 5, y + h / 2 - 1, VG_HI, VG_LO);
    }

    /** A raised copper rail centred on a row. */
    static void rail(GuiGraphics g, int x, int row, int w) {
        // The rail body covers row - 2 to row + 2, and its outer frame reaches row - 3 to row + 3.
        shape(g, x, row - 2, w, 5, CU, CU_HI, CU_LO);
    }

    // ------------------------------------------------------------------
    // Property overrides
    // ------------------------------------------------------------------

    @Override
    public void counter(GuiGraphics g, int x, int y, int w, int h) {
        // A copper rib at the base so the slab grounds in a beam, not a line.
        plate(g, x, y, w, h, ST4, ST7, ST1);
        rect(g, x + 2, y + h - 12, w - 4, 8, CHASSIS);
        rect(g, x + 2, y + h - 12, w - 4, 1, ST1);
        rect(g, x + 2, y + h - 11, w - 4, 1, ST7);
        // The beam overhangs the slab by 1 px at each side and 2 px below it. Its top meets the
        // bottom of the recess above at y + h - 4.
        beam(g, x - 1, y + h - 4, w + 2, 6);
    }

    @Override
    public void feet(GuiGraphics g, int x, int bottom, int w) {
        // No feet in this theme.
    }

    @Override
    public void topTrim(GuiGraphics g, int x, int y, int w) {
        rail(g, x - 2, y, w + 4);
    }

    @Override
    public int signMinX() {
        return 10;
    }

    @Override
    public void banner(GuiGraphics g, Font font, int x, int y, int w, String label, boolean tails) {
        // One rail spans the whole width; the signboard hangs centred on it.
        int row = y + 11;
        rail(g, x - 2, row, w + 4);
        if (label != null && !label.isEmpty() && font != null) {
            int sw = font.width(label) + 21;
            sign(g, font, x + (w - sw) / 2, row, label);
        }
    }

    /** The shared signboard: a verdigris board on two riveted copper
     * brackets, its recessed face carrying the label. */
    private void sign(GuiGraphics g, Font font, int sx, int row, String label) {
        // This width must equal the one banner computes, or the board will not sit centred on the
        // rail.
        int sw = font.width(label) + 21;
        // The board spans row - 10 to row + 6, which puts the rail row below its middle, level
        // with the brackets.
        int wy = row - 10, wh = 17;
        // Two brackets at the board's ends.
        for (int i = 0; i < 2; i++) {
            // Each bracket is 6 px wide and starts 5 px outside the board. The board is drawn
            // afterwards and covers the bracket's inner pixel, so only 5 px shows at each end.
            int cx = (i == 0 ? sx - 5 : sx + sw - 1);
            shape(g, cx, row - 4, 6, 9, CU, CU_HI, CU_LO);
            rivet(g, cx + 2, row - 1, CU_HI, CU_DARK);
        }
        shape(g, sx, wy, sw, wh, VG, VG_HI, VG_LO);
        rect(g, sx + 2, wy + 2, sw - 4, wh - 4, ST2);
        rect(g, sx + 2, wy + 2, sw - 4, 1, ST0);
        rect(g, sx + 2, wy + 2, 1, wh - 4, ST0);
        text(g, font, label, sx + 12, row - 5, CR_CREAM, true);
    }

    @Override
    public int titleSign(GuiGraphics g, Font font, int x, int y, String label) {
        // titleSign runs with a null GuiGraphics only to measure, so the returned right edge must
        // follow the same arithmetic as the drawing. Font is used here even when g is null. With a
        // label 40 px wide, sw is 61 and the result is x + 75.
        int row = y + 14;
        int sw = font.width(label) + 21;
        // The rail starts 2 px left of x and ends at x + sw + 16, past the right bracket at x + sw
        // + 11.
        if (g != null) {
            rail(g, x - 2, row, sw + 18);
            sign(g, font, x + 6, row, label);
        }
        return x + 6 + sw + 8;
    }

    @Override
    public void tab(GuiGraphics g, Font font, int x, int edge, int w, String label,
                    State state, int accent) {
        super.tab(g, font, x, edge, w, label, state, accent);
        // A pressed lever is pushed in — a copper press-line.
        if (state == State.PRESSED) {
            rect(g, x + 1, edge - 16 - 2, w - 2, 2, CU);
            rect(g, x + 1, edge - 16 - 2, w - 2, 1, CU_HI);
        }
    }

    @Override
    public void marker(GuiGraphics g, int x, int y, int c, boolean lit) {
        // A small lens in the given colour on a dark rim, dimmed when unlit.
        rect(g, x + 1, y, 3, 5, ST0);
        rect(g, x, y + 1, 5, 3, ST0);
        rect(g, x + 1, y + 1, 3, 3, lit ? c : blend(c, ST0, 0.55f));
        if (lit) px(g, x + 1, y + 1, lighten(c, 0.6f));
    }

    @Override
    public boolean hasLamps() {
        return true;
    }

    @Override
    public boolean statusLamp(GuiGraphics g, int x, int y, Lamp state) {
        // A block signal in a steel case with a top and a bottom lens:
        // WAIT lights the top amber, TODO shows it red, otherwise it stays
        // dim red; OK and LIVE light the bottom green.
        rect(g, x, y, 8, 14, ST6);
        rect(g, x, y, 8, 1, ST0);
        rect(g, x, y, 1, 14, ST0);
        rect(g, x + 1, y + 13, 7, 1, TUFF);
        rect(g, x + 7, y + 1, 1, 13, TUFF);
        // The steel case has a dark top-left edge and a tuff bottom-right edge around a 6 x 12
        // dark well. The lenses sit at y + 2 and y + 8.
        rect(g, x + 1, y + 1, 6, 12, ST0);
        int top = state == Lamp.WAIT ? AMBER
                : state == Lamp.TODO ? 0xFF8E2A1C : LENS_RED_DIM;
        boolean green = state == Lamp.OK || state == Lamp.LIVE;
        lens(g, x + 2, y + 2, top, state == Lamp.WAIT);
        lens(g, x + 2, y + 8, green ? LENS_GREEN : 0xFF1C3A14, green);
        return true;
    }

    @Override
    public void button(GuiGraphics g, Font font, int x, int y, int w, int h,
                       String label, State state, Kind kind) {
        // The width check needs 22 px beyond the label to fit the 11 px signal head. When the
        // label is null, font.width is not called.
        if (kind == Kind.PRIMARY && state != State.DISABLED
                && w >= (label == null ? 0 : font.width(label)) + 22) {
            // A signal head at the left: a dim red lens above (if there is
            // room) and a lit green lens below, label centred beside it.
            super.button(g, font, x, y, w, h, "", state, Kind.NORMAL);
            // The red lens is drawn only when the head reaches 10 px, enough for two 4 px lenses.
            // With h = 20 the head is 10 px at y + 5; with h = 12 it is 8 px at y + 2 and holds
            // only the green lens.
            int nh = Math.min(10, h - 4);
            int ny = y + (h - nh) / 2;
            rect(g, x + 3, ny, 6, nh, ST0);
            if (nh >= 10) lens(g, x + 4, ny + 1, LENS_RED_DIM, false);
            lens(g, x + 4, ny + nh - 5, LENS_GREEN, true);
            if (label != null && !label.isEmpty()) {
                // The label is centred in the space to the right of the head, from x + 11 onward.
                int lx = x + 11 + (w - 12) / 2 - font.width(label) / 2;
                // (h - 8) / 2 centres 8 px tall text vertically.
                text(g, font, label, lx, y + (h - 8) / 2, 0xFFFFFFA0, true);
            }
            return;
        }
        super.button(g, font, x, y, w, h, label, state, kind);
    }

    @Override
    public void ruleH(GuiGraphics g, int x, int y, int w) {
        rect(g, x, y, w, 1, ST1);        // deck seam
        rect(g, x, y + 1, w, 1, ST6);
    }

    @Override
    public void well(GuiGraphics g, int x, int y, int w, int h) {
        sunken(g, x, y, w, h, wellBev);
    }

    @Override
    public void slot(GuiGraphics g, int x, int y, int w, int h) {
        sunken(g, x, y, w, h, slot);
    }

    @Override
    public void plank(GuiGraphics g, int x, int y, int w, int h) {
        plate(g, x, y, w, h, ST4, ST7, ST1);
    }

    @Override
    public void toastPlate(GuiGraphics g, int x, int y, int w, int h) {
        plate(g, x, y, w, h, ST4, ST7, ST1);
        rail(g, x + 1, y, w - 2);
    }

    @Override
    public void ribbonPlate(GuiGraphics g, int x, int y, int w, int h) {
        plate(g, x, y, w, h, ST2, ST6, ST0);
        rail(g, x + 1, y, w - 2);
    }

    // ------------------------------------------------------------------
    // Window identity overrides
    // ------------------------------------------------------------------

    @Override
    public int distanceTag(GuiGraphics g, int x, int y, int w, int h) {
        // A dark steel tag; text in cream.
        plate(g, x, y, w, h, ST2, ST6, ST0);
        // The return value is the colour for the tag's text.
        return CR_CREAM;
    }

    @Override
    public int confirmPlate(GuiGraphics g, int x, int y, int w) {
        // A steel plate under a copper rail; prompt text in green.
        plate(g, x, y + 1, w, 14, ST4, ST7, ST1);
        // The rail is centred on the plate's top edge at y + 1, so its upper half sticks out above
        // the plate.
        rail(g, x - 2, y + 1, w + 4);
        return 0xFF6FE36F;
    }

    @Override
    public int confirmTextY() {
        return 5;
    }

    @Override
    public boolean plateShadow() {
        return true;
    }

    @Override
    public int toastText() {
        // This returns the current value of tWellDim, not a copy taken when the theme was built.
        return tWellDim;
    }

    @Override
    public int toastFill() {
        return ST4;
    }
}

/*
 * Defines a light brass theme as a subclass of UiTheme. The constructor fills the inherited bevel
 * and text-colour fields with a tan and ivory palette, and style sends text colours through
 * ThemeScope.lightRemap. The overridden drawing hooks build counters, wells, planks, plates, tabs
 * and chips from shared static helpers. Several of these surfaces go through panel, which paints a
 * fill, a four-pixel bevelled edge taken from the EDGE_START and EDGE_END masks, and four 4x4
 * corner masks drawn by corner and tone. Titles sit on titlePlate, a brass plate whose width comes
 * from the text width.
 */
package com.solvinix.client.theme;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * "Light Brass": tan brass panels with an ivory interior, brass title plates and dark grey ink.
 */
public final class LightBrassTheme extends UiTheme {

    // Palette (0xAARRGGBB).
    static final int LB_PANEL = 0xFFD8C69E;     // panel metal
    /**
     * Highlight and shadow passed to panel alongside LB_PANEL; tab and ruleH also use them
     * directly.
     */
    static final int LB_PANEL_HI = 0xFFF7EDD3;
    static final int LB_PANEL_LO = 0xFF7A5E3F;
    /**
     * Well fill and highlight; well pairs them with LB_PANEL_LO as its shadow.
     */
    static final int IVORY = 0xFFF2E6C8;        // well fill
    static final int IVORY_HI = 0xFFFFF8E6;
    static final int IVORY_LO = 0xFF7A5E3F;
    /**
     * Plate colours for titlePlate's face, highlight and shadow, and also for the rivets and the
     * counter feet.
     */
    static final int PLATE = 0xFF7F5A33;        // title plate / accent brass
    static final int PLATE_HI = 0xFFCEA05A;
    static final int PLATE_LO = 0xFF4E331C;
    /**
     * Used for the tab hover outline and the top-left pixel of each rivet.
     */
    static final int RING = 0xFFFFEB8C;         // hover highlight
    static final int LB_CREAM = 0xFFFFF4D6;
    /**
     * Fill for any tab whose state is not PRESSED.
     */
    static final int TAB_OFF = 0xFFC2AE84;      // inactive tab face
    // Chip bevels for the unselected and hovered states.
    private static final UiTheme.Bevel CHIP_OFF =
            new UiTheme.Bevel(0xFF000000, 0xFFFFF8E6, 0xFFE9DCBC, 0xFFB8A27E);

    /**
     * chip picks this bevel for an unselected chip under the pointer and CHIP_OFF otherwise.
     */
    private static final UiTheme.Bevel CHIP_HOVER =
            new UiTheme.Bevel(0xFFFFFFFF, 0xFFFFFFFF, 0xFFF2E6C8, 0xFFB8A27E);


    public LightBrassTheme() {
        super("light_brass", "Laiton clair", false);
        int black = 0xFF000000;
        btnNormal = new UiTheme.Bevel(black, 0xFFCEA05A, 0xFF93673A, 0xFF6B4429);
        btnHover = new UiTheme.Bevel(0xFFFFFFFF, 0xFFFFEB8C, 0xFFA06A3C, 0xFF6B4429);
        // Pressed buttons use exactly the same colours as normal ones, so pressing gives no
        // visible change of bevel.
        btnPressed = new UiTheme.Bevel(0xFF000000, 0xFFCEA05A, 0xFF93673A, 0xFF6B4429);
        btnDisabled = new UiTheme.Bevel(0xFF958870, 0xFFC9BDA4, 0xFFBDB096, 0xFF958870);
        // Accent roles: brass = primary, red = danger, green = success.
        primary = new UiTheme.Bevel(black, 0xFFCEA05A, 0xFF7F5A33, 0xFF4E331C);
        danger = new UiTheme.Bevel(black, 0xFFDE6150, 0xFFB02A1E, 0xFF5E150E);
        success = new UiTheme.Bevel(black, 0xFF7FC06A, 0xFF2E6A22, 0xFF163A10);
        track = new UiTheme.Bevel(black, 0xFFFFF8E6, 0xFF84705A, 0xFF33261A);
        thumb = new UiTheme.Bevel(black, 0xFFFFEB8C, 0xFFCEA05A, 0xFF93673A);
        tabClosed = new UiTheme.Bevel(black, 0xFFF7EDD3, 0xFFC2AE84, 0xFF7A5E3F);
        tabHover = new UiTheme.Bevel(black, 0xFFFFEB8C, 0xFFC2AE84, 0xFF7A5E3F);
        tabOpen = new UiTheme.Bevel(black, 0xFFF7EDD3, 0xFFD8C69E, 0xFF7A5E3F);
        field = new UiTheme.Bevel(0xFF958870, 0xFF202020, black, 0xFF202020);
        slot = UiTheme.Bevel.of(0xFFFFF8E6, 0xFF84705A, 0xFF33261A);
        wellBev = UiTheme.Bevel.of(0xFFFFF8E6, 0xFFF2E6C8, 0xFF7A5E3F);
        card = new UiTheme.Bevel(black, 0xFFF7EDD3, 0xFFD8C69E, 0xFF7A5E3F);
        row = UiTheme.Bevel.of(0xFFFFFFFF, 0xFFFFF8E6, 0xFFB8A27E);
        barTrack = new UiTheme.Bevel(black, 0xFFFFF8E6, 0xFF84705A, 0xFF33261A);
        rowSelOutline = 0xFF7F5A33;
        // Text tokens: dark grey ink on the light panels, no shadows.
        tTitle = 0xFFFFF4D6;
        tTabClosed = 0xFF404040;
        tTabOpen = 0xFF404040;
        tTabHover = 0xFF404040;
        tabShadow = false;
        tPanel = 0xFF404040;
        tPanelDim = 0xFF5C4A36;
        panelShadow = false;
        tBtn = 0xFFFFFFFF;
        tBtnDis = 0xFF443E34;
        tWell = 0xFF404040;
        tWellDim = 0xFF5C4A36;
        tWellHint = 0xFF6B5A45;
        tSection = 0xFF6B4429;
        rule = 0xFFD8C69E;
        pRecess = 0xFFE9DCBC;
        pBorder = 0xFFB8A27E;
        tFooter = 0xFFB8B0A4;
        cTick = 0xFF7A5E3F;
        cCard = 0xFF404040;
        cInter = 0xFF5C4A36;
        cNorth = 0xFF9A1E1E;
        cCaret = 0xFF7F5A33;
        // The field bevel is near-black, so field text is light grey, and the cursor and focus use
        // RING's yellow.
        fieldText = 0xFFE0E0E0;
        fieldTextDis = 0xFF8A8478;
        fieldHint = 0xFFA89A80;
        fieldCursor = 0xFFFFEB8C;
        fieldFocus = 0xFFFFEB8C;
    }

    /** Text colours go through the shared light-scheme remap. */
    @Override
    public int style(int argb) {
        // lightRemap keeps the alpha byte and replaces the RGB, either through its table or by
        // darkening to a luminance cap. For example, 0xFFFFFFFF becomes 0xFF404040.
        return ThemeScope.lightRemap(argb);
    }

    // ---- decorations: bevelled panels, titles on a metal plate ----------------------------

    /** Raised panel with a 4px bevelled edge and clipped corners; too small a panel is a flat
     *  fill. */
    static void panel(GuiGraphics g, int x, int y, int w, int h, int fill, int hi, int lo) {
        // Under 8 pixels on either axis the two 4-pixel edges would overlap. For example, w=6 gets
        // a plain fill.
        if (w < 8 || h < 8) { rect(g, x, y, w, h, fill); return; }
        int x1 = x + w, y1 = y + h;
        rect(g, x + 4, y + 4, w - 8, h - 8, fill);
        // Row i of each edge takes the tone of mask character i. Top and left read EDGE_START from
        // the outside in, giving outline, highlight, highlight, fill. Bottom and right read
        // EDGE_END, so i=3 puts the black outline on the outermost row.
        for (int i = 0; i < 4; i++) {
            int cs = tone(EDGE_START.charAt(i), fill, hi, lo);
            int ce = tone(EDGE_END.charAt(i), fill, hi, lo);
            // Edges span only x+4 to x1-4, which leaves the four 4x4 corner squares for corner.
            rect(g, x + 4, y + i, w - 8, 1, cs);
            rect(g, x + i, y + 4, 1, h - 8, cs);
            rect(g, x + 4, y1 - 4 + i, w - 8, 1, ce);
            rect(g, x1 - 4 + i, y + 4, 1, h - 8, ce);
        }
        // A space in a corner mask leaves its pixel unpainted, which produces the clipped corners.
        corner(g, x, y, TL, fill, hi, lo);
        corner(g, x1 - 4, y, TR, fill, hi, lo);
        corner(g, x, y1 - 4, BL, fill, hi, lo);
        corner(g, x1 - 4, y1 - 4, BR, fill, hi, lo);
    }

    // Edge and corner masks: O = black outline, H = highlight, L = shadow, F = fill, ' ' = clear.
    private static final String EDGE_START = "OHHF", EDGE_END = "FLLO";
    private static final String[] TL = {"  OO", " OHH", "OHHH", "OHHH"};
    private static final String[] TR = {"O   ", "HO  ", "HFO ", "FLLO"};
    private static final String[] BL = {"OHHF", " OFL", "  OL", "   O"};
    private static final String[] BR = {"LLLO", "LLLO", "LLO ", "OO  "};

    /**
     * rows is read top to bottom and each string left to right, one pixel per character.
     */
    private static void corner(GuiGraphics g, int cx, int cy, String[] rows,
                               int fill, int hi, int lo) {
        for (int r = 0; r < 4; r++) {
            String s = rows[r];
            for (int c = 0; c < 4; c++) {
                char ch = s.charAt(c);
                if (ch != ' ') px(g, cx + c, cy + r, tone(ch, fill, hi, lo));
            }
        }
    }

    private static int tone(char ch, int fill, int hi, int lo) {
        // Any character other than O, H or L maps to fill, so 'F' and unknown letters look the
        // same.
        return ch == 'O' ? 0xFF000000 : ch == 'H' ? hi : ch == 'L' ? lo : fill;
    }

    /**
     * A 2x2 rivet with RING at top-left, PLATE_HI on the two adjacent pixels and PLATE_LO at
     * bottom-right.
     */
    static void rivetLb(GuiGraphics g, int x, int y) {
        px(g, x, y, RING);
        px(g, x + 1, y, PLATE_HI);
        px(g, x, y + 1, PLATE_HI);
        px(g, x + 1, y + 1, PLATE_LO);
    }

    /** Title mounted in a bevelled plate with two corner rivets. Returns the plate x. */
    static int titlePlate(GuiGraphics g, int cx, int y, int textW) {
        // The plate is textW+17 wide and 13 high, centred on cx. For example, textW=40 gives w=57
        // and x=cx-28.
        int w = textW - 1 + 18, h = 13, x = cx - w / 2;
        // Two black rects offset by one pixel on opposite axes form the ring with its four corner
        // pixels left undrawn.
        rect(g, x + 1, y, w - 2, h, 0xFF000000); // 1px black ring around the plate
        rect(g, x, y + 1, w, h - 2, 0xFF000000);
        rect(g, x + 1, y + 1, w - 2, h - 2, PLATE);
        rect(g, x + 1, y + 1, w - 3, 1, PLATE_HI);
        rect(g, x + 1, y + 1, 1, h - 3, PLATE_HI);
        rect(g, x + 2, y + h - 2, w - 3, 1, PLATE_LO);
        rect(g, x + w - 2, y + 2, 1, h - 3, PLATE_LO);
        // Rivets sit 3 pixels in from each end, on rows 5 and 6 of the 13-row plate.
        rivetLb(g, x + 3, y + 5);
        rivetLb(g, x + w - 5, y + 5);
        return x;
    }

    @Override
    public void counter(GuiGraphics g, int x, int y, int w, int h) {
        // Leaves the lowest 3 pixel rows unpainted, the same height that feet draws.
        panel(g, x, y, w, h - 3, 0xFFD8C69E, 0xFFF7EDD3, 0xFF7A5E3F);
    }

    /** Two short brass feet under the counter. */
    @Override
    public void feet(GuiGraphics g, int x, int bottom, int w) {
        int y = bottom - 3;
        for (int i = 0; i < 2; i++) {
            // Each foot is 12 wide. The left one starts 6 pixels in from x and the right one ends
            // 6 pixels before x+w.
            int fx = i == 0 ? x + 6 : x + w - 6 - 12;
            // The brass 10x2 strip starts on the top row, so black stays visible on both sides and
            // along the bottom.
            rect(g, fx, y, 12, 3, 0xFF000000);
            rect(g, fx + 1, y, 10, 2, PLATE);
            rect(g, fx + 1, y, 10, 1, PLATE_HI);
        }
    }

    @Override
    public int signMinX() {
        return 6;
    }

    @Override
    public void banner(GuiGraphics g, Font font, int x, int y, int w, String label,
                       boolean tails) {
        // Draws nothing for a null or empty label or a null font; tails is not used.
        if (label == null || label.isEmpty() || font == null) return;
        int tw = font.width(label);
        titlePlate(g, x + w / 2, y + 6, tw);
        // The text is 3 pixels below the plate top (y+9 against y+6), inside the 13-pixel plate.
        text(g, font, label, x + w / 2 - tw / 2, y + 9, LB_CREAM, true);
    }

    @Override
    public int titleSign(GuiGraphics g, Font font, int x, int y, String label) {
        int tw = font.width(label);
        // Repeats titlePlate's geometry. cx is chosen so that px0 works out to exactly x+8. For
        // example, tw=40 gives pw=57, cx=x+36, px0=x+8 and a return value of x+71.
        int pw = tw - 1 + 18;
        int cx = x + 8 + (tw + 17) / 2;
        int px0 = cx - pw / 2;
        // With a null GuiGraphics the method only measures and returns the next x; font must still
        // be non-null.
        if (g != null) {
            titlePlate(g, cx, y + 2, tw);
            text(g, font, label, px0 + 9, y + 5, LB_CREAM, true);
        }
        // Returns the x just past the plate plus a 6-pixel gap, for the caller's next item.
        return px0 + pw + 6;
    }

    @Override
    public void tab(GuiGraphics g, Font font, int x, int edge, int w, String label,
                    State state, int accent) {
        int h = 16;
        // Only PRESSED counts as opened; HOVER and every other state draw a closed tab.
        boolean opened = state == State.PRESSED;
        // An opened tab's top rises 3 pixels above a closed one's, since y is edge minus hh.
        int hh = opened ? h + 3 : h;
        int y = edge - hh;
        int ext = opened ? 2 : 0; // opened: extend 2px past the body frame so it reads as OPEN
        int fill = opened ? LB_PANEL : TAB_OFF;
        // The black top row is inset one pixel at each end, matching the open corners of the side
        // lines below it.
        rect(g, x + 1, y, w - 2, 1, 0xFF000000);
        rect(g, x, y + 1, 1, hh - 1 + ext, 0xFF000000);
        rect(g, x + w - 1, y + 1, 1, hh - 1 + ext, 0xFF000000);
        rect(g, x + 1, y + 1, w - 2, hh - 1 + ext, fill);
        rect(g, x + 1, y + 1, w - 3, 2, LB_PANEL_HI);
        rect(g, x + 1, y + 1, 2, hh - 1 + ext, LB_PANEL_HI);
        rect(g, x + w - 3, y + 2, 2, hh - 2 + ext, LB_PANEL_LO);
        // body frame edge (black under a closed tab so both read as separate frames, left open
        // under an opened one so the tab opens onto the panel)
        if (!opened) rect(g, x, y + hh - 1, w, 1, 0xFF000000);
        // The hover outline sits just inside the black frame on the top, left and right.
        if (state == State.HOVER) {
            rect(g, x + 1, y + 1, w - 2, 1, RING);
            rect(g, x + 1, y + 1, 1, hh - 2, RING);
            rect(g, x + w - 2, y + 1, 1, hh - 2, RING);
        }
        // The label moves down one pixel on an opened tab.
        int ty = y + (opened ? 5 : 4);
        tabLabel(g, font, x, w, ty, label, 0xFF404040, false, accent, opened);
    }

    @Override
    public int chip(GuiGraphics g, Font font, int x, int y, String label, boolean sel,
                    boolean hov) {
        // The label is padded 6 pixels on each side. The returned width lets the caller lay out
        // chips in a row.
        int w = font.width(label) + 12;
        if (sel) {
            // A selected chip is drawn as a normal-kind, normal-state button.
            button(g, font, x, y, w, 13, label, State.NORMAL, Kind.NORMAL);
        } else {
            raised(g, x, y, w, 13, hov ? CHIP_HOVER : CHIP_OFF);
            text(g, font, label, x + 6, y + 3, 0xFF404040, false);
        }
        return w;
    }

    @Override
    public void ruleH(GuiGraphics g, int x, int y, int w) {
        // A one-pixel shadow row over a highlight row reads as a groove.
        rect(g, x, y, w, 1, LB_PANEL_LO);
        rect(g, x, y + 1, w, 1, LB_PANEL_HI);
    }

    @Override
    public void well(GuiGraphics g, int x, int y, int w, int h) {
        panel(g, x, y, w, h, IVORY, IVORY_HI, LB_PANEL_LO);
    }

    @Override
    public void slot(GuiGraphics g, int x, int y, int w, int h) {
        // Uses the inherited slot bevel that the constructor set with Bevel.of.
        sunken(g, x, y, w, h, slot);
    }

    @Override
    public void plank(GuiGraphics g, int x, int y, int w, int h) {
        panel(g, x, y, w, h, LB_PANEL, LB_PANEL_HI, LB_PANEL_LO);
    }

    @Override
    public void toastPlate(GuiGraphics g, int x, int y, int w, int h) {
        // Same panel and colours as plank.
        panel(g, x, y, w, h, LB_PANEL, LB_PANEL_HI, LB_PANEL_LO);
    }

    @Override
    public void ribbonPlate(GuiGraphics g, int x, int y, int w, int h) {
        // Same panel and colours as plank and toastPlate.
        panel(g, x, y, w, h, LB_PANEL, LB_PANEL_HI, LB_PANEL_LO);
    }
    /** Bevelled ivory distance tag in a black frame; returns the text colour. */
    @Override
    public int distanceTag(GuiGraphics g, int x, int y, int w, int h) {
        rect(g, x, y, w, h, 0xFFF2E6C8);
        rect(g, x, y, w, 1, 0xFFFFF8E6);
        rect(g, x, y, 1, h, 0xFFFFF8E6);
        rect(g, x, y + h - 1, w, 1, 0xFF7A5E3F);
        rect(g, x + w - 1, y, 1, h, 0xFF7A5E3F);
        // The frame is given bounds one pixel outside the tag on every side, so the bevel stays
        // inside the black border.
        frame(g, x - 1, y - 1, x + w + 1, y + h + 1, 0xFF000000);
        return 0xFF404040;
    }

    /** Confirm strip inside the dialog card; returns the label colour. */
    @Override
    public int confirmPlate(GuiGraphics g, int x, int y, int w) {
        panel(g, x, y, w, 15, LB_PANEL, LB_PANEL_HI, LB_PANEL_LO);
        // The same green that lightRemap's table uses for the bright greens.
        return 0xFF175A17;
    }
    @Override
    public int confirmTextY() {
        // Text offset inside the 15-pixel-high confirm panel.
        return 4;
    }

    @Override
    public int toastText() {
        // Same value as tPanelDim.
        return 0xFF5C4A36;
    }

    @Override
    public int toastFill() {
        return LB_PANEL;
    }
}

package com.solvinix.client.theme;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * A visual identity for the Ranks UI.
 *
 * Holds the colors and bevels every themed widget reads, plus the drawing
 * primitives (bevels, recesses, banners, planks, tabs, buttons) that paint
 * with them. The default constructor is the "Stock Keeper" theme; subclasses
 * may override any primitive with their own material.
 */
public class UiTheme {

    public static final int BLACK = 0xFF000000;
    public static final int TITLE = 0xFF404040;
    static final int WOOD = 0xFF73543A;
    static final int CREAM = 0xFFDFC5A1;
    static final int LIGHT_CREAM = 0xFFF4ECD8;
    static final int BRASS = 0xFF8E5F1A;
    static final int BRASS_LIGHT = 0xFFF2C96A;
    static final int BRASS_DARK = 0xFF5A3C10;
    static final int SHADE = 0xFF1B1211;
    static final int PLANK = 0xFF73543A;
    static final int PLANK_LIGHT = 0xFF8F6A4A;
    static final int PLANK_DARK = 0xFF3E2C21;
    static final int LIP_DARK = 0xFF4A3524;
    static final int BANNER_EDGE = 0xFF6B5440;

    public enum State {
        NORMAL, HOVER, PRESSED, DISABLED
    }

    /** Emphasis tier for the button: NORMAL is the default, PRIMARY the main action, DANGER for destructive actions. */
    public enum Kind {
        NORMAL, PRIMARY, DANGER, SUCCESS
    }

    /** Status-lamp state for {@link #statusLamp}. */
    public enum Lamp {
        OK, WAIT, TODO, LIVE, OFF
    }

    /**
     * A beveled face. An {@code outline} of 0 means no border.
     */
    public record Bevel(int outline, int light, int fill, int shadow) {
        static Bevel of(int light, int fill, int shadow) {
            return new Bevel(0, light, fill, shadow);
        }
    }

    /** Borderless recess used by the ribbon plate and the distance tag. */
    private static final Bevel TAG = Bevel.of(0xFFB59370, 0xFF2E211A, 0xFF1B1211);
    /** The counter's foot blocks. */
    static final Bevel SK_FOOT = new Bevel(0xFF000000, 0xFFB9B8B0, 0xFF8A8983, 0xFF5A5954);

    /** Tint for the wood course of the counter. */
    private static final float[] WOOD_TINT = {0.82f, 0.90f, 0.78f};
    /** Tint for the stone courses. */
    private static final float[] STONE_TINT = {0.98f, 0.96f, 0.93f};
    /** Ribbon tint. */
    private static final float[] RIBBON_TINT = {0.94f, 0.91f, 0.86f};

    /**
     * Static initializers run in textual order and capRow reads R2_A, so this must stay above
     * CAP_ROWS. Moved below it, every row's last column would be 0.
     */
    private static final int R2_A = tint(0x404543, STONE_TINT);
    private static final int[][] CAP_ROWS = {
            capRow(new int[]{0, 0x9AA49D, 0x8D8F8D, 0x8D8F8D}, 0x8C5D4B, WOOD_TINT, new int[]{0x9AA49D, 0x8D8F8D}),
            capRow(new int[]{0, 0x9AA49D, 0x828784, 0x828784}, 0x553A1F, STONE_TINT, new int[]{0x9AA49D, 0x8D8F8D}),
            capRow(new int[]{0, 0x9AA49D, 0x828784, 0x828784}, 0xB4C1B8, STONE_TINT, new int[]{0x9AA49D, 0x8D8F8D}),
            capRow(new int[]{0, 0x9AA49D, 0x8D8F8D, 0x8D8F8D}, 0x8D8F8D, STONE_TINT, new int[]{0x8D8F8D, 0x8D8F8D}),
    };
    private static final int FLAT_STONE = tint(0x8D8F8D, STONE_TINT);
    /** The banner's 12 horizontal color bands, top to bottom. */
    private static final int[] RIBBON = {
            tint(0xF8F8EC, RIBBON_TINT), tint(0xCDBCA8, RIBBON_TINT), tint(0xEDD8BB, RIBBON_TINT), tint(0xEDD8BB, RIBBON_TINT), tint(0xEDD8BB, RIBBON_TINT), tint(0xEDD8BB, RIBBON_TINT), tint(0xEDD8BB, RIBBON_TINT), tint(0xEDD8BB, RIBBON_TINT), tint(0xEDD8BB, RIBBON_TINT), tint(0xCDBCA8, RIBBON_TINT), tint(0xF8F8EC, RIBBON_TINT), tint(0xB59370, RIBBON_TINT),
    };

    /** The banner's cloth tails texture (left and right tail side by side). */
    static final ResourceLocation TAILS = ResourceLocation.fromNamespaceAndPath("ranks", "textures/gui/ribbon_tails.png");

    public final String key;
    public final String name;
    public final boolean dark;

    /** Pixel columns of one counter course: {@code [rim][stone][stone][stone][wood][stone][stone][R2_A]}. */
    private static int[] capRow(int[] stoneL, int wood, float[] woodTint, int[] r1) {
        var out = new int[8];
        // Column 0 is always the black rim; stoneL[0] is never read.
        for (int i = 0; i < 4; i++) out[i] = i == 0 ? 0xFF000000 : tint(stoneL[i], STONE_TINT);
        out[4] = tint(wood, woodTint);
        out[5] = tint(r1[0], STONE_TINT);
        out[6] = tint(r1[1], STONE_TINT);
        out[7] = R2_A;
        return out;
    }

    /** Scales each channel of an RRGGBB color by {@code t} and returns it opaque. */
    static int tint(int rgb, float[] t) {
        // Adding 0.5 rounds to nearest. There is no clamp, so a factor above 1 can push a channel
        // past 255 into its neighbor. Example: 0x8D8F8D with STONE_TINT gives 138, 137, 131, which
        // is 0x8A8983.
        int r = (int) (((rgb >> 16) & 0xFF) * t[0] + 0.5f);
        int g = (int) (((rgb >> 8) & 0xFF) * t[1] + 0.5f);
        int b = (int) ((rgb & 0xFF) * t[2] + 0.5f);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    public Bevel btnNormal = new Bevel(0xFF000000, 0xFFA8835F, 0xFF86623F, 0xFF4A3524);
    public Bevel btnHover = new Bevel(0xFFDFC5A1, 0xFFC9A26E, 0xFF88623F, 0xFF4A3524);
    public Bevel btnPressed = new Bevel(0xFF000000, 0xFFF2C96A, 0xFF8E5F1A, 0xFF5A3C10);
    public Bevel btnDisabled = new Bevel(0xFF000000, 0xFF5E534A, 0xFF45392F, 0xFF2E2620);

    // ── Button & control tones ──────────────────────────────────────────────
    public Bevel primary = new Bevel(0xFF000000, 0xFFF2C96A, 0xFF8E5F1A, 0xFF5A3C10);
    public Bevel danger = new Bevel(0xFF000000, 0xFFE8785F, 0xFF9E3B2B, 0xFF5E1A12);
    public Bevel success = new Bevel(0xFF000000, 0xFF8FD07A, 0xFF2A6420, 0xFF163A10);
    public Bevel track = new Bevel(0xFF000000, 0xFF523B2C, 0xFF2E211A, 0xFF1B1211);     // scroll track
    public Bevel thumb = new Bevel(0xFF000000, 0xFFF2C96A, 0xFF8E5F1A, 0xFF5A3C10);     // scrollbar thumb
    public Bevel tabClosed = new Bevel(0xFF000000, 0xFF6E523A, 0xFF5A4230, 0xFF3A2A1D);
    public Bevel tabHover = new Bevel(0xFF000000, 0xFFB59370, 0xFF6A5039, 0xFF3A2A1D);
    public Bevel tabOpen = new Bevel(0xFF000000, 0xFF8F6A4A, 0xFF73543A, 0xFF4A3524);
    public Bevel field = new Bevel(0xFF000000, 0xFF523B2C, 0xFF2E211A, 0xFF1B1211);
    public Bevel slot = Bevel.of(0xFFB59370, 0xFF523B2C, 0xFF1B1211);
    public Bevel wellBev = Bevel.of(0xFFB59370, 0xFF271B13, 0xFF1B1211);
    public Bevel card = new Bevel(0xFF000000, 0xFFFFF5E6, 0xFFC6BEB2, 0xFF55524C);
    // list row
    public Bevel row = Bevel.of(0xFF4A3628, 0xFF3A2A1D, 0xFF1B1211);
    public Bevel barTrack = new Bevel(0xFF000000, 0xFF523B2C, 0xFF2E211A, 0xFF1B1211); // progress-bar track
    public int rowSelOutline = 0xFFDFC5A1;

    public int tTitle = 0xFF404040;
    public int tTabClosed = 0xFFE0D4C0;
    public int tTabOpen = 0xFFF4ECD8;
    public int tTabHover = 0xFFF4ECD8;
    public boolean tabShadow = true;
    public int tPanel = 0xFFF4ECD8;
    public int tPanelDim = 0xFFE0D4C0;
    public boolean panelShadow = true;
    public int tBtn = 0xFFF4ECD8;
    public int tBtnDis = 0xFFB0A595;
    public int tWell = 0xFFF4ECD8;
    public int tWellDim = 0xFFC9B79C;
    public int tWellHint = 0xFFB4A48C;
    public int tSection = 0xFFDFC5A1;
    public int rule = 0xFF523B2C;          // section / divider hairlines
    public int pRecess = 0xFF2E211A;
    public int pBorder = 0xFF523B2C;
    public int tFooter = 0xFFB8B0A4;
    public int cTick = 0xFFB59370;
    public int cCard = 0xFFF4ECD8;
    public int cInter = 0xFFC9B79C;
    public int cNorth = 0xFFFF6A50;
    public int cCaret = 0xFFF2C96A;
    public int fieldText = 0xFFF4ECD8;
    public int fieldTextDis = 0xFF8C7E6A;
    public int fieldHint = 0xFFB4A48C;
    public int fieldCursor = 0xFFF2C96A;
    public int fieldFocus = 0xFFDFC5A1;

    Bevel primaryHover;
    Bevel dangerHover;
    Bevel successHover;
    Bevel thumbHover;
    Bevel rowHover;

    // ── Derived state swatches ──────────────────────────────────────────────

    /** Derives the hover faces from the resting bevels and text colors. */
    void bake() {
        // Must run after the resting bevels and tBtn/tWellHint are final and before any accent
        // button, scrollbar thumb or row is drawn. Until then the hover fields are null and
        // raised() throws on them. The constructors here do not call it.
        this.primaryHover = new Bevel(btnHover.outline, lighten(primary.light, 0.10f),
                hoverFill(primary.fill, 0.10f, tBtn), primary.shadow);
        this.dangerHover = new Bevel(danger.outline, lighten(danger.light, 0.12f),
                hoverFill(danger.fill, 0.12f, tBtn), danger.shadow);
        this.successHover = new Bevel(success.outline, lighten(success.light, 0.12f),
                hoverFill(success.fill, 0.06f, tBtn), success.shadow);
        this.thumbHover = hoverOf(thumb);
        this.rowHover = new Bevel(0, lighten(row.light, 0.10f), hoverFill(row.fill, 0.08f, tWellHint), row.shadow);
    }

    /**
     * Lightens {@code fill} by {@code lighten}, stepping the amount down by 0.02 until the
     * text reaches a 4.6 contrast ratio against it; falls back to the unchanged fill.
     */
    static int hoverFill(int fill, float lighten, int text) {
        // A 0.10 start tries 0.10, 0.08, 0.06, 0.04 and 0.02. The 0.005 floor stops float drift
        // from adding a near-zero step after 0.02.
        for (float k = lighten; k > 0.005f; k -= 0.02f) {
            int c = lighten(fill, k);
            if (ThemeScope.ratio(c, text) >= 4.6) return c;
        }
        return fill;
    }

    UiTheme(String key, String name, boolean dark) {
        this.key = key;
        this.name = name;
        this.dark = dark;
    }

    /** The default "Stock Keeper" theme. */
    public UiTheme() {
        this("stock_keeper", "Stock Keeper", true);
    }

    /** Replaces the RGB 0xC050E0 with this theme's 0xD890F0, keeping alpha. Other colors pass through. */
    public int style(int argb) {
        // 12603616 is 0xC050E0.
        return (argb & 0xFFFFFF) == (12603616 & 0xFFFFFF) ? (argb & 0xFF000000) | (0xD890F0) : argb;
    }

    /** Fills a rectangle; does nothing for non-positive sizes. */
    public static void rect(GuiGraphics g, int x, int y, int w, int h, int c) {
        if (w > 0 && h > 0) g.fill(x, y, x + w, y + h, c);
    }

    /** A single pixel. */
    public static void px(GuiGraphics g, int x, int y, int c) {
        g.fill(x, y, x + 1, y + 1, c);
    }

    /** 1px outline around the exclusive rect (x1,y1)-(x2,y2). */
    public static void frame(GuiGraphics g, int x1, int y1, int x2, int y2, int c) {
        g.fill(x1, y1, x2, y1 + 1, c);
        g.fill(x1, y2 - 1, x2, y2, c);
        g.fill(x1, y1 + 1, x1 + 1, y2 - 1, c);
        g.fill(x2 - 1, y1 + 1, x2, y2 - 1, c);
    }

    /** Outlined beveled box; the top or bottom edge can be left open (no outline or bevel row there). */
    public static void box(GuiGraphics g, int x, int y, int w, int h, Bevel b, boolean raised,
            boolean openTop, boolean openBottom) {
        // Raised lights the top and left. Sunken swaps light and shadow so the bottom and right
        // light up.
        int hi = raised ? b.light : b.shadow;
        int lo = raised ? b.shadow : b.light;
        int ot = openTop ? 0 : 1;         // outline's top row, skipped when open
        int ob = openBottom ? 0 : 1;      // outline's bottom row, skipped when open
        int sides = openTop ? 0 : 2;      // first row of the side bevel strips

        // Outline rows and columns stop short of the corners, which stay unpainted to round the
        // box.
        if (!openTop) g.fill(x + 1, y, x + w - 1, y + 1, b.outline);
        g.fill(x, y + ot, x + 1, y + h - ob, b.outline);
        g.fill(x + w - 1, y + ot, x + w, y + h - ob, b.outline);
        if (!openBottom) g.fill(x + 1, y + h - 1, x + w - 1, y + h, b.outline);

        // The fill goes down before the bevel strips so they paint over it.
        g.fill(x + 1, y + ot, x + w - 1, y + h - ob, b.fill);

        // The top bevel row owns the top-left corner, so side strips start at row 2; with an open
        // top they run from row 0. The bottom row starts at x+2 so the left strip owns that
        // corner.
        if (!openTop) g.fill(x + 1, y + 1, x + w - 1, y + 2, hi);
        g.fill(x + 1, y + sides, x + 2, y + h - ob, hi);
        g.fill(x + w - 2, y + sides, x + w - 1, y + h - ob, lo);
        if (!openBottom) g.fill(x + 2, y + h - 2, x + w - 1, y + h - 1, lo);
    }

    /**
     * Borderless bevel: a 1px light and shadow edge around the fill. Raised lights the
     * top/left edges, sunken the bottom/right.
     */
    private static void bevelPlain(GuiGraphics g, int x, int y, int w, int h, Bevel b, boolean raised) {
        int x1 = x + w;
        int y1 = y + h;
        // Three layers: shadow over the whole rect, light offset by one pixel, then the fill. This
        // leaves a 1px light edge on two sides and shadow on the other two.
        g.fill(x, y, x1, y1, b.shadow);
        if (raised) {
            g.fill(x, y, x1 - 1, y1 - 1, b.light);
        } else {
            g.fill(x + 1, y + 1, x1, y1, b.light);
        }
        g.fill(x + 1, y + 1, x1 - 1, y1 - 1, b.fill);
    }

    /** Raised beveled face. Highlight top/left, shadow bottom/right, fill between. */
    public static void raised(GuiGraphics g, int x, int y, int w, int h, Bevel b) {
        // Sizes of 1 or less draw nothing. An outline of 0 selects the borderless bevel; a black
        // outline is nonzero, so it gets the box.
        if (w <= 1 || h <= 1) return;
        if (b.outline != 0) box(g, x, y, w, h, b, true, false, false);
        else bevelPlain(g, x, y, w, h, b, true);
    }

    /** Sunken (pressed/field) face — inverted bevel. */
    public static void sunken(GuiGraphics g, int x, int y, int w, int h, Bevel b) {
        if (w <= 1 || h <= 1) return;
        if (b.outline != 0) box(g, x, y, w, h, b, false, false, false);
        else bevelPlain(g, x, y, w, h, b, false);
    }

    /**
     * L-bevel recess: shadow along the top and left edges, light along the bottom and right,
     * the fill between them.
     */
    public static void recessL(GuiGraphics g, int x, int y, int w, int h, Bevel b) {
        if (w <= 1 || h <= 1) return;
        // The top-right pixel ends up light and the top-left dark.
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, b.fill);         // interior
        g.fill(x, y, x + w - 1, y + 1, b.shadow);                   // top dark
        g.fill(x, y + 1, x + 1, y + h - 1, b.shadow);               // left dark
        g.fill(x + 1, y + h - 1, x + w, y + h, b.light);            // bottom light
        g.fill(x + w - 1, y, x + w, y + h - 1, b.light);            // right light
    }

    /** A 5x5 gem: black rounded outline, colored 3x3 core, one bright glint pixel. */
    public static void gem(GuiGraphics g, int x, int y, int c) {
        // Two overlapping black rectangles form the 5x5 outline with its four corners left empty.
        g.fill(x + 1, y, x + 4, y + 5, BLACK);
        g.fill(x, y + 1, x + 5, y + 4, BLACK);
        g.fill(x + 1, y + 1, x + 4, y + 4, c);
        px(g, x + 1, y + 1, lighten(c, 0.6f));                      // the glint
    }

    /** Draws text with {@link ThemeScope} raw mode enabled for the duration of the call. */
    public static void text(GuiGraphics g, Font font, String s, int x, int y, int color, boolean shadow) {
        // Raw mode is switched off in finally, so a failing drawString cannot leave it on.
        ThemeScope.raw(true);
        try {
            g.drawString(font, s, x, y, color, shadow);
        } finally {
            ThemeScope.raw(false);
        }
    }

    // ── Color helpers ────────────────────────────────────────────────────────

    /** Moves each RGB channel toward white by {@code f}, keeping alpha. */
    public static int lighten(int argb, float f) {
        int a = (argb >>> 24) & 0xFF, r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
        // f is meant to be 0 to 1; min caps f above 1. Example: channel 128 with f=0.5 becomes 191
        // (191.5 truncated).
        r = Math.min(0xFF, (int) (r + (0xFF - r) * f));
        g = Math.min(0xFF, (int) (g + (0xFF - g) * f));
        b = Math.min(0xFF, (int) (b + (0xFF - b) * f));
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    public static int darken(int argb, float f) {
        int a = (argb >>> 24) & 0xFF, r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
        // No clamp, so f must be 0 to 1. Example: channel 200 with f=0.30 becomes 140.
        return (a << 24) | ((int) (r * (1 - f)) << 16) | ((int) (g * (1 - f)) << 8) | (int) (b * (1 - f));
    }

    public static int blend(int a, int b, float t) {
        // Alpha of both inputs is dropped, so the result is always opaque. t=0 gives a, t=1 gives
        // b.
        int ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
        int br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF;
        return 0xFF000000
                | ((int) (ar + (br - ar) * t) << 16)
                | ((int) (ag + (bg - ag) * t) << 8)
                | (int) (ab + (bb - ab) * t);
    }

    /**
     * The stone counter block: a black top rim, the body courses, a 5-row ledge at the
     * bottom (two single courses, a 2-row course with a flat stone sill) and a black bottom rim.
     * Minimum size 14x7.
     */
    public void counter(GuiGraphics g, int x, int y, int w, int h) {
        int ledge = 5;
        // The floors give 7 rows (rim, at least one body row, five ledge rows) and 14 columns, so
        // the 8 edge columns of drawDisc never overlap. Example: h=20 puts the rim at y, body rows
        // at y+1 to y+14 and the ledge at y+15 to y+19.
        int hCh = Math.max(h, ledge + 2);
        int ledw = Math.max(w, 14);
        g.fill(x + 1, y, x + ledw - 1, y + 1, BLACK);                 // top rim
        int fh = (hCh - 1) - ledge;
        if (fh > 0) drawDisc(g, x, y + 1, ledw, fh, CAP_ROWS[0]);     // body courses
        int ly = y + hCh - ledge;
        drawDisc(g, x, ly + 0, ledw, 1, CAP_ROWS[1]);
        drawDisc(g, x, ly + 1, ledw, 1, CAP_ROWS[2]);
        drawDisc(g, x, ly + 2, ledw, 2, CAP_ROWS[3]);
        // The sill is drawn after the 2-row course so it covers that course's center, inset 3px
        // from each side.
        g.fill(x + 3, ly + 2, x + ledw - 3, ly + 4, FLAT_STONE);
        g.fill(x + 1, ly + 4, x + ledw - 1, ly + 5, BLACK);          // bottom rim
    }

    /** Paints one course: four left edge columns, the center fill, three right edge columns and a black right rim. */
    private static void drawDisc(GuiGraphics g, int x, int y, int w, int h, int[] c) {
        // Needs w of at least 8. Narrower, the right columns overwrite the left ones and the
        // center fill is skipped.
        for (int i = 0; i < 4; i++) g.fill(x + i, y, x + i + 1, y + h, c[i]);
        g.fill(x + 4, y, x + w - 4, y + h, c[4]);
        g.fill(x + w - 4, y, x + w - 3, y + h, c[5]);
        g.fill(x + w - 3, y, x + w - 2, y + h, c[6]);
        g.fill(x + w - 2, y, x + w - 1, y + h, c[7]);
        g.fill(x + w - 1, y, x + w, y + h, BLACK);
    }

    /** Two foot blocks under the counter, inset 14px from each side. */
    public void feet(GuiGraphics g, int x, int bottom, int w) {
        // Feet start one row above bottom, overlapping the row just above it.
        box(g, x + 14, bottom - 1, 18, 7, SK_FOOT, true, false, false);
        box(g, x + w - 14 - 18, bottom - 1, 18, 7, SK_FOOT, true, false, false);
    }

    /** Top trim above a panel; this theme draws none. */
    public void topTrim(GuiGraphics g, int x, int y, int w) {
    }

    public int signMinX() {
        return 12;
    }

    /** A 14px-high ribbon banner with an optional cloth tail on each side and a centered label. */
    public void banner(GuiGraphics g, Font font, int x, int y, int w, String label, boolean tails) {
        int bh = 14;
        int ov = 3;   // how far the ribbon extends past x and x + w
        if (tails) {
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            // The texture is 22px wide, 11px per tail: u=0 is the left tail, u=11 the right.
            // Blending is on only for these blits so the texture's transparency shows.
            g.blit(TAILS, x - 8, y + 1, 0.0f, 0.0f, 11, bh, 22, bh);
            g.blit(TAILS, x + w - 3, y + 1, 11.0f, 0.0f, 11, bh, 22, bh);
            RenderSystem.disableBlend();
        }
        // ribbon edge
        int x0 = x - ov;
        // The ribbon spans x-3 to x+w+3 and is drawn after the tails, so it covers their inner
        // 6px.
        int x1 = x + w + ov;
        // Edge rows and columns skip the four corner pixels, rounding the ribbon.
        rect(g, x0 + 1, y, x1 - x0 - 2, 1, BANNER_EDGE);
        rect(g, x0 + 1, y + bh - 1, x1 - x0 - 2, 1, BANNER_EDGE);
        rect(g, x0, y + 1, 1, bh - 2, BANNER_EDGE);
        rect(g, x1 - 1, y + 1, 1, bh - 2, BANNER_EDGE);
        // RIBBON has exactly bh-2 = 12 bands, filling rows y+1 to y+12 inside the edges.
        for (int i = 0; i < RIBBON.length; i++) rect(g, x0 + 1, y + 1 + i, x1 - x0 - 2, 1, RIBBON[i]);
        // The font is only used here, so confirmPlate can pass a null font with a null label.
        if (label != null && !label.isEmpty()) {
            int tw = font.width(label);
            // For a 20px label the shift is 9 rather than 10.
            text(g, font, label, x + w / 2 - (tw - 1) / 2, y + 3, TITLE, false);   // 1px left — pixel centering
        }
    }

    /** A banner sized to the label. Pass g=null to only measure: returns the x just past the banner and its tail. */
    public int titleSign(GuiGraphics g, Font font, int x, int y, String label) {
        int w = font.width(label) + 14;
        if (g != null) banner(g, font, x, y, w, label, true);
        // Returns x + w + 11. The font is still needed when only measuring.
        return x + w + (7 - 4) + 8;            // ribbon overhang + tail
    }

    /**
     * A tab hanging above {@code edge}. The pressed (open) tab is 5px taller and open at the
     * bottom so it joins the panel below.
     */
    public void tab(GuiGraphics g, Font font, int x, int edge, int w, String label, State state, int accent) {
        int h = 16;
        boolean open = state == State.PRESSED;
        int tcol;
        int ty;
        if (open) {
            // The open tab starts 3px above a closed tab's top and is 21px tall, so it reaches 2px
            // below edge. Its open bottom has no outline or shadow row, which lets it merge with
            // the panel.
            box(g, x, edge - h - 3, w, h + 5, tabOpen, true, false, true);
            tcol = tTabOpen;
            // The label sits 5px below the open tab's top and 4px below a closed tab's top.
            ty = edge - h - 3 + 5;
        } else {
            box(g, x, edge - h, w, h, state == State.HOVER ? tabHover : tabClosed, true, false, false);
            tcol = state == State.HOVER ? tTabHover : tTabClosed;
            ty = edge - h + 4;
        }
        tabLabel(g, font, x, w, ty, label, tcol, tabShadow, accent, open);
    }

    /** Centered tab label, shifted right with a marker in front when {@code accent} is set. */
    void tabLabel(GuiGraphics g, Font font, int x, int w, int ty, String label, int tcol, boolean sh,
            int accent, boolean lit) {
        int lx = x + w / 2 - font.width(label) / 2;
        // An accent of 0 means no marker, so fully transparent black cannot be used as an accent.
        // The text moves 3px right and the 5px gem ends 2px before it.
        if (accent != 0) {
            lx += 3;
            marker(g, lx - 7, ty + 1, accent, lit);
        }
        text(g, font, label, lx, ty, tcol, sh);
    }

    /** An identity marker: a gem, dimmed when not lit. */
    public void marker(GuiGraphics g, int x, int y, int c, boolean lit) {
        // Unlit markers are blended 25% toward black.
        gem(g, x, y, lit ? c : blend(c, BLACK, 0.25f));
    }

    public boolean hasLamps() {
        return false; // Stock Keeper has no lamps
    }

    /** Status lamp; Stock Keeper draws none and returns false. */
    public boolean statusLamp(GuiGraphics g, int x, int y, Lamp state) {
        return false;
    }

    public void button(GuiGraphics g, Font font, int x, int y, int w, int h, String label, State state, Kind kind) {
        // Accent kinds ignore PRESSED and draw their resting face. When disabled they fall through
        // to btnDisabled like a NORMAL button.
        if (kind == Kind.PRIMARY && state != State.DISABLED) raised(g, x, y, w, h, state == State.HOVER ? primaryHover : primary);
        else if (kind == Kind.DANGER && state != State.DISABLED) raised(g, x, y, w, h, state == State.HOVER ? dangerHover : danger);
        else if (kind == Kind.SUCCESS && state != State.DISABLED) raised(g, x, y, w, h, state == State.HOVER ? successHover : success);
        else if (state == State.PRESSED) sunken(g, x, y, w, h, btnPressed);
        else raised(g, x, y, w, h, state == State.HOVER ? btnHover : (state == State.DISABLED ? btnDisabled : btnNormal));

        if (label != null && !label.isEmpty()) {
            int col = (state == State.DISABLED) ? tBtnDis : tBtn;
            int dy = (state == State.PRESSED) ? 1 : 0;
            // (h - 8) / 2 centers an 8px line. Pressed labels drop 1px to follow the sunken face,
            // and disabled labels lose their shadow.
            text(g, font, label, x + w / 2 - font.width(label) / 2, y + (h - 8) / 2 + dy, col, state != State.DISABLED);
        }
    }

    /** The hover twin of a bevel: light and fill lightened by 0.12. */
    static Bevel hoverOf(Bevel b) {
        return new Bevel(b.outline, lighten(b.light, 0.12f), lighten(b.fill, 0.12f), b.shadow);
    }

    /** A small selectable pill drawn as a 13px button. Returns its width. */
    public int chip(GuiGraphics g, Font font, int x, int y, String label, boolean sel, boolean hov) {
        int w = font.width(label) + 12;
        button(g, font, x, y, w, 13, label, sel ? State.PRESSED : (hov ? State.HOVER : State.NORMAL), Kind.NORMAL);
        return w;
    }

    public void scrollbar(GuiGraphics g, int x, int y, int h, int thumbY, int thumbH, boolean hot) {
        sunken(g, x, y, 6, h, track);
        // A thumb height of 1 or less draws nothing, since raised skips it.
        raised(g, x, thumbY, 6, thumbH, hot ? thumbHover : thumb);
    }

    /** Progress bar: sunken track, opaque fill up to {@code frac} with a light top row and a dark bottom row. */
    public void progress(GuiGraphics g, int x, int y, int w, int h, float frac, int color) {
        sunken(g, x, y, w, h, barTrack);
        // frac is clamped to 0..1 over the inner width. NaN casts to 0 and draws no fill. Example:
        // w=50, frac=0.5 gives 24px.
        int fw = (int) ((w - 2) * Math.max(0f, Math.min(1f, frac)));
        if (fw > 0) {
            // The color's alpha is replaced with opaque.
            int c = 0xFF000000 | color;
            rect(g, x + 1, y + 1, fw, h - 2, c);
            g.fill(x + 1, y + 1, x + 1 + fw, y + 2, lighten(c, 0.40f));        // sheen
            // Only with more than one inner row, so the dark row does not replace the sheen.
            if (h > 3) g.fill(x + 1, y + h - 2, x + 1 + fw, y + h - 1, darken(c, 0.30f));
        }
    }

    /** An interactive list row: raised strip + left accent bar + selection outline. */
    public void rowStrip(GuiGraphics g, int x, int y, int w, int h, int bar, boolean sel, boolean hov) {
        raised(g, x, y, w, h, hov ? rowHover : row);
        // The accent bar and selection frame go on after the strip so they sit on top of its
        // bevel.
        if (bar != 0) rect(g, x, y, 2, h, bar);
        if (sel) frame(g, x, y, x + w, y + h, rowSelOutline);
    }

    public int rowHoverFill() {
        return rowHover.fill;
    }

    /** A small text badge right-aligned at x=right, on a background tinted toward the text color.
     *  Returns the badge width. */
    public int badge(GuiGraphics g, Font font, int right, int y, String label, int color, int bg) {
        int w = font.width(label) + 8;
        // The background is opaque and moves 20% toward the text color on dark themes, 12% on
        // light ones.
        g.fill(right - w, y, right, y + 11, blend(bg, color, dark ? 0.2f : 0.12f));
        g.drawString(font, label, right - w + 4, y + 2, color, false);
        return w;
    }

    // Uppercase cache for section labels; cleared when it reaches 256 entries.
    private static final Map<String, String> UPPER = new HashMap<>();

    /** Section header: uppercase label + a rule to the right edge. Returns the y below. */
    public int section(GuiGraphics g, Font font, int x, int y, int w, String label) {
        String l = UPPER.get(label);
        if (l == null) {
            // Clearing the whole map at 256 entries bounds its size. A null label passes get but
            // fails at toUpperCase.
            if (UPPER.size() >= 256) UPPER.clear();
            // Locale.ROOT keeps casing independent of the player's locale.
            l = label.toUpperCase(Locale.ROOT);
            UPPER.put(label, l);
        }
        text(g, font, l, x, y, tSection, false);
        int lx = x + font.width(l) + 6;
        // The rule is drawn only when the label leaves room for it.
        if (lx < x + w) g.fill(lx, y + 4, x + w, y + 5, rule);
        return y + 12;
    }

    /** A 2px horizontal divider: dark row over a light row. */
    public void ruleH(GuiGraphics g, int x, int y, int w) {
        rect(g, x, y, w, 1, PLANK_DARK);
        rect(g, x, y + 1, w, 1, PLANK_LIGHT);
    }

    // ── Well & slot ──────────────────────────────────────────────────────────

    /** A recessed well. */
    public void well(GuiGraphics g, int x, int y, int w, int h) {
        recessL(g, x, y, w, h, wellBev);
    }

    /** The well's base fill. */
    public int wellFill() {
        return wellBev.fill;
    }

    /** A recess frame (item cell) the caller fills with content. */
    public void slot(GuiGraphics g, int x, int y, int w, int h) {
        recessL(g, x, y, w, h, slot);
    }

    /** A sunken text field frame. */
    public void field(GuiGraphics g, int x, int y, int w, int h) {
        sunken(g, x, y, w, h, field);
    }

    /** An editable text field: sunken face, focus outline when focused and active,
     *  a translucent dark overlay when inactive. */
    public void editField(GuiGraphics g, int x, int y, int w, int h, boolean focused, boolean active) {
        sunken(g, x, y, w, h, this.field);
        if (focused && active) frame(g, x, y, x + w, y + h, fieldFocus);
        else if (!active) rect(g, x + 1, y + 1, w - 2, h - 2, 0x40000000);
    }

    // ── HUD shape primitives ─────────────────────────────────────────────────

    /** Online indicator: a light green dot with a dark green rim. */
    public void onlineDot(GuiGraphics g, int x, int y) {
        g.fill(x, y, x + 5, y + 5, 0xFF1E5E1E);
        g.fill(x + 1, y + 1, x + 4, y + 4, 0xFF6FE36F);
    }

    // ── Stock Keeper plank primitives ────────────────────────────────────────

    // Bottom lip rows of a plank, top to bottom.
    private static final int[] LIP = {LIP_DARK, BLACK};
    private static final int ACC_CACHE = 64;

    /** A wooden plank: black rim, light left/top edge, dark right edge, and the lip rows at the bottom. */
    public void plank(GuiGraphics g, int x, int y, int w, int h) {
        final int[] lip = LIP;
        // Minimums are 4 rows (rim, one body row, two lip rows) and 6 columns. Example: h=20 gives
        // the rim, 17 body rows and 2 lip rows.
        h = Math.max(h, lip.length + 2);
        w = Math.max(w, 6);
        rect(g, x + 1, y, w - 2, 1, BLACK);
        int yb = y + 1;
        int body = h - 1 - lip.length;
        rect(g, x + 2, yb, w - 4, body, PLANK);
        rect(g, x,         yb, 1, body, BLACK);
        rect(g, x + 1,     yb, 1, body, PLANK_LIGHT);
        rect(g, x + w - 2, yb, 1, body, PLANK_DARK);
        rect(g, x + w - 1, yb, 1, body, BLACK);
        // The top highlight row stops just before the dark right column.
        rect(g, x + 1, yb, w - 3, 1, PLANK_LIGHT);
        for (int i = 0; i < lip.length; i++) {
            int yy = yb + body + i;
            rect(g, x + 1, yy, w - 2, 1, lip[i]);
            // Only the non-black lip row gets black side pixels. The black bottom row leaves its
            // corners open.
            if (lip[i] != BLACK) {
                px(g, x,         yy, BLACK);
                px(g, x + w - 1, yy, BLACK);
            }
        }
    }

    public void toastPlate(GuiGraphics g, int x, int y, int w, int h) { plank(g, x, y, w, h); }
    public int toastText() { return 0xFFE8DCC4; }
    public int toastFill() { return PLANK; }
    /** Makes an accent color readable on the toast fill; results are cached in a 64-slot hash table. */
    public int toastAccent(int argb) {
        int rgb = argb & 0xFFFFFF;
        // The shift keeps the top 6 bits of the 32-bit product, so slot is always 0 to 63. It must
        // stay 32 minus log2 of ACC_CACHE, or slots will skip entries or overrun the arrays.
        int slot = ((rgb * 0x9E3779B1) >>> 26); // top 6 bits of the hash: 64 slots
        var keys = accKeys; var vals = accValues; var used = accUsed;
        // The table is direct-mapped: a colliding color overwrites the slot's entry. accUsed is
        // needed because black (0) is a valid key and matches the arrays' default zeros.
        if (!used[slot] || keys[slot] != rgb) {
            int pre = style(0xFF000000 | rgb) & 0xFFFFFF;
            int out = ThemeScope.readableOn(pre, toastFill(), 4.6);
            keys[slot] = rgb; vals[slot] = out; used[slot] = true;
        }
        // Only RGB is cached; the caller's alpha is reapplied on every return.
        return (argb & 0xFF000000) | vals[slot];
    }
    private final int[] accKeys = new int[ACC_CACHE], accValues = new int[ACC_CACHE]; private final boolean[] accUsed = new boolean[ACC_CACHE];

    // ── Stock Keeper well primitives ─────────────────────────────────────────

    /** A sunken value box with the value centered. */
    public void valueBox(GuiGraphics g, Font font, int x, int y, int w, int h, String value) {
        sunken(g, x, y, w, h, wellBev);
        if (value != null && !value.isEmpty())
            text(g, font, value, x + w / 2 - font.width(value) / 2, y + (h - 8) / 2, tWell, false);
    }

    /** A sunken recess frame. */
    public void recess(GuiGraphics g, int x, int y, int w, int h) {
        sunken(g, x, y, w, h, wellBev);
    }

    // ── Plates ───────────────────────────────────────────────────────────────

    /** A plank with a recessed panel inset into its face. */
    public void ribbonPlate(GuiGraphics g, int x, int y, int w, int h) {
        plank(g, x, y, w, h);
        // The recess leaves 2 rows above it. Below it are the plank's last body row and both lip
        // rows.
        recessL(g, x + 2, y + 2, w - 4, h - 5, TAG);
    }

    /** A recessed tag with a 1px black outline around it. Returns the text color to use on it. */
    public int distanceTag(GuiGraphics g, int x, int y, int w, int h) {
        recessL(g, x, y, w, h, TAG);
        // The frame lies 1px outside the given rect.
        frame(g, x - 1, y - 1, x + w + 1, y + h + 1, 0xFF000000);
        return 0xFFF4ECD8;
    }

    /** A label-less banner as the confirm plate. Returns the text color to use on it. */
    public int confirmPlate(GuiGraphics g, int x, int y, int w) {
        banner(g, null, x, y, w, null, true);
        // A null font and label leave only the ribbon and tails.
        return 0xFF175A17;
    }

    /** Vertical offset of the text on the confirm plate. */
    public int confirmTextY() {
        return 3;
    }

    /** Whether plates draw a shadow; Stock Keeper's do not. */
    public boolean plateShadow() {
        return false;
    }
}

/*
 * Holds the rows of a scrolling panel in parallel arrays. Callers reset, append sections, text
 * lines, cards, button rows and gaps, attach buttons with btn, then call finish to measure and
 * size every row before render. Buttons sit in separate arrays, and each row stores the first
 * index and count of its buttons. That works because a row's buttons are appended right after the
 * row. Past 160 rows or 192 buttons, further additions are dropped.
 */
package com.solvinix.client.town;

import com.solvinix.client.ScrollBar;
import com.solvinix.client.Ui;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

/**
 * The Allies tab's scrolling row list : section titles, ink lines, seal cards
 * with their own buttons, button rows and gaps, each with an optional tooltip.
 * All scratch arrays are fixed-size and reused.
 */
final class RelationsRows {

    /**
     * Row kinds stored in type[], switched on by finish and drawRow.
     */
    private static final int SEC = 0, TEXT = 1, CARD = 2, BTNS = 3, GAP = 4;
    private static final int MAX_ROWS = 160;
    private static final int MAX_BTNS = 192;
    /** Below this much text room a card's buttons wrap under its text. */
    private static final int MIN_TEXT = 130;

    // -- row scratch (parallel arrays, reused) --
    private int count;
    /**
     * Indexed by row; btnFirst and btnCount mark each row's slice of the button arrays.
     */
    private final int[] type = new int[MAX_ROWS], color = new int[MAX_ROWS], indent = new int[MAX_ROWS],
            sealA = new int[MAX_ROWS], sealB = new int[MAX_ROWS], height = new int[MAX_ROWS],
            stampColor = new int[MAX_ROWS], subColor = new int[MAX_ROWS],
            btnFirst = new int[MAX_ROWS], btnCount = new int[MAX_ROWS], stampRight = new int[MAX_ROWS];
    private final boolean[] wrapBtns = new boolean[MAX_ROWS];
    /**
     * Row index that btn attaches to, or -1 when the latest row cannot own buttons.
     */
    private int owner = -1;
    private final String[] text = new String[MAX_ROWS], sub = new String[MAX_ROWS],
            stamp = new String[MAX_ROWS], rowTip = new String[MAX_ROWS];
    // -- button scratch --
    private int buttonCount;
    private final String[] bLabel = new String[MAX_BTNS], bTip = new String[MAX_BTNS];
    private final int[] bStyle = new int[MAX_BTNS], bAction = new int[MAX_BTNS],
            bArg = new int[MAX_BTNS], bW = new int[MAX_BTNS];
    private int contentH;
    final ScrollBar bar = new ScrollBar();

    RelationsRows() {
        bar.paper = true;
    }

    void reset() {
        count = 0;
        buttonCount = 0;
        owner = -1;
    }

    /**
     * Every field is reset because the arrays are reused across rebuilds; returns -1 when full,
     * which each caller checks.
     */
    private int add(int kind) {
        owner = -1; // a card's buttons must follow it directly
        if (count >= MAX_ROWS) return -1;
        int i = count++;
        type[i] = kind;
        color[i] = 0xFF3B2A1A;
        indent[i] = 0;
        sealA[i] = 0;
        sealB[i] = 0;
        text[i] = "";
        sub[i] = "";
        stamp[i] = "";
        rowTip[i] = null;
        // The slice starts at the current button count, since this row's buttons are added before
        // any later row.
        btnFirst[i] = buttonCount;
        btnCount[i] = 0;
        wrapBtns[i] = false;
        subColor[i] = 0xFF7A6650;
        return i;
    }

    void section(String title, int rule, String right) {
        int i = add(SEC);
        if (i < 0) return;
        text[i] = title;
        color[i] = rule;
        sub[i] = right == null ? "" : right;
    }

    void text(Font font, String msg, int textColor, int ind, int w, String tip) {
        if (msg == null || msg.isEmpty()) return;
        List<FormattedText> lines = font.getSplitter()
                .splitLines(msg, Math.max(40, w - ind), Style.EMPTY);
        for (FormattedText part : lines) {
            int i = add(TEXT);
            if (i < 0) return;
            text[i] = part.getString();
            color[i] = textColor;
            indent[i] = ind;
            rowTip[i] = tip;
        }
    }

    /**
     * A bordered paper card : seal, name + subline on the left, its own buttons
     * on the right, or in a row under the text when too narrow.
     */
    void card(String title, String subLine, int subCol, int outerSeal, int innerSeal,
              String stampText, int stampCol, String tip) {
        int i = add(CARD);
        if (i < 0) return;
        text[i] = title == null ? "" : title;
        sub[i] = subLine == null ? "" : subLine;
        subColor[i] = subCol;
        sealA[i] = outerSeal;
        sealB[i] = innerSeal;
        stamp[i] = stampText == null ? "" : stampText;
        stampColor[i] = stampCol;
        rowTip[i] = tip;
        owner = i;
    }

    /** A row whose buttons live on their own line (under non-card headers). */
    void buttons() {
        // If the row table is full, owner becomes -1 and the following btn calls are dropped.
        owner = add(BTNS);
    }

    void gap(int px) {
        int i = add(GAP);
        // Only GAP rows get their height here; finish leaves them untouched.
        if (i >= 0) height[i] = px;
    }

    void btn(String label, int style, int action, int arg, String tip) {
        // Dropped when there is no owning row or the button table is full.
        if (owner < 0 || buttonCount >= MAX_BTNS) return;
        int i = buttonCount++;
        bLabel[i] = label;
        bStyle[i] = style;
        bAction[i] = action;
        bArg[i] = arg;
        bTip[i] = tip;
        btnCount[owner]++;
    }

    /** Measures the buttons, ellipsizes the text and sizes every row. */
    void finish(Font font, int w) {
        int y = 0;
        // Label width plus 10, at least 24 px; read by both layout and drawing.
        for (int b = 0; b < buttonCount; b++) bW[b] = Math.max(24, font.width(bLabel[b]) + 10);
        for (int i = 0; i < count; i++) {
            switch (type[i]) {
                case SEC -> {
                    int rw = sub[i].isEmpty() ? 0 : font.width(sub[i]) + 6;
                    text[i] = Ui.ellipsize(font, text[i], Math.max(30, w - rw));
                    // The first section is 14 px tall and the others 18, matching the extra 4 px
                    // top offset in drawRow.
                    height[i] = i == 0 ? 14 : 18;
                }
                case TEXT -> {
                    text[i] = Ui.ellipsize(font, text[i], w - indent[i]);
                    height[i] = 11;
                }
                case CARD -> {
                    int bws = 0;
                    for (int b = btnFirst[i]; b < btnFirst[i] + btnCount[i]; b++) bws += bW[b] + 4;
                    int left = sealA[i] != 0 ? 18 : 6; // room for the seal
                    // Example: w 300 with a seal and three 60-px buttons gives bws 192 and room
                    // 300-18-4-192 = 86. That is below 130, so the buttons wrap and room becomes
                    // 278.
                    int room = w - left - 4 - bws;
                    wrapBtns[i] = btnCount[i] > 0 && room < MIN_TEXT;
                    if (wrapBtns[i]) room = w - left - 4;
                    int sw = stamp[i].isEmpty() ? 0 : font.width(stamp[i]) + 10;
                    String full = sub[i];
                    text[i] = Ui.ellipsize(font, text[i], Math.max(30, room - sw));
                    sub[i] = Ui.ellipsize(font, sub[i], Math.max(30, room));
                    // A truncated subline keeps its full text as the tooltip, placed before any
                    // tooltip already set.
                    if (!full.equals(sub[i]))
                        rowTip[i] = rowTip[i] == null ? full : full + " \u00b7 " + rowTip[i];
                    // The stamp sits just after the ellipsized title, measured from the card's
                    // left edge.
                    stampRight[i] = left + font.width(text[i]) + 6
                            + (stamp[i].isEmpty() ? 0 : font.width(stamp[i]) + 6);
                    int base = sub[i].isEmpty() ? 18 : 27;
                    // Height is 18 or 27, plus 16 for a wrapped button line, plus 3 px that
                    // drawCard leaves unpainted as spacing.
                    height[i] = base + (wrapBtns[i] ? 16 : 0) + 3; // +3 card gap
                }
                case BTNS -> height[i] = 17;
                default -> { }
            }
            y += height[i];
        }
        // A 4-px bottom margin is added to the total given to the scroll bar.
        contentH = y + 4;
    }

    void scroll(double sy) {
        bar.scroll(sy, 14);
    }

    void render(GuiGraphics gfx, RegisterKit kit, int x, int y, int w, int h) {
        // Clamped before reading offset so a shrunken list cannot leave the view scrolled past its
        // end.
        bar.clamp();
        gfx.enableScissor(x - 2, y, x + w + 2, y + h);
        kit.clip(y, y + h);
        int cy = y - bar.offset;
        for (int i = 0; i < count; i++) {
            int rh = height[i];
            // Only rows overlapping the visible band are drawn, but cy advances over every row to
            // keep positions right.
            if (cy + rh >= y && cy <= y + h) drawRow(gfx, kit, i, x, cy, w);
            cy += rh;
        }
        kit.noClip();
        gfx.disableScissor();
        bar.render(gfx, x + w + 1, y, y + h, contentH, kit.mx, kit.my);
    }

    private void drawRow(GuiGraphics gfx, RegisterKit kit, int i, int x, int y, int w) {
        switch (type[i]) {
            case SEC -> {
                int sy = i == 0 ? y : y + 4;
                if (sub[i].isEmpty()) kit.section(gfx, x, sy, w, text[i], color[i]);
                else kit.section(gfx, x, sy, w, text[i], color[i], sub[i], 0xFF7A6650);
            }
            case TEXT -> {
                kit.ink(gfx, text[i], x + indent[i], y + 1, color[i]);
                kit.tipIf(x, y, w, 11, rowTip[i]);
            }
            case CARD -> drawCard(gfx, kit, i, x, y, w);
            case BTNS -> {
                int bx = x;
                for (int b = btnFirst[i]; b < btnFirst[i] + btnCount[i]; b++) {
                    kit.button(gfx, bx, y + 1, bW[b], bLabel[b], bStyle[b],
                            bAction[b], bArg[b], bTip[b]);
                    bx += bW[b] + 4;
                }
            }
            default -> { }
        }
    }

    private void drawCard(GuiGraphics gfx, RegisterKit kit, int i, int x, int y, int w) {
        // The 3-px spacing counted in the height is excluded from the painted card.
        int ch = height[i] - 3;
        gfx.fill(x, y, x + w, y + ch, 0xFFFBF4E2);
        RegisterKit.frame(gfx, x, y, x + w, y + ch, 0xFFB8A27A);
        int tx = x + 6;
        if (sealA[i] != 0) {
            // Two overlapping rectangles form the outer seal shape, with a smaller square of the
            // inner colour on top.
            gfx.fill(x + 5, y + 4, x + 12, y + 11, sealA[i]);
            gfx.fill(x + 4, y + 5, x + 13, y + 10, sealA[i]);
            gfx.fill(x + 7, y + 6, x + 10, y + 9, sealB[i]);
            tx = x + 18;
        }
        kit.ink(gfx, text[i], tx, y + 4, 0xFF3B2A1A);
        if (!stamp[i].isEmpty()) kit.stamp(gfx, x + stampRight[i], y + 3, stamp[i], stampColor[i]);
        if (!sub[i].isEmpty()) kit.ink(gfx, sub[i], tx, y + 15, subColor[i]);
        int last = btnFirst[i] + btnCount[i] - 1;
        if (wrapBtns[i]) {
            int by = y + (sub[i].isEmpty() ? 16 : 25);
            int bx = tx;
            for (int b = btnFirst[i]; b <= last; b++) {
                kit.button(gfx, bx, by, bW[b], bLabel[b], bStyle[b], bAction[b], bArg[b], bTip[b]);
                bx += bW[b] + 4;
            }
        } else {
            // Centres a 13-px band in the card, e.g. ch 24 gives by = y + 5.
            int by = y + (ch - 13) / 2;
            int bx = x + w - 4;
            // Laid out right to left so the last button ends 4 px from the right edge.
            for (int b = last; b >= btnFirst[i]; b--) {
                bx -= bW[b];
                kit.button(gfx, bx, by, bW[b], bLabel[b], bStyle[b], bAction[b], bArg[b], bTip[b]);
                bx -= 4;
            }
        }
        // The card tooltip only applies when nothing has set kit.tip yet, so a button's tooltip
        // wins over the card's.
        if (rowTip[i] != null && kit.tip == null) kit.tipIf(x, y, w, ch, rowTip[i]);
    }
}

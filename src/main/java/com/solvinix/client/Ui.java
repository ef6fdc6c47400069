package com.solvinix.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.solvinix.client.theme.Themes;
import com.solvinix.client.theme.UiTheme;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Shared UI controls (chips, rows, wells, buttons, status line) drawn through
 * the current {@link UiTheme}, so every page uses the same look and metrics.
 */
public final class Ui {
    /**
     * SECONDARY and DISABLED both reach the theme as its NORMAL kind; DISABLED differs only
     * through the DISABLED state and by never being hovered.
     */
    public enum Kind { PRIMARY, SECONDARY, DANGER, SUCCESS, DISABLED }

    /* ---------- semantic colours ---------- */
    public static final int RED = 0xFFE05A5A;             // destructive / error
    // "positive / available" green.
    public static final int SUCCESS_GREEN = 0xFF3FB86A;

    /* ------------------------------ metrics ------------------------------- */
    public static final int GAP = 4;        // between controls in a row
    public static final int BLOCK = 6;      // between blocks / sections
    public static final int PAD = 6;        // inside frames and rows
    public static final int HEADER_H = 27;  // standard page header height
    public static final int SECTION_H = 12; // section heading height
    public static final int CHIP_H = 13;
    public static final int BUTTON_H = 16;  // default button height

    private Ui() {
    }

    /* --------------------------- layout / hit ----------------------------- */

    /** Computes the positions for a wrap-flow of label chips. The result is passed
     *  to {@link #chips} and {@link #chipAt} as-is, so drawing and input always agree.
     *  @return [i][x, y, width] in screen coordinates. */
    public static int[][] layoutChips(Font font, String[] labels, int x, int y, int maxX) {
        // One entry per label in the same order, so index i in the layout always refers to
        // labels[i] in chips and chipAt.
        int[][] out = new int[labels.length][];
        int cx = x;
        int cy = y;
        for (int i = 0; i < labels.length; i++) {
            int w = chipWidth(font, labels[i]);
            // A chip wraps only when it is not already first on its line, so a chip wider than
            // maxX - x sits alone on its line and overflows. Example: x=10, maxX=100, widths 40:
            // chips at 10 and 54 (ending at 94); the third would end at 138, so it wraps to x=10.
            if (cx > x && cx + w > maxX) {
                cx = x;
                // Row pitch is CHIP_H + 4 = 17 px.
                cy += CHIP_H + 4;
            }
            out[i] = new int[]{cx, cy, w};
            cx += w + GAP;
        }
        return out;
    }

    /** Total height of the layout returned by {@link #layoutChips}. */
    public static int chipsHeight(int[][] layout, int y) {
        // An empty layout gives a height of 0.
        int bottom = y;
        for (int[] c : layout) bottom = Math.max(bottom, c[1] + CHIP_H);
        return bottom - y;
    }

    /** Index of the chip under the cursor, or -1. */
    public static int chipAt(int[][] layout, double mx, double my) {
        // A null layout counts as no chips at all.
        if (layout == null) return -1;
        for (int i = 0; i < layout.length; i++) {
            int[] c = layout[i];
            // Edges are inclusive, so the hit box is one pixel wider and taller than the drawn
            // chip. This matches the hover test in chip.
            if (mx >= c[0] && mx <= c[0] + c[2] && my >= c[1] && my <= c[1] + CHIP_H) return i;
        }
        return -1;
    }

    /** Draws all the chips of a flow; the {@code selected} index is drawn as selected. */
    public static void chips(GuiGraphics g, Font font, int[][] layout, String[] labels,
                             int selected, int mouseX, int mouseY) {
        // labels must be the array the layout was built from. The loop runs over the layout, and
        // the widths were measured from those labels.
        for (int i = 0; i < layout.length; i++) {
            chip(g, font, layout[i][0], layout[i][1], labels[i], i == selected, mouseX, mouseY);
        }
    }

    /** Draws a wrapped hint text in {@link Hud#TEXT_DARK}, no shadow.
     *  @param maxWidth maximum wrap width. @return total height of the drawn lines. */
    public static int hintWrapped(GuiGraphics g, Font font, int x, int y, int maxWidth, String text) {
        // The wrap width never drops below 20 px. Lines are spaced by a fixed 9 px, and the return
        // value counts that spacing.
        List<FormattedCharSequence> lines = font.split(Component.literal(text), Math.max(20, maxWidth));
        int yy = y;
        for (FormattedCharSequence l : lines) {
            g.drawString(font, l, x, yy, Hud.TEXT_DARK, false);
            yy += 9;
        }
        return yy - y;
    }

    /** Flushes what was batched so far, then clears the depth buffer so what is
     *  drawn next lands above the Hud. */
    public static void hudOnTop(GuiGraphics g) {
        // Flush before the clear so HUD geometry already queued is drawn before its depth is
        // wiped.
        g.flush();
        RenderSystem.clear(256, Minecraft.ON_OSX);
    }

    /** Truncates {@code text} with an ellipsis so it fits in {@code w} pixels. */
    public static String ellipsize(Font font, String text, int w) {
        // Text that already fits comes back unchanged, with no ellipsis.
        if (font.width(text) <= w) return text;
        String t = text;
        while (t.length() > 1 && font.width(t + "…") > w) t = t.substring(0, t.length() - 1);
        return t + "…";
    }

    /** Top y of the page content, right under the sub-tab bar. */
    public static int contentTop(Screen s) {
        return Hud.contentTop(Hud.hasSubTabs());
    }

    /* ----------------------------- surfaces ------------------------------- */

    private static UiTheme theme() { return Themes.current(); }

    /**
     * Standard page header: title, the page purpose (dimmed, truncated) next to it,
     * then a rule, followed by the content well. Returns the y of the first
     * content zone.
     */
    public static int pageHeader(GuiGraphics g, Font font, int x, int y, int w, String title, String purpose) {
        // The purpose text may run up to the right edge of the header.
        int top = pageHeaderBare(g, font, x, y, w, title, purpose, x + w);
        Screen s = Minecraft.getInstance().screen;
        // Without an open screen, a fixed 40-px well is drawn instead, spanning w + 8.
        if (s != null) pageWell(g, s, top + 1);
        else theme().well(g, x - 4, top + 1, w + 8, 40);
        // Example: y=0 gives a rule at 17, top=22, a well from 23, and content from 27, which
        // equals HEADER_H.
        return top + 5;
    }

    /** Header variant: title + purpose + rule, WITHOUT the content well. */
    public static int pageHeaderBare(GuiGraphics g, Font font, int x, int y, int w, String title, String purpose, int textRight) {
        UiTheme t = theme();
        UiTheme.text(g, font, title, x, y + 3, t.tPanel, t.panelShadow);
        if (purpose != null && !purpose.isEmpty()) {
            int px = x + font.width(title) + 8;
            // A 6-px margin is kept before textRight, and the purpose is never given less than 8
            // px, even when the title already reaches past textRight.
            int maxW = Math.max(8, textRight - 6 - px);
            UiTheme.text(g, font, ellipsize(font, purpose, maxW), px, y + 3, t.tPanelDim, false);
        }
        t.ruleH(g, x, y + 17, w); // just under the title
        return y + 22;
    }

    /** Button sized for the page header (14px high). */
    public static boolean headerButton(GuiGraphics g, Font font, int x, int y, int w, String label,
                                       Kind kind, int mouseX, int mouseY) {
        return button(g, font, x, y, w, 14, label, kind, mouseX, mouseY);
    }

    /** The page content well from {@code y} down to {@link Hud#innerBottom}, full
     *  width between the margins. */
    public static void pageWell(GuiGraphics g, Screen s, int y) {
        // The well reaches 2 px beyond the inner margins on each side.
        int l = Hud.innerLeft(s) - 2;
        int r = Hud.innerRight(s) + 2;
        theme().well(g, l, y, r - l, Hud.innerBottom(s) - y);
    }

    /** Same well for an arbitrary zone. */
    public static void well(GuiGraphics g, int x1, int y1, int x2, int y2) {
        theme().well(g, x1, y1, x2 - x1, y2 - y1);
    }

    /** Bottom y of the content, just above {@link Hud#innerBottom}. */
    public static int contentBottom(Screen s) {
        return Hud.innerBottom(s) - 3;
    }

    /** Section heading, drawn by the theme. */
    public static int section(GuiGraphics g, Font font, int x, int y, int w, String label) {
        return theme().section(g, font, x, y, w, label);
    }

    /** Small muted hint line. */
    public static void hint(GuiGraphics g, Font font, int x, int y, String text) {
        g.drawString(font, text, x, y, Hud.TEXT_DARK, false);
    }

    /* ------------------------------ chips --------------------------------- */

    /**
     * Chip drawn by the theme, hovered when the cursor is on it.
     */
    public static int chip(GuiGraphics g, Font font, int x, int y, String label,
                           boolean selected, int mouseX, int mouseY) {
        int w = font.width(label) + 12;
        int h = CHIP_H;
        boolean hov = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
        // Width and the inclusive hover box match chipWidth and chipAt, so what is drawn as
        // hovered is also what is clicked.
        return theme().chip(g, font, x, y, label, selected, hov);
    }

    /** Chip width without drawing (to flow rows). */
    public static int chipWidth(Font font, String label) {
        return font.width(label) + 12;
    }

    /* ------------------------------ rows ---------------------------------- */

    /**
     * Interaction strip of a row with a {@code barColor} accent, selected and
     * hovered states drawn by the theme.
     */
    public static void row(GuiGraphics g, int x1, int y1, int x2, int y2,
                           boolean selected, boolean hovered, int barColor) {
        theme().rowStrip(g, x1, y1, x2 - x1, y2 - y1, barColor, selected, hovered);
    }

    /** Returns the badge width (for the caller's stacking). */
    public static int badge(GuiGraphics g, Font font, int right, int y, String text, int color) {
        return theme().badge(g, font, right, y, text, color, Hud.PANEL);
    }

    /* ----------------------------- panels --------------------------------- */

    /** Content well for an arbitrary zone. */
    public static void panel(GuiGraphics g, int x1, int y1, int x2, int y2) {
        theme().well(g, x1, y1, x2 - x1, y2 - y1);
    }

    /**
     * Small status lamp in the given state.
     * @return true if the cursor is on it (for the caller's tooltip).
     */
    public static boolean lamp(GuiGraphics g, int x, int y, UiTheme.Lamp state) {
        return theme().statusLamp(g, x, y, state);
    }

    /* ----------------------------- buttons -------------------------------- */

    /**
     * Standard button; disabled buttons never count as hovered.
     * Returns true if the cursor is on it.
     */
    public static boolean button(GuiGraphics g, Font font, int x, int y, int w, int h, String label,
                                 Kind kind, int mouseX, int mouseY) {
        // A DISABLED button reports false even under the cursor, so callers that act on the return
        // value ignore clicks on it.
        boolean hov = kind != Kind.DISABLED && mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
        UiTheme.State st = kind == Kind.DISABLED ? UiTheme.State.DISABLED
                : hov ? UiTheme.State.HOVER : UiTheme.State.NORMAL;
        UiTheme.Kind themeKind;
        switch (kind) {
            case PRIMARY: themeKind = UiTheme.Kind.PRIMARY; break;
            case DANGER: themeKind = UiTheme.Kind.DANGER; break;
            case SUCCESS: themeKind = UiTheme.Kind.SUCCESS; break;
            default: themeKind = UiTheme.Kind.NORMAL; break;
        }
        UiTheme.Kind resolvedKind = themeKind;
        theme().button(g, font, x, y, w, h, label, st, resolvedKind);
        return hov;
    }

    /* ----------------------------- status line ----------------------------- */

    // Cache : la ligne tronquée n'est recalculée que si le texte, la largeur
    // ou l'état changent.
    private static int statusW = -1;
    private static boolean statusOk;
    private static String statusRaw, statusShown;

    /** Hauteur du bandeau d'état commun (une seule ligne). */
    public static final int STATUS_H = 11;

    /** Dessine le bandeau d'état commun : le statut courant s'affiche ici, vert si
     *  c'est une confirmation positive, rouge sinon. Une seule ligne, tronquée pour
     *  tenir dans {@code w}. @return true si une ligne a été dessinée. */
    public static boolean status(GuiGraphics g, Font font, int x, int y, int w) {
        String line = statusText(font, w);
        if (line == null) return false;
        g.drawString(font, line, x, y, statusColor(), false);
        return true;
    }

    /** La ligne de statut (tronquée), ou {@code null} si rien à afficher. */
    public static String statusText(Font font, int w) {
        String raw = StaffStatus.current();
        // With no status, nothing is drawn and the cached line is kept.
        if (raw == null) return null;
        boolean ok = StaffStatus.ok();
        // The ok flag is part of the cache key because the ✔ or ✘ prefix depends on it. The -1
        // width and null text in the initial state force the first computation.
        if (!raw.equals(statusRaw) || w != statusW || ok != statusOk) {
            statusRaw = raw; statusW = w; statusOk = ok;
            // The prefix is included in the truncated width.
            statusShown = ellipsize(font, (ok ? "✔ " : "✘ ") + raw, w);
        }
        return statusShown;
    }

    /** Couleur de la ligne de statut (verte si confirmation positive, rouge sinon). */
    public static int statusColor() {
        // Read live from StaffStatus rather than from the cache.
        return StaffStatus.ok() ? SUCCESS_GREEN : RED;
    }

    /**
     * Always the NORMAL kind in the PRESSED state. No hover test and no return value.
     */
    public static void buttonPressed(GuiGraphics g, Font font, int x, int y, int w, int h, String label) {
        theme().button(g, font, x, y, w, h, label, UiTheme.State.PRESSED, UiTheme.Kind.NORMAL);
    }
}

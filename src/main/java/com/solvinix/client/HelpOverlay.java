package com.solvinix.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Fenêtre d'aide centrée et scrollable.
 *
 * Convention des lignes : une ligne qui contient une tabulation est un tableau
 * à colonnes — « Legende\tValeur » ou « Cause\tPoints\tTexte ». On rend alors un
 * alignement calculé sur la plus large cellule par colonne ; sans tabulation,
 * le texte coule à la ligne.
 */
public final class HelpOverlay {

    private final ScrollBar bar = new ScrollBar();
    private boolean open;
    private String title = "";
    private List<String> lines = List.of();
    private int x1, y1, x2, y2, closeX, closeY;
    // Lignes mises en forme et, au même index, les cellules alignées à droite
    // (null quand la ligne n'en a pas).
    private final List<FormattedCharSequence> wrapped = new ArrayList<>();
    /**
     * text[k] and fromRight[k] count from the right: k = 0 is the last tab field. fromRight is the
     * distance from the right anchor to the cell's left edge.
     */
    private record Cells(String[] text, int[] fromRight) {}
    private final List<Cells> cells = new ArrayList<>();
    /**
     * -1 matches no real width, so the next render always rebuilds the lines.
     */
    private int wrappedW = -1;

    /** Une image optionnelle dessinée AU-DESSUS du texte, hors de la zone scrollée. */
    public interface Picture {
        /** Hauteur en pixels de l'image. */
        int height();
        void draw(GuiGraphics g, net.minecraft.client.gui.Font font, int left, int top, int right, int bottom);
    }

    private Picture picture;

    public boolean isOpen() { return open; }

    public void open(String title, List<String> lines, Picture picture) {
        open(title, lines);
        this.picture = picture;
    }

    public void open(String title, List<String> lines) {
        this.picture = null; // un consommateur sans image ne doit pas hériter de la précédente
        this.title = title;
        this.lines = lines;
        this.open = true;
        this.bar.offset = 0;
        this.wrappedW = -1;
    }

    public void close() { open = false; }

    public void render(GuiGraphics g, net.minecraft.client.gui.Font font,
                       int screenW, int screenH, int mouseX, int mouseY) {
        if (!open) return;
        // The width is capped at 360 with a 20 px margin on each side. The text height never drops
        // below 80, even on a tiny screen.
        int w = Math.min(360, screenW - 40), maxH = Math.max(80, screenH - 60);
        if (wrappedW != w) rewrap(font, w);
        // 10 px per line plus 4 px of padding. For example, 30 lines give 304.
        int contentH = wrapped.size() * 10 + 4;
        int band = picture != null ? picture.height() + 4 : 0;
        // 30 covers the title bar and margins. The band is added to both limits, so the picture
        // never takes space from the text cap.
        int h = Math.min(maxH + band, contentH + 30 + band);
        // This last clamp wins over the 80 px floor on very short screens.
        if (h > screenH - 8) h = screenH - 8;
        x1 = screenW / 2 - w / 2;
        x2 = x1 + w;
        y1 = screenH / 2 - h / 2;
        y2 = y1 + h;
        com.mojang.blaze3d.vertex.PoseStack pose = g.pose();
        pose.pushPose();
        // Au-dessus de l'écran sous-jacent : la modale recouvre tout l'écran.
        pose.translate(0, 0, 400);
        g.fill(0, 0, screenW, screenH, 0xA0000000);
        Ui.panel(g, x1, y1, x2, y2);
        g.fill(x1 + 1, y1 + 1, x2 - 1, y1 + 18, Hud.blend(Hud.PANEL, Hud.accent(), 0.18f));
        g.drawString(font, title, x1 + 8, y1 + 6, Hud.TEXT_WHITE, true);
        closeX = x2 - 18;
        closeY = y1 + 3;
        boolean closeHov = Ui.button(g, font, closeX, closeY, 14, 13, "\u2715", Ui.Kind.SECONDARY, mouseX, mouseY);

        int top = y1 + 22, bottom = y2 - 6;
        // The picture is drawn only if at least 30 px of text area would still remain under it.
        if (picture != null && bottom - top > band + 30) {
            picture.draw(g, font, x1 + 6, top, x2 - 6, top + band - 4);
            top += band;
        }
        g.enableScissor(x1 + 4, top, x2 - 10, bottom);
        int ty = top + 2 - bar.offset;
        int textRight = x2 - 14; // ancrage droit des colonnes
        for (int i = 0; i < wrapped.size(); i++) {
            // Only lines that overlap the visible area are drawn, but ty advances for every line
            // so the offset stays exact.
            if (ty + 10 > top && ty < bottom) {
                g.drawString(font, wrapped.get(i), x1 + 10, ty, Hud.TEXT_WHITE, false);
                Cells c = cells.get(i);
                if (c != null)
                    for (int k = 0; k < c.text.length; k++)
                        g.drawString(font, c.text[k], textRight - c.fromRight[k], ty, Hud.TEXT_WHITE, false);
            }
            ty += 10;
        }
        g.disableScissor();
        bar.render(g, x2 - 9, top, bottom, contentH, mouseX, mouseY);

        // Indice de défilement tant que le bas du contenu n'est pas atteint.
        if (bar.max() > 0 && bar.offset < bar.max()) {
            String more = "\u25BC molette";
            g.drawString(font, more, closeX - 6 - font.width(more), y1 + 6, Hud.TEXT_GRAY, false);
        }
        if (closeHov) Hud.tooltip(g, font, "Fermer (Echap)", mouseX, mouseY);
        pose.popPose();
    }

    /** Met en ligne à la largeur de la fenêtre en cours ; on ne refait que si elle change. */
    private void rewrap(net.minecraft.client.gui.Font font, int w) {
        wrappedW = w;
        wrapped.clear();
        cells.clear();

        // 1) largeur RÉELLE de chaque colonne, mesurée sur toutes les lignes à tabulations
        int[] colW = new int[8];
        for (String l : lines) {
            if (l.indexOf('\t') < 0) continue;
            // Limit -1 keeps trailing empty fields, so "a\t" still counts as one (empty) column.
            String[] parts = l.split("\t", -1);
            int n = Math.min(colW.length, parts.length - 1);
            for (int k = 0; k < n; k++)
                colW[k] = Math.max(colW[k], font.width(parts[parts.length - 1 - k]));
        }

        // 2) mise en ligne : colonnes de droite d'ABORD, texte libre à gauche
        for (String l : lines) {
            if (l.isEmpty()) { wrapped.add(FormattedCharSequence.EMPTY); cells.add(null); continue; }
            if (l.indexOf('\t') < 0) {
                List<FormattedCharSequence> part = font.split(Component.literal(l), w - 24);
                wrapped.addAll(part);
                for (int i = 0; i < part.size(); i++) cells.add(null);
                continue;
            }
            String[] parts = l.split("\t", -1);
            int n = Math.min(colW.length, parts.length - 1);
            String[] txt = new String[n];
            int[] from = new int[n];
            int edge = 0; // distance au bord droit : le nombre se cale à droite de SA colonne
            for (int k = 0; k < n; k++) {
                String cell = parts[parts.length - 1 - k];
                txt[k] = cell;
                // The cell is right-aligned in its column. Example: colW = {20, 30}: cell 0 of
                // width 12 gets 12, cell 1 of width 25 gets 20 + 8 + 25 = 53.
                from[k] = edge + font.width(cell);
                edge += colW[k] + 8; // +8 px de gouttière avant la colonne suivante
            }
            // The free text keeps at least 40 px even when the columns are wider, so it can run
            // under them.
            int freeW = Math.max(40, w - 24 - edge);
            List<FormattedCharSequence> left = font.split(Component.literal(parts[0]), freeW);
            // An empty first field can give no rows; one empty row keeps the cells displayed.
            if (left.isEmpty()) left = List.of(FormattedCharSequence.EMPTY);
            for (int i = 0; i < left.size(); i++) {
                wrapped.add(left.get(i));
                // Cells are attached only to the first row of a wrapped label.
                cells.add(i == 0 ? new Cells(txt, from) : null);
            }
        }
    }

    public boolean mouseClicked(double mx, double my, int button) {
        if (!open) return false;
        // The scroll bar gets the click first, so dragging it never closes the window.
        if (bar.mouseClicked(mx, my, button)) return true;
        // A click on the close button or outside the panel closes it. Every click is consumed
        // while open, so the screen below never sees it.
        if ((mx >= closeX && mx <= closeX + 14 && my >= closeY && my <= closeY + 13)
                || mx < x1 || mx > x2 || my < y1 || my > y2) close();
        return true;
    }

    public boolean mouseDragged(double mx, double my, int button) {
        return open && bar.mouseDragged(mx, my, button);
    }

    public boolean mouseReleased(int button) {
        return open && bar.mouseReleased(button);
    }

    public boolean mouseScrolled(double scrollY) {
        if (!open) return false;
        bar.scroll(scrollY, 20);
        return true;
    }

    public boolean keyPressed(int key) {
        if (!open) return false;
        // 256 is the GLFW Escape key. Other keys are swallowed too while the help is open.
        if (key == 256) close();
        return true;
    }
}

package com.solvinix.client;

import com.solvinix.client.theme.Themes;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Barre de défilement partagée : gouttière sur toute la hauteur de la liste, thumb proportionnel
 * (20 px minimum), molette, clic et glisser. En mode parchemin elle est dessinée à la main,
 * sinon par le thème courant.
 */
public final class ScrollBar {

    public int offset;
    /** Parchemin : gouttière dorée, thumb encré, au lieu du thème. */
    public boolean paper;
    /**
     * Geometry comes from the last render(). Before the first render it is all zero, so max() is 0
     * and the bar ignores the mouse.
     */
    private int x;
    private int top;
    private int bottom;
    private int content;
    private boolean dragging;
    private double grab;

    public static final int W = 6;
    private static final int PAD = 3;

    /**
     * Content 300 in a 100 px gutter gives 200; content that fits gives 0.
     */
    public int max() {
        return Math.max(0, content - (bottom - top));
    }

    /** Ramène l'offset dans {@code [0, max()]}. */
    public void clamp() {
        offset = Math.max(0, Math.min(max(), offset));
    }

    public boolean isDragging() {
        return dragging;
    }

    public void render(GuiGraphics g, int x, int top, int bottom, int content, int mouseX, int mouseY) {
        this.x = x;
        this.top = top;
        this.bottom = bottom;
        this.content = content;
        clamp();
        if (max() <= 0) return;
        int th = thumbH();
        int ty = thumbY();
        // Stays highlighted while dragging, even if the cursor leaves the thumb.
        boolean hot = dragging || (hovered(mouseX, mouseY) && mouseY >= ty && mouseY <= ty + th);
        if (paper) {
            paperBar(g, x, top, bottom, ty, th, hot);
            return;
        }
        Themes.current().scrollbar(g, x, top, bottom - top, ty, th, hot);
    }

    /** Glissière parchemin : gouttière dorée, thumb encré avec un liseré clair en haut. */
    private static void paperBar(GuiGraphics g, int x, int top, int bottom, int ty, int th, boolean hot) {
        final int W = ScrollBar.W;
        g.fill(x, top, x + W, bottom, 0xFFB8A27A);
        g.fill(x + 1, top + 1, x + W - 1, bottom - 1, 0xFFE2D6BC);
        g.fill(x, ty, x + W, ty + th, 0xFF6B5034);
        g.fill(x + 1, ty + 1, x + W - 1, ty + th - 1, hot ? 0xFFE6C25A : 0xFFD9B24A);
        g.fill(x + 1, ty + 1, x + W - 1, ty + 2, hot ? 0xFFF2DA88 : 0xFFE6C25A);
    }

    public void scroll(double scrollY, int step) {
        // Positive scrollY lowers the offset: 1 with step 10 moves 10 px. The cast truncates
        // toward zero, so 0.5 with step 1 moves nothing.
        offset += (int) (-scrollY * step);
        clamp();
    }

    /** True when (mx,my) is over the bar or its padding zone — makes the wheel work over the bar. */
    public boolean hovered(double mx, double my) {
        return max() > 0 && mx >= x - PAD && mx <= x + W + PAD && my >= top && my <= bottom;
    }

    public boolean mouseClicked(double mx, double my, int button) {
        if (button != 0 || !hovered(mx, my)) return false;
        int th = thumbH();
        int ty = thumbY();
        // Clic sur le thumb : on le prend par où on l'a saisi. Clic sur la gouttière : le thumb
        // s'y centre.
        grab = (my >= ty && my <= ty + th) ? my - ty : th / 2.0;
        dragging = true;
        // Moving at once makes a gutter click jump the thumb there.
        moveThumbTo(my - grab);
        return true;
    }

    public boolean mouseDragged(double mx, double my, int button) {
        if (!dragging) return false;
        moveThumbTo(my - grab);
        return true;
    }

    public boolean mouseReleased(int button) {
        if (!dragging) return false;
        dragging = false;
        return true;
    }

    /**
     * Gutter 100 with content 400 gives 10000 / 400 = 25 px. Content 1000 gives 10, which is
     * raised to 20.
     */
    private int thumbH() {
        int visible = bottom - top;
        // 20 px minimum, jamais plus haut que la gouttière.
        return Math.min(visible, Math.max(20, visible * visible / Math.max(1, content)));
    }

    private int thumbY() {
        int m = max();
        if (m <= 0) return top;
        // The long product keeps offset times track from overflowing int.
        return top + (int) ((long) offset * (bottom - top - thumbH()) / m);
    }

    /** Rien à faire quand le thumb remplit toute la gouttière. */
    private void moveThumbTo(double thumbTop) {
        int track = bottom - top - thumbH();
        if (track <= 0) return;
        // Inverse of thumbY(): with track 75 and max 300, a thumb 25 px below top gives offset
        // 100.
        offset = (int) Math.round((thumbTop - top) / track * max());
        clamp();
    }
}

package com.solvinix.client.town;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.MultiBufferSource;

/**
 * <p>Hosts a vanilla Screen inside a panel rect: the child is laid out at the
 * rect's size, drawn translated and scissored into it, and receives mouse
 * input translated into its own coordinate space.</p>
 */
final class RegisterHost {
    // ===== Vanilla child screen hosted in a panel ===========================

    Screen child;
    /** Host rect of the panel area the child owns. */
    int x, y, w, h;
    /** The child starts this many px ABOVE the panel area and is clipped back
     *  into [y, y+h). */
    int cut;
    /** GUI depth offset the child is drawn at. */
    float z;

    /** True while a child screen is hosted. */
    boolean active() { return child != null; }

    /** Bind and (re)place a child. A different child that was hosted before is
     *  told it was removed. */
    void host(Screen s, int hx, int hy, int hw, int hh, int hcut) {
        // Only a different child is told it was removed; hosting the same screen again just
        // re-lays it out.
        if (child != null && child != s) child.removed();
        child = s;
        place(hx, hy, hw, hh, hcut);
    }

    void place(int hx, int hy, int hw, int hh, int hcut) {
        // Sizes below 40x30 are raised to that minimum, so a 10x10 rect still gives the child
        // 40x30.
        this.x = hx; this.y = hy; this.w = Math.max(40, hw); this.h = Math.max(30, hh);
        // A negative cut is treated as 0.
        this.cut = Math.max(0, hcut);
        // The child is laid out `cut` px taller than the rect because its top `cut` px are
        // scrolled above the clip. With h=100 and cut=20 it gets 120.
        if (child != null)
            child.init(Minecraft.getInstance(), w, h + cut);
    }

    /**
     * This can be called with no child; it then only clears the field.
     */
    void drop() {
        if (child != null) child.removed();
        this.child = null;
    }

    /** A GuiGraphics whose scissor calls are shifted by (dx, dy), so scissor
     *  rects the child sets in its own coordinates land on the screen. */
    static final class Offset extends GuiGraphics {
        int dx, dy;
        Offset(Minecraft mc, MultiBufferSource.BufferSource b) { super(mc, b); }
        @Override
        public void enableScissor(int x1, int y1, int x2, int y2) {
            super.enableScissor(x1 + dx, y1 + dy, x2 + dx, y2 + dy);
        }
        @Override
        public boolean containsPointInScissor(int x, int y) {
            return super.containsPointInScissor(x + dx, y + dy);
        }
    }

    /** Draws the child clipped to the host rect. The mouse is only passed on
     *  while it is inside the rect; otherwise it is parked far off-screen. */
    void render(GuiGraphics g, int mx, int my, float pt) {
        if (child == null) return;
        Minecraft mc = Minecraft.getInstance();
        // One Offset is created lazily and reused for every later frame.
        if (layer == null)
            layer = new Offset(mc, mc.renderBuffers().bufferSource());

        // Pending caller geometry is flushed first so the scissor below does not clip it.
        g.flush();   // what the caller drew so far is flushed before the clip
        // The offsets are zeroed so the host rect is scissored in screen coordinates.
        layer.dx = 0;
        layer.dy = 0;
        layer.enableScissor(x, y, x + w, y + h);

        // The offsets match the translate below, so scissor rects the child sets in its own space
        // land on screen.
        layer.dx = x;
        layer.dy = y - cut;
        layer.pose().pushPose();
        layer.pose().translate(x, y - cut, z);
        boolean inside = mx >= x && mx < x + w && my >= y && my < y + h;
        // An outside mouse goes to -10000 so the child shows no hover. With y=50 and cut=20,
        // screen y 50 is child y 20.
        child.render(layer, inside ? mx - x : -10000, inside ? my - (y - cut) : -10000, pt);
        layer.pose().popPose();
        layer.flush();   // the child's geometry is flushed while the clip is on

        // The offsets are cleared before the scissor is popped, so later scissor calls see screen
        // coordinates.
        layer.dx = 0;
        layer.dy = 0;
        layer.disableScissor();
    }

    private Offset layer;

    // ----- the mouse, translated into the child's space ------------------

    boolean inside(double mx, double my) {
        return child != null && mx >= x && mx < x + w && my >= y && my < y + h;
    }
    boolean mouseClicked(double mx, double my, int b) {
        // Clicks and scrolls reach the child only inside the rect.
        return inside(mx, my) && child.mouseClicked(mx - x, my - (y - cut), b);
    }
    boolean mouseReleased(double mx, double my, int b) {
        // Releases and drags are forwarded wherever the mouse is, so a drag begun inside still
        // ends when the cursor leaves.
        return child != null && child.mouseReleased(mx - x, my - (y - cut), b);
    }
    boolean mouseDragged(double mx, double my, int b, double dx, double dy) {
        return child != null && child.mouseDragged(mx - x, my - (y - cut), b, dx, dy);
    }
    boolean mouseScrolled(double mx, double my, double sx, double sy) {
        return inside(mx, my) && child.mouseScrolled(mx - x, my - (y - cut), sx, sy);
    }
    boolean keyPressed(int k, int s, int m) {
        // Keys reach the child whatever the mouse position.
        return child != null && child.keyPressed(k, s, m);
    }
    boolean charTyped(char c, int m) { return child != null && child.charTyped(c, m); }
    void tick() { if (child != null) child.tick(); }
}

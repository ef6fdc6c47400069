/*
 * Runs a group of GUI draw calls inside one drawManaged pass of GuiGraphics. A static depth
 * counter makes a run started inside another run simply execute its body within the outer pass.
 * The text helpers pass straight through to drawString.
 */
package com.solvinix.client.hud;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.FormattedCharSequence;

/**
 * Batched HUD drawing: {@link #run} draws a group of fills, blits and text in one managed pass of
 * {@link GuiGraphics}, flushed once at the end instead of after every call. Nested runs join the
 * outer batch.
 */
public final class HudBatch {
    private HudBatch() {}

    private static int depth;

    public static void run(GuiGraphics g, Runnable body) {
        if (depth > 0) {
            body.run();
            return;
        }
        // The finally block restores depth even when body throws, so the next top-level run still
        // opens its own managed pass.
        depth++;
        try {
            g.drawManaged(body);
        } finally {
            depth--;
        }
    }

    /** Text inside a batch (plain string). Returns the x after the text, as drawString does. */
    public static int text(GuiGraphics g, Font font, String text, int x, int y, int color, boolean shadow) {
        return g.drawString(font, text, x, y, color, shadow);
    }

    /** Text inside a batch (pre-laid-out sequence). */
    public static int text(GuiGraphics g, Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return g.drawString(font, text, x, y, color, shadow);
    }
}

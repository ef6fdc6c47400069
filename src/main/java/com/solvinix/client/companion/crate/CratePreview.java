package com.solvinix.client.companion.crate;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Static reward chest preview for GUI screens. Delegates to {@link ChestPreview}.
 */
public final class CratePreview {

    /**
     * Same value as ChestStyle.VOTE, so passing it as crateId selects the vote chest.
     */
    public static final String VOTE_ID = ChestStyle.VOTE;

    /**
     * Static-only helper, never instantiated.
     */
    private CratePreview() {}

    /** Same as the full overload with the chest closed. */
    public static void render(GuiGraphics g, int cx, int cy, int size, float yaw,
                              String crateId, float time, boolean hovered) {
        // An openProgress of 0 means the chest is drawn fully closed.
        render(g, cx, cy, size, yaw, crateId, time, hovered, 0f);
    }

    /**
     * Draws the reward chest of {@code crateId} in the square of {@code size} centred on
     * {cx, cy}.
     *
     * @param yaw          body rotation in radians
     * @param crateId      a crate id, or {@link #VOTE_ID} for the vote chest
     * @param time         animation clock in seconds
     * @param hovered      full hover when true, none otherwise
     * @param openProgress 0..1 progress of the opening
     */
    public static void render(GuiGraphics g, int cx, int cy, int size, float yaw,
                              String crateId, float time, boolean hovered, float openProgress) {
        // The boolean maps to hover 0 or 1. Use renderBlended for values in between.
        renderBlended(g, cx, cy, size, yaw, crateId, time, hovered ? 1f : 0f, openProgress);
    }

    /**
     * Like {@link #render} but with a continuous {@code hover} in [0,1].
     */
    public static void renderBlended(GuiGraphics g, int cx, int cy, int size, float yaw,
                                     String crateId, float time, float hover, float openProgress) {
        // No clamping here: hover and openProgress pass through unchanged.
        ChestPreview.render(g, cx, cy, size, yaw, crateId, time, hover, openProgress);
    }
}

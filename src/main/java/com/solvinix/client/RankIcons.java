package com.solvinix.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.solvinix.data.StaffRank;
import com.solvinix.data.VipTier;
import com.solvinix.social.RankGlyphs;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * Draws rank icons for the HUD.
 *
 * <p>Role icons with a shape go through {@link RoleIconTextures}; everything else
 * (and any role shape that fails to draw) comes from the baked atlas
 * {@code textures/gui/rank_icons.png}.
 *
 * <p>The atlas is a 16-column grid of 16px cells in three stacked bands, with
 * glyph sizes 16, 12 and 9 at atlas y = 0, 32 and 64. The band is chosen by the
 * largest glyph size that fits the requested size; smaller requests shrink the
 * 9px glyph, larger ones upscale by a whole-number factor and centre the result.
 */
public final class RankIcons {

    private RankIcons() {}

    private static final ResourceLocation ATLAS =
            ResourceLocation.fromNamespaceAndPath("ranks", "textures/gui/rank_icons.png");
    /**
     * The atlas is 256×96: 16 columns of 16px cells, and three bands 32px apart. These values must
     * match the PNG for the UV maths in blit to land on the right cells.
     */
    private static final int ATLAS_W = 256;
    private static final int ATLAS_H = 96;
    private static final int CELL    = 16;  // slot stride in pixels
    private static final int COLS    = 16;
    // Glyph size in each band (largest first).
    private static final int[] SIZES  = { 16, 12, 9 };
    // Band y-origins in the atlas.
    private static final int[] BAND_Y = { 0, 32, 64 };

    /** Width of the glyph in an {@link #drawLabeled} label — 9px art + 2px gap. */
    public static final int INLINE_W = 11;

    /**
     * Draws an icon; role shapes are tinted with their own shape colour, other
     * icons come from the atlas untinted.
     */
    public static void draw(GuiGraphics g, @Nullable RankGlyphs.Icon icon, int x, int y, int size) {
        // A role with a shape is tinted with its own shape colour. A null icon falls through to
        // drawAtlas, which returns without drawing.
        if (icon != null && icon.roleShape() >= 0) {
            draw(g, icon, RankGlyphs.shapeColor(icon.roleShape()), x, y, size);
            return;
        }
        drawAtlas(g, icon, x, y, size);
    }

    /**
     * Draw one icon into an exact {@code size}×{@code size} box at ({@code x},{@code y}),
     * tinting role shapes with {@code rgb}.
     */
    public static void draw(GuiGraphics g, @Nullable RankGlyphs.Icon icon, int rgb,
                            int x, int y, int size) {
        if (icon == null || size <= 0) return;
        // A role carries its own shape; a visible one draws from its pixel-art
        // texture. Anything without a shape, or that fails to draw, falls through
        // to the baked atlas glyph.
        int shape = icon.roleShape();
        // Only the RGB bits are passed as the tint, so any alpha in rgb is ignored.
        if (shape >= 0 && RoleIconTextures.draw(g, shape, rgb & 0xFFFFFF, x, y, size)) return;
        drawAtlas(g, icon, x, y, size);
    }

    /** Draw the baked-atlas icon — the non-role fallback (phase / reputation rows,
     *  roles whose shape has no texture). */
    private static void drawAtlas(GuiGraphics g, @Nullable RankGlyphs.Icon icon, int x, int y, int size) {
        if (icon == null || size <= 0) return;
        // Pick the first band whose glyph size fits within the requested size.
        int band = 2;                                  // 9px band — the floor for tiny sizes
        // The first band at or below the requested size wins. For example, size 14 uses the 12px
        // band and size 20 uses the 16px band. Size 5 matches nothing and keeps the 9px band,
        // which is then shrunk.
        for (int i = 0; i < SIZES.length; i++) {
            if (SIZES[i] <= size) { band = i; break; }
        }
        int n = SIZES[band];                           // glyph size in this band
        // Each band holds two 16px rows, so slots 0–31 stay inside it. For example, slot 17 gives
        // u = 16 and v = band y + 16. A slot of 32 or more reads into the band below.
        int u = (icon.slot() % COLS) * CELL;
        int v = BAND_Y[band] + (icon.slot() / COLS) * CELL;
        // Blending keeps the glyph's transparent pixels see-through. It is switched back off
        // afterwards so later draws are not affected.
        RenderSystem.enableBlend();
        if (size < n) {
            // Shrinking the glyph into the smaller box.
            g.blit(ATLAS, x, y, size, size, u, v, n, n, ATLAS_W, ATLAS_H);
        } else if (size == n) {
            g.blit(ATLAS, x, y, u, v, n, n, ATLAS_W, ATLAS_H);
        } else {
            // Upscaling: use the exact size when it is a whole multiple of the
            // glyph, otherwise the nearest lower multiple, centred in the box.
            int k = size / n;
            // Here size > n, so k is at least 1. For example, size 40 in the 16px band gives k =
            // 2, s = 32 and off = 4.
            int s = (k >= 1 && size % n == 0) ? size : n * Math.max(1, k);
            int off = (size - s) / 2;
            g.blit(ATLAS, x + off, y + off, s, s, u, v, n, n, ATLAS_W, ATLAS_H);
        }
        RenderSystem.disableBlend();
    }

    /** Convenience: draw a staff rank's icon in its themed colour. */
    public static void drawStaff(GuiGraphics g, StaffRank rank, int x, int y, int size) {
        if (rank == null) return;
        draw(g, RankGlyphs.staff(rank), rank.getColor(), x, y, size);
    }

    /** Convenience: draw a VIP tier's icon. */
    public static void drawVip(GuiGraphics g, VipTier tier, int x, int y, int size) {
        draw(g, RankGlyphs.vip(tier), x, y, size);
    }

    /** Convenience: draw a progression phase's icon. */
    public static void drawPhase(GuiGraphics g, int phase, int x, int y, int size) {
        draw(g, RankGlyphs.phase(phase), x, y, size);
    }

    /** Convenience: draw a reputation tier's icon. */
    public static void drawReputation(GuiGraphics g, int reputation, int x, int y, int size) {
        draw(g, RankGlyphs.reputation(reputation), x, y, size);
    }

    /**
     * Icon + label drawn with the icon on the LEFT. The icon is drawn 9px in the
     * label's colour and the label follows after {@link #INLINE_W}.
     * Pass {@code icon = null} to draw the plain label.
     * @return the x position after the drawn label.
     */
    public static int drawLabeled(GuiGraphics g, Font font, @Nullable RankGlyphs.Icon icon,
                                  String label, int x, int y, int color, boolean shadow) {
        if (icon != null) {
            // Lift the 9px art one pixel to line up with the text.
            draw(g, icon, color & 0xFFFFFF, x, y - 1, 9);
            // This moves the label past the 9px icon and its 2px gap.
            x += INLINE_W;
        }
        return g.drawString(font, label, x, y, color, shadow);
    }
}

package com.solvinix.client.premium;

import com.solvinix.client.CardFrames;
import com.solvinix.client.Hud;
import com.solvinix.client.PremiumFrames;
import com.solvinix.client.ProfileWallpapers;
import com.solvinix.data.PremiumCards;
import com.solvinix.data.PremiumCatalog;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/** The squared-face thumbnail for the three card-cosmetic families (backgrounds, title frames,
 *  accent bars), so a look is recognisable wherever it shows. Look-kinds only: every other
 *  family returns {@code false} and is left to the caller's own render. */
public final class CardLookIcons {

    private CardLookIcons() {}

    /** The catalogue entry when {@code id} names a card look, {@code null} otherwise. */
    public static PremiumCatalog.Entry look(String id) {
        PremiumCatalog.Entry e = PremiumCatalog.byId(id);
        if (e == null) return null;
        return switch (e.kind()) {
            case CARD_BG, CARD_FRAME, CARD_ACCENT -> e;
            default -> null;
        };
    }

    public static boolean isCardLook(String id) { return look(id) != null; }

    /** Draw the thumbnail for a card look into the {@code (x, y, w, h)} square. Returns
     *  {@code false} (drawing nothing) when {@code id} is not a card-look, so a caller can fall
     *  back to its own render. */
    public static boolean icon(GuiGraphics g, String id, int x, int y, int w, int h) {
        PremiumCatalog.Entry e = look(id);
        if (e == null) return false;
        // The dark backdrop is filled before any kind-specific drawing, so the square is never
        // left unfilled even if nothing else draws.
        g.fill(x, y, x + w, y + h, 0xFF120A1C);
        switch (e.kind()) {
            case CARD_BG -> {
                // The real photo when it exists; else the glyph stands in.
                if (!ProfileWallpapers.preview(g, e.target(), x, y, w, h)) glyph(g, e, x, y, w, h);
            }
            case CARD_FRAME -> {
                // Scaled in from the edges so the frame can never spill over its well.
                int fh = Math.max(10, h * 2 / 3);
                int fy = y + (h - fh) / 2;
                g.fill(x + 2, fy, x + w - 2, fy + fh, Hud.PLATE_DARK);
                CardFrames.draw(g, e.target(), x + 2, fy, w - 4, fh, PremiumClient.VIOLET);
            }
            case CARD_ACCENT -> {
                PremiumCards.Accent a = PremiumCards.accentById(e.target());
                // The accent plate takes half the height, but never less than 10 pixels. For
                // example, h = 20 gives fh = 10 and fy = y + 5.
                int fh = Math.max(10, h / 2);
                int fy = y + (h - fh) / 2;
                g.fill(x + 3, fy, x + w - 3, fy + fh, Hud.PLATE_DARK);
                Hud.frame(g, x + 3, fy, x + w - 3, fy + fh, Hud.STEEL_DARK);
                // The real cosmetic bar; a plain stripe only when it cannot be drawn.
                int rgb = a != null ? a.rgb() : 0xC77DFF;
                if (!PremiumFrames.accentBar(g, x + 4, fy + 1, x + w - 4, rgb)) {
                    g.fill(x + 4, fy + 1, x + w - 4, fy + 3, 0xFF000000 | rgb);
                }
                // Mock content line — reads a bar as a card accent, not a random stripe.
                g.fill(x + 7, fy + 6, x + w / 2, fy + 8, Hud.lighten(0xFF000000 | rgb, 0.30f));
            }
            // This branch is never reached, because look() only returns the three card kinds
            // above.
            default -> { }
        }
        return true;
    }

    /** Larger framed version of {@link #icon}, centred on {@code (cx, cy)} and sized from
     *  {@code size}. */
    public static boolean reveal(GuiGraphics g, String id, int cx, int cy, int size) {
        if (look(id) == null) return false;
        // For example, size 20 gives w = 52 and h = 52 * 206 / 320 = 33. Both have a floor, so a
        // tiny size still draws a readable card.
        int w = Math.max(24, (int) (size * 2.6f));
        int h = Math.max(16, w * 206 / 320); // 320×206 aspect ratio
        icon(g, id, cx - w / 2, cy - h / 2, w, h);
        // The violet border sits one pixel outside the thumbnail on every side.
        Hud.frame(g, cx - w / 2 - 1, cy - h / 2 - 1, cx + w / 2 + 1, cy + h / 2 + 1, PremiumClient.VIOLET);
        return true;
    }

    private static void glyph(GuiGraphics g, PremiumCatalog.Entry e, int x, int y, int w, int h) {
        Font font = Minecraft.getInstance().font;
        String gl = PremiumClient.glyph(e);
        g.drawString(font, gl, x + w / 2 - font.width(gl) / 2, y + h / 2 - 4, PremiumClient.VIOLET, false);
    }
}

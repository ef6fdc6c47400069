/*
 * Draws a card's border for a named style, then a top accent strip. The premium renderer is tried
 * first, and when it handles the style nothing else is drawn. Otherwise a switch paints three
 * nested one-pixel rings plus decoration for that style, while null, "acier" and unlisted styles
 * fall back to the HUD steel frame. Speckles and icicles take their positions and colours from a
 * hash seeded by position, and speckles are placed by walking the card's perimeter.
 */
package com.solvinix.client;

import com.solvinix.data.CardBackgrounds;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Cadres des cartes selon leur style. Les cadres premium passent d'abord ; « acier » et les
 * styles inconnus prennent le cadre du HUD. Les autres styles sont dessinés en trois anneaux
 * plus un décor propre, puis un filet d'accent en haut.
 */
public final class CardFrames {

    private CardFrames() {}

    // Hachage déterministe 0..1 (les cadres restent stables entre les images).
    private static float rnd(int i, int salt) {
        // Mixes the index and salt into a 64-bit value; its low 24 bits divided by 2^24 give a
        // result in [0, 1), never 1.
        long h = i * 0x9E3779B97F4A7C15L + salt * 0xBF58476D1CE4E5B9L;
        h ^= h >>> 31; h *= 0x94D049BB133111EBL; h ^= h >>> 29;
        return ((h & 0xFFFFFF)) / 16777216f;
    }

    /** Trace le cadre « {@code style} » sur (x,y,w,h) avec la couleur d'accent {@code accent}. */
    public static void draw(GuiGraphics g, String style, int x, int y, int w, int h, int accent) {
        // Returning here also skips the accent strip at the end.
        if (PremiumFrames.draw(g, style, x, y, w, h, accent)) return;
        int x2 = x + w, y2 = y + h;
        // A null style is treated as "acier", which no case matches, so it reaches the default
        // frame.
        switch (style == null ? "acier" : style) {
            case "or" -> {                          // bord doré, reflet haut/gauche, coins sertis de l'accent
                ring(g, x, y, x2, y2, 0, 0xFF4A3608);
                ring(g, x, y, x2, y2, 1, 0xFFE0B040);
                ring(g, x, y, x2, y2, 2, 0xFFB8861E);
                g.fill(x + 1, y + 1, x2 - 1, y + 2, 0xFFF8E080);
                g.fill(x + 1, y + 1, x + 2, y2 - 1, 0xFFF8E080);
                // Each corner gets a 6-pixel square: a dark border, a gold fill, then a 2×2 centre
                // in the accent colour.
                for (int[] c : corners(x, y, x2, y2, 6)) {
                    g.fill(c[0], c[1], c[0] + 6, c[1] + 6, 0xFF4A3608);
                    g.fill(c[0] + 1, c[1] + 1, c[0] + 5, c[1] + 5, 0xFFE0B040);
                    g.fill(c[0] + 2, c[1] + 2, c[0] + 4, c[1] + 4, accent);
                }
            }
            case "laiton" -> {                      // rivets, engrenages aux coins
                ring(g, x, y, x2, y2, 0, 0xFF3A2C10);
                ring(g, x, y, x2, y2, 1, 0xFFD8AE48);
                ring(g, x, y, x2, y2, 2, 0xFFA8822A);
                // Rivets are 2×2, so y2 - 3 keeps the bottom row inside the outer ring; they are
                // spaced 16 px apart, starting 10 px in.
                for (int k = x + 10; k < x2 - 10; k += 16) { rivet(g, k, y + 1); rivet(g, k, y2 - 3); }
                for (int k = y + 10; k < y2 - 10; k += 16) { rivet(g, x + 1, k); rivet(g, x2 - 3, k); }
                for (int[] c : corners(x, y, x2, y2, 7)) cog(g, c[0], c[1]);
            }
            case "cuivre" -> {                      // vert-de-gris tacheté
                ring(g, x, y, x2, y2, 0, 0xFF3A1E10);
                ring(g, x, y, x2, y2, 1, 0xFFC06A3A);
                ring(g, x, y, x2, y2, 2, 0xFF9A4E26);
                // k advances by 3, so k % 3 is always 0 and along returns points on the outermost
                // band; about 55% of steps (rnd ≥ 0.45) get a speck.
                for (int k = 0; k < (w + h) * 2; k += 3)
                    if (rnd(k, 7) >= 0.45f) {
                        int[] p = along(x, y, w, h, k);
                        g.fill(p[0], p[1], p[0] + 1, p[1] + 1, rnd(k, 8) > 0.5f ? 0xFF5FA88A : 0xFF4E9A82);
                    }
            }
            case "bois" -> {                        // planches, veinures en haut et en bas
                ring(g, x, y, x2, y2, 0, 0xFF3E2C18);
                ring(g, x, y, x2, y2, 1, 0xFF9A7A46);
                ring(g, x, y, x2, y2, 2, 0xFF7E6038);
                for (int k = x + 4; k < x2 - 4; k += 9) {
                    g.fill(k, y + 1, k + 1, y + 3, 0xFF5E4628); g.fill(k + 4, y2 - 3, k + 5, y2 - 1, 0xFF5E4628);
                }
            }
            case "givre" -> {                       // reflets blancs, stalactites
                ring(g, x, y, x2, y2, 0, 0xFF2A4A6A);
                ring(g, x, y, x2, y2, 1, 0xFF9CC8F0);
                ring(g, x, y, x2, y2, 2, 0xFFCFE6FA);
                for (int k = x + 2; k < x2 - 2; k += 2) {
                    g.fill(k, y, k + 2, y + 2, 0xFFFFFFFF);
                    // About 22% of columns get an icicle starting at y + 3, 1 to 4 pixels long
                    // because rnd stays below 1.
                    if (rnd(k, 3) > 0.78f) g.fill(k, y + 3, k + 1, y + 4 + (int) (rnd(k, 4) * 4f), 0xFFE6F3FF);
                }
            }
            case "obsidienne" -> {                  // verre noir moucheté
                ring(g, x, y, x2, y2, 0, 0xFF0A0610);
                ring(g, x, y, x2, y2, 1, 0xFF2A1B3D);
                ring(g, x, y, x2, y2, 2, 0xFF1A1028);
                // Stepping by 5 cycles k % 3 through 0, 2, 1, so the specks spread over all three
                // bands.
                for (int k = 0; k < (w + h) * 2; k += 5)
                    if (rnd(k, 9) >= 0.7f) {
                        int[] p = along(x, y, w, h, k);
                        g.fill(p[0], p[1], p[0] + 1, p[1] + 1, rnd(k, 10) > 0.5f ? 0xFFA040E0 : 0xFF7A2AC0);
                    }
            }
            default -> Hud.frame(g, x, y, x2, y2, Hud.STEEL_DARK);
        }
        // Styles drawn with rings get inset 3 so the strip sits inside the three rings; a style
        // known to CardBackgrounds but absent from the switch also gets 3 while drawing the steel
        // frame.
        int inset = style == null || "acier".equals(style) || !isKnown(style) ? 0 : 3;
        // Bandeau premium s'il existe ; sinon filet d'accent.
        if (!PremiumFrames.accentBar(g, x + inset, y + inset, x2 - inset, accent))
            g.fill(x + inset, y + inset, x2 - inset, y + inset + 2, accent);
    }

    private static boolean isKnown(String s) {
        return CardBackgrounds.frameById(s) != null;
    }

    /**
     * Ring i is the frame shrunk by i pixels on every side, so rings 0, 1 and 2 nest as outer,
     * middle and inner.
     */
    private static void ring(GuiGraphics g, int x1, int y1, int x2, int y2, int i, int c) {
        Hud.frame(g, x1 + i, y1 + i, x2 - i, y2 - i, c);
    }

    /**
     * Top-left origin of an s×s square in each corner, ordered top-left, top-right, bottom-left,
     * bottom-right.
     */
    private static int[][] corners(int x1, int y1, int x2, int y2, int s) {
        return new int[][]{{x1, y1}, {x2 - s, y1}, {x1, y2 - s}, {x2 - s, y2 - s}};
    }

    private static void rivet(GuiGraphics g, int x, int y) {
        g.fill(x, y, x + 2, y + 2, 0xFF6A5018);
        g.fill(x, y, x + 1, y + 1, 0xFFF0D890);
    }

    private static void cog(GuiGraphics g, int x, int y) {          // dent d'engrenage en croix
        g.fill(x + 2, y, x + 5, y + 7, 0xFF3A2C10); g.fill(x, y + 2, x + 7, y + 5, 0xFF3A2C10);
        g.fill(x + 1, y + 1, x + 6, y + 6, 0xFFD8AE48); g.fill(x + 3, y + 3, x + 4, y + 4, 0xFF3A2C10);
    }

    private static int[] along(int x, int y, int w, int h, int k) {  // point du périmètre, sur l'une des 3 bandes
        int band = k % 3;
        // k is rounded down to a multiple of 3 and wrapped to the perimeter 2(w + h), then walked
        // clockwise (top, right, bottom, left), with each edge shifted inward by band. Example: w
        // = 10, h = 5, k = 14 gives band 2 and position 12, which is 2 past the top edge, so the
        // point is (x + 7, y + 2).
        k = (k / 3 * 3) % (2 * (w + h));
        if (k < w) return new int[]{x + k, y + band};
        if ((k -= w) < h) return new int[]{x + w - 1 - band, y + k};
        if ((k -= h) < w) return new int[]{x + w - 1 - k, y + h - 1 - band};
        return new int[]{x + band, y + h - 1 - Math.min(h - 1, k - w)};
    }
}

package com.solvinix.client;

import net.minecraft.client.gui.GuiGraphics;

/**
 * The particles are DRAWN with {@link GuiGraphics#fill} on a 2x2 pixel grid.
 * Everything is computed from (i, t) with a hash: no state, no per-frame
 * allocations, no update loop.
 */
final class WallpaperParticles {
    /** Grid cell size in GUI pixels; every particle snaps to this grid. */
    private static final int PX = 2;

    private WallpaperParticles() {
    }

    // deterministic hash spread of particle i, in [0,1)
    private static float rnd(int i, int salt) {
        // The salt gives independent values for the same particle. The same (i, salt) always
        // yields the same number, so particles stay put across frames.
        long h = i * 0x9E3779B97F4A7C15L + salt * 0xBF58476D1CE4E5B9L;
        h ^= h >>> 31;
        h *= 0x94D049BB133111EBL;
        h ^= h >>> 29;
        // The low 24 bits divided by 2^24 give a value in [0,1) that a float holds exactly.
        return (h & 0xFFFFFFL) / (float) 0x1000000;
    }

    private static void px(GuiGraphics g, int x0, int y0, float ax, float ay, int w, int h, int argb) {
        // Coordinates are in grid cells, floored and then scaled. Example: ax=3.7 lands on cell 3,
        // which is x0 + 6. w and h are counted in cells.
        int gx = x0 + (int) Math.floor(ax) * PX;
        int gy = y0 + (int) Math.floor(ay) * PX;
        g.fill(gx, gy, gx + w * PX, gy + h * PX, argb);
    }

    private static int alpha(int argb, float a) {
        // Alpha is clamped to 0..255 and the RGB is kept. A negative factor gives a fully
        // transparent colour.
        return Math.max(0, Math.min(255, (int) (a * 255))) << 24 | (argb & 0xFFFFFF);
    }

    /** Positive modulo: maps v into [lo,hi) even for negative values. */
    private static float wrap(float v, float lo, float hi) {
        float span = hi - lo;
        // The double modulo keeps negatives inside the range. Example: v=-1, lo=0, hi=10 gives 9.
        // An empty range (hi == lo) gives NaN.
        return lo + (((v - lo) % span) + span) % span;
    }

    /** Draws all the particles of one wallpaper at origin (x0, y0) for time t. */
    static void draw(GuiGraphics g, ProfileWallpapers.Particles p, int x0, int y0, float t) {
        for (int i = 0; i < p.count(); i++) {
            one(g, p, i, x0, y0, t);
        }
    }

    private static void one(GuiGraphics g, ProfileWallpapers.Particles p, int i, int x0, int y0, float t) {
        // The area is [x0, y0, x1, y1] in cells, relative to the origin.
        int ax0 = p.area()[0], ay0 = p.area()[1], ax1 = p.area()[2], ay1 = p.area()[3];
        int[] c = p.colors();
        float r1 = rnd(i, 1), r2 = rnd(i, 2), r3 = rnd(i, 3), r4 = rnd(i, 4);
        // colors must not be empty. The extra modulo keeps the index below the length.
        int col = c[(int) (r4 * c.length) % c.length];
        // Types not listed here go to PremiumParticles.
        switch (p.type()) {
            case "neige" -> {
                // each into its box (wrap on Y and X)
                float yy = wrap(ay0 + r2 * (ay1 - ay0) + t * (5f + r3 * 7f), ay0, ay1);
                float xx = wrap(ax0 + r1 * (ax1 - ax0) + (float) Math.sin(t * 1.3 + i) * 2f + t * 1.5f, ax0, ax1);
                int s = r3 > 0.75f ? PX : 1; // some flakes are 2 cells wide
                px(g, x0, y0, xx, yy, s, s, alpha(col, 0.9f));
            }
            case "petales", "feuilles" -> {
                float yy = wrap(ay0 + r2 * (ay1 - ay0) + t * (6f + r3 * 6f), ay0, ay1);
                float xx = wrap(ax0 + r1 * (ax1 - ax0) + t * (4f + r1 * 4f)
                        + (float) Math.sin(t * 1.6 + i * 2) * 4f, ax0, ax1);
                // emulated flip: the petal alternates wide / tall
                boolean flat = Math.sin(t * (3f + r2 * 3f) + i) > 0;
                if (r3 > 0.5f) {
                    px(g, x0, y0, xx, yy, flat ? PX : 1, flat ? 1 : PX, col);
                } else { // flatter variant: only the width changes
                    px(g, x0, y0, xx, yy, flat ? PX : 1, 1, col);
                }
            }
            case "braises", "braises_foyer" -> {
                // braises_foyer rises a short distance from the emitters when present;
                // otherwise embers rise from the bottom of the area.
                boolean hearth = p.type().equals("braises_foyer");
                // A hearth ember climbs only 10 cells. Other embers climb the full height of the
                // area.
                float span = hearth ? 10f : ay1 - ay0;
                // life is the fraction of the climb completed, from 0 to 1.
                float life = wrap((r2 * span) + t * (hearth ? 6f + r3 * 4f : 7f + r3 * 9f), 0, span) / span;
                // Emitters are taken round-robin by index, with each ember jittered ±3 cells
                // around its emitter.
                int[] e = hearth && p.emitters() != null
                        ? p.emitters()[i % p.emitters().length] : null;
                float bx = e != null ? e[0] - 3 + r1 * 6f : ax0 + r1 * (ax1 - ax0);
                float by = e != null ? e[1] : ay1;
                float xx = bx + (float) Math.sin(t * 2.1 + i * 1.7) * (hearth ? 1f : 3f) * life;
                // colour runs through the palette from first to last over the life
                int cc = life < 0.35f ? c[0] : life < 0.7f ? c[Math.min(1, c.length - 1)] : c[c.length - 1];
                // per-particle flicker on the alpha
                float flick = 0.6f + 0.4f * (float) Math.sin(t * 13f + i * 5f);
                // Fades as 1 - life². Example: at half height, 0.75 of the flickered alpha
                // remains.
                px(g, x0, y0, xx, by - life * span, 1, 1, alpha(cc, (1 - life * life) * flick));
            }
            case "bulles" -> {
                float span = ay1 - ay0;
                float life = wrap(r2 * span + t * (8f + r3 * 8f), 0, span) / span;
                float xx = ax0 + r1 * (ax1 - ax0) + (float) Math.sin(t * 3f + i) * 1.5f;
                float yy = ay1 - life * span;
                // Rings vanish at 0.92 and dots at 0.95, so neither reaches the very top before
                // wrapping.
                if (r3 > 0.55f && life < 0.92f) { // ring bubble: four pixels + highlight
                    int gx = (int) xx, gy = (int) yy;
                    px(g, x0, y0, gx + 1, gy, 1, 1, col);   // top
                    px(g, x0, y0, gx, gy + 1, 1, 1, col);   // left
                    px(g, x0, y0, gx + 2, gy + 1, 1, 1, col);
                    px(g, x0, y0, gx + 1, gy + 2, 1, 1, col);
                    px(g, x0, y0, gx + 1, gy + 1, 1, 1, 0x40FFFFFF); // shine
                } else if (life < 0.95f) {
                    px(g, x0, y0, xx, yy, 1, 1, alpha(col, 0.85f));
                }
            }
            case "spores", "spores_rouges", "pollen" -> {
                boolean up = p.type().equals("spores_rouges");
                float sp = (p.type().equals("pollen") ? 1.2f : 2.5f) + r3 * 2f;
                // spores_rouges drift upward. The other types drift down.
                float yy = wrap(ay0 + r2 * (ay1 - ay0) + (up ? -t : t) * sp, ay0, ay1);
                float xx = wrap(ax0 + r1 * (ax1 - ax0) + (float) Math.sin(t * 0.9 + i * 3) * 3f + t, ax0, ax1);
                float tw = 0.5f + 0.5f * (float) Math.sin(t * 2.5 + i * 2.2); // twinkle
                px(g, x0, y0, xx, yy, 1, 1, alpha(col, 0.45f + 0.55f * tw));
            }
            case "ames" -> { // rising wisps: sway + fade in/out over the life
                float span = ay1 - ay0;
                float life = wrap(r2 * span + t * (3f + r3 * 3f), 0, span) / span;
                float xx = ax0 + r1 * (ax1 - ax0) + (float) Math.sin(t * 1.4 + i * 2) * 2f;
                // The alpha is 0 at birth and at the top, and 1 half-way up.
                float a = (float) Math.sin(life * Math.PI); // in and out of existence
                px(g, x0, y0, xx, ay1 - life * span, 1, 1, alpha(col, a));
                if (r3 > 0.6f) px(g, x0, y0, xx, ay1 - life * span + 1, 1, 1, alpha(col, a * 0.4f));
            }
            case "etoiles" -> { // fixed stars that only twinkle
                float xx = ax0 + r1 * (ax1 - ax0);
                float yy = ay0 + r2 * r2 * (ay1 - ay0); // skewed toward the top = sky
                float tw = 0.5f + 0.5f * (float) Math.sin(t * (1.2 + r3 * 2.5) + i * 7);
                // The cross needs both a rare r3 and a bright twinkle phase.
                if (r3 > 0.86f && tw > 0.75f) { // about one star in seven sparkles: cross
                    px(g, x0, y0, xx - 1, yy, 3, 1, alpha(col, tw * 0.55f));
                    px(g, x0, y0, xx, yy - 1, 1, 3, alpha(col, tw * 0.55f));
                }
                px(g, x0, y0, xx, yy, 1, 1, alpha(col, 0.35f + 0.65f * tw));
            }
            case "etoile_filante" -> { // rare falling trail (most frames: nothing)
                float period = 5f, dur = 0.9f;
                // r1 staggers each particle within its 5 s cycle. The streak is visible only
                // during the first 0.9 s.
                float ph = (t + r1 * period) % period;
                if (ph >= dur) break;
                // The cycle number reseeds the start point, so each fall begins somewhere new.
                int cyc = (int) Math.floor((t + r1 * period) / period);
                // The start x lies between 30% and 90% of the width. The streak moves left and
                // down from there.
                float sx = ax0 + rnd(cyc, 5) * (ax1 - ax0) * 0.6f + (ax1 - ax0) * 0.3f;
                float sy = ay0 + rnd(cyc, 6) * (ay1 - ay0) * 0.5f;
                float k = ph / dur; // 0..1 over the fall
                for (int s = 0; s < 8; s++) { // 8-pixel tail fading behind the head
                    float kk = k - s * 0.035f;
                    // Tail points behind the start are skipped, so the tail grows in over the
                    // first quarter of the fall.
                    if (kk < 0) break;
                    px(g, x0, y0, sx - kk * 46f, sy + kk * 20f, 1, 1,
                            alpha(col, (1f - s / 8f) * (1f - k * 0.6f)));
                }
            }
            case "ender" -> { // rising motes that fade out
                float span = ay1 - ay0;
                float life = wrap(r2 * span + t * (4f + r3 * 3f), 0, span) / span;
                float xx = ax0 + r1 * (ax1 - ax0)
                        + (float) Math.cos(t * 2f + i) * 3f * (1f - life); // sway shrinks over the life
                px(g, x0, y0, xx, ay1 - life * span, 1, 1, alpha(col, 1f - life));
            }
            default -> PremiumParticles.one(g, p, i, x0, y0, t);
        }
    }
}

/*
 * Draws animated pixel-block particles for a premium profile wallpaper in a Minecraft GUI. The
 * dispatcher one picks an effect routine from the particle config's type string. Each routine
 * derives the position and opacity of particle index i only from i, the time t and per-index
 * pseudo-random values, so no state is kept between frames. Every routine draws through px, which
 * snaps logical coordinates to whole units of PX GUI pixels offset by x0,y0, and alpha, which
 * replaces the colour's alpha byte. Area arrays are read as x0,y0,x1,y1 and emitters as x,y pairs.
 */
package com.solvinix.client;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Particules du wallpaper premium, en PIXELS BLOCS (style Minecraft) : chaque
 * particule est un carré net de l'échelle PX (jamais d'arrondi) pour tenir dans la logique
 * pixel art. Les 5 effets + leur rendu sont regroupés ici ; le temps {@code t} est en secondes.
 */
final class PremiumParticles {

    private PremiumParticles() {}

    /** Rendu logique : chaque carré dessiné de {@code PX} px GUI. */
    private static final int PX = 2;

    /** Aléatoire stable [0,1) dérivé d'un index + graine. */
    private static float rnd(int i, int salt) {
        // The same (i, salt) always gives the same value, so each particle repeats its path every
        // frame, while different salts give unrelated values for one index.
        long h = ((long) i * -7046029254386353131L) + ((long) salt * -4658895280553007687L);
        h ^= h >>> 31;
        h *= -7723592293110705685L;
        h ^= h >>> 29;
        // Keeps the low 24 bits and divides by 2^24, so the result stays below 1: 0xFFFFFF gives
        // 16777215/16777216.
        return (h & 0xFFFFFFL) / 16777216f;
    }

    private static void px(GuiGraphics g, int x0, int y0, float ax, float ay, int w, int h, int argb) {
        // Math.floor rather than a cast keeps negative coordinates on the grid: ax = -0.5 maps to
        // unit -1, not 0. With x0 = 10 and ax = 3.7, gx = 10 + 3*2 = 16.
        int gx = x0 + (int) Math.floor(ax) * PX, gy = y0 + (int) Math.floor(ay) * PX;
        g.fill(gx, gy, gx + w * PX, gy + h * PX, argb);
    }

    private static int alpha(int argb, float a) {
        // The opacity is clamped to 0..255, so negative sine values draw fully transparent; a =
        // 0.5 gives 127 because the cast truncates 127.5.
        return (Math.max(0, Math.min(255, (int) (a * 255f))) << 24) | (argb & 0xFFFFFF);
    }

    private static float wrap(float v, float lo, float hi) {
        float span = hi - lo;
        // The second modulo is needed because Java's % keeps the dividend's sign: v = -1 in [0,10)
        // gives -1 % 10 = -1, then (-1 + 10) % 10 = 9.
        return lo + (((v - lo) % span) + span) % span;
    }

    /** Dessine une particule selon le type d'effet. */
    static void one(GuiGraphics g, ProfileWallpapers.Particles p, int i, int x0, int y0, float t) {
        // An unknown type string draws nothing.
        switch (p.type()) {
            case "eclats" -> glint(g, p, i, x0, y0, t);
            case "poussiere" -> dust(g, p, i, x0, y0, t);
            case "glyphes" -> glyph(g, p, i, x0, y0, t);
            case "vapeur" -> steam(g, p, i, x0, y0, t);
            case "lucioles" -> firefly(g, p, i, x0, y0, t);
            default -> {}
        }
    }

    /** Éclats — impulsions étoilées apparaissant un court instant à une position. */
    private static void glint(GuiGraphics g, ProfileWallpapers.Particles p, int i, int x0, int y0, float t) {
        float period = 3.2f + rnd(i, 1) * 2.6f;
        float dur = 0.7f;
        // The per-index offset staggers the pulses; a particle is visible only during the first
        // 0.7 s of its period.
        float ph = (t + rnd(i, 2) * period) % period;
        if (ph >= dur) return;
        // cyc counts completed periods, so each pulse moves to the next emitter or a new random
        // spot. With period 4, offset 1 and t = 9, (9+1)/4 = 2.5 gives cyc 2 and ph 2, which is
        // hidden.
        int cyc = (int) Math.floor((t + rnd(i, 2) * period) / period);
        float ex, ey;
        if (p.emitters() != null && p.emitters().length > 0) {
            int[] e = p.emitters()[(i + cyc) % p.emitters().length];
            ex = e[0]; ey = e[1];
        } else {
            ex = p.area()[0] + rnd(i * 31 + cyc, 3) * (p.area()[2] - p.area()[0]);
            ey = p.area()[1] + rnd(i * 31 + cyc, 4) * (p.area()[3] - p.area()[1]);
        }
        // k rises from 0 to 1 at mid-pulse and back to 0.
        float k = (float) Math.sin((ph / dur) * Math.PI);
        int col = p.colors()[i % p.colors().length];
        px(g, x0, y0, ex, ey, 1, 1, alpha(col, k));
        // The inner arms appear once k passes 0.45 and the outer arms past 0.85; a rescales
        // 0.45..1 to 0..1.
        if (k > 0.45f) {
            float a = (k - 0.45f) / 0.55f;
            px(g, x0, y0, ex - 1, ey, 1, 1, alpha(col, a * 0.75f));
            px(g, x0, y0, ex + 1, ey, 1, 1, alpha(col, a * 0.75f));
            px(g, x0, y0, ex, ey - 1, 1, 1, alpha(col, a * 0.75f));
            px(g, x0, y0, ex, ey + 1, 1, 1, alpha(col, a * 0.75f));
            if (k > 0.85f) {
                px(g, x0, y0, ex - 2, ey, 1, 1, alpha(col, a * 0.30f));
                px(g, x0, y0, ex + 2, ey, 1, 1, alpha(col, a * 0.30f));
                px(g, x0, y0, ex, ey - 2, 1, 1, alpha(col, a * 0.30f));
                px(g, x0, y0, ex, ey + 2, 1, 1, alpha(col, a * 0.30f));
            }
        }
    }

    /** Poussière — grains qui descendent doucement dans la zone en dérivant. */
    private static void dust(GuiGraphics g, ProfileWallpapers.Particles p, int i, int x0, int y0, float t) {
        int ax0 = p.area()[0], ay0 = p.area()[1], ax1 = p.area()[2], ay1 = p.area()[3];
        float span = ay1 - ay0;
        // life is the fraction of the fall, 0..1, at 1.2 to 2.6 units per second; it wraps back to
        // the top after the bottom.
        float life = wrap(rnd(i, 2) * span + t * (1.2f + rnd(i, 3) * 1.4f), 0, span) / span;
        // The grain sways by ±2.5 and slides up to 6 units left as it falls.
        float xx = ax0 + rnd(i, 1) * (ax1 - ax0) + (float) Math.sin(t * 0.5 + i * 1.9) * 2.5f - life * 6f;
        // sin(life·π) fades the grain at both ends, and the flicker factor ranges from 0.35 to
        // 0.7.
        float a = (float) Math.sin(life * Math.PI) * (0.35f + 0.35f * (0.5f + 0.5f * (float) Math.sin(t * 1.7 + i * 2.3)));
        px(g, x0, y0, xx, ay0 + life * span, 1, 1, alpha(p.colors()[i % p.colors().length], a));
    }

    /** Glyphes — marques de rang en pixel art qui dérivent vers un emblème central. */
    private static final int[][] GLYPHS = {{1,0,1,0,1,1},{1,1,0,1,0,1},{0,1,1,1,1,0},{1,1,1,0,1,0},{1,0,0,1,1,1}};
    private static void glyph(GuiGraphics g, ProfileWallpapers.Particles p, int i, int x0, int y0, float t) {
        float dur = 4.5f + rnd(i, 1) * 2.0f;
        float ph = (t + rnd(i, 2) * dur) / dur;
        int cyc = (int) Math.floor(ph);
        float k = ph - cyc;
        // Without emitters, glyphs head for the fixed point (80, 70).
        int[] tgt = (p.emitters() != null && p.emitters().length > 0) ? p.emitters()[0] : new int[]{80, 70};
        // s changes every trip, so each trip picks a new start side, colour and glyph.
        int s = i * 7 + cyc;
        float sx = rnd(s, 3) < 0.5f ? p.area()[0] + rnd(s, 4) * 46 : p.area()[2] - rnd(s, 4) * 46;
        float sy = p.area()[1] + rnd(s, 5) * (p.area()[3] - p.area()[1] - 10);
        // Smoothstep easing: k = 0.25 gives 0.15625, and k = 0.5 gives 0.5.
        float e = k * k * (3f - 2f * k);
        float xx = sx + (tgt[0] - sx) * e;
        // The path arcs up to 8 units above the straight line at mid-trip.
        float yy = sy + (tgt[1] - sy) * e - (float) Math.sin(k * Math.PI) * 8f;
        // Fades in over the first fifth and fades out as k²; k = 0.5 gives 1 · 0.75 · 0.85 =
        // 0.6375.
        float a = Math.min(1f, k * 5f) * (1f - k * k) * 0.85f;
        int col = p.colors()[s % p.colors().length];
        int[] gl = GLYPHS[s % GLYPHS.length];
        // Each GLYPHS row is a 3-wide, 2-tall bitmap read row by row through b % 3 and b / 3.
        for (int b = 0; b < 6; b++) if (gl[b] == 1) px(g, x0, y0, xx + b % 3, yy + b / 3, 1, 1, alpha(col, a));
    }

    /** Vapeur — petites volutes qui montent depuis un émetteur. */
    private static void steam(GuiGraphics g, ProfileWallpapers.Particles p, int i, int x0, int y0, float t) {
        if (p.emitters() == null || p.emitters().length == 0) return;
        int[] e = p.emitters()[i % p.emitters().length];
        float dur = 2.6f;
        // k loops from 0 to 1 every 2.6 s, offset per index.
        float k = wrap(t / dur + rnd(i, 1), 0, 1);
        float xx = e[0] + (float) Math.sin(t * 0.8 + i) * 1.5f * k + (rnd(i, 2) - 0.5f) * 2f;
        float yy = e[1] - k * 14f;
        // The puff rises 14 units per cycle and grows from 1 to 2 units square after 35% of it.
        int s = k < 0.35f ? 1 : 2;
        // Fades in over the first sixth of the cycle, then fades linearly to zero.
        float a = (1f - k) * 0.55f * Math.min(1f, k * 6f);
        px(g, x0, y0, xx, yy, s, s, alpha(p.colors()[i % p.colors().length], a));
    }

    /** Lucioles — 1 px scintillant entouré d'un halo léger, dérive lente. */
    private static void firefly(GuiGraphics g, ProfileWallpapers.Particles p, int i, int x0, int y0, float t) {
        int ax0 = p.area()[0], ay0 = p.area()[1], ax1 = p.area()[2], ay1 = p.area()[3];
        // The firefly wanders up to ±8 units horizontally and ±5.5 vertically around a random
        // anchor, so it can leave the area.
        float xx = ax0 + rnd(i, 1) * (ax1 - ax0) + (float) (Math.sin(t * 0.37 + i * 2.1) * 6.0 + Math.sin(t * 0.91 + i) * 2.0);
        float yy = ay0 + rnd(i, 2) * (ay1 - ay0) + (float) (Math.cos(t * 0.29 + i * 1.3) * 4.0 + Math.sin(t * 0.73 + i * 3) * 1.5);
        // The twinkle ranges from 0 to 1; the core never drops below 0.35 opacity.
        float a = 0.5f + 0.5f * (float) Math.sin(t * 1.9 + i * 2.7);
        int col = p.colors()[i % p.colors().length];
        // Halo 3×3 translucide centré sur le pixel, puis le pixel lui-même.
        px(g, x0, y0, xx - 1, yy - 1, 3, 3, alpha(col, a * 0.18f));
        px(g, x0, y0, xx, yy, 1, 1, alpha(col, 0.35f + 0.65f * a));
    }

}

/*
 * Turns one cosmetic's colours into 24-bit RGB values for renderers. Every result is masked to the
 * low 24 bits, so any high byte stored in the shades never reaches a renderer. main gives one
 * leading colour, pick spreads colours over numbered slots, at blends along a 0..1 position, and
 * pickOr keeps a renderer's own colour unless the player customised. In every method the rainbow
 * wins over shades, and shades win over the base.
 */
package com.solvinix.client.fx;

import com.solvinix.data.Cosmetics;

/**
 * Colours of one cosmetic as the player chose them: the base (aura) colour, the shades picked in
 * the cosmetics screen ({@link #NONE} when none) and the rainbow option. A palette is
 * {@linkplain #custom() custom} when shades or the rainbow were chosen; renderers then take their
 * colours from it instead of their own built-in look.
 */
public record FxPalette(int base, int[] colors, boolean rainbow) {
    /** No chosen shades. */
    public static final int[] NONE = new int[0];

    /** Rainbow hue step per animation tick (a full cycle in 125 ticks). */
    private static final float HUE_SPEED = 0.008f;

    public FxPalette {
        // Strips the high byte from base here, so main, pick and at can return it unmasked; null
        // shades become the shared NONE array, so the length checks never meet null.
        base &= 0xFFFFFF;
        colors = colors == null ? NONE : colors;
    }

    /** True when the player chose shades or the rainbow. */
    public boolean custom() {
        return rainbow || colors.length > 0;
    }

    /** The leading colour at {@code time}: rainbow hue, first shade, or the base colour. */
    public int main(float time) {
        if (rainbow) return hue(time, 0f);
        if (colors.length > 0) return colors[0] & 0xFFFFFF;
        return base;
    }

    /**
     * Colour for slot {@code i} of {@code n}: the chosen shades cycle over the slots, the rainbow
     * spreads the slots evenly around the hue circle, and a plain palette gives its base colour.
     */
    public int pick(int i, int n, float time) {
        // Slots sit at fixed hue offsets: i=5, n=4 gives floorMod 1, an offset of 0.25. Negative i
        // wraps the same way, and n <= 0 gives offset 0.
        if (rainbow) return hue(time, n <= 0 ? 0f : (float) Math.floorMod(i, Math.max(1, n)) / n);
        // Shades repeat regardless of n: with 3 shades, slot 4 takes shade 1.
        if (colors.length > 0) return colors[Math.floorMod(i, colors.length)] & 0xFFFFFF;
        return base;
    }

    /** {@link #pick} when the palette is custom, otherwise the renderer's own {@code fallback}. */
    public int pickOr(int i, int n, float time, int fallback) {
        return custom() ? pick(i, n, time) : fallback & 0xFFFFFF;
    }

    /**
     * Colour at position {@code t} (0..1) along the palette: the rainbow hue shifted by t, a
     * linear blend across the chosen shades, or the base colour.
     */
    public int at(float t, float time) {
        t = Math.max(0f, Math.min(1f, t));
        if (rainbow) return hue(time, t);
        if (colors.length == 0) return base;
        if (colors.length == 1) return colors[0] & 0xFFFFFF;
        // Example with 3 shades: t=0.75 gives x=1.5 and k=1, a half blend of shades 1 and 2. At
        // t=1, x=2 is clamped to k=1 with fraction 1, which yields the last shade without indexing
        // past the array.
        float x = t * (colors.length - 1);
        int k = Math.min(colors.length - 2, (int) x);
        return FxGeom.mix(colors[k] & 0xFFFFFF, colors[k + 1] & 0xFFFFFF, x - k);
    }

    private static int hue(float time, float offset) {
        // The offset is added to the time-driven hue, so the slots keep their spacing while the
        // whole set turns together; saturation and value stay fixed.
        return Cosmetics.hsv(time * HUE_SPEED + offset, 0.8f, 1f) & 0xFFFFFF;
    }
}

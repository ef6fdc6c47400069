/*
 * Stateless helpers that split packed colours into channels, do float arithmetic on them and
 * repack through rgb, which rounds and clamps each channel to 0..255. mix, scale and shade build
 * on each other, and ink and blush are fixed recipes of them.
 */
package com.solvinix.client.companion.paint;

/**
 * Colour maths for the companion painters. Colours are 0xRRGGBB; any alpha byte in an argument is
 * ignored and results carry none.
 */
public final class Col {
    private Col() {}

    public static int r(int c) { return (c >> 16) & 255; }

    public static int g(int c) { return (c >> 8) & 255; }

    public static int b(int c) { return c & 255; }

    private static int rgb(float r, float g, float b) {
        // Clamping makes large or negative factors saturate instead of spilling into neighbouring
        // channels.
        int ri = Math.max(0, Math.min(255, Math.round(r)));
        int gi = Math.max(0, Math.min(255, Math.round(g)));
        int bi = Math.max(0, Math.min(255, Math.round(b)));
        return (ri << 16) | (gi << 8) | bi;
    }

    /** Linear blend: t = 0 gives a, t = 1 gives b. */
    public static int mix(int a, int b, float t) {
        return rgb(r(a) + (r(b) - r(a)) * t, g(a) + (g(b) - g(a)) * t, b(a) + (b(b) - b(a)) * t);
    }

    /** Every channel multiplied by {@code k}, clamped to 255. */
    public static int scale(int c, float k) {
        return rgb(r(c) * k, g(c) * k, b(c) * k);
    }

    /**
     * Shade for a tone ramp: below 1 darkens by multiplying (0 is black); above 1 lightens, the
     * part past 1 raising every channel toward white so highlights do not just saturate.
     */
    public static int shade(int c, float k) {
        if (k <= 1f) return scale(c, Math.max(0f, k));
        // Example: k = 1.2 scales by 1.2, then moves 10% toward white; from k = 3 on the weight is
        // 1 and the result is pure white.
        return mix(scale(c, k), 0xFFFFFF, Math.min(1f, (k - 1f) * 0.5f));
    }

    /** Perceived brightness 0..1 (Rec. 709 weights). */
    public static float luma(int c) {
        return (0.2126f * r(c) + 0.7152f * g(c) + 0.0722f * b(c)) / 255f;
    }

    /** Outline ink for a colour: a deep shade of it, pulled toward a dark violet-black. */
    public static int ink(int c) {
        return mix(scale(c, 0.35f), 0x140C18, 0.45f);
    }

    /** Cheek blush for a colour: a warm pink lightened by the colour. */
    public static int blush(int c) {
        return mix(0xF27A8A, shade(c, 1.2f), 0.25f);
    }
}

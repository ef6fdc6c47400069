package com.solvinix.client.companion.paint;

/**
 * The palette, optional coat shader, and glow/seed settings that
 * {@link Painter} paints from.
 */
public record Look(int[] palette, CoatShader coat, float phase, boolean glow, int seed, String id) {

    /** Convenience: a Look with an empty id. */
    public Look(int[] palette, CoatShader coat, float phase, boolean glow, int seed) {
        this(palette, coat, phase, glow, seed, "");
    }

    /**
     * The accessors need palette lengths of at least 1, 2, 3, 4 and 5 respectively; a shorter
     * palette throws ArrayIndexOutOfBoundsException.
     */
    public int main() {
        return palette[0];
    }

    public int secondary() {
        return palette[1];
    }

    public int tertiary() {
        return palette[2];
    }

    public int accent() {
        return palette[3];
    }

    public int glowColor() {
        return palette[4];
    }

    /** A Look from a palette alone: no coat, seeded 1, glowing if it has a
     *  non-zero fifth colour. */
    public static Look of(int[] palette) {
        // The length check keeps a palette of four or fewer colours from reading index 4.
        return new Look(palette, null, 0f, palette.length > 4 && palette[4] != 0, 1);
    }

    public Look withCoat(CoatShader c, float phase) {
        return new Look(palette, c, phase, glow, seed, id);
    }

    public Look withSeed(int s) {
        return new Look(palette, coat, phase, glow, s, id);
    }

    public Look withId(String companionId) {
        // A null id is stored as the empty string, the same as the five-argument constructor.
        return new Look(palette, coat, phase, glow, seed, companionId == null ? "" : companionId);
    }
}

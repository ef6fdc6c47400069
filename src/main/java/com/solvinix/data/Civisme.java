/*
 * Maps a conduct score to its display word, its colour and its frozen flag, using fixed bands.
 */
package com.solvinix.data;

/**
 * The conduct score (0-100) that sanctions lower and each login day heals: its label, its colour
 * and the freeze threshold below which validations and warp creation are suspended.
 */
public final class Civisme {

    private Civisme() {
    }

    /** Below this score the player's privileges are frozen until it heals back. */
    public static final int FREEZE_BELOW = 40;

    /** Word shown next to the score, e.g. "87/100 (Bon)". */
    public static String label(int score) {
        // Example: 95 gives "Exemplaire", 40 gives "Fragile", 39 gives "Gele".
        if (score >= 90) return "Exemplaire";
        if (score >= 70) return "Bon";
        if (score >= FREEZE_BELOW) return "Fragile";
        return "Gele";
    }

    /**
     * Green from 70, amber from 40, red below 40. Returned as opaque ARGB, which suits both screen
     * text and chat styles (only the low 24 bits are read there).
     */
    public static int color(int score) {
        // The colour bands are coarser than the labels: both 95 and 75 are green.
        if (score >= 70) return 0xFF6FE36F;
        if (score >= FREEZE_BELOW) return 0xFFFFB347;
        return 0xFFFF5555;
    }

    public static boolean isFrozen(int score) {
        // 40 itself is not frozen; 39 is.
        return score < FREEZE_BELOW;
    }
}

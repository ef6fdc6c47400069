package com.solvinix.network.npc;

import java.util.Locale;

/**
 * Pure helpers for NPC facing on the 45 deg compass: normalising, snapping, one-step rotation, aiming
 * at a point, parsing a facing word or degree value, and display labels. No Minecraft deps.
 */
public final class NpcFacing {
    private NpcFacing() {}

    /** Compass step, degrees. 8 positions: S, SO, O, NO, N, NE, E, SE. */
    public static final float STEP = 45f;
    /** Canonical direction words, indexed by (yaw/45 mod 8). */
    public static final String[] WORDS = {"s", "so", "o", "no", "n", "ne", "e", "se"};
    /** French display names, same index order as {@link #WORDS}. */
    private static final String[] NAMES = {"Sud", "Sud-Ouest", "Ouest", "Nord-Ouest",
            "Nord", "Nord-Est", "Est", "Sud-Est"};
    /** English synonyms accepted by the parser (s sw w nw n ne e se). */
    private static final String[] EN = {"s", "sw", "w", "nw", "n", "ne", "e", "se"};

    /** Wrap a yaw into [0,360) (positive modulo; NaN/inf -> 0). */
    public static float norm(float yaw) {
        if (!Float.isFinite(yaw)) return 0f;
        // Java % keeps the sign of the dividend: -90 % 360 is -90, shifted here to 270.
        float y = yaw % 360f;
        if (y < 0f) y += 360f;
        // float % can round UP to exactly the modulus (tiny negative + 360 == 360 in float); fold it back
        // into range so the [0,360) invariant holds.
        return y >= 360f ? 0f : y;
    }

    /** Snap to the nearest compass step (rounds to nearest, ties up). */
    public static float snap(float yaw) {
        // Example: 100 / 45 = 2.22 rounds to 2, giving 90; 337.5 rounds up to 360, which wraps to
        // 0.
        return norm(Math.round(norm(yaw) / STEP) * STEP);
    }

    /** One compass notch of rotation (+ = droite, - = gauche), stays on the 8 positions. */
    public static float turn(float yaw, int dir) {
        // Snapping first keeps the result on the compass: 100 turns right to 135, not 145.
        return norm(snap(yaw) + (dir > 0 ? STEP : -STEP));
    }

    /**
     * The Minecraft yaw that makes +Z aim at (tx,tz) from (fx,fz), rounded to a whole degree. When the
     * target is (almost) on top of the anchor the direction is undefined, so we return {@code fallback}.
     */
    public static float toward(double fx, double fz, double tx, double tz, float fallback) {
        double dx = tx - fx, dz = tz - fz;
        if (dx * dx + dz * dz < 1e-4) return norm(fallback); // degenerate: on the spot, keep facing
        // This argument order makes +Z yaw 0 and -X yaw 90, e.g. dx=-5, dz=0 gives 90.
        double rad = Math.atan2(-dx, dz);
        return norm((float) Math.round(Math.toDegrees(rad)));
    }

    /**
     * Parse a facing word into a yaw (degrees). Accepts compass words (s so o no n ne e se), English
     * synonyms (sw/w/nw), French names, relative left/right, +/- degree deltas, or a raw degree value.
     * Returns NaN for anything unparseable.
     * @param current the NPC's current yaw (reference for relative rotations).
     */
    public static float parse(String word, float current) {
        if (word == null) return Float.NaN;
        String raw = word.trim().toLowerCase(java.util.Locale.ROOT);
        if (raw.endsWith("\u00b0")) raw = raw.substring(0, raw.length() - 1);
        boolean rel = raw.startsWith("+") || raw.startsWith("-");
        // Hyphens and underscores are dropped for matching, so "nord-est" and "nord_est" both
        // match Nord-Est.
        String key = raw.replace("-", "").replace("_", "");
        // Compass words are absolute directions, not rotations of the current facing.
        if (!rel) {
            for (int i = 0; i < WORDS.length; i++) {
                if (WORDS[i].equals(key) || EN[i].equals(key) || NAMES[i].toLowerCase(Locale.ROOT).replace("-", "").equals(key))
                    return i * STEP;
            }
            if (key.equals("droite") || key.equals("right")) return turn(current, 1);
            if (key.equals("gauche") || key.equals("left")) return turn(current, -1);
        }
        try {
            // Parses raw rather than key so a leading '-' survives; "+20" with current 350 gives
            // 370, normalised to 10.
            float v = Float.parseFloat(raw);
            if (!Float.isFinite(v) || Math.abs(v) > 100_000f) return Float.NaN; // overflow/INF/NaN can't poison yaw
            return norm(rel ? current + v : v);
        } catch (NumberFormatException e) {
            return Float.NaN;
        }
    }

    /** Friendly label for a yaw, snapped onto the 45 deg compass ("Nord-Est"); flags an off-compass yaw with a
        leading {@code ~} — the real degree is surfaced by {@link #label}. */
    public static String name(float yaw) {
        float y = norm(yaw);
        // & 7 folds index 8 back to 0, e.g. 350 / 45 rounds to 8, labelled Sud.
        int i = Math.round(y / STEP) & 7;
        // The upper bound skips yaws just below 360 that snap to 0, e.g. 359.8 is not tagged.
        String tag = Math.abs(y - snap(y)) > 0.5f && Math.abs(y - snap(y)) < 359.5f ? "~" : "";
        return tag + NAMES[i];
    }

    /** Label with the precise yaw too, e.g. "Nord-Est (225\u00b0)". */
    public static String label(float yaw) {
        // Math.round can give 360 (e.g. 359.7), which % 360 shows as 0.
        return name(yaw) + " (" + Math.round(norm(yaw)) % 360 + "\u00b0)";
    }
}

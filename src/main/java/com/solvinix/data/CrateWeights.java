package com.solvinix.data;

/**
 * Server-wide rarity weights for the crates. It is a repartition, not five unrelated
 * probabilities: values are normalized by their total, so 1/1/1/1/1 means 20% each,
 * and only ratios matter.
 */
public final class CrateWeights {
    private CrateWeights() {}

    /** Default rates: Commun 45, Peu Commun 30, Rare 15, Épique 7, Légendaire 3. */
    public static final double[] DEFAULT = {45, 30, 15, 7, 3};

    /**
     * The array is only ever replaced, never written in place, so readers of the volatile field
     * always see one complete row.
     */
    private static volatile double[] weights = DEFAULT.clone();

    public static double weight(ArmorSkins.Rarity r) {
        // Indexed by ordinal: every row has DEFAULT.length entries, one per rarity.
        return r == null ? 0 : weights[r.ordinal()];
    }

    /**
     * Returns a copy, so callers cannot alter the live row.
     */
    public static double[] get() { return weights.clone(); }

    /** Apply one complete weight row atomically. Rejects a partial, malformed,
     *  negative or all-zero table instead of resetting omitted rarities to zero. */
    public static boolean set(double[] w) {
        var clean = sanitize(w);
        if (clean == null) return false;
        weights = clean;
        return true;
    }

    /** A copy of {@code w} when it has the right length, no NaN/Inf, no negative value
     *  and a positive total; null otherwise. */
    public static double[] sanitize(double[] w) {
        if (w == null || w.length != DEFAULT.length) return null;
        double total = 0;
        var out = new double[w.length];
        for (int i = 0; i < w.length; i++) {
            // One bad entry rejects the whole row, so nothing is ever partly applied.
            if (!Double.isFinite(w[i]) || w[i] < 0) return null;
            out[i] = w[i];
            total += w[i];
        }
        return total > 0 ? out : null;
    }

    /** Reset to the default weights. */
    public static void reset() { weights = DEFAULT.clone(); }
}

package com.solvinix.data;

public final class TravelMilestones {
    public static final int COUNT = 5;
    /** En dessous de ce nombre de lieux, aucun palier ni cadeau. */
    public static final int MIN_POOL = 8;

    private TravelMilestones() {
    }

    /** Noms et badges des paliers, du premier au dernier. */
    public static final String[] NAMES = {"Voyageur", "Explorateur", "Globe-trotteur", "Cartographe", "Tour du monde"};
    public static final String[] BADGES = {"carnet_voyageur", "carnet_explorateur", "carnet_globe_trotteur",
            "carnet_cartographe", "carnet_tour_du_monde"};
    /** Trois premiers paliers pour un monde de REF_POOL lieux, réduits au prorata en dessous. */
    private static final int[] BASE = {10, 20, 35};
    private static final int REF_POOL = 40;
    /** Écart minimal entre deux paliers. */
    private static final int GAP = 3;
    private static final int AFTER_GIFT = 4;

    /**
     * Below 8 places there is no gift. Otherwise the size is pool/6 clamped to 1..3, so 8 gives 1
     * and 20 gives 3.
     */
    public static int giftSize(int pool) {
        if (pool < MIN_POOL) return 0;
        return Math.max(1, Math.min(3, pool / 6));
    }

    /** Remplit out avec les seuils des cinq paliers ; -1 pour un palier absent. */
    public static void thresholds(int total, int[] out) {
        for (int i = 0; i < COUNT; i++) {
            out[i] = -1;
        }
        if (total < MIN_POOL) return;
        double scale = Math.min(1.0, total / (double) REF_POOL);
        // Starting prev here forces the first threshold to be at least giftSize + AFTER_GIFT.
        int prev = giftSize(total) + AFTER_GIFT - GAP;
        for (int i = 0; i < BASE.length; i++) {
            int t = Math.max((int) Math.round(BASE[i] * scale), prev + GAP);
            // The loop stops at the first base milestone that would reach total, so the later base
            // milestones stay -1.
            if (t >= total) break;
            out[i] = t;
            prev = t;
        }
        // Cartographe aux trois quarts, s'il reste assez de marge
        int carto = (int) Math.round(total * 0.75);
        if (carto >= prev + GAP + 2 && carto < total) {
            out[3] = carto;
            prev = carto;
        }
        // Every kept threshold is below total, so this always holds and the last milestone is the
        // whole pool.
        if (total >= prev + 1) {
            out[4] = total;
        }
    }

    /** Prochain palier non atteint, -1 si aucun. */
    public static int next(int count, int[] th) {
        for (int i = 0; i < COUNT; i++) {
            // The th[i] > 0 test skips absent milestones marked -1.
            if (th[i] > 0 && count < th[i]) return i;
        }
        return -1;
    }

    /** Dernier palier atteint, -1 si aucun. */
    public static int reached(int count, int[] th) {
        int r = -1;
        for (int i = 0; i < COUNT; i++) {
            if (th[i] > 0 && count >= th[i]) r = i;
        }
        return r;
    }

    /** Seuil du palier précédent existant, 0 si aucun. */
    public static int previous(int index, int[] th) {
        for (int i = index - 1; i >= 0; i--) {
            if (th[i] > 0) return th[i];
        }
        return 0;
    }
}

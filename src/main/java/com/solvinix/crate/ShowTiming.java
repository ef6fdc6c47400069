package com.solvinix.crate;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class ShowTiming {

    private ShowTiming() {}

    public static final int MODE_BAND = 0;
    public static final int MODE_VOTE = 1;

    public static final float HOLD     = 3.0f;   // affichage du resultat avant le fondu
    public static final float FADE     = 0.5f;   // fondu de sortie
    public static final float DUP_EXTRA = 2.5f;
    public static final float PRIZE    = 8.0f;

    public static final float VOTE_BURST  = 1.43f;
    public static final float VOTE_REVEAL = 4.0299997f; // instant du resultat en mode vote

    /**
     * 4.0299997 * 20 = 80.599994. That is rounded up to 81 ticks, plus 4, giving 85.
     */
    public static final int VOTE_REVEAL_TICKS = (int) Math.ceil(VOTE_REVEAL * 20f) + 4;

    public static final int   GAP_TICKS   = 6;    // ecart entre deux shows sur une meme lane
    public static final int   LANES       = 2;    // lanes par cle
    public static final int   WAIT_PER_LANE = 1;  // attente max, en duree de show (+ ecart)
    public static final int   MAX_VISIBLE = 4;
    public static final float LANE_HEIGHT = 4f;

    /** categorie de caisse : 0 = vote, 1 = defaut, 2 = cosmetiques, 3 = elite, 4 = prestige. */
    public static int category(String crateId) {
        // A null id gets the default category 1, the same as any id not listed.
        if (crateId == null) return 1;
        return switch (crateId) {
            case "vote" -> 0;
            case "caisse_montures", "caisse_cosmetiques",
                 "caisse_emotes", "caisse_emotes_danses", "caisse_emotes_duos",
                 "caisse_emotes_poses", "caisse_emotes_groupe" -> 2;
            case "elite", "compagnon_elite", "arme_elite" -> 3;
            case "caisse_prestige" -> 4;
            default -> 1;
        };
    }

    /** duree de la phase d'anticipation avant le resultat. */
    public static float antic(String crateId) { return 1.2f + 0.25f * category(crateId); }

    /** instant ou le resultat est revele. */
    public static float reveal(String crateId, int mode) {
        // Outside vote mode the reveal comes 0.05 s after RollStrip.stop of the anticipation time.
        // That time grows by 0.25 s per category, from 1.2 s for vote to 2.2 s for prestige.
        return mode == MODE_VOTE ? VOTE_REVEAL : RollStrip.stop(antic(crateId)) + 0.05f;
    }

    /** temps de fin du show. */
    public static float end(String crateId, int mode) {
        // Every show ends HOLD + FADE = 3.5 s after its reveal. In vote mode that is 4.03 + 3.5 =
        // 7.53 s.
        return reveal(crateId, mode) + HOLD + FADE;
    }

    public static int durationTicks(String crateId, int mode) {
        // Converted at 20 ticks per second and rounded up, so 7.53 s gives ceil(150.6) = 151
        // ticks.
        return (int) Math.ceil(end(crateId, mode) * 20f);
    }

    /** duree totale en ticks, avec un delai supplementaire (ignore s'il est negatif). */
    public static int durationTicks(String crateId, int mode, float extraSeconds) {
        return (int) Math.ceil((end(crateId, mode) + Math.max(0f, extraSeconds)) * 20f);
    }

    /** un creneau : lane attribuee et tick de depart. */
    public record Slot(int lane, long startTick) {}

    /**
     * repartit les shows d'une meme cle sur LANES lanes, avec GAP_TICKS entre deux shows.
     */
    public static final class Lanes {
        static final int MAX_CRATES = 256;

        private final Map<String, long[]> busy = new HashMap<>();

        /**
         * reserve une lane pour un show de duration ticks ; null si l'attente serait trop longue.
         */
        public Slot schedule(String key, long now, int duration) {
            // Pruning runs before the lookup, so the key being scheduled may have been dropped and
            // is then recreated with all lanes free.
            prune(now);
            // Long.MIN_VALUE marks a lane that was never used, so it counts as free at any tick.
            long[] free = busy.computeIfAbsent(key, k -> { long[] a = new long[LANES]; Arrays.fill(a, Long.MIN_VALUE); return a; });
            int best = -1;
            for (int i = 0; i < free.length && best < 0; i++) if (free[i] <= now) best = i; // premiere lane libre
            if (best < 0) { // toutes occupees : celle qui se libere le plus tot
                best = 0; for (int i = 1; i < free.length; i++) if (free[i] < free[best]) best = i;
            }
            long start = Math.max(now, free[best]);
            long latency = start - now;
            // With WAIT_PER_LANE = 1 a show waits at most its own duration plus the gap. For 151
            // ticks that is 157 ticks; past that nothing is reserved.
            if (latency > (long) WAIT_PER_LANE * (duration + GAP_TICKS)) return null; // trop long a attendre
            // The lane stays taken GAP_TICKS after the show ends, so the next show on it starts 6
            // ticks later.
            free[best] = start + duration + GAP_TICKS;
            return new Slot(best, start);
        }

        /** a partir de 128 cles, retire les cles inactives ; vide tout si la limite reste atteinte. */
        private void prune(long now) {
            if (busy.size() < 128) return;
            Iterator<long[]> it = busy.values().iterator();
            while (it.hasNext()) {
                boolean idle = true;
                for (long f : it.next()) if (f > now) { idle = false; break; }
                if (idle) it.remove();
            }
            // If active keys alone still reach MAX_CRATES, every key is dropped, busy lanes
            // included, so later shows may overlap running ones.
            if (busy.size() >= MAX_CRATES) busy.clear();
        }

        public void clear() { busy.clear(); }

        public int size() { return busy.size(); }
    }

    /**
     * garde dans out les indices des max plus petites valeurs de d2 parmi les n premieres ;
     * renvoie leur nombre.
     */
    public static int nearest(double[] d2, int n, int max, int[] out) {
        // out needs room for max entries and n must not exceed d2.length. The result is min(n,
        // max), and each replacement rescans the kept set, so the cost is about n * max
        // comparisons.
        int k = 0;
        for (int i = 0; i < n; i++) {
            // The first max indices are taken as they come. After that an index replaces the
            // largest kept value only if it is strictly smaller, so on ties the earlier index
            // stays.
            if (k < max) out[k++] = i;
            else {
                int worst = 0;
                for (int j = 1; j < k; j++) if (d2[out[j]] > d2[out[worst]]) worst = j;
                if (d2[i] < d2[out[worst]]) out[worst] = i;
            }
        }
        return k;
    }
}

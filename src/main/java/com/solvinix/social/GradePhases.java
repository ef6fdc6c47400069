package com.solvinix.social;

import com.solvinix.Ranks;
import com.solvinix.config.GradeLoader;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.RanksDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Cache of offline players' grade phases, read from their player files.
 */
public final class GradePhases {
    /** Ten minutes. */
    public static final long CACHE_MS = 10 * 60 * 1000L;
    /**
     * When the map holds more than CAP entries it is emptied whole, not trimmed. At 2048 entries a
     * put still succeeds, giving 2049, and the next put clears first.
     */
    private static final int CAP = 2048;

    private GradePhases() {}

    private record CachedPhase(int phase, long at) {}

    private static final Map<UUID, CachedPhase> OFFLINE = new HashMap<>();

    /** Phase of a player: live data when online, otherwise the cached phase or
     *  a reread of the player file. 0 on anything we cannot resolve. */
    public static int phaseOf(UUID player) {
        GradeLoader loader = Ranks.getGradeLoader();
        RanksDatabase db = Ranks.getDatabase();
        if (player == null || loader == null || db == null || loader.getGradeCount() == 0) {
            return 0;
        }
        PlayerRankData d = db.get(player);
        if (d != null) {
            // Online players always read live data and never touch the cache.
            return loader.getGrade(d.getGradeIndex()).phase();
        }
        CachedPhase c = OFFLINE.get(player);
        // A cached phase is returned whatever its age. Only stale() looks at the stamp.
        return c != null ? c.phase() : reread(player);
    }

    /** Always re-reads the player file. 0 for anyone with no record, real or not. */
    public static int reread(UUID player) {
        GradeLoader loader = Ranks.getGradeLoader();
        RanksDatabase db = Ranks.getDatabase();
        if (player == null || loader == null || db == null || loader.getGradeCount() == 0) {
            return 0;
        }
        PlayerRankData off = db.loadOffline(player);
        // A missing record is cached as phase 0 as well, so repeated misses do not reread the
        // file.
        int phase = off != null ? loader.getGrade(off.getGradeIndex()).phase() : 0;
        if (OFFLINE.size() > CAP) {
            OFFLINE.clear();
        }
        OFFLINE.put(player, new CachedPhase(phase, System.currentTimeMillis()));
        return phase;
    }

    /** Cached phase with no disk touch, null when nothing is cached. */
    public static Integer cached(UUID player) {
        CachedPhase c = player != null ? OFFLINE.get(player) : null;
        return c != null ? c.phase() : null;
    }

    /**
     * Seeds the cache from a phase the caller already holds.
     * Unchanged phases keep their original stamp, so the TTL still wins.
     */
    public static void remember(UUID player, int phase) {
        if (player == null) {
            return;
        }
        CachedPhase c = OFFLINE.get(player);
        if (c != null && c.phase() == phase) {
            return;
        }
        if (OFFLINE.size() > CAP) {
            OFFLINE.clear();
        }
        OFFLINE.put(player, new CachedPhase(phase, System.currentTimeMillis()));
    }

    /** Drops the cached phase of a player. */
    public static void forget(UUID player) {
        if (player != null) {
            OFFLINE.remove(player);
        }
    }

    /** Cheap probe, true when nothing is cached. */
    public static boolean isEmpty() {
        return OFFLINE.isEmpty();
    }

    /** Up to {@code max} ids whose cached phase has outlived {@link #CACHE_MS}.
     *  Back-dated or future stamps read as stale. */
    public static List<UUID> stale(int max) {
        if (OFFLINE.isEmpty() || max <= 0) {
            return List.of();
        }
        long now = System.currentTimeMillis();
        List<UUID> out = null; // allocated only once a stale entry is found
        for (Map.Entry<UUID, CachedPhase> e : OFFLINE.entrySet()) {
            // CACHE_MS is 600000. An entry exactly 600000 ms old is stale, and a negative age
            // means the stamp lies in the future.
            long age = now - e.getValue().at();
            if (age >= 0 && age < CACHE_MS) {
                continue;
            }
            if (out == null) {
                // Sized for the most ids this call can return.
                out = new ArrayList<>(max);
            }
            out.add(e.getKey());
            if (out.size() >= max) {
                break;
            }
        }
        return out == null ? List.of() : out;
    }

    public static void clear() {
        OFFLINE.clear();
    }
}

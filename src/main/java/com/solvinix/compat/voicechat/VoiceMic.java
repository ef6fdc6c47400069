package com.solvinix.compat.voicechat;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** When each player last sent a microphone packet (Simple Voice Chat). Timestamps only, no
 * audio. Reads as "unknown" (0) for players never heard from, and always without the mod. */
public final class VoiceMic {
    private VoiceMic() {}

    /**
     * One cell per player, reused so later updates only set a long.
     */
    private static final ConcurrentHashMap<UUID, AtomicLong> LAST = new ConcurrentHashMap<>();

    static void note(UUID player) {
        if (player == null) {
            return;
        }
        // A plain get on the usual path. computeIfAbsent makes racing first notes share one cell.
        AtomicLong cell = LAST.get(player);
        if (cell == null) {
            cell = LAST.computeIfAbsent(player, unused -> new AtomicLong());
        }
        // Wall-clock time, so compare it with System.currentTimeMillis, not nanoTime.
        cell.set(System.currentTimeMillis());
    }

    /**
     * After removal, lastMicMs reads 0 again, as for a player never heard from.
     */
    static void remove(UUID player) {
        if (player != null) {
            LAST.remove(player);
        }
    }

    /** Forgets every player. */
    static void clear() {
        LAST.clear();
    }

    /** Wall-clock timestamp of the last microphone packet the player sent, or 0 if we have
     * never heard from them. */
    public static long lastMicMs(UUID player) {
        // Null reads as unknown, the same as a player never heard from.
        if (player == null) {
            return 0L;
        }
        AtomicLong cell = LAST.get(player);
        return cell == null ? 0L : cell.get();
    }
}

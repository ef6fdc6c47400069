package com.solvinix.compat.voicechat;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Client-side tracking of pocket music received through Simple Voice Chat.
 * A source is only accepted when its channel id matches the music channel
 * derived from the entity that plays it.
 */
public final class PocketMusicClient {
    /** Cap on tracked channels; beyond it the stalest one is dropped. */
    public static final int MAX_SOURCES = 64;

    private PocketMusicClient() {
    }

    private static final class Source {
        volatile UUID entity;
        volatile long lastAudibleMs;
        volatile long seenMs;
        volatile float level;
        /** Smoothed loudness: fast rise, slow fall. */
        volatile float envelope;
    }

    private static final ConcurrentHashMap<UUID, Source> SOURCES
            = new ConcurrentHashMap<>();

    /** Records an audio packet of an entity channel; unknown channels need audio and the expected id. */
    static void packet(UUID channel, UUID entity, short[] audio, long now) {
        // Channels with a null channel or entity are ignored.
        if (channel == null || entity == null) return;

        Source s = SOURCES.get(channel);
        if (s == null) {
            if (audio == null || audio.length == 0) return;  // an end for a channel never tracked
            // Only the reserved music channel of this entity is tracked.
            if (!channel.equals(musicChannel(entity))) return;

            // Evicting first keeps the count from growing past MAX_SOURCES on each insert.
            if (SOURCES.size() >= MAX_SOURCES) dropStalest();
            s = SOURCES.computeIfAbsent(channel, k -> new Source());
        }

        // The entity is rewritten on every packet, so it follows the latest sender.
        s.entity = entity;
        s.seenMs = now;
        float lvl = audio == null || audio.length == 0 ? 0f : levelOf(audio);
        // Silent or ending packets leave lastAudibleMs and level untouched but still pull the
        // envelope down.
        if (lvl > 0f) {
            s.lastAudibleMs = now;
            s.level = lvl;
        }
        // Envelope follows rises quickly and falls slowly.
        float env = s.envelope;
        // Example: with envelope 0.2, a level of 0.8 gives 0.5. With envelope 0.5, a level of 0
        // gives 0.45.
        s.envelope = env + (lvl - env) * (lvl > env ? 0.5f : 0.1f);
    }

    /** The music channel id derived from an entity id. */
    public static UUID musicChannel(UUID entity) {
        // A name-based UUID, so the same entity always yields the same channel.
        return UUID.nameUUIDFromBytes(("createpad:music:" + entity).getBytes(StandardCharsets.UTF_8));
    }

    private static float levelOf(short[] audio) {
        long sum = 0;
        // Each square is at most 2^30, so the sum is accumulated in a long.
        for (short v : audio) sum += (long) v * v;
        if (sum == 0L) return 0f;
        double rms = Math.sqrt((double) sum / audio.length) / 32768.0;
        double db = 20.0 * Math.log10(Math.max(rms, 1.0e-9));
        // Level in dBFS mapped from -60 dB .. 0 dB onto 0.001 .. 1.
        return (float) Math.max(0.001, Math.min(1.0, (db + 60.0) / 60.0));
    }

    private static void dropStalest() {
        // The channel with the smallest seenMs is removed; an empty map removes nothing.
        UUID worst = null;
        long oldest = Long.MAX_VALUE;
        for (Map.Entry<UUID, Source> e : SOURCES.entrySet()) {
            long seen = e.getValue().seenMs;
            if (seen < oldest) {
                oldest = seen;
                worst = e.getKey();
            }
        }
        if (worst != null) SOURCES.remove(worst);
    }

    public static void clear() {
        SOURCES.clear();
    }

    /** Highest envelope among this entity's channels audible within the window. */
    public static float level(UUID entity, long withinMs) {
        if (entity == null) return 0f;
        long now = System.currentTimeMillis();
        float best = 0f;
        for (Source s : SOURCES.values()) {
            // A never-audible source has lastAudibleMs 0 and falls outside any normal window.
            if (entity.equals(s.entity) && now - s.lastAudibleMs <= withinMs) best = Math.max(best, s.envelope);
        }
        return best;
    }

    /** Whether audible music from this entity arrived within the window. */
    public static boolean heard(UUID entity, long withinMs) {
        if (entity == null) return false;
        long now = System.currentTimeMillis();
        for (Source s : SOURCES.values()) {
            if (entity.equals(s.entity) && s.lastAudibleMs > 0L && now - s.lastAudibleMs <= withinMs) return true;
        }
        return false;
    }

    /**
     * Fills a caller-owned buffer with the entities heard within the window
     * and returns how many were written.
     */
    public static int heardEntities(UUID[] out, long withinMs) {
        if (out == null || out.length == 0) return 0;
        long now = System.currentTimeMillis();
        int n = 0;
        for (Source s : SOURCES.values()) {
            // Once the buffer is full, the remaining entities are left out; the order follows map
            // iteration.
            if (n >= out.length) break;
            UUID e = s.entity;
            if (e == null || s.lastAudibleMs <= 0L || now - s.lastAudibleMs > withinMs) continue;
            out[n++] = e;
        }
        return n;
    }

    /** Number of tracked channels. */
    public static int size() {
        return SOURCES.size();
    }
}

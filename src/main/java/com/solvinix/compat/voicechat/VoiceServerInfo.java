package com.solvinix.compat.voicechat;

import java.util.UUID;
import java.util.function.Predicate;

/**
 * Gives the social side access to voice presence without importing the voice
 * mod's API: set whenever the voice server starts and stops, that keeps it
 * runnable without the voice mod installed.
 */
public final class VoiceServerInfo {
    private VoiceServerInfo() {}

    /**
     * Volatile so readers on any thread see the latest set or clear.
     */
    private static volatile Predicate<UUID> hasVoice;

    static void set(Predicate<UUID> predicate) {
        hasVoice = predicate;
    }

    /**
     * True only between the voice server's start and stop.
     */
    public static boolean available() {
        return hasVoice != null;
    }

    /**
     * Null while unavailable. Read it once and check the result for null, because it can change
     * between this call and available().
     */
    public static Predicate<UUID> hasVoice() {
        return hasVoice;
    }
}

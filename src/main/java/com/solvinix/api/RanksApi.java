package com.solvinix.api;

/**
 * Public compatibility handshake for code that runs alongside the Ranks addon.
 *
 * <p>Calling any other Ranks API while {@link #available()} is still
 * {@code false} behaves the same as having no Ranks installed.</p>
 */
public final class RanksApi {

    /**
     * The integration version of this jar's {@code com.solvinix.api}.
     */
    public static final int VERSION = 9;

    /**
     * Volatile, so a markReady() on one thread is seen by available() on every other thread
     * without locking. Nothing here ever sets it back to false.
     */
    private static volatile boolean ready = false;

    private RanksApi() {}

    /** API revision this build ships (see {@link #VERSION}). */
    public static int version() { return VERSION; }

    /** True once {@link #markReady()} has been called. */
    public static boolean available() { return ready; }

    /** Marks the API as ready. Not for API consumers. */
    public static void markReady() { ready = true; }
}

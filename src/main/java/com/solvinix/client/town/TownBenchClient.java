package com.solvinix.client.town;

import com.solvinix.town.sim.WalkGrid;

/** Client-side seam for an external bench driver. Pure observation, never
 *  required for the client to run: {@link #ON} is a volatile flag that is
 *  true only while hooks are installed. */
public final class TownBenchClient {

    private TownBenchClient() {}

    public interface Hooks {
        /** One completed town-scene frame: counts plus nanosecond timings. */
        default void frame(int townCount, int deckCount, int drawn, int floees,
                           long renderNs, long emitNs, long itemNs, long uiNs) {}

        /** Duration of one client tick, in nanoseconds. */
        default void tickNanos(long ns) {}

        /** Grid digest; 0 = not tracked. */
        default long gridCrc(WalkGrid g) { return 0L; }
    }

    /**
     * Every method is a default, so calling H without checking ON does nothing.
     */
    public static final Hooks NONE = new Hooks() {};
    public static volatile boolean ON;
    public static volatile Hooks H = NONE;

    /**
     * Writes H before ON, so a reader that sees ON true through the volatile read also sees the
     * installed hooks. Passing null restores NONE and clears ON.
     */
    public static synchronized void install(Hooks h) {
        H = h == null ? NONE : h;
        ON = h != null;
    }
}

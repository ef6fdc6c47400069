package com.solvinix.client.town;

import net.minecraft.Util;

/** Town-scene game clock, anchored to server ticks.
 *
 *  Pace is a proportional error filter on an internal ESTIMATE:
 *   - estimate advances exactly one tick per running client tick;
 *   - step = max(0, 1 + 0.1*(estimate - clock));
 *   - |estimate - clock| > HARD_RESYNC -> snap clock to estimate, the single
 *     discontinuity. */
public final class TownClock {

    /** Hard resync threshold: beyond this, the clock jumps once. */
    private static final double HARD_RESYNC = 40.0;

    private static boolean synced;
    private static double clock;
    private static double step;      // clock delta applied by the last tick()
    private static double estimate;
    private static double lastFrame;
    /** Ms stamp of the last server feed (0 until the first one):
     *  level time may only anchor the estimate OUTSIDE this window. */
    private static long lastServerFeed;
    /** Level-feed anchoring window (ms): within it the server feed is truth. */
    private static final long LEVEL_ANCHOR_MS = 3000L;

    private TownClock() {}

    /** Server anchor. */
    static void onServerTick(long serverTick) {
        lastServerFeed = Util.getMillis();
        feed(serverTick);
    }

    /** Fallback anchor from the level's game time, consumed only when not
     *  synced or outside the server-feed window. */
    static void onLevelTime(long gameTime) {
        // Within 3000 ms of a server feed, level time is ignored. Before the first sync, it always
        // anchors.
        if (synced && Util.getMillis() - lastServerFeed < LEVEL_ANCHOR_MS)
            return;
        feed(gameTime);
    }

    private static void feed(long serverTick) {
        // Only the estimate moves here. Unless the gap exceeds HARD_RESYNC, tick() closes it
        // gradually rather than jumping the clock.
        estimate = serverTick;
        if (!synced) {
            synced = true;
            clock = serverTick;
            lastFrame = clock;
            step = 0;
            return;
        }
        if (Math.abs(estimate - clock) > HARD_RESYNC) {
            clock = estimate;
            lastFrame = clock;
            step = 0;
        }
    }

    /** One client tick; running=false freezes. */
    static void tick(boolean running) {
        // A zero step makes frame() hold still at the clock while frozen or unsynced.
        if (!synced || !running) { step = 0; return; }
        estimate += 1.0;
        double err = estimate - clock;
        if (Math.abs(err) > HARD_RESYNC) {
            clock = estimate;
            lastFrame = clock;
            step = 0;
            return;
        }
        // Proportional pace correction (gain 0.1), never negative.
        step = Math.max(0, 1.0 + 0.1 * err);
        clock += step;
    }

    /** False until the first anchor. */
    public static boolean synced() { return synced; }

    /** Current continuous clock (ticks). */
    public static double now() { return clock; }

    /** Smooth time for one render frame: interpolates from the previous tick's
     *  clock to this tick's result by partial. Small backward steps clamp at
     *  the last returned value; a HARD_RESYNC-scale jump lands instantly.
     *  Call once per frame (mutates the floor). */
    public static double frame(float partial) {
        // Example: clock 100, step 1.5, partial 0.5 gives 99.25, between the previous tick's 98.5
        // and 100.
        double v = clock - step + step * partial;
        // Backward moves smaller than HARD_RESYNC are clamped, so frames never rewind. Larger ones
        // pass through as a resync.
        if (v < lastFrame && lastFrame - v < HARD_RESYNC) v = lastFrame;
        lastFrame = v;
        return v;
    }

    static void clear() {
        // With synced false, the next feed snaps the clock instead of filtering toward the old
        // server's time.
        synced = false;
        lastFrame = 0;
        step = 0;
        estimate = 0;
        clock = 0;
        lastServerFeed = 0;
    }
}

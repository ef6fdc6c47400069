package com.solvinix.client.gesture;

import com.solvinix.client.AfkClient;
import com.solvinix.config.RanksClientConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;

/**
 * Add-ons to the seated idle pose: a doze for AFK players and an occasional stretch, sampled from the
 * {@code ctx_assis_etirement} clip and blended onto the live seated pose.
 */
public final class ContextOverlay {

    private ContextOverlay() {}

    private static final String SEAT_IDLE = "assis_idle";
    private static final String STRETCH = "ctx_assis_etirement";

    /** Stretch cadence: seated avatars stretch every {@value STRETCH_MIN} + [0,{@value STRETCH_SPREAD}]
     *  ticks, staggered per player. */
    private static final int STRETCH_MIN = 800;

    private static final int STRETCH_SPREAD = 600;
    private static final int STRETCH_EASE = 8;

    /** Per-frame blend scratch (render thread): the stretch clip's own sample. Packed like the poses. */
    private static final float[] SCRATCH = new float[84];

    /**
     * Seated-pose add-on: dozing while the player is AFK, and the occasional stretch. Only applies to
     * the seated idle clip; other players are affected only when the config shows them.
     */
    public static void applySeated(AbstractClientPlayer player, GestureClip clip, long clipStart, float partial,
                                   float[] pose) {
        if (!SEAT_IDLE.equals(clip.id)) {
            return;
        }
        if (player != Minecraft.getInstance().player && !RanksClientConfig.contextShowOthers()) {
            return;
        }
        ContextLayer cl = ContextClient.layer(player);
        if (cl == null) {
            return;
        }
        double t = GestureClock.at(partial);
        long since = AfkClient.afkSince(player.getUUID());
        // Long.MIN_VALUE means the player is not AFK.
        if (since != Long.MIN_VALUE) {
            doze(pose, t, since);
        }
        // Stretch: once per cadence window, faded in/out at the window edges.
        GestureClip stretch = GestureLibrary.get(STRETCH);
        if (stretch == null) {
            return;
        }
        long stretchAt = nextStretch(cl, player, clipStart, (long) Math.floor(t), stretch.duration);
        float elapsed = (float) (t - stretchAt);
        if (elapsed < 0 || elapsed >= stretch.duration) {
            return;
        }
        // Trapezoid weight: the stretch eases in over the first 8 ticks and out over the last 8. A
        // clip shorter than 16 ticks never reaches full weight.
        float weight = Mth.clamp(elapsed / STRETCH_EASE, 0, 1)
                * Mth.clamp((stretch.duration - elapsed) / STRETCH_EASE, 0, 1);
        weight = GestureEasing.inOutSine(weight);
        stretch.sample(0, stretch.clipTime(elapsed), SCRATCH);
        blend(pose, SCRATCH, weight);
    }

    /**
     * Start of the current stretch window: the i-th window starts at
     * {@code clipStart + Σ interval(seed, k)}, restarting whenever the seat clip restarts. Advances at
     * most 64 windows per call.
     */
    private static long nextStretch(ContextLayer cl, AbstractClientPlayer player, long clipStart, long now,
                                    int stretchLen) {
        int seed = player.getUUID().hashCode();
        // A new seat-clip start resets the window sequence, so the stretch schedule restarts with
        // the seat clip.
        if (cl.seatStart != clipStart) {
            cl.seatStart = clipStart;
            cl.stretchIdx = 0;
            cl.stretchAt = clipStart + interval(seed, 0);
        }
        // A window advances only after its stretch has fully played. The 64-step guard bounds
        // catch-up after long gaps, and any remaining windows are caught up on later calls.
        for (int guard = 0; now >= cl.stretchAt + stretchLen && guard++ < 64; ) {
            cl.stretchIdx++;
            cl.stretchAt += interval(seed, cl.stretchIdx);
        }
        return cl.stretchAt;
    }

    /** Stretch interval: STRETCH_MIN plus up to STRETCH_SPREAD ticks from a per-player integer hash. */
    private static int interval(int seed, int k) {
        // The result depends only on the UUID hash and the window index, so every client derives
        // the same schedule for a player.
        int h = seed ^ (k * -1640531527);
        h ^= h >>> 16;
        h *= -2048144789; // 0x85ebca6b
        h ^= h >>> 13;
        // floorMod keeps the spread in [0, 600] even for a negative h, so intervals run from 800
        // to 1400 ticks.
        return STRETCH_MIN + Math.floorMod(h, STRETCH_SPREAD + 1);
    }

    /**
     * Dozing: a slow sag on a 160-tick cycle with a short jolt near its end, ramped in over 120 ticks
     * after the player went AFK.
     */
    private static void doze(float[] pose, double t, long since) {
        float ramp = (float) Mth.clamp((t - since) / 120.0, 0, 1);
        if (ramp <= 0) {
            return;
        }
        // The cycle position runs from 0 to 1. The jolt window 0.82 to 0.90 covers roughly ticks
        // 131 to 144 of each 160-tick cycle.
        float u = (float) ((t % 160.0) / 160.0);
        float sink = 0.85f + 0.15f * Mth.sin(u * (Mth.TWO_PI));
        float jolt = u > 0.82f && u < 0.90f ? Mth.sin((u - 0.82f) / 0.08f * Mth.PI) : 0;
        // Before the ramp, the sag ranges from 0.7 to 1.0, and the jolt pulls it down by up to
        // 0.6.
        float d = ramp * (sink - 0.6f * jolt);
        pose[GestureClip.idx(2, 4)] += 18.0f * d;
        pose[GestureClip.idx(1, 7)] += 5.0f * d;
        pose[GestureClip.idx(1, 4)] += 2.0f * d;
    }

    /**
     * Blend of {@code over} onto {@code base} at weight {@code w}: each arm's elbow length/angle pair is
     * interpolated as one 2-D vector, every other channel lerps directly.
     */
    static void blend(float[] base, float[] over, float w) {
        if (w <= 0) {
            return;
        }
        for (int arm = 3; arm <= 4; arm++) {
            int lengthIdx = GestureClip.idx(arm, 7);
            int angleIdx = GestureClip.idx(arm, 8);
            float angle0 = base[angleIdx] * Mth.DEG_TO_RAD;
            float angle1 = over[angleIdx] * Mth.DEG_TO_RAD;
            // Lerping the elbow as a vector avoids spinning the long way around. For example,
            // angles 170 and -170 at w = 0.5 give 180, not 0.
            float x = Mth.lerp(w, base[lengthIdx] * Mth.cos(angle0), over[lengthIdx] * Mth.cos(angle1));
            float z = Mth.lerp(w, base[lengthIdx] * Mth.sin(angle0), over[lengthIdx] * Mth.sin(angle1));
            float length = Mth.sqrt(x * x + z * z);
            base[lengthIdx] = length;
            // At near-zero length the angle is undefined, so the overlay's angle is taken.
            base[angleIdx] = length < 0.001f ? over[angleIdx] : (float) Mth.atan2(z, x) * Mth.RAD_TO_DEG;
        }
        for (int i = 0; i < 84; i++) {
            // Elbow channels are skipped here because the vector blend above has already set them.
            if (!ELBOW[i]) {
                base[i] += (over[i] - base[i]) * w;
            }
        }
    }

    /** Per-channel elbow mask for {@link #blend} (length + angle channels of both arms). */
    private static final boolean[] ELBOW = new boolean[84];

    static {
        for (int arm = 3; arm <= 4; arm++) {
            ELBOW[GestureClip.idx(arm, 7)] = true;
            ELBOW[GestureClip.idx(arm, 8)] = true;
        }
    }
}

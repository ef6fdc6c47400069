package com.solvinix.client.town;

import com.solvinix.Ranks;
import com.solvinix.client.gesture.GestureClip;
import com.solvinix.client.gesture.GestureFlatPose;
import com.solvinix.client.gesture.GestureLibrary;
import com.solvinix.config.RanksClientConfig;
import com.solvinix.network.town.TownScene;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;

final class TownScenePlayer {

    static final int FADE = 5;
    private static final float GLIDE = 1f / FADE;
    /** Horizontal distance within which a figure snaps onto its scene position. */
    static final double GLIDE_REACH = 1.5;
    static final int S_PHASE = 32;

    private TownScenePlayer() {}

    /** Per-figure scene playback state, created on first use. */
    static final class Rt {
        TownSceneClient.Known k;
        int mem = -1;            // this figure's slot in the scene's member list
        int step = -1;           // scripted step covering this frame
        int rev;                 // scene revision the move cache was computed against
        int talk;                // talk param of the current step, or 0
        boolean faceAnchor;      // the current step faces the scene anchor

        float snap;              // 0..1 blend toward the scene target position
        float tipsy;             // a tipsy figure's sideways lean, smoothed per frame
        double tx = Double.NaN, tz;
        float tyaw;

        double move;             // summed clip move since scene start, in blocks
        double moveBase;         // completed prior move steps
        /**
         * -2 is distinct from -1 (before the first step), so the first move() call always rebuilds
         * moveBase.
         */
        int moveStep = -2;

        /** Fig id to look at; 255 means the scene anchor. */
        int lookTarget = -1;
        long lookUntil;
        int prop;
        int worn;
        long wornUntil;
        long propUntil;
        int emit;
        long emitUntil;
        long emitNext;

        GestureFlatPose.Out out;         // sampled gesture pose
        float weight;                    // 0..1 blend weight of out
        String clipName, roleName;
    }

    /**
     * Shared scratch poses: TICK is overwritten by every moveAt and SCRATCH holds the previous
     * clip during a crossfade, so neither may be kept across calls.
     */
    private static final GestureFlatPose.Out TICK = new GestureFlatPose.Out(), SCRATCH = new GestureFlatPose.Out();
    private static boolean loggedError; // only the first playback failure is logged
    /** Elbow channels of both arms; these blend through TownModel.blendElbows instead of linearly. */
    private static final boolean[] ELBOW = new boolean[84];

    static {
        for (int arm = 3; arm <= 4; arm++) {
            ELBOW[GestureClip.idx(arm, 7)] = true;
            ELBOW[GestureClip.idx(arm, 8)] = true;
        }
    }

    /** The scene member a fig plays, or null: none assigned, or the slot no longer belongs to this fig. */
    static TownSceneClient.Mem mem(Rt rt, TownClient.Fig f) {
        if (rt == null || rt.k == null || rt.mem < 0 || rt.mem >= rt.k.mems.length) return null;
        TownSceneClient.Mem m = rt.k.mems[rt.mem];
        return m.figId == f.id ? m : null;
    }

    /** The step scripted at or before {@code s}, or {@code -1} before the first step. */
    static int stepAt(TownSceneClient.Mem m, double s) {
        int i = -1;
        // Steps must be sorted by at(): the scan stops at the first later step, and an empty list
        // yields -1.
        for (int k = 0; k < m.steps.length && m.steps[k].at() <= s; k++) i = k;
        return i;
    }

    /** Ticks a step lasts: its explicit hold, else the span to the next step, else until the scene ends. */
    static double stepLen(TownSceneClient.Known k, TownSceneClient.Mem m, int i) {
        TownScene.Step st = m.steps[i];
        if (st.hold() > 0) return st.hold();
        if (i + 1 < m.steps.length) return m.steps[i + 1].at() - st.at();
        // Never less than 1, even when the step starts after the scene end: end - t0 = 100 with at
        // = 120 gives 1.
        return Math.max(1L, k.end - k.scene.t0() - st.at());
    }

    private static void unbind(Rt rt) {
        rt.k = null;
        rt.step = -1;
        rt.mem = -1;
        rt.talk = 0;
        rt.faceAnchor = false;
        rt.moveBase = rt.move = 0;
        rt.moveStep = -2;
        rt.lookUntil = 0;
        rt.prop = 0;
        rt.emitUntil = 0;
        rt.weight = 0f;
        rt.roleName = rt.clipName = null;
    }

    /**
     * Resolves this figure's scene (or clears it), updates the move cache and returns the act to animate this
     * frame: the current step's activity while the figure stands inside the scene, otherwise the given act.
     */
    static int act(TownClient.Fig f, int act, boolean walking, double T) {
        Rt rt = f.scene;
        TownSceneClient.Known k = TownSceneClient.any() ? TownSceneClient.sceneOf(f.bourg.id, f.id, T) : null;
        if (k == null) {
            if (rt != null && rt.k != null) unbind(rt);
            return act;
        }
        if (rt == null) rt = f.scene = new Rt();
        // Moving to another scene clears all state tied to the old one.
        if (rt.k != k) {
            unbind(rt);
            rt.k = k;
        }
        // A revision can change steps before the current one, so the cached base is invalidated.
        if (rt.rev != k.rev) { // the scene was revised: rebuild the move cache
            rt.rev = k.rev;
            rt.moveStep = -2;
        }
        // memberOf is indexed by fig id; mem() then checks that the slot still names this fig.
        rt.mem = k.memberOf[f.id];
        TownSceneClient.Mem m = mem(rt, f);
        if (m == null) {
            unbind(rt); // not a member of this scene
            return act;
        }
        double s = T - k.scene.t0();
        int i = stepAt(m, s);
        rt.step = i;
        TownScene.Step st = i >= 0 ? m.steps[i] : null;
        rt.talk = st != null && (st.act() & 0xff) == 10 ? (int) st.param() : 0;
        rt.faceAnchor = st != null && (st.flags() & 0x10) != 0;
        try {
            move(rt, f, k, m, s);
        } catch (RuntimeException e) {
            // A bad clip must never break rendering; the figure just gets no clip displacement.
            rt.move = 0;
            // One flag covers both move and playback failures, so only the first of either is
            // logged.
            if (!loggedError) {
                loggedError = true;
                Ranks.LOGGER.warn("Bourg scene move failed ({}): no clip displacement", e.toString());
            }
        }
        // Past the scene end the given act is returned, though the move cache was still updated
        // above.
        if (walking || act < 0 || T > k.end) return act; // walking figures keep their locomotion act
        if (st == null) return 1;
        int a = TownIds.activity(st.act() & 0xff);
        // Activities 0 and 16 fall back to the idle act.
        return a == 0 || a == 16 ? 10 : a;
    }

    /** The summed clip move since scene start. */
    private static void move(Rt rt, TownClient.Fig f, TownSceneClient.Known k, TownSceneClient.Mem m, double s) {
        // The sum of completed move steps is rebuilt only when the step changes; moveStep = -2
        // never equals a step index, so a reset always forces a rebuild.
        if (rt.moveStep != rt.step) {
            rt.moveBase = 0.0;
            for (int i = 0; i < rt.step; i++) {
                // Only steps flagged 2 move, and earlier steps count at their full length.
                if ((m.steps[i].flags() & 2) != 0) rt.moveBase += moveAt(f, k, m, i, stepLen(k, m, i));
            }
            rt.moveStep = rt.step;
        }
        double cur = 0.0;
        if (rt.step >= 0 && (m.steps[rt.step].flags() & 2) != 0) {
            // The current step's elapsed time is capped at its length, so a finished step stops
            // adding move.
            cur = moveAt(f, k, m, rt.step, Math.min(s - m.steps[rt.step].at(), stepLen(k, m, rt.step)));
        }
        rt.move = rt.moveBase + cur;
    }

    /** A clip's forward root move after {@code e} ticks, in blocks; zero if it cannot be sampled. */
    private static double moveAt(TownClient.Fig f, TownSceneClient.Known k, TownSceneClient.Mem m, int i, double e) {
        if (m.clip[i] == null || !sample(k, m, i, Math.max(0.0, e), TICK)) return 0;
        float px = TICK.moveAt;
        if (SAUTE.equals(m.clip[i])) px = hops(m.steps[i], Math.max(0.0, e)) * SAUTE_HOP_PX;
        if (Float.isNaN(px) || Float.isInfinite(px)) return 0;
        // Pixels to blocks at the figure's scale: a 144 px hop moves an adult 144 * 0.9375 / 16 =
        // 8.4375 blocks and a child 144 * 0.62 / 16 = 5.58.
        return px * (f.child() ? 0.62 : 0.9375) / 16.0;
    }

    private static final String SAUTE = "saute_mouton";
    private static final float SAUTE_HOP_PX = 144f; // forward move per hop
    private static final int SAUTE_HOP_TICK = 74, SAUTE_PASS = 320;

    /** Hops completed by {@code e} ticks, offset by the step's phase when it has one. */
    private static int hops(TownScene.Step st, double e) {
        double ph = (st.flags() & 0x20) != 0 ? (st.param() & 0xFF) * 10.0 : 0.0;
        // Counts hop boundaries crossed, one at every ph + e = 74 + 320n; floor keeps negative
        // numerators right. With ph = 0, e = 74 gives 0 - (-1) = 1 hop, and the next counts at e =
        // 394.
        return (int) (Math.floor((ph + e - SAUTE_HOP_TICK) / SAUTE_PASS)
                - Math.floor((ph - SAUTE_HOP_TICK) / SAUTE_PASS));
    }

    /**
     * Adjusts a figure's placed position: a tipsy figure's lean while walking, and the eased snap onto its
     * scene position and yaw when it stands close to it, tinting the legs while it closes in.
     */
    static void place(Level level, TownClient.Fig f, double T) {
        Rt rt = f.scene;
        boolean tipsy = (f.flags & 0x10) != 0;
        // A tipsy figure with no scene still needs an Rt to keep its smoothed lean.
        if (rt == null) {
            if (!tipsy) return;
            rt = f.scene = new Rt();
        }
        double x = f.x, z = f.z;
        float tipTarget = 0f;
        double ramp = 0.0;
        if (tipsy && f.walking && !Double.isNaN(f.lastDist) && f.path != null) {
            // Drunk walk: sway sideways along the path, ramped in and out near its ends.
            double d = f.lastDist;
            // Sway is full only more than GLIDE_REACH (1.5 blocks) from both path ends: at d =
            // 0.75 the ramp is 0.5.
            ramp = Math.max(0.0, Math.min(1.0, Math.min(d / GLIDE_REACH, (f.path.length - d) / GLIDE_REACH)));
            tipTarget = (float) (0.35 * Math.sin(d * 2.1) * ramp);
            f.bodyYaw += 14f * (float) (Math.cos(d * 2.1) * ramp);
        }
        // The lean is rate-limited and halved instead of applied when it would push into a solid block.
        rt.tipsy += Mth.clamp(tipTarget - rt.tipsy, -0.08f, 0.08f);
        if (Math.abs(rt.tipsy) > 0.001) {
            double yr = Math.toRadians(f.bodyYaw);
            double ox = x - Math.cos(yr) * rt.tipsy, oz = z - Math.sin(yr) * rt.tipsy;
            // Halving still lets a blocked lean decay toward zero over the next frames.
            if (!Double.isNaN(f.groundY) && TownClient.solid(level, ox, f.groundY + 0.5, oz)) rt.tipsy *= 0.5f;
            else { x = ox; z = oz; }
        }
        TownSceneClient.Mem m = mem(rt, f);
        boolean want = false;
        // Members flagged 4 are never snapped, and nor are walking figures or those past the scene
        // end.
        if (m != null && (m.flags & 4) == 0 && !f.walking && T <= rt.k.end) {
            TownClient.Bourg b = f.bourg;
            double yr0 = Math.toRadians(m.yaw);
            double tx = b.ox + m.x - Math.sin(yr0) * rt.move;
            double tz = b.oz + m.z + Math.cos(yr0) * rt.move; // forward axis: (-sinθ, +cosθ)
            double dx = f.px - tx, dz = f.pz - tz;
            // The snap is tested against f.px, not the leaned x, within 1.5 blocks (squared 2.25).
            if (dx * dx + dz * dz <= GLIDE_REACH * GLIDE_REACH) {
                want = true;
                rt.tx = tx; rt.tz = tz;
                float yaw = m.yaw;
                if (rt.faceAnchor) {
                    double ax = rt.k.ax(b) - tx, az = rt.k.az(b) - tz;
                    // Within 0.1 blocks of the anchor the direction is unstable, so the member's
                    // own yaw is kept.
                    if (ax * ax + az * az > 0.01) yaw = (float) TownPath.yawOf(ax, az);
                }
                rt.tyaw = yaw;
            }
        }
        float before = rt.snap;
        // GLIDE = 1/FADE, so a full snap in or out takes 5 calls.
        rt.snap = Mth.clamp(rt.snap + (want ? GLIDE : -GLIDE), 0f, 1f);
        // tx stays NaN until a target is seen; snap can still be above 0 while releasing toward
        // the last target.
        if (rt.snap > 0f && !Double.isNaN(rt.tx)) {
            float e = TownClient.ease(rt.snap);
            double nx = x + (rt.tx - x) * e, nz = z + (rt.tz - z) * e;
            // Legs move only while the snap is changing, not once it is settled at 1.
            if ((before < 1f || rt.snap < 1f) && !f.walking) {
                // Closing in or leaving: animate the legs for the distance covered.
                double moved = Math.hypot(nx - f.xo, nz - f.zo);
                // Steps under 0.01 or over 1 block are ignored, so jitter and jumps do not spin
                // the legs.
                if (moved > 0.01 && moved < 1.0) {
                    // One full leg cycle covers 1.4 blocks for an adult and 1.5 for a child.
                    f.walkPhase += moved / (f.child() ? 1.5 : 1.4) * Math.PI * 2;
                    f.walkAmp = Math.min(f.child() ? 42f : 28f, f.walkAmp + 8f);
                    f.walking = true;
                }
            }
            x = nx; z = nz;
            f.bodyYaw += TownClient.wrap(rt.tyaw - f.bodyYaw) * e;
        } else if (rt.snap <= 0f) rt.tx = Double.NaN;
        if (x == f.x && z == f.z) return;
        // Small ground changes are taken directly, larger ones are approached halfway per frame.
        double g = TownClient.ground(level, x, f.hintY, z);
        // Ground 64 to 65 exceeds 0.6, so Y goes to 64.5 this frame, then 64.75.
        if (!Double.isNaN(g) && !Double.isNaN(f.groundY)) f.groundY = Math.abs(g - f.groundY) <= 0.6 ? g : f.groundY + (g - f.groundY) * 0.5;
        f.x = x;
        f.z = z;
        if (!Double.isNaN(f.groundY)) {
            f.y = f.groundY; // only with a measured ground; otherwise the Y is kept
            f.inSolid = TownClient.solid(level, x, f.groundY + 1.6, z);
        }
    }

    /**
     * Turns the head toward the figure's gaze target: the scene's look hold (another figure or the anchor),
     * or, for an idle working bystander outside any scene, a highlighted scene anchor within 12 blocks.
     */
    static void look(TownClient.Fig f) {
        Rt rt = f.scene;
        long lt = TownClient.localTicks();
        double lx = 0, lz = 0;
        boolean has = false;
        if (rt != null && rt.lookUntil > lt) {
            if (rt.lookTarget == 255) {
                if (rt.k != null) {
                    lx = rt.k.ax(f.bourg);
                    lz = rt.k.az(f.bourg);
                    has = true;
                }
            } else {
                TownClient.Fig t = f.bourg.find(rt.lookTarget);
                if (t != null && t != f && t.placed) {
                    lx = t.x;
                    lz = t.z;
                    has = true;
                }
            }
        } else if ((rt == null || rt.k == null) && !f.walking && worker(f.act)) {
            List<TownSceneClient.Known> list = TownSceneClient.of(f.bourg.id);
            for (int i = 0; i < list.size() && !has; i++) {
                TownSceneClient.Known k = list.get(i);
                if (k.highlightUntil > lt) {
                    double ax = k.ax(f.bourg), az = k.az(f.bourg);
                    double dx = ax - f.x, dz = az - f.z;
                    // 144 is 12 blocks squared.
                    if (dx * dx + dz * dz > 144.0) continue;
                    lx = ax;
                    lz = az;
                    has = true;
                }
            }
        }
        if (!has) return;
        // The head turns at most 75 degrees off the body, by at most 12 degrees per frame, while
        // the pitch drifts back to 0 by at most 6.
        float want = Mth.clamp(TownClient.wrap((float) TownPath.yawOf(lx - f.x, lz - f.z) - f.bodyYaw),
                -75f, 75f);
        f.lookW = Math.min(1f, f.lookW + 0.1f);
        f.headYaw = f.headYawO + Mth.clamp(want - f.headYawO, -12f, 12f);
        f.headPitch = f.headPitchO + Mth.clamp(-f.headPitchO, -6f, 6f);
    }

    /** Acts of a busy figure that may glance at a highlighted scene. */
    private static boolean worker(int act) {
        return act >= 2 && act != 8 && act != 10 && act != 12
                && act != 14 && act != 15 && act != 16;
    }

    /**
     * One scene figure's gesture pose this frame, or null when no pose applies and the caller keeps the
     * procedural activity.
     */
    static GestureFlatPose.Out rootOf(TownClient.Fig f) {
        Rt rt = f.scene;
        if (rt == null) return null;
        // Reset before any early return, so rootWeight reports 0 whenever no pose applies.
        rt.weight = 0f;
        rt.roleName = null;
        rt.clipName = null;
        TownSceneClient.Mem m = mem(rt, f);
        if (m == null) return null;
        if (!RanksClientConfig.bourgScenes()) return null;
        try {
            float partial = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
            // Sampled at the partial-tick frame time rather than T, so clips play smoothly between
            // ticks.
            double s = TownClock.frame(partial) - rt.k.scene.t0();
            if (rt.out == null) rt.out = new GestureFlatPose.Out();
            return frame(f, rt, rt.k, m, s) ? rt.out : null;
        } catch (RuntimeException e) {
            if (!loggedError) {
                loggedError = true;
                Ranks.LOGGER.warn("Bourg scene playback failed ({}): procedural poses", e.toString());
            }
            rt.weight = 0;
            return null;
        }
    }

    /** The active gesture blend weight this frame. */
    static float rootWeight(TownClient.Fig f) {
        Rt rt = f.scene;
        return rt == null ? 0f : rt.weight;
    }

    /**
     * Samples the gesture pose for scene time {@code s} into {@code rt.out} and sets its weight: the current
     * step's clip, faded in (or crossfaded from the previous clip), faded out after its hold and at scene end;
     * otherwise the previous step's clip fading out. Returns whether a pose with weight applies.
     */
    private static boolean frame(TownClient.Fig f, Rt rt, TownSceneClient.Known k, TownSceneClient.Mem m,
                                 double s) {
        int i = stepAt(m, s);
        if (i < 0) return false;
        // Fades out over FADE ticks after scene end: 2 ticks past the end gives 1 - 2/5 = 0.6.
        float wEnd = clamp01((float) (1.0 - (s - (k.end - k.scene.t0())) / FADE));
        if (wEnd <= 0f) return false;
        // While walking, only upper-body gestures apply; the walk owns the legs.
        boolean tripWalking = (m.flags & 4) != 0 && f.walking;
        GestureFlatPose.Out out = rt.out;
        TownScene.Step st = m.steps[i];
        double e = s - st.at();
        if (m.clip[i] != null) {
            // A timed clip fades out after its hold.
            int hold = st.hold();
            // With a hold of 20, e = 22 gives wOut = 0.6; unheld clips never fade here.
            float wOut = hold > 0 ? clamp01((float) (1.0 - (e - hold) / FADE)) : 1f;
            // Sampling time is capped at the hold, so the pose freezes while it fades.
            if (wOut > 0f && sample(k, m, i, hold > 0 ? Math.min(e, hold) : e, out)
                    && (!tripWalking || out.upperOnly)) {
                // Steps flagged 8 start at full weight with no fade-in.
                float wIn = (st.flags() & 8) != 0 ? 1f : clamp01((float) (e / FADE));
                // A crossfade needs the previous clip to still be playing when this step starts.
                if (wIn < 1f && i > 0 && m.clip[i - 1] != null && playingAt(m.steps[i - 1], st.at())) {
                    GestureClip c = GestureLibrary.get(m.clip[i]);
                    if (c != null && !c.fade) wIn = 1f; // clips without fade start at full weight
                    else if (sample(k, m, i - 1, prevElapsed(m.steps[i - 1], s), SCRATCH)
                            && SCRATCH.upperOnly == out.upperOnly) {
                        // Crossfade from the previous clip; elbows blend separately.
                        float u = TownClient.ease(wIn);
                        float[] a = SCRATCH.ch, b = out.ch;
                        // blendElbows writes the elbow channels of b, so the linear loop below
                        // skips them.
                        TownModel.blendElbows(a, b, u, b);
                        for (int k2 = 0; k2 < b.length; k2++) if (!ELBOW[k2]) b[k2] = a[k2] + (b[k2] - a[k2]) * u;
                        // The transition is already baked into the channels, so the weight must
                        // not fade a second time.
                        wIn = 1f;
                    }
                }
                rt.weight = wIn * wOut * wEnd;
                rt.clipName = m.clip[i];
                rt.roleName = m.role[i];
                return rt.weight > 0.001f;
            }
        }
        // Without a usable clip here, the previous clip fades out over 5 ticks (FADE) from this
        // step's start.
        if (i > 0 && m.clip[i - 1] != null && e < 5.0
                && playingAt(m.steps[i - 1], st.at())) {
            TownScene.Step ps = m.steps[i - 1];
            if (!sample(k, m, i - 1, prevElapsed(ps, s), out)) return false;
            if (tripWalking && !out.upperOnly) return false;
            rt.weight = clamp01((float) (1.0 - e / FADE)) * wEnd;
            rt.clipName = m.clip[i - 1];
            rt.roleName = m.role[i - 1];
            return rt.weight > 0.001f;
        }
        return false;
    }

    /** Whether {@code ps} still plays at tick {@code at}: unheld steps always, held ones until FADE past the hold. */
    private static boolean playingAt(TownScene.Step ps, int at) {
        // With at = 10 and hold = 20 the step plays while at < 35.
        return ps.hold() == 0 || ps.at() + ps.hold() + FADE > at;
    }

    /** Elapsed clip time of {@code ps} at scene time {@code s}, capped at its hold. */
    private static double prevElapsed(TownScene.Step ps, double s) {
        double pe = s - ps.at();
        return ps.hold() > 0 ? Math.min(pe, ps.hold()) : pe;
    }

    private static boolean sample(TownSceneClient.Known k, TownSceneClient.Mem m, int i, double e,
                                  GestureFlatPose.Out out) {
        TownScene.Step st = m.steps[i];
        // A phased step starts its clip later in time; the advantage curve uses the unshifted time.
        double el = e;
        // The phase is the param's low byte in tens of ticks: 3 shifts the clip by 30 ticks.
        if ((st.flags() & 0x20) != 0) el += (st.param() & 0xFF) * 10;
        float adv = (st.flags() & 4) != 0 ? advantage(k, m, i, e) : Float.NaN;
        return GestureFlatPose.sample(
            m.clip[i], m.role[i], (float) Math.max(0.0, el), adv, out);
    }

    /**
     * The advantage curve, -1..1: two seed-keyed oscillations early in the step, blending into the direction
     * and strength given by the step's param, reaching its sign in the last tick.
     */
    private static float advantage(TownSceneClient.Known k, TownSceneClient.Mem m, int i, double e) {
        TownScene.Step st = m.steps[i];
        int seed = k.scene.seed();
        // Phases come only from the scene seed, so a scene always yields the same curve at the
        // same e.
        double p1 = (TownIds.mix(seed) & 0x3FF) / 1023.0 * Math.PI * 2;
        double p2 = (TownIds.mix(seed * 31 + 7) & 0x3FF) / 1023.0 * Math.PI * 2;
        double osc = 0.35 * Math.sin(2 * Math.PI * e / 53 + p1) + 0.2 * Math.sin(2 * Math.PI * e / 29 + p2);
        int prm = st.param();
        // Strength grows with |param| and caps at 1: param 1 gives 0.667 and 3 or more gives 1.
        double g = prm == 0 ? 0 : Math.signum(prm) * Math.min(1.0, 0.5 + Math.abs(prm) / 6.0);
        double len = Math.max(1.0, stepLen(k, m, i));
        // u stays 0 for the first 40% of the step, then rises to 1 at its end; the smoothstep
        // below uses it.
        double u = Mth.clamp((e / len - 0.4) / 0.6, 0, 1);
        double a = osc * (1 - u) + g * u * u * (3 - 2 * u);
        // In the last tick the curve is exactly the param's sign.
        if (g != 0 && e >= len - 1) a = Math.signum(g);
        return (float) Mth.clamp(a, -1, 1);
    }

    private static float clamp01(float v) { return v < 0 ? 0 : v > 1 ? 1 : v; }

    /**
     * Procedural additions on top of the pose: the sway of a tipsy figure while walking, and the talking
     * gestures of a scene figure whose talk param is at least 2.
     */
    static void overlay(TownClient.Fig f, float partial, double t, boolean simple) {
        if (f.hitUntil > TownClient.localTicks()) return; // nothing while recoiling from a hit
        if ((f.flags & 0x10) != 0) {
            // Scaled by the walk amplitude, so it stops when the figure stops.
            float amp = Mth.lerp(partial, f.walkAmpO, f.walkAmp);
            float w = Mth.clamp(amp / 20f, 0f, 1f);
            float sway = 0.35f + 0.65f * w;
            double tau = Math.PI * 2;
            TownPose.rAR += w * 25f; // arms held out
            TownPose.lAR += w * 25f;
            TownPose.rAP += w * 10f * (float) Math.sin(t * tau * 0.7);
            TownPose.lAP -= w * 10f * (float) Math.sin(t * tau * 0.7);
            TownPose.hY += sway * 12f * (float) Math.sin(t * tau * 1.1); // the head's own slow weave
            TownPose.hP += sway * 6f * (float) Math.sin(t * tau * 0.55 + 0.8);
            TownPose.lean += sway * 6f * (float) Math.sin(t * tau * 0.55 + 1.0);
            TownPose.twist += sway * 5f * (float) Math.sin(t * tau * 0.55);
        }
        Rt rt = f.scene;
        // Talking gestures need talk >= 2 and act 10, and are skipped for simple rendering.
        if (simple || rt == null || rt.talk < 2 || f.act != 10 || f.walking) return;
        if (Mth.lerp(partial, f.walkAmpO, f.walkAmp) > 0.5f) return; // still moving
        // Partners take turns speaking per slot; a lone speaker pauses every third slot.
        int slot = (int) Math.floor(t / 3.5);
        boolean speaking = f.talkUntil > TownClient.localTicks()
            || (f.partner >= 0 ? ((slot + (f.id < (f.partner & 0xFF) ? 0 : 1)) & 1) == 0 : slot % 3 != 2);
        if (!speaking) return;
        float w = Mth.lerp(partial, f.actWO, f.actW);
        // A per-id phase offset keeps neighbouring speakers out of step.
        int k = f.id % 3;
        TownPose.rAP += w * (0.6f * (38f + 22f * (float) Math.sin(t * 4.1 + k))
            + 14f * (float) Math.sin(t * 6.2));
        TownPose.rAR += w * (-6f + 8f * (float) Math.sin(t * 6.2 + 0.7));
        TownPose.lAP += w * (0.6f * (24f + 16f * (float) Math.sin(t * 3.3 + 1 + k))
            + 12f * (float) Math.sin(t * 6.2 + 1.9));
        TownPose.lAR += w * -5f;
        TownPose.hP += w * 5f * (float) Math.sin(t * 6.2);
        TownPose.twist += w * 4f * (float) Math.sin(t * 1.3 + k);
    }
}

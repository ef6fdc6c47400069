package com.solvinix.client.companion.species;

import com.solvinix.client.companion.model.Part;
import com.solvinix.client.companion.model.Pose;

/**
 * Shared animation helpers for companion species: walk cycles, blinking,
 * breathing, tail, ear, head and wing motion, and the gesture actions.
 */
public final class Rigs {
    private Rigs() {}

    public static final float PI = (float) Math.PI;
    public static final float TAU = (float) (Math.PI * 2);

    public static float sin(final float a) { return (float) Math.sin(a); }
    public static float cos(final float a) { return (float) Math.cos(a); }
    public static float clamp(final float v, final float lo, final float hi) {
        // A NaN v fails the first test and Math.min returns NaN, so NaN passes through unclamped.
        return v < lo ? lo : Math.min(v, hi);
    }
    public static float lerp(final float a, final float b, final float t) {
        return a + (b - a) * t;
    }
    /** Smoothstep ease for gestures. */
    public static float ease(final float t) {
        final float c = clamp(t, 0, 1);
        // This is smoothstep, 3c² - 2c³: 0.25 gives 0.15625 and 0.5 gives 0.5.
        return c * c * (3 - 2 * c);
    }

    /** Deterministic 0..1 noise per (seed,salt) &mdash; blink timing,
     *  skins, patterns. Same input, same look, every client. */
    public static float rand(final int seed, final int salt) {
        // Int multiplication wraps on overflow as Java defines it, so the result is identical on
        // every JVM.
        int h = seed * 0x9E3779B1 + salt * 0x85EBCA6B;
        h ^= h >>> 15;
        h *= 0x2C1B3C6D;
        h ^= h >>> 12;
        // This keeps bits 8 to 23 as 0..65535. Dividing by 65535 makes 0 and 1 both reachable.
        return (h >>> 8 & 0xFFFF) / 65535f;
    }

    /**
     * Blink amount from two irregular waves: 0 when open, 1 fully
     * closed, 0.6 at the start and end of a blink.
     */
    public static float blink(final float d, final int seed) {
        // Per seed, the first wave repeats every 83 to 113 units and the second every 131 to 181,
        // each shifted by its own offset.
        final float o1 = rand(seed, 1) * 200f;
        final float o2 = rand(seed, 2) * 300f;
        final float p1 = 83f + rand(seed, 3) * 30f;
        final float p2 = 131f + rand(seed, 4) * 50f;
        final float a = (d + o1) % p1;
        final float b = (d + o2) % p2;
        final float c = Math.min(a, b);
        // Either wave starting a new period begins a blink lasting 3.5 units: half-lid below 0.7
        // and above 2.8, fully closed between.
        if (c < 3.5f) {
            return c < 0.7f || c > 2.8f ? 0.6f : 1f; // half-lid at the edges
        }
        return 0f;
    }

    /** A soft random pulse: a smooth bell {@code width} long, once per
     *  period (jittered per seed and salt). */
    public static float pulse(final float d, final int seed, final int salt,
                              final float period, final float width) {
        // The period is jittered to 0.8-1.2 of its value (140 gives 112 to 168) and offset by a
        // per-seed fraction of it. The bell is 0 at both ends and 1 at width/2.
        final float p = period * (0.8f + rand(seed, salt) * 0.4f);
        final float t = (d + rand(seed, salt + 7) * p) % p;
        return t < width ? sin(PI * t / width) : 0f;
    }

    // ------------------------------------------------------------------
    // walk cycles
    // ------------------------------------------------------------------

    /** Diagonal trot that blends into a gallop at high speed. */
    public static void quadrupedWalk(final Pose p, final Part fl, final Part fr,
                                     final Part bl, final Part br, final float phase,
                                     final float fullness, final float swing) {
        // The amplitude caps fullness at 1.6, but the gallop blend reads it raw: 0 up to 1.2, 0.5
        // at 1.45, and 1 from 1.7.
        final float amt = clamp(fullness, 0, 1.6f) * swing;
        // above speed 1.2 the trot shifts toward a gallop
        final float gallop = clamp((fullness - 1.2f) / 0.5f, 0, 1);
        // At gallop 0 the diagonals fl/br and fr/bl swing together. At 1 the front pair swings
        // nearly together (fr 0.3 rad ahead of fl), as does the hind pair, half a cycle from the
        // front.
        final float a = sin(phase);
        p.rotX(fl, amt * a);
        p.rotX(br, amt * lerp(a, sin(phase + PI + 0.3f), gallop));
        p.rotX(fr, amt * lerp(-a, sin(phase + 0.3f), gallop));
        p.rotX(bl, amt * lerp(-a, sin(phase + PI), gallop));
    }

    /**
     * Biped walk: opposite legs swing, arms counter-swing.
     */
    public static void bipedWalk(final Pose p, final Part legL, final Part legR,
                                 final Part armL, final Part armR, final float phase,
                                 final float fullness, final float swing) {
        final float amt = clamp(fullness, 0, 1.6f) * swing;
        final float a = sin(phase) * amt;
        p.rotX(legL, a);
        p.rotX(legR, -a);
        p.rotX(armL, -a * 0.8f);
        p.rotX(armR, a * 0.8f);
    }

    /** Tall walks bob at stride rate. Returns the y offset. */
    public static float strideBob(final float phase, final float fullness,
                                  final float amount) {
        // |sin| peaks twice per phase cycle, once for each step.
        return Math.abs(sin(phase)) * clamp(fullness, 0, 1.6f) * amount;
    }

    /** Tail wag: per-segment amplitude rising to the tip,
     *  phase lagging along the segments. */
    public static void tailWag(final Pose p, final Part[] segs, final float d,
                               final float rate, final float amp, final float lag) {
        if (segs == null) return;
        for (int i = 0; i < segs.length; i++) {
            // Amplitude grows 25% per segment (×1, ×1.25, ×1.5 for three), and each segment lags
            // the one before by lag radians.
            p.rotY(segs[i], sin(d * rate - i * lag) * amp * (1f + i * 0.25f));
        }
    }

    /** The same lagging wag, with a faster harmonic mixed in at
     *  {@code happyAmp}. */
    public static void tailWagBlend(final Pose p, final Part[] segs, final float d,
                                     final float rate, final float calmAmp,
                                     final float happyAmp, final float lag) {
        if (segs == null) return;
        for (int i = 0; i < segs.length; i++) {
            // The happy harmonic runs at 2.4× the rate and shares the same per-segment lag.
            final float w = sin(d * rate - i * lag) * calmAmp
                    + sin(d * rate * 2.4f - i * lag) * happyAmp;
            p.rotY(segs[i], w * (1f + i * 0.25f));
        }
    }

    /** A one-directional curl: every segment pitched by one angle. */
    public static void tailCurl(final Pose p, final Part[] segs, final float ang) {
        if (segs == null) return;
        for (final Part s : segs) p.rotX(s, ang);
    }

    /** A roll of the whole tail to one side. */
    public static void tailWrap(final Pose p, final Part[] segs, final float ang) {
        if (segs == null) return;
        for (final Part s : segs) p.rotY(s, ang);
    }

    /**
     * Ear twitches: occasional independent ear flicks, plus a faint
     * constant sway so the ears never look dead.
     */
    public static void earTwitch(final Pose p, final Part earL, final Part earR,
                                 final float d, final int seed, final float perk) {
        // Different salts and periods (140, 170) keep the two ears' flicks out of step. The sway
        // is shared and added with the same sign to both.
        final float l = pulse(d, seed, 11, 140f, 5f);
        final float r = pulse(d, seed, 13, 170f, 5f);
        final float sway = sin(d * 0.05f + seed) * 0.04f;
        p.rotZ(earL, -l * 0.45f * perk + sway);
        p.rotX(earL, l * 0.25f * perk);
        p.rotZ(earR, r * 0.45f * perk + sway);
        p.rotX(earR, r * 0.25f * perk);
    }

    /**
     * Squash &amp; stretch breathing: a gentle asymmetric pulse on the body.
     */
    public static void breathe(final Pose p, final Part body, final float d,
                               final float rate, final float amp) {
        final float b = sin(d * rate) * amp;
        // The axes stretch unequally: amp 0.02 at its peak gives y 1.02, x 1.012 and z 1.008.
        p.scale(body, 1 + b * 0.6f, 1 + b, 1 + b * 0.4f);
    }

    /**
     * Breathing that blends between the awake rate/amplitude and the
     * sleep one by the sleep weight.
     */
    public static void breatheBlend(final Pose p, final Part body, final float d,
                                    final float rAwake, final float aAwake,
                                    final float rSleep, final float aSleep,
                                    final float sleep) {
        // Sleep 0 gives the awake breath and 1 the sleep breath. Values between mix both sines
        // linearly.
        final float b = sin(d * rAwake) * aAwake * (1f - sleep)
                + sin(d * rSleep) * aSleep * sleep;
        p.scale(body, 1 + b * 0.6f, 1 + b, 1 + b * 0.4f);
    }

    // ------------------------------------------------------------------
    // random pulses and head motion
    // ------------------------------------------------------------------

    /** The direction of the current random pulse window: -1 or +1,
     *  stable within a window, fresh (50/50) at the next. */
    public static float pulseSign(final float d, final int seed,
                                  final int salt, final float period) {
        final float p = period * (0.8f + rand(seed, salt) * 0.4f);
        // This uses the same jittered period and offset as pulse with the same salt, so its
        // windows line up with that pulse's. Math.floor rather than a cast keeps negative values
        // in the right window.
        final int idx = (int) Math.floor((d + rand(seed, salt + 7) * p) / p);
        // salt * 31 + idx draws a fresh value for each window, while one window always yields the
        // same sign.
        return rand(seed, salt * 31 + idx) < 0.5f ? 1f : -1f;
    }

    /**
     * Head looks from the live {@code headYaw}/{@code headPitch}
     * inputs, clamped so she never owl-spins past a shoulder.
     */
    public static void headLook(final Pose p, final Part head,
                                final AnimState s, final float yawMax,
                                final float pitchMax, final float tiltZ) {
        // Inputs are clamped before scaling, so at the yaw limit the head turns 1.2 × yawMax.
        p.rotY(head, clamp(s.headYaw, -1.2f, 1.2f) * yawMax);
        p.rotX(head, clamp(s.headPitch, -0.7f, 0.8f) * pitchMax);
        p.rotZ(head, tiltZ);
    }

    /** A soft random head tilt for curiosity, to a side fixed per seed. */
    public static float curiousTilt(final float d, final int seed) {
        // Salt 22 fixes the tilt side per seed. The tilt peaks at 0.32 mid-pulse.
        final float p = pulse(d, seed, 21, 260f, 40f) * 0.32f;
        return p * (rand(seed, 22) < 0.5f ? 1f : -1f);
    }

    /**
     * Wing flap with a {@code fold} dial: 1 = spread &amp; beating,
     * 0 = folded.
     */
    public static void wingFlap(final Pose p, final Part wingL, final Part wingR,
                                final float d, final float rate, final float amp,
                                final float fold) {
        // fold scales both the beat and the splay. At fold 0 both are zero and only the 0.15
        // inward turn remains.
        final float a = sin(d * rate) * amp * fold;
        // the beat lives on Z, mirrored between the wings
        final float lift = 0.35f * fold;   // splay: out and up into the beat
        final float fUp = 1f - fold;
        p.rotZ(wingL, a + lift);
        p.rotZ(wingR, -a - lift);
        p.rotY(wingL, -fUp * 0.15f); // folded wings turn in slightly
        p.rotY(wingR, fUp * 0.15f);
    }

    /** Landing/launch squash: stretches while airborne, squashes on a
     *  fresh landing, keeping volume roughly constant. */
    public static void squash(final Pose p, final Part part, final AnimState s,
                              final float amp) {
        // Stretch applies only in the air and caps at 0.16, reached at |vy| of about 0.23. Landing
        // squash is landing × 0.2.
        final float st = s.onGround ? 0 : clamp(Math.abs(s.vy) * 0.7f, 0, 0.16f);
        final float sq = s.landing * 0.2f;
        final float sy = 1f + (st - sq) * amp;
        // Width is 1/sqrt(sy), so sxz² · sy stays 1: sy 1.16 gives about 0.928. Flooring sy at 0.3
        // keeps the root real and bounded.
        final float sxz = 1f / (float) Math.sqrt(Math.max(0.3f, sy));
        p.scale(part, sxz, sy, sxz);
    }

    /** Eye-lid swap: shows the closed lids when asleep or blinking,
     *  otherwise the happy lids when happy. */
    public static void eyes(final Pose p, final Part lidsClosed,
                            final Part lidsHappy, final AnimState s) {
        // Closed lids win over happy lids, and a blink only closes them when s.detail is set.
        final boolean closed = s.sleep > 0.5f
                || (s.detail && s.blink > 0.5f);
        final boolean happy = !closed && s.happy > 0.5f;
        p.show(lidsClosed, closed);
        p.show(lidsHappy, happy);
    }

    /** The spin action: a full smooth revolution of the root. */
    public static void spin(final Pose p, final Part root, final AnimState s) {
        // This only runs while action is 4. The ease makes the turn start and end at rest.
        if (s.action == 4) p.rotY(root, ease(s.actionT) * TAU);
    }

    /** The jump action's height arc, to add to root y. */
    public static float jump(final AnimState s, final float height) {
        if (s.action != 5) return 0;
        final float t = s.actionT;
        // There are two hops: up to half height over the first 0.4 of actionT, then full height
        // over the rest. Both arcs are 0 at 0.4, so the handoff is continuous. For example, t 0.2
        // gives 0.5 × height and t 0.7 gives height.
        return t < 0.4f ? sin(PI * t / 0.4f) * height * 0.5f
                : sin(PI * (t - 0.4f) / 0.6f) * height;
    }
}

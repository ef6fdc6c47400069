/*
 * Turns a per-tick microphone level into speech state and timed gesture events for a conversation
 * pose. Each tick call first copies every smoothed value to its Prev field, then updates an
 * adaptive loudness baseline and picks a talk, whisper or shout mode. It writes events into a
 * fixed pool of slots on phrase onsets, loud accents and pauses. Events rise, hold and fade over
 * per-kind tick counts. weight and timeSince read that pool at a possibly fractional time, and the
 * Prev pairs let a renderer interpolate between two ticks.
 */
package com.solvinix.client.gesture;

import java.util.Arrays;

import net.minecraft.util.Mth;

/** Voice-driven conversation gestures: turns the microphone level into timed gesture events. */
final class VoiceDriver {

    /**
     * Mode indices; they index modeW, PAUSE_KIND and PAUSE_AFTER.
     */
    static final int M_TALK = 0, M_WHISPER = 1, M_SHOUT = 2, MODES = 3;

    // Event kinds.
    static final int RAPPROCHE = 0, COUP_OEIL = 1, PAUME_D = 2, PAUME_G = 3, HAUSSEMENT = 4,
            INDEX = 5, ELAN = 6, SAUT = 7, OREILLE = 8, KINDS = 9;

    /** {rise ticks, fall ticks, min held before release on silence, max held,
     *  fixed release offset; -1 = awaits release}. */
    private static final int[][] DUR = {
            {3, 4, 0, 0, 12}, {2, 6, 0, 0, 30}, {5, 7, 10, 30, -1}, {5, 7, 10, 30, -1},
            {5, 7, 0, 0, 16}, {4, 6, 0, 0, 12}, {1, 4, 0, 0, 14}, {1, 3, 0, 0, 7}, {4, 6, 0, 0, 24}};

    /**
     * Talk-mode onset kinds, chosen by onsetCount modulo 3, so counts 0 to 5 give right, left,
     * right, right, left, right palm.
     */
    private static final int[] TALK_CYCLE = {PAUME_D, PAUME_G, PAUME_D};
    /**
     * Indexed by mode: the pause gesture and the silent tick it fires on, e.g. in whisper mode a
     * glance after 5 silent ticks.
     */
    private static final int[] PAUSE_KIND = {HAUSSEMENT, COUP_OEIL, OREILLE};
    private static final int[] PAUSE_AFTER = {10, 5, 6};

    /**
     * A session ends after 30 silent ticks; at most 12 events live at once, and add evicts one
     * when all are in use.
     */
    private static final int SESSION_HOLD = 30, EVENT_SLOTS = 12;

    /**
     * Parallel event slots: kind, start tick, release tick (NaN while awaiting release) and
     * whether the slot is in use.
     */
    private final int[] evKind = new int[EVENT_SLOTS];
    private final double[] evStart = new double[EVENT_SLOTS], evRel = new double[EVENT_SLOTS];
    private final boolean[] evOn = new boolean[EVENT_SLOTS];

    double clock;
    /**
     * silent starts at 99 so the first voiced tick counts as a phrase onset; run counts
     * consecutive voiced ticks.
     */
    private int silent = 99, run, onsetCount, accentCount, pauseCount;
    /**
     * Far in the past so the first accent is not held back by the 24-tick spacing.
     */
    private double lastAcc = -1e9;
    private boolean session;
    /**
     * base is the running loudness baseline that the accent, whisper and shout thresholds are
     * measured against.
     */
    float sessionLevel, sessionLevelPrev, talkLevel, talkLevelPrev, base = 0.65f;
    /**
     * Last 8 heard levels; ringIndex wraps with & 7, so the size must stay a power of two.
     */
    private final float[] ring = new float[8];
    private int ringIndex, shoutUp, shoutDown, whisperUp, whisperDown;

    int mode = M_TALK;
    final float[] modeW = {1, 0, 0}, modeWPrev = {1, 0, 0};
    float gate, gatePrev, armR, armRPrev, armL, armLPrev;
    float bodyMix = 1, bodyMixPrev = 1, hopGate, hopGatePrev;
    boolean rightFree, leftFree;
    /**
     * mirrorW goes to 1 when only the left hand is free and twoHandW when both are; oneRightW
     * moves only when exactly one hand is free, so otherwise it keeps the last single-hand side.
     */
    float mirrorW, mirrorWPrev, twoHandW = 1, twoHandWPrev = 1,
            oneRightW = 1, oneRightWPrev = 1;
    boolean indexRight = true;
    private int talkTicks;
    int phrase;

    /**
     * True while both session and voice gate are nonzero in this or the previous tick, so a frame
     * interpolated between them can still show the pose.
     */
    boolean active() { return (sessionLevel > .002f || sessionLevelPrev > .002f)
            && (gate > .002f || gatePrev > .002f); }

    /**
     * Clears events, levels, session and mode, but keeps the baseline, clock, counters, ring and
     * the gate, arm and hand weights.
     */
    void reset() {
        Arrays.fill(evOn, false);
        talkLevelPrev = talkLevel = sessionLevelPrev = sessionLevel = 0; session = false;
        silent = 99; run = 0; mode = M_TALK; modeW[0] = modeWPrev[0] = 1;
        modeW[1] = modeW[2] = modeWPrev[1] = modeWPrev[2] = 0;
    }

    void tick(float level, boolean typing, boolean voice, boolean walking,
              boolean onGround, boolean rightHandFree, boolean leftHandFree) {
        clock += 1; double t = clock;
        sessionLevelPrev = sessionLevel; talkLevelPrev = talkLevel; gatePrev = gate;
        armRPrev = armR; armLPrev = armL; bodyMixPrev = bodyMix; hopGatePrev = hopGate;
        System.arraycopy(modeW, 0, modeWPrev, 0, MODES);
        rightFree = rightHandFree; leftFree = leftHandFree;
        mirrorWPrev = mirrorW; twoHandWPrev = twoHandW; oneRightWPrev = oneRightW;
        mirrorW = approach(mirrorW, !rightHandFree && leftHandFree ? 1 : 0, .2f);
        twoHandW = approach(twoHandW, rightHandFree && leftHandFree ? 1 : 0, .2f);
        if (rightHandFree != leftHandFree)
            oneRightW = approach(oneRightW, rightHandFree ? 1 : 0, .2f);
        // Levels at or below 0.04, and any level while voice is false, count as silence.
        float heard = voice ? level : 0;
        boolean talkingNow = heard > .04f;
        ring[ringIndex] = heard; ringIndex = (ringIndex + 1) & 7;
        if (talkingNow) {
            // The baseline follows voiced levels at 1/40 of the gap per tick for the first 60
            // voiced ticks, then 1/400; e.g. base 0.65 and level 0.85 give 0.655 early on.
            base += (heard - base) / (talkTicks < 60 ? 40f : 400f);
            if (talkTicks < 60) talkTicks++;
        }
        // Runs before onset and peak so the kinds they pick use this tick's mode; only voiced
        // typing counts as typing.
        detectMode(heard, talkingNow, typing && talkingNow);
        if (talkingNow) {
            // A phrase starts on a voiced tick after at least 5 silent ones.
            if (silent >= 5) onset(t);
            run++; silent = 0;
            // Three voiced ticks in a row open a session; shorter sounds still fire an onset event
            // but open none.
            if (run >= 3) session = true;
            // An accent needs a level 0.15 above the baseline and at least 24 ticks since the
            // previous accent.
            if (heard > base + .15f && t - lastAcc >= 24) { lastAcc = t; peak(t); }
        } else {
            silent++; run = 0;
            if (silent >= SESSION_HOLD) session = false;
            // The equality fires the pause gesture once per silence, on the mode's PAUSE_AFTER
            // tick, and only inside a session.
            if (session && silent == PAUSE_AFTER[mode]) add(PAUSE_KIND[mode], t);
        }
        for (int i = 0; i < EVENT_SLOTS; i++) if (evOn[i]) {
            int[] d = DUR[evKind[i]];
            // Events without a fixed release count hold time once their rise ends, and release
            // after 3 silent ticks once held for the minimum, or at the maximum. E.g. a right palm
            // started at tick 100 rises until 105, can release from 115 if silent, and releases at
            // 135 at the latest.
            if (Double.isNaN(evRel[i]) && t - evStart[i] >= d[0]) {
                double held = t - evStart[i] - d[0];
                if ((silent >= 3 && held >= d[2]) || held >= d[3]) evRel[i] = t;
            }
            // The slot frees one tick after the fall completes, when its weight is already zero.
            if (!Double.isNaN(evRel[i]) && t > evRel[i] + d[1] + 1) evOn[i] = false;
        }
        float ge = session ? 1 : 0;
        // The session level closes 20% of the gap per tick going up and 8% going down, so the pose
        // enters faster than it leaves.
        sessionLevel += (ge - sessionLevel) * (ge > sessionLevel ? .2f : .08f);
        float gb = talkingNow ? 1 : 0;
        talkLevel += (gb - talkLevel) * (gb > talkLevel ? .45f : .2f);
        // Snaps the decayed tail to zero so the mode reset below can fire.
        if (sessionLevel < .002f && !session) sessionLevel = 0;
        // A full crossfade between modes takes 9 ticks at 0.12 per tick.
        for (int m = 0; m < MODES; m++)
            modeW[m] = approach(modeW[m], m == mode ? 1 : 0, .12f);
        // The gate opens over 4 ticks and closes over 3.
        gate = approach(gate, voice ? 1 : 0, voice ? .25f : .34f);
        armR = approach(armR, rightHandFree && !walking ? 1 : 0, .2f);
        armL = approach(armL, leftHandFree && !walking ? 1 : 0, .2f);
        bodyMix = approach(bodyMix, walking ? .6f : 1, .1f);
        hopGate = approach(hopGate, onGround && !walking ? 1 : 0, .5f);
        // Mode returns to talk only after the session has ended and its level has fully faded out.
        if (!session && sessionLevel <= 0) mode = M_TALK;
    }

    /**
     * Whisper counters move only on voiced ticks: a low tick (typing, or 0.15 under base) raises
     * whisperUp and clears whisperDown, any other voiced tick does the reverse. Whisper starts
     * after 10 low ticks in a row, or 2 while typing, and ends after 10 ordinary ones, after which
     * the shout check still runs in the same tick.
     */
    private void detectMode(float level, boolean talkingNow, boolean typing) {
        float mean = 0; for (float v : ring) mean += v; mean /= 8f;
        if (talkingNow) {
            boolean low = typing || level < base - .15f;
            if (low) { whisperUp++; whisperDown = 0; }
            else { whisperDown++; whisperUp = 0; }
        }
        // Whisper can be entered from any other mode, shout included.
        if (mode != M_WHISPER && whisperUp >= (typing ? 2 : 10)) { mode = M_WHISPER; return; }
        if (mode == M_WHISPER) {
            if (whisperDown < 10) return;
            mode = M_TALK;
        }
        if (mode != M_SHOUT) {
            // Shout needs the 8-tick mean at or above both 0.82 and base + 0.12 for 8 ticks in a
            // row; with base 0.65 the bar is 0.82, with base 0.75 it is 0.87.
            shoutUp = mean >= Math.max(.82f, base + .12f) ? shoutUp + 1 : 0;
            if (shoutUp >= 8) { mode = M_SHOUT; shoutDown = 0; }
        } else if (talkingNow) {
            // Shout ends after 20 voiced ticks in a row with the mean under base + 0.06; silent
            // ticks leave the count unchanged.
            shoutDown = mean < base + .06f ? shoutDown + 1 : 0;
            if (shoutDown >= 20) { mode = M_TALK; shoutUp = 0; }
        }
    }

    private void onset(double t) {
        // A new phrase releases the pause gestures still held.
        for (int i = 0; i < EVENT_SLOTS; i++)
            if (evOn[i] && (evKind[i] == HAUSSEMENT || evKind[i] == COUP_OEIL || evKind[i] == OREILLE)
                    && (Double.isNaN(evRel[i]) || evRel[i] > t)) evRel[i] = t;
        int kind;
        switch (mode) {
            case M_WHISPER -> kind = RAPPROCHE;
            case M_SHOUT -> kind = ELAN;
            default -> kind = TALK_CYCLE[onsetCount % TALK_CYCLE.length];
        }
        // onsetCount grows in every mode, so the talk cycle resumes wherever whisper or shout left
        // it.
        onsetCount++; phrase++;
        add(kind, t);
    }

    private void peak(double t) {
        if (mode == M_WHISPER) return;
        if (mode != M_SHOUT) {
            // Points with the hand opposite the stronger palm, the right on a tie, then swaps to
            // the other hand if the chosen one is not free, without checking that hand again.
            boolean right = !(weight(PAUME_G, t) < weight(PAUME_D, t));
            if (right && !rightFree) right = false;
            else if (!right && !leftFree) right = true;
            indexRight = right;
        }
        add(mode == M_SHOUT ? SAUT : INDEX, t);
        accentCount++;
    }

    /**
     * Takes the first free slot; if every slot is in use it overwrites the earliest start, the
     * lowest index on ties. Kinds with a fixed offset get their release tick now; the rest get NaN
     * and wait for tick to release them.
     */
    private void add(int kind, double t) {
        int slot = -1; double oldest = Double.MAX_VALUE;
        for (int i = 0; i < EVENT_SLOTS; i++) {
            if (!evOn[i]) { slot = i; break; }
            if (evStart[i] < oldest) { oldest = evStart[i]; slot = i; }
        }
        evOn[slot] = true; evKind[slot] = kind; evStart[slot] = t;
        int mr = DUR[kind][4]; evRel[slot] = mr >= 0 ? t + mr : Double.NaN;
    }

    /** Smoothstep envelope: rises over the rise ticks, fades over the fall ticks after release. */
    float weight(int kind, double t) {
        // Sums the envelopes of every active event of this kind and caps the total at 1, so
        // overlapping events cannot push a gesture past full.
        float sum = 0;
        for (int i = 0; i < EVENT_SLOTS; i++) {
            if (!evOn[i] || evKind[i] != kind) continue;
            int[] d = DUR[kind];
            float w = smoothSegment(t, evStart[i], evStart[i] + d[0]);
            if (!Double.isNaN(evRel[i]))
                w *= 1 - smoothSegment(t, evRel[i], evRel[i] + d[1]);
            sum += w;
        }
        return Math.min(1, sum);
    }

    double timeSince(int kind, double t) {
        // Returns ticks since the latest active start of the kind, or 1e9 when none is active.
        double best = -1e18;
        for (int i = 0; i < EVENT_SLOTS; i++)
            if (evOn[i] && evKind[i] == kind && evStart[i] > best) best = evStart[i];
        return best < -1e17 ? 1e9 : t - best;
    }

    static float smoothSegment(double t, double t0, double t1) {
        // A zero or negative span becomes a step at t0; otherwise u is the clamped position in the
        // span and 3u^2 - 2u^3 gives 0.5 at u 0.5 and 0.15625 at u 0.25.
        if (t1 <= t0) return t >= t0 ? 1 : 0;
        float u = (float) Mth.clamp((t - t0) / (t1 - t0), 0.0, 1.0);
        return u * u * (3 - 2 * u);
    }

    private static float approach(float v, float target, float step) {
        // Moves at most step toward target without overshooting, e.g. 0.9 toward 1 by 0.2 gives 1.
        return v < target ? Math.min(target, v + step) : Math.max(target, v - step);
    }
}

package com.solvinix.client.companion.species;

import com.solvinix.client.companion.model.Part;
import com.solvinix.client.companion.model.Pose;

/**
 * Shared six-legged rig: body/chest/neck/head/jaw, six legs with lower
 * segments, antenna chains and a tail. Variants tune the gait and idle
 * parameters and add their own layer via {@link #extras}.
 */
public abstract class HexapodV6 extends VanillaSpecies {

    protected Part body, chest, neck, head, jaw;
    protected final Part[] legs = new Part[6];
    protected final Part[] lows = new Part[6];
    protected Part[] antR = new Part[0], antL = new Part[0], tail = new Part[0];
    protected Eye eyeR, eyeL;

    protected float swing = 0.4f, lift = 0.35f, bobAmt = 0.4f;
    protected float sinkSit = 1.0f, sinkSleep = 2.0f;
    protected float cheerH = 3.0f, jumpH = 4.0f;
    protected float antCalm = 0.1f, antJoy = 0.3f, tailCalm = 0.06f, tailJoy = 0.18f;

    protected HexapodV6(String model) { super(model); }

    /** Per-frame blends from {@link #animate}: {@code stand + sit + sleep == 1}. */
    protected static final class Mix {
        public float stand, sit, sleep, awake;
        public float walk, happy, cheer;
    }
    private final Mix mix = new Mix();
    private final float[] lids = new float[2];

    @Override
    public void animate(Pose p, AnimState s) {
        float t = s.time;
        boolean d = s.detail;
        int cur = d ? s.current() : 0;

        // Action 27 pulls the rig into the sleep pose at three times its drive, so the pose is
        // full once the drive reaches a third. It only does this when detailed.
        float sleepW = Math.max(Rigs.ease(s.sleep), d ? Math.min(1f, s.play(27) * 3f) : 0f);
        // Sit is scaled by what sleep leaves over, so the two never add past 1. Example: sleep 0.5
        // and eased sit 1 give sitW 0.5 and standW 0.
        float sitW = Rigs.ease(s.sit) * (1f - sleepW);
        float standW = Rigs.clamp(1f - sitW - sleepW, 0f, 1f);
        float awake = 1f - sleepW;
        // Walk speed may reach 1.6, so gait swing and lift can overshoot their base values by 60%.
        float walk = Rigs.clamp(s.walkSpeed, 0f, 1.6f) * standW;
        float happy = s.happy * awake;
        float cheer = d ? s.play(21) : 0f;
        float sway = s.spring[0], bob = s.spring[2], surge = s.spring[3];

        // Legs: tripod groups A (0,3,4) and B (1,2,5).
        float ph = s.walkPhase;
        for (int i = 0; i < 6; i++) {
            if (legs[i] == null) continue;
            // The two tripods run half a cycle apart, so one group is planted while the other
            // steps.
            boolean A = (i == 0 || i == 3 || i == 4);
            float a = A ? ph : ph + (float) Math.PI;
            // Even and odd legs take opposite signs, so mirrored legs raise in opposite rotZ
            // directions.
            float side = ((i & 1) == 0) ? -1f : 1f;
            // Lift only happens on the half cycle where the cosine is positive. The other half
            // stays flat on the ground.
            float up = Math.max(0f, Rigs.cos(a)) * lift * walk;
            p.rotY(legs[i], Rigs.sin(a) * swing * walk);
            p.rotZ(legs[i], up * side);
            // The lower segment counter-rotates by 60% of the upper lift.
            if (lows[i] != null) p.rotZ(lows[i], -up * 0.6f * side);
        }
        // The absolute sine bobs the body twice per gait cycle, once for each tripod step.
        p.move(body, 0f, Math.abs(Rigs.sin(ph)) * bobAmt * walk, 0f);
        // Turn lean is capped at ±0.2 radians and fades out when not standing.
        p.rotZ(body, Rigs.sin(ph) * 0.04f * walk - Rigs.clamp(s.turn * 2f, -0.2f, 0.2f) * standW);
        p.rotX(body, Rigs.clamp(-s.vy * 1.2f, -0.3f, 0.3f) * standW);

        // Breathing: a slow swell of the chest while awake, plus a deeper
        // rise while asleep.
        float breath = Rigs.sin(t * 0.12f) * 0.016f * awake + Rigs.sin(t * 0.06f) * 0.03f * sleepW;
        if (chest != null) p.scale(chest, 1f + breath * 0.6f, 1f + breath, 1f + breath * 0.4f);

        // Head follows the look direction, with a curious tilt when detailed.
        p.rotY(head, Rigs.clamp(s.headYaw, -1f, 1f) * 0.7f * awake);
        p.rotX(head, Rigs.clamp(s.headPitch, -0.6f, 0.7f) * 0.6f * awake);
        if (d) p.rotZ(head, Rigs.curiousTilt(t, s.seed) * standW);

        // Antennae: a calm wave while awake, quickened by happiness and cheering.
        // Phase-offset along each chain.
        float calm = antCalm * awake;
        float brisk = antJoy * Rigs.clamp(happy + cheer, 0f, 1f);
        for (int sd = 0; sd < 2; sd++) {
            Part[] a = sd == 0 ? antR : antL;
            float sg = sd == 0 ? -1f : 1f;
            // The second antenna runs 1.7 radians ahead, so the pair never waves in step.
            float off = sd * 1.7f;
            for (int i = 0; i < a.length; i++) {
                float w = Rigs.sin(t * 0.07f + off - i * 0.5f) * calm
                        + Rigs.sin(t * 0.5f + off - i * 0.5f) * brisk;
                // Only the root segment carries posture: lifting with walk, dipping with surge and
                // drooping asleep. Later segments follow the bob spring.
                p.rotX(a[i], w + (i == 0
                        ? 0.3f * walk - surge * 0.4f + 0.6f * sleepW
                        : -bob * 0.4f));
                p.rotZ(a[i], Rigs.sin(t * 0.05f + off) * calm * 0.6f * sg
                        + sway * 0.15f + (i == 0 ? 0.3f * sleepW * sg : 0f));
            }
        }

        // Tail: a long lazy swish, quickened when content or cheering, with a
        // touch of gait motion while walking.
        float tc = tailCalm * (1f - 0.6f * sleepW);
        float tj = tailJoy * Rigs.clamp(happy + cheer, 0f, 1f);
        for (int i = 0; i < tail.length; i++) {
            // The swing grows toward the tip. Segment 3 has k = 1.9.
            float k = 1f + i * 0.3f;
            float w = Rigs.sin(t * 0.08f - i * 0.6f) * tc + Rigs.sin(t * 0.4f - i * 0.6f) * tj;
            p.rotY(tail[i], w * k - sway * 0.3f);
            p.rotX(tail[i], bob * 0.15f * k
                    + (i == 0 ? Rigs.sin(ph * 2f) * 0.04f * walk : 0f));
        }

        // Happy bounce and rest postures.
        if (happy > 0.001f) {
            p.move(body, 0f, Math.max(0f, Rigs.sin(t * 0.45f)) * 0.6f * happy * standW, 0f);
        }
        if (sitW > 0.001f) {
            p.move(body, 0f, -sinkSit * sitW, 0f);
            for (int i = 0; i < 6; i++) p.rotZ(legs[i], ((i & 1) == 0 ? -0.35f : 0.35f) * sitW);
        }
        if (sleepW > 0.001f) {   // curled up
            p.move(body, 0f, -sinkSleep * sleepW, 0f);
            for (int i = 0; i < 6; i++) p.rotZ(legs[i], ((i & 1) == 0 ? -0.8f : 0.8f) * sleepW);
            p.rotX(head, 0.3f * sleepW).rotZ(head, 0.1f * sleepW);
        }

        // Actions run only when detailed. Otherwise cur stays 0 and no action-specific eye
        // override applies.
        if (d) actions(p, s, cur, standW);

        // A single Mix instance is overwritten every frame. extras must read it during the call
        // only.
        mix.stand = standW; mix.sit = sitW; mix.sleep = sleepW; mix.awake = awake;
        mix.walk = walk; mix.happy = happy; mix.cheer = cheer;
        extras(p, s, mix);

        // expression writes blink into lids[0] and squint into lids[1].
        expression(s, lids);
        float blink = lids[0], squint = lids[1];
        // Eyes shut during these actions.
        if (cur == 12 || cur == 25 || cur == 27) blink = 1f;
        if (cur == 24) { squint = 0f; blink = 0f; }   // eyes wide open
        int g = gaze(s);
        poseEye(p, eyeR, blink, squint, g);
        poseEye(p, eyeL, blink, squint, g);
        poseGear(p, s, sitW);
    }

    /**
     * Keyframed play actions, weighted by the action's own drive; {@code w}
     * fades the whole set out when not standing.
     */
    private void actions(Pose p, AnimState s, int cur, float w) {
        float t = s.time;
        // The action's drive is faded by standW, so sitting or sleeping mutes it.
        float a = s.play(cur) * w;                     // drive for the action
        Part root = p.model.root();                    // model root
        switch (cur) {
            // One full head shake over the action, as actionT runs through one period.
            case 2 -> p.rotY(head, Rigs.sin(6.2831855f * s.actionT) * 0.9f * a);
            case 3, 13 -> p.rotX(head, (0.4f + Rigs.sin(t * 1.2f) * 0.08f) * a);
            case 11 -> p.rotZ(body, Rigs.sin(t * 2.6f) * 0.12f * a);
            case 12 -> p.rotZ(head, Rigs.sin(t * 0.22f) * 0.25f * a).rotX(head, -0.1f * a);
            case 20 -> {
                p.move(body, 0f, -1.2f * a, 0f).rotX(head, 0.3f * a);
                for (int i = 0; i < 6; i++) p.rotZ(legs[i], ((i & 1) == 0 ? -0.6f : 0.6f) * a);
            }
            case 21 -> p.move(root, 0f, Math.abs(Rigs.sin(t * 0.5f)) * cheerH * a, 0f);
            case 23 -> {
                float b = Rigs.sin(t * 0.45f);
                p.move(body, b * 0.6f * a, Math.abs(b) * 0.8f * a, 0f).rotZ(body, b * 0.12f * a)
                        .rotZ(head, -b * 0.25f * a);
            }
            default -> { }
        }
        // Full turn over the action.
        if (cur == 4 || cur == 15) {
            // This uses the stand weight, not the drive, so the full turn completes even while the
            // drive is low.
            p.rotY(root, Rigs.ease(s.actionT) * 6.2831855f * w);
        }
        // Action 9 arcs to a peak of 3 at actionT 0.5 and drifts forward 2 units by the end.
        float j = cur == 5 ? Rigs.jump(s, jumpH)
                : cur == 9 ? Rigs.sin((float) Math.PI * s.actionT) * 3f : 0f;
        if (j > 0) p.move(root, 0f, j * w, cur == 9 ? s.actionT * 2f * w : 0f);
    }

    /** Species-specific layer, applied after the shared pose. */
    protected void extras(Pose p, AnimState s, Mix m) { }

    @Override public Part headPart() { return head; }
}

/*
 * Poses a four-legged companion each frame by stacking rotations, moves and scales onto its parts
 * through the Pose. animate first splits the creature into stand, sit and sleep weights, taken
 * from the AnimState and from some action clips. It then layers gait, body, face, ears, tails and
 * jaw, scaled by those weights. After that it adds the sit and sleep layers, then the action-clip
 * table (split over actions and actions2), then the species extras hook. It finishes with the eyes
 * and gear. Subclasses fill the part handles and tuning fields; mix and lids are instance fields
 * overwritten on every animate call.
 */
package com.solvinix.client.companion.species;

import com.solvinix.client.companion.model.Part;
import com.solvinix.client.companion.model.Pose;

/**
 * Shared base for four-legged vanilla companion species: the part handles a
 * species fills in, a set of tuning fields, and the common {@code animate}
 * that drives legs, body, face, ears, tails, jaw, eyes and the action clips.
 */
public abstract class QuadrupedV6 extends VanillaSpecies {

    protected QuadrupedV6(String id) { super(id); }

    // ---- part handles ----
    protected Part body, chest, neck, head, jaw;
    /**
     * Each ear is a chain: index 0 is the root that flattens with run and joy, and later entries
     * are tip segments that flop. Either array may be null and is then skipped, but ear twitching
     * runs only when both are set.
     */
    protected Part[] earR, earL;
    /**
     * Starts empty, so a tailless species runs no tail code. Each inner array is a root-first
     * chain; an inner array may be empty (guarded by length checks) but the loops index it without
     * a null check.
     */
    protected Part[][] tails = new Part[0][];
    /**
     * leg() skips a whole limb only when its upper part is null; the lower and paw handles are
     * passed to the Pose as they are.
     */
    protected Part legFR, legFL, legBR, legBL, lowFR, lowFL, lowBR, lowBL,
            pawFR, pawFL, pawBR, pawBL;
    protected Eye eyeR, eyeL;

    // ---- tuning the shared motions read (the per-species flavor knobs) ----
    protected float swingF = 0.6F, swingB = 0.55F, bobAmt = 0.45F;
    protected float liftF = 0.9F, liftB = 0.7F;     // forelimb/hindlimb knee lift scale
    /**
     * tailCalm is the amplitude of the slow idle sway, and tailBrisk the amplitude of the faster
     * wag driven by happiness and the wag clips.
     */
    protected float tailCalm = 0.08F, tailBrisk = 0.13F;
    protected float tailHappyLift = rad(58), tailWrapSit = rad(24), tailWrapSleep = rad(42);
    protected float earJoy = 0.28F, earRun = 0.45F;
    /**
     * The drops are multiplied by the sit or sleep weight. sitTilt pitches the body, and the neck
     * takes back 73% of it to keep the head level.
     */
    protected float sitDrop = 1.6F, sitTilt = rad(-30), sleepDrop = 5.4F;
    protected float jumpH = 6.0F, cheerH = 4.0F;
    /**
     * Applied only as a fraction of standing: at standW = 1 the neck gets rad(-8) * 0.6 of yaw,
     * and none while fully sitting or asleep.
     */
    protected float restNeckYaw = -8, restHeadRoll = -6;
    /** Sideways fan of multiple tails, scaled by each tail's offset from the centre tail. */
    protected float fanSpread = 0.0F;

    // ---- reused per-frame working set ----
    protected static final class Mix { public float stand, sit, sleep, walk, run, happy; }
    /**
     * Filled just before extras is called, so its values are only meaningful during that call.
     */
    private final Mix mix = new Mix();
    /**
     * expression writes lids[0] as blink and lids[1] as squint.
     */
    private final float[] lids = new float[2];

    /** Species flavor hook: extra clips/states after the shared body, jaw out. */
    protected float extras(Pose p, AnimState s, Mix m, float jaw) { return jaw; }

    @Override
    public void animate(Pose p, AnimState s) {
        float t = s.time;
        boolean d = s.detail;
        // With detail off, cur is 0, which matches none of the clip checks, and every clip weight
        // below is 0.
        int cur = d ? s.current() : 0;

        // action weights that pull the pose into sit/sleep
        float sleepW = Math.max(Rigs.ease(s.sleep),
                d ? Math.min(1f, s.play(27) * 3f) : 0f);
        float scratch = d ? s.play(1) : 0f;
        float pawA = d ? s.play(14) : 0f;
        float sing = d ? s.play(18) : 0f;
        // Sitting takes the strongest of the sit state and clips 1, 14 and 18, then yields to
        // sleep: sit 1 with sleepW 0.75 gives sitW 0.25.
        float sitW = Math.max(Math.max(Rigs.ease(s.sit), scratch), Math.max(pawA, sing)) * (1f - sleepW);
        // Whatever sit and sleep leave is standing; with sitW 0.25 and sleepW 0.75 it is 0, so
        // locomotion fades out completely.
        float standW = Rigs.clamp(1f - sitW - sleepW, 0f, 1f);
        float sp = s.walkSpeed * standW;
        float walk = Rigs.clamp(sp, 0f, 1.6f);
        // run ramps in above walk speed 1.2
        float run = Rigs.clamp((s.walkSpeed - 1.2f) / 0.5f, 0f, 1f) * standW;
        float happy = s.happy * standW;
        float sway = s.spring[0], swayTip = s.spring[1], bob = s.spring[2], surge = s.spring[3];
        float ph = s.walkPhase;
        float gallop = Rigs.clamp((sp - 1.2f) / 0.5f, 0f, 1f);

        // ---- legs: a diagonal trot, blending toward a gallop pairing at speed ----
        leg(p, legFL, lowFL, pawFL, ph, walk, swingF, liftF);
        leg(p, legFR, lowFR, pawFR, Rigs.lerp(ph + (float) Math.PI, ph + 0.3f, gallop), walk, swingF, liftF);
        leg(p, legBL, lowBL, pawBL, ph + (float) Math.PI, walk, swingB, liftB);
        leg(p, legBR, lowBR, pawBR, Rigs.lerp(ph, ph + (float) Math.PI + 0.3f, gallop), walk, swingB, liftB);

        // body: stride bob, run dip, vertical-speed pitch, turn lean,
        // and an airborne tuck + landing squash.
        p.move(body, 0, Rigs.strideBob(ph, sp, bobAmt) - run * 0.4f, 0);
        // Vertical speed pitches the body up to ±0.35: vy = -0.1 gives +0.14, scaled by standW.
        p.rotX(body, Rigs.sin(ph * 2) * 0.05f * run + Rigs.clamp(-s.vy * 1.4f, -0.35f, 0.35f) * standW);
        p.rotZ(body, Rigs.sin(ph) * 0.03f * Rigs.clamp(sp, 0f, 1f) - Rigs.clamp(s.turn * 2, -0.2f, 0.2f) * standW);
        // Off the ground, front thighs fold forward and hind thighs back, up to 0.6 once |vy|
        // reaches 0.25.
        if (!s.onGround) {
            float tuck = Rigs.clamp(Math.abs(s.vy) * 4f, 0f, 1f) * standW;
            p.rotX(legFL, -0.6f * tuck); p.rotX(legFR, -0.6f * tuck);
            p.rotX(legBL, 0.6f * tuck);  p.rotX(legBR, 0.6f * tuck);
        }
        // At full landing and standing weight the body scales to 1.03, 0.94, 1.03, a short squash.
        if (s.landing > 0) {
            float l = s.landing * standW;
            p.scale(body, 1f + 0.03f * l, 1f - 0.06f * l, 1f + 0.03f * l);
        }

        // Awake, the breath is a fast shallow wave (±0.016). Asleep it crossfades to a slower wave
        // of twice the depth.
        float breath = Rigs.sin(t * 0.11f) * 0.016f * (1f - sleepW)
                + Rigs.sin(t * 0.06f) * 0.032f * sleepW;       // deeper slow roll when asleep
        // chest is optional; the chest stretches most on Y and least on Z.
        if (chest != null) p.scale(chest, 1f + breath * 0.6f, 1f + breath, 1f + breath * 0.3f);

        // face: clamped head look + vy nod, a stand rest carriage, curious tilt
        float awake = 1f - sleepW;
        // Look angles are clamped and faded out by sleep. Neck and head share the yaw 0.35 + 0.55,
        // so together they turn 0.9 of the look.
        float hy = Rigs.clamp(s.headYaw, -1.2f, 1.2f) * awake;
        float hp = Rigs.clamp(s.headPitch, -0.7f, 0.8f) * awake;
        p.rotY(neck, hy * 0.35f + rad(restNeckYaw) * standW * 0.6f);
        p.rotY(head, hy * 0.55f);
        p.rotX(neck, hp * 0.3f);
        // Adds a nod from vertical speed, capped at ±0.3, while standing.
        p.rotX(head, hp * 0.55f + Rigs.clamp(s.vy * 1.2f, -0.3f, 0.3f) * standW);
        p.rotZ(head, (d ? Rigs.curiousTilt(t, s.seed) : 0f) * standW + rad(restHeadRoll) * standW * 0.6f);
        p.rotY(head, Rigs.clamp(s.turn * 3f, -0.4f, 0.4f) * standW);
        // neck stretch while running
        p.rotX(neck, 0.18f * run); p.rotX(head, -0.12f * run);
        if (d && earL != null && earR != null) Rigs.earTwitch(p, earL[0], earR[0], t, s.seed, awake);

        // ---- ears: flatten with run/joy/surge; tip segments flop and sway ----
        float earBack = -earRun * run - earJoy * happy - surge * 0.25f;  // surge flicks them flat
        float earFlop = -bob * 0.5f;
        for (Part[] e : new Part[][]{earL, earR}) {
            if (e == null) continue;
            p.rotX(e[0], earBack + earFlop * 0.4f);
            // Tip segments flop with the bob and sway with the first spring value on Z.
            for (int i = 1; i < e.length; i++)
                p.rotX(e[i], earFlop * 0.6f - surge * 0.15f).rotZ(e[i], sway * 0.15f);
        }

        // ---- tails: controlled sway + happy dock-lift + spring drag ----
        float wagA = d ? Math.max(s.play(6), s.play(12)) : 0f;
        // Sleep cuts the idle sway to 25% and running to 30%: fully asleep, calm = 0.08 * 0.25 =
        // 0.02.
        float calm = tailCalm * Rigs.lerp(1f, 0.25f, sleepW) * (1f - run * 0.7f);
        float brisk = tailBrisk * Rigs.clamp(happy * 0.6f + wagA, 0f, 1f) * (1f - sleepW) * (1f - run * 0.7f);
        for (int c = 0; c < tails.length; c++) {
            Part[] tl = tails[c];
            // Each tail is phase-shifted by 0.7 so several tails don't move in lockstep.
            float off = c * 0.7f;
            // side centres tail indices on zero: three tails give -1, 0, 1. A single tail gets 0,
            // so fanSpread has no effect.
            float side = tails.length > 1 ? (c - (tails.length - 1) * 0.5f) : 0f;
            for (int i = 0; i < tl.length; i++) {
                // Amplitude grows down the chain: segment 4 moves at k = 2.0. Each segment's wave
                // lags the previous one by 0.6, so motion travels toward the tip.
                float k = 1f + i * 0.25f;
                float wave = Rigs.sin(t * 0.09f - i * 0.6f - off) * calm
                        + Rigs.sin(t * 0.36f - i * 0.6f - off) * brisk;
                // The first two segments follow the body's sway spring, and the rest follow the
                // tip spring.
                p.rotY(tl[i], wave * k - (i < 2 ? sway * 0.35f : swayTip * 0.3f));
                p.rotX(tl[i], bob * 0.12f * k);
                if (i > 0) p.rotX(tl[i], -0.1f * run - rad(8) * happy * 0.5f);
            }
            // The root lifts with happiness and running, and dips slightly with a stride rhythm
            // while walking. In multi-tail species it also fans sideways, spreading more when
            // happy or sitting and less while running.
            if (tl.length > 0) {
                p.rotX(tl[0], tailHappyLift * happy + 0.35f * run - walk * 0.08f
                        + Rigs.sin(ph * 2) * 0.05f * walk);
                // multiple tails fan out sideways from the centre
                p.rotY(tl[0], side * fanSpread * (0.35f * happy - 0.45f * run)
                        + side * fanSpread * 0.4f * sitW);
            }
        }

        // ---- jaw: pant with happiness, widening when running ----
        float jawOpen = happy * (0.2f + 0.08f * Rigs.sin(t * 0.9f)) + run * 0.12f;

        // happy head lift
        p.rotX(neck, rad(-14) * happy); p.rotX(head, rad(-6) * happy);

        // These layers add onto the base pose built above; weights at or below 0.001 are skipped.
        if (sitW > 0.001f) sitLayer(p, sitW);
        if (sleepW > 0.001f) sleepLayer(p, sleepW);
        // Clips run only with detail on; the jaw value passes through the clip bodies so each can
        // add to it.
        if (d) jawOpen = actions(p, s, cur, standW, jawOpen, scratch, pawA, sing);

        mix.stand = standW; mix.sit = sitW; mix.sleep = sleepW;
        mix.walk = walk; mix.run = run; mix.happy = happy;
        jawOpen = extras(p, s, mix, jawOpen);

        // A jawless species skips the jaw; otherwise the total opening from all layers is clamped
        // to 0..0.9.
        if (jaw != null) p.rotX(jaw, Rigs.clamp(jawOpen, 0f, 0.9f));
        expression(s, lids);
        float blink = lids[0], squint = lids[1];
        // These clips force the eyes shut, and clip 18 half-closes them.
        if (cur == 12 || cur == 25 || cur == 27
                || cur == 8 || cur == 1 || cur == 16) blink = 1f;
        if (cur == 18) blink = Math.max(blink, 0.6f);
        if (cur == 24) { squint = 0f; blink = 0f; }  // eyes held wide open
        // Clip 24 also fixes the gaze at 0 instead of asking gaze(s).
        int g = cur == 24 ? 0 : gaze(s);
        poseEye(p, eyeR, blink, squint, g);
        poseEye(p, eyeL, blink, squint, g);
        // The last argument is a motion amount of 0.1 at rest, rising to 0.28 at full run.
        poseGear(p, s, sitW, 0.18f * run + 0.1f);
    }

    // one leg: thigh swing, knee lift on the back stroke, paw counter-flex
    private static void leg(Pose p, Part up, Part low, Part pw, float phase, float amt,
            float swingK, float liftK) {
        // A limb with no upper part, or with negligible gait amount, is left untouched.
        if (amt <= 0.001f || up == null) return;
        float swing = Rigs.sin(phase) * swingK * amt;
        // -cos is positive only for phases between π/2 and 3π/2, so the knee lifts during half the
        // cycle and peaks at phase π.
        float lift = Math.max(0f, -Rigs.cos(phase)) * amt;
        p.rotX(up, swing);
        p.rotX(low, liftK * lift);
        // The paw counter-flexes against the thigh swing and curls further as the knee lifts.
        p.rotX(pw, -swing * 0.8f - 0.45f * lift);
    }

    // ---- sit: haunches sink, front legs stay upright, tails wrap in ----
    protected void sitLayer(Pose p, float w) {
        // Sitting pitches and lowers the body and pushes it 1.2 back at full weight; the neck
        // takes back 73% of the tilt.
        p.rotX(body, sitTilt * w).move(body, 0, -sitDrop * w, -1.2f * w);
        p.rotX(neck, -sitTilt * 0.73f * w).rotX(head, rad(10) * w);
        // The front thighs get the opposite of the body tilt so they stay upright. The hind legs
        // fold at thigh, shin and paw into haunches.
        p.rotX(legFR, -sitTilt * w); p.rotX(legFL, -sitTilt * w);
        p.rotX(legBR, rad(-62) * w); p.rotX(legBL, rad(-62) * w);
        p.rotX(lowBR, rad(70) * w);  p.rotX(lowBL, rad(70) * w);
        p.rotX(pawBR, rad(22) * w);  p.rotX(pawBL, rad(22) * w);
        // Tail roots dip and later segments wrap sideways by tailWrapSit.
        for (Part[] tl : tails) {
            if (tl.length == 0) continue;
            p.rotX(tl[0], rad(-12) * w);
            for (int i = 1; i < tl.length; i++)
                p.rotY(tl[i], tailWrapSit * w).rotX(tl[i], rad(-6) * w);
        }
        p.rotZ(head, rad(8) * w);
    }

    // ---- sleep: settle down, legs tucked, head turned aside ----
    protected void sleepLayer(Pose p, float w) {
        // Sleep lowers the body, folds all four legs under, and turns the neck down and aside.
        p.move(body, 0, -sleepDrop * w, 0);
        p.rotX(legFR, rad(-84) * w); p.rotX(legFL, rad(-84) * w);
        p.rotX(legBR, rad(-70) * w); p.rotX(legBL, rad(-70) * w);
        p.rotX(lowBR, rad(120) * w); p.rotX(lowBL, rad(120) * w);
        p.rotX(neck, rad(30) * w).rotY(neck, rad(-30) * w);
        for (Part[] e : new Part[][]{earL, earR}) if (e != null) p.rotX(e[0], rad(40) * w);
        for (Part[] tl : tails) {
            if (tl.length == 0) continue;
            p.rotX(tl[0], rad(36) * w).rotY(tl[0], rad(40) * w);
            // Later tail segments wrap sideways by tailWrapSleep. Each is also pitched by minus
            // its restX() times w, cancelling that rest pitch at full sleep.
            for (int i = 1; i < tl.length; i++)
                // straighten the rest curl and wrap the segments sideways
                p.rotY(tl[i], tailWrapSleep * w).rotX(tl[i], -tl[i].restX() * w);
        }
    }

    // ---- shared action bodies: helpers + the table switch ----
    private void tailsY(Pose p, float a) {
        // Yaws every segment of every tail by the same angle.
        for (Part[] tl : tails) for (Part b : tl) p.rotY(b, a);
    }
    private void tailsRootX(Pose p, float a) {
        for (Part[] tl : tails) if (tl.length > 0) p.rotX(tl[0], a);
    }
    private void earsX(Pose p, float a) {
        if (earL != null) p.rotX(earL[0], a);
        if (earR != null) p.rotX(earR[0], a);
    }

    /**
     * w is standW, so most clips fade out while sitting or sleeping. Clips 1, 14 and 18 instead
     * use their own weights, which also drive sitW, and clip 25 ignores w. Clips not handled here
     * go on to actions2. After the switch, root spins and jumps for clips 4, 5, 26 and 9 are added
     * on top.
     */
    private float actions(Pose p, AnimState s, int cur, float w, float jaw,
            float scratch, float pawA, float sing) {
        float t = s.time;
        switch (cur) {
            case 1:
                // The right hind leg scratches back and forth around -0.9 while the head tilts
                // toward it.
                p.rotX(legBR, (-0.9f + Rigs.sin(t * 2.4f) * 0.45f) * scratch).rotX(lowBR, -0.4f * scratch);
                p.rotZ(head, 0.35f * scratch).rotY(neck, -0.35f * scratch); break;
            case 2: {
                float a = s.play(cur) * w;
                // 6.2831855f is 2π, so the head shakes through one full side-to-side cycle as
                // actionT goes from 0 to 1.
                p.rotY(neck, Rigs.sin(6.2831855f * s.actionT) * 0.45f * a)
                        .rotY(head, Rigs.sin(6.2831855f * s.actionT) * 0.5f * a)
                        .rotX(head, -0.15f * a);
                break;
            }
            case 3: {
                float a = s.play(cur) * w;
                p.rotX(neck, 0.5f * a).rotX(head, (0.25f + Rigs.sin(t * 1.7f) * 0.06f) * a)
                        .rotX(body, 0.1f * a);
                // Only the positive half of the sine opens the jaw, giving short chewing pulses.
                jaw += Math.max(0f, Rigs.sin(t * 1.7f)) * 0.06f * a;
                break;
            }
            case 6: {
                float a = s.play(cur) * w;
                p.move(body, 0, Math.abs(Rigs.sin(t * 0.3f)) * 0.25f * a, 0);
                break;
            }
            case 13: {
                float a = s.play(cur) * w;
                p.rotX(neck, 0.75f * a).rotX(head, 0.35f * a);
                jaw += Math.max(0f, Rigs.sin(t * 1.2f)) * 0.35f * a; break;
            }
            case 14:
                p.rotX(legFR, -1.15f * pawA).rotX(lowFR, 0.5f * pawA).rotX(pawFR, -0.3f * pawA);
                p.rotZ(head, -0.25f * pawA);
                jaw += 0.15f * pawA;
                break;
            // Clips 7, 10 and 22 share one front-down pose. 22 dips the neck instead of raising
            // it, 7 opens the jaw instead of swinging the tails.
            case 7: case 10: case 22: {
                float a = s.play(cur) * w;
                p.rotX(body, 0.3f * a).move(body, 0, -1.2f * a, 0);
                p.rotX(legFL, -0.9f * a).rotX(legFR, -0.9f * a)
                        .rotX(pawFL, 0.6f * a).rotX(pawFR, 0.6f * a);
                p.rotX(legBL, -0.3f * a).rotX(legBR, -0.3f * a);
                p.rotX(neck, cur == 22 ? 0.2f * a : -0.3f * a).rotX(head, -0.2f * a);
                tailsRootX(p, 0.6f * a);
                if (cur != 7) tailsY(p, Rigs.sin(t * 0.7f) * 0.3f * a);
                if (cur == 7) jaw += 0.4f * a;
                break;
            }
            case 8: {
                float a = s.play(cur) * w;
                p.rotY(neck, 0.9f * a).rotY(head, 0.5f * a).rotX(head, (0.45f + Rigs.sin(t * 1.3f) * 0.12f) * a);
                break;
            }
            case 11: {
                float a = s.play(cur) * w;
                float sh = Rigs.sin(t * 2.6f) * a;
                // The body and head rock in opposite directions, with the ears and tails
                // following.
                p.rotZ(body, sh * 0.3f).rotZ(head, -sh * 0.35f);
                if (earL != null) p.rotZ(earL[0], -sh * 0.5f);
                if (earR != null) p.rotZ(earR[0], -sh * 0.5f);
                tailsY(p, sh * 0.25f);
                break;
            }
            case 12: {
                float a = s.play(cur) * w;
                p.rotZ(head, Rigs.sin(t * 0.45f) * 0.25f * a).rotX(neck, -0.15f * a);
                earsX(p, -0.45f * a);
                break;
            }
            case 18:
                p.rotX(neck, -0.55f * sing).rotX(head, -0.45f * sing);
                earsX(p, -0.3f * sing);
                jaw += (0.5f + Rigs.sin(t * 0.3f) * 0.1f) * sing;
                break;
            case 25: {
                float a = s.play(cur);
                p.rotX(neck, -0.3f * a).rotX(head, -0.25f * a);
                earsX(p, -0.4f * a);
                jaw += 0.85f * a;
                break;
            }
            default:
                // remaining clips live in the second half of the table
                jaw = actions2(p, s, cur, w, jaw);
        }
        // Clip 4 spins the whole model one full turn over the clip.
        if (cur == 4) p.rotY(p.model.root(), Rigs.ease(s.actionT) * 6.2831855f);
        // For clip 9, j follows a sine arc peaking at 5 when actionT = 0.5. There the tuck is
        // clamp(5/3) = 1, and the root has moved 2 units forward on Z.
        float j = (cur == 5 || cur == 26) ? Rigs.jump(s, jumpH)
                : cur == 9 ? Rigs.sin((float) Math.PI * s.actionT) * 5f : 0f;
        if (j > 0) {
            p.move(p.model.root(), 0, j * w, cur == 9 ? s.actionT * 4f * w : 0);
            float tuck = Rigs.clamp(j / 3f, 0f, 1f) * w;
            p.rotX(legFL, -0.7f * tuck); p.rotX(legFR, -0.7f * tuck);
            p.rotX(legBL, 0.7f * tuck);  p.rotX(legBR, 0.7f * tuck);
            // During clip 9 the body pitches from +0.4 to -0.4 across the leap.
            if (cur == 9) p.rotX(body, (0.4f - 0.8f * s.actionT) * w);
        }
        return jaw;
    }

    // second half of the quadruped action table
    private float actions2(Pose p, AnimState s, int cur, float w, float jaw) {
        float t = s.time;
        switch (cur) {
            case 15: {
                float a = s.play(cur) * w;
                p.move(body, 0, -4.5f * a, 0);
                p.rotX(legFL, -1.2f * a).rotX(legFR, -1.2f * a)
                        .rotX(legBL, 0.9f * a).rotX(legBR, 0.9f * a);
                // Clip 15 lowers the body and rolls it one full turn.
                p.rotZ(body, Rigs.ease(s.actionT) * 6.2831855f);
                break;
            }
            case 16: {
                float a = s.play(cur) * w;
                // Clip 16 reaches its full pose early: k is already 1 once play reaches 0.4.
                float k = Math.min(1f, a * 2.5f);
                p.move(body, 0, -4.2f * k, 0).rotZ(body, 1.5f * k);
                p.rotZ(legFL, -0.3f * k).rotZ(legFR, 0.3f * k)
                        .rotZ(legBL, -0.3f * k).rotZ(legBR, 0.3f * k);
                jaw += 0.25f * k;
                break;
            }
            case 17: {  // a full forward flip through the air
                // Clip 17 uses w directly rather than a play weight: the root rises up to 8 at
                // mid-clip while the body pitches a full turn.
                p.move(p.model.root(), 0, Rigs.sin((float) Math.PI * s.actionT) * 8f * w, 0);
                p.rotX(body, -6.2831855f * Rigs.ease(s.actionT) * w);
                p.rotX(legFL, -0.7f * w).rotX(legFR, -0.7f * w)
                        .rotX(legBL, 0.7f * w).rotX(legBR, 0.7f * w);
                break;
            }
            case 19: {
                float a = s.play(cur) * w;
                p.rotX(body, 0.15f * a).rotX(neck, 0.45f * a);
                // The front legs paddle in opposite phase, and each shin bends only on its own
                // half of the sine.
                p.rotX(legFL, (-0.5f + Rigs.sin(t * 1.6f) * 0.6f) * a)
                        .rotX(lowFL, Math.max(0f, Rigs.sin(t * 1.6f)) * 0.8f * a);
                p.rotX(legFR, (-0.5f - Rigs.sin(t * 1.6f) * 0.6f) * a)
                        .rotX(lowFR, Math.max(0f, -Rigs.sin(t * 1.6f)) * 0.8f * a);
                tailsRootX(p, 0.5f * a);
                break;
            }
            case 20: {
                float a = s.play(cur) * w;
                p.move(body, 0, -2.2f * a, 0).rotX(body, 0.08f * a);
                p.rotX(legFL, -0.5f * a).rotX(legFR, -0.5f * a)
                        .rotX(lowFL, 0.9f * a).rotX(lowFR, 0.9f * a);
                p.rotX(legBL, -0.5f * a).rotX(legBR, -0.5f * a)
                        .rotX(lowBL, 0.9f * a).rotX(lowBR, 0.9f * a);
                p.rotX(neck, 0.35f * a);
                earsX(p, -0.9f * a);
                tailsRootX(p, -0.5f * a);
                break;
            }
            case 21: {
                float a = s.play(cur) * w;
                // The absolute sine gives two hops per sine period, each reaching cheerH.
                float hop = Math.abs(Rigs.sin(t * 0.5f));
                p.move(p.model.root(), 0, hop * cheerH * a, 0);
                p.rotX(legFL, -0.8f * hop * a).rotX(legFR, -0.6f * (1f - hop) * a);
                p.rotX(legBL, 0.3f * hop * a).rotX(legBR, 0.3f * hop * a);
                jaw += 0.3f * a;
                break;
            }
            case 23: {
                float a = s.play(cur) * w;
                // One beat drives the body roll, counter head roll, bounce, alternating front legs
                // and tail yaw.
                float beat = Rigs.sin(t * 0.45f);
                p.rotZ(body, beat * 0.22f * a).rotZ(head, -beat * 0.3f * a);
                p.move(body, 0, Math.abs(beat) * 1.6f * a, 0);
                p.rotX(legFL, Math.max(0f, beat) * -0.8f * a)
                        .rotX(legFR, Math.max(0f, -beat) * -0.8f * a);
                tailsY(p, beat * 0.3f * a);
                jaw += 0.2f * a;
                break;
            }
            case 24: {
                float a = s.play(cur) * w;
                p.rotX(neck, -0.2f * a).rotX(head, -0.1f * a);
                earsX(p, 0.25f * a);
                break;
            }
            case 28: {
                // Clip 28's weight is tripled and capped at 1 before standW scales it.
                float a = Math.min(1f, s.play(cur) * 3f) * w;
                // The front shins follow the walk phase on opposite halves of the cycle, FL when
                // cos < 0 and FR when cos > 0, so the crouched creep keeps stepping.
                float step = Math.max(0f, -Rigs.cos(s.walkPhase));
                p.move(body, 0, -1.4f * a, 0).rotX(neck, 0.3f * a).rotX(head, -0.15f * a);
                p.rotX(lowFL, (0.4f + 0.5f * step) * a)
                        .rotX(lowFR, (0.4f + 0.5f * Math.max(0f, Rigs.cos(s.walkPhase))) * a);
                p.rotX(legBL, -0.35f * a).rotX(legBR, -0.35f * a)
                        .rotX(lowBL, 0.6f * a).rotX(lowBR, 0.6f * a);
                earsX(p, 0.25f * a);
                break;
            }
            default: break;
        }
        return jaw;
    }
}

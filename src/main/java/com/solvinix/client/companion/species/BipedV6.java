package com.solvinix.client.companion.species;

import com.solvinix.client.companion.model.Part;
import com.solvinix.client.companion.model.Pose;

/** Shared biped rig: gait, head look, ears, tails, sit/sleep layers and action reactions. */
public abstract class BipedV6 extends VanillaSpecies {
    protected BipedV6(String id) { super(id); }

    protected Part body, chest, neck, head, jaw, armR, armL, foreR, foreL,
            legR, legL, shinR, shinL, footR, footL;
    protected Part[] earR, earL;
    /**
     * Empty defaults let the loops below run without null checks; the ears have no default and are
     * checked before use.
     */
    protected Part[][] tails = new Part[0][];
    protected Part[] danglers = new Part[0];
    protected Eye eyeR, eyeL;

    protected float legSwing = 0.7f, armSwing = 0.8f, waddle = 0.07f, bobAmt = 0.5f, joyHop = 1.2f;
    protected float cheerHop = 3f, sitDrop = 3f;
    protected float joyArms = rad(120), armRest = rad(6); // 120° arms up when happy, 6° rest droop

    @Override
    public void animate(Pose p, AnimState s) {
        float t = s.time;
        boolean d = s.detail;
        // With detail off, cur is 0, so the action reactions, forced blinks and centred gaze below
        // never fire.
        final int cur = d ? s.current() : 0;
        // Action 27 can drive the sleep pose on its own, reaching full weight at a third of its
        // play value (play 0.2 gives sleep 0.6), but only when detail is on.
        float sleep = Math.max(Rigs.ease(s.sleep), d ? Math.min(1, s.play(27) * 3f) : 0f);
        // Sleep takes priority: sit is scaled by what sleep leaves, so sit + sleep never exceeds 1
        // (sleep 0.5 with a full sit gives sit 0.5 and stand 0).
        float sit = Rigs.ease(s.sit) * (1f - sleep);
        float stand = Rigs.clamp(1f - sit - sleep, 0f, 1f);
        float speed = s.walkSpeed * stand;
        float walk = Rigs.clamp(speed, 0f, 1.6f);
        // Run ramps in between walkSpeed 1.2 and 1.7, so 1.45 gives half run.
        float run = Rigs.clamp((s.walkSpeed - 1.2f) / 0.5f, 0f, 1f) * stand;
        float happy = s.happy * stand;
        float sway = s.spring[0], bob = s.spring[2], surge = s.spring[3];

        float awake = 1f - sleep;
        float ph = s.walkPhase;
        // Biped gait: opposed leg swing, knees lift on the back-swing, arms counter-swing.
        float sw = Rigs.sin(ph) * legSwing * walk;
        // Each knee lifts only on its own half of the cycle, so only one knee is raised at a time.
        float liftR = Math.max(0f, -Rigs.cos(ph)) * walk;
        float liftL = Math.max(0f, Rigs.cos(ph)) * walk;
        p.rotX(legR, sw).rotX(legL, -sw);
        p.rotX(shinR, 0.6f * liftR).rotX(shinL, 0.6f * liftL);
        // The foot cancels the leg swing to stay level with the ground, then tilts 0.48 times the
        // knee lift.
        p.rotX(footR, -sw - 0.6f * liftR * 0.8f).rotX(footL, sw - 0.6f * liftL * 0.8f);
        p.rotX(armR, -Rigs.sin(ph) * armSwing * walk).rotX(armL, Rigs.sin(ph) * armSwing * walk);
        p.rotX(foreR, -0.30f * walk - 0.5f * run).rotX(foreL, -0.30f * walk - 0.5f * run);
        // arms rest slightly splayed out at the sides
        p.rotZ(armR, -armRest).rotZ(armL, armRest);

        float roll = Rigs.sin(ph) * waddle * Rigs.clamp(speed, 0f, 1f);
        p.rotZ(body, roll - Rigs.clamp(s.turn * 2f, -0.18f, 0.18f) * stand); // stride wag + turn lean
        p.rotZ(legR, -roll).rotZ(legL, -roll);            // hips stay level while the torso wags
        p.move(body, 0, Rigs.strideBob(ph, speed, bobAmt), 0);
        p.rotX(body, 0.12f * run + Rigs.clamp(-s.vy * 1.2f, -0.3f, 0.3f) * stand); // lean forward when running, pitch with vertical speed

        if (!s.onGround) { // jump-phase silhouette: legs tuck, arms flare
            // Tuck is full once vertical speed reaches 0.25 in either direction.
            float tuck = Rigs.clamp(Math.abs(s.vy) * 4f, 0f, 1f) * stand;
            p.rotX(legR, -0.4f * tuck).rotX(legL, 0.3f * tuck)
                .rotZ(armR, -0.5f * tuck).rotZ(armL, 0.5f * tuck);
        }
        if (s.landing > 0) { // squash on touchdown
            float l = s.landing * stand;
            p.scale(body, 1f + 0.03f * l, 1f - 0.06f * l, 1f + 0.03f * l);
        }
        // Awake breathing is faster and shallow; sleep breathing is slower and about twice as
        // deep.
        float breath = Rigs.sin(t * 0.11f) * 0.014f * awake + Rigs.sin(t * 0.06f) * 0.03f * sleep;
        if (chest != null) p.scale(chest, 1 + breath * 0.6f, 1 + breath, 1 + breath * 0.6f);

        float hy = Rigs.clamp(s.headYaw, -1.2f, 1.2f) * awake;
        float hp = Rigs.clamp(s.headPitch, -0.7f, 0.8f) * awake;
        // Without a neck the head takes 0.9 of the yaw by itself, close to the 0.95 shared between
        // neck and head.
        p.rotY(neck, hy * 0.35f).rotY(head, neck != null ? hy * 0.6f : hy * 0.9f);
        p.rotX(head, hp * 0.7f - bob * 0.1f);
        p.rotZ(head, (d ? Rigs.curiousTilt(t, s.seed) : 0) * stand + sway * 0.1f); // idle curious head tilt

        float idle = (1f - walk) * awake;   // gentle arm sway + ear twitch at rest
        p.rotZ(armR, -Rigs.sin(t * 0.07f) * 0.04f * idle).rotZ(armL, Rigs.sin(t * 0.07f + 1.3f) * 0.04f * idle);
        if (d && earL != null && earR != null) {
            Rigs.earTwitch(p, earL[0], earR[0], t, s.seed, awake);
        }
        for (Part[] e : new Part[][]{earL, earR}) { // ears fold back when joyful or bouncing
            if (e != null) p.rotX(e[0], -0.25f * happy - surge * 0.2f - bob * 0.2f);
        }
        for (int c = 0; c < tails.length; c++) {
            Part[] tl = tails[c];
            for (int i = 0; i < tl.length; i++) {
                // Each segment lags 0.6 rad behind the one before and each tail is offset by 1
                // rad, so the wave travels down the tail.
                float wave = Rigs.sin(t * 0.09f - i * 0.6f - c) * 0.09f * awake
                        + Rigs.sin(t * 0.36f - i * 0.6f - c) * 0.16f * happy;
                // Amplitude grows 25% per segment, so the fifth segment swings twice as far as the
                // first.
                p.rotY(tl[i], wave * (1 + i * 0.25f) - sway * 0.3f).rotX(tl[i], bob * 0.12f);
            }
        }
        for (int i = 0; i < danglers.length; i++) { // dangling parts trail and swing
            Part g = danglers[i];
            p.rotX(g, Rigs.sin(t * 0.1f + i * 1.1f) * 0.05f * awake + surge * 0.35f + 0.25f * walk + bob * 0.3f);
            p.rotZ(g, sway * 0.25f);
        }

        if (happy > 0.001f) { // joyful wiggle: arms up, little hops
            float wave = Rigs.sin(t * 0.45f) * 0.25f * happy;
            p.rotZ(armR, -joyArms * happy - wave).rotZ(armL, joyArms * happy + wave);
            p.rotX(foreR, -0.25f * happy).rotX(foreL, -0.25f * happy);
            p.rotX(head, rad(-10) * happy);
            // Only the positive half of the sine lifts, so the root rests on the ground for half
            // of each hop cycle.
            p.move(p.model.root(), 0, Math.max(0f, Rigs.sin(t * 0.32f)) * joyHop * happy, 0);
        }
        float jaw0 = happy * 0.25f;
        if (sit > 0.001f) sitLayer(p, sit);
        if (sleep > 0.001f) sleepLayer(p, sleep);
        if (d) jaw0 = actions(p, s, cur, stand, jaw0);
        // One Mix is reused every frame, so the values extras reads are only current during this
        // call.
        mix.stand = stand; mix.sit = sit; mix.sleep = sleep; mix.walk = walk;
        mix.run = run; mix.happy = happy;            // let overrides see the final blend
        jaw0 = extras(p, s, mix, jaw0);
        // Jaw contributions are summed first and clamped once, so happy 1 (0.25) plus a full
        // action 7 (0.6) still opens only to 0.7.
        if (jaw != null) p.rotX(jaw, Rigs.clamp(jaw0, 0, 0.7f));

        expression(s, lids);
        float blink = lids[0], squint = lids[1];
        if (cur == 12 || cur == 25 || cur == 27) blink = 1f;     // these actions force a full blink
        if (cur == 24) { squint = 0; blink = 0; }       // eyes fully open with a centred gaze
        // Gaze 0 keeps the eyes centred for action 24.
        int g = (cur == 24) ? 0 : gaze(s);
        poseEye(p, eyeR, blink, squint, g);
        poseEye(p, eyeL, blink, squint, g);
        poseGear(p, s, sit);
    }

    /** Add species-specific motion on top of the shared baseline (empty by default). */
    protected float extras(Pose p, AnimState s, Mix m, float jaw) { return jaw; }

    private final Mix mix = new Mix();
    private final float[] lids = new float[2];

    /** The blend weights computed this frame, exposed so {@link #extras} can read them. */
    protected static final class Mix { public float stand, sit, sleep, walk, run, happy; }

    /** Sit pose blended in by weight {@code w}. */
    protected void sitLayer(Pose p, float w) {
        p.move(body, 0, -sitDrop * w, 0);
        p.rotX(legR, rad(-80) * w).rotX(legL, rad(-80) * w).rotZ(legR, rad(8) * w).rotZ(legL, rad(-8) * w);
        p.rotX(shinR, rad(20) * w).rotX(shinL, rad(20) * w)
                .rotX(footR, rad(60) * w).rotX(footL, rad(60) * w);
        p.rotX(armR, rad(-35) * w).rotX(armL, rad(-35) * w).rotX(foreR, rad(-20) * w).rotX(foreL, rad(-20) * w);
    }

    /** Seamless sleep blend over the sit pose. */
    protected void sleepLayer(Pose p, float w) {
        // Sleep reuses the sit pose at its own weight; because sit is already scaled by 1 - sleep,
        // the two sit contributions together never exceed weight 1.
        sitLayer(p, w);
        p.rotX(body, rad(14) * w).rotX(head, rad(26) * w).rotZ(head, rad(10) * w);
        p.rotX(armR, rad(-15) * w).rotX(armL, rad(-15) * w);
    }

    /** Body-part reactions for the live action-edge; returns the (possibly opened) jaw target. */
    private float actions(Pose p, AnimState s, int cur, float w, float jaw) {
        float t = s.time;
        switch (cur) {
            case 1, 8 -> {                         // right arm raised, forearm waving
                float a = s.play(cur) * w;
                p.rotX(armR, -2.4f * a).rotX(foreR, (-0.8f + Rigs.sin(t * 2.2f) * 0.3f) * a).rotZ(head, 0.25f * a);
            }
            case 2 -> {                            // head shake
                float a = s.play(cur) * w;
                p.rotY(head, Rigs.sin(6.2831855f * s.actionT) * 0.7f * a).rotX(head, -0.15f * a);
            }
            case 3, 13 -> {                        // hand to mouth, chewing jaw
                float a = s.play(cur) * w;
                p.rotX(armR, -1.2f * a).rotX(foreR, -0.9f * a).rotX(head, 0.25f * a);
                jaw += Math.max(0f, Rigs.sin(t * 1.2f)) * 0.3f * a;
            }
            case 6, 14, 22 -> {                    // right arm raised sideways, forearm swinging
                float a = s.play(cur) * w;
                p.rotZ(armR, -2.4f * a).rotZ(foreR, Rigs.sin(t * 0.8f) * 0.4f * a)
                        .rotZ(head, -0.15f * a);
            }
            case 7, 25 -> {                        // arms spread open wide
                // Unlike the other reactions, this one is not scaled by stand, so it plays fully
                // while sitting or sleeping.
                float a = s.play(cur);
                p.rotZ(armR, -2.6f * a).rotZ(armL, 2.6f * a).rotX(head, -0.3f * a);
                jaw += 0.6f * a;
            }
            case 12 -> {                           // head sways, arms forward
                float a = s.play(cur) * w;
                p.rotZ(head, Rigs.sin(t * 0.45f) * 0.22f * a);
                p.rotX(armR, -0.4f * a).rotX(armL, -0.4f * a);
            }
            case 15, 16 -> {                       // drop down and tip over sideways
                float a = s.play(cur) * w;
                // The drop saturates early, at 40% of the play weight.
                float k = Math.min(1f, a * 2.5f);
                p.move(body, 0, -sitDrop * k, 0).rotZ(body, 1.4f * k);
            }
            case 18 -> {                           // head up, arms out, mouth open
                float a = s.play(cur) * w;
                p.rotX(head, -0.4f * a).rotZ(armR, -0.8f * a).rotZ(armL, 0.8f * a);
                jaw += (0.45f + Rigs.sin(t * 0.3f) * 0.1f) * a;
            }
            case 19 -> {                           // torso + arm groove
                float a = s.play(cur) * w;
                p.rotX(body, 0.35f * a).rotX(armR, (-1f + Rigs.sin(t * 1.6f) * 0.5f) * a)
                        .rotX(armL, (-1f - Rigs.sin(t * 1.6f) * 0.5f) * a);
            }
            case 20 -> {                           // arms raised forward, body lowered, head bowed
                float a = s.play(cur) * w;
                p.rotX(armR, -2.2f * a).rotX(armL, -2.2f * a).rotZ(armR, 0.4f * a).rotZ(armL, -0.4f * a);
                p.move(body, 0, -1.5f * a, 0).rotX(head, 0.3f * a);
            }
            case 21 -> {                           // repeated hops with leg tuck, mouth open
                float a = s.play(cur) * w;
                float hop = Math.abs(Rigs.sin(t * 0.5f));
                p.move(p.model.root(), 0, hop * cheerHop * a, 0);
                p.rotX(legR, -0.3f * hop * a).rotX(legL, -0.3f * hop * a).rotX(shinR, 0.6f * hop * a)
                        .rotX(shinL, 0.6f * hop * a);
                jaw += 0.3f * a;
            }
            case 23 -> {                           // side-to-side sway with bounce and arm swing
                float a = s.play(cur) * w;
                float beat = Rigs.sin(t * 0.45f);
                p.rotZ(body, beat * 0.18f * a).rotZ(head, -beat * 0.25f * a);
                p.move(body, 0, Math.abs(beat) * 1.2f * a, 0);
                p.rotZ(armR, -(1.2f + beat * 0.6f) * a).rotZ(armL, (1.2f - beat * 0.6f) * a);
                jaw += 0.2f * a;
            }
            case 24 -> {                           // head and body tilt slightly back
                float a = s.play(cur) * w;
                p.rotX(head, -0.15f * a).rotX(body, -0.05f * a);
            }
            default -> { }
        }
        if (cur == 4 || cur == 26) {  // full spin around the vertical axis
            // The spin follows the action's own progress and is not weighted by stand, so one full
            // turn always completes over the action.
            p.rotY(p.model.root(), Rigs.ease(s.actionT) * 6.2831855f);
        }
        // Shared hop arc for the jumping actions; action 17 also flips the body.
        float j = (cur == 5 || cur == 17 || cur == 9) ? Rigs.jump(s, 5f) : 0;
        if (j > 0) {
            p.move(p.model.root(), 0, j * w, 0);
            if (cur == 17) p.rotX(body, -6.2831855f * Rigs.ease(s.actionT) * w);
            p.rotZ(armR, -1.2f * w).rotZ(armL, 1.2f * w);
        }
        return jaw;
    }
}

package com.solvinix.client.companion.species;

import com.solvinix.client.companion.model.Part;
import com.solvinix.client.companion.model.Pose;

/**
 * Animation base for any upright creature: walk with arm counter-swing, waddle
 * and bob, airborne pose, breathing and head look, sit, sleep, and idle
 * micro-actions — all as Pose transforms.
 */
public final class BipedRig {

    public Part root, body, head, legL, legR, armL, armR;
    /** Optional closed-eyes / happy-eyes parts; null on creatures without. */
    public Part lidsClosed, lidsHappy;

    // Shape tuning — set once when the part tree is built.
    public float legLength = 3f;
    /** Leg-swing multiplier. */
    public float swing = 0.60f;
    /** Body roll amount per stride — higher = more waddle. */
    public float waddle = 0.08f;
    /** Vertical bob per stride. */
    public float bob = 0.40f;
    /** Static arm spread (rad) so the arms sit off the body. */
    public float armSpread = 0.08f;

    public void animate(Pose p, AnimState s) {
        float sleepW = Rigs.ease(s.sleep);
        // Sleep forces at least as much sit. At full sleep standW is 0, which fades out walking,
        // airborne pose, curious tilt and idle actions.
        float sitW = Math.max(Rigs.ease(s.sit), sleepW);
        float standW = 1f - sitW;
        float t = s.time;

        // ---- Locomotion (always computed, scaled out by sit) -------------
        float speed = s.walkSpeed * standW;
        // This call is unconditional. When seated only the speed drops to 0, so sitting blends
        // smoothly out of a stride.
        Rigs.bipedWalk(p, legL, legR, armL, armR, s.walkPhase, speed, swing);
        p.move(body, 0, Rigs.strideBob(s.walkPhase, speed, bob), 0);
        // Waddle: body rolls side to side with the stride.
        p.rotZ(body, Rigs.sin(s.walkPhase) * waddle * Rigs.clamp(speed, 0, 1.2f));
        // Lean with speed.
        p.rotX(body, Rigs.clamp(speed, 0, 2f) * 0.06f);

        // Arms: a slight, slowly swaying outward spread.
        p.rotZ(armL, armSpread + Rigs.sin(t * 0.07f) * 0.03f);
        // The right arm uses negated signs so both arms spread outward.
        p.rotZ(armR, -armSpread - Rigs.sin(t * 0.07f) * 0.03f);

        // Airborne: arms go up, legs kick.
        if (!s.onGround) {
            // The pose saturates once |vy| reaches 0.25, and fades out while sitting.
            float a = Rigs.clamp(Math.abs(s.vy) * 4f, 0, 1f) * standW;
            p.rotZ(armL, 0.9f * a);
            p.rotZ(armR, -0.9f * a);
            p.rotX(legL, -0.3f * a);
            p.rotX(legR, 0.2f * a);
        }

        // ---- Breathing + head life (fades out in sleep) ------------------
        Rigs.breathe(p, body, t, Rigs.lerp(0.10f, 0.06f, sleepW), Rigs.lerp(0.015f, 0.03f, sleepW));
        // Head look weakens as sleep deepens and stops at full sleep.
        float awake = 1f - sleepW;
        Rigs.headLook(p, head, s, 0.8f * awake, 0.6f * awake,
                s.detail ? Rigs.curiousTilt(t, s.seed) * standW : 0f);

        // ---- Sit: lower the body and swing the legs up under -------------
        if (sitW > 0.001f) {
            // At full sit the body drops 92% of the leg length, e.g. 2.76 for the default 3.
            p.move(body, 0, -legLength * 0.92f * sitW, 0);
            p.rotX(legL, -1.45f * sitW).rotX(legR, -1.45f * sitW);
            p.rotZ(legL, -0.15f * sitW).rotZ(legR, 0.15f * sitW);
            p.rotX(armL, -0.35f * sitW).rotX(armR, -0.35f * sitW);
            p.rotX(body, -0.06f * sitW);   // tiny lean back
        }

        // ---- Sleep: head droop, body curl, arms hang ---------------------
        if (sleepW > 0.001f) {
            // Head tips forward and a touch sideways.
            p.rotX(head, 0.42f * sleepW).rotZ(head, 0.12f * sleepW);
            // Body curls forward gently.
            p.rotX(body, 0.12f * sleepW);
            // Arms hang in to the body.
            p.rotX(armL, 0.3f * sleepW).rotX(armR, 0.3f * sleepW);
            p.rotZ(armL, -0.06f * sleepW).rotZ(armR, 0.06f * sleepW);
        }

        // Closed/happy eyes swap.
        Rigs.eyes(p, lidsClosed, lidsHappy, s);

        // ---- Idle micro-actions ------------------------------------------
        if (s.detail && standW > 0.01f) actions(p, s, standW);
    }

    /**
     * Every action weight is multiplied by standW, so all of them fade together as the creature
     * sits.
     */
    private void actions(Pose p, AnimState s, float standW) {
        float t = s.time;
        // 2: Look — wide head turn over the action.
        float look = s.act(2) * standW;
        // 6.2831855 is 2π, giving one full left-right sweep per unit of actionT.
        if (look > 0f) p.rotY(head, Rigs.sin(6.2831855f * s.actionT) * 0.9f * look);
        // 1: Scratch — raise + wave the right arm, tilt the head.
        float scratch = s.act(1) * standW;
        if (scratch > 0f) {
            p.rotX(armR, (-2.7f + Rigs.sin(t * 1.8f) * 0.18f) * scratch).rotZ(armR, 0.3f * scratch);
            p.rotZ(head, -0.2f * scratch);
            p.show(lidsHappy, true);   // squinch eyes shut-happy during a scratch
        }
        // 3: Sniff — body and nose dip down.
        float sniff = s.act(3) * standW;
        if (sniff > 0f) p.rotX(body, 0.25f * sniff).rotX(head, 0.4f * sniff);
        // 7: Stretch — tall reach, arch back.
        float st = s.act(7) * standW;
        if (st > 0f) {
            p.rotX(armL, -2.9f * st).rotX(armR, -2.9f * st);
            p.rotX(head, -0.35f * st).rotX(body, -0.1f * st);
            p.show(lidsClosed, true);
        }
        // 6: Wave — friendly hand wave, slight head tilt.
        float wave = s.act(6) * standW;
        if (wave > 0f) {
            p.rotZ(armL, (2.4f + Rigs.sin(t * 0.9f) * 0.35f) * wave);
            p.rotZ(head, 0.15f * wave);
        }
        // 8: Groom — paw at the face, small sweeping motions.
        float groom = s.act(8) * standW;
        if (groom > 0f) {
            p.rotX(armR, -0.9f * groom).rotZ(armR, (0.8f + Rigs.sin(t * 1.2f) * 0.25f) * groom);
            p.rotX(head, 0.45f * groom);
        }
        // Spin.
        Rigs.spin(p, root, s);
        // Jump for joy (applied on root so the body carries it).
        float j = Rigs.jump(s, 5f);
        if (j > 0f) {
            p.move(root, 0, j, 0);
            // The arm reach and leg tuck reach full strength once the jump lift j reaches 2.5.
            float a = Rigs.clamp(j / 2.5f, 0, 1f);
            p.rotZ(armL, 1.6f * a).rotZ(armR, -1.6f * a);   // arms reach up
            p.rotX(legL, -0.4f * a).rotX(legR, 0.3f * a);    // tuck feet slightly
        }
    }
}

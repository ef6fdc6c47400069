package com.solvinix.client.companion.species;

import com.solvinix.client.companion.model.Part;
import com.solvinix.client.companion.model.Pose;

/** Shared rig for flying companions: wings flap about Z while airborne, the body leans with
 *  speed and banks on turns, and the flier sits, sleeps and plays its actions on the ground. */
public final class FlyerRig {
    /**
     * tail is the only part checked for null, so the rest must be set before animate runs.
     */
    public Part root, body, head, wingL, wingR, footL, footR, tail, lidsClosed, lidsHappy;
    /** Rest spread angle (rad) and the flap swing amplitude on top of it. */
    public float spread = 1.20f, flapAmp = 0.65f;
    /** Flap tempo. */
    public float flapSpeed = 1.25f;
    /** Head-swivel amplitude of the look action. */
    public float swivel = 1.6f;

    public void animate(Pose p, AnimState s) {
        float fly = Rigs.clamp(s.fly, 0, 1);
        float rest = 1 - fly;
        // Sleep and sit only weigh in on the ground, and sitW is never below sleepW.
        float sleepW = Rigs.ease(s.sleep) * rest;
        float sitW = Math.max(Rigs.ease(s.sit), sleepW) * rest;
        float t = s.time;

        // Wings: flap around the spread angle while airborne.
        float speedUp = 1 + Rigs.clamp(s.walkSpeed, 0, 2) * 0.25f;       // faster flight flaps harder
        float beat = Rigs.sin(t * flapSpeed);
        float flap = beat * flapAmp * speedUp * fly;
        // The wings take mirrored signs about Z. Full flight at top speed peaks at 1.2 + 0.65 ×
        // 1.5 ≈ 2.18 rad.
        p.rotZ(wingL, spread * fly + flap).rotZ(wingR, -spread * fly - flap);
        p.rotX(wingL, -0.15f * fly).rotX(wingR, -0.15f * fly);

        // The body bobs on the beat, leans forward with speed and banks into turns.
        p.move(body, 0, -beat * 0.45f * fly, 0);
        p.rotX(body, Rigs.clamp(s.walkSpeed, 0, 2) * 0.22f * fly);
        p.rotX(head, -Rigs.clamp(s.walkSpeed, 0, 2) * 0.16f * fly);       // the head counter-tilts the lean
        // The turn saturates at ±0.35 rad once |turn| exceeds about 0.117.
        p.rotZ(body, -Rigs.clamp(s.turn * 3f, -0.35f, 0.35f) * fly);
        // Legs tuck under while airborne; tail tilts and sways.
        p.rotX(footL, 0.7f * fly).rotX(footR, 0.7f * fly);
        if (tail != null) p.rotX(tail, -0.25f * fly + Rigs.sin(t * 0.2f) * 0.05f);

        // Breathing, blended toward the sleep pose.
        Rigs.breatheBlend(p, body, t, 0.12f, 0.02f, 0.06f, 0.04f, sleepW);
        float awake = 1f - sleepW;
        float tilt = s.detail ? Rigs.curiousTilt(t, s.seed) * 1.6f * rest : 0;
        Rigs.headLook(p, head, s, 1.1f * awake, 0.7f * awake, tilt);
        // Grounded idle: occasional head turns and wing shakes.
        if (s.detail && rest > 0.01f) {
            float turn = Rigs.pulse(t, s.seed, 81, 300f, 26f);
            p.rotY(head, turn * Rigs.pulseSign(t, s.seed, 81, 300f) * 1.1f * rest * awake);
            float sh = Rigs.pulse(t, s.seed, 83, 160f, 8f) * rest * awake;
            p.rotZ(wingL, sh * 0.25f).rotZ(wingR, -sh * 0.25f);
        }
        if (sitW > 0.001f) {
            p.move(body, 0, -0.8f * sitW, 0);       // plumped, perched
            p.scale(body, 1 + 0.04f * sitW, 1, 1 + 0.04f * sitW);
        }
        if (sleepW > 0.001f) {
            p.scale(body, 1 + 0.05f * sleepW, 1 - 0.03f * sleepW, 1 + 0.05f * sleepW);
            p.move(head, 0, -1.0f * sleepW, 0).rotX(head, 0.25f * sleepW).rotZ(head, 0.12f * sleepW);
        }
        Rigs.eyes(p, lidsClosed, lidsHappy, s);

        // Actions run after Rigs.eyes, so the lid changes made by groom and stretch override it.
        if (s.detail) actions(p, s, awake);
    }

    /** Action poses on the flier: look, groom, sniff, stretch, wag, spin and jump. */
    private void actions(Pose p, AnimState s, float w) {
        float t = s.time;
        float look = s.act(2) * w;
        // The head swivels through one sine cycle over actionT 0–1 and rolls at twice that rate.
        if (look > 0) p.rotY(head, Rigs.sin(6.2831855f * s.actionT) * swivel * look)
                .rotZ(head, Rigs.sin(6.2831855f * s.actionT * 2) * 0.3f * look);
        // Either act(8) or act(1) triggers grooming, whichever is stronger.
        float groom = Math.max(s.act(8), s.act(1)) * w;
        if (groom > 0) {
            p.rotY(head, 1f * groom).rotX(head, (0.5f + Rigs.sin(t * 1.6f) * 0.12f) * groom).rotZ(head, 0.3f * groom);
            p.rotZ(wingL, 0.5f * groom);
            p.show(lidsClosed, true);
        }
        float sniff = s.act(3) * w;
        if (sniff > 0) p.rotX(head, 0.45f * sniff).rotZ(head, Rigs.sin(t * 0.4f) * 0.4f * sniff);
        float stretch = s.act(7) * w;
        if (stretch > 0) {
            p.rotZ(wingR, -1.5f * stretch).rotX(wingR, 0.3f * stretch);
            p.rotX(footR, 0.6f * stretch);
            p.show(lidsClosed, true);
        }
        float wag = s.act(6) * w;                                    // excited wing flapping with little hops
        if (wag > 0) {
            float b = Rigs.sin(t * 1.8f);
            p.rotZ(wingL, (0.9f + b * 0.5f) * wag).rotZ(wingR, -(0.9f + b * 0.5f) * wag);
            // abs(b) gives a hop every half-cycle, up to 1.2.
            p.move(root, 0, Math.abs(b) * 1.2f * wag, 0);
        }
        Rigs.spin(p, root, s);
        float j = Rigs.jump(s, 5f);
        // The wings reach full lift at a jump offset of 2.5 and stay clamped there above it.
        if (j > 0) { p.move(root, 0, j, 0); float up = Rigs.clamp(j / 2.5f, 0, 1); p.rotZ(wingL, 1.2f * up).rotZ(wingR, -1.2f * up); }
    }
}

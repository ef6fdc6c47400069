/*
 * Poses a flying companion each frame. animate first turns the AnimState into blend weights
 * (flight, rest, sleep, sit, joy, cheer, ground walk) and stores them in one reused Mix. It then
 * poses the body, head, feet, breathing and tail. In detail mode, actions() may add to the wing
 * opening and flap in that Mix. poseWings() and the extras() hook read the Mix afterwards, and
 * eyes and gear are posed last. Subclasses must assign the Part and Eye fields.
 */
package com.solvinix.client.companion.species;

import com.solvinix.client.companion.model.Part;
import com.solvinix.client.companion.model.Pose;

/** Fliegend: abstrakte Basis für alle Flatterer. */
public abstract class FlyerV6 extends VanillaSpecies {
    protected FlyerV6(String id) { super(id); }

    // ── Teile ──────────────────────────────────────────────────────────────
    protected Part body, chest, head, jaw;
    protected Part wingR, wingL, foldR, foldL, tipR, tipL;
    protected Part footR, footL;
    /**
     * Empty by default, so the tail loop in animate does nothing unless a subclass assigns
     * segments.
     */
    protected Part[] tail = new Part[0];
    protected Eye eyeR, eyeL;

    // ── Tunings ────────────────────────────────────────────────────────────
    protected float beatRate = 0.9f;   // Flügelschlag-Tempo
    protected float spread = 1.35f;    // Grundöffnung (Rad)
    protected float beatAmp = 0.55f;   // Schlag-Amplitude (Rad)
    protected float tipLag = 0.9f;     // Phasen-Lag der Flügelspitzen
    protected float tipAmp = 0.4f;
    protected float bobFly = 0.5f;     // Auf-Ab im Flug
    protected float flyPitch = 0.4f;
    protected float bank = 0.35f;
    protected float sinkSit = 0.8f, sinkSleep = 1.2f;
    protected float joyOpen = 0.35f, joyFlap = 0.3f;
    protected float cheerH = 3.0f, jumpH = 5.0f;
    protected float tailCalm = 0.08f, tailJoy = 0.14f, tailFly = -0.3f;

    /**
     * Carries this frame's weights from animate into actions, poseWings and extras. The single
     * instance is overwritten on every animate call.
     */
    protected static final class Mix { public float fly, perch, sleep, sit, awake, happy, cheer, walk, cruise, open, flap, beat, lag; }
    private final Mix mix = new Mix();
    /**
     * Filled by expression(): index 0 is read as blink, index 1 as squint.
     */
    private final float[] lids = new float[2];

    // ──────────────────────────────────────────────────────────────────────
    @Override public void animate(Pose p, AnimState s) {
        float t = s.time; boolean d = s.detail;
        int cur = d ? s.current() : 0;
        // rest is the complement of flight, so every ground weight fades as fly rises: fly 0.75
        // gives rest 0.25.
        float fly = Rigs.clamp(s.fly, 0, 1), rest = 1 - fly;
        // Sleep is the larger of eased s.sleep and action 27's play value tripled (capped at 1),
        // scaled by rest. Play 0.2 on the ground gives 0.6; in full flight it gives 0.
        float sleepW = Math.max(Rigs.ease(s.sleep), d ? Math.min(1, s.play(27) * 3) : 0) * rest;
        // Sitting is suppressed by sleep as well as flight, so the two never add up past the rest
        // weight.
        float sitW = Rigs.ease(s.sit) * rest * (1 - sleepW);
        float awake = 1 - sleepW;
        float perch = rest * awake;
        float happy = s.happy * awake;
        float cheer = d ? s.play(21) : 0;
        // walkSpeed is clamped to 0..2 and halved, so cruise reaches 1 only at speed 2 in full
        // flight. Speed 1.2 with fly 1 gives 0.6.
        float cruise = Rigs.clamp(s.walkSpeed, 0, 2) * 0.5f * fly;           // Streckung im Flug
        float walk = Rigs.clamp(s.walkSpeed, 0, 1.6f) * perch;               // Boden-Gangart

        float sway = s.spring[0], bob = s.spring[2], surge = s.spring[3];

        // Flügelschlag + Gleitphase
        float glide = 0.5f + 0.5f * Rigs.sin(t * 0.07f + s.seed);
        float beat = Rigs.sin(t * beatRate);
        float lag = Rigs.sin(t * beatRate - tipLag);
        // glide scales beatAmp by 0.55 + 0.45·glide. Upward vy adds up to 0.3 extra flap: vy 0.02
        // adds 0.12. Everything is scaled by fly.
        float flap = (beatAmp * (0.55f + 0.45f * glide) + Rigs.clamp(s.vy * 6, 0, 0.3f)) * fly;
        // Öffnung: Flug + Freude + Cheer
        float open = spread * fly + joyOpen * happy * rest + spread * 0.85f * cheer * rest;
        flap += joyFlap * happy * rest + beatAmp * 0.8f * cheer * rest;

        // Filled before actions(), poseWings() and extras() run, because all three read these
        // fields.
        mix.fly = fly; mix.perch = perch; mix.sleep = sleepW; mix.sit = sitW; mix.awake = awake;
        mix.happy = happy; mix.cheer = cheer; mix.walk = walk; mix.cruise = cruise;
        mix.open = open; mix.flap = flap; mix.beat = beat; mix.lag = lag;

        // Körper: Flatter-Auf-Ab + Idle-Schwebe
        p.move(body, 0, -beat * bobFly * flap + Rigs.sin(t * 0.09f) * 0.5f * fly, 0);
        // Cruise pitches the body forward. Vertical speed is clamped to ±0.3 and subtracted, and
        // the head is counter-pitched on the next line.
        p.rotX(body, flyPitch * cruise - Rigs.clamp(s.vy * 1.5f, -0.3f, 0.3f) * fly);
        p.rotX(head, -flyPitch * 0.8f * cruise);
        p.rotZ(body, -Rigs.clamp(s.turn * 3, -bank, bank) * fly);   // Kurven-Neigung

        // Beine einziehen
        p.rotX(footR, 0.9f * fly).rotX(footL, 0.9f * fly);

        // Boden
        if (walk > 0.001f) {
            float ph = s.walkPhase;
            p.rotX(footR, Rigs.sin(ph) * 0.6f * walk).rotX(footL, -Rigs.sin(ph) * 0.6f * walk);
            p.rotZ(body, Rigs.sin(ph) * 0.08f * walk).move(body, 0, Math.abs(Rigs.sin(ph)) * 0.5f * walk, 0);
        }

        // Atem
        float breath = Rigs.sin(t * 0.11f) * 0.016f * awake + Rigs.sin(t * 0.06f) * 0.03f * sleepW;
        // chest is optional, so subclasses without one skip the breathing scale.
        if (chest != null) p.scale(chest, 1 + breath * 0.6f, 1 + breath, 1 + breath * 0.6f);

        // Blick / Kopf
        p.rotY(head, Rigs.clamp(s.headYaw, -1.2f, 1.2f) * 0.8f * awake);
        p.rotX(head, Rigs.clamp(s.headPitch, -0.7f, 0.8f) * 0.6f * awake);
        if (d) p.rotZ(head, Rigs.curiousTilt(t, s.seed) * perch);
        p.rotZ(head, rad(-8.0f) * happy * rest);

        // Schwanz (Fächer; im Flug straff nach hinten)
        float calm = tailCalm * (1 - 0.7f * sleepW), brisk = tailJoy * Rigs.clamp(happy + cheer, 0, 1);
        for (int i = 0; i < tail.length; i++) {
            // Each segment swings 0.3 more than the one before (segment 3 gets k = 1.9) and lags
            // 0.6 rad in phase, which sends a wave down the tail.
            float k = 1 + i * 0.3f;
            float w = Rigs.sin(t * 0.09f - i * 0.6f) * calm + Rigs.sin(t * 0.36f - i * 0.6f) * brisk;
            p.rotY(tail[i], w * k - sway * 0.3f);
            // Only the first segment takes the tailFly pitch; the later ones follow through the
            // hierarchy.
            p.rotX(tail[i], bob * 0.12f * k + beat * 0.05f * flap * k + (i == 0 ? tailFly * fly : 0));
        }

        // Grund / Schlummer
        if (sitW > 0.001f) p.move(body, 0, -sinkSit * sitW, 0);
        if (sleepW > 0.001f) {
            p.move(body, 0, -sinkSleep * sleepW, 0);
            p.rotX(head, 0.3f * sleepW).move(head, 0, -0.6f * sleepW, 0).rotZ(head, 0.12f * sleepW);
            if (chest != null) p.scale(chest, 1 + 0.04f * sleepW, 1 - 0.02f * sleepW, 1 + 0.04f * sleepW);
        }

        // ── Einmalige Aktionen ────────────────────────────────────────────
        if (d) actions(p, s, cur, perch, mix);

        poseWings(p, s, mix);
        extras(p, s, mix);

        // Augen
        expression(s, lids);
        float blink = lids[0], squint = lids[1];
        // These action ids force the eyes shut, 20 half-closes them, and 24 clears both blink and
        // squint.
        if (cur == 12 || cur == 25 || cur == 27 || cur == 8) blink = 1;
        if (cur == 20) blink = Math.max(blink, 0.5f);
        if (cur == 24) { squint = 0; blink = 0; }
        int g = gaze(s);
        poseEye(p, eyeR, blink, squint, g); poseEye(p, eyeL, blink, squint, g);
        poseGear(p, s, sitW, 0.35f * cruise);
    }

    /**
     * w is the perch weight, so every action here fades out in flight or sleep.
     */
    private void actions(Pose p, AnimState s, int cur, float w, Mix m) {
        float t = s.time;
        float a = s.play(cur) * w;
        Part root = p.model.root();
        switch (cur) {
            case 2 -> p.rotY(head, Rigs.sin(6.2831855f * s.actionT) * 1.2f * a);
            case 6 -> { m.open += 0.6f * a; m.flap += 0.4f * a; p.move(root, 0, Math.abs(Rigs.sin(t * 0.9f)) * 1.2f * a, 0); }
            case 7 -> { m.open += spread * 0.9f * a; p.rotX(head, -0.25f * a); }
            case 11 -> { float sh = Rigs.sin(t * 2.6f) * a; p.rotZ(body, sh * 0.15f).rotZ(head, -sh * 0.3f); }
            case 12 -> { p.rotZ(head, Rigs.sin(t * 0.22f) * 0.3f * a).rotX(head, -0.1f * a); m.open += 0.15f * a; }
            case 20 -> { p.move(body, 0, -0.6f * a, 0).move(head, 0, -0.8f * a, 0);
                p.rotY(wingR, -0.6f * a).rotY(wingL, 0.6f * a); }
            case 21 -> p.move(root, 0, Math.abs(Rigs.sin(t * 0.5f)) * cheerH * a, 0);
            case 23 -> {
                float b = Rigs.sin(t * 0.45f);
                p.move(body, b * 0.8f * a, Math.abs(b) * 0.8f * a, 0);
                p.rotZ(body, b * 0.15f * a).rotZ(head, -b * 0.3f * a);
                m.open += 0.3f * a;
            }
            default -> {}
        }
        // Spins the root one full turn over actionT, eased and scaled by w only, not by the play
        // value.
        if (cur == 4) p.rotY(root, Rigs.ease(s.actionT) * 6.2831855f * w);
        // Action 5 takes its height from Rigs.jump. Action 9 follows a half-sine that peaks at 4
        // when actionT is 0.5 and also drifts forward by actionT·3.
        float j = (cur == 5) ? Rigs.jump(s, jumpH) : (cur == 9) ? Rigs.sin(3.1415927f * s.actionT) * 4f : 0;
        if (j > 0) {
            p.move(root, 0, j * w, (cur == 9) ? s.actionT * 3f * w : 0);
            // The wings open fully once the lift reaches 2.5: j = 1.25 gives up = 0.5·w.
            float up = Rigs.clamp(j / 2.5f, 0, 1) * w;
            m.open += spread * 0.8f * up; m.flap += beatAmp * 0.6f * up;
        }
    }

    /** Flügel: Schlag + Falten + Spitzen-Lag; Unterklassen können extras() überschreiben. */
    protected void poseWings(Pose p, AnimState s, Mix m) {
        // The wings roll by open plus the current beat times flap, mirrored between right and
        // left.
        float a = m.open + m.beat * m.flap;
        // Tuck is 0.12 while the wings are closed, shrinks to 0 as open reaches 1, and gains 0.25
        // in full sleep.
        float tuck = 0.12f * (1 - Rigs.clamp(m.open, 0, 1)) + 0.25f * m.sleep;
        p.rotZ(wingR, -a).rotZ(wingL, a);
        p.rotY(wingR, tuck).rotY(wingL, -tuck);
        // At open = 0.675 and spread 1.35, unfold is 0.5, so each fold joint cancels half of its
        // restX(). The 0.01 floor keeps a zero spread from dividing by zero.
        float unfold = Rigs.clamp(m.open / Math.max(0.01f, spread), 0, 1);
        if (foldR != null) p.rotX(foldR, -foldR.restX() * unfold);
        if (foldL != null) p.rotX(foldL, -foldL.restX() * unfold);
        // Spitzen-Verzug beim Schlag
        p.rotZ(tipR, -m.lag * m.flap * tipAmp).rotZ(tipL, m.lag * m.flap * tipAmp);
    }

    /**
     * Hook that runs after poseWings with the same Mix; empty by default.
     */
    protected void extras(Pose p, AnimState s, Mix m) { }

    @Override public Part headPart() { return head; }
    @Override public float hover() { return 0.6f; }
}

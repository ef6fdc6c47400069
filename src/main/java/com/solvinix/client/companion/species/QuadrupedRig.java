package com.solvinix.client.companion.species;

import com.solvinix.client.companion.model.Part;
import com.solvinix.client.companion.model.Pose;

/**
 * A four-legged rig: a diagonal trot, head look, ear twitch, a wagging tail, sit and
 * sleep layers and idle actions. Parts that are not bound may be left null where checked.
 */
public final class QuadrupedRig {

    public Part root, body, head;
    public Part legFL, legFR, legBL, legBR;
    public Part earL, earR;
    public Part lidsClosed, lidsHappy;
    public Part[] tail;

    public float legLength = 4f;    // ground -> shoulder
    public float bodyHalf = 2.5f;   // body radius for pitch/sleep
    public float swing = .75f;      // diagonal trot
    public float tailRate = .16f;   // tail wag rate
    public float tailAmp = .22f;    // tail wag amplitude
    public float earAmount = 1f;
    public float headDrop = 3f;     // how far the head sinks in sleep
    public float haunch = 1.3f;     // how high the hindquarters sit when seated
    public float tailRest = .7f;    // how much the tail tucks in at rest
    public float bob = .5f;

    public void animate(Pose p, AnimState s) {
        // Sleep wins over sitting, because sit is scaled by (1 - sl). With sit .5 and sleep .3,
        // sit becomes .35 and stand is 1 - .35 - .3 = .35.
        float sl = Rigs.ease(s.sleep);
        // A scratch counts as sitting. It reaches actions() while stand stays above .01 or she is awake.
        float scratch = s.detail ? s.act(1) : 0;                 // scratching also sits her down
        float sit = Math.max(Rigs.ease(s.sit), scratch) * (1 - sl);
        float stand = Rigs.clamp(1 - sit - sl, 0, 1);
        float t = s.time;

        // ---------------- locomotion: the diagonal trot, gaited by speed -----------
        float v = s.walkSpeed * stand;
        Rigs.quadrupedWalk(p, legFL, legFR, legBL, legBR, s.walkPhase, v, swing);
        // the trot rises and falls on the strides
        p.move(body, 0, Rigs.strideBob(s.walkPhase, v, bob), 0);
        p.rotZ(body, Rigs.sin(s.walkPhase) * .04f * Rigs.clamp(v, 0, 1)     // each stride rolls her a little
                - Rigs.clamp(s.turn * 2f, -.2f, .2f) * stand);
        p.rotX(body, Rigs.clamp(-s.vy * 1.6f, -.4f, .4f) * stand);         // pitch with vertical speed
        // The head pitches against the body's pitch, so it stays closer to level.
        p.rotX(head, Rigs.clamp(s.vy * 1.2f, -.3f, .3f) * stand);
        if (!s.onGround) {                                           // tuck-and-reach in the air
            // The tuck saturates once |vy| reaches .25. Front legs swing one way and hind legs the
            // other.
            float air = Rigs.clamp(Math.abs(s.vy) * 4f, 0, 1) * stand;
            p.rotX(legFL, -.5f * air).rotX(legFR, -.5f * air).rotX(legBL, .5f * air).rotX(legBR, .5f * air);
        }

        // ---------------- breathing ------------------------------------------------
        float breathRate = Rigs.lerp(.11f, .06f, sl);
        // Deeper sleep gives slower and larger breaths.
        Rigs.breathe(p, body, t, breathRate, Rigs.lerp(.018f, .035f, sl));

        // ---------------- head, ears, tail ----------------------------------------
        float aw = 1 - sl;
        Rigs.headLook(p, head, s,
                .85f * aw, .7f * aw,
                s.detail ? Rigs.curiousTilt(t, s.seed) * stand : 0);
        p.rotY(head, Rigs.clamp(s.turn * 3f, -.4f, .4f) * stand);   // leans into a turn
        if (s.detail) Rigs.earTwitch(p, earL, earR, t, s.seed, earAmount * aw);
        p.rotX(earL, -.12f * s.happy).rotX(earR, -.12f * s.happy);
        // happiness, speed and the wag action blend the calm sway into an eager wag
        float wag = s.detail ? s.act(6) : 0;
        float excite = Rigs.clamp(s.happy * .6f + Rigs.clamp(v, 0, 1) * .2f + wag, 0, 1) * (1 - sl);
        // Asleep, the calm sway shrinks to a quarter. At full excite the sway is halved and the
        // wag reaches 1.3 × tailAmp.
        Rigs.tailWagBlend(p, tail, t, tailRate,
                tailAmp * Rigs.lerp(1f, .25f, sl) * (1 - excite * .5f),
                tailAmp * 1.3f * excite, .7f);       // as excite rises, the sway gives way to a big wag
        // happiness lifts the tail, walking carries it lower and the stride bounces it
        if (tail != null && tail.length > 0) {
            // These two rotations add together on the first segment.
            p.rotX(tail[0], -Rigs.clamp(v, 0, 1.5f) * .12f + s.happy * .2f);
            p.rotX(tail[0], Rigs.sin(s.walkPhase * 2f) * .06f * Rigs.clamp(v, 0, 1));
        }

        // ---------------- sit & sleep ---------------------------------------------
        if (sit > .001f) sitLayer(p, sit);
        if (sl > .001f) sleepLayer(p, sl, t);

        // ---------------- eyes -----------------------------------------------------
        Rigs.eyes(p, lidsClosed, lidsHappy, s);

        if (s.detail && (stand > .01f || scratch * aw > .01f)) actions(p, s, stand, scratch);
    }

    /**
     * Requires a non-null body. Missing legs fall back to pivots 3, -3 and -2.
     */
    private void sitLayer(Pose p, float sit) {
        float pawZ = legFL != null ? legFL.pivotZ() : 3f;
        float hindZ = legBL != null ? legBL.pivotZ() : -3f;
        float hindY = legBL != null ? legBL.pivotY() : -2f;
        float bodyY = body.pivotY();
        // tilt the body so the hips drop to the haunch height, front legs rotate back to stay planted
        float theta = (float) Math.asin(Rigs.clamp((legLength - haunch) / Math.max(1f, pawZ - hindZ), 0, .8f));
        float hindRot = hindY * Rigs.cos(theta) + hindZ * Rigs.sin(theta);
        // hindRot is the hip pivot after tilting. With the defaults it is -2·cos θ - 3·sin θ ≈
        // -3.12, so drop ≈ 4.42 - bodyY.
        float drop = haunch - bodyY - hindRot;
        p.rotX(body, -theta * sit);
        // min(0, drop) means sitting only ever lowers the body.
        p.move(body, 0, Math.min(0, drop) * sit, 0);
        p.rotX(legFL, theta * sit).rotX(legFR, theta * sit);
        float ft = theta - 1.35f;                    // hind legs fold under the body
        p.rotX(legBL, ft * sit).rotX(legBR, ft * sit);
        p.rotX(head, theta * .85f * sit);
        if (tail != null && tail.length > 0) {
            p.rotX(tail[0], -.45f * sit);
            for (int i = 0; i < tail.length; i++) p.rotY(tail[i], .4f * sit);
        }
    }

    private void sleepLayer(Pose p, float sl, float t) {
        float bodyY = body.pivotY();
        // Moves the body pivot to bodyHalf + .3 above the root, so she lies on her belly.
        p.move(body, 0, (bodyHalf + .3f - bodyY) * sl, 0);
        p.rotZ(body, .1f * sl);
        p.rotX(legFL, -1.45f * sl).rotX(legFR, -1.45f * sl);
        p.rotX(legBL, -1.25f * sl).rotX(legBR, -1.25f * sl);
        p.move(head, 0, -headDrop * sl, 0);             // chin to chest
        p.rotX(head, .22f * sl).rotY(head, .38f * sl).rotZ(head, .1f * sl);
        p.rotX(earL, .35f * sl).rotZ(earL, -.25f * sl).rotX(earR, .35f * sl).rotZ(earR, .25f * sl);
        if (tail != null && tail.length > 0) {
            p.rotX(tail[0], -tailRest * sl);
            // Cancels each segment's restX so the curled tail lies flat.
            for (Part seg : tail) { p.rotY(seg, .62f * sl); p.rotX(seg, -seg.restX() * sl); }   // curled around the body
        }
    }

    private void actions(Pose p, AnimState s, float st, float scratch) {
        float t = s.time;
        float look = s.act(2) * st;
        if (look > 0)
            p.rotY(head, Rigs.sin(6.2831855f * s.actionT) * .9f * look).rotX(head, -.15f * look);
        float sniff = s.act(3) * st;
        if (sniff > 0) {
            p.rotX(head, (.55f + Rigs.sin(t * 1.7f) * .07f) * sniff);   // the nose goes to the ground
            p.rotX(body, .12f * sniff);
        }
        // Scratch is not scaled by stand, because it already pulls stand down through sit.
        if (scratch > 0) {                         // sitting now, so the hind paw lifts to scratch
            p.rotX(legBR, (-1.0f + Rigs.sin(t * 2.4f) * .45f) * scratch);
            p.rotZ(head, .35f * scratch).rotY(head, -.35f * scratch);
            p.show(lidsClosed, true);
        }
        float stretch = s.act(7) * st;
        if (stretch > 0) {
            p.rotX(body, .32f * stretch).move(body, 0, -.8f * stretch, 0);   // the classic arch
            p.rotX(legFL, -.9f * stretch).rotX(legFR, -.9f * stretch);
            p.rotX(legBL, -.3f * stretch).rotX(legBR, -.3f * stretch);
            p.rotX(head, -.45f * stretch);
            if (tail != null && tail.length > 0) p.rotX(tail[0], .4f * stretch);
        }
        float groom = s.act(8) * st;
        if (groom > 0) {                           // turns to groom herself
            p.rotY(head, 1.25f * groom).rotX(head, (.45f + Rigs.sin(t * 1.3f) * .12f) * groom);
            p.show(lidsClosed, true);
        }
        float wag = s.act(6) * st;
        // This is the same act(6) that raises excite for the tail wag in animate().
        if (wag > 0) p.move(body, 0, Math.abs(Rigs.sin(t * .55f)) * .7f * wag, 0);   // tail-wag hop
        Rigs.spin(p, root, s);
        float jump = Rigs.jump(s, 6f);
        if (jump > 0) {                            // legs tucked while airborne
            p.move(root, 0, jump, 0);
            // The legs are fully tucked once the jump offset reaches 3.
            float tuck = Rigs.clamp(jump / 3f, 0, 1);
            p.rotX(legFL, -.7f * tuck).rotX(legFR, -.7f * tuck).rotX(legBL, .7f * tuck).rotX(legBR, .7f * tuck);
        }
    }
}

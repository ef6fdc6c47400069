/*
 * Builds a voice-gesture pose from a VoiceDriver's state at a fractional tick. compute
 * interpolates the driver's levels and mode weights, normalises the three mode weights and sums
 * the whisper, talk and shout contributions into body and head angles in degrees. It writes these
 * into the pose array and hands it to the rig. It then rebuilds the torso and head transforms from
 * the same angles and blends per-mode hand targets into both arms before solving them.
 */
package com.solvinix.client.gesture;

import java.util.Arrays;

import net.minecraft.util.Mth;

final class VoicePose extends ArmKit {
    /**
     * Upper bound in degrees on head pitch once the voice lift is added, before body pitch is
     * removed.
     */
    private static final float MAX_HEAD_PITCH = 40f;

    /**
     * Vertical hop from shout jumps, reset and rewritten by every compute call.
     */
    float hop;

    /** Blends the whisper, talk and shout poses by their interpolated mode weights. */
    void compute(VoiceDriver d, double t, float pt, GestureRig rig, float[] pose,
                 float headYaw, float headPitch, float bodyMix, float hopGate) {
        // Every pose channel not written below stays zero.
        Arrays.fill(pose, 0);
        float sessionLevel = Mth.lerp(pt, d.sessionLevelPrev, d.sessionLevel);
        float talkLevel = Mth.lerp(pt, d.talkLevelPrev, d.talkLevel);
        float wt = Mth.lerp(pt, d.modeWPrev[VoiceDriver.M_TALK], d.modeW[VoiceDriver.M_TALK]);
        float ww = Mth.lerp(pt, d.modeWPrev[VoiceDriver.M_WHISPER], d.modeW[VoiceDriver.M_WHISPER]);
        float ws = Mth.lerp(pt, d.modeWPrev[VoiceDriver.M_SHOUT], d.modeW[VoiceDriver.M_SHOUT]);
        // The weights are divided by their sum, floored at 1e-4 against division by zero; e.g.
        // 0.38, 0.38 and 0.12 after a second mode switch mid-crossfade sum to 0.88 and become
        // about 0.43, 0.43 and 0.14.
        float wsum = Math.max(1e-4f, wt + ww + ws);
        wt /= wsum; ww /= wsum; ws /= wsum;

        float bodyPitch = 0, bodyRoll = 0, bodyYaw = 0;
        float headTurn = 0, headTilt = 0, headLift = 0;
        hop = 0;
        float nestA = 0, nestAngle = 0;

        if (ww > 0) {
            nestA = d.weight(VoiceDriver.COUP_OEIL, t);
            double since = d.timeSince(VoiceDriver.COUP_OEIL, t);
            // The glance turns the head toward +30 over its first 5 ticks, back over ticks 11 to
            // 16, toward -26 over ticks 13 to 18 and back to zero by tick 29; the overlap blends
            // the swing across zero.
            nestAngle = 30 * (VoiceDriver.smoothSegment(since, 0, 5) - VoiceDriver.smoothSegment(since, 11, 16))
                    - 26 * (VoiceDriver.smoothSegment(since, 13, 18) - VoiceDriver.smoothSegment(since, 23, 29));
            float rapp = d.weight(VoiceDriver.RAPPROCHE, t) * bump(d.timeSince(VoiceDriver.RAPPROCHE, t), 0, 12);
            // Whisper lean, roll and turn scale with the session level, so they grow and fade with
            // the session.
            bodyPitch += ww * (sessionLevel * (11 + 2 * talkLevel) + 3 * rapp);
            bodyRoll += ww * (-8 * sessionLevel + sessionLevel * wave(t, 55, 0));
            bodyYaw += ww * (-5 * sessionLevel + 0.35f * nestAngle * nestA);
            headTurn += ww * (nestAngle * nestA);
            headLift += ww * (sessionLevel * 3 + talkLevel * 2.5f * wave(t, 16, 0));
            headTilt += ww * (-7 * sessionLevel * (1 - 0.6f * nestA));
        }

        float palmRiv = 0, palmLfv = 0, shrug = 0, index = 0;
        if (wt > 0) {
            palmRiv = d.weight(VoiceDriver.PAUME_D, t);
            palmLfv = d.weight(VoiceDriver.PAUME_G, t);
            shrug = d.weight(VoiceDriver.HAUSSEMENT, t);
            index = d.weight(VoiceDriver.INDEX, t);
            // Each accent nods the head by up to 7 degrees, times the index weight and bump over
            // the first 10 ticks since the accent.
            float nod = 7 * bump(d.timeSince(VoiceDriver.INDEX, t), 0, 10) * index;
            bodyPitch += wt * (sessionLevel * 1.5f + 0.8f * talkLevel * wave(t, 14, 0) - 2 * shrug);
            bodyRoll += wt * (sessionLevel * 2.2f * wave(t, 50, 0));
            // Each palm turns the body 7 degrees and the head 3 degrees the other way.
            bodyYaw += wt * (-7 * palmRiv + 7 * palmLfv);
            headTurn += wt * (3 * palmRiv - 3 * palmLfv);
            headLift += wt * (talkLevel * (3.5f * wave(t, 7, 0) + 1.2f * wave(t, 11, 1)) + nod - 3 * shrug);
            headTilt += wt * (sessionLevel * 3 * wave(t, 31, 0) + 4 * palmRiv - 4 * palmLfv + 10 * shrug);
        }

        float oreille = 0, elan = 0;
        if (ws > 0) {
            double sElan = d.timeSince(VoiceDriver.ELAN, t);
            float elanW = d.weight(VoiceDriver.ELAN, t);
            // The shout onset adds a -9 pitch term early and a +5 term later, both scaled by the
            // event weight.
            elan = (-9 * bump(sElan, 0, 7) + 5 * bump(sElan, 5, 14)) * elanW;
            oreille = d.weight(VoiceDriver.OREILLE, t);
            float sautW = bump(d.timeSince(VoiceDriver.SAUT, t), 0, 7) * d.weight(VoiceDriver.SAUT, t);
            // The jump is multiplied by hopGate, so a zero gate from the caller removes the hop.
            hop += ws * 1.8f * sautW * hopGate;
            bodyPitch += ws * (sessionLevel * 2 + 6 * talkLevel + elan + talkLevel * wave(t, 6, 0)
                    + 2 * sautW);
            bodyRoll += ws * (sessionLevel * 1.5f * wave(t, 40, 0));
            // The ear gesture replaces the shout head sway with a fixed 14-degree turn and
            // 10-degree tilt.
            headTurn += ws * (sessionLevel * 8 * wave(t, 40, 0.5f) * (1 - oreille) + 14 * oreille);
            headLift += ws * (-7 * talkLevel + 1.2f * talkLevel * wave(t, 6, 0) - 0.6f * elan);
            headTilt += ws * (10 * oreille);
        }

        // Only the caller's bodyMix scales these, and the hop stays unscaled.
        bodyPitch *= bodyMix; bodyRoll *= bodyMix; bodyYaw *= bodyMix;
        headTurn *= bodyMix; headLift *= bodyMix; headTilt *= bodyMix;

        pose[GestureClip.idx(0, 1)] = hop;
        pose[GestureClip.idx(1, 4)] = bodyPitch;
        pose[GestureClip.idx(1, 5)] = bodyRoll;
        pose[GestureClip.idx(1, 3)] = bodyYaw;
        // Head angles are stored relative to the body: clamped look angle plus voice offset, minus
        // the body rotation the head inherits. E.g. look pitch 50 with lift 5 is capped at 40, and
        // body pitch 6 leaves 34.
        pose[GestureClip.idx(2, 3)] = Mth.clamp(headYaw, -75, 75) + headTurn - bodyYaw;
        pose[GestureClip.idx(2, 4)] = Math.min(Mth.clamp(headPitch, -60, 60) + headLift, MAX_HEAD_PITCH) - bodyPitch;
        pose[GestureClip.idx(2, 5)] = headTilt - bodyRoll;
        // The rig receives the pose only after every channel above is set.
        rig.compute(pose);

        float d2r = (float) (Math.PI / 180);
        // The torso sits 12 units up with the same body angles and negated roll; the head sits 12
        // units above it with the stored relative angles, so the two compose to the absolute look
        // direction.
        tor.translation(0, 12, 0).rotateY(bodyYaw * d2r).rotateX(bodyPitch * d2r).rotateZ(-bodyRoll * d2r);
        upper.set(tor);
        head.set(upper).translate(0, 12, 0)
                .rotateY(pose[GestureClip.idx(2, 3)] * d2r)
                .rotateX(pose[GestureClip.idx(2, 4)] * d2r)
                .rotateZ(-pose[GestureClip.idx(2, 5)] * d2r);
        armR.clear(); armL.clear();
        // Hand-side weights are interpolated like the mode weights so arm targets switch smoothly
        // when hand use changes.
        float mirror = Mth.lerp(pt, d.mirrorWPrev, d.mirrorW);
        float twoH = Mth.lerp(pt, d.twoHandWPrev, d.twoHandW);
        float oneR = Mth.lerp(pt, d.oneRightWPrev, d.oneRightW);

        if (ww > 0) {
            // Whisper is split between the right-ear and left-ear variants by mirror, and their
            // weights sum to ww.
            whisperSet(ww * (1 - mirror), sessionLevel, talkLevel, t, false);
            whisperSet(ww * mirror, sessionLevel, talkLevel, t, true);
        }
        if (wt > 0) {
            palm(armR, wt * palmRiv, talkLevel, t, -10.6f, 0);
            palm(armL, wt * palmLfv, talkLevel, t, 10.6f, 1.5f);
            // Each add follows the bodyPt call that places its target, so these pairs must stay
            // together and in order.
            bodyPt(-9.6f, 17, 6); add(armR, wt * shrug, w, -1, -0.6f, -0.2f, -70);
            bodyPt(9.6f, 17, 6); add(armL, wt * shrug, w, 1, -0.6f, -0.2f, -70);
            // The pointing hand comes from the driver's latest accent, and its target drifts
            // sideways with wave.
            boolean right = d.indexRight;
            float forward = right ? -1 : 1;
            bodyPt(forward * 3.6f + 0.8f * wave(t, 6, 0), 24, 9.6f);
            add(right ? armR : armL, wt * index, w, forward * 0.8f, -0.6f, 0, 0);
            armR.lift += wt * 2 * shrug; armL.lift += wt * 2 * shrug;
        }
        if (ws > 0) {
            // Shout puts both hands to the face with weight g2 when both are free and one hand
            // with g1 otherwise; oneR picks which side gets the single hand.
            float g2 = ws * twoH;
            headPt(-2.7f, 1.2f, 5.6f);
            add(armR, g2 * sessionLevel, w, -1, -0.12f, 0.05f, -15);
            headPt(2.7f, 1.2f, 5.6f);
            add(armL, g2 * sessionLevel * (1 - oreille), w, 1, -0.12f, 0.05f, -15);
            // As the ear weight grows, the left hand moves from the face point to the ear point.
            headPt(5, 4.4f, 1.2f); add(armL, g2 * oreille, w, 1, -0.2f, -0.3f, 0);
            float g1 = ws * (1 - twoH);
            headPt(-1.2f, 1.2f, 5.8f);
            add(armR, g1 * oneR * sessionLevel, w, -1, -0.12f, 0.05f, -15);
            headPt(1.2f, 1.2f, 5.8f);
            add(armL, g1 * (1 - oneR) * sessionLevel, w, 1, -0.12f, 0.05f, -15);
            armR.lift += ws * sessionLevel; armL.lift += ws * sessionLevel;
        }
        // Both arms are solved only after every mode has added its targets.
        solve(rig, armR, 3, 2, -1); solve(rig, armL, 4, 3, 1);
    }

    /** Hand cupped at the head, other arm resting across the body. */
    private void whisperSet(float v, float sessionLevel, float talkLevel, double t, boolean left) {
        // Weights near zero are skipped; side flips x so the left variant mirrors the right one.
        if (v <= .001f) return;
        ArmKit.Arm listen = left ? armL : armR, rest = left ? armR : armL;
        float side = left ? -1 : 1;
        headPt(side * -4.4f, 2.6f + 0.25f * talkLevel * wave(t, 8, 0), 4.6f);
        add(listen, v * sessionLevel, w, side * -1, -0.2f, 0, -20);
        bodyPt(side * 2.4f, 15.2f, 3.8f);
        add(rest, v * 0.85f * sessionLevel, w, side * 0.9f, -0.6f, -0.2f, 0);
        listen.lift += v * 0.8f * sessionLevel;
    }

    /** Open palm held out at one side of the body, bobbing with speech. */
    private void palm(ArmKit.Arm arm, float v, float talkLevel, double t, float face, float offset) {
        if (v <= .001f) return;
        // Hand height drops from 19 in proportion to talkLevel and wave; offset puts the two palms
        // on different phases.
        float yv = 19 - 1.5f * talkLevel * (0.5f + 0.5f * wave(t, 8, offset));
        bodyPt(face, yv, 7.4f);
        add(arm, v, w, face < 0 ? -1 : 1, -0.6f, -0.2f, -55);
    }
}

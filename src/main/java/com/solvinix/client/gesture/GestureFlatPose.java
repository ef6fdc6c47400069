package com.solvinix.client.gesture;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Samples a gesture clip into a flat pose without an avatar: reuses the
 *  {@link GestureRig} and exposes the positions, rotations and bends of the six
 *  body parts plus the root transform. Uses shared static scratch state, so it
 *  is not thread-safe. Part ids: {@link #HEAD}, {@link #TORSO},
 *  {@link #R_ARM}, {@link #L_ARM}, {@link #R_LEG}, {@link #L_LEG}. */
public final class GestureFlatPose {

    private GestureFlatPose() {}

    public static final int HEAD = 0;
    public static final int TORSO = 1;
    public static final int R_ARM = 2;
    public static final int L_ARM = 3;
    public static final int R_LEG = 4;
    public static final int L_LEG = 5;

    /** Output sink, rewritten by {@link #sample}. */
    public static final class Out {
        public final Vector3f[] pos = new Vector3f[6];
        public final Quaternionf[] rot = new Quaternionf[6];
        public final float[] bendAxis = new float[6];
        public final float[] bendValue = new float[6];
        /** Root translation and body rotation. */
        public final Vector3f rootPos = new Vector3f();
        public final Quaternionf rootRot = new Quaternionf();
        /**
         * Stays NaN until the first successful sample.
         */
        public float moveAt = Float.NaN;
        public boolean upperOnly;
        public boolean headLocked;
        public final float[] ch = new float[84];

        public Out() {
            for (int i = 0; i < 6; ++i) {
                pos[i] = new Vector3f();
                rot[i] = new Quaternionf();
            }
        }
    }

    private static final GestureRig RIG = new GestureRig();
    private static final Quaternionf Q = new Quaternionf();

    /** Samples the clip for {@code roleName} (null = "initiator"; unknown roles
     *  fall back to role 0) at {@code now}. A non-NaN {@code advantage} is applied
     *  to looping clips that support it once past the loop start, mirrored for the
     *  partner role. Returns false if the clip is unknown or {@code out} is null. */
    public static boolean sample(String clipId, String roleName, float now, float advantage,
            Out out) {
        GestureClip c = GestureLibrary.get(clipId);
        if (c == null || out == null) return false;
        // A null role is the same as "initiator"; an unknown role falls back to role 0.
        int r = c.roleIndex(roleName == null ? "initiator" : roleName);
        if (r < 0) r = 0;
        float s = c.clipTime(now);
        c.sample(r, s, out.ch);
        // The advantage needs all four conditions: a value that is not NaN, a clip that supports
        // it, a looping clip, and a time past the loop start.
        if (!Float.isNaN(advantage) && c.hasAdvantage() && c.loops() && s >= c.loopStart) {
            float adv = advantage + c.advOscillation(s);
            // The partner receives the opposite value, e.g. 0.3 becomes -0.3.
            float against = "partner".equals(c.roleName(r)) ? -adv : adv;
            c.applyAdvantage(against, out.ch);
        }
        // Both adjustments change out.ch in place and must come before compute, which reads the
        // adjusted channels.
        GestureRig.applyPlant(out.ch);
        RIG.compute(out.ch);
        for (int i = 0; i < 6; ++i) {
            // Values are copied because RIG is shared and the next sample overwrites its arrays.
            out.pos[i].set(RIG.pos[i]);
            out.rot[i].set(RIG.rot[i]);
            out.bendAxis[i] = RIG.bendAxis[i];
            out.bendValue[i] = RIG.bendValue[i];
        }
        // Root channels: translation, then yaw/pitch/roll in degrees.
        float[] p = out.ch;
        // Degrees to radians.
        final float D = (float) Math.PI / 180f;
        out.rootPos.set(p[GestureClip.idx(0, 0)], p[GestureClip.idx(0, 1)], p[GestureClip.idx(0, 2)]);
        // Yaw, then pitch, then roll, with roll negated.
        Q.rotationY(p[GestureClip.idx(0, 3)] * D).rotateX(p[GestureClip.idx(0, 4)] * D)
                .rotateZ(-p[GestureClip.idx(0, 5)] * D);
        // Mirror the body rotation into the output convention (x, -y, -z, w).
        out.rootRot.set(Q.x, -Q.y, -Q.z, Q.w);
        out.moveAt = c.moveAt(r, s);
        out.upperOnly = c.mask == GestureClip.Mask.UPPER_BODY;
        out.headLocked = c.headLocked;
        return true;
    }

    /** Writes the hand frame of the last sampled pose into {@code dest}. */
    public static void handFrame(Out out, boolean right, Matrix4f dest) {
        // Takes the rig's own hand numbering (3 right, 4 left), not the part ids above.
        RIG.handFrame(out.ch, right ? 3 : 4, dest);
    }

    /** Clip duration, or -1 if the clip is unknown. */
    public static int duration(String clipId) {
        GestureClip c = GestureLibrary.get(clipId);
        // -1 means the clip is unknown.
        return c == null ? -1 : c.duration;
    }
}

package com.solvinix.client.gesture;

import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Forward kinematics for the Ranks rig. One rig-space frame per part (origin
 * at the body pivot, +24 toward the head), stored in BoneAnim model space ready
 * for baking. Clip parts are 0 root, 1 torso, 2 head, 3/4 right/left arm and
 * 5/6 right/left leg; output parts use the {@code P_*} indices.
 */
final class GestureRig {

    static final int P_HEAD      = 0;
    static final int P_TORSO     = 1;
    static final int P_RIGHT_ARM = 2;
    static final int P_LEFT_ARM  = 3;
    static final int P_RIGHT_LEG = 4;
    static final int P_LEFT_LEG  = 5;
    static final int OUT_PARTS   = 6;

    /** Per-part scale factors (x, y, z), indexed by output part. */
    static final float[][] PART_SCALE = {
            { 0.98f, 1.00f, 0.98f }, { 1.00f, 1.00f, 1.00f },
            { 1.00f, 0.98f, 0.97f }, { 1.00f, 0.98f, 0.95f },
            { 1.00f, 1.00f, 1.00f }, { 1.00f, 1.00f, 0.97f },
    };

    /** The whole left leg hangs this far down. */
    static final float LEFT_HIP_DROP = 0.06f;

    /** Z shift applied to both legs. */
    static final float LEG_SHIFT_Z = 0.2f;

    /** Body units per model pixel. */
    private static final float PX_TO_BODY = 0.05859375f;

    /** Body-pivot offset from the feet-level origin. */
    private static final float BODY_PIVOT = 0.7f;

    /** Per-part pivot position in BoneAnim model space. */
    final Vector3f[]    pos      = new Vector3f[OUT_PARTS];
    /** Per-part rotation in BoneAnim model space. */
    final Quaternionf[] rot      = new Quaternionf[OUT_PARTS];
    /** Per-part bend axis and bend angle, in radians (0 = none). */
    final float[]       bendAxis = new float[OUT_PARTS];
    final float[]       bendValue= new float[OUT_PARTS];

    /**
     * Outputs are allocated once and overwritten in place by every compute(), so callers holding
     * them see each new pose. Scratch fields are shared, so an instance serves one call at a time.
     */
    GestureRig() {
        for (int i = 0; i < OUT_PARTS; i++) {
            pos[i] = new Vector3f();
            rot[i] = new Quaternionf();
        }
    }

    private static float ch(float[] p, int part, int channel) {
        return p[GestureClip.idx(part, channel)];
    }

    /** Fill {@link #pos}/{@link #rot} and the body transform from a per-part channel pose. */
    void compute(float[] p) {
        final float D = (float) Math.PI / 180f;
        // Torso frame: yaw, pitch, then negated roll about the torso pivot.
        tor.translation(0, 12, 0)
           .rotateY(ch(p, 1, 3) * D)
           .rotateX(ch(p, 1, 4) * D)
           .rotateZ(-ch(p, 1, 5) * D);
        float torsoBend = ch(p, 1, 7) * D;
        // The bend pivots halfway up the torso. Head and arms read upper, so it must be built
        // before them.
        upper.set(tor).translate(0, 6, 0).rotateX(torsoBend).translate(0, -6, 0);
        m.set(tor).translate(0, 12, 0);
        store(P_TORSO, m);
        bendAxis[P_TORSO] = 0;
        bendValue[P_TORSO] = torsoBend;

        // Head: positioned on the bent upper torso, rotated by its own local rotation.
        m.set(upper).translate(0, 12, 0);
        // The head position comes from the bent frame, while its rotation is the upper torso's
        // rotation composed with the head's local one.
        m.getTranslation(v);
        toModelPos(v, pos[P_HEAD]);
        upper.getUnnormalizedRotation(q);
        toModelRot(q.normalize(), upperRot);
        q.rotationY(ch(p, 2, 3) * D)
         .rotateX(ch(p, 2, 4) * D)
         .rotateZ(-ch(p, 2, 5) * D);
        toModelRot(q, headLocal);
        upperRot.mul(headLocal, rot[P_HEAD]);
        bendAxis[P_HEAD] = 0;
        bendValue[P_HEAD] = 0;

        arm(p, 3, P_RIGHT_ARM, -1, D);
        arm(p, 4, P_LEFT_ARM,   1, D);
        leg(p, 5, P_RIGHT_LEG, -1, D);
        leg(p, 6, P_LEFT_LEG,   1, D);

        // Whole-body rotation, with X and Z negated into model space.
        q.rotationY(ch(p, 0, 3) * D)
         .rotateX(ch(p, 0, 4) * D)
         .rotateZ(-ch(p, 0, 5) * D);
        // For the identity rotation, v stays (0, 0.7, 0), the add and sub cancel, and bodyPos is
        // just the root translation scaled, so 16 px gives 0.9375.
        bodyRot.set(-q.x, q.y, -q.z, q.w);
        // Rotate about the body pivot: root translation plus the rotated pivot lever.
        v.set(0, BODY_PIVOT, 0);
        bodyRot.transform(v);
        bodyPos.set(
                -ch(p, 0, 0) * PX_TO_BODY,
                ch(p, 0, 1) * PX_TO_BODY,
                -ch(p, 0, 2) * PX_TO_BODY).add(v).sub(0, BODY_PIVOT, 0);
    }

    /**
     * s is -1 for right and +1 for left. It mirrors the shoulder offset and the Y/Z rotations.
     */
    private void arm(float[] p, int part, int out, int s, float D) {
        m.set(upper).translate(5 * s, 10, 0)
            .rotateY(-s * ch(p, part, 3) * D)
            .rotateX(-ch(p, part, 4) * D)
            .rotateZ(s * ch(p, part, 5) * D)
            .rotateY(s * ch(p, part, 6) * D);
        store(out, m);
        bendAxis[out] = -s * ch(p, part, 8) * D;
        bendValue[out] = -ch(p, part, 7) * D;
    }

    /**
     * Legs hang from a fixed hip in the rig frame and ignore the torso rotation and bend.
     */
    private void leg(float[] p, int part, int out, int s, float D) {
        m.translation(1.9f * s, 12, -0.1f)
            .rotateY(-s * ch(p, part, 3) * D)
            .rotateX(-ch(p, part, 4) * D)
            .rotateZ(s * ch(p, part, 5) * D);
        // Applied after the hip rotations, so the drop and shift follow the rotated leg.
        m.translate(0, s > 0 ? -LEFT_HIP_DROP : 0, LEG_SHIFT_Z);
        store(out, m);
        bendAxis[out] = 0; // knee bends about X
        bendValue[out] = ch(p, part, 7) * D;
    }

    private final Matrix4f tor   = new Matrix4f();
    private final Matrix4f upper = new Matrix4f();
    private final Matrix4f m     = new Matrix4f();
    private final Vector3f v     = new Vector3f();
    private final Quaternionf q  = new Quaternionf();
    final Quaternionf upperRot  = new Quaternionf();
    final Quaternionf headLocal = new Quaternionf();
    final Vector3f bodyPos = new Vector3f();
    final Quaternionf bodyRot = new Quaternionf();

    /** Store an externally computed frame as an arm output with the given bend. */
    void setArm(int out, Matrix4f frame, float bendRad) { store(out, frame); bendAxis[out] = 0; bendValue[out] = -bendRad; }

    private void store(int part, Matrix4f frame) {
        // Direct: pivot position and rigid rotation from the storing frame.
        frame.getTranslation(v);
        toModelPos(v, pos[part]);
        // Normalized so that any scale in the frame does not leak into the stored rotation.
        frame.getUnnormalizedRotation(q);
        toModelRot(q.normalize(), rot[part]);
    }

    /** Rig translation → BoneAnim model space (Y flipped about 24, Z negated). */
    private static void toModelPos(Vector3f r, Vector3f dst) {
        // Example: rig y = 24 gives model y = 0, and rig y = 12 stays 12.
        dst.set(r.x, 24f - r.y, -r.z);
    }

    /** Rig rotation → BoneAnim model space: negate Y and Z, keep X. */
    private static void toModelRot(Quaternionf r, Quaternionf dst) {
        dst.set(r.x, -r.y, -r.z, r.w);
    }

    // ---- whole-body silhouette ----
    private final Matrix4f g0 = new Matrix4f();
    private final Matrix4f g1 = new Matrix4f();
    private final Matrix4f g2 = new Matrix4f();
    private final Matrix4f g3 = new Matrix4f();
    private final Vector3f gv = new Vector3f();

    /**
     * Lowest Y of the posed silhouette, sampled at the corners of
     * cross-section rings of each part, in rig pixels.
     */
    float lowest(float[] p) {
        final float D = (float) Math.PI / 180f;
        float low = Float.POSITIVE_INFINITY;
        // Root frame.
        g3.translation(ch(p, 0, 0), ch(p, 0, 1), ch(p, 0, 2))
          .rotateY(ch(p, 0, 3) * D)
          .rotateX(ch(p, 0, 4) * D)
          .rotateZ(-ch(p, 0, 5) * D);
        // Unlike compute(), this works in raw rig pixels with the root translation included and no
        // axis flips.
        g1.set(g3).translate(0, 12, 0).rotateY(ch(p, 1, 3) * D)
                .rotateX(ch(p, 1, 4) * D).rotateZ(-ch(p, 1, 5) * D);
        float tb = ch(p, 1, 7) * D;
        // Torso rings at the waist, the bend midpoint and the shoulders.
        low = ring(g1, -4, 4, 0, -2, 2, low);
        g2.set(g1).translate(0, 6, 0).rotateX(tb / 2).translate(0, -6, 0);
        low = ring(g2, -4, 4, 6, -2, 2, low);
        g2.set(g1).translate(0, 6, 0).rotateX(tb).translate(0, -6, 0);
        low = ring(g2, -4, 4, 12, -2, 2, low);
        // Head.
        g1.set(g2).translate(0, 12, 0).rotateY(ch(p, 2, 3) * D)
                .rotateX(ch(p, 2, 4) * D).rotateZ(-ch(p, 2, 5) * D);
        low = ring(g1, -4, 4, 0, -4, 4, low);
        low = ring(g1, -4, 4, 8, -4, 4, low);
        // g2 still holds the fully bent upper torso from the shoulder ring, which is the arms'
        // parent here.
        low = limbLow(p, g2, 3, -1, true, low);
        low = limbLow(p, g2, 4, 1, true, low);
        low = limbLow(p, g3, 5, -1, false, low);
        low = limbLow(p, g3, 6, 1, false, low);
        return low;
    }

    /**
     * Full frame of the hand below the elbow bend for the given clip arm part
     * (3 right, 4 left), written into {@code out}.
     */
    void handFrame(float[] p, int part, Matrix4f out) {
        final float D = (float) Math.PI / 180f;
        // Any part other than 3 is treated as the left arm.
        int s = part == 3 ? -1 : 1;
        out.translation(ch(p, 0, 0), ch(p, 0, 1), ch(p, 0, 2))
            .rotateY(ch(p, 0, 3) * D)
            .rotateX(ch(p, 0, 4) * D)
            .rotateZ(-ch(p, 0, 5) * D)
            .translate(0, 12, 0)
            .rotateY(ch(p, 1, 3) * D)
            .rotateX(ch(p, 1, 4) * D)
            .rotateZ(-ch(p, 1, 5) * D)
            .translate(0, 6, 0)
            .rotateX(ch(p, 1, 7) * D)
            .translate(0, -6, 0)
            .translate(5 * s, 10, 0)
            .rotateY(-s * ch(p, part, 3) * D)
            .rotateX(-ch(p, part, 4) * D)
            .rotateZ(s * ch(p, part, 5) * D)
            .rotateY(s * ch(p, part, 6) * D);
        float b = ch(p, part, 7) * D;
        float bd = ch(p, part, 8) * D;
        // Elbow bend about its axis, pivoting 4 below the shoulder.
        out.translate(s, -4, 0).rotateY(-s * bd).rotateX(-b).rotateY(s * bd).translate(-s, 4, 0);
    }

    private float limbLow(float[] p, Matrix4f parent, int part, int s, boolean arm, float low) {
        final float D = (float) Math.PI / 180f;
        // Reuses g1 as scratch, so lowest() must finish the head rings before any limb is sampled.
        Matrix4f m = g1;
        if (arm) {
            m.set(parent).translate(5 * s, 10, 0)
                .rotateY(-s * ch(p, part, 3) * D)
                .rotateX(-ch(p, part, 4) * D)
                .rotateZ(s * ch(p, part, 5) * D)
                .rotateY(s * ch(p, part, 6) * D);
        } else {
            m.set(parent).translate(1.95f * s, 12, 0)
                .rotateY(-s * ch(p, part, 3) * D)
                .rotateX(-ch(p, part, 4) * D)
                .rotateZ(s * ch(p, part, 5) * D);
        }
        // The arm box is centred 1 pixel outward (x from s - 2 to s + 2) and starts 2 above the
        // shoulder pivot.
        float x0 = arm ? s - 2 : -2f;
        float x1 = arm ? s + 2 : 2f;
        float top = arm ? 2f : 0f;
        float mid = arm ? -4f : -6f;
        float end = arm ? -10f : -12f;
        low = ring(m, x0, x1, top, -2, 2, low);
        float b = ch(p, part, 7) * D;
        float bd = ch(p, part, 8) * D;
        // Rings at the joint (half bend) and at the limb end (full bend).
        for (int k = 1; k <= 2; k++) {
            // k = 1 takes half the bend at the joint ring, and k = 2 takes the full bend at the
            // limb end.
            float a = b * k / 2f;
            if (arm) {
                // The elbow pivots at (s, -4, 0). The bend about X is turned by bd about Y, so
                // channel 8 picks the bend direction.
                g0.set(m).translate(s, -4, 0).rotateY(-s * bd).rotateX(-a).rotateY(s * bd)
                        .translate(-s, 4, 0);
            } else {
                g0.set(m).translate(0, -6, 0).rotateX(a).translate(0, 6, 0);
            }
            low = ring(g0, x0, x1, k == 1 ? mid : end, -2, 2, low);
        }
        return low;
    }

    /**
     * Samples the four corners of an x0..x1 by z0..z1 rectangle at height y and keeps the minimum
     * Y.
     */
    private float ring(Matrix4f m, float x0, float x1, float y, float z0, float z1, float low) {
        low = Math.min(low, m.transformPosition(gv.set(x0, y, z0)).y);
        low = Math.min(low, m.transformPosition(gv.set(x1, y, z0)).y);
        low = Math.min(low, m.transformPosition(gv.set(x1, y, z1)).y);
        return Math.min(low, m.transformPosition(gv.set(x0, y, z1)).y);
    }

    /**
     * Two-bone leg plant IK: blends each leg's pitch and knee bend toward its
     * foot target by the leg's plant weight.
     */
    static void applyPlant(float[] p) {
        // Only the leg parts 5 and 6 are planted. Channel 9 is the plant weight, 10 the foot Z
        // target and 11 the foot Y target; a weight of 0 or less leaves the leg untouched.
        for (int leg = 5; leg <= 6; leg++) {
            float w = ch(p, leg, 9);
            if (w <= 0) continue;
            // Hip sits 12 above the root translation.
            float hy = 12 + ch(p, 0, 1), hz = ch(p, 0, 2);
            float fy = ch(p, leg, 11), fz = ch(p, leg, 10);
            float a = 6, b = 6;
            // dy is positive when the foot is below the hip.
            float dy = hy - fy, dz = fz - hz;
            // Thigh and shin are both 6 long.
            float len = (float) Math.hypot(dz, dy);
            // Reach is capped just under a + b = 12 so the knee never locks fully straight.
            len = Math.min(len, 11.999f);
            // Guards the division by 2 * a * len in alpha when the foot sits on the hip.
            if (len < 1e-4f) continue;
            float phi = (float) Math.toDegrees(Math.atan2(dz, dy));
            // Law of cosines. For len = 6 this gives kneeInt = acos(0.5) = 60°, so bend = 120°,
            // alpha = 60° and pitch = phi + 60°.
            float kneeInt = (float) Math.toDegrees(Math.acos(
                    Mth.clamp((a * a + b * b - len * len) / (2 * a * b), -1, 1)));
            float alpha = (float) Math.toDegrees(Math.acos(
                    Mth.clamp((a * a + len * len - b * b) / (2 * a * len), -1, 1)));
            float pitch = phi + alpha;
            float bend = 180 - kneeInt;
            int ip = GestureClip.idx(leg, 4);
            int ib = GestureClip.idx(leg, 7);
            // Linear blend: w = 1 replaces the clip's pitch and bend, and w = 0.5 averages them.
            p[ip] = p[ip] * (1 - w) + pitch * w;
            p[ib] = p[ib] * (1 - w) + bend * w;
        }
    }
}

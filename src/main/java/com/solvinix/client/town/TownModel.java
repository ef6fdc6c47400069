/*
 * Builds, poses and draws shared player-shaped rigs for townsfolk. pose or poseSky reset the six
 * main parts to rest, write TownPose deltas onto them and copy the result to the outer layers.
 * segmented then turns that plain rig's parts into per-segment matrices, applyClip can blend a
 * gesture clip into those matrices, and renderSeg, handFrame and emitBrim draw through them. Rigs,
 * wings and scratch vectors are static and reused, so one figure is posed and drawn at a time.
 * segmented must follow the pose of the same arm style. box, face and vert emit flat-colour cubes.
 */
package com.solvinix.client.town;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.solvinix.client.gesture.GestureClip;
import com.solvinix.client.gesture.GestureFlatPose;

import java.util.List;
import java.util.Map;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The townsfolk model: a player-shaped rig (classic or slim arms) posed from a figure's walk and
 * activity through {@link TownPoses} / {@link TownPose}, a segmented variant whose parts each carry
 * their own frame (for gesture clips and bent elbows and knees), the sky aviators' poses and wings,
 * hat brims, and the flat-colour boxes that props are built from.
 *
 * <p>Box and part coordinates are model pixels (1/16 block), y pointing down, front toward -z.
 * Angles in {@link TownPose} are degrees.
 */
public final class TownModel {
    private TownModel() {}

    /**
     * Multiplies degrees into radians.
     */
    private static final float DEG = (float) (Math.PI / 180.0);

    /** Segment order of a segmented rig; frames 2 (body), 3 (right arm) and 5 (left arm) are read by the props. */
    static final int S_HEAD = 0, S_HAT = 1, S_BODY = 2, S_RARM = 3, S_RSLEEVE = 4, S_LARM = 5, S_LSLEEVE = 6,
            S_RLEG = 7, S_RPANTS = 8, S_LLEG = 9, S_LPANTS = 10, S_JACKET = 11, SEGS = 12;

    /** The parts of one rig and, when segmented, a frame per segment. */
    public static final class Rig {
        public final boolean slim;
        public final ModelPart root, head, hat, body, jacket, rArm, lArm, rSleeve, lSleeve, rLeg, lLeg, rPants, lPants;
        /** True when the segments and their frames are what gets drawn. */
        public boolean segmented;
        public final ModelPart[] seg;
        /**
         * frameB[i] places segment i in the figure's space, in blocks; normal[i] is the matching
         * normal matrix and is rebuilt whenever frameB[i] changes.
         */
        public final Matrix4f[] frameB;
        public final Matrix3f[] normal;
        /** Rest pivots (x, y, z) of head, body, rArm, lArm, rLeg, lLeg. */
        final float[][] rest;

        Rig(boolean slim, boolean segmented) {
            this.slim = slim;
            this.segmented = segmented;
            // Each rig bakes its own mesh, so the plain and segmented rigs of one arm style never
            // share parts.
            ModelPart r = LayerDefinition.create(PlayerModel.createMesh(new CubeDeformation(0.0F), slim), 64, 64).bakeRoot();
            PlayerModel<net.minecraft.client.player.AbstractClientPlayer> m = new PlayerModel<>(r, slim);
            root = r;
            head = m.head; hat = m.hat; body = m.body; jacket = m.jacket;
            rArm = m.rightArm; lArm = m.leftArm; rSleeve = m.rightSleeve; lSleeve = m.leftSleeve;
            rLeg = m.rightLeg; lLeg = m.leftLeg; rPants = m.rightPants; lPants = m.leftPants;
            ModelPart[] main = {head, body, rArm, lArm, rLeg, lLeg};
            rest = new float[6][];
            // The rest pivots are captured before a segmented rig zeroes its parts, so both kinds
            // of rig hold the vanilla pivots.
            for (int i = 0; i < 6; i++) rest[i] = new float[]{main[i].x, main[i].y, main[i].z};
            seg = new ModelPart[]{head, hat, body, rArm, rSleeve, lArm, lSleeve, rLeg, rPants, lLeg, lPants, jacket};
            frameB = new Matrix4f[SEGS];
            normal = new Matrix3f[SEGS];
            for (int i = 0; i < SEGS; i++) { frameB[i] = new Matrix4f(); normal[i] = new Matrix3f(); }
            if (segmented) {
                // Segment parts carry no pose of their own: their frame holds it. The body's cubes
                // hang from the neck, 12 px above the waist where its frame sits.
                for (ModelPart p : seg) zero(p);
                // This 12 px lift pairs with the 0.75-block (12/16) shift added to the body frame
                // in segmented and applyClip.
                body.y = -12; jacket.y = -12;
            }
        }
    }

    /** The two wing bones of a sky aviator, posed by {@link #poseWings}. */
    public static final class Wings {
        /**
         * Cube-less bones: the two wings are children of root under the names left and right.
         */
        public final ModelPart left = new ModelPart(List.of(), Map.of());
        public final ModelPart right = new ModelPart(List.of(), Map.of());
        public final ModelPart root = new ModelPart(List.of(), Map.of("left", left, "right", right));
    }

    /**
     * Index 0 holds the classic-arm rig and 1 the slim one; each is created on first use.
     */
    private static final Rig[] RIGS = new Rig[2], SEG_RIGS = new Rig[2];
    private static Wings wings;
    /**
     * These scratch objects are shared by every call in this class, so posing and drawing calls
     * must not overlap.
     */
    private static final Matrix4f M = new Matrix4f();
    private static final Quaternionf Q = new Quaternionf(), Q2 = new Quaternionf();
    private static final Vector3f V = new Vector3f(), V2 = new Vector3f(), N = new Vector3f();

    /** The shared plain rig of this arm style (one figure is posed at a time). */
    public static Rig rig(boolean slim) {
        int i = slim ? 1 : 0;
        if (RIGS[i] == null) RIGS[i] = new Rig(slim, false);
        return RIGS[i];
    }

    /** The shared segmented rig of this arm style. */
    public static Rig rigSeg(boolean slim) {
        int i = slim ? 1 : 0;
        if (SEG_RIGS[i] == null) SEG_RIGS[i] = new Rig(slim, true);
        return SEG_RIGS[i];
    }

    public static Wings wings() {
        if (wings == null) wings = new Wings();
        return wings;
    }

    private static void zero(ModelPart p) {
        p.x = p.y = p.z = 0;
        p.xRot = p.yRot = p.zRot = 0;
    }

    private static void copy(ModelPart dst, ModelPart src) {
        dst.x = src.x; dst.y = src.y; dst.z = src.z;
        dst.xRot = src.xRot; dst.yRot = src.yRot; dst.zRot = src.zRot;
    }

    private static void restPose(Rig r) {
        ModelPart[] main = {r.head, r.body, r.rArm, r.lArm, r.rLeg, r.lLeg};
        for (int i = 0; i < 6; i++) {
            ModelPart p = main[i];
            // Only the six main parts are reset here; the outer layers keep their old pose until
            // layers copies them again.
            p.x = r.rest[i][0]; p.y = r.rest[i][1]; p.z = r.rest[i][2];
            p.xRot = p.yRot = p.zRot = 0;
        }
    }

    // ── Posing ──────────────────────────────────────────────────────────────

    /**
     * Poses {@code r} for figure {@code f} at partial tick {@code pt} and time {@code t}: the walk
     * cycle, then (unless {@code simple}) the activity with its fade toward conversation and the
     * carrying posture, then the head look. The deltas are left in {@link TownPose} for the props.
     */
    static void pose(Rig r, TownClient.Fig f, float pt, double t, boolean simple) {
        TownPose.reset();
        // Values are interpolated between the previous tick and the current one: with pt 0.5, a
        // phase going from 1.0 to 1.2 gives 1.1.
        double phase = f.walkPhaseO + (f.walkPhase - f.walkPhaseO) * pt;
        float amp = f.walkAmpO + (f.walkAmp - f.walkAmpO) * pt;
        // The legs swing in opposition, and each arm swings against its own leg at 80%. With sin =
        // 1 and amp 30: right leg 30, left leg -30, right arm -24, left arm 24 degrees.
        float swing = (float) Math.sin(phase) * amp;
        TownPose.rLP = swing;
        TownPose.lLP = -swing;
        TownPose.rAP = -swing * 0.8f;
        TownPose.lAP = swing * 0.8f;
        float yaw = f.headYawO + (f.headYaw - f.headYawO) * pt;
        float body = f.bodyYawO + (f.bodyYaw - f.bodyYawO) * pt;
        // The head yaw is taken relative to the body and wrapped, so a 350 and a 10 degree heading
        // give -20 rather than 340.
        TownPose.hY = wrap(yaw - body);
        TownPose.hP = f.headPitchO + (f.headPitch - f.headPitchO) * pt;
        // With simple set, only the walk and the head look are posed.
        if (!simple) {
            float w = f.actWO + (f.actW - f.actWO) * pt;
            TownPoses.activity(f, t, w, TownPoses.sp(f));
            TownPoses.posture(f, f.walking, t);
        }
        apply(r);
    }

    private static float wrap(float deg) {
        // Java's % keeps the sign. 190 wraps to -170, -190 to 170, and 370 to 10, so the result
        // always lies in [-180, 180).
        deg %= 360f;
        if (deg >= 180f) deg -= 360f;
        if (deg < -180f) deg += 360f;
        return deg;
    }

    /** Writes the {@link TownPose} deltas onto the plain parts (outer layers follow). */
    private static void apply(Rig r) {
        restPose(r);
        // rootDy moves the head, body and arms but not the legs, so the upper body shifts along y
        // over the legs.
        r.head.y += TownPose.rootDy;
        r.body.y += TownPose.rootDy;
        r.rArm.y += TownPose.rootDy;
        r.lArm.y += TownPose.rootDy;
        r.head.xRot = TownPose.hP * DEG;
        r.head.yRot = TownPose.hY * DEG;
        r.body.xRot = TownPose.lean * DEG;
        r.body.yRot = TownPose.twist * DEG;
        // Positive pitch raises an arm or leg forward, which is a negative x rotation.
        r.rArm.xRot = -TownPose.rAP * DEG;
        r.rArm.yRot = TownPose.rAY * DEG;
        r.rArm.zRot = TownPose.rAR * DEG;
        r.lArm.xRot = -TownPose.lAP * DEG;
        // The left arm's yaw and roll are negated so that one delta value gives mirrored motion on
        // each side; the legs do the same for roll.
        r.lArm.yRot = -TownPose.lAY * DEG;
        r.lArm.zRot = -TownPose.lAR * DEG;
        r.rLeg.xRot = -TownPose.rLP * DEG;
        r.rLeg.zRot = TownPose.rLR * DEG;
        r.lLeg.xRot = -TownPose.lLP * DEG;
        r.lLeg.zRot = -TownPose.lLR * DEG;
        layers(r);
    }

    private static void layers(Rig r) {
        // The outer layers copy their base parts after all deltas are written; without this,
        // sleeves and trousers would keep the previous pose.
        copy(r.hat, r.head);
        copy(r.jacket, r.body);
        copy(r.rSleeve, r.rArm);
        copy(r.lSleeve, r.lArm);
        copy(r.rPants, r.rLeg);
        copy(r.lPants, r.lLeg);
    }

    /** True when the last pose bends an elbow or a knee, which only a segmented rig can show. */
    static boolean bent() {
        // When nothing is bent, the plain rig shows the pose exactly.
        return TownPose.lElbow != 0 || TownPose.rElbow != 0 || TownPose.lKnee != 0 || TownPose.rKnee != 0;
    }

    /**
     * Fills the frames of segmented rig {@code s} from the last posed plain rig of its arm style,
     * adding the elbow and knee bends of {@link TownPose}; a {@code child} gets a larger head.
     */
    static Rig segmented(Rig s, boolean child) {
        // Reads the plain rig of the same arm style, so pose or poseSky must have posed
        // rig(s.slim) first.
        Rig src = rig(s.slim);
        // A child's head frame is scaled 1.2 about the neck pivot.
        frame(s, S_HEAD, src.head, 0, child ? 1.2f : 1f);
        frame(s, S_BODY, src.body, 0, 1f);
        // The body frame moves 0.75 block (12 px) from the neck pivot to the waist, so the cubes
        // lifted by body.y = -12 land where the plain rig draws them.
        s.frameB[S_BODY].translate(0, 0.75f, 0);
        // Only half of each bend value tilts the whole limb here. Knees are negated, so they tilt
        // the opposite way to elbows about x.
        frame(s, S_RARM, src.rArm, TownPose.rElbow * 0.5f, 1f);
        frame(s, S_LARM, src.lArm, TownPose.lElbow * 0.5f, 1f);
        frame(s, S_RLEG, src.rLeg, -TownPose.rKnee * 0.5f, 1f);
        frame(s, S_LLEG, src.lLeg, -TownPose.lKnee * 0.5f, 1f);
        shareFrames(s);
        s.segmented = true;
        return s;
    }

    /** Frame of a part: its pivot and rotation, plus an extra bend (degrees) about x. */
    private static void frame(Rig s, int i, ModelPart p, float bendDeg, float scale) {
        // The pivot is converted from pixels to blocks, and the rotations are applied Z, Y, X as
        // ModelPart applies them. A 20 degree bend lowers xRot by about 0.349 rad.
        s.frameB[i].translation(p.x / 16f, p.y / 16f, p.z / 16f).rotateZYX(p.zRot, p.yRot, p.xRot - bendDeg * DEG);
        if (scale != 1f) s.frameB[i].scale(scale);
        // The normal matrix is taken from the frame's 3×3 part, so it also reflects any scale.
        s.normal[i].set(s.frameB[i]).normal();
    }

    /** Outer layers share the frame of the part under them. */
    private static void shareFrames(Rig s) {
        // Each pair is a layer followed by the segment it copies.
        int[][] pairs = {{S_HAT, S_HEAD}, {S_JACKET, S_BODY}, {S_RSLEEVE, S_RARM}, {S_LSLEEVE, S_LARM},
                {S_RPANTS, S_RLEG}, {S_LPANTS, S_LLEG}};
        for (int[] p : pairs) {
            s.frameB[p[0]].set(s.frameB[p[1]]);
            s.normal[p[0]].set(s.normal[p[1]]);
        }
    }

    /**
     * Blends a sampled gesture clip into segmented rig {@code r} with weight {@code w}: each part
     * moves toward the clip's pivot and rotation; with {@code headFree} the head keeps its own
     * look and only follows the clip's position. The whole figure takes the clip's root offset
     * and turn, and the arm and leg bends are left in {@link TownPose} for the props.
     */
    static void applyClip(Rig r, GestureFlatPose.Out clip, float w, boolean headFree) {
        if (clip == null || w <= 0f) return;
        // An unsegmented rig is first filled from its plain rig; that plain rig must already hold
        // this figure's pose.
        if (!r.segmented) segmented(r, false);
        int[] segOf = {S_HEAD, S_BODY, S_RARM, S_LARM, S_RLEG, S_LLEG};
        for (int part = 0; part < 6; part++) {
            int i = segOf[part];
            Matrix4f f = r.frameB[i];
            // Removing the waist shift lets the clip's body position be compared at the neck
            // pivot; the shift is added back once the frame is rebuilt.
            if (i == S_BODY) f.translate(0, -0.75f, 0); // back to the neck pivot
            // The scale (1.2 for a child's head) is read before the frame is rebuilt from
            // translation and rotation alone, then put back.
            float sc = f.getScale(V2).x;
            f.getTranslation(V);
            f.getUnnormalizedRotation(Q).normalize();
            // The clip's position is converted from pixels to blocks and approached by w: at w =
            // 0.5 the pivot moves halfway.
            V.lerp(new Vector3f(clip.pos[part]).div(16f), w);
            // With headFree, the head still follows the clip's position but keeps its own
            // rotation.
            if (!(part == 0 && headFree)) Q.slerp(clip.rot[part], w);
            f.translation(V).rotate(Q);
            if (sc != 1f) f.scale(sc);
            if (i == S_BODY) f.translate(0, 0.75f, 0);
        }
        // Whole-figure offset and turn about the body pivot (12 px below the neck).
        M.translation(-clip.rootPos.x * w * 0.9375f / 16f, -clip.rootPos.y * w * 0.9375f / 16f,
                -clip.rootPos.z * w * 0.9375f / 16f);
        // The root offset is negated, scaled by w and 0.9375 and turned into blocks (rootPos.y =
        // 16 at w = 1 gives -0.9375). The turn is slerped from none to the clip's turn by w.
        Q2.identity().slerp(clip.rootRot, w);
        // The turn is made about a point 0.75 block along y from each frame's origin: move there,
        // rotate, move back.
        M.translate(0, 0.75f, 0).rotate(Q2).translate(0, -0.75f, 0);
        for (int s : segOf) {
            // mulLocal premultiplies, so the whole-figure move applies after each part's own
            // frame; normals are rebuilt to match.
            r.frameB[s].mulLocal(M);
            r.normal[s].set(r.frameB[s]).normal();
        }
        // The outer layers recopy the updated frames; skipping this would leave them at the
        // pre-clip pose.
        shareFrames(r);
        // Elbow and knee bends in degrees, for the props that follow the hands.
        TownPose.rElbow = (float) Math.toDegrees(Math.abs(clip.bendValue[2])) * w;
        TownPose.lElbow = (float) Math.toDegrees(Math.abs(clip.bendValue[3])) * w;
        TownPose.rKnee = (float) Math.toDegrees(Math.abs(clip.bendValue[4])) * w;
        TownPose.lKnee = (float) Math.toDegrees(Math.abs(clip.bendValue[5])) * w;
    }

    /**
     * Blends the elbow channels (bend amount and bend direction) of the two arms from {@code a}
     * to {@code b} by {@code u} into {@code out}, through their x/z components so a bend turning
     * round does not sweep through a straight arm.
     */
    static void blendElbows(float[] a, float[] b, float u, float[] out) {
        for (int arm = GestureClip.RIGHT_ARM; arm <= GestureClip.LEFT_ARM; arm++) {
            int iv = GestureClip.idx(arm, GestureClip.BEND), id = GestureClip.idx(arm, GestureClip.BEND_DIR);
            double ra = Math.toRadians(a[id]), rb = Math.toRadians(b[id]);
            // Each bend becomes a vector, with the bend amount as its length and the bend
            // direction as its angle.
            double ax = a[iv] * Math.cos(ra), az = a[iv] * Math.sin(ra);
            double bx = b[iv] * Math.cos(rb), bz = b[iv] * Math.sin(rb);
            // The vectors are blended linearly: 90 at direction 0 and 90 at direction 90, with u =
            // 0.5, give (45, 45), so a bend of about 63.6 at direction 45.
            double x = ax + (bx - ax) * u, z = az + (bz - az) * u;
            double v = Math.sqrt(x * x + z * z);
            out[iv] = (float) v;
            // A near-zero bend has no meaningful direction, so it is set to 0.
            out[id] = v < 1e-6 ? 0f : (float) Math.toDegrees(Math.atan2(z, x));
        }
    }

    // ── Drawing ─────────────────────────────────────────────────────────────

    /** Draws a segmented rig: each segment under its own frame. */
    static void renderSeg(Rig r, PoseStack pose, VertexConsumer vc, int light, int overlay, int argb) {
        // Each segment is pushed and popped on its own, so the frames never accumulate from one
        // segment to the next.
        for (int i = 0; i < r.seg.length; i++) {
            pose.pushPose();
            PoseStack.Pose last = pose.last();
            last.pose().mul(r.frameB[i]);
            last.normal().mul(r.normal[i]);
            r.seg[i].render(pose, vc, light, overlay, argb);
            pose.popPose();
        }
    }

    /** Moves {@code pose} into the hand of the right or left arm: the grip, 9.5 px down the arm. */
    static void handFrame(Rig r, boolean right, PoseStack pose) {
        // A segmented rig's frame already holds the part's pivot and rotation; a plain rig applies
        // the part's own transform.
        if (r.segmented) {
            int s = right ? S_RARM : S_LARM;
            PoseStack.Pose last = pose.last();
            last.pose().mul(r.frameB[s]);
            last.normal().mul(r.normal[s]);
        } else {
            (right ? r.rArm : r.lArm).translateAndRotate(pose);
        }
        // The grip sits 0.5 px sideways on slim arms and 1 px on classic ones, mirrored by side,
        // then 9.5 px down the arm (y points down).
        float gx = r.slim ? (right ? -0.5f : 0.5f) : (right ? -1f : 1f);
        pose.translate(gx / 16f, 9.5f / 16f, 0f);
    }

    /**
     * A box from (x0, y0, z0) to (x1, y1, z1) in model pixels under {@code p}, in flat colour
     * {@code argb} (alpha in the top byte), sampling the white patch of the skin atlas.
     */
    public static void box(VertexConsumer vc, PoseStack.Pose p, float x0, float x1, float y0, float y1,
                           float z0, float z1, int argb, int light) {
        Matrix4f m = p.pose();
        // The bounds are converted from pixels to blocks; each face then gets four corners from
        // these six values.
        float a = x0 / 16f, b = x1 / 16f, c = y0 / 16f, d = y1 / 16f, e = z0 / 16f, f = z1 / 16f;
        face(vc, m, p, a, c, e, b, c, e, b, c, f, a, c, f, 0, -1, 0, argb, light); // top (y down)
        face(vc, m, p, a, d, f, b, d, f, b, d, e, a, d, e, 0, 1, 0, argb, light);  // bottom
        face(vc, m, p, a, c, e, a, d, e, b, d, e, b, c, e, 0, 0, -1, argb, light); // front
        face(vc, m, p, b, c, f, b, d, f, a, d, f, a, c, f, 0, 0, 1, argb, light);  // back
        face(vc, m, p, a, c, f, a, d, f, a, d, e, a, c, e, -1, 0, 0, argb, light); // side
        face(vc, m, p, b, c, e, b, d, e, b, d, f, b, c, f, 1, 0, 0, argb, light);  // side
    }

    private static void face(VertexConsumer vc, Matrix4f m, PoseStack.Pose p,
                             float x1, float y1, float z1, float x2, float y2, float z2,
                             float x3, float y3, float z3, float x4, float y4, float z4,
                             float nx, float ny, float nz, int argb, int light) {
        // The face normal goes through the pose's normal matrix into the shared N, which the four
        // vert calls that follow read.
        p.normal().transform(nx, ny, nz, N);
        vert(vc, m, x1, y1, z1, argb, light);
        vert(vc, m, x2, y2, z2, argb, light);
        vert(vc, m, x3, y3, z3, argb, light);
        vert(vc, m, x4, y4, z4, argb, light);
    }

    private static void vert(VertexConsumer vc, Matrix4f m, float x, float y, float z, int argb, int light) {
        m.transformPosition(x, y, z, V);
        // Every vertex samples the same white texel, so the colour comes only from argb; no
        // overlay is applied.
        vc.addVertex(V.x, V.y, V.z, argb, TownSkins.WHITE_U, TownSkins.WHITE_V, OverlayTexture.NO_OVERLAY,
                light, N.x, N.y, N.z);
    }

    /** The hat brim of figure {@code f}, if its hat has one. */
    static void emitBrim(VertexConsumer vc, PoseStack pose, Rig r, TownClient.Fig f, int light, int alpha) {
        // A null figure passes a null look, so nothing is drawn.
        emitBrim(vc, pose, r, f == null ? null : f.look, light, alpha);
    }

    /**
     * The hat brim of {@code look} ({@link TownOutfit#brim}: {x0, x1, y0, y1, z0, z1}, y up and z
     * forward), in the head's frame, tinted with the hat colour.
     */
    static void emitBrim(VertexConsumer vc, PoseStack pose, Rig r, TownOutfit.Params look, int light, int alpha) {
        if (look == null) return;
        // A null brim means the hat has none.
        float[] b = TownOutfit.brim(look.hat);
        if (b == null) return;
        pose.pushPose();
        if (r.segmented) {
            PoseStack.Pose last = pose.last();
            last.pose().mul(r.frameB[S_HEAD]);
            last.normal().mul(r.normal[S_HEAD]);
        } else {
            r.head.translateAndRotate(pose);
        }
        // alpha is clamped to 0–255 (300 becomes 255) and placed in the top byte; the top byte of
        // the hat colour is dropped.
        int argb = (Math.max(0, Math.min(255, alpha)) << 24) | (look.hatCol & 0xFFFFFF);
        // The brim is given y up and z forward while the model uses y down and front at -z, so
        // each pair of bounds is negated and swapped: y from 7 to 8 becomes -8 to -7.
        box(vc, pose.last(), b[0], b[1], -b[3], -b[2], -b[5], -b[4], argb, light);
        pose.popPose();
    }

    // ── Sky aviators ────────────────────────────────────────────────────────

    /**
     * Limb angles (degrees) of aviator mode {@code mode}: {head pitch, lean, right arm pitch, right
     * arm roll, left arm pitch, left arm roll, right leg pitch, left leg pitch}.
     */
    private static float[] skyPose(int mode, double time, double walkPhase, float walkAmp, int seed, float wave) {
        // The walk swing matches pose; bob sways ±3 degrees, and the seed shifts its phase per
        // figure.
        float s = (float) Math.sin(walkPhase) * walkAmp;
        float bob = (float) Math.sin(time * 0.1 + seed) * 3f;
        // An unknown mode falls to the standing row.
        return switch (mode) {
            case 1 -> new float[]{-10, 10, 160, -20, 160, -20, 10, -10};              // takeoff: arms up on the bar
            case 2 -> new float[]{-20, 30, 150, -15, 150, -15, 25 + bob, 15 - bob};   // climb
            case 3 -> new float[]{-25, 70, 170, -10, 170, -10, 10 + bob, 10 - bob};   // glide, prone
            case 4 -> new float[]{0, 5, 120, -30, 120, -30, 40, 40};                  // flare, legs forward
            case 5 -> new float[]{0, 0, -s * 0.8f, 0, s * 0.8f, 0, s, -s};            // walk
            case 6 -> new float[]{-5, 0, 90, -10, 80, 20, 0, 0};                      // spyglass
            case 7 -> new float[]{-5, 0, 95, 0, 0, 0, 0, 0};                          // point
            case 8 -> new float[]{10, 5, 60 + bob * 3, 0, 30, 10, 0, 0};              // paint
            case 9 -> new float[]{5, 0, 20, -10, 20, 10, 90, 90};                     // picnic, seated
            case 10 -> new float[]{0, 0, 40 + wave * 60, -30, 40 + wave * 60, -30, 0, 0}; // shake out the wing
            case 11 -> new float[]{15, 25, 50 + bob * 4, 0, 30, 0, 0, 0};             // dust off
            case 12 -> new float[]{-20, -10, 170, -25, 170, -25, 0, 0};               // stretch
            case 13 -> new float[]{-30 + bob * 2, 0, 0, 0, 0, 0, 0, 0};               // neck roll
            case 14 -> new float[]{20, 30, 60, -40, 60, -40, -30, 30};                // trip
            case 15 -> new float[]{-15 + bob, -10, 30, -20, 30, -20, 0, 0};           // laugh
            default -> new float[]{0, 0, wave * 150, -wave * 30, 0, 0, 0, 0};         // stand (wave a hand)
        };
    }

    /**
     * Poses {@code r} as a sky aviator: mode {@code mode} faded in by {@code k}, crossfading from
     * {@code prevMode} by {@code prevW}, with the head turned by {@code headYaw}.
     */
    static void poseSky(Rig r, int mode, float k, double time, double walkPhase, float walkAmp, int seed,
                        float wave, float headYaw, int prevMode, float prevW) {
        // The current mode is scaled by k, so k = 0 gives all-zero angles, the rest pose.
        float[] cur = skyPose(mode, time, walkPhase, walkAmp, seed, wave);
        float[] a = new float[cur.length];
        for (int i = 0; i < a.length; i++) a[i] = cur[i] * k;
        // The crossfade runs only when a previous mode is given (0 or more) and prevW is below 1.
        // At prevW 0.25, 75% of the previous pose remains, and that share is not scaled by k.
        if (prevMode >= 0 && prevW < 1f) {
            float[] prev = skyPose(prevMode, time, walkPhase, walkAmp, seed, wave);
            for (int i = 0; i < a.length; i++) a[i] = prev[i] + (a[i] - prev[i]) * prevW;
        }
        restPose(r);
        r.head.xRot = a[0] * DEG;
        // The head yaw comes straight from headYaw, not from the table.
        r.head.yRot = headYaw * DEG;
        r.body.xRot = a[1] * DEG;
        // The signs follow apply: a positive pitch raises the limb forward, and the left arm's
        // roll is mirrored.
        r.rArm.xRot = -a[2] * DEG;
        r.rArm.zRot = a[3] * DEG;
        r.lArm.xRot = -a[4] * DEG;
        r.lArm.zRot = -a[5] * DEG;
        // The legs take pitch only; arm yaw and leg roll stay at rest.
        r.rLeg.xRot = -a[6] * DEG;
        r.lLeg.xRot = -a[7] * DEG;
        // The outer layers copy the new pose before drawing.
        layers(r);
    }

    /**
     * Poses the wings on the back: {@code spread} 0 folded … 1 open, {@code crouch} pulling them
     * down, {@code flutter} a small beat.
     */
    static void poseWings(Wings w, float spread, float crouch, float flutter) {
        // Only spread is clamped; crouch and flutter are used as given.
        float open = Math.max(0f, Math.min(1f, spread));
        float beat = flutter * 0.25f;
        // Fully folded with no crouch, fold is 1.2 rad; fully open it is 0; a crouch of 1 adds
        // 0.4.
        float fold = (1f - open) * 1.2f + crouch * 0.4f;
        // The pivots are fixed in pixels: 1 px to either side, 1 px down and 2 px toward +z, the
        // back of the model.
        w.left.x = 1f; w.left.y = 1f; w.left.z = 2f;
        w.right.x = -1f; w.right.y = 1f; w.right.z = 2f;
        // Yaw and roll are mirrored between the wings, and crouch tips both the same amount about
        // x.
        w.left.yRot = -fold;
        w.right.yRot = fold;
        w.left.zRot = -(0.15f + beat) - crouch * 0.3f;
        w.right.zRot = (0.15f + beat) + crouch * 0.3f;
        w.left.xRot = w.right.xRot = crouch * 0.3f;
    }
}

package com.solvinix.client.gesture;

import com.solvinix.client.mount.MountVisual;
import com.solvinix.mount.MountEntity;
import com.solvinix.mount.MountKind;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonConfiguration;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationFactory;

import java.util.Arrays;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Pose du cavalier sur sa monture — couche {@code ranks:mount_rider}, priorité 2600.
 * Les montures à clips de cavalier jouent les clips à cheval ; les autres posent le
 * cavalier assis par IK sur le point d'attache du siège.
 */
public final class MountRiderLayer implements IAnimation {

    public static final ResourceLocation LAYER_ID = ResourceLocation.fromNamespaceAndPath("ranks", "mount_rider");

    private static final int   PRIORITY          = 2600;
    private static final float HEAD_ANIM_SHARE   = 0.7f;
    private static final float PHASE_KEYS        = 48f;      // animation keys per gait-phase turn
    private static final double HIP_FIX          = 3f / 64f; // offset along the rider's up axis (blocks)

    private static final FirstPersonConfiguration FIRST_PERSON =
            new FirstPersonConfiguration(true, true, true, true);

    private static boolean registered;

    /** Enregistre la couche ({@code ranks:mount_rider}, priorité 2600). */
    public static void register() {
        // Registration runs once. Later calls return early, so the factory is never added twice
        // under the same id.
        if (registered) {
            return;
        }
        registered = true;
        PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(LAYER_ID, PRIORITY, MountRiderLayer::new);
    }

    private final AbstractClientPlayer player;
    private final GestureRig rig = new GestureRig();
    /**
     * All three buffers must stay 84 long, because blend, accumulate and the fade loops hard-code
     * 84.
     */
    private final float[] pose = new float[84], tmpA = new float[84],
                          tmpB = new float[84];
    private float weight; // 0 hors monture
    // passenger boarding fade: mount id and start tick
    private int boardId = Integer.MIN_VALUE;
    private long boardTick;

    // Clés des clips à cheval.
    private static final String
            H_PAS       = "monture_cheval_pas",
            H_TROT      = "monture_cheval_trot_enleve",
            H_GALOP     = "monture_cheval_galop",
            H_HALTE     = "monture_cheval_halte",
            H_MONTER    = "monture_cheval_monter",
            H_DESCENDRE = "monture_cheval_descendre";

    private MountRiderLayer(AbstractClientPlayer player) {
        this.player = player;
    }

    @Override
    public boolean isActive() {
        if (!(player.getVehicle() instanceof MountEntity)) {
            // Clearing the boarding id here means the next time the player mounts, the passenger
            // fade starts over from zero.
            boardId = Integer.MIN_VALUE;
            return false;
        }
        return !player.isInvisible(); // an invisible rider gets no pose
    }

    @Override
    public void tick() {
    }

    @Override
    public void setupAnim(float partialTick) {
        // Weight is cleared first, so any early return below leaves get3DTransform passing the
        // vanilla values through.
        weight = 0f;
        if (!(player.getVehicle() instanceof MountEntity m)) {
            boardId = Integer.MIN_VALUE;
            return;
        }
        MountVisual v = MountVisual.of(m);
        if (!v.ensurePose(partialTick)) {
            return;
        }
        if (!v.kind.clipRider) {
            seated(m, v, partialTick); // mount without rider clips: IK seated pose
            return;
        }

        // ROOT channels (0..5) go to the body transform, not to the rig.
        if (!samplePose(m, v, partialTick)) {
            return;
        }
        // The ROOT channels are read before the loop below zeroes them.
        float rx = pose[GestureClip.idx(0, 0)];
        float ry = pose[GestureClip.idx(0, 1)];
        float rz = pose[GestureClip.idx(0, 2)];
        float yaw = pose[GestureClip.idx(0, 3)];
        float pitch = pose[GestureClip.idx(0, 4)];
        float roll = pose[GestureClip.idx(0, 5)];

        // With ROOT zeroed, the rig sees an identity root. The ROOT motion is applied once,
        // through body().
        for (int c = 0; c <= 5; c++) {
            pose[GestureClip.idx(0, c)] = 0f;
        }
        rig.compute(pose);
        // Fills att and frot, which body() reads next.
        v.attach(att, frot);
        body(partialTick, rx, ry, rz, yaw, pitch, roll);
        weight = 1f;
    }

    // ── Seated rider (mount without rider clips) ─

    /** Seated pose spec: foot and hand targets (16ths), leg yaw, lean, bend and comp. */
    private record Seat(boolean bench, float soleX, float soleY, float soleZ, boolean knees,
                        float handX, float handY, float handZ, float legYaw, float lean,
                        float bend, float comp, float soleXR) { }

    /** Shared bench sit: feet forward, hands on the knees. */
    private static final Seat BENCH = new Seat(true, 2.4f, -4.4f, 7f, true, 0, 0, 0,
            -4f, 3f, 1.5f, 0f, 2.4f);
    /** one spec per seat index */
    private static final Seat[] BENCHES = repeat(BENCH, 8);

    private static Seat[] repeat(Seat s, int n) {
        Seat[] a = new Seat[n];
        Arrays.fill(a, s);
        return a;
    }

    private static Seat seatSpec(MountKind k, int seat) {
        return BENCHES[Math.max(0, Math.min(BENCHES.length - 1, seat))];
    }

    /** Rider on a mount without rider clips: IK seated pose on the seat attach point;
     *  the weight fades by mount phase (seat 0) or on boarding (other seats). */
    private void seated(MountEntity m, MountVisual v, float partialTick) {
        int seat = m.seatOf(player);
        // A rider with no seat index, or a seat with no attach point, keeps weight 0.
        if (seat < 0 || !v.attachSeat(seat, att, frot)) {
            return;
        }
        MountKind k = v.kind;

        // ── blend weight: board/dismount glides instead of popping ──
        float w;
        if (seat == 0) {
            float t = m.phaseTime(partialTick);
            // Phase 0 glides in over a window that starts after preTicks. Phase 3 glides out over
            // its own window. Phases 4 and 5 drop the pose entirely, and every other phase holds
            // it at full weight.
            w = switch (m.phase()) {
                case 0 -> ease(Mth.clamp(
                        (t - k.preTicks - k.mountGlideFrom) / (k.mountGlideTo - k.mountGlideFrom), 0f, 1f));
                case 3 -> 1f - ease(Mth.clamp(
                        (t - k.dismountGlideFrom) / (k.dismountGlideTo - k.dismountGlideFrom), 0f, 1f));
                case 4, 5 -> 0f;
                default -> 1f;
            };
        } else {
            // passenger: ease in over ~8 ticks from the shared clock on first sight
            long gt = GestureClock.now();
            // The first frame on a new mount stamps the start tick. Example: 4 ticks later the raw
            // value is 0.5, and ease(0.5) = 0.5.
            if (boardId != m.getId()) {
                boardId = m.getId();
                boardTick = gt;
            }
            w = ease(Mth.clamp((float) (GestureClock.at(partialTick) - boardTick) / 8f, 0f, 1f));
        }
        if (w <= 0f) {
            return;
        }

        Seat s = seatSpec(k, seat);
        float light = v.lightSeat(partialTick);
        // seat pitch and roll (degrees), leaned into the pose
        float sp = (float) Math.asin(Mth.clamp(-frot[5], -1.0, 1.0)) * Mth.RAD_TO_DEG;
        float sr = (float) Math.atan2(frot[3], frot[4]) * Mth.RAD_TO_DEG;
        // The ROOT offset drops the hips 10 units onto the seat, and light raises them slightly.
        float rx = 0f, ry = -10f + 1.5f * light, rz = 0.6f * light;

        // ── compose the seated pose: bench geometry, seat lean ──
        Arrays.fill(pose, 0f);
        // Torso pitch leans forward and offsets the seat pitch by comp.
        float tp = s.lean() - s.comp() * sp + 16f * light;
        pose[GestureClip.idx(1, 4)] = tp;
        pose[GestureClip.idx(1, 7)] = s.bend() + 4f * light;
        // This cancels 85% of the combined seat and torso pitch, plus 2. The next line cancels 60%
        // of the seat roll.
        pose[GestureClip.idx(2, 4)] = -0.85f * (sp + tp) + 2f;
        pose[GestureClip.idx(2, 5)] = -0.6f * sr;
        // Runs side +1 (leg 6, arm 4) first, then side -1 (leg 5, arm 3). Side -1 uses soleXR.
        for (int side = 1; side >= -1; side -= 2) {
            int leg = side > 0 ? 6 : 5, arm = side > 0 ? 4 : 3;
            // Foot targets subtract the ROOT offset, so they stay fixed relative to the seat
            // whatever the hip offset is.
            legIk(leg, side, side * (side > 0 ? s.soleX() : s.soleXR()) - rx, s.soleY() - ry, s.soleZ() - rz, s.legYaw());
            if (s.knees()) {
                // hands on that side's knee, each arm its own reach
                kneePoint(leg, side, knee);
                // Hands rest 2.6 above and 0.5 behind the knee point.
                tg.set(knee.x, knee.y + 2.6f, knee.z - 0.5f);
            } else {
                tg.set(side * s.handX() - rx, s.handY() - ry, s.handZ() - rz);
            }
            armIk(arm, side, tg);
        }

        // ── commit ──
        rig.compute(pose);
        body(partialTick, rx, ry, rz, 0f, 0f, 0f);
        weight = w;
    }

    /** Two-bone leg IK to a foot target (16ths, rider frame). */
    private void legIk(int leg, int s, float tx, float ty, float tz, float yawDeg) {
        // The hip sits at (1.95·s, 12, 0). The leg is two 6-unit bones.
        float dx = tx - 1.95f * s, dy = ty - 12f, dz = tz;
        float ph = s * yawDeg * Mth.DEG_TO_RAD, c = Mth.cos(ph), sn = Mth.sin(ph);
        float px = c * dx + sn * dz, py = dy, pz = -sn * dx + c * dz;
        float l = Mth.sqrt(px * px + py * py + pz * pz);
        // Targets beyond the 12-unit reach are pulled back along the same direction to just under
        // full reach.
        if (l > 11.999f) { // clamp to full reach
            float f = 11.999f / l;
            px *= f;
            py *= f;
            pz *= f;
            l = 11.999f;
        }
        // By the law of cosines for two 6-unit bones, l² = 72(1 + cos b). Example: l = 8.485 gives
        // cos b = 0, so a 90° bend. l = 12 gives a straight leg.
        float b = (float) Math.acos(Mth.clamp((l * l) / 72f - 1f, -1f, 1f));
        float vy = -6f - 6f * Mth.cos(b), vz = -6f * Mth.sin(b); // knee bent backward (local -Z)
        // The sideways swing is chosen so the bent leg's downward extent covers the target's x
        // offset.
        float a = (float) Math.asin(Mth.clamp(px / -vy, -1f, 1f));
        float y1 = Mth.cos(a) * vy;
        // This pitch turns the bent foot direction onto the target within the Y-Z plane.
        float a2 = (float) (Math.atan2(pz, py) - Math.atan2(vz, y1));
        a2 = Mth.wrapDegrees(a2 * Mth.RAD_TO_DEG);
        pose[GestureClip.idx(leg, 3)] = yawDeg;
        pose[GestureClip.idx(leg, 4)] = -a2;
        pose[GestureClip.idx(leg, 5)] = a * Mth.RAD_TO_DEG * s;
        pose[GestureClip.idx(leg, 7)] = b * Mth.RAD_TO_DEG;
    }

    /** Knee joint position in the seated-rig frame (replays {@link #legIk}'s rotation chain). */
    private void kneePoint(int leg, int s, Vector3f out) {
        // These lines replay legIk's channels in reverse order to place the knee.
        float a = pose[GestureClip.idx(leg, 5)] * s * Mth.DEG_TO_RAD;
        float p = pose[GestureClip.idx(leg, 4)] * Mth.DEG_TO_RAD;
        float ph = -s * pose[GestureClip.idx(leg, 3)] * Mth.DEG_TO_RAD;
        float x = Mth.sin(a), y = -Mth.cos(a) * Mth.cos(p), z = Mth.cos(a) * Mth.sin(p);
        float xr = x * Mth.cos(ph) + z * Mth.sin(ph), zr = -x * Mth.sin(ph) + z * Mth.cos(ph);
        // The knee point is 5 units along the thigh from the hip.
        out.set(1.95f * s + 5f * xr, 12f + 5f * y, 5f * zr);
    }

    // ── Arm IK: closed-form two-bone chain aiming each hand at a chest-frame point ─

    private final Matrix4f upper = new Matrix4f();
    private final Matrix3f rup = new Matrix3f();
    private final Vector3f sh = new Vector3f(), tg = new Vector3f(), el = new Vector3f(), ax = new Vector3f(),
            fa = new Vector3f(), pole = new Vector3f(), knee = new Vector3f();

    /** Aims {@code arm} at {@code target} with the elbow pushed out along a pole;
     *  writes the arm's rotation and bend channels. */
    private void armIk(int arm, int s, Vector3f target) {
        final float R = Mth.DEG_TO_RAD;
        // The upper-body frame starts at the hip height of 12, applies the torso yaw, pitch and
        // roll, then bends about a pivot 6 units higher.
        upper.translation(0f, 12f, 0f).rotateY(pose[GestureClip.idx(1, 3)] * R)
                .rotateX(pose[GestureClip.idx(1, 4)] * R).rotateZ(-pose[GestureClip.idx(1, 5)] * R)
                .translate(0f, 6f, 0f).rotateX(pose[GestureClip.idx(1, 7)] * R).translate(0f, -6f, 0f);
        // The shoulder sits 5 units sideways and 10 up in that frame.
        upper.transformPosition(sh.set(5f * s, 10f, 0f));
        upper.get3x3(rup);
        fa.set(target).sub(sh);
        float l = fa.length();
        // A target at the shoulder has no direction, so this arm's channels keep their previous
        // values.
        if (l < 1e-3f) {
            return;
        }
        // The reach is capped under the 8 units of two 4-unit bones. Example: reach 7.6 gives half
        // 3.8 and an elbow offset h = √(16 − 14.44) ≈ 1.25.
        float reach = Math.min(l, 7.6f);
        fa.mul(1f / l);
        tg.set(sh).fma(reach, fa);
        float half = reach * 0.5f, h = Mth.sqrt(Math.max(0f, 16f - half * half));
        pole.set(s, -0.7f, -0.3f).normalize(); // elbow out and slightly down
        // Removing the component along the reach keeps the elbow offset perpendicular to the
        // shoulder-to-hand line.
        pole.fma(-pole.dot(fa), fa);
        if (pole.lengthSquared() < 1e-6f) {
            pole.set(0, -1, 0); // hand dead ahead: elbow straight down
        }
        pole.normalize();
        el.set(sh).fma(half, fa).fma(h, pole);
        ax.set(el).sub(sh).normalize();
        // A transpose undoes a pure rotation, which brings the upper-arm direction into chest
        // space.
        rup.transformTranspose(ax); // chest space
        float a = (float) Math.asin(Mth.clamp(ax.x, -1f, 1f));
        float p = (float) Math.atan2(ax.z, -ax.y);             // x rot: shoulder elevation
        // p stays within [-π/2, 3π/2), so an arm raised overhead and back does not flip sign.
        if (p < -Mth.HALF_PI) {
            p += Mth.TWO_PI;
        }
        fa.set(tg).sub(el).normalize();
        rup.transformTranspose(fa);
        float cp = Mth.cos(p), sp = Mth.sin(p), fy = fa.y * cp - fa.z * sp, fz = fa.y * sp + fa.z * cp, fx = fa.x;
        // This undoes the sideways swing, so the bend is measured in the frame left after the x
        // rotation.
        float ca = Mth.cos(-a), sa = Mth.sin(-a), gx = fx * ca - fy * sa, gy = fx * sa + fy * ca; // aim in x-rot frame
        float b = (float) Math.acos(Mth.clamp(-gy, -1f, 1f));                                     // bend
        // When the arm is nearly straight, the bend direction is undefined and is set to 0.
        float bd = b > 1e-4f ? (float) Math.atan2(-s * gx, fz) : 0f;                              // bend direction
        pose[GestureClip.idx(arm, 4)] = p * Mth.RAD_TO_DEG;
        pose[GestureClip.idx(arm, 5)] = a * Mth.RAD_TO_DEG * s;
        pose[GestureClip.idx(arm, 7)] = b * Mth.RAD_TO_DEG;
        pose[GestureClip.idx(arm, 8)] = bd * Mth.RAD_TO_DEG;
    }

    // ── Clip ride composition ─

    /**
     * Composes the clip ride pose into {@link #pose}, cross-fading over 6 ticks after boarding
     * and into the dismount. Returns false when a needed clip is missing.
     */
    private boolean samplePose(MountEntity m, MountVisual v, float partialTick) {
        MountKind k = v.kind;
        boolean horse = k.isHorse();
        int ph = m.phase();
        float t = m.phaseTime(partialTick);
        switch (ph) {
            // The default case covers every phase except 0 and 3.
            default:
                if (!ride(v, partialTick, horse)) {
                    return false;
                }
                // cross-fade from the last mounting frame over the first 6 ticks of riding
                if (ph == 1 && t < 6f) {
                    // If the mounting clip is missing, only the fade is skipped. The ride pose
                    // still returns.
                    GestureClip c = GestureLibrary.get(H_MONTER);
                    if (c != null) {
                        c.sample(0, c.duration, tmpA);
                        scaleRoot(tmpA, v, 1f);
                        float w = GestureEasing.inOutSine(Mth.clamp(t / 6f, 0f, 1f));
                        for (int i = 0; i < 84; i++) {
                            pose[i] = tmpA[i] + (pose[i] - tmpA[i]) * w;
                        }
                    }
                }
                return true;
            case 0: { // mounting
                GestureClip c = GestureLibrary.get(H_MONTER);
                if (c == null) {
                    return false;
                }
                // Clip time starts after preTicks. Clamping holds the first frame before that and
                // the last frame after the clip ends.
                float tc = t - k.preTicks;
                c.sample(0, Mth.clamp(tc, 0f, c.duration), pose);
                // The seated shift grows from clip tick 10 to clip tick 21.
                scaleRoot(pose, v, ease(Mth.clamp((tc - 10f) / 11f, 0f, 1f)));
                return true;
            }
            case 3: { // dismounting
                GestureClip c = GestureLibrary.get(H_DESCENDRE);
                if (c == null || !ride(v, partialTick, horse)) {
                    return false;
                }
                c.sample(0, Mth.clamp(t, 0f, c.duration), tmpA);
                // The seated shift fades out between ticks 17 and 30 of the dismount.
                scaleRoot(tmpA, v, 1f - ease(Mth.clamp((t - 17f) / 13f, 0f, 1f)));
                blend(pose, tmpA, GestureEasing.inOutSine(Mth.clamp(t / 6f, 0f, 1f)));
                return true;
            }
        }
    }

    /** Scales the ROOT translation by the mount's pixel scale, shifting it along the ROOT
     *  up axis by the scaled seat height times {@code seated}. */
    private void scaleRoot(float[] p, MountVisual v, float seated) {
        float k = v.pxScale() * 16f;
        // A scale within 1e-4 of 1 leaves the translation unchanged.
        if (Math.abs(k - 1f) < 1e-4f) {
            return;
        }
        rotYXZ(ext, p[GestureClip.idx(0, 3)] * Mth.DEG_TO_RAD, p[GestureClip.idx(0, 4)] * Mth.DEG_TO_RAD,
                -p[GestureClip.idx(0, 5)] * Mth.DEG_TO_RAD);
        // Example: pxScale 1/32 gives k = 0.5. The translation halves, and h = 6 units at full
        // seated, applied against the ROOT up axis (ext column 1).
        float h = seated * (1f - k) * 12f; // seat height offset
        p[GestureClip.idx(0, 0)] = p[GestureClip.idx(0, 0)] * k - (float) ext[1] * h;
        p[GestureClip.idx(0, 1)] = p[GestureClip.idx(0, 1)] * k - (float) ext[4] * h;
        p[GestureClip.idx(0, 2)] = p[GestureClip.idx(0, 2)] * k - (float) ext[7] * h;
    }

    /** Gait pose: halte at rest, blended toward pas, trot or galop by walk speed.
     *  Returns false for non-horses or when any clip is missing. */
    private boolean ride(MountVisual v, float partialTick, boolean horse) {
        float ws = v.walkSpeed(partialTick);
        // Example: phase π becomes 0.5 of a turn, which is key 24.
        float tp = PHASE_KEYS * frac(v.walkPhase(partialTick) / Mth.TWO_PI);
        // amt is 0 at rest and 1 from walk speed 0.3 upward.
        float amt = ease(Mth.clamp(ws / 0.3f, 0f, 1f));
        if (horse) {
            GestureClip halte = GestureLibrary.get(H_HALTE), pas = GestureLibrary.get(H_PAS),
                    trot = GestureLibrary.get(H_TROT), galop = GestureLibrary.get(H_GALOP);
            if (halte == null || pas == null || trot == null || galop == null) {
                return false;
            }
            // Trot fades in between speeds 0.7 and 0.9, and galop between 1.3 and 1.5. The bands
            // do not overlap, so w0 + w1 + w2 is always 1.
            float tr = ease(Mth.clamp((ws - 0.7f) / 0.2f, 0f, 1f));
            float ca = ease(Mth.clamp((ws - 1.3f) / 0.2f, 0f, 1f));
            float w0 = 1f - tr, w1 = tr * (1f - ca), w2 = ca;
            Arrays.fill(tmpB, 0f);
            if (w0 > 0f) {
                accumulate(pas, tp, w0);
            }
            if (w1 > 0f) {
                accumulate(trot, tp, w1);
            }
            if (w2 > 0f) {
                accumulate(galop, tp, w2);
            }
            // The first halte frame is the base. The gait mix replaces it by amt.
            halte.sample(0, 0f, pose);
            blend(pose, tmpB, amt);
            return true;
        }
        // only horses have ride clips
        return false;
    }

    private void accumulate(GestureClip c, float t, float w) {
        c.sample(0, t, tmpA);
        for (int i = 0; i < 84; i++) {
            tmpB[i] += tmpA[i] * w;
        }
    }

    /** Linear field blend: dst += (src − dst)·w. */
    private static void blend(float[] dst, float[] src, float w) {
        // w ≤ 0 keeps dst, and w ≥ 1 copies src exactly.
        if (w <= 0f) {
            return;
        }
        if (w >= 1f) {
            System.arraycopy(src, 0, dst, 0, 84);
            return;
        }
        for (int i = 0; i < 84; i++) {
            dst[i] += (src[i] - dst[i]) * w;
        }
    }

    // ── Body: ROOT in the mount frame, re-expressed relative to the player ─

    // mount attach point (blocks) and frame rotation
    private final double[] att = new double[3], frot = new double[9];
    private final double[] rw = new double[9], rr = new double[9], ext = new double[9]; // rw=frot·root, rr=relative, ext=scratch
    private final Matrix3f m3 = new Matrix3f();
    private final Quaternionf qa = new Quaternionf(), qb = new Quaternionf(), qRoot = new Quaternionf();
    private final Vector3f va = new Vector3f();
    private final Vector3f outPos = new Vector3f();
    private final Quaternionf outRot = new Quaternionf();
    private final float[] bendOut = new float[2];

    private void body(float partialTick, float rx, float ry, float rz, float yaw, float pitch, float roll) {
        rotYXZ(ext, yaw * Mth.DEG_TO_RAD, pitch * Mth.DEG_TO_RAD, -roll * Mth.DEG_TO_RAD);
        // rw = frot · ext, which gives the ROOT rotation expressed in world axes.
        mul(frot, ext, rw);
        // attach point + frame-rotated ROOT offset + HIP_FIX along the rider's up axis (rw column 1)
        double ox = rx / 16.0, oy = ry / 16.0, oz = rz / 16.0;
        double fx = att[0] + frot[0] * ox + frot[1] * oy + frot[2] * oz + rw[1] * HIP_FIX;
        double fy = att[1] + frot[3] * ox + frot[4] * oy + frot[5] * oz + rw[4] * HIP_FIX;
        double fz = att[2] + frot[6] * ox + frot[7] * oy + frot[8] * oz + rw[7] * HIP_FIX;
        // relative to the interpolated player position, in the body-yaw frame
        double qx = Mth.lerp(partialTick, player.xOld, player.getX());
        double qy = Mth.lerp(partialTick, player.yOld, player.getY());
        double qz = Mth.lerp(partialTick, player.zOld, player.getZ());
        float b = Mth.rotLerp(partialTick, player.yBodyRotO, player.yBodyRot) * Mth.DEG_TO_RAD;
        double c = Mth.cos(b), s = Mth.sin(b), wx = fx - qx, wy = fy - qy, wz = fz - qz;
        // The world offset is rotated by the interpolated body yaw into the player's frame.
        double lx = c * wx + s * wz, ly = wy, lz = -s * wx + c * wz;
        // rotation relative to the body-yaw frame
        for (int j = 0; j < 3; j++) {
            // The same yaw rotation is applied to rw's rows, giving the relative rotation rr.
            rr[j] = c * rw[j] + s * rw[6 + j];
            rr[3 + j] = rw[3 + j];
            rr[6 + j] = -s * rw[j] + c * rw[6 + j];
        }
        // JOML's set takes column-major order, so the row-major rr is passed column by column.
        m3.set((float) rr[0], (float) rr[3], (float) rr[6], (float) rr[1], (float) rr[4], (float) rr[7], (float) rr[2],
                (float) rr[5], (float) rr[8]);
        m3.getNormalizedRotation(qRoot);
        // mirror X/Z into the model's axes
        rig.bodyRot.set(-qRoot.x, qRoot.y, -qRoot.z, qRoot.w);
        // rotate about a pivot 0.7 above the body origin
        va.set(0f, 0.7f, 0f);
        rig.bodyRot.transform(va);
        // The -0.7 and +R·pivot terms make the rotation turn about the pivot instead of the body
        // origin.
        rig.bodyPos.set((float) (-lx), (float) ly, (float) (-lz)).add(va).sub(0f, 0.7f, 0f);
    }

    private static void rotYXZ(double[] o, double a, double b, double cRoll) {
        double ca = Math.cos(a), sa = Math.sin(a), cb = Math.cos(b), sb = Math.sin(b),
                cc = Math.cos(cRoll), sc = Math.sin(cRoll);
        // o = Ry(a) · Rx(b) · Rz(c), row-major
        o[0] = ca * cc + sa * sb * sc;
        o[1] = -ca * sc + sa * sb * cc;
        o[2] = sa * cb;
        o[3] = cb * sc;
        o[4] = cb * cc;
        o[5] = -sb;
        o[6] = -sa * cc + ca * sb * sc;
        o[7] = sa * sc + ca * sb * cc;
        o[8] = ca * cb;
    }

    private static void mul(double[] a, double[] b, double[] o) {
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                // o is written while a and b are still being read, so callers must pass a separate
                // output array.
                o[i * 3 + j] = a[i * 3] * b[j] + a[i * 3 + 1] * b[3 + j] + a[i * 3 + 2] * b[6 + j];
            }
        }
    }

    private static float frac(float x) {
        // The result is in [0, 1) even for negative input. Example: frac(-0.25) = 0.75.
        return x - (float) Math.floor(x);
    }

    private static float ease(float t) {
        // This is smoothstep. Example: ease(0.25) = 0.15625, and ease(0.5) = 0.5.
        return t * t * (3f - 2f * t);
    }

    // ── Per-bone transforms: rotation, IK bend, position ────────

    @Override
    public @NotNull Vec3f get3DTransform(@NotNull String modelName, @NotNull TransformType type, float partialTick,
                                         @NotNull Vec3f value0) {
        // Zero weight means no seat, no clip or no mount, so every part passes through unchanged.
        if (weight <= 0f) {
            return value0;
        }
        int part;
        switch (modelName) {
            case "head":
                part = 0;
                break;
            case "torso":
                part = 1;
                break;
            case "rightArm":
                part = 2;
                break;
            case "leftArm":
                part = 3;
                break;
            case "rightLeg":
                part = 4;
                break;
            case "leftLeg":
                part = 5;
                break;
            case "body":
                return body(type, value0);
            default:
                return value0;
        }
        switch (type) {
            case POSITION:
                // Position moves from vanilla toward the rig by weight.
                outPos.set(value0.getX(), value0.getY(), value0.getZ()).lerp(rig.pos[part], weight);
                return new Vec3f(outPos.x, outPos.y, outPos.z);
            case ROTATION:
                return rot(part, value0);
            case BEND:
                // the head never bends
                if (part == 0) {
                    return value0;
                }
                float x = rig.bendValue[part] * Mth.cos(rig.bendAxis[part]) * weight;
                float z = rig.bendValue[part] * Mth.sin(rig.bendAxis[part]) * weight;
                float val = Mth.sqrt(x * x + z * z);
                // Bend becomes an (axis, amount) pair. Below 1e-6 the axis is undefined and set to
                // 0.
                bendOut[0] = val < 1e-6f ? 0f : (float) Mth.atan2(z, x);
                bendOut[1] = val;
                return new Vec3f(bendOut[0], bendOut[1], 0f);
            default:
                return value0;
        }
    }

    private Vec3f rot(int part, Vec3f value0) {
        // head: vanilla head blended with the rig head, then parented to the upper body
        qa.rotationZYX(value0.getZ(), value0.getY(), value0.getX());
        Quaternionf target = rig.rot[part];
        if (part == 0) {
            // The head goes 70% of the way from vanilla toward the rig's local head, then is
            // placed under the upper-body rotation. The result lands in qb, and upperRot is left
            // unchanged.
            qa.slerp(rig.headLocal, HEAD_ANIM_SHARE, qb);
            target = rig.upperRot.mul(qb, qb);
        }
        // The whole rotation fades from vanilla by weight.
        qa.slerp(target, weight, outRot);
        m3.set(outRot).getEulerAnglesZYX(va);
        return new Vec3f(va.x, va.y, va.z);
    }

    private Vec3f body(TransformType type, Vec3f value0) {
        if (type == TransformType.POSITION) {
            outPos.set(rig.bodyPos).mul(weight);
            return new Vec3f(value0.getX() + outPos.x, value0.getY() + outPos.y, value0.getZ() + outPos.z);
        }
        if (type == TransformType.ROTATION) {
            // The slerp from identity scales the body rotation by weight before it is added to the
            // vanilla angles.
            qa.identity().slerp(rig.bodyRot, weight, outRot);
            m3.set(outRot).getEulerAnglesZYX(va);
            return new Vec3f(value0.getX() + va.x, value0.getY() + va.y, value0.getZ() + va.z);
        }
        return value0;
    }

    @NotNull
    public FirstPersonMode getFirstPersonMode(float partialTick) {
        return FirstPersonMode.NONE;
    }

    @NotNull
    public FirstPersonConfiguration getFirstPersonConfiguration(float partialTick) {
        return FIRST_PERSON;
    }
}

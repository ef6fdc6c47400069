package com.solvinix.client.companion.species;

import com.solvinix.client.companion.model.CompanionModel;
import com.solvinix.client.companion.model.Cube;
import com.solvinix.client.companion.model.Face;
import com.solvinix.client.companion.model.Part;
import com.solvinix.client.companion.model.Pose;
import com.solvinix.client.companion.paint.Col;
import com.solvinix.client.companion.paint.Mat;
import com.solvinix.client.companion.paint.Painter;
import com.solvinix.client.companion.paint.PixelPainter;
import com.solvinix.client.companion.paint.Texel;

import java.util.Map;

/**
 * Bebe-Drone — a tiny quadcopter companion. One species, three coats:
 * <ul>
 *   <li>{@code bebe_drone}        — raw copper pod and brass trim.</li>
 *   <li>{@code bebe_drone_cuivre} — polished copper, a warm amber led.</li>
 *   <li>{@code bebe_drone_tesla}  — dark metal with copper trim, an electric arc over the antenna and
 *       firefly motes.</li>
 * </ul>
 *
 * <p>The four identical rotor arms share one boom, motor and blade cube each.</p>
 */
public final class BebeDroneV6 extends FlyerV6 {

    // ---- palette -------------------------------------------------------------------------------------

    /** A drone coat — the pod, the brass trim, the detail (screen) material, the led colour, an optional
     *  electric arc colour ({@code 0} = none) and the firefly colour ({@code 0} = none). */
    public record Coat(Mat pod, Mat brass, Mat screen, int led, int arc, int fireflies) { }

    /** Cuivre brut — raw copper. */
    public static final Coat CUIVRE_BRUT = new Coat(
            Mat.metal("dronePod", 0x4A2414, 0x74381E, 0x98522A, 0xB8693A, 0xDA9058),
            Mat.metal("droneBrass", 0x5A3E12, 0x86621E, 0xAE822C, 0xC9A03E, 0xEACB72),
            Mat.hard("droneScreen", 0x080C0E, 0x0E1418, 0x141C22, 0x1A2228, 0x2E3A42),
            0x40E8FF, 0, 0);

    /** Cuivre poli — polished copper, amber led. */
    public static final Coat CUIVRE_POLI = new Coat(
            Mat.metal("polishedPod", 0x6A3418, 0x985030, 0xC07242, 0xE0905A, 0xF6BC8A),
            Mat.metal("paleBrass", 0x8A6A28, 0xB8923C, 0xD8B458, 0xF0D27A, 0xFFF0B4),
            Mat.hard("amberScreen", 0x0E0806, 0x1A0E0A, 0x22140E, 0x2A1810, 0x402A1E),
            0xFFB040, 0, 0);

    /** Tesla — dark metal, copper trim, an electric arc and matching firefly motes. */
    public static final Coat TESLA = new Coat(
            Mat.metal("teslaPod", 0x0E1014, 0x181A20, 0x22262C, 0x2E323C, 0x4A505C),
            Mat.metal("teslaCopper", 0x3E2614, 0x5E3C1E, 0x7E542C, 0x9A6A3A, 0xC08E58),
            Mat.hard("teslaScreen", 0x06080A, 0x0A0E12, 0x0E1216, 0x101418, 0x242A32),
            0x60C8FF, 0x4A90FF, 0x4A90FF);

    /** The coat for a known companion id; otherwise one derived from a palette of at least 5 colours,
     *  else the raw copper coat. */
    public static Coat coat(String id, int[] pal) {
        // Map.of maps reject a null key on lookup, hence the null check.
        Coat c = id == null ? null : COATS.get(id);
        if (c != null) return c;
        if (pal == null || pal.length < 5) return CUIVRE_BRUT;
        // Only pal[0] to pal[3] are read. Derived coats never get an arc or fireflies.
        return new Coat(Mat.derived("pod", Mat.Kind.METAL, pal[0]), Mat.derived("brass", Mat.Kind.METAL, pal[1]),
                Mat.derived("screen", Mat.Kind.HARD, pal[2]), pal[3], 0, 0);
    }

    /** The named drone coats keyed by companion id. */
    public static final java.util.Map<String, Coat> COATS = java.util.Map.of(
            "bebe_drone", CUIVRE_BRUT, "bebe_drone_cuivre", CUIVRE_POLI, "bebe_drone_tesla", TESLA);

    /**
     * The arm table in define has exactly this many entries.
     */
    private static final int ROTORS = 4;

    public BebeDroneV6() {
        super("bebe_drone");
        bobFly = 0.15f;
        beatAmp = 0.5f;
        flyPitch = 0.3f;
        bank = 0.45f;
        joyOpen = 0f;
        joyFlap = 0f;
    }

    // ---- parts ---------------------------------------------------------------------------------------
    private Part mouth, antenna, light, arc;
    /** The four rotor hubs, spun in {@link #poseWings}. */
    private final Part[] rotor = new Part[ROTORS];
    // ---- cubes ---
    private Cube pod, hatch1, hatch2, base, rod, lightC, boom, motor, blade, leg, skid, arcC, mouthC;

    @Override
    protected void define(CompanionModel m) {
        Part root = m.root();

        // ---- body → head → pod 6×5×6, with the hatch on top and the base below. ----
        body = root.child("body", 0, 3, 0);
        head = body.child("head", 0, 0, 0);
        pod = head.cube("pod", -3, 0, -3, 6, 5, 6);
        // hatch1 starts at y 5, the pod's top, so its bottom face would be buried. hatch2 in turn
        // sits on hatch1's top at y 6.
        hatch1 = head.cube("hatch1", -2, 5, -2, 4, 1, 4).hide(Face.BOTTOM);
        hatch2 = head.cube("hatch2", -1, 6, -1.5f, 2, 1, 2).hide(Face.BOTTOM);
        // The base spans y -1 to 0, so its top touches the pod's bottom.
        base = head.cube("base", -2, -1, -2, 4, 1, 4).hide(Face.TOP);

        // ---- EYES on the pod's front. ----
        eyeR = eye(head, "eyeR", -2, 4, 1, 2, 3, -2, 3, 0, 0);
        eyeL = eye(head, "eyeL", 1, 4, 1, 2, 3, 1, 3, 0, 0);

        // ---- MOUTH: a tiny slit, hidden until shown by the pose. ----
        mouth = head.child("mouth", 0, 0, 3).hidden();
        // The 0.05 offset keeps the slit just in front of the pod's front face at z 3, so the two
        // surfaces do not coincide.
        mouthC = mouth.cube("mouth", -1, 1, 0.05f, 2, 1, 0.2f, 0, 1).only(Face.FRONT);
        noCast.add(mouthC);

        // ---- ANTENNA: a rod with a light on top and a hidden arc above the light. ----
        antenna = head.child("antenna", 1, 6.5f, -0.5f).rot(0, 0, -12);
        // The antenna origin (y 6.5) lies inside hatch2 (y 6 to 7), so the rod's bottom is hidden.
        rod = antenna.cube("rod", -0.5f, 0, -0.5f, 1, 2, 1).hide(Face.BOTTOM);
        light = antenna.child("light", 0, 2, 0);
        lightC = light.cube("light", -0.5f, 0, -0.5f, 1, 1, 1);
        arc = light.child("arc", 0, 0.5f, 0).hidden().detail(0.5f);
        arcC = arc.cube("arc", -1.5f, 1, -0.5f, 3, 1, 1);
        noCast.add(rod);
        noCast.add(lightC);
        noCast.add(arcC);

        // ---- ROTORS: 4 arms at (±2.5,±2.5), each pointing along its corner (yaw = atan2(x,z)); the motor
        // sits at the far end and the rotor carries two crossed blades. Arms 1-3 share arm 0's cubes.
        float[][] at = {{2.5f, 2.5f}, {-2.5f, 2.5f}, {2.5f, -2.5f}, {-2.5f, -2.5f}};
        for (int i = 0; i < ROTORS; i++) {
            // atan2(x, z) turns each arm's +z toward its corner: 45° for (2.5, 2.5), -45° for
            // (-2.5, 2.5), 135° for (2.5, -2.5) and -135° for (-2.5, -2.5).
            float ang = (float) Math.toDegrees(Math.atan2(at[i][0], at[i][1]));
            Part arm = body.child("boom" + i, at[i][0], 3, at[i][1]).rot(0, ang, 0);
            // The mount sits at the boom's far end (boom length 4) and undoes the arm's yaw, so
            // every motor and rotor is axis-aligned in body space whatever its corner.
            Part mount = arm.child("mount" + i, 0, 0, 4).rot(0, -ang, 0);
            // The motor spans y -0.5 to 1.5, so the blades at 1.6 clear its top by 0.1.
            rotor[i] = mount.child("rotor" + i, 0, 1.6f, 0);
            Part bladeB = rotor[i].child("bladeB" + i, 0, 0, 0).rot(0, 90, 0);
            // Only arm 0 creates the cubes, and arms 1-3 share them, so paintCoat fills boom,
            // motor and blade once for all four. Arm 0 must run first or the shares get nothing.
            if (i == 0) {
                boom = arm.cube("boom", -0.5f, -0.5f, 0, 1, 1, 4);
                motor = mount.cube("motor", -1, -0.5f, -1, 2, 2, 2);
                blade = rotor[i].cube("blade", -2, 0, -0.5f, 4, 0.4f, 1);
            } else {
                arm.share(boom, -0.5f, -0.5f, 0);
                mount.share(motor, -1, -0.5f, -1);
                rotor[i].share(blade, -2, 0, -0.5f);
            }
            // The crossing blade reuses the same blade cube, turned 90° and lifted slightly.
            bladeB.share(blade, -2, 0.02f, -0.5f);
        }
        noCast.add(blade);

        // ---- SKIDS: footR (−2,0,0) with leg 1×2×1 + skid 1×1×4, footL mirrored. -------
        footR = body.child("footR", -2, 0, 0);
        // The leg's top at y 0 meets the pod's bottom, so that face is hidden.
        leg = footR.cube("leg", -0.5f, -2, -0.5f, 1, 2, 1).hide(Face.TOP);
        skid = footR.cube("skid", -0.5f, -3, -2, 1, 1, 4);
        footL = body.child("footL", 2, 0, 0);
        // footL has no cubes of its own; it reuses leg and skid mirrored.
        footL.mirror(leg, -0.5f, -2, -0.5f);
        footL.mirror(skid, -0.5f, -3, -2);

        // ---- gear + scarf on the neck. ----------
        Part neckP = head.child("neck", 0, 0, 0);
        gear(neckP, 3, -0.5f, -3, 3, 1, true);
        scarf(neckP, 3, -1, -3, 3);
    }

    @Override
    protected void paintCoat(Painter p, PixelPainter x, String companionId) {
        Coat c = coat(companionId, p.look.palette());
        boolean glow = p.look.glow();
        p.fill(pod, t -> podC(x, c, t));
        p.fill(hatch1, t -> x.c(c.brass, t));
        p.fill(hatch2, t -> x.c(c.brass, t, 1));
        p.fill(base, t -> x.c(c.screen, t, 1));
        p.fill(boom, t -> x.c(c.screen, t, 2));
        p.fill(motor, t -> x.c(c.brass, t, t.face == Face.TOP ? 1 : -1));
        // Blades: brass tips, dark centre.
        p.fill(blade, t -> {
            // On the 4-texel-long faces, i 0 and 3 are the tips. The 1-wide end faces only have i
            // 0, so they are brass throughout.
            if (t.i == 0 || t.i == 3) {
                return x.c(c.brass, t, 1);
            }
            return x.c(c.screen, t, 3);
        });
        p.fill(leg, t -> x.c(c.screen, t, 2));
        p.fill(skid, t -> x.c(c.brass, t, -1));
        // With an arc the rod is striped brass like a coil; otherwise a plain dark rod.
        p.fill(rod, t -> {
            if (c.arc != 0) {
                return x.c(c.brass, t, (t.j & 1) == 0 ? 1 : -1);
            }
            return x.c(c.screen, t, 2);
        });
        p.fill(lightC, t -> {
            // The light is the arc or led colour mixed toward white, glowing when glow is on.
            int col = c.arc != 0 ? Col.mix(c.arc, 0xFFFFFF, 0.4f) : Col.mix(c.led, 0xFFFFFF, 0.25f);
            if (glow) {
                t.glow = c.arc != 0 ? c.arc : c.led;
                t.glowA = 0.85f;
            }
            return col;
        });
        // The arc above the antenna: only drawn for coats with an arc colour; the middle texel of the
        // front and back faces is cut out.
        p.fill(arcC, t -> {
            // && binds before ||, so a coat with no arc colour clears every texel; otherwise only
            // i == 1 (the middle of the 3-wide cube) is cut, and only on the front and back.
            if (c.arc == 0 || t.side() && t.i == 1 && t.face != Face.LEFT && t.face != Face.RIGHT) {
                t.alpha = 0;
                return 0;
            }
            if (glow) {
                t.glow = c.arc;
                t.glowA = 0.9f;
            }
            return Col.mix(c.arc, 0xFFFFFF, 0.5f);
        });
        // The mouth slit in the led colour.
        p.fill(mouthC, t -> ledC(c, t, glow, 0.6f));
        // Eyes: screen-toned lids, a bright led-coloured pupil.
        for (VanillaSpecies.Eye e : new VanillaSpecies.Eye[]{eyeR, eyeL}) {
            p.fill(e.upperCube, t -> c.screen.tone(3));
            p.fill(e.lowerCube, t -> c.screen.tone(2));
            p.fill(e.pupilCube, t -> { if (glow) { t.glow = c.led; t.glowA = 0.9f; }
                return Col.mix(c.led, 0xFFFFFF, 0.7f); });
        }
        // The screen face stamped onto the pod's front, with the four led pixels glowing.
        Map<Character, Integer> pal = PixelPainter.pal('s', c.screen.tone(3), 'L', c.led, 'f', c.screen.tone(1));
        // The stamp is 6 columns by 5 rows, the same as the pod's 6×5 front.
        x.stamp(pod, Face.FRONT, 0, 0, new String[]{
                ".ffff.",
                "fLssLf",
                "fLssLf",
                "fssss.",
                "......",
        }, pal);
        if (glow) {
            // These are the four 'L' texels of the stamp: columns 1 and 4 of rows 1 and 2.
            for (int[] eye : new int[][]{{1, 1}, {1, 2}, {4, 1}, {4, 2}}) {
                x.glow(pod, Face.FRONT, eye[0], eye[1], c.led, 0.8f);
            }
        }
    }

    /** The pod faces: a screen-toned bottom, brass rivets in the side corners (not on the front), a darker
     *  band on row 2 of the non-front sides, plain pod metal elsewhere. */
    private static int podC(PixelPainter x, Coat c, Texel t) {
        if (t.face == Face.BOTTOM) {
            return x.c(c.screen, t, 1);
        }
        // Texel counts from face sizes that may be fractional; the 0.001 keeps a size a hair over
        // a whole number from gaining a column. For example, 6 gives 6 and 2.5 gives 3.
        int w = (int) Math.ceil(t.fw - 0.001f), h = (int) Math.ceil(t.fh - 0.001f);
        if (t.side()) {
            // On a 6×5 side, rivets fall at i 0 or 5 and j 0 or 4. Row 2 is the middle row.
            boolean rivet = (t.i == 0 || t.i == w - 1) && (t.j == 0 || t.j == h - 1);
            if (rivet && t.face != Face.FRONT) return c.brass.tone(4);
            if (t.j == 2 && t.face != Face.FRONT) return x.c(c.pod, t, -1);
        }
        return x.c(c.pod, t);
    }

    /** A led pixel: the led colour, glowing with alpha {@code a} when glow is on. */
    private static int ledC(Coat c, Texel t, boolean glow, float a) {
        if (glow) {
            t.glow = c.led;
            t.glowA = a;
        }
        return c.led;
    }

    /** The firefly colour of a named coat, or 0 for none. */
    @Override
    public int fireflyColor(String companionId) {
        Coat c = companionId == null ? null : COATS.get(companionId);
        return c == null ? 0 : c.fireflies;
    }

    // ---- poses ---------------------------------------------------------------------------------------

    @Override
    protected void poseWings(Pose p, AnimState s, FlyerV6.Mix m) {
        // Rotors 0 and 3 spin one way, 1 and 2 the other, each with its own phase offset.
        float a = s.time * 0.9f + s.walkPhase * 1.2f;
        for (int i = 0; i < ROTORS; i++) {
            // Diagonal partners (0 with 3, 1 with 2) share a direction. The i·0.8 offset keeps the
            // blades from turning in step.
            float dir = (i == 0 || i == 3) ? 1f : -1f;
            p.rotY(rotor[i], a * dir + i * 0.8f);
        }
    }

    @Override
    protected void extras(Pose p, AnimState s, FlyerV6.Mix m) {
        float t = s.time;
        // happy and cheer can add up to more than 1.
        float up = Rigs.clamp(m.happy + m.cheer, 0, 1);

        // A small head bob while awake.
        p.move(head, 0, Rigs.sin(t * 1.7f) * 0.08f * m.awake, 0);
        // A slow side-to-side rock when happy.
        float rock = Rigs.sin(t * 0.45f) * 0.18f * m.happy;
        p.rotZ(body, rock);

        // Antenna sway, plus the spring offsets and a tilt while cruising.
        float w = Rigs.sin(t * 0.9f) * (0.12f * m.awake + 0.3f * up);
        p.rotZ(antenna, w + s.spring[0] * 0.5f).rotX(antenna, -s.spring[3] * 0.5f + 0.4f * m.cruise);

        // The light pulses slightly when happy; asleep, the antenna droops and the light hides.
        float sw = 1f + 0.05f * up * Math.max(0f, Rigs.sin(t * 0.6f));
        p.scale(light, sw, sw, sw);
        p.rotZ(antenna, 0.7f * m.sleep);
        p.show(light, m.sleep < 0.6f);
        // Occasional arc over the antenna while awake, with detail on.
        if (s.detail && m.sleep < 0.5f) {
            float cr = Rigs.pulse(t, s.seed, 71, 40f, 6f);
            if (cr > 0.2f) {
                // (t % 7)·0.9 sweeps from 0 to 6.3 and restarts every 7 time units.
                p.show(arc, true).rotY(arc, (t % 7f) * 0.9f);
            }
        }

        // Cheer: a full flip around X, lifting the body up mid-flip.
        if (m.cheer > 0) {
            // Eased progress reaches 1 at actionT ≈ 0.91 and is scaled to a full turn (2π). It is
            // scaled down further while cheer is below 1/3.
            float u = Rigs.ease(Math.min(1f, s.actionT * 1.1f)) * 6.2831855f * Math.min(1f, m.cheer * 3f);
            // The lift is 3·(1 − cos u): 0 at the start and end of the flip, and 6 at the
            // half-turn (u = π).
            p.rotX(body, -u).move(body, 0, 3f * (1f - Rigs.cos(u)), 0);
        }

        // The mouth shows when happy or cheering.
        p.show(mouth, m.happy > 0.3f || m.cheer > 0.1f);
    }

    // ---- silhouette ----------------------------------------------------------------------------------

    @Override
    public float height() {
        return 12f;
    }

    @Override
    public float radius() {
        return 5.5f;
    }

    @Override
    public float hover() {
        return 0.55f;
    }
}

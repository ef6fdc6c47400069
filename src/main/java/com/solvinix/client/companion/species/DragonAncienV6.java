package com.solvinix.client.companion.species;

import com.solvinix.client.armorskin.SkinNoise;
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
 * Ancient dragon: a winged quadruped with three neck segments, a horned head, a seven-segment
 * tail ending in a flat spade, and two-part wings with finger bones and membranes.
 *
 * <p>Three coats via {@link Coat}: <b>emeraude</b> (green scales, green fire), <b>obsidienne</b>
 * (dark scales, lava fire, glowing membrane veins) and <b>céleste</b> (night scales, starry
 * membrane, fireflies). Unknown ids derive a coat from the palette {@code [base,extra,accent,eye]}.
 *
 * <p>Poses: the quadruped ground animation runs on a copy of the state muted by the fly weight,
 * and a flight layer plus wing pose are added on top. Action 26 is the fire breath.
 */
public final class DragonAncienV6 extends QuadrupedV6 {
    /**
     * These are the values of Coat.special, matched in membrane().
     */
    public static final int LEAF = 0;
    public static final int LAVA = 1;
    public static final int STARS = 2;

    // Skin materials use the EYE kind with an explicit five-tone ramp.
    private static Mat sk(String n, int... ramp) {
        return new Mat(n, Mat.Kind.EYE, ramp);
    }

    private static final Mat MOUTH = sk("daMouth", 0x2A0A14, 0x4A121E, 0x6E1E2A, 0x94303A, 0xBC5058);
    private static final Mat TOOTH = Mat.hard("daTooth", 0x9A9484, 0xC0BAA8, 0xDCD8C8, 0xF2EEE2, 0xFFFFFF);

    /** One coat: materials with five tones each, plus iris colour, membrane special, glow and firefly colours. */
    public record Coat(Mat scale, Mat back, Mat belly, Mat horn, Mat membrane, Mat bone, Mat fire,
            int iris, int special, int glow, int fireflies) {
    }

    /** Emeraude: green scales, leaf membrane, green fire. */
    public static final Coat EMERAUDE = new Coat(
            sk("daEmerald", 0x0E3A24, 0x165234, 0x206E46, 0x2E8A5A, 0x48A874),
            sk("daEmeraldBack", 0x0A2C1C, 0x104028, 0x185636, 0x226E46, 0x34885A),
            sk("daEmeraldBelly", 0x8A7E52, 0xAEA272, 0xCCC28C, 0xE8E0A8, 0xF8F2CC),
            Mat.hard("daGoldHorn", 0x6A4E1E, 0x96722E, 0xC09A48, 0xE8C878, 0xFFE8AC),
            sk("daLeafMembrane", 0x2E5A1E, 0x46782A, 0x62983A, 0x80B44E, 0xA6D070),
            sk("daEmeraldBone", 0x0A2418, 0x103424, 0x184830, 0x205C3E, 0x2E7450),
            sk("daGreenFire", 0x3A9A2A, 0x5ACC3A, 0x8AEE5A, 0xC0FF8A, 0xF0FFD0),
            0xFFB020, 0, 0x9AFF7A, 0);

    /** Obsidienne: obsidian scales, ash membrane, lava fire and glowing veins. */
    public static final Coat OBSIDIENNE = new Coat(
            sk("daObsidian", 0x0E0A12, 0x18121E, 0x221A2A, 0x2A2430, 0x3E3446),
            sk("daObsidianBack", 0x08060C, 0x100C16, 0x18121E, 0x201A28, 0x302838),
            sk("daObsidianBelly", 0x2A1A1A, 0x3E2626, 0x4E3030, 0x5A3A3A, 0x76504C),
            Mat.hard("daAshHorn", 0x3A3440, 0x544C5C, 0x6E6478, 0x8A7A90, 0xAA9CB0),
            sk("daAshMembrane", 0x221C26, 0x302834, 0x403644, 0x544858, 0x6A5C70),
            sk("daObsidianBone", 0x060408, 0x0E0A12, 0x16121C, 0x201A26, 0x2C2434),
            sk("daLavaFire", 0xC8300E, 0xEC5A18, 0xFF8A2A, 0xFFC050, 0xFFEC9A),
            0xFF6020, 1, 0xFF5A10, 0);

    /** Céleste: night scales, starry membrane, star fire and fireflies. */
    public static final Coat CELESTE = new Coat(
            sk("daVoid", 0x08061A, 0x100C26, 0x161032, 0x1A1030, 0x2C2050),
            sk("daVoidBack", 0x06040E, 0x0C0A1C, 0x120E28, 0x181234, 0x241C48),
            sk("daVoidBelly", 0x6E6290, 0x9082B6, 0xB4A6DA, 0xD8C8FF, 0xF0E8FF),
            Mat.hard("daStarHorn", 0x4A2E86, 0x6A48B0, 0x8E68D6, 0xB088FF, 0xD8C4FF),
            sk("daNightMembrane", 0x0A0820, 0x120E30, 0x1C1644, 0x261E58, 0x34286E),
            sk("daVoidBone", 0x06040E, 0x0C0A1C, 0x140E2A, 0x1C1438, 0x281C4C),
            sk("daStarFire", 0x6A3AC8, 0x8A5AE8, 0xB088FF, 0xD8C0FF, 0xFFF0C8),
            0xFFD86A, 2, 0xB070FF, 0xB070FF);

    public static final Map<String, Coat> COATS = Map.of(
            "dragon_ancien_emeraude", EMERAUDE,
            "dragon_ancien_obsidienne", OBSIDIENNE,
            "dragon_ancien_celeste", CELESTE);

    /** Coat lookup by companion id, else a coat derived from the rendering palette. */
    public static Coat coat(String id, int[] p) {
        // Map.of maps throw NullPointerException on get(null), so a null id must skip the lookup.
        Coat c = (id == null ? null : COATS.get(id));
        if (c != null) return c;
        // A missing or short palette falls back to Emeraude. Otherwise p[0] drives scale, back and
        // bone, p[1] the belly, p[2] the horn, a half mix of p[2] and p[0] the membrane, and p[3]
        // the iris. Fire is always the Emeraude fire, and special, glow and fireflies are all 0.
        if (p == null || p.length < 4) return EMERAUDE;
        int ac = p[0];
        return new Coat(
                Mat.derived("scale", Mat.Kind.EYE, ac),
                Mat.derived("back", Mat.Kind.EYE, Col.shade(ac, 0.80f)),
                Mat.derived("belly", Mat.Kind.EYE, p[1]),
                Mat.derived("horn", Mat.Kind.HARD, p[2]),
                Mat.derived("membrane", Mat.Kind.EYE, Col.mix(p[2], p[0], 0.5f)),
                Mat.derived("bone", Mat.Kind.EYE, Col.shade(ac, 0.60f)),
                EMERAUDE.fire, p[3], 0, 0, 0);
    }

    public DragonAncienV6() {
        super("dragon_ancien");
        swingF = 0.45f;
        swingB = 0.42f;
        bobAmt = 1.0f;
        liftF = 0.80f;
        liftB = 0.70f;
        tailCalm = 0.05f;
        tailBrisk = 0.09f;
        tailHappyLift = rad(10);
        tailWrapSit = rad(14);
        tailWrapSleep = rad(22);
        sitDrop = 6f;
        sitTilt = rad(-26);
        sleepDrop = 18f;
        jumpH = 8f;
        cheerH = 5f;
        // Resting pose: neck slightly turned, head slightly rolled.
        restNeckYaw = -6f;
        restHeadRoll = -3f;
    }

    private final Part[] necks = new Part[3];
    private static final int NECK = 3, FIRE = 4, TAIL = 7;
    private final Part[] tail = new Part[TAIL];
    private final Part[] fire = new Part[4];

    private Part wingL, wingR, handL, handR, fingerAL, fingerAR, fingerBL, fingerBR, fireP;

    private Cube torso, belly, spike, tailSpike, neck1, neck2, neck3, skull, brow, snout, jawC,
            teethU, teethL, horn1, horn2, frill, upper, lower, paw, thigh, hock, pawB, spade,
            armBone, armMem, handBone, handMem, fingerA, fingerB, thumb;
    private final Cube[] tailC = new Cube[TAIL], fireC = new Cube[4];

    // Wing fold targets: rotY and rotZ of the arm, rotY of the hand; BEAT is the flap frequency.
    private static final float FOLD_Y = 1.30f, FOLD_Z = 1.45f, HAND_FOLD = 2.7f, BEAT = 0.32f;

    @Override
    protected void define(CompanionModel m) {
        Part root = m.root();
        defineBody(root);
        defineHead();
        defineLegs();
        defineTail();
        defineWings();
    }

    private void defineBody(Part root) {
        body = root.child("body", 0f, 36f, 0f);
        chest = body.child("chest", 0f, 0f, 0f);
        torso = chest.cube("torso", -13f, -11f, -24f, 26, 24, 48);
        // Belly plates under the torso.
        belly = chest.cube("belly", -11f, -13f, -18f, 22, 2, 36).hide(Face.TOP);

        // Back spikes along the topline, one shared shape.
        Part sp = chest.child("spikes", 0f, 0f, 0f).detail(0.5f);
        spike = sp.cube("spike", -1f, 13f, 14f, 2, 6, 5);
        for (float z : new float[]{6f, -2f, -10f, -18f}) sp.share(spike, -1f, 13f, z);

        // Three neck segments arching forward and up to the head.
        float[] rx = {50f, -14f, -16f};
        int[] w = {14, 12, 11}, len = {16, 14, 12};
        Part parent = body;
        for (int i = 0; i < 3; i++) {
            // Each later segment pivots at the top of the previous cube (y = len-1). Its own cube
            // starts 2 below the pivot, so neighbouring segments overlap and the joint shows no
            // gap when bent.
            necks[i] = parent.child("neck" + (i + 1), 0f, i == 0 ? 4f : len[i - 1] - 1f, i == 0 ? 21f : 0f)
                    .rot(rx[i], 0f, 0f);
            Cube c = necks[i].cube("neck" + (i + 1), -w[i] / 2f, -2f, -w[i] / 2f, w[i], len[i] + 1, w[i]);
            if (i == 0) neck1 = c; else if (i == 1) neck2 = c; else neck3 = c;
            // One spike on the back side of each neck segment.
            Part ns = necks[i].child("neckSpikes" + i, 0f, 0f, 0f).detail(0.5f);
            // The spike runs from z -w/2-4 to -w/2+1, sinking 1 into the segment's back face.
            ns.share(spike, -1f, len[i] / 2f - 1f, -w[i] / 2f - 4f);
            parent = necks[i];
        }
        neck = necks[0];        // base-of-neck alias for gear and scarves
        gear(neck, 7f, 2f, -7f, 7f, 2, false);
        scarf(neck, 7f, 5f, -7f, 7f);
    }

    private void defineHead() {
        head = necks[2].child("head", 0f, 11f, 0f).rot(-12f, 0f, 0f);
        skull = head.cube("skull", -8f, -5f, -6f, 16, 13, 16);
        brow = head.cube("brow", -9f, 5f, 3f, 18, 3, 7);
        snout = head.cube("snout", -6f, -5f, 10f, 12, 8, 13).hide(Face.BACK);
        jaw = head.child("jaw", 0f, -5f, -2f);
        jawC = jaw.cube("jaw", -6.5f, -4f, 0f, 13, 4, 24);
        // Tooth rows: the upper on the head, the lower on the jaw; only sides and front are drawn.
        teethU = head.child("teethU", 0f, 0f, 0f).detail(0.5f)
                .cube("teethU", -5.5f, -6f, 11f, 11, 1, 12).only(Face.LEFT, Face.RIGHT, Face.FRONT);
        teethL = jaw.child("teethL", 0f, 0f, 0f).detail(0.5f)
                .cube("teethL", -5.5f, 0f, 13f, 11, 1, 10).only(Face.LEFT, Face.RIGHT, Face.FRONT);

        // Two-segment horns sweeping back, mirrored on the left.
        for (int s = 0; s < 2; s++) {
            int sg = s == 0 ? -1 : 1;
            Part h1 = head.child(s == 0 ? "hornR" : "hornL", sg * 5f, 7f, -3f).rot(-28f, sg * 14f, 0f);
            Part h2 = h1.child(s == 0 ? "hornR2" : "hornL2", 0f, 0f, -11f).rot(26f, 0f, 0f);
            if (s == 0) {
                horn1 = h1.cube("horn1", -2f, -2f, -11f, 4, 4, 12).hide(Face.FRONT);
                horn2 = h2.cube("horn2", -1f, -1f, -9f, 2, 2, 10).hide(Face.FRONT);
            } else {
                h1.mirror(horn1, -2f, -2f, -11f).hide(Face.FRONT);
                h2.mirror(horn2, -1f, -1f, -9f).hide(Face.FRONT);
            }
        }
        // Side frills at the back of the head.
        Part fr = head.child("frills", 0f, 0f, 0f).detail(0.5f);
        frill = fr.cube("frill", -9f, -5f, -9f, 1, 9, 8).hide(Face.LEFT);
        fr.mirror(frill, 8f, -5f, -9f).hide(Face.RIGHT);

        // Eye sockets turned to face out of each side of the head.
        Part sockR = head.child("sockR", -8f, 0f, 0f).rot(0f, -90f, 0f);
        Part sockL = head.child("sockL", 8f, 0f, 0f).rot(0f, 90f, 0f);
        eyeR = eye(sockR, "eyeR", 6f, 4f, 2f, 2f, 0f, 7f, 3f, 0, 0);
        eyeL = eye(sockL, "eyeL", -8f, 4f, 2f, 2f, 0f, -8f, 3f, 0, 0);

        // Four growing fire puffs in front of the snout, hidden until the breath action.
        fireP = head.child("fire", 0f, -4f, 24f).hidden();
        int[] fs = {4, 6, 8, 10};
        float z = 0f;
        for (int i = 0; i < 4; i++) {
            // z accumulates the puff sizes, so the puffs sit edge to edge with centres at 2, 7, 14
            // and 23. Each cube is centred on its pivot, so scaling grows it about its own centre.
            fire[i] = fireP.child("fire" + i, 0f, 0f, z + fs[i] / 2f);
            fireC[i] = fire[i].cube("fire" + i, -fs[i] / 2f, -fs[i] / 2f, -fs[i] / 2f, fs[i], fs[i], fs[i]);
            noCast.add(fireC[i]);      // fire puffs cast no shadow
            z += fs[i];
        }
    }

    private void defineLegs() {
        // Front and hind legs in three parts each; inner joint faces are hidden.
        legFR = body.child("legFR", -10f, -8f, 16f);
        upper = legFR.cube("upper", -5f, -14f, -5f, 10, 17, 10).hide(Face.TOP);
        lowFR = legFR.child("lowFR", 0f, -14f, 0f);
        lower = lowFR.cube("lower", -4f, -10f, -4f, 8, 10, 8).hide(Face.TOP, Face.BOTTOM);
        pawFR = lowFR.child("pawFR", 0f, -10f, 0f);
        paw = pawFR.cube("paw", -5f, -4f, -5f, 10, 4, 12);

        legFL = body.child("legFL", 10f, -8f, 16f);
        legFL.mirror(upper, -5f, -14f, -5f).hide(Face.TOP);
        lowFL = legFL.child("lowFL", 0f, -14f, 0f);
        lowFL.mirror(lower, -4f, -10f, -4f).hide(Face.TOP, Face.BOTTOM);
        pawFL = lowFL.child("pawFL", 0f, -10f, 0f);
        pawFL.mirror(paw, -5f, -4f, -5f);

        legBR = body.child("legBR", -10f, -6f, -16f);
        thigh = legBR.cube("thigh", -6f, -14f, -7f, 12, 18, 14).hide(Face.TOP);
        lowBR = legBR.child("lowBR", 0f, -14f, -1f);
        hock = lowBR.cube("hock", -4f, -12f, -4f, 8, 12, 8).hide(Face.TOP, Face.BOTTOM);
        pawBR = lowBR.child("pawBR", 0f, -12f, 0f);
        pawB = pawBR.cube("pawB", -5f, -4f, -5f, 10, 4, 13);
        legBL = body.child("legBL", 10f, -6f, -16f);
        legBL.mirror(thigh, -6f, -14f, -7f).hide(Face.TOP);
        lowBL = legBL.child("lowBL", 0f, -14f, -1f);
        lowBL.mirror(hock, -4f, -12f, -4f).hide(Face.TOP, Face.BOTTOM);
        pawBL = lowBL.child("pawBL", 0f, -12f, 0f);
        pawBL.mirror(pawB, -5f, -4f, -5f);
    }

    private void defineTail() {
        // Seven tapering segments, each but the last with a spike on top.
        int[] w = {16, 14, 12, 10, 8, 6, 5};
        int[] len = {12, 12, 12, 12, 12, 11, 10};
        float[] rx = {16f, -3f, -4f, -3f, -2f, 2f, 4f};
        Part parent = body;
        for (int i = 0; i < TAIL; i++) {
            // Each tail segment pivots 1 short of the end of the previous one, so consecutive
            // cubes overlap by 1.
            tail[i] = parent.child("tail" + (i + 1), 0f, i == 0 ? 2f : 0f, i == 0 ? -23f : -len[i - 1] + 1)
                    .rot(rx[i], 0f, 0f);
            tailC[i] = tail[i].cube("tail" + (i + 1), -w[i] / 2f, -w[i] / 2f, -len[i], w[i], w[i], len[i]);
            // Inner segment fronts sit inside the previous segment.
            if (i > 0) tailC[i].hide(Face.FRONT);
            if (i < TAIL - 1) {
                Part ts = tail[i].child("tailSpikes" + i, 0f, 0f, 0f).detail(0.5f);
                if (i == 0) tailSpike = ts.cube("tailSpike", -1f, w[i] / 2f, -8f, 2, 4, 4);
                else ts.share(tailSpike, -1f, w[i] / 2f, -8f);
            }
            parent = tail[i];
        }
        // Flat spade at the tail tip.
        spade = tail[6].cube("spade", -7f, -0.5f, -22f, 14, 1, 13).hide(Face.FRONT);
        tails = new Part[][]{tail};
    }

    private void defineWings() {
        // Each wing: arm bone and membrane, hand bone and membrane, two finger bones and a thumb claw.
        wingL = body.child("wingL", 11f, 10f, 10f);
        armBone = wingL.cube("armBone", -1f, -1.5f, -2f, 32, 3, 3);
        armMem = wingL.cube("armMem", 0f, 0f, -34f, 31, 0, 33);
        handL = wingL.child("handL", 31f, 0f, 0f);
        handBone = handL.cube("handBone", -1f, -1.5f, -1.5f, 31, 2, 2).hide(Face.LEFT);
        handMem = handL.cube("handMem", 0f, -0.4f, -34f, 31, 0, 34);
        fingerAL = handL.child("fingerAL", 0.5f, -0.4f, -0.5f).rot(0f, 70f, 0f).detail(0.5f);
        fingerA = fingerAL.cube("fingerA", 0f, -1f, -0.5f, 32, 1, 1).hide(Face.RIGHT);
        fingerBL = handL.child("fingerBL", 1f, -0.4f, -0.5f).rot(0f, 36f, 0f).detail(0.5f);
        fingerB = fingerBL.cube("fingerB", 0f, -1f, -0.5f, 32, 1, 1).hide(Face.RIGHT);
        thumb = handL.child("thumbL", 0f, 0f, 0f).detail(0.5f)
                .cube("thumb", -1f, -1f, 1f, 2, 2, 4).hide(Face.BACK);
        wingR = body.child("wingR", -11f, 10f, 10f);
        wingR.mirror(armBone, -31f, -1.5f, -2f);
        wingR.mirror(armMem, -31f, 0f, -34f);
        handR = wingR.child("handR", -31f, 0f, 0f);
        handR.mirror(handBone, -30f, -1.5f, -1.5f).hide(Face.RIGHT);
        handR.mirror(handMem, -31f, -0.4f, -34f);
        fingerAR = handR.child("fingerAR", -0.5f, -0.4f, -0.5f).rot(0f, -70f, 0f).detail(0.5f);
        fingerAR.mirror(fingerA, -32f, -1f, -0.5f).hide(Face.LEFT);
        fingerBR = handR.child("fingerBR", -1f, -0.4f, -0.5f).rot(0f, -36f, 0f).detail(0.5f);
        fingerBR.mirror(fingerB, -32f, -1f, -0.5f).hide(Face.LEFT);
        handR.child("thumbR", 0f, 0f, 0f).detail(0.5f).mirror(thumb, -1f, -1f, 1f).hide(Face.BACK);
    }

    @Override
    protected void paintCoat(Painter p, PixelPainter x, String companionId) {
        Coat c = coat(companionId, p.look.palette());
        paintBody(p, x, c);
        paintHead(p, x, c);
        paintWings(p, x, c);
    }

    private void paintBody(Painter p, PixelPainter x, Coat c) {
        // Torso: plated underside and low flanks, back scales on top and upper flanks.
        p.fill(torso, t -> {
            if (t.face == Face.BOTTOM) return plates(x, c, t);
            if (t.face == Face.TOP) return scales(x, c.back, t, 0);
            // The lowest 18% of each flank carries belly plates.
            if ((t.face == Face.LEFT || t.face == Face.RIGHT) && t.down() > 0.82f) {
                return plates(x, c, t);
            }
            boolean hug = t.side() && t.down() < 0.20f;
            return scales(x, hug ? c.back : c.scale, t, 0);
        });
        p.fill(belly, t -> plates(x, c, t));

        // Neck fronts carry belly plates, backs the darker back scales.
        for (Cube k : new Cube[]{neck1, neck2, neck3}) {
            p.fill(k, t -> t.face == Face.FRONT ? plates(x, c, t)
                    : scales(x, t.face == Face.BACK ? c.back : c.scale, t, 0));
        }

        for (int i = 0; i < TAIL; i++) p.fill(tailC[i], t -> hide(x, c, t));
        // Spikes cut to a triangular profile.
        for (Cube k : new Cube[]{spike, tailSpike}) p.fill(k, t -> {
            x.keepZY(t, PixelPainter.mask("#____", "##___", "###__", "####_", "#####", "#####"));
            return x.flat(c.horn, t, t.face == Face.TOP ? 1 : 0, 1.5f);
        });
        // Spade cut to a diamond outline: widest at 60% of its length.
        p.fill(spade, t -> {
            // u maps the spade's z from -22..-9 onto 0..1. The half-width peaks at 7 (the 14-wide
            // cube) at u = 0.6; for example, u = 0.3 gives a half-width of 3.5. The +0.5 spares
            // texels whose centre lies just outside the outline.
            float u = (t.lz + 22f) / 13f;
            float half = u < 0.6f ? u / 0.6f * 7f : (1f - u) / 0.4f * 7f;
            if (Math.abs(t.lx) > half + 0.5f) { t.alpha = 0; return 0; }
            return x.flat(c.horn, t, t.face == Face.TOP ? 0 : -1, 1.5f);
        });

        for (Cube k : new Cube[]{upper, thigh}) p.fill(k, t -> hide(x, c, t));
        for (Cube k : new Cube[]{lower, hock}) p.fill(k, t -> scales(x, c.scale, t, -1));
        for (Cube k : new Cube[]{paw, pawB}) {
            p.fill(k, t -> t.face == Face.BOTTOM ? c.scale.tone(0) : scales(x, c.scale, t, 0));
            // Claws on the front of each paw.
            x.stamp(k, Face.FRONT, 0, 1, new String[]{
                ".c..c..c..", ".c..c..c..", ".d..d..d.."},
                    PixelPainter.pal('c', c.horn.tone(3), 'd', c.horn.tone(1)));
        }
    }

    /** Hide: plated underside and low flanks, back scales on top and upper flanks, scales elsewhere. */
    private static int hide(PixelPainter x, Coat c, Texel t) {
        if (t.face == Face.BOTTOM) return plates(x, c, t);
        if (t.face == Face.TOP) return scales(x, c.back, t, 0);
        if ((t.face == Face.LEFT || t.face == Face.RIGHT) && t.down() > 0.82f) {
            return plates(x, c, t);
        }
        return scales(x, t.side() && t.down() < 0.20f ? c.back : c.scale, t, 0);
    }

    /** Offset brick scales. */
    private static int scales(PixelPainter x, Mat m, Texel t, int shift) {
        int idx = x.index(m, t, shift);
        // On faces of at least 3x3, rows of two texels are offset by two columns every other
        // row; one corner of each brick is darkened, and on top faces a bright fleck is added.
        if (t.fw >= 3f && t.fh >= 3f && idx >= 1) {
            // floorDiv and floorMod keep the 4x2 brick pattern regular for negative texel indices.
            // Every other row pair is shifted by two columns.
            int r = Math.floorDiv(t.j, 2), lj = Math.floorMod(t.j, 2);
            int col = Math.floorMod(t.i + (r & 1) * 2, 4);
            if (lj == 1 && col == 0) idx -= 1;
            else if (lj == 0 && col == 2 && idx == 3 && t.face == Face.TOP) idx += 1;
        }
        // The shift can push idx outside the five-tone ramp, so it is clamped to 0..4.
        return m.tone(Math.max(0, Math.min(4, idx)));
    }

    /** Belly plates: a darker seam every third row. */
    private static int plates(PixelPainter x, Coat c, Texel t) {
        return x.flat(c.belly, t, t.j % 3 == 2 ? -1 : 0, 1.5f);
    }

    private void paintHead(Painter p, PixelPainter x, Coat c) {
        p.fill(skull, t -> {
            if (t.face == Face.BOTTOM) return MOUTH.tone(1);
            return scales(x, t.face == Face.TOP ? c.back : c.scale, t, 0);
        });
        p.fill(brow, t -> t.face == Face.BOTTOM ? c.back.tone(0) : x.flat(c.back, t, t.face == Face.TOP ? 1 : 0, 1.5f));
        p.fill(snout, t -> t.face == Face.BOTTOM ? MOUTH.tone(2) : scales(x, t.face == Face.TOP ? c.back : c.scale, t, 0));
        // Nostrils near the snout tip.
        x.stamp(snout, Face.TOP, 0, 10, new String[]{
            "............",
            ".nn......nn.",
            ".d........d.",
        }, PixelPainter.pal('n', 0x0A0608, 'd', c.scale.tone(1)));

        // Jaw: mouth colour on top, plates below and on the lower sides.
        p.fill(jawC, t -> {
            if (t.face == Face.TOP) {
                return MOUTH.tone(t.lz > 14f ? 4 : 3);
            }
            if (t.face == Face.BOTTOM) return plates(x, c, t);
            return t.j >= 2 ? plates(x, c, t) : scales(x, c.scale, t, 0);
        });
        // Teeth on alternating columns: even in the upper row, odd in the lower.
        p.fill(teethU, t -> {
            x.keepZY(t, (col, row) -> (col & 1) == 0);
            return x.flat(TOOTH, t, 0, 1.0f);
        });
        p.fill(teethL, t -> {
            // The upper and lower rows use opposite column parity, so the teeth interleave when
            // the jaw closes.
            x.keepZY(t, (col, row) -> (col & 1) == 1);
            return x.flat(TOOTH, t, 0, 1.0f);
        });

        p.fill(horn1, t -> x.flat(c.horn, t, t.side() && (t.i + t.j) % 4 == 0 ? -1 : 0, 1.5f));
        p.fill(horn2, t -> x.flat(c.horn, t, 1, 1.5f));
        // Frill cut to a fan shape.
        p.fill(frill, t -> {
            x.keepZY(t, PixelPainter.mask(
                "#_______", "##___#__", "###_###_", "########", "########", "_#######", "__######", "___#####", "_____###"));
            return x.flat(c.horn, t, (t.j + t.i) % 3 == 0 ? 0 : -1, 1.5f);
        });

        // Eye lids with a dark rim on the top row of the front face.
        for (VanillaSpecies.Eye e : new VanillaSpecies.Eye[]{eyeR, eyeL}) {
            p.fill(e.upperCube, t -> t.face == Face.FRONT && t.j == (int) Math.ceil(t.fh) - 1
                    ? c.back.tone(0)
                    : x.flat(c.scale, t, 0, 1.5f));
            p.fill(e.lowerCube, t -> x.flat(c.scale, t, 0, 1.5f));
            p.fill(e.pupilCube, t -> 0x080406);
        }
        // Painted eyes on the skull sides: lid row, highlight, iris and cheek.
        Map<Character, Integer> ey = PixelPainter.pal('s', c.scale.tone(1), 'D', c.back.tone(0),
                'G', 0xFFF6E0, 'E', c.iris, 'e', Col.shade(c.iris, 0.65f));
        x.stamp(skull, Face.RIGHT, 11, 3, new String[]{"DDDD", "sGEs", "seEs", ".ss."}, ey);
        x.stamp(skull, Face.LEFT, 1, 3, new String[]{"DDDD", "sEGs", "sEes", ".ss."}, ey);
        for (int i = 0; i < 4; i++) {
            int k = i;
            p.fill(fireC[i], t -> flame(c.fire, t, k));
        }
    }

    /** Glowing flame puff with cut corners; puff k gets dimmer tones, the last one is perforated. */
    private static int flame(Mat fire, Texel t, int k) {
        // The 0.001 keeps a width that is a hair over an integer from rounding up to an extra
        // texel. ei and ej are the distances to the nearest edge: both 0 marks a corner, and both
        // at least 2 marks the centre.
        int n = (int) Math.ceil(t.fw - 0.001f);
        int ei = Math.min(t.i, n - 1 - t.i), ej = Math.min(t.j, n - 1 - t.j);
        if (ei == 0 && ej == 0) { t.alpha = 0; return 0; }          // rounded corners
        // The last, largest puff drops roughly one texel in five in a fixed pattern that varies
        // per face.
        if (k == 3 && (t.i * 3 + t.j * 5 + t.face.ordinal()) % 5 == 0) { t.alpha = 0; return 0; }
        boolean centre = ei >= 2 && ej >= 2;
        // Puff 0 is all tone 4 and each later puff is a step dimmer, with centres one step
        // brighter than rims.
        int tone = k == 0 ? 4 : k == 1 ? (centre ? 4 : 3) : k == 2 ? (centre ? 3 : 2) : (centre ? 2 : 0);
        t.glow = fire.tone(tone);
        t.glowA = 1f;
        return fire.tone(tone);
    }

    private void paintWings(Painter p, PixelPainter x, Coat c) {
        // Bones: brighter on top.
        p.fill(armBone, t -> x.flat(c.bone, t, t.face == Face.TOP ? 1 : 0, 1.5f));
        p.fill(handBone, t -> x.flat(c.bone, t, t.face == Face.TOP ? 1 : 0, 1.5f));
        p.fill(fingerA, t -> x.flat(c.bone, t, 0, 1.5f));
        p.fill(fingerB, t -> x.flat(c.bone, t, 0, 1.5f));
        p.fill(thumb, t -> x.flat(c.horn, t, 0, 1.5f));
        p.fill(armMem, t -> membrane(c, t, false));
        p.fill(handMem, t -> membrane(c, t, true));
    }

    /**
     * Wing membrane: transparent beyond the scalloped trailing edge, a rim just inside it,
     * veins along the finger lines, and a per-coat special (glowing veins, lava veins and rim,
     * or stars).
     */
    private static int membrane(Coat c, Texel t, boolean hand) {
        float lx = t.lx, lz = t.lz, edge = hand ? handEdge(lx) : armEdge(lx);
        if (lz < edge) { t.alpha = 0; return 0; }
        boolean rim = lz < edge + 1f;
        boolean vein;
        if (hand) {
            float da = Math.abs(lz + lx * 2.75f);       // along finger A
            // The vein slopes are the tangents of the finger rotations: tan 70° ≈ 2.75 for finger
            // A and tan 36° ≈ 0.73 for finger B. If a finger's rotY changes, its slope here must
            // change with it or the veins drift off the bones.
            float db = Math.abs(lz + lx * 0.73f);       // along finger B
            vein = da < 1.3f || db < 0.9f;
        } else {
            vein = Math.abs(lz + 12f + lx * 0.12f) < 0.6f && lx > 3f && lx < 26f;
        }
        // Light near the bone, darker further back, brightest at the rim; veins light.
        int idx = lz > -3f ? 1 : (rim ? 4 : 3);
        if (vein) idx = 1;
        switch (c.special) {
            case 0 -> { // faintly glowing veins
                if (vein) { t.glow = c.glow; t.glowA = 0.45f; return c.membrane.tone(2); }
            }
            case 1 -> { // lava veins and rim
                if (vein || rim) {
                    t.glow = c.glow; t.glowA = vein ? 0.85f : 0.55f;
                    // Lava veins and rim use fixed colours, not the coat's membrane ramp.
                    return vein ? 0xFF8A2A : 0xC8400E;
                }
            }
            case 2 -> { // scattered stars
                // The +40 shifts the hand's lx range off the arm's (both span about 0..31), so the
                // two membranes get different star patterns. Vein texels never get stars.
                int h = SkinNoise.hash((int) Math.floor(lx) + (hand ? 40 : 0), (int) Math.floor(lz), 0x57A2);
                if (!vein && Math.floorMod(h, 13) == 0) { t.glow = c.glow; t.glowA = 0.95f; return 0xFFF4D8; }
                else if (!vein && Math.floorMod(h, 29) == 1) { t.glow = c.glow; t.glowA = 0.6f; return c.glow; }
            }
            default -> { }
        }
        return c.membrane.tone(idx);
    }

    /** Trailing edge of the arm membrane: a ramp from -22 to -33 with one gentle scallop. */
    private static float armEdge(float lx) {
        // At a = 0.5 the edge is lerp(-22,-33,0.5) + 3 = -24.5; the scallop lifts the middle of
        // the straight ramp by up to 3.
        float a = Rigs.clamp(lx / 31f, 0f, 1f);
        return Rigs.lerp(-22f, -33f, a) + 3.0f * Rigs.sin((float) Math.PI * a);
    }

    /** Trailing edge of the hand membrane: three ramps between anchor points, one scallop each. */
    private static float handEdge(float lx) {
        float[] px = {0f, 11f, 26f, 31f};
        float[] pz = {-33f, -30f, -18f, 0f};
        float[] w = {3f, 4f, 2.5f};     // scallop depths
        for (int i = 0; i < 3; i++) {
            // The last segment also takes every lx beyond 26, and the clamp pins lx above 31 to
            // its end value of 0. An lx below 0 clamps to the first anchor, -33.
            if (lx <= px[i + 1] || i == 2) {
                float a = Rigs.clamp((lx - px[i]) / (px[i + 1] - px[i]), 0f, 1f);
                return Rigs.lerp(pz[i], pz[i + 1], a) + w[i] * Rigs.sin((float) Math.PI * a);
            }
        }
        return 0f;
    }

    @Override
    public int fireflyColor(String companionId) {
        // Only the named coats have fireflies; ids outside the map, including palette-derived
        // coats, get 0.
        Coat c = companionId == null ? null : COATS.get(companionId);
        return c == null ? 0 : c.fireflies;
    }

    /**
     * The ground animation runs on a copy of the state with walking, sitting and sleeping
     * scaled down by the fly weight; the flight layer and wing pose use the real state.
     */
    private final AnimState ground = new AnimState();
    private AnimState real;
    private float flyW;

    @Override
    public void animate(Pose p, AnimState s) {
        real = s;
        // Fly weight is clamped to 0..1 before it scales anything.
        flyW = Rigs.clamp(s.fly, 0f, 1f);
        // The base animation only sees the muted copy, so walking, sitting and sleeping fade out
        // as flight fades in. For example, fly 0.75 leaves a quarter of the walk speed. `real`
        // keeps the unmuted state for extras().
        ground.set(s);
        float g = 1f - flyW;
        ground.walkSpeed = s.walkSpeed * g;
        ground.sit = s.sit * g;
        ground.sleep = s.sleep * g;
        if (flyW > 0.5f) ground.onGround = true;    // keep the base's airborne pose off while flying
        super.animate(p, ground);
    }

    @Override
    protected float extras(Pose p, AnimState s0, Mix m, float jaw) {
        // extras() receives the muted copy, so it reads the stored real state. It falls back to s0
        // only when animate() has not run yet.
        AnimState s = real != null ? real : s0;
        float t = s.time;
        float fly = flyW;
        // Without detail, no action is seen and the action wing poses are skipped.
        int cur = s.detail ? s.current() : 0;
        float open = fly, flap = 0f, raise = 0f;

        if (fly > 0.001f) {
            // Without detail, flight always flaps at full weight.
            float flapW = s.detail ? RigsFantastique.flapWeight(t, s.seed, s.walkSpeed) : 1f;
            flap = fly * flapW;
            flightLayer(p, s, fly);
        }
        // When happy on the ground, the wings open and lift a little and quiver.
        float joy = m.happy * (1f - fly);
        // Max, not sum, so happiness never narrows wings already opened by flight; joy is 0 in
        // full flight.
        open = Math.max(open, 0.45f * joy);
        raise += 0.30f * joy;
        float quiver = Rigs.sin(t * 1.1f) * 0.05f * joy;
        if (joy > 0.001f) {
            p.rotX(neck, rad(-6f) * joy).rotX(tail[6], -0.30f * joy).rotX(tail[5], -0.20f * joy);
        }

        if (cur == 21) {
            // Wings open and flap.
            float a = s.play(cur) * m.stand;
            open = Math.max(open, a);
            flap = Math.max(flap, a);
        } else if (cur == 7 || cur == 24) {
            // Wings open and raised.
            float a = s.play(cur) * m.stand;
            open = Math.max(open, a);
            raise += 0.50f * a;
        } else if (cur == 26) {
            jaw = breath(p, s, m.stand, jaw);
            // The wings reach fully open halfway through the action's play value.
            float a = Math.min(1f, s.play(cur) * 2f) * m.stand;
            open = Math.max(open, a);
            raise += 0.40f * a;
        }

        poseWings(p, t, open, flap, raise, quiver);
        return jaw;
    }

    /**
     * Flight posture: body bobs and pitches with speed and climb, banks into turns, legs tuck,
     * neck stretches forward, head lifts and the tail straightens with a slight wave.
     */
    private void flightLayer(Pose p, AnimState s, float fly) {
        float t = s.time;
        float speed = Rigs.clamp(s.walkSpeed, 0f, 2f);
        p.move(body, 0f, Rigs.sin(t * 0.09f) * 1.2f * fly, 0f);
        // Pitch grows with speed (clamped 0..2) and tilts against climb, limited to ±0.3. Bank is
        // turn*3, limited to ±0.4.
        p.rotX(body, (0.08f + speed * 0.10f) * fly - Rigs.clamp(s.vy * 1.5f, -0.3f, 0.3f) * fly);
        p.rotZ(body, -Rigs.clamp(s.turn * 3f, -0.4f, 0.4f) * fly);
        p.rotX(legFL, -1.20f * fly).rotX(lowFL, 1.5f * fly);
        p.rotX(legFR, -1.20f * fly).rotX(lowFR, 1.5f * fly);
        p.rotX(legBL, 1.25f * fly).rotX(lowBL, 0.40f * fly);
        p.rotX(legBR, 1.25f * fly).rotX(lowBR, 0.40f * fly);
        p.rotX(pawBL, 0.9f * fly).rotX(pawBR, 0.9f * fly);
        p.rotX(necks[0], 0.40f * fly).rotX(necks[1], 0.05f * fly);
        p.rotX(head, -0.35f * fly);
        p.rotX(tail[0], -0.25f * fly);
        for (int i = 1; i < TAIL; i++) {
            // This removes 80% of each segment's rest bend at full flight, so the tail
            // straightens, plus a small travelling wave.
            p.rotX(tail[i], -tail[i].restX() * fly * 0.8f + Rigs.sin(t * 0.12f - i * 0.6f) * 0.04f * fly);
        }
    }

    private void poseWings(Pose p, float t, float open, float flap, float raise, float quiver) {
        open = Rigs.clamp(open, 0f, 1f);
        flap = Rigs.clamp(flap, 0f, 1f);
        // k is the fold weight. At open 0 the arm sits at the full fold targets; at open 1 the
        // fold terms vanish and only the flap pose remains. For example, open 0.5 gives an arm
        // rotY of 0.65. The right wing gets the same angles negated.
        float k = 1f - open;            // fold weight
        float glide = open * (1f - flap);
        // The hand beat lags the arm by 0.9 rad, so the outer wing follows the arm instead of
        // moving rigidly with it.
        float beat = Rigs.sin(t * BEAT), beatH = Rigs.sin(t * BEAT - 0.9f);
        // With full flap the arm swings between -0.5 and 1.0 (0.75*sin + 0.25), biased upward.
        // Glide weight is open*(1-flap), so an open wing that does not flap holds a slight raise
        // plus a slow drift.
        float arm = (beat * 0.75f + 0.25f) * flap + (0.15f + raise) * glide + Rigs.sin(t * 0.07f) * 0.04f * glide + quiver;
        float hand = beatH * 0.50f * flap - 0.12f * glide;
        float armZ = arm * open + FOLD_Z * k;
        float armY = FOLD_Y * k;
        p.rotZ(wingL, armZ).rotZ(wingR, -armZ);
        p.rotY(wingL, armY).rotY(wingR, -armY);
        p.rotZ(handL, hand * open).rotZ(handR, -hand * open);
        p.rotY(handL, HAND_FOLD * k).rotY(handR, -HAND_FOLD * k);

        // Finger bones show only once the wings are mostly open.
        boolean fingers = open > 0.35f;
        p.show(fingerAL, fingers).show(fingerAR, fingers).show(fingerBL, fingers).show(fingerBR, fingers);
    }

    /**
     * Fire breath (action 26): inhale with the body rearing, then a blast with the neck thrust
     * forward while the fire puffs grow out one after another.
     */
    private float breath(Pose p, AnimState s, float w, float jaw) {
        float u = s.actionT;
        float t = s.time;
        // Inhale eases up over u 0..0.35 and falls linearly to 0 by 0.42. Blast rises from 0.40 to
        // 0.45, holds until 0.88, then falls to 0 at u = 1. Both overlap between 0.40 and 0.42, so
        // the rear and the thrust blend instead of snapping.
        float inhale = u < 0.35f ? Rigs.ease(u / 0.35f) : (u < 0.42f ? 1f - (u - 0.35f) / 0.07f : 0f);
        float blast = u < 0.40f ? 0f : (u < 0.45f ? (u - 0.40f) / 0.05f
                : (u < 0.88f ? 1f : 1f - (u - 0.88f) / 0.12f));
        p.rotX(body, -0.20f * inhale * w).move(body, 0f, 3f * inhale * w, 0f);
        p.rotX(neck, -0.30f * inhale * w).rotX(head, -0.30f * inhale * w);
        p.rotX(neck, 0.30f * blast * w).rotX(necks[1], 0.10f * blast * w).rotX(head, -0.15f * blast * w);
        if (blast > 0.01f) {
            p.show(fireP, true);
            // Puff i is fully grown once grow*4 - i reaches 1, at grow = (i+1)/4. The puffs
            // therefore finish one after another at u = 0.43, 0.46, 0.49 and 0.52, and they all
            // shrink together with blast.
            float grow = (u - 0.40f) / 0.12f;
            for (int i = 0; i < 4; i++) {
                float g = Rigs.clamp(grow * 4f - i, 0f, 1f) * blast;
                float flick = 1f + Rigs.sin(t * 1.9f + i) * 0.08f;     // flicker
                p.scale(fire[i], g * flick, g * flick, g);
            }
        }
        return jaw + 0.20f * inhale * w + 0.70f * blast * w;
    }

    @Override
    protected void portraitTune(VanillaSpecies.Portrait p) {
        p.yaw = 40f;
        p.zoom = 1.05f;
    }

    @Override
    public float height() {
        return 81f;
    }

    @Override
    public float radius() {
        return 26f;
    }

    @Override
    public float hover() {
        return 0.8666666f;
    }
}

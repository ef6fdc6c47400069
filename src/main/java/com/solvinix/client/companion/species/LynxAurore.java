package com.solvinix.client.companion.species;

import com.solvinix.client.armorskin.SkinNoise;
import com.solvinix.client.companion.model.CompanionModel;
import com.solvinix.client.companion.model.Cube;
import com.solvinix.client.companion.model.Face;
import com.solvinix.client.companion.model.Part;
import com.solvinix.client.companion.model.Pose;
import com.solvinix.client.companion.paint.Mat;
import com.solvinix.client.companion.paint.Painter;
import com.solvinix.client.companion.paint.PixelPainter;
import com.solvinix.client.companion.paint.Texel;

import java.util.Map;

/**
 * A lynx whose coat is night fur ({@link #NIGHT}) on the back and frost ({@link #FROST}) on the
 * sides and belly, scattered with aurora patches ({@link #AURORA}).
 */
public final class LynxAurore extends QuadrupedV6 {

    // Materials:
    //   NIGHT: the back and the spot field
    //   FROST: the sides, belly, throat and muzzle
    //   AURORA: the patches and ear-tuft tips
    //   INK: tufts, tail tip and eye markings
    static final Mat NIGHT = Mat.fur("lynxNight", 0x161C38, 0x222A50, 0x30386A, 0x424C84, 0x5A66A0);
    static final Mat FROST = Mat.fur("lynxFrost", 0x7A7C9E, 0x9C9EBE, 0xBEC0DA, 0xDADCEE, 0xF2F2FA);
    static final Mat AURORA = Mat.fur("lynxAurora", 0x1A6A5A, 0x26967A, 0x3CC496, 0x7CF0C0, 0xD0FFF0);
    static final Mat INK = Mat.fur("lynxInk", 0x06060E, 0x0C0C1A, 0x141428, 0x1E1E38, 0x2C2C4C);
    /**
     * IRIS and FIREFLY hold the same value but are separate constants, so changing one leaves the
     * other as it is.
     */
    static final int IRIS = 0x7CEACA;
    /** The firefly colour, same as the iris. */
    static final int FIREFLY = 0x7CEACA;

    // ---- body ----
    private Cube torso, neckC, skull, ruff, snout, jawC, ear1, ear2, tuft, upper, lower, paw,
            thigh, hock, pawB, t1, t2;

    public LynxAurore() {
        super("lynx_aurore");
        swingF = 0.55f; swingB = 0.5f;
        // A low tail that barely moves.
        tailCalm = 0.05f; tailBrisk = 0.25f;
        tailHappyLift = rad(50);
        // Head rests turned slightly to one side.
        restNeckYaw = -6; restHeadRoll = -4;
        sitDrop = 2.0f; sleepDrop = 6.5f;
        cheerH = 5;
    }

    @Override
    protected void define(CompanionModel m) {
        Part root = m.root();
        body = root.child("body", 0, 9, 0);
        chest = body.child("chest", 0, 0, 0);
        torso = chest.cube("torso", -3, -3, -6, 6, 6, 12);
        neck = body.child("neck", 0, 1, 6);
        neckC = neck.cube("neck", -2, -3, -2, 4, 6, 4);
        gear(neck, 2, -2, -2, 2, 1, false);
        scarfKnotZ = 0;
        scarf(neck, 2, .5f, -2, 2);
        head = neck.child("head", 0, 1.5f, 2);
        skull = head.cube("skull", -4, -2.5f, -1, 8, 6, 6);
        ruff = head.child("ruff", 0, 0, 0).detail(0.5f)                       // a ruff framing the face
                .cube("ruff", -5.5f, -4.5f, 0, 11, 4, 3);
        snout = head.cube("snout", -2, -2.5f, 5, 4, 2, 2).hide(Face.BACK);
        jaw = head.child("jaw", 0, -2.5f, 5);
        jawC = jaw.cube("jaw", -1, -1, 0, 2, 1, 2);
        eyeR = eye(head, "eyeR", -3, 2.5f, 2, 2, 5, -2, .5f, -1, 0);
        eyeL = eye(head, "eyeL", 1, 2.5f, 2, 2, 5, 1, .5f, 0, 1);
        earR = new Part[3]; earL = new Part[3];
        for (int s = 0; s < 2; s++) {
            Part[] e = s == 0 ? earR : earL;
            e[0] = head.child(s == 0 ? "earR" : "earL", s == 0 ? -2.5f : 2.5f, 3.5f, 1.5f).rot(-4, 0, s == 0 ? 8 : -8);
            e[1] = e[0].child(s == 0 ? "earR2" : "earL2", 0, 2, 0);
            e[2] = e[1].child(s == 0 ? "earR3" : "earL3", 0, 2, 0).rot(0, 0, s == 0 ? -10 : 10);
            // Only the right ear (s == 0) creates cubes. The loop must visit it first so ear1,
            // ear2 and tuft exist before the left side mirrors them.
            if (s == 0) {        // three-segment ear ending in a tuft; the left ear mirrors the right
                ear1 = e[0].cube("ear1", -1.5f, 0, -0.5f, 3, 2, 1).hide(Face.BOTTOM);
                ear2 = e[1].cube("ear2", -1.5f, 0, -0.5f, 3, 2, 1);
                tuft = e[2].cube("tuft", -.5f, 0, -0.5f, 1, 3, 1);   // ear tuft
            } else { e[0].mirror(ear1, -1.5f, 0, -0.5f); e[1].mirror(ear2, -1.5f, 0, -0.5f); e[2].mirror(tuft, -.5f, 0, -0.5f); }
        }

        // LEGS: right legs define the cubes, left legs mirror them.
        legFR = body.child("legFR", -2, -3, 4);
        upper = legFR.cube("upper", -1.5f, -3, -1.5f, 3, 3, 3).hide(Face.TOP);
        lowFR = legFR.child("lowFR", 0, -3, 0);
        lower = lowFR.cube("lower", -1, -2, -1, 2, 2, 2);
        pawFR = lowFR.child("pawFR", 0, -2, 0);
        paw = pawFR.cube("paw", -1.5f, -1, -1.5f, 3, 1, 4);
        legFL = body.child("legFL", 2, -3, 4);
        // Each left leg mirrors a cube built just above for the right leg, so the right cube must
        // be defined first.
        legFL.mirror(upper, -1.5f, -3, -1.5f);
        lowFL = legFL.child("lowFL", 0, -3, 0);
        lowFL.mirror(lower, -1, -2, -1);
        pawFL = lowFL.child("pawFL", 0, -2, 0);
        pawFL.mirror(paw, -1.5f, -1, -1.5f);
        legBR = body.child("legBR", -2, -2, -4);
        thigh = legBR.cube("thigh", -1.5f, -4, -2.5f, 3, 5, 4);
        lowBR = legBR.child("lowBR", 0, -4, -1);
        hock = lowBR.cube("hock", -1, -2, -1, 2, 2, 2);
        pawBR = lowBR.child("pawBR", 0, -2, 0);
        pawB = pawBR.cube("pawB", -1.5f, -1, -1.5f, 3, 1, 4);
        legBL = body.child("legBL", 2, -2, -4);
        legBL.mirror(thigh, -1.5f, -4, -2.5f);
        lowBL = legBL.child("lowBL", 0, -4, -1);
        lowBL.mirror(hock, -1, -2, -1);
        pawBL = lowBL.child("pawBL", 0, -2, 0);
        pawBL.mirror(pawB, -1.5f, -1, -1.5f);
        // A short two-segment tail.
        Part[] tl = new Part[2];
        tl[0] = body.child("tail1", 0, 2, -6).rot(30, 0, 0);
        t1 = tl[0].cube("t1", -1, -1, -2, 2, 2, 2);
        tl[1] = tl[0].child("tail2", 0, 0, -2).rot(-10, 0, 0);
        t2 = tl[1].cube("t2", -1.5f, -1.5f, -2, 3, 3, 2);
        // The tail is one chain of two segments, held as a single entry in tails.
        tails = new Part[][] { tl };
    }

    /** Night fur on the back, frost on the sides and belly, with aurora patches scattered across
     * it (driven by {@link #spot}). */
    @Override
    protected void paintCoat(Painter p, PixelPainter x, String companionId) {
        boolean glow = p.look.glow();

        p.fill(torso, t -> {
            // Order matters here. Bottom faces, then side texels with t.y below 7.5, become frost
            // before the spot field is tried. Aurora patches therefore never land on those frost
            // texels.
            if (t.face == Face.BOTTOM) return x.c(FROST, t);
            if (t.side() && t.y < 7.5f) return x.c(FROST, t);   // frost on the lower sides
            return spot(x, t, glow, 5) ? auroraC(x, t, glow) : x.c(NIGHT, t);
        });
        p.fill(neckC, t -> x.c(t.face == Face.FRONT ? FROST : NIGHT, t));   // frost throat, night elsewhere
        // Frost underside and lower face, night elsewhere.
        p.fill(skull, t -> (t.face == Face.BOTTOM || (t.face == Face.FRONT && t.j >= 4)) ? x.c(FROST, t) : x.c(NIGHT, t));
        // The ruff: a frost collar cut to a jagged silhouette.
        p.fill(ruff, t -> { x.keepXY(t, PixelPainter.mask("###_____###","###_____###","####___####","_##_____##_")); x.jag(t, 1); return x.c(FROST, t); });
        // Muzzle: frost with a night strip along the back of the top.
        p.fill(snout, t -> {
            // Top texels with t.t below 1 take night fur; the rest of the snout is frost.
            return x.c(t.face == Face.TOP && t.t < 1.0f ? NIGHT : FROST, t);
        });
        // The four-cell row matches the snout's 4-wide front.
        x.stamp(snout, Face.FRONT, 0, 0, new String[]{".NN."}, PixelPainter.pal('N', Mat.PINK.tone(0)));
        p.fill(jawC, t -> x.c(FROST, t));
        // Ears: night with a frost inner strip on the front and a frost back on the upper part.
        p.fill(ear1, t -> t.face == Face.FRONT && t.i == 1 ? x.c(FROST, t, -1) : x.c(NIGHT, t));
        // The mask is 3 wide and 2 tall, the same size as ear2.
        p.fill(ear2, t -> { x.keepXY(t, PixelPainter.mask("_#_","###")); return x.c(t.face == Face.BACK ? FROST : NIGHT, t); });
        p.fill(tuft, t -> {
            // With glow off the whole tuft is ink. With glow on, the t.j == 0 texels turn aurora
            // and glow.
            if (glow && t.j == 0) { t.glow = AURORA.tone(3); t.glowA = .8f; return x.c(AURORA, t); }
            return x.c(INK, t);
        });
        // Legs: aurora patches on the upper legs, frost paws.
        p.fill(upper, t -> spot(x, t, glow, 4) ? auroraC(x, t, glow) : x.c(NIGHT, t));
        p.fill(lower, t -> x.c(NIGHT,  t));
        p.fill(paw,  t -> x.c(FROST, t, t.face == Face.TOP ? 0 : -1));
        p.fill(thigh, t -> spot(x, t, glow, 4) ? auroraC(x, t, glow) : x.c(NIGHT, t));
        p.fill(hock, t -> x.c(NIGHT,  t));
        p.fill(pawB,  t -> x.c(FROST, t, t.face == Face.TOP ? 0 : -1));
        // Two claws on the front of each paw.
        for (Cube pc : new Cube[]{paw, pawB})
            x.stamp(pc, Face.FRONT, 0, 0, new String[]{"t.t"}, PixelPainter.pal('t', Mat.CLAW.tone(1)));
        // Tail.
        p.fill(t1, t -> x.c(NIGHT,  t));
        // Ink where -t.lz exceeds 1 or on the top face, night elsewhere.
        p.fill(t2, t -> x.c(!(-t.lz > 1.0f) && t.face != Face.TOP ? NIGHT : INK, t));               // ink tip and top

        // Eyes: lids in night fur with an ink lash line; dark pupil.
        for (VanillaSpecies.Eye e : new VanillaSpecies.Eye[]{eyeR, eyeL}) {
            // Only the front-face row with t.j == ceil(t.fh) - 1 gets the ink lash. For t.fh = 1.5
            // that is t.j == 1.
            p.fill(e.upperCube, t -> t.face == Face.FRONT && t.j == (int) Math.ceil(t.fh) - 1 ? INK.tone(2) : x.c(NIGHT, t));
            p.fill(e.lowerCube, t -> x.c(NIGHT,  t));
            p.fill(e.pupilCube, t -> 0x06060C);
        }
        // Face markings: lash lines, irises, tear streaks and white cheek dots.
        Map<Character, Integer> pal = PixelPainter.pal('L', INK.tone(2), 'I', IRIS, 'T', INK.tone(3), 'w', FROST.tone(3));
        x.stamp(skull, Face.FRONT, 0, 0, new String[]{"........", "LL....LL", ".II..II.", ".T....T.", "wT....Tw"}, pal);
        // Columns 1, 2, 5 and 6 on row 2 are exactly the 'I' cells of ".II..II." in the stamp
        // above, so they must be changed together.
        if (glow) for (int i : new int[]{1, 2, 5, 6}) x.glow(skull, Face.FRONT, i, 2, IRIS, .5f);   // glowing irises
    }

    /** A hashed spot field over the fur: about one in {@code every + 2} texels becomes an aurora
     *  patch, judged at the texel's {@code (t.u, t.v)} so the pattern is stable. */
    private static boolean spot(PixelPainter x, Texel t, boolean glow, int every) {
        int h = SkinNoise.hash(t.u, t.v, 0x1F7A);
        // floorMod keeps the remainder in [0, every + 1]. With every = 5 (torso) about one texel
        // in 7 is a patch; with every = 4 (legs) about one in 6. The fixed seed gives the same
        // answer for the same (t.u, t.v) on every repaint.
        return Math.floorMod(h, every + 2) == 0;
    }

    /** The aurora-patch colour, with a faint self-glow when glowing is on. */
    private static int auroraC(PixelPainter x, Texel t, boolean glow) {
        // Glow fields are written only when glow is on, so patches painted without glow carry
        // none.
        if (glow) { t.glow = AURORA.tone(3); t.glowA = .7f; }
        return x.c(AURORA, t);
    }

    /**
     * Every companion id gets the same firefly colour.
     */
    @Override public int fireflyColor(String companionId) { return FIREFLY; }

    /** The ear tips twitch on the spring; the ears tilt when happy. */
    @Override
    protected float extras(Pose p, AnimState s, QuadrupedV6.Mix m, float jaw) {
        // Both ear tips take the same spring angle each frame.
        float tw = s.spring[0] * .3f;
        p.rotZ(earR[2], tw).rotZ(earL[2], tw);
        p.rotX(earR[0], .3f * m.happy).rotX(earL[0], .3f * m.happy);
        return jaw;
    }

    @Override public float height() { return 20; }
    @Override public float radius() { return 8f; }
}

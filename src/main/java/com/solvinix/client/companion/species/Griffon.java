/*
 * Defines a griffon companion: three fixed coats chosen by id, or a coat built from a four-color
 * palette, plus a part-and-cube model, per-texel painting and per-frame posing. define builds the
 * parts and cubes and stores them in fields, so it must run before paintCoat or animate can use
 * them. animate blends ground, sit, sleep and flight weights, then applies pose layers and
 * per-action poses. Those steps add to wing opening, raise, hand and beat fields, which poseWings
 * reads near the end of the same call. Wing feathers are drawn from text masks, and any cell that
 * is not '#' is made transparent.
 */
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
 * Unqualified helpers used here, such as eye, gear, scarf, poseEye, poseGear, gaze, expression and
 * rad, are not declared in this class, so they are inherited from VanillaSpecies.
 */
public final class Griffon extends VanillaSpecies {

    /** Robe du griffon ; special : 0 = aucun effet, 1 = pointes givrées, 2 = reflets dorés. */
    public record Coat(Mat fur, Mat cream, Mat feather, Mat wing, Mat prim, Mat tuft,
            Mat beak, int iris, int special, int glow, int fireflies) {}

    /** Matière à teintes fixes (type EYE). */
    private static Mat plain(String n, int... t) { return new Mat(n, Mat.Kind.EYE, t); }

    /** Plumage de tête, bec et serres. */
    private static final Mat EAGLE_WHITE = Mat.feather("eagleWhite",
            0x9AA6B4, 0xC0C8D2, 0xDCE1E7, 0xF4F6F8, 0xFFFFFF);
    /**
     * Shared by all three fixed coats and by every palette-derived coat, so the beak, hook, jaw,
     * shins and feet keep the same tones whatever the coat.
     */
    private static final Mat BEAK = plain("griffonBeak",
            0x7A4E10, 0xAE7818, 0xD8A228, 0xF0C44A, 0xFFE27A);
    /**
     * Used only for the claw stamps on the front feet.
     */
    private static final Mat TALON = plain("griffonTalon",
            0x141018, 0x221C24, 0x342C34, 0x4A4048, 0x62585E);

    /**
     * Also the coat returned by coat when neither the id nor the palette can be used.
     */
    public static final Coat ROYAL = new Coat(
            Mat.fur("griffonFur", 0x7A4A1E, 0xA6682C, 0xC88A40, 0xE2AA5C, 0xF2C882),
            Mat.fur("griffonCream", 0xB49A78, 0xD6BE98, 0xECDABA, 0xFCF0D8, 0xFFFFF4),
            EAGLE_WHITE,
            Mat.feather("eagleBrown", 0x2E1C10, 0x46301C, 0x62442A, 0x7E5A3A, 0x9A7450),
            Mat.feather("eagleDark", 0x1A100A, 0x2A1C12, 0x3C2A1C, 0x503A28, 0x6A4E36),
            Mat.fur("griffonTuft", 0x1E120C, 0x2E1C12, 0x40281A, 0x543622, 0x6C4A30),
            BEAK, 0xF0A020, 0, 0, 0);

    /**
     * special 1 gives the primary-feather tips a fixed pale color and makes them glow in the glow
     * color.
     */
    public static final Coat NEIGE = new Coat(
            Mat.fur("cimesFur", 0x8C929E, 0xA9AEB8, 0xCDD1D8, 0xE4E7EB, 0xF2F3F5),
            Mat.SNOW, EAGLE_WHITE,
            Mat.feather("slateWing", 0x2A3040, 0x3A4458, 0x4E5A72, 0x66748E, 0x8492AA),
            Mat.feather("slatePrim", 0x1C2030, 0x283044, 0x384258, 0x4A566E, 0x5E6C86),
            Mat.fur("cimesTuft", 0x2A3040, 0x3A4458, 0x4E5A72, 0x66748E, 0x8492AA),
            BEAK, 0x3AA0E0, 1, 0xBFE8FF, 0);

    /**
     * The only coat with a non-zero fireflies value, so it is the only one for which fireflyColor
     * returns something other than 0.
     */
    public static final Coat OR = new Coat(
            Mat.fur("goldFur", 0x7A5410, 0xA87A1E, 0xD0A030, 0xE8B848, 0xF8D880),
            Mat.fur("goldCream", 0xB4A078, 0xD6C29A, 0xECDCBA, 0xFFF4D8, 0xFFFFF4),
            Mat.feather("goldHead", 0xA8987A, 0xCCBC9A, 0xE6D8BA, 0xFFF4D8, 0xFFFFF2),
            Mat.metal("goldLeaf", 0x6E4410, 0x9E6A18, 0xCC9628, 0xEEC044, 0xFFE68A),
            Mat.metal("goldLeafDark", 0x5A360C, 0x845414, 0xB07A20, 0xD8A436, 0xF4D070),
            Mat.fur("goldTuft", 0x4A2E0C, 0x6A4414, 0x8C5E1C, 0xB07A20, 0xD09A34),
            BEAK, 0xE04030, 2, 0xFFD060, 0xFFD060);

    /**
     * Built with Map.of, so it cannot be changed. Its keys are the companion ids that coat and
     * fireflyColor look up.
     */
    public static final Map<String, Coat> COATS = Map.of(
            "griffon_royal", ROYAL, "griffon_neige", NEIGE, "griffon_or", OR);

    /** Palette de secours : 0 = corps, 1 = plumage, 2 = ailes, 3 = iris. */
    public static Coat coat(String id, int[] palette) {
        // The null check matters because get(null) on a Map.of map throws. A known id wins even
        // when a palette is also supplied.
        Coat c = id == null ? null : COATS.get(id);
        if (c != null) {
            return c;
        }
        // With fewer than four palette entries, for example a three-color palette, the royal coat
        // is used instead of reading past the end of the array.
        if (palette == null || palette.length < 4) {
            return ROYAL;
        }
        // Palette coats take fur from palette[0], head plumage from [1], wings from [2] and iris
        // from [3]. Cream is palette[0] mixed with a fixed light color by 0.6, primaries are the
        // wing color shaded by 0.75 and tufts are shaded by 0.7. special, glow and fireflies are
        // all 0.
        Mat wing = Mat.derived("wing", Mat.Kind.FEATHER, palette[2]);
        return new Coat(
                Mat.derived("fur", Mat.Kind.FUR, palette[0]),
                Mat.derived("cream", Mat.Kind.FUR, Col.mix(palette[0], 0xFFF4E0, 0.6f)),
                Mat.derived("feather", Mat.Kind.FEATHER, palette[1]),
                wing,
                Mat.derived("prim", Mat.Kind.FEATHER, Col.shade(palette[2], 0.75f)),
                Mat.derived("tuft", Mat.Kind.FUR, Col.shade(palette[2], 0.7f)),
                BEAK, palette[3], 0, 0, 0);
    }

    /**
     * Passes the species key "griffon" to the superclass.
     */
    public Griffon() { super("griffon"); }

    /**
     * Bone handles set by define and moved by animate. They stay null until define has run.
     */
    private Part body, chest, neck, head, jaw, wingL, wingR, handL, handR;
    private final Part[] tail = new Part[4];
    private final Part[] tuftR = new Part[2];
    private final Part[] tuftL = new Part[2];
    /**
     * Groups both ear tufts so that animate and actions can rotate both sides in one loop with the
     * same angle.
     */
    private final Part[][] tufts = {tuftR, tuftL};
    private Part legFR, legFL, legBR, legBL;
    private Part lowFR, lowFL, lowBR, lowBL;
    private Part footFR, footFL, pawBR, pawBL;
    private Eye eyeR, eyeL;

    /**
     * Cube handles kept so paintCoat can fill each cube by reference after define has created it.
     */
    private Cube torso, breast, ruff, skull, beak, hook, jawC, brow, tf1, tf2;
    private Cube trousers, shin, foot, thigh, hock, paw, t1, t2, tuftC;
    private Cube cov, sec, pcov, prim;
    /**
     * Holds the cubes of tail segments two to four. The first segment's cube is t1.
     */
    private final Cube[] tailC = new Cube[3];

    private static final float HAND_Y = -0.30f;
    /**
     * Given in degrees to rot in define, and converted with rad() when passed to poseGear.
     */
    private static final float NECK_PITCH = 40f;

    @Override
    protected void define(CompanionModel m) {
        // Each child is placed relative to its parent, and each cube is placed relative to the
        // part that owns it.
        Part root = m.root();
        body = root.child("body", 0, 9, 0);
        chest = body.child("chest", 0, 0, 0);
        // The torso spans z from -6 to 5, so the breast cube placed at z 5 sits flush against its
        // front face.
        torso = chest.cube("torso", -3.0f, -3.0f, -6.0f, 6, 6, 11);
        // The breast's back face lies on the torso's front face, so it is hidden.
        breast = chest.cube("breast", -2.0f, -2.5f, 5.0f, 4, 4, 1).hide(Face.BACK);

        // The neck is pitched forward by NECK_PITCH and the head is pitched back by the same
        // amount, which leaves the head level at rest.
        neck = body.child("neck", 0, 1.5f, 4.5f).rot(NECK_PITCH, 0, 0);
        ruff = neck.cube("ruff", -2.0f, -1.5f, -2.5f, 4, 6, 5);
        gear(neck, 2.0f, 0.5f, -2.5f, 2.5f, 1, false);
        scarf(neck, 2.0f, -1.0f, -2.5f, 2.5f);

        head = neck.child("head", 0, 4.0f, 0.5f).rot(-NECK_PITCH, 0, 0);
        skull = head.cube("skull", -3.0f, -1.0f, -2.5f, 6, 5, 5);
        // The beak starts at z 2.5, where the skull ends (-2.5 + 5), and ends at 4.5, where the
        // hook part starts. Each hidden BACK face lies on the previous cube's front.
        beak = head.cube("beak", -1.0f, 0.0f, 2.5f, 2, 2, 2).hide(Face.BACK);
        Part hp = head.child("hook", 0, 0, 4.5f);
        hook = hp.cube("hook", -1.0f, -1.0f, 0.0f, 2, 2, 1).hide(Face.BACK);
        jaw = head.child("jaw", 0, 0, 2.5f);
        jawC = jaw.cube("jaw", -1.0f, -1.0f, 0.0f, 2, 1, 2).hide(Face.BACK);

        // The right brow is modeled directly and the left one is a mirror. A mirrored cube's x is
        // the negated far edge of the source cube: -(-3 + 2) = 1.
        Part bp = head.child("browR", 0, 0, 0).detail(0.5f);
        brow = bp.cube("brow", -3.0f, 3.0f, 2.5f, 2, 1, 1).hide(Face.BACK);
        head.child("browL", 0, 0, 0).detail(0.5f).mirror(brow, 1.0f, 3.0f, 2.5f);
        eyeR = eye(head, "eyeR", -3.0f, 3, 2, 2, 2.5f, -2.0f, 1, -1, 0);
        eyeL = eye(head, "eyeL", 1.0f, 3, 2, 2, 2.5f, 1.0f, 1, 0, 1);

        // s = 0 builds the right tuft with sg = 1. s = 1 builds the left one at the opposite x
        // with the z roll negated, and reuses the right cubes through mirror.
        for (int s = 0; s < 2; s++) {
            Part[] tf = s == 0 ? tuftR : tuftL;
            float sg = s == 0 ? 1 : -1;
            tf[0] = head.child(s == 0 ? "tuftR" : "tuftL", -2.0f * sg, 4.0f, -1.5f)
                    .rot(-34, 0, 18f * sg);
            tf[1] = tf[0].child(s == 0 ? "tuftR2" : "tuftL2", 0, 2, 0).rot(-22, 0, -8f * sg);
            if (s == 0) {
                tf1 = tf[0].cube("tf1", -1.0f, 0.0f, -0.5f, 2, 2, 1).hide(Face.BOTTOM);
                tf2 = tf[1].cube("tf2", -0.5f, 0.0f, -0.5f, 1, 2, 1).hide(Face.BOTTOM);
            } else {
                tf[0].mirror(tf1, -1.0f, 0.0f, -0.5f);
                tf[1].mirror(tf2, -0.5f, 0.0f, -0.5f);
            }
        }

        // Each front leg is a chain: the upper part sits at the body, the lower part 3 units down
        // and the foot 2 units further. Each cube hangs below its pivot, so bending a joint bends
        // everything beneath it.
        legFR = body.child("legFR", -2.0f, -3.0f, 3.5f);
        trousers = legFR.cube("trousers", -1.5f, -3.0f, -1.5f, 3, 4, 3).hide(Face.TOP);
        lowFR = legFR.child("lowFR", 0, -3.0f, 0);
        shin = lowFR.cube("shin", -1.0f, -2.0f, -1.0f, 2, 2, 2).hide(Face.TOP);
        footFR = lowFR.child("footFR", 0, -2.0f, 0);
        foot = footFR.cube("foot", -1.5f, -1.0f, -1.0f, 3, 1, 3);
        legFL = body.child("legFL", 2.0f, -3.0f, 3.5f);
        // The trousers are centered on x (from -1.5 to 1.5), so the mirror keeps the same x
        // offset.
        legFL.mirror(trousers, -1.5f, -3.0f, -1.5f);
        lowFL = legFL.child("lowFL", 0, -3.0f, 0);
        lowFL.mirror(shin, -1.0f, -2.0f, -1.0f);
        footFL = lowFL.child("footFL", 0, -2.0f, 0);
        footFL.mirror(foot, -1.5f, -1.0f, -1.0f);

        // The back legs use the same three-part chain with a longer thigh. The lower part is set 1
        // unit back, under the rear of the thigh.
        legBR = body.child("legBR", -2.0f, -2.0f, -4.0f);
        thigh = legBR.cube("thigh", -1.5f, -4.0f, -2.5f, 3, 5, 4).hide(Face.TOP);
        lowBR = legBR.child("lowBR", 0, -4.0f, -1.0f);
        hock = lowBR.cube("hock", -1.0f, -2.0f, -1.0f, 2, 2, 2).hide(Face.TOP);
        pawBR = lowBR.child("pawBR", 0, -2.0f, 0);
        paw = pawBR.cube("paw", -1.5f, -1.0f, -1.0f, 3, 1, 3);
        legBL = body.child("legBL", 2.0f, -2.0f, -4.0f);
        legBL.mirror(thigh, -1.5f, -4.0f, -2.5f);
        lowBL = legBL.child("lowBL", 0, -4.0f, -1.0f);
        lowBL.mirror(hock, -1.0f, -2.0f, -1.0f);
        pawBL = lowBL.child("pawBL", 0, -2.0f, 0);
        pawBL.mirror(paw, -1.5f, -1.0f, -1.0f);

        // Four tail parts are chained, each placed 3 units behind its parent's start at the tip of
        // the previous cube. The extra per-segment pitch builds the resting curl that animate
        // partly undoes later.
        tail[0] = body.child("tail1", 0, 2.0f, -6.0f).rot(-50, 0, 0);
        t1 = tail[0].cube("t1", -1.0f, -1.0f, -3.0f, 2, 2, 3).hide(Face.FRONT);
        tail[1] = tail[0].child("tail2", 0, 0, -3.0f).rot(14, 0, 0);
        tailC[0] = tail[1].cube("t2", -0.5f, -0.5f, -3.0f, 1, 1, 3).hide(Face.FRONT);
        tail[2] = tail[1].child("tail3", 0, 0, -3.0f).rot(20, 0, 0);
        tailC[1] = tail[2].cube("t3", -0.5f, -0.5f, -3.0f, 1, 1, 3).hide(Face.FRONT);
        tail[3] = tail[2].child("tail4", 0, 0, -3.0f).rot(22, 0, 0);
        // Both end faces of the last segment are hidden, because the tuft cube is attached
        // directly at its tip.
        tailC[2] = tail[3].cube("t4", -0.5f, -0.5f, -2.0f, 1, 1, 2).hide(Face.FRONT, Face.BACK);
        tuftC = tail[3].child("tuft", 0, 0, -2.0f).cube("tuftC", -1.0f, -1.0f, -3.0f, 2, 2, 3);
        t2 = tailC[0];

        // cov and pcov are thin boxes. sec and prim have zero height, so they are flat sheets that
        // get their shape from the feather masks.
        wingL = body.child("wingL", 3.5f, 2.5f, 2.5f);
        cov = wingL.cube("cov", 0.0f, -0.5f, -3.0f, 5, 1, 3);
        sec = wingL.cube("sec", 0.0f, 0.0f, -7.0f, 5, 0, 5);
        // The hand part sits at x 5, the outer edge of the 5-wide cov and sec cubes, so folding
        // the hand pivots the primaries at the wing's edge.
        handL = wingL.child("handL", 5, 0, 0);
        pcov = handL.cube("pcov", 0.0f, -0.5f, -2.0f, 3, 1, 2);
        prim = handL.cube("prim", 0.0f, -0.3f, -6.0f, 8, 0, 6);
        wingR = body.child("wingR", -3.5f, 2.5f, 2.5f);
        // Mirror x is -(0 + 5) = -5 here, and -(0 + 8) = -8 for the primaries below.
        wingR.mirror(cov, -5.0f, -0.5f, -3.0f);
        wingR.mirror(sec, -5.0f, 0.0f, -7.0f);
        handR = wingR.child("handR", -5, 0, 0);
        handR.mirror(pcov, -3.0f, -0.5f, -2.0f);
        handR.mirror(prim, -8.0f, -0.3f, -6.0f);
    }

    @Override
    protected void paintCoat(Painter p, PixelPainter x, String companionId) {
        // The coat is resolved again on every call, from the companion id and the look's palette.
        Coat c = coat(companionId, p.look.palette());
        Mat fur = c.fur;
        Mat fe = c.feather;
        Mat cr = c.cream;

        // A side texel counts as front plumage when lz is past a threshold of 1.5 or 2.5, picked
        // by one hash bit per texel, which gives a ragged edge. For example, at lz 2.0 the texel
        // is feather if the bit is 0 and fur if it is 1. Bottom faces always get cream, even at
        // the front.
        p.fill(torso, t -> {
            boolean front = t.lz > 1.5f + (SkinNoise.hash(t.i, t.j, 1777) & 1)
                    || t.face == Face.FRONT;
            if (front && t.face != Face.BOTTOM) {
                return x.c(fe, t);
            }
            if (t.face == Face.BOTTOM) {
                return x.c(cr, t);
            }
            return x.c(fur, t);
        });
        p.fill(breast, t -> x.c(fe, t));
        p.fill(ruff, t -> {
            x.jag(t, 1);
            return x.c(fe, t, t.face == Face.BACK ? -1 : 0);
        });

        // Top-face texels within 2 units of the center line get a tone offset of -1, which darkens
        // a stripe down the skull.
        p.fill(skull, t -> x.c(fe, t, t.face == Face.TOP && Math.abs(t.lx) < 2f ? -1 : 0));
        p.fill(brow, t -> x.c(fe, t, t.face == Face.BOTTOM ? -2 : -1));
        // The underside uses a fixed dark color. The other faces use beak tones: 4 on top, 3 on
        // the left and front, 2 elsewhere.
        p.fill(beak, t -> {
            if (t.face == Face.BOTTOM) {
                return 0x2A1810;
            }
            int b = t.face == Face.TOP ? 4 : (t.face == Face.LEFT || t.face == Face.FRONT) ? 3 : 2;
            return c.beak.tone(b);
        });
        // The last row of each face (j == ceil(fh) - 1) and the whole bottom use tone 0.
        // Everything else uses tone 1.
        p.fill(hook, t -> c.beak.tone(t.j == (int) Math.ceil(t.fh) - 1 || t.face == Face.BOTTOM ? 0 : 1));
        p.fill(jawC, t -> t.face == Face.TOP ? 0x5A2A20 : c.beak.tone(1));
        // Stamps beak-tone-0 pixels onto the beak's top face at offset (0, 0).
        x.stamp(beak, Face.TOP, 0, 0, new String[] {"..", "..", "n.", ".n"},
                PixelPainter.pal('n', c.beak.tone(0)));

        Map<Character, Integer> pal = PixelPainter.pal('I', c.iris, 'W', 0xF4F6F8, 'q', Col.shade(c.iris, 0.5f));
        // Each stamp row is six characters, the skull's width. Row 0 puts iris pixels at columns 0
        // and 5, and the stamp starts at row 1 of the front face.
        x.stamp(skull, Face.FRONT, 0, 1, new String[] {"IW..WI", "Iq..qI"}, pal);

        // The tuft base shows head plumage on its front and wing color elsewhere. The tip darkens
        // its row 0.
        p.fill(tf1, t -> x.c(t.face == Face.FRONT ? fe : c.wing, t));
        p.fill(tf2, t -> x.c(c.wing, t, t.j == 0 ? -1 : 0));
        p.fill(trousers, t -> {
            x.jag(t, 1);
            return x.c(fe, t);
        });
        // The shins alternate beak tones 3 and 2 by row.
        p.fill(shin, t -> c.beak.tone(t.j % 2 == 0 ? 3 : 2));
        p.fill(foot, t -> c.beak.tone(t.face == Face.TOP ? 3 : 2));
        // Claw stamps go on the front edge of the feet and on row 2 of their top face, using two
        // talon tones.
        x.stamp(foot, Face.FRONT, 0, 0, new String[] {"k.k"}, PixelPainter.pal('k', TALON.tone(2)));
        x.stamp(foot, Face.TOP, 0, 2, new String[] {"k.k"}, PixelPainter.pal('k', TALON.tone(3)));

        p.fill(thigh, t -> x.c(fur, t));
        p.fill(hock, t -> x.c(fur, t, -1));
        // The hind paws are cream, with a tone offset of -1 on every face but the top.
        p.fill(paw, t -> x.c(cr, t, t.face == Face.TOP ? 0 : -1));
        x.stamp(paw, Face.FRONT, 0, 0, new String[] {"t.t"}, PixelPainter.pal('t', Mat.CLAW.tone(2)));
        p.fill(t1, t -> x.c(fur, t));
        // Each cube in tailC gets plain fur.
        for (Cube tc : tailC) {
            p.fill(tc, t -> x.c(fur, t));
        }
        // The end tuft uses the coat's tuft color. jag and jagBack are applied to each texel
        // first.
        p.fill(tuftC, t -> {
            x.jag(t, 1);
            x.jagBack(t, 1);
            return x.c(c.tuft, t);
        });

        // Wing coverts get a tone offset of +1 on the front face and -1 on the bottom.
        p.fill(cov, t -> x.c(c.wing, t, t.face == Face.FRONT ? 1 : t.face == Face.BOTTOM ? -1 : 0));
        p.fill(pcov, t -> x.c(c.wing, t, t.face == Face.BOTTOM ? -1 : 0));
        // Both flat feather sheets go through feather: sec with the 5×5 mask, prim with the 8×6
        // mask and hand set.
        p.fill(sec, t -> feather(c, t, SEC_MASK, false));
        p.fill(prim, t -> feather(c, t, PRIM_MASK, true));

        // The last row of each upper lid's front face uses the darkest head-plumage tone. The
        // pupils use a fixed near-black.
        for (Eye e : new Eye[] {eyeR, eyeL}) {
            p.fill(e.upperCube, t -> t.face == Face.FRONT && t.j == (int) Math.ceil(t.fh) - 1
                    ? fe.tone(0) : x.c(fe, t));
            p.fill(e.lowerCube, t -> x.c(fe, t));
            p.fill(e.pupilCube, t -> 0x0E0A10);
        }

        // The glow texels at (0, 1) and (5, 1) match the iris pixels that the first row of the
        // skull stamp placed there.
        if (c.special == 2) { // or : yeux incandescents
            x.glow(skull, Face.FRONT, 0, 1, c.iris, 0.4f);
            x.glow(skull, Face.FRONT, 5, 1, c.iris, 0.4f);
        }
    }

    /**
     * Five rows of five columns, matching the 5×5 face of the sec sheet. Row 0 alternates filled
     * and empty cells.
     */
    private static final String[] SEC_MASK = {
            "#_#_#", "#####", "#####", "#####", "#####"};
    /**
     * Six rows of eight columns, matching the 8×6 face of the prim sheet. Row lengths vary, which
     * gives a ragged trailing edge.
     */
    private static final String[] PRIM_MASK = {
            "####____", "######__", "#####___", "#######_", "######__", "########"};

    /**
     * Colors one feather-sheet texel. Rows are indexed by t.j and columns by t.i. The coat's
     * special value can replace the base tone with a glowing highlight.
     */
    private static int feather(Coat c, Texel t, String[] mask, boolean hand) {
        int j = t.j;
        int i = t.i;
        // Texels past the mask's size, or on a non-'#' cell, get alpha 0 and become transparent.
        if (j >= mask.length || i >= mask[j].length() || mask[j].charAt(i) != '#') {
            t.alpha = 0;
            return 0;
        }
        Mat m = hand ? c.prim : c.wing;
        int tone;
        boolean tip;
        if (hand) {
            // A hand tip is one of the last two filled cells of its row, and must also be at
            // column 4 or more. Row 5 ("########", len 8) has tips at i = 6 and 7. Row 0 (len 4)
            // has none, because its filled cells all lie below column 4.
            int len = mask[j].lastIndexOf('#') + 1;
            tip = i >= len - 2 && i >= 4;
            // Odd rows use tone 3 and even rows tone 2, and a tip goes one tone lower. For
            // example, j = 1, i = 5 gives 3 - 1 = 2.
            tone = (j & 1) == 1 ? 3 : 2;
            if (tip) {
                tone--;
            }
        } else {
            // For secondaries, the whole first row counts as tips. Tone alternates 3/2 by column,
            // and the last row is flattened to 2.
            tip = j == 0;
            tone = (i & 1) == 0 ? 3 : 2;
            if (j == mask.length - 1) {
                tone = 2;
            }
        }
        // The tone is clamped to 0–4 before it is looked up.
        int col = m.tone(Math.max(0, Math.min(4, tone)));
        // Arrow cases do not fall through. When a case's condition fails, the base color col is
        // returned.
        switch (c.special) {
            case 1 -> { // neige : pointes givrées lumineuses
                if (hand && tip) {
                    t.glow = c.glow;
                    t.glowA = 0.35f;
                    return 0xDDEEF8;
                }
            }
            case 2 -> { // or : extrémités dorées
                // With special 2, gold tone 4 with glow strength 0.45 goes on the tips. On the
                // hand it also goes on the last filled cell of odd rows. On secondaries it also
                // goes on even columns of row 1, for example i = 0, 2 and 4.
                if (tip || (hand ? (j & 1) == 1 && i == mask[j].lastIndexOf('#') : i % 2 == 0 && j == 1)) {
                    t.glow = c.glow;
                    t.glowA = 0.45f;
                    return m.tone(4);
                }
            }
            default -> {
            }
        }
        return col;
    }

    @Override
    public int fireflyColor(String companionId) {
        // Only the fixed coat ids are consulted. A null or unknown id, including any
        // palette-derived coat, gives 0.
        Coat c = companionId == null ? null : COATS.get(companionId);
        return c == null ? 0 : c.fireflies;
    }

    /**
     * Filled by expression on each frame, with index 0 for blink and 1 for squint. The same array
     * is reused on every call.
     */
    private final float[] lids = new float[2];
    /**
     * Wing drivers that are reset and then added to during each animate call, and read by
     * poseWings afterward.
     */
    private float wOpen, wRaise, wHand, wBeat;

    @Override
    public void animate(Pose p, AnimState s) {
        float time = s.time;
        boolean detail = s.detail;
        // Without detail, the current action id is treated as 0, and every action-based weight
        // below is 0.
        int cur = detail ? s.current() : 0;
        float fly = Rigs.clamp(s.fly, 0, 1);
        float ground = 1f - fly;

        // Sleep is the larger of the eased sleep state and action 27 ramped three times faster,
        // capped at 1. For example, play(27) = 0.2 gives 0.6. Flight cancels it.
        float sleepW = Math.max(Rigs.ease(s.sleep), detail ? Math.min(1f, s.play(27) * 3f) : 0f) * ground;
        float scratch = detail ? s.play(1) : 0;
        float pawA = detail ? s.play(14) : 0;
        float sing = detail ? s.play(18) : 0;
        // Sitting takes the strongest of the sit state and actions 1, 14 and 18, and is scaled
        // down by sleep and by flight.
        float sitW = Math.max(Math.max(Rigs.ease(s.sit), scratch), Math.max(pawA, sing)) * (1f - sleepW) * ground;
        // Whatever weight sit and sleep leave over is standing, kept within 0–1.
        float standW = Rigs.clamp(1f - sitW - sleepW, 0, 1) * ground;
        float awake = 1f - sleepW;
        float speed = s.walkSpeed * standW;
        float walk = Rigs.clamp(speed, 0, 1.6f);
        // Running ramps in between a walk speed of 1.2 and 1.7. For example, 1.45 gives 0.5 before
        // it is scaled by standW.
        float run = Rigs.clamp((s.walkSpeed - 1.2f) / 0.5f, 0, 1) * standW;
        float happy = s.happy * awake;
        float sway = s.spring[0], swayTip = s.spring[1], bob = s.spring[2], surge = s.spring[3];

        // These must be reset before anything adds to them, or the wing values would grow from
        // frame to frame.
        wOpen = fly;
        wRaise = 0f;
        wHand = 0f;
        wBeat = 0f;

        float ph = s.walkPhase;
        // The gait blends from a trot to a gallop. At gallop 0, the front-left and back-right legs
        // share phase ph and the other two are π behind. At gallop 1, both front legs lead (ph, ph
        // + 0.3) and both back legs follow at about ph + π.
        float gallop = Rigs.clamp((speed - 1.2f) / 0.5f, 0, 1);
        float aFL = ph, aFR = Rigs.lerp(ph + 3.1415927f, ph + 0.3f, gallop);
        float aBL = Rigs.lerp(ph + 3.1415927f, ph + 3.1415927f, gallop), aBR = Rigs.lerp(ph, ph + 3.1415927f + 0.3f, gallop);
        legStep(p, legFL, lowFL, footFL, aFL, walk, 0.55f);
        legStep(p, legFR, lowFR, footFR, aFR, walk, 0.55f);
        legStep(p, legBL, lowBL, pawBL, aBL, walk, 0.5f);
        legStep(p, legBR, lowBR, pawBR, aBR, walk, 0.5f);
        p.move(body, 0, Rigs.strideBob(ph, speed, 0.4f) - run * 0.4f, 0);
        // The body pitches against vertical speed, clamped to ±0.3, and with the stride when
        // running.
        p.rotX(body, Rigs.sin(ph * 2) * 0.05f * run + Rigs.clamp(-s.vy * 1.2f, -0.3f, 0.3f) * standW);
        p.rotZ(body, Rigs.sin(ph) * 0.035f * Rigs.clamp(speed, 0, 1) - Rigs.clamp(s.turn * 2f, -0.2f, 0.2f) * standW);

        // When airborne on the ground, the legs fold in proportion to vertical speed, reaching
        // full tuck at |vy| of 0.25.
        if (!s.onGround && ground > 0.5f) {
            float tuck = Rigs.clamp(Math.abs(s.vy) * 4f, 0, 1) * standW;
            p.rotX(legFL, -0.6f * tuck).rotX(legFR, -0.6f * tuck);
            p.rotX(legBL, 0.6f * tuck).rotX(legBR, 0.6f * tuck);
        }
        // Landing squashes the body. At l = 1 the scale is 1.03, 0.94, 1.03.
        if (s.landing > 0f) {
            float l = s.landing;
            p.scale(body, 1f + 0.03f * l, 1f - 0.06f * l, 1f + 0.03f * l);
        }

        float flySpeed = Rigs.clamp(s.walkSpeed, 0, 2) * fly;
        // Without detail, flapW equals fly, so the griffon always flaps and never glides.
        float flapW = detail ? RigsFantastique.flapWeight(time, s.seed, s.walkSpeed) * fly : fly;
        float beat = Rigs.sin(time * 0.45f);
        float beatH = Rigs.sin(time * 0.45f - 0.9f);
        // glide is the part of flight that is not flapping. For example, fly = 1 and flapW = 0.4
        // give glide 0.6, which mixes the slow drift with the beat bob.
        if (fly > 0.001f) {
            float glide = 1f - flapW / Math.max(0.001f, fly);
            p.move(body, 0, -beat * 0.6f * flapW + Rigs.sin(time * 0.09f) * 0.5f * glide * fly, 0);
            p.rotX(body, (0.1f + flySpeed * 0.1f) * fly - Rigs.clamp(s.vy * 1.5f, -0.3f, 0.3f) * fly);
            p.rotZ(body, -Rigs.clamp(s.turn * 3f, -0.4f, 0.4f) * fly);
            p.rotX(legFL, -0.7f * fly).rotX(lowFL, 0.9f * fly).rotX(footFL, 0.6f * fly);
            p.rotX(legFR, -0.7f * fly).rotX(lowFR, 0.9f * fly).rotX(footFR, 0.6f * fly);
            p.rotX(legBL, 1.1f * fly).rotX(lowBL, 0.3f * fly).rotX(pawBL, 0.6f * fly);
            p.rotX(legBR, 1.1f * fly).rotX(lowBR, 0.3f * fly).rotX(pawBR, 0.6f * fly);
            // In flight, the legs tuck forward and back and the neck drops slightly while the head
            // tilts up.
            p.rotX(neck, 0.2f * fly).rotX(head, -0.25f * fly);
            wBeat = flapW;
        }

        // Breathing blends a faster, shallow awake rhythm with a slower, deeper sleep rhythm by
        // sleepW.
        float breath = Rigs.sin(time * 0.1f) * 0.016f * (1f - sleepW) + Rigs.sin(time * 0.055f) * 0.03f * sleepW;
        p.scale(chest, 1f + breath * 0.6f, 1f + breath, 1f + breath * 0.3f);

        // Look angles are clamped and faded out by sleep. Yaw is split 0.3 to the neck and 0.6 to
        // the head.
        float hy = Rigs.clamp(s.headYaw, -1.2f, 1.2f) * awake;
        float hp = Rigs.clamp(s.headPitch, -0.7f, 0.8f) * awake;
        p.rotY(neck, hy * 0.3f).rotY(head, hy * 0.6f);
        p.rotX(neck, hp * 0.3f).rotX(head, hp * 0.5f);
        p.rotZ(neck, -sway * 0.1f);
        // Idle glances: time is cut into seeded segments between 34 and 54 units long. In the
        // first 4 units of each segment, snap moves the head from the previous segment's random
        // target (k - 1) to the new one (k). The z targets use offset seeds so they vary
        // independently of yaw.
        if (detail) {
            float step = 34f + Rigs.rand(s.seed, 5) * 20f;
            float tt = time + Rigs.rand(s.seed, 6) * step;
            int k = (int) Math.floor(tt / step);
            float snap = Rigs.clamp((tt - k * step) / 4f, 0, 1);
            // Idle glances fade out when walking, when not standing, and by half when fully happy.
            float idleW = standW * (1f - Rigs.clamp(s.walkSpeed, 0, 1)) * (1f - happy * 0.5f);
            float yA = Rigs.lerp((Rigs.rand(s.seed, k - 1) - 0.5f) * 0.9f, (Rigs.rand(s.seed, k) - 0.5f) * 0.9f, snap);
            float zA = Rigs.lerp((Rigs.rand(s.seed, k + 399) - 0.5f) * 0.45f, (Rigs.rand(s.seed, k + 400) - 0.5f) * 0.45f, snap);
            p.rotY(head, yA * idleW).rotZ(head, zA * idleW);
        }
        p.rotX(neck, 0.15f * run).rotX(head, -0.12f * run);

        // The tufts are swept back by forward surge, bob, running and flight, and are raised by
        // 0.5 radians at full sleep.
        float tuftBack = -surge * 0.35f - bob * 0.3f - 0.4f * run - 0.3f * fly;
        for (Part[] tf : tufts) {
            p.rotX(tf[0], tuftBack + 0.5f * sleepW);
            p.rotX(tf[1], -bob * 0.3f);
        }

        float wagA = detail ? Math.max(s.play(6), s.play(12)) : 0;
        // Two tail-wag speeds: a calm one that slows in sleep, and a brisk one driven by happiness
        // or actions 6 and 12. Both shrink while running.
        float calm = 0.07f * Rigs.lerp(1f, 0.25f, sleepW) * (1f - run * 0.6f);
        float brisk = 0.13f * Rigs.clamp(happy * 0.6f + wagA, 0, 1) * (1f - sleepW) * (1f - run * 0.6f);
        for (int i = 0; i < tail.length; i++) {
            // Lower segments swing more, with k going from 1.0 to 1.9, and each segment lags the
            // one before it by 0.6 in phase, which makes the wave travel down the tail.
            float k = 1.0f + i * 0.3f;
            float wave = Rigs.sin(time * 0.08f - i * 0.6f) * calm + Rigs.sin(time * 0.34f - i * 0.6f) * brisk;
            p.rotY(tail[i], wave * k - (i < 2 ? sway * 0.35f : swayTip * 0.3f));
            p.rotX(tail[i], bob * 0.12f * k + beat * 0.04f * flapW * k);
        }
        float flick = detail ? Rigs.pulse(time, s.seed, 221, 150f, 16f) * awake : 0;
        p.rotX(tail[3], 0.7f * flick).rotY(tail[2], 0.4f * flick);
        p.rotX(tail[0], rad(16) * happy * standW + 0.2f * run + 0.5f * fly);
        // In flight, segments two to four give back 70% of their restX() times fly, so the resting
        // curl partly straightens.
        for (int i = 1; i < tail.length; i++) {
            p.rotX(tail[i], -(tail[i].restX() * fly) * 0.7f);
        }

        // On the ground with detail, an occasional seeded pulse flicks the wings open, and
        // happiness half-opens and lightly beats them.
        if (ground > 0.001f && detail) {
            float sh = Rigs.pulse(time, s.seed, 83, 230f, 12f) * awake * standW;
            wOpen += 0.12f * sh;
            if (happy > 0.01f) {
                wOpen += 0.2f * happy * standW;
                wRaise += 0.2f * happy * standW;
                wBeat = Math.max(wBeat, 0.2f * happy * standW);
            }
        }
        float jawOpen = happy * Math.max(0, Rigs.sin(time * 0.25f)) * 0.25f;
        p.rotX(neck, rad(-6) * happy).rotX(head, rad(-4) * happy);

        // Sit and sleep are added after the base pose and scaled by their weights, so they blend
        // with it rather than replace it.
        if (sitW > 0.001f) {
            sitLayer(p, sitW);
        }
        if (sleepW > 0.001f) {
            sleepLayer(p, sleepW);
        }
        // actions returns the jaw opening after each action's share has been added.
        if (detail) {
            jawOpen = actions(p, s, cur, standW, jawOpen, scratch, pawA, sing);
        }
        // The jaw is clamped to 0–0.7 only here, after every contribution.
        p.rotX(jaw, Rigs.clamp(jawOpen, 0, 0.7f));

        // Must come after actions, because actions still adds to the wing fields.
        poseWings(p, time, beat, beatH);

        float[] lids = this.lids;
        expression(s, lids);
        float blink = lids[0], squint = lids[1];
        // These actions force the eyes shut. Action 18 half-closes them. Actions 24 and 26 force
        // them fully open and center the gaze.
        if (cur == 12 || cur == 25 || cur == 27 || cur == 8 || cur == 1 || cur == 16) {
            blink = 1f;
        }
        if (cur == 18) {
            blink = Math.max(blink, 0.4f);
        }
        if (cur == 26 || cur == 24) {
            squint = 0f;
            blink = 0f;
        }
        int g = (cur == 24 || cur == 26) ? 0 : gaze(s);
        poseEye(p, eyeR, blink, squint, g);
        poseEye(p, eyeL, blink, squint, g);
        // Gear follows the neck: half its rest pitch in radians, plus extra for running and
        // flight.
        poseGear(p, s, sitW, rad(NECK_PITCH) * 0.5f + 0.15f * run + 0.2f * fly);
    }

    /** Ailes : ouverture, relevage et battement pilotés par {@link #wOpen}, {@link #wRaise} et {@link #wBeat}. */
    private void poseWings(Pose p, float time, float beat, float beatH) {
        // open blends between folded (k = 1) and spread. Folded gives arm Z 1.66, arm Y 1.05, hand
        // Z 0.3 and hand Y 0.55. Spread with no flap and no raise gives arm 0.12 and hand -0.12.
        float open = Rigs.clamp(wOpen, 0, 1);
        float k = 1f - open;
        float flap = Rigs.clamp(wBeat, 0, 1);
        float glide = open * (1f - flap);
        float glideSway = Rigs.sin(time * 0.07f) * 0.05f * glide;
        // When flapping, the arm follows beat. The hand follows beatH, which lags it by 0.9, so
        // the tip trails the stroke. When gliding, the arm holds a raised angle.
        float arm = (beat * 0.8f + 0.25f) * flap + (0.12f + wRaise) * glide + wRaise * open * flap * 0.3f;
        float hand = beatH * 0.55f * flap - 0.12f * glide + wHand;
        float armZ = arm * open + 1.66f * k;
        float armY = 1.05f * k - beat * 0.1f * flap * open;
        // The right wing takes the negated angles to mirror the left. glideSway keeps the same
        // sign on both, so the wings roll together as a bank.
        p.rotZ(wingL, armZ + glideSway).rotZ(wingR, -armZ + glideSway);
        p.rotY(wingL, armY).rotY(wingR, -armY);
        p.rotX(wingL, -0.05f * open).rotX(wingR, -0.05f * open);
        float handZ = hand * open + 0.3f * k;
        p.rotZ(handL, handZ).rotZ(handR, -handZ);
        p.rotY(handL, 0.55f * k).rotY(handR, -0.55f * k);
    }

    private static void legStep(Pose p, Part up, Part low, Part ft, float phase, float amt, float swingK) {
        // Below a step amount of 0.001, the leg is left as the other layers set it.
        if (amt <= 0.001f) {
            return;
        }
        float swing = Rigs.sin(phase) * swingK * amt;
        // Lift is positive only where cos(phase) is below 0, which is the swing half of the cycle.
        // At phase π, swing is 0, the lower leg bends 0.8 × amt and the foot -0.45 × amt.
        float lift = Math.max(0, -Rigs.cos(phase)) * amt;
        p.rotX(up, swing);
        p.rotX(low, 0.8f * lift);
        p.rotX(ft, -swing * 0.8f - 0.45f * lift);
    }

    private void sitLayer(Pose p, float w) {
        // Sitting drops and tips the body back, folds the hind legs under it, and curls the tail
        // to the side with its resting curl removed.
        p.rotX(body, rad(-28) * w).move(body, 0, -1.4f * w, -1.0f * w);
        p.rotX(neck, rad(16) * w).rotX(head, rad(12) * w);
        p.rotX(legFR, rad(28) * w).rotX(legFL, rad(28) * w);
        p.rotX(legBR, rad(-58) * w).rotX(legBL, rad(-58) * w);
        p.rotX(lowBR, rad(72) * w).rotX(lowBL, rad(72) * w);
        p.rotX(pawBR, rad(14) * w).rotX(pawBL, rad(14) * w);
        p.rotX(tail[0], rad(30) * w);
        for (int i = 1; i < tail.length; i++) {
            p.rotY(tail[i], rad(24) * w).rotX(tail[i], -(tail[i].restX()) * w);
        }
    }

    private void sleepLayer(Pose p, float w) {
        // Lying down lowers the body by 4.4, folds all legs, turns the head toward the flank and
        // wraps the tail around.
        p.move(body, 0, -4.4f * w, 0);
        p.rotX(legFR, rad(-80) * w).rotX(legFL, rad(-80) * w);
        p.rotX(lowFR, rad(70) * w).rotX(lowFL, rad(70) * w);
        p.rotX(legBR, rad(-64) * w).rotX(legBL, rad(-64) * w);
        p.rotX(lowBR, rad(110) * w).rotX(lowBL, rad(110) * w);
        p.rotX(neck, rad(10) * w).rotY(neck, rad(-30) * w);
        p.rotY(head, rad(-50) * w).rotX(head, rad(20) * w).rotZ(head, rad(12) * w);
        p.rotX(tail[0], rad(36) * w).rotY(tail[0], rad(30) * w);
        for (int i = 1; i < tail.length; i++) {
            p.rotY(tail[i], rad(32) * w).rotX(tail[i], -(tail[i].restX()) * w);
        }
    }

    private float actions(Pose p, AnimState s, int cur, float standW, float jaw,
            float scratch, float pawA, float sing) {
        float time = s.time;
        float w = standW;
        // Most cases scale by play(cur) × standW. Some instead use their own weight or a different
        // one: 1, 14 and 18 use the values passed in, 2 also works in flight, 17 uses standW only,
        // and 25 ignores standing.
        switch (cur) {
            case 1 -> {
                p.rotX(legBR, (-0.9f + Rigs.sin(time * 2.4f) * 0.45f) * scratch).rotX(lowBR, -0.4f * scratch);
                p.rotZ(head, 0.35f * scratch).rotY(neck, -0.35f * scratch);
            }
            case 2 -> {
                // Action 2 uses the larger of standing and flight, so the head shake also plays in
                // the air. It runs one full sine cycle over actionT.
                float a = s.play(cur) * Math.max(w, s.fly);
                p.rotY(neck, Rigs.sin(6.2831855f * s.actionT) * 0.3f * a).rotY(head, Rigs.sin(6.2831855f * s.actionT) * 0.7f * a);
                p.rotZ(head, 0.2f * a);
            }
            case 3 -> {
                float a = s.play(cur) * w;
                p.rotX(neck, 0.45f * a).rotX(head, 0.3f * a).move(head, Rigs.sin(time * 0.5f) * 0.6f * a, 0, 0);
                p.rotZ(head, -Rigs.sin(time * 0.5f) * 0.3f * a);
            }
            case 6, 12 -> {
                float a = s.play(cur) * w;
                if (cur == 6) {
                    p.move(body, 0, Math.abs(Rigs.sin(time * 0.3f)) * 0.25f * a, 0);
                    jaw += 0.2f * a;
                } else {
                    p.rotZ(head, Rigs.sin(time * 0.45f) * 0.25f * a).rotX(neck, -0.15f * a).rotX(head, 0.15f * a);
                    p.scale(neck, 1f + 0.06f * a);
                    for (Part[] tf : tufts) {
                        p.rotX(tf[0], 0.4f * a);
                    }
                    wOpen += 0.25f * a;
                    wBeat = Math.max(wBeat, 0.12f * a);
                }
            }
            case 7 -> {
                float a = s.play(cur) * w;
                p.rotX(body, 0.25f * a).move(body, 0, -1.0f * a, 0);
                p.rotX(legFL, -0.8f * a).rotX(legFR, -0.8f * a).rotX(footFL, 0.6f * a).rotX(footFR, 0.6f * a);
                p.rotX(neck, -0.25f * a).rotX(head, -0.2f * a);
                wOpen += 1f * a;
                wRaise += 0.7f * a;
                jaw += 0.3f * a;
            }
            case 8 -> {
                float a = s.play(cur) * w;
                p.rotY(neck, 0.6f * a).rotY(head, 0.8f * a);
                p.rotX(head, (0.45f + Rigs.sin(time * 1.3f) * 0.12f) * a);
                wOpen += 0.15f * a;
                jaw += Math.max(0, Rigs.sin(time * 1.3f)) * 0.2f * a;
            }
            case 10, 22 -> {
                float a = s.play(cur) * w;
                p.rotX(body, 0.3f * a).move(body, 0, -1.2f * a, 0);
                p.rotX(legFL, -0.9f * a).rotX(legFR, -0.9f * a).rotX(footFL, 0.6f * a).rotX(footFR, 0.6f * a);
                p.rotX(legBL, -0.3f * a).rotX(legBR, -0.3f * a);
                p.rotX(neck, 0.25f * a).rotX(head, -0.2f * a);
                p.rotX(tail[0], 0.5f * a);
                for (int i = 0; i < tail.length; i++) {
                    p.rotY(tail[i], Rigs.sin(time * 0.7f - i * 0.6f) * 0.25f * a);
                }
                wOpen += 0.35f * a;
            }
            case 11 -> {
                float a = s.play(cur) * w;
                float sh = Rigs.sin(time * 2.6f) * a;
                p.rotZ(body, sh * 0.2f).rotZ(head, -sh * 0.35f);
                p.scale(neck, 1f + 0.08f * a);
                for (int i = 0; i < tail.length; i++) {
                    p.rotY(tail[i], sh * 0.25f);
                }
                wOpen += 0.3f * a;
                wBeat = Math.max(wBeat, 0.4f * a);
            }
            case 13 -> {
                float a = s.play(cur) * w;
                p.rotX(neck, 0.6f * a).rotX(head, (0.35f + Math.max(0, Rigs.sin(time * 1.2f)) * 0.2f) * a);
                jaw += Math.max(0, Rigs.sin(time * 1.2f)) * 0.45f * a;
            }
            case 14 -> {
                // Patte avant droite levée.
                p.rotX(legFR, -1.2f * pawA).rotX(lowFR, 0.5f * pawA).rotX(footFR, -0.3f * pawA);
                p.rotZ(head, -0.3f * pawA);
            }
            case 15 -> {
                float a = s.play(cur) * w;
                p.move(body, 0, -3.6f * a, 0);
                p.rotX(legFL, -1.2f * a).rotX(legFR, -1.2f * a).rotX(legBL, 0.9f * a).rotX(legBR, 0.9f * a);
                // A full 2π roll of the body over the action's eased progress.
                p.rotZ(body, Rigs.ease(s.actionT) * 6.2831855f);
            }
            case 16 -> {
                float a = s.play(cur) * w;
                // k reaches 1 once a is 0.4, so the body lies fully on its side for most of the
                // action.
                float k = Math.min(1f, a * 2.5f);
                p.move(body, 0, -3.6f * k, 0).rotZ(body, 1.45f * k);
                p.rotZ(legFL, -0.3f * k).rotZ(legFR, 0.3f * k).rotZ(legBL, -0.3f * k).rotZ(legBR, 0.3f * k);
                p.rotX(neck, 0.3f * k);
                wOpen += 0.35f * k;
                jaw += 0.3f * k;
            }
            case 17 -> {
                // An arc up to 8 units at actionT 0.5, with one full backward flip over the
                // action.
                float j = Rigs.sin(3.1415927f * s.actionT) * 8f;
                p.move(p.model.root(), 0, j * w, 0);
                p.rotX(body, -6.2831855f * Rigs.ease(s.actionT) * w);
                p.rotX(legFL, -0.7f * w).rotX(legFR, -0.7f * w).rotX(legBL, 0.7f * w).rotX(legBR, 0.7f * w);
                wOpen += 0.6f * w;
            }
            case 18 -> {
                jaw += (0.5f + Rigs.sin(time * 0.3f) * 0.1f) * sing;
                wOpen += 0.45f * sing;
                wRaise += 0.25f * sing;
                p.rotX(neck, -0.35f * sing).rotX(head, -0.4f * sing);
                for (Part[] tf : tufts) {
                    p.rotX(tf[0], -0.3f * sing);
                }
            }
            case 19 -> {
                float a = s.play(cur) * w;
                p.rotX(body, 0.15f * a).rotX(neck, 0.4f * a);
                p.rotX(legFL, (-0.5f + Rigs.sin(time * 1.6f) * 0.6f) * a).rotX(lowFL, Math.max(0, Rigs.sin(time * 1.6f)) * 0.8f * a);
                p.rotX(legFR, (-0.5f - Rigs.sin(time * 1.6f) * 0.6f) * a).rotX(lowFR, Math.max(0, -Rigs.sin(time * 1.6f)) * 0.8f * a);
                p.rotX(tail[0], 0.45f * a);
            }
            case 20 -> {
                float a = s.play(cur) * w;
                p.move(body, 0, -2.0f * a, 0).rotX(body, 0.08f * a);
                p.rotX(legFL, -0.5f * a).rotX(legFR, -0.5f * a).rotX(lowFL, 0.9f * a).rotX(lowFR, 0.9f * a);
                p.rotX(legBL, -0.5f * a).rotX(legBR, -0.5f * a).rotX(lowBL, 0.9f * a).rotX(lowBR, 0.9f * a);
                p.rotX(neck, 0.5f * a).rotX(head, 0.2f * a);
                for (Part[] tf : tufts) {
                    p.rotX(tf[0], 0.6f * a);
                }
                wHand += 0.25f * a;
                p.rotX(tail[0], -0.3f * a);
                for (int i = 0; i < tail.length; i++) {
                    p.rotY(tail[i], 0.3f * a);
                }
            }
            case 21 -> {
                float a = s.play(cur) * w;
                float hop = Math.abs(Rigs.sin(time * 0.5f));
                p.move(p.model.root(), 0, hop * 4f * a, 0);
                p.rotX(legFL, -0.8f * hop * a).rotX(legFR, -0.6f * (1f - hop) * a);
                wOpen += 1f * a;
                wBeat = Math.max(wBeat, 0.8f * a);
                jaw += 0.3f * a;
            }
            case 23 -> {
                float a = s.play(cur) * w;
                float beat = Rigs.sin(time * 0.45f);
                p.rotZ(body, beat * 0.2f * a).rotZ(head, -beat * 0.35f * a);
                p.move(body, 0, Math.abs(beat) * 1.4f * a, 0);
                p.rotX(legFL, Math.max(0, beat) * -0.8f * a).rotX(legFR, Math.max(0, -beat) * -0.8f * a);
                for (int i = 0; i < tail.length; i++) {
                    p.rotY(tail[i], beat * 0.3f * a);
                }
                wOpen += 0.4f * a;
                wRaise += 0.2f * a;
                jaw += 0.15f * a;
            }
            case 24 -> {
                float a = s.play(cur) * w;
                p.rotX(neck, -0.3f * a).rotX(head, 0.15f * a).scale(neck, 1f + 0.05f * a);
                for (Part[] tf : tufts) {
                    p.rotX(tf[0], 0.35f * a);
                }
                wOpen += 0.12f * a;
            }
            case 25 -> {
                // Not scaled by standW, so this mouth-open pose also plays while sitting or
                // flying.
                float a = s.play(cur);
                p.rotX(neck, -0.2f * a).rotX(head, -0.35f * a);
                jaw += 0.75f * a;
                wOpen += 0.2f * a;
            }
            case 26 -> {
                float u = s.actionT;
                // Timeline over u: rearing eases in during 0–0.25, holds, and eases out during
                // 0.85–1. The cry eases in during 0.30–0.40, holds to 0.80 and ends at 0.90. For
                // example, u = 0.35 gives full rear and a half-eased cry.
                float rear = u < 0.25f ? Rigs.ease(u / 0.25f) : u > 0.85f ? 1f - Rigs.ease((u - 0.85f) / 0.15f) : 1f;
                float cry = u < 0.30f ? 0f
                        : u < 0.40f ? Rigs.ease((u - 0.30f) / 0.10f)
                        : u < 0.80f ? 1f : 1f - Rigs.ease((u - 0.80f) / 0.10f);
                float th = 0.6f * rear * w;
                // The body is raised by whatever RigsFantastique.rearLift returns for legBL at
                // angle th.
                p.rotX(body, -th).move(body, 0, RigsFantastique.rearLift(legBL, th), 0);
                p.rotX(legBL, th).rotX(legBR, th).rotX(lowBL, 0.2f * rear * w).rotX(lowBR, 0.2f * rear * w);
                p.rotX(legFL, -0.6f * rear * w).rotX(legFR, -0.8f * rear * w);
                p.rotX(lowFL, 0.8f * rear * w).rotX(lowFR, 0.6f * rear * w);
                p.rotX(footFL, 0.5f * rear * w).rotX(footFR, 0.5f * rear * w);
                p.rotX(neck, (0.25f * rear - 0.15f * cry) * w).rotX(head, (-0.45f * cry + 0.2f * rear) * w);
                p.scale(neck, 1f + 0.08f * cry * w);
                for (Part[] tf : tufts) {
                    p.rotX(tf[0], -0.5f * cry * w);
                }
                p.rotX(tail[0], -0.3f * rear * w);
                wOpen += 1f * rear * w;
                wRaise += (0.5f * rear + 0.25f * cry) * w;
                // The wings beat only while u is between 0.32 and 0.70.
                wBeat = Math.max(wBeat, (u > 0.32f && u < 0.70f ? 0.55f : 0f) * w);
                jaw += 0.7f * cry * w;
            }
            case 28 -> {
                // Ramps in three times faster than play. The front lower legs alternate with
                // walkPhase, using -cos and cos.
                float a = Math.min(1f, s.play(cur) * 3f) * w;
                float step = Math.max(0, -Rigs.cos(s.walkPhase));
                p.move(body, 0, -1.3f * a, 0).rotX(neck, 0.35f * a).rotX(head, -0.3f * a);
                p.rotX(lowFL, (0.4f + 0.5f * step) * a).rotX(lowFR, (0.4f + 0.5f * Math.max(0, Rigs.cos(s.walkPhase))) * a);
                p.rotX(legBL, -0.35f * a).rotX(legBR, -0.35f * a);
                p.rotX(lowBL, 0.6f * a).rotX(lowBR, 0.6f * a);
                for (Part[] tf : tufts) {
                    p.rotX(tf[0], 0.3f * a);
                }
                p.rotX(tail[0], 0.2f * a);
            }
            default -> {
            }
        }

        // A full yaw turn of the whole model over the action's eased progress.
        if (cur == 4) {
            p.rotY(p.model.root(), Rigs.ease(s.actionT) * 6.2831855f);
        }
        // Action 5 uses Rigs.jump. Action 9 is an arc up to 5 units, peaking at actionT 0.5, that
        // also moves forward by 4 × actionT.
        float j = cur == 5 ? Rigs.jump(s, 6)
                : cur == 9 ? Rigs.sin(3.1415927f * s.actionT) * 5 : 0;
        if (j > 0) {
            p.move(p.model.root(), 0, j * w, cur == 9 ? s.actionT * 4 * w : 0);
            // Legs and wings are fully tucked and spread once the jump height reaches 3.
            float tuck = Rigs.clamp(j / 3f, 0, 1) * w;
            p.rotX(legFL, -0.7f * tuck).rotX(legFR, -0.7f * tuck).rotX(legBL, 0.7f * tuck).rotX(legBR, 0.7f * tuck);
            wOpen += 0.6f * tuck;
            wBeat = Math.max(wBeat, 0.5f * tuck);
            if (cur == 9) {
                // For action 9, the body pitch goes from +0.4 at the start to -0.4 at the end.
                p.rotX(body, (0.4f - 0.8f * s.actionT) * w);
            }
        }
        return jaw;
    }

    @Override
    public float height() {
        // Fixed value, the same for every coat and pose.
        return 20.5f;
    }

    @Override
    public float radius() {
        // Fixed value, the same for every coat and pose.
        return 8f;
    }

    @Override
    public float hover() {
        // Fixed value, the same for every coat and pose.
        return 0.6f;
    }
}

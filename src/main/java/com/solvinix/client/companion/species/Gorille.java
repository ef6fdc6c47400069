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
 * Gorille - a knuckle-walking gorilla with a saddle band over the back,
 * a bare face and chest, a banana prop for eating and a rear-up chest beat.
 */
public final class Gorille extends VanillaSpecies {

    /** A coat = fur, skin and saddle materials plus eye colours and the
     * optional saddle sparkle and firefly colours (0 = none). */
    public record Coat(Mat fur, Mat skin, Mat saddle, int iris, int glint,
                       int sparkle, int fireflies) {
    }

    public static final Coat ARGENT = new Coat(
        // dark fur
        Mat.fur("goFur", 0x141519, 0x1E2026, 0x2A2C34, 0x3C3F4A, 0x55586A),
        Mat.fur("goSkin", 0x1C1820, 0x2A2430, 0x3A3240, 0x4E4454, 0x6A5E6A),
        // silver saddle
        Mat.fur("goSilver", 0x5E626E, 0x868A96, 0xA8ACB6, 0xC6CAD2, 0xE2E4EA),
        0x6A4020, 0xE8E0D6, 0, 0);

    /** Snow coat - white fur, ice saddle, blue eyes and glitter. */
    public static final Coat NEIGE = new Coat(
        // frost-white fur
        Mat.fur("snowGoFur", 0x8E9AB0, 0xB4BED0, 0xD4DCE8, 0xEAF0F6, 0xFAFCFF),
        Mat.fur("snowGoSkin", 0x2E3648, 0x404A60, 0x56627C, 0x6E7C98,
            0x8A9CB8),
        // ice saddle
        Mat.fur("iceSaddle", 0x6A8AB0, 0x8EB0D2, 0xB0D0EE, 0xD0E8FF, 0xF0FAFF),
        // blue irises with a white gleam
        0x3AA0E0, 0xF0FAFF,
        // pale blue glitter and fireflies
        0xA0E8FF, 0xC8F0FF);

    /** The King - warm brown fur and a gold saddle with gold glitter. */
    public static final Coat ROI = new Coat(
        Mat.fur("kingFur", 0x4A2C0C, 0x6E4414, 0x94601E, 0xB8822C,
            0xD8A444),
        Mat.fur("kingSkin", 0x24160C, 0x342214, 0x48301E, 0x5E402A,
            0x765438),
        // gold saddle
        Mat.fur("kingGold", 0x8A5A14, 0xB8841E, 0xE0AE30, 0xFFD050,
            0xFFF0A0),
        0x30B060, 0xF4F0D8, 0xFFD050, 0xFFE080);

    public static final Map<String, Coat> COATS = Map.of(
        "gorille_argent", ARGENT,
        "gorille_neige", NEIGE,
        "gorille_roi", ROI);

    /** Named coat by id, else one derived from the palette, else ARGENT. */
    public static Coat coat(String id, int[] palette) {
        // Map.of maps throw on a null key, so a null id skips the lookup.
        Coat c = id == null ? null : COATS.get(id);
        if (c != null) {
            return c;
        }
        // Palette order is fur, skin, saddle, iris. The glint is fixed and there is no sparkle or
        // fireflies. Shorter palettes fall through to ARGENT.
        if (palette != null && palette.length >= 4) {
            return new Coat(
                Mat.derived("fur", Mat.Kind.FUR, palette[0]),
                Mat.derived("skin", Mat.Kind.FUR, palette[1]),
                Mat.derived("saddle", Mat.Kind.FUR, palette[2]),
                palette[3], 0xE8E0D6, 0, 0);
        }
        return ARGENT;
    }

    /** Banana - warm yellow. */
    private static final Mat BANANA = Mat.hard("banana",
        0x8A6A10, 0xC09A1C, 0xE8C430, 0xFFE060, 0xFFF4A8);

    /** Forward tilt of the body in degrees. */
    private static final float TILT = 28.0F;

    // --- parts -------------------------------------------------------
    private Part body, chest, neck, head, brow, jaw, flankP, banana;
    private Part armR, armL, foreR, foreL, handR, handL, legR, legL,
        kneeR, kneeL, footR, footL;
    private Part[] arms; // armL, armR
    private Part[] fores; // foreL, foreR
    private Part[] hands; // handL, handR
    private Part[] legs; // legL, legR

    private Eye eyeR, eyeL;

    // torso
    private Cube torso, withers, rump, belly, flank, mane, hairC, elbowTuft,
        thighFur;
    // head
    private Cube neckC, skull, crest, crest2, browC, nose, muzzle, jawC,
        ear;
    // limbs - right side stored, left mirrored
    private Cube upper, fore, foreFur, hand, knuckles;
    private Cube thigh, shin, foot, toe;
    // banana segments
    private Cube ban1, ban2, ban3;

    public Gorille() {
        super("gorille");
    }

    @Override
    protected void define(CompanionModel m) {
        Part root = m.root();

        // -- body: torso tilted by TILT degrees --------------------------
        body = root.child("body", 0.0F, 26.0F, -8.0F)
            .rot(-TILT, 0.0F, 0.0F);
        chest = body.child("chest", 0.0F, 0.0F, 0.0F);
        torso = chest.cube("torso", -10.0F, -8.0F, -4.0F, 20.0F, 18.0F, 26.0F);
        // raised back over the shoulders
        withers = chest.cube("withers", -8.0F, 10.0F, 8.0F, 16.0F, 4.0F, 14.0F)
            .hide(Face.BOTTOM);
        // rump plate at the rear of the torso
        rump = chest.cube("rump", -9.0F, -6.0F, -6.0F, 18.0F, 14.0F, 2.0F)
            .hide(Face.FRONT);
        // belly hanging below the torso
        belly = chest.cube("belly", -8.0F, -10.0F, 2.0F, 16.0F, 2.0F, 16.0F)
            .hide(Face.TOP);
        // flank fur: side faces only
        flankP = chest.child("flankFur", 0.0F, 0.0F, 0.0F).detail(0.5F);
        // The flank is 21 wide against the torso's 20, so it sits 0.5 outside each side.
        flank = flankP.cube("flank", -10.5F, -10.0F, -2.0F, 21.0F, 8.0F, 18.0F)
            .only(Face.LEFT, Face.RIGHT);
        // fur at the shoulders
        mane = flankP.cube("mane", -8.5F, 9.0F, 9.0F, 17.0F, 5.0F, 12.0F)
            .only(Face.LEFT, Face.RIGHT);

        // -- neck ---------------------------------------------------------
        // counter-rotated to undo the body tilt
        neck = body.child("neck", 0.0F, 6.0F, 23.0F).rot(TILT, 0.0F, 0.0F);
        neckC = neck.cube("neck", -6.0F, -6.0F, -5.0F, 12.0F, 9.0F, 9.0F)
            .hide(Face.BACK);
        // equipment straps
        gear(neck, 6.0F, -5.0F, -5.0F, 4.0F, 2, false);
        // scarf around the neck
        scarf(neck, 6.0F, -3.0F, -5.0F, 4.0F);

        // -- head with crest + face ---------------------------------------
        head = neck.child("head", 0.0F, 2.0F, 2.0F);
        skull = head.cube("skull", -7.0F, -2.0F, -5.0F, 14.0F, 13.0F, 11.0F);
        // two-layer crest on top of the skull
        crest = head.cube("crest", -5.0F, 11.0F, -4.0F, 10.0F, 2.0F, 8.0F)
            .hide(Face.BOTTOM);
        crest2 = head.child("crestTip", 0.0F, 0.0F, 0.0F).detail(0.5F)
            .cube("crest2", -3.0F, 13.0F, -4.0F, 6.0F, 2.0F, 5.0F)
            .hide(Face.BOTTOM);
        // heavy brow ridge (pivots with browUp)
        brow = head.child("brow", 0.0F, 7.0F, 6.0F);
        browC = brow.cube("brow", -7.0F, -1.0F, 0.0F, 14.0F, 2.0F, 2.0F)
            .hide(Face.BACK);
        // flat nose and muzzle in front of the face
        nose = head.cube("nose", -3.0F, 2.0F, 6.0F, 6.0F, 3.0F, 2.0F)
            .hide(Face.BACK);
        muzzle = head.cube("muzzle", -5.0F, -2.0F, 6.0F, 10.0F, 4.0F, 4.0F)
            .hide(Face.BACK);
        // hinged jaw
        jaw = head.child("jaw", 0.0F, -2.0F, 6.0F);
        jawC = jaw.cube("jaw", -4.0F, -3.0F, 0.0F, 8.0F, 3.0F, 3.0F);
        // head fur on the sides and back
        hairC = head.child("headFur", 0.0F, 0.0F, 0.0F).detail(0.5F)
            .cube("headFur", -7.5F, 0.0F, -5.5F, 15.0F, 10.0F, 4.0F)
            .only(Face.LEFT, Face.RIGHT, Face.BACK);
        // small ears, left one mirrored
        Part ears = head.child("ears", 0.0F, 0.0F, 0.0F).detail(0.5F);
        ear = ears.cube("ear", -8.0F, 4.0F, -1.0F, 1.0F, 3.0F, 2.0F)
            .hide(Face.LEFT);
        // The right ear spans x -8..-7. The mirror passes the new min corner, so the left ear
        // spans 7..8.
        ears.mirror(ear, 7.0F, 4.0F, -1.0F);
        eyeR = eye(head, "eyeR", -5.0F, 6.0F, 2.0F, 2.0F, 6.0F,
            -4.0F, 5.0F, -1, 0);
        eyeL = eye(head, "eyeL", 3.0F, 6.0F, 2.0F, 2.0F, 6.0F,
            3.0F, 5.0F, 0, 1);

        // -- right arm: long, ending in knuckles -------------------------
        armR = body.child("armR", -13.5F, 3.4F, 17.0F).rot(TILT, 0.0F, 0.0F);
        upper = armR.cube("upper", -4.5F, -16.0F, -4.5F, 9.0F, 18.0F, 9.0F);
        // elbow tuft
        elbowTuft = armR.child("elbowTuftR", 0.0F, 0.0F, 0.0F).detail()
            .cube("elbowTuft", -4.0F, -18.0F, -5.5F, 8.0F, 8.0F, 1.0F)
            .only(Face.BACK, Face.LEFT, Face.RIGHT);
        // Each joint pivot sits at the lower end of its parent cube: the upper arm runs y -16..2,
        // and the forearm is 15 long.
        foreR = armR.child("foreR", 0.0F, -16.0F, 0.0F);
        fore = foreR.cube("fore", -4.0F, -15.0F, -4.0F, 8.0F, 15.0F, 8.0F)
            .hide(Face.TOP);
        // forearm fur around the sides
        foreFur = foreR.child("foreFurR", 0.0F, 0.0F, 0.0F).detail(0.5F)
            .cube("foreFur", -4.5F, -15.0F, -4.5F, 9.0F, 15.0F, 9.0F)
            .only(Face.LEFT, Face.RIGHT, Face.BACK, Face.FRONT);
        handR = foreR.child("handR", 0.0F, -15.0F, 0.0F);
        hand = handR.cube("hand", -4.0F, -6.0F, -3.5F, 8.0F, 6.0F, 7.0F);
        knuckles = handR.cube("knuckles", -4.0F, -6.0F, 3.5F, 8.0F, 3.0F, 3.0F)
            .hide(Face.BACK);

        // -- left arm: mirrored ------------------------------------------
        armL = body.child("armL", 13.5F, 3.4F, 17.0F).rot(TILT, 0.0F, 0.0F);
        armL.mirror(upper, -4.5F, -16.0F, -4.5F);
        armL.child("elbowTuftL", 0.0F, 0.0F, 0.0F).detail()
            .mirror(elbowTuft, -4.0F, -18.0F, -5.5F);
        foreL = armL.child("foreL", 0.0F, -16.0F, 0.0F);
        foreL.mirror(fore, -4.0F, -15.0F, -4.0F);
        foreL.child("foreFurL", 0.0F, 0.0F, 0.0F).detail(0.5F)
            .mirror(foreFur, -4.5F, -15.0F, -4.5F);
        handL = foreL.child("handL", 0.0F, -15.0F, 0.0F);
        handL.mirror(hand, -4.0F, -6.0F, -3.5F);
        handL.mirror(knuckles, -4.0F, -6.0F, 3.5F);

        // banana in the right hand, hidden until eating: a straight stem
        // then two bent segments for the curved tip
        banana = handR.child("banana", 0.0F, -3.0F, 6.0F)
            .rot(-20.0F, 0.0F, 0.0F).hidden();
        // straight stem
        ban1 = banana.cube("ban1", -1.0F, -1.0F, 0.0F, 2.0F, 2.0F, 3.0F);
        // bent joints
        Part b2 = banana.child("ban2", 0.0F, 0.0F, 3.0F)
            .rot(-24.0F, 0.0F, 0.0F);
        ban2 = b2.cube("ban2", -1.0F, -1.0F, 0.0F, 2.0F, 2.0F, 3.0F);
        Part b3 = b2.child("ban3", 0.0F, 0.0F, 3.0F)
            .rot(-24.0F, 0.0F, 0.0F);
        ban3 = b3.cube("ban3", -0.5F, -0.5F, 0.0F, 1.0F, 1.0F, 2.0F);

        // -- legs: thigh, knee, foot --------------------------------------
        legR = body.child("legR", -6.5F, -3.0F, 1.0F).rot(8.0F, 0.0F, 0.0F);
        thigh = legR.cube("thigh", -4.5F, -12.0F, -5.0F, 9.0F, 15.0F, 10.0F)
            .hide(Face.TOP);
        // thigh fur
        thighFur = legR.child("thighFurR", 0.0F, 0.0F, 0.0F).detail(0.5F)
            .cube("thighFur", -5.0F, -11.0F, -5.5F, 10.0F, 10.0F, 9.0F)
            .only(Face.LEFT, Face.RIGHT, Face.BACK);
        kneeR = legR.child("kneeR", 0.0F, -12.0F, 0.0F).rot(40.0F, 0.0F, 0.0F);
        shin = kneeR.cube("shin", -4.0F, -10.0F, -4.0F, 8.0F, 10.0F, 8.0F)
            .hide(Face.TOP);
        footR = kneeR.child("footR", 0.0F, -10.0F, 0.0F).rot(-20.0F, 0.0F, 0.0F);
        foot = footR.cube("foot", -4.5F, -3.0F, -4.0F, 9.0F, 3.0F, 12.0F);
        // The foot spans x -4.5..4.5, so the toe sits against its outer side at 4.5..6.5.
        toe = footR.child("toeR", 0.0F, 0.0F, 0.0F).detail()
            .cube("toe", 4.5F, -2.0F, 3.0F, 2.0F, 2.0F, 4.0F).hide(Face.RIGHT);

        legL = body.child("legL", 6.5F, -3.0F, 1.0F).rot(8.0F, 0.0F, 0.0F);
        legL.mirror(thigh, -4.5F, -12.0F, -5.0F);
        legL.child("thighFurL", 0.0F, 0.0F, 0.0F).detail(0.5F)
            .mirror(thighFur, -5.0F, -11.0F, -5.5F);
        kneeL = legL.child("kneeL", 0.0F, -12.0F, 0.0F).rot(40.0F, 0.0F, 0.0F);
        kneeL.mirror(shin, -4.0F, -10.0F, -4.0F);
        footL = kneeL.child("footL", 0.0F, -10.0F, 0.0F).rot(-20.0F, 0.0F, 0.0F);
        footL.mirror(foot, -4.5F, -3.0F, -4.0F);
        // The right toe's x range 4.5..6.5 mirrors to -6.5..-4.5, so the new min corner is passed.
        footL.child("toeL", 0.0F, 0.0F, 0.0F).detail()
            .mirror(toe, -6.5F, -2.0F, 3.0F);

        // Left comes first, then right. The loops apply the same value to both sides.
        arms = new Part[] { armL, armR };
        fores = new Part[] { foreL, foreR };
        hands = new Part[] { handL, handR };
        legs = new Part[] { legL, legR };
    }

    // --- coat --------------------------------------------------------

    @Override
    protected void paintCoat(Painter p, PixelPainter x, String companionId) {
        Coat c = coat(companionId, p.look.palette());
        Mat fur = c.fur;
        Mat sk = c.skin;

        // torso: bare chest skin on the front, saddle band on the back
        p.fill(torso, t -> {
            if (t.face == Face.FRONT) {
                // The torso front spans x -10..10, so the bare chest is x -8..8 above ly -3 with a
                // fur border. The skin is one tone darker below ly 6.
                if (t.ly <= -3.0F || Math.abs(t.lx) >= 8.0F) {
                    return x.c(fur, t); // fur around the bare chest
                }
                return skin(x, c, t, t.ly > 6.0F ? 0 : -1);
            }
            if (t.face == Face.BOTTOM) {
                return x.c(fur, t, -1);
            }
            // TOP, BACK and the sides take the saddle band where saddle() returns nonzero, and fur
            // elsewhere.
            int sd = saddle(t);
            return sd > 0 ? saddleC(x, c, t, sd) : x.c(fur, t);
        });
        // back, then the rump - the rump carries the saddle band too
        p.fill(withers, t -> x.c(fur, t, t.face == Face.TOP ? 0 : lock(t)));
        p.fill(rump, t -> {
            int sd = saddle(t);
            // Rows above j 9 of the rump are one tone darker.
            return sd > 0 ? saddleC(x, c, t, sd)
                : x.c(fur, t, t.j > 9 ? -1 : 0);
        });
        p.fill(belly, t -> x.c(fur, t, -1));
        // flanks, mane, head fur, tufts: jagged fur
        p.fill(flank, t -> {
            x.jag(t, 2);
            // Rows above j 4 of the flank are darker by one more tone on top of the locks.
            return x.c(fur, t, lock(t) - (t.j > 4 ? 1 : 0));
        });
        p.fill(mane, t -> {
            x.jag(t, 2);
            return x.c(fur, t, lock(t));
        });
        p.fill(hairC, t -> {
            x.jag(t, 2);
            return x.c(fur, t, lock(t));
        });
        p.fill(elbowTuft, t -> {
            x.jag(t, 3);
            return x.c(fur, t, lock(t) - 1);
        });
        p.fill(thighFur, t -> {
            x.jag(t, 2);
            return x.c(fur, t, lock(t));
        });

        p.fill(neckC, t -> x.c(fur, t, -1));

        // skull: bare face on the front, fur around
        p.fill(skull, t -> {
            // Only the front skull face has a bare patch, rows from j 3 and columns 1..12. Columns
            // 0 and 13 of the 14 stay fur.
            if (t.face == Face.FRONT && t.j >= 3 && t.i >= 1 && t.i <= 12) {
                return skin(x, c, t, 0);
            }
            if (t.face == Face.BOTTOM) {
                return x.c(fur, t, -1);
            }
            return x.c(fur, t);
        });

        // crest
        p.fill(crest, t -> x.c(fur, t, t.face == Face.TOP ? 0 : lock(t)));
        p.fill(crest2, t -> x.c(fur, t));

        // brow
        p.fill(browC, t -> {
            if (t.face == Face.TOP) {
                return x.c(fur, t);
            }
            if (t.face == Face.BOTTOM) {
                return sk.tone(0);
            }
            return skin(x, c, t, t.face == Face.FRONT && t.j == 0 ? 1 : 0);
        });

        // nose with nostrils, seen from the front
        p.fill(nose, t -> skin(x, c, t, t.face == Face.TOP ? 1 : 0));
        Map<Character, Integer> np = PixelPainter.pal(
            'h', sk.tone(4), 'd', 0x0A080C, 'n', sk.tone(0));
        // Each stamp matches its face size: the nose front is 6x3, and the nose bottom below is
        // 6x2.
        x.stamp(nose, Face.FRONT, 0, 0, new String[] {
            "..hh..",
            ".d..d.",
            "dd..dd" }, np);
        // nostrils from below
        x.stamp(nose, Face.BOTTOM, 0, 0, new String[] {
            ".d..d.",
            "......" }, np);

        // muzzle
        p.fill(muzzle, t -> skin(x, c, t, t.face == Face.TOP ? 1 : 0));
        // wide, low mouth
        x.stamp(muzzle, Face.FRONT, 0, 0, new String[] {
            "..........",
            "..........",
            "..........",
            ".mmmmmmmm." }, PixelPainter.pal('m', sk.tone(0)));
        p.fill(jawC, t -> skin(x, c, t, -1));

        // ears: skin with a dark inner mark
        p.fill(ear, t -> skin(x, c, t, 0));
        x.stamp(ear, Face.RIGHT, 0, 1,
            new String[] { "d." }, PixelPainter.pal('d', sk.tone(0)));

        // arms/legs: fur with hashed darker locks
        p.fill(upper, t -> x.c(fur, t, t.face == Face.TOP ? 0 : lock(t)));
        p.fill(fore, t -> x.c(fur, t, lock(t)));
        p.fill(foreFur, t -> {
            x.jag(t, 3);
            return x.c(fur, t, lock(t));
        });
        // fur on top of the hand and at the wrist, skin below
        p.fill(hand, t -> (t.face == Face.TOP || t.j < 2)
            ? x.c(fur, t, -1) : skin(x, c, t, 0));
        // bare knuckle pad
        p.fill(knuckles, t -> skin(x, c, t, t.face == Face.BOTTOM ? 1 : 0));
        Map<Character, Integer> fp = PixelPainter.pal(
            'd', sk.tone(0), 'h', sk.tone(4));
        // finger lines
        x.stamp(knuckles, Face.FRONT, 0, 0, new String[] {
            "h.h.h.h.",
            ".d.d.d..",
            ".d.d.d.." }, fp);
        x.stamp(knuckles, Face.TOP, 0, 0, new String[] {
            ".d.d.d..",
            ".d.d.d..",
            ".d.d.d.." }, fp);
        // The hand side is 7 deep, and the mark goes two rows down from row 3.
        x.stamp(hand, Face.LEFT, 0, 3,
            new String[] { ".......", "....dd." }, fp);

        p.fill(thigh, t -> x.c(fur, t, lock(t)));
        p.fill(shin, t -> x.c(fur, t, lock(t) - 1));
        // feet: fur on the rear part of the top, skin elsewhere
        p.fill(foot, t -> (t.face == Face.TOP && t.j < 5)
            ? x.c(fur, t, -1)
            : skin(x, c, t, t.face == Face.BOTTOM ? -1 : 0));
        x.stamp(foot, Face.FRONT, 0, 0, new String[] {
            "h.h.h.h..",
            ".d.d.d.d.",
            "........." }, fp);
        // The foot top is 12 deep. Starting at row 9, the three rows cover rows 9..11.
        x.stamp(foot, Face.TOP, 0, 9, new String[] {
            ".d.d.d.d.",
            ".d.d.d.d.",
            "........." }, fp);
        p.fill(toe, t -> skin(x, c, t, 0));

        // banana: dark stem end and dark tip
        p.fill(ban1, t -> t.face == Face.BACK
            ? 0x5A3A12 : x.flat(BANANA, t, 0, 1.5F));
        p.fill(ban2, t -> x.flat(BANANA, t, 0, 1.5F));
        // ban3 is 2 long, so its far half is the dark tip.
        p.fill(ban3, t -> t.lz > 1.0F
            ? 0x4A2E10 : x.flat(BANANA, t, 0, 1.5F));

        // eyes
        for (Eye e : new Eye[] { eyeR, eyeL }) {
            // top row of the front = dark lid line, rest skin
            p.fill(e.upperCube, t -> (t.face == Face.FRONT
                && t.j == (int) Math.ceil(t.fh) - 1) ? sk.tone(0)
                : skin(x, c, t, 0));
            p.fill(e.lowerCube, t -> skin(x, c, t, 0));
            // pupil: the coat's iris darkened
            p.fill(e.pupilCube, t -> Col.shade(c.iris, 0.4F));
        }
        // painted eyes on the face
        Map<Character, Integer> pal = PixelPainter.pal(
            's', sk.tone(1), 'G', c.glint,
            'E', c.iris, 'e', Col.shade(c.iris, 0.7F));
        // The 14-wide pattern spans the whole skull front, starting at row 5.
        x.stamp(skull, Face.FRONT, 0, 5, new String[] {
            ".sGEs....sEGs.",
            ".sEes....seEs.",
            "..ss......ss.." }, pal);
    }

    /** Flat skin shade at a fixed strength. */
    private static int skin(PixelPainter x, Coat c, Texel t, int shift) {
        return x.flat(c.skin, t, shift, 2.0F);
    }

    /** Darker fur lock on a hashed quarter of the column pairs. */
    private static int lock(Texel t) {
        // i >> 1 pairs adjacent columns, so each lock is two texels wide. The fixed row argument
        // means a lock runs the full height of its column. Keeping one hash value in four gives
        // about a quarter darker.
        return (SkinNoise.hash(t.i >> 1, 5, 1547) & 3) == 0 ? -1 : 0;
    }

    /** Saddle band over the back with a jittered edge:
     * 0 none / 1 edge / 2 inner. */
    private static int saddle(Texel t) {
        // The jitter is keyed on the column for the top face and on the depth position for the
        // sides and back, so the band edge wobbles along its length. The remainder of 3 shifts the
        // edge by whole units.
        int jit = SkinNoise.hash(t.face == Face.TOP ? t.i : (int) Math.floor(t.lz), 7, 1453) % 3;
        float d;
        if (t.face == Face.TOP) {
            // Example: jit 1, lz 10 gives d = 3 (inner). lz 12.5 gives 0.5 (edge). lz 13.5 gives
            // -0.5 (no band).
            d = 12.0F + jit - t.lz; // the back, up to the rump
        } else if (t.face == Face.BACK) {
            d = t.ly - jit; // the rump face carries it around
        } else if (t.face == Face.LEFT || t.face == Face.RIGHT) {
            // Both limits must hold: above ly = 3 + jit and in front of lz = 11 + jit. For example
            // ly 5, lz 4, jit 0 gives min(2, 7) = 2, which is inner.
            d = Math.min(t.ly - 3.0F - jit, 11.0F + jit - t.lz); // flanks
        } else {
            // FRONT and BOTTOM never carry the band. The torso fill handles those two faces before
            // it calls this.
            return 0;
        }
        if (d <= 0.0F) {
            return 0;
        }
        // edge first, then the inner band
        return d < 1.5F ? 1 : 2;
    }

    /**
     * Edge: saddle colour two tones darker. Inner: saddle colour, with
     * glowing sparkle flecks when the coat has a sparkle colour.
     */
    private static int saddleC(PixelPainter x, Coat c, Texel t, int level) {
        if (level == 1) {
            return x.c(c.saddle, t, -2);
        }
        // About one inner texel in seven, picked by its u/v position, becomes a sparkle. This also
        // writes glow into the texel as a side effect. Coats with sparkle 0 never glow.
        if (c.sparkle != 0
            && SkinNoise.hash(t.u, t.v, 1306) % 7 == 0) {
            t.glow = c.sparkle;
            t.glowA = 0.8F;
            return c.saddle.tone(4);
        }
        return x.c(c.saddle, t);
    }

    @Override
    public int fireflyColor(String companionId) {
        // per-coat firefly colour, 0 when the coat has none
        Coat c = companionId == null ? null : COATS.get(companionId);
        return c == null ? 0 : c.fireflies;
    }

    // --- animation ---------------------------------------------------

    /** Blink/squint scratch filled by {@link #expression}. */
    private final float[] lids = new float[2];

    @Override
    public void animate(Pose p, AnimState s) {
        float t = s.time;
        boolean d = s.detail;
        // cur stays 0 without detail, so the action switch, the eye overrides and the action-24
        // gaze never fire in that mode.
        int cur = d ? s.current() : 0;

        // sleep weight: the sleep state or action 27
        float sleepW = Math.max(Rigs.ease(s.sleep),
            d ? Math.min(1.0F, s.play(27) * 3.0F) : 0.0F);
        float awake = 1.0F - sleepW;
        // seated actions feed the sit weight
        float pawA = d ? Math.min(1.0F, s.play(14) * 2.0F) : 0.0F;
        float sing = d ? Math.min(1.0F, s.play(18) * 2.0F) : 0.0F;
        float eat = d ? Math.min(1.0F, s.play(13) * 2.5F) : 0.0F;
        float groom = d ? Math.min(1.0F, s.play(8) * 2.5F) : 0.0F;
        // Multiplying by awake makes sleep override sitting. That keeps sitW + sleepW at or below
        // 1 when sleepW is in range.
        float sitW = Math.max(Math.max(
            Rigs.ease(s.sit), Math.max(pawA, sing)), Math.max(eat, groom))
            * awake;
        // rear-up weight from actions 26 and 21
        float rear = d ? Math.max(Rigs.ease(Math.min(1.0F, s.play(26) * 3.0F)), 0.6F * s.play(21)) : 0.0F;
        // Sitting and sleep both suppress the rear-up.
        rear *= awake * (1.0F - sitW);

        // The clamp keeps stand in 0..1 if the eased weights overshoot.
        float stand = Rigs.clamp(1.0F - sitW - sleepW, 0.0F, 1.0F);
        // the 4-legged weight: gone when up on the hind legs
        float four = stand * (1.0F - rear);
        float speed = s.walkSpeed * four;
        float surge = s.spring[3];

        float walk = Rigs.clamp(speed, 0.0F, 1.6F);
        // run is 0 at walkSpeed 1.2 and 1 at 1.7; walkSpeed 1.45 gives 0.5.
        float run = Rigs.clamp((s.walkSpeed - 1.2F) / 0.5F, 0.0F, 1.0F) * four;

        // standing-only weights
        float happy = s.happy * stand;
        float sway = s.spring[0];
        float bob = s.spring[2];

        float ph = s.walkPhase;
        // walk: arms opposed, legs a quarter cycle off; running pulls
        // both pairs towards a gallop
        float aL = ph;
        // At run 0 the arms are half a cycle apart and each leg trails by a quarter. At run 1 the
        // arms are 0.5 rad apart and the legs are a half cycle behind them, 0.5 apart, giving a
        // gallop.
        float aR = Rigs.lerp(ph + 3.1415927F, ph + 0.5F, run);
        float lL = Rigs.lerp(ph + 1.5707964F, ph + 3.1415927F, run);
        float lR = Rigs.lerp(ph + 4.712389F, ph + 3.1415927F + 0.5F, run);

        armStep(p, armL, foreL, handL, aL, walk);
        armStep(p, armR, foreR, handR, aR, walk);
        legStep(p, legL, kneeL, footL, lL, walk);
        legStep(p, legR, kneeR, footR, lR, walk);

        // walking gait
        float amb = Rigs.clamp(speed, 0.0F, 1.0F);
        p.move(body, 0.0F, Rigs.strideBob(ph, speed, 0.7F) - run * 0.5F, 0.0F);
        p.rotZ(body, Rigs.sin(ph) * 0.06F * amb
            - Rigs.clamp(s.turn * 1.4F, -0.12F, 0.12F) * four);
        // yaw sway while walking, not when running
        p.rotY(body, Rigs.sin(ph) * 0.06F * amb * (1.0F - run));
        p.rotX(body, -Rigs.sin(ph * 2.0F) * 0.07F * run
            + Rigs.clamp(-s.vy * 1.0F, -0.2F, 0.2F) * four);
        p.rotX(neck, Rigs.sin(ph * 2.0F + 0.5F) * 0.03F * amb);
        // flank fur bounces with the spring and the stride
        p.rotX(flankP, Rigs.clamp(bob * 0.05F
            + Rigs.sin(ph * 2.0F) * 0.02F * amb, -0.08F, 0.08F));

        if (!s.onGround) {
            // airborne tuck
            float tuck = Rigs.clamp(Math.abs(s.vy) * 4.0F, 0.0F, 1.0F) * four;
            for (Part a : arms) {
                p.rotX(a, -0.35F * tuck);
            }
            for (Part l : legs) {
                p.rotX(l, 0.3F * tuck);
            }
        }
        // landing squash
        if (s.landing > 0.0F) {
            float l = s.landing * stand;
            // Width and depth grow by half of the height loss. At full landing the body is 5%
            // shorter and 2.5% wider each way.
            p.scale(body, 1.0F + 0.025F * l, 1.0F - 0.05F * l, 1.0F + 0.025F * l);
        }

        // breathing
        Rigs.breatheBlend(p, chest, t, 0.07F, 0.014F, 0.045F, 0.026F, sleepW);

        // head look, faded out while asleep
        float hy = Rigs.clamp(s.headYaw, -1.2F, 1.2F) * awake;
        float hp = Rigs.clamp(s.headPitch, -0.7F, 0.8F) * awake;
        p.rotY(neck, hy * 0.3F);
        p.rotY(head, hy * 0.55F);
        p.rotX(head, hp * 0.55F);
        // curious head tilt while standing
        p.rotZ(head, (d ? Rigs.curiousTilt(t, s.seed) * 0.7F : 0.0F) * stand);
        // happy lifts the head
        p.rotX(head, rad(-6.0F) * happy);

        // base jaw and brow; actions add to these before they are applied
        float jawOpen = happy * (0.08F + 0.04F * Rigs.sin(t * 0.5F)) + run * 0.1F;
        float browUp = 0.35F * happy + (d ? Rigs.pulse(t, s.seed, 41, 230.0F, 30.0F) * 0.5F * awake : 0.0F);

        // ---- pose layers ----
        if (sitW > 0.001F) {
            // seated actions take over the right arm, so the thinking pose
            // fades out while they play
            sitLayer(p, sitW, sitW * (1.0F - Math.max(Math.max(pawA, sing), Math.max(eat, groom))));
        }
        if (sleepW > 0.001F) {
            sleepLayer(p, sleepW);
        }
        if (rear > 0.001F) {
            rearLayer(p, rear);
        }

        // io is a reused scratch array, so no array is allocated per frame. The actions add to jaw
        // and brow, and both are written exactly once below.
        if (d) {
            float[] o = io;
            o[0] = jawOpen;
            o[1] = browUp;
            actions(p, s, cur, stand, sitW, rear, pawA, sing, eat, groom, o);
            jawOpen = o[0];
            browUp = o[1];
        }

        // browUp is clamped to +-0.6 and then both tilts and raises the ridge. At 0.6 that is
        // -0.21 rad and +0.3 units.
        p.rotX(jaw, Rigs.clamp(jawOpen, 0.0F, 0.8F));
        p.rotX(brow, -Rigs.clamp(browUp, -0.6F, 0.6F) * 0.35F);
        p.move(brow, 0.0F, Rigs.clamp(browUp, -0.6F, 0.6F) * 0.5F, 0.0F);

        // banana only shows while eating
        p.show(banana, eat > 0.3F);

        expression(s, lids);
        float blink = lids[0];
        float squint = lids[1];
        // action overrides of the expression
        if (cur == 12 || cur == 25 || cur == 27 || cur == 16) {
            blink = 1.0F;
        }
        if (eat > 0.5F || groom > 0.5F) {
            squint = Math.max(squint, 0.5F);
        }
        if (cur == 18) {
            blink = Math.max(blink, 0.6F);
        }
        // This check runs last, so a wide stare also clears any squint left from a fading eat or
        // groom weight.
        if (cur == 24 || cur == 26) {
            squint = 0.0F;
            blink = 0.0F; // eyes held wide open
        }
        // action 24: pupils centred
        int g = cur == 24 ? 0 : gaze(s);
        poseEye(p, eyeR, blink, squint, g);
        poseEye(p, eyeL, blink, squint, g);

        // gear follows the sit/rear pose
        poseGear(p, s, Math.max(sitW, rear), 0.0F);
    }

    private final float[] io = new float[2];

    /** Knuckle-walk arm step: swing plus a lift that folds the forearm
     * and counter-rotates the hand. */
    private static void armStep(Pose p, Part arm, Part fore, Part hand,
                                float phase, float amt) {
        // Below the threshold the limb is left untouched, so standing, sitting and action poses
        // are not disturbed.
        if (amt <= 0.001F) {
            return;
        }
        float swing = Rigs.sin(phase) * 0.36F * amt;
        // lift is nonzero only for the half cycle where cos is negative and peaks at phase pi.
        // There the swing is 0, the arm lifts by -0.12, the forearm folds by 0.45 and the hand by
        // -0.33, each times amt.
        float lift = Math.max(0.0F, -Rigs.cos(phase)) * amt;
        p.rotX(arm, swing - 0.12F * lift);
        p.rotX(fore, 0.45F * lift);
        // The hand takes the opposite of the swing, so the knuckles meet the ground at the same
        // angle through the stride.
        p.rotX(hand, -swing - 0.33F * lift);
    }

    /** Leg step - swing plus a lift, scaled by the walk weight. */
    private static void legStep(Pose p, Part leg, Part knee, Part foot,
                                float phase, float amt) {
        if (amt <= 0.001F) {
            return;
        }
        float swing = Rigs.sin(phase) * 0.4F * amt;
        float lift = Math.max(0.0F, -Rigs.cos(phase)) * amt;
        p.rotX(leg, swing - 0.2F * lift);
        p.rotX(knee, 0.50F * lift);
        p.rotX(foot, -swing - 0.30F * lift);
    }

    // ---- reusable poses ----------------------------------------------

    private void rearLayer(Pose p, float w) {
        // rear up: tip the body back over the legs
        float a = rad(54.0F) * w;
        p.rotX(body, -a).move(body, 0.0F, 1.5F * w, 0.0F);
        for (Part l : legs) {
            // Adding a cancels the backward body tip, and the extra 12 degrees sets the legs
            // slightly forward under the raised body.
            p.rotX(l, a + rad(12.0F) * w); // legs stay under the body
        }
        p.rotX(kneeR, rad(-24.0F) * w).rotX(kneeL, rad(-24.0F) * w)
            .rotX(footR, rad(12.0F) * w).rotX(footL, rad(12.0F) * w);
        for (Part ar : arms) {
            p.rotX(ar, a); // arms counter the body tilt
        }
        p.rotX(neck, a * 0.9F); // keeps the head near level
    }

    private void sitLayer(Pose p, float w, float think) {
        // SIT: body tips back and drops onto folded legs
        float a = rad(56.0F) * w;
        p.rotX(body, -a).move(body, 0.0F, -14.0F * w, -1.0F * w);
        for (Part l : legs) {
            p.rotX(l, rad(-8.0F) * w);
        }
        p.rotZ(legR, rad(-10.0F) * w);
        p.rotZ(legL, rad(10.0F) * w);
        p.rotX(kneeR, rad(30.0F) * w).rotX(kneeL, rad(30.0F) * w);
        p.rotX(footR, rad(20.0F) * w).rotX(footL, rad(20.0F) * w);
        // neck counters the body tilt so the head stays up
        p.rotX(neck, a * 0.85F + rad(10.0F) * w);
        p.rotZ(head, rad(8.0F) * w);
        // resting left arm
        p.rotX(armL, a - rad(40.0F) * w);
        p.rotZ(armL, rad(4.0F) * w);
        p.rotX(foreL, rad(-36.0F) * w); // forearm folds
        p.rotZ(foreL, rad(-20.0F) * w);
        // right arm: resting fold, blended by think into a fold that
        // brings the hand up under the chin
        float th = think;
        p.rotX(armR, a - rad(40.0F) * w
            - rad(8.0F) * th); // rest + shoulder up to the chin
        p.rotZ(armR, rad(-4.0F) * w
            + rad(12.0F) * th);
        p.rotX(foreR, rad(-36.0F) * w
            - rad(102.0F) * th); // rest fold -> chin fold
        // The resting fold mirrors the left forearm's -20 degrees. At think = w the terms sum to
        // 10 degrees times w.
        p.rotZ(foreR, rad(20.0F) * (w - th)
            + rad(10.0F) * th);
        p.rotX(handR, rad(50.0F) * th); // wrist curls under the chin
    }

    private void sleepLayer(Pose p, float w) {
        // SLEEP: body lowered and curled, limbs folded in
        p.rotX(body, rad(28.0F) * w).move(body, 0.0F, -14.0F * w, 0.0F);
        for (Part ar : arms) {
            p.rotX(ar, rad(-110.0F) * w); // arms fold in
        }
        p.rotZ(armR, rad(18.0F) * w);
        p.rotZ(armL, rad(-18.0F) * w);
        p.rotX(foreR, rad(-20.0F) * w).rotX(foreL, rad(-20.0F) * w);
        p.rotY(foreR, rad(50.0F) * w).rotY(foreL, rad(-50.0F) * w);
        for (Part l : legs) {
            p.rotX(l, rad(60.0F) * w); // legs fold
        }
        p.rotX(kneeR, rad(-30.0F) * w).rotX(kneeL, rad(-30.0F) * w);
        p.rotX(neck, rad(-10.0F) * w);
        p.rotZ(head, rad(-14.0F) * w);
    }

    // Per-action poses. Adds to out[0]=jawOpen and out[1]=browUp so the
    // caller writes the jaw and brow once.
    private void actions(Pose p, AnimState s, int cur, float stand, float sitW, float rear, float pawA, float sing,
                         float eat, float groom, float[] o) {
        float t = s.time;
        // standing weight, faded out while reared up
        float w = stand * (1.0F - rear);

        // cur 0 and ids without a case pose nothing here. 5 and 9 are handled after the switch,
        // and 27 only feeds the sleep weight.
        switch (cur) {
            case 1 -> { // left arm raised high, forearm swinging
                float a = s.play(cur) * w;
                p.rotX(body, -0.15F * a);
                p.rotX(armL, -2.5F * a).rotZ(armL, 0.35F * a)
                    .rotX(foreL, (-1.3F + Rigs.sin(t * 1.6F) * 0.25F) * a); // forearm swings
                p.rotZ(head, -0.2F * a);
                o[1] += 0.4F * a;
            }
            case 2 -> { // head panning side to side
                float a = s.play(cur) * w;
                p.rotY(neck, Rigs.sin(6.2831855F * s.actionT) * 0.35F * a)
                    .rotY(head, Rigs.sin(6.2831855F * s.actionT) * 0.5F * a);
                o[1] += 0.3F * a;
            }
            case 3 -> { // slumped, head down
                float a = s.play(cur) * w;
                p.rotX(body, 0.18F * a).rotX(neck, 0.3F * a)
                    .rotX(head, (0.25F + Rigs.sin(t * 1.4F) * 0.04F) * a);
                p.rotX(armR, -0.4F * a).rotX(foreR, 0.6F * a);
                o[1] -= 0.3F * a;
            }
            case 4 -> { // full spin
                // The spin follows actionT directly and is not weighted by play or stand.
                p.rotY(p.model.root(), Rigs.ease(s.actionT) * 6.2831855F);
            }
            case 6 -> { // slow side-to-side sway
                float a = s.play(cur) * w;
                float r = Rigs.sin(t * 0.3F);
                p.rotZ(body, r * 0.06F * a).move(body, 0.0F, Math.abs(r) * 1.0F * a, 0.0F);
                p.rotZ(head, -r * 0.12F * a);
                o[1] += 0.3F * a;
            }
            case 7, 10 -> { // lowered body, arms reaching forward; 10 also rocks
                float a = s.play(cur) * w;
                p.rotX(body, 0.25F * a).move(body, 0.0F, -2.5F * a, 0.0F);
                for (Part ar : arms) {
                    p.rotX(ar, -0.75F * a); // arms forward
                }
                for (Part f : fores) {
                    p.rotX(f, 0.3F * a);
                }
                for (Part h : hands) {
                    p.rotX(h, 0.45F * a);
                }
                p.rotX(neck, -0.3F * a);
                o[0] += (cur == 7 ? 0.5F : 0.25F) * a;
                if (cur == 10) {
                    p.rotZ(body, Rigs.sin(t * 0.6F) * 0.05F * a);
                }
            }
            // Grooming, eating, paw and singing use their precomputed seated weights, which
            // already include the cap and ramp, instead of w.
            case 8 -> { // GROOMING: picking at the fur, head turned down
                float pick = Rigs.sin(t * 1.1F);
                p.rotX(foreL, rad(-30.0F) * groom).rotZ(foreL, rad(-20.0F) * groom);
                p.rotX(foreR, rad(10.0F) * groom + pick * 0.08F * groom).rotZ(foreR, rad(-22.0F) * groom);
                p.rotX(head, 0.3F * groom).rotY(head, 0.25F * groom);
                o[1] -= 0.2F * groom;
            }
            case 11 -> { // shake
                float a = s.play(cur) * w;
                float sh = Rigs.sin(t * 2.2F) * a; // fast shake, weighted by play
                p.rotZ(body, sh * 0.12F).rotZ(head, -sh * 0.25F);
                for (Part ar : arms) {
                    p.rotZ(ar, sh * 0.25F);
                }
                p.rotZ(flankP, sh * 0.1F); // flank fur thrown by the shake
            }
            case 12 -> { // head tilted, eyes shut
                float a = s.play(cur) * w;
                p.rotZ(head, (0.2F + Rigs.sin(t * 0.22F) * 0.06F) * a)
                    .rotX(head, -0.1F * a).rotZ(body, 0.05F * a);
                o[0] += 0.06F * a;
                o[1] += 0.2F * a;
            }
            case 13 -> { // EATING: raise the banana to the face, chew
                float chew = Rigs.sin(t * 0.7F);
                p.rotX(armR, -0.25F * eat).rotX(foreR, (-1.95F + chew * 0.05F) * eat).rotY(foreR, 1.0F * eat)
                    .rotX(handR, 0.5F * eat);
                p.rotX(head, (0.12F + chew * 0.03F) * eat);
                // jaw opens on each chew
                o[0] += Math.max(0.0F, chew) * 0.28F * eat;
            }
            case 14 -> { // PAW: lift the right arm
                p.rotX(armR, -0.75F * pawA).rotX(foreR, 0.25F * pawA)
                    .rotX(handR, (-0.9F + Rigs.sin(t * 0.4F) * 0.08F) * pawA);
                p.rotZ(head, 0.15F * pawA);
                o[1] += 0.3F * pawA;
            }
            case 15 -> { // lowered body rolling over, arms up
                float a = s.play(cur) * w;
                p.move(body, 0.0F, -10.0F * a, 0.0F).rotX(body, rad(28.0F) * a);
                for (Part ar : arms) {
                    p.rotX(ar, -1.2F * a); // arms up over the head
                }
                p.rotZ(body, Rigs.ease(s.actionT) * 6.2831855F); // full roll
            }
            case 16 -> { // lying on its back, eyes shut
                // Action 16 reaches full weight at 0.4 of its play value.
                float k = Math.min(1.0F, s.play(cur) * 2.5F) * w;
                // lowered and tipped back
                p.move(body, 0.0F, -10.0F * k, 0.0F).rotX(body, rad(28.0F) * k);
                // rolled over
                p.rotZ(body, 2.9F * k);
                for (Part ar : arms) {
                    p.rotX(ar, -0.5F * k);
                }
                for (Part l : legs) {
                    p.rotX(l, -0.4F * k);
                }
                o[0] += 0.25F * k;
            }
            case 17 -> { // jump with a full backflip
                // Height peaks at 8 units halfway through, while the body makes one full backward
                // turn.
                float j = Rigs.sin(3.1415927F * s.actionT) * 8.0F;
                p.move(p.model.root(), 0.0F, j * w, 0.0F);
                p.rotX(body, -6.2831855F * Rigs.ease(s.actionT) * w);
                for (Part ar : arms) {
                    p.rotX(ar, -1.2F * w); // arms over the head
                }
            }
            case 18 -> { // SINGING: head back, mouth open
                p.rotX(neck, -0.35F * sing).rotX(head, -0.25F * sing);
                p.rotX(armL, -0.35F * sing).rotX(armR, -0.35F * sing).rotX(foreL, -0.6F * sing)
                    .rotX(foreR, -0.6F * sing);
                o[0] += (0.30F + Math.max(0.0F, Rigs.sin(t * 0.5F)) * 0.25F) * sing;
                o[1] += 0.50F * sing; // brows lift singing
            }
            case 19 -> { // alternating arm pumps
                float a = s.play(cur) * w;
                float r = Rigs.sin(t * 1.0F);
                p.rotX(body, 0.15F * a).rotX(neck, 0.25F * a);
                p.rotX(armL, (-0.5F + r * 0.4F) * a).rotX(foreL, Math.max(0.0F, r) * 0.7F * a);
                p.rotX(armR, (-0.5F - r * 0.4F) * a).rotX(foreR, Math.max(0.0F, -r) * 0.7F * a);
                o[1] -= 0.4F * a;
            }
            case 20 -> { // crouch with both arms raised to catch
                float a = s.play(cur) * w;
                p.move(body, 0.0F, -5.0F * a, 0.0F).rotX(body, 0.12F * a); // sink down
                for (Part l : legs) {
                    p.rotX(l, -0.45F * a); // legs fold into the crouch
                }
                p.rotX(kneeR, 0.7F * a).rotX(kneeL, 0.7F * a); // knees bend
                for (Part ar : arms) {
                    p.rotX(ar, -2.1F * a);
                } // arms sweep up
                p.rotZ(armR, 0.35F * a).rotZ(armL, -0.35F * a); // spread wide
                for (Part f : fores) {
                    p.rotX(f, -1.4F * a);
                }
                p.rotX(neck, 0.4F * a);
                o[1] -= 0.5F * a;
            }
            case 21 -> { // hopping with both arms flung up
                // Uses stand rather than w because action 21 also feeds the rear weight;
                // multiplying by (1 - rear) would fade this action out by its own play value.
                float a = s.play(cur) * stand;
                float hop = Math.abs(Rigs.sin(t * 0.45F));
                p.move(p.model.root(), 0.0F, hop * 3.0F * a, 0.0F);
                for (Part ar : arms) {
                    p.rotX(ar, -2.6F * a); // arms flung up
                }
                // and spread wide
                p.rotZ(armR, -0.3F * a).rotZ(armL, 0.3F * a);
                o[0] += 0.35F * a;
                o[1] += 0.6F * a;
            }
            case 22 -> { // right arm raised, waving
                float a = s.play(cur) * w;
                p.rotX(armR, -1.9F * a).rotZ(armR, -0.4F * a).rotZ(foreR, Rigs.sin(t * 0.8F) * 0.45F * a)
                    .rotX(foreR, -0.6F * a);
                p.rotZ(head, 0.15F * a);
                o[1] += 0.4F * a;
            }
            case 23 -> { // rocking side to side, arms raised in turn
                float a = s.play(cur) * w;
                float beat = Rigs.sin(t * 0.38F);
                p.rotZ(body, beat * 0.1F * a).rotZ(head, -beat * 0.15F * a)
                    .move(body, 0.0F, Math.abs(beat) * 1.2F * a, 0.0F);
                p.rotX(armL, -Math.max(0.0F, beat) * 2.2F * a).rotX(armR, -Math.max(0.0F, -beat) * 2.2F * a);
                o[0] += 0.15F * a;
                o[1] += 0.4F * a;
            }
            case 24 -> { // body tipped back, head raised, staring
                float a = s.play(cur) * w;
                p.rotX(body, -0.12F * a).move(body, 0.0F, 1.5F * a, 0.0F).rotX(head, -0.1F * a);
                o[1] -= 0.6F * a; // brows down
            }
            case 25 -> { // head tipped back, mouth wide open
                float a = s.play(cur);
                p.rotX(head, -0.45F * a);
                o[0] += 0.8F * a;
                o[1] += 0.4F * a;
            }
            case 26 -> { // chest beat while reared up
                // fades in after 10% of the action and out from 82%
                float u = s.actionT;
                // k ramps in over u 0.10 to 0.20 and out over 0.82 to 0.92, e.g. u = 0.15 gives
                // 0.5. It is scaled by rear rather than w, since w is near zero while reared up.
                float k = Rigs.clamp((u - 0.10F) / 0.10F, 0.0F, 1.0F)
                    * (1.0F - Rigs.clamp((u - 0.82F) / 0.10F, 0.0F, 1.0F)) * rear;
                float beat = Rigs.sin(t * 1.25F);
                float l = Math.max(0.0F, beat);
                float r = Math.max(0.0F, -beat);
                // arms raised and out, alternating with the beat
                p.rotX(armL, (-0.30F + 0.15F * l) * k).rotZ(armL, 0.30F * k).rotX(armR, (-0.30F + 0.15F * r) * k)
                    .rotZ(armR, -0.30F * k);
                // forearms fold in towards the chest
                p.rotX(foreL, (-1.45F - 0.30F * l) * k).rotY(foreL, -1.0F * k).rotX(foreR, (-1.45F - 0.30F * r) * k)
                    .rotY(foreR, 1.0F * k);
                p.rotX(handL, -0.30F * k).rotX(handR, -0.30F * k);
                // head raised
                p.rotX(neck, -0.25F * k).rotX(head, -0.15F * k).rotZ(head, beat * 0.04F * k);
                // chest swells on each hit
                float hit = Math.max(0.0F, Math.abs(beat) - 0.8F) * 5.0F;
                p.scale(chest, 1.0F + 0.02F * hit * k, 1.0F, 1.0F + 0.02F * hit * k);
                o[0] += (0.35F + 0.15F * Math.abs(beat)) * k;
                o[1] += 0.6F * k;
                // squash at the end of the action
                if (u > 0.90F) {
                    float d = (u - 0.90F) / 0.10F;
                    p.scale(body, 1.0F + 0.025F * Rigs.sin(3.1415927F * d), 1.0F - 0.05F * Rigs.sin(3.1415927F * d),
                        1.0F + 0.025F * Rigs.sin(3.1415927F * d));
                }
            }
            case 28 -> { // lowered body, paws reaching forward
                // Action 28 reaches full weight at a third of its play value.
                float a = Math.min(1.0F, s.play(cur) * 3.0F) * w;
                p.move(body, 0.0F, -2.5F * a, 0.0F).rotX(neck, 0.2F * a); // soft lower, slight reach
                for (Part ar : arms) {
                    p.rotX(ar, -0.2F * a); // paws forward
                }
                for (Part f : fores) {
                    p.rotX(f, 0.4F * a);
                }
                p.rotX(kneeR, 0.3F * a).rotX(kneeL, 0.3F * a); // slight dip
                o[1] -= 0.3F * a;
            }
            default -> {
            }
        }

        // jump (5) and forward hop (9)
        float j = cur == 5 ? Rigs.jump(s, 6.0F) : cur == 9 ? Rigs.sin(3.1415927F * s.actionT) * 5.0F : 0.0F;
        if (j > 0.0F) {
            p.move(p.model.root(), 0.0F, j * w, cur == 9 ? s.actionT * 5.0F * w : 0.0F);
            // tuck with the height of the jump
            float tuck = Rigs.clamp(j / 4.0F, 0.0F, 1.0F) * w;
            for (Part ar : arms) {
                p.rotX(ar, -0.5F * tuck);
            }
            for (Part l : legs) {
                p.rotX(l, 0.4F * tuck);
            }
            o[1] += 0.4F * tuck;
        }
    }

    // --- silhouette --------------------------------------------------

    @Override
    public float height() {
        return 59.0F;
    }

    @Override
    public float radius() {
        return 21.0F;
    }
}

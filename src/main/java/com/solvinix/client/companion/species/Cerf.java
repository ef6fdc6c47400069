/*
 * Builds, paints and animates a deer companion as a tree of parts and cubes. define creates the
 * parts and stores their cubes in fields. paintCoat then colors each of those cubes from a coat,
 * looked up by companion id or built from the look palette. animate poses the parts every frame,
 * so both depend on define having run first. animate layers the pose in a fixed order: gait,
 * airborne tuck, breathing, head look, ears, tail, lying or sleeping, the current action, then
 * eyes, gear and antler growth. Antler stages are hidden parts that animate shows once the heart
 * count reaches three and then five.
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

/** The deer: brown, sika, white stag or aurora coat. The antler forks grow
 *  in with hearts. */
public final class Cerf extends VanillaSpecies {
    /** Coat materials, iris color, and the optional sika spots, antler glow,
     *  starry back and firefly color. Everything else is a {@link Mat}. */
    public record Coat(Mat coat, Mat white, Mat dark, Mat antler,
                       int iris, boolean spots, boolean glowAntler,
                       int stars, int fireflies) {}

    // --- materials -----------------------------------------------------------

    /** Antler velvet shared by the brown, sika and palette-derived coats. */
    private static final Mat VELVET = Mat.fur("antlerVelvet",
            0x4A3A2A, 0x6A5440, 0x8A7258, 0xAA9274, 0xC8B294);
    /**
     * Paired with the brown coat only; the white stag's main coat repeats these same five values
     * under its own material name.
     */
    private static final Mat COLD_WHITE = Mat.fur("deerWhite",
            0x9AA6B4, 0xBAC4CE, 0xD6DCE4, 0xE8ECF0, 0xF4F6F8);
    /**
     * Used for every hoof cube whatever the coat; its tone(1) is also the highlight pixel stamped
     * on each hoof front.
     */
    private static final Mat HOOF = Mat.hard("deerHoof",
            0x16121A, 0x221C24, 0x302830, 0x403640, 0x584C54);

    // --- coats ---------------------------------------------------------------

    public static final Coat BRUN = new Coat(
            Mat.fur("deerBrown", 0x5E3A20, 0x7E522E, 0x9A683C, 0xB07A4A, 0xC8945E),
            COLD_WHITE,
            Mat.fur("deerDark", 0x24180F, 0x342216, 0x46301E, 0x584028, 0x6C5034),
            VELVET, 0x3A2418, false, false, 0, 0);

    /**
     * The only preset with spots set, which switches on both the flank spots in spot and the back
     * spots in backC.
     */
    public static final Coat SIKA = new Coat(
            Mat.fur("sikaRed", 0x6A2E14, 0x8E401C, 0xAE5428, 0xC86A3A, 0xDE8650),
            Mat.fur("sikaCream", 0xA89C90, 0xCCC0B2, 0xE6DCD0, 0xF6EEE4, 0xFFFAF2),
            Mat.fur("sikaDark", 0x241008, 0x34180E, 0x462214, 0x5A2E1A, 0x703C22),
            VELVET, 0x2A160E, true, false, 0, 0);

    public static final Coat BLANC = new Coat(
            Mat.fur("whiteStag", 0x9AA6B4, 0xBAC4CE, 0xD6DCE4, 0xE8ECF0, 0xF4F6F8),
            Mat.fur("whiteStagPure", 0xB4BEC8, 0xCED6DE, 0xE4E9EE, 0xF2F4F7, 0xFFFFFF),
            Mat.fur("whiteStagDark", 0x5A5866, 0x6E6C7A, 0x84828E, 0x9A98A4, 0xB0AEBA),
            Mat.metal("paleGold", 0x7A5A26, 0xA88A3E, 0xD0B460, 0xEAD48A, 0xFFF2C4),
            0x8A4A5E, false, false, 0, 0);

    /**
     * The only preset with glowAntler set and with nonzero stars and fireflies. glowAntler also
     * makes paintCoat light the eyes, stars scatters glowing texels along the back in backC, and
     * fireflyColor returns fireflies.
     */
    public static final Coat AURORE = new Coat(
            Mat.fur("auroraCoat", 0x0E1A2C, 0x162640, 0x1E3456, 0x2A466E, 0x3C5E8C),
            Mat.fur("auroraWhite", 0x90A4BC, 0xB4C6DA, 0xD2E0F0, 0xE6F0FC, 0xF6FAFF),
            Mat.fur("auroraDark", 0x060A12, 0x0C121E, 0x121A2A, 0x1A2438, 0x24304A),
            Mat.fur("auroraAntler", 0x1E6A6A, 0x2A9A8A, 0x46C8A0, 0x80FFC0, 0xD0FFE8),
            0x80FFC0, false, true, 0xE0F4FF, 0x9AFFD0);

    /**
     * Map.of builds an immutable map whose get throws on a null key, so coat and fireflyColor
     * check for a null id before looking it up.
     */
    public static final Map<String, Coat> COATS = Map.of(
            "cerf_brun", BRUN, "cerf_sika", SIKA,
            "cerf_blanc", BLANC, "cerf_aurore", AURORE);

    /**
     * Resolution order: a known id wins, then a palette of at least four ints, then BRUN. The
     * palette supplies coat [0], white [1], dark [2] and iris [3], and any further entries are
     * ignored. For example, an unknown id with palette {a, b, c, d} yields fur derived from a, b
     * and c, VELVET antlers, iris d, and no spots, glow, stars or fireflies. A null palette or one
     * of length 3 falls through to BRUN.
     */
    public static Coat coat(String id, int[] palette) {
        Coat c = id == null ? null : COATS.get(id);
        if (c != null) return c;
        if (palette != null && palette.length >= 4) {
            return new Coat(Mat.derived("coat", Mat.Kind.FUR, palette[0]),
                    Mat.derived("white", Mat.Kind.FUR, palette[1]),
                    Mat.derived("dark", Mat.Kind.FUR, palette[2]),
                    VELVET, palette[3], false, false, 0, 0);
        }
        return BRUN;
    }

    public Cerf() { super("cerf"); }

    // --- parts ---------------------------------------------------------------

    private Part body, chest, neck, head, jaw, tail;
    /**
     * Index 0 is the ear base hung on the head, and index 1 is the tip parented to it, so rotating
     * the base carries the tip.
     */
    private final Part[] earR = new Part[2], earL = new Part[2];
    private final Part[] antR = new Part[2], antL = new Part[2];
    /**
     * Holds the same array objects as earL and earR, so the entries define writes later are seen
     * here; the animate loops over ears apply one rotation to both sides.
     */
    private final Part[][] ears = {earL, earR};
    private Part legFR, legFL, legBR, legBL, lowFR, lowFL, lowBR, lowBL;
    private Part hoofFR, hoofFL, hoofBR, hoofBL;
    private Eye eyeR, eyeL;
    /**
     * Hidden holder parts between antler stages. The 3 parts hold everything above the first beam
     * and the 5 parts everything above the second; animate toggles them with show.
     */
    private Part grow3R, grow3L, grow5R, grow5L;

    /**
     * paintCoat fills only these fields; the left-side copies made with mirror and the tines
     * attached with share get no fill call of their own.
     */
    private Cube torso, brisket, croup, neckC, skull, snout, snout2, jawC;
    private Cube ear1, ear2, beam1, beam2, beam3, tine, tailC;
    private Cube upper, lower, hoof, thigh, hock, hoofB;

    @Override
    protected void define(CompanionModel m) {
        Part root = m.root();
        // The body pivot sits 11 up. Each leg chain below it runs 2 + 4 + 4 + 1 = 11 down to the
        // hoof bottoms, which puts the hooves at the root's y 0.
        body = root.child("body", 0, 11, 0);
        chest = body.child("chest", 0, 0, 0);
        torso = chest.cube("torso", -2.5f, -2, -5, 5, 5, 11);
        // brisket sits under the chest and croup on top of the rear; the faces
        // touching the torso are hidden
        brisket = chest.cube("brisket", -2, -3, 0.5f, 4, 1, 5).hide(Face.TOP);
        // The croup's y of 3 is the torso top (-2 + 5), and the brisket's y of -3 plus its height
        // of 1 meets the torso bottom at -2.
        croup = chest.cube("croup", -2, 3, -5, 4, 1, 4).hide(Face.BOTTOM);

        // The neck leans 28 degrees forward at rest. animate's poseGear call passes rad(28) plus
        // the same 0.35 gallop lean it adds to the neck, so the gear follows this tilt.
        neck = body.child("neck", 0, 1.5f, 4.5f).rot(28, 0, 0);
        neckC = neck.cube("neck", -1.5f, -2, -1.5f, 3, 7, 3).hide(Face.BOTTOM);
        gear(neck, 1.5f, 2, -1.5f, 1.5f, 1, false);
        scarf(neck, 1.5f, 3, -1.5f, 1.5f);
        // Placed at the neck cube's top (-2 + 7 = 5); the -20 degree pitch partly cancels the
        // neck's forward lean.
        head = neck.child("head", 0, 5, 0.5f).rot(-20, 0, 0);
        skull = head.cube("skull", -2.5f, -2, -2, 5, 5, 5);
        // The snout starts at z 3, where the skull ends (-2 + 5), and snout2 starts at z 6 (3 +
        // 3). Their back faces are buried in the cube behind, so they are hidden.
        snout = head.cube("snout", -1.5f, -2, 3, 3, 3, 3).hide(Face.BACK);
        snout2 = head.cube("snout2", -1, -2, 6, 2, 2, 1).hide(Face.BACK);
        // The jaw pivot sits under the snout's rear edge; animate opens it with a single rotX,
        // clamped between 0 and 0.8.
        jaw = head.child("jaw", 0, -2, 3);
        jawC = jaw.cube("jaw", -1, -1, 0, 2, 1, 3);

        // The sockets sit on the skull's side planes at x ±2.5 and are turned ±90 degrees about Y,
        // so each eye is built facing outward.
        Part sockR = head.child("sockR", -2.5f, 0, 0).rot(0, -90, 0);
        Part sockL = head.child("sockL", 2.5f, 0, 0).rot(0, 90, 0);
        eyeR = eye(sockR, "eyeR", 0, 2, 2, 2, 0, 1, 0, 0, 0);
        eyeL = eye(sockL, "eyeL", -2, 2, 2, 2, 0, -2, 0, 0, 0);

        // s 0 builds the right ear and s 1 the left. The x offset, yaw and roll flip sign between
        // them (-2/2, -20/20, 58/-58).
        for (int s = 0; s < 2; s++) {
            Part[] e = s == 0 ? earR : earL;
            e[0] = head.child(s == 0 ? "earR" : "earL", s == 0 ? -2 : 2, 2.5f, -1)
                    .rot(-12, s == 0 ? -20 : 20, s == 0 ? 58 : -58);
            e[1] = e[0].child(s == 0 ? "earR2" : "earL2", 0, 2, 0).rot(0, 0, s == 0 ? -8 : 8);
            // The right cubes must exist before the left side mirrors them; with the loop order
            // reversed, ear1 and ear2 would still be null at the mirror calls.
            if (s == 0) {
                ear1 = e[0].cube("ear1", -1, 0, -.5f, 2, 2, 1).hide(Face.BOTTOM);
                ear2 = e[1].cube("ear2", -1, 0, -.5f, 2, 2, 1).hide(Face.BOTTOM);
            } else {
                e[0].mirror(ear1, -1, 0, -.5f);
                e[1].mirror(ear2, -1, 0, -.5f);
            }
        }

        // Each antler is a chain: beam1 on a[0]; at its tip the hidden st3 holds a[1] with beam2
        // and tine1; at beam2's tip the hidden st5 holds b3 with beam3, tine2, and tine3 on b3.
        // Hiding st3 leaves a single spike, and hiding st5 stops after the first fork.
        for (int s = 0; s < 2; s++) {
            Part[] a = s == 0 ? antR : antL;
            // sg mirrors the sides: the right antler sits at x -1 and the left at x 1, and every
            // roll term flips sign.
            float sg = s == 0 ? 1 : -1;
            String n = s == 0 ? "R" : "L";
            // The base rises at y 3, which is the skull top (-2 + 5), and rolls 30 degrees
            // outward.
            a[0] = head.child("antler" + n, -sg, 3, 0).rot(-12, 0, sg * 30);
            // Offset 3 up to match beam1's height of 3, so the next stage starts at the first
            // beam's tip.
            Part st3 = a[0].child("antler3" + n, 0, 3, 0).hidden();
            a[1] = st3.child("antler" + n + "2", 0, 0, 0).rot(-30, 0, sg * 12);
            Part t1 = st3.child("tine1" + n, 0, -.5f, 0).rot(40, 0, -sg * 40);
            // Offset 2 up to match beam2's height of 2.
            Part st5 = a[1].child("antler5" + n, 0, 2, 0).hidden();
            Part b3 = st5.child("antler" + n + "3", 0, 0, 0).rot(-22, 0, sg * 8);
            Part t2 = st5.child("tine2" + n, 0, -.5f, 0).rot(58, 0, -sg * 50);
            Part t3 = b3.child("tine3" + n, 0, 1, 0).rot(66, 0, -sg * 58);
            if (s == 0) {
                grow3R = st3;
                grow5R = st5;
                beam1 = a[0].cube("beam1", -.5f, 0, -.5f, 1, 3, 1).hide(Face.BOTTOM);
                beam2 = a[1].cube("beam2", -.5f, 0, -.5f, 1, 2, 1).hide(Face.BOTTOM);
                beam3 = b3.cube("beam3", -.5f, 0, -.5f, 1, 2, 1).hide(Face.BOTTOM);
                tine = t1.cube("tine", -.5f, 0, -.5f, 1, 2, 1).hide(Face.BOTTOM);
                // One cube serves all three tines, so they share size and paint; paintCoat shades
                // tine as segment 1.
                t2.share(tine, -.5f, 0, -.5f);
                t3.share(tine, -.5f, 0, -.5f);
            } else {
                grow3L = st3;
                grow5L = st5;
                // Same order dependency as the ears: the right beams and tine were created on the
                // s 0 pass.
                a[0].mirror(beam1, -.5f, 0, -.5f);
                a[1].mirror(beam2, -.5f, 0, -.5f);
                b3.mirror(beam3, -.5f, 0, -.5f);
                t1.mirror(tine, -.5f, 0, -.5f);
                t2.mirror(tine, -.5f, 0, -.5f);
                t3.mirror(tine, -.5f, 0, -.5f);
            }
        }

        // The front legs hang from the chest front at z 4.5, ±1.5 from center. Each segment pivots
        // 4 below the last, matching the 4-tall upper and lower cubes.
        legFR = body.child("legFR", -1.5f, -2, 4.5f);
        upper = legFR.cube("upper", -1, -4, -1.5f, 2, 4, 3).hide(Face.TOP);
        lowFR = legFR.child("lowFR", 0, -4, 0);
        lower = lowFR.cube("lower", -1, -4, -1, 2, 4, 2).hide(Face.TOP);
        hoofFR = lowFR.child("hoofFR", 0, -4, 0);
        hoof = hoofFR.cube("hoof", -1, -1, -1, 2, 1, 2);
        legFL = body.child("legFL", 1.5f, -2, 4.5f);
        legFL.mirror(upper, -1, -4, -1.5f);
        lowFL = legFL.child("lowFL", 0, -4, 0);
        lowFL.mirror(lower, -1, -4, -1);
        hoofFL = lowFL.child("hoofFL", 0, -4, 0);
        hoofFL.mirror(hoof, -1, -1, -1);
        // The hind legs sit wider (±1.75) and further back (z -3.5), and have a thicker 3 by 5 by
        // 4 thigh. The lower leg pivot steps back 0.5 so the hock lines up under the thigh.
        legBR = body.child("legBR", -1.75f, -2, -3.5f);
        thigh = legBR.cube("thigh", -1.5f, -4, -2, 3, 5, 4).hide(Face.TOP);
        lowBR = legBR.child("lowBR", 0, -4, -0.5f);
        hock = lowBR.cube("hock", -1, -4, -1, 2, 4, 2).hide(Face.TOP);
        hoofBR = lowBR.child("hoofBR", 0, -4, 0);
        hoofB = hoofBR.cube("hoofB", -1, -1, -1, 2, 1, 2);
        legBL = body.child("legBL", 1.75f, -2, -3.5f);
        legBL.mirror(thigh, -1.5f, -4, -2);
        lowBL = legBL.child("lowBL", 0, -4, -0.5f);
        lowBL.mirror(hock, -1, -4, -1);
        hoofBL = lowBL.child("hoofBL", 0, -4, 0);
        hoofBL.mirror(hoofB, -1, -1, -1);

        // Attached at the torso's back plane (z -5) and tipped -62 degrees about X; animate adds
        // flag, wag and lying rotations on top.
        tail = body.child("tail", 0, 2.5f, -5).rot(-62, 0, 0);
        // front face sits against the body and stays hidden
        tailC = tail.cube("tail", -1, -1, -3, 2, 1, 3).hide(Face.FRONT);
    }

    /**
     * Each fill passes every texel of a cube to the lambda and stores the returned color. x.c(mat,
     * t, n) shades a material for the texel with a tone shift of n, where -1 is one tone darker,
     * as the comments below use it. The coat comes from the same lookup as coat(), fed with the
     * look's palette.
     */
    @Override
    protected void paintCoat(Painter p, PixelPainter x, String companionId) {
        Coat c = coat(companionId, p.look.palette());
        Mat coat = c.coat, white = c.white, dark = c.dark;
        p.fill(torso, t -> {
            if (t.face == Face.BOTTOM) return x.c(white, t);          // belly
            // A rump patch: on the back face, rows with j of at least 1 are white and row 0 keeps
            // the coat color.
            if (t.face == Face.BACK) return t.j >= 1 ? x.c(white, t) : x.c(coat, t);
            if (t.face == Face.TOP) return backC(x, c, t);
            // Front faces are excluded explicitly, so spots show only on the flanks. A spot
            // returns white.tone(3) directly rather than a texel-shaded color.
            if (t.side() && t.face != Face.FRONT && spot(c, t)) return white.tone(3);
            return x.c(coat, t);
        });
        // brisket: white underneath, the other faces one tone darker than the coat
        p.fill(brisket, t -> x.c(t.face == Face.BOTTOM ? white : coat, t,
                t.face == Face.BOTTOM ? 0 : -1));
        // Uses the same spot and backC rules as the torso, so spots and spine continue across the
        // croup.
        p.fill(croup, t -> {
            if (t.face == Face.BACK) return x.c(white, t);             // tail's base
            if (t.face == Face.TOP) return backC(x, c, t);
            return spot(c, t) ? white.tone(3) : x.c(coat, t);
        });
        // Rows 0 to 2 of the neck front are white, giving a throat patch; every other texel is
        // coat.
        p.fill(neckC, t -> t.face == Face.FRONT && t.j <= 2 ? x.c(white, t) : x.c(coat, t));
        p.fill(tailC, t -> {
            if (t.face == Face.BOTTOM) return x.c(white, t);
            if (t.face == Face.TOP && t.t > 2) return x.c(dark, t);   // dark tip
            return x.c(coat, t);
        });
        // legs: back faces one tone darker, the thigh's back is white
        p.fill(upper, t -> x.c(coat, t, t.face == Face.BACK ? -1 : 0));
        p.fill(lower, t -> x.c(coat, t, t.face == Face.BACK ? -1 : 0));
        p.fill(hoof, t -> x.c(HOOF, t));
        // Unlike the shaded backs of the other leg cubes, the thigh back is fully white,
        // continuing the torso's rump patch.
        p.fill(thigh, t -> t.face == Face.BACK ? x.c(white, t) : x.c(coat, t));
        p.fill(hock, t -> x.c(coat, t, t.face == Face.BACK ? -1 : 0));
        p.fill(hoofB, t -> x.c(HOOF, t));
        // Stamps a one-row pattern at the front face's origin. Only 'h' is in the palette, so only
        // the second pixel is set.
        for (Cube hc : new Cube[]{hoof, hoofB})
            x.stamp(hc, Face.FRONT, 0, 0, new String[]{".h"}, PixelPainter.pal('h', HOOF.tone(1)));

        p.fill(skull, t -> {
            if (t.face == Face.BOTTOM) return x.c(white, t);
            // A stripe along the skull top, where texel x lies within 1 of the centerline.
            if (t.face == Face.TOP && Math.abs(t.x) < 1) return x.c(coat, t, -1); // center stripe
            return x.c(coat, t);
        });
        p.fill(snout, t -> {
            if (t.face == Face.BOTTOM) return x.c(white, t);
            // Top texels with t up to 2 are one tone darker; beyond 2 they take the plain coat.
            if (t.face == Face.TOP) return x.c(coat, t, t.t > 2 ? 0 : -1);
            if (t.face == Face.FRONT) return t.j == 0 ? x.c(coat, t) : x.c(white, t);
            return t.j == 2 ? x.c(white, t) : x.c(coat, t);
        });
        p.fill(snout2, t -> {
            if (t.face == Face.BOTTOM) return x.c(white, t);
            // The top face and row 0 of every other non-bottom face take the nose material; the
            // rest is white.
            if (t.face == Face.TOP || t.j == 0) return x.c(Mat.NOSE, t);
            return x.c(white, t);
        });
        x.stamp(snout2, Face.FRONT, 0, 0, new String[]{"h."}, PixelPainter.pal('h', Mat.NOSE.tone(4)));
        p.fill(jawC, t -> x.c(white, t, -1));

        // inner ear is white; the ear tip gets a dark rim and a trimmed corner
        p.fill(ear1, t -> {
            // The inner ear is white, with row 1 one tone darker.
            if (t.face == Face.FRONT) return x.c(white, t, t.j == 1 ? -1 : 0);
            return x.c(coat, t);
        });
        p.fill(ear2, t -> {
            // The mask is applied before any color is chosen, so the trimmed corner holds for
            // every face of the tip cube.
            x.keepXY(t, PixelPainter.mask("_#", "##"));
            // Dark rim: the whole top face, row 0 of each face, and column 0 of the side faces
            // other than the front.
            if (t.face == Face.TOP || t.j == 0 || (t.side() && t.face != Face.FRONT && t.i == 0))
                return x.c(dark, t);
            if (t.face == Face.FRONT) return x.c(white, t);
            return x.c(coat, t);
        });

        // Segment numbers rise toward the tip. Worked through antlerC: a beam1 side gets shift -1
        // and its top gets 0, while a beam3 top gets 2 + 1 - 1 = +2.
        p.fill(beam1, t -> antlerC(x, c, t, 0));
        p.fill(beam2, t -> antlerC(x, c, t, 1));
        p.fill(beam3, t -> antlerC(x, c, t, 2));
        p.fill(tine, t -> antlerC(x, c, t, 1));

        // lids in coat color with a dark lash row
        for (Eye e : new Eye[]{eyeR, eyeL}) {
            // The lash row is the top row of the lid's front face: with fh = 1.5, ceil gives 2, so
            // row j = 1 turns dark.
            p.fill(e.upperCube,
                    t -> t.face == Face.FRONT && t.j == (int) Math.ceil(t.fh) - 1 ? dark.tone(0) : x.c(coat, t));
            p.fill(e.lowerCube, t -> x.c(coat, t));
            // The pupil is a fixed color that ignores the coat.
            p.fill(e.pupilCube, t -> 0x0A0808);
        }
        Map<Character, Integer> eyes = PixelPainter.pal('I', c.iris, 'h', 0xF4F6F8,
                'd', Col.shade(c.iris, 0.55f), 'L', coat.tone(1), 'w', white.tone(3));
        // The two stamps mirror each other. Their columns are swapped and the offset is 1 on the
        // left face and 2 on the right, so the highlight lands on the matching side of each eye.
        x.stamp(skull, Face.LEFT, 1, 0, new String[]{"LL", "Ih", "dI", "ww"}, eyes);
        x.stamp(skull, Face.RIGHT, 2, 0, new String[]{"LL", "hI", "Id", "ww"}, eyes);
        // Eye glow is tied to glowAntler; no coat has a separate eye-glow flag.
        if (c.glowAntler) {
            // the eyes glow in the iris color
            x.glow(skull, Face.LEFT, 1, 1, c.iris, 0.45f);
            // The right-face glow sits at x 3 against 1 on the left, the same one-column shift as
            // the stamps.
            x.glow(skull, Face.RIGHT, 3, 1, c.iris, 0.45f);
        }
    }

    /** Sika spots: two staggered rows high on the flank. */
    private static boolean spot(Coat c, Texel t) {
        // Only texels with y of at least 11.5 can be spotted. row = floor(15 - y) is 1 for y in
        // (13, 14] and 3 for y in (11, 12], so with the cutoff row 3 covers 11.5 to 12.
        if (!c.spots || t.y < 11.5f) return false;
        int row = (int) Math.floor(15 - t.y);
        if (row != 1 && row != 3) return false;
        // Every third column is a spot, and row 3 is shifted by one. Example: i = 3 on row 1 gives
        // 3 mod 3 = 0, a spot; i = 2 on row 3 gives (2 + 1) mod 3 = 0, also a spot.
        return Math.floorMod(t.i + (row == 3 ? 1 : 0), 3) == 0;
    }

    /**
     * The checks run in priority order: spine, then sika back spots, then stars, then plain coat.
     * A texel within 0.6 of the centerline always gets the spine, even on spotted or starry coats.
     */
    private static int backC(PixelPainter x, Coat c, Texel t) {
        if (Math.abs(t.x) < .6f) return x.c(c.dark, t, 2);          // spine
        // Sika back spots: texels more than 1 from the center, on every third row.
        if (c.spots && Math.abs(t.x) > 1 && Math.floorMod(t.j, 3) == 0) return c.white.tone(3);
        // The hash of the texel's u and v with a fixed seed picks the same texels on every
        // repaint. Only hash values that are multiples of 9 pass, about one texel in nine.
        if (c.stars != 0 && SkinNoise.hash(t.u, t.v, 997) % 9 == 0) {
            // A starred texel sets its own glow color and strength and returns the star color
            // unshaded.
            t.glow = c.stars;
            t.glowA = 0.85f;
            return c.stars;
        }
        return x.c(c.coat, t);
    }

    /** Antler shading: each segment and each top face is a tone lighter,
     *  and the glowing coat lights the antler. */
    private static int antlerC(PixelPainter x, Coat c, Texel t, int seg) {
        // Example: beam2's top gives shift 1 + 1 = 2, painted at tone shift 1 by the return below.
        int shift = seg + (t.face == Face.TOP ? 1 : 0);
        if (c.glowAntler) {   // brighter toward the tip
            // The glow tone is 2 + seg, plus 1 on tops, capped at 4. Beam1 sides glow at tone 2; a
            // beam3 top would reach 5 and is clamped to 4. The strength climbs 0.55, 0.75, 0.95 by
            // segment.
            t.glow = c.antler.tone(Math.min(4, 2 + seg + (t.face == Face.TOP ? 1 : 0)));
            t.glowA = .55f + .2f * seg;
        }
        return x.c(c.antler, t, shift - 1);
    }

    @Override
    public int fireflyColor(String companionId) {
        // Only the preset ids are checked. Palette-derived or unknown coats, and a null id, give
        // 0, and among the presets only AURORE's value is nonzero.
        Coat c = companionId == null ? null : COATS.get(companionId);
        return c == null ? 0 : c.fireflies;
    }

    // --- motion --------------------------------------------------------------

    private final float[] lids = new float[2];

    @Override
    public void animate(Pose p, AnimState s) {
        float t = s.time;
        boolean d = s.detail;
        // Action ids, and every weight derived from play(), are used only in detail mode;
        // otherwise cur is 0 and those weights are 0.
        int cur = d ? s.current() : 0;
        // Sleep weight is the larger of the eased sleep state and action 27's play tripled and
        // capped at 1.
        float sleepW = Math.max(Rigs.ease(s.sleep), d ? Math.min(1f, s.play(27) * 3) : 0f);
        float awake = 1 - sleepW;
        float hide = d ? Math.min(1f, s.play(20) * 2.5f) : 0f;
        float groom = d ? Math.min(1f, s.play(8) * 2.5f) : 0f;
        // Lying covers sitting, the hide action (20) and grooming (8), all faded out by sleep. For
        // example, full sit while awake gives lieW = 1 and standW = 0, which zeroes walk, run,
        // happy and the leg cycle.
        float lieW = Math.max(Math.max(Rigs.ease(s.sit), hide), groom) * awake;
        float standW = Rigs.clamp(1 - lieW - sleepW, 0, 1);

        float speed = s.walkSpeed * standW;
        float walk = Rigs.clamp(speed, 0, 1.6f);
        // run ramps from walkSpeed 1.2 to 1.7; walkSpeed 1.45 gives 0.5.
        float run = Rigs.clamp((s.walkSpeed - 1.2f) / 0.5f, 0, 1) * standW;
        float happy = s.happy * standW;
        float sway = s.spring[0], bob = s.spring[2], surge = s.spring[3];
        float ph = s.walkPhase;

        // walk / trot / gallop: blend toward pronk (front together, back together)
        float gallop = Rigs.clamp((speed - 1.2f) / 0.5f, 0, 1);
        // A quarter-cycle apart: FL 0, BL π/2, FR π, BR 3π/2, a four-beat walk. At full gallop the
        // lerps move FR to 0.25 and BL to π, with BR 0.25 behind BL, so the fronts and the hinds
        // each land nearly together, half a cycle apart.
        float aFL = ph, aBL = ph + 1.5707964f, aFR = ph + 3.1415927f, aBR = ph + 4.712389f;
        aFR = Rigs.lerp(aFR, ph + 0.25f, gallop); // front together
        aBL = Rigs.lerp(aBL, ph + 3.1415927f, gallop); // back together
        aBR = Rigs.lerp(aBR, ph + 3.1415927f + 0.25f, gallop);
        // The leg helpers return early when walk is near zero, leaving the legs to the lie layer
        // and the actions.
        legFront(p, legFL, lowFL, hoofFL, aFL, walk);
        legFront(p, legFR, lowFR, hoofFR, aFR, walk);
        legHind(p, legBL, lowBL, hoofBL, aBL, walk);
        legHind(p, legBR, lowBR, hoofBR, aBR, walk);
        // Stride bob plus an extra lift of up to 1.2 during the rising half of the gallop.
        p.move(body, 0, Rigs.strideBob(ph, speed, 0.4f) + Math.max(0, Rigs.sin(ph)) * 1.2f * gallop, 0);
        // Pitches with vertical speed, clamped to ±0.35 and scaled by standW, so a lying deer
        // doesn't tilt when falling.
        p.rotX(body, Rigs.sin(ph) * 0.12f * gallop + Rigs.clamp(-s.vy * 1.4f, -.35f, .35f) * standW);
        p.rotZ(body, Rigs.sin(ph) * 0.03f * Rigs.clamp(speed, 0, 1) - Rigs.clamp(s.turn * 2.0f, -.2f, .2f) * standW);
        p.rotX(neck, Rigs.sin(ph * 2) * 0.05f * Rigs.clamp(speed, 0, 1) * (1 - gallop));

        // air: tuck legs when falling/jumping
        if (!s.onGround) {
            // The tuck reaches full strength at |vy| of 0.25 (0.25 × 4 = 1).
            float tuck = Rigs.clamp(Math.abs(s.vy) * 4, 0, 1) * standW;
            p.rotX(legFL, -0.7f * tuck).rotX(legFR, -0.7f * tuck)
                    .rotX(lowFL, 1.2f * tuck).rotX(lowFR, 1.2f * tuck);
            p.rotX(legBL, 0.6f * tuck).rotX(legBR, 0.6f * tuck);
        }
        if (s.landing > 0) {
            float l = s.landing * standW;
            // A landing squash: 6% shorter and 3% wider on x and z at full landing.
            p.scale(body, 1 + 0.03f * l, 1 - 0.06f * l, 1 + 0.03f * l);
        }

        // breathing
        float breath = Rigs.sin(t * 0.11f) * 0.016f * awake + Rigs.sin(t * 0.06f) * 0.03f * sleepW;
        p.scale(chest, 1 + breath * 0.6f, 1 + breath, 1 + breath * 0.3f);

        float hy = Rigs.clamp(s.headYaw, -1.2f, 1.2f) * awake;
        float hp = Rigs.clamp(s.headPitch, -0.7f, 0.8f) * awake;
        // Yaw is split 0.4 to the neck and 0.5 to the head, so the head turns 0.9 of the clamped
        // yaw in all.
        p.rotY(neck, hy * 0.4f).rotY(head, hy * 0.5f);
        p.rotX(neck, hp * 0.3f).rotX(head, hp * 0.5f + Rigs.clamp(s.vy * 1.2f, -.3f, .3f) * standW);
        p.rotZ(head, (d ? Rigs.curiousTilt(t, s.seed) * 0.7f : 0) * standW);
        // Galloping stretches the neck forward and tips the head back to keep it level.
        p.rotX(neck, 0.35f * gallop).rotX(head, -0.2f * gallop);
        p.rotX(neck, rad(-6) * happy);

        if (d) Rigs.earTwitch(p, earL[0], earR[0], t, s.seed, awake);
        // occasional ear swivel
        float swivel = d ? Rigs.pulse(t, s.seed, 41, 120, 30) * Rigs.pulseSign(t, s.seed, 41, 120) * awake : 0;
        // The pulse and its sign are drawn from the same seed and timing numbers, so both ears
        // swivel together in one direction.
        p.rotY(earL[0], swivel * 0.5f).rotY(earR[0], swivel * 0.5f);
        float earBack = -0.4f * run - surge * 0.25f;
        float earFlop = -bob * 0.4f;
        for (Part[] e : ears) {
            p.rotX(e[0], earBack + earFlop * 0.4f);
            p.rotX(e[1], earFlop * 0.6f);
        }
        // Running rolls the ear bases back in opposite directions (-0.5 right, +0.5 left).
        p.rotZ(earR[0], -0.5f * run * standW).rotZ(earL[0], 0.5f * run * standW);
        p.rotZ(earL[1], sway * 0.15f).rotZ(earR[1], sway * 0.15f);

        float flick = d ? Rigs.pulse(t, s.seed, 43, 90, 12) : 0;
        float wagA = d ? Math.max(s.play(6), s.play(12)) : 0;
        float flag = Math.max(run, d ? s.play(24) : 0);
        p.rotY(tail, Rigs.sin(t * 1.3f) * 0.3f * Rigs.clamp(flick + wagA + happy * 0.4f, 0, 1) * awake - sway * 0.3f);
        p.rotX(tail, -1.1f * flag + bob * 0.15f);

        float jawOpen = run * 0.1f + happy * 0.05f;
        // The lie and sleep layers go after the standing pose, and the actions after them. Each is
        // skipped below 0.001 weight.
        if (lieW > 0.001f) lieLayer(p, lieW, 0);
        if (sleepW > 0.001f) lieLayer(p, sleepW, 1);
        // Actions can add to the jaw value, which is clamped to 0 to 0.8 only afterward.
        if (d) jawOpen = actions(p, s, cur, standW, jawOpen, hide, groom);
        p.rotX(jaw, Rigs.clamp(jawOpen, 0, 0.8f));

        // expression writes the blink amount into lids[0] and the squint into lids[1].
        expression(s, lids);
        float blink = lids[0], squint = lids[1];
        if (cur == 12 || cur == 25 || cur == 27 || cur == 16) blink = 1;
        if (cur == 18) blink = Math.max(blink, 0.5f);
        if (groom > 0.5f) blink = Math.max(blink, 0.6f);
        // Actions 24 and 26 force the eyes fully open, overriding every blink and squint set
        // before.
        if (cur == 24 || cur == 26) { squint = 0; blink = 0; }
        poseEye(p, eyeR, blink, squint, 0);
        poseEye(p, eyeL, blink, squint, 0);
        poseGear(p, s, 0, rad(28) + 0.35f * gallop);
        // Hearts control antler growth: up to 2 show the single beam, 3 or 4 add the first fork,
        // and 5 or more show the full rack.
        boolean fork = s.hearts >= 3, full = s.hearts >= 5;
        p.show(grow3R, fork).show(grow3L, fork).show(grow5R, full).show(grow5L, full);
    }

    private static void legFront(Pose p, Part up, Part low, Part hf, float phase, float amt) {
        if (amt <= 0.001f) return;
        // Example at phase π: sin is 0 and cos is -1, so lift = amt. The upper leg gets -0.25, the
        // lower leg 1.1 and the hoof -0.3, each times amt. Lift is positive only while cos(phase)
        // is below 0, half of each cycle.
        float swing = Rigs.sin(phase) * 0.55f * amt;
        float lift = Math.max(0, -Rigs.cos(phase)) * amt;
        p.rotX(up, swing - 0.25f * lift);
        p.rotX(low, 1.1f * lift);
        p.rotX(hf, -swing * 0.6f - 0.3f * lift);
    }

    private static void legHind(Pose p, Part up, Part low, Part hf, float phase, float amt) {
        if (amt <= 0.001f) return;
        // The same cycle as legFront but with less swing, no upper-leg tuck and a smaller knee
        // bend.
        float swing = Rigs.sin(phase) * 0.5f * amt;
        float lift = Math.max(0, -Rigs.cos(phase)) * amt;
        p.rotX(up, swing);
        p.rotX(low, 0.8f * lift);
        p.rotX(hf, -swing * 0.6f - 0.4f * lift);
    }

    private void lieLayer(Pose p, float w, float asleep) {
        // w blends the fold in from standing; asleep is 0 or 1 from the two call sites.
        p.move(body, 0, -6.4f * w, 0);
        p.rotX(legFR, rad(-75) * w).rotX(legFL, rad(-75) * w)
                .rotX(lowFR, rad(160) * w).rotX(lowFL, rad(160) * w);
        p.rotZ(legFR, rad(-6) * w).rotZ(legFL, rad(6) * w);
        p.rotX(legBR, rad(-80) * w).rotX(legBL, rad(-80) * w)
                .rotX(lowBR, rad(150) * w).rotX(lowBL, rad(150) * w);
        p.rotZ(legBR, rad(-14) * w).rotZ(legBL, rad(14) * w);
        p.rotX(tail, rad(40) * w);
        float a = asleep * w;
        // Only an awake deer lying down lifts its neck (-6 degrees). Asleep, the neck curls 40
        // degrees down and turns 70 degrees sideways, and the head pitches and rolls onto the
        // body.
        p.rotX(neck, rad(-6) * w * (1 - asleep) + rad(40) * a).rotY(neck, rad(70) * a).rotX(head, rad(30) * a);
        p.rotZ(head, rad(-20) * a);
        for (Part[] e : ears) p.rotX(e[0], rad(-30) * a);
    }

    /**
     * Applies the pose for the current action id and returns the jaw opening with any additions.
     * Most cases scale by play(cur) × standW. Cases 8 and 20 use the groom and hide weights
     * instead, which already feed lieW.
     */
    private float actions(Pose p, AnimState s, int cur, float standW, float jaw, float hide, float groom) {
        float t = s.time, w = standW;
        switch (cur) {
            case 1 -> {
                float a = s.play(cur) * w;
                p.rotX(legBR, (-1.2f + Rigs.sin(t * 2.4f) * 0.25f) * a).rotX(lowBR, -0.3f * a).rotZ(legBR, 0.2f * a);
                p.rotY(neck, -0.6f * a).rotX(neck, 0.6f * a).rotZ(head, 0.4f * a);
                p.rotZ(body, -0.06f * a);
            }
            case 2 -> {
                float a = s.play(cur) * w;
                p.rotY(neck, Rigs.sin(6.2831855f * s.actionT) * 0.5f * a).rotY(head, Rigs.sin(6.2831855f * s.actionT) * 0.4f * a).rotX(neck, -0.15f * a);
            }
            case 3 -> {
                float a = s.play(cur) * w;
                p.rotX(neck, 1.3f * a).rotX(head, (0.3f + Rigs.sin(t * 1.7f) * 0.05f) * a);
                jaw += Math.max(0, Rigs.sin(t * 1.7f)) * 0.05f * a;
            }
            case 6 -> {
                float a = s.play(cur) * w;
                float hop = Math.abs(Rigs.sin(t * 0.5f));
                p.move(p.model.root(), 0, hop * 2.5f * a, 0);
                p.rotX(lowFL, 0.4f * hop * a).rotX(lowFR, 0.4f * hop * a);
            }
            case 7 -> {
                float a = s.play(cur) * w;
                p.rotX(legBR, 0.9f * a).rotX(lowBR, -0.3f * a).rotX(hoofBR, 0.3f * a);
                p.rotX(neck, 0.4f * a).rotX(head, -0.2f * a);
                jaw += 0.3f * a;
            }
            case 8 -> {
                p.rotY(neck, 1.3f * groom).rotX(neck, 0.4f * groom).rotX(head, (0.5f + Rigs.sin(t * 1.3f) * 0.12f) * groom);
                jaw += Math.max(0, Rigs.sin(t * 1.3f)) * 0.15f * groom;
            }
            case 10, 22 -> {
                float a = s.play(cur) * w;
                p.rotX(body, 0.32f * a).move(body, 0, -1.6f * a, 0);
                p.rotX(legFL, -1.0f * a).rotX(legFR, -1.0f * a).rotX(hoofFL, 0.7f * a).rotX(hoofFR, 0.7f * a);
                p.rotX(legBL, -0.32f * a).rotX(legBR, -0.32f * a);
                p.rotX(neck, cur == 22 ? 0.6f * a : 0.1f * a).rotX(head, -0.2f * a);
                p.rotX(tail, -0.6f * a);
            }
            case 11 -> {
                float a = s.play(cur) * w;
                var sh = Rigs.sin(t * 2.6f) * a;
                p.rotZ(body, sh * 0.2f).rotY(neck, -sh * 0.3f).rotZ(head, -sh * 0.4f);
                p.rotZ(earL[0], -sh * 0.5f).rotZ(earR[0], -sh * 0.5f);
            }
            case 12 -> {
                float a = s.play(cur) * w;
                p.rotZ(head, Rigs.sin(t * 0.35f) * 0.22f * a).rotX(neck, 0.15f * a);
                p.rotZ(earR[0], 0.3f * a).rotZ(earL[0], -0.3f * a);
            }
            case 13 -> {
                float a = s.play(cur) * w;
                p.rotX(neck, 1.35f * a).rotX(head, 0.35f * a).rotX(legFL, -0.15f * a).rotX(legFR, 0.1f * a);
                jaw += Math.max(0, Rigs.sin(t * 1.1f)) * 0.3f * a;
            }
            case 14 -> {
                float a = s.play(cur) * w;
                float st = Math.max(0, Rigs.sin(t * 0.7f));
                p.rotX(legFR, -0.9f * st * a).rotX(lowFR, 1.3f * st * a).rotX(hoofFR, -0.2f * a);
                p.rotX(neck, -0.1f * a).rotZ(head, -0.15f * a);
            }
            case 15 -> {
                float a = s.play(cur) * w;
                p.move(body, 0, -6 * a, 0);
                p.rotX(legFL, -1.2f * a).rotX(legFR, -1.2f * a).rotX(legBL, 0.9f * a).rotX(legBR, 0.9f * a);
                p.rotX(lowFL, 1.4f * a).rotX(lowFR, 1.4f * a).rotX(lowBL, 1.2f * a).rotX(lowBR, 1.2f * a);
                // Spins the body one full turn about Z as the eased actionT runs from 0 to 1.
                p.rotZ(body, Rigs.ease(s.actionT) * 6.2831855f);
            }
            case 16 -> {
                float k = Math.min(1, s.play(cur) * 2.5f) * w;
                p.move(body, 0, -7.5f * k, 0).rotZ(body, 1.5f * k);
                p.rotZ(legFL, -0.25f * k).rotZ(legFR, 0.25f * k).rotZ(legBL, -0.25f * k).rotZ(legBR, 0.25f * k);
                p.rotX(neck, 0.9f * k);
                jaw += 0.2f * k;
            }
            case 17 -> {
                // The root rises along a half sine, peaking at 9 when actionT is 0.5, while the
                // body makes one full backward turn.
                float j = Rigs.sin(3.1415927f * s.actionT) * 9f;
                p.move(p.model.root(), 0, j * w, 0);
                p.rotX(body, -6.2831855f * Rigs.ease(s.actionT) * w);
                p.rotX(legFL, -0.7f * w).rotX(legFR, -0.7f * w).rotX(lowFL, 1.4f * w).rotX(lowFR, 1.4f * w);
                p.rotX(legBL, 0.7f * w).rotX(legBR, 0.7f * w);
            }
            case 18 -> {
                float a = s.play(cur) * w;
                p.rotX(neck, -0.15f * a).rotX(head, -0.75f * a);
                for (Part[] e : ears) p.rotX(e[0], -0.5f * a);
                p.scale(chest, 1 + 0.03f * a, 1 + 0.04f * a, 1);
                p.rotX(tail, -0.3f * a);
                jaw += (0.7f + Rigs.sin(t * 0.9f) * 0.08f) * a;
            }
            case 19 -> {
                float a = s.play(cur) * w;
                float r = Rigs.sin(t * 1.5f);
                p.rotX(neck, 0.9f * a);
                p.rotX(legFR, (-0.4f + r * 0.5f) * a).rotX(lowFR, (0.6f + Math.max(0, r) * 0.6f) * a);
            }
            case 20 -> {
                p.rotX(neck, 0.9f * hide).rotX(head, -0.5f * hide);
                for (Part[] e : ears) p.rotX(e[0], -0.8f * hide);
                p.rotZ(earR[0], -0.6f * hide).rotZ(earL[0], 0.6f * hide);
            }
            case 21 -> {
                float a = s.play(cur) * w;
                float hop = Math.abs(Rigs.sin(t * 0.5f));
                p.move(p.model.root(), 0, hop * 4f * a, 0);
                p.rotX(legFL, -0.8f * hop * a).rotX(legFR, -0.8f * hop * a)
                        .rotX(lowFL, 1.2f * hop * a).rotX(lowFR, 1.2f * hop * a);
                p.rotX(tail, -0.8f * a);
            }
            case 23 -> {
                float a = s.play(cur) * w;
                float beat = Rigs.sin(t * 0.5f);
                p.move(body, 0, Math.abs(beat) * 1.2f * a, 0).rotZ(body, beat * 0.1f * a);
                p.rotX(legFL, Math.max(0, beat) * -0.9f * a).rotX(lowFL, Math.max(0, beat) * 1.4f * a);
                p.rotX(legFR, Math.max(0, -beat) * -0.9f * a).rotX(lowFR, Math.max(0, -beat) * 1.4f * a);
                p.rotZ(head, -beat * 0.2f * a);
            }
            case 24 -> {
                float a = s.play(cur) * w;
                p.rotX(neck, -0.3f * a).rotX(head, -0.1f * a);
                for (Part[] e : ears) p.rotX(e[0], 0.4f * a);
                p.rotZ(earR[0], -0.35f * a).rotZ(earL[0], 0.35f * a);
            }
            case 25 -> {
                float a = s.play(cur);
                p.rotX(neck, -0.2f * a).rotX(head, -0.45f * a);
                for (Part[] e : ears) p.rotX(e[0], -0.4f * a);
                jaw += 0.75f * a;
            }
            case 26 -> {
                float u = s.actionT;
                // Timeline: the crouch eases in until u = 0.3 and releases by 0.38. From 0.36 the
                // deer is airborne, overlapping the release by 0.02, and air resets to -1 outside
                // that window.
                float crouch = u < 0.3f ? Rigs.ease(u / 0.3f)
                        : u < 0.38f ? 1 - (u - 0.3f) / 0.08f : 0;
                float air = u >= 0.36f && u < 0.86f ? (u - 0.36f) / 0.5f : -1;
                p.move(body, 0, -1.6f * crouch * w, 0);
                p.rotX(legBL, -0.35f * crouch * w).rotX(lowBL, 0.7f * crouch * w)
                        .rotX(legBR, -0.35f * crouch * w).rotX(lowBR, 0.7f * crouch * w);
                p.rotX(legFL, 0.2f * crouch * w).rotX(legFR, 0.2f * crouch * w);
                if (air >= 0) {
                    float arc = Rigs.sin(3.1415927f * air);
                    // Example at u = 0.61: air = 0.5, arc = 1, so the root is 11 up and 4 forward.
                    p.move(p.model.root(), 0, arc * 11f * w, air * 8f * w);
                    p.rotX(body, Rigs.lerp(-.35f, .3f, air) * w);
                    p.rotX(legFL, -1.1f * w).rotX(legFR, -1.2f * w).rotX(lowFL, 1.7f * w).rotX(lowFR, 1.8f * w);
                    p.rotX(legBL, 1.15f * w).rotX(legBR, 1.1f * w).rotX(lowBL, -0.1f * w).rotX(lowBR, -0.1f * w);
                    p.rotX(hoofBL, 0.4f * w).rotX(hoofBR, 0.4f * w);
                    p.rotX(neck, -0.2f * w).rotX(head, 0.15f * w);
                    for (Part[] e : ears) p.rotX(e[0], -0.5f * w);
                    p.rotX(tail, -1.0f * w);
                } else if (u >= 0.86f) {
                    // Landing from 0.86 to 1: the root holds its 8 forward while the body dip
                    // fades as l drops from 1 to 0.
                    float l = 1 - (u - 0.86f) / 0.14f;
                    p.move(p.model.root(), 0, 0, 8f * w);
                    p.rotX(body, 0.12f * l * w).move(body, 0, -0.8f * l * w, 0);
                }
            }
            case 28 -> {
                float a = Math.min(1, s.play(cur) * 3) * w;
                // Opposite halves of the walk cycle, so the two front legs paw in turn.
                float st = Math.max(0, -Rigs.cos(s.walkPhase));
                float st2 = Math.max(0, Rigs.cos(s.walkPhase));
                p.rotX(neck, 0.45f * a).rotX(head, -0.25f * a);
                p.rotX(legFL, -0.5f * st * a).rotX(lowFL, 1.2f * st * a)
                        .rotX(legFR, -0.5f * st2 * a).rotX(lowFR, 1.2f * st2 * a);
                for (Part[] e : ears) p.rotX(e[0], 0.3f * a);
            }
        }
        // Spins the whole model one turn about Y over the eased action time.
        if (cur == 4) p.rotY(p.model.root(), Rigs.ease(s.actionT) * 6.2831855f);
        // Action 5 uses the shared jump curve. Action 9 arcs to a peak of 6 and drifts forward by
        // actionT × 5; every other action gives 0 and skips the block.
        float j = cur == 5 ? Rigs.jump(s, 7) : cur == 9 ? Rigs.sin(3.1415927f * s.actionT) * 6f : 0;
        if (j > 0) {
            p.move(p.model.root(), 0, j * w, cur == 9 ? s.actionT * 5 * w : 0);
            // The tuck is full once the height reaches 3.
            float tuck = Rigs.clamp(j / 3, 0, 1) * w;
            p.rotX(legFL, -0.6f * tuck).rotX(legFR, -0.6f * tuck).rotX(lowFL, 1.4f * tuck).rotX(lowFR, 1.4f * tuck);
            p.rotX(legBL, 0.6f * tuck).rotX(legBR, 0.6f * tuck);
            if (cur == 9) p.rotX(body, (0.3f - 0.6f * s.actionT) * w);
        }
        return jaw;
    }

    /**
     * A constant, unaffected by coat, pose or the antler stages.
     */
    @Override
    public float height() {
        return 26;
    }

    /**
     * A constant, independent of pose, including the lying and jumping offsets.
     */
    @Override
    public float radius() {
        return 8;
    }
}

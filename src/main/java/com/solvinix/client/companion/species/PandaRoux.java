/*
 * Builds a red panda companion by assembling a tree of parts and cubes in define, colouring those
 * cubes texel by texel in paintCoat, and layering an optional pose on top in extras. The cube
 * fields set in define are the same handles paintCoat fills, so define has to run first. The left
 * limbs and ears are built with mirror from the right-side cubes, and tail4 is built with share
 * from t3. Only those source cubes get their own fill calls.
 */
package com.solvinix.client.companion.species;

import com.solvinix.client.companion.model.CompanionModel;
import com.solvinix.client.companion.model.Cube;
import com.solvinix.client.companion.model.Face;
import com.solvinix.client.companion.model.Part;
import com.solvinix.client.companion.model.Pose;
import com.solvinix.client.companion.paint.Mat;
import com.solvinix.client.companion.paint.Painter;
import com.solvinix.client.companion.paint.PixelPainter;

import java.util.Map;

/** Red panda: rust coat with a ringed tail. */
public final class PandaRoux extends QuadrupedV6 {
    /**
     * Each Mat.fur gets a name and five colour values. paintCoat also pulls single entries back
     * out through tone(1), tone(2) and tone(3).
     */
    static final Mat RUST  = Mat.fur("redPandaRust",  0x6E2412, 0x96341A, 0xBC4A22, 0xD86630, 0xEC8A48);
    static final Mat DARK  = Mat.fur("redPandaDark",  0x1E0E0C, 0x2E1614, 0x40201A, 0x562C22, 0x6E3A2C);
    static final Mat MASK  = Mat.fur("redPandaMask",  0xA8988E, 0xCCBEB2, 0xE6DAD0, 0xF6EEE6, 0xFFFFFF);
    static final Mat RING  = Mat.fur("redPandaRing",  0x9A5A2E, 0xC07A40, 0xDE9A58, 0xF0B878, 0xFAD49C);

    /**
     * Tunes fields inherited from QuadrupedV6 for this species. The happy tail lift is passed
     * through rad(30), while restNeckYaw is the plain number -6.
     */
    public PandaRoux() {
        super("panda_roux");
        cheerH = .5f;
        tailHappyLift = rad(30);
        tailCalm = .06f;
        restNeckYaw = -6;
        sleepDrop = 3.4f; sitDrop = 1.2f;
    }

    /**
     * These cubes are created in define and stay null until it runs.
     */
    private Cube torso, neckC, skull, cheeks, snout, jawC, ear1, ear2,
            upper, lower, paw, thigh, hock, pawB, t1, t2, t3, t5;

    @Override
    protected void define(CompanionModel m) {
        Part root = m.root();
        body = root.child("body", 0, 7, 0);
        chest = body.child("chest", 0, 0, 0);
        // The torso spans z -5 to 5, so the neck child placed at z 5 sits on its front face.
        torso = chest.cube("torso", -3, -3, -5, 6, 5, 10);
        neck = body.child("neck", 0, .5f, 5);
        neckC = neck.cube("neck", -2, -2.5f, -1.5f, 4, 4, 3);
        gear(neck, 2, -1.5f, -1.5f, 1.5f, 1, false);
        // scarfKnotZ is assigned before scarf is called on the same neck part.
        scarfKnotZ = 0; scarf(neck, 2, -1, -1.5f, 1.5f);

        head = neck.child("head", 0, 1, 1.5f);
        skull = head.cube("skull", -4, -2.5f, -2, 8, 6, 5);
        cheeks = head.child("cheeks", 0, 0, 0).detail()
                     .cube("cheeks", -4.5f, -2.5f, 0, 9, 2, 2);
        // The skull spans z -2 to 3 and the snout starts at z 3. Its back face would lie against
        // the skull, so it is hidden.
        snout = head.cube("snout", -1.5f, -2.5f, 3, 3, 2, 2).hide(Face.BACK);
        jaw = head.child("jaw", 0, -2.5f, 3);
        jawC = jaw.cube("jaw", -1, -1, 0, 2, 1, 2);

        eyeR = eye(head, "eyeR", -3, 2.5f, 2, 2, 3, -2f,  .5f, -1, 0);
        eyeL = eye(head, "eyeL",  1, 2.5f, 2, 2, 3,  1f, .5f,  0, 1);

        // Two-segment ears standing up, angled outward; the left side mirrors the right.
        earR = new Part[2]; earL = new Part[2];
        // Both sides get the same -6 pitch. Only the roll flips between 22 and -22.
        for (int s = 0; s < 2; s++) {
            Part[] e = s == 0 ? earR : earL;
            e[0] = head.child(s == 0 ? "earR" : "earL", s == 0 ? -3 : 3, 3.5f, 0)
                       .rot(s == 0 ? -6 : -6, 0, s == 0 ? 22 : -22);
            e[1] = e[0].child(s == 0 ? "earR2" : "earL2", 0, 2, 0);
            if (s == 0) {
                // The skull top is at y 3.5, where the ear sits, so the ear's bottom face is
                // hidden.
                ear1 = e[0].cube("ear1", -1.5f, 0, -.5f, 3, 2, 1).hide(Face.BOTTOM);
                ear2 = e[1].cube("ear2", -1.5f, 0, -.5f, 3, 1, 1);
            } else {
                // The left ear segments reuse the right-side cubes with the same origin instead of
                // defining new ones.
                e[0].mirror(ear1, -1.5f, 0, -.5f);
                e[1].mirror(ear2, -1.5f, 0, -.5f);
            }
        }

        legFR = body.child("legFR", -2, -3, 3.5f);
        // The upper leg's top meets the torso bottom at y -3, so that face is hidden.
        upper = legFR.cube("upper", -1, -2, -1, 2, 2, 2).hide(Face.TOP);
        // Front leg height adds up as 2 for the upper, 1 for the lower and 1 for the paw. The body
        // sits at 7 and the leg root at -3, which brings the paw bottom down to 7 - 3 - 4 = 0.
        lowFR = legFR.child("lowFR", 0, -2, 0);
        lower = lowFR.cube("lower", -1, -1, -1, 2, 1, 2);
        pawFR = lowFR.child("pawFR", 0, -1, 0);
        paw = pawFR.cube("paw", -1, -1, -1, 2, 1, 3);

        legFL = body.child("legFL", 2, -3, 3.5f);
        legFL.mirror(upper, -1, -2, -1);
        lowFL = legFL.child("lowFL", 0, -2, 0);
        lowFL.mirror(lower, -1, -1, -1);
        pawFL = lowFL.child("pawFL", 0, -1, 0);
        pawFL.mirror(paw, -1, -1, -1);

        // Chubby back legs.
        legBR = body.child("legBR", -2, -2.5f, -3.5f);
        // The back leg reaches the same ground line: 7 - 2.5 = 4.5 at the root, minus 2.5 to the
        // lower part, then 1 for the hock and 1 for the paw, ending at 0.
        thigh = legBR.cube("thigh", -1.5f, -2.5f, -1.5f, 3, 3, 3);
        lowBR = legBR.child("lowBR", 0, -2.5f, 0);
        hock = lowBR.cube("hock", -1, -1, -1, 2, 1, 2);
        pawBR = lowBR.child("pawBR", 0, -1, 0);
        pawB = pawBR.cube("pawB", -1, -1, -1, 2, 1, 3);

        legBL = body.child("legBL", 2, -2.5f, -3.5f);
        legBL.mirror(thigh, -1.5f, -2.5f, -1.5f);
        lowBL = legBL.child("lowBL", 0, -2.5f, 0);
        lowBL.mirror(hock, -1, -1, -1);
        pawBL = lowBL.child("pawBL", 0, -1, 0);
        pawBL.mirror(pawB, -1, -1, -1);

        // The tail is one chain of five segments. Each child starts at z -3, the back end of its
        // parent's cube. The first segment pitches 8 and later ones pitch -6 or -4, which curves
        // the tail.
        Part[][] tl = new Part[1][5];
        tl[0][0] = body.child("tail1", 0, .5f, -5).rot(8, 0, 0);
        t1 = tl[0][0].cube("t1", -1.5f, -1.5f, -3, 3, 3, 3);
        tl[0][1] = tl[0][0].child("tail2", 0, 0, -3).rot(-6, 0, 0);
        t2 = tl[0][1].cube("t2", -2, -2, -3, 4, 4, 3);
        tl[0][2] = tl[0][1].child("tail3", 0, 0, -3).rot(-6, 0, 0);
        t3 = tl[0][2].cube("t3", -2, -2, -3, 4, 4, 3);
        tl[0][3] = tl[0][2].child("tail4", 0, 0, -3).rot(-6, 0, 0);
        // tail4 gets no cube field of its own, so paintCoat has no separate fill for it.
        tl[0][3].share(t3, -2, -2, -3);
        tl[0][4] = tl[0][3].child("tail5", 0, 0, -3).rot(-4, 0, 0);
        t5 = tl[0][4].cube("t5", -1.5f, -1.5f, -3, 3, 3, 3);
        tails = tl;
    }

    @Override
    protected void paintCoat(Painter p, PixelPainter x, String companionId) {
        // Body: rust with a dark underside band; neck matches.
        p.fill(torso, t -> t.face == Face.BOTTOM || (t.side() && t.y < 5) ? x.c(DARK, t) : x.c(RUST, t));
        p.fill(neckC, t -> x.c((t.face == Face.BOTTOM || (t.face == Face.FRONT && t.j < 2)) ? DARK : RUST, t));

        // Head: rust with a dark underside, pale cheeks and muzzle, dark nose.
        p.fill(skull, t -> t.face == Face.BOTTOM ? x.c(DARK, t) : x.c(RUST, t));
        p.fill(cheeks, t -> {
            // Each mask row has nine characters and there are two rows, matching the cheek cube's
            // 9 by 2 size.
            x.keepXY(t, PixelPainter.mask("##_____##", "###___###"));
            return x.c(MASK, t);
        });
        p.fill(snout, t -> x.c(MASK, t));
        // The nose pattern is three wide, the same width as the snout.
        x.stamp(snout, Face.FRONT, 0, 0, new String[]{"NNN", ".N."}, PixelPainter.pal('N', Mat.NOSE.tone(1)));
        x.stamp(snout, Face.TOP, 0, 1, new String[]{"NNN"}, PixelPainter.pal('N', Mat.NOSE.tone(2)));
        p.fill(jawC, t -> x.c(MASK, t));

        // Ears: pale front with a dark stripe, rust back.
        p.fill(ear1, t -> t.face == Face.FRONT ? (t.i == 1 ? x.c(DARK, t) : x.c(MASK, t))
                                               : x.c(t.face == Face.BACK ? RUST : MASK, t));
        // The mask has three columns, matching ear2's width of 3.
        p.fill(ear2, t -> { x.keepXY(t, PixelPainter.mask("_#_")); return x.c(MASK, t); });

        // Legs: dark, with rust on top of the thighs.
        p.fill(upper, t -> x.c(DARK, t));
        p.fill(lower, t -> x.c(DARK, t));
        // The extra argument to c is 0 on the top face and -1 on every other face.
        p.fill(paw, t -> x.c(DARK, t, t.face == Face.TOP ? 0 : -1));
        p.fill(thigh, t -> x.c(t.face == Face.TOP || t.y > 4.5f ? RUST : DARK, t));
        p.fill(hock, t -> x.c(DARK, t));
        p.fill(pawB, t -> x.c(DARK, t, t.face == Face.TOP ? 0 : -1));

        // Tail: alternating rust and ring bands, dark tip.
        p.fill(t1, t -> x.c(RUST, t));
        p.fill(t2, t -> x.c(RING, t));
        p.fill(t3, t -> x.c(RUST, t));
        // The tip cube runs from local z 0 back to -3. Texels with lz below -1, the back two
        // units, get DARK.
        p.fill(t5, t -> x.c(-t.lz > 1 ? DARK : RING, t));

        // The eye cubes come from the eye() calls in define, and the pupil gets a fixed colour.
        for (VanillaSpecies.Eye e : new VanillaSpecies.Eye[]{eyeR, eyeL}) {
            p.fill(e.upperCube, t -> x.c(RUST, t));
            p.fill(e.lowerCube, t -> x.c(RUST, t));
            p.fill(e.pupilCube, t -> 0x0C0606);
        }

        Map<Character, Integer> pal = PixelPainter.pal(
                'W', MASK.tone(3), 'w', MASK.tone(2), 'I', 0x4A2A16,
                'H', 0xF6EEE6, 'T', RUST.tone(1));
        // The eight columns and six rows cover the skull's 8 by 6 front face.
        x.stamp(skull, Face.FRONT, 0, 0, new String[]{
                ".WW..WW.", ".HI..IH.", "WII..IIW", "WTTwwTTW", "WWTwwTWW", "wWWWWWWw"}, pal);
    }

    @Override
    protected float extras(Pose p, AnimState s, QuadrupedV6.Mix m, float jaw) {
        // The pose only applies when detail is on and play(21) is positive. Otherwise the jaw
        // value passes through unchanged.
        float r = s.detail ? s.play(21) : 0;
        if (r <= 0) return jaw;
        // For example, r = 0.5 gives min(1, 0.8) = 0.8, which is then scaled by the stand weight.
        float k = Math.min(1f, r * 1.6f) * m.stand;
        float shake = Rigs.sin(s.time * .6f) * .12f * k;
        p.rotX(body, -1.05f * k).move(body, 0, 2.6f * k, -2f * k);
        p.rotX(neck, .6f * k).rotX(head, .35f * k);
        // shake is added on one front leg and subtracted on the other, so the two wobble in
        // opposite directions.
        p.rotX(legFL, -.5f * k).rotZ(legFL, -0.7f * k - shake)
         .rotX(legFR, -.5f * k).rotZ(legFR,  0.7f * k + shake);
        p.rotX(legBL, 1.0f * k).rotX(legBR, 1.0f * k)
         .rotX(pawBL, -.4f * k).rotX(pawBR, -.4f * k);
        p.rotX(tails[0][0], .6f * k);
        // The jaw opens further, in proportion to the same weight k.
        return jaw + .25f * k;
    }

    @Override public float height() { return 14; }
    @Override public float radius() { return 7; }
}

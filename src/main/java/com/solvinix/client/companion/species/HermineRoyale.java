/*
 * Builds, paints and animates an ermine companion on top of QuadrupedV6. define() builds the body,
 * a neck carrying gear and a scarf, a head with mirrored ears, a crown band with four shared
 * corner points, three-segment legs whose left side mirrors the right, and a four-segment tail
 * chain. paintCoat() fills those cubes, which are kept as fields for this purpose. It uses the
 * ERMINE material, darkens the tail tip with soot, gilds the crown and stamps a glowing amethyst
 * pixel on it. extras() sways the crown, and while action 21 plays in detail mode it rears the
 * body upright.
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

/** Hermine Royale – Hermelin mit goldenem Kronreif und glühendem Amethyst. */
public final class HermineRoyale extends QuadrupedV6 {

    public HermineRoyale() {
        super("hermine_royale");
        // Overrides tunings of QuadrupedV6; rad() converts degrees.
        swingF = 0.75f; swingB = 0.7f; bobAmt = 0.7f;
        cheerH = 0.3f; jumpH = 5.0f; sitDrop = 0.8f; sleepDrop = 2.2f; tailHappyLift = rad(35.0f); restNeckYaw = -10f; earJoy = 0.15f;
    }

    /**
     * Each material holds five tones. The painter picks among them through tone(n) and the shade
     * offsets passed to x.c.
     */
    static final Mat ERMINE = Mat.fur("ermineWhite", 0xA8A6B6, 0xCAC8D6, 0xE4E2EA, 0xF6F5F6, 0xFFFFFF);
    static final Mat AMETHYST = Mat.hard("prestigeAmethyst", 0x3A1E5A, 0x5C2E8E, 0x8A4CC4, 0xC77DFF, 0xEED8FF);

    private Cube torso, neckC, skull, snout, jawC, ear1, upper, lower, paw, thigh, hock, pawB;
    private Cube t1, t2, t3, t4, band, point;
    private Part crown;

    @Override protected void define(CompanionModel m) {
        Part root = m.root();

        body = root.child("body", 0, 5, 0);
        chest = body.child("chest", 0, 0, 0);
        torso = chest.cube("torso", -2, -2, -6, 4, 4, 12);

        // The neck pitches −24 and the head +24, so the two roughly cancel and the head sits
        // level.
        neck = body.child("neck", 0, 0.5f, 6).rot(-24, 0, 0);
        neckC = neck.cube("neck", -1.5f, -2, -1.5f, 3, 4, 3);
        gear(neck, 1.5f, -1, -1.5f, 1.5f, 1, false);
        scarfKnotZ = 0f; scarf(neck, 1.5f, -0.5f, -1.5f, 1.5f);
        head = neck.child("head", 0, 2, 0.5f).rot(24, 0, 0);
        skull = head.cube("skull", -3, -2, -2, 6, 4, 4);
        // The back face coincides with the skull front at z = 2, so it is hidden.
        snout = head.cube("snout", -1.5f, -2, 2, 3, 2, 2).hide(Face.BACK);
        jaw = head.child("jaw", 0, -2, 2);
        jawC = jaw.cube("jaw", -1, -1, 0, 2, 1, 2);
        eyeR = eye(head, "eyeR", -2, 1, 1, 1, 2, -2, 0, 0, 0);
        eyeL = eye(head, "eyeL", 1, 1, 1, 1, 2, 1, 0, 0, 0);

        earR = new Part[1]; earL = new Part[1];
        earR[0] = head.child("earR", -2, 2, -0.5f).rot(0, 0, 20);
        // The bottom face rests on the skull top at y = 2, so it is hidden.
        ear1 = earR[0].cube("ear1", -1, 0, -0.5f, 2, 2, 1).hide(Face.BOTTOM);
        earL[0] = head.child("earL", 2, 2, -0.5f).rot(0, 0, -20);
        earL[0].mirror(ear1, -1, 0, -0.5f);

        // Kronreif mit vier Zacken
        crown = head.child("crown", 0.5f, 2, 0).rot(0, 8, -12);
        band = crown.cube("band", -1.5f, 0, -1.5f, 3, 1, 3);
        // One point cube is created, and share() places three more at the other corners of the 3×3
        // band, one unit above it with their bottoms hidden.
        point = crown.cube("pointFL", 0.5f, 1, 0.5f, 1, 1, 1).hide(Face.BOTTOM);
        crown.share(point, -1.5f, 1, 0.5f).hide(Face.BOTTOM);
        crown.share(point, 0.5f, 1, -1.5f).hide(Face.BOTTOM);
        crown.share(point, -1.5f, 1, -1.5f).hide(Face.BOTTOM);

        legFR = body.child("legFR", -1.5f, -2, 4.5f);
        upper = legFR.cube("upper", -1, -1, -1, 2, 1, 2).hide(Face.TOP);
        lowFR = legFR.child("lowFR", 0, -1, 0); lower = lowFR.cube("lower", -1, -1, -1, 2, 1, 2);
        pawFR = lowFR.child("pawFR", 0, -1, 0); paw = pawFR.cube("paw", -1, -1, -1, 2, 1, 2);
        // Left legs mirror the right cubes at the same local coordinates; only the part offsets
        // flip in x.
        legFL = body.child("legFL", 1.5f, -2, 4.5f); legFL.mirror(upper, -1, -1, -1);
        lowFL = legFL.child("lowFL", 0, -1, 0); lowFL.mirror(lower, -1, -1, -1);
        pawFL = lowFL.child("pawFL", 0, -1, 0); pawFL.mirror(paw, -1, -1, -1);
        legBR = body.child("legBR", -1.5f, -1.5f, -4.5f);
        thigh = legBR.cube("thigh", -1.5f, -1.5f, -1.5f, 3, 2, 3);
        lowBR = legBR.child("lowBR", 0, -1.5f, 0); hock = lowBR.cube("hock", -1, -1, -1, 2, 1, 2);
        pawBR = lowBR.child("pawBR", 0, -1, 0); pawB = pawBR.cube("pawB", -1, -1, -1, 2, 1, 3);
        legBL = body.child("legBL", 1.5f, -1.5f, -4.5f); legBL.mirror(thigh, -1.5f, -1.5f, -1.5f);
        lowBL = legBL.child("lowBL", 0, -1.5f, 0); lowBL.mirror(hock, -1, -1, -1);
        pawBL = lowBL.child("pawBL", 0, -1, 0); pawBL.mirror(pawB, -1, -1, -1);

        // Each segment hangs 3 units behind the previous one, with the pitch bending further down
        // the chain. tails holds this single chain.
        Part[] tl = new Part[4];
        tl[0] = body.child("tail1", 0, 1, -6).rot(-12, 0, 0); t1 = tl[0].cube("t1", -1, -1, -3, 2, 2, 3);
        tl[1] = tl[0].child("tail2", 0, 0, -3).rot(6, 0, 0); t2 = tl[1].cube("t2", -1, -1, -3, 2, 2, 3);
        tl[2] = tl[1].child("tail3", 0, 0, -3).rot(10, 0, 0); t3 = tl[2].cube("t3", -1, -1, -3, 2, 2, 3);
        tl[3] = tl[2].child("tail4", 0, 0, -3).rot(12, 0, 0); t4 = tl[3].cube("t4", -1, -1, -2, 2, 2, 2);
        tails = new Part[][] { tl };
    }

    @Override protected void paintCoat(Painter p, PixelPainter x, String companionId) {
        // The bottom face is shaded one step darker (−1).
        p.fill(torso, t -> x.c(ERMINE, t, t.face == Face.BOTTOM ? -1 : 0));
        p.fill(neckC, t -> x.c(ERMINE, t)); p.fill(skull, t -> x.c(ERMINE, t));
        p.fill(snout, t -> x.c(ERMINE, t));
        x.stamp(snout, Face.FRONT, 0, 0, new String[]{".N."}, PixelPainter.pal('N', Mat.NOSE.tone(1)));
        p.fill(jawC, t -> x.c(ERMINE, t));
        // Pink marks one column of the front face's second row: i = 0 when t.x > 0, otherwise i =
        // 1.
        p.fill(ear1, t -> t.face == Face.FRONT && t.j == 1 && (t.x > 0 ? t.i == 0 : t.i == 1) ? x.c(Mat.PINK, t) : x.c(ERMINE, t));
        for (Cube c : new Cube[]{upper, lower, thigh, hock}) p.fill(c, t -> x.c(ERMINE, t));
        for (Cube c : new Cube[]{paw, pawB}) p.fill(c, t -> x.c(ERMINE, t, t.face == Face.TOP ? 0 : -1));
        p.fill(t1, t -> x.c(ERMINE, t)); p.fill(t2, t -> x.c(ERMINE, t));
        // The segment spans z −3..0, so −lz > 1.5 turns its rear half to soot ahead of the
        // all-soot tip.
        p.fill(t3, t -> x.c(-t.lz > 1.5f ? Mat.SOOT : ERMINE, t));
        p.fill(t4, t -> x.c(Mat.SOOT, t, 1));
        p.fill(band, t -> x.c(Mat.GOLD, t)); p.fill(point, t -> x.c(Mat.GOLD, t, 1));
        // Glühender Amethyst vorn am Kronreif
        x.stamp(band, Face.FRONT, 1, 0, new String[]{"A"}, PixelPainter.pal('A', AMETHYST.tone(3)));
        x.glow(band, Face.FRONT, 1, 0, AMETHYST.tone(4), 0.5f);
        for (Eye e : new Eye[]{eyeR, eyeL}) {
            p.fill(e.upperCube, t -> x.c(ERMINE, t)); p.fill(e.lowerCube, t -> x.c(ERMINE, t));
            p.fill(e.pupilCube, t -> 0xEEF0F8);
        }
        Map<Character, Integer> pal = PixelPainter.pal('E', 0x0C0A10, 'l', ERMINE.tone(1));
        x.stamp(skull, Face.FRONT, 0, 0, new String[]{".l..l.", ".E..E."}, pal);
    }

    /**
     * Both paths return jaw unchanged. The crown rolls with happiness and against spring[2].
     */
    @Override protected float extras(Pose p, AnimState s, Mix m, float jaw) {
        float t = s.time;
        p.rotZ(crown, Rigs.sin(t * 0.5f) * 0.12f * m.happy - s.spring[2] * 0.2f);
        float r = s.detail ? s.play(21) : 0;
        if (r <= 0) return jaw;
        // The play value is boosted by 1.6 and capped at 1, so the pose is complete from r =
        // 0.625; r = 0.5 gives 0.8. m.stand scales it further.
        float k = Math.min(1f, r * 1.6f) * m.stand;
        // The body pitches back 1.3 rad and lifts. Neck, head and legs counter-rotate, so the
        // animal rears onto its hind legs.
        p.rotX(body, -1.3f * k).move(body, 0, 4.5f * k, -4 * k);
        p.rotX(neck, 0.9f * k).rotX(head, 0.3f * k).rotY(head, Rigs.sin(t * 0.18f) * 0.6f * k);
        p.rotX(legFL, 1.1f * k).rotX(legFR, 1.1f * k).rotX(lowFL, -1.2f * k).rotX(lowFR, -1.2f * k);
        p.rotX(legBL, 1.25f * k).rotX(legBR, 1.25f * k).rotX(pawBL, 0.1f * k).rotX(pawBR, 0.1f * k);
        p.rotX(tails[0][0], 1.0f * k);
        return jaw;
    }

    @Override public float height() { return 12; }
    @Override public float radius() { return 6; }
}

/*
 * Builds, paints and animates a rhino-shaped companion. `define` hangs a part tree under the model
 * root (body, chest, neck, head, legs and tail, plus dust parts on the root) and keeps the parts
 * and cubes in fields. `paintCoat` colours those cubes texel by texel from a `Coat` picked by
 * companion id or look palette, and `animate` turns each frame's `AnimState` into rotations, moves
 * and scales on the same parts. `define` must therefore run before either of the other two, which
 * read its fields. The static helpers (`sc`, `flank`, `fold`, `wrinkle`, `shieldC`, `lava`,
 * `hornC`) work out tone shifts and glow for single texels.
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

/** Rhino companion: a broad barrel body, horned head, flank shields and a whip tail. */
public final class Rhino extends VanillaSpecies {
    //  Coat styles; an unknown id without a palette falls back to GRIS.
    public static final int PLAIN = 0, WOOL = 1, STEEL = 2, MAGMA = 3;
    /**
     * A rhino colour set: `skin` paints the hide, `shield` the flank plates, `horn` the horns.
     * `iris` feeds the eye decals. `style` switches the WOOL skirt, tuft and ear tips, the STEEL
     * shield seams and the MAGMA lava and glow. `fireflies` is what `fireflyColor` returns; among
     * the built-in coats only MAGMA_C sets it above 0.
     */
    public record Coat(Mat skin, Mat shield, Mat horn, int iris, int style, int fireflies) {}

    /**
     * Wraps five tones as a non-FUR material, so `sc` shades hides made this way through the chest
     * flank or flat path rather than the fur path.
     */
    private static Mat skin(String n, int... t) { return new Mat(n, Mat.Kind.EYE, t); }
    /**
     * HORN is shared by GRIS and CUIRASSE. NAIL is used only by the toenail stamps and DUST only
     * by the dust puff cube.
     */
    private static final Mat HORN  = Mat.hard("rhHorn", 6181956, 8681570, 11050112, 13155486, 15129792);
    private static final Mat NAIL  = Mat.hard("rhNail", 7235160, 9734776, 11971734, 13813936, 15393484);
    private static final Mat DUST  = Mat.fur("rhDust", 9075298, 11048568, 12890772, 14338734, 15655626);
    /**
     * LAVA lights the MAGMA front horn tip. EMBER colours the sparse embers between lava seams.
     */
    private static final int LAVA = 0xFF8A20, EMBER = 0x5A1208;
    /**
     * Indexed by the heat level 0..2 worked out in `lava`, from the seam rim to its hottest texel.
     */
    private static final int[] LAVA_RAMP = { 0xD02A12, 0xFF5A18, 0xFF9A2C };

    // GRIS — the untinted rhino.
    private static final Mat GREY = skin("rhGrey", 3815486, 5394262, 6973292, 8815487, 10657432);
    /**
     * Also the fallback coat when neither the id nor the palette gives one.
     */
    public static final Coat GRIS = new Coat(GREY, GREY, HORN, 0x3A2A1E, PLAIN, 0);
    // LAINEUX — thick wooly hide, pale horn.
    private static final Mat WOOLC = Mat.fur("rhWool", 2890256, 4466712, 6175266, 8015922, 9857606);
    public static final Coat LAINEUX = new Coat(WOOLC, WOOLC,
        Mat.hard("rhHornPale", 8024160, 10524288, 12892830, 14735036, 16183516), 0x24160E, WOOL, 0);
    // CUIRASSE — iron hide with steel shields.
    public static final Coat CUIRASSE = new Coat(
        skin("rhIronSkin", 3947072, 5591642, 7236464, 9078658, 10920604),
        skin("rhSteelFold", 5922406, 8027782, 10396328, 12633288, 14738662),
        HORN, 0x3A7AD0, STEEL, 0);
    // MAGMA — basalt hide, lava seams on the shields, glowing eyes and horn tip.
    public static final Coat MAGMA_C = new Coat(
        skin("rhBasalt", 1446420, 2235422, 3156008, 4208186, 5786188),
        skin("rhBasaltShield", 1183248, 1840664, 2629666, 3681326, 5128258),
        Mat.hard("rhObsidianHorn", 1578010, 2498600, 3550776, 4866124, 6707816),
        0xFFB040, MAGMA, 0xFF6A20);

    /**
     * Keys are companion ids. `coat` and `fireflyColor` both look ids up here.
     */
    public static final Map<String, Coat> COATS = Map.of(
        "rhino_gris", GRIS, "rhino_laineux", LAINEUX, "rhino_cuirasse", CUIRASSE, "rhino_magma", MAGMA_C);
    /**
     * Resolution order: a known id wins; otherwise a palette of at least four entries builds a
     * PLAIN coat; otherwise GRIS. The null check comes before the lookup because `Map.of` maps
     * throw on a null key. Palette entries past index 3 are ignored, and a three-entry palette
     * falls back to GRIS.
     */
    public static Coat coat(String id, int[] palette) {
        Coat c = id == null ? null : COATS.get(id);
        if (c != null) return c;
        if (palette != null && palette.length >= 4) {
            // The derived skin and shield tones are rewrapped as Kind.EYE materials, so custom
            // coats take the same non-fur shading path as the built-in hides. The horn keeps its
            // derived HARD material, and `palette[3]` becomes the iris colour.
            Mat sk = new Mat("skin", Mat.Kind.EYE, Mat.derived("skin", Mat.Kind.EYE, palette[0]).t());
            return new Coat(sk, new Mat("shield", Mat.Kind.EYE, Mat.derived("shield", Mat.Kind.EYE, palette[1]).t()),
                Mat.derived("horn", Mat.Kind.HARD, palette[2]), palette[3], PLAIN, 0);
        }
        return GRIS;
    }

    /**
     * Height of the body pivot above the root. The foot reaches the root exactly: body 34, leg
     * pivot -12, shin pivot -9, foot bottom -13, and 34 - 12 - 9 - 13 = 0.
     */
    private static final float BODY_Y = 34f;

    public Rhino() { super("rhino"); }

    //  PARTS
    private Part body, chest, neck, head, jaw, woolP;
    /**
     * In each chain, index 0 is the part attached to the head or body and each later index is a
     * child of the one before.
     */
    private final Part[] earR = new Part[2], earL = new Part[2], tail = new Part[3];
    private final Part[] hornF = new Part[3];
    private final Part[] hornB = new Part[2];
    /**
     * Holds the same arrays as `earL` and `earR`, so loops over `ears` move both ears.
     */
    private final Part[][] ears = {earL, earR};
    private Part legFR, legFL, legBR, legBL, lowFR, lowFL, lowBR, lowBL;
    /**
     * Four puff parts on the root, each sharing the single `dustC` cube.
     */
    private final Part[] dust = new Part[4];
    private Eye eyeR, eyeL;
    //  CUBES
    private Cube torso, torsoLo, back, back2, hump, hump2, belly, breast, rump;
    private Cube shieldF, shieldB, skirt;
    private Cube neckC, skull, face, snout, jawC, brow;
    private Cube ear1, ear2, h1, h2, h3, h4, h5;
    private Cube upper, lower, foot, thigh, tail1, tail2, tuft, dustC;

    /**
     * Arguments read as origin x, y, z then size w, h, d; the torso, for example, spans x -13..13,
     * y -10..14 and z -24..24. `hide` drops the faces named, and `mirror` copies a cube to the
     * opposite side at the given origin.
     */
    @Override protected void define(CompanionModel m) {
        Part root = m.root();
        body = root.child("body", 0, BODY_Y, 0);
        chest = body.child("chest", 0, 0, 0);
        //  TORSO — a barrel with a raised back, a hump over the shoulders and a level underline.
        torso = chest.cube("torso", -13, -10, -24, 26, 24, 48);
        torsoLo = chest.cube("torsoLo", -12, -14, -22, 24, 4, 44).hide(Face.TOP);
        back = chest.cube("back", -12, 14, -22, 24, 1, 44).hide(Face.BOTTOM);
        back2 = chest.cube("back2", -10, 15, -18, 20, 1, 34).hide(Face.BOTTOM);
        hump = chest.cube("hump", -10, 16, 8, 20, 2, 14).hide(Face.BOTTOM);
        hump2 = chest.cube("hump2", -7, 18, 10, 14, 2, 10).hide(Face.BOTTOM);
        belly = chest.cube("belly", -10, -15, -18, 20, 1, 36).hide(Face.TOP);
        breast = chest.cube("breast", -11, -11, 24, 22, 22, 2).hide(Face.BACK);
        rump = chest.cube("rump", -11, -12, -26, 22, 24, 2).hide(Face.FRONT);
        //  SHIELDS — flank plates just outside the torso, front and rear on each side.
        shieldF = chest.cube("shieldF", -14, -10, 4, 1, 23, 18).hide(Face.LEFT);
        Cube sfl = chest.mirror(shieldF, 13, -10, 4);
        shieldB = chest.cube("shieldB", -14, -9, -23, 1, 21, 17).hide(Face.LEFT);
        Cube sbl = chest.mirror(shieldB, 13, -9, -23);
        //  WOOL SKIRT — side panels hanging below the belly, painted only for the wool coat.
        woolP = chest.child("wool", 0, 0, 0).detail(.5f);
        skirt = woolP.cube("skirt", -14.5f, -16, -20, 29, 6, 40)
            .only(Face.LEFT, Face.RIGHT);
        //  Shields and skirt stand clear of the body, so nothing casts shadows onto them.
        for (Cube c : new Cube[]{shieldF, sfl, shieldB, sbl, skirt}) noCast.add(c);
        // The neck starts at z 22, inside the torso's front at z 24, so its hidden back face is
        // never seen. `gear` and `scarf` attach to this part.
        neck = body.child("neck", 0, -0.5f, 22);
        neckC = neck.cube("neck", -10, -10, 0, 20, 20, 8).hide(Face.BACK);
        gear(neck, 10, 6, 0, 8, 2, false);
        scarf(neck, 10, 2f, 0, 8);
        //  HEAD — skull, face and snout, pitched down; the jaw hinges under the snout.
        head = neck.child("head", 0, -1, 6).rot(24, 0, 0);
        skull = head.cube("skull", -9, -8, -4, 18, 16, 14);
        face = head.cube("face", -8, -8, 10, 16, 13, 9).hide(Face.BACK);
        snout = head.cube("snout", -7, -9, 19, 14, 11, 5).hide(Face.BACK);
        // The jaw pivots at y -9, z 17, the bottom of the snout (y -9..2, z 19..24). `animate`
        // swings it with a single `rotX` clamped to 0..0.6.
        jaw = head.child("jaw", 0, -9, 17);
        jawC = jaw.cube("lip", -6, -3, 0, 12, 3, 7);
        brow = head.child("brow", 0, 0, 0).detail(.5f).cube("brow", -9.5f, 2, 3, 19, 2, 6).hide(Face.BOTTOM);
        // The sockets sit on the skull sides at x ∓9 and are yawed ∓90°, so each eye is built in a
        // frame facing outward.
        Part sockR = head.child("sockR", -9, 0, 0).rot(0, -90, 0);
        Part sockL = head.child("sockL", 9, 0, 0).rot(0, 90, 0);
        eyeR = eye(sockR, "eyeR", 6, 2, 2, 2, 0, 7, 0, 0, 0);
        eyeL = eye(sockL, "eyeL", -8, 2, 2, 2, 0, -8, 0, 0, 0);
        //  HORNS — a three-segment front horn and a two-segment rear horn, then the ears.
        hornF[0] = head.child("hornF", 0, 5, 15).rot(-34, 0, 0);
        h1 = hornF[0].cube("h1", -3, 0, -3, 6, 7, 6).hide(Face.BOTTOM);
        hornF[1] = hornF[0].child("hornF2", 0, 7, 0).rot(-12, 0, 0);
        h2 = hornF[1].cube("h2", -2, 0, -2, 4, 6, 4).hide(Face.BOTTOM);
        hornF[2] = hornF[1].child("hornF3", 0, 6, -.5f).rot(-18, 0, 0);
        h3 = hornF[2].cube("h3", -1, 0, -1, 2, 5, 2).hide(Face.BOTTOM);
        hornB[0] = head.child("hornB", 0, 8, 5).rot(-30, 0, 0);
        h4 = hornB[0].cube("h4", -2, 0, -2, 4, 5, 4).hide(Face.BOTTOM);
        hornB[1] = hornB[0].child("hornB2", 0, 5, 0).rot(-14, 0, 0);
        h5 = hornB[1].cube("h5", -1, 0, -1, 2, 3, 2).hide(Face.BOTTOM);
        // s = 0 builds the right ear and creates `ear1` and `ear2`. s = 1 mirrors those cubes onto
        // the left ear, so the right pass must run first.
        for (int s = 0; s < 2; s++) {
            Part[] e = (s == 0) ? earR : earL;
            e[0] = head.child(s == 0 ? "earR" : "earL", s == 0 ? -7 : 7, 8, -2).rot(-26, s == 0 ? -20 : 20, s == 0 ? 22 : -22);
            e[1] = e[0].child(s == 0 ? "earR2" : "earL2", 0, 4, 0).rot(-6, 0, 0).detail(.5f);
            if (s == 0) {
                ear1 = e[0].cube("ear1", -1.5f, 0, -1.5f, 3, 4, 3).hide(Face.BOTTOM);
                ear2 = e[1].cube("ear2", -1.5f, 0, -1.5f, 3, 2, 3).hide(Face.BOTTOM);
            } else { e[0].mirror(ear1, -1.5f, 0, -1.5f); e[1].mirror(ear2, -1.5f, 0, -1.5f); }
        }
        //  LEGS — upper segment plus a lower shin and foot; the left legs mirror the right ones and the
        //  hind shins share the front shin cubes.
        legFR = body.child("legFR", -8, -12, 16);
        upper = legFR.cube("upper", -5, -9, -5, 10, 11, 10).hide(Face.TOP);
        lowFR = legFR.child("lowFR", 0, -9, 0);
        lower = lowFR.cube("lower", -4, -9, -4, 8, 9, 8).hide(Face.TOP, Face.BOTTOM);
        foot = lowFR.cube("foot", -5, -13, -5, 10, 4, 10);
        legFL = body.child("legFL", 8, -12, 16);
        legFL.mirror(upper, -5, -9, -5);
        lowFL = legFL.child("lowFL", 0, -9, 0);
        lowFL.mirror(lower, -4, -9, -4);
        lowFL.mirror(foot, -5, -13, -5);
        legBR = body.child("legBR", -8.5f, -12, -15.5f);
        thigh = legBR.cube("thigh", -5, -9, -7, 10, 13, 12).hide(Face.TOP);
        lowBR = legBR.child("lowBR", 0, -9, -1);
        // The right hind shin reuses the front `lower` and `foot` cubes through `share`, while the
        // left hind shin mirrors them like the left foreleg.
        lowBR.share(lower, -4, -9, -4);
        lowBR.share(foot, -5, -13, -5);
        legBL = body.child("legBL", 8.5f, -12, -15.5f);
        legBL.mirror(thigh, -5, -9, -7);
        lowBL = legBL.child("lowBL", 0, -9, -1);
        lowBL.mirror(lower, -4, -9, -4);
        lowBL.mirror(foot, -5, -13, -5);
        //  TAIL — thin three-segment chain ending in a tuft.
        tail[0] = body.child("tail1", 0, 8, -26).rot(14, 0, 0);
        tail1 = tail[0].cube("tail1", -1, -6, -1, 2, 6, 2).hide(Face.TOP);
        tail[1] = tail[0].child("tail2", 0, -6, 0).rot(6, 0, 0);
        tail2 = tail[1].cube("tail2", -1, -5, -1, 2, 5, 2).hide(Face.TOP);
        tail[2] = tail[1].child("tail3", 0, -5, 0).rot(4, 0, 0);
        tuft = tail[2].cube("tuft", -1.5f, -4, -1.5f, 3, 4, 3);
        //  DUST PUFFS — chunks on the root, hidden until an action kicks them up.
        for (int i = 0; i < dust.length; i++) {
            dust[i] = root.child("dust" + i, -8, 2, 22).hidden();
            if (i == 0) dustC = dust[i].cube("dust", -2, -2, -2, 4, 4, 4);
            else dust[i].share(dustC, -2, -2, -2);
        }
        noCast.add(dustC);
    }

    /**
     * Each fill lambda returns a colour for one texel, usually a coat tone moved by a shift where
     * negative is darker. Stamps are issued after their cube's fill so the decal goes over the
     * base colour.
     */
    @Override protected void paintCoat(Painter p, PixelPainter x, String companionId) {
        Coat c = coat(companionId, p.look.palette());
        Mat sk = c.skin;
        boolean wool = c.style == WOOL;
        p.fill(torso, t -> sc(x, c, sk, t, 0));
        p.fill(torsoLo, t -> sc(x, c, sk, t, t.face == Face.BOTTOM ? -1 : 0));
        p.fill(back, t -> sc(x, c, sk, t, 0));
        p.fill(back2, t -> sc(x, c, sk, t, 0));
        p.fill(hump2, t -> sc(x, c, sk, t, t.face == Face.TOP ? 0 : (-1 + (t.j == 0 ? 1 : 0))));   // dark sides, lit bottom row
        // Same rule as `hump2`: for example a side texel in row 0 gets -1 + 1 = 0, and every other
        // side row gets -1.
        p.fill(hump, t -> sc(x, c, sk, t, t.face == Face.TOP ? 0 : (-1 + (t.j == 0 ? 1 : 0))));
        p.fill(belly, t -> sc(x, c, sk, t, -1));
        p.fill(breast, t -> sc(x, c, sk, t, 0));
        // Darkens a centre seam on the rear face, limited to |x| < 0.6 and the first ten rows.
        p.fill(rump, t -> sc(x, c, sk, t, (t.face == Face.BACK && Math.abs(t.x) < .6f && t.j < 10) ? -1 : 0));
        // The mask passed to `keepZY` cuts the plate outline; `shieldC` gets the same mask to find
        // rim texels by probing neighbours.
        p.fill(shieldF, t -> { x.keepZY(t, SHIELD_F); return shieldC(x, c, t, SHIELD_F); });
        p.fill(shieldB, t -> { x.keepZY(t, SHIELD_B); return shieldC(x, c, t, SHIELD_B); });
        // Non-wool coats zero the alpha and return 0, so the always-built skirt does not show.
        p.fill(skirt, t -> { if (!wool) { t.alpha = 0; return 0; } x.jag(t, 3); return x.c(sk, t, -1); });
        // neck: darker fold rows on the sides and a dark rim where it meets the body.
        p.fill(neckC, t -> {
            // `t.i / 3 % 2` parses as `(t.i / 3) % 2`, so the fold rows step by one every three
            // columns. Columns 0..2 darken rows 0, 4, 8; columns 3..5 darken rows 3, 7.
            if (t.side() && t.face != Face.FRONT && Math.floorMod(t.j + t.i / 3 % 2, 4) == 0) return sc(x, c, sk, t, -1);
            // `lz < 1` is the first unit of the neck from its back, where it meets the body,
            // giving the dark rim.
            if (t.side() && t.face != Face.FRONT && t.lz < 1.0f) return sc(x, c, sk, t, -1);
            return sc(x, c, sk, t, 0); });
        p.fill(skull, t -> sc(x, c, sk, t, t.face == Face.BOTTOM ? -1 : 0));
        p.fill(face, t -> {
            // Vertical creases on the lower face sides: columns with i mod 4 = 1 (1, 5, 9, …) in
            // rows above 7.
            if (t.side() && t.face != Face.FRONT && Math.floorMod(t.i, 4) == 1 && t.j > 7) return sc(x, c, sk, t, -1);
            return sc(x, c, sk, t, 0); });
        // The snout sides are one tone lighter than its front and underside.
        p.fill(snout, t -> sc(x, c, sk, t, (t.face == Face.FRONT || t.face == Face.BOTTOM) ? 0 : 1));
        p.fill(jawC, t -> sc(x, c, sk, t, (t.face == Face.FRONT) ? -1 : 0));
        p.fill(brow, t -> sc(x, c, sk, t, t.face == Face.TOP ? 1 : 0));
        //  Lip line on the snout front and nostrils on its sides.
        Map<Character,Integer> nose = PixelPainter.pal('n', Mat.NOSE.tone(1), 'N', Mat.NOSE.tone(2), 'm', sk.tone(0));
        x.stamp(snout, Face.FRONT, 0, 9, new String[]{ ".mmmmmmmmmm." }, nose);
        // The patterns are mirror images. Column 0 on one side and column 3 on the other (3..4 of
        // the 5-deep snout) put the nostrils at matching ends.
        x.stamp(snout, Face.LEFT, 0, 2, new String[]{ "nN", "n." }, nose);
        x.stamp(snout, Face.RIGHT, 3, 2, new String[]{ "Nn", ".n" }, nose);
        // The segment index feeds `hornC`'s seg - 1 shift: the base is one tone darker, the tip
        // one tone lighter. The rear horn uses segments 0 and 1 only, so it gets no MAGMA tip
        // glow.
        p.fill(h1, t -> hornC(x, c, t, 0));
        p.fill(h2, t -> hornC(x, c, t, 1));
        p.fill(h3, t -> hornC(x, c, t, 2));
        p.fill(h4, t -> hornC(x, c, t, 0));
        p.fill(h5, t -> hornC(x, c, t, 1));
        // The front face is darker, with column 1 below row 0 darker still, giving an inner-ear
        // groove.
        p.fill(ear1, t -> t.face == Face.FRONT ? sc(x, c, sk, t, (t.j > 0 && t.i == 1) ? -2 : -1) : sc(x, c, sk, t, 0));
        // notched ear tips, dark unless the coat is wool.
        p.fill(ear2, t -> { x.keepXY(t, PixelPainter.mask("#_#", "###")); if (t.face == Face.TOP || t.j == 0) return x.c(c.style == WOOL ? sk : Mat.SOOT, t, 0);
            return sc(x, c, sk, t, t.face == Face.FRONT ? -1 : 0); });
        // `legFold` gives -1 to side rows 0, 1, 6, 11, ….
        p.fill(upper, t -> sc(x, c, sk, t, legFold(t)));
        // The first three rows of the thigh's back face are dark; every other texel follows the
        // leg bands.
        p.fill(thigh, t -> sc(x, c, sk, t, (t.face == Face.BACK && t.j < 3) ? -1 : legFold(t)));
        p.fill(lower, t -> sc(x, c, sk, t, 0));
        //  Light wrinkle marks on the shin front.
        x.stamp(lower, Face.FRONT, 0, 1, new String[]{ ".ww.ww..", "........", "..www.ww" }, PixelPainter.pal('w', sk.tone(1)));
        // The foot is one tone below the hide and its sole two.
        p.fill(foot, t -> sc(x, c, sk, t, t.face == Face.BOTTOM ? -2 : -1));
        //  Toenails on the foot front and sides.
        Map<Character,Integer> nails = PixelPainter.pal('n', NAIL.tone(3), 'N', NAIL.tone(4), 'd', NAIL.tone(1));
        // Three toes at columns 1-2, 4-5 and 7-8 of the 10-wide foot front, with the top row left
        // as it is.
        x.stamp(foot, Face.FRONT, 0, 1, new String[]{ "..........", ".NN.NN.NN.", ".nd.nd.nd." }, nails);
        x.stamp(foot, Face.LEFT, 3, 2, new String[]{ "Nn", "dd" }, nails);
        x.stamp(foot, Face.RIGHT, 5, 2, new String[]{ "Nn", "dd" }, nails);
        p.fill(tail1, t -> sc(x, c, sk, t, 0));
        p.fill(tail2, t -> sc(x, c, sk, t, -1));
        // Wool tufts take the hide one tone down; the others take SOOT one tone up.
        p.fill(tuft, t -> { x.jag(t, 2); return x.c(wool ? sk : Mat.SOOT, t, wool ? -1 : 1); });
        //  Dust puff: rounded, not a box.
        p.fill(dustC, t -> { x.keepXY(t, PixelPainter.mask("_##_", "####", "####", "_##_"));
            return x.flat(DUST, t, t.face == Face.TOP ? 1 : 0, 1f); });
        for (Eye e : new Eye[]{eyeR, eyeL}) {
            // Row `ceil(fh) - 1` is the last row of the front face even when its height is
            // fractional; for example fh = 2.0 gives row 1. That row gets the hide's tone 0 as a
            // lid rim.
            p.fill(e.upperCube, t -> t.face == Face.FRONT && t.j == (int)Math.ceil(t.fh) - 1 ? sk.tone(0) : sc(x, c, sk, t, 0));   // lid rim
            p.fill(e.lowerCube, t -> sc(x, c, sk, t, 0));
            p.fill(e.pupilCube, t -> 0x0A0808);                  // dark pupil
        }
        // Eye decals on both skull sides.
        Map<Character,Integer> eyes = PixelPainter.pal('I', c.iris, 'h', 0xF4F2EE, 'd', Col.shade(c.iris, .5f), 'L', sk.tone(0), 'w', sk.tone(1));
        // The patterns mirror each other. Column 10 on the right face and column 2 on the left
        // both sit 2 texels from opposite ends of the 14-deep skull (14 - 10 - 2 = 2).
        x.stamp(skull, Face.RIGHT, 10, 4, new String[]{ "LL", "hI", "Id", "ww" }, eyes);
        x.stamp(skull, Face.LEFT, 2, 4, new String[]{ "LL", "Ih", "dI", "ww" }, eyes);
        // MAGMA eyes glow.
        if (c.style == MAGMA) { x.glow(skull, Face.RIGHT, 11, 5, c.iris, .6f); x.glow(skull, Face.LEFT, 2, 5, c.iris, .6f); }
    }

    /**
     * FUR materials go straight to `x.c` and skip all chest shading, so wool coats never reach
     * `flank` or `wrinkle`. For cubes on the part named "chest", side texels above y 19 go to
     * `flank`, and top-face texels inside a wrinkle cell drop one tone before flat shading.
     */
    private static int sc(PixelPainter x, Coat c, Mat m, Texel t, int shift) {
        if (m.kind() == Mat.Kind.FUR) return x.c(m, t, shift);
        //  Chest cubes get curved flank shading and back wrinkles; every other part uses flat shading.
        if (t.cube != null && "chest".equals(t.cube.part.name)) {
            if (t.side() && t.y > 19) return flank(x, m, t, shift);
            if (t.face == Face.TOP && wrinkle(t)) shift--;
        }
        return x.flat(m, t, shift);
    }

    /** Chest flank: light from the normal, darkening toward the belly, ambient occlusion on wide cubes and
     *  skin folds. */
    private static int flank(PixelPainter x, Mat m, Texel t, int shift) {
        // `dn` runs from 0 at y 48 (BODY_Y 34 plus the torso top 14) to 1 at y 20. For example, y
        // 34 gives dn 0.5 and a darkening of 0.62 × 0.25 ≈ 0.155. A normal fully facing the light
        // gives v ≈ 0.97 at the top, which rounds to +1 for tone 4. The result is clamped to tones
        // 0..4.
        float[] l = PixelPainter.L;
        float dn = Rigs.clamp((48f - t.y) / 28f, 0f, 1f);
        float v = (t.nx * l[0] + t.ny * l[1] + t.nz * l[2]) * .75f + .22f - .62f * dn * dn;
        // Only cubes wider than 1.5 get ambient occlusion, so the 1-wide shields skip it.
        if (t.cube.w > 1.5f) v -= 2.5f * x.ao(t);
        return m.tone(Math.max(0, Math.min(4, 3 + Math.round(v) + shift + fold(t))));
    }

    /** Horizontal skin folds on the chest flank, wavering along z. */
    private static int fold(Texel t) {
        // Folds appear only for y 22..46. Along z, `sin` wobbles the row by up to ±1.3, with a
        // different phase in each 7-row band. Rows with remainder 3 darken; rows with remainder 4
        // lighten in about half of the 3-texel z cells, chosen by hash. For example, y 24.2 with a
        // zero sine gives yy 24, remainder 3, shift -1.
        if (t.y < 22 || t.y > 46) return 0;
        int band = Math.floorDiv((int)Math.floor(t.y), 7);
        int yy = (int)Math.floor(t.y + 1.3f * (float)Math.sin(t.z * .19f + band * 1.7f));
        int r = Math.floorMod(yy, 7);
        if (r == 3) return -1;
        if (r == 4 && (SkinNoise.hash(Math.floorDiv((int)Math.floor(t.z) + 64, 3), yy, 2033) & 1) != 0) return 1;
        return 0;
    }

    /** Back wrinkle: a short two-texel crease in about a third of the hashed 6×6 cells. */
    private static boolean wrinkle(Texel t) {
        // Cells are 6×6 after the +64 offset. One in three cells, chosen by hash, holds a crease
        // at (ox, oz) and (ox + 1, oz), with ox in 1..3 and oz in 1..4, so a crease never reaches
        // cell column 0 or row 5.
        int ix = (int)Math.floor(t.x) + 64, iz = (int)Math.floor(t.z) + 64;
        int h = SkinNoise.hash(Math.floorDiv(ix, 6), Math.floorDiv(iz, 6), 2034);
        if (Math.floorMod(h, 3) != 0) return false;
        int ox = 1 + Math.floorMod(h >>> 4, 3), oz = 1 + Math.floorMod(h >>> 8, 4);
        int lx = Math.floorMod(ix, 6), lz = Math.floorMod(iz, 6);
        return lz == oz && (lx == ox || lx == ox + 1);
    }

    /** Bands on the sides of the upper leg cubes: two dark rows, then every fifth row dark. */
    private static int legFold(Texel t) {
        // For example j = 0, 1 → -1; j = 6 gives (6 - 2) mod 5 = 4 → -1; j = 7 → 0. End faces and
        // other non-side faces get no bands.
        if (!t.side()) return 0;
        if (t.j < 2) return -1;
        return Math.floorMod(t.j - 2, 5) == 4 ? -1 : 0;
    }

    /** Shield outline: cut top corners, straight sides, tapering to a point below {@code drop}. */
    private static boolean shield(int col, int row, int w, int h, float drop) {
        // `u` is the column centre in -0.5..0.5 and `v` the row centre in 0..1, with row 0 at the
        // top. For SHIELD_F (18×23): row 0 narrows `half` to about 0.241 and keeps columns 4..13.
        // Below `drop` the width tapers with exponent 0.6, so the last row (v ≈ 0.978) keeps only
        // columns 6..11.
        if (col < 0 || row < 0 || col >= w || row >= h) return false;
        float u = (col + .5f) / w - .5f, v = (row + .5f) / h;
        float half = .5f;
        if (v < .14f) half -= (.14f - v) * 2.2f;
        if (v > drop) half *= (float)Math.pow(Math.max(0f, 1f - (v - drop) / (1f - drop)), .6f);
        return Math.abs(u) <= half + .01f;
    }
    /**
     * The sizes match the plate cubes: `shieldF` is 18 deep and 23 tall, `shieldB` 17 by 21. The
     * rear plate starts its taper lower, at 0.62.
     */
    private static final PixelPainter.Mask SHIELD_F = (col, row) -> shield(col, row, 18, 23, .5f);
    private static final PixelPainter.Mask SHIELD_B = (col, row) -> shield(col, row, 17, 21, .62f);

    /** Shield colours: recessed hide on back and bottom, bright top, skin on the edge faces; the side faces
     *  get a dark rim, a bright top edge, lava seams for MAGMA and diagonal seams for STEEL. */
    private static int shieldC(PixelPainter x, Coat c, Texel t, PixelPainter.Mask m) {
        // Non-side faces end early: back and bottom take the hide two tones down, top takes the
        // plate one tone up, and the remaining end faces take the hide one tone down.
        Mat sh = c.shield;
        if (t.face == Face.BACK || t.face == Face.BOTTOM) return sc(x, c, c.skin, t, -2);
        if (t.face == Face.TOP) return sc(x, c, sh, t, 1);
        if (t.face != Face.RIGHT && t.face != Face.LEFT) return sc(x, c, c.skin, t, -1);
        // `col` counts from the cube's z origin and `row` downward from its top; the +0.001 keeps
        // texels lying exactly on a unit boundary from flooring into the previous cell.
        int col = (int)Math.floor(t.lz - t.cube.z + .001f);
        int row = (int)Math.floor(t.cube.y + t.cube.h - t.ly + .001f);
        // Lava is tested before the rim checks, so MAGMA seams also run across rim texels.
        if (c.style == MAGMA) { int lv = lava(t); if (lv != 0) return lv; }
        // A texel is rim if its neighbour at col - 1 or row + 1 falls outside the outline, and lit
        // top edge if the neighbour at row - 1 does.
        boolean edge = !m.keep(col - 1, row) || !m.keep(col, row + 1);
        if (edge) return sc(x, c, sh, t, -1);
        if (!m.keep(col, row - 1)) return sc(x, c, sh, t, 1);
        // Diagonal STEEL seams: for example row 4 hits column 9 (9 + 4 / 2 = 11) and row 6 hits
        // column 8, so the seam steps one column every two rows.
        if (c.style == STEEL && row > 2 && Math.floorMod(col + row / 2, 11) == 0) return sc(x, c, sh, t, 1);
        return sc(x, c, sh, t, 0);
    }

    /** MAGMA shield seams: staggered lava cracks in bands of five rows with sparse embers; 0 where the plate
     *  shows through. */
    private static int lava(Texel t) {
        // Rows form bands of five. `jig` flips every two rows, with a hashed start per band, and
        // each band is shifted 3 columns, so 6-wide cells stagger like bricks. `ci` is the column
        // inside the cell.
        int band = Math.floorDiv(t.j, 5), jb = Math.floorMod(t.j, 5);
        int h = SkinNoise.hash(band, 7, 14954);
        int jig = (t.j / 2 + (h & 1)) & 1;
        int ci = Math.floorMod(t.i + band * 3 + jig, 6), cell = Math.floorDiv(t.i + band * 3 + jig, 6);
        boolean top = (SkinNoise.hash(cell, band, 14955) & 1) == 0;
        int heat;
        // Heat 0 still maps to a ramp colour, so a seam column is lit on all five rows, hottest at
        // the middle row (jb = 2).
        if (ci == 0) heat = (jb == 2) ? 2 : (jb == 1 || jb == 3) ? 1 : 0;   // vertical seam
        else if (jb == 0 && top) heat = (ci == 3) ? 2 : (ci == 2 || ci == 4) ? 1 : 0;
        else if ((ci == 1 || ci == 5) && jb == 2 && (SkinNoise.hash(cell, band, 14956) & 3) == 0) { t.glow = EMBER; t.glowA = .30f; return EMBER; }
        else return 0;
        // Glow strength rises with heat: 0.70, 0.82, 0.94. A return of 0 tells `shieldC` that no
        // seam is here, which works because no ramp entry is 0.
        int col = LAVA_RAMP[heat];
        t.glow = col; t.glowA = .70f + .12f * heat;
        return col;
    }

    /** Horn tone by segment with ring bands on the sides; the MAGMA horn tip glows. */
    private static int hornC(PixelPainter x, Coat c, Texel t, int seg) {
        // Side rows with j mod 3 = 2 form dark rings. For example, segment 0 on such a row shifts
        // -1 - 1 = -2; a top face adds +1.
        int ring = (t.side() && Math.floorMod(t.j, 3) == 2) ? -1 : 0;
        if (c.style == MAGMA && seg == 2) { t.glow = LAVA; t.glowA = .5f; }
        return x.c(c.horn, t, (seg - 1) + ring + (t.face == Face.TOP ? 1 : 0));
    }

    /**
     * Looks up only the fixed ids, so palette-built coats get 0 here even though `coat` accepts
     * them.
     */
    @Override
    public int fireflyColor(String companionId) { Coat c = companionId == null ? null : COATS.get(companionId); return c == null ? 0 : c.fireflies; }

    /**
     * Reused every frame as the output of `expression`: [0] is blink, [1] is squint.
     */
    private final float[] lids = new float[2];

    //  ANIMATION
    @Override public void animate(Pose p, AnimState s) {
        // Weights combine into one down weight. For example, sit at full ease while awake gives
        // lieW 1, so standW is 0 and the walk and most effects switch off. With detail off, `cur`
        // is 0, so actions and the eye overrides are skipped.
        float t = s.time;
        boolean d = s.detail;
        int cur = d ? s.current() : 0;
        // Action 27 reaches full sleep weight at a play value of 0.34, because the value is
        // tripled and capped at 1.
        float sleepW = Math.max(Rigs.ease(s.sleep), d ? Math.min(1f, s.play(27) * 3f) : 0f);
        float awake = 1f - sleepW;
        float lieW = Math.max(Rigs.ease(s.sit), d ? s.play(16) : 0f) * awake;
        float downW = Math.max(lieW, sleepW);                    // one weight for the lying pose
        float standW = Rigs.clamp(1f - downW, 0f, 1f);

        // `run` ramps with walkSpeed from 1.2 to 1.7; for example 1.45 gives 0.5.
        float speed = s.walkSpeed * standW, walk = Rigs.clamp(speed, 0f, 1.6f);
        float run = Rigs.clamp((s.walkSpeed - 1.2f) / .5f, 0f, 1f) * standW;
        float happy = s.happy * standW;
        float sway = s.spring[0], swayTip = s.spring[1], bob = s.spring[2], surge = s.spring[3];
        float ph = s.walkPhase;
        //  Walk: diagonal leg pairs; when running the hind legs shift toward a gallop.
        float aFL = ph, aBL = Rigs.lerp(ph + 1.5707964f, ph + 3.1415927f, run);
        float aFR = ph + 3.1415927f, aBR = Rigs.lerp(ph + 4.712389f, ph, run);
        leg(p, legFL, lowFL, aFL, walk, .38f + .12f * run);
        leg(p, legFR, lowFR, aFR, walk, .38f + .12f * run);
        leg(p, legBL, lowBL, aBL, walk, .32f + .10f * run);
        leg(p, legBR, lowBR, aBR, walk, .32f + .10f * run);
        // `fall` peaks twice per stride. At ph = π/2, cos(π) = -1 gives fall 1, so a walk at speed
        // 1 with run 0 dips the body by 0.4.
        float fall = Math.max(0f, -Rigs.cos(ph * 2f));
        p.move(body, 0, Rigs.strideBob(ph, speed, .8f) - fall * fall * (.4f + .9f * run) * Rigs.clamp(speed, 0f, 1f), 0);
        p.rotZ(body, Rigs.sin(ph) * (.03f + .015f * run) * Rigs.clamp(speed, 0f, 1f) - Rigs.clamp(s.turn * 2f, -.12f, .12f) * standW);
        p.rotX(body, Rigs.clamp(-s.vy * 1f, -.2f, .2f) * standW + .04f * run);
        if (!s.onGround) {
            // A vertical speed of 0.25 or more gives the full tuck.
            float tuck = Rigs.clamp(Math.abs(s.vy) * 4f, 0f, 1f) * standW;
            p.rotX(legFL, -.35f * tuck).rotX(legFR, -.35f * tuck).rotX(lowFL, .5f * tuck).rotX(lowFR, .5f * tuck);
            p.rotX(legBL, .35f * tuck).rotX(legBR, .35f * tuck);              // leg tuck in the air
        }
        // Width and depth grow by 0.025 per unit of landing while height shrinks by 0.05.
        if (s.landing > 0f) { float l = s.landing * standW; p.scale(body, 1 + .025f * l, 1 - .05f * l, 1 + .025f * l); }  // landing squash
        Rigs.breatheBlend(p, chest, t, .07f, .012f, .045f, .022f, sleepW);
        // Yaw is split 0.25 to the neck and 0.5 to the head, pitch 0.15 and 0.4, so the neck
        // follows less than the head.
        float hy = Rigs.clamp(s.headYaw, -1f, 1f) * awake, hp = Rigs.clamp(s.headPitch, -.5f, .6f) * awake;
        p.rotY(neck, hy * .25f).rotY(head, hy * .5f);
        p.rotX(neck, hp * .15f).rotX(head, hp * .4f + Rigs.clamp(s.vy, -.2f, .2f) * standW);
        p.rotZ(head, (d ? Rigs.curiousTilt(t, s.seed) * .4f : 0f) * standW); // curious head tilt
        p.rotX(head, Rigs.sin(ph * 2f) * .035f * Rigs.clamp(speed, 0f, 1f) + .3f * run);
        p.rotX(head, rad(-8) * happy);
        //  Ears swivel on random pulses, one channel per ear.
        float swR = d ? Rigs.pulse(t, s.seed, 71, 110f, 26f) * Rigs.pulseSign(t, s.seed, 71, 110f) * awake : 0f;
        float swL = d ? Rigs.pulse(t, s.seed, 73, 130f, 26f) * Rigs.pulseSign(t, s.seed, 73, 130f) * awake : 0f;
        p.rotY(earR[0], swR * .8f).rotY(earL[0], swL * .8f);
        if (d) Rigs.earTwitch(p, earL[0], earR[0], t, s.seed, awake);
        float earBack = -.6f * run - surge * .25f;           // ears lay back when running
        for (Part[] e : ears) { p.rotX(e[0], earBack - bob * .2f); p.rotX(e[1], -bob * .3f); }
        // Actions 6 and 12 also drive the brisk tail swing, along with happiness and the flick
        // pulse; the sum is capped before scaling by 0.3.
        float wagA = d ? Math.max(s.play(6), s.play(12)) : 0f;
        float flick = d ? Rigs.pulse(t, s.seed, 75, 70f, 14f) * awake : 0f;
        float calm = .08f * awake, brisk = .3f * Rigs.clamp(happy * .6f + wagA + flick, 0f, 1f) * awake;
        for (int i = 0; i < 3; i++) {
            // Each segment lags the one above by 0.7 rad, so the swing travels down the tail.
            // Spring sway moves the first two segments and the tip spring the last.
            p.rotZ(tail[i], Rigs.sin(t * .09f - i * .7f) * calm + Rigs.sin(t * .45f - i * .7f) * brisk - (i < 2 ? sway : swayTip) * .3f);
            p.rotX(tail[i], bob * .1f);
        }
        p.rotX(tail[0], -.5f * run);
        float jawOpen = happy * .08f;
        // Skipped when the down weight is negligible, so a standing pose has no lying offsets.
        if (downW > .001f) lieLayer(p, downW, sleepW);
        // Puffs are hidden every frame before `actions` runs. Only `dustPuff` shows them again, so
        // the hide must come first.
        for (Part dp : dust) p.show(dp, false);              // puffs stay hidden unless an action shows them
        // Action jaw amounts add to the happy opening and are then clamped. For example, happy 1
        // plus action 25 at full strength gives 0.08 + 0.6 = 0.68, clamped to 0.6.
        if (d) jawOpen = actions(p, s, cur, standW, jawOpen);
        p.rotX(jaw, Rigs.clamp(jawOpen, 0f, .6f));
        expression(s, lids);
        float blink = lids[0], squint = lids[1];
        //  Eyes closed during these actions.
        if (cur == 12 || cur == 25 || cur == 27 || cur == 16 || cur == 8) blink = 1f;
        if (cur == 18) blink = Math.max(blink, .5f);     // half-closed eyes
        if (cur == 24 || cur == 26) { squint = 0; blink = 0; }   // wide open eyes
        poseEye(p, eyeR, blink, squint, 0);
        poseEye(p, eyeL, blink, squint, 0);
        poseGear(p, s, 0f);
    }

    /**
     * A weight of 0 returns at once and leaves the leg untouched. The foot lifts during the half
     * cycle where cos(phase) < 0; there the hip pulls back by 0.12 × lift and the knee bends by
     * 0.55 × lift.
     */
    private static void leg(Pose p, Part up, Part low, float phase, float amt, float swingK) {
        if (amt <= .001f) return;
        float swing = Rigs.sin(phase) * swingK * amt;
        float lift = Math.max(0f, -Rigs.cos(phase)) * amt;   // knee bends while the foot is lifted
        p.rotX(up, swing - lift * .12f);
        p.rotX(low, lift * .55f);
    }

    /** Lying down / asleep: body lowered, legs folded under, tail out; asleep the head and ears droop. */
    private void lieLayer(Pose p, float w, float sleepW) {
        // Everything scales by `w`. At w = 1 the leg pivots drop from y 22 to 8, and the folded
        // legs tuck under the body. Head and ear droop are added only in proportion to the sleep
        // weight.
        p.move(body, 0, -14 * w, 0);
        p.rotX(legFR, rad(-80) * w).rotX(legFL, rad(-80) * w).rotX(lowFR, rad(140) * w).rotX(lowFL, rad(140) * w);
        p.rotX(legBR, rad(-70) * w).rotX(legBL, rad(-70) * w).rotX(lowBR, rad(130) * w).rotX(lowBL, rad(130) * w);
        p.rotZ(legBR, rad(-12) * w).rotZ(legBL, rad(12) * w);
        p.rotX(tail[0], rad(40) * w);
        p.rotX(head, rad(-6) * w);
        if (sleepW > .001f) {
            p.rotX(head, rad(16) * sleepW).rotZ(head, rad(-6) * sleepW);
            p.rotZ(earR[0], rad(30) * sleepW).rotZ(earL[0], rad(-30) * sleepW);   // ears flop
        }
    }

    /** Dust puff at progress u and strength a: each chunk lags the previous one, spreads outward, rises and
     *  shrinks away. */
    private void dustPuff(Pose p, float u, float a) {
        // Chunk i runs 0.08 behind chunk i - 1 and is skipped outside 0 < k < 1 or when strength
        // is below 0.05. Angles are 90° apart from 0.5 rad. Outward travel eases to 7 (z scaled by
        // 0.6), the rise peaks at k = 0.625, and the size never drops below 0.05. For example,
        // chunk 2 at u 0.5 has k 0.34 and travels (1 - 0.66²) × 7 ≈ 3.95.
        for (int i = 0; i < dust.length; i++) {
            float k = u - i * .08f;
            if (a < .05f || k <= 0f || k >= 1f) continue;
            float ang = i * 6.2831855f / dust.length + .5f, out = (1 - (1 - k) * (1 - k)) * 7f;
            p.show(dust[i], true);
            p.move(dust[i], Rigs.sin(ang) * out, 3f * Rigs.sin(3.1415927f * k * .8f), Rigs.cos(ang) * out * .6f);
            p.scale(dust[i], Math.max(.05f, Rigs.sin(3.1415927f * k) * (.7f + .5f * k) * a)); }
    }

    //  ACTIONS — returns the jaw opening.
    private float actions(Pose p, AnimState s, int cur, float standW, float jaw) {
        // Most cases weight by play × standW. Case 16 uses play × 2.5 capped at 1 with no stand
        // weight, case 25 uses play alone, and case 28 uses play × 3 capped, times the stand
        // weight. Spin and jumps are handled after the switch and can stack with the case chosen.
        float t = s.time, w = standW;
        switch (cur) {
            case 17: case 21: {                                             // hopping bounces
                // Taking the absolute value of the sine keeps every hop above the ground.
                float a = s.play(cur) * w, hop = Math.abs(Rigs.sin(t * .42f));
                p.move(p.model.root(), 0, hop * 4f * a, 0);
                p.rotX(legFL, -.4f * hop * a).rotX(legFR, -.4f * hop * a);
                p.rotX(legBL, .3f * hop * a).rotX(legBR, .3f * hop * a);
                p.rotX(head, -.2f * a); jaw += .25f * a;
                break; }
            case 1: case 19: {                                              // front hoof scrapes the ground
                float a = s.play(cur) * w, r = Rigs.sin(t * .9f);
                p.rotX(legFR, (-.25f + r * .35f) * a).rotX(lowFR, (.2f + Math.max(0f, r) * .4f) * a);
                p.rotX(head, .2f * a);
                // A puff plays on the back part of each scrape: r from -0.2 to -1 maps to progress
                // 0..1.
                if (r < -.2f) dustPuff(p, Rigs.clamp((-r - .2f) / .8f, 0f, 1f), a);
                break; }
            case 2: {                                                           // slow head swing
                float a = s.play(cur) * w;
                // One full sine over the action, so the head swings to one side and back again.
                p.rotY(head, Rigs.sin(6.2831855f * s.actionT) * .5f * a).rotZ(head, -Rigs.sin(6.2831855f * s.actionT) * .12f * a);
                p.rotY(earR[0], .4f * a).rotY(earL[0], -.4f * a);
                break; }
            case 3: case 13: {                                                  // head down, chewing
                float a = s.play(cur) * w;
                p.rotX(head, .45f * a).rotX(neck, .08f * a).move(neck, 0, -2f * a, 0);
                p.rotX(body, .04f * a);
                jaw += Math.max(0f, Rigs.sin(t * .9f)) * .25f * a;
                break; }
            case 6: {                                                           // bounce
                float a = s.play(cur) * w, b = Math.abs(Rigs.sin(t * .45f));
                p.move(p.model.root(), 0, b * 3f * a, 0);
                p.rotX(legFL, -.35f * b * a).rotX(legFR, -.35f * b * a).rotX(legBL, .25f * b * a).rotX(legBR, .25f * b * a);
                p.rotZ(tail[0], Rigs.sin(t * .9f) * .6f * a).rotX(tail[0], -.6f * a);     // tail wag
                break; }
            case 7: {                                                           // crouch, head lowered
                float a = s.play(cur) * w;
                p.rotX(body, .08f * a).move(body, 0, -1.5f * a, 0);
                p.rotX(legFL, -.45f * a).rotX(legFR, -.45f * a).rotX(legBL, .25f * a).rotX(legBR, .25f * a);
                p.rotX(head, -.25f * a); jaw += .3f * a;
                break; }
            case 8: case 15: {                                                  // roll onto the side, legs kicking
                // The roll swings between about 0.6 and 1.1 rad at full strength. The sideways
                // move of -roll × 5 keeps the body over its new contact side.
                float a = s.play(cur) * w, roll = (.85f + Rigs.sin(t * .15f) * .25f) * a;
                p.move(body, 0, -13f * a, 0).rotZ(body, roll).move(body, -roll * 5, roll * 2f, 0);
                p.rotX(legFL, -1f * a).rotX(legFR, -1f * a).rotX(legBL, .9f * a).rotX(legBR, .9f * a);
                float kick = Rigs.sin(t * .45f) * roll;
                p.rotX(legFL, kick * .35f).rotX(legBL, -kick * .35f);
                p.rotZ(head, -roll * .4f);
                break; }
            case 10: case 22: {                                                 // front end lowered onto bent forelegs
                float a = s.play(cur) * w;
                p.rotX(body, .22f * a).move(body, 0, -4f * a, 0);
                p.rotX(legFL, -.25f * a).rotX(legFR, -.25f * a).rotX(lowFL, 1.2f * a).rotX(lowFR, 1.2f * a);
                p.rotX(legBL, -.22f * a).rotX(legBR, -.22f * a);
                p.rotX(head, (cur == 22 ? .3f : -.1f) * a); if (cur == 10) p.rotX(tail[0], -.7f * a);
                break; }
            case 11: {                                                          // rapid shake
                float a = s.play(cur) * w, sh = Rigs.sin(t * 2.2f) * a;
                p.rotZ(body, sh * .06f).rotZ(head, -sh * .25f).rotY(head, sh * .12f);
                p.rotZ(earR[0], -sh * .5f).rotZ(earL[0], -sh * .5f);
                for (Part tp : tail) p.rotY(tp, sh * .3f);
                break; }
            case 12: {                                                          // head tilt, ears spread
                float a = s.play(cur) * w;
                p.rotZ(head, Rigs.sin(t * .25f) * .14f * a).rotX(head, -.12f * a);
                p.rotZ(earR[0], .4f * a).rotZ(earL[0], -.4f * a);
                jaw += .08f * a;
                break; }
            case 14: {                                                          // raise a front leg
                float a = s.play(cur) * w;
                p.rotX(legFR, -.8f * a).rotX(lowFR, .5f * a);
                p.rotX(body, -.04f * a).rotZ(head, -.15f * a);
                break; }
            case 16: {                                                          // tip over onto the side
                // Reaches full tip at play 0.4, whatever the stand weight.
                float k = Math.min(1f, s.play(cur) * 2.5f);
                p.rotZ(body, 1.35f * k).move(body, -4f * k, 2f * k, 0);
                p.rotZ(legFL, -.2f * k).rotZ(legFR, .2f * k).rotZ(legBL, -.2f * k).rotZ(legBR, .2f * k);
                jaw += .2f * k;
                break; }
            case 18: {                                                          // head up, ears back, mouth open
                float a = s.play(cur) * w;
                p.rotX(head, -.45f * a).rotX(neck, -.1f * a);
                for (Part[] e : ears) p.rotX(e[0], -.4f * a);
                p.rotX(legFL, -.12f * a).rotX(body, -.05f * a);
                jaw += (.45f + Rigs.sin(t * 1.2f) * .1f) * a;
                break; }
            case 20: {                                                          // squat stance, tail up
                float a = s.play(cur) * w;
                p.move(body, 0, -3.5f * a, 0);
                p.rotX(legFL, -.35f * a).rotX(legFR, -.35f * a).rotX(lowFL, .7f * a).rotX(lowFR, .7f * a);
                p.rotX(legBL, -.35f * a).rotX(legBR, -.35f * a).rotX(lowBL, .7f * a).rotX(lowBR, .7f * a);
                p.rotX(head, .35f * a);
                for (Part[] e : ears) p.rotX(e[0], -.8f * a);
                p.rotX(tail[0], .4f * a);
                break; }
            case 23: {                                                      // dance: side-to-side sway
                float a = s.play(cur) * w, beat = Rigs.sin(t * .4f);
                p.rotZ(body, beat * .07f * a).rotZ(head, -beat * .15f * a);
                p.move(body, 0, Math.abs(beat) * 1.5f * a, 0);
                p.rotX(legFL, Math.max(0f, beat) * -.5f * a).rotX(legFR, Math.max(0f, -beat) * -.5f * a);  // forefeet lift in turn
                p.rotZ(tail[0], beat * .5f * a);
                break; }
            case 24: {                                                          // head up, ears turned back
                float a = s.play(cur) * w;
                p.rotX(head, -.3f * a);
                p.rotY(earR[0], -.5f * a).rotY(earL[0], .5f * a).rotX(earR[0], .2f * a).rotX(earL[0], .2f * a);
                p.rotX(tail[0], -.7f * a);
                break; }
            case 25: {                                                          // head up, mouth wide open
                float a = s.play(cur); p.rotX(head, -.35f * a); jaw += .6f * a;
                break; }
            case 26: signature(p, s, w); break;
            case 28: {                                                          // lowered amble, forelegs stepping in turn
                float a = Math.min(1f, s.play(cur) * 3f) * w;
                float st = Math.max(0f, -Rigs.cos(s.walkPhase)), st2 = Math.max(0f, Rigs.cos(s.walkPhase));
                p.move(body, 0, -1.5f * a, 0).rotX(head, .2f * a);
                p.rotX(legFL, -.35f * st * a).rotX(lowFL, .7f * st * a);
                p.rotX(legFR, -.35f * st2 * a).rotX(lowFR, .7f * st2 * a);
                for (Part[] e : ears) p.rotX(e[0], .3f * a);
                break; }
            default: break;
        }
        // The eased spin makes exactly one turn over the action.
        if (cur == 4) p.rotY(p.model.root(), Rigs.ease(s.actionT) * 6.2831855f);   // spin
        // Action 5 takes its height from `Rigs.jump`. Action 9 uses a half-sine arc peaking at 5
        // mid-action and travels forward up to 8 by its end.
        float j = cur == 5 ? Rigs.jump(s, 6f) : cur == 9 ? Rigs.sin(3.1415927f * s.actionT) * 5f : 0f;
        if (j > 0f) {                                        // jump; action 9 also travels forward
            p.move(p.model.root(), 0, j * w, cur == 9 ? s.actionT * 8f * w : 0f);
            float tuck = Rigs.clamp(j / 3f, 0f, 1f) * w;
            p.rotX(legFL, -.4f * tuck).rotX(legFR, -.4f * tuck).rotX(lowFL, .6f * tuck).rotX(lowFR, .6f * tuck);
            p.rotX(legBL, .4f * tuck).rotX(legBR, .4f * tuck);
            if (cur == 9) p.rotX(head, .3f * w);
        }
        return jaw;
    }

    //  Signature: hoof scrapes with dust, then a lowered-head charge stance and a forward lunge.
    private void signature(Pose p, AnimState s, float w) {
        // Timeline over actionT: scraping for u < 0.4, lowering the head from u 0.3, lunging for u
        // 0.55..0.85. The phases overlap, so the head is already dropping during the last scrape.
        float u = s.actionT, t = s.time;
        //  Scrape the ground with the right forefoot.
        float scrape = u < .4f ? env(u / .4f, .05f / .4f, .4f) : 0f;
        if (scrape > 0f) {
            // `k` restarts every 0.2 of u, giving two scrape strokes; dust follows the back part
            // of each stroke, for k above 0.45.
            float k = (u / .2f) % 1f, back = Rigs.sin(3.1415927f * k);
            p.rotX(legFR, (-.35f + .75f * back) * scrape * w).rotX(lowFR, .6f * (1f - back) * scrape * w);
            p.rotX(head, .2f * scrape * w).rotZ(head, Rigs.sin(t * .8f) * .06f * scrape * w);
            if (k > .45f) dustPuff(p, (k - .45f) / .55f, scrape * w);
        }
        //  Head lowered, ears and tail back.
        float low = env(Rigs.clamp((u - .3f) / .65f, 0f, 1f), .25f, .2f) * w;
        p.rotX(head, .38f * low).rotX(neck, .06f * low).move(neck, 0, -1.5f * low, 0);
        for (Part[] e : ears) p.rotX(e[0], -.7f * low);
        p.rotX(tail[0], -.8f * low);
        //  Lunge forward.
        float lunge = u > .55f && u < .85f ? Rigs.sin(3.1415927f * (u - .55f) / .3f) * w : 0f;
        p.move(p.model.root(), 0, lunge * 1.2f, lunge * 9f);
        p.rotX(body, .06f * lunge);
        p.rotX(legFL, -.45f * lunge).rotX(legFR, -.45f * lunge).rotX(legBL, .4f * lunge).rotX(legBR, .4f * lunge);
    }

    /** Eased rise over [0, in], eased fall over [1 - out, 1]; 0 outside (0, 1). */
    private static float env(float u, float in, float out) {
        // For example u 0.5 with in 0.25 and out 0.2 gives 1 × 1 = 1; u 0.1 gives ease(0.4) × 1.
        if (u <= 0f || u >= 1f) return 0f;
        return Rigs.ease(Rigs.clamp(u / in, 0f, 1f)) * Rigs.ease(Rigs.clamp((1f - u) / out, 0f, 1f));
    }

    @Override protected void portraitTune(Portrait p) {
        p.yaw = 34f;
        p.zoom = 1.05f;
    }
    /**
     * 54 is BODY_Y 34 plus the top of `hump2` at 20.
     */
    @Override public float height() { return 54f; }
    @Override public float radius() { return 28f; }
}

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

// panda companion. coats are looked up by id; unknown ids with a 4-colour palette
// get a coat derived from that palette, everything else falls back to the classic coat.
public final class Panda extends VanillaSpecies {

    /**
     * The four ramps come first. iris, petals, veins and fireflies are RGB colours, and petals or
     * veins set to 0 turn that effect off in the painters below.
     */
    public record Coat(Mat white, Mat mark, Mat muzzle, Mat bamboo,
                       int iris, int petals, int veins, boolean glowBamboo, int fireflies) { }

    // the bamboo is hard plant matter, not fur
    private static final Mat BAMBOO = Mat.hard("bamboo",
            0x2A4416, 0x40601E, 0x587E28, 0x74A034, 0x98C24C);
    private static final Mat PANDA_MUZZLE = Mat.fur("pandaMuzzle",
            0xA49C94, 0xC8C0B6, 0xE2DACE, 0xF2ECE2, 0xFFFCF4);

    //   (white, mark, muzzle, bamboo, iris, petals, veins, glowBamboo, fireflies)
    public static final Coat CLASSIQUE = new Coat(
            Mat.fur("pandaWhite", 0x9A9A9E, 0xD8D8DA, 0xE6E4E4, 0xF4F4F2, 0xFFFFFF),
            Mat.fur("pandaBlack", 0x0C0A10, 0x16141C, 0x221F2A, 0x322E3A, 0x48434F),
            PANDA_MUZZLE,
            BAMBOO, 0x8A5C36, 0x000000, 0x000000, false, 0x000000);
    // brun: brown and cream coat
    public static final Coat BRUN = new Coat(
            Mat.fur("qinlingCream", 0x9C8C78, 0xC0B09A, 0xDACAB2, 0xEDE0CC, 0xFBF3E4),
            Mat.fur("qinlingBrown", 0x26170E, 0x3A2416, 0x503220, 0x6A4630, 0x88603E),
            Mat.fur("qinlingMuzzle", 0xA89C8C, 0xCABEAC, 0xE2D8C6, 0xF4ECDC, 0xFFFAF0),
            BAMBOO, 0x9A6A3A, 0x000000, 0x000000, false, 0x000000);
    // sakura: pink marks, petals scattered over the cream
    public static final Coat SAKURA = new Coat(
            Mat.fur("sakuraWhite", 0xAE9EA8, 0xD2C2CA, 0xEEDEE4, 0xFFF0F4, 0xFFFFFF),
            Mat.fur("sakuraMark", 0x5A2038, 0x7C3050, 0xA0466C, 0xC4608A, 0xE286AA),
            Mat.fur("sakuraMuzzle", 0xAE9EA6, 0xD0C2C8, 0xEADEE2, 0xFAF0F2, 0xFFFFFF),
            BAMBOO, 0x8A5C36, 0xF6B4CA, 0x000000, false, 0x000000);
    // jade: glowing veins in the marks, glowing bamboo and fireflies
    public static final Coat JADE = new Coat(
            Mat.fur("jadeWhite", 0x96AAA2, 0xBAD0C6, 0xD6EADE, 0xE8F6EE, 0xFAFFFC),
            Mat.fur("jadeMark", 0x0A2C20, 0x124432, 0x1C5E46, 0x2A7C5C, 0x44A07C),
            Mat.fur("jadeMuzzle", 0x9CB0A8, 0xC0D4CA, 0xDAEDE4, 0xEEF8F2, 0xFFFFFF),
            Mat.hard("jadeBamboo", 0x1A6448, 0x2A8A62, 0x40B07E, 0x64D49C, 0xA8F6CC),
            0x8A5C36, 0x000000, 0x60FFB0, true, 0x8CFFC8);

    /**
     * The same map backs coat() and fireflyColor(), so adding a coat here makes it selectable in
     * both.
     */
    public static final Map<String, Coat> COATS = Map.of(
            "panda_classique", CLASSIQUE,
            "panda_brun", BRUN,
            "panda_sakura", SAKURA,
            "panda_jade", JADE);

    /**
     * Named ids win over the palette. A null id skips the lookup because the immutable map from
     * Map.of throws on a null key.
     */
    public static Coat coat(String id, int[] palette) {
        Coat c = id == null ? null : COATS.get(id);
        if (c != null) return c;
        // Palette index 0 is the cream, 1 the muzzle, 2 the marks and 3 the iris, and entries past
        // 3 are ignored. A derived coat keeps the standard bamboo and never gets petals, veins,
        // glowing bamboo or fireflies.
        if (palette != null && palette.length >= 4)
            return new Coat(Mat.derived("white", Mat.Kind.FUR, palette[0]),
                    Mat.derived("mark", Mat.Kind.FUR, palette[2]),
                    Mat.derived("muzzle", Mat.Kind.FUR, palette[1]),
                    BAMBOO, palette[3], 0, 0, false, 0);
        // A null palette or one with fewer than 4 entries lands here.
        return CLASSIQUE;
    }

    private Part body, head, jaw, tail, neck, legFR, legFL, legBR, legBL, lowFR, lowFL, lowBR, lowBL;
    private final Part[] earL = new Part[2], earR = new Part[2];
    private final Part[][] ears = {earL, earR};
    // bamboo prop on the head: hidden until the munch actions show it
    private Part bamboo, chest;
    private Eye eyeL, eyeR;
    private Cube torso, capTop, capBelly, capRump, capChest, capSide, skull, snout, snout2,
            noseC, jawC, ear1, ear2, tuft, upper, lower, toe, thigh, hock, toeB, neckC,
            jowls, tailC, stalk, node, leafA, leafB;

    public Panda() { super("panda"); }

    @Override
    protected void define(CompanionModel m) {
        Part r = m.root();
        body = r.child("body", 0, 9, 0);
        chest = body.child("chest", 0, 0, 0);
        // torso core plus thin caps on each side, each cap hiding the face that touches the core
        torso = chest.cube("torso", -5, -5, -6, 10, 9, 12);
        // The torso spans x -5..5, y -5..4 and z -6..6. Each cap sits one unit outside a torso
        // face and is inset by one on its other two axes. For example, capTop covers x -4..4, y
        // 4..5 and z -5..5.
        capTop = chest.cube("capTop", -4, 4, -5, 8, 1, 10).hide(Face.BOTTOM);
        capBelly = chest.cube("capBelly", -4, -6, -5, 8, 1, 10).hide(Face.TOP);
        capRump = chest.cube("capRump", -4, -4, -7, 8, 7, 1).hide(Face.FRONT);
        capChest = chest.cube("capChest", -4, -4, 6, 8, 7, 1).hide(Face.BACK);
        capSide = chest.cube("capSideR", -6, -4, -5, 1, 7, 10).hide(Face.LEFT);
        // The mirrored cap lands at x 5..6, matching the right cap at -6..-5. capSide must already
        // exist when this runs.
        chest.mirror(capSide, 5, -4, -5);
        // legs: upper part plus a lower part with a toe row; left legs mirror the right ones
        legFR = body.child("legFR", -3.5f, -1, 3.5f);
        upper = legFR.cube("upper", -2, -4, -2, 4, 5, 4).hide(Face.TOP);
        lowFR = legFR.child("lowFR", 0, -4, 0);
        lower = lowFR.cube("lower", -2, -4, -2, 4, 4, 4);
        toe = lowFR.cube("toe", -2, -4, 2, 4, 1, 1).hide(Face.BACK);
        legFL = body.child("legFL", 3.5f, -1, 3.5f);
        // The left legs reuse the right legs' cubes, so the right leg must be built first.
        legFL.mirror(upper, -2, -4, -2);
        lowFL = legFL.child("lowFL", 0, -4, 0);
        lowFL.mirror(lower, -2, -4, -2);
        lowFL.mirror(toe, -2, -4, 2);
        legBR = body.child("legBR", -3.5f, -1, -3.5f);
        // The back thigh is 6 tall against 5 on the front upper, and both lower parts pivot at y
        // -4.
        thigh = legBR.cube("thigh", -2, -4, -2, 4, 6, 4).hide(Face.TOP);
        lowBR = legBR.child("lowBR", 0, -4, 0);
        hock = lowBR.cube("hock", -2, -4, -2, 4, 4, 4);
        toeB = lowBR.cube("toeB", -2, -4, 2, 4, 1, 1).hide(Face.BACK);
        legBL = body.child("legBL", 3.5f, -1, -3.5f);
        legBL.mirror(thigh, -2, -4, -2);
        lowBL = legBL.child("lowBL", 0, -4, 0);
        lowBL.mirror(hock, -2, -4, -2);
        lowBL.mirror(toeB, -2, -4, 2);
        // short stub tail, tilted down
        tail = body.child("tail", 0, 2, -7).rot(-20, 0, 0);
        tailC = tail.cube("tail", -1.5f, -1.5f, -1.5f, 3, 3, 2);
        neck = body.child("neck", 0, 2, 7);
        neckC = neck.cube("neck", -3, -3, -2, 6, 5, 3).hide(Face.BACK);
        gear(neck, 4, -4.5f, -2, 2, 1, false);
        scarf(neck, 4.5f, 1.5f, -2, 1);
        // head: boxy skull with a cheek ruff, snout, nose and a small jaw
        head = neck.child("head", 0, 1, 0.5f);
        skull = head.cube("skull", -5, -3, -1, 10, 7, 7);
        jowls = head.child("cheekRuff", 0, 0, 0).detail(.5f).cube("jowls", -5.5f, -3.5f, 1, 11, 4, 4);
        snout = head.cube("snout", -2, -3, 6, 4, 3, 2).hide(Face.BACK);
        snout2 = head.cube("snout2", -1, -2, 8, 2, 1, 1).hide(Face.BACK);
        noseC = head.cube("nose", -1, -1, 8, 2, 1, 1).hide(Face.BACK);
        tuft = head.cube("tuft", -1, 4, 3, 2, 1, 2).hide(Face.BOTTOM);
        jaw = head.child("jaw", 0, -3, 6);
        jawC = jaw.cube("jaw", -1, -1, 0, 2, 1, 2);
        eyeR = eye(head, "eyeR", -3, 2, 2, 2, 6, -2, 1f, -1, 0);
        eyeL = eye(head, "eyeL", 1, 2, 2, 2, 6, 1, 1f, 0, 1);
        // two-segment ears on the crown; the left ear mirrors the right one
        for (int s = 0; s < 2; s++) {
            // s == 0 builds the right ear and creates ear1 and ear2, and s == 1 mirrors them. The
            // loop order is therefore required.
            Part[] e = s == 0 ? earR : earL;
            e[0] = head.child(s == 0 ? "earR" : "earL", s == 0 ? -4 : 4, 3.5f, 2)
                    .rot(-4, s == 0 ? -22 : 22, s == 0 ? 16 : -16);
            e[1] = e[0].child(s == 0 ? "earR2" : "earL2", 0, 2, 0);
            if (s == 0) {
                ear1 = e[0].cube("ear1", -1.5f, 0, -1, 3, 2, 2).hide(Face.BOTTOM);
                ear2 = e[1].cube("ear2", -1.5f, 0, -1, 3, 1, 2);
            } else {
                e[0].mirror(ear1, -1.5f, 0, -1);
                e[1].mirror(ear2, -1.5f, 0, -1);
            }
        }
        // bamboo held diagonally at the mouth, with two angled leaves; hidden by default
        bamboo = head.child("bamboo", -1, -2.5f, 9.5f).rot(0, 0, -62).hidden();
        stalk = bamboo.cube("stalk", -0.5f, -5, -0.5f, 1, 11, 1);
        node = bamboo.cube("node", -1, 1, -1, 2, 1, 2);
        // The leaves are zero-height cubes, i.e. flat cards, tilted -40 and 50 degrees about z so
        // they fan apart.
        leafA = bamboo.child("leafA", 0, 5, 0).rot(0, 0, -40)
                .cube("leafA", 0, 0, -0.5f, 4, 0, 1);
        leafB = bamboo.child("leafB", 0, 4, 0).rot(0, 0, 50)
                .cube("leafB", -4, 0, -0.5f, 4, 0, 1);
    }

    @Override
    protected void paintCoat(Painter p, PixelPainter x, String companion) {
        // resolve the coat once; the fur uses two ramps, WHITE for the cream and MARK for the dark patches
        Coat c = coat(companion, p.look.palette());
        Mat white = c.white, mark = c.mark;
        // torso: dark saddle band and dark chest front, the rest capped cream
        p.fill(torso, t -> (t.face != Face.BOTTOM && band(t)) || t.face == Face.FRONT
                ? markC(x, c, t) : capC(x, c, t));
        p.fill(capTop, t -> band(t) ? markC(x, c, t)
                : (t.side() ? domeC(x, c, t) : whiteC(x, c, t)));
        p.fill(capSide, t -> band(t) ? markC(x, c, t) : capC(x, c, t));
        // belly: dark toward the front, shadowed cream behind
        p.fill(capBelly, t -> t.z > 1.5f ? markC(x, c, t) : aoC(c));
        p.fill(capRump, t -> capC(x, c, t));
        p.fill(capChest, t -> markC(x, c, t));
        // The neck is cream on top and on the back side texels above y 10, and mark everywhere
        // else.
        p.fill(neckC, t -> (t.face == Face.TOP
                || (t.side() && t.face != Face.FRONT && t.y > 10)) ? whiteC(x, c, t)
                : markC(x, c, t));
        // legs wear the dark mark; toes get claw dots
        for (Cube l : new Cube[]{upper, lower, thigh, hock}) p.fill(l, t -> markC(x, c, t));
        for (Cube l : new Cube[]{toe, toeB}) {
            p.fill(l, t -> x.c(mark, t, -1));
            // The four-character row matches the 4-wide, 1-high front face of the toes, putting
            // claws in columns 0 and 2.
            x.stamp(l, Face.FRONT, 0, 0, new String[]{"c.c."},
                    PixelPainter.pal('c', Mat.CLAW.tone(2)));
        }
        p.fill(tailC, t -> x.c(white, t));
        // skull: cream, with dark side patches behind the face
        p.fill(skull, t -> (t.side() && t.face != Face.FRONT && t.lz > 5 && t.ly > -2 && t.ly < 2)
                ? markC(x, c, t) : whiteC(x, c, t));
        p.fill(jowls, t -> {
            x.jag(t, 1);
            if (t.face == Face.BOTTOM) return aoC(c);
            if (t.face == Face.TOP || t.face == Face.FRONT) return x.c(white, t, -2);
            // The bottom row of each side, index ceil(fh) - 1, is drawn one step darker.
            return t.j == (int) Math.ceil(t.fh) - 1 ? x.c(white, t, -1) : whiteC(x, c, t);
        });
        p.fill(tuft, t -> x.c(white, t, 1));
        p.fill(snout, t -> x.c(c.muzzle, t));
        p.fill(snout2, t -> x.c(c.muzzle, t, t.face == Face.TOP ? 1 : 0));
        p.fill(noseC, t -> x.c(Mat.NOSE, t));
        // 1px highlight on the nose
        x.stamp(noseC, Face.FRONT, 0, 0, new String[]{"h."},
                PixelPainter.pal('h', Mat.NOSE.tone(4)));
        p.fill(jawC, t -> x.c(c.muzzle, t, -1));
        // ears in the mark colour, one lighter pixel on the front of the base
        p.fill(ear1, t -> t.face == Face.FRONT && t.j == 0 && t.i == 1
                ? mark.tone(4) : x.c(mark, t));
        p.fill(ear2, t -> x.c(mark, t));
        // eye patches with iris and a white catchlight
        Map<Character, Integer> pal = PixelPainter.pal('P', mark.tone(2),
                'p', mark.tone(1), 'I', c.iris, 'i', Col.shade(c.iris, 0.62f), 'G', 0xFFFFFF);
        x.stamp(skull, Face.FRONT, 0, 0, new String[]{
                "..........", ".PPP..PPP.", "PPGI..IGPP",
                "PPIi..iIPP", "PPP....PPP", "pPP....PPp", ".pp....pp."}, pal);
        // mouth line on the snout
        x.stamp(snout, Face.FRONT, 0, 0, new String[]{"....", ".dd.", "d..d"},
                PixelPainter.pal('d', c.muzzle.tone(0)));
        for (Eye e : new Eye[]{eyeR, eyeL}) {
            // eyelids in the mark colour, the last front row at a fixed tone
            p.fill(e.upperCube, t -> t.face == Face.FRONT && t.j == (int) Math.ceil(t.fh) - 1
                    ? mark.tone(4) : x.c(mark, t, -1));
            p.fill(e.lowerCube, t -> x.c(mark, t, -1));
            // The pupil colour is fixed and does not follow the coat.
            p.fill(e.pupilCube, t -> 0x0A0608);
        }
        // bamboo: a darker ring every fourth row on the sides; glows when the coat asks
        p.fill(stalk, t -> {
            // Glow is written onto the texel as a side effect before the colour is returned.
            if (c.glowBamboo) { t.glow = c.bamboo.tone(4); t.glowA = 0.55f; }
            // floorMod keeps the ring on every fourth row for negative rows too: j = -1 gives 3,
            // the same as j = 3 or 7.
            return t.side() && Math.floorMod(t.j, 4) == 3 ? x.c(c.bamboo, t, -1) : x.c(c.bamboo, t);
        });
        p.fill(node, t -> x.c(c.bamboo, t, -1));
        for (Cube lf : new Cube[]{leafA, leafB}) p.fill(lf, t -> {
            // The leaves glow weaker than the stalk, at 0.4 against 0.55.
            if (c.glowBamboo) { t.glow = c.bamboo.tone(4); t.glowA = 0.4f; }
            return x.c(Mat.MOSS, t, 1);
        });
    }

    // dark saddle band: on top between z 1.5 and 5, on the sides widening toward the bottom
    private static boolean band(Texel t) {
        // The top face takes the narrowest band, with z between 1.5 and 5.
        if (t.face == Face.TOP) return t.z > 1.5f && t.z < 5;
        if (!t.side()) return false;
        // f runs 0 at y 13 and above, and 1 at y 4 and below. At y 8.5, f is 0.5, so the band
        // covers z 0.25..6.25.
        float f = Rigs.clamp((13f - t.y) / 9f, 0, 1);
        return t.z > 2 - 3.5f * f && t.z < 5 + 2.5f * f;
    }

    // shadowed cream for undersides
    private static int aoC(Coat c) {
        return Col.shade(c.white.tone(2), .68f);
    }

    // top row of the side caps: a lighter cream step
    private static int domeC(PixelPainter x, Coat c, Texel t) {
        // This goes through whiteOr, so dome rows can carry petals just like whiteC.
        return whiteOr(c, t, c.white.tone(3));
    }

    private static int capC(PixelPainter x, Coat c, Texel t) {
        if (t.face == Face.BOTTOM) return aoC(c);
        if (t.face == Face.TOP) return whiteC(x, c, t);
        // the epsilon keeps a height a hair over a whole number from counting an extra row
        int rows = (int) Math.ceil(t.fh - 0.001f);
        // With fh 7.0004 the count is 7 rows, not 8. Row 0 is tested first, so a single-row face
        // gets the dome step and never the shadow.
        if (t.j == 0) return domeC(x, c, t);
        if (t.j == rows - 1) return aoC(c);
        return whiteC(x, c, t);
    }

    /**
     * This uses the same hash inputs, seed and modulus 7 as whiteC, so petals land on the same
     * texels whichever painter runs. u >> 1 makes each hit two texels wide, and (u + v) & 1
     * alternates the full and 0.85-shaded petal colour.
     */
    private static int whiteOr(Coat c, Texel t, int rgb) {
        // scattered petal pixels when the coat has petals
        if (c.petals != 0 && SkinNoise.hash(t.u >> 1, t.v, 0x5A4B) % 7 == 0)
            return ((t.u + t.v) & 1) == 0 ? c.petals : Col.shade(c.petals, .85f);
        return rgb;
    }

    // glowing vein pixels on the side faces when the coat has veins
    private static int markC(PixelPainter x, Coat c, Texel t) {
        // Veins appear only on side faces, on roughly one texel in 29. They glow in the vein
        // colour at alpha 0.75 over the top mark tone.
        if (c.veins != 0 && t.side() && SkinNoise.hash(t.u, t.v >> 1, 0x7A3E) % 29 == 0) {
            t.glow = c.veins; t.glowA = .75f;
            return c.mark.tone(4);
        }
        return x.c(c.mark, t);
    }

    private static int whiteC(PixelPainter x, Coat c, Texel t) {
        // petals only on top faces and the upper two rows of the sides
        if (c.petals != 0 && (t.face == Face.TOP || (t.side() && t.j < 2))
                && SkinNoise.hash(t.u >> 1, t.v, 0x5A4B) % 7 == 0)
            return ((t.u + t.v) & 1) == 0 ? c.petals : Col.shade(c.petals, .85f);
        // Side faces are floored at index 1; top and other faces can still use index 0.
        int idx = x.index(c.white, t, 0);
        // keep side faces off the darkest step
        if (t.side() && idx < 1) idx = 1;
        return c.white.tone(idx);
    }

    @Override
    public int fireflyColor(String companion) {
        // Only named coats are consulted. A palette-derived coat gives 0 here, the same as null or
        // unknown ids and coats without fireflies.
        Coat c = companion == null ? null : COATS.get(companion);
        return c == null ? 0 : c.fireflies;
    }

    // --- movement ------------------------------------------------------------
    private final float[] lids = new float[2];   // reused out-param for expression()

    @Override public void animate(Pose p, AnimState s) {
        float t = s.time;
        boolean d = s.detail;
        // Without detail, cur is 0, so no action case and no action-based eye override fires.
        int cur = d ? s.current() : 0;

        // weights of the sleep and sit-like poses; standing motion fades out under them
        float sleepW = Math.max(Rigs.ease(s.sleep), d ? Math.min(1f, s.play(27) * 3f) : 0f);
        float awake = 1f - sleepW;
        float pawA = d ? s.play(14) : 0f;
        float sing = d ? s.play(18) : 0f;
        // Munch reaches full weight at play 0.4 from either action 26 or 13.
        float munch = d ? Math.max(Math.min(1f, s.play(26) * 2.5f),
                Math.min(1f, s.play(13) * 2.5f)) : 0f;
        float hide = d ? Math.min(1f, s.play(20) * 2f) : 0f;
        float groom = d ? s.play(8) : 0f;
        // Sit-like weights are scaled by awake so sleep wins, and standW takes what is left. With
        // sleepW 0.4 and a full sit, sitW is 0.6 and standW is 0.
        float sitW = Math.max(Math.max(Rigs.ease(s.sit), Math.max(pawA, sing)),
                Math.max(Math.max(munch, hide), groom)) * awake;
        float standW = Rigs.clamp(1f - sitW - sleepW, 0f, 1f);
        float speed = s.walkSpeed * standW;
        float walk = Rigs.clamp(speed, 0f, 1.6f);
        // run is 0 at walkSpeed 1.2 and 1 at 1.7, and fades out with standW.
        float run = Rigs.clamp((s.walkSpeed - 1.2f) / 0.5f, 0f, 1f) * standW;
        float happy = s.happy * standW;
        float sway = s.spring[0];
        float bob = s.spring[2];
        float surge = s.spring[3];
        float ph = s.walkPhase;

        // four-beat walk with the legs a quarter cycle apart; running pulls them into a paired gallop
        float aFL = ph, aBL = ph + 1.5707964f, aFR = ph + (float) Math.PI, aBR = ph + 4.712389f;
        // The walk offsets are a quarter, half and three-quarter cycle. Running moves FR to just
        // after FL, BL to the opposite half and BR just after BL, so the front and back pairs end
        // up half a cycle apart.
        aFR = Rigs.lerp(aFR, ph + .4f, run);
        aBL = Rigs.lerp(aBL, ph + (float) Math.PI, run);
        aBR = Rigs.lerp(aBR, ph + (float) Math.PI + .4f, run);
        leg(p, legFL, lowFL, aFL, walk, .5f, .7f);
        leg(p, legFR, lowFR, aFR, walk, .5f, .7f);
        leg(p, legBL, lowBL, aBL, walk, .45f, .6f);
        leg(p, legBR, lowBR, aBR, walk, .45f, .6f);

        // body: stride bob, waddle roll, turn lean, gallop and vertical-speed pitch
        p.move(body, 0, Rigs.strideBob(ph, speed, .35f) - run * .3f, 0);
        // The roll follows speed clamped to 1, and the turn lean is capped at ±0.12.
        p.rotZ(body, Rigs.sin(ph) * .06f * Rigs.clamp(speed, 0, 1) - Rigs.clamp(s.turn * 1.5f, -.12f, .12f) * standW);
        // The pitch from vertical speed is capped at ±0.25 and fades out with standW.
        p.rotX(body, Rigs.sin(ph * 2) * .04f * run + Rigs.clamp(-s.vy * 1.2f, -.25f, .25f) * standW);
        p.rotZ(head, -Rigs.sin(ph) * .05f * Rigs.clamp(speed, 0, 1));

        // landing squash
        if (s.landing > 0f) {
            float l = s.landing * standW;
            p.scale(body, 1f + 0.03f * l, 1f - 0.06f * l, 1f + 0.03f * l);
        }
        // breathing: slower and deeper while asleep
        float breath = Rigs.sin(t * 0.09f) * 0.014f * awake + Rigs.sin(t * 0.05f) * 0.028f * sleepW;
        p.scale(chest, 1 + breath * .6f, 1 + breath, 1 + breath * .3f);

        // head: gaze split between neck and head, curious tilt, lean while running, lift when happy
        float hy = Rigs.clamp(s.headYaw, -1.2f, 1.2f) * awake, hp = Rigs.clamp(s.headPitch, -.7f, .8f) * awake;
        // The yaw is split so that neck plus head turn 0.85 of headYaw, and pitch turns 0.75 of
        // headPitch.
        p.rotY(neck, hy * .3f).rotY(head, hy * .55f);
        p.rotX(neck, hp * .25f).rotX(head, hp * .5f);
        p.rotZ(head, (d ? Rigs.curiousTilt(t, s.seed) * .8f : 0f) * standW);
        p.rotX(neck, .12f * run);
        p.rotX(neck, rad(-6) * happy);

        // ears: idle twitch, flop with the springs
        if (d) Rigs.earTwitch(p, earL[0], earR[0], t, s.seed, awake * 0.6f);
        float earFlop = -bob * .3f;
        for (Part[] e : ears) {
            p.rotX(e[0], earFlop * .4f - surge * .15f - .15f * happy);
            p.rotX(e[1], earFlop * .5f);
        }
        p.rotZ(earL[1], sway * .1f).rotZ(earR[1], sway * .1f);

        // tail: slow idle swing plus a brisker wag when happy
        float wagAmp = 0.06f * awake, wagRate3 = 0.14f * Rigs.clamp(happy * 0.7f + (d ? s.play(6) : 0f), 0, 1) * awake;
        p.rotY(tail, Rigs.sin(t * 0.08f) * wagAmp + Rigs.sin(t * 0.3f) * wagRate3 - sway * .3f);
        p.rotX(tail, bob * .1f);
        float jawOpen = happy * (.1f + .05f * Rigs.sin(t * .7f)) + run * .1f;

        // pose layers, then the actions on top
        if (sitW > .001f) sitLayer(p, sitW);
        if (sleepW > .001f) sleepLayer(p, sleepW);

        if (d) jawOpen = actions(p, s, cur, standW, sitW, jawOpen, pawA, sing, munch, hide, groom);

        // The clamp runs after the actions, so large adds saturate. Action 25's +0.75 ends at 0.7.
        p.rotX(jaw, Rigs.clamp(jawOpen, 0, .7f));

        // eyes: blinks, closed eyes for some actions, munch squint
        expression(s, lids);
        float blink = lids[0], squint = lids[1];
        // These actions force the eyes closed. Action 24 is checked after them and clears both
        // blink and squint.
        if (cur == 12 || cur == 25 || cur == 27 || cur == 1 || cur == 16) blink = 1;
        if (munch > 0.5f) squint = Math.max(squint, 0.5f);
        if (cur == 18) blink = Math.max(blink, 0.6f);      // singing: eyes nearly closed
        if (cur == 24) { squint = 0f; blink = 0f; }        // wide open eyes
        // Action 24 also fixes the gaze to 0.
        int g = cur == 24 ? 0 : gaze(s);
        poseEye(p, eyeR, blink, squint, g);
        poseEye(p, eyeL, blink, squint, g);
        poseGear(p, s, sitW, .12f * run);
    }

    // swing the upper leg, bend the lower leg on the lifting half of the cycle
    private static void leg(Pose p, Part up, Part low, float phase, float amt, float swingK, float liftK) {
        // Legs are left untouched below this weight, so sit and sleep layers own them.
        if (amt <= .001f) return;
        float swing = Rigs.sin(phase) * swingK * amt;
        // Lift is positive only while cos is negative, which is half the cycle. The lower leg also
        // counters half the swing.
        float lift = Math.max(0, -Rigs.cos(phase)) * amt;
        p.rotX(up, swing);
        p.rotX(low, liftK * lift - swing * .5f);
    }

    // seated pose (w in 0..1): body tipped back onto the haunches, head raised, legs folded, tail tucked
    private void sitLayer(Pose p, float w) {
        p.rotX(body, rad(-58) * w).move(body, 0, -1.2f * w, -3f * w);
        p.rotX(neck, rad(36) * w).rotX(head, rad(16) * w);
        p.rotX(legBR, rad(-30) * w).rotX(legBL, rad(-30) * w)
                .rotZ(legBR, rad(-18) * w).rotZ(legBL, rad(18) * w);
        p.rotX(lowBR, rad(-10) * w).rotX(lowBL, rad(-10) * w);
        p.rotX(legFR, rad(20) * w).rotX(legFL, rad(20) * w)
                .rotZ(legFR, rad(-12) * w).rotZ(legFL, rad(12) * w);
        p.rotX(lowFR, rad(-40) * w).rotX(lowFL, rad(-40) * w);
        p.rotX(tail, rad(40) * w);
    }

    // sleeping pose (w in 0..1): body lowered, legs tucked, head drooped and tilted, ears back
    private void sleepLayer(Pose p, float w) {
        p.move(body, 0, -3.6f * w, 0);
        p.rotX(legFR, rad(-70) * w).rotX(legFL, rad(-70) * w)
                .rotZ(legFR, rad(-10) * w).rotZ(legFL, rad(10) * w);
        p.rotX(lowFR, rad(20) * w).rotX(lowFL, rad(20) * w);
        p.rotX(legBR, rad(70) * w).rotX(legBL, rad(70) * w)
                .rotZ(legBR, rad(-12) * w).rotZ(legBL, rad(12) * w);
        p.rotX(neck, rad(22) * w).rotX(head, rad(6) * w).rotZ(head, rad(-10) * w);
        p.rotX(earR[0], rad(-10) * w).rotX(earL[0], rad(-10) * w);
    }

    // returns the jaw opening.
    private float actions(Pose p, AnimState s, int cur, float standW, float sitW,
                          float jaw, float pawA, float sing, float munch, float hide, float groom) {
        // Most cases fade with standW. Cases 8, 14, 18, 20, 13 and 26 use their own weights
        // instead, since those weights already raise sitW.
        float t = s.time, w = standW;
        switch (cur) {
            case 1 -> {                                                // rocking sway
                float a = s.play(cur) * w;
                float r = Rigs.sin(t * 1.2f);
                p.rotZ(body, r * .12f * a).rotY(body, r * .08f * a).rotZ(head, -r * .1f * a);
            }
            case 2 -> {                                                // look left and right
                float a = s.play(cur) * w;
                p.rotY(neck, Rigs.sin(6.2831855f * s.actionT) * .45f * a)
                        .rotY(head, Rigs.sin(6.2831855f * s.actionT) * .4f * a).rotX(head, -.1f * a);
            }
            case 3 -> {                                                // neck raised, head bobbing
                float a = s.play(cur) * w;
                p.rotX(neck, .45f * a).rotX(head, (.2f + Rigs.sin(t * 1.6f) * .05f) * a);
            }
            case 6 -> {                                                // bounce with a chest squash
                float a = s.play(cur) * w;
                float b = Math.abs(Rigs.sin(t * 0.4f));
                p.move(body, 0, b * 1.2f * a, 0);
                p.scale(chest, 1 + .04f * (1 - b) * a, 1 - .05f * (1 - b) * a, 1);
                p.rotZ(head, Rigs.sin(t * 0.2f) * .12f * a);
            }
            case 7, 10, 22 -> {                                        // crouch with the front legs lifted
                float a = s.play(cur) * w;
                p.rotX(body, .22f * a).move(body, 0, -1.4f * a, 0);
                p.rotX(legFL, -.8f * a).rotX(legFR, -.8f * a).rotX(lowFL, .4f * a).rotX(lowFR, .4f * a);
                p.rotX(legBL, -.2f * a).rotX(legBR, -.2f * a);
                p.rotX(neck, cur == 22 ? .25f * a : -.25f * a);
                if (cur == 7) jaw += .4f * a;
            }
            case 8 -> {                                                // groom with the right paw
                p.rotX(legFR, (-.5f + Rigs.sin(t * 1.8f) * .2f) * groom).rotZ(legFR, .4f * groom);
                p.rotX(neck, .3f * groom).rotZ(head, .15f * groom);
            }
            case 11 -> {                                               // shake
                float a = s.play(cur) * w;
                float sh = Rigs.sin(t * 2.2f) * a;
                p.rotZ(body, sh * .2f).rotZ(head, -sh * .3f);
                p.rotZ(earL[0], -sh * .3f).rotZ(earR[0], -sh * .3f);
            }
            case 12 -> {                                               // head tilting, mouth slightly open
                float a = s.play(cur) * w;
                p.rotZ(head, Rigs.sin(t * .3f) * .22f * a).rotX(neck, -.18f * a)
                        .rotZ(body, Rigs.sin(t * .3f) * .05f * a);
                jaw += .12f * a;
            }
            case 13, 26 -> munchLayer(p, s, munch);                    // eat the bamboo
            case 14 -> {                                               // right paw lifted, waving
                p.rotX(legFR, (-1.5f + Rigs.sin(t * .5f) * .12f) * pawA).rotZ(legFR, -.35f * pawA).rotX(lowFR, .4f * pawA);
                p.rotZ(head, .18f * pawA);
                jaw += .12f * pawA;
            }
            case 15 -> {                                               // forward roll
                float a = s.play(cur) * w;
                float r = Rigs.ease(s.actionT);
                p.rotX(neck, .6f * a).rotX(head, .4f * a);
                p.rotX(legFL, -.9f * a).rotX(legFR, -.9f * a).rotX(legBL, -.8f * a).rotX(legBR, -.8f * a);
                // The roll makes a full forward turn, with an arc 2 units high at mid-action and 6
                // units of forward drift by the end.
                p.rotX(body, r * 6.2831855f * w).move(body, 0, Rigs.sin(r * 3.1415927f) * 2f * w - 1f * a, r * 6f * w);
            }
            case 16 -> {                                               // flop over onto the back
                float k = Math.min(1f, s.play(cur) * 2.5f) * w;
                p.move(body, 0, -2.2f * k, 0).rotZ(body, 2.9f * k);
                p.rotX(legFL, -.5f * k).rotX(legFR, -.5f * k).rotX(legBL, .4f * k).rotX(legBR, .4f * k);
                p.rotZ(legFL, -.3f * k).rotZ(legFR, .3f * k).rotZ(legBL, -.3f * k).rotZ(legBR, .3f * k);
                p.rotX(head, .6f * k);
                jaw += 0.25f * k;
            }
            case 17 -> {                                               // jump with a full flip
                // The root peaks 7 units up at actionT 0.5, lifting the whole model.
                float j = Rigs.sin(3.1415927f * s.actionT) * 7f;
                p.move(p.model.root(), 0, j * w, 0);
                // The flip is a full turn backward, eased over the action.
                p.rotX(body, -6.2831855f * Rigs.ease(s.actionT) * w);
                p.rotX(legFL, -.7f * w).rotX(legFR, -.7f * w).rotX(legBL, .7f * w).rotX(legBR, .7f * w);
            }
            case 18 -> {                                               // head up, singing
                p.rotX(neck, -.45f * sing).rotX(head, -.35f * sing);
                p.rotX(legFR, -.4f * sing).rotX(legFL, -.4f * sing);
                jaw += (.45f + Rigs.sin(t * .35f) * .1f) * sing;
            }
            case 19 -> {                                               // paddle the front paws
                float a = s.play(cur) * w;
                float r = Rigs.sin(t * 1.4f);
                p.rotX(body, .12f * a).rotX(neck, .4f * a);
                p.rotX(legFL, (-.4f + r * .5f) * a).rotX(lowFL, Math.max(0, r) * .7f * a);
                p.rotX(legFR, (-.4f - r * .5f) * a).rotX(lowFR, Math.max(0, -r) * .7f * a);
            }
            case 20 -> {                                               // cover the face with the front paws
                p.rotX(neck, .35f * hide).rotX(head, .2f * hide);
                p.rotX(legFR, -1.4f * hide).rotX(legFL, -1.4f * hide).rotY(legFR, .15f * hide).rotY(legFL, -.15f * hide);
                p.rotX(lowFR, -.5f * hide).rotX(lowFL, -.5f * hide);
                p.move(legFR, 0, 0, 2.5f * hide).move(legFL, 0, 0, 2.5f * hide);
            }
            case 21 -> {                                               // hop
                float a = s.play(cur) * w;
                float hop = Math.abs(Rigs.sin(t * .45f));
                p.move(p.model.root(), 0, hop * 3f * a, 0);
                p.rotX(legFL, -.9f * hop * a).rotX(legFR, -.9f * hop * a);
                jaw += .3f * a;
            }
            case 23 -> {                                               // dance to a beat
                float a = s.play(cur) * w;
                float beat = Rigs.sin(t * .4f);
                p.rotZ(body, beat * .16f * a).rotZ(head, -beat * .22f * a);
                p.move(body, 0, Math.abs(beat) * 1.2f * a, 0);
                p.rotX(legFL, Math.max(0, beat) * -.7f * a).rotX(legFR, Math.max(0, -beat) * -.7f * a);
                jaw += .15f * a;
            }
            case 24 -> {                                               // attentive: head lifted, ears tipped
                float a = s.play(cur) * w;
                p.rotX(neck, -.2f * a).rotX(head, -.08f * a);
                for (Part[] e : ears) p.rotX(e[0], .2f * a);
            }
            case 25 -> {                                               // head back, mouth wide open
                float a = s.play(cur);
                p.rotX(neck, -.3f * a).rotX(head, -.25f * a);
                jaw += .75f * a;
            }
            case 28 -> {                                               // low crouched walk
                float a = Math.min(1f, s.play(cur) * 3f) * w;
                p.move(body, 0, -1.4f * a, 0).rotX(neck, .25f * a).rotX(head, -.1f * a);
                p.rotX(lowFL, .5f * Math.max(0, -Rigs.cos(s.walkPhase)) * a)
                        .rotX(lowFR, .5f * Math.max(0, Rigs.cos(s.walkPhase)) * a);
                p.rotX(legBL, -.25f * a).rotX(legBR, -.25f * a).rotX(lowBL, .4f * a).rotX(lowBR, .4f * a);
            }
            default -> {
            }
        }
        // munching: the jaw works a steady chewing rhythm
        if (cur == 26 || cur == 13)
            jaw += Math.max(0, Rigs.sin(t * 0.8f)) * 0.3f * munch;

        // Action 4 spins the whole model one full turn about y over the action.
        if (cur == 4) p.rotY(p.model.root(), Rigs.ease(s.actionT) * 6.2831855f);
        // 5: jump in place, 9: hop forward; legs tuck while airborne
        float j = cur == 5 ? Rigs.jump(s, 4f) : cur == 9 ? Rigs.sin(3.1415927f * s.actionT) * 3f : 0;
        // j is positive only while action 5 or 9 is airborne.
        if (j > 0) {
            p.move(p.model.root(), 0, j * w, cur == 9 ? s.actionT * 3f * w : 0);
            // The tuck is full at a height of 3. For example, j = 1.5 gives a tuck of 0.5.
            float tuck = Rigs.clamp(j / 3f, 0, 1) * w;
            p.rotX(legFL, -.6f * tuck).rotX(legFR, -.6f * tuck)
             .rotX(legBL, .6f * tuck).rotX(legBR, .6f * tuck);
        }
        return jaw;
    }

    // the munch: bamboo shown, both front paws raised to the face, head chewing
    private void munchLayer(Pose p, AnimState s, float m) {
        float chew = Rigs.sin(s.time * 0.8f);
        // The bamboo shows only while the munch weight is above 0.3.
        p.show(bamboo, m > 0.3f);
        p.rotX(legFR, (-1.2f + chew * 0.05f) * m).rotX(legFL, (-1.2f + chew * 0.05f) * m);
        p.rotZ(legFR, -.25f * m).rotZ(legFL, .25f * m).rotX(lowFR, -1.2f * m).rotX(lowFL, -1.2f * m);
        p.rotX(head, (.12f + chew * 0.04f) * m).rotZ(head, .1f * m);
    }

    @Override public float height() { return 18f; }
    @Override public float radius() { return 9f; }
}

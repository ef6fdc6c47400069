/*
 * Builds, paints and animates a blocky elephant companion. define creates the part tree and cubes
 * once and keeps them in fields, and paintCoat and animate then work on those same fields, so
 * define has to run before either of them. paintCoat picks a Coat from the companion id, or
 * derives one from the look's palette, and then fills every cube texel by texel. Extras that
 * belong to one style (wool skirt, hump, crown, long tusks, frontlet, gold tips) are always built
 * but are painted with alpha 0 unless their style is active. animate mixes stand, sit and sleep
 * weights, applies gait, idle motion and any action, and passes the jaw opening through actions
 * before clamping it.
 */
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

public final class Elephant extends VanillaSpecies {
    /**
     * Style codes stored in Coat.style; a coat derived from a palette gets 0, which is PLAIN.
     */
    public static final int PLAIN = 0, WOOL = 1, PARADE = 2;

    /** Skin flagged as an eye material so {@link #sc} paints it flat. */
    private static Mat skin(String n, int... t) { return new Mat(n, Mat.Kind.EYE, t); }
    private static final Mat NAIL = Mat.hard("elNail", 0x7E7466, 0xA49884, 0xC4B89E, 0xDED4BA, 0xF2ECD8);
    private static final Mat IVORY = Mat.hard("elIvory", 0x8A8270, 0xB2A88E, 0xD2CAB0, 0xEAE4CE, 0xFCF8EC);
    private static final Mat HAIR = Mat.fur("elHair", 0x221E24, 0x302A32, 0x403842, 0x524852, 0x6A5E68);
    private static final Mat PARADE_CLOTH = Mat.cloth("paradeCloth", 0x4A0E1E, 0x721A30, 0x9C2840, 0xC23A52, 0xE2647A);
    /**
     * Base jewel colour for the parade frontlet; the stamp palette mixes it 45% toward white for
     * the highlight texel and shades it by 0.60 for the dark texel.
     */
    private static final int JEWEL = 0xE0304A;

    /** Coat: skin and inner ear (flat eye kind), hair (fur), iris, style and firefly colour.
     *  {@code style}: WOOL = woolly skirt, hump, crown, smaller ears and long curled tusks;
     *  PARADE = blanket, gold cap, gold tusk tips and a jewelled frontlet; PLAIN otherwise. */
    public record Coat(Mat skin, Mat ear, Mat hair, int iris, int style, int fireflies) {}

    /**
     * Skin and inner ear go through skin(), so they have EYE kind and sc paints them flat; the
     * hair is fur, and fireflies 0 means fireflyColor reports no colour for this coat.
     */
    public static final Coat GRIS = new Coat(skin("elGrey", 0x383C48, 0x4E5462, 0x666C7A, 0x7E8492, 0x9AA0AC),
            skin("elEarIn", 0x5E4C58, 0x7A6070, 0x947884, 0xAC9098, 0xC4AAB0), HAIR, 0x2A1E1A, PLAIN, 0x00);
    public static final Coat ROSE = new Coat(skin("elPink", 0x8C5470, 0xAA6C88, 0xC68AA2, 0xDEA6BA, 0xF0C4D2),
            skin("elPinkEar", 0xB07C94, 0xC896AA, 0xDCB0C0, 0xECC8D4, 0xF8E2EA),
            Mat.fur("elDreamHair", 0x54568E, 0x6C70AC, 0x8A90CA, 0xAAB2E2, 0xD0D8F6), 0x3A6AD6, PLAIN, 0x00);
    // Woolly mammouth: dark-brown fur, hump, long curled ivory tusks.
    public static final Coat MAMMOUTH = new Coat(Mat.fur("elWool", 0x2C1A10, 0x442818, 0x5E3822, 0x7A4C30, 0x966444),
            skin("elWoolEar", 0x3A2A24, 0x4E3A32, 0x644C42, 0x7A6054, 0x927668),
            Mat.fur("elWoolDark", 0x1A0E08, 0x28160C, 0x382012, 0x4A2C1A, 0x603A24), 0x2A1A10, WOOL, 0x00);
    /**
     * The only named coat with a non-zero firefly colour, and the only one that uses the PARADE
     * style.
     */
    public static final Coat PARADE_C = new Coat(skin("elParade", 0x3E4262, 0x52587E, 0x6A7098, 0x8288B2, 0xA0A6CA),
            skin("elParadeEar", 0x6A5274, 0x86688E, 0xA284A8, 0xBAA0BE, 0xD2BCD4), HAIR, 0x2A1E2A, PARADE, 0xFFD060);

    /**
     * Map.of builds an immutable map that throws on a null key, which is why coat and fireflyColor
     * check for a null id before calling get.
     */
    public static final Map<String, Coat> COATS = Map.of(
            "elephant_gris", GRIS, "elephant_rose", ROSE,
            "elephant_mammouth", MAMMOUTH, "elephant_parade", PARADE_C);

    private static final int TRUNK = 6;

    /**
     * A known id returns its named coat. Otherwise a palette with at least four entries gives
     * derived skin, ear and hair materials, with entry 3 as the iris. Example: id "elephant_rose"
     * gives ROSE, an unknown id with a 3-entry palette gives GRIS, and an unknown id with a
     * 4-entry palette gives a PLAIN coat with fireflies 0.
     */
    public static Coat coat(String id, int[] palette) {
        // The null check is needed because Map.of maps reject null keys on get.
        Coat c = id == null ? null : COATS.get(id);
        if (c != null) return c;
        if (palette == null || palette.length < 4) return GRIS;
        return new Coat(Mat.derived("skin", Mat.Kind.EYE, palette[0]),
                Mat.derived("ear", Mat.Kind.EYE, palette[1]),
                Mat.derived("hair", Mat.Kind.FUR, palette[2]),
                palette[3], 0, 0);
    }

    public Elephant() { super("elephant"); }

    private Part body, chest, neck, head, jaw, woolP;
    /**
     * Fixed-size chains that define fills: six trunk segments, a root and a tip for each ear, and
     * three tail links.
     */
    private final Part[] trunk = new Part[6], earR = new Part[2], earL = new Part[2], tail = new Part[3];
    private final Part[][] ears = { earL, earR };   // [0]=left, [1]=right
    private Part legFR, legFL, legBR, legBL;
    private Part lowFR, lowFL, lowBR, lowBL;
    private Part tuskR, tuskL, tipR, tipL, curlR, curlL;
    private Eye eyeR, eyeL;

    private Cube torso, belly, back, rump, skirt, neckC, skull, dome, brow, jawC, fuzz, ear1, ear2, tusk, tuskTip,
            frontlet, crown, hump, tuskLong, tuskCurl;
    private Cube upper, lower, foot, tail1, tail2, tuft;
    private final Cube[] trunkC = new Cube[6];

    /**
     * Builds the whole part tree under the model root. The body pivot is 13 units up, and the
     * head, trunk, ears and tusks all hang from the neck. Every cube is placed relative to its
     * part's pivot, and faces that lie against a neighbouring cube are hidden.
     */
    @Override protected void define(CompanionModel m) {
        Part root = m.root();
        body = root.child("body", 0, 13, 0);
        chest = body.child("chest", 0, 0, 0);
        torso = chest.cube("torso", -5, -4, -6, 10, 8, 12);
        // The belly spans y -5 to -4, directly under the torso's bottom at -4, so its top face
        // would sit inside the torso and is hidden; back and rump hide their touching faces for
        // the same reason.
        belly = chest.cube("belly", -4, -5, -4, 8, 1, 9).hide(Face.TOP);
        back = chest.cube("back", -4, 4, -3, 8, 1, 7).hide(Face.BOTTOM);
        rump = chest.cube("rump", -4, -3, -7, 8, 6, 1).hide(Face.FRONT);
        woolP = chest.child("wool", 0, 0, 0).detail(0.5f);
        // woolly skirt hanging on the flanks, hump, fuzzy crown — all shown only with the mammouth style
        skirt = woolP.cube("skirt", -5.5f, -7, -5.5f, 11, 6, 11).only(Face.LEFT, Face.RIGHT);
        // The hump and the crown are always built; paintCoat sets their alpha to 0 unless the coat
        // has the WOOL style.
        hump = chest.cube("hump", -2.5f, 5, 1, 5, 2, 4).hide(Face.BOTTOM);
        neck = body.child("neck", 0, 2.5f, 5);
        neckC = neck.cube("neck", -3, -5, -1, 6, 8, 4);
        gear(neck, 3, -4, -1, 3, 1, false);
        scarf(neck, 3, -2, -1, 3);
        head = neck.child("head", 0, -0.5f, 3.5f);
        skull = head.cube("skull", -4, -3, -1, 8, 7, 6);
        dome = head.cube("dome", -3.5f, 4, -0.5f, 7, 1, 5).hide(Face.BOTTOM);
        brow = head.cube("brow", -3, -1, 5, 6, 4, 1).hide(Face.BACK);
        jaw = head.child("jaw", 0, -3, 3);
        jawC = jaw.cube("lip", -1.5f, -1, 0, 3, 1, 2);
        fuzz = head.child("fuzz", 0, 0, 0).detail().cube("fuzz", -2, 5, 1.5f, 4, 1, 1).hide(Face.BOTTOM);
        crown = head.cube("crown", -2.5f, 5, 0.5f, 5, 2, 3).hide(Face.BOTTOM);
        frontlet = head.cube("frontlet", -2, 3, 5, 4, 2, 1).hide(Face.BOTTOM);

        // The sockets sit at the skull's sides (x -4 and 4) and are yawed -90 and 90 degrees, so
        // each eye faces outward.
        Part sockR = head.child("sockR", -4, 0, 0).rot(0, -90, 0);
        Part sockL = head.child("sockL", 4, 0, 0).rot(0, 90, 0);
        eyeR = eye(sockR, "eyeR", 2, 2, 2, 2, 0, 3, 0, 0, 0);
        eyeL = eye(sockL, "eyeL", -4, 2, 2, 2, 0, -4, 0, 0, 0);
        /* ── ears: each is a 2-part hinge (root + tip); the left side mirrors the right's cubes ── */
        for (int s = 0; s < 2; s++) {
            // s 0 builds the right ear and s 1 the left. The sign sg flips the pivot's x offset
            // and the yaw and roll: the right ear root sits at x -3.5 with yaw -30 and roll 4, and
            // the left at x 3.5 with yaw 30 and roll -4.
            Part[] e = s == 0 ? earR : earL;
            int sg = s == 0 ? -1 : 1;
            e[0] = head.child(s == 0 ? "earR" : "earL", sg * 3.5f, 2, 0.5f).rot(0, sg * 30, -sg * 4);
            // The tip hinge sits 5 units out from the root, which matches ear1's 5-unit width, so
            // the tip starts at the outer edge of the root cube.
            e[1] = e[0].child(s == 0 ? "earR2" : "earL2", sg * 5, 0, 0).rot(0, sg * 6, 0);
            if (s == 0) {
                ear1 = e[0].cube("ear1", -5, -7, -0.5f, 5, 9, 1).hide(Face.LEFT);
                ear2 = e[1].cube("ear2", -4, -6, -0.5f, 4, 8, 1).hide(Face.LEFT, Face.RIGHT);
            } else {
                // The left side mirrors the right ear's cubes, so ear1 and ear2 are created only
                // on the first pass; the order of the loop matters.
                e[0].mirror(ear1, 0, -7, -0.5f);
                e[1].mirror(ear2, 0, -6, -0.5f);
            }
        }
        /* ── 6-segment trunk chain: each segment hangs from the lower end of the previous one;
         * rest = the default curl per segment ── */
        int[][] seg = { { 4, 4, 3 }, { 3, 2, 3 }, { 3, 2, 2 }, { 2, 2, 2 }, { 2, 1, 2 }, { 2, 1, 2 } };
        float[] rest = { -6, 4, 2, -10, -20, -26 };
        Part parent = head;
        for (int i = 0; i < 6; i++) {
            // Each segment after the first is pivoted at the previous segment's length below its
            // parent's pivot, which is its lower end. Example: trunk2 hangs at y -4, because
            // seg[0] is 4 long; trunk3 hangs at y -2. Only trunk1 is set forward, at z 5.5, on the
            // face of the skull.
            float py = i == 0 ? 0 : -seg[i - 1][1];
            trunk[i] = parent.child("trunk" + (i + 1), 0, py, i == 0 ? 5.5f : 0).rot(rest[i], 0, 0);
            int w = seg[i][0], l = seg[i][1], d = seg[i][2];
            // The cube is centred on the pivot in x and z and extends down by its length. Example:
            // seg {3,2,3} gives a cube from x -1.5, y -2, z -1.5, sized 3 by 2 by 3.
            trunkC[i] = trunk[i].cube("trunk" + (i + 1), -w / 2f, -l, -d / 2f, w, l, d);
            // Each later segment hides its top face, which meets the segment above; the first
            // hides its back face, which meets the skull.
            if (i > 0) trunkC[i].hide(Face.TOP); else trunkC[i].hide(Face.BACK);
            parent = trunk[i];
        }
        // Each base tusk is 2 long along z, and the tip child sits at z 2, its end, pitched back
        // 40 degrees; paintCoat hides the tips except on parade coats.
        tuskR = head.child("tuskR", -3, -2, 4.5f).rot(24, -8, 0);
        tusk = tuskR.cube("tusk", -0.5f, -0.5f, 0, 1, 1, 2).hide(Face.BACK);
        tipR = tuskR.child("tuskTipR", 0, 0, 2).rot(-40, 0, 0);
        tuskTip = tipR.cube("tuskTip", -0.5f, -0.5f, 0, 1, 1, 2).hide(Face.BACK);
        tuskL = head.child("tuskL", 3, -2, 4.5f).rot(24, 8, 0);
        tuskL.mirror(tusk, -0.5f, -0.5f, 0);
        tipL = tuskL.child("tuskTipL", 0, 0, 2).rot(-40, 0, 0);
        tipL.mirror(tuskTip, -0.5f, -0.5f, 0);
        //mammouth straight extension + curl (shown only with the wool style)
        tuskLong = tuskR.cube("tuskLong", -0.5f, -0.5f, 2, 1, 1, 3).hide(Face.BACK);
        tuskL.mirror(tuskLong, -0.5f, -0.5f, 2);
        curlR = tuskR.child("tuskCurlR", 0, 0, 5).rot(-66, 12, 0);
        tuskCurl = curlR.cube("tuskCurl", -0.5f, -0.5f, 0, 1, 1, 4).hide(Face.BACK);
        curlL = tuskL.child("tuskCurlL", 0, 0, 5).rot(-66, -12, 0);
        curlL.mirror(tuskCurl, -0.5f, -0.5f, 0);
        // The front-right leg owns the upper, lower and foot cubes. The two left legs mirror them,
        // and the back-right leg shares them without mirroring, because it faces the same way as
        // the front-right.
        legFR = body.child("legFR", -2.5f, -3, 3.5f);
        upper = legFR.cube("upper", -2, -4, -2, 4, 5, 4).hide(Face.TOP);
        // The knee pivot sits 4 units down, inside the 5-tall upper cube, so the two segments
        // overlap at the joint.
        lowFR = legFR.child("lowFR", 0, -4, 0);
        lower = lowFR.cube("lower", -2, -5, -2, 4, 5, 4).hide(Face.TOP, Face.BOTTOM);
        foot = lowFR.cube("foot", -2.5f, -6, -2.5f, 5, 1, 5);
        legFL = body.child("legFL", 2.5f, -3, 3.5f);
        legFL.mirror(upper, -2, -4, -2);
        lowFL = legFL.child("lowFL", 0, -4, 0);
        lowFL.mirror(lower, -2, -5, -2);
        lowFL.mirror(foot, -2.5f, -6, -2.5f);
        legBR = body.child("legBR", -2.5f, -3, -3.5f);
        legBR.share(upper, -2, -4, -2);
        lowBR = legBR.child("lowBR", 0, -4, 0);
        lowBR.share(lower, -2, -5, -2);
        lowBR.share(foot, -2.5f, -6, -2.5f);
        legBL = body.child("legBL", 2.5f, -3, -3.5f);
        legBL.mirror(upper, -2, -4, -2);
        lowBL = legBL.child("lowBL", 0, -4, 0);
        lowBL.mirror(lower, -2, -5, -2);
        lowBL.mirror(foot, -2.5f, -6, -2.5f);
        // Each tail link hangs from the end of the previous one: tail2 at y -3, the length of
        // tail1, and tail3 at y -2, the length of tail2.
        tail[0] = body.child("tail1", 0, 2, -7).rot(16, 0, 0);
        tail1 = tail[0].cube("tail1", -0.5f, -3, -0.5f, 1, 3, 1).hide(Face.TOP);
        tail[1] = tail[0].child("tail2", 0, -3, 0).rot(6, 0, 0);
        tail2 = tail[1].cube("tail2", -0.5f, -2, -0.5f, 1, 2, 1).hide(Face.TOP);
        tail[2] = tail[1].child("tail3", 0, -2, 0).rot(4, 0, 0);
        tuft = tail[2].cube("tuft", -1, -2, -1, 2, 2, 2);
    }

    /**
     * Paints each cube with a per-texel function that returns a colour, or hides the texel by
     * setting alpha 0. Stamps and glows go over the fills afterwards, so each stamp has to come
     * after the fill for the same cube.
     */
    @Override protected void paintCoat(Painter p, PixelPainter x, String companionId) {
        Coat c = coat(companionId, p.look.palette());
        Mat sk = c.skin;
        final boolean wool = c.style == WOOL, parade = c.style == PARADE;

        /* ── body: skin folds darken on the flanks ── */
        p.fill(torso, t -> {
            if (parade && blanket(t)) return blanketC(x, t);
            // Side faces of the torso get the darker shade where fold() marks a crease line; other
            // faces use the base shade.
            if (t.face == Face.LEFT || t.face == Face.RIGHT) return fold(t) ? sc(x, sk, t, -1) : sc(x, sk, t, 0);
            return sc(x, sk, t, 0);
        });
        p.fill(belly, t -> sc(x, sk, t, -1));
        p.fill(back, t -> {
            if (parade && blanket(t)) return blanketC(x, t);
            return sc(x, sk, t, 0);
        });
        // On the rump's back face, texels in column 3 from row 2 up are one step darker.
        p.fill(rump, t -> sc(x, sk, t, t.face == Face.BACK && t.i == 3 && t.j >= 2 ? -1 : 0));
        /* woolly fur tufts for the mammouth: jagged skirt fringe, fur hump, fuzzy crown — alpha-gated */
        p.fill(skirt, t -> {
            // Any coat that is not WOOL hides the whole skirt by setting alpha 0; for wool coats
            // the fringe is jagged and texels below local y -4 are two steps darker.
            if (!wool) { t.alpha = 0; return 0; }
            x.jag(t, 2);
            return x.c(sk, t, t.ly < -4 ? -2 : -1);
        });
        p.fill(hump, t -> {
            if (!wool) { t.alpha = 0; return 0; }
            return x.c(sk, t, t.face == Face.TOP ? 0 : -1);
        });
        p.fill(crown, t -> {
            if (!wool) { t.alpha = 0; return 0; }
            return x.c(c.hair, t, t.face == Face.TOP ? 1 : 0);
        });
        p.fill(neckC, t -> sc(x, sk, t, -1));
        p.fill(skull, t -> {
            // On parade coats the top of the skull is gold between local z 0 and 4; everything
            // else is skin.
            if (parade && t.face == Face.TOP && t.lz > 0 && t.lz < 4) return x.c(Mat.GOLD, t); //gold cap
            return sc(x, sk, t, 0);
        });
        // The parade dome is gold on every face except the back, with the top one step brighter
        // than the sides.
        p.fill(dome, t -> parade && t.face != Face.BACK ? x.c(Mat.GOLD, t, t.face == Face.TOP ? 0 : -1)
                : sc(x, sk, t, 0));
        p.fill(brow, t -> {
            // A one-step darker crease on row 3 of the brow's front, in columns 1 to 4.
            if (t.face == Face.FRONT && t.j == 3 && t.i > 0 && t.i < 5) return sc(x, sk, t, -1);
            return sc(x, sk, t, 0);
        });
        //gold frontlet on the forehead, parade only
        p.fill(frontlet, t -> {
            if (!parade) { t.alpha = 0; return 0; }
            return x.c(Mat.GOLD, t, t.face == Face.TOP ? 1 : 0);
        });
        if (parade) { //glowing jewel with highlight and shade set into the frontlet
            // Palette letters: J is the base jewel colour, h its highlight and j its shade.
            var fr = PixelPainter.pal('J', JEWEL, 'h', Col.mix(JEWEL, 0xFFFFFF, 0.45f), 'j', Col.shade(JEWEL, 0.60f));
            // A 2x2 jewel is stamped from column 1, row 0, of the frontlet front, and glow is
            // added on two diagonally opposite texels of that stamp.
            x.stamp(frontlet, Face.FRONT, 1, 0, new String[]{ "hJ", "Jj" }, fr);
            x.glow(frontlet, Face.FRONT, 1, 0, JEWEL, 0.85f);
            x.glow(frontlet, Face.FRONT, 2, 1, JEWEL, 0.85f);
        }

        /* ── head & muzzle ── */
        p.fill(jawC, t -> sc(x, c.ear, t, t.face == Face.FRONT ? -1 : 0));
        /* head fuzz: hidden for wool and parade; plain coats keep two tufts */
        p.fill(fuzz, t -> {
            // Parade and wool coats hide the fuzz. Plain coats keep only the texels that the mask
            // "#__#" marks, the two outer columns, which gives two tufts.
            if (parade || wool) { t.alpha = 0; }
            else if (!wool) x.keepXY(t, PixelPainter.mask("#__#"));
            return x.c(c.hair, t);
        });
        /* ears: masked to the ear outline; the front face shows the inner ear inside a skin-coloured rim,
         * the other faces plain skin */
        EarShape es = wool ? EAR_SMALL : EAR;
        // One 9-column outline covers both ear cubes. ear2's four columns read outline columns 0
        // to 3 directly, and m1 adds 4 so that ear1's five columns read columns 4 to 8.
        PixelPainter.Mask m1 = (col, row) -> es.keep(col + 4, row), m2 = es::keep;
        p.fill(ear1, t -> {
            x.keepXY(t, m1);
            if (t.face != Face.FRONT) return sc(x, sk, t, 0);
            if (es.rim(t.i + 4, t.j)) return sc(x, sk, t, 0);
            // Inside the rim, ear1 paints the inner ear colour, one step darker from its column 3
            // onward.
            return sc(x, c.ear, t, t.i >= 3 ? -1 : 0);
        });
        p.fill(ear2, t -> {
            x.keepXY(t, m2);
            if (t.face != Face.FRONT) return sc(x, sk, t, 0);
            return es.rim(t.i, t.j) ? sc(x, sk, t, 0) : sc(x, c.ear, t, 0);
        });

        /* ── trunk: ring banding on alternating rows ── */
        for (int i = 0; i < 6; i++) {
            int k = i;
            // k copies the loop index, because the lambda needs an effectively final value.
            p.fill(trunkC[i], t -> {
                // The bottom face of the last segment, the tip, takes the nose material instead of
                // skin.
                if (t.face == Face.BOTTOM && k == 5) return Mat.NOSE.tone(1); //nostril tip
                // Side faces other than the back darken rows where j + k is odd. Adding the
                // segment index k flips the band parity from one segment to the next, so the rings
                // keep alternating across joints.
                if (t.side() && t.face != Face.BACK && (t.j + k) % 2 == 1) return sc(x, sk, t, -1);
                return sc(x, sk, t, t.face == Face.BACK ? -1 : 0);
            });
        }
        // Two diagonal nostril texels go on the tip's underside over the tone already filled
        // there.
        x.stamp(trunkC[5], Face.BOTTOM, 0, 0, new String[]{ "n.", ".n" }, PixelPainter.pal('n', Mat.NOSE.tone(0)));

        /* ── tusks: plain ivory, long curled tusks for the mammouth, gold tips for parade ── */
        p.fill(tusk, t -> x.c(IVORY, t));
        // Only parade coats show the tip cubes, in gold; all other coats hide them, so their tusks
        // end after the 2-unit base.
        p.fill(tuskTip, t -> {
            if (parade) return x.c(Mat.GOLD, t);
            t.alpha = 0; return 0;
        });
        p.fill(tuskLong, t -> { if (!wool) { t.alpha = 0; return 0; } return x.c(IVORY, t); });
        // The curl is one step brighter beyond local z 2, its outer half.
        p.fill(tuskCurl, t -> { if (!wool) { t.alpha = 0; return 0; } return x.c(IVORY, t, t.lz > 2 ? 1 : 0); });

        /* ── legs: wrinkles and toenails ── */
        p.fill(upper, t -> sc(x, sk, t, 0));
        p.fill(lower, t -> sc(x, sk, t, 0));
        // Wrinkles use skin tone 1, a fixed tone of the skin material, instead of the shaded fill.
        var wr = PixelPainter.pal('w', sk.tone(1));
        x.stamp(upper, Face.FRONT, 0, 4, new String[]{ ".ww." }, wr);
        x.stamp(lower, Face.FRONT, 0, 0, new String[]{ "w...", "..w." }, wr);
        // The foot's sides are one step darker than the leg, and its sole two steps.
        p.fill(foot, t -> sc(x, sk, t, t.face == Face.BOTTOM ? -2 : -1));
        var nails = PixelPainter.pal('n', NAIL.tone(3), 'N', NAIL.tone(4));
        // Nails on the front row, one bright N and two n; a single n goes on each side face at
        // different columns.
        x.stamp(foot, Face.FRONT, 0, 0, new String[]{ "N.n.n" }, nails);
        x.stamp(foot, Face.LEFT, 1, 0, new String[]{ "n" }, nails);
        x.stamp(foot, Face.RIGHT, 3, 0, new String[]{ "n" }, nails);

        /* ── tail: thin, with a hair tuft ── */
        p.fill(tail1, t -> sc(x, sk, t, 0));
        p.fill(tail2, t -> sc(x, sk, t, -1));
        p.fill(tuft, t -> { x.jag(t, 1); return x.c(c.hair, t); });

        /* ── eyes: skin-toned lids, dark pupil ── */
        for (Eye e : new Eye[]{ eyeR, eyeL }) {
            // On the front face of the upper lid, the texel row at index ceil(fh) - 1 is flat skin
            // tone 0; every other texel is shaded skin.
            p.fill(e.upperCube, t -> t.face == Face.FRONT && t.j == (int) Math.ceil(t.fh) - 1
                    ? sk.tone(0) : sc(x, sk, t, 0));
            p.fill(e.lowerCube, t -> sc(x, sk, t, 0));
            p.fill(e.pupilCube, t -> 0x0A0808);
        }

        /* painted eye on each side of the skull: lid, iris with highlight and shade, wrinkle below */
        var eyes = PixelPainter.pal('I', c.iris, 'h', 0xF4F2EE, 'd', Col.shade(c.iris, 0.55f),
                'L', sk.tone(0), 'w', sk.tone(1));
        // The right and left patterns are mirror images, so the highlight and the shade swap
        // columns between the two sides of the skull.
        x.stamp(skull, Face.RIGHT, 3, 1, new String[]{ "LL", "hI", "Id", ".w" }, eyes);
        x.stamp(skull, Face.LEFT, 1, 1, new String[]{ "LL", "Ih", "dI", "w." }, eyes);
    }

    /**
     * Materials of EYE kind, which includes every skin made with skin(), go through x.flat with a
     * fixed 2.5 factor; every other kind goes through the normal x.c shading.
     */
    private static int sc(PixelPainter x, Mat m, Texel t, int shift) {
        return m.kind() != Mat.Kind.EYE ? x.c(m, t, shift) : x.flat(m, t, shift, 2.5f);
    }

    /** Skin fold lines on the flanks, by texel row and depth. */
    private static boolean fold(Texel t) {
        // Converts the texel's y into a row counted downward from 17. Example: y 14.2 gives row 2,
        // and with z 0.5 that texel is on the first crease.
        int row = (int) Math.floor(17 - t.y);
        float z = t.z;
        if (row >= 2 && row <= 4 && z > 0 && z < 1) return true;
        if (row >= 5 && row <= 6 && z > -1 && z < 0) return true;
        // Three crease bands at different depths: rows 2 to 4 near z 0 to 1, rows 5 to 6 near z -1
        // to 0, and rows 3 to 6 near z -3.5 to -2.5.
        return row >= 3 && row <= 6 && z > -3.5f && z < -2.5f;
    }

    /** An ear outline in texel rows; '#' keeps the texel. */
    private static final class EarShape {
        private final String[] rows;
        EarShape(String... rows) { this.rows = rows; }
        boolean keep(int col, int row) {
            // Coordinates outside the rows, or past a row's length, count as not kept, so the
            // outline's edges behave as empty space.
            return row >= 0 && row < rows.length && col >= 0 && col < rows[row].length()
                    && rows[row].charAt(col) == '#';
        }
        /** Texels on the edge of the outline. Column 8 is where the ear meets the hinge and never counts as rim. */
        boolean rim(int col, int row) {
            if (col == 8) return false;
            // A texel is rim when any of its four neighbours is outside the outline, except that a
            // missing right neighbour at column 8 does not count. Example: row 0 of EAR, column 2,
            // is rim because column 1 is '_'.
            return !keep(col - 1, row) || (!keep(col + 1, row) && col + 1 != 8)
                    || !keep(col, row - 1) || !keep(col, row + 1);
        }
    }

    private static final EarShape EAR = new EarShape(
            "__######_", "_########", "#########", "#########", "#########",
            "_########", "__#######", "___####__", "_____##__");
    private static final EarShape EAR_SMALL = new EarShape(
            "____####_", "___######", "___######", "___######", "____#####", "_____###_");

    /* ── PARADE: blanket layout ── */

    /** The blanket covers the top and the upper flanks over the middle of the body. */
    private static boolean blanket(Texel t) {
        // Only the band between z -3.5 and 3.5 can be blanket, and there it covers the top face
        // plus side texels above y 12.5.
        if (t.z < -3.5f || t.z > 3.5f) return false;
        return t.face == Face.TOP || (t.side() && t.y > 12.5f);
    }

    private static int blanketC(PixelPainter x, Texel t) {
        // Side texels below y 13.5 form the hem: even columns are gold and odd columns are cloth,
        // both one step darker. Example: column 4 at y 13 is dark gold.
        if (t.side() && t.y < 13.5f) //striped hem along the bottom of the flanks
            return (t.i & 1) == 0 ? x.c(Mat.GOLD, t, -1) : x.c(PARADE_CLOTH, t, -1);
        // Texels beyond |z| 2.5 become gold piping at the front and back edges, and side texels
        // from 13.5 to 14.5 become a solid gold band above the striped hem.
        if (Math.abs(t.z) > 2.5f || (t.side() && t.y < 14.5f)) return x.c(Mat.GOLD, t); //golden piping along seams + hem
        // A fixed gold tone near y 15.5 and z 0 on each flank forms the clasp; everything left
        // over is plain cloth.
        if (t.side() && Math.abs(t.z) < 1 && Math.abs(t.y - 15.5f) < 1) return Mat.GOLD.tone(3); //gold clasp on each flank
        return x.c(PARADE_CLOTH, t);
    }

    /**
     * Only ids found in COATS give a colour; palette-derived and null ids return 0, as do named
     * coats whose fireflies value is 0.
     */
    @Override public int fireflyColor(String companionId) {
        Coat c = companionId == null ? null : COATS.get(companionId);
        return c == null ? 0 : c.fireflies;
    }

    /* ════════════ motion ════════════ */

    private final float[] lids = new float[2];

    /**
     * Weights come first: sleep wins over sit, and sit over stand. Most motions are then scaled by
     * standW or awake, so a sleeping or sitting elephant does not walk or fan its ears. The layers
     * and actions come after the base motion, and the eye and gear poses come last.
     */
    @Override public void animate(Pose p, AnimState s) {
        float t = s.time;
        boolean d = s.detail;
        // Without detail, cur is 0, which matches no case in actions and none of the blink
        // overrides below.
        int cur = d ? s.current() : 0;
        // Action 27 reaches the full sleep weight once its play value reaches 1/3, because of the
        // factor of 3 and the cap at 1.
        float sleepW = Math.max(Rigs.ease(s.sleep), d ? Math.min(1f, s.play(27) * 3f) : 0);
        float awake = 1f - sleepW;
        float pawA = d ? s.play(14) : 0;
        // Paw action 14 counts as sitting, and sitting fades out as the sleep weight rises.
        float sitW = Math.max(Rigs.ease(s.sit), pawA) * awake;
        // Whatever is left after sit and sleep is standing. Example: sit 0.3 and sleep 0.2 give
        // 0.5, which also halves the walk speed used below.
        float standW = Rigs.clamp(1f - sitW - sleepW, 0, 1);
        float speed = s.walkSpeed * standW;
        float walk = Rigs.clamp(speed, 0, 1.6f);
        // Run blends in between walk speeds 1.2 and 1.7. Example: 1.45 gives 0.5, which adds 0.05
        // to each leg's swing factor.
        float run = Rigs.clamp((s.walkSpeed - 1.2f) / 0.5f, 0, 1) * standW;
        float happy = s.happy * standW;
        float sway = s.spring[0], swayTip = s.spring[1], bob = s.spring[2], surge = s.spring[3];

        /* ── gait: slow ponderous walk diagonals ── */
        float ph = s.walkPhase;
        // The four legs are a quarter cycle apart: FL at 0, BL at pi/2, FR at pi, BR at 3pi/2, so
        // diagonal pairs alternate.
        float aFL = ph, aBL = ph + 1.5707964f, aFR = ph + 3.1415927f, aBR = ph + 4.712389f;
        leg(p, legFL, lowFL, aFL, walk, 0.42f + 0.1f * run);
        leg(p, legFR, lowFR, aFR, walk, 0.42f + 0.1f * run);
        leg(p, legBL, lowBL, aBL, walk, 0.36f + 0.1f * run);
        leg(p, legBR, lowBR, aBR, walk, 0.36f + 0.1f * run);
        p.move(body, 0, Rigs.strideBob(ph, speed, 0.5f), 0);
        // Roll combines a gait sway, stronger when running, with a lean from s.turn that is
        // doubled and capped at plus or minus 0.18.
        p.rotZ(body, Rigs.sin(ph) * (0.045f + 0.03f * run) * Rigs.clamp(speed, 0, 1)
                - Rigs.clamp(s.turn * 2f, -0.18f, 0.18f) * standW);
        p.rotX(body, Rigs.clamp(-s.vy * 1.2f, -0.3f, 0.3f) * standW);
        p.rotX(head, Rigs.sin(ph * 2f) * 0.04f * Rigs.clamp(speed, 0, 1));

        // When airborne, the tuck grows with vertical speed and reaches its maximum at a speed of
        // 0.25.
        if (!s.onGround) { //air: tucked legs
            float tuck = Rigs.clamp(Math.abs(s.vy) * 4f, 0, 1) * standW;
            p.rotX(legFL, -0.4f * tuck).rotX(legFR, -0.4f * tuck).rotX(lowFL, 0.6f * tuck).rotX(lowFR, 0.6f * tuck);
            p.rotX(legBL, 0.4f * tuck).rotX(legBR, 0.4f * tuck);
        }
        if (s.landing > 0) { //landing squash
            float l = s.landing * standW;
            // At full landing, x and z grow by 3% while y shrinks by 6%.
            p.scale(body, 1 + 0.03f * l, 1 - 0.06f * l, 1 + 0.03f * l);
        }

        /* ── breathing ── */
        Rigs.breatheBlend(p, chest, t, 0.1f, 0.016f, 0.055f, 0.03f, sleepW);

        /* ── head follows the look direction ── */
        float hy = Rigs.clamp(s.headYaw, -1.2f, 1.2f) * awake, hp = Rigs.clamp(s.headPitch, -0.7f, 0.8f) * awake;
        p.rotY(neck, hy * 0.3f).rotY(head, hy * 0.55f)
                .rotX(neck, hp * 0.25f).rotX(head, hp * 0.5f + Rigs.clamp(s.vy * 1.2f, -0.3f, 0.3f) * standW);
        p.rotZ(head, (d ? Rigs.curiousTilt(t, s.seed) * 0.6f : 0) * standW);
        p.rotX(head, rad(-8) * happy); //happy head lift

        /* ── ears: occasional fanning, back-swept by speed and surge ── */
        float fanGate = d ? Rigs.pulse(t, s.seed, 0x33, 150, 46) : 0;
        // Fan swings between 0 and its amplitude on a slow sine. The amplitude mixes the pulse
        // gate, happiness and walking, and is capped at 0.7.
        float fan = (0.5f + 0.5f * Rigs.sin(t * 0.5f))
                * Rigs.clamp(fanGate * 0.55f + happy * 0.35f + walk * 0.12f, 0, 0.7f) * awake;
        float drift = Rigs.sin(t * 0.05f) * 0.05f * awake; //slow idle drift
        float earBack = -0.35f * run - surge * 0.3f;
        // The root yaw is applied with opposite signs on the two ears, so they open symmetrically;
        // run and the surge spring pull both ears back.
        float open = fan + drift + earBack;
        float flop = Rigs.clamp(bob * 0.35f, -0.25f, 0.25f);
        p.rotY(earR[0], open).rotY(earL[0], -open);
        // The tips add sway with the same sign on both sides, so both tips swing in the same
        // direction while the fan part stays symmetric.
        p.rotY(earR[1], fan * 0.4f + sway * 0.15f).rotY(earL[1], -fan * 0.4f + sway * 0.15f);
        p.rotZ(earR[0], flop).rotZ(earL[0], -flop);
        p.rotZ(earR[1], flop * 0.6f).rotZ(earL[1], -flop * 0.6f);

        /* ── 6-segment trunk: idle sway growing toward the tip, a walking wave and an occasional curl ── */
        float curl = d ? Rigs.pulse(t, s.seed, 0x35, 210, 60) * awake * (1 - walk * 0.6f) : 0;
        for (int i = 0; i < 6; i++) {
            // k runs from 0.6 at the base to 1.6 at the tip, and the phase lag of 0.55 per segment
            // makes the idle sway travel down the trunk.
            float k = 0.6f + i * 0.2f; //sway amplitude grows toward the tip
            float idle = Rigs.sin(t * 0.08f - i * 0.55f) * 0.05f * k * awake;
            float step = Rigs.sin(ph - i * 0.5f) * 0.1f * walk;
            // Bob and happiness act more strongly toward the tip. The curl term is curl * 0.36 * i
            // / 5, so the tip, i = 5, curls by 0.36 * curl, and the base segment not at all.
            p.rotX(trunk[i], idle + step + bob * 0.06f * i + surge * 0.12f - curl * 0.18f * i / 5f * 2f - happy * 0.08f * i);
            // The first three segments follow the main sway spring and the last three follow the
            // tip spring.
            p.rotZ(trunk[i], Rigs.sin(t * 0.06f - i * 0.5f) * 0.05f * k * awake
                    - (i < 3 ? sway * 0.2f : swayTip * 0.2f));
        }
        p.rotX(trunk[0], -0.25f * happy); //happy trunk hike

        /* ── tail: reluctant low sweep, quicker when happy ── */
        float wagA = d ? Math.max(s.play(6), s.play(12)) : 0;
        float calm = 0.12f * awake;
        // Brisk wagging comes from happiness or from action 6 or 12; its sine runs about four
        // times faster than the calm sweep.
        float brisk = 0.3f * Rigs.clamp(happy * 0.6f + wagA, 0, 1) * awake;
        for (int i = 0; i < 3; i++) {
            p.rotZ(tail[i], Rigs.sin(t * 0.1f - i * 0.7f) * calm + Rigs.sin(t * 0.42f - i * 0.7f) * brisk - sway * 0.3f);
            p.rotX(tail[i], bob * 0.1f);
        }

        float jawOpen = happy * 0.12f; //happy panting
        /* ── sit & sleep layers ── */
        if (sitW > 0.001f) sitLayer(p, sitW);
        if (sleepW > 0.001f) sleepLayer(p, sleepW);

        /* ── actions ── */
        if (d) jawOpen = actions(p, s, cur, standW, jawOpen, pawA);

        p.rotX(jaw, Rigs.clamp(jawOpen, 0, 0.8f));

        /* eyes */
        expression(s, lids);
        float blink = lids[0], squint = lids[1];
        // These actions force the eyes shut, action 18 half closes them, and actions 24 and 26
        // open them wide by clearing both values.
        if (cur == 12 || cur == 25 || cur == 27 || cur == 16 || cur == 8) blink = 1;
        if (cur == 18) blink = Math.max(blink, 0.5f);
        if (cur == 24 || cur == 26) { squint = 0; blink = 0; }
        poseEye(p, eyeR, blink, squint, 0);
        poseEye(p, eyeL, blink, squint, 0);

        poseGear(p, s, sitW * 0.8f, 0);
    }

    /**
     * Does nothing when the walk amount is almost zero. The lift only happens in the half of the
     * cycle where cos is negative. Example: at phase pi, swing is 0 and lift is amt, so the upper
     * leg pitches -0.15 * amt and the lower leg 0.6 * amt.
     */
    private static void leg(Pose p, Part up, Part low, float phase, float amt, float swingK) {
        if (amt <= 0.001f) return;
        float swing = Rigs.sin(phase) * swingK * amt;
        float lift = Math.max(0, -Rigs.cos(phase)) * amt;
        p.rotX(up, swing - 0.15f * lift);
        p.rotX(low, 0.6f * lift);
    }

    private void sitLayer(Pose p, float w) {
        // The body tips back and drops, the front legs swing forward, and the hind legs fold,
        // giving a seated pose.
        p.rotX(body, rad(-34) * w).move(body, 0, -4 * w, -2.2f * w);
        p.rotX(neck, rad(20) * w).rotX(head, rad(12) * w);
        p.rotX(legFR, rad(34) * w).rotX(legFL, rad(34) * w);
        p.rotX(legBR, rad(-56) * w).rotX(legBL, rad(-56) * w)
                .rotX(lowBR, rad(60) * w).rotX(lowBL, rad(60) * w);
        p.rotX(tail[0], rad(30) * w);
    }

    private void sleepLayer(Pose p, float w) {
        // The body drops 6.8, the legs fold under it, the trunk's first segment pitches sharply,
        // and the ears relax outward.
        p.move(body, 0, -6.8f * w, 0);
        p.rotX(legFR, rad(-80) * w).rotX(legFL, rad(-80) * w)
                .rotX(lowFR, rad(150) * w).rotX(lowFL, rad(150) * w);
        p.rotX(legBR, rad(-80) * w).rotX(legBL, rad(-80) * w)
                .rotX(lowBR, rad(150) * w).rotX(lowBL, rad(150) * w);
        p.rotZ(legBR, rad(-10) * w).rotZ(legBL, rad(10) * w);
        p.rotX(neck, rad(14) * w).rotX(head, rad(10) * w).rotZ(head, rad(-8) * w);
        p.rotX(trunk[0], rad(-85) * w); //trunk folded to the brow
        for (int i = 1; i < 6; i++) p.rotX(trunk[i], rad(i < 4 ? -6 : -16) * w);
        p.rotY(earR[0], 0.2f * w).rotY(earL[0], -0.2f * w);
        p.rotX(tail[0], rad(50) * w);
    }

    /**
     * Raises the trunk by amount a. With tipBack 0 the last segment curls forward by 0.35 * a;
     * with tipBack 1 the last three segments bend further back, and the tip ends at -0.25 * a.
     */
    private void trunkUp(Pose p, float a, float tipBack) {
        p.rotX(trunk[0], -1.15f * a).rotX(trunk[1], -0.55f * a).rotX(trunk[2], -0.45f * a);
        p.rotX(trunk[3], (-0.3f - 0.4f * tipBack) * a).rotX(trunk[4], (-0.1f - 0.4f * tipBack) * a);
        p.rotX(trunk[5], (0.35f - 0.6f * tipBack) * a);
    }

    /**
     * Poses the current action, usually weighted by s.play(cur) times standW, and returns jaw plus
     * any opening the action adds. Jumps and the full turn for action 4 are handled after the
     * switch, so they apply on top of any case.
     */
    private float actions(Pose p, AnimState s, int cur, float standW, float jaw, float pawA) {
        float t = s.time, w = standW;
        switch (cur) {
            // The trunk swings to one side with a wobble along its length while the head tilts and
            // one ear opens.
            case 1 -> {
                float a = s.play(cur) * w;
                p.rotX(trunk[0], -0.6f * a).rotZ(trunk[0], -0.5f * a);
                for (int i = 1; i < 6; i++) p.rotX(trunk[i], (-0.3f + Rigs.sin(t * 2.2f) * 0.12f) * a)
                        .rotZ(trunk[i], -0.18f * a);
                p.rotZ(head, 0.25f * a).rotY(earR[0], 0.5f * a);
            }
            case 2 -> {
                float a = s.play(cur) * w;
                // A full sine cycle over actionT shakes the neck and head side to side.
                p.rotY(neck, Rigs.sin(6.2831855f * s.actionT) * 0.35f * a)
                        .rotY(head, Rigs.sin(6.2831855f * s.actionT) * 0.45f * a);
                p.rotY(earR[0], 0.3f * a).rotY(earL[0], -0.3f * a);
            }
            case 3 -> {
                float a = s.play(cur) * w;
                p.rotX(trunk[0], -0.9f * a).rotX(trunk[1], -0.25f * a);
                for (int i = 2; i < 6; i++)
                    p.rotX(trunk[i], (Rigs.sin(t * 1.6f - i * 0.7f) * 0.18f - 0.05f) * a);
                p.rotX(head, -0.1f * a);
            }
            case 6 -> {
                float a = s.play(cur) * w;
                p.rotZ(head, Rigs.sin(t * 0.8f) * 0.15f * a).move(body, 0, Math.abs(Rigs.sin(t * 0.4f)) * 0.5f * a, 0);
                float f = (0.5f + 0.5f * Rigs.sin(t * 0.9f)) * 0.6f * a;
                p.rotY(earR[0], f).rotY(earL[0], -f);
            }
            case 7 -> {
                float a = s.play(cur) * w;
                p.rotX(body, 0.12f * a).move(body, 0, -0.8f * a, 0);
                p.rotX(legFL, -0.55f * a).rotX(legFR, -0.55f * a).rotX(legBL, 0.3f * a).rotX(legBR, 0.3f * a);
                p.rotX(trunk[0], -1.0f * a).rotX(trunk[1], -0.2f * a);
                jaw += 0.35f * a;
            }
            case 8 -> {
                float a = s.play(cur) * w;
                float u = 0.5f + 0.5f * Rigs.sin(t * 0.6f); //scooping trunk cycles
                p.rotX(trunk[0], Rigs.lerp(0.2f, -1.4f, u) * a);
                for (int i = 1; i < 6; i++) p.rotX(trunk[i], Rigs.lerp(0.05f, -0.45f, u) * a);
                p.rotX(head, Rigs.lerp(0.25f, -0.25f, u) * a);
            }
            // Both codes kneel on the front legs. For 22, break leaves the switch after raising
            // the trunk, so the tail and ear lines below run only for 10.
            case 10, 22 -> { //kneels; 22 raises the trunk, otherwise tail and ears go out
                float a = s.play(cur) * w;
                p.rotX(body, 0.32f * a).move(body, 0, -2f * a, 0);
                p.rotX(legFL, -0.3f * a).rotX(legFR, -0.3f * a).rotX(lowFL, 1.4f * a).rotX(lowFR, 1.4f * a);
                p.rotX(legBL, -0.3f * a).rotX(legBR, -0.3f * a);
                if (cur == 22) { trunkUp(p, 0.8f * a, 0); break; }
                p.rotX(tail[0], -0.6f * a);
                p.rotY(earR[0], 0.45f * a).rotY(earL[0], -0.45f * a);
            }
            case 11 -> {
                float a = s.play(cur) * w;
                float sh = Rigs.sin(t * 2.4f) * a;
                p.rotZ(body, sh * 0.12f).rotZ(head, -sh * 0.3f);
                p.rotY(earR[0], 0.3f * a + sh * 0.4f).rotY(earL[0], -0.3f * a + sh * 0.4f);
                for (int i = 0; i < 6; i++) p.rotZ(trunk[i], sh * 0.2f);
            }
            case 12 -> {
                float a = s.play(cur) * w;
                p.rotZ(head, Rigs.sin(t * 0.35f) * 0.18f * a).rotX(neck, 0.1f * a);
                p.rotX(trunk[0], -0.5f * a);
                for (int i = 1; i < 6; i++) p.rotX(trunk[i], -0.32f * a).rotZ(trunk[i], 0.1f * a);
                p.rotY(earR[0], 0.35f * a).rotY(earL[0], -0.35f * a);
            }
            case 13 -> {
                float a = s.play(cur) * w;
                float u = Math.max(0, Rigs.sin(t * 0.8f)); //trunk dips to an imaginary pile
                p.rotX(trunk[0], -0.2f * a);
                for (int i = 1; i < 6; i++) p.rotX(trunk[i], (0.15f + 0.3f * u) * a);
                p.rotX(head, 0.15f * a);
                jaw += (0.1f + 0.25f * (1 - u)) * a;
            }
            case 14 -> { //front foot lifted
                // Weighted by pawA, not by play times standW, so the pose follows the same value
                // that feeds sitW.
                p.rotX(legFR, -1.1f * pawA).rotX(lowFR, 0.5f * pawA);
                p.rotZ(head, -0.2f * pawA);
                trunkUp(p, 0.4f * pawA, 0);
            }
            case 15 -> {
                float a = s.play(cur) * w;
                p.move(body, 0, -5.5f * a, 0);
                p.rotX(legFL, -1.1f * a).rotX(legFR, -1.1f * a).rotX(legBL, 0.9f * a).rotX(legBR, 0.9f * a);
                // A full 2pi roll around z over the action, eased by actionT, while the body is
                // lowered and the legs are tucked.
                p.rotZ(body, Rigs.ease(s.actionT) * 6.2831855f);
            }
            case 16 -> { //rolls onto its side
                // k reaches full strength once play reaches 0.4, because of the factor of 2.5.
                float k = Math.min(1, s.play(cur) * 2.5f) * w;
                p.move(body, 0, -6.5f * k, 0).rotZ(body, 1.5f * k);
                p.rotZ(legFL, -0.2f * k).rotZ(legFR, 0.2f * k).rotZ(legBL, -0.2f * k).rotZ(legBR, 0.2f * k);
                for (int i = 0; i < 6; i++) p.rotZ(trunk[i], -0.2f * k);
                jaw += 0.2f * k;
            }
            case 17 -> { //jump with a full backward turn
                // Height peaks at 8 halfway through, when actionT is 0.5, while the body makes one
                // full backward pitch.
                float j = Rigs.sin(3.1415927f * s.actionT) * 8f;
                p.move(p.model.root(), 0, j * w, 0);
                p.rotX(body, -6.2831855f * Rigs.ease(s.actionT) * w);
                p.rotX(legFL, -0.6f * w).rotX(legFR, -0.6f * w).rotX(legBL, 0.6f * w).rotX(legBR, 0.6f * w);
            }
            case 18 -> {
                float a = s.play(cur) * w;
                p.rotX(neck, -0.2f * a).rotX(head, -0.35f * a);
                trunkUp(p, a, 0);
                for (int i = 3; i < 6; i++) p.rotZ(trunk[i], Rigs.sin(t * 1.4f - i) * 0.06f * a);
                p.rotY(earR[0], 0.8f * a).rotY(earL[0], -0.8f * a);
                p.rotX(legFL, -0.2f * a).rotX(legFR, -0.2f * a).rotX(body, -0.08f * a);
                jaw += (0.6f + Rigs.sin(t * 0.9f) * 0.08f) * a;
            }
            case 19 -> {
                float a = s.play(cur) * w;
                float r = Rigs.sin(t * 1.5f);
                p.rotX(legFR, (-0.35f + r * 0.4f) * a).rotX(lowFR, (0.3f + Math.max(0, r) * 0.5f) * a);
                p.rotX(head, 0.25f * a).rotX(trunk[0], 0.2f * a);
                for (int i = 1; i < 6; i++) p.rotX(trunk[i], (-0.12f + r * 0.05f) * a);
            }
            case 20 -> { //crouch with ears back
                float a = s.play(cur) * w;
                p.move(body, 0, -2.4f * a, 0);
                p.rotX(legFL, -0.45f * a).rotX(legFR, -0.45f * a).rotX(lowFL, 0.9f * a).rotX(lowFR, 0.9f * a);
                p.rotX(legBL, -0.45f * a).rotX(legBR, -0.45f * a).rotX(lowBL, 0.9f * a).rotX(lowBR, 0.9f * a);
                p.rotX(head, 0.3f * a);
                p.rotY(earR[0], -0.5f * a).rotY(earL[0], 0.5f * a);
                for (int i = 0; i < 6; i++) p.rotX(trunk[i], 0.22f * a);
                p.rotX(tail[0], -0.3f * a);
            }
            case 21 -> {
                float a = s.play(cur) * w;
                float hop = Math.abs(Rigs.sin(t * 0.5f));
                p.move(p.model.root(), 0, hop * 2.5f * a, 0);
                trunkUp(p, 0.85f * a, 0);
                p.rotY(earR[0], 0.6f * a).rotY(earL[0], -0.6f * a);
                jaw += 0.35f * a;
            }
            case 23 -> { //stamping side to side, ears out
                float a = s.play(cur) * w;
                float beat = Rigs.sin(t * 0.45f); //stamp beat side to side
                p.rotZ(body, beat * 0.12f * a).rotZ(head, -beat * 0.2f * a);
                p.move(body, 0, Math.abs(beat) * 0.8f * a, 0);
                p.rotX(legFL, Math.max(0, beat) * -0.6f * a).rotX(legFR, Math.max(0, -beat) * -0.6f * a);
                for (int i = 0; i < 6; i++) p.rotZ(trunk[i], beat * 0.16f * a);
                p.rotY(earR[0], 0.4f * a).rotY(earL[0], -0.4f * a);
            }
            case 24 -> { //head up, ears spread wide
                float a = s.play(cur) * w;
                p.rotX(neck, -0.15f * a).rotX(head, -0.2f * a);
                p.rotY(earR[0], 0.95f * a).rotY(earL[0], -0.95f * a);
                p.rotX(trunk[0], -0.5f * a).rotX(trunk[1], -0.2f * a);
                p.rotX(tail[0], -0.5f * a);
            }
            // The only case not scaled by standW, so it can run during sit or sleep.
            case 25 -> {
                float a = s.play(cur);
                p.rotX(head, -0.3f * a);
                trunkUp(p, 0.45f * a, 0);
                jaw += 0.75f * a;
            }
            case 26 -> { //crouch, trumpet with the trunk up, then tip the trunk back to shower
                float u = s.actionT;
                // Three envelopes over actionT. Crouch rises until 0.15 and drops by 0.22. Up
                // rises from 0.18 to 0.3, holds until 0.9, then falls. Shower rises from 0.55 to
                // 0.7, holds until 0.88, then falls. Example: at 0.6, crouch is 0, up is 1, and
                // trumpet is 1 minus ease(1/3).
                float crouch = u < 0.15f ? Rigs.ease(u / 0.15f) : u < 0.22f ? 1 - (u - 0.15f) / 0.07f : 0;
                float up = u < 0.18f ? 0
                        : u < 0.3f ? Rigs.ease((u - 0.18f) / 0.12f) : u < 0.9f ? 1 : 1 - (u - 0.9f) / 0.1f;
                float shower = u < 0.55f ? 0
                        : u < 0.7f ? Rigs.ease((u - 0.55f) / 0.15f) : u < 0.88f ? 1 : 1 - (u - 0.88f) / 0.12f;
                // Trumpet fades out as the shower takes over, so the legs and ears relax while the
                // trunk tip bends back.
                float trumpet = up * (1 - shower);
                p.rotX(head, 0.3f * crouch * w).move(body, 0, -0.8f * crouch * w, 0);
                p.rotX(trunk[0], 0.3f * crouch * w);
                p.rotX(body, -0.16f * trumpet * w).move(body, 0, 1.2f * trumpet * w, 0);
                p.rotX(legFL, -0.45f * trumpet * w).rotX(legFR, -0.3f * trumpet * w)
                        .rotX(lowFL, 0.6f * trumpet * w).rotX(lowFR, 0.4f * trumpet * w);
                p.rotX(legBL, 0.16f * trumpet * w).rotX(legBR, 0.16f * trumpet * w);
                p.rotX(neck, -0.2f * up * w).rotX(head, -0.35f * up * w);
                trunkUp(p, up * w, shower);
                for (int i = 2; i < 6; i++) p.rotZ(trunk[i], Rigs.sin(t * 1.6f - i) * 0.08f * trumpet * w);
                float ears = 0.9f * trumpet + 0.35f * shower;
                p.rotY(earR[0], ears * w).rotY(earL[0], -ears * w);
                p.rotZ(body, Rigs.sin(t * 2.6f) * 0.04f * shower * w);
                p.rotX(tail[0], -0.6f * trumpet * w);
                jaw += 0.65f * trumpet * w + 0.2f * shower * w;
            }
            case 28 -> {
                float a = Math.min(1, s.play(cur) * 3f) * w;
                // st and st2 are the opposite halves of the walk cycle, so the front legs step in
                // turn.
                float st = Math.max(0, -Rigs.cos(s.walkPhase)), st2 = Math.max(0, Rigs.cos(s.walkPhase));
                p.move(body, 0, -0.8f * a, 0).rotX(head, 0.15f * a);
                p.rotX(legFL, -0.45f * st * a).rotX(lowFL, 0.9f * st * a)
                        .rotX(legFR, -0.45f * st2 * a).rotX(lowFR, 0.9f * st2 * a);
                p.rotY(earR[0], -0.3f * a).rotY(earL[0], 0.3f * a);
                for (int i = 1; i < 6; i++) p.rotX(trunk[i], -0.25f * a);
            }
            default -> {}
        }
        // Action 4 turns the whole model once around y over the action.
        if (cur == 4) p.rotY(p.model.root(), Rigs.ease(s.actionT) * 6.2831855f);
        // Action 5 takes its height from Rigs.jump. Action 9 follows a sine arch that peaks at 4
        // halfway, and it also moves forward by up to 4 in z and pitches the body from 0.25 to
        // -0.25.
        float j = cur == 5 ? Rigs.jump(s, 5) : cur == 9
                ? Rigs.sin(3.1415927f * s.actionT) * 4 : 0;
        if (j > 0) { //jumps: tuck the legs, raise the trunk
            p.move(p.model.root(), 0, j * w, cur == 9 ? s.actionT * 4f * w : 0);
            // The tuck is full from a height of 3 upward and grows linearly below that.
            float tuck = Rigs.clamp(j / 3f, 0, 1) * w;
            p.rotX(legFL, -0.5f * tuck).rotX(legFR, -0.5f * tuck).rotX(lowFL, 0.8f * tuck).rotX(lowFR, 0.8f * tuck);
            p.rotX(legBL, 0.5f * tuck).rotX(legBR, 0.5f * tuck);
            if (cur == 9) p.rotX(body, (0.25f - 0.5f * s.actionT) * w);
            trunkUp(p, 0.5f * tuck, 0);
        }
        return jaw;
    }

    @Override protected void portraitTune(Portrait p) {
        // A yaw of 36 degrees and a slight zoom frame the portrait.
        p.yaw = 36f; //three-quarter view
        p.zoom = 1.15f;
    }

    /**
     * Fixed size values for this species, independent of coat and pose.
     */
    @Override public float height() { return 22f; }

    @Override public float radius() { return 11f; }
}

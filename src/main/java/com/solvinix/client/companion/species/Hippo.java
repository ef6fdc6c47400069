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

import static com.solvinix.client.companion.model.Face.BACK;
import static com.solvinix.client.companion.model.Face.BOTTOM;
import static com.solvinix.client.companion.model.Face.FRONT;
import static com.solvinix.client.companion.model.Face.LEFT;
import static com.solvinix.client.companion.model.Face.RIGHT;
import static com.solvinix.client.companion.model.Face.TOP;

/**
 * Hippo companion: a heavy barrel body on four column legs, a broad muzzle with a hinged jaw,
 * small two-part ears and a short paddle tail. The signature action is a wide yawn.
 *
 * <p>Three coats: {@code gris} is slate grey with pink undersides, {@code rose} is candy pink
 * with sparkles on the back, {@code faience} is a white glaze with cobalt delft ornament.</p>
 */
public final class Hippo extends VanillaSpecies {

    /** Coat pattern carried by {@link Coat#style}: none / sparkles on the back / delft ornament. */
    public static final int PLAIN = 0, SPRINKLES = 1, DELFT = 2;
    /**
     * A coat: skin and pink materials, iris colour, pattern style, glow colour and firefly colour.
     */
    public record Coat(Mat skin, Mat pink, int iris, int style, int glow, int fireflies) {}

    /** An eye-kind material with fixed tones. */
    private static Mat skin(String n, int... t) { return new Mat(n, Mat.Kind.EYE, t); }

    private static final Mat GUM = skin("hiGum",
            0x7A2E40, 0xA0405A, 0xC45A74, 0xE07A90, 0xF29AAC);
    private static final Mat IVORY = Mat.hard("hiIvory",
            0x8A8270, 0xB2A88E, 0xD2CAB0, 0xEAE4CE, 0xFCF8EC);
    private static final Mat NAIL = Mat.hard("hiNail",
            0x6E6658, 0x948A78, 0xB6AC96, 0xD2C8B0, 0xEAE2CC);

    public static final Coat GRIS = new Coat(
            skin("hiGrey", 0x40363F, 0x584B56, 0x726470, 0x8C7E8A, 0xA89AA4),
            skin("hiPink", 0x8A5662, 0xAA6E7A, 0xC68A94, 0xDEA6AE, 0xF0C2C8),
            0x4A2E22, PLAIN, 0, 0);
    public static final Coat ROSE = new Coat(
            skin("hiCandy", 0x8C4E6C, 0xB06A8C, 0xCC88A8, 0xE4A6C2, 0xF6C6DA),
            skin("hiCandyPink", 0xB07C96, 0xCC98B0, 0xE2B4C8, 0xF2CEDC, 0xFCE6EE),
            0x6A4AC0, SPRINKLES, 0xFFB0E0, 0xFFB0E0);
    public static final Coat FAIENCE = new Coat(
            skin("hiGlaze", 0x98A4BA, 0xC0CADA, 0xDEE5EE, 0xF2F5F9, 0xFFFFFF),
            skin("hiCobalt", 0x0C1E5A, 0x16307E, 0x2246A0, 0x345EBC, 0x5080D4),
            0x1E4AA8, DELFT, 0x8AC8FF, 0x9ACBFF);
    public static final Map<String, Coat> COATS = Map.of(
            "hippo_gris", GRIS, "hippo_rose", ROSE, "hippo_faience", FAIENCE);

    // body pivot height
    private static final float BODY_Y = 34f;
    private Part body, chest, neck, head, jaw;
    private final Part[] earL = new Part[2], earR = new Part[2], tail = new Part[2];
    private final Part[][] ears = {earL, earR};
    private Part legFL, legFR, legBL, legBR, lowFL, lowFR, lowBL, lowBR;
    private Eye eyeR, eyeL;
    private Cube torso, neckC, bump, jawC, jowl, chin, fang, incisor, bridge, nostril;
    private Cube ear1, ear2, upper, thigh, lower, foot, tail1, paddle;
    // cube handles built in define and painted in paintCoat
    private Cube[] belly, back, breast, rump;
    private Cube skull, muzzle, lipPad;

    /** Coat for a known companion id, else one derived from the palette, else gris. */
    public static Coat coat(String id, int[] palette) {
        // Null is checked first because Map.of maps throw on a null key in get.
        Coat c = id == null ? null : COATS.get(id);
        if (c != null) return c;
        // The palette needs at least four entries: [0] gives skin, [1] pink and [3] iris, and [2]
        // is not read. Palette-derived coats are always plain with no glow.
        if (palette != null && palette.length >= 4)
            return new Coat(skin("skin", Mat.derived("skin", Mat.Kind.EYE, palette[0]).t()),
                    skin("pink", Mat.derived("pink", Mat.Kind.EYE, palette[1]).t()), palette[3], PLAIN, 0, 0);
        return GRIS;
    }

    public Hippo() { super("hippo"); }

    /**
     * Builds the barrel body with belly layers, a stepped back dome and end caps, four column
     * legs, neck with harness and scarf, the head with its hinged jaw, eyes, ears and tail.
     */
    @Override
    protected void define(CompanionModel m) {
        Part root = m.root();
        // BODY_Y puts the feet on the ground: 34 - 16 (hip) - 8 (lower pivot) - 10 (foot bottom) =
        // 0.
        body = root.child("body", 0, BODY_Y, 0);
        chest = body.child("chest", 0, 0, 0);

        torso = chest.cube("torso", -20, -12, -29, 40, 15, 58);
        // belly: four layers, each lower and narrower than the one above
        belly = new Cube[4];
        // Layer i is 2 high and stacks directly under layer i - 1. Layer 0 spans y -14..-12 under
        // the torso floor, and layer 3 spans y -20..-18, inset 3 on every side. Each TOP is hidden
        // because the layer above covers it.
        for (int i = 0; i < 4; i++)
            belly[i] = chest.cube("belly" + (i + 1),
                    -19 + i, -14 - 2 * i, -28 + i, 38 - 2 * i, 2, 56 - 2 * i).hide(TOP);

        // back: a stepped dome of dishes over the torso
        back = dome(chest, "back", -19, 3, -28, 38, 56,
                new float[]{4, 3, 2, 2, 2, 1, 1}, 0, -0.5f);
        // the lowest dish sits on the torso
        back[0].hide(BOTTOM);
        // breast and rump: stepped end caps at the front and back of the torso
        breast = new Cube[2]; rump = new Cube[2];
        for (int i = 0; i < 2; i++) {
            // Breast caps sit at z 29..30 and 30..31 on the torso front, each one texel smaller
            // all round. BACK is hidden where a cap touches the torso or the previous cap.
            breast[i] = chest.cube("breast" + (i + 1), -19 + i, -11 + i, 29 + i, 38 - 2 * i, 13 - 2 * i, 1)
                    .hide(BACK);
            // Rump caps mirror the breast caps at z -30..-29 and -31..-30, with FRONT hidden.
            rump[i] = chest.cube("rump" + (i + 1), -19 + i, -11 + i, -30 - i, 38 - 2 * i, 13 - 2 * i, 1)
                    .hide(FRONT);
        }

        // legs as columns: upper cube at the hip pivot, lower pivot at -8 carrying the lower leg and foot
        legFR = body.child("legFR", -13.5f, -16, 19.5f);   // right foreleg
        upper = legFR.cube("upper", -6, -8, -6, 12, 10, 12).hide(TOP);
        lowFR = legFR.child("lowFR", 0, -8, 0);
        // The lower leg hides both ends because the upper cube covers its top and the foot covers
        // its bottom.
        lower = lowFR.cube("lower", -5, -7, -5, 10, 7, 10).hide(TOP, BOTTOM);
        foot = lowFR.cube("foot", -6, -10, -6, 12, 3, 12);

        legFL = body.child("legFL", 13.5f, -16, 19.5f);
        legFL.mirror(upper, -6, -8, -6);
        lowFL = legFL.child("lowFL", 0, -8, 0);
        lowFL.mirror(lower, -5, -7, -5);
        lowFL.mirror(foot, -6, -10, -6);

        legBR = body.child("legBR", -13.5f, -16, -19.5f);  // right hind, heavier
        thigh = legBR.cube("thigh", -7, -8, -7, 14, 10, 14).hide(TOP);
        lowBR = legBR.child("lowBR", 0, -8, 0);
        // The right hind leg reuses the front lower leg and foot through share, while the left
        // legs use mirror. Only the right-front cubes and the thigh are held in fields, and only
        // those are painted in paintCoat.
        lowBR.share(lower, -5, -7, -5);
        lowBR.share(foot, -6, -10, -6);

        legBL = body.child("legBL", 13.5f, -16, -19.5f);
        legBL.mirror(thigh, -7, -8, -7);
        lowBL = legBL.child("lowBL", 0, -8, 0);
        lowBL.mirror(lower, -5, -7, -5);
        lowBL.mirror(foot, -6, -10, -6);

        // neck: a short thick block between body and skull
        neck = body.child("neck", 0, 0, 30);               // front center of the chest
        neckC = neck.cube("neck", -15, -14, -2, 30, 26, 8).hide(BACK);
        gear(neck, 15, 9, 0, 6, 2, false);
        scarf(neck, 15, 5, 0, 6);

        // head: skull with a wide blunt muzzle in front
        head = neck.child("head", 0, -2, 5).rot(8, 0, 0);
        skull = head.cube("skull", -12, -6, 0, 24, 16, 16);
        muzzle = head.cube("muzzle", -14, -6, 16, 28, 12, 16).hide(BACK);    // wide flat blunt face
        lipPad = head.cube("lipPad", -12, -4, 32, 24, 9, 1).hide(BACK);      // soft padded muzzle end
        // bridge of the nose and the raised nostrils on top of the muzzle
        bridge = head.cube("bridge", -10, 6, 16, 20, 1, 8).hide(BOTTOM);
        nostril = head.cube("nostrilR", -10, 6, 24, 7, 2, 6).hide(BOTTOM);
        head.mirror(nostril, 3, 6, 24);
        // brow bumps that carry the eyes
        bump = head.cube("bumpR", -11, 10, 3, 7, 4, 6).hide(BOTTOM);
        head.mirror(bump, 4, 10, 3);
        // jaw: hinged under the muzzle, with jowls, chin, tusks and incisors
        jaw = head.child("jaw", 0, -6, 1);
        jawC = jaw.cube("jaw", -13, -10, -1, 26, 10, 31);
        jowl = jaw.cube("jowl", -14, -9, 0, 28, 8, 11);
        chin = jaw.cube("chin", -11, -12, 3, 22, 2, 26).hide(TOP);
        Part fangs = jaw.child("fangs", 0, 0, 0).detail(0.5f);
        fang = fangs.cube("fang", -12, 0, 24, 3, 6, 3).hide(BOTTOM);
        fangs.mirror(fang, 9, 0, 24);
        Part incs = jaw.child("incisors", 0, 0, 0).detail();
        incisor = incs.cube("incisor", -5, -3, 30, 2, 2, 3).hide(BACK);
        incs.mirror(incisor, 3, -3, 30);

        // eyes high on the head
        eyeR = eye(head, "eyeR", -9, 13, 2, 2, 9, -8, 11, -1, 0);
        eyeL = eye(head, "eyeL",  7, 13, 2, 2, 9,  7, 11,  0, 1);

        // ears: two segments per side, the left mirrored from the right
        for (int s = 0; s < 2; s++) {
            Part[] e = s == 0 ? earR : earL;
            e[0] = head.child(s == 0 ? "earR" : "earL", s == 0 ? -9 : 9, 10, 1).rot(-10, 0, s == 0 ? 25 : -25);
            // The second ear segment pivots at y 3, the top of the 3-high base, so the two
            // rotations chain.
            e[1] = e[0].child(s == 0 ? "earR2" : "earL2", 0, 3, 0).detail(0.5f);
            if (s == 0) {
                ear1 = e[0].cube("ear1", -2, 0, -1, 4, 3, 2).hide(BOTTOM);
                ear2 = e[1].cube("ear2", -2, 0, -1, 4, 2, 2).hide(BOTTOM);
            } else {
                e[0].mirror(ear1, -2, 0, -1);
                e[1].mirror(ear2, -2, 0, -1);
            }
        }

        // tail: two segments at the rump, ending in a flat paddle
        tail[0] = body.child("tail1", 0, 3, -30).rot(15, 0, 0);
        tail1 = tail[0].cube("tail1", -2, -6, -1, 4, 6, 2).hide(TOP);
        // tail2 pivots at -6, the tip of the 6-long first segment.
        tail[1] = tail[0].child("tail2", 0, -6, 0).rot(5, 0, 0);
        paddle = tail[1].cube("paddle", -3, -4, -0.5f, 6, 4, 1);
    }

    /** Paints every part with the coat picked by companion id or palette. */
    @Override
    protected void paintCoat(Painter p, PixelPainter x, String companionId) {
        Coat c = coat(companionId, p.look.palette());
        Mat sk = c.skin;

        p.fill(torso, t -> wallC(x, c, t));
        for (int i = 0; i < belly.length; i++) {
            int k = i;
            p.fill(belly[i], t -> bellyC(x, c, t, k));
        }
        for (int i = 0; i < back.length; i++) {
            int k = i;
            p.fill(back[i], t -> backC(x, c, t, k, back.length));
        }
        for (Cube end : new Cube[]{breast[0], breast[1], rump[0], rump[1]})
            p.fill(end, t -> endC(x, c, t));
        // The ornament is stamped after the torso fill so it lands over the glaze.
        if (c.style == DELFT) delft(x, c);

        // neck: side folds every seven rows, pink throat
        p.fill(neckC, t -> {
            if (t.face == BOTTOM || (t.face == FRONT && t.y < 26)) return sc(x, c.pink, t, -1);
            if (t.side() && t.face != FRONT) {
                // Dark folds fall on rows 4, 11, 18 and 25. The rows just before each fold (3, 10,
                // 17, 24) are lightened, but row 0 is excluded by the j > 0 test.
                int fold = Math.floorMod(t.j - 4, 7);
                boolean root = t.lz < 29;
                if (fold == 0) return sc(x, sk, t, root ? -2 : -1);
                if (root) return sc(x, sk, t, -1);
                if (fold == 6 && t.j > 0) return sc(x, sk, t, 1);
            }
            return sc(x, sk, t, 0);
        });

        // skull: gum underneath, skin elsewhere
        p.fill(skull, t -> {
            if (t.face == BOTTOM) return sc(x, GUM, t, 0);
            return skinC(x, c, t, 0);
        });
        p.fill(bump, t -> {
            if (t.face == TOP) return skinC(x, c, t, 1);
            return sc(x, sk, t, t.face == FRONT ? 0 : -1);
        });

        // muzzle: gum underneath, pink lip row on sides and front, sparse dark creases on the sides
        p.fill(muzzle, t -> {
            if (t.face == BOTTOM) return sc(x, GUM, t, t.edge < 1 ? -1 : 0);
            if (t.side() && t.face != FRONT) {
                // The 0.001 keeps a whole-number height from gaining a row through float error. A
                // height of 12 gives 12 rows, and j == 11 is the lip row.
                int rows = (int) Math.ceil(t.fh - 0.001f);
                if (t.j == rows - 1) return sc(x, c.pink, t, -1);
                if (t.j >= 4 && t.j <= 8) {
                    int h = Math.floorMod(t.i * 3 + t.j * 2, 7);
                    if (h == 0 && (t.j & 1) == 0) return sc(x, sk, t, -2);
                }
            }
            if (t.face == FRONT) {
                int rows = (int) Math.ceil(t.fh - 0.001f);
                if (t.j == rows - 1) return sc(x, c.pink, t, -1);
                // The three rows above the lip row are a step darker. With 12 rows, rows 9 and 10
                // are darker and row 11 is the pink lip.
                return sc(x, sk, t, t.j > rows - 4 ? -1 : 0);
            }
            return skinC(x, c, t, 0);
        });
        p.fill(lipPad, t -> {
            int rows = (int) Math.ceil(t.fh - 0.001f);
            return t.face == FRONT && t.j == rows - 1 ? sc(x, c.pink, t, 0) : sc(x, sk, t, t.face == TOP ? 0 : -1);
        });
        p.fill(bridge, t -> skinC(x, c, t, 1));
        p.fill(nostril, t -> skinC(x, c, t, t.face == TOP ? 1 : 0));
        x.stamp(nostril, TOP, 0, 0, new String[]{
                ".......", ".......", "..nN...", "..nN...", ".......", "......."},
                PixelPainter.pal('n', Mat.NOSE.tone(1), 'N', Mat.NOSE.tone(2)));

        // jaw: gum on top, brighter in the middle; pink underside and lower rows
        p.fill(jawC, t -> {
            if (t.face == TOP) {
                if (Math.abs(t.lx) < 8 && t.lz > 3 && t.lz < 24) return sc(x, GUM, t, 1);
                return sc(x, GUM, t, t.edge < 1 ? 0 : -1);
            }
            if (t.face == BOTTOM) return sc(x, c.pink, t, -1);
            int rows = (int) Math.ceil(t.fh - 0.001f);
            if (t.side() && t.j == 0) return sc(x, c.pink, t, 0);
            return sc(x, t.j > rows - 4 ? c.pink : sk, t, 0);
        });

        // jowl: one darker fold row on the sides, pink below
        p.fill(jowl, t -> {
            if (t.side() && t.face != FRONT && t.face != BACK && t.j == 5) return sc(x, sk, t, -1);
            return sc(x, t.ly < -7 ? c.pink : sk, t, 0);
        });
        p.fill(chin, t -> sc(x, c.pink, t, t.face == BOTTOM ? -1 : 0));
        p.fill(fang, t -> x.c(IVORY, t, t.face == TOP ? 1 : 0));
        p.fill(incisor, t -> x.c(IVORY, t));

        // ears: pink inside with a darker centre on the base, rounded tips
        p.fill(ear1, t -> t.face == FRONT ? sc(x, c.pink, t, (t.i == 1 || t.i == 2) ? -1 : 0) : sc(x, sk, t, 0));
        p.fill(ear2, t -> {
            x.keepXY(t, EAR_TOP);
            return t.face == FRONT ? sc(x, c.pink, t, 0) : sc(x, sk, t, 0);
        });

        // legs: darker back of the thigh
        p.fill(upper, t -> sc(x, sk, t, 0));
        p.fill(thigh, t -> sc(x, sk, t, t.face == BACK && t.j < 3 ? -1 : 0));
        p.fill(lower, t -> sc(x, sk, t, 0));
        // wrinkle dabs on the front of the lower leg
        Map<Character, Integer> wr = PixelPainter.pal('w', sk.tone(1));
        // The stamp width of 10 matches the lower-leg width, and the 12 in the nail row matches
        // the foot width: four toes of three columns each.
        x.stamp(lower, FRONT, 0, 1, new String[]{".ww..ww...", "....ww..ww"}, wr);
        p.fill(foot, t -> sc(x, c.style == Hippo.DELFT ? c.pink : sk, t,
                t.face == BOTTOM ? -2 : -1));
        // toenails on the front of each foot
        Map<Character, Integer> nails = PixelPainter.pal('n', NAIL.tone(3), 'N', NAIL.tone(4),
                'd', NAIL.tone(1));
        x.stamp(foot, FRONT, 0, 1, new String[]{".NN.NN.NN.NN", ".nd.nd.nd.nd"}, nails);

        p.fill(tail1, t -> sc(x, sk, t, 0));
        p.fill(paddle, t -> { x.jag(t, 2); return sc(x, sk, t, t.ly < -2 ? -2 : -1); });

        // eyes: skin lids with a dark lash row, dark pupil
        for (Eye e : new Eye[]{eyeR, eyeL}) {
            p.fill(e.upperCube, t -> t.face == FRONT && t.j == (int) Math.ceil(t.fh) - 1 ? sk.tone(0) : sc(x, sk, t, 0));
            p.fill(e.lowerCube, t -> sc(x, sk, t, 0));
            p.fill(e.pupilCube, t -> 0x0C0808);
        }

        // painted eye on the front of the brow bump: lid, highlight, iris, pink rim
        Map<Character, Integer> ey = PixelPainter.pal(
                'I', c.iris, 'h', 0xFFFFFF, 'L', sk.tone(0),
                'r', c.pink.tone(2), 'd', Col.shade(c.iris, 0.6f));
        x.stamp(bump, FRONT, 1, 0, new String[]{
                ".LL.", ".hI.", ".Id.", "rrr."}, ey);
    }

    /** Tulip motif for the delft flanks. */
    private static final String[] TULIP = {
            "....B....", "...BlB...", "..BlBlB..", "..BlBlB..", "...BBB...",
            ".b..B..b.", "bBb.B.bBb", ".bBbBbBb.", "...bBb...", "....B....", "...bbb..."};
    /** Rosette motif for the delft flanks, with a light hub. */
    private static final String[] ROSETTE = {
            "...b.b...", "..bBbBb..", ".bBl.lBb.", "..b.H.b..", ".bBl.lBb.",
            "..bBbBb..", "...b.b..."};

    /** Mask rounding the ear tips. */
    private static final PixelPainter.Mask EAR_TOP = PixelPainter.mask("_##_", "####");

    /** Flat material tone for a texel. */
    private static int sc(PixelPainter x, Mat m, Texel t, int shift) {
        return x.flat(m, t, shift, 2.5f);
    }

    /** Skin tone with bright wet specks where {@link #wet} hits. */
    private static int skinC(PixelPainter x, Coat c, Texel t, int shift) {
        if (wet(t)) return c.skin.tone(4);
        return sc(x, c.skin, t, shift);
    }

    /**
     * Sparse wet specks on upward-facing skin: one in eight hashed 7x5 cells gets a short
     * streak in its middle.
     */
    private static boolean wet(Texel t) {
        // Only tops and tall, upward-leaning side faces get specks. Side faces need ny above -0.2,
        // down() under 0.35 and a face taller than 6, so short cubes and undersides stay matte.
        boolean up = t.face == TOP || (t.side() && t.ny > -0.2f && t.down() < 0.35f && t.fh > 6);
        if (!up) return false;
        // Cells are 7 texels along z and 5 across (x on tops, y on sides). The +40 moves the cell
        // boundaries; floorDiv keeps negative coordinates in the right cell.
        int cx = Math.floorDiv((int) Math.floor(t.z), 7);
        int cy = Math.floorDiv((int) Math.floor(t.face == TOP ? t.x : t.y) + 40, 5);
        // Mixing the face ordinal into the seed makes a top and a side that share coordinates pick
        // different cells.
        int h = SkinNoise.hash(cx, cy, 999 + t.face.ordinal());
        // The low three hash bits must be zero, so about one cell in eight gets a speck.
        if ((h & 7) != 0) return false;
        // Inside a chosen cell the streak is the middle column (lc == 2) over z offsets 2..4,
        // three texels long. For example, z = 16 and y = -3 give lz = 2 and lc = (37 mod 5) = 2,
        // which is a hit.
        int lz = Math.floorMod((int) Math.floor(t.z), 7);
        int lc = Math.floorMod((int) Math.floor(t.face == TOP ? t.x : t.y) + 40, 5);
        return lc == 2 && lz >= 2 && lz <= 4;
    }

    /**
     * Torso wall: pink floor, rounded top rim, flanks with a darker edge row and, except on
     * delft coats, two darker leaning creases; lit front and back.
     */
    private static int wallC(PixelPainter x, Coat c, Texel t) {
        if (t.face == BOTTOM) return sc(x, c.pink, t, -1);
        if (t.face == TOP) return lip(c.skin, t, 0);
        if (t.face == FRONT || t.face == BACK) return lit(c.skin, t, 0);
        int rows = (int) Math.ceil(t.fh - 0.001f);
        if (t.j == rows - 1) return sc(x, c.skin, t, -1);
        if (c.style != DELFT && t.j >= 4) {
            int iz = (int) Math.floor(t.z);
            // The crease pair moves one texel inward every three rows. Rows 4..6 mark z = 9 and z
            // = -11, rows 7..9 mark z = 8 and z = -10.
            int lean = (t.j - 4) / 3;
            if (iz == 9 - lean || iz == -11 + lean) return sc(x, c.skin, t, -1);
        }
        return sc(x, c.skin, t, 0);
    }

    /** Belly layers: pink, darkest on the floor; delft keeps the glaze on the upper two layers. */
    private static int bellyC(PixelPainter x, Coat c, Texel t, int k) {
        if (t.face == BOTTOM) return sc(x, c.pink, t, k == 3 ? -2 : -1);
        if (c.style == DELFT) return k < 2 ? lit(c.skin, t, -1) : lit(c.pink, t, 0);
        return lit(c.pink, t, k < 2 ? -1 : -2);
    }

    /** Tone of a face from its normal against the painter light. */
    private static int lit(Mat m, Texel t, int shift) {
        return lit(m, t.nx, t.nz, shift);
    }

    /** Tone for an arbitrary horizontal normal against the painter light. */
    private static int lit(Mat m, float nx, float nz, int shift) {
        float[] l = PixelPainter.L;
        // Only the horizontal part of the light counts. Light straight on (dot 1) gives v = 0.97,
        // which rounds to +1; side-on gives 0.22, which rounds to 0; facing away (dot -1) gives
        // -0.53, which rounds to -1. So a plain tone is 3, ranging 2..4 before the shift.
        float v = (nx * l[0] + nz * l[2]) * 0.75f + 0.22f;
        // Clamped to 0..4 because materials here carry five tones. A shift of -2 on a dark face
        // still gives tone 0.
        return m.tone(Math.max(0, Math.min(4, 3 + Math.round(v) + shift)));
    }

    /**
     * Top face with its outer one-pixel rim toned as a rounded edge: side rims a step darker
     * than the end rims.
     */
    private static int lip(Mat m, Texel t, int shift) {
        Cube cb = t.cube;
        // Texels within 1.01 of either x edge count as the left or right rim. The extra 0.01 keeps
        // a texel whose centre sits exactly one unit in from being missed.
        float nx = t.lx < cb.x + 1.01f ? -1 : t.lx > cb.x + cb.w - 1.01f ? 1 : 0;
        // Every texel not on a side rim is lit as facing -z near the low z edge and +z elsewhere.
        // Side rims then take two tone steps down and the rest one step.
        float nz = nx != 0 ? 0 : t.lz < cb.z + 1.01f ? -1 : 1;
        return lit(m, nx, nz, shift - (nx != 0 ? 2 : 1));
    }

    /**
     * Back dome: rounded dish rims, three highlight spots on the top, sparkles on sprinkle
     * coats, a tile pattern on delft coats, and a crenellated band on the lowest delft dish.
     */
    private static int backC(PixelPainter x, Coat c, Texel t, int k, int n) {
        // The upper half of the dishes gets one step brighter sides. With n = 7, 2k >= 7 holds for
        // k = 4, 5 and 6.
        int g = 2 * k >= n ? 1 : 0;
        if (t.face == TOP) {
            // Lower dishes only show their rim. Their tops brighten from k = 3 on for n = 7,
            // because 2(k+1) >= 7. Only the last dish, the crown, carries highlights, sparkles and
            // tiles.
            if (k < n - 1) return lip(c.skin, t, 2 * (k + 1) >= n ? 1 : 0);
            int ix = (int) Math.floor(t.x), iz = (int) Math.floor(t.z);
            // Three fixed two-texel highlight spots in crown coordinates, half white over the
            // brightest skin tone.
            if ((ix == -6 && (iz == 4 || iz == 5))
                    || (ix == 5 && (iz == -10 || iz == -9))
                    || (ix == 0 && (iz == 14 || iz == 15))) return Col.mix(c.skin.tone(4), 0xFFFFFF, 0.5f);
            // glowing sparkles scattered over the top
            if (c.style == SPRINKLES) {
                // floorMod keeps the 1-in-23 test valid for negative hashes. The +40 offsets keep
                // the hash inputs positive over the crown.
                int h = SkinNoise.hash(ix + 40, iz + 40, 1447);
                if (Math.floorMod(h, 23) == 0) {
                    // The unsigned shift keeps s in 0..2 even when the hash is negative. Each
                    // sparkle also sets glow, so sprinkle coats glow through c.glow.
                    int s = (h >>> 5) % 3;
                    t.glow = c.glow; t.glowA = 0.6f;
                    return s == 0 ? 0xFFFFFF : s == 1 ? 0xFFE27A : 0x9ADCFF;
                }
            }
            // delft tiles: a small cross on an 8x8 grid, alternate columns offset by half a tile
            if (c.style == DELFT) {
                // The cross centre lands where ix mod 8 is 3. The centre takes tone 1 and its four
                // neighbours, at Manhattan distance 1, take tone 3.
                int cx = Math.floorMod(ix, 8) - 3;
                // Odd 8-wide columns (floorDiv(ix, 8) odd) shift z by 4, so their crosses sit half
                // a tile off from the columns beside them.
                int cz = Math.floorMod(iz + (Math.floorDiv(ix, 8) & 1) * 4, 8) - 3;
                if (cx == 0 && cz == 0) return c.pink.tone(1);
                if (Math.abs(cx) + Math.abs(cz) == 1) return c.pink.tone(3);
            }
            return sc(x, c.skin, t, 0);
        }
        if (c.style == DELFT && k == 0 && t.side()) {
            // Crenellation on the lowest delft dish sides. Row 2 is solid except every fourth
            // texel; row 1 only has the texel at m == 2.
            int m = Math.floorMod(t.i, 4);
            if ((t.j == 2 && m != 0) || (t.j == 1 && m == 2)) return c.pink.tone(2);
        }
        return lit(c.skin, t, g);
    }

    /** End caps: pink floor, top lit as if facing outward, lit faces. */
    private static int endC(PixelPainter x, Coat c, Texel t) {
        if (t.face == BOTTOM) return sc(x, c.pink, t, -1);
        if (t.face == TOP) return lit(c.skin, t.nx, t.cube.z > 0 ? 1f : -1f, 0);
        return lit(c.skin, t, 0);
    }

    /**
     * Delft ornament on both torso flanks: a hairline along each edge and alternating tulips
     * and glowing rosettes between them.
     */
    private void delft(PixelPainter x, Coat c) {
        Map<Character, Integer> pal = PixelPainter.pal('B', c.pink.tone(1), 'b', c.pink.tone(2),
                'l', c.pink.tone(4), 'H', c.pink.tone(0));
        // 58 is the torso depth, and rows 1 and 13 sit just inside its 15-row height.
        String line = "b".repeat(58);  // hairline the length of the torso
        for (Face f : new Face[]{RIGHT, LEFT}) {
            x.stamp(torso, f, 0, 1, new String[]{line}, pal);
            x.stamp(torso, f, 0, 13, new String[]{line}, pal);
            for (int k = 0; k < 5; k++) {
                // Motifs are 9 wide, so the last one at 48 ends at column 57, inside the 58-column
                // flank. Rosette glow sits at column i0 + 4 and row 7, the hub 'H' stamped from
                // row 4.
                int i0 = new int[]{2, 14, 25, 37, 48}[k];
                if ((k & 1) == 0) x.stamp(torso, f, i0, 2, TULIP, pal);
                else { x.stamp(torso, f, i0, 4, ROSETTE, pal); x.glow(torso, f, i0 + 4, 7, c.glow, 0.35f); }
            }
        }
    }

    @Override public int fireflyColor(String companionId) {
        // Only the three named coats have firefly colours; palette-derived and unknown ids get 0.
        // The null check is needed for the same Map.of reason as in coat().
        Coat c = companionId == null ? null : COATS.get(companionId);
        return c == null ? 0 : c.fireflies;
    }

    // -------------------------------------------------------------------------------- animation

    private final float[] lids = new float[2];

    @Override
    public void animate(Pose p, AnimState s) {
        float t = s.time;
        boolean d = s.detail;
        int cur = d ? s.current() : 0;

        // layer weights: sleeping and lying blend the standing layers out
        float sleepW = Math.max(Rigs.ease(s.sleep), d ? Math.min(1, s.play(27) * 3f) : 0);
        // Lying is scaled by up, so full sleep removes the lying layer's own share, and downW
        // takes whichever of the two is larger.
        float up = 1.0f - sleepW, lieW = Math.max(Rigs.ease(s.sit), d ? s.play(16) : 0) * up;
        float downW = Math.max(lieW, sleepW), standW = Rigs.clamp(1.0f - downW, 0.0f, 1.0f);

        float speed = s.walkSpeed * standW;
        float walk = Rigs.clamp(speed, 0, 1.6f);
        // Running blends in from walkSpeed 1.2 to 1.7; for example, 1.45 gives run = 0.5.
        float run = Rigs.clamp((s.walkSpeed - 1.2f) / 0.5f, 0, 1) * standW;
        float happy = s.happy * standW;

        float sway = s.spring[0], swayTip = s.spring[1],
                bob = s.spring[2], surge = s.spring[3];

        // legs: hind phases shift from a walk pattern toward a run pattern
        float aFL = s.walkPhase, aBL = Rigs.lerp(s.walkPhase + 1.5707964f, s.walkPhase + 3.1415927f, run);
        float aFR = s.walkPhase + 3.1415927f, aBR = Rigs.lerp(s.walkPhase + 4.712389f, s.walkPhase, run);
        leg(p, legFL, lowFL, aFL, walk, 0.36f + 0.12f * run, 0.16f);
        leg(p, legFR, lowFR, aFR, walk, 0.36f + 0.12f * run, 0.16f);
        leg(p, legBL, lowBL, aBL, walk, 0.30f + 0.10f * run, 0.45f);
        leg(p, legBR, lowBR, aBR, walk, 0.30f + 0.10f * run, 0.45f);

        // body: drop and squash as the feet plant twice per stride
        float fall = Math.max(0.0f, -Rigs.cos(s.walkPhase * 2)) * Rigs.clamp(speed, 0, 1);

        // -cos(2 * walkPhase) is positive twice per stride. Squaring fall softens the start of
        // each drop, so the body and chest squash hit as a foot plants.
        p.move(body, 0.0f,
                Rigs.strideBob(s.walkPhase, speed, 0.7f) - fall * fall * (0.5f + 1.0f * run), 0.0f);
        p.scale(chest, 1 + 0.015f * fall, 1 - 0.030f * fall * (0.5f + run * 0.5f), 1);
        p.rotZ(body, Rigs.sin(s.walkPhase) * (0.035f + 0.015f * run) * Rigs.clamp(speed, 0, 1)
                        - Rigs.clamp(s.turn * 2.0f, -0.12f, 0.12f) * standW)
                .rotX(body, Rigs.clamp(-s.vy * 1.0f, -0.20f, 0.20f) * standW);
        if (!s.onGround) {   // tuck the legs in the air
            float tuck = Rigs.clamp(Math.abs(s.vy) * 4.0f, 0, 1) * standW;
            p.rotX(legFL, -0.35f * tuck).rotX(legFR, -0.35f * tuck).rotX(lowFL, 0.5f * tuck)
                    .rotX(lowFR, 0.5f * tuck).rotX(legBL, 0.35f * tuck).rotX(legBR, 0.35f * tuck);
        }
        if (s.landing > 0) {
            float l = s.landing * standW;
            p.scale(body, 1 + 0.025f * l, 1 - 0.050f * l, 1 + 0.025f * l);
        }

        Rigs.breatheBlend(p, chest, t, 0.06f, 0.012f, 0.04f, 0.022f, sleepW);

        // head: follows the look direction, curious tilt, nods with the stride, lifts when happy
        float hy = Rigs.clamp(s.headYaw, -1, 1) * up, hp = Rigs.clamp(s.headPitch, -0.5f, 0.6f) * up;
        p.rotY(neck, hy * 0.25f)
                .rotY(head, hy * 0.50f)
                .rotX(neck, hp * 0.12f)
                .rotX(head, hp * 0.40f + Rigs.clamp(s.vy, -0.2f, 0.2f) * standW)
                .rotZ(head, (d ? Rigs.curiousTilt(t, s.seed) * 0.4f : 0) * standW)
                .rotX(head, Rigs.sin(s.walkPhase * 2) * 0.035f * Rigs.clamp(speed, 0, 1) - rad(6) * happy);
        float flutR = d ? Rigs.pulse(t, s.seed, 71, 120, 18) * up : 0;
        float flutL = d ? Rigs.pulse(t, s.seed, 73, 150, 18) * up : 0;
        float flick = Rigs.sin(t * 2.6f);
        p.rotZ(earR[0], flick * 0.45f * flutR).rotZ(earL[0], -flick * 0.45f * flutL);
        if (d) Rigs.earTwitch(p, earL[0], earR[0], t, s.seed, up * 0.6f);
        float earBack = -0.5f * run - surge * 0.25f;
        for (Part[] e : ears) {
            p.rotX(e[0], earBack - bob * 0.2f);   // back with surge and run
            p.rotX(e[1], -bob * 0.3f);
        }
        // tail: slow calm sway, brisker when happy, wagging or flicking
        float wagA = d ? Math.max(s.play(6), s.play(12)) : 0;
        float tflick = d ? Rigs.pulse(t, s.seed, 75, 70, 14) * up : 0;
        float calm = 0.08f * up, brisk = 0.40f * Rigs.clamp(happy * 0.6f + wagA + tflick, 0, 1) * up;
        for (int i = 0; i < 2; i++) {
            p.rotZ(tail[i], Rigs.sin(t * 0.09f - i * 0.7f) * calm
                    + Rigs.sin(t * 0.50f - i * 0.7f) * brisk
                    - (i == 0 ? sway : swayTip) * 0.3f);
            p.rotX(tail[i], bob * 0.1f);
        }
        p.rotX(tail[0], -0.4f * run);

        float jawOpen = happy * 0.06f;
        // The lying layer goes first, then actions add on top, and the jaw is clamped only at the
        // end. A full yawn plus the happy gap (1.10 + 0.06) is held to 1.15.
        if (downW > 0.001f) lieLayer(p, downW, sleepW);
        if (d) jawOpen = actions(p, s, cur, standW, jawOpen);
        p.rotX(jaw, Rigs.clamp(jawOpen, 0, 1.15f));

        // face: lids closed or half closed for some actions, wide open for 24
        expression(s, lids);
        // expression writes blink into lids[0] and squint into lids[1].
        float blink = lids[0], squint = lids[1];
        if (cur == 12 || cur == 27 || cur == 16 || cur == 8)
            blink = 1.0f;
        if (cur == 25 || cur == 18) blink = Math.max(blink, 0.6f);
        // The yawn overrides any blink: eyes are shut only for actionT between 0.3 and 0.8.
        if (cur == 26) blink = s.actionT > 0.3f && s.actionT < 0.8f ? 1.0f : 0.0f;  // eyes shut while yawning
        if (cur == 24) { squint = 0; blink = 0; }
        int g = cur == 24 ? 0 : gaze(s);
        poseEye(p, eyeR, blink, squint, g);
        poseEye(p, eyeL, blink, squint, g);
        poseGear(p, s, 0f);
    }

    /** Walk leg: swing about the hip and fold the lower leg while the foot is lifted. */
    private static void leg(Pose p, Part up, Part low, float phase, float amt, float swingK, float foldK) {
        // No walk weight means no leg pose at all, leaving lying and action poses as they are.
        if (amt <= 0.001f) return;
        float swing = Rigs.sin(phase) * swingK * amt;
        float lift = Math.max(0.0f, -Rigs.cos(phase)) * amt;
        // Lift only runs during the half cycle where cos is negative. Forelegs (foldK 0.16) pull
        // back 0.236 per unit lift, and hind legs (0.45) pull back 0.12.
        p.rotX(up, swing - (0.12f + (0.45f - foldK) * 0.4f) * lift);
        p.rotX(low, foldK * Math.min(lift, 1.0f));
    }

    /**
     * Lying pose weighted by w: body lowered, legs folded under, tail and head settled; sleep
     * adds a lowered, tilted head and drooped ears.
     */
    private void lieLayer(Pose p, float w, float sleepW) {
        p.move(body, 0, -12 * w, 0);
        p.rotX(legFR, rad(-80) * w)
                .rotX(legFL, rad(-80) * w)
                .rotX(lowFR, rad(140) * w)
                .rotX(lowFL, rad(140) * w)
                .rotX(legBR, rad(-70) * w)
                .rotX(legBL, rad(-70) * w)
                .rotX(lowBR, rad(130) * w)
                .rotX(lowBL, rad(130) * w);
        p.rotZ(legBR, rad(-12) * w).rotZ(legBL, rad(12) * w);  // a touch of splay, hind legs
        p.rotX(tail[0], rad(30) * w);
        p.rotX(head, rad(-4) * w);
        if (sleepW > 0.001f) {
            p.rotX(head, rad(12) * sleepW).rotZ(head, rad(-6) * sleepW);
            p.rotZ(earR[0], rad(20) * sleepW).rotZ(earL[0], rad(-20) * sleepW);
        }
    }

    /** Poses for the current action id. Returns the adjusted jaw angle. */
    private float actions(Pose p, AnimState s, int cur, float standW, float jaw) {
        float t = s.time, w = standW;
        switch (cur) {
            case 1, 19 -> {
                // forefeet lift in turn
                float a = s.play(cur) * w, r = Rigs.sin(t * 0.7f), lR = Math.max(0, r), lL = Math.max(0, -r);
                p.rotX(legFR, -0.45f * lR * a).rotX(lowFR, 0.5f * lR * a)
                        .rotX(legFL, -0.45f * lL * a).rotX(lowFL, 0.5f * lL * a)
                        .rotZ(body, (lL - lR) * 0.03f * a)
                        .rotX(head, 0.15f * a);
            }
            case 2 -> {
                // head shake with ears spread
                float a = s.play(cur) * w;
                p.rotY(head, Rigs.sin(6.2831855f * s.actionT) * 0.45f * a)
                        .rotY(neck, Rigs.sin(6.2831855f * s.actionT) * 0.12f * a);
                p.rotZ(earR[0], 0.3f * a).rotZ(earL[0], -0.3f * a);
            }
            case 3, 13 -> {
                // head down, jaw working
                float a = s.play(cur) * w;
                p.rotX(head, 0.40f * a).rotX(neck, 0.10f * a).move(neck, 0, -3.0f * a, 0);
                p.rotX(body, 0.04f * a);
                jaw += Math.max(0.0f, Rigs.sin(t * 0.8f)) * 0.14f * a;
            }
            case 6 -> {
                // bouncing sway with flapping ears
                float a = s.play(cur) * w, b = Math.abs(Rigs.sin(t * 0.45f));
                p.move(p.model.root(), 0, b * 2.5f * a, 0)
                        .rotZ(body, Rigs.sin(t * 0.45f) * 0.04f * a)
                        .rotZ(head, -Rigs.sin(t * 0.45f) * 0.10f * a)
                        .rotZ(earR[0], Rigs.sin(t * 1.8f) * 0.50f * a)
                        .rotZ(earL[0], -Rigs.sin(t * 1.8f) * 0.50f * a);
                jaw += 0.15f * a;
            }
            case 7 -> {
                // front dipped, head raised, mouth open
                float a = s.play(cur) * w;
                p.rotX(body, 0.07f * a).move(body, 0, -1.5f * a, 0);
                p.rotX(legFL, -0.4f * a).rotX(legFR, -0.4f * a).rotX(legBL, 0.22f * a).rotX(legBR, 0.22f * a);
                p.rotX(head, -0.3f * a);
                jaw += 0.45f * a;
            }
            case 8, 15 -> {
                // rolled onto the side, legs kicking
                float a = s.play(cur) * w;
                float roll = (0.85f + Rigs.sin(t * 0.15f) * 0.25f) * a;
                p.move(body, 0, -12.0f * a, 0).rotZ(body, roll).move(body, -roll * 6.0f, roll * 3.0f, 0);
                p.rotX(legFL, -0.9f * a).rotX(legFR, -0.9f * a).rotX(legBL, 0.8f * a).rotX(legBR, 0.8f * a);
                float kick = Rigs.sin(t * 0.45f) * roll;
                p.rotX(legFL, kick * 0.3f).rotX(legBL, -kick * 0.3f);
                p.rotZ(head, -roll * 0.35f);
                p.rotZ(earR[0], Rigs.sin(t * 1.6f) * 0.4f * a).rotZ(earL[0], -Rigs.sin(t * 1.6f + 1.0f) * 0.4f * a);
            }
            case 10, 22 -> {
                // front lowered on folded forelegs
                float a = s.play(cur) * w;
                p.rotX(body, 0.18f * a).move(body, 0, -4.0f * a, 0);
                p.rotX(legFL, -0.25f * a).rotX(legFR, -0.25f * a).rotX(lowFL, 1.1f * a).rotX(lowFR, 1.1f * a);
                p.rotX(legBL, -0.2f * a).rotX(legBR, -0.2f * a);
                p.rotX(head, (cur == 22 ? 0.15f + Rigs.sin(t * 0.5f) * 0.12f : -0.1f) * a);
                if (cur == 10) p.rotZ(tail[0], Rigs.sin(t * 0.9f) * 0.6f * a);
                jaw += 0.12f * a;
            }
            case 11 -> {
                // fast shake through body, head, ears and tail
                float a = s.play(cur) * w, sh = Rigs.sin(t * 2.2f) * a;
                p.rotZ(body, sh * 0.05f).rotZ(head, -sh * 0.22f).rotY(head, sh * 0.10f)
                        .rotZ(earR[0], -sh * 0.60f).rotZ(earL[0], -sh * 0.60f);
                for (Part tp : tail) p.rotZ(tp, sh * 0.50f);
            }
            case 12 -> {
                // slow head roll, ears out
                float a = s.play(cur) * w;
                p.rotZ(head, Rigs.sin(t * 0.25f) * 0.12f * a).rotX(head, -0.10f * a);
                p.rotZ(earR[0], 0.35f * a).rotZ(earL[0], -0.35f * a);
                jaw += 0.10f * a;
            }
            case 14 -> {
                // right foreleg raised
                float a = s.play(cur) * w;
                p.rotX(legFR, -0.75f * a).rotX(lowFR, 0.45f * a);
                p.rotX(body, -0.03f * a).rotZ(head, -0.12f * a);
            }
            case 16 -> {
                // rolled onto the flank
                float k = Math.min(1.0f, s.play(cur) * 2.5f);
                p.rotZ(body, 1.35f * k).move(body, -6.0f * k, 3.0f * k, 0)
                        .rotZ(legFL, -0.20f * k).rotZ(legFR, 0.20f * k)
                        .rotZ(legBL, -0.20f * k).rotZ(legBR, 0.20f * k);
                jaw += 0.25f * k;
            }
            case 17, 21 -> {
                // hopping in place
                float a = s.play(cur) * w;
                float hop = Math.abs(Rigs.sin(t * 0.42f));
                p.move(p.model.root(), 0, hop * 4.0f * a, 0);
                p.rotX(legFL, -0.4f * hop * a).rotX(legFR, -0.4f * hop * a).rotX(legBL, 0.3f * hop * a)
                        .rotX(legBR, 0.3f * hop * a);
                p.rotX(head, -0.2f * a);
                jaw += 0.35f * a;
            }
            case 18 -> {
                // head raised, ears back, jaw pulsing with the chest
                float a = s.play(cur) * w;
                float beat = Math.max(0.0f, Rigs.sin(t * 0.9f));
                p.rotX(head, -0.35f * a).rotX(neck, -0.08f * a);
                for (Part[] e : ears) p.rotX(e[0], -0.4f * a);
                p.move(chest, 0, beat * 0.4f * a, 0);
                jaw += (0.2f + 0.3f * beat) * a;
            }
            case 20 -> {
                // crouched low, ears flat, tail tucked
                float a = s.play(cur) * w;
                p.move(body, 0, -3.5f * a, 0);
                p.rotX(legFL, -0.35f * a).rotX(legFR, -0.35f * a).rotX(lowFL, 0.7f * a).rotX(lowFR, 0.7f * a);
                p.rotX(legBL, -0.35f * a).rotX(legBR, -0.35f * a).rotX(lowBL, 0.7f * a).rotX(lowBR, 0.7f * a);
                p.rotX(head, 0.35f * a);
                for (Part[] e : ears) p.rotX(e[0], -0.8f * a);
                p.rotX(tail[0], 0.4f * a);
            }
            case 23 -> {
                // rocking dance with alternating forefoot taps
                float a = s.play(cur) * w, beat = Rigs.sin(t * 0.4f);
                p.rotZ(body, beat * 0.06f * a).rotZ(head, -beat * 0.14f * a)
                        .move(body, 0, Math.abs(beat) * 1.5f * a, 0)
                        .rotX(legFL, Math.max(0f, beat) * -0.50f * a)
                        .rotX(legFR, Math.max(0f, -beat) * -0.50f * a)
                        .rotZ(tail[0], beat * 0.50f * a);
                jaw += 0.15f * a;
            }
            case 24 -> {
                // alert: head up, ears turned, tail raised
                float a = s.play(cur) * w;
                p.rotX(head, -0.25f * a).rotZ(earR[0], -0.30f * a).rotZ(earL[0], 0.30f * a)
                        .rotX(earR[0], 0.25f * a).rotX(earL[0], 0.25f * a)
                        .rotX(tail[0], -0.60f * a);
            }
            case 25 -> {
                // head back, mouth wide
                float a = s.play(cur);
                p.rotX(head, -0.5f * a);
                jaw += 0.9f * a;
            }
            case 26 -> jaw = signature(p, s, w, jaw);
            case 28 -> {
                // settled, forelegs stepping with the walk phase, ears forward
                float a = Math.min(1.0f, s.play(cur) * 3.0f) * w;
                float st = Math.max(0f, -Rigs.cos(s.walkPhase)), st2 = Math.max(0f, Rigs.cos(s.walkPhase));
                p.move(body, 0, -1.5f * a, 0)
                        .rotX(head, 0.20f * a)
                        .rotX(legFL, -0.35f * st * a).rotX(lowFL, 0.70f * st * a)
                        .rotX(legFR, -0.35f * st2 * a).rotX(lowFR, 0.70f * st2 * a)
                        .rotX(earR[0], 0.30f * a).rotX(earL[0], 0.30f * a);
            }
            default -> { }
        }
        // spin: one full turn of the root over the action
        if (cur == 4)
            p.rotY(p.model.root(), Rigs.ease(s.actionT) * 6.2831855f);
        // jump (5) or forward leap (9), legs tucked in the air
        float j = cur == 5 ? Rigs.jump(s, 6) : cur == 9 ? Rigs.sin(3.1415927f * s.actionT) * 5 : 0;
        // The leap peaks at height 5 at actionT 0.5 and drifts 8 forward by the end. The legs tuck
        // fully once j reaches 3.
        if (j > 0) {
            p.move(p.model.root(), 0, j * w, cur == 9 ? s.actionT * 8 * w : 0);
            float tuck = Rigs.clamp(j / 3.0f, 0, 1) * w;
            p.rotX(legFL, -0.4f * tuck).rotX(legFR, -0.4f * tuck).rotX(lowFL, 0.6f * tuck)
                    .rotX(lowFR, 0.6f * tuck).rotX(legBL, 0.4f * tuck).rotX(legBR, 0.4f * tuck);
            if (cur == 9) jaw += 0.30f * tuck;
        }
        return jaw;
    }

    /**
     * The signature: a short head dip, then a wide yawn held open with fluttering ears, a quick
     * close, and a closing nod with a body sway and tail swish.
     */
    private float signature(Pose p, AnimState s, float w, float jaw) {
        float u = s.actionT, t = s.time;
        float dip = u < 0.15f ? Rigs.sin(3.1415927f * u / 0.15f) : 0;
        p.rotX(head, 0.15f * dip * w).rotX(neck, 0.05f * dip * w);
        // The yawn opens with an ease over u 0.15..0.35 and holds until 0.78. It then closes
        // linearly over 0.04, so u = 0.80 gives open 0.5 and it is shut from 0.82.
        float open = u < 0.15f ? 0
                : u < 0.35f ? Rigs.ease((u - 0.15f) / 0.2f)
                : u < 0.78f ? 1.0f : Rigs.clamp(1.0f - (u - 0.78f) / 0.04f, 0.0f, 1.0f);
        p.rotX(head, -0.70f * open * w).rotX(neck, -0.12f * open * w)
                .rotX(body, -0.05f * open * w)
                .rotX(legFL, -0.10f * open * w).rotX(legFR, -0.10f * open * w)
                .rotZ(head, Rigs.sin(t * 1.4f) * 0.03f * open * w);           // soft sway at the top
        jaw += 1.10f * open * w;
        float fl = Rigs.sin(t * 2.6f) * open;
        p.rotZ(earR[0], fl * 0.50f * w).rotZ(earL[0], -fl * 0.50f * w);
        // The closing nod is a half sine over u 0.8..1.0 and starts while the jaw is still
        // closing.
        float bobH = u > 0.8f ? Rigs.sin(3.1415927f * Rigs.clamp((u - 0.8f) / 0.2f, 0.0f, 1.0f)) : 0;
        p.rotX(head, 0.18f * bobH * w).rotZ(body, Rigs.sin(t * 0.6f) * 0.03f * bobH * w)
                .rotZ(tail[0], Rigs.sin(t * 0.9f) * 0.50f * bobH * w);
        return jaw;
    }

    @Override
    protected void portraitTune(Portrait p) {
        // three-quarter view
        p.yaw = 30f; p.pitch = 12f; p.zoom = 1.05f;
    }

    @Override public float height() { return 52f; }

    /**
     * The radius matches half the torso depth of 58.
     */
    @Override public float radius() { return 29f; }
}

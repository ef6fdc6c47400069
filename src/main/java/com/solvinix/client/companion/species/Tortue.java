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

/** Turtle: a low, layered domed carapace with scute seams, four short legs, a long neck and a head with a hinged jaw.
 *  It walks with a four-beat gait, rolls slightly into turns and winds head, legs and tail into the shell when it
 *  sleeps or hides. Four named coats (see {@link #coat}): jardin, mousse (moss-grown shell, leaf sprout), galapagos
 *  (with a saddle plate over the neck) and jade (scute seams that glow). */
public final class Tortue extends VanillaSpecies {
    /**
     * Values for Coat.variant. MOSS turns on the moss growth and sprout; JADE makes the seams
     * glow.
     */
    public static final int PLAIN = 0;
    public static final int MOSS = 1;
    public static final int JADE = 2;

    public Tortue() { super("tortue"); }

    /** Every colour a turtle coat uses: {@link #shell} plates, {@link #areola} plate centres, {@link #seam} scute
     *  borders, {@link #skin} for legs, neck and head, {@link #belly} for plastron and throat, iris, a {@link #variant}
     *  ({@link #PLAIN}, {@link #MOSS} or {@link #JADE}) and the {@link #glow} colour of jade seams. */
    public record Coat(Mat shell, Mat areola, Mat seam, Mat skin, Mat belly, int iris, int variant, int glow) {}

    /** Skin material built with the eye-style tone kind. */
    private static Mat skinMat(String n, int... t) { return new Mat(n, Mat.Kind.EYE, t); }

    // Named coats, looked up by companion id in COATS.
    public static final Coat JARDIN    = new Coat(Mat.hard("hermShell",  0x5A4018, 0x7A5A24, 0x9A7440, 0xB89452, 0xD4B46C),
            Mat.hard("hermAreola", 0x8A6A2A, 0xAE8A38, 0xCCA84A, 0xE2C262, 0xF2DA86),
            Mat.hard("hermSeam",   0x241A10, 0x342616, 0x46341E, 0x5A4428, 0x705636),
            skinMat ("hermSkin",   0x5A5638, 0x77714C, 0x958D62, 0xB1A97C, 0xCAC39A),
            Mat.hard("hermBelly",  0x7E6A30, 0xA48C42, 0xC6AE58, 0xDEC874, 0xF0E09C), 0x8A6430, PLAIN, 0);
    public static final Coat GALAPAGOS = new Coat(Mat.hard("galShell",   0x25262A, 0x35363A, 0x4A4B4C, 0x616260, 0x7C7C78),
            Mat.hard("galAreola", 0x3A3A3C, 0x504F4E, 0x686660, 0x827F76, 0x9C9990),
            Mat.hard("galSeam",   0x121318, 0x1A1B22, 0x24252E, 0x30323C, 0x40424E),
            skinMat ("galSkin",   0x58585A, 0x707070, 0x8C8B86, 0xA6A59E, 0xBEBDB6),
            Mat.hard("galBelly",  0x5A5648, 0x74705E, 0x8E8A74, 0xA8A48C, 0xC2BEA6), 0x6A4A2A, PLAIN, 0);
    public static final Coat MOUSSE    = new Coat(Mat.hard("mossShell",  0x342E1A, 0x4A4224, 0x625830, 0x7C703E, 0x968A52),
            Mat.hard("mossAreola", 0x4E4626, 0x686034, 0x847A44, 0x9E9456, 0xB8AE6E),
            Mat.hard("mossSeam",   0x14140E, 0x1E1E14, 0x2A2A1A, 0x383822, 0x48482C),
            skinMat ("mossSkin",   0x4E5638, 0x68744A, 0x84925E, 0xA0AE76, 0xBAC892),
            Mat.hard("mossBelly",  0x6E6A40, 0x908A54, 0xB0AA6A, 0xCCC682, 0xE2DEA0), 0xB06A20, MOSS, 0);
    public static final Coat JADE_COAT = new Coat(Mat.hard("jadeShell",  0x0C3E2E, 0x165C44, 0x24805E, 0x3CA47C, 0x6CC8A0),
            Mat.hard("jadeAreola", 0x1E6E52, 0x2E9070, 0x4AB28E, 0x76D0AC, 0xB0EED0),
            Mat.hard("jadeSeam",   0x1A5A48, 0x2A8466, 0x48B48C, 0x7CE0B8, 0xC0FFE6),
            skinMat ("jadeSkin",   0x4A544E, 0x626E66, 0x7C8A80, 0x96A49A, 0xB0BCB2),
            Mat.hard("jadeBelly",  0x6A7462, 0x88927C, 0xA6AE96, 0xC2C8B0, 0xDCE0CA), 0xE8B838, JADE, 0x60FFC8);

    /**
     * Map.of throws on duplicate keys when the class loads, so each id may appear only once.
     */
    public static final Map<String, Coat> COATS = Map.of("tortue_jardin", JARDIN, "tortue_galapagos", GALAPAGOS,
            "tortue_mousse", MOUSSE, "tortue_jade", JADE_COAT);

    private static final int GLINT = 0xF4F6F8;
    private static final int PUPIL = 0x1A1C26;

    /** The coat for a companion id: its named coat, else one derived from the palette, else {@link #JARDIN}. */
    public static Coat coat(String species, int[] stem) {
        // Map.of throws a NullPointerException when asked for a null key, so a null id goes
        // straight to the palette fallback.
        Coat named = species == null ? null : COATS.get(species);
        if (named != null) return named;
        // A derived coat reads four palette entries: 0 shell, 1 skin, 2 seam, 3 iris. A null or
        // shorter palette gets JARDIN.
        if (stem != null && stem.length >= 4) {
            Mat shell = Mat.derived("shell", Mat.Kind.HARD, stem[0]);
            // Areola and belly have no palette entries of their own. They are the shell and skin
            // colours mixed with 0xFFF0C8 at .30 and .35.
            return new Coat(shell, Mat.derived("areola", Mat.Kind.HARD, Col.mix(stem[0], 0xFFF0C8, .30f)),
                    Mat.derived("seam",   Mat.Kind.HARD, stem[2]),
                    Mat.derived("skin", Mat.Kind.EYE, stem[1]),
                    Mat.derived("belly",  Mat.Kind.HARD, Col.mix(stem[1], 0xFFF0C8, .35f)), stem[3], PLAIN, 0);
        }
        return JARDIN;
    }

    private static final Mat BEAK = Mat.hard("tortoiseBeak",   0x4A4232, 0x6A604A, 0x8E8466, 0xB0A886, 0xCEC8A8);
    private static final Mat LEAF = Mat.fur ("sproutLeaf",     0x24481C, 0x346626, 0x4A8A30, 0x66AC3C, 0x8ED058);

    private Part body, neck, head, jaw, tail, sprout, legFR, legFL, legBR, legBL, footFR, footFL, footBR, footBL;
    private final Part[] legs = new Part[4];
    private Eye eyeR, eyeL;
    private Cube[] shell; private Cube plastron, rim, saddle, neckC, skull, snout, jawC, arm, foot, tailC, stem, leafA, leafB;

    @Override
    protected void define(CompanionModel m) {
        Part root = m.root();
        body = root.child("body", 0, 2, 0);
        // Its top face lies under the rim, which starts at y = 1.
        plastron = body.cube("plastron", -4.5f, 0, -5.5f, 9, 1, 11).hide(Face.TOP);
        rim = body.cube("rim", -5.5f, 1, -6.5f, 11, 2, 13);

        // The domed carapace in stacked layers; the lowest layer has no bottom face.
        shell = dome(body, "dome", -4.5f, 3, -5.5f, 9, 11, new float[]{3.0f, 2.0f, 1.0f, 1.0f}, 0, .5f);
        // The lowest layer sits on the rim's top at y = 3, so its bottom never shows.
        shell[0].hide(Face.BOTTOM);

        saddle = body.child("saddle", 0, 6, 5.5f).rot(28, 0, 0).cube("saddle", -3.5f, 0, 0, 7, 2, 1);

        // The sprout (stem and two leaves) is a detail-only part.
        sprout = body.child("sprout", .5f, 10, .5f).detail();
        // Dome heights 3+2+1+1 starting from y = 3 end at y = 10, where the sprout sits, so the
        // stem's bottom lies on the top layer.
        stem  = sprout.cube("stem", -.5f, 0, -.5f, 1, 1, 1).hide(Face.BOTTOM);
        leafA = sprout.child("leafA", 0, 1, 0).rot(0, 0, 20).cube("leafA", 0, 0, -.5f, 2, 1, 1);
        leafB = sprout.child("leafB", 0, 1, 0).rot(0, 180, -20).cube("leafB", 0, 0, -.5f, 2, 1, 1);

        // Short legs: an upper leg and a small clawed foot.
        legFR = body.child("legFR", -3.5f, 1, 4.0f);
        // The arm's top is inside the rim, and its bottom meets the foot, which starts at y = -2.
        arm = legFR.cube("arm", -1.5f, -2, -1.5f, 3, 2, 3).hide(Face.TOP, Face.BOTTOM);
        footFR = legFR.child("footFR", 0, -2, 0); foot = footFR.cube("foot", -1.5f, -1, -1.5f, 3, 1, 4);
        legFL = body.child("legFL", 3.5f, 1, 4.0f); legFL.mirror(arm, -1.5f, -2, -1.5f); footFL = legFL.child("footFL", 0, -2, 0); footFL.mirror(foot, -1.5f, -1, -1.5f);
        legBR = body.child("legBR", -3.5f, 1, -4.0f); legBR.share(arm, -1.5f, -2, -1.5f);   footBR = legBR.child("footBR", 0, -2, 0); footBR.share(foot, -1.5f, -1, -1.5f);
        legBL = body.child("legBL", 3.5f, 1, -4.0f); legBL.mirror(arm, -1.5f, -2, -1.5f);   footBL = legBL.child("footBL", 0, -2, 0); footBL.mirror(foot, -1.5f, -1, -1.5f);
        // The order is FL, FR, BL, BR; action 16 phases its kicks by this index.
        legs[0] = legFL; legs[1] = legFR; legs[2] = legBL; legs[3] = legBR;

        tail = body.child("tail", 0, 1, -5.5f).rot(-18, 0, 0);
        // The tail's front face lies against the body.
        tailC = tail.cube("tail", -1.0f, -1, -3, 2, 1, 3).hide(Face.FRONT);

        neck = body.child("neck", 0, 1.5f, 4.5f).rot(50, 0, 0);
        neckC = neck.cube("neck", -1.5f, -1, -1.5f, 3, 6, 3);
        gear(neck, 1.5f, 2f, -1.5f, 1.5f, 1, false);
        medalP.rot(-50, 0, 0);                // undo the neck's tilt so the plate faces forward
        bellP.rot(-50, 0, 12);                // and tilted just a touch to the side
        scarfStandoff = .5f;     scarf(neck, 1.5f, 1.5f, -1.5f, 1.5f);

        // The -50 undoes the neck's 50-degree tilt so the head sits level.
        head = neck.child("head", 0, 5, 0).rot(-50, 0, 0);
        skull = head.cube("skull", -2, -1.5f, -1, 4, 3, 4);
        // The snout starts at z = 3, right on the skull's front, so its back is covered.
        snout = head.cube("snout", -1.5f, -1.5f, 3, 3, 2, 1).hide(Face.BACK);
        // The jaw's top lies against the skull's underside at y = -1.5.
        jaw = head.child("jaw", 0, -1.5f, 0); jawC = jaw.cube("jaw", -1.5f, -1, 0, 3, 1, 4).hide(Face.TOP);

        Part frR = head.child("eyeFrameR", -2, 0, 0).rot(0, -90, 0), frL = head.child("eyeFrameL", 2, 0, 0).rot(0, 90, 0);
        eyeR = eye(frR, "eyeR", 0, 1.5f, 2, 2, -.2f, 1, -.5f, /*square eyes*/ 0, 0);
        eyeL = eye(frL, "eyeL", -2, 1.5f, 2, 2, -.2f, -2, -.5f, 0, 0);
        // The pupils are drawn by the skull stamps instead.
        eyeR.pupil.hidden(); eyeL.pupil.hidden();
    }

    @Override
    protected void paintCoat(Painter p, PixelPainter x, String species) {
        Coat c = coat(species, p.look.palette());
        Mat skin = c.skin, belly = c.belly; boolean moss = c.variant == MOSS;

        // ── Plastron and shell rim ────────────────────────────────────────────────────────────────────────────────────
        p.fill(plastron, t -> {
            // The .001 nudge keeps a coordinate that lands a hair under a texel boundary in the
            // upper column: 3.9995 gives column 4, not 3.
            int cx = col(t.lx, plastron.x), cz = col(t.lz, plastron.z);
            // The plastron is 9 by 11 texels. Column 4 is its centre line, and rows 1, 4, 7 and 10
            // are the cross seams, drawn only on the underside.
            boolean seam = t.face == Face.BOTTOM && (cx == 4 || cz % 3 == 1);
            return x.c(seam ? c.seam : belly, t, seam ? 1 : t.side() ? -1 : 0);
        });
        p.fill(rim, t -> {
            if (t.face == Face.BOTTOM) return x.c(belly, t, -1);
            int cx = col(t.lx, rim.x), cz = col(t.lz, rim.z);
            // Ridges run through rows 2, 6 and 10 of the 13-deep rim on its top and sides. They
            // also run through columns 3 and 7 of the 11-wide rim on its top, front and back.
            boolean ridge = (t.face != Face.FRONT && t.face != Face.BACK && (cz == 2 || cz == 6 || cz == 10))
                    || (t.face != Face.LEFT && t.face != Face.RIGHT && (cx == 3 || cx == 7));
            // The rim is two texels tall, so j is 0 or 1. Row 1 of its sides is shaded one step
            // down, and its top two.
            int shade = (t.face == Face.TOP) ? -2 : (t.j == 1 ? -1 : 0);
            return ridge ? seamC(x, c, t, shade) : x.flat(c.shell, t, shade, 2.5f);
        });

        // ── The carapace: every dome layer is plotted from the shared scute centres; the moss coat overgrows the
        //    upper layers. ─────────────────────────────────────────────────────────────────────────────────────────────
        for (Cube sc : shell) p.fill(sc, t -> {
            if (moss && mossy(t, shell)) return mossC(x, t);
            return scuteC(x, c, t, shell);
        });

        // The saddle plate only shows on the galapagos coat.
        p.fill(saddle, t -> {
            // This compares by reference, so only the shared GALAPAGOS instance shows the plate; a
            // palette-derived coat never does, whatever its colours. Any other coat makes every
            // texel transparent.
            if (c != GALAPAGOS) { t.alpha = 0; return 0; }
            if (t.face == Face.TOP) return x.flat(c.shell, t, 0, 2.5f);
            // The saddle is 7 wide; its front shows seams at columns 0, 3 and 6.
            if (t.face == Face.FRONT && (t.i == 0 || t.i == 3 || t.i == 6)) return seamC(x, c, t, 0);
            return x.flat(c.shell, t, 0, 2.5f);
        });

        // The sprout grows only on the moss coat; otherwise it is fully transparent.
        if (moss) {
            // shell[3], the top layer, always exists because dome gets four heights.
            x.stamp(shell[3], Face.TOP, 0, 0, new String[]{ "h..", "..h", ".h.", "...", "h.." },
                    PixelPainter.pal('h', Mat.MOSS.tone(4)));
            p.fill(stem, t -> x.c(Mat.MOSS, t, -1));
            p.fill(leafA, t -> x.c(LEAF, t, t.face == Face.TOP ? 1 : 0));
            p.fill(leafB, t -> x.c(LEAF, t));
        } else {
            // The sprout cubes are defined on every turtle, so without moss they are painted fully
            // transparent instead.
            for (Cube cb : new Cube[]{ stem, leafA, leafB }) p.fill(cb, t -> { t.alpha = 0; return 0; });
        }

        // ── Limbs: scaled skin with a clawed foot ─────────────────────────────────────────────────────────────────────
        p.fill(arm,  t -> scaly(x, skin, t, 0));
        p.fill(foot, t -> t.face == Face.BOTTOM ? x.c(skin, t, -1) : scaly(x, skin, t, 0));
        x.stamp(foot, Face.FRONT, 0, 0, new String[]{ "c.c" }, PixelPainter.pal('c', Mat.CLAW.tone(3)));
        x.stamp(foot, Face.TOP, 0, 3, new String[]{ "c.c" }, PixelPainter.pal('c', Mat.CLAW.tone(2)));

        // ── Tail, neck, head ──────────────────────────────────────────────────────────────────────────────────────────
        p.fill(tailC, t -> scaly(x, skin, t, t.face == Face.BOTTOM ? -1 : 0));
        // The throat is banded belly colour; the rest of the neck is scaly, a shade darker at the back.
        p.fill(neckC, t -> t.face == Face.FRONT ? x.c(belly, t, t.j % 2 == 1 ? -1 : 0) : scaly(x, skin, t, t.face == Face.BACK ? -1 : 0));

        p.fill(skull, t -> {
            if (t.face == Face.BOTTOM) return x.c(belly, t, -1);        // belly-coloured chin
            if (t.face == Face.TOP) return scaly(x, skin, t, 0);        // scaly head top
            return x.c(skin, t);                                         // plain skin cheeks
        });
        p.fill(snout, t -> (t.face == Face.TOP || t.j == 0) ? x.c(skin, t) : x.c(BEAK, t));
        p.fill(jawC, t -> x.c(t.face == Face.BOTTOM ? belly : BEAK, t, -1));
        Map<Character, Integer> bp = PixelPainter.pal('n', skin.tone(0), 'm', BEAK.tone(0));
        x.stamp(snout, Face.FRONT, 0, 0, new String[]{ "n.n" }, bp);
        x.stamp(snout, Face.RIGHT, 0, 1, new String[]{ "m" }, bp);
        x.stamp(snout, Face.LEFT,  0, 1, new String[]{ "m" }, bp);

        // Eyelids in skin tones, darkest along the front edge of the upper lid; the eye itself is stamped on the skull.
        for (Eye e : new Eye[]{ eyeR, eyeL }) {
            // fh may be fractional; ceil(fh) - 1 is the last row of the lid's front face, which
            // gets skin tone 0.
            p.fill(e.upperCube, t -> t.face == Face.FRONT && t.j == (int) Math.ceil(t.fh) - 1 ? skin.tone(0) : x.c(skin, t, 1));
            p.fill(e.lowerCube, t -> x.c(skin, t));
            p.fill(e.pupilCube, t -> PUPIL);
        }
        Map<Character, Integer> pal = PixelPainter.pal('I', c.iris, 'G', GLINT, 'P', PUPIL, 'm', BEAK.tone(0));
        x.stamp(skull, Face.RIGHT, 0, 0, new String[]{ ".GI.", ".IP.", "...m" }, pal);
        x.stamp(skull, Face.LEFT,  0, 0, new String[]{ ".IG.", ".PI.", "m..." }, pal);
    }

    /** Whole-texel column of a local coordinate, counted from a cube's origin. */
    private static int col(float l, float origin) { return (int) Math.floor(l - origin + .001f); }

    // ── The carapace's painted plot ───────────────────────────────────────────────────────────────────────────────────
    // Scute centres in body space: two crown plates, two at front and back, and three down each flank.
    private static final float[][] SCUTES = {
            /* crown */ {0,10,2.1f},     {0,10,-1.3f},
            /* nape  */ {0,7.5f,5.2f},   {0,7.5f,-5.2f},
            /* rim   */ {3.6f,6,3.6f},   {3.6f,6,0},    {3.6f,6,-3.6f},   {-3.6f,6,3.6f},  {-3.6f,6,0},   {-3.6f,6,-3.6f} };
    /** Weight of vertical distance when finding the nearest scutes. */
    private static final float SCUTE_KY = .6f;

    /** Shell texel colour from its two nearest scute centres: nearly equal distances make a seam, texels close to a
     *  centre and well inside their plate get the areola. */
    private static int scuteC(PixelPainter x, Coat c, Texel t, Cube[] layers) {
        // A top face on any layer but the last is the ledge left exposed where the next, narrower
        // layer starts. Only the last layer's top is the crown itself.
        boolean lip = t.face == Face.TOP && t.cube != layers[layers.length - 1];
        float d1 = 1e9f, d2 = 1e9f;
        for (float[] q : SCUTES) {
            // Height counts for only .6 of its distance, so plates reach further up and down than
            // across. A texel 5 above a centre counts as 3.
            float dx = t.lx - q[0], dy = (t.ly - q[1]) * SCUTE_KY, dz = t.lz - q[2];
            float d = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Keeps the nearest (d1) and second-nearest (d2) distances. SCUTES has ten entries, so
            // both are always set.
            if (d < d1) { d2 = d1; d1 = d; } else if (d < d2) d2 = d;
        }
        float gap = d2 - d1;
        // A texel almost equally far from two centres lies on the border between their plates. For
        // d1 = 2.0 and d2 = 2.5 the gap is .5, so the texel is seam.
        boolean seam = gap < .75f;
        // Areola needs both closeness and a clear margin. d1 = 1.2 with gap 1.5 qualifies; d1 =
        // 1.2 with gap 1.0 stays plain shell.
        Mat m = seam ? c.seam : (d1 < 1.6f && gap > 1.25f ? c.areola : c.shell);
        // Plate edges next to a seam are shaded a step darker.
        int g = (!seam && gap < 1.25f) ? -1 : 0;
        if (t.face == Face.TOP && !lip && m == c.areola) g = -1;
        if (seam && c.variant == JADE) {                           // jade seams glow
            t.glow = c.glow;
            t.glowA = .55f;
        }
        if (!lip) return x.flat(m, t, g, 1.6f);
        // The exposed top ledge of a lower layer is painted in darker shades.
        return Col.mix(x.flat(m, t, g - 1, 1.6f), x.flat(m, t, g - 2, 1.6f), .75f);
    }

    /** Seam colour for the carapace; jade seams glow. */
    private static int seamC(PixelPainter x, Coat c, Texel t, int shade) {
        if (c.variant == JADE) { t.glow = c.glow; t.glowA = .55f; }
        return x.flat(c.seam, t, shade, 1.6f);
    }

    /** Whether moss grows on this texel: all of the top two dome layers, and the second layer's top plus scattered
     *  tufts along the bottom row of its sides. */
    private static boolean mossy(Texel t, Cube[] layers) {
        if (t.cube == layers[2] || t.cube == layers[3]) return true;
        return t.cube == layers[1] && (t.face == Face.TOP || (t.side() && t.j == 0 && mossTuft(t)));
    }

    /** Moss colour with a scattering of lighter texels. */
    private static int mossC(PixelPainter x, Texel t) {
        return x.c(Mat.MOSS, t, ((t.u * 3 + t.v * 5) % 7 == 0) ? 1 : 0);
    }

    /** Which side texels of the moss edge get a tuft. */
    private static boolean mossTuft(Texel t) {
        return (t.i * 5 + t.face.ordinal()) % 3 != 0;
    }

    /** Scalation on top of the shaded palette index: scales two rows tall in a bricked pattern, with the lower half of
     *  a scale one tone darker and a lifted keel on mid tones. */
    private static int scaly(PixelPainter x, Mat m, Texel t, int shade) {
        int idx = x.index(m, t, shade);
        // Faces under 2 by 2 texels, and texels already at index 0, keep the plain shaded tone.
        if (t.fw >= 2 && t.fh >= 2 && idx >= 1) {
            // floorDiv and floorMod keep the pattern regular for negative rows, where / and %
            // would round toward zero.
            int r = Math.floorDiv(t.j, 2), lj = Math.floorMod(t.j, 2);   // scale row, joint-half
            // Odd rows shift their column phase by 2, which bricks the rows. At i = 0, row 0 has
            // phase 0 and row 1 has phase 2.
            int cc = Math.floorMod(t.i + (r & 1) * 2, 3);                // bricked column phase
            if (lj == 1 && cc == 0)      idx--;                           // lower skirt sinks under the scale above
            else if (lj == 0 && cc == 1 && idx == 2) idx++;               // neighbour lifts the keel
        }
        // Tones run from 0 to 4, and the shade plus the scale offsets can leave that range.
        return m.tone(Math.max(0, Math.min(4, idx)));
    }

    // ── Animation ─────────────────────────────────────────────────────────────────────────────────────────────────────

    private final float[] actRes = new float[3], lids = new float[2];

    @Override
    public void animate(Pose p, AnimState s) {
        // Without detail, cur is 0, so no action poses and no per-action eye rules apply.
        float t = s.time; boolean d = s.detail; int cur = d ? s.current() : 0;
        // Sleep, or the doze action, winds the turtle into its shell.
        float sleepW = Math.max(Rigs.ease(s.sleep), d ? Math.min(1f, s.play(27) * 3f) : 0);
        float awake = 1f - sleepW, sitW = Rigs.ease(s.sit) * awake;
        // Sit is already scaled by awake, so the three weights never sum past 1. Standing gets
        // what is left.
        float standW = Rigs.clamp(1f - sitW - sleepW, 0, 1);

        // Gait: a walk up to speed 1.2, blending into a run over the next 0.5.
        float wk = s.walkSpeed * standW;
        float walk = Rigs.clamp(wk, 0, 1.2f);
        // Run starts at walkSpeed 1.2 and is full at 1.7; at 1.45 it is .5. Walk stays capped at
        // 1.2, so running adds on top of a full walk.
        float run = Rigs.clamp((s.walkSpeed - 1.2f) / .5f, 0, 1) * standW;
        float happy = s.happy * standW;
        float sway = s.spring[0], bob = s.spring[2];
        float ph = s.walkPhase;

        // Four-beat walk: each leg a quarter cycle after the previous one (BL, FL, BR, FR); running swings and lifts more.
        float amp = 0.32f + 0.22f * run, lift = 0.9f + 0.8f * run;
        // The offsets are quarter cycles (π/2, π, 3π/2), so each leg sits a quarter of the stride
        // from the next.
        step(p, legBL, footBL, ph,              walk, amp, lift);
        step(p, legFL, footFL, ph + 1.5707964f, walk, amp, lift);
        step(p, legBR, footBR, ph + 3.1415927f, walk, amp, lift);
        step(p, legFR, footFR, ph + 4.712389f,  walk, amp, lift);
        // Side-to-side rock, a lean into turns, and a run bob (two lifts per stride).
        p.rotZ(body, Rigs.sin(ph) * .035f * walk + Rigs.sin(ph * 2) * .05f * run - Rigs.clamp(s.turn * 1.5f, -.12f, .12f) * standW);
        p.rotY(body, Rigs.sin(ph) * .03f * walk);
        p.move(body, 0, run * .8f + Math.abs(Rigs.sin(ph * 2)) * .25f * run, 0);
        // The neck pushes forward twice per stride; running stretches it lower with the head held level.
        p.move(neck, 0, 0, (0.5f + 0.5f * Rigs.sin(ph * 2)) * .35f * walk);
        // The head pitches back by as much as the neck pitches down, which keeps it level while
        // running.
        p.rotX(neck, 0.45f * run).rotX(head, -0.45f * run);
        // Airborne: the legs tuck up.
        if (!s.onGround) { float tuck = Rigs.clamp(Math.abs(s.vy) * 4f, 0, 1) * standW; for (Part l : legs) p.move(l, 0, .8f * tuck, 0); }
        // Land with a small squash: flatten the body, spread it a touch.
        if (s.landing > 0) { float l = s.landing * standW; p.scale(body, 1 + .025f * l, 1 - .05f * l, 1 + .025f * l); }

        // Idle: breathing through the neck, head look, curious tilt and a lifted head when happy.
        float breath = Rigs.sin(t * .10f) * .22f * awake + Rigs.sin(t * .05f) * .12f * sleepW;
        p.move(neck, 0, 0, breath);
        float hy = Rigs.clamp(s.headYaw, -1.2f, 1.2f) * awake, hp = Rigs.clamp(s.headPitch, -.7f, .8f) * awake;
        p.rotY(neck, hy * .4f).rotY(head, hy * .45f); p.rotX(neck, hp * .25f).rotX(head, hp * .5f);
        p.rotZ(head, (d ? Rigs.curiousTilt(t, s.seed) : 0) * standW);
        p.rotY(head, Rigs.clamp(s.turn * 3f, -.35f, .35f) * standW);   // look where it's headed
        p.rotX(neck, rad(-10) * happy).rotX(head, rad(-6) * happy);
        float jawOpen = happy * (.08f + .05f * Rigs.sin(t * .5f)) + run * .15f, hide = sleepW, forceBlink = -1;

        // Tail: a slow idle sway, a brisk wag when happy, wagging or running, and the springs' follow-through.
        float wagA = d ? Math.max(s.play(6), s.play(12)) : 0;
        float brisk = Rigs.clamp(happy * .5f + wagA + run, 0, 1) * awake;
        p.rotY(tail, Rigs.sin(t * .07f) * .12f * awake + Rigs.sin(t * .5f) * .35f * brisk - sway * .4f);
        p.rotX(tail, bob * .2f);
        if (sitW > .001f) {                                                     // sitting: body lowered, legs splayed out
            p.move(body, 0, -1.4f * sitW, 0);
            p.rotZ(legFL, 1.05f * sitW).rotZ(legBL, 1.05f * sitW).rotZ(legFR, -1.05f * sitW).rotZ(legBR, -1.05f * sitW);
            p.rotX(legFL, -.35f * sitW).rotX(legFR, -.35f * sitW).rotX(legBL, .35f * sitW).rotX(legBR, .35f * sitW);
            p.rotZ(footFL, -.9f * sitW).rotZ(footBL, -.9f * sitW).rotZ(footFR, .9f * sitW).rotZ(footBR, .9f * sitW);
            p.rotX(neck, 0.15f * sitW);
        }

        // The buffer is preloaded with the current jaw, wind-in and "no override" so actions can
        // add to or raise them. The results are read back afterwards.
        if (d) { float[] r = actRes; r[0] = jawOpen; r[1] = hide; r[2] = -1f; actions(p, s, cur, standW, r); jawOpen = r[0]; hide = r[1]; forceBlink = r[2]; }

        // Wind-in: neck, legs and tail fold into the shell (after actions so it overrides the awake poses).
        if (hide > .001f) retract(p, hide);
        // Actions add to jawOpen freely; this caps the rotation at .8.
        p.rotX(jaw, Rigs.clamp(jawOpen, 0, .8f));

        // Eyes: periodic blink and squint, plus the authored overrides (-1 = none).
        expression(s, lids); float blink = lids[0], squint = lids[1];
        if (cur == 12 || cur == 25) blink = 1;            // eyes shut
        if (cur == 18) blink = Math.max(blink, .6f);      // half-closed
        // Nuzzling and running keep the eyes wide open.
        if (cur == 24 || run > .5f) { squint = 0; blink = 0; }
        // Order matters here. An action's override beats the nuzzle and run rule above, and a
        // wind-in past .6 shuts the eyes over everything.
        if (forceBlink >= 0) blink = forceBlink;
        if (hide > .6f) blink = 1;
        int g = gaze(s); poseEye(p, eyeR, blink, squint, g); poseEye(p, eyeL, blink, squint, g);
        // Gear follows the neck; it is hidden once the turtle is mostly withdrawn.
        poseGear(p, s, sitW * .3f, rad(50) + 0.45f * run);
        // Gear is hidden past .75 wind-in, once the neck is mostly inside the shell.
        if (hide > .75f) p.show(medalP, false).show(bellP, false).show(scarf3.root, false).show(scarf5.root, false);
    }

    /** One leg's stride: the leg swings with the phase ({@code amt} is 0 at rest and 1 at full stride) and lifts on
     *  the half of the cycle where it moves forward; the foot counter-rotates to stay nearly flat. */
    private static void step(Pose p, Part leg, Part ft, float phase, float amt, float amp, float liftH) {
        // With no walk, the leg pose is left to the other rules; nothing resets it here.
        if (amt <= .001f) return;                                       // standing still: the legs stay untouched
        float swing = Rigs.sin(phase) * amp * amt,
              up    = Math.max(0, -Rigs.cos(phase)) * amt;              // lifts on half the cycle
        p.rotX(leg, swing);
        p.move(leg, 0, up * liftH, 0);
        // The foot undoes the leg's swing and tips a further .25 per unit of lift.
        p.rotX(ft, -swing - .25f * up);
    }

    private void retract(Pose p, float w) {
        // The neck is fully in by w ≈ .87 (1/1.15), ahead of the legs.
        float head = Rigs.clamp(w * 1.15f, 0, 1);
        p.move(neck, 0, -1.2f * head, -7.2f * head).rotX(neck, 0.15f * head);   // the long neck folds into the shell
        // The legs start at w ≈ .12 and are fully up at w ≈ .88. At w = .5 the neck weight is .575
        // and the legs .5.
        float legsW = Rigs.clamp(w * 1.3f - .15f, 0, 1);
        for (Part l : legs) p.move(l, 0, 2.5f * legsW, 0);              // legs fold up under the shell
        p.move(body, 0, -1.5f * legsW, 0);                             // and the shell settles down over them
        p.rotX(tail, 0.5f * legsW).move(tail, 0, .6f * legsW, 2.6f * legsW);   // the tail tucks up behind it too
    }

    /** Authored actions by action id. {@code r} carries the jaw opening, the wind-in amount and an eye override
     *  (-1 = none); {@code w} is the standing weight. */
    private void actions(Pose p, AnimState s, int cur, float w, float[] r) {
        float t = s.time, u = s.actionT;
        switch (cur) {
            case 1 -> {                                                  // paw: a raised, wobbling foreleg (negative rotX lifts)
                float a = s.play(cur) * w;
                p.rotX(legFR, (-1.1f + Rigs.sin(t * 1.6f) * .25f) * a).rotY(legFR, -0.5f * a).move(legFR, 0, 1.2f * a, 0);
                p.rotY(neck, -.3f * a).rotZ(head, .25f * a).rotX(neck, .25f * a);   // head turned toward the paw
                p.rotZ(body, .05f * a);
                if (a > .5f) r[2] = 1;                                   // eyes shut once the paw is up
            }
            case 2 -> { float a = s.play(cur) * w; p.rotY(neck, Rigs.sin(6.2831855f * u) * .5f * a).rotY(head, Rigs.sin(6.2831855f * u - .5f) * .4f * a); p.move(neck, 0, 0, .8f * a); }   // sniff left-right
            case 3, 13 -> { float a = s.play(cur) * w; p.rotX(neck, .55f * a).rotX(head, .3f * a).move(neck, 0, 0, .6f * a); r[0] += Math.max(0, Rigs.sin(t * .9f)) * .4f * a; }   // neck stretched up, mouth opening
            case 6, 12 -> { float a = s.play(cur) * w;                   // 6: rocking side to side; 12: neck stretched out, head tilting
                if (cur == 6) { float b = Rigs.sin(t * .8f); p.rotZ(body, b * .07f * a).rotY(head, -b * .25f * a); p.move(legFL, 0, Math.max(0, b) * .8f * a, 0).move(legFR, 0, Math.max(0, -b) * .8f * a, 0); }
                else { p.move(neck, 0, .5f * a, 1.2f * a).rotX(neck, -.3f * a).rotX(head, .1f * a); p.rotZ(head, Rigs.sin(t * .4f) * .22f * a); r[0] += .12f * a; } }
            case 7 -> { float a = s.play(cur) * w; p.move(neck, 0, .6f * a, 1.6f * a).rotX(neck, -0.3f * a).rotX(head, 0.15f * a); p.move(body, 0, .7f * a, 0); r[0] += .35f * a; }   // nibble
            case 8 -> { float a = s.play(cur) * w; r[1] = Math.max(r[1], Rigs.sin(3.1415927f * Rigs.clamp(u * 1.6f, 0, 1)) * .75f * a); }   // half withdrawn into the shell
            case 10, 22 -> { float a = s.play(cur) * w; p.rotX(body, .12f * a).move(body, 0, -.4f * a, 0); p.rotZ(legFL, .5f * a).rotZ(legFR, -.5f*a); p.rotX(neck, (.35f + (cur==22 ? Rigs.sin(t*.5f)*.2f : 0)) * a).rotX(head, -.25f * a); }   // bow / clap
            case 11 -> { float a = s.play(cur) * w; p.rotY(head, Rigs.sin(t * 2.6f) * .45f * a).rotZ(body, Rigs.sin(t * 2.6f) * .03f * a); }  // inspect
            case 14 -> { float a = s.play(cur) * w; p.rotX(legFR, -1.05f * a).rotZ(legFR, .35f * a).move(legFR, 0, 1.4f * a, 0); p.rotX(footFR, (.3f + Rigs.sin(t * .8f) * .35f) * a); p.rotZ(body, -.06f * a).rotZ(head, -.2f * a).rotX(neck, -.15f * a); r[0] += .12f * a; }   // raised foreleg, waving foot
            case 15 -> { float a = s.play(cur) * w; r[1] = Math.max(r[1], Math.min(1, a * 2.5f));   // withdraw, then roll sideways over
                // The roll waits until u = .15 and completes one full turn by u = .85. By then the
                // withdraw is full, which happens once a reaches .4.
                float th = Rigs.ease(Rigs.clamp((u - .15f) / .7f, 0, 1)) * 6.2831855f * w;
                // Moving the body on a circle of radius 4.5 as it turns makes it roll over rather
                // than spin in place. At a quarter turn it is 4.5 across and 4.5 up, and at half a
                // turn it is 9 up, plus a hop of up to 2.
                p.rotZ(body, th).move(body, 4.5f * Rigs.sin(th), 4.5f - 4.5f * Rigs.cos(th) + Rigs.sin(3.1415927f * u) * 2f * w, 0); }
            // Fully on its back once play reaches .4: lifted 7 and turned half a turn about Z.
            case 16 -> { float a = s.play(cur) * w; float k = Math.min(1, a * 2.5f); p.move(body, 0, 7f * k, 0).rotZ(body, 3.1415927f * k);   // on its back, legs kicking
                // Each leg kicks on its own phase, spaced 1.7 apart by its index in legs.
                for (int i = 0; i < 4; i++) p.rotX(legs[i], Rigs.sin(t * 1.2f + i * 1.7f) * .45f * k); p.rotX(neck, .6f * k); r[0] += .3f * k; }
            case 17 -> { float j = Rigs.sin(3.1415927f * u) * 7f, spin = -6.2831855f * Rigs.ease(u);   // jump and flip end over end inside the shell
                // The offset follows a circle of radius 4.5 as it flips, so at half a flip the
                // body is 9 up. Both the hop and the flip are scaled by w.
                p.move(p.model.root(), 0, j * w, 0); p.rotX(body, spin * w).move(body, 0, 4.5f - 4.5f * Rigs.cos(spin * w), -4.5f * Rigs.sin(spin * w));
                r[1] = Math.max(r[1], Rigs.sin(3.1415927f * u) * w); }
            case 18 -> { float a = s.play(cur) * w; p.move(neck, 0, .6f * a, .8f * a).rotX(neck, -.5f * a).rotX(head, -.35f * a); r[0] += (.45f + Rigs.sin(t*.3f)*.1f) * a; }
            case 19 -> { float a = s.play(cur) * w; float k = Rigs.sin(t * 1.6f); p.rotX(body, .1f * a).rotX(neck, .4f * a);   // march in place with the forelegs
                p.rotX(legFL, (-.35f + k * .55f) * a).move(legFL, 0, Math.max(0, k) * .9f * a, 0); p.rotX(legFR, (-.35f - k * .55f) * a).move(legFR, 0, Math.max(0, -k) * .9f * a, 0); }
            case 20 -> r[1] = Math.max(r[1], Math.min(1, s.play(cur) * 2.2f) * w);   // withdraws into the shell
            case 21 -> { float a = s.play(cur) * w; float hop = Math.abs(Rigs.sin(t * .5f)); p.move(p.model.root(), 0, hop * 2.5f * a, 0);   // happy bounce: hop on all fours, legs flared
                // Legs with a positive pivot x flare one way and the others the opposite way.
                for (Part l : legs) p.rotZ(l, (l.pivotX() > 0 ? .5f : -.5f) * hop * a); p.rotX(neck, -.25f * a); r[0] += .3f * a; }
            case 23 -> { float a = s.play(cur) * w; float beat = Rigs.sin(t * .45f);   // sway to the beat
                p.rotZ(body, beat * .12f * a).rotZ(head, -beat * .3f * a).rotY(neck, beat * .2f * a);
                p.move(body, 0, Math.abs(beat) * .8f * a, 0);
                p.move(legFL, 0, Math.max(0, beat) * 1.2f * a, 0).move(legFR, 0, Math.max(0, -beat) * 1.2f * a, 0); r[0] += .15f * a; }
            case 24 -> { float a = s.play(cur) * w; p.move(neck, 0, .6f * a, .9f * a).rotX(neck, -.35f * a).rotX(head, .2f * a); r[2] = 0; }  // nuzzle up close
            // Unlike the other actions, this one is not scaled by the standing weight.
            case 25 -> { float a = s.play(cur); p.move(neck, 0, .4f * a, .8f * a).rotX(neck, -.3f * a).rotX(head, -.3f * a); r[0] += .75f * a; }   // neck out, mouth wide open
            case 26 -> { // Startled: pull into the shell, peek half out, withdraw again, then a small hop.
                // Wind-in over time: fully in by u = .12, held until .45, then eased from 1 toward
                // .45 for the peek, and fully out by .82.
                float hd = u < .12f ? Rigs.ease(u / .12f)                  // in
                        : u < .45f ? 1f                                    // hold
                        : u < .72f ? Rigs.lerp(1f, .45f, Rigs.ease((u - .45f) / .12f))  // peek out
                        : u < .82f ? Rigs.lerp(.45f, 0f, Rigs.ease((u - .72f) / .10f))  // come out
                        : 0f;
                r[1] = Math.max(r[1], hd * w);
                if (u > .12f && u < .45f) p.rotZ(body, Rigs.sin(t * 1.4f) * .05f * w);  // a little tremble
                // Eyes open while peeking, with two quick blinks.
                if ((u > .60f && u < .64f) || (u > .67f && u < .70f)) r[2] = 1f; else if (u > .45f && u < .72f) r[2] = 0f;
                // The hop peaks 2 up at u = .81 and ends at u = .90.
                if (u >= .72f && u < .90f) { float h = Rigs.sin(3.1415927f * (u - .72f) / .18f); p.move(p.model.root(), 0, h * 2f * w, 0); p.rotX(neck, -.3f * h * w); r[0] += .3f * h * w; }
            }
            case 28 -> { // Stand tall on stretched legs and step with alternating legs.
                float a = Math.min(1, s.play(cur) * 3f) * w;
                p.move(body, 0, .9f * a, 0).rotX(neck, .35f * a).rotX(head, -.3f * a);     // body raised
                for (Part l : legs) p.scale(l, 1, 1 + .3f * a, 1);               // legs stretched
                float st = Math.max(0, -Rigs.cos(s.walkPhase));
                // FL lifts on the half of the cycle where the cosine is negative and BR on the
                // other half, so the two alternate.
                p.move(legFL, 0, .6f * st * a, 0).move(legBR, 0, .6f * Math.max(0, Rigs.cos(s.walkPhase)) * a, 0);
            }
            default -> {}
        }
        // Spin (4), jump (5) and forward hop (9) have no case above. They are applied here, after
        // the switch.
        if (cur == 4) p.rotY(p.model.root(), Rigs.ease(u) * 6.2831855f);            // spin
        float j = cur == 5 ? Rigs.jump(s, 3.5f) : cur == 9 ? Rigs.sin(3.1415927f * u) * 3f : 0;   // jump / forward hop
        // Legs flare in proportion to the height and are fully flared once it reaches 1.5. The
        // forward hop also carries the body up to 3 forward.
        if (j > 0) { p.move(p.model.root(), 0, j * w, cur == 9 ? u * 3f * w : 0); for (Part l : legs) p.rotZ(l, (l.pivotX() > 0 ? .3f : -.3f) * Rigs.clamp(j / 1.5f, 0, 1) * w); }
    }

    // ── Physics ───────────────────────────────────────────────────────────────────────────────────────────────────────

    @Override public Part headPart() { return body; }
    @Override public float height() { return 12; }
    @Override public float radius() { return 8; }

    @Override protected void portraitTune(Portrait pr) {
        pr.yaw = -48; pr.pitch = 12; pr.level = 0.0f; pr.margin = 0; pr.zoom = 1.05f;
    }
}

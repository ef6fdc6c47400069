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

/** L'ŒIL — a hovering eyeball with tiny horns, a fin at each side, four dangling tentacles and a
 *  scarf. The iris follows the gaze. The three colourways are DATA — {@link Coat} rows feeding one
 *  shared paint routine; the companion id (or its palette) picks the row. */
public final class BebeOeilV6 extends FloaterV6 {

    /** PIXEL PALETTE — one coat = the three ramps the painter reads (skin / fin / horn), the
     *  iris pair, the glow colour, the two glow/nebula switches and the firefly colour. */
    public record Coat(Mat skin, Mat fin, Mat horn, int iris, int irisIn, int glow,
            boolean starGlow, boolean nebula, int fireflies) {}

    /**
     * The sclera ramp is shared by every coat; the front plate uses only tones 2 and 3.
     */
    private static final Mat SCLERA = new Mat("sclera", Mat.Kind.EYE,
            new int[]{0x8E8CA6, 0xBAB8CC, 0xDCDAE6, 0xF2F0F6, 0xFFFFFF});
    private static final int PUPIL = 0x0C0812;

    /** L'ŒIL — the default void coat: dark violet skin, near-black horns, magenta iris. */
    public static final Coat VIDE = new Coat(new Mat("voidSkin", Mat.Kind.EYE,
            new int[]{0x0E0A18, 0x18122A, 0x241A3A, 0x30244C, 0x46366A}),
            Mat.cloth("eyeFin", 0x5A3A66, 0x7A5288, 0x9068A0, 0xA676B0, 0xC8A0D2),
            Mat.hard("eyeHorn", 0x08060C, 0x100C16, 0x1A1226, 0x261C36, 0x3A2C4C),
            0xFF3ADC, 0xB0209A, 0xFF60E0, false, false, 0);

    /** TURQUOISE — teal skin, teal fins and horns, green-cyan iris. */
    public static final Coat TURQUOISE = new Coat(new Mat("tealSkin", Mat.Kind.EYE,
            new int[]{0x060E14, 0x0C1820, 0x14242E, 0x1E323E, 0x2E4856}),
            Mat.cloth("tealFin", 0x2E6E6A, 0x46908A, 0x5AACA6, 0x6AC8C0, 0x9AE4DC),
            Mat.hard("tealHorn", 0x040A0C, 0x081014, 0x0E1A1E, 0x16262C, 0x24383E),
            0x2AF0D6, 0x14A896, 0x2AF0D6, false, false, 0);

    /** NÉBULEUSE — glowing star motes on the skin, a speckled nebula iris, fireflies. */
    public static final Coat NEBULEUSE = new Coat(new Mat("nebulaSkin", Mat.Kind.EYE,
            new int[]{0x0A0614, 0x120C22, 0x1C1232, 0x281A44, 0x3A2860}),
            Mat.cloth("nebulaFin", 0x6E5088, 0x9070AE, 0xAC8CC8, 0xC8A0E0, 0xE6CCF6),
            Mat.hard("nebulaHorn", 0x06040C, 0x0C0816, 0x140E22, 0x201830, 0x302444),
            0xB070FF, 0x5A2AB0, 0xD0A0FF, true, true, 0xD0A0FF);

    /**
     * Ids must match exactly; Map.of also rejects duplicate keys when the class loads.
     */
    public static final Map<String, Coat> COATS = Map.of(
            "bebe_oeil", VIDE,
            "bebe_oeil_turquoise", TURQUOISE,
            "bebe_oeil_nebuleuse", NEBULEUSE);

    /** Resolve a companion's coat. The known ids hit the explicit rows; any other palette paints
     *  the eye with its own colours — skin = the first hex, fin/horn ramps derived from the next
     *  two, iris = the fourth (with a shaded inner half), glow = the fifth (falling back to the
     *  iris when it is 0). The void coat is the final fallback (palette missing or too short). */
    public static Coat coat(String companionId, int[] pal) {
        // The null check is needed because Map.of maps throw NullPointerException on get(null); a
        // null id falls through to the palette path instead.
        Coat c = companionId == null ? null : COATS.get(companionId);
        if (c != null) return c;
        // The palette path reads pal[0] through pal[4], so fewer than five entries falls back to
        // the void coat rather than indexing out of range.
        if (pal == null || pal.length < 5) return VIDE;
        // a near-black shell is lifted slightly toward white so the skin doesn't vanish.
        int skin = Col.luma(pal[0]) < 0.12f ? Col.mix(pal[0], 0xFFFFFF, 0.10f) : pal[0];
        return new Coat(Mat.derived("skin", Mat.Kind.EYE, skin),
                Mat.derived("fin",  Mat.Kind.CLOTH, pal[1]),
                Mat.derived("horn", Mat.Kind.HARD,  pal[2]),
                pal[3], Col.shade(pal[3], 0.62f),
                // glow 0 falls back to the iris hex so the eye never ships without a glow colour.
                pal[4] != 0 ? pal[4] : pal[3], false, false, 0);
    }

    private Part iris, finR, finL;
    /** cube refs kept for the paint callbacks (set in define). */
    private Cube ball, capT, capB, side, front, back, irisC, horn1, horn2, fin, seg, tipC;
    private VanillaSpecies.Eye big;   // cube refs backing the eye painter callbacks

    public BebeOeilV6() {
        super("bebe_oeil");
        bobAmt = 1.0f;            // a gentle, welcoming bounce
        chainCalm = 0.13f;        // the tentacles drift low…
        chainJoy  = 0.30f;        // …and kick high when joy spikes
        lean = 0.20f;
    }

    @Override
    protected void define(CompanionModel m) {
        Part root = m.root();
        body = root.child("body", 0, 9, 0);
        head = body.child("head", 0, 0, 0);

        // the ball plus caps and side plates that round it off.
        ball  = head.cube("ball", -4,-4,-4, 8,8,8);
        // Each cap and plate sits flush on a ball face (ball spans -4..4), so the face touching
        // the ball is hidden. The mirrored side plate lands at x 4..5.
        capT  = head.cube("capT", -3, 4,-3, 6,1,6).hide(Face.BOTTOM);
        capB  = head.cube("capB", -3,-5,-3, 6,1,6).hide(Face.TOP);
        side  = head.cube("sideR", -5,-3,-3, 1,6,6).hide(Face.LEFT);           head.mirror(side, 4, -3,-3);
        front = head.cube("front", -3,-3, 4, 6,6,1).hide(Face.BACK);
        back  = head.cube("back", -3,-3,-5, 6,6,1).hide(Face.FRONT);
        // the big eye (upper lid = skin with a horn-tone lash row, lower = skin, pupil = white).
        big = eye(head, "eye", -3,3,6, 6,5, -1,0, -1,1); eyeR = big;
        iris = head.child("iris", 0, 0, 5).detail(0.5f);
        // The front plate's front face sits at z=5 (z 4, depth 1). The iris part is at z=5 and its
        // cube starts 0.01 further out, keeping it just proud of the sclera.
        irisC = iris.cube("iris", -2,-2,0.01f, 4,4,0.06f, 0, 1).only(Face.FRONT);
        noCast.add(irisC);  // the iris slides with the gaze over the sclera

        // tiny horns with a tip nub.
        Part hR = head.child("hornR", -2, 4.5f, -0.5f).rot(-12, 0, 22);
        horn1 = hR.cube("horn1", -1,0,-1, 2,2,2).hide(Face.BOTTOM);
        horn2 = hR.cube("horn2", -0.5f,2,-0.5f, 1,1,1).hide(Face.BOTTOM);
        Part hL = head.child("hornL", 2, 4.5f, -0.5f).rot(-12, 0, -22);
        hL.mirror(horn1, -1,0,-1); hL.mirror(horn2, -0.5f,2,-0.5f);

        // a fin at each side.
        finR = head.child("finR", -5, 0.5f, 1.5f).rot(0, 20, 0);
        fin = finR.cube("fin", -1,-2,-5, 1,4,5);
        finL = head.child("finL", 5, 0.5f, 1.5f).rot(0, -20, 0);
        finL.mirror(fin, 0,-2,-5);

        // four dangling tentacles under the bottom — 2-segment chains hanging from the corners.
        float[][] pos = {{-1.5f,1.5f},{1.5f,1.5f},{-1.5f,-1.5f},{1.5f,-1.5f}};
        chains = new Part[4][];
        chainTrail = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
        for (int i = 0; i < 4; i++) {
            float sx = Math.signum(pos[i][0]), sz = Math.signum(pos[i][1]);
            // Corner positions are ±1.5, so sx and sz are ±1 and each tentacle tilts outward from
            // its own corner. y -4.5 is inside the bottom cap (-5..-4).
            Part a = head.child("tent" + i, pos[i][0], -4.5f, pos[i][1]).rot(-10 * sz, 0, -10 * sx);
            Part b = a.child("tentTip" + i, 0, -2, 0).rot(-8 * sz, 0, -6 * sx);
            // Only tentacle 0 creates the cubes the paint callbacks hold; the other three share
            // them.
            if (i == 0) {
                seg  = a.cube("seg", -1,-2,-1, 2,2,2).hide(Face.TOP);
                tipC = b.cube("tip", -0.5f,-2,-0.5f, 1,2,1).hide(Face.TOP);
            } else {
                a.share(seg, -1,-2,-1);
                b.share(tipC, -0.5f,-2,-0.5f);
            }
            chains[i] = new Part[]{a, b};
        }

        // the stage gear and the scarf, hung off a neck part at the eye's centre.
        Part neckP = head.child("neck", 0, 0, 0);
        gear(neckP, 4, -4.5f, -4f, 4, 1, true);
        scarf(neckP, 4, -5f, -4f, 4);
    }

    @Override
    public Part headPart() { return head; }

    /** L'OEIL — three coats, one routine: speckled skin, sclera front, iris, horns, fins,
     *  tentacles and the eye parts. Coats with star glow light their skin motes when the look
     *  glows. */
    @Override
    protected void paintCoat(Painter p, PixelPainter x, String companionId) {
        Coat c = coat(companionId, p.look.palette());
        boolean glow = p.look.glow();
        // the shell, back, caps and side: ~1-in-17 star motes off the bottom face, plain skin elsewhere.
        for (Cube k : new Cube[]{ball, capT, capB, side, back})
            p.fill(k, t -> skinC(x, c, t, glow));
        // the FRONT: skin on the other faces and the four corners, sclera elsewhere with a darker
        // top and bottom row.
        p.fill(front, t -> {
            if (t.face != Face.FRONT) return x.c(c.skin, t, 1);
            // The front plate is 6×6, so i and j run 0..5 and these are its four corner texels.
            boolean corner = (t.i == 0 || t.i == 5) && (t.j == 0 || t.j == 5);
            if (corner) return x.c(c.skin, t, 1);
            // Rows 0 and 5 take the darker tone 2; the middle rows take tone 3.
            return SCLERA.tone(t.j == 0 ? 2 : t.j == 5 ? 2 : 3);
        });
        p.fill(irisC, t -> irisColour(c, t, glow));
        p.fill(horn1, t -> x.c(c.horn, t));
        p.fill(horn2, t -> x.c(c.horn, t, 1));
        p.fill(fin, t -> { x.keepZY(t, FIN); return x.c(c.fin, t, t.face == Face.TOP ? 1 : 0); });
        // the tentacles follow the coat: segments show the speckled skin, tips the glow colour
        // (lightened past the first row, which stays skin).
        p.fill(seg, t -> skinC(x, c, t, glow));
        p.fill(tipC, t -> {
            int col = Col.mix(c.glow, 0xFFFFFF, t.j >= 1 ? 0.3f : 0f);
            if (glow) { t.glow = c.glow; t.glowA = 0.6f; }
            // Row 0 is always skin, so the 0.3 lightening only shows from row 1 down.
            return t.j == 0 ? x.c(c.skin, t, 1) : col;
        });
        // upper lid: skin, with a horn-tone row along the front edge.
        p.fill(big.upperCube, t -> t.face == Face.FRONT && t.j == (int) Math.ceil(t.fh) - 1
                ? c.horn.tone(1) : x.c(c.skin, t, 1));
        p.fill(big.lowerCube, t -> x.c(c.skin, t));
        p.fill(big.pupilCube, t -> 0xFFFFFF);   // pure white pupil
    }

    /** Cut mask for the fin. */
    private static final PixelPainter.Mask FIN = PixelPainter.mask(
            "##___",
            "####_",
            "#####",
            "_####");

    /** Skin for the shell/back/caps/side and tentacle segments: ~1-in-17 star motes (never on the
     *  bottom face) in the fin's brightest tone, glowing on star-glow coats; plain skin elsewhere. */
    private static int skinC(PixelPainter x, Coat c, Texel t, boolean glow) {
        // The hash is keyed on texture u/v with a fixed seed, so the motes land in the same places
        // on every repaint and for every coat.
        if (t.face != Face.BOTTOM && SkinNoise.hash(t.u, t.v, 0xE1E) % 17 == 0) {
            if (c.starGlow && glow) { t.glow = c.glow; t.glowA = 0.7f; }
            return c.fin.tone(4);
        }
        return x.c(c.skin, t, 1);
    }

    /** The 4×4 iris: transparent corners, a 2×2 pupil in the middle, the rest the iris pair
     *  (upper rows iris, lower rows inner). The nebula coat instead paints a diagonal pattern of
     *  near-white, blue and the iris pair, the first two glowing when the look glows. */
    private static int irisColour(Coat c, Texel t, boolean glow) {
        int i = t.i, j = t.j;
        // Alpha 0 cuts the corners out of the 4×4 square, so the returned colour is never seen.
        if ((i == 0 || i == 3) && (j == 0 || j == 3)) { t.alpha = 0; return 0; }   // rounded corners
        if (i >= 1 && i <= 2 && j >= 1 && j <= 2) return PUPIL;                    // pupil
        if (c.nebula) {
            // Only the eight edge texels reach this point, because corners and pupil returned
            // above. i and j are non-negative, so k is always 0..3. For example, i=0,j=1 gives
            // 5%4=1 (blue), i=3,j=1 gives 14%4=2 (iris) and i=1,j=0 gives 3 (inner).
            int k = (i * 3 + j * 5) % 4;
            int col = k == 0 ? 0xFFE6FF : k == 1 ? 0x6A8CFF : k == 2 ? c.iris : c.irisIn;
            if (glow && k <= 1) { t.glow = col; t.glowA = 0.5f; }   // the bright specks glow
            return col;
        }
        return j >= 2 ? c.irisIn : c.iris;
    }

    /** The coat's firefly colour (0 = none). */
    @Override
    public int fireflyColor(String companionId) {
        // Same null guard as coat(), since Map.of rejects a null lookup. Derived palette coats
        // never get fireflies; only the explicit rows can.
        Coat c = companionId == null ? null : COATS.get(companionId);
        return c == null ? 0 : c.fireflies;
    }

    @Override
    protected void extras(Pose p, AnimState s, Mix m) {
        float t = s.time;
        // The clamp keeps happy plus cheer from doubling the joy flap; the flap amplitude tops out
        // at 0.2+0.35=0.55.
        float up = Rigs.clamp(m.happy + m.cheer, 0, 1);
        // the iris follows the gaze sideways, and shifts up/down (with the pupil) by head pitch.
        int gx = gaze(s), gy = s.headPitch > 0.30f ? -1 : s.headPitch < -0.35f ? 1 : 0;
        if (gx != 0) p.move(iris, gx, 0, 0);
        if (gy != 0) { p.move(iris, 0, gy, 0); p.move(big.pupil, 0, gy, 0); }
        // Fins: a slow sway while awake plus a faster flap from joy, folded by drift and sleep.
        float fl = Rigs.sin(t * 0.20f) * 0.2f * m.awake
                 + Rigs.sin(t * 1.10f) * 0.35f * up;
        // finR takes the negated angle so the two fins move as a mirrored pair. Drift folds them
        // by 0.25 and sleep opens them by 0.3.
        p.rotY(finL, fl - 0.25f * m.drift + 0.3f * m.sleep).rotY(finR, -fl + 0.25f * m.drift - 0.3f * m.sleep);
        // Happy tilt-wag.
        p.rotX(head, Rigs.sin(t * 0.4f) * 0.12f * m.happy);
        p.rotZ(head, Rigs.sin(t * 0.25f) * 0.08f * m.happy);
    }

    @Override public float height() { return 17.0f; }
    @Override public float radius() { return 5.5f; }
}

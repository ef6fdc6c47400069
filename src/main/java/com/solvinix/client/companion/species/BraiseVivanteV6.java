/*
 * Builds, paints and animates a floating ember companion. Its body is a charred dome head with
 * three flame tongues, two orbiting sparks, arm nubs, eyes and a mouth that starts hidden. define
 * creates the part tree and stores the cubes that paintCoat later fills, so define has to run
 * before painting. Coat colours come from the id table, or are derived from a palette of at least
 * five entries, and otherwise fall back to the orange coat. Each pose, extras drives the flames,
 * sparks, head puff and mouth from the animation state and the mood mix.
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

public final class BraiseVivanteV6 extends FloaterV6 {

    /**
     * The crack and flame materials are five-tone ramps, and their tones also serve as glow
     * colours. fireflies is the value fireflyColor reports for table coats, and the orange coat
     * sets it to 0.
     */
    public record Coat(Mat coal, Mat crack, Mat flame, int iris, int irisLo, int fireflies) {}

    public static final Coat BRAISE = new Coat(
            Mat.hard("coal", 0x120A0A, 0x1E1412, 0x2C1E1C, 0x3A2A28, 0x524038),
            new Mat("emberCrack", Mat.Kind.EYE, new int[]{0xA02C08, 0xD0501A, 0xFF8A30, 0xFFB860, 0xFFE0A0}),
            new Mat("emberFlame", Mat.Kind.EYE, new int[]{0xC03A0A, 0xF06A14, 0xFFB040, 0xFFE070, 0xFFF8D0}),
            0xFFE070, 0xFFA030, 0);
    public static final Coat BLEUE = new Coat(
            Mat.hard("slateCoal", 0x0A0C16, 0x121624, 0x1A1E30, 0x22283A, 0x384058),
            new Mat("blueCrack", Mat.Kind.EYE, new int[]{0x1840A0, 0x2A6AD8, 0x40A0FF, 0x80C8FF, 0xC8ECFF}),
            new Mat("blueFlame", Mat.Kind.EYE, new int[]{0x2A70D0, 0x4AA0F0, 0x80D0FF, 0xC8F4FF, 0xF4FCFF}),
            0xC8F4FF, 0x60B8FF, 0x40A8FF);
    /** Coats by companion id. */
    public static final Map<String, Coat> COATS = Map.of(
            "braise_vivante", BRAISE,
            "braise_vivante_bleue", BLEUE);
    /**
     * The id lookup wins over the palette. A palette maps pal[0] to coal, pal[1] to crack, pal[2]
     * to flame and pal[3] to the iris, with irisLo set to that iris shaded by 0.8. A null id
     * together with a null or short palette yields BRAISE.
     */
    public static Coat coat(String id, int[] pal) {
        Coat c = id == null ? null : COATS.get(id);
        if (c != null) return c;
        if (pal != null && pal.length >= 5) {
            return new Coat(Mat.derived("coal", Mat.Kind.HARD, pal[0]),
                    fire("crack", pal[1]), fire("flame", pal[2]), pal[3], Col.shade(pal[3], 0.8f), 0);
        }
        return BRAISE;
    }

    /**
     * Tones run from dark to light: indices 0 and 1 are the colour shaded by 0.6 and 0.8, index 2
     * is the colour itself, and indices 3 and 4 are mixed 40% and 80% toward white.
     */
    private static Mat fire(String n, int c) {
        return new Mat(n, Mat.Kind.EYE, new int[]{Col.shade(c, 0.6f), Col.shade(c, 0.8f), c,
                Col.mix(c, 0xFFFFFF, 0.4f), Col.mix(c, 0xFFFFFF, 0.8f)});
    }

    public BraiseVivanteV6() { super("braise_vivante"); armRest = rad(-28); bobAmt = 1f; joyLift = 1.2f; }

    private Part mouth, orbitA, orbitB;
    /**
     * FLAMES is a static constant, so it already holds 3 when these instance arrays are created,
     * even though it is declared below them.
     */
    private final Part[] flame = new Part[FLAMES], flameTip = new Part[FLAMES], flare = new Part[FLAMES];
    private static final int FLAMES = 3;
    private Cube[] coal;
    private Cube capB, nub, tongueBig, tongueSmall, tipBig, tipSmall, flareC, mouthC, sparkC;

    @Override protected void define(CompanionModel m) {
        Part root = m.root();
        body = root.child("body", 0, 2.5f, 0);
        head = body.child("head", 0, 0, 0);
        // paintCoat treats coal[0] as the main shell that carries side cracks and the face stamp,
        // and gives the remaining dome cubes only scattered top cracks.
        coal = dome(head, "coal", -4, 0, -4, 8, 8, new float[]{6, 1, 1, 1}, 0, 0.5f);
        // Underside cap below the dome; its top face is hidden.
        capB = head.cube("capB", -3, -1, -3, 6, 1, 6).hide(Face.TOP);
        eyeR = eye(head, "eyeR", -3, 6, 2f, 2f, 4f, -2f, 5f, -1, 0);
        eyeL = eye(head, "eyeL", 1f, 6, 2f, 2f, 4f, 1f, 5f, 0, 1);
        mouth = head.child("mouth", 0, 0, 4).hidden();
        mouthC = mouth.cube("mouth", -2, 1, 0.05f, 4, 1, 0.2f, 0, 1).only(Face.FRONT);
        noCast.add(mouthC);

        // The centre flame sits highest, at y 9, and the two side flames sit at y 7, offset in x
        // and z. Each flame is lowered by 0.5 and the side ones are tilted ±12 around Z.
        float[][] at = {{0, 9, 0}, {-2.5f, 7, 0.5f}, {2.5f, 7, -0.5f}};
        for (int i = 0; i < FLAMES; i++) {
            boolean big = i == 0;
            flame[i] = head.child("flame" + i, at[i][0], at[i][1] - 0.5f, at[i][2])
                    .rot(0, 0, i == 1 ? 12 : i == 2 ? -12 : 0);
            // Each tip starts at the top of its tongue (3 high for the big one, 2 for the small),
            // and each flare starts at the top of its tip (2 or 1).
            flameTip[i] = flame[i].child("flameTip" + i, 0, big ? 3 : 2, 0);
            flare[i] = flameTip[i].child("flare" + i, 0, big ? 2 : 1, 0).hidden();
            if (i == 0) {
                tongueBig = flame[i].cube("tongueBig", -1, 0, -1, 2, 3, 2).hide(Face.BOTTOM);
                tipBig = flameTip[i].cube("tipBig", -0.5f, 0, -0.5f, 1, 2, 1).hide(Face.BOTTOM);
                flareC = flare[i].cube("flare", -0.5f, 0, -0.5f, 1, 1, 1).hide(Face.BOTTOM);
            } else if (i == 1) {
                tongueSmall = flame[i].cube("tongueSmall", -1, 0, -1, 2, 2, 2).hide(Face.BOTTOM);
                tipSmall = flameTip[i].cube("tipSmall", -0.5f, 0, -0.5f, 1, 1, 1).hide(Face.BOTTOM);
                // Iteration order matters here: flame 1 reuses the flare cube built at index 0,
                // and flame 2 reuses the small tongue and tip built at index 1.
                flare[i].share(flareC, -0.5f, 0, -0.5f);
            } else {
                flame[i].share(tongueSmall, -1, 0, -1);
                flameTip[i].share(tipSmall, -0.5f, 0, -0.5f);
                flare[i].share(flareC, -0.5f, 0, -0.5f);
            }
        }
        noCast.add(tongueBig);
        noCast.add(tongueSmall);

        armR = body.child("armR", -4, 3, 0.5f);
        nub = armR.cube("nub", -2, -1, -1, 2, 2, 2).hide(Face.LEFT);
        armL = body.child("armL", 4, 3, 0.5f); armL.mirror(nub, 0, -1, -1);
        orbitA = body.child("orbitA", 0, 5, 0).detail(0.5f);
        sparkC = orbitA.cube("spark", 6, -0.5f, -0.5f, 1, 1, 1);
        // orbitB is turned 180° and placed lower than orbitA, so the shared spark at x 6 appears
        // on the opposite side.
        orbitB = body.child("orbitB", 0, 3, 0).rot(0, 180, 0).detail(0.5f);
        orbitB.share(sparkC, 6, -0.5f, -0.5f);
        noCast.add(sparkC);

        Part neckP = head.child("neck", 0, 0, 0);
        gear(neckP, 4, -0.5f, -4, 4, 1, true);
        scarf(neckP, 4, -1, -4, 4);
    }

    @Override public Part headPart() { return head; }

    /**
     * Row j and column i index these masks, and '#' marks a crack texel. Each mask is 6 rows of 8
     * columns.
     */
    private static final String[] CRACK_SIDE = {"..#.....", "...#..#.", "...##.#.", "..#...#.", "..#..#..", ".#...##."};
    private static final String[] CRACK_BACK = {".....#..", ".#..#...", "..##....", "..#..##.", ".#..#...", ".#..#..."};

    @Override protected void paintCoat(Painter p, PixelPainter x, String companionId) {
        Coat c = coat(companionId, p.look.palette()); boolean glow = p.look.glow();
        // Body: charred dome with cracks down the sides, behind, and a few across the top.
        p.fill(coal[0], t -> {
            String[] cr = t.face == Face.BACK ? CRACK_BACK
                    : (t.face == Face.LEFT || t.face == Face.RIGHT) ? CRACK_SIDE : null;
            // Texels outside the mask fall back to dome shading. Rows 4 and below use the brighter
            // tone 2; for example, back row 2 "..##...." cracks columns 2 and 3 in tone 1.
            if (cr != null && t.j < cr.length && t.i < 8 && cr[t.j].charAt(t.i) == '#')
                return crack(c, t, glow, t.j >= 4 ? 2 : 1);
            return x.dome(c.coal, t, coal);
        });
        for (int k = 1; k < coal.length; k++) p.fill(coal[k], t -> {
            // Only top-face texels whose hash with seed 2977 is divisible by 5 crack, which gives
            // a fixed speckle that does not change between frames.
            if (t.face == Face.TOP && SkinNoise.hash(t.i, t.j, 2977) % 5 == 0)
                return crack(c, t, glow, 3);
            return x.dome(c.coal, t, coal);
        });
        p.fill(capB, t -> t.face == Face.BOTTOM ? crack(c, t, glow, 1) : x.c(c.coal, t, -1));
        p.fill(nub, t -> x.c(c.coal, t, t.face == Face.BOTTOM ? -1 : 0));

        // The flame: tongues, tips, flare and orbiting sparks in flame tones.
        p.fill(tongueBig, t -> flameC(c, t, glow, t.j >= 2 ? 1 : 2));
        p.fill(tongueSmall, t -> flameC(c, t, glow, t.j >= 1 ? 1 : 2));
        p.fill(tipBig, t -> flameC(c, t, glow, t.j == 0 ? 3 : 2));
        p.fill(tipSmall, t -> flameC(c, t, glow, 3));
        p.fill(flareC, t -> flameC(c, t, glow, 3));
        p.fill(sparkC, t -> flameC(c, t, glow, 2));

        // The mouth is painted in crack tones, brighter in the middle.
        p.fill(mouthC, t -> crack(c, t, glow, t.i != 0 && t.i != 3 ? 4 : 3));

        for (VanillaSpecies.Eye e : new VanillaSpecies.Eye[]{eyeR, eyeL}) {
            p.fill(e.upperCube, t -> x.c(c.coal, t));
            p.fill(e.lowerCube, t -> x.c(c.coal, t, -1));
            p.fill(e.pupilCube, t -> 0x140C0A);
        }
        // Pixel face on the front: iris pairs above, ember smile below.
        Map<Character, Integer> pal = PixelPainter.pal('Y', c.iris, 'O', c.irisLo, 'S', c.crack.tone(2));
        // The glow coordinates below repeat the Y/O cells in rows 0–1 and the S cells in rows 3–4
        // of this stamp, so any edit here must be matched there.
        x.stamp(coal[0], Face.FRONT, 0, 0, new String[]{
                ".YY..YY.",
                ".OO..OO.",
                "........",
                ".S....S.",
                "..SSSS.."}, pal);
        if (glow) {
            for (int[] e : new int[][]{{1, 0}, {2, 0}, {5, 0}, {6, 0}, {1, 1}, {2, 1}, {5, 1}, {6, 1}})
                x.glow(coal[0], Face.FRONT, e[0], e[1], c.iris, 0.4f);
            for (int[] e : new int[][]{{1, 3}, {6, 3}, {2, 4}, {3, 4}, {4, 4}, {5, 4}})
                x.glow(coal[0], Face.FRONT, e[0], e[1], c.crack.tone(2), 0.7f);
        }
    }

    /**
     * Glow is written only when the look glows; otherwise the texel's glow fields are left as they
     * were.
     */
    private static int crack(Coat c, Texel t, boolean glow, int tone) {
        int col = c.crack.tone(tone);
        if (glow) { t.glow = col; t.glowA = 0.75f; }
        return col;
    }

    private static int flameC(Coat c, Texel t, boolean glow, int tone) {
        // Math.min keeps the raised tone at or below index 4, the last entry of the five-tone
        // ramp.
        int col = c.flame.tone(t.face == Face.TOP ? Math.min(4, tone + 1) : tone);
        if (glow) { t.glow = col; t.glowA = 0.8f; }
        return col;
    }

    /**
     * Only table coats report a colour, so palette-derived coats and unknown ids get 0.
     */
    @Override public int fireflyColor(String id) { Coat c = id == null ? null : COATS.get(id); return c == null ? 0 : c.fireflies; }

    @Override protected void extras(Pose p, AnimState s, Mix m) {
        float t = s.time; boolean d = s.detail;
        float up = Rigs.clamp(m.happy + m.cheer, 0, 1);   // any joy stokes the flame
        for (int i = 0; i < FLAMES; i++) {
            float ph = i * 2.1f;
            // The two sines run at different rates, and the phase steps 2.1 per flame so the
            // flames drift apart. fl stays within ±0.14, and k doubles it at full awake and full
            // joy, which gives up to ±0.28 before the drift and spring terms are added.
            float fl = Rigs.sin(t * 0.7f + ph) * 0.09f + Rigs.sin(t * 1.3f + ph * 1.7f) * 0.05f;
            float k = m.awake * (1f + up);
            p.rotX(flame[i], fl * k + 0.35f * m.drift + s.spring[3] * 0.4f);
            p.rotZ(flame[i], Rigs.sin(t * 0.9f + ph) * 0.07f * k + s.spring[0] * 0.3f);
            p.rotX(flameTip[i], Rigs.sin(t * 1.1f + ph) * 0.15f * k + 0.25f * m.drift);
            p.rotZ(flameTip[i], Rigs.sin(t * 1.6f + ph) * 0.12f * k);
            // A flare needs both detail mode and joy above 0.3, while tips hide once sleep reaches
            // 0.5.
            p.show(flare[i], d && up > 0.3f);
            p.show(flameTip[i], m.sleep < 0.5f);
        }
        // orbitB turns at 0.8 of orbitA's rate, offset by 1 radian. Each spark bobs ±0.8 and rises
        // by 1.5 or 2 times the joy level.
        float a = t * 0.06f;
        p.rotY(orbitA, a).rotY(orbitB, a * 0.8f + 1f);
        p.move(orbitA, 0, Rigs.sin(t * 0.13f) * 0.8f + 1.5f * up, 0)
                .move(orbitB, 0, Rigs.sin(t * 0.11f + 2f) * 0.8f + 2f * up, 0);
        p.show(orbitA, m.sleep < 0.6f).show(orbitB, m.sleep < 0.6f);
        // Only the positive half of the sine puffs, so the head grows by up to 5% when fully
        // cheered and otherwise keeps its scale.
        float puff = m.cheer * Math.max(0, Rigs.sin(t * 0.5f));
        if (puff > 0) p.scale(head, 1 + 0.05f * puff, 1 + 0.05f * puff, 1 + 0.05f * puff);
        p.show(mouth, m.happy > 0.3f || m.cheer > 0.1f);
    }

    @Override public float height() { return 16f; }
    @Override public float radius() { return 5f; }
}

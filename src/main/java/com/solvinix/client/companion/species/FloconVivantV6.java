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

/**
 * Flocon vivant V6 — a floating snowflake: a frosted core with a face, crossed by two ice bars, and
 * six crystal arms (each with two side branches and a tip) that spin slowly, twinkle, spread when
 * happy and fold when asleep. Coats tint the ice, frost, crystal and tip materials.
 */
public final class FloconVivantV6 extends FloaterV6 {

    /**
     * The iris colour also tints the mouth. A fireflies value of 0 is what fireflyColor reports
     * for coats that have none.
     */
    public record Coat(Mat ice, Mat face, Mat crystal, Mat tip, int iris, int fireflies) {}

    public static final Coat GLACE = new Coat(Mat.hard("flakeIce",    0x6A9CC4, 0x8CBEE0, 0xA8D6F2, 0xBFE8FF, 0xE2F6FF),
            Mat.hard("flakeFrost", 0x9CC4DE, 0xBCDCEE, 0xD6ECF8, 0xE8F8FF, 0xFFFFFF),
            Mat.hard("flakeCrystal", 0x8EB8D8, 0xB4D6EE, 0xD4ECFA, 0xEEFAFF, 0xFFFFFF),
            new Mat("flakeTip", Mat.Kind.EYE, new int[]{0x4AB8E0, 0x6AD8F2, 0x9FF0FF, 0xD4FAFF, 0xFFFFFF}),
            0x2A8AD8, 0);
    public static final Coat LILAS = new Coat(Mat.hard("flakeLilacIce", 0x8A7CB8, 0xAA9CD6, 0xC4B8EC, 0xD8C8FF, 0xF0E8FF),
            Mat.hard("flakeLilacFrost", 0xB0A4D2, 0xCCC2E8, 0xE2DAF6, 0xF4EEFF, 0xFFFFFF),
            Mat.hard("amethyst", 0x4A2480, 0x6A36B0, 0x8A50E0, 0xB070FF, 0xD8B0FF),
            new Mat("amethystTip", Mat.Kind.EYE, new int[]{0x7A40D0, 0x9A60F0, 0xC890FF, 0xE6CCFF, 0xFFFFFF}),
            0x8A50E0, 0xC890FF);
    public static final Map<String, Coat> COATS = Map.of("flocon_vivant", GLACE, "flocon_vivant_cristal", LILAS);

    /**
     * Lookup order is named coat, then a coat derived from a palette of at least five entries,
     * then GLACE. A null id skips the lookup because Map.of maps throw on get(null).
     */
    public static Coat coat(String id, int[] pal) {
        Coat c = id == null ? null : COATS.get(id);
        if (c != null) return c;
        if (pal != null && pal.length >= 5) {
            // The tip hue comes from pal[4], or from pal[2] when pal[4] is zero.
            int g = pal[4] != 0 ? pal[4] : pal[2];
            // The five tones run dark to white, so tipColour's tone 3 and tone 4 are the light end
            // and tone 2 is the base hue.
            Mat tip = new Mat("tip", Mat.Kind.EYE, new int[]{Col.shade(g, 0.60f), Col.shade(g, 0.80f), g,
                    Col.mix(g, 0xFFFFFF, 0.60f), 0xFFFFFF});
            return new Coat(Mat.derived("ice", Mat.Kind.HARD, pal[0]), Mat.derived("face", Mat.Kind.HARD, pal[1]),
                    Mat.derived("crystal", Mat.Kind.HARD, pal[2]), tip, pal[3], 0);
        }
        return GLACE;
    }

    private static final int ARMS = 6;

    public FloconVivantV6() { super("flocon_vivant"); bobAmt = 1.2f; lean = 0.18f; joyLift = 1.0f; }

    private Part flake; private Part mouth; private final Part[] arm = new Part[ARMS], tip = new Part[ARMS];
    private Cube core, barH, barV, rod, branch, tipC, mouthC;

    @Override
    protected void define(CompanionModel m) {
        Part root = m.root();
        body = root.child("body", 0, 10, 0);
        head = body.child("head", 0, 0, 0);
        core = head.cube("core", -3, -3, -1.5f, 6, 6, 3);
        barH = head.cube("barH", -4, -2, -1f, 8, 4, 2);
        barV = head.cube("barV", -2, -4, -1f, 4, 8, 2);
        eyeR = eye(head, "eyeR", -2, 2, 1, 2, 1.5f, -2, 1, 0, 0);
        eyeL = eye(head, "eyeL", 1, 2, 1, 2, 1.5f, 1, 1, 0, 0);
        // The mouth is hidden until extras shows it, when happy is above 0.3 or cheer is above
        // 0.1.
        mouth = head.child("mouth", 0, 0, 1.5f).hidden();
        // The mouth part sits at z 1.5, the core's front face, so the 0.05 offset keeps the mouth
        // just in front of it.
        mouthC = mouth.cube("mouth", -1, -1, 0.05f, 2, 1, 0.2f, 0, 1).only(Face.FRONT);
        noCast.add(mouthC);

        flake = body.child("flake", 0, 0, 0);
        for (int i = 0; i < ARMS; i++) {
            // Arm i points at 30 + 60i degrees (30, 90 … 330); pushArm must use the same angle.
            arm[i] = flake.child("arm" + i, 0, 0, 0).rot(0, 0, i * 60 + 30);
            Part bl = arm[i].child("brL" + i, 0, 6, 0).rot(0, 0, -45);
            Part br = arm[i].child("brR" + i, 0, 6, 0).rot(0, 0, 45);
            // The rod runs from y 3 to 9, so the tip sits at its end and the branches sit two
            // thirds along.
            tip[i] = arm[i].child("tip" + i, 0, 9, 0).rot(0, 0, 45);
            // Arm 0 creates the cubes and the other arms share them, so each single fill in
            // paintCoat textures all six arms.
            if (i == 0) {
                rod = arm[i].cube("rod", -0.5f, 3, -0.5f, 1, 6, 1);
                branch = bl.cube("branch", -0.5f, 0, -0.5f, 1, 2, 1).hide(Face.BOTTOM);
                tipC = tip[i].cube("tip", -0.5f, -0.5f, -0.5f, 1, 1, 1);
            } else {
                arm[i].share(rod, -0.5f, 3, -0.5f);
                bl.share(branch, -0.5f, 0, -0.5f);
                tip[i].share(tipC, -0.5f, -0.5f, -0.5f);
            }
            br.share(branch, -0.5f, 0, -0.5f);       // the right branch reuses the left branch's cube
            noCast.add(branch);
        }
        noCast.add(rod);
        noCast.add(tipC);
        Part neckP = head.child("neck", 0, 0, 0);
        gear(neckP, 3, -3.5f, -1.5f, 1.5f, 1, true);
        scarf(neckP, 3, -4, -1.5f, 1.5f);
    }

    @Override public Part headPart() { return head; }

    /** Paints the core, bars, crystal arms, tips, mouth and eyes from the coat. */
    @Override
    protected void paintCoat(Painter p, PixelPainter x, String companionId) {
        Coat c = coat(companionId, p.look.palette());
        boolean glow = p.look.glow();
        // Core: a frost face with a darker border on the front, a star-shaped highlight on the back.
        p.fill(core, t -> {
            // The front is 6×6 texels, and rows or columns 0 and 5 form the darker border.
            if (t.face == Face.FRONT) return x.c(c.face, t, ((t.i == 0 || t.i == 5) || (t.j == 0 || t.j == 5)) ? -1 : 0);
            // Columns 2–3 and both diagonals (i == j, i == 5 − j) are lit to make the star.
            if (t.face == Face.BACK) return x.c(c.ice, t, (t.i == 2 || t.i == 3 || t.i == t.j || t.i == 5 - t.j) ? 1 : 0);
            return x.c(c.ice, t);
        });
        // Bars are shaded darker on the front; arms and branches are crystal with lighter edges.
        p.fill(barH, t -> x.c(c.ice, t, t.face == Face.FRONT ? -1 : 0));
        p.fill(barV, t -> x.c(c.ice, t, t.face == Face.FRONT ? -1 : 0));
        p.fill(rod, t -> x.c(c.crystal, t, t.side() && t.j <= 1 ? 1 : 0));
        p.fill(branch, t -> x.c(c.crystal, t, t.face == Face.TOP ? 1 : 0));
        p.fill(tipC, t -> tipColour(c, t, glow));
        p.fill(mouthC, t -> Col.shade(c.iris, 0.45f));
        // Eye lids in frost, pupils white.
        for (VanillaSpecies.Eye e : new VanillaSpecies.Eye[]{eyeR, eyeL}) {
            p.fill(e.upperCube, t -> x.c(c.face, t));
            p.fill(e.lowerCube, t -> x.c(c.face, t, -1));
            p.fill(e.pupilCube, t -> 0xFFFFFF);
        }
        // Painted eyes on the core's front face.
        java.util.Map<Character, Integer> pal = PixelPainter.pal('D', Col.shade(c.iris, 0.45f),
                'I', c.iris, 'B', c.ice.tone(1));
        // Brow, dark and iris rows are stamped in columns 1 and 4 of the 6-wide front.
        x.stamp(core, Face.FRONT, 0, 0, new String[]{".B..B.", ".D..D.", ".I..I."}, pal);
    }

    /** Tip tint: brightest on the front and top faces; glows when the look glows. */
    private static int tipColour(Coat c, Texel t, boolean glow) {
        boolean outer = t.face == Face.FRONT || t.face == Face.TOP;
        int col = c.tip.tone(outer ? 4 : 3);
        // Glow is written onto the texel itself, in tone 2 at 0.6 alpha.
        if (glow) { t.glow = c.tip.tone(2); t.glowA = 0.6f; }
        return col;
    }

    /**
     * Only named coats give fireflies; palette-derived and unknown ids give 0.
     */
    @Override public int fireflyColor(String companionId) { Coat c = companionId == null ? null : COATS.get(companionId); return c == null ? 0 : c.fireflies; }

    @Override
    protected void extras(Pose p, AnimState s, Mix m) {
        float t = s.time; boolean d = s.detail;
        float up = Rigs.clamp(m.happy + m.cheer, 0, 1);
        // A slow drift of 0.02 rad per tick, plus one full turn per unit of cheer, eased to finish
        // at actionT ≈ 0.83.
        float spin = t * 0.02f + (m.cheer > 0 ? Rigs.ease(Math.min(1, s.actionT * 1.2f)) * 6.2831855f * m.cheer : 0);
        // Sleep slows the spin to 30%.
        p.rotZ(flake, spin * (1 - 0.7f * m.sleep));
        // The body turns once the other way about Y, finishing at actionT ≈ 0.77.
        if (m.cheer > 0) p.rotY(body, -Rigs.ease(Math.min(1, s.actionT * 1.3f)) * 6.2831855f * m.cheer);

        for (int i = 0; i < ARMS; i++) {
            // Index i offsets each arm's wobble phase; awake drives it to zero in sleep.
            p.rotX(arm[i], (Rigs.sin(t * 0.08f + i) * 0.06f + s.spring[3] * 0.15f) * m.awake);
            // Fully happy gives 0.9, fully asleep −0.6, and both together 0.3.
            float out = 0.9f * up - 0.6f * m.sleep;          // negative when asleep: the arms fold in
            p.move(tip[i], 0, out * 0.4f, 0);                // arms spread/reach when happy, fold when asleep
            // Tips twinkle at random; when happy a ripple runs around the ring.
            float blink = d ? Rigs.pulse(t, s.seed, 30 + i, 70, 10) : 0;
            // The phase step is π/3, matching the 60° arm spacing, so the crest travels round the
            // ring; max(0, …) keeps only the positive half.
            float wave = Math.max(0, Rigs.sin(t * 0.35f - i * 1.0471976f)) * up;
            p.rotZ(tip[i], (blink + wave) * 1.6f * m.awake);
            pushArm(p, arm[i], i, out);
        }
        p.show(mouth, m.happy > 0.3f || m.cheer > 0.1f);
    }

    /** Radial displacement for an arm pivoted at the hub. */
    private static void pushArm(Pose p, Part a, int i, float out) {
        // Rotating +Y by ang gives (−sin, cos), so arms move along their own axis. For arm 0 at
        // out 0.9 that is (−0.45, 0.78).
        float ang = (float) Math.toRadians(i * 60 + 30);
        p.move(a, -Rigs.sin(ang) * out, Rigs.cos(ang) * out, 0);
    }

    @Override public float height() { return 20; }
    @Override public float radius() { return 7; }
}

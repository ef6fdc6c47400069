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

/** Petite Lanterne — a little hooded floater holding a lantern.
 *  One build; three coats — mint verte, amber, and the Ames (pale, with flame wisps on the hem and fireflies). */
public final class PetiteLanterneV6 extends FloaterV6 {

    /**
     * eye and fireflies are packed RGB colours. A fireflies value of 0 means the coat has none.
     */
    public record Coat(Mat sheet, Mat hem, Mat metal, Mat flame, int eye, boolean wisps, int fireflies) {}

    /** Verte — the base coat: mint sheet, iron case, soul-green flame. */
    public static final Coat VERTE = new Coat(
            Mat.cloth("lanternMint", 0x86A89C, 0xA8CCBE, 0xC4E4D6, 0xDDF4EA, 0xF6FFFA),
            Mat.cloth("lanternMintHem", 0x4A8070, 0x62A08C, 0x7ABAA4, 0x8ACCB4, 0xB0E2CE),
            Mat.metal("lanternIron", 0x1A181C, 0x2A282C, 0x3A383A, 0x4A4846, 0x6E6A66),
            new Mat("soulGreen", Mat.Kind.EYE, new int[] {0x16804A, 0x26B866, 0x4CFF8E, 0xA8FFC8, 0xF0FFF4}),
            0x2A4A44, false, 0);

    /** Ambre — cream cloth, copper case, amber flame. */
    public static final Coat AMBRE = new Coat(
            Mat.cloth("lanternCream", 0xAE9E88, 0xCEC0A8, 0xE4DAC4, 0xF6EEDC, 0xFFFBF2),
            Mat.cloth("lanternAmberHem", 0x9A7A56, 0xBC9A72, 0xD6B48A, 0xE8C8A0, 0xF6E0C0),
            Mat.metal("lanternCopper", 0x4A2414, 0x72381E, 0x98522A, 0xB8693A, 0xDA9058),
            new Mat("amberFlame", Mat.Kind.EYE, new int[] {0xA83E08, 0xE06A14, 0xFFA030, 0xFFD070, 0xFFF4D0}),
            0x5A3A20, false, 0);

    /** Ames — pale cloth, dark iron, cold blue flame, flame wisps on the hem sides, and fireflies. */
    public static final Coat AMES = new Coat(
            Mat.cloth("lanternMist", 0x7898AA, 0x9CBACA, 0xB6D4E0, 0xC8E8F0, 0xEAF8FC),
            Mat.cloth("cryptMist", 0x3A5A7E, 0x4C7098, 0x5E86AE, 0x6A9AC0, 0x94BCDA),
            Mat.metal("cryptIron", 0x0C0E16, 0x161A26, 0x202636, 0x2A3040, 0x464E68),
            new Mat("soulBlue", Mat.Kind.EYE, new int[] {0x1A4AA0, 0x2A78E0, 0x40B0FF, 0x9ADCFF, 0xEAF8FF}),
            0x1A2A50, true, 0x40B0FF);

    /**
     * Ids not listed here get a coat derived from the look's palette.
     */
    public static final Map<String, Coat> COATS = Map.of(
            "petite_lanterne", VERTE, "petite_lanterne_ambre", AMBRE, "petite_lanterne_ame", AMES);

    /** The family coat for the id; otherwise a coat derived from the palette
     *  (sheet, metal, hem, eye, flame), or Verte when there is none. */
    public static Coat coat(String id, int[] pal) {
        // Map.of maps throw on a null key, even in get, so a null id skips the lookup and goes to
        // the palette.
        Coat c = id == null ? null : COATS.get(id);
        if (c != null) return c;
        // Fewer than five entries cannot fill every slot, so the base coat is used.
        if (pal == null || pal.length < 5) return VERTE;
        // A flame slot of 0 means no flame colour was given, so the Verte soul-green is used.
        int fl = pal[4] != 0 ? pal[4] : 0x4CFF8E;
        Mat flame = new Mat("flame", Mat.Kind.EYE,
                new int[] {Col.shade(fl, 0.50f), Col.shade(fl, 0.75f), fl, Col.mix(fl, 0xFFFFFF, 0.5f), Col.mix(fl, 0xFFFFFF, 0.88f)});
        // Palette order is sheet 0, metal 1, hem 2, eye 3, flame 4. Derived coats never get wisps
        // or fireflies.
        return new Coat(Mat.derived("sheet", Mat.Kind.CLOTH, pal[0]), Mat.derived("hem", Mat.Kind.CLOTH, pal[2]),
                Mat.derived("metal", Mat.Kind.METAL, pal[1]), flame, pal[3], false, 0);
    }

    private Part mouth, lantern, tip1, tip2;
    private Cube drape, mouthC, hemFB, hemLR, armC, tip1C, tip2C;
    private Cube link, cap, cage;
    private Cube[] hood;

    public PetiteLanterneV6() {
        super("petite_lanterne");
        armRest = rad(-14);    // lantern arm swings out to hold the lamp
        armJoy = 1.2f;     // lifts the lantern in delight
        chainCalm = 0.09f; chainJoy = 0.18f;
    }

    @Override
    protected void define(CompanionModel m) {
        Part root = m.root();
        // Body: the hood is the head — a dome over the drape
        body = root.child("body", 0, 3.5f, 0);
        head = body.child("head", 0, 0, 0);
        drape = head.cube("drape", -4, 0, -3.5f, 8, 7, 7).hide(Face.TOP);
        hood = dome(head, "hood", -4, 7, -4, 8, 8, new float[] {2, 1, 1, 1}, 0, -0.5f);
        tip1 = head.child("tip1", 0, 11.5f, -1).rot(-78, 0, 0);           // hood tip, bent over
        tip1C = tip1.cube("tip1", -1, 0, -1, 2, 3, 2).hide(Face.BOTTOM);
        tip2 = tip1.child("tip2", 0, 2.5f, 0).rot(-45, 0, 0);
        tip2C = tip2.cube("tip2", -0.5f, 0, -0.5f, 1, 2, 1).hide(Face.BOTTOM);
        eyeR = eye(head, "eyeR", -3, 6, 2, 2, 3.5f, -2, 5f, -1, 0);
        eyeL = eye(head, "eyeL", 1, 6, 2, 2, 3.5f, 1, 5f, 0, 1);
        mouth = head.child("mouth", 0, 0, 3.5f).hidden();
        mouthC = mouth.cube("mouth", -1, 2, 0.05f, 2, 1, 0.2f, 0, 1).only(Face.FRONT); noCast.add(mouthC);
        // Hem: four panels around the drape, each its own chain
        Part hemF = body.child("hemF", 0, 0.5f, 3.5f);
        hemFB = hemF.cube("hemFB", -4, -3.5f, 0, 8, 4, 1);
        Part hemB = body.child("hemB", 0, 0.5f, -3.5f).rot(0, 180, 0);
        // paintCoat fills only hemFB and hemLR. The back and right panels are attached to those
        // cubes through share.
        hemB.share(hemFB, -4, -3.5f, 0);
        Part hemL = body.child("hemL", 4, 0.5f, 0).rot(0, 90, 0);
        hemLR = hemL.cube("hemLR", -3.5f, -3.5f, -0.5f, 7, 4, 1);
        Part hemR = body.child("hemR", -4, 0.5f, 0).rot(0, -90, 0);
        hemR.share(hemLR, -3.5f, -3.5f, -0.5f);
        chains = new Part[][] {{hemF}, {hemB}, {hemL}, {hemR}};
        // Entries follow the order of chains: front, back, left, right.
        chainTrail = new float[] {1f, -0.4f, 0f, 0f};
        // Tiny arms held forward for the lantern
        armR = body.child("armR", -4, 3.5f, 0.5f);
        armC = armR.cube("arm", -2, -1, -1, 2, 2, 2).hide(Face.LEFT);
        armL = body.child("armL", 4, 3.5f, 0.5f); armL.mirror(armC, 0, -1, -1);
        // The lantern hangs from the right arm: link, cap and cage
        lantern = armR.child("lantern", -1, -1, 0);
        link = lantern.cube("link", -0.5f, -1, -0.5f, 1, 1, 1);
        cap = lantern.cube("cap", -1, -2, -1, 2, 1, 2);
        cage = lantern.cube("cage", -2, -6, -2, 4, 4, 4);
        noCast.add(link); noCast.add(cap); noCast.add(cage);
        // Neck gear + scarf
        Part neckP = head.child("neck", 0, 0, 0);
        gear(neckP, 4, 0.5f, -3.5f, 3.5f, 1, true);
        scarf(neckP, 4, 0, -3.5f, 3.5f);
    }

    @Override public Part headPart() { return head; }
    @Override public float height() { return 17f; }
    @Override public float radius() { return 5f; }

    @Override
    protected void paintCoat(Painter p, PixelPainter x, String companionId) {
        Coat c = coat(companionId, p.look.palette()); Mat sh = c.sheet;
        boolean glow = p.look.glow();
        // Drape: sheet cloth, darker underside and darker bottom row on the sides
        p.fill(drape, t -> t.face == Face.BOTTOM ? x.c(sh, t, -2) : t.j == 0 && t.side() ? x.c(sh, t, -1) : x.c(sh, t));
        for (Cube h : hood) p.fill(h, t -> x.dome(sh, t, hood));
        p.fill(tip1C, t -> x.c(sh, t));
        p.fill(tip2C, t -> x.c(sh, t, t.face == Face.TOP ? 1 : 0));
        p.fill(hemFB, t -> hemC(x, c, t, glow));
        p.fill(hemLR, t -> hemC(x, c, t, glow));
        p.fill(armC, t -> x.c(sh, t));
        p.fill(mouthC, t -> 0x1E1A24);
        for (VanillaSpecies.Eye e : new VanillaSpecies.Eye[] {eyeR, eyeL}) {
            p.fill(e.upperCube, t -> x.c(sh, t));
            p.fill(e.lowerCube, t -> x.c(sh, t, -1));
            p.fill(e.pupilCube, t -> 0xF6FAFF);
        }
        // The iris is the eye colour pulled 35% toward the flame's middle tone.
        int iris = Col.mix(c.eye, c.flame.tone(2), 0.35f);
        Map<Character, Integer> pal = PixelPainter.pal('E', c.eye, 'I', iris, 'S', sh.tone(1));
        // Each pattern row is 8 texels, the width of the drape's front face.
        x.stamp(drape, Face.FRONT, 0, 0, new String[] {".SS..SS.", ".EE..EE.", ".IE..EI."}, pal);
        // Lantern: metal link and cap, the cage with flame-lit panes
        p.fill(link, t -> x.c(c.metal, t, -1));
        p.fill(cap, t -> x.c(c.metal, t, t.face == Face.TOP ? 1 : 0));
        p.fill(cage, t -> cageC(x, c, t, glow));
    }

    /** Hem texel: ragged edge, sheet on the upper rows, hem cloth below, and flame-coloured wisps on the
     *  sides of coats that have them. */
    private static int hemC(PixelPainter x, Coat c, Texel t, boolean glow) {
        x.jag(t, 2);
        // Back faces always take the darkest hem shade and never carry wisps.
        if (t.face == Face.BACK) return x.c(c.hem, t, -2);
        if (t.j >= 2) {
            // Wisps fall on scattered texels of the lower rows. For example, i=1, j=3 gives
            // 5+9=14, which is divisible by 7, so that texel is a wisp. The cell i=4, j=2 gives
            // 26, so it is not.
            if (c.wisps && t.side() && (t.i * 5 + t.j * 3) % 7 == 0) {
                if (glow) { t.glow = c.flame.tone(3); t.glowA = 0.70f; }
                return c.flame.tone(3);
            }
            return x.c(c.hem, t, t.j >= 3 ? -1 : 0);
        }
        return x.c(c.sheet, t, t.j == 1 ? -1 : 0);
    }

    /** Lantern cage: metal frame, flame-coloured panes on the sides. */
    private static int cageC(PixelPainter x, Coat c, Texel t, boolean glow) {
        if (!t.side()) return x.c(c.metal, t, t.face == Face.TOP ? 0 : -1);
        // The 4-wide cage leaves columns 0 and 3 and the top row j=3 as frame. That makes each
        // pane 2 texels wide and 3 tall.
        boolean pane = t.i >= 1 && t.i <= 2 && t.j <= 2;
        if (!pane) return x.c(c.metal, t, t.j == 3 ? -1 : 0);
        // The top pane row is the brightest, at tone 4, fading to tone 2 at the bottom.
        int tone = t.j == 2 ? 4 : t.j == 1 ? 3 : 2;
        int col = c.flame.tone(tone);
        if (glow) { t.glow = col; t.glowA = t.j == 2 ? 0.90f : 0.70f; }   // light through the glass
        return col;
    }

    /** Firefly colour of a family coat; 0 when it has none. */
    @Override public int fireflyColor(String companionId) { Coat c = companionId == null ? null : COATS.get(companionId); return c == null ? 0 : c.fireflies; }

    @Override
    protected void extras(Pose p, AnimState s, Mix m) {
        float t = s.time;
        // happy plus cheer can exceed 1, so the lift is clamped to keep the poses below in range.
        float up = Rigs.clamp(m.happy + m.cheer, 0f, 1f);
        // Lantern arm and the lamp swinging on its link (cancelling the arm and body rotation)
        p.rotX(armR, -0.55f * m.awake - 0.5f * up - 0.9f * m.cheer + 0.4f * m.sleep);
        int a = armR.index, b = body.index;
        float swing = Rigs.sin(t * 0.11f) * 0.16f * m.awake + Rigs.sin(t * 0.37f) * 0.22f * up + 0.35f * m.drift + s.spring[3] * 0.4f;
        // The arm angle set just above is read back here, so that rotation must stay before this
        // line. Subtracting the arm and body angles keeps the lamp hanging level, and only the
        // swing tips it.
        p.rotX(lantern, -p.rx[a] - p.rx[b] + swing);
        p.rotZ(lantern, -p.rz[a] - p.rz[b] + Rigs.sin(t * 0.09f + 1f) * 0.1f * m.awake + s.spring[0] * 0.3f);
        float bounce = Rigs.sin(t * 0.42f) * 0.25f * up;
        p.rotX(tip1, 0.50f * up + bounce - s.spring[2] * 0.4f + s.spring[3] * 0.3f + 0.3f * m.drift + 0.35f * m.sleep);
        p.rotX(tip2, 0.30f * up + bounce * 0.8f - s.spring[2] * 0.3f);
        p.rotZ(tip1, Rigs.sin(t * 0.07f) * 0.08f * m.awake + s.spring[0] * 0.25f);
        // Without detail, cur is 0, so only happy or cheer can show the mouth.
        int cur = s.detail ? s.current() : 0;
        p.show(mouth, m.happy > 0.3f || m.cheer > 0.1f || cur == 18 || cur == 25);
    }
}

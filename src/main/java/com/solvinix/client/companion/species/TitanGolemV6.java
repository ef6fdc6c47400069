/*
 * Builds and paints a large stone golem companion on top of BipedV6. The constructor tunes
 * inherited motion settings, define builds the part and cube tree, paintCoat colours those cubes
 * texel by texel from a Coat, and extras layers per-frame motion onto the pose. Cube and part
 * fields assigned during define are read later by the paint methods and extras, so define must run
 * first. Flower and crystal cubes are built for every coat, and the coat's style decides at paint
 * time which set is made transparent.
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

/** Titan Golem with Mousse, Cristal and Céleste coats. */
public final class TitanGolemV6 extends BipedV6 {

    /**
     * stone, moss and deco are the three materials; eye is the colour used for every glow; style
     * is one of the constants below; fireflies is what fireflyColor reports, and Mousse's 0
     * matches the value given for ids without a preset.
     */
    public record Coat(Mat stone, Mat moss, Mat deco, int eye, int style, int fireflies) {}

    /**
     * paintDeco only tests for FLOWERS, so CRYSTALS and STARS both show crystals; STARS also
     * paints a star pattern on the top face of the highest hunch tier.
     */
    public static final int FLOWERS = 0, CRYSTALS = 1, STARS = 2;

    public static final Coat MOUSSE = new Coat(
            Mat.hard(  "tgStone", 0x3E3C3A, 0x5A5854, 0x76746E, 0x8E8C84, 0xAAA8A0),
            Mat.fur( "tgMoss", 0x1E3A16, 0x2E5622, 0x447A2E, 0x5E9E3E, 0x80BC56),
            Mat.cloth( "tgFlower", 0x9A3A6A, 0xC85A92, 0xE87AB2, 0xFF9AD0, 0xFFCCE8),
            0x3ADFA0, FLOWERS, 0);

    public static final Coat CRISTAL = new Coat(
            Mat.hard(  "tgDusk", 0x22202E, 0x34304A, 0x464060, 0x5A5470, 0x766E8E),
            Mat.fur( "tgLavMoss", 0x3A2E6A, 0x504290, 0x6A5CAE, 0x8A7AC8, 0xAEA0E2),
            Mat.hard( "tgAmethyst", 0x5E2690, 0x8644C0, 0xA868E2, 0xC888FF, 0xEACCFF),
            0xE8A8FF, CRYSTALS, 0xD898FF);

    public static final Coat CELESTE = new Coat(
            Mat.hard(  "tgStarStone", 0x7A6A4E, 0x9E8C6A, 0xBCAA84, 0xD8C8A0, 0xF0E4C4),
            Mat.fur( "tgTealMoss", 0x16483A, 0x226652, 0x34866C, 0x4AA88A, 0x70C8A8),
            Mat.hard( "tgSkyCrystal", 0x2A6E96, 0x4AA0C6, 0x6CC8E8, 0x9AF0FF, 0xDCFCFF),
            0x60D8FF, STARS, 0x58D8FF);

    /** Variant lookup from companion id (e.g. {@code titan_golem_cristal}). */
    public static final java.util.Map<String, Coat> COATS = java.util.Map.of(
            "titan_golem_mousse", MOUSSE,
            "titan_golem_cristal", CRISTAL,
            "titan_golem_celeste", CELESTE);

    /**
     * Resolution order is exact preset id, then a palette of at least four entries (stone, moss,
     * deco, eye in indexes 0 to 3; extra entries ignored, always FLOWERS with no fireflies), then
     * MOUSSE. The null test matters because a Map.of map throws on get(null).
     */
    public static Coat coat(String id, int[] palette) {
        Coat c = id == null ? null : COATS.get(id);
        if (c != null) return c;
        if (palette != null && palette.length >= 4) return new Coat(
                Mat.derived("stone", Mat.Kind.HARD, palette[0]),
                Mat.derived("moss", Mat.Kind.FUR, palette[1]),
                Mat.derived("deco", Mat.Kind.CLOTH, palette[2]),
                palette[3], FLOWERS, 0);
        return MOUSSE;
    }

    /**
     * Kept as fields so paintCoat and extras can reach them: coreP is scaled for the gem pulse,
     * decoP swayed, the hands tilted.
     */
    private Part coreP, handR, handL, decoP;
    private Cube pelvis, torso, plate, gem, neckC, skull, brow, nose, jawC;
    private Cube pad, padTop, upperArm, foreArm, fist, knuckle, elbow;
    private Cube thigh, shin, foot;
    private Cube vine, stem, bloom, crystal, crystalS;
    private Cube[] hunch, cap;

    /**
     * rad converts degrees, so joyArms is 150° and armRest 4°.
     */
    public TitanGolemV6() {
        super("titan_golem");
        legSwing = 0.38f; armSwing = 0.35f;
        waddle = 0.05f; bobAmt = 1.6f;
        joyHop = 1.5f; cheerHop = 3.0f;
        sitDrop = 20f; joyArms = rad(150f); armRest = rad(4f);
    }

    /**
     * Order matters: defineTrunk creates body and chest for the rest to hang on, and defineDeco
     * needs armR, armL and head to exist already.
     */
    @Override protected void define(CompanionModel m) {
        Part root = m.root();
        defineTrunk(root);
        defineHead();
        defineArms();
        defineLegs();
        defineDeco();
    }

    private void defineTrunk(Part root) {
        // The leg chain below ends exactly on the root: 34 - 6 (legR) - 14 (shinR) - 10 (footR) -
        // 4 (foot depth) = 0, so the soles sit at y 0.
        body = root.child("body", 0, 34, 0);
        pelvis = body.cube("pelvis", -16, -6, -10, 32, 12, 20);

        chest = body.child("chest", 0, 6, 0);
        torso = chest.cube("torso", -22, 0, -13, 44, 34, 26);
        // The torso's front face is at z = -13 + 26 = 13, so the plate and the gem core sit flush
        // on it and their buried BACK faces are hidden.
        plate = chest.cube("plate", -14, 2, 13, 28, 12, 2).hide(Face.BACK);
        coreP = chest.child("core", 0, 22, 13);
        gem = coreP.cube("gem", -3, -3, 0, 6, 6, 2).hide(Face.BACK);

        // The dome starts at y 34, the torso's top, so its lowest tier hides the BOTTOM face that
        // rests on the torso.
        hunch = VanillaSpecies.dome(chest, "hunch", -21, 34, -12, 42, 24, new float[]{4, 3, 3, 2}, 0, -0.5f);
        hunch[0].hide(Face.BOTTOM);
    }

    private void defineHead() {
        neck = chest.child("neck", 0, 29, 9);
        neckC = neck.cube("neck", -8, -2, -6, 16, 8, 12);
        gear(neck, 8, 0, -6, 6, 2, true);

        head = neck.child("head", 0, 4, 4);
        // Brow and nose begin at z 10, the skull's front face (-8 + 18), so their touching BACK
        // faces are hidden.
        skull = head.cube("skull", -11, 0, -8, 22, 20, 18);
        brow = head.cube("brow", -12, 12, 10, 24, 4, 3).hide(Face.BACK);
        nose = head.cube("nose", -2, 4, 10, 4, 7, 3).hide(Face.BACK);

        // jaw is an inherited part; extras opens it through the returned jaw value.
        jaw = head.child("jaw", 0, 1, -2);
        jawC = jaw.cube("jaw", -9, -4, 0, 18, 5, 13);

        // The cap starts at y 19, one unit inside the 20-high skull, and stacks four tiers whose
        // heights add to 8.
        cap = mound(head, "cap", -12, 19, -9, 24, 20, new float[]{3, 2, 2, 1}, new int[]{0, 2, 4, 7}, new int[]{0, 2, 4, 6}, new int[]{0, 2, 5, 8});
        eyeR = eye(head, "eyeR", -8, 11, 2, 2, 10, -7, 10, -1, 0);
        eyeL = eye(head, "eyeL", 6, 11, 2, 2, 10, 6, 10, 0, 1);
    }

    /**
     * Passes every argument through unchanged to the helper in MammouthV6.
     */
    private static Cube[] mound(Part part, String prefix, float x, float y, float z, float w, float d, float[] heights, int[] ix, int[] izb, int[] izf) {
        return MammouthV6.mound(part, prefix, x, y, z, w, d, heights, ix, izb, izf);
    }

    private void defineArms() {
        // The arm hangs down from its pivot: upperArm spans y -28 to -8 and foreR pivots at -26,
        // two units inside it. The pad's outer edge at x -26 - 9 = -35 is what radius() has to
        // cover.
        armR = chest.child("armR", -26, 30, 0);
        pad = armR.cube("pad", -9, -8, -12, 18, 14, 24);
        padTop = armR.cube("padTop", -7, 6, -9, 14, 3, 18).hide(Face.BOTTOM);
        upperArm = armR.cube("upperArm", -7, -28, -8, 14, 20, 16).hide(Face.TOP);

        foreR = armR.child("foreR", 0, -26, 0);
        foreArm = foreR.cube("foreArm", -9, -22, -10, 18, 22, 20);
        // The elbow plate spans z -12 to -10 and touches the forearm's -10 face, which is its
        // FRONT (+z) face, so that face is hidden.
        elbow = foreR.child("elbowR", 0, 0, 0).detail(0.5f)
                .cube("elbow", -6, -6, -12, 12, 8, 2).hide(Face.FRONT);

        handR = foreR.child("handR", 0, -22, 0);
        fist = handR.cube("fist", -8, -10, -9, 16, 10, 18).hide(Face.TOP);
        knuckle = handR.child("knucklesR", 0, 0, 0).detail(0.5f)
                .cube("knuckle", -7, -9, 9, 14, 4, 2).hide(Face.BACK);

        armL = chest.child("armL", 26, 30, 0);
        // The left limb reuses the right-side cubes through mirror at the same local offsets; hide
        // is called again because face hiding applies to each placement.
        armL.mirror(pad, -9, -8, -12);
        armL.mirror(padTop, -7, 6, -9).hide(Face.BOTTOM);
        armL.mirror(upperArm, -7, -28, -8).hide(Face.TOP);
        foreL = armL.child("foreL", 0, -26, 0);
        foreL.mirror(foreArm, -9, -22, -10);
        foreL.child("elbowL", 0, 0, 0).detail(0.5f).mirror(elbow, -6, -6, -12).hide(Face.FRONT);
        handL = foreL.child("handL", 0, -22, 0);
        handL.mirror(fist, -8, -10, -9).hide(Face.TOP);
        handL.child("knucklesL", 0, 0, 0).detail(0.5f).mirror(knuckle, -7, -9, 9).hide(Face.BACK);
    }

    private void defineLegs() {
        legR = body.child("legR", -10, -6, 0);
        thigh = legR.cube("thigh", -8, -14, -9, 16, 16, 18).hide(Face.TOP);
        shinR = legR.child("shinR", 0, -14, 0);
        // Both ends of the shin are covered by thigh and foot, so TOP and BOTTOM are hidden.
        shin = shinR.cube("shin", -7, -10, -8, 14, 10, 16).hide(Face.TOP, Face.BOTTOM);
        footR = shinR.child("footR", 0, -10, 0);
        foot = footR.cube("foot", -9, -4, -9, 18, 4, 22);

        legL = body.child("legL", 10, -6, 0);
        legL.mirror(thigh, -8, -14, -9).hide(Face.TOP);
        shinL = legL.child("shinL", 0, -14, 0);
        shinL.mirror(shin, -7, -10, -8).hide(Face.TOP, Face.BOTTOM);
        footL = shinL.child("footL", 0, -10, 0);
        footL.mirror(foot, -9, -4, -9);
    }

    private void defineDeco() {
        // Two vines hang from the arms and two from the chest's back at y 36, z -12; the array
        // goes to the inherited danglers. vines[2] uses share rather than mirror because it is on
        // the same side as vines[0].
        Part[] vines = new Part[4];
        float[][] vp = {{-8, -12}, {8, -12}};
        for (int s = 0; s < 2; s++) {
            Part arm = s == 0 ? armR : armL;
            vines[s] = arm.child(s == 0 ? "vineR" : "vineL", s == 0 ? -9.5f : 9.5f, 4, 6).detail(0.5f);
            vines[s + 2] = chest.child(s == 0 ? "vineBR" : "vineBL", vp[s][0], 36, vp[s][1]).detail(0.5f).rot(0, 0, 0);
        }
        vine = vines[0].cube("vine", -1, -16, -1, 2, 16, 2).hide(Face.TOP);
        vines[1].mirror(vine, -1, -16, -1).hide(Face.TOP);
        vines[2].share(vine, -1, -16, -1).hide(Face.TOP);
        vines[3].mirror(vine, -1, -16, -1).hide(Face.TOP);
        danglers = vines;

        // Grouping the chest-top decorations under one part lets extras sway them all with a
        // single rotZ.
        decoP = chest.child("deco", 0, 0, 0).detail(0.5f);

        // The first flower defines the stem and bloom cubes, and every other flower reuses them
        // through share. That is why a single fill per cube in paintDeco colours all of them.
        Part f0 = decoP.child("flower0", -10, 44, -4);
        stem = f0.cube("stem", -0.5f, 0, -0.5f, 1, 4, 1);
        bloom = f0.cube("bloom", -2.5f, 4, -2.5f, 5, 2, 5);
        float[][] fp = {{9, 44, -6}, {2, 45, -8}, {-4, 43, 2}};
        for (int i = 0; i < fp.length; i++) {
            // Each copy turns i * 40° in yaw and tilts ±8° alternately, e.g. i = 1 gives yaw 40
            // and tilt -8.
            Part f = decoP.child("flower" + (i + 1), fp[i][0], fp[i][1], fp[i][2]).rot(0, i * 40, (i % 2 == 0 ? 8 : -8));
            f.share(stem, -0.5f, 0, -0.5f);
            f.share(bloom, -2.5f, 4, -2.5f);
        }
        for (int s = 0; s < 2; s++) {
            Part f = (s == 0 ? armR : armL).child(s == 0 ? "flowerR" : "flowerL", s == 0 ? -2 : 2, 9, 4).detail(0.5f);
            f.share(stem, -0.5f, 0, -0.5f);
            f.share(bloom, -2.5f, 4, -2.5f);
        }
        Part fh = head.child("flowerH", 4, 26, -2).detail(0.5f).rot(0, 0, -10);
        fh.share(stem, -0.5f, 0, -0.5f); fh.share(bloom, -2.5f, 4, -2.5f);

        Part c0 = decoP.child("crystal0", -9, 40, -4).rot(-10, 0, 18);
        crystal = c0.cube("crystal", -2, 0, -2, 4, 14, 4);
        crystalS = c0.child("crystal0s", 2, 0, 1).rot(0, 0, -34).cube("crystalS", -1.5f, 0, -1.5f, 3, 8, 3);
        // Each row is x, y, z, x tilt and z tilt; yaw is i * 50°. Every crystal gets a smaller
        // shard on a child turned -34° about z.
        float[][] cp = {{9, 40, -5, -8, -20}, {1, 43, -8, -22, 6}, {-3, 40, 4, 14, 10}};
        for (int i = 0; i < cp.length; i++) {
            Part c = decoP.child("crystal" + (i + 1), cp[i][0], cp[i][1], cp[i][2]).rot(cp[i][3], i * 50, cp[i][4]);
            c.share(crystal, -2, 0, -2);
            c.child("crystal" + (i + 1) + "s", 2, 0, 1).rot(0, 0, -34).share(crystalS, -1.5f, 0, -1.5f);
        }
        for (int s = 0; s < 2; s++) {
            Part c = (s == 0 ? armR : armL).child(s == 0 ? "crystalR" : "crystalL", s == 0 ? -3 : 3, 7, -2).detail(0.5f)
                    .rot(-6, 0, s == 0 ? 22 : -22);
            c.share(crystal, -2, 0, -2);
            c.child(s == 0 ? "crystalRs" : "crystalLs", 2, 0, 1).rot(0, 0, -34).share(crystalS, -1.5f, 0, -1.5f);
        }
        // The head crystal gets no side shard.
        Part ch = head.child("crystalH", -4, 24, -3).detail(0.5f).rot(-8, 0, 14);
        ch.share(crystal, -2, 0, -2);
    }

    @Override protected void paintCoat(Painter p, PixelPainter x, String companionId) {
        // The look's palette only matters when the id has no preset.
        Coat c = coat(companionId, p.look.palette());
        paintBody(p, x, c);
        paintHead(p, x, c);
        paintDeco(p, x, c);
    }

    private void paintBody(Painter p, PixelPainter x, Coat c) {
        Mat st = c.stone;
        Mat ms = c.moss;

        p.fill(pelvis, t -> brick(x, st, t, -1));
        p.fill(torso, t -> t.face == Face.TOP ? moss(x, ms, t) : brick(x, st, t, 0));
        // On the front, rows where j % 4 == 3 (3, 7, 11) use shift -1, which gives horizontal
        // bands.
        p.fill(plate, t -> brick(x, st, t, t.face == Face.FRONT && t.j % 4 == 3 ? -1 : 0));

        p.fill(gem, t -> {
            t.glow = c.eye; t.glowA = t.face == Face.FRONT ? 0.95f : 0.70f;
            // Marks the six front texels with i + j <= 2 as a bright top-left highlight.
            boolean hi = t.face == Face.FRONT && t.i <= 2 && t.j <= 2 && t.i + t.j <= 2;
            return hi ? Col.mix(c.eye, 0xFFFFFF, 0.6f) : (t.face == Face.FRONT ? c.eye : Col.shade(c.eye, 0.75f));
        });

        int rec = Col.shade(st.tone(0), 0.70f);
        Map<Character, Integer> rp = PixelPainter.pal('r', rec);
        // A 9 by 9 outline placed at column 18, row 8 on the 44-wide front covers columns 18 to
        // 26, framing the point (22, 12) where veins starts.
        x.stamp(torso, Face.FRONT, 18, 8, new String[]{
                "rrrrrrrrr", "r.......r", "r.......r", "r.......r", "r.......r", "r.......r", "r.......r", "r.......r", "rrrrrrrrr"}, rp);
        veins(x, c, torso, 22, 12);

        for (int i = 0; i < hunch.length; i++) {
            // k is copied into a final so the lambda can capture it.
            final int k = i;
            p.fill(hunch[i], t -> {
                if (t.face == Face.TOP) return c.style == STARS && k == hunch.length - 1 ? stars(x, c, t) : moss(x, ms, t);
                // Side rows below 1 + k get jagged moss, so higher tiers carry more moss: tier 0
                // one row, tier 3 four rows.
                if (t.side() && t.j < 1 + k) { x.jag(t, 0); return x.c(ms, t, -1); }
                return x.dome(st, t, hunch);
            });
        }

        p.fill(neckC, t -> brick(x, st, t, -1));
        p.fill(pad, t -> {
            if (t.face == Face.TOP) return moss(x, ms, t);
            if (t.side() && t.j < 3) return mossDrip(x, ms, st, t);
            return brick(x, st, t, 0);
        });
        p.fill(padTop, t -> moss(x, ms, t));
        p.fill(upperArm, t -> brick(x, st, t, -1));
        p.fill(foreArm, t -> brick(x, st, t, 0));
        p.fill(elbow, t -> x.c(st, t, 1));
        p.fill(fist, t -> brick(x, st, t, t.face == Face.BOTTOM ? -1 : 0));
        p.fill(knuckle, t -> {
            // The 14 by 4 mask matches the knuckle face, and its underscore columns split it into
            // four ridges.
            x.keepXY(t, PixelPainter.mask("###_###_###_##", "###_###_###_##", "###_###_###_##", "###_###_###_##"));
            return x.c(st, t, 1);
        });

        p.fill(thigh, t -> brick(x, st, t, 0));
        p.fill(shin, t -> brick(x, st, t, -1));
        p.fill(foot, t -> brick(x, st, t, t.face == Face.TOP ? 0 : -1));
        // Toe grooves at columns 2, 7 and 12 across the two top rows of the foot front.
        x.stamp(foot, Face.FRONT, 0, 0, new String[]{"..d....d....d....", "..d....d....d...."}, PixelPainter.pal('d', st.tone(0)));
    }

    private void paintHead(Painter p, PixelPainter x, Coat c) {
        Mat st = c.stone;
        Mat ms = c.moss;

        p.fill(skull, t -> t.face == Face.TOP ? moss(x, ms, t) : brick(x, st, t, 0));
        p.fill(brow, t -> t.face == Face.BOTTOM ? st.tone(0) : x.c(st, t, t.face == Face.TOP ? 1 : 0));
        p.fill(nose, t -> x.c(st, t, t.face == Face.BOTTOM ? -1 : 0));
        p.fill(jawC, t -> x.c(st, t, t.face == Face.TOP ? -2 : -1));

        for (int i = 0; i < cap.length; i++) {
            p.fill(cap[i], t -> {
                if (t.face == Face.TOP || t.face == Face.BOTTOM) return moss(x, ms, t);
                x.jag(t, 1);
                return x.dome(ms, t, cap);
            });
        }

        for (VanillaSpecies.Eye e : new VanillaSpecies.Eye[]{eyeR, eyeL}) {
            // fh can be fractional, so its ceiling minus one is the last texel row; that row gets
            // the darkest tone as a lid line.
            p.fill(e.upperCube, t -> t.face == Face.FRONT && t.j == (int) Math.ceil(t.fh) - 1 ? st.tone(0) : x.c(st, t));
            p.fill(e.lowerCube, t -> x.c(st, t));
            p.fill(e.pupilCube, t -> {
                t.glow = c.eye; t.glowA = 1f;
                return Col.mix(c.eye, 0xFFFFFF, 0.55f);
            });
        }

        // Two 4 by 4 sockets at columns 2 and 16, row 8. The glow points below fall on the E row
        // (9) and e row (10) of each stamp, with the brighter alpha on row 9.
        Map<Character, Integer> ey = PixelPainter.pal('d', Col.shade(st.tone(0), 0.6f), 'E', c.eye, 'e', Col.shade(c.eye, 0.7f));
        String[] sr = {"dddd", "dEEd", "deed", ".dd."};
        x.stamp(skull, Face.FRONT, 2, 8, sr, ey);
        x.stamp(skull, Face.FRONT, 16, 8, sr, ey);
        for (int[] g : new int[][]{{3, 9}, {4, 9}, {3, 10}, {4, 10}, {17, 9}, {18, 9}, {17, 10}, {18, 10}}) {
            x.glow(skull, Face.FRONT, g[0], g[1], c.eye, g[1] == 9 ? 0.95f : 0.60f);
        }
    }

    private void paintDeco(Painter p, PixelPainter x, Coat c) {
        Mat ms = c.moss;
        Mat dc = c.deco;
        boolean flowers = c.style == FLOWERS;

        p.fill(vine, t -> {
            // Keeps column 0 and every third row, and those rows also get the lighter shift.
            x.keepXY(t, (col, row) -> col == 0 || row % 3 == 0);
            return x.c(ms, t, t.j % 3 == 0 ? 1 : -1);
        });

        p.fill(stem, t -> {
            // Alpha 0 hides the shared cube, so every flower copy vanishes together for non-flower
            // coats.
            if (!flowers) { t.alpha = 0; return 0; }
            return ms.tone(1);
        });
        p.fill(bloom, t -> {
            if (!flowers) { t.alpha = 0; return 0; }
            // On the 5 by 5 top, the corners are cut, the centre (2,2) is yellow, the cross
            // through it uses tone 3 and the rest tone 4.
            boolean corner = (t.i == 0 || t.i == 4) && (t.j == 0 || t.j == 4);
            if (t.face == Face.TOP) {
                if (corner) { t.alpha = 0; return 0; }
                return t.i == 2 && t.j == 2 ? 0xFFE070 : (t.i == 2 || t.j == 2 ? dc.tone(3) : dc.tone(4));
            }
            x.keepXY(t, PixelPainter.mask("_###_", "#####"));
            return x.c(dc, t, t.face == Face.BOTTOM ? -1 : 0);
        });

        for (Cube k : new Cube[]{crystal, crystalS}) {
            p.fill(k, t -> {
                if (flowers) { t.alpha = 0; return 0; }
                // n is the number of texel columns; the 0.001 keeps float error in a whole width
                // such as 3 from rounding up to an extra column.
                int n = (int) Math.ceil(t.fw - 0.001f);
                // The top face counts as column 1, so it takes the core glow whenever n > 2.
                int col = t.face == Face.TOP ? 1 : t.i;
                boolean core = col > 0 && col < n - 1;
                t.glow = c.eye; t.glowA = core ? 0.8f : 0.35f;
                if (t.face == Face.TOP) return dc.tone(4);
                if (t.j == 0) return dc.tone(4);
                return dc.tone(col == 0 ? 4 : core ? 3 : 1);
            });
        }
    }

    /** Offset running bond brick pattern on faces of at least 6x6 texels. */
    private static int brick(PixelPainter x, Mat st, Texel t, int shift) {
        // Faces narrower or shorter than 6 texels skip the pattern and get the plain tone.
        if (t.fw >= 6 && t.fh >= 6) {
            int course = t.j / 6;
            // Courses are 6 rows tall with the mortar row at j % 6 == 5. Vertical joints fall
            // every 10 columns, offset by 5 on odd courses: course 0 at i = 9, 19, course 1 at i =
            // 4, 14.
            boolean seam = t.j % 6 == 5 || Math.floorMod(t.i + (course & 1) * 5, 10) == 9;
            // A seam drops two tone indexes below the brick's own, clamped at 0.
            if (seam) return st.tone(Math.max(0, x.index(st, t, shift) - 2));
            // The first row of every course after the first uses shift + 1.
            if (t.j % 6 == 0 && t.j > 0) return x.c(st, t, shift + 1);
        }
        return x.c(st, t, shift);
    }

    private static int moss(PixelPainter x, Mat ms, Texel t) {
        // Noise is hashed over 2 by 2 blocks, and blocks whose hash has its low three bits zero
        // take shift 1.
        return x.c(ms, t, (SkinNoise.hash(t.i >> 1, t.j >> 1, 773) & 7) == 0 ? 1 : 0);
    }

    private static int mossDrip(PixelPainter x, Mat ms, Mat st, Texel t) {
        // Drip length is 1 to 3 rows per column; floorMod keeps a negative hash in range.
        int len = 1 + Math.floorMod(SkinNoise.hash(t.i, 7, 977), 3);
        return t.j < len ? x.c(ms, t, -1) : brick(x, st, t, 0);
    }

    private static int stars(PixelPainter x, Coat c, Texel t) {
        int i = t.i, j = t.j;
        // Star texels are fixed positions. The loop below joins only the first six with line
        // segments, so the last three stand alone.
        int[][] st = {{2, 2}, {6, 4}, {10, 3}, {14, 6}, {18, 5}, {22, 8}, {5, 9}, {12, 10}, {26, 4}};
        for (int[] s : st) if (s[0] == i && s[1] == j) { t.glow = c.eye; t.glowA = 1f; return 0xFFFFFF; }
        for (int k = 0; k + 1 < 6; k++) {
            int[] a = st[k], b = st[k + 1];
            if (i > a[0] && i < b[0]) {
                // Rounds a linear interpolation, e.g. between (2,2) and (6,4) at i = 4: 2 +
                // round(2 * 2 / 4f) = 3.
                int yy = a[1] + Math.round((b[1] - a[1]) * (i - a[0]) / (float) (b[0] - a[0]));
                if (yy == j) { t.glow = c.eye; t.glowA = 0.5f; return Col.shade(c.eye, 0.8f); }
            }
        }
        return x.c(c.stone, t, -2);
    }

    private static void veins(PixelPainter x, Coat c, Cube torso, int ci, int cj) {
        Map<Character, Integer> vp = PixelPainter.pal('v', Col.mix(c.eye, 0xFFFFFF, 0.25f), 'w', Col.shade(c.eye, 0.7f));
        int[][] dirs = {{-1, -1}, {1, -1}, {-1, 1}, {1, 1}};
        for (int[] dv : dirs) {
            // Each ray starts 5 texels diagonally from (ci, cj) and draws 9 texels, moving one
            // column per texel and one row after every odd k. Ray (1,1) from (27,17) ends at
            // (35,21); the first 5 texels are bright 'v', the last 4 dim 'w'.
            int i = ci + dv[0] * 5, j = cj + dv[1] * 5;
            for (int k = 0; k < 9; k++) {
                char ch = k < 5 ? 'v' : 'w';
                x.stamp(torso, Face.FRONT, i, j, new String[]{String.valueOf(ch)}, vp);
                x.glow(torso, Face.FRONT, i, j, c.eye, k < 5 ? 0.85f : 0.45f);
                i += dv[0];
                if (k % 2 == 1) j += dv[1];
            }
        }
    }

    @Override public int fireflyColor(String companionId) {
        // Only preset ids give firefly colour; derived palettes and unknown ids return 0, and null
        // avoids a throwing Map.of lookup.
        Coat c = companionId == null ? null : COATS.get(companionId);
        return c == null ? 0 : c.fireflies;
    }

    @Override protected float extras(Pose p, AnimState s, Mix m, float jaw) {
        float t = s.time;

        // A slow ±3% breath damped by sleep, plus up to +18% from the positive half of a faster
        // sine weighted by happy; only x and y are scaled.
        float pulse = 1f + Rigs.sin(t * 0.07f) * 0.03f * (1f - m.sleep) + Math.max(0f, Rigs.sin(t * 0.4f)) * 0.18f * m.happy;
        p.scale(coreP, pulse, pulse, 1f);
        p.rotZ(decoP, Rigs.sin(t * 0.09f) * 0.01f + Rigs.sin(t * 0.5f) * 0.02f * m.happy);

        float sway = s.spring[0], surge = s.spring[3];
        p.rotX(handR, surge * 0.15f).rotX(handL, surge * 0.15f);
        p.rotZ(handR, -sway * 0.08f).rotZ(handL, -sway * 0.08f);

        // Skips the neck tilt when the sleep weight is negligible; at full sleep it bows 10°.
        if (m.sleep > 0.001f) p.rotX(neck, rad(10f) * m.sleep);

        // Without detail, the action poses below are skipped and jaw comes back only as passed in.
        if (!s.detail) return jaw;
        int cur = s.current();

        // Both arms are raised, and whichever side matches the sign of beat gets up to 0.30 extra,
        // so they alternate. Everything is weighted by the action's play value times stand; the
        // core swells 25% and the jaw opens.
        if (cur == 21) {
            float a = s.play(cur) * m.stand;
            float beat = Rigs.sin(t * 0.9f);
            p.rotX(armR, (-1.3f - 0.30f * Math.max(0f, beat)) * a).rotZ(armR, 0.55f * a).rotX(foreR, -1.20f * a);
            p.rotX(armL, (-1.3f - 0.30f * Math.max(0f, -beat)) * a).rotZ(armL, -0.55f * a).rotX(foreL, -1.20f * a);
            p.rotX(head, -0.30f * a);
            p.scale(coreP, 1f + 0.25f * a, 1f + 0.25f * a, 1f);
            jaw += 0.35f * a;
        } else if (cur == 26) {
            float u = s.actionT, w = m.stand;
            float up = u < 0.35f ? Rigs.ease(u / 0.35f) : (u < 0.45f ? 1f - Rigs.ease((u - 0.35f) / 0.10f) : 0f);
            float slam = u < 0.35f ? 0f : (u < 0.45f ? Rigs.ease((u - 0.35f) / 0.10f) : (u < 0.85f ? 1f : 1f - Rigs.ease((u - 0.85f) / 0.15f)));
            p.rotX(armR, (-2.8f * up - 0.9f * slam) * w).rotX(armL, (-2.8f * up - 0.9f * slam) * w);
            p.rotX(foreR, -0.4f * up * w).rotX(foreL, -0.4f * up * w);
            p.rotX(body, (-0.12f * up + 0.42f * slam) * w).move(body, 0, -6f * slam * w, 0);
            p.rotX(legR, -0.5f * slam * w).rotX(legL, -0.5f * slam * w);
            p.rotX(shinR, 0.6f * slam * w).rotX(shinL, 0.6f * slam * w);
            p.rotX(head, (-0.2f * up - 0.3f * slam) * w);
            // k runs 0 to 1 over u 0.45 to 0.75, and -1 marks no shake; three sine cycles fade
            // linearly, with a 0.04 amplitude.
            float k = (u > 0.45f && u < 0.75f) ? (u - 0.45f) / 0.3f : -1f;
            if (k >= 0) p.rotZ(body, Rigs.sin(k * 6.2831855f * 3f) * (1f - k) * 0.04f * w);
            jaw += 0.40f * slam * w;
        }
        return jaw;
    }

    @Override protected void portraitTune(VanillaSpecies.Portrait p) {
        p.yaw = 30f;
        p.zoom = 1.1f;
    }

    @Override public float height() { return 112f; }
    /**
     * 36 covers the shoulder pads, whose outer edge sits 35 units from centre.
     */
    @Override public float radius() { return 36f; }
}

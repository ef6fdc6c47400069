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

/**
 * La TORTUE-ÎLE — une tortue qui porte sur sa carapace une île : un arbre, une maison
 * aux fenêtres éclairées, des buissons et une lanterne.
 */
public final class TortueIleV6 extends QuadrupedV6 {

    private static Mat sk(String n, int... t) { return new Mat(n, Mat.Kind.EYE, t); }

    private static final Mat BARK = Mat.hard("tiBark", 0x2A1A10, 0x3E2818, 0x563A22, 0x6E4C2E, 0x8A6440);
    private static final Mat DIRT = Mat.hard("tiDirt", 0x2E1E14, 0x46301E, 0x5E422A, 0x785638, 0x926C48);
    private static final Mat PLASTER = Mat.hard("tiPlaster", 0x8A7E6A, 0xAEA28A, 0xCCC2A8, 0xE6DECA, 0xF8F2E2);
    private static final Mat TIMBER = Mat.hard("tiTimber", 0x1E120C, 0x2E1C12, 0x42291A, 0x573822, 0x704C30);
    private static final Mat WATER = sk("tiWater", 0x1A3E6E, 0x24548E, 0x3270AE, 0x4A90CC, 0x8CC6EA);
    private static final Mat STONE = Mat.hard("tiStone", 0x3E3C3A, 0x5A5854, 0x76746E, 0x8E8C84, 0xAAA8A0);

    // L'herbe verte, partagée par les coats VERTE et SAKURA.
    private static final Mat GREEN_GRASS = Mat.fur("tiGrass", 0x1E3A16, 0x2E5622, 0x447A2E, 0x5E9E3E, 0x80BC56);

    // ── Palette par coat. ──
    public record Coat(Mat shell, Mat skin, Mat leaves, Mat grass, Mat roof,
                       int iris, int window, int fireflies) {}

    // Les coats nommés.
    public static final Coat VERTE = new Coat(
            Mat.hard("tiShell", 0x1E2A18, 0x2E3E24, 0x445A34, 0x5E7A4A, 0x7C9862),
            sk("tiSkin", 0x4E5A34, 0x6C7A4A, 0x8C9A60, 0xA8B878, 0xC4D296),
            Mat.fur("tiLeaves", 0x184A16, 0x266A22, 0x388A30, 0x4AA83E, 0x70C858),
            GREEN_GRASS, Mat.hard("tiRoof", 0x5A1A12, 0x82261A, 0xA83A24, 0xC8503A, 0xE2745A),
            0x3A2A1A, 0xFFD070, 0);
    public static final Coat AUTOMNE = new Coat(
            Mat.hard("tiShellAut", 0x2E1E12, 0x46301E, 0x60442C, 0x7A5A3A, 0x987650),
            sk("tiSkinAut", 0x6A5A3E, 0x8C7A56, 0xAC9870, 0xC8B48A, 0xE0D0AA),
            Mat.fur("tiLeavesAut", 0x8A3A0E, 0xB85A16, 0xDC7820, 0xF0902A, 0xFFB654),
            Mat.fur("tiGrassAut", 0x3A3A14, 0x56541E, 0x747028, 0x928C36, 0xB2AA52),
            Mat.hard("tiRoofAut", 0x3E1A0E, 0x5E2814, 0x7E3A1E, 0x9E5028, 0xBE6C3A),
            0x4A2A1A, 0xFFB050, 0);
    public static final Coat SAKURA = new Coat(
            Mat.hard("tiShellSak", 0x261E30, 0x3A2E48, 0x504262, 0x6A5A7A, 0x887A98),
            sk("tiSkinSak", 0x8A765E, 0xAE987C, 0xCCB696, 0xE0CCB0, 0xF2E4CC),
            Mat.fur("tiBlossom", 0xA2467A, 0xD06A9C, 0xEE8EBA, 0xFFA8D0, 0xFFD6EA),
            GREEN_GRASS, Mat.hard("tiRoofSak", 0x1E2230, 0x2C3244, 0x3E465A, 0x525C74, 0x6C7890),
            0x5A2A4A, 0xFFC8E8, 0xFFC8E8);

    public static final Map<String, Coat> COATS = Map.of(
            "tortue_ile_verte", VERTE, "tortue_ile_automne", AUTOMNE, "tortue_ile_sakura", SAKURA);

    // Les boîtes du modèle.
    private Cube belly, rim, soil;
    private Cube trunkC, branch, leaf0, leaf1, leaf2, cluster;
    private Cube walls, roof0, roof1, roof2, roof3, chimney, bush, post, lamp;

    public static Coat coat(String id, int[] palette) {
        // Map.of rejects null keys, and its get(null) throws NullPointerException, so a null id
        // skips the lookup. A named coat always wins over the palette.
        Coat c = id == null ? null : COATS.get(id);
        if (c != null) return c;
        // Fewer than four palette entries cannot fill shell, skin, leaves and iris, so the coat
        // falls back to VERTE.
        if (palette == null || palette.length < 4) return VERTE;
        // Derived coat: palette[0..3] give shell, skin, leaves and iris. palette[4] gives the
        // window colour if present and non-zero, else VERTE's 0xFFD070. Grass and roof always come
        // from VERTE, and fireflies are always 0.
        return new Coat(Mat.derived("shell", Mat.Kind.HARD, palette[0]),
                Mat.derived("skin", Mat.Kind.EYE, palette[1]), Mat.derived("leaves", Mat.Kind.FUR, palette[2]),
                GREEN_GRASS, VERTE.roof, palette[3],
                palette.length > 4 && palette[4] != 0 ? palette[4] : 0xFFD070, 0);
    }

    public TortueIleV6() {
        super("tortue_ile");
        swingF = 0.32F; swingB = 0.28F; bobAmt = 0.8F;
        liftF = 0.8F; liftB = 0.6F; tailCalm = 0.06F; tailBrisk = 0.1F;
        tailHappyLift = rad(14); jumpH = 4.0F; cheerH = 2.5F;
        restNeckYaw = -6F; restHeadRoll = -4F;
    }

    @Override
    protected void define(CompanionModel m) {
        defineShell(m.root());
        defineIsland();
        defineHead();
        defineLegs();
    }

    /** La coque : le dessous, le rebord, la carapace bombée et la queue. */
    private void defineShell(Part root) {
        body = root.child("body", 0, 22, 0);
        chest = body.child("chest", 0, 0, 0);
        // Le dessous et le rebord de la carapace.
        belly = chest.cube("belly", -24, -4, -30, 48, 10, 60);
        rim = chest.cube("rim", -31, 4, -37, 62, 3, 74);
        // La carapace bombée, en plaques empilées.
        shell = MammouthV6.mound(chest, "shell", -30, 7, -36, 60, 72,
                new float[]{5, 5, 4, 4, 3, 3, 2}, new int[]{0, 1, 3, 5, 8, 11, 15},
                new int[]{0, 1, 3, 5, 8, 12, 16}, new int[]{0, 1, 3, 5, 8, 12, 16});
        // The first plate starts at y=7, flush with the rim top (4+3), so its bottom would be
        // covered anyway.
        shell[0].hide(Face.BOTTOM);
        // La queue sort de l'arrière de la coque.
        Part t1 = body.child("tail1", 0, 1, -30).rot(14, 0, 0);
        tail1 = t1.cube("tail1", -2.5F, -2.5F, -6, 5, 5, 6).hide(Face.FRONT);
        Part t2 = t1.child("tail2", 0, 0, -6).rot(8, 0, 0);
        tail2 = t2.cube("tail2", -1.5F, -1.5F, -5, 3, 3, 5).hide(Face.FRONT);
        tails = new Part[][]{{t1, t2}};
    }

    /** L'île : le sol, l'arbre (tronc, branche, feuillage), la maison, les buissons et la
     *  lanterne. */
    private void defineIsland() {
        // Island height 33 is the stacked plate heights 5+5+4+4+3+3+2=26 plus the shell base at 7,
        // so the soil rests on the last plate.
        Part isl = chest.child("island", 0, 33, 0);
        // Soil spans y -1..2. The tree, house, bush and lantern all stand at y=2, on its top.
        soil = isl.cube("soil", -17, -1, -22, 34, 3, 44);

        treeP = isl.child("tree", -7, 2, -10).detail(0.25F);
        trunkC = treeP.cube("trunk", -2, 0, -2, 4, 40, 4).hide(Face.BOTTOM);
        branch = treeP.child("branch", 2, 22, 0).rot(0, 0, -50).cube("branch", -1, 0, -1, 2, 9, 2).hide(Face.BOTTOM);
        canopyP = treeP.child("canopy", 0, 30, 0);
        leaf0 = canopyP.cube("leaf0", -14, 0, -14, 28, 9, 28);
        leaf1 = canopyP.cube("leaf1", -11, 9, -11, 22, 7, 22).hide(Face.BOTTOM);
        leaf2 = canopyP.cube("leaf2", -6, 16, -6, 12, 4, 12).hide(Face.BOTTOM);
        // Cinq amas de feuillage partageant la même grille.
        cluster = canopyP.child("cluster0", 12, -3, 5).cube("cluster", -5, 0, -5, 10, 7, 10);
        canopyP.child("cluster1", -13, -2, -6).share(cluster, -5, 0, -5);
        canopyP.child("cluster2", 3, -4, -13).share(cluster, -5, 0, -5);
        canopyP.child("cluster3", 8, 7, -8).share(cluster, -5, 0, -5);
        canopyP.child("cluster4", -8, 5, 9).share(cluster, -5, 0, -5);

        houseP = isl.child("house", 7, 2, 7).detail(0.25F);
        walls = houseP.cube("walls", -6, 0, -5, 12, 9, 10).hide(Face.BOTTOM);
        roof0 = houseP.cube("roof0", -7, 9, -6, 14, 2, 12);
        roof1 = houseP.cube("roof1", -5, 11, -6, 10, 2, 12).hide(Face.BOTTOM);
        roof2 = houseP.cube("roof2", -3, 13, -6, 6, 2, 12).hide(Face.BOTTOM);
        roof3 = houseP.cube("roof3", -1, 15, -6, 2, 1, 12).hide(Face.BOTTOM);
        chimney = houseP.cube("chimney", 3, 10, -3, 2, 8, 2).hide(Face.BOTTOM);

        Part isl2 = isl.child("deco", 0, 0, 0).detail(0.25F);
        bush = isl2.cube("bush", 8, 2, -16, 6, 4, 6).hide(Face.BOTTOM);
        isl2.share(bush, -15, 2, 8).hide(Face.BOTTOM);
        lanternP = isl2.child("lantern", -4, 2, 14);
        post = lanternP.cube("post", -0.5F, 0, -0.5F, 1, 8, 1).hide(Face.BOTTOM);
        lamp = lanternP.cube("lamp", -1.5F, 8, -1.5F, 3, 3, 3);
        islandP = isl;
    }

    private Part islandP, treeP, canopyP, houseP, lanternP;

    /** La tête : le cou, le crâne, le museau, la mâchoire et les yeux. */
    private void defineHead() {
        neck = body.child("neck", 0, 2, 30).rot(60, 0, 0);
        neckC = neck.cube("neck", -7, -2, -7, 14, 18, 14);
        // L'équipement et l'écharpe au cou.
        gear(neck, 7, 4, -7, 7, 2, false);
        scarf(neck, 7, 6, -7, 7);
        head = neck.child("head", 0, 15, 0).rot(-60, 0, 0);
        skull = head.cube("skull", -9, -7, -3, 18, 14, 17);
        // Le museau, ouvert à l'arrière contre le crâne.
        snout = head.cube("snout", -6, -7, 14, 12, 9, 3).hide(Face.BACK);
        jaw = head.child("jaw", 0, -7, 0);
        jawC = jaw.cube("jaw", -8, -3, 0, 16, 3, 17);

        Part sockR = head.child("sockR", -9, 0, 0).rot(0, -90, 0);
        Part sockL = head.child("sockL", 9, 0, 0).rot(0, 90, 0);
        // Les yeux, chacun dans sa prise latérale.
        eyeR = eye(sockR, "eyeR", 9, 4, 2, 2, 0, 10, 3, 0, 0);
        eyeL = eye(sockL, "eyeL", -11, 4, 2, 2, 0, -11, 3, 0, 0);
    }

    private Cube neckC, skull, snout, jawC;

    private void defineLegs() {
        // Quatre pattes : la première pose les grilles, celles de droite les partagent,
        // celles de gauche les reflètent.
        for (int k = 0; k < 4; k++) {
            // k runs 0=FR, 1=FL, 2=BR, 3=BL. Right legs sit at x=-20 (sg=-1).
            boolean front = k < 2, right = k % 2 == 0;
            int sg = right ? -1 : 1;
            Part lg = body.child("leg" + (front ? "F" : "B") + (right ? "R" : "L"), sg * 20, 0,
                    front ? 20 : -20).rot(0, 0, -sg * 8);
            Part lo = lg.child("low" + (front ? "F" : "B") + (right ? "R" : "L"), 0, -12, 0).rot(0, 0, sg * 8);
            Part pw = lo.child("paw" + (front ? "F" : "B") + (right ? "R" : "L"), 0, -6, 0);
            // k==0 must come first: it creates the cubes that the later legs share or mirror.
            if (k == 0) {
                upper = lg.cube("upper", -6, -12, -6, 12, 14, 12).hide(Face.TOP);
                lower = lo.cube("lower", -5, -6, -5, 10, 6, 10).hide(Face.TOP, Face.BOTTOM);
                paw = pw.cube("paw", -6, -4, -6, 12, 4, 13);
            } else if (right) {
                lg.share(upper, -6, -12, -6).hide(Face.TOP);
                lo.share(lower, -5, -6, -5).hide(Face.TOP, Face.BOTTOM);
                pw.share(paw, -6, -4, -6);
            } else {
                lg.mirror(upper, -6, -12, -6).hide(Face.TOP);
                lo.mirror(lower, -5, -6, -5).hide(Face.TOP, Face.BOTTOM);
                pw.mirror(paw, -6, -4, -6);
            }
            if (front && right) { legFR = lg; lowFR = lo; pawFR = pw; }
            if (front && !right) { legFL = lg; lowFL = lo; pawFL = pw; }
            if (!front && right) { legBR = lg; lowBR = lo; pawBR = pw; }
            if (!front && !right) { legBL = lg; lowBL = lo; pawBL = pw; }
        }
    }

    // ── L'habillage ──

    @Override
    protected void paintCoat(Painter p, PixelPainter x, String companionId) {
        Coat c = coat(companionId, p.look.palette());
        paintShell(p, x, c);
        paintIsland(p, x, c);
        paintHead(p, x, c);
    }

    private Cube[] shell;
    private Cube tail1, tail2, upper, lower, paw, thigh, hock, pawB;

    private void paintShell(Painter p, PixelPainter x, Coat c) {
        Mat sh = c.shell, skn = c.skin;
        // Le dessous et le rebord.
        p.fill(belly, t -> {
            // The top and sides of the belly take shell colour. Bottom, front and back take skin,
            // grooved every 5th row and 12th column.
            if (t.face != Face.BOTTOM && t.face != Face.FRONT && t.face != Face.BACK) return x.c(sh, t, -1);
            return x.flat(skn, t, (t.j % 5 == 4 || t.i % 12 == 11) ? -1 : 0, 1.5F);
        });
        p.fill(rim, t -> {
            if (t.face == Face.BOTTOM) return sh.tone(0);
            // Notches every 6th column along the rim sides.
            if (t.side() && t.i % 6 == 5) return sh.tone(1);
            return x.c(sh, t, (t.side() && t.j == 0) ? 1 : 0);
        });
        // Les plaques de la carapace.
        for (int i = 0; i < shell.length; i++) {
            // Copy for the lambda, which needs an effectively final plate index.
            final int k = i;
            p.fill(shell[i], t -> scute(x, sh, t, k));
        }
        // La queue.
        p.fill(tail1, t -> x.flat(skn, t, 0, 2.5F));
        p.fill(tail2, t -> x.flat(skn, t, -1, 2.5F));
        // Les pattes en écailles de peau, et les griffes sur le devant des pieds.
        for (Cube k : new Cube[]{upper, lower}) p.fill(k, t -> skinScale(x, skn, t));
        p.fill(paw, t -> t.face == Face.BOTTOM ? skn.tone(0) : skinScale(x, skn, t));
        java.util.Map<Character, Integer> cl = PixelPainter.pal('c', 0xD8D0BC, 'd', 0x8A8270);
        x.stamp(paw, Face.FRONT, 0, 2, new String[]{".cc.cc.cc.cc", ".dd.dd.dd.dd"}, cl);
        // Le cou.
        p.fill(neckC, t -> skinScale(x, skn, t));
    }

    /** Les plaques : un quadrillage de joints sur le sommet de la dernière plaque, des
     *  arêtes décalées sur les côtés, le dôme partout ailleurs. */
    private int scute(PixelPainter x, Mat sh, Texel t, int k) {
        if (t.face == Face.TOP) {
            // The +40 shift sets the grid phase in model units, and floorMod keeps negatives on
            // the grid. Lines fall where floor(x+40) is a multiple of 15 (x=-40, -25, -10, 5,
            // 20...) and floor(z+40) a multiple of 20. Only the last plate gets them.
            int gu = (int) Math.floor(t.x + 40), gv = (int) Math.floor(t.z + 40);
            if (k == shell.length - 1 && (Math.floorMod(gu, 15) == 0 || Math.floorMod(gv, 20) == 0))
                return sh.tone(1);
            return x.dome(sh, t, shell);
        }
        if (!t.side()) return x.dome(sh, t, shell);
        // Side ridges every 14 texels, shifted by 7 per pair of plates. Plates 0-1 use offset 0,
        // plates 2-3 use 7, and plates 4-5 use 14≡0, so alternate pairs interleave.
        return Math.floorMod(t.i + (k / 2) * 7, 14) == 0 ? sh.tone(1) : x.dome(sh, t, shell);
    }

    /** La peau en écailles : sur une rangée sur deux, une écaille sur trois assombrie, en
     *  quinconce d'une rangée à l'autre. */
    private static int skinScale(PixelPainter x, Mat m, Texel t) {
        // Only odd rows darken. Row 1 darkens i=0,3,6 and row 3 darkens i=2,5,8, which gives the
        // stagger.
        int seam = (t.j & 1) == 1 && Math.floorMod(t.i + (t.j >> 1), 3) == 0 ? -1 : 0;
        return x.flat(m, t, seam, 2.5F);
    }

    /** L'île : le sol avec sa mare cerclée de pierre, l'arbre, la maison aux fenêtres
     *  éclairées, les buissons et la lanterne. */
    private void paintIsland(Painter p, PixelPainter x, Coat c) {
        Mat gr = c.grass, lv = c.leaves;
        p.fill(soil, t -> {
            if (t.face == Face.TOP) {
                float u = t.lx, v = t.lz;
                // Ellipse centred at u=-9, v=10, with half-axes √30≈5.5 along u and 4 along v. d<1
                // is water and 1≤d<1.35 is the stone ring. Example: u=-9, v=14 gives d=16/16=1, so
                // that texel is stone.
                float d = (u + 9) * (u + 9) / 30F + (v - 10) * (v - 10) / (8F * 2F);
                if (d < 1.0F) { // la mare
                    // A lily pad sits in a 2.2-texel square at u=-10, v=10, one texel off the pond
                    // centre.
                    if (Math.abs(u + 10) < 1.1F && Math.abs(v - 10) < 1.1F) return 0x4E9A3A;
                    return WATER.tone(d < 0.45F ? 2 : 3);
                }
                if (d < 1.35F) return STONE.tone(3);
                return x.c(gr, t, (SkinNoise.hash(t.i >> 1, t.j >> 1, 29) & 7) == 0 ? 1 : 0);
            }
            if (t.face == Face.BOTTOM) return DIRT.tone(0);
            // floorMod keeps drip in 0..2 even for a negative hash. Row 0 is always grass. drip 0
            // or 1 gives one grass row, and drip 2 gives two (j=0 and j=1).
            int drip = Math.floorMod(SkinNoise.hash(t.i, 4, 46), 3);
            return t.j > drip - 1 && t.j != 0 ? x.c(DIRT, t) : x.c(gr, t, -1);
        });
        // L'arbre : l'écorce, la branche, le feuillage.
        p.fill(trunkC, t -> {
            int seam = t.side() && (t.j + t.i) % 5 == 0 ? -1 : 0;
            return x.c(BARK, t, seam);
        });
        p.fill(branch, t -> x.c(BARK, t));
        for (Cube k : new Cube[]{leaf0, leaf1, leaf2, cluster}) {
            p.fill(k, t -> {
                // jag changes the texel before it is coloured, so the colour applies to the ragged
                // edge.
                if (t.side()) x.jag(t, 2); // bords du feuillage dentelés
                return x.c(lv, t, t.face == Face.BOTTOM ? -2 : 0);
            });
        }
        // La maison : les poutres, la porte, les fenêtres éclairées.
        p.fill(walls, t -> {
            // The small epsilon keeps a size like 12.0001 at 12 texels instead of 13, so the frame
            // lands on the real last column and row.
            int w = (int) Math.ceil(t.fw - 1e-3F), h = (int) Math.ceil(t.fh - 1e-3F);
            // The frame test runs first, so beams win over the door and windows on edge texels.
            if (t.side() && (t.i == 0 || t.i == w - 1 || t.j == 0 || t.j == h - 1))
                return x.c(TIMBER, t);                                 // les poutres du cadre
            if (t.face == Face.FRONT && t.i >= 2 && t.i <= 3 && t.j >= 4) return TIMBER.tone(1); // la porte
            // Windows take columns with i%4 of 2 or 3 on rows 3-4. On FRONT they start at i>=5 so
            // they stay clear of the door columns 2-3.
            if (t.side() && t.face != Face.BACK && t.j >= 3 && t.j <= 4
                    && (t.i % 4 == 2 || t.i % 4 == 3) && (t.face != Face.FRONT || t.i >= 5)) {
                t.glow = c.window; t.glowA = 0.9F; // les fenêtres éclairées
                return t.j == 3 ? Col.mix(c.window, 0xFFFFFF, 0.4F) : c.window; // rangée éclaircie
            }
            return x.c(PLASTER, t);
        });
        for (Cube k : new Cube[]{roof0, roof1, roof2, roof3}) {
            p.fill(k, t -> x.c(c.roof, t, (t.side() && t.j % 2 == 1) ? -1
                    : (t.face == Face.BOTTOM ? -2 : 0))); // les rangs de tuiles
        }
        p.fill(chimney, t -> x.c(STONE, t, (t.face == Face.TOP) ? -3 : 0));
        // Les buissons.
        p.fill(bush, t -> {
            if (t.side()) x.jag(t, 1);
            return x.c(lv, t, -1);
        });
        p.fill(post, t -> x.c(TIMBER, t));
        // La lanterne : une rangée éclairée sur les côtés.
        p.fill(lamp, t -> {
            if (t.side() && t.j == 1) { t.glow = c.window; t.glowA = 1.0F; return Col.mix(c.window, 0xFFFFFF, 0.3F); }
            return x.c(TIMBER, t, 1);
        });
    }

    /** La tête : le crâne, le museau, la mâchoire et les yeux. */
    private void paintHead(Painter p, PixelPainter x, Coat c) {
        Mat skn = c.skin;
        p.fill(skull, t -> t.face == Face.TOP ? skinScale(x, skn, t)
                : x.flat(skn, t, t.face == Face.BOTTOM ? -1 : 0, 2.5F));
        // Le museau et ses deux naseaux.
        p.fill(snout, t -> x.flat(skn, t, t.face == Face.FRONT && t.j >= 6 ? -2
                : (t.face == Face.TOP ? 0 : -1), 2.5F));
        x.stamp(snout, Face.FRONT, 0, 4, new String[]{"..........", "nn......nn"}, PixelPainter.pal('n', skn.tone(0)));
        p.fill(jawC, t -> x.flat(skn, t, t.face == Face.TOP ? -2 : -1, 2.5F));
        // Les paupières et la pupille.
        for (VanillaSpecies.Eye e : new VanillaSpecies.Eye[]{eyeR, eyeL}) {
            // The last row of the upper lid's front face is darkened to form the lash line.
            p.fill(e.upperCube, t -> t.face == Face.FRONT && t.j == (int) Math.ceil(t.fh) - 1
                    ? skn.tone(0) : x.flat(skn, t, 0, 1.5F));
            p.fill(e.lowerCube, t -> x.flat(skn, t, 0, 1.5F));
            p.fill(e.pupilCube, t -> 0x0A0606);
        }
        // Le regard peint sur les côtés du crâne.
        java.util.Map<Character, Integer> ey = PixelPainter.pal('s', skn.tone(1),
                'D', skn.tone(0), 'G', 0xF4F0E6, 'E', c.iris, 'e', Col.shade(c.iris, 0.7F));
        // The two patterns mirror each other column by column, one per side of the skull.
        x.stamp(skull, Face.RIGHT, 11, 2, new String[]{"DDDD", "sGEs", "seEs", ".ss."}, ey);
        x.stamp(skull, Face.LEFT, 2, 2, new String[]{"DDDD", "sEGs", "sEes", ".ss."}, ey);
    }

    // Couleur des lucioles du coat nommé ; aucune pour un coat inconnu.
    @Override public int fireflyColor(String companionId) {
        // Only named coats have fireflies, and only SAKURA's value is non-zero. A palette-derived
        // coat returns 0 here too.
        Coat c = companionId == null ? null : COATS.get(companionId);
        return c == null ? 0 : c.fireflies;
    }

    @Override protected float extras(Pose p, AnimState s, QuadrupedV6.Mix m, float jaw) {
        float t = s.time, awake = 1 - m.sleep;
        float swayV = s.spring[0], whipV = s.spring[1], bobV = s.spring[2], thrustV = s.spring[3];
        // The slow term always runs. The faster term only adds sway in proportion to happiness.
        float gust = Rigs.sin(t * 0.07F) * 0.015F                        // le souffle lent (les feuilles)
                + Rigs.sin(t * 0.55F) * 0.040F * m.happy;
        // L'arbre, le feuillage et la lanterne suivent les ressorts du corps, plus un léger
        // bruissement et le pas.
        p.rotZ(treeP, -swayV * 0.06F + gust + Rigs.sin(s.walkPhase * 2f) * 0.012F * m.walk);
        p.rotX(treeP, thrustV * 0.05F - bobV * 0.03F);
        p.rotZ(canopyP, -whipV * 0.05F + gust * 0.6F);
        p.rotZ(lanternP, -swayV * 0.15F + Rigs.sin(t * 0.21F) * 0.04F * awake);
        // Skipped when happiness is negligible. The front legs lift on opposite halves of the same
        // sine, so they never rise together.
        if (m.happy > 0.001F) {
            float h = m.happy;
            p.rotX(head, Rigs.sin(t * 0.45F) * 0.12F * h);
            p.rotX(legFR, -Math.max(0, Rigs.sin(t * 0.4F)) * 0.3F * h).rotX(legFL, -Math.max(0, -Rigs.sin(t * 0.4F)) * 0.3F * h);
        }
        // Special actions are animated only at detail level. The jaw opening from above is
        // returned unchanged otherwise.
        if (!s.detail) return jaw;
        int cur = s.current();
        if (cur == 21) { // bruissement de l'île
            float pl = s.play(cur) * m.stand;
            p.rotZ(canopyP, Rigs.sin(t * 1.3F) * 0.1F * pl).rotZ(treeP, Rigs.sin(t * 0.9F) * 0.05F * pl);
            jaw += 0.30F * pl;
        } else if (cur == 26) { // balancement de la coque, puis étirement du cou
            float ph = s.actionT, op = m.stand;
            // Two full sine cycles over ph 0..0.7, ramped in over the first 0.1. At ph=0.05 the
            // swing is at half strength.
            float itch = ph < 0.7F ? Rigs.sin(ph / 0.7F * 6.2831855F * 2) * (ph < 0.1F ? ph / 0.1F : 1) : 0F;
            // scrat is 0 until 0.65, eases to 1 by 0.75, holds until 0.92, then falls linearly to
            // 0 at 1.0. At ph=0.96 it is 0.5.
            float scrat = ph < 0.65F ? 0F : ph < 0.75F ? Rigs.ease((ph - 0.65F) / 0.1F)
                    : ph < 0.92F ? 1F : 1F - (ph - 0.92F) / 0.08F;
            p.rotZ(body, itch * 0.12F * op).rotZ(treeP, -itch * 0.14F * op).rotZ(canopyP, -itch * 0.08F * op);
            // Le cou tendu en avant, la tête relevée.
            p.rotX(neck, -0.35f * scrat * op).rotX(head, -0.20f * scrat * op)
                    .move(neck, 0, 0, 3f * scrat * op);
            jaw += 0.50f * scrat * op;
        }
        return jaw;
    }

    // ── Les poses de repos ──
    @Override protected void sitLayer(Pose p, float w) {
        p.move(body, 0, -12 * w, 0);
        // Right legs roll -50° and left legs +50°, so both sides splay outward. Lower legs
        // counter-roll by 30° to bring the paws back under.
        p.rotZ(legFR, rad(-50) * w).rotZ(legBR, rad(-50) * w).rotZ(legFL, rad(50) * w).rotZ(legBL, rad(50) * w);
        p.rotZ(lowFR, rad(30) * w).rotZ(lowBR, rad(30) * w).rotZ(lowFL, rad(-30) * w).rotZ(lowBL, rad(-30) * w);
        p.rotX(neck, rad(-10) * w);
    }

    // Le sommeil : le corps s'abaisse, les pattes s'écartent, le cou se rentre vers la coque.
    @Override protected void sleepLayer(Pose p, float w) {
        p.move(body, 0, -16 * w, 0);
        p.rotZ(legFR, rad(-70) * w).rotZ(legBR, rad(-70) * w);
        p.rotZ(legFL, rad(70) * w).rotZ(legBL, rad(70) * w);
        p.move(neck, 0, -2 * w, -12 * w).rotX(neck, rad(20) * w); // le cou recule et s'abaisse
        p.rotX(head, rad(-10) * w);
    }

    @Override protected void portraitTune(VanillaSpecies.Portrait p) { p.yaw = 38F; p.zoom = 1.1F; }
    /**
     * The top of the top leaf layer reaches about 107. That is 22 (body) + 33 (island) + 2 (tree)
     * + 30 (canopy) + 20 (top of leaf2), so 108 clears it.
     */
    @Override public float height() { return 108; } // l'île sur le dos
    @Override public float radius() { return 34; }
}

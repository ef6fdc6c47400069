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
 * <b>Bébé Chauve-Souris v6</b> - un {@link FlyerV6} : corps en bloc, masque, oreilles
 * pointues à deux segments et ailes à membrane, peintes par {@link PixelPainter}.
 *
 * <p><b>Pelage lié à l'état :</b> nuit (défaut) ou lune - sélectionné par l'id
 * {@code bebe_chauve_souris_lune}, sinon dérivé d'une palette à 5 couleurs.
 */
public final class BebeChauveSourisV6 extends FlyerV6 {
    /** Un pelage de chauve-souris : os/masque, membrane d'aile, manchon, iris, lueur. */
    public record Coat(Mat bone, Mat membrane, Mat fur, int iris, int irisLo, int soul,
            boolean moon, int fireflies) {}

    /** Pelage de nuit : fourrure sombre, os ivoire, yeux rouges. */
    public static final Coat NUIT = new Coat(
            Mat.hard("batBone", 10392704, 12761250, 14208952, 15261900, 16446692),
            new Mat("batWing", Mat.Kind.EYE, new int[]{2760238, 3944006, 4996182, 5917278, 7759488}),
            Mat.fur("batFur", 1314326, 1971746, 2629676, 3418426, 4865614),
            16743046, 14696526, 16728144, false, 0);

    /**
     * Pelage de lune : os clairs, membrane bleutée. Ses os d'aile prennent la teinte de la
     * lueur et brillent quand la lueur est active ; il a aussi des lucioles.
     */
    public static final Coat LUNE = new Coat(
            Mat.hard("moonBone", 10528952, 13028568, 14738668, 15791352, 16777215),
            new Mat("moonWing", Mat.Kind.EYE, new int[]{5927048, 7507110, 8823484, 10139856, 12901614}),
            Mat.fur("moonFur", 2239034, 3161170, 4082790, 4872824, 6716056),
            10152191, 4241640, 8448255, true, 8448255);

    public static final Map<String, Coat> COATS = Map.of(
            "bebe_chauve_souris", NUIT,
            "bebe_chauve_souris_lune", LUNE);

    /** Pelage pour l'id de l'état, sinon la palette à 5 rôles (os, membrane, fourrure, iris, lueur). */
    public static Coat coat(String id, int[] pal) {
        // Map.of maps throw on a null key lookup, so a null id must skip the map.
        Coat c = id == null ? null : COATS.get(id);
        // A named coat always wins over the palette.
        if (c != null) return c;
        // A missing or short palette falls back to the night coat.
        if (pal == null || pal.length < 5) return NUIT;
        // The iris is pal[3] mixed 20% toward white, with pal[3] as its dark tone. A lueur value
        // of 0 falls back to pal[3]. Derived coats are never moon and have no fireflies.
        return new Coat(Mat.derived("bone", Mat.Kind.HARD, pal[0]),
                Mat.derived("membrane", Mat.Kind.EYE, pal[1]),
                Mat.derived("fur", Mat.Kind.FUR, pal[2]),
                Col.mix(pal[3], 0xFFFFFF, 0.2f), pal[3], pal[4] != 0 ? pal[4] : pal[3], false, 0);
    }

    public BebeChauveSourisV6() {
        super("bebe_chauve_souris");
        beatRate = 1.1f;
        spread = 1.45f;
        beatAmp = 0.65f;
        joyOpen = 0.45f;
        cheerH = 2f;
    }

    /**
     * Index 0 is the ear base on the head, and index 1 is the tip parented to it.
     */
    private final Part[] earR = new Part[2], earL = new Part[2];

    private Cube torso, ruff, skull, mask, snout, ear1, ear2, wing, foot, tailC;

    @Override
    protected void define(CompanionModel m) {
        Part root = m.root();
        body = root.child("body", 0, 2, 0);
        chest = body.child("chest", 0, 0, 0);
        torso = chest.cube("torso", -2, 0, -2, 4, 4, 4);

        ruff = body.child("ruffP", 0, 0, 0).detail(0.5f).cube("ruff", -3, 3, -2.5f, 6, 1, 5).hide(Face.TOP);
        Part tl = body.child("tail", 0, 0.5f, -2).rot(-30, 0, 0);
        tailC = tl.cube("tail", -1.5f, -0.5f, -2, 3, 1, 2);
        tail = new Part[]{tl};

        footR = body.child("footR", -1, 0, 0.5f);
        foot = footR.cube("foot", -0.5f, -2, -0.5f, 1, 2, 1).hide(Face.TOP);
        footL = body.child("footL", 1, 0, 0.5f);
        footL.mirror(foot, -0.5f, -2, -0.5f);
        head = body.child("head", 0, 4, 0.5f);
        skull = head.cube("skull", -3.5f, 0, -2.5f, 7, 5, 5);
        mask = head.cube("mask", -3.5f, 1, 2.5f, 7, 4, 1).hide(Face.BACK);
        snout = head.cube("snout", -0.5f, 1, 3.5f, 1, 1, 1).hide(Face.BACK);

        eyeR = eye(head, "eyeR", -2.5f, 4, 2, 2, 3.5f, -1.5f, 3, -1, 0);
        eyeL = eye(head, "eyeL", 0.5f, 4, 2, 2, 3.5f, 0.5f, 3, 0, 1);

        for (int s = 0; s < 2; s++) {
            Part[] e = s == 0 ? earR : earL;
            float sg = s == 0 ? 1 : -1;
            // sg flips both the x offset and the Z roll, so the left ear is the mirror image of
            // the right.
            e[0] = head.child(s == 0 ? "earR" : "earL", -2 * sg, 5, 0).rot(-6, 0, 20 * sg);
            e[1] = e[0].child(s == 0 ? "earR2" : "earL2", 0, 2, 0).rot(-6, 0, 6 * sg);
            if (s == 0) {
                ear1 = e[0].cube("ear1", -1.5f, -0.5f, -0.5f, 3, 3, 1).hide(Face.BOTTOM);
                ear2 = e[1].cube("ear2", -0.5f, 0, -0.5f, 1, 2, 1).hide(Face.BOTTOM);
            } else {
                // Left ear mirrors the right ear's cubes.
                e[0].mirror(ear1, -1.5f, -0.5f, -0.5f);
                e[1].mirror(ear2, -0.5f, 0, -0.5f);
            }
        }
        noCast.add(ear1); noCast.add(ear2);

        wingR = body.child("wingR", -2, 4, 0);
        foldR = wingR.child("foldR", 0, 0, 0).rot(18, 0, 0);
        wing = foldR.cube("wing", -1, -6, -2.5f, 1, 6, 5);
        wingL = body.child("wingL", 2, 4, 0);
        foldL = wingL.child("foldL", 0, 0, 0).rot(18, 0, 0);
        // The x origin here is 0, not -1, so the mirrored wing extends outward on the left side.
        foldL.mirror(wing, 0, -6, -2.5f);

        Part neckP = body.child("neck", 0, 4, 0);
        gear(neckP, 3, -1.5f, -2.5f, 2.5f, 1, true);
        scarfStandoff = 0.5f;
        scarf(neckP, 3, -2, -2.5f, 2.5f);
    }

    private static final PixelPainter.Mask WING = PixelPainter.mask(
            "#####", "_####", "__###", "#####", "_####", "__##_");

    @Override
    protected void paintCoat(Painter p, PixelPainter x, String companionId) {
        Coat c = coat(companionId, p.look.palette());
        boolean glow = p.look.glow();
        p.fill(torso, t -> x.c(c.fur, t));
        p.fill(ruff, t -> {
            x.jag(t, 1);                                                       // jagged ruff edge
            return x.c(c.fur, t, 1);
        });
        p.fill(tailC, t -> x.c(c.membrane, t, -1));
        p.fill(foot, t -> x.c(c.bone, t, -2));
        p.fill(skull, t -> x.c(c.fur, t, t.face == Face.TOP ? 1 : 0));
        p.fill(mask, t -> {
            x.keepXY(t, MASK);
            return x.c(c.bone, t);
        });
        p.fill(snout, t -> t.face == Face.FRONT ? c.bone.tone(2) : x.c(c.bone, t, -1));
        p.fill(ear1, t -> earC(x, c, t, false));
        p.fill(ear2, t -> earC(x, c, t, true));
        p.fill(wing, t -> wingC(x, c, t, glow));
        for (VanillaSpecies.Eye e : new VanillaSpecies.Eye[]{eyeR, eyeL}) {
            p.fill(e.upperCube, t -> x.c(c.bone, t));
            p.fill(e.lowerCube, t -> x.c(c.bone, t, -1));
            p.fill(e.pupilCube, t -> {
                if (glow) { t.glow = c.irisLo; t.glowA = 0.9f; }   // yeux illuminés
                return c.irisLo;
            });
        }
        // ---- the mask front: eye rims and fangs
        Map<Character, Integer> pal = PixelPainter.pal('R', c.iris, 'r', c.irisLo, 'S', c.bone.tone(1), 'K', 0x140A10);
        // This stamp is 7 by 4, covering the whole mask front. The row masked off by MASK drops
        // the outer texels of the fang row.
        x.stamp(mask, Face.FRONT, 0, 0, new String[]{".SS.SS.", ".KK.KK.", ".KK.KK.", "..K.K.."}, pal);
        // forehead crest
        x.stamp(skull, Face.FRONT, 0, 4, new String[]{"..FMF.."},
                PixelPainter.pal('F', 0xF6F2EA, 'M', 0x1A0E12));
        // inner-light core
        x.stamp(torso, Face.FRONT, 1, 1, new String[]{"GG", "gg"},
                PixelPainter.pal('G', Col.mix(c.soul, 0xFFFFFF, 0.35f), 'g', c.soul));
        // i and j from 1 to 2 glow exactly the 2x2 core stamped at (1, 1) above.
        if (glow) for (int i = 1; i < 3; i++) for (int j = 1; j < 3; j++) x.glow(torso, Face.FRONT, i, j, c.soul, 0.8f);
    }

    private static final PixelPainter.Mask MASK = PixelPainter.mask(
            "#######", "#######", "#######", ".#####.");

    private static int earC(PixelPainter x, Coat c, Texel t, boolean tip) {
        return t.face == Face.FRONT && (tip || t.i == 1) ? x.c(c.membrane, t, 1) : x.c(c.fur, t, tip ? 1 : 0);
    }

    private static int wingC(PixelPainter x, Coat c, Texel t, boolean glow) {
        x.keepZY(t, WING);
        // Only the side faces carry the membrane pattern; the other faces are plain fur.
        if (t.face == Face.TOP || t.face == Face.BOTTOM
                || t.face == Face.FRONT || t.face == Face.BACK) return x.c(c.fur, t);
        // texel grid position on the side face
        int col = (int) Math.floor(t.lz + 2.5f + 1e-3f);
        // The wing hangs from y = 0 down to -6, so -ly gives rows 0 to 5, top to bottom. This
        // matches the six rows of WING.
        int row = (int) Math.floor(-t.ly + 1e-3f);
        // The bone is the top row, the last column and row 3 from column 1 on. Every other texel
        // kept by WING is membrane.
        boolean bone = row == 0 || col == 4 || (row == 3 && col >= 1);
        if (bone) {
            if (c.moon && glow) { t.glow = c.soul; t.glowA = 0.55f; }   // les os du pelage de lune portent la lueur
            return c.moon ? Col.mix(c.membrane.tone(4), c.soul, 0.4f) : c.fur.tone(1);
        }
        return x.c(c.membrane, t, row >= 4 ? 1 : 0);   // membrane, plus claire sur les rangées basses
    }

    @Override
    public int fireflyColor(String companionId) {
        // Only named coats give fireflies. Palette-derived ids, unknown ids and NUIT all return 0.
        Coat c = companionId == null ? null : COATS.get(companionId);
        return c == null ? 0 : c.fireflies;
    }

    @Override
    protected void extras(Pose p, AnimState s, FlyerV6.Mix m) {
        float t = s.time;
        float up = Rigs.clamp(m.happy + m.cheer, 0, 1);
        if (s.detail) Rigs.earTwitch(p, earL[0], earR[0], t, s.seed, m.awake);
        // ears: lean back with cruise, spring and sleep, spread with joy; spring bends the tip
        float tw = Rigs.sin(t * 0.6f) * 0.12f * up;
        float back = -0.3f * m.cruise - s.spring[3] * 0.3f + 0.5f * m.sleep - 0.25f * up;
        p.rotX(earR[0], back).rotX(earL[0], back);
        // The opposite signs keep the two ears spreading and drooping symmetrically.
        p.rotZ(earR[0], -0.2f * up + tw + 0.35f * m.sleep).rotZ(earL[0], 0.2f * up - tw - 0.35f * m.sleep);
        p.rotX(earR[1], -s.spring[2] * 0.4f).rotX(earL[1], -s.spring[2] * 0.4f);
        p.rotY(wingR, -0.5f * m.sleep).rotY(wingL, 0.5f * m.sleep);   // wings fold in while asleep
        // cheer: one full back somersault around X while the body rises in an arc
        if (m.cheer > 0) {
            // This makes one full turn (2π) once actionT reaches about 0.91. A cheer weight of 1/3
            // or more allows the whole turn; for example, cheer 0.2 caps it at 0.6 of a turn.
            float ang = Rigs.ease(Math.min(1, s.actionT * 1.1f)) * 6.2831855f * Math.min(1, m.cheer * 3f);
            // The first lift term peaks at 10 at the half turn and returns to 0 at the full turn.
            // The second term is 0 at actionT 0 and 1 and reaches 2 midway, so the body lands
            // where it started.
            p.rotX(body, -ang).move(body, 0, 5f * (1 - Rigs.cos(ang)) + 2f * Rigs.sin(3.1415927f * s.actionT), 0);
        }
    }

    @Override public float height() { return 15; }
    @Override public float radius() { return 4.5f; }
}

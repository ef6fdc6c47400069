/*
 * Builds and animates the mini wyrm flyer: define assembles the part tree and keeps the cubes and
 * parts it needs in fields, paintCoat colors those cubes from a Coat picked for the companion id,
 * and extras adds neck, head, tail and breath-puff motion to the pose. A Coat comes from the fixed
 * COATS table or is derived from a five-color palette, with GLACE as the fallback. paintCoat and
 * extras read fields that only define assigns, so define has to run first.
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

/** Mini-Wyrm : l'aile serpentin, robe glacee (defaut) ou Aurore. */
public final class MiniWyrmV6 extends FlyerV6 {

    /** Une robe : ecailles + ventre + serie de cristal, iris, aurore et couleur des lucioles. */
    public record Coat(Mat scale, Mat belly, Mat crystal, int iris, boolean aurora, int fireflies) {}

    /** Glace — la robe du Mini-Wyrm de base. */
    public static final Coat GLACE = new Coat(
            Mat.feather("wyrmScale", 0x3E6E9A, 0x5A90BE, 0x74AED8, 0x8CCCF0, 0xBCE6FA),
            Mat.hard("wyrmBelly", 0x8EAAC4, 0xB2CCE0, 0xCAE2F2, 0xDDF4FF, 0xF6FCFF),
            new Mat("wyrmCrystal", Mat.Kind.EYE, new int[] { 0x6AB4D6, 0x92D2EC, 0xC8F4FF, 0xE6FCFF, 0xFFFFFF }),
            0x2A9AE0, false, 0);

    /** Aurore — robe nocturne, cristal lumineux et lucioles. */
    public static final Coat AURORE = new Coat(
            Mat.feather("nightScale", 0x0C1430, 0x141E40, 0x1A2850, 0x22325E, 0x384A80),
            Mat.hard("nightBelly", 0x4A84AA, 0x66A2C8, 0x84C2E6, 0x9FE0FF, 0xCCF2FF),
            new Mat("auroraCrystal", Mat.Kind.EYE,
                    new int[] { 0x1E9A6A, 0x30C888, 0x5CFFB0, 0xA8FFD8, 0xEAFFF4 }),
            0x5CFFB0, true, 0x5CFFB0);

    /** id → robe ; les autres ids derivent leur robe du nuancier. */
    public static final Map<String, Coat> COATS = Map.of(
            "mini_wyrm", GLACE, "mini_wyrm_aurore", AURORE);

    /**
     * Lookup order is the COATS table first, then the palette, then GLACE; a null id skips the
     * table instead of querying the map with null.
     */
    public static Coat coat(String id, int[] palette) {
        Coat c = id == null ? null : COATS.get(id);
        if (c != null) {
            return c;
        }
        // Derivation reads indexes 0 to 3, so a missing palette or one with fewer than five
        // entries falls back to GLACE.
        if (palette == null || palette.length < 5) {
            return GLACE;
        }
        // Couleurs libres : robe derivee du nuancier, cristal en degrade autour de palette[2].
        int cr = palette[2];
        // Five crystal tones from dark to white around palette[2]: 60% shade, 80% shade, the color
        // itself, halfway to white, then pure white.
        Mat crystal = new Mat("crystal", Mat.Kind.EYE, new int[] {
                Col.shade(cr, 0.6f), Col.shade(cr, 0.8f), cr, Col.mix(cr, 0xFFFFFF, 0.5f), 0xFFFFFF });
        // palette[0] gives the scales, palette[1] the belly and palette[3] the iris; derived coats
        // never glow as aurora and have no fireflies.
        return new Coat(Mat.derived("scale", Mat.Kind.FEATHER, palette[0]),
                Mat.derived("belly", Mat.Kind.HARD, palette[1]), crystal, palette[3], false, 0);
    }

    /**
     * The id "mini_wyrm" is also the COATS key for GLACE; the four assignments override the flight
     * tuning fields that the parent class reads.
     */
    public MiniWyrmV6() {
        super("mini_wyrm");
        // Reglages de vol.
        this.beatRate = 0.8f;
        this.spread = 1.4f;
        this.beatAmp = 0.6f;
        this.tailFly = -0.2f;
    }

    /**
     * Kept so extras can bend the neck and show and move the breath puff.
     */
    private Part neckP;
    private Part puff;
    /**
     * Cubes that paintCoat fills. The second fin, left leg, toes, horn and wing reuse these same
     * cubes through share and mirror, so only one reference each is stored.
     */
    private Cube torso, neckC, skull, crown, snout, nose, horn, fin, leg, toes,
            t0, t1, t2, tipC, wing, puffA, puffB;

    @Override
    protected void define(CompanionModel m) {
        Part root = m.root();
        body = root.child("body", 0, 3f, 0);
        chest = body.child("chest", 0, 0, 0);
        torso = chest.cube("torso", -2f, 0, -3f, 4f, 4f, 6f);
        // Ailerons dorsaux.
        Part f1 = body.child("fin1", 0, 3.5f, 0.5f).rot(-35, 0, 0).detail(0.5f);
        fin = f1.cube("fin", -0.5f, 0, -0.5f, 1, 2f, 1).hide(Face.BOTTOM);
        body.child("fin2", 0, 3.5f, -1.5f).rot(-40, 0, 0).detail(0.5f).share(fin, -0.5f, 0, -0.5f);
        // Pattes.
        footR = body.child("footR", -1.5f, 0.5f, 1);
        leg = footR.cube("leg", -0.5f, -3.5f, -0.5f, 1, 3f, 1).hide(Face.BOTTOM, Face.TOP);
        toes = footR.cube("toes", -1, -3.5f, -0.5f, 2f, 1, 2f);
        footL = body.child("footL", 1.5f, 0.5f, 1);
        footL.mirror(leg, -0.5f, -3.5f, -0.5f);
        footL.mirror(toes, -1, -3.5f, -0.5f);
        // Cou et tete.
        neckP = body.child("neck", 0, 3f, 2.5f).rot(-35, 0, 0);
        neckC = neckP.cube("neckC", -1f, -1f, -1f, 2f, 3f, 2f);
        head = neckP.child("head", 0, 2.5f, 0).rot(35, 0, 0);
        skull = head.cube("skull", -3f, -1f, -2.5f, 6f, 5f, 5f);
        crown = head.cube("crown", -2f, 4f, -1.5f, 4f, 1, 3f).hide(Face.BOTTOM);
        snout = head.cube("snout", -2f, -1f, 2.5f, 4f, 2f, 2f).hide(Face.BACK);
        nose = head.cube("nose", -1, 0, 4.5f, 2f, 1, 1).hide(Face.BACK);
        // Yeux.
        eyeR = eye(head, "eyeR", -3f, 3f, 2f, 2f, 2.5f, -2f, 2f, -1, 0);
        eyeL = eye(head, "eyeL", 1f, 3f, 2f, 2f, 2.5f, 1f, 2f, 0, 1);
        // Cornes courtes vers l'arriere, en miroir.
        Part hr = head.child("hornR", -1.5f, 4f, -0.5f).rot(-55, 0, 18);
        horn = hr.cube("horn", -0.5f, 0, -0.5f, 1, 3f, 1).hide(Face.BOTTOM);
        head.child("hornL", 1.5f, 4f, -0.5f).rot(-55, 0, -18).mirror(horn, -0.5f, 0, -0.5f);
        noCast.add(horn);
        // Bouffee de souffle, cachee par defaut.
        puff = head.child("puff", 0, 0.5f, 6.5f).hidden().detail(0.5f);
        puffA = puff.cube("puffA", -1, -1, 0, 2f, 2f, 2f);
        puffB = puff.cube("puffB", 0.5f, 0.5f, 2f, 1, 1, 1);
        noCast.add(puffA);
        noCast.add(puffB);
        // Queue en trois segments.
        Part s0 = body.child("tail0", 0, 2f, -3f).rot(8, 0, 0);
        t0 = s0.cube("t0", -1f, -1f, -3f, 2f, 2f, 3f);
        Part s1 = s0.child("tail1", 0, 0, -3f).rot(-25, 0, 0);
        t1 = s1.cube("t1", -0.5f, -0.5f, -3f, 1, 1, 3f);
        Part s2 = s1.child("tail2", 0, 0, -3f).rot(-35, 0, 0);
        t2 = s2.cube("t2", -0.5f, -0.5f, -2f, 1, 1, 2f);
        Part tp = s2.child("tailTip", 0, 0, -2.5f).rot(45, 0, 0);
        tipC = tp.cube("tip", -0.5f, -1f, -1f, 1, 2f, 2f);
        tail = new Part[] { s0, s1, s2 };
        // Ailes : une plaque, pliee/depliee par rotation.
        wingR = body.child("wingR", -2f, 4f, 1f);
        foldR = wingR.child("foldR", 0, 0, 0).rot(82, 0, 0);
        wing = foldR.cube("wing", -1f, -6f, -4f, 1, 6f, 4f);
        wingL = body.child("wingL", 2f, 4f, 1f);
        foldL = wingL.child("foldL", 0, 0, 0).rot(82, 0, 0);
        foldL.mirror(wing, 0, -6f, -4f);
        // Parures au cou.
        gear(neckP, 1f, 0.5f, -1f, 1f, 1, false);
        scarf(neckP, 1f, 0f, -1f, 1f);
    }

    /** Silhouette dentelee de l'aile (4x6). */
    private static final PixelPainter.Mask WING = PixelPainter.mask(
            "####",
            "####",
            "_###",
            "__##",
            "_###",
            "__##");

    /**
     * Every cube gets a per-texel color function; the offsets passed to x.c shift the chosen
     * material tone darker with -1 or lighter with +1.
     */
    @Override
    protected void paintCoat(Painter p, PixelPainter x, String companionId) {
        Coat c = coat(companionId, p.look.palette());
        boolean spk = p.look.glow();
        Mat sc = c.scale;
        Mat bl = c.belly;

        // The underside and the front use the striped belly; on the sides, row j == 3 takes a
        // darker belly tone as a seam, and everything else is scale.
        p.fill(torso, t -> t.face == Face.BOTTOM || t.face == Face.FRONT
                ? belly(x, bl, t) : (t.side() && t.j == 3) ? x.c(bl, t, -1) : x.c(sc, t));
        p.fill(neckC, t -> t.face == Face.FRONT ? belly(x, bl, t) : x.c(sc, t));
        p.fill(skull, t -> x.c(sc, t, t.face == Face.BOTTOM ? -1 : 0));
        p.fill(crown, t -> x.c(sc, t, 1));
        p.fill(snout, t -> t.face == Face.BOTTOM ? x.c(bl, t) : x.c(sc, t, t.face == Face.TOP ? 1 : 0));
        p.fill(nose, t -> x.c(sc, t, 1));
        // Pattes d'ecailles, serres de cristal.
        p.fill(leg, t -> x.c(sc, t, -1));
        // Only the front face of the toes uses the bright crystal tone 3, which gives the claws.
        p.fill(toes, t -> t.face == Face.FRONT ? c.crystal.tone(3) : x.c(sc, t, -1));
        // Queue : ventre clair dessous.
        p.fill(t0, t -> t.face == Face.BOTTOM ? x.c(bl, t) : x.c(sc, t));
        p.fill(t1, t -> t.face == Face.BOTTOM ? x.c(bl, t) : x.c(sc, t));
        p.fill(t2, t -> x.c(sc, t, 1));
        // Horns and fins share one rule: tone 4 on top and tone 2 elsewhere, glowing only with an
        // aurora coat.
        p.fill(horn, t -> crystalC(c, t, spk, t.face == Face.TOP ? 4 : 2));
        p.fill(fin, t -> crystalC(c, t, spk, t.face == Face.TOP ? 4 : 2));
        // Bout de queue en cristal, lueur plus forte pour l'aurore.
        p.fill(tipC, t -> {
            int col = c.crystal.tone(t.face == Face.FRONT || t.face == Face.TOP ? 4 : 3);
            // Unlike crystalC, the tail tip glows under glow() for any coat, at alpha 0.8 for
            // aurora and 0.5 otherwise.
            if (spk) {
                t.glow = c.crystal.tone(2);
                t.glowA = c.aurora ? 0.8f : 0.5f;
            }
            return col;
        });
        // Ailes : peau d'ecaille, membrane et ruban de cristal.
        p.fill(wing, t -> wingC(x, c, t, spk));
        p.fill(puffA, t -> puffC(x, t));
        p.fill(puffB, t -> puffC(x, t));
        // Yeux, prunelle blanche.
        for (VanillaSpecies.Eye e : new VanillaSpecies.Eye[] { eyeR, eyeL }) {
            // The same scale-colored lids and white pupil are applied to both eyes.
            p.fill(e.upperCube, t -> x.c(sc, t));
            p.fill(e.lowerCube, t -> x.c(sc, t, -1));
            p.fill(e.pupilCube, t -> 0xFFFFFF);
        }
        // Motifs de face : crane, narines, bouche.
        Map<Character, Integer> scales = PixelPainter.pal(
                'D', Col.shade(c.iris, 0.35f), 'I', c.iris, 'B', sc.tone(1));
        // Each pattern row maps a palette letter to a color; D is the iris shaded to 35%, and B is
        // scale tone 1.
        x.stamp(skull, Face.FRONT, 0, 0, new String[] { "BB..BB", "DD..DD", "II..II" }, scales);
        x.stamp(nose, Face.FRONT, 0, 0, new String[] { "KK" },
                PixelPainter.pal('K', sc.tone(0)));
        x.stamp(snout, Face.FRONT, 0, 1, new String[] { "S..S" },
                PixelPainter.pal('S', sc.tone(0)));
    }

    /** Ventre : rangees alternees claires/sombres. */
    private static int belly(PixelPainter x, Mat bl, Texel t) {
        // Stripes by row parity: even j keeps the base tone and odd j gets -1, so j=0 is light,
        // j=1 is dark, j=2 is light again.
        return x.c(bl, t, (t.face == Face.BOTTOM ? t.j & 1 : t.j & 1) == 1 ? -1 : 0);
    }

    /** Teinte de cristal ; lueur pour l'aurore. */
    private static int crystalC(Coat c, Texel t, boolean spk, int op) {
        // The crystal only glows when the coat is aurora and glow is on; without both, just the
        // tone is returned.
        if (c.aurora && spk) {
            t.glow = c.crystal.tone(2);
            t.glowA = 0.7f;
        }
        return c.crystal.tone(op);
    }

    /** Pixel d'aile : peau d'ecaille, membrane et ruban de cristal. */
    private static int wingC(PixelPainter x, Coat c, Texel t, boolean spk) {
        // The jagged mask is applied before any color choice, so the wing outline is the same for
        // every face and every coat.
        x.keepZY(t, WING); // le pan dentele
        // Faces that are not sides, and the narrow front and back ends, stay plain scale; the 4x6
        // grid only applies to the broad faces.
        if (!t.side()) {
            return x.c(c.scale, t);
        }
        if (t.face == Face.FRONT || t.face == Face.BACK) {
            return x.c(c.scale, t); // bouts carres
        }
        // Grille 4x6 : colonne 3 en cristal, le reste en membrane.
        int col = (int) Math.floor(t.lz + 4f + 0.001f);
        // The wing cube spans z -4..0 and y -6..0, so col is 0..3 and row is 0..5; the +0.001
        // pushes exact boundaries into the next cell. For example, lz=-0.5 gives col 3, the
        // crystal strip, and ly=-2.5 gives row 2.
        int row = (int) Math.floor(-t.ly + 0.001f);
        if (col == 3) {
            return crystalC(c, t, spk, row == 0 ? 3 : 2);
        }
        // Row 0 and the part of row 3 from column 1 on stay dark scale. The remaining cells are
        // belly membrane, darker in rows 4 and 5.
        if (row == 0 || (row == 3 && col >= 1)) {
            return x.c(c.scale, t, -1); // rangee du haut et pointe
        }
        return x.c(c.belly, t, row >= 4 ? -1 : 0);
    }

    /** Bouffee givree a bords dentelés. */
    private static int puffC(PixelPainter x, Texel t) {
        // Edges are jagged first; the top and front faces are pure white and the others pale blue.
        x.jag(t, 1);
        return t.face == Face.TOP || t.face == Face.FRONT ? 0xFFFFFF : 0xD8ECF8;
    }

    /** Lucioles : seulement pour les robes connues qui en ont. */
    @Override
    public int fireflyColor(String companionId) {
        // Only ids in COATS can have fireflies, so palette-derived coats and unknown ids return 0,
        // and so does GLACE.
        Coat c = companionId == null ? null : COATS.get(companionId);
        return c == null ? 0 : c.fireflies;
    }

    /**
     * Runs on top of the base flyer pose; up blends happy and cheer, capped at 1.
     */
    @Override
    protected void extras(Pose p, AnimState s, Mix m) {
        float t = s.time;
        float up = Rigs.clamp(m.happy + m.cheer, 0, 1);
        // Le cou se dresse en fete, suit le vol et s'abaisse au sommeil.
        p.rotX(neckP, -0.2f * up + 0.3f * m.cruise + 0.5f * m.sleep);
        p.rotX(head, -0.15f * up - 0.3f * m.cruise);
        // Guard in case tail is empty; the tail base lifts only while perched.
        if (tail.length > 0) {
            p.rotX(tail[0], -0.25f * up * m.perch);
        }
        // Souffle : une bouffee periodique quand il est content.
        if (s.detail && up > 0.3f) {
            // Breath cycle of 60 time units, with the phase offset by seed times 7. The puff grows
            // during the first 45% of the cycle, then k=-1. For example, t=9 with seed 0 gives
            // ph=0.15 and k≈0.33.
            float ph = (t + s.seed * 7f) % 60f / 60f;
            float k = ph < 0.45f ? ph / 0.45f : -1f;
            // La parade lache son souffle d'un coup.
            if (m.cheer > 0.1f) {
                // During a cheer, actionT can raise k, forcing the puff even outside the normal
                // window.
                k = Math.max(k, s.actionT);
            }
            // With k between 0 and 1, the puff slides up to 1.5 and forward to 2.5, and the head
            // nods by sin(πk), deepest at k=0.5.
            if (k >= 0) {
                p.show(puff, true);
                p.move(puff, 0, k * 1.5f, k * 2.5f);
                p.rotX(head, -0.15f * Rigs.sin((float) Math.PI * k));
            }
        }
    }

    @Override
    public float height() {
        return 14f;
    }

    @Override
    public float radius() {
        return 4.5f;
    }
}

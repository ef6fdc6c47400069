/*
 * Builds and paints a blocky fox companion with a chosen number of tails, and animates two
 * orbiting wisps when it has five or more. The constructor fixes the tail count and the fan
 * angles. define() then builds the part tree and stores the template cubes in fields, so it must
 * run before paintCoat(). paintCoat() resolves a Coat, either a named preset or one derived from
 * the look's palette, and paints each template cube once; mirrored and shared copies reuse that
 * result. Each frame, extras() moves the wisps if define() created them.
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

/** V6 — Kitsune : renard à 1, 5 ou 9 queues. Pelages roux, neige, sakura,
 *  céleste (ou dérivés de la palette). Touffes blanches aux joues, bavette
 *  hérissée, marques aux oreilles, aux pattes et sur le crâne, feux-follets
 *  en orbite à partir de 5 queues. */
public final class KitsuneV6 extends QuadrupedV6 {

    /** (fourrure, blanc, marque, pointe, iris, lueur, couleur du feu-follet | 0 = teinte de la pointe). */
    public record Coat(Mat fur, Mat white, Mat mark, Mat tip,
                       int iris, boolean glow, int wisp) {}

    // Blanc crème chaud.
    private static final Mat CREAM = Mat.fur("kitsuneCream",
            0xAA9C98, 0xCEC2BE, 0xE8DED8, 0xF9F3EE, 0xFFFFFF);
    /**
     * Shared by ROUX as its mark and by NEIGE as both mark and tail tip.
     */
    private static final Mat CRIMSON = Mat.fur("kitsuneCrimson",
            0x5A0A14, 0x861422, 0xB42230, 0xD83A40, 0xF06A60);

    /**
     * The four presets differ only in data: ROUX and NEIGE have glow off, and a wisp value of 0
     * makes the wisps fall back to tip.tone(4).
     */
    public static final Coat ROUX     = new Coat(Mat.fur("kitsuneFire",
            0x7A3212, 0xA6461A, 0xCE6222, 0xEC8232, 0xF8A452),
            CREAM, CRIMSON, CREAM, 0xE8A030, false, 0);
    public static final Coat NEIGE    = new Coat(Mat.fur("kitsuneSnow",
            0xA4A2B8, 0xC6C4D4, 0xE2E0E8, 0xF4F3F4, 0xFFFFFF),
            Mat.SNOW, CRIMSON, CRIMSON, 0xC83040, false, 0);
    public static final Coat SAKURA   = new Coat(Mat.fur("kitsuneBlossom",
            0x9E6A7E, 0xC48CA0, 0xE2AEC0, 0xF4CCD8, 0xFFE6EE),
            Mat.fur("blossomWhite", 0xB4A0A8, 0xD6C4CA, 0xEEE0E4, 0xFCF4F6, 0xFFFFFF),
            Mat.fur("sakura", 0x7A1E48, 0xA83466, 0xD45088, 0xF078A8, 0xFFA6C8),
            Mat.fur("sakuraTip", 0xA83466, 0xD45088, 0xF078A8, 0xFFA6C8, 0xFFDCEA),
            0xD8508A, true, 0xFF9AC8);
    public static final Coat CELESTE  = new Coat(Mat.fur("kitsuneStar",
            0x9A9AB8, 0xC0C0D8, 0xDCDCEC, 0xF0F0F8, 0xFFFFFF),
            Mat.SNOW, Mat.fur("celestBlue", 0x1E3A9A, 0x2E56C8, 0x4A7CF0, 0x6AA0FF, 0xA8CCFF),
            Mat.fur("celestTip", 0x2E56C8, 0x4A7CF0, 0x6AA0FF, 0xA8CCFF, 0xE6F2FF),
            0x6AA0FF, true, 0x80C0FF);

    /**
     * These keys are the only ids that coat() and fireflyColor() match against a preset.
     */
    public static final Map<String, Coat> COATS = Map.of(
            "kitsune_roux", ROUX, "kitsune_neige", NEIGE,
            "kitsune_sakura", SAKURA, "kitsune_celeste", CELESTE);

    /**
     * A preset found by id wins, and a null id goes straight to the palette. A palette of at least
     * five ints maps to fur pal[0], white pal[1], mark pal[2] (also used as the tip), iris pal[3],
     * and pal[4], which is both the glow flag and the wisp colour. Example: pal[4] = 0 gives no
     * glow and wisps in the tip tone. A shorter or null palette yields ROUX.
     */
    public static Coat coat(String id, int[] pal) {
        Coat c = id == null ? null : COATS.get(id);
        if (c != null) return c;
        // Procédural : matériaux dérivés de la palette.
        if (pal != null && pal.length >= 5) {
            Mat mark = Mat.derived("mark", Mat.Kind.FUR, pal[2]);
            Mat fur = Mat.derived("fur", Mat.Kind.FUR, pal[0]);
            Mat white = Mat.derived("white", Mat.Kind.FUR, pal[1]);
            return new Coat(fur, white, mark, mark, pal[3], pal[4] != 0, pal[4]);
        }
        return ROUX;
    }

    /**
     * The exact tail count; define() builds this many chains even when the variant id is a
     * bracket.
     */
    private final int count;
    /**
     * Template cubes are null until define() assigns them, and paintCoat() reads them.
     */
    private Cube torso, bib, neckC, skull, cheeks, snout1, snout2, jawC, ear1, ear2;
    private Cube upper, lower, paw;                  // pattes AV (clones L via mirror)
    private Cube thigh, hock, pawB;                  // pattes AR
    private Cube c1, c2, c3, c3s, c4;                // chaine de queue (templates)

    public KitsuneV6(int tails) {
        // Variant id brackets: 9 or more gives kitsune_neuf, 5 to 8 gives kitsune_cinq, anything
        // lower gives kitsune. For example, 7 tails builds seven chains under the cinq id.
        super(tails >= 9 ? "kitsune_neuf" : tails >= 5 ? "kitsune_cinq" : "kitsune");
        this.count = tails;
        // Same degree brackets as the tail yaw in define(); fanSpread gets 90 % of the value in
        // radians.
        float spread = tails >= 9 ? 13 : tails >= 5 ? 18 : 22;
        this.fanSpread = rad(spread) * 0.9f;
        this.tailHappyLift = rad(22.0f); this.tailCalm = 0.07f;
    }

    /**
     * Both slots stay null below five tails, and extras() uses wisp[0] as that test.
     */
    private final Part[] wisp = new Part[2];         // orbites fantômes (5+)
    private Cube wispC;                              // cube partagé des deux feux-follets

    @Override
    protected void define(CompanionModel m) {
        Part root = m.root();

        body = root.child("body", 0, 9, 0);
        chest = body.child("chest", 0, 0, 0);
        torso = chest.cube("torso", -3, -3, -6, 6, 6, 12);
        bib = chest.child("bib", 0, 0, 0).detail(0.5f).cube("bib",
            -2.5f, -4, 5, 5, 3, 2).hide(Face.BACK, Face.TOP);

        neck = body.child("neck", 0, 1, 6);
        neckC = neck.cube("neck", -2, -3, -2, 4, 6, 4);
        gear(neck, 2, -2, -2, 2, 1, false);
        scarfKnotZ = 0;
        scarf(neck, 2, 0.5f, -2, 2);

        head = neck.child("head", 0, 1, 2);
        skull = head.cube("skull", -4, -2, -1, 8, 6, 6);
        cheeks = head.child("cheekTufts", 0, 0, 0).detail().cube("cheeks",
            -5, -2.5f, 1.5f, 10, 2, 3);
        snout1 = head.cube("snout1", -2, -2, 5, 4, 3, 2).hide(Face.BACK);
        snout2 = head.cube("snout2", -1, -2, 7, 2, 2, 2).hide(Face.BACK);
        jaw = head.child("jaw", 0, -2, 5);
        jawC = jaw.cube("jaw", -1, -1, 0, 2, 1, 3);
        eyeR = eye(head, "eyeR", -3, 3, 2, 2, 5, -2, 1, -1, 0);
        eyeL = eye(head, "eyeL",  1, 3, 2, 2, 5,  1, 1,  0, 1);

        // The right side (s = 0) runs first because it creates ear1 and ear2, which the left side
        // then mirrors at the same offsets.
        earR = new Part[2]; earL = new Part[2];
        for (int s = 0; s < 2; s++) {
            Part[] e = s == 0 ? earR : earL;
            e[0] = head.child(s == 0 ? "earR" : "earL", s == 0 ? -2.5f : 2.5f, 4, 1.5f)
                .rot(-4, 0, s == 0 ? 10 : -10);
            e[1] = e[0].child(s == 0 ? "earR2" : "earL2", 0, 2, 0).rot(-6, 0, s == 0 ? -4 : 4);
            if (s == 0) {
                ear1 = e[0].cube("ear1", -1.5f, 0, -0.5f, 3, 2, 1).hide(Face.BOTTOM);
                ear2 = e[1].cube("ear2", -1.5f, 0, -0.5f, 3, 3, 1);
            } else {
                e[0].mirror(ear1, -1.5f, 0, -0.5f);
                e[1].mirror(ear2, -1.5f, 0, -0.5f);
            }
        }

        // Child offsets equal the cube heights above them (-3, then -2), so each segment starts
        // where the previous one ends. Left legs mirror the right-leg cubes.
        legFR = body.child("legFR", -2, -3, 4);
        upper = legFR.cube("upper", -1, -3, -1, 2, 3, 2).hide(Face.TOP);
        lowFR = legFR.child("lowFR", 0, -3, 0);
        lower = lowFR.cube("lower", -1, -2, -1, 2, 2, 2);
        pawFR = lowFR.child("pawFR", 0, -2, 0);
        paw = pawFR.cube("paw", -1, -1, -1, 2, 1, 3);
        legFL = body.child("legFL", 2, -3, 4);
        legFL.mirror(upper, -1, -3, -1);
        lowFL = legFL.child("lowFL", 0, -3, 0);
        lowFL.mirror(lower, -1, -2, -1);
        pawFL = lowFL.child("pawFL", 0, -2, 0);
        pawFL.mirror(paw, -1, -1, -1);

        legBR = body.child("legBR", -2, -2, -4);
        thigh = legBR.cube("thigh", -1.5f, -4, -2.5f, 3, 5, 4);
        lowBR = legBR.child("lowBR", 0, -4, -1);
        hock = lowBR.cube("hock", -1, -2, -1, 2, 2, 2);
        pawBR = lowBR.child("pawBR", 0, -2, 0);
        pawB = pawBR.cube("pawB", -1, -1, -1, 2, 1, 3);
        legBL = body.child("legBL", 2, -2, -4);
        legBL.mirror(thigh, -1.5f, -4, -2.5f);
        lowBL = legBL.child("lowBL", 0, -4, -1);
        lowBL.mirror(hock, -1, -2, -1);
        pawBL = lowBL.child("pawBL", 0, -2, 0);
        pawBL.mirror(pawB, -1, -1, -1);

        // Chaîne de quatre segments par queue, en éventail ; la première queue
        // crée les cubes, les suivantes les partagent.
        int n = count;
        // Segment widths narrow as tails multiply: 1 tail gives 2,3,4,3; 5 tails give 2,3,3,2; 9
        // tails give 1,2,2,1.
        int w1 = n >= 9 ? 1 : 2, w2 = n >= 9 ? 2 : 3, w3 = n >= 9 ? 2 : n >= 5 ? 3 : 4,
                w4 = n >= 9 ? 1 : n >= 5 ? 2 : 3;
        float spread = n >= 9 ? 13 : n >= 5 ? 18 : 22;
        tails = new Part[n][];
        for (int i = 0; i < n; i++) {
            // Centres the fan: with n = 5, off runs from -2 to 2, giving x shifts of -1 to 1, yaw
            // of off*18°, and pitch 24 - |off|*6, so the outer tails pitch 12° less than the
            // middle one.
            float off = i - (n - 1) * 0.5f;
            Part[] c = new Part[4];
            c[0] = body.child("tail" + i, off * 0.5f, 2, -6)
                .rot(24 - Math.abs(off) * (n >= 9 ? 4 : 6), off * spread, 0);
            // The offsets -3, -4 and -5 equal the lengths of c1, c2 and c3, so each joint sits at
            // the end of its parent cube.
            c[1] = c[0].child("tail" + i + "b", 0, 0, -3).rot(-6, 0, 0);
            c[2] = c[1].child("tail" + i + "c", 0, 0, -4).rot(-4, 0, 0);
            c[3] = c[2].child("tail" + i + "d", 0, 0, -5).rot(8, 0, 0);
            // The shell pads c3 by 0.5 on each side and spans z -4.5 to -0.5 inside c3's -5 to 0.
            Part shell = c[2].child("tail" + i + "s", 0, 0, 0).detail(0.5f);
            // Only tail 0 creates cubes; the rest share them, so every tail has identical geometry
            // and paint.
            if (i == 0) {
                c1 = c[0].cube("c1", -w1 * 0.5f, -w1 * 0.5f, -3, w1, w1, 3);
                c2 = c[1].cube("c2", -w2 * 0.5f, -w2 * 0.5f, -4, w2, w2, 4);
                c3 = c[2].cube("c3", -w3 * 0.5f, -w3 * 0.5f, -5, w3, w3, 5);
                c3s = shell.cube("c3s", -w3 * 0.5f - 0.5f, -w3 * 0.5f - 0.5f, -4.5f, w3 + 1, w3 + 1, 4);
                c4 = c[3].cube("c4", -w4 * 0.5f, -w4 * 0.5f, -3, w4, w4, 3);
            } else {
                c[0].share(c1, -w1 * 0.5f, -w1 * 0.5f, -3);
                c[1].share(c2, -w2 * 0.5f, -w2 * 0.5f, -4);
                c[2].share(c3, -w3 * 0.5f, -w3 * 0.5f, -5);
                shell.share(c3s, -w3 * 0.5f - 0.5f, -w3 * 0.5f - 0.5f, -4.5f);
                c[3].share(c4, -w4 * 0.5f, -w4 * 0.5f, -3);
            }
            tails[i] = c;
        }

        // Deux feux-follets en orbite (5 queues et plus), sans ombre portée.
        if (n >= 5) {
            for (int i = 0; i < 2; i++) {
                wisp[i] = root.child("wisp" + i, 0, 12, 0).detail(0.5f);
                if (i == 0) wispC = wisp[i].cube("wisp", -1, -1, -1, 2, 2, 2);
                else wisp[i].share(wispC, -1, -1, -1);
            }
            noCast.add(wispC);
        }
    }

    @Override
    protected void paintCoat(Painter p, PixelPainter x, String companionId) {
        // Glow needs both the coat's flag and the look's glow setting.
        Coat c = coat(companionId, p.look.palette());
        Mat fur = c.fur, white = c.white, mark = c.mark;
        boolean glow = c.glow && p.look.glow();

        p.fill(torso, t -> t.face == Face.BOTTOM ? x.c(white, t) : x.c(fur, t));
        p.fill(bib, t -> { x.jag(t, 2); return x.c(white, t); });
        // Front faces and the lower parts of the sides (y < 10.5) are white; the rest is fur.
        p.fill(neckC, t -> x.c(t.face == Face.FRONT || (t.side() && t.y < 10.5f)
                ? white : fur, t));
        p.fill(skull, t -> {
            if (t.face == Face.BOTTOM) return x.c(white, t);
            if (t.face == Face.FRONT && t.j >= 3) return x.c(white, t);     // blanc museau/front
            if ((t.face == Face.LEFT || t.face == Face.RIGHT) && t.y < 11.5f)
                return x.c(white, t);
            return x.c(fur, t);
        });
        p.fill(cheeks, t -> {                                              // 2 vraies touffettes
            // Mask widths match the cube: 10 columns by 2 rows for the 10×2 XY faces, 3 columns
            // for the depth of 3. '_' texels are dropped, which leaves two tufts.
            x.keepXY(t, PixelPainter.mask("_########_", "##########"));
            x.keepZY(t, PixelPainter.mask("_##", "###"));
            return x.c(white, t);
        });
        p.fill(snout1, t -> (t.face == Face.TOP || (t.side() && t.j == 0)) ? x.c(fur, t) : x.c(white, t));
        p.fill(snout2, t -> {
            if (t.face == Face.TOP) return t.t > 1f ? x.c(Mat.NOSE, t) : x.c(fur, t);
            return t.face == Face.FRONT && t.j == 0 ? x.c(Mat.NOSE, t) : x.c(white, t);
        });
        p.fill(jawC, t -> x.c(white, t));
        // Only column 0 of the front stays fur. The other front texels are white, with -1 passed
        // on row 1.
        p.fill(ear1, t -> t.face == Face.FRONT
                ? (t.i == 0 ? x.c(fur, t) : x.c(white, t, t.j == 1 ? -1 : 0)) : x.c(fur, t));
        p.fill(ear2, t -> {
            // The 3×3 mask trims the 3×3 ear tip to a point before the mark is applied to row 0
            // and the lower back.
            x.keepXY(t, PixelPainter.mask("_#_", "_##", "###"));
            if (t.j == 0 || (t.face == Face.BACK && t.t < 1f))
                return markC(x, c, mark, t, glow, 0.6f);                   // pointes marquées
            return (t.face == Face.FRONT && t.i >= 1) ? x.c(white, t) : x.c(fur, t);
        });

        p.fill(upper, t -> x.c(fur, t));
        // Row 0 of each side face carries the mark, with weaker glow (0.4) than the ears (0.6).
        p.fill(lower, t -> (t.side() && t.j == 0)
                ? markC(x, c, mark, t, glow, 0.4f) : x.c(fur, t));
        p.fill(paw, t -> x.c(white, t, t.face == Face.TOP ? 0 : -1));
        p.fill(thigh, t -> x.c(fur, t));
        p.fill(hock, t -> (t.side() && t.j == 0)
                ? markC(x, c, mark, t, glow, 0.4f) : x.c(fur, t));
        p.fill(pawB, t -> x.c(white, t, t.face == Face.TOP ? 0 : -1));
        // Griffes
        for (Cube pc : new Cube[] { paw, pawB })
            x.stamp(pc, Face.FRONT, 0, 0, new String[] { "t." },
                    PixelPainter.pal('t', Mat.CLAW.tone(2)));

        // Queue : fourrure, bout blanc, pointe colorée (lueur si active).
        p.fill(c1, t -> x.c(fur, t));
        p.fill(c2, t -> x.c(fur, t));
        // -t.lz measures depth toward the tail end. c3 turns white past 3 of its 5 units, and the
        // shell past 3.5.
        p.fill(c3, t -> x.c(-t.lz > 3 ? white : fur, t));
        p.fill(c3s, t -> { x.jag(t, 2); x.jagBack(t, 2); return x.c(-t.lz > 3.5f ? white : fur, t); });
        p.fill(c4, t -> {
            // On c4 (length 3), texels deeper than 1 unit and the back face take the tip colour;
            // only the first unit stays white.
            if (-t.lz > 1 || t.face == Face.BACK) {
                if (glow) { t.glow = c.tip.tone(3); t.glowA = 0.85f; }
                return x.c(c.tip, t);
            }
            return x.c(white, t);
        });
        // Feux-follets : couleur dédiée ou teinte de la pointe, toujours lumineux.
        if (wispC != null)
            p.fill(wispC, t -> {
                // Wisps always glow at full alpha, using the coat's wisp colour or tip.tone(4)
                // when that value is 0.
                t.glow = c.wisp != 0 ? c.wisp : c.tip.tone(4); t.glowA = 1f;
                return Col.shade(c.wisp != 0 ? c.wisp : c.tip.tone(4), 1.05f);
            });

        for (VanillaSpecies.Eye e : new VanillaSpecies.Eye[] { eyeR, eyeL }) {
            // The front face of the upper eyelid gets soot on row ceil(fh)-1; with fh = 2 that is
            // row 1.
            p.fill(e.upperCube, t -> t.face == Face.FRONT && t.j == (int) Math.ceil(t.fh) - 1
                    ? Mat.SOOT.tone(1) : x.c(fur, t));
            p.fill(e.lowerCube, t -> x.c(fur, t));
            p.fill(e.pupilCube, t -> 0x1A0C08);
        }

        // Masque facial : iris, marques du front, des tempes et du crâne.
        var pal = PixelPainter.pal('L', Mat.SOOT.tone(1), 'I', c.iris,
                'M', mark.tone(2), 'm', mark.tone(3), 'w', white.tone(3));
        // Each front-stamp row is 8 characters wide, matching the skull's 8-unit front. The pal
        // entries give the colours for L, I, M, m and w.
        x.stamp(skull, Face.FRONT, 0, 0, new String[] { "...mm...", "LM.MM.ML", ".II..II.", "Mww..wwM" }, pal);
        x.stamp(skull, Face.LEFT, 0, 1, new String[] { "..MM", ".M.." }, pal);
        x.stamp(skull, Face.RIGHT, 2, 1, new String[] { "MM..", "..M." }, pal);
        x.stamp(skull, Face.TOP, 3, 3, new String[] { "mm", "mm", ".m" }, pal);
        if (glow) {
            // Lueur de la marque du front et des iris.
            x.glow(skull, Face.FRONT, 3, 0, mark.tone(4), 0.6f);
            x.glow(skull, Face.FRONT, 4, 0, mark.tone(4), 0.6f);
            for (int i : new int[] { 1, 2, 5, 6 }) x.glow(skull, Face.FRONT, i, 2, c.iris, 0.45f);
        }
    }

    /** Couleur de marque, avec lueur d'intensité {@code a} si active. */
    private static int markC(PixelPainter x, Coat c, Mat mark, Texel t, boolean glow, float a) {
        // The glow always uses mark.tone(4); only its alpha varies by caller.
        if (glow) { t.glow = mark.tone(4); t.glowA = a; }
        return x.c(mark, t);
    }

    @Override
    public int fireflyColor(String companionId) {
        // Only presets with glow on return a colour (SAKURA 0xFF9AC8, CELESTE 0x80C0FF). ROUX,
        // NEIGE and palette-derived coats return 0.
        Coat c = companionId == null ? null : COATS.get(companionId);
        return c != null && c.glow ? c.wisp : 0;
    }

    @Override
    protected float extras(Pose p, AnimState s, Mix m, float jaw) {
        // Leaves jaw unchanged; without wisps there is nothing to animate.
        if (wisp[0] == null) return jaw;
        // The orbit radius shrinks from 9 to 6 as sleep rises. The second wisp is offset by π, so
        // the two stay on opposite sides of the circle.
        float t = s.time, r = Rigs.lerp(9, 6, m.sleep);
        float a0 = t * 0.045f;
        for (int i = 0; i < 2; i++) {                          // orbites opposées
            float a = a0 + i * (float) Math.PI;
            // Height bobs by ±1.5, rises 3 with happy and drops 5 with sleep.
            p.move(wisp[i], Rigs.cos(a) * r,
                    Rigs.sin(t * 0.13f + i * 2f) * 1.5f + 3 * m.happy - 5 * m.sleep,
                    Rigs.sin(a) * r);
            // Scale pulses between 0.7 and 1.0, out of phase between the two wisps.
            p.scale(wisp[i], 0.85f + 0.15f * Rigs.sin(t * 0.4f + i));
        }
        return jaw;
    }

    /**
     * Fixed bounds: height 20 and radius 8, whatever the tail count.
     */
    @Override public float height() { return 20f; }
    @Override public float radius() { return 8f; }
}

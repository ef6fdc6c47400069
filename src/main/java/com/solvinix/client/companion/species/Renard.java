/*
 * Builds a fox companion from a rig of parts and cubes, paints its fur from a Coat, and poses it
 * on each animation frame. define() creates the body, a neck carrying a head with a hinged jaw,
 * two-segment ears, three-joint legs and a five-segment tail, and stores them in fields.
 * paintCoat() and animate() read those fields, so define() must run first. paintCoat() resolves
 * the Coat from the companion id or a custom palette and colours every cube texel by texel.
 * animate() layers gait, body motion, head, ears and tail, then sit and sleep postures, then
 * numbered actions, and finally eyes and gear; sit and sleep weights scale the standing motion
 * down.
 */
package com.solvinix.client.companion.species;

import static com.solvinix.client.companion.species.Rigs.clamp;
import static com.solvinix.client.companion.species.Rigs.cos;
import static com.solvinix.client.companion.species.Rigs.curiousTilt;
import static com.solvinix.client.companion.species.Rigs.earTwitch;
import static com.solvinix.client.companion.species.Rigs.ease;
import static com.solvinix.client.companion.species.Rigs.lerp;
import static com.solvinix.client.companion.species.Rigs.sin;
import static com.solvinix.client.companion.species.Rigs.strideBob;
import static java.lang.Math.abs;
import static java.lang.Math.max;
import static java.lang.Math.min;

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

public final class Renard extends VanillaSpecies {

    /**
     * Float constants used as radian offsets for leg phases and for full-turn rotations in
     * actions.
     */
    private static final float PI = 3.1415927f;
    private static final float TWO_PI = 6.2831855f;

    /**
     * Pelage d'un renard : fourrure, dos, blanc, chaussettes, pointes,
     * iris, pointes lumineuses, étoiles du dos ({@code stars}, 0 = aucune)
     * et couleur des lucioles ({@code fireflies}, 0 = aucune).
     */
    public record Coat(Mat fur, Mat back, Mat white, Mat sock, Mat tip,
                       int iris, boolean glowTips, int stars, int fireflies) {}

    /**
     * Shared by ROUX, which uses it for both its white and its tip slots.
     */
    private static final Mat FOX_WHITE = Mat.fur("foxWhite",
            11181216, 13550272, 15261398, 16380907, 16777215);

    /**
     * ROUX is also the fallback for an unknown id with no usable palette; it has no glowing tips,
     * no back stars and no fireflies.
     */
    public static final Coat ROUX = new Coat(
            Mat.fur("foxOrange", 7219734, 10107930, 12735518, 14709802, 15898696),
            Mat.fur("foxRust", 5382159, 7745046, 10108442, 12079140, 13658672),
            FOX_WHITE,
            Mat.SOOT, FOX_WHITE, 15245360, false, 0, 0);

    public static final Coat ARCTIQUE = new Coat(
            Mat.fur("arcticFur", 10131630, 12500428, 14474210, 15921650, 16777215),
            Mat.fur("arcticBack", 8816286, 10921658, 12895442, 14474468, 15658738),
            Mat.SNOW,
            Mat.fur("arcticSock", 5919840, 7498356, 9208970, 10787998, 12367026),
            Mat.SNOW, 5932728, false, 0, 0);

    public static final Coat ARGENTE = new Coat(
            Mat.fur("silverFur", 1446940, 2368044, 3552318, 4999764, 9342104),
            Mat.fur("silverBack", 920594, 1710112, 2631214, 3815490, 7105142),
            Mat.SNOW,
            Mat.SOOT, Mat.SNOW, 14198840, false, 0, 0);

    /**
     * AURORE has glowing tips and a firefly colour but zero stars, so backC never places stars on
     * it; GALAXIE below sets both stars and fireflies.
     */
    public static final Coat AURORE = new Coat(
            Mat.fur("nightFur", 1448506, 2239062, 3292788, 4609678, 6979246),
            Mat.fur("nightBack", 1053228, 1711684, 2501726, 3423350, 5002896),
            Mat.fur("lilacWhite", 10131126, 12631254, 14473452, 15789816, 16777215),
            Mat.fur("nightSock", 657944, 1184294, 1842230, 2631752, 3816030),
            Mat.fur("auroraTip", 1993336, 2792090, 4638896, 8186570, 13172720),
            8186570, true, 0, 16769658);

    public static final Coat GALAXIE = new Coat(
            Mat.fur("galaxyFur", 1313834, 2102846, 3022934, 4271732, 6310552),
            Mat.fur("galaxyBack", 656920, 1182760, 1840188, 2629202, 3812972),
            Mat.fur("galaxyWhite", 9339568, 11839698, 13813994, 15657210, 16777215),
            Mat.fur("galaxySock", 525850, 920102, 1445944, 2103370, 3023968),
            Mat.fur("galaxyTip", 5913756, 8281284, 10781922, 13415674, 15919359),
            16767082, true,
            16773320, 16771232);

    /**
     * Map.of builds an immutable map, and its get(null) throws NullPointerException, which is why
     * coat() and fireflyColor() check the id for null before looking it up.
     */
    public static final Map<String, Coat> COATS = Map.of(
            "renard_roux", ROUX,
            "renard_polaire", ARCTIQUE,
            "renard_galaxie", GALAXIE,
            "renard_argente", ARGENTE,
            "renard_aurore", AURORE);

    /**
     * Variante connue depuis son id ; sinon pelage dérivé de la palette
     * custom ; sinon {@link #ROUX}.
     *
     * @param palette 0x00RRGGBB : [fur, white, sock, iris]
     */
    public static Coat coat(String companionId, int[] palette) {
        // The id lookup runs first, so a known id always wins over any palette passed alongside
        // it.
        Coat known = companionId == null ? null : COATS.get(companionId);
        if (known != null) return known;
        // A palette needs at least four entries; any entries after index 3 are ignored.
        if (palette == null || palette.length < 4) return ROUX;
        // For palette {a, b, c, d}: fur is derived from a, back from a shaded by 0.84, white and
        // tip both from b, sock from c, and the iris is d. Glow, stars and fireflies are all off
        // for derived coats.
        Mat fur = Mat.derived("fur", Mat.Kind.FUR, palette[0]);
        Mat white = Mat.derived("white", Mat.Kind.FUR, palette[1]);
        return new Coat(fur, Mat.derived("back", Mat.Kind.FUR,
                        Col.shade(palette[0], 0.84f)), white,
                Mat.derived("sock", Mat.Kind.FUR, palette[2]),
                white, palette[3], false, 0, 0);
    }

    /**
     * Passes the species key to VanillaSpecies; all rig parts are created later, in define().
     */
    public Renard() { super("renard"); }

    // --- Rig
    private Part body, chest, neck, head, jaw;
    // Oreilles : [base, pointe] ; queue : de la racine au bout
    private final Part[] earR = new Part[2];
    private final Part[] earL = new Part[2];
    /**
     * The tail runs from index 0 (root, attached to the body) to index 4 (tip). Several loops in
     * animate() count to 5 and rely on this length.
     */
    private final Part[] tail = new Part[5];
    /**
     * For each leg, the upper part hangs from body, low is its child, and the paw is the child of
     * low, so rotating the upper part carries the whole leg. Left legs reuse the right cubes
     * through mirror().
     */
    private Part legFR, legFL, legBR, legBL, lowFR, lowFL, lowBR, lowBL, pawFR, pawFL, pawBR, pawBL;
    /**
     * Built by the superclass eye() in define(); animate() drives them through poseEye().
     */
    private Eye eyeR, eyeL;

    // --- Cuboides
    private Cube torso, bib, neckC, skull, cheeks, snout1, snout2, jawC;
    private Cube ear1, ear2;
    private Cube upper, lower, paw, thigh, hock, pawB;
    private Cube t1, t2, t3, t3s, t4, t5;

    @Override
    protected void define(CompanionModel m) {
        // The body sits 9 units above the model root, and every other part hangs from it, directly
        // or through the neck.
        Part root = m.root();
        // ---- Corps
        body = root.child("body", 0, 9, 0);
        // The chest is a separate child of the body so that the breathing scale in animate()
        // affects only the torso and bib, not the legs or the neck.
        chest = body.child("chest", 0, 0, 0);
        torso = chest.cube("torso", -3, -3, -6, 6, 6, 12);
        // The bib hangs on its own detail(0.5f) child, and its back and top faces are hidden.
        bib = chest.child("bib", 0, 0, 0).detail(0.5f).cube("bib", -2.5f, -4, 5, 5, 3, 2)
                .hide(Face.BACK, Face.TOP);

        // ---- Cou + tete
        neck = body.child("neck", 0, 1, 6);
        neckC = neck.cube("neck", -2, -3, -2, 4, 6, 4);
        gear(neck, 2, -2f, -2, 2f, 1, false);
        // scarfKnotZ is assigned just before scarf() is called, so the scarf is built with this
        // value.
        scarfKnotZ = 0f;
        scarf(neck, 2, 0.5f, -2, 2f);

        // Because the head is a child of the neck, every neck rotation in animate() also carries
        // the head; the head's own rotations add on top.
        head = neck.child("head", 0, 1, 2);
        skull = head.cube("skull", -4, -2, -1, 8, 6, 6);
        cheeks = head.child("cheekTufts", 0, 0, 0).detail()
                .cube("cheeks", -5f, -2.5f, 1.5f, 10, 2, 3);
        snout1 = head.cube("snout1", -2, -2, 5, 4, 3, 2).hide(Face.BACK);
        snout2 = head.cube("snout2", -1, -2, 7, 2, 2, 2).hide(Face.BACK);
        // The jaw pivot sits at the bottom front of the skull (y -2, z 5), so rotX on the jaw in
        // animate() swings the jaw cube open from that point.
        jaw = head.child("jaw", 0, -2, 5);
        jawC = jaw.cube("jaw", -1, -1, 0, 2, 1, 3);

        // ---- Yeux
        eyeR = eye(head, "eyeR", -3.0f, 3.0f, 2.0f, 2.0f, 5.0f, -2.0f, 1.0f, -1, 0);
        eyeL = eye(head, "eyeL", 1.0f, 3.0f, 2.0f, 2.0f, 5.0f, 1.0f, 1.0f, 0, 1);

        // ---- Oreilles (base + pointe), la gauche en miroir de la droite
        for (int s = 0; s < 2; s++) {
            Part[] e = s == 0 ? earR : earL;
            e[0] = head.child(s == 0 ? "earR" : "earL", s == 0 ? -2.5f : 2.5f, 4, 1.5f).rot(-6.0f, 0, s == 0 ? 12 : -12);
            // The tip starts 2 units up the base, which is the base cube's height, and is tilted
            // back the other way on Z, so each ear bends.
            e[1] = e[0].child(s == 0 ? "earR2" : "earL2", 0, 2, 0).rot(-6, 0f, s == 0 ? -4 : 4);
            if (s == 0) {
                ear1 = e[0].cube("ear1", -1.5f, 0, -0.5f, 3, 2, 1).hide(Face.BOTTOM);
                ear2 = e[1].cube("ear2", -1.5f, 0, -0.5f, 3, 2, 1);
            } else {
                e[0].mirror(ear1, -1.5f, 0, -0.5f);
                e[1].mirror(ear2, -1.5f, 0, -0.5f);
            }
        }

        // ---- Pattes (avant)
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
        // Pattes (arriere)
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

        // ---- Queue (5 segments, gaine touffue sur le troisieme)
        tail[0] = body.child("tail1", 0, 2, -6).rot(-42, 0f, 0);
        t1 = tail[0].cube("t1", -1, -1, -2, 2, 2, 3);
        tail[1] = tail[0].child("tail2", 0, 0, -2).rot(6.0f, 0f, 0);
        t2 = tail[1].cube("t2", -1.5f, -1.5f, -4, 3, 3, 4);
        tail[2] = tail[1].child("tail3", 0, 0, -4).rot(8.0f, 0f, 0);
        t3 = tail[2].cube("t3", -2, -2, -5, 4, 4, 5);
        // The shell is an unrotated child of the third segment, so it follows t3 exactly while
        // being slightly larger around it.
        Part shell = tail[2].child("tail3Shell", 0, 0, 0).detail(0.5f);
        t3s = shell.cube("t3s", -2.5f, -2.5f, -4.5f, 5, 5, 4);
        tail[3] = tail[2].child("tail4", 0, 0, -5).rot(10.0f, 0f, 0);
        t4 = tail[3].cube("t4", -1.5f, -1.5f, -3, 3, 3, 3);
        tail[4] = tail[3].child("tail5", 0, 0, -3).rot(8.0f, 0f, 0);
        t5 = tail[4].cube("t5", -1, -1, -1, 2, 2, 1);
    }

    /** Dos : couleur {@code back}, ou une étoile lumineuse sur environ un texel sur 7. */
    private static int backC(PixelPainter x, Coat c, Texel t) {
        // Only coats with non-zero stars reach the hash test. The hash of the texel coordinates is
        // position-based, so the same texels become stars on every paint. About one texel in seven
        // takes the raw star colour plus a 0.9 glow, skipping the material shading.
        if (c.stars != 0 && (SkinNoise.hash(t.u, t.v, 22343) % 7) == 0) {
            t.glow = c.stars;
            t.glowA = 0.9f;
            return c.stars;
        }
        return x.c(c.back, t);
    }

    /**
     * The colour always comes from the tip material; glowTips only adds a glow in tone 3 of that
     * material at 0.85 strength.
     */
    private static int tipC(PixelPainter x, Coat c, Texel t) {
        if (c.glowTips) {
            t.glow = c.tip.tone(3);
            t.glowA = 0.85f;
        }
        return x.c(c.tip, t);
    }

    @Override
    protected void paintCoat(Painter p, PixelPainter x, String companionId) {
        // The Coat is resolved on every paint call, so a changed palette in the look shows up on
        // the next paint.
        Coat c = coat(companionId, p.look.palette());
        Mat fur = c.fur, back = c.back, white = c.white, sock = c.sock;

        // --- Corps : ventre blanc, raie dorsale sur le dessus
        p.fill(torso, t -> t.face == Face.BOTTOM ? x.c(white, t)
                : t.face == Face.TOP ? (Math.abs(t.x) < 1.5f ? backC(x, c, t) : x.c(fur, t))
                : x.c(fur, t));

        // --- Bavette (dentelée)
        p.fill(bib, t -> {
            x.jag(t, 2);
            return x.c(white, t);
        });

        // --- Cou
        p.fill(neckC, t -> x.c(t.face == Face.FRONT || (t.side() && t.y < 10.5f) ? white : fur, t));

        // --- Crâne et museau
        p.fill(skull, t -> {
            if (t.face == Face.BOTTOM) return x.c(white, t);
            // Rows j >= 3 of the front face are white, and the branches are checked in order, so
            // the bottom and front tests win over the side and top tests.
            if (t.face == Face.FRONT && t.j >= 3) return x.c(white, t);     // museau montant
            if ((t.face == Face.LEFT || t.face == Face.RIGHT) && t.y < 11.5f) return x.c(white, t);
            if (t.face == Face.TOP && Math.abs(t.x) < 1.0f) return backC(x, c, t);
            return x.c(fur, t);
        });
        // Grandes joues blanches du renard : coins en escalier
        p.fill(cheeks, t -> {
            // The two masks are 10 and 3 columns wide, matching the cheek cube's width of 10 and
            // depth of 3.
            x.keepXY(t, PixelPainter.mask("_########_", "##########"));
            x.keepZY(t, PixelPainter.mask("_##", "###"));
            return x.c(white, t);
        });
        p.fill(snout1, t -> {
            if (t.face == Face.TOP) return x.c(fur, t);
            // Row 0 of each side stays fur, which gives the ridge along the top of the snout.
            if (t.side() && t.j == 0) return x.c(fur, t);                    // arete du museau
            return x.c(white, t);
        });
        p.fill(snout2, t -> {
            // On top of the snout tip, texels past t 1.0 take the nose material, and the rest
            // stays fur.
            if (t.face == Face.TOP) return t.t > 1.0f ? x.c(Mat.NOSE, t) : x.c(fur, t);
            if (t.face == Face.FRONT && t.j == 0) return x.c(Mat.NOSE, t);
            if (t.side() && t.j == 0) return x.c(fur, t, -1);
            return x.c(white, t);
        });
        // Machoire blanche
        p.fill(jawC, t -> x.c(white, t));

        // --- Oreilles : intérieur blanc, pointe couleur chaussette (ou lumineuse)
        p.fill(ear1, t -> {
            // On the front face, column 0 stays fur and the other columns are white; row 1 uses
            // shade offset -1.
            if (t.face == Face.FRONT) return t.i == 0 ? x.c(fur, t) : x.c(white, t, t.j == 1 ? -1 : 0);
            return x.c(fur, t);
        });
        p.fill(ear2, t -> {
            x.keepXY(t, PixelPainter.mask("_#_", "_##"));
            // The texels marked black are the tip colour: all of row 0, the back face below t 1.0,
            // and one texel on the front face at (1, 1).
            boolean black = t.j == 0 || (t.face == Face.BACK && t.t < 1.0f) || (t.face == Face.FRONT && t.i == 1 && t.j == 1);
            // With glowTips, these texels take the tip colour with a 0.7 glow, weaker than the
            // 0.85 that tipC uses for the tail.
            if (c.glowTips && black) {
                t.glow = c.tip.tone(3);
                t.glowA = 0.7f;
                return x.c(c.tip, t);
            }
            if (black) return x.c(sock, t);
            if (t.face == Face.FRONT) return x.c(white, t);
            return x.c(fur, t);
        });

        // --- Pattes avant : chaussettes sous y = 4
        p.fill(upper, t -> x.c(t.y < 4.0f ? sock : fur, t));
        p.fill(lower, t -> x.c(sock, t));
        p.fill(paw, t -> x.c(sock, t, t.face == Face.TOP ? 0 : -1));
        // --- Pattes arrieres
        p.fill(thigh, t -> x.c(t.y < 4.0f ? sock : fur, t));
        p.fill(hock, t -> x.c(sock, t));
        p.fill(pawB, t -> x.c(sock, t, t.face == Face.TOP ? 0 : -1));
        // Claw marks are stamped on the front face of the front paw cube and the hind paw cube,
        // using tone 2 of the claw material.
        for (Cube pc : new Cube[]{paw, pawB})
            x.stamp(pc, Face.FRONT, 0, 0, new String[]{"t."}, PixelPainter.pal('t', Mat.CLAW.tone(2)));

        // --- Queue : raie dorsale, dessous sombre, bout de couleur tip
        p.fill(t1, t -> x.c(fur, t));
        p.fill(t2, t -> t.face == Face.BOTTOM ? x.c(back, t)
                : t.face == Face.TOP ? backC(x, c, t) : x.c(fur, t));
        p.fill(t3, t -> x.c(t.face == Face.BOTTOM ? back : fur, t));
        p.fill(t3s, t -> {
            x.jag(t, 2);
            x.jagBack(t, 2);
            return t.face == Face.TOP ? backC(x, c, t) : x.c(fur, t);
        });
        // t4 spans z -3 to 0, so -lz > 1 picks its two rear units, the ones next to t5; these take
        // the tip colour, and the front unit stays fur.
        p.fill(t4, t -> -t.lz > 1 ? tipC(x, c, t) : x.c(fur, t));
        p.fill(t5, t -> tipC(x, c, t));

        // --- Yeux : paupières en fourrure, liseré sombre au bas de la paupière haute
        for (Eye e : new Eye[]{eyeR, eyeL}) {
            // The lowest row of the upper lid's front face (j = ceil(fh) - 1) takes a raw sock
            // tone 0 as a dark lash line; every other texel is shaded fur.
            p.fill(e.upperCube, t -> (t.face == Face.FRONT && t.j == (int) Math.ceil(t.fh) - 1)
                    ? sock.tone(0) : x.c(fur, t));
            p.fill(e.lowerCube, t -> x.c(fur, t));
            // The pupil returns a fixed colour, whatever the coat.
            p.fill(e.pupilCube, t -> 0x1A0C08);
        }

        // --- Stickers : yeux, museau, babines
        Map<Character, Integer> pal = PixelPainter.pal('L', fur.tone(0), 'I', c.iris,
                'T', sock.tone(1), 'w', white.tone(3));
        x.stamp(skull, Face.FRONT, 0, 0, new String[]{"........", ".L....L.", ".II..II.", "ww....ww"}, pal);
        x.stamp(snout1, Face.FRONT, 0, 0, new String[]{"T..T"}, pal);
        x.stamp(snout1, Face.LEFT, 1, 0, new String[]{"T", "T"}, pal);
        x.stamp(snout1, Face.RIGHT, 0, 0, new String[]{"T", "T"}, pal);
        x.stamp(jawC, Face.FRONT, 0, 0, new String[]{"mm"}, PixelPainter.pal('m', white.tone(1)));

        // --- Iris lumineux pour les variantes à pointes lumineuses
        if (c.glowTips) {
            // Columns 1, 2, 5 and 6 of row 2 are exactly the 'I' iris texels in the skull stamp
            // above, so only the irises glow.
            for (int i : new int[]{1, 2, 5, 6})
                x.glow(skull, Face.FRONT, i, 2, c.iris, 0.5f);
        }
    }

    @Override
    public int fireflyColor(String companionId) {
        // Only preset ids give a firefly colour; custom palettes and null or unknown ids return 0,
        // and presets with fireflies 0 also return 0.
        Coat c = companionId == null ? null : COATS.get(companionId);
        return c == null ? 0 : c.fireflies;
    }

    // [paupières fermées, plissement], rempli par expression()
    private final float[] lids = new float[2];

    @Override
    public void animate(Pose p, AnimState s) {
        float t = s.time;
        // When detail is off, cur is 0 and every play weight is 0, so actions, ear twitch and
        // curious tilt are all skipped.
        boolean d = s.detail;
        int cur = d ? s.current() : 0;

        // ---- Poids des postures : sommeil, assis, debout
        float sleepW = max(ease(s.sleep), d ? min(1, s.play(27) * 3) : 0);
        float scratch = d ? s.play(1) : 0;
        float pawA = d ? s.play(14) : 0;
        float sing = d ? s.play(18) : 0;
        // Multiplying by (1 - sleepW) lets sleep override sitting, and standW takes what is left.
        // Example: sit = 1 and sleepW = 0.5 give sitW = 0.5 and standW = 0.
        float sitW = max(max(ease(s.sit), scratch), max(pawA, sing)) * (1 - sleepW);
        float standW = clamp(1 - sitW - sleepW, 0, 1);
        float speed = s.walkSpeed * standW;
        float walk = clamp(speed, 0, 1.6f);
        // run ramps linearly from 0 at walkSpeed 1.2 to 1 at 1.7; for example, walkSpeed 1.45
        // gives run = 0.5.
        float run = clamp((s.walkSpeed - 1.2f) / 0.5f, 0, 1) * standW;
        float happy = s.happy * standW;
        float sway = s.spring[0], swayTip = s.spring[1], bob = s.spring[2], surge = s.spring[3];

        // Phases des pattes : trot diagonal, qui passe au galop avec la vitesse
        float ph = s.walkPhase;
        // gallop uses the same ramp but on speed, which is already scaled by standW, so sitting or
        // sleeping removes the gallop as well.
        float gallop = clamp((speed - 1.2f) / 0.5f, 0, 1);
        // At gallop 0 the pairs FL/BR (phase ph) and FR/BL (phase ph + PI) move together, which is
        // a diagonal trot. At gallop 1, FR runs 0.3 behind FL and BR runs 0.3 behind BL, so the
        // front legs and the hind legs move as pairs. aBL is ph + PI at both ends of the lerp.
        float aFL = ph, aFR = lerp(ph + PI, ph + 0.3f, gallop);
        float aBL = lerp(ph + PI, ph + PI, gallop), aBR = lerp(ph, ph + PI + 0.3f, gallop);
        // Each leg helper returns early when walk is near 0, leaving that leg in its rest pose.
        legFront(p, legFL, lowFL, pawFL, aFL, walk);
        legFront(p, legFR, lowFR, pawFR, aFR, walk);
        legHind(p, legBL, lowBL, pawBL, aBL, walk);
        legHind(p, legBR, lowBR, pawBR, aBR, walk);

        // ---- Corps : rebond de foulée, tangage, roulis dans les virages
        p.move(body, 0, strideBob(ph, speed, 0.45f) - run * 0.4f, 0);
        // The pitch from vertical velocity is capped at ±0.35 and scaled by standW; the stride
        // pitch applies only when running.
        p.rotX(body, sin(ph * 2) * 0.05f * run + clamp(-s.vy * 1.4f, -0.35f, 0.35f) * standW);
        p.rotZ(body, sin(ph) * 0.03f * clamp(speed, 0, 1) - clamp(s.turn * 2, -0.2f, 0.2f) * standW);
        // The tuck grows with |vy| and is full at |vy| = 0.25; front legs fold forward and hind
        // legs backward.
        if (!s.onGround) {        // en l'air : pattes repliées
            float tuck = clamp(abs(s.vy) * 4, 0, 1) * standW;
            p.rotX(legFL, -0.6f * tuck).rotX(legFR, -0.6f * tuck);
            p.rotX(legBL, 0.6f * tuck).rotX(legBR, 0.6f * tuck);
            p.rotX(lowFL, 0.7f * tuck).rotX(lowFR, 0.7f * tuck);

        }
        if (s.landing > 0) {
            float l = s.landing * standW;
            // At full landing, the body is 6% shorter and 3% wider and deeper.
            p.scale(body, 1 + 0.03f * l, 1 - 0.06f * l, 1 + 0.03f * l);     // écrasement à l'atterrissage
        }
        // When asleep, the breath is slower (0.06 instead of 0.11) and twice as deep (0.032
        // instead of 0.016), blended by sleepW.
        float breath = sin(t * 0.11f) * 0.016f * (1 - sleepW) + sin(t * 0.06f) * 0.032f * sleepW;
        p.scale(chest, 1 + breath * 0.6f, 1 + breath, 1 + breath * 0.3f);

        // ---- Tete : suit le regard, penche dans les virages
        float awake = 1 - sleepW;
        // Head yaw and pitch are clamped and then faded out by awake, so a sleeping fox ignores
        // where it is looking.
        float hy = clamp(s.headYaw, -1.2f, 1.2f) * awake;
        float hp = clamp(s.headPitch, -0.7f, 0.8f) * awake;
        // Yaw is split: 35% on the neck and 55% on the head. The standing neck also gets a fixed
        // offset scaled by 0.6 × standW.
        p.rotY(neck, hy * 0.35f + rad(-8) * standW * 0.6f).rotY(head, hy * 0.55f);
        p.rotX(neck, hp * 0.30f).rotX(head, hp * 0.55f + clamp(s.vy * 1.2f, -0.3f, 0.3f) * standW);
        p.rotZ(head, (d ? curiousTilt(t, s.seed) : 0) * standW + rad(-6) * standW * 0.6f);
        p.rotY(head, clamp(s.turn * 3, -0.4f, 0.4f) * standW);
        // Running lowers the neck and lifts the head back by a smaller amount, which levels the
        // gaze.
        p.rotX(neck, 0.18f * run).rotX(head, -0.12f * run);

        // ---- Oreilles : couchées à la course et quand il est content
        if (d) earTwitch(p, earL[0], earR[0], t, s.seed, awake);
        // The ears fold back with run, happiness and spring surge; bob adds a floppy component,
        // 40% on the bases and 60% on the tips.
        float earBack = -0.45f * run - 0.28f * happy - surge * 0.25f;
        float earFlop = -bob * 0.5f;
        for (Part[] e : new Part[][]{earL, earR}) {
            p.rotX(e[0], earBack + earFlop * 0.4f);
            p.rotX(e[1], earFlop * 0.6f - surge * 0.15f);
        }
        p.rotZ(earL[1], sway * 0.15f).rotZ(earR[1], sway * 0.15f);

        // ---- Queue : ondulation calme, frétillement vif quand il est content
        float wagA = d ? max(s.play(6), s.play(12)) : 0;
        // The calm amplitude falls to 25% when asleep, and running cuts both waves by up to 70%.
        float calm = 0.08f * lerp(1, 0.25f, sleepW) * (1 - run * 0.7f);
        float brisk = 0.13f * clamp(happy * 0.6f + wagA, 0, 1) * (1 - sleepW) * (1 - run * 0.7f);
        // The gain k goes from 1 at the root to 2 at the tip, and each segment lags 0.6 radians in
        // phase, so the wave travels toward the tip. The first two segments follow sway and the
        // rest follow swayTip.
        for (int i = 0; i < 5; i++) {
            float k = 1 + i * 0.25f;
            float wave = sin(t * 0.09f - i * 0.6f) * calm + sin(t * 0.36f - i * 0.6f) * brisk;
            p.rotY(tail[i], wave * k - (i < 2 ? sway * 0.35f : swayTip * 0.3f));
            p.rotX(tail[i], bob * 0.12f * k);
        }
        // Only the root lifts with happiness and run; the other segments bend back slightly, so
        // the tail arcs.
        p.rotX(tail[0], rad(58) * happy + 0.35f * run - walk * 0.08f + sin(ph * 2) * 0.05f * walk);
        for (int i = 1; i < 5; i++) p.rotX(tail[i], -0.10f * run - rad(8) * happy * 0.5f);

        // jawOpen is accumulated here and in actions(), then clamped to 0..0.9 only once, at the
        // final jaw rotation.
        float jawOpen = happy * (0.20f + 0.08f * sin(t * 0.9f)) + run * 0.12f;
        p.rotX(neck, rad(-14) * happy).rotX(head, rad(-6) * happy);

        // ---- Postures assis / sommeil, puis actions
        if (sitW > 0.001f) sitLayer(p, sitW);

        if (sleepW > 0.001f) sleepLayer(p, sleepW);

        // actions() runs only in detail mode and returns the jaw opening plus any extra opening
        // from the current action.
        if (d) jawOpen = actions(p, s, cur, standW, sitW, jawOpen, scratch, pawA, sing);

        p.rotX(jaw, clamp(jawOpen, 0, 0.9f));
        expression(s, lids);
        float blink = lids[0], squint = lids[1];
        // These action ids force the eyes shut after expression() has run, so they override its
        // blink value.
        if (cur == 12 || cur == 25 || cur == 27 || cur == 8 || cur == 1 || cur == 16) blink = 1;
        if (cur == 18) blink = Math.max(blink, 0.6f);
        if (cur == 24) { squint = 0; blink = 0; }                              // yeux grands ouverts
        // Action 24 both opens the eyes fully and fixes the gaze at 0.
        int g = (cur == 24) ? 0 : gaze(s);
        poseEye(p, eyeR, blink, squint, g);
        poseEye(p, eyeL, blink, squint, g);
        // Gear is posed after the body, head and eyes, and receives the sit weight and a value
        // that rises from 0.10 to 0.28 with run.
        poseGear(p, s, sitW, 0.18f * run + 0.10f);
    }

    /** Patte avant : balancier, le bas de patte se plie pendant la levée. */
    private static void legFront(Pose p, Part up, Part low, Part pw, float phase, float amt) {
        // The threshold stops legs from twitching when walk is near zero.
        if (amt <= 0.001f) return;
        float swing = sin(phase) * 0.6f * amt;
        // lift is non-zero only where cos(phase) < 0, the half of the cycle between PI/2 and
        // 3PI/2. Example: at phase PI, swing = 0 and lift = amt, so the lower leg bends by 0.9 ×
        // amt.
        float lift = max(0, -cos(phase)) * amt;
        p.rotX(up, swing);
        p.rotX(low, 0.9f * lift);
        // The paw counter-rotates by 80% of the swing and curls further during the lift.
        p.rotX(pw, -swing * 0.8f - 0.5f * lift);
    }

    /** Patte arrière : balancier un peu plus court, jarret moins plié. */
    private static void legHind(Pose p, Part up, Part low, Part pw, float phase, float amt) {
        // Same cycle as legFront, but with 0.55 swing, 0.70 lower bend and 0.4 paw curl.
        if (amt <= 0.001f) return;
        float swing = sin(phase) * 0.55f * amt;
        float lift = max(0, -cos(phase)) * amt;
        p.rotX(up, swing);
        p.rotX(low, 0.70f * lift);
        p.rotX(pw, -swing * 0.8f - 0.4f * lift);
    }

    /** Posture assise. */
    private void sitLayer(Pose p, float w) {
        // Sitting tips the body back 30 and drops it 1.6 down and 1.2 back; the hind legs fold
        // forward while their lower joints fold the other way by 70.
        p.rotX(body, rad(-30) * w).move(body, 0, -1.6f * w, -1.2f * w);
        p.rotX(neck, rad(22) * w).rotX(head, rad(10) * w);
        p.rotX(legFR, rad(30) * w).rotX(legFL, rad(30) * w);
        p.rotX(legBR, rad(-62) * w).rotX(legBL, rad(-62) * w)
                .rotX(lowBR, rad(70) * w).rotX(lowBL, rad(70) * w);
        p.rotX(pawBR, rad(22) * w).rotX(pawBL, rad(22) * w);
        p.rotX(tail[0], rad(-12) * w);
        for (int i = 1; i < 5; i++) p.rotY(tail[i], rad(24) * w).rotX(tail[i], rad(-6) * w);
        p.rotZ(head, rad(8) * w);
    }

    private void sleepLayer(Pose p, float w) {
        // The body drops 5.4 so the folded legs rest on the ground; the neck and the tail root
        // both turn to the same side the rest of the tail curls toward.
        p.move(body, 0, -5.4f * w, 0);
        for (Part l : new Part[]{legFR, legFL}) p.rotX(l, rad(-84) * w);
        for (Part l : new Part[]{legBR, legBL}) p.rotX(l, rad(-70) * w);
        for (Part l : new Part[]{lowBR, lowBL}) p.rotX(l, rad(120) * w);
        p.rotX(neck, rad(30) * w).rotY(neck, rad(-30) * w);
        p.rotX(earR[0], rad(40) * w).rotX(earL[0], rad(40) * w);
        p.rotX(tail[0], rad(36) * w).rotY(tail[0], rad(40) * w);
        // la queue s'enroule : la courbure de repos est effacée
        for (int i = 1; i < 5; i++)
            p.rotY(tail[i], rad(42) * w).rotX(tail[i], -tail[i].restX() * w);
    }

    /** Actions ponctuelles ; renvoie l'ouverture de la mâchoire mise à jour. */
    private float actions(Pose p, AnimState s, int cur, float standW, float sitW, float jaw,
                          float scratch, float pawA, float sing) {
        float t = s.time;
        float w = standW;
        // Most cases scale by a = play(cur) × standW, so they fade out while sitting or sleeping.
        // Cases 1, 14 and 18 use the weights passed in instead; case 25 omits standW; cases 17 and
        // 26 use standW alone.
        switch (cur) {
            case 1 -> {
                p.rotX(legBR, (-0.9f + sin(t * 2.4f) * 0.45f) * scratch).rotX(lowBR, -0.4f * scratch);
                p.rotZ(head, 0.35f * scratch).rotY(neck, -0.35f * scratch);
            }
            case 2 -> {
                float a = s.play(cur) * w;
                // sin(TWO_PI × actionT) completes one full period per unit of actionT, which gives
                // one head shake each way.
                p.rotY(neck, sin(TWO_PI * s.actionT) * 0.45f * a).rotY(head, sin(TWO_PI * s.actionT) * 0.5f * a)
                        .rotX(head, -0.15f * a);
            }
            case 3 -> {
                float a = s.play(cur) * w;
                p.rotX(neck, 0.5f * a).rotX(head, (0.25f + sin(t * 1.7f) * 0.06f) * a)
                        .rotX(body, 0.1f * a);
                jaw += max(0, sin(t * 1.7f)) * 0.06f * a;
            }
            case 6, 12 -> {
                float a = s.play(cur) * w;
                // Cases 6 and 12 share a weight; only 6 bounces the body and only 12 tilts the
                // head and folds the ears.
                if (cur == 6) p.move(body, 0, abs(sin(t * 0.3f)) * 0.25f * a, 0);
                if (cur == 12) {
                    p.rotZ(head, sin(t * 0.45f) * 0.25f * a).rotX(neck, -0.15f * a);
                    for (Part[] e : new Part[][]{earL, earR}) p.rotX(e[0], -0.45f * a);
                }
            }
            // These three ids share the lowered front stance. The neck lifts for 22 and dips for
            // 10 and 7; only 7 opens the jaw, and only 10 and 22 sway the tail.
            case 7, 10, 22 -> {
                float a = s.play(cur) * w;
                p.rotX(body, 0.30f * a).move(body, 0, -1.2f * a, 0);
                p.rotX(legFL, -0.9f * a).rotX(legFR, -0.9f * a).rotX(pawFL, 0.6f * a).rotX(pawFR, 0.6f * a);
                p.rotX(legBL, -0.3f * a).rotX(legBR, -0.3f * a);
                p.rotX(neck, cur == 22 ? 0.20f * a : -0.30f * a).rotX(head, -0.20f * a);
                p.rotX(tail[0], 0.6f * a);
                if (cur != 7) for (int i = 0; i < 5; i++) p.rotY(tail[i], sin(t * 0.7f - i * 0.6f) * 0.3f * a);
                if (cur == 7) jaw += 0.4f * a;
            }
            case 8 -> {
                float a = s.play(cur) * w;
                p.rotY(neck, 0.9f * a).rotY(head, 0.5f * a).rotX(head, (0.45f + sin(t * 1.3f) * 0.12f) * a);
            }
            case 11 -> {
                float a = s.play(cur) * w;
                float sh = sin(t * 2.6f) * a;
                p.rotZ(body, sh * 0.3f).rotZ(head, -sh * 0.35f);
                p.rotZ(earL[0], -sh * 0.5f).rotZ(earR[0], -sh * 0.5f);
                for (int i = 0; i < 5; i++) p.rotY(tail[i], sh * 0.25f);
            }
            case 13 -> {
                float a = s.play(cur) * w;
                p.rotX(neck, 0.75f * a).rotX(head, 0.35f * a);
                jaw += Math.max(0f, sin(t * 1.2f)) * 0.35f * a;
            }
            case 14 -> {
                p.rotX(legFR, -1.15f * pawA).rotX(lowFR, 0.5f * pawA).rotX(pawFR, -0.3f * pawA);
                p.rotZ(head, -0.25f * pawA);
                jaw += 0.15f * pawA;
            }
            case 15 -> {
                float a = s.play(cur) * w;
                p.move(body, 0, -4.5f * a, 0);
                p.rotX(legFL, -1.2f * a).rotX(legFR, -1.2f * a).rotX(legBL, 0.9f * a).rotX(legBR, 0.9f * a);
                // ease(actionT) × TWO_PI spins the body through one full turn about Z over the
                // action.
                p.rotZ(body, ease(s.actionT) * TWO_PI);                      // tour complet
            }
            case 16 -> {
                float a = s.play(cur) * w;
                // k saturates at a = 0.4, so the lying-on-the-side pose is complete early and
                // holds for the rest of the action.
                float k = min(1, a * 2.5f);
                p.move(body, 0, -4.2f * k, 0).rotZ(body, 1.5f * k);          // couché sur le flanc
                p.rotZ(legFL, -0.30f * k).rotZ(legFR, 0.30f * k)
                        .rotZ(legBL, -0.30f * k).rotZ(legBR, 0.30f * k)
                        .rotX(neck, 0.2f * k);
                jaw += 0.25f * k;
            }
            case 17 -> {
                // j peaks at 8 when actionT is 0.5 and moves the whole model root, so the flip
                // happens in the air.
                float j = sin(PI * s.actionT) * 8;
                p.move(p.model.root(), 0, j * standW, 0);
                p.rotX(body, -TWO_PI * ease(s.actionT) * standW);            // salto
                p.rotX(legFL, -0.7f * standW).rotX(legFR, -0.7f * standW)
                        .rotX(legBL, 0.7f * standW).rotX(legBR, 0.7f * standW);
            }
            case 18 -> {
                p.rotX(neck, -0.55f * sing).rotX(head, -0.45f * sing);
                for (Part[] e : new Part[][]{earL, earR}) p.rotX(e[0], -0.30f * sing);
                jaw += (0.5f + sin(t * 0.3f) * 0.1f) * sing;
            }
            case 19 -> {
                float a = s.play(cur) * w;
                p.rotX(body, 0.15f * a).rotX(neck, 0.45f * a);
                p.rotX(legFL, (-0.5f + sin(t * 1.6f) * 0.6f) * a).rotX(lowFL, max(0, sin(t * 1.6f)) * 0.8f * a);
                p.rotX(legFR, (-0.5f - sin(t * 1.6f) * 0.6f) * a).rotX(lowFR, max(0, -sin(t * 1.6f)) * 0.8f * a);
                p.rotX(tail[0], 0.5f * a);
            }
            case 20 -> {
                float a = s.play(cur) * w;
                p.move(body, 0, -2.2f * a, 0).rotX(body, 0.08f * a);           // accroupi
                p.rotX(legFL, -0.5f * a).rotX(legFR, -0.5f * a).rotX(lowFL, 0.9f * a).rotX(lowFR, 0.9f * a);
                p.rotX(legBL, -0.5f * a).rotX(legBR, -0.5f * a).rotX(lowBL, 0.9f * a).rotX(lowBR, 0.9f * a);
                p.rotX(neck, 0.35f * a);
                for (Part[] e : new Part[][]{earL, earR}) p.rotX(e[0], -0.9f * a);   // oreilles couchées
                p.rotX(tail[0], -0.5f * a);
            }
            case 21 -> {
                float a = s.play(cur) * w;
                float hop = abs(sin(t * 0.5f));
                p.move(p.model.root(), 0, hop * 4 * a, 0);
                p.rotX(legFL, -0.8f * hop * a).rotX(legFR, -0.6f * (1 - hop) * a);   // pattes avant en contre-phase
                jaw += 0.3f * a;
            }
            case 23 -> {
                float a = s.play(cur) * w;
                float beat = sin(t * 0.45f);
                p.rotZ(body, beat * 0.22f * a).rotZ(head, -beat * 0.3f * a);  // tête en contrepoint du corps
                p.move(body, 0, abs(beat) * 1.6f * a, 0);
                p.rotX(legFL, max(0, beat) * -0.8f * a).rotX(legFR, max(0, -beat) * -0.8f * a);
                for (int i = 0; i < 5; i++) p.rotY(tail[i], beat * 0.3f * a);
                jaw += 0.2f * a;
            }
            case 24 -> {
                float a = s.play(cur) * w;
                p.rotX(neck, -0.2f * a).rotX(head, -0.1f * a);
                for (Part[] e : new Part[][]{earL, earR}) p.rotX(e[0], 0.25f * a);
            }
            case 25 -> {
                float a = s.play(cur);
                p.rotX(neck, -0.3f * a).rotX(head, -0.25f * a);
                for (Part[] e : new Part[][]{earL, earR}) p.rotX(e[0], -0.4f * a);
                jaw += 0.85f * a;
            }
            case 26 -> {
                // Saut : accroupi, vol avec rotation du corps, réception
                float u = s.actionT;
                // crouch eases in over u 0 to 0.35, then releases linearly to 0 at 0.45. air maps
                // u 0.4 to 0.85 onto 0 to 1, overlapping the end of the release. Example: u =
                // 0.625 gives air = 0.5, a lift of sin(PI/2) × 10 = 10 and a forward move of 3.
                float crouch = u < 0.35f ? ease(u / 0.35f) : (u < 0.45f ? 1 - (u - 0.35f) / 0.1f : 0);
                float air = (u >= 0.4f && u < 0.85f) ? (u - 0.4f) / 0.45f : -1f;   // -1 = pas en vol
                p.move(body, 0, -1.8f * crouch * w, 0);
                p.rotX(legFL, -0.3f * crouch * w).rotX(lowFL, 0.6f * crouch * w)
                        .rotX(legFR, -0.3f * crouch * w).rotX(lowFR, 0.6f * crouch * w);
                p.rotX(legBL, -0.4f * crouch * w).rotX(lowBL, 0.8f * crouch * w)
                        .rotX(legBR, -0.4f * crouch * w).rotX(lowBR, 0.8f * crouch * w);
                for (Part[] e : new Part[][]{earL, earR}) p.rotX(e[0], 0.3f * w);
                p.rotX(neck, 0.25f * crouch * w);
                if (air >= 0) {                                                  // vol
                    p.move(p.model.root(), 0, sin(PI * air) * 10 * w, air * 6 * w);
                    p.rotX(body, lerp(-0.5f, 1.2f, air) * w);
                    p.rotX(legFL, -1 * w).rotX(legFR, -1 * w).rotX(legBL, 0.9f * w).rotX(legBR, 0.9f * w);
                    p.rotX(tail[0], -0.4f * w);
                } else if (u >= 0.85f) {                                         // réception
                    // l falls from 1 at u = 0.85 to 0 at u = 1. The root stays 6 forward, which
                    // equals air × 6 at the end of the flight, so there is no jump back.
                    float l = 1 - (u - 0.85f) / 0.15f;
                    p.move(p.model.root(), 0, 0, 6 * w);
                    p.rotX(body, 0.5f * l * w).rotX(neck, 0.5f * l * w).rotX(tail[0], 0.8f * l * w);
                }
            }
            case 28 -> {
                // This weight saturates once play(28) reaches 1/3.
                float a = min(1, s.play(cur) * 3) * w;
                float step = max(0, -cos(s.walkPhase));
                p.move(body, 0, -1.4f * a, 0).rotX(neck, 0.3f * a).rotX(head, -0.15f * a);
                // The two lower front legs use -cos and cos of the walk phase, so they bend on
                // alternate halves of the cycle.
                p.rotX(lowFL, (0.4f + 0.5f * step) * a).rotX(lowFR, (0.4f + 0.5f * max(0, cos(s.walkPhase))) * a);
                p.rotX(legBL, -0.35f * a).rotX(legBR, -0.35f * a).rotX(lowBL, 0.6f * a).rotX(lowBR, 0.6f * a);
                for (Part[] e : new Part[][]{earL, earR}) p.rotX(e[0], 0.25f * a);
                p.rotX(tail[0], 0.25f * a);
            }
            default -> { }
        }
        // Action 4 has no case in the switch; it spins the whole root through one turn about Y.
        if (cur == 4) p.rotY(p.model.root(), ease(s.actionT) * TWO_PI);
        // Sauts : 5 = saut sur place, 9 = bond vers l'avant
        float j = (cur == 5) ? Rigs.jump(s, 6f)
                : (cur == 9) ? sin(PI * s.actionT) * 5 : 0;
        // Only a positive j moves anything. For action 9, the height peaks at 5 mid-action while
        // the root moves 4 forward in total; the leg tuck is full once j reaches 3.
        if (j > 0) {
            p.move(p.model.root(), 0, j * standW, cur == 9 ? s.actionT * 4 * standW : 0);
            float tuck = clamp(j / 3, 0, 1) * standW;
            p.rotX(legFL, -0.7f * tuck).rotX(legFR, -0.7f * tuck).rotX(legBL, 0.7f * tuck).rotX(legBR, 0.7f * tuck);
            // For action 9, the body pitch runs from 0.4 at the start to -0.4 at the end, tilting
            // nose-up on takeoff and nose-down on landing.
            if (cur == 9) p.rotX(body, (0.4f - 0.8f * s.actionT) * standW);
        }
        return jaw;
    }

    /**
     * Fixed size values for the species; they do not change with the coat or the pose.
     */
    @Override public float height() { return 19f; }
    @Override public float radius() { return 8f; }
}

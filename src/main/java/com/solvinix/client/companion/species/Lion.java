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
 * Le lion : crinière à trois anneaux et collerette claire, queue articulée terminée par une touffe.
 * Quatre livrées nommées (savane, blanc, atlas, soleil), sinon une livrée tirée de la palette.
 */
public final class Lion extends VanillaSpecies {
    /** Livrée du lion. spots = taches plus sombres sur les flancs ; maneGlow = lueur de la crinière (0 = aucune). */
    public record Coat(Mat fur, Mat cream, Mat mane, Mat maneLight, Mat dark, Mat nose,
                       int iris, boolean spots, int maneGlow, int fireflies) {}

    /** Le nez brun du lion. */
    private static final Mat NOSE_BROWN = Mat.hard("lionNose", 0x2A1612, 0x45261C, 0x6B3A2E, 0x7A4636, 0x8A5440);
    /** Le trait de la bouche. */
    private static final int MOUTH = 0x3A2418;

    /** Savane : robe fauve, crinière brune, flancs tachetés. */
    public static final Coat SAVANE = new Coat(
            Mat.fur("lionFur", 0x7A4A1E, 0xA6682C, 0xC88A40, 0xE2AA5C, 0xF2C882),
            Mat.fur("lionCream", 0xB49A78, 0xD6BE98, 0xECDABA, 0xFCF0D8, 0xFFFFF4),
            Mat.fur("lionMane", 0x4A240E, 0x6A3816, 0x8C5020, 0xAC6A2C, 0xC8883E),
            Mat.fur("lionRuff", 0x6A3E18, 0x8E5624, 0xB07232, 0xCC8E44, 0xE0AA5E),
            Mat.fur("lionTuft", 0x1E120C, 0x2E1C12, 0x40281A, 0x543622, 0x6C4A30),
            NOSE_BROWN, 0xC88A2A, true, 0, 0);
    /** Blanc : robe pâle, ventre neige, iris bleu. */
    public static final Coat BLANC = new Coat(
            Mat.fur("whiteLionFur", 0x8C929E, 0xA9AEB8, 0xCDD1D8, 0xE4E7EB, 0xF2F3F5),
            Mat.SNOW,
            Mat.fur("whiteLionMane", 0x9A8A6A, 0xB8A888, 0xD2C4A4, 0xE8DCC0, 0xF4ECD6),
            Mat.fur("whiteLionRuff", 0xA89A7A, 0xC4B696, 0xDCD0B2, 0xEEE4CC, 0xFAF4E4),
            Mat.fur("whiteLionTuft", 0x7A6C54, 0x94866C, 0xAE9E80, 0xC4B696, 0xD8CCB0),
            Mat.hard("whiteLionNose", 0x3E2426, 0x5A3436, 0x7A4A4A, 0x8C5A58, 0x9C6A66),
            0x4A8AD6, true, 0, 0);
    /** Atlas : crinière presque noire et robe brune, sans taches. */
    public static final Coat ATLAS = new Coat(
            Mat.fur("atlasFur", 0x5E3416, 0x864E22, 0xA86A32, 0xC48444, 0xDCA262),
            Mat.fur("atlasCream", 0xA48C6C, 0xC6AE8A, 0xE0CCAA, 0xF4E6CA, 0xFFF8E8),
            Mat.fur("atlasMane", 0x0C0706, 0x170E0A, 0x241610, 0x342016, 0x4C3020),
            Mat.fur("atlasRuff", 0x2A170C, 0x3C2212, 0x52301A, 0x6A4022, 0x86562E),
            Mat.fur("atlasTuft", 0x0A0606, 0x140C0A, 0x201410, 0x2E1E16, 0x42301E),
            NOSE_BROWN, 0xF0C030, false, 0, 0);
    /** Soleil : robe de la savane, crinière dorée qui luit, accompagnée de lucioles. */
    public static final Coat SOLEIL = new Coat(
            SAVANE.fur(), SAVANE.cream(),
            Mat.fur("sunMane", 0x7A1A06, 0xB8380C, 0xE86414, 0xFF9030, 0xFFD070),
            Mat.fur("sunRuff", 0xA8400C, 0xD86A18, 0xFF9A30, 0xFFC050, 0xFFE89A),
            Mat.fur("sunTuft", 0x6A1406, 0xA0300C, 0xD85814, 0xFF8A2C, 0xFFC868),
            NOSE_BROWN, 0xE8A82A, false, 0xFFB030, 0xFFB030);
    public static final Map<String, Coat> COATS = Map.of("lion_savane", SAVANE, "lion_blanc", BLANC,
            "lion_atlas", ATLAS, "lion_soleil", SOLEIL);
    /**
     * A named id wins over the palette. Otherwise the palette needs at least four entries: [0]
     * fur, [1] cream, [2] mane, [3] iris, and an optional [4] for the mane glow. A null id with a
     * null or shorter palette falls back to SAVANE. Palette coats never have spots or fireflies.
     */
    public static Coat coat(String id, int[] palette) {
        Coat c = id == null ? null : COATS.get(id);
        if (c != null) return c;
        if (palette != null && palette.length >= 4) {
            Mat mane = Mat.derived("mane", Mat.Kind.FUR, palette[2]);
            return new Coat(Mat.derived("fur", Mat.Kind.FUR, palette[0]),
                    Mat.derived("cream", Mat.Kind.FUR, palette[1]), mane,
                    Mat.derived("ruff", Mat.Kind.FUR, Col.mix(palette[2], palette[0], 0.45f)),
                    Mat.derived("tuft", Mat.Kind.FUR, Col.shade(palette[2], 0.6f)),
                    NOSE_BROWN, palette[3], false,
                    palette.length > 4 ? palette[4] : 0, 0);
        }
        return SAVANE;
    }

    public Lion() { super("lion"); }

    private Part body, chest, neck, head, jaw, mane;
    private final Part[] earR = new Part[1];
    private final Part[] earL = new Part[1];
    private final Part[] tail = new Part[5];
    private Part legFR, legFL, legBR, legBL, lowFR, lowFL, lowBR, lowBL, pawFR, pawFL, pawBR, pawBL;
    private Eye eyeR, eyeL;
    private Cube torso, neckMane, skull, muzzle1, muzzle2, jawC, ringA, ringB, ringC, ruff, ear, earTop;
    private Cube upper, lower, paw, thigh, hock, pawB;
    private Cube t1, t2, t3, t4, tuft;

    @Override
    protected void define(CompanionModel m) {
        Part root = m.root();

        body = root.child("body", 0, 10, 0);
        chest = body.child("chest", 0, 0, 0);
        torso = chest.cube("torso", -3, -3, -7, 6, 6, 13);
        neck = body.child("neck", 0, 2, 5);
        // Le jabot de crinière, l'équipement et le foulard tiennent au cou.
        neckMane = neck.cube("neckMane", -3.5f, -4, -3, 7, 8, 6);
        gear(neck, 3.5f, -4, -3, 3, 1, false);
        scarf(neck, 3.5f, -4, -3, 3);
        head = neck.child("head", 0, 1.5f, 3);
        skull = head.cube("skull", -3.5f, -2, -2, 7, 6, 6);
        // The skull spans z -2 to 4 and muzzle1 starts at z 4, so muzzle1's back face lies against
        // the skull and is hidden. muzzle2 starts at z 6, where muzzle1 ends.
        muzzle1 = head.cube("muzzle1", -2.5f, -2, 4, 5, 3, 2).hide(Face.BACK);
        muzzle2 = head.cube("muzzle2", -1.5f, -1, 6, 3, 2, 1).hide(Face.BACK);
        jaw = head.child("jaw", 0, -2, 4);
        jawC = jaw.cube("jaw", -2, -1, 0, 4, 1, 2);
        eyeR = eye(head, "eyeR", -2.5f, 3, 2, 2, 4, -1.5f, 1f, -1, 0);
        eyeL = eye(head, "eyeL", 0.5f, 3, 2, 2, 4, 0.5f, 1f, 0, 1);
        // La crinière : trois anneaux autour de la tête et une collerette claire devant.
        mane = head.child("mane", 0, 1, -1);
        ringB = mane.cube("ringB", -6.5f, -3, -2, 13, 6, 3);
        ringC = mane.child("maneMid", 0, 0, 0).detail().cube("ringC", -5.5f, -4, -1.5f, 11, 8, 3);
        ringA = mane.cube("ringA", -4.5f, -5, -1, 9, 10, 3);
        ruff = mane.child("ruff", 0, 0, 0).detail(0.5f).cube("ruff", -4.5f, -4, 2.5f, 9, 6, 1);
        // Les oreilles : la gauche reprend la droite en miroir.
        for (int s = 0; s < 2; s++) {
            Part e = head.child(s == 0 ? "earR" : "earL", s == 0 ? -2.5f : 2.5f, 4, 2).rot(-6, 0, s == 0 ? 14 : -14);
            if (s == 0) { earR[0] = e;
                ear = e.cube("ear", -1.5f, 0, -0.5f, 3, 1, 1).hide(Face.BOTTOM);
                earTop = e.cube("earTop", -1f, 1, -0.5f, 2, 1, 1).hide(Face.BOTTOM);
            } else { earL[0] = e;
                // The left ear mirrors the cubes made on the first pass, so the right ear must be
                // built first; the loop order guarantees this.
                e.mirror(ear, -1.5f, 0, -0.5f);
                e.mirror(earTop, -1f, 1, -0.5f);
            }
        }

        // Pattes : haut > bas > pied, chaque jointure est une charnière (axe X).
        legFR = body.child("legFR", -2, -2, 3.5f);
        upper = legFR.cube("upper", -1.5f, -4, -1.5f, 3, 4, 3).hide(Face.TOP);
        lowFR = legFR.child("lowFR", 0, -4, 0);
        lower = lowFR.cube("lower", -1, -2, -1, 2, 2, 2);
        pawFR = lowFR.child("pawFR", 0, -2, 0);
        paw = pawFR.cube("paw", -1.5f, -2, -1.5f, 3, 2, 4);

        legFL = body.child("legFL", 2, -2, 3.5f);
        // Each left leg mirrors the right leg's cube, so the right leg must be defined above it.
        legFL.mirror(upper, -1.5f, -4, -1.5f);
        lowFL = legFL.child("lowFL", 0, -4, 0);
        lowFL.mirror(lower, -1, -2, -1);
        pawFL = lowFL.child("pawFL", 0, -2, 0);
        pawFL.mirror(paw, -1.5f, -2, -1.5f);

        legBR = body.child("legBR", -2, -1, -4.5f);
        thigh = legBR.cube("thigh", -1.5f, -4, -3, 3, 6, 5);
        lowBR = legBR.child("lowBR", 0, -4, -1.5f);
        hock = lowBR.cube("hock", -1, -3, -1, 2, 3, 2);
        pawBR = lowBR.child("pawBR", 0, -3, 0);
        pawB = pawBR.cube("pawB", -1.5f, -2, -1.5f, 3, 2, 4);

        legBL = body.child("legBL", 2, -1, -4.5f);
        legBL.mirror(thigh, -1.5f, -4, -3);
        lowBL = legBL.child("lowBL", 0, -4, -1.5f);
        lowBL.mirror(hock, -1, -3, -1);
        pawBL = lowBL.child("pawBL", 0, -3, 0);
        pawBL.mirror(pawB, -1.5f, -2, -1.5f);

        // La queue : quatre segments articulés et la touffe au bout.
        tail[0] = body.child("tail1", 0, 2, -7).rot(-48, 0, 0);
        // Each tail child sits at z -3, the far end of its parent cube, so every segment's front
        // face is hidden against the previous one.
        t1 = tail[0].cube("t1", -1, -1, -3, 2, 2, 3).hide(Face.FRONT);
        tail[1] = tail[0].child("tail2", 0, 0, -3).rot(-10, 0, 0);
        t2 = tail[1].cube("t2", -0.5f, -0.5f, -3, 1, 1, 3).hide(Face.FRONT);
        tail[2] = tail[1].child("tail3", 0, 0, -3).rot(6, 0, 0);
        t3 = tail[2].cube("t3", -0.5f, -0.5f, -3, 1, 1, 3).hide(Face.FRONT);
        tail[3] = tail[2].child("tail4", 0, 0, -3).rot(18, 0, 0);
        t4 = tail[3].cube("t4", -0.5f, -0.5f, -3, 1, 1, 3).hide(Face.FRONT);
        tail[4] = tail[3].child("tuft", 0, 0, -3).rot(18, 0, 0);
        tuft = tail[4].cube("tuft", -1.5f, -1.5f, -3, 3, 3, 3);
    }

    @Override
    protected void paintCoat(Painter p, PixelPainter x, String companionId) {
        Coat c = coat(companionId, p.look.palette());
        Mat fur = c.fur;
        Mat cream = c.cream;
        // Ventre et bas des flancs crème ; le reste en robe, tachetée selon la livrée.
        p.fill(torso, t -> {
            if (t.face == Face.BOTTOM) return x.c(cream, t);
            // Only the side faces below y 8 turn cream; front and back faces keep the coat.
            if (t.side() && t.face != Face.FRONT && t.face != Face.BACK && t.y < 8) return x.c(cream, t);
            return spot(x, c, fur, t);
        });
        // Le jabot de crinière, coupé en biseau.
        p.fill(neckMane, t -> {
            // The mask has 8 rows of 6 cells, matching neckMane's height 8 and depth 6. The
            // underscores in the first two rows trim two cells, then one, to form the bevel.
            x.keepZY(t, PixelPainter.mask("__####", "_#####", "######", "######", "######", "######", "######", "######"));
            x.jag(t, 2); maneGlow(c, t, 0.3f); return x.c(c.mane, t, t.face == Face.BACK ? -1 : 0);
        });
        // Les anneaux de crinière, aux bords effrangés...
        for (Cube rc : new Cube[]{ringA, ringB, ringC}) {
            // The ring flag is computed outside the lambda so each fill captures its own value.
            boolean front = rc == ringA;
            // Edge texels glow at 0.7 and the rest at 0.35. ringA keeps the same tone on every
            // face, while the back faces of the other two rings go one tone darker.
            p.fill(rc, t -> { x.jag(t, 2); rag(t); maneGlow(c, t, t.edge < 1.2f ? 0.7f : 0.35f);
                return x.c(c.mane, t, front ? 0 : t.face == Face.BACK ? -1 : 0); });
        }
        // ... et la collerette claire, dentelée en bas.
        p.fill(ruff, t -> { x.keepXY(t, PixelPainter.mask("#########", "#########", "#########", "#########", "#########", "_#_###_#_"));
            maneGlow(c, t, 0.25f); return x.c(c.maneLight, t); });
        // Crâne et museau : dessous et joues crème, truffe au bout, dessous de gueule sombre.
        p.fill(skull, t -> {
            if (t.face == Face.BOTTOM) return x.c(cream, t);
            if (t.side() && t.face != Face.BACK && t.y < 12.5f) return x.c(cream, t);
            return x.c(fur, t);
        });
        p.fill(muzzle1, t -> {
            // Two light texels on the first row, at columns 1 and 3; the rest of the underside is
            // dark.
            if (t.face == Face.BOTTOM) return t.j == 0 && (t.i == 1 || t.i == 3) ? Mat.SNOW.tone(4) : 0x3A1014;
            if (t.face == Face.TOP) return x.c(fur, t);
            if (t.side() && t.j == 0) return x.c(fur, t);
            return x.c(cream, t);
        });
        p.fill(muzzle2, t -> {
            if (t.face == Face.TOP) return x.c(c.nose, t);
            if (t.face == Face.FRONT && t.j == 0) return x.c(c.nose, t);
            if (t.face == Face.BOTTOM) return 0x3A1014;
            return x.c(cream, t);
        });
        p.fill(jawC, t -> {
            // Light texels at row 1, columns 0 and 3 of the 4-wide jaw top; the rest is pink.
            if (t.face == Face.TOP) return t.j == 1 && (t.i == 0 || t.i == 3) ? Mat.SNOW.tone(4) : Mat.PINK.tone(1);
            return x.c(cream, t);
        });
        // Oreilles : duvet clair à l'intérieur, dos sombre.
        p.fill(ear, t -> {
            if (t.face == Face.BACK) return x.c(c.dark, t);
            if (t.face == Face.FRONT) return t.i == 1 ? x.c(cream, t, -1) : x.c(fur, t);
            return x.c(fur, t);
        });
        p.fill(earTop, t -> t.face == Face.BACK || t.face == Face.TOP ? x.c(c.dark, t) : x.c(fur, t));
        // Pattes en robe, pieds un ton plus sombres sauf dessus.
        p.fill(upper, t -> spot(x, c, fur, t));
        p.fill(lower, t -> x.c(fur, t));
        p.fill(paw, t -> x.c(fur, t, t.face == Face.TOP ? 0 : -1));
        p.fill(thigh, t -> spot(x, c, fur, t));
        p.fill(hock, t -> x.c(fur, t));
        p.fill(pawB, t -> x.c(fur, t, t.face == Face.TOP ? 0 : -1));
        // Les griffes, à l'avant des pieds.
        for (Cube pc : new Cube[]{paw, pawB}) x.stamp(pc, Face.FRONT, 0, 1,
                new String[]{"c.c"}, PixelPainter.pal('c', Mat.CLAW.tone(2)));
        // La queue : la touffe s'effiloche au bout.
        p.fill(t1, t -> x.c(fur, t));
        p.fill(t2, t -> x.c(fur, t));
        p.fill(t3, t -> x.c(fur, t));
        // t4 spans z -3 to 0, so only the last unit toward the tip is dark.
        p.fill(t4, t -> -t.lz > 2 ? x.c(c.dark, t) : x.c(fur, t)); // bout sombre
        // Glowing coats paint the tuft in the mane material so it matches the mane. Others use the
        // dark material.
        p.fill(tuft, t -> { x.jag(t, 1); maneGlow(c, t, 0.6f); return x.c(c.maneGlow != 0 ? c.mane : c.dark, t); });
        // Les yeux : paupières en robe, bord sombre à la paupière du haut, pupille sombre.
        for (Eye e : new Eye[]{eyeR, eyeL}) {
            // The last row of the front face gets the dark edge. ceil handles a face height that
            // is not a whole number.
            p.fill(e.upperCube, t -> t.face == Face.FRONT && t.j == (int) Math.ceil(t.fh) - 1
                    ? c.dark.tone(0) : x.c(fur, t));
            p.fill(e.lowerCube, t -> x.c(fur, t));
            p.fill(e.pupilCube, t -> 0x140A06);
        }
        // Le visage : sourcils clairs, trait sombre, iris.
        Map<Character, Integer> pal = PixelPainter.pal('b', fur.tone(4), 'L', c.dark.tone(0),
                'I', c.iris, 'i', Col.shade(c.iris, 0.78f), 'w', cream.tone(4), 'T', c.dark.tone(2),
                'd', Col.shade(cream.tone(2), 0.72f), 'm', cream.tone(1));
        x.stamp(skull, Face.FRONT, 0, 0, new String[]{".b...b.", ".L...L.", ".Ii.iI."}, pal);
        // Le museau : marques sur le dessus et de part et d'autre, puis la bouche.
        x.stamp(muzzle1, Face.TOP, 0, 0, new String[]{"wT.Tw", "....."}, pal);
        x.stamp(muzzle1, Face.FRONT, 0, 1, new String[]{"d...d", ".m.m."}, pal);
        x.stamp(muzzle2, Face.FRONT, 0, 1, new String[]{".m."}, PixelPainter.pal('m', MOUTH));
    }

    /** Taches plus sombres sur les flancs, pour les livrées tachetées. */
    private static int spot(PixelPainter x, Coat c, Mat fur, Texel t) {
        // floorMod keeps the result in 0..10 even for negative coordinates, so about one texel in
        // eleven is darkened. Example: i 1, j 0, y 8 gives 3 + 0 + 8 = 11, which is a spot. Front
        // faces and unspotted coats are never darkened.
        if (c.spots && t.side() && t.face != Face.FRONT && Math.floorMod(t.i * 3 + t.j * 5 + (int) t.y, 11) == 0)
            return x.c(fur, t, -1);
        return x.c(fur, t);
    }

    /**
     * Effrange les faces avant et arrière d'un anneau de crinière : les coins et quelques pixels
     * du bord deviennent transparents.
     */
    private static void rag(Texel t) {
        if (t.face != Face.FRONT && t.face != Face.BACK) return;
        // Rounding up after subtracting 1e-3 keeps a size that is a hair above a whole number from
        // gaining an extra column. For example, a width just over 9 still gives w 9.
        int w = (int) Math.ceil(t.fw - 1e-3f), h = (int) Math.ceil(t.fh - 1e-3f);
        boolean border = t.i == 0 || t.j == 0 || t.i == w - 1 || t.j == h - 1;
        if (!border) return;
        boolean corner = (t.i == 0 || t.i == w - 1) && (t.j == 0 || t.j == h - 1);
        // Corners are always cleared. Other border texels are cleared when (7i + 3j) mod 5 is 0.
        // Example: i 0, j 5 gives 15, which is cleared; i 0, j 1 gives 3, which is kept.
        if (corner || Math.floorMod(t.i * 7 + t.j * 3, 5) == 0) t.alpha = 0;
    }

    /** Fait luire la crinière des livrées qui ont une lueur. */
    private static void maneGlow(Coat c, Texel t, float a) {
        // A coat without glow leaves the texel's glow fields untouched.
        if (c.maneGlow == 0) return;
        t.glow = c.maneGlow;
        t.glowA = a;
    }

    @Override
    public int fireflyColor(String companionId) {
        // Only named coats have fireflies. A null id, or one that coat() resolves from the
        // palette, returns 0 even when that coat's mane glows.
        Coat c = companionId == null ? null : COATS.get(companionId);
        return c == null ? 0 : c.fireflies; // 0 = pas de lucioles
    }

    /**
     * After expression(), lids[0] is read as blink and lids[1] as squint.
     */
    private final float[] lids = new float[2];

    @Override
    public void animate(Pose p, AnimState s) {
        float t = s.time;
        boolean d = s.detail;
        // Without detail, cur is 0, so no action-specific eye rules, jaw moves or actions apply.
        int cur = d ? s.current() : 0;
        // Poids des postures : couché, puis assis (grattage, patte et chant comptent comme assis).
        float sleepW = Math.max(Rigs.ease(s.sleep), d ? Math.min(1f, s.play(27) * 3f) : 0f);
        float scratch = d ? s.play(1) : 0f, pawA = d ? s.play(14) : 0f, sing = d ? s.play(18) : 0f;
        // Sleep overrides sitting: sitW is scaled by (1 - sleepW), and standW is whatever is left,
        // clamped to 0..1. Example: sleepW 0.5 and sit 1 give sitW 0.5 and standW 0.
        float sitW = Math.max(Math.max(Rigs.ease(s.sit), scratch), Math.max(pawA, sing)) * (1f - sleepW);
        float standW = Rigs.clamp(1f - sitW - sleepW, 0f, 1f);

        float speed = s.walkSpeed * standW;
        float walk = Rigs.clamp(speed, 0, 1.6f);
        // run uses the raw walkSpeed and is then weighted by standW. It is 0 up to 1.2 and reaches
        // 1 at 1.7. gallop below uses the already weighted speed instead; for example, speed 1.45
        // gives gallop 0.5.
        float run = Rigs.clamp((s.walkSpeed - 1.2f) / 0.5f, 0, 1) * standW;
        float happy = s.happy * standW;
        float sway = s.spring[0], swayTip = s.spring[1], bob = s.spring[2], surge = s.spring[3];
        float ph = s.walkPhase;

        // La marche : pas à quatre temps ; au galop, les deux avants puis les deux arrières, presque ensemble.
        float gallop = Rigs.clamp((speed - 1.2f) / 0.5f, 0, 1);
        // At gallop 0 the legs are a quarter cycle apart: FL 0, BL pi/2, FR pi, BR 3pi/2. At
        // gallop 1, FR trails FL by 0.3 rad, BL sits at pi, and BR at pi + 0.3.
        float aFL = ph, aFR = Rigs.lerp(ph + (float) Math.PI, ph + 0.3f, gallop);
        float aBL = Rigs.lerp(ph + (float) Math.PI / 2, ph + (float) Math.PI, gallop);
        float aBR = Rigs.lerp(ph + (float) Math.PI * 1.5f, ph + (float) Math.PI + 0.3f, gallop);
        legFront(p, legFL, lowFL, pawFL, aFL, walk); legFront(p, legFR, lowFR, pawFR, aFR, walk);
        legHind(p, legBL, lowBL, pawBL, aBL, walk); legHind(p, legBR, lowBR, pawBR, aBR, walk);
        p.move(body, 0, Rigs.strideBob(ph, speed, 0.4f) - run * 0.5f, 0);
        p.rotX(body, Rigs.sin(ph * 2) * 0.05f * run + Rigs.clamp(-s.vy * 1.4f, -0.35f, 0.35f) * standW);
        p.rotZ(body, Rigs.sin(ph) * 0.045f * Rigs.clamp(speed, 0, 1) * (1 - gallop) - Rigs.clamp(s.turn * 2, -0.2f, 0.2f) * standW);
        // En l'air, les pattes se replient sous le ventre.
        if (!s.onGround) {
            // The tuck is full once |vy| reaches 0.25.
            float tuck = Rigs.clamp(Math.abs(s.vy) * 4f, 0, 1) * standW;
            p.rotX(legFL, -0.6f * tuck); p.rotX(legFR, -0.6f * tuck);
            p.rotX(legBL, 0.6f * tuck); p.rotX(legBR, 0.6f * tuck);
        }
        // À l'atterrissage, le corps s'écrase un peu.
        if (s.landing > 0f) { float l = s.landing * standW; p.scale(body, 1 + 0.03f * l, 1 - 0.06f * l, 1 + 0.03f * l); }
        // Respiration — petite éveillé, ample et lente en sommeil.
        float breath = Rigs.sin(t * 0.1f) * 0.016f * (1 - sleepW) + Rigs.sin(t * 0.055f) * 0.03f * sleepW;
        p.scale(chest, 1 + breath * 0.6f, 1 + breath, 1 + breath * 0.3f);
        // Port de tête : regard libre (yaw/pitch) + curiosité (tilt) + assiette sous la vélocité.
        float awake = 1 - sleepW;
        // Head yaw is split 0.3 to the neck and 0.6 to the head. awake scales it to zero, so a
        // sleeping lion ignores where it is looking.
        float hy = Rigs.clamp(s.headYaw, -1.2f, 1.2f) * awake;
        float hp = Rigs.clamp(s.headPitch, -0.7f, 0.8f) * awake;
        p.rotY(neck, hy * 0.3f); p.rotY(head, hy * 0.6f);
        p.rotX(neck, hp * 0.25f); p.rotX(head, hp * 0.6f + Rigs.clamp(s.vy * 1.2f, -0.3f, 0.3f) * standW);
        // Inclinaison de curiosité, et la tête qui suit le virage.
        p.rotZ(head, (d ? Rigs.curiousTilt(t, s.seed) * 0.6f : 0) * standW);
        p.rotY(head, Rigs.clamp(s.turn * 3, -0.4f, 0.4f) * standW);
        p.rotX(neck, 0.12f * run); p.rotX(head, -0.1f * run); // encolure qui se tend à la course
        // Crinière : balancement suivant les ressorts et la foulée.
        p.rotX(mane, -bob * 0.06f - surge * 0.05f + Rigs.sin(ph * 2 - 1.2f) * 0.03f * walk);
        p.rotY(mane, -sway * 0.05f);
        // Oreilles : frémissements, couchées à la course.
        if (d) Rigs.earTwitch(p, earL[0], earR[0], t, s.seed, awake);
        float earBack = -0.35f * run - surge * 0.2f;
        p.rotX(earL[0], earBack - bob * 0.2f); p.rotX(earR[0], earBack - bob * 0.2f);
        // Queue : ondulation calme, plus vive quand il est content.
        float calm = 0.07f * Rigs.lerp(1f, 0.25f, sleepW) * (1 - run * 0.6f);
        float lively = 0.09f * Rigs.clamp(happy * 0.7f + (d ? s.play(6) : 0f), 0, 1) * (1 - sleepW);
        // k grows from 0.7 to 1.7 along the tail (i 4 gives 1.7), so the tip swings widest. The
        // first two segments follow sway; the rest follow swayTip.
        for (int i = 0; i < 5; i++) {
            float k = 0.7f + i * 0.25f;
            float wave = Rigs.sin(t * 0.08f - i * 0.6f) * calm + Rigs.sin(t * 0.22f - i * 0.7f) * lively;
            p.rotY(tail[i], wave * k - (i < 2 ? sway * 0.3f : swayTip * 0.3f));
            p.rotX(tail[i], bob * 0.1f * k);
        }
        if (d) p.rotX(tail[4], Rigs.pulse(t, s.seed, 41, 110f, 10f) * 0.5f);

        // La queue se relève de joie et à la course.
        p.rotX(tail[0], rad(30) * happy + 0.75f * run + Rigs.sin(ph * 2) * 0.05f * walk);
        // At full run, each segment's rest bend (-10, 6, 18 and 18 degrees from define) is offset
        // by 60%, which straightens the tail.
        for (int i = 1; i < 5; i++) p.rotX(tail[i], -tail[i].restX() * 0.6f * run);
        float jawOpen = 0.04f * happy; // à peine entrouverte quand il est content
        p.rotX(neck, rad(-8) * happy); p.rotX(head, rad(-6) * happy);

        // Postures assise et couchée.
        if (sitW > 0.001f) sitLayer(p, sitW);
        if (sleepW > 0.001f) sleepLayer(p, sleepW);
        if (d) jawOpen = actions(p, s, cur, standW, sitW, jawOpen, scratch, pawA, sing);
        // Actions add to jawOpen on top of the happy value. The clamp keeps the total in 0..0.95
        // even when the roar's 0.95 is added.
        p.rotX(jaw, Rigs.clamp(jawOpen, 0, 0.95f));

        // Yeux : fermés pendant certaines actions.
        expression(s, lids);
        float blink = lids[0], squint = lids[1];
        // The order matters: the roar and actions 24 and 28 come after the closed-eye list and
        // override it.
        if (cur == 12 || cur == 25 || cur == 27 || cur == 8 || cur == 1 || cur == 16) blink = 1f;
        if (cur == 18) blink = Math.max(blink, 0.6f); // chant : yeux mi-clos
        if (cur == 26) { blink = 0f; squint = 0.5f; } // rugissement : yeux plissés
        if (cur == 24 || cur == 28) { squint = 0; blink = 0; } // yeux grands ouverts
        int g = cur == 24 ? 0 : gaze(s); // regard droit devant pendant l'action 24
        poseEye(p, eyeR, blink, squint, g);
        poseEye(p, eyeL, blink, squint, g);
        poseGear(p, s, sitW, 0.12f * run);
    }

    // ---- Pattes : balancier et levée du pied selon la phase ; rien sous un seuil de marche.

    private static void legFront(Pose p, Part up, Part low, Part pw, float phase, float amt) {
        // Below the threshold nothing is written, so standing, sitting and sleeping poses leave
        // the legs to the other layers.
        if (amt <= 0.001f) return;
        float swing = Rigs.sin(phase) * 0.5f * amt;
        // Lift is non-zero only during the half of the cycle where cos is negative, and the foot
        // rises during that half.
        float lift = Math.max(0, -Rigs.cos(phase)) * amt;
        p.rotX(up, swing); p.rotX(low, 0.8f * lift); p.rotX(pw, -swing * 0.8f - 0.45f * lift);
    }

    private static void legHind(Pose p, Part up, Part low, Part pw, float phase, float amt) {
        if (amt <= 0.001f) return;
        float swing = Rigs.sin(phase) * 0.45f * amt;
        float lift = Math.max(0, -Rigs.cos(phase)) * amt;
        p.rotX(up, swing); p.rotX(low, 0.65f * lift); p.rotX(pw, -swing * 0.8f - 0.4f * lift);
    }

    // ---- Postures (poids 0→1) ----------------------------------------------------------------

    private void sitLayer(Pose p, float w) {
        p.rotX(body, rad(-30) * w).move(body, 0, -2.4f * w, -1.6f * w);
        p.rotX(neck, rad(18) * w); p.rotX(head, rad(8) * w);
        // Pattes avant tendues ; pattes arrière repliées sous le corps.
        p.rotX(legFR, rad(30) * w); p.rotX(legFL, rad(30) * w);
        p.rotX(legBR, rad(-58) * w); p.rotX(legBL, rad(-58) * w);
        p.rotX(lowBR, rad(72) * w); p.rotX(lowBL, rad(72) * w);
        p.rotX(pawBR, rad(16) * w); p.rotX(pawBL, rad(16) * w);
        p.rotX(tail[0], rad(-14) * w);
        // At w 1 the rest bend of segments 1 to 4 is fully offset, so the tail lies straight and
        // curls only through rotY.
        for (int i = 1; i < 5; i++) { p.rotY(tail[i], rad(20) * w); p.rotX(tail[i], -tail[i].restX() * w); }
    }

    private void sleepLayer(Pose p, float w) {
        p.move(body, 0, -5.2f * w, 0);
        p.rotX(legFR, rad(-84) * w); p.rotX(legFL, rad(-84) * w);
        p.rotX(lowFR, rad(-6) * w); p.rotX(lowFL, rad(-6) * w);
        p.rotX(legBR, rad(-74) * w); p.rotX(legBL, rad(-74) * w);
        p.rotX(lowBR, rad(110) * w); p.rotX(lowBL, rad(110) * w);
        p.rotX(neck, rad(22) * w).rotY(neck, rad(-18) * w); p.rotX(head, rad(10) * w); p.rotZ(head, rad(12) * w);
        p.rotX(earR[0], rad(20) * w); p.rotX(earL[0], rad(20) * w);
        p.rotX(tail[0], rad(42) * w).rotY(tail[0], rad(38) * w);
        for (int i = 1; i < 5; i++) { p.rotY(tail[i], rad(26) * w); p.rotX(tail[i], -tail[i].restX() * w); }
    }

    // ---- Actions ---------------------------------------------------------------------------

    /** Applique l'action en cours et renvoie l'ouverture de mâchoire. */
    private float actions(Pose p, AnimState s, int cur, float standW, float sitW, float jaw,
                          float scratch, float pawA, float sing) {
        float t = s.time, w = standW;
        switch (cur) {
            case 1 -> { // grattage : patte arrière droite, tête de côté, encolure tournée
                p.rotX(legBR, (-1f + Rigs.sin(t * 2.4f) * 0.4f) * scratch); p.rotX(lowBR, -0.3f * scratch);
                p.rotZ(head, 0.35f * scratch); p.rotY(neck, -0.3f * scratch);
            }
            case 2 -> { float a = s.play(cur) * w; // la tête tourne de part et d'autre
                p.rotY(neck, Rigs.sin(6.2831855f * s.actionT) * 0.35f * a);
                p.rotY(head, Rigs.sin(6.2831855f * s.actionT) * 0.55f * a);
                p.rotX(head, -0.12f * a); }
            case 3 -> { float a = s.play(cur) * w; // encolure et tête inclinées
                p.rotX(neck, 0.45f * a); p.rotX(head, (0.3f + Rigs.sin(t * 1.6f) * 0.05f) * a); p.rotX(body, 0.08f * a); }
            // Action 6 adds no motion here. Its weight is used earlier to liven up the tail.
            case 6, 12 -> { float a = s.play(cur) * w; // 6 : rien de plus ; 12 : tête qui se balance
                if (cur == 12) { p.rotZ(head, Rigs.sin(t * 0.35f) * 0.25f * a); p.rotX(neck, -0.2f * a);
                    p.rotZ(body, Rigs.sin(t * 0.35f) * 0.05f * a); // le corps suit doucement
                    p.rotX(earL[0], -0.35f * a); p.rotX(earR[0], -0.35f * a); // oreilles couchées
                    p.scale(mane, 1 + 0.05f * a); p.rotX(tail[0], 0.5f * a); } // crinière gonflée, queue relevée
            }
            case 7, 10, 22 -> { float a = s.play(cur) * w; // avant baissé, pattes avant allongées
                p.rotX(body, 0.28f * a).move(body, 0, -1.4f * a, 0);
                p.rotX(legFL, -1f * a).rotX(legFR, -1f * a);
                p.rotX(pawFL, 0.7f * a).rotX(pawFR, 0.7f * a);
                p.rotX(legBL, -0.3f * a).rotX(legBR, -0.3f * a);
                p.rotX(neck, cur == 22 ? 0.25f * a : -0.3f * a); p.rotX(head, -0.2f * a); p.rotX(tail[0], 0.7f * a);
                if (cur == 7) { jaw += 0.6f * a; } // gueule ouverte
                else for (int i = 0; i < 5; i++) p.rotY(tail[i], Rigs.sin(t * 0.22f - i * 0.6f) * 0.15f * a);
            }
            case 8 -> { float a = s.play(cur) * w; // patte avant droite levée
                p.rotX(legFR, -1.2f * a).rotX(lowFR, 0.9f * a);
                p.rotX(neck, 0.3f * a); p.rotX(head, (0.35f + Rigs.sin(t * 1.5f) * 0.1f) * a);
                p.rotY(head, -0.3f * a);
                jaw += Math.max(0, Rigs.sin(t * 1.5f)) * 0.25f * a; // la gueule s'ouvre en rythme
            }
            case 11 -> { float a = s.play(cur) * w; // balancement latéral de tout le corps
                float sh = Rigs.sin(t * 2.4f) * a;
                p.rotZ(body, sh * 0.22f); p.rotZ(head, -sh * 0.35f); p.rotZ(mane, -sh * 0.15f);
                p.rotZ(earL[0], -sh * 0.5f); p.rotZ(earR[0], -sh * 0.5f);
                for (int i = 0; i < 5; i++) p.rotY(tail[i], sh * 0.2f);
            }
            case 13 -> { float a = s.play(cur) * w; // tête inclinée, gueule qui s'ouvre
                p.rotX(neck, 0.65f * a); p.rotX(head, 0.4f * a);
                jaw += Math.max(0, Rigs.sin(t * 1.1f)) * 0.35f * a; }
            case 14 -> { // patte avant droite tendue
                p.rotX(legFR, -1.2f * pawA); p.rotX(lowFR, 0.45f * pawA); p.rotX(pawFR, -0.3f * pawA);
                p.rotZ(head, -0.2f * pawA); jaw += 0.12f * pawA; // gueule entrouverte
            }
            case 15 -> { float a = s.play(cur) * w; // tour complet du corps, pattes repliées
                p.move(body, 0, -4.5f * a, 0);
                p.rotX(legFL, -1.2f * a).rotX(legFR, -1.2f * a).rotX(legBL, 0.9f * a).rotX(legBR, 0.9f * a);
                p.rotZ(body, Rigs.ease(s.actionT) * 6.2831855f);
            }
            case 16 -> { float a = s.play(cur) * w; // couché sur le flanc
                // k reaches full weight at a 0.4, so the lion tips onto its side early in the
                // action.
                float k = Math.min(1f, a * 2.5f);
                p.move(body, 0, -4.5f * k, 0).rotZ(body, 1.5f * k);
                p.rotZ(legFL, -0.3f * k).rotZ(legFR, 0.3f * k);
                p.rotZ(legBL, -0.3f * k).rotZ(legBR, 0.3f * k);
                p.rotX(neck, 0.2f * k); jaw += 0.3f * k;
            }
            // The height peaks at 7 when actionT is 0.5, while the body completes one full
            // backward turn.
            case 17 -> { float j = Rigs.sin(3.1415927f * s.actionT) * 7f; // saut avec tour complet du corps
                p.move(p.model.root(), 0, j * w, 0);
                p.rotX(body, -6.2831855f * Rigs.ease(s.actionT) * w);
                p.rotX(legFL, -0.7f * w).rotX(legFR, -0.7f * w).rotX(legBL, 0.7f * w).rotX(legBR, 0.7f * w); }
            case 18 -> { p.rotX(neck, -0.5f * sing); p.rotX(head, -0.45f * sing); // chant : tête levée
                p.rotX(earL[0], -0.3f * sing).rotX(earR[0], -0.3f * sing);
                p.scale(mane, 1 + 0.08f * sing); // la crinière gonfle
                jaw += (0.6f + Rigs.sin(t * 0.3f) * 0.1f) * sing; } // gueule ouverte
            case 19 -> { float a = s.play(cur) * w; // pattes avant qui battent en alternance
                p.rotX(body, 0.12f * a); p.rotX(neck, 0.4f * a);
                p.rotX(legFL, (-0.45f + Rigs.sin(t * 1.5f) * 0.55f) * a)
                        .rotX(lowFL, Math.max(0, Rigs.sin(t * 1.5f)) * 0.8f * a);
                p.rotX(legFR, (-0.45f - Rigs.sin(t * 1.5f) * 0.55f) * a)
                        .rotX(lowFR, Math.max(0, -Rigs.sin(t * 1.5f)) * 0.8f * a);
                p.rotX(tail[0], 0.4f * a);
            }
            case 20 -> { float a = s.play(cur) * w; // accroupi, oreilles couchées
                float dip = a;
                p.move(body, 0, -2.8f * dip, 0).rotX(body, 0.06f * dip);
                p.rotX(legFL, -0.5f * dip).rotX(legFR, -0.5f * dip);
                p.rotX(lowFL, 1f * dip).rotX(lowFR, 1f * dip);
                p.rotX(legBL, -0.5f * dip).rotX(legBR, -0.5f * dip);
                p.rotX(lowBL, 1f * dip).rotX(lowBR, 1f * dip);
                p.rotX(neck, 0.4f * dip); p.rotX(earL[0], -0.8f * dip).rotX(earR[0], -0.8f * dip);
                p.rotX(tail[0], -0.4f * dip);
                for (int i = 1; i < 5; i++) p.rotY(tail[i], 0.3f * dip);
            }
            case 21 -> { float a = s.play(cur) * w; // petits bonds
                float hop = Math.abs(Rigs.sin(t * 0.45f));
                p.move(p.model.root(), 0, hop * 3f * a, 0);
                p.rotX(legFL, -0.8f * hop * a).rotX(legFR, -0.6f * (1 - hop) * a);
                jaw += 0.35f * a;
            }
            case 23 -> { float a = s.play(cur) * w; // balancement en rythme
                float beat = Rigs.sin(t * 0.4f);
                p.rotZ(body, beat * 0.18f * a); p.rotZ(head, -beat * 0.25f * a);
                p.rotZ(mane, -beat * 0.08f * a);
                p.move(body, 0, Math.abs(beat) * 1.2f * a, 0);
                p.rotX(legFL, Math.max(0, beat) * -0.7f * a).rotX(legFR, Math.max(0, -beat) * -0.7f * a);
                for (int i = 0; i < 5; i++) p.rotY(tail[i], beat * 0.25f * a);
                jaw += 0.15f * a;
            }
            case 24 -> { float a = s.play(cur) * w; // tête relevée, oreilles dressées
                p.rotX(neck, -0.25f * a); p.rotX(head, -0.1f * a);
                p.rotX(earL[0], 0.25f * a).rotX(earR[0], 0.25f * a);
                p.rotX(tail[0], 0.3f * a); }
            case 25 -> { float a = s.play(cur); // tête relevée, oreilles couchées, gueule grande ouverte
                p.rotX(neck, -0.3f * a); p.rotX(head, -0.3f * a);
                p.rotX(earL[0], -0.35f * a).rotX(earR[0], -0.35f * a);
                jaw += 0.9f * a;
            }
            case 26 -> { float u = s.actionT; // rugissement
                // phases : 0–.3 il se ramasse · .32–.42 montée du cri · .42–.85 rugissement · .85–1 retombée.
                float wind = u < 0.3f ? Rigs.ease(u / 0.3f) : u < 0.4f ? 1 - (u - 0.3f) / 0.1f : 0;
                float r = u < 0.32f ? 0 : u < 0.42f ? (u - 0.32f) / 0.1f : u < 0.85f ? 1 : 1 - (u - 0.85f) / 0.15f;
                r = Rigs.ease(r) * w;
                float shake = Rigs.sin(t * 2.6f) * 0.03f * r; // le cri fait vibrer toute la crinière
                // ramassé pendant la préparation
                p.move(body, 0, -0.8f * wind * w, -0.4f * wind * w);
                p.rotX(neck, (0.3f * wind - 0.05f * r) * w); p.rotX(head, (0.15f * wind - 0.3f * r) * w);
                p.move(head, 0, 0, 0.8f * r); // la tête se porte en avant pour rugir
                p.rotX(body, -0.06f * r);
                p.rotX(legFL, -0.25f * r).rotX(legFR, -0.25f * r); // campé sur les pattes avant
                p.rotX(lowFL, 0.15f * r).rotX(lowFR, 0.15f * r);
                // la crinière gonfle
                p.scale(mane, 1 + 0.16f * r + shake, 1 + 0.16f * r - shake, 1 + 0.10f * r);
                p.scale(neck, 1 + 0.06f * r, 1 + 0.05f * r, 1f); // l'encolure gonfle aussi
                p.rotX(earL[0], -0.7f * r).rotX(earR[0], -0.7f * r); p.rotX(tail[0], 0.5f * r);
                jaw += 0.95f * r; // gueule grande ouverte
            }
            // a reaches full weight at a third of the action.
            case 28 -> { float a = Math.min(1f, s.play(cur) * 3f) * w; // accroupi, tête levée
                p.move(body, 0, -1.8f * a, 0).rotX(neck, 0.45f * a).rotX(head, -0.3f * a);
                p.rotX(lowFL, 0.5f * a).rotX(lowFR, 0.5f * a);
                p.rotX(legFL, -0.2f * a).rotX(legFR, -0.2f * a);
                p.rotX(legBL, -0.4f * a).rotX(legBR, -0.4f * a);
                p.rotX(lowBL, 0.6f * a).rotX(lowBR, 0.6f * a);
                p.rotX(earL[0], 0.25f * a).rotX(earR[0], 0.25f * a); // oreilles dressées
                p.rotX(tail[0], 0.3f * a);
                for (int i = 1; i < 4; i++) p.rotX(tail[i], -tail[i].restX() * a); // queue tendue
                p.rotY(tail[4], Rigs.sin(t * 0.45f) * 0.35f * a); // le bout de queue bat
            }
            default -> { }
        }
        // Actions 4, 5 and 9 fall through to default and are handled here, after the switch.
        if (cur == 4) p.rotY(p.model.root(), Rigs.ease(s.actionT) * 6.2831855f); // tour complet sur place
        // Action 9 rises as sin(pi * actionT) * 5, peaking at 5 halfway, and drifts forward by up
        // to 4 * w by the end. The j > 0 guard skips this block for every other action and at the
        // ends of the jump.
        float j = cur == 5 ? Rigs.jump(s, 5) : cur == 9 ? Rigs.sin(3.1415927f * s.actionT) * 5f : 0f;
        if (j > 0) {
            p.move(p.model.root(), 0, j * w, cur == 9 ? s.actionT * 4f * w : 0f);
            // The legs are fully tucked once the height reaches 3.
            float tuck = Rigs.clamp(j / 3f, 0, 1) * w; // repli en vol
            p.rotX(legFL, -0.9f * tuck).rotX(legFR, -0.9f * tuck);
            p.rotX(legBL, 0.7f * tuck).rotX(legBR, 0.7f * tuck);
            if (cur == 9) p.rotX(body, (0.35f - 0.7f * s.actionT) * w); // le corps bascule pendant le saut
        }
        return jaw;
    }

    @Override public float height() { return 19.5f; }
    @Override public float radius() { return 8f; }
}

/*
 * Defines a small stone-giant companion on the BipedV6 base. A coat table picks the materials,
 * define() builds the cube rig, and paintCoat() colours it texel by texel. extras() adds per-frame
 * head, pine and joy motion. define() must run before paintCoat(), because painting reads the cube
 * fields it assigns. The coat's lava flag turns on glowing texels both in layer() and in the crack
 * stamps.
 */
package com.solvinix.client.companion.species;

import com.solvinix.client.companion.model.CompanionModel;
import com.solvinix.client.companion.model.Cube;
import com.solvinix.client.companion.model.Face;
import com.solvinix.client.companion.model.Part;
import com.solvinix.client.companion.model.Pose;
import com.solvinix.client.companion.paint.Mat;
import com.solvinix.client.companion.paint.Painter;
import com.solvinix.client.companion.paint.PixelPainter;
import com.solvinix.client.companion.paint.Texel;

import java.util.Map;

/**
 * Petit titan — {@code petit_titan} + variante {@code petit_titan_volcan}.
 * Un petit géant de pierre dont la tête est un DÔME en strates (roche, prairie, sommet) coiffé d'un petit
 * PIN ; la variante volcan fend le dôme de fissures de lave lumineuses.
 */
public final class PetitTitanV6 extends BipedV6 {

    /** Matériaux d'une robe. {@code rock} = pierre, {@code meadow} = herbe, {@code summit} = sommet du dôme,
     *  {@code pine} = aiguilles du pin, {@code iris} = couleur d'œil, {@code lava}/{@code glow} = lave et sa lueur. */
    public record Coat(Mat rock, Mat meadow, Mat summit, Mat pine, int iris, boolean lava, int glow) {}

    /** Montagne : roche + prairie + sommet enneigé + œil ambre, pas de lueur. */
    public static final Coat MONTAGNE = new Coat(
            Mat.hard("titanRock", 0x3A363A, 0x55504E, 0x726C66, 0x8C877F, 0xAAA49A),
            Mat.fur("titanMeadow", 0x1C3216, 0x2C4A1E, 0x406628, 0x5B8A36, 0x7EAA48),
            Mat.fur("titanSnow", 0xA4A8B8, 0xC6CAD6, 0xE0E4EC, 0xF2F6FA, 0xFFFFFF),
            Mat.fur("titanPine", 0x102618, 0x183820, 0x224C2A, 0x2E6034, 0x427A44),
            0xD08A28, false, 0);

    /** Volcan : roche sombre fendue de lave, prairie calcinée, sommet de cendre. */
    public static final Coat VOLCAN = new Coat(
            Mat.hard("volcanoRock", 0x121014, 0x1E1A1E, 0x2A2428, 0x3A3436, 0x544C4C),
            Mat.fur("scorchedMeadow", 0x1A2414, 0x28361C, 0x384C28, 0x4E6A3A, 0x68844C),
            Mat.fur("ashSummit", 0x221A1A, 0x34282A, 0x463836, 0x5A4A46, 0x766460),
            Mat.fur("charPine", 0x0E1A10, 0x162616, 0x20341E, 0x2C4428, 0x3C5834),
            0xFFA826, true, 0xFF6A12);

    /** Texel auto-lumineux des fissures de lave. */
    private static final Mat LAVA = BebesV6.gem("titanLava", 0x8A2408, 0xC84410, 0xF07420, 0xFFA640, 0xFFE08A);

    /**
     * Fixed coats by companion id; any other id falls through to palette derivation in coat().
     */
    public static final Map<String, Coat> COATS = Map.of(
            "petit_titan", MONTAGNE,
            "petit_titan_volcan", VOLCAN);

    /**
     * Resolution order is named id first, then a palette of at least four entries, then MONTAGNE.
     * So a null id with a null or three-entry palette yields MONTAGNE.
     */
    public static Coat coat(String companionId, int[] pal) {
        Coat c = companionId == null ? null : COATS.get(companionId);
        if (c != null) return c;
        if (pal != null && pal.length >= 4) {
            // Slot 4 is optional. Whatever BebesV6.pal returns for it becomes the glow colour, and
            // lava is on only when that value is nonzero.
            int lav = BebesV6.pal(pal, 4, 0);
            // A derived coat always borrows the MONTAGNE pine; the palette only tints rock,
            // meadow, summit and iris.
            return new Coat(
                    BebesV6.derived("rock", Mat.Kind.HARD, pal, 0, 0x8C877F),
                    BebesV6.derived("meadow", Mat.Kind.FUR, pal, 1, 0x5B8A36),
                    BebesV6.derived("summit", Mat.Kind.FUR, pal, 2, 0xF2F6FA),
                    MONTAGNE.pine, BebesV6.pal(pal, 3, 0xD08A28), lav != 0, lav);
        }
        return MONTAGNE;
    }

    private Part pine;

    // cubes (assignés dans define, teintés dans paintCoat)
    private Cube under, upper, fistC, thigh, boot;
    private Cube trunk, fol0, fol1, tip;
    private Cube[] peak;

    /**
     * Tunes the inherited biped animation amounts for a heavy, short-limbed walk: small leg swing,
     * light waddle and a 70-degree joy arm raise.
     */
    public PetitTitanV6() {
        super("petit_titan");
        legSwing = 0.5f;
        armSwing = 0.6f;
        waddle = 0.12f;
        bobAmt = 0.6f;
        sitDrop = 2.5f;
        joyArms = rad(70);
    }

    @Override
    protected void define(CompanionModel m) {
        Part root = m.root();

        // Body, chest and head share one pivot chain, so chest and head follow every body rotation
        // set in extras().
        body = root.child("body", 0, 3, 0);
        chest = body.child("chest", 0, 0, 0);
        head = chest.child("head", 0, 0, 0);
        // One-texel slab under the dome; its top is hidden because the dome sits on it.
        under = head.cube("under", -5, 0, -4, 10, 1, 8).hide(Face.TOP);
        // The five heights give the strata that layer() paints by rank, from socle 0 to tip 4.
        peak = dome(head, "peak", -6, 1, -5, 12, 10, new float[]{6, 2, 2, 2, 1}, 0, -0.5f);
        // le petit pin planté sur le dôme
        pine = head.child("pine", 3.5f, 9f, 0.5f).rot(0, 20, -8).detail(0.5f);
        // The pine cubes are stacked at heights 0, 1, 3 and 4. Each hidden bottom face rests on
        // the cube below it, or on the dome for the trunk.
        trunk = pine.cube("trunk", -0.5f, 0, -0.5f, 1, 1, 1).hide(Face.BOTTOM);
        fol0 = pine.cube("fol0", -1.5f, 1, -1.5f, 3, 2, 3);
        fol1 = pine.cube("fol1", -1, 3, -1, 2, 1, 2).hide(Face.BOTTOM);
        tip = pine.cube("tip", -0.5f, 4, -0.5f, 1, 1, 1).hide(Face.BOTTOM);
        eyeR = eye(head, "eyeR", -3, 6, 2, 2, 5, -2, 4, -1, 0);
        eyeL = eye(head, "eyeL", 1, 6, 2, 2, 5, 1, 4, 0, 1);

        armR = body.child("armR", -6, 5, 0.5f);
        upper = armR.cube("upper", -2, -3, -1, 2, 3, 2);
        foreR = armR.child("foreR", -1, -3, 0);
        fistC = foreR.cube("fist", -1.5f, -3, -1.5f, 3, 3, 3);
        armL = body.child("armL", 6, 5, 0.5f);
        // Left limbs reuse the right-hand cube shapes through mirror, so size changes belong on
        // the right-hand cubes.
        armL.mirror(upper, 0, -3, -1);
        foreL = armL.child("foreL", 1, -3, 0);
        foreL.mirror(fistC, -1.5f, -3, -1.5f);

        legR = body.child("legR", -3, 0, 0.5f);
        thigh = legR.cube("thigh", -1.5f, -1, -1.5f, 3, 1, 3).hide(Face.TOP);
        footR = legR.child("footR", 0, -1, 0);
        boot = footR.cube("boot", -2, -2, -2, 4, 2, 5);
        legL = body.child("legL", 3, 0, 0.5f);
        legL.mirror(thigh, -1.5f, -1, -1.5f);
        footL = legL.child("footL", 0, -1, 0);
        footL.mirror(boot, -2, -2, -2);

        // Neck accessories hang from their own child of head and turn with it.
        Part neckP = head.child("neck", 0, 0, 0);
        gear(neckP, 6, 0.5f, -5, 5, 1, true);
        scarf(neckP, 6, 0, -5, 5);
    }

    @Override
    protected void paintCoat(Painter p, PixelPainter x, String cid) {
        // The palette from the current look is passed along, so an unknown id still gets a derived
        // coat.
        Coat c = coat(cid, p.look.palette());
        Mat rk = c.rock;
        p.fill(under, t -> BebesV6.speckle(rk, t, 1, 1809));
        // chaque strate du dôme se peint selon son rang
        for (int k = 0; k < peak.length; k++) {
            // Copy of the loop index; the lambda needs an effectively final value.
            final int kk = k;
            p.fill(peak[k], t -> layer(x, c, t, kk));
        }
        p.fill(trunk, t -> x.c(Mat.OAK, t, -1));
        for (Cube f : new Cube[]{fol0, fol1, tip}) {
            // Top faces of the foliage are one tone lighter than the sides.
            p.fill(f, t -> x.c(c.pine, t, t.face == Face.TOP ? 1 : 0));
        }
        // Snow dots on the lower foliage appear only on coats without lava.
        if (!c.lava) x.stamp(fol0, Face.TOP, 0, 0, new String[]{"s.s", "...", ".s."},
                PixelPainter.pal('s', c.summit.tone(3)));
        p.fill(upper, t -> BebesV6.speckle(rk, t, x.index(rk, t, -1), 1810));
        p.fill(fistC, t -> BebesV6.speckle(rk, t, x.index(rk, t, 0), 1811));
        x.stamp(fistC, Face.FRONT, 0, 0, new String[]{"d.d", "...", "ddd"},
                PixelPainter.pal('d', rk.tone(1)));
        p.fill(thigh, t -> x.c(rk, t, -1));
        p.fill(boot, t -> BebesV6.speckle(rk, t, x.index(rk, t, t.face == Face.TOP ? 0 : -1), 1812));
        x.stamp(boot, Face.FRONT, 0, 0, new String[]{".dd.", "....",},
                PixelPainter.pal('d', rk.tone(1)));
        Map<Character, Integer> cr = PixelPainter.pal('B', rk.tone(1), 'M', 0x1A1416, 'T', 0xE8E4DA,
                'm', rk.tone(1));
        // Face on the front of the base stratum: 'B' brows, 'm' mouth corners, and 'M'/'T' a dark
        // mouth with light teeth.
        x.stamp(peak[0], Face.FRONT, 0, 0, new String[]{
                "...BB..BB...", "............", "............",
                "..m......m..", "...MTMMTM...", "............"}, cr);
        BebesV6.eyes(x, peak[0], Face.FRONT, 3, 7, 1, c.iris);
        BebesV6.lids(p, x, rk, c.iris, eyeR, eyeL);
        // Lava seams are stamped on the left, right and back of the base stratum with a core and
        // rim tone. The coat's glow colour is passed along with them.
        if (c.lava) {
            int core = LAVA.tone(4), rim = LAVA.tone(2);
            String[] seam = {"...#......", "...+#.....", ".....#..#.", "....#+.#..",
                    "........+.", ".........."};
            BebesV6.cracks(x, peak[0], Face.LEFT, 0, 0, seam, core, rim, c.glow);
            BebesV6.cracks(x, peak[0], Face.RIGHT, 0, 0, seam, core, rim, c.glow);
            BebesV6.cracks(x, peak[0], Face.BACK, 0, 0, new String[]{
                    ".....#......", "....#+..#...", "....#..#....", "...+#..+#...",
                    ".........#..", "............"}, core, rim, c.glow);
        }
    }

    /** Matériau d'une strate du dôme selon son rang ({@code k}, 0 = socle … 4 = pointe). */
    private int layer(PixelPainter x, Coat c, Texel t, int k) {
        // With lava, the lava test covers the tip's top face, and the top face of stratum 3. It
        // also covers the top row of stratum 3's sides at even columns only. The parentheses group
        // the stratum-3 face test apart from the tip test.
        if (c.lava && ((k == 4 && t.face == Face.TOP)
                || k == 3 && (t.face == Face.TOP
                || t.side() && t.j == 0 && (t.i & 1) == 0))) {
            // On the tip, the first and last columns stay unlit and fall through to summit paint.
            // For fw = 4, ceil gives 4, so columns 0 and 3 are unlit while 1 and 2 glow.
            boolean crack = k == 4 && (t.i == 0 || t.i >= (int) Math.ceil(t.fw) - 1);
            if (!crack) {
                t.glow = c.glow;
                t.glowA = k == 4 ? 0.95f : 0.7f;
                // Checkerboard on the parity of i + j, alternating lava tones 4 and 3.
                return LAVA.tone((t.i + t.j & 1) == 0 ? 4 : 3);
            }
        }
        // Strata 3 and 4 never reach the rock code below; anything not lit becomes summit.
        if (k >= 3) return x.dome(c.summit, t, peak);
        if (t.face == Face.TOP) return x.dome(c.meadow, t, peak);
        // plaques du sommet (ou de roche en volcan) sur le flanc supérieur de la 2e strate
        if (k == 2 && t.side() && t.j == 0 && (t.i * 7 + t.face.ordinal()) % 3 != 1)
            return x.c(c.lava ? c.rock : c.summit, t, c.lava ? 0 : -1);
        // touffes d'herbe éparses sur le flanc supérieur de la 1re strate
        if (k == 1 && t.side() && t.j == 0 && (t.i * 5 + t.face.ordinal()) % 4 == 0)
            return x.c(c.meadow, t, -1);
        // Tone offset rises with rank. k = 0 gives round(-1) + 1 = 0, k = 1 gives round(-0.5) + 1
        // = 1, and k = 2 gives round(0) + 1 = 1.
        int idx = x.index(c.rock, t, Math.round(2f * k / 4f - 1) + 1);
        if (t.face == Face.BOTTOM) idx = 1;   // socle jamais clair par le dessous
        // Seed 1808 + k gives each stratum its own speckle pattern.
        return BebesV6.speckle(c.rock, t, idx, 1808 + k);
    }

    @Override
    public int fireflyColor(String cid) {
        // Only a named lava coat gives a firefly colour; derived palettes always return 0.
        Coat c = cid == null ? null : COATS.get(cid);
        return c != null && c.lava ? c.glow : 0;
    }

    @Override
    protected void sleepLayer(Pose p, float sl) {
        // Sleep builds on the sitting pose, then layers the slumber slump of body, head and arms
        // on top.
        sitLayer(p, sl);
        BebesV6.slumber(p, body, head, armR, armL, sl);
    }

    @Override
    protected float extras(Pose p, AnimState s, BipedV6.Mix mx, float jaw) {
        float t = s.time;
        // tourne la tête vers le regard (borné, atténué par le sommeil)
        p.rotY(head, -Rigs.clamp(s.headYaw, -1.2f, 1.2f) * 0.5f * (1 - mx.sleep));
        // le pin frissonne et suit le ressort du mouvement
        float wind = s.spring[0];
        p.rotZ(pine, Rigs.sin(t * 0.07f) * 0.04f + wind * 0.35f)
                .rotX(pine, s.spring[2] * 0.3f);
        // joie : piétinement alterné, balancement du corps et des avant-bras, le pin s'agite
        float joy = Math.max(mx.happy, s.detail ? s.play(21) * mx.stand : 0);
        if (joy > 0.001f) {
            float ph = Rigs.sin(t * 0.5f);
            // j1 and j2 are the positive and negative halves of one sine. The right leg lifts
            // while the left rests, and the reverse. Each forearm moves with the opposite leg.
            float j1 = Math.max(0, ph);
            float j2 = Math.max(0, -ph);
            p.rotX(legR, -0.7f * j1 * joy).rotX(footR, 0.7f * j1 * joy)
                    .rotX(legL, -0.7f * j2 * joy).rotX(footL, 0.7f * j2 * joy);
            p.rotZ(body, ph * 0.08f * joy);
            p.rotX(foreR, -0.6f * j2 * joy)
                    .rotX(foreL, -0.6f * j1 * joy);
            p.rotZ(pine, Rigs.sin(t * 1.3f) * 0.22f * joy);
        }
        // The jaw value is passed back unchanged.
        return jaw;
    }

    @Override
    public float height() {
        return 17f;
    }

    @Override
    public float radius() {
        return 6.5f;
    }
}

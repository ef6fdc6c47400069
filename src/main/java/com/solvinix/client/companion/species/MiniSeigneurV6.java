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

public final class MiniSeigneurV6 extends BipedV6 {

    /** Palette : peau (yeux compris), armure, or, flamme, cape ; iris, aura et couleur des lucioles. */
    public record Coat(Mat skin, Mat armour, Mat gold, Mat flame, Mat cape,
                       int iris, int glow, int fireflies) {}

    private static Mat skin(String name, int... tones) {
        return new Mat(name, Mat.Kind.EYE, tones);
    }

    public static final Coat CLASSIC = new Coat(
            skin("lordSkin", 0x4A0E10, 0x721A18, 0x962620, 0xB8302A, 0xDA5440),
            Mat.metal("lordArmour", 0x0C0A0C, 0x161214, 0x201A1C, 0x2A2226, 0x4A3E42),
            Mat.metal("lordGold", 0x5A3410, 0x8A5A18, 0xB27C22, 0xD8A030, 0xF6D070),
            Mat.cloth("lordFlame", 0x8A1E08, 0xC8400C, 0xF07418, 0xFFA830, 0xFFE89A),
            Mat.cloth("lordCape", 0x2E080A, 0x480C10, 0x641418, 0x821C1E, 0xA43A30),
            0xFFC830, 0xFF6A12, 0);

    public static final Coat BRASIER = new Coat(
            skin("pyreSkin", 0x5E180A, 0x8A2810, 0xB43A16, 0xD84A1E, 0xF27A40),
            Mat.metal("pyreArmour", 0x120806, 0x1E0C08, 0x2C140C, 0x3A1A12, 0x5E3222),
            Mat.metal("pyreGold", 0x8A6A30, 0xBE9A50, 0xE6C878, 0xFFE8A0, 0xFFFAE0),
            Mat.cloth("pyreFlame", 0xC0500C, 0xF0901C, 0xFFCC48, 0xFFF0B0, 0xFFFFF4),
            Mat.cloth("pyreCape", 0x3A0E08, 0x58160C, 0x742012, 0x962C18, 0xC04A28),
            0xFFF4B0, 0xFFD060, 0xFFD060);

    public static final Map<String, Coat> COATS = Map.of(
            "mini_seigneur", CLASSIC,
            "mini_seigneur_brasier", BRASIER);

    /** Résout le <i>coat</i> : variante nommée si le companionId est connu, sinon dérivé de la
     *  palette (au moins 5 couleurs), sinon {@link #CLASSIC}. */
    public static Coat coat(String id, int[] pal) {
        // Map.of throws on a null key lookup, so a null id skips the map instead of reaching
        // get().
        Coat c = id == null ? null : COATS.get(id);
        if (c != null) return c;
        // A null or short palette gives CLASSIC. Only the first five entries are ever read.
        if (pal == null || pal.length < 5) return CLASSIC;
        // A zero fifth entry falls back to the classic aura colour, so the flame material and the
        // aura are never derived from 0.
        int g = pal[4] != 0 ? pal[4] : 0xFF6A12;
        return new Coat(
                Mat.derived("skin", Mat.Kind.EYE, pal[0]),
                Mat.derived("armour", Mat.Kind.METAL, pal[1]),
                Mat.derived("gold", Mat.Kind.METAL, pal[2]),
                Mat.derived("flame", Mat.Kind.CLOTH, g),
                Mat.derived("cape", Mat.Kind.CLOTH, Col.shade(pal[0], 0.7f)),
                pal[3], g, 0);
    }

    // ─── arbre ───
    private Part wingR, wingL, tuft, sword, tip;

    // ─── boîtes ───
    private Cube thigh, hoof, torso, plate, neckC, skull, cap, hornC, hornHi, tuftA, tuftB,
            pauldron, upper, gauntlet, wing, capeC, guard, blade, tipA, tipB;

    public MiniSeigneurV6() {
        super("mini_seigneur");
        legSwing = 0.6f;
        waddle = 0.06f;
        armRest = rad(8f);
        sitDrop = 2f;
    }

    @Override
    protected void define(CompanionModel m) {
        Part root = m.root();

        // ── tronc : body porte jambes + corps ──
        body = root.child("body", 0, 4, 0);
        chest = body.child("chest", 0, 0, 0);
        torso = chest.cube("torso", -3, 0, -2, 6, 5, 4);
        // The plate sits on the torso front at Z 2, so its back face would lie against the torso.
        plate = chest.cube("plate", -2, 1, 2, 4, 3, 1).hide(Face.BACK);
        // cape : pivot en haut du dos, légèrement inclinée
        Part cape = chest.child("cape", 0, 5, -2.5f).rot(6f, 0, 0);
        // The cube hangs from the pivot down to the chest base and sits just behind the torso
        // back, from Z -3.5 to -2.5 against the back at -2.
        capeC = cape.cube("cape", -3, -5, -1, 6, 5, 1);
        danglers = new Part[]{ cape };

        wingR = chest.child("wingR", -1, 4.5f, -4).rot(0, -30f, 12f);
        wing = wingR.cube("wing", -4, -4, -0.5f, 4, 4, 1);
        wingL = chest.child("wingL", 1, 4.5f, -4).rot(0, 30f, -12f);
        wingL.mirror(wing, 0, -4, -0.5f);

        // ── col + tête ──
        neck = chest.child("neck", 0, 5, 0);
        neckC = neck.cube("neck", -1.5f, 0, -1.5f, 3, 1, 3);
        // équipement et écharpe portés par le col
        gear(neck, 1.5f, 0, -1.5f, 1.5f, 1, false);
        scarf(neck, 1.5f, 0, -1.5f, 1.5f);
        head = neck.child("head", 0, 1, 0);
        skull = head.cube("skull", -3.5f, 0, -3, 7, 6, 6);
        // The cap rests on the skull top at Y 6, so its bottom face is hidden.
        cap = head.cube("cap", -2.5f, 6, -2, 5, 1, 4).hide(Face.BOTTOM);
        eyeR = eye(head, "eyeR", -2.5f, 4, 2, 2, 3, -1.5f, 2, -1, 0);
        eyeL = eye(head, "eyeL", 0.5f, 4, 2, 2, 3, 0.5f, 2, 0, 1);

        // couronne : corne haute centrale + cornes partagées posées sur le crâne.
        Part crown = head.child("crown", 0, 6, 0).detail(0.5f);
        hornHi = crown.cube("hornHi", -0.5f, 0, 1.5f, 1, 3, 1);   // 3 de haut
        hornC = crown.cube("horn", -2.5f, 0, 1, 1, 2, 1);
        crown.share(hornC, 1.5f, 0, 1);                     // corne symétrique
        crown.share(hornC, -3, 0, -1.5f);                   // corne arrière
        crown.share(hornC, 2, 0, -1.5f);                    // corne arrière

        // mèche de flamme au-dessus du crâne, mise à l'échelle par l'animation.
        tuft = head.child("tuft", 0, 7, -0.5f);
        tuftA = tuft.cube("tuftA", -1.5f, 0, -0.5f, 3, 4, 1);
        tuftB = tuft.cube("tuftB", -0.5f, 0, -1.5f, 1, 4, 3);

        // ── bras : armR porte épaulette + avant-bras ──
        armR = body.child("armR", -3.5f, 4.5f, 0);
        pauldron = armR.cube("pauldron", -1.5f, -1, -1.5f, 3, 2, 3);
        // The top of the upper arm meets the pauldron's bottom at Y -1.
        upper = armR.cube("upper", -1, -3, -1, 2, 2, 2).hide(Face.TOP);
        foreR = armR.child("foreR", 0, -3, 0);
        gauntlet = foreR.cube("gauntlet", -1, -2, -1, 2, 2, 2);

        armL = body.child("armL", 3.5f, 4.5f, 0);
        armL.mirror(pauldron, -1.5f, -1, -1.5f);
        armL.mirror(upper, -1, -3, -1);
        foreL = armL.child("foreL", 0, -3, 0);
        foreL.mirror(gauntlet, -1, -2, -1);

        // ── épée = PART (hérite du transform d'avant-bras), inclinée de 55° au repos. ──
        sword = foreR.child("sword", 0, -1, 0.5f).rot(55f, 0, 0);
        guard = sword.cube("guard", -1.5f, 1, -0.5f, 3, 1, 1);                // quillons, à Y=+1
        blade = sword.cube("blade", -0.5f, 2, -0.5f, 1, 5, 1);                // lame jusqu'à la pointe
        // The guard sits at Y 1 and the blade runs from 2 to 7. The tip pivots at 7, so its
        // scaling grows out from the blade end.
        tip = sword.child("tip", 0, 7, 0).detail(0.5f);
        tipA = tip.cube("tipA", -1, 0, -0.5f, 2, 2, 1);
        tipB = tip.cube("tipB", -0.5f, 0, -1, 1, 2, 2);

        // ── jambes + pieds ──
        legR = body.child("legR", -1.5f, 0, 0);
        thigh = legR.cube("thigh", -1, -2, -1, 2, 2, 2).hide(Face.TOP);
        footR = legR.child("footR", 0, -2, 0);
        hoof = footR.cube("hoof", -1, -2, -1.5f, 2, 2, 3);

        legL = body.child("legL", 1.5f, 0, 0);
        legL.mirror(thigh, -1, -2, -1);
        footL = legL.child("footL", 0, -2, 0);
        footL.mirror(hoof, -1, -2, -1.5f);
    }

//    -------------- peinture ==============

    @Override
    protected void paintCoat(Painter painter, PixelPainter pixels, String companionId) {
        Coat c = coat(companionId, painter.look.palette());
        Mat sk = c.skin;
        Mat ar = c.armour;
        Mat gd = c.gold;
        Mat fl = c.flame;
        boolean glow = painter.look.glow();

        painter.fill(torso, t -> {
            // The top row (j 4 of 5) is a gold band. The two middle front columns take shade 1
            // instead of -1.
            if (t.side() && t.j == 4)
                return pixels.c(gd, t, (t.face == Face.FRONT && (t.i == 2 || t.i == 3)) ? 1 : -1);
            // The outer front columns 0 and 5, rows 1–3, are glowing seams at alpha 0.7, so they
            // take tone 3.
            if (t.face == Face.FRONT && (t.i == 0 || t.i == 5) && t.j >= 1 && t.j <= 3)
                return hot(c, t, 0.7f);
            return pixels.c(ar, t);
        });
        painter.fill(plate, t -> {
            // On the 4-wide front, columns 1–2 glow at full strength on row 1 and are gold on
            // every other row.
            if (t.face == Face.FRONT && (t.i == 1 || t.i == 2) && t.j == 1)
                return hot(c, t, 1.0f);
            if (t.face == Face.FRONT && (t.i == 1 || t.i == 2) && t.j != 1)
                return pixels.c(gd, t, -1);
            return pixels.c(ar, t, (t.face == Face.TOP) ? 1 : 0);
        });
        // cape : bas frangé (jag), bords latéraux or, corps en couleur de cape.
        painter.fill(capeC, t -> {
            pixels.jag(t, 1);
            // The ceiling of the face width minus one gives the last column, so both side edges
            // turn gold.
            if (t.side() && (t.i == 0 || t.i == ((int) Math.ceil(t.fw) - 1)))
                return pixels.c(gd, t, -1);
            return pixels.c(c.cape, t, (t.face == Face.FRONT) ? -1 : 0);
        });
        // aile : silhouette découpée par masque XY ; rangée du haut et dessus en armure,
        // le reste en flamme selon la rangée (glow si allumé).
        painter.fill(wing, t -> {
            // The 4×4 mask matches the wing's 4×4 face. Row 0 and the top face stay armour.
            pixels.keepXY(t, PixelPainter.mask("####", "####", "_###", "_#_#"));
            if (t.j == 0 || t.face == Face.TOP) return pixels.c(ar, t, 1);
            return flameC(c, t, glow, t.j - 1);
        });
        painter.fill(neckC, t -> pixels.c(sk, t, -1));
        // crâne : face en peau unie, le visage est posé ensuite par stamp.
        painter.fill(skull, t -> t.face == Face.BOTTOM ? pixels.c(sk, t, -1)
                : t.face == Face.FRONT ? pixels.flat(sk, t, 0) : pixels.c(sk, t, t.face == Face.BACK ? -1 : 0));
        painter.fill(cap, t -> pixels.c(sk, t, 1));

        // ── palette des grilles de pixels : visage + sabot ──
        java.util.Map<Character, Integer> pal = PixelPainter.pal(
                'b', sk.tone(1), 'L', 0x2A0A0C, 'I', c.iris, 'm', 0x2A0A0C,
                'F', 0xF4EEE0, 'k', sk.tone(2));
        // visage : sourcils, cils, iris, bouche.
        pixels.stamp(skull, Face.FRONT, 0, 1, new String[]{
                ".bb.bb.",
                ".L...L.",
                ".II.II.",
                "..mmm..",
                "......."}, pal);

        painter.fill(hornHi, t -> pixels.c(ar, t, (t.j == 0) ? 2 : 1));
        painter.fill(hornC, t -> pixels.c(ar, t, (t.j == 0) ? 2 : 1));

        // mèche de flamme : deux plans croisés découpés par masque (XY / ZY).
        painter.fill(tuftA, t -> {
            // Both masks are 3 wide by 4 rows, matching tuftA in XY and tuftB in ZY.
            pixels.keepXY(t, PixelPainter.mask("_#_", "_##", "###", "###"));
            return flameC(c, t, glow, 3 - t.j);
        });
        painter.fill(tuftB, t -> {
            pixels.keepZY(t, PixelPainter.mask("_#_", "##_", "###", "###"));
            return flameC(c, t, glow, 3 - t.j);
        });

        painter.fill(pauldron, t -> (t.side() && t.j == 1) ? pixels.c(gd, t) : pixels.c(ar, t, 1));
        painter.fill(upper, t -> pixels.c(sk, t));
        painter.fill(gauntlet, t -> (t.side() && t.j == 0) ? pixels.c(gd, t, -1) : pixels.c(ar, t));
        painter.fill(thigh, t -> pixels.c(ar, t));
        painter.fill(hoof, t -> {
            if (t.j == 0 && t.side()) return pixels.c(gd, t, -1);          // liseré d'or
            return pixels.c(ar, t, -1);
        });
        // marque sombre sur le devant du sabot.
        pixels.stamp(hoof, Face.FRONT, 1, 1, new String[]{ "m" }, pal);

        painter.fill(guard, t -> pixels.c(gd, t));                        // quillons or
        painter.fill(blade, t -> {                                        // lame = corps de flamme dressé
            // The blade glows even when the look's glow flag is off. Over its 5 rows, rows 0–1
            // take tone 4, rows 2–3 tone 3 and row 4 tone 2.
            t.glow = c.glow; t.glowA = 0.6f;
            return t.j <= 1 ? fl.tone(4) : (t.j <= 3 ? fl.tone(3) : fl.tone(2));
        });
        // pointe de l'épée : flamme en plans croisés masqués (XY / ZY).
        painter.fill(tipA, t -> {
            // The 2×2 masks match tipA in XY and tipB in ZY.
            pixels.keepXY(t, PixelPainter.mask("#_", "##"));
            return flameC(c, t, glow, 2);
        });
        painter.fill(tipB, t -> {
            pixels.keepZY(t, PixelPainter.mask("_#", "##"));
            return flameC(c, t, glow, 2);
        });

        // yeux : paupière haute bordée d'armure, pupille sombre.
        for (VanillaSpecies.Eye e : new VanillaSpecies.Eye[]{eyeR, eyeL}) {
            painter.fill(e.upperCube, t -> {
                // Only the top row of the front face, ceil(fh) - 1, takes the armour tone.
                if (t.face == Face.FRONT && t.j == (int) Math.ceil(t.fh) - 1) return ar.tone(1);   // paupière
                return pixels.c(sk, t);
            });
            painter.fill(e.lowerCube, t -> pixels.c(sk, t));
            painter.fill(e.pupilCube, t -> 0x1A0A08);
        }
    }

    /** Texel brûlant : aura d'intensité {@code alpha}, ton le plus clair si {@code alpha} ≥ 1. */
    private static int hot(Coat c, Texel t, float alpha) {
        // The aura is set here whatever the look's glow flag says. Alpha 1 gives tone 4 and alpha
        // 0.7 gives tone 3.
        t.glow = c.glow;
        t.glowA = alpha;
        return alpha >= 1.0F ? c.flame.tone(4) : c.flame.tone(3);
    }

    /** Ton de flamme selon {@code heat} (borné aux tons 1 à 4), avec aura si allumé. */
    private static int flameC(Coat c, Texel t, boolean glow, int heat) {
        if (glow) {
            t.glow = c.glow;
            t.glowA = 0.85f;
        }
        // The tone is heat + 1, clamped to 1..4. Wing rows 1..3 give heat 0..2, so tones 1..3.
        // Tuft rows 0..3 give heat 3..0, so tones 4..1. The tips use heat 2, so tone 3.
        return c.flame.tone(Math.max(1, Math.min(4, 1 + heat)));
    }

    @Override
    public boolean alwaysGlow() {
        return true;
    }

    @Override
    public int fireflyColor(String companionId) {
        // Same null guard as coat(). A palette-derived coat never reaches this map, so only the
        // named variants can give fireflies.
        Coat c = companionId == null ? null : COATS.get(companionId);
        return c == null ? 0 : c.fireflies;
    }

    // ── animation ───────────────────────────────────────────────────────────

    @Override
    protected float extras(Pose pose, AnimState state, BipedV6.Mix mix, float jaw) {
        float t = state.time;
        float awake = 1f - mix.sleep;        // battement d'ailes hors du sommeil
        float joy = mix.happy;

        // mèche : ondulation, grandit de joie, s'affaisse en dormant
        float wob = 1f + 0.12f * Rigs.sin(t * 0.8f) + 0.06f * Rigs.sin(t * 2.2f);
        // wob stays within 0.82..1.18. Full joy multiplies it by 1.45 and full sleep halves it.
        // The sword tip pulses between 0.85 and 1.15, and between 1.25 and 1.55 at full joy.
        pose.scale(tuft, 1f, wob * (1f + 0.45f * joy) * (1f - 0.5f * mix.sleep), 1f);

        // pointe de l'épée : pulsation + s'allonge de joie
        pose.scale(tip, 1f, 1f + 0.15f * Rigs.sin(t * 0.9f + 1f) + 0.40f * joy, 1f);

        // ailes : battement lent éveillé, fort et plus ouvert de joie
        float flap = (Rigs.sin(t * 0.22f) * 0.12f * awake + Rigs.sin(t * 1.2f) * 0.35f * joy) + 0.35f * joy;
        // Opposite signs keep the wings symmetric. Being awake gates only the slow beat. Joy adds
        // a fast beat plus a steady 0.35 opening, so a happy sleeper still spreads its wings.
        pose.rotY(wingR, -flap).rotY(wingL, +flap);
        pose.rotX(body, -0.04f * mix.stand);

        // joie : bras droit levé, épée pointée vers le ciel.
        pose.rotZ(armR, joyArms * 0.8f * joy).rotX(armR, -2.70f * joy);
        // Together with the arm raise of -2.70 rad on X, this turns the sword, tilted 55° at rest,
        // toward the sky. At zero joy both terms vanish and the rest pose holds.
        pose.rotX(sword, 2.05f * joy);

        // The jaw value is returned unchanged.
        return jaw;
    }

    @Override
    public float height() {
        // 19 reaches the tip of the high horn. The hooves rest at 0, the head origin sits at 4 + 5
        // + 1 = 10, the crown at 16, and hornHi rises 3 more. The flame tuft tops out at 21 before
        // scaling and is not counted.
        return 19f;
    }

    @Override
    public float radius() {
        return 4.5f;
    }
}

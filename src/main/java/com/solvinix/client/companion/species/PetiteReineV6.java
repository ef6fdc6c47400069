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
 * La Petite Reine: a queen bee on the biped frame, with a small {@code thorax} and
 * {@code abdomen}, a crown, antennae and a pair of membrane wings. One body, two
 * coats: the default {@link #CLASSIC} and the {@link #EMERAUDE} skin.
 */
public final class PetiteReineV6 extends BipedV6 {

    /** A colour set: materials, iris colour, crown glow colour and firefly colour (0 = none). */
    public record Coat(Mat chitin, Mat dark, Mat honey, Mat fluff,
                       int iris, int glow, int fireflies) {
    }

    // Shared wing membrane material.
    private static final Mat WING = Mat.hard("queenWing", 0x8A7A5E, 0xB0A07E, 0xDCD2BC, 0xF4EEDE, 0xFFFFFA);

    public static final Coat CLASSIC = new Coat(
            Mat.hard("queenChitin", 0x3A1A08, 0x5A2C0E, 0x723A12, 0x8A4A18, 0xB06A2C),
            Mat.hard("queenStripe", 0x0C0604, 0x160C06, 0x201008, 0x2A160A, 0x44281A),
            Mat.hard("queenHoney", 0x8A4A08, 0xBA6E10, 0xDE8E18, 0xF2A81E, 0xFFD870),
            Mat.fur("queenFluff", 0xA88A5A, 0xCCAE7A, 0xE8CC98, 0xF8E4B8, 0xFFF6DC),
            0x40B870, 0xFFC040, 0);

    public static final Coat EMERAUDE = new Coat(
            Mat.hard("emeraldChitin", 0x0C2014, 0x143220, 0x1E462C, 0x2A5A3A, 0x427E54),
            Mat.hard("emeraldStripe", 0x040A08, 0x08120E, 0x0C1A14, 0x10201A, 0x22382E),
            Mat.hard("acidJelly", 0x3E7A0C, 0x5EA814, 0x7ED41E, 0x9CFF2E, 0xD6FF96),
            Mat.fur("emeraldFluff", 0x7A9A7E, 0x9CBCA0, 0xBCD8BE, 0xDCF0DA, 0xF4FFF2),
            0xA0FF60, 0x9CFF2E, 0x9CFF2E);

    // Companion id -> coat; unknown ids fall back to a palette-derived coat or the classic one.
    public static final Map<String, Coat> COATS = Map.of(
            "petite_reine", CLASSIC,
            "petite_reine_emeraude", EMERAUDE);

    /**
     * Resolves a companion id to its coat. A null id skips the lookup because Map.of maps throw on
     * a null key. An unlisted id with a palette of at least five entries gets a coat built from
     * pal[0..4]: chitin, dark, honey, iris and glow. Any further entries are ignored. A shorter or
     * null palette falls back to CLASSIC.
     */
    public static Coat coat(String id, int[] pal) {
        Coat c = id == null ? null : COATS.get(id);
        if (c != null) return c;
        // A derived coat always borrows the classic fluff and has no fireflies.
        if (pal != null && pal.length >= 5)
            return new Coat(Mat.derived("chitin", Mat.Kind.HARD, pal[0]),
                    Mat.derived("dark", Mat.Kind.HARD, pal[1]),
                    Mat.derived("honey", Mat.Kind.HARD, pal[2]),
                    CLASSIC.fluff, pal[3], pal[4], 0);
        return CLASSIC;
    }

    // --- parts ---
    private Part abdomen, wingR, wingL, crown, antR, antL;

    // --- cubes ---
    private Cube thigh, foot, thorax, ruff, neckC, skull, cap, band, point, pointHi,
            gem, stalk, hook, upper, fore, wing, abd0, abd1, abd2, abd3, sting;
    /**
     * Skull and cap are handed to dome() together, so both cubes are shaded against the same pair.
     */
    private Cube[] crownD;

    public PetiteReineV6() {
        super("petite_reine");
        legSwing = 0.6f;
        waddle = 0.12f;
        armRest = rad(12f);
        sitDrop = 2f;
    }

    @Override
    protected void define(CompanionModel m) {
        Part root = m.root();
        body = root.child("body", 0, 3, 0);
        chest = body.child("chest", 0, 0, 0);
        thorax = chest.cube("thorax", -2.5f, 0, -2, 5, 4, 4);
        ruff = chest.child("ruff", 0, 0, 0).detail(.5f).cube("ruff", -3.5f, 2, -2.5f, 7, 2, 5).hide(Face.TOP);
        abdomen = chest.child("abdomen", 0, 1.5f, -2).rot(-12, 0, 0);   // tilted back behind the thorax
        // Abdomen segments run back along -z: waist -1..0, abd1 -4..-1, abd2 -5..-4, abd3 -6..-5,
        // sting -7..-6. A front face is hidden only where it touches the segment ahead of it.
        abd0 = abdomen.cube("abd0", -2.5f, -2.5f, -1, 5, 5, 1).hide(Face.FRONT);  // waist
        // abd1 is wider than the waist (7 against 5), so its front face stays visible around it.
        abd1 = abdomen.cube("abd1", -3.5f, -3.5f, -4, 7, 7, 3);
        abd2 = abdomen.cube("abd2", -2.5f, -2.5f, -5, 5, 5, 1).hide(Face.FRONT);  // narrowing, further back
        abd3 = abdomen.cube("abd3", -1.5f, -1.5f, -6, 3, 3, 1).hide(Face.FRONT);
        sting = abdomen.cube("sting", -0.5f, -0.5f, -7, 1, 1, 1).hide(Face.FRONT);
        wingR = chest.child("wingR", -1.5f, 4, -1.5f).rot(10, 0, 28);
        wing = wingR.cube("wing", -0.5f, 0, -5, 1, 3, 5);
        wingL = chest.child("wingL", 1.5f, 4, -1.5f).rot(10, 0, -28);
        // The left wing mirrors the right one at x = +1.5 with the opposite roll, so extras() must
        // also drive the two wings with opposite signs.
        wingL.mirror(wing, -0.5f, 0, -5);
        neck = chest.child("neck", 0, 4, 0);   // just a short collar below the head
        neckC = neck.cube("neck", -1.5f, 0, -1.5f, 3, 1, 3);
        gear(neck, 1.5f, 0, -1.5f, 1.5f, 1, false);
        scarf(neck, 1.5f, 0, -1.5f, 1.5f);
        head = neck.child("head", 0, 1, 0);
        skull = head.cube("skull", -4, 0, -3, 8, 6, 7);
        cap = head.cube("cap", -3, 6, -2, 6, 1, 5).hide(Face.BOTTOM);
        crownD = new Cube[]{skull, cap};
        eyeR = eye(head, "eyeR", -3, 4, 2, 2, 4, -2, 2, -1, 0);
        eyeL = eye(head, "eyeL", 1, 4, 2, 2, 4, 1, 2, 0, 1);
        // the crown
        crown = head.child("crown", 0, 7, .5f);
        band = crown.cube("band", -2.5f, 0, -2, 5, 1, 4);
        pointHi = crown.cube("pointHi", -.5f, 1, 1, 1, 3, 1);
        point = crown.cube("point", -2.5f, 1, 1, 1, 2, 1);
        // Copies the point from x -2.5..-1.5 to 1.5..2.5, symmetric about the centre with pointHi
        // between them.
        crown.share(point, 1.5f, 1, 1);                 // the band's second point
        gem = crown.cube("gem", -.5f, 0, 2, 1, 1, 1).hide(Face.BACK);
        // antennae: a stalk with a hooked tip
        antR = head.child("antR", -3, 6, 2).rot(-20, 0, 25).detail(.5f);
        stalk = antR.cube("stalk", -.5f, 0, -.5f, 1, 3, 1).hide(Face.BOTTOM);
        hook = antR.child("hookR", 0, 3, 0).rot(110, 0, 0).cube("hook", -.5f, 0, -.5f, 1, 2, 1);
        antL = head.child("antL", 3, 6, 2).rot(-20, 0, -25).detail(.5f);
        antL.mirror(stalk, -.5f, 0, -.5f);
        antL.child("hookL", 0, 3, 0).rot(110, 0, 0).mirror(hook, -.5f, 0, -.5f);
        earR = new Part[]{antR};
        earL = new Part[]{antL};
        // thin two-segment arms
        armR = body.child("armR", -3, 3.5f, 0);
        upper = armR.cube("upper", -.5f, -2, -.5f, 1, 2, 1);
        foreR = armR.child("foreR", 0, -2, 0);
        fore = foreR.cube("fore", -.5f, -2, -.5f, 1, 2, 1);
        armL = body.child("armL", 3, 3.5f, 0);
        armL.mirror(upper, -.5f, -2, -.5f);
        foreL = armL.child("foreL", 0, -2, 0);
        foreL.mirror(fore, -.5f, -2, -.5f);
        legR = body.child("legR", -1.5f, 0, .5f);
        thigh = legR.cube("thigh", -1, -1, -1, 2, 1, 2).hide(Face.TOP);
        footR = legR.child("footR", 0, -1, 0);
        foot = footR.cube("foot", -1, -2, -1.5f, 2, 2, 3);
        legL = body.child("legL", 1.5f, 0, .5f);
        legL.mirror(thigh, -1, -1, -1);
        footL = legL.child("footL", 0, -1, 0);
        footL.mirror(foot, -1, -2, -1.5f);
    }

    @Override
    protected void paintCoat(Painter p, PixelPainter x, String companionId) {
        Coat c = coat(companionId, p.look.palette());
        Mat ch = c.chitin, dk = c.dark, hn = c.honey;
        // A glowing crown needs both a non-zero coat glow and glow enabled on the look. A derived
        // coat with pal[4] = 0 never glows.
        boolean glow = c.glow != 0 && p.look.glow();
        // chitin plates
        p.fill(thorax, t -> x.c(ch, t, t.face == Face.BOTTOM ? -1 : 0));
        p.fill(ruff, t -> { x.jag(t, 1); return x.c(c.fluff, t); });
        p.fill(abd0, t -> x.c(dk, t, 1));                     // the waist, in dark chitin
        // Front and back caps stay honey. Only texels whose floor(-lz) is 2 take the dark stripe,
        // giving one dark band across the middle of the segment.
        p.fill(abd1, t -> { if (t.face == Face.FRONT) return x.c(hn, t, -1); if (t.face == Face.BACK) return x.c(hn, t, -1); int band2 = (int) Math.floor(-t.lz); return band2 == 2 ? x.c(dk, t, 1) : x.c(hn, t); });
        p.fill(abd2, t -> x.c(dk, t, 1));                     // the second dark ring
        p.fill(abd3, t -> x.c(hn, t, t.face == Face.BACK ? 0 : -1));
        p.fill(sting, t -> x.c(dk, t));
        // membrane wings: an oval mask with darker veins on the sides
        p.fill(wing, t -> {
            // The 5x3 mask matches the wing's 5-deep, 3-high side, so the corner texels drop out
            // and leave an oval.
            x.keepZY(t, PixelPainter.mask("_###_", "#####", "_###_"));
            boolean side = t.face == Face.LEFT || t.face == Face.RIGHT;
            if (side && ((t.j == 1 && t.i >= 1) || (t.i == 2 && t.j == 0)))
                return WING.tone(1);   // vein
            return side ? WING.tone(4) : WING.tone(3);
        });
        // head
        p.fill(neckC, t -> x.c(ch, t, -1));
        p.fill(skull, t -> t.face == Face.BOTTOM ? x.c(ch, t, -1)
                : (t.face == Face.FRONT ? x.flat(ch, t, 0) : x.dome(ch, t, crownD)));
        p.fill(cap, t -> x.dome(ch, t, crownD));
        // the face: brows, eyes, mouth
        java.util.Map<Character, Integer> pal = PixelPainter.pal('L', dk.tone(1), 'I', c.iris, 'm', dk.tone(1));
        // The rows are 8 wide to match the skull's 8-unit front face.
        x.stamp(skull, Face.FRONT, 0, 2, new String[]{".L....L.", ".II..II.", "...mm...", "........"}, pal);
        // the crown: honey jelly, glowing points and gem when glow is on
        p.fill(band, t -> jelly(c, t, glow, 2));
        p.fill(point, t -> jelly(c, t, glow, t.j == 0 ? 4 : 3));
        p.fill(pointHi, t -> jelly(c, t, glow, t.j == 0 ? 4 : 3));
        p.fill(gem, t -> { if (glow) { t.glow = c.glow; t.glowA = 0.95f; } return Col.mix(c.iris, 0xFFFFFF, 0.3f); });
        // antennae
        p.fill(stalk, t -> x.c(dk, t, 1));
        p.fill(hook, t -> x.c(dk, t, 2));
        // arms and legs
        p.fill(upper, t -> x.c(ch, t, -1));
        p.fill(fore, t -> x.c(dk, t, 1));
        p.fill(thigh, t -> x.c(ch, t, -1));
        p.fill(foot, t -> x.c(dk, t, t.face == Face.TOP ? 2 : 1));
        for (VanillaSpecies.Eye e : new VanillaSpecies.Eye[]{eyeR, eyeL}) {
            // Only the last texel row of the front face gets the dark tone.
            p.fill(e.upperCube, t -> t.face == Face.FRONT && t.j == (int) Math.ceil(t.fh) - 1
                    ? dk.tone(1) : x.c(ch, t));
            p.fill(e.lowerCube, t -> x.c(ch, t));
            p.fill(e.pupilCube, t -> 0x0E0A06);
        }
    }

    /** Honey jelly for the crown: glows on the brighter tones when glow is on, and gets an
     *  occasional lighter speck from the texel hash. */
    private static int jelly(Coat c, Texel t, boolean glow, int tone) {
        // with glow on, the brighter crown texels light up in the honey's top tone
        if (glow && tone >= 3) {
            t.glow = c.honey.tone(4);
            // This is an identity check against CLASSIC, so EMERAUDE and every derived coat glow
            // at 0.60.
            t.glowA = (c == CLASSIC ? 0.30f : 0.60f);
        }
        // The speck lands wherever the hash is a multiple of 7.
        int sp = (SkinNoise.hash(t.u, t.v, 0x3E1) % 7) == 0 ? 1 : 0;   // a lighter speck
        // The tone is capped at 4. For example, a top face at tone 4 with a speck would reach 6
        // and is held at 4.
        return c.honey.tone(Math.min(4, (t.face == Face.TOP ? tone + 1 : tone) + sp));
    }

    @Override
    public int fireflyColor(String companionId) {
        // Only listed ids give fireflies. A null id, an unknown id or a derived coat returns 0.
        Coat c = companionId == null ? null : COATS.get(companionId);
        return c == null ? 0 : c.fireflies;
    }

    @Override
    protected float extras(Pose p, AnimState s, Mix m, float jaw) {
        float t = s.time, awake = 1f - m.sleep, joy = m.happy;
        // wings: a slow idle flutter, a fast happy buzz, drooping in sleep
        float buzz = Rigs.sin(t * 0.2f) * .05f * awake + Rigs.sin(t * 2.1f) * .3f * joy;
        p.rotZ(wingR, .4f * joy + buzz).rotZ(wingL, -.4f * joy - buzz);
        p.rotX(wingR, .2f * joy - .15f * m.sleep).rotX(wingL, .2f * joy - .15f * m.sleep);   // happy spreads them, sleep droops them
        // the abdomen dips with the stride and curls up when she's pleased
        float stride = Rigs.sin(s.walkPhase * 2f) * .08f * m.walk;
        p.rotX(abdomen, stride + Rigs.sin(t * .1f) * .03f * awake - .2f * joy + .15f * m.sit);
        p.rotY(abdomen, Rigs.sin(t * .45f) * .2f * joy - Rigs.sin(s.walkPhase) * .1f * m.walk);
        // the crown bobs with the jolt spring
        p.rotZ(crown, s.spring[0] * .12f);
        // The jaw value passes through unchanged.
        return jaw;
    }

    @Override public float height() { return 18f; }

    @Override public float radius() { return 5.5f; }
}

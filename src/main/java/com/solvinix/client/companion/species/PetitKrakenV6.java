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
 * <b>Petit Kraken</b> V6, built on the {@link FloaterV6} base: a mantle dome with painted eyes, six
 * two-segment tentacles below it, two three-segment arms, little dorsal spikes, side fins and a mouth
 * that shows when it is happy or cheering.
 */
public final class PetitKrakenV6 extends FloaterV6 {

    /**
     * A kraken coat: skin, cap and spike materials, iris and glow colours, the galaxy flag and the
     * firefly colour (0 for none).
     */
    public record Coat(Mat skin, Mat cap, Mat spike, int iris, int glow, boolean galaxy, int fireflies) {}
    public static final Coat VIDE     = new Coat(new Mat("krakenSkin", Mat.Kind.EYE, new int[] { 0x0C0818, 0x151028, 0x201838, 0x2C224C, 0x40326A }),
            Mat.hard("purpur", 0x5E3E6C, 0x7E5690, 0x946CA4, 0xA676B0, 0xC69ED0),
            Mat.hard("obsidian", 0x040208, 0x08060E, 0x0E0A18, 0x161026, 0x2A1E44),
            0x2AF0D6, 0x2AF0D6, false, 0);
    /** Galaxie paints its cap as a banded field with star flecks, and has fireflies. */
    public static final Coat GALAXIE  = new Coat(new Mat("galaxySkin", Mat.Kind.EYE, new int[] { 0x06040C, 0x0C0816, 0x140E22, 0x1E1632, 0x30244C }),
            Mat.hard("galaxyCap", 0x2A0C4A, 0x52187E, 0x8034B4, 0xB050DA, 0xE89CFF),
            Mat.hard("galaxySpike", 0x020104, 0x06040A, 0x0C0814, 0x140E20, 0x261A3A),
            0xFF8AE8, 0xFF3ADC, true, 0xFF3ADC);
    public static final Map<String, Coat> COATS = Map.of("petit_kraken", VIDE, "petit_kraken_galaxie", GALAXIE);

    // ── custom-value coats, derived from a palette of at least five colours ──────────

    public static Coat coat(String id, int[] pal) {
        Coat c = id == null ? null : COATS.get(id);
        if (c != null) return c;
        // The derived coat uses pal[0] for skin, lifted 10% toward white when its luma is below
        // 0.12 so that very dark skin keeps some shading. It uses pal[1] for the cap, pal[2] for
        // the spikes and pal[3] for the iris. The glow is pal[4], or the iris colour when pal[4]
        // is 0. A derived coat is never a galaxy coat and has no fireflies.
        if (pal != null && pal.length >= 5)
            return new Coat(Mat.derived("skin", Mat.Kind.EYE, Col.luma(pal[0]) < 0.12f ? Col.mix(pal[0], 0xFFFFFF, 0.1f) : pal[0]),
                    Mat.derived("cap", Mat.Kind.HARD, pal[1]), Mat.derived("spike", Mat.Kind.HARD, pal[2]),
                    pal[3], pal[4] != 0 ? pal[4] : pal[3], false, 0);
        return VIDE;
    }

    /**
     * TENTS sizes the chain arrays and sets the ring spacing, which is 60° for six tentacles.
     */
    private static final int TENTS = 6;

    private Part mouth, finR, finL, armR2, armR3, armL2, armL3;
    private Cube plate, spike, fin, seg, tip, arm1, arm2, arm3, mouthC;
    private Cube[] mantle;

    public PetitKrakenV6() {
        super("petit_kraken");
        bobAmt = 1.3f; chainCalm = 0.12f; chainJoy = 0.24f; armRest = rad(-12); armJoy = 1.9f;
    }

    // ═══════════════════════════════════════════ MODEL

    @Override
    protected void define(CompanionModel m) {
        Part root = m.root();
        body = root.child("body", 0, 6, 0);
        head = body.child("head", 0, 0, 0);

        // Mantle dome over the head, with a flat plate closing its underside
        mantle = dome(head, "mantle", -4, 0, -4, 8, 8, new float[] { 5, 2, 1, 1 }, 0, -0.5f);
        // The plate's top face is hidden because the mantle sits over it.
        plate = head.cube("plate", -3, -1, -3, 6, 1, 6).hide(Face.TOP);

        eyeR = eye(head, "eyeR", -3, 4, 2, 2, 4, -2, 3, -1, 0);
        eyeL = eye(head, "eyeL",  1, 4, 2, 2, 4,  1, 3,  0, 1);

        // The mouth is hidden when the model is built, and extras() turns it on or off every
        // frame.
        mouth = head.child("mouth", 0, 0.0f, 4).hidden();  // shown only when happy or cheering
        mouthC = mouth.cube("mouth", -1, 0.0f, 0.05f, 2, 2, 0.2f, 0, 1).only(Face.FRONT);
        noCast.add(mouthC);

        // Little dorsal spikes + side fins
        Part sR = head.child("spikeR", -1.5f, 7.5f, -1).rot(-15, 0, 24);
        spike = sR.cube("spike", -0.5f, 0, -0.5f, 1, 2, 1).hide(Face.BOTTOM);
        head.child("spikeL", 1.5f, 7.5f, -1).rot(-15, 0, -24).mirror(spike, -0.5f, 0, -0.5f);

        finR = head.child("finR", -4, 4, -0.5f).rot(0, 0, 25);
        fin = finR.cube("fin", -1, -3, -2, 1, 3, 4).hide(Face.LEFT);
        finL = head.child("finL", 4, 4, -0.5f).rot(0, 0, -25);
        finL.mirror(fin, 0, -3, -2);

        /* TENTACLES: two-segment chains in a ring under the mantle; the first builds the cubes,
           the rest share them. */
        chains = new Part[TENTS][];
        chainTrail = new float[TENTS];
        for (int i = 0; i < TENTS; i++) {
            // The half-step offset puts tentacle 0 at 30° instead of straight ahead. For example,
            // it is placed at x = sin(30°) * 2.2 = 1.1 and z = cos(30°) * 2.2 - 0.5 ≈ 1.41.
            float a = (i + 0.5f) * 6.2831855f / TENTS;
            // The yaw is set to the ring angle converted to degrees, the same unit as the other
            // rot() calls, so each tentacle leans outward along its own direction.
            Part t0 = head.child("tent" + i, Rigs.sin(a) * 2.2f, -0.5f, Rigs.cos(a) * 2.2f - 0.5f).rot(-12, (float) Math.toDegrees(a), 0);
            Part t1 = t0.child("tentTip" + i, 0, -3, 0).rot(-10, 0, 0);
            // The first tentacle builds the cubes and the later ones share them, so index 0 must
            // come first.
            if (i == 0) { seg = t0.cube("seg", -1, -3, -1, 2, 3, 2).hide(Face.TOP); tip = t1.cube("tip", -0.5f, -2, -0.5f, 1, 2, 1).hide(Face.TOP); }
            else { t0.share(seg, -1, -3, -1); t1.share(tip, -0.5f, -2, -0.5f); }
            chains[i] = new Part[] { t0, t1 };
            // The trail weight is cos(a), which ranges from about +0.87 to -0.87 around the ring.
            chainTrail[i] = Rigs.cos(a);
        }

        // Three-segment arms
        armR = head.child("armR", -2.5f, 0, 3);
        arm1 = armR.cube("arm1", -0.5f, -3, -0.5f, 1, 3, 1).hide(Face.TOP);
        // Each arm joint sits 3 below its parent, matching the 3-tall segment cubes. The last
        // segment is 2 tall.
        armR2 = armR.child("armR2", 0, -3, 0);
        arm2 = armR2.cube("arm2", -0.5f, -3, -0.5f, 1, 3, 1).hide(Face.TOP);
        armR3 = armR2.child("armR3", 0, -3, 0);
        arm3 = armR3.cube("arm3", -0.5f, -2, -0.5f, 1, 2, 1).hide(Face.TOP);
        armL = head.child("armL", 2.5f, 0, 3);
        armL.mirror(arm1, -0.5f, -3, -0.5f);
        armL2 = armL.child("armL2", 0, -3, 0);
        armL2.mirror(arm2, -0.5f, -3, -0.5f);
        armL3 = armL2.child("armL3", 0, -3, 0);
        armL3.mirror(arm3, -0.5f, -2, -0.5f);

        // Regalia
        Part neckP = head.child("neck", 0, 0, 0);
        gear(neckP, 3, -1.5f, -3, 3, 1, true);
        scarf(neckP, 3, -2, -3, 3);
    }

    @Override
    public Part headPart() { return head; }

    // ═══════════════════════════════════════════ PAINT

    @Override
    protected void paintCoat(Painter p, PixelPainter x, String companionId) {
        // The coat is resolved again on every paint from the id and the current palette.
        Coat c = coat(companionId, p.look.palette());
        boolean glow = p.look.glow();
        // On the first dome layer, the top face gets cap tones one step darker, and the other
        // faces get skin with cap-coloured specks. All later layers are plain cap.
        p.fill(mantle[0], t -> t.face == Face.TOP ? capC(x, c, t, glow, -1) : skinC(x, c, t, glow));
        for (int k = 1; k < mantle.length; k++) p.fill(mantle[k], t -> capC(x, c, t, glow, 0));
        p.fill(plate, t -> x.c(c.skin, t, t.face == Face.BOTTOM ? 0 : 1));
        p.fill(spike, t -> x.c(c.spike, t, t.face == Face.TOP ? 2 : 1));
        p.fill(fin, t -> { x.keepZY(t, FIN); return x.c(c.cap, t, t.face == Face.TOP ? 0 : -1); });
        p.fill(seg, t -> x.c(c.skin, t, 1));
        p.fill(tip, t -> tipC(c, t, glow));
        p.fill(arm1, t -> x.c(c.skin, t, 1));
        // On the front of arm2, odd rows are one tone brighter, which gives the arm a banded look.
        p.fill(arm2, t -> x.c(c.skin, t, t.face == Face.FRONT && (t.j & 1) == 1 ? 2 : 1));
        p.fill(arm3, t -> tipC(c, t, glow));
        // Eyes + hidden mouth
        p.fill(mouthC, t -> t.j == 1 ? Col.shade(c.iris, 0.5f) : 0x0A0610);
        for (Eye e : new Eye[] { eyeR, eyeL }) {
            p.fill(e.upperCube, t -> x.c(c.skin, t, 1));
            p.fill(e.lowerCube, t -> x.c(c.skin, t));
            p.fill(e.pupilCube, t -> 0xFFFFFF);
        }
        // Painted eyes and mouth on the mantle FRONT, one 8×5 sheet
        Map<Character, Integer> pal = PixelPainter.pal('D', Col.shade(c.iris, 0.3f), 'I', c.iris, 'M', 0x0A0610);
        // The 8-column sheet spans the full width of the 8-wide dome front.
        x.stamp(mantle[0], Face.FRONT, 0, 0, new String[] {
                "........",
                ".DD..DD.",
                ".II..II.",
                "........",
                "...MM..." }, pal);
        // The glow points at columns 1, 2, 5 and 6 in row 2 coincide with the 'I' texels.
        if (glow)
            for (int i : new int[] { 1, 2, 5, 6 }) x.glow(mantle[0], Face.FRONT, i, 2, c.iris, 0.45f);
    }

    /** Fin outline: a tapering stab. */
    private static final PixelPainter.Mask FIN = PixelPainter.mask(
            "####", "_###", "__##");

    /**
     * Mantle skin: on the sides and back, scattered texels chosen by {@link SkinNoise#hash} take the
     * brightest cap tone, glowing on the galaxy coat.
     */
    private static int skinC(PixelPainter x, Coat c, Texel t, boolean glow) {
        if (t.face != Face.FRONT && t.face != Face.BOTTOM
                && SkinNoise.hash(t.u, t.v, 0x0C7A) % 15 == 0) {
            if (c.galaxy && glow) { t.glow = 0xFFE6FF; t.glowA = 0.7f; }
            return c.cap.tone(4);
        }
        return x.c(c.skin, t, 1);
    }

    /** Mantle caps; the galaxy coat paints hashed stars over diagonal tone bands, the others a seam pattern. */
    private static int capC(PixelPainter x, Coat c, Texel t, boolean glow, int shift) {
        if (c.galaxy) {
            int h = SkinNoise.hash(t.u, t.v, 0x6A1A);
            // Texels whose hash is a multiple of 9 become white stars and skip the band colouring.
            if (h % 9 == 0) {
                if (glow) { t.glow = 0xFFF0FF; t.glowA = 0.85f; }
                return 0xFFF0FF;
            }
            // floorMod keeps the band within 0 to 4 even when i or j is negative, and the low hash
            // bit shifts a band by one. Band 0 maps to tone 3, band 1 to tone 2 and the rest to
            // tone 1, then the shift is added and the result clamped. For example, band 0 with a
            // shift of -1 gives tone 2.
            int band = Math.floorMod(t.i + t.j * 2 + (h & 1), 5);
            return c.cap.tone(Math.max(0, Math.min(4, (band == 0 ? 3 : band == 1 ? 2 : 1) + shift)));
        }
        // Seam texels are one tone darker. On the top face they are at odd i and odd j; on the
        // other faces at odd j and even i.
        boolean seam = t.face == Face.TOP ? ((t.i & 1) == 1 && (t.j & 1) == 1) : ((t.j & 1) == 1 && (t.i & 1) == 0);
        return x.c(c.cap, t, (seam ? -1 : 0) + shift);
    }

    private static int tipC(Coat c, Texel t, boolean glow) {
        // Bottom faces are mixed 40% toward white and the other faces 10%.
        int col = Col.mix(c.glow, 0xFFFFFF, t.face == Face.BOTTOM ? 0.4f : 0.1f);
        if (glow) { t.glow = c.glow; t.glowA = 0.6f; }
        return col;
    }

    @Override
    public int fireflyColor(String companionId) { Coat c = companionId == null ? null : COATS.get(companionId); return c == null ? 0 : c.fireflies; }

    // ═══════════════════════════════════════════ ANIMATION

    @Override
    protected void extras(Pose p, AnimState s, Mix m) {
        // happy and cheer are added together and clamped so that `up` stays between 0 and 1.
        float t = s.time, up = Rigs.clamp(m.happy + m.cheer, 0, 1);

        // Mantle pulse: a slow breath while awake, with a faster ripple when happy or cheering
        float pul = (Rigs.sin(t * 0.14f) * 0.03f + Rigs.sin(t * 0.42f) * 0.012f * up) * m.awake;
        // The y scale shrinks by 0.8 times the amount x and z grow. For example, pul = 0.03 gives
        // 1.03 on x and z and 0.976 on y.
        p.scale(head, 1 + pul, 1 - pul * 0.8f, 1 + pul);

        // Fins flap, more when happy; they fold while asleep
        float fp = Rigs.sin(t * 0.14f + 0.6f) * 0.25f * m.awake + Rigs.sin(t * 0.42f) * 0.25f * up;
        // The two fins take opposite signs, so they flap as a mirrored pair. Sleep folds each one
        // by a further 0.3.
        p.rotZ(finR, fp + 0.3f * m.sleep).rotZ(finL, -fp - 0.3f * m.sleep);

        // Slow idle curl of the arms
        float curl = Rigs.sin(t * 0.1f) * 0.12f * m.awake;

        // Arms
        float hello = Rigs.sin(t * 0.5f) * 0.5f * m.happy;     // slow wave
        p.rotX(armR, -0.3f * m.happy - 0.2f * m.drift)
         .rotX(armL,  0.15f * m.happy - 0.2f * m.drift);
        p.rotZ(armR2, -curl - 0.5f * up + hello)
         .rotZ(armR3, -curl - 0.7f * up + hello * 1.2f);
        p.rotZ(armL2, curl + 0.6f * m.happy + 0.4f * m.cheer)
         .rotZ(armL3, curl + 0.8f * m.happy + 0.6f * m.cheer);
        // This right arm tilt fades out as cheer approaches 1.
        p.rotZ(armL, -armJoy * 0.75f * m.happy * (1 - m.cheer));
        p.rotX(armR2, 0.3f * m.drift + s.spring[3] * 0.3f).rotX(armL2, 0.3f * m.drift + s.spring[3] * 0.3f);

        // Mouth only shows when joy/cheer is up
        p.show(mouth, m.happy > 0.3f || m.cheer > 0.1f);
    }

    @Override
    public float height() { return 16; }

    @Override
    public float radius() { return 5; }
}

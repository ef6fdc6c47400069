/*
 * Builds, paints and poses a baby larva companion whose head sits in front of a chain of three
 * body segments hung under a body part. define creates the parts and cubes and keeps them in
 * fields; paintCoat and animate read those fields, so define has to run first. paintCoat resolves
 * a Coat by companion id, then by a five-entry palette, then falls back to the cream coat. animate
 * layers crawl waves, idle sway, mood, sit, sleep and action poses onto the segments and head,
 * then poses eyes and gear.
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

/**
 * Larva bebé: paleta {@code [segmento, cabeza, ampolla, iris, luz]}.
 */
public final class BebeLarveV6 extends VanillaSpecies {

    /**
     * skin paints segments, rolls and feet, and headM paints skull, crown, mandibles and eyelids.
     * The blister glows only when glowing is set, and fireflies is what fireflyColor reports for a
     * table coat.
     */
    public record Coat(Mat skin, Mat headM, int blister, int iris, boolean glowing, int fireflies) {}

    public static final Coat CREME = new Coat(
        new Mat("grubSkin", Mat.Kind.EYE, new int[] {0xA89878, 0xC8B898, 0xE0D2B2, 0xF2E4C4, 0xFFF6E2}),
        Mat.hard("grubHead", 0x7A4A0C, 0xA46812, 0xC88418, 0xE39A1C, 0xF8C050),
        0xF2A81E, 0x6A9A30, false, 0x000000);
    public static final Coat MIEL = new Coat(
        new Mat("honeySkin", Mat.Kind.EYE, new int[] {0xB0904C, 0xD0B064, 0xE8C878, 0xF8D888, 0xFFEEB8}),
        Mat.hard("honeyHead", 0x6A3A08, 0x8E520E, 0xAE6612, 0xC87818, 0xE8A040),
        0xFFC040, 0xE07A20, true, 0x000000);
    public static final Coat ACIDE = new Coat(
        new Mat("acidSkin", Mat.Kind.EYE, new int[] {0x94A878, 0xB4C894, 0xCAE0A8, 0xDCF0B8, 0xF2FFDC}),
        Mat.hard("acidHead", 0x2E4008, 0x445A10, 0x587418, 0x6A8A20, 0x92B446),
        0x9CFF2E, 0x50C828, true, 0x9CFF2E);

    /**
     * Map.of throws NullPointerException on a null lookup key, which is why coat and fireflyColor
     * test the id for null before calling get.
     */
    public static final Map<String, Coat> COATS = Map.of(
        "bebe_larve", CREME, "bebe_larve_miel", MIEL, "bebe_larve_acide", ACIDE);

    /**
     * A table id wins even when a palette is given. Otherwise pal[0] and pal[1] seed the skin and
     * head materials, pal[2] is the blister, pal[3] the iris, and any nonzero pal[4] enables glow.
     * For example, an unknown id with a four-entry palette returns CREME.
     */
    public static Coat coat(String id, int[] pal) {
        Coat c = id == null ? null : COATS.get(id);
        if (c != null) return c;
        if (pal != null && pal.length >= 5) {
            return new Coat(Mat.derived("skin", Mat.Kind.EYE, pal[0]), Mat.derived("head", Mat.Kind.HARD, pal[1]),
                pal[2], pal[3], pal[4] != 0, 0);
        }
        return CREME;
    }

    private static final int SEGS = 3;

    public BebeLarveV6() { super("bebe_larve"); }

    private final Part[] seg = new Part[SEGS];
    private Part head, body;
    private Eye eyeR, eyeL;
    private Cube skull, crown, mand, s0, s1, s2, endC, roll0, roll1, roll2, blister, foot;

    @Override
    protected void define(CompanionModel m) {
        Part root = m.root();
        body = root.child("body", 0, 1f, 0);
        head = body.child("head", 0, 0, 1f);
        skull = head.cube("skull", -3, 0, 0, 6, 5, 5);
        crown = head.cube("crown", -2, 5, 0.5f, 4, 1, 3).hide(Face.BOTTOM);
        // Ojos frontales.
        eyeR = eye(head, "eyeR", -2, 4, 1.0f, 2, 5, -2f, 3, 0, 0);
        eyeL = eye(head, "eyeL", 1, 4, 1.0f, 2, 5, 1f, 3, 0, 0);
        // Mandibulas: cubo derecho y su espejo.
        Part mr = head.child("mandR", -1, 1, 5).rot(0, 20, 0);
        mand = mr.cube("mand", -0.5f, 0, 0, 1, 1, 1).hide(Face.BACK);
        // The left mandible pivot mirrors the right one across x, with the opposite yaw, reusing
        // the mand cube.
        head.child("mandL", 1, 1, 5).rot(0, -20, 0).mirror(mand, -0.5f, 0, 0);

        seg[0] = body.child("seg0", 0, 0, 1);
        s0 = seg[0].cube("s0", -3, 0, -4, 6, 5, 4);
        roll0 = seg[0].cube("roll0", -2, 5, -3f, 4, 1, 2).hide(Face.BOTTOM);
        seg[1] = seg[0].child("seg1", 0, 0, -4);
        s1 = seg[1].cube("s1", -3, 0, -3, 6, 5, 3);
        roll1 = seg[1].cube("roll1", -2, 5, -2.5f, 4, 1, 2).hide(Face.BOTTOM);
        seg[2] = seg[1].child("seg2", 0, 0, -3);
        s2 = seg[2].cube("s2", -2, 0, -3, 4, 4, 3);
        endC = seg[2].cube("end", -1, 1, -4, 2, 2, 1).hide(Face.FRONT);
        roll2 = seg[2].cube("roll2", -1, 4, -2.5f, 2, 1, 2).hide(Face.BOTTOM);

        // Ampolla dorsal: base compartida entre dos segmentos.
        Part b0 = seg[0].child("blister0", 1, 6, -1.5f).detail(0.5f);
        // Only this first blister cube is kept in a field, and paintCoat fills just this one.
        blister = b0.cube("blister", -1, 0, -1, 2, 1, 2).hide(Face.BOTTOM);
        seg[1].child("blister1", -0.5f, 6, -1.5f).detail(0.5f).share(blister, -1, 0, -1);
        noCast.add(blister);

        // Seis patas: dos en la cabeza y cuatro en el primer segmento, compartidas L/R.
        float[] fz = {3, 0f, -2};
        // Even indices sit at x = -2 and odd ones at x = +2. Feet 0 and 1 hang from the head at z
        // = 3, and feet 2 to 5 hang from the first segment at z = fz[i / 2]; i = 5 gives z = -2.
        for (int i = 0; i < 6; i++) {
            float sgn = (i & 1) == 0 ? -1 : 1;
            Part host = i < 2 ? head : seg[0];
            Part f = host.child("foot" + i, 2 * sgn, 0, i < 2 ? fz[0] : fz[i / 2]);
            // The foot cube is created on the first pass only, so every later foot shares it with
            // the same offset.
            if (i == 0) foot = f.cube("foot", -0.5f, -1, -0.5f, 1, 1, 1).hide(Face.TOP);
            else f.share(foot, -0.5f, -1, -0.5f);
        }

        // Engrane y fular: anclaje compartido en la nuca.
        Part np = head.child("neck", 0, 0, 0);
        gear(np, 3, -0.5f, 0, 5, 1, true);
        scarfStandoff = 0.5f;
        scarf(np, 3, -1, 0, 5);
    }

    @Override
    public Part headPart() { return head; }

    @Override
    protected void paintCoat(Painter p, PixelPainter x, String companionId) {
        // The look's palette is used only when the companion id is not in COATS.
        Coat c = coat(companionId, p.look.palette());
        boolean glow = p.look.glow();
        Mat sk = c.skin, hd = c.headM;

        // Cabeza dura.
        p.fill(skull, t -> x.c(hd, t, t.face == Face.TOP ? 1 : 0));
        // The top face of the skull uses tone offset 1 and the other faces use 0, which lightens
        // the top.
        p.fill(crown, t -> x.c(hd, t, 1));
        p.fill(mand, t -> hd.tone(0));

        // Cuerpo: vientre claro y bordes laterales oscurecidos.
        p.fill(s0, t -> segC(x, sk, t));
        p.fill(s1, t -> segC(x, sk, t));
        p.fill(s2, t -> segC(x, sk, t));
        p.fill(endC, t -> x.c(sk, t, -1));
        p.fill(roll0, t -> x.c(sk, t, 1));
        p.fill(roll1, t -> x.c(sk, t, 1));
        p.fill(roll2, t -> x.c(sk, t, 1));

        // Ampolla: brilla si el pelaje y el aspecto lo permiten; punto de brillo arriba.
        p.fill(blister, t -> {
            // Glow needs both the coat flag and the look's glow; CREME never glows, whatever the
            // look says.
            if (c.glowing && glow) { t.glow = c.blister; t.glowA = 0.75f; }
            // The texel at (0,0) on the top face is mixed 60% toward white as a highlight, and
            // every other texel is the plain blister colour.
            return t.face == Face.TOP && t.i == 0 && t.j == 0 ? Col.mix(c.blister, 0xFFFFFF, 0.6f)
                : c.blister;
        });
        p.fill(foot, t -> x.c(sk, t, -1));

        // Ojos: parpados del color de la cabeza, pupila blanca.
        for (Eye e : new Eye[] {eyeR, eyeL}) {
            // The upper lid uses the default head shade, and the lower lid uses offset -1.
            p.fill(e.upperCube, t -> x.c(hd, t));
            p.fill(e.lowerCube, t -> x.c(hd, t, -1));
            p.fill(e.pupilCube, t -> 0xFFFFFF);
        }

        // Cara: boquita de insecto bajo los puntos.
        Map<Character, Integer> pal = PixelPainter.pal(
            'D', Col.shade(c.iris, 0.35f), 'I', c.iris, 'B', hd.tone(1), 'M', hd.tone(0));
        // The rows are six texels wide, matching the skull's width of 6. B marks the brows, D a
        // shaded iris above I, and M a two-texel mouth.
        x.stamp(skull, Face.FRONT, 0, 0, new String[] {
            ".B..B.", ".D..D.", ".I..I.", "..MM.."}, pal);
    }

    /**
     * Belly texels are lightened. On left and right faces, the outermost column is darkened; a
     * sub-0.001 float excess in fw is dropped, so fw 6 gives w 6 and darkens column 5.
     */
    private static int segC(PixelPainter x, Mat sk, Texel t) {
        if (t.face == Face.BOTTOM) return x.c(sk, t, 1); // vientre claro
        if (t.side() && t.face != Face.FRONT && t.face != Face.BACK) {
            int w = (int) Math.ceil(t.fw - 0.001f);
            if (t.face == Face.LEFT ? t.i == 0 : t.i == w - 1) return x.c(sk, t, -1);
        }
        return x.c(sk, t);
    }

    @Override
    public int fireflyColor(String companionId) {
        // Only COATS entries are checked, so palette-derived coats and a null id report 0.
        Coat c = companionId == null ? null : COATS.get(companionId);
        return c == null ? 0 : c.fireflies;
    }

    /**
     * A scratch buffer reused every frame; expression writes the blink amount at index 0 and the
     * squint at index 1.
     */
    private final float[] lids = new float[2];

    @Override
    public void animate(Pose p, AnimState s) {
        float t = s.time;
        boolean full = s.detail;
        int act = full ? s.current() : 0;
        // Play slot 27 can also bring on sleep at three times its weight, capped at 1; for
        // example, play 0.2 gives 0.6.
        float sleep = Math.max(Rigs.ease(s.sleep), full ? Math.min(1f, s.play(27) * 3f) : 0f);
        // Sitting and every "al"-scaled motion fade out as sleep rises.
        float sit = Rigs.ease(s.sit) * (1f - sleep);
        float al = 1f - sleep;
        float walk = Rigs.clamp(s.walkSpeed, 0f, 1.6f) * al;
        float happy = s.happy * al;
        float party = full ? s.play(21) : 0f;
        float up = Rigs.clamp(happy + party, 0f, 1f);

        // Ondulacion reptante + contraccion-extension de los segmentos.
        float ph = s.walkPhase;
        // Each segment lags the one before by 1.1 rad of walk phase, so the pitch wave travels
        // down the body. The Y stretch and Z squash move in opposite directions.
        for (int i = 0; i < SEGS; i++) {
            float wv = Rigs.sin(ph - i * 1.1f);
            float pitch = -wv * 0.12f * walk;
            p.rotX(seg[i], pitch + s.spring[2] * 0.10f);
            p.scale(seg[i], 1f, 1f + 0.04f * wv * walk, 1f - 0.05f * wv * walk);
            float yaw = Rigs.sin(t * 0.06f - i * 0.7f) * 0.06f * al
                + Rigs.sin(t * 0.5f - i * 0.9f) * 0.28f * up;
            p.rotY(seg[i], yaw - s.spring[0] * 0.25f);
        }
        p.rotX(head, Rigs.sin(ph + 1.0f) * 0.08f * walk);
        // Only the positive half of the sine lifts the body, so the bob never sinks below rest.
        p.move(body, 0, Math.max(0f, Rigs.sin(ph)) * 0.3f * walk, 0);
        // Awake breathing and a slower sleep breathing scale only the first segment.
        float st = Rigs.sin(t * 0.1f) * 0.02f * al + Rigs.sin(t * 0.05f) * 0.03f * sleep;
        p.scale(seg[0], 1f + st, 1f + st, 1f);
        p.rotY(head, Rigs.clamp(s.headYaw, -0.9f, 0.9f) * 0.6f * al);
        p.rotX(head, Rigs.clamp(s.headPitch, -0.5f, 0.6f) * 0.5f * al);
        // Inclinacion curiosa solo con detalle completo.
        if (full) p.rotZ(head, Rigs.curiousTilt(t, s.seed) * al);
        p.rotX(head, -Math.max(0f, Rigs.sin(t * 0.5f)) * 0.15f * happy)
            .rotZ(head, Rigs.sin(t * 0.25f) * 0.12f * happy);
        if (party > 0) {
            p.move(body, 0, Math.abs(Rigs.sin(t * 0.5f)) * 2.5f * party, 0);
            p.rotX(seg[1], -0.3f * party).rotX(seg[2], -0.4f * party);
        }
        if (sit > 0.001f) {
            p.rotY(seg[1], 0.3f * sit).rotY(seg[2], 0.4f * sit).rotX(head, -0.15f * sit);
        }
        if (sleep > 0.001f) {
            for (int i = 0; i < SEGS; i++) p.rotY(seg[i], 0.45f * sleep);
            p.rotY(head, -0.4f * sleep).rotX(head, 0.15f * sleep);
        }
        // Actions 4 and 15 spin the whole model through one full turn as eased actionT goes from 0
        // to 1.
        if (act == 4 || act == 15) p.rotY(p.model.root(), Rigs.ease(s.actionT) * (float) (Math.PI * 2));
        float jump = act == 5 ? Rigs.jump(s, 3f) : 0f;
        if (jump > 0) p.move(body, 0, jump, 0);

        expression(s, lids);
        float blink = lids[0], squint = lids[1];
        // Actions 12, 25 and 27 force the eyes fully closed, overriding expression.
        if (act == 12 || act == 25 || act == 27) blink = 1f;
        int dir = gaze(s);
        poseEye(p, eyeR, blink, squint, dir);
        poseEye(p, eyeL, blink, squint, dir);
        poseGear(p, s, sit);
    }

    /**
     * Height 8 and radius 5 are fixed model-unit bounds, independent of pose or coat.
     */
    @Override public float height() { return 8; }
    @Override public float radius() { return 5; }
}

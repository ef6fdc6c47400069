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

/** Bébé Rouage: a wind-up pod riding on two cog wheels, with a spring and a bolt on top, in two coats (iron, brass).
 *  The coat is a record of {@link Mat materials} (pod = shell, cog = worked metal, dark = panel) plus the iris,
 *  bolt glow and firefly colours. */
public final class BebeRouageV6 extends VanillaSpecies {

    public record Coat(Mat pod, Mat cog, Mat dark, int iris, int boltGlow, int fireflies) {}

    public static final Coat FER = new Coat(Mat.metal("gearIron", 0x2A2C34, 0x40424C, 0x565A64, 0x6A6E78, 0x9296A0),
            Mat.metal("gearBrass", 0x5A3E12, 0x86621E, 0xAE822C, 0xC9A03E, 0xEACB72),
            Mat.hard("gearDark", 0x0E0C0C, 0x1A1816, 0x22201E, 0x2A2826, 0x423E3A), 0x40C8F0, 0, 0);

    public static final Coat LAITON = new Coat(Mat.metal("brassPod", 0x6A4E18, 0x96722A, 0xBC943E, 0xD8B050, 0xF4D486),
            Mat.metal("copperCog", 0x4A2414, 0x74381E, 0x98522A, 0xB8693A, 0xDA9058),
            Mat.hard("brassDark", 0x1E140A, 0x2E1E10, 0x3C2814, 0x4A3018, 0x664828), 0x30E0A0, 0x60FFC0, 0);

    public static final Map<String, Coat> COATS = Map.of("bebe_rouage", FER, "bebe_rouage_laiton", LAITON);

    /** The live coat: a bespoke variant if one is mapped to this companion, else one derived from the palette,
     *  else the iron coat. */
    public static Coat coat(String companionId, int[] palette) {
        // Map.of rejects a null key on lookup, so a null id skips the map.
        Coat c = companionId == null ? null : COATS.get(companionId);
        if (c != null) return c;
        // Five entries are needed: pod, cog, dark, iris and bolt glow. A derived coat never has
        // fireflies.
        if (palette != null && palette.length >= 5) return new Coat(
                Mat.derived("pod", Mat.Kind.METAL, palette[0]), Mat.derived("cog", Mat.Kind.METAL, palette[1]),
                Mat.derived("dark", Mat.Kind.HARD, palette[2]), palette[3], palette[4], 0);
        return FER;
    }

    /**
     * Body height equals the cog radius: body at y 4.5 with a 9-tall cog centred on it puts the
     * wheel bottoms at y 0.
     */
    private static final float AXLE = 4.5f;

    private Part body, pod, wheelR, wheelL, spring, bolt;
    private Eye eyeR, eyeL;
    private Cube podC, capT, capB, hub, cogC, coil, boltC;

    public BebeRouageV6() { super("bebe_rouage"); }

    @Override
    protected void define(CompanionModel m) {
        Part root = m.root();
        body = root.child("body", 0, AXLE, 0);
        pod = body.child("pod", 0, 0, 0);
        podC = pod.cube("pod", -3, -3, -2.5f, 6, 6, 5);                               // span x -3..3, y -3..3, front z 2.5
        capT = pod.cube("capT", -2, 3, -1.5f, 4, 1, 3).hide(Face.BOTTOM);
        capB = pod.cube("capB", -2, -4, -1.5f, 4, 1, 3).hide(Face.TOP);
        eyeR = eye(pod, "eyeR", -3, 2, 2f, 2, 2.5f, -2, 1, -1, 0);
        eyeL = eye(pod, "eyeL", 1, 2, 2f, 2, 2.5f, 1, 1, 0, 1);
        hub = pod.cube("hubR", -4, -1, -1, 1, 2, 2).hide(Face.LEFT);                  // 1-deep hub
        // The hub spans x -4..-3, and its mirror sits at 3..4, flush with the pod's ±3 sides.
        pod.mirror(hub, 3, -1, -1);                                                   // hubs across the body
        wheelR = body.child("wheelR", -AXLE, 0, 0);
        cogC = wheelR.cube("cog", -0.5f, -4.5f, -4.5f, 1, 9, 9);                      // the large cog, cog-masked per texel
        wheelL = body.child("wheelL", AXLE, 0, 0);
        wheelL.mirror(cogC, -0.5f, -4.5f, -4.5f);
        spring = pod.child("spring", 0.5f, 4, -0.5f).rot(0, 0, -8);                   // a coil leaning off the top
        coil = spring.cube("coil", -0.5f, 0, -0.5f, 1, 3, 1).hide(Face.BOTTOM);
        bolt = spring.child("bolt", 0, 3, 0);                                         // the bolt riding the top of the coil
        boltC = bolt.cube("bolt", -1, 0, -1, 2, 1, 2);
        noCast.add(coil); noCast.add(boltC);
        // gear collar and scarf at the neckline
        Part neckP = pod.child("neck", 0, 0, 0);
        gear(neckP, 3f, -3f, -2.5f, 2.5f, 1, true);
        scarfStandoff = 0.5f; scarf(neckP, 3f, -3.5f, -2.5f, 2.5f);   // the scarf sits slightly off the collar
    }

    @Override public Part headPart() { return pod; }

    /** the 9×9 cog silhouette — teeth on the rim, a hollow hub. */
    private static final String[] COG = {"...#.#...", ".#######.", ".##.#.##.", "##.###.##",
            ".#######.", "##.###.##", ".##.#.##.", ".#######.", "...#.#..."};

    @Override protected void paintCoat(Painter p, PixelPainter x, String companionId) {
        Coat c = coat(companionId, p.look.palette());
        final boolean glow = p.look.glow();
        p.fill(podC,  t -> podColour(x, c, t));
        p.fill(capT,  t -> x.c(c.pod, t, +1));                      // shell caps
        p.fill(capB,  t -> x.c(c.dark, t, +1));
        p.fill(hub,   t -> x.c(c.cog, t, (t.face == Face.RIGHT || t.face == Face.LEFT) ? +1 : 0));
        p.fill(cogC,  t -> cogColour(x, c, t));
        // Alternating rows give the coil its striped turns.
        p.fill(coil,  t -> x.c(c.cog, t, (t.j & 1) == 0 ? +1 : -2));
        p.fill(boltC, t -> boltColour(x, c, t, glow, 0));

        for (Eye e : new Eye[] { eyeR, eyeL }) {
            p.fill(e.upperCube, t -> x.c(c.pod, t));
            p.fill(e.lowerCube, t -> x.c(c.pod, t, -1));
            p.fill(e.pupilCube, t -> 0xFFFFFF);
        }
        // the front face: a band, shaded irises and two studs
        Map<Character, Integer> pal = PixelPainter.pal(
                'B', c.cog.tone(3), 'b', c.cog.tone(1), 'D', Col.shade(c.iris, 0.35f),
                'I', c.iris, 'G', c.dark.tone(1));
        x.stamp(podC, Face.FRONT, 0, 0, new String[] {
                "bBBBBb", "DD..DD", "II..II", "......", ".G.G..", "......" }, pal);
        // Only lights the 'I' iris row of the stamp (row 2, columns 0, 1, 4, 5), and only when the
        // coat has a bolt glow and the look enables glow.
        if (c.boltGlow != 0 && glow) for (int i : new int[] { 0, 1, 4, 5 }) x.glow(podC, Face.FRONT, i, 2, c.iris, 0.4f);
    }

    private static int podColour(PixelPainter x, Coat c, Texel t) {
        if (t.face == Face.BOTTOM) return x.c(c.dark, t, +1);
        if (!t.side() || t.face == Face.FRONT) return x.c(c.pod, t);
        // Rounds face size up to whole texels. The 0.001 keeps a float like 6.0000005 at 6, not 7,
        // so the corner test still lands on the last column and row.
        int w = (int) Math.ceil(t.fw - 0.001f), h = (int) Math.ceil(t.fh - 0.001f); // a band + studs at the corners
        if ((t.i == 0 || t.i == w - 1) && (t.j == 0 || t.j == h - 1)) return c.cog.tone(4);
        if (t.j == 3) return x.c(c.pod, t, -1);
        return x.c(c.pod, t);
    }

    /** The side flanks take the cog silhouette texel by texel; the other faces are masked to it. */
    private static int cogColour(PixelPainter x, Coat c, Texel t) {
        Cube k = t.cube;
        // Local z and y become a 0..8 texel index into COG, with y flipped so the top of the cube
        // is row 0. The cube spans y -4.5..4.5, so ly 4.2 gives floor(0.3 + 0.001) = row 0. The
        // 0.001 keeps an exact boundary from rounding down a row, and the clamp holds edge texels
        // inside the 9×9 grid.
        int col = Math.max(0, Math.min(8, (int) Math.floor(t.lz - k.z + 0.001f)));
        int row = Math.max(0, Math.min(8, (int) Math.floor(k.y + k.h - t.ly + 0.001f)));
        if (t.face == Face.LEFT || t.face == Face.RIGHT) {
            // Flank texels outside the silhouette turn fully transparent, so the square cube shows
            // as a toothed wheel.
            if (COG[row].charAt(col) != '#') { t.alpha = 0; return 0; }
            boolean teeth = row == 0 || row == 8 || col == 0 || col == 8;
            if (row == 4 && col == 4) return c.dark.tone(1); // hub bolt
            if (row >= 3 && row <= 5 && col >= 3 && col <= 5) return x.c(c.pod, t, +1); // around the hub
            return x.c(c.cog, t, teeth ? +1 : 0);
        }
        x.keepZY(t, PixelPainter.mask(COG));
        return x.c(c.cog, t, -1);
    }

    private static int boltColour(PixelPainter x, Coat c, Texel t, boolean glow, int shift) {
        if (c.boltGlow != 0) {
            if (glow) { t.glow = c.boltGlow; t.glowA = 0.8f; }
            // With shift 0 this is the glow colour mixed 20% toward white.
            return Col.mix(c.boltGlow, 0xFFFFFF, 0.2f + 0.2f * shift);
        }
        return x.c(c.cog, t, shift + (t.face == Face.TOP ? +1 : 0) + (t.side() && t.i == 1 ? -1 : 0));
    }

    // ---------- fireflies ----------

    @Override public int fireflyColor(String companionId) {
        // Only mapped coats carry a firefly colour, and both shown ones use 0.
        Coat c = companionId == null ? null : COATS.get(companionId);
        return c == null ? 0 : c.fireflies;
    }

    // ---------- animation ----------

    private final float[] lids = new float[2];

    @Override public void animate(Pose p, AnimState s) {
        float t = s.time;
        boolean d = s.detail;
        // Without detail, cur stays 0, so no action-specific branch below runs.
        int cur = d ? s.current() : 0;

        // Action 27 ramps into the sleep pose three times faster than it plays: play 0.2 gives
        // weight 0.6, and it is full from 1/3 on.
        float sleepW = Math.max(Rigs.ease(s.sleep),
                d ? Math.min(1, s.play(27) * 3f) : 0);
        // Scaled by the sleep weight so the sit and sleep offsets never stack fully.
        float sitW = Rigs.ease(s.sit) * (1 - sleepW);
        float awake = 1 - sleepW;
        float walk = Rigs.clamp(s.walkSpeed, 0, 1.6f) * awake;
        float happy = s.happy * awake;
        float cheer = d ? s.play(21) : 0;
        float up = Rigs.clamp(happy + cheer, 0, 1);

        // the cog wheels roll with the walk
        float roll = s.walkPhase * 0.8f;
        p.rotX(wheelR, roll).rotX(wheelL, roll);

        // the pod leans into motion, breathes, follows the head look and cocks into a curious tilt
        p.rotX(pod, 0.15f * walk + Rigs.sin(t * 0.07f + s.seed) * 0.07f * awake + Rigs.sin(t * 0.45f) * 0.12f * happy - s.spring[3] * 0.3f);
        p.rotZ(body, -Rigs.clamp(s.turn * 2f, -0.15f, 0.15f));                     // a cornering lean
        p.move(pod, 0, Math.abs(Rigs.sin(s.walkPhase)) * 0.3f * walk, 0);
        p.rotY(pod, Rigs.clamp(s.headYaw, -0.8f, 0.8f) * 0.5f * awake);
        p.rotX(pod, Rigs.clamp(s.headPitch, -0.5f, 0.5f) * 0.4f * awake);
        if (d) p.rotZ(pod, Rigs.curiousTilt(t, s.seed) * 0.6f * awake);

        // the spring: a slow wobble, a bounce with happiness and the rig's spring offsets; the bolt hops on top
        float boing = Rigs.sin(t * 0.9f) * 0.35f * up;
        p.rotZ(spring, Rigs.sin(t * 0.08f) * 0.1f * awake + boing + s.spring[0] * 0.5f);
        p.rotX(spring, -s.spring[3] * 0.5f - s.spring[2] * 0.4f + 0.35f * walk);
        // Clamped at zero so the bolt only lifts off the coil and never sinks into it.
        p.move(bolt, 0, Math.max(0, Rigs.sin(t * 0.9f + 1)) * 0.8f * up, 0);

        // the dance: an eased full spin, the wheels turning opposite ways, with a hop
        if (cheer > 0) {
            // One full turn (2π), reached once actionT hits 1/1.2 ≈ 0.83. A cheer under 1/3 gives
            // only part of a turn.
            float a = Rigs.ease(Math.min(1, s.actionT * 1.2f)) * 6.2831855f * Math.min(1, cheer * 3);
            p.rotY(p.model.root(), a);
            // Wheels spin at twice the body angle, in opposite directions.
            p.rotX(wheelR, a * 2f).rotX(wheelL, -a * 2f);
            p.move(body, 0, Math.abs(Rigs.sin(t * 0.5f)) * 1.5f * cheer, 0);
        }
        if (sitW > 0.001f) { p.rotX(pod, -0.25f * sitW); p.move(body, 0, -0.3f * sitW, 0); }
        if (sleepW > 0.001f) { p.rotX(pod, 0.55f * sleepW); p.move(body, 0, -0.3f * sleepW, 0); p.rotZ(spring, 0.9f * sleepW); }
        if (cur == 4 || cur == 15)
            p.rotY(p.model.root(), Rigs.ease(s.actionT) * 6.2831855f);
        float j = cur == 5 ? Rigs.jump(s, 4) : 0;
        if (j > 0) p.move(body, 0, j, 0);

        expression(s, lids);
        float blink = lids[0], squint = lids[1];
        // These actions force the eyes shut whatever the expression says.
        if (cur == 12 || cur == 25 || cur == 27) blink = 1;
        int g = gaze(s);
        poseEye(p, eyeR, blink, squint, g);
        poseEye(p, eyeL, blink, squint, g);
        poseGear(p, s, sitW);
    }

    @Override public float height() { return 14f; }
    @Override public float radius() { return 5f; }
}

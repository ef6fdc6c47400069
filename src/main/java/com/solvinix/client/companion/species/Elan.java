/*
 * Builds, paints and poses the elan, a moose-like companion. define creates the Part tree and
 * keeps Cube handles in fields; paintCoat paints those cubes with a coat; animate poses the same
 * parts every frame, so define must run before either of them. A coat comes from the companion id,
 * else from a palette of at least four entries, else NORD, and its antlerStyle chooses plain,
 * speckled or glowing antlers. animate blends standing, lying and sleeping weights, drives the
 * legs from walkPhase, shows an antler stage picked from hearts, and passes numbered actions to
 * actions, which can open the jaw and show breath puffs.
 */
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
 * The elan, a moose-like companion with three coats: nord, brumes and boreal.
 */
public final class Elan extends VanillaSpecies {
    /**
     * The three values equal the antlerStyle numbers that antlerC and paintCoat test: 0 for plain
     * shading, 1 for frost specks, 2 for aurora glow.
     */
    public static final int BONE = 0;
    public static final int FROST = 1;
    public static final int AURORA = 2;

    /**
     * Shared by every coat: HOOF paints the hoof sides and the cloven stamp, BREATH paints the
     * bellow puffs.
     */
    private static final Mat HOOF = Mat.hard("mooseHoof", 0x14121a, 0x201c24, 0x2e2830, 0x403840, 0x584e56),
            BREATH = Mat.fur("mooseBreath", 0xa8b0c0, 0xc8d0dc, 0xe0e6ee, 0xf2f6fa, 0xffffff);
    /**
     * Arguments in order: coat, dark, leg, antler and muzzle materials, then iris colour,
     * antlerStyle and firefly colour. NORD has style 0 and firefly colour 0, so fireflyColor
     * reports 0 for it.
     */
    public static final Coat NORD = new Coat(Mat.fur("mooseBrown", 0x2c1c12, 0x40281a, 0x553624, 0x6a4630, 0x845a40),
            Mat.fur("mooseDark", 0x140c0a, 0x1e1410, 0x2a1c16, 0x38261e, 0x4a3428),
            Mat.fur("mooseLeg", 0x6e6458, 0x908476, 0xb0a492, 0xcdb89e, 0xe2d2ba),
            Mat.hard("mooseBone", 0x7a6a52, 0xa4927a, 0xc8b89c, 0xe8d8b8, 0xfaf0da),
            Mat.fur("mooseNose", 0x22161a, 0x302024, 0x40302e, 0x544038, 0x6c5446), 0x4a2e18, 0, 0);
    /**
     * BRUMES uses antlerStyle 1, so antlerC gives its antlers glowing specks; its firefly colour
     * is also 0.
     */
    public static final Coat BRUMES = new Coat(Mat.fur("mistCoat", 0x3e4452, 0x565e6e, 0x707a8a, 0x8a96a8, 0xa8b4c4),
            Mat.fur("mistDark", 0x22262e, 0x2e333c, 0x3c424c, 0x4c535e, 0x626a76),
            Mat.fur("mistLeg", 0x8e96a6, 0xaeb6c4, 0xc8d0dc, 0xdde4ee, 0xf0f4f8), Mat.hard("frostAntler",
            0x8296b0, 0xa8bace, 0xccdae8, 0xf0f6ff, 0xffffff), Mat.fur("mistNose", 0x1e2028, 0x2a2c36, 0x383a46,
            0x4a4c58, 0x60626e), 0x4a7ac0, 1, 0);
    /**
     * BOREAL is the only named coat with antlerStyle 2 and a nonzero firefly colour, so it alone
     * gets glowing antlers, glowing eyes and fireflies.
     */
    public static final Coat BOREAL = new Coat(Mat.fur("borealCoat", 0x0c1424, 0x121c32, 0x1a2842, 0x22344e, 0x304666),
            Mat.fur("borealDark", 0x060a14, 0x0a101c, 0x101826, 0x162032, 0x1e2a40),
            Mat.fur("borealLeg", 0x8ca0b4, 0xacc0d2, 0xc8daea, 0xe0f4ff, 0xf4fbff), Mat.hard("auroraAntler",
            0x1e6a6a, 0x2a9a8a, 0x46c8a8, 0x90ffe0, 0xe0fff4), Mat.fur("borealNose", 0x080a14, 0x10141e,
            0x181e2c, 0x222a3a, 0x2e384c), 0x70f0ff, 2, 0x70ffd8);
    /**
     * Aurora antler texels are mixed toward this colour as out rises.
     */
    private static final int AURORA_VIOLET = 0xb088ff;
    /**
     * The keys are the companion ids that coat and fireflyColor look up. Map.of maps throw on a
     * null key in get, which is why both callers check for null before the lookup.
     */
    public static final Map<String, Coat> COATS = Map.of("elan_nord", NORD, "elan_brumes", BRUMES,
            "elan_boreal", BOREAL);

    /** Coat materials, eye colour, antler style and firefly colour of one variant. */
    public record Coat(Mat coat, Mat dark, Mat leg,
                Mat antler, Mat muzzle, int iris, int antlerStyle, int fireflies) {
    }

    @Override
    public float height() {
        return 76;
    }

    @Override
    public float radius() {
        return 22;
    }

    @Override
    public int fireflyColor(String companionId) {
        // A null or unknown id gives 0. Coats derived from a palette are never consulted here, so
        // those companions also get 0.
        Coat c = companionId == null ? null : COATS.get(companionId);
        return c == null ? 0 : c.fireflies;
    }

    @Override
    protected void portraitTune(Portrait p) {
        p.yaw = 34;
        p.zoom = 1.05f;
    }

    /** Named coat for the id, else one derived from the palette, else the nord coat. */
    public static Coat coat(String id, int[] palette) {
        Coat c = id == null ? null : COATS.get(id);
        if (c != null) return c;
        // The palette needs at least four entries: 0 for the coat and its half-shaded dark, 1 for
        // legs, 2 for antlers and 3 for the iris. The muzzle is always NORD's, and antlerStyle and
        // fireflies are 0. A three-entry palette falls through to NORD.
        if (palette != null && palette.length >= 4) {
            Mat coat = Mat.derived("coat", Mat.Kind.FUR, palette[0]);
            // The dark material is palette[0] passed through Col.shade with 0.5, so it always
            // follows the main coat colour.
            return new Coat(coat, Mat.derived("dark", Mat.Kind.FUR, Col.shade(palette[0], 0.5f)),
                    Mat.derived("leg", Mat.Kind.FUR, palette[1]),
                    Mat.derived("antler", Mat.Kind.HARD, palette[2]), NORD.muzzle, palette[3], 0, 0);
        }
        return NORD;
    }

    public Elan() {
        super("elan");
    }

    /**
     * Assigned in define and read in animate; these stay null until define has run.
     */
    private Part body, chest, neck, head, jaw, bell, bell2;
    private final Part[] earR = new Part[2];
    private final Part[] earL = new Part[2];
    /**
     * Left side first, then right. Every loop over ears gives both sides the same rotation, so the
     * order does not change the result.
     */
    private final Part[][] ears = {earL, earR};
    /** Antler growth stages per side; only one is shown at a time. */
    private final Part[] stageR = new Part[3];
    private final Part[] stageL = new Part[3];
    private Part antR, antL, tail;
    private Part legFR, legFL, legBR, legBL, lowFR, lowFL, lowBR, lowBL, hoofFR, hoofFL, hoofBR, hoofBL;

    @Override
    protected void define(CompanionModel m) {
        // Coordinates are model units. The body sits 38 up, and the front leg segments below its
        // -9 offset reach the ground exactly before rotation: 38 - 9 - 12 - 13 - 4 = 0.
        Part root = m.root();
        // BODY
        body = root.child("body", 0, 38, 0);
        chest = body.child("chest", 0, 0, 0);
        // The torso spans z -4..22 and the croup spans -22..-4. They meet at z -4, which is why
        // the croup's front face is hidden.
        torso = chest.cube("torso", -10, -11, -4, 20, 22, 26);
        croup = chest.cube("croup", -10, -11, -22, 20, 20, 18).hide(Face.FRONT);
        back = chest.cube("back", -9, 9, -20, 18, 1, 16).hide(Face.BOTTOM);
        // Shoulder hump; hump2 tapers it off on top.
        hump = chest.cube("hump", -8, 11, -6, 16, 3, 26).hide(Face.BOTTOM);
        // hump2 covers y 14..16, on top of the hump at 11..14, which rests on the torso top at y
        // 11. Each hides the bottom face where it touches.
        hump2 = chest.cube("hump2", -5, 14, 3, 10, 2, 14).hide(Face.BOTTOM);
        // Belly y -12..-11 lies just under the torso bottom at -11. Breast z 22..24 sits against
        // the torso front and rump z -24..-22 against the croup back. Each hides the face that
        // touches.
        belly = chest.cube("belly", -9, -12, -14, 18, 1, 28).hide(Face.TOP);
        breast = chest.cube("breast", -8, -8, 22, 16, 16, 2).hide(Face.BACK);
        rump = chest.cube("rump", -9, -9, -24, 18, 16, 2).hide(Face.FRONT);

        // NECK
        neck = body.child("neck", 0, 4, 19).rot(56, 0, 0);
        // The neck box runs y -5..13 and the head part hangs at y 15. The head's -31 pitch partly
        // undoes the neck's 56, leaving a net forward tilt of 25 degrees.
        neckC = neck.cube("neck", -5, -5, -5, 10, 18, 10);
        ridge = neck.child("ridge", 0, 0, 0).detail(0.5f).cube("ridge", -1.5f, -2, -7, 3, 16, 2).hide(Face.FRONT);
        // gear and scarf are inherited helpers attached to the neck; poseGear at the end of
        // animate is called for that gear layer.
        gear(neck, 5, 6, -5, 5, 2, false);
        scarf(neck, 5, 2, -5, 5);

        // HEAD
        head = neck.child("head", 0, 15, 0).rot(-31, 0, 0);
        skull = head.cube("skull", -6, -5, -5, 12, 11, 11);
        // The muzzle (z 6..15) butts onto the skull front at z 6 and the nose (z 15..20) onto the
        // muzzle, hence their hidden back faces.
        muzzle = head.cube("muzzle", -5, -6, 6, 10, 10, 9).hide(Face.BACK);
        nose = head.cube("nose", -5.5f, -9, 15, 11, 9, 5).hide(Face.BACK);
        // JAW
        jaw = head.child("jaw", 0, -6, 7);
        jawC = jaw.cube("lip", -3, -2, 0, 6, 2, 9);
        // The bell hangs under the head and bell2 hangs six units lower, at the end of the bell
        // cube. This gives two hinges that animate swings separately.
        bell = head.child("bell", 0, -5, 1);
        bellC = bell.cube("bell", -1.5f, -6, -1.5f, 3, 6, 3);
        bell2 = bell.child("bell2", 0, -6, 0).detail(0.5f);
        bellHair = bell2.cube("bellHair", -1.5f, -5, -1.5f, 3, 5, 3);

        // Eye sockets on both sides of the skull.
        Part sockR = head.child("sockR", -6, 0, 0).rot(0, -90, 0);
        Part sockL = head.child("sockL", 6, 0, 0).rot(0, 90, 0);
        eyeR = eye(sockR, "eyeR", 2, 3, 2, 2, 0f, 3, 1, 0, 0);
        eyeL = eye(sockL, "eyeL", -4, 3, 2, 2, 0f, -4, 1, 0, 0);

        // The left pass (s == 1) mirrors ear1 and ear2, which only the right pass (s == 0)
        // creates, so the right side must be built first.
        for (int s = 0; s < 2; s++) {
            Part[] e = s == 0 ? earR : earL;
            // The sign flips with s: the right ear sits at x -5 with roll 62, the left at x 5 with
            // roll -62.
            e[0] = head.child(s == 0 ? "earR" : "earL", s == 0 ? -5 : 5, 4, -4)
                    .rot(10, s == 0 ? -10 : 10, s == 0 ? 62 : -62);
            e[1] = e[0].child(s == 0 ? "earR2" : "earL2", 0, 4, 0).rot(0, 0, s == 0 ? -8 : 8);
            if (s == 0) {
                ear1 = e[0].cube("ear1", -1.5f, 0, -1, 3, 4, 2).hide(Face.BOTTOM);
                ear2 = e[1].cube("ear2", -1.5f, 0, -1, 3, 3, 2).hide(Face.BOTTOM);
            } else {
                e[0].mirror(ear1, -1.5f, 0, -1);
                e[1].mirror(ear2, -1.5f, 0, -1);
            }
        }

        // ANTLERS: beam with a palm hanging from its end.
        antR = head.child("antlerR", -3.5f, 6, -1).rot(-24, -10, 0);
        // The beam runs five units along -x from the antler root; antL mirrors this same cube
        // instead of making its own.
        beam = antR.cube("beam", -5, 0, -1, 5, 2, 2).hide(Face.LEFT);
        antL = head.child("antlerL", 3.5f, 6, -1).rot(-24, 10, 0);
        antL.mirror(beam, 0, 0, -1);
        // Three palm sizes per side; the largest also carries a brow tine and an extra tine.
        for (int s = 0; s < 2; s++) {
            Part a = s == 0 ? antR : antL;
            Part[] st = s == 0 ? stageR : stageL;
            // sg is -1 on the right and 1 on the left. Every stage part sits at x sg*5, the far
            // end of the beam.
            float sg = s == 0 ? -1 : 1;
            st[0] = a.child(a.name + "A", sg * 5, 1, -0.5f).rot(-14, sg * 28, sg * 18);
            // The stages differ only in roll (18, 16, 14 degrees) and palm size. B and C start
            // hidden, and animate switches to one of them from hearts.
            st[1] = a.child(a.name + "B", sg * 5, 1, -0.5f).rot(-14, sg * 28, sg * 16).hidden();
            st[2] = a.child(a.name + "C", sg * 5, 1, -0.5f)
                    .rot(-14, sg * 28, sg * 14).hidden();
            if (s == 0) {
                // Palm sizes 10x6, 15x10 and 20x13 match PALM_A, PALM_B and PALM_C, and the widths
                // are the divisors paintCoat uses for out.
                palmA = st[0].cube("palmA", -10, -1, 0, 10, 6, 1);
                palmB = st[1].cube("palmB", -15, -1, 0, 15, 10, 1);
                palmC = st[2].cube("palmC", -20, -1, 0, 20, 13, 1);
                // Only stage C carries tines. The extra tine sits at x -20, the far edge of palmC.
                Part brow = st[2].child("browTine", -2, 1, 1).rot(-50, 0, 0).detail();
                browT = brow.cube("browT", -1, 0, -1, 2, 5, 2).hide(Face.BOTTOM);
                Part extra = st[2].child("extraTine", -20, 10, 0.5f).rot(0, 0, 30)
                        .detail();
                tineX = extra.cube("tineX", -1, 0, -0.5f, 1, 4, 1).hide(Face.BOTTOM);
            } else {
                st[0].mirror(palmA, 0, -1, 0);
                st[1].mirror(palmB, 0, -1, 0);
                st[2].mirror(palmC, 0, -1, 0);
                // The left tines use x 2 and 20 and roll -30, mirroring the right side's -2, -20
                // and 30.
                st[2].child("browTineL", 2, 1, 1).rot(-50, 0, 0).detail()
                        .mirror(browT, -1, 0, -1);
                st[2].child("extraTineL", 20, 10, 0.5f).rot(0, 0, -30)
                        .detail().mirror(tineX, 0, 0, -0.5f);
            }
        }

        // LEGS
        legFR = body.child("legFR", -5, -9, 15);
        // TOP is hidden where the upper leg meets the body. The cannon hides both ends because
        // parts join above and below it.
        upper = legFR.cube("upper", -3, -12, -3, 6, 12, 6).hide(Face.TOP);
        lowFR = legFR.child("lowFR", 0, -12, 0);
        cannonF = lowFR.cube("cannonF", -2, -13, -2, 4, 13, 4).hide(Face.TOP, Face.BOTTOM);
        hoofFR = lowFR.child("hoofFR", 0, -13, 0);
        hoof = hoofFR.cube("hoof", -2.5f, -4, -2.5f, 5, 4, 6);
        legFL = body.child("legFL", 5, -9, 15);
        legFL.mirror(upper, -3, -12, -3);
        lowFL = legFL.child("lowFL", 0, -12, 0);
        lowFL.mirror(cannonF, -2, -13, -2);
        hoofFL = lowFL.child("hoofFL", 0, -13, 0);
        hoofFL.mirror(hoof, -2.5f, -4, -2.5f);
        // The hind pitches of 6, -14 and 8 degrees at hip, knee and hoof sum to zero, so the hoof
        // ends level. Before rotation the length also reaches the ground: 38 - 6 - 12 - 16 - 4 =
        // 0.
        legBR = body.child("legBR", -5, -6, -15).rot(6, 0, 0);
        thigh = legBR.cube("thigh", -3.5f, -12, -5, 7, 14, 9).hide(Face.TOP);
        lowBR = legBR.child("lowBR", 0, -12, -2).rot(-14, 0, 0);
        cannonB = lowBR.cube("cannonB", -2, -16, -2, 4, 16, 4).hide(Face.TOP, Face.BOTTOM);
        hock = lowBR.cube("hock", -2, -4, -3, 4, 4, 1).hide(Face.FRONT);
        hoofBR = lowBR.child("hoofBR", 0, -16, 0).rot(8, 0, 0);
        hoofBR.share(hoof, -2.5f, -4, -2.5f);
        legBL = body.child("legBL", 5, -6, -15).rot(6, 0, 0);
        legBL.mirror(thigh, -3.5f, -12, -5);
        lowBL = legBL.child("lowBL", 0, -12, -2).rot(-14, 0, 0);
        lowBL.mirror(cannonB, -2, -16, -2);
        lowBL.mirror(hock, -2, -4, -3);
        hoofBL = lowBL.child("hoofBL", 0, -16, 0).rot(8, 0, 0);
        hoofBL.mirror(hoof, -2.5f, -4, -2.5f);

        // The tail root sits at z -24, the rump's back face.
        tail = body.child("tail", 0, 8, -24).rot(-30, 0, 0);
        tailC = tail.cube("tail", -1.5f, -4, -2, 3, 4, 2).hide(Face.TOP);

        // BREATH puff — small misty cubes ahead of the muzzle, shown only while bellowing.
        for (int i = 0; i < breath.length; i++) {
            // All three puffs start hidden at z 21, just past the nose front at 20. The first pass
            // creates breathC and the others share it.
            breath[i] =
                    head.child("breath" + i, 0, -5, 21).hidden();
            if (i == 0) breathC = breath[i].cube("breath", -2, -2, -2, 4, 4, 4);
            else breath[i].share(breathC, -2, -2, -2);
        }
        // Only the shared cube is registered in noCast; all three puff parts reuse it.
        noCast.add(breathC);
    }

    /**
     * Filled by define's loop; breathPuff and animate walk it by index.
     */
    private final Part[] breath = new Part[3];

    /**
     * Created by eye in define. paintCoat paints their upper, lower and pupil cubes, and poseEye
     * poses them.
     */
    private Eye eyeR, eyeL;

    /**
     * Cube handles are kept so paintCoat can address each surface after define built it.
     */
    private Cube torso, croup, back, hump, hump2, belly, breast, rump, neckC, ridge, skull, muzzle, nose, jawC, bellC,
            bellHair;

    private Cube ear1, ear2, beam, palmA, palmB, palmC, browT, tineX;

    private Cube upper, cannonF, hoof, thigh, cannonB, hock;

    private Cube tailC, breathC;

    @Override
    protected void paintCoat(Painter p, PixelPainter x, String companionId) {
        // The same lookup as coat(): named coat first, then the look's palette, then NORD.
        Coat c = coat(companionId, p.look.palette());
        final Mat coat = c.coat, dark = c.dark, leg = c.leg, mz = c.muzzle;
        // Torso and croup bottoms are shaded one step darker (-1).
        p.fill(torso, t -> x.flat(coat, t, t.face == Face.BOTTOM ? -1 : 0));
        p.fill(croup, t -> x.flat(coat, t, t.face == Face.BOTTOM ? -1 : 0));

        p.fill(back, t -> x.flat(coat, t, 0));
        // Hump is trimmed to a rounded profile; its top and hump2 are darker.
        p.fill(hump, t -> {
            // HUMP is 26 wide and 3 tall, matching the hump's depth of 26 and height of 3, so
            // keepZY trims its side profile.
            x.keepZY(t, HUMP);
            return x.flat(t.face == Face.TOP ? dark : coat, t, t.face == Face.TOP ? 1 : 0);
        });
        p.fill(hump2, t -> x.c(dark, t, 1));
        p.fill(belly, t -> x.flat(coat, t, -1));
        p.fill(breast, t -> x.flat(dark, t, 1));
        // The rump's back face is darker only where t.j exceeds 10.
        p.fill(rump, t -> x.flat(coat, t, t.face == Face.BACK && t.j > 10 ? -1 : 0));

        p.fill(neckC, t -> x.flat(t.face == Face.FRONT ? dark : coat, t, t.face == Face.FRONT ? 1 : 0));
        p.fill(ridge, t -> {
            x.jagBack(t, 1);
            return x.c(dark, t, 0);
        });
        // A darker patch on the skull top where |t.lx| < 3 and t.lz > 1.
        p.fill(skull, t -> x.flat(coat, t, t.face == Face.TOP && Math.abs(t.lx) < 3 && t.lz > 1 ? -1 : 0));

        // MUZZLE
        p.fill(muzzle, t -> {
            if (t.face == Face.TOP) return x.flat(dark, t, 1);
            if (t.face == Face.BOTTOM) return x.flat(coat, t, -1);
            return x.flat(coat, t, 0);
        });
        p.fill(nose, t -> {
            if (t.face == Face.TOP) return x.flat(dark, t, 1);
            // The front face gets shift 0. Other faces get -1 + 1 = 0 where t.j is 0 or 1, and -1
            // elsewhere.
            return x.flat(mz, t, t.face == Face.FRONT ? 0 : -1 + (t.j < 2 ? 1 : 0));
        });
        // Nostrils on the nose sides, a mouth line on the front.
        java.util.Map<Character, Integer> nz = PixelPainter.pal(
                'n', Mat.NOSE.tone(0), 'N', Mat.NOSE.tone(1), 'm', mz.tone(0));
        // The front pattern is 11 wide, the nose's width, placed at offset (0, 7). The two nostril
        // patterns are mirror images for the opposite sides.
        x.stamp(nose, Face.FRONT, 0, 7, new String[]{
                ".mmmmmmmmm.",
        }, nz);
        x.stamp(nose, Face.LEFT, 1, 3, new String[]{"Nn", "nn", ".n"}, nz);
        x.stamp(nose, Face.RIGHT, 2, 3, new String[]{"nN", "nn", "n."}, nz);

        p.fill(jawC, t -> x.flat(mz, t, t.face == Face.FRONT ? 0 : -1));

        // Bell group.
        p.fill(bellC, t -> x.flat(coat, t, -1));
        p.fill(bellHair, t -> {
            // jag with 2 roughens the hanging hair before it is painted dark.
            x.jag(t, 2);
            return x.c(dark, t, 0);
        });

        // Ears: leg-coloured inner front, coat elsewhere.
        p.fill(ear1, t -> {
            // On the three-wide front face, t.i == 1 gets -1 and the other values get -2.
            if (t.face == Face.FRONT) return x.flat(leg, t, t.i == 1 ? -1 : -2);
            return x.flat(coat, t, 0);
        });
        p.fill(ear2, t -> {
            // The 3x3 mask fits ear2's three-wide, three-tall front. The top face and texels with
            // t.j == 0 are painted dark.
            x.keepXY(t, PixelPainter.mask("_#_", "###", "###"));
            if (t.face == Face.TOP || t.j == 0) return x.c(dark, t, 0);
            return t.face == Face.FRONT ? x.flat(leg, t, -1) : x.flat(coat, t, 0);
        });

        // ANTLERS
        p.fill(beam, t -> antlerC(x, c, t, 0, 0f));
        p.fill(palmA, t -> {
            x.keepXY(t, PALM_A);
            // out falls as t.i grows: for palmA, t.i 0 gives 1 - 0.5/10 = 0.95 and t.i 9 gives
            // 0.05. Only 0..3 exceed 0.6 and earn the extra shift. palmB and palmC divide by their
            // own widths.
            return antlerC(x, c, t, 1, 1 - (t.i + 0.5f) / 10f);
        });
        p.fill(palmB, t -> {
            x.keepXY(t, PALM_B);
            return antlerC(x, c, t, 1, 1 - (t.i + 0.5f) / 15f);
        });
        p.fill(palmC, t -> {
            x.keepXY(t, PALM_C);
            return antlerC(x, c, t, 1, 1 - (t.i + 0.5f) / 20f);
        });
        // Tines pass seg 2 and out 1, so their shift is always at least 2.
        p.fill(browT, t -> antlerC(x, c, t, 2, 1f));
        p.fill(tineX, t -> antlerC(x, c, t, 2, 1f));

        // LEGS: leg colour below the given height, coat above; darker back faces.
        p.fill(upper, t -> x.flat(t.y < 20 ? leg : coat, t, t.face == Face.BACK ? -1 : 0));
        p.fill(thigh, t -> x.flat(t.y < 22 ? leg : coat, t, t.face == Face.BACK && t.j < 3 ? -1 : 0));
        p.fill(cannonF, t -> x.flat(leg, t, t.face == Face.BACK ? -1 : 0));
        p.fill(cannonB, t -> x.flat(leg, t, t.face == Face.BACK ? -1 : 0));
        p.fill(hock, t -> x.flat(leg, t, -1));
        // HOOVES: hair on top, cloven split stamped on the front.
        p.fill(hoof, t -> t.face == Face.TOP ? x.flat(leg, t, -1) : x.c(HOOF, t));
        // The 5x4 pattern covers the hoof front (5 wide, 4 tall): a centre split down three texels
        // over a full bottom row.
        x.stamp(hoof, Face.FRONT, 0, 0, new String[]{
                "..d..",
                "..d..",
                "..d..",
                "ddddd",
        }, PixelPainter.pal('d', HOOF.tone(0)));

        // TAIL
        p.fill(tailC, t -> x.c(dark, t, 0));

        // BREATH: rounded puff.
        p.fill(breathC, t -> {
            // The 4x4 mask rounds off the corners of the 4-unit puff cube.
            x.keepXY(t, PixelPainter.mask("_##_", "####", "####", "_##_"));
            return x.flat(BREATH, t, t.face == Face.TOP ? 1 : 0, 1.0f);
        });

        // EYES
        for (Eye e : new Eye[]{eyeR, eyeL}) {
            // Only the upper-lid front texel row whose t.j equals ceil(fh) - 1 is dark; for
            // example, fh 2.5 gives t.j 2.
            p.fill(e.upperCube,
                    t -> t.face == Face.FRONT && t.j == (int) Math.ceil(t.fh) - 1
                            ? dark.tone(0) : x.flat(coat, t, 0));
            p.fill(e.lowerCube, t -> x.flat(coat, t, 0));
            p.fill(e.pupilCube, t -> 0x0a0808);
        }
        // Iris, highlight and dark brow line painted onto the skull sides.
        java.util.Map<Character, Integer> eyes = PixelPainter.pal(
                'I', c.iris, 'h', 0xf4f2ee, 'd', Col.shade(c.iris, 0.5f), 'L', dark.tone(1));
        // Both 2x3 patterns use the same palette; the right and left versions are mirror images.
        // 'd' is the iris passed through Col.shade with 0.5.
        x.stamp(skull, Face.RIGHT, 7, 2, new String[]{"LL", "hI", "Id"}, eyes);
        x.stamp(skull, Face.LEFT, 2, 2, new String[]{"LL", "Ih", "dI"}, eyes);
        // Boreal eyes glow.
        if (c.antlerStyle == 2) {
            x.glow(skull, Face.RIGHT, 8, 3, c.iris, 0.45f);
            x.glow(skull, Face.LEFT, 2, 3, c.iris, 0.45f);
        }
    }

    /**
     * Mask sizes match their cubes: HUMP 26x3, PALM_A 10x6, PALM_B 15x10, PALM_C 20x13.
     */
    private static final PixelPainter.Mask HUMP = PixelPainter.mask(
            "____##################____",
            "__######################__",
            "##########################");
    private static final PixelPainter.Mask PALM_A = PixelPainter.mask("__#___#___", "#_##_##___", "##########", "_#########",
            "___#######", "______####");
    private static final PixelPainter.Mask PALM_B = PixelPainter.mask("_#____#____#___", "_#___##___##___",
            "##__###__###__#", "##_####_#####_#", "###############", "_##############", "__#############",
            "____###########", "_______########", "__________#####");
    private static final PixelPainter.Mask PALM_C = PixelPainter.mask("#_____#_____#____#__", "#____##____##___##__",
            "##___##___###___##__", "##__###__####__###_#", "##_####_#####_####_#", "####################",
            "####################", "_###################", "__##################", "____################",
            "_______#############", "__________##########", "______________######");

    /**
     * Per-texel antler shading shared by every antler surface. {@code seg} is 0 for the beam, 1 for palms and
     * 2 for tines; {@code out} weights toward the outer edge of a palm.
     */
    private static int antlerC(PixelPainter x, Coat c, Texel t, int seg, float out) {
        // Example: a palm top texel with out 0.8 gives 1 + 0 - 0 + 1 = 2. A beam side texel gives
        // -1. A tine side texel gives 1 + 1 = 2.
        int shift = (out > 0.6f ? 1 : 0) + (seg == 2 ? 1 : 0)
                - (seg == 0 ? 1 : 0) + (t.face == Face.TOP ? 1 : 0);

        // Frost style: scattered glowing white specks.
        if (c.antlerStyle == 1
                && SkinNoise.hash(t.u, t.v, 0x1ce) % 7 == 0) {
            t.glow = 0xc8e8ff;
            t.glowA = 0.8f;
            return 0xffffff;
        }

        // Aurora style: glowing, shifting toward violet at the outer edge.
        if (c.antlerStyle == 2) {
            // The tone index 2 + shift is clamped to 0..4. The mix is (out - 0.45) * 1.6 clamped
            // to 0..0.8: out 0.8 gives 0.56 toward AURORA_VIOLET and glowA 0.5 + 0.28 = 0.78. Out
            // at or below 0.45 keeps the pure antler tone.
            int col = Col.mix(c.antler.tone(
                            Math.max(0, Math.min(4, 2 + shift))), AURORA_VIOLET,
                    Rigs.clamp((out - 0.45f) * 1.6f, 0f, 0.8f));
            t.glow = col;
            t.glowA = 0.5f + 0.35f * out;
            return col;
        }
        // Plain style uses shift - 1, so a beam side texel gets -2 and a palm side texel with out
        // under 0.6 gets -1.
        return x.c(c.antler, t, shift - 1);
    }

    private static void legFront(Pose p, Part up, Part low, Part hf, float phase, float amt) {
        // An amount at or below 0.001 returns early, leaving this leg unposed.
        if (amt <= 0.001f) return;
        // At phase pi/2, swing is 0.45*amt and lift is 0. At phase pi, swing is 0 and lift is amt,
        // so the lower leg bends by amt. Lift is nonzero only while cos(phase) is negative.
        float swing = Rigs.sin(phase) * 0.45f * amt, lift = Math.max(0, -Rigs.cos(phase)) * amt;
        p.rotX(up, swing - 0.15f * lift);
        p.rotX(low, 1.0f * lift);
        p.rotX(hf, -swing * 0.5f - 0.2f * lift);
    }

    /**
     * Like legFront, but with a smaller swing (0.4), a knee bend of 0.7 and no hip lift term.
     */
    private static void legHind(Pose p, Part up, Part low, Part hf, float phase, float amt) {
        if (amt <= 0.001f) return;
        float swing = Rigs.sin(phase) * 0.4f * amt, lift = Math.max(0, -Rigs.cos(phase)) * amt;
        p.rotX(up, swing);
        p.rotX(low, 0.7f * lift);
        p.rotX(hf, -swing * 0.5f - 0.3f * lift);
    }

    private static final float NECK_PITCH = 56, HEAD_PITCH = -31;

    /**
     * Filled by expression on each frame: animate reads index 0 as blink and index 1 as squint.
     */
    private final float[] lids = new float[2];

    @Override
    public void animate(Pose p, AnimState s) {
        float t = s.time;
        boolean d = s.detail;
        // Without detail, cur is 0, so no action runs and no eye override applies.
        int cur = d ? s.current() : 0;

        // Sleep outweighs lying down, which outweighs standing.
        float sleepW = Math.max(Rigs.ease(s.sleep),
                d ? Math.min(1f, s.play(27) * 3f) : 0f);
        float awake = 1 - sleepW;
        // hide is the weight of action 20. It counts as lying here and reaches 1 once play(20) is
        // 0.4.
        float hide = d ? Math.min(1f, s.play(20) * 2.5f) : 0f;
        float lieW = Math.max(Rigs.ease(s.sit), hide) * awake, downW = Math.max(lieW, sleepW);
        float standW = Rigs.clamp(1 - downW, 0f, 1f);

        float speed = s.walkSpeed * standW, walk = Rigs.clamp(speed, 0f, 1.6f);
        // run ramps from walkSpeed 1.2 to 1.7; for example, 1.45 gives 0.5 before the standW
        // factor.
        float run = Rigs.clamp((s.walkSpeed - 1.2f) / 0.5f, 0f, 1f) * standW;
        float happy = s.happy * standW;
        float sway = s.spring[0], bob = s.spring[2], surge = s.spring[3];
        // Antler growth stage from hearts.
        int stage = s.hearts >= 5 ? 2 : s.hearts >= 3 ? 1 : 0;
        // At stage 0 nothing is changed, so the visibility set in define, with only A shown,
        // stands.
        if (stage != 0) {
            p.show(stageR[0], false).show(stageL[0], false);
            p.show(stageR[stage], true).show(stageL[stage], true);
        }

        // Gait: hind legs shift from a walk offset toward a gallop pairing as run rises.
        float ph = s.walkPhase;
        // The front legs are half a cycle apart. The hind legs start a quarter and three quarters
        // of a cycle behind aFL and, at full run, move onto pi and 0, pairing with the opposite
        // front leg.
        float aFL = ph, aBL = Rigs.lerp(ph + 1.5707964f, ph + 3.1415927f, run);
        float aFR = ph + 3.1415927f, aBR = Rigs.lerp(ph + 4.712389f, ph, run);
        legFront(p, legFL, lowFL, hoofFL, aFL, walk);
        legFront(p, legFR, lowFR, hoofFR, aFR, walk);
        legHind(p, legBL, lowBL, hoofBL, aBL, walk);
        legHind(p, legBR, lowBR, hoofBR, aBR, walk);
        // The stride bob plus an extra bounce of up to 1.2 units scaled by run.
        p.move(body, 0, Rigs.strideBob(ph, speed, 1f) + run * Math.abs(Rigs.sin(ph)) * 1.2f, 0);
        p.rotZ(body, Rigs.sin(ph) * 0.03f * Rigs.clamp(speed, 0f, 1f)
                - Rigs.clamp(s.turn * 2f, -0.15f, 0.15f) * standW);
        p.rotX(body, Rigs.clamp(-s.vy * 1.2f, -0.25f, 0.25f) * standW);
        if (!s.onGround) {
            // The tuck reaches its full value once |vy| is 0.25.
            float tuck = Rigs.clamp(Math.abs(s.vy) * 4, 0f, 1f) * standW;
            p.rotX(legFL, -0.6f * tuck).rotX(legFR, -0.6f * tuck).rotX(lowFL, 1.2f * tuck).rotX(lowFR, 1.2f * tuck);
            p.rotX(legBL, 0.5f * tuck).rotX(legBR, 0.5f * tuck);
        }
        if (s.landing > 0) {
            float l = s.landing * standW;
            // At landing 1 the body becomes 0.95 tall and 1.025 wide and deep.
            p.scale(body, 1 + 0.025f * l, 1 - 0.05f * l, 1 + 0.025f * l);
        }

        // BREATHE
        Rigs.breatheBlend(p, chest, t, 0.08f, 0.014f, 0.045f, 0.026f, sleepW);

        // LOOK
        float hy = Rigs.clamp(s.headYaw, -1.1f, 1.1f) * awake;
        float hp = Rigs.clamp(s.headPitch, -0.6f, 0.7f) * awake;
        p.rotY(neck, hy * 0.4f).rotY(head, hy * 0.45f);
        p.rotX(neck, hp * 0.25f).rotX(head, hp * 0.45f);
        p.rotZ(head, (d ? Rigs.curiousTilt(t, s.seed) * 0.5f : 0f) * standW);
        p.rotX(neck, Rigs.sin(ph * 2) * 0.045f * Rigs.clamp(speed, 0f, 1f) + 0.15f * run);
        p.rotX(neck, rad(-6) * happy);

        // EARS
        if (d) Rigs.earTwitch(p, earL[0], earR[0], t, s.seed, awake);
        float swivel = d
                ? Rigs.pulse(t, s.seed, 81, 120, 30) * Rigs.pulseSign(t, s.seed, 81, 120) * awake
                : 0f;
        p.rotY(earL[0], swivel * 0.45f).rotY(earR[0], swivel * 0.45f);
        // flop follows the vertical spring, is capped at ±0.25, and is applied with opposite signs
        // to the two ears.
        float flop = Rigs.clamp(-bob * 0.35f, -0.25f, 0.25f);
        p.rotZ(earR[0], flop - 0.3f * run).rotZ(earL[0], -flop + 0.3f * run);
        p.rotX(earR[0], -0.3f * run - surge * 0.2f).rotX(earL[0], -0.3f * run - surge * 0.2f);
        p.rotZ(earL[1], sway * 0.12f).rotZ(earR[1], sway * 0.12f);
        // BELL swing.
        p.rotX(bell, Rigs.sin(ph * 2 - 1) * 0.16f * Rigs.clamp(s.walkSpeed, 0f, 1.5f)
                - surge * 0.3f + bob * 0.25f);
        p.rotZ(bell, Rigs.sin(t * 0.07f) * 0.06f * awake
                + Rigs.sin(ph - 0.8f) * 0.10f * Rigs.clamp(s.walkSpeed, 0f, 1f) - sway * 0.3f);
        p.rotX(bell2, bob * 0.3f - surge * 0.2f);

        // TAIL
        float flick = d ? Rigs.pulse(t, s.seed, 83, 80, 10) * awake : 0f;
        // Actions 6 and 12 wag the tail; the flick, wag and happy terms together are capped at 1.
        float wagA = d ? Math.max(s.play(6), s.play(12)) : 0f;
        p.rotY(tail, Rigs.sin(t * 1.2f) * 0.4f * Rigs.clamp(flick + wagA + happy * 0.3f, 0f, 1f) - sway * 0.3f);
        p.rotX(tail, -0.5f * run + bob * 0.15f);

        // JAW
        float jawOpen = run * 0.06f;

        if (lieW > 0.001f) lieLayer(p, lieW, 0f);
        if (sleepW > 0.001f) lieLayer(p, sleepW, 1f);

        // The puffs are hidden on every frame before actions runs, so only a frame where
        // breathPuff shows them again draws them.
        for (Part b : breath) p.show(b, false);
        if (d) jawOpen = actions(p, s, cur, standW, jawOpen, hide);
        // The final opening is kept in 0..0.7 whatever the actions added.
        p.rotX(jaw, Rigs.clamp(jawOpen, 0f, 0.7f));

        expression(s, lids);
        float blink = lids[0], squint = lids[1];
        // Actions 12, 25, 27, 16 and 8 close the eyes, 18 and 26 half-close them at least, and 24
        // forces them fully open.
        if (cur == 12 || cur == 25 || cur == 27 || cur == 16 || cur == 8) blink = 1;
        if (cur == 18 || cur == 26) blink = Math.max(blink, 0.5f);
        if (cur == 24) {
            squint = 0;
            blink = 0;
        }
        poseEye(p, eyeR, blink, squint, 0);
        poseEye(p, eyeL, blink, squint, 0);
        poseGear(p, s, 0f);
    }

    private void lieLayer(Pose p, float w, float asleep) {
        // Drops the body 22 units at full weight; the leg folds below scale with the same w.
        p.move(body, 0, -22 * w, 0);
        // Legs folded under the body.
        p.rotX(legFR, rad(-78) * w).rotX(legFL, rad(-78) * w).rotX(lowFR, rad(160) * w).rotX(lowFL, rad(160) * w);
        p.rotZ(legFR, rad(-6) * w).rotZ(legFL, rad(6) * w);
        p.rotX(legBR, rad(-84) * w).rotX(legBL, rad(-84) * w).rotX(lowBR, rad(160) * w).rotX(lowBL, rad(160) * w);
        p.rotZ(legBR, rad(-12) * w).rotZ(legBL, rad(12) * w);
        // Asleep, the head turns aside and droops.
        float a = asleep * w;
        // Awake lying lowers the neck slightly; asleep it pitches 20 degrees and turns 55 degrees
        // aside.
        p.rotX(neck, rad(-10) * w * (1 - asleep) + rad(20) * a).rotY(neck, rad(55) * a).rotX(head, rad(20) * a);
        p.rotZ(head, rad(-14) * a);
        for (Part[] e : ears) p.rotX(e[0], rad(20) * a);
    }

    /** Cycles the breath puffs forward and up from the muzzle. */
    private void breathPuff(Pose p, float u, float a) {
        for (int i = 0; i < breath.length; i++) {
            // The 0.2 offsets stagger the puffs: u 0.5 gives k 0.7, 0.5 and 0.3 for puffs 0, 1 and
            // 2.
            float k = u * 1.4f - i * 0.2f;
            k -= (float) Math.floor(k);
            // Below 0.05 the puff stays hidden from the earlier hide in animate.
            if (a < 0.05f) continue;
            p.show(breath[i], true);
            p.move(breath[i], (i - 1) * 1.5f * k, 3 * k, 6 * k);
            // At k 0.5 and a 1 the scale is sin(pi/2) * 0.9 = 0.9. The 0.05 floor keeps a shown
            // puff from collapsing to zero.
            p.scale(breath[i], Math.max(0.05f, Rigs.sin(3.1415927f * k) * (0.6f + 0.6f * k) * a));
        }
    }

    /** Poses the current action and returns the adjusted jaw opening. */
    private float actions(Pose p, AnimState s, int cur, float standW, float jaw, float lieW) {
        // Most cases multiply by w (standW), so actions fade out while lying or asleep.
        float t = s.time, w = standW;
        switch (cur) {
            case 1, 19: {
                float a = s.play(cur) * w, r = Rigs.sin(t * 1.2f);
                p.rotX(neck, 0.7f * a);
                p.rotX(legFR, (-0.35f + r * 0.45f) * a)
                        .rotX(lowFR, (0.5f + Math.max(0, r) * 0.6f) * a);
                break;
            }
            case 2: {
                float a = s.play(cur) * w;
                p.rotY(neck, Rigs.sin(6.2831855f * s.actionT) * 0.4f * a)
                        .rotZ(head, Rigs.sin(6.2831855f * s.actionT * 2) * 0.18f * a);
                p.rotX(neck, -0.12f * a);
                break;
            }
            case 3: {
                float a = s.play(cur) * w;
                p.rotX(neck, -0.6f * a).rotX(head, -0.35f * a).rotX(body, -0.05f * a);
                p.rotX(legFL, -0.08f * a).rotX(legFR, -0.08f * a);
                jaw += Math.max(0, Rigs.sin(t * 0.9f)) * 0.22f * a;
                break;
            }
            case 6: {
                // k alternates the front legs: positive k lifts the left, negative k the right.
                float a = s.play(cur) * w, k = Rigs.sin(t * 0.45f), l = Math.max(0, k), r = Math.max(0, -k);
                p.rotX(legFL, -0.85f * l * a).rotX(lowFL, 1.25f * l * a)
                        .rotX(legFR, -0.85f * r * a).rotX(lowFR, 1.25f * r * a);
                p.move(body, 0, Math.abs(k) * 1.6f * a, 0).rotZ(head, k * 0.08f * a);
                break;
            }
            case 7: {
                float a = s.play(cur) * w;
                p.rotX(legBR, 0.8f * a).rotX(lowBR, -0.25f * a);
                p.rotX(neck, 0.3f * a).rotX(head, -0.15f * a);
                jaw += 0.25f * a;
                break;
            }
            case 8: {
                float a = s.play(cur) * w;
                p.rotY(neck, 1.0f * a).rotX(neck, 0.3f * a).rotZ(head, (0.35f + Rigs.sin(t * 0.9f) * 0.1f) * a);
                break;
            }
            case 10, 22: {
                float a = s.play(cur) * w;
                // Cases 10 and 22 share a pose and differ only in how far the neck drops (0.5 for
                // 22).
                p.rotX(body, 0.22f * a).move(body, 0, -3 * a, 0);
                p.rotX(legFL, -0.8f * a).rotX(legFR, -0.8f * a).rotX(hoofFL, 0.6f * a).rotX(hoofFR, 0.6f * a);
                p.rotX(legBL, -0.22f * a).rotX(legBR, -0.22f * a);
                p.rotX(neck, (cur == 22 ? 0.5f : 0.25f) * a).rotX(head, 0.2f * a);
                break;
            }
            case 13: {
                float a = s.play(cur) * w;
                p.rotX(neck, 0.95f * a).rotX(head, 0.35f * a).move(body, 0, -2 * a, 0);
                p.rotZ(legFL, rad(-10) * a).rotZ(legFR, rad(10) * a)
                        .rotX(legFL, -0.15f * a).rotX(legFR, -0.15f * a);
                jaw += Math.max(0, Rigs.sin(t * 1.1f)) * 0.25f * a;
                break;
            }
            case 11: {
                float a = s.play(cur) * w, sh = Rigs.sin(t * 2.3f) * a;
                p.rotZ(head, sh * 0.3f).rotY(neck, sh * 0.12f).rotZ(body, sh * 0.04f);
                p.rotZ(earR[0], sh * 0.6f).rotZ(earL[0], sh * 0.6f).rotZ(bell, -sh * 0.6f);
                break;
            }
            case 12: {
                float a = s.play(cur) * w;
                p.rotX(neck, 0.35f * a).rotZ(head, Rigs.sin(t * 0.25f) * 0.15f * a);
                p.rotZ(earR[0], 0.35f * a).rotZ(earL[0], -0.35f * a);
                break;
            }
            case 14: {
                float a = s.play(cur) * w, st = Math.max(0, Rigs.sin(t * 0.6f));
                p.rotX(legFR, -0.85f * st * a).rotX(lowFR, 1.25f * st * a).rotX(hoofFR, -0.2f * a);
                p.rotZ(head, -0.12f * a);
                break;
            }
            case 15: {
                // The roll rises and falls between actionT 0.15 and 0.85, peaking at 0.5.
                float a = s.play(cur) * w, r = Rigs.sin(3.1415927f * Rigs.clamp((s.actionT - 0.15f) / 0.7f, 0, 1));
                p.move(body, 0, -20 * a, 0).rotZ(body, r * 1.3f * a);
                p.rotX(legFL, -1.1f * a).rotX(legFR, -1.1f * a).rotX(legBL, 0.9f * a).rotX(legBR, 0.9f * a);
                break;
            }
            case 16: {
                // The pose reaches full strength once play is 0.4.
                float k = Math.min(1f, s.play(cur) * 2.5f) * w;
                p.move(body, 0, -20 * k, 0).rotZ(body, 1.45f * k);
                p.rotZ(legFL, -0.2f * k).rotZ(legFR, 0.2f * k).rotZ(legBL, -0.2f * k).rotZ(legBR, 0.2f * k);
                p.rotX(neck, 0.6f * k);
                jaw += 0.2f * k;
                break;
            }
            case 17, 21: {
                float a = s.play(cur) * w, hop = Math.abs(Rigs.sin(t * 0.42f));
                p.move(p.model.root(), 0, hop * 6 * a, 0);
                p.rotX(lowFL, 0.4f * hop * a).rotX(lowFR, 0.4f * hop * a);
                p.rotX(neck, -0.2f * a);
                break;
            }
            case 18: {
                float a = s.play(cur) * w;
                bellowPose(p, a, t);
                breathPuff(p, s.actionT * 3, a);
                jaw += (0.45f + Rigs.sin(t * 1.4f) * 0.1f) * a;
                break;
            }
            case 20: {
                // This case is weighted by the hide value passed in as lieW, not by standW.
                p.rotX(neck, 0.7f * lieW).rotX(head, 0.1f * lieW);
                for (Part[] e : ears) p.rotX(e[0], -0.6f * lieW);
                break;
            }
            case 23: {
                float a = s.play(cur) * w, beat = Rigs.sin(t * 0.42f);
                p.rotZ(body, beat * 0.06f * a).rotZ(head, -beat * 0.15f * a);
                p.move(body, 0, Math.abs(beat) * 1.2f * a, 0);
                p.rotX(legFL, Math.max(0, beat) * -0.7f * a).rotX(lowFL, Math.max(0, beat) * 1.1f * a);
                p.rotX(legFR, Math.max(0, -beat) * -0.7f * a).rotX(lowFR, Math.max(0, -beat) * 1.1f * a);
                break;
            }
            case 24: {
                float a = s.play(cur) * w;
                p.rotX(neck, -0.3f * a).rotX(head, -0.1f * a);
                for (Part[] e : ears) p.rotX(e[0], 0.4f * a);
                p.rotZ(earR[0], -0.4f * a).rotZ(earL[0], 0.4f * a);
                p.rotX(tail, -0.6f * a);
                break;
            }
            case 25: {
                float a = s.play(cur);
                p.rotX(neck, -0.2f * a).rotX(head, -0.35f * a);
                jaw += 0.6f * a;
                break;
            }
            case 26: {
                // The envelope fades in over the first 20% of actionT and out over the last 15%.
                float u = s.actionT, a = Rigs.ease(Rigs.clamp(u / 0.2f, 0, 1))
                        * Rigs.ease(Rigs.clamp((1 - u) / 0.15f, 0, 1)) * w;
                bellowPose(p, a, t);
                // Chest swells during the call.
                float call = Rigs.clamp((u - 0.25f) / 0.55f, 0, 1), v = Rigs.sin(3.1415927f * call) * a;
                p.scale(chest, 1 + 0.03f * v, 1 + 0.04f * v, 1);
                if (v > 0.2f) breathPuff(p, call * 3, v);
                jaw += (0.55f + Rigs.sin(t * 1.6f) * 0.08f) * v + 0.1f * a;
                break;
            }
            case 28: {
                float a = Math.min(1f, s.play(cur) * 3f) * w;
                // st and st2 split the walk cosine into opposite halves, alternating the front
                // legs.
                float st = Math.max(0, -Rigs.cos(s.walkPhase)), st2 = Math.max(0, Rigs.cos(s.walkPhase));
                p.rotX(neck, 0.35f * a).rotX(head, -0.1f * a);
                p.rotX(legFL, -0.45f * st * a).rotX(lowFL, 1.1f * st * a)
                        .rotX(legFR, -0.45f * st2 * a).rotX(lowFR, 1.1f * st2 * a);
                for (Part[] e : ears) p.rotX(e[0], 0.3f * a);
                break;
            }
            default:
                break;
        }
        // The root turns once around eased over the action.
        if (cur == 4) p.rotY(p.model.root(), Rigs.ease(s.actionT) * 6.2831855f);
        // Action 9 follows an arc of height 8 peaking at actionT 0.5 and moves forward actionT *
        // 10. Action 5 takes its height from Rigs.jump.
        float j = cur == 5 ? Rigs.jump(s, 10)
                : cur == 9 ? Rigs.sin(3.1415927f * s.actionT) * 8 : 0;
        if (j > 0) {
            p.move(p.model.root(), 0, j * w, cur == 9 ? s.actionT * 10 * w : 0);
            // The leg tuck reaches full once the height is 5 units.
            float tuck = Rigs.clamp(j / 5f, 0f, 1f) * w;
            p.rotX(legFL, -0.6f * tuck).rotX(legFR, -0.6f * tuck).rotX(lowFL, 1.3f * tuck).rotX(lowFR, 1.3f * tuck);
            p.rotX(legBL, 0.5f * tuck).rotX(legBR, 0.5f * tuck);
        }
        return jaw;
    }

    private void bellowPose(Pose p, float a, float t) {
        // Shared by actions 18 and 26: head up, ears back, bell lifted and tail lowered.
        p.rotX(neck, -0.55f * a).rotX(head, (-0.85f + Rigs.sin(t * 1.8f) * 0.02f) * a);
        for (Part[] e : ears) p.rotX(e[0], -0.5f * a);
        p.rotX(body, -0.06f * a);
        p.rotX(legFL, -0.12f * a).rotX(legFR, -0.12f * a).rotX(legBL, 0.08f * a).rotX(legBR, 0.08f * a);
        p.rotX(bell, 0.6f * a).rotZ(bell, Rigs.sin(t * 1.5f) * 0.12f * a);
        p.rotX(tail, -0.5f * a);
    }
}

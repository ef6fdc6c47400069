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
 * Bébé Squelette, v6 — a small skeleton companion with a rag band and sash,
 * a glowing soul heart and a bone toy in its right hand.
 *
 * <p><b>Coats:</b> classic / cendré / doré, or one derived from the look palette.</p>
 */
public final class BebeSqueletteV6 extends BipedV6 {

    /** Coat palette set: bone, rag and socket materials, iris and soul colours, glint flag and firefly colour. */
    public record Coat(Mat bone, Mat rag, Mat dark, int iris, int soul, boolean glint, int fireflies) {}

    private static final Mat SOCKET = Mat.hard("socket",
            0x0e0a0c, 0x18121a, 0x241c20, 0x2a2420, 0x3c3430);

    /** Classic: pale bone, green rags. */
    public static final Coat CLASSIC = new Coat(
            Mat.hard("bone", 0x7e7466, 0xa89e8a, 0xcec4ae, 0xe8e0cc, 0xfaf6ea),
            Mat.cloth("ragGreen", 0x1e3a28, 0x2e5a3e, 0x3e7450, 0x4e8a62, 0x72ae82),
            SOCKET, 0x48d888, 0x4cff8e, false, 0x00000000);

    /** Cendré: ash-grey bone, plum rags, violet eyes. */
    public static final Coat CENDRE = new Coat(
            Mat.hard("ashBone", 0x46444a, 0x625f64, 0x807c7c, 0x9c9892, 0xbebab2),
            Mat.cloth("ragPlum", 0x2c141e, 0x42222e, 0x56303e, 0x6a3a4a, 0x8e5a6a),
            Mat.hard("ashSocket", 0x08060a, 0x100c10, 0x1a1418, 0x1e1a1c, 0x302a2e),
            0xb070f0, 0xa060ff, false, 0x00000000);

    /** Doré: gilded bone with glints, crimson rags, fireflies in the soul colour. */
    public static final Coat DORE = new Coat(
            Mat.metal("goldBone", 0x6a4416, 0x9a7030, 0xc89e4c, 0xe8c878, 0xfff0b8),
            Mat.cloth("ragCrimson", 0x380a10, 0x581018, 0x721822, 0x8a1e2a, 0xb0383e),
            Mat.hard("goldSocket", 0x140e06, 0x22180a, 0x30220e, 0x3a2a10, 0x4e3a18),
            0x40e8c0, 0x60ffd0, true, 0x60ffd0);

    public static final Map<String, Coat> COATS = Map.of(
            "bebe_squelette", CLASSIC,
            "bebe_squelette_cendre", CENDRE,
            "bebe_squelette_dore", DORE);

    /** Coat by companion id, else derived from the look palette (bone, rag, dark, iris, soul; soul 0 falls back to iris). */
    public static Coat coat(String id, int[] pal) {
        // Map.of maps throw NullPointerException from get(null), so a null id goes straight to the
        // palette path.
        Coat c = id == null ? null : COATS.get(id);
        if (c != null) return c;
        // A derived coat reads pal[0] to pal[4], so a shorter palette falls back to CLASSIC.
        if (pal == null || pal.length < 5) return CLASSIC;
        // Derived coats never glint and have no fireflies.
        return new Coat(Mat.derived("bone", Mat.Kind.HARD, pal[0]),
                Mat.derived("rag", Mat.Kind.CLOTH, pal[1]),
                Mat.derived("dark", Mat.Kind.HARD, pal[2]),
                pal[3], pal[4] != 0 ? pal[4] : pal[3], false, 0);
    }

    private Part heart;
    private Part toy;

    // Cubes built in define() and painted in paintCoat().
    private Cube pelvis, spine, rib, yoke, heartC, thigh, shin, foot,
            upper, fore, hand, shaft, knob, knobB, neckC, skull, cap1, cap2, band,
            knot, tail, jawC;
    private Cube[] crown;

    public BebeSqueletteV6() {
        super("bebe_squelette");
        legSwing = 0.75f;
        waddle = 0.10f;
        sitDrop = 4.0f;
    }

    @Override
    protected void define(CompanionModel m) {
        Part root = m.root();

        // ---- body ----
        body = root.child("body", 0, 5, 0);
        pelvis = body.cube("pelvis", -2, 0, -1.5f, 4, 1, 3);
        chest = body.child("chest", 0, 1, 0);
        // The chest starts at y 1, the pelvis top, so the spine's bottom face would sit against
        // the pelvis.
        spine = chest.cube("spine", -0.5f, 0, -1, 1, 5, 1).hide(Face.BOTTOM);
        rib = chest.cube("rib", -2.5f, 1, -1.5f, 5, 1, 3);
        chest.share(rib, -2.5f, 3, -1.5f);
        yoke = chest.cube("yoke", -3, 4, -1.5f, 6, 1, 3);
        // The heart — its own part so extras() can pulse its scale.
        heart = chest.child("heart", 0, 2.5f, 0);
        heartC = heart.cube("heart", -1, -0.5f, -0.5f, 2, 1, 1);

        // ---- neck + head ----
        neck = chest.child("neck", 0, 5, 0);
        neckC = neck.cube("neck", -1, 0, -1, 2, 2, 2);
        // The collar gear + scarf hang off the neck so they turn with the head.
        gear(neck, 1f, 0f, -1f, 1f, 1, false);
        scarf(neck, 1f, 0f, -1f, 1f);
        head = neck.child("head", 0, 2, 0);
        skull = head.cube("skull", -4, 0, -3, 8, 5, 7);
        // Each cap's bottom lies on the top of the piece below it, the skull or cap1.
        cap1 = head.cube("cap1", -3, 5, -2, 6, 1, 5).hide(Face.BOTTOM);
        cap2 = head.cube("cap2", -2, 6, -1, 4, 1, 3).hide(Face.BOTTOM);
        band = head.cube("band", -4.5f, 4, -3.5f, 9, 1, 8);  // rag band around the skull
        // Skull and both caps are shaded together as one dome by px.dome().
        crown = new Cube[]{skull, cap1, cap2};
        // Rag-tail sash — knotted at the back of the head, two loose ends.
        knot = head.cube("knot", -1f, 3.5f, -4.5f, 2, 2, 1).hide(Face.FRONT);
        Part rA = head.child("ragA", -0.5f, 4f, -4.5f).rot(25f, 0f, -12f);
        // The top face sits at the dangler's pivot.
        tail = rA.cube("ragEnd", -0.5f, -3f, -1f, 1, 3, 1).hide(Face.TOP);
        Part rB = head.child("ragB", 0.5f, 4f, -4.5f).rot(35f, 0f, 14f);
        rB.mirror(tail, -0.5f, -3f, -1f);
        // The two loose ends dangle.
        danglers = new Part[]{rA, rB};

        // ---- lower jaw ----
        jaw = head.child("jaw", 0, 0, -1);
        jawC = jaw.cube("jaw", -3, -1f, 0, 6, 1, 5);

        // ---- eyes ----
        eyeR = eye(head, "eyeR", -3, 4, 2, 2, 4, -2, 2, -1, 0);
        eyeL = eye(head, "eyeL", 1, 4, 2, 2, 4, 1, 2, 0, 1);

        // ---- arms ----
        armR = body.child("armR", -3.5f, 5.5f, 0);
        upper = armR.cube("upper", -0.5f, -2, -0.5f, 1, 2, 1);
        foreR = armR.child("foreR", 0, -2, 0);
        fore = foreR.cube("fore", -0.5f, -2, -0.5f, 1, 2, 1);
        hand = foreR.cube("hand", -1, -3, -1, 2, 1, 2);
        armL = body.child("armL", 3.5f, 5.5f, 0);
        // Left limbs mirror the right cubes and have no fields of their own, so only the
        // right-side cubes are painted here.
        armL.mirror(upper, -0.5f, -2f, -0.5f);
        foreL = armL.child("foreL", 0, -2, 0);
        foreL.mirror(fore, -0.5f, -2f, -0.5f);
        foreL.mirror(hand, -1f, -3f, -1f);

        /* the toy: one bone with a knob at each end, held in the right hand. */
        toy = foreR.child("toy", 0, -2.5f, 1.5f).rot(-15f, 0f, 0f).detail(0.5f);
        shaft = toy.cube("boneShaft", -0.5f, 0f, -0.5f, 1, 2, 1);
        knob = toy.cube("boneKnob", -1.5f, 2, -0.5f, 3, 2, 1);
        knobB = toy.cube("boneKnobB", -1.5f, -2, -0.5f, 3, 2, 1);

        // ---- legs ----
        legR = body.child("legR", -1.5f, 0, 0);
        // The thigh's top meets the body origin under the pelvis.
        thigh = legR.cube("thigh", -0.5f, -2, -0.5f, 1, 2, 1).hide(Face.TOP);
        shinR = legR.child("shinR", 0, -2, 0);
        shin = shinR.cube("shin", -0.5f, -2, -0.5f, 1, 2, 1);
        footR = shinR.child("footR", 0, -2, 0);
        foot = footR.cube("foot", -1, -1, -1, 2, 1, 3);
        legL = body.child("legL", 1.5f, 0, 0);
        legL.mirror(thigh, -0.5f, -2f, -0.5f);
        shinL = legL.child("shinL", 0, -2, 0);
        shinL.mirror(shin, -0.5f, -2f, -0.5f);
        footL = shinL.child("footL", 0, -2, 0);
        footL.mirror(foot, -1f, -1f, -1f);
    }

    @Override
    protected void paintCoat(Painter p, PixelPainter px, String id) {
        Coat c = coat(id, p.look.palette());
        Mat boneM = c.bone, rag = c.rag, d = c.dark;
        // This is 45% of the way from the soul colour toward white.
        int soulHi = Col.mix(c.soul, 0xffffff, .45f);  // lightened soul colour for the heart face and pupils

        // -- skeleton: bone; alternate spine rows on the sides and the yoke's
        // centre front shade a tone down.
        p.fill(pelvis, x -> boneC(px, c, x, 0));
        // Odd rows on the sides drop a tone, which gives the spine its vertebra stripes.
        p.fill(spine, x -> (x.side() && (x.j & 1) == 1) ? boneC(px, c, x, -1) : boneC(px, c, x, 0));
        p.fill(rib, x -> boneC(px, c, x, x.face == Face.BOTTOM ? -1 : 0));
        // Columns 2 and 3 are the centre pair of the 6-wide yoke.
        p.fill(yoke, x -> (x.face == Face.FRONT && (x.i == 2 || x.i == 3)) ? boneC(px, c, x, -1) : boneC(px, c, x, 0));
        // heart: glowing soul core; extras() pulses its scale.
        p.fill(heartC, x -> {
            x.glow = c.soul;
            x.glowA = 0.9f;
            return x.face == Face.FRONT && x.i == 0 ? soulHi : c.soul;
        });
        p.fill(neckC, x -> boneC(px, c, x, -1));
        p.fill(skull, x -> {
            // The front stays flat bone rather than domed so the face stamp lies on an even tone.
            if (x.face == Face.BOTTOM) return px.c(boneM, x, -1);
            if (x.face == Face.FRONT) return boneC(px, c, x, 0);
            return px.dome(c.bone, x, crown);
        });
        // face: eye sockets, nasal notch and grin; cheek marks on the left side.
        Map<Character, Integer> bp = PixelPainter.pal(
                'S', d.tone(1), 's', d.tone(0), 'I', c.iris, 'N', d.tone(3),
                'd', d.tone(1),                                              // dark mark
                'T', boneM.tone(4),                                          // tooth: brightest bone
                'c', boneM.tone(1));                                         // cheek / corner shade
        // Each stamp row is 8 texels wide, the same as the skull.
        px.stamp(skull, Face.FRONT, 0, 1, new String[]{
                ".SS..SS.",   // eye sockets
                ".Is..sI.",   // irises
                "...NN...",   // nasal notch
                ".TdTTdT.",}, bp);  // teeth
        // iris glow
        for (int sx : new int[]{1, 6}) px.glow(skull, Face.FRONT, sx, 2, c.iris, .45f);
        // cheek marks
        px.stamp(skull, Face.LEFT, 2, 1, new String[]{"c.", ".c", "c."}, bp);

        // lower jaw: bone with shaded corners.
        p.fill(jawC, x -> boneC(px, c, x, x.face == Face.BOTTOM ? -1 : 0));
        // Six texels wide, the jaw's width, so the shaded corners fall on its end columns.
        px.stamp(jawC, Face.FRONT, 0, 0, new String[]{"c....c"}, bp);

        // rags ------------------------------------------------------------
        p.fill(band, x -> {  // rag band: jagged sides
            if (x.side()) px.jag(x, 1);
            return ragC(px, rag, x);
        });
        p.fill(cap1, x -> px.dome(c.bone, x, crown));
        p.fill(cap2, x -> px.dome(c.bone, x, crown));
        p.fill(knot, x -> px.c(rag, x, -1));
        p.fill(tail, x -> {  // loose end with a frayed edge
            px.jag(x, 1);
            return px.c(rag, x, x.face == Face.BACK ? 0 : -1);
        });

        // bone limbs and toy.
        p.fill(upper, x -> boneC(px, c, x, 0));
        p.fill(fore, x -> boneC(px, c, x, x.j == 0 && x.side() ? 1 : 0));
        p.fill(hand, x -> boneC(px, c, x, 0));
        px.stamp(hand, Face.FRONT, 0, 0, new String[]{"d."}, bp);
        p.fill(thigh, x -> boneC(px, c, x, 0));
        p.fill(shin, x -> boneC(px, c, x, x.j == 0 && x.side() ? 1 : 0));
        p.fill(foot, x -> boneC(px, c, x, x.face == Face.TOP ? 0 : -1));
        px.stamp(foot, Face.FRONT, 0, 0, new String[]{".d"}, bp);
        p.fill(shaft, x -> boneC(px, c, x, 0));
        p.fill(knob, x -> {  // knob: notched bone end
            // The middle column is cut out of one row, leaving a notch in the 3-wide knob. knobB
            // uses the opposite row and sits a tone darker.
            px.keepXY(x, PixelPainter.mask("#_#", "###"));
            return boneC(px, c, x, 0);
        });
        p.fill(knobB, x -> {
            px.keepXY(x, PixelPainter.mask("###", "#_#"));
            return boneC(px, c, x, -1);
        });

        // eyes: bone lids + glowing soul pupils.
        for (VanillaSpecies.Eye e : new VanillaSpecies.Eye[]{eyeR, eyeL}) {
            // ceil(fh) - 1 is the top row of the front face even when the height is fractional.
            // That row is darker and forms the lid line.
            p.fill(e.upperCube, x -> x.face == Face.FRONT && x.j == (int) Math.ceil(x.fh) - 1
                    ? boneM.tone(1) : boneM.tone(3));
            p.fill(e.lowerCube, x -> boneM.tone(2));
            p.fill(e.pupilCube, x -> {
                x.glow = c.soul;
                x.glowA = 0.9f;
                return soulHi;
            });
        }
    }

    /** Bone tone shifted by {@code ds}; on glint coats about one in eleven light texels becomes a glowing highlight. */
    private static int boneC(PixelPainter px, Coat c, Texel x, int ds) {
        int i = px.index(c.bone, x, ds);
        // Only the two lightest of the five tones can glint. The fixed seed keeps each texel's
        // glint in place from frame to frame, and about one texel in eleven passes the hash test.
        if (c.glint && i >= 3 && SkinNoise.hash(x.u, x.v, 2830) % 11 == 0) {
            x.glow = c.bone.tone(4);             // the glint glows a touch
            x.glowA = .6f;
            return c.bone.tone(4);
        }
        return c.bone.tone(i);
    }

    /** Rag shade: every third column on the sides is a bright stripe;
     *  otherwise the plain cloth shade, a tone darker underneath. */
    private static int ragC(PixelPainter px, Mat m, Texel x) {
        // On the sides, columns 1, 4 and 7 are the bright stripes.
        if (x.side() && x.i % 3 == 1) return m.tone(4);      // bright stripe every third column
        return px.c(m, x, x.face == Face.BOTTOM ? -1 : 0);
    }

    @Override
    public int fireflyColor(String id) {
        // Only the named coats can have fireflies, and only DORE's value is non-zero. A
        // palette-derived coat gives 0.
        Coat c = (id == null) ? null : COATS.get(id);
        return c == null ? 0 : c.fireflies;
    }

    @Override
    protected float extras(Pose pose, AnimState a, Mix m, float jawOpen) {
        float t = a.time;
        float awake = 1f - m.sleep;
        // ---- heart beat: stronger when happy, still when asleep ----
        float beat = Math.max(0, Rigs.sin(t * 0.25f));
        // With happy 1 and fully awake, the peak scale is 1.35. With happy 0 it is 1.15. Asleep it
        // stays at 1.0. The max() above keeps the heart at rest for half of each cycle.
        pose.scale(heart, 1f + (0.15f + 0.20f * m.happy) * beat * awake);
        // the jaw: a giggle flap when happy, otherwise a slow idle twitch while awake.
        float grin = Math.abs(Rigs.sin(t * 1.3f)) * 0.4f * m.happy           // giggle flap
                   + Math.max(0, Rigs.sin(t * 0.07f)) * 0.05f * awake * (1f - m.happy);  // slow twitch
        jawOpen += grin;
        // the toy: twirls and tilts when happy.
        pose.rotZ(toy, Rigs.sin(t * 0.5f) * 0.8f * m.happy)
            .rotX(toy, -0.3f * m.happy);
        return jawOpen;
    }

    // -- rig metrics -----------------------------------------------------

    @Override
    public float height() {
        return 20f;
    }

    @Override
    public float radius() {
        return 4.5f;
    }
}

/*
 * Builds the T. rex companion as a tree of parts and cubes, paints every cube texel by texel from
 * a coat, and poses the parts on each animation frame. define fills the part and cube fields, and
 * paintCoat and animate read them, so they rely on define having run first. Painting resolves one
 * Coat, either a named preset or one derived from the look's palette, and runs shared shading
 * helpers (hide, scales, plates, stripeOr) over each cube. animate first works out sleep, sit and
 * stand weights, then stacks gait, head, tail, sit, sleep and per-action layers, and finally sets
 * the jaw, eyes and gear.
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
 * The Tyrannosaurus rex companion: geometry, coat painting and animation.
 */
public final class TrexV6 extends VanillaSpecies {

    // ===== Patterns & materials ============================================

    /** Coat pattern kinds. */
    public static final int PLAIN = 0, LAVA = 1, STORM = 2;

    /** A coat: body swatches, iris colour, pattern kind, glow and firefly colours. */
    public record Coat(Mat scale, Mat back, Mat belly, Mat stripe, Mat claw,
                       int iris, int special, int glow, int fireflies) {}

    /** Eye swatch. */
    private static Mat sk(String name, int... tones) {
        // Every soft swatch in this class goes through here, body scales included, so each gets
        // Mat.Kind.EYE; the claws, teeth and lava stripe use Mat.hard instead.
        return new Mat(name, Mat.Kind.EYE, tones);
    }

    /** Coat-invariant tough bits. */
    private static final Mat IVORY = Mat.hard("trexClaw",
            0x6E6658, 0x958C7A, 0xBCB29C, 0xDCD4BE, 0xF4EEDC);
    /**
     * Five tones, indexed 0 to 4 by tone(); the skull and snout undersides use tones 1 and 2, and
     * the jaw tops use 3 and 4.
     */
    private static final Mat MOUTH = sk("trexMouth",
            0x2A0A12, 0x4A141E, 0x6E222C, 0x94383E, 0xB85858);
    private static final Mat TOOTH = Mat.hard("trexTooth",
            0x9A9484, 0xC0BAA8, 0xDCD8C8, 0xF2EEE2, 0xFFFFFF);
    /**
     * Used only as the VOLCAN stripe, so stripeOr's glowing zigzag picks its tone 3 and the dark
     * trailing line its tone 0.
     */
    private static final Mat LAVA_M = Mat.hard("trexLava",
            0x8A1E06, 0xC83A0A, 0xFF6A1A, 0xFFA040, 0xFFE08A);

    /**
     * PLAIN pattern with glow and fireflies both 0; coat() also falls back to this coat when
     * nothing else matches.
     */
    public static final Coat JUNGLE = new Coat(
            sk("trexGreen", 0x1E4420, 0x2E6430, 0x44823A, 0x5AA048, 0x7EC25C),
            sk("trexGreenBack", 0x16361A, 0x224C24, 0x30662C, 0x408036, 0x58A044),
            sk("trexCream", 0x8E8058, 0xB4A47A, 0xD4C494, 0xF0E0A8, 0xFCF2CC),
            sk("trexStripe", 0x0E200C, 0x183016, 0x22421E, 0x2E5A2A, 0x3E7036),
            IVORY, 0xE0A020, PLAIN, 0, 0);

    /**
     * LAVA pattern: the stripe swatch is LAVA_M and the glow colour lights the zigzag stripe
     * lines; fireflies stay 0.
     */
    public static final Coat VOLCAN = new Coat(
            sk("trexAsh", 0x16121A, 0x221C24, 0x2E282E, 0x3A3438, 0x524A4E),
            sk("trexAshBack", 0x0E0A10, 0x16121A, 0x201A22, 0x2A242C, 0x3C343E),
            sk("trexAshBelly", 0x40261E, 0x5C382C, 0x7A4E3E, 0x9A6A58, 0xB88470),
            LAVA_M,
            Mat.hard("trexObsidian", 0x0E0A12, 0x1A1420, 0x2A2232, 0x3E3448, 0x5A4C66),
            0xFFB020, LAVA, 0xFF6A1A, 0);

    /**
     * STORM is the only preset with a nonzero firefly colour, and its glow is also what lights the
     * scutes in paintBody.
     */
    public static final Coat FOUDRE = new Coat(
            sk("trexStorm", 0x0E1226, 0x181E3A, 0x222846, 0x2A3050, 0x3C4470),
            sk("trexStormBack", 0x0A0C1C, 0x12162C, 0x1A1E38, 0x222844, 0x30385A),
            sk("trexStormBelly", 0x6A78A2, 0x8C9AC4, 0xAEBCE4, 0xC8D8FF, 0xE8F0FF),
            sk("trexBolt", 0x3A7AB0, 0x5AA8D8, 0x80E8FF, 0xC0F6FF, 0xFFFFFF),
            Mat.hard("trexStormClaw", 0x30385A, 0x4A5480, 0x6A76A6, 0x9AA6CC, 0xCCD6F0),
            0x60E0FF, STORM, 0x80E8FF, 0x80E8FF);

    /**
     * Keys are companion ids; the callers check for a null id before get because maps built by
     * Map.of reject null keys.
     */
    public static final Map<String, Coat> COATS = Map.of(
            "trex_jungle", JUNGLE,
            "trex_volcan", VOLCAN,
            "trex_foudre", FOUDRE);

    /**
     * Resolution order: a registered id wins; otherwise a palette of at least four entries builds
     * a coat in which palette[0] is the scale colour, the back is palette[0] shaded by 0.80,
     * palette[1] is the belly, palette[2] the stripe and palette[3] the iris, with any further
     * entries ignored; anything else, such as a null palette or one with three entries, gives
     * JUNGLE.
     */
    public static Coat coat(String id, int[] palette) {
        Coat c = id == null ? null : COATS.get(id);
        if (c != null) return c;
        // A derived coat always gets IVORY claws and the PLAIN pattern, so it never glows and has
        // no fireflies.
        if (palette != null && palette.length >= 4) {
            return new Coat(
                    Mat.derived("scale", Mat.Kind.EYE, palette[0]),
                    Mat.derived("back", Mat.Kind.EYE, Col.shade(palette[0], 0.80f)),
                    Mat.derived("belly", Mat.Kind.EYE, palette[1]),
                    Mat.derived("stripe", Mat.Kind.EYE, palette[2]),
                    IVORY, palette[3], PLAIN, 0, 0);
        }
        return JUNGLE;
    }

    // ===== Geometry ========================================================

    private static final int TAIL = 6;
    /**
     * Pose handles set by define and driven by animate; the left/right pairs are the ones gait and
     * the sit and sleep layers move together.
     */
    private Part hips, body, chest, neck, head, jaw;
    private Part armR, armL, foreR, foreL;
    private Part legR, legL, shinR, shinL, metaR, metaL, footR, footL;
    /**
     * Index 0 is the segment attached to the body and each later index hangs off the one before
     * it, so a rotation on a low index carries every segment after it.
     */
    private final Part[] tail = new Part[TAIL];
    private VanillaSpecies.Eye eyeR, eyeL;
    /**
     * Cube handles kept only so the paint methods can fill each cube with its own shading rule.
     */
    private Cube torso, belly, chestC, neckC;
    private Cube skull, snout, snoutTip, brow, jaw1, jaw2, teethU, teethL;
    private Cube upperArm, foreArm, hand;
    private Cube thigh, shin, meta, foot, toe, toeClaw;
    /**
     * Sized by dome(); paintBody iterates it and also hands the whole array to x.dome for shading.
     */
    private Cube[] ridge;
    private final Cube[] tailC = new Cube[TAIL];
    /**
     * Template cubes: the other scute placements are share() copies of these two.
     */
    private Cube scute, scuteS;

    /**
     * "trex" is the species key passed up to VanillaSpecies.
     */
    public TrexV6() { super("trex"); }

    @Override
    protected void define(CompanionModel m) {
        Part root = m.root();
        // The order matters: defineBody creates hips, body, chest and neck, which defineHead
        // (neck), defineLimbs (body, hips) and defineTail (body, chest, neck) then hang parts
        // from.
        defineBody(root);
        defineHead();
        defineLimbs();
        defineTail();
    }

    // ---------- body ---------------------------------------------------------

    private void defineBody(Part root) {
        // Everything, legs included, descends from hips, so the vertical moves in gait, sitLayer
        // and the actions shift the whole figure.
        hips = root.child("hips", 0, 60, -6);
        body = hips.child("body", 0, 0, 0).rot(-12, 0, 0);
        chest = body.child("chest", 0, 0, 0);

        // The torso spans z from -16 to 28; chestC starts at z 28 with its back face hidden
        // against it, and belly sits just under the torso floor at y -14 with its top face hidden.
        torso = chest.cube("torso", -13, -14, -16, 26, 28, 44);
        belly = chest.cube("belly", -11, -17, -8, 22, 3, 32).hide(Face.TOP);
        chestC = chest.cube("chestC", -11, -12, 28, 22, 22, 4).hide(Face.BACK);

        // Back crest — a low, soft ridge, smoothed like the dome species'.
        ridge = dome(chest, "ridge", -11, 14, -14, 22, 40,
                new float[]{2f, 1f, 1f, 1f}, 0f, 0.5f);
        // The torso top is at y -14 + 28 = 14, where the ridge starts, so the first ridge cube's
        // bottom face lies on the torso and is hidden.
        ridge[0].hide(Face.BOTTOM);

        // Neck, with the gear and scarf anchors.
        neck = body.child("neck", 0, 4, 26).rot(40, 0, 0);
        neckC = neck.cube("neck", -9, -6, -8, 18, 28, 16);
        // Gear and scarf anchor on the neck part, so they follow its pitch and yaw.
        gear(neck, 9, 2, -8, 8, 2, false);
        scarf(neck, 9, 4, -8, 8);
    }

    // ---------- head & face --------------------------------------------------

    private void defineHead() {
        // Only X rotations are stacked from the body down, so the head's tilt sums to -12 + 40 -
        // 30 = -2 degrees; changing one of these angles changes the head's resting angle.
        head = neck.child("head", 0, 23, 2).rot(-30, 0, 0);
        // Skull, snout and tip run one after another along z: -8 to 16, 16 to 32 and 32 to 36, and
        // each later cube hides the back face that butts against the one before.
        skull = head.cube("skull", -11, -4, -8, 22, 18, 24);
        snout = head.cube("snout", -9, -4, 16, 18, 12, 16).hide(Face.BACK);
        snoutTip = head.cube("snoutTip", -7, -4, 32, 14, 10, 4).hide(Face.BACK);

        // Brows — two little mirrored lids above the eyes.
        Part browR = head.child("browR", 0, 0, 0).detail(0.5f);
        // The brow spans x -12 to -6, and the mirror at x 6 spans 6 to 12, so the pair is
        // symmetric about the midline.
        brow = browR.cube("brow", -12, 10, 4, 6, 3, 9);
        browR.mirror(brow, 6, 10, 4);

        // Jaw — the only part that gapes. Upper teeth under the snout,
        // lower teeth on the mandible, each row in its own width.
        jaw = head.child("jaw", 0, -4, -6);
        // jaw1 and jaw2 run along z 0 to 22 and 22 to 39 on the jaw part, which sits at z -6, so
        // jaw rotations in animate move both of them and the lower teeth but not the skull.
        jaw1 = jaw.cube("jaw1", -10, -7, 0, 20, 7, 22);
        jaw2 = jaw.cube("jaw2", -8, -6, 22, 16, 6, 17).hide(Face.BACK);
        // The upper teeth hang from head, not jaw, so they stay with the snout when the jaw opens;
        // only side and front faces exist.
        teethU = head.child("teethU", 0, 0, 0).detail(0.5f)
                .cube("teethU", -8.5f, -5, 18, 17, 1, 17)
                .only(Face.LEFT, Face.RIGHT, Face.FRONT);
        // The lower row is narrower (15 against 17) and is parented to jaw, so it drops with the
        // mandible.
        teethL = jaw.child("teethL", 0, 0, 0).detail(0.5f)
                .cube("teethL", -7.5f, 0, 24, 15, 1, 14)
                .only(Face.LEFT, Face.RIGHT, Face.FRONT);

        // Eyes in side sockets turned to face outward.
        Part sockR = head.child("sockR", -11, 0, 0).rot(0, -90, 0);
        // The sockets turn by -90 and +90 degrees about Y, so each eye's local front points out of
        // its own side of the skull.
        Part sockL = head.child("sockL", 11, 0, 0).rot(0, 90, 0);
        eyeR = eye(sockR, "eyeR", 8, 8, 2, 2, 0, 9, 7, 0, 0);
        eyeL = eye(sockL, "eyeL", -10, 8, 2, 2, 0, -10, 7, 0, 0);
    }

    // ---------- limbs ---------------------------------------------------------

    private void defineLimbs() {
        // Tiny folded arms.
        armR = body.child("armR", -10, -8, 24).rot(20, 0, 12);
        // The top face is hidden where the upper arm meets the shoulder; the forearm joint sits at
        // y -9, the upper arm's lower end.
        upperArm = armR.cube("upperArm", -2, -9, -2, 4, 9, 4).hide(Face.TOP);
        foreR = armR.child("foreR", 0, -9, 0).rot(-80, 0, 0);
        foreArm = foreR.cube("foreArm", -1.5f, -7, -1.5f, 3, 7, 3).hide(Face.TOP);
        hand = foreR.child("handR", 0, -7, 0).detail(0.5f)
                .cube("hand", -1.5f, -3, -0.5f, 3, 3, 1).hide(Face.TOP);
        // armL mirrors the right arm's cubes and negates its Z rotation, so both arms angle
        // symmetrically.
        armL = body.child("armL", 10, -8, 24).rot(20, 0, -12);
        armL.mirror(upperArm, -2, -9, -2);
        foreL = armL.child("foreL", 0, -9, 0).rot(-80, 0, 0);
        foreL.mirror(foreArm, -1.5f, -7, -1.5f);
        foreL.child("handL", 0, -7, 0).detail(0.5f)
                .mirror(hand, -1.5f, -3, -0.5f);

        // Legs: thigh, shin, metatarsus and foot with three clawed toes;
        // the left leg mirrors the cubes built for the right one.
        for (int s = 0; s < 2; s++) {
            // sg is -1 for the right leg and +1 for the left, so the hip joints sit at x -15 and
            // +15.
            int sg = s == 0 ? -1 : 1;
            // The joint angles -28, 62, -56 and 22 sum to zero, so at rest the foot ends level
            // with the hips; each child joint sits at the far end of its parent's cube (thigh
            // reaching y -25, shin -22, metatarsus -18).
            Part lg = hips.child(s == 0 ? "legR" : "legL", sg * 15, 0, 0).rot(-28, 0, 0);
            Part sh = lg.child(s == 0 ? "shinR" : "shinL", 0, -24, 0).rot(62, 0, 0);
            Part mt = sh.child(s == 0 ? "metaR" : "metaL", 0, -22, 0).rot(-56, 0, 0);
            Part ft = mt.child(s == 0 ? "footR" : "footL", 0, -18, 0).rot(22, 0, 0);
            Part toes = ft.child(s == 0 ? "toesR" : "toesL", 0, 0, 0).detail(0.5f);
            // The right leg runs first and stores the cubes that the left leg's mirror calls need,
            // so this loop's order cannot be reversed.
            if (s == 0) {
                thigh = lg.cube("thigh", -6, -25, -9, 12, 30, 18).hide(Face.TOP);
                shin = sh.cube("shin", -4, -22, -4, 8, 23, 8).hide(Face.TOP);
                meta = mt.cube("meta", -3, -18, -3, 6, 19, 6).hide(Face.TOP);
                foot = ft.cube("foot", -5, -4, -4, 10, 4, 10);
                toe = toes.cube("toe", -1.5f, -4, 6, 3, 3, 6).hide(Face.BACK);
                toeClaw = toes.cube("toeClaw", -1f, -4, 12, 2, 2, 3).hide(Face.BACK);
                // The two shared toes sit at x -5.5 and 2.5, giving three toes centred at x -4, 0
                // and 4; the side toes start 2 further back (z 4 against 6), and their claws
                // follow at z 10 against 12 so each claw meets its toe.
                toes.share(toe, -5.5f, -4, 4).hide(Face.BACK);
                toes.share(toe, 2.5f, -4, 4).hide(Face.BACK);
                toes.share(toeClaw, -5, -4, 10).hide(Face.BACK);
                toes.share(toeClaw, 3, -4, 10).hide(Face.BACK);
                // Only the Part handles are kept per side; the cubes were kept once, for the right
                // leg.
                legR = lg; shinR = sh; metaR = mt; footR = ft;
            } else {
                lg.mirror(thigh, -6, -25, -9);
                sh.mirror(shin, -4, -22, -4);
                mt.mirror(meta, -3, -18, -3);
                ft.mirror(foot, -5, -4, -4);
                // The left foot mirrors all six toe placements one by one, shared ones included.
                toes.mirror(toe, -1.5f, -4, 6).hide(Face.BACK);
                toes.mirror(toeClaw, -1f, -4, 12).hide(Face.BACK);
                toes.mirror(toe, -5.5f, -4, 4).hide(Face.BACK);
                toes.mirror(toe, 2.5f, -4, 4).hide(Face.BACK);
                toes.mirror(toeClaw, -5, -4, 10).hide(Face.BACK);
                toes.mirror(toeClaw, 3, -4, 10).hide(Face.BACK);
                legL = lg; shinL = sh; metaL = mt; footL = ft;
            }
        }
    }

    // ---------- tail ----------------------------------------------------------

    private void defineTail() {
        // A long, tapering tail of chained segments.
        int[] w = {22, 18, 14, 11, 8, 5};
        // len is each segment's depth; the next segment's joint is set 1 unit short of it, so
        // neighbouring segments overlap.
        int[] len = {14, 14, 13, 13, 12, 12};
        // Rest X angles in degrees per segment; the first points the tail 14 degrees off the body
        // and the rest bend it gently.
        float[] rx = {14, -3, -4, 2, 4, 6};
        Part parent = body;
        // Each segment is a child of the one before, so the angles add down the chain; segment 0
        // attaches at z -14 on the body and segment i at -len[i-1] + 1, for example -13 for i = 1.
        for (int i = 0; i < TAIL; i++) {
            tail[i] = parent.child("tail" + (i + 1),
                    0, i == 0 ? 2 : 0, i == 0 ? -14 : -len[i - 1] + 1).rot(rx[i], 0, 0);
            // Each cube is centred on the joint axis in x and y (for example -11 to 11 for width
            // 22) and runs from z -len to 0, behind its joint.
            tailC[i] = tail[i].cube("tail" + (i + 1),
                    -w[i] / 2f, -w[i] / 2f, -len[i], w[i], w[i], len[i]);
            // Later segments hide their front face, which lies inside the segment before.
            if (i > 0) tailC[i].hide(Face.FRONT);
            parent = tail[i];
        }

        // Dorsal scutes — a row down the back, a row along the neck, and a
        // pair on top of each tail segment but the last.
        Part sc = chest.child("scutes", 0, 0, 0).detail(0.5f);
        // The first scute sits at y 18 over the back at z 18 to 22; the shares below reuse this
        // cube.
        scute = sc.cube("scute", -1, 18, 18, 2, 3, 4);
        // Four more back scutes at z 10, 2, -6 and -13, at the same height as the first.
        for (float z : new float[]{10, 2, -6, -13})
            sc.share(scute, -1, z > 0 ? 18 : 18, z);
        Part nk = neck.child("neckScutes", 0, 0, 0).detail(0.5f);
        // Four neck scutes climb the neck at y 2 to 22, just behind the neck cube's back face at z
        // -8.
        for (float y : new float[]{2, 9, 16, 22})
            nk.share(scute, -1, y, -10);
        // TAIL - 1 gives five segments with scutes; the tip segment has none.
        for (int i = 0; i < TAIL - 1; i++) {
            Part ts = tail[i].child("tailScutes" + i, 0, 0, 0).detail(0.5f);
            // Half the segment width is its top surface, since the cube is centred on the joint
            // axis.
            float top = w[i] / 2f;
            if (i == 0) scuteS = ts.cube("scuteS", -1, top, -9, 2, 2, 3);
            else ts.share(scuteS, -1, top, -9);
            // The second scute goes near the segment's back end; for segment 0 (len 14) the pair
            // sits at z -9 and -12, touching end to end.
            ts.share(scuteS, -1, top, -len[i] + 2);
        }
    }

    // ===== Paint ===========================================================

    @Override
    protected void paintCoat(Painter p, PixelPainter x, String companionId) {
        // The coat is resolved once per paint from the id or the look's palette, and the three
        // paint passes below all use it.
        Coat c = coat(companionId, p.look.palette());
        paintBody(p, x, c);
        paintHead(p, x, c);
        paintLimbs(p, x, c);
    }

    private void paintBody(Painter p, PixelPainter x, Coat c) {
        // Torso: scaled back, belly plates low on the sides and underneath.
        p.fill(torso, t -> hide(x, c, t, 0));
        p.fill(belly, t -> plates(x, c, t));
        // chestC shows back scales only on top and belly plates on every other face.
        p.fill(chestC, t -> t.face == Face.TOP
                ? scales(x, c.scale, t, 0) : plates(x, c, t));
        for (Cube r : ridge)
            p.fill(r, t -> stripeOr(x, c, t, x.dome(c.back, t, ridge)));
        // Neck: plates under the chin.
        p.fill(neckC, t -> {
            if (t.face == Face.FRONT) return plates(x, c, t);
            if (t.face == Face.BACK) return stripeOr(x, c, t, scales(x, c.back, t, 0));
            // Plates cover the left face where across() is above 0.7 and the right face where it
            // is below 0.3; the rest of each side is scale.
            boolean under = t.across() > 0.7f && t.face == Face.LEFT
                    || t.across() < 0.3f && t.face == Face.RIGHT;
            return under ? plates(x, c, t) : scales(x, c.scale, t, 0);
        });
        // Tail: same hide as the torso.
        for (int i = 0; i < TAIL; i++)
            p.fill(tailC[i], t -> hide(x, c, t, 0));
        // Scutes glow on the storm coat, flat back colour otherwise.
        boolean storm = c.special == STORM;
        for (Cube k : new Cube[]{scute, scuteS}) {
            p.fill(k, t -> {
                if (storm) {
                    t.glow = c.glow;
                    // Top faces glow more strongly and use a lighter stripe tone (4) than the
                    // sides (0.6 glow, tone 3).
                    t.glowA = t.face == Face.TOP ? 0.9f : 0.6f;
                    return c.stripe.tone(t.face == Face.TOP ? 4 : 3);
                }
                // Without the storm coat, scutes get the flat back colour, one step lighter on
                // top.
                return x.flat(c.back, t, t.face == Face.TOP ? 1 : 0, 1.5f);
            });
        }
    }

    /** Hide / belly / side shading shared by every body-ish cube. */
    private static int hide(PixelPainter x, Coat c, Texel t, int shift) {
        // Bottom faces are always belly plates and top faces striped back scales; front and back
        // faces get plain scales with no stripes.
        if (t.face == Face.BOTTOM) return plates(x, c, t);
        if (t.face == Face.TOP) return stripeOr(x, c, t, scales(x, c.back, t, shift));
        float d = t.down();
        if (t.face != Face.LEFT && t.face != Face.RIGHT)
            return scales(x, c.scale, t, shift);
        // Side faces are banded by down(): above 0.78 belly plates, below 0.3 striped back scales,
        // and in between striped body scales; for example down() = 0.5 gives striped body scales.
        if (d > 0.78f) return plates(x, c, t);
        if (d < 0.3f) return stripeOr(x, c, t, scales(x, c.back, t, shift));
        return stripeOr(x, c, t, scales(x, c.scale, t, shift));
    }

    /**
     * Overlapping scales: every other scale row is shifted by half a scale,
     * each scale darkened along its lower edge.
     */
    private static int scales(PixelPainter x, Mat m, Texel t, int shift) {
        // shift moves the base tone index; scales is called with -1 for darker areas such as the
        // gular rows and the shin's back.
        int idx = x.index(m, t, shift);
        // Only on faces big enough to show the pattern.
        if (t.fw >= 3 && t.fh >= 3 && idx >= 1) {
            // Rows are paired: r numbers the pair and odd marks its lower row. Pairs alternate a
            // 2-texel offset, so t.i = 2, t.j = 3 gives r = 1, col = (2 + 2) mod 4 = 0 and a
            // darkened texel.
            int r = Math.floorDiv(t.j, 2);
            boolean odd = (t.j & 1) != 0;
            int col = Math.floorMod(t.i + (r & 1) * 2, 4);
            // On even rows, col 2 brightens tone 3 to 4, but only on top faces.
            if (odd && col == 0) idx--;
            else if (!odd && col == 2 && idx == 3
                    && t.face == Face.TOP) idx++;
        }
        // Clamps to the five tones 0 to 4, because shift can push the index past either end.
        return m.tone(Math.max(0, Math.min(4, idx)));
    }

    /** Belly armour — plate rows with a darker seam every third row. */
    private static int plates(PixelPainter x, Coat c, Texel t) {
        // Every third row is a seam one tone darker: rows 2, 5, 8 and so on.
        boolean mortar = (t.face == Face.BOTTOM ? t.j : t.j) % 3 == 2;
        return x.flat(c.belly, t, mortar ? -1 : 0, 1.5f);
    }

    /**
     * Stripes over a base colour, softly waving: plain coats get wide bands,
     * lava and storm coats a thin glowing zigzag line.
     */
    private static int stripeOr(PixelPainter x, Coat c, Texel t, int base) {
        // u runs along z with a sine wobble of up to 2 texels, driven by x on top faces and y
        // elsewhere, so the bands wave instead of running straight.
        float u = t.z + (float) Math.sin((t.face == Face.TOP ? t.x : t.y) * 0.35f) * 2.0f;
        if (c.special == PLAIN) {
            // PLAIN bands repeat every 11 units and are 2 wide: u = 22.4 gives k = 0 and a stripe
            // texel, u = 15 gives k = 4 and the base. Stripe tones never go below 1.
            int k = Math.floorMod((int) Math.floor(u), 11);
            return k < 2 ? c.stripe.tone(Math.max(1, x.index(c.stripe, t, 0))) : base;
        }
        // Patterned coats repeat every 15 units. zig toggles between 0 and 1 every two texels of i
        // on top faces, or of j on other faces, and shifts the line by one to make the zigzag.
        int k = Math.floorMod((int) Math.floor(u), 15);
        int zig = (Math.floorDiv(t.face == Face.TOP ? t.i : t.j, 2) & 1);
        // This texel is the glowing line: it writes the coat's glow into the texel and returns a
        // stripe tone, 3 for lava and 4 for storm.
        if (k == zig + 1) {
            t.glow = c.glow;
            t.glowA = 0.95f;
            return c.stripe.tone(c.special == LAVA ? 3 : 4);
        }
        // Lava adds a dark line just behind the glowing one; with zig = 1, k = 2 glows and k = 3
        // is stripe tone 0. Storm has no dark line.
        if (k == zig + 2 && c.special == LAVA) return c.stripe.tone(0);
        return base;
    }

    private void paintHead(Painter p, PixelPainter x, Coat c) {
        // Skull: mouth roof below, striped back on top, darker lower sides.
        p.fill(skull, t -> {
            // The skull's underside is mouth colour, since it forms the roof of the gaping mouth.
            if (t.face == Face.BOTTOM) return MOUTH.tone(1);
            if (t.face == Face.TOP) return stripeOr(x, c, t, scales(x, c.back, t, 0));
            // The first 4 rows of each side face are shaded one tone darker.
            boolean gular = t.side() && t.j < 4;
            return scales(x, c.scale, t, gular ? -1 : 0);
        });
        // Snout, with nostrils stamped on top.
        p.fill(snout, t -> {
            if (t.face == Face.BOTTOM) return MOUTH.tone(2);
            // The snout top uses the back swatch, so its colour runs on from the striped skull
            // top.
            return scales(x, t.face == Face.TOP ? c.back : c.scale, t, 0);
        });
        p.fill(snoutTip, t -> t.face == Face.BOTTOM
                ? MOUTH.tone(2) : scales(x, c.scale, t, 0));
        // The stamp legend: 'n' is a fixed dark nostril colour and 'd' is a coat scale tone.
        Map<Character, Integer> ns = PixelPainter.pal('n', 0x0A0608,
                'd', c.scale.tone(1));
        // Each stamp row is 14 characters, the width of the snoutTip's top face.
        x.stamp(snoutTip, Face.TOP, 0, 0, new String[]{
                "..............", ".nn........nn.", ".d..........d."}, ns);
        // Brows: flat back colour, darkest underneath.
        p.fill(brow, t -> t.face == Face.BOTTOM
                ? c.back.tone(0) : x.flat(c.back, t, t.face == Face.TOP ? 1 : 0, 1.5f));
        // Jaw: mouth on top, belly plates below and along the lower sides.
        p.fill(jaw1, t -> {
            // The jaw top, the floor of the mouth, is mouth tone 3, while rows from j = 4 down on
            // its sides turn to belly plates.
            if (t.face == Face.TOP) return MOUTH.tone(3);
            if (t.face == Face.BOTTOM) return plates(x, c, t);
            return t.j >= 4 ? plates(x, c, t) : scales(x, c.scale, t, 0);
        });
        p.fill(jaw2, t -> {
            // On jaw2 the top texels with lx between -3 and 3 get the brighter mouth tone 4,
            // leaving tone 3 on either side.
            if (t.face == Face.TOP) return t.lx > -3 && t.lx < 3
                    ? MOUTH.tone(4) : MOUTH.tone(3);
            if (t.face == Face.BOTTOM) return plates(x, c, t);
            return t.j >= 3 ? plates(x, c, t) : scales(x, c.scale, t, 0);
        });
        // Teeth — ivory rows, alternating columns between the upper and
        // lower rows.
        PixelPainter.Mask teeth = (i, j) -> (i & 1) == 0;
        // The upper row passes the mask on even i and the lower row on odd i, so the teeth of the
        // two rows alternate.
        p.fill(teethU, t -> { x.keepZY(t, teeth); return x.flat(TOOTH, t, 0, 1.0f); });
        p.fill(teethL, t -> {
            x.keepZY(t, (i, j) -> (i & 1) == 1);
            return x.flat(TOOTH, t, 0, 1.0f);
        });
        // Eyes: lids in the scale colour with a dark rim, dark pupil.
        for (VanillaSpecies.Eye e : new VanillaSpecies.Eye[]{eyeR, eyeL}) {
            // Only the lowest row of the upper lid's front face (j = ceil(fh) - 1, so row 1 when
            // fh is 1.5) gets the dark rim.
            p.fill(e.upperCube, t -> t.face == Face.FRONT
                    && t.j == (int) Math.ceil(t.fh) - 1
                    ? c.back.tone(0) : x.flat(c.scale, t, 0, 1.5f));
            p.fill(e.lowerCube, t -> x.flat(c.scale, t, 0, 1.5f));
            // Pupils are one fixed near-black colour for every coat.
            p.fill(e.pupilCube, t -> 0x080406);
        }
        // Painted eye on each side of the skull: brow, catchlight and iris,
        // mirrored for the left side.
        Map<Character, Integer> ey = PixelPainter.pal('s', c.scale.tone(1),
                'D', c.back.tone(0), 'G', 0xFFF6E0, 'E', c.iris, 'e', Col.shade(c.iris, 0.65f));
        // The skull side faces are 24 texels deep, so a 4-wide stamp at column 15 (15 to 18)
        // mirrors one at column 5 (5 to 8); the left rows also swap 'G' and 'E'.
        x.stamp(skull, Face.RIGHT, 15, 5, new String[]{
                "DDDD", "sGEs", "seEs", ".ss."}, ey);
        x.stamp(skull, Face.LEFT, 5, 5, new String[]{
                "DDDD", "sEGs", "sEes", ".ss."}, ey);
    }

    private void paintLimbs(Painter p, PixelPainter x, Coat c) {
        // The limbs reuse the body helpers, so a change to scales or plates changes them as well.
        p.fill(upperArm, t -> scales(x, c.scale, t, 0));
        p.fill(foreArm, t -> t.face == Face.FRONT
                ? plates(x, c, t) : scales(x, c.scale, t, 0));
        p.fill(hand, t -> {
            // The hand is 3 texels wide; "#_#" keeps the outer two columns and drops the middle,
            // leaving two fingers.
            x.keepXY(t, PixelPainter.mask("#_#", "#_#", "#_#")); // two fingers
            return x.flat(c.claw, t, 0, 1.0f);
        });
        // The thigh's top takes back scales without stripes; its other faces follow hide's bands.
        p.fill(thigh, t -> t.face == Face.TOP
                ? scales(x, c.back, t, 0) : hide(x, c, t, 0));
        p.fill(shin, t -> scales(x, c.scale, t, t.face == Face.BACK ? -1 : 0));
        // The metatarsus is a tone darker everywhere except its front face.
        p.fill(meta, t -> scales(x, c.scale, t, t.face == Face.FRONT ? 0 : -1));
        // Foot and toe soles use the darkest scale tone.
        p.fill(foot, t -> t.face == Face.BOTTOM
                ? c.scale.tone(0) : scales(x, c.scale, t, 0));
        p.fill(toe, t -> t.face == Face.BOTTOM
                ? c.scale.tone(0) : x.flat(c.scale, t, t.face == Face.TOP ? 0 : -1, 1.5f));
        p.fill(toeClaw, t -> {
            // The claw mask trims its outline along z and y before the claw colour is applied.
            x.keepZY(t, PixelPainter.mask("##_", "###")); // claw + its gap
            return x.flat(c.claw, t, t.face == Face.TOP ? 1 : 0, 1.0f);
        });
    }

    @Override
    public int fireflyColor(String companionId) {
        // Only registered presets are consulted, so palette-derived coats and a null id give 0; of
        // the presets only FOUDRE has a nonzero colour.
        Coat c = companionId == null ? null : COATS.get(companionId);
        return c == null ? 0 : c.fireflies;
    }

    // ===== Animation ===========================================================

    private final float[] lids = new float[2];

    @Override
    public void animate(Pose p, AnimState s) {
        final float t = s.time;
        final boolean d = s.detail;
        // Without detail, cur is 0 and actions() is skipped, so no action pose or forced eye state
        // applies.
        final int cur = d ? s.current() : 0;

        // Action 27 counts as sleep: in detail mode it reaches full weight at a third of its play
        // value (play 0.2 gives 0.6), and the larger of it and the eased sleep value wins.
        final float sleepW = Math.max(Rigs.ease(s.sleep),
                d ? Math.min(1f, s.play(27) * 3f) : 0f);
        final float awake = 1f - sleepW;
        // Sit is scaled by awake, so sleep overrides sit, and stand takes what is left, clamped to
        // 0..1; for example sleep 0 with an eased sit of 0.5 gives standW 0.5.
        final float sitW = Rigs.ease(s.sit) * awake;
        final float standW = Rigs.clamp(1f - sitW - sleepW, 0f, 1f);
        final float speed = s.walkSpeed * standW;
        final float walk = Rigs.clamp(speed, 0f, 1.6f);
        // Running ramps in from walkSpeed 1.2 to 1.7; walkSpeed 1.45 gives run 0.5, scaled down by
        // standW.
        final float run = Rigs.clamp((s.walkSpeed - 1.2f) / 0.5f, 0f, 1f) * standW;
        final float happy = s.happy * standW;

        // The gait, head and tail layers always run; the sit and sleep layers are skipped at
        // negligible weight, and actions run last so their poses and jaw additions go on top.
        gait(p, s, walk, run, standW);
        float jawOpen = look(p, s, awake, standW, happy);
        tailLayer(p, s, walk, run, happy, awake);

        if (sitW > 0.001f) sitLayer(p, sitW);
        if (sleepW > 0.001f) sleepLayer(p, sleepW);
        if (d) jawOpen = actions(p, s, cur, standW, jawOpen);

        // The jaw only opens, never past 0.75.
        p.rotX(jaw, Rigs.clamp(jawOpen, 0, 0.75f));

        // Eyes shut for some actions, held wide open for others.
        expression(s, lids);
        float blink = lids[0], squint = lids[1];
        // Actions 12, 16, 25 and 27 force the eyes shut, and 24 and 26 force them wide open; since
        // 24 and 26 are checked second, they would win any overlap.
        if (cur == 12 || cur == 25 || cur == 27 || cur == 16)
            blink = 1f;
        if (cur == 24 || cur == 26) { squint = 0f; blink = 0f; }
        poseEye(p, eyeR, blink, squint, 0);
        poseEye(p, eyeL, blink, squint, 0);
        poseGear(p, s, sitW);
    }

    private void gait(Pose p, AnimState s, float walk, float run, float standW) {
        final float ph = s.walkPhase;
        for (int k = 0; k < 2; k++) {
            // The legs run half a cycle (pi) apart, so one swings forward while the other swings
            // back.
            float a = ph + (k == 0 ? 0f : (float) Math.PI);
            Part lg = k == 0 ? legR : legL, sh = k == 0 ? shinR : shinL,
                    mt = k == 0 ? metaR : metaL, ft = k == 0 ? footR : footL;
            // The swing amplitude goes from 0.42 at a walk to 0.54 at a full run, times walk.
            float swing = Rigs.sin(a) * (0.42f + 0.12f * run) * walk;
            // Lift is nonzero only in the half of the cycle where cos(a) is negative and peaks at
            // a = pi, where swing is 0, so the foot rises mid-stride.
            float lift = Math.max(0, -Rigs.cos(a)) * walk;
            p.rotX(lg, swing - 0.25f * lift);
            p.rotX(sh, 0.55f * lift);
            p.rotX(mt, -0.35f * lift);
            // The foot counter-rotates the thigh's swing so the sole stays near flat.
            p.rotX(ft, -swing + 0.05f * lift);
        }
        float speed = Rigs.clamp(walk, 0f, 1f);
        p.move(hips, 0, Rigs.strideBob(ph, s.walkSpeed * standW, 1.6f), 0);
        // The body rolls with the stride and leans into turns, with the lean clamped to plus or
        // minus 0.2.
        p.rotZ(body, Rigs.sin(ph) * 0.05f * speed
                - Rigs.clamp(s.turn * 2f, -0.2f, 0.2f) * standW);
        // Vertical speed pitches the body: vy = 0.1 gives -0.12, clamped to plus or minus 0.3.
        p.rotX(body, 0.12f * run + Rigs.clamp(-s.vy * 1.2f, -0.3f, 0.3f) * standW);
        p.rotX(head, -Rigs.sin(ph * 2f) * 0.05f * speed);
        p.rotX(armR, Rigs.sin(ph) * 0.2f * speed).rotX(armL, -Rigs.sin(ph) * 0.2f * speed);
        if (!s.onGround) {
            // In the air the legs tuck in proportion to vertical speed: |vy| = 0.1 gives 0.4, and
            // 0.25 or more gives a full tuck.
            float tuck = Rigs.clamp(Math.abs(s.vy) * 4f, 0f, 1f) * standW;
            p.rotX(legR, -0.4f * tuck).rotX(legL, -0.4f * tuck)
                    .rotX(shinR, 0.6f * tuck).rotX(shinL, 0.6f * tuck);
        }
        if (s.landing > 0) {
            float l = s.landing * standW;
            // The landing squash at full weight scales the body to 1.03 wide, 0.94 tall and 1.03
            // deep, and drops the hips by 2.
            p.scale(body, 1f + 0.03f * l, 1f - 0.06f * l, 1f + 0.03f * l);
            p.move(hips, 0, -2f * l, 0);
        }
    }

    /** Breathing, head follow, curious tilt and happy arm flaps. Returns jaw. */
    private float look(Pose p, AnimState s, float awake, float standW, float happy) {
        float t = s.time;
        // The last argument, 1 - awake, blends the breathing toward its sleep form.
        Rigs.breatheBlend(p, chest, t, 0.10f, 0.014f, 0.055f, 0.028f, 1f - awake);
        // Look yaw and pitch are clamped, faded out by sleep, and split between neck and head,
        // with the head taking the larger share.
        float hy = Rigs.clamp(s.headYaw, -1.2f, 1.2f) * awake;
        float hp = Rigs.clamp(s.headPitch, -0.7f, 0.8f) * awake;
        p.rotY(neck, hy * 0.35f).rotY(head, hy * 0.5f);
        p.rotX(neck, hp * 0.25f).rotX(head, hp * 0.5f);
        p.rotZ(head, (s.detail ? Rigs.curiousTilt(t, s.seed) * 0.7f : 0f) * standW);
        // Spring slots 2 and 3 give head bob and surge; tailLayer reads slots 0 to 2.
        float bob = s.spring[2], surge = s.spring[3];
        p.rotX(head, -bob * 0.08f + surge * 0.05f);
        float fidget = Rigs.sin(t * 0.13f) * 0.08f * awake;
        float flap = Rigs.sin(t * 0.9f) * 0.45f * happy;
        p.rotX(foreR, fidget + flap).rotX(foreL, fidget - flap);
        // The arms spread outward with opposite signs, more at the peak of each flap because of
        // the abs.
        p.rotZ(armR, -0.25f * happy - Math.abs(flap) * 0.3f)
                .rotZ(armL, 0.25f * happy + Math.abs(flap) * 0.3f);
        p.rotX(neck, rad(-8) * happy);
        p.rotX(head, rad(-6) * happy);
        // When happy the jaw hangs a little open, pulsing.
        return happy * (0.12f + 0.12f * Math.max(0, Rigs.sin(t * 0.7f)));
    }

    /** Slow propagating tail wave plus the locomotion spring-chain wag. */
    private void tailLayer(Pose p, AnimState s, float walk, float run,
                           float happy, float awake) {
        float t = s.time, ph = s.walkPhase;
        float sway = s.spring[0], tip = s.spring[1], bob = s.spring[2];
        for (int i = 0; i < TAIL; i++) {
            // Gain grows down the tail from 0.6 to 1.35 at the tip, so later segments swing
            // further.
            float k = 0.6f + i * 0.15f;
            // Each segment lags the one before by 0.55 radians, so the wave travels toward the
            // tip; the slow part fades with sleep and the fast part comes with happiness.
            float wave = Rigs.sin(t * 0.08f - i * 0.55f) * 0.04f * awake
                    + Rigs.sin(t * 0.4f - i * 0.55f) * 0.11f * happy;
            float stride = -Rigs.sin(ph - i * 0.4f) * 0.05f * walk;
            // The first three segments follow the sway spring and the rest the tip spring, so the
            // tail bends in two sections.
            p.rotY(tail[i], (wave + stride) * k
                    - (i < 3 ? sway * 0.18f : tip * 0.18f));
            // Only the first segment rises with running.
            p.rotX(tail[i], bob * 0.05f * k + (i == 0 ? -0.06f * run : 0));
        }
        p.rotX(tail[0], rad(-8) * happy);
    }

    /** Sit: hips lowered, legs folded, tail curled to one side. */
    private void sitLayer(Pose p, float w) {
        // At full weight the hips drop 30 and the leg joints fold back over themselves; the first
        // three tail segments pitch while the last three yaw, curling the tail to one side.
        p.move(hips, 0, -30 * w, 0);
        p.rotX(body, rad(-4) * w);
        p.rotX(legR, rad(-62) * w).rotX(legL, rad(-62) * w)
                .rotX(shinR, rad(120) * w).rotX(shinL, rad(120) * w);
        p.rotX(metaR, rad(-80) * w).rotX(metaL, rad(-80) * w)
                .rotX(footR, rad(28) * w).rotX(footL, rad(28) * w);
        p.rotX(neck, rad(-14) * w).rotX(head, rad(6) * w);
        p.rotX(tail[0], rad(-16) * w).rotX(tail[1], rad(4) * w).rotX(tail[2], rad(6) * w);
        p.rotY(tail[3], rad(14) * w).rotY(tail[4], rad(18) * w).rotY(tail[5], rad(20) * w);
    }

    /** Sleep: the sit pose, lower, with the neck laid aside and the tail curled. */
    private void sleepLayer(Pose p, float w) {
        // Reuses the whole sit pose at the same weight and then adds to it, so at full sleep the
        // hips sit 34 lower.
        sitLayer(p, w);
        p.move(hips, 0, -4 * w, 0);
        p.rotX(body, rad(6) * w);
        p.rotX(neck, rad(50) * w).rotY(neck, rad(-24) * w)
                .rotX(head, rad(-8) * w).rotZ(head, rad(-10) * w);
        p.rotX(foreR, rad(20) * w).rotX(foreL, rad(20) * w);
        for (int i = 2; i < TAIL; i++) p.rotY(tail[i], rad(16) * w);
    }

    /** Per-action poses on top of locomotion; returns the jaw layer. */
    private float actions(Pose p, AnimState s, int cur, float w, float jaw) {
        float t = s.time;
        switch (cur) {
            case 1, 8 -> {
                // Most actions multiply their play value by w, the stand weight, so they fade out
                // while sitting or sleeping.
                float a = s.play(cur) * w;
                if (cur == 1) {
                    p.rotX(legL, (-0.8f + Rigs.sin(t * 2.2f) * 0.2f) * a)
                            .rotX(shinL, 0.9f * a).rotZ(body, 0.08f * a);
                    p.rotY(neck, 0.35f * a).rotZ(head, 0.3f * a);
                } else {
                    p.rotY(neck, -0.5f * a).rotX(neck, 0.35f * a)
                            .rotX(foreR, -0.5f * a);
                    jaw += Math.max(0, Rigs.sin(t * 1.3f)) * 0.2f * a;
                }
            }
            case 2, 24 -> {
                float a = s.play(cur) * w;
                if (cur == 24)
                    p.rotX(neck, -0.2f * a).rotX(head, -0.1f * a).rotX(tail[0], -0.15f * a);
                else
                    p.rotY(neck, Rigs.sin(6.2831855f * s.actionT) * 0.4f * a)
                            .rotY(head, Rigs.sin(6.2831855f * s.actionT) * 0.45f * a);
            }
            case 3, 13, 19 -> {
                float a = s.play(cur) * w;
                p.rotX(body, 0.18f * a).rotX(neck, 0.55f * a).rotX(head, 0.3f * a);
                if (cur == 13)
                    jaw += Math.max(0, Rigs.sin(t * 1.1f)) * 0.5f * a;
                if (cur == 3) p.rotX(head, Rigs.sin(t * 1.7f) * 0.05f * a);
                if (cur == 19) p.rotX(legR, (-0.2f + Rigs.sin(t * 1.4f) * 0.35f) * a)
                        .rotX(shinR, 0.4f * a);
            }
            case 6, 12 -> {
                float a = s.play(cur) * w;
                for (int i = 1; i < TAIL; i++)
                    p.rotY(tail[i], Rigs.sin(t * 0.5f - i * 0.6f) * 0.12f * a);
                if (cur == 12) {
                    p.rotZ(head, Rigs.sin(t * 0.35f) * 0.15f * a).rotX(neck, 0.25f * a);
                }
            }
            case 7, 25 -> {
                // Unlike the others, this case is not multiplied by the stand weight, so it also
                // poses a sitting or sleeping rex.
                float a = s.play(cur);
                p.rotX(neck, -0.3f * a).rotX(head, -0.35f * a)
                        .rotZ(armR, -0.4f * a).rotZ(armL, 0.4f * a);
                p.rotX(tail[0], -0.15f * a);
                jaw += 0.7f * a;
            }
            case 10, 20, 22 -> {
                float a = s.play(cur) * w;
                p.move(hips, 0, -6 * a, 0).rotX(body, 0.12f * a);
                p.rotX(legR, -0.3f * a).rotX(legL, -0.3f * a)
                        .rotX(shinR, 0.6f * a).rotX(shinL, 0.6f * a);
                p.rotX(metaR, -0.3f * a).rotX(metaL, -0.3f * a);
                if (cur == 22)
                    p.rotX(head, (0.2f + Rigs.sin(t * 0.9f) * 0.15f) * a);
                else {
                    p.rotX(neck, 0.4f * a).rotX(tail[0], cur == 20 ? 0.2f * a : -0.3f * a);
                }
            }
            case 11 -> {
                float a = s.play(cur) * w;
                float sh = Rigs.sin(t * 2.4f) * a;
                p.rotZ(body, sh * 0.08f).rotY(head, -sh * 0.3f).rotY(neck, sh * 0.15f);
                for (int i = 0; i < TAIL; i++) p.rotY(tail[i], sh * 0.08f);
            }
            case 15, 16 -> {
                // Reaches full weight when play hits 0.4 (0.4 * 2.5 = 1), then lays the body on
                // its side with the hips lowered 30.
                float k = Math.min(1f, s.play(cur) * 2.5f) * w;
                p.move(hips, 0, -30 * k, 0).rotZ(body, 1.3f * k);
                p.rotX(legR, -0.6f * k).rotX(legL, -0.9f * k)
                        .rotZ(legR, 1.2f * k).rotZ(legL, 1.2f * k);
                p.move(legR, 0, 6 * k, 0).move(legL, 0, 6 * k, 0);
                jaw += 0.3f * k;
            }
            case 18, 26 -> {
                // Both roar variants are handled in roar(), which returns the new jaw value.
                jaw = roar(p, s, cur, w, jaw);
            }
            case 21 -> {
                float a = s.play(cur) * w;
                float hop = Math.abs(Rigs.sin(t * 0.5f));
                // The hop moves the model root, lifting the whole figure up to 4 units.
                p.move(p.model.root(), 0, hop * 4f * a, 0);
                p.rotX(legR, -0.3f * hop * a).rotX(legL, -0.3f * hop * a)
                        .rotX(shinR, 0.5f * hop * a).rotX(shinL, 0.5f * hop * a);
                p.rotX(neck, -0.2f * a).rotX(head, -0.25f * a).rotX(tail[0], -0.2f * a);
                jaw += 0.4f * a;
            }
            case 23 -> {
                float a = s.play(cur) * w;
                float beat = Rigs.sin(t * 0.45f);
                p.rotZ(body, beat * 0.12f * a).rotY(head, -beat * 0.25f * a);
                p.move(hips, 0, Math.abs(beat) * 2f * a, 0);
                p.rotX(legR, Math.max(0, beat) * -0.5f * a)
                        .rotX(legL, Math.max(0, -beat) * -0.5f * a);
                for (int i = 0; i < TAIL; i++) p.rotY(tail[i], beat * 0.08f * a);
                p.rotX(foreR, beat * 0.5f * a).rotX(foreL, -beat * 0.5f * a);
                jaw += 0.2f * a;
            }
            case 28 -> {
                // Reaches full weight when play hits a third.
                float a = Math.min(1f, s.play(cur) * 3f) * w;
                p.move(hips, 0, -4 * a, 0).rotX(neck, 0.3f * a).rotX(head, -0.1f * a);
                p.rotX(foreR, -0.4f * a).rotX(foreL, -0.4f * a);
            }
            default -> {}
        }
        // Action 4 spins the whole model one full turn over the action, eased and not weighted by
        // w.
        if (cur == 4)
            p.rotY(p.model.root(), Rigs.ease(s.actionT) * 6.2831855f);
        // Actions 5, 17 and 9 jump; 9 also carries the root forward along z by up to 6, and 17
        // flips the hips a full turn backward.
        float j = (cur == 5 || cur == 17 || cur == 9)
                ? Rigs.jump(s, 6f) : 0f;
        if (j > 0) {
            p.move(p.model.root(), 0, j * w, cur == 9 ? s.actionT * 6 * w : 0);
            float tuck = Rigs.clamp(j / 3f, 0f, 1f) * w;
            p.rotX(legR, -0.4f * tuck).rotX(legL, -0.4f * tuck)
                    .rotX(shinR, 0.7f * tuck).rotX(shinL, 0.7f * tuck);
            if (cur == 17) p.rotX(hips, -6.2831855f * Rigs.ease(s.actionT) * w);
        }
        return jaw;
    }

    /** Roar: a rear-back wind-up, then the roar itself with the jaw wide open. */
    private float roar(Pose p, AnimState s, int cur, float w, float jaw) {
        // u is the action's progress; the timed variant 26 shapes its phases from it.
        float t = s.time, u = s.actionT;
        if (cur == 18) {
            // Held variant: head back, maw open.
            float a = s.play(cur) * w;
            p.rotX(neck, -0.45f * a).rotX(head, -0.4f * a).rotX(body, -0.08f * a);
            return jaw + (0.6f + Rigs.sin(t * 0.3f) * 0.08f) * a;
        }
        // The wind-up eases in over u 0 to 0.2 and falls linearly to 0 by 0.28; the roar is 0
        // before 0.24, eases in until 0.34, holds to 0.85 and falls to 0 by 1. At u = 0.26 the
        // wind-up is 1 - 0.06 / 0.08 = 0.25.
        float back = u < 0.2f ? Rigs.ease(u / 0.2f)
                : u < 0.28f ? 1f - (u - 0.2f) / 0.08f : 0f;
        float roar = u < 0.24f ? 0f : u < 0.34f ? Rigs.ease((u - 0.24f) / 0.1f)
                : u < 0.85f ? 1f : 1f - (u - 0.85f) / 0.15f;
        p.rotX(body, -0.12f * back * w).rotX(neck, -0.35f * back * w)
                .rotX(head, -0.2f * back * w);
        p.rotX(body, 0.10f * roar * w).rotX(neck, 0.15f * roar * w)
                .rotX(head, -0.25f * roar * w);
        p.rotY(head, Rigs.sin(t * 1.8f) * 0.08f * roar * w);
        p.rotX(tail[0], -0.25f * roar * w).rotX(tail[1], -0.08f * roar * w);
        p.rotZ(armR, -0.5f * roar * w).rotZ(armL, 0.5f * roar * w);
        p.rotX(legR, -0.15f * roar * w).rotX(shinR, 0.25f * roar * w);
        // At full roar with weight 1 this adds 0.75 to the jaw, and animate's clamp caps the total
        // at 0.75.
        return jaw + 0.75f * roar * w + 0.10f * back * w;
    }

    @Override
    protected void portraitTune(VanillaSpecies.Portrait p) {
        // A three-quarter turn.
        p.yaw = 40f;
        // These two fields are all this species changes about the portrait.
        p.zoom = 1.0f;
    }

    /**
     * Fixed values, not computed from the cube geometry, so they have to be changed by hand when
     * the model's proportions change.
     */
    @Override
    public float height() { return 104f; }

    @Override
    public float radius() { return 22f; }
}

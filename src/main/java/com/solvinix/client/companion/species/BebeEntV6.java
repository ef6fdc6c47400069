/*
 * Builds and animates a small bark-trunk companion on top of the biped base. define assembles the
 * part tree and stores cube handles in fields, and paintCoat later colours those same cubes, so
 * define must run before any painting. Colours come from a Coat resolved by companion id: COATS
 * first, then a coat derived from the look's palette, then CHENE when that palette is missing or
 * shorter than four entries. extras adds crown, sprout and mushroom sway on top of the inherited
 * motion each frame.
 */
package com.solvinix.client.companion.species;

import com.solvinix.client.armorskin.SkinNoise;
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

/** Bébé ent : tronc d'écorce, touffe de feuilles en dôme, une pousse sur la couronne, un
 *  champignon sur le flanc et des mains en sarments. Trois robes : chêne, bouleau, automne. */
public final class BebeEntV6 extends BipedV6 {

    /**
     * birch swaps the bark rings for scattered dark marks, autumn sprinkles gold and red texels
     * through the leaves, and glow goes both to the cap painter and, for AUTOMNE only, to
     * fireflyColor.
     */
    public record Coat(Mat bark, Mat leaves, Mat shroom, int iris, boolean birch, boolean autumn,
            int glow) { }

    public static final Coat CHENE = new Coat(
            Mat.hard("entBark", 0x2A1A12, 0x402C1C, 0x564028, 0x6E5038, 0x8A6A4C),
            Mat.fur("entLeaves", 0x1A3816, 0x285222, 0x386C2A, 0x4E8A36, 0x6EA84A),
            BebesV6.gem("entShroom", 0x4A1E66, 0x6E2E92, 0x9046B8, 0xB060D8, 0xD898F2),
            0x5AAE36, false, false, 0);
    public static final Coat BOULEAU = new Coat(
            Mat.hard("birchBark", 0x847E76, 0xACA69C, 0xCCC6BA, 0xE6E0D2, 0xFAF6EE),
            Mat.fur("springLeaves", 0x3A6620, 0x568A2C, 0x76AA3C, 0x9ACD50, 0xC2E67A),
            BebesV6.gem("birchShroom", 0x7A4E10, 0xAA7418, 0xD49A2A, 0xF0C040, 0xFFE490),
            0x3A8ED8, true, false, 0);
    public static final Coat AUTOMNE = new Coat(
            Mat.hard("autumnBark", 0x20140C, 0x342012, 0x462C1A, 0x5A3A26, 0x765034),
            Mat.fur("russetLeaves", 0x66220E, 0x923812, 0xB8501A, 0xD86A20, 0xF29A42),
            BebesV6.gem("amberShroom", 0x8A4210, 0xC06818, 0xE89028, 0xFFB040, 0xFFE09A),
            0xD8822C, false, true, 0xFFA030);

    /**
     * Keys are companion ids; maps from Map.of reject null lookups, which is why coat and
     * fireflyColor test the id for null first.
     */
    public static final Map<String, Coat> COATS = Map.of("bebe_ent", CHENE,
            "bebe_ent_bouleau", BOULEAU, "bebe_ent_automne", AUTOMNE);

    public static Coat coat(String id, int[] pal) {
        Coat c = id == null ? null : COATS.get(id);
        if (c != null) return c;
        if (pal == null || pal.length < 4) return CHENE;
        // Palette slots 0 to 2 feed the three materials, slot 3 the iris and slot 4 the glow, each
        // paired with a fallback colour; a derived coat never has the birch or autumn look.
        return new Coat(BebesV6.derived("bark", Mat.Kind.HARD, pal, 0, 0x6E5038),
                BebesV6.derived("leaves", Mat.Kind.FUR, pal, 1, 0x4E8A36),
                BebesV6.derived("shroom", Mat.Kind.EYE, pal, 2, 0xB060D8),
                BebesV6.pal(pal, 3, 0x5AAE36), false, false, BebesV6.pal(pal, 4, 0));
    }

    private Part crown, sprout, shroom;
    private Cube trunk, flank, stem, leaf, stalk, cap, twig, twig2, hand, foot;
    /**
     * Dome layers of the leaf tuft; leaves treats tuft[0] as the layer with a jagged edge.
     */
    private Cube[] tuft;

    public BebeEntV6() {
        super("bebe_ent");
        // Gait amplitudes read by the inherited animation; joyArms is stored in radians through
        // rad.
        legSwing = 0.6f;
        armSwing = 0.9f;
        waddle = 0.12f;
        bobAmt = 0.5f;
        sitDrop = 2.0f;
        joyArms = rad(130);
    }

    @Override
    protected void define(CompanionModel m) {
        Part root = m.root();
        // Raised 2 units because the foot cubes reach 2 below the legs, which sit at body height
        // 0, so the soles land on the root's y 0.
        body = root.child("body", 0, 2, 0);
        chest = body.child("chest", 0, 0, 0);
        head = chest.child("head", 0, 0, 0);
        // The 8x9x6 trunk is the head itself: eyes, lids and the face stamp are all drawn on its
        // front.
        trunk = head.cube("trunk", -4, 0, -3, 8, 9, 6);
        flank = head.cube("flank", -5, 0, -2, 1, 9, 4).hide(Face.LEFT);
        // The source flank spans x -5 to -4, and the copy starting at x 4 covers the trunk's other
        // side.
        head.mirror(flank, 4, 0, -2);
        // Placed at y 9, the top of the trunk, so the tuft dome rests on it.
        crown = head.child("crown", 0, 9, 0);
        tuft = dome(crown, "tuft", -6, 0, -4.5f, 12, 9,
                new float[] {2, 2, 1, 1}, 0, 0.5f);
        // la pousse de chêne, penchée
        sprout = crown.child("sprout", 1, 6, 0).rot(0, 20, -10).detail(0.5f);
        stem = sprout.cube("stem", -0.5f, 0, -0.5f, 1, 2, 1).hide(Face.BOTTOM);
        leaf = sprout.child("leafA", 0, 2, 0).rot(0, 45, -35).cube("leaf", 0, 0, 0, 2, 2, 0);
        // Shares the leaf cube, so it gets the same texels, while its 225 degree yaw points it
        // opposite to leafA's 45.
        sprout.child("leafB", 0, 1.5f, 0).rot(0, 225, -30).share(leaf, 0, 0, 0);
        // le petit champignon sur le flanc du tronc
        shroom = head.child("shroom", 5, 3, 0.5f).rot(0, 0, -15).detail(0.5f);
        stalk = shroom.cube("stalk", 0, 0, -0.5f, 1, 1, 1).hide(Face.LEFT);
        cap = shroom.cube("cap", 0, 1, -1.5f, 2, 1, 3);
        eyeR = eye(head, "eyeR", -3, 7, 2, 2, 3, -2, 5, -1, 0);
        eyeL = eye(head, "eyeL", 1, 7, 2, 2, 3, 1, 5, 0, 1);
        // sarments
        armR = body.child("armR", -5, 6, 0);
        twig = armR.cube("twig", -1, -3, -0.5f, 1, 3, 1);
        foreR = armR.child("foreR", -0.5f, -3, 0).rot(0, 0, 10);
        twig2 = foreR.cube("twig2", -0.5f, -2, -0.5f, 1, 2, 1).hide(Face.TOP);
        // A zero-depth 2x2 card; paintCoat trims its texels with a mask, and the 180 degree roll
        // turns it to hang below the forearm.
        hand = foreR.child("hand", 0, -2, 0).rot(0, 0, 180).cube("hand", -1, 0, 0, 2, 2, 0);
        armL = body.child("armL", 5, 6, 0);
        // Mirror offsets give the copy's own position: the right twig spans x -1 to 0, this one 0
        // to 1.
        armL.mirror(twig, 0, -3, -0.5f);
        foreL = armL.child("foreL", 0.5f, -3, 0).rot(0, 0, -10);
        foreL.mirror(twig2, -0.5f, -2, -0.5f);
        foreL.child("hand", 0, -2, 0).rot(0, 0, 180).mirror(hand, -1, 0, 0);
        // pieds-souche
        legR = body.child("legR", -2, 0, 0.5f);
        footR = legR.child("footR", 0, 0, 0);
        foot = footR.cube("foot", -1.5f, -2, -2, 3, 2, 4);
        legL = body.child("legL", 2, 0, 0.5f);
        footL = legL.child("footL", 0, 0, 0);
        footL.mirror(foot, -1.5f, -2, -2);
        // l'accroche commune : nœud de rang et foulard
        Part neckP = head.child("neck", 0, 0, 0);
        gear(neckP, 5, 0.5f, -3, 3, 1, true);
        scarf(neckP, 5, 0, -3, 3);
    }

    @Override
    protected void paintCoat(Painter p, PixelPainter x, String companionId) {
        // Resolved again from id and palette at paint time, so a custom palette only affects ids
        // absent from COATS.
        Coat c = coat(companionId, p.look.palette());
        Mat bk = c.bark;
        // The trunk top takes a plain tone one step darker; every other face goes through bark.
        p.fill(trunk, t -> t.face == Face.TOP ? x.c(bk, t, -1) : bark(x, c, t, 0));
        p.fill(flank, t -> bark(x, c, t, -1));
        for (Cube k : tuft) p.fill(k, t -> leaves(x, c, t));
        p.fill(stem, t -> x.c(c.leaves, t, -1));
        // Front-face texels use the lightest leaf tone 4, the others tone 3.
        p.fill(leaf, t -> { x.keepXY(t, PixelPainter.mask("_#", "##")); return c.leaves.tone(t.face == Face.FRONT ? 4 : 3); });
        p.fill(stalk, t -> x.c(Mat.CREAM, t, -1));
        p.fill(cap, t -> BebesV6.gem(x, c.shroom, t, c.glow, 0.85f));
        // Only 's' has a colour in the palette, giving the cap's top one light centre spot; the
        // stamp follows the cap's fill.
        x.stamp(cap, Face.TOP, 0, 0, new String[] { "...", ".s.", "..." },
                PixelPainter.pal('s', 0xF4ECDC));
        p.fill(twig, t -> x.c(bk, t, -1));
        p.fill(twig2, t -> x.c(bk, t, -1));
        p.fill(hand, t -> { x.keepXY(t, PixelPainter.mask("##", "_#")); return c.leaves.tone(t.face == Face.FRONT ? 3 : 2); });
        // Top of the foot one tone down, its sides two.
        p.fill(foot, t -> x.c(bk, t, t.face == Face.TOP ? -1 : -2));
        x.stamp(foot, Face.FRONT, 0, 0, new String[] { "...", "d.d" },
                PixelPainter.pal('d', bk.tone(0)));
        // The stamp is 8 columns wide, matching the trunk's 8-unit front.
        Map<Character, Integer> pal = PixelPainter.pal('b', bk.tone(1), 'M', bk.tone(0), 'm', bk.tone(2));
        x.stamp(trunk, Face.FRONT, 0, 0, new String[] { "........", ".bb..bb.", "........",
                "........", "...mm...", "...MM...", "........" }, pal);
        BebesV6.eyes(x, trunk, Face.FRONT, 1, 5, 2, c.iris);
        BebesV6.lids(p, x, bk, c.iris, eyeR, eyeL);
    }

    /** Texture d'écorce : dessous uni, marques sombres pour le bouleau, sinon cernes sur les
     *  côtés (un ton plus sombre). */
    private static int bark(PixelPainter x, Coat c, Texel t, int shift) {
        // Computed before the face checks because the birch branch returns it unchanged.
        int idx = x.index(c.bark, t, shift);
        if (t.face == Face.BOTTOM) return c.bark.tone(1);
        if (c.birch) {
            // i/2 makes each mark two texels wide, and adding the face ordinal to the seed keeps
            // faces from repeating one pattern.
            int h = SkinNoise.hash(t.i / 2, t.j, 0xB12 + t.face.ordinal());
            // Side faces get a mark where the low three hash bits are zero (about 1 texel in 8);
            // the front only from row 7 up, at about 1 in 4.
            if ((t.face != Face.FRONT && (h & 7) == 0) || (t.face == Face.FRONT && t.j >= 7 && (h & 3) == 0))
                return 0x2A2624;        // les marques sombres du bouleau
            return c.bark.tone(idx);
        }
        if (t.side()) {
            // For example i = 1, j = 4 gives floorMod(2 + 1, 3) = 0, a darker ring texel; rings
            // repeat every third step.
            int ring = Math.floorMod(t.i * 2 + t.j / 3, 3);
            if (ring == 0) idx--;       // les cernes de l'écorce
        }
        // Clamping keeps the ring step from dropping below tone 0.
        return c.bark.tone(Math.max(0, Math.min(4, idx)));
    }

    private int leaves(PixelPainter x, Coat c, Texel t) {
        // Cube identity decides: only texels of the first layer get the jagged edge.
        if (t.cube == tuft[0]) x.jag(t, 1);       // bord dentelé de la première couche
        int col = x.dome(c.leaves, t, tuft);
        if (c.autumn) {
            // Each hash value below 16 has a 1-in-16 chance of gold (0) and one of red (5); both
            // replace the dome colour.
            int h = SkinNoise.hash(t.u, t.v, 0xA07);
            if ((h & 15) == 0) return 0xF2C640;   // feuilles dorées et rouges éparses
            if ((h & 15) == 5) return 0xA82A16;
        }
        return col;
    }

    /** Seul le chêne d'automne a une lucciole, de la couleur de sa lueur. */
    @Override
    public int fireflyColor(String companionId) {
        // A palette-derived coat never equals AUTOMNE, so it returns 0 even when its glow is
        // non-zero.
        Coat c = companionId == null ? null : COATS.get(companionId);
        return c == AUTOMNE ? c.glow : 0;
    }

    @Override
    protected void sleepLayer(Pose p, float w) {
        // Sleep starts from the sit pose at the same weight, then slumber adds the sleeping
        // posture.
        sitLayer(p, w);
        BebesV6.slumber(p, body, head, armR, armL, w);
    }

    @Override
    protected float extras(Pose p, AnimState s, Mix m, float jaw) {
        float t = s.time;
        // la tête suit le regard à demi, atténuée pendant le sommeil
        p.rotY(head, -Rigs.clamp(s.headYaw, -1.2f, 1.2f) * 0.4f * (1 - m.sleep));
        float sway = s.spring[0];
        // balancement lent de la couronne, de la pousse et du champignon, entraîné par le ressort
        p.rotZ(crown, Rigs.sin(t * 0.06f) * 0.03f + sway * 0.15f).rotX(crown, s.spring[2] * 0.12f);
        p.rotZ(sprout, Rigs.sin(t * 0.09f) * 0.1f + sway * 0.4f);
        p.rotZ(shroom, Rigs.sin(t * 0.11f + 1) * 0.06f);
        // In detail mode the play(21) cycle can trigger the joyful motion while standing, even
        // with no happiness.
        float joy = Math.max(m.happy, s.detail ? s.play(21) * m.stand : 0);
        if (joy > 0.001f) {
            // joie : la couronne danse et se gonfle, la pousse tourne
            p.rotZ(crown, Rigs.sin(t * 1.1f) * 0.09f * joy).rotX(crown, Rigs.sin(t * 0.8f + 1) * 0.05f * joy);
            float b = Math.abs(Rigs.sin(t * 0.55f));
            // At b = 1 and joy = 1 the crown scales to 1.04, 1.08 and 1.04, swelling upward twice
            // as much as sideways; abs makes it pulse twice per sine period.
            p.scale(crown, 1 + 0.04f * b * joy, 1 + 0.08f * b * joy, 1 + 0.04f * b * joy);
            p.rotY(sprout, Rigs.sin(t * 0.4f) * 0.9f * joy);
        }
        // The jaw value passes through unchanged; this species adds no jaw motion.
        return jaw;
    }

    @Override
    public float height() {
        return 17f;
    }

    @Override
    public float radius() {
        return 6f;
    }
}

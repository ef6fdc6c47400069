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
 * Bébé caillou · V6: a pebble-domed biped with a crystal sprout. Three sibling coats
 * (GALET, MOUSSU, BRAISE); other ids derive a coat from the host palette:
 * 0=stone 1=moss 2=crystal 3=iris 4=ember glow (0 = none).
 */
public final class BebeCaillouV6 extends BipedV6 {

    /** One sibling's paint set. {@code embers}/{@code glow} drive the glowing cracks and the
     *  firefly colour. */
    public record Coat(Mat stone, Mat moss, Mat crystal, int iris, boolean embers, int glow) {}

    /** GALET: the plain river pebble. */
    public static final Coat GALET = new Coat(
            Mat.hard("pebbleStone", 0x3C3840, 0x58545A, 0x74706E, 0x8E8A84, 0xAEAAA0),
            Mat.fur("pebbleMoss", 0x1E3418, 0x2E4C1E, 0x426828, 0x5A8432, 0x7CA444),
            BebesV6.gem("pebbleAmber", 0x7A3410, 0xB45A1A, 0xE0842A, 0xFFA640, 0xFFDA8E),  // amber polish
            0xC07A26, false, 0);

    /** MOUSSU: the same pebble with lusher moss and greener gems. */
    public static final Coat MOUSSU = new Coat(
            Mat.hard("mossyStone", 0x323A36, 0x4A564E, 0x647064, 0x7E8A7A, 0x9EAA96),
            Mat.fur("lushMoss", 0x22441A, 0x326224, 0x4A842E, 0x6AAA3E, 0x94CC5C),
            BebesV6.gem("pebbleGreen", 0x245E2A, 0x3E8A3A, 0x68B652, 0x9AE070, 0xD2F8AE),    // jade polish
            0x3E8EC8, false, 0);

    /** BRAISE: ember hearth stone in ash moss; molten cracks glow out of the dome. */
    public static final Coat BRAISE = new Coat(
            Mat.hard("emberStone", 0x16121A, 0x221E24, 0x332E32, 0x4A4446, 0x645C5A),      // ember grey
            Mat.fur("warmAsh", 0x3A2018, 0x542E20, 0x6E422C, 0x8A5A3A, 0xA87A50),         // ash
            // the crystal tones colour the cracks: dull red → orange → molten gold
            BebesV6.gem("emberCrystal", 0x8A2A0C, 0xC84E14, 0xF07E24, 0xFFB050, 0xFFE6A0),
            0xF09A28, true, 0xFF6A12);

    /**
     * Map.of rejects lookups with a null key, which is why coat() checks id for null before
     * calling get.
     */
    public static final Map<String, Coat> COATS = Map.of(
            "bebe_caillou", GALET, "bebe_caillou_moussu", MOUSSU, "bebe_caillou_braise", BRAISE);

    /** Exact known id first, then a coat derived from the host palette, GALET as the fallback. */
    public static Coat coat(String id, int[] pal) {
        Coat c = id == null ? null : COATS.get(id);
        if (c != null) return c;
        // A derived coat needs at least four palette entries. Slot 4 both switches on the ember
        // cracks and supplies the glow colour, and a 0 there means no embers. A new Coat is built
        // on every call.
        if (pal != null && pal.length >= 4) return new Coat(
                BebesV6.derived("stone", Mat.Kind.HARD, pal, 0, 0x8E8A84),
                BebesV6.derived("moss", Mat.Kind.FUR, pal, 1, 0x5A8432),
                BebesV6.derived("crystal", Mat.Kind.EYE, pal, 2, 0xFFA640),
                BebesV6.pal(pal, 3, GALET.iris), BebesV6.pal(pal, 4, 0) != 0, BebesV6.pal(pal, 4, 0));
        return GALET;
    }

    private Part sprout;
    private Cube under, tuft, crys, shoot, nub, fist, foot;
    /** Dome layers built by dome(); peb[0] carries the face. */
    private Cube[] peb;

    public BebeCaillouV6() {
        super("bebe_caillou");
        legSwing = .60f; armSwing = .60f;
        waddle = .14f; bobAmt = .6f; sitDrop = 2.f; joyArms = rad(100);
    }
    @Override protected void define(CompanionModel m) {
        Part root = m.root();
        // Body sits 2 units up because the feet hang from y 0 down to y -2 below the legs, which
        // puts the soles at the root's origin.
        body = root.child("body", 0, 2, 0);
        chest = body.child("chest", 0, 0, 0);
        head = chest.child("head", 0, 0, 0);
        // underside plate beneath the dome
        under = head.cube("under", -4, 0, -3.5f, 8, 1, 7).hide(Face.TOP);
        // layered pebble dome
        peb = dome(head, "peb", -5, 1, -4.5f, 10, 9, new float[]{6, 2, 1, 1}, 0, 0.5f);
        // moss tuft on top
        tuft = head.cube("tuft", -3, 11, -1, 3, 1, 2).hide(Face.BOTTOM);
        // crystal sprout pivoting at its root, with a small leaning shoot
        sprout = head.child("sprout", 1.5f, 10.5f, -0.5f).rot(-10, 30, -16).detail(0.5f);
        crys = sprout.cube("crys", -1, 0, -1, 2, 4, 2).hide(Face.BOTTOM);
        shoot = sprout.child("shoot", 1, 0, 0).rot(0, 0, -35).cube("shoot", 0, 0, -0.5f, 1, 2, 1).hide(Face.BOTTOM);
        eyeR = eye(head, "eyeR", -3, 6, 2, 2, 4.5f, -2, 4, -1, 0);
        eyeL = eye(head, "eyeL", 1, 6, 2, 2, 4.5f, 1, 4, 0, 1);
        // stubby arms: a nub plus a fist on the forearm
        armR = body.child("armR", -5, 4.5f, 0.5f);
        nub = armR.cube("nub", -2, -2, -1, 2, 2, 2);
        foreR = armR.child("foreR", -1, -2, 0);
        fist = foreR.cube("fist", -1, -2, -1, 2, 2, 2);
        armL = body.child("armL", 5, 4.5f, 0.5f); armL.mirror(nub, 0, -2, -1);
        foreL = armL.child("foreL", 1, -2, 0); foreL.mirror(fist, -1, -2, -1);
        // peg legs with stone feet
        legR = body.child("legR", -2.5f, 0, 0.5f);
        footR = legR.child("footR", 0, 0, 0);
        foot = footR.cube("foot", -1.5f, -2, -2, 3, 2, 4);
        legL = body.child("legL", 2.5f, 0, 0.5f); footL = legL.child("footL", 0, 0, 0); footL.mirror(foot, -1.5f, -2, -2);
        // gear and scarf hang off a neck part on the head
        Part neckP = head.child("neck", 0, 0, 0);
        gear(neckP, 5, 0.5f, -4.5f, 4.5f, 1, true);
        scarf(neckP, 5, 0, -4.5f, 4.5f);
    }
    @Override protected void paintCoat(Painter p, PixelPainter x, String companionId) {
        Coat c = coat(companionId, p.look.palette());
        Mat st = c.stone, ms = c.moss;
        p.fill(under, t -> BebesV6.speckle(st, t, x.index(st, t, -1), 11));
        // The loop index is copied into an effectively final local so the lambda can capture it.
        for (int k = 0; k < peb.length; k++) { final int kk = k;
            p.fill(peb[k], t -> pebble(x, c, t, kk)); }
        // moss tuft
        p.fill(tuft, t -> BebesV6.moss(x, ms, t, 1));
        // crystal sprout and shoot share the gem shading
        p.fill(crys, t -> BebesV6.gem(x, c.crystal, t, c.crystal.tone(4), 0.8f));
        p.fill(shoot, t -> BebesV6.gem(x, c.crystal, t, c.crystal.tone(4), 0.8f));
        p.fill(nub, t -> BebesV6.speckle(st, t, x.index(st, t, 0), 12));
        p.fill(fist, t -> BebesV6.speckle(st, t, x.index(st, t, 0), 13));
        // The top face of the foot uses base shade 0, and every other face uses -1.
        p.fill(foot, t -> BebesV6.speckle(st, t, x.index(st, t, t.face == Face.TOP ? 0 : -1), 14));
        // front toe mark: one dark pixel on the foot's front face
        x.stamp(foot, Face.FRONT, 0, 0, new String[]{".d.", "..."}, PixelPainter.pal('d', st.tone(1)));
        // chips along the top edge and a small mouth mark on the dome's front
        java.util.Map<Character, Integer> pal = PixelPainter.pal(
                'B', st.tone(1), 'b', st.tone(2), 'M', st.tone(0), 'm', st.tone(1));
        x.stamp(peb[0], Face.FRONT, 0, 0, new String[]{
                "..bBB..BBb", "..........", "..........", "....Mm....", "..........", ".........."},
                pal);
        // eyes
        BebesV6.eyes(x, peb[0], Face.FRONT, 2, 6, 1, c.iris);
        // eyelids
        BebesV6.lids(p, x, st, c.iris, eyeR, eyeL);
        // ember coats only: molten cracks on the sides and back of the outer dome
        if (c.embers) {
            // The crack core uses the brightest crystal tone and the rim uses the middle tone.
            int core = c.crystal.tone(4), rim = c.crystal.tone(2);
            String[] side = {"..#......", "..#...#..", "..+#.#...", "...+..#..", "......+..", "........."};
            BebesV6.cracks(x, peb[0], Face.LEFT, 0, 0, side, core, rim, c.glow);
            BebesV6.cracks(x, peb[0], Face.RIGHT, 0, 0, side, core, rim, c.glow);
            BebesV6.cracks(x, peb[0], Face.BACK, 0, 0, new String[]{
                    "...#......", "....#..#..", "..##..#...", "......+#..", "..+....#..", ".........."}, core, rim, c.glow);
        }
    }
    /** Shades one dome layer: layers 0 and 1 are speckled stone (layer 1 with a mossy lower rim),
     *  the top of layer 1 and every later layer are moss. */
    private int pebble(PixelPainter x, Coat c, Texel t, int layer) {
        // Layers 2 and up, and the top face of layer 1, are moss shaded across the whole dome.
        if (layer >= 2 || (layer == 1 && t.face == Face.TOP)) {
            return x.dome(c.moss, t, peb);
        } else if (layer == 1 && t.j == 0 && t.side() && (t.i * 5 + t.face.ordinal()) % 3 != 0) {
            return x.c(c.moss, t, -1);
        } else {
            // Base shade offset. Layer 0 gives round(-1) + 1 = 0, and layer 1 gives round(-0.33) +
            // 1 = 1.
            int base = Math.round(2 * layer / 3f - 1) + 1;
            int idx = x.index(c.stone, t, base);
            // Undersides always use shade index 1, whatever the layer.
            if (t.face == Face.BOTTOM) idx = 1;
            return BebesV6.speckle(c.stone, t, idx, 10 + layer);
        }
    }
    /** Only ember coats glow. */
    @Override public int fireflyColor(String companionId) { Coat c = companionId == null ? null : COATS.get(companionId); return c != null && c.embers ? c.glow : 0; }
    /** Sleeping: the sit pose plus the shared slumber slump. */
    @Override protected void sleepLayer(Pose p, float w) {
        // The sit pose goes down first and the slumber slump is layered on top of it.
        sitLayer(p, w);
        BebesV6.slumber(p, body, head, armR, armL, w);
    }

    @Override protected float extras(Pose p, AnimState s, Mix m, float jaw) {
        float t = s.time;
        // Yaw is clamped to ±1.2 rad and scaled by 0.45, so the head turns at most about 0.54 rad.
        // The turn fades to nothing as sleep reaches 1.
        p.rotY(head, -Rigs.clamp(s.headYaw, -1.2f, 1.2f) * 0.45f * (1 - m.sleep));   // head to the look
        // sprout sway plus spring bounce
        p.rotZ(sprout, Rigs.sin(t * 0.09f) * 0.1f + s.spring[0] * 0.3f);
        p.rotZ(body, Rigs.sin(t * 0.3f) * 0.22f * m.happy);
        // The cheer flip plays only when the detail layers are on.
        if (s.detail && s.current() == AnimState.ACT_CHEER) cheer(p, s, m);
        return jaw;
    }
    /** Cheer: a full flip around the root while the legs tuck, driven only by actionT. */
    private void cheer(Pose p, AnimState s, Mix m) {
        float k = m.stand, u = s.actionT;
        // The flip runs over actionT 0.1..0.9. It is 0 before that window and a full 2π turn after
        // it, so the figure ends upright.
        float w = Rigs.ease(Rigs.clamp((u - 0.1f) / 0.8f, 0, 1)) * 6.2831855f;
        // Lift envelope damped by the standing weight, so a sitting or sleeping creature barely
        // leaves the ground.
        float e = s.play(AnimState.ACT_CHEER) * k;
        // The root rises 7·e and the body drops 7·e, so the rotation pivots about 7 units up
        // inside the figure while the unrotated body stays put. At e = 0 both moves cancel. The
        // rotation is also scaled by stand, so it is a partial turn when seated.
        p.move(p.model.root(), 0, 7 * e, 0).rotX(p.model.root(), w * k).move(body, 0, -7 * e, 0);
        p.rotX(legR, -0.8f * e); p.rotX(legL, -0.8f * e);
    }

    @Override public float height() { return 13; }

    @Override public float radius() { return 5.5f; }
}

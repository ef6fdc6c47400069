package com.solvinix.client.companion.species;

import com.solvinix.client.companion.model.CompanionModel;
import com.solvinix.client.companion.model.Cube;
import com.solvinix.client.companion.model.Face;
import com.solvinix.client.companion.model.Part;
import com.solvinix.client.companion.model.Pose;
import com.solvinix.client.companion.paint.Mat;
import com.solvinix.client.companion.paint.Painter;
import com.solvinix.client.companion.paint.PixelPainter;

import java.util.Map;

public final class BebeSporeV6 extends BipedV6 {

    public record Coat(Mat stalk, Mat cap, Mat spot, int iris, int glow) {}

    /** Fixed coats, picked by companion id; {@link #coat} falls back to a palette-derived coat. */
    public static final Coat LUMINEUX = new Coat(
            Mat.fur("sporeStalk", 0x9A8E86, 0xC0B4A8, 0xDACEC0, 0xEDE2D2, 0xFAF4EA),
            Mat.fur("violetCap", 0x34124E, 0x4E1E72, 0x6A2A94, 0x8A3AB8, 0xA858D2),
            BebesV6.gem("violetSpot", 0x8A5AB0, 0xB488D8, 0xD8AEF2, 0xF0C8FF, 0xFFF0FF),
            0xA050E0, 0xC870FF);

    public static final Coat AMANITE = new Coat(
            Mat.fur("agaricStalk", 0x9E9488, 0xC4B8AA, 0xE0D6C6, 0xF4ECDF, 0xFFFAF2),
            Mat.fur("agaricCap", 0x5A0C10, 0x861814, 0xB0221E, 0xD8302A, 0xF05A44),
            BebesV6.gem("agaricSpot", 0xA49A90, 0xCCC2B6, 0xE8E0D6, 0xFFF4E8, 0xFFFFFF),
            0x7A4226, 0x000000);   // no glow

    public static final Coat GROTTE = new Coat(
            Mat.fur("caveStalk", 0x7A968A, 0xA2C0B0, 0xC0DCCC, 0xD8F0E0, 0xF0FFF6),
            Mat.fur("caveCap", 0x0C3640, 0x14525E, 0x1E6E7C, 0x2A8A9A, 0x46A8B6),
            BebesV6.gem("caveSpot", 0x2AA898, 0x4ACEB8, 0x6AEED6, 0x8AFFE8, 0xDCFFF8),
            0x28B8AA, 0x60FFE0);

    public static final java.util.Map<String, Coat> COATS = java.util.Map.of(
            "bebe_spore", LUMINEUX, "bebe_spore_amanite", AMANITE, "bebe_spore_lumineux", GROTTE);

    /**
     * A known companion id always wins over the palette. A null id goes straight to the palette
     * path.
     */
    public static Coat coat(String companionId, int[] pal) {
        Coat c = companionId == null ? null : COATS.get(companionId);
        if (c != null) return c;
        // A look-tint: the palette is [stalk, cap, spot, iris, glow?]; derive a full coat from it.
        if (pal != null && pal.length >= 4) {
            // Four entries are enough; a missing fifth entry gives glow 0. For example, a 4-entry
            // palette yields a coat with no glowing spots.
            return new Coat(
                    BebesV6.derived("stalk", Mat.Kind.FUR, pal, 0, 0xEDE2D2),
                    BebesV6.derived("cap", Mat.Kind.FUR, pal, 1, 0x8A3AB8),
                    BebesV6.derived("spot", Mat.Kind.EYE, pal, 2, 0xF0C8FF),
                    BebesV6.pal(pal, 3, 0xA050E0),
                    BebesV6.pal(pal, 4, 0));
        }
        // Reached for an unknown or null id when the palette is null or has fewer than 4 entries.
        return LUMINEUX;
    }

    public BebeSporeV6() { super("bebe_spore");
        // Bigger strides than the bebes baseline, more waddle, tighter bounce.
        legSwing = 0.6f; armSwing = 0.6f; waddle = 0.14f; bobAmt = 0.5f;
        sitDrop = 2f;   // shallow sit
        joyArms = rad(110f); joyHop = 1.6f;
    }

    // Rig: the stalk carries the face, a skirt ring sits under the cap, and the cap is a stacked dome.
    private Part capP; private final Part[] puffs = new Part[4];
    private Cube stalk, skirt, rim, nub, fist, foot, puff; private Cube[] cap;

    @Override protected void define(CompanionModel m) {
        Part root = m.root();
        body = root.child("body", 0, 2, 0);
        chest = body.child("chest", 0, 0, 0);
        head = chest.child("head", 0, 0, 0);
        stalk = head.cube("stalk", -4, 0, -3.5f, 8, 6, 7);
        skirt = head.cube("skirt", -5, 5, -4.5f, 10, 1, 9);    // a ring under the cap
        capP = head.child("cap", 0, 6, 0);
        // The top face is hidden because the first dome layer sits directly on it.
        rim = capP.cube("rim", -6, 0, -5.5f, 12, 1, 11).hide(Face.TOP);
        // The cap is built from stacked dome layers above the rim.
        cap = dome(capP, "cap", -7, 1, -6.5f, 14, 13, new float[]{2, 2, 1, 1}, 0, 0.5f);
        for (int i = 0; i < puffs.length; i++) {
            puffs[i] = capP.child("puff" + i, 0, 7, 0f).hidden();
            // Only the first puff owns a cube; the other three share it. Painting and noCast on
            // puff therefore cover all four.
            if (i == 0) puff = puffs[i].cube("puff", -0.5f, -0.5f, -0.5f, 1, 1, 1);  // a tiny 1px puff
            else puffs[i].share(puff, -0.5f, -0.5f, -0.5f);                          // the others share it
        }
        noCast.add(puff);                                      // puffs cast no shadow
        // Eyes on the stalk trunk.
        eyeR = eye(head, "eyeR", -3, 5, 2, 2, 3.5f, -2, 3, -1, 0);
        eyeL = eye(head, "eyeL", 1, 5, 2, 2, 3.5f, 1, 3, 0, 1);
        armR = body.child("armR", -4, 4, 0.5f); nub = armR.cube("nub", -2, -2, -1, 2, 2, 2);
        foreR = armR.child("foreR", -1, -2, 0);
        fist = foreR.cube("fist", -1, -1, -1, 2, 1, 2);
        armL = body.child("armL", 4, 4, 0.5f); armL.mirror(nub, 0, -2, -1);
        foreL = armL.child("foreL", 1, -2, 0); foreL.mirror(fist, -1, -1, -1);
        legR = body.child("legR", -2, 0, 0.5f); footR = legR.child("footR", 0, 0, 0);
        foot = footR.cube("foot", -1, -2, -1.5f, 2, 2, 3);
        legL = body.child("legL", 2, 0, 0.5f); footL = legL.child("footL", 0, 0, 0);
        footL.mirror(foot, -1, -2, -1.5f);
        // Neck accessories: the shared gear kit and the scarf.
        Part neckP = head.child("neck", 0, 0, 0);
        gear(neckP, 4, 0.5f, -3.5f, 3.5f, 1, true);
        scarf(neckP, 4, 0, -3.5f, 3.5f);
    }

    @Override protected void paintCoat(Painter p, PixelPainter x, String companionId) {
        Coat c = coat(companionId, p.look.palette());
        final Mat sk = c.stalk; final Mat cp = c.cap;
        p.fill(stalk, t -> x.c(sk, t, t.face == Face.TOP ? -2 : 0));
        p.fill(skirt, t -> { x.jag(t, 1); return x.c(sk, t, t.face == Face.BOTTOM ? -1 : 1); });
        // The underside is a checkerboard of stalk tones 1 and 2.
        p.fill(rim, t -> t.face == Face.BOTTOM ? sk.tone((t.i + t.j) % 2 == 0 ? 1 : 2) : x.c(cp, t, -1));
        for (Cube k : cap) p.fill(k, t -> x.dome(cp, t, cap));
        // Spots stamped over the cap layers.
        Map<Character, Integer> sp = PixelPainter.pal('S', c.spot.tone(3), 's', c.spot.tone(2),
                'H', c.spot.tone(4));                            // spot, shade and glint tones
        // TOP stamps: face-pixel coords (i,j)
        x.stamp(cap[3], Face.TOP, 0, 0, new String[]{
                "........", ".HS.....", ".SS..S..", ".....HS.", "......S.", "...S....", "........"}, sp);
        x.stamp(cap[2], Face.TOP, 0, 0, new String[]{
                "S.........", "..........", "..........", ".........S", "..........", "..........",
                "..........", ".........S", "S........."}, sp);
        x.stamp(cap[1], Face.TOP, 0, 0, new String[]{
                "..S.....S...", "S...........", "..........S."}, sp);
        // Side stamps around the lowest cap layer.
        String[] flank = new String[]{".SS....SS.....", "..s.......s..."};
        for (Face f : new Face[]{Face.FRONT, Face.BACK}) x.stamp(cap[0], f, 0, 0, flank, sp);
        for (Face f : new Face[]{Face.LEFT, Face.RIGHT}) x.stamp(cap[0], f, 0, 0, new String[]{
                "..SS....SS...", "...s.....s..."}, sp);
        x.stamp(cap[1], Face.FRONT, 0, 0, new String[]{"....S.....S.", "............"}, sp);
        // This must run after the spot stamps, because glowSpots finds spots by reading back
        // painted pixels. A glow of 0, as in AMANITE or a palette without a fifth entry, skips it.
        if (c.glow != 0) glowSpots(x, c);
        p.fill(puff, t -> { t.glow = c.glow; t.glowA = 0.8f;
            return c.spot.tone(t.face == Face.TOP ? 4 : 3); });
        p.fill(nub, t -> x.c(sk, t, 0)); p.fill(fist, t -> x.c(sk, t, 0));
        p.fill(foot, t -> x.c(sk, t, t.face == Face.TOP ? 0 : -1));
        // A small mouth on the stalk front, then the eyes and lids.
        Map<Character, Integer> pal = PixelPainter.pal('M', 0x3A2424, 'm', sk.tone(1));
        x.stamp(stalk, Face.FRONT, 0, 0, new String[]{
                "........","........","........","...mm...","...MM...","........"}, pal);
        BebesV6.eyes(x, stalk, Face.FRONT, 1, 5, 1, c.iris);
        BebesV6.lids(p, x, sk, c.iris, eyeR, eyeL);
    }

    /** Makes the already painted spot pixels on the cap glow in the coat's glow color. */
    private void glowSpots(PixelPainter x, Coat c) {
        Painter pp = x.p;
        for (Cube k : cap) for (Face f : Face.values()) {
            if (!k.hasFace(f) || k.shared()) continue;
            int w = k.texW(f), h = k.texH(f), u0 = k.atlasU(f), v0 = k.atlasV(f);
            for (int j = 0; j < h; j++) for (int i = 0; i < w; i++) {
                // Alpha is masked off so only the RGB can match the exact spot tones the stamps
                // wrote; any other pixel on the cap gets no glow.
                int rgb = pp.argb[(v0 + j) * pp.width + u0 + i] & 0xFFFFFF;
                if (rgb == c.spot.tone(3) || rgb == c.spot.tone(4)) x.glow(k, f, i, j, c.glow, 0.75f);
                else if (rgb == c.spot.tone(2)) x.glow(k, f, i, j, c.glow, 0.40f);
            }
        }
    }

    @Override public int fireflyColor(String companionId) {
        Coat c = companionId == null ? null : COATS.get(companionId);
        // This looks up COATS directly, not coat(), so a palette-derived coat never gets
        // fireflies. Only the coat mapped from "bebe_spore_lumineux" returns a color.
        return c == GROTTE ? c.glow : 0;
    }

    @Override protected void sleepLayer(Pose p, float w) {
        sitLayer(p, w);
        BebesV6.slumber(p, body, head, armR, armL, w);
    }

    @Override protected float extras(Pose p, AnimState s, Mix m, float jaw) {
        float t = s.time;
        // The yaw is clamped to ±1.2 and then scaled by 0.4, so the head turns at most 0.48. The
        // turn fades to nothing as sleep reaches 1.
        p.rotY(head, -Rigs.clamp(s.headYaw, -1.2f, 1.2f) * 0.4f * (1 - m.sleep));
        p.rotZ(capP, s.spring[0] * 0.25f + Rigs.sin(s.walkPhase) * 0.05f * m.walk);
        p.rotX(capP, s.spring[2] * 0.15f);
        // Joy squashes the dome on each landing; walking nods it to the beat.
        float joy = Math.max(m.happy, s.detail ? s.play(21) * m.stand : 0);
        if (joy > 0.001f) {
            // land is 1 for the whole half cycle where the sine is not positive. At joy 1, that
            // holds the dome at 1.05 wide and 0.93 tall.
            float land = 1 - Math.max(0, Rigs.sin(t * 0.32f));
            p.scale(capP, 1 + 0.05f * land * joy, 1 - 0.07f * land * joy, 1 + 0.05f * land * joy);
        }
        // Happiness: a fountain of spore-puffs from the cap, drifting up and out.
        boolean puffing = s.detail && joy > 0.25f;
        for (int i = 0; i < puffs.length; i++) {
            // The puffs are hidden in define and are only shown through this pose call.
            if (!puffing) continue;                       // the puffs stay hidden when calm
            // u loops over 0..1 and each puff is a quarter cycle apart, so the four are evenly
            // staggered. For example, at t=0, i=2 gives u=0.5, radius 4, height 4.5 and scale 1.1.
            float u = (t * 0.03f + i * 0.25f) % 1f, a = i * 1.7f + 0.6f;
            p.show(puffs[i], true);
            p.move(puffs[i], (float) Math.cos(a) * (2 + 4f * u), 1 + 7f * u, (float) Math.sin(a) * (2 + 4f * u));
            // The scale runs from 1.6 at the base down to 0.6 at the top of the loop.
            float k = 1.6f - u;                            // puffs shrink as they rise
            p.scale(puffs[i], k, k, k);
        }
        return jaw;
    }

    /**
     * The feet reach root 0, and the cap top sits at 2 + 6 + 1 + 6 = 15.
     */
    @Override public float height() { return 15; }
    /**
     * This is half the widest cap layer's 14 width.
     */
    @Override public float radius() { return 7; }
}

/*
 * Defines a baby rock golem companion as a biped model with three fixed coats, picked by companion
 * id, and a fallback coat built from a palette. define builds the part and cube tree and keeps the
 * cubes in fields. paintCoat later fills those same cubes texel by texel from the chosen coat, so
 * define must have run before it. extras swings the horn and adds a clapping joy pose on top of
 * the inherited biped motion. fireflyColor gives ember particles only to the lava coat.
 */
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
 * Bébé Golem (V6) — golem de roche à cornes de cristal. Déclinaison : Granit (défaut) /
 * Basalte (colonnes + lueur) / Lave (veines incandescentes, braises).
 */
public final class BebeGolemV6 extends BipedV6 {

    /** Déclinaison : matières, iris, colonnes, veines et lueur. */
    public record Coat(Mat stone, Mat cap, Mat crystal, int iris, boolean columns, boolean veins, int glow) {
    }

    /**
     * Granite has no columns and no veins, and its glow is 0, so its crystals and cracks use the
     * dim tone pair.
     */
    public static final Coat GRANIT = new Coat(
            Mat.hard("granite", 0x403838, 0x5E5654, 0x7C7470, 0x9A918A, 0xBAB2A8),
            Mat.fur("golemMoss", 0x1C3216, 0x2C4A1E, 0x406628, 0x5B8A36, 0x7EAA48),
            BebesV6.gem("golemAmber", 0x7A3410, 0xB45A1A, 0xE0842A, 0xFFA640, 0xFFDA8E),
            0xD88A26, false, false, 0);
    /**
     * Basalt turns on the side columns, and its nonzero glow switches crystals to the bright tone
     * pair.
     */
    public static final Coat BASALTE = new Coat(
            Mat.hard("basalt", 0x14141A, 0x22222A, 0x32323A, 0x45444C, 0x605E68),
            Mat.fur("basaltMoss", 0x182C16, 0x24421E, 0x345C2A, 0x4E7A3A, 0x6A9850),
            BebesV6.gem("basaltEmber", 0x8A3A0C, 0xC86014, 0xF08A2A, 0xFFC060, 0xFFE8A8),
            0xFF9A30, true, false, 0xFF7A20);
    /**
     * Lava is the only named coat with veins, and the only coat for which fireflyColor returns a
     * colour.
     */
    public static final Coat LAVE = new Coat(
            Mat.hard("obsidian", 0x0C0A10, 0x16121A, 0x201C26, 0x2E2A2E, 0x484050),
            Mat.fur("lavaCrust", 0x4A1A08, 0x7A2C0C, 0xA4400E, 0xC85A1A, 0xEE8A3A),
            BebesV6.gem("lavaGem", 0x9A4A0C, 0xD8781A, 0xF8A832, 0xFFD45A, 0xFFF2B0),
            0xFFC040, false, true, 0xFF6A12);

    /** id → déclinaison. Toute autre récolte → déclinaison dérivée de sa palette. */
    public static final Map<String, Coat> COATS = Map.of(
            "bebe_golem_granit", GRANIT, "bebe_golem_basalte", BASALTE, "bebe_golem_lave", LAVE);

    /** Déclinaison de la récolte ; sinon dérivée de la palette ; sinon {@link #GRANIT}. */
    public static Coat coat(String id, int[] pal) {
        // A null id skips the lookup, because Map.of maps throw on a null key in get.
        Coat c = id == null ? null : COATS.get(id);
        if (c != null) return c;
        // The derived coat reads palette slots 0 to 3, so shorter or missing palettes fall back to
        // granite.
        if (pal == null || pal.length < 4) return GRANIT;
        // A derived coat never gets columns or veins, and its glow is read from slot 4 with 0
        // passed as the default.
        return new Coat(BebesV6.derived("stone", Mat.Kind.HARD, pal, 0, 0x9A918A),
                BebesV6.derived("cap", Mat.Kind.FUR, pal, 1, 0x5B8A36),
                BebesV6.derived("crystal", Mat.Kind.EYE, pal, 2, 0xFFA640),
                BebesV6.pal(pal, 3, 0xD88A26), false, false, BebesV6.pal(pal, 4, 0));
    }

    // ============ PARTIES (cubes inspectables pour le pixel-peintre) =====================
    private Part horn;
    /**
     * These cubes are kept in fields because paintCoat fills them after define has built them.
     */
    private Cube neckC, torso, horn1, horn2, pad, upper, fistC, thigh, boot;
    private Cube[] skull;

    public BebeGolemV6() {
        super("bebe_golem");
        // These values tune the inherited biped walk, waddle and bob.
        legSwing = 0.55F; armSwing = 0.50F; waddle = 0.10F; bobAmt = 0.5F;
        sitDrop = 3.5F;   // abaissement en position assise
        // This is zero so the base pose adds no arm joy on top of the raised arms set in extras.
        joyArms = 0.0F;   // la joie des bras est gérée dans extras()
        armRest = rad(4);
    }

    @Override
    protected void define(CompanionModel m) {
        Part root = m.root();
        body = root.child("body", 0, 4, 0);
        chest = body.child("chest", 0, 0, 0);
        torso = chest.cube("torso", -4, 0, -3, 8, 6, 6);

        neck = body.child("neck", 0, 6, 0);
        neckC = neck.cube("neck", -3, 0, -2.5F, 6, 1, 5).hide(Face.TOP, Face.BOTTOM);
        // Atours greffés au cou : équipement + écharpe
        gear(neck, 3, 0, -2.5F, 2.5F, 1, true);
        scarf(neck, 4, 0, -3, 3);

        head = neck.child("head", 0, 1, 0.5F);
        // The dome returns its layers as an array: layer 0 is the rocky face, and layers 2 and up
        // are painted as the moss cap.
        skull = dome(head, "skull", -5, 0, -4, 10, 8, new float[]{5, 1, 1, 1}, 0, 0.5F);
        // The horn is its own Part so extras can rotate it as one piece.
        horn = head.child("horn", -1.5F, 7.5F, 0).rot(-12f, 30, 20).detail(0.5F);
        horn1 = horn.cube("horn1", -1, -0.5F, -1, 2, 3, 2).hide(Face.BOTTOM);
        // horn2 hangs under horn with an extra -40 Z tilt, so it follows every swing of the horn.
        horn2 = horn.child("horn2", 1, 0, 0.5F).rot(0, 0, -40f).cube("horn2", 0, -0.5F, -0.5F, 1, 2, 1).hide(Face.BOTTOM);
        eyeR = eye(head, "eyeR", -3, 3, 2, 2, 4, -2, 1, -1, 0);
        eyeL = eye(head, "eyeL", 1, 3, 2, 2, 4, 1, 1, 0, 1);

        armR = body.child("armR", -4, 5, 0);
        pad = armR.cube("pad", -3, -2, -1.5F, 3, 3, 3);
        upper = armR.cube("upper", -2.5F, -4, -1, 2, 2, 2).hide(Face.TOP);
        foreR = armR.child("foreR", -1.5F, -4, 0);
        fistC = foreR.cube("fist", -2, -4, -2, 4, 4, 4);
        // The left arm mirrors the right arm's pad, upper and fist cubes, with the mirrored
        // offsets given explicitly.
        armL = body.child("armL", 4, 5, 0); armL.mirror(pad, 0, -2, -1.5F); armL.mirror(upper, 0.5F, -4, -1);
        foreL = armL.child("foreL", 1.5F, -4, 0); foreL.mirror(fistC, -2, -4, -2);

        // Jambes : hanche = articulation, pied = enfant
        legR = body.child("legR", -2, 0, 0);
        thigh = legR.cube("thigh", -1.5F, -2, -1.5F, 3, 2, 3).hide(Face.TOP);
        footR = legR.child("footR", 0, -2, 0);
        boot = footR.cube("boot", -1.5F, -2, -2, 3, 2, 4);
        // The left leg and foot mirror the right leg's thigh and boot in the same way.
        legL = body.child("legL", 2, 0, 0); legL.mirror(thigh, -1.5F, -2, -1.5F);
        footL = legL.child("footL", 0, -2, 0); footL.mirror(boot, -1.5F, -2, -2);
    }

    // ============ PEAUX PIXEL-PAINTÉES ==============================================================

    /** Roche : moucheture, flancs en colonnes si la déclinaison en a, ton fixe dessous. */
    private static int stone(PixelPainter x, Coat c, Texel t, int shift) {
        int idx = x.index(c.stone, t, shift);
        // Bottom faces use tone 1 whatever the shift, which keeps the underside flat.
        if (t.face == Face.BOTTOM) idx = 1;
        // This draws the columns: on side faces every third texel column is one tone darker,
        // clamped at 0. The face ordinal is added so faces do not line up. For example, i=2 on
        // face ordinal 1 gives floorMod(3,3)=0, so that column is darkened.
        if (c.columns && t.side() && Math.floorMod(t.i + t.face.ordinal(), 3) == 0) return c.stone.tone(Math.max(0, idx - 1));
        return BebesV6.speckle(c.stone, t, idx, 0x601);
    }

    @Override
    protected void paintCoat(Painter p, PixelPainter x, String companionId) {
        Coat c = coat(companionId, p.look.palette());
        Mat st = c.stone;
        // Glowing coats use tones 4 and 2 for the crack core and rim, and the others use 2 and 0.
        // Granite, for example, gets core tone 2 and rim tone 0.
        int core = c.crystal.tone(c.glow != 0 ? 4 : 2), rim = c.crystal.tone(c.glow != 0 ? 2 : 0);

        p.fill(torso, t -> stone(x, c, t, 0));
        BebesV6.cracks(x, torso, Face.FRONT, 2, 1, new String[]{"..+.", ".##.", "..#+", ".#..", "...."}, core, rim, c.glow);

        p.fill(neckC, t -> x.c(st, t, -2));

        // crâne : dôme de mousse au-dessus, flancs mêlés de mousse, roche ailleurs
        for (int k = 0; k < skull.length; k++) {
            // This copy is needed because the lambda can only capture an effectively final value.
            final int kk = k;
            p.fill(skull[k], t -> {
                // The whole upper dome and the top of layer 1 are shaded as one moss cap across
                // all skull layers.
                if (kk >= 2 || (kk == 1 && t.face == Face.TOP)) return x.dome(c.cap, t, skull);
                // On the sides of layer 1, two texel columns out of three are moss. With i=0 on
                // face ordinal 3, (0+3)%3=0 gives stone, while i=1 gives 8%3=2, which is moss.
                if (kk == 1 && t.side() && (t.i * 5 + t.face.ordinal()) % 3 != 0) return x.c(c.cap, t, -1);
                if (kk == 0 && t.face == Face.TOP) return x.c(c.cap, t, -1);
                return stone(x, c, t, kk);
            });
        }

        // cornes de cristal
        p.fill(horn1, t -> BebesV6.gem(x, c.crystal, t, c.glow, 0.85F));
        p.fill(horn2, t -> BebesV6.gem(x, c.crystal, t, c.glow, 0.85F));

        // sourcils + bouche, yeux et paupières
        java.util.Map<Character, Integer> P = PixelPainter.pal('B', st.tone(1), 'b', st.tone(2), 'M', st.tone(0), 'T', st.tone(4));
        // The brows and mouth are stamped over the stone fill, so they must come after the skull
        // loop.
        x.stamp(skull[0], Face.FRONT, 0, 0, new String[]{"..........", ".bBB..BBb.", "..........", "..........", "...MTMM..."}, P);
        BebesV6.eyes(x, skull[0], Face.FRONT, 2, 6, 2, c.iris);
        BebesV6.lids(p, x, st, c.iris, eyeR, eyeL);

        // épaulettes moussues + poings
        p.fill(pad, t -> (t.face == Face.TOP || (t.side() && t.j == 0 && (t.i & 1) == 0)) ? BebesV6.moss(x, c.cap, t, 0) : stone(x, c, t, 0));
        p.fill(upper, t -> stone(x, c, t, -1));
        p.fill(fistC, t -> stone(x, c, t, 0));
        x.stamp(fistC, Face.FRONT, 0, 0, new String[]{".d.d", "....", "....", "dddd"}, PixelPainter.pal('d', st.tone(1)));

        p.fill(thigh, t -> stone(x, c, t, -1));
        // The boot's top keeps shift 0, and its other faces are shaded one step down.
        p.fill(boot, t -> stone(x, c, t, t.face == Face.TOP ? 0 : -1));
        x.stamp(boot, Face.FRONT, 0, 0, new String[]{".d.", "..."}, PixelPainter.pal('d', st.tone(1)));

        // Only coats with veins get glowing cracks on the skull sides and back, the torso back and
        // the fist.
        if (c.veins) {
            String[] vein = {"..#.....", "..+#..#.", "....#+..", "...#....", "..+....."};
            BebesV6.cracks(x, skull[0], Face.LEFT, 0, 0, vein, core, rim, c.glow);
            BebesV6.cracks(x, skull[0], Face.RIGHT, 0, 0, vein, core, rim, c.glow);
            BebesV6.cracks(x, skull[0], Face.BACK, 0, 0, new String[]{"...#......", "...+#..#..", ".....#+...", "....#.....", ".........."}, core, rim, c.glow);
            BebesV6.cracks(x, torso, Face.BACK, 0, 0, new String[]{"..#.....", "...#..#.", "..+#.#..", "....#...", "........", "........"}, core, rim, c.glow);
            BebesV6.cracks(x, fistC, Face.FRONT, 0, 1, new String[]{".#..", "..#+"}, core, rim, c.glow);
        }
    }

    // ============ FX · braises ===================================

    @Override
    public int fireflyColor(String companionId) {
        // This is an exact id lookup with no palette fallback, so derived coats get 0.
        Coat c = companionId == null ? null : COATS.get(companionId);
        return c == LAVE ? c.glow : 0;   // braises à la lave, pas de lucioles sur les autres
    }

    // ============ IDLE · corne + joie ====================================================================

    @Override
    protected float extras(Pose p, AnimState s, Mix m, float jaw) {
        float t = s.time;
        // la corne oscille lentement et rebondit avec le ressort
        p.rotZ(horn, Rigs.sin(t * 0.09F) * 0.05F + s.spring[0] * 0.2F);
        // JOIE : bras levés qui applaudissent, la tête suit
        float joy = Math.max(m.happy, s.detail ? s.play(21) * m.stand : 0f);
        // The threshold skips the pose when joy is negligible.
        if (joy > 0.001F) {
            // c swings from 0 to 1, so the clapping yaw runs from 0.12 to 0.54 times joy. At joy 1
            // and c 1, each arm turns 0.54 rad, in opposite directions.
            float c = 0.5f + 0.5f * Rigs.sin(t * 0.9F);
            p.rotX(armR, -1.25f * joy).rotX(armL, -1.25f * joy);
            p.rotY(armR, (0.12f + 0.42f * c) * joy).rotY(armL, -(0.12f + 0.42f * c) * joy);
            p.rotX(foreR, -0.35f * joy).rotX(foreL, -0.35f * joy);
            p.rotX(head, -0.08f * c * joy);
        }
        // jaw is passed through unchanged.
        return jaw;
    }

    /**
     * These return fixed sizes for this species.
     */
    @Override public float height() { return 16F; }
    @Override public float radius() { return 5.5F; }
}

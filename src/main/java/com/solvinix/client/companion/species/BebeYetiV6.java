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
 * Bébé Yeti — a wee snow-beast with a pair of small icy horns. The base yeti
 * is snow-white fur with ice-blue horns; {@link #CENDRE} is an ashen fur with
 * pale ice horns; {@link #AURORE} is an aurora fur with glowing horns that
 * also tint the firefly.
 */
public final class BebeYetiV6 extends BipedV6 {
    /** One bébé yeti's look: fur, skin, horn material, iris colour and horn glow. */
    public record Coat(Mat fur, Mat skin, Mat horn, int iris, int glow) {}

    public static final Coat NEIGE = new Coat(
            Mat.fur("yetiFur", 0xA4AABE, 0xC6CCD8, 0xE0E6EE, 0xEEF4FA, 0xFFFFFF),
            Mat.fur("yetiSkin", 0x283C5C, 0x3C567E, 0x54729C, 0x6E92BC, 0x90B2D6),
            BebesV6.gem("yetiIce", 0x3A74A4, 0x5A9AC6, 0x82C0E6, 0xA8E4FF, 0xE4FAFF),
            0x2E90D8, 0);

    public static final Coat CENDRE = new Coat(
            Mat.fur("ashFur", 0x444A58, 0x5E6678, 0x7C8696, 0x9AA4B4, 0xBAC2CE),
            Mat.fur("slateSkin", 0x181F32, 0x242C44, 0x34405C, 0x4A5A78, 0x667896),
            BebesV6.gem("paleIce", 0x5A7894, 0x7E9CB8, 0xA4C4DC, 0xC8E8FF, 0xF0FAFF),
            0xF0A030, 0);

    /** Aurora coat: the only one whose horns glow. */
    public static final Coat AURORE = new Coat(
            Mat.fur("auroraFur", 0xA8ACC4, 0xCACEDE, 0xE4E8F4, 0xF4F8FF, 0xFFFFFF),
            Mat.fur("indigoSkin", 0x201840, 0x2E245C, 0x42347A, 0x5A4A9A, 0x7A6ABA),
            BebesV6.gem("auroraIce", 0x1E7A6A, 0x2EA88A, 0x4AD4A8, 0x7AFFC8, 0xD4FFF0),
            0x3ADCA0, 0x5CFFB0);

    public static final Map<String, Coat> COATS = Map.of(
            "bebe_yeti", NEIGE,
            "bebe_yeti_cendre", CENDRE,
            "bebe_yeti_aurore", AURORE);

    /** Built-in coat by id, else derive from the palette, else the base coat. */
    public static Coat coat(String id, int[] pal) {
        // A null id skips the lookup, since a Map.of map throws NullPointerException on get(null).
        Coat c = id == null ? null : COATS.get(id);
        if (c != null) return c;
        // A palette needs slots 0 to 3 (fur, skin, horn, iris) to make its own coat. Slot 4, the
        // glow, is optional. Any slot that is zero falls back to this yeti's base tone for it.
        if (pal == null || pal.length < 4) return NEIGE;
        return new Coat(
                BebesV6.derived("fur", Mat.Kind.FUR, pal, 0, 0xEEF4FA),
                BebesV6.derived("skin", Mat.Kind.FUR, pal, 1, 0x6E92BC),
                BebesV6.derived("horn", Mat.Kind.EYE, pal, 2, 0xA8E4FF),
                BebesV6.pal(pal, 3, 0x2E90D8),
                BebesV6.pal(pal, 4, 0));
    }

    public BebeYetiV6() {
        super("bebe_yeti");
        legSwing = 0.6f;
        armSwing = 0.7f;
        waddle = 0.14f;
        bobAmt = 0.6f;
        sitDrop = 2f;
        joyArms = 0f;   // arms go up for him in extras below
        armRest = rad(8f);
    }

    private Part hornR, hornL;
    private Cube belly, neckC, muzzle, ruff, tuft, shaft, curl, arm, fore, paw, foot, sole;
    private Cube[] skull;

    @Override protected void define(CompanionModel m) {
        Part root = m.root();
        body = root.child("body", 0, 2, 0);
        chest = body.child("chest", 0, 0, 0);
        belly = chest.cube("belly", -4, 0, -3, 8, 5, 6);

        neck = body.child("neck", 0, 5, 0);
        neckC = neck.cube("neck", -3, 0, -2.5f, 6, 1, 5).hide(Face.TOP, Face.BOTTOM);
        gear(neck, 3, 0, -2.5f, 2.5f, 1, true);
        scarf(neck, 4, 0, -3, 3);

        head = neck.child("head", 0, 1, 0.5f);
        // Soft egg skull: flat back, round front, curved on top.
        skull = dome(head, "skull", -5, 0, -4.5f, 10, 9,
                new float[]{6, 1, 1, 1}, 0, -0.5f);
        ruff = head.cube("ruff", -5, 0, 4.5f, 10, 6, 1);
        noCast.add(ruff);
        muzzle = head.cube("muzzle", -1.5f, 1, 4.5f, 3, 2, 1).hide(Face.BACK);
        tuft = head.cube("tuft", -1.5f, 9, -2, 3, 2, 3).hide(Face.BOTTOM);

        // A pair of small horns on top of the head, tilted and curling outward.
        hornR = head.child("hornR", -3, 8, -1).rot(0, 0, 18).detail(0.5f);
        shaft = hornR.cube("shaft", -0.5f, 0, -0.5f, 1, 2, 1).hide(Face.BOTTOM);
        // The curl hinges on top of the 2-tall shaft and adds 70° about Z on top of the horn's
        // 18°, so the tip bends outward.
        curl = hornR.child("curlR", 0, 2, 0).rot(0, 0, 70).cube("curl", -0.5f, 0, -0.5f, 1, 1, 1).hide(Face.BOTTOM);
        hornL = head.child("hornL", 3, 8, -1).rot(0, 0, -18).detail(0.5f);
        hornL.mirror(shaft, -0.5f, 0, -0.5f);
        // The left horn reuses the right horn's cubes with the angles negated, so both horns stay
        // symmetric when either is edited.
        hornL.child("curlL", 0, 2, 0).rot(0, 0, -70).mirror(curl, -0.5f, 0, -0.5f);

        eyeR = eye(head, "eyeR", -3, 5, 2, 2, 4.5f, -2, 3, -1, 0);
        eyeL = eye(head, "eyeL", 1, 5, 2, 2, 4.5f, 1, 3, 0, 1);

        armR = body.child("armR", -4, 4.5f, 0);
        arm = armR.cube("arm", -3, -3, -1.5f, 3, 4, 3);
        foreR = armR.child("foreR", -1.5f, -3, 0);
        fore = foreR.cube("fore", -1.5f, -2, -1.5f, 3, 2, 3).hide(Face.TOP);
        paw = foreR.cube("paw", -1, -3, -1, 2, 1, 2);
        armL = body.child("armL", 4, 4.5f, 0);
        armL.mirror(arm, 0, -3, -1.5f);
        foreL = armL.child("foreL", 1.5f, -3, 0);
        foreL.mirror(fore, -1.5f, -2, -1.5f);
        foreL.mirror(paw, -1, -3, -1);

        legR = body.child("legR", -2, 0, 0.5f);
        footR = legR.child("footR", 0, 0, 0);
        foot = footR.cube("foot", -1.5f, -2, -2, 3, 2, 4);
        sole = footR.cube("sole", -1, -2, 2, 2, 1, 1).hide(Face.BACK);
        legL = body.child("legL", 2, 0, 0.5f);
        footL = legL.child("footL", 0, 0, 0);
        footL.mirror(foot, -1.5f, -2, -2);
        footL.mirror(sole, -1, -2, 2);
    }

    @Override protected void paintCoat(Painter p, PixelPainter x, String companionId) {
        Coat c = coat(companionId, p.look.palette());
        Mat fur = c.fur, sk = c.skin;
        // Egg body — fluffy round edges around the belly and arms.
        p.fill(belly, t -> x.c(fur, t, fringe(t)));
        p.fill(neckC, t -> x.c(fur, t, -2));
        // Slot 0 is skipped here. It is filled further down and then gets the mouth and eye stamps
        // on its front face.
        for (int k = 1; k < skull.length; k++)
            p.fill(skull[k], t -> x.dome(fur, t, skull));
        p.fill(ruff, t -> {
            // The mask rows match the ruff's 10×6 face.
            x.keepXY(t, PixelPainter.mask("##########", "##______##", "#________#",
                    "#________#", "#________#", "##______##"));
            x.jag(t, 1);
            return x.c(fur, t, t.face == Face.FRONT ? 1 : 0);
        });
        p.fill(muzzle, t -> x.c(sk, t, t.face == Face.TOP ? 1 : 0));
        // The nose lands in the middle column of the 3-wide muzzle front.
        x.stamp(muzzle, Face.FRONT, 0, 0, new String[]{".N.", "..."},
                PixelPainter.pal('N', Mat.NOSE.tone(2)));
        p.fill(tuft, t -> { x.keepXY(t, PixelPainter.mask("_#_", "###")); return x.c(fur, t, 1); });
        // The crystalline horns.
        p.fill(shaft, t -> BebesV6.gem(x, c.horn, t, c.glow, 0.8f));
        p.fill(curl, t -> BebesV6.gem(x, c.horn, t, c.glow, 0.9f));

        p.fill(arm, t -> x.c(fur, t, fringe(t)));
        p.fill(fore, t -> x.c(fur, t, fringe(t) - 1));
        p.fill(paw, t -> x.c(sk, t, t.face == Face.BOTTOM ? -1 : 0));
        p.fill(foot, t -> x.c(fur, t, t.face == Face.TOP ? 0 : -1));
        p.fill(sole, t -> x.c(sk, t));
        p.fill(skull[0], t -> {
            // The skin patch covers columns 1 to 8 and rows from 1 up. Column 0, column 9 and row
            // 0 stay fur.
            if (t.face == Face.FRONT && t.i >= 1 && t.i <= 8 && t.j >= 1)
                return x.c(sk, t, 1);
            return x.dome(fur, t, skull);
        });
        // The two mouth texels start at column 4, centring them on the 10-wide face.
        x.stamp(skull[0], Face.FRONT, 0, 5, new String[]{"....MM...."},
                PixelPainter.pal('M', 0x1A1624));
        // The eyes sit at columns 2–3 and 6–7, symmetric about the face centre.
        BebesV6.eyes(x, skull[0], Face.FRONT, 2, 6, 1, c.iris);
        BebesV6.lids(p, x, sk, c.iris, eyeR, eyeL);
    }

    /** Fur fringe: every other texel of a side face's bottom row is one tone darker. */
    private static int fringe(Texel t) {
        return (t.side() && t.j == (int) Math.ceil(t.fh - 0.001f) - 1 && (t.i & 1) == 0) ? -1 : 0;
    }

    /** Only the Aurore coat colours the firefly, with its horn glow. */
    @Override public int fireflyColor(String companionId) {
        Coat c = companionId == null ? null : COATS.get(companionId);
        // Null, unknown and palette-derived ids give 0 even when their glow slot is set. Only the
        // Aurore coat returns a colour.
        return c == AURORE ? c.glow : 0;
    }

    /** The bébé's polish: the horns ride the spring, and joy (or a play action)
     *  lifts the arms, tilts the head and puffs the chest. */
    @Override protected float extras(Pose p, AnimState s, Mix m, float jaw) {
        float t = s.time;
        // Both horns get the same Z delta, so they sway together rather than spreading apart.
        p.rotZ(hornR, s.spring[0] * 0.1f).rotZ(hornL, s.spring[0] * 0.1f);
        // Play action 21 only counts in detail mode and is weighted by standing, so a seated bébé
        // shows only its happy mood.
        float joy = Math.max(m.happy, s.detail ? s.play(21) * m.stand : 0f);
        if (joy > 0.001f) {
            // r and l are the positive and negative halves of a, so the arms lift in turn. At a =
            // 0.6 and joy 1, the right arm's X turn is -1.3 and the left arm's is -1.0.
            float a = Rigs.sin(t * 0.7f), r = Math.max(0, a), l = Math.max(0, -a);
            p.rotX(armR, (-1.0f - 0.5f * r) * joy).rotY(armR, 0.5f * joy).rotX(foreR, (-1.1f + 0.4f * r) * joy);
            p.rotX(armL, (-1.0f - 0.5f * l) * joy).rotY(armL, -0.5f * joy).rotX(foreL, (-1.1f + 0.4f * l) * joy);
            p.rotX(head, -0.10f * joy).rotZ(head, a * 0.06f * joy);
            // The puff follows |a|, so it pulses twice per sine cycle. At joy 1 it peaks at 1.03
            // in X and 1.04 in Z.
            p.scale(chest, 1f + 0.03f * Math.abs(a) * joy, 1f, 1f + 0.04f * Math.abs(a) * joy);
        }
        return jaw;
    }

    @Override public float height() { return 17f; }
    @Override public float radius() { return 5.5f; }
}

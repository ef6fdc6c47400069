/*
 * Builds and paints a small tree-like biped companion. define hangs a trunk cube on the head part,
 * then attaches the heart, canopy lobes, twigs, vines, eyes and neck gear to it; the arms and legs
 * hang from body. paintCoat picks a Coat from the companion id or palette and fills each cube
 * stored as a field during define, so it depends on define having set them. extras runs each pose
 * to sway the canopy, beat the heart and bounce with joy, while sleepLayer and fireflyColor add a
 * slumber pose and fireflies for the maudit coat only.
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
 * V6 — MINI CŒUR DES FORÊTS. Upright bark trunk with a glowing heart, a leafy canopy with twigs
 * and dangling vines. Two coats share the model: {@link #COEUR} and {@link #MAUDIT}, the latter
 * flagged {@code aurora} so its canopy carries glowing colour bands.
 */
public final class MiniCoeurForetV6 extends BipedV6 {

    /**
     * The heart tones and glow drive the heart window and heart cube, iris feeds the eye painting,
     * and aurora switches on the glowing bands in canopy().
     */
    public record Coat(Mat bark, Mat leaves, Mat heart, int iris, boolean aurora, int glow) {}

    public static final Coat COEUR = new Coat(
            Mat.hard("heartBark", 0x1C120C, 0x2C2016, 0x3C2C20, 0x4E3C2C, 0x685240),
            Mat.fur("heartCanopy", 0x0C2010, 0x143016, 0x1E441C, 0x2C5A22, 0x407432),
            BebesV6.gem("violetHeart", 0x461268, 0x66209A, 0x8634C4, 0xA448E8, 0xD49CFF),
            0xB060F0, false, 0xC060FF);
    public static final Coat MAUDIT = new Coat(
            Mat.hard("cursedBark", 0x08050C, 0x100A16, 0x180E20, 0x24142E, 0x382444),
            Mat.fur("cursedCanopy", 0x120716, 0x1E0C26, 0x2A1236, 0x3A1A4A, 0x522A64),
            BebesV6.gem("magentaHeart", 0x660C3E, 0x96185C, 0xCA2C82, 0xFF50C0, 0xFFA4E8),
            0xF070D8, true, 0xFF40C0);
    /**
     * Keys are companion ids; any id missing here falls through to palette derivation in coat(),
     * and fireflyColor returns 0 for it.
     */
    public static final Map<String, Coat> COATS = Map.of("mini_coeur_foret", COEUR, "mini_coeur_foret_maudit", MAUDIT);

    /** Glow colours of the aurora bands washed over the canopy. */
    private static final int[] AURORA = {0xFF6AD0, 0xB060FF, 0x40E0C8};

    /**
     * can holds the canopy lobes returned by dome; canopy() checks its first entry and passes the
     * whole array for dome shading.
     */
    private Part canopy, heart, twigR, twigL; private Cube trunk, flank, heartC, twig, branch, vineC, vleaf, arm, fore, fing, foot; private Cube[] can;

    /** Coat for a known id; otherwise one derived from a palette of at least four swatches
     *  (the fifth, if present, is the glow), falling back to COEUR. */
    public static Coat coat(String id, int[] pal) {
        // A known id wins over any palette, so "mini_coeur_foret_maudit" always yields MAUDIT; an
        // unknown id with a three-entry palette yields COEUR.
        Coat c = id == null ? null : COATS.get(id);
        if (c != null) return c;
        if (pal == null || pal.length < 4) return COEUR;
        int glow = BebesV6.pal(pal, 4, 0x000000);
        // Swatches 0 to 3 become bark, leaves, heart and iris; derived coats never set aurora.
        return new Coat(BebesV6.derived("bark", Mat.Kind.HARD, pal, 0, 0x4E3C2C),
                BebesV6.derived("leaves", Mat.Kind.FUR, pal, 1, 0x2C5A22),
                BebesV6.derived("heart", Mat.Kind.EYE, pal, 2, 0xA448E8),
                BebesV6.pal(pal, 3, 0xB060F0), false, glow);
    }

    public MiniCoeurForetV6() {
        super("mini_coeur_foret");
        legSwing = 0.55f; armSwing = 0.8f; waddle = 0.10f; bobAmt = 0.5f; sitDrop = 2.0f; joyArms = rad(110);
    }

    @Override
    protected void define(CompanionModel m) {
        Part root = m.root();
        // Raised by 2 so the foot cubes, which span y -2 to 0 under legs at body height, rest
        // between root y 0 and 2.
        body = root.child("body", 0, 2, 0);
        chest = body.child("chest", 0, 0, 0);
        head = chest.child("head", 0, 0, 0);
        // Parenting the trunk to head means head yaw in extras turns the trunk together with the
        // heart, canopy and eyes.
        trunk = head.cube("trunk", -5, 0, -3.5f, 10, 9, 7);
        // A one-wide strip along the trunk side with one face hidden; the mirror places a copy at
        // x 5 on the opposite side.
        flank = head.cube("flank", -6, 0, -2.5f, 1, 9, 5).hide(Face.LEFT);
        head.mirror(flank, 5, 0, -2.5f);
        // heart
        heart = head.child("heart", 0, 3, 3.5f);
        heartC = heart.cube("heart", -2.5f, -2, 0, 5, 4, 1);
        // canopy + twigs + vines
        canopy = head.child("canopy", 0, 9, 0);
        can = dome(canopy, "can", -8, 0, -6, 16, 12, new float[]{2, 2, 1, 1}, 0, 0.5f);
        twigR = canopy.child("twigR", -2, 5, -0.5f).rot(-6, 0, 28).detail(0.5f);
        twig = twigR.cube("twig", -0.5f, 0, -0.5f, 1, 4, 1).hide(Face.BOTTOM);
        branch = twigR.child("branchR", 0, 2, 0).rot(0, 0, -50).cube("branch", -0.5f, 0, -0.5f, 1, 2, 1).hide(Face.BOTTOM);
        twigL = canopy.child("twigL", 2, 5, -0.5f).rot(-6, 0, -28).detail(0.5f);
        twigL.mirror(twig, -0.5f, 0, -0.5f);
        twigL.child("branchL", 0, 2, 0).rot(0, 0, 50).mirror(branch, -0.5f, 0, -0.5f);
        danglers = new Part[2];
        // The two vines hang from opposite corners at different depths (z 3.5 and -2.5), so they
        // are not a front-back mirror pair.
        danglers[0] = canopy.child("vineR", -6.5f, 0, 3.5f);
        vineC = danglers[0].cube("vine", -0.5f, -5, -0.5f, 1, 5, 1).hide(Face.TOP);
        vleaf = danglers[0].cube("vleaf", -1.5f, -4, 0.6f, 2, 2, 0);
        danglers[1] = canopy.child("vineL", 6.5f, 0, -2.5f);
        danglers[1].mirror(vineC, -0.5f, -5, -0.5f);
        danglers[1].mirror(vleaf, -0.5f, -4, 0.6f);
        // eyes
        eyeR = eye(head, "eyeR", -3, 8, 2, 2, 3.5f, -2, 6, -1, 0);
        eyeL = eye(head, "eyeL", 1, 8, 2, 2, 3.5f, 1, 6, 0, 1);
        // arms
        armR = body.child("armR", -6, 6, 0);
        arm = armR.cube("arm", -1, -3, -0.5f, 1, 3, 1);
        foreR = armR.child("foreR", -0.5f, -3, 0).rot(0, 0, 12);
        fore = foreR.cube("fore", -0.5f, -3, -0.5f, 1, 3, 1).hide(Face.TOP);
        fing = foreR.child("fingR", 0, -3, 0).rot(0, 0, 180).cube("fing", -1, 0, 0, 2, 2, 0);
        armL = body.child("armL", 6, 6, 0);
        armL.mirror(arm, 0, -3, -0.5f);
        foreL = armL.child("foreL", 0.5f, -3, 0).rot(0, 0, -12);
        foreL.mirror(fore, -0.5f, -3, -0.5f);
        foreL.child("fingL", 0, -3, 0).rot(0, 0, 180).mirror(fing, -1, 0, 0);
        // legs
        legR = body.child("legR", -2.5f, 0, 0.5f);
        footR = legR.child("footR", 0, 0, 0);
        foot = footR.cube("foot", -2, -2, -2, 4, 2, 5);
        legL = body.child("legL", 2.5f, 0, 0.5f);
        footL = legL.child("footL", 0, 0, 0);
        footL.mirror(foot, -2, -2, -2);
        // neck gear and scarf
        Part neckP = head.child("neck", 0, 0, 0);
        gear(neckP, 6, -0.5f, -3.5f, 3.5f, 1, true);
        medalAnchor = -1;
        scarf(neckP, 6, 0, -3.5f, 3.5f);
    }

    @Override
    protected void paintCoat(Painter p, PixelPainter x, String companionId) {
        Coat c = coat(companionId, p.look.palette());
        Mat barkMat = c.bark;
        p.fill(trunk, t -> {
            // The heart window covers j 4 to 8 and i 2 to 7 on the trunk front: a border ring in
            // bark tone 4 around a glowing heart-tone-0 core.
            if (t.face == Face.FRONT && t.j >= 4 && t.j <= 8 && t.i >= 2 && t.i <= 7) {
                boolean edge = t.j == 4 || t.j == 8 || t.i == 2 || t.i == 7;
                if (edge) return barkMat.tone(4);
                t.glow = c.glow; t.glowA = 0.30f; return c.heart.tone(0);
            }
            return t.face == Face.TOP ? x.c(barkMat, t, -1) : bark(x, c, t, 0);
        });
        p.fill(flank, t -> bark(x, c, t, -1));
        p.fill(heartC, t -> {
            x.keepXY(t, PixelPainter.mask("##_##", "#####", "_###_", "__#__"));
            t.glow = c.glow; t.glowA = t.face == Face.FRONT ? 0.95f : 0.6f;
            // On the front face, the top row's first two columns get the brightest tone 4, rows
            // from 2 down get tone 2, and the rest tone 3; every other face uses tone 1.
            int idx = t.face == Face.FRONT ? (t.j == 0 && t.i < 2 ? 4 : t.j >= 2 ? 2 : 3) : 1;
            return c.heart.tone(idx);
        });
        for (Cube k : can) // canopy lobes
            p.fill(k, t -> canopy(x, c, t));
        // twigs
        p.fill(twig, t -> x.c(barkMat, t, 1));
        p.fill(branch, t -> x.c(barkMat, t, 1));
        // vines with leaves
        p.fill(vineC, t -> x.c(c.leaves, t, 1));
        p.fill(vleaf, t -> {
            x.keepXY(t, PixelPainter.mask("#_", "##"));
            return c.leaves.tone(t.face == Face.FRONT ? 4 : 3);
        });
        p.fill(arm, t -> x.c(barkMat, t, 0));
        p.fill(fore, t -> x.c(barkMat, t, 0));
        p.fill(fing, t -> { x.keepXY(t, PixelPainter.mask("#_", "_#")); return barkMat.tone(2); });
        p.fill(foot, t -> x.c(barkMat, t, t.face == Face.TOP ? -1 : -2));
        // dark toe marks on the feet and a bark stripe across the trunk front
        x.stamp(foot, Face.FRONT, 0, 0, new String[]{"....", "d.d."}, PixelPainter.pal('d', barkMat.tone(0)));
        Map<Character, Integer> pal = PixelPainter.pal('B', barkMat.tone(1), 'b', barkMat.tone(4));
        // The ten-character row matches the trunk's width of 10.
        x.stamp(trunk, Face.FRONT, 0, 0, new String[]{".bBBb.bBBb"}, pal);
        BebesV6.eyes(x, trunk, Face.FRONT, 2, 6, 1, c.iris);
        BebesV6.lids(p, x, barkMat, c.iris, eyeR, eyeL);
    }

    private static int bark(PixelPainter x, Coat c, Texel t, int shift) {
        // Bottom faces ignore shading and take tone 1. On side faces the grain darkens one step
        // wherever (2i + j/3) mod 3 is 0; for example i=0, j=0..2 and i=1, j=3..5 both hit 0.
        int idx = x.index(c.bark, t, shift);
        if (t.face == Face.BOTTOM) return c.bark.tone(1);
        if (t.side() && Math.floorMod(t.i * 2 + t.j / 3, 3) == 0) idx--; // vertical bark grain
        // The clamp keeps the index within the five tones when the shift plus the grain step falls
        // below 0.
        return c.bark.tone(Math.max(0, Math.min(4, idx)));
    }

    /** Canopy paint: dome shading, a jagged first lobe, and on aurora coats glowing diagonal
     *  bands on every face but the bottom. */
    private int canopy(PixelPainter x, Coat c, Texel t) {
        if (t.cube == can[0]) x.jag(t, 1);
        int col = x.dome(c.leaves, t, can);
        if (c.aurora && t.face != Face.BOTTOM) {
            // Stripes run diagonally across x and z, and across y as well on vertical faces. On
            // the top face at x=4, z=0, the band is floor(2)=2, so it glows in AURORA[2].
            int band = Math.floorMod((int) Math.floor(t.x * 0.5f + t.z * 0.35f + (t.face == Face.TOP ? 0f : t.y * 0.5f)), 7);
            // Of every seven bands, 0 and 2 glow everywhere and band 1 glows only on the top face,
            // giving three of seven glowing stripes on top and two of seven on the sides.
            if (band < 3 && (band != 1 || t.face == Face.TOP)) {
                t.glow = AURORA[band]; t.glowA = 0.45f;
                return Col.mix(col, AURORA[band], 0.42f);
            }
        }
        return col;
    }

    @Override public int fireflyColor(String companionId) {
        Coat c = companionId == null ? null : COATS.get(companionId);
        return c == MAUDIT ? c.glow : 0; // only the maudit coat gets fireflies, in its glow colour
    }

    @Override protected void sleepLayer(Pose p, float w) {
        sitLayer(p, w);
        // The sitting pose is laid down first, and slumber then adjusts body, head and arms on top
        // of it.
        BebesV6.slumber(p, body, head, armR, armL, w);
    }

    @Override protected float extras(Pose p, AnimState s, Mix m, float jaw) {
        float t = s.time;
        // Head yaw is clamped to ±1.2, scaled by 0.45, and fades to nothing as sleep reaches 1.
        p.rotY(head, -Rigs.clamp(s.headYaw, -1.2f, 1.2f) * 0.45f * (1 - m.sleep));
        p.rotZ(canopy, Rigs.sin(t * 0.05f) * 0.025f + s.spring[0] * 0.12f).rotX(canopy, s.spring[2] * 0.10f);
        // heart: resting double beat, faster beat with joy
        float joy = Math.max(m.happy, s.detail ? s.play(21) * m.stand : 0f);
        // Two sharpened sine pulses form the resting double beat; the second trails by 0.7 radians
        // at 60% strength, and both repeat about every 39 time units (2π / 0.16).
        float calm = (float) Math.pow(Math.max(0, Rigs.sin(t * 0.16f)), 6)
                + 0.6f * (float) Math.pow(Math.max(0, Rigs.sin(t * 0.16f - 0.7f)), 6);
        float fast = (float) Math.pow(Math.max(0, Rigs.sin(t * 0.55f)), 4);
        // At joy 0 the beat is calm × 0.12, cut to 30% of that when fully asleep; at joy 1 it is
        // fast × 0.22 alone.
        float beat = calm * 0.12f * (1 - joy) * (1 - 0.7f * m.sleep) + fast * 0.22f * joy;
        // Depth grows half as much as width and height, so the heart swells mostly outward from
        // the trunk face.
        p.scale(heart, 1 + beat, 1 + beat, 1 + beat * 0.5f);
        // This skips the bounce when joy is negligible; b follows the same 0.55 frequency as the
        // fast heartbeat.
        if (joy > 0.001f) { // canopy bounces and twigs spread with joy
            float b = Math.max(0, Rigs.sin(t * 0.55f));
            p.move(canopy, 0, 0.8f * b * joy, 0);
            p.scale(canopy, 1 + 0.04f * b * joy, 1 - 0.05f * b * joy, 1 + 0.04f * b * joy);
            p.rotZ(twigR, -0.15f * b * joy).rotZ(twigL, 0.15f * b * joy);
        }
        // The jaw value passes through unchanged.
        return jaw;
    }

    @Override public float height() { return 17f; }
    @Override public float radius() { return 8f; }
}

/*
 * Builds, paints and animates a floating ghost companion. `define` creates the part tree: a body
 * carrying a head with a drape and two caps, two eyes, a hidden mouth, four hem panels, two arms,
 * and a neck with gear and a scarf. It keeps the parts and cubes it needs in fields. `paintCoat`
 * picks a `Coat` from the companion id or the look's palette and fills those cubes. `animate`
 * poses the same parts every frame from an `AnimState`, so `define` must run before either of
 * them.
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
 * Le fantôme : un drap coiffé d'une couronne, quatre pans d'ourlet qui ondulent et deux petits bras. Seules les
 * robes dotées d'une lueur brillent.
 */
public final class FantomeV6 extends VanillaSpecies {

    /**
     * A glow of 0 means the coat never glows, both in painting and in `fireflyColor`; `eye` is
     * used only for the stamped eye texels.
     */
    public record Coat(Mat sheet, int eye, int glow) {}

    public static final Coat BLANC = new Coat(Mat.cloth("ghostSheet", 0x8E92B6, 0xB4B8D4, 0xD6DAEC, 0xEEF0F8, 0xFFFFFF),
            0x22243A, 0);

    /** Fantôme rose — voile bonbon, sans lueur. */
    public static final Coat ROSE = new Coat(Mat.cloth("ghostCandy", 0xA87094, 0xCC92B2, 0xEAB4D0, 0xFAD2E6, 0xFFF0F8),
            0x5A2246, 0);

    public static final Coat FOLLET = new Coat(Mat.cloth("ghostWisp", 0x1E6E78, 0x2E9CA0, 0x52C6C0, 0x8AF0E8, 0xD8FFFC),
            0x0A3A40, 0x40FFE0);

    public static final Map<String, Coat> COATS = Map.of(
            "fantome_blanc", BLANC,
            "fantome_rose", ROSE,
            "fantome_follet", FOLLET);

    /**
     * Resolution order is a named coat, then a palette of at least five entries, then `BLANC`. For
     * example, an unknown id with a four-entry palette falls back to `BLANC`.
     */
    public static Coat coat(String id, int[] pal) {
        Coat c = id == null ? null : COATS.get(id);
        if (c != null) return c;
        if (pal != null && pal.length >= 5)
            return new Coat(Mat.derived("sheet", Mat.Kind.CLOTH, pal[0]), pal[3], pal[4]);
        return BLANC;
    }

    private Part body, head, armR, armL, mouth;
    /**
     * Index order matters: 0 is the front, 1 the back, 2 the left and 3 the right; `animate` picks
     * each panel's trail by this index.
     */
    private final Part[] hem = new Part[4];
    private Eye eyeR, eyeL;
    private Cube drape, armC, mouthC, hemFB, hemLR;
    private Cube[] crown;

    public FantomeV6() {
        super("fantome");
    }

    @Override
    protected void define(CompanionModel m) {
        Part root = m.root();

        body = root.child("body", 0, 3.5F, 0);
        head = body.child("head", 0, 0, 0);

        drape = head.cube("drape", -4, 0, -4, 8, 7, 8);
        Cube cap1 = head.cube("cap1", -3, 7, -3, 6, 1, 6).hide(Face.BOTTOM);
        Cube cap2 = head.cube("cap2", -2, 8, -1.5F, 4, 1, 4).hide(Face.BOTTOM);
        // `paintCoat` passes this array to `x.dome` so all three cubes shade as one dome. The
        // drape must stay at index 0 because `paintCoat` fills it separately and loops over the
        // caps from index 1.
        crown = new Cube[] { drape, cap1, cap2 };

        eyeR = eye(head, "eyeR", -3, 6, 2, 2, 4, -2, 5, -1, 0);
        eyeL = eye(head, "eyeL", 1, 6, 2, 2, 4, 1, 5, 0, 1);
        mouth = head.child("mouth", 0, 0, 4).hidden();
        mouthC = mouth.cube("mouth", -1, 2, 0.05F, 2, 1, 0.2F, 0, 1).only(Face.FRONT);
        noCast.add(mouthC);

        // Quatre pans d'ourlet ; les pans opposés partagent le même cube, tourné.
        hem[0] = body.child("hemF", 0, 0.5F, 4);
        hemFB = hem[0].cube("hemFB", -4, -3.5F, 0, 8, 4, 1);
        hem[1] = body.child("hemB", 0, 0.5F, -4).rot(0, 180, 0);
        // The back panel reuses the front cube turned 180°, so filling `hemFB` paints both panels;
        // the right panel shares `hemLR` the same way.
        hem[1].share(hemFB, -4, -3.5F, 0);
        hem[2] = body.child("hemL", 4, 0.5F, 0).rot(0, 90, 0);
        hemLR = hem[2].cube("hemLR", -4, -3.5F, -0.5F, 8, 4, 1);
        hem[3] = body.child("hemR", -4, 0.5F, 0).rot(0, -90, 0);
        hem[3].share(hemLR, -4, -3.5F, -0.5F);

        armR = body.child("armR", -4, 3.5F, 0.5F).rot(0, 0, -20);
        armC = armR.cube("arm", -2, -1, -1, 2, 2, 2).hide(Face.LEFT);
        armL = body.child("armL", 4, 3.5F, 0.5F).rot(0, 0, 20);
        // The left arm mirrors `armC`, so painting `armC` covers both arms.
        armL.mirror(armC, 0, -1, -1);

        Part neckP = head.child("neck", 0, 0, 0);
        gear(neckP, 4, 0.5F, -4, 4, 1, true);
        scarf(neckP, 4, 0, -4, 4);
    }

    @Override
    public Part headPart() {
        return head;
    }

    @Override
    protected void paintCoat(Painter p, PixelPainter x, String companionId) {
        Coat c = coat(companionId, p.look.palette());
        Mat sh = c.sheet;
        // Both conditions are needed: `ROSE` has glow 0 and stays unlit even when `look.glow()` is
        // true.
        boolean glow = c.glow != 0 && p.look.glow();

        // The drape's underside gets the -2 shade, the same darker offset `hemC` gives panel
        // backs.
        p.fill(drape, t -> t.face == Face.BOTTOM ? x.c(sh, t, -2) : x.dome(sh, t, crown));

        for (int k = 1; k < crown.length; k++) p.fill(crown[k], t -> x.dome(sh, t, crown));
        p.fill(hemFB, t -> hemC(x, c, t, glow));
        p.fill(hemLR, t -> hemC(x, c, t, glow));
        p.fill(armC, (Texel t) -> x.c(sh, t));
        p.fill(mouthC, (Texel t) -> 0x1A1424);

        for (Eye e : new Eye[] { eyeR, eyeL }) {
            p.fill(e.upperCube, (Texel t) -> x.c(sh, t));
            p.fill(e.lowerCube, (Texel t) -> x.c(sh, t));
            // A glowing pupil takes the coat's glow colour at alpha 0.9; otherwise it is a fixed
            // pale colour.
            p.fill(e.pupilCube, t -> {
                if (glow) { t.glow = c.glow; t.glowA = 0.9F; }
                return glow ? c.glow : 0xF4F6FF;
            });
        }

        Map<Character, Integer> pal = PixelPainter.pal('E', c.eye, 'S', sh.tone(1));
        // Rows 0 to 2 of the drape front are stamped with 'S' set to sheet tone 1 and 'E' set to
        // the coat's eye colour. The glow loop below touches columns 1, 2, 5 and 6 of rows 1 and
        // 2, which are exactly the 'E' cells.
        x.stamp(drape, Face.FRONT, 0, 0, new String[] {
                ".SS..SS.",
                ".EE..EE.",
                ".EE..EE."}, pal);
        if (glow) for (int i : new int[] { 1, 2, 5, 6 })
            for (int j = 1; j < 3; j++) x.glow(drape, Face.FRONT, i, j, c.glow, 0.35F);
    }

    /** Pan d'ourlet : dentelé en bas, plus sombre au dos et à l'ourlet, lumineux vers le bas si la robe brille. */
    private static int hemC(PixelPainter x, Coat c, Texel t, boolean glow) {
        x.jag(t, 2);
        if (t.face == Face.BACK) return x.c(c.sheet, t, -2);
        // Texels from row 2 down glow with tone 4 at alpha 0.6, and row 3 also gets the -1 shade.
        // For example, j = 3 both glows and darkens.
        if (glow && t.j >= 2) { t.glow = c.sheet.tone(4); t.glowA = 0.6F; }
        return x.c(c.sheet, t, t.j >= 3 ? -1 : 0);
    }

    @Override
    public int fireflyColor(String companionId) {
        // Only the named coats are looked up here, so a palette-built coat reports 0 whatever its
        // `pal[4]` is.
        Coat c = companionId == null ? null : COATS.get(companionId);
        return c == null ? 0 : c.glow;
    }

    /**
     * Reused every frame: `expression` writes the blink weight into index 0 and the squint weight
     * into index 1.
     */
    private final float[] lids = new float[2];

    @Override
    public void animate(Pose p, AnimState s) {
        float t = s.time;
        boolean d = s.detail;
        // Without detail, `cur` stays 0 and every action-specific branch below is skipped.
        int cur = d ? s.current() : 0;
        // Most motion terms are multiplied by `awake`, so they fade out as the eased sleep weight
        // rises.
        float sleep = Rigs.ease(s.sleep), awake = 1 - sleep;
        float drift = Rigs.clamp(s.walkSpeed, 0, 1.6F) * awake;
        float happy = s.happy * awake, cheer = d ? s.play(21) : 0;

        // Flottaison : ondule éveillé, s'affaisse en dormant, rebondit à la fête.
        float bob = Rigs.sin(t * 0.08F + s.seed) * 1.1F * awake + Rigs.sin(t * 0.05F) * 0.4F * sleep - 2.5F * sleep;
        // The `|sin|` term adds a bounce of up to 4 units that scales with cheer.
        p.move(body, 0, bob + Math.abs(Rigs.sin(t * 0.5F)) * 4 * cheer, 0);
        p.rotX(body, 0.28F * drift + 0.12F * sleep);
        // The turn lean is clamped. For example, a turn of 0.3 doubles to 0.6 and is cut to 0.2.
        p.rotZ(body, Rigs.sin(t * 0.06F) * 0.05F * awake - Rigs.clamp(s.turn * 2, -0.2F, 0.2F));
        if (cheer > 0) p.rotY(body, Rigs.sin(t * 0.25F) * 0.5F * cheer);
        p.rotY(head, Rigs.clamp(s.headYaw, -1, 1) * 0.6F * awake)
                .rotX(head, Rigs.clamp(s.headPitch, -0.5F, 0.5F) * 0.4F * awake);
        p.rotZ(head, (d ? Rigs.curiousTilt(t, s.seed) : 0) * awake + rad(-14) * sleep);

        // Les pans : une houle lente, plus faible en dormant, et une houle rapide portée par la joie ;
        // les pans avant et arrière traînent selon la vitesse.
        float calm = 0.10F * awake + 0.04F * sleep;
        // With happy plus cheer clamped to 1, the fast swell peaks at 0.18.
        float brisk = 0.18F * Rigs.clamp(happy + cheer, 0, 1);
        for (int i = 0; i < 4; i++) {
            float w = Rigs.sin(t * 0.12F + i * 1.3F) * calm + Rigs.sin(t * 0.42F + i * 1.3F) * brisk;
            // Only the front and back panels trail. At the maximum drift of 1.6, the front tilts
            // by an extra 0.88 and the back by -0.32.
            float trail = i == 0 ? 0.55F * drift : i == 1 ? -0.2F * drift : 0;
            p.rotX(hem[i], w + trail + s.spring[3] * 0.3F);
        }

        // Les bras se balancent et se lèvent avec la joie.
        float up = Rigs.clamp(happy + cheer, 0, 1);
        float wave = Rigs.sin(t * 0.5F) * 0.35F * up;
        // The arms use mirrored signs. At `up` = 1, each arm rotates 1.6 outward, and sleep pulls
        // both in by 0.6.
        p.rotZ(armR, -Rigs.sin(t * 0.1F) * 0.15F * awake - 1.6F * up - wave + 0.6F * sleep);
        p.rotZ(armL, Rigs.sin(t * 0.1F + 1) * 0.15F * awake + 1.6F * up + wave - 0.6F * sleep);
        p.rotX(armR, -0.4F * drift).rotX(armL, -0.4F * drift);
        float hide = d ? s.play(20) : 0;
        // Action 20 tucks both arms forward and lowers the body by up to 1.5 units on top of the
        // bob.
        if (hide > 0) {
            p.rotX(armR, -1.4F * hide).rotZ(armR, 0.5F * hide).rotX(armL, -1.4F * hide).rotZ(armL, -0.5F * hide);
            p.move(body, 0, -1.5F * hide, 0);
        }

        // Actions 4 and 26 spin the body one full turn as the eased `actionT` goes from 0 to 1.
        if (cur == 4 || cur == 26) p.rotY(body, Rigs.ease(s.actionT) * (float) Math.PI * 2);
        float j = cur == 5 ? Rigs.jump(s, 5) : 0;
        if (j > 0) p.move(body, 0, j, 0);

        expression(s, lids);
        float blink = lids[0], squint = lids[1];
        // Actions 12, 25 and 27 force the eyes fully shut, overriding `expression`.
        if (cur == 12 || cur == 25 || cur == 27) blink = 1;

        // The mouth shows when happy is above 0.3, cheer is above 0.1, or during action 18 or 25.
        p.show(mouth, happy > 0.3F || cheer > 0.1F || cur == 18 || cur == 25);

        int g = gaze(s);
        poseEye(p, eyeR, blink, squint, g);
        poseEye(p, eyeL, blink, squint, g);

        poseGear(p, s, 0);
    }

    @Override
    public float height() {
        return 15;
    }

    @Override
    public float radius() {
        return 5;
    }

    @Override
    public float hover() {
        return 0.35F;
    }
}

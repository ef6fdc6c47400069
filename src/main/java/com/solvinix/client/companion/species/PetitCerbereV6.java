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

/**
 * <b>Petit Cerbere</b> V6, built on the {@link CanidPupV6} quadruped base: a pup with two extra side
 * heads on the neck and a flame on the tail tip, in a fur / saddle / tan / flame coat.
 */
public final class PetitCerbereV6 extends CanidPupV6 {

    /*
     * The fixed coats: fur, saddle, tan and flame tones, then the iris colour, the glow flag and the
     * extra accent colour.
     */
    public static final Coat CERBERE  = new Coat(Mat.fur("cerbFur", 0x1C1618, 0x241C1E, 0x2E2426, 0x3A2E30, 0x4A3C3C),
            Mat.fur("cerbSaddle", 0x0E0A0C, 0x141012, 0x1A1416, 0x221A1C, 0x2C2224),
            Mat.fur("cerbTan", 0x7A3A1C, 0x9A4C24, 0xB8602E, 0xCE7840, 0xE29658),
            Mat.fur("cerbFlame", 0x9A2A06, 0xD24A0C, 0xFF7A18, 0xFFB040, 0xFFE89A),
            0xFFB030, true, 0);
    public static final Coat BRAISE   = new Coat(Mat.fur("emberPupFur", 0x6A160E, 0x861E12, 0xA22818, 0xBC3620, 0xD24A2C),
            Mat.fur("emberPupSaddle", 0x3A0A08, 0x4C0E0A, 0x5E140E, 0x701A12, 0x862218),
            Mat.fur("emberPupTan", 0xB8703A, 0xD08A4C, 0xE6A462, 0xF6BE7C, 0xFFD89E),
            Mat.fur("emberFlame", 0xB86A08, 0xE0920E, 0xFFB820, 0xFFE070, 0xFFF8C8),
            0xFFE070, true, 0xFFC040);
    public static final Coat OMBRE    = new Coat(Mat.fur("shadePupFur", 0x16101A, 0x1C1622, 0x241C2C, 0x2E2438, 0x3A2E46),
            Mat.fur("shadePupSaddle", 0x0A060C, 0x0E0A12, 0x140E18, 0x1A1220, 0x221828),
            Mat.fur("shadePupTan", 0x3E2A4A, 0x4C3458, 0x5A3E68, 0x6A4A7A, 0x7E5C8E),
            Mat.fur("shadeFlame", 0x5A1E8E, 0x7A2EB8, 0x9E48E0, 0xC47AFF, 0xEACCFF),
            0xD070FF, true, 0xB050FF);
    public static final Map<String, Coat> COATS = Map.of("petit_cerbere", CERBERE, "petit_cerbere_braise", BRAISE, "petit_cerbere_ombre", OMBRE);

    /** Known ids use their fixed coat; otherwise a palette of five or more colours derives one, else CERBERE. */
    @Override
    protected Coat coatOf(String id, int[] pal) {
        // The null check is needed because a Map.of map throws NullPointerException on get(null),
        // so a null id goes straight to the palette check.
        Coat c = id == null ? null : COATS.get(id);
        if (c != null) return c;
        // A palette of fewer than five colours is ignored and the CERBERE coat is used instead.
        if (pal != null && pal.length >= 5) return derived(pal);
        return CERBERE;
    }

    public PetitCerbereV6() {
        super("petit_cerbere");
        accentTips = false; // no accent-coloured tips
    }

    /*
     * The two side heads on the neck, each turned 32° outward, with their own jaw, ear and pair of eyes.
     * The right head builds the cubes, the left one shares or mirrors them.
     */
    private final Part[] side = new Part[2];
    private final Part[] sideJaw = new Part[2];
    private final Part[] sideEar = new Part[2];
    private final Eye[][] sideEyes = new Eye[2][2];
    private Cube sSkull, sSnout, sJaw, sEar;
    private Cube flame;
    private Part flameP;

    @Override
    protected void defineExtras(CompanionModel m) {
        for (int s = 0; s < 2; s++) {
            float sg = s == 0 ? -1f : 1f;
            // Index 0 is named headR but sits at x = -5.5. Because yaw and roll are multiplied by
            // sg, the two heads turn 32° away from each other and roll the opposite way.
            side[s] = neck.child(s == 0 ? "headR" : "headL", sg * 5.5f, 0.5f, 0.5f).rot(4, sg * 32, sg * -8);
            Part h = side[s];
            // Only s == 0 builds the cubes, and s == 1 shares them, so the loop must run index 0
            // first or the shared fields would still be null.
            if (s == 0) {
                sSkull = h.cube("sSkull", -2.5f, -2, 0, 5, 5, 4);
                sSnout = h.cube("sSnout", -1, -2, 4, 2, 2, 2).hide(Face.BACK);
            } else {
                h.share(sSkull, -2.5f, -2, 0);
                h.share(sSnout, -1, -2, 4).hide(Face.BACK);
            }
            sideJaw[s] = h.child(s == 0 ? "jawR" : "jawL", 0, -2, 4);
            if (s == 0) sJaw = sideJaw[s].cube("sJaw", -1, -1, 0, 2, 1, 2);
            else sideJaw[s].share(sJaw, -1, -1, 0);
            // The ear pivot offset and its 60° roll both follow sg, so each ear leans out on its
            // own side.
            sideEar[s] = h.child(s == 0 ? "sEarR" : "sEarL", sg * 2.5f, 3, 1.5f).rot(0, 0, sg * 60);
            if (s == 0) sEar = sideEar[s].cube("sEar", -1, -2, -1, 2, 2, 2);
            else sideEar[s].mirror(sEar, -1, -2, -1);
            // Two eyes on each side skull
            String n = s == 0 ? "R" : "L";
            // The eye columns -1.5 and 0.5 sit inside the skull's x range of -2.5 to 2.5.
            sideEyes[s][0] = eye(h, "eye" + n + "R", -1.5f, 2, 1, 1, 4, -1.5f, 1, 0, 0);
            sideEyes[s][1] = eye(h, "eye" + n + "L",  0.5f, 2, 1, 1, 4,  0.5f, 1, 0, 0);
        }
        // The flame hangs from the third segment of the first tail chain and is pitched 60° up.
        flameP = tails[0][2].child("flame", 0, 0.5f, -3).rot(-60, 0, 0);
        flame = flameP.cube("flame", -1, -1, -3, 2, 2, 3);
        noCast.add(flame);
    }

    @Override
    protected void paintExtras(Painter p, PixelPainter x, Coat c, boolean glow) {
        Mat fur = c.fur(); Mat tan = c.cream(); Mat saddle = c.saddle();
        // Side skull: tan underside and lower face, saddle on top, fur elsewhere
        p.fill(sSkull, t -> {
            // On the five-row skull front, rows with j of 3 or more take tan together with the
            // underside.
            if (t.face == Face.BOTTOM || (t.face == Face.FRONT && t.j >= 3)) return x.c(tan, t);
            if (t.face == Face.TOP) return x.c(saddle, t);
            return x.c(fur, t);
        });
        // On the snout, texels on the top face with t above 1 and the front row j == 0 take the
        // nose colour. Every other snout texel is tan.
        p.fill(sSnout, t -> (t.face == Face.TOP && t.t > 1) || (t.face == Face.FRONT && t.j == 0)
                ? x.c(Mat.NOSE, t) : x.c(tan, t));
        p.fill(sJaw, t -> x.c(tan, t));
        p.fill(sEar, t -> x.c(saddle, t));
        // Side-head eye lids in fur, dark pupils
        for (Eye[] es : sideEyes) for (Eye e : es) {
            p.fill(e.upperCube, t -> x.c(fur, t)); p.fill(e.lowerCube, t -> x.c(fur, t));
            p.fill(e.pupilCube, t -> 0x0C0808);
        }
        Map<Character, Integer> pal = PixelPainter.pal('I', c.iris(), 'b', tan.tone(3));
        // On the 5-wide skull front, the pattern marks columns 1 and 3: tan brows in row 0 and
        // iris in row 1.
        x.stamp(sSkull, Face.FRONT, 0, 0, new String[] { ".b.b.", ".I.I." }, pal);
        // These glow points land on the same columns 1 and 3 in row 1 as the 'I' iris texels
        // above.
        if (glow) for (int i : new int[] { 1, 3 }) x.glow(sSkull, Face.FRONT, i, 1, c.iris(), 0.45f);
        // Tail-tip flame
        p.fill(flame, t -> {
            // The mask clears one corner texel of the 3×2 side profile, which tapers the flame.
            x.keepZY(t, PixelPainter.mask("_##", "###"));
            // With glow on, the j == 0 row glows at tone 4 and the rest at tone 3.
            if (glow) { t.glow = c.accent().tone(t.j == 0 ? 4 : 3); t.glowA = 0.95f; }
            return x.c(c.accent(), t, t.face == Face.TOP ? 1 : 0);
        });
        x.stamp(jawC, Face.FRONT, 0, 0, new String[] { "pp" }, PixelPainter.pal('p', Mat.PINK.tone(2)));
    }

    // ═══════════════════════════════════════════ ANIMATION

    private final float[] lids = new float[2];

    @Override
    protected float extras(Pose p, AnimState s, Mix m, float jaw) {
        float t = s.time, awake = 1 - m.sleep;
        for (int k = 0; k < 2; k++) {
            float sg = k == 0 ? -1f : 1f;
            // Side heads glance about while awake, droop when asleep and sway when happy
            float look = Rigs.sin(t * 0.05f + k * 2.3f) * 0.35f + Rigs.sin(t * 0.013f + k) * 0.2f;
            p.rotY(side[k], look * awake);
            p.rotX(side[k], Rigs.sin(t * 0.07f + k) * 0.08f * awake + 0.4f * m.sleep - 0.2f * m.happy);
            // The phase offset of k * π makes the happy sway run in opposite directions on the two
            // heads. Sleep rolls each head outward by 0.2 along sg.
            p.rotZ(side[k], Rigs.sin(t * 0.4f + k * 3.1415927f) * 0.2f * m.happy + sg * 0.2f * m.sleep);
            // Jaws open with joy
            p.rotX(sideJaw[k], m.happy * (0.25f + 0.1f * Rigs.sin(t * 0.9f + k))
                    + Math.max(0, Rigs.sin(t * 0.03f + k * 3f) - 0.9f) * 3f * awake); // rare idle yawn
            p.rotZ(sideEar[k], s.spring[0] * 0.4f + sg * 0.25f * m.happy);
        }
        // One set of lid values and one gaze drive all four side eyes, so they blink and look
        // together.
        expression(s, lids);
        int g = gaze(s);
        for (int k = 0; k < 2; k++) {
            poseEye(p, sideEyes[k][0], lids[0], lids[1], g);
            poseEye(p, sideEyes[k][1], lids[0], lids[1], g);
        }
        // The tail flame flickers in length
        p.scale(flameP, 1, 1, 0.85f + 0.15f * Rigs.sin(t * 0.7f));
        // The main jaw value is passed through unchanged.
        return jaw;
    }
}

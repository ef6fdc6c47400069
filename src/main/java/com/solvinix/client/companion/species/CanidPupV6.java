package com.solvinix.client.companion.species;

import com.solvinix.client.armorskin.SkinNoise;
import com.solvinix.client.companion.model.CompanionModel;
import com.solvinix.client.companion.model.Cube;
import com.solvinix.client.companion.model.Face;
import com.solvinix.client.companion.model.Part;
import com.solvinix.client.companion.paint.Col;
import com.solvinix.client.companion.paint.Mat;
import com.solvinix.client.companion.paint.Painter;
import com.solvinix.client.companion.paint.PixelPainter;
import com.solvinix.client.companion.paint.Texel;

import java.util.Map;

/**
 * Shared recipe for the voxel canid pups: the quadruped chassis with ruff, cheek ruff,
 * two-segment ears and a three-segment tail, the cream underside / saddle coloring, plus
 * optional hooks a species can fill:
 * <ul>
 *   <li>{@link #defineExtras} — add parts beneath {@code body}/{@code neck}/{@code head}
 *   <li>{@link #paintExtras}  — paint those parts; runs last, so it can also repaint base cubes
 *   <li>{@link #coatOf}       — the species' coat for a companion
 * </ul>
 */

public abstract class CanidPupV6 extends QuadrupedV6 {

    /**
     * Per-skin coloring, supplied by {@link #coatOf(String, int[])}.
     *
     * <ul>
     *   <li><b>{@code fur}</b> is the main coat color.
     *   <li><b>{@code saddle}</b> is the darker wash painted on the back, the crown, the forehead, the ear tops and the tail top.
     *   <li><b>{@code cream}</b> is the lighter tone for the underside, the lower flanks, the chest ruff, the chin, the cheeks,
     *       the muzzle and the legs.
     *   <li>{@code accent} is the tip color for the ruff tips, the ear tips and the tail tip when {@link #accentTips} is set.
     *   <li>{@code iris}: the eye color.
     *   <li>{@code glow}: whether eyes and accent tips may glow.
     *   <li>{@code fireflies}: the firefly color. {@code 0} → no fireflies.
     * </ul>
     */
    public record Coat(Mat fur, Mat saddle, Mat cream, Mat accent, int iris, boolean glow, int fireflies) {}

    /** Paint the ruff, ear and tail tips in the accent color. {@code false} leaves the ruff tips unaccented and paints the ear and tail tips saddle. */
    protected boolean accentTips = true;

    /**
     * Builds a coat from a palette: fur, cream, accent, iris, fireflies. The saddle is the
     * fur shaded to 0.7; glow is on whenever the firefly color is non-zero.
     */
    protected static Coat derived(int[] pal) {
        // The palette needs at least five entries, in the order fur, cream, accent, iris,
        // fireflies; a shorter array throws ArrayIndexOutOfBoundsException.
        return new Coat(
                Mat.derived("fur", Mat.Kind.FUR, pal[0]),
                Mat.derived("saddle", Mat.Kind.FUR, Col.shade(pal[0], 0.7f)),
                Mat.derived("cream", Mat.Kind.FUR, pal[1]),
                Mat.derived("accent", Mat.Kind.FUR, pal[2]),
                pal[3], pal[4] != 0, pal[4]);
    }

    // cube handles for the paint pass, set in define; also readable by paintExtras overrides
    protected Cube torso, ruff, neckC, skull, cheeks, snout1, snout2, jawC;   // snout2 = nose
    protected Cube ear1, ear2, ear3, upper, lower, paw, thigh, hock, pawB;
    protected Cube t1, t2, t2s, t3;

    protected CanidPupV6(String id) {
        super(id);
        this.swingF = 0.62f;
        this.swingB = 0.58f;
        this.tailHappyLift = rad(50);
        this.sitDrop = 1.4f;
        this.sleepDrop = 4.2f;
        this.cheerH = 3.5f;
        this.jumpH = 5.0f;
    }

    protected abstract Coat coatOf(String companionId, int[] palette);

    /**
     * Add parts for this species beneath {@code body}/{@code neck}/{@code head} (assign
     * extra handles as fields). Runs last in {@link #define}, so the override can hang its
     * parts off parents this class made. Default: nothing.
     */
    protected void defineExtras(CompanionModel m) {}

    /**
     * Hook for {@link #paintCoat}: paint {@link #defineExtras}' parts if any. Runs last,
     * so it can also repaint cubes the base already painted. Default: nothing.
     */
    protected void paintExtras(Painter p, PixelPainter x, Coat c, boolean glow) {}

    @Override protected void define(CompanionModel m) {
        Part root = m.root();
        body = root.child("body", 0f, 8f, 0f);
        chest = body.child("chest", 0f, 0f, 0f);
        torso = chest.cube("torso", -3f, -3f, -5f, 6f, 5f, 11f);
        ruff = chest.child("ruff", 0f, 0f, 0f).detail(0.5f)          // chest ruff
                .cube("ruff", -3.5f, -3.5f, 3f, 7f, 5f, 3f);
        neck = body.child("neck", 0f, 1.5f, 5.5f);
        neckC = neck.cube("neck", -2f, -2f, -2f, 4f, 4f, 4f);
        gear(neck, 2f, 0.5f, -2f, 2f, 1, false);
        scarf(neck, 2f, 1.5f, -2f, 2f);
        head = neck.child("head", 0f, 1.5f, 1.5f);
        skull = head.cube("skull", -4f, -2f, 0f, 8f, 6f, 5f);
        cheeks = head.child("cheekRuff", 0f, 0f, 0f).detail()       // detail()-expanded cheek ruff
                .cube("cheeks", -5f, -2.5f, 0.5f, 10f, 3f, 3f);
        snout1 = head.cube("snout1", -2f, -2f, 5f, 4f, 3f, 2f).hide(Face.BACK);   // back face against the skull
        snout2 = head.cube("snout2", -1.5f, -2f, 7f, 3f, 2f, 1f).hide(Face.BACK);
        jaw = head.child("jaw", 0f, -2f, 5f);
        jawC = jaw.cube("jaw", -1f, -1f, 0f, 2f, 1f, 3f);
        eyeR = eye(head, "eyeR", -3f, 3f, 2f, 2f, 5f, -2f, 1f, -1, 0);
        eyeL = eye(head, "eyeL", 1f, 3f, 2f, 2f, 5f, 1f, 1f, 0, 1);
        // the right ear's cubes are built first; the left ear mirrors them
        earR = new Part[2];
        earL = new Part[2];
        for (int s = 0; s < 2; s++) {
            Part[] e = s == 0 ? earR : earL;
            // The ears sit at x ±2.5 and roll ±18° outward; the second segment rolls back by ∓6°.
            e[0] = head.child(s == 0 ? "earR" : "earL", s == 0 ? -2.5f : 2.5f, 4f, 2f)
                    .rot(-8f, 0f, s == 0 ? 18f : -18f);
            e[1] = e[0].child(s == 0 ? "earR2" : "earL2", 0f, 2f, 0f)
                    .rot(-4f, 0f, s == 0 ? -6f : 6f);
            if (s == 0) {
                ear1 = e[0].cube("ear1", -1.5f, 0f, -1.5f, 3f, 2f, 3f).hide(Face.BOTTOM);
                ear2 = e[1].cube("ear2", -0.5f, 0f, -1f, 2f, 1f, 2f).hide(Face.BOTTOM);
                ear3 = e[1].cube("ear3", 0.5f, 1f, -0.5f, 1f, 1f, 1f).hide(Face.BOTTOM);    // ear tip
            } else {
                // The mirrored minimum x is -(min + width). For ear2, -0.5 + 2 gives -1.5, and for
                // ear3, 0.5 + 1 gives -1.5.
                e[0].mirror(ear1, -1.5f, 0f, -1.5f);
                e[1].mirror(ear2, -1.5f, 0f, -1f);
                e[1].mirror(ear3, -1.5f, 1f, -0.5f);
            }
        }

        // front legs
        legFR = body.child("legFR", -2f, -3f, 4f);
        upper = legFR.cube("upper", -1f, -2f, -1f, 2f, 2f, 2f).hide(Face.TOP);   // top hidden under the torso
        lowFR = legFR.child("lowFR", 0f, -2f, 0f);
        lower = lowFR.cube("lower", -1f, -2f, -1f, 2f, 2f, 2f);
        pawFR = lowFR.child("pawFR", 0f, -2f, 0f);
        paw = pawFR.cube("paw", -1.5f, -1f, -1f, 3f, 1f, 3f);
        legFL = body.child("legFL", 2f, -3f, 4f);
        // The leg cubes are centred on their pivots, so the mirror keeps the same minimum.
        legFL.mirror(upper, -1f, -2f, -1f);
        lowFL = legFL.child("lowFL", 0f, -2f, 0f);
        lowFL.mirror(lower, -1f, -2f, -1f);
        pawFL = lowFL.child("pawFL", 0f, -2f, 0f);
        pawFL.mirror(paw, -1.5f, -1f, -1f);

        // rear legs
        legBR = body.child("legBR", -2f, -2f, -3.5f);
        thigh = legBR.cube("thigh", -1.5f, -3f, -2f, 3f, 4f, 4f);
        lowBR = legBR.child("lowBR", 0f, -3f, -1f);
        hock = lowBR.cube("hock", -1f, -2f, -1f, 2f, 2f, 2f);
        pawBR = lowBR.child("pawBR", 0f, -2f, 0f);
        pawB = pawBR.cube("pawB", -1.5f, -1f, -1f, 3f, 1f, 3f);
        legBL = body.child("legBL", 2f, -2f, -3.5f);
        legBL.mirror(thigh, -1.5f, -3f, -2f);
        lowBL = legBL.child("lowBL", 0f, -3f, -1f);
        lowBL.mirror(hock, -1f, -2f, -1f);
        pawBL = lowBL.child("pawBL", 0f, -2f, 0f);
        pawBL.mirror(pawB, -1.5f, -1f, -1f);

        Part[][] tl = { new Part[3] };
        tl[0][0] = body.child("tail1", 0f, 1f, -5f).rot(-30f, 0f, 0f);
        t1 = tl[0][0].cube("t1", -1f, -1f, -2f, 2f, 2f, 2f);
        tl[0][1] = tl[0][0].child("tail2", 0f, 0f, -2f).rot(6f, 0f, 0f);
        t2 = tl[0][1].cube("t2", -1.5f, -1.5f, -4f, 3f, 3f, 4f);
        t2s = tl[0][1].child("tail2Shell", 0f, 0f, 0f).detail(0.5f)
                .cube("t2s", -2f, -2f, -3.5f, 4f, 4f, 3f);
        tl[0][2] = tl[0][1].child("tail3", 0f, 0f, -4f).rot(4f, 0f, 0f);
        t3 = tl[0][2].cube("t3", -1.5f, -1.5f, -3f, 3f, 3f, 3f);
        // a single tail chain
        tails = new Part[][]{ tl[0] };

        // species extras last — they hang off body/neck/head the base define just made
        defineExtras(m);
    }

    @Override protected void paintCoat(Painter p, PixelPainter x, String companionId) {
        Coat c = coatOf(companionId, p.look.palette());
        Mat fur = c.fur, cream = c.cream, saddle = c.saddle;
        // Eyes and tips glow only when both the coat and the look allow it.
        boolean glow = c.glow && p.look.glow();

        // torso: cream underside and lower flanks, saddle along the back, ragged edges from noise tufts
        p.fill(torso, t -> {
            if (t.face == Face.BOTTOM) return x.c(cream, t);
            // A tuft is any texel whose hash has its low two bits at 0 or 1, so about half the
            // texels; the bands below use it to fray their edges.
            boolean tuft = (SkinNoise.hash(t.i, t.face.ordinal(), 1311) & 3) < 2;
            if (t.face == Face.TOP) {
                // The saddle band is 2 units either side of centre at the rear (z < 2.5) and 1
                // unit further forward. At x = 1.5 and z = 0, edge is -0.5, so always saddle; at z
                // = 3, edge is 0.5, so saddle only if that row's hash passes.
                float edge = Math.abs(t.x) - (t.z < 2.5f ? 2f : 1f);
                // This hash uses only the row, so each row widens the band by a whole unit or not
                // at all.
                return edge < 0f || (edge < 1f && (SkinNoise.hash(t.j, 3, 1311) & 3) < 2) ? x.c(saddle, t) : x.c(fur, t);
            }
            // The front face is excluded even when side() reports it; the back face counts as the
            // rear for the saddle test.
            if (t.side() && t.face != Face.FRONT) {
                boolean back = t.z < 2.5f || t.face == Face.BACK;
                // The saddle is tested before cream. Above y 9.5 the texel is always saddle,
                // between 8.5 and 9.5 only on tufts; the cream check mirrors this at 6.5 and 7.5.
                if (back && (t.y > 9.5f || t.y > 8.5f && tuft)) return x.c(saddle, t);
                if (t.y < 6.5f || t.y < 7.5f && tuft) return x.c(cream, t);
            }
            return x.c(fur, t);
        });

        // jagged ruff: fur top, accent on the last two side rows, cream front, underside and lower part
        p.fill(ruff, t -> {
            // Edges are jagged before the colour is chosen, on every face; only the left and right
            // faces also get jagBack.
            x.jag(t, 2);
            if (t.face == Face.LEFT || t.face == Face.RIGHT) x.jagBack(t, 2);
            if (t.face == Face.TOP) return x.c(fur, t);
            // The last two rows of the side faces take the accent; with fh = 5 that is j 3 and 4.
            // This runs before the cream test, so tips beat cream.
            if (accentTips && t.side() && t.j >= (int) Math.ceil(t.fh) - 2) return accentC(x, c, t, glow, 0.5f);
            if (t.face == Face.FRONT || t.face == Face.BOTTOM || t.y < 8f) return x.c(cream, t);
            return x.c(fur, t);
        });

        // neck: cream front, fur sides, saddle cap
        p.fill(neckC, t -> {
            if (t.face == Face.FRONT || t.face == Face.BOTTOM) return x.c(cream, t);
            if (t.face == Face.TOP) return x.c(saddle, t);
            return x.c(fur, t);
        });

        // skull: cream chin and lower sides, saddle forehead wedge and crown stripe, fur elsewhere
        p.fill(skull, t -> {
            if (t.face == Face.BOTTOM) return x.c(cream, t);
            if (t.face == Face.FRONT) {
                if (t.j >= 3) return x.c(cream, t);
                // saddle wedge on the forehead: i 2..5 on row 0, i 3..4 on row 1
                if (t.j == 0 && t.i >= 2 && t.i <= 5 || t.j == 1 && (t.i == 3 || t.i == 4)) return x.c(saddle, t);
                return x.c(fur, t, -1);
            }
            if (t.side() && t.y < 13f) return x.c(cream, t);
            if (t.face == Face.TOP && Math.abs(t.x) < 2f) return x.c(saddle, t);
            return x.c(fur, t);
        });

        p.fill(cheeks, t -> {       // cheek ruff trimmed to a rounded outline
            // The masks are 10×3 and 3×3, the cheek cube's width by height and its depth by
            // height; resizing the cube means redrawing them.
            x.keepXY(t, PixelPainter.mask(
                    "_########_", "##########", "#_######_#"));
            x.keepZY(t, PixelPainter.mask("_##", "###", "#_#"));
            return x.c(cream, t);
        });

        p.fill(snout1, t -> {       // upper muzzle
            if (t.face == Face.TOP) return t.i == 1 || t.i == 2 ? x.c(saddle, t) : x.c(fur, t);  // saddle bridge stripe
            return t.side() && t.j == 0 ? x.c(fur, t) : x.c(cream, t);
        });
        p.fill(snout2, t -> {
            if (t.face == Face.TOP) return x.c(Mat.NOSE, t);
            if (t.face == Face.FRONT && t.j == 0) return x.c(Mat.NOSE, t);
            return x.c(cream, t);
        });
        p.fill(jawC, t -> x.c(cream, t));
        p.fill(ear1, t -> {
            if (t.face == Face.FRONT)
                return t.i == 1 ? x.c(cream, t, t.j == 1 ? -1 : 0) : x.c(fur, t, -1);
            if (t.face == Face.TOP) return x.c(saddle, t);
            return x.c(fur, t);
        });
        p.fill(ear2, t -> t.face == Face.FRONT ? t.i == 1 ? x.c(cream, t, -1) : x.c(fur, t, -1)
                : t.face == Face.TOP ? tipC(x, c, t, glow, 0.5f, saddle) : x.c(fur, t, -1));   // tip color on the top face only
        p.fill(ear3, t -> tipC(x, c, t, glow, 0.7f, saddle));

        p.fill(upper, t -> x.c(t.face == Face.FRONT || t.y < 4f ? cream : fur, t));
        p.fill(lower, t -> x.c(cream, t, t.face == Face.BACK ? -1 : 0));
        p.fill(paw, t -> x.c(cream, t, t.face == Face.TOP ? 0 : -1));
        p.fill(thigh, t -> {
            if (t.face == Face.BACK || t.face == Face.BOTTOM) return x.c(cream, t, -1);
            if (t.face == Face.TOP) return x.c(saddle, t);
            if (t.side() && t.y < 4f) return x.c(cream, t);
            return x.c(fur, t);
        });
        p.fill(hock, t -> x.c(cream, t, t.face == Face.BACK ? -1 : 0));
        p.fill(pawB, t -> x.c(cream, t, t.face == Face.TOP ? 0 : -1));
        // toe claws
        for (Cube pc : new Cube[]{paw, pawB}) x.stamp(pc, Face.FRONT, 0, 0, new String[]{
                "t.t"}, PixelPainter.pal('t', Mat.CLAW.tone(1)));

        p.fill(t1, t -> t.face == Face.TOP ? x.c(saddle, t) : x.c(fur, t));
        p.fill(t2, t -> t.face == Face.TOP ? x.c(saddle, t) : t.face == Face.BOTTOM ? x.c(cream, t) : x.c(fur, t));
        p.fill(t2s, t -> { x.jag(t, 2); x.jagBack(t, 2);
                return t.face == Face.TOP ? x.c(saddle, t) : t.face == Face.BOTTOM ? x.c(cream, t) : x.c(fur, t); });
        // t3 spans local z -3 to 0, so the back 1.5 units, toward the free end, take the tip
        // colour.
        p.fill(t3, t -> -t.lz > 1.5f
                ? tipC(x, c, t, glow, 0.6f, saddle)
                : t.face == Face.BOTTOM ? x.c(cream, t) : x.c(fur, t));

        for (VanillaSpecies.Eye e : new VanillaSpecies.Eye[]{eyeR, eyeL}) {
            // The eyebrow is the top row of the front face. It returns the raw saddle tone and
            // does not go through x.c.
            p.fill(e.upperCube, t -> t.face == Face.FRONT && t.j == (int) Math.ceil(t.fh) - 1
                    ? saddle.tone(0) : x.c(fur, t));      // flat eyebrow
            p.fill(e.lowerCube, t -> x.c(fur, t));
            // The pupil colour is fixed and ignores the coat.
            p.fill(e.pupilCube, t -> 0x0E1218);
        }
        Map<Character, Integer> pal = PixelPainter.pal(
                'L', saddle.tone(0), 'I', c.iris, 'T', saddle.tone(1),
                'b', cream.tone(3), 'w', cream.tone(4));
        // face markings: brows, iris, cream highlights
        x.stamp(skull, Face.FRONT, 0, 0, new String[]{
                ".b....b.",
                ".L....L.",
                ".II..II.",              // iris
                "ww....ww"}, pal);
        x.stamp(snout1, Face.FRONT, 0, 0, new String[]{
                "T..T"}, pal);
        // Columns 1, 2, 5 and 6 on row 2 are the "II" texels of the iris row stamped above.
        if (glow) for (int i : new int[]{1, 2, 5, 6})
            x.glow(skull, Face.FRONT, i, 2, c.iris, 0.45f);

        // This runs after every fill and stamp, so an override's paint wins over the base.
        paintExtras(p, x, c, glow);
    }

    /** Paints the accent color; with glow on, the texel also glows in the accent's light tone at strength {@code a}. */
    protected static int accentC(PixelPainter x, Coat c, Texel t, boolean glow, float a) {
        // The glow is set on the texel before the colour is returned.
        if (glow) { t.glow = c.accent.tone(3); t.glowA = a; }
        return x.c(c.accent, t);
    }

    /** Accent tip when {@link #accentTips}, else the supplied fallback. */
    private int tipC(PixelPainter x, Coat c, Texel t, boolean glow, float a, Mat fallback) {
        // With accentTips off, the callers pass saddle as the fallback.
        return accentTips ? accentC(x, c, t, glow, a) : x.c(fallback, t);
    }

    /** 0 = no fireflies. */
    @Override public int fireflyColor(String companionId) {
        // coatOf is called here with a null palette, so every override must cope with null
        // (derived would fail on it) or return null, which yields no fireflies.
        Coat c = coatOf(companionId, null);
        return c == null ? 0 : c.fireflies;   // no coat, no fireflies
    }

    @Override public float height() { return 18f; }

    @Override public float radius() { return 7f; }
}

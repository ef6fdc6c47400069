/*
 * Builds, paints and animates a whale companion on the shared species framework. define runs first
 * and stores every part and cube it creates in fields: body with a breathing chest, a neck
 * carrying gear and scarf, a head with jaw, eyes and a hidden spout, a five-segment tail chain,
 * paddle fins, and a cloud mass hung from the root. paintCoat then fills those cubes texel by
 * texel through the Coat chosen by coat(), and animate poses the same parts every frame from
 * AnimState. The paint pass depends on the cube fields that define has set, and the animation
 * depends on its part fields.
 */
package com.solvinix.client.companion.species;

import com.solvinix.client.armorskin.SkinNoise;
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
 * Whale companion: geometry, paint, coats and motion.
 *
 * <h2>The coats</h2>
 * {@code azur}, {@code crepuscule} and {@code galaxie}.
 *
 * <h2>The motion part</h2>
 * The tail segments carry a travelling wave, the flukes beat
 * on top of it, the paddle-fins stroke, and the cloud mass
 * drifts on its own clocks. Sitting or sleeping settles the
 * whole animal.
 */
public final class BaleineV6 extends VanillaSpecies {

    /** Pattern style of a coat. */
    public static final int FRECKLES = 0, SUNSET = 1, GALAXY = 2;

    /**
     * One coat = palette keys + a pattern. The pattern rules
     * live in {@link #backPattern}, one branch per style.
     */
    public record Coat(Mat back, Mat belly, Mat cloud, int spot, int iris, int style, int glow, int fireflies) {}

    /**
     * Every skin-like palette here is built through this helper as a five-tone Mat of kind EYE:
     * coat backs and bellies, and the mouth.
     */
    private static Mat sk(String name, int... tones) {
        return new Mat(name, Mat.Kind.EYE, tones);
    }

    /** Shared cloud palette. */
    private static final Mat WHITE_CLOUD = Mat.fur("bwCloud",
            0xA4AABC, 0xC6CCD8, 0xE2E6EE, 0xF6F8FA, 0xFFFFFF);

    /**
     * Mouth tones paint the skull underside (tone 1), the snout and tip undersides (tone 2), and
     * the jaw top (tone 2, or 3 toward the front).
     */
    private static final Mat MOUTH = sk("bwMouth",
            0x1E0C18, 0x341424, 0x4E2032, 0x6C3044, 0x8E4A5A);
    /**
     * Spout tones: tone 4 on top faces, tone 2 on the lowest step's other faces, tone 3 on the
     * other steps.
     */
    private static final Mat WATER = Mat.hard("bwSpout",
            0x5A9AC8, 0x86BCE0, 0xB4DCF2, 0xE2F4FC, 0xFFFFFF);
    private static final Mat BARNACLE = Mat.hard("bwBarnacle",
            0x5E5A56, 0x7E7A72, 0xA09A90, 0xC0BAB0, 0xDAD6CC);

    /**
     * AZUR is also the fallback that coat() returns. Its fireflies value is 0, so fireflyColor
     * gives 0 for it.
     */
    public static final Coat AZUR = new Coat(
            sk("bwAzure", 0x14284E, 0x1E3A6E, 0x2C528E, 0x3A6AB0, 0x5488C8),
            sk("bwAzureBelly", 0x8A96AE, 0xAEB8CC, 0xCED6E4, 0xE8F0FA, 0xFFFFFF),
            WHITE_CLOUD,
            0x9AE8FF, 0x2A3A7A,
            FRECKLES, 0x80E8FF, 0);

    public static final Coat CREPUSCULE = new Coat(
            sk("bwDusk", 0x2A1A46, 0x3C2A62, 0x52387E, 0x6A4A9A, 0x8664B6),
            sk("bwPeach", 0x9E7A70, 0xC49A8E, 0xE4BAAC, 0xFFD8C8, 0xFFF0E8),
            Mat.fur("bwSunset", 0xA0426A, 0xD0607A, 0xF0866E, 0xFFB070, 0xFFDCA0),
            0xFFC070, 0x8A3A6A,
            SUNSET, 0xFFB060, 0);

    /**
     * GALAXIE is the only registered coat with a non-zero fireflies colour. Its GALAXY style also
     * enables the star streaks and the glowing band in backPattern.
     */
    public static final Coat GALAXIE = new Coat(
            sk("bwNight", 0x080820, 0x0E0E30, 0x141440, 0x1A1A4A, 0x2A2A66),
            sk("bwStarBelly", 0x7A72A6, 0x9C94C8, 0xB6AEE0, 0xC8C0F0, 0xE6E0FF),
            Mat.fur("bwNebulaCloud", 0x8A7AB8, 0xAA9ED2, 0xC8C0E6, 0xE4E0F6, 0xFFFFFF),
            0xFFE8A0, 0xFFD86A,
            GALAXY, 0xC8A0FF, 0xC8A0FF);

    /** Registry by variant id. */
    public static final Map<String, Coat> COATS = Map.of(
            "baleine_azur", AZUR,
            "baleine_crepuscule", CREPUSCULE,
            "baleine_galaxie", GALAXIE);

    /**
     * Resolution order: a registered id wins. Otherwise a palette of at least four ints builds a
     * freckled coat (back palette[0], belly palette[1], spot palette[2], iris palette[3], glow
     * palette[4] or 0). Anything else yields AZUR. A null id is tested first because maps from
     * Map.of reject null lookups. Example: an unknown id with a three-entry palette falls through
     * to AZUR.
     */
    public static Coat coat(String id, int[] palette) {
        Coat c = id == null ? null : COATS.get(id);
        if (c != null)
            return c;
        if (palette != null && palette.length >= 4)
            return new Coat(
                    Mat.derived("back", Mat.Kind.EYE, palette[0]),
                    Mat.derived("belly", Mat.Kind.EYE, palette[1]),
                    WHITE_CLOUD, palette[2], palette[3],
                    FRECKLES, palette.length > 4 ? palette[4] : 0, 0);
        return AZUR;
    }

    // Segment counts of the tail and spout chains.
    private static final int TAIL = 5;
    /**
     * Must match the length of the sw and sh arrays in defineHead, which give three spout steps.
     */
    private static final int SPOUT = 3;

    public BaleineV6() {
        super("baleine");
    }

    // --- parts ---
    private Part body, chest, neck, head, jaw, cloudP, spoutP;
    private Part finR, finL, finR2, finL2, flukeP;
    /**
     * Sized by TAIL. Index 0 hangs from body and each later segment hangs from the one before it.
     */
    private final Part[] tail = new Part[TAIL];
    private final Part[] spout = new Part[SPOUT];
    private Eye eyeR, eyeL;

    // --- cubes kept for paint / gear / mirrors ---
    private Cube torso, belly, neckC, skull, snout, tip, jawC, lobe, dorsal, fin1, fin2, barnacle, puffA, puffB;
    /**
     * Layer arrays returned by MammouthV6.mound. Index 0 is the layer that sits on the torso or
     * skull, and the last crown layer receives the brow stamp.
     */
    private Cube[] back, crown;
    private final Cube[] tailC = new Cube[TAIL];
    private final Cube[] spoutC = new Cube[SPOUT];
    // --- build ---

    @Override
    protected void define(CompanionModel m) {
        // The order matters: defineBody sets body and chest, which defineHead and defineTailFins
        // then attach to. The clouds hang from the root, not from body, so body heave, pitch and
        // bank do not move them.
        Part g = m.root();
        defineBody(g);
        defineHead();
        defineTailFins();
        defineClouds(g);
    }

    private void defineBody(Part g) {
        body = g.child("body", 0, 30, 0);
        chest = body.child("chest", 0, 0, 0); // breathing acts here
        torso = chest.cube("torso", -16, -14, -12, 32, 28, 24);
        // The mound layers start at y 14, which is exactly the torso's top (its y range is -14 to
        // 14).
        back = MammouthV6.mound(chest, "back", -15, 14, -11, 30, 22,
                new float[] { 2, 2, 1, 1 },
                new int[] { 0, 2, 4, 7 },
                new int[] { 0, 1, 3, 6 },
                new int[] { 0, 1, 2, 4 });
        // The lowest layer's bottom face lies on the torso top, so it is hidden.
        back[0].hide(Face.BOTTOM);
        // The belly spans y -16 to -14, just under the torso bottom, so its top face would only
        // touch the torso and is hidden.
        belly = chest.cube("belly", -14, -16, -10, 28, 2, 22).hide(Face.TOP);

        // The neck part is rotated 90 degrees about X so the flat neck cube stands across the
        // body's front, where the gear and scarf attach.
        neck = body.child("neck", 0, 0, 11).rot(90, 0, 0);
        neckC = neck.cube("neck", -15, -1, -13, 30, 3, 26); // painted fully transparent; carries the gear
        // Set before the gear and scarf calls below so those base-class helpers see it when they
        // run.
        scarfNeckless = Boolean.FALSE;
        gear(neck, 16, -1, -15, 16, 2, false);
        scarf(neck, 16, -1, -15, 16);
    }

    private void defineHead() {
        head = body.child("head", 0, 0, 12);
        skull = head.cube("skull", -15, -8, 0, 30, 22, 22);
        crown = MammouthV6.mound(head, "crown", -14, 14, 1, 28, 20,
                new float[] { 2, 2, 1, 1 },
                new int[] { 0, 2, 4, 7 },
                new int[] { 0, 1, 2, 3 },
                new int[] { 0, 3, 6, 9 });
        crown[0].hide(Face.BOTTOM);

        // The snout starts at z 22, the skull's front face, and the tip starts at z 28, the
        // snout's front. Each has its back face hidden against the cube behind it.
        snout = head.cube("snout", -12, -8, 22, 24, 16, 6).hide(Face.BACK);
        tip = head.cube("tip", -9, -8, 28, 18, 11, 3).hide(Face.BACK);
        jaw = head.child("jaw", 0, -8, 0);
        // A length of 31 brings the jaw's front to z 31, flush with the tip's front face.
        jawC = jaw.cube("jaw", -14, -6, 0, 28, 6, 31);
        // One barnacle cube plus three shared copies gives four barnacles, all painted by the
        // single fill on barnacle.
        Part bn = jaw.child("barnacles", 0, 0, 0).detail(0.5f);
        barnacle = bn.cube("barnacle", -9, -7, 20, 3, 1, 3);
        bn.share(barnacle, 4, -7, 23);
        bn.share(barnacle, -3, -7, 25);
        bn.share(barnacle, 8, -7, 17);

        // The sockets are turned ±90 degrees about Y so each eye faces outward from its side of
        // the skull.
        Part sockR = head.child("sockR", -15, 0, 0).rot(0, -90, 0);
        Part sockL = head.child("sockL", 15, 0, 0).rot(0, 90, 0);
        eyeR = eye(sockR, "eyeR", 16, -3, 2, 2, 0, 17, -4, 0, 0);
        eyeL = eye(sockL, "eyeL", -18, -3, 2, 2, 0, -18, -4, 0, 0);

        // --- water fountain (hidden until the fountain plays) ---
        spoutP = head.child("spout", 0, 19, 9).hidden();
        // Step widths grow upward (3, 5, 8). Each step starts where the previous one ends, so they
        // sit at y 0, 5 and 10, and -sw/2 centres each one on the column.
        int[] sw = { 3, 5, 8 }, sh = { 5, 5, 4 };
        float y = 0;
        for (int i = 0; i < SPOUT; i++) {
            spout[i] = spoutP.child("spout" + i, 0, y, 0);
            spoutC[i] = spout[i].cube("spout" + i, -sw[i] / 2f, 0, -sw[i] / 2f, sw[i], sh[i], sw[i]);
            noCast.add(spoutC[i]); // a water plume must never drop a skin shadow
            y += sh[i];
        }
    }

    private void defineTailFins() {
        // Widths, heights and lengths taper toward the flukes. A cube spans z from -len to 0 in
        // its part.
        int[] w = { 30, 24, 18, 12, 8 }, h = { 26, 22, 16, 10, 6 }, len = { 12, 11, 10, 9, 8 };
        // Rest pitch per segment in degrees, tilting the first three up and the last one down.
        float[] rx = { 2, 2, 2, 0, -2 };
        Part parent = body;
        for (int i = 0; i < TAIL; i++) {
            // The first segment starts at z -11, one unit inside the torso's back face at -12.
            // Each later one starts one unit inside its parent's back end, for example -12+1 = -11
            // under tail1, whose length is 12.
            tail[i] = parent.child("tail" + (i + 1), 0, 0, i == 0 ? -11 : -len[i - 1] + 1)
                    .rot(rx[i], 0, 0);
            tailC[i] = tail[i].cube("tail" + (i + 1), -w[i] / 2f, -h[i] / 2f, -len[i], w[i], h[i], len[i]);
            if (i > 0)
                // Each segment overlaps its parent, so its front face is hidden.
                tailC[i].hide(Face.FRONT);
            parent = tail[i];
        }
        // On tail2 (height 22, half 11) the dorsal fin spans y 10 to 16, so it starts just below
        // the segment's top face.
        dorsal = tail[1].child("dorsal", 0, 0, 0).detail(0.5f)
                .cube("dorsal", -1, 10, -10, 2, 6f, 9).hide(Face.BOTTOM);
        // Two mirrored lobes form the flukes.
        flukeP = tail[4].child("flukes", 0, 0, -7);
        // The lobe spans x -24 to 0. Mirroring it at x 0 produces the opposite lobe, so both
        // flukes meet at the centre line.
        lobe = flukeP.cube("lobe", -24, -1, -14, 24, 2, 15);
        flukeP.mirror(lobe, 0, -1, -14);

        // --- paddle-fins: a root segment plus a tip segment per side ---
        finR = chest.child("finR", -16, -10, 8).rot(0, 24, 30);
        fin1 = finR.cube("fin1", -18, -1, -5, 18, 2, 10).hide(Face.LEFT);
        finR2 = finR.child("finR2", -18, 0, 0).rot(0, 12, 0);
        fin2 = finR2.cube("fin2", -18, -1, -5, 18, 2, 9).hide(Face.LEFT);
        finL = chest.child("finL", 16, -10, 8).rot(0, -24, -30);
        // Mirrored copies hide RIGHT instead of LEFT, because the inner face swaps sides.
        finL.mirror(fin1, 0, -1, -5).hide(Face.RIGHT);
        finL2 = finL.child("finL2", 18, 0, 0).rot(0, -12, 0);
        finL2.mirror(fin2, 0, -1, -5).hide(Face.RIGHT);
    }

    private void defineClouds(Part g) {
        // A detail weight of 0.25 marks the clouds as lower detail than the barnacles and dorsal
        // fin (0.5).
        cloudP = g.child("clouds", 0, 0, 0).detail(0.25f);
        puffA = cloudP.cube("puffA", -18, 2, -16, 36, 9, 32);
        puffB = cloudP.cube("puffB", -28, 0, -6, 14, 8, 16);
        cloudP.mirror(puffB, 14, 1, 0);
        cloudP.share(puffB, -8, 0, 13);
        cloudP.share(puffB, -2, 1, -27);
        cloudP.mirror(puffB, -14, 6, -6);
    }

    // ================= PAINT =================

    @Override
    protected void paintCoat(Painter p, PixelPainter x, String companionId) {
        // The look's palette is consulted only when the id is not a registered coat.
        Coat c = coat(companionId, p.look.palette());
        paintBody(p, x, c);
        paintHead(p, x, c);
        paintFins(p, x, c);
    }

    private void paintBody(Painter p, PixelPainter x, Coat c) {
        p.fill(torso, t -> skin(x, c, t, 0));
        for (Cube k : back)
            p.fill(k, t -> t.face == Face.TOP ? backPattern(x, c, t, x.dome(c.back, t, back)) : x.dome(c.back, t, back));
        p.fill(belly, t -> pleats(x, c, t));
        // The neck cube only carries gear, so every one of its texels is made transparent.
        p.fill(neckC, t -> {
            t.alpha = 0;
            return 0;
        });
        for (int i = 0; i < TAIL; i++)
            p.fill(tailC[i], t -> skin(x, c, t, 0));
        p.fill(dorsal, t -> {
            // The mask has 6 rows and 9 columns, matching the dorsal cube's height of 6 and length
            // of 9. It trims the slab to a raked triangle.
            x.keepZY(t, PixelPainter.mask("#########", "_########", "__#######", "____#####", "______###", "________#"));
            return x.flat(c.back, t, t.face == Face.TOP ? 0 : -1, 1.5f);
        });

        // Cloud puffs: corners cut away, ragged sides.
        for (Cube k : new Cube[] { puffA, puffB }) {
            p.fill(k, t -> {
                // Rounding up after subtracting 0.001 turns a face width of 8.0000001 into 8
                // instead of 9, while a width of 7.5 still gives 8.
                int n = (int) Math.ceil(t.fw - 0.001f);
                int mH = (int) Math.ceil(t.fh - 0.001f);
                // ci and cj are the distances to the nearest column and row edge. A sum below 2
                // removes three texels at each corner, for example (0,0), (1,0) and (0,1). Bottom
                // faces keep their corners.
                int ci = Math.min(t.i, n - 1 - t.i);
                int cj = Math.min(t.j, mH - 1 - t.j);
                if (ci + cj < 2 && t.face != Face.BOTTOM) {
                    t.alpha = 0;
                    return 0;
                }
                if (t.side())
                    x.jag(t, 2);
                // Sunset clouds use a flat tone 2 on side texels where down() exceeds 0.4.
                if (c.style == SUNSET && t.side() && t.down() > 0.4f)
                    return c.cloud.tone(2);
                return x.c(c.cloud, t, t.face == Face.BOTTOM ? -1 : 0);
            });
        }
    }

    /** A modelled skin surface: patterned back, pleated belly. */
    private static int skin(PixelPainter x, Coat c, Texel t, int shift) {
        // Face rules in order: the bottom is pleated, the top is patterned, LEFT and RIGHT are
        // pleated where down() exceeds 0.72, and any side face is patterned where down() is below
        // 0.35. Everything else keeps the flat back tone. FRONT and BACK faces are never pleated.
        if (t.face == Face.BOTTOM)
            return pleats(x, c, t);
        if (t.face == Face.TOP)
            return backPattern(x, c, t, x.flat(c.back, t, shift, 1.5f));
        if ((t.face == Face.LEFT || t.face == Face.RIGHT) && t.down() > 0.72f)
            return pleats(x, c, t);
        int base = x.flat(c.back, t, shift, 1.5f);
        return t.side() && t.down() < 0.35f ? backPattern(x, c, t, base) : base;
    }

    /**
     * Ventral pleats: a darker groove on every third column of
     * the underside and every third row of the sides.
     */
    private static int pleats(PixelPainter x, Coat c, Texel t) {
        // floorMod keeps the grooves regular across negative x. For example, x -0.5 floors to -1
        // and floorMod gives 2, so there is no groove, while x -3 gives 0, so there is a groove.
        boolean groove = t.face == Face.BOTTOM
                ? Math.floorMod((int) Math.floor(t.x), 3) == 0
                : t.j % 3 == 0;
        return x.flat(c.belly, t, groove ? -1 : 0, 1.5f);
    }

    /**
     * Back markings. Spots are placed in 5x5 cells hashed from
     * position and face, so the pattern continues across cubes.
     */
    private static int backPattern(PixelPainter x, Coat c, Texel t, int base) {
        // Offsetting by 64 and 128 keeps typical coordinates positive. Adding y to x lets side
        // faces vary from row to row. Example: x 3.2, y 0 gives 67, which lands in cell 13.
        int cx = Math.floorDiv((int) Math.floor(t.x + 64f) + (int) Math.floor(t.y), 5);
        int cz = Math.floorDiv((int) Math.floor(t.z + 128f), 5);
        // Seeding the hash with the face ordinal gives each face direction its own layout.
        int h = SkinNoise.hash(cx, cz, 180 + t.face.ordinal());
        // sx and sz choose one texel inside the 5x5 cell. The spot needs the hash's low two bits
        // to be zero, so about one cell in four carries exactly one spot.
        int sx = Math.floorMod(h >>> 4, 5);
        int sz = Math.floorMod(h >>> 8, 5);
        boolean spot = (h & 3) == 0
                && Math.floorMod((int) Math.floor(t.x + 64f) + (int) Math.floor(t.y), 5) == sx
                && Math.floorMod((int) Math.floor(t.z + 128f), 5) == sz;

        switch (c.style) {
            case FRECKLES:
                if (spot) {
                    t.glow = c.glow;
                    t.glowA = 0.85f;
                    return c.spot;
                }
                return base;

            case GALAXY:
                // band is the distance from the wavy line x = -4·sin(0.12z). Texels on the top
                // face within 3 of it glow, with a brighter core within 1.2.
                float band = Math.abs(t.x + (float) Math.sin(t.z * 0.12f) * 4f);
                // Besides spots, cells with h & 15 equal to 5 light the whole row sz of the cell,
                // which gives a 5-texel streak along x.
                if (spot || ((h & 15) == 5
                        && Math.floorMod((int) Math.floor(t.z + 128f), 5) == sz)) {
                    t.glow = c.glow;
                    t.glowA = 0.95f;
                    // Stars are either white or the coat's spot colour.
                    return (h & 32) != 0 ? 0xFFFFFF : c.spot;
                }
                // Sinuous glowing band along the top.
                if (band < 3f && t.face == Face.TOP) {
                    t.glow = c.glow;
                    t.glowA = band < 1.2f ? 0.6f : 0.3f;
                    return band < 1.2f ? Col.mix(c.glow, 0xFFFFFF, 0.2f) : Col.shade(c.glow, 0.6f);
                }
                return base;

            default: // SUNSET and any other style
                // A SUNSET spot blends 45% of the spot colour into the underlying tone instead of
                // replacing it.
                return spot ? Col.mix(base, c.spot, 0.45f) : base;
        }
    }

    private void paintHead(Painter p, PixelPainter x, Coat c) {
        p.fill(skull, t -> {
            if (t.face == Face.BOTTOM)
                return MOUTH.tone(1);
            return skin(x, c, t, 0);
        });
        for (Cube k : crown)
            p.fill(k, t -> x.dome(c.back, t, crown));
        // The brow stamp sits on the top face of the last crown layer and is drawn in the coat's
        // two darkest back tones.
        x.stamp(crown[crown.length - 1], Face.TOP, 5, 4, new String[] {
                "hh..hh",
                "dd..dd",
        }, PixelPainter.pal('h', c.back.tone(0), 'd', c.back.tone(1)));
        p.fill(snout, t -> t.face == Face.BOTTOM ? MOUTH.tone(2) : x.flat(c.back, t, 0, 1.5f));
        p.fill(tip, t -> t.face == Face.BOTTOM ? MOUTH.tone(2) : x.flat(c.back, t, 0, 1.5f));
        p.fill(jawC, t -> {
            // Jaw top faces show the mouth interior, lighter where lz exceeds 18. Row 0 of the
            // side faces is drawn as a dark lip line.
            if (t.face == Face.TOP)
                return MOUTH.tone(t.lz > 18 ? 3 : 2);
            if (t.side() && t.j == 0)
                return c.back.tone(0);
            return pleats(x, c, t);
        });
        p.fill(barnacle, t -> x.flat(BARNACLE, t, t.face == Face.BOTTOM ? 0 : 1, 1.0f));

        for (Eye e : new Eye[] { eyeR, eyeL }) {
            // The last row of the upper lid's front face takes the darkest back tone, reading as a
            // lash line.
            p.fill(e.upperCube, t -> t.face == Face.FRONT && t.j == (int) Math.ceil(t.fh) - 1 ? c.back.tone(0) : x.flat(c.back, t, 0, 1.5f));
            p.fill(e.lowerCube, t -> x.flat(c.back, t, 0, 1.5f));
            p.fill(e.pupilCube, t -> 0x06060C);
        }
        // One palette serves both eye stamps. The right and left layouts are mirror images, so the
        // highlight G sits on the opposite side of the iris in each.
        Map<Character, Integer> ey = PixelPainter.pal(
                's', c.back.tone(1), 'D', c.back.tone(0),
                'G', 0xF4F6FA, 'E', c.iris, 'e', Col.shade(c.iris, 0.65f));
        x.stamp(skull, Face.RIGHT, 15, 16, new String[] {
                "DDDD",
                "sGEs",
                "seEs",
                ".ss.",
        }, ey);
        x.stamp(skull, Face.LEFT, 3, 16, new String[] {
                "DDDD",
                "sEGs",
                "sEes",
                ".ss.",
        }, ey);

        // Shown only while the fountain plays.
        for (int i = 0; i < SPOUT; i++) {
            final int k = i;
            p.fill(spoutC[i], t -> {
                int n = (int) Math.ceil(t.fw - 0.001f);
                // Ragged lower rim on the widest step.
                if (k == 2 && t.side()
                        && ((t.i + t.j) % 3 == 0 || t.i == 0 || t.i == n - 1)
                        && t.j < 2) {
                    t.alpha = 0;
                    return 0;
                }
                return WATER.tone(t.face == Face.TOP ? 4 : k == 0 ? 2 : 3);
            });
        }
    }

    private void paintFins(Painter p, PixelPainter x, Coat c) {
        p.fill(fin1, t -> finTexel(x, c, t, false));
        p.fill(fin2, t -> finTexel(x, c, t, true));

        // Each fluke lobe is cut to a swept shape: a leading edge
        // that recedes outward and a trailing edge with a notch
        // near the middle.
        p.fill(lobe, t -> {
            // u runs from 0 at the lobe's root (lx 0) to 1 at its outer tip (lx -24). Texels are
            // kept between trail and lead+1. Example: at u 0.5, lead is -3.5 and trail is -12.5,
            // so lz from -12.5 to -2.5 survives. At u 0 the notch raises trail to -10.
            float u = Rigs.clamp(-t.lx / 24f, 0f, 1f);
            float lead = -1f - 5f * u;
            float trail = -14f + 6f * u * u + (u < 0.12f ? 4f : 0f);
            if (t.lz > lead + 1f || t.lz < trail) {
                t.alpha = 0;
                return 0;
            }
            if (t.face == Face.BOTTOM)
                return x.flat(c.belly, t, 0, 1.5f);
            // Texels within 1.5 of the trailing edge take a tone one step lighter or darker than
            // the rest of the top face.
            return x.flat(c.back, t, t.lz < trail + 1.5f ? 1 : 0, 1.5f);
        });
    }

    /**
     * One paddle segment in its local coordinates: the tip
     * segment tapers outward, the edge gets light stripes and
     * everything outside the outline is transparent.
     */
    private static int finTexel(PixelPainter x, Coat c, Texel t, boolean tip) {
        // The tip half-width shrinks from 4.5 at lx 0 to 1.125 at lx -18. The tip cube spans z -5
        // to 4, so its centre line is at -0.5. The root cube spans -5 to 5, so its centre is 0.
        float half = tip
                ? 4.5f * (1f - Rigs.clamp(-t.lx / 18f, 0f, 1f) * 0.75f)
                : 5f;
        if (Math.abs(t.lz - (tip ? -0.5f : 0f)) > half + 0.25f) {
            t.alpha = 0;
            return 0;
        }
        if (t.face == Face.BOTTOM)
            return x.flat(c.belly, t, 0, 1.5f);
        // The edge is the last 1.2 units on the +z side of the outline. Every third lx column
        // there becomes a light belly-tone stripe.
        boolean edge = t.lz > (tip ? -0.5f : 0f) + half - 1.2f;
        if (edge && Math.floorMod((int) Math.floor(t.lx), 3) == 0)
            return c.belly.tone(3);
        return x.flat(c.back, t, 0, 1.5f);
    }

    @Override
    public int fireflyColor(String companionId) {
        // Only registered coats are looked up, so palette-derived coats and unknown ids return 0,
        // as AZUR and CREPUSCULE do.
        Coat c = companionId == null ? null : COATS.get(companionId);
        return c == null ? 0 : c.fireflies;
    }

    // ================= MOTION =================

    private final float[] lids = new float[2];

    @Override
    public void animate(Pose p, AnimState s) {
        float t = s.time;
        boolean d = s.detail;
        // cur stays 0 outside detail mode, so none of the action cases or per-action eye overrides
        // below can fire.
        int cur = d ? s.current() : 0;

        // --- rest: sitting or sleeping settles the whale instead of swimming ---
        float sleepW = Math.max(Rigs.ease(s.sleep),
                d ? Math.min(1f, s.play(27) * 3) : 0);
        float awake = 1f - sleepW;
        // Sitting is scaled by awake, so once sleep takes over, rest follows the sleep weight.
        // restW then fades swimming speed and joy.
        float restW = Math.max(Rigs.ease(s.sit) * awake, sleepW);

        float speed = Rigs.clamp(s.walkSpeed, 0, 2) * (1 - restW);
        float joy = s.happy * (1 - restW);
        swim(p, s, speed, awake, restW);
        // Base jaw gap from joy. Actions add to it, and the total is clamped to 0–0.5 before the
        // jaw is rotated.
        float jawOpen = 0.08f * joy;
        fins(p, s, speed, joy, awake);
        clouds(p, s, restW);
        // The fountain is posed only while joy is above 0.001. Leaps call fountain separately.
        if (joy > 0.001f)
            fountain(p, t, joy);

        if (d)
            jawOpen = actions(p, s, cur, 1 - restW, jawOpen);
        p.rotX(jaw, Rigs.clamp(jawOpen, 0, 0.5f));

        // expression writes blink into lids[0] and squint into lids[1]. The array is reused every
        // frame.
        expression(s, lids);
        float blink = lids[0], squint = lids[1];
        // Actions 12, 25 and 27 close the eyes, and 18 and 26 keep them at least 0.6 closed.
        // Action 24 is checked last, so it forces both eyes wide open.
        if (cur == 12 || cur == 25 || cur == 27)
            blink = 1;
        if (cur == 18 || cur == 26)
            blink = Math.max(blink, 0.6f);
        if (cur == 24) {
            squint = 0;
            blink = 0;
        }
        poseEye(p, eyeR, blink, squint, 0);
        poseEye(p, eyeL, blink, squint, 0);
        poseGear(p, s, restW);
    }

    /**
     * Tail wave + flukes + body heave and tilt + the breathing
     * chest + head follow. Resting bends the tail down and
     * lowers the body.
     */
    private void swim(Pose p, AnimState s, float speed, float awake, float restW) {
        float t = s.time;
        float sway = s.spring[0], tip = s.spring[1], bob = s.spring[2];
        // Idle motion fades out as speed approaches 1. The swim amplitude keeps growing up to
        // speed 1.4, reaching 0.154.
        float idleA = 0.05f * awake * (1 - Rigs.clamp(speed, 0, 1));
        float swimA = 0.11f * Rigs.clamp(speed, 0, 1.4f);

        for (int i = 0; i < TAIL; i++) {
            // Amplitude grows toward the flukes.
            float k = 0.6f + i * 0.25f;
            // A phase lag of 0.7 per segment makes the crest travel from the body toward the
            // flukes. The factor k runs 0.6, 0.85, 1.1, 1.35, 1.6.
            float wave = Rigs.sin(t * 0.06f - i * 0.7f) * idleA
                    + Rigs.sin(t * 0.16f - i * 0.7f) * swimA;
            // Each segment bends rad(5) further while resting. Since each segment is a child of
            // the one before, the bends add up along the chain.
            p.rotX(tail[i], wave * k + bob * 0.04f * k + rad(5) * restW);
            // The first three segments follow spring[0] and the last two follow spring[1].
            p.rotY(tail[i], -(i < 3 ? sway : tip) * 0.2f);
        }
        // A phase of 3.6 continues the tail's lag past the last segment, which sits at 4·0.7 =
        // 2.8.
        p.rotX(flukeP, Rigs.sin(t * 0.16f - 3.6f) * swimA * 1.6f
                + Rigs.sin(t * 0.06f - 3.6f) * idleA * 1.5f);
        // Example: vy 0.5 times 1.2 is 0.6, which clamps to 0.25 of pitch.
        p.rotX(body, -Rigs.sin(t * 0.16f + 0.4f) * swimA * 0.25f
                // The pitch follows the vertical speed, faded out while resting.
                - Rigs.clamp(s.vy * 1.2f, -0.25f, 0.25f) * (1 - restW));
        // The body bobs ±1.4 while awake and drops 5 units at full rest.
        p.move(body, 0, Rigs.sin(t * 0.05f) * 1.4f * awake - 5 * restW, 0);
        // The turn rate banks the body, clamped to ±0.3. For example, turn 0.2 gives -0.3 at the
        // clamp.
        p.rotZ(body, -Rigs.clamp(s.turn * 2.5f, -0.3f, 0.3f) + Rigs.sin(t * 0.04f) * 0.02f * awake);
        // The last argument, 1 - awake, is the sleep weight passed to the breathing blend.
        Rigs.breatheBlend(p, chest, t, 0.06f, 0.012f, 0.04f, 0.025f, 1 - awake);

        // The head uses only 20% of the clamped yaw and 15% of the clamped pitch, both faded out
        // by sleep.
        float hy = Rigs.clamp(s.headYaw, -0.8f, 0.8f) * awake;
        p.rotY(head, hy * 0.2f).rotX(head, Rigs.clamp(s.headPitch, -0.5f, 0.5f) * 0.15f * awake);
    }

    /** Paddle-fin strokes and sweep; happy fluke flaps. */
    private void fins(Pose p, AnimState s, float speed, float joy, float awake) {
        float t = s.time;
        float stroke = Rigs.sin(t * 0.07f) * 0.12f * awake // idle flutter
                + Rigs.sin(t * 0.6f) * 0.35f * joy; // happy flaps
        float sweep = 0.35f * Rigs.clamp(speed, 0, 1); // paddles trail back when swimming
        p.rotZ(finR, stroke).rotZ(finL, -stroke).rotY(finR, sweep).rotY(finL, -sweep);
        // The tip segments follow at half amplitude.
        p.rotZ(finR2, stroke * 0.5f).rotZ(finL2, -stroke * 0.5f);
        // The joy flap beats at 0.5, faster than the swim wave's 0.16 frequency.
        p.rotX(flukeP, Rigs.sin(t * 0.5f) * 0.18f * joy);
    }

    /**
     * The cloud mass on its own clocks: slow turn, gentle
     * swelling and a small bob.
     */
    private void clouds(Pose p, AnimState s, float restW) {
        float t = s.time;
        p.rotY(cloudP, Rigs.sin(t * 0.02f) * 0.08f);
        float sw = 1 + Rigs.sin(t * 0.045f) * 0.03f;
        // The cloud width and depth swell by up to 3%, and the height by up to 5% with a phase
        // offset.
        p.scale(cloudP, sw, 1 + Rigs.sin(t * 0.045f + 1) * 0.05f, sw);
        // Rest lowers the clouds by one unit.
        p.move(cloudP, 0, Rigs.sin(t * 0.05f + 1.2f) * 0.6f - 1 * restW, 0);
    }

    /** The water spout: three rising steps that pulse. */
    private void fountain(Pose p, float t, float a) {
        p.show(spoutP, true);
        // A rectified sine makes the column swell and shrink.
        float puls = 0.6f + 0.4f * Math.abs(Rigs.sin(t * 0.35f));
        for (int i = 0; i < SPOUT; i++) {
            // Higher steps need more joy: at a 0.5 the growth factors are 0.7, 0.45 and 0.2, each
            // times puls. Width and depth never fall below 60%.
            float g = Rigs.clamp(a * 1.4f - i * 0.25f, 0, 1) * puls;
            p.scale(spout[i], 0.6f + 0.4f * g, g, 0.6f + 0.4f * g);
        }
        // The steps are stacked at y 5 and 10. These offsets sink them back toward the base as
        // puls·a falls. Example: a 0.5 with puls 0.6 gives 0.7, so the steps drop 3.5 and 7.
        p.move(spout[1], 0, -5 * (1 - puls * a), 0);
        p.move(spout[2], 0, -10 * (1 - puls * a), 0);
    }

    /**
     * Per-action poses. Returns the jaw opening with the
     * action's contribution added.
     */
    private float actions(Pose p, AnimState s, int cur, float w, float jaw) {
        float t = s.time, u = s.actionT;
        switch (cur) {
            // Shake: a fast sine banks the body and sways every tail segment together.
            case 1, 8, 11: {
                float a = s.play(cur) * w;
                float sh = Rigs.sin(t * 1.6f) * a;
                p.rotZ(body, sh * 0.12f);
                for (int i = 0; i < TAIL; i++)
                    p.rotY(tail[i], sh * 0.06f);
                break;
            }
            case 2, 24: {
                float a = s.play(cur) * w;
                // u from 0 to 1 traces one full sine cycle of body yaw.
                p.rotY(body, Rigs.sin(6.2831855f * u) * 0.25f * a);
                if (cur == 24)
                    p.rotZ(finR, -0.3f * a).rotZ(finL, 0.3f * a);
                break;
            }
            case 3, 13, 19: {
                float a = s.play(cur) * w;
                p.rotX(body, 0.25f * a);
                jaw += Math.max(0, Rigs.sin(t * 0.6f)) * 0.4f * a;
                break;
            }
            // The spin ignores play and w, so it turns the whole model by an eased full turn of u.
            case 4, 15: // full spin
                p.rotY(p.model.root(), Rigs.ease(u) * 6.2831855f);
                break;
            case 5, 9, 17, 21: { // leap
                float a = s.play(cur) * w;
                float arc = Rigs.sin(3.1415927f * u);
                // The height of the arc uses w, while the pitch runs from -0.35 to 0.35, scaled by
                // a, as u goes from 0 to 1.
                p.move(p.model.root(), 0, arc * 10 * w, 0);
                p.rotX(body, (-0.35f + 0.7f * u) * a);
                p.rotZ(finR, -0.6f * a).rotZ(finL, 0.6f * a);
                for (int i = 0; i < TAIL; i++)
                    p.rotX(tail[i], (0.12f - 0.24f * u) * a);
                // A leap shows the spout at the action's weight, independent of joy.
                fountain(p, t, a);
                jaw += 0.15f * a;
                break;
            }
            case 6, 12, 14, 22: { // roll onto one flank
                float a = s.play(cur) * w;
                p.rotZ(body, 0.35f * a).rotZ(finL, (-0.8f + Rigs.sin(t * 0.5f) * 0.3f) * a);
                p.rotX(flukeP, Rigs.sin(t * 0.4f) * 0.25f * a);
                break;
            }
            case 7, 25: {
                // This case is not scaled by w, so it plays at full strength even while resting.
                float a = s.play(cur);
                p.rotX(body, -0.12f * a).rotZ(finR, -0.4f * a).rotZ(finL, 0.4f * a);
                jaw += 0.45f * a;
                break;
            }
            case 16, 20: {
                float a = s.play(cur) * w;
                p.move(body, 0, -6 * a, 0);
                if (cur == 16)
                    p.rotZ(body, 3.1415927f * Math.min(1, a * 2));
                break;
            }
            case 18, 23, 26: {
                float a = s.play(cur) * w;
                // Actions 23 and 26 also spin the body about Z by an eased full turn, while 18
                // only tilts.
                if (cur != 18)
                    p.rotZ(body, Rigs.ease(u) * 6.2831855f * w);
                p.rotX(head, -0.15f * a).rotX(body, -0.1f * a);
                p.rotZ(finR, -0.5f * a).rotZ(finL, 0.5f * a);
                jaw += (0.35f + Rigs.sin(t * 0.3f) * 0.06f) * a;
                break;
            }
            default:
                break;
        }
        return jaw;
    }

    @Override
    protected void portraitTune(VanillaSpecies.Portrait p) {
        // Portrait camera settings for this species.
        p.yaw = 42;
        p.zoom = 1.0f;
    }

    @Override
    public float height() {
        return 50;
    }

    @Override
    public float radius() {
        return 40;
    }

    @Override
    public float hover() {
        // This evaluates to about 1.067.
        return 2.4f / 2.25f;
    }

}

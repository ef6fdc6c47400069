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
 * Rampant Mignon &mdash; a six-legged crawler with eyes set into the
 * skull, two-segment antennae and a glowing lantern on its tail tip.
 *
 * <p>Three registered coats (Vide, Purpur, Faille), plus a fallback
 * built from the companion's palette for unknown ids.
 */
public final class RampantMignonV6 extends HexapodV6 {
    // ------------------------------------------------------------------
    // coats &mdash; skin, shell plate and leg materials, iris and lantern
    // colours, the rift lantern style and the firefly colour (0 = none).
    // ------------------------------------------------------------------
    public record Coat(Mat skin, Mat plate, Mat leg,
                       int iris, int bulb, boolean rift, int fireflies) {}

    /** The base coat. */
    public static final Coat VIDE = new Coat(
            new Mat("crawlerSkin", Mat.Kind.EYE, new int[] {
                    0x0E0A18, 0x18122A, 0x241A3A, 0x30244C, 0x46366A}),
            Mat.hard("crawlerPurpur",
                    0x5E3E6C, 0x7E5690, 0x946CA4, 0xA676B0, 0xC69ED0),
            Mat.hard("crawlerLeg",
                    0x060408, 0x0C0810, 0x100C16, 0x181220, 0x2A2236),
            0xFF70E0, 0xFF3ADC, false, 0);

    /** Purpur coat: pale polished plates over a purple skin. */
    public static final Coat PURPUR = new Coat(
            new Mat("purpurSkin", Mat.Kind.EYE, new int[] {
                    0x2E1E3C, 0x42304E, 0x563E68, 0x6A4A80, 0x8A6AA2}),
            Mat.hard("polishedPurpur",
                    0x8A6A96, 0xAA86B6, 0xC49ECE, 0xD8B0E0, 0xF0D4F6),
            Mat.hard("purpurLeg",
                    0x120A1A, 0x1C1226, 0x241830, 0x2A1A38, 0x40304E),
            0x2AF0D6, 0x2AF0D6, false, 0);

    /** Rift coat: near-black skin and legs, pink plates, a cracked
     *  lantern and pink fireflies. */
    public static final Coat FAILLE = new Coat(
            new Mat("riftSkin", Mat.Kind.EYE, new int[] {
                    0x040208, 0x07040C, 0x0A0610, 0x120A1C, 0x22162E}),
            Mat.hard("riftPlate",
                    0x8A1A70, 0xB82696, 0xE02EBC, 0xFF3ADC, 0xFF8AEC),
            Mat.hard("riftLeg",
                    0x020104, 0x040206, 0x05030A, 0x0A0612, 0x1A1224),
            0xFFB0F2, 0xFF3ADC, true, 0xFF3ADC);

    /**
     * Colours for a companion. A registered id wins; an unknown id with
     * a palette of at least five colours paints with that palette (a
     * very dark first colour is lightened a little for the skin);
     * everything else gets Vide.
     */
    public static Coat coat(final String id, final int[] pal) {
        // Map.of maps throw NullPointerException on get(null), so a null id skips the lookup and
        // falls through to the palette.
        final Coat c = id == null ? null : COATS.get(id);
        if (c != null) return c;
        // The fallback reads pal[0] to pal[4], so a missing or shorter palette gets Vide.
        if (pal == null || pal.length < 5) return VIDE;
        // A first colour with luma under 0.12 is mixed 10% toward white before it becomes the
        // skin.
        final int skin = Col.luma(pal[0]) < 0.12f ? Col.mix(pal[0], 0xFFFFFF, 0.10f) : pal[0];
        // Palette order is skin, plate, leg, iris, lantern, and a zero lantern colour reuses the
        // iris. Palette coats never get the rift lantern or fireflies.
        return new Coat(Mat.derived("skin", Mat.Kind.EYE, skin),
                Mat.derived("plate", Mat.Kind.HARD, pal[1]),
                Mat.derived("leg", Mat.Kind.HARD, pal[2]), pal[3],
                pal[4] != 0 ? pal[4] : pal[3], false, 0);
    }

    /** Registered coats by companion id. */
    public static final Map<String, Coat> COATS =
            Map.of("rampant_mignon", VIDE, "rampant_mignon_purpur", PURPUR,
                    "rampant_mignon_faille", FAILLE);

    // ------------------------------------------------------------------
    // named parts
    // ------------------------------------------------------------------
    private Part bulb;
    private Cube torso, shell, ridge, skull, ant1, ant2, leg, seg0, seg, bulbC, bulbCap;

    public RampantMignonV6() {
        super("rampant_mignon");
        // gait and tail-wag tuning for this species
        this.swing = 0.5f;
        this.lift = 0.45f;
        this.tailCalm = 0.05f;
        this.tailJoy = 0.15f;
    }

    @Override
    protected void define(final CompanionModel m) {
        final Part root = m.root();
        body = root.child("body", 0, 2.5f, 0);
        chest = body.child("chest", 0, 0, 0);
        // thorax with a stepped shell and ridge on top
        torso = chest.cube("torso", -3.0f, 0, -3.5f, 6, 4, 7);
        // The shell starts at y 4, the torso's top, and the ridge at y 5, the shell's top. Their
        // bottom faces would sit flush on the layer below, so they are hidden.
        shell = chest.cube("shell", -2.0f, 4, -3.0f, 4, 1, 6).hide(Face.BOTTOM);
        ridge = chest.cube("ridge", -1.0f, 5, -2.0f, 2, 1, 4).hide(Face.BOTTOM);

        head = body.child("head", 0, 0.5f, 3.5f);
        skull = head.cube("skull", -3.0f, -0.5f, 0, 6, 5, 4);
        // eyes set into the skull
        eyeR = eye(head, "eyeR", -3.0f, 3.5f, 2.0f, 2, 4, -2.0f, 2.5f, -1, 0);
        eyeL = eye(head, "eyeL", 1.0f, 3.5f, 2.0f, 2, 4, 1.0f, 2.5f, 0, 1);

        // two-segment curved antennae
        antR = new Part[2];
        antL = new Part[2];
        for (int sd = 0; sd < 2; sd++) {
            final Part[] a = (sd == 0) ? antR : antL;
            final float sg = sd == 0 ? 1f : -1f;
            // The right antenna (sd 0) sits at x -1.5 and rolls +22°. The left uses the negated x
            // and roll.
            a[0] = head.child(sd == 0 ? "antR" : "antL", -1.5f * sg, 4.5f, 2)
                    .rot(-20, 0, 22 * sg);
            // The tip joint sits at y 2, the top of the 2-tall stalk cube.
            a[1] = a[0].child(sd == 0 ? "antR2" : "antL2", 0, 2, 0).rot(80, 0, 0);
            // Only the first pass authors the cubes and the left pass mirrors ant1 and ant2, so
            // the right side must run first.
            if (sd == 0) {
                ant1 = a[0].cube("ant1", -0.5f, 0, -0.5f, 1, 2, 1).hide(Face.BOTTOM);
                ant2 = a[1].cube("ant2", -0.5f, 0, -0.5f, 1, 1, 1).hide(Face.BOTTOM);
            } else {
                a[0].mirror(ant1, -0.5f, 0, -0.5f);
                a[1].mirror(ant2, -0.5f, 0, -0.5f);
            }
        }
        noCast.add(ant1);
        noCast.add(ant2);

        // six 1x3x1 legs in three pairs along the body, splayed 15° out
        final float[] lz = {2f, 2f, 0f, 0f, -2f, -2f};
        // Even indices get side -1 and odd ones +1, so the pairs (0,1), (2,3) and (4,5) each share
        // one z from lz. Leg 0 must come first because it creates the cube the others share or
        // mirror.
        for (int i = 0; i < 6; i++) {
            final float side = (i & 1) == 0 ? -1f : 1f;
            legs[i] = body.child("leg" + i, 3f * side, 0.5f, lz[i])
                    .rot(0, 0, 15 * side);
            // one authored cube, shared on its own side and mirrored on the other
            if (i == 0) leg = legs[i].cube("leg", -0.5f, -3, -0.5f, 1, 3, 1).hide(Face.TOP);
            else if (side < 0f) legs[i].share(leg, -0.5f, -3, -0.5f);
            else legs[i].mirror(leg, -0.5f, -3, -0.5f);
        }

        // three-segment tail curling up over the back
        final Part t0 = body.child("tail0", 0, 2.5f, -3.5f).rot(-5, 0, 0);
        // Each joint sits half a unit below the top of the segment beneath it (seg0 is 4 tall with
        // tail1 at 3.5, seg is 3 tall with tail2 at 2.5), so the segments overlap where they bend.
        seg0 = t0.cube("seg0", -0.5f, 0, -0.5f, 1, 4, 1).hide(Face.BOTTOM);
        final Part t1 = t0.child("tail1", 0, 3.5f, 0).rot(40, 0, 0);
        seg = t1.cube("seg", -0.5f, 0, -0.5f, 1, 3, 1).hide(Face.BOTTOM);
        final Part t2 = t1.child("tail2", 0, 2.5f, 0).rot(55, 0, 0);
        // tail2 shares seg, so painting seg also paints the last segment.
        t2.share(seg, -0.5f, 0, -0.5f);
        // Kept in root-to-tip order: extras indexes tail[0] and tail[1] and sums the whole chain.
        tail = new Part[] {t0, t1, t2};

        // the lantern at the tail tip: cap and glowing core
        bulb = t2.child("bulb", 0, 3.0f, 0);
        // The lantern hangs below its pivot, which sits at y 3, the top of the shared segment. The
        // cap spans y -1 to 0 and the core y -3 to -1.
        bulbCap = bulb.cube("bulbCap", -0.5f, -1, -0.5f, 1, 1, 1);
        bulbC = bulb.cube("bulbC", -1, -3, -1, 2, 2, 2);
        noCast.add(bulbC);
        noCast.add(bulbCap);

        // neck anchor for gear and scarf
        final Part neckP = head.child("neck", 0, 0, 0);
        gear(neckP, 3.0f, -0.5f, 0, 4, 1, true);

        this.scarfStandoff = 0.5f;
        scarf(neckP, 3.0f, -1.0f, 0, 4);
    }

    // ------------------------------------------------------------------
    // paint
    // ------------------------------------------------------------------
    @Override
    protected void paintCoat(final Painter p, final PixelPainter x, final String companionId) {
        final Coat c = coat(companionId, p.look.palette());
        final boolean glow = p.look.glow();

        // plated top, skin everywhere else
        p.fill(torso, t -> t.face == Face.TOP ? plateC(x, c, t, -1)
                : skinC(x, c, t, glow));
        // The torso top, shell and ridge pass tone shifts -1, 0 and 1, so each stacked layer is
        // one step from the one below.
        p.fill(shell, t -> plateC(x, c, t, 0));
        p.fill(ridge, t -> plateC(x, c, t, 1));

        // head skin
        p.fill(skull, t -> skinC(x, c, t, glow));

        // antennae: leg-coloured stalk, glowing tip
        p.fill(ant1, t -> x.c(c.leg, t, 2));
        // The tip is the lantern colour mixed a quarter toward white. With glow on, it glows at
        // 0.60.
        p.fill(ant2, t -> {
            if (glow) { t.glow = c.bulb; t.glowA = 0.60f; }
            return Col.mix(c.bulb, 0xFFFFFF, 0.25f);
        });

        // legs, with row 2 toned differently
        p.fill(leg, t -> x.c(c.leg, t, t.j == 2 ? 2 : 1));

        // tail segments
        p.fill(seg0, t -> x.c(c.leg, t, 2));
        // tail2 shares seg, so this one fill covers both upper segments.
        p.fill(seg, t -> x.c(c.leg, t, 2));

        // lantern cap and core
        p.fill(bulbCap, t -> x.c(c.leg, t, 2));
        p.fill(bulbC, t -> bulbColour(c, t, glow));

        // eyes
        for (final VanillaSpecies.Eye e : new VanillaSpecies.Eye[] {eyeR, eyeL}) {
            p.fill(e.upperCube, t -> x.c(c.skin, t, 1));
            p.fill(e.lowerCube, t -> x.c(c.skin, t));
            p.fill(e.pupilCube, t -> 0xFFFFFF);
        }

        // face: shaded brow row over the irises, mouth below
        final java.util.Map<Character, Integer> pal = PixelPainter.pal(
                'D', Col.shade(c.iris, .30f), 'I', c.iris, 'M', 0x0A0610);
        // The 6x5 pattern matches the skull's front face, 6 wide and 5 tall. Row 2 holds the
        // irises.
        x.stamp(skull, Face.FRONT, 0, 0, new String[] {
                "......",
                "DD..DD",
                "II..II",
                "..MM..",
                "......"}, pal);
        // the iris texels glow
        if (glow) {
            // These columns of row 2 are the 'I' cells of the stamp above and must move with them.
            for (final int i : new int[] {0, 1, 4, 5}) {
                x.glow(skull, Face.FRONT, i, 2, c.iris, .40f);
            }
        }
    }

    /** Skin with the carapace freckled in. */
    private static int skinC(final PixelPainter x, final Coat c,
                              final Texel t, final boolean glow) {
        // Front and bottom faces are never freckled.
        if (t.face == Face.FRONT || t.face == Face.BOTTOM) return x.c(c.skin, t, 1);
        // Texels whose hash is a multiple of 16 take plate tone 4. The hash depends only on u and
        // v, so freckles land in the same place on every paint.
        return SkinNoise.hash(t.u, t.v, 0x7A11) % 16 == 0
                ? c.plate.tone(4) : x.c(c.skin, t, 1);
    }

    /** Carapace plates: stamped seam grid, face-aware, just darker. */
    private static int plateC(final PixelPainter x, final Coat c,
                               final Texel t, final int shift) {
        // On top faces a seam is a texel where both i and j are odd, giving a dotted grid. Other
        // faces seam on every odd column. A seam lowers the tone by one.
        final boolean seam = t.face == Face.TOP
                ? (t.j & 1) == 1 && (t.i & 1) == 1 : (t.i & 1) == 1;
        return x.c(c.plate, t, (seam ? -1 : 0) + shift);
    }

    /**
     * The lantern core: the lantern colour brightened toward white, with
     * one hot corner texel. The rift coat instead has a dark diagonal
     * crack and a brighter top.
     */
    private static int bulbColour(final Coat c, final Texel t,
                                   final boolean glow) {
        // Rift texels off the crack glow at 0.90. The top face is mixed 40% toward white, the
        // other faces 15%.
        if (c.rift) {
            // the crack: a dark diagonal on every face but the bottom
            if (t.i == t.j && t.face != Face.BOTTOM) return 0x05020A;
            if (glow) { t.glow = c.bulb; t.glowA = 0.90f; }
            return Col.mix(c.bulb, 0xFFFFFF, t.face == Face.TOP ? 0.40f : 0.15f);
        }
        if (glow) { t.glow = c.bulb; t.glowA = 0.85f; }
        // Only texel (0,0) of each non-bottom face is hot, mixed 70% toward white against 20%
        // elsewhere.
        final boolean hot = t.i == 0 && t.j == 0 && t.face != Face.BOTTOM;
        return Col.mix(c.bulb, 0xFFFFFF, hot ? 0.70f : 0.2f);
    }

    @Override
    public int fireflyColor(final String companionId) {
        // Fireflies come only from registered coats, and a palette-derived coat has none. A null
        // id returns 0 without touching the map.
        final Coat c = companionId == null ? null : COATS.get(companionId);
        return c == null ? 0 : c.fireflies;
    }

    // ------------------------------------------------------------------
    // animation extras
    // ------------------------------------------------------------------
    @Override
    protected void extras(final Pose p, final AnimState s, final Mix m) {
        final float t = s.time;
        // the tail rises and pumps while happy or cheering
        final float up = Rigs.clamp(m.happy + m.cheer, 0, 1);
        p.rotY(body, Rigs.sin(t * 0.6f) * 0.12f * m.happy);
        // Only the positive half of the sine pumps, so the tail rests for half of each cycle,
        // about 14 time units at rate 0.45.
        final float pump = Math.max(0f, Rigs.sin(t * 0.45f)) * 0.30f * up;
        // Cheer adds a further 0.4 on the same axis as the pump.
        p.rotX(tail[0], -pump - 0.4f * m.cheer);
        p.rotX(tail[1], pump * 0.5f);
        // cancel the pitch accumulated along the tail and body so the
        // lantern hangs by absolute angle, then sway it with the springs
        float chain = 0;
        // This sum reads p.rx after the pump rotations above, so those are cancelled at the
        // lantern. The sleep curl is applied after this sum, so it still tilts the lantern.
        for (final Part tp : tail) chain += tp.restX() + p.rx[tp.index];
        final float swing = Rigs.sin(t * 0.1f) * 0.12f * m.awake
                + Rigs.sin(t * 0.45f) * 0.30f * up + s.spring[3] * 0.4f;
        // Subtracting the chain and the body pitch leaves the lantern's absolute pitch equal to
        // swing.
        p.rotX(bulb, -chain - p.rx[body.index] + swing);
        p.rotZ(bulb, Rigs.sin(t * 0.08f + 1f) * 0.10f * m.awake
                + s.spring[0] * 0.4f);
        // the lantern bobs up with the pump
        p.move(bulb, 0, Math.abs(Rigs.sin(t * 0.45f)) * 0.8f * up, 0);
        // asleep, the tail curls in
        p.rotX(tail[0], -0.4f * m.sleep);
        p.rotX(tail[1], 0.2f * m.sleep);
    }

    @Override
    public float height() { return 13; }

    @Override
    public float radius() { return 4.5f; }
}

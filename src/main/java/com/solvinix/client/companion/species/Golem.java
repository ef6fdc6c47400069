/*
 * Builds, paints and animates a golem companion on top of VanillaSpecies. `define` creates the
 * part tree and stores each cube in a field, and `paintCoat` later fills those same cubes, so
 * `define` must run before any painting. `paintCoat` picks a Coat through `coat()`, and most plate
 * texels go through `plateC`, which adds patina or sparkle when the coat has them. Each frame,
 * `animate` blends stand, sit and sleep weights and then layers several poses: stride, breathing
 * hum, head look, delight, sit and sleep, the signature actions, and finally the eyes. `animate`
 * shares the cog, key and hatch angles with `actions` through the reused `acts` array.
 */
package com.solvinix.client.companion.species;

import com.solvinix.client.armorskin.SkinNoise;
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
 * Golem companion: plated body with a glowing furnace hatch, a winding key on
 * the back, cogs at the temples and a flower on the head. Always glows at night.
 */
public final class Golem extends VanillaSpecies {

    private static final Mat IRON_TRIM;
    private static final Mat PATINA;
    /**
     * Glow colour given to both pupils in `paintCoat`.
     */
    private static final int EMBER_EYE = 0xFF9A2E;

    static {
        IRON_TRIM = Mat.metal("ironTrim", 0x1C1F24, 0x2C3036, 0x4A4F57, 0x626873, 0x828894);
        PATINA = Mat.metal("patina", 0x1C4238, 0x2A6252, 0x3E846E, 0x5FA88C, 0x92D2B8);
    }

    /**
     * Golem palettes.
     *
     * @param plate    hull metal
     * @param dark     seams, joints
     * @param trim     hoops, rivets and other accents
     * @param patina   patina streaks; null when the metal has none
     * @param sparkle  glinting flecks on bright plate texels
     * @param fireflies ambient glow color; 0 for none
     */
    public record Coat(Mat plate, Mat dark, Mat trim, Mat patina, boolean sparkle, int fireflies) {}

    /**
     * No patina, no sparkle and no firefly colour; `coat()` also falls back to this coat.
     */
    public static final Coat FER = new Coat(Mat.IRON, Mat.IRON_DARK, IRON_TRIM, null, false, 0);
    /**
     * `PATINA` is passed as both trim and patina, so `plateC` takes its patina branch and rivets
     * use trim tone 3 instead of 2.
     */
    public static final Coat CUIVRE = new Coat(Mat.COPPER,
            Mat.metal("copperDark", 0x24100A, 0x3A1A0E, 0x542814, 0x6E381C, 0x8E4E28), PATINA, PATINA, false, 0);
    /**
     * The only coat with sparkle enabled and a non-zero firefly colour, so it is the only one for
     * which `fireflyColor` returns anything but 0.
     */
    public static final Coat OR = new Coat(Mat.metal("goldPlate", 0x6A3A0E, 0x9C6416, 0xD09A26, 0xF0C840, 0xFFF0A0),
            Mat.metal("goldDark", 0x3A1E0A, 0x5A3210, 0x7C4A18, 0x9E6620, 0xC08430), IRON_TRIM, null, true, 0xFFD060);

    /**
     * Immutable lookup from coat id to palette, shared by `coat()` and `fireflyColor()`.
     */
    public static final Map<String, Coat> COATS = Map.of(
            "golem_fer", FER, "golem_cuivre", CUIVRE, "golem_or", OR);

    /**
     * A known id always wins over the palette, and a null id skips the lookup. For an unknown id,
     * a palette that is null or shorter than 4 gives `FER`. Otherwise a new Coat is built from
     * `palette[0]` and `palette[1]` only; for example `{a, b, c, d}` gives plate from a, dark from
     * b, iron trim, no patina, no sparkle and no fireflies. A fresh Coat is built on every such
     * call.
     */
    public static Coat coat(String id, int[] palette) {
        Coat known = id == null ? null : COATS.get(id);
        if (known != null) return known;
        if (palette == null || palette.length < 4) return FER;
        return new Coat(Mat.derived("plate", Mat.Kind.METAL, palette[0]),
                Mat.derived("dark", Mat.Kind.METAL, palette[1]), IRON_TRIM, null, false, 0);
    }

    public Golem() {
        super("golem");
    }

    // ---- parts ------------------------------------------------------------

    private Part body, chest, hatch, damper, key, neck, head;
    private Part cogR, cogL, flower;
    private Part armR, armL, elbowR, elbowL, legR, legL, bootR, bootL;
    /**
     * Each Eye carries upper, lower and pupil cubes, which `paintCoat` fills and `poseEye` poses.
     */
    private Eye eyeR, eyeL;

    /**
     * Assigned only in `define`; until then these fields are null, which is why painting depends
     * on `define` having run first.
     */
    private Cube torso, hoopLo, hoopHi, door, ash, shaft, bow, pipe, cap, neckC;
    private Cube helm, brow, dome, moss, cog, stem, bloom, leaf;
    private Cube upper, mitt, thigh, boot;

    @Override
    protected void define(CompanionModel m) {
        Part root = m.root();

        // Body pivot sits 5 above the root. Each thigh spans y -3..0 under its leg, and each boot
        // hangs from y -3 and spans -2..0 more. The boot soles therefore end at 5 - 3 - 2 = 0, on
        // the root.
        body = root.child("body", 0, 5, 0);

        // chest — scaled by the breathing hum
        chest = body.child("chest", 0, 0, 0);
        // The torso spans z -3.5..3.5, so its front face lies at z = 3.5, where the hatch pivot is
        // placed.
        torso = chest.cube("torso", -4, 0, -3.5f, 8, 8, 7);
        // Each hoop is half a unit larger on every side than the torso, so it wraps around it at
        // heights 1 and 6.
        hoopLo = chest.cube("hoopLo", -4.5f, 1, -4f, 9, 1, 8);
        hoopHi = chest.cube("hoopHi", -4.5f, 6, -4f, 9, 1, 8);

        // hatch door on the chest front; z=3.5 is the face
        hatch = chest.child("hatch", 0, 2, 3.5f);
        door = hatch.cube("door", -2, 0, 0, 4, 3, 1);
        // Hidden by default; `animate` shows it only while the sleep weight exceeds 0.40.
        damper = hatch.child("damper", 0, 0, 0).hidden();
        // Only the front face is drawn. It sits at z 1.1 in front of the hatch pivot, 0.1 beyond
        // the 1-deep door, and is one texel wider than the door on each side.
        ash = damper.cube("ash", -2.5f, 1, 1.1f, 5, 2, 0.2f, 0, 1).only(Face.FRONT);
        noCast.add(ash);

        // The key pivots on the torso's back face; the shaft reaches z -2 behind it, and the bow
        // sits at -3..-2.
        key = chest.child("key", 0, 3.5f, -3.5f).detail(0.5f);
        // Front and back faces are dropped because they lie against the torso and the bow.
        shaft = key.cube("shaft", -0.5f, -0.5f, -2, 1, 1, 2).hide(Face.FRONT, Face.BACK);
        bow = key.cube("bow", -2.5f, -1.5f, -3, 5, 3, 1);
        // Attached to body, not chest, so the chest hum scale does not move it. The pipe rises to
        // y 14, and the cap covers 14..15; with body at 5, the cap top is at 20.
        pipe = body.cube("pipe", 1, 5, -5, 2, 9, 2).hide(Face.BOTTOM, Face.FRONT);
        cap = body.cube("cap", 0.5f, 14, -5.5f, 3, 1, 3);

        // neck
        neck = body.child("neck", 0, 8, 0);
        neckC = neck.cube("neck", -2.5f, 0, -2.5f, 5, 1, 6).hide(Face.BOTTOM, Face.TOP);
        gear(neck, 2.5f, 0, -2.5f, 4f, 1, true);
        scarf(neck, 3f, 0, -2.5f, 3.5f);

        // head — gears spin on the sides
        head = neck.child("head", 0, 1, 0.5f);
        // The helm spans z -3..3 under the head, so its front face is at z = 3, where the brow and
        // eyes are placed.
        helm = head.cube("helm", -4, 0, -3, 8, 5, 6);
        brow = head.cube("brow", -4.5f, 3, 3, 9, 1, 1).hide(Face.BACK);
        dome = head.cube("dome", -3, 5, -2, 6, 1, 4).hide(Face.BOTTOM);
        moss = head.cube("moss", -3, 6, -1, 4, 1, 3).hide(Face.BOTTOM);

        eyeR = eye(head, "eyeR", -3, 3, 3, 2, 3, -2, 2, -1, 1);
        eyeL = eye(head, "eyeL", 0, 3, 3, 2, 3, 1, 2, -1, 1);

        // The cog cube spans x -5..-4 from this pivot, which sits flush against the helm's side at
        // -4. `cogL` carries a mirrored copy at +4.5 that has no field of its own.
        cogR = head.child("cogR", -4.5f, 2, -0.5f).detail(0.5f);
        cog = cogR.cube("cog", -0.5f, -1.5f, -1.5f, 1, 3, 3).hide(Face.LEFT);
        cogL = head.child("cogL", 4.5f, 2, -0.5f).detail(0.5f);
        cogL.mirror(cog, -0.5f, -1.5f, -1.5f);

        // flower on top of the head
        flower = head.child("flower", -1.5f, 6, 0.5f).detail();
        stem = flower.cube("stem", -0.5f, 0, -0.5f, 1, 2, 1).hide(Face.BOTTOM);
        bloom = flower.cube("bloom", -1.5f, 2, -1.5f, 3, 2, 3);
        leaf = flower.cube("leaf", 0.5f, 1, -0.5f, 1, 1, 1).hide(Face.RIGHT);

        // arms
        armR = body.child("armR", -5, 7, 0).rot(0, 0, -6);
        upper = armR.cube("upper", -2, -3, -1, 2, 4, 2).hide(Face.BOTTOM);
        elbowR = armR.child("elbowR", -1, -3, 0);
        mitt = elbowR.cube("mitt", -1.5f, -3, -1.5f, 3, 3, 3);
        armL = body.child("armL", 5, 7, 0).rot(0, 0, 6);
        armL.mirror(upper, 0, -3, -1);
        elbowL = armL.child("elbowL", 1, -3, 0);
        elbowL.mirror(mitt, -1.5f, -3, -1.5f);

        legR = body.child("legR", -2.5f, 0, 0);
        thigh = legR.cube("thigh", -1.5f, -3, -1.5f, 3, 3, 3).hide(Face.TOP, Face.BOTTOM);
        bootR = legR.child("bootR", 0, -3, 0);
        boot = bootR.cube("boot", -2, -2, -2, 4, 2, 5);
        legL = body.child("legL", 2.5f, 0, 0);
        legL.mirror(thigh, -1.5f, -3, -1.5f);
        bootL = legL.child("bootL", 0, -3, 0);
        bootL.mirror(boot, -2, -2, -2);
    }

    // ---- coat -------------------------------------------------------------

    @Override
    protected void paintCoat(Painter p, PixelPainter x, String id) {
        // Resolved again on every paint call, from the id and the look's palette.
        Coat c = coat(id, p.look.palette());
        Mat d = c.dark, t = c.trim, pl = c.plate, ember = Mat.EMBER;
        // The same tone rule is repeated in `helmFront`'s corner texels, so rivets match across
        // torso and helm.
        int rivet = t.tone(c.patina != null ? 3 : 2);

        p.fill(torso, tx -> {
            // furnace window in the belly — two rows, the lower one flares
            if (tx.face == Face.FRONT && tx.i >= 2 && tx.i <= 5 && tx.j >= 3 && tx.j <= 5) {
                if (tx.j == 3) return d.tone(0);
                // `+` binds tighter than `&`, so this tests the parity of i + j. For example, i =
                // 2, j = 4 gives 6, which is hot, so row 4 returns ember tone 3.
                boolean hot = (tx.i + tx.j & 1) == 0;
                tx.glow = ember.tone(4);
                tx.glowA = tx.j == 5 ? 1f : 0.75f;
                return tx.j == 5 ? ember.tone(hot ? 4 : 3) : ember.tone(hot ? 3 : 2);
            }
            if (tx.face == Face.BOTTOM) return x.c(d, tx);
            // Rivets sit on the two edge columns at rows 0, 3 and 7.
            if (tx.face == Face.FRONT && (tx.i == 0 || tx.i == 7) && (tx.j == 0 || tx.j == 7 || tx.j == 3))
                return rivet;
            // The seam runs down column 3 with a rivet every third row (j = 0, 3, 6); the rows
            // between use plate one step darker.
            if (tx.side() && tx.face != Face.FRONT && tx.face != Face.BACK && tx.i == 3)
                return tx.j % 3 == 0 ? rivet : plateC(x, c, tx, -1); // riveted side seam
            // The back face has a seam on column 4, with a rivet on every even row.
            if (tx.face == Face.BACK && tx.i == 4) return tx.j % 2 == 0 ? rivet : plateC(x, c, tx, -1);
            if (tx.face == Face.TOP && (tx.j == 0 || tx.j == 6) && (tx.i == 0 || tx.i == 7))
                return rivet;
            return plateC(x, c, tx, 0);
        });
        // Side texels at i ≡ 1 (mod 3), i.e. columns 1, 4, 7 and so on, get bright trim tone 4 as
        // bands; all other texels are shaded trim shifted one darker.
        for (Cube h : new Cube[]{hoopLo, hoopHi})
            p.fill(h, tx -> tx.side() && Math.floorMod(tx.i, 3) == 1 ? t.tone(4) : x.c(t, tx, -1));

        // the hatch door
        p.fill(door, tx -> x.c(t, tx, -1));
        // The stamp is 4×3, matching the door's 4-wide, 3-high front; row "eEeE" alternates two
        // ember tones.
        x.stamp(door, Face.FRONT, 0, 0, new String[]{"HhhH", "eEeE", "dkdd"}, PixelPainter.pal(
                'H', t.tone(3), 'h', t.tone(1), 'e', ember.tone(2), 'E', ember.tone(4), 'd', t.tone(1), 'k', t.tone(4)));
        // Adds glow along door row 1, the same row that the stamp's ember pattern fills. Even
        // columns get the first colour at alpha 0.6, odd columns the second at 0.9.
        for (int i = 0; i < 4; i++)
            x.glow(door, Face.FRONT, i, 1, i % 2 == 0 ? 0xFF8A20 : 0xFFC050, i % 2 == 0 ? 0.6f : 0.9f);

        // ash drawer behind the hatch
        p.fill(ash, tx -> tx.j == 0 ? t.tone(tx.i == 0 || tx.i == 4 ? 3 : 1)
                : tx.i == 2 ? 0x5A2410 : d.tone(tx.i == 0 ? 1 : 0));

        // winding key on the back
        p.fill(shaft, tx -> x.c(t, tx, -1));
        p.fill(bow, tx -> {
            // The mask rows are 5×3, the size of the bow's front and back faces; it is applied
            // before the trim colour is returned.
            x.keepXY(tx, PixelPainter.mask("##_##", "#####", "##_##"));
            return x.c(t, tx);
        });
        // Highlights the two top corners and darkens the centre of the second row on the back face
        // only.
        x.stamp(bow, Face.BACK, 0, 0, new String[]{"H...H", "..d..", "....."},
                PixelPainter.pal('H', t.tone(4), 'd', t.tone(0)));

        // chimney pipe up the back and its cap
        p.fill(pipe, tx -> tx.side() && tx.j == 2 ? x.c(t, tx, -1) : x.c(d, tx, 1));
        // The centre texel of the cap's 3×3 top gets a fixed dark colour; everything else is dark
        // metal shifted lighter.
        p.fill(cap, tx -> tx.face == Face.TOP && tx.i == 1 && tx.j == 1
                ? 0x0E0A0A : x.c(d, tx, 1));

        // neck
        p.fill(neckC, tx -> x.c(d, tx));

        // head: grille slits in front, rivet seam on top, vents at the back
        p.fill(helm, tx -> {
            // The front face is fully handled by `helmFront` and never reaches `plateC`.
            if (tx.face == Face.FRONT) return helmFront(c, tx);
            // The top seam runs along column 3, with rivets on even rows.
            if (tx.face == Face.TOP && tx.i == 3) return tx.j % 2 == 0 ? rivet : plateC(x, c, tx, -1);
            // Vent slits sit on the back face at columns 2 and 4, rows 1..2.
            if (tx.face == Face.BACK && tx.j >= 1 && tx.j <= 2
                    && tx.i >= 2 && tx.i <= 5 && (tx.i & 1) == 0) return d.tone(0);
            // Side row 4 is drawn one tone darker as a band.
            if (tx.side() && tx.j == 4) return plateC(x, c, tx, -1);
            return plateC(x, c, tx, 0);
        });
        // The brow is 9 wide, so i = 0 and i = 8 are its two end texels, each riveted.
        p.fill(brow, tx -> tx.face == Face.FRONT && (tx.i == 0 || tx.i == 8)
                ? rivet : plateC(x, c, tx, 1));
        p.fill(dome, tx -> tx.face == Face.TOP && tx.i == 4 && tx.j == 1
                ? rivet : plateC(x, c, tx, 0));
        p.fill(moss, tx -> { // ragged moss tuft
            // `jag` runs on the texel before the moss colour is picked.
            x.jag(tx, 1);
            return x.c(Mat.MOSS, tx);
        });

        // cogs: dark hub, bright corner teeth on the flat faces
        p.fill(cog, tx -> {
            // Applies to the flat side faces, which are 3×3: centre (1,1) is dark tone 0, the
            // cross arms (row or column 1) are trim tone 2, and the four corners, e.g. (0,0), are
            // trim tone 4. The rim faces use shaded trim.
            int mm = tx.face == Face.RIGHT || tx.face == Face.LEFT
                    ? (tx.i == 1 && tx.j == 1 ? d.tone(0) : (tx.i == 1 || tx.j == 1 ? t.tone(2) : t.tone(4)))
                    : x.c(t, tx, -1);
            return mm;
        });

        // the flower: poppy bloom on a moss stem
        p.fill(bloom, tx -> {
            // The 3×3 top has a dark centre at (1,1) and a checker of poppy tones 4 and 3 by the
            // parity of i + j.
            if (tx.face == Face.TOP)
                return tx.i == 1 && tx.j == 1 ? 0x1A1210 : Mat.POPPY.tone((tx.i + tx.j) % 2 == 0 ? 4 : 3);
            if (tx.face == Face.BOTTOM) return Mat.POPPY.tone(0);
            return Mat.POPPY.tone(tx.j == 0 ? 3 : 2);
        });
        x.stamp(bloom, Face.TOP, 0, 0, new String[]{"..", ".y"}, PixelPainter.pal('y', 0x1A1210));
        p.fill(stem, tx -> Mat.MOSS.tone(2));
        p.fill(leaf, tx -> x.c(Mat.MOSS, tx, 1));

        // arms and mitts
        p.fill(upper, tx -> plateC(x, c, tx, 0));
        p.fill(mitt, tx -> x.c(d, tx, 1));
        // Darkens columns 0 and 2 of the lower two front rows, leaving column 1 and the top row
        // shaded.
        x.stamp(mitt, Face.FRONT, 0, 0, new String[]{"...", "d.d", "d.d"}, PixelPainter.pal('d', d.tone(0)));
        // Puts one rivet-tone texel at the centre of the mitt's top.
        x.stamp(mitt, Face.TOP, 0, 0, new String[]{"...", ".k.", "..."}, PixelPainter.pal('k', rivet));

        // legs and boots
        p.fill(thigh, tx -> x.c(d, tx));
        p.fill(boot, tx -> {
            // The boot top is 5 deep (j 0..4), so only the last row (j = 4) uses trim.
            if (tx.face == Face.TOP && tx.j >= 4) return x.c(t, tx);
            // The front face uses trim, with row 1 shifted one tone darker.
            if (tx.face == Face.FRONT) return x.c(t, tx, tx.j == 1 ? -1 : 0);
            return plateC(x, c, tx, -1);
        });

        // The upper lid's last row on its front face, index ceil(fh) - 1, gets trim tone 1. For
        // example fh = 2.5 gives ceil 3, so row 2. The pupils return a fixed base colour and glow
        // in `EMBER_EYE` at alpha 0.72.
        for (Eye e : new Eye[]{eyeR, eyeL}) {
            p.fill(e.upperCube, tx -> tx.face == Face.FRONT
                    && tx.j == (int) Math.ceil(tx.fh) - 1 ? t.tone(1) : pl.tone(3));
            p.fill(e.lowerCube, tx -> pl.tone(2));
            p.fill(e.pupilCube, tx -> {
                tx.glow = EMBER_EYE;
                tx.glowA = 0.72f;
                return 0x7A3810;
            });
        }
    }

    /**
     * Uses flat plate tones with no shading. Rows 2 and 3, columns 1..6, form the grille. Row 0
     * has corner rivets at columns 0 and 7. Any row from 4 up falls to the default, with the two
     * centre columns 3 and 4 darker.
     */
    private static int helmFront(Coat c, Texel tx) {
        Mat pl = c.plate;
        boolean inGrille = tx.i >= 1 && tx.i <= 6;
        return switch (tx.j) {
            case 0 -> tx.i == 0 || tx.i == 7 ? c.trim.tone(c.patina != null ? 3 : 2) : pl.tone(3);
            case 1 -> pl.tone(2);
            case 2 -> inGrille ? 0x120E0C : pl.tone(2);
            case 3 -> inGrille ? 0x2C1810 : pl.tone(2);
            default -> tx.i == 3 || tx.i == 4 ? pl.tone(1) : pl.tone(3);
        };
    }

    /** Plate colour, with patina streaks and sparkle where the coat has them. */
    private static int plateC(PixelPainter x, Coat c, Texel tx, int shift) {
        // Coats with patina return from this branch without reaching the sparkle test.
        if (c.patina != null) { // patina drips down the sides and gathers in occluded spots
            // Halving u and v makes each 2×2 block share one hash value, so the drips are two
            // texels wide.
            int h = SkinNoise.hash(tx.u >> 1, tx.v >> 1, 2471);
            // A drip needs a side face, y below 13, and the low three hash bits all zero, i.e. one
            // hash value in eight.
            boolean drip = tx.side() && tx.y < 13 && (h & 7) == 0;
            // Any non-top texel with ambient occlusion above 0.34 also turns to patina, whether or
            // not a drip was chosen.
            if (drip || (tx.face != Face.TOP && x.ao(tx) > 0.34f)) return x.c(c.patina, tx, shift);
        }
        // The index includes the caller's shift and is then checked for sparkle.
        int idx = x.index(c.plate, tx, shift);
        // Only bright indices (3 or 4) can sparkle, and only where the hash is a multiple of 9.
        // Such texels are forced to tone 4 and also set the texel's glow as a side effect.
        if (c.sparkle && idx >= 3 && SkinNoise.hash(tx.u, tx.v, 1549) % 9 == 0) {
            tx.glow = c.plate.tone(4);
            tx.glowA = 0.7f;
            return c.plate.tone(4);
        }
        return c.plate.tone(idx);
    }

    // ---- night ------------------------------------------------------------

    @Override
    public boolean alwaysGlow() {
        // True for every coat, regardless of id.
        return true;
    }

    @Override
    public int fireflyColor(String id) {
        // Only ids in `COATS` can return a colour. Palette-derived coats and a null id give 0, as
        // do `FER` and `CUIVRE`, since their stored value is 0.
        Coat c = id == null ? null : COATS.get(id);
        return c == null ? 0 : c.fireflies;
    }

    // ---- motion -----------------------------------------------------------

    private final float[] lids = new float[2];
    /**
     * Scratch storage reused on every `animate` call, so `actions` can hand back three angles
     * without allocating.
     */
    private final float[] acts = new float[3];

    @Override
    public void animate(Pose p, AnimState s) {
        float t = s.time;
        boolean d = s.detail;
        // Without detail, the current action is treated as 0. That id matches none of the eye
        // overrides below, and `actions` is not called.
        int cur = d ? s.current() : 0;

        // Sleep weight is the eased sleep value, raised by action 27's play value times 3 (capped
        // at 1) when detail is on. For example, play 0.2 gives 0.6.
        float sleepW = Math.max(Rigs.ease(s.sleep), d ? Math.min(1f, s.play(27) * 3f) : 0f);
        // Sitting yields to sleep. For example, eased sit 1 with sleepW 0.6 gives sitW 0.4, and
        // standW = 1 - 0.4 - 0.6 = 0.
        float sitW = Rigs.ease(s.sit) * (1f - sleepW);
        float standW = Rigs.clamp(1f - sitW - sleepW, 0f, 1f);

        float speed = s.walkSpeed * standW;
        float walk = Rigs.clamp(speed, 0f, 1.6f);
        // Running ramps in from walk speed 1.2 to 1.7; for example 1.45 gives 0.5, scaled by
        // standW.
        float run = Rigs.clamp(((s.walkSpeed - 1.2f) / 0.5f), 0f, 1f) * standW;
        float happy = s.happy * standW;
        float sway = s.spring[0], bob = s.spring[2], surge = s.spring[3];
        float awake = 1f - sleepW;

        // jointed stride
        float ph = s.walkPhase;
        // Thighs swing in opposite directions, with amplitude 0.75 times walk.
        float sw = Rigs.sin(ph) * 0.75f * walk;
        // The right lift is non-zero only while cos is negative and the left only while it is
        // positive, so the feet lift alternately.
        float liftR = Math.max(0f, -Rigs.cos(ph)) * walk;
        float liftL = Math.max(0f, Rigs.cos(ph)) * walk;
        p.rotX(legR, sw).rotX(legL, -sw);
        // Boots counter-rotate 0.9 of the thigh swing, plus an extra bend proportional to that
        // foot's lift.
        p.rotX(bootR, -sw * 0.9f - 0.25f * liftR).rotX(bootL, sw * 0.9f - 0.25f * liftL);
        p.rotX(armR, -sw * 1.1f).rotX(armL, sw * 1.1f);
        // Both elbows bend more as walking and then running increase.
        p.rotX(elbowR, -0.25f * walk - 0.45f * run).rotX(elbowL, -0.25f * walk - 0.45f * run);

        // The side-to-side waddle reaches its full 0.08 amplitude at speed 1 or more.
        float waddle = Rigs.sin(ph) * 0.08f * Rigs.clamp(speed, 0f, 1f);
        // The turn lean is clamped to ±0.18 and only applies while standing; the legs below cancel
        // the waddle but not the lean.
        p.rotZ(body, waddle - Rigs.clamp(s.turn * 2f, -0.18f, 0.18f) * standW);
        p.rotZ(legR, -waddle).rotZ(legL, -waddle);
        p.move(body, 0, Rigs.strideBob(ph, speed, 0.50f), 0);
        // Forward lean combines running with vertical speed. For example, vy = -0.25 gives 0.30,
        // the clamp limit.
        p.rotX(body, 0.14f * run + Rigs.clamp(-s.vy * 1.2f, -0.30f, 0.30f) * standW);

        if (!s.onGround) {
            // The mid-air tuck saturates once |vy| reaches 0.25.
            float tuck = Rigs.clamp(Math.abs(s.vy) * 4f, 0f, 1f) * standW;
            p.rotX(legR, -0.40f * tuck).rotX(legL, 0.30f * tuck).rotZ(armR, -0.50f * tuck).rotZ(armL, 0.50f * tuck);
        }
        // landing press: the torso squashes down
        if (s.landing > 0f) {
            float l = s.landing * standW;
            // At full landing, height drops 6% while width and depth grow 3%.
            p.scale(body, 1f + 0.03f * l, 1f - 0.06f * l, 1f + 0.03f * l);
        }

        // slow chest hum, slower and deeper while asleep
        float hum = Rigs.sin(t * 0.11f) * 0.012f * awake + Rigs.sin(t * 0.06f) * 0.020f * sleepW;
        // Width and depth breathe at 0.6 of the vertical amount.
        p.scale(chest, 1f + hum * 0.6f, 1f + hum, 1f + hum * 0.6f);

        // the head follows the look direction
        float hy = Rigs.clamp(s.headYaw, -1.2f, 1.2f) * awake;
        float hp = Rigs.clamp(s.headPitch, -0.7f, 0.8f) * awake;
        p.rotY(neck, hy * 0.35f).rotY(head, hy * 0.6f);
        p.rotX(head, hp * 0.7f);
        // The curious tilt is only computed with detail on, and fades out when not standing.
        p.rotZ(head, (d ? Rigs.curiousTilt(t, s.seed) : 0f) * standW + sway * 0.12f);
        p.rotX(head, -bob * 0.1f);

        // These three defaults may be changed by `actions` before they are applied.
        float spinA = t * 0.035f + ph * 0.6f;     // cogs turn slowly
        float keyA = t * 0.012f + ph * 0.2f;      // winding key
        float hatchA = 0.6f * happy;              // hatch opens when happy
        p.rotZ(flower, sway * 0.5f + Rigs.sin(t * 0.07f) * 0.05f).rotX(flower, -bob * 0.4f + surge * 0.3f);

        // ---- delight ----
        if (happy > 0.001f) {
            // Both arms lift 114° at full happiness.
            float up = rad(114) * happy;
            p.rotZ(armR, -up).rotZ(armL, up).rotX(elbowR, -0.25f * happy).rotX(elbowL, -0.25f * happy);
            p.rotX(head, rad(-10) * happy).rotX(body, rad(-3) * happy);
            // Only the positive half of the sine lifts the whole model, so it hops instead of
            // sinking.
            p.move(p.model.root(), 0, Math.max(0f, Rigs.sin(t * 0.32f)) * 1.2f * happy, 0);
        }

        // ---- sitting ----
        if (sitW > 0.001f) sitLayer(p, sitW);
        // ---- sleeping ----
        if (sleepW > 0.001f) {
            // A sleeping golem first takes the sitting pose at the sleep weight, then slumps
            // further.
            sitLayer(p, sleepW);
            sleepLayer(p, sleepW);
        }
        // the ash drawer shows only while asleep
        p.show(damper, sleepW > 0.40f);

        // ---- signature actions ----
        if (d) {
            // Copied in and back out because `actions` adjusts the angles in place through `o`.
            acts[0] = spinA;
            acts[1] = keyA;
            acts[2] = hatchA;
            actions(p, s, cur, standW, acts);
            spinA = acts[0];
            keyA = acts[1];
            hatchA = acts[2];
        }

        // The two cogs spin in opposite directions about X.
        p.rotX(cogR, spinA).rotX(cogL, -spinA);
        p.rotZ(key, keyA);
        // Clamped so stacked openings stay within 1.5. For example, happy 1 (0.6) plus action 13
        // at full weight (1.2) gives 1.8, which becomes 1.5.
        p.rotX(hatch, Rigs.clamp(hatchA, 0f, 1.5f));

        // After this call, `lids[0]` holds blink and `lids[1]` holds squint.
        expression(s, lids);
        float blink = lids[0], squint = lids[1];
        // These action ids force the eyes shut; 18 half-closes them, 20 half-closes and squints,
        // and 24 forces them open with a straight-ahead gaze.
        if (cur == 12 || cur == 25 || cur == 27 || cur == 16 || cur == 8) blink = 1f;
        if (cur == 18) {
            blink = Math.max(blink, 0.5f);
        }
        if (cur == 20) {
            blink = Math.max(blink, 0.5f);
            squint = Math.max(squint, 0.5f);
        }
        if (cur == 24) {
            squint = blink = 0;
        }
        int g = cur == 24 ? 0 /*straight ahead*/ : gaze(s);
        poseEye(p, eyeR, blink, squint, g);
        poseEye(p, eyeL, blink, squint, g);

        poseGear(p, s, sitW * 0.3f);
    }

    /**
     * Lowers body by 3 at full weight. Thighs rotate -80° and boots +80° relative to them, so the
     * boots end level with the body.
     */
    private void sitLayer(Pose p, float w) {
        p.move(body, 0, -3 * w, 0);
        p.rotX(legR, rad(-80) * w).rotX(legL, rad(-80) * w);
        p.rotX(bootR, rad(80) * w).rotX(bootL, rad(80) * w);
        p.rotZ(legR, rad(8) * w).rotZ(legL, rad(-8) * w);
        p.rotX(armR, rad(-24) * w).rotX(armL, rad(-24) * w);
        p.rotX(body, rad(-4) * w);
    }

    /**
     * Adds a small forward slump, a 14° head roll and slightly dropped arms on top of the sit
     * pose.
     */
    private void sleepLayer(Pose p, float w) {
        p.rotX(body, rad(4) * w).move(body, 0, -0.5f * w, 0);
        p.rotX(head, rad(-2) * w).rotZ(head, rad(14) * w).rotZ(neck, rad(4) * w);
        p.rotX(armR, rad(20) * w).rotX(armL, rad(20) * w).rotZ(armR, rad(6) * w).rotZ(armL, rad(-6) * w);
    }

    // o holds cog spin, key turn and hatch opening, adjusted in place
    private void actions(Pose p, AnimState s, int cur, float w, float[] o) {
        // Most cases scale by the action's play value times the standing weight. Cases 17 and 26
        // use the weight w alone, so their motion is not scaled by the play value.
        float t = s.time;
        float a = s.play(cur) * w;
        switch (cur) {
            case 1 -> {
                p.rotX(armR, -2.5f * a).rotZ(armR, 0.35f * a).rotX(elbowR, (-0.6f + Rigs.sin(t * 1.8f) * 0.25f) * a);
                p.rotZ(head, -0.25f * a);
            }
            case 2 -> {
                p.rotY(neck, Rigs.sin(6.2831855f * s.actionT) * 0.4f * a)
                        .rotY(head, Rigs.sin(6.2831855f * s.actionT) * 0.6f * a)
                        .rotX(head, -0.12f * a);
            }
            case 3 -> {
                p.rotX(body, 0.25f * a).rotX(head, (0.35f + Rigs.sin(t * 0.5f) * 0.05f) * a);
                p.rotX(legR, -0.25f * a).rotX(legL, -0.25f * a).rotX(bootR, 0.25f * a).rotX(bootL, 0.25f * a);
                p.rotZ(head, Rigs.sin(t * 0.25f) * 0.15f * a);
            }
            case 6 -> {
                p.move(body, 0, Math.abs(Rigs.sin(t * 0.3f)) * 0.5f * a, 0);
                p.rotZ(armR, (-0.5f - Rigs.sin(t * 0.6f) * 0.2f) * a)
                        .rotZ(armL, (0.5f - Rigs.sin(t * 0.6f) * 0.2f) * a);
                // Adds two full cog turns (4π) once the eased action time reaches 1.
                o[0] += Rigs.ease(s.actionT) * 6.2831855f * 2f;
            }
            case 7 -> {
                p.rotZ(armR, -2.6f * a).rotZ(armL, 2.6f * a).rotX(elbowR, -0.2f * a).rotX(elbowL, -0.2f * a);
                p.rotX(head, -0.3f * a).scale(chest, 1f, 1f + 0.04f * a, 1f);
                o[2] += 0.5f * a;
            }
            case 8 -> {
                float pat = Rigs.sin(t * 1.4f);
                p.rotX(armR, (-0.7f + pat * 0.2f) * a).rotZ(armR, 0.55f * a).rotX(elbowR, -0.7f * a);
                p.rotX(head, 0.3f * a).rotY(neck, 0.3f * a);
            }
            case 10 -> {
                float wig = Rigs.sin(t * 0.7f) * 0.08f * a;
                p.move(body, 0, -1.5f * a, 0).rotX(body, 0.55f * a).rotZ(body, wig);
                p.rotX(legR, -0.55f * a).rotX(legL, -0.55f * a).rotX(bootR, 0.55f * a).rotX(bootL, 0.55f * a);
                p.rotX(armR, -0.9f * a).rotX(armL, -0.9f * a).rotX(elbowR, 0.3f * a).rotX(elbowL, 0.3f * a);
                p.rotX(neck, -0.2f * a).rotX(head, -0.45f * a);
                o[2] += 0.3f * a;
            }
            case 11 -> {
                float sh = Rigs.sin(t * 2.6f) * a;
                p.rotZ(body, sh * 0.18f).rotZ(head, -sh * 0.25f).rotZ(armR, -sh * 0.3f).rotZ(armL, -sh * 0.3f);
            }
            case 12 -> {
                p.rotZ(body, 0.12f * a).rotZ(head, (0.38f + Rigs.sin(t * 0.25f) * 0.06f) * a).rotX(head, -0.15f * a);
                p.rotX(armR, -0.95f * a).rotZ(armR, 0.45f * a).rotX(elbowR, -0.5f * a);
                p.rotX(armL, -0.95f * a).rotZ(armL, -0.45f * a).rotX(elbowL, -0.5f * a);
                o[0] += Rigs.ease(s.actionT) * 6.2831855f * 2f;
                o[2] += 0.45f * a;
            }
            case 13 -> {
                p.rotX(armR, -0.75f * a).rotZ(armR, 0.6f * a).rotX(elbowR, (-0.6f + Rigs.sin(t * 0.9f) * 0.2f) * a);
                p.rotX(head, 0.45f * a);
                o[2] += 1.2f * a;
            }
            case 14 -> {
                p.rotX(armL, -rad(90) * a).rotZ(armL, -rad(6) * a).rotX(elbowL, Rigs.sin(t * 0.5f) * 0.05f * a);
                p.rotX(armR, 0.2f * a).rotZ(armR, -0.15f * a);
                p.rotZ(head, 0.25f * a).rotX(body, -0.08f * a);
            }
            case 15 -> {
                p.move(body, 0, -2.5f * a, 0).rotZ(body, Rigs.ease(s.actionT) * 6.2831855f);
                p.rotZ(armR, -1.2f * a).rotZ(armL, 1.2f * a);
            }
            case 16 -> {
                // The pose reaches full strength once a hits 0.4.
                float k = Math.min(1f, a * 2.5f);
                p.move(body, 0, -2.5f * k, -2.0f * k).rotX(body, -1.45f * k);
                p.rotX(armR, -1.2f * k).rotX(armL, -1.2f * k).rotX(legR, -0.5f * k).rotX(legL, -0.5f * k);
                o[2] += 0.4f * k;
            }
            case 17 -> {
                // The arc is 7 units high at its peak, at action time 0.5.
                float j = Rigs.sin(3.1415927f * s.actionT) * 7f;
                p.move(p.model.root(), 0, j * w, 0).rotX(body, -6.2831855f * Rigs.ease(s.actionT) * w);
                p.rotZ(armR, -1.4f * w).rotZ(armL, 1.4f * w).rotX(legR, -0.5f * w).rotX(legL, -0.5f * w);
            }
            case 18 -> {
                p.rotX(neck, -0.15f * a).rotX(head, -0.35f * a).rotZ(body, Rigs.sin(t * 0.18f) * 0.06f * a);
                p.rotZ(armR, -0.45f * a).rotZ(armL, 0.45f * a).rotX(elbowR, -0.5f * a).rotX(elbowL, -0.5f * a);
                o[2] += (0.55f + Rigs.sin(t * 0.3f) * 0.4f) * a;
            }
            case 19 -> {
                p.rotX(body, 0.4f * a).rotX(legR, -0.4f * a).rotX(legL, -0.4f * a).rotX(bootR, 0.4f * a)
                        .rotX(bootL, 0.4f * a);
                p.rotX(armR, (-0.9f + Rigs.sin(t * 1.6f) * 0.55f) * a)
                        .rotX(armL, (-0.9f - Rigs.sin(t * 1.6f) * 0.55f) * a);
                p.rotX(head, 0.3f * a);
            }
            case 20 -> {
                p.move(body, 0, -1.6f * a, 0).rotX(body, 0.12f * a);
                p.rotX(legR, -0.7f * a).rotX(legL, -0.7f * a).rotX(bootR, 0.7f * a).rotX(bootL, 0.7f * a);
                p.rotX(armR, -2.3f * a).rotZ(armR, 0.45f * a).rotX(elbowR, -0.9f * a);
                p.rotX(armL, -2.3f * a).rotZ(armL, -0.45f * a).rotX(elbowL, -0.9f * a);
                p.rotX(neck, 0.2f * a).rotX(head, 0.25f * a);
            }
            case 21 -> {
                float hop = Math.abs(Rigs.sin(t * 0.5f));
                p.move(p.model.root(), 0, hop * 3f * a, 0);
                p.rotZ(armR, -2.7f * a).rotZ(armL, 2.7f * a).rotX(elbowR, -0.2f * a).rotX(elbowL, -0.2f * a);
                o[0] += Rigs.ease(s.actionT) * 6.2831855f * 2f;
                o[2] += 0.3f * a;
            }
            case 22 -> {
                p.rotZ(armR, -2.5f * a).rotX(elbowR, (-0.3f + Rigs.sin(t * 0.9f) * 0.35f) * a)
                        .rotZ(head, -0.15f * a);
                p.rotX(body, 0.06f * a);
            }
            case 23 -> {
                float beat = Rigs.sin(t * 0.45f);
                p.rotZ(body, beat * 0.16f * a).rotZ(head, -beat * 0.2f * a)
                        .move(body, 0, Math.abs(beat) * 1.2f * a, 0);
                p.rotZ(armR, (-0.8f - Math.max(0f, beat) * 1.4f) * a)
                        .rotZ(armL, (0.8f + Math.max(0f, -beat) * 1.4f) * a);
                p.rotX(legR, Math.max(0f, beat) * -0.5f * a).rotX(legL, Math.max(0f, -beat) * -0.5f * a);
                o[0] += Rigs.ease(s.actionT) * 6.2831855f;
            }
            case 24 -> {
                p.rotX(head, -0.15f * a).scale(body, 1f, 1f + 0.03f * a, 1f);
                p.rotZ(armR, -0.2f * a).rotZ(armL, 0.2f * a);
            }
            case 25 -> {
                p.rotX(head, -0.35f * a).rotZ(armR, -1.2f * a).rotZ(armL, 1.2f * a).rotX(elbowR, -0.6f * a)
                        .rotX(elbowL, -0.6f * a);
                o[2] += 1.1f * a;
            }
            case 26 -> {
                float u = s.actionT;
                if (u < 0.5f) {
                    // first half: wind the key
                    float k = Rigs.ease(u / 0.12f) * (1f - Rigs.ease((u - 0.42f) / 0.08f));
                    p.rotX(armR, 0.9f * k * w).rotZ(armR, 0.5f * k * w).rotX(elbowR, -1.2f * k * w);
                    p.rotY(neck, -0.4f * k * w).rotZ(head, -0.15f * k * w);
                    // The key winds two full turns over the first half.
                    float turn = Rigs.ease(u / 0.5f) * 6.2831855f * 2f;
                    o[1] += turn;
                    p.move(body, 0, Math.abs(Rigs.sin(turn * 2f)) * 0.4f * w, 0);
                } else {
                    // second half: the key unwinds into a hopping spin
                    float v = (u - 0.5f) / 0.5f;
                    float hop = Rigs.sin(3.1415927f * Rigs.clamp((v - 0.05f) / 0.8f, 0f, 1f));
                    // Starts from the 4π reached at the end of the first half and unwinds one turn
                    // as v reaches 1.
                    o[1] += 12.566371f - Rigs.ease(v) * 6.2831855f;
                    p.rotY(p.model.root(), Rigs.ease(v / 0.85f) * 6.2831855f);
                    p.move(p.model.root(), 0, hop * 2f * w, 0);
                    // The arms spread fully by v = 0.2 and fold back between 0.8 and 1.
                    float out = Math.min(1f, v * 5f) * (1f - Rigs.ease((v - 0.8f) / 0.2f));
                    p.rotZ(armR, -rad(84) * out * w).rotZ(armL, rad(84) * out * w);
                    p.rotX(legR, -0.2f * hop * w).rotX(legL, 0.2f * hop * w);
                    o[0] += Rigs.ease(v) * 6.2831855f * 3f;
                    o[2] += 0.9f * out * w;
                }
            }
            case 28 -> {
                // Case 28 reaches full strength at one third of its play value.
                float k = Math.min(1f, s.play(cur) * 3f) * w;
                p.move(body, 0, -1.2f * k, 0).rotX(body, 0.15f * k);
                p.rotX(legR, -0.35f * k).rotX(legL, -0.35f * k).rotX(bootR, 0.35f * k).rotX(bootL, 0.35f * k);
                p.rotX(armR, -0.9f * k).rotX(armL, -0.9f * k).rotX(elbowR, -0.7f * k).rotX(elbowL, -0.7f * k);
                p.rotX(head, -0.1f * k);
            }
            default -> {}
        }

        // Action 4 spins the whole model one turn; it has no case in the switch above.
        if (cur == 4) p.rotY(p.model.root(), Rigs.ease(s.actionT) * 6.2831855f);
        // Case 5 takes its height from `Rigs.jump`; case 9 rises on an arc 4 high.
        float j = switch (cur) {
            case 5 -> Rigs.jump(s, 5);
            case 9 -> Rigs.sin(3.1415927f * s.actionT) * 4f;
            default -> 0f;
        };
        // Only a positive height is applied. Case 9 also drifts forward along z by actionT × 3.
        if (j > 0f) {
            p.move(p.model.root(), 0, j * w, cur == 9 ? (s.actionT * 3f) * w : 0);
            // Arms are fully raised at a height of 2.5; for example, height 1.25 gives 0.5 × w.
            float up = Rigs.clamp(j / 2.5f, 0f, 1f) * w;
            p.rotZ(armR, -1.4f * up).rotZ(armL, 1.4f * up).rotX(legR, -0.3f * up).rotX(legL, 0.3f * up);
        }
    }

    /** Full height including the chimney cap. */
    @Override
    public float height() {
        // Matches the cap top worked out in `define`: body 5 plus cap top 15.
        return 20f;
    }

    @Override
    public float radius() {
        return 6.5f;
    }
}

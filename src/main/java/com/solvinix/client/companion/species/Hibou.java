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
 * Owl. Three coats, one shape:
 *   • brun   — warm brown mottled with cream;
 *   • neige  — almost white, with sparse dark flecks and no ear tufts;
 *   • astral — deep indigo picked out with small glowing stars, glowing eyes
 *              and fireflies.
 *
 * Coat by {@code companionId} ({@code hibou_brun} / {@code hibou_neige} / {@code hibou_astral}),
 * or derived from the look's palette.
 */
public final class Hibou extends VanillaSpecies {

    public static final int SPOTS_PALE = 0;
    public static final int SPOTS_DARK  = 1;
    public static final int SPOTS_STARS = 2;

    /** The whole look of one owl coat. */
    public record Coat(Mat feather, Mat dark, Mat cream,
                       Mat disc, int rim, int iris,
                       int spots, int stars, int fireflies, boolean tufts) {}

    // Shared across every morph — the beak doesn't change.
    private static final Mat BEAK = Mat.hard("owlBeak",
            0x2E2418, 0x4A3C28, 0x6B5A3A, 0x86744E, 0xA08E6A);

    /** Common brown owl. */
    public static final Coat BRUN = new Coat(
            Mat.feather("owlBrown", 0x3A2618, 0x56382A, 0x6E4E36, 0x8A6A4A, 0xA88866),
            Mat.feather("owlDark", 0x221610, 0x34241A, 0x463224, 0x5A402A, 0x6E5238),
            Mat.feather("owlCream", 0x9E8C78, 0xC2B098, 0xDCCCB2, 0xF0E2C8, 0xFFF6E2),
            Mat.fur("owlDisc", 0x8A7858, 0xA89672, 0xBCAA86, 0xCDBB98, 0xE2D4B6),
            0x5A4630, 0xE8A21C, SPOTS_PALE, 0, 0, true);

    /** Snowy owl — dark flecks, no ear tufts. */
    public static final Coat NEIGE = new Coat(
            Mat.feather("snowyFeather", 0xA8A4B4, 0xCAC6D2, 0xE6E2E8, 0xF8F6F2, 0xFFFFFF),
            Mat.feather("snowyBar", 0x2A2420, 0x3E342C, 0x52463A, 0x665848, 0x7C6C5A),
            Mat.SNOW, Mat.SNOW,
            0xE4E1E6, 0xF2C820, SPOTS_DARK, 0, 0, false);

    /** Night owl — indigo, star-flecked, with glowing eyes and fireflies. */
    public static final Coat ASTRAL = new Coat(
            Mat.feather("astralFeather", 0x0C1030, 0x161E4A, 0x222E6A, 0x324488, 0x4E64A8),
            Mat.feather("astralDark", 0x060818, 0x0C1028, 0x141A3C, 0x1E2652, 0x2C366A),
            Mat.feather("astralCream", 0x5A6AAA, 0x7A8CCA, 0x9AB0F0, 0xBCCEF8, 0xE4ECFF),
            Mat.fur("astralDisc", 0x6A7AB4, 0x8C9CD2, 0xACBEF0, 0xCCDAFA, 0xEEF4FF),
            0x141A3C, 0x60E0FF, SPOTS_STARS, 0xFFF0C8, 0x80D0FF, true);

    /** Which morph a companion is, by its {@code companionId}. */
    public static final Map<String, Coat> COATS = Map.of(
            "hibou_brun",   BRUN,
            "hibou_neige",  NEIGE,
            "hibou_astral", ASTRAL);

    // folded angle of the primaries, in degrees
    private static final float PRIM_FOLD = 80.0F;

    /**
     * Lookup by companionId wins. A null id skips it. Otherwise a palette of at least four entries
     * builds a coat: [0] feather, [1] cream, with the disc at 0.94 of it, [2] dark and rim, [3]
     * iris. A derived coat is always pale-spotted with tufts, no stars and no fireflies. Anything
     * else falls back to BRUN.
     */
    public static Coat coat(String id, int[] palette) {
        Coat c = id == null ? null : COATS.get(id);
        if (c != null) return c;
        if (palette != null && palette.length >= 4) {
            Mat cream = Mat.derived("cream", Mat.Kind.FEATHER, palette[1]);
            return new Coat(
                    Mat.derived("feather", Mat.Kind.FEATHER, palette[0]),
                    Mat.derived("dark", Mat.Kind.FEATHER, palette[2]), cream,
                    Mat.derived("disc", Mat.Kind.FUR, Col.shade(palette[1], 0.94F)),
                    palette[2], palette[3],
                    SPOTS_PALE, 0, 0, true);
        }
        return BRUN;
    }

    public Hibou() { super("hibou"); }

    /**
     * This is the same 80° as PRIM_FOLD, but in radians, for Pose rotations. At fly = 1,
     * rotX(primR, -FOLD) cancels the folded rest angle set in define(), and the primaries open
     * flat.
     */
    private static final float FOLD = (float) Math.toRadians(80);
    // limbs
    private Part body, chest, neckP, head, jaw, tail, footR, footL;
    private Part wingR, wingL, primR, primL;
    private final Part[] tuftR = new Part[2], tuftL = new Part[2];
    /**
     * This array holds references to tuftR and tuftL themselves, so the Parts that define() stores
     * in them are also reached here. It must stay declared after those two fields, or it would
     * capture nulls.
     */
    private final Part[][] tufts = { tuftR, tuftL };
    private Eye eyeR, eyeL;
    // geometry
    private Cube ruff, trunk, belly, tailC, cov, prim;
    private Cube skull, discR, discL, beak, jawC, tf1, tf2, talon;

    @Override protected void define(CompanionModel m) {
        Part root = m.root();

        body = root.child("body", 0, 1, 0);
        chest = body.child("chest", 0, 0, 0);
        // the trunk, with a belly panel on its front
        trunk = chest.cube("trunk", -3.5F, 0, -3, 7, 5, 6);
        belly = chest.child("belly", 0, 0, 0).detail(0.5F)
                .cube("belly", -2.5F, 0, 3, 5, 2, 1).hide(Face.BACK);

        tail = body.child("tail", 0, 1, -3).rot(-30, 0, 0);
        tailC = tail.cube("tail", -1.5F, -0.5F, -2, 3, 1, 2);

        footR = body.child("footR", -1.5F, 0, 2);
        talon = footR.cube("talon", -1, -1, -1, 2, 1, 3);
        footL = body.child("footL", 1.5F, 0, 2); footL.mirror(talon, -1, -1, -1);

        wingR = body.child("wingR", -3.5F, 5, 0.5F).rot(0, 0, 2);
        cov = wingR.cube("cov", -1, -5, -2.5F, 1, 5, 5);
        primR = wingR.child("primR", -0.3F, -2.5F, -0.5F).rot(PRIM_FOLD, -8, 0);
        prim = primR.cube("prim", -1, -5, -1, 1, 5, 2);
        wingL = body.child("wingL", 3.5F, 5, 0.5F).rot(0, 0, -2);
        // The mirror origin moves from x = -1 to x = 0 because the cube is 1 wide. The right
        // covert spans x -1..0 and the left copy spans 0..1. The primary on the next line follows
        // the same rule.
        wingL.mirror(cov, 0, -5, -2.5F); primL = wingL.child("primL", 0.3F, -2.5F, -0.5F).rot(PRIM_FOLD, 8, 0);
        primL.mirror(prim, 0, -5, -1);

        neckP = body.child("neck", 0, 4, 0);
        gear(neckP, 3.5F, -1, -3, 3, 1, true);
        scarfStandoff = 0.5F; scarfKnotZ = 1.5F;
        scarf(neckP, 3.5F, -2, -3, 3);
        head = body.child("head", 0, 5, 0);
        // a big square head, the feather ruff just beneath it
        skull = head.cube("skull", -4, 0, -3, 8, 5, 6);
        ruff = head.cube("ruff", -3, -1, -2.5F, 6, 1, 5).hide(Face.TOP);
        // owls face forward: the eye discs sit on the front, just proud of the face
        discR = head.cube("discR", -3.5F, 0, 3, 3, 4, 1);
        discL = head.cube("discL", 0.5F, 0, 3, 3, 4, 1);
        beak = head.cube("beak", -0.5F, 1.5F, 2.5F, 1, 1, 2).hide(Face.BACK);
        jaw = head.child("jaw", 0, 1.5F, 3); jawC = jaw.cube("jaw", -0.5F, -1, -0.5F, 1, 1, 2).hide(Face.BACK).hide(Face.TOP);
        eyeR = eye(head, "eyeR", -2.5F, 3, 2, 2, 4, -1.5F, 1, -1, 0);
        eyeL = eye(head, "eyeL", 0.5F, 3, 2, 2, 4, 0.5F, 1, 0, 1);

        for (int s = 0; s < 2; s++) {                          // ear tufts
            Part[] tf = s == 0 ? tuftR : tuftL; float sg = s == 0 ? 1 : -1;
            tf[0] = head.child(s == 0 ? "tuftR" : "tuftL", -2.5F * sg, 5, 0.5F).rot(-10, 0, 22 * sg);
            tf[1] = tf[0].child(s == 0 ? "tuftR2" : "tuftL2", -0.5F * sg, 1, 0).rot(-12, 0, 16 * sg);
            // tf1 and tf2 are built once, on the right. The left side gets mirrored copies, and sg
            // flips every x offset and z angle.
            if (s == 0) {                                       // shared cubes, mirrored — never duplicated
                tf1 = tf[0].cube("tf1", -1, 0, -0.5F, 2, 1, 1).hide(Face.BOTTOM);
                tf2 = tf[1].cube("tf2", -0.5F, 0, -0.5F, 1, 1, 1).hide(Face.BOTTOM);
            } else {
                tf[0].mirror(tf1, -1, 0, -0.5F); tf[1].mirror(tf2, -0.5F, 0, -0.5F);
            }
        }
        // Both tuft cubes are excluded from casting.
        noCast.add(tf1); noCast.add(tf2);
    }

    @Override protected void paintCoat(Painter p, PixelPainter x, String companionId) {
        Coat c = coat(companionId, p.look.palette());
        Mat fe = c.feather, dk = c.dark, cr = c.cream, disc = c.disc;

        // ── body ─────────────────────────────────────────────────────────────
        p.fill(trunk, t -> {
            if (t.face == Face.BOTTOM) return flat(x, cr, t, 0);
            if (t.face == Face.FRONT) {          // cream bib between feather-coloured edge columns
                // The trunk is 7 wide, so columns 0 and 6 are its edges.
                if (t.i == 0 || t.i == 6) return flat(x, fe, t, 0);
                if (c.spots == SPOTS_DARK) return fleck(x, c, t, cr, 11);
                // Only scale gaps darken the bib. Tips (+1) are dropped, so the cream never gets
                // lighter.
                int sm = t.j >= 2 ? scale(t) : 0;      // scale gaps only from the third row up
                return flat(x, cr, t, sm < 0 ? -1 : 0);
            }
            return plume(x, c, t, true);
        });
        // belly panel, one darker texel on its front row
        p.fill(belly, t -> {
            x.jag(t, 1);
            int lift = t.face == Face.FRONT && c.spots != SPOTS_STARS && t.j == 0 && t.i == 2 ? -1 : 0;
            return flat(x, cr, t, lift);
        });
        p.fill(tailC, t -> {
            x.jagBack(t, 1);
            // The band flips on each whole unit of depth. The tail is 2 deep, so it shows two
            // bands. floor and floorMod keep the bands regular across negative values.
            int band = Math.floorMod((int) Math.floor(-t.lz), 2);
            if (c.spots == SPOTS_DARK) return band == 0 ? flat(x, fe, t, 0) : flat(x, dk, t, 2);
            return band == 0 ? flat(x, fe, t, -1) : flat(x, cr, t, -1);
        });

        // ── wings: coverts above, notched primaries below ────────────────────
        p.fill(cov, t -> {                                   // inner (body-facing) edge stays pale
            // The normal's x sign is opposite to the texel's x side, so the face points toward the
            // body. The 0.05 margin leaves faces with zero nx (front, back, top) out.
            if (t.nx * t.x < -0.05F) return flat(x, cr, t, 0);
            if (c.spots == SPOTS_PALE && t.face != Face.TOP && t.face != Face.BOTTOM && t.j == 1 && (t.i & 1) == 1)
                return flat(x, cr, t, 0);
            return plume(x, c, t, true);
        });
        p.fill(prim, t -> {                                  // notch the primary tip
            // This mask is 2 wide and 5 tall, one flag per texel. Its last row drops one texel to
            // notch the tip.
            x.keepZY(t, PixelPainter.mask("##", "##", "##", "##", "#_"));
            if (t.nx * t.x < -0.05F) return flat(x, cr, t, -1);
            // Only even rows on side faces form bars. The snowy coat darkens just every other bar
            // (j % 4 == 2).
            boolean bar = (t.j & 1) == 0 && t.side();
            if (c.spots == SPOTS_STARS) return bar ? starC(x, c, t, fe) : flat(x, dk, t, 1);
            if (c.spots == SPOTS_DARK)  return bar && t.j % 4 == 2 ? flat(x, dk, t, 1) : flat(x, fe, t, 0);
            return bar ? flat(x, fe, t, 1) : flat(x, dk, t, 1);
        });

        // ── head ─────────────────────────────────────────────────────────────
        p.fill(skull, t -> {
            if (t.face == Face.FRONT) {
                // The skull is 8 wide. The top row's middle four columns (2..5) are light and its
                // outer columns take the rim colour.
                if (t.i == 0 || t.i == 7) return flat(x, fe, t, 0);
                if (t.j == 0) return t.i >= 2 && t.i <= 5 ? disc.tone(4) : c.rim;
                return disc.tone(1);
            }
            // The skull spans z -3..3, so only the last unit of each side, next to the face, takes
            // the disc tone.
            if (t.side() && t.face != Face.BACK && t.z > 2) return disc.tone(2);   // disc colour wraps onto the front of the sides
            return c.spots == SPOTS_PALE ? speckle(x, c, t) : plume(x, c, t, true);
        });
        // eye discs: one tone per face, the rim on the outward side
        for (Cube dc : new Cube[] { discR, discL }) p.fill(dc, t -> {
            if (t.face == Face.TOP) return disc.tone(4);
            if (t.face == Face.BOTTOM) return disc.tone(1);
            if (t.face == Face.FRONT) return disc.tone(3);
            return t.nx * t.x > 0.05F ? c.rim : disc.tone(2);
        });
        final int PUPIL = 0x140C0A, GLINT = 0xFFFFFF;
        Map<Character, Integer> pal = PixelPainter.pal('r', c.rim, 'o', c.iris, 'W', GLINT,
                'q', Col.shade(c.iris, 0.55F), 'b', disc.tone(4));
        // rim, iris and glint, stamped mirror-wise on the two discs
        x.stamp(discR, Face.FRONT, 0, 0, new String[] { "rbb", "roW", "roq", "rr." }, pal);
        // This pattern is the discR stamp mirrored left to right.
        x.stamp(discL, Face.FRONT, 0, 0, new String[] { "bbr", "Wor", "qor", ".rr" }, pal);
        // beak: lit top, dark underside
        p.fill(beak, t -> { if (t.face == Face.FRONT) return BEAK.tone(2); if (t.face == Face.TOP) return BEAK.tone(3); if (t.face == Face.BOTTOM) return 0x2A1A14; return BEAK.tone(1); });
        p.fill(jawC, t -> { if (t.face == Face.FRONT) return BEAK.tone(1); return BEAK.tone(0); });
        p.fill(ruff, t -> flat(x, fe, t, -1));                       // feather ruff
        // ear tufts, invisible on coats without them
        p.fill(tf1, t -> { if (!c.tufts) { t.alpha = 0; return 0; } return plume(x, c, t, false); });
        p.fill(tf2, t -> { if (!c.tufts) { t.alpha = 0; return 0; } return flat(x, c.spots == SPOTS_STARS ? fe : dk, t, 0); });

        // talons, with claws stamped on the front
        p.fill(talon, t -> { if (t.face == Face.TOP || t.face == Face.BACK) return flat(x, cr, t, 0); return flat(x, cr, t, -1); });
        x.stamp(talon, Face.FRONT, 0, 0, new String[] { "kk" }, PixelPainter.pal('k', BEAK.tone(1)));

        // eyelids and pupils
        for (Eye e : new Eye[] { eyeR, eyeL }) {
            p.fill(e.upperCube, t -> t.face == Face.FRONT && t.j == (int) Math.ceil(t.fh) - 1 ? c.rim : disc.tone(3));
            p.fill(e.lowerCube, t -> disc.tone(2));
            p.fill(e.pupilCube, t -> PUPIL);
        }

        // ── the morphs that glow ─────────────────────────────────────────────
        if (c.stars != 0) { x.glow(discR, Face.FRONT, 2, 1, c.iris, 0.45F); x.glow(discL, Face.FRONT, 0, 1, c.iris, 0.45F); }
    }

    /** Smooth value-field shading of one material; near-white materials get a
     *  narrower field lifted by half a step. */
    private static int flat(PixelPainter x, Mat m, Texel t, int shift) {
        // Materials whose mid-light tone has a luma above 0.86 get the narrower field, lifted by
        // 0.5, so they stay near their top tones.
        boolean white = Col.luma(m.tone(3)) > 0.86F;
        float v = white ? x.value(t, 1.5F) + 0.5F : x.value(t, 2.5F);
        // The tone index is 3 + round(v) + shift, clamped to 0..4. For example, v = 1.2 with shift
        // 1 gives 5, which clamps to 4. v = -0.4 with shift -1 gives 2.
        return m.tone(Math.max(0, Math.min(4, 3 + Math.round(v) + shift)));
    }

    /** Interlocking scale pattern: bands of three rows, every other band
     *  shifted by two columns, so the tips of one row sit over the gaps of
     *  the row above.
     *
     *  @return +1 a tip (lighter), -1 a gap (darker), 0 a plain pixel
     */
    private static int scale(Texel t) {
        // floorDiv and floorMod keep the pattern continuous for negative rows. For example, with j
        // = 4 and i = 0: band 1, lj 1, col (0+2)%4 = 2, which gives a gap (-1).
        int band = Math.floorDiv(t.j, 3), lj = Math.floorMod(t.j, 3);
        int col = Math.floorMod(t.i + (band & 1) * 2, 4);
        if (lj == 1) return col == 0 || col == 2 ? -1 : (col == 1 ? 1 : 0);   // tips and gaps
        if (lj == 2) return col == 1 ? -1 : 0;                                // gaps below the tips
        return 0;                                                             // plain row
    }

    /** Plumage body: scales on the pale coat, dark flecks on the snowy one,
     *  stars on the astral — the tufts take no scales. */
    private static int plume(PixelPainter x, Coat c, Texel t, boolean scales) {
        return switch (c.spots) {
            case SPOTS_DARK -> fleck(x, c, t, c.feather, 9);                      // sparse dark flecks
            case SPOTS_STARS -> starC(x, c, t, c.feather);
            default -> flat(x, c.feather, t, (scales && t.face != Face.BOTTOM ? scale(t) : 0) + sideLift(t));
        };
    }

    /** Body scales with cream tips, so the brown morph actually shows scales. */
    private static int speckle(PixelPainter x, Coat c, Texel t) {
        int sm = t.face != Face.BOTTOM ? scale(t) : 0;
        if (sm > 0) return flat(x, c.cream, t, -1);            // scale tips
        return flat(x, c.feather, t, sm + sideLift(t));        // gaps and plain pixels
    }

    /** Left and right faces read a step lighter, so the flanks don't share
     *  one tone with the front. */
    private static int sideLift(Texel t) { return t.face == Face.LEFT || t.face == Face.RIGHT ? 1 : 0; }

    private static int fleck(PixelPainter x, Coat c, Texel t, Mat base, int every) {
        // Flecks fall only on odd rows from row 1 up, never on the bottom face. About one in
        // `every` of those texels turns dark, so 11 on the bib is sparser than 9 on the body.
        if (t.face == Face.BOTTOM || t.j <= 0 || (t.j & 1) != 1) return flat(x, base, t, 0);
        return SkinNoise.hash(t.u, t.v, 23051) % every == 0 ? flat(x, c.dark, t, 1) : flat(x, base, t, 0);
    }

    /** Starry feather: rare glowing stars on the base colour. */
    private static int starC(PixelPainter x, Coat c, Texel t, Mat base) {
        // Roughly one texel in 13, chosen by a hash of its UV, becomes a star. A coat with stars =
        // 0 never gets one. The texel's glow fields are written here as a side effect.
        if (c.stars == 0 || SkinNoise.hash(t.u, t.v, 1393) % 13 != 0) return flat(x, base, t, 0);
        t.glow = c.stars; t.glowA = 0.9F;
        return c.cream.tone(4);
    }

    @Override public int fireflyColor(String companionId) {
        Coat c = companionId == null ? null : COATS.get(companionId);
        // This looks up the id only, never the palette, so palette-derived coats get 0. BRUN and
        // NEIGE carry 0 too.
        return c == null ? 0 : c.fireflies;                        // only the astral coat has fireflies
    }

    // ── animation ────────────────────────────────────────────────────────────
    // Blink and squint filled in by expression().
    private final float[] lids = new float[2];

    @Override public void animate(Pose p, AnimState s) {
        float t = s.time; boolean d = s.detail; int cur = d ? s.current() : 0;
        float fly = Rigs.clamp(s.fly, 0, 1), rest = 1 - fly;
        // Action 27 puts the owl to sleep at three times its play rate, so it is fully asleep by a
        // third of the play. Both flight and sitting scale down as sleep rises.
        float sleepW = Math.max(Rigs.ease(s.sleep), d ? Math.min(1, s.play(27) * 3) : 0) * rest;
        float sitW = Rigs.ease(s.sit) * rest * (1 - sleepW);
        float awake = 1 - sleepW, perch = rest * awake;
        float sway = s.spring[0], bob = s.spring[2], surge = s.spring[3];
        // flight: a slow glide cycle scales the wingbeat, climbing beats harder
        float glide = 0.5F + 0.5F * Rigs.sin(t * 0.07F);
        // glide runs from 0 to 1, so at fly = 1 the wingbeat amplitude runs from 0.30 to 0.75.
        // Climbing adds up to 0.3 more, for a maximum of 1.05.
        float amp = (0.30F + 0.45F * glide + Rigs.clamp(s.vy * 6, 0, 0.3F)) * fly;
        // The primaries trail the wing stroke by 0.9 rad.
        float beat = Rigs.sin(t * 1.1F), lag = Rigs.sin(t * 1.1F - 0.9F);
        float open = 1.35F * fly;
        p.rotZ(wingR, -(open + beat * amp)).rotZ(wingL, open + beat * amp);
        p.rotX(wingR, -0.1F * fly).rotX(wingL, -0.1F * fly);
        p.rotX(primR, -FOLD * fly).rotX(primL, -FOLD * fly);
        p.rotZ(primR, -lag * amp * 0.35F).rotZ(primL, lag * amp * 0.35F);
        p.move(body, 0, -beat * 0.5F * amp, 0);
        float cruise = Rigs.clamp(s.walkSpeed, 0, 2) * 0.5F * fly;
        // The head pitches against the body so it stays closer to level at speed.
        p.rotX(body, 0.4F * cruise).rotX(head, -0.35F * cruise);          // speed pitches the flight
        p.rotZ(body, -Rigs.clamp(s.turn * 3, -0.35F, 0.35F) * fly);
        p.rotX(footR, 0.9F * fly).rotX(footL, 0.9F * fly); p.rotX(tail, -0.2F * fly + Rigs.sin(t * 0.2F) * 0.04F * fly);

        // perch is 0 in full flight, so walking and running add nothing while flying.
        float walk = Rigs.clamp(s.walkSpeed, 0, 1.6F) * perch;
        // run ramps from walkSpeed 1.2 to 1.7. For example, 1.45 gives 0.5.
        float run = Rigs.clamp((s.walkSpeed - 1.2F) / 0.5F, 0, 1) * perch;
        if (walk > 0.001F) {
            float ph = s.walkPhase;
            p.rotX(footR, Rigs.sin(ph) * 0.5F * walk).rotX(footL, -Rigs.sin(ph) * 0.5F * walk);
            p.rotZ(body, Rigs.sin(ph) * 0.09F * walk).move(body, 0, Math.abs(Rigs.sin(ph)) * 0.5F * walk, 0);
            // running → spread the wings for balance
            p.rotZ(wingR, -0.45F * run).rotZ(wingL, 0.45F * run).rotX(body, 0.2F * run);
        }

        // Breathing switches from a quick, shallow cycle when awake to a slower, deeper one when
        // asleep.
        float breath = Rigs.sin(t * 0.11F) * 0.016F * awake + Rigs.sin(t * 0.06F) * 0.03F * sleepW;
        p.scale(chest, 1 + breath * 0.6F, 1 + breath, 1 + breath * 0.6F);
        p.rotY(head, Rigs.clamp(s.headYaw, -1.5F, 1.5F) * 1.1F * awake);
        p.rotX(head, Rigs.clamp(s.headPitch, -0.7F, 0.8F) * 0.7F * awake);
        // Idle flourishes run only at detail level and while not fully airborne.
        if (d && rest > 0.01F) {
            p.rotZ(head, Rigs.curiousTilt(t, s.seed) * 1.5F * perch);      // owls watch you sideways
            // now and then a slow, wide head turn to one side
            float turnA = Rigs.pulse(t, s.seed, 81, 300, 26);
            if (turnA > 0) p.rotY(head, turnA * Rigs.pulseSign(t, s.seed, 81, 300) * 1.1F * perch);
            // and the odd wing shrug
            float sh = Rigs.pulse(t, s.seed, 83, 160, 8) * perch;
            p.rotZ(wingR, -sh * 0.25F).rotZ(wingL, sh * 0.25F);
        }
        float tuftBack = -surge * 0.3F - bob * 0.25F - 0.35F * cruise;
        for (Part[] tf : tufts) {
            p.rotX(tf[0], tuftBack + 0.5F * sleepW);
            p.rotX(tf[1], -bob * 0.3F);
        }
        // Sway leans both tufts the same way, while sleep folds them toward opposite sides.
        p.rotZ(tuftR[0], -0.3F * sleepW + sway * 0.1F).rotZ(tuftL[0], 0.3F * sleepW + sway * 0.1F);

        float happy = s.happy * perch;
        if (happy > 0.001F) p.rotZ(head, rad(-12) * happy).rotZ(wingR, -0.15F * happy).rotZ(wingL, 0.15F * happy).rotX(tail, 0.2F * happy);
        if (sitW > 0.001F) { p.move(body, 0, -0.8F * sitW, 0); p.scale(chest, 1 + 0.04F * sitW, 1, 1 + 0.04F * sitW); }
        if (sleepW > 0.001F) {                                   // puffed round, head sunk
            p.scale(chest, 1 + 0.05F * sleepW, 1 - 0.03F * sleepW, 1 + 0.05F * sleepW);
            p.move(body, 0, -0.8F * sleepW, 0); p.move(head, 0, -1 * sleepW, 0).rotX(head, 0.25F * sleepW).rotZ(head, 0.12F * sleepW);
        }

        // ── actions, weighted by how perched and awake the owl is ────────────
        float jawOpen = 0;
        if (d) jawOpen = actions(p, s, cur, perch);
        // The jaw from all actions is summed, then clamped to 0..0.8.
        p.rotX(jaw, Rigs.clamp(jawOpen, 0, 0.8F));

        // eyes: natural blinks are offset between the two eyes
        expression(s, lids);
        float blinkR = lids[0], squint = lids[1];
        float raw = d ? s.blink : 0;
        int ex = s.expression;
        boolean natural = d && s.sleep < 0.5F && sleepW < 0.02F && (ex == 0 || ex == 1 || ex == 2)
                && raw <= Rigs.blink(t, s.seed) + 0.0001F;
        // The left eye reads the blink curve 2 time units earlier, so it closes 2 units after the
        // right. This only happens when the blink is the natural one. A forced blink above the
        // curve, a non-neutral expression or sleep keeps both eyes together.
        float blinkL = natural ? Rigs.blink(t - 2, s.seed) : blinkR;
        // These actions shut both eyes and override any blink or squint. Action 24, checked below,
        // runs last and forces the eyes fully open.
        boolean closed = cur == 12 || cur == 25 || cur == 27 || cur == 8
                || cur == 16 || cur == 7;
        if (closed) blinkL = blinkR = 1;
        if (cur == 18) { blinkR = Math.max(blinkR, 0.5F); blinkL = Math.max(blinkL, 0.5F); }
        if (cur == 20) { blinkR = Math.max(blinkR, 0.5F); blinkL = Math.max(blinkL, 0.5F); }
        if (cur == 24) { squint = 0; blinkL = 0; blinkR = 0; }        // eyes wide open
        // the gaze is held still during actions 24 and 26
        int g = cur == 24 || cur == 26 ? 0 : gaze(s);
        poseEye(p, eyeR, blinkR, squint, g);
        poseEye(p, eyeL, blinkL, squint, g);
        poseGear(p, s, 0, 0.4F * cruise);
    }

    private float actions(Pose p, AnimState s, int cur, float w) {
        // a fades each action in and out by its play weight times how perched and awake the owl
        // is.
        float t = s.time, a = s.play(cur) * w, jaw = 0;
        switch (cur) {
            case 1 -> { p.rotX(footR, -1.7F * a).rotZ(footR, 0.3F * a).move(footR, 0, 2.5F * a, 0); p.rotZ(head, -0.35F * a).rotX(head, 0.2F * a).rotZ(body, 0.1F * a); }
            case 2 -> { p.rotY(head, Rigs.sin(6.2831855F * s.actionT) * 1.6F * a).rotZ(head, Rigs.sin(6.2831855F * s.actionT * 2) * 0.3F * a); }
            case 3 -> { p.rotX(head, 0.3F * a).move(head, Rigs.sin(t * 0.5F) * 0.8F * a, 0, 0.4F * a).rotZ(head, -Rigs.sin(t * 0.5F) * 0.3F * a); }
            case 6 -> { float b = Rigs.sin(t * 1.8F); p.rotZ(wingL, (0.9F + b * 0.5F) * a).rotZ(wingR, -(0.9F + b * 0.5F) * a); p.move(p.model.root(), 0, Math.abs(b) * 1.2F * a, 0); }
            // ── a raised wing, head tilted ───────────────────────────────────
            case 7 -> { p.rotZ(wingR, -1.4F * a).rotX(wingR, 0.35F * a).rotX(primR, -FOLD * a); p.rotX(footR, 0.8F * a).rotZ(head, 0.15F * a); }
            case 8 -> { p.rotY(head, 1.0F * a).rotX(head, (0.5F + Rigs.sin(t * 1.6F) * 0.12F) * a).rotZ(head, 0.3F * a); p.rotZ(wingL, 0.5F * a); }
            // k reaches full strength at 0.4 of the play, earlier than a.
            case 10 -> { float k = Math.min(1, s.play(cur) * 2.5F) * w, bounce = Math.max(0, Rigs.sin(t * 0.9F)) * k;
                p.rotX(body, 0.45F * k).move(body, 0, -0.4F * k + bounce * 0.35F, 0.6F * k);
                p.rotX(head, -0.5F * k).rotZ(head, 0.4F * k).move(head, 0, -0.3F * k, 0.3F * k);
                p.rotZ(wingR, -(0.55F + bounce * 0.2F) * k).rotZ(wingL, (0.55F + bounce * 0.2F) * k);
                p.rotX(primR, -FOLD * 0.35F * k).rotX(primL, -FOLD * 0.35F * k); p.rotX(tail, 0.6F * k).rotX(footR, -0.45F * k).rotX(footL, -0.45F * k);
                p.rotX(tuftR[0], -0.3F * k).rotX(tuftL[0], -0.3F * k); }
            // ── a fast shake of body and head ────────────────────────────────
            case 11 -> { float sh = Rigs.sin(t * 2.6F) * a;
                p.rotZ(body, sh * 0.15F).rotZ(head, -sh * 0.3F).scale(chest, 1 + 0.05F * a, 1, 1 + 0.05F * a);
                p.rotZ(wingR, -0.3F * a - sh * 0.1F).rotZ(wingL, 0.3F * a - sh * 0.1F); }
            case 12 -> { p.rotZ(head, Rigs.sin(t * 0.22F) * 0.3F * a).rotX(head, -0.1F * a); p.scale(chest, 1 + 0.04F * a, 1, 1 + 0.04F * a); p.rotX(tuftR[0], 0.5F * a).rotX(tuftL[0], 0.5F * a); }
            // ── the bill opens ───────────────────────────────────────────────
            case 13 -> { p.rotX(head, (0.6F + Math.max(0, Rigs.sin(t * 1.2F)) * 0.2F) * a).rotX(body, 0.15F * a); jaw += Math.max(0, Rigs.sin(t * 1.2F)) * 0.5F * a; }
            case 14 -> { p.rotX(footR, -1.3F * a).move(footR, 0, 2.2F * a, 1.2F * a); p.rotZ(wingR, -0.3F * a).rotZ(wingL, 0.3F * a).rotZ(head, -0.25F * a).rotZ(body, 0.06F * a); }
            // The full roll follows actionT directly, unweighted, so it always completes one turn.
            case 15 -> { p.rotZ(body, Rigs.ease(s.actionT) * 6.2831855F).move(body, 0, Rigs.sin(3.1415927F * s.actionT) * 2 * a, 0); p.rotZ(wingR, -0.8F * a).rotZ(wingL, 0.8F * a); }
            // ── the pratfall — over on her back, feet to the sky ─────────────
            case 16 -> { float k = Math.min(1, a * 2.5F);
                p.move(body, 0, -0.5F * k, -2.5F * k).rotX(body, -1.4F * k);
                p.rotX(footR, -1.1F * k).rotX(footL, -1.1F * k).rotZ(wingR, -0.9F * k).rotZ(wingL, 0.9F * k);
                jaw += 0.3F * k; }
            // This is a 7-unit arc with a full backflip, weighted by w only, not by the play fade.
            case 17 -> { float j = Rigs.sin(3.1415927F * s.actionT) * 7; p.move(p.model.root(), 0, j * w, 0).rotX(body, -6.2831855F * Rigs.ease(s.actionT) * w); p.rotZ(wingR, -1.3F * w).rotZ(wingL, 1.3F * w).rotX(primR, -FOLD * 0.85F * w).rotX(primL, -FOLD * 0.85F * w); }
            // ── hoots with a rhythmic chest swell ────────────────────────────
            case 18 -> { float hoot = Math.max(0, Rigs.sin(t * 0.3F));
                p.rotX(head, -0.3F * a).scale(chest, 1 + 0.05F * hoot * a, 1 + 0.03F * hoot * a, 1 + 0.06F * hoot * a);
                p.rotX(tuftR[0], -0.25F * a).rotX(tuftL[0], -0.25F * a); jaw += (0.25F + hoot * 0.4F) * a; }
            case 19 -> { p.rotX(body, 0.25F * a).rotX(head, 0.5F * a);
                p.rotX(footR, (-0.3F + Rigs.sin(t * 1.6F) * 0.5F) * a).rotX(footL, (-0.3F - Rigs.sin(t * 1.6F) * 0.5F) * a);
                p.rotZ(wingR, -0.25F * a).rotZ(wingL, 0.25F * a); }
            case 20 -> { p.move(body, 0, -0.6F * a, 0).move(head, 0, -1 * a, 0.3F * a).rotX(head, 0.2F * a);
                p.rotY(wingR, -0.7F * a).rotY(wingL, 0.7F * a).rotZ(wingR, 0.15F * a).rotZ(wingL, -0.15F * a);
                p.rotX(tuftR[0], 0.7F * a).rotX(tuftL[0], 0.7F * a); }
            // ── the big flap and rise ────────────────────────────────────────
            case 21 -> { float hop = Math.abs(Rigs.sin(t * 0.5F));
                p.move(p.model.root(), 0, hop * 3 * a, 0);
                p.rotZ(wingR, -1.3F * a - hop * 0.3F * a).rotZ(wingL, 1.3F * a + hop * 0.3F * a).rotX(primR, -FOLD * 0.6F * a).rotX(primL, -FOLD * 0.6F * a); jaw += 0.25F * a; }
            case 22 -> { p.rotX(body, 0.3F * a).rotX(head, 0.2F * a); p.rotZ(wingR, (-1.1F - Rigs.sin(t * 0.9F) * 0.3F) * a); }
            // ── side-to-side sway, the leading wing lifted ───────────────────
            case 23 -> { float beat = Rigs.sin(t * 0.45F);
                p.move(body, beat * 0.8F * a, Math.abs(beat) * 0.8F * a, 0).rotZ(body, beat * 0.15F * a);
                p.rotZ(head, -beat * 0.3F * a).move(head, -beat * 0.6F * a, 0, 0);
                p.rotZ(wingR, (-0.3F - Math.max(0, beat) * 0.6F) * a).rotZ(wingL, (0.3F + Math.max(0, -beat) * 0.6F) * a); }
            // ── drawn up tall and thin, tufts out ────────────────────────────
            case 24 -> { p.scale(chest, 1 - 0.04F * a, 1 + 0.04F * a, 1 - 0.04F * a); p.move(head, 0, 0.4F * a, 0); p.rotZ(tuftR[0], -0.3F * a).rotZ(tuftL[0], 0.3F * a); }
            case 25 -> { p.rotX(head, -0.35F * a).rotZ(wingR, -0.5F * a).rotZ(wingL, 0.5F * a); jaw += 0.75F * a; }
            // ── the head turns right round, holds with a few nods, then
            // turns back ──────────────────────────────────────────────────────
            case 26 -> { float u = s.actionT, turn = u < 0.3F ? Rigs.ease(u / 0.3F) : u < 0.72F ? 1 : 1 - Rigs.ease((u - 0.72F) / 0.28F);
                p.rotY(head, 3.1415927F * turn * w);
                float hold = u >= 0.3F && u < 0.72F ? (u - 0.3F) / 0.42F : -1;
                if (hold >= 0) { float nod = Rigs.sin(12.566371F * hold); p.rotX(head, -nod * 0.18F * w).rotZ(head, Rigs.sin(3.1415927F * hold) * 0.3F * w); }
                p.rotX(tuftR[0], -0.2F * w).rotX(tuftL[0], -0.2F * w); }
            case 28 -> { float k = Math.min(1, s.play(cur) * 3) * w; p.move(body, 0, -0.6F * k, 0).rotX(body, 0.35F * k).rotX(head, -0.25F * k).move(head, 0, 0, 0.5F * k); p.rotZ(wingR, -0.25F * k).rotZ(wingL, 0.25F * k); p.rotZ(tuftR[0], -0.2F * k).rotZ(tuftL[0], 0.2F * k); }
            default -> {}
        }
        // Actions 4, 5 and 9 are applied after the switch. Action 4 spins the whole model one full
        // turn.
        if (cur == 4) p.rotY(p.model.root(), Rigs.ease(s.actionT) * 6.2831855F);
        float j = cur == 5 ? Rigs.jump(s, 5) : cur == 9 ? Rigs.sin(3.1415927F * s.actionT) * 4 : 0;
        if (j > 0) { p.move(p.model.root(), 0, j * w, cur == 9 ? s.actionT * 3 * w : 0);
            // The wings lift with the jump height and are fully up from a height of 2.5.
            float up = Rigs.clamp(j / 2.5F, 0, 1) * w; p.rotZ(wingL, 1.2F * up).rotZ(wingR, -1.2F * up).rotX(primR, -FOLD * 0.6F * up).rotX(primL, -FOLD * 0.6F * up); }
        return jaw;
    }

    @Override public float height() { return 13; }
    @Override public float radius() { return 4.5F; }
    @Override public float hover() { return 0.6F; }
}

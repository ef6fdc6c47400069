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
 * Axolotl companion: a small quadruped with stubby splayed legs, a three-segment
 * paddle tail with fins, and three pairs of feathered external gills on the head.
 *
 * <p>Companions with a morph id ({@code axolotl_rose/sauvage/dore/cosmique}) wear
 * the matching {@link Coat}; any other companion derives one from its own palette
 * ({@code look.palette}: 0=skin, 1=belly, 2=gills, 3=iris). {@link #fireflyColor(String)}
 * gives the coat's firefly colour, if any.
 *
 * <p>Species id {@code "axolotl"}.
 */
public final class Axolotl extends VanillaSpecies {

    /** The colours of one morph: skin, belly, gills, iris, flank spots, gill glow and fireflies. */
    public record Coat(Mat skin, Mat belly, Mat gill, int iris,
                       boolean spots, int glow, int fireflies) {}

    /** Skin materials use the "eye" kind (shiny). */
    private static Mat skinMat(String n, int... t) { return new Mat(n, Mat.Kind.EYE, t); }

    /** <b>Rose</b> — the classic pink axolotl. */
    public static final Coat ROSE = new Coat(
            skinMat("axoPink", 11045014, 13280948, 14992078, 16046818, 16772851),
            skinMat("axoPinkBelly", 11836584, 13809858, 15389402, 16312044, 16774904),
            Mat.fur("axoMagenta", 8003130, 10759244, 13385826, 15490684, 16747170),
            2759210, false, 0, 0);

    /** <b>Sauvage</b> — the wild morph, with spotted flanks. */
    public static final Coat SAUVAGE = new Coat(
            skinMat("axoWild", 3028000, 4410412, 5792826, 7240778, 8951390),
            skinMat("axoWildBelly", 6449738, 8291938, 10134140, 11844758, 13423792),
            Mat.fur("axoWildGill", 4071986, 5780036, 7620184, 9460848, 11303564),
            14200896, true, 0, 0);

    /** <b>Doré</b> — the golden morph with coral gills. */
    public static final Coat DORE = new Coat(
            skinMat("axoGold", 10120230, 12619318, 14725710, 16043630, 16770714),
            skinMat("axoGoldBelly", 12360284, 14203516, 15651996, 16443582, 16774878),
            Mat.fur("axoCoral", 10107434, 12866104, 15232584, 16748122, 16757894),
            13122112, false, 0, 0);

    /**
     * <b>Cosmique</b> — the only coat with glowing, star-speckled gills and fireflies.
     */
    public static final Coat COSMIQUE = new Coat(
            skinMat("axoCosmic", 4865162, 6180520, 7627462, 9075940, 11050228),
            skinMat("axoCosmicBelly", 9341126, 11183326, 13025520, 14472956, 15789311),
            Mat.fur("axoStarGill", 1466494, 2003636, 2932960, 6087935, 11860223),
            2759248, false, 6353151, 10155263);

    /** Morph coats, keyed by companion id. */
    public static final Map<String, Coat> COATS = Map.of(
            "axolotl_rose", ROSE,
            "axolotl_sauvage", SAUVAGE,
            "axolotl_dore", DORE,
            "axolotl_cosmique", COSMIQUE);

    /** Fixed eye/mouth colours (independent of the coat). */
    private static final int
            GLINT = 16054008,   // eye glint
            PUPIL = 1315870,    // pupil
            SMILE = 12080747;   // mouth line

    /** The coat for a companion: its morph coat if there is one, else one derived from its palette, else ROSE. */
    public static Coat coat(String id, int[] palette) {
        // Lookups on a Map.of map throw NullPointerException for a null key, so a null id has to
        // skip COATS.
        Coat c = id == null ? null : COATS.get(id);
        if (c != null) return c;
        // Palettes shorter than 4 entries, and null palettes, fall through to ROSE. Derived coats
        // never have spots, glow or fireflies.
        if (palette != null && palette.length >= 4)
            return new Coat(Mat.derived("skin", Mat.Kind.EYE, palette[0]),
                    Mat.derived("belly", Mat.Kind.EYE, palette[1]),
                    Mat.derived("gill", Mat.Kind.FUR, palette[2]), palette[3], false, 0, 0);
        return ROSE;
    }

    /** Inside of the mouth. */
    private static final Mat MOUTH = Mat.hard("axoMouth", 4854820, 6955060, 9187398, 11552860, 13658748);

    private Part body, chest, hips, head, jaw, neckP;
    /** Four stub legs: front/back x left/right, each with a hand. */
    private Part legFR, legFL, legBR, legBL, handFR, handFL, handBR, handBL;
    private final Part[] legs = new Part[4];                 // {legFL, legFR, legBL, legBR}
    private final Part[] tail = new Part[3];
    /** Gills: [0=right,1=left][three per side], each with a distal tip. */
    private final Part[][] gills = new Part[2][3];
    /**
     * Same [side][index] layout as gills. Each tip is a child of the gill at the same position.
     */
    private final Part[][] tips = new Part[2][3];
    private Eye eyeR, eyeL;

    private Cube torso, hipsC, skull, jawC, arm, hand, t1, t2, t3, crestH, crestC, dorsal,
            fin1, fin2, fin3, gillC, tipC, frondC, frondTipC;

    public Axolotl() { super("axolotl"); }

    @Override
    protected void define(CompanionModel m) {
        Part root = m.root();
        body = root.child("body", 0, 3.5f, 0);
        chest = body.child("chest", 0, 0, 0);
        torso = chest.cube("torso", -2.5f, -1.5f, -1f, 5, 3, 6).hide(Face.FRONT); // front covered by the head
        hips = body.child("hips", 0, 0, -1f);
        hipsC = hips.cube("hips", -2f, -1.5f, -5f, 4, 3, 5).hide(Face.FRONT);
        crestC = chest.cube("crest", 0, 1.5f, -1f, 0, 1, 6);           // dorsal ridge card
        dorsal = hips.cube("dorsal", 0, 1.5f, -5f, 0, 1, 5);

        // Long paddle tail: three segments running aft of the hips, each with a vertical fin.
        tail[0] = hips.child("tail1", 0, 0, -5f);
        t1 = tail[0].cube("t1", -1.5f, -1f, -3f, 3, 2, 3).hide(Face.FRONT);               // socket hidden in the hips
        fin1 = tail[0].cube("fin1", 0, -3f, -3f, 0, 6, 3);             // vertical tail fin
        tail[1] = tail[0].child("tail2", 0, 0, -3f);
        t2 = tail[1].cube("t2", -1f, -1f, -3f, 2, 2, 3).hide(Face.FRONT);
        fin2 = tail[1].cube("fin2", 0, -3f, -3f, 0, 6, 3);
        tail[2] = tail[1].child("tail3", 0, 0, -3f);
        t3 = tail[2].cube("t3", -0.5f, -0.5f, -3f, 1, 1, 3).hide(Face.FRONT);
        fin3 = tail[2].cube("fin3", 0, -3f, -4f, 0, 6, 4);

        // Four small limbs, all splayed outward; the right front cubes are shared or mirrored.
        legFR = chest.child("legFR", -2.5f, -1f, 3f).rot(0, 0, -40);
        arm = legFR.cube("arm", -0.5f, -2f, -0.5f, 1, 2, 1).hide(Face.TOP);   // above : inside the body
        handFR = legFR.child("handFR", 0, -2f, 0).rot(0, 0, 40);
        hand = handFR.cube("hand", -1f, -1f, -0.5f, 2, 1, 2);
        legFL = chest.child("legFL", 2.5f, -1f, 3f).rot(0, 0, 40);
        // Needs arm and hand to be defined first. The left legs mirror the right front cubes, and
        // the back right leg shares them unchanged.
        legFL.mirror(arm, -0.5f, -2f, -0.5f);
        handFL = legFL.child("handFL", 0, -2f, 0).rot(0, 0, -40);
        handFL.mirror(hand, -1f, -1f, -0.5f);
        legBR = hips.child("legBR", -2f, -1f, -3f).rot(0, 0, -40);
        legBR.share(arm, -0.5f, -2f, -0.5f);
        handBR = legBR.child("handBR", 0, -2f, 0).rot(0, 0, 40);
        handBR.share(hand, -1f, -1f, -0.5f);
        legBL = hips.child("legBL", 2f, -1f, -3f).rot(0, 0, 40);
        legBL.mirror(arm, -0.5f, -2f, -0.5f);
        handBL = legBL.child("handBL", 0, -2f, 0).rot(0, 0, -40);
        handBL.mirror(hand, -1f, -1f, -0.5f);
        // Actions 15 and 17 tuck all four legs through this array, so every slot must be filled.
        legs[0] = legFL; legs[1] = legFR; legs[2] = legBL; legs[3] = legBR;

        // Neck anchor for worn gear (medal, bell, scarf).
        neckP = chest.child("neck", 0, 0, 3f).rot(90, 0, 0);
        gear(neckP, 2.5f, 0, -1.5f, 1.5f, 1, true);
        medalP.rot(-135, 0, 0);
        bellP.rot(-135, 0, 12f);
        scarfStandoff = 0.5f;
        scarf(neckP, 2.5f, -2f, -1.5f, 1.5f);

        // Wide, flat head.
        head = chest.child("head", 0, 0, 5f).rot(-6, 0, 0);
        skull = head.cube("skull", -4f, -1f, -1f, 8, 4, 5);
        // Jaw: its top face is the inside of the mouth (MOUTH).
        jaw = head.child("jaw", 0, -1f, 0);
        jawC = jaw.cube("jaw", -3.5f, -1f, 0, 7, 1, 4).hide(Face.TOP);
        // Crest ridge on top of the head.
        crestH = head.cube("crestH", 0, 3, -1f, 0, 1, 3);

        // Eyes on both sides of the head.
        eyeR = eye(head, "eyeR", -4f, 2f, 2f, 2, 4, -3f, 0, -1, 0);
        eyeL = eye(head, "eyeL", 2f, 2f, 2f, 2, 4, 2f, 0, 0, +1);
        // Three gills per side at the back of the head, fanning wider from top to bottom.
        // Each gill has a stem and a flat frond, plus a tip that curls back.
        float[] gy = {2f, 1f, 0f};
        float[] fan = {22f, 56f, 90f};
        for (int sd = 0; sd < 2; sd++) {
            float sx = sd == 0 ? -1f : 1f;
            for (int i = 0; i < 3; i++) {
                String n = (sd == 0 ? "gillR" : "gillL") + i;
                // The top gill is pitched more steeply (-56) than the other two (-48). sx flips
                // yaw and roll for the left side.
                gills[sd][i] = head.child(n, sx * 3.5f, gy[i], -0.5f)
                        .rot(i == 0 ? -56f : -48f, sx * 30, -sx * fan[i]);
                tips[sd][i] = gills[sd][i].child(n + "Tip", 0, 3, 0)
                        .rot(-14, 0, -sx * 12f);            // distal tip curls back
                // The loop visits the right top gill first, so the shared cubes exist before any
                // later gill shares or mirrors them.
                if (sd == 0 && i == 0) {
                    // First gill defines the cubes: stem, frond, tip stem and tip frond.
                    gillC = gills[sd][i].cube("gill", -0.5f, 0, -0.5f, 1, 3, 1).hide(Face.BOTTOM);
                    frondC = gills[sd][i].cube("frond", -1.5f, 0, 0, 3, 3, 0);
                    // The tip's bottom face meets the stem top and is hidden.
                    tipC = tips[sd][i].cube("gillTip", -0.5f, 0, -0.5f, 1, 2, 1).hide(Face.BOTTOM);
                    frondTipC = tips[sd][i].cube("frondTip", -1.5f, 0, 0, 3, 2, 0);
                } else if (sd == 0) {
                    gills[sd][i].share(gillC, -0.5f, 0, -0.5f);
                    gills[sd][i].share(frondC, -1.5f, 0, 0);
                    tips[sd][i].share(tipC, -0.5f, 0, -0.5f);
                    tips[sd][i].share(frondTipC, -1.5f, 0, 0);
                } else {
                    // Left side mirrors the right side's cubes.
                    gills[sd][i].mirror(gillC, -0.5f, 0, -0.5f);
                    gills[sd][i].mirror(frondC, -1.5f, 0, 0);
                    tips[sd][i].mirror(tipC, -0.5f, 0, -0.5f);
                    tips[sd][i].mirror(frondTipC, -1.5f, 0, 0);
                }
            }
        }
    }

    // -- Coat on the cubes (painter pass) -------------------------------------

    @Override
    protected void paintCoat(Painter p, PixelPainter x, String companionId) {
        Coat c = coat(companionId, p.look.palette());
        Mat skin = c.skin, belly = c.belly;

        // Body / tail: skin, belly from below.
        p.fill(torso, t -> bodyC(x, c, t));
        p.fill(hipsC, t -> bodyC(x, c, t));
        p.fill(t1, t -> bodyC(x, c, t));
        p.fill(t2, t -> bodyC(x, c, t));
        // The thinnest tail segment gets plain skin, with no belly underside.
        p.fill(t3, t -> x.c(skin, t));
        // Crests in the lighter belly tone.
        p.fill(crestH, t -> rimC(x, c, t));
        p.fill(crestC, t -> rimC(x, c, t));
        p.fill(dorsal, t -> rimC(x, c, t));
        // Tail fins, shaped along the whole tail (s0 = distance from the tail root).
        fin(p, x, c, fin1, 0);
        fin(p, x, c, fin2, 3);
        fin(p, x, c, fin3, 6);

        // Arms & hands: skin, the bottom of each hand in the belly tone.
        p.fill(arm, t -> x.c(skin, t));
        p.fill(hand, t -> x.c(t.face == Face.BOTTOM ? belly : skin, t));
        x.stamp(hand, Face.FRONT, 0, 0, new String[]{"ff"}, PixelPainter.pal('f', belly.tone(4)));
        x.stamp(hand, Face.TOP, 0, 1, new String[]{"f.", ".f"}, PixelPainter.pal('f', belly.tone(3)));

        p.fill(skull, t -> {
            // The back part of the skull's underside, with lz above 1.5, shows the mouth. The rest
            // is belly, shaded one step darker.
            if (t.face == Face.BOTTOM) return x.c(t.lz > 1.5f ? MOUTH : belly, t, t.lz > 1.5f ? 0 : -1);
            // Head spots use n = 3, so they are denser than the body's n = 4.
            if (t.face == Face.TOP) return c.spots && spot(t, 3) ? x.c(skin, t, -1) : x.c(skin, t);
            return x.c(skin, t); // front: eyes and smile are stamped below
        });
        // Jaw: mouth on top, belly below (shaded).
        p.fill(jawC, t -> x.c(t.face == Face.TOP ? MOUTH : belly, t, t.face == Face.BOTTOM ? -1 : 0));

        // Gill stems and tips (shift -1 marks the stem).
        p.fill(gillC, t -> gillCol(x, c, t, -1));
        p.fill(tipC, t -> gillCol(x, c, t, -1));
        // Fronds: masked into a feathered silhouette, the first column brighter.
        p.fill(frondC, t -> { x.keepXY(t, PixelPainter.mask("#..", "..#", "#..")); return gillCol(x, c, t, t.i == 0 ? 1 : 0); });
        p.fill(frondTipC, t -> { x.keepXY(t, PixelPainter.mask("..#", "...")); return gillCol(x, c, t, t.i == 0 ? 1 : 0); });

        // Eyelids in the skin colour, pupils dark.
        for (Eye e : new Eye[]{eyeR, eyeL}) {
            // On the front face the row index ceil(fh) - 1 gets tone 0, and every other texel is
            // shifted +1.
            p.fill(e.upperCube, t -> t.face == Face.FRONT
                    && t.j == (int) Math.ceil(t.fh) - 1 ? skin.tone(0) : x.c(skin, t, 1)); // lid rim : deeper tone
            p.fill(e.lowerCube, t -> x.c(skin, t));
            p.fill(e.pupilCube, t -> PUPIL);
        }

        // Face: irises with glints, the smile, and the jaw's lighter edge.
        Map<Character, Integer> pal = PixelPainter.pal('I', c.iris, 'G', GLINT, 'm', SMILE);
        // Eight columns by four rows, matching the 8x4 front face of the skull. The first row is
        // left blank.
        x.stamp(skull, Face.FRONT, 0, 0, new String[]{
                "........", "GI....IG", "II....II", ".mmmmmm."}, pal);
        // Seven columns, matching the 7-wide jaw.
        x.stamp(jawC, Face.FRONT, 0, 0, new String[]{".bbbbb."}, PixelPainter.pal('b', belly.tone(4)));
    }

    /** Body and tail segments: belly from below and along the lower flank row, optional spots. */
    private static int bodyC(PixelPainter x, Coat c, Texel t) {
        if (t.face == Face.BOTTOM) return x.c(c.belly, t);
        // Only left and right faces qualify. The row index ceil(fh) - 1 picks the flank row that
        // takes the belly tone.
        if (t.side() && t.face != Face.FRONT && t.face != Face.BACK && t.j == (int) Math.ceil(t.fh) - 1)
            return x.c(c.belly, t, -1);
        // The front face is excluded, so flecks never land on the socket faces.
        if (c.spots && t.face != Face.FRONT && spot(t, 4)) return x.c(c.skin, t, -2); // flecks on the flanks
        return x.c(c.skin, t);
    }

    /**
     * Requiring an even u thins spots to alternate columns. Seed 1440 keeps spots independent of
     * the gill star pattern, which uses 1402.
     */
    private static boolean spot(Texel t, int n) { return SkinNoise.hash(t.u, t.v, 1440) % n == 0 && (t.u & 1) == 0; }

    /** Fin membrane: belly tone, alternating bands along the tail. */
    private static int finC(PixelPainter x, Coat c, Texel t) {
        // Java's % keeps the sign of the dividend, so floor(lz) = -1 gives -1, not 1. Testing
        // against 0 is what keeps the one-unit bands alternating when lz is negative.
        return x.c(c.belly, t, (int) Math.floor(t.lz) % 2 == 0 ? -1 : 0);
    }

    /** Fin and crest rim: a lighter belly tone. */
    private static int rimC(PixelPainter x, Coat c, Texel t) {
        return x.c(c.belly, t, 1);
    }

    /**
     * Shapes one fin card: transparent outside a half-width that swells along the
     * tail and tapers to the tip, with a rim along the edge.
     */
    private static void fin(Painter p, PixelPainter x, Coat c, Cube card, float s0) {
        p.fill(card, t -> {
            float s = s0 - t.lz, v = Math.abs(t.ly), half;
            // Base half-width rises from 2 at the root to a peak of 3 at s = 5, where the sine
            // argument is π/2. That peak equals half of the 6-unit fin height. At s = 8.5 and
            // beyond the clamp holds it near 2.45, since sin(0.85π) ≈ 0.45.
            float base = 2f + 1f * (float) Math.sin(Math.PI * Rigs.clamp(s / 8.5f, 0, 1) * 0.85f);
            // Past s = 7.5 the half-width tapers by a square root and reaches 0 at s = 10, exactly
            // where fin3 ends (s0 6 plus its 4-unit depth). The max(0, ...) keeps sqrt from seeing
            // a negative number, which would give NaN beyond that point.
            half = s > 7.5f ? base * (float) Math.sqrt(Math.max(0f, 1f - (s - 7.5f) / 2.5f)) : base;
            if (v > half) t.alpha = 0;                                 // outside the outline
            // Texels within one unit of the outline get the rim tone, which gives the fin a
            // one-texel border. Transparent texels still return a colour; alpha alone hides them.
            return v > half - 1f ? rimC(x, c, t) : finC(x, c, t);
        });
    }

    /**
     * Gill colour. {@code shift} &lt; 0 marks the stem (rachis), otherwise it is the
     * frond's tone shift. With a glowing coat, the gills glow (dimmer on the stem) and
     * some frond texels become bright white stars.
     */
    private static int gillCol(PixelPainter x, Coat c, Texel t, int shift) {
        // The -1 passed for stems also reaches x.c as a tone shift, so stems are one step darker
        // than fronds.
        boolean rachis = shift < 0;
        if (c.glow != 0) {
            // Only fronds can become stars: texels whose hash is a multiple of 5.
            boolean star = !rachis && SkinNoise.hash(t.u, t.v, 1402) % 5 == 0;
            t.glow = star ? 0xFFFFFF : c.gill.tone(3);
            // Glow strength is 0.35 on stems, 0.7 on fronds and 0.95 on stars.
            t.glowA = star ? 0.95f : (rachis ? 0.35f : 0.7f);
            // Stars return a fixed colour and skip coat shading.
            if (star) return 0xF4FCFF;
        }
        return x.c(c.gill, t, shift);
    }

    /** Firefly colour of the companion's morph coat, 0 if none. */
    @Override
    public int fireflyColor(String companionId) {
        // Only morph ids count here. A coat derived from a palette has fireflies 0, so it returns
        // 0 just like an unknown or null id.
        Coat c = companionId == null ? null : COATS.get(companionId);
        return c == null ? 0 : c.fireflies;
    }

    // -- Animation ------------------------------------------------------------

    /** Eyelid state from {@code expression}: [0] = blink, [1] = squint. */
    private final float[] lids = new float[2];
    /** Gill flare and ruffle contributions from {@link #actions}. */
    private float flareX, ruffleX;

    @Override
    public void animate(Pose p, AnimState s) {
        float t = s.time;
        boolean d = s.detail;
        int cur = d ? s.current() : 0;
        // Action 27 also pulls the pose toward sleep, reaching full weight once play(27) is 1/3.
        // Outside detail mode only s.sleep counts.
        float sleepW = Math.max(Rigs.ease(s.sleep), d ? Math.min(1f, s.play(27) * 3f) : 0f);
        float awake = 1f - sleepW;
        float sitW = Rigs.ease(s.sit) * awake;
        float standW = Rigs.clamp(1f - sitW - sleepW, 0f, 1f);
        // Walking up to 1.2; swimming blends in above a walk speed of 1.25.
        float speed = s.walkSpeed * standW;
        float walk = Rigs.clamp(speed, 0f, 1.2f);
        // Uses the raw walkSpeed, not the weighted speed. The ease input is 0 at walkSpeed 1.25
        // and 1 at 1.75, and the result is then scaled by standW.
        float swim = Rigs.ease((s.walkSpeed - 1.25f) / 0.5f) * standW;
        float happy = s.happy * standW;

        float sway = s.spring[0], swayTip = s.spring[1], bob = s.spring[2];
        float ph = s.walkPhase;

        // Stubby paddling on land: diagonal pairs (FL+BR, FR+BL) kick alternately.
        float legW = walk * (1f - swim);
        limb(p, legFL, handFL, ph, legW, +1);
        limb(p, legBR, handBR, ph, legW, -1);
        // The second diagonal pair runs half a cycle (π) behind the first. The side sign mirrors
        // the swing and splay for left and right.
        limb(p, legFR, handFR, ph + (float) Math.PI, legW, -1);
        limb(p, legBL, handBL, ph + (float) Math.PI, legW, +1);
        float sp = Rigs.sin(ph);
        float bend = (0.16f + 0.14f * swim) * walk;              // body undulation, stronger when swimming
        p.rotY(chest, sp * bend).rotY(hips, -sp * bend * 1.6f).rotY(head, -sp * bend * 0.7f);
        for (int i = 0; i < 3; i++)                              // tail undulates behind
            p.rotY(tail[i], Rigs.sin(ph - 1.2f - i * 0.9f) * (0.25f + 0.2f * swim) * walk * (1f + i * 0.3f));
        // Swimming: legs fold back along the body and the body rolls with each beat.
        if (swim > 0.001f) {
            p.rotX(legFL, 0.9f * swim).rotX(legFR, 0.9f * swim).rotX(legBL, 0.9f * swim).rotX(legBR, 0.9f * swim);
            p.rotZ(legFL, 0.5f * swim).rotZ(legBL, 0.5f * swim).rotZ(legFR, -0.5f * swim).rotZ(legBR, -0.5f * swim);
            p.move(body, 0, -0.6f * swim, 0); p.rotZ(body, Rigs.sin(ph) * 0.06f * swim);
        }
        // abs(cos) peaks twice per stride cycle, so the body bobs on every kick of either diagonal
        // pair.
        p.move(body, 0, Math.abs(Rigs.cos(ph)) * 0.2f * legW, 0); // walking bob
        p.rotZ(body, -Rigs.clamp(s.turn * 1.5f, -0.15f, 0.15f) * standW);
        if (s.landing > 0) {                                      // squash on landing
            float l = s.landing * standW; p.scale(body, 1f + 0.03f * l, 1f - 0.06f * l, 1f + 0.03f * l);
        }
        // Awake breathing is faster and shallower (rate 0.12, depth 0.02). Sleep breathing is half
        // that rate and deeper (0.035).
        float breath = Rigs.sin(t * 0.12f) * 0.02f * awake + Rigs.sin(t * 0.06f) * 0.035f * sleepW;
        p.scale(chest, 1f + breath * 0.6f, 1f + breath, 1f + breath * 0.3f);

        float hy = Rigs.clamp(s.headYaw, -1.2f, 1.2f) * awake;
        float hp = Rigs.clamp(s.headPitch, -0.7f, 0.8f) * awake;
        p.rotY(head, hy * 0.6f).rotX(head, hp * 0.5f);
        p.rotY(chest, hy * 0.12f);
        // Only standing weight applies the tilt, so sitting or sleeping suppresses it.
        p.rotZ(head, (d ? Rigs.curiousTilt(t, s.seed) : 0f) * standW);   // head tilt only in detail mode
        p.rotX(head, rad(-8f) * happy);                                  // head up when happy

        float jawOpen = happy * (0.1f + 0.06f * Rigs.sin(t * 0.45f));
        float wagA = d ? Math.max(s.play(6), s.play(12)) : 0f;
        float calm = 0.08f * awake * (1f - walk);            // idle tail drift
        float brisk = 0.16f * Rigs.clamp(happy * 0.6f + wagA, 0, 1) * awake;
        for (int i = 0; i < 3; i++) {
            float k = 1f + i * 0.35f;
            p.rotY(tail[i], (Rigs.sin(t * 0.07f - i * 0.8f) * calm + Rigs.sin(t * 0.4f - i * 0.9f) * brisk) * k
                    - (i == 0 ? sway * 0.35f : swayTip * 0.3f));
            p.rotX(tail[i], bob * 0.1f * k);
        }

        // Sitting: body lowered, legs splayed, tail curled to one side.
        if (sitW > 0.001f) {
            p.move(body, 0, -1f * sitW, 0);
            p.rotZ(legFL, 0.5f * sitW).rotZ(legBL, 0.5f * sitW).rotZ(legFR, -0.5f * sitW).rotZ(legBR, -0.5f * sitW);
            p.rotY(hips, 0.12f * sitW); for (Part sg : tail) p.rotY(sg, 0.3f * sitW);
        }

        // Asleep: curled up, legs splayed flat, the tail wrapping round.
        if (sleepW > 0.001f) {
            p.move(body, 0, -1.1f * sleepW, 0);
            p.rotZ(legFL, 0.6f * sleepW).rotZ(legBL, 0.6f * sleepW).rotZ(legFR, -0.6f * sleepW).rotZ(legBR, -0.6f * sleepW);
            p.rotX(head, 0.15f * sleepW).rotY(head, 0.2f * sleepW).rotY(hips, 0.2f * sleepW);
            for (Part sg : tail) p.rotY(sg, 0.45f * sleepW);
        }

        // Actions add to these with +=, so they must be zeroed every frame. Otherwise flare and
        // ruffle would build up over successive frames.
        flareX = 0f; ruffleX = 0f;                          // filled in by actions()
        float forceBlink = -1f;                             // <0 = no forced blink
        if (d) {
            // r[0] is seeded with the happy jaw opening so actions add to it. r[1] = -1 means no
            // action forces the lids.
            actRes[0] = jawOpen; actRes[1] = -1f;
            actions(p, s, cur, standW, actRes);
            jawOpen = actRes[0];
            forceBlink = actRes[1];
        }
        // Several actions add to the jaw opening (case 7 alone adds 0.6), so the total is capped
        // at 0.7.
        p.rotX(jaw, Rigs.clamp(jawOpen, 0, 0.7f));

        // Gills: a slow idle drift plus a brisker ruffle, swept back by the gait,
        // spread out by the flare.
        float ruffle = Rigs.clamp(happy * 0.7f + wagA + ruffleX + swim * 0.5f, 0, 1) * awake;
        float calmG = 0.1f * (1f - ruffle * 0.6f);
        float briskG = 0.2f * ruffle;
        float stream = 0.35f * walk + 0.3f * swim;   // swept back by the gait
        float flare = Rigs.clamp(flareX, 0, 1);
        for (int sd = 0; sd < 2; sd++) {
            float sx = sd == 0 ? -1f : 1f;
            for (int i = 0; i < 3; i++) {
                // The sd phase terms (1.7 and 0.8) keep the left and right gills from moving in
                // unison.
                float a = Rigs.sin(t * 0.11f + i * 0.9f + sd * 1.7f) * calmG
                        + Rigs.sin(t * 0.46f + i * 1.3f + sd * 0.8f) * briskG;
                // The tip wave uses the same frequencies as the stem, shifted back by 1.1 rad and
                // 1.4x larger, so each tip trails and overshoots its stem.
                float b = Rigs.sin(t * 0.11f + i * 0.9f + sd * 1.7f - 1.1f) * calmG * 1.4f
                        + Rigs.sin(t * 0.46f + i * 1.3f + sd * 0.8f - 1.1f) * briskG * 1.4f;
                Part g = gills[sd][i];
                p.rotX(g, a - stream - bob * 0.25f + 0.25f * flare);
                // sx mirrors the roll, so sleep and flare open the two sides symmetrically.
                p.rotZ(g, sx * (0.3f * sleepW - 0.25f * flare) + sx * sway * 0.1f);
                p.rotX(tips[sd][i], b - 0.2f * stream);
                p.rotZ(tips[sd][i], sx * (0.25f * sleepW - 0.2f * flare));
                if (flare > 0.01f) p.scale(g, 1f + 0.12f * flare);        // flared gills grow slightly
            }
        }

        // Eyes: expression lids, overridden by some actions.
        expression(s, lids);
        float blink = lids[0], squint = lids[1];
        // Actions 12, 25 and 27 close the eyes fully. 18 closes them at least halfway. 24 forces
        // them open with gaze 0. A value forced by an action still wins over all of these.
        if (cur == 12 || cur == 25 || cur == 27) blink = 1f;
        if (cur == 18) blink = Math.max(blink, 0.5f);
        if (cur == 24) { squint = 0f; blink = 0f; }
        if (forceBlink >= 0f) blink = forceBlink;
        int g = cur == 24 ? 0 : gaze(s);
        poseEye(p, eyeR, blink, squint, g);
        poseEye(p, eyeL, blink, squint, g);
        // rad(90) matches the 90° X rotation given to the neck anchor in define.
        poseGear(p, s, 0, rad(90));
    }

    /**
     * A reused output buffer for actions(), so animate() allocates nothing per frame.
     */
    private final float[] actRes = new float[2];

    // -- Actions ----------------------------------------------------------------

    /** One leg's alternating kick, splayed outward. */
    private static void limb(Pose p, Part leg, Part hd, float phase, float amt, float side) {
        // Skipped entirely when the walk weight is negligible, so an idle pose gets no leg
        // rotation at all.
        if (amt <= 0.001f) return;
        float swing = Rigs.sin(phase) * 0.55f * amt;
        // Lift is non-zero only during the half of the cycle where cos is negative, so each leg
        // lifts once per stride.
        float lift = Math.max(0f, -Rigs.cos(phase)) * amt;
        p.rotY(leg, swing * side);
        p.rotZ(leg, side * 0.35f * lift);
        p.rotZ(hd, -side * 0.3f * lift);
    }

    /**
     * Per-action poses ({@code u} = action progress 0..1). {@code r[0]}: jaw open,
     * {@code r[1]}: forced eyelid close (&lt;0 = none).
     */
    private void actions(Pose p, AnimState s, int cur, float w, float[] r) {
        float t = s.time, u = s.actionT;
        switch (cur) {
            case 1 -> {                                          // front right leg raised and shaking
                float a = s.play(cur) * w;
                p.rotX(legFR, (-1.1f + Rigs.sin(t * 1.6f) * 0.25f) * a).rotZ(legFR, 0.6f * a);
                p.rotZ(head, -0.2f * a).rotX(head, 0.1f * a);
                if (a > 0.5f) r[1] = 1f;
            }
            case 2 -> {                                          // head shake with the chest
                float a = s.play(cur) * w;
                p.rotY(head, Rigs.sin(6.2831855f * u) * 0.6f * a)
                        .rotY(chest, Rigs.sin(6.2831855f * u) * 0.12f * a);
            }
            case 3 -> {                                          // head down, slow tail wag
                float a = s.play(cur) * w;
                p.rotX(head, (0.3f + Rigs.sin(t * 1.5f) * 0.05f) * a).rotX(chest, 0.08f * a);
                for (int i = 0; i < 3; i++) p.rotY(tail[i], Rigs.sin(t * 0.5f - i) * 0.2f * a);
            }
            case 6, 12 -> {                                      // wriggle, or head up with a small open mouth
                float a = s.play(cur) * w;
                if (cur == 6) {
                    float b = Rigs.sin(t * 0.7f);
                    p.rotY(chest, b * 0.18f * a).rotY(hips, -b * 0.3f * a).rotY(head, -b * 0.12f * a);
                    p.move(body, 0, Math.abs(b) * 0.5f * a, 0);
                } else {
                    p.rotX(head, -0.25f * a).rotZ(head, Rigs.sin(t * 0.4f) * 0.2f * a);
                    r[0] += 0.15f * a;
                }
                ruffleX += a;
            }
            case 7, 25 -> {                                      // head up, mouth open, gills flared
                // Action 25 plays at full strength even while sitting or asleep. Every other case
                // is scaled by the standing weight w.
                float a = s.play(cur) * (cur == 25 ? 1f : w);
                p.rotX(head, -0.3f * a).scale(chest, 1f, 1f, 1f + 0.05f * a);
                p.rotY(legFL, -0.7f * a).rotY(legFR, 0.7f * a);
                r[0] += 0.6f * a; flareX += a;
            }
            case 8 -> {                                          // side twist, tail swept
                float a = s.play(cur) * w;
                p.rotY(chest, 0.3f * a).rotY(hips, -0.5f * a).rotY(head, 0.6f * a);
                for (int i = 0; i < 3; i++) p.rotY(tail[i], -(0.45f + Rigs.sin(t * 0.6f) * 0.12f) * a);
            }
            case 10, 22 -> {                                     // crouch with a lashing tail
                float a = s.play(cur) * w;
                p.rotX(chest, 0.15f * a).move(body, 0, -0.5f * a, 0).rotX(head, -0.15f * a);
                p.rotX(tail[0], -0.4f * a); for (int i = 0; i < 3; i++) p.rotY(tail[i], Rigs.sin(t * 0.6f - i * 0.8f) * 0.3f * a);
                ruffleX += a;
            }
            case 11 -> {                                         // quick body shake
                float a = s.play(cur) * w;
                float sh = Rigs.sin(t * 2.6f) * a;
                p.rotZ(body, sh * 0.2f).rotY(head, -sh * 0.3f);
                ruffleX += a;
            }
            case 13 -> {                                         // head down, mouth opening and closing
                float a = s.play(cur) * w;
                p.rotX(head, 0.3f * a);
                r[0] += Math.max(0f, Rigs.sin(t * 1.3f)) * 0.5f * a;
            }
            case 14 -> {                                         // front right leg scrabbling
                float a = s.play(cur) * w;
                p.rotZ(legFR, -1.1f * a).rotY(legFR, (0.3f + Rigs.sin(t * 0.8f) * 0.3f) * a);
                p.rotZ(body, 0.08f * a).rotZ(head, -0.15f * a);
                r[0] += 0.15f * a;
            }
            case 15 -> {                                         // hop with a full barrel roll
                float a = s.play(cur) * w;
                p.move(body, 0, Rigs.sin((float) Math.PI * u) * 2.5f * w, 0);
                // Roll and hop use w rather than play(cur). The roll runs from u = 0.1 to 0.9 and
                // holds at 0 and at a full turn outside that range. One full turn (w = 1) ends in
                // the starting orientation.
                p.rotZ(body, Rigs.ease(Rigs.clamp((u - 0.1f) / 0.8f, 0, 1)) * 6.2831855f * w);
                for (Part l : legs) p.rotX(l, 0.8f * a);                    // legs tucked in for the roll
            }
            case 16 -> {                                         // rolls onto its side, gills back
                // k reaches 1 once play(cur) is 0.4, so the side roll is complete early and then
                // held.
                float a = s.play(cur) * w, k = Math.min(1f, a * 2.5f);
                p.rotZ(body, 1.5f * k).move(body, 0, 1.5f * k, 0);
                for (Part[] side : gills) for (Part g : side) p.rotX(g, -0.8f * k);
                p.rotZ(legFL, -0.5f * k).rotZ(legBL, -0.5f * k).rotZ(legFR, 0.4f * k).rotZ(legBR, 0.4f * k);
                r[0] += 0.3f * k; r[1] = 1f;                    // mouth opens, eyes closed
            }
            case 17 -> {                                         // backflip: a jump with a full X spin
                float j = Rigs.sin((float) Math.PI * u) * 7f;
                // Moves the root, so the whole model rises, peaking at 7 units when u = 0.5.
                p.move(p.model.root(), 0, j * w, 0);
                p.rotX(body, -6.2831855f * Rigs.ease(u) * w);
                for (Part l : legs) p.rotX(l, 0.7f * w);
            }
            case 18 -> {                                         // head raised, mouth open, gills spread
                float a = s.play(cur) * w;
                p.rotX(head, -0.5f * a).rotX(chest, -0.1f * a);
                r[0] += (0.4f + Rigs.sin(t * 0.3f) * 0.08f) * a;
                flareX += 0.7f * a;
            }
            case 19 -> {                                         // head down, front legs alternating
                float a = s.play(cur) * w;
                float k = Rigs.sin(t * 1.6f);
                p.rotX(head, 0.3f * a).rotX(chest, 0.08f * a);
                p.rotY(legFL, -k * 0.7f * a).rotZ(legFL, Math.max(0f, k) * 0.5f * a);
                p.rotY(legFR, -k * 0.7f * a).rotZ(legFR, -Math.max(0f, -k) * 0.5f * a);
            }
            case 20 -> {                                         // slumped on the ground
                float a = s.play(cur) * w;
                p.move(body, 0, -1.0f * a, 0).rotX(head, 0.15f * a);
                for (Part[] side : gills) for (Part g : side) p.rotX(g, -0.6f * a);   // gills drooping
                for (Part sg : tail) p.rotY(sg, 0.4f * a);
                // This is an assignment, not a max: the lids sit at 0.45 times the play weight.
                r[1] = 0.45f * a;                                  // eyes half shut
            }
            case 21 -> {                                         // steady hopping on the spot
                float a = s.play(cur) * w;
                float hop = Math.abs(Rigs.sin(t * 0.5f));
                p.move(p.model.root(), 0, hop * 3f * a, 0);
                p.rotZ(legFL, 0.6f * hop * a).rotZ(legFR, -0.6f * hop * a);
                r[0] += 0.3f * a; flareX += a;
            }
            case 23 -> {                                         // swaying to a beat
                float a = s.play(cur) * w;
                float beat = Rigs.sin(t * 0.45f);
                p.rotY(chest, beat * 0.2f * a).rotY(hips, -beat * 0.35f * a).rotZ(head, -beat * 0.2f * a);
                p.move(body, 0, Math.abs(beat) * 1f * a, 0);
                for (int i = 0; i < 3; i++) p.rotY(tail[i], Rigs.sin(t * 0.45f - 1f - i * 0.9f) * 0.35f * a);
                r[0] += 0.2f * a; ruffleX += a;
            }
            case 24 -> {                                         // head raised, gills flared
                float a = s.play(cur) * w;
                p.rotX(head, -0.2f * a).rotX(chest, -0.08f * a);
                flareX += a;
            }
            case 26 -> {                                         // hovering swim in place
                // The hover weight saturates once play(cur) reaches 0.4.
                float a = Math.min(1f, s.play(cur) * 2.5f) * w;
                float wave = Rigs.sin(t * 0.5f);
                p.move(body, 0, (1.8f + Rigs.sin(t * 0.25f) * 0.4f) * a, 0);
                p.rotX(legFL, 0.9f * a).rotX(legFR, 0.9f * a).rotX(legBL, 0.9f * a).rotX(legBR, 0.9f * a);
                p.rotZ(legFL, 0.5f * a).rotZ(legBL, 0.5f * a).rotZ(legFR, -0.5f * a).rotZ(legBR, -0.5f * a);
                p.rotY(chest, wave * 0.18f * a).rotY(hips, -wave * 0.3f * a).rotY(head, -wave * 0.15f * a);
                for (int i = 0; i < 3; i++) p.rotY(tail[i], Rigs.sin(t * 0.5f - 1.2f - i * 0.95f) * 0.5f * a * (1f + i * 0.3f));
                p.rotZ(body, wave * 0.06f * a).rotX(head, -0.12f * a);
                r[0] += 0.25f * a; ruffleX += a; flareX += 0.5f * a;
            }
            case 28 -> {                                         // low crawl, gills back, front legs paddling
                // The crawl weight saturates once play(cur) reaches 1/3.
                float a = Math.min(1f, s.play(cur) * 3f) * w;
                p.move(body, 0, -0.7f * a, 0).rotX(head, 0.12f * a);
                for (Part[] side : gills) for (Part g : side) p.rotX(g, -0.45f * a);
                p.rotZ(legFL, 0.35f * Math.max(0f, -Rigs.cos(s.walkPhase)) * a)
                        .rotZ(legFR, -0.35f * Math.max(0f, Rigs.cos(s.walkPhase)) * a);
            }
            default -> {}
        }

        // Full spin around the vertical axis.
        if (cur == 4) p.rotY(p.model.root(), Rigs.ease(u) * 6.2831855f);
        // Jumps: in place, or leaping forward.
        float j = cur == 5 ? Rigs.jump(s, 4f) : cur == 9 ? Rigs.sin((float) Math.PI * u) * 4f : 0f;
        // Both jump curves are non-negative, so this runs only while airborne. Case 9 also moves
        // forward up to 4 units as u goes to 1.
        if (j > 0) {
            p.move(p.model.root(), 0, j * w, cur == 9 ? (u * 4f * w) : 0);
            // Tuck the legs in during the leap.
            float tuck = Rigs.clamp(j / 2f, 0, 1) * w;
            p.rotZ(legFL, 0.5f * tuck).rotZ(legBL, 0.5f * tuck).rotZ(legFR, -0.5f * tuck).rotZ(legBR, -0.5f * tuck);
        }
    }

    // -- Geometry : height & radius ---------------------------------------------

    @Override public float height() {
        return 9.5f;
    }
    @Override public float radius() {
        return 7f;
    }
}

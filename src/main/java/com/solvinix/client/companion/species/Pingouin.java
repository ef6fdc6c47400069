/*
 * Builds, paints and animates a penguin companion. A coat is picked by companion id from four
 * presets, or built from a palette as a fallback. define builds the part and cube tree once and
 * stores it in fields. paintCoat reads those fields and colours each texel from the resolved coat,
 * and animate poses the same parts every frame, so define must run before either. animate blends
 * sleep, sit, stand and slide weights, layers gait, flight, breathing, look and mood poses on top,
 * then applies the current action, which returns the beak opening used for the jaw.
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
 * Penguin companion with four preset coats (emperor chick, Adelie, king, aurora)
 * and a palette-derived fallback coat.
 */
public final class Pingouin extends VanillaSpecies {
    /**
     * Values for Coat.style: CHICK gives the mask face, tuft, mask-coloured lids and pupil-only
     * eyes; RING adds the eye-ring stamps; KING adds the chest, chin, head-side and jaw patches;
     * PLAIN takes none of these branches.
     */
    public static final int CHICK = 0, RING = 1, KING = 2, PLAIN = 3;

    /**
     * Feather palette. Each material is a dark-to-light tone ramp; {@code style} picks the
     * head layout, {@code aurora} is the glow colour (0 for none), {@code fireflies} the
     * firefly colour (0 for none) and {@code down} marks the fluffy chick coat.
     */
    public record Coat(Mat back, Mat belly, Mat cap, Mat mask, Mat patch,
                       Mat beak, Mat feet, int iris, int style, int aurora, int fireflies, boolean down) {}

    /* shared neutrals */
    private static final Mat BLACK = Mat.feather("pengBlack", 0x14161E, 0x1E2230, 0x2A2E3E, 0x3C4052, 0x55586A);
    /**
     * Shared by ADELIE (belly, mask, patch) and ROYAL (belly, mask); like BLACK it must stay above
     * the presets, since static fields initialise in textual order.
     */
    private static final Mat WHITE = Mat.feather("pengWhite", 0x9AA6B4, 0xC0C8D2, 0xDCE2E8, 0xF4F6F8, 0xFFFFFF);
    private static final Mat DARK_BEAK = Mat.hard("pengBeak", 0x101018, 0x1A1A24, 0x262632, 0x363644, 0x4C4C5C);
    private static final Mat SLATE_FEET = Mat.hard("pengFeet", 0x262830, 0x34363F, 0x44474F, 0x585B64, 0x6E717A);

    /** Emperor chick: grey down, black cap, white face mask. */
    public static final Coat EMPEREUR = new Coat(
        Mat.fur("chickDown", 0x4E545E, 0x666C78, 0x7E848F, 0x989EA8, 0xB4B9C2),
        Mat.fur("chickBelly", 0x8A909A, 0xA8AEB8, 0xC4C9D0, 0xDCE0E6, 0xF0F2F5),
        Mat.fur("chickCap", 0x14161E, 0x1E2230, 0x2A2E3E, 0x3C4052, 0x55586A),
        Mat.fur("chickMask", 0x9AA6B4, 0xC0C8D2, 0xDCE2E8, 0xF4F6F8, 0xFFFFFF),
        Mat.fur("chickMask", 0x9AA6B4, 0xC0C8D2, 0xDCE2E8, 0xF4F6F8, 0xFFFFFF),
        DARK_BEAK, SLATE_FEET, 0x5A4636, CHICK, 0, 0, true);

    /**
     * Declared here because ADELIE reads it, and a static field must be initialised before a later
     * initialiser uses it.
     */
    private static final Mat SLATE_CAP = Mat.feather("pengCap", 0x1E2232, 0x2C3246, 0x3E465E, 0x56607C, 0x76809E);

    /** Adelie: black back, slate cap, white belly and a white eye ring. */
    public static final Coat ADELIE = new Coat(BLACK, WHITE, SLATE_CAP,
        WHITE, WHITE,
        Mat.hard("adelieBeak", 0x14100E, 0x221A16, 0x3A2A22, 0x5A3A2A, 0x7A4A32),
        Mat.hard("adelieFeet", 0x8A3E2A, 0xB85A3A, 0xE07A4E, 0xF09A6A, 0xFFC09A),
        0x3A2A22, RING, 0, 0, false);

    /** King: blue-grey back, black cap, orange patches on the head sides and upper chest. */
    public static final Coat ROYAL = new Coat(
        Mat.feather("kingBack", 0x2A3244, 0x3C4862, 0x56627C, 0x74809A, 0x949EB4),
        WHITE, BLACK, WHITE,
        Mat.feather("kingOrange", 0x8A3A06, 0xC25A0A, 0xF07E14, 0xFF9A1E, 0xFFC45A),
        DARK_BEAK, SLATE_FEET, 0x3A2418, KING, 0, 0, false);

    /** Aurora: dark back over icy whites, with a glowing band on the back, glowing feet
     *  and fireflies in the same colour. */
    public static final Coat AURORE = new Coat(
        Mat.feather("auroraBack", 0x0C1428, 0x142038, 0x1A2A4A, 0x26385E, 0x344A76),
        Mat.feather("icyWhite", 0x8EA6BA, 0xB6CADA, 0xD6E6F0, 0xEAF6FF, 0xFFFFFF),
        Mat.feather("auroraCap", 0x1A2440, 0x24325A, 0x324474, 0x445A92, 0x6278B0),
        Mat.feather("icyWhite", 0x8EA6BA, 0xB6CADA, 0xD6E6F0, 0xEAF6FF, 0xFFFFFF),
        Mat.feather("icyWhite", 0x8EA6BA, 0xB6CADA, 0xD6E6F0, 0xEAF6FF, 0xFFFFFF),
        DARK_BEAK, Mat.hard("auroraFeet", 0x0E5A54, 0x168478, 0x28B09C, 0x60E0C8, 0xA8FFEC),
        0x48E8C4, PLAIN, 0x70FFD8, 0x70FFD8, false);

    /**
     * Map.of gives an immutable map whose get throws on a null key, which is why coat and
     * fireflyColor test the id for null first.
     */
    public static final Map<String, Coat> COATS = Map.of(
        "pingouin_empereur", EMPEREUR, "pingouin_adelie", ADELIE,
        "pingouin_royal", ROYAL, "pingouin_aurore", AURORE);

    /** A coat for the named variant. Known ids map to their preset; otherwise a king-style
     *  coat is derived from the palette, or the Adelie when no usable palette is given. */
    public static Coat coat(String id, int[] palette) {
        // A null id skips the lookup and falls through to the palette path.
        Coat c = id == null ? null : COATS.get(id);
        if (c != null) return c;
        // Indices 0 to 3 are read below, so shorter palettes fall back to the Adelie preset rather
        // than index out of bounds.
        if (palette == null || palette.length < 4) return ADELIE;
        Mat back = Mat.derived("back", Mat.Kind.FEATHER, palette[0]);
        Mat belly = Mat.derived("belly", Mat.Kind.FEATHER, palette[1]);
        Mat patch = Mat.derived("patch", Mat.Kind.FEATHER, palette[2]);
        // The cap is palette[0] passed through Col.shade with 0.7, the mask reuses the belly, and
        // the feet take the patch colour as a HARD material; the style is KING, so palette[2]
        // shows on the upper chest, chin, head sides and jaw.
        return new Coat(back, belly, Mat.derived("cap", Mat.Kind.FEATHER, Col.shade(palette[0], 0.7f)),
            belly, patch, DARK_BEAK,
            Mat.derived("feet", Mat.Kind.HARD, palette[2]), palette[3], KING, 0, 0, false);
    }

    /**
     * Assigned only in define and read later by paintCoat and animate.
     */
    private Part body, chest, neckP, head, jaw, flipR, flipL, footR, footL, tail, tuftP, downP;
    private Eye eyeR, eyeL;
    private Cube lower, upper, backCap, down, skull, beak, beakTip, jawC, tuft, flipper, foot, tailC;

    public Pingouin() { super("pingouin"); }

    @Override
    protected void define(CompanionModel m) {
        Part root = m.root();
        // Offsets are in model units: body sits 1 above the root, and every other part below hangs
        // from body or its children.
        body = root.child("body", 0, 1, 0);
        chest = body.child("chest", 0, 0, 0);
        lower = chest.cube("lower", -4, 0, -3, 8, 4, 6);
        // lower spans y 0 to 4 and upper starts at y 4, so upper's bottom face would sit inside
        // lower and is hidden.
        upper = chest.cube("upper", -3, 4, -2, 6, 3, 5).hide(Face.BOTTOM);
        // Spans z -4 to -3, directly behind lower's back at z -3, so its front face touches lower
        // and is hidden.
        backCap = chest.cube("backCap", -3, 1, -4, 6, 3, 1).hide(Face.FRONT);
        downP = chest.child("down", 0, 0, 0).detail(0.5f);
        // Half a unit larger than lower on x and z (x -4.5 to 4.5 against -4 to 4), forming a
        // shell around the belly; paintCoat makes it transparent unless the coat has down.
        down = downP.cube("down", -4.5f, 1, -3.5f, 9, 3, 7).hide(Face.TOP);
        noCast.add(down);                    // wispy down: too thin to shadow the belly
        footR = body.child("footR", -1.5f, 0, 1);
        foot = footR.cube("foot", -1, -1, -1, 2, 1, 4);
        footL = body.child("footL", 1.5f, 0, 1); footL.mirror(foot, -1, -1, -1);
        tail = body.child("tail", 0, 0, -3).rot(15f, 0f, 0f);
        tailC = tail.cube("tail", -1, 0, -2, 2, 1, 2).hide(Face.FRONT);
        // The flipper cube runs from y -5 to 0, so it hangs below its pivot at shoulder height
        // 6.5; the left one mirrors it with the opposite z tilt.
        flipR = body.child("flipR", -3, 6.5f, 0.5f).rot(6f, 0f, -14f);
        flipper = flipR.cube("flipper", -1, -5, -1.5f, 1, 5, 3);
        flipL = body.child("flipL", 3, 6.5f, 0.5f).rot(6f, 0f, 14f); flipL.mirror(flipper, 0, -5, -1.5f);
        // Same pivot as head, but animate never poses the neck, so gear and scarf stay with the
        // body while the head turns.
        neckP = body.child("neck", 0, 7, 0.5f);
        gear(neckP, 3f, -1.5f, -2.5f, 2.5f, 1, true);
        scarfStandoff = 0.5f;
        scarf(neckP, 3f, -3f, -2.5f, 2.5f);
        head = body.child("head", 0, 7, 0.5f);
        // Spans x -3 to 3, y 0 to 5 and z -2.5 to 2.5; beak starts at z 2.5, and the tip at 3.5,
        // so each hides the back face it shares with the cube behind it.
        skull = head.cube("skull", -3, 0, -2.5f, 6, 5, 5);
        beak = head.cube("beak", -1, 1, 2.5f, 2, 1, 1).hide(Face.BACK);
        beakTip = head.cube("beakTip", -0.5f, 1, 3.5f, 1, 1, 1).hide(Face.BACK);
        // Starts hidden; animate shows it only when an action opens the beak past 0.06.
        jaw = head.child("jaw", 0, 1, 2.5f).hidden();
        jawC = jaw.cube("jaw", -0.5f, -1, 0, 1, 1, 1).hide(Face.BACK);
        // Pivot at y 5, the top of the skull.
        tuftP = head.child("tuft", 0, 5, 0).rot(-10f, 0f, 12f);
        tuft = tuftP.cube("tuft", -1, 0, -0.5f, 2, 1, 1).hide(Face.BOTTOM);
        noCast.add(tuft);                    // tiny head tuft: skip its shadow
        eyeR = eye(head, "eyeR", -3, 4, 2f, 2f, 2.5f, -2, 2, -1, 0);
        eyeL = eye(head, "eyeL",  1, 4, 2f, 2f, 2.5f,  1, 2,  0, 1);
    }

    @Override
    protected void paintCoat(Painter p, PixelPainter x, String companionId) {
        // Resolved on every paint, with the look's palette used only when the id is not a preset.
        Coat c = coat(companionId, p.look.palette());
        // Each fill maps a texel to a colour; the FRONT case reads i as the column (0 to 7 across
        // 8 units) and j as the row (0 to 3 down 4 units).
        p.fill(lower, t -> switch (t.face) {
            case FRONT -> {
                // Coats without down get a shift of -1 on the two edge columns and on row 3 of the
                // belly front.
                int l = c.down ? 0 : ((t.i == 0 || t.i == 7 || t.j == 3) ? -1 : 0);
                yield pc(x, c, c.belly, t, l);
            }
            case BOTTOM -> pc(x, c, c.belly, t, 0);
            case BACK -> backC(x, c, t);
            // lower spans z -3 to 3, so z > 0.5 puts the front 2.5 units of each side in belly
            // colour and the rest in back colour.
            default -> t.z > 0.5f ? pc(x, c, c.belly, t, 0) : backC(x, c, t);
        });
        p.fill(upper, t -> switch (t.face) {
            // For king coats, the top two rows of the chest front take the patch, with shift 0 on
            // row 0 and 1 on row 1.
            case FRONT -> (c.style == KING && t.j <= 1) ? pc(x, c, c.patch, t, t.j) : pc(x, c, c.belly, t, 0);
            case BACK, TOP -> backC(x, c, t);
            // upper spans z -2 to 3, so only its front 1.5 units of side are belly.
            default -> t.z > 1.5f ? pc(x, c, c.belly, t, 0) : backC(x, c, t);
        });
        p.fill(backCap, t -> backC(x, c, t));
        p.fill(tailC, t -> backC(x, c, t));
        p.fill(down, t -> {
            // Zero alpha hides the whole down shell on every coat without down; of the presets,
            // only EMPEREUR shows it.
            if (!c.down) { t.alpha = 0; return 0; }
            if (t.side()) x.jag(t, 1);
            if (t.face == Face.LEFT || t.face == Face.RIGHT) x.jagBack(t, 1);
            // Belly colour on bottom and front and on side texels forward of z 0.5; back colour
            // elsewhere.
            Mat m = t.face == Face.BOTTOM || t.face == Face.FRONT || (t.side() && t.face != Face.BACK && t.z > 0.5f)
                ? c.belly : c.back;
            // Bottom gets shift -1, and the last row, index ceil(fh) - 1, gets shift 1.
            return x.c(m, t, t.face == Face.BOTTOM ? -1 : (t.j >= (int) Math.ceil(t.fh) - 1 ? 1 : 0));
        });
        // tapered flipper, belly-coloured on the inner side
        p.fill(flipper, t -> {
            // Five rows by three columns match the flipper's 5 by 3 side; the last two rows drop
            // texels, tapering the tip.
            x.keepZY(t, PixelPainter.mask("###", "###", "###", "##_", "#__"));
            // The product is negative when the face normal's x sign is opposite to the texel's x
            // sign, so the face points back towards x = 0.
            if (t.nx * t.x < -0.05f) return pc(x, c, c.belly, t, -1);
            return pc(x, c, c.back, t, t.face == Face.BOTTOM ? -1 : 0);
        });
        p.fill(foot, t -> {
            // Only coats with an aurora colour glow here, at 0.55 on the top face and 0.35
            // elsewhere.
            if (c.aurora != 0) { t.glow = c.aurora; t.glowA = t.face == Face.TOP ? 0.55f : 0.35f; }
            return x.c(c.feet, t, t.face == Face.TOP ? 1 : 0);
        });
        // Two texels in the feet's tone(1), stamped at the top-left of the foot front.
        x.stamp(foot, Face.FRONT, 0, 0, new String[] {"cc"},
            PixelPainter.pal('c', c.feet.tone(1)));
        p.fill(skull, t -> {
            // Top and back always take the cap, whatever the style.
            if (t.face == Face.TOP || t.face == Face.BACK) return pc(x, c, c.cap, t, 0);
            if (c.style == CHICK) {
                if (t.face == Face.BOTTOM) return pc(x, c, c.mask, t, -1);
                if (t.face == Face.FRONT) return t.j == 0 ? pc(x, c, c.cap, t, 0) : pc(x, c, c.mask, t, 0);
                // Mirrors the column index on the left face (4 - i across the 5-deep skull), so
                // both sides use the same layout.
                int col = t.face == Face.RIGHT ? t.i : 4 - t.i;
                return (t.j == 0 || col <= 1) ? pc(x, c, c.cap, t, 0) : pc(x, c, c.mask, t, 0);
            }
            // king: coloured patch under the chin and on the lower head sides
            if (c.style == KING && t.face == Face.BOTTOM) return pc(x, c, c.patch, t, -1);
            if (c.style == KING && t.side()) {
                int col = t.face == Face.RIGHT ? t.i : 4 - t.i;
                // patch towards the front, with two corner texels left in cap colour
                if (col <= 2 && t.j >= 2 && !(col == 0 && t.j == 2) && !(col == 2 && t.j == 4))
                    return pc(x, c, c.patch, t, t.j == 2 ? 1 : 0);
            }
            return pc(x, c, c.cap, t, 0);
        });
        p.fill(tuft, t -> {
            // The tuft is drawn only for chick coats; all others get zero alpha.
            if (c.style != CHICK) { t.alpha = 0; return 0; }
            // The one-row mask keeps only the first of its two columns.
            x.keepXY(t, PixelPainter.mask("#_"));
            return x.c(c.cap, t, 1);
        });
        p.fill(beak, t -> x.flat(c.beak, t, t.face == Face.TOP ? 1 : 0));
        // The tip colour mixes the beak's last tone with a fixed grey at weight 0.45; its bottom
        // face is that colour shaded by 0.8.
        int horn = Col.mix(c.beak.tone(4), 0xB4B0A8, 0.45f);
        p.fill(beakTip, t -> t.face == Face.BOTTOM ? Col.shade(horn, 0.8f) : horn);
        // The top of the jaw uses a fixed mouth colour, king coats use patch tone 3 on the jaw
        // sides, and all other faces use the beak material at shift -1.
        p.fill(jawC, t -> t.face == Face.TOP ? 0x3A1E24
            : (c.style == KING && t.side()) ? c.patch.tone(3) : x.c(c.beak, t, -1));
        // Chick lids match the white mask around the eyes; other coats match the cap.
        Mat lidM = c.style == CHICK ? c.mask : c.cap;
        for (Eye e : new Eye[] {eyeR, eyeL}) {
            // The last row of each upper lid's front is drawn in BLACK's darkest tone.
            p.fill(e.upperCube, t -> t.face == Face.FRONT && t.j == (int) Math.ceil(t.fh) - 1
                ? BLACK.tone(0) : x.flat(lidM, t, 0));
            p.fill(e.lowerCube, t -> x.flat(lidM, t, 0));
            p.fill(e.pupilCube, t -> 0x14101A);
        }
        // Characters missing from this palette, such as '.', are not given a colour by it.
        var pal = PixelPainter.pal('I', c.iris, 'G', 0xFFFFFF, 'q', Col.shade(c.iris, 0.55f),
            'w', c.mask.tone(3), 'p', 0x14101A);
        if (c.style == CHICK) {
            // Chicks get only two pupils on row 2; other coats get iris and highlight columns on
            // rows 1 and 2.
            x.stamp(skull, Face.FRONT, 0, 2, new String[] {".p..p."}, pal);
        } else {
            x.stamp(skull, Face.FRONT, 0, 1, new String[] {"IG..GI", "Iq..qI"}, pal);
        }
        // white eye ring around both eyes
        if (c.style == RING) {
            // Rows 0 and 3 frame the eye rows; the side stamps sit at column 4 on RIGHT and at
            // column 0 on LEFT, which the mirroring above both reads as col 4.
            x.stamp(skull, Face.FRONT, 0, 0, new String[] {"ww..ww", "......", "......", "ww..ww"}, pal);
            x.stamp(skull, Face.RIGHT, 4, 0, new String[] {"w", "w", "w", "w"}, pal);
            x.stamp(skull, Face.LEFT, 0, 0, new String[] {"w", "w", "w", "w"}, pal);
        }
    }

    private static int pc(PixelPainter x, Coat c, Mat m, Texel t, int shift) {
        // Down coats colour through x.c and all others through x.flat, with the same material and
        // shift.
        return c.down ? x.c(m, t, shift) : x.flat(m, t, shift);
    }

    /** Back paint; with an aurora coat, a glowing band between y 4 and 5 on the back
     *  and the rear half of the sides. */
    private static int backC(PixelPainter x, Coat c, Texel t) {
        // The glow band covers texels strictly between y 4 and 5, on back faces and on side faces
        // with z < 0; the texel is given glow strength 0.8 and returns the raw aurora colour.
        if (c.aurora != 0 && t.y > 4 && t.y < 5 && (t.face == Face.BACK
            || (t.side() && t.face != Face.FRONT && t.z < 0))) {
            t.glow = c.aurora; t.glowA = 0.8f; return c.aurora;
        }
        return pc(x, c, c.back, t, 0);
    }

    @Override
    public int fireflyColor(String companionId) {
        // Only presets can have fireflies, so palette-derived coats always return 0; of the
        // presets, only AURORE has a non-zero value.
        Coat c = companionId == null ? null : COATS.get(companionId);
        return c == null ? 0 : c.fireflies;
    }

    /**
     * Scratch array refilled by expression on each frame: index 0 is blink and index 1 is squint.
     */
    private final float[] lids = new float[2];

    @Override
    public void animate(Pose p, AnimState s) {
        float t = s.time;
        boolean d = s.detail;
        // With detail off, cur is 0: no action runs and none of the eye overrides below match.
        int cur = d ? s.current() : 0;
        // Action 27 counts as sleep; its play value is tripled and capped at 1, so a play of 0.2
        // already gives 0.6.
        float sleepW = Math.max(Rigs.ease(s.sleep), d ? Math.min(1, s.play(27) * 3) : 0);
        float awake = 1 - sleepW;
        // Sleep suppresses sitting, and standing takes what is left: with sleepW 0.25 and a fully
        // eased sit, sitW is 0.75 and standW is 1 - 0.75 - 0.25 = 0.
        float sitW = Rigs.ease(s.sit) * awake;
        float standW = Rigs.clamp(1 - sitW - sleepW, 0, 1);
        // action 26 (toboggan) drives the slide through its own envelope and wins
        // over the speed-driven slide
        float sig = d && cur == 26 ? slideEnv(s.actionT) : 0;
        // The ease argument is 0 at walkSpeed 1.3 and reaches 1 at 1.75; an active toboggan action
        // wins if its envelope is larger.
        float slide = Math.max(Rigs.ease((s.walkSpeed - 1.3f) / 0.45f) * standW, sig);
        // Walking fades out as sliding takes over, so gait and slide do not stack.
        float walk = Rigs.clamp(s.walkSpeed, 0, 1.2f) * standW * (1 - slide);
        float sway = s.spring[0], bob = s.spring[2];

        // waddle gait, flippers balancing the sway
        float ph = s.walkPhase * 2.2f, sw = Rigs.sin(ph);
        p.rotZ(body, sw * 0.18f * walk).rotY(body, Rigs.cos(ph) * 0.06f * walk);
        p.rotZ(head, -sw * 0.10f * walk);
        // abs(cos) peaks twice per cycle, giving one body bob per step.
        p.move(body, 0, Math.abs(Rigs.cos(ph)) * 0.4f * walk, 0);
        p.rotX(footL, 0.4f * Rigs.cos(ph) * walk).rotX(footR, -0.4f * Rigs.cos(ph) * walk);
        // max(0, sw) lifts the left foot on the positive half of the sine and the right foot on
        // the negative half.
        p.move(footL, 0, Math.max(0, sw) * 0.8f * walk, 0).move(footR, 0, Math.max(0, -sw) * 0.8f * walk, 0);
        float balance = 0.30f * walk;
        p.rotZ(flipL, balance + sw * 0.14f * walk).rotZ(flipR, -balance + sw * 0.14f * walk);
        p.rotY(tail, -sw * 0.35f * walk - sway * 0.3f);
        // turn * 1.5 saturates at ±0.12, so any turn beyond about 0.08 gives the same lean.
        p.rotZ(body, -Rigs.clamp(s.turn * 1.5f, -0.12f, 0.12f) * standW * (1 - slide));

        // in the air: flippers out, scaled by vertical speed
        if (!s.onGround) {
            // Vertical speed saturates at |vy| = 0.25.
            float up = Rigs.clamp(Math.abs(s.vy) * 4, 0, 1) * standW * (1 - slide);
            p.rotZ(flipL, 0.9f * up).rotZ(flipR, -0.9f * up);
        }
        // landing squash
        if (s.landing > 0) {
            float l = s.landing * standW;
            p.scale(body, 1 + 0.03f * l, 1 - 0.06f * l, 1 + 0.03f * l);
        }
        // belly-down slide
        if (slide > 0.001f) {
            // Angles here are radians (6.2831855 is a full turn), so 1.42 pitches the body about
            // 81 degrees onto its belly while lifting it 2.8 units.
            p.rotX(body, 1.42f * slide).move(body, 0, 2.8f * slide, 0);
            // Pitches the head back against the body's pitch so it keeps facing forward.
            p.rotX(head, -1.3f * slide);
            float kick = Rigs.sin(t * 0.9f);
            p.rotX(footL, (0.9f + kick * 0.4f) * slide).rotX(footR, (0.9f - kick * 0.4f) * slide);
            p.rotZ(flipL, 0.75f * slide).rotZ(flipR, -0.75f * slide)
             .rotX(flipL, 0.6f * slide).rotX(flipR, 0.6f * slide);
            p.rotY(body, Rigs.sin(t * 0.3f) * 0.06f * slide);
            p.rotX(tail, 0.4f * slide);
        }

        // breathing
        float breath = Rigs.sin(t * 0.12f) * 0.016f * awake + Rigs.sin(t * 0.06f) * 0.028f * sleepW;
        p.scale(chest, 1 + breath * 0.6f, 1 + breath, 1 + breath * 0.5f);

        p.rotY(head, Rigs.clamp(s.headYaw, -1.2f, 1.2f) * 0.85f * awake);
        // Pitch fades out with the slide, which already sets the head's pitch.
        p.rotX(head, Rigs.clamp(s.headPitch, -0.6f, 0.7f) * 0.6f * awake * (1 - slide));
        p.rotZ(head, (d ? Rigs.curiousTilt(t, s.seed) : 0) * standW);
        // The tuft trails the spring sway and bob.
        p.rotZ(tuftP, sway * 0.4f + Rigs.sin(t * 0.13f) * 0.1f).rotX(tuftP, -bob * 0.5f);

        // occasional flipper flutter
        if (d && standW > 0.01f) {
            float f = Rigs.pulse(t, s.seed, 301, 190, 16) * standW * (1 - slide);
            float flap = f * (0.5f + 0.5f * Rigs.sin(t * 1.6f));
            p.rotZ(flipL, 0.8f * flap).rotZ(flipR, -0.8f * flap);
        }

        float happy = s.happy * standW;
        if (happy > 0.001f) {
            p.rotZ(flipL, 0.20f * happy).rotZ(flipR, -0.20f * happy).rotX(head, -0.12f * happy);
        }

        if (sitW > 0.001f) {
            p.move(body, 0, -0.6f * sitW, -0.4f * sitW).rotX(body, -0.22f * sitW);
            p.rotX(footL, -0.6f * sitW).rotX(footR, -0.6f * sitW);
            p.rotZ(flipL, 0.15f * sitW).rotZ(flipR, -0.15f * sitW);
            p.rotX(head, 0.12f * sitW);
            p.rotX(tail, 0.5f * sitW);
        }
        if (sleepW > 0.001f) {
            p.rotX(head, 0.42f * sleepW).move(head, 0, -0.6f * sleepW, -0.3f * sleepW);
            p.rotZ(head, (0.12f + Rigs.sin(t * 0.04f) * 0.04f) * sleepW);
            p.rotZ(body, Rigs.sin(t * 0.04f) * 0.03f * sleepW).move(body, 0, -0.4f * sleepW, 0);
            p.rotZ(flipL, -0.08f * sleepW).rotZ(flipR, 0.08f * sleepW);
        }

        // Only actions open the beak, and only with detail on.
        float beakOpen = (d) ? actions(p, s, cur, standW * (1 - slide), sitW) : 0;
        // Openings up to 0.06 keep the jaw hidden, and the rotation is capped at 0.8.
        p.show(jaw, beakOpen > 0.06f);
        p.rotX(jaw, Rigs.clamp(beakOpen, 0, 0.8f));

        // some actions close the eyes; actions 24 and 20 keep them wide open
        expression(s, lids);
        float blink = lids[0], squint = lids[1];
        // These actions force the eyes shut over whatever expression produced.
        if (cur == 12 || cur == 25 || cur == 27
            || cur == 8 || cur == 11 || cur == 16
            || cur == 18) blink = 1;
        // Runs after the forced blink and clears both blink and squint for actions 24 and 20;
        // action 24 also resets the gaze to 0.
        if (cur == 24 || cur == 20) { squint = 0; blink = 0; }
        int g = cur == 24 ? 0 : gaze(s);
        poseEye(p, eyeR, blink, squint, g);
        poseEye(p, eyeL, blink, squint, g);
        // The gear gets 0.4 of the body's slide pitch.
        poseGear(p, s, 0, 1.42f * slide * 0.4f);
    }

    /** Slide envelope over the toboggan's action time: a partial drop, a quick rise
     *  to full, held until 0.84, then a release. */
    private static float slideEnv(float u) {
        // Four segments: up to 0.35 by u 0.18, up another 0.65 by 0.28, fixed at 1 until 0.84,
        // then 1 minus an ease whose argument reaches 1 at u = 1; case 26 in actions glides only
        // from 0.28 on, while the slide is held.
        if (u < 0.18f) return Rigs.ease(u / 0.18f) * 0.35f;
        if (u < 0.28f) return 0.35f + Rigs.ease((u - 0.18f) / 0.10f) * 0.65f;
        if (u < 0.84f) return 1;
        return 1 - Rigs.ease((u - 0.84f) / 0.16f);
    }

    private float actions(Pose p, AnimState s, int cur, float w, float sitW) {
        // Actions keep playing while sitting, through max(w, sitW), but fade with sleep and slide;
        // jaw accumulates each case's beak opening.
        float t = s.time, u = s.actionT, a = s.play(cur) * Math.max(w, sitW), jaw = 0;
        switch (cur) {
            case 1 -> p.rotX(footR, -0.9f * a).move(footR, -0.5f * a, 2.5f * a, 1 * a)
                .rotZ(body, 0.15f * a).rotZ(head, -0.3f * a).rotZ(flipL, 0.5f * a);
            case 2 -> {
                p.rotY(head, Rigs.sin(6.2831855f * u) * 0.95f * a);
                p.rotZ(head, Rigs.sin(6.2831855f * u * 2f) * 0.2f * a);
            }
            case 3 -> p.rotX(body, 0.2f * a).rotX(head, (0.45f + Rigs.sin(t * 0.5f) * 0.06f) * a)
                .rotZ(flipR, -0.45f * a).rotX(flipR, -0.5f * a);
            case 6, 21 -> {
                float f = Rigs.sin(t * 2.2f);
                float hop = cur == 21 ? 2.5f : 1.2f;
                p.rotZ(flipL, (0.8f + f * 0.45f) * a)
                    .rotZ(flipR, -(0.8f + f * 0.45f) * a);
                p.move(p.model.root(), 0, Math.abs(Rigs.sin(t * 0.55f)) * hop * a, 0);
                p.rotZ(body, Rigs.sin(t * 0.55f) * 0.08f * a);
                jaw += 0.3f * a;
            }
            case 7 -> {
                p.rotX(head, -0.4f * a).rotX(body, -0.08f * a).move(body, 0, 0.5f * a, 0);
                p.rotZ(flipL, 0.55f * a).rotZ(flipR, -0.55f * a)
                    .rotX(flipL, 0.65f * a).rotX(flipR, 0.65f * a);
                jaw += 0.3f * a;
            }
            case 8 -> {
                p.rotZ(flipL, 0.85f * a).rotX(flipL, -0.2f * a);
                p.rotY(head, 0.9f * a).rotX(head, (0.4f + Rigs.sin(t * 1.4f) * 0.1f) * a).rotZ(head, -0.15f * a);
                jaw += (0.15f + Rigs.sin(t * 1.4f) * 0.12f) * a;
            }
            case 10, 22 -> {
                float k = cur == 10 ? Math.min(1, a * 2.5f) : a;
                p.rotX(body, 0.4f * k).rotX(head, 0.3f * k);
                p.rotZ(flipL, 0.5f * k).rotZ(flipR, -0.5f * k)
                    .rotX(flipL, 0.5f * k).rotX(flipR, 0.5f * k);
                if (cur == 10) p.move(body, 0, Math.max(0, Rigs.sin(t * 0.9f)) * 0.4f * k, 0);
            }
            case 11 -> {
                float sh = Rigs.sin(t * 2.8f);
                p.rotZ(body, sh * 0.13f * a).rotY(head, -sh * 0.3f * a);
                p.rotZ(flipL, (0.5f + sh * 0.3f) * a).rotZ(flipR, -(0.5f - sh * 0.3f) * a);
            }
            case 12 -> {
                p.rotX(head, -0.25f * a).rotZ(head, Rigs.sin(t * 0.3f) * 0.18f * a).rotZ(body, Rigs.sin(t * 0.3f) * 0.04f * a);
                p.rotZ(flipL, (0.35f + Rigs.sin(t * 0.9f) * 0.12f) * a).rotZ(flipR, -(0.35f + Rigs.sin(t * 0.9f + 1f) * 0.12f) * a);
            }
            case 13 -> {
                p.rotX(head, (0.5f + Math.max(0, Rigs.sin(t * 1.3f)) * 0.2f) * a).rotX(body, 0.12f * a);
                jaw += Math.max(0, Rigs.sin(t * 1.3f)) * 0.5f * a;
            }
            case 14 -> {
                p.rotZ(flipR, (-1.5f - Rigs.sin(t * 0.9f) * 0.3f) * a).rotX(flipR, -0.2f * a);
                p.rotZ(head, 0.2f * a).rotZ(body, 0.05f * a);
            }
            // The spin angle follows ease(u) without the weight a, so the full 2π turn always
            // happens and only the hop fades.
            case 15 -> p.rotZ(body, Rigs.ease(u) * 6.2831855f).move(body, 0, Rigs.sin(3.1415927f * u) * 2.5f * a, 0)
                .rotZ(flipL, 0.8f * a).rotZ(flipR, -0.8f * a);
            case 16 -> {
                // k saturates at a = 0.4, so the belly-up pose is reached early in the blend.
                float k = Math.min(1, a * 2.5f);
                p.move(body, 0, 2.2f * k, -1.5f * k).rotX(body, -1.45f * k);
                p.rotX(footL, -0.8f * k).rotX(footR, -0.8f * k).rotZ(flipL, 0.9f * k).rotZ(flipR, -0.9f * k);
                jaw += 0.3f * k;
            }
            case 17 -> {
                // Rises to 7 at u = 0.5; this case uses w rather than a, so the backflip is not
                // scaled by play and does not run while sitting.
                float j = Rigs.sin(3.1415927f * u) * 7;
                p.move(p.model.root(), 0, j * w, 0).rotX(body, -6.2831855f * Rigs.ease(u) * w);
                p.rotZ(flipL, 1.2f * w).rotZ(flipR, -1.2f * w);
            }
            case 18 -> {
                p.rotX(head, -0.7f * a).rotX(body, -0.1f * a);
                p.rotZ(flipL, 0.5f * a).rotZ(flipR, -0.5f * a).rotX(flipL, 0.7f * a).rotX(flipR, 0.7f * a);
                p.scale(chest, 1 + 0.03f * a, 1 + 0.02f * a, 1 + 0.04f * a);
                jaw += (0.5f + Rigs.sin(t * 1.8f) * 0.12f) * a;
            }
            case 19 -> {
                p.rotX(body, 0.35f * a).rotX(head, 0.4f * a);
                p.move(footL, 0, Math.max(0, Rigs.sin(t * 1.4f)) * 0.8f * a, 0)
                    .move(footR, 0, Math.max(0, -Rigs.sin(t * 1.4f)) * 0.8f * a, 0);
                p.rotZ(flipL, 0.35f * a).rotZ(flipR, -0.35f * a);
                jaw += Math.max(0, Rigs.sin(t * 1.4f)) * 0.3f * a;
            }
            case 20 -> {
                p.move(head, 0, -1.0f * a, 0).rotX(head, 0.15f * a).move(body, 0, -0.4f * a, 0);
                p.rotZ(flipL, -0.2f * a).rotZ(flipR, 0.2f * a).rotY(flipL, 0.4f * a).rotY(flipR, -0.4f * a);
                p.scale(chest, 1 + 0.03f * a, 1 - 0.04f * a, 1 + 0.03f * a);
            }
            case 23 -> {
                float beat = Rigs.sin(t * 0.45f);
                p.move(body, beat * 0.8f * a, Math.abs(beat) * 0.8f * a, 0).rotZ(body, beat * 0.18f * a);
                p.rotZ(head, -beat * 0.25f * a);
                p.move(footL, 0, Math.max(0, beat) * 1.0f * a, 0).move(footR, 0, Math.max(0, -beat) * 1.0f * a, 0);
                p.rotZ(flipL, (0.5f + Math.max(0, beat) * 0.4f) * a)
                    .rotZ(flipR, -(0.5f + Math.max(0, -beat) * 0.4f) * a);
            }
            case 24 -> {
                p.scale(chest, 1 - 0.03f * a, 1 + 0.05f * a, 1 - 0.03f * a).move(head, 0, 0.4f * a, 0);
                p.rotX(head, -0.15f * a).rotZ(flipL, -0.10f * a).rotZ(flipR, 0.10f * a);
            }
            case 25 -> {
                p.rotX(head, -0.4f * a).rotZ(flipL, 0.4f * a).rotZ(flipR, -0.4f * a);
                jaw += 0.8f * a;
            }
            case 26 -> {
                // toboggan: glide forward while the slide envelope is held
                float glide = u < 0.28f ? 0 : u < 0.84f ? Rigs.ease((u - 0.28f) / 0.56f) : 1;
                // Moves the whole model up to 14 units forward once u passes 0.28.
                p.move(p.model.root(), 0, 0, 14f * glide);
                if (u < 0.20f) {                    // wiggle before dropping onto the belly
                    float r = Rigs.sin(t * 1.4f);
                    p.rotZ(body, r * 0.15f).rotZ(flipL, 0.5f).rotZ(flipR, -0.5f);
                }
                jaw += 0.2f * slideEnv(u);
            }
            case 28 -> {
                // play is tripled and capped at 1, and only the standing weight w scales it.
                float k = Math.min(1, s.play(cur) * 3) * w;
                p.move(body, 0, -0.5f * k, 0).rotX(body, 0.2f * k)
                    .rotX(head, -0.15f * k);
                p.rotZ(flipL, 0.35f * k).rotZ(flipR, -0.35f * k)
                    .rotX(flipL, 0.4f * k).rotX(flipR, 0.4f * k);
            }
            default -> {}
        }
        // Action 4 spins the whole model one full turn about Y as actionT goes from 0 to 1.
        if (cur == 4) p.rotY(p.model.root(), Rigs.ease(s.actionT) * 6.2831855f);
        // Action 5 uses Rigs.jump; action 9 arcs to 4 at u = 0.5 and drifts forward by actionT *
        // 3, reaching 3 units by the end.
        float j = (cur == 5) ? Rigs.jump(s, 5) : cur == 9 ? Rigs.sin(3.1415927f * s.actionT) * 4 : 0;
        if (j > 0) {
            p.move(p.model.root(), 0, j * w, cur == 9 ? s.actionT * 3 * w : 0);
            // Flippers and feet reach full spread once the jump height reaches 2.5.
            float up = Rigs.clamp(j / 2.5f, 0, 1) * w;
            p.rotZ(flipL, 1.2f * up).rotZ(flipR, -1.2f * up)
                .rotX(footL, 0.4f * up).rotX(footR, 0.4f * up);
        }
        return jaw;
    }

    /**
     * Body at 1, head pivot 7 above that and a 5-unit skull put the top of the head at 13.
     */
    @Override public float height() { return 13f; }
    @Override public float radius() { return 5f; }
}

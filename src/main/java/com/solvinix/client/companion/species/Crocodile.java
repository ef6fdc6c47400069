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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Crocodile — low, long, armoured quadruped. Toothy grin, tail crest, scute plates
 *  along the spine and scute bands on the tail. */
public final class Crocodile extends VanillaSpecies {
    public Crocodile() {
        super("crocodile");
    }
    /** Colour coats. [style]: PLAIN = plain plating; MOSS = duckweed over the back and crest;
     *  JADE = glowing plates and eyes. [fireflies] 0 = none. */
    public record Coat(Mat skin, Mat belly, Mat scute, int iris, int style, boolean speckles, int fireflies) {}

    /**
     * These mats are EYE kind, which sk paints flat. Only HARD mats (the claws and the Jade
     * plating) get shaded.
     */
    private static Mat hide(String n, int... t) {
        return new Mat(n, Mat.Kind.EYE, t);
    }

    public static final int PLAIN = 0, MOSS = 1, JADE = 2;

    private static final Mat MOUTH = hide("crMouth", 0x8A6E4E, 0xB09070, 0xCCAE88, 0xE2C8A0, 0xF2DEBA),
            CLAW = Mat.hard("crClaw", 0x4A4236, 0x6E6454, 0x948A76, 0xB8AE98, 0xD8D0BA),
            DUCKWEED = hide("crDuckweed", 0x24441A, 0x346220, 0x4A8028, 0x66A034, 0x8CC04A);
    private static final int TOOTH = 0xFAF6EA, TOOTH_D = 0xD6CCB4, JADE_GLOW = 0x60FFC0;

    /** Nile — the standard coat. */
    public static final Coat NIL = new Coat(hide("crNile", 0x2C3A1C, 0x3E5028, 0x546A34, 0x6C8442, 0x88A056),
            hide("crNileBelly", 0x8A8256, 0xACA36E, 0xCAC088, 0xE0D6A0, 0xF0E8BC),
            hide("crNileScute", 0x1E2812, 0x2A3818, 0x384A22, 0x4A5E2E, 0x60763C), 0xE0B030, PLAIN, true, 0);
    /** Albinos — pale hide, pale plating, pink eye. */
    public static final Coat ALBINOS = new Coat(hide("crAlbino", 0x9A8A84, 0xB8A8A0, 0xD4C6BC, 0xE8DCD2, 0xF6EEE6),
            hide("crAlbinoBelly", 0xB8B0A8, 0xD6CEC6, 0xECE6DE, 0xF8F4EE, 0xFFFFFF),
            hide("crAlbinoScute", 0x9A7E76, 0xB6988E, 0xD0B2A8, 0xE2C6BC, 0xF0D8D0), 0xE04A60, PLAIN, false, 0);
    /** Caïman — dark swamp coat with duckweed on the plating. */
    public static final Coat MARAIS = new Coat(hide("crCaiman", 0x24221A, 0x343024, 0x46422E, 0x5A563A, 0x726C4A),
            hide("crCaimanBelly", 0x86795A, 0xA4966E, 0xC0B286, 0xD6C898, 0xE6DAAE),
            hide("crCaimanScute", 0x18160E, 0x242014, 0x302C1C, 0x403A26, 0x544C32), 0x40C0A0, MOSS, true, 0);
    /** Jade — glowing jade plating and fireflies. */
    public static final Coat JADE_C = new Coat(hide("crJadeSkin", 0x0E2620, 0x15362C, 0x1E4A3C, 0x285E4C, 0x367660),
            hide("crJadeBelly", 0x8EB8A2, 0xACD0BA, 0xC6E4D0, 0xDCF2E2, 0xF0FCF4),
            Mat.hard("crJade", 0x16583F, 0x207A58, 0x2CA078, 0x50C494, 0x9AE8C2), 0xF0C040, JADE, false,
            JADE_GLOW);

    /** Named coats by companion id. */
    public static final java.util.Map<String, Coat> COATS = java.util.Map.of(
            "crocodile_nil", NIL, "crocodile_albinos", ALBINOS,
            "crocodile_marais", MARAIS, "crocodile_jade", JADE_C);

    /** The coat for a companion: its named coat, one derived from the palette, or plain Nile. */
    public static Coat coat(String id, int[] palette) {
        // A Map.of map throws on a null key lookup, so a null id is turned into a miss before get
        // is called.
        Coat c = id == null ? null : COATS.get(id);
        if (c != null) return c;
        // The palette needs four entries: skin, belly and scute colours, then the iris. Only the
        // tones of the derived mats are kept, rewrapped as flat mats. A shorter palette falls back
        // to Nile.
        if (palette != null && palette.length >= 4) return new Coat(
                hide("skin", Mat.derived("skin", Mat.Kind.EYE, palette[0]).t()),
                hide("belly", Mat.derived("belly", Mat.Kind.EYE, palette[1]).t()),
                hide("scute", Mat.derived("scute", Mat.Kind.EYE, palette[2]).t()), palette[3], PLAIN, true, 0);
        return NIL;
    }

    private static final int TAIL = 6;
    /** tail segment: width, bottom y, top y, length. */
    private static final int[][] TAIL_DIM = {{14, -5, 4, 8}, {12, -4, 4, 8}, {10, -4, 3, 7},
        {8, -3, 3, 7}, {6, -3, 2, 6}, {4, -2, 2, 6}};
    private static final float[] TAIL_REST = {-8, -8, -4, 0, 4, 4};
    private static final float[] SIDE = {1, -1, 1, -1}; // FL, FR, BL, BR

    private Part body, chest, hips, neck, head, jaw;
    private final Part[] tail = new Part[TAIL], leg = new Part[4], low = new Part[4], foot = new Part[4];
    private Eye eyeR, eyeL;
    private Cube torso, bellyF, backF, hipsC, bellyB, backB, scuteF, scuteB, neckC, skull, turret,
            snoutA, snoutB, nose, jawA, jawB, jawC, arm, fore, footF, thigh, shin, footB;
    private final Cube[] tailC = new Cube[TAIL], crestC = new Cube[TAIL];
    // canine marks, visible in the open jaw
    private static final float FANG_Z = 44.5f;

    @Override
    protected void define(CompanionModel m) {
        Part root = m.root();
        body = root.child("body", 0, 14, 0);
        chest = body.child("chest", 0, 0, 0);
        torso = chest.cube("torso", -10, -7, 0, 20, 12, 18);
        // Hidden faces are the ones that touch a neighbour: the top of bellyF at y -7 lies on the
        // bottom of the torso.
        bellyF = chest.cube("bellyF", -9, -8, 1, 18, 1, 16).hide(Face.TOP);
        backF = chest.cube("backF", -8, 5, 1, 16, 1, 16).hide(Face.BOTTOM);
        hips = body.child("hips", 0, 0, 0);
        // The front face is hidden because the hips cube overlaps the torso from z 0 to 1.
        hipsC = hips.cube("hips", -9, -6, -16, 18, 10, 17).hide(Face.FRONT);
        bellyB = hips.cube("bellyB", -8, -7, -15, 16, 1, 14).hide(Face.TOP);
        backB = hips.cube("backB", -7, 4, -15, 14, 1, 15).hide(Face.BOTTOM, Face.FRONT);
        // two mirrored rows of back scutes on detail parts of the chest and hips
        Part sf = chest.child("scutesF", 0, 0, 0).detail(0.5f);
        scuteF = sf.cube("scuteF", -3, 6, 2, 2, 1, 14).hide(Face.BOTTOM);
        // Mirrored across x = 0: the scute at -3..-1 gets a twin at 1..3.
        sf.mirror(scuteF, 1, 6, 2);
        Part sb = hips.child("scutesB", 0, 0, 0).detail(0.5f);
        scuteB = sb.cube("scuteB", -3, 5, -14, 2, 1, 13).hide(Face.BOTTOM);
        sb.mirror(scuteB, 1, 5, -14);

        neck = body.child("neck", 0, -2, 18).rot(-90, 0, 0);
        neckC = neck.cube("neck", -8, -7, -4, 16, 8, 9).hide(Face.TOP);
        gear(neck, 8, -3, -4, 5, 2, false);
        medalP.rot(35, 0, 0); bellP.rot(0, 0, 90);
        scarfNeckless = false; scarf(neck, 8, -7, -4, 5);

        head = body.child("head", 0, -2, 22);
        skull = head.cube("skull", -7, 0, 3, 14, 7, 9);
        // eye turrets — the raised blister each side of the skull
        turret = head.cube("turretR", -6, 7, 4, 4, 4, 5).hide(Face.BOTTOM);
        // The right turret spans -6..-2, and its twin spans 2..6.
        head.mirror(turret, 2, 7, 4);
        snoutA = head.cube("snoutA", -6, 0, 12, 12, 5, 9).hide(Face.BACK);
        snoutB = head.cube("snoutB", -5, 0, 21, 10, 4, 8).hide(Face.BACK);
        nose = head.cube("nose", -3, 4, 25, 6, 1, 4).hide(Face.BOTTOM);
        jaw = head.child("jaw", 0, 0, 4); // real hinge, drops open for the bite
        jawA = jaw.cube("jawA", -7, -4, -1, 14, 4, 9);
        jawB = jaw.cube("jawB", -6, -3, 8, 12, 3, 9).hide(Face.BACK);
        jawC = jaw.cube("jawC", -5, -2, 17, 10, 2, 8).hide(Face.BACK);

        Part sockR = head.child("sockR", -6, 0, 0).rot(0, -90, 0);
        Part sockL = head.child("sockL", 6, 0, 0).rot(0, 90, 0);
        eyeR = eye(sockR, "eyeR", 6, 10, 2, 2, 0, 6, 8, 0, 0);
        eyeL = eye(sockL, "eyeL", -8, 10, 2, 2, 0, -8, 8, 0, 0);
        eyeR.pupil.hidden();
        eyeL.pupil.hidden(); // the pupils are stamped onto the turrets by paintCoat, not detail cubes

        String[] nm = {"FL", "FR", "BL", "BR"};
        for (int i = 0; i < 4; i++) {
            boolean front = i < 2;
            // Front legs hang from the body and hind legs from the hips, so the hind legs follow
            // the hip bend and pitch.
            leg[i] = (front ? body : hips).child("leg" + nm[i], SIDE[i] * (front ? 9 : 8),
                front ? -4 : -3, front ? 13 : -10);
            low[i] = leg[i].child("low" + nm[i], SIDE[i] * (front ? 5 : 6), 0, 0);
            foot[i] = low[i].child("foot" + nm[i], 0, front ? -9 : -10, 0);
        }
        // limb cubes built on the FR/BR legs, mirrored onto FL/BL
        arm = leg[1].cube("arm", -6, -2, -2, 6, 4, 4).hide(Face.LEFT);
        fore = low[1].cube("fore", -2, -9, -1.5f, 3, 9, 3);
        thigh = leg[3].cube("thigh", -7, -3, -3, 7, 5, 6).hide(Face.LEFT);
        shin = low[3].cube("shin", -3, -10, -2, 4, 10, 4);
        leg[0].mirror(arm, 0, -2, -2);
        low[0].mirror(fore, -1, -9, -1.5f);
        leg[2].mirror(thigh, 0, -3, -3);
        low[2].mirror(shin, -1, -10, -2);
        // The toe fan is mirrored with the opposite sign to SIDE.
        for (int i = 0; i < 4; i++) buildFoot(foot[i], i < 2, SIDE[i] > 0 ? -1 : 1);

        Part parent = hips;
        float z = -16;
        for (int i = 0; i < TAIL; i++) {
            int[] d = TAIL_DIM[i];
            // Each segment is a child of the one before, so bends add up toward the tip. Only the
            // first sits one unit lower, at the back face of the hips cube.
            tail[i] = parent.child("tail" + (i + 1), 0, i == 0 ? -1 : 0, z).rot(TAIL_REST[i], 0, 0);
            // The cube lies behind its pivot (z from -length to 0) with height top minus bottom.
            // The first segment is 14 wide, 9 high and 8 long.
            tailC[i] = tail[i].cube("tail" + (i + 1), -d[0] / 2f, d[1], -d[3], d[0], d[2] - d[1], d[3]);
            // The next segment's pivot sits at this segment's tip.
            z = -d[3];
            parent = tail[i];
            // crest moves with its segment: a mirrored pair over the first three segments, a single
            // ridge further down
            Part cr = tail[i].child("crest" + (i + 1), 0, 0, 0).detail();
            if (i < 3) {
                crestC[i] = cr.cube("crest" + (i + 1), -d[0] / 2f + 2, d[2], -d[3], 1, 2, d[3]).hide(Face.BOTTOM);
                // The pair stays symmetric: for width 14 the crests span -5..-4 and 4..5.
                cr.mirror(crestC[i], d[0] / 2f - 3, d[2], -d[3]);
            } else {
                crestC[i] = cr.cube("crest" + (i + 1), -0.5f, d[2], -d[3], 1, i == 5 ? 1 : 2, d[3]).hide(Face.BOTTOM);
            }
        }
    }

    // ---- painting ----

    /** The companion id picks the coat ("crocodile_marais" etc). */
    @Override
    protected void paintCoat(Painter p, PixelPainter x, String companionId) {
        Coat c = coat(companionId, p.look.palette());
        p.fill(torso, t -> bodyC(x, c, t));
        p.fill(hipsC, t -> bodyC(x, c, t));
        p.fill(bellyF, t -> bodyC(x, c, t));
        p.fill(bellyB, t -> bodyC(x, c, t));
        p.fill(backF, t -> backC(x, c, t, 0));
        p.fill(backB, t -> backC(x, c, t, 0));
        p.fill(scuteF, t -> { x.keepZY(t, osteo(2)); return plateC(x, c, t); }); // osteoderms
        p.fill(scuteB, t -> { x.keepZY(t, osteo(-14)); return plateC(x, c, t); });
        p.fill(neckC, t -> {
            // Normals near straight up or down are treated as back and belly, even on this
            // unrotated-looking cube.
            if (t.ny > 0.7f) return backC(x, c, t, 0);
            if (t.ny < -0.7f) return bellyC(x, c, t);
            return t.y > 15 ? sk(x, c.scute, t, 0) : sk(x, c.skin, t, 0);
        });

        p.fill(skull, t -> {
            if (t.face == Face.BOTTOM) return palate(x, t);
            if (t.face == Face.TOP) return pits(x, c, t);
            // upper teeth along the side faces towards the snout (fangs at FANG_Z)
            if (t.side() && t.face != Face.BACK && t.face != Face.FRONT && t.z > 28.5f) {
                int k = upperTooth(t); if (k != 0) return k;
            }
            return sk(x, c.skin, t, 0);
        });
        p.fill(turret, t -> t.face == Face.TOP ? sk(x, c.scute, t, 1) : sk(x, c.skin, t, t.j == 0 ? 1 : 0));

        p.fill(snoutA, t -> snoutC(x, c, t));
        p.fill(snoutB, t -> snoutC(x, c, t));
        p.fill(nose, t -> sk(x, c.skin, t, t.face == Face.TOP ? 1 : 0));
        Map<Character, Integer> nos = PixelPainter.pal('n', Mat.NOSE.tone(1), 'N', c.skin.tone(1));
        // The 6 by 4 stamp covers the whole top of the nose cube.
        x.stamp(nose, Face.TOP, 0, 0, new String[]{"......", ".n..n.", ".N..N.", "......"}, nos); // twin nostrils

        // lower jaw: mouth inside on top, teeth along the rims
        p.fill(jawA, t -> jawCol(x, c, t));
        p.fill(jawB, t -> jawCol(x, c, t));
        p.fill(jawC, t -> jawCol(x, c, t));

        p.fill(arm, t -> limbC(x, c, t));
        p.fill(thigh, t -> limbC(x, c, t));
        p.fill(fore, t -> limbC(x, c, t));
        p.fill(shin, t -> limbC(x, c, t));
        for (Cube f : heelC)
            p.fill(f, t -> t.face == Face.BOTTOM ? sk(x, c.belly, t, -2)
                : sk(x, c.skin, t, t.face == Face.TOP && Math.floorMod(t.i + t.j, 3) == 0 ? -2 : -1));
        for (Cube f : padC)
            p.fill(f, t -> t.face == Face.BOTTOM ? sk(x, c.belly, t, -2)
                : sk(x, c.skin, t, t.face == Face.TOP && Math.floorMod(t.i + 2 * t.j, 4) == 0 ? -2 : -1));
        for (int k = 0; k < toeC.size(); k++) {
            int len = toeLen.get(k);
            p.fill(toeC.get(k), t -> {
                // The last unit of each toe's length is the nail. len is read per toe so each
                // lambda keeps its own length.
                if (t.lz > len - 1f) return t.face == Face.TOP ? 0x2A241E : 0x1A1612; // dark claw nail
                return t.face == Face.BOTTOM ? sk(x, c.belly, t, -2) : sk(x, c.skin, t, t.face == Face.TOP ? -1 : -2);
            });
        }
        for (Cube f : webC) p.fill(f, t -> c.skin.tone(0)); // webbing is the flat skin itself
        for (int i = 0; i < TAIL; i++)
            p.fill(tailC[i], t -> tailCol(x, c, t));
        for (int i = 0; i < TAIL; i++) {
            int k = i;
            // The last segment's crest is one row high, so it takes a single-row mask. The others
            // take the two-row CREST.
            p.fill(crestC[i], t -> { x.keepZY(t, k == 5 ? PixelPainter.mask("#_#_#_") : CREST); return plateC(x, c, t); });
        }

        for (Eye e : new Eye[]{eyeR, eyeL}) {
            // the lids are painted as skin
            p.fill(e.upperCube, t -> t.face == Face.FRONT && t.j == (int) Math.ceil(t.fh) - 1
                ? c.skin.tone(0) : sk(x, c.skin, t, 0));
            p.fill(e.lowerCube, t -> sk(x, c.skin, t, 0));
            p.fill(e.pupilCube, t -> 0x0A0A08);
        }
        // brow, highlight, iris and pupil stamped onto the turret's side
        Map<Character, Integer> ey = PixelPainter.pal('I', c.iris, 'h', 0xFFFFFF, 'P', 0x0A0A08,
            'B', c.skin.tone(1), 'b', c.skin.tone(0));
        // A 4 by 3 stamp placed one column in from the face edge.
        x.stamp(turret, Face.RIGHT, 1, 0, new String[]{"bBB.", ".hI.", ".IP."}, ey);
        if (c.style == JADE) { // glowing eyes
            x.glow(turret, Face.RIGHT, 2, 2, c.iris, .35f);
            x.glow(turret, Face.RIGHT, 3, 1, c.iris, .35f);
        }
    }

    /** Skin tone: shaded for hard mats, flat otherwise. */
    private static int sk(PixelPainter x, Mat m, Texel t, int shift) {
        if (m.kind() == Mat.Kind.HARD) return x.c(m, t, shift);
        return x.flat(m, t, shift, 2.5f);
    }

    private static int bodyC(PixelPainter x, Coat c, Texel t) {
        if (t.face == Face.TOP) return backC(x, c, t, 0);
        if (t.face == Face.BOTTOM) return bellyC(x, c, t);
        if (t.face == Face.FRONT || t.face == Face.BACK) return t.y < 9
            ? sk(x, c.belly, t, -1) : sk(x, c.skin, t, 0);  // no ridges on the cut-off shoulders/rump
        return flankC(x, c, t);
    }

    private static int flankC(PixelPainter x, Coat c, Texel t) {
        // belly tone low, plain hide in the middle, staggered scutes along the top
        if (t.y < 9) return sk(x, c.belly, t, t.y < 8 ? 0 : -1);
        int zi = (int) Math.floor(t.z), yi = (int) Math.floor(t.y);
        if (t.y > 16.5f) {
            // Odd y rows shift by two columns, which staggers the scutes like bricks. Cell 0 is
            // one tone darker.
            int cell = Math.floorMod(zi + ((yi & 1) * 2), 4);
            return sk(x, c.scute, t, cell == 0 ? -1 : 1);
        }
        if (c.speckles) { // occasional speckle
            if (SkinNoise.hash(zi, yi, 0x5C0C) % 13 == 0) return sk(x, c.skin, t, -1);
        }
        return sk(x, c.skin, t, 0);
    }

    /** Back plating, every third row shaded; duckweed on the MOSS coat. */
    private static int backC(PixelPainter x, Coat c, Texel t, int shift) {
        int zi = (int) Math.floor(t.z);
        if (c.style == MOSS && weed(t)) return sk(x, DUCKWEED, t, 0);
        if (Math.floorMod(zi, 3) == 0) return sk(x, c.scute, t, shift - 1);
        return sk(x, c.scute, t, shift);
    }

    /** Duckweed: round clumps on one cell in four, scattered bits elsewhere. */
    private static boolean weed(Texel t) {
        // Clump cells are 5 along z by 4 along x. The x grid is shifted by 20.
        int cx = Math.floorDiv((int) Math.floor(t.z), 5), cy = Math.floorDiv((int) Math.floor(t.x) + 20, 4);
        int h = SkinNoise.hash(cx, cy, 0xD0C3);
        // Three cells in four get only scattered single bits.
        if ((h & 3) != 0) return SkinNoise.hash((int) Math.floor(t.z), (int) Math.floor(t.x), 0xD0C4) % 17 == 0;
        // The clump is a disc centred at (1.5, 2) in its cell, with a radius of about 1.79.
        float fx = Math.floorMod((int) Math.floor(t.x) + 20, 4) - 1.5f, fz = Math.floorMod((int) Math.floor(t.z), 5) - 2f;
        return fx * fx + fz * fz < 3.2f;
    }

    /** Scute and crest plating: duckweed on MOSS tops, a glow on the JADE plates. */
    private static int plateC(PixelPainter x, Coat c, Texel t) {
        if (c.style == MOSS && t.face == Face.TOP
            && (SkinNoise.hash((int) Math.floor(t.z), (int) Math.floor(t.x), 0xD0C5) & 1) == 0) return sk(x, DUCKWEED, t, 1);
        // Sets glow fields on the texel itself, for top faces and the top row of the sides.
        if (c.style == JADE && (t.face == Face.TOP || t.side() && t.j == 0)) { t.glow = JADE_GLOW; t.glowA = .55f; }
        return sk(x, c.scute, t, t.face == Face.TOP ? 1 : 0);
    }

    /** Belly scales, every third row darker. */
    private static int bellyC(PixelPainter x, Coat c, Texel t) {
        return sk(x, c.belly, t, Math.floorMod((int) Math.floor(t.z), 3) == 0 ? -2 : -1);
    }

    private static PixelPainter.Mask osteo(int z0) {
        // z0 is the cube's start z, so the gaps line up with world z. For scuteF (z0 = 2) the gaps
        // fall on columns 1, 4 and 7.
        return (col, row) -> Math.floorMod(z0 + col, 3) != 0; // a gap every third column
    }

    private static int pits(PixelPainter x, Coat c, Texel t) {
        // a sprinkle of darker pits on the top of the head
        int h = SkinNoise.hash((int) Math.floor(t.x), (int) Math.floor(t.z), 0x9175);
        return sk(x, c.skin, t, h % 9 == 0 ? -1 : 0);
    }

    /** Upper teeth along the lowest row of a face; 0 where there is none. */
    private static int upperTooth(Texel t) {
        // The small margin stops a face height that is a whole number, or a float a hair above
        // one, from counting an extra row: fh = 4 gives 4 rows.
        int rows = (int) Math.ceil(t.fh - 0.001f), zi = (int) Math.floor(t.z);
        // Within one unit of FANG_Z the fang takes the bottom two rows, bright at the bottom and
        // darker above.
        if (Math.abs(t.z - FANG_Z) < 1f && t.j >= rows - 2) return t.j == rows - 1 ? TOOTH : TOOTH_D; // two-row fang
        if (t.j != rows - 1) return 0;
        // Only the bottom row, only even z, and every sixth column is darker: z 0 dark, 2 and 4
        // light, 6 dark. 0 means "no tooth", so no tooth colour may be 0.
        return Math.floorMod(zi, 2) == 0 ? (Math.floorMod(zi, 6) == 0 ? TOOTH_D : TOOTH) : 0;
    }

    private static int palate(PixelPainter x, Texel t) {
        // teeth along the rim of the mouth roof towards the snout
        boolean rim = t.edge < 1f && Math.floorMod((int) Math.floor(t.z), 2) == 0 && t.z > 28.5f;
        if (rim) return TOOTH;
        // flat mouth colour, lighter along the middle
        return x.flat(MOUTH, t, Math.abs(t.x) < 1.5f ? 0 : 1, 1.5f);
    }

    private static int snoutC(PixelPainter x, Coat c, Texel t) {
        if (t.face == Face.BOTTOM) return palate(x, t);
        if (t.face == Face.TOP) return pits(x, c, t);
        if (t.face == Face.LEFT || t.face == Face.RIGHT || t.face == Face.FRONT) {
            int k = upperTooth(t); if (k != 0) return k;
        }
        return sk(x, c.skin, t, 0);
    }

    private static int jawCol(PixelPainter x, Coat c, Texel t) {
        int zi = (int) Math.floor(t.z);
        // inside of the lower jaw: teeth on the rim, a darker groove down the middle
        if (t.face == Face.TOP) {
            // Odd z only, interleaving with the upper teeth drawn by palate.
            if (t.edge < 1f && t.z > 30 && Math.floorMod(zi, 2) == 1) return TOOTH;
            if (Math.abs(t.x) < 3 && t.z > 27 && t.z < 40) return x.flat(MOUTH, t, -1, 1.5f); // groove
            return x.flat(MOUTH, t, 0, 1.5f);
        }
        if (t.face == Face.BOTTOM) return bellyC(x, c, t); // chin
        // Only the top row of the side faces carries teeth, and only past z 30.
        if (t.side() && t.j == 0 && t.z > 30 && t.face != Face.BACK) {
            if (Math.abs(t.z - FANG_Z) < 1f) return TOOTH; // lower fang
            if (Math.floorMod(zi, 2) == 1 && t.face != Face.FRONT) return TOOTH;
            if (t.face == Face.FRONT && ((t.i & 1) == 1)) return TOOTH;
        }
        int rows = (int) Math.ceil(t.fh - 0.001f);
        // The bottom row of a face taller than two rows takes the belly tone, as a chin line.
        return t.j >= rows - 1 && rows > 2 ? sk(x, c.belly, t, -1) : sk(x, c.skin, t, 0);
    }

    /** Limbs: belly tone underneath and on the inner side, skin elsewhere. */
    private static int limbC(PixelPainter x, Coat c, Texel t) {
        if (t.face == Face.BOTTOM) return sk(x, c.belly, t, -1);
        if (t.face == Face.TOP) return sk(x, c.skin, t, Math.floorMod((int) Math.floor(t.x) + (int) Math.floor(t.z), 4) == 0 ? -1 : 0);
        // The normal points toward the midline here, opposite in sign to x, which makes this the
        // inner side.
        if (t.nx * t.x < -.5f) return sk(x, c.belly, t, -1);
        return sk(x, c.skin, t, 0);
    }

    /** Tail: back plating on top, belly below, scute bands along the sides. */
    private static int tailCol(PixelPainter x, Coat c, Texel t) {
        if (t.face == Face.TOP) return backC(x, c, t, 0);
        if (t.face == Face.BOTTOM) return bellyC(x, c, t);
        if (t.face == Face.FRONT || t.face == Face.BACK) return sk(x, c.skin, t, 0);
        if (t.down() > .72f) return sk(x, c.belly, t, -1);
        int zi = (int) Math.floor(t.z);
        // Two columns in every six, only on the upper part of the sides.
        if (Math.floorMod(zi, 6) < 2 && t.down() < .6f) return sk(x, c.scute, t, 0);
        return sk(x, c.skin, t, 0);
    }

    // crest comb: spaced spikes on the top row, wider teeth below
    private static final PixelPainter.Mask CREST = (col, row) -> row == 0 ? Math.floorMod(col, 3) == 1
        : Math.floorMod(col, 3) != 0;

    /** Firefly colour of a named coat, 0 for none. */
    @Override
    public int fireflyColor(String companionId) {
        // A null id is kept away from the Map.of lookup. Palette-derived and fallback coats have
        // no entry here, so they give 0.
        Coat c = companionId == null ? null : COATS.get(companionId);
        return c == null ? 0 : c.fireflies;
    }

    private final List<Cube> heelC = new ArrayList<>(), padC = new ArrayList<>(),
        toeC = new ArrayList<>(), webC = new ArrayList<>(); // toe cubes paint a claw nail on their tip
    private final List<Integer> toeLen = new ArrayList<>();
    public float swim, dive; // swim weight and dive amount
    private static final float[] F_TOE_A = {-42, -21, 0, 21, 40}, H_TOE_A = {-30, -10, 10, 30}; // splayed fan
    private static final int[] F_TOE_L = {3, 4, 4, 4, 3}, H_TOE_L = {5, 6, 6, 5};

    /** Foot: a heel and a pad, a fan of toes (five in front, four behind) and webbing between
     *  the hind toes. [m] = ±1 mirrors the toe fan for the side. */
    private void buildFoot(Part f, boolean front, float m) {
        String n = f.name;
        int padW = front ? 5 : 7, heelW = front ? 5 : 7, padD = front ? 3 : 4, heelD = front ? 2 : 3;
        heelC.add(f.cube(n + "Heel", -heelW / 2f, -.5f, -1 - heelD, heelW, 2, heelD).hide(Face.FRONT));
        padC.add(f.cube(n + "Pad", -padW / 2f, -1, -1, padW, 2, padD));
        // toes spread along the front of the pad, each angled out by the fan
        float[] ang = front ? F_TOE_A : H_TOE_A; int L[] = front ? F_TOE_L : H_TOE_L; int nT = ang.length;
        // The heel ends at z -1 where the pad starts. Toes start half a unit inside the front edge
        // of the pad.
        float spacing = 1.5f, zb = -1 + padD - .5f;
        for (int k = 0; k < nT; k++) {
            // Toes are centred 1.5 apart, so the five front toes sit at -3, -1.5, 0, 1.5 and 3,
            // times m.
            float bx = (k - (nT - 1) / 2f) * spacing * m;
            Part tp = f.child(n + "Toe" + k, bx, -.8f, zb).rot(0, ang[k] * m, 0);
            toeC.add(tp.cube(n + "ToeC" + k, -.5f, 0, 0, 1, 1, L[k]));
            // Added in step with toeC, so the same index gives a toe cube and its length.
            toeLen.add(L[k]); // claw-nail colour painted at the tip
        }
        if (!front) // webbing between the hind toes, angled between each pair
            for (int k = 0; k < nT - 1; k++) {
                // Each web sits midway between two toes, at the mean of their angles.
                float bx = (k + .5f - (nT - 1) / 2f) * spacing * m, a = (ang[k] + ang[k + 1]) * .5f * m;
                Part wp = f.child(n + "Web" + k, bx, -.35f, zb).rot(0, a, 0);
                // A zero-height sheet as long as the shorter toe minus 2: hind toes of 5 and 6
                // give 3.
                webC.add(wp.cube(n + "WebC" + k, -1, 0, .5f, 2, 0, Math.min(L[k], L[k + 1]) - 2));
            }
    }

    // gait tables: per-leg phase offsets (FL, FR, BL, BR), stance fraction and stride amplitude
    private static final float[] HW_OFF = {.20f, .70f, 0, .50f}; // walk
    private static final float HW_DUTY = .65f, HW_AMP_F = 1.10f, HW_AMP_H = .80f;
    /**
     * Each pair lands almost together (fronts at .45 and .49, hinds at 0 and .04), about half a
     * cycle apart.
     */
    private static final float[] GB_OFF = {.45f, .49f, 0, .04f}; // gallop
    private static final float GB_DUTY = .36f; // gallop stance fraction
    private final float[] lids = new float[2];

    @Override
    public void animate(Pose p, AnimState s) {
        float t = s.time;
        boolean d = s.detail;
        int cur = d ? s.current() : 0;
        // Action 27 reaches full sleep weight a third of the way into its play.
        float sleepW = Math.max(Rigs.ease(s.sleep), d ? Math.min(1f, s.play(27) * 3f) : 0f);
        float awake = 1 - sleepW;
        float bask = d ? s.play(8) : 0f, petA = d ? s.play(12) : 0f,
              hiding = d ? s.play(20) : 0f;
        // the belly goes down for sitting, basking, petting and hiding
        float flatW = Math.max(Math.max(Rigs.ease(s.sit), bask), Math.max(petA, hiding)) * awake;
        float downW = Math.max(flatW, sleepW);
        float standW = Rigs.clamp(1f - downW, 0f, 1f);
        // run ramps from 0 at walkSpeed 1.2 to 1 at 1.7. It uses the raw walkSpeed, then standW.
        float speed = s.walkSpeed * standW, over = Rigs.clamp(speed, 0f, 1.4f), run = Rigs.clamp((s.walkSpeed - 1.2f) / .5f, 0f, 1f) * standW;
        float happy = s.happy * standW, sway = s.spring[0], swayTip = s.spring[1],
            bob = s.spring[2], surge = s.spring[3], ph = s.walkPhase;

        // swim weight fades out the walk and gallop
        float swimW = Rigs.ease(Rigs.clamp(swim, 0, 1)), hw = Rigs.ease(Rigs.clamp(speed / .3f, 0, 1)) * (1 - swimW);
        // Walk phase in radians turned into cycles in [0, 1).
        float uC = frac(ph / 6.2831855f);
        float gw = Rigs.ease(Rigs.clamp((speed - 1.3f) / .2f, 0, 1)) * (1 - swimW);
        for (int i = 0; i < 4; i++) {
            boolean front = i < 2;
            float amp = front ? HW_AMP_F : HW_AMP_H, translate = 0, lift = 0;
            // walk and gallop layers blended by gw: stance sweeps the leg back, swing brings it
            // forward with a lift
            for (int g = 0; g < 2; g++) {
                float wg = g == 0 ? 1 - gw : gw; if (wg <= 0) continue;
                float duty = g == 0 ? HW_DUTY : GB_DUTY;
                float ui = frac(uC - (g == 0 ? HW_OFF[i] : GB_OFF[i]));
                float e, l;
                // Stance runs the leg linearly from +amp to -amp over the duty fraction. Swing
                // eases it back from -amp to +amp, so the sweep is continuous at ui = duty and
                // across the wrap at 1. With the walk duty of .65, ui = .325 puts the foot at 0,
                // mid-stance.
                if (ui < duty) { e = amp * (1 - 2 * ui / duty); l = 0; }   // stance
                else { float v = (ui - duty) / (1 - duty); e = amp * (-1 + 2 * Rigs.ease(v)); // swing
                    l = Rigs.sin(3.1415927f * v) * (g == 0 ? 1f : 1.7f); } // higher lift when galloping
                translate += wg * e; lift += wg * l;
            }
            float drop = front ? .45f : .37f; // settled downward roll of the sprawled leg
            p.rotY(leg[i], -SIDE[i] * translate * hw);            // fore/aft sweep
            p.rotZ(leg[i], SIDE[i] * (0.35f * lift - drop) * hw); // roll, raised by the lift
            // Equal and opposite to the upper leg's roll, so the lower leg keeps its angle.
            p.rotZ(low[i], -SIDE[i] * (0.35f * lift - drop) * hw); // lower leg counter-rolls
            p.rotY(foot[i], SIDE[i] * translate * .8f * hw);      // foot follows the sweep
            // swimming: legs fold back along the body
            if (swimW > .001f) {
                p.rotY(leg[i], SIDE[i] * (front ? 1.15f : 1.30f) * swimW);
                p.rotZ(leg[i], SIDE[i] * .12f * swimW);
                p.rotX(low[i], 1.35f * swimW);
                p.rotX(foot[i], .25f * swimW);
            }
        }
        p.move(body, 0, 2.17f * hw, 0);                 // body raised off the ground while walking
        if (gw > .001f) { // gallop: body and hips pitch in antiphase, bounding bounces
            p.rotX(body, -.13f * Rigs.cos(6.2831855f * (uC - .20f)) * gw);
            p.rotX(hips, .12f * Rigs.cos(6.2831855f * (uC - .70f)) * gw);
            // Bounce pulses are .14 of a cycle wide, peaking at .40 and .90.
            float s1 = Rigs.clamp(1 - Math.abs(uC - .40f) / .07f, 0, 1);
            float s2 = Rigs.clamp(1 - Math.abs(fracM2(uC - .90f)) / .07f, 0, 1);
            p.move(body, 0, (1.6f * Rigs.ease(s1) + 1.0f * Rigs.ease(s2)) * gw, 0);
            p.rotX(head, -.10f * gw + .06f * Rigs.cos(6.2831855f * (uC - .25f)) * gw);
            p.rotX(tail[0], (.12f + .08f * Rigs.sin(6.2831855f * (uC - .50f))) * gw)
                .rotX(tail[1], .05f * Rigs.sin(6.2831855f * (uC - .60f)) * gw);
            }
        // side-to-side body bend while walking
        float bend = Rigs.sin(ph) * Rigs.clamp(speed, 0, 1) * (1 - .7f * gw);
        p.rotY(body, bend * .07f - Rigs.clamp(s.turn * 1.5f, -.18f, .18f) * standW);
        p.rotY(hips, -bend * .16f);
        p.rotZ(body, Rigs.cos(ph) * .025f * Rigs.clamp(speed, 0, 1));
        p.move(body, 0, Math.abs(Rigs.sin(ph)) * .35f * Rigs.clamp(speed, 0, 1) + 1.2f * run, 0);
        // body pitch follows vertical speed
        p.rotX(body, Rigs.clamp(-s.vy * 1.1f, -.25f, .25f) * standW);
        // airborne: legs swing back
        if (!s.onGround) {
            float tuck = Rigs.clamp(Math.abs(s.vy) * 4f, 0f, 1f) * standW;
            for (int i = 0; i < 4; i++) p.rotY(leg[i], SIDE[i] * .5f * tuck);
        }
        // landing squash
        if (s.landing > 0) { float l = s.landing * standW; p.scale(body, 1 + .03f * l, 1 - .05f * l, 1); }
        Rigs.breatheBlend(p, chest, t, .06f, .014f, .035f, .022f, sleepW);
        // head tracks the look direction
        float hy = Rigs.clamp(s.headYaw, -1, 1) * awake, hp = Rigs.clamp(s.headPitch, -.5f, .5f) * awake;
        p.rotY(head, hy * .55f - bend * .05f).rotX(head, hp * .35f)
            .rotZ(head, (d ? Rigs.curiousTilt(t, s.seed) * .35f : 0f) * standW)
            .rotX(head, rad(-5) * happy);

        // tail: walking wave, idle swish, happy wag, spring sway and turn counter-swing
        float idleW = (1 - Rigs.clamp(speed, 0, 1)) * awake, wagA = d ? Math.max(s.play(6), petA) : 0f;
        for (int i = 0; i < TAIL; i++) {
            // Segment weight rises from 0.6 at the base to 1.5 at the tip.
            float k = 0.6f + i * 0.18f;
            float w = Rigs.sin(ph - 1.1f - i * .7f) * .14f * k * Rigs.clamp(speed, 0, 1)
                + Rigs.sin(t * .045f - i * .6f) * .05f * k * idleW
                + Rigs.sin(t * .32f - i * .7f) * .14f * k * Rigs.clamp(happy * .5f + wagA, 0, 1);
            // The turn counter-swing grows along the tail, from 1/6 on the first segment to all of
            // it on the tip. The first three segments follow spring[0], the rest spring[1].
            p.rotY(tail[i], w - (i < 3 ? sway : swayTip) * .25f + Rigs.clamp(-s.turn * 2f, -.3f, .3f) * (i + 1) / TAIL)
             .rotX(tail[i], bob * .04f * k);
        }
        p.rotX(tail[0], -.06f * run + surge * .05f);

        // swimming: body sway, tail wave and dive pitch
        if (swimW > .001f) {
            float sb = Rigs.sin(ph);
            p.rotY(body, -sb * .05f * swimW)
             .rotY(hips, Rigs.sin(ph - .9f) * .14f * swimW);                         // hips counter the shoulders
            for (int i = 0; i < TAIL; i++)
                p.rotY(tail[i], Rigs.sin(ph - 1.8f - i * .75f) * (.16f + i * .05f) * swimW);
            p.rotY(head, sb * .05f * swimW);
            p.rotX(body, dive * .40f).rotX(head, -dive * .10f);
            for (int i = 0; i < TAIL; i++) p.rotX(tail[i], -dive * .06f);
        }

        // jaw: slightly open when happy, occasional gape while lying down
        float jawOpen = happy * .06f;
        // Gapes happen only while lying flat, and never during petting or hiding.
        float gape = d ? Rigs.pulse(t, s.seed, 61, 420, 140) * flatW * awake * (1 - petA) * (1 - hiding) : 0f;
        jawOpen += gape * .45f; p.rotX(head, -gape * .4f);
        if (downW > .001f) flatLayer(p, downW, sleepW);
        if (d) jawOpen = actions(p, s, cur, standW, jawOpen, bask, petA, hiding);
        // jawOpen has collected the happy, gape and action terms, and is clamped once here to [0,
        // .9].
        p.rotX(jaw, Rigs.clamp(jawOpen, 0, .9f));

        expression(s, lids);
        float blink = lids[0], squint = lids[1];
        // Set after expression, so these actions override its blink and squint.
        if (cur == 12 || cur == 25 || cur == 27 || cur == 16) blink = 1;
        if (cur == 8 || gape > .4f) blink = Math.max(blink, .5f);
        // Comes last, so these actions keep the eyes open even after the blinks above.
        if (cur == 24 || cur == 26 || cur == 20) { squint = 0; blink = 0; }
        poseEye(p, eyeR, blink, squint, 0);
        poseEye(p, eyeL, blink, squint, 0);
        poseGear(p, s, 0);
    }

    private void flatLayer(Pose p, float w, float sleepW) {
        p.move(body, 0, -6f * w, 0);
        // belly on the ground, legs sprawled out to the sides
        for (int i = 0; i < 4; i++) {
            boolean front = i < 2;
            p.rotY(leg[i], SIDE[i] * (front ? .45f : .6f) * w);
            p.rotZ(leg[i], SIDE[i] * .70f * w);
            p.rotZ(foot[i], -SIDE[i] * .70f * w);                          // feet stay flat
        }
        p.rotX(head, rad(4) * w);
        for (int i = 0; i < TAIL; i++) {
            // The rotX below cancels 60% of each segment's rest pitch at full weight.
            p.rotY(tail[i], rad(5 + i * 1.5f) * w)
             .rotX(tail[i], -tail[i].restX() * .6f * w);   // tail flattens towards level
        }
        if (sleepW > .001f) {
            p.rotX(head, rad(5) * sleepW).rotY(head, rad(14) * sleepW);
            for (int i = 0; i < TAIL; i++)
                p.rotY(tail[i], rad(6) * sleepW);
        }
    }

    private float actions(Pose p, AnimState s, int cur, float w, float jaw, float bask, float petA, float hiding) {
        float t = s.time;
        switch (cur) {
            case 1 -> { // two snaps per action
                // k runs from 0 to 1 twice per action. The jaws open over the first 70%, shut by
                // .78, and the head jerks between .7 and .9.
                float a = s.play(cur) * w, k = frac(s.actionT * 2),
                    open = k < .7f ? Rigs.ease(k / .7f) : Rigs.clamp(1f - (k - .7f) / .08f, 0f, 1f), // jaws shut by .78
                    jerk = k > .7f && k < .9f ? Rigs.sin(3.1415927f * (k - .7f) / .2f) : 0f; // head jerk as they shut
                jaw += .60f * open * a;
                p.rotX(head, (-.30f * open + .20f * jerk) * a)
                 .move(head, 0, 0, 1.2f * jerk * a); }
            case 2 -> { float a = s.play(cur) * w; p.rotY(head, Rigs.sin(6.2831855f * s.actionT) * .55f * a).rotY(body, Rigs.sin(6.2831855f * s.actionT) * .08f * a); } // head shake
            case 3 -> { float a = s.play(cur) * w; p.rotX(head, .22f * a).rotY(head, Rigs.sin(t * .25f) * .35f * a).rotX(body, .05f * a); } // head looks left and right
            case 6 -> { float a = s.play(cur) * w;
                p.rotY(hips, Rigs.sin(t * .32f + 1.5f) * .08f * a);
                p.rotZ(head, Rigs.sin(t * .16f) * .08f * a);
                jaw += .22f * a; }
            case 7 -> { float a = s.play(cur) * w;
                p.rotX(body, -.06f * a).move(body, 0, 1f * a, 0).rotX(hips, .1f * a);
                for (int i = 0; i < 4; i++) p.rotY(leg[i], SIDE[i] * (i < 2 ? -.45f : .45f) * a);
                for (Part tp : tail) p.rotX(tp, -.05f * a);
                p.rotX(head, -.3f * a);
                jaw += .55f * a; }
            case 8 -> { // basking with the jaws open
                p.rotX(head, -.6f * bask);
                jaw += .65f * bask; }
            case 10, 22 -> { float a = s.play(cur) * w;
                p.rotX(body, .12f * a).move(body, 0, -2f * a, 0);
                p.rotZ(leg[0], .45f * a).rotZ(leg[1], -.45f * a);
                p.rotX(head, (cur == 22 ? -.2f : .05f) * a);
                for (int i = 0; i < TAIL; i++) p.rotY(tail[i], Rigs.sin(t * .5f - i * .7f) * .12f * (1 + i * .2f) * a);
                jaw += .18f * a; }
            case 11 -> { float a = s.play(cur) * w, sh = Rigs.sin(t * 2.2f) * a; p.rotY(head, sh * .35f).rotZ(head, sh * .15f).rotZ(body, -sh * .05f);
                for (Part tp : tail) p.rotY(tp, -sh * .12f); jaw += .15f * a; } // sway, tail counterbalances
            case 12 -> { // being petted
                p.rotZ(head, Rigs.sin(t * .2f) * .1f * petA).rotX(head, .06f * petA);
                jaw += .06f * petA; }
            case 13 -> { float a = s.play(cur) * w, u = frac(s.actionT * 2);
                float snap = u < .4f ? Rigs.sin(3.1415927f * u / .4f) : 0f;
                float toss = u >= .5f ? Rigs.sin(3.1415927f * (u - .5f) / .5f) : 0f;
                jaw += .5f * snap * a + .2f * toss * a;
                p.rotX(head, (-.35f * toss - .25f * snap) * a); }
            case 14 -> { float a = s.play(cur) * w;
                p.rotZ(leg[1], -.7f * a).rotY(leg[1], .3f * a + Rigs.sin(t * .6f) * .25f * a);
                p.rotZ(low[1], .4f * a);
                p.rotZ(body, .05f * a).rotZ(head, -.1f * a); }
            case 15 -> deathRoll(p, s.actionT, w, 1);
            // Reaches full weight at 40% of the play, then turns half a roll.
            case 16 -> { float k = Math.min(1f, s.play(cur) * 2.5f) * w; // rolls onto its back
                p.rotZ(body, 3.1415927f * k).move(body, 0, 4f * k, 0);
                for (int i = 0; i < 4; i++) p.rotZ(leg[i], SIDE[i] * .3f * k);
                jaw += .25f * k; }
            case 17, 21 -> { float a = s.play(cur) * w, hop = Math.abs(Rigs.sin(t * .45f));
                p.move(p.model.root(), 0, hop * 3.5f * a, 0);
                for (int i = 0; i < 4; i++) p.rotZ(leg[i], SIDE[i] * .3f * hop * a);
                p.rotX(head, -.15f * a);
                jaw += .35f * a; }
            case 18 -> { float a = s.play(cur) * w; p.rotX(head, -.4f * a).rotX(tail[0], .22f * a).rotX(tail[1], .1f * a);
                p.move(chest, 0, Rigs.sin(t * 3.1f) * .25f * a, 0);
                jaw += (.25f + Rigs.sin(t * 1.1f) * .05f) * a; }
            case 19 -> { float a = s.play(cur) * w, r = Rigs.sin(t * .9f); // front legs paddle in turn
                p.rotY(leg[0], -.5f * Math.max(0, r) * a).rotZ(leg[0], .35f * Math.max(0, r) * a);
                p.rotY(leg[1], .5f * Math.max(0, -r) * a).rotZ(leg[1], -.35f * Math.max(0, -r) * a);
                p.rotX(head, .2f * a).rotX(body, .06f * a); }
            case 20 -> { // hiding
                p.rotX(head, .08f * hiding).move(body, 0, -.8f * hiding, 0);
                for (int i = 0; i < TAIL; i++) p.rotY(tail[i], rad(6) * hiding); }
            case 23 -> { float a = s.play(cur) * w, beat = Rigs.sin(t * .4f);
                p.rotZ(body, beat * .07f * a).rotY(head, -beat * .2f * a);
                p.rotZ(leg[0], .5f * Math.max(0, beat) * a).rotZ(leg[1], -.5f * Math.max(0, -beat) * a);
                for (int i = 0; i < TAIL; i++) p.rotY(tail[i], beat * .08f * (1 + i * .2f) * a);
                jaw += .15f * a; }
            case 24 -> { float a = s.play(cur) * w;
                p.move(body, 0, 2f * a, 0).rotX(head, -.25f * a);
                for (int i = 0; i < 4; i++) p.rotZ(leg[i], -SIDE[i] * .2f * a).rotZ(low[i], SIDE[i] * .2f * a);
                p.rotX(tail[0], .08f * a); }
            case 25 -> { float a = s.play(cur);
                p.rotX(head, -.5f * a);
                jaw += .8f * a; }
            case 26 -> jaw = signature(p, s, w, jaw);
            case 28 -> { float a = Math.min(1f, s.play(cur) * 3f) * w;
                p.move(body, 0, 1.5f * a, 0).rotX(head, .1f * a);
                for (int i = 0; i < 4; i++) p.rotZ(leg[i], -SIDE[i] * .15f * a).rotZ(low[i], SIDE[i] * .15f * a); }
            default -> { }
        }
        // Actions 4, 5 and 9 have no case above and are posed here, after the switch.
        if (cur == 4) p.rotY(p.model.root(), Rigs.ease(s.actionT) * 6.2831855f); // spin in place
        // 5 = jump in place, 9 = leap forward
        float j = cur == 5 ? Rigs.jump(s, 5f) : cur == 9 ? Rigs.sin(3.1415927f * s.actionT) * 4f : 0f;
        if (j > 0) {
            // The leap moves forward 8 units over the action.
            p.move(p.model.root(), 0, j * w, cur == 9 ? s.actionT * 8f * w : 0);
            float tuck = Rigs.clamp(j / 3f, 0, 1) * w;
            for (int i = 0; i < 4; i++) p.rotY(leg[i], SIDE[i] * .4f * tuck);
            if (cur == 9) {
                jaw += .5f * tuck;
                p.rotX(head, -.25f * tuck);
            }
        }
        return jaw;
    }

    /** Death roll: [turns] full rolls about the body's long axis, body lowered. */
    private void deathRoll(Pose p, float u, float w, int turns) {
        // The lowering fades in over the first 12% and out over the last 12%.
        float k = env(u, .12f, .12f) * w;
        // The ease ends on a whole number of turns, so the body finishes upright.
        p.rotZ(body, Rigs.ease(u) * 6.2831855f * turns * w).move(body, 0, -3f * k, 0);
        for (int i = 0; i < 4; i++) p.rotY(leg[i], SIDE[i] * 1.1f * k).rotZ(leg[i], SIDE[i] * .2f * k);
        for (int i = 0; i < TAIL; i++) p.rotY(tail[i], Rigs.sin(3.1415927f * u) * .08f * k);
    }

    /** Signature move: crouch, lunge with a jaw snap, a double death roll, then an open-mouthed
     *  tail wag. */
    private float signature(Pose p, AnimState s, float w, float jaw) {
        float u = s.actionT, t = s.time;
        // crouch
        float crouch = u < .20f ? Rigs.ease(u / .20f) : u < .26f ? 1 - (u - .20f) / .06f : 0;
        p.move(body, 0, -2f * crouch * w, 0).rotX(head, .12f * crouch * w);
        for (int i = 0; i < TAIL; i++) p.rotY(tail[i], rad(10) * crouch * w);
        // lunge forward
        float lunge = u > .20f && u < .34f ? Rigs.sin(3.1415927f * (u - .20f) / .14f) : 0;
        p.move(p.model.root(), 0, 0, 6f * lunge * w);
        // jaw snap
        float snap = u > .16f && u < .28f ? Rigs.sin(3.1415927f * (u - .16f) / .12f) : 0;
        jaw += .7f * snap * w;
        p.rotX(head, (-.25f * lunge - .4f * snap) * w);
        // The roll's .32 to .78 span is remapped to 0..1.
        if (u > .32f && u < .78f) deathRoll(p, (u - .32f) / .46f, w, 2);
        // open mouth and tail wag to finish
        float after = u > .78f ? env((u - .78f) / .22f, .3f, .3f) : 0;
        if (after > 0) {
            jaw += .5f * after * w;
            p.rotX(head, -.3f * after * w);
            for (int i = 0; i < TAIL; i++)
                p.rotY(tail[i], Rigs.sin(t * .32f - i * .7f) * .14f * (1 + i * .2f) * after * w);
        }
        return jaw;
    }

    private static float env(float u, float in, float out) {
        // 0 outside (0, 1). For example env(.06, .12, .12) = ease(.5), since the fade-out term is
        // still 1.
        return u <= 0 || u >= 1 ? 0 : Rigs.ease(Rigs.clamp(u / in, 0, 1)) * Rigs.ease(Rigs.clamp((1 - u) / out, 0, 1));
    }

    /**
     * Signed distance to the nearest whole number, in [-0.5, 0.5). The second gallop bounce peaks
     * at .90 and has to reach across the cycle start. With uC = .02 this gives .12 from the peak,
     * not .88.
     */
    private static float fracM2(float v) { return v - (float) Math.floor(v + .5f); }

    /**
     * Fractional part in [0, 1), also for negative input: frac(-0.2) = 0.8. This keeps uC minus a
     * leg offset inside one cycle.
     */
    private static float frac(float v) {
        return v - (float) Math.floor(v);
    }

    @Override
    protected void portraitTune(VanillaSpecies.Portrait p) {
        p.yaw = 42;
        p.pitch = 16;
        p.zoom = .95f;
    }

    @Override
    public float height() {
        return 23;
    }

    @Override
    public float radius() {
        return 30;
    }
}

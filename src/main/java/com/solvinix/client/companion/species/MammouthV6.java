/*
 * Builds, paints and animates a woolly-mammoth companion on top of QuadrupedV6. define creates the
 * part tree (body, head, trunk and tusks, legs) and stores its parts and cubes in fields.
 * paintCoat reads those same cubes, so it depends on define having run first. paintCoat picks a
 * Coat from the companion id or the look palette and fills every cube texel by texel. extras reads
 * the stored parts to layer trunk, wool and action motion onto the pose, and threads a jaw-opening
 * value through those layers.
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

/** Woolly mammoth companion: a quadruped rig with a shaggy barrel body, wool
 *  hems, an eight-segment trunk, six-segment tusks and three dedicated coats
 *  (LAINEUX, GIVRE, AURORE) plus a palette-derived fallback. */
public final class MammouthV6 extends QuadrupedV6 {

    /**
     * Values for Coat.special. FROST turns on glowing tusk veins and AURORA turns on the aurora
     * and curtain lights; PLAIN adds neither.
     */
    public static final int PLAIN = 0, FROST = 1, AURORA = 2;
    /** Mammoth coat: wool, darker underfur, hard skin, tusk material, iris
     *  colour, coat class, tusk glow tint and firefly colour. */
    public record Coat(Mat wool, Mat dark, Mat skin, Mat tusk, int iris,
                       int special, int glow, int fireflies) {}
    public static final Coat LAINEUX = new Coat(
            Mat.fur("mamWool", 0x3A2216, 0x553220, 0x70462C, 0x8C5E3C, 0xAC7C52),
            Mat.fur("mamDark", 0x22140C, 0x321E12, 0x442A1A, 0x583824, 0x704A30),
            Mat.hard("mamSkin", 0x4A3028, 0x6A463A, 0x8C6252, 0xAE826C, 0xCAA088),
            Mat.hard("mamIvory", 0x8E8270, 0xB4A88E, 0xD4C8AC, 0xF2E6CC, 0xFFFAEC),
            0x6A3A1A, PLAIN, 0, 0);
    /**
     * special FROST makes the tusk painter use glow as the vein tint; fireflies is 0, so
     * fireflyColor returns 0 for this coat.
     */
    public static final Coat GIVRE = new Coat(
            Mat.fur("mamFrostWool", 0x8A96AC, 0xAEBACC, 0xD0DAE6, 0xEEF4FA, 0xFFFFFF),
            Mat.fur("mamFrostDark", 0x66748C, 0x8090A6, 0x9CACC0, 0xB8C6D6, 0xD2DEEA),
            Mat.hard("mamFrostSkin", 0x4A5468, 0x667286, 0x8692A8, 0xA8B6CA, 0xC8D6E6),
            Mat.hard("mamIce", 0x3A78A6, 0x5CA2CA, 0x8ECCE8, 0xC8EEFC, 0xF4FDFF),
            0x3A8AE0, FROST, 0x8AE8FF, 0);
    /**
     * The only coat with a non-zero fireflies value and the only one with special AURORA, which
     * routes body and hump faces through aurora and curtain.
     */
    public static final Coat AURORE = new Coat(
            Mat.fur("mamAurWool", 0x0C242C, 0x143840, 0x1E4E54, 0x2A6A70, 0x3E868A),
            Mat.fur("mamAurDark", 0x08161C, 0x0E2228, 0x163036, 0x1E4046, 0x2A5258),
            Mat.hard("mamAurSkin", 0x2E5450, 0x46726C, 0x62948C, 0x80B6AA, 0xA2D6C8),
            Mat.hard("mamAurIvory", 0x84A096, 0xA8C4B8, 0xCAE2D6, 0xE8FFF4, 0xFFFFFF),
            0xFF70C0, AURORA, 0x80FFD0, 0x80FFD0);
    /**
     * Map.of throws on a null key lookup, which is why coat and fireflyColor test for a null id
     * before calling get.
     */
    public static final Map<String, Coat> COATS = Map.of(
            "mammouth_laineux", LAINEUX, "mammouth_givre", GIVRE, "mammouth_aurore", AURORE);
    /** Aurore light bands: {deep, mid, tip}. */
    private static final int[][] AUR = {
            {0x1E8A6A, 0x52E0A8, 0x9CFFD4}, {0x1E6E9A, 0x48C0E0, 0x9AF0FF},
            {0x9A2E78, 0xE85CB0, 0xFFA8DC}, {0x4E2E9A, 0x8A62E0, 0xC6A8FF}};

    /**
     * A known id always wins over the palette. Otherwise palette entries 0 to 3 become wool, skin,
     * tusk and iris, and dark is palette[0] shaded by 0.62; any entries past index 3 are ignored.
     * A null palette, or one with fewer than four entries, falls back to LAINEUX.
     */
    public static Coat coat(String id, int[] palette) {
        Coat c = id == null ? null : COATS.get(id);
        if (c != null) return c;
        if (palette == null || palette.length < 4) return LAINEUX;
        return new Coat(Mat.derived("wool", Mat.Kind.FUR, palette[0]),
                Mat.derived("dark", Mat.Kind.FUR, Col.shade(palette[0], 0.62f)),
                Mat.derived("skin", Mat.Kind.HARD, palette[1]),
                Mat.derived("tusk", Mat.Kind.HARD, palette[2]), palette[3], PLAIN, 0, 0);
    }

    /**
     * Passes the species key to QuadrupedV6 and overrides its inherited gait and pose tuning
     * fields; sitTilt is the only one passed through rad.
     */
    public MammouthV6() {
        super("mammouth");
        swingF = 0.34f; swingB = 0.30f; bobAmt = 1.4f;
        liftF = 0.70f; liftB = 0.60f;
        earJoy = 0.20f;
        earRun = 0.30f; sitDrop = 9f; sitTilt = rad(-24f);
        sleepDrop = 30f;
        jumpH = 6f;
        cheerH = 4f;
        restNeckYaw = -4f; restHeadRoll = -3f;
    }

    /**
     * Index 0 hangs from the head and each later segment is a child of the one before it, so
     * rotating a root segment carries the whole rest of the trunk.
     */
    private final Part[] trunk = new Part[8];
    /**
     * Both chains are built the same way as the trunk; only the right side's cubes are kept in
     * tuskC, and the left chain receives mirrored copies of them.
     */
    private final Part[] tuskR = new Part[6], tuskL = new Part[6];
    private final Part[] tail = new Part[3];
    private Part skirtR, skirtL, capeR, capeL, bib, rearSk;
    private Part fringeP;
    private Cube torso, rear, neckC, skull, fringe, lip, earC, skirt, cape,
            bibC, rearC, upper, cuff, lower, paw, thigh, cuffB, hock, pawB,
            tail1, tail2, tuft;
    /**
     * Filled by mound; the painters pass each whole array to x.dome along with the tier being
     * filled.
     */
    private Cube[] hump, rump, crown;
    private final Cube[] trunkC = new Cube[8], tuskC = new Cube[6];

    @Override
    protected void define(CompanionModel m) {
        // Order matters: defineHead hangs the neck off body and defineTrunkTusks hangs from head,
        // so each step needs the parts made by the step before it.
        defineBody(m.root());
        defineHead();
        defineTrunkTusks();
        defineLegs();
    }

    private void defineBody(Part root) {
        body = root.child("body", 0f, 50f, 0f);
        chest = body.child("chest", 0f, 0f, 0f);
        // barrel torso with a rear section, topped by the back hump and the
        // rump mound, and hung with wool hems (skirt/cape/bib/rear skirt)
        torso = chest.cube("torso", -22f, -6f, -6f, 44f, 40f, 40f);
        // rear spans z -34 to -6 and the torso starts at z -6, so rear's front face would lie
        // exactly on the torso's back face and is hidden.
        rear = chest.cube("rear", -21f, -4f, -34f, 42f, 30f, 28f).hide(Face.FRONT);
        // the back hump — seven tapering tiers
        hump = mound(chest, "hump", -21f, 34f, -6f, 42f, 38f,
                new float[]{4, 4, 3, 3, 2, 2, 2},
                new int[]{0, 1, 2, 4, 6, 9, 12}, new int[]{0, 2, 4, 7, 10, 13, 16},
                new int[]{0, 1, 2, 4, 6, 9, 13});
        // The torso top is at y -6 + 40 = 34, where the hump begins. mound hides the bottom only
        // of tiers after the first, so the base tier's bottom is hidden here.
        hump[0].hide(Face.BOTTOM);
        rump = mound(chest, "rump", -20f, 26f, -33f, 40f, 28f,
                new float[]{3, 3, 2, 2, 1}, new int[]{0, 1, 3, 5, 8},
                new int[]{0, 2, 5, 9, 14}, new int[]{0, 0, 0, 0, 1});
        // The rump starts on the rear's top (y -4 + 30 = 26) and spans z -33 to -5. Its front face
        // would therefore sit inside the torso, which begins at z -6.
        rump[0].hide(Face.BOTTOM, Face.FRONT);
        // wool hems, detail parts
        skirtR = chest.child("skirtR", -22f, 26f, 0f).detail(0.5f);
        // The pivot sits on the torso's right flank (x -22) at y 26; the hem hangs 44 units down
        // from it and covers z -32 to 32. The face lying against the body and the top and bottom
        // edges are hidden.
        skirt = skirtR.cube("skirt", -2f, -44f, -32f, 2f, 44f, 64f).hide(Face.TOP, Face.BOTTOM, Face.LEFT);
        skirtL = chest.child("skirtL", 22f, 26f, 0f).detail(0.5f);
        // Same origin offsets as the right-hand cube, so the two skirts line up on the flanks at x
        // -22 and x 22.
        skirtL.mirror(skirt, 0f, -44f, -32f);
        capeR = chest.child("capeR", -23f, 36f, 13f).detail(0.5f);
        cape = capeR.cube("cape", -3f, -27f, -18f, 3f, 27f, 36f).hide(Face.TOP, Face.BOTTOM, Face.LEFT);
        capeL = chest.child("capeL", 23f, 36f, 13f).detail(0.5f);
        capeL.mirror(cape, 0f, -27f, -18f);
        bib = chest.child("bib", 0f, 22f, 34f).detail(0.5f);
        // The pivot z of 34 is the torso's front face (-6 + 40), so the bib hangs flat against the
        // chest.
        bibC = bib.cube("bib", -16f, -32f, 0f, 32f, 32f, 3f).hide(Face.BACK, Face.TOP);
        rearSk = chest.child("rearSk", 0f, 28f, -34f).detail(0.5f);
        // z -34 is the rear section's back face, so this hem hangs against the rump.
        rearC = rearSk.cube("rearSk", -20f, -34f, -3f, 40f, 34f, 3f).hide(Face.FRONT, Face.TOP);
        // three-segment tail ending in a tuft
        tail[0] = body.child("tail1", 0f, 18f, -37f).rot(12f, 0f, 0f);
        tail1 = tail[0].cube("tail1", -2f, -7f, -2f, 4f, 7f, 4f).hide(Face.TOP);
        tail[1] = tail[0].child("tail2", 0f, -7f, 0f).rot(4f, 0f, 0f);
        tail2 = tail[1].cube("tail2", -1.5f, -6f, -1.5f, 3f, 6f, 3f).hide(Face.TOP);
        tail[2] = tail[1].child("tail3", 0f, -6f, 0f).rot(2f, 0f, 0f);
        // Wider than tail2 (6 against 3), so its top stays visible and keeps all of its faces.
        tuft = tail[2].cube("tuft", -3f, -7f, -3f, 6f, 7f, 6f);
    }

    /** Stacks tiers of height h upward, each inset by insets on x and by
     *  zBack/zFront on z; every tier above the first hides its bottom face. */
    static Cube[] mound(Part part, String name, float x, float y, float z,
                        float w, float d, float[] h,
                        int[] insets, int[] zBack, int[] zFront) {
        // Tiers stack upward from y and share the same x/z base box, each shrunk by its inset
        // values. Tier 3 of the hump, for example, gets insets 4, zBack 7 and zFront 4, which
        // gives x = -17, width 34, z = 1, depth 27 and y = 34+4+4+3 = 45. All four arrays must be
        // at least h.length long, and each tier keeps a positive size only while 2*insets[i] < w
        // and zBack[i]+zFront[i] < d.
        Cube[] out = new Cube[h.length];
        float yy = y;
        for (int i = 0; i < h.length; i++) {
            out[i] = part.cube(name + i, x + insets[i], yy, z + zBack[i], w - 2 * insets[i], h[i],
                    d - zBack[i] - zFront[i]);
            if (i > 0) out[i].hide(Face.BOTTOM);
            yy += h[i];
        }
        return out;
    }

    private void defineHead() {
        // z 34 is the torso front, so the neck grows out of the chest; its back face meets the
        // body and is hidden.
        neck = body.child("neck", 0f, 26f, 34f);
        neckC = neck.cube("neck", -14f, -18f, -4f, 28f, 26f, 12f).hide(Face.BACK);
        gear(neck, 14f, -6f, -4f, 8f, 2, false);
        scarf(neck, 14f, -4f, -4f, 8f);
        head = neck.child("head", 0f, 2f, 8f).rot(18f, 0f, 0f);
        // Skull spans y -16 to 8 and z -4 to 18; the crown, fringe, jaw and eye stamps below are
        // placed against these bounds.
        skull = head.cube("skull", -14f, -16f, -4f, 28f, 24f, 22f);
        // head dome — five tiers crowning the skull
        crown = mound(head, "crown", -13f, 8f, -3f, 26f, 20f,
                new float[]{5, 4, 4, 3, 3},
                new int[]{0, 1, 3, 5, 8}, new int[]{0, 1, 2, 3, 5},
                new int[]{0, 2, 4, 7, 10});
        // The crown starts at y 8, the top of the skull; as with the hump, mound leaves the base
        // tier's bottom for the caller to hide.
        crown[0].hide(Face.BOTTOM);
        // hair fringe on the front of the head
        fringeP = head.child("fringe", 0f, 0f, 0f).detail(0.5f);
        // z 18 is the skull's front face, so this 1-unit-thick strip lies on the forehead with
        // only its front and edges showing.
        fringe = fringeP.cube("fringe", -12f, 4f, 18f, 24f, 7f, 1f).hide(Face.BACK, Face.BOTTOM);
        jaw = head.child("jaw", 0f, -16f, 12f);
        lip = jaw.cube("lip", -5f, -4f, 0f, 10f, 4f, 6f);
        eyeR = eye(head, "eyeR", -11f, 3f, 2f, 2f, 18f, -10f, 2f, -1, 0);
        eyeL = eye(head, "eyeL", 9f, 3f, 2f, 2f, 18f, 9f, 2f, 0, 1);
        // small ears
        earR = new Part[]{head.child("earR", -14f, 2f, 5f).rot(0f, -10f, 6f)};
        earL = new Part[]{head.child("earL", 14f, 2f, 5f).rot(0f, 10f, -6f)};
        // The ear pivot sits at the skull edge (x -14). The hidden face is the one at the cube's
        // +x side, which rests against the head.
        earC = earR[0].cube("ear", -2f, -6f, -4f, 2f, 9f, 8f).hide(Face.LEFT);
        earL[0].mirror(earC, 0f, -6f, -4f);
    }

    private void defineTrunkTusks() {
        // trunk: 8 tapering segments chained from the head
        int[] w = {14, 12, 11, 10, 9, 8, 7, 6}, d = {10, 10, 9, 8, 8, 7, 6, 6};
        float[] rx = {-4f, 4f, 3f, 3f, 2f, -8f, -16f, -26f};
        Part parent = head;
        // The first segment pivots under the head front at (0, -2, 13). Each later one pivots 7
        // units down, the height of every trunk cube, so the 14-to-6 tapering segments chain end
        // to end. The rx values bend the lower segments progressively harder, from -8 to -26.
        for (int i = 0; i < 8; i++) {
            trunk[i] = parent.child("trunk" + (i + 1), 0f,
                    i == 0 ? -2f : -7f, i == 0 ? 13f : 0f).rot(rx[i], 0f, 0f);
            trunkC[i] = trunk[i].cube("trunk" + (i + 1), -w[i] / 2f, -7f, -d[i] / 2f,
                    w[i], 7f, d[i]).hide(Face.TOP);
            parent = trunk[i];
        }
        // tusks: six chained segments per side, the left mirroring the right
        int[] tw = {7, 7, 6, 6, 5, 4}, tl = {14, 14, 13, 12, 10, 8};
        float[] tx = {62f, -24f, -28f, -30f, -30f, -26f}, ty = {-30f, -12f, 0f, 14f, 20f, 20f};
        Part pr = head, pl = head;
        for (int i = 0; i < 6; i++) {
            // The first segment starts 12 units forward from the head. Later ones start one unit
            // short of the previous segment's length: for example, segment 1 starts at z 14 - 1 =
            // 13, so consecutive pieces overlap by one unit.
            float z0 = i == 0 ? 12 : tl[i - 1] - 1;
            tuskR[i] = pr.child("tuskR" + i, i == 0 ? -9f : 0f,
                    i == 0 ? -12f : 0f, z0).rot(tx[i], ty[i], 0f);
            tuskL[i] = pl.child("tuskL" + i, i == 0 ? 9f : 0f,
                    i == 0 ? -12f : 0f, z0).rot(tx[i], -ty[i], 0f);
            tuskC[i] = tuskR[i].cube("tusk" + i, -tw[i] / 2f, -tw[i] / 2f, 0f,
                    tw[i], tw[i], tl[i]);
            // The back face of each later segment falls inside the overlap with its parent, so it
            // is hidden.
            if (i > 0) tuskC[i].hide(Face.BACK);
            tuskL[i].mirror(tuskC[i], -tw[i] / 2f, -tw[i] / 2f, 0f);
            pr = tuskR[i]; pl = tuskL[i];
        }
    }

    /**
     * Legs sit at x ±12, with the front pair at z 22 and the back pair at z -22. The lower segment
     * pivots 2 units above the bottom of the upper cube, which is 24 tall (26 for the thigh), so
     * the joint overlaps. The cuff is 18 wide around a 16-wide upper, so it stands 1 unit proud on
     * every side.
     */
    private void defineLegs() {
        // four legs: wool upper with a cuff, dark lower segment, padded foot;
        // left legs mirror the right ones
        legFR = body.child("legFR", -12f, -6f, 22f);
        upper = legFR.cube("upper", -8f, -22f, -8f, 16f, 24f, 16f).hide(Face.TOP);
        cuff = legFR.child("cuffFR", 0f, 0f, 0f).detail(0.5f)
                .cube("cuff", -9f, -23f, -9f, 18f, 13f, 18f).hide(Face.TOP, Face.BOTTOM);
        lowFR = legFR.child("lowFR", 0f, -22f, 0f);
        lower = lowFR.cube("lower", -7f, -16f, -7f, 14f, 16f, 14f).hide(Face.TOP, Face.BOTTOM);
        pawFR = lowFR.child("pawFR", 0f, -16f, 0f);
        paw = pawFR.cube("paw", -8f, -6f, -8f, 16f, 6f, 16f);
        legFL = body.child("legFL", 12f, -6f, 22f);
        legFL.mirror(upper, -8f, -22f, -8f);
        legFL.child("cuffFL", 0f, 0f, 0f).detail(0.5f).mirror(cuff, -9f, -23f, -9f);
        lowFL = legFL.child("lowFL", 0f, -22f, 0f);
        lowFL.mirror(lower, -7f, -16f, -7f);
        pawFL = lowFL.child("pawFL", 0f, -16f, 0f);
        pawFL.mirror(paw, -8f, -6f, -8f);
        legBR = body.child("legBR", -12f, -4f, -22f);
        thigh = legBR.cube("thigh", -8f, -24f, -8f, 16f, 26f, 16f).hide(Face.TOP);
        cuffB = legBR.child("cuffBR", 0f, 0f, 0f).detail(0.5f)
                .cube("cuffB", -9f, -25f, -9f, 18f, 13f, 18f).hide(Face.TOP, Face.BOTTOM);
        lowBR = legBR.child("lowBR", 0f, -24f, 0f);
        hock = lowBR.cube("hock", -7f, -16f, -7f, 14f, 16f, 14f).hide(Face.TOP, Face.BOTTOM);
        pawBR = lowBR.child("pawBR", 0f, -16f, 0f);
        pawB = pawBR.cube("pawB", -8f, -6f, -8f, 16f, 6f, 16f);
        legBL = body.child("legBL", 12f, -4f, -22f);
        legBL.mirror(thigh, -8f, -24f, -8f);
        legBL.child("cuffBL", 0f, 0f, 0f).detail(0.5f).mirror(cuffB, -9f, -25f, -9f);
        lowBL = legBL.child("lowBL", 0f, -24f, 0f);
        lowBL.mirror(hock, -7f, -16f, -7f);
        pawBL = lowBL.child("pawBL", 0f, -16f, 0f);
        pawBL.mirror(pawB, -8f, -6f, -8f);
    }

    @Override
    protected void paintCoat(Painter p, PixelPainter x, String companionId) {
        // All four painters share the single Coat chosen here, so id lookup and palette fallback
        // happen only once per paint.
        Coat c = coat(companionId, p.look.palette());
        paintBody(p, x, c);
        paintHead(p, x, c);
        paintTrunkTusks(p, x, c);
        paintLegs(p, x, c);
    }

    private void paintBody(Painter p, PixelPainter x, Coat c) {
        Mat w = c.wool, dk = c.dark;
        boolean aur = c.special == AURORA;
        // the barrel — darker underneath; Aurore adds lights on top and flanks
        p.fill(torso, t -> {
            if (t.face == Face.BOTTOM) return x.c(dk, t);
            if (aur && t.face == Face.TOP) return aurora(x, c, t, 0);
            if (aur && t.side() && t.face != Face.FRONT && t.j < 12) return curtain(x, c, t, 0, 0);
            return x.c(w, t);
        });
        p.fill(rear, t -> {
            if (t.face == Face.BOTTOM) return x.c(dk, t);
            if (aur && t.face == Face.TOP) return aurora(x, c, t, 0);
            return x.c(w, t);
        });
        // hump + rump mounds — dome-shaded
        for (Cube[] dm : new Cube[][]{hump, rump}) {
            // dm is captured per mound, and the identity test against hump gives only the hump
            // flanks the hanging curtains. The aurora call passes -1 as the shift for wool texels
            // that fall away from the strands.
            for (Cube k : dm) {
                p.fill(k, t -> {
                    if (aur && t.face == Face.TOP) return aurora(x, c, t, -1);
                    if (aur && t.side() && dm == hump) return curtain(x, c, t, 0, x.dome(w, t, dm));
                    return x.dome(w, t, dm);
                });
            }
        }
        // wool hems: jagged edges, locks and hem shading
        p.fill(skirt, t -> { x.jag(t, 4); return x.c(w, t, lock(t) + hem(t, 8)); });
        // Each hem calls jag first, then colours with the lock offset plus hem shading; the tips
        // counts (8, 6, 7, 7) roughly follow each hem's height.
        p.fill(cape, t -> { x.jag(t, 3); return x.c(w, t, lock(t) + hem(t, 6)); });
        p.fill(bibC, t -> { x.jag(t, 4); return x.c(w, t, lock(t) + hem(t, 7)); });
        p.fill(rearC, t -> { x.jag(t, 3); return x.c(w, t, lock(t) + hem(t, 7)); });
        // neck, darker on front and bottom
        p.fill(neckC, t -> x.c(w, t, t.face == Face.FRONT || t.face == Face.BOTTOM ? -1 : 0));
        // tail + tuft
        p.fill(tail1, t -> x.c(w, t));
        p.fill(tail2, t -> x.c(w, t, -1));
        p.fill(tuft, t -> { x.jag(t, 2); return x.c(dk, t, 1); });
    }

    private void paintHead(Painter p, PixelPainter x, Coat c) {
        Mat w = c.wool, dk = c.dark;
        p.fill(skull, t -> {
            if (t.face == Face.BOTTOM) return x.c(dk, t);
            return x.c(w, t);
        });
        for (Cube k : crown) p.fill(k, t -> x.dome(w, t, crown));
        p.fill(fringe, t -> { x.jag(t, 3); return x.c(w, t, t.j < 3 ? 0 : 1); });
        p.fill(lip, t -> x.c(c.skin, t, t.face == Face.FRONT ? -1 : 0));
        p.fill(earC, t -> {
            if (t.face == Face.RIGHT && t.i > 4 && t.i < 9 && t.j > 2 && t.j < 10) return x.c(dk, t);
            return x.c(w, t);
        });
        // eyes: dark rim around iris and highlight
        for (VanillaSpecies.Eye e : new VanillaSpecies.Eye[]{eyeR, eyeL}) {
            // Darkens only the last row of the upper lid's front face (j = ceil(fh) - 1), drawing
            // the rim line above the eye.
            p.fill(e.upperCube, t -> t.face == Face.FRONT && t.j == (int) Math.ceil(t.fh) - 1
                    ? dk.tone(0) : x.c(w, t));
            p.fill(e.lowerCube, t -> x.c(w, t));
            p.fill(e.pupilCube, t -> Col.shade(c.iris, 0.4f));
        }
        // Shared character palette for both eye stamps: s and D are dark underfur tones, G is the
        // fixed highlight, E is the iris and e is the iris shaded to 0.7.
        Map<Character, Integer> ey = PixelPainter.pal('s', dk.tone(1), 'D', dk.tone(0),
                'G', 0xF2EEE6, 'E', c.iris, 'e', Col.shade(c.iris, 0.7f));
        // The skull front is 28 texels wide and each pattern is 4 wide, so columns 2 and 22 leave
        // a 2-texel margin on each side. The second pattern swaps the highlight position to mirror
        // the first.
        x.stamp(skull, Face.FRONT, 2, 4, new String[]{
                "sDDs", "sGEs", "sEes", ".ss."}, ey);
        x.stamp(skull, Face.FRONT, 22, 4, new String[]{
                "sDDs", "sEGs", "seEs", ".ss."}, ey);
    }

    private void paintTrunkTusks(Painter p, PixelPainter x, Coat c) {
        Mat w = c.wool, sk = c.skin;
        // trunk: wool at the root, skin further down, a skin pad under the tip
        for (int i = 0; i < 8; i++) {
            int k = i;
            p.fill(trunkC[i], t -> {
                if (k < 3) return x.c(w, t, t.face == Face.BACK ? -1 : 0);
                if (k == 7 && t.face == Face.BOTTOM) return sk.tone(0);
                // rings + occasional hair tufts along the skin
                int ring = t.side() && t.face != Face.BACK && (t.j + k) % 3 == 0 ? -1 : 0;
                if (k < 5 && t.side() && SkinNoise.hash(t.i, t.j, 122 + k) % 5 == 0) return x.c(w, t, -1);
                return x.flat(sk, t, ring + (t.face == Face.BACK ? -1 : 0), 2.5f);
            });
        }
        // trunkC[7] is 6 texels wide, so this 5-wide pattern fits on its underside starting at
        // column 0, row 1.
        x.stamp(trunkC[7], Face.BOTTOM, 0, 1, new String[]{
                ".n.n.", ".n.n."}, PixelPainter.pal('n', 0x0C0808));
        // tusks: banded, lighter toward the tips; the frost coat adds glowing veins
        boolean ice = c.special == FROST;
        for (int i = 0; i < 6; i++) {
            int k = i;
            p.fill(tuskC[i], t -> {
                int band = t.side() && (t.j + k * 3) % 5 == 0 ? -1 : 0;
                // On the frost coat, only the glow fields change for vein texels (every fourth
                // diagonal on side faces); the colour returned is the same as in the plain branch.
                if (ice) {
                    boolean vein = t.side() && (t.i + t.j + k) % 4 == 0;
                    if (vein) { t.glow = c.glow; t.glowA = 0.7f; }
                    return x.flat(c.tusk, t, (k >= 3 ? 1 : 0) + band, 1.5f);
                }
                // Segments 3 to 5 are painted one tone higher; bands fall on every fifth row,
                // shifted by 3 rows per segment.
                return x.flat(c.tusk, t, (k >= 3 ? 1 : 0) + band, 1.5f);
            });
        }
    }

    private void paintLegs(Painter p, PixelPainter x, Coat c) {
        Mat w = c.wool, dk = c.dark, sk = c.skin;
        p.fill(upper, t -> x.c(w, t));
        p.fill(thigh, t -> x.c(w, t));
        // jagged wool cuffs
        p.fill(cuff, t -> { x.jag(t, 3); return x.c(w, t, lock(t)); });
        p.fill(cuffB, t -> { x.jag(t, 3); return x.c(w, t, lock(t)); });
        p.fill(lower, t -> x.c(dk, t, 1));
        p.fill(hock, t -> x.c(dk, t, 1));
        // Both paw cubes get the same treatment. The stamp is 16 texels wide, matching the 16-wide
        // paw front, so the nails span it fully in rows 3 and 4 of the 6-row face.
        for (Cube f : new Cube[]{paw, pawB}) {
            p.fill(f, t -> {
                if (t.face == Face.BOTTOM) return sk.tone(0);   // foot pad
                if (t.face == Face.TOP) return x.c(dk, t);
                return t.j < 2 ? x.c(dk, t, 1) : x.flat(sk, t, -1, 2.5f);
            });
            Map<Character, Integer> nails = PixelPainter.pal('n', c.tusk.tone(3),
                    'N', c.tusk.tone(4), 'd', c.tusk.tone(1));
            x.stamp(f, Face.FRONT, 0, 3, new String[]{
                    ".NNn.NNn.NNn.Nn.",
                    ".nnd.nnd.nnd.nd."}, nails);
        }
    }

    /** Wool locks — hash-broken darker columns in the fur. */
    private static int lock(Texel t) {
        // The hash uses only the column pair (i >> 1) and fixed other inputs, so a given pair of
        // columns is darkened over its whole height, which reads as vertical locks.
        return SkinNoise.hash(t.i >> 1, 5, 929) % 7 == 0 ? -1 : 0;
    }

    /** Hem shading on side faces: darker first rows, shifted last tips rows. */
    private static int hem(Texel t, int tips) {
        // Top and bottom faces get no hem shading.
        if (!t.side()) return 0;
        // The 0.001 guard stops a height that floats just above an integer from gaining an extra
        // row. For fh 44 and tips 8, rows is 44: rows 0 to 2 darken and rows 36 to 43 brighten.
        int rows = (int) Math.ceil(t.fh - 0.001f);
        if (t.j < 3) return -1;
        return t.j >= rows - tips ? 1 : 0;
    }

    /** Aurore's dorsal lights: three wavy glowing strands along the back. */
    private static int aurora(PixelPainter x, Coat c, Texel t, int shift) {
        // The three strands are centred at x -11, 0 and 11, and each sways up to 4.5 units along
        // z. Within 1.5 of a centre the texel glows, with a core under 0.6 using the tip colour at
        // alpha 0.95. Between 1.5 and 2.5 it gets one tone of darker wool. Every 18 units of z, a
        // strand alternates between AUR[k] and AUR[k+1]; for example, k = 2 at z 20 uses AUR[3].
        for (int k = 0; k < 3; k++) {
            float xc = (k - 1) * 11f + (float) Math.sin(t.z * 0.09f + k * 2.1f) * 4.5f;
            float dx = Math.abs(t.x - xc);
            if (dx < 1.5f) {
                int[] b = AUR[(k + Math.floorMod((int) Math.floor(t.z / 18f), 2)) % 4];
                t.glow = b[2]; t.glowA = dx < 0.6f ? 0.95f : 0.6f;
                return dx < 0.6f ? b[2] : b[1];
            }
            if (dx < 2.5f) return woolTone(c, x, t);
        }
        return x.c(c.wool, t, shift);
    }

    /** Glowing strands of hash-chosen length hanging down the flanks. */
    private static int curtain(PixelPainter x, Coat c, Texel t, int row0, int base) {
        // Left and right faces index columns by z and other faces by x, so strands run along the
        // body's length on the flanks.
        int col = (int) Math.floor(t.face == Face.LEFT || t.face == Face.RIGHT
                ? t.z : t.x);
        // Each pair of columns shares one hash. It gives a strand length of 3 to 9 rows, and a
        // strand is drawn only on even columns whose hash is divisible by 3.
        int h = SkinNoise.hash(col >> 1, 9, 2574);
        int len = 3 + (h >>> 3) % 7;
        int row = row0 + (t.face == Face.TOP ? 0 : t.j);
        if ((col & 1) == 0 && h % 3 == 0 && row < len) {
            // The band changes every 9 columns. floorMod keeps negative columns in range: column
            // -5 gives floorDiv -1 and so band 3.
            int[] b = AUR[Math.floorMod(Math.floorDiv(col, 9), 4)];
            t.glow = b[2]; t.glowA = row < len - 2 ? 0.85f : 0.5f;
            // tip colour along the strand, mid colour at its last two rows
            return row < len - 2 ? b[2] : b[1];
        }
        // A base of 0 means no base colour was passed, and plain wool is used instead.
        return base != 0 ? base : x.c(c.wool, t);
    }

    /** One tone darker than the plain wool. */
    private static int woolTone(Coat c, PixelPainter x, Texel t) {
        // Clamped at tone 0, so the darkest wool texel stays the same instead of indexing below
        // the ramp.
        return c.wool.tone(Math.max(0, x.index(c.wool, t, 0) - 1));
    }

    /** Firefly colour of the named coat; 0 for unknown ids. */
    @Override public int fireflyColor(String companionId) {
        // Only AURORE has a non-zero firefly colour; unknown ids, palette-derived coats and null
        // all give 0.
        Coat c = companionId == null ? null : COATS.get(companionId);
        return c == null ? 0 : c.fireflies;
    }

    @Override
    protected float extras(Pose p, AnimState s, Mix m, float jaw) {
        // trunkLayer raises jaw for happiness, and actionsLayer receives that raised value and
        // adds its own opening on top. woolLayer does not touch the jaw.
        jaw += trunkLayer(p, s, m);
        woolLayer(p, s, m);
        return actionsLayer(p, s, m, jaw);
    }

    /** Trunk motion: idle ripple, walk swing, occasional curl, happy lift and
     *  sleep droop. Returns the extra jaw opening for happiness. */
    private float trunkLayer(Pose p, AnimState s, Mix m) {
        // spring[0] sways the root segments, spring[1] sways the tip segments, spring[2] bobs and
        // spring[3] surges the chain; a is 0 when fully asleep, which mutes idle motion.
        float t = s.time, a = 1f - m.sleep, bob = s.spring[2],
                surge = s.spring[3], sway = s.spring[0], tip = s.spring[1];
        float ph = s.walkPhase;
        // The random curl only runs in detail mode, and is cut by 60% at a full walk.
        float curl = s.detail ? Rigs.pulse(t, s.seed, 61, 230f, 70f) * a * (1f - m.walk * 0.6f) : 0f;
        for (int i = 0; i < 8; i++) {
            // k grows from 0.5 at the root to 0.5 + 7 × 0.15 = 1.55 at the tip.
            float k = 0.5f + i * 0.15f;     // the free tip moves most
            float idle = Rigs.sin(t * 0.08f - i * 0.5f) * 0.045f * k * a;
            float step = Rigs.sin(ph - i * 0.45f) * 0.07f * m.walk;
            // The bob term grows with the segment index, and the curl term works out to -0.03 ×
            // curl × i, so the tip (i = 7) bends by 0.21 × curl.
            p.rotX(trunk[i], idle + step + bob * 0.05f * i + surge * 0.1f
                    - curl * 0.12f * i / 8f * 2f);
            p.rotZ(trunk[i], Rigs.sin(t * 0.06f - i * 0.5f) * 0.04f * k * a
                    - (i < 4 ? sway * 0.18f : tip * 0.18f));
        }
        float h = m.happy;
        if (h > 0.001f) {
            trunkUp(p, 0.7f * h, 0f);   // trunk raised, tip waving
            // Only the last three segments wave, so the raised trunk keeps a steady base.
            for (int i = 5; i < 8; i++) p.rotZ(trunk[i], Rigs.sin(t * 0.5f - i * 0.6f) * 0.12f * h);
        }
        if (m.sleep > 0.001f) {
            p.rotX(trunk[0], rad(-40f) * m.sleep);
            for (int i = 1; i < 8; i++) p.rotX(trunk[i], rad(i < 5 ? -8f : -18f) * m.sleep);
        }
        // At full happiness the jaw opens a further 0.15.
        return 0.15f * h;
    }

    /** Wool hem, ear and tail motion. */
    private void woolLayer(Pose p, AnimState s, Mix m) {
        float t = s.time, a = 1f - m.sleep, ph = s.walkPhase, sway = s.spring[0],
                bob = s.spring[2], surge = s.spring[3];
        float lag = Rigs.sin(ph - 0.9f) * m.walk;
        float breeze = Rigs.sin(t * 0.045f) * 0.02f * a;
        // Clamped to the range -0.12 to 0.2; a bob of 1 gives -0.25, which clamps to -0.12. It is
        // applied with opposite signs to the two skirts, so they splay apart and close together
        // symmetrically.
        float flap = Rigs.clamp(-bob * 0.25f, -0.12f, 0.2f);
        p.rotZ(skirtR, -0.05f * lag - sway * 0.12f - flap + breeze)
         .rotZ(skirtL, -0.05f * lag - sway * 0.12f + flap + breeze);
        p.rotX(skirtR, surge * 0.12f + 0.05f * m.walk)
         .rotX(skirtL, surge * 0.12f + 0.05f * m.walk);
        // the cape trails the stride with a lagged secondary swing
        p.rotZ(capeR, -0.04f * Rigs.sin(ph - 1.3f) * m.walk - sway * 0.08f - flap * 0.6f)
         .rotZ(capeL, -0.04f * Rigs.sin(ph - 1.3f) * m.walk - sway * 0.08f + flap * 0.6f);
        // the bib swings twice per stride; the rear skirt trails
        p.rotX(bib, -0.10f * m.walk - surge * 0.2f + Rigs.sin(ph * 2f - 1.2f) * 0.05f * m.walk + bob * 0.15f + breeze);
        p.rotX(rearSk, 0.08f * m.walk + surge * 0.12f - bob * 0.1f);
        // sitting or sleeping tucks the bib and rear skirt; sleep spreads the side skirts
        float low = Math.max(m.sit, m.sleep);
        p.rotZ(skirtR, -0.35f * m.sleep).rotZ(skirtL, 0.35f * m.sleep)
         .rotX(bib, -0.6f * low).rotX(rearSk, 0.5f * low);
        // ears: occasional fanning, stronger when happy
        float gate = s.detail ? Rigs.pulse(t, s.seed, 63, 160f, 40f) : 0f;
        // The pulse gate only fires in detail mode; multiplying by a stops all fanning once fully
        // asleep.
        float fan = Rigs.sin(t * 0.5f) * (0.18f * gate + 0.25f * m.happy) * a;
        p.rotY(earR[0], fan).rotY(earL[0], -fan);
        // tail: slow idle sway, happy wag, follows body sway and bob
        for (int i = 0; i < 3; i++) {
            // Each tail segment lags the one before it by 0.7 in phase, so the sway travels down
            // to the tuft.
            p.rotZ(tail[i], Rigs.sin(t * 0.10f - i * 0.7f) * 0.10f * a
                    + Rigs.sin(t * 0.42f - i * 0.7f) * 0.25f * m.happy - sway * 0.3f);
            p.rotX(tail[i], bob * 0.1f);
        }
    }

    /** Raises the trunk: the root segments bend up, the tip segments curl
     *  forward; tipBack reduces the tip curl. */
    private void trunkUp(Pose p, float a, float tipBack) {
        // With tipBack 0, segments 4 to 7 get -0.2, 0.1, 0.3 and 0.4 times a. With tipBack 0.4, as
        // action 21 passes, they get -0.32, -0.06, 0.1 and 0.2, so the tip curls less.
        p.rotX(trunk[0], -0.75f * a).rotX(trunk[1], -0.4f * a)
         .rotX(trunk[2], -0.35f * a).rotX(trunk[3], -0.3f * a);
        p.rotX(trunk[4], (-0.2f - 0.3f * tipBack) * a)
         .rotX(trunk[5], (0.1f - 0.4f * tipBack) * a);
        p.rotX(trunk[6], (0.3f - 0.5f * tipBack) * a)
         .rotX(trunk[7], (0.4f - 0.5f * tipBack) * a);
    }

    private float actionsLayer(Pose p, AnimState s, Mix m, float jaw) {
        // Outside detail mode no action motion is added, and the jaw passes through unchanged.
        if (!s.detail) return jaw;
        float t = s.time;
        int cur = s.current();
        // Every action amplitude is scaled by the stand weight, so these motions fade out as the
        // companion leaves the standing blend.
        float w = m.stand;
        if (cur == 21) {
            // trunk up, head tipped back, ears spread
            float a = s.play(cur) * w;
            p.rotX(neck, -0.15f * a).rotX(head, -0.25f * a);
            trunkUp(p, 0.35f * a, 0.4f);
            for (int i = 4; i < 8; i++) p.rotZ(trunk[i], Rigs.sin(t * 1.2f - i) * 0.06f * a);
            p.rotY(earR[0], 0.4f * a).rotY(earL[0], -0.4f * a);
            jaw += 0.45f * a;
        } else if (cur == 26 || cur == 18) {
            // full trunk raise; action 26 also rears up on the hind legs
            float u = s.actionT;
            boolean sig = cur == 26;
            // For action 26 the envelope follows actionT: it eases up over the first 0.35, holds
            // at 1 until 0.7, then falls over 0.08 until 0.78. For example, u = 0.175 gives
            // ease(0.5). Action 18 uses play instead.
            float up = sig ? (u < 0.35f ? Rigs.ease(u / 0.35f)
                    : u < 0.7f ? 1f : 1f - Rigs.ease(Math.min(1f, (u - 0.7f) / 0.08f)))
                    : s.play(cur);
            float toot = up * w;
            if (sig) {
                // rear up on the hind legs
                float th = 0.24f * toot;
                // Pitches the body back and lifts it 6 units while shifting it 2 back; the hind
                // legs counter-rotate by the same angle so they stay planted.
                p.rotX(body, -th).move(body, 0, 6f * toot, -2f * toot);
                p.rotX(legBL, th).rotX(legBR, th);
                p.rotX(legFL, -0.55f * toot).rotX(legFR, -0.4f * toot)
                        .rotX(lowFL, 0.5f * toot).rotX(lowFR, 0.4f * toot);
                // decaying shake after landing
                float k = u > 0.78f ? (u - 0.78f) / 0.22f : -1f;
                if (k >= 0f) {
                    // Three full sine cycles across k, with amplitude falling linearly to 0 at the
                    // end of the action.
                    float sh = Rigs.sin(k * 6.2831855f * 3f) * (1f - k) * w;
                    p.rotZ(body, sh * 0.03f).rotZ(skirtR, sh * 0.2f).rotZ(skirtL, sh * 0.2f)
                            .rotX(bib, -sh * 0.25f);
                }
            }
            p.rotX(neck, -0.2f * toot).rotX(head, -0.3f * toot);
            trunkUp(p, toot, 0.15f);
            for (int i = 4; i < 8; i++) p.rotZ(trunk[i], Rigs.sin(t * 1.4f - i) * 0.07f * toot);
            p.rotY(earR[0], 0.5f * toot).rotY(earL[0], -0.5f * toot);
            jaw += 0.6f * toot;
        } else if (cur == 13 || cur == 3
                || cur == 19) {
            float a = s.play(cur) * w;
            // Only the positive half of the sine is kept, so u rests at 0 for half of each cycle.
            float u = Math.max(0f, Rigs.sin(t * 0.8f));   // action 13: a pulse every beat
            // trunk curls inward; action 13 pulses it, the others ripple it
            p.rotX(trunk[0], 0.15f * a);
            for (int i = 1; i < 8; i++)
                p.rotX(trunk[i], (0.08f + (cur == 13 ? 0.25f * u
                        : Rigs.sin(t * 1.4f - i) * 0.08f)) * a);
            // The jaw opens most when the pulse u is at rest, and closes as the trunk pulses.
            if (cur == 13) jaw += 0.2f * (1f - u) * a;
        }
        return jaw;
    }

    @Override
    protected void portraitTune(VanillaSpecies.Portrait p) {
        p.yaw = 32f; p.zoom = 1.05f;
    }

    /**
     * Fixed size values for the companion, independent of the chosen coat.
     */
    @Override public float height() { return 110f; }
    @Override public float radius() { return 34f; }
}

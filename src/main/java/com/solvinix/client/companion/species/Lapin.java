/*
 * Builds, paints and poses a rabbit companion. define assembles the part tree: body, legs, tail,
 * neck, head, eye frames and two three-segment ears. It stores the parts and cubes in fields, so
 * it must run before paintCoat and animate, which both read them. paintCoat takes a Coat, either
 * named by companion id or derived from the look's palette, and colors each stored cube texel by
 * texel, adding crescent, nacre and glowing tips for crater coats. animate runs every frame and
 * stacks base motion, sit and sleep layers, then the current action, onto the same parts.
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
 * Un lapin low-poly : joues bouffantes, queue en boule, oreilles en trois
 * segments, nez qui frétille. Trois robes nommées : <b>blanc</b>, <b>brun</b>
 * et <b>lune</b>, cette dernière avec cratères et pointes d'oreilles luisantes.
 */
public final class Lapin extends VanillaSpecies {

    /** Robe d'un lapin. {@code craters} sème des cratères de nacre. */
    public record Coat(Mat fur, Mat back, Mat belly, Mat inner, Mat rim,
                       int iris, int pupil, boolean craters, boolean glowTips,
                       int fireflies) {}

    /**
     * Each Mat.fur gets five colors running from dark to light. Then come iris and pupil colors,
     * the craters and glowTips flags, and a firefly color of 0, which fireflyColor returns
     * unchanged.
     */
    public static final Coat BLANC = new Coat(
            Mat.fur("bunWhite",       0x8E95A3, 0xB4BAC4, 0xD3D7DE, 0xECEEF2, 0xFFFFFF),
            Mat.fur("bunWhiteBack",   0x868D9B, 0xAAB0BB, 0xCACED6, 0xE4E7EC, 0xF8F9FB),
            Mat.fur("bunWhiteBelly",  0x9AA0AC, 0xBCC1CA, 0xDADDE3, 0xF0F2F5, 0xFFFFFF),
            Mat.fur("bunPink",        0x9A5664, 0xC27482, 0xE098A4, 0xF4B6C0, 0xFFD6DC),
            Mat.fur("bunWhiteRim",    0x7A8090, 0x9CA2B0, 0xB8BDC8, 0xD0D4DC, 0xE8EAEE),
            0xB0283A, 0x3A0A10, false, false, 0);

    /**
     * BRUN is also what coat returns when the id names no coat and the palette is null or has
     * fewer than four entries.
     */
    public static final Coat BRUN = new Coat(
            Mat.fur("hare",      0x4A2E1C, 0x6E4A30, 0x8E6440, 0xA8784E, 0xC49464),
            Mat.fur("agouti",    0x34200F, 0x4E3220, 0x6A4630, 0x845A3E, 0x9E7452),
            Mat.fur("bunCream",  0x9C8A7A, 0xC2B09C, 0xDECCB6, 0xF2E6D6, 0xFFF8EC),
            Mat.fur("bunDusk",   0x8A5058, 0xAE6E72, 0xCC8E8E, 0xE2ACA8, 0xF2C8C0),
            Mat.fur("hareRim",   0x140C08, 0x22160E, 0x342216, 0x46301E, 0x5C4028),
            0x7A4626, 0x0E0806, false, false, 0);

    /**
     * The only named coat with craters and glowTips set. These turn on the thigh crescent, the
     * nacre ear stamps, checkered back blocks and glowing ear tips in paintCoat. Its last value is
     * the one non-zero firefly color.
     */
    public static final Coat LUNE = new Coat(
            Mat.fur("moonFur",  0x625684, 0x8276AA, 0xA094C8, 0xBEB2E6, 0xDCD2FA),
            Mat.fur("moonstone",0x6E6C94, 0x8E8CB4, 0xAEACD2, 0xCCCAEA, 0xEEECFF),
            Mat.fur("moonWhite",0xA29CC0, 0xC6C0DE, 0xE0DCF2, 0xF4F0FF, 0xFFFFFF),
            Mat.fur("moonPink", 0x9E6488, 0xC484AA, 0xE2A4C8, 0xF6C2DE, 0xFFDCEE),
            Mat.fur("moonPearl",0x9A9AB8, 0xC2C4DC, 0xDEE2F2, 0xF2F4FC, 0xFFFFFF),
            0x5A3EB8, 0x160C36, true, true, 0xF0ECFF);

    /**
     * Colors of the crescent stamped on the right thigh for crater coats; texels drawn in SILVER_L
     * also get a glow.
     */
    private static final int SILVER = 0xD2D6E4, SILVER_L = 0xF6F8FF;
    /**
     * The two sheen colors stamped on the ear tips and ear backs of crater coats.
     */
    private static final int NACRE_P = 0xF8E4F4, NACRE_T = 0xDCF6F4;

    /**
     * Keys are companion ids. Both coat and fireflyColor look up ids here, and any other id falls
     * through to their fallback branches.
     */
    public static final java.util.Map<String, Coat> COATS = java.util.Map.of(
            "lapin_blanc", BLANC, "lapin_brun", BRUN, "lapin_lune", LUNE);

    /** Robe d'un lapin : nommée, ou déduite des 4 couleurs de la palette. */
    public static Coat coat(String id, int[] palette) {
        // The null test is needed because maps built by Map.of throw NullPointerException when
        // asked for a null key.
        Coat c = id == null ? null : COATS.get(id);
        if (c != null) return c;
        // Entries past the fourth are ignored.
        if (palette == null || palette.length < 4) return BRUN;
        // The derived coat is built from the palette like this: palette[0] is the base fur; back
        // and rim are that color shaded by 0.84 and 0.7; belly and inner take palette[1] and
        // palette[2]; palette[3] becomes the iris. For {A,B,C,D} this gives fur A, back
        // shade(A,0.84), rim shade(A,0.7), belly B, inner C, iris D. The pupil is BRUN's, with no
        // craters, glow or fireflies.
        Mat fur = Mat.derived("fur", Mat.Kind.FUR, palette[0]);
        return new Coat(fur,
            Mat.derived("back", Mat.Kind.FUR, Col.shade(palette[0], 0.84f)),
            Mat.derived("belly", Mat.Kind.FUR, palette[1]),
            Mat.derived("inner", Mat.Kind.FUR, palette[2]),
            Mat.derived("rim", Mat.Kind.FUR, Col.shade(palette[0], 0.7f)),
            palette[3], 0x0E0806, false, false, 0);
    }

    /**
     * Passes the species key "lapin" to VanillaSpecies.
     */
    public Lapin() { super("lapin"); }

    /**
     * All null until define runs. animate and paintCoat rely on define having filled them.
     */
    private Part body, chest, neck, head, muzzleP, noseP, jaw, tail,
            legBR, legBL, footBR, footBL, legFR, legFL;
    /**
     * Each array holds one ear from base to tip. Index 0 is a child of head, and each later
     * segment is a child of the one before it, so rotating a lower segment carries the segments
     * above it.
     */
    private final Part[] earR = new Part[3], earL = new Part[3];
    /**
     * Left ear first, then right. Loops over ears apply the same rotation to both.
     */
    private final Part[][] ears = {earL, earR};
    private Eye eyeR, eyeL;
    /**
     * Only the right-side cube of each mirrored pair is kept, since the left copies are made with
     * mirror and not stored.
     */
    private Cube torso, bib, rump, neckC, skull, cheeks, muzzle, nose, jawC,
            ear1, ear2, ear3, thigh, foot, arm, paw, tailC;

    /**
     * Offsets given to child are relative to the parent part, so posing a parent moves its whole
     * subtree; for example, head sits under neck, which sits under body. Right-side cubes are
     * created first because the left parts mirror them. Left parts use the same local origin at
     * the opposite x offset.
     */
    @Override
    protected void define(CompanionModel m) {
        Part root = m.root();
        body = root.child("body", 0, 3, 0);
        chest = body.child("chest", 0, 0, 0);
        torso = chest.cube("torso", -3, -2, -3, 6, 4, 5);
        // Jabot porté par une couche de détail.
        bib = chest.child("bib", 0, 0, 0).detail(0.5f)
            .cube("bib", -2, -1.5f, 1.5f, 4, 2, 1).hide(Face.BACK);
        // The rump spans z -4 to -1, behind the torso, which spans z -3 to 2.
        rump = body.cube("rump", -2.5f, 0, -4, 5, 3, 3);
        // Pattes arrière : cuisse et planche de pied.
        legBR = body.child("legBR", -2.5f, 0.5f, -1.5f);
        thigh = legBR.cube("thigh", -1, -3, -2, 2, 4, 4).hide(Face.LEFT);
        footBR = legBR.child("footBR", 0.5f, -2.5f, -1.5f);
        foot = footBR.cube("foot", -1, -1, 0, 2, 1, 4);
        legBL = body.child("legBL", 2.5f, 0.5f, -1.5f);
        // The left leg mirrors the right at +x: legBR is at -2.5 and legBL at 2.5, while footBR is
        // at 0.5 and footBL at -0.5.
        legBL.mirror(thigh, -1, -3, -2);
        footBL = legBL.child("footBL", -0.5f, -2.5f, -1.5f);
        footBL.mirror(foot, -1, -1, 0);
        // Pattes avant.
        legFR = body.child("legFR", -1, 0, 1);
        arm = legFR.cube("arm", -0.5f, -3, -0.5f, 1, 3, 1);
        paw = legFR.cube("paw", -0.5f, -3, 0.5f, 1, 1, 1).hide(Face.BACK);
        legFL = body.child("legFL", 1, 0, 1);
        legFL.mirror(arm, -0.5f, -3, -0.5f);
        legFL.mirror(paw, -0.5f, -3, 0.5f);
        // The tail is hung at the back edge of the body (z -4) with a downward tilt; animate adds
        // wag and sit rotations on top.
        tail = body.child("tail", 0, 1.5f, -4).rot(-20, 0, 0);
        tailC = tail.cube("tail", -1, -1, -1.5f, 2, 2, 2);

        neck = body.child("neck", 0, 1.5f, 1.5f);
        neckC = neck.cube("neck", -1.5f, -1.5f, -1, 3, 3, 2);
        // Équipement et foulard autour du cou, sous la tête.
        gear(neck, 2, -1.5f, -1f, 1, 1, false);
        // Assigned before the scarf call that follows, so the value is in place when the scarf is
        // built.
        scarfStandoff = 0.5f;
        scarf(neck, 1.5f, -1f, -1f, 1);
        // Because head hangs from neck, animate's neck yaw and pitch add to the head's own.
        head = neck.child("head", 0, 0.5f, 1);
        skull = head.cube("skull", -2.5f, -1, -0.5f, 5, 4, 4);
        // Like bib, the cheek puffs sit on their own detail(0.5f) child. paintCoat's mask later
        // trims this cube's second row at both ends.
        cheeks = head.child("cheekPuffs", 0, 0, 0).detail(0.5f)
            .cube("cheeks", -3, -2, 0.5f, 6, 2, 2);

        muzzleP = head.child("muzzle", 0, -1, 3.5f);
        muzzle = muzzleP.cube("muzzle", -1.5f, 0, 0, 3, 2, 1).hide(Face.BACK);
        noseP = muzzleP.child("nose", 0, 1, 1);
        // The muzzle cube's front face is at z 1 in muzzleP space, and noseP starts at z 1. The
        // 0.02 offset places the nose's back at 1.02, just in front of that face.
        nose = noseP.cube("nose", -0.5f, 0, 0.02f, 1, 1, 0.5f).hide(Face.BACK);
        noCast.add(nose);
        jaw = head.child("jaw", 0, -1, 2.5f);
        jawC = jaw.cube("jaw", -1, -1, 0, 2, 1, 1);

        // The frames sit on the skull's side faces at x ±2.5 and are turned a quarter turn about
        // Y, so the eyes face sideways.
        Part frR = head.child("eyeFrameR", -2.5f, 0, 0).rot(0, -90, 0);
        Part frL = head.child("eyeFrameL",  2.5f, 0, 0).rot(0,  90, 0);
        eyeR = eye(frR, "eyeR",  0.5f, 2, 2, 2, -0.2f, 1.5f, 0, 0, 0);
        eyeL = eye(frL, "eyeL", -2.5f, 2, 2, 2, -0.2f, -2.5f, 0, 0, 0);
        // Pupilles masquées : l'œil est peint sur le crâne.
        eyeR.pupil.hidden();
        eyeL.pupil.hidden();

        // s is 0 for the right ear at x -1.5, tilted +8 on Z, and 1 for the left at +1.5, tilted
        // -8. The right ear must be built first because the left mirrors its cubes. Segments start
        // 2, then 1, above the previous one, matching ear1's height of 2 and ear2's height of 1,
        // so each segment begins where the one below ends.
        for (int s = 0; s < 2; s++) {
            Part[] e = s == 0 ? earR : earL;
            e[0] = head.child(s == 0 ? "earR" : "earL", s == 0 ? -1.5f : 1.5f, 3, 1)
                .rot(-16, 0, s == 0 ? 8 : -8);
            e[1] = e[0].child(s == 0 ? "earR2" : "earL2", 0, 2, 0).rot(-6, 0, 0);
            e[2] = e[1].child(s == 0 ? "earR3" : "earL3", 0, 1, 0).rot(-8, 0, 0);
            if (s == 0) {
                // ear1's bottom face, where the ear meets the head, is hidden.
                ear1 = e[0].cube("ear1", -1, 0, -0.5f, 2, 2, 1).hide(Face.BOTTOM);
                ear2 = e[1].cube("ear2", -1, 0, -0.5f, 2, 1, 1);
                ear3 = e[2].cube("ear3", -1, 0, -0.5f, 2, 1, 1);
            } else {
                e[0].mirror(ear1, -1, 0, -0.5f);
                e[1].mirror(ear2, -1, 0, -0.5f);
                e[2].mirror(ear3, -1, 0, -0.5f);
            }
        }
    }

    /**
     * The coat is resolved once and captured by every fill lambda. Each fill returns a color per
     * texel, and some set alpha or glow on the texel as a side effect. Stamps and glows for a cube
     * come after that cube's fill.
     */
    @Override
    protected void paintCoat(Painter p, PixelPainter x, String companionId) {
        Coat c = coat(companionId, p.look.palette());
        Mat fur = c.fur, belly = c.belly;

        // cc : sur les robes claires, l'occlusion assombrit d'un ou deux tons.

        // Bande de dos au milieu du dessus, ventre dessous et devant.
        p.fill(torso, t -> {
            // The front face switches to belly from row 1 upward, and rows 0 and 1 are darkened
            // one step. Row 0 is fur at -1, row 1 is belly at -1, and row 2 is belly at 0.
            if (t.face == Face.BOTTOM) return cc(x, belly, t, 0);
            if (t.face == Face.FRONT) return cc(x, t.j >= 1 ? belly : fur, t, t.j <= 1 ? -1 : 0);
            // On the top face, texels with |x| under 1.5 form the back stripe; the rest of the top
            // face is plain fur.
            if (t.face == Face.TOP) return Math.abs(t.x) < 1.5f ? backC(x, c, t) : cc(x, fur, t, 0);
            // The side faces get a one-step darker band where z is between 0.5 and 1.5 and y is
            // below 4.
            if (t.side() && t.z > 0.5f && t.z < 1.5f && t.y < 4) return cc(x, fur, t, -1);
            return cc(x, fur, t, 0);
        });
        p.fill(bib, t -> { x.jag(t, 1); return cc(x, belly, t, 0); });
        // Croupe : bande de dos au milieu du dessus.
        p.fill(rump, t -> t.face == Face.TOP && Math.abs(t.x) < 1.5f ? backC(x, c, t) : cc(x, fur, t, 0));
        // Cuisses : coins assombris, ventre clair dessous.
        p.fill(thigh, t -> {
            if (t.face == Face.BOTTOM) return cc(x, belly, t, 0);
            // Dernier texel de la face dans chaque sens.
            int w = (int) Math.ceil(t.fw - 0.001f) - 1, h = (int) Math.ceil(t.fh - 0.001f) - 1;
            boolean corner = (t.i == 0 || t.i == w) && (t.j == 0 || t.j == h);
            // Robe lune : flanc droit assombri sous le croissant.
            int night = c.craters && t.face == Face.RIGHT ? -1 : 0;
            return cc(x, fur, t, (corner ? -1 : 0) + night);
        });
        // Robe lune : croissant sur la cuisse droite, ses tons les plus clairs
        // luisent.
        if (c.craters) {
            // 'd' is the darkest fur tone. Characters without a palette entry, such as '.', get no
            // color from the stamp.
            java.util.Map<Character, Integer> moon = PixelPainter.pal(
                'd', c.fur.tone(0), 's', SILVER, 'l', SILVER_L);
            String[] crescent = {
                ".ll.",
                "ld..",
                "sd..",
                ".ss."};
            x.stamp(thigh, Face.RIGHT, 0, 0, crescent, moon);
            // The loop scans the same 4×4 pattern and glows each 'l' cell at half strength. These
            // are three cells: (1,0), (2,0) and (0,1).
            for (int j = 0; j < 4; j++) for (int i = 0; i < 4; i++)
                if (crescent[j].charAt(i) == 'l')
                    x.glow(thigh, Face.RIGHT, i, j, SILVER_L, 0.5f);
        }
        // Pied : planche sombre dessous, empeigne claire.
        p.fill(foot, t -> {
            // The sole takes the back material one step darker through x.c directly, so cc's extra
            // occlusion darkening does not apply there.
            if (t.face == Face.BOTTOM) return x.c(c.back, t, -1);
            // Front texels, and top texels whose t is above 2, use the belly material.
            if (t.face == Face.FRONT || (t.face == Face.TOP && t.t > 2)) return cc(x, belly, t, 0);
            return cc(x, fur, t, 0);
        });
        p.fill(arm, t -> cc(x, fur, t, 0));
        p.fill(paw, t -> cc(x, belly, t, 0));
        // The tail is fur on top and belly on every other face.
        p.fill(tailC, t -> { x.jag(t, 1); return cc(x, t.face == Face.TOP ? fur : belly, t, 0); });
        // The whole neck is one step darker, with belly on the front face.
        p.fill(neckC, t -> cc(x, t.face == Face.FRONT ? belly : fur, t, -1));
        // Tête : bande de dos au milieu du dessus.
        p.fill(skull, t -> {
            if (t.face == Face.BOTTOM) return cc(x, belly, t, 0);
            // The head's back stripe is narrower than on torso and rump: |x| < 1 instead of 1.5.
            if (t.face == Face.TOP && Math.abs(t.x) < 1) return backC(x, c, t);
            return cc(x, fur, t, 0);
        });
        p.fill(cheeks, t -> {
            x.keepXY(t, PixelPainter.mask("######", "_####_"));
            // Row 1 and up, as well as the bottom face, use belly; only row 0 of the other faces
            // is fur.
            return cc(x, t.face == Face.BOTTOM || t.j >= 1 ? belly : fur, t, 0);
        });
        // Museau : dessus en pelage, le reste clair.
        p.fill(muzzle, t -> t.face == Face.TOP ? cc(x, fur, t, 0) : cc(x, belly, t, 0));
        // Nose and jaw go straight to x.c one step darker, skipping cc's light-coat occlusion
        // shift.
        p.fill(nose, t -> x.c(c.inner, t, -1));
        p.fill(jawC, t -> x.c(belly, t, -1));

        // Oreilles : intérieur rose au milieu de la face avant, pointe dans la
        // teinte de liseré.
        p.fill(ear1, t -> t.face == Face.FRONT && t.i == 1 ? x.c(c.inner, t, t.j == 1 ? -1 : 0) : x.c(fur, t));
        p.fill(ear2, t -> t.face == Face.FRONT && t.i == 1 ? x.c(c.inner, t) : x.c(fur, t));
        // Pointe : première colonne de la face avant transparente.
        p.fill(ear3, t -> {
            // Setting alpha to 0 makes column 0 of the tip's front face transparent, while tipC
            // still supplies the rim color and glow for the texel.
            if (t.face == Face.FRONT && t.i == 0) { t.alpha = 0; }
            return tipC(x, c, t);
        });
        // Robe lune : reflets de nacre sur la pointe et le dos des oreilles.
        if (c.craters) {
            Map<Character, Integer> nacre = PixelPainter.pal('p', NACRE_P, 't', NACRE_T);
            // Nacre highlights are stamped over the tip's top and back faces and the middle
            // segment's back face, after their fills.
            x.stamp(ear3, Face.TOP,  0, 0, new String[]{"pt"}, nacre);
            x.stamp(ear3, Face.BACK, 0, 0, new String[]{"tp"}, nacre);
            x.stamp(ear2, Face.BACK, 0, 0, new String[]{".t"}, nacre);
        }

        // Paupières en pelage.
        for (Eye e : new Eye[]{eyeR, eyeL}) {
            // Only the bottom row of the upper lid's front face, index ceil(fh)-1, takes the rim's
            // darkest tone; the rest is fur.
            p.fill(e.upperCube, t -> t.face == Face.FRONT && t.j == (int) Math.ceil(t.fh) - 1
                ? c.rim.tone(0) : x.c(fur, t));   // liseré plus foncé à la paupière
            p.fill(e.lowerCube, t -> x.c(fur, t));
            // The pupil cube is still painted with the flat pupil color, even though define hides
            // it.
            p.fill(e.pupilCube, t -> c.pupil);
        }
        // Œil peint sur les flancs du crâne ; reflet teinté quand le pelage est
        // très clair.
        int glint = Col.luma(fur.tone(3)) > 0.86f ? 0xF6B4BE : 0xFFFFFF;
        java.util.Map<Character, Integer> pal = PixelPainter.pal(
            'I', c.iris, 'G', glint, 'P', c.pupil, 'L', fur.tone(1), 'k', fur.tone(2));
        // The right and left patterns are horizontal mirrors, with glint and iris swapped between
        // columns. Both use one palette, so the two eyes match.
        x.stamp(skull, Face.RIGHT, 0, 0, new String[]{".LL.", "kGI.", ".IP."}, pal);
        x.stamp(skull, Face.LEFT,  0, 0, new String[]{".LL.", ".IGk", ".PI."}, pal);

        // Nez et babines sur le museau, menton clair.
        java.util.Map<Character, Integer> mp = PixelPainter.pal(
            'n', c.inner.tone(1), 'l', belly.tone(1), 'w', belly.tone(4));
        // On the muzzle front, the top row puts the inner tone between two light belly tones, and
        // the second row puts a belly tone in the middle column.
        x.stamp(muzzle, Face.FRONT, 0, 0, new String[]{"wnw", ".l."}, mp);
        x.stamp(jawC, Face.FRONT, 0, 0, new String[]{"ll"}, PixelPainter.pal('l', belly.tone(2)));
    }

    /** Ton de pelage ; sur les matières claires, l'occlusion ambiante
     *  assombrit d'un ou deux crans. */
    private static int cc(PixelPainter x, Mat m, Texel t, int shift) {
        // The extra darkening applies only to materials whose tone 3 has luma above 0.86. It
        // stacks with the caller's shift: with ao 0.6, torso front row 0 ends at -1-2 = -3, with
        // ao 0.3 it ends at -2, and with ao 0.1 it stays at -1.
        if (Col.luma(m.tone(3)) > 0.86f) {
            float a = x.ao(t);
            shift += a > 0.55f ? -2 : a > 0.22f ? -1 : 0;
        }
        return x.c(m, t, shift);
    }

    /** Bande de dos. Robe à cratères : un bloc de 2×2 texels sur cinq environ
        prend des tons en damier. */
    private static int backC(PixelPainter x, Coat c, Texel t) {
        if (c.craters) {
            // Shifting u and v right by one gives all four texels of a 2×2 block the same hash, so
            // whole blocks are selected when the hash mod 5 is 0. Within a chosen block, + binds
            // tighter than &, so the tone is 1 when u+v is even and 2 when it is odd. For example,
            // u=4, v=6 gives tone 1, and u=5, v=6 gives tone 2.
            int h = SkinNoise.hash(t.u >> 1, t.v >> 1, 0x6C55) % 5;
            if (h == 0) return c.back.tone((t.u + t.v & 1) == 0 ? 1 : 2);
        }
        // Unselected blocks, and every texel on coats without craters, get the back material
        // through cc.
        return cc(x, c.back, t, 0);
    }

    /** Pointe d'oreille dans la teinte de liseré ; luisante pour les robes
        {@code glowTips}. */
    private static int tipC(PixelPainter x, Coat c, Texel t) {
        // The glow is written onto the texel before its color is returned: rim tone 3 at 0.6
        // strength.
        if (c.glowTips) { t.glow = c.rim.tone(3); t.glowA = 0.6f; }
        return x.c(c.rim, t);
    }

    @Override
    public int fireflyColor(String companionId) {
        // Only named coats have a firefly color, and of those only LUNE's is non-zero. A null id,
        // an unknown id or a palette-derived coat gives 0.
        Coat c = companionId == null ? null : COATS.get(companionId);
        return c == null ? 0 : c.fireflies;
    }

    // ===== Posture procédurale =============================================

    private final float[] lids = new float[2];

    /** Pose de base, puis couches assise et sommeil, puis actions. */
    @Override
    public void animate(Pose p, AnimState s) {
        // Detail mode gates the current action, the nose and ear twitches and the tail flick.
        // Without it, cur stays 0, which matches no action case and none of the eye overrides.
        float t = s.time;
        boolean d = s.detail;
        int cur = d ? s.current() : 0;
        // Sleep weight is the larger of eased sleep and three times action 27's play, capped at 1;
        // a play of 0.2 gives 0.6.
        float sleepW = Math.max(Rigs.ease(s.sleep), d ? Math.min(1, s.play(27) * 3) : 0);
        float awake = 1 - sleepW;
        float pawA = d ? s.play(14) : 0;
        float sing = d ? s.play(18) : 0;
        float groom = d ? s.play(8) : 0;
        float scope = d ? Math.max(s.play(2), s.play(24)) : 0;
        // The upright weight is the strongest of sit and the four upright actions, scaled down by
        // sleep. standW is what remains: with sleep 0.3 and sit 1, upW is 0.7 and standW is
        // clamp(1-0.7-0.3) = 0.
        float upW = Math.max(Math.max(Rigs.ease(s.sit), pawA),
            Math.max(Math.max(sing, groom), scope)) * awake;
        float standW = Rigs.clamp(1 - upW - sleepW, 0, 1);
        float air = s.onGround ? 0 : 1;
        // rise is vertical speed times 4, clamped to ±1 and zeroed on the ground, then split into
        // up and down parts. vy 0.1 gives up 0.4, and vy -0.5 gives down 1.
        float rise = Rigs.clamp(s.vy * 4, -1, 1) * air;
        float up = Math.max(0, rise), down = Math.max(0, -rise);
        float walk = Rigs.clamp(s.walkSpeed, 0, 1.6f) * standW * (1 - air);
        // run ramps from walkSpeed 1.2 to 1.7; for example, 1.45 gives 0.5. Unlike walk, it is not
        // zeroed in the air, so ears still stream while running through a jump.
        float run = Rigs.clamp((s.walkSpeed - 1.2f) / 0.5f, 0, 1) * standW;
        float happy = s.happy * standW;

        // The four spring channels are read as ear sway, ear-tip sway, ear flop (bob) and
        // streaming (surge).
        float sway = s.spring[0], swayTip = s.spring[1];
        float bob = s.spring[2], surge = s.spring[3];

        // --- Corps : en l'air, pattes rentrées.
        p.rotX(body, (-0.32f * up + 0.24f * down) * standW);
        p.rotX(head, (0.20f * up - 0.12f * down) * standW);
        p.rotX(legBR, (0.95f * up - 0.45f * down) * standW).rotX(legBL, (0.95f * up - 0.45f * down) * standW);
        p.rotX(footBR, (0.70f * up + 0.20f * down) * standW).rotX(footBL, (0.70f * up + 0.20f * down) * standW);
        p.rotX(legFR, (0.50f * up - 0.75f * down) * standW).rotX(legFL, (0.50f * up - 0.75f * down) * standW);
        // Écrasé/étiré à la réception.
        if (s.landing > 0) {
            float l = s.landing * standW;
            p.scale(body, 1 + 0.03f * l, 1 - 0.06f * l, 1 + 0.03f * l);
            p.rotX(legBR, -0.2f * l).rotX(legBL, -0.2f * l);
        }
        if (walk > 0.01f) {
            // The front legs swing in opposite phase, up to 0.30 rad, while the body lowers and
            // leans with walk capped at 1.
            float sh = Rigs.sin(s.walkPhase) * 0.30f * Math.min(1, walk);
            p.rotX(legFR, sh).rotX(legFL, -sh);
            p.move(body, 0, -0.3f * Math.min(1, walk), 0).rotX(body, 0.06f * Math.min(1, walk));
        }
        // The lean into turns is capped at ±0.15 rad, and only while standing.
        p.rotZ(body, -Rigs.clamp(s.turn * 2, -0.15f, 0.15f) * standW);

        // Awake breathing uses the faster, shallower term and sleep the slower, deeper one. The
        // height of the chest scales most and its depth least.
        float breath = Rigs.sin(t * 0.20f) * 0.018f * awake + Rigs.sin(t * 0.07f) * 0.03f * sleepW;
        p.scale(chest, 1 + breath * 0.6f, 1 + breath, 1 + breath * 0.3f);

        // --- Regard + port de tête ---------------------------------
        float hy = Rigs.clamp(s.headYaw, -1.2f, 1.2f) * awake;
        float hp = Rigs.clamp(s.headPitch, -0.7f, 0.8f) * awake;
        p.rotY(neck, hy * 0.3f).rotY(head, hy * 0.6f);
        p.rotX(neck, hp * 0.25f).rotX(head, hp * 0.5f);
        p.rotZ(head, (d ? Rigs.curiousTilt(t, s.seed) : 0) * standW);

        // --- Nez qui frétille -----------------
        if (d) {
            // The twitch envelope never drops below 0.35 while awake. Only the positive half of
            // the sine lifts nose and muzzle, while the width swells on both halves.
            float env = (0.35f + 0.65f * Rigs.pulse(t, s.seed, 51, 60, 28)) * awake;
            float tw = Rigs.sin(t * 2.3f) * env;
            p.move(noseP, 0, Math.max(0, tw) * 0.3f, 0)
                .scale(noseP, 1 + Math.abs(tw) * 0.25f, 1, 1);
            p.move(muzzleP, 0, Math.max(0, tw) * 0.12f, 0);
        }
        // Oreille qui sursaute.
        if (d) Rigs.earTwitch(p, earL[0], earR[0], t, s.seed, awake);
        // Balancement lent des oreilles + ressorts.
        p.rotY(earL[0], Rigs.sin(t * 0.05f + 1.3f) * 0.14f * awake)
         .rotY(earR[0], Rigs.sin(t * 0.043f) * 0.14f * awake);
        // stream pitches the ears back: a base 0.15 in the air plus 0.3 times rise magnitude, 0.3
        // times run, and 0.3 times the surge spring.
        float stream = air * (0.15f + 0.3f * Math.abs(rise)) + 0.3f * run + surge * 0.3f;
        float earFlop = -bob * 0.5f;
        for (Part[] e : ears) {
            p.rotX(e[0], -stream - 0.2f * happy + earFlop * 0.3f);
            p.rotX(e[1], earFlop * 0.5f - stream * 0.3f);
            // Landing also bends the tip segment, flopping it forward as the body lands.
            p.rotX(e[2], earFlop * 0.8f - stream * 0.3f + s.landing * 0.3f);
        }
        p.rotZ(earL[1], sway * 0.15f).rotZ(earR[1], sway * 0.15f);
        p.rotZ(earL[2], swayTip * 0.2f).rotZ(earR[2], swayTip * 0.2f);
        if (d) p.rotX(tail, -Rigs.pulse(t, s.seed, 71, 90, 8) * 0.4f * awake);   // frétille
        p.rotY(tail, -sway * 0.3f);

        // --- Couches de pose et actions --------
        float jawOpen = 0;
        // The layers run after the base motion, and only when their weight exceeds 0.001.
        if (upW > 0.001f) sitLayer(p, upW);
        if (sleepW > 0.001f) sleepLayer(p, sleepW);
        if (d) jawOpen = actions(p, s, cur, standW, upW, pawA, sing, groom, scope);

        // Outside detail mode jawOpen stays 0. Otherwise the action's opening is clamped to 0–0.8.
        p.rotX(jaw, Rigs.clamp(jawOpen, 0, 0.8f));

        // --- Expression : clignement et plissement ---
        expression(s, lids);
        float blink = lids[0], squint = lids[1];
        // These actions force fully closed eyes; 24 and 20 force them wide open with no squint.
        if (cur == 12 || cur == 8 || cur == 25 || cur == 27 || cur == 1) blink = 1f;
        if (cur == 24 || cur == 20) { squint = 0; blink = 0; }   // yeux grands ouverts
        poseEye(p, eyeR, blink, squint, 0);
        poseEye(p, eyeL, blink, squint, 0);
        poseGear(p, s, upW);
    }

    /** Couche assise : dos redressé, pattes arrière repliées. */
    private void sitLayer(Pose p, float w) {
        // Every angle and offset scales with w, so a partial sit weight blends between standing
        // and full sit: the body tips back 34° and lifts and shifts back, and the hind legs fold
        // by the same angle.
        p.rotX(body, rad(-34) * w).move(body, 0, 0.6f * w, -1.4f * w);
        p.rotX(legBR, rad(34) * w).rotX(legBL, rad(34) * w);
        p.rotX(legFR, rad(4) * w).rotX(legFL, rad(4) * w);
        p.rotX(neck, rad(14) * w).rotX(head, rad(16) * w);
        p.rotX(tail, rad(30) * w);
    }

    /** Couche de sommeil : corps bas, pattes avant rentrées, tête basse,
        oreilles couchées. */
    private void sleepLayer(Pose p, float w) {
        // At full weight the body drops 0.8, the front legs tuck 50°, and each ear base folds back
        // 62° and splays 14° sideways.
        p.move(body, 0, -0.8f * w, 0);
        p.rotX(legFR, rad(-50) * w).rotX(legFL, rad(-50) * w);
        p.rotX(neck, rad(14) * w).rotX(head, rad(8) * w);
        for (Part[] e : ears) p.rotX(e[0], rad(-62) * w).rotX(e[1], rad(-8) * w).rotX(e[2], rad(-8) * w);
        p.rotZ(earR[0], rad(14) * w).rotZ(earL[0], rad(-14) * w);
    }

    // ===== Actions ==========================================================
    // Retourne l'ouverture de mâchoire.

    private float actions(Pose p, AnimState s, int cur, float standW, float upW,
                          float pawA, float sing, float groom, float scope) {
        float t = s.time;
        float w = standW;
        float jaw = 0;
        // Most cases weight their motion by the action's play times standW. Cases 2, 8, 14, 18 and
        // 24 instead use the weights precomputed in animate, which already include awake but not
        // standW.
        switch (cur) {
            case 1 -> { // patte arrière qui gratte, tête penchée
                float a = s.play(cur) * w;
                p.rotZ(body, 0.18f * a).rotX(legBR, (-0.7f + Rigs.sin(t * 2.4f) * 0.35f) * a)
                    .rotZ(legBR, 0.4f * a).rotX(footBR, -0.5f * a);
                p.rotZ(head, 0.4f * a).rotY(neck, -0.3f * a);
                p.rotZ(earR[0], 0.4f * a);
            }
            case 2 -> { // dressé, la tête balaie de gauche à droite
                p.rotX(body, rad(-12) * scope).move(body, 0, 0.6f * scope, 0);
                p.rotY(neck, Rigs.sin(6.2831855f * s.actionT) * 0.5f * scope)
                 .rotY(head, Rigs.sin(6.2831855f * s.actionT) * 0.4f * scope);
            }
            case 3 -> { // tête baissée
                float a = s.play(cur) * w;
                p.rotX(body, 0.12f * a).rotX(neck, 0.35f * a)
                    .rotX(head, (0.2f + Rigs.sin(t * 1.9f) * 0.05f) * a);
            }
            case 6 -> { // petits bonds
                float a = s.play(cur) * w;
                float hop = Math.abs(Rigs.sin(t * 0.45f));
                // Moving the model root lifts the whole rabbit; the hop height is the absolute
                // sine, so it never dips below ground level.
                p.move(p.model.root(), 0, hop * 2 * a, 0);
                p.rotX(legBR, hop * 0.6f * a).rotX(legBL, hop * 0.6f * a);
            }
            // Three action ids share one flat pose; 22 lowers the neck instead of raising it, and
            // only 7 opens the mouth.
            case 7, 10, 22 -> { // à plat, pattes avant tendues
                float a = s.play(cur) * w;
                p.move(body, 0, -0.6f * a, 0).rotX(body, 0.12f * a);
                p.rotX(legFR, -1.1f * a).rotX(legFL, -1.1f * a);
                p.rotX(legBR, 0.5f * a).rotX(legBL, 0.5f * a).rotX(footBR, 0.5f * a).rotX(footBL, 0.5f * a);
                p.rotX(neck, cur == 22 ? 0.3f * a : -0.1f * a);
                for (Part[] e : ears) p.rotX(e[0], -0.6f * a);
                if (cur == 7) jaw += 0.4f * a;   // bouche entrouverte
            }
            case 8 -> { // toilette : pattes avant à la tête
                float r = Rigs.sin(t * 1.2f);
                p.rotX(legFR, (-1.7f + r * 0.25f) * groom).rotX(legFL, (-1.7f - r * 0.25f) * groom);
                p.rotX(head, (0.35f + r * 0.08f) * groom).rotZ(head, r * 0.08f * groom);
                for (Part[] e : ears) p.rotX(e[0], rad(-30) * groom);
            }
            case 11 -> { // secoue la tête
                float a = s.play(cur) * w;
                float sh = Rigs.sin(t * 2.6f) * a;
                p.rotZ(head, sh * 0.45f).rotZ(body, sh * 0.12f);
                for (Part[] e : ears) { p.rotZ(e[1], -sh * 0.5f); p.rotZ(e[2], -sh * 0.4f); }
            }
            case 12 -> { // tapi, oreilles couchées
                float a = s.play(cur) * w;
                p.move(body, 0, -0.5f * a, 0).rotX(neck, -0.2f * a)
                    .rotZ(head, Rigs.sin(t * 0.35f) * 0.12f * a);
                for (Part[] e : ears) p.rotX(e[0], rad(-55) * a).rotX(e[1], rad(-6) * a);
            }
            case 13 -> { // mâche
                float a = s.play(cur) * w;
                p.rotX(neck, 0.5f * a).rotX(head, 0.35f * a);
                p.rotY(muzzleP, Rigs.sin(t * 1.4f) * 0.12f * a);
                jaw += Math.max(0, Rigs.sin(t * 1.4f)) * 0.3f * a;
            }
            case 14 -> { // patte avant levée, tête penchée
                p.rotX(legFR, (-1.1f + Rigs.sin(s.time * 0.5f) * 0.12f) * pawA).rotZ(legFR, -0.6f * pawA);
                p.rotZ(head, 0.2f * pawA).rotY(head, 0.2f * pawA);
            }
            case 15 -> { // saut avec tour complet sur le flanc
                float a = s.play(cur) * w;
                // The body rolls one full turn about Z as eased actionT goes 0 to 1, while a sine
                // arc raises it up to 1.5.
                p.move(body, 0, 1.5f * Rigs.sin(3.1415927f * s.actionT) * w - 0.6f * a, 0)
                    .rotZ(body, Rigs.ease(s.actionT) * 6.2831855f * w);
                p.rotX(legBR, -0.4f * a).rotX(legBL, -0.4f * a)
                    .rotX(legFR, -0.7f * a).rotX(legFL, -0.7f * a);
                for (Part[] e : ears) p.rotX(e[0], rad(-60) * a);
            }
            case 16 -> { // se couche sur le flanc
                // k reaches full weight once play is 0.4, so lying down completes early in the
                // action.
                float k = Math.min(1, s.play(cur) * 2.5f) * w;
                p.move(body, -1.6f * k, -0.8f * k, 0).rotZ(body, 1.45f * k);
                p.rotZ(head, 0.2f * k).rotX(neck, 0.1f * k);
                p.rotX(legBR, -0.5f * k).rotX(legBL, -0.5f * k)
                    .rotX(legFR, -0.6f * k).rotX(legFL, -0.6f * k);
                for (Part[] e : ears) p.rotX(e[0], rad(-50) * k);
            }
            case 17 -> { // salto
                // The sine arc peaks at height 7 at actionT 0.5, while the body pitches a full
                // turn backward.
                float j = Rigs.sin(3.1415927f * s.actionT) * 7;
                p.move(p.model.root(), 0, j * w, 0);
                p.rotX(body, -6.2831855f * Rigs.ease(s.actionT) * w);
                p.rotX(legBR, 0.8f * w).rotX(legBL, 0.8f * w).rotX(legFR, -0.6f * w).rotX(legFL, -0.6f * w);
            }
            case 18 -> { // tête levée, bouche ouverte
                p.rotX(body, rad(-10) * sing).rotX(neck, -0.45f * sing).rotX(head, -0.4f * sing);
                p.rotX(legFR, -0.8f * sing).rotX(legFL, -0.8f * sing)
                    .rotZ(legFR, -0.15f * sing).rotZ(legFL, 0.15f * sing);
                for (Part[] e : ears) p.rotX(e[0], rad(-14) * sing);
                jaw += (0.45f + Rigs.sin(t * 0.5f) * 0.15f) * sing;
            }
            case 19 -> { // penché en avant, pattes avant qui alternent
                float a = s.play(cur) * w;
                float r = Rigs.sin(t * 2.2f);
                p.rotX(body, 0.28f * a).move(body, 0, -0.3f * a, 0).rotX(neck, 0.3f * a);
                p.rotX(legFR, (-0.6f + r * 0.6f) * a).rotX(legFL, (-0.6f - r * 0.6f) * a);
                p.rotX(legBR, -0.3f * a).rotX(legBL, -0.3f * a);
                for (Part[] e : ears) p.rotX(e[0], -0.3f * a);
            }
            case 20 -> { // tapi, oreilles rabattues, queue levée
                float a = s.play(cur) * w;
                p.move(body, 0, -0.9f * a, 0).rotX(body, 0.06f * a);
                p.rotX(legFR, -0.9f * a).rotX(legFL, -0.9f * a);
                p.rotX(neck, 0.3f * a).rotX(head, 0.1f * a);
                for (Part[] e : ears) p.rotX(e[0], rad(-75) * a).rotX(e[1], rad(-8) * a).rotX(e[2], rad(-8) * a);
                p.rotX(tail, 0.6f * a);
            }
            case 21 -> { // grands bonds, pattes avant tendues
                float a = s.play(cur) * w;
                float hop = Math.abs(Rigs.sin(t * 0.5f));
                p.move(p.model.root(), 0, hop * 4 * a, 0);
                p.rotX(body, -0.25f * hop * a);
                p.rotX(legBR, 0.9f * hop * a).rotX(legBL, 0.9f * hop * a)
                    .rotX(legFR, -0.9f * a).rotX(legFL, -0.9f * a);
            }
            case 23 -> { // danse de côté
                float a = s.play(cur) * w;
                float beat = Rigs.sin(t * 0.45f);
                p.move(p.model.root(), beat * 1.2f * a, Math.abs(beat) * 2 * a, 0);
                p.rotZ(body, beat * 0.18f * a).rotZ(head, -beat * 0.2f * a);
                for (Part[] e : ears) p.rotZ(e[1], -beat * 0.3f * a);
            }
            case 24 -> { // dressé, oreilles en avant
                p.rotX(body, rad(-14) * scope).move(body, 0, 0.7f * scope, 0);
                for (Part[] e : ears) p.rotX(e[0], rad(16) * scope).rotX(e[1], rad(6) * scope).rotX(e[2], rad(6) * scope);
                // After 70% of the action the right hind foot taps, on positive sine halves only.
                if (s.actionT > 0.7f) p.rotX(footBR, -Math.max(0, Rigs.sin(t * 1.6f)) * 0.5f * scope); // tape du pied
            }
            case 25 -> { // tête en arrière, bouche grande ouverte
                // This case uses play alone, without standW, so it plays even when upright or
                // asleep.
                float a = s.play(cur);
                p.rotX(neck, -0.3f * a).rotX(head, -0.3f * a);
                for (Part[] e : ears) p.rotX(e[0], -0.5f * a);
                jaw += 0.8f * a;
            }
            case 26 -> binky(p, s, w);
            case 28 -> { // rampe lentement
                float a = Math.min(1, s.play(cur) * 3) * w;
                float step = Rigs.sin(s.walkPhase);
                p.move(body, 0, -0.6f * a, 0).scale(body, 1, 1, 1 + 0.05f * a).rotX(neck, 0.2f * a);
                p.rotX(legFR, (-0.4f + step * 0.3f) * a).rotX(legFL, (-0.4f - step * 0.3f) * a);
                for (Part[] e : ears) p.rotX(e[0], rad(-40) * a);
            }
            default -> {}
        }
        // Spin, jump and leap ids are handled after the switch, so they add to whatever the switch
        // did.
        if (cur == 4) p.rotY(p.model.root(), Rigs.ease(s.actionT) * 6.2831855f); // tour sur soi
        // Sauts : pattes rentrées, oreilles au vent.
        float j = cur == 5 ? Rigs.jump(s, 5)
            : (cur == 9 ? Rigs.sin(3.1415927f * s.actionT) * 4 : 0);
        if (j > 0) {
            p.move(p.model.root(), 0, j * w, cur == 9 ? s.actionT * 3 * w : 0);
            // The tuck grows with height and is full from height 3; at height 1.5, k is 0.5 times
            // standW.
            float k = Rigs.clamp(j / 3, 0, 1) * w;
            p.rotX(legBR, 0.9f * k).rotX(legBL, 0.9f * k).rotX(footBR, 0.5f * k).rotX(footBL, 0.5f * k);
            for (Part[] e : ears) p.rotX(e[0], -0.5f * k);
        }
        return jaw;
    }

    /** Binky : élan accroupi, saut en vrille, réception écrasée, selon la
        progression de l'action. */
    private void binky(Pose p, AnimState s, float w) {
        float u = s.actionT;
        // Crouch eases in over u < 0.15 and drops back to 0 by 0.22, overlapping the flight that
        // starts at 0.18. At u = 0.185, crouch is 1 - 0.035/0.07 = 0.5 and flight a is about
        // 0.007.
        float crouch = u < 0.15f ? Rigs.ease(u / 0.15f) : u < 0.22f ? 1 - (u - 0.15f) / 0.07f : 0;
        p.move(body, 0, -0.8f * crouch * w, 0);
        p.rotX(legBR, -0.3f * crouch * w).rotX(legBL, -0.3f * crouch * w);
        if (u >= 0.18f && u < 0.86f) {
            float a = (u - 0.18f) / 0.68f;                                   // 0→1 sur le vol
            float arc = Rigs.sin(3.1415927f * a);
            // The root moves forward 3·w over the flight, and the landing branch keeps it at 3·w,
            // so the rabbit does not snap back when it lands.
            p.move(p.model.root(), 0, arc * 6 * w, a * 3 * w);               // arc + avancée
            // Since tw follows the same half sine as the arc, twist, roll and limb poses peak
            // mid-air and are back at 0 by touchdown.
            float tw = Rigs.sin(3.1415927f * a) * w;                         // la vrille (s'éteint à l'atterrissage)
            p.rotY(body, 0.75f * tw).rotZ(body, -0.45f * tw)                 // vrille + roulis qui s'éteint
             .rotX(body, Rigs.lerp(-0.3f, 0.25f, a) * w);                     // groupé au départ → s'ouvre à la réception
            p.rotY(neck, -0.6f * tw).rotY(head, -0.4f * tw).rotZ(head, 0.3f * tw); // la tête tourne à contre-sens
            p.rotX(legBR, 0.7f * tw).rotX(legBL, 0.7f * tw).rotZ(legBR, 0.55f * tw).rotZ(legBL, 0.15f * tw);
            p.rotX(footBR, 0.5f * tw).rotX(footBL, 0.5f * tw);
            p.rotX(legFR, 0.4f * tw).rotX(legFL, 0.4f * tw);
            p.rotX(earR[0], -0.5f * tw).rotZ(earR[0], 0.35f * tw).rotX(earR[2], 0.5f * tw);
            p.rotX(earL[0], -0.2f * tw).rotZ(earL[0], -0.5f * tw).rotX(earL[1], 0.4f * tw);
        } else if (u >= 0.86f) {
            // l goes from 1 at u = 0.86 to 0 at u = 1, so the squash and ear-tip flop fade out by
            // the end of the action.
            float l = 1 - (u - 0.86f) / 0.14f;                               // écrasé → revient
            p.move(p.model.root(), 0, 0, 3 * w);
            p.scale(body, 1 + 0.03f * l * w, 1 - 0.06f * l * w, 1 + 0.03f * l * w);
            for (Part[] e : ears) p.rotX(e[2], 0.4f * l * w);
        }
    }

    /**
     * Fixed sizes of 11.5 and 5, the same for every coat and pose.
     */
    @Override
    public float height() { return 11.5f; }

    @Override
    public float radius() { return 5f; }
}

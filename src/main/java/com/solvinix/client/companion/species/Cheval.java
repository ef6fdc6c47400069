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
import com.solvinix.client.mount.HorseLook;
import com.solvinix.client.mount.HorseLooks;

import java.util.Map;

/** The Cheval companion: a draft horse. */
public final class Cheval extends VanillaSpecies {
    public static final int MARK_NONE = 0;
    public static final int MARK_STAR = 1;
    public static final int MARK_BLAZE = 2;

    /** Coat pattern carried along with the palette. {@code mark} is one of the MARK_ constants;
     *  {@code dapple} scatters spots over the upper body; {@code glowMane} makes the hair shine;
     *  {@code flame} lightens the lower hair; {@code stars} scatters points of light over the hair. */
    public record Coat(Mat coat, Mat mane, Mat feather, Mat muzzle, Mat hoof, int iris,
                      int mark, boolean dapple, boolean glowMane, boolean flame,
                      int stars, int fireflies) {}

    private static final Mat HOOF = Mat.hard("draftHoof", 1972764, 3024936, 4340278, 5787206, 7760476);
    private static final Mat HOOF_PALE = Mat.hard("draftHoofPale", 5917758, 8285272, 10521714, 12363914, 14075046);
    private static final Mat FEATHER = Mat.fur("draftFeather", 10262694, 12894408, 14736600, 16051938, 16775922);
    private static final Mat MUZZLE = Mat.fur("draftMuzzle", 2760738, 3812910, 5128254, 6575186, 8285288);

    public static final Coat TRAIT = new Coat(
            Mat.fur("draftBay", 3808278, 5646618, 7618596, 9328176, 11433028),
            Mat.fur("draftBlack", 920078, 1709078, 2629150, 3680806, 5127220),
            FEATHER, MUZZLE, HOOF_PALE, 4861468, 2, false, false, false, 0, 0);
    public static final Coat POMMELE = new Coat(Mat.fur("percheron", 4606036, 6316911, 8159372, 10001318, 12106434),
            Mat.fur("percheronMane", 1842726, 2763830, 3816518, 5132378, 6842996),
            Mat.fur("percheronFeather", 9343132, 11580092, 13422294, 14869738, 16185082),
            Mat.fur("percheronNose", 2236458, 3157046, 4209222, 5393496, 6972016),
            HOOF, 3824266, 0, true, false, false, 0, 0);
    private static final int DAPPLE = 13553880;
    private static final int DAPPLE_HI = 15001324;
    public static final Coat FEU = new Coat(
            Mat.fur("destrierRed", 4462606, 6562836, 8664604, 10505256, 12478522),
            Mat.fur("destrierFlame", 10102792, 13782540, 16742942, 16756276, 16770698),
            FEATHER, MUZZLE, HOOF, 15243818, 1, false, true, true, 0, 16752704);
    public static final Coat ETOILES = new Coat(
            Mat.fur("starNight", 1052716, 1579072, 2237012, 3026538, 4473990),
            Mat.fur("starMane", 3811948, 5915808, 9072848, 13020927, 15787775),
            Mat.fur("starFeather", 9077934, 11314894, 13288678, 14867702, 16184063),
            Mat.fur("starNose", 789022, 1446956, 2236476, 3157070, 4341348),
            Mat.metal("silverHoof", 5264490, 8159380, 11317442, 14080228, 16777215),
            16767082, 1, false, true, false, 16774399, 13152511);

    public static final java.util.Map<String, Coat> COATS = java.util.Map.of(
            "cheval_trait", TRAIT, "cheval_pommele", POMMELE,
            "cheval_feu", FEU, "cheval_etoiles", ETOILES);

    /** The coat for a companion: a handcrafted pattern when its id names one, a
     *  recolour from the palette when one is given, and the trait coat otherwise. */
    public static Coat coat(String id, int[] palette) {
        // A null id skips the table and goes straight to the palette.
        var c = id == null ? null : COATS.get(id);
        if (c != null) return c;
        // A palette needs at least four entries: 0 coat, 1 feather, 2 mane, 3 iris. Derived coats
        // always carry a star mark and no pattern.
        if (palette != null && palette.length >= 4) {
            return new Coat(Mat.derived("coat", Mat.Kind.FUR, palette[0]),
                    Mat.derived("mane", Mat.Kind.FUR, palette[2]),
                    Mat.derived("feather", Mat.Kind.FUR, palette[1]), MUZZLE, HOOF,
                    palette[3], 1, false, false, false, 0, 0);
        }
        return TRAIT;
    }

    public Cheval() { super("cheval"); }

    // ---- bone groups ---------------------------------------------------------
    private static final int MANE = 5, TAIL = 4;
    private static final float NECK_PITCH = 22f, HEAD_PITCH = 27f;

    Part body, chest, neck, head, jaw, forelock, forelock2;
    final Part[] earR = new Part[2], earL = new Part[2];
    final Part[] tail = new Part[TAIL];
    final Part[] mane = new Part[MANE], lock = new Part[MANE];
    private final Part[][] ears = {earL, earR};
    // legs are split upper/lower/hoof so they can hinge at knee/hock and fetlock
    Part legFR, legFL, legBR, legBL, lowFR, lowFL, lowBR, lowBL;
    Part hoofFR, hoofFL, hoofBR, hoofBL;
    Eye eyeR, eyeL;

    // ---- cubes ---------------------------------------------------------------
    Cube torso, breast, rump, croup, withers, belly, neckLo, neckUp, skull, face, bridge, muzzle, mandible, jawC, jowl,
            haunch, shoulder, ear1, ear2, fore1, fore2;
    Cube forearm, cannonF, pastern, feather, hoof;
    Cube thigh, cannonB, hock, pasternB, featherB, hoofB;
    Cube t1, t2, t3, t3s, t4;
    final Cube[] maneC = new Cube[MANE], lockC = new Cube[MANE];

    // ---- harness and lien: optional presentation parts ----
    public int tackMask;
    public boolean hideLien;
    Part tackSaddle, tackFlaps, tackBreast, tackCollar, tackBags, tackRoll, tackSkirt;
    Part tackPeytral, tackChanfrein, tackPlume, tackHorn, tackPipe, tackLantern;
    Cube tClothTop, tClothSide, tSeat, tPommel, tCantle, tGirth, tGirthB;
    Cube tFlap, tBreast, tCollarS, tCollarT, tCollarD, tBag, tRoll, tSkirt, tCroup, tRear;
    Cube tPeytral, tChanfrein, tPlume, tHorn1, tHorn2, tHorn3, tPipe, tLantern, tLanternH;

    @Override
    protected void define(CompanionModel m) {
        Part root = m.root();
        body = root.child("body", 0, 36, 0);
        chest = body.child("chest", 0, 0, 0);
        torso = chest.cube("torso", -9, -10, -19, 18, 19, 38);
        breast = chest.cube("breast", -8, -8, 19, 16, 15, 3).hide(Face.BACK);
        rump = chest.cube("rump", -8, -8, -22, 16, 16, 3).hide(Face.FRONT);
        croup = chest.cube("back", -8, 9, -18, 16, 1, 36).hide(Face.BOTTOM);
        withers = chest.cube("withers", -4, 10, 7, 8, 2, 10).hide(Face.BOTTOM);
        belly = chest.cube("belly", -8, -11, -12, 16, 1, 22).hide(Face.TOP);
        haunch = chest.cube("haunch", -10, -6, -19, 1, 13, 12).hide(Face.LEFT);
        Cube haunchL = chest.mirror(haunch, 9, -6, -19);
        shoulder = chest.cube("shoulder", -10, -5, 7, 1, 13, 10).hide(Face.LEFT);
        Cube shoulderL = chest.mirror(shoulder, 9, -5, 7);
        noCast.add(haunch); noCast.add(haunchL);
        noCast.add(shoulder); noCast.add(shoulderL);

        neck = body.child("neck", 0, 6, 15).rot(NECK_PITCH, 0, 0);
        neckLo = neck.cube("neckLo", -5, -6, -6, 10, 14, 12);
        neckUp = neck.cube("neckUp", -4.5f, 8, -5, 9, 15, 10).hide(Face.BOTTOM);
        gear(neck, 4.5f, 12, -5, 5, 2, false);
        scarf(neck, 4.5f, 8, -5, 5);

        // The mane falls down the back of the neck. Each band carries a lock on its
        // own joint so the strands can swing separately.
        for (int i = 0; i < MANE; i++) {
            // Bands start at y 21 and step down by 5 (21, 16, 11, 6, 1). The two lowest sit one
            // unit further back in z, and their locks sit 0.5 further out.
            float y = 21 - i * 5f, z = y >= 8 ? -5 : -6, x = y >= 8 ? -6f : -6.5f;
            mane[i] = neck.child("mane" + (i + 1), 0, y, z);
            maneC[i] = mane[i].cube("mane" + (i + 1), -2, -5, -2, 4, 5, 3);
            if (i > 0) maneC[i].hide(Face.TOP);
            lock[i] = mane[i].child("lock" + (i + 1), x, -1, 0).rot(-30f, 0, -14f).detail(0.5f);
            // the top lock is shorter than the rest
            lockC[i] = lock[i].cube("lock" + (i + 1), 0, i == 0 ? -7 : -10, -2, 1, i == 0 ? 7 : 10, 3);
        }

        // Head: skull, face, muzzle and a lower lip that opens on its own joint.
        head = neck.child("head", 0, 21, 1).rot(HEAD_PITCH, 0, 0);
        skull = head.cube("skull", -5, -4, -5, 10, 9, 10);
        face = head.cube("face", -4, -3, 5, 8, 7, 9).hide(Face.BACK);
        bridge = head.cube("bridge", -3, 4, 6, 6, 1, 7).hide(Face.BOTTOM);
        muzzle = head.cube("muzzle", -4, -5, 14, 8, 8, 4);
        mandible = head.cube("mandible", -3, -5, 3, 6, 2, 11).hide(Face.TOP);
        jaw = head.child("jaw", 0, -5, 13);
        jawC = jaw.cube("lip", -3, -2, 0, 6, 2, 5);

        // Jowls: a detail shell around the back of the jaw.
        jowl = head.child("jowls", 0, 0, 0).detail().cube("jowl", -6, -5, -4, 12, 5, 7);
        // Eye sockets stand on each side of the skull and look outward.
        Part sockR = head.child("sockR", -5, 0, 0).rot(0, -90, 0);
        Part sockL = head.child("sockL", 5, 0, 0).rot(0, 90, 0);
        eyeR = eye(sockR, "eyeR", 1, 3, 3, 2, 0, 2, 1, 0, 0);
        eyeL = eye(sockL, "eyeL", -4, 3, 3, 2, 0, -3, 1, 0, 0);

        // Ears: each a two-joint chain (base and tip) so a twitch whips the tip.
        for (int s = 0; s < 2; s++) {
            Part[] e = s == 0 ? earR : earL;
            e[0] = head.child(s == 0 ? "earR" : "earL", s == 0 ? -3f : 3f, 5, -3).rot(-50f, 0, s == 0 ? 14f : -14f);
            e[1] = e[0].child(s == 0 ? "earR2" : "earL2", 0, 3, 0).rot(-6f, 0, s == 0 ? -8f : 8f);
            if (s == 0) {
                ear1 = e[0].cube("ear1", -1.5f, 0, -1, 3, 3, 2).hide(Face.BOTTOM);
                ear2 = e[1].cube("ear2", -1, 0, -1, 2, 3, 2).hide(Face.BOTTOM);
            } else {
                // This mirrors the cubes built in the s == 0 pass, so the right ear has to come
                // first.
                e[0].mirror(ear1, -1.5f, 0, -1);
                e[1].mirror(ear2, -1, 0, -1);
            }
        }

        // Forelock: two segments so the second lags the head.
        forelock = head.child("forelock", 0, 5, -3).rot(-4, 0, 0);
        fore1 = forelock.cube("fore1", -2, 0, 0, 4, 1, 5).hide(Face.BOTTOM);
        forelock2 = forelock.child("forelock2", 0, 0, 5).rot(4, 0, 0).detail(0.5f);
        fore2 = forelock2.cube("fore2", -2, 0, 0, 4, 1, 5).hide(Face.BOTTOM);

        // Front legs hinge at knee and fetlock.
        legFR = body.child("legFR", -5, -8, 13);
        forearm = legFR.cube("forearm", -3.5f, -10, -3.5f, 7, 10, 7).hide(Face.TOP);
        lowFR = legFR.child("lowFR", 0, -10, 0);
        cannonF = lowFR.cube("cannonF", -2.5f, -11, -2.5f, 5, 11, 5).hide(Face.TOP, Face.BOTTOM);
        hoofFR = lowFR.child("hoofFR", 0, -11, 0);
        foot(hoofFR);
        legFL = body.child("legFL", 5, -8, 13);
        legFL.mirror(forearm, -3.5f, -10, -3.5f);
        lowFL = legFL.child("lowFL", 0, -10, 0);
        lowFL.mirror(cannonF, -2.5f, -11, -2.5f);
        hoofFL = lowFL.child("hoofFL", 0, -11, 0);
        // hoofFL mirrors the cubes stored by foot(hoofFR), so each right leg must be built before
        // its left partner; the hind pair works the same way.
        foot(hoofFL);

        // Hind legs hinge at hock and pastern, bent at the hock.
        legBR = body.child("legBR", -5, -2, -13).rot(6, 0, 0);
        thigh = legBR.cube("thigh", -3.5f, -12, -5, 7, 14, 9).hide(Face.TOP);
        lowBR = legBR.child("lowBR", 0, -12, -2).rot(-14f, 0, 0);
        cannonB = lowBR.cube("cannonB", -2.5f, -15, -2.5f, 5, 15, 5).hide(Face.TOP, Face.BOTTOM);
        // the hock: a small detail board on the back of the cannon
        hock = lowBR.child("hockR", 0, 0, 0).detail(0.5f)
                .cube("hock", -2.5f, -4, -3.5f, 5, 4, 1).hide(Face.FRONT);
        hoofBR = lowBR.child("hoofBR", 0, -15, 0).rot(8, 0, 0);
        foot(hoofBR);
        legBL = body.child("legBL", 5, -2, -13).rot(6, 0, 0);
        legBL.mirror(thigh, -3.5f, -12, -5);
        lowBL = legBL.child("lowBL", 0, -12, -2).rot(-14f, 0, 0);
        lowBL.mirror(cannonB, -2.5f, -15, -2.5f);
        lowBL.child("hockL", 0, 0, 0).detail(0.5f).mirror(hock, -2.5f, -4, -3.5f);
        hoofBL = lowBL.child("hoofBL", 0, -15, 0).rot(8, 0, 0);
        foot(hoofBL);

        // Tail: root set high on the rump, then a four-joint chain.
        tail[0] = body.child("tail1", 0, 8, -22).rot(-32f, 0, 0);
        t1 = tail[0].cube("t1", -2, -2, -4, 4, 4, 5);
        tail[1] = tail[0].child("tail2", 0, 0, -4).rot(-42f, 0, 0);
        t2 = tail[1].cube("t2", -3, -3, -6, 6, 6, 6);
        tail[2] = tail[1].child("tail3", 0, 0, -6).rot(-12f, 0, 0);
        t3 = tail[2].cube("t3", -3, -3, -6, 6, 6, 6);
        // the bulk of the tail hair rides on the third joint as a detail shell
        t3s = tail[2].child("tail3Shell", 0, 0, 0).detail(0.5f)
                .cube("t3s", -4, -4, -5, 8, 8, 4);
        tail[3] = tail[2].child("tail4", 0, 0, -6).rot(-6f, 0, 0);
        t4 = tail[3].cube("t4", -2, -2, -6, 4, 4, 6);

        // Slots run FL, FR, BL, BR, the same order as the gait tables.
        gUp[0] = legFL; gUp[1] = legFR; gUp[2] = legBL; gUp[3] = legBR;
        gLo[0] = lowFL; gLo[1] = lowFR; gLo[2] = lowBL; gLo[3] = lowBR;
        gHf[0] = hoofFL; gHf[1] = hoofFR; gHf[2] = hoofBL; gHf[3] = hoofBR;
        // defineTack hangs parts from chest, neck and head, so it runs after they exist.
        defineTack();
    }

    private void defineTack() {
        // Saddle: cloth over the back, seat, pommel, cantle and the girth under the belly.
        tackSaddle = chest.child("tackSaddle", 0, 0, 0).hidden();
        tClothTop = tackSaddle.cube("tClothTop", -11, 10, -11, 22, 1, 17).hide(Face.BOTTOM);
        tClothSide = tackSaddle.cube("tClothSide", -11, -2, -11, 1, 12, 17).hide(Face.LEFT, Face.TOP);
        tackSaddle.mirror(tClothSide, 10, -2, -11);
        tSeat = tackSaddle.cube("tSeat", -7, 11, -9, 14, 1, 13).hide(Face.BOTTOM);
        tPommel = tackSaddle.cube("tPommel", -3, 12, 3, 6, 2, 2).hide(Face.BOTTOM);
        tCantle = tackSaddle.cube("tCantle", -5, 12, -10, 10, 2, 2).hide(Face.BOTTOM);
        tGirth = tackSaddle.cube("tGirth", -10, -11, -2, 1, 9, 3).hide(Face.LEFT, Face.TOP);
        tackSaddle.mirror(tGirth, 9, -11, -2);
        tGirthB = tackSaddle.cube("tGirthB", -9, -12, -2, 18, 1, 3).hide(Face.TOP);

        // Saddle flaps on each side.
        tackFlaps = chest.child("tackFlaps", 0, 0, 0).hidden();
        tFlap = tackFlaps.cube("tFlap", -12, 2, -5, 1, 8, 6).hide(Face.LEFT);
        tackFlaps.mirror(tFlap, 11, 2, -5);

        // Breast strap across the front.
        tackBreast = chest.child("tackBreast", 0, 0, 0).hidden();
        tBreast = tackBreast.cube("tBreast", -8, -6, 22, 16, 7, 1).hide(Face.BACK);

        // Collar around the neck.
        tackCollar = neck.child("tackCollar", 0, 0, 0).hidden();
        tCollarS = tackCollar.cube("tCollarS", -8, 2, -9, 3, 6, 18).hide(Face.LEFT);
        tackCollar.mirror(tCollarS, 5, 2, -9);
        tCollarT = tackCollar.cube("tCollarT", -5, 2, 6, 10, 6, 3).hide(Face.BACK);
        tCollarD = tackCollar.cube("tCollarD", -5, 2, -9, 10, 6, 3).hide(Face.FRONT);

        // Bags on each side, and the bedroll behind the cantle.
        tackBags = chest.child("tackBags", 0, 0, 0).hidden();
        tBag = tackBags.cube("tBag", -13, -1, -18, 3, 9, 7).hide(Face.LEFT);
        tackBags.mirror(tBag, 10, -1, -18);
        tackRoll = chest.child("tackRoll", 0, 0, 0).hidden();
        tRoll = tackRoll.cube("tRoll", -7, 10, -15, 14, 3, 3).hide(Face.BOTTOM);

        // Caparison: long side skirts, a croup cover and a rear panel. Replaces the flaps.
        tackSkirt = chest.child("tackSkirt", 0, 0, 0).hidden();
        tSkirt = tackSkirt.cube("tSkirt", -12, -15, -21, 1, 26, 42).hide(Face.LEFT);
        tackSkirt.mirror(tSkirt, 11, -15, -21);
        tCroup = tackSkirt.cube("tCroup", -12, 10, -22, 24, 1, 11).hide(Face.BOTTOM);
        tRear = tackSkirt.cube("tRear", -12, -4, -23, 24, 15, 1).hide(Face.FRONT);

        tackPeytral = chest.child("tackPeytral", 0, 0, 0).hidden();
        tPeytral = tackPeytral.cube("tPeytral", -10, -7, 22, 20, 15, 1).hide(Face.BACK);

        tackChanfrein = head.child("tackChanfrein", 0, 0, 0).hidden();
        tChanfrein = tackChanfrein.cube("tChanfrein", -4, 5, -1, 8, 1, 15).hide(Face.BOTTOM);

        // Plume on top of the head.
        tackPlume = head.child("tackPlume", 0, 6, 1).rot(-62f, 0, 0).hidden();
        tPlume = tackPlume.cube("tPlume", -1, 0, -2, 2, 8, 4).hide(Face.BOTTOM);

        // Horn on the forehead, three tapering segments on a child of the head.
        tackHorn = head.child("tackHorn", 0, 5, 2.5f).rot(-18f, 0, 0).hidden();
        tHorn1 = tackHorn.cube("tHorn1", -1.5f, 0, -1.5f, 3, 4, 3).hide(Face.BOTTOM);
        tHorn2 = tackHorn.cube("tHorn2", -1, 4, -1, 2, 4, 2).hide(Face.BOTTOM);
        tHorn3 = tackHorn.cube("tHorn3", -0.5f, 8, -0.5f, 1, 4, 1).hide(Face.BOTTOM);

        // Pipe standing up from the back of the saddle.
        tackPipe = chest.child("tackPipe", 0, 0, 0).hidden();
        tPipe = tackPipe.cube("tPipe", -1, 11, -17, 2, 6, 2).hide(Face.BOTTOM);

        // Lantern hung off the right flank on a little post.
        tackLantern = chest.child("tackLantern", 0, 0, 0).hidden();
        tLantern = tackLantern.cube("tLantern", 11, 1, 7, 3, 4, 3);
        tLanternH = tackLantern.cube("tLanternH", 12, 5, 8, 1, 3, 1);
    }

    // ---- hoof: pastern, feathered fetlock and hoof ----------
    private void foot(Part hf) {
        // The right legs build the cubes; the left legs mirror them.
        boolean hind = (hf == hoofBR || hf == hoofBL);
        if (hf == hoofFR || hf == hoofBR) {
            Cube pa = hf.cube(hind ? "pasternB" : "pastern", -2.5f, -4, -2.5f, 5, 4, 5).hide(Face.TOP);
            Cube fe = hf.child(hf.name + "Fanon", 0, 0, 0).detail(0.5f)
                    .cube(hind ? "fanonB" : "fanon", -4, -5, -4, 8, 8, 8)
                    .hide(Face.BOTTOM);
            Cube ho = hf.cube(hind ? "hoofB" : "hoof", -3.5f, -7, -3.5f, 7, 3, 7);
            if (hind) { pasternB = pa; featherB = fe; hoofB = ho; } else { pastern = pa; feather = fe; hoof = ho; }
            return;
        }
        // Mirroring reads the right-leg fields, which are still unset if a left hoof comes first.
        hf.mirror(hind ? pasternB : pastern, -2.5f, -4, -2.5f);
        hf.child(hf.name + "Fanon", 0, 0, 0).detail(0.5f).mirror(hind ? featherB : feather, -4, -5, -4);
        hf.mirror(hind ? hoofB : hoof, -3.5f, -7, -3.5f);
    }

    @Override
    protected void paintCoat(Painter p, PixelPainter x, String companionId) {
        // Companions with a mount look are painted by the mount painter.
        HorseLook look = HorseLooks.byLookId(companionId);
        // A mount look takes precedence over the coat table, and none of the painting below runs
        // for it.
        if (look != null) {
            ChevalMountPaint.paint(this, p, x, look);
            return;
        }
        Coat c = coat(companionId, p.look.palette());
        Mat coat = c.coat;

        // torso: a darker muscle line on the flanks
        p.fill(torso, t -> {
            // Muscle lines go only on the long side faces, never the front or back.
            if (t.side() && t.face != Face.FRONT && t.face != Face.BACK && muscle(t))
                return coatC(x, c, t, -1);
            return coatC(x, c, t, 0);
        });
        p.fill(breast, t -> coatC(x, c, t, t.face == Face.BOTTOM ? -1 : 0));
        // The back face gets a central stripe, |x| < 0.6 over the first six rows, one tone darker.
        p.fill(rump, t -> (t.face == Face.BACK && Math.abs(t.x) < 0.6f && t.j < 6)
                ? coatC(x, c, t, -1) : coatC(x, c, t, 0));
        p.fill(croup, t -> coatC(x, c, t, 0));
        p.fill(withers, t -> coatC(x, c, t, 0));
        p.fill(belly, t -> x.flat(coat, t, -1)); // darkest under the barrel
        p.fill(haunch, t -> { x.keepZY(t, HAUNCH); return coatC(x, c, t, 0); });
        p.fill(shoulder, t -> { x.keepZY(t, SHOULDER); return body(x, coat, t, 0); });

        // neck
        p.fill(neckLo, t -> x.flat(coat, t, t.face == Face.FRONT ? -1 : 0)); // darker brisket
        p.fill(neckUp, t -> x.flat(coat, t, 0));
        // skull + face, with the face mark where the coat has one
        p.fill(skull, t -> markC(t, c, 0) ? x.flat(FEATHER, t, 0) : x.flat(coat, t, 0));
        p.fill(face, t -> markC(t, c, 1) ? x.flat(FEATHER, t, 0)
                : x.flat(coat, t, t.face == Face.BOTTOM ? -1 : 0));
        p.fill(bridge, t -> markC(t, c, 1) ? x.flat(FEATHER, t, 0) : x.flat(coat, t, 0));
        p.fill(muzzle, t -> markC(t, c, 2) ? x.flat(FEATHER, t, 0) : ((t.face == Face.FRONT
                || t.face == Face.BOTTOM || t.lz > 17) ? x.flat(c.muzzle, t, 0) : x.flat(coat, t, 0)));
        p.fill(jawC, t -> (t.face == Face.FRONT || t.lz > 3) ? x.flat(c.muzzle, t, 0)
                : x.flat(coat, t, -1));
        p.fill(mandible, t -> x.flat(coat, t, t.face == Face.BOTTOM ? -1 : 0));
        p.fill(jowl, t -> {
            x.keepZY(t, PixelPainter.mask(
                "_#####_",
                "#######",
                "#######",
                "#######",
                "__###__"));
            return x.flat(coat, t, t.face == Face.BOTTOM ? -1 : 0);
        });
        // Nostrils and mouth line on the muzzle.
        java.util.Map<Character, Integer> nose = PixelPainter.pal('n', c.muzzle.tone(0),
                'N', c.muzzle.tone(1), 'm', c.muzzle.tone(1));
        // 'N' and 'm' share muzzle tone 1; 'n' uses tone 0.
        x.stamp(muzzle, Face.FRONT, 0, 1, new String[]{
                ".Nn..nN.",
                ".n....n.",
                "........",
                "........",
                "........",
                "........",
                ".mmmmmm."}, nose);
        x.stamp(muzzle, Face.LEFT, 0, 1, new String[]{"n", "N"}, nose);
        x.stamp(muzzle, Face.RIGHT, 3, 1, new String[]{"n", "N"}, nose);
        // ears: darker inner face
        p.fill(ear1, t -> t.face == Face.FRONT ? x.flat(coat, t, t.i == 1 ? -2 : -1) : x.flat(coat, t, 0));
        // ear tips: hair-coloured top row
        p.fill(ear2, t -> {
            x.keepXY(t, PixelPainter.mask("_#", "##", "##"));
            return (t.face == Face.TOP || t.j == 0) ? x.c(c.mane, t, 0) : x.flat(coat, t, t.face == Face.FRONT ? -1 : 0);
        });
        // forelock
        p.fill(fore1, t -> hairC(x, c, t, 0));
        p.fill(fore2, t -> { x.jag(t, 2); return hairC(x, c, t, 0); });
        // mane bands and their locks
        for (int i = 0; i < MANE; i++) {
            p.fill(maneC[i], t -> { x.jagBack(t, 1); return hairC(x, c, t, 0); });
            p.fill(lockC[i], t -> { x.jag(t, 3); return hairC(x, c, t, t.face == Face.RIGHT ? 0 : -1); });
        }
        // tail
        p.fill(t1, t -> t.face == Face.TOP ? x.flat(coat, t, 0) : hairC(x, c, t, -1));
        p.fill(t2, t -> hairC(x, c, t, 0));
        p.fill(t3, t -> hairC(x, c, t, 0));
        p.fill(t3s, t -> { x.jag(t, 2); x.jagBack(t, 2); return hairC(x, c, t, 0); });
        p.fill(t4, t -> { x.jagBack(t, 3); x.jag(t, 2); return hairC(x, c, t, 1); });

        // Legs: coats with the pale feather get socks up the lower cannon.
        boolean socks = c.feather == FEATHER || c.feather == ETOILES.feather;
        // Socks go only on coats whose feather is the shared FEATHER (TRAIT, FEU) or the star
        // coat's. Palette-derived coats build their own feather Mat, so they never get socks.
        p.fill(forearm, t -> x.flat(coat, t, t.face == Face.BACK ? -1 : 0));
        p.fill(thigh, t -> (t.face == Face.BACK && t.j < 3) ? x.flat(coat, t, -1)
                : coatC(x, c, t, 0));
        p.fill(cannonF, t -> (socks && t.y < 12.5f) ? x.c(c.feather, t, 0) : x.flat(coat, t, t.j < 2 ? -1 : 0));
        p.fill(cannonB, t -> (socks && t.y < 13.5f) ? x.c(c.feather, t, 0) : x.flat(coat, t, 0));
        p.fill(hock, t -> x.flat(coat, t, -1));
        // Only the right-leg cubes are filled here; these fields hold the cubes built by foot()
        // for the right legs.
        for (int k = 0; k < 2; k++) {
            Cube pa = k == 0 ? pastern : pasternB;
            Cube fe = k == 0 ? feather : featherB;
            Cube ho = k == 0 ? hoof : hoofB;
            p.fill(pa, t -> x.c(c.feather, t, -1));
            p.fill(fe, t -> {
                // Feather tuft shaped by the mask; the lower front is cut away
                // and the edges jagged like hair.
                x.keepZY(t, FANON);
                if (t.face == Face.FRONT && t.j < 4) t.alpha = 0;
                x.jag(t, 3);
                return x.c(c.feather, t, t.face == Face.TOP ? 1 : 0);
            });
            p.fill(ho, t -> t.face == Face.TOP ? x.c(c.feather, t, -1)
                    : x.c(c.hoof, t, 0));
            // a dark bottom row on the hoof front
            x.stamp(ho, Face.FRONT, 0, 0, new String[]{
                    ".......",
                    ".......",
                    "ddddddd"}, PixelPainter.pal('d', c.hoof.tone(1)));
        }
        // Eye cubes: lids in coat with a dark lash row, a near-black pupil.
        for (Eye e : new Eye[]{eyeR, eyeL}) {
            // The lash row is the last row of the front face, j = ceil(fh) - 1.
            p.fill(e.upperCube, t -> (t.face == Face.FRONT && t.j == (int) Math.ceil(t.fh) - 1)
                    ? c.mane.tone(0) : x.flat(coat, t, 0));
            p.fill(e.lowerCube, t -> x.flat(coat, t, 0));
            p.fill(e.pupilCube, t -> 0x0C0808);
        }
        // Painted eyes on the skull sides: a lid row over iris, dark and highlight texels.
        java.util.Map<Character, Integer> eyes = PixelPainter.pal('I', c.iris,
                'h', 0xF4F0EC, 'd', Col.shade(c.iris, 0.5f), 'L', coat.tone(1));
        // The stamp is placed so its middle-row iris texel lands at (7, 2) on the right face and
        // (2, 2) on the left, the spots the glow below targets.
        x.stamp(skull, Face.RIGHT, 6, 1, new String[]{
                "LLL",
                "dIh", // highlight
                "IdI"}, eyes);
        // mirrored
        x.stamp(skull, Face.LEFT, 1, 1, new String[]{
                "LLL",
                "hId",
                "IdI"}, eyes);
        // glowing coats light the iris too
        if (c.glowMane && c.iris != 0) {
            x.glow(skull, Face.RIGHT, 7, 2, c.iris, 0.35f);
            x.glow(skull, Face.LEFT, 2, 2, c.iris, 0.35f);
        }
    }

    /** Body coat colour: dapple spots on a staggered grid over the upper body
     *  when the coat has them, the shaded body coat otherwise. */
    private static int coatC(PixelPainter x, Coat c, Texel t, int shift) {
        // Dapples appear only above y 24 and never on bottom faces.
        if (c.dapple && t.face != Face.BOTTOM && t.y > 24) {
            int a = t.i, b = t.j;
            int row = Math.floorDiv(b, 6); // alternate the grid per band
            // Spots sit on a 7-wide, 6-tall grid, with odd bands shifted 4 columns. A texel is
            // inside a spot when both cell coordinates are 1 to 4, minus the four corners, giving
            // a 12-texel disc. For example, a = 0, b = 8 gives row 1, ca = 4, cb = 2, which is
            // inside.
            int ca = Math.floorMod(a + (row & 1) * 4, 7), cb = Math.floorMod(b, 6);
            boolean in = ca >= 1 && ca <= 4 && cb >= 1 && cb <= 4 && (ca != 1 && ca != 4 || cb != 1 && cb != 4);
            // The hash is keyed on the spot's column and band, so every texel of one spot gets the
            // same keep-or-drop result. Spots whose hash has both low bits clear are left out.
            if (in && (SkinNoise.hash(Math.floorDiv(a + (row & 1) * 4, 7), row, 0x50AA) & 3) != 0) {
                // highlight along the top of each spot
                return (ca == 2 || ca == 3) && cb == 1 ? DAPPLE_HI : DAPPLE;
            }
        }
        return body(x, c.coat, t, shift);
    }

    /** Smooth shading for the side panels of the upper body; flat paint elsewhere. */
    static int body(PixelPainter x, Mat m, Texel t, int shift) {
        // Below y 20, or on faces that are not sides, the paint is flat.
        if (!t.side() || t.y < 20) return x.flat(m, t, shift);
        // smooth shade from a fixed light over the normal, darkening toward the belly
        float[] l = PixelPainter.L;
        // dn goes from 0 at y 45 to 1 at y 26 ((45 - 26) / 19). The darkening grows with its
        // square toward the belly.
        float dn = Rigs.clamp((45f - t.y) / 19f, 0f, 1f);
        float v = (t.nx * l[0] + t.ny * l[1] + t.nz * l[2]) * 0.75f + 0.22f - 0.62f * dn * dn;
        // thin cubes skip ambient occlusion except on their left and right faces
        boolean rim = t.cube.w < 1.5f && t.face != Face.LEFT && t.face != Face.RIGHT;
        if (!rim) v -= 2.5f * x.ao(t);
        // The base tone index is 3, clamped to 0..4, the five tones every Mat here is built with.
        return m.tone(Math.max(0, Math.min(4, 3 + Math.round(v) + shift)));
    }

    // Fetlock feather tuft outline.
    static final PixelPainter.Mask FANON = PixelPainter.mask(
        "####____",
        "#####___",
        "######__",
        "#######_",
        "########",
        "########",
        "########",
        "########");
    // Haunch and shoulder outlines on the flank panels.
    static final PixelPainter.Mask HAUNCH = PixelPainter.mask(
        "___######___",
        "_##########_",
        "############",
        "############",
        "############",
        "############",
        "############",
        "############",
        "_###########",
        "__##########",
        "___#########",
        "_____#######",
        "_______####_");
    static final PixelPainter.Mask SHOULDER = PixelPainter.mask(
        "______####",
        "_____#####",
        "____######",
        "____######",
        "___#######",
        "___#######",
        "__########",
        "__#######_",
        "_########_",
        "_#######__",
        "########__",
        "#######___",
        "_#####____");

    /** Slanted muscle lines on the flanks, one toward each end of the torso. */
    static boolean muscle(Texel t) {
        // These are two one-texel-wide slanted lines. The front one follows z ≈ 8 + 0.4(y - 26)
        // for y in (26, 31), e.g. z 9 at y 28.5. The rear one mirrors it at -8 - 0.4(y - 26) for y
        // in (26, 30).
        if (t.y > 26 && t.y < 31 && Math.abs(t.z - (8 + (t.y - 26) * 0.4f)) < 0.5f) return true;
        return t.y > 26 && t.y < 30 && Math.abs(t.z - (-8 - (t.y - 26) * 0.4f)) < 0.5f;
    }

    /** Face marks. Star: a small patch on the skull top. Blaze: the star plus a
     *  stripe down the face and over the muzzle. The part argument names the
     *  region: 0 = skull, 1 = face and bridge, 2 = muzzle. */
    private static boolean markC(Texel t, Coat c, int part) {
        // Any nonzero mark other than MARK_BLAZE acts as a star.
        if (c.mark == 0) return false;
        if (part == 0) return t.face == Face.TOP && Math.abs(t.lx) < 2 && t.lz > 0 && t.lz < 3;
        if (c.mark != 2) return false; // a star stops at the skull
        if (part == 1) return t.face == Face.TOP && Math.abs(t.lx) < 1;
        // On the muzzle, the blaze covers the top face and the first row of the front face within
        // |lx| < 2.
        return t.face == Face.TOP && Math.abs(t.lx) < 2
                || t.face == Face.FRONT && Math.abs(t.lx) < 2 && t.j < 1;
    }

    /** Hair colour: a star coat scatters glowing points; a glowing mane shines;
     *  a flame coat lightens the lower side hair. */
    private static int hairC(PixelPainter x, Coat c, Texel t, int shift) {
        // Star texels return here, so they skip the glowing-mane and flame tints.
        if (c.stars != 0 && SkinNoise.hash(t.u, t.v, 0x57A2) % 9 == 0) {
            t.glow = c.stars; t.glowA = 0.9f;
            return c.stars;
        }
        if (c.glowMane) { t.glow = c.mane.tone(3); t.glowA = 0.45f; }
        // Flame raises the tone index by one on side faces where down() is above 0.55.
        if (c.flame && t.side() && t.down() > 0.55f) shift++;
        return x.c(c.mane, t, shift);
    }

    @Override public int fireflyColor(String companionId) {
        var c = companionId == null ? null : COATS.get(companionId);
        // Only the handcrafted coats have a firefly colour; any other id, or null, gives 0.
        return c == null ? 0 : c.fireflies;
    }

    /** blink and squint scratch */
    private final float[] lids = new float[2];

    // =====================================================================
    //  ANIMATION
    // =====================================================================
    @Override public void animate(Pose p, AnimState s) {
        final float t = s.time; final boolean d = s.detail;
        final int cur = d ? s.current() : 0;
        // Sleep comes from the sleep state or from action 27, which reaches full at a third of its
        // play.
        float sleepW = Math.max(Rigs.ease(s.sleep), d ? Math.min(1f, s.play(27) * 3f) : 0f);
        float sing = d ? s.play(18) : 0f;
        // Lying is scaled by 1 - sleepW so it doesn't stack with sleep; downW takes whichever is
        // stronger.
        float lieW = Math.max(Rigs.ease(s.sit), d ? Math.max(s.play(15), s.play(16)) : 0f) * (1f - sleepW);
        float downW = Math.max(lieW, sleepW);
        float standW = Rigs.clamp(1f - downW, 0f, 1f);
        final float speed = s.walkSpeed * standW;
        float walk = Rigs.clamp(speed, 0f, 1.6f);
        // run uses the raw walkSpeed, ramping in from 1.2 to 1.7, then fades out as the horse lies
        // down.
        float run = Rigs.clamp((s.walkSpeed - 1.2f) / 0.5f, 0f, 1f) * standW;
        float happy = s.happy * standW;
        float awake = 1f - sleepW;
        final float sway = s.spring[0], swayTip = s.spring[1], bob = s.spring[2], surge = s.spring[3];
        float ph = s.walkPhase;

        // ====== LAYER 1: gait ====================
        gait(p, s, speed, standW);
        // gait runs first because it fills gaitW and the gNeck, gHead and gTail carry read further
        // down.
        float gallop = gaitW[2];
        p.rotX(body, Rigs.clamp(-s.vy * 1.2f, -0.25f, 0.25f) * standW);
        p.rotZ(body, -Rigs.clamp(s.turn * 2.0f, -0.14f, 0.14f) * standW);
        if (!s.onGround) { // airborne: tuck the legs up
            float tuck = Rigs.clamp(Math.abs(s.vy) * 4f, 0f, 1f) * standW;
            p.rotX(legFL, -0.5f * tuck).rotX(legFR, -0.5f * tuck).rotX(lowFL, 1.1f * tuck).rotX(lowFR, 1.1f * tuck);
            p.rotX(legBL, 0.4f * tuck).rotX(legBR, 0.4f * tuck);
        }
        if (s.landing > 0f) { // squash on landing
            float l = s.landing * standW;
            p.scale(body, 1f + 0.025f * l, 1f - 0.05f * l, 1f + 0.025f * l);
        }
        Rigs.breatheBlend(p, chest, t, 0.08f, 0.012f, 0.045f, 0.024f, sleepW);

        // ====== LAYER 2: head, ears, hair ===================
        float hy = Rigs.clamp(s.headYaw, -1.1f, 1.1f) * awake, hp = Rigs.clamp(s.headPitch, -0.6f, 0.7f) * awake;
        // Head yaw is split: 0.4 of it goes to the neck and 0.45 to the head.
        p.rotY(neck, hy * 0.4f).rotY(head, hy * 0.45f);
        p.rotX(neck, hp * 0.3f).rotX(head, hp * 0.45f);
        p.rotZ(head, (d ? Rigs.curiousTilt(t, s.seed) * 0.5f : 0f) * standW);
        p.rotY(neck, Rigs.clamp(s.turn * 3f, -0.3f, 0.3f) * standW);
        // gNeck and gHead are written by gait above, so that call must stay before these lines.
        p.rotX(neck, gNeck + 0.12f * run);
        p.rotX(head, gHead - 0.06f * run);
        p.rotX(neck, rad(-6f) * happy);

        if (d) Rigs.earTwitch(p, earL[0], earR[0], t, s.seed, awake);
        float swivel = d ? Rigs.pulse(t, s.seed, 61, 140f, 32f) * Rigs.pulseSign(t, s.seed, 61, 140f) * awake : 0f;
        p.rotY(earL[0], swivel * 0.4f).rotY(earR[0], swivel * 0.4f);
        // ears lay back with speed, happiness and surge
        float earBack = -0.45f * run - 0.15f * happy - surge * 0.2f;
        for (Part[] e : ears) { p.rotX(e[0], earBack - bob * 0.15f); p.rotX(e[1], -bob * 0.25f); }

        // mane/tail follow the springs plus a bounce from the gait
        float gaitBounce = Rigs.sin(ph * 2f - 0.8f) * 0.1f * Rigs.clamp(walk, 0f, 1.2f);
        for (int i = 0; i < MANE; i++) {
            // k grows down the mane from 0.6 at the top band to 1.2 at the fifth, so lower locks
            // swing further.
            float k = 0.6f + i * 0.15f;
            p.rotZ(lock[i], (sway * 0.3f - bob * 0.2f) * k + gaitBounce * k + Rigs.sin(t * 0.07f - i * 0.7f) * 0.03f * awake);
            p.rotX(lock[i], -surge * 0.4f * k - run * 0.55f);
            p.rotZ(mane[i], sway * 0.04f);
        }
        p.rotX(forelock2, -bob * 0.3f - surge * 0.25f + gaitBounce * 0.4f);
        float wagA = d ? Math.max(s.play(6), s.play(12)) : 0f;
        float calm = 0.05f * Rigs.lerp(1f, 0.3f, sleepW) * (1f - run * 0.6f);
        float brisk = 0.12f * Rigs.clamp(happy * 0.6f + wagA, 0f, 1f) * awake;
        float swish = d ? Rigs.pulse(t, s.seed, 63, 120f, 18f) * 0.3f * awake : 0f;
        for (int i = 0; i < TAIL; i++) {
            // Outer tail joints scale further, from 1.0 at the root to 1.9 at the tip.
            float k = 1f + i * 0.3f;
            float wave = Rigs.sin(t * 0.07f - i * 0.55f) * calm + Rigs.sin(t * 0.3f - i * 0.55f) * brisk + swish * Rigs.sin(1.5707964f - i * 0.4f) * 0.5f;
            // The first two joints follow sway; the outer two follow swayTip.
            p.rotY(tail[i], wave * k - (i < 2 ? sway * 0.25f : swayTip * 0.25f));
            p.rotX(tail[i], bob * 0.12f * k);
        }
        // tail lifts with run, happiness and surge, plus the gait's tail carry
        p.rotX(tail[0], 0.6f * run + rad(20f) * happy + surge * 0.25f);
        p.rotX(tail[1], 0.4f * run + surge * 0.2f);
        p.rotX(tail[2], 0.15f * run);
        p.rotX(tail[0], gTail).rotX(tail[1], gTail * 0.6f).rotX(tail[2], gTail * 0.3f);

        // ====== lying, actions + jaw =================================
        float jawOpen = run * 0.06f;
        if (downW > 0.001f) lieLayer(p, downW, sleepW);
        // Actions run only with detail on (cur is 0 otherwise). They add to the jaw opening, which
        // is then clamped to [0, 0.6].
        if (d) jawOpen = actions(p, s, cur, standW, jawOpen, sing);
        p.rotX(jaw, Rigs.clamp(jawOpen, 0f, 0.6f));

        // expression + blinks, with per-action overrides
        expression(s, lids);
        float blink = lids[0], squint = lids[1];
        // Actions 8, 12, 16, 25 and 27 force blink to 1 and 18 to at least 0.5. Actions 24 and 26
        // hold the eyes open with no squint.
        if (cur == 12 || cur == 25 || cur == 27 || cur == 8 || cur == 16) blink = 1f;
        if (cur == 18) blink = Math.max(blink, 0.5f);
        if (cur == 24 || cur == 26) { squint = 0f; blink = 0f; }
        poseEye(p, eyeR, blink, squint, 0); poseEye(p, eyeL, blink, squint, 0);
        poseGear(p, s, 0f);
        // tack parts are only touched when something is worn or the lien is hidden
        if (tackMask != 0 || hideLien) poseTack(p, s);
    }

    /** Shows the tack parts selected by {@code tackMask}, springs the plume,
     *  and hides the collar, medal, bell and scarves when {@code hideLien} is set. */
    private void poseTack(Pose p, AnimState s) {
        // Tack bits: 1 saddle, 2 breast strap, 4 collar, 8 bags, 0x10 bedroll, 0x20 skirt, 0x40
        // peytral, 0x80 chanfrein, 0x100 plume, 0x200 horn, 0x400 pipe, 0x800 lantern.
        int m = tackMask;
        boolean skirt = (m & 0x20) != 0;
        // the skirt replaces the saddle flaps
        p.show(tackSaddle, (m & 1) != 0);
        // Flaps show only with the saddle bit set and the skirt bit clear.
        p.show(tackFlaps, (m & 1) != 0 && !skirt);
        p.show(tackBreast, (m & 2) != 0);
        p.show(tackCollar, (m & 4) != 0);
        p.show(tackBags, (m & 8) != 0);
        p.show(tackRoll, (m & 0x10) != 0);
        p.show(tackSkirt, skirt);
        p.show(tackPeytral, (m & 0x40) != 0);
        p.show(tackChanfrein, (m & 0x80) != 0);
        p.show(tackPlume, (m & 0x100) != 0);
        p.show(tackHorn, (m & 0x200) != 0);
        p.show(tackPipe, (m & 0x400) != 0);
        p.show(tackLantern, (m & 0x800) != 0);
        // the chanfrein covers the forelock
        if ((m & 0x80) != 0) p.show(forelock, false);
        // the plume sways with the head springs
        if ((m & 0x100) != 0) {
            float surge = s.spring[3], bob = s.spring[2];
            p.rotX(tackPlume, -surge * 0.35f + bob * 0.25f).rotZ(tackPlume, s.spring[0] * 0.2f);
        }
        if (hideLien) {
            if (collarP != null) p.show(collarP, false);
            if (medalP != null) p.show(medalP, false);
            if (bellP != null) p.show(bellP, false);
            if (scarf3 != null) p.show(scarf3.root, false);
            if (scarf5 != null) p.show(scarf5.root, false);
        }
    }

    // --- gaits ------------------------------------------------------------
    // Per-gait leg phase offsets, duty factors, stride lengths and lift heights
    // (fore, hind). Gait index 0 walk, 1 trot, 2 canter; leg order FL FR BL BR.
    private static final float[][] G_OFF  = { {0.25f, 0.75f, 0f, 0.5f}, {0.5f, 0f, 0f, 0.5f}, {0.48f, 0.3f, 0.27f, 0f} };
    private static final float[][] G_DUTY = { {0.62f, 0.62f, 0.64f, 0.64f}, {0.4f, 0.4f, 0.42f, 0.42f}, {0.26f, 0.26f, 0.28f, 0.28f} };
    public static final float[] STRIDE = {29f, 46f, 72f}; // walk, trot, canter
    private static final float[][] G_LIFT = { {5f, 4f}, {9f, 7f}, {11f, 9f} };
    public final float[] gaitW = new float[3]; // walk, trot, canter
    private float gNeck, gHead, gTail;         // per-gait neck, head and tail carry

    private final Part[] gUp = new Part[4], gLo = new Part[4], gHf = new Part[4]; // FL FR BL BR
    // Ground height relative to the body, as a base plus steps at the given z thresholds.
    public float tBase; public float tb0 = 10000f, tb1 = 10000f, tb2 = 10000f;
    public float tb3 = 10000f, tb4 = 10000f, tb5 = 10000f;
    public float ts0, ts1, ts2, ts3, ts4, ts5;
    /**
     * -1 means no jump; values in [0, 1] are jump progress, read by gait.
     */
    public float jumpT = -1f;
    public float terrainPitch;
    public float terrainLift;
    public static final float SIZE = 0.9f;

    private float groundRel(float z) {
        float h = tBase;
        // Each step adds its height for every z at or past its threshold. The 10000 defaults lie
        // beyond any z sampled here, so a step that was never set never counts.
        if (z >= tb0) h += ts0;  if (z >= tb1) h += ts1;  if (z >= tb2) h += ts2;
        if (z >= tb3) h += ts3;  if (z >= tb4) h += ts4;  if (z >= tb5) h += ts5;
        return h;
    }
    /**
     * groundAvg(13) samples 8, 10.5, 13, 15.5 and 18. A step edge inside that window gives only
     * part of its height, so the pitch eases in as the legs cross it.
     */
    private float groundAvg(float z) {
        // five samples spread over 10 units around z
        return (groundRel(z - 5f) + groundRel(z - 2.5f) + groundRel(z)
                + groundRel(z + 2.5f) + groundRel(z + 5f)) / 5f;
    }

    /**
     * Wraps into (-π, π]. The loops handle angles several turns out.
     */
    private static float wrapA(float a) { while (a >  3.14159265f) a -= 6.28318531f; while (a <= -3.14159265f) a += 6.28318531f; return a; }

    /**
     * Sets the body bob, pitch and roll and the leg IK for the blended gait. It also leaves the
     * neck, head and tail carry in gNeck, gHead and gTail for animate.
     */
    private void gait(Pose p, AnimState s, float speed, float standW) {
        // walk -> trot -> canter blend by speed
        float tr = Rigs.ease(Rigs.clamp((speed - 0.7f) / 0.2f, 0f, 1f));
        float ca = Rigs.ease(Rigs.clamp((speed - 1.3f) / 0.2f, 0f, 1f));
        float[] w = gaitW;
        // w[1] = tr * (1 - ca) assumes trot is fully in before canter starts. Keep the trot ramp
        // ending before the canter ramp begins, or the three weights stop adding up to one.
        w[0] = 1f - tr;
        w[1] = tr * (1f - ca);
        w[2] = ca;
        // Gait influence reaches full strength at speed 0.3 and is scaled out as the horse lies
        // down.
        float amt = Rigs.ease(Rigs.clamp(speed / 0.3f, 0f, 1f)) * standW; // gait influence
        // These carries are reset every frame, so an early return below leaves none from the
        // previous frame.
        gTail = 0f; gHead = 0f; gNeck = 0f;
        // terrain under the forelegs (z=13) and hind legs (z=-14.15), sampled separately
        float gF = groundAvg(13f), gH = groundAvg(-14.15f);
        boolean terrain = Math.abs(gF) > 0.01f || Math.abs(gH) > 0.01f || jumpT >= 0f;
        terrainLift = (gF + gH) * 0.5f * standW;
        // 27.15 is the z span between the two sample points, 13 - (-14.15). A 3-unit rise under
        // the fore legs gives a pitch of about -atan(3 / 27.15) ≈ -0.11 rad.
        terrainPitch = -(float) Math.atan2(gF - gH, 27.15f) * standW;
        // jumpT in [0, 1] is jump progress. During a jump the terrain pitch and lift are cleared
        // and jumpLegs poses the legs.
        if (jumpT >= 0f && jumpT <= 1f) { terrainPitch = 0f; terrainLift = 0f; }
        // On flat ground at rest, with no jump, the body and legs are left untouched.
        if (amt <= 0.001f && !terrain) return; // idle on flat ground: untouched
        // u is the stride cycle in [0, 1). 12.5663707 is 4π, giving two bobs per stride at walk
        // and trot; 6.2831853 is 2π, giving one per canter stride.
        float u = fracM(s.walkPhase / 6.2831853f);
        float bobY = w[0] * (-0.6f * (0.5f - 0.5f * Rigs.cos(12.5663707f * u)))
                   + w[1] * 1.3f * Rigs.cos(12.5663707f * (u - 0.45f))
                   + w[2] * 1.8f * Rigs.cos(6.2831853f * (u - 0.88f));
        float pitch = w[2] * -0.085f * Rigs.cos(6.2831853f * (u - 0.14f));
        float roll = w[0] * 0.035f * Rigs.sin(6.2831853f * (u - 0.1f)) + w[1] * 0.015f * Rigs.sin(6.2831853f * u);
        float neckN = w[0] * 0.07f * Rigs.cos(12.5663707f * (u - 0.32f))
                    + w[1] * 0.025f * Rigs.cos(12.5663707f * (u - 0.3f))
                    + w[2] * 0.16f * Rigs.cos(6.2831853f * (u - 0.6f));
        // tail follows the bob a little later, lifted at trot and canter
        float lu = u - 0.1f;
        float tailN = -(w[1] * 0.06f * Rigs.cos(12.5663707f * (lu - 0.45f))
                + w[2] * 0.14f * Rigs.cos(6.2831853f * (lu - 0.88f))) + w[2] * 0.2f + w[1] * 0.08f;
        // On uneven ground the body sinks 60% of the 3-unit crouch even at rest, which leaves the
        // IK legs bent rather than at full reach.
        float crouch = Math.max(amt, terrain ? 0.6f : 0f);
        float oy = -3f * crouch + bobY * amt + terrainLift;
        float bp = pitch * amt + terrainPitch;
        float ju = jumpT;
        if (ju >= 0f && ju <= 1f) {
            float up = Rigs.ease(Rigs.clamp(ju / 0.2f, 0f, 1f)) * (1f - Rigs.ease(Rigs.clamp((ju - 0.25f) / 0.2f, 0f, 1f)));
            float dn = Rigs.ease(Rigs.clamp((ju - 0.55f) / 0.2f, 0f, 1f)) * (1f - Rigs.ease(Rigs.clamp((ju - 0.85f) / 0.15f, 0f, 1f)));
            bp += -0.32f * up + 0.24f * dn;
            neckN += -0.25f * up + 0.3f * Rigs.ease(Rigs.clamp((ju - 0.25f) / 0.25f, 0f, 1f)) * (1f - dn) - 0.15f * dn;
        }
        p.move(body, 0f, oy, 0f).rotX(body, bp).rotZ(body, roll * amt);

        // IK weight is full on any terrain, even standing still, so the hooves follow steps.
        float lw = Math.max(amt, terrain ? 1f : 0f); // leg IK weight
        // During a jump the neck motion applies at full strength whatever the speed. The neck also
        // leans against 60% of the terrain pitch.
        gNeck = neckN * Math.max(amt, ju >= 0f ? 1f : 0f) - 0.6f * terrainPitch;
        gHead = -0.45f * neckN * amt; // bobs against the neck
        gTail = tailN * amt;

        Part[] up = gUp, lo = gLo, hf = gHf; // order FL FR BL BR
        if (ju >= 0f && ju <= 1f) {
            jumpLegs(p, ju, up, lo, hf, oy, bp);
            return;
        }
        // Legs run FL, FR, BL, BR, matching the columns of G_OFF and G_DUTY and the gUp, gLo and
        // gHf slots.
        for (int i = 0; i < 4; i++) {
            boolean fore = i < 2;
            float z = 0f, lift = 0f, liftN = 0f;
            for (int g = 0; g < 3; g++) {
                if (w[g] <= 0f) continue;
                float duty = G_DUTY[g][i];
                float stride = duty * STRIDE[g];
                float ui = fracM(u - G_OFF[g][i]);
                float zz, ll;
                // In stance the hoof slides back from +stride/2 to -stride/2 over the duty share
                // of the cycle. At walk a fore leg has duty 0.62 and stride 0.62 × 29 = 17.98, so
                // it travels from +8.99 to -8.99. In swing it eases forward again with lift
                // sin(πv), which peaks mid-swing.
                if (ui < duty) { zz = stride * 0.5f - stride * (ui / duty); ll = 0f; } // planted
                else { float v = (ui - duty) / (1f - duty); zz = -stride * 0.5f + stride * Rigs.ease(v); ll = Rigs.sin(3.14159265f * v); }
                // liftN is the unitless lift share; it picks the ground probe and tips the hoof.
                // lift is in model units, using G_LIFT per gait for fore and hind.
                z += w[g] * zz; liftN += w[g] * ll; lift += w[g] * ll * G_LIFT[g][fore ? 0 : 1];
            }
            // These are the neutral hoof z values, the same points the terrain is sampled at in
            // gait.
            float zN = fore ? 13f : -14.15f;
            float tz = zN + z * amt;
            // ground under the hoof: a wider, forward-biased probe while the foot is lifted
            float gnd = liftN * amt > 0.02f
                    ? Math.max(groundRel(tz), Math.max(groundRel(tz - 4.5f), groundRel(tz + 6f)))
                    : Math.max(groundRel(tz - 3.6f), Math.max(groundRel(tz), groundRel(tz + 3.6f)));
            // 7 is the hoof pivot height on flat ground from the unrotated offsets: 36 - 8 - 10 -
            // 11 for a fore leg and 36 - 2 - 12 - 15 for a hind leg. Taking the max of three
            // probes sets the hoof on the highest ground near it.
            legIK(p, up[i], lo[i], hf[i], fore, 7f + gnd + lift * amt, tz, oy, bp, liftN * amt, lw);
        }
    }

    private void jumpLegs(Pose p, float ju, Part[] up, Part[] lo, Part[] hf, float oy, float bp) {
        // Fore legs tuck and then land one after the other; the hind legs stay
        // planted at takeoff, tuck, and land last.
        float tuck = Rigs.ease(Rigs.clamp((ju - 0.12f) / 0.18f, 0f, 1f));
        // The hind tuck starts at 0.22, after the fore tuck at 0.12. plantH lets go of the hind
        // hooves between 0.26 and 0.34.
        float tuckH = Rigs.ease(Rigs.clamp((ju - 0.22f) / 0.15f, 0f, 1f));
        float plantH = 1f - Rigs.ease(Rigs.clamp((ju - 0.26f) / 0.08f, 0f, 1f));
        // Fore legs land at staggered times, 0.62 and 0.70, each over 0.14. The hind legs land
        // last, from 0.78.
        float landF0 = Rigs.ease(Rigs.clamp((ju - 0.62f) / 0.14f, 0f, 1f));
        float landF1 = Rigs.ease(Rigs.clamp((ju - 0.70f) / 0.14f, 0f, 1f));
        float landH = Rigs.ease(Rigs.clamp((ju - 0.78f) / 0.14f, 0f, 1f));
        float[] land = {landF0, landF1};
        // k fades out each fore leg's tuck as its landing IK fades in.
        for (int i = 0; i < 2; i++) {
            float k = 1f - land[i];
            p.rotX(up[i], -1.15f * tuck * k).rotX(lo[i], 1.7f * tuck * k).rotX(hf[i], 0.7f * tuck * k);
            // Landing targets are z 19 for FL and z 15 for FR, both ahead of the neutral 13.
            if (land[i] > 0.001f) legIK(p, up[i], lo[i], hf[i], true, 7f + groundRel(19f), 19f - i * 4f, oy, bp, 0f, land[i]);
        }
        for (int i = 2; i < 4; i++) {
            float k = (1f - plantH) * (1f - landH);
            p.rotX(up[i], -0.75f * tuckH * k).rotX(lo[i], 0.95f * tuckH * k).rotX(hf[i], 0.6f * tuckH * k);
            // At takeoff the hind hooves are held at z -22, behind neutral; they land at z -10.
            if (plantH > 0.001f) legIK(p, up[i], lo[i], hf[i], false, 7f + groundRel(-22f), -22f, oy, bp, 0f, plantH);
            if (landH > 0.001f) legIK(p, up[i], lo[i], hf[i], false, 7f + groundRel(-10f), -10f, oy, bp, 0f, landH);
        }
    }

    /**
     * Two-bone IK for one leg so the hoof lands at model-space (targetY, targetZ),
     * given the body's vertical offset and pitch. Knees pick the larger bend,
     * hocks the smaller. The result is blended in by {@code blend}.
     */
    private void legIK(Pose p, Part up, Part low, Part hf, boolean fore,
                       float targetY, float targetZ,
                       float bob, float pitchAdd, float liftBlend, float blend) {
        // The body part sits 36 units above the root, so this puts the hoof target in the body's
        // frame before the pitch is removed; bob is the body's vertical offset from the gait.
        float dy = targetY - (36f + bob);
        float dz = targetZ;
        // rotate the target into the body's pitched frame
        float cb = Rigs.cos(pitchAdd), sb = Rigs.sin(pitchAdd);
        float by =  dy * cb + dz * sb;
        float bz = -dy * sb + dz * cb;
        // relative to the upper leg's pivot
        float ty = by - up.pivotY();
        float tz = bz - up.pivotZ();
        // bone vectors from the child pivots
        float uy = low.pivotY(), uz = low.pivotZ();
        float vy = hf.pivotY(), vz = hf.pivotZ();
        float lu = (float) Math.hypot(uy, uz);
        float lv = (float) Math.hypot(vy, vz);
        // The reach is clamped to between |lu - lv| and lu + lv so the cosine below stays defined.
        // A target out of reach leaves the leg fully straight or fully folded instead of producing
        // NaN.
        float d = Rigs.clamp((float) Math.hypot(ty, tz), Math.abs(lu - lv) + 0.01f, lu + lv - 0.001f);
        // This is the cosine of the angle between the two bone vectors: 1 when the leg is straight
        // (d = lu + lv) and -1 when it is folded flat.
        float c = Rigs.clamp((d * d - lu * lu - lv * lv) / (2f * lu * lv), -1f, 1f);
        float aU = (float) Math.atan2(uz, uy);
        float aV = (float) Math.atan2(vz, vy);
        float g = (float) Math.acos(c);
        // The two bend solutions are +g and -g, each offset by the angle between the bones' rest
        // directions, because the child pivots are not in line.
        float b1 = wrapA(aU - aV + g), b2 = wrapA(aU - aV - g);
        // Choosing by leg type, not by nearness to the current pose, fixes the side each joint
        // folds toward.
        float b = fore ? Math.max(b1, b2) : Math.min(b1, b2);
        // lower joint position after the bend, then the upper angle that aims it at the target
        float wy = uy + Rigs.cos(b) * vy - Rigs.sin(b) * vz;
        float wz = uz + Rigs.sin(b) * vy + Rigs.cos(b) * vz;
        // The upper angle turns the end of the bent chain (wy, wz) onto the target direction (ty,
        // tz).
        float a = wrapA((float) (Math.atan2(tz, ty) - Math.atan2(wz, wy)));
        // hoof kept level with the ground, tipped while lifted
        float hoofT = -(pitchAdd + a + b) + (fore ? 0.9f : 0.6f) * liftBlend;
        // Angles are applied as offsets from each part's rest angle and scaled by blend, so blend
        // 0 leaves the pose unchanged.
        p.rotX(up, wrapA(a - up.restX()) * blend);
        p.rotX(low, wrapA(b - low.restX()) * blend);
        p.rotX(hf, wrapA(hoofT - hf.restX()) * blend);
    }

    /** Fractional part, always in [0, 1). */
    private static float fracM(float v) { return v - (float) Math.floor(v); }

    private static void legFront(Pose p, Part up, Part low, Part hf, float phase, float amt) {
        if (amt <= 0.001f) return;
        float swing = Rigs.sin(phase) * 0.42f * amt;
        float lift = Math.max(0f, -Rigs.cos(phase)) * amt;
        p.rotX(up, swing); p.rotX(low, 0.95f * lift); p.rotX(hf, -swing * 0.5f + 0.3f * lift);
    }
    private static void legHind(Pose p, Part up, Part low, Part hf, float phase, float amt) {
        if (amt <= 0.001f) return;
        float swing = Rigs.sin(phase) * 0.36f * amt;
        float lift = Math.max(0f, -Rigs.cos(phase)) * amt;
        p.rotX(up, swing); p.rotX(low, 0.6f * lift); p.rotX(hf, -swing * 0.5f + 0.3f * lift);
    }

    /** Lying down: the body drops and the legs fold under; sleep curls the head around. */
    private void lieLayer(Pose p, float w, float sleepW) {
        // At full weight the body drops 22 units.
        p.move(body, 0, -22f * w, 0);
        // front legs fold under the chest
        p.rotX(legFR, rad(-88f) * w).rotX(legFL, rad(-84f) * w).rotX(lowFR, rad(172f) * w).rotX(lowFL, rad(164f) * w);
        p.rotX(hoofFR, rad(-10f) * w).rotX(hoofFL, rad(-6f) * w);
        // back legs spread outward and fold
        p.move(legBR, -4f * w, 0, 0).move(legBL, 4f * w, 0, 0);
        p.rotX(legBR, rad(-96f) * w).rotX(legBL, rad(-96f) * w).rotX(lowBR, rad(188f) * w).rotX(lowBL, rad(188f) * w);
        p.rotX(hoofBR, rad(-60f) * w).rotX(hoofBL, rad(-60f) * w);
        // tail curls
        p.rotX(tail[0], rad(-10f) * w).rotX(tail[1], rad(-20f) * w).rotX(tail[2], rad(70f) * w).rotX(tail[3], rad(10f) * w);
        p.rotY(tail[2], rad(18f) * w).rotY(tail[3], rad(14f) * w);
        p.rotX(neck, rad(-6f) * w);

        // sleep curls the head around to rest.
        if (sleepW > 0.001f) {
            // Sleep adds to the lying pose's -6° neck tilt.
            p.rotX(neck, rad(62f) * sleepW).rotY(neck, rad(-16f) * sleepW);
            p.rotX(head, rad(14f) * sleepW);
            p.rotZ(earR[0], rad(24f) * sleepW).rotZ(earL[0], rad(-24f) * sleepW);
            p.rotX(earR[0], rad(30f) * sleepW).rotX(earL[0], rad(30f) * sleepW);
        }
    }

    /** Poses for the current action. Returns the jaw opening. */
    private float actions(Pose p, AnimState s, int cur, float standW, float jaw, float sing) {
        float t = s.time;
        float w = standW;
        switch (cur) {
            case 1: case 19: { // pawing with the right fore; 19 also works the left
                float a = s.play(cur) * w;
                float strike = Rigs.sin(t * 1.1f);
                p.rotX(legFR, (-0.5f + strike * 0.3f) * a).rotX(lowFR, (0.85f + strike * 0.3f) * a);
                p.rotX(neck, 0.3f * a);
                if (cur == 19) {
                    p.rotX(legFL, (-0.15f - strike * 0.2f) * a).rotX(lowFL, Math.max(0f, -strike) * 0.7f * a);
                }
                break;
            }
            case 2: { // head shake, locks flying
                float a = s.play(cur) * w;
                p.rotY(neck, Rigs.sin(6.2831855f * s.actionT) * 0.35f * a).rotX(neck, -0.2f * a)
                        .rotY(head, Rigs.sin(6.2831855f * s.actionT) * 0.35f * a);
                for (int i = 0; i < MANE; i++) {
                    p.rotZ(lock[i], Rigs.sin(6.2831855f * s.actionT * 2f - i * 0.6f) * 0.4f * a);
                }
                break;
            }
            case 3: case 13: { // head down, jaw working
                float a = s.play(cur) * w;
                p.rotX(neck, 1.0f * a).rotX(head, 0.25f * a);
                p.rotX(legFL, -0.1f * a).rotX(legFR, 0.08f * a);
                jaw += Math.max(0f, Rigs.sin(t * 1.2f)) * 0.25f * a;
                break;
            }
            case 6:
            case 12: {
                float a = s.play(cur) * w;
                if (cur == 6) {
                    p.rotX(neck, Rigs.sin(t * 0.45f) * 0.1f * a);
                } else {
                    p.rotX(neck, 0.45f * a).rotZ(head, Rigs.sin(t * 0.25f) * 0.15f * a);
                    for (Part[] e : ears) p.rotZ(e[0], (e == earL ? -0.45f : 0.45f) * a);
                    jaw += 0.1f * a;
                }
                break;
            }
            case 7: case 10: case 22: { // crouch with one fore forward
                float a = s.play(cur) * w;
                p.rotX(body, 0.14f * a).move(body, 0, -3f * a, 0);
                p.rotX(legFR, -0.65f * a).rotX(hoofFR, 0.45f * a).rotX(legFL, 0.3f * a).rotX(lowFL, 0.55f * a);
                p.rotX(legBL, -0.12f * a).rotX(legBR, -0.12f * a);
                p.rotX(neck, (cur == 22 ? 0.4f : 0.7f) * a);
                if (cur != 7) for (int i = 0; i < TAIL; i++) p.rotY(tail[i], Rigs.sin(t * 0.5f - i * 0.5f) * 0.18f * a);
                break;
            }
            case 8: { // head turned to the side and down, jaw working
                float a = s.play(cur) * w;
                p.rotY(neck, 0.95f * a).rotX(neck, 0.4f * a).rotY(head, 0.5f * a);
                jaw += Math.max(0f, Rigs.sin(t * 1.4f)) * 0.22f * a;
                break;
            }
            case 11: { // shimmy
                float a = s.play(cur) * w;
                float sh = Rigs.sin(t * 2.2f) * a;
                p.rotZ(body, sh * 0.08f).rotZ(neck, -sh * 0.3f).rotY(neck, sh * 0.15f);
                for (int i = 0; i < MANE; i++) p.rotZ(lock[i], sh * 0.6f);
                for (int i = 0; i < TAIL; i++) p.rotY(tail[i], -sh * 0.22f);
                break;
            }
            case 14: { // right fore stretched forward
                float a = s.play(cur) * w;
                p.rotX(legFR, -1.1f * a).rotX(lowFR, 0.3f * a).rotX(hoofFR, -0.2f * a);
                p.rotX(body, -0.05f * a).rotX(neck, -0.15f * a);
                p.rotZ(head, -0.18f * a);
                break;
            }
            case 15: { // roll: the barrel rolls through an arc and back
                // This weight is not scaled by standW, so the roll plays even while lying. r arcs
                // from 0 to 1 and back over actionT 0.2 to 0.8.
                float a = s.play(cur); float r = Rigs.sin(3.14159265f * Rigs.clamp((s.actionT - 0.2f) / 0.6f, 0f, 1f));
                p.rotZ(body, r * 2.4f * a).move(body, 0, 4f * r * a, 0);
                p.rotX(neck, -0.3f * r * a);
                break;
            }
            case 16: { // lie on side
                // Lying on the side reaches full pose at play 0.4 and is not scaled by standW.
                float a = s.play(cur); float k = Math.min(1f, a * 2.5f);
                p.rotZ(body, 1.45f * k).move(body, 0, -2f * k, 0);
                p.rotX(legFR, rad(62f) * k).rotX(legFL, rad(62f) * k).rotX(lowFR, rad(-150f) * k).rotX(lowFL, rad(-150f) * k);
                p.rotX(legBR, rad(70f) * k).rotX(legBL, rad(70f) * k).rotX(lowBR, rad(-130f) * k).rotX(lowBL, rad(-130f) * k);
                p.rotX(neck, rad(30f) * k);
                jaw += 0.2f * k;
                break;
            }
            case 17: case 21: { // little bounces
                float a = s.play(cur) * w;
                float hop = Math.abs(Rigs.sin(t * 0.4f));
                // Moving the root makes the whole model hop, legs included.
                p.move(p.model.root(), 0, hop * 6f * a, 0);
                p.rotX(body, -Rigs.sin(t * 0.4f) * 0.1f * a);
                p.rotX(legFL, -0.55f * hop * a).rotX(legFR, -0.55f * hop * a).rotX(lowFL, 0.95f * hop * a).rotX(lowFR, 0.95f * hop * a);
                p.rotX(tail[0], 0.5f * a);
                break;
            }
            case 18: { // sing: head back, jaw working
                p.rotX(neck, -0.4f * sing).rotX(head, -0.5f * sing);
                for (Part[] e : ears) p.rotX(e[0], -0.35f * sing);
                p.rotX(legFR, -0.2f * sing);
                jaw += (0.4f + Rigs.sin(t * 1.5f) * 0.12f) * sing;
                break;
            }
            case 20: { // low crouch, ears back
                float a = s.play(cur) * w;
                p.move(body, 0, -3.5f * a, -1.5f * a).rotX(body, -0.05f * a);
                p.rotX(legBL, -0.3f * a).rotX(legBR, -0.3f * a).rotX(lowBL, 0.5f * a).rotX(lowBR, 0.5f * a);
                p.rotX(legFL, 0.12f * a).rotX(legFR, 0.12f * a);
                p.rotX(neck, 0.4f * a);
                for (Part[] e : ears) p.rotX(e[0], -0.8f * a);
                p.rotX(tail[0], -0.45f * a).rotX(tail[1], 0.2f * a);
                break;
            }
            case 23: { // trotting in place: one diagonal up, then the other
                float a = s.play(cur) * w;
                float beat = Rigs.sin(t * 0.45f);
                float l = Math.max(0f, beat), r = Math.max(0f, -beat);
                p.rotX(legFL, -0.7f * l * a).rotX(lowFL, 1.15f * l * a).rotX(legBR, -0.28f * l * a).rotX(lowBR, 0.55f * l * a);
                p.rotX(legFR, -0.7f * r * a).rotX(lowFR, 1.15f * r * a).rotX(legBL, -0.28f * r * a).rotX(lowBL, 0.55f * r * a);
                p.move(body, 0, Math.abs(beat) * 1.8f * a, 0).rotZ(body, beat * 0.04f * a);
                p.rotX(neck, -0.2f * a).rotY(head, beat * 0.12f * a);
                break;
            }
            case 24: { // head lifts, ears forward, tail up
                float a = s.play(cur) * w;
                p.rotX(neck, -0.4f * a).rotX(head, -0.1f * a);
                for (Part[] e : ears) p.rotX(e[0], 0.25f * a);
                p.rotX(tail[0], 0.3f * a);
                break;
            }
            case 25: { // head and neck thrown up, jaw drops
                float a = s.play(cur);
                p.rotX(neck, -0.3f * a).rotX(head, -0.4f * a);
                jaw += 0.6f * a;
                break;
            }
            case 26: { // signature move
                signature(p, s, w);
                break;
            }
            case 28: { // limping: lower legs lift with the gait, head low
                // Limping reaches full weight at a third of its play.
                float a = Math.min(1f, s.play(cur) * 3f) * w;
                float wobble = 0.3f + 0.55f * Math.max(0f, -Rigs.cos(s.walkPhase));
                p.rotX(lowFL, wobble * a).rotX(lowFR, (0.3f + 0.55f * Math.max(0f, Rigs.cos(s.walkPhase))) * a);
                p.rotX(neck, 0.4f * a).rotX(head, -0.1f * a);
                p.move(body, 0, -1.5f * a, 0);
                for (Part[] e : ears) p.rotX(e[0], 0.3f * a);
                p.rotX(tail[0], -0.25f * a);
                break;
            }
        }
        // Actions 4, 5 and 9 have no case above. Turn spins the root one full revolution over the
        // action.
        if (cur == 4) { // turn around
            p.rotY(p.model.root(), Rigs.ease(s.actionT) * 6.2831853f);
        }
        // Action 5 is a jump from Rigs.jump. Action 9 is a leap arcing to 8 units that also
        // carries the root 10 units forward over the action.
        float j = (cur == 5) ? Rigs.jump(s, 10f) : (cur == 9) ? Rigs.sin(3.14159265f * s.actionT) * 8f : 0f;
        if (j > 0f) {
            p.move(p.model.root(), 0, j * w, (cur == 9) ? s.actionT * 10f * w : 0f);
            // The legs are fully tucked at 5 units of height.
            float tuck = Rigs.clamp(j / 5f, 0f, 1f) * w;
            p.rotX(legFL, -0.5f * tuck).rotX(legFR, -0.5f * tuck).rotX(lowFL, 1.1f * tuck).rotX(lowFR, 1.1f * tuck);
            p.rotX(legBL, 0.45f * tuck).rotX(legBR, 0.45f * tuck);
            if (cur == 9) p.rotX(body, (-0.2f + 0.4f * s.actionT) * w);
        }
        return jaw;
    }

    /** Signature move: gather on the hindquarters, then rear up pawing the air. */
    private void signature(Pose p, AnimState s, float w) {
        float u = s.actionT;
        float t = s.time;
        // gather rises over the first 0.15 of the action and drops back to 0 by 0.25. rear starts
        // at 0.12, so the two overlap briefly.
        float gather = (u < 0.15f) ? Rigs.ease(u / 0.15f) : (u < 0.25f) ? (1f - ((u - 0.15f) / 0.1f)) : 0f;
        // rear holds full strength from 0.34 to 0.80 and is gone by 0.95.
        float rear = Rigs.ease(Rigs.clamp((u - 0.12f) / 0.22f, 0f, 1f)) * (1f - Rigs.ease(Rigs.clamp((u - 0.80f) / 0.15f, 0f, 1f)));
        // gather: sink into the hindquarters
        float r = rear * w;
        p.move(body, 0, -2f * gather * w, -1f * gather * w).rotX(neck, 0.25f * gather * w);
        p.rotX(legBL, -0.2f * gather * w).rotX(legBR, -0.2f * gather * w)
         .rotX(lowBL, 0.35f * gather * w).rotX(lowBR, 0.35f * gather * w);
        // Until the rear weight is above zero, only the gather applies.
        if (r <= 0.001f) return;
        // rear: pitch the body up about the hind leg pivot (y -2, z -13) so the hind legs stay anchored
        float a = rad(52f) * r;
        float ca = Rigs.cos(a), sa = Rigs.sin(a);
        // hy and hz are where the hind pivot (y -2, z -13) ends up after pitching by a. The move
        // puts it back at z -13 and at y 34 - bend. At r = 1 (a = 52°), hy ≈ -11.47 and hz ≈
        // -6.43, so the body moves about +6.97 in y and -6.57 in z. At a = 0 the move is zero.
        float hy = -2f * ca + -13f * sa, hz = -13f * ca - -2f * sa;
        float bend = 2.5f * r;
        p.rotX(body, -a).move(body, 0f, 34f - bend - (36f + hy), -13f - hz);

        // hind legs counter the body pitch
        p.rotX(legBL, a + 0.35f * r).rotX(legBR, a + 0.3f * r)
         .rotX(lowBL, -0.55f * r).rotX(lowBR, -0.5f * r);
        p.rotX(hoofBL, 0.2f * r).rotX(hoofBR, 0.2f * r);

        // fore legs paw the air
        p.rotX(legFL, (-1.15f + Rigs.sin(t * 0.7f) * 0.25f) * r).rotX(lowFL, (1.55f - Rigs.sin(t * 0.7f) * 0.3f) * r);
        p.rotX(legFR, (-1.15f - Rigs.sin(t * 0.7f) * 0.25f) * r).rotX(lowFR, (1.55f + Rigs.sin(t * 0.7f) * 0.3f) * r);
        p.rotX(hoofFL, 0.3f * r).rotX(hoofFR, 0.3f * r);
        p.rotX(neck, rad(26f) * r).rotX(head, rad(-6f) * r);
        for (Part[] e : ears) p.rotX(e[0], -0.25f * r);
        // mane + tail fly back
        for (int i = 0; i < MANE; i++) p.rotX(lock[i], -0.7f * r).rotZ(lock[i], (0.25f + Rigs.sin(t * 0.5f - i * 0.8f) * 0.15f) * r);
        p.rotX(forelock2, -0.5f * r);
        p.rotX(tail[0], 0.45f * r).rotX(tail[1], 0.3f * r).rotX(tail[2], -0.2f * r);
    }

    @Override public float scale() { return 0.29999998f; }
    @Override public float height() { return 73f; }
    @Override public float radius() { return 22f; }
}

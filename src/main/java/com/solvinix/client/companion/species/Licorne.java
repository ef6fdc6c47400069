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
 * The unicorn: a horse with a two-segment spiral horn, a hooked mane,
 * feathered fetlocks and a banded tail.
 *
 * The body runs along local +Z: the head is on +Z, the legs hang below on -Y.
 *
 * Bone chain:
 *
 *   body ── chest (torso, breast)
 *     ├─ neck(26°) ── neckC · mane1..4, each with a hooked lock
 *     │     └─ head(22°) ── skull · jowl · muzzle · jaw
 *     │                      sockR/sockL → eyes · earR/earL · horn → hornTip → sparks
 *     │                      forelock → forelock2
 *     ├─ legFR/FL · legBR/BL → low → hoof, with a feathered fetlock
 *     └─ tail1..4
 *   rainbow (on the root, hidden until the signature)
 */
public final class Licorne extends VanillaSpecies {

    /**
     * A fully-formed coat: every material and glow value the paint pass needs.
     * The tones of each {@link Mat} run dark→light.
     */
    public record Coat(Mat coat, Mat[] mane, Mat muzzle, Mat hoof, Mat feather, Mat horn, Mat spiral,
                       int iris, float hornGlow, boolean glowMane, int glints, boolean prism, int fireflies) {}

    // ── four signature coats, as Mat recipes ───────────────────
    // Tones ordered {dark, …, light}; plain() builds a Mat of the EYE kind.
    private static Mat plain(String n, int... t) { return new Mat(n, Mat.Kind.EYE, t); }
    /**
     * Every Mat here carries five tones, and the paint code reads tone(0) through tone(4)
     * directly.
     */
    private static final Mat    WHITE        = plain("uniWhite",   0x9AA6B4, 0xC0C8D2, 0xDCE1E7, 0xF4F6F8, 0xFFFFFF);
    private static final Mat    WARM_WHITE   = plain("uniWarmWhite", 0xC4B6B0, 0xF0E6DE, 0xFFF6EE, 0xFFFBF6, 0xFFFFFF);
    private static final Mat    PEARL        = Mat.fur("uniPearl", 0xA49CB8, 0xC8C0DA, 0xE2DCF0, 0xF6F2FF, 0xFFFFFF);
    private static final Mat    MUZZLE_PINK  = Mat.fur("uniMuzzle", 0x8A6E7A, 0xB08C98, 0xD0AEB8, 0xE8CCD2, 0xF8E6EA);
    private static final Mat    HORN_PEARL   = plain("hornPearl", 0x9C8A78, 0xC8B8A4, 0xE8DCC8, 0xFAF2E4, 0xFFFFFF);
    private static final Mat    HORN_GOLD    = plain("hornGold", 0x8A5A18, 0xB88228, 0xE0AA40, 0xF6CC66, 0xFFE89A);
    private static final Mat    HOOF_GOLD    = Mat.hard("uniHoofGold", 0x7A5A2E, 0xA27E44, 0xC8A262, 0xE2C688, 0xF6E4B0);
    private static final Mat    HOOF_PEARL   = Mat.hard("uniHoofPearl", 0x7A7288, 0x9E96AE, 0xC2BCD0, 0xDEDAE8, 0xF4F2F8);
    /** Nuage: warm white coat, pink/butter/mint/sky/lilac locks. */
    public static final Coat NUAGE = new Coat(
        WARM_WHITE,
        new Mat[]{ Mat.fur("pastelPink", 0xC07A9A, 0xE09AB8, 0xF4BCD2, 0xFFD8E6, 0xFFF0F6),
                   Mat.fur("pastelButter", 0xC8A05A, 0xE4C27A, 0xF6DE9E, 0xFFF0C4, 0xFFFAE6),
                   Mat.fur("pastelMint", 0x5EA890, 0x7EC8AC, 0xA6E4C8, 0xCCF4E2, 0xEEFFF6),
                   Mat.fur("pastelSky", 0x6A90C8, 0x8CB0E2, 0xB0CEF4, 0xD2E6FF, 0xF0F6FF),
                   Mat.fur("pastelLilac", 0x8A72C0, 0xA892DC, 0xC6B2F0, 0xE0D2FC, 0xF6F0FF) },
        MUZZLE_PINK, HOOF_GOLD, PEARL, HORN_PEARL, HORN_GOLD,
        0x7A5AD8, 0.45F, false, 0, false, 0);
    /** Bonbon: candy-pink coat over blue / lilac / cream locks. */
    public static final Coat BONBON = new Coat(
        plain("candyPink", 0xB46A8C, 0xD68CAC, 0xEEAECA, 0xFFD0E4, 0xFFECF4),
        new Mat[]{ Mat.fur("candyBlue", 0x3E8AC0, 0x5EAEDC, 0x8AD8FF, 0xB8EAFF, 0xE6F8FF),
                   Mat.fur("candyLilac", 0x7A5AB4, 0x9C7CD4, 0xC8A0FF, 0xE0C8FF, 0xF4ECFF),
                   Mat.fur("candyCream", 0xC8A0B4, 0xE2C2D0, 0xF4DEE8, 0xFFF2F8, 0xFFFFFF) },
        Mat.fur("candyNose", 0x8A4A64, 0xAA6080, 0xC87A9A, 0xDE98B2, 0xEEB8CC),
        Mat.hard("hoofLilac", 0x5A4A7A, 0x7A68A0, 0x9C8CC2, 0xBEB0DC, 0xDCD2F0),
        Mat.fur("candyTuft", 0xC8A0B4, 0xE2C2D0, 0xF4DEE8, 0xFFF2F8, 0xFFFFFF),
        HORN_PEARL, plain("hornRose", 0x9A3A6A, 0xC05A8A, 0xE07AAA, 0xF8A2C6, 0xFFD0E4),
        0xD04A8A, 0.45F, false, 0, false, 0);
    /** Minuit: deep indigo coat, silver and violet locks, crystal horn, strong horn glow and fireflies. */
    public static final Coat MINUIT = new Coat(
        plain("midnight", 0x14162E, 0x1E2246, 0x2C315E, 0x3E4478, 0x5860A0),
        new Mat[]{ Mat.fur("midnightSilver", 0x6A72A8, 0x8E96C8, 0xB0B8E4, 0xC8D0FF, 0xE6EAFF),
                   Mat.fur("midnightViolet", 0x3E2A86, 0x5A40AA, 0x765ACC, 0x8A6AE0, 0xA890F0) },
        Mat.fur("midnightNose", 0x0A0A1C, 0x12122A, 0x1C1C3A, 0x28284C, 0x383862),
        Mat.hard("hoofSilver", 0x4A4E66, 0x6A6E88, 0x8C90AA, 0xB0B4CA, 0xD4D8EA),
        Mat.fur("midnightTuft", 0x6A72A8, 0x8E96C8, 0xB0B8E4, 0xC8D0FF, 0xE6EAFF),
        plain("hornCrystal", 0x3A6AA8, 0x5A90CC, 0x86BCEA, 0xB8E2FF, 0xF0FAFF),
        plain("hornStar", 0x8A96C8, 0xB0BCE6, 0xD4DEFA, 0xEEF4FF, 0xFFFFFF),
        0x60E0FF, 0.9F, false, 0, false, 0x9AC8FF);
    /** Prisme: white coat, a full rainbow of mane locks, prism bands on the horn. */
    public static final Coat PRISME = new Coat(
        WHITE,
        new Mat[]{ Mat.fur("prismRed", 0x9A1E3A, 0xD03050, 0xF05A6A, 0xFF8A90, 0xFFC0C0),
                   Mat.fur("prismOrange", 0xA8501A, 0xD8742A, 0xF89A3A, 0xFFBE6A, 0xFFE0A8),
                   Mat.fur("prismYellow", 0xA88A1A, 0xD4B42A, 0xF2D84A, 0xFFEE80, 0xFFFAC0),
                   Mat.fur("prismGreen", 0x2A8A4A, 0x3EB060, 0x5AD47A, 0x8AEEA2, 0xC4FFD2),
                   Mat.fur("prismBlue", 0x2A5AB8, 0x3E7ADC, 0x5AA0F6, 0x8AC2FF, 0xC4E2FF),
                   Mat.fur("prismViolet", 0x5A2AA8, 0x7A44CC, 0x9A62EA, 0xBC8EFA, 0xE0C8FF) },
        MUZZLE_PINK, HOOF_PEARL, PEARL, plain("hornPrism", 0x8A8EA8, 0xB4B8D0, 0xDADCEC, 0xF4F4FC, 0xFFFFFF),
        HORN_GOLD,
        0x8A4AE0, 0.6F, true, 0xFFFFFF, true, 0xF0E0FF);

    /** Id and palette → coat. A registered id wins; otherwise a palette of at least
     * four colours builds a derived coat, and anything else falls back to Nuage. */
    public static Coat coat(String id, int[] p) {
        // Map.of maps reject null keys, so a null id is checked here rather than passed to get.
        Coat c = id == null ? null : COATS.get(id);
        if (c != null) return c;
        // p[3] is the highest index always read, so fewer than four colours cannot build a coat.
        if (p == null || p.length < 4) return NUAGE;
        // Derived coat: p[0] is the coat, p[1] and p[2] the two mane locks, and p[3] the iris. The
        // muzzle is p[0] mixed half-way with a fixed tone.
        Mat coat = Mat.derived("coat", Mat.Kind.FUR, p[0]);
        Mat ma = Mat.derived("maneA", Mat.Kind.FUR, p[1]);
        Mat mb = Mat.derived("maneB", Mat.Kind.FUR, p[2]);
        // The feather reuses maneA. A fifth, non-zero palette entry raises the horn glow from 0.3
        // to 0.5. Derived coats never set glints, prism or fireflies.
        return new Coat(coat, new Mat[]{ ma, mb },
            Mat.derived("muzzle", Mat.Kind.FUR, Col.mix(p[0], 0xC89AA8, 0.5F)),
            HOOF_PEARL, ma, HORN_PEARL, HORN_GOLD, p[3],
            p.length > 4 && p[4] != 0 ? 0.5F : 0.3F, false, 0, false, 0);
    }

    /** The four signature coats, by companion id. */
    public static final Map<String, Coat> COATS = Map.of(
            "licorne_nuage", NUAGE, "licorne_bonbon", BONBON,
            "licorne_minuit", MINUIT, "licorne_prisme", PRISME);

    // ── declared structural counts ────────────────────────────────────
    private static final int   MANE   = 4;          // mane1..mane4 locks
    private static final int   SPARKS = 3;          // three flickering embers
    private static final int   ARC    = 8;          // rainbow plates
    /** Resting neck and head pitch, in degrees. */
    private static final float NECK_PITCH = 26f;
    private static final float HEAD_PITCH = 22f;

    // ── bone rig ──────────────────
    private Part body, chest, neck, head, jaw, horn, hornTip, forelock, forelock2, rainbow;
    /**
     * Field initialisers run in textual order, so these arrays must be declared above ears. ears
     * holds these array objects, and define() fills them in place later.
     */
    private final Part[] earR = new Part[2], earL = new Part[2]; // base, tip (LOP ears)
    private final Part[] tail = new Part[4];                   // t1 root … t4 tip
    private final Part[] mane = new Part[MANE];               // straight rail bones
    private final Part[] lock = new Part[MANE];              // hooked curl tips
    private final Part[] sparks = new Part[SPARKS];
    private final Part[] arc = new Part[ARC];
    /** Four legs × (upper, lower, hoof). */
    private Part legFR, legFL, legBR, legBL, lowFR, lowFL, lowBR, lowBL;
    private Part hoofFR, hoofFL, hoofBR, hoofBL;
    /** Both ears, left then right. */
    private final Part[][] ears = {earL, earR};

    // ── cube rig: the named shapes the paint pass fills ───────
    private Cube torso, breast, neckC, skull, jowl, muzzle, jawC, ear1, ear2;
    private Cube fore1, fore2, horn1, horn2, spark, upper, cannonF, hoofF, fetF;
    private Cube thigh, cannonB, hoofB, fetB, t1, t2, t3, t3s, t4, arcC, arcC2;
    private final Cube[] maneC = new Cube[MANE];
    private final Cube[] lockC = new Cube[MANE];
    private Eye eyeR, eyeL;

    public Licorne() { super("licorne"); }

    // ── blueprint ──────────────────────────

    @Override
    protected void define(CompanionModel m) {
        Part root = m.root();

        // body — the running axis: head +Z, hooves -Y
        body = root.child("body", 0, 11, 0);
        // chest sits at the body origin and holds only the torso cubes. Breathing scales it
        // without stretching the neck, legs or tail, which hang from body.
        chest  = body.child("chest", 0, 0, 0);
        torso  = chest.cube("torso", -3.5f, -3, -6, 7, 6, 12);
        // The torso ends at z = 6, where the breast begins. The breast's back face would sit on
        // the torso front.
        breast = chest.cube("breast", -2.5f, -2, 6, 5, 4, 1).hide(Face.BACK);

        // neck → mane (straight rails + hooked locks)  |  head → face + horn + forelock
        neck = body.child("neck", 0, 1.5f, 5).rot(NECK_PITCH, 0, 0);
        neckC = neck.cube("neck", -2, -2, -2, 4, 10, 4);
        gear(neck, 2, 4, -2, 2, 1, false);
        scarfFrontOpen = false;
        scarf(neck, 2, 1.5f, -2, 2);
        Part up = neck;
        for (int i = 0; i < MANE; i++) {
            // mane1 sits near the neck top. Each later lock is a child of the one before, 3 lower,
            // which matches the cube height of 3. The locks stack flush down the neck.
            mane[i] = up.child("mane" + (i + 1), 0, i == 0 ? 8.5f : -3, i == 0 ? -2 : 0);
            if (i == 0) {
                maneC[i] = mane[i].cube("mane1", -1, -3, -2, 2, 3, 3);
            } else {
                // The cubes after the first hide their top face, which sits exactly on the
                // previous lock's bottom.
                maneC[i] = mane[i].cube("mane" + (i + 1), -1, -3, -2, 2, 3, 3).hide(Face.TOP);
            }
            // the HOOK: each lock curls off its mane bone
            lock[i] = mane[i].child("lock" + (i + 1), 1, -0.5f, -1)
                .rot(-6, 0, 22).detail(0.5f);
            // The first hooked lock is 3 tall; the others are 4.
            lockC[i] = lock[i].cube("lock" + (i + 1), 0, i == 0 ? -3 : -4, -1, 1,
                i == 0 ? 3 : 4, 2);
            up = mane[i];
        }
        head = neck.child("head", 0, 8, 0.5f).rot(HEAD_PITCH, 0, 0);
        skull = head.cube("skull", -2.5f, -2, -2, 5, 5, 5);
        jowl = head.child("jowls", 0, 0, 0).detail(0.5f)
            .cube("jowl", -3, -3, -1.5f, 6, 3, 3);
        // the snout's back face stays open where it meets the skull
        muzzle = head.cube("muzzle", -2, -2, 3, 4, 3, 3).hide(Face.BACK);
        jaw = head.child("jaw", 0, -2, 3);
        jawC = jaw.cube("lip", -1.5f, -1, 0, 3, 1, 3);
        Part sR = head.child("sockR", -2.5f, 0, 0).rot(0, -90, 0), sL = head.child("sockL", 2.5f, 0, 0).rot(0, 90, 0);
        eyeR = eye(sR, "eyeR", 0, 2, 2, 2,  0, 1, 0, 0, 0);
        eyeL = eye(sL, "eyeL", -2, 2, 2, 2, 0, -2, 0, 0, 0);
        for (int e = 0; e < 2; e++) {
            Part[] ear = e == 0 ? earR : earL;
            // The right ear (e == 0) must be built first, because the left ear mirrors the ear1
            // and ear2 cubes it creates.
            ear[0] = head.child(e == 0 ? "earR" : "earL", e == 0 ? -1.5f : 1.5f, 3, -1.5f)
                .rot(-46, 0, e == 0 ? 14 : -14);
            ear[1] = ear[0].child(e == 0 ? "earR2" : "earL2", 0, 2, 0)
                .rot(-6, 0, e == 0 ? -6 : 6);
            // two-part lop ear: base tilted back and out, tip bent back in
            if (e == 0) {
                ear1 = ear[0].cube("ear1", -1, 0, -0.5f, 2, 2, 1).hide(Face.BOTTOM);
                ear2 = ear[1].cube("ear2", -0.5f, 0, -0.5f, 1, 1, 1).hide(Face.BOTTOM);
            } else {
                ear[0].mirror(ear1, -1, 0, -0.5f);
                ear[1].mirror(ear2, -0.5f, 0, -0.5f);
            }
        }
        // the horn is TWO segments with a slight kink, tilted back 18°
        horn = head.child("horn", 0, 2, 2).rot(-18, 0, 0);
        horn1 = horn.cube("horn1", -1, 0, -1, 2, 4, 2).hide(Face.BOTTOM);
        hornTip = horn.child("hornTip", 0, 4, 0).rot(-3, 0, 0);
        // horn2 starts 1 below its bone and overlaps the top of horn1, so the kink shows no gap.
        horn2 = hornTip.cube("horn2", -0.5f, -1, -0.5f, 1, 5, 1).hide(Face.BOTTOM);
        for (int i = 0; i < SPARKS; i++) {
            // All three sparks start hidden and share one cube. Only sparkBurst and the idle spark
            // in animate show them.
            sparks[i] = hornTip.child("spark" + i, 0, 4, 0).hidden();
            if (i == 0) spark = sparks[i].cube("spark", -0.5f, -0.5f, -0.5f, 1, 1, 1);
            else sparks[i].share(spark, -0.5f, -0.5f, -0.5f);
        }
        // the FORELOCK: a two-part fringe, its tip bent off to the side
        forelock = head.child("forelock", -1, 3, -3).rot(-6, 0, 0);
        fore1 = forelock.cube("fore1", -1, 0, 0, 2, 1, 2);
        forelock2 = forelock.child("forelock2", -1, 0.5f, 1).rot(10, 0, -70);
        fore2 = forelock2.cube("fore2", -0.5f, -1, -1, 1, 1, 3);

        // legs hang from the underside of the body; the hind legs rest tilted 8°
        // with the hock bent back 16°
        legFR = body.child("legFR", -2, -2, 4.5f);
        upper = legFR.cube("forearm", -1, -4, -1, 2, 4, 2).hide(Face.TOP);
        lowFR = legFR.child("lowFR", 0, -4, 0);
        cannonF = lowFR.cube("cannonF", -1, -3, -1, 2, 3, 2);
        hoofFR = lowFR.child("hoofFR", 0, -3, 0);
        hoofF = hoofFR.cube("hoofF", -1, -2, -1, 2, 2, 2);
        // the FEATHERED fetlock: a tuft cresting the hoof
        fetF = lowFR.child("fetFR", 0, 0, 0).detail(0.5f)
            .cube("fetF", -1.5f, -4, -1.5f, 3, 2, 3);
        legFL = body.child("legFL", 2, -2, 4.5f);
        legFL.mirror(upper, -1, -4, -1); lowFL = legFL.child("lowFL", 0, -4, 0);
        lowFL.mirror(cannonF, -1, -3, -1); hoofFL = lowFL.child("hoofFL", 0, -3, 0);
        hoofFL.mirror(hoofF, -1, -2, -1);
        lowFL.child("fetFL", 0, 0, 0).detail(0.5f).mirror(fetF, -1.5f, -4, -1.5f);
        legBR = body.child("legBR", -2, -2, -4.5f).rot(8, 0, 0);
        thigh = legBR.cube("gaskin", -1.5f, -4, -2, 3, 5, 3);
        lowBR = legBR.child("lowBR", 0, -4, -0.5f).rot(-16, 0, 0);
        cannonB = lowBR.cube("cannonB", -1, -3, -1, 2, 3, 2);
        hoofBR = lowBR.child("hoofBR", 0, -3, 0).rot(8, 0, 0);
        hoofB = hoofBR.cube("hoofB", -1, -2, -1, 2, 2, 2);
        fetB = lowBR.child("fetBR", 0, 0, 0).detail(0.5f)
            .cube("fetB", -1.5f, -4, -1.5f, 3, 2, 3);
        legBL = body.child("legBL", 2, -2, -4.5f).rot(8, 0, 0);
        legBL.mirror(thigh, -1.5f, -4, -2); lowBL = legBL.child("lowBL", 0, -4, -0.5f).rot(-16, 0, 0);
        lowBL.mirror(cannonB, -1, -3, -1); hoofBL = lowBL.child("hoofBL", 0, -3, 0).rot(8, 0, 0);
        hoofBL.mirror(hoofB, -1, -2, -1);
        lowBL.child("fetBL", 0, 0, 0).detail(0.5f).mirror(fetB, -1.5f, -4, -1.5f);
        // the tail's ROOT sits on the torso's -Z end, then sweeps behind (-Z)
        tail[0] = body.child("tail1", 0, 2, -6).rot(-28, 0, 0);
        t1 = tail[0].cube("t1", -1, -1, -2, 2, 2, 3);
        tail[1] = tail[0].child("tail2", 0, 0, -2).rot(-36, 0, 0);
        t2 = tail[1].cube("t2", -1.5f, -1.5f, -4, 3, 3, 4);
        tail[2] = tail[1].child("tail3", 0, 0, -4).rot(-10, 0, 0);
        t3 = tail[2].cube("t3", -1.5f, -1.5f, -4, 3, 3, 4);
        t3s = tail[2].child("tail3Shell", 0, 0, 0).detail(0.5f)
            .cube("t3s", -2, -2, -3.5f, 4, 4, 3);
        tail[3] = tail[2].child("tail4", 0, 0, -4).rot(-6, 0, 0);
        t4 = tail[3].cube("t4", -1, -1, -3, 2, 2, 3);

        // the rainbow: eight flat plates on a half circle, hidden until the signature
        rainbow = root.child("rainbow", 0, 13, -2).hidden();
        for (int s = 0; s < ARC; s++) {
            // The plates sit at angle π(s + 0.5)/8, from about 11.25° to 168.75°, so no plate
            // lands on either end of the half circle. For s = 0: y ≈ 1.27, z ≈ 6.37, pitch ≈
            // 78.75°.
            float t = (float) Math.PI * (s + 0.5f) / ARC;
            float r = 6.5f;
            // The pitch keeps each plate tangent to the arc. Odd plates are nudged half a unit
            // along X.
            arc[s] = rainbow.child("arc" + s, (s & 1) * 0.5f, r * Rigs.sin(t), r * Rigs.cos(t))
                .rot(90 - (float) Math.toDegrees(t), 0, 0);
            // Only plates 0 and 1 own cubes. The even plates share arcC and the odd ones share
            // arcC2, so the paint pass fills just two.
            if (s == 0)      arcC = arc[s].cube("arc", 0, -2.5f, -1.5f, 0, 5, 3);
            else if (s == 1) arcC2 = arc[s].cube("arcB", 0, -2.5f, -1.5f, 0, 5, 3);
            else             arc[s].share(((s & 1) == 0) ? arcC : arcC2, 0, -2.5f, -1.5f);
        }
    }

    // ── the paint list ────────

    @Override
    protected void paintCoat(Painter p, PixelPainter x, String coatId) {
        Coat c = coat(coatId, p.look.palette());

        // body skin
        p.fill(torso, t -> x.c(c.coat, t));
        p.fill(breast, t -> x.c(c.coat, t));
        // the neck's front panel sits one tone darker
        p.fill(neckC, t -> x.c(c.coat, t, t.face == Face.FRONT ? -1 : 0));
        p.fill(skull, t -> x.c(c.coat, t));
        // the jowl frames the throat, notched along its lower row
        p.fill(jowl, t -> { x.keepZY(t, PixelPainter.mask("###", "###", "_#_")); return x.c(c.coat, t); });
        // muzzle colour on the front, the underside and the tip
        p.fill(muzzle, t -> (t.face == Face.FRONT || t.face == Face.BOTTOM || t.lz > 4.5f)
            ? x.c(c.muzzle, t) : x.c(c.coat, t));
        p.fill(jawC, t -> x.c(c.muzzle, t, t.lz > 2f ? 0 : -1)); // the lip, darker toward the back
        // two nostrils over a darker mouth row on the muzzle's front face
        Map<Character, Integer> pal = PixelPainter.pal('n', c.muzzle.tone(0), 'm', c.muzzle.tone(1));
        // The 4×3 pattern covers the muzzle's whole 4-wide, 3-tall front face.
        x.stamp(muzzle, Face.FRONT, 0, 0, new String[]{"n..n", "....", "mmmm"}, pal);
        // LOP EARS: a mane-tinted row on the front face
        p.fill(ear1, t -> {
            if (t.face == Face.FRONT) return t.j == 1
                ? x.c(c.mane[0], t, -1)             // the mane-tinted ear row
                : x.c(c.coat, t, -1);
            return x.c(c.coat, t);
        });
        p.fill(ear2, t -> x.c(c.coat, t, -1));     // the ear tip, one tone darker

        // HORN: a glowing spiral band wrapping all four sides
        p.fill(horn1, t -> hornC(x, c, t, 0));
        p.fill(horn2, t -> hornC(x, c, t, 1));

        p.fill(spark, t -> {
            // a white-hot ember: pure white top over the spiral's lightest tone
            t.glow = 0xFFFFFF; t.glowA = 0.95f;
            return t.face == Face.TOP ? 0xFFFFFF : c.spiral.tone(4);
        });

        // ── mane and tail hair, with notched tips ───
        int nMane = c.mane.length;
        p.fill(fore1, t -> hairC(x, c, c.mane[0], t, 0));
        p.fill(fore2, t -> {
            x.jag(t, 1);
            // The modulo keeps the index valid even for a one-material mane.
            return hairC(x, c, c.mane[1 % nMane], t, 0);
        });
        for (int i = 0; i < MANE; i++) {
            // Locks cycle through the coat's mane materials. Bonbon's three repeat the first on
            // lock 4, Minuit's two alternate, and derived coats alternate maneA and maneB.
            Mat mm = c.mane[i % nMane];
            p.fill(maneC[i], t -> {
                x.jagBack(t, 1);
                return hairC(x, c, mm, t, 0);
            });
            p.fill(lockC[i], t -> {
                x.jag(t, 2);
                return hairC(x, c, mm, t, t.face == Face.RIGHT ? 0 : -1);
            });
        }
        p.fill(t1, t -> t.face == Face.TOP ? x.c(c.coat, t) : hairC(x, c, c.mane[0], t, -1));
        p.fill(t2, t -> hairC(x, c, band(c, t, 0), t, 0));
        p.fill(t3, t -> hairC(x, c, band(c, t, 1), t, 0));
        // the tail shell is notched at both ends
        p.fill(t3s, t -> {
            x.jag(t, 2);
            x.jagBack(t, 2);
            return hairC(x, c, band(c, t, 1), t, 0);
        });
        p.fill(t4, t -> {
            x.jagBack(t, 2);
            return hairC(x, c, band(c, t, 2), t, 1);
        });

        // ── legs and hooves ────────────
        p.fill(upper, t -> x.c(c.coat, t));
        p.fill(thigh, t -> x.c(c.coat, t));
        p.fill(cannonF, t -> x.c(c.coat, t));
        p.fill(cannonB, t -> x.c(c.coat, t));
        p.fill(hoofF, t -> x.c(c.hoof, t, t.face == Face.TOP ? 1 : 0));   // hoof top one tone lighter
        p.fill(hoofB, t -> x.c(c.hoof, t, t.face == Face.TOP ? 1 : 0));
        // feathered fetlocks: open top, jagged edges
        for (Cube feet : new Cube[]{fetF, fetB})
            p.fill(feet, t -> {
                // alpha 0 clears the top so the tuft reads as open over the hoof.
                if (t.face == Face.TOP) { t.alpha = 0; return 0; }     // the top face is left clear
                x.jag(t, 1);
                return x.c(c.feather, t, t.face == Face.BOTTOM ? -1 : 0);
            });

        // ── rainbow plates glow in bands by row ─────────
        for (Cube plate : new Cube[]{arcC, arcC2}) p.fill(plate, t -> {
            // Each plate is 5 rows tall, one per band. The row index is clamped to the five bands.
            int col = ARC_BANDS[Math.max(0, Math.min(ARC_BANDS.length - 1, t.j))];
            t.glow = col; t.glowA = 0.6f;
            return col;
        });

        // ── eyes ───────────────────
        int lash = Col.shade(c.mane[0].tone(0), 0.7f);
        // The lash row is ceil(fh) - 1, so a face 1.5 tall has rows 0 and 1 and the lash on row 1.
        for (Eye e : new Eye[]{eyeR, eyeL}) {
            // the top row of the upper lid's front draws the lash
            p.fill(e.upperCube, t -> (t.face == Face.FRONT && t.j == (int) Math.ceil(t.fh) - 1)
                ? lash : x.c(c.coat, t));
            p.fill(e.lowerCube, t -> x.c(c.coat, t));
            p.fill(e.pupilCube, t -> 0x100A14);
        }
        // iris, highlight and lash stamped on each side of the skull
        Map<Character, Integer> eyes = PixelPainter.pal('I', c.iris, 'h', 0xF4F6F8,
            'd', Col.shade(c.iris, 0.55f), 'L', lash);
        // The skull is 5 wide and the pattern 2 wide. Columns 1 and 2 (1 + 2 + 2 = 5) place the
        // two eyes as mirror images, and their rows are mirrored to match.
        x.stamp(skull, Face.LEFT, 1, 0, new String[]{"LL", "Ih", "dI"}, eyes);
        x.stamp(skull, Face.RIGHT, 2, 0, new String[]{"LL", "hI", "Id"}, eyes);
    }

    /** The five rainbow bands, red to violet. */
    private static final int[] ARC_BANDS =
        {0xFF6A8A, 0xFFD45A, 0x7AE08A, 0x6AB8FF, 0xB08AFF};

    /** Picks a mane material in diagonal stripes across a tail segment, offset per bone. */
    private static Mat band(Coat c, Texel t, int bone) {
        int n = c.mane.length;
        // The +2 moves the segment's negative coordinates (down to -2) to start near 0. Stripes
        // step one material per texel along x and y, and bone shifts the pattern per segment.
        int k = Math.floorMod((int) Math.floor(t.lx + 2) + (int) Math.floor(t.ly + 2) + bone, n);
        return c.mane[k];
    }

    /** The glowing spiral horn; seg 0 is the base, 1 the tip. */
    private static int hornC(PixelPainter x, Coat c, Texel t, int seg) {
        // Both segments map onto one height scale. horn2's bone sits 4 above horn1's, so its (ly +
        // 3) equals (ly + 4) - 1. A horn height H then gives tipK = (H - 1) / 7: 0 at height 1,
        // 3/7 at the top of horn1, and 1 at the tip of horn2.
        float tipK = seg == 0
            ? Rigs.clamp((t.ly - 1) / 7f, 0, 1)
            : Rigs.clamp((t.ly + 3) / 7f, 0, 1);
        int tone = (t.face == Face.FRONT || t.face == Face.LEFT) ? 3 : 2;
        // the top cap glows in the spiral's lightest tone
        if (t.face == Face.TOP) {
            t.glow = c.spiral.tone(4);
            // The cap is always brighter than the shaft, capped at 1. Nuage gets 0.75; Minuit and
            // Prisme reach 1.0.
            t.glowA = Math.min(1f, c.hornGlow + 0.30f);
            return c.spiral.tone(4);
        }
        // diagonal spiral bands: every third texel, counted around all four sides
        int w = (seg == 0) ? 2 : 1;
        // Faces are counted around the horn as FRONT, LEFT, BACK, then the rest. With w texels per
        // face, u runs 0..7 on horn1 and 0..3 on horn2.
        int k = (t.face == Face.FRONT) ? 0 : (t.face == Face.LEFT) ? 1 : (t.face == Face.BACK) ? 2 : 3;
        int u = k * w + t.i;
        // horn2 adds the same 4 rows so the spiral bands run on across the joint instead of
        // restarting.
        int row = seg == 0 ? (int) Math.floor(t.ly) : (int) Math.floor(t.ly) + 4;
        // A texel is on a band when (row - u) is a multiple of 3. The band moves one texel around
        // per row, which makes the diagonal. On horn1 row 0 the bands are at u = 0, 3 and 6; on
        // row 1 they are at u = 1, 4 and 7.
        boolean band = Math.floorMod(row - u, 3) == 0;
        int col;
        if (band) {
            // With prism set, each band row takes the next mane lock's colour, cycling through all
            // of them. floorMod keeps the index in range for any row.
            Mat m = c.prism ? c.mane[Math.floorMod(row, c.mane.length)] : c.spiral;
            col = m.tone(Math.max(0, tone - 1));
        } else {
            // between the bands, blend from horn to spiral toward the tip
            int a = c.horn.tone(Math.min(4, tone + 1));
            int b = c.spiral.tone(tone);
            // The blend weight is 0.85·tipK² + 0.15·tipK. It is 0 at the base, 0.29 at tipK 0.5
            // and 1.0 at the tip, so the spiral colour takes over late.
            col = Col.mix(a, b, tipK * tipK * 0.85f + 0.15f * tipK);
        }
        t.glow = col;
        // The glow grows from 55% to 100% of hornGlow toward the tip. For Minuit (0.9) that is
        // 0.495 at the base and 0.9 at the tip.
        t.glowA = Math.min(1f, c.hornGlow * (0.55f + 0.45f * tipK));
        return col;
    }

    /** The single hair material plus the one-pixel glint stars shared by all the hair. */
    private static int hairC(PixelPainter x, Coat c, Mat m, Texel t, int shift) {
        // glints is a colour, with 0 meaning none. About one texel in eleven, chosen by position
        // hash, becomes a glint in the lightest tone, and the shift is ignored.
        if (c.glints != 0 && SkinNoise.hash(t.u, t.v, 0x11C0) % 11 == 0) {
            t.glow = c.glints; t.glowA = 0.8f;
            return m.tone(4);
        }
        if (c.glowMane) { t.glow = m.tone(3); t.glowA = 0.3f; }
        return x.c(m, t, shift);
    }

    @Override public boolean alwaysGlow() { return true; }

    /** Firefly colour for a registered coat, or 0 for none. */
    @Override public int fireflyColor(String coatId) {
        // Only registered coats have fireflies. Derived and unknown coats return 0, and the null
        // check again keeps a null id away from Map.of.
        Coat c = coatId == null ? null : COATS.get(coatId);
        return c == null ? 0 : c.fireflies;
    }

    // ── animation ──────

    private final float[] lids = new float[2];

    @Override
    public void animate(Pose p, AnimState s) {
        float t = s.time;
        boolean d = s.detail;       // without detail, no actions or idle extras
        // Without detail cur is 0, which matches no action below, so every action and eye override
        // is skipped.
        int cur = d ? s.current() : 0;
        // sleep weight: the sleep state or the sleep action
        float sleepW = Math.max(Rigs.ease(s.sleep),
            d ? Math.min(1f, s.play(27) * 3f) : 0f);
        float sing = d ? s.play(18) : 0f;
        // lying down: the sit state or the lie-down actions, suppressed by sleep
        float lieW = Math.max(Rigs.ease(s.sit), d ? Math.max(s.play(15),
            s.play(16)) : 0f) * (1f - sleepW);
        // lieW is already scaled down by sleep, so taking the max lets sleep replace lying rather
        // than add to it.
        float downW = Math.max(lieW, sleepW);
        // standW is the "on-your-feet" weight that gates the locomotion layers
        float standW = Rigs.clamp(1f - downW, 0f, 1f);

        float speed = s.walkSpeed * standW;
        float walk = Rigs.clamp(speed, 0, 1.6f);                                   // ambling weight
        // run goes from 0 at walkSpeed 1.2 to full at 1.7, and is gated by standing.
        float run = Rigs.clamp((s.walkSpeed - 1.2f) / 0.5f, 0, 1) * standW;        // full extension
        float happy = s.happy * standW;
        float sway = s.spring[0];
        float swayTip = s.spring[1];
        float bob = s.spring[2];
        float surge = s.spring[3];

        // ── legs: a walk/run cycle plus mid-air tuck ──────────────────
        float ph = s.walkPhase;
        // The gait blends from trot to gallop between speeds 1.1 and 1.6.
        float gallop = Rigs.clamp((speed - 1.1f) / 0.5f, 0, 1);                    // blend from trot to gallop phasing
        // In the trot, FL pairs with BR and FR with BL, half a cycle apart. In the gallop the
        // fronts move together (FR 0.35 behind) and the hinds half a cycle later. BL is ph + π in
        // both.
        float aFL = ph, aFR = Rigs.lerp(ph + (float) Math.PI, ph + 0.35f, gallop); // trot diagonals / gallop pairs
        float aBL = Rigs.lerp(ph + (float) Math.PI, ph + (float) Math.PI, gallop);
        float aBR = Rigs.lerp(ph, ph + (float) Math.PI + 0.35f, gallop);
        legFront(p, legFL, lowFL, hoofFL, aFL, walk);
        legFront(p, legFR, lowFR, hoofFR, aFR, walk);
        legHind(p, legBL, lowBL, hoofBL, aBL, walk);
        legHind(p, legBR, lowBR, hoofBR, aBR, walk);
        // stride bob, plus a lift on each gallop stride
        p.move(body, 0, Rigs.strideBob(ph, speed, 0.45f) + gallop * Math.max(0, Rigs.sin(ph)) * 0.7f, 0);
        // gallop pitch plus a lean with vertical velocity
        p.rotX(body, Rigs.sin(ph + 0.6f) * 0.09f * gallop + Rigs.clamp(-s.vy * 1.2f, -0.3f, 0.3f) * standW);
        // The stride roll fades out below speed 1. The turn lean is capped at ±0.18.
        p.rotZ(body, Rigs.sin(ph) * 0.03f * Rigs.clamp(speed, 0, 1) - Rigs.clamp(s.turn * 2f, -0.18f, 0.18f) * standW);   // per-stride ROLL + lean into the turn
        if (!s.onGround) {
            float tuck = Rigs.clamp(Math.abs(s.vy) * 4f, 0, 1) * standW;
            p.rotX(legFL, -0.5f * tuck).rotX(legFR, -0.5f * tuck).rotX(lowFL, 1.1f * tuck).rotX(lowFR, 1.1f * tuck); // fronts gather
            p.rotX(legBL,  0.4f * tuck).rotX(legBR,  0.4f * tuck);                                                    // hinds trail slightly
        }
        // landing: squash low and wide
        if (s.landing > 0) {
            float l = s.landing * standW;
            // A landing of 1 squashes height by 6% and widens X and Z by 3%.
            p.scale(body, 1 + 0.03f * l, 1 - 0.06f * l, 1 + 0.03f * l);
        }

        // ── breathing: a quicker awake breath, a slower deeper one asleep ────────
        float breath = Rigs.sin(t * 0.10f) * 0.014f * (1 - sleepW) + Rigs.sin(t * 0.055f) * 0.028f * sleepW;
        // One breath value drives all three axes. Awake it is fast and shallow (0.014 at 0.10);
        // asleep it is slower and deeper (0.028 at 0.055), blended by sleepW.
        p.scale(chest, 1 + breath * 0.6f, 1 + breath, 1 + breath * 0.3f);

        // ── head + neck: look-at, then expression ──
        float aw = 1 - sleepW;                                                 // one awake gate every expression dial reads
        // Yaw is split 0.45 neck / 0.4 head, so the full ±1.1 clamp turns the head about 0.94 rad
        // in all.
        float hy = Rigs.clamp(s.headYaw, -1.1f, 1.1f) * aw;
        float hp = Rigs.clamp(s.headPitch, -0.6f, 0.7f) * aw;
        p.rotY(neck, hy * 0.45f).rotY(head, hy * 0.4f);
        p.rotX(neck, hp * 0.35f).rotX(head, hp * 0.45f);
        p.rotZ(head, (d ? Rigs.curiousTilt(t, s.seed) * 0.6f : 0f) * standW);                // a curious head tilt
        p.rotY(neck, Rigs.clamp(s.turn * 3f, -0.35f, 0.35f) * standW);                   // the neck leads into the turn
        float nod = Rigs.sin(ph * 2f) * 0.06f * Rigs.clamp(walk, 0, 1) * (1 - gallop);       // walking nod, fading into the gallop
        p.rotX(neck, nod + 0.22f * run).rotX(head, -0.10f * run);                  // nod + the reach of the run

        // ears: pinned back by speed, happiness and surge, bounced by the spring
        if (d) Rigs.earTwitch(p, earL[0], earR[0], t, s.seed, aw);
        float earBack = -0.45f * run - 0.20f * happy - surge * 0.2f;
        for (Part[] e : ears) { p.rotX(e[0], earBack - bob * 0.2f); p.rotX(e[1], -bob * 0.3f); }

        // the mane locks swing with the spring, the gait and a slow idle wave
        float gaitBounce = Rigs.sin(ph * 2f - 0.8f) * 0.12f * Rigs.clamp(walk, 0f, 1.2f);
        for (int i = 0; i < MANE; i++) {
            // k runs 0.6, 0.8, 1.0, 1.2, so the lower locks swing farther.
            float k = 0.6f + i * 0.2f;
            p.rotZ(lock[i], (sway * 0.35f - bob * 0.25f) * k + gaitBounce * k + Rigs.sin(t * 0.08f - i * 0.7f) * 0.04f * aw);
            p.rotX(lock[i], -surge * 0.45f * k - run * 0.5f);
            p.rotZ(mane[i], sway * 0.06f);
        }
        p.rotZ(forelock2, -bob * 0.3f + gaitBounce * 0.4f).rotX(forelock2, -surge * 0.3f);

        // tail: a calm idle wave, a brisk wag when happy or playing, and an occasional swish
        float wagA = d ? Math.max(s.play(6), s.play(12)) : 0f;
        // Asleep, the calm wave drops to 30%. A full run cuts it by a further 60%.
        float calm = 0.06f * Rigs.lerp(1f, 0.3f, sleepW) * (1 - run * 0.6f);
        float brisk = 0.14f * Rigs.clamp(happy * 0.6f + wagA, 0, 1) * (1 - sleepW);
        float swish = d ? Rigs.pulse(t, s.seed, 41, 120f, 18f) * 0.35f * aw : 0f;
        for (int i = 0; i < 4; i++) {
            float k = 1.0f + i * 0.3f;               // 1.0,1.3,1.6,1.9 — swing grows to the tip
            // sin(π/2 - 0.4i) gives 1, 0.92, 0.70, 0.36, so the swish is strongest at the root.
            float wave = Rigs.sin(t * 0.08f - i * 0.55f) * calm + Rigs.sin(t * 0.34f - i * 0.55f) * brisk
                + swish * Rigs.sin(1.5707964f - i * 0.4f) * 0.50f;
            p.rotY(tail[i], wave * k - (i < 2 ? sway * 0.3f : swayTip * 0.3f));
            p.rotX(tail[i], bob * 0.15f * k);       // the whole tail bobs with the spring, tip more
        }
        // the tail lifts when running, happy or surging
        p.rotX(tail[0], 0.70f * run + rad(30f) * happy + surge * 0.3f);
        p.rotX(tail[1], 0.45f * run + surge * 0.25f);
        p.rotX(tail[2], 0.15f * run);
        float jawOpen = run * 0.08f;
        p.rotX(neck, rad(-8f) * happy);
        if (downW > 0.001f) lieLayer(p, downW, sleepW);

        // action overlays, blended in over the base pose
        if (d) jawOpen = actions(p, s, cur, standW, jawOpen, sing);

        // Actions may add to the jaw, so the clamp to 0–0.7 is applied after them.
        p.rotX(jaw, Rigs.clamp(jawOpen, 0, 0.7f));

        // an occasional spark rising off the horn, more often when happy
        if (d && cur != 26 && aw > 0.5f) {
            // The signature (26) runs its own burst on these same sparks, so the idle spark stays
            // off during it.
            float g = Math.max(Rigs.pulse(t, s.seed, 57, 220f, 14f), Rigs.pulse(t, s.seed, 59, 70f, 12f) * s.happy);
            // The spark is shown only this frame. Its scale follows a sine hump over the pulse,
            // floored at 0.1.
            if (g > 0.01f) { p.show(sparks[0], true); p.move(sparks[0], 0, 1.2f * g, 0); p.scale(sparks[0], Math.max(0.1f, Rigs.sin((float) Math.PI * g))); }
        }
        // blink and squint, overridden by some actions
        expression(s, lids);
        float blink = lids[0], squint = lids[1];
        // These action ids force the eyes shut and override the blink from expression().
        if (cur == 12 || cur == 25 || cur == 27 || cur == 8 || cur == 16) blink = 1f;                                     // eyes closed
        if (cur == 18)                                            blink = Math.max(blink, 0.5f);                      // half-lidded while singing
        if (cur == 24) { squint = 0f; blink = 0f; }                                                                   // wide open
        if (cur == 26) { blink = 0f; squint = 0.5f; }

        poseEye(p, eyeR, blink, squint, 0);
        poseEye(p, eyeL, blink, squint, 0);
        poseGear(p, s, lieW * 0.3f, rad(NECK_PITCH) + 0.22f * run);
    }

    /** Front leg stride: swing at the shoulder, fold the lower leg on the lift. */
    private static void legFront(Pose p, Part up, Part low, Part hf, float phase, float amt) {
        if (amt <= 0.001f) return;
        float swing = Rigs.sin(phase) * 0.5f * amt;
        // lift is non-zero only during the half cycle where cos(phase) < 0, so the knee folds only
        // then.
        float lift = Math.max(0, -Rigs.cos(phase)) * amt;
        p.rotX(up, swing);
        p.rotX(low, 1.05f * lift);
        // The hoof turns against 60% of the swing, which keeps it nearer level through the stride.
        p.rotX(hf, -swing * 0.6f + 0.3f * lift);
    }

    /** Hind leg stride: a shorter swing and a smaller hock fold than the front. */
    private static void legHind(Pose p, Part up, Part low, Part hf, float phase, float amt) {
        if (amt <= 0.001f) return;
        float swing = Rigs.sin(phase) * 0.45f * amt;
        float lift = Math.max(0, -Rigs.cos(phase)) * amt;
        p.rotX(up, swing);
        p.rotX(low, 0.7f * lift);
        p.rotX(hf, -swing * 0.6f + 0.3f * lift);
    }

    /** Lying down: the body sinks, the legs fold under and the tail curls;
     *  sleep also drops the head and lays the ears out. */
    private void lieLayer(Pose p, float w, float sleepW) {
        p.move(body, 0, -6.5f * w, 0);
        p.rotX(legFR, rad(-88f) * w).rotX(legFL, rad(-84f) * w)
            .rotX(lowFR, rad(172f) * w).rotX(lowFL, rad(164f) * w);
        p.rotX(hoofFR, rad(-10f) * w).rotX(hoofFL, rad(-6f) * w);
        // The hind legs move outward, right to -X and left to +X, before folding under.
        p.move(legBR, -1.6f * w, 0, 0).move(legBL, 1.6f * w, 0, 0);
        p.rotX(legBR, rad(-96f) * w).rotX(legBL, rad(-96f) * w)
            .rotX(lowBR, rad(188f) * w).rotX(lowBL, rad(188f) * w);
        p.rotX(hoofBR, rad(-70f) * w).rotX(hoofBL, rad(-70f) * w);
        p.rotX(tail[0], rad(-18f) * w).rotX(tail[1], rad(-14f) * w)
            .rotX(tail[2], rad(92f) * w).rotX(tail[3], rad(6f) * w);
        p.rotY(tail[2], rad(18f) * w).rotY(tail[3], rad(14f) * w);
        p.rotX(neck, rad(-4f) * w);
        // Only sleep drops the head 70° and lays the ears out. Plain lying keeps them up.
        if (sleepW > 0.001f) {
            p.rotX(neck, rad(70f) * sleepW).rotY(neck, rad(-18f) * sleepW)
                .rotX(head, rad(10f) * sleepW);
            p.rotZ(earR[0], rad(24f) * sleepW).rotZ(earL[0], rad(-24f) * sleepW)
                .rotX(earR[0], rad(30f) * sleepW).rotX(earL[0], rad(30f) * sleepW);
        }
    }

    /** The action-overlay dispatch; returns the jaw opening with the action's share added. */
    private float actions(Pose p, AnimState s, int cur, float standW, float jaw, float sing) {
        float t = s.time, d = standW;
        switch (cur) {
            case 1, 19 -> {                   // pawing with the right fore; 19 paws with both
                float a = s.play(cur) * d, strike = Rigs.sin(t * 1.4f);
                p.rotX(legFR, (-0.55f + strike * 0.35f) * a).rotX(lowFR, (0.9f + strike * 0.3f) * a);
                p.rotX(neck, 0.35f * a);
                if (cur == 19) {                                            // the left fore alternates
                    p.rotX(legFL, (-0.20f - strike * 0.25f) * a).rotX(lowFL, Math.max(0, -strike) * 0.8f * a);
                }
            }
            case 2 -> {                                    // head shake with the locks swinging
                float a = s.play(cur) * d;
                p.rotY(neck, Rigs.sin(6.2831855f * s.actionT) * 0.4f * a).rotX(neck, -0.2f * a).rotY(head, Rigs.sin(6.2831855f * s.actionT) * 0.4f * a);
                for (int i = 0; i < MANE; i++) p.rotZ(lock[i], Rigs.sin(6.2831855f * s.actionT * 2f - i * 0.6f) * 0.4f * a);
            }
            case 3, 13 -> {                        // head lowered, jaw working
                float a = s.play(cur) * d;
                p.rotX(neck, 1.05f * a).rotX(head, 0.25f * a);
                p.rotX(legFL, -0.12f * a).rotX(legFR, 0.10f * a);
                jaw = jaw + Math.max(0, Rigs.sin(t * 1.3f)) * 0.3f * a;
            }
            case 6, 12 -> {
                float a = s.play(cur) * d;
                if (cur == 6) {
                    p.rotX(neck, Rigs.sin(t * 0.5f) * 0.12f * a);
                } else {
                    p.rotX(neck, 0.40f * a).rotZ(head, Rigs.sin(t * 0.3f) * 0.18f * a);
                    for (Part[] e : ears) p.rotZ(e[0], (e == earL ? -0.5f : 0.5f) * a);   // ears spread
                    jaw = jaw + 0.12f * a;
                }
            }
            case 7, 10, 22 -> {                    // leaning in with the right fore raised
                float a = s.play(cur) * d;
                p.rotX(body, 0.18f * a).move(body, 0, -1.1f * a, 0);
                p.rotX(legFR, -0.75f * a).rotX(hoofFR, 0.5f * a).rotX(legFL, 0.35f * a).rotX(lowFL, 0.6f * a);
                p.rotX(legBL, -0.15f * a).rotX(legBR, -0.15f * a);
                p.rotX(neck, (cur == 22 ? 0.45f : 0.75f) * a);
                if (cur != 7) {
                    for (int i = 0; i < 4; i++) p.rotY(tail[i], Rigs.sin(t * 0.6f - i * 0.5f) * 0.2f * a);
                }
            }
            case 8 -> {                            // head turned back to the flank, jaw working
                float a = s.play(cur) * d;
                p.rotY(neck, 1.0f * a).rotX(neck, 0.45f * a).rotY(head, 0.5f * a);
                jaw = jaw + Math.max(0, Rigs.sin(t * 1.5f)) * 0.25f * a;
            }
            case 11 -> {                           // a whole-body shake
                float a = s.play(cur) * d;
                float sh = Rigs.sin(t * 2.4f) * a;
                p.rotZ(body, sh * 0.12f).rotZ(neck, -sh * 0.35f).rotY(neck, sh * 0.2f);
                for (int i = 0; i < MANE; i++) p.rotZ(lock[i], sh * 0.6f);
                for (int i = 0; i < 4; i++) p.rotY(tail[i], -sh * 0.25f);
            }
            case 14 -> {                           // right fore lifted high
                float a = s.play(cur) * d;
                p.rotX(legFR, -1.2f * a).rotX(lowFR, 0.35f * a).rotX(hoofFR, -0.2f * a);
                p.rotX(body, -0.06f * a).rotX(neck, -0.15f * a);
                p.rotZ(head, -0.2f * a);
            }
            case 15 -> {                           // a roll onto the side and back
                // 15 and 16 are the lie-down actions, and they already lower standW through lieW.
                // Gating them by standW would fade them out as they play.
                float a = s.play(cur);
                float r = Rigs.sin((float) Math.PI * Rigs.clamp((s.actionT - 0.2f) / 0.6f, 0, 1));
                p.rotZ(body, r * 2.4f * a).move(body, 0, 1.5f * r * a, 0);
                p.rotX(neck, -0.3f * r * a);
            }
            case 16 -> {                           // lying on the side, legs folded
                float a = s.play(cur);
                // The side-lie reaches full pose at 40% of its play weight and holds there.
                float k = Math.min(1f, a * 2.5f);
                p.rotZ(body, 1.45f * k).move(body, 0, -0.6f * k, 0);
                p.rotX(legFR, rad(62f) * k).rotX(legFL, rad(62f) * k).rotX(lowFR, rad(-150f) * k)
                    .rotX(lowFL, rad(-150f) * k);
                p.rotX(legBR, rad(70f) * k).rotX(legBL, rad(70f) * k).rotX(lowBR, rad(-130f) * k)
                    .rotX(lowBL, rad(-130f) * k);
                p.rotX(neck, rad(30f) * k);
                jaw = jaw + 0.2f * k;
            }
            case 17, 21 -> {                       // hopping in place with sparks
                float a = s.play(cur) * d;
                float hop = Math.abs(Rigs.sin(t * 0.45f));
                p.move(p.model.root(), 0, hop * 3.5f * a, 0);
                p.rotX(body, -Rigs.sin(t * 0.45f) * 0.12f * a);
                p.rotX(legFL, -0.6f * hop * a).rotX(legFR, -0.6f * hop * a).rotX(lowFL, 1.0f * hop * a)
                    .rotX(lowFR, 1.0f * hop * a);
                p.rotX(tail[0], 0.6f * a);
                sparkBurst(p, t * 0.025f % 1f, a, 0.6f);
            }
            case 18 -> {                           // singing: head raised, mouth open, sparks
                p.rotX(neck, -0.45f * sing).rotX(head, -0.5f * sing);
                for (Part[] e : ears) p.rotX(e[0], -0.35f * sing);
                p.rotX(legFR, -0.2f * sing);
                jaw = jaw + (0.4f + Rigs.sin(t * 1.6f) * 0.15f) * sing;
                sparkBurst(p, t * 0.02f % 1f, sing, 0.8f);
            }
            case 20 -> {                            // crouch: body low, hinds tucked, ears flat
                float a = s.play(cur) * d;
                p.move(body, 0, -1.3f * a, -0.6f * a).rotX(body, -0.06f * a);
                p.rotX(legBL, -0.35f * a).rotX(legBR, -0.35f * a).rotX(lowBL, 0.55f * a).rotX(lowBR, 0.55f * a);
                p.rotX(legFL, 0.15f * a).rotX(legFR, 0.15f * a);
                p.rotX(neck, 0.4f * a);
                for (Part[] e : ears) p.rotX(e[0], -0.8f * a);                // ears back
                p.rotX(tail[0], -0.5f * a).rotX(tail[1], 0.2f * a);
            }
            case 23 -> {                        // a prancing dance on alternating diagonal pairs
                float a = s.play(cur) * d;
                float beat = Rigs.sin(t * 0.5f), l = Math.max(0, beat), r = Math.max(0, -beat);
                p.rotX(legFL, -0.75f * l * a).rotX(lowFL, 1.2f * l * a).rotX(legBR, -0.3f * l * a).rotX(lowBR, 0.6f * l * a);
                p.rotX(legFR, -0.75f * r * a).rotX(lowFR, 1.2f * r * a).rotX(legBL, -0.3f * r * a).rotX(lowBL, 0.6f * r * a);
                p.move(body, 0, Math.abs(beat) * 0.8f * a, 0);               // a bounce on every beat
                p.rotZ(body, beat * 0.05f * a);                              // rocking side to side
                p.rotX(neck, -0.2f * a); p.rotY(head, beat * 0.15f * a);
            }
            case 24 -> {                           // alert: head up, tail raised
                float a = s.play(cur) * d;
                p.rotX(neck, -0.4f * a).rotX(head, -0.1f * a);
                for (Part[] e : ears) p.rotX(e[0], 0.25f * a);
                p.rotX(tail[0], 0.35f * a);
            }
            case 25 -> {                           // head thrown back, mouth wide
                float a = s.play(cur);
                p.rotX(neck, -0.3f * a).rotX(head, -0.4f * a);
                jaw = jaw + 0.65f * a;
            }
            case 26 -> signature(p, s, d);
            case 28 -> {                                         // knees raised high on the walk phase
                // The pose reaches full weight at a third of the play weight and holds there.
                float a = Math.min(1f, s.play(cur) * 3.0f) * d;   // quick rise, then hold
                p.rotX(lowFL, (0.3f + 0.6f * Math.max(0, -Rigs.cos(s.walkPhase))) * a).rotX(lowFR, (0.3f + 0.6f * Math.max(0, Rigs.cos(s.walkPhase))) * a);   // knees raise
                p.rotX(neck, 0.4f * a).rotX(head, -0.1f * a).move(body, 0, -0.6f * a, 0);            // lower the body and neck
                for (Part[] e : ears) p.rotX(e[0], 0.3f * a);
                p.rotX(tail[0], -0.3f * a);
            }
            default -> {}
        }
        if (cur == 4) {
            // The spin eases through one full turn (2π) over the action.
            p.rotY(p.model.root(), Rigs.ease(s.actionT) * 6.2831855f);                  // a full spin in place
        }

        // jumps: 5 jumps in place, 9 leaps forward
        float j = cur == 5 ? Rigs.jump(s, 6f) : cur == 9 ? Rigs.sin((float) Math.PI * s.actionT) * 5f : 0f;
        if (j > 0) {
            // Leap 9 arcs to a height of 5 at mid-action and drifts forward 5 units over its
            // length.
            p.move(p.model.root(), 0, j * d, cur == 9 ? s.actionT * 5f * d : 0);
            // The legs fully tuck once the jump is 3 high.
            float tuck0 = Rigs.clamp(j / 3f, 0, 1) * d;
            p.rotX(legFL, -0.5f * tuck0).rotX(legFR, -0.5f * tuck0).rotX(lowFL, 1.1f * tuck0).rotX(lowFR, 1.1f * tuck0);   // fronts gather
            p.rotX(legBL, 0.5f * tuck0).rotX(legBR, 0.5f * tuck0);                                                    // hinds trail
            // The leap pitches from -0.25 at take-off to +0.25 on landing.
            if (cur == 9) p.rotX(body, (-0.25f + 0.5f * s.actionT) * d);   // pitch through the leap
        }
        return jaw;
    }

    /** The staggered three-ember spark burst off the horn tip. */
    private void sparkBurst(Pose p, float u, float amt, float reach) {
        if (amt <= 0.01f) return;
        for (int i = 0; i < SPARKS; i++) {
            // The i / 3f stagger assumes exactly three embers, one third of a rise apart.
            float k = (u + i / 3f) % 1f;             // stagger the three embers along their rise
            float sz = Rigs.sin((float) Math.PI * k) * amt;
            // A skipped ember is never shown this frame, so it stays hidden.
            if (sz < 0.08f) continue;                // too small: leave it hidden
            // The 2.1 rad steps (about 120°) spread the three embers around the tip.
            float ang = i * 2.1f + 0.6f;             // spread the embers around the horn tip
            p.show(sparks[i], true);
            p.move(sparks[i], Rigs.cos(ang) * 3.5f * k * reach, (1f + 4f * k) * reach, Rigs.sin(ang) * 3.5f * k * reach);
            p.scale(sparks[i], sz);
        }
    }

    /** THE SIGNATURE: a rear with the forelegs pawing the air, then a buck, with
     *  sparks off the horn through the rear and the rainbow shown over the middle. */
    private void signature(Pose p, AnimState s, float d) {
        float u = s.actionT, t = s.time;
        // eased rise into the rear and eased drop back out
        float rear = Rigs.ease(Rigs.clamp((u - 0.10f) / 0.25f, 0f, 1f)) * (1f - Rigs.ease(Rigs.clamp((u - 0.68f) / 0.12f, 0f, 1f)));
        // Timeline in actionT: the rear eases in over 0.10–0.35 and out over 0.68–0.80. The buck
        // is a single sine hump over 0.76–0.98, peaking near 0.87, so the two overlap briefly.
        float buck = u > 0.76f ? Rigs.sin((float) Math.PI * Rigs.clamp((u - 0.76f) / 0.22f, 0f, 1f)) : 0f;
        float r = rear * d, b = buck * d;
        // → the rear: body arches back (-40°) and climbs
        p.rotX(body, -rad(40f) * r).move(body, 0, 3f * r, -1.1f * r);
        p.rotX(legBL, rad(32f) * r).rotX(legBR, rad(32f) * r).rotX(lowBL, rad(8f) * r).rotX(lowBR, rad(8f) * r);
        p.rotX(legFL, (-0.55f + Rigs.sin(t * 0.9f) * 0.25f) * r).rotX(lowFL, (1.3f - Rigs.sin(t * 0.9f) * 0.3f) * r);   // paws PAW at the air
        p.rotX(legFR, (-0.55f - Rigs.sin(t * 0.9f) * 0.25f) * r).rotX(lowFR, (1.3f + Rigs.sin(t * 0.9f) * 0.3f) * r);
        p.rotX(neck, rad(16f) * r).rotX(head, rad(-4f) * r);
        for (Part[] e : ears) p.rotX(e[0], -0.3f * r);
        for (int i = 0; i < MANE; i++) p.rotX(lock[i], -0.5f * r);            // the mane sweeps back
        p.rotX(tail[0], -0.3f * r).rotX(tail[1], 0.25f * r);
        // → the buck: the hind legs kick out, the body crests once, the fronts fold
        p.rotX(body, rad(16f) * b).move(body, 0, 1.1f * b, 0);
        p.rotX(legBL, rad(60f) * b).rotX(legBR, rad(60f) * b).rotX(lowBL, rad(20f) * b).rotX(lowBR, rad(20f) * b);
        p.rotX(legFL, -rad(16f) * b).rotX(legFR, -rad(16f) * b);   // fronts fold up in passing
        p.rotX(neck, rad( 22f) * b);
        p.rotX(tail[0], 1.0f * b).rotX(tail[1], 0.5f * b);                     // tail flung up at the crest
        // sparks through the rear
        if (u > 0.22f && u < 0.78f) sparkBurst(p, (u - 0.22f) * 4f % 1f, d, 1.0f);
        // the rainbow unfurls on the rise and fades before the end
        float bow = Rigs.ease(Rigs.clamp((u - 0.30f) / 0.15f, 0f, 1f)) * (1f - Rigs.ease(Rigs.clamp((u - 0.80f) / 0.15f, 0f, 1f))) * d;
        // The rainbow scales in over 0.30–0.45 and out over 0.80–0.95. Sparks cycle four times per
        // unit between 0.22 and 0.78, about 2.2 rises.
        if (bow > 0.02f) { p.show(rainbow, true); p.scale(rainbow, bow); }
    }

    @Override public float height() { return 26.5f; }
    @Override public float radius() { return 8f; }
}

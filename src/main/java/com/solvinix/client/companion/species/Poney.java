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
 * The pony companion: a barrel body on three-part legs, a maned neck with hanging locks, a
 * forelock, a four-segment tail and a rear-and-kick {@link #signature}. Its look comes from
 * one of four {@link Coat}s ({@code poney_alezan|noir|palomino|crepuscule}), or from a
 * four-colour palette.
 */
public final class Poney extends VanillaSpecies {

    // ---------------- coats -----------------------------------------------------------
    // A Coat is one complete pelt: the body coat, matching mane/muzzle, a white used for the
    // face mark and the socks, the hoof, the iris, the face mark and the sock bits
    // (bit0 FR, bit1 FL, bit2 BR, bit3 BL).
    /** Face mark values for {@link Coat#mark}. */
    public static final int MARK_NONE = 0, MARK_STAR = 1, MARK_BLAZE = 2;

    /** One pelt — body {@code coat}, {@code mane}, {@code muzzle}, the {@code white} of marks and socks, the {@code hoof}, the {@code iris} colour, the face {@code mark}, the {@code socks} bits, a glowing mane, the mane star colour ({@code stars}, 0 for none) and the firefly colour ({@code fireflies}, 0 for none). */
    public record Coat(Mat coat, Mat mane, Mat muzzle, Mat white, Mat hoof, int iris, int mark, int socks, // FR|FL|BR|BL bits
            boolean glowMane, int stars,
            int fireflies) {}
    /**
     * Used by the noir and crepuscule coats and by every palette-derived coat.
     */
    private static final Mat HOOF = Mat.hard("hoof", 0x241E1C, 0x38302A, 0x4E443A, 0x665A4C, 0x84786A);
    /** The paler hoof of the alezan and palomino coats. */
    private static final Mat HOOF_PALE = Mat.hard("hoofPale", 0x5A4C3E, 0x7E6C58, 0xA08C72, 0xBCA88A, 0xD6C4A6);
    /** The white of the face marks and socks shared by the alezan, noir and palomino coats. */
    private static final Mat WHITE = Mat.fur("ponyWhite", 0xA8A2AE, 0xCCC6CC, 0xE6E0E0, 0xF8F4EE, 0xFFFFFF);
    public static final Coat ALEZAN = new Coat(
            Mat.fur("chestnut", 0x5A2216, 0x7C341C, 0xA04A26, 0xBE6436, 0xD8824C),
            Mat.fur("flaxen", 0xA08458, 0xC8AC78, 0xE8D2A0, 0xF4E4BC, 0xFFF4D8),
            Mat.fur("chestnutNose", 0x2E1E1C, 0x46302A, 0x60443A, 0x7C5A4C, 0x9A7462),
            WHITE, HOOF_PALE, 0x5A3420, MARK_BLAZE, 12, false, 0, 0);
    public static final Coat NOIR = new Coat(
            Mat.fur("ebony", 0x1E1B24, 0x28242F, 0x312C3A, 0x3A3545, 0x4A4458),
            Mat.fur("ebonyMane", 0x0E0C12, 0x16131C, 0x1E1A26, 0x28232F, 0x3A3446),
            Mat.fur("ebonyNose", 0x141016, 0x1E181E, 0x28202A, 0x342A36, 0x463A48),
            WHITE, HOOF, 0x8A6A4A, MARK_STAR, 3, false, 0, 0);
    /**
     * This is painted only when the coat is the NOIR constant.
     */
    private static final int EBONY_SHEEN = 0x5A5470; // noir back sheen
    public static final Coat PALOMINO = new Coat(
            Mat.fur("palomino", 0x845420, 0xAC762E, 0xCE9842, 0xE6BC6C, 0xF8DA96),
            Mat.fur("palominoMane", 0xAEA290, 0xD0C6B4, 0xE8E0D2, 0xFAF5EC, 0xFFFFFF),
            Mat.fur("palominoNose", 0x4A3230, 0x664642, 0x845E56, 0xA2786C, 0xBE9484),
            WHITE, HOOF_PALE, 0x5A3A1A, MARK_BLAZE, 15, false, 0, 0);
    /** The dusk coat: its own white, a glowing mane with star flecks, and fireflies. */
    public static final Coat CREPUSCULE = new Coat(
            Mat.fur("dusk", 0x221A40, 0x32285A, 0x443874, 0x5A4A8A, 0x7666A8),
            Mat.fur("duskMane", 0x7A2E6E, 0xA84696, 0xD666B4, 0xFF9AD0, 0xFFD4EE),
            Mat.fur("duskNose", 0x16102A, 0x221A3A, 0x30264C, 0x40345E, 0x544876),
            Mat.fur("duskWhite", 0x8A80A8, 0xAEA4C8, 0xC8BEE0, 0xDDD2F2, 0xF4EEFF),
            HOOF, 0x60E0FF, MARK_STAR, 12, true, 0xFFF4FF, 0xFFA0E0);
    /** The coats by id; other ids fall back to a palette-derived coat or the alezan in {@link #coat}. */
    public static final Map<String, Coat> COATS = Map.of(
            "poney_alezan", ALEZAN, "poney_noir", NOIR, "poney_palomino", PALOMINO, "poney_crepuscule", CREPUSCULE);

    /** Mane segments (each with a lock) along the neck. */
    private static final int MANE = 4;
    /** Rest pitch of the neck and head, in degrees. */
    private static final float NECK_PITCH = 24f, HEAD_PITCH = 22f;

    private Part body, chest, neck, head, jaw, forelock, forelock2;

    /** The coat for an id; unknown ids derive one from a palette of at least four colours
     *  (coat, white, mane, iris), else fall back to the alezan. */
    public static Coat coat(String variant, int[] accent) {
        // Map.of maps throw NullPointerException on get(null), so a null id skips the lookup and
        // falls through to the palette.
        Coat built = variant == null ? null : COATS.get(variant);
        if (built != null) return built;
        // A missing palette, or one with fewer than four entries, yields the alezan. The entries
        // are read as 0 coat, 1 white, 2 mane, 3 iris.
        if (accent == null || accent.length < 4) return ALEZAN;
        // the muzzle is a darker shade of the coat; the hoof stays the plain hard hoof
        Mat body = Mat.derived("coat", Mat.Kind.FUR, accent[0]);
        // A derived coat always has a star, no socks, no mane glow, no star flecks and no
        // fireflies.
        return new Coat(body, Mat.derived("mane", Mat.Kind.FUR, accent[2]),
                Mat.derived("muzzle", Mat.Kind.FUR, Col.shade(accent[0], 0.45f)),
                Mat.derived("white", Mat.Kind.FUR, accent[1]),
                HOOF, accent[3], MARK_STAR, 0, false, 0, 0);
    }

    public Poney() { super("poney"); }

    // ---------------- parts ------------------------------------------------------------
    /** Two-part ears, four mane segments with their locks, four tail segments. */
    private final Part[] earR = new Part[2], earL = new Part[2];
    /**
     * The order is left, then right; action 12 tells the two apart by array identity.
     */
    private final Part[][] ears = {earL, earR};
    private final Part[] tail = new Part[4];
    private final Part[] mane = new Part[4], lock = new Part[4];
    private Part legFR, legFL, legBR, legBL, lowFR, lowFL, lowBR, lowBL, hoofFR, hoofFL, hoofBR, hoofBL;
    private Eye eyeR, eyeL;

    /**
     * Builds the pony: a body with torso and breast, a tilted neck carrying gear, a scarf, a
     * chain of four mane segments with hanging locks, the head with jowls, muzzle, jaw, eyes,
     * two-part ears and a forelock, three-part legs, and a four-segment tail.
     */
    @Override
    protected void define(CompanionModel m) {
        Part root = m.root();

        // Body — the barrel torso with the breast in front of it.
        body = root.child("body", 0, 12, 0);
        chest = body.child("chest", 0, 0, 0);
        torso = chest.cube("torso", -4, -3, -7, 8, 6, 14);
        breast = chest.cube("breast", -3, -2, 6, 6, 4, 2).hide(Face.BACK); // its back sits against the torso

        // Neck + mane — a tilted neck carrying the head, the mane chain along its top.
        neck = body.child("neck", 0, 1.5f, 5.5f).rot(NECK_PITCH, 0, 0);
        neckC = neck.cube("neck", -2, -2, -2.5f, 4, 12, 5);
        // scarfFrontOpen is set just ahead of the scarf call.
        gear(neck, 2, 5f, -2.5f, 2.5f, 1, false); scarfFrontOpen = false; scarf(neck, 2, 2f, -2.5f, 2.5f);
        float my = 10.5f, mz = -2.5f;
        Part parent = neck;
        for (int i = 0; i < MANE; i++) {
            // each segment hangs off the one before it, the first sits at the neck's top
            Part seg = mane[i] = parent.child("mane" + (i + 1), 0, i == 0 ? my : -3, i == 0 ? mz : 0);
            Cube mc = seg.cube("mane" + (i + 1), -1, -3, -2, 2, 3, 3);
            // later segments overlap the one before, so their tops stay hidden
            maneC[i] = i == 0 ? mc : mc.hide(Face.TOP);
            Part tuft = lock[i] = seg.child("lock" + (i + 1), 1, -0.5f, -1).rot(-6, 0, 24).detail(.5f);
            // The first lock is 3 units long, the later ones 4.
            lockC[i] = tuft.cube("lock" + (i + 1), 0, i == 0 ? -3 : -4, -1f, 1, i == 0 ? 3 : 4, 2);
            parent = seg;
        }

        // Head — skull, hanging jowls, muzzle and a hinged lip; eyes in side sockets,
        // two-part ears and a two-part forelock.
        head = neck.child("head", 0, 10, .5f).rot(HEAD_PITCH, 0, 0);
        skull = head.cube("skull", -2.5f, -2, -2, 5, 5, 5);
        jowl = head.child("jowls", 0, 0, 0).detail(.5f)
                .cube("jowl", -3, -3, -1.5f, 6, 3, 3); // a wider hanging jowl rim under the jaw
        muzzle = head.cube("muzzle", -2, -2, 3, 4, 3, 4).hide(Face.BACK);
        jaw = head.child("jaw", 0, -2, 3);
        jawC = jaw.cube("lip", -1.5f, -1, 0, 3, 1, 4);
        // The sockets are turned ±90 degrees so each eye faces out from its side of the skull.
        Part sockR = head.child("sockR", -2.5f, 0, 0).rot(0, -90, 0), sockL = head.child("sockL", 2.5f, 0, 0).rot(0, 90, 0);
        eyeR = eye(sockR, "eyeR", 0, 2, 2, 2, 0, 1, 0, 0, 0);
        eyeL = eye(sockL, "eyeL", -2, 2, 2, 2, 0, -2, 0, 0, 0);
        for (int s = 0; s < 2; s++) {
            Part[] e = s == 0 ? earR : earL;
            e[0] = head.child(s == 0 ? "earR" : "earL", s == 0 ? -1.5f : 1.5f, 3, -1.5f).rot(-44, 0, s == 0 ? 12 : -12);
            e[1] = e[0].child(s == 0 ? "earR2" : "earL2", 0, 2, 0).rot(-6, 0, s == 0 ? -6 : 6);
            if (s == 0) {
                ear1 = e[0].cube("ear1", -1, 0, -.5f, 2, 2, 1).hide(Face.BOTTOM);
                ear2 = e[1].cube("ear2", -.5f, 0, -.5f, 1, 1, 1).hide(Face.BOTTOM);
            } else {
                e[0].mirror(ear1, -1, 0, -.5f); e[1].mirror(ear2, -.5f, 0, -.5f); // the left ear mirrors the right
            }
        }
        forelock = head.child("forelock", 0, 3, -.5f).rot(-6, 0, 0);
        fore1 = forelock.cube("fore1", -1, 0, 0, 2, 1, 3);
        forelock2 = forelock.child("forelock2", 0, 1, 3).rot(62, 0, 0);
        fore2 = forelock2.cube("fore2", -1, -1, 0, 2, 1, 2);

        // Legs — upper, cannon and hoof per leg; the left legs mirror the right ones.
        legFR = body.child("legFR", -2, -3, 5);
        upper = legFR.cube("forearm", -1.5f, -4, -1.5f, 3, 4, 3).hide(Face.TOP);
        lowFR = legFR.child("lowFR", 0, -4, 0);
        cannonF = lowFR.cube("cannonF", -1, -3, -1, 2, 3, 2);
        hoofFR = lowFR.child("hoofFR", 0, -3, 0);
        hoofF = hoofFR.cube("hoofF", -1.5f, -2, -1.5f, 3, 2, 3);
        legFL = body.child("legFL", 2, -3, 5);
        legFL.mirror(upper, -1.5f, -4, -1.5f);
        lowFL = legFL.child("lowFL", 0, -4, 0); lowFL.mirror(cannonF, -1, -3, -1);
        hoofFL = lowFL.child("hoofFL", 0, -3, 0); hoofFL.mirror(hoofF, -1.5f, -2, -1.5f);
        // The hind pitches of 8, -16 and 8 degrees sum to 0, so the hoof ends level with the body.
        legBR = body.child("legBR", -2, -2, -5).rot(8, 0, 0);
        thigh = legBR.cube("gaskin", -1.5f, -4, -2.5f, 3, 5, 4);
        lowBR = legBR.child("lowBR", 0, -4, -1).rot(-16, 0, 0);
        cannonB = lowBR.cube("cannonB", -1, -4, -1, 2, 4, 2);
        hoofBR = lowBR.child("hoofBR", 0, -4, 0).rot(8, 0, 0);
        hoofB = hoofBR.cube("hoofB", -1.5f, -2, -1.5f, 3, 2, 3);
        legBL = body.child("legBL", 2, -2, -5).rot(8, 0, 0);
        legBL.mirror(thigh, -1.5f, -4, -2.5f);
        lowBL = legBL.child("lowBL", 0, -4, -1).rot(-16, 0, 0); lowBL.mirror(cannonB, -1, -4, -1);
        hoofBL = lowBL.child("hoofBL", 0, -4, 0).rot(8, 0, 0); hoofBL.mirror(hoofB, -1.5f, -2, -1.5f);

        // Tail — 4 segments, with a shell around the third.
        float tz0 = -7f;
        // Tail pitches add up down the chain: -28, -66, -76 and -82 degrees at the tip.
        tail[0] = body.child("tail1", 0, 2.5f, tz0).rot(-28, 0, 0);
        t1 = tail[0].cube("t1", -1, -1, -2, 2, 2, 3);
        tail[1] = tail[0].child("tail2", 0, 0, -2).rot(-38, 0, 0);
        t2 = tail[1].cube("t2", -1.5f, -1.5f, -4, 3, 3, 4);
        tail[2] = tail[1].child("tail3", 0, 0, -4).rot(-10, 0, 0);
        t3 = tail[2].cube("t3", -1.5f, -1.5f, -4, 3, 3, 4);
        t3s = tail[2].child("tail3Shell", 0, 0, 0).detail(.5f).cube("t3s", -2, -2, -3.5f, 4, 4, 3);
        tail[3] = tail[2].child("tail4", 0, 0, -4).rot(-6, 0, 0);
        t4 = tail[3].cube("t4", -1, -1, -3, 2, 2, 3);
    }

    private Cube torso, breast, neckC, skull, jowl, muzzle, jawC;
    private Cube ear1, ear2, fore1, fore2;
    private Cube upper, cannonF, hoofF, thigh, cannonB, hoofB, t1, t2, t3, t3s, t4;
    private final Cube[] maneC = new Cube[4], lockC = new Cube[4];

    /** Whether a skull texel lies in the coat's face mark. */
    private static boolean white(Texel t, Coat c) {
        if (c.mark == MARK_NONE) return false;
        // On the front face a blaze is the centre stripe (|x| < 1) down the whole face, while a
        // star is only that stripe's j == 0 row.
        if (t.face == Face.FRONT) return c.mark == MARK_BLAZE ? Math.abs(t.x) < 1f : Math.abs(t.x) < 1f && t.j == 0; // blaze vs star
        // On the top face a star stops at lz 2, while a blaze runs on past lz 0 for the whole
        // length.
        if (t.face == Face.TOP) return c.mark == MARK_STAR ? Math.abs(t.x) < 1 && t.lz > 0 && t.lz < 2 : Math.abs(t.x) < 1 && t.lz > 0;
        return false;
    }

    /** Mane and tail hair colour, with the coat's star flecks and mane glow. */
    private static int hairC(PixelPainter x, Coat c, Texel t, int dk) {
        // star flecks: about one hair texel in nine glows in the star colour
        if (c.stars != 0 && SkinNoise.hash(t.u, t.v, 0x7A11) % 9 == 0) {
            // A fleck returns before the mane-glow step, so it keeps the star colour at 0.9
            // strength. Both branches write glow into the texel passed in.
            t.glow = c.stars;
            t.glowA = 0.9f;
            return c.stars;
        }
        // a glowing mane shines faintly in its own light tone
        if (c.glowMane) { t.glow = c.mane.tone(3); t.glowA = 0.45f; }
        return x.c(c.mane, t, dk);
    }

    /** The firefly colour of a coat id, 0 for none. */
    @Override public int fireflyColor(String variant) {
        // The null check keeps a null id away from Map.of's get, which throws on null.
        Coat c = variant == null ? null : COATS.get(variant);
        // Only the crepuscule coat has a non-zero firefly colour. Ids outside COATS return 0, even
        // when paintCoat derives a coat for them from a palette.
        return c == null ? 0 : c.fireflies;
    }

    @Override protected void paintCoat(Painter p, PixelPainter x, String variant) {
        // Ids outside COATS take their colours from the look's palette.
        Coat c = coat(variant, p.look.palette()); Mat coat = c.coat, mn = c.mane;
        p.fill(torso, t -> sheen(t, c) ? EBONY_SHEEN : x.c(coat, t));
        p.fill(breast, t -> x.c(coat, t));
        p.fill(neckC, t -> x.c(coat, t, t.face == Face.FRONT ? -1 : 0));
        p.fill(skull, t -> {
            if (white(t, c)) return x.c(c.white, t);
            return sheen(t, c) ? EBONY_SHEEN : x.c(coat, t);
        });
        p.fill(jowl, t -> {
            x.keepZY(t, PixelPainter.mask( "###", "###", "_#_")); // keeps the hanging jowl's slot
            return x.c(coat, t);
        });
        p.fill(muzzle, t -> {
            if (t.face == Face.FRONT) {
                return x.c(c.muzzle, t);
            }
            // A blaze carries on along the muzzle top in columns 1 and 2 of its four; a star stops
            // at the skull.
            if (t.face == Face.TOP && c.mark == MARK_BLAZE && (t.i == 1 || t.i == 2)) return x.c(c.white, t);
            if (t.lz > 5.5f) return x.c(c.muzzle, t);
            if (t.face == Face.BOTTOM) return x.c(c.muzzle, t); // the dark chin
            return x.c(coat, t);
        });
        // The jaw front beyond lz 3 keeps the full muzzle tone; the hinge behind it is one step
        // darker.
        p.fill(jawC, t -> x.c(c.muzzle, t, t.lz > 3f ? 0 : -1)); // darker jaw hinge
        // nostrils and a mouth line on the muzzle's front
        Map<Character, Integer> bm = PixelPainter.pal('n', c.muzzle.tone(0), 'm', c.muzzle.tone(1));
        // '.' has no entry in bm.
        x.stamp(muzzle, Face.FRONT, 0, 0, new String[] {"n..n", "....", "mmmm"}, bm);
        p.fill(ear1, t -> {
            if (t.face == Face.FRONT) return t.j == 1 ? x.c(coat, t, -2) : x.c(coat, t, -1);
            return x.c(coat, t);
        });
        p.fill(ear2, t -> x.c(coat, t, -1));
        p.fill(fore1, t -> hairC(x, c, t, 0));
        p.fill(fore2, t -> {
            x.jag(t, 1); // the chunky forelock fringe
            return hairC(x, c, t, 0);
        });
        for (int i = 0; i < MANE; i++) {
            p.fill(maneC[i], t -> {
                x.jagBack(t, 1);
                return hairC(x, c, t, 0);
            });
            p.fill(lockC[i], t -> {
                x.jag(t, 2);
                // The right face keeps the full tone; the other faces are one step darker.
                return hairC(x, c, t, t.face == Face.RIGHT ? 0 : -1);
            });
        }
        // tail: hair all along, the root's top in coat
        p.fill(t1, t -> t.face == Face.TOP ? x.c(coat, t) : hairC(x, c, t, -1));
        p.fill(t2, t -> hairC(x, c, t, 0));
        p.fill(t3, t -> hairC(x, c, t, 0));
        p.fill(t3s, t -> {
            x.jag(t, 2);
            x.jagBack(t, 2);
            return hairC(x, c, t, 0);
        });
        p.fill(t4, t -> {
            x.jagBack(t, 2);
            // The tail tip is one step lighter than the rest of the hair.
            return hairC(x, c, t, 1);
        });
        // socks: a white lower leg when either leg of the pair has its bit set
        boolean sFR = (c.socks & 1) != 0, sFL = (c.socks & 2) != 0, sBR = (c.socks & 4) != 0, sBL = (c.socks & 8) != 0;
        p.fill(upper, t -> x.c(coat, t));
        p.fill(thigh, t -> x.c(coat, t));
        // Only the right-leg cubes are painted and the left legs mirror them, so either bit of a
        // pair whitens both legs of that pair. Alezan 12 (BR|BL) gives hind socks, noir 3 (FR|FL)
        // front socks, and palomino 15 all four.
        boolean fS = sFR || sFL, bS = sBR || sBL;
        // The cut sits half a unit above the front cannon's height of 3; the hind cannon below
        // uses 4.5 against its height of 4.
        p.fill(cannonF, t -> x.c(fS && t.y < 3.5f ? c.white : coat, t));
        p.fill(cannonB, t -> x.c(bS && t.y < 4.5f ? c.white : coat, t));
        // The hoof cube is 2 high. Texels with y above 1.5 take the sock white, or the coat, and
        // the rest is hoof.
        p.fill(hoofF, t -> t.y > 1.5f ? x.c(fS ? c.white : coat, t) : x.c(c.hoof, t));
        p.fill(hoofB, t -> t.y > 1.5f ? x.c(bS ? c.white : coat, t) : x.c(c.hoof, t));
        // eye lids in the coat with a mane-dark lash row, dark pupil
        for (Eye e : new Eye[] {eyeR, eyeL}) {
            // The lash row is the top row (j = ceil(fh) - 1) of the upper lid's front face, in the
            // mane's darkest tone.
            p.fill(e.upperCube, t -> t.face == Face.FRONT && t.j == (int) Math.ceil(t.fh) - 1 ? c.mane.tone(0) : x.c(coat, t));
            p.fill(e.lowerCube, t -> x.c(coat, t));
            p.fill(e.pupilCube, t -> 0x0C0808);
        }
        Map<Character, Integer> m = PixelPainter.pal('I', c.iris, 'h', 0xF4F0EC, 'd', Col.shade(c.iris, .55f), 'L', coat.tone(1));
        // The right-face pattern below mirrors this one column for column and starts one column
        // further in.
        x.stamp(skull, Face.LEFT, 1, 0, new String[] {"LL", "Ih", "dI"}, m);
        x.stamp(skull, Face.RIGHT, 2, 0, new String[] {"LL", "hI", "Id"}, m);
    }

    /** The noir sheen: the first texel row of each top face. */
    private static boolean sheen(Texel t, Coat c) {
        // This compares by identity, so only the NOIR constant gets the sheen; a palette-derived
        // coat never does.
        return c == NOIR && t.face == Face.TOP && t.i == 0;
    }

    // ---------------- animation ---------------------------------------------------------
    /** Blink and squint as written by {@link #expression}. */
    private final float[] lids = new float[2];

    @Override public void animate(Pose p, AnimState s) {
        float t = s.time; boolean d = s.detail;
        int cur = d ? s.current() : 0; // the playing action, if any

        // ---- gates & layers ----
        float sleepW = Math.max(Rigs.ease(s.sleep), d ? Math.min(1f, s.play(27) * 3f) : 0f);
        float sing = d ? s.play(18) : 0f;
        // lieW is multiplied by (1 - sleepW) so sleep takes over from lying instead of stacking on
        // it. downW takes the larger of the two, and standW fades every standing motion out as
        // either rises.
        float lieW = Math.max(Rigs.ease(s.sit), d ? Math.max(s.play(15), s.play(16)) : 0f) * (1 - sleepW);
        float downW = Math.max(lieW, sleepW);
        float standW = Rigs.clamp(1 - downW, 0, 1);
        float gait = s.walkSpeed * standW;
        // walk -> trot -> gallop; everything else reads the capped `walk`.
        float walk = Rigs.clamp(gait, 0, 1.6f);
        // run reads the raw walkSpeed and ramps from 1.2 to 1.7, so 1.45 gives 0.5; standW then
        // mutes it when down.
        float run = Rigs.clamp((s.walkSpeed - 1.2f) / 0.5f, 0, 1) * standW;
        float bash = s.happy * standW;
        float sway = s.spring[0], prop = s.spring[1], bounce = s.spring[2], surge = s.spring[3];
        float ph = s.walkPhase;

        // ---- legs ----
        // at a walk the diagonal pairs step together; at a gallop the front pair and the hind
        // pair move together, each right leg a little behind its left.
        float gallop = Rigs.clamp((gait - 1.1f) / 0.5f, 0, 1);
        // At gallop 0 the front-right runs half a cycle behind the front-left and the hind-right
        // runs with the front-left, so FL with BR and FR with BL step as diagonal pairs. At gallop
        // 1 the front-right trails the front-left by only 0.35 radians, and both hinds sit half a
        // cycle off, the right one another 0.35 behind.
        float aFL = ph, aFR = Rigs.lerp(ph + (float) Math.PI, ph + .35f, gallop);
        // Both ends of this lerp are ph + π, so the hind-left keeps the same phase at every speed.
        float aBL = Rigs.lerp(ph + (float) Math.PI, ph + (float) Math.PI, gallop);
        float aBR = Rigs.lerp(ph, ph + (float) Math.PI + .35f, gallop);
        legFront(p, legFL, lowFL, hoofFL, aFL, walk);
        legFront(p, legFR, lowFR, hoofFR, aFR, walk);
        legHind(p, legBL, lowBL, hoofBL, aBL, walk);
        legHind(p, legBR, lowBR, hoofBR, aBR, walk);

        // ---- body locomotion: a stride bob, a rocking gallop, a lean into turns ----
        p.move(body, 0, Rigs.strideBob(ph, gait, .5f) + gallop * Math.max(0, Rigs.sin(ph)) * .8f, 0); // a higher heave on the gallop
        p.rotX(body, Rigs.sin(ph + .6f) * .09f * gallop + Rigs.clamp(-s.vy * 1.2f, -.3f, .3f) * standW);
        p.rotZ(body, Rigs.sin(ph) * .03f * Rigs.clamp(gait, 0, 1) - Rigs.clamp(s.turn * 2f, -.18f, .18f) * standW);
        if (!s.onGround) {
            // The tuck is full at a vertical speed of 0.25 either way.
            float tuck = Rigs.clamp(Math.abs(s.vy) * 4f, 0, 1) * standW;
            p.rotX(legFL, -.5f * tuck).rotX(legFR, -.5f * tuck).rotX(lowFL, 1.1f * tuck).rotX(lowFR, 1.1f * tuck);
            p.rotX(legBL, .4f * tuck).rotX(legBR, .4f * tuck);
        }
        if (s.landing > 0) {
            float l = s.landing * standW;
            p.scale(body, 1 + .03f * l, 1 - .06f * l, 1 + .03f * l);
        }
        // Awake the breath is quick and shallow (t * 0.1, depth 0.014); asleep it is slower and
        // twice as deep. sleepW crossfades between the two.
        float breath = Rigs.sin(t * .1f) * .014f * (1 - sleepW) + Rigs.sin(t * .055f) * .028f * sleepW;
        p.scale(chest, 1 + breath * .6f, 1 + breath, 1 + breath * .3f);

        // ---- neck / head / ears / mane / tail ----
        float awake = 1 - sleepW;
        // The clamped yaw is split 0.45 to the neck and 0.4 to the head, 0.85 in all; sleep zeroes
        // both yaw and pitch.
        float hy = Rigs.clamp(s.headYaw, -1.1f, 1.1f) * awake, hp = Rigs.clamp(s.headPitch, -.6f, .7f) * awake;
        p.rotY(neck, hy * .45f).rotY(head, hy * .4f);
        p.rotX(neck, hp * .35f).rotX(head, hp * .45f);
        p.rotZ(head, (d ? Rigs.curiousTilt(t, s.seed) * .6f : 0) * standW);
        p.rotY(neck, Rigs.clamp(s.turn * 3f, -.35f, .35f) * standW); // the head swings into a turn
        // The nod beats at twice the stride frequency and fades out as gallop rises.
        float nod = Rigs.sin(ph * 2) * .06f * Rigs.clamp(walk, 0, 1) * (1 - gallop);
        p.rotX(neck, nod + .22f * run); p.rotX(head, -.1f * run); // lowers on the run; the nod eases out into the gallop
        if (d) Rigs.earTwitch(p, earL[0], earR[0], t, s.seed, awake);
        float earBack = -.45f * run - .2f * bash - surge * .2f; // back on the run, when happy and on a surge
        for (Part[] e : ears) {
            p.rotX(e[0], earBack - bounce * .2f);
            p.rotX(e[1], -bounce * .3f);
        }
        // each lock answers a slightly different beat; forelock is the face anchor.
        float gaitBounce = Rigs.sin(ph * 2 - .8f) * .12f * Rigs.clamp(walk, 0, 1.2f);
        for (int i = 0; i < MANE; i++) {
            // k is 0.6, 0.8, 1.0 and 1.2 for locks 1 to 4, so each lock further down the chain
            // swings wider.
            float k = .6f + i * .2f;
            p.rotZ(lock[i], (sway * .35f - bounce * .25f) * k + gaitBounce * k + Rigs.sin(t * .08f - i * .7f) * .04f * awake);
            p.rotX(lock[i], -surge * .45f * k - run * .5f);
            p.rotZ(mane[i], sway * .06f);
        }
        p.rotX(forelock2, -bounce * .4f - surge * .3f + gaitBounce * .5f);
        // tail: a calm idle sway (slower asleep), a brisker wag when happy or during actions
        // 6 and 12, and a seeded swish
        float wagA = d ? Math.max(s.play(6), s.play(12)) : 0;
        float calm = .06f * Rigs.lerp(1f, .3f, sleepW) * (1 - run * .6f);
        float brisk = .14f * Rigs.clamp(bash * .6f + wagA, 0, 1) * (1 - sleepW);
        float swish = d ? Rigs.pulse(t, s.seed, 41, 120, 18) * .35f * awake : 0;
        for (int i = 0; i < tail.length; i++) {
            // k is 1, 1.3, 1.6 and 1.9 from root to tip.
            float k = 1 + i * .3f;
            // sin(π/2 - i * 0.4) equals cos(i * 0.4), so the swish is full at the root and about
            // 0.36 at the tip.
            float sw = Rigs.sin(t * .08f - i * .55f) * calm + Rigs.sin(t * .34f - i * .55f) * brisk + swish * Rigs.sin(1.5707964f - i * .4f) * .5f;
            // The first two segments follow sway and the last two follow prop.
            p.rotY(tail[i], sw * k - (i < 2 ? sway * .3f : prop * .3f));
            p.rotX(tail[i], bounce * .15f * k);
        }
        p.rotX(tail[0], .7f * run + rad(30) * bash + surge * .3f); // up on the run, when happy and on a surge
        p.rotX(tail[1], .45f * run + surge * .25f); p.rotX(tail[2], .15f * run);

        // the mouth opens a little on the run; the neck lifts when happy
        float jawOpen = run * .08f;
        p.rotX(neck, rad(-8) * bash);

        // ---- pose layers ----
        if (downW > .001f) lieLayer(p, downW, sleepW);

        // Actions only play in detail mode; jawOpen is threaded through them so each action can
        // add to it.
        if (d) jawOpen = actions(p, s, cur, standW, lieW, jawOpen, sing);

        // Actions add to jawOpen and the clamp caps the sum: a full run (0.08) plus a full action
        // 25 (0.65) gives 0.73, held at 0.7.
        p.rotX(jaw, Rigs.clamp(jawOpen, 0, .7f));
        expression(s, lids);
        float blink = lids[0], squint = lids[1];
        // These actions close the eyes fully, overriding the blink from expression.
        if (cur == 12 || cur == 25 || cur == 27 || cur == 8 || cur == 16) blink = 1;
        if (cur == 18) blink = Math.max(blink, .5f);     // half-closed eyes while singing
        // This runs after the singing half-close, so wide-open eyes win for these two actions.
        if (cur == 24 || cur == 26) squint = blink = 0; // eyes wide open
        poseEye(p, eyeR, blink, squint, 0);
        poseEye(p, eyeL, blink, squint, 0);

        // The pitch passed is the neck's rest pitch plus the same 0.22 * run the neck is lowered
        // by above.
        poseGear(p, s, lieW * .3f, rad(NECK_PITCH) + .22f * run);
    }

    /** A front leg's stride: shoulder swing, knee lift on the recovery, hoof follow-through. */
    private static void legFront(Pose p, Part up, Part low, Part hf, float phase, float amt) {
        // Below 0.001 the leg is left to the other layers.
        if (amt <= .001f) return;
        float swing = Rigs.sin(phase) * .5f * amt;
        // Knee lift happens only on the half of the cycle where the cosine is negative.
        float lift = Math.max(0, -Rigs.cos(phase)) * amt;
        p.rotX(up, swing);
        p.rotX(low, 1.05f * lift);
        p.rotX(hf, -swing * .6f + .3f * lift);
    }

    /**
     * A hind leg's stride: a smaller swing and hock lift than the front leg.
     */
    private static void legHind(Pose p, Part up, Part low, Part hf, float phase, float amt) {
        if (amt <= .001f) return;
        float swing = Rigs.sin(phase) * .45f * amt;
        float lift = Math.max(0, -Rigs.cos(phase)) * amt;
        p.rotX(up, swing);
        p.rotX(low, .7f * lift);
        p.rotX(hf, -swing * .6f + .3f * lift);
    }

    // ---------------- down (lie/sleep) -------------------------------------------------
    /** Lying down: barrel low, legs folded under, tail curled aside; asleep the head comes round and the ears droop. */
    private void lieLayer(Pose p, float w, float sleepW) {
        // At full weight the body drops by 7.5 units.
        p.move(body, 0, -7.5f * w, 0);
        p.rotX(legFR, rad(-88) * w).rotX(legFL, rad(-84) * w).rotX(lowFR, rad(172) * w).rotX(lowFL, rad(164) * w);
        p.rotX(hoofFR, rad(-10) * w).rotX(hoofFL, rad(-6) * w);
        // The hind legs spread 1.8 units to each side as they fold.
        p.move(legBR, -1.8f * w, 0, 0).move(legBL, 1.8f * w, 0, 0);
        p.rotX(legBR, rad(-96) * w).rotX(legBL, rad(-96) * w).rotX(lowBR, rad(188) * w).rotX(lowBL, rad(188) * w);
        p.rotX(hoofBR, rad(-70) * w).rotX(hoofBL, rad(-70) * w);
        p.rotX(tail[0], rad(-18) * w).rotX(tail[1], rad(-14) * w).rotX(tail[2], rad(92) * w).rotX(tail[3], rad(6) * w);
        p.rotY(tail[2], rad(18) * w).rotY(tail[3], rad(14) * w);
        p.rotX(neck, rad(-4) * w);
        if (sleepW > .001f) {
            // Asleep, the neck comes round 70 degrees down and 18 degrees aside, and the ears
            // droop outward.
            p.rotX(neck, rad(70) * sleepW).rotY(neck, rad(-18) * sleepW).rotX(head, rad(10) * sleepW);
            p.rotZ(earR[0], rad(24) * sleepW).rotZ(earL[0], rad(-24) * sleepW).rotX(earR[0], rad(30) * sleepW).rotX(earL[0], rad(30) * sleepW);
        }
    }

    /** The action repertoire; returns the jaw opening. The rear-and-kick {@link #signature} lives in its own method. */
    private float actions(Pose p, AnimState s, int cur, float standW, float lieW, float jaw, float sing) {
        float t = s.time, w = standW;
        switch (cur) {
            case 1: case 19: { // a scraping forehoof — one, then both in a drum
                float a = s.play(cur) * w;
                float strike = Rigs.sin(t * 1.4f);
                p.rotX(legFR, (-.55f + strike * .35f) * a).rotX(lowFR, (.9f + strike * .3f) * a);
                p.rotX(neck, .35f * a);
                if (cur == 19) { p.rotX(legFL, (-.2f - strike * .25f) * a).rotX(lowFL, Math.max(0, -strike) * .8f * a); }
                break;
            }
            case 2: { // shaking out the mane, loosening every lock
                float a = s.play(cur) * w;
                p.rotY(neck, Rigs.sin(6.2831855f * s.actionT) * .4f * a).rotX(neck, -.2f * a).rotY(head, Rigs.sin(6.2831855f * s.actionT) * .4f * a);
                for (int i = 0; i < MANE; i++) p.rotZ(lock[i], Rigs.sin(6.2831855f * s.actionT * 2 - i * .6f) * .4f * a);
                break;
            }
            case 3: case 13: { // dropping the head to the floor and chewing
                float a = s.play(cur) * w;
                p.rotX(neck, 1.05f * a).rotX(head, .25f * a);
                p.rotX(legFL, -.12f * a).rotX(legFR, .1f * a); // splay the forelegs to reach the grass
                jaw += Math.max(0, Rigs.sin(t * 1.3f)) * .3f * a; // the grazing chew
                break;
            }
            case 6: case 12: { // a slow neck sway — or a lowered, tilted head with the ears out
                float a = s.play(cur) * w;
                if (cur == 6) { p.rotX(neck, Rigs.sin(t * .5f) * .12f * a); }
                else { p.rotX(neck, .4f * a).rotZ(head, Rigs.sin(t * .3f) * .18f * a); for (Part[] e : ears) p.rotZ(e[0], (e == earL ? -.5f : .5f) * a); jaw += .12f * a; }
                break;
            }
            case 7: case 10: case 22: { // fore down, haunches up
                float a = s.play(cur) * w;
                p.rotX(body, .18f * a).move(body, 0, -1.2f * a, 0);
                p.rotX(legFR, -.75f * a).rotX(hoofFR, .5f * a).rotX(legFL, .35f * a).rotX(lowFL, .6f * a);
                p.rotX(legBL, -.15f * a).rotX(legBR, -.15f * a);
                p.rotX(neck, (cur == 22 ? .45f : .75f) * a);
                // Actions 10 and 22 wag the tail; action 7 does not.
                if (cur != 7) for (int i = 0; i < 4; i++) p.rotY(tail[i], Rigs.sin(t * .6f - i * .5f) * .2f * a);
                break;
            }
            case 8: { // nosing to the side
                float a = s.play(cur) * w;
                p.rotY(neck, 1.0f * a).rotX(neck, .45f * a).rotY(head, .5f * a);
                jaw += Math.max(0, Rigs.sin(t * 1.5f)) * .25f * a;
                break;
            }
            case 11: { // a body shiver — mane rolling, tail whipping
                float a = s.play(cur) * w, sh = Rigs.sin(t * 2.4f) * a;
                p.rotZ(body, sh * .12f).rotZ(neck, -sh * .35f).rotY(neck, sh * .2f);
                for (int i = 0; i < MANE; i++) p.rotZ(lock[i], sh * .6f);
                for (int i = 0; i < 4; i++) p.rotY(tail[i], -sh * .25f);
                break;
            }
            case 14: { // one forehoof lifted and held
                float a = s.play(cur) * w;
                p.rotX(legFR, -1.2f * a).rotX(lowFR, .35f * a).rotX(hoofFR, -.2f * a);
                p.rotX(body, -.06f * a).rotX(neck, -.15f * a);
                p.rotZ(head, -.2f * a);
                break;
            }
            case 15: { // a roll over, body rocking up and back down
                // Actions 15 and 16 feed lieW, which lowers standW while they play, so they are
                // not scaled by w; scaling them would cancel them out.
                float a = s.play(cur);
                // The roll rises and falls over actionT 0.2 to 0.8 and peaks at 0.5.
                float r = Rigs.sin((float) Math.PI * Rigs.clamp((s.actionT - .2f) / .6f, 0, 1));
                p.rotZ(body, r * 2.4f * a).move(body, 0, 1.5f * r * a, 0);
                p.rotX(neck, -.3f * r * a);
                break;
            }
            case 16: { // lying on its side, legs folded
                float a = s.play(cur);
                // k reaches full at play 0.4, so the side pose settles well before the action's
                // play weight does.
                float k = Math.min(1, a * 2.5f);
                p.rotZ(body, 1.45f * k).move(body, 0, -.6f * k, 0);
                p.rotX(legFR, rad(62) * k).rotX(legFL, rad(62) * k).rotX(lowFR, rad(-150) * k).rotX(lowFL, rad(-150) * k);
                p.rotX(legBR, rad(70) * k).rotX(legBL, rad(70) * k).rotX(lowBR, rad(-130) * k).rotX(lowBL, rad(-130) * k);
                p.rotX(neck, rad(30) * k);
                jaw += .2f * k;
                break;
            }
            case 17: case 21: { // hopping in place, forelegs tucked
                float a = s.play(cur) * w;
                float hop = Math.abs(Rigs.sin(t * .45f));
                // This moves the root, so the whole model rises, legs included.
                p.move(p.model.root(), 0, hop * 3.5f * a, 0);
                p.rotX(body, -Rigs.sin(t * .45f) * .12f * a);
                p.rotX(legFL, -.6f * hop * a).rotX(legFR, -.6f * hop * a).rotX(lowFL, 1.0f * hop * a).rotX(lowFR, 1.0f * hop * a);
                p.rotX(tail[0], .6f * a);
                break;
            }
            case 18: { // singing — head tipped way up, mouth open
                p.rotX(neck, -.45f * sing).rotX(head, -.5f * sing);
                for (Part[] e : ears) p.rotX(e[0], -.35f * sing);
                p.rotX(legFR, -.2f * sing);
                jaw += (.4f + Rigs.sin(t * 1.6f) * .15f) * sing; // the held, warbling note
                break;
            }
            case 20: { // settling back onto the hocks
                float a = s.play(cur) * w;
                p.move(body, 0, -1.4f * a, -.6f * a).rotX(body, -.06f * a);
                p.rotX(legBL, -.35f * a).rotX(legBR, -.35f * a).rotX(lowBL, .55f * a).rotX(lowBR, .55f * a);
                p.rotX(legFL, .15f * a).rotX(legFR, .15f * a);
                p.rotX(neck, .4f * a);
                for (Part[] e : ears) p.rotX(e[0], -.8f * a);
                p.rotX(tail[0], -.5f * a).rotX(tail[1], .2f * a);
                break;
            }
            case 23: { // a prance, the diagonal leg pairs lifting in turn
                float a = s.play(cur) * w;
                float beat = Rigs.sin(t * .5f);
                float l = Math.max(0, beat), r = Math.max(0, -beat);
                p.rotX(legFL, -.75f * l * a).rotX(lowFL, 1.2f * l * a).rotX(legBR, -.3f * l * a).rotX(lowBR, .6f * l * a); // left pair in
                p.rotX(legFR, -.75f * r * a).rotX(lowFR, 1.2f * r * a).rotX(legBL, -.3f * r * a).rotX(lowBL, .6f * r * a); // then right pair
                p.move(body, 0, Math.abs(beat) * .8f * a, 0).rotZ(body, beat * .05f * a); // a rocking body
                p.rotX(neck, -.2f * a).rotY(head, beat * .15f * a);
                break;
            }
            case 24: { // head raised, ears forward, tail up
                float a = s.play(cur) * w;
                p.rotX(neck, -.4f * a).rotX(head, -.1f * a);
                for (Part[] e : ears) p.rotX(e[0], .25f * a);
                p.rotX(tail[0], .35f * a);
                break;
            }
            case 25: { // head thrown back, mouth wide open
                float a = s.play(cur);
                p.rotX(neck, -.3f * a).rotX(head, -.4f * a);
                jaw += .65f * a;
                break;
            }
            case 26: // rear & kick
                signature(p, s, w);
                break;
            case 28: { // a low crouch with paddling forelegs
                // This reaches full strength at a play of one third.
                float a = Math.min(1, s.play(cur) * 3f) * w;
                p.rotX(lowFL, (.3f + .6f * Math.max(0, -Rigs.cos(s.walkPhase))) * a)
                        .rotX(lowFR, (.3f + .6f * Math.max(0, Rigs.cos(s.walkPhase))) * a);
                p.rotX(neck, .4f * a).rotX(head, -.1f * a).move(body, 0, -.6f * a, 0); // head low
                for (Part[] e : ears) p.rotX(e[0], .3f * a);
                p.rotX(tail[0], -.3f * a);
                break;
            }
            default:
                break;
        }

        // a full turn on the spot, and the jumps
        if (cur == 4) p.rotY(p.model.root(), Rigs.ease(s.actionT) * (float) Math.PI * 2);
        // Action 9's arc peaks at 5 at actionT 0.5, while the root also travels 5 forward over the
        // action.
        float j = cur == 5 ? Rigs.jump(s, 6) : cur == 9 ? Rigs.sin((float) Math.PI * s.actionT) * 5 : 0;
        if (j > 0) {
            p.move(p.model.root(), 0, j * w, cur == 9 ? s.actionT * 5 * w : 0);
            // The tuck is full once the lift reaches 3.
            float tuck = Rigs.clamp(j / 3, 0, 1) * w; // tuck the legs in the air
            p.rotX(legFL, -.5f * tuck).rotX(legFR, -.5f * tuck).rotX(lowFL, 1.1f * tuck).rotX(lowFR, 1.1f * tuck);
            p.rotX(legBL, .5f * tuck).rotX(legBR, .5f * tuck);
            // The body pitches from -0.25 to +0.25 over the leap.
            if (cur == 9) p.rotX(body, (-.25f + .5f * s.actionT) * w);
        }
        return jaw;
    }

    /**
     * Rear & kick: rear up on the hocks with the forefeet pawing the air, hold it, then drop
     * back to all fours and kick out with the hind legs.
     */
    private void signature(Pose p, AnimState s, float w) {
        float u = s.actionT, t = s.time;
        // rearing on the hocks, holds high, then a backward buck of the hind legs.
        float rear = Rigs.ease(Rigs.clamp((u - .1f) / .25f, 0, 1)) * (1 - Rigs.ease(Rigs.clamp((u - .68f) / .12f, 0, 1)));
        // buck is a sine arch over actionT 0.76 to 0.98 and peaks at 0.87. It overlaps the rear's
        // fall from 0.76 to 0.80.
        float buck = u > .76f ? Rigs.sin((float) Math.PI * Rigs.clamp((u - .76f) / .22f, 0, 1)) : 0;
        // Both are scaled by standW, so the signature fades out while lying or asleep.
        float r = rear * w, b = buck * w;
        // rear up: the barrel pitches up onto the hind legs, weight shifting back
        p.rotX(body, -rad(38) * r).move(body, 0, 3.2f * r, -1.2f * r);
        // hind legs take the weight
        p.rotX(legBL, rad(30) * r).rotX(legBR, rad(30) * r).rotX(lowBL, rad(8) * r).rotX(lowBR, rad(8) * r);
        // forefeet paw the air
        float paw = Rigs.sin(t * .9f);
        p.rotX(legFL, (-.55f + paw * .25f) * r).rotX(lowFL, (1.3f - paw * .3f) * r);
        p.rotX(legFR, (-.55f - paw * .25f) * r).rotX(lowFR, (1.3f + paw * .3f) * r);
        p.rotX(neck, rad(18) * r).rotX(head, rad(6) * r);
        for (Part[] e : ears) p.rotX(e[0], -.3f * r);
        for (int i = 0; i < MANE; i++) p.rotX(lock[i], -.5f * r);
        p.rotX(tail[0], -.3f * r).rotX(tail[1], .25f * r);
        // the kick: the body pitches down, the hind legs thrown out behind
        p.rotX(body, rad(16) * b).move(body, 0, 1.2f * b, 0);
        p.rotX(legBL, -rad(-60) * b).rotX(legBR, -rad(-60) * b).rotX(lowBL, -rad(20) * b).rotX(lowBR, -rad(20) * b);
        p.rotX(legFL, -rad(16) * b).rotX(legFR, -rad(16) * b);
        p.rotX(neck, rad(22) * b);
        p.rotX(tail[0], 1.0f * b).rotX(tail[1], .5f * b);
    }

    @Override public float height() { return 28; }
    @Override public float radius() { return 9; }
}

/*
 * Defines a cat companion that builds a jointed cube model, paints it from a coat, and poses it
 * every frame from the animation state. define assigns every Part and Cube field, so it must run
 * before paintCoat or animate. paintCoat resolves a Coat through coat() and colours each cube's
 * texels by face and position, then stamps the face details. animate mixes stand, sit and sleep
 * weights, then drives the legs, body, head, ears and tail. After that it applies the sit and
 * sleep layers, the action overrides in actions(), the eyelids and the gear, in that order.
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

/** Chat : compagnon quadrupède (tigré, roux ou noir). */
public final class Chat extends VanillaSpecies {

    /* ---------------- coats ---------------- */

    public record Coat(Mat fur, Mat stripe, Mat white, Mat earIn, Mat nose, int iris, int irisHi, boolean locket) {}

    /**
     * Serves as the white only for the tabby coat; the ginger coat brings its own.
     */
    private static final Mat CAT_WHITE = Mat.fur("catWhite", 0xA89C98, 0xCCC2BA, 0xE6DED4, 0xF8F2E8, 0xFFFFFF);

    /**
     * Has a non-null stripe, so paintCoat takes every tabby branch; locket is false, so the belly
     * uses the white material.
     */
    public static final Coat TIGRE = new Coat(
            Mat.fur("tabby", 0x5E3E22, 0x86603A, 0xA88050, 0xC8A070, 0xE2C28E),
            Mat.fur("tabbyStripe", 0x2A1A10, 0x3E2A18, 0x553A22, 0x664628, 0x7C5A34),
            CAT_WHITE, Mat.PINK, Mat.PINK, 0x5A8F2A, 0x8FBF45, false);

    public static final Coat ROUX = new Coat(
            Mat.fur("ginger", 0x7A3414, 0xA84E1E, 0xCC6E2E, 0xE8944A, 0xF6BA70),
            Mat.fur("gingerStripe", 0x56200E, 0x763014, 0x92401A, 0xAA5420, 0xC2682C),
            Mat.fur("gingerWhite", 0xAC9682, 0xD0BCA6, 0xE8D8C4, 0xFAF0E2, 0xFFFFFF),
            Mat.PINK, Mat.PINK, 0x5A8F2A, 0x8FBF45, false);

    /**
     * A null stripe turns off every stripe branch in paintCoat. A true locket makes the belly
     * share the fur colour and stamps a snow patch on the bib.
     */
    public static final Coat NOIR = new Coat(
            Mat.fur("blackCat", 0x0A0910, 0x13111A, 0x1E1B26, 0x2C2836, 0x48425A),
            null,
            Mat.fur("blackCatMuzzle", 0x100E16, 0x1A1722, 0x26222E, 0x363140, 0x544C62),
            Mat.fur("blackEarIn", 0x2A1820, 0x3C222C, 0x523038, 0x6A4048, 0x84545C),
            Mat.fur("blackNose", 0x140C10, 0x20141A, 0x2E1E24, 0x402A30, 0x5A3E44),
            0xF0C030, 0xFFE47A, true);

    /**
     * Keys are companion ids. An immutable Map.of map returns null for an unknown key and throws
     * on a null key, which is why coat() checks the id first.
     */
    public static final Map<String, Coat> COATS = Map.of(
            "chat_tigre", TIGRE, "chat_roux", ROUX, "chat_noir", NOIR);

    /**
     * Resolves a coat in three steps: a known id, then a palette of at least four colours, then
     * the tabby coat. From a palette, [0] is the fur, [1] the white, [2] the stripe and [3] the
     * iris, with the highlight shaded by 1.3. A derived coat always has a stripe, so it paints as
     * tabby.
     */
    public static Coat coat(String id, int[] palette) {
        Coat c = id == null ? null : COATS.get(id);
        if (c != null) return c;
        if (palette != null && palette.length >= 4) {
            Mat fur = Mat.derived("fur", Mat.Kind.FUR, palette[0]);
            return new Coat(fur, Mat.derived("stripe", Mat.Kind.FUR, palette[2]),
                    Mat.derived("white", Mat.Kind.FUR, palette[1]), Mat.PINK, Mat.PINK,
                    palette[3], Col.shade(palette[3], 1.3f), false);
        }
        // A null id, an unknown id, or a palette that is null or shorter than four entries all end
        // up here.
        return TIGRE;
    }

    /**
     * Passes the species key to VanillaSpecies.
     */
    public Chat() { super("chat"); }

    /* ---------------- parts ---------------- */

    private Part body, chest, neck, head, jaw;
    /**
     * Each ear is kept as the only element of a one-slot array.
     */
    private final Part[] earR = new Part[1], earL = new Part[1];
    /**
     * Holds the tail segments as a chain: index 0 hangs from the body and each later segment hangs
     * from the one before it.
     */
    private final Part[] tail = new Part[6];
    private Part legFR, legFL, legBR, legBL, lowFR, lowFL, lowBR, lowBL, pawFR, pawFL, pawBR, pawBL;

    private Eye eyeR, eyeL;
    private Cube slitR, slitL;

    /* key cubes */
    private Cube torso, bib, neckC, skull, cheeks, muzzle, jawC, ear, earTip;
    private Cube upper, lower, paw, thigh, hock, pawB;
    /**
     * One cube per tail segment, at the same index as in tail.
     */
    private final Cube[] tc = new Cube[6];

    /* ---------------- model ---------------- */

    @Override
    protected void define(CompanionModel m) {
        Part root = m.root();

        // Every limb, the neck and the tail hang from this pivot, 5.5 units above the root.
        body = root.child("body", 0, 5.5f, 0);
        chest = body.child("chest", 0, 0, 0);
        torso = chest.cube("torso", -2, -2, -5.5f, 4, 4, 9);
        // The back and top faces are hidden, so only the front, bottom and side faces of the bib
        // are drawn.
        bib = chest.child("bib", 0, 0, 0).detail(0.5f).cube("bib", -1.5f, -2.5f, 1.5f, 3, 4, 3).hide(Face.BACK, Face.TOP);

        neck = body.child("neck", 0, 1.0f, 3.5f);
        neckC = neck.cube("neck", -1.5f, -1.5f, -1.5f, 3, 3, 3).hide(Face.TOP);
        gear(neck, 1.5f, -0.5f, 0.5f, 1.5f, 1, false);

        scarf(neck, 1.5f, 0.5f, -1.5f, 1.5f);

        // The head pivot sits 2 up and 2 forward of the neck pivot. The muzzle spans z 2 to 3 and
        // the jaw pivot is at z 2, directly beneath it.
        head = neck.child("head", 0, 2.0f, 2.0f);
        skull = head.cube("skull", -2.5f, -1.0f, -2.0f, 5, 5, 4);
        cheeks = head.child("cheekRuff", 0, 0, 0).detail().cube("cheeks", -3.5f, -1.0f, -1.0f, 7, 2, 2);
        muzzle = head.cube("muzzle", -1.5f, 0.0f, 2.0f, 3, 1, 1).hide(Face.BACK);
        jaw = head.child("jaw", 0, 0, 2.0f);
        jawC = jaw.cube("jaw", -1.5f, -1.0f, 0.0f, 3, 1, 1);

        // The two eyes use mirrored offsets: the right starts at -2.5 and the left at 0.5, each 2
        // wide, so they sit symmetrically about x 0.
        eyeR = eye(head, "eyeR", -2.5f, 3.0f, 2.0f, 2, 2, -1.5f, 1.0f, -1, 0);
        eyeL = eye(head, "eyeL", 0.5f, 3.0f, 2.0f, 2, 2, 0.5f, 1.0f, 0, 1);

        /* fente verticale du chat (pupille étroite) */
        slitR = eyeR.pupil.cube("slitR", 0, 1, 0.02f, 1, 1, 0.08f, 0f, 1).only(Face.FRONT);
        // Each slit is a thin front-only cube on its eye's pupil, painted dark below.
        slitL = eyeL.pupil.cube("slitL", 0, 1, 0.02f, 1, 1, 0.08f, 0f, 1).only(Face.FRONT);
        noCast.add(slitR);
        noCast.add(slitL);

        // Pass 0 builds the right ear's cubes. Pass 1 mirrors them onto the left ear, so the right
        // ear must be built first. The z tilt flips sign, ±10, per side.
        for (int s = 0; s < 2; s++) {
            Part e = head.child(s == 0 ? "earR" : "earL", s == 0 ? -2.0f : 2.0f, 4.0f, 0)
                    .rot(-4, 0, s == 0 ? 10 : -10);
            if (s == 0) {
                earR[0] = e;
                ear = e.cube("ear", -1.5f, 0, -0.5f, 3, 1, 1).hide(Face.BOTTOM);
                earTip = e.cube("earTip", -0.5f, 1, -0.5f, 1, 1, 1).hide(Face.BOTTOM);
            } else {
                earL[0] = e;
                e.mirror(ear, -1.5f, 0, -0.5f);
                e.mirror(earTip, -0.5f, 1, -0.5f);
            }
        }

        /* jambes avant */
        legFR = body.child("legFR", -1.0f, -1.5f, 2.0f);
        upper = legFR.cube("upper", -0.5f, -2, -1, 1, 2, 2).hide(Face.TOP);
        lowFR = legFR.child("lowFR", 0, -2, 0);
        lower = lowFR.cube("lower", -0.5f, -1, -0.5f, 1, 1, 1);
        pawFR = lowFR.child("pawFR", 0, -1, 0);
        paw = pawFR.cube("paw", -0.5f, -1, -0.5f, 1, 1, 2);

        // The left leg mirrors the right leg's cubes, so it must come after the right leg. Its
        // pivot x of +1.0 mirrors the right leg's -1.0.
        legFL = body.child("legFL", 1.0f, -1.5f, 2.0f);
        legFL.mirror(upper, -0.5f, -2, -1);
        lowFL = legFL.child("lowFL", 0, -2, 0);
        lowFL.mirror(lower, -0.5f, -1, -0.5f);
        pawFL = lowFL.child("pawFL", 0, -1, 0);
        pawFL.mirror(paw, -0.5f, -1, -0.5f);

        /* jambes arrière */
        legBR = body.child("legBR", -1.5f, -1.5f, -3.5f);
        // Hind legs use a wider, taller thigh than the front upper leg. Each lower pivot sits 1
        // unit back of its hip.
        thigh = legBR.cube("thigh", -1, -2, -1.5f, 2, 3, 3);
        lowBR = legBR.child("lowBR", 0, -2, -1);
        hock = lowBR.cube("hock", -0.5f, -1, -0.5f, 1, 1, 1);
        pawBR = lowBR.child("pawBR", 0, -1, 0);
        pawB = pawBR.cube("pawB", -0.5f, -1, -0.5f, 1, 1, 2);

        // Mirrors the right hind cubes, so it also depends on the right side being built first.
        legBL = body.child("legBL", 1.5f, -1.5f, -3.5f);
        legBL.mirror(thigh, -1, -2, -1.5f);
        lowBL = legBL.child("lowBL", 0, -2, -1);
        lowBL.mirror(hock, -0.5f, -1, -0.5f);
        pawBL = lowBL.child("pawBL", 0, -1, 0);
        pawBL.mirror(pawB, -0.5f, -1, -0.5f);

        /* queue : six segments en chaîne, de plus en plus courbés */
        Part prev = body;
        // Rest pitch per segment: the first tilts by -32 and each later one adds a growing bend
        // from 8 to 26, which curls the tail.
        float[] rx = {-32, 8, 14, 18, 22, 26};
        for (int i = 0; i < 6; i++) {
            // Segment 0 attaches at z -5.5, the torso's back face. Each later segment attaches at
            // z -2, the far end of its parent's 2-long cube, so the chain stays joined.
            tail[i] = prev.child("tail" + (i + 1), 0, (i == 0 ? 1.0f : 0f), (i == 0 ? -5.5f : -2.0f))
                    .rot(rx[i], 0, 0);
            // The front face is hidden because it lies against the parent segment's end.
            tc[i] = tail[i].cube("t" + i, -0.5f, -0.5f, -2, 1, 1, 2).hide(Face.FRONT);
            prev = tail[i];
        }
    }

    /* ---------------- paint ---------------- */

    @Override
    protected void paintCoat(Painter p, PixelPainter x, String companionId) {
        // The coat is resolved again on each paint call, from the companion id and the look's
        // palette.
        Coat c = coat(companionId, p.look.palette());
        Mat fur = c.fur, white = c.white;
        boolean tabby = c.stripe != null;
        // With a locket coat the underside stays fur-coloured, so a black cat has no light belly.
        Mat belly = c.locket ? fur : white;

        /* corps : ventre clair, raie sur l'échine, rayures sombres (tigré) */
        p.fill(torso, t -> {
            // Texels are picked in priority order: belly on the bottom, then a spine stripe where
            // |x| < 1 on top, then oblique bands on the sides above y 4.4, then fur.
            if (t.face == Face.BOTTOM) return x.c(belly, t);
            if (tabby && t.face == Face.TOP && Math.abs(t.x) < 1f) return x.c(c.stripe, t);
            if (tabby && t.face != Face.FRONT && t.face != Face.BACK && band(t) && t.y > 4.4f) return x.c(c.stripe, t);
            return x.c(fur, t);
        });
        // jag is applied before the colour is returned.
        p.fill(bib, t -> { x.jag(t, 1); return x.c(belly, t); });
        // Only locket coats get this two-row patch, stamped at offset (1,1) on the bib front.
        if (c.locket) x.stamp(bib, Face.FRONT, 1, 1, new String[]{"w", "W"},
                PixelPainter.pal('w', Mat.SNOW.tone(4), 'W', Mat.SNOW.tone(2)));

        p.fill(neckC, t -> x.c(t.face == Face.FRONT ? belly : fur, t));

        /* tête : calotte fourrée, joues et museau clairs */
        p.fill(skull, t -> {
            // The bottom is belly colour. On top, rows i 1 and 3 become stripes on a tabby coat.
            if (t.face == Face.BOTTOM) return x.c(belly, t);
            if (t.face == Face.TOP) return (tabby && (t.i == 1 || t.i == 3)) ? x.c(c.stripe, t) : x.c(fur, t);
            if (t.face == Face.LEFT || t.face == Face.RIGHT) {
                // Equivalent to belly, because belly is only ever fur or white. The lower sides
                // below y 9.5 take the light colour, and two stripe zones sit above that.
                if (t.y < 9.5f) return x.c(belly == fur ? fur : white, t);
                if (tabby && t.y < 10.5f && t.z > 4.2f) return x.c(c.stripe, t);
                if (tabby && t.y > 11.5f && t.z < 3.6f) return x.c(c.stripe, t);
                return x.c(fur, t);
            }
            // On the front face, texels below y 9.5 take the white, the rest the fur.
            if (t.face == Face.FRONT && t.y < 9.5f) return x.c(white, t);
            return x.c(fur, t);
        });
        // keepXY with the row mask runs before jag, then every kept texel gets the fur colour.
        p.fill(cheeks, t -> {
            /* collerette dentelée */
            x.keepXY(t, PixelPainter.mask("#_____#", "##___##"));
            x.jag(t, 1);
            return x.c(fur, t);
        });
        p.fill(muzzle, t -> {
            // The bottom returns a raw pink tone instead of going through x.c.
            if (t.face == Face.BOTTOM) return Mat.PINK.tone(0);
            // Only the top texel at i 1, j 0 stays fur; the rest of the top is white.
            if (t.face == Face.TOP) return (t.i == 1 && t.j == 0) ? x.c(fur, t) : x.c(white, t);
            return x.c(white, t);
        });
        // The jaw's top face is pink and the rest white.
        p.fill(jawC, t -> t.face == Face.TOP ? Mat.PINK.tone(1) : x.c(white, t));

        /* oreilles */
        p.fill(ear, t -> (t.face == Face.FRONT && t.i == 1) ? x.c(c.earIn, t) : x.c(fur, t));
        // On a tabby coat every face of the tip except the front is striped.
        p.fill(earTip, t -> tabby && t.face != Face.FRONT ? x.c(c.stripe, t) : x.c(fur, t));

        /* pattes avant (bout des pattes couleur ventre) */
        p.fill(upper, t -> (tabby && t.side() && t.y > 2.5f && t.y < 3.5f) ? x.c(c.stripe, t) : x.c(fur, t));
        p.fill(lower, t -> x.c(fur, t));
        // The paw takes belly colour, passing 0 for its top face and -1 for the others.
        p.fill(paw, t -> x.c(belly, t, t.face == Face.TOP ? 0 : -1));

        /* pattes arrière (cuisse tigrée) */
        p.fill(thigh, t -> (tabby && t.face != Face.BOTTOM && band(t)) ? x.c(c.stripe, t) : x.c(fur, t));
        p.fill(hock, t -> x.c(fur, t));
        p.fill(pawB, t -> x.c(belly, t, t.face == Face.TOP ? 0 : -1));

        /* queue : anneaux rayés, pointe sombre */
        for (int i = 0; i < 6; i++) {
            final int k = i;
            // Odd segments 1 and 3 are striped on their back half, where -lz > 1.0. The last
            // segment starts its stripe a little earlier, at -lz > 0.9. For example, a texel at lz
            // -1.5 on segment 3 is striped.
            p.fill(tc[i], t -> {
                if (tabby && ((k == 5 && -t.lz > 0.9f) || ((k & 1) == 1 && -t.lz > 1.0f)))
                    return x.c(c.stripe, t);
                return x.c(fur, t);
            });
        }

        /* yeux : bord de la paupière supérieure assombri, pupilles sombres */
        for (Eye e : new Eye[]{eyeR, eyeL}) {
            // Darkens the top row of the front face. For a face height fh of 1.2, ceil gives 2, so
            // row j 1 takes fur tone 0.
            p.fill(e.upperCube, t -> t.face == Face.FRONT && t.j == (int) Math.ceil(t.fh) - 1
                    ? fur.tone(0) : x.c(fur, t));
            p.fill(e.lowerCube, t -> x.c(fur, t));
            // Pupils and slits share one fixed dark colour.
            p.fill(e.pupilCube, t -> 0x0E120A);
        }
        p.fill(slitR, t -> 0x0E120A);
        p.fill(slitL, t -> 0x0E120A);

        // 's' falls back to a fur tone when stripe is null. Without the fallback, c.stripe.tone
        // would throw for the black coat.
        Map<Character, Integer> pal = PixelPainter.pal(
                's', tabby ? c.stripe.tone(2) : fur.tone(2), 'h', c.irisHi, 'I', c.iris,
                'n', c.nose.tone(2), 'N', c.nose.tone(1), 'm', white.tone(1));
        // The brow marks appear only on tabby coats. The two eye rows use the coat's iris and
        // highlight colours.
        x.stamp(skull, Face.FRONT, 0, 0, new String[]{
                tabby ? "s.s.s" : ".....",
                "hI.Ih",
                "II.II"}, pal);

        /* bande rose, truffe et babines */
        x.stamp(skull, Face.FRONT, 1, 4, new String[]{"ddd"}, PixelPainter.pal('d', Mat.PINK.tone(0)));
        // Nose, jaw and top-of-muzzle marks reuse the shared palette map.
        x.stamp(muzzle, Face.FRONT, 0, 0, new String[]{".n."}, pal);
        x.stamp(jawC, Face.FRONT, 0, 0, new String[]{"m.m"}, pal);
        x.stamp(muzzle, Face.TOP, 1, 0, new String[]{"N"}, pal);
    }

    /** rayures du tigré : bandes obliques, une sur trois */
    private static boolean band(Texel t) {
        // Stripes slant because each unit of y shifts the band by 0.4. Every third diagonal is a
        // stripe. For z 3, y 5: floor(3 + 2 + 40) = 45, and 45 mod 3 = 0, so it is a stripe. For z
        // 2, y 5, the value is 44, which gives 2, so it is not.
        int zz = (int) Math.floor(t.z + 0.4f * t.y + 40f);
        return Math.floorMod(zz, 3) == 0;
    }

    /* ---------------- animation ---------------- */

    private final float[] lids = new float[2];

    /**
     * Builds the pose in order: posture weights, locomotion, breathing, head, ears, tail, the sit
     * and sleep layers, actions, eyelids and gear. The sit, sleep, action and eye steps read
     * weights computed earlier.
     */
    @Override
    public void animate(Pose p, AnimState s) {
        float t = s.time;
        boolean d = s.detail;
        // Without detail, cur is 0, so no action-specific pose applies, and actions() is never
        // called.
        int cur = d ? s.current() : 0;

        /* poids de posture */
        float sleepW = Math.max(Rigs.ease(s.sleep), d ? Math.min(1, s.play(27) * 3f) : 0);
        // Scratching (1), pawing (14) and singing (18) count as sitting poses. Sleep also rises
        // with action 27, reaching full weight a third of the way into its play.
        float scratch = d ? s.play(1) : 0, pawA = d ? s.play(14) : 0, sing = d ? s.play(18) : 0;
        // Grooming (26) ramps up three times faster than its play value, capped at 1.
        float sig = d && cur == 26 ? Math.min(1, s.play(cur) * 3f) : 0;
        // Sitting weight is the largest sit-like input, scaled down by sleep. For example, sit 1
        // with sleep 0.5 gives sitW 0.5.
        float sitW = Math.max(Math.max(Rigs.ease(s.sit), scratch), Math.max(Math.max(pawA, sing), sig)) * (1 - sleepW);
        // Standing takes what sit and sleep leave over. With sitW 0.5 and sleepW 0.5 it is 0,
        // which stops the walk.
        float standW = Rigs.clamp(1 - sitW - sleepW, 0, 1);

        /* locomotion */
        float speed = s.walkSpeed * standW;
        // Run ramps up from walkSpeed 1.2 to 1.7. For example, 1.45 gives run 0.5.
        float walk = Rigs.clamp(speed, 0, 1.6f);
        float run = Rigs.clamp((s.walkSpeed - 1.2f) / 0.5f, 0, 1) * standW;
        float happy = s.happy * standW;

        float ph = s.walkPhase;

        /* aux grandes vitesses l'allure passe au galop : les jambes se regroupent en paires */
        float gallop = Rigs.clamp((speed - 1.2f) / 0.5f, 0, 1);
        // Walking uses four phases a quarter-cycle apart: FL 0, BL π/2, FR π and BR 3π/2. As
        // gallop reaches 1, FR moves to ph+0.35 and the hind legs to π and π+0.35, so the legs
        // move in front and hind pairs.
        float aFL = ph,
                aFR = Rigs.lerp(ph + (float) Math.PI, ph + 0.35f, gallop),
                aBL = Rigs.lerp(ph + (float) Math.PI / 2f, ph + (float) Math.PI, gallop),
                aBR = Rigs.lerp(ph + 3f * (float) Math.PI / 2f, ph + (float) Math.PI + 0.35f, gallop);
        // Each helper returns early while walk is at most 0.001, which leaves the legs at rest.
        legFront(p, legFL, lowFL, pawFL, aFL, walk);
        legFront(p, legFR, lowFR, pawFR, aFR, walk);
        legHind(p, legBL, lowBL, pawBL, aBL, walk);
        legHind(p, legBR, lowBR, pawBR, aBR, walk);

        // The stride bob is lowered by up to 0.3 at a full run.
        p.move(body, 0, Rigs.strideBob(ph, speed, 0.3f) - run * 0.3f, 0);
        // The pitch from vertical speed is capped at ±0.35.
        p.rotX(body, Rigs.sin(ph * 2) * 0.06f * run + Rigs.clamp(-s.vy * 1.4f, -0.35f, 0.35f) * standW);         // tangage selon la vitesse verticale
        // Turning leans the body against the turn, capped at 0.2.
        p.rotZ(body, Rigs.sin(ph) * 0.03f * Rigs.clamp(speed, 0, 1) - Rigs.clamp(s.turn * 2, -0.2f, 0.2f) * standW);
        // The tuck reaches full once |vy| hits 0.25.
        if (!s.onGround) {                                                  // jambes repliées en l'air
            float tuck = Rigs.clamp(Math.abs(s.vy) * 4, 0, 1) * standW;
            p.rotX(legFL, -0.6f * tuck).rotX(legFR, -0.6f * tuck);
            p.rotX(legBL, 0.6f * tuck).rotX(legBR, 0.6f * tuck);
        }
        // Squashes the body's height by up to 6% and widens it by 3%.
        if (s.landing > 0) {                                                // amorti à la réception
            float l = s.landing * standW;
            p.scale(body, 1 + 0.03f * l, 1 - 0.06f * l, 1 + 0.03f * l);
        }

        /* respiration — lente et profonde quand il dort */
        float breath = Rigs.sin(t * 0.12f) * 0.018f * (1 - sleepW) + Rigs.sin(t * 0.06f) * 0.035f * sleepW;
        // The chest grows mostly in height, less in width and least in depth.
        p.scale(chest, 1 + breath * 0.6f, 1 + breath, 1 + breath * 0.3f);

        /* tête : suit le regard */
        float awake = 1 - sleepW;
        // Head aim fades to zero while asleep and is split between the neck (0.3) and the head
        // (0.6).
        float hy = Rigs.clamp(s.headYaw, -1.2f, 1.2f) * awake;
        float hp = Rigs.clamp(s.headPitch, -0.7f, 0.8f) * awake;
        p.rotY(neck, hy * 0.3f).rotY(head, hy * 0.6f);
        p.rotX(neck, hp * 0.25f).rotX(head, hp * 0.6f
                + Rigs.clamp(s.vy * 1.2f, -0.3f, 0.3f) * standW);
        /* penchements de curiosité */
        float tilt = d ? Rigs.curiousTilt(t, s.seed) + Rigs.curiousTilt(t + 90f, s.seed + 3) * 0.7f : 0f;
        // Only applied when standing. Without detail, tilt is 0.
        p.rotZ(head, tilt * standW);
        p.rotY(head, Rigs.clamp(s.turn * 3, -0.4f, 0.4f) * standW);
        p.rotX(neck, 0.15f * run).rotX(head, -0.1f * run);

        /* oreilles : frémissent, s'aplatissent en vitesse */
        if (d) Rigs.earTwitch(p, earL[0], earR[0], t, s.seed, awake);
        // Ears fold back at a run and respond to spring[2] and spring[3].
        float earBack = -0.35f * run - s.spring[3] * 0.2f - s.spring[2] * 0.25f;
        p.rotX(earL[0], earBack).rotX(earR[0], earBack);

        /* queue — ondulation calme, plus vive et dressée quand il est content */
        float calm = 0.07f * Rigs.lerp(1f, 0.2f, sleepW) * (1 - run * 0.6f);
        // Happiness and action 6 together drive a faster wave, capped at 1 and switched off by
        // sleep.
        float lively = 0.1f * Rigs.clamp(happy * 0.7f + (d ? s.play(6) : 0), 0, 1) * (1 - sleepW);
        for (int i = 0; i < 6; i++) {
            // Amplitude grows from 0.6 at the base to 1.6 at the tip. The per-segment phase lag
            // makes the wave travel down the tail.
            float k = 0.6f + i * 0.2f;
            float wave = Rigs.sin(t * 0.07f - i * 0.55f) * calm
                    + Rigs.sin(t * 0.21f - i * 0.7f) * lively;
            p.rotY(tail[i], wave * k - (i < 3 ? s.spring[0] * 0.3f : s.spring[1] * 0.3f));
            p.rotX(tail[i], s.spring[2] * 0.1f * k);
        }
        // A periodic flick of the tip, only with detail.
        if (d) p.rotX(tail[5], -Rigs.pulse(t, s.seed, 37, 90f, 9f) * 0.5f);
        float up = happy * standW;
        // Happiness lifts the base by up to 72 degrees and running raises it by 0.5.
        p.rotX(tail[0], rad(72) * up + 0.5f * run - walk * 0.05f).rotX(tail[1], rad(10) * up - 0.15f * run);
        // Segments 2 to 5 undo 70% of their rest curl as up+run grows. The tip also gains 30
        // degrees when happy.
        for (int i = 2; i < 6; i++)
            p.rotX(tail[i], -tail[i].restX() * 0.7f * (up + run) + (i == 5 ? rad(30) * up : 0f));

        /* mâchoire */
        float jawOpen = 0f;
        // Raises the neck and head slightly when happy.
        p.rotX(neck, rad(-10) * happy).rotX(head, rad(-4) * happy);

        /* posture assise */
        if (sitW > 0.001f) sitLayer(p, sitW);

        /* sommeil en boule */
        if (sleepW > 0.001f) sleepLayer(p, sleepW);

        // actions adds the opening of each mouth action to jawOpen. The total is then clamped to
        // 0..0.8.
        if (d) jawOpen = actions(p, s, cur, standW, sitW, jawOpen, scratch, pawA, sing, sig);
        p.rotX(jaw, Rigs.clamp(jawOpen, 0, 0.8f));

        /* yeux — paupières */
        expression(s, lids);
        // expression fills lids with blink at index 0 and squint at index 1.
        float blink = lids[0], squint = lids[1];
        /* yeux fermés pendant certaines actions */
        if (cur == 12 || cur == 25 || cur == 27 || cur == 8 || cur == 1
                || cur == 16 || cur == 26) blink = 1f;
        // Singing keeps the eyes at least half closed.
        if (cur == 18) blink = Math.max(blink, 0.5f);
        // Actions 24 and 28 force the eyes wide open, whatever blink did before.
        if (cur == 24 || cur == 28) { squint = 0; blink = 0; }
        // Action 24 also fixes the gaze to 0.
        int g = cur == 24 ? 0 : gaze(s);
        poseEye(p, eyeR, blink, squint, g);
        poseEye(p, eyeL, blink, squint, g);

        // Running adds 0.15 per unit of run to the gear pose.
        poseGear(p, s, sitW, 0.15f * run);
    }

    /**
     * Swing follows sin(phase). Lift is non-zero only in the half-cycle where cos is negative. At
     * phase π, swing is 0 and lift equals amt, so the lower leg bends 0.9·amt. The paw
     * counter-rotates to stay level.
     */
    private static void legFront(Pose p, Part up, Part low, Part pw, float phase, float amt) {
        if (amt <= 0.001f) return;
        float swing = Rigs.sin(phase) * 0.55f * amt;
        float lift = Math.max(0, -Rigs.cos(phase)) * amt;
        p.rotX(up, swing);
        p.rotX(low, 0.9f * lift);
        p.rotX(pw, -swing * 0.8f - 0.5f * lift);
    }

    /**
     * Same gait as legFront, with smaller swing and knee bend for the hind legs.
     */
    private static void legHind(Pose p, Part up, Part low, Part pw, float phase, float amt) {
        if (amt <= 0.001f) return;
        float swing = Rigs.sin(phase) * 0.5f * amt;
        float lift = Math.max(0, -Rigs.cos(phase)) * amt;
        p.rotX(up, swing);
        p.rotX(low, 0.7f * lift);
        p.rotX(pw, -swing * 0.8f - 0.4f * lift);
    }

    /* ---------------- poses ---------------- */

    private void sitLayer(Pose p, float w) {
        // Every angle is scaled by w. The body pitches back 38 degrees and drops, the hind legs
        // fold, and the tail segments turn sideways while undoing their rest curl.
        p.rotX(body, rad(-38) * w).move(body, 0, -1.2f * w, -1.4f * w);
        p.rotX(neck, rad(24) * w).rotX(head, rad(14) * w);
        p.rotX(legFR, rad(38) * w).rotX(legFL, rad(38) * w);
        p.rotX(legBR, rad(-56) * w).rotX(legBL, rad(-56) * w)
                .rotX(lowBR, rad(70) * w).rotX(lowBL, rad(70) * w);
        p.rotX(pawBR, rad(24) * w).rotX(pawBL, rad(24) * w);
        /* queue enroulée autour des pattes */
        p.rotX(tail[0], rad(-30) * w);
        for (int i = 1; i < 6; i++) p.rotY(tail[i], rad(22) * w).rotX(tail[i], -tail[i].restX() * w);
    }

    /**
     * Lowers the body by 3.3 at full weight, folds all legs, turns the head aside, and wraps the
     * tail with a larger sideways turn than the sit pose.
     */
    private void sleepLayer(Pose p, float w) {
        p.move(body, 0, -3.3f * w, 0);
        p.rotX(legFR, rad(-82) * w).rotX(legFL, rad(-82) * w);
        p.rotX(legBR, rad(-72) * w).rotX(legBL, rad(-72) * w)
                .rotX(lowBR, rad(110) * w).rotX(lowBL, rad(110) * w);
        p.rotX(neck, rad(30) * w).rotY(neck, rad(-26) * w).rotZ(head, rad(14) * w);
        p.rotX(earR[0], rad(16) * w).rotX(earL[0], rad(16) * w);
        p.rotX(tail[0], rad(10) * w).rotY(tail[0], rad(50) * w);
        for (int i = 1; i < 6; i++) p.rotY(tail[i], rad(34) * w).rotX(tail[i], -tail[i].restX() * w);
    }

    /**
     * Applies the pose for the current action and returns the jaw opening, including any amount
     * the action adds. Most cases scale by play(cur) times standW. Scratch, paw, sing and sig
     * arrive pre-computed from animate. Spin, leap and jump are applied after the switch.
     */
    private float actions(Pose p, AnimState s, int cur, float standW, float sitW,
                          float jaw, float scratch, float pawA, float sing, float sig) {
        float t = s.time;
        float w = standW;
        switch (cur) {
            case 15 -> { /* acrobatie : roulé en boule, tour complet */
                float a = s.play(cur) * w;
                p.move(body, 0, -3.0f * a, 0);
                p.rotX(legFL, -1.2f * a).rotX(legFR, -1.2f * a)
                        .rotX(legBL, 0.9f * a).rotX(legBR, 0.9f * a);
                // actionT from 0 to 1 gives one full 2π roll about z.
                p.rotZ(body, Rigs.ease(s.actionT) * 6.2831855f);
            }
            case 16 -> { /* bascule sur le flanc, pattes écartées */
                float a = s.play(cur) * w;
                float k = Math.min(1, a * 2.5f);
                p.move(body, 0, -3.0f * k, 0).rotZ(body, 1.5f * k);
                p.rotZ(legFL, -0.3f * k).rotZ(legFR, 0.3f * k)
                        .rotZ(legBL, -0.3f * k).rotZ(legBR, 0.3f * k);
                p.rotX(neck, 0.2f * k);
                jaw += 0.2f * k;
            }
            case 17 -> { /* saut périlleux */
                float j = Rigs.sin((float) Math.PI * s.actionT) * 7.0f;
                // Lifts the root on a sine arc that peaks at 7 when actionT is 0.5.
                p.move(p.model.root(), 0, j * w, 0);
                p.rotX(body, -6.2831855f * Rigs.ease(s.actionT) * w);
                p.rotX(legFL, -0.7f * w).rotX(legFR, -0.7f * w)
                        .rotX(legBL, 0.7f * w).rotX(legBR, 0.7f * w);
            }
            // Action 6 has no pose of its own here; it only shows through the tail in animate.
            case 6, 12 -> {
                float a = s.play(cur) * w;
                if (cur == 12) { /* dodeline de la tête, queue dressée */
                    p.rotZ(head, Rigs.sin(t * 0.4f) * 0.3f * a).rotX(neck, -0.2f * a)
                            .rotZ(body, Rigs.sin(t * 0.4f) * 0.06f * a);
                    p.rotX(earL[0], -0.35f * a).rotX(earR[0], -0.35f * a);
                    p.rotX(tail[0], rad(70) * a);
                    for (int i = 1; i < 6; i++) p.rotX(tail[i], -tail[i].restX() * 0.8f * a);
                    p.rotY(tail[5], Rigs.sin(t * 0.9f) * 0.12f * a);
                }
            }
            case 13 -> { /* tête baissée, gueule qui s'entrouvre */
                float a = s.play(cur) * w;
                p.rotX(neck, 0.7f * a).rotX(head, 0.4f * a);
                jaw += Math.max(0, Rigs.sin(t * 1.2f)) * 0.3f * a;
            }
            case 1 -> { /* grattage : la patte arrière gratte, tête penchée */
                p.rotX(legBR, (-1.0f + Rigs.sin(t * 2.6f) * 0.4f) * scratch).rotX(lowBR, -0.3f * scratch);
                p.rotZ(head, 0.4f * scratch).rotY(neck, -0.35f * scratch);
                p.rotZ(earR[0], 0.3f * scratch);
            }
            case 14 -> { /* coup de patte avant */
                p.rotX(legFR, -1.2f * pawA).rotX(lowFR, 0.4f * pawA).rotX(pawFR, -0.3f * pawA);
                p.rotZ(head, -0.25f * pawA);
            }
            case 2 -> { /* secoue la tête */
                float a = s.play(cur) * w;
                p.rotY(neck, Rigs.sin(6.2831855f * s.actionT) * 0.4f * a)
                        .rotY(head, Rigs.sin(6.2831855f * s.actionT) * 0.55f * a)
                        .rotX(head, -0.15f * a);
            }
            case 21 -> { /* danse — sautille sur place */
                float a = s.play(cur) * w;
                float hop = Math.abs(Rigs.sin(t * 0.5f));
                p.move(p.model.root(), 0, hop * 3.0f * a, 0);
                p.rotX(legFL, -0.8f * hop * a).rotX(legFR, -0.6f * (1 - hop) * a);
                p.rotX(tail[0], rad(70) * a);
                jaw += 0.25f * a;
            }
            case 23 -> { /* balancement d'un côté à l'autre */
                float a = s.play(cur) * w;
                float beat = Rigs.sin(t * 0.45f);
                p.rotZ(body, beat * 0.2f * a).rotZ(head, -beat * 0.3f * a);
                p.move(body, 0, Math.abs(beat) * 1.2f * a, 0);
                p.rotX(legFL, Math.max(0, beat) * -0.8f * a).rotX(legFR, Math.max(0, -beat) * -0.8f * a);
                for (int i = 0; i < 6; i++) p.rotY(tail[i], beat * 0.25f * a);
            }
            case 7, 10, 22 -> { /* buste baissé, pattes avant allongées */
                float a = s.play(cur) * w;
                p.rotX(body, 0.35f * a).move(body, 0, -0.9f * a, 0);
                p.rotX(legFL, -1.1f * a).rotX(legFR, -1.1f * a).rotX(pawFL, 0.8f * a).rotX(pawFR, 0.8f * a);
                p.rotX(legBL, -0.35f * a).rotX(legBR, -0.35f * a);
                p.rotX(neck, cur == 22 ? 0.2f * a : -0.35f * a).rotX(head, -0.15f * a);
                p.rotX(tail[0], 0.9f * a);
                if (cur == 7) {
                    jaw += 0.5f * a;
                } else {
                    for (int i = 0; i < 6; i++) p.rotY(tail[i], Rigs.sin(t * 0.21f - i * 0.6f) * 0.15f * a);
                }
            }
            case 3 -> { /* tête baissée */
                float a = s.play(cur) * w;
                p.rotX(neck, 0.45f * a).rotX(head, (0.3f + Rigs.sin(t * 1.7f) * 0.05f) * a)
                        .rotX(body, 0.08f * a);
                p.rotX(earL[0], 0.2f * a).rotX(earR[0], 0.2f * a);
            }
            case 24 -> { /* queue dressée et gonflée */
                float a = s.play(cur) * w;
                p.rotX(neck, -0.2f * a).rotX(head, -0.1f * a);
                p.rotX(earL[0], 0.25f * a).rotX(earR[0], 0.25f * a);
                p.rotX(tail[0], rad(60) * a);
                // Puffs each segment by up to 50% in x and y.
                for (int i = 0; i < 6; i++) p.scale(tail[i], 1 + 0.5f * a, 1 + 0.5f * a, 1);
            }
            case 25 -> { /* tête levée, gueule grande ouverte */
                // Not scaled by standW, so it also plays while sitting or lying down.
                float a = s.play(cur);
                p.rotX(neck, -0.3f * a).rotX(head, -0.3f * a);
                p.rotX(earL[0], -0.35f * a).rotX(earR[0], -0.35f * a);
                jaw += 0.8f * a;
            }
            case 18 -> { /* chant : tête levée, gueule ouverte */
                p.rotX(neck, -0.4f * sing).rotX(head, -0.35f * sing);
                p.rotX(earL[0], -0.2f * sing).rotX(earR[0], -0.2f * sing);
                jaw += (0.55f + Rigs.sin(t * 0.35f) * 0.12f) * sing;
            }
            case 26 -> { /* toilette : lèche la patte, puis se frotte la tête */
                float u = s.actionT;
                // Licking holds full until u 0.62 and fades to 0 by 0.75. Wiping is a sine arc
                // from 0.62 to 1. At u 0.81, wipe is sin(π·0.5) = 1 and lick is 0.
                float lick = u < 0.62f ? 1f : Rigs.clamp((0.75f - u) / 0.13f, 0, 1);
                float wipe = u < 0.62f ? 0f : Rigs.sin((float) Math.PI * Rigs.clamp((u - 0.62f) / 0.38f, 0, 1));
                float nod = Rigs.sin(t * 1.5f);
                /* patte avant levée, la tête penchée vers elle */
                p.rotX(legFR, (-1.45f - 0.35f * wipe) * sig).rotX(lowFR, (1.3f - 0.4f * wipe) * sig)
                        .rotX(pawFR, 0.4f * sig);
                p.rotZ(legFR, -0.25f * sig);
                p.rotX(neck, (0.25f + 0.25f * wipe) * sig).rotX(head, (0.3f + nod * 0.12f * lick) * sig);
                p.rotY(head, -0.3f * lick * sig).rotZ(head, 0.35f * wipe * sig);
                p.rotX(earR[0], -0.4f * wipe * sig);
                jaw += Math.max(0, nod) * 0.25f * lick * sig;
            }
            case 28 -> { /* assis au bord, pattes avant pendantes, regard plongeant */
                // Reaches full weight a third of the way into its play.
                float a = Math.min(1, s.play(cur) * 3f) * w;
                p.move(body, 0, -1.4f * a, 0).rotX(neck, 0.5f * a).rotX(head, -0.35f * a);
                p.rotX(lowFL, 0.6f * a).rotX(lowFR, 0.6f * a)
                        .rotX(legFL, -0.25f * a).rotX(legFR, -0.25f * a);
                p.rotX(legBL, -0.45f * a).rotX(legBR, -0.45f * a)
                        .rotX(lowBL, 0.7f * a).rotX(lowBR, 0.7f * a);
                p.rotX(earL[0], 0.3f * a).rotX(earR[0], 0.3f * a);
                p.rotX(tail[0], 0.15f * a);
                // Segments 1 to 4 straighten completely and only the tip sways.
                for (int i = 1; i < 5; i++) p.rotX(tail[i], -tail[i].restX() * a);
                p.rotY(tail[5], Rigs.sin(t * 0.5f) * 0.4f * a);
            }
            case 11 -> { /* se secoue */
                float a = s.play(cur) * w;
                float sh = Rigs.sin(t * 2.6f) * a;
                p.rotZ(body, sh * 0.25f).rotZ(head, -sh * 0.4f);
                p.rotZ(earL[0], -sh * 0.5f).rotZ(earR[0], -sh * 0.5f);
                for (int i = 0; i < 6; i++) p.rotY(tail[i], sh * 0.2f);
            }
            case 8 -> { /* cou tourné, nez levé, gueule qui s'ouvre par à-coups */
                float a = s.play(cur) * w;
                p.rotY(neck, 1.0f * a).rotY(head, 0.6f * a)
                        .rotX(head, (0.45f + Rigs.sin(t * 1.4f) * 0.12f) * a);
                jaw += Math.max(0, Rigs.sin(t * 1.4f)) * 0.2f * a;
            }
            case 19 -> { /* pétrit avec les pattes avant */
                float a = s.play(cur) * w;
                p.rotX(body, 0.12f * a).rotX(neck, 0.45f * a);
                p.rotX(legFL, (-0.45f + Rigs.sin(t * 1.6f) * 0.55f) * a)
                        .rotX(lowFL, Math.max(0, Rigs.sin(t * 1.6f)) * 0.8f * a);
                p.rotX(legFR, (-0.45f - Rigs.sin(t * 1.6f) * 0.55f) * a)
                        .rotX(lowFR, Math.max(0, -Rigs.sin(t * 1.6f)) * 0.8f * a);
                p.rotX(tail[0], 0.4f * a);
            }
            case 20 -> { /* accroupi, oreilles écartées */
                float a = s.play(cur) * w;
                p.move(body, 0, -1.8f * a, 0).rotX(body, 0.06f * a);
                p.rotX(legFL, -0.5f * a).rotX(legFR, -0.5f * a).rotX(lowFL, 1.0f * a).rotX(lowFR, 1.0f * a);
                p.rotX(legBL, -0.5f * a).rotX(legBR, -0.5f * a).rotX(lowBL, 1.0f * a).rotX(lowBR, 1.0f * a);
                p.rotX(neck, 0.4f * a);
                p.rotZ(earL[0], -0.9f * a).rotZ(earR[0], 0.9f * a).rotX(earL[0], -0.3f * a).rotX(earR[0], -0.3f * a);
                p.rotX(tail[0], -0.6f * a).rotY(tail[0], 0.5f * a);
                for (int i = 1; i < 6; i++) p.rotY(tail[i], 0.3f * a).rotX(tail[i], -tail[i].restX() * a);
            }
            default -> { }
        }
        /* tour sur lui-même */
        if (cur == 4) p.rotY(p.model.root(), Rigs.ease(s.actionT) * 6.2831855f);
        /* bond : d'abord l'élan accroupi, puis le saut vers l'avant */
        if (cur == 9 && s.actionT < 0.35f) {
            // For the first 35% of a leap, the body crouches on a sine arc that is deepest at
            // actionT 0.175.
            float a = Rigs.sin((float) Math.PI * s.actionT / 0.35f) * w;
            p.move(body, 0, -1.2f * a, 0).rotX(body, 0.12f * a).rotZ(body, Rigs.sin(t * 1.8f) * 0.06f * a);
        }
        // Action 5 uses Rigs.jump with height 6. Action 9's rise starts at 0.35 and peaks at 5
        // when actionT is 0.675.
        float j = cur == 5 ? Rigs.jump(s, 6.0f)
                : (cur == 9 && s.actionT >= 0.35f ? Rigs.sin((float) Math.PI * (s.actionT - 0.35f) / 0.65f) * 5.0f : 0f);
        if (j > 0) {
            // During a leap, the root also moves forward as actionT passes 0.35.
            p.move(p.model.root(), 0, j * w, cur == 9 ? (s.actionT - 0.35f) * 6.0f * w : 0f);
            // Legs fold fully once the height reaches 3.
            float tuck = Rigs.clamp(j / 3f, 0, 1) * w;
            p.rotX(legFL, -0.8f * tuck).rotX(legFR, -0.8f * tuck);
            p.rotX(legBL, 0.7f * tuck).rotX(legBR, 0.7f * tuck);
            // Body pitch goes from 0.12 at takeoff (actionT 0.35) to -0.4 at the end.
            if (cur == 9) p.rotX(body, (0.4f - 0.8f * s.actionT) * w);
        }
        return jaw;
    }

    /**
     * Fixed size figures for this species, 14 high and 5 in radius.
     */
    @Override public float height() { return 14f; }
    @Override public float radius() { return 5f; }
}

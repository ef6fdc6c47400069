package com.solvinix.client.companion.species;

import com.solvinix.client.armorskin.SkinNoise;
import com.solvinix.client.companion.CompanionSize;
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

/** Chiot Nuage V6: a small cloud-puppy companion with a big round head and
 *  bud ears that rises onto its hind legs as it walks. Three coats (white,
 *  cream, grey), sky-blue eyes and cheek patches stamped on the face. */
public final class ChiotNuageV6 extends QuadrupedV6 {

    /**
     * Fur material plus two colours: cheek fills the cheek patches and mouth centre, blue fills
     * the eyes and mouth.
     */
    public record Coat(Mat fur, int cheek, int blue) {}

    /** White body fur + cheek + sky-blue eyes. */
    public static final Coat BLANC = new Coat(
            Mat.fur("cloudFur", 0xD6E0E6, 0xE8F0F4, 0xF3F8FA, 0xFAFDFE, 0xFFFFFF),
            0xF0B4CA, 0x86D3F6);

    /** Soft cream fur. */
    public static final Coat CREME = new Coat(
            Mat.fur("cloudCream", 0xE0D0B8, 0xF0E4D0, 0xF8EFDF, 0xFCF6EA, 0xFFFBF3),
            0xF0B4CA, 0x86D3F6);

    /** Soft grey fur. */
    public static final Coat GRIS = new Coat(
            Mat.fur("cloudGrey", 0x9AA4B2, 0xB2BCC8, 0xC4CDD8, 0xD2DAE3, 0xDEE5EC),
            0xF0B4CA, 0x86D3F6);

    /** Coats resolved by companion id. */
    public static final Map<String, Coat> COATS = Map.of(
            "chiot_nuage", BLANC,
            "chiot_nuage_creme", CREME,
            "chiot_nuage_gris", GRIS);

    private Cube torso, skull;
    private Cube ear1, ear2;
    private Cube arm, thigh, t1;

    private static final float HIP_UP = 3f;

    public ChiotNuageV6() {
        super("chiot_nuage");
        // The inherited swing, lift and bob amounts are zeroed; toddle in extras drives the
        // upright walk instead.
        swingF = 0f;
        swingB = 0f;
        liftF = 0f;
        liftB = 0f;
        bobAmt = 0f;
        earJoy = 0f;
        earRun = 0.12f;
        tailHappyLift = rad(35f);
        restNeckYaw = 0f;
        restHeadRoll = 0f;
        jumpH = 5f;
        cheerH = 3f;
    }

    /** Id match → named coat; otherwise a fur derived from the look palette
     *  (when it has at least four entries), else the white coat. */
    static Coat coat(String skinId, int[] lookPalette) {
        // A null id skips the lookup because Map.of maps throw on a null key.
        Coat named = skinId == null ? null : COATS.get(skinId);
        if (named != null) return named;
        // The derived coat reads index 3, so shorter palettes fall back to the white coat.
        if (lookPalette == null || lookPalette.length < 4) return BLANC;
        // Palette entry 0 seeds the fur, 1 is the cheek and 3 the blue; entry 2 is not read.
        return new Coat(Mat.derived("fur", Mat.Kind.FUR, lookPalette[0]),
                lookPalette[1], lookPalette[3]);
    }

    @Override
    protected void define(CompanionModel m) {
        Part root = m.root();

        body = root.child("body", 0f, 2.5f, -1f);
        chest = body.child("chest", 0f, 0f, 0f);
        torso = chest.cube("torso", -5f, -2.5f, -10f, 10f, 8f, 12f);

        neck = body.child("neck", 0f, 5.5f, -4f);
        head = neck.child("head", 0f, -0.25f, 1f);
        skull = head.cube("skull", -8f, 0f, -7.5f, 16f, 11f, 15f);
        // Eyes without pupils; the face stamp in paintCoat draws them.
        for (VanillaSpecies.Eye e : new VanillaSpecies.Eye[] {
                eye(head, "eyeR", -5, 7, 2, 4, 7.5f, -4, 4f, 0x000000, 0),
                eye(head, "eyeL",  4, 7, 2, 4, 7.5f,  4, 4f, 0x000000, 0)}) e.pupil.hidden();

        // Two-segment bud ears on the sides of the head; the left side
        // mirrors the right.
        earR = new Part[2];
        earL = new Part[2];
        for (int s = 0; s < 2; s++) {
            Part[] E = s == 0 ? earR : earL;
            // The right side (s == 0) gets sg = -1, which flips the x offset and the y and z
            // rotations.
            float sg = s == 0 ? -1f : 1f;
            E[0] = head.child(s == 0 ? "earR" : "earL",
                    sg * 6f, 10.5f, -2.5f).rot(-8f, sg * 12f, sg * 2f);
            E[1] = E[0].child(s == 0 ? "earR2" : "earL2", sg * 2.5f, -5f, 0f)
                    .rot(-4f, 0f, sg * 46f);
            // The ear cubes are built only on the right; the left mirrors them, so ear1 and ear2
            // name the right-side cubes.
            if (s == 0) {
                ear1 = E[0].cube("ear1", -5f,   -5f, -4.5f, 5f, 6f, 9f);
                ear2 = E[1].cube("ear2", -2.5f, -9f, -4.5f, 5f, 9f, 9f).hide(Face.TOP);
            } else {
                E[0].mirror(ear1, 0f, -5f, -4.5f);
                E[1].mirror(ear2, -2.5f, -9f, -4.5f).hide(Face.TOP);
            }
        }

        legFR = body.child("legFR", -5f, 4f, -4f).rot(10f, 0f, -55f);   // shoulder
        arm = legFR.cube("arm", -2f, -6f, -2f, 4f, 6f, 4f);
        legFL = body.child("legFL", 5f, 4f, -4f).rot(10f, 0f, 55f);
        legFL.mirror(arm, -2f, -6f, -2f);

        // The hip pivot sits HIP_UP back along the 6° splay: hx = 3·sin 6° ≈ 0.31 and hz = -3·cos
        // 6° ≈ -2.98.
        float hx = HIP_UP * Rigs.sin(rad(6f));
        float hz = -HIP_UP * Rigs.cos(rad(6f));
        legBR = body.child("legBR", -4f + hx, 0f, hz).rot(0f, -6f, 0f); // hip (splayed 6° out)
        thigh = legBR.cube("thigh", -2.5f, -2.5f, 3f, 5f, 5f, 6f);
        legBL = body.child("legBL", 4f - hx, 0f, hz).rot(0f, 6f, 0f);
        legBL.mirror(thigh, -2.5f, -2.5f, 3f);

        // Single-segment stub tail.
        Part[] tl = { body.child("tail1", 0f, 0.5f, -10f).rot(20f, 0f, 0f) };
        t1 = tl[0].cube("t1", -1.5f, -1.5f, -2f, 3f, 3f, 2f);
        // One tail chain with one segment; sleepLayer rotates its first part.
        tails = new Part[][] { tl };
    }

    private static int fur(PixelPainter x, Mat fur, Texel t, int warm) {
        // The fixed seed keeps the curl pattern stable per texel. The hash is masked with
        // 0x7fffffff before % 5, so the remainder is never negative.
        int h = SkinNoise.hash(t.u, t.v, 0xC10D);
        lift(fur, t);
        // Curly fur: about one pixel in five shades one tone deeper.
        return x.flat(fur, t, warm - ((h & 0x7fffffff) % 5 == 0 ? 1 : 0));
    }

    /** Glow lift for every fur panel: the light fur tone at a low alpha. */
    private static void lift(Mat fur, Texel t) {
        t.glow = fur.tone(4);
        t.glowA = 0.17f;
    }

    @Override
    protected void paintCoat(Painter p, PixelPainter x, String companionId) {
        Coat c = coat(companionId, p.look.palette());
        Mat f = c.fur();
        p.fill(torso, t -> fur(x, f, t, 0));
        p.fill(skull, t -> fur(x, f, t, 0));
        // Ear undersides one tone deeper.
        p.fill(ear1, t -> fur(x, f, t, t.face == Face.BOTTOM ? -1 : 0));
        p.fill(ear2, t -> fur(x, f, t, t.face == Face.BOTTOM ? -1 : 0));
        p.fill(arm, t -> fur(x, f, t, 0));
        p.fill(thigh, t -> fur(x, f, t, 0));
        p.fill(t1, t -> fur(x, f, t, 0));
        // Face: eyes, a small blue mouth and two cheek patches.
        Map<Character, Integer> pal = PixelPainter.pal(
                'I', c.blue(),     // eye
                'M', c.blue(),     // mouth
                'C', c.cheek(),    // cheek
                'P', c.cheek());   // mouth centre
        // Each stamp row is 16 characters wide, matching the skull's 16-wide front face.
        x.stamp(skull, Face.FRONT, 0, 5, new String[] {
                "...II.......II..",
                "...II.......II..",
                "...II.M.M.M.II..",
                "..CC...MPM...CC.",
                "..CC....M....CC.",
        }, pal);
    }

    /** Rear up onto the hind legs: the body pitches up by 90° × w, the neck
     *  counter-rotates and is relocated so the head stays upright on top,
     *  and the forelegs fold in front of the chest. */
    private void standLayer(Pose p, float w) {
        float a = rad(90f) * w;
        float c = Rigs.cos(a), s = Rigs.sin(a);
        // tuck is 0 at w = 0 and w = 1 and peaks at w = 0.5, so the extra lift and head drop
        // happen only mid-transition.
        float tuck = Rigs.sin((float) Math.PI * w);
        p.rotX(body, a).move(body, 0f, 3.5f * w + 2.5f * tuck, -4f * w);
        // Head: subtract the inherited body tilt, then move the neck to
        // where its pivot ends up after the body rotation.
        float ty = 5.5f * c + 10f * s - 1.5f * tuck;
        float tz = 1.5f * s - 4f * c;
        // At w = 0 (c = 1, s = 0) the move is (0, 0, 0). At w = 1, ty = 10 and tz = 1.5, giving a
        // move of (0, -4, -6).
        p.rotX(neck, -a).move(neck, 0f, ty * c + tz * s - 5.5f, -ty * s + tz * c + 4f);
        p.rotX(legFR, rad(-100f) * w).rotX(legFL, rad(-100f) * w)
                .rotZ(legFR, rad(45f) * w).rotZ(legFL, rad(-45f) * w);
        p.move(legFR, -0.5f * w, -2.5f * w, -3.5f * w)
                .move(legFL, 0.5f * w, -2.5f * w, -3.5f * w);
        p.move(legBR, 0f, w, 0f).move(legBL, 0f, w, 0f);
    }

    /** The hind-leg swing angle for a fixed stride, scaled by the gait scale
     *  and pixel size, clamped to asin(0.9). */
    private float swingAmp() {
        float stride = 0.35f * CompanionSize.gaitScale(this)
                / 0.42f / CompanionSize.px(this);
        // The ratio is clamped to 0.9 so asin stays defined; the amplitude tops out near 1.12 rad.
        // A px of 0 also lands on the clamp.
        return (float) Math.asin(Rigs.clamp(stride / 36f, 0f, 0.9f));
    }

    /**
     * NaN marks "not yet computed". The amplitude is cached on the first toddle, so later gait
     * scale or px changes are not picked up.
     */
    private float swingA = Float.NaN;

    /** Upright toddle: alternating hind-leg swing with the swinging foot
     *  lifted, a small body sway and bob, a light head counter-roll and
     *  forelegs swinging against the stride. */
    private void toddle(Pose p, float ph, float w) {
        if (Float.isNaN(swingA)) swingA = swingAmp();
        float sw = Rigs.sin(ph), cw = Rigs.cos(ph);
        float a = swingA * w;
        p.rotX(legBR, a * sw).rotX(legBL, -a * sw);
        // Each foot lifts only in its half of the cycle (cos < 0 for the right, cos > 0 for the
        // left). Squaring softens the lift onset.
        float lr = Math.max(0f, -cw), ll = Math.max(0f, cw);
        p.move(legBR, 0f, 0f, -0.8f * lr * lr * w)
         .move(legBL, 0f, 0f, -0.8f * ll * ll * w);
        float lean = Rigs.sin(ph - 0.2f);
        // lean² keeps the bob non-negative at twice the stride frequency, so the body rises
        // between 0.42·w and 0.57·w.
        p.move(body, -0.25f * Rigs.cos(ph - 0.35f) * w, (0.42f + 0.15f * lean * lean) * w, 0f)
         .rotZ(body, 0.035f * Rigs.cos(ph - 0.35f) * w);
        p.rotZ(head, -0.02f * Rigs.cos(ph - 0.8f) * w);
        float arm = 0.22f * Rigs.sin(ph - 0.45f) * w;
        p.rotX(legFR, arm).rotX(legFL, -arm);

    }

    private void cottonEars(Pose p, float t, float ph, float walk, float awake) {
        // Slow lift and a gait lag on the ears while walking.
        float pin = Rigs.sin(t * 0.13f), tip = Rigs.sin(t * 0.13f - 0.9f);
        float lag = Rigs.sin(ph - 1.1f);
        // The lift and lag terms scale with walk, so at rest only the awake flick below moves the
        // ears.
        float ra = (0.05f + 0.035f * pin) * walk;
        p.rotZ(earR[0], -ra * 0.5f + 0.025f * lag * walk).rotZ(earL[0], ra * 0.5f + 0.025f * lag * walk);
        p.rotZ(earR[1], -(0.06f + 0.05f * tip) * walk)
         .rotZ(earL[1],  (0.06f + 0.05f * tip) * walk);
        // Ears tip back while walking.
        float bk = (0.06f + 0.025f * Rigs.sin(t * 0.1f - 0.5f)) * walk;
        p.rotX(earR[0], bk).rotX(earL[0], bk).rotX(earR[1], bk * 0.6f).rotX(earL[1], bk * 0.6f);
        // Slow tip flick while awake.
        p.rotZ(earR[1], Rigs.sin(t * 0.05f) * 0.03f * awake)
         .rotZ(earL[1], -Rigs.sin(t * 0.05f + 1.1f) * 0.03f * awake);
    }

    /** Moves the neck's yaw/roll onto the head as the companion stands up and
     *  sinks the head into the body by its total pitch and roll, capped at
     *  2.5. */
    private void seatHead(Pose p, float up) {
        int n = neck.index, h = head.index;
        // A fraction `up` of the neck's yaw and roll moves onto the head, so the fully risen neck
        // keeps only its pitch.
        float ny = p.ry[n] * up, nz = p.rz[n] * up;
        p.ry[n] -= ny; p.rz[n] -= nz;
        p.rotY(head, ny).rotZ(head, nz);
        // The 90°·up restores the pitch that standLayer counter-rotated off the neck. Forward tilt
        // reaches 7 and backward 5, each 2 less when up.
        float tx = p.rx[n] + p.rx[h] + rad(90f) * up, tz = p.rz[n] + p.rz[h];
        float reach = tx > 0f ? 7f - 2f * up : 5f - 2f * up;
        // With up = 0, tx = 0.3 and tz = 0: softAbs(0.2955) ≈ 0.267, so sink ≈ 1.87, under the 2.5
        // cap.
        float sink = reach * softAbs(Rigs.sin(tx)) + 4f * softAbs(Rigs.sin(tz));
        p.move(head, 0f, -Math.min(sink, 2.5f), 0f);
    }

    /** |x| with a rounded bottom (0 at x = 0, smooth around it). */
    private static float softAbs(float x) {
        // sqrt(0.0009) = 0.03, so the result is exactly 0 at x = 0 and slightly under |x|
        // elsewhere.
        return (float) Math.sqrt(x * x + 0.0009f) - 0.03f;
    }

    private static float stance(AnimState s) {
        // A negative stance means none is set; it is then taken from walk speed, saturating at
        // 0.4.
        return Rigs.ease(s.stance >= 0f ? s.stance
                : Rigs.clamp(s.walkSpeed * 2.5f, 0f, 1f));
    }

    @Override
    protected void sitLayer(Pose p, float w) {
        p.move(body, 0f, -0.3f * w, 0f);
        p.rotX(neck, rad(5f) * w).rotZ(head, rad(5f) * w);
        p.rotZ(legFR, rad(14f) * w).rotZ(legFL, rad(-14f) * w);
        ears(p, -0.1f * w, 0f);
    }

    /** Sleep: body lowered and tipped, head tilted, forelegs spread and ears
     *  lowered; the tail swings round to the side. */
    @Override
    protected void sleepLayer(Pose p, float w) {
        p.move(body, 0f, 1f * w, 0f).rotX(body, rad(10f) * w);
        p.rotX(neck, rad(20f) * w).rotZ(head, rad(9f) * w);
        p.rotZ(legFR, rad(24f) * w).rotZ(legFL, rad(-24f) * w);
        p.rotX(legFR, rad(-12f) * w).rotX(legFL, rad(-12f) * w);
        ears(p, -0.18f * w, 0f);
        for (Part[] tl : tails)
            if (tl.length > 0)
                p.rotY(tl[0], rad(40f) * w).rotX(tl[0], rad(-30f) * w);
    }

    /** Ear pose: {@code lift} spreads the ears sideways (tips twice as much
     *  as roots), {@code fwd} tips them on X. */
    private void ears(Pose p, float lift, float fwd) {
        p.rotZ(earR[0], -lift * 0.6f).rotZ(earL[0], lift * 0.6f);
        p.rotZ(earR[1], -lift).rotZ(earL[1], lift);
        p.rotX(earR[0], -fwd).rotX(earL[0], -fwd);
        p.rotX(earR[1], -fwd * 0.5f).rotX(earL[1], -fwd * 0.5f);
    }

    @Override
    protected float extras(Pose p, AnimState s, Mix m, float jaw) {
        float t = s.time, ph = s.walkPhase, awake = 1f - m.sleep;
        softenShared(p, s, m);
        // Walking upright needs standing, so walk is never larger than up; full walk needs
        // walkSpeed of 0.3.
        float up = stance(s) * m.stand;
        float walk = up * Rigs.ease(Rigs.clamp(s.walkSpeed / 0.3f, 0f, 1f));
        if (up > 0.001f) standLayer(p, up);
        if (walk > 0.001f) toddle(p, ph, walk);
        // Runs every frame; its terms scale with walk and awake, so it fades out on its own.
        cottonEars(p, t, ph, walk, awake);
        if (m.happy > 0.001f) {
            // Happy: ears raised, small hops and alternating foreleg waves
            // (faded out while walking), head rocking on the beat.
            float h = m.happy * (1f - walk);
            // pop is clamped at 0, so the root only rises and rests for half of each cycle.
            float br = Rigs.sin(t * 0.45f), pop = Math.max(0f, Rigs.sin(t * 0.32f));
            ears(p, (0.38f + br * 0.08f) * m.happy, 0f);
            p.move(p.model.root(), 0f, pop * 1.3f * h, 0f);
            p.rotX(legFR, -(0.55f + Math.max(0f, br) * 0.45f) * h);
            p.rotX(legFL, -(0.55f + Math.max(0f, -br) * 0.45f) * h);
            p.rotZ(head, br * 0.06f * m.happy);
        }
        if (s.detail) seatedFixes(p, s, m);
        // Runs last, so it reads the neck and head values after every other layer has written
        // them.
        seatHead(p, up);
        return jaw;
    }

    /** Damps the shared layer's ear and neck/head motion and adds a small body
     *  roll while walking and pitch and lift while running. */
    private void softenShared(Pose p, AnimState s, Mix m) {
        // Scales the values already in the pose. Running first in extras damps only the shared
        // layer, not this species' own layers.
        for (Part e : new Part[] { earR[0], earL[0] }) {
            p.rz[e.index] *= 0.35f;
            p.rx[e.index] *= 0.6f;
        }
        for (Part q : new Part[] { neck, head }) {
            p.rx[q.index] *= 0.6f;
            p.rz[q.index] *= 0.6f;
        }
        float ph = s.walkPhase;
        p.rotZ(body, -Rigs.sin(ph) * 0.03f * Math.min(1f, m.walk))
         .rotX(body, -Rigs.sin(ph * 2f) * 0.05f * m.run);
        p.move(body, 0f, 0.4f * m.run, 0f);
    }

    /** Per-action corrections while standing (weighted by m.stand): body
     *  lifts, hind-leg tucks during jumps, and loops for the flip actions. */
    private void seatedFixes(Pose p, AnimState s, Mix m) {
        // Actions are matched by the numbers in the switch below.
        int a = s.current();
        float e = s.play(a) * m.stand;
        if (e <= 0f) return;
        switch (a) {
            case 5, 9, 26 -> {
                // For action 9, sin(π·actionT) rises from 0 to a peak of 5 at actionT = 0.5 and
                // back to 0.
                float h = a == 9
                        ? Rigs.sin(3.1415927f * s.actionT) * 5f
                        : Rigs.jump(s, jumpH);
                // The hind-leg tuck reaches full at a height of 3; at height 1.5 it is half.
                float t = Rigs.clamp(h / 3f, 0f, 1f) * m.stand;
                p.rotX(legBR, -1.4f * t).rotX(legBL, -1.4f * t);
            }
            case 7, 10, 22 -> p.move(body, 0f, 1.2f * e, 0f);
            case 11 -> p.move(body, 0f, 1.6f * e, 0f);
            case 15 -> {                  // full loop in the X/Y plane
                float th = Rigs.ease(s.actionT) * (float) (2 * Math.PI);
                float c = 7.5f;
                // The body moves on a circle of radius 7.5 centred at (0, 7e + 7.5). It starts and
                // ends at (0, 7e) and tops out at 7e + 15.
                p.move(body, c * Rigs.sin(th),
                        7f * e + c * (1f - Rigs.cos(th)), 0f);
                p.rotX(legBR, -1.8f * e).rotX(legBL, -1.8f * e);
            }
            case 16 -> {
                // Reaches full at e = 0.4. Only the right ear is rotated.
                float k = Math.min(1f, e * 2.5f);
                p.move(body, 0f, 13.2f * k, 0f);
                p.rotZ(earR[0], rad(12f) * k).rotZ(earR[1], rad(43f) * k);
            }
            case 17 -> {                  // full loop in the Y/Z plane
                // The angle is scaled by m.stand, so a partial stand gives a partial loop; case 15
                // is not scaled this way.
                float th = -(float) (2 * Math.PI) * Rigs.ease(s.actionT) * m.stand;
                float c = 7.5f;
                p.move(body, 0f, c * (1f - Rigs.cos(th)), -c * Rigs.sin(th));
            }
            case 19 -> p.move(body, 0f, 1f * e, 0f);
            case 20 -> {
                p.move(body, 0f, 1.9f * e, 0f);
                ears(p, -0.2f * e, 0.15f * e);
            }
            // Ramps three times faster than play, reaching full at play = 1/3.
            case 28 -> p.move(body, 0f, 1.2f * Math.min(1f, s.play(a) * 3f) * m.stand, 0f);
            default -> { }
        }
    }

    @Override public float height() { return 27f; }
    @Override public boolean alwaysGlow() { return true; }
    @Override public float radius() { return 9f; }
}

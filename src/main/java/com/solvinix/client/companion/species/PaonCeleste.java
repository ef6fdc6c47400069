package com.solvinix.client.companion.species;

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
 * Paon Celeste, the celestial peafowl: royal-blue plumage, bronze wings,
 * a crested head and a train of nine feathers, each tipped with an eye spot,
 * that fans open on display.
 */
public final class PaonCeleste extends VanillaSpecies {

    /** Feather ramps of the palette. */
    static final Mat ROYAL = Mat.feather("peaRoyal",
            0x0E2A6A, 0x163E96, 0x2058C0, 0x3478E0, 0x62A6F6);
    static final Mat BRONZE = Mat.feather("peaBronze",
            0x1E4A3A, 0x2A6A50, 0x3E8A62, 0x5AAA78, 0x86CA96);
    static final Mat CINNAMON = Mat.feather("peaCinnamon",
            0x3E2010, 0x5A3418, 0x7A4C24, 0x9C6A36, 0xBE8C50);
    static final Mat TRAIN = Mat.feather("peaTrain",
            0x223E18, 0x345A22, 0x4C7A2E, 0x6A9A3C, 0x92BC56);
    static final Mat RING = Mat.feather("peaRing",
            0x6A4A18, 0x8E6A22, 0xC89A3A, 0xE2B85A, 0xF6D88A);
    static final Mat HORN = Mat.hard("peaHorn",
            0x3A3632, 0x56504A, 0x76706A, 0x9A948C, 0xC2BCB2);

    static final int SPOT_TEAL  = 0x2AA6A0;
    static final int SPOT_CORE  = 0x0E1E5A;
    static final int STAR       = 0xFFE08A;
    static final int FIREFLY    = 0xFFD86A;

    /**
     * The fan code assumes nine feathers: yaw is i - 4, which is only symmetric about the centre
     * when N is 9.
     */
    static final int N = 9;                         // train feathers

    // ---- parts ----
    private Part body, n1, n2, head;
    private final Part[] crest = new Part[3];
    private Part wingR, wingL;
    private Part legR, legL, lowR, lowL, footR, footL;
    private Part train;
    private final Part[] f1 = new Part[N], f2 = new Part[N];
    private final float[] fanYaw = new float[N];
    private Eye eyeR, eyeL;

    // ---- painted cubes ----
    private Cube torso, breast, rumpBar, n1C, n2C, skull, beakC, stalk;
    private Cube wingOut, thigh, tar, foot, fTrain1, fTrain2;

    public PaonCeleste() { super("paon_celeste"); }

    @Override
    protected void define(CompanionModel m) {
        Part root = m.root();

        // body
        body = root.child("body", 0, 9, 0);
        torso   = body.cube("torso",    -3, -3, -4,  6, 6, 8);
        breast  = body.cube("breast",   -2, -2,  4,  4, 4, 2).hide(Face.BACK);
        rumpBar = body.cube("rump",     -2, -1, -6,  4, 4, 2).hide(Face.FRONT);

        n1 = body.child("neck", 0, 2, 4).rot(-18, 0, 0);
        n1C = n1.cube("n1", -1.5f, 0, -1.5f, 3, 3, 3).hide(Face.BOTTOM);
        gear(n1, 1.5f, 0.5f, -1.5f, 1.5f, 1, false);
        // scarf around the neck where it meets the body
        scarf(n1, 1.5f, 0.5f, -1.5f, 1.5f);
        n2 = n1.child("neck2", 0, 3, 0).rot(10, 0, 0);
        n2C = n2.cube("n2", -1, 0, -1, 2, 4, 2).hide(Face.BOTTOM);

        head = n2.child("head", 0, 4, 0).rot(8, 0, 0);
        skull = head.cube("skull", -2, 0, -2, 4, 3, 4);
        beakC = head.cube("beak", -0.5f, 0.5f, 2, 1, 1, 2).hide(Face.BACK);
        eyeR = eye(head, "eyeR", -2, 2, 1, 1, 2, -2, 1, 0, 0);
        eyeL = eye(head, "eyeL",  1, 2, 1, 1, 2,  1, 1, 0, 0);

        // three crest feathers; the side ones flare outward
        for (int i = 0; i < 3; i++) {
            // Crest x offsets are -1, 0 and 1. Pitch goes -18, -14, -10 and roll goes 16, 0, -16,
            // which flares the side feathers.
            crest[i] = head.child("crest" + i, (i - 1), 3, -0.5f).rot(-14 + (i - 1) * 4, 0, (i - 1) * -16);
            // The stalk cube exists only after crest 0 is built, and crests 1 and 2 share it, so
            // one fill paints all three.
            if (i == 0) stalk = crest[i].cube("stalk", -0.5f, 0, -0.5f, 1, 3, 1);
            else crest[i].share(stalk, -0.5f, 0, -0.5f);
        }

        wingR = body.child("wingR", -3, 2.5f, 3);
        wingOut = wingR.cube("wing", -1, -5, -8, 1, 5, 8).hide(Face.LEFT);
        wingL = body.child("wingL", 3, 2.5f, 3);
        wingL.mirror(wingOut, 0, -5, -8);

        // legs: thigh, tarsus, foot
        legR = body.child("legR", -1.5f, -3, 0.5f);
        thigh = legR.cube("thigh", -1, -2, -1, 2, 2, 2).hide(Face.TOP);
        lowR = legR.child("lowR", 0, -2, 0);
        tar = lowR.cube("tarsus", -0.5f, -3, -0.5f, 1, 3, 1);
        footR = lowR.child("footR", 0, -3, 0);
        foot = footR.cube("foot", -1, -1, -1, 2, 1, 3);
        legL = body.child("legL", 1.5f, -3, 0.5f);
        legL.mirror(thigh, -1, -2, -1);
        lowL = legL.child("lowL", 0, -2, 0);
        lowL.mirror(tar, -0.5f, -3, -0.5f);
        footL = lowL.child("footL", 0, -3, 0);
        footL.mirror(foot, -1, -1, -1);

        // train + nine feathers (fanYaw keeps each feather's offset from the centre)
        train = body.child("train", 0, 1, -5).rot(-14, 0, 0);
        for (int i = 0; i < N; i++) {
            // yaw runs from -4 to 4, so feather 4 is the centre (yaw 0) and feathers 0 and 8 are
            // the outermost pair.
            float yaw = i - 4;
            fanYaw[i] = yaw;
            // Outer feathers sit lower and turn further. Feather 0 sits at x -2 and y -0.5 with a
            // yaw of -16 degrees, while the centre sits at x 0 and y 1.5.
            f1[i] = train.child("f" + i, yaw * 0.5f, 1.5f - Math.abs(yaw) * 0.5f, 0).rot(0, yaw * 4, 0);
            // The tip part starts at z -6, the far end of the 6-long fc1 shaft.
            f2[i] = f1[i].child("g" + i, 0, 0, -6).rot(-4, 0, 0);
            // Both cubes are built only on feather 0 and shared by the rest, so the single fill of
            // fTrain1 and fTrain2 colours all nine. Feather 0 must run first.
            if (i == 0) {
                fTrain1 = f1[i].cube("fc1", -1, -0.5f, -6, 2, 1, 6);
                fTrain2 = f2[i].cube("fc2", -1.5f, -0.5f, -5, 3, 1, 5);
            } else {
                f1[i].share(fTrain1, -1, -0.5f, -6);
                f2[i].share(fTrain2, -1.5f, -0.5f, -5);
            }
        }
    }

    @Override public Part headPart() { return head; }

    // ------------------------------------------------------------------ paint

    @Override
    protected void paintCoat(Painter p, PixelPainter x, String companionId) {
        boolean glow = p.look.glow();

        // torso: royal back, cinnamon underside
        p.fill(torso, t -> x.c(t.face == Face.BOTTOM || t.y < 7 ? CINNAMON : ROYAL, t,
                t.face == Face.BOTTOM ? -1 : 0));
        p.fill(breast, t -> x.c(ROYAL, t));
        p.fill(rumpBar, t -> x.c(BRONZE, t));

        // neck — royal
        p.fill(n1C, t -> x.c(ROYAL, t));
        p.fill(n2C, t -> x.c(ROYAL, t, 1));
        // head
        p.fill(skull, t -> x.c(ROYAL, t, 1));
        p.fill(beakC, t -> x.c(HORN, t, 1));
        p.fill(stalk, t -> t.j == 0 ? x.c(ROYAL, t, 1) : x.c(HORN, t));

        // bronze wing with cinnamon flight feathers
        p.fill(wingOut, t -> {
            if (t.face == Face.TOP) return x.c(BRONZE, t);
            boolean seam = -t.lz > 5 || t.y < 7;
            return seam ? x.c(CINNAMON, t) : x.c(BRONZE, t);
        });

        // cinnamon thigh, horn legs and feet
        p.fill(thigh, t -> x.c(CINNAMON, t));
        p.fill(tar, t -> x.c(HORN, t));
        p.fill(foot, t -> x.c(HORN, t, t.face == Face.TOP ? 0 : -1));

        // train shafts + the eye spot on every feather
        p.fill(fTrain1, t -> x.c(TRAIN, t));
        p.fill(fTrain2, t -> eyeSpot(x, t, glow));

        // eyes
        for (Eye e : new Eye[]{eyeR, eyeL}) {
            p.fill(e.upperCube, t -> x.c(ROYAL, t));
            p.fill(e.lowerCube, t -> x.c(ROYAL, t));
            p.fill(e.pupilCube, t -> 0xEEF2FF);
        }
        // face markings on the front of the skull
        Map<Character, Integer> pal = PixelPainter.pal('W', 0xF2F4F8, 'E', 0x0A0A14);
        x.stamp(skull, Face.FRONT, 0, 0, new String[]{"W..W", "E..E", "W..W"}, pal);
    }

    /** Eye spot on the tip cube of a train feather: a dark core (glowing when
     *  the look glows), a teal halo and a ring, the rest plain train colour. */
    private static int eyeSpot(PixelPainter x, Texel t, boolean glow) {
        // Only the flat top and bottom carry the spot; edges stay train colour.
        if (t.face != Face.TOP && t.face != Face.BOTTOM) return x.c(TRAIN, t);
        float u = t.lx;                       // across the feather
        float v = -t.lz;                      // along the feather
        // The spot is centred where v is 3 along the tip cube and on the shaft's centre line.
        float du = Math.abs(u), dv = Math.abs(v - 3f);
        if (du < 0.6f && dv < 0.6f) {
            if (glow) { t.glow = STAR; t.glowA = 0.9f; return STAR; }
            return SPOT_CORE;
        }
        // This band has the same colour as the inner core, so the two only differ when glowing.
        if (du < 1.1f && dv < 1.1f) return SPOT_CORE;
        // Teal is dropped on the base side (v at or below 1.5), so the halo opens toward the
        // shaft.
        if (du < 1.6f && dv < 1.6f && v > 1.5f) return SPOT_TEAL;
        // Anything nearer the base than v 1.0 stays plain train colour.
        if (v > 1.0f) return x.c(RING, t);    // rings around the spot
        return x.c(TRAIN, t);
    }

    @Override public int fireflyColor(String companionId) { return FIREFLY; }

    // ---------------------------------------------------------------- animate

    private final float[] lids = new float[2];

    @Override
    public void animate(Pose p, AnimState s) {
        final float T = s.time;
        final boolean d = s.detail;
        // With detail off, cur is 0, so none of the numbered cycle branches below can fire.
        final int cur = d ? s.current() : 0;

        float sleep = Rigs.ease(s.sleep);
        // Sitting fades out as sleep takes over, so the two never add past full.
        float sit = Rigs.ease(s.sit) * (1 - sleep);
        float awake = 1 - sleep;
        float act = Rigs.clamp(1 - sit - sleep, 0, 1);
        // Speed is capped at 1.6 and scaled by act, so legs stop swinging when sitting or asleep.
        float gait = Rigs.clamp(s.walkSpeed, 0, 1.6f) * act;

        // display: happiness while standing, or play cycle 21, fans the train
        float play = d ? s.play(21) : 0;
        // Play reaches full display at half its value. Whichever is larger, standing happiness or
        // play, drives the fan.
        float show = Rigs.clamp(Math.max(s.happy * act, Math.min(1, play * 2)), 0f, 1f);

        // legs, hock lift, raised knees
        float ph = s.walkPhase, sw = Rigs.sin(ph) * 0.55f * gait;
        // Each leg's hock lifts only during its own half of the stride (cos below or above 0), so
        // the lifts alternate.
        float lR = Math.max(0, -Rigs.cos(ph)) * gait, lL = Math.max(0, Rigs.cos(ph)) * gait;
        p.rotX(legR, sw).rotX(lowR, -0.5f * lR).rotX(footR, -sw * 0.8f + 0.4f * lR);
        p.rotX(legL, -sw).rotX(lowL, -0.5f * lL).rotX(footL, sw * 0.8f + 0.4f * lL);
        p.move(body, 0, Rigs.strideBob(ph, s.walkSpeed * act, 0.4f), 0);
        p.rotZ(body, Rigs.sin(ph) * 0.05f * gait);             // proud shoulder roll
        p.rotX(n1, Rigs.sin(ph * 2) * 0.12f * gait).rotX(head, -Rigs.sin(ph * 2) * 0.12f * gait);
        float breath = Rigs.sin(T * 0.11f) * 0.015f;
        // Breathing swells height fully but width only by half.
        p.scale(body, 1 + breath * 0.5f, 1 + breath, 1);

        // head follows the look target, with a slow idle sway of the upper neck
        p.rotY(n2, Rigs.sin(T * 0.05f + s.seed) * 0.12f * awake
                + Rigs.clamp(s.headYaw, -1.2f, 1.2f) * 0.4f * awake);
        p.rotY(head, Rigs.clamp(s.headYaw, -1.2f, 1.2f) * 0.5f * awake);
        p.rotX(head, Rigs.clamp(s.headPitch, -0.6f, 0.6f) * 0.5f * awake);
        p.rotZ(head, (d ? Rigs.curiousTilt(T, s.seed) : 0) * awake);
        for (int i = 0; i < 3; i++)
            p.rotX(crest[i], Rigs.sin(T * 0.21f + i) * 0.06f - s.spring[2] * 0.3f);

        // train: raised into a fan while displaying, slight lift when walking
        float fan = rad(98);                 // fully open fan (vertical)
        float shiver = Rigs.sin(T * 1.9f) * 0.03f * show;   // pride quiver
        // The walking lift fades out as the display opens.
        p.rotX(train, fan * show + shiver + 0.15f * gait * (1 - show));
        for (int i = 0; i < N; i++) {
            float yaw = fanYaw[i];
            // At full display the outer feathers swing out by 4 x 14 = 56 degrees, and the centre
            // one does not turn.
            p.rotY(f1[i], yaw * rad(14) * show);             // display spreads wider
            p.rotX(f2[i], rad(4) * show);                    // plumes lift a touch
            // Roll scales with yaw, so the centre stays still and the two sides roll opposite
            // ways.
            p.rotZ(f1[i], shiver * yaw * 0.4f);              // quiver ripples outward
        }
        p.rotX(n1, rad(-10) * show).rotX(head, rad(6) * show);   // proud high held chin
        p.rotZ(wingR, rad(-14) * show).rotZ(wingL, rad(14) * show)
         .rotX(wingR, rad(18) * show).rotX(wingL, rad(18) * show);
        if (play > 0) p.rotY(p.model.root(), Rigs.sin(T * 0.12f) * 0.6f * play);   // turn on the spot

        // sitting / sleeping
        float lie = Math.max(sit, sleep);
        p.move(body, 0, -5 * lie, 0);
        p.rotX(legR, rad(-60) * lie).rotX(legL, rad(-60) * lie).rotX(lowR, rad(110) * lie).rotX(lowL, rad(110) * lie);
        // Only sleep tucks the head; sitting leaves the neck up.
        p.rotX(n1, rad(40) * sleep).rotY(n1, rad(150) * sleep).rotX(n2, rad(30) * sleep);  // head tucks across shoulder
        p.rotX(train, rad(6) * lie);

        // cycles
        if (cur == 4 || cur == 26)
            p.rotY(p.model.root(), Rigs.ease(s.actionT) * 6.2831855f);
        float hop = cur == 5 ? Rigs.jump(s, 5) : 0;
        if (hop > 0) p.move(p.model.root(), 0, hop, 0);
        float peck = d ? Math.max(s.play(13), s.play(3)) : 0;
        if (peck > 0) p.rotX(n1, (0.9f + Math.max(0, Rigs.sin(T * 1.4f)) * 0.3f) * peck); // pecking

        // expression-driven eyes
        expression(s, lids);
        // expression fills the reused lids array each frame: [0] is the blink and [1] is the value
        // passed as left.
        float blink = lids[0], left = lids[1];
        // Cycles 12 and 27 force the eyes shut regardless of expression.
        if (cur == 12 || cur == 27) blink = 1;
        int g = gaze(s);
        poseEye(p, eyeR, blink, left, g);
        poseEye(p, eyeL, blink, left, g);

        poseGear(p, s, sit);
    }

    @Override public float height() { return 22; }
    @Override public float radius() { return 8; }
}

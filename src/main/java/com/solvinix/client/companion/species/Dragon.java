/*
 * Builds, paints and animates a four-legged winged dragon companion. define creates a part tree
 * (body, chest, a four-segment neck, head, legs, a five-segment tail and two wings) and keeps its
 * parts and cubes in fields. paintCoat fills those cubes from a Coat chosen by companion id or
 * palette, and animate reads those parts each frame, so define must run before either. animate
 * clears the wing state fields and then lets each layer add to them (flight, idle shrugs, sitting,
 * sleeping and actions); poseWings applies them only after every layer has run. The fire-breath
 * action 26 both poses the body in actions and drives the flame jet in puffsLayer.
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
 * Le dragon : corps de reptile à quatre pattes, long cou, ailes à membranes
 * repliées au dos et déployées en vol. Le souffle de feu est l'action 26.
 * Les variantes sont des palettes complètes.
 */
public final class Dragon extends VanillaSpecies {
    // effets propres à une robe
    private static final int PLAIN = 0;
    /**
     * Values for Coat.special. EMBER makes membrane veins and edges glow. ICE makes membrane edges
     * and horns glow. STARS scatters glowing texels over the membranes. ICE and STARS also swap
     * the jet from FIRE to the coat's own breath material, and any value other than PLAIN makes
     * breath puffs glow and adds the glow on the skull front.
     */
    private static final int EMBER = 1;
    private static final int ICE = 2;
    private static final int STARS = 3;

    // ===== les quatre palettes : 0 écaille · 1 ventre · 2 corne · 3 œil =====

    public record Coat(Mat scale, Mat back, Mat belly, Mat horn, Mat membrane, Mat bone,
                       Mat breath, int iris, int special, int glow, int fireflies) {}

    // bouche, fumée, feu
    private static final Mat MOUTH = Mat.hard("dragonMouth",
            2755092, 4854302, 7216682, 9711674, 12341336);
    /**
     * Breath material of the emerald coat and of every palette-derived coat; the breath puffs are
     * painted from it.
     */
    private static final Mat SMOKE = Mat.hard("dragonSmoke",
            6973040, 9341588, 11841720, 14210780, 16052982);
    /**
     * Jet colours for every coat whose special is neither ICE nor STARS.
     */
    private static final Mat FIRE = Mat.hard("dragonFire",
            14172956, 15493668, 16751150, 16761434, 16769930);

    /**
     * Uses Mat kind EYE for the scale and back materials of the named coats, the same kind coat()
     * gives the scale and back of a palette-derived coat.
     */
    private static Mat scaleMat(String n, int... t) {
        return new Mat(n, Mat.Kind.EYE, t);
    }

    /**
     * Fallback coat: special PLAIN with glow and fireflies both 0, so nothing on it glows beyond
     * the base painting.
     */
    public static final Coat EMERAUDE = new Coat(
            scaleMat("emeraldScale", 1324068, 1986612, 2781248, 4101200, 7126108),
            scaleMat("emeraldBack", 928284, 1457704, 1989172, 2914370, 4757070),
            Mat.hard("emeraldBelly", 8285772, 11048552, 13548678, 15390882, 16576712),
            Mat.hard("emeraldHorn", 6178344, 8808506, 11701842, 14203000, 16048296),
            Mat.hard("emeraldWing", 5662238, 7637036, 9084988, 10334282, 12898938),
            Mat.hard("emeraldBone", 1323034, 1984034, 2906666, 3697716, 5013568),
            SMOKE, 15769632, PLAIN, 0, 0);

    /**
     * Its breath is Mat.EMBER and its glow colour lights the membrane veins and edges in
     * membrane().
     */
    public static final Coat BRAISE = new Coat(
            scaleMat("emberScale", 3410962, 5640728, 8527392, 11547172, 14177836),
            scaleMat("emberBack", 2361358, 3935762, 6034966, 8266268, 10368546),
            Mat.hard("emberBelly", 8671772, 11696680, 14459452, 16172634, 16770198),
            Mat.hard("emberHorn", 2364948, 3678748, 5386788, 7357996, 9855034),
            Mat.hard("emberWing", 6953484, 9579536, 12076568, 13787172, 15632954),
            Mat.hard("emberBone", 1967626, 3148302, 4591634, 6035478, 7610906),
            Mat.EMBER, 16764992, EMBER, 16744480, 0);

    /**
     * The horn slot holds a crystal material. Because special is ICE, its breath material is used
     * for both the puffs and the fire jet.
     */
    public static final Coat GIVRE = new Coat(
            scaleMat("frostScale", 3428478, 4879012, 7118024, 9618148, 13167354),
            scaleMat("frostBack", 2770536, 4087944, 5799590, 7314624, 8958674),
            Mat.hard("frostBelly", 10928854, 12770026, 14544888, 15661309, 16777215),
            Mat.hard("frostCrystal", 4095662, 6203604, 9360622, 12776191, 16777215),
            Mat.hard("frostWing", 9350858, 11324130, 13033712, 14544888, 16055295),
            Mat.hard("frostBone", 2770024, 3561084, 4614800, 5931174, 7378618),
            Mat.hard("frostBreath", 7779542, 10015466, 12511992, 14874879, 16777215),
            3832536, ICE, 10154239, 0);

    /**
     * The only named coat with a nonzero fireflies value, so it is the only id for which
     * fireflyColor returns a colour.
     */
    public static final Coat GALAXIE = new Coat(
            scaleMat("starScale", 919584, 1576500, 2365002, 3416674, 5125764),
            scaleMat("starBack", 656920, 1182760, 1840188, 2629202, 3812972),
            Mat.hard("starBelly", 9339568, 11839698, 13813994, 15657210, 16777215),
            Mat.hard("starHorn", 5913756, 8281284, 10781922, 13415674, 15919359),
            Mat.hard("starWing", 1711180, 2501224, 3291780, 4081820, 5924028),
            Mat.hard("starBone", 394254, 656920, 1051170, 1576496, 2233920),
            Mat.hard("starBreath", 6962344, 10118360, 13148415, 15258879, 16774360),
            16767082, STARS, 16773320, 16771232);

    /**
     * Built with Map.of, so the map is immutable and calling get with a null key throws
     * NullPointerException.
     */
    public static final Map<String, Coat> COATS = Map.of(
            "dragon_emeraude", EMERAUDE, "dragon_braise", BRAISE,
            "dragon_givre", GIVRE, "dragon_galaxie", GALAXIE);

    /**
     * La robe d'un dragon : une variante nommée, sinon une robe dérivée de la
     * palette (au moins quatre couleurs), sinon l'émeraude.
     */
    public static Coat coat(String id, int[] palette) {
        // The null test is needed because a Map.of map throws on get(null) instead of returning
        // null.
        Coat c = id == null ? null : COATS.get(id);
        if (c != null) return c;
        // Palette index 0 gives the scale, 1 the belly, 2 the horn and 3 the iris colour. Entries
        // past 3 are ignored, and a null or shorter palette falls through to the emerald coat.
        if (palette != null && palette.length >= 4) {
            Mat scale = Mat.derived("scale", Mat.Kind.EYE, palette[0]);
            // The back is the scale colour shaded by 0.82, the wing mixes horn and scale with
            // weight 0.45, and the bone is the scale shaded by 0.55. Breath is always SMOKE and
            // special is always PLAIN, so a derived coat never glows or gets fireflies.
            return new Coat(scale, Mat.derived("back", Mat.Kind.EYE, Col.shade(palette[0], 0.82f)),
                    Mat.derived("belly", Mat.Kind.HARD, palette[1]),
                    Mat.derived("horn", Mat.Kind.HARD, palette[2]),
                    Mat.derived("wing", Mat.Kind.HARD, Col.mix(palette[2], palette[0], 0.45f)),
                    Mat.derived("bone", Mat.Kind.HARD, Col.shade(palette[0], 0.55f)),
                    SMOKE, palette[3], PLAIN, 0, 0);
        }
        // Reached when the id is null or unknown and no palette of four or more colours was given.
        return EMERAUDE;
    }

    /**
     * Set once in define and then read by animate and its helpers every frame.
     */
    private Part body, chest, head, jaw, wingL, wingR, handL, handR, fingerAL, fingerAR, fingerBL, fingerBR;
    /**
     * Each segment is a child of the one before it, and the head hangs from neck[3], so a rotation
     * on an early segment carries everything above it.
     */
    private final Part[] neck = new Part[4];
    /**
     * Chained like the neck, from tail[0] on the body out to tail[4], which holds the spade.
     */
    private final Part[] tail = new Part[5];
    /**
     * Created hidden at the snout tip; puffsLayer places them through RigsFantastique.puffs.
     */
    private final Part[] puffs = new Part[4];
    /**
     * Created hidden; flameJet is the only code here that shows them.
     */
    private final Part[] flames = new Part[4];
    /**
     * Each leg is a chain of upper part, lower part and foot: FR/FL are the front pair and BR/BL
     * the back pair.
     */
    private Part legFR, legFL, legBR, legBL, lowFR, lowFL, lowBR, lowBL, footFR, footFL, footBR, footBL;
    private Eye eyeR, eyeL;

    /**
     * Only these cubes are painted in paintCoat. The left-side and repeated copies are placed in
     * define with mirror or share from them.
     */
    private Cube torso, skull, snout, jawC, brow, frill, horn1, horn2;
    /**
     * Each array matches, index for index, the Part array of the same name.
     */
    private final Cube[] neckC = new Cube[4];
    private final Cube[] tailC = new Cube[5];
    private final Cube[] puffC = new Cube[4];
    private final Cube[] flameC = new Cube[4];
    private Cube spade, spikeBack, spikeTail, upper, lower, foot, thigh, hock;
    private Cube armBone, armMem, handBone, handMem, fingerA, fingerB, thumb;

    /**
     * Gives the species id "dragon" to VanillaSpecies.
     */
    public Dragon() { super("dragon"); }

    private static final float HAND_Y = -0.4f;
    // taille et distance au museau de chaque flamme du jet
    private static final int[] FLAME_SIZE = {2, 3, 4, 4};
    /**
     * Flame i is a cube of side FLAME_SIZE[i] centred FLAME_Z[i] ahead of the head origin. For
     * example flame 3 is a 4-unit cube at z 18.5. The snout reaches z 8, so the first flame at 9.5
     * starts just past its tip.
     */
    private static final float[] FLAME_Z = {9.5f, 11.75f, 15f, 18.5f};

    /**
     * Every child offset is relative to its parent part, and cube coordinates are relative to the
     * part that owns the cube.
     */
    @Override
    protected void define(CompanionModel m) {
        Part root = m.root();
        // The body pivot sits 7 above the root; legs, neck, tail and wings all hang from it.
        body = root.child("body", 0, 7, 0);

        // The torso sits on its own chest part so that animate can scale the chest for breathing
        // and inhaling without scaling the legs, neck, tail or wings, which are children of body.
        chest = body.child("chest", 0, 0, 0);
        // The torso spans x -4 to 4, y -2 to 4 and z -6 to 6.
        torso = chest.cube("torso", -4, -2, -6, 8, 6, 12);

        // long cou : 4 segments
        neck[0] = body.child("neck", 0, 2, 5).rot(55, 0, 0);
        // The neck starts just behind the front of the torso (z 5 against the front at z 6) and
        // leans forward by 55. Each later segment sits 3 or 2 up its parent and tilts back by 10,
        // 20 and 25, so the chain curves up towards the head.
        neckC[0] = neck[0].cube("neck0", -2.5f, -1, -2.5f, 5, 4, 5).hide(Face.BOTTOM);
        neck[1] = neck[0].child("neck1", 0, 3, 0).rot(-10, 0, 0);
        neckC[1] = neck[1].cube("neck1", -2, -1, -2, 4, 3, 4).hide(Face.BOTTOM);
        neck[2] = neck[1].child("neck2", 0, 2, 0).rot(-20, 0, 0);
        neckC[2] = neck[2].cube("neck2", -1.5f, -1, -1.5f, 3, 3, 3).hide(Face.BOTTOM);
        neck[3] = neck[2].child("neck3", 0, 2, 0).rot(-25, 0, 0);
        neckC[3] = neck[3].cube("neck3", -2, -1, -2, 4, 3, 4).hide(Face.TOP);
        // Gear and scarf are anchored on the last neck segment, so they follow every neck pose;
        // poseGear at the end of animate poses that gear.
        gear(neck[3], 2, 0, -2f, 2, 1, false);
        scarf(neck[3], 2, -0.5f, -2f, 2);

        // The head origin sits 2 above neck[3]. The skull is a 6-unit cube from z -2 to 4, and the
        // snout continues it from z 4 to 8.
        head = neck[3].child("head", 0, 2, 0);
        skull = head.cube("skull", -3, 0, -2, 6, 6, 6);
        snout = head.cube("snout", -2, 1, 4, 4, 2, 4).hide(Face.BACK);
        // The jaw hinge sits at the front of the skull under the snout, so rotX on jaw in animate
        // opens the mouth downward.
        jaw = head.child("jaw", 0, 1, 4).detail(0.5f);
        jawC = jaw.cube("jaw", -2, -1, 0, 4, 1, 3).hide(Face.BACK);
        // The right brow spans x -3 to -1. The left brow, placed with mirror at x 1, spans 1 to 3.
        brow = head.child("browR", 0, 0, 0).detail(0.5f)
                .cube("brow", -3, 5, 4, 2, 1, 1).hide(Face.BACK);
        head.child("browL", 0, 0, 0).detail(0.5f)
                .mirror(brow, 1, 5, 4);

        // The two eyes are built with matching arguments with the x values swapped; poseEye later
        // moves both the same way.
        eyeR = eye(head, "eyeR", -3, 5, 2, 2, 4, -2, 3, -1, 0);
        eyeL = eye(head, "eyeL", 1, 5, 2, 2, 4, 1, 3, 0, 1);

        // cornes, arquées vers l'arrière ; la paire gauche en miroir
        Part hornR = head.child("hornR", -2, 5.5f, -1).rot(-58, 0, 16);
        // Each horn is two pieces: a 2-wide base and a thinner 1-wide tip on its own part, bent
        // back by a further 28. The left horn copies both pieces with mirror and uses the opposite
        // z tilt.
        horn1 = hornR.cube("horn1", -1, 0, -1, 2, 3, 2).hide(Face.BOTTOM);
        Part hornR2 = hornR.child("hornR2", 0, 3, 0).rot(-28, 0, 0).detail(0.5f);
        horn2 = hornR2.cube("horn2", -0.5f, -0.5f, -0.5f, 1, 3, 1);
        Part hornL = head.child("hornL", 2, 5.5f, -1).rot(-58, 0, -16);
        hornL.mirror(horn1, -1, 0, -1);
        hornL.child("hornL2", 0, 3, 0).rot(-28, 0, 0).detail(0.5f)
                .mirror(horn2, -0.5f, -0.5f, -0.5f);

        // frisettes : une crête plate à chaque joue
        Part finR = head.child("finR", -3, 3, 0).rot(0, 28, 0).detail();
        // Each frill is a flat 1-thick crest turned 28 about y away from the cheek. paintCoat cuts
        // its outline with a 3x3 mask.
        frill = finR.cube("fin", -1, -1, -3, 1, 3, 3).hide(Face.BOTTOM, Face.FRONT);
        head.child("finL", 3, 3, 0).rot(0, -28, 0).detail()
                .mirror(frill, 0, -1, -3);

        // All four puffs start at the same point just beyond the snout tip (z 8.5).
        for (int i = 0; i < puffs.length; i++) {
            puffs[i] = head.child("puff" + i, 0, 2, 8.5f).hidden();
            // Sizes work out to 2, 3, 3 and 4: i 0 gives 2, i 1 and 2 give 3, and i 3 gives 4.
            int sz = i == 0 ? 2 : i < 3 ? 3 : 4;
            puffC[i] = puffs[i].cube("puff" + i, -sz / 2f, -sz / 2f, -sz / 2f, sz, sz, sz);
        }
        for (int i = 0; i < flames.length; i++) {
            int sz = FLAME_SIZE[i];
            // Cubes are centred on their part origin, so scaling a flame in flameJet shrinks it
            // about its centre.
            flames[i] = head.child("flame" + i, 0, 1, FLAME_Z[i]).hidden();
            flameC[i] = flames[i].cube("flame" + i, -sz / 2f, -sz / 2f, -sz / 2f, sz, sz, sz);
        }

        // pattes
        legFR = body.child("legFR", -3.5f, -1, 3); // antérieures
        // The front legs attach at z 3 near the chest. Each has an upper cube, a lower cube hung 2
        // below, and a foot 2 below that.
        upper = legFR.cube("upper", -1.5f, -2, -1.5f, 3, 3, 3).hide(Face.TOP);
        lowFR = legFR.child("lowFR", 0, -2, 0);
        lower = lowFR.cube("lower", -1, -2, -1, 2, 2, 2).hide(Face.TOP, Face.BOTTOM);
        footFR = lowFR.child("footFR", 0, -2, 0);
        foot = footFR.cube("foot", -1.5f, -2, -1.5f, 3, 2, 4);
        legFL = body.child("legFL", 3.5f, -1, 3);
        legFL.mirror(upper, -1.5f, -2, -1.5f);
        lowFL = legFL.child("lowFL", 0, -2, 0);
        lowFL.mirror(lower, -1, -2, -1);
        footFL = lowFL.child("footFL", 0, -2, 0);
        footFL.mirror(foot, -1.5f, -2, -1.5f);
        legBR = body.child("legBR", -3.5f, -1, -3.5f); // postérieures
        // The back legs use a larger thigh (3x4x5) and set the lower joint 1 further back.
        thigh = legBR.cube("thigh", -1.5f, -2, -2.5f, 3, 4, 5).hide(Face.TOP);
        lowBR = legBR.child("lowBR", 0, -2, -1);
        hock = lowBR.cube("hock", -1, -2, -1, 2, 2, 2).hide(Face.TOP, Face.BOTTOM);
        footBR = lowBR.child("footBR", 0, -2, 0);
        // The back-right foot uses share, copying the front-right foot in the same orientation;
        // both left feet use mirror.
        footBR.share(foot, -1.5f, -2, -1.5f);
        legBL = body.child("legBL", 3.5f, -1, -3.5f);
        legBL.mirror(thigh, -1.5f, -2, -2.5f);
        lowBL = legBL.child("lowBL", 0, -2, -1);
        lowBL.mirror(hock, -1, -2, -1);
        footBL = lowBL.child("footBL", 0, -2, 0);
        footBL.mirror(foot, -1.5f, -2, -1.5f);

        // queue : 5 segments qui s'amincissent, prolongée d'une lame
        tail[0] = body.child("tail1", 0, 1, -6).rot(-16, 0, 0);
        // Each tail segment hangs 4 (then 3) back along -z from its parent. Its cube reaches 1
        // unit forward into the parent, and the front face is hidden, so the joints show no gaps
        // as they bend.
        tailC[0] = tail[0].cube("tail1", -2, -2, -4, 4, 4, 5).hide(Face.FRONT);
        tail[1] = tail[0].child("tail2", 0, 0, -4).rot(-6, 0, 0);
        tailC[1] = tail[1].cube("tail2", -1.5f, -1.5f, -4, 3, 3, 5).hide(Face.FRONT);
        tail[2] = tail[1].child("tail3", 0, 0, -4).rot(4, 0, 0);
        tailC[2] = tail[2].cube("tail3", -1, -1, -4, 2, 2, 5).hide(Face.FRONT);
        tail[3] = tail[2].child("tail4", 0, 0, -4).rot(8, 0, 0);
        tailC[3] = tail[3].cube("tail4", -1, -0.5f, -3, 2, 1, 3).hide(Face.FRONT);
        tail[4] = tail[3].child("tail5", 0, 0, -3).rot(10, 0, 0);
        tailC[4] = tail[4].cube("tail5", -0.5f, -0.5f, -3, 1, 1, 3).hide(Face.FRONT, Face.BACK);
        // The spade is a flat 4x1x4 plate past the last tail segment; paintCoat trims its corners
        // with keepXZ.
        spade = tail[4].child("spade", 0, 0, -3)
                .cube("spade", -2, -0.5f, -4, 4, 1, 4);

        // crête du dos et piquants de queue
        spikeBack = chest.child("spikes", 0, 4, 0).detail()
                .cube("spikeBack", -0.5f, 0, -6, 1, 3, 9).hide(Face.BOTTOM);
        // One spike cube is painted once and reused on the second tail segment through share.
        spikeTail = tail[0].child("tspikes1", 0, 2, -0.5f).detail()
                .cube("spikeTail", -0.5f, 0, -4, 1, 2, 4).hide(Face.BOTTOM);
        tail[1].child("tspikes2", 0, 1.5f, -0.5f).detail()
                .share(spikeTail, -0.5f, 0, -4);

        // les ailes : bras, main à doigts, membranes
        wingL = body.child("wingL", 4, 4.5f, 2);
        // The arm bone runs from x -1 to 9, and the hand part sits at x 9, so the hand pivots at
        // the tip of the arm.
        armBone = wingL.cube("armBone", -1, -1, -1, 10, 2, 1);
        // Both membrane cubes have zero height, so they are flat sheets. The arm sheet is 9x5 and
        // the hand sheet 10x7, matching ARM_MEM and HAND_MEM, the masks membrane() cuts them with.
        armMem = wingL.cube("armMem", 0, 0, -6, 9, 0, 5);
        handL = wingL.child("handL", 9, 0, 0);
        handBone = handL.child("handBoneL", 0, 0, 0).detail(0.5f)
                .cube("handBone", -1, -0.9f, -1, 11, 1, 1).hide(Face.RIGHT);
        handMem = handL.cube("handMem", 0, -0.4f, -7.5f, 10, 0, 7);
        // The two fingers spread from the hand at 90 and 51 about y. poseWings shows them only
        // when the wing is more than 0.35 open.
        fingerAL = handL.child("fingerAL", 0.5f, -0.4f, -0.5f).rot(0, 90, 0).detail(0.5f);
        fingerA = fingerAL.cube("fingerA", 0, -0.5f, -0.5f, 7, 1, 1).hide(Face.RIGHT);
        fingerBL = handL.child("fingerBL", 1.6f, -0.4f, -0.9f).rot(0, 51, 0).detail();
        fingerB = fingerBL.cube("fingerB", 0, -0.5f, -0.5f, 8, 1, 1).hide(Face.RIGHT);
        Part th = handL.child("thumbL", 0, 0, 0).detail();
        thumb = th.cube("thumb", -0.5f, -0.9f, 0, 1, 1, 1).hide(Face.BACK, Face.BOTTOM);

        wingR = body.child("wingR", -4, 4.5f, 2);
        // Right-side copies pass the original's far x edge as their origin. For example the arm
        // bone spanning -1 to 9 is copied at -9, giving -9 to 1.
        wingR.mirror(armBone, -9, -1, -1);
        wingR.mirror(armMem, -9, 0, -6);
        handR = wingR.child("handR", -9, 0, 0);
        handR.child("handBoneR", 0, 0, 0).detail(0.5f)
                .mirror(handBone, -10, -0.9f, -1);
        handR.mirror(handMem, -10, -0.4f, -7.5f);
        fingerAR = handR.child("fingerAR", -0.5f, -0.4f, -0.5f).rot(0, -90, 0).detail(0.5f);
        fingerAR.mirror(fingerA, -7, -0.5f, -0.5f);
        fingerBR = handR.child("fingerBR", -1.6f, -0.4f, -0.9f).rot(0, -51, 0).detail();
        fingerBR.mirror(fingerB, -8, -0.5f, -0.5f);
        handR.child("thumbR", 0, 0, 0).detail()
                .mirror(thumb, -0.5f, -0.9f, 0);
    }

    // ===== la robe des quatre palettes =====

    @Override
    protected void paintCoat(Painter p, PixelPainter x, String companionId) {
        // Picks the coat from the companion id first, then from the look's palette, as coat()
        // does.
        Coat c = coat(companionId, p.look.palette());
        Mat sc = c.scale;
        Mat bk = c.back;
        Mat bl = c.belly;
        Mat hn = c.horn;

        // poitrail : ventre dessous et au plastron, écailles dessus et sur les flancs
        p.fill(torso, t -> {
            // Torso faces: the bottom has belly plates. The top has back material on texels within
            // 1.5 of the centre line, a dark dorsal stripe, and scales elsewhere. On the 8-wide
            // front, columns 1 to 6 form a chest plate framed by scales.
            if (t.face == Face.BOTTOM) return plate(x, bl, t);
            if (t.face == Face.TOP) return Math.abs(t.x) < 1.5f
                    ? scales(x, bk, t, 0) : scales(x, sc, t, 0);
            if (t.face == Face.FRONT && t.i >= 1 && t.i <= 6) return plate(x, bl, t);
            // On each side face, the row with j equal to ceil(fh) - 1 takes belly colour one tone
            // darker; for the 6-high torso that is row 5.
            if (t.side() && t.j == (int) Math.ceil(t.fh) - 1)
                return x.c(bl, t, -1);
            return scales(x, sc, t, 0);
        });

        // cou : plastron devant, dos plus foncé derrière
        for (Cube nc : neckC) {
            // Neck segments use belly plates on the front, darker back scales behind and plain
            // scales on the sides.
            p.fill(nc, t -> {
                if (t.face == Face.FRONT) return plate(x, bl, t);
                if (t.face == Face.BACK) return scales(x, bk, t, 0);
                return scales(x, sc, t, 0);
            });
        }

        // tête : ligne foncée dessus, ventre dessous
        p.fill(skull, t -> {
            // The skull's top stripe is narrower than the torso's (|x| < 1). Front rows from j 3
            // up are plain scale one tone darker, a face area left free of the scale pattern.
            if (t.face == Face.BOTTOM) return plate(x, bl, t);
            if (t.face == Face.TOP) return Math.abs(t.x) < 1 ? x.c(bk, t) : scales(x, sc, t, 0);
            if (t.face == Face.FRONT && t.j >= 3) return x.c(sc, t, -1);
            return scales(x, sc, t, 0);
        });
        // The brow's underside is two tones darker and its other faces one tone darker.
        p.fill(brow, t -> x.c(sc, t, t.face == Face.BOTTOM ? -2 : -1));
        p.fill(snout, t -> {
            // Only the snout's underside takes the mouth material. The top and other faces both
            // use plain scale.
            if (t.face == Face.BOTTOM) return x.c(MOUTH, t, 1);
            if (t.face == Face.TOP) return x.c(sc, t);
            return x.c(sc, t);
        });
        p.fill(jawC, t -> {
            // On the 4-wide jaw top, columns 0 and 3 are white fangs and the middle two are mouth.
            if (t.face == Face.TOP) return t.i == 0 || t.i == 3 ? Mat.SNOW.tone(3) : x.c(MOUTH, t, 1);
            if (t.face == Face.BOTTOM) return plate(x, bl, t);
            return x.c(bl, t, -1);
        });
        // crocs blancs, naseaux, iris
        Map<Character, Integer> face = PixelPainter.pal(
                'w', Mat.SNOW.tone(4), 'n', sc.tone(0), 'h', sc.tone(4),
                'L', sc.tone(0), 'I', c.iris, 'r', bk.tone(1));
        // Stamp grids are read row by row from the given origin. The snout front gets nostrils n
        // in its outer columns and fangs w under them, and the snout top gets a back-coloured
        // ridge r and two rear nostrils.
        x.stamp(snout, Face.FRONT, 0, 0, new String[]{"n..n", "w..w"}, face);
        x.stamp(snout, Face.TOP, 0, 0, new String[]{".rr.", ".rr.", "....", "n..n"}, face);
        // Row 2 of the skull front puts the iris colour in columns 0, 1, 4 and 5, the same cells
        // the skull-front glow loop lights for glowing coats.
        x.stamp(skull, Face.FRONT, 0, 0, new String[]{"......", "L....L", "II..II"}, face);

        // frisettes : membrane découpée
        p.fill(frill, t -> {
            // The mask drops frill texels outside its diagonal outline; side faces take the full
            // membrane tone, the rest one tone darker.
            x.keepZY(t, PixelPainter.mask("#__", "##_", "_##"));
            return x.c(c.membrane, t, t.side() ? 0 : -1);
        });

        // cornes, piquants du dos et de la queue
        p.fill(horn1, t -> hornC(x, c, t, 0));
        // Horn tips use shift 1, so they are a tone lighter than the horn base. hornC also gives
        // ICE tips a stronger glow.
        p.fill(horn2, t -> hornC(x, c, t, 1));
        p.fill(spikeBack, t -> {
            // The saw masks cut the crest into teeth. Texels with ly above 1 take horn colour and
            // lower ones take back scale, so each spike has a darker root and a horn-coloured
            // point.
            x.keepZY(t, BACK_SAW);
            return t.ly > 1 ? hornC(x, c, t, 0) : x.c(bk, t, t.side() ? 0 : -1);
        });
        p.fill(spikeTail, t -> {
            x.keepZY(t, TAIL_SAW);
            return t.ly > 1 ? hornC(x, c, t, 0) : x.c(bk, t, t.side() ? 0 : -1);
        });

        // pattes : cuisses écaillées, griffes couleur corne
        p.fill(upper, t -> scales(x, sc, t, 0));
        // Upper legs and thighs carry the scale pattern, while lower legs and hocks are one tone
        // darker and unpatterned.
        p.fill(thigh, t -> scales(x, sc, t, 0));
        p.fill(lower, t -> x.c(sc, t, -1));
        p.fill(hock, t -> x.c(sc, t, -1));
        p.fill(foot, t -> x.c(sc, t, t.face == Face.TOP ? 0 : -1));
        // Two claws sit in columns 0 and 2 of the 3-wide foot: on the front face one row down, and
        // at the toe end of the top face in a brighter horn tone.
        x.stamp(foot, Face.FRONT, 0, 1, new String[]{"c.c"}, PixelPainter.pal('c', hn.tone(3)));
        x.stamp(foot, Face.TOP, 0, 3, new String[]{"c.c"}, PixelPainter.pal('c', hn.tone(4)));

        // queue : écailles dessus, ventre dessous
        for (int i = 0; i < tailC.length; i++) {
            // Tail segments follow the torso scheme: back scales on top and belly plates
            // underneath.
            p.fill(tailC[i], t -> {
                if (t.face == Face.BOTTOM) return plate(x, bl, t);
                if (t.face == Face.TOP) return scales(x, bk, t, 0);
                return scales(x, sc, t, 0);
            });
        }
        // The pattern rows run along z and columns along x, which turns the 4x4 spade into a
        // rounded blade with its four corners cut away.
        p.fill(spade, t -> {
            keepXZ(t, "_##_", "####", "####", "_##_");
            return hornC(x, c, t, t.face == Face.TOP ? 0 : -1);
        });

        // os des ailes ; le bout de la main et le pouce en corne
        p.fill(armBone, t -> x.c(c.bone, t, t.face == Face.BOTTOM ? -1 : 0));
        // The hand bone spans local x -1 to 10, so texels with lx past 9 form the last unit, the
        // horn-coloured wing claw.
        p.fill(handBone, t -> t.lx > 9 ? hornC(x, c, t, 0) : x.c(c.bone, t));
        p.fill(fingerA, t -> x.c(c.bone, t));
        p.fill(fingerB, t -> x.c(c.bone, t));
        p.fill(thumb, t -> hornC(x, c, t, 1));

        // membranes
        p.fill(armMem, t -> membrane(p, c, t, false));
        // The hand sheet uses the larger HAND_MEM outline, so the arm and hand membranes are cut
        // differently.
        p.fill(handMem, t -> membrane(p, c, t, true));

        // bouffées de souffle, coins arrondis
        for (int i = 0; i < puffC.length; i++) {
            // k is a copy of i because the lambda can only capture an effectively final variable.
            int k = i;
            p.fill(puffC[i], t -> {
                // Subtracting 0.001 before ceil lets a width that is an integer plus a little
                // float error still count as that integer. For example 3.0000002 gives 3.
                int n = (int) Math.ceil(t.fw - 0.001f);
                // Only faces 3 or more texels wide lose their four corner texels; the 2-wide first
                // puff stays square.
                boolean corner = n >= 3 && (t.i == 0 || t.i == n - 1)
                        && (t.j == 0 || t.j == n - 1);
                if (corner) t.alpha = 0;
                // Worked tones: puff k 1 on a side face at even i+j gives 3 - 0 + 0 - 1 = 2; the
                // same puff's top face gives 3 + 1 = 4, since the checker step skips top faces.
                // Puff k 3 on the bottom at even i+j gives 3 - 1 - 1 - 1 = 0, clamped up to 1.
                int idx = clampI(3 - k / 2 + (t.face == Face.TOP ? 1 : t.face == Face.BOTTOM ? -1 : 0)
                        - (((t.i + t.j) & 1) == 0 && t.face != Face.TOP ? 1 : 0), 1, 4);
                // Glowing coats light each puff texel one tone brighter (capped at 4) with a glow
                // alpha of 0.9, 0.75, 0.6 and 0.45 for puffs 0 to 3.
                if (c.special != PLAIN) {
                    t.glow = c.breath.tone(Math.min(4, idx + 1));
                    t.glowA = 0.9f - k * 0.15f;
                }
                return c.breath.tone(idx);
            });
        }

        // jet de feu : le givre et les étoiles soufflent leur propre couleur
        Mat fire = c.special == ICE || c.special == STARS ? c.breath : FIRE;
        // Each flame index is passed to flame() as k, which sets how dark and how broken that
        // flame is.
        for (int i = 0; i < flameC.length; i++) {
            int k = i;
            p.fill(flameC[i], t -> flame(fire, t, k));
        }

        // yeux : paupières en écaille, pupille sombre
        for (Eye e : new Eye[]{eyeR, eyeL}) {
            // Eyelids are scale coloured, with the last row of the upper lid's front at the
            // darkest scale tone. Pupils are one fixed dark colour for every coat.
            p.fill(e.upperCube, t -> t.face == Face.FRONT && t.j == (int) Math.ceil(t.fh) - 1
                    ? sc.tone(0) : x.c(sc, t));
            p.fill(e.lowerCube, t -> x.c(sc, t));
            p.fill(e.pupilCube, t -> 0x140810);
        }

        // Coats other than PLAIN add a 0.45 glow in the iris colour to the iris cells of the skull
        // front.
        if (c.special != PLAIN) {
            for (int i : new int[]{0, 1, 4, 5}) {
                x.glow(skull, Face.FRONT, i, 2, c.iris, 0.45f);
            }
        }
    }

    /** Écailles en quinconce : un texel plus sombre par écaille, décalé d'une
     *  rangée sur deux ; un reflet clair sur le dessus. */
    private static int scales(PixelPainter x, Mat m, Texel t, int shift) {
        // x.index gives the base tone. The scale pattern applies only on faces at least 3x3 and
        // only when that tone is 1 or more, so small faces and the darkest texels stay plain.
        int idx = x.index(m, t, shift);
        if (t.fw >= 3 && t.fh >= 3 && idx >= 1) {
            // Scales are two rows tall and four columns wide, and every other scale row is shifted
            // by two columns. For example at j 1 the darker texel falls at i 0 and 4, and at j 3
            // it falls at i 2 and 6.
            int r = Math.floorDiv(t.j, 2);
            int lj = Math.floorMod(t.j, 2);
            int col = Math.floorMod(t.i + (r & 1) * 2, 4);
            if (lj == 1 && col == 0) {
                idx--;
            } else if (lj == 0 && col == 2 && idx == 3 && t.face == Face.TOP) {
                idx++;
            }
        }
        return m.tone(clampI(idx, 0, 4));
    }

    /** Une flamme du jet : coins arrondis, cœur clair, plus sombre et trouée
     *  vers le bout ; chaque texel luit. */
    private static int flame(Mat fire, Texel t, int k) {
        // Each flame cube is square, so the width alone gives the texel count n on every face.
        int n = (int) Math.ceil(t.fw - 0.001f);
        // ei and ej are the texel's distances to the nearest edge along each axis, so a corner has
        // both at 0.
        int ei = Math.min(t.i, n - 1 - t.i);
        int ej = Math.min(t.j, n - 1 - t.j);
        boolean corner = n >= 3 && ei == 0 && ej == 0;
        // On faces 2 or fewer wide every texel counts as centre; on larger faces only texels off
        // the outer ring do.
        boolean centre = n <= 2 || (ei >= 1 && ej >= 1);
        // The first flame drops only the corners where i+j is even and keeps the others; every
        // later flame drops all four corners. On faces narrower than 3 no texel is a corner.
        if (corner && (k >= 1 || ((t.i + t.j) & 1) == 0)) {
            t.alpha = 0;
            return 0;
        }
        // The last flame gets holes where 3i + 5j + the face ordinal is a multiple of 7. For
        // example i 1 and j 1 on a face of ordinal 6 gives 14, so that texel is cleared.
        if (k == 3 && ((t.i * 3 + t.j * 5 + t.face.ordinal()) % 7) == 0) {
            t.alpha = 0;
            return 0;
        }
        // The tone falls with k: flame 0 is bright (4 at the centre, 4/2 checker at the edge),
        // flame 1 is 4 or 2, flame 2 mixes 4, 2 and 0, and the last flame is mostly 0. The jet
        // therefore darkens toward its tip.
        int i = switch (k) {
            case 0 -> centre ? 4 : (((t.i + t.j) & 1) == 0 ? 4 : 2);
            case 1 -> centre ? 4 : 2;
            case 2 -> centre ? (((t.i + t.j) & 1) == 0 ? 4 : 2) : (((t.i + t.j) & 1) == 0 ? 2 : 0);
            default -> centre && ((t.i + t.j) & 1) == 0 ? 2 : 0;
        };
        int col = fire.tone(i);
        t.glow = col;
        // Every flame texel glows in its own colour, with alpha 0.95, 0.87, 0.79 and 0.71 for k 0
        // to 3.
        t.glowA = 0.95f - k * 0.08f;
        return col;
    }

    /** Plaques ventrales : une rangée sur deux plus sombre. */
    private static int plate(PixelPainter x, Mat m, Texel t) {
        // Odd rows are one tone darker, but only on faces at least 2 high, so 1-high faces stay a
        // single tone.
        return x.c(m, t, Math.floorMod(t.j, 2) == 1 && t.fh >= 2 ? -1 : 0);
    }

    /** Dents de la crête du dos. */
    private static final PixelPainter.Mask BACK_SAW =
            PixelPainter.mask("___#__#__", "#__##_##_", "##_######");
    /** Dents des piquants de queue. */
    private static final PixelPainter.Mask TAIL_SAW =
            PixelPainter.mask("#_#_", "####");

    // découpe des membranes, rangée par rangée
    private static final String[] ARM_MEM = {
            "##_____##", "###___###", "#########", "#########", "#########"};
    /**
     * Masks are indexed [row = texel j][column = texel i]. The arm mask is 5x9 and the hand mask
     * 7x10, matching the membrane cube sizes. A '#' marks kept membrane; any other character or
     * position is transparent.
     */
    private static final String[] HAND_MEM = {
            "#_____#___", "##___###__", "#########_", "#########_", "#########_",
            "##########", "##########"};
    /**
     * Wing angles used by poseWings when the wing is folded (open 0): FOLD_Z is the arm roll,
     * FOLD_Y the arm yaw before wTuck is added, and HAND_FOLD the hand yaw.
     */
    private static final float FOLD_Y = 1.21f;
    private static final float FOLD_Z = 1.83f;
    private static final float HAND_FOLD = 1.85f;
    /**
     * Frequency of the flap sine (t * BEAT); the hand's sine runs 0.9 behind it.
     */
    private static final float BEAT = 0.5f;
    /**
     * Progress points of action 26: the inhale peaks at SIG_INHALE while the blast starts rising,
     * and from SIG_BLAST on the flame jet progress counts up from 0.
     */
    private static final float SIG_INHALE = 0.37f;
    private static final float SIG_BLAST = 0.41f;
    /**
     * The two flicker frequencies combined in flameJet so that the flames waver without a single
     * fixed period.
     */
    private static final float FLICK_A = 1.9f;
    private static final float FLICK_B = 1.3f;

    /** Membrane d'aile d'après son masque : bord clair, veines sombres, texels
     *  hors masque transparents ; la braise fait luire veines et bord, le givre
     *  le bord, les étoiles scintillent par endroits. */
    private static int membrane(Painter p, Coat c, Texel t, boolean hand) {
        // The mask is chosen by wing piece. A texel whose row or column lies past the mask is
        // cleared like a '_' cell, so texels beyond the sheet size never show.
        String[] mask = hand ? HAND_MEM : ARM_MEM;
        int row = t.j;
        int col = t.i;
        if (row >= mask.length || col >= mask[row].length() || mask[row].charAt(col) != '#') {
            t.alpha = 0;
            return 0;
        }
        // A texel counts as edge when it is in row 0, when the cell above it is not '#', or when a
        // side neighbour inside the row is not '#'. The last column has no right neighbour, so it
        // is not an edge on that account. For example ARM_MEM row 1 column 2 is edge because
        // column 3 is '_'.
        boolean edge = row == 0 || mask[row - 1].charAt(col) != '#'
                || (col + 1 < mask[row].length() && mask[row].charAt(col + 1) != '#')
                || (col > 0 && mask[row].charAt(col - 1) != '#');
        int last = mask.length - 1;
        // The base tone is 2 on the last row, 4 on edges and 3 inside; the row above the last is
        // checkered down to 2 where col+row is even.
        int idx = row == last ? 2 : edge ? 4 : 3;
        if (row == last - 1 && ((col + row) & 1) == 0) idx = 2;
        // Veins on the hand are column 0 in every row, row 4 columns 3 to 8, and row 2 column 7;
        // on the arm they are row 3 columns 1 and 2 and row 4 columns 6 and 7. Vein texels are
        // capped at tone 1.
        boolean vein = hand ? (col == 0 || (row == 4 && col >= 3 && col <= 8)
                || (row == 2 && col == 7))
                : (row == 3 && col >= 1 && col <= 2) || (row == 4 && col >= 6 && col <= 7);
        if (vein) idx = Math.min(idx, 1);
        // Arrow cases do not fall through; a case that does not return reaches the shared return
        // at the end with the base tone.
        switch (c.special) {
            case EMBER -> {
                if (vein || edge) {
                    t.glow = c.glow;
                    t.glowA = vein ? 0.8f : 0.45f;
                    // An ember vein turns to the brightest tone with a strong glow, so it reads as
                    // lit from within; an ember edge keeps its tone and glows more faintly.
                    return vein ? c.membrane.tone(4) : c.membrane.tone(idx);
                }
            }
            case ICE -> {
                if (edge) {
                    t.glow = c.glow;
                    t.glowA = 0.3f;
                }
            }
            case STARS -> {
                // étoiles éparses hors des veines
                int h = SkinNoise.hash(col + (hand ? 11 : 0), row, 0x57a2);
                if (!vein && h % 6 == 0) {
                    t.glow = c.glow;
                    t.glowA = 0.95f;
                    return c.glow;
                }
            }
            default -> { }
        }
        return c.membrane.tone(idx);
    }

    /** Efface les texels hors du motif vu de dessus (rangées en z, colonnes en x). */
    private static void keepXZ(Texel t, String... rows) {
        // The pattern is read in cube-local units: column from lx - cb.x and row from lz - cb.z,
        // nudged by 0.001 against float error and clamped to the cube size. For the spade (x -2, z
        // -4), a texel at lx -1.5 and lz -3.5 maps to row 0 column 0, '_', so it is cleared. Only
        // alpha changes; the caller still picks the colour.
        Cube cb = t.cube;
        int w = Math.max(1, Math.round(cb.w));
        int d = Math.max(1, Math.round(cb.d));
        int col = clampI((int) Math.floor(t.lx - cb.x + 0.001f), 0, w - 1);
        int row = clampI((int) Math.floor(t.lz - cb.z + 0.001f), 0, d - 1);
        if (row >= rows.length || col >= rows[row].length() || rows[row].charAt(col) != '#')
            t.alpha = 0;
    }

    private static int clampI(int v, int lo, int hi) {
        // Clamps v to the range lo..hi; callers always pass lo no greater than hi.
        return v < lo ? lo : Math.min(v, hi);
    }

    /** La corne ; le givre la fait luire, plus fort sur les pointes. */
    private static int hornC(PixelPainter x, Coat c, Texel t, int shift) {
        // ICE coats give every horn texel a glow, 0.3 at shift 0 and 0.55 when shift is positive.
        // Horn tips and the thumb pass shift 1, so they shine most.
        if (c.special == ICE) {
            t.glow = c.glow;
            t.glowA = shift > 0 ? 0.55f : 0.3f;
        }
        return x.c(c.horn, t, shift);
    }

    @Override
    public boolean alwaysGlow() {
        return true;
    }

    @Override
    public int fireflyColor(String companionId) {
        Coat c = companionId == null ? null : COATS.get(companionId);
        return c == null ? 0 : c.fireflies;
    }

    // ===== animation =====

    private final float[] lids = new float[2];
    // état des ailes, recalculé à chaque image
    private float wOpen, wRaise, wHand, wBeat, wTuck;

    /**
     * lids is a two-entry buffer filled by expression() (blink, then squint) and reused every
     * frame. The wing fields wOpen, wRaise, wHand, wBeat and wTuck are rebuilt from scratch on
     * each call and read only by poseWings.
     */
    @Override
    public void animate(Pose p, AnimState a) {
        float t = a.time;
        boolean d = a.detail;
        // Without detail the action id is 0, so every check on cur below is skipped and actions()
        // never runs.
        int cur = d ? a.current() : 0;
        float fly = Rigs.clamp(a.fly, 0, 1);
        float ground = 1f - fly; // part au sol
        // Action 27 reaches full sleep at a third of its weight; for example play(27) 0.2 gives
        // 0.6. Multiplying by ground removes sleep in flight.
        float sleep = Math.max(Rigs.ease(a.sleep), d ? Math.min(1f, a.play(27) * 3.0f) : 0);
        sleep *= ground; // seulement au sol
        float scratch = d ? a.play(1) : 0;
        float paw = d ? a.play(14) : 0;
        float sing = d ? a.play(18) : 0;
        // Scratching, pawing and singing all count as sitting. For example sit 1 with sleep 0.5 on
        // the ground gives 1 * 0.5 * 1 = 0.5.
        float sit = Math.max(Math.max(Rigs.ease(a.sit), scratch), Math.max(paw, sing));
        sit *= (1f - sleep) * ground;
        // stand is what remains after sit and sleep. With sit 0.5 and sleep 0.5 it is 0, so
        // walking, the head tilt and most actions fade out.
        float stand = Rigs.clamp(1f - sit - sleep, 0, 1) * ground;
        float awake = 1f - sleep;
        // Walking weight shrinks with stand, so a sitting or sleeping dragon does not swing its
        // legs even if walkSpeed is set.
        float wk = a.walkSpeed * stand;
        float move = Rigs.clamp(wk, 0, 1.6f);
        // Gallop ramps from walkSpeed 1.2 to 1.7; for example 1.45 gives 0.5.
        float gallop = Rigs.clamp((a.walkSpeed - 1.2f) / 0.5f, 0, 1) * stand;
        float happy = a.happy * awake;
        // The four spring values feed the neck and tail sway, the tail bob and the action 8 surge
        // slot. They are read as given, with no clamping.
        float sw = a.spring[0];
        float swayTip = a.spring[1];
        float bob = a.spring[2];
        float surge = a.spring[3];

        // ===== réinitialisation =====
        wOpen = fly; // ailes : ouvertes en vol
        wRaise = 0;
        wHand = 0;
        wBeat = 0;
        wTuck = 0;

        // ===== marche =====
        float ang = a.walkPhase;
        // At slew 0 the legs trot in diagonal pairs: FL and BR at ang, FR and BL half a cycle
        // later. At slew 1 the front pair moves nearly together (FR 0.3 behind FL), and so does
        // the back pair, half a cycle later, for a bounding gait.
        float slew = Rigs.clamp((wk - 1.2f) / 0.5f, 0, 1);
        float wFL = ang;
        float wFR = Rigs.lerp(ang + (float) Math.PI, ang + 0.3f, slew);
        float wBL = Rigs.lerp(ang + (float) Math.PI, ang + (float) Math.PI, slew);
        float wBR = Rigs.lerp(ang, ang + (float) Math.PI + 0.3f, slew);
        // Front legs swing a little wider (0.55) than back legs (0.50).
        legStep(p, legFL, lowFL, footFL, wFL, move, 0.55f);
        legStep(p, legFR, lowFR, footFR, wFR, move, 0.55f);
        legStep(p, legBL, lowBL, footBL, wBL, move, 0.50f);
        legStep(p, legBR, lowBR, footBR, wBR, move, 0.50f);
        // A gallop lowers the body by up to 0.4, on top of the stride bob.
        p.move(body, 0, Rigs.strideBob(ang, wk, 0.4f) - gallop * 0.4f, 0);
        // Rising pitches the body nose-up and falling nose-down, limited to ±0.3 and only while
        // standing.
        p.rotX(body, Rigs.sin(ang * 2) * 0.05f * gallop + Rigs.clamp(-a.vy * 1.2f, -0.3f, 0.3f) * stand);
        p.rotZ(body, Rigs.sin(ang) * 0.035f * Rigs.clamp(wk, 0, 1) - Rigs.clamp(a.turn * 2f, -0.2f, 0.2f) * stand);
        // saut : pattes ramenées sous le ventre
        if (!a.onGround && ground > 0.5f) {
            // While airborne on the ground rig, the faster the vertical speed the more the legs
            // tuck; |vy| of 0.25 or more gives a full tuck.
            float tuck = Rigs.clamp(Math.abs(a.vy) * 4f, 0, 1) * stand;
            p.rotX(legFL, -0.6f * tuck).rotX(legFR, -0.6f * tuck)
                    .rotX(legBL, 0.6f * tuck).rotX(legBR, 0.6f * tuck);
        }
        // atterrissage : le corps s'aplatit
        if (a.landing > 0) {
            // At landing 1 the body is 6% shorter and 3% wider on x and z.
            float l = a.landing;
            p.scale(body, 1f + 0.03f * l, 1f - 0.06f * l, 1f + 0.03f * l);
        }

        // ===== vol =====
        float sp = Rigs.clamp(a.walkSpeed, 0, 2) * fly;
        // Without detail the flap weight equals fly, so the wings always beat fully in flight and
        // glide stays at 0.
        float fly2 = d ? RigsFantastique.flapWeight(t, a.seed, a.walkSpeed) * fly : fly;
        float beat = Rigs.sin(t * BEAT);
        float beatH = Rigs.sin(t * BEAT - 0.9f);
        if (fly > 0.001f) {
            // plané quand les battements faiblissent
            float glide = 1f - fly2 / Math.max(0.001f, fly);
            // glide is the share of flight spent not flapping. For example fly 1 with fly2 0.25
            // gives glide 0.75, which mostly replaces the flap bob with a slow drift.
            p.move(body, 0, -beat * 0.6f * fly2
                    + Rigs.sin(t * 0.09f) * 0.5f * glide * fly, 0);
            p.rotX(body, (0.12f + sp * 0.12f) * fly - Rigs.clamp(a.vy * 1.5f, -0.3f, 0.3f) * fly);
            p.rotZ(body, -Rigs.clamp(a.turn * 3f, -0.4f, 0.4f) * fly);
            // pattes repliées sous le ventre
            p.rotX(legFL, -0.9f * fly).rotX(lowFL, 0.9f * fly).rotX(footFL, 0.5f * fly);
            p.rotX(legFR, -0.9f * fly).rotX(lowFR, 0.9f * fly).rotX(footFR, 0.5f * fly);
            p.rotX(legBL, 1.0f * fly).rotX(lowBL, 0.4f * fly).rotX(footBL, 0.7f * fly);
            p.rotX(legBR, 1.0f * fly).rotX(lowBR, 0.4f * fly).rotX(footBR, 0.7f * fly);
            // au vol : cou et tête se tendent devant
            p.rotX(neck[0], 0.35f * fly).rotX(neck[1], -0.1f * fly).rotX(head, -0.3f * fly);
            // Flight sets the beat weight directly; the idle and action layers that run later can
            // only raise it through Math.max.
            wBeat = fly2;
        }

        // ===== le corps au repos =====
        // la cage respire, plus ample en dormant
        float breath = Rigs.sin(t * 0.10f) * 0.016f * awake
                + Rigs.sin(t * 0.055f) * 0.03f * sleep;
        // Scaling chest, not body, lets only the torso and dorsal crest breathe. The y axis grows
        // most, x at 0.6 and z at 0.3 of the amount.
        p.scale(chest, 1 + breath * 0.6f, 1 + breath, 1 + breath * 0.3f);

        // le regard se répartit le long du cou
        float hy = Rigs.clamp(a.headYaw, -1.2f, 1.2f) * awake;
        // Yaw is shared along the chain: 0.15 + 0.2 + 0.2 + 0.4, so the head turns 0.95 of headYaw
        // overall. Pitch is shared as 0.2 + 0.25 + 0.5.
        float hp = Rigs.clamp(a.headPitch, -0.7f, 0.8f) * awake;
        p.rotY(neck[1], hy * 0.15f).rotY(neck[2], hy * 0.2f).rotY(neck[3], hy * 0.2f)
                .rotY(head, hy * 0.4f);
        p.rotX(neck[2], hp * 0.2f).rotX(neck[3], hp * 0.25f).rotX(head, hp * 0.5f);
        p.rotZ(head, (d ? Rigs.curiousTilt(t, a.seed) : 0) * stand);
        p.rotZ(neck[1], -sw * 0.12f).rotZ(neck[2], -sw * 0.08f);
        float idleN = (Rigs.sin(t * 0.045f + 1.3f) * 0.035f + Rigs.sin(t * 0.071f) * 0.02f) * awake;
        // The head counter-rotates by 1.4 times the idle neck sway instead of following the neck.
        p.rotX(neck[1], idleN).rotX(neck[2], idleN * 0.6f).rotX(head, -idleN * 1.4f);
        p.rotX(neck[0], 0.12f * gallop).rotX(head, -0.1f * gallop);

        // queue : ondulation lente au repos, plus vive à la joie
        float wag = d ? Math.max(a.play(6), a.play(12)) : 0;
        // Idle sway drops to a quarter in sleep; both idle and wag amplitudes lose up to 60% at
        // full gallop.
        float idleTail = 0.07f * Rigs.lerp(1f, 0.25f, sleep) * (1f - gallop * 0.6f);
        float wagAmp = 0.12f * Rigs.clamp(happy * 0.6f + wag, 0, 1) * (1f - sleep) * (1f - gallop * 0.6f);
        // The amplitude factor grows from 1 to 2 toward the tip, and each segment lags 0.6 in
        // phase, so the sway travels down the tail as a wave. The first two segments follow spring
        // 0 and the rest spring 1.
        for (int i = 0; i < tail.length; i++) {
            float k = 1f + i * 0.25f;
            float amt = Rigs.sin(t * 0.08f - i * 0.6f) * idleTail
                    + Rigs.sin(t * 0.34f - i * 0.6f) * wagAmp;
            p.rotY(tail[i], amt * k - (i < 2 ? sw * 0.35f : swayTip * 0.3f));
            p.rotX(tail[i], bob * 0.10f * k + beat * 0.04f * fly2 * k);
        }
        // queue levée à la joie et à la course, abaissée en vol
        p.rotX(tail[0], rad(14) * happy * stand + 0.25f * gallop - 0.3f * fly);
        for (int i = 1; i < tail.length; i++) {
            // Removes 80% of each segment's rest tilt from define in flight, so the tail trails
            // nearly straight.
            p.rotX(tail[i], -tail[i].restX() * fly * 0.8f); // queue droite au vol
        }

        // de temps à autre, les ailes s'entrouvrent
        if (ground > 0.001f && d) {
            // Idle wing shrugs happen only with detail, on the ground, awake and standing.
            // Happiness spreads the wings and lets them beat softly.
            float sh = Rigs.pulse(t, a.seed, 83, 230, 12) * awake * stand;
            wOpen += 0.12f * sh;
            if (happy > 0.01f) { // joie : ailes étalées, elles battent doucement
                wOpen += 0.22f * happy * stand;
                wRaise += 0.25f * happy * stand;
                wBeat = Math.max(wBeat, 0.25f * happy * stand);
            }
        }

        // gueule : ouverte quand heureux, haletante en course
        float jawOpen = happy * (0.12f + 0.06f * Rigs.sin(t * 0.9f)) + gallop * 0.1f;
        // Happiness lifts the head a little through neck[2] and head, in addition to opening the
        // jaw.
        p.rotX(neck[2], rad(-6) * happy).rotX(head, rad(-4) * happy);

        // ===== assis =====
        if (sit > 0.001f) sitLayer(p, sit);

        // ===== dort =====
        if (sleep > 0.001f) sleepLayer(p, sleep);

        // ===== actions =====
        float flame = -1;
        // actions() receives the jaw amount built so far and returns it with its own additions.
        // flame stays -1 outside action 26, which puffsLayer reads as no jet.
        if (d) {
            jawOpen = actions(p, a, cur, stand, jawOpen, scratch, paw, sing);
            // The divisor is 0.90 - 0.41, so jet progress is 0 at actionT 0.41 and 1 at 0.90.
            // Since puffsLayer accepts up to 1.15, the jet runs until about actionT 0.97.
            if (cur == 26) flame = (a.actionT - SIG_BLAST) / 0.48999998f;
        }

        // Every jaw contribution is summed first and clamped here once, so the mouth never opens
        // past 0.85.
        p.rotX(jaw, Rigs.clamp(jawOpen, 0, 0.85f));

        // ===== ailes : ouvertes au vol, repliées au dos au sol =====
        poseWings(p, t, beat, beatH);

        // ===== souffle : le jet, les bouffées, les rêves =====
        puffsLayer(p, a, flame, awake);

        // ===== expression =====
        expression(a, lids);
        // Some actions close the eyes outright (1, 8, 12, 16, 25, 27), singing half-closes them,
        // the breath keeps them at least 0.35 closed with no squint, and action 24 holds them wide
        // open with a centred gaze.
        float blink = lids[0];
        float squint = lids[1];
        if (cur == 12 || cur == 25 || cur == 27 || cur == 8 || cur == 1 || cur == 16) blink = 1;
        if (cur == 18) blink = Math.max(blink, 0.6f);
        if (cur == 26) {
            blink = Math.max(blink, 0.35f);
            squint = 0;
        }
        if (cur == 24) {
            squint = 0;
            blink = 0; // yeux bien ouverts
        }
        int g = cur == 24 ? 0 : gaze(a);
        poseEye(p, eyeR, blink, squint, g);
        poseEye(p, eyeL, blink, squint, g);
        // The gear is posed last, after the sit weight and the gallop and flight lift are known.
        poseGear(p, a, sit, 0.12f * gallop + 0.35f * fly);
    }

    // ===== ailes, souffle, postures =====

    /** Pose des ailes : repliées au dos quand fermées, battement du bras et de
     *  la main (la main en retard) une fois ouvertes ; les doigts n'apparaissent
     *  qu'aux ailes nettement ouvertes. */
    private void poseWings(Pose p, float t, float beat, float beatH) {
        // When open is 0, only the fold angles act: arm roll FOLD_Z and arm yaw FOLD_Y + wTuck.
        // When open is 1 and f is 0, the wing glides: arm roll (0.55 + wRaise) * 0.6, which is
        // 0.33 with no raise.
        float open = Rigs.clamp(wOpen, 0, 1);
        float k = 1f - open;
        float f = Rigs.clamp(wBeat, 0, 1);
        float glide = open * (1f - f); // ailes hautes et tendues à plat
        float sk = Rigs.sin(t * 0.07f) * 0.05f * glide;
        // The arm flap is offset by 0.30 so the beat centres above level, and the hand uses beatH,
        // which runs behind, so the hand trails the arm.
        float arm = (beat * 0.85f + 0.30f) * f + (0.55f + wRaise) * glide * 0.6f
                + wRaise * open * f * 0.3f;
        float hand = beatH * 0.6f * f - 0.18f * glide + wHand;
        float zA = arm * open + FOLD_Z * k;
        float yA = (FOLD_Y + wTuck) * k - beat * 0.1f * f * open;
        float zB = hand * open;
        float yB = HAND_FOLD * k;
        // Left and right take opposite signs so they move as a mirror pair, except the glide sway
        // sk, which is added with the same sign to both.
        p.rotZ(wingL, zA + sk).rotZ(wingR, -zA + sk);
        p.rotY(wingL, yA).rotY(wingR, -yA);
        p.rotX(wingL, -0.05f * open).rotX(wingR, -0.05f * open);
        p.rotZ(handL, zB).rotZ(handR, -zB);
        p.rotY(handL, yB).rotY(handR, -yB);
        // The fingers are hidden while the wing is folded or barely open.
        boolean fingers = open > 0.35f;
        p.show(fingerAL, fingers).show(fingerAR, fingers)
                .show(fingerBL, fingers).show(fingerBR, fingers);
    }

    /** Le souffle : le jet de feu pendant l'action, sinon une bouffée de temps
     *  à autre quand il est éveillé, ou des volutes en dormant. */
    private void puffsLayer(Pose p, AnimState a, float flame, float awake) {
        // Nothing in this method runs without detail, and the jet takes priority over idle and
        // sleep breath.
        if (!a.detail) return;
        if (flame >= 0 && flame <= 1.15f) {
            flameJet(p, a.time, flame);
            // fumée à la fin du jet
            if (flame > 0.85f) {
                RigsFantastique.puffs(p, puffs, (flame - 0.85f) / 0.30f, 0.15f, 0.6f,
                        0, 3, 3, 0.7f);
            }
            // Returning here keeps the idle and sleep puffs from acting on the puffs during the
            // jet.
            return;
        }
        // An idle puff only happens while clearly awake; u is -1 outside an event.
        float u = awake > 0.5f ? RigsFantastique.event(a.time, a.seed, 141, 320, 46) : -1;
        if (u >= 0) { // souffle doux : fumée montant de la gueule
            // The jaw opens and the head lifts with the envelope's strength, so the mouth opens
            // for each puff.
            float blow = RigsFantastique.envelope((u - 0.2f) / 0.8f, 0.10f, 0.35f);
            p.rotX(jaw, 0.35f * blow);
            p.rotX(head, -0.12f * blow);
            RigsFantastique.puffs(p, puffs, (u - 0.25f) / 0.75f, 0.12f, 0.6f,
                    0, 2.5f, 5, 0.8f);
            return;
        }
        if (a.sleep > 0.5f) { // volutes dans le sommeil
            // Sleeping wisps run on their own slower event and use only the first quarter of the
            // puff progress.
            float z = RigsFantastique.event(a.time, a.seed, 151, 90, 40);
            RigsFantastique.puffs(p, puffs, z < 0 ? -1 : z * 0.25f, 0, 0.25f, 0.5f,
                    2.5f, 1.5f, 0.6f);
        }
    }

    /** Le jet de feu : chaque flamme apparaît avec un léger retard, vacille
     *  et s'éteint à la fin. */
    private void flameJet(Pose p, float t, float f) {
        for (int i = 0; i < flames.length; i++) {
            // Flame i fades in over 0.08 starting at 0.06*i and fades out over 0.08 ending at 0.90
            // + 0.05*i. For example flame 3 is full from 0.26 to 0.97 and gone at 1.05, so later
            // flames appear and vanish later.
            float in = Rigs.clamp((f - i * 0.06f) / 0.08f, 0, 1);
            float out = Rigs.clamp((0.90f + i * 0.05f - f) / 0.08f, 0, 1);
            float k = Math.min(in, out);
            // Near-invisible flames are skipped, so they are not shown or moved this frame.
            if (k <= 0.01f) continue;
            float flick = 0.86f + 0.14f * Rigs.sin(t * FLICK_A + i * 2.3f)
                    + 0.06f * Rigs.sin(t * FLICK_B + i * 1.1f);
            p.show(flames[i], true);
            // The scale never drops below 0.1, so a shown flame stays visible.
            p.scale(flames[i], Math.max(0.1f, k * flick));
            // The wobble grows with the flame index, and each flame drifts up by 0.3*i. While
            // fading in, flame i starts up to 2*i back toward the snout and slides out to its
            // place.
            p.move(flames[i],
                    Rigs.sin(t * FLICK_B + i * 1.7f) * 0.25f * i,
                    Rigs.sin(t * FLICK_A * 0.7f + i * 2.9f) * 0.35f * i + 0.3f * i,
                    (1f - in) * -2f * i);
            p.rotZ(flames[i], Rigs.sin(t * FLICK_B + i) * 0.35f)
                    .rotX(flames[i], Rigs.sin(t * FLICK_A * 0.6f + i * 0.8f) * 0.25f);
        }
    }

    private static void legStep(Pose p, Part up, Part low, Part ft,
                                float phase, float amt, float swingK) {
        // With no walk weight the leg keeps whatever pose the other layers give it.
        if (amt <= 0.001f) return;
        // Lift is nonzero only on the half of the cycle where cos is negative. For example at
        // phase π the swing is 0 and the full lift bends the knee by 0.8*amt and the foot by
        // -0.45*amt.
        float sw = Rigs.sin(phase) * swingK * amt;
        float lift = Math.max(0, -Rigs.cos(phase)) * amt;
        p.rotX(up, sw);
        p.rotX(low, 0.8f * lift);
        p.rotX(ft, -sw * 0.8f - 0.45f * lift);
    }

    private void sitLayer(Pose p, float w) {
        // The body pitches back by 26 and drops by 1.4, while the back legs fold under it; all
        // amounts scale by the sit weight w.
        p.rotX(body, rad(-26) * w).move(body, 0, -1.4f * w, -1.0f * w);
        p.rotX(neck[0], rad(14) * w).rotX(neck[2], rad(8) * w).rotX(head, rad(6) * w);
        p.rotX(legFR, rad(26) * w).rotX(legFL, rad(26) * w); // antérieures avancées
        p.rotX(legBR, rad(-56) * w).rotX(legBL, rad(-56) * w)
                .rotX(lowBR, rad(72) * w).rotX(lowBL, rad(72) * w); // postérieures repliées
        p.rotX(footBR, rad(10) * w).rotX(footBL, rad(10) * w);
        // queue ramenée sur le côté
        p.rotX(tail[0], rad(10) * w);
        // Removing each segment's rest tilt and adding yaw lays the tail out sideways along the
        // ground.
        for (int i = 1; i < tail.length; i++) {
            p.rotY(tail[i], rad(22) * w).rotX(tail[i], -tail[i].restX() * w);
        }
    }

    private void sleepLayer(Pose p, float w) {
        // couché, cou enroulé, queue autour du corps
        p.move(body, 0, -3.6f * w, 0);
        p.rotX(legFR, rad(-80) * w).rotX(legFL, rad(-80) * w)
                .rotX(lowFR, rad(60) * w).rotX(lowFL, rad(60) * w);
        p.rotX(legBR, rad(-60) * w).rotX(legBL, rad(-60) * w)
                .rotX(lowBR, rad(110) * w).rotX(lowBL, rad(110) * w);
        p.rotX(neck[0], rad(18) * w).rotY(neck[0], rad(-24) * w);
        p.rotX(neck[1], rad(22) * w).rotY(neck[1], rad(-26) * w);
        p.rotX(neck[2], rad(16) * w).rotY(neck[2], rad(-24) * w);
        p.rotX(neck[3], rad(6) * w).rotX(head, rad(-8) * w).rotZ(head, rad(14) * w);
        p.rotX(tail[0], rad(10) * w).rotY(tail[0], rad(26) * w);
        for (int i = 1; i < tail.length; i++) p.rotY(tail[i], rad(30) * w)
                .rotX(tail[i], -tail[i].restX() * w);
        // Raises the fold yaw poseWings uses, pressing the folded wings tighter against the body.
        wTuck += 0.35f * w; // ailes serrées contre le corps
    }

    // ===== actions =====

    private float actions(Pose p, AnimState a, int cur, float w, float jaw,
                          float scratch, float paw, float sing) {
        // Most cases scale by play(cur) * w, where w is stand, so they fade out while sitting,
        // sleeping or flying. Cases 1, 14 and 18 use the sit-layer weights instead, 2 uses the
        // larger of stand and fly, 25 ignores stand, and 17 uses stand alone.
        float t = a.time;
        switch (cur) {
            case 1 -> { // se gratte : une patte arrière contre le flanc
                p.rotX(legBR, (-0.9f + Rigs.sin(t * 2.4f) * 0.45f) * scratch).rotX(lowBR, -0.4f * scratch);
                p.rotZ(head, 0.35f * scratch).rotY(neck[2], -0.35f * scratch);
            }
            case 2 -> { // secoue la tête, aussi en vol
                // ph makes one full head shake per run of the action.
                float ph = 2 * (float) Math.PI * a.actionT;
                float poke = a.play(cur) * Math.max(w, a.fly);
                p.rotY(neck[1], Rigs.sin(ph) * 0.3f * poke)
                        .rotY(head, Rigs.sin(ph) * 0.55f * poke).rotX(head, -0.12f * poke);
            }
            case 3 -> {
                float k = a.play(cur) * w;
                p.rotX(neck[0], 0.4f * k).rotX(neck[1], 0.3f * k)
                        .rotX(head, (0.25f + Rigs.sin(t * 1.7f) * 0.06f) * k);
                jaw += Math.max(0, Rigs.sin(t * 1.7f)) * 0.05f * k;
            }
            // Actions 6 and 12 share the weight computation: 12 tilts the head and half-opens the
            // wings, while 6 bounces the body and opens the jaw.
            case 6, 12 -> {
                float k = a.play(cur) * w;
                if (cur == 12) {
                    p.rotZ(head, Rigs.sin(t * 0.45f) * 0.25f * k).rotX(neck[1], -0.15f * k)
                            .rotX(head, 0.15f * k);
                    wOpen += 0.25f * k;
                    wBeat = Math.max(wBeat, 0.12f * k);
                } else {
                    p.move(body, 0, Math.abs(Rigs.sin(t * 0.3f)) * 0.25f * k, 0);
                    jaw += 0.25f * k;
                }
            }
            case 7 -> { // se dresse, ailes ouvertes
                float k = a.play(cur) * w;
                p.rotX(body, 0.25f * k).move(body, 0, -1.0f * k, 0);
                p.rotX(legFL, -0.8f * k).rotX(legFR, -0.8f * k)
                        .rotX(footFL, 0.6f * k).rotX(footFR, 0.6f * k);
                p.rotX(neck[0], -0.25f * k).rotX(head, -0.2f * k);
                wOpen += 1.0f * k;
                wRaise += 0.6f * k;
                jaw += 0.45f * k;
            }
            case 8 -> { // tête tournée sous l'aile
                float k = a.play(cur) * w;
                p.rotY(neck[1], 0.5f * k).rotY(neck[2], 0.5f * k).rotY(head, 0.4f * k);
                p.rotX(head, (0.45f + Rigs.sin(t * 1.3f) * 0.12f) * k).rotX(neck[2], 0.3f * k);
                // Only the left wing is moved, on top of the pose poseWings later adds.
                p.rotZ(wingL, -0.3f * k).rotY(wingL, -0.5f * k);
            }
            case 10, 22 -> { // plaqué en avant, queue qui balaie
                float k = a.play(cur) * w;
                p.rotX(body, 0.3f * k).move(body, 0, -1.2f * k, 0);
                p.rotX(legFL, -0.9f * k).rotX(legFR, -0.9f * k)
                        .rotX(footFL, 0.6f * k).rotX(footFR, 0.6f * k);
                p.rotX(legBL, -0.3f * k).rotX(legBR, -0.3f * k);
                p.rotX(neck[0], 0.25f * k).rotX(head, -0.2f * k);
                p.rotX(tail[0], 0.5f * k);
                for (int i = 0; i < tail.length; i++) p.rotY(tail[i], Rigs.sin(t * 0.7f - i * 0.6f) * 0.25f * k);
                wOpen += 0.35f * k;
            }
            case 11 -> { // s'ébroue
                float k = a.play(cur) * w;
                float sh = Rigs.sin(t * 2.6f) * k;
                p.rotZ(body, sh * 0.25f).rotZ(head, -sh * 0.35f).rotZ(neck[1], -sh * 0.2f);
                for (int i = 0; i < tail.length; i++) p.rotY(tail[i], sh * 0.25f);
                wOpen += 0.3f * k;
                wBeat = Math.max(wBeat, 0.4f * k);
            }
            case 13 -> { // tête basse, gueule qui s'ouvre par à-coups
                float k = a.play(cur) * w;
                p.rotX(neck[0], 0.45f * k).rotX(neck[1], 0.4f * k).rotX(neck[2], 0.3f * k).rotX(head, 0.25f * k);
                jaw += Math.max(0, Rigs.sin(t * 1.2f)) * 0.4f * k;
            }
            case 14 -> { // une patte avant levée
                p.rotX(legFR, -1.2f * paw).rotX(lowFR, 0.6f * paw).rotX(footFR, -0.3f * paw);
                p.rotZ(head, -0.25f * paw);
                jaw += 0.12f * paw;
            }
            case 15 -> { // roule sur le dos
                float k = a.play(cur) * w;
                // The eased progress gives one full 2π roll over the action.
                float sp = Rigs.ease(a.actionT);
                p.move(body, 0, -3.6f * k, 0);
                p.rotX(legFL, -1.2f * k).rotX(legFR, -1.2f * k).rotX(legBL, 0.9f * k).rotX(legBR, 0.9f * k);
                p.rotZ(body, sp * 2 * (float) Math.PI);
            }
            case 16 -> { // couché sur le flanc
                float k = a.play(cur) * w;
                // wu reaches 1 once the weight is 0.4, so the lying pose settles early in the
                // action.
                float wu = Math.min(1, k * 2.5f);
                p.move(body, 0, -3.4f * wu, 0).rotZ(body, 1.45f * wu);
                p.rotZ(legFL, -0.3f * wu).rotZ(legFR, 0.3f * wu)
                        .rotZ(legBL, -0.3f * wu).rotZ(legBR, 0.3f * wu);
                p.rotX(neck[0], 0.3f * wu).rotX(neck[1], 0.3f * wu);
                wOpen += 0.35f * wu;
                jaw += 0.3f * wu;
            }
            case 17 -> { // saut périlleux, ailes ouvertes
                // The jump arc peaks at 8 halfway through, with one full backward flip eased over
                // the action.
                float j = Rigs.sin((float) Math.PI * a.actionT) * 8;
                p.move(p.model.root(), 0, j * w, 0);
                p.rotX(body, -2 * (float) Math.PI * Rigs.ease(a.actionT) * w);
                p.rotX(legFL, -0.7f * w).rotX(legFR, -0.7f * w).rotX(legBL, 0.7f * w).rotX(legBR, 0.7f * w);
                wOpen += 0.6f * w;
            }
            case 18 -> { // chante : cou dressé, gueule en cadence
                p.rotX(neck[0], -0.25f * sing).rotX(neck[1], -0.25f * sing)
                        .rotX(neck[2], -0.2f * sing).rotX(head, -0.35f * sing);
                jaw += (0.55f + Rigs.sin(t * 0.3f) * 0.1f) * sing;
                wOpen += 0.5f * sing;
                wRaise += 0.3f * sing;
            }
            case 19 -> { // pattes avant qui brassent
                float k = a.play(cur) * w;
                p.rotX(body, 0.15f * k).rotX(neck[0], 0.35f * k).rotX(neck[1], 0.25f * k);
                p.rotX(legFL, (-0.5f + Rigs.sin(t * 1.6f) * 0.6f) * k)
                        .rotX(lowFL, Math.max(0, Rigs.sin(t * 1.6f)) * 0.8f * k);
                p.rotX(legFR, (-0.5f - Rigs.sin(t * 1.6f) * 0.6f) * k)
                        .rotX(lowFR, Math.max(0, -Rigs.sin(t * 1.6f)) * 0.8f * k);
                p.rotX(tail[0], 0.45f * k);
            }
            case 20 -> { // blotti au ras du sol, cou rentré
                float k = a.play(cur) * w;
                p.move(body, 0, -2.2f * k, 0).rotX(body, 0.08f * k);
                p.rotX(legFL, -0.5f * k).rotX(legFR, -0.5f * k).rotX(lowFL, 0.9f * k).rotX(lowFR, 0.9f * k);
                p.rotX(legBL, -0.5f * k).rotX(legBR, -0.5f * k).rotX(lowBL, 0.9f * k).rotX(lowBR, 0.9f * k);
                p.rotX(neck[0], 0.45f * k).rotX(neck[1], 0.45f * k).rotX(neck[2], 0.2f * k).rotX(head, -0.15f * k);
                p.rotY(neck[1], 0.25f * k).rotZ(head, 0.2f * k);
                wTuck += 0.5f * k;
                p.rotX(tail[0], -0.2f * k);
                for (int i = 0; i < tail.length; i++) p.rotY(tail[i], 0.32f * k);
            }
            case 21 -> { // bonds sur place, ailes battantes
                float k = a.play(cur) * w;
                // hop is |sin|, so each bounce lands at zero height instead of dipping below.
                float hop = Math.abs(Rigs.sin(t * 0.5f));
                p.move(p.model.root(), 0, hop * 4 * k, 0);
                p.rotX(legFL, -0.8f * hop * k).rotX(legFR, -0.6f * (1 - hop) * k);
                wOpen += k;
                wBeat = Math.max(wBeat, 0.8f * k);
                jaw += 0.3f * k;
            }
            case 23 -> { // se dandine
                float k = a.play(cur) * w;
                float side = Rigs.sin(t * 0.45f);
                p.rotZ(body, side * 0.20f * k).rotZ(head, -side * 0.30f * k)
                        .rotZ(neck[1], side * 0.15f * k);
                p.move(body, 0, Math.abs(side) * 1.4f * k, 0);
                p.rotX(legFL, Math.max(0, side) * -0.8f * k).rotX(legFR, Math.max(0, -side) * -0.8f * k);
                for (int i = 0; i < tail.length; i++) p.rotY(tail[i], side * 0.3f * k);
                wOpen += 0.4f * k; wRaise += 0.2f * k; jaw += 0.2f * k;
            }
            case 24 -> {
                float k = a.play(cur) * w;
                p.rotX(neck[0], -0.2f * k).rotX(neck[1], -0.15f * k).rotX(head, 0.1f * k);
                wOpen += 0.15f * k;
            }
            case 25 -> { // gueule grande ouverte
                float k = a.play(cur);
                p.rotX(neck[1], -0.25f * k).rotX(head, -0.3f * k);
                jaw += 0.85f * k;
                wOpen += 0.2f * k;
            }
            case 26 -> { // souffle de feu : se dresse, inspire, puis le jet
                float u = a.actionT;
                // rear eases in over actionT 0 to 0.25, holds, and eases out from 0.88 to 1. The
                // divisors are the window lengths, for example 0.37 - 0.24 = 0.13 for the inhale
                // rise and 0.41 - 0.37 for its fall.
                float rear = u < 0.25f
                        ? Rigs.ease(u / 0.25f)
                        : u > 0.88f
                        ? 1f - Rigs.ease((u - 0.88f) / 0.12f)
                        : 1f;
                float inhale = u < 0.24f ? 0
                        : u < SIG_INHALE
                        ? Rigs.ease((u - 0.24f) / 0.13000001f)
                        : u < SIG_BLAST
                        ? 1f - Rigs.ease((u - SIG_INHALE) / 0.03999999f)
                        : 0;
                // blast rises between 0.37 and 0.43 (width 0.06), holds until 0.88 and then eases
                // out, so the jaw and head push forward as the jet leaves.
                float blast = u < SIG_INHALE ? 0
                        : u < 0.43f
                        ? Rigs.ease((u - SIG_INHALE) / 0.060000002f)
                        : u < 0.88f
                        ? 1f
                        : 1f - Rigs.ease((u - 0.88f) / 0.12f);
                // The body pitches back by up to 0.55. RigsFantastique.rearLift gives the vertical
                // offset for that angle about the back leg, and the back legs rotate by the same
                // th.
                float th = 0.55f * rear * w;
                p.rotX(body, -th).move(body, 0, RigsFantastique.rearLift(legBL, th), 0);
                p.rotX(legBL, th).rotX(legBR, th).rotX(lowBL, 0.2f * rear * w).rotX(lowBR, 0.2f * rear * w);
                p.rotX(legFL, -0.5f * rear * w).rotX(legFR, -0.7f * rear * w)
                        .rotX(lowFL, 0.7f * rear * w).rotX(lowFR, 0.6f * rear * w);
                // la cage se gonfle à l'inspiration
                p.scale(chest, 1f + 0.125f * inhale * w, 1f + 0.17f * inhale * w,
                        1f + 0.04f * inhale * w);
                p.rotX(neck[0], (0.20f * rear - 0.12f * inhale + 0.25f * blast) * w)
                        .rotX(neck[1], (-0.12f * inhale + 0.20f * blast) * w);
                p.rotX(head, (-rad(15.0f) * inhale + 0.35f * blast) * w);
                p.rotX(tail[0], -0.25f * rear * w);
                // Rearing opens the wings fully and raises them. The inhale raises them a little
                // more, and wHand bends the hands.
                wOpen += rear * w;
                wRaise += (0.55f * rear + 0.20f * inhale) * w;
                wHand += 0.15f * rear * w;
                jaw += (0.04f * inhale + 0.75f * blast) * w;
            }
            case 28 -> { // tête basse, pas traînants
                // The weight reaches 1 at a third of play, and the front knees alternate with the
                // walk phase for dragging steps.
                float k = Math.min(1, a.play(cur) * 3.0f) * w;
                float step = Math.max(0, -Rigs.cos(a.walkPhase));
                p.move(body, 0, -1.4f * k, 0).rotX(neck[0], 0.35f * k).rotX(neck[1], 0.2f * k)
                        .rotX(head, -0.35f * k);
                p.rotX(lowFL, (0.4f + 0.5f * step) * k).rotX(lowFR, (0.4f + 0.5f * Math.max(0, Rigs.cos(a.walkPhase))) * k);
                p.rotX(legBL, -0.35f * k).rotX(legBR, -0.35f * k).rotX(lowBL, 0.6f * k).rotX(lowBR, 0.6f * k);
                p.rotX(tail[0], 0.2f * k);
            }
            default -> { }
        }
        // The spin is applied to the root outside the switch, so it adds to whatever the case
        // above posed.
        if (cur == 4) {
            p.rotY(p.model.root(), Rigs.ease(a.actionT) * 2 * (float) Math.PI); // tour sur place
        }
        // sauts : 5 sur place, 9 en avant
        float j = cur == 5 ? Rigs.jump(a, 6f)
                : cur == 9 ? Rigs.sin((float) Math.PI * a.actionT) * 5 : 0;
        // Action 5 takes its height from Rigs.jump and action 9 from a 5-high sine arc. Action 9
        // also moves forward by 4*actionT and pitches from +0.4 to -0.4 over the leap.
        if (j > 0) {
            p.move(p.model.root(), 0, j * w, cur == 9 ? a.actionT * 4 * w : 0);
            // The legs tuck fully once the jump is 3 high, and the same tuck half-opens and beats
            // the wings.
            float tuck = Rigs.clamp(j / 3f, 0, 1) * w;
            p.rotX(legFL, -0.7f * tuck).rotX(legFR, -0.7f * tuck)
                    .rotX(legBL, 0.7f * tuck).rotX(legBR, 0.7f * tuck);
            wOpen += 0.6f * tuck;
            wBeat = Math.max(wBeat, 0.5f * tuck);
            if (cur == 9) p.rotX(body, (0.4f - 0.8f * a.actionT) * w);
        }
        return jaw;
    }

    // ===== qualités =====

    @Override
    public float height() {
        // Fixed for every coat; the model does not change these sizes with the coat or pose.
        return 22;
    }

    @Override
    public float radius() {
        return 9;
    }
}

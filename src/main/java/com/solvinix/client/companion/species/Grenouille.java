/*
 * Builds a frog companion's part tree, paints its textures for one of several coats, and poses it
 * every frame. define() creates the parts and cubes and stores them in fields. paintCoat() fills
 * those cubes texel by texel, using the coat that coat() picks from the companion id or from the
 * look palette. animate() layers air, landing, walking, breathing, sit and sleep offsets on the
 * same parts. It then lets actions() shape the current action and adjust the vocal sac and jaw
 * through the shared actOut buffer, and finally poses the eyelids. Both paintCoat() and animate()
 * read fields that only define() sets.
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
 * Grenouille compagnon : quatre robes (verte, tomate, rainette, dendrobate),
 * sac vocal gonflable, langue escamotable et pattes arrière repliées.
 */
public final class Grenouille extends VanillaSpecies {
    /** Variante de robe : peau, marques sombres, ventre, flanc, doigts, iris et pupille, motifs. */
    public record Coat(Mat skin, Mat dark, Mat belly, Mat flank, Mat toe, int iris, int pupil,
                       boolean spots, boolean bars, boolean darts) {}

    /** Grenouille verte : dos tacheté. */
    public static final Coat VERTE = new Coat(
            Mat.hard("frogGreen", 0x2E5A1E, 0x447A2A, 0x5A9A36, 0x6CBA42, 0x8CD060), // peau
            Mat.hard("frogSpot", 0x1A3612, 0x24481A, 0x305E22, 0x3A7A28, 0x4C9034), // taches
            Mat.hard("frogBelly", 0x8A8E5A, 0xB4B884, 0xD2D8A0, 0xEEF4B8, 0xFAFFD6), // ventre
            Mat.hard("frogGreen", 0x2E5A1E, 0x447A2A, 0x5A9A36, 0x6CBA42, 0x8CD060),
            Mat.hard("frogToe", 0x4A7A2E, 0x62983C, 0x7EB24E, 0x96C862, 0xB0DA80), // doigts
            0xE8B030, 0x14101A, true, false, false);

    /** Grenouille tomate : robe rouge unie. */
    public static final Coat TOMATE = new Coat(
            Mat.hard("tomatoSkin", 0x6A1A0C, 0x9A2A14, 0xC8401E, 0xE85A32, 0xF8804C), // peau
            Mat.hard("tomatoDark", 0x4A1008, 0x6A180C, 0x8A2412, 0xA8321A, 0xC04424), // rouge sombre
            Mat.hard("tomatoBelly", 0xA8704A, 0xD0946A, 0xEEB080, 0xFFC288, 0xFFDCB0), // ventre
            Mat.hard("tomatoSkin", 0x6A1A0C, 0x9A2A14, 0xC8401E, 0xE85A32, 0xF8804C),
            Mat.hard("tomatoToe", 0x8A3A1E, 0xB8542C, 0xE0724A, 0xF2946A, 0xFFB890), // doigts
            0x6A4418, 0x14101A, false, false, false);

    /** Rainette : flancs rayés. */
    public static final Coat RAINETTE = new Coat(
            Mat.hard("treeFrog", 0x2A6420, 0x3E8A2E, 0x4EAA3C, 0x5CCC4C, 0x86E070), // peau
            Mat.hard("treeFrogDark", 0x1C4416, 0x2A5E20, 0x3A7A2C, 0x48963A, 0x5CB04C), // marques sombres
            Mat.hard("treeFrogBelly", 0xA8A07C, 0xD0C8A0, 0xE6DEB8, 0xF6EEC6, 0xFFFAE4), // ventre
            Mat.hard("treeFrogFlank", 0x142E6A, 0x1E46A0, 0x2E6ED6, 0x5A92EC, 0x8AB6F6), // flanc rayé
            Mat.hard("treeFrogToe", 0x8A3A0A, 0xC05A14, 0xE87A22, 0xF89A3A, 0xFFC070), // bouts de doigts
            0xE02424, 0x14101A, false, true, false);

    /** Dendrobate : robe bleue aux taches sombres. */
    public static final Coat DENDROBATE = new Coat(
            Mat.hard("dartBlue", 0x0E2A6A, 0x163E9A, 0x2258C8, 0x2E74E2, 0x5A9AF0), // peau bleue
            Mat.hard("dartSpot", 0x080A14, 0x0E1220, 0x161C30, 0x202840, 0x2E3854), // taches
            Mat.hard("dartBelly", 0x0E1A4A, 0x142662, 0x1C3C92, 0x2A52B0, 0x3C6AC8), // ventre
            Mat.hard("dartBlue", 0x0E2A6A, 0x163E9A, 0x2258C8, 0x2E74E2, 0x5A9AF0),
            Mat.hard("dartToe", 0x0E1A4A, 0x142662, 0x1C3C92, 0x2A52B0, 0x3C6AC8), // doigts
            0x2E3446, 0x08080C, false, false, true);

    /**
     * Maps each known companion id to its built-in coat. Map.of gives an immutable map whose
     * get(null) throws NullPointerException, which is why coat() screens out a null id first.
     */
    public static final Map<String, Coat> COATS = Map.of(
            "grenouille_verte", VERTE,
            "grenouille_tomate", TOMATE,
            "grenouille_rainette", RAINETTE,
            "grenouille_dendrobate", DENDROBATE);

    /**
     * Résout la robe d'une grenouille : la variante connue pour l'id ; sinon une
     * robe dérivée de la palette (au moins 4 couleurs) ; sinon {@link #VERTE}.
     */
    public static Coat coat(String id, int[] palette) {
        // A null id becomes a miss here instead of reaching COATS.get, which would throw on null.
        Coat c = id == null ? null : COATS.get(id);
        if (c != null) return c;
        // A derived coat reads palette indexes 0 to 3, so a null or shorter palette falls back to
        // VERTE and never indexes out of bounds.
        if (palette == null || palette.length < 4) return VERTE;
        // Palette {A, B, C, D} gives skin A, belly B, dark C and iris D, and toes mix A toward B
        // by 0.35. Skin is reused as flank. Derived coats have spots but neither bars nor darts,
        // so the flank material is never chosen for them.
        Mat skin = Mat.derived("skin", Mat.Kind.HARD, palette[0]);
        return new Coat(
                skin,
                Mat.derived("dark", Mat.Kind.HARD, palette[2]),
                Mat.derived("belly", Mat.Kind.HARD, palette[1]),
                skin,
                Mat.derived("toe", Mat.Kind.HARD, Col.mix(palette[0], palette[1], 0.35f)),
                palette[3], 0x14101A, true, false, false);
    }

    /**
     * Part fields are the pivots that animate() rotates, moves and scales. Cube fields are the
     * boxes that paintCoat() colours. All of them are assigned in define().
     */
    private Part body, chest, head, jaw, throat, tongue, ballR, ballL;
    private Part armR, armL, thighR, thighL, shinR, shinL, ankleR, ankleL, footR, footL;
    private Eye eyeR, eyeL;
    private Cube torso, hump, rump, bellyC, skull, snout, jawC, jawTip, sac, tongueC, tongueTip;
    private Cube bulge, arm, hand, thigh, shin, foot;

    // Repos de la jambe arrière, en degrés : cuisse, tibia, cheville.
    private static final float THIGH_REST = -20, SHIN_REST = -33.06f, ANKLE_REST = 53.06f;
    /**
     * Mouth-interior and tongue colours, the same for every coat.
     */
    private static final int TONGUE = 0xE06A82, MOUTH = 0x7A2A36;
    /**
     * Filled by expression() each frame with blink at index 0 and squint at index 1. Being a
     * field, the same array serves every frame.
     */
    private final float[] lids = new float[2];

    public Grenouille() { super("grenouille"); }

    @Override
    protected void define(CompanionModel m) {
        // All coordinates below are offsets relative to the parent part.
        Part root = m.root();
        // chest porte le souffle, body les membres et la tête
        body = root.child("body", 0, 5, -1);
        // chest sits at body's origin and carries only the trunk cubes. Scaling it for breathing
        // therefore swells the trunk, while the head and limbs hang from body and stay unscaled.
        chest = body.child("chest", 0, 0, 0);
        torso = chest.cube("torso", -3, -2, -5, 6, 3, 6);
        // Hidden faces are the ones pressed against a neighbour. The hump's bottom lies on the
        // torso top at y = 1 and its back meets the rump at z = -5. The rump's front meets the
        // torso back at z = -5, and the belly's top meets the torso bottom at y = -2.
        hump = chest.cube("hump", -2, 1, -5, 4, 1, 4).hide(Face.BOTTOM).hide(Face.BACK);
        rump = chest.cube("rump", -2, -1, -6, 4, 3, 1).hide(Face.FRONT);
        bellyC = chest.cube("belly", -2, -3, -4, 4, 1, 4).hide(Face.TOP);
        head = body.child("head", 0, -1, 1);
        // The skull spans z 0 to 4, and the snout continues from z 4 to 5 with its back face
        // hidden against the skull front.
        skull = head.cube("skull", -4, 0, 0, 8, 2, 4);
        snout = head.cube("snout", -3, 0, 4, 6, 2, 1).hide(Face.BACK);
        // The jaw pivots at the head origin, so rotX(jaw) hinges both jaw cubes about their rear
        // top edge.
        jaw = head.child("jaw", 0, 0, 0);
        jawC = jaw.cube("jaw", -4, -1, 0, 8, 1, 4);
        jawTip = jaw.cube("jawTip", -3, -1, 4, 6, 1, 1).hide(Face.BACK);
        // The throat sits under the jaw's middle, at z 2.5. The sac spans z -1.5 to 1.5 around it,
        // so scaling the throat inflates the sac about its own centre. The sac's top touches the
        // jaw bottom at y = -1, hence that face is hidden.
        throat = jaw.child("throat", 0, -1, 2.5f);
        sac = throat.cube("sac", -2, -1, -1.5f, 4, 1, 3).hide(Face.TOP);
        // The tongue starts hidden and only flick() shows it. Its cubes extend along +z from the
        // snout tip, so a z scale stretches it out of the mouth.
        tongue = head.child("tongue", 0, 0, 4.5f).hidden();
        tongueC = tongue.cube("tongue", -0.5f, -0.5f, 0, 1, 1, 4);
        tongueTip = tongue.cube("tongueTip", -1, -0.5f, 4, 2, 1, 1);
        // Yeux : globes sur le dessus de la tête, tournés vers l'extérieur ; le gauche en miroir.
        ballR = head.child("eyeBallR", -2.5f, 2, 1.5f).rot(0, -20, 0);
        bulge = ballR.cube("bulge", -1.5f, -0.5f, -1.5f, 3, 3, 3).hide(Face.BOTTOM);
        ballL = head.child("eyeBallL", 2.5f, 2, 1.5f).rot(0, 20, 0);
        ballL.mirror(bulge, -1.5f, -0.5f, -1.5f);
        // Paupières posées sur les globes
        eyeR = eye(ballR, "eyeR", -1.5f, 2.5f, 2, 2, 1.5f, -0.5f, 0.5f, -1, 0);
        eyeL = eye(ballL, "eyeL", -0.5f, 2.5f, 2, 2, 1.5f, -0.5f, 0.5f, 0, 1);
        // The arms sit at x = -3 and x = +3. The arm cube runs from y -2 to 1 with its top hidden,
        // and the hand below is the only part painted with toe colours.
        armR = body.child("armR", -3, -2, 2);
        arm = armR.cube("arm", -1, -2, -0.5f, 1, 3, 1).hide(Face.TOP);
        hand = armR.cube("hand", -1.5f, -3, -0.5f, 2, 1, 2);
        armL = body.child("armL", 3, -2, 2);
        armL.mirror(arm, 0, -2, -0.5f);
        armL.mirror(hand, -0.5f, -3, -0.5f);
        // Jambe arrière : cuisse, tibia et cheville repliés au repos.
        thighR = body.child("thighR", -3, -1.5f, -5).rot(THIGH_REST, 0, 0);
        thigh = thighR.cube("thigh", -2, -1, -1, 2, 2, 5);
        // The shin pivots at z 3.5, near the far end of the thigh (z -1 to 4). Its cube runs 4
        // units back along -z, and the ankle pivot at z -4 is exactly the shin's end.
        shinR = thighR.child("shinR", -1.5f, 0, 3.5f).rot(SHIN_REST, 0, 0);
        shin = shinR.cube("shin", -1, -0.5f, -4, 2, 1, 4);
        ankleR = shinR.child("ankleR", 0, 0, -4).rot(ANKLE_REST, 0, 0);
        // pied tourné vers l'extérieur
        footR = ankleR.child("footR", 0, 0, 0).rot(0, -25, 0);
        foot = footR.cube("foot", -1.5f, -1.5f, -1, 3, 1, 4);
        // The left leg repeats the right chain at x = +3, with the shin offset and foot yaw sign
        // flipped.
        thighL = body.child("thighL", 3, -1.5f, -5).rot(THIGH_REST, 0, 0);
        thighL.mirror(thigh, 0, -1, -1);
        // miroir de la jambe droite
        shinL = thighL.child("shinL", 1.5f, 0, 3.5f).rot(SHIN_REST, 0, 0);
        shinL.mirror(shin, -1, -0.5f, -4);
        ankleL = shinL.child("ankleL", 0, 0, -4).rot(ANKLE_REST, 0, 0);
        footL = ankleL.child("footL", 0, 0, 0).rot(0, 25, 0);
        footL.mirror(foot, -1.5f, -1.5f, -1);
        // accessoire de cou sous la mâchoire
        Part neck = jaw.child("neck", 0, -1, 0);
        gear(neck, 4, -1, 0, 4, 1, true);
        // écharpe nouée à la nuque
        Part nape = body.child("nape", 0, -1, -1);
        scarfStandoff = 1f;
        scarf(nape, 3, 0.5f, -1, 1);
    }

    @Override
    protected void paintCoat(Painter p, PixelPainter x, String companionId) {
        // The coat is resolved on every paint, so an id outside COATS together with a palette of
        // four or more colours gets a derived coat.
        Coat c = coat(companionId, p.look.palette());
        Mat skin = c.skin, belly = c.belly;
        // For the torso, the bottom face uses belly and the top uses backC. Faces for which side()
        // holds, except front and back, go through flankC. Front and back use plain skin.
        p.fill(torso, t -> t.face == Face.BOTTOM ? flat(x, belly, t, 0) :
                t.face == Face.TOP ? backC(x, c, t)
                        : t.side() && t.face != Face.FRONT && t.face != Face.BACK ? flankC(x, c, t) : flat(x, skin, t, 0));
        p.fill(hump, t -> backC(x, c, t));
        p.fill(rump, t -> t.face == Face.TOP ? backC(x, c, t) : flat(x, skin, t, 0));
        p.fill(bellyC, t -> flat(x, belly, t, 0));
        // On the side faces of the skull and snout, texel row j = 1 takes the dark material one
        // shade down. Every other non-top texel uses skin.
        p.fill(skull, t -> t.face == Face.TOP ? backC(x, c, t) :
                (t.side() && t.j == 1 ? flat(x, c.dark, t, -1) : flat(x, skin, t, 0)));
        p.fill(snout, t -> t.face == Face.TOP ? flat(x, skin, t, 0) :
                (t.side() && t.j == 1 ? flat(x, c.dark, t, -1) : flat(x, skin, t, 0)));
        // The row has six characters, one per unit of the 6-wide snout front. The two 'n' cells
        // take the dark material's tone(0).
        x.stamp(snout, Face.FRONT, 0, 0, new String[]{".n..n."},
                PixelPainter.pal('n', c.dark.tone(0))); // narines
        // The top face of each jaw cube is the inside of the mouth, painted MOUTH, and it shows
        // once the jaw rotates open. The underside is belly one shade down.
        for (Cube jc : new Cube[]{jawC, jawTip}) {
            p.fill(jc, t -> t.face == Face.TOP ? MOUTH : flat(x, belly, t, t.face == Face.BOTTOM ? -1 : 0));
        }
        p.fill(sac, t -> flat(x, belly, t, 1)); // sac de chant clair
        p.fill(tongueC, t -> TONGUE);
        p.fill(tongueTip, t -> Col.mix(TONGUE, 0xFFFFFF, 0.2f));
        // The top and every other face both use shift 0, so only the back of each globe is shaded
        // one step down.
        p.fill(bulge, t -> flat(x, skin, t, t.face == Face.TOP ? 0 : t.face == Face.BACK ? -1 : 0));
        Map<Character, Integer> pal = PixelPainter.pal('o', c.iris, 'W', 0xFFFFFF,
                'q', Col.shade(c.iris, 0.55f));
        // The 3-by-2 stamp covers the globe's 3-wide front: iris 'o', a white highlight 'W', and
        // 'q' as the iris shaded by 0.55.
        x.stamp(bulge, Face.FRONT, 0, 0, new String[]{"oW.", "oq."}, pal);
        // paupières couleur peau, bord inférieur de la paupière haute en sombre
        for (Eye e : new Eye[]{eyeR, eyeL}) {
            // The last texel row of the upper lid's front is drawn dark. For a face height fh of
            // 1.5, ceil gives 2, so row j = 1 is the dark edge.
            p.fill(e.upperCube, t -> t.face == Face.FRONT && t.j == (int) Math.ceil(t.fh) - 1
                    ? c.dark.tone(0) : flat(x, skin, t, 0));
            p.fill(e.lowerCube, t -> flat(x, skin, t, 0));
            p.fill(e.pupilCube, t -> c.pupil);
        }
        p.fill(arm, t -> flat(x, skin, t, 0));
        p.fill(hand, t -> flat(x, c.toe, t, t.face == Face.TOP ? 1 : 0));
        // The striped test needs the normal's x and the texel's x to have opposite signs with a
        // product below -0.05. For example, nx = -1 and x = 0.5 gives -0.5 and takes the flank
        // colour, while nx = 1 and x = 0.5 does not.
        p.fill(thigh, t -> t.face == Face.BOTTOM ? flat(x, belly, t, -1)
                : t.face == Face.TOP ? backC(x, c, t)
                : c.bars && t.nx * t.x < -0.05f ? flat(x, c.flank, t, 0) // face externe rayée
                : flat(x, skin, t, t.j == 1 ? -1 : 0));
        p.fill(shin, t -> t.face == Face.BOTTOM ? flat(x, belly, t, -1)
                : c.bars && t.nx * t.x < -0.05f ? flat(x, c.flank, t, 0) // face externe rayée
                : flat(x, skin, t, 0));
        p.fill(foot, t -> flat(x, c.toe, t, t.face == Face.TOP ? 1 : 0));
        // doigts/orteils sur le dessus des pieds et des mains
        Map<Character, Integer> toes = PixelPainter.pal('t', c.toe.tone(4), 'd', c.toe.tone(1));
        // Both stamps use 't', the lightest toe tone(4). The foot rows start at texel row 2 and
        // the hand row at row 1.
        x.stamp(foot, Face.TOP, 0, 2, new String[]{"t.t", "t_t"}, toes);
        x.stamp(hand, Face.TOP, 0, 1, new String[]{"t_"}, toes);
    }

    /**
     * Every texel in this class passes 2.5 as the last argument of PixelPainter.flat; only the
     * material and shade shift vary.
     */
    private static int flat(PixelPainter x, Mat m, Texel t, int shift) {
        return x.flat(m, t, shift, 2.5f);
    }

    /** Emplacements fixes des taches dendrobate (bosse, torse, cuisse). */
    private static boolean dartSpot(Texel t) {
        if (t.cube == null) return false;
        String n = t.cube.name;
        if ("hump".equals(n)) return t.x > -1 && t.x < 0 && t.z > -5 && t.z < -3;
        if ("torso".equals(n)) return t.x > 1 && t.x < 2 && t.z > -2 && t.z < 0;
        if ("thigh".equals(n)) return t.lx > -2 && t.lx < -1 && t.lz > 1 && t.lz < 3;
        return false;
    }

    // Dos d'une robe : taches dendrobate ou taches pseudo-aléatoires, sinon peau.
    private static int backC(PixelPainter x, Coat c, Texel t) {
        // Dart spots are tested first, so on a darts coat they take priority over the hashed spots
        // below. Both kinds apply to top faces only.
        if (c.darts && t.face == Face.TOP && dartSpot(t)) {
            return flat(x, c.dark, t, -2);
        }
        // Hashing u >> 1 and v >> 1 gives every 2-by-2 texel block one shared decision, and a
        // block is spotted when its hash is divisible by 5. The xor test then drops texels whose
        // low two bits of u ^ v are both set. For example, u = 1, v = 2 gives 3 and stays skin,
        // while u = 1, v = 1 gives 0 and keeps the spot.
        if (c.spots && t.face == Face.TOP && SkinNoise.hash(t.u >> 1, t.v >> 1, 0x6F70) % 5 == 0
                && ((t.u ^ t.v) & 3) != 3) {
            return flat(x, c.dark, t, 1);
        }
        return flat(x, c.skin, t, 0);
    }

    // Flancs du torse : rayures en bandes, sinon liseré clair près du ventre.
    private static int flankC(PixelPainter x, Coat c, Texel t) {
        // With bars, row j = 0 stays skin, and below it every column with i % 3 == 1 is belly.
        // That gives flank, belly, flank, flank, belly for i = 0 to 4.
        if (c.bars) {
            if (t.j == 0) return flat(x, c.skin, t, 0);
            return t.i % 3 == 1 ? flat(x, c.belly, t, 0) : flat(x, c.flank, t, 0);
        }
        // Without bars, only row j = 2 changes, to belly one shade down.
        return t.j == 2 ? flat(x, c.belly, t, -1) : flat(x, c.skin, t, 0);
    }

    private void flick(Pose p, float u) {
        // u is clamped to 0..1, so out rises from 0 to 1 at u = 0.5 and back to 0.
        float out = Rigs.sin(3.1415927f * Rigs.clamp(u, 0, 1));
        // The tongue is shown only while out exceeds 0.05, matching the 0.05 floor on its z scale.
        // At u = 0.5 the scale reaches 1.6.
        p.show(tongue, out > 0.05f);
        p.scale(tongue, 1, 1, Math.max(0.05f, out * 1.6f));
    }

    @Override
    public void animate(Pose p, AnimState s) {
        float t = s.time;
        boolean d = s.detail;
        // Without detail, cur is 0 and actions() is skipped. This also drops action-driven sleep
        // and the sac pulse.
        int cur = d ? s.current() : 0;
        // le sommeil vient de l'état ou de l'action 27
        float sleepW = Math.max(Rigs.ease(s.sleep), d ? Math.min(1f, s.play(27) * 3f) : 0f);
        float awake = 1f - sleepW;
        // Multiplying by awake makes sitting fade out as sleep takes over.
        float sitW = Rigs.ease(s.sit) * awake;
        float standW = Rigs.clamp(1f - sleepW, 0f, 1f);
        // en l'air : montée et descente d'après la vitesse verticale
        float air = s.onGround ? 0f : 1f;
        // air is 0 or 1, so on the ground up and down are both 0. For example, vy = 0.1 gives up =
        // 0.4, and vy = -0.5 clamps to -1, giving down = 1.
        float rise = Rigs.clamp(s.vy * 4f, -1f, 1f) * air;
        float up = Math.max(0f, rise), down = Math.max(0f, -rise);
        float bob = s.spring[2];
        // Leg extension while airborne: vy = 0 gives 0.55, vy = 0.25 gives 1, and vy = -0.2 gives
        // 0.15, clamped up to 0.2.
        float ext = air * Rigs.clamp(0.55f + s.vy * 2f, 0.2f, 1f) * standW;
        // Rising pitches the body by up to -0.35 radians and falling by up to +0.3, with the head
        // countering at a smaller angle.
        p.rotX(body, (-0.35f * up + 0.3f * down) * standW);
        p.rotX(head, (0.15f * up - 0.1f * down) * standW);
        legsOut(p, ext); // pattes arrière étendues en l'air
        // bras ramenés en l'air
        p.rotX(armR, (-0.4f * up - 0.9f * down) * standW).rotX(armL, (-0.4f * up - 0.9f * down) * standW);
        // amorti à l'atterrissage
        if (s.landing > 0) { float l = s.landing * standW; p.scale(body, 1 + 0.03f * l, 1 - 0.06f * l, 1 + 0.03f * l); p.move(ballR, 0, -0.5f * l, 0).move(ballL, 0, -0.5f * l, 0); }
        // The arms swing in opposite phase at up to 0.4 radians, only on the ground at full walk
        // speed.
        if (s.onGround && s.walkSpeed > 0.01f) { float sh = Rigs.sin(s.walkPhase * 1.6f) * Rigs.clamp(s.walkSpeed, 0f, 1f) * 0.4f * standW; p.rotX(armR, sh).rotX(armL, -sh); }
        p.rotZ(body, -Rigs.clamp(s.turn * 1.5f, -0.12f, 0.12f) * standW); // roulis dans les virages
        // Awake breathing is a faster, smaller sine and sleeping breathing a slower, larger one,
        // each weighted by its state.
        float breath = Rigs.sin(t * 0.12f) * 0.016f * awake + Rigs.sin(t * 0.06f) * 0.03f * sleepW;
        // Height takes the full breath, width 0.6 of it and depth 0.3.
        p.scale(chest, 1 + breath * 0.6f, 1 + breath, 1 + breath * 0.3f);
        // sac vocal : légère pulsation au repos
        float pulse = (0.08f + 0.06f * Rigs.sin(t * 1.3f)) * awake * (d ? 1 : 0);
        // Head yaw is clamped to ±1 and applied at 0.4 to the head. The globes add a further 0.25
        // of the same yaw on top.
        float hy = Rigs.clamp(s.headYaw, -1, 1) * awake;
        p.rotY(head, hy * 0.4f).rotX(head, Rigs.clamp(s.headPitch, -0.6f, 0.6f) * 0.35f * awake);
        p.rotZ(head, (d ? Rigs.curiousTilt(t, s.seed) * 0.5f : 0) * standW); // inclinaison curieuse
        p.rotY(ballR, hy * 0.25f).rotY(ballL, hy * 0.25f);
        // croassement occasionnel, au sol seulement
        if (d && air < 0.5f) {
            float cr = Rigs.pulse(t, s.seed, 601, 170, 30) * awake;
            // While a croak is active, the sac follows the positive half of sin(t × 0.65) scaled
            // by cr. The larger of that and the rest pulse wins.
            if (cr > 0) pulse = Math.max(pulse, Math.max(0, Rigs.sin(t * 0.65f)) * cr);
        }

        // assise : corps redressé, bras et tête ajustés
        if (sitW > 0.001f) {
            // rad() converts degrees to radians, so a full sit pitches the body back 12 degrees
            // and raises it 0.4.
            p.rotX(body, rad(-12) * sitW).move(body, 0, 0.4f * sitW, -0.3f * sitW);
            p.rotX(armR, rad(12) * sitW).rotX(armL, rad(12) * sitW).rotX(head, rad(8) * sitW);
        }
        // sommeil : corps aplati, yeux rentrés
        if (sleepW > 0.001f) {
            // Sleep lowers the body 0.8, folds the arms by 50 degrees and drops both globes one
            // unit.
            p.move(body, 0, -0.8f * sleepW, 0).rotX(head, rad(6) * sleepW);
            p.rotX(armR, rad(-50) * sleepW).rotX(armL, rad(-50) * sleepW);
            p.move(ballR, 0, -1 * sleepW, 0).move(ballL, 0, -1 * sleepW, 0);
        }

        // actions : elles ajustent le sac (out[0]) et l'ouverture de la mâchoire (out[1])
        float jaw2 = 0;
        if (d) {
            // actOut carries the sac pulse in and out through slot 0 and the jaw opening through
            // slot 1.
            float[] out = actOut; out[0] = pulse; out[1] = jaw2;
            // air is 0 or 1, so w is 0 while airborne. Effects not scaled by a or w still apply
            // then: case 15's lift and roll, case 4's spin, and the sit-weighted k in cases 14 and
            // 18.
            actions(p, s, cur, standW * (1 - air), sitW, out); pulse = out[0]; jaw2 = out[1];
        }
        // Jaw contributions add up across actions, so the clamp caps the total opening at 0.8
        // radians.
        p.rotX(jaw, Rigs.clamp(jaw2, 0, 0.8f));
        // sac vocal gonflé
        p.scale(throat, 1 + 0.5f * pulse, 1 + 1.6f * pulse, 1 + 0.35f * pulse);
        p.move(throat, 0, -0.2f * pulse, 0.35f * pulse);
        // paupières : expression de base, puis fermetures forcées par certaines actions
        expression(s, lids);
        float blink = lids[0], squint = lids[1];
        // Actions 12, 25, 27, 16 and 7 force the eyes shut, and 18 half shuts them.
        if (cur == 12 || cur == 25 || cur == 27 || cur == 16 || cur == 7) blink = 1;
        if (cur == 18) blink = Math.max(blink, 0.5f);
        // Action 24 opens the eyes fully and, on the gaze line below, also zeroes the gaze.
        if (cur == 24) { blink = 0; squint = 0; } // yeux grands ouverts
        // yeux fermés : les globes s'enfoncent
        float sink = Math.max(0, blink - 0.5f) * 1.2f * awake;
        p.move(ballR, 0, -sink, 0).move(ballL, 0, -sink, 0);
        int g = cur == 24 ? 0 : gaze(s);
        poseEye(p, eyeR, blink, squint, g); poseEye(p, eyeL, blink, squint, g);
        poseGear(p, s, 0, -0.3f * up);
        // The tongue rolls with the third spring value.
        p.rotZ(tongue, bob * 0.2f);
    }

    // Étend les deux pattes arrière (k de 0 à 1).
    private void legsOut(Pose p, float k) {
        // Near-zero extension is skipped. The opposite yaw signs spread the two thighs outward.
        if (k <= 0.001f) return;
        legOut(p, thighR, shinR, ankleR, k, 0.2f);
        legOut(p, thighL, shinL, ankleL, k, -0.2f);
    }

    /**
     * Étend une patte arrière : cuisse, tibia et cheville dépliés ; {@code yaw}
     * écarte la cuisse vers l'extérieur.
     */
    private static void legOut(Pose p, Part th, Part sh, Part an, float k, float yaw) {
        // At k = 1 the thigh gains 2.55 radians, the shin -2.5 and the ankle 2.15 on top of their
        // rest angles. Being static and per leg, this lets case 7 extend only the right leg.
        p.rotX(th, 2.55f * k).rotY(th, yaw * k);
        p.rotX(sh, -2.5f * k);
        p.rotX(an, 2.15f * k);
    }

    /**
     * A two-slot buffer reused every frame so that actions() can return the sac and jaw values
     * together.
     */
    private final float[] actOut = new float[2];

    private void actions(Pose p, AnimState s, int cur, float w, float sitW, float[] out) {
        // a is the action's play weight times w. Within each case the sac value combines by max
        // and the jaw value by addition.
        float t = s.time, u = s.actionT, a = s.play(cur) * w, puff = out[0], jaw = out[1];
        switch (cur) {
            case 1 -> { // patte arrière gauche agitée
                p.rotX(thighL, (-0.5f + Rigs.sin(t * 2f) * 0.3f) * a).rotZ(thighL, -0.5f * a);
                p.rotZ(body, 0.15f * a);
            }
            case 2 -> { // regard d'un côté à l'autre
                p.rotY(head, Rigs.sin(6.2831855f * u) * 0.45f * a).rotY(body, Rigs.sin(6.2831855f * u) * 0.25f * a);
                p.rotY(ballR, Rigs.sin(6.2831855f * u - 0.6f) * 0.4f * a)
                        .rotY(ballL, Rigs.sin(6.2831855f * u - 0.6f) * 0.4f * a);
            }
            case 3, 13 -> { // coup de langue
                p.rotX(head, -0.25f * a).rotY(head, Rigs.sin(t * 0.25f) * 0.2f * a).rotX(body, -0.12f * a);
                if (u > 0.5f && u < 0.75f) {
                    // The flick window u 0.5 to 0.75 is rescaled to 0..1. The jaw meanwhile opens
                    // by up to 0.35, peaking at u = 0.625.
                    flick(p, (u - 0.5f) / 0.25f);
                    jaw += 0.35f * Rigs.sin(3.1415927f * (u - 0.5f) / 0.25f);
                }
                // 13 : les yeux s'enfoncent après le coup de langue
                if (cur == 13 && u >= 0.75f) {
                    // In case 13 the globes then sink by up to 1.2, peaking at u = 0.875.
                    float g = Rigs.sin(3.1415927f * (u - 0.75f) / 0.25f);
                    p.move(ballR, 0, -1.2f * g, 0).move(ballL, 0, -1.2f * g, 0);
                }
            }
            // sac gonflé au rythme de petits sauts
            case 6 -> {
                // Only the positive half of the sine lifts the whole root, by up to 1.4.
                p.move(p.model.root(), 0, Math.max(0, Rigs.sin(t * 0.45f)) * 1.4f * a, 0);
                puff = Math.max(puff, Math.max(0, Rigs.sin(t * 0.9f)) * a);
            }
            case 7 -> {
                legOut(p, thighR, shinR, ankleR, 0.85f * a, 0.35f);
                p.rotX(body, 0.1f * a).rotX(head, -0.2f * a);
                jaw += 0.2f * a;
            }
            case 8 -> { // bras droit levé
                p.rotX(armR, (-1.9f + Rigs.sin(t * 1.4f) * 0.3f) * a).rotZ(armR, -0.4f * a).move(armR, 0, 1.5f * a, 0.5f * a);
                p.rotZ(head, 0.12f * a).move(ballR, 0, -0.8f * a, 0);
            }
            case 10, 22 -> { // corps penché en avant, bras ramenés
                // Case 10 ramps in 2.5 times faster and is full strength at a = 0.4. Case 22 uses
                // a directly and adds a half-inflated sac.
                float k = cur == 10 ? Math.min(1f, a * 2.5f) : a;
                p.rotX(body, 0.35f * k);
                p.move(body, 0, -0.4f * k, 0).rotX(armR, -0.6f * k).rotX(armL, -0.6f * k);
                if (cur == 10) {
                    p.move(body, 0, Math.max(0, Rigs.sin(t * 0.9f)) * 0.4f * k, 0); // rebond rythmé
                } else {
                    puff = Math.max(puff, 0.5f * k);
                }
            }
            case 11 -> { // secousse du corps et de la tête
                float sh = Rigs.sin(t * 2.6f) * a;
                p.rotZ(body, sh * 0.2f).rotZ(head, -sh * 0.25f);
            }
            case 12 -> { // bercement assoupi
                p.move(body, 0, -0.6f * a, 0).rotZ(head, Rigs.sin(t * 0.3f) * 0.12f * a);
                p.move(ballR, 0, -0.5f * a, 0).move(ballL, 0, -0.5f * a, 0); // yeux rentrés
                puff = Math.max(puff, (0.25f + 0.15f * Rigs.sin(t * 1.3f)) * a);
            }
            case 14 -> { // bras droit levé, aussi en position assise
                // k is the larger of the standing weight a and the play value scaled by sitW.
                float k = Math.max(a, s.play(cur) * sitW);
                p.rotX(body, -0.15f * k).rotX(armR, (-1.6f + Rigs.sin(t * 0.9f) * 0.25f) * k).rotZ(armR, -0.5f * k);
                p.rotZ(head, 0.15f * k);
            }
            case 15 -> { // saut avec tour complet en roulis
                // The lift and full roll follow u alone. Only the leg extension is scaled by a.
                p.move(body, 0, 1.5f * Rigs.sin(3.1415927f * u), 0).rotZ(body, Rigs.ease(u) * 6.2831855f);
                legsOut(p, 0.4f * a);
            }
            case 16 -> { // corps soulevé et retourné
                float k = Math.min(1f, a * 2.5f);
                // At k = 1 the body rises 2 and rolls π radians, upside down.
                p.move(body, 0, 2 * k, 0).rotZ(body, 3.1415927f * k);
                p.rotZ(thighR, 0.4f * k).rotZ(thighL, -0.4f * k).rotX(armR, -0.6f * k).rotX(armL, -0.6f * k);
                jaw += 0.2f * k;
            }
            case 17 -> { // saut périlleux arrière
                // The height peaks at 8 at u = 0.5, and the backward turn is a full 2π. Both are
                // scaled by w, not by play.
                float j = Rigs.sin(3.1415927f * u) * 8f;
                p.move(p.model.root(), 0, j * w, 0).rotX(body, -6.2831855f * Rigs.ease(u) * w);
                legsOut(p, w);
            }
            case 18 -> { // corps redressé, sac qui gonfle, aussi en position assise
                float k = Math.max(a, s.play(cur) * sitW);
                p.rotX(body, -0.2f * k).move(body, 0, 0.6f * k, 0).rotX(head, -0.25f * k);
                puff = Math.max(puff, (0.35f + 0.65f * Math.max(0, Rigs.sin(t * 0.7f))) * k);
            }
            case 19 -> { // cuisses et chevilles qui alternent
                p.rotX(body, -0.2f * a).move(body, 0, -0.6f * a, 0);
                p.rotY(thighR, Rigs.sin(t * 1.6f) * 0.4f * a).rotY(thighL, -Rigs.sin(t * 1.6f) * 0.4f * a);
                // Each ankle lifts only on its own positive half of the shared sine.
                p.rotX(ankleR, Math.max(0, Rigs.sin(t * 1.6f)) * 0.5f * a)
                        .rotX(ankleL, Math.max(0, -Rigs.sin(t * 1.6f)) * 0.5f * a);
            }
            case 20 -> { // corps tassé, bras ramenés, yeux rentrés
                p.move(body, 0, -1 * a, 0).rotX(armR, -0.9f * a).rotX(armL, -0.9f * a);
                p.move(ballR, 0, -0.8f * a, 0).move(ballL, 0, -0.8f * a, 0);
            }
            case 21 -> { // sauts répétés sur place
                // The absolute sine gives two hops per period, up to 4 high.
                float hop = Math.abs(Rigs.sin(t * 0.5f));
                p.move(p.model.root(), 0, hop * 4f * a, 0);
                legsOut(p, hop * a);
                p.rotX(armR, -1.4f * a).rotX(armL, -1.4f * a);
            }
            case 23 -> { // balancement en rythme
                float beat = Rigs.sin(t * 0.45f);
                // Sideways sway reaches 1.2 and the lift reaches 1.8 at each beat peak. The sac
                // fills on the negative half.
                p.move(p.model.root(), beat * 1.2f * a, Math.abs(beat) * 1.8f * a, 0);
                p.rotZ(body, beat * 0.18f * a);
                legsOut(p, Math.abs(beat) * 0.35f * a);
                puff = Math.max(puff, Math.max(0, -beat) * 0.6f * a);
            }
            case 24 -> { // corps redressé, yeux relevés
                p.rotX(body, -0.25f * a).move(body, 0, 0.8f * a, 0);
                p.move(ballR, 0, 0.3f * a, 0).move(ballL, 0, 0.3f * a, 0);
                p.rotX(armR, 0.2f * a).rotX(armL, 0.2f * a);
            }
            case 25 -> { // tête levée, bouche grande ouverte
                p.rotX(head, -0.3f * a).rotX(body, -0.1f * a);
                jaw += 0.75f * a;
            }
            case 26 -> { // grand bond : préparation, élan, saut en avant, réception
                // Phase one, u < 0.45, ramps in over the first 0.08. The sac pumps three times,
                // since the -π/2 offset makes it start at 0.
                if (u < 0.45f) {
                    float k = Math.min(1f, u / 0.08f) * w;
                    p.rotX(body, -0.2f * k).move(body, 0, 0.5f * k, 0).rotX(head, -0.2f * k);
                    puff = Math.max(puff,
                            Math.max(0, Rigs.sin(u / 0.45f * 3f * 6.2831855f - 1.5707964f) * 0.5f + 0.5f) * k);
                } else if (u < 0.55f) {
                    // Phase two, u 0.45 to 0.55, dips the body by up to 0.8 at u = 0.5.
                    float k = (u - 0.45f) / 0.1f;
                    p.move(body, 0, -0.8f * Rigs.sin(3.1415927f * k) * w, 0);
                } else if (u < 0.92f) {
                    // Phase three arcs up to 9 high while moving 12 forward. For example, u =
                    // 0.735 gives k = 0.5, height 9 and forward 6.
                    float k = (u - 0.55f) / 0.37f;
                    p.move(p.model.root(), 0, Rigs.sin(3.1415927f * k) * 9f * w, k * 12f * w);
                    p.rotX(body, Rigs.lerp(-0.45f, 0.35f, k) * w);
                    legsOut(p, Rigs.sin(3.1415927f * Math.min(1f, k * 1.4f)) * w);
                    p.rotX(armR, -0.9f * w).rotX(armL, -0.9f * w);
                } else {
                    // The final phase holds the 12 forward, and the landing squash fades from full
                    // to none by u = 1.
                    float k = 1f - (u - 0.92f) / 0.08f;
                    p.move(p.model.root(), 0, 0, 12f * w);
                    p.scale(body, 1 + 0.03f * k * w, 1 - 0.06f * k * w, 1 + 0.03f * k * w);
                }
            }
            case 28 -> { // corps baissé, bras qui suivent le pas
                // Action 28 reaches full weight once play passes one third. The arms then swing
                // against each other with walkPhase.
                float k = Math.min(1f, s.play(cur) * 3f) * w;
                float step = Rigs.sin(s.walkPhase);
                p.move(body, 0, -0.6f * k, 0).rotX(head, -0.1f * k);
                p.rotX(armR, (-0.3f + step * 0.35f) * k).rotX(armL, (-0.3f - step * 0.35f) * k);
            }
            default -> {
            }
        }
        // 4 : tour complet sur soi
        if (cur == 4) p.rotY(p.model.root(), Rigs.ease(s.actionT) * 6.2831855f);
        // 5 et 9 : sauts, pattes étendues et bras ramenés
        {
            // Action 9's arc peaks at 5 and drifts forward by actionT × 4. The legs reach full
            // extension once the jump height is 3; for example, a height of 1.5 gives k = 0.5 × w.
            float jump = cur == 5 ? Rigs.jump(s, 7f) : cur == 9 ? Rigs.sin(3.1415927f * s.actionT) * 5f : 0f;
            if (jump > 0) {
                p.move(p.model.root(), 0, jump * w, cur == 9 ? s.actionT * 4f * w : 0);
                float k = Rigs.clamp(jump / 3f, 0, 1) * w;
                legsOut(p, k);
                p.rotX(armR, -0.9f * k).rotX(armL, -0.9f * k);
            }
        }
        // Writing back through out hands the combined sac and jaw values to animate().
        out[0] = puff;
        out[1] = jaw;
    }

    @Override
    public float height() {
        // A fixed height, independent of coat and pose.
        return 8.5f;
    }
    @Override
    public float radius() {
        return 5;
    }
}

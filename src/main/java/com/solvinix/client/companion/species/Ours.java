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
 * L'ours — forme massive, dos bombé, grosse tête, museau carré.
 * {@link #coat} fournit les couleurs de la fourrure, de la sous-couche, du
 * museau et de l'iris. Marche en quadrupédie, peut s'asseoir, dormir et se dresser.
 */
public final class Ours extends VanillaSpecies {

    // =================================================================
    // COAT
    // =================================================================
    /**
     * A coat: a fur gradient, a darker under-coat (legs, ear tips, eyelids), a
     * muzzle cream, the iris and catchlight colours, a honeycomb colour painted on
     * the back (0 for none) and the firefly colour (0 for none).
     */
    public record Coat(Mat fur, Mat dark, Mat muzzle, int iris, int glint, int comb, int fireflies) {}

    public static final Coat BRUN = new Coat(
            Mat.fur("bearBrown", 0x3E2414, 0x5A3620, 0x74482A, 0x8A5A36, 0xA4704A),
            Mat.fur("bearBrownDark", 0x1E120C, 0x2C1A10, 0x3A2416, 0x4C3020, 0x5E3E2A),
            Mat.fur("bearMuzzle", 0x7A5A3E, 0x9C7A56, 0xBC9A72, 0xD6B68C, 0xE8CCA4),
            0x2C1A10, 0xE8E0D6, 0, 0);
    public static final Coat NOIR = new Coat(
            Mat.fur("bearBlack", 0x15151C, 0x1F1F28, 0x2B2C38, 0x3B3D4C, 0x55586A),
            Mat.fur("bearBlackDark", 0x0C0C12, 0x14141A, 0x1C1C24, 0x262832, 0x363846),
            Mat.fur("bearTan", 0x6E5638, 0x8E7250, 0xAC8E68, 0xC8A880, 0xDCC29C),
            0x4A2C18, 0xE8E0D6, 0, 0);
    public static final Coat POLAIRE = new Coat(
            Mat.fur("polarWhite", 0x9AA6B4, 0xBAC4CE, 0xD6DCE4, 0xE8ECF0, 0xF4F6F8),
            Mat.fur("polarShade", 0x828E9E, 0x9EA8B6, 0xB8C0CC, 0xCCD2DC, 0xDEE2EA),
            Mat.fur("polarCream", 0xA8A090, 0xC8C0B0, 0xDED8CA, 0xEEE8DC, 0xF8F4EC),
            0x1E2430, 0xE8EEF5, 0, 0);
    public static final Coat MIEL = new Coat(
            Mat.fur("honeyFur", 0x8A5420, 0xB0702C, 0xD08E3A, 0xE8A848, 0xF6C46A),
            Mat.fur("honeyDark", 0x4A2A10, 0x643818, 0x7E4A20, 0x96602A, 0xAE7634),
            Mat.fur("honeyCream", 0xB89A66, 0xD8BA82, 0xEED29C, 0xFFE6A8, 0xFFF4D0),
            0x3A2010, 0xF4ECD8, 0xFFD24A, 0);
    /**
     * The ids here are the recolour ids accepted by coat and fireflyColor.
     */
    public static final Map<String, Coat> COATS = Map.of(
            "ours_brun", BRUN, "ours_noir", NOIR, "ours_polaire", POLAIRE, "ours_miel", MIEL);

    private static final Mat WAX = Mat.fur("honeyWax", 0x6A3A0C, 0x8A4E12, 0xA8661C, 0xC07E28, 0xD49638);

    /**
     * The coat for a recolour, or a fur built live from the look when none is picked:
     * {@code palette} is {@code {fur, muzzle, dark, iris}}, flattened into live
     * {@link Mat}s (no honeycomb, no fireflies).
     */
    public static Coat coat(String id, int[] palette) {
        // A named recolour wins over the live palette.
        Coat c = id == null ? null : COATS.get(id);
        if (c != null) return c;
        // A null or short palette falls back to the brown coat. Entries after the fourth are
        // ignored.
        if (palette == null || palette.length < 4) return BRUN;
        // The palette order is fur, muzzle, dark, iris, but the record order is fur, dark, muzzle.
        // That is why the indexes run 0, 2, 1. The iris is darkened to half so it reads against
        // the fur.
        return new Coat(Mat.derived("fur", Mat.Kind.FUR, palette[0]),
                Mat.derived("dark", Mat.Kind.FUR, palette[2]),
                Mat.derived("muzzle", Mat.Kind.FUR, palette[1]),
                Col.shade(palette[3], 0.5f), 0xE8E0D6, 0, 0);
    }

    public Ours() { super("ours"); }

    /** Swell strength for a held emote: eased and clamped, 0 outside detail layers. */
    static float hold(AnimState s, int act, float scale) {
        // The value is clamped before easing, so scale can push past 1 without overshooting.
        return !s.detail ? 0 : Rigs.ease(Rigs.clamp(s.act(act) * scale, 0, 1));
    }

    // parts
    private Part body, chest, neck, head, jaw, tail, cheekP, bellyP;
    private final Part[] earR = new Part[2], earL = new Part[2];
    /**
     * ears holds the same arrays as earL and earR, so parts set into either side also appear here.
     */
    private final Part[][] ears = {earL, earR};
    private Part legFR, legFL, legBR, legBL, lowFR, lowFL, lowBR, lowBL,
            pawFR, pawFL, pawBR, pawBL;
    private VanillaSpecies.Eye eyeR, eyeL;

    private Cube torso, back, hump, hump2, rump, belly, neckC, skull, crown, cheeks,
            snout, snout2, nose, jawC, ear1, ear2, tailC,
            upper, lower, paw, thigh, hock, pawB;

    @Override
    protected void define(CompanionModel m) {
        Part root = m.root();
        // ----- body -----
        body = root.child("body", 0, 9, 0);
        chest = body.child("chest", 0, 0, 0);
        torso = chest.cube("torso", -4.5f, -4, -6, 9, 7, 13);
        back = chest.cube("back", -4, 3, -4, 8, 1, 11).hide(Face.BOTTOM);
        hump = chest.cube("hump", -3.5f, 4, -1, 7, 1, 8).hide(Face.BOTTOM);
        hump2 = chest.cube("hump2", -2.5f, 5, 2, 5, 1, 5).hide(Face.BOTTOM);
        rump = chest.cube("rump", -3.5f, -3, -7, 7, 5, 1).hide(Face.FRONT);
        // belly fur detail hangs under the torso's underside
        bellyP = chest.child("bellyFur", 0, 0, 0).detail(0.5f);
        belly = bellyP.cube("belly", -3.5f, -5, -5, 7, 1, 10).hide(Face.TOP);
        // ----- neck -----
        neck = body.child("neck", 0, 1, 6.5f);
        neckC = neck.cube("neck", -3, -3.5f, -2, 6, 6, 4).hide(Face.BACK);
        // gear and scarf hung at the neck
        gear(neck, 3, -3, -2, 2, 1, false);
        scarf(neck, 4.5f, 0.5f, -2, 2);
        // ----- head -----
        head = neck.child("head", 0, 1.5f, 2);
        // a big skull, a crown, a snout and a jaw that drops
        skull = head.cube("skull", -4, -3, -1, 8, 7, 6);
        // cheek ruff, puffed out on one emote
        cheekP = head.child("cheekRuff", 0, 0, 0).detail(0.5f);
        cheeks = cheekP.cube("cheeks", -4.5f, -3.5f, 0, 9, 4, 4).hide(Face.TOP);
        snout = head.cube("snout", -2, -3, 5, 4, 3, 3).hide(Face.BACK);
        snout2 = head.cube("snout2", -1.5f, -3, 8, 3, 2, 2).hide(Face.BACK);
        nose = head.cube("nose", -1, -2, 10, 2, 1, 1).hide(Face.BACK);
        crown = head.cube("crown", -3, 4, 0, 6, 1, 4).hide(Face.BOTTOM);
        jaw = head.child("jaw", 0, -3, 5);
        jawC = jaw.cube("jaw", -1.5f, -1, 0, 3, 1, 4);
        eyeR = eye(head, "eyeR", -3, 2, 2, 2, 5, -2, 1, -1, 0);
        eyeL = eye(head, "eyeL", 1, 2, 2, 2, 5, 1, 1, 0, 1);
        for (int s = 0; s < 2; s++) {
            // The right ear (s = 0) is built first. The left ear mirrors the cubes the right ear
            // just created.
            Part[] e = s == 0 ? earR : earL;
            e[0] = head.child(s == 0 ? "earR" : "earL", s == 0 ? -3.5f : 3.5f, 2.5f, 0.5f)
                    .rot(-4, s == 0 ? -12 : 12, s == 0 ? 24 : -24);
            e[1] = e[0].child(s == 0 ? "earR2" : "earL2", 0, 2, 0);
            if (s == 0) {
                // ears: a base and a tip, the left ear mirrored from the right
                ear1 = e[0].cube("ear1", -1.5f, 0, -1, 3, 2, 2).hide(Face.BOTTOM);
                ear2 = e[1].cube("ear2", -1, 0, -1, 2, 1, 2).hide(Face.BOTTOM);
            } else {
                e[0].mirror(ear1, -1.5f, 0, -1);
                e[1].mirror(ear2, -1, 0, -1);
            }
        }
        // ----- front legs (mirrored R → L) -----
        legFR = body.child("legFR", -2.5f, -3, 4);
        upper = legFR.cube("upper", -1.5f, -3, -1.5f, 3, 4, 3).hide(Face.TOP);
        lowFR = legFR.child("lowFR", 0, -3, 0);
        lower = lowFR.cube("lower", -1.5f, -2, -1.5f, 3, 2, 3).hide(Face.TOP);
        pawFR = lowFR.child("pawFR", 0, -2, 0);
        paw = pawFR.cube("paw", -2f, -1, -1.5f, 4, 1, 4);
        // mirror reuses the right-side cube. Each right-side cube must therefore be defined before
        // its left twin.
        legFL = body.child("legFL", 2.5f, -3, 4); legFL.mirror(upper, -1.5f, -3, -1.5f);
        lowFL = legFL.child("lowFL", 0, -3, 0); lowFL.mirror(lower, -1.5f, -2, -1.5f);
        pawFL = lowFL.child("pawFL", 0, -2, 0); pawFL.mirror(paw, -2f, -1, -1.5f);
        // back legs hang under the rump
        legBR = body.child("legBR", -2.5f, -2, -4);
        thigh = legBR.cube("thigh", -2.5f, -4, -1.5f, 4, 5, 4).hide(Face.TOP);
        lowBR = legBR.child("lowBR", 0, -4, 0);
        hock = lowBR.cube("hock", -1.5f, -2, -1.5f, 3, 2, 3).hide(Face.TOP);
        pawBR = lowBR.child("pawBR", 0, -2, 0);
        pawB = pawBR.cube("pawB", -2f, -1, -1.5f, 4, 1, 4);
        // The thigh is not centred on its joint. The mirrored origin is the negated far edge of
        // the right thigh: −2.5 + 4 = 1.5, so −1.5.
        legBL = body.child("legBL", 2.5f, -2, -4); legBL.mirror(thigh, -1.5f, -4, -1.5f);
        lowBL = legBL.child("lowBL", 0, -4, 0); lowBL.mirror(hock, -1.5f, -2, -1.5f);
        pawBL = lowBL.child("pawBL", 0, -2, 0); pawBL.mirror(pawB, -2f, -1, -1.5f);
        // ----- stub tail at the rear -----
        tail = body.child("tail", 0, 2, -7).rot(-35, 0, 0);
        tailC = tail.cube("tail", -1, -1, -2, 2, 2, 2).hide(Face.FRONT);
    }

    @Override
    protected void paintCoat(Painter p, PixelPainter x, String companionId) {
        Coat c = coat(companionId, p.look.palette());
        Mat fur = c.fur, dark = c.dark, muz = c.muzzle;
        // ----- body -----
        p.fill(torso, t -> x.c(fur, t));
        // the back ridge; a coat with a comb colour paints a honeycomb on it
        p.fill(back, t -> (t.face == Face.TOP && Math.abs(t.x) < 3 && t.z > -1)
                ? backC(x, c, t) : x.c(fur, t));
        // The hump paints the comb on its top and on its left and right sides.
        p.fill(hump, t -> (t.face == Face.TOP || (t.side() && t.face != Face.FRONT && t.face != Face.BACK))
                ? backC(x, c, t) : x.c(fur, t));
        p.fill(hump2, t -> backC(x, c, t));
        p.fill(rump, t -> x.c(fur, t));
        // The belly sides get a ragged fringe. The underside is two tones darker.
        p.fill(belly, t -> { if (t.side()) x.jag(t, 1); return x.c(fur, t, (t.face == Face.BOTTOM) ? -2 : -1); });
        p.fill(neckC, t -> x.c(fur, t, (t.face == Face.FRONT) ? -1 : 0));
        p.fill(tailC, t -> x.c(fur, t, (t.face == Face.BOTTOM) ? -1 : 0));
        // ----- legs: the dark under-coat low, the fur higher up -----
        p.fill(upper, t -> x.c(t.y < 4.5f ? dark : fur, t));
        p.fill(lower, t -> x.c(dark, t));
        p.fill(paw, t -> x.c(dark, t, (t.face == Face.TOP) ? 0 : -1));
        p.fill(thigh, t -> x.c(t.y < 4.5f ? dark : fur, t));
        p.fill(hock, t -> x.c(dark, t));
        p.fill(pawB, t -> x.c(dark, t, (t.face == Face.TOP) ? 0 : -1));
        // ----- claws on the front of the paws -----
        for (Cube pc : new Cube[] {paw, pawB}) {
            x.stamp(pc, Face.FRONT, 0, 0, new String[] {"c.cc"},
                    PixelPainter.pal('c', Mat.CLAW.tone(3)));
        }
        // ----- head: shaggy ruff of fur along the cheeks -----
        p.fill(skull, t -> x.c(fur, t));
        p.fill(crown, t -> x.c(fur, t, (t.face == Face.TOP) ? 0 : 1));
        p.fill(cheeks, t -> { x.jag(t, 1);
            if (t.face == Face.LEFT || t.face == Face.RIGHT) x.jagBack(t, 1);
            return (t.face == Face.BOTTOM) ? x.c(fur, t, -1) : x.c(fur, t); });
        // ----- the snout: muzzle cream with a furred top edge, and the nose -----
        p.fill(snout, t -> (t.face == Face.TOP && t.t < 1) ? x.c(fur, t, 1) : x.c(muz, t));
        p.fill(snout2, t -> x.c(muz, t, (t.face == Face.TOP) ? 1 : 0));
        p.fill(nose, t -> x.c(Mat.NOSE, t));
        x.stamp(nose, Face.FRONT, 0, 0, new String[] {"h."}, PixelPainter.pal('h', Mat.NOSE.tone(4)));
        x.stamp(nose, Face.TOP, 0, 0, new String[] {"h."}, PixelPainter.pal('h', Mat.NOSE.tone(3)));
        // the jaw is a slightly darker muzzle cream; a mouth mark on the snout front
        p.fill(jawC, t -> x.c(muz, t, -1));
        x.stamp(snout2, Face.FRONT, 0, 0, new String[] {"...", ".m."},
                PixelPainter.pal('m', muz.tone(1)));
        // ----- ears -----
        p.fill(ear1, t -> (t.face == Face.FRONT && t.i == 1)
                ? x.c(dark, t, (t.j == 1) ? -1 : 0) : x.c(fur, t)); // darker inner ear
        p.fill(ear2, t -> x.c(fur, t));
        // ----- the dynamic eye -----
        for (VanillaSpecies.Eye e : new VanillaSpecies.Eye[] {eyeR, eyeL}) {
            p.fill(e.upperCube,
                    t -> (t.face == Face.FRONT && t.j == (int) Math.ceil(t.fh) - 1)
                            ? dark.tone(1) : x.c(fur, t)); // fur eyelid
            p.fill(e.lowerCube, t -> x.c(fur, t));
            p.fill(e.pupilCube, t -> Col.shade(c.iris, 0.6f));
        }
        // brows, catchlights and irises in the coat's own colours
        Map<Character, Integer> pal = PixelPainter.pal('b', fur.tone(1),
                'G', c.glint, 'E', c.iris, 'e', Col.shade(c.iris, 0.8f));
        // The pattern is 8 columns wide, matching the 8-wide skull front. The brows sit above,
        // then catchlight and iris, then iris with a darker lower corner.
        x.stamp(skull, Face.FRONT, 0, 0, new String[] {"........", ".bb..bb.", ".GE..EG.", ".Ee..eE."}, pal);
    }

    /**
     * One texel of the back fur. Coats without a comb colour use the body fur; a
     * coat with one paints glowing honeycomb cells, offset on alternate rows and
     * bordered with wax.
     */
    private static int backC(PixelPainter x, Coat c, Texel t) {
        // A comb of 0 means the coat has none. These texels then get plain body fur, and the glow
        // is left unset.
        if (c.comb == 0) return x.c(c.fur, t);
        // Each honeycomb cell is 4 texels wide and 3 tall, and every other band of rows is shifted
        // by 2. floorMod and floorDiv keep the pattern steady across negative texel coordinates.
        // For example, v = 4 falls in band 1, which is odd, so it sits on row 1, and u = 0 lands
        // on column 2.
        int row = Math.floorMod(t.v, 3), col = Math.floorMod(t.u + ((Math.floorDiv(t.v, 3) & 1) == 0 ? 0 : 2), 4);
        // Row 0 and column 0 of each cell are the wax border, so cells never touch each other.
        if (row == 0 || col == 0) return x.c(WAX, t);
        // Only the cell interiors glow. The row just under the top border glows more strongly than
        // the row below it.
        t.glow = c.comb; t.glowA = (row == 1) ? 0.45f : 0.25f;
        // The hash is keyed on the coarse cell, u >> 2 and v / 3, so all texels of one block get
        // the same result. About half the blocks get a slightly brighter top row.
        return (row == 1 && (SkinNoise.hash(t.u >> 2, t.v / 3, 1249) & 1) == 0) ? Col.shade(c.comb, 1.04f) : c.comb;
    }

    /** The firefly colour of the picked coat, 0 for none. */
    @Override
    public int fireflyColor(String companionId) {
        // Only named coats can have fireflies. A coat built from the live palette always has 0.
        Coat c = companionId == null ? null : COATS.get(companionId);
        return c == null ? 0 : c.fireflies;
    }

    // =================================================================
    // ANIMATION
    // =================================================================
    private final float[] lids = new float[2];

    @Override
    public void animate(Pose p, AnimState s) {
        float t = s.time;
        boolean d = s.detail;
        // Outside detail layers, cur is 0, so no emote branch below is taken.
        int cur = d ? s.current() : 0;
        // Emote 27 forces the sleep pose. It reaches full strength a third of the way into the
        // emote.
        float sleepW = Math.max(Rigs.ease(s.sleep), d ? Math.min(1, s.play(27) * 3) : 0f);
        float awake = 1 - sleepW;
        float pawA = d ? s.play(14) : 0;
        float sing = d ? s.play(18) : 0;
        float eat = d ? Math.min(1, s.play(13) * 2.5f) : 0;
        float groom = d ? Math.min(1, s.play(8) * 2.5f) : 0;
        // Paw raising, singing, eating and grooming are all done seated, so they feed the sit
        // weight. Multiplying by awake lets sleep override sitting.
        float sitW = Math.max(Math.max(Rigs.ease(s.sit), Math.max(pawA, sing)),
                Math.max(eat, groom)) * awake;
        // rearing up on its hind legs
        float rear = d ? Math.max(Math.min(1, s.play(26) * 2.2f),
                Math.min(1, s.play(1) * 2.2f)) : 0;
        // Rearing is cancelled by sleep, through awake, and by sitting.
        rear = Rigs.ease(rear) * awake * (1 - sitW);
        // Kept within 0..1 so the weights derived from it stay in range.
        float standW = Rigs.clamp(1 - sitW - sleepW, 0, 1);
        // This is the weight of the four-legged stance. The gait, the lean and the air tuck all
        // scale by it, so a sitting or reared bear does not walk.
        float fourW = standW * (1 - rear);
        float speed = s.walkSpeed * fourW;
        // The stride amount is capped at 1.6 so fast movement does not overswing the legs.
        float walk = Rigs.clamp(speed, 0, 1.6f);
        // The run ramps in between walk speeds 1.2 and 1.7. At 1.45 it is 0.5. It uses the raw
        // walk speed, but it is still cancelled by sitting, sleeping or rearing through fourW.
        float run = Rigs.clamp((s.walkSpeed - 1.2f) / 0.5f, 0, 1) * fourW;
        float happy = s.happy * standW;
        float sway = s.spring[0], bob = s.spring[2], surge = s.spring[3];
        float ph = s.walkPhase;

        // ----- four legs: a walking gait, a run that pairs the legs up -----
        float aFL = ph, aBL = ph + 1.5707964f, aFR = ph + 3.1415927f, aBR = ph + 4.712389f;
        // The walk is a four-beat gait: FL at 0, BL a quarter cycle later, FR half a cycle later,
        // BR three quarters later. As run goes to 1, FR moves to 0.4 behind FL, and the two hind
        // legs pair up half a cycle later. This gives a bounding run.
        aFR = Rigs.lerp(aFR, ph + 0.4f, run);
        aBL = Rigs.lerp(aBL, ph + 3.1415927f, run);
        aBR = Rigs.lerp(aBR, ph + 3.1415927f + 0.4f, run);
        legStep(p, legFL, lowFL, pawFL, aFL, walk, 0.5f, 0.8f);
        legStep(p, legFR, lowFR, pawFR, aFR, walk, 0.5f, 0.8f);
        legStep(p, legBL, lowBL, pawBL, aBL, walk, 0.45f, 0.65f);
        legStep(p, legBR, lowBR, pawBR, aBR, walk, 0.45f, 0.65f);
        float amb = Rigs.clamp(speed, 0, 1);
        p.move(body, 0, Rigs.strideBob(ph, speed, 0.35f) - run * 0.3f, 0);
        // The lean into a turn is clamped to ±0.12 so sharp turns do not tip the body over.
        p.rotZ(body, Rigs.sin(ph) * 0.06f * amb - Rigs.clamp(s.turn * 1.5f, -0.12f, 0.12f) * fourW);
        p.rotY(body, Rigs.sin(ph) * 0.04f * amb * (1 - run));
        // The run adds a pitch rocking at twice the stride rate. Vertical velocity tilts the body,
        // clamped to ±0.25.
        p.rotX(body, Rigs.sin(ph * 2) * 0.05f * run + Rigs.clamp(-s.vy * 1.2f, -0.25f, 0.25f) * fourW);
        p.rotY(neck, -Rigs.sin(ph) * 0.1f * amb * (1 - run));
        if (!s.onGround) { // tucked up in the air
            // The tuck grows with vertical speed and is full from a speed of 0.25.
            float tuck = Rigs.clamp(Math.abs(s.vy) * 4f, 0, 1) * fourW;
            p.rotX(legFL, -0.5f * tuck); p.rotX(legFR, -0.5f * tuck);
            p.rotX(legBL, 0.5f * tuck); p.rotX(legBR, 0.5f * tuck);
        }
        // landing squash
        if (s.landing > 0) {
            float l = s.landing * standW;
            p.scale(body, 1 + 0.03f * l, 1 - 0.06f * l, 1 + 0.03f * l);
        }
        // Awake breathing is fast and shallow. Sleeping breathing is slower and twice as deep. The
        // sleep weight blends between them.
        float breath = Rigs.sin(t * 0.09f) * 0.014f * awake + Rigs.sin(t * 0.05f) * 0.028f * sleepW;
        p.scale(chest, 1 + breath * 0.6f, 1 + breath, 1 + breath * 0.3f);
        // ----- head look-at + curiosity -----
        float hy = Rigs.clamp(s.headYaw, -1.2f, 1.2f) * awake;
        float hp = Rigs.clamp(s.headPitch, -0.7f, 0.8f) * awake;
        p.rotY(neck, hy * 0.3f); p.rotY(head, hy * 0.55f);
        p.rotX(neck, hp * 0.25f); p.rotX(head, hp * 0.5f);
        p.rotZ(head, (d ? Rigs.curiousTilt(t, s.seed) * 0.8f : 0) * standW);
        p.rotX(neck, 0.15f * run); // head forward in the run
        p.rotX(neck, rad(-6) * happy); p.rotX(head, rad(-4) * happy);
        // idle ear twitches; ears flop with motion
        if (d) Rigs.earTwitch(p, earL[0], earR[0], t, s.seed, awake * 0.7f);
        float earFlop = -bob * 0.35f;
        for (Part[] e : ears) { p.rotX(e[0], earFlop * 0.4f - surge * 0.15f - 0.3f * run); p.rotX(e[1], earFlop * 0.5f); }
        p.rotZ(earL[1], sway * 0.1f); p.rotZ(earR[1], sway * 0.1f);
        // tail: a slow calm sway while awake, a brisker wag when happy or during two emotes
        float wagA = d ? Math.max(s.play(6), s.play(12)) : 0;
        float calm = 0.06f * awake, brisk = 0.16f * Rigs.clamp(happy * 0.7f + wagA, 0, 1) * awake;
        p.rotY(tail, Rigs.sin(t * 0.08f) * calm + Rigs.sin(t * 0.30f) * brisk - sway * 0.3f);
        p.rotX(tail, bob * 0.1f);

        // jaw: closed when quiet, a little open when happy or running
        float jawOpen = happy * (0.12f + 0.05f * Rigs.sin(t * 0.7f)) + run * 0.12f;
        // Each pose layer is skipped once its weight is negligible.
        if (sitW > 0.001f) sitLayer(p, sitW);
        if (sleepW > 0.001f) sleepLayer(p, sleepW);
        if (rear > 0.001f) rearLayer(p, rear);
        // Emotes add to the base jaw opening. The sum is clamped only at the end, to 0..0.8, so
        // emotes that open the mouth together cannot unhinge it.
        if (d) jawOpen = actions(p, s, cur, standW, jawOpen, pawA, sing, eat, groom, rear);
        p.rotX(jaw, Rigs.clamp(jawOpen, 0, 0.8f));
        // expression writes blink into lids[0] and squint into lids[1]. The array is reused every
        // frame.
        expression(s, lids);
        float blink = lids[0], squint = lids[1];
        // eyes shut during these emotes, and while reared up for action 1
        if (cur == 12 || cur == 25 || cur == 27 || cur == 16
                || (cur == 1 && rear > 0.5f)) blink = 1;
        // grooming and eating half squint
        if (groom > 0.5f || eat > 0.5f) squint = Math.max(squint, 0.5f);
        // Singing keeps the eyes at least 60% closed.
        if (cur == 18) blink = Math.max(blink, 0.6f);
        // eyes wide open for these emotes
        if (cur == 24 || cur == 26) { squint = 0; blink = 0; }
        // Emote 24 fixes the gaze at 0 instead of following the look target.
        int g = cur == 24 ? 0 : gaze(s);
        poseEye(p, eyeR, blink, squint, g);
        poseEye(p, eyeL, blink, squint, g); // both eyes move as one

        // Rearing counts 1.6 times toward the gear lift. At rear 0.5 this already gives 0.8.
        poseGear(p, s, Math.max(sitW, rear * 1.6f), 0.15f * run);
    }

    /** Fore-aft leg swing + knee-lift for the quadruped gait, scaled by walk amount. */
    private static void legStep(Pose p, Part up, Part low, Part pw, float phase, float amt,
                                float swingK, float liftK) {
        // Below this amount the legs are left untouched, so standing still adds nothing.
        if (amt <= 0.001f) return;
        float swing = Rigs.sin(phase) * swingK * amt;
        // The knee only lifts while cos(phase) is negative. That is the half of the cycle between
        // a quarter and three quarters, when the leg swings forward.
        float lift = Math.max(0, -Rigs.cos(phase)) * amt;
        p.rotX(up, swing);
        p.rotX(low, liftK * lift);
        // The paw counter-rotates the swing and half the knee bend, so it stays roughly level
        // through the stride.
        p.rotX(pw, -swing - 0.5f * liftK * lift);
    }

    private void sitLayer(Pose p, float w) {
        // The body pitches back 56° and slides back onto its rump. The legs are bent against this
        // tilt so the paws stay under it.
        p.rotX(body, rad(-56) * w).move(body, 0, -0.6f * w, -3 * w);
        p.rotX(neck, rad(38) * w); p.rotX(head, rad(14) * w);
        p.rotX(legBR, rad(-34) * w); p.rotX(legBL, rad(-34) * w);
        p.rotZ(legBR, rad(-16) * w); p.rotZ(legBL, rad(16) * w);
        p.rotX(pawBR, rad(-30) * w); p.rotX(pawBL, rad(-30) * w);
        p.rotX(legFR, rad(26) * w); p.rotX(legFL, rad(26) * w);
        p.rotZ(legFR, rad(-10) * w); p.rotZ(legFL, rad(10) * w);
        p.rotX(lowFR, rad(-30) * w); p.rotX(lowFL, rad(-30) * w);
        p.rotX(tail, rad(40) * w);
    }

    private void sleepLayer(Pose p, float w) {
        // The body drops 3.4 so it lies on the ground. The forelegs fold forward and the hind legs
        // fold back beneath it.
        p.move(body, 0, -3.4f * w, 0);
        p.rotX(legFR, rad(-76) * w); p.rotX(legFL, rad(-76) * w);
        p.rotZ(legFR, rad(-8) * w); p.rotZ(legFL, rad(8) * w);
        p.rotX(pawFR, rad(76) * w); p.rotX(pawFL, rad(76) * w);
        p.rotX(legBR, rad(72) * w); p.rotX(legBL, rad(72) * w);
        p.rotZ(legBR, rad(-10) * w); p.rotZ(legBL, rad(10) * w);
        p.rotX(pawBR, rad(-72) * w); p.rotX(pawBL, rad(-72) * w);
        p.rotX(neck, rad(14) * w); p.rotX(head, rad(2) * w); p.rotZ(head, rad(-12) * w);
        p.rotX(earR[0], rad(-12) * w); p.rotX(earL[0], rad(-12) * w);
    }

    /**
     * Reared up on its hind legs. The torso pitches toward vertical, the hind legs
     * bear its weight, the forepaws come up and out, and the head lifts.
     */
    private void rearLayer(Pose p, float w) {
        float a = rad(62) * w;                              // body tilt toward vertical
        p.rotX(body, -a).move(body, 0, 2.6f * w, -1.2f * w); // hips rise
        p.rotX(legBR, a * 0.88f); p.rotX(legBL, a * 0.88f);  // hind legs stay under the body
        p.rotX(lowBR, rad(-8) * w); p.rotX(lowBL, rad(-8) * w);
        // The chain sums to zero so the hind paws stay flat on the ground: body −a, thigh +0.88a,
        // hock −8°, paw +0.12a + 8°.
        p.rotX(pawBR, a * 0.12f + rad(8) * w);               // paws flat on the ground
        p.rotX(pawBL, a * 0.12f + rad(8) * w);
        p.rotX(legFR, rad(34) * w); p.rotX(legFL, rad(34) * w); // forepaws come up and out
        p.rotX(lowFR, rad(-50) * w); p.rotX(lowFL, rad(-50) * w);
        p.rotX(pawFR, rad(-30) * w); p.rotX(pawFL, rad(-30) * w);
        p.rotZ(legFR, rad(-8) * w); p.rotZ(legFL, rad(8) * w);
        p.rotX(neck, rad(40) * w); p.rotX(head, rad(10) * w);
        p.rotX(tail, rad(50) * w);
    }

    private float actions(Pose p, AnimState s, int cur, float standW, float jaw,
                          float pawA, float sing, float eat, float groom, float rear) {
        // Most emotes scale by the standing weight so they fade out while sitting or asleep. The
        // seated emotes use their own weights. Emotes 1 and 26 use the rear weight. Emote 25 uses
        // its raw play amount.
        float t = s.time, at = s.actionT, w = standW;
        switch (cur) {
            case 1 -> { // a gentle wobble while reared up
                float r = Rigs.sin(t * 0.55f) * rear;
                p.rotZ(body, r * 0.14f).rotY(body, r * 0.08f).move(body, r * 0.6f, Math.abs(r) * 0.4f, 0);
                p.rotZ(head, -r * 0.2f); p.rotX(neck, -0.25f * rear); p.rotX(head, -0.2f * rear);
                p.rotZ(legFR, -0.3f * rear); p.rotZ(legFL, 0.3f * rear); jaw += 0.2f * rear;
            }
            case 2 -> { // head swings side to side once per action
                float a = s.play(cur) * w;
                // at is the action's progress, so 2π·at gives one full swing over the action.
                p.rotY(neck, Rigs.sin(6.2831855f * at) * 0.45f * a);
                p.rotY(head, Rigs.sin(6.2831855f * at) * 0.4f * a); p.rotX(head, -0.1f * a);
            }
            case 3 -> { // nose down, sniffing along
                float a = s.play(cur) * w;
                p.rotX(neck, 0.5f * a); p.rotX(head, (0.2f + Rigs.sin(t * 1.6f) * 0.05f) * a);
                p.rotY(neck, Rigs.sin(t * 0.14f) * 0.3f * a);
                jaw += Math.max(0, Rigs.sin(t * 1.6f)) * 0.05f * a;
            }
            case 6 -> { // bouncing on the spot
                float a = s.play(cur) * w;
                float b = Math.abs(Rigs.sin(t * 0.4f));
                p.move(body, 0, b * 1.2f * a, 0);
                p.scale(chest, 1 + 0.04f * (1 - b) * a, 1 - 0.05f * (1 - b) * a, 1);
                p.rotZ(head, Rigs.sin(t * 0.2f) * 0.12f * a);
            }
            case 7, 10, 22 -> { // front crouched low, forelegs stretched ahead
                float a = s.play(cur) * w;
                p.rotX(body, 0.22f * a); p.move(body, 0, -1.4f * a, 0);
                p.rotX(legFL, -0.85f * a); p.rotX(legFR, -0.85f * a);
                p.rotX(pawFL, 0.6f * a); p.rotX(pawFR, 0.6f * a);
                p.rotX(legBL, -0.22f * a); p.rotX(legBR, -0.22f * a);
                p.rotX(neck, cur == 22 ? 0.3f * a : -0.2f * a);
                if (cur == 7) {
                    jaw += 0.55f * a;
                    p.rotX(head, -0.25f * a);
                }
            }
            case 8 -> { // licks its raised right forepaw
                float l = Rigs.sin(t * 0.9f);
                p.rotX(legFR, (-1.3f + l * 0.08f) * groom);
                p.rotZ(legFR, -0.45f * groom); p.rotY(legFR, -0.3f * groom);
                p.rotX(lowFR, -0.6f * groom);
                p.rotX(head, (0.3f + l * 0.08f) * groom); p.rotY(head, 0.3f * groom);
                jaw += Math.max(0, l) * 0.25f * groom;
            }
            case 11 -> { // shakes itself, cheek ruff puffed out
                float a = s.play(cur) * w;
                float sh = Rigs.sin(t * 2.2f) * a;
                p.rotZ(body, sh * 0.2f); p.rotZ(head, -sh * 0.3f);
                p.rotZ(earL[0], -sh * 0.3f); p.rotZ(earR[0], -sh * 0.3f);
                p.scale(cheekP, 1 + 0.08f * a, 1 + 0.06f * a, 1);
            }
            case 12 -> { // head rocking, ears back
                float a = s.play(cur) * w;
                p.rotZ(head, Rigs.sin(t * 0.3f) * 0.25f * a); p.rotX(neck, -0.2f * a);
                p.rotZ(body, Rigs.sin(t * 0.3f) * 0.05f * a);
                for (Part[] e : ears) p.rotX(e[0], -0.3f * a);
                jaw += 0.1f * a;
            }
            case 13 -> { // holds food in both forepaws and chews
                float chew = Rigs.sin(t * 0.8f);
                p.rotX(legFR, -1.15f * eat); p.rotX(legFL, -1.15f * eat);
                p.rotZ(legFR, -0.3f * eat); p.rotZ(legFL, 0.3f * eat);
                p.rotX(lowFR, -0.9f * eat); p.rotX(lowFL, -0.9f * eat);
                p.rotX(head, (0.18f + chew * 0.04f) * eat);
                jaw += Math.max(0, chew) * 0.3f * eat;
            }
            case 14 -> { // raises the right forepaw
                p.rotX(legFR, (-1.45f + Rigs.sin(t * 0.5f) * 0.12f) * pawA);
                p.rotZ(legFR, -0.3f * pawA); p.rotX(lowFR, 0.3f * pawA);
                p.rotZ(head, 0.18f * pawA); jaw += 0.12f * pawA;
            }
            case 15 -> { // low on the ground, one full roll
                float a = s.play(cur) * w;
                p.move(body, 0, -2.6f * a, 0);
                p.rotX(legFL, -0.8f * a); p.rotX(legFR, -0.8f * a);
                p.rotX(legBL, 0.6f * a); p.rotX(legBR, 0.6f * a);
                // An eased full turn over the action, so the roll ends where it started.
                p.rotZ(body, Rigs.ease(at) * 6.2831855f);
            }
            case 16 -> { // lying on its back, paws in the air
                // Reaches full strength at 40% of the emote's play amount. 2.9 rad turns the body
                // almost onto its back.
                float k = Math.min(1, s.play(cur) * 2.5f) * w;
                p.move(body, 0, -1.8f * k, 0).rotZ(body, 2.9f * k);
                p.rotX(legFL, -0.4f * k); p.rotX(legFR, -0.4f * k);
                p.rotX(legBL, 0.4f * k); p.rotX(legBR, 0.4f * k);
                p.rotZ(legFL, -0.3f * k); p.rotZ(legFR, 0.3f * k);
                p.rotZ(legBL, -0.3f * k); p.rotZ(legBR, 0.3f * k);
                p.rotX(head, 0.5f * k); jaw += 0.25f * k;
            }
            case 17 -> { // head-over-heels
                // This arc peaks at 6 halfway through the action. Meanwhile the body makes one
                // full backward flip.
                float rise = Rigs.sin(3.1415927f * at) * 6f;
                p.move(p.model.root(), 0, rise * w, 0);
                p.rotX(body, -6.2831855f * Rigs.ease(at) * w);
                p.rotX(legFL, -0.7f * w); p.rotX(legFR, -0.7f * w);
                p.rotX(legBL, 0.7f * w); p.rotX(legBR, 0.7f * w);
            }
            case 18 -> { // head raised, singing
                p.rotX(neck, -0.5f * sing); p.rotX(head, -0.35f * sing);
                p.rotX(legFR, -0.3f * sing); p.rotX(legFL, -0.3f * sing);
                jaw += (0.4f + Rigs.sin(t * 0.35f) * 0.1f) * sing;
            }
            case 19 -> { // forepaws working in turn
                float a = s.play(cur) * w, r = Rigs.sin(t * 1.4f);
                p.rotX(body, 0.14f * a); p.rotX(neck, 0.4f * a);
                p.rotX(legFL, (-0.45f + r * 0.55f) * a);
                p.rotX(lowFL, Math.max(0, r) * 0.8f * a);
                p.rotX(legFR, (-0.45f - r * 0.55f) * a);
                p.rotX(lowFR, Math.max(0, -r) * 0.8f * a);
                p.rotY(tail, r * 0.2f * a);
            }
            case 20 -> { // crouched flat, head low, ears back
                float a = s.play(cur) * w;
                p.move(body, 0, -2.2f * a, 0); p.rotX(body, 0.06f * a);
                p.rotX(legFL, -0.7f * a); p.rotX(legFR, -0.7f * a);
                p.rotX(lowFL, 0.8f * a); p.rotX(lowFR, 0.8f * a);
                p.rotX(legBL, -0.4f * a); p.rotX(legBR, -0.4f * a);
                p.rotX(lowBL, 0.8f * a); p.rotX(lowBR, 0.8f * a);
                p.rotX(neck, 0.5f * a); p.rotX(head, 0.15f * a);
                for (Part[] e : ears) p.rotX(e[0], -0.6f * a);
            }
            case 21 -> { // hopping on the spot
                float a = s.play(cur) * w;
                float hop = Math.abs(Rigs.sin(t * 0.45f));
                p.move(p.model.root(), 0, hop * 2.5f * a, 0);
                p.rotX(legFL, -0.9f * hop * a); p.rotX(legFR, -0.9f * hop * a);
                jaw += 0.3f * a;
            }
            case 23 -> { // swaying to a beat, forepaws lifting in turn
                float a = s.play(cur) * w;
                float beat = Rigs.sin(t * 0.4f);
                p.rotZ(body, beat * 0.16f * a); p.rotZ(head, -beat * 0.22f * a);
                p.move(body, 0, Math.abs(beat) * 1.2f * a, 0);
                p.rotX(legFL, Math.max(0, beat) * -0.7f * a);
                p.rotX(legFR, Math.max(0, -beat) * -0.7f * a);
                jaw += 0.15f * a;
            }
            case 24 -> { // head up, ears forward
                float a = s.play(cur) * w;
                p.rotX(neck, -0.25f * a); p.rotX(head, -0.1f * a);
                for (Part[] e : ears) p.rotX(e[0], 0.25f * a);
            }
            case 25 -> { // head thrown back, mouth wide open
                float a = s.play(cur);
                p.rotX(neck, -0.3f * a); p.rotX(head, -0.35f * a);
                for (Part[] e : ears) p.rotX(e[0], -0.3f * a);
                jaw += 0.8f * a;
            }
            case 26 -> { // reared up, scanning around once
                // The scan waits until a quarter of the action has passed. It then sweeps once
                // over the next 60%. For example, at 0.55 maps to 0.5, which is the midpoint of
                // the sweep.
                float scan = Rigs.sin(6.2831855f * Rigs.clamp((at - 0.25f) / 0.6f, 0, 1));
                p.rotX(neck, -0.15f * rear); p.rotX(head, (-0.3f + Rigs.sin(t * 1.8f) * 0.05f) * rear);
                p.rotY(neck, scan * 0.35f * rear); p.rotY(head, scan * 0.3f * rear);
                for (Part[] e : ears) p.rotX(e[0], 0.2f * rear);
                p.rotX(lowFR, Rigs.sin(t * 0.3f) * 0.1f * rear);
                p.rotX(lowFL, -Rigs.sin(t * 0.3f) * 0.1f * rear);
                jaw += Math.max(0, Rigs.sin(t * 1.8f)) * 0.06f * rear;
            }
            case 28 -> { // low, head forward, forepaws stepping with the gait
                // Reaches full strength at a third of the play amount.
                float a = Math.min(1, s.play(cur) * 3f) * w;
                p.move(body, 0, -1.2f * a, 0); p.rotX(neck, 0.3f * a); p.rotX(head, -0.12f * a);
                p.rotX(lowFL, 0.5f * Math.max(0, -Rigs.cos(s.walkPhase)) * a);
                p.rotX(lowFR, 0.5f * Math.max(0, Rigs.cos(s.walkPhase)) * a);
                p.rotX(legBL, -0.25f * a); p.rotX(legBR, -0.25f * a);
                p.rotX(lowBL, 0.4f * a); p.rotX(lowBR, 0.4f * a);
                for (Part[] e : ears) p.rotX(e[0], 0.2f * a);
            }
            default -> { }
        }
        // a full spin on the spot
        if (cur == 4) p.rotY(p.model.root(), Rigs.ease(at) * 6.2831855f);
        // shared jump arc: a jump in place, or a leap forward
        float j = cur == 5 ? Rigs.jump(s, 4f) : cur == 9 ? Rigs.sin(3.1415927f * at) * 3f : 0;
        // The jump arc is only applied while it is above the ground.
        if (j > 0) {
            // The leap forward moves up to 3 along z by the end of the action.
            p.move(p.model.root(), 0, j * w, cur == 9 ? at * 3f * w : 0);
            // The legs tuck fully once the arc reaches a height of 3.
            float tuck = Rigs.clamp(j / 3f, 0, 1) * w;
            p.rotX(legFL, -0.6f * tuck); p.rotX(legFR, -0.6f * tuck);
            p.rotX(legBL, 0.6f * tuck); p.rotX(legBR, 0.6f * tuck);
            // During the leap the body pitches from +0.3 down to −0.3, so it lands nose first.
            if (cur == 9) p.rotX(body, (0.3f - 0.6f * at) * w);
        }
        return jaw;
    }

    @Override
    public float height() { return 17; }

    @Override
    public float radius() { return 9; }
}

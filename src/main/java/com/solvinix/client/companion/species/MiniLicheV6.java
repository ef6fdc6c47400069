/*
 * Builds, paints and animates a small robed lich companion on a biped base. define lays out a tree
 * of parts and cubes (hem, robe, phylactery, cape, stepped skull, tilted spiked crown, arms with a
 * staff holding a gem and flame, feet) and keeps them in fields. paintCoat then colours each of
 * those cubes texel by texel from a Coat, which is picked by companion id, built from a five-entry
 * palette, or left as CLASSIC. extras adds per-frame motion on top of the base pose, driven by
 * time, sleep and happiness.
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
 * Mini Liche v6 : robe, cape, phylactère lumineux, couronne à pointes et
 * bâton à gemme enflammée. Coat givré (mini_liche_givre) avec couronne de
 * glace et lucioles.
 */
public final class MiniLicheV6 extends BipedV6 {

    /** Matières et couleurs d'un coat : os, robe, sombre, couronne, iris, âme, givre, lucioles. */
    public record Coat(Mat bone, Mat robe, Mat dark, Mat crown, int iris, int soul, boolean ice, int fireflies) {}

    /**
     * ice is false and fireflies is 0, so crownC never adds sparkles and fireflyColor returns 0
     * for this coat.
     */
    public static final Coat CLASSIC = new Coat(
            Mat.hard("bone", 0x7E7466, 0xA89E8A, 0xCEC4AE, 0xE8E0CC, 0xFAF6EA),
            Mat.cloth("lichRobe", 0x140E1C, 0x20182C, 0x2C2240, 0x3A2A48, 0x56426C),
            Mat.cloth("lichDark", 0x08060C, 0x100C16, 0x18121F, 0x1E1626, 0x30243C),
            Mat.GOLD, 0x48E890, 0x4CFF8E, false, 0);
    /**
     * ice is true, which turns on the glowing frost flecks in crownC; fireflies is what
     * fireflyColor returns for "mini_liche_givre".
     */
    public static final Coat GIVRE = new Coat(
            Mat.hard("frostBone", 0x76869C, 0xA2B4C8, 0xC8D8E6, 0xEAF4FA, 0xFFFFFF),
            Mat.cloth("frostRobe", 0x0E1A2A, 0x16283E, 0x203852, 0x2A4A6A, 0x426A8E),
            Mat.cloth("frostDark", 0x060A14, 0x0A1220, 0x0E1A2C, 0x14243A, 0x223A58),
            Mat.hard("soulIce", 0x3A7896, 0x58A0C0, 0x84C8E0, 0xB6EAF6, 0xF0FFFF),
            0x80F0FF, 0xA8FFF0, true, 0xA8FFF0);

    /** Coats connus, par id de compagnon. */
    public static final Map<String, Coat> COATS = Map.of(
            "mini_liche", CLASSIC, "mini_liche_givre", GIVRE);

    /** Coat d'un compagnon : coat connu par id, sinon dérivé de la palette, sinon CLASSIC. */
    public static Coat coat(String id, int[] pal) {
        // A null id skips the lookup, because maps made by Map.of throw NullPointerException on
        // get(null).
        Coat c = id == null ? null : COATS.get(id);
        if (c != null) return c;
        // Indices 0 to 4 are read below, so a null or shorter palette falls back to CLASSIC.
        if (pal == null || pal.length < 5) return CLASSIC;
        // The crown is always gold, with no ice and no fireflies; e.g. pal {b, r, d, 7, 0} gives
        // iris 7 and soul 7, because a zero pal[4] reuses pal[3].
        return new Coat(
                Mat.derived("bone", Mat.Kind.HARD, pal[0]),
                Mat.derived("robe", Mat.Kind.CLOTH, pal[1]),
                Mat.derived("dark", Mat.Kind.CLOTH, pal[2]),
                Mat.GOLD, pal[3], pal[4] != 0 ? pal[4] : pal[3], false, 0);
    }

    /**
     * Filled by define and read by paintCoat and extras, so painting and animation rely on define
     * having built the model first.
     */
    private Part phyl, crownP, staff, gem, flame;
    private Cube hem, robe, phylC, neckC, skull, cap1, cap2, jawC;
    private Cube wallF, wallB, wallS, spike, spikeHi;
    private Cube sleeve, cuff, fist, foot, shaft, claw, gemC, flameA, flameB, capeC;
    /**
     * Holds the skull and both cap slabs, not the crown part; it is passed whole to x.dome so all
     * three are shaded as one group.
     */
    private Cube[] crown;

    public MiniLicheV6() {
        super("mini_liche");
        legSwing = 0.35f;
        armSwing = 0.5f;
        waddle   = 0.09f;
        armRest  = rad(10);
        sitDrop  = 2.5f;
    }

    @Override
    protected void define(CompanionModel m) {
        Part root = m.root();
        body = root.child("body", 0, 4, 0);
        hem = body.cube("hem", -3.5f, -3, -3, 7, 3, 6);
        chest = body.child("chest", 0, 0, 0);
        // The robe's bottom face is hidden because it sits on the wider hem's top at y 0.
        robe = chest.cube("robe", -2.5f, 0, -2, 5, 5, 4).hide(Face.BOTTOM);
        phyl = chest.child("phyl", 0, 2, 2.5f);                     // phylactère
        // The cube spans z 2 to 3 once the part's offset of 2.5 is added, so its back lies flush
        // on the robe front at z 2 and is hidden.
        phylC = phyl.cube("phyl", -1, -1, -0.5f, 2, 2, 1).hide(Face.BACK);

        // Pivots at the robe's top back edge, with the 6-tall cloth hanging down; it is the only
        // entry in danglers.
        Part capeP = chest.child("cape", 0, 5, -2.5f).rot(8, 0, 0);
        capeC = capeP.cube("cape", -3, -6, -1, 6, 6, 1);
        danglers = new Part[] {capeP};

        neck = chest.child("neck", 0, 5, 0);
        neckC = neck.cube("neck", -1, 0, -1, 2, 1, 2);
        gear(neck, 1, 0, -1, 1, 1, false);
        scarf(neck, 1, 0, -1, 1);

        head = neck.child("head", 0, 1, 0);
        // The skull and two smaller slabs at y 5 and y 6 form a stepped top; the slabs hide their
        // bottoms, which rest on the layer below.
        skull = head.cube("skull", -4, 0, -3, 8, 5, 7);
        cap1 = head.cube("cap1", -3, 5, -2, 6, 1, 5).hide(Face.BOTTOM);
        cap2 = head.cube("cap2", -2, 6, -1, 4, 1, 3).hide(Face.BOTTOM);
        crown = new Cube[] {skull, cap1, cap2};
        jaw = head.child("jaw", 0, 0, -1);
        jawC = jaw.cube("jaw", -3, -1, 0, 6, 1, 5);

        eyeR = eye(head, "eyeR", -3, 4, 2, 2, 4, -2, 2, -1, 0);
        eyeL = eye(head, "eyeL", 1, 4, 2, 2, 4, 1, 2, 0, 1);

        // Couronne : murs avant/arrière/côtés + pointes, légèrement inclinée.
        crownP = head.child("crown", 0, 4, 0).rot(-4, 0, 7);
        // The walls span x -5 to 5, one unit outside the 8-wide skull; front at z 4, back at z -4,
        // and the side wall plus its mirror at x 4 close the ring.
        wallF = crownP.cube("wallF", -5, 0, 4, 10, 2, 1);
        wallB = crownP.cube("wallB", -5, 0, -4, 10, 2, 1);
        wallS = crownP.cube("wallS", -5, 0, -3, 1, 2, 7);
        crownP.mirror(wallS, 4, 0, -3);
        // The centre front spike is 3 tall, against 2 for the shared corner spikes.
        spikeHi = crownP.cube("spikeHi", -0.5f, 2, 4, 1, 3, 1);
        spike = crownP.cube("spike", -5, 2, 4, 1, 2, 1);
        // One spike cube is reused at four front positions (x -5, -3, 2, 4) and the two back
        // corners (x -5 and 4).
        crownP.share(spike, 4, 2, 4);
        crownP.share(spike, -3, 2, 4);
        crownP.share(spike, 2, 2, 4);
        crownP.share(spike, -5, 2, -4);
        crownP.share(spike, 4, 2, -4);

        armR = body.child("armR", -3.5f, 8.5f, 0);
        sleeve = armR.cube("sleeve", -1, -3, -1, 2, 3, 2).hide(Face.TOP);
        foreR = armR.child("foreR", 0, -3, 0);
        cuff = foreR.cube("cuff", -1.5f, -2, -1.5f, 3, 2, 3);
        fist = foreR.cube("fist", -1, -3, -1, 2, 1, 2);

        armL = body.child("armL", 3.5f, 8.5f, 0);
        // The left arm copies the right sleeve, cuff, fist and foot through mirror, so they are
        // never painted on their own.
        armL.mirror(sleeve, -1, -3, -1);
        foreL = armL.child("foreL", 0, -3, 0);
        foreL.mirror(cuff, -1.5f, -2, -1.5f);
        foreL.mirror(fist, -1, -3, -1);

        // A child of the right forearm, so it follows that arm; the shaft runs from y -3 to 8, the
        // claw sits at 8, and the gem is centred at 10.5.
        staff = foreR.child("staff", 0, -2.5f, 0);                 // bâton : griffe + gemme + flamme
        shaft = staff.cube("shaft", -0.5f, -3, -0.5f, 1, 11, 1);
        claw = staff.cube("claw", -1.5f, 8, -1.5f, 3, 1, 3);
        gem = staff.child("gem", 0, 10.5f, 0);
        gemC = gem.cube("gem", -1, -1, -1, 2, 2, 2);
        flame = gem.child("flame", 0, 1, 0).detail(0.5f);
        // Two 3-wide slabs crossed at right angles, so the cut-out flame reads from every side.
        flameA = flame.cube("flameA", -1.5f, 0, -0.5f, 3, 3, 1);
        flameB = flame.cube("flameB", -0.5f, 0, -1.5f, 1, 3, 3);

        legR = body.child("legR", -1.5f, 0, 0);
        footR = legR.child("footR", 0, -3, 0);
        foot = footR.cube("foot", -1, -1, -0.5f, 2, 1, 4);
        legL = body.child("legL", 1.5f, 0, 0);
        footL = legL.child("footL", 0, -3, 0);
        footL.mirror(foot, -1, -1, -0.5f);
    }

    @Override
    protected void paintCoat(Painter p, PixelPainter x, String companionId) {
        // soul2 is the soul colour blended 45% toward white, used as the highlight on every
        // glowing piece.
        Coat c = coat(companionId, p.look.palette());
        Mat rb = c.robe, dk = c.dark, gold = Mat.GOLD, cm = c.crown;
        int soul2 = Col.mix(c.soul, 0xFFFFFF, 0.45f);

        // Checks run in order: bottom face first, then side row 1 gold, then a soul dot on side
        // row 0 in every third column (i = 1, 4, 7), then front column 3 gold.
        p.fill(hem, t -> {                                          // ourlet : dents + liseré doré + points d'âme
            if (t.side()) x.jag(t, 1);
            if (t.face == Face.BOTTOM) return x.c(rb, t, -2);
            if (t.side() && t.j == 1) return x.c(gold, t, -1);
            if (t.side() && t.j == 0 && t.i % 3 == 1) { t.glow = c.soul; t.glowA = 0.7f; return c.soul; }
            if (t.face == Face.FRONT && t.i == 3) return x.c(gold, t);
            return x.c(rb, t, t.j >= 2 ? -1 : 0);
        });
        p.fill(robe, t -> {
            // Front column 2 is a gold stripe whose top row (j = 4) is one tone brighter.
            if (t.face == Face.FRONT && t.i == 2) return x.c(gold, t, t.j == 4 ? 1 : 0);
            if (t.face == Face.TOP) return x.c(rb, t, 1);
            return x.c(rb, t);
        });
        p.fill(phylC, t -> {                                        // phylactère : monture dorée + face d'âme
            if (t.face != Face.FRONT) return x.c(gold, t, -1);
            t.glow = c.soul; t.glowA = 0.95f;
            return (t.i == 0 && t.j == 0) ? soul2 : c.soul;
        });
        p.fill(capeC, t -> {                                        // cape : bords déchirés + bords dorés
            x.jag(t, 1);
            if (t.face == Face.FRONT) return x.c(rb, t, -1);
            // The side edge columns are 0 and ceil(fw) - 1, e.g. 0 and 5 for a 6-wide face.
            if (t.side() && (t.i == 0 || t.i == (int) Math.ceil(t.fw) - 1)) return x.c(gold, t, -1);
            return x.c(dk, t, 1);
        });

        p.fill(neckC, t -> x.c(c.bone, t, -1));
        // The front stays flat bone so the face stamp below is drawn on a plain base.
        p.fill(skull, t -> t.face == Face.BOTTOM ? x.c(c.bone, t, -1)
                : t.face == Face.FRONT ? x.c(c.bone, t) : x.dome(c.bone, t, crown));
        p.fill(cap1, t -> x.dome(c.bone, t, crown));
        p.fill(cap2, t -> x.dome(c.bone, t, crown));

        // Maps stamp letters to colours: sockets, nose and teeth come from the dark material, the
        // iris from the coat, and the tooth tone from bone tone 4.
        Map<Character, Integer> vis = PixelPainter.pal('S', dk.tone(0), 's', 0x0A080C, 'I', c.iris,
                'N', dk.tone(1), 'd', dk.tone(0), 'T', c.bone.tone(4));
        x.stamp(skull, Face.FRONT, 0, 1, new String[] {".SS..SS.", ".Is..sI.", "...NN...", ".TdTTdT."}, vis);
        // Columns 1 and 6 match the two 'I' texels in the second stamp row.
        for (int i : new int[] {1, 6}) x.glow(skull, Face.FRONT, i, 2, c.iris, 0.45f);    // pupilles
        p.fill(jawC, t -> x.c(c.bone, t, t.face == Face.BOTTOM ? -1 : 0));
        x.stamp(jawC, Face.FRONT, 0, 0, new String[] {".d..d."}, vis);

        // On the 10-wide front, columns 4 and 5 of row 1 are the centre gem, set between joints at
        // columns 3 and 6.
        p.fill(wallF, t -> {                                        // couronne : gemme centrale + sertis
            if (t.face == Face.FRONT && (t.i == 4 || t.i == 5) && t.j == 1) {
                t.glow = c.soul; t.glowA = 0.95f; return soul2;
            }
            if (t.face == Face.FRONT && (t.i == 3 || t.i == 6) && t.j == 1) return cm.tone(1);          // joints sertis
            return crownC(x, c, t);
        });
        p.fill(wallB, t -> crownC(x, c, t));
        p.fill(wallS, t -> crownC(x, c, t));
        // The bottom row of each spike's sides uses the brightest crown tone; everything else is
        // shaded by crownC.
        p.fill(spike, t -> (t.j == 0 && t.side()) ? cm.tone(4) : crownC(x, c, t));
        p.fill(spikeHi, t -> (t.j == 0 && t.side()) ? cm.tone(4) : crownC(x, c, t));

        p.fill(sleeve, t -> x.c(rb, t));
        p.fill(cuff, t -> t.face == Face.BOTTOM ? x.c(dk, t)
                : t.side() && t.j == 1 ? x.c(gold, t, -1) : x.c(rb, t));
        p.fill(fist, t -> x.c(c.bone, t, t.face == Face.TOP ? -1 : 0));
        p.fill(foot, t -> x.c(c.bone, t, t.face == Face.TOP ? 0 : -1));

        // Gold bands on side rows 0 and 7; the rest is dark oak, one tone up.
        p.fill(shaft, t -> (t.side() && (t.j == 0 || t.j == 7)) ? x.c(gold, t) : x.c(Mat.DARK_OAK, t, 1));
        p.fill(claw, t -> x.c(gold, t, t.face == Face.TOP ? 0 : -1));
        p.fill(gemC, t -> {
            t.glow = c.soul; t.glowA = 0.9f;
            // The top face and one side corner texel are highlights, and the bottom is darkened to
            // 60%.
            boolean hot = t.face == Face.TOP || (t.side() && t.i == 0 && t.j == 0);
            return hot ? soul2 : (t.face == Face.BOTTOM ? Col.shade(c.soul, 0.6f) : c.soul);
        });

        for (Cube f : new Cube[] {flameA, flameB}) {                // flamme : deux plans croisés découpés
            p.fill(f, t -> {
                // Front and back use one cut-out mask, and the sides use its left-right mirror, so
                // the crossed planes outline the same flame.
                if (t.face == Face.FRONT || t.face == Face.BACK)
                    x.keepXY(t, PixelPainter.mask("_#_", "##_", "###"));
                else x.keepZY(t, PixelPainter.mask("_#_", "_##", "###"));
                t.glow = c.soul; t.glowA = 0.9f;
                // The colour whitens upward: rows 2 and above are 60% white, row 1 is 25%, and row
                // 0 is pure soul.
                return t.j >= 2 ? Col.mix(c.soul, 0xFFFFFF, 0.6f)
                        : t.j == 1 ? Col.mix(c.soul, 0xFFFFFF, 0.25f) : c.soul;
            });
        }

        for (VanillaSpecies.Eye e : new VanillaSpecies.Eye[] {eyeR, eyeL}) {
            // Only the top row of the front face gets tone 1; every other texel gets tone 3.
            p.fill(e.upperCube, t -> t.face == Face.FRONT && t.j == (int) Math.ceil(t.fh) - 1
                    ? c.bone.tone(1) : c.bone.tone(3));
            p.fill(e.lowerCube, t -> c.bone.tone(2));
            p.fill(e.pupilCube, t -> { t.glow = c.soul; t.glowA = 0.9f; return soul2; });
        }
    }

    /** Teinte de la couronne, avec éclats de givre lumineux fixes quand c'est un coat glacé. */
    private static int crownC(PixelPainter x, Coat c, Texel t) {
        // Tones 3 and up on an ice coat become glowing tone 4 when the texel's hash is a multiple
        // of 5; hashing u and v keeps the flecks in fixed places.
        int ti = x.index(c.crown, t, 0);
        if (c.ice && ti >= 3 && SkinNoise.hash(t.u, t.v, 0x1CE) % 5 == 0) {
            t.glow = c.crown.tone(4); t.glowA = 0.7f;
            return c.crown.tone(4);
        }
        return c.crown.tone(ti);
    }

    @Override public int fireflyColor(String companionId) {
        // Only the two known coats can give a non-zero colour; palette-derived and unknown ids get
        // 0.
        Coat c = companionId == null ? null : COATS.get(companionId);
        return c == null ? 0 : c.fireflies;
    }

    @Override
    protected float extras(Pose p, AnimState s, Mix m, float jaw) {
        // awake fades the pulse and float as sleep rises; joy drives the raised staff and the
        // larger gem and flame.
        float t = s.time, awake = 1 - m.sleep, joy = m.happy;
        // Math.max keeps the pulse at or above rest size, so the scale stays between 1 and 1.12.
        p.scale(phyl, 1 + 0.12f * Math.max(0, Rigs.sin(t * 0.25f)) * awake);      // pulsation du phylactère
        p.rotY(gem, t * 0.05f);
        p.move(gem, 0, Rigs.sin(t * 0.12f) * 0.5f * awake, 0);                    // gemme qui flotte
        // The two sines give a flicker between 0.82 and 1.18; joy can stretch it by up to 1.5, and
        // full sleep cuts it to 0.4.
        float fl = 1 + 0.12f * Rigs.sin(t * 0.9f) + 0.06f * Rigs.sin(t * 2.3f);
        p.scale(flame, 1, fl * (1 + 0.5f * joy) * (1 - 0.6f * m.sleep), 1);
        p.scale(gem, 1 + 0.35f * joy);
        p.rotZ(armR, joyArms * 0.75f * joy).rotX(armR, -2.6f * joy).rotX(foreR, 0.25f * joy)
                .rotX(staff, 2.35f * joy);                                        // bras + bâton levés
        // Follows the first spring value, plus a slow sway of 0.03.
        p.rotZ(crownP, s.spring[0] * 0.15f + Rigs.sin(t * 0.05f) * 0.03f);        // couronne qui ballotte
        // The jaw opens 0.2 further at full happiness.
        return jaw + 0.2f * joy;
    }

    @Override public float height() { return 18f; }
    @Override public float radius() { return 4.5f; }
}

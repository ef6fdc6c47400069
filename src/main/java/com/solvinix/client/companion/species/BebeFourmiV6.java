/*
 * Builds and animates a six-legged ant-like companion on top of the hexapod base. define fills the
 * inherited body, neck, head, antenna, tail, leg and lower-leg fields and keeps cube handles,
 * which paintCoat then colours from a Coat resolved by id, else from a palette of at least five
 * entries, else SOLDAT. extras layers mandible clicks, antenna drumming and a rearing cheer on the
 * inherited motion each frame. fireflyColor reports a colour only for registered ids.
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

import java.util.Map;

/** Bébé fourmi : hexapode avec mandibules, antennes coudées et gaster rayé. Deux robes :
 *  soldat (rayures ambre) et feu (perles d'antenne lumineuses, lucciole). */
public final class BebeFourmiV6 extends HexapodV6 {

    /**
     * bud is the antenna-tip colour, budGlow lets that tip emit light when the look allows glow,
     * and fireflies is the firefly colour, 0 for SOLDAT.
     */
    public record Coat(Mat chitin, Mat stripe, int bud, int iris, boolean budGlow, int fireflies) { }

    public static final Coat SOLDAT = new Coat(
            Mat.hard("antChitin", 0x2A1006, 0x40180A, 0x58220E, 0x6A2E14, 0x8E4626),
            Mat.hard("antAmber", 0x8A5A0E, 0xB07612, 0xCC8A18, 0xE39A1C, 0xF8C050),
            0xFFD064, 0x40B870, false, 0);
    public static final Coat FEU = new Coat(
            Mat.hard("fireChitin", 0x4E1008, 0x781A0C, 0x9C2612, 0xB8301A, 0xDA5A36),
            Mat.hard("fireBand", 0x100804, 0x1A0C06, 0x221008, 0x2A140A, 0x44261A),
            0xFF8A30, 0xFFB040, true, 0xFF7A20);

    public static final Map<String, Coat> COATS = Map.of("bebe_fourmi", SOLDAT, "bebe_fourmi_feu", FEU);

    public static Coat coat(String id, int[] pal) {
        Coat c = id == null ? null : COATS.get(id);
        if (c != null) return c;
        if (pal == null || pal.length < 5) return SOLDAT;
        // Slots 0 to 3 give chitin, stripe, bud and iris, and any non-zero slot 4 turns budGlow
        // on; derived coats never have fireflies.
        return new Coat(Mat.derived("chitin", Mat.Kind.HARD, pal[0]),
                Mat.derived("stripe", Mat.Kind.HARD, pal[1]), pal[2], pal[3], pal[4] != 0, 0);
    }

    private Part mandR, mandL, gaster;

    public BebeFourmiV6() {
        super("bebe_fourmi");
        // Antenna and tail amplitudes read by the inherited animation.
        antCalm = 0.12f;      // amplitude des antennes au calme
        antJoy = 0.4f;        // amplitude des antennes en joie
        tailJoy = 0.2f;
    }

    /**
     * Middle joint of each leg, between the hip in legs[i] and the tibia part in lows[i].
     */
    private final Part[] femur = new Part[6];
    private Cube thorax, neckC, skull, crown, mand, scape, funicle, petiole, gast, gastTop,
            femurC, tibia;

    @Override
    protected void define(CompanionModel m) {
        Part root = m.root();
        body = root.child("body", 0, 3.5f, 0);
        chest = body.child("chest", 0, 0, 0);
        thorax = chest.cube("thorax", -1.5f, -1, -2, 3, 3, 4);
        neck = body.child("neck", 0, 1, 1.5f).rot(-50, 0, 0);
        neckC = neck.cube("neckC", -1, -0.5f, -1, 2, 2, 2);
        // The head's +50 degree pitch cancels the neck's -50, so the skull stays level at the end
        // of a tilted neck.
        head = neck.child("head", 0, 1.5f, 0).rot(50, 0, 0);
        skull = head.cube("skull", -3, -1, -1, 6, 5, 5);
        crown = head.cube("crown", -2, 4, 0, 4, 1, 3).hide(Face.BOTTOM);
        eyeR = eye(head, "eyeR", -3, 3, 1, 2, 4, -3, 2, 0, 0);
        eyeL = eye(head, "eyeL", 2, 3, 1, 2, 4, 2, 2, 0, 0);
        // At z 4, the skull's front face, the two mandibles get opposite 28 degree yaws.
        mandR = head.child("mandR", -1.5f, -0.5f, 4).rot(0, 28, 0);
        mand = mandR.cube("mand", -0.5f, -0.5f, 0, 1, 1, 2).hide(Face.BACK);
        mandL = head.child("mandL", 1.5f, -0.5f, 4).rot(0, -28, 0);
        mandL.mirror(mand, -0.5f, -0.5f, 0);
        antR = new Part[2];
        antL = new Part[2];
        for (int sd = 0; sd < 2; sd++) {
            Part[] a = sd == 0 ? antR : antL;
            // sg flips the x offset and roll angles for the left side; only the right side builds
            // cubes, the left mirrors them.
            float sg = sd == 0 ? 1 : -1;
            a[0] = head.child(sd == 0 ? "antR" : "antL", -1.5f * sg, 4, 2.5f).rot(-15, 0, 25 * sg);
            a[1] = a[0].child(sd == 0 ? "antR2" : "antL2", 0, 1.5f, 0).rot(75, 0, -10 * sg);
            if (sd == 0) {
                scape = a[0].cube("scape", -0.5f, 0, -0.5f, 1, 2, 1).hide(Face.BOTTOM);
                funicle = a[1].cube("funicle", -0.5f, 0, -0.5f, 1, 3, 1).hide(Face.BOTTOM);
            } else {
                a[0].mirror(scape, -0.5f, 0, -0.5f);
                a[1].mirror(funicle, -0.5f, 0, -0.5f);
            }
        }
        noCast.add(scape);
        noCast.add(funicle);
        // gaster : pétiole, abdomen et dessus de l'abdomen
        gaster = body.child("gaster", 0, 0.5f, -2).rot(-15, 0, 0);
        petiole = gaster.cube("petiole", -1, -1, -1, 2, 2, 1);
        gast = gaster.cube("gast", -2.5f, -2, -6, 5, 4, 5);
        gastTop = gaster.cube("gastTop", -1.5f, 2, -5, 3, 1, 3).hide(Face.BOTTOM);
        tail = new Part[] { gaster };     // le gaster sert de queue
        // Front, middle and rear pairs; even indices sit on side -1, odd ones on +1.
        float[] lz = { 1.5f, 1.5f, 0, 0, -1.5f, -1.5f };
        for (int i = 0; i < 6; i++) {
            float side = (i & 1) == 0 ? -1 : 1;
            // paire avant tournée vers l'avant, paire arrière vers l'arrière
            float fwd = i < 2 ? 1 : i >= 4 ? -1 : 0;
            // Example: leg 0 (side -1, fwd 1) and leg 5 (side 1, fwd -1) both get a 28 degree yaw;
            // the middle pair gets none.
            legs[i] = body.child("hip" + i, 1.5f * side, 0.5f, lz[i]).rot(0, -side * 28 * fwd, 0);
            // The femur splays 65 degrees out from the body and the tibia bends 80 degrees back
            // down.
            femur[i] = legs[i].child("femur" + i, 0, 0, 0).rot(0, 0, 65 * side);
            lows[i] = femur[i].child("tibia" + i, 0, -2, 0).rot(0, 0, -80 * side);
            // Leg 0 is on side -1, so it builds the cubes that the other even-index legs share and
            // the odd-index legs mirror.
            if (i == 0) {
                femurC = femur[i].cube("femur", -0.5f, -2, -0.5f, 1, 2, 1).hide(Face.TOP);
                tibia = lows[i].cube("tibia", -0.5f, -3, -0.5f, 1, 3, 1).hide(Face.TOP);
            } else if (side < 0) {
                // même côté que la première patte : cubes partagés
                femur[i].share(femurC, -0.5f, -2, -0.5f);
                lows[i].share(tibia, -0.5f, -3, -0.5f);
            } else {
                // côté opposé : cubes en miroir
                femur[i].mirror(femurC, -0.5f, -2, -0.5f);
                lows[i].mirror(tibia, -0.5f, -3, -0.5f);
            }
        }
        gear(neck, 1, 0, -1, 1, 1, false);
        scarf(neck, 1, -0.5f, -1, 1);
    }

    @Override
    protected void paintCoat(Painter p, PixelPainter x, String companionId) {
        Coat c = coat(companionId, p.look.palette());
        // The look's glow flag gates every emission, so the fire coat's buds only light up when it
        // is set.
        boolean glow = p.look.glow();
        Mat ch = c.chitin;
        p.fill(thorax, t -> x.c(ch, t));
        p.fill(neckC, t -> x.c(ch, t, -1));
        p.fill(skull, t -> x.c(ch, t, t.face == Face.TOP ? 1 : 0));
        p.fill(crown, t -> x.c(ch, t, 1));
        // Front faces and the i = 0 column of side faces are two tones darker, the rest one.
        p.fill(mand, t -> x.c(ch, t, t.face == Face.FRONT || (t.side() && t.i == 0) ? -2 : -1));
        p.fill(scape, t -> x.c(ch, t, -1));
        p.fill(funicle, t -> {
            // bout de l'antenne : une perle colorée, lumineuse pour la robe de feu
            boolean bud = t.face == Face.TOP || t.j == 0;
            if (!bud) return x.c(ch, t, -1);
            if (c.budGlow && glow) { t.glow = c.bud; t.glowA = 0.8f; }
            // Bud texels are the top face plus row j = 0 of the others; the top is blended 30
            // percent toward white.
            return t.face == Face.TOP ? Col.mix(c.bud, 0xFFFFFF, 0.3f) : c.bud;
        });
        p.fill(petiole, t -> x.c(ch, t, -1));
        p.fill(gast, t -> {
            // Bands count along -lz: for lz = -2.5, band is 2 and striped; the 0.001 nudge keeps
            // an exact boundary such as -2 in band 2 instead of 1.
            int band = (int) Math.floor(-t.lz + 0.001f);
            // Front and bottom faces stay plain chitin.
            boolean stripe = t.face != Face.BOTTOM && t.face != Face.FRONT
                    && (band == 2 || band == 4);
            return x.c(stripe ? c.stripe : ch, t);
        });
        p.fill(gastTop, t -> x.c(ch, t, 1));
        p.fill(femurC, t -> x.c(ch, t));
        // Rows from j = 2 upward are one tone darker.
        p.fill(tibia, t -> x.c(ch, t, t.j >= 2 ? -1 : 0));
        for (VanillaSpecies.Eye e : new VanillaSpecies.Eye[] { eyeR, eyeL }) {
            p.fill(e.upperCube, t -> x.c(ch, t));
            p.fill(e.lowerCube, t -> x.c(ch, t, -1));
            p.fill(e.pupilCube, t -> 0xFFFFFF);
        }
        Map<Character, Integer> pal = PixelPainter.pal('B', ch.tone(1), 'D', Col.shade(c.iris, 0.35f),
                'I', c.iris, 'M', ch.tone(0));
        // The six-column stamp matches the skull's 6-unit front.
        x.stamp(skull, Face.FRONT, 0, 0, new String[] { "BBBBBB", "D....D", "I....I", "......", "..MM.." }, pal);
    }

    @Override
    public int fireflyColor(String companionId) {
        Coat c = companionId == null ? null : COATS.get(companionId);
        // Unregistered ids return 0, even for a palette coat with budGlow.
        return c == null ? 0 : c.fireflies;
    }

    @Override
    protected void extras(Pose p, AnimState s, Mix m) {
        float t = s.time;
        // happy and cheer are added and clamped to 0..1, so either alone can drive the joyful
        // motions fully.
        float up = Rigs.clamp(m.happy + m.cheer, 0, 1);
        // mandibules : claquent doucement quand elle est éveillée, plus fort en joie
        float cl = Math.max(0, Rigs.sin(t * 0.12f)) * 0.1f * m.awake + Math.max(0, Rigs.sin(t * 0.9f)) * 0.35f * up;
        // Opposite signs open the two mandibles symmetrically.
        p.rotY(mandR, cl).rotY(mandL, -cl);
        // antennes : battement opposé des deux funicules en joie
        float drum = Rigs.sin(t * 0.7f) * 0.35f * up;
        // The two funicles at index 1 beat in opposite directions.
        if (antR.length > 1) p.rotX(antR[1], drum).rotX(antL[1], -drum);
        // acclamation : le corps se cabre, les pattes avant se lèvent et s'agitent
        if (m.cheer > 0) {
            float k = m.cheer;
            // At full cheer the body pitches back 0.45 rad and rises 0.8 units.
            p.rotX(body, -0.45f * k).move(body, 0, 0.8f * k, 0);
            float wave = Rigs.sin(t * 0.8f) * 0.3f * k;
            // Front legs 0 and 1 lift 0.9 rad and splay to opposite sides by 0.4, while the shared
            // wave term sways both the same way.
            p.rotX(legs[0], -0.9f * k).rotX(legs[1], -0.9f * k)
                    .rotZ(legs[0], -0.4f * k - wave).rotZ(legs[1], 0.4f * k - wave);
            // The head pitches 0.3 rad the other way, partly offsetting the body's lean.
            p.rotX(head, 0.3f * k);
        }
    }

    @Override
    public float height() {
        return 14f;
    }

    @Override
    public float radius() {
        return 4.5f;
    }
}

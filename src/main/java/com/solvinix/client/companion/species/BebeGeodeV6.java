package com.solvinix.client.companion.species;

import com.solvinix.client.armorskin.SkinNoise;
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
 * V6 bébé géode : une coque de roche creuse hérissée de cristaux, sur deux jambes, avec un couvercle à charnière
 * qui s'entrouvre dans la joie et retombe dans le sommeil.
 */
public final class BebeGeodeV6 extends BipedV6 {

    /**
     * Le pelage de la géode : croûte (crust), mouchetures (speck), cristal, druse des facettes intérieures,
     * iris des yeux et teinte du halo.
     */
    public record Coat(Mat crust, Mat speck, Mat crystal, Mat druse, int iris, int glow) {}

    /** Géode améthyste. */
    public static final Coat AMETHYSTE = new Coat(
            Mat.hard("geodeCrust",  0x3A3230, 0x54493F, 0x6E6256, 0x857A6E, 0xA0968A),
            Mat.hard("geodeSpeck",  0x6A6052, 0x887C6C, 0xA09484, 0xB0A090, 0xCCC0AE),
            BebesV6.gem("amethyst",      0x3E1A6E, 0x5E2C9A, 0x8A4CCC, 0xB070F0, 0xE2C2FF),
            BebesV6.gem("amethystDruse", 0x2A1248, 0x3E1E66, 0x5A2E8C, 0x7A48B0, 0xA678D8),
            0x8A50D8, 0xA060FF);

    /** Géode d'ambre. */
    public static final Coat AMBRE = new Coat(
            Mat.hard("amberCrust",  0x342A24, 0x4C3E34, 0x645446, 0x7A6E62, 0x968A7C),
            Mat.hard("honeySpeck",  0x7A5228, 0x9C6C34, 0xB88440, 0xD09A50, 0xE8BC78),
            BebesV6.gem("amber",         0x7A3410, 0xB45A1A, 0xE0842A, 0xFFA640, 0xFFDC90),
            BebesV6.gem("amberDruse",    0x4A1E0A, 0x6E3010, 0x96481A, 0xC06A26, 0xE8963E),
            0xE8961E, 0xFF9E3A);

    public static final Map<String, Coat> COATS = Map.of(
            "bebe_geode", AMETHYSTE, "bebe_geode_ambre", AMBRE);
    private Part lid;

    public static Coat coat(String id, int[] pal) {
        // Map.of rejects null keys and throws on get(null), so a null id skips the lookup and
        // falls through to the palette or the amethyst default.
        Coat c = id == null ? null : COATS.get(id);
        if (c != null) return c;
        if (pal != null && pal.length >= 4) {
            // pelage dérivé de la palette : croûte / mouchetures / cristal / druse tirée du cristal / iris / halo.
            Mat cr = BebesV6.derived("crystal", Mat.Kind.EYE, pal, 2, 0xB070F0);
            // Druse comes from the crystal's tone 1 rather than the palette, so a 4-entry palette
            // still fills all six fields; the glow takes pal[4] when present, with crystal tone 4
            // as the fallback value.
            return new Coat(BebesV6.derived("crust", Mat.Kind.HARD, pal, 0, 0x857A6E),
                    BebesV6.derived("speck", Mat.Kind.HARD, pal, 1, 0xB0A090), cr,
                    Mat.derived("druse", Mat.Kind.EYE, cr.tone(1)), BebesV6.pal(pal, 3, 0x8A50D8),
                    BebesV6.pal(pal, 4, cr.tone(4)));
        }
        return AMETHYSTE;
    }

    public BebeGeodeV6() {
        super("bebe_geode");
        legSwing = 0.60f; armSwing = 0.60f; waddle = 0.12f; bobAmt = 0.60f; sitDrop = 2.0f;
        joyArms = rad(100);
    }

    // pièces : les prismes de cristal, la coque et son rebord, le couvercle (lid), les bras (nub+fist) et les pieds.
    private final Part[] prisms = new Part[5];
    private Cube under, shell, rimF, rimB, rimS, lid0, lid1, nub, fist, foot;
    private final Cube[] crys = new Cube[4];

    @Override
    protected void define(CompanionModel m) {
        Part root = m.root();

        body = root.child("body", 0f, 2f, 0f);
        chest = body.child("chest", 0f, 0f, 0f);
        head = chest.child("head", 0f, 0f, 0f);

        // The top face is hidden because the shell rests on it, from y=1 upward.
        under = head.cube("under", -4, 0, -3.5f, 8, 1, 7).hide(Face.TOP);
        shell = head.cube("shell", -5, 1, -4.5f, 10, 6, 9);
        // rebord de la coque : avant, arrière, côtés
        rimF = head.cube("rimF", -5, 7, 3.5f, 10, 2, 1);
        rimB = head.cube("rimB", -5, 7, -4.5f, 10, 2, 1);
        // The side rim spans x -5..-4 and is mirrored to 4..5 for the opposite side.
        rimS = head.cube("rimS", -5, 7, -3.5f, 1, 2, 7); head.mirror(rimS, 4, 7, -3.5f);

        // les 5 prismes de cristal : x, z, rotX, rotZ, hauteur. Le prisme 2 reprend crysB en miroir,
        // le prisme 4 partage crysC.
        String[] cp = { "-0.5,-1.5,-8,6,5", "-2.5,0.5,-12,24,3", "2.5,-0.5,6,-26,3",
                        "1,1.5,18,-8,2", "-2.5,-2.5,-24,14,2" };
        // Each entry reads x, z, rotX, rotZ, height. Y is always 7, the top of the shell, and rotY
        // is always 45. The order matters: prism 2 mirrors the cube made by prism 1, and prism 4
        // shares the cube made by prism 3.
        for (int i = 0; i < prisms.length; i++) {
            String[] q = cp[i].split(",");
            prisms[i] = head.child("prism" + i, Float.parseFloat(q[0]), 7f, Float.parseFloat(q[1]))
                    .rot(Float.parseFloat(q[2]), 45f, Float.parseFloat(q[3]));
            // The height string is parsed as a float and truncated. The cube is h+1 tall and
            // starts at y=-1, so one unit sinks into the shell; for example, "6" gives a 7-unit
            // prism with 6 units showing.
            int h = (int) Float.parseFloat(q[4]);
            if (i == 0)      crys[0] = prisms[i].cube("crysA", -1, -1, -1, 2, h + 1, 2).hide(Face.BOTTOM);
            else if (i == 1) crys[1] = prisms[i].cube("crysB", -1, -1, -1, 2, h + 1, 2).hide(Face.BOTTOM);
            else if (i == 2) prisms[i].mirror(crys[1], -1, -1, -1);
            else if (i == 3) crys[2] = prisms[i].cube("crysC", -0.5f, -1, -0.5f, 1, h + 1, 1).hide(Face.BOTTOM);
            else prisms[i].share(crys[2], -0.5f, -1, -0.5f);
        }
        // couvercle à charnière : origine au bord arrière, entrouvert au repos
        lid = head.child("lid", 0, 9, -4.5f).rot(-32, 0, 0);
        lid0 = lid.cube("lid0", -4, 0, 0, 8, 2, 6);
        lid1 = lid.cube("lid1", -3, 2, 1, 6, 1, 4).hide(Face.BOTTOM);
        eyeR = eye(head, "eyeR", -3, 6, 2, 2, 4.5f, -2, 4, -1, 0);
        eyeL = eye(head, "eyeL", 1, 6, 2, 2, 4.5f, 1, 4, 0, 1);

        armR = body.child("armR", -5, 4.5f, 0.5f);
        nub = armR.cube("nub", -2, -2, -1, 2, 2, 2);
        foreR = armR.child("foreR", -1, -2, 0);
        fist = foreR.cube("fist", -1, -2, -1, 2, 2, 2);
        armL = body.child("armL", 5, 4.5f, 0.5f); armL.mirror(nub, 0, -2, -1);
        foreL = armL.child("foreL", 1, -2, 0); foreL.mirror(fist, -1, -2, -1);

        legR = body.child("legR", -2.5f, 0, 0.5f);
        footR = legR.child("footR", 0, 0, 0);
        foot = footR.cube("foot", -1.5f, -2, -2, 3, 2, 4);
        legL = body.child("legL", 2.5f, 0, 0.5f);
        footL = legL.child("footL", 0, 0, 0); footL.mirror(foot, -1.5f, -2, -2);

        Part neckP = head.child("neck", 0, 0, 0);
        gear(neckP, 5, 0.5f, -4.5f, 4.5f, 1, true);
        scarf(neckP, 5, 0, -4.5f, 4.5f);
    }

    @Override
    protected void paintCoat(Painter p, PixelPainter x, String companionId) {
        Coat c = coat(companionId, p.look.palette());
        p.fill(under, t -> crust(x, c, t, -1));
        // le dessus de la coque montre la druse, le reste est de la croûte
        p.fill(shell, t -> t.face == Face.TOP ? druse(c, t) : crust(x, c, t, 0));
        // rebord crénelé : la face intérieure et le dessus montrent la druse
        p.fill(rimF, t -> {
            x.keepXY(t, PixelPainter.mask("##_###_##_", "##########"));
            return (t.face == Face.BACK || t.face == Face.TOP) ? druse(c, t) : crust(x, c, t, 1);
        });
        p.fill(rimB, t -> {
            x.keepXY(t, PixelPainter.mask("#_###_####", "##########"));
            return (t.face == Face.FRONT || t.face == Face.TOP) ? druse(c, t) : crust(x, c, t, 1);
        });
        p.fill(rimS, t -> {
            x.keepZY(t, PixelPainter.mask("##_##_#", "#######"));
            return (t.face == Face.LEFT || t.face == Face.TOP) ? druse(c, t) : crust(x, c, t, 1);
        });
        for (Cube k : new Cube[] { crys[0], crys[1], crys[2] })
            p.fill(k, t -> BebesV6.gem(x, c.crystal, t, c.glow, 0.85f));
        p.fill(lid0, t -> { x.keepXY(t, PixelPainter.mask("_######_", "########")); return t.face == Face.BOTTOM ? druse(c, t) : crust(x, c, t, 0); });
        p.fill(lid1, t -> { x.keepXY(t, PixelPainter.mask("_####_")); return crust(x, c, t, 1); });
        p.fill(nub, t -> crust(x, c, t, 0));
        p.fill(fist, t -> crust(x, c, t, 0));
        p.fill(foot, t -> crust(x, c, t, t.face == Face.TOP ? 0 : -1));
        // visage sur l'avant de la coque : sourcils (b) et bouche (M)
        Map<Character, Integer> pal = PixelPainter.pal('b', c.crust.tone(2), 'M', c.crust.tone(0));
        x.stamp(shell, Face.FRONT, 0, 0,
                new String[] { "..bb..bb..", "..........", "..........", "....MM....", "..........", ".........." }, pal);
        BebesV6.eyes(x, shell, Face.FRONT, 2, 6, 1, c.iris);
        BebesV6.lids(p, x, c.crust, c.iris, eyeR, eyeL);
        // fissures lumineuses sur les flancs
        int core = c.crystal.tone(3);
        int rim = c.druse.tone(2);
        String[] seam = { ".........", "....#....", "...+#....", "....#+...", ".....#...", "........." };
        BebesV6.cracks(x, shell, Face.LEFT, 0, 0, seam, core, rim, c.glow);
        BebesV6.cracks(x, shell, Face.RIGHT, 0, 0, seam, core, rim, c.glow);
    }

    /** Croûte de roche mouchetée, avec de rares grains de la teinte speck. */
    private static int crust(PixelPainter x, Coat c, Texel t, int shift) {
        int idx = x.index(c.crust, t, shift);
        // This overrides any shift, so every bottom face matches the others.
        if (t.face == Face.BOTTOM) idx = 1; // le dessous garde toujours le même ton sombre
        int h = SkinNoise.hash(t.u, t.v, 1760);
        // The hash mask makes about 1 texel in 32 a speck. Its tone is clamped to 1..3, so a shift
        // or the bottom override never selects the speck's darkest or brightest tone.
        if ((h & 31) == 0) return c.speck.tone(Math.max(1, Math.min(3, idx))); // environ un texel sur 32
        return BebesV6.speckle(c.crust, t, idx, 1761);
    }

    /** Druse luisante : des points plus brillants répartis en motif régulier. */
    private static int druse(Coat c, Texel t) {
        // For example, i=1, j=1, u=0 gives 8 % 4 = 0, a bright point; roughly a quarter of texels
        // qualify.
        boolean pt = (t.i * 3 + t.j * 5 + t.u) % 4 == 0;
        t.glow = c.glow;
        t.glowA = pt ? 0.45f : 0.20f; // les points brillent plus fort
        // Addition binds tighter than &, so this is (i+j)&1, a checkerboard of tones 3 and 2
        // between the points.
        return c.druse.tone(pt ? 4 : ((t.i + t.j & 1) == 0 ? 3 : 2));
    }

    @Override public int fireflyColor(String companionId) {
        Coat c = companionId == null ? null : COATS.get(companionId);
        // Unknown ids and palette-derived coats also return 0.
        return c == AMBRE ? c.glow : 0; // seule la géode d'ambre a des lucioles
    }

    @Override
    protected void sleepLayer(Pose p, float w) {
        sitLayer(p, w);
        BebesV6.slumber(p, body, head, armR, armL, w);
    }

    @Override
    protected float extras(Pose p, AnimState s, Mix m, float jaw) {
        float t = s.time;
        // la tête suit le regard, atténuée en sommeil
        p.rotY(head, -Rigs.clamp(s.headYaw, -1.2f, 1.2f) * 0.45f * (1f - m.sleep));
        // les cristaux respirent doucement, immobiles en sommeil
        for (int i = 0; i < prisms.length; i++) {
            // k stays within 0.94..1.06 while awake and is exactly 1 asleep. The 1.9 phase step
            // keeps the prisms from pulsing together.
            float k = 1f + 0.06f * Rigs.sin(t * 0.14f + i * 1.9f) * (1f - m.sleep);
            p.scale(prisms[i], k, k, k);
        }
        // le couvercle oscille à peine et retombe en sommeil
        p.rotX(lid, Rigs.sin(t * 0.08f) * 0.04f + 0.55f * m.sleep);
        // joie : le couvercle s'ouvre et les cristaux se soulèvent
        float joy = Math.max(m.happy, s.detail ? s.play(21) : 0f);
        // The threshold skips the joy motion when joy is effectively zero.
        if (joy > 0.001f) {
            p.rotX(lid, -0.6f * joy + Rigs.sin(t * 0.8f) * 0.1f * joy); // le couvercle s'entrebâille
            for (int i = 0; i < prisms.length; i++) {
                // The lift ranges from 0.6·joy to 1.2·joy; at full joy a prism rises up to 1.2
                // units.
                float lift = (0.6f + 0.6f * Math.abs(Rigs.sin(t * 0.6f + i))) * joy;
                p.move(prisms[i], 0, lift, 0);
            }
        }
        return jaw;
    }

    @Override public float height() { return 13f; }
    @Override public float radius() { return 5.5f; }
}

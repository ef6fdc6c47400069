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

/** Mini-Veilleur: a small dark biped with glowing eyes, glowing hand tips and a spinning crown of three shards. */
public final class MiniVeilleurV6 extends BipedV6 {

    /** A coat: {@code skin} = the body, {@code purpur} = belt, shoulder pads and dots, {@code shard} = crown
     *  shards and feet; {@code iris} and {@code glow} colour the eyes, tips and shard edges; {@code nebula}
     *  adds star specks and colour bands; {@code fireflies} is the firefly colour (0 = none). */
        public record Coat(Mat skin, Mat purpur, Mat shard, int iris, int glow, boolean nebula, int fireflies) {}

    private static Mat smooth(String n, int... t) { return new Mat(n, Mat.Kind.EYE, t); }
    public static final Coat CLASSIC = new Coat(
            smooth("void",        0x050308, 0x0A0612, 0x100A1A, 0x150F22, 0x2A1E40),
            Mat.hard("purpur",    0x4A2E52, 0x6A4676, 0x885C94, 0xA676B0, 0xC69CD0),
            Mat.hard("obsidian",  0x020104, 0x06040A, 0x0C0816, 0x140E22, 0x2A2040),
            0xD040FF, 0xD040FF, false, 0);
    public static final Coat ETOILE = new Coat(
            smooth("starVoid",    0x040208, 0x080510, 0x0C0816, 0x100A1A, 0x261A3A),
            Mat.hard("starPurpur",0x5E4870, 0x846AA0, 0xA886C2, 0xC8A0E0, 0xE6CCF6),
            Mat.hard("starObsidian", 0x020104, 0x05030A, 0x0A0612, 0x120C1E, 0x281E40),
            0xF4D8FF, 0xB040FF, true, 0xD0A0FF);

    public static final java.util.Map<String, Coat> COATS = java.util.Map.of(
            "mini_veilleur", CLASSIC,
            "mini_veilleur_etoile", ETOILE);

    /** The coat for a species+palette: a registered coat by id; else a palette of at least five entries
     *  derives the materials (iris = pal[3], glow = pal[4] or the iris); else {@link #CLASSIC}. */
    public static Coat coat(String id, int[] pal) {
        // Map.of rejects a null key on lookup, so a null id skips the map.
        Coat c = id == null ? null : COATS.get(id);
        if (c != null) return c;
        // Palettes shorter than five entries fall back to CLASSIC; entries past the fifth are
        // ignored.
        if (pal != null && pal.length >= 5)
            return new Coat(Mat.derived("void", Mat.Kind.EYE, pal[0]),
                    Mat.derived("purpur", Mat.Kind.HARD, pal[1]), Mat.derived("shard", Mat.Kind.HARD, pal[2]),
                    pal[3], pal[4] != 0 ? pal[4] : pal[3], false, 0);
        return CLASSIC;
    }

    private Part crown;

    public MiniVeilleurV6() {
        super("mini_veilleur");
        this.legSwing = 0.55f; this.armSwing = 0.45f; this.waddle = 0.05f; this.bobAmt = 0.4f;
        this.armRest = rad(4); this.joyArms = rad(150); this.sitDrop = 5f;
    }

    private Cube thigh, shin, foot, torso, belt, pad, upper, fore, tip, neckC, skull, jawC, shardC;
    private final Part[] shards = new Part[3];

    @Override
    protected void define(CompanionModel m) {
        Part root = m.root();
        // Body sits 7 up, and the leg chain below it (3 + 3 + foot cube at -1) reaches down 7, so
        // the feet rest at y 0.
        body = root.child("body", 0, 7, 0);
        chest = body.child("chest", 0, 0, 0);
        torso = chest.cube("torso", -2, 0, -1, 4, 5, 2);
        belt = chest.cube("belt", -2.5f, 0, -1.5f, 5, 1, 3);
        neck = chest.child("neck", 0, 5, 0);
        neckC = neck.cube("neck", -1, 0, -1, 2, 1, 2);
        gear(neck, 1f, 0, -1, 1f, 1, false);
        scarf(neck, 1f, 0, -1, 1f);
        head = neck.child("head", 0, 1, 0);
        skull = head.cube("skull", -4, 1, -3, 8, 6, 7);
        jaw = head.child("jaw", 0, 1, -3);
        jawC = jaw.cube("jaw", -4, -1, 0, 8, 1, 7);
        eyeR = eye(head, "eyeR", -4, 6, 3, 2, 4, -2, 4, -1, 0);
        eyeL = eye(head, "eyeL", 1, 6, 3, 2, 4, 1, 4, 0, 1);
        /* crown: three shards circling above the head */
        crown = head.child("crown", 0, 9.5f, 0).detail(0.5f);
        for (int i = 0; i < 3; i++) {
            float ang = i * (float) Math.PI * 2 / 3;
            // Shards sit 120° apart on a radius of 2.5: shard 0 at (0, 0, 2.5), shard 1 at about
            // (2.17, 0, -1.25).
            shards[i] = crown.child("shard" + i, Rigs.sin(ang) * 2.5f, 0, Rigs.cos(ang) * 2.5f).rot(12, i * 120, 18);
            // Only the first shard builds the cube; the other two share it, so painting shardC
            // once colours all three.
            if (shardC == null) shardC = shards[i].cube("shard", -0.5f, -1, -0.5f, 1, 2, 1);
            else shards[i].share(shardC, -0.5f, -1, -0.5f);  /* shared cube */
        }
        armR = body.child("armR", -2.5f, 4.5f, 0);
        pad  = armR.cube("pad", -1.5f, -1, -1.5f, 3, 2, 3);
        // The top face is flush with the pad's bottom at y -1 and is not drawn.
        upper = armR.cube("upper", -0.5f, -5, -0.5f, 1, 4, 1).hide(Face.TOP);
        foreR = armR.child("foreR", 0, -5, 0);
        fore  = foreR.cube("fore", -0.5f, -4, -0.5f, 1, 4, 1);
        // The tip spans y -5 to -4, just below the forearm's end.
        tip   = foreR.cube("tip", -0.5f, -5, -0.5f, 1, 1, 1);
        armL = body.child("armL", 2.5f, 4.5f, 0);
        armL.mirror(pad,   -1.5f, -1, -1.5f);
        armL.mirror(upper, -0.5f, -5, -0.5f);
        foreL = armL.child("foreL", 0, -5, 0);
        foreL.mirror(fore, -0.5f, -4, -0.5f);
        foreL.mirror(tip,  -0.5f, -5, -0.5f);
        legR = body.child("legR", -1, 0, 0);
        thigh = legR.cube("thigh", -0.5f, -3, -0.5f, 1, 3, 1).hide(Face.TOP);
        shinR = legR.child("shinR", 0, -3, 0);
        shin = shinR.cube("shin", -0.5f, -3, -0.5f, 1, 3, 1);
        footR = shinR.child("footR", 0, -3, 0);
        foot = footR.cube("foot", -1, -1, -1, 2, 1, 3);
        legL = body.child("legL", 1, 0, 0);
        legL.mirror(thigh, -0.5f, -3, -0.5f);
        shinL = legL.child("shinL", 0, -3, 0);
        shinL.mirror(shin, -0.5f, -3, -0.5f);
        footL = shinL.child("footL", 0, -3, 0);
        footL.mirror(foot, -1, -1, -1);
    }

    /** Per-pixel skin, purpur belt and pads, glowing eyes, tips and crown shards. */
    @Override protected void paintCoat(Painter p, PixelPainter x, String companionId) {
        Coat c = coat(companionId, p.look.palette());
        Mat sk = c.skin, pu = c.purpur;
        int eyeHi = Col.mix(c.iris, 0xFFFFFF, 0.55f), eyeLo = Col.shade(c.iris, 0.60f);
        p.fill(torso, t -> skinC(x, c, t, t.face == Face.BACK || t.face == Face.FRONT));
        // The belt is 5 wide, so column 2 is the centre of the front and is the only lighter
        // texel.
        p.fill(belt, t -> t.face == Face.FRONT && t.i == 2 ? x.c(pu, t, +1) : x.c(pu, t, -1));
        p.fill(neckC, t -> x.c(sk, t));
        p.fill(skull, t -> { if (t.face == Face.FRONT) return x.c(sk, t);
                              return skinC(x, c, t, t.face == Face.BACK || t.face == Face.TOP); });
        /* Eyes stamped on the skull front: iris with a dark edge, plus a small mouth. */
        java.util.Map<Character, Integer> pal = PixelPainter.pal('e', eyeLo, 'I', c.iris, 'm', pu.tone(+1));
        x.stamp(skull, Face.FRONT, 0, 2, new String[] { "eII..IIe", "........", "...mm..." }, pal);
        for (int i : new int[] { 0, 1, 2, 5, 6, 7 }) x.glow(skull, Face.FRONT, i, 2, c.glow, i == 0 || i == 7 ? 0.4f : 0.75f);
        p.fill(jawC, t -> x.c(sk, t, t.face == Face.TOP ? -1 : 0));
        /* crown shards: lit edge and top */
        p.fill(shardC, t -> {
            // Side texel (0, 0) of each shard glows along with the top face.
            boolean tip = t.side() && t.i == 0 && t.j == 0;
            if (tip || t.face == Face.TOP) { t.glow = c.glow; t.glowA = 0.85f; return Col.mix(c.glow, 0xFFFFFF, 0.2f); }
            return x.c(c.shard, t, +1); });
        /* shoulders + limbs */
        p.fill(pad, t -> t.side() && t.j == 1 ? x.c(pu, t, -1) : x.c(pu, t));
        p.fill(upper, t -> skinC(x, c, t, false));
        p.fill(fore, t -> skinC(x, c, t, false));
        p.fill(tip, t -> { t.glow = c.glow; t.glowA = 0.8f; return t.face == Face.BOTTOM ? eyeHi : c.iris; });
        p.fill(thigh, t -> skinC(x, c, t, false));
        p.fill(shin, t -> skinC(x, c, t, false));
        p.fill(foot, t -> x.c(c.shard, t, +1));
        /* eye lids in skin tones, glowing pupils */
        for (VanillaSpecies.Eye e : new VanillaSpecies.Eye[] { eyeR, eyeL }) {
            // The top row of the upper lid's front is lighter; ceil keeps the row index valid when
            // the lid height is fractional.
            p.fill(e.upperCube, t -> t.face == Face.FRONT && t.j == (int) Math.ceil(t.fh) - 1 ? sk.tone(0) : sk.tone(3));
            p.fill(e.lowerCube, t -> sk.tone(2));
            p.fill(e.pupilCube, t -> { t.glow = c.glow; t.glowA = 0.95f; return eyeHi; });
        }
    }

    /** Body skin: sparse purpur dots; with a nebula coat and {@code drift}, star specks and colour bands. */
    private static int skinC(PixelPainter x, Coat c, Texel t, boolean drift) {
        int h = SkinNoise.hash(t.u, t.v, 0x5EE);
        // Nebula only shows where drift is set (torso front/back, skull back/top); limbs always
        // get plain skin.
        if (c.nebula && drift) {                                /* etoile: star specks and nebula bands */
            // About one texel in 9 becomes a glowing star speck; a zero test still works if the
            // hash is negative.
            if (h % 9 == 0) { t.glow = 0xF4E8FF; t.glowA = 0.9f; return 0xF4E8FF; }
            float band = (float) Math.sin(t.y * 0.9f + t.x * 0.6f);  /* diagonal colour streaks */
            // Above 0.55 the streak turns to dark purpur; between 0.2 and 0.55 the skin is one
            // tone lighter.
            if (band > 0.55f) return x.c(c.purpur, t, -3);
            return x.c(c.skin, t, band > 0.2f ? 1 : 0);
        }
        // About one texel in 23 becomes a purpur dot.
        if (h % 23 == 0) return c.purpur.tone(+1);
        return x.c(c.skin, t); }   /* sparse purpur dots on plain skin */
    @Override public boolean alwaysGlow() { return true; }
    /**
     * Only registered coats have fireflies; palette-derived coats and a null id give 0.
     */
    @Override public int fireflyColor(String companionId) { Coat c = companionId == null ? null : COATS.get(companionId); return c == null ? 0 : c.fireflies; }

    @Override
    protected float extras(Pose p, AnimState s, Mix m, float jaw) {
        float t = s.time, awake = 1f - m.sleep, joy = m.happy;
        /* crown spins slowly, lifts and widens with joy, sinks when asleep */
        p.rotY(crown, t * 0.035f);
        // Full joy lifts the crown 0.8 and full sleep sinks it 1.5; the two add.
        p.move(crown, 0, 0.8f * joy - 1.5f * m.sleep, 0);
        // Y scale stays 1, so joy widens the ring of shards without stretching them.
        p.scale(crown, 1f + 0.3f * joy, 1f, 1f + 0.3f * joy);
        // A 2.1 rad phase step keeps the shards bobbing out of step; the amplitude drops to 0 when
        // asleep.
        for (int i = 0; i < 3; i++) p.move(shards[i], 0, Rigs.sin(t * 0.10f + i * 2.1f) * 0.5f * awake, 0);
        /* arms sway slightly while awake */
        p.rotX(armR, Rigs.sin(t * 0.06f) * 0.05f * awake).rotX(armL, -Rigs.sin(t * 0.06f) * 0.05f * awake);
        jaw += 0.25f * joy;                             /* jaw opens wider when happy */
        return jaw;
    }

    @Override public float height() { return 21f; }
    @Override public float radius() { return 4.0f; }
}

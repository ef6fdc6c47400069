package com.solvinix.client.town;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.solvinix.Ranks;
import com.solvinix.client.fx.ClientFx;
import com.solvinix.client.fx.FxEffects;
import com.solvinix.config.RanksClientConfig;
import com.solvinix.network.town.BourgBattlePacket;

import java.util.Arrays;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client-side battle drawing:
 * <ul>
 *   <li>the battle scene props (palisade, ram, ladders, ring, fanion,
 *       board, tent), positioned by local coordinates through
 *       {@link TownBattleProps};</li>
 *   <li>the flying arrows, a purely client animation kept in a small ring
 *       buffer;</li>
 *   <li>the gauge bar floating over the arena;</li>
 *   <li>the onomatopoeia cards;</li>
 *   <li>the battle sounds.</li>
 * </ul>
 * The hot path reuses a few mutable values instead of allocating, culls
 * props against the view with {@code seen}, and logs a render failure only
 * once.
 */
final class TownBattleRenderer {

    private TownBattleRenderer() {}

    // =====================================================================
    //  One-shot effects: sounds and FX, attached to the events that carry them
    // =====================================================================

    /** Full detail within this distance; nothing is drawn far beyond the other. */
    private static final double FULL_D = 24.0, DRAW_D = 64.0;

    /** Effects and sounds only play within this distance of the arena. */
    private static final double SOUND_D = 48;

    static void onPaf() {
        if (!near()) return;
        BourgBattlePacket m = BattleClient.packet();
        if (m == null) return;
        if (m.round() == 3) {
            // Round three plays its PAF from the KO stars instead.
        } else if (m.round() == 4) {
            duelCard("PAF !", 0xFFE24A);
            play(SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.5f, 1.15f);
        }
    }

    /** A card over the struck fig, and an anvil clang at its head. */
    static void onBong() {
        if (!near()) return;
        duelCard("BONG !", 0xFFD86A);
        TownClient.Fig v = BattleCast.fig(BattleCast.bongVictim() == 1 ? 7 : 0);
        if (v != null) play(v.x, v.y + 1.8, v.z, SoundEvents.ANVIL_LAND, 0.22f, 1.8f);
    }

    /** Stars over the duel loser's head. */
    static void onStars() {
        TownClient.Fig f = BattleCast.fig(BattleClient.duelLoser == 1 ? 7 : 0);
        if (f != null && near())
            ClientFx.add(new TownSceneFx.Stars(TownSceneFx.head(f), 80, BattleClient.now()));
    }

    /** A PAF card, a knockback sound and a puff at the loser's feet. */
    static void onKo() {
        if (!near()) return;
        TownClient.Fig loser = BattleCast.fig(BattleClient.duelLoser == 1 ? 7 : 0);
        if (loser == null) return;
        card(loser.x, loser.y + 2.4, loser.z, "PAF !", 0xFFE24A);
        play(loser.x, loser.y + 1.0, loser.z, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.6f, 0.9f);
        ClientFx.add(new FxEffects.Puff(new Vec3(loser.x, loser.y + 0.2, loser.z),
                0xC8B89A, 20, 0.5, Vec3.ZERO, true, 0.5f, BattleClient.now()));
    }

    static void onCheer() {
        if (near()) play(BattleClient.cx, BattleClient.cy + 1.5, BattleClient.cz,
                SoundEvents.VILLAGER_CELEBRATE, 0.6f, 1.0f);
    }

    static void onBell() {
        if (near()) play(BattleClient.cx, BattleClient.cy + 2.0, BattleClient.cz,
                SoundEvents.BELL_BLOCK, 0.7f, 1.0f);
    }

    /** A card over the duel: above the BONG victim, else between the duelists. */
    private static void duelCard(String text, int col) {
        // Default spot is 5.5 blocks out on the local axis, used when neither override applies.
        TownClient.Fig a = BattleCast.fig(0), d = BattleCast.fig(7);
        double x = BattleClient.wx(0, 5.5), z = BattleClient.wz(0, 5.5);
        double y = BattleClient.cy + 2.5;
        TownClient.Fig v = BattleCast.fig(BattleCast.bongVictim() == 1 ? 7 : 0);
        if ("BONG !".equals(text) && v != null) {
            x = v.x;
            y = v.y + 2.5;
            z = v.z;
        } else if (a != null && d != null) {
            x = (a.x + d.x) / 2;
            y = Math.max(a.y, d.y) + 2.4;
            z = (a.z + d.z) / 2;
        }
        card(x, y, z, text, col);
    }

    /**
     * 3D distance from the arena centre, compared squared against 48².
     */
    private static boolean near() {
        Minecraft mc = Minecraft.getInstance();
        return mc.player != null && BattleClient.ready()
                && mc.player.distanceToSqr(BattleClient.cx, BattleClient.cy, BattleClient.cz)
                < SOUND_D * SOUND_D;
    }

    // =====================================================================
    //  Per-tick: flying projectiles and the card fade
    // =====================================================================

    private static final int ARROWS = 64, CARDS = 8;

    // Arrows: a start, an end and a height. Drawing samples a parabola.
    private static final double[] AX0 = new double[ARROWS], AY0 = new double[ARROWS],
            AZ0 = new double[ARROWS], AX1 = new double[ARROWS], AY1 = new double[ARROWS],
            AZ1 = new double[ARROWS], AH = new double[ARROWS];
    private static final float[] ASTART = new float[ARROWS];
    private static final int[] ACOL = new int[ARROWS];
    private static final boolean[] AON = new boolean[ARROWS];
    private static int arrowNext;

    // Cards, in parallel arrays to avoid allocation.
    private static final double[] KX = new double[CARDS], KY = new double[CARDS],
            KZ = new double[CARDS];
    private static final long[] KSTART = new long[CARDS];
    private static final String[] KTEXT = new String[CARDS];
    private static final int[] KCOL = new int[CARDS];
    private static final boolean[] KON = new boolean[CARDS];

    /** Phase of the cloth wave, so the props are not static. */
    private static double wave, waveO;

    static void clear() {
        Arrays.fill(AON, false);
        Arrays.fill(KON, false);
        // −1 makes the next tick treat the round as new and clear arrows again.
        lastRound = -1;
    }

    private static int lastRound = -1;
    private static long lastBoumImpact = Long.MIN_VALUE;
    private static long lastVolA = Long.MIN_VALUE, lastVolD = Long.MIN_VALUE;
    private static final long[] ladderPushPlayed = { Long.MIN_VALUE, Long.MIN_VALUE };
    /** 0: fresh, 1: card played, 2: stars fired -- so each plays once. */
    private static final int[] koStarred = new int[15];

    static void tick(Minecraft mc, long lt) {
        waveO = wave;
        wave += 0.16;
        // Wrap the ever-growing phase by a whole number of turns.
        if (wave > 100000) {
            // 10000 × 2π, so the wrap drops whole turns and sin/cos of the phase don't jump. waveO
            // is reset too, or the next frame's lerp would sweep back across the whole span.
            wave -= 62831.853071795864;
            waveO = wave;
        }

        BourgBattlePacket m = BattleClient.packet();
        // The wave phase advances even with no battle shown, so props don't jump when one starts.
        if (m == null || !BattleClient.ready()) return;
        // Arrows from an earlier round are dropped the first tick the round changes.
        if (m.round() != lastRound) { lastRound = m.round(); Arrays.fill(AON, false); }

        for (int i = 0; i < CARDS; i++)
            if (KON[i] && lt > KSTART[i] + 13 * 2) KON[i] = false;

        // Cards expire even far away; only new effects need the player close.
        if (!near()) return;

        // A volley fires 16 ticks after its timestamp and only once per distinct timestamp. The
        // MIN_VALUE start lets the first one through.
        if (BattleClient.volleyA != lastVolA && lt - BattleClient.volleyA >= 16) {
            lastVolA = BattleClient.volleyA;
            volley(true, lt);
        }
        if (BattleClient.volleyD != lastVolD && lt - BattleClient.volleyD >= 16) {
            lastVolD = BattleClient.volleyD;
            volley(false, lt);
        }

        // Impact comes 14 ticks after boumAt. That is where ramSwing reaches its forward peak and
        // gateShake starts, so sound, puff and wobble line up. Each boumAt plays once, only in
        // round two.
        long impact = BattleClient.boumAt + 14;
        if (impact != lastBoumImpact && lt >= impact && m.round() == 2) {
            lastBoumImpact = impact;
            boum(lt);
        }
        for (int i = 0; i < 2; i++) {
            // This matches the ladderAngle fall, which starts 100 ticks after ladderAt. The
            // 20-tick window keeps a client that arrives later from replaying an old push.
            long push = BattleCast.ladderAt[i] + 100;
            if (BattleCast.ladderPushed[i] && push != ladderPushPlayed[i]
                    && lt >= push && lt - push < 20) {
                ladderPushPlayed[i] = push;
                ladderPushed(i, lt);
            }
        }

        stars(lt);
    }

    /**
     * A knocked-out fig gets a PAF card shortly after falling (round three
     * only), then stars and a puff once it has lain still for a second.
     */
    private static void stars(long lt) {
        for (int r = 0; r < 15; r++) {
            TownClient.Fig f = BattleCast.fig(r);
            // Any other act resets the slot, so a fig knocked out again gets a fresh card and
            // stars.
            if (f == null || f.act != 118) { koStarred[r] = 0; continue; }
            long since = lt - BattleCast.actAt(r);
            if (koStarred[r] == 0 && since >= 2 && BattleClient.round() == 3) {
                card(f.x, f.y + 2.3, f.z, "PAF !", 0xFFE24A);
                play(f.x, f.y + 1.0, f.z, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.5f, 1.1f);
                koStarred[r] = 1;
            }
            // Checking <= 1 lets figs outside round three, which skip the card at state 0, still
            // get stars and a puff, exactly once.
            if (koStarred[r] <= 1 && since >= 20) {
                ClientFx.add(new TownSceneFx.Stars(TownSceneFx.head(f).add(0, -0.7, 0), 88,
                        lt * 31L + r));
                ClientFx.add(new FxEffects.Puff(new Vec3(f.x, f.y + 0.15, f.z),
                        0xC8B89A, 18, 0.45, Vec3.ZERO, true, 0.5f, lt + r));
                koStarred[r] = 2;
            }
        }
    }

    private static void volley(boolean attacker, long lt) {
        TownClient.Fig s0 = BattleCast.fig(attacker ? 13 : 5);
        TownClient.Fig s1 = BattleCast.fig(attacker ? 14 : 6);
        int col = attacker ? BattleClient.colA1 : BattleClient.colD1;
        long seed = BattleClient.warId() * 7919L + (attacker ? BattleClient.volleyA : BattleClient.volleyD);
        for (int j = 0; j < 6; j++) {
            // Alternate between the two shooters; fall back to fixed spots.
            TownClient.Fig s = (j & 1) == 0 ? s0 : s1;
            double sx, sy, sz;
            if (s != null) {
                sx = s.x;
                // Defenders shoot from 0.65625 blocks (10.5 sixteenths) higher; the fallback uses
                // 0.66.
                sy = s.y + 1.5 + (attacker ? 0 : 0.65625);
                sz = s.z;
            } else {
                double lx = (j & 1) == 0 ? -2.0 : 2.0;
                double lz = attacker ? 9.0 : 2.0;
                sx = BattleClient.wx(lx, lz);
                sy = BattleClient.cy + 1.5 + (attacker ? 0 : 0.66);
                sz = BattleClient.wz(lx, lz);
            }
            // floorMod keeps the result in 0..6 even if the products overflow negative, so h is
            // one of 0, 1/7 … 6/7. The same war and volley always give the same spread.
            double h = Math.floorMod(seed * 31 + j * 17, 7) / 7.0;
            double lx, lz, ly;
            if (attacker) {
                // Six targets spread along the palisade.
                lx = -2.4 + j * 0.95;
                lz = 2.35;
                ly = 1.7600000000000002 + (j % 3) * 0.12;
            } else if (j < 4) {
                lx = -1.6 + (j % 3) * 1.25 + h * 0.3;
                lz = 6.7;
                ly = 0.6 + (j % 2) * 0.4;
            } else {
                lx = -1.0 + j * 0.3 + h;
                lz = 5.6 + h;
                ly = 0.04;
            }
            spawnArrow(sx, sy, sz, BattleClient.wx(lx, lz),
                    BattleClient.cy + ly, BattleClient.wz(lx, lz),
                    attacker ? 3.6 : 1.4, lt + j * 1.5f, col);
        }
        if (s0 != null) play(s0.x, s0.y + 1.5, s0.z, SoundEvents.ARROW_SHOOT, 0.5f, 1.0f);
        else play(BattleClient.cx, BattleClient.cy + 1.5, BattleClient.cz, SoundEvents.ARROW_SHOOT, 0.5f, 1.0f);
    }

    private static void spawnArrow(double x0, double y0, double z0, double x1, double y1, double z1,
            double h, float start, int col) {
        int i = arrowNext;
        // Ring buffer: the 65th arrow overwrites the oldest, which holds about ten six-arrow
        // volleys.
        arrowNext = (arrowNext + 1) % ARROWS;
        AON[i] = true;
        AX0[i] = x0;
        AY0[i] = y0;
        AZ0[i] = z0;
        AX1[i] = x1;
        AY1[i] = y1;
        AZ1[i] = z1;
        AH[i] = h;
        ASTART[i] = start;
        ACOL[i] = col;
    }

    private static void boum(long lt) {
        double x = BattleClient.wx(0, 3.4), z = BattleClient.wz(0, 3.4), y = BattleClient.cy;
        card(BattleClient.wx(-0.6, 3.6), y + 2.2, BattleClient.wz(-0.6, 3.6), "BOUM !", 0xFFB84A);
        play(x, y + 1.0, z, SoundEvents.ZOMBIE_ATTACK_WOODEN_DOOR, 0.7f, 0.75f);
        ClientFx.add(new FxEffects.Puff(new Vec3(x, y + 0.3, z),
                0xC4B28C, 24, 0.70, Vec3.ZERO, true, 0.55f, lt));
        ClientFx.add(new FxEffects.Debris(new Vec3(x, y + 1.2, z),
                0x7A5A3A, 22, 10, 0.06, lt + 1));
    }

    /** A ladder pushed off the wall: card, sound and a puff at its foot. */
    private static void ladderPushed(int i, long lt) {
        double lx = i == 0 ? -2.0 : 2.0;
        double x = BattleClient.wx(lx, 4.2), z = BattleClient.wz(lx, 4.2);
        double y = BattleClient.cy;
        card(BattleClient.wx(lx, 3.6), y + 2.8, BattleClient.wz(lx, 3.6), "PAF !", 0xFFE24A);
        play(x, y + 1.5, z, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.6f, 1.05f);
        ClientFx.add(new FxEffects.Puff(new Vec3(x, y + 0.2, z),
                0xC8B89A, 22, 0.5, Vec3.ZERO, true, 0.5f, lt));
    }

    private static void card(double x, double y, double z, String text, int color) {
        int slot = 0;
        // If all slots are busy, the slot with the smallest KSTART is reused.
        for (int i = 0; i < CARDS; i++) { // first free slot, else the oldest card is replaced
            if (!KON[i]) { slot = i; break; }
            if (KSTART[i] < KSTART[slot]) slot = i;
        }
        KON[slot] = true;
        KX[slot] = x;
        KY[slot] = y;
        KZ[slot] = z;
        KSTART[slot] = BattleClient.now();
        KTEXT[slot] = text;
        KCOL[slot] = color;
    }

    private static void play(SoundEvent s, float vol, float pitch) {
        play(BattleClient.cx, BattleClient.cy + 1.5, BattleClient.cz, s, vol, pitch);
    }

    /** Scaled by the general sound volume and the bourg volume; skipped when nearly silent. */
    private static void play(double x, double y, double z, SoundEvent s, float vol, float pitch) {
        if (s == null || !RanksClientConfig.sounds()) return;
        Minecraft mc = Minecraft.getInstance();
        float v = vol * RanksClientConfig.soundVolume() * RanksClientConfig.bourgVolume();
        // Near-silent sounds are dropped rather than played.
        if (mc.level == null || v <= 0.001f) return;
        mc.level.playLocalSound(x, y, z, s, SoundSource.NEUTRAL, v, pitch, false);
    }

    // =====================================================================
    //  Per-frame: the scene itself
    // =====================================================================

    // Reused every frame so the hot path allocates nothing.
    private static final Quaternionf Q = new Quaternionf();
    private static final Vector3f P = new Vector3f();
    /** Scratch direction from the camera to the quad being drawn, used by rectAt(). */
    private static final Vector3f D = new Vector3f();
    private static final BlockPos.MutableBlockPos MP = new BlockPos.MutableBlockPos();
    private static MultiBufferSource.BufferSource textSource;
    private static boolean loggedError;

    /** The view direction and camera origin, latched once per frame in render(). */
    private static float lookX, lookY, lookZ;
    private static double camX, camY, camZ;

    private static void look(Camera camera, Vec3 cam) {
        Vector3f l = camera.getLookVector();
        lookX = l.x();
        lookY = l.y();
        lookZ = l.z();
        camX = cam.x;
        camY = cam.y;
        camZ = cam.z;
    }

    /** A point in arena-local coordinates against the latched view. */
    private static boolean seen(double lx, double y, double lz, double r) {
        return seenWorld(BattleClient.wx(lx, lz) - camX, BattleClient.cy + y - camY,
                BattleClient.wz(lx, lz) - camZ, r);
    }

    /**
     * Whether a sphere of radius r at the given camera-relative offset lies
     * within an 80 degree cone around the look direction.
     */
    private static final double COS_CONE = Math.cos(Math.toRadians(80.0));

    private static boolean seenWorld(double dx, double dy, double dz, double r) {
        double d2 = dx * dx + dy * dy + dz * dz;
        // This also spares the sqrt and the divide by a near-zero distance below.
        if (d2 <= r * r) return true; // on top of the camera counts as seen
        double d = Math.sqrt(d2);
        double along = dx * lookX + dy * lookY + dz * lookZ;
        if (along < -r) return false; // entirely behind the camera
        // The prop's angular radius widens the cone.
        return along / d >= COS_CONE - r / d;
    }

    /** The dimension key, rebuilt only when the level changes. */
    private static Object dimLevel;
    private static String dimCache = "";

    private static String dim(Minecraft mc) {
        // Compared by identity, so the string is rebuilt only when a new level object appears.
        if (dimLevel != mc.level) {
            dimLevel = mc.level;
            dimCache = mc.level == null ? "" : mc.level.dimension().location().toString();
        }
        return dimCache;
    }

    static void render(MultiBufferSource.BufferSource buffers, PoseStack pose, Camera camera, float partial) {
        BourgBattlePacket m = BattleClient.packet();
        if (m == null || !BattleClient.ready() || !RanksClientConfig.bourgShow()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // Only draw in the bourg's own dimension.
        TownClient.Bourg bg = TownClient.bourg(m.bourgId());
        if (bg == null || !bg.dim.equals(dim(mc))) return;

        Vec3 cam = camera.getPosition();
        double dx = BattleClient.cx - cam.x, dz = BattleClient.cz - cam.z;
        double d = Math.sqrt(dx * dx + dz * dz);
        // The horizontal distance alone decides the cutoff, with 8 blocks of slack past DRAW_D (72
        // in all).
        if (d > DRAW_D + 8) return;

        try {
            boolean full = d <= FULL_D;
            RenderType rt = RenderType.entityCutoutNoCull(TownSkins.ATLAS);
            VertexConsumer vc = buffers.getBuffer(rt);

            // Light is sampled one block above the centre so the block the arena stands on doesn't
            // black it out. All props share this one value.
            MP.set(Mth.floor(BattleClient.cx), Mth.floor(BattleClient.cy) + 1, Mth.floor(BattleClient.cz));
            int light = LevelRenderer.getLightColor(mc.level, MP);

            pose.pushPose();
            pose.translate(BattleClient.cx - cam.x, BattleClient.cy - cam.y, BattleClient.cz - cam.z);
            // One transform for all arena props: local +Z is the arena's facing.
            pose.mulPose(Q.rotationY((float) Math.atan2(BattleClient.fx, BattleClient.fz)));

            float ph = (float) Mth.lerp(partial, waveO, wave);
            int round = m.round();
            int phase = m.phase();

            // In phase 0 the palisade rises out of the ground over 40 ticks.
            float rise = phase == 0
                    ? Math.min(1f, BattleClient.since(BattleClient.phaseAt(), partial) / 40f) : 1f;

            look(camera, cam);

            if (seen(0, 1.2, 0, 5.5))
                TownBattleProps.palisade(vc, pose, light, full, rise,
                        round >= 3 || phase == 4,
                    gateShake(partial), ph);
            if (round == 2 && phase != 4) {
                float rz = ramZ(partial);
                // rz is in sixteenths; the cull test wants blocks.
                if (seen(0, 1.2, rz / 16f, 2.6))
                    TownBattleProps.ram(vc, pose, light, full, rz, ramSwing(partial));
                for (int i = 0; i < 2; i++) {
                    if (seen(i == 0 ? -2.0 : 2.0, 1.2, 3.4, 2.4))
                        TownBattleProps.ladder(vc, pose, light, i, ladderAngle(i, partial));
                }
            }
            if (round == 3 && phase != 4) {
                // Radius from the low byte of circle, at least 2 blocks, in sixteenths: 0 or 1
                // give 32, 5 gives 80.
                float rr = Math.max(2, m.circle() & 0xff) * 16f;
                if (seen(BattleClient.ringLx(), 1.5, BattleClient.ringLz(), rr / 16f + 1f)) {
                    // The props take positions in sixteenths with local X negated, the same as the
                    // fanion below.
                    TownBattleProps.ring(vc, pose, light, full, rr,
                            (float) (-BattleClient.ringLx() * 16f), (float) (BattleClient.ringLz() * 16f));
                    TownBattleProps.fanion(vc, pose, light, full, BattleClient.holder(), ph,
                            (float) (-BattleClient.fanLx * 16f), (float) (BattleClient.fanLz * 16f));
                }
            }

            if (seen(-4.6, 1.2, 6.2, 1.8))
                TownBattleProps.board(vc, pose, light, full, m);
            if (seen(5.3, 1.2, 10.1, 2.0))
                TownBattleProps.tent(vc, pose, light, full);

            pose.popPose();

            // Arrows are placed in world space, so they render after the arena transform is popped.
            arrows(vc, pose, cam, light, partial, full);

            // Camera-facing quads: the gauge and the card backings.
            Vector3f left = camera.getLeftVector(), up = camera.getUpVector();
            // Taken after the pop, so this matrix has no arena rotation. Billboards are built from
            // camera-relative world offsets and the camera's own axes.
            Matrix4f mm = pose.last().pose();
            if (round == 3 && phase != 4
                    && seen(BattleClient.fanLx, 3.7, BattleClient.fanLz, 1.0)) {
                gauge(vc, mm, cam, left, up, m);
            }

            for (int i = 0; i < CARDS; i++) if (KON[i]) cardBack(vc, mm, cam, left, up, i, partial);

            // Flush the scene before the card text is drawn over it.
            buffers.endBatch(rt);

            boolean cards = false;
            // The text buffer is only touched when at least one card is live.
            for (int i = 0; i < CARDS; i++) cards |= KON[i];
            if (cards) cardText(pose, camera, cam, partial, mc.font);
        } catch (Throwable t) {
            if (!loggedError) {
                loggedError = true;
                Ranks.LOGGER.warn("[bourg] battle render failed (logged once)", t);
            }
        }
    }

    /** The gate shakes with a decaying wobble for 16 ticks after the ram's impact. */
    private static float gateShake(float partial) {
        float e = BattleClient.since(BattleClient.boumAt, partial) - 14;
        if (e < 0 || e > 16) return 0f;
        // Starts at 1.6 and decays with a 5-tick time constant: at e = 5, 1.6·e⁻¹·cos 6.5 ≈ 0.58.
        return 1.6f * (float) Math.exp(-e / 5f) * Mth.cos(e * 1.3f);
    }

    /** The battering-ram stroke: wind-up, swing, recover. */
    static float ramSwing(float partial) {
        float e = BattleClient.since(BattleClient.boumAt, partial);
        // Pulls back to −7 over 12 ticks, snaps to +4 by tick 14 (the impact), then eases to 0 by
        // tick 22.
        if (e < 12) return -7f * e / 12f;
        if (e < 14) return -7f + 11f * (e - 12) / 2f;
        if (e < 22) return 4f - 4f * (e - 14) / 8f;
        return 0f;
    }

    /**
     * Ram position along the arena's depth axis, in sixteenths of a block.
     * Taken from the midpoint of its two carriers when both are known,
     * otherwise eased along from the phase clock.
     */
    private static float ramZ(float partial) {
        TownClient.Fig ra = BattleCast.fig(9), rb = BattleCast.fig(10);
        if (ra != null && rb != null) {
            double ax = Mth.lerp(partial, ra.xo, ra.x), az = Mth.lerp(partial, ra.zo, ra.z);
            double bx = Mth.lerp(partial, rb.xo, rb.x), bz = Mth.lerp(partial, rb.zo, rb.z);
            double mx = (ax + bx) / 2 - BattleClient.cx, mz = (az + bz) / 2 - BattleClient.cz;
            double along = mx * BattleClient.fx + mz * BattleClient.fz; // signed front distance, blocks
            // Signed distance of the carriers' midpoint along the facing, less one block, in
            // sixteenths: 6 blocks in front gives 80.
            return (float) ((along - 1) * 16);
        }
        boolean play = BattleClient.phase() == 2
                || BattleClient.phase() == 3;
        float e = play ? Math.min(1f, BattleClient.since(BattleClient.phaseAt(), partial)
                / 125f) : 0f;
        // Smoothstep over 125 ticks eases the ram from 10 to 5 blocks (160 to 80). Outside phases
        // 2 and 3 it sits at 160.
        e = e * e * (3 - 2 * e);
        return (10f - 5f * e) * 16f;
    }

    /**
     * Ladder angle in degrees: raised over 20 ticks, held, and if pushed,
     * thrown back after 100 ticks. -1 means not drawn.
     */
    private static float ladderAngle(int i, float partial) {
        float e = BattleClient.since(BattleCast.ladderAt[i], partial);
        // A timestamp far in the past, or one in the future, means no ladder.
        if (e > 1e5f || e < 0) return -1f;
        float up = 73f;
        if (e < 20) return up * TownClient.ease(e / 20f); // raising
        if (BattleCast.ladderPushed[i] && e >= 100) {
            // Pushed: falls back over 14 ticks.
            float p = (e - 100) / 14f;
            // Falls from 73° to 180° with a quadratic ease-in: half way (7 ticks) it is near 100°.
            if (p < 1f) return up + (180f - up) * p * p;
            return e < 270 ? 180f : -1f; // lies on the ground, then gone
        }
        // A ladder that is never pushed disappears 400 ticks after it was raised.
        if (!BattleCast.ladderPushed[i] && e >= 400) return -1f;
        return up; // held
    }

    // =====================================================================
    //  Arrows in flight
    // =====================================================================

    private static void arrows(VertexConsumer vc, PoseStack pose, Vec3 cam, int light, float partial, boolean full) {
        PoseStack.Pose base = pose.last();
        float now = BattleClient.now() + partial;
        for (int i = 0; i < ARROWS; i++) {
            if (!AON[i]) continue;
            // Flight lasts 18 ticks. u at or past 1 means landed; the arrow then stays stuck and
            // is only drawn at full detail.
            float u = (now - ASTART[i]) / 18f; // 18 ticks of flight
            if (u < 0) continue;
            boolean stuck = u >= 1f;
            if (stuck && !full) continue;
            double uu = Math.min(1, u), h = AH[i];
            double x = AX0[i] + (AX1[i] - AX0[i]) * uu;
            double z = AZ0[i] + (AZ1[i] - AZ0[i]) * uu;
            // The added 4·h·u·(1−u) is zero at both ends and peaks at h when u is 0.5: an attacker
            // arrow with h 3.6 flies 3.6 blocks above the straight line at mid-flight.
            double y = AY0[i] + (AY1[i] - AY0[i]) * uu + h * 4 * uu * (1 - uu);
            // Velocity from the same curve, so the arrow points along its arc.
            double ue = stuck ? 0.97 : uu; // a landed arrow keeps its near-final angle
            double vx = AX1[i] - AX0[i], vz = AZ1[i] - AZ0[i];
            // The slope of the 4·h·u·(1−u) bump is 4·h·(1−2u), so the arrow's pitch follows the
            // same arc its position uses.
            double vy = AY1[i] - AY0[i] + h * 4 * (1 - 2 * ue);
            double dx = x - cam.x, dz = z - cam.z;
            // The 64-block horizontal cutoff runs before the cheaper-to-skip cone test.
            if (dx * dx + dz * dz > 64.0 * 64.0) continue;
            if (!seenWorld(x - cam.x, y - cam.y, z - cam.z, 0.7)) continue;
            PoseStack q = TownBattleProps.scratch(base);
            q.translate(x - cam.x, y - cam.y, z - cam.z);
            q.mulPose(Q.rotationY((float) Math.atan2(vx, vz)));
            // Pitch is negated so an arrow rising toward +Y tips its nose up.
            q.mulPose(Q.rotationX((float) -Math.atan2(vy, Math.sqrt(vx * vx + vz * vz))));
            TownBattleProps.arrow(vc, q.last(), light, ACOL[i], !stuck, stuck);
        }
    }

    // =====================================================================
    //  The gauge, floating over the arena
    // =====================================================================

    /** A camera-facing rectangle around a point, pushed back along D by {@code back}. */
    private static void rectAt(VertexConsumer vc, Matrix4f m, float cx, float cy, float cz, float back,
            float l0, float l1, float u0, float u1, Vector3f left, Vector3f up, int argb) {
        // Each layer is shifted along the unit camera-to-quad ray D by its own distance to set
        // depth order. Card border 0.07 and face 0.02; gauge rim 0.09, bed 0.06, bars 0.03, ticks
        // 0, and the needle −0.015, toward the camera.
        float bx = cx + D.x * back, by = cy + D.y * back, bz = cz + D.z * back;
        // A solid colour still needs some uv: a fixed texel of the atlas.
        float u = 0.0017089844f;
        float v = 0.0034179688f;
        // Full-bright packed light, so billboards don't follow the arena light.
        int light = 0xF000F0;
        vert(vc, m, bx + left.x * l1 + up.x * u1, by + left.y * l1 + up.y * u1, bz + left.z * l1 + up.z * u1, argb, u, v, light);
        vert(vc, m, bx + left.x * l0 + up.x * u1, by + left.y * l0 + up.y * u1, bz + left.z * l0 + up.z * u1, argb, u, v, light);
        vert(vc, m, bx + left.x * l0 + up.x * u0, by + left.y * l0 + up.y * u0, bz + left.z * l0 + up.z * u0, argb, u, v, light);
        vert(vc, m, bx + left.x * l1 + up.x * u0, by + left.y * l1 + up.y * u0, bz + left.z * l1 + up.z * u0, argb, u, v, light);
    }

    private static void vert(VertexConsumer vc, Matrix4f m, float x, float y, float z, int argb, float u, float v, int light) {
        m.transformPosition(x, y, z, P);
        vc.addVertex(P.x, P.y, P.z, argb, u, v, OverlayTexture.NO_OVERLAY, light, 0f, 1f, 0f);
    }

    /** Pop in, settle, hold, shrink away. */
    private static float cardScale(int i, float partial) {
        float age = BattleClient.now() - KSTART[i] + partial;
        // Grows to 1.2 over 3 ticks, settles to 1 by tick 6, holds to 20, then shrinks to 0 at 25.
        if (age < 3) return age / 3f * 1.2f;
        if (age < 6) return 1.2f - (age - 3) / 3f * 0.2f;
        if (age > 20) return Math.max(0f, 1f - (age - 20) / 5f);
        return 1f;
    }

    /** The coloured backing of a card, sized to its text. */
    private static void cardBack(VertexConsumer vc, Matrix4f m, Vec3 cam, Vector3f left, Vector3f up,
            int i, float partial) {
        float s = cardScale(i, partial);
        if (s <= 0.01f) return;
        float x = (float) (KX[i] - cam.x), y = (float) (KY[i] - cam.y), z = (float) (KZ[i] - cam.z);
        D.set(x, y, z);
        float len = D.length();
        // Too close to normalise D reliably, or too far to matter.
        if (len < 0.5f || len > 64) return;
        D.mul(1f / len);
        Font font = Minecraft.getInstance().font;
        // Half the text width plus 4 px padding, at the 0.025 text scale: 40 px text gives
        // (20+4)·0.025 = 0.6 blocks.
        float hw = (font.width(KTEXT[i]) / 2f + 4f) * 0.025f * s, hh = 0.175f * s;
        // A dark border behind the coloured card.
        rectAt(vc, m, x, y, z, 0.070f, -hw - 0.05f * s, hw + 0.05f * s, -hh - 0.05f * s, hh + 0.05f * s, left, up, 0xFF1A1410);
        rectAt(vc, m, x, y, z, 0.020f, -hw, hw, -hh, hh, left, up, 0xFF000000 | KCOL[i]);
    }

    /** The card text, drawn through its own buffer after the backings. */
    private static void cardText(PoseStack pose, Camera camera, Vec3 cam, float partial, Font font) {
        // Created lazily, with its own 1 KiB buffer apart from the level buffers, so text flushes
        // on its own after the scene.
        if (textSource == null) textSource = MultiBufferSource.immediate(new ByteBufferBuilder(1024));
        for (int i = 0; i < CARDS; i++) {
            if (!KON[i]) continue;
            float s = cardScale(i, partial);
            if (s <= 0.01f) continue;
            pose.pushPose();
            pose.translate(KX[i] - cam.x, KY[i] - cam.y, KZ[i] - cam.z);
            pose.mulPose(camera.rotation());
            // Negative Y because the font's Y axis points down.
            pose.scale(0.025f * s, -0.025f * s, 0.025f * s);
            // Shifting up by 4 px roughly centres one line of text on the card.
            font.drawInBatch(KTEXT[i], -font.width(KTEXT[i]) / 2f, -4, 0xFF1A1410,
                    false, pose.last().pose(), textSource, Font.DisplayMode.NORMAL, 0, 0xF000F0);
            pose.popPose();
        }
        textSource.endBatch();
    }

    /**
     * Both teams' hold progress as bars growing from either end, quarter
     * ticks, and a needle showing the gauge value. The rim turns light while
     * the spot is contested.
     */
    private static void gauge(VertexConsumer vc, Matrix4f m, Vec3 cam, Vector3f left, Vector3f up,
            BourgBattlePacket p) {
        double gx = BattleClient.wx(BattleClient.fanLx, BattleClient.fanLz);
        double gz = BattleClient.wz(BattleClient.fanLx, BattleClient.fanLz);
        // dy is in sixteenths, hence /16.
        double gy = BattleClient.cy + 3.7 + TownBattleGround.dy(121) / 16.0;

        float x = (float) (gx - cam.x), y = (float) (gy - cam.y), z = (float) (gz - cam.z);
        D.set(x, y, z);
        float len = D.length();
        if (len < 0.5f || len > 64) return;
        D.mul(1f / len);

        final float hw = 0.80f, hh = 0.10f;
        // Hold counts saturate at 360: a count of 180 fills half a bar.
        float fd = Mth.clamp(p.holdD() / 360f, 0f, 1f), fa = Mth.clamp(p.holdA() / 360f, 0f, 1f);
        rectAt(vc, m, x, y, z, 0.090f, -hw - 0.04f, hw + 0.04f, -hh - 0.04f, hh + 0.04f, left, up,
                p.contested() ? 0xFFFAF0C8 : 0xFF1A140E);
        rectAt(vc, m, x, y, z, 0.060f, -hw, hw, -hh, hh, left, up, 0xFF463E36);
        // Each bar grows from its own end toward the other, in its team's colour.
        if (fd > 0.005f)
            rectAt(vc, m, x, y, z, 0.030f, hw - 2 * hw * fd, hw, -hh, hh, left, up, BattleClient.colD1);
        if (fa > 0.005f)
            rectAt(vc, m, x, y, z, 0.030f, -hw, -hw + 2 * hw * fa, -hh, hh, left, up, BattleClient.colA1);
        // Quarter ticks, and the needle on top.
        for (int q = 1; q < 4; q++) {
            // Ticks sit at −0.4, 0 and 0.4, hanging from the top edge.
            float qx = -hw + 2 * hw * q / 4f;
            rectAt(vc, m, x, y, z, 0f, qx - 0.012f, qx + 0.012f, hh - 0.060f, hh, left, up, 0xFF1A140E);
        }
        // A gauge of ±100 puts the needle at ∓hw; 50 puts it at −0.4.
        float g = Mth.clamp(p.gauge() / 100f, -1f, 1f), tx = -g * hw;
        // The needle sits in front of the bars and reaches past them top and bottom.
        rectAt(vc, m, x, y, z, -0.015f, tx - 0.025f, tx + 0.025f, -hh - 0.070f, hh + 0.070f, left, up, 0xFFFAF0C8);
    }
}

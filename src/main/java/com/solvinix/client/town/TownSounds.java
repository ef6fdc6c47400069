/*
 * Drives client-side ambient sound and small visual effects for town figures, based on each
 * figure's activity code and animation timing. Each call to tick clears the footstep count and
 * runs trades. trades checks every figure in the current dimension, sends it to a handler for its
 * activity code, then plays the queued sounds. After that, tick plays one hammer sound chosen by
 * hammerTick and, every tenth tick, a crowd murmur. Handlers find one-off beats with crossed on a
 * per-figure shifted clock. They queue at most one sound per family, keeping the nearest, and
 * spawn effects up to a per-pass cap. All state is static and shared, and clear resets it.
 */
package com.solvinix.client.town;

import com.solvinix.client.fx.ClientFx;
import com.solvinix.client.fx.FxEffect;
import com.solvinix.client.fx.FxEffects;
import com.solvinix.config.RanksClientConfig;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * Holds only static state and helpers; the private constructor means it is never instantiated.
 */
final class TownSounds {
    private static final double HAMMER_D = 16;

    private static final double STEP_D = 10;
    private static final double DOOR_D = 16;
    private static final double MURMUR_D = 12;
    private static final double TRADE_FX_D = 32;
    private static final double TRADE_SOUND_D = 16;

    private TownSounds() {
    }

    /**
     * Footstep sounds played since tick last reset it; footstep stops at three, so large crowds
     * walking together cannot flood the mixer.
     */
    private static int stepsThisTick;

    /**
     * Nearest figure, within 16 blocks, whose hammer strike landed since the last tick; tick plays
     * one anvil sound for it and then clears it.
     */
    private static TownClient.Fig hammerBest;
    /**
     * Squared distance of hammerBest, used so a later, closer strike in the same tick replaces it.
     */
    private static double hammerBestD2;


    /**
     * Earliest tick at which each of the two murmur voices may speak again; index 0 is the main
     * voice, index 1 the extra voice used for large crowds.
     */
    private static final long[] MURMUR_NEXT = new long[2];

    /**
     * Scratch block position shared by footstep and waterAhead; every use sets it before reading.
     */
    private static final BlockPos.MutableBlockPos MP = new BlockPos.MutableBlockPos();


    /**
     * Sound family slots. During one trades pass each slot keeps a single pending sound, so many
     * nearby figures doing the same kind of work produce one sound rather than many.
     */
    private static final int C_TOOL = 0, C_WORK = 1, C_MAGIC = 2, C_PAPER = 3, C_MUSIC = 4, C_DRUM = 5,
            C_BEE = 6, C_WATER = 7, C_VOICE = 8, C_SNORE = 9, FAMILIES = 10;
    /**
     * At most this many family sounds play per trades pass; slots are flushed in index order, so
     * lower-numbered families win when more are queued.
     */
    private static final int MAX_TRADE_SOUNDS = 3;
    /**
     * Upper bound on effects spawned through fx per pass; callers check fxRoom before each fx.
     */
    private static final int MAX_TRADE_FX = 4;
    /**
     * Parallel arrays indexed by family: the pending sound (null means empty), its volume, pitch,
     * squared distance to the player and position.
     */
    private static final SoundEvent[] FAM_SOUND = new SoundEvent[FAMILIES];
    private static final float[] FAM_VOL = new float[FAMILIES];
    private static final float[] FAM_PITCH = new float[FAMILIES];
    private static final double[] FAM_D2 = new double[FAMILIES];
    private static final double[] FAM_X = new double[FAMILIES], FAM_Y = new double[FAMILIES],
            FAM_Z = new double[FAMILIES];
    /**
     * Effects spawned so far in the current trades pass; reset at its start.
     */
    private static int fxThisTick;
    /**
     * Tick before which new BEE_LOOP candidates are not queued; set 70 ticks after a bee family
     * sound actually plays, so the loop does not restart on top of itself.
     */
    private static long beeQuietUntil;
    /**
     * Cached dimension key and its string form, recomputed only when the level's key object
     * changes, so the string is not rebuilt every tick.
     */
    private static ResourceKey<Level> dimKey;
    private static String dimName = "";

    /**
     * Semitone offsets for the lute; a value n plays at pitch 2^((n-12)/12), so 12 would be pitch
     * 1.0, 6 gives about 0.707 and 22 about 1.78.
     */
    private static final int[] LUTE_SCALE = {6, 8, 10, 13, 15, 18, 20, 22};
    /**
     * Packed RGB colours picked by cycle index, and for puffs also by figure seed, so consecutive
     * cycles differ.
     */
    private static final int[] BREW_PUFFS = {0xB070E0, 0x70D080, 0xF080B0, 0x60D0E0, 0xF0A050};
    private static final int[] NOTE_COLOURS = {0xFFE070, 0xFF9AC8, 0x9AD8FF, 0xB8FF9A};
    private static final double GARRISON_D = 32;
    static final int WATER_DROP = 4;
    private static final int CHIPS = 0xD8B47A;
    private static final int WOOL_FLUFF = 0xF0ECE2;
    private static final int STRAW_BITS = 0xE0C870;
    private static final int STONE_DUST = 0x9C9A94;

    /**
     * Scales a base volume by the two config volume sliders. It returns 0 when sounds are off or
     * ClientFx is capturing, and play then skips the sound. Example: 0.3 with sliders 1.0 and 0.5
     * gives 0.15.
     */
    private static float volume(float v) {
        if(!RanksClientConfig.sounds() || ClientFx.capturing()) return 0;
        return v * RanksClientConfig.soundVolume() * RanksClientConfig.bourgVolume();
    }

    /**
     * Plays a positional sound on the local level in the NEUTRAL category with no distance delay.
     * It does nothing without a level, with a null sound, or when the scaled volume is at most
     * 0.001.
     */
    private static void play(double x, double y, double z, SoundEvent s, float vol, float pitch) {
        Minecraft mc = Minecraft.getInstance();
        float v = volume(vol);
        if(mc.level == null || s == null || v <= 0.001f) return;
        mc.level.playLocalSound(x, y, z, s, SoundSource.NEUTRAL, v, pitch, false);
    }

    /**
     * Squared distance from the local player; with no player it is Double.MAX_VALUE, so every
     * range check in the callers fails.
     */
    private static double d2(double x, double y, double z) {
        Player p = Minecraft.getInstance().player;
        return p == null ? Double.MAX_VALUE : p.distanceToSqr(x, y, z);
    }

    static void door(double x, double y, double z, boolean open) {
        // 256 is 16 blocks squared.
        if(d2(x, y, z) > 256) return;
        // Pitch is randomised between 0.95 and 1.05 so repeated doors do not sound identical.
        play(x, y + 1, z, open ? SoundEvents.WOODEN_DOOR_OPEN : SoundEvents.WOODEN_DOOR_CLOSE,
                0.3f, 0.95f + (float)Math.random() * 0.1f);
    }

    /**
     * Plays a hurt cry at head height plus a soft thud at the feet; there is no range check here,
     * so play's own guards are the only limit.
     */
    static void hurt(TownClient.Fig f) {
        play(f.x, f.y + 1, f.z, SoundEvents.PLAYER_HURT, 0.5f, f.child() ? 1.5f : 1.05f);
        play(f.x, f.y, f.z, SoundEvents.WOOL_FALL, 0.6f, 0.8f);
    }

    static void footstep(TownClient.Fig f, double step) {
        // At most three footsteps per tick across all figures; stepsThisTick is zeroed at the
        // start of tick.
        if(stepsThisTick >= 3) return;
        // one step per half walk cycle
        double prevHalf = Math.floor(f.walkPhaseO / Math.PI);
        double half = Math.floor(f.walkPhase / Math.PI);
        if(prevHalf == half) return;
        // Only within 10 blocks (100 is 10 squared).
        if(d2(f.x, f.y, f.z) > 100) return;
        Minecraft mc = Minecraft.getInstance();
        if(mc.level == null) return;
        // Samples the block 0.2 below the feet so the sound matches the surface being walked on.
        MP.set(Math.floor(f.x), Math.floor(f.y - 0.2), Math.floor(f.z));
        BlockState bs = mc.level.getBlockState(MP);
        // An air block is skipped without using up the per-tick step budget.
        if(bs.isAir()) return;
        SoundType st = bs.getSoundType();
        stepsThisTick++;
        play(f.x, f.y, f.z, st.getStepSound(), st.getVolume() * (f.child() ? 0.08f : 0.12f),
                st.getPitch() * (f.child() ? 1.2f : 1.0f));
        // About 18% of steps add a chain jingle, only for figures with a non-zero gSkin and a look
        // whose torso value is at least 2.
        if(f.gSkin != 0 && f.look != null && f.look.torso >= 2 && Math.random() < 0.18)
            play(f.x, f.y + 1, f.z, SoundEvents.CHAIN_STEP, 0.14f, 1.25f + (float)Math.random() * 0.2f);
    }

    /**
     * Plays a fixed pair of sounds for garrison event ids 128 to 133 within 32 blocks; any other
     * id is ignored.
     */
    static void garrison(int id, double x, double y, double z) {
        if(d2(x, y, z) > GARRISON_D * GARRISON_D) return;
        switch(id) {
            case 128 -> {
                play(x, y, z, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.55f, 0.85f);
                play(x, y, z, SoundEvents.NOTE_BLOCK_SNARE.value(), 0.25f, 1.1f);
            }
            case 129 -> {
                play(x, y, z, SoundEvents.ARMOR_EQUIP_CHAIN.value(), 0.4f, 1.0f);
                play(x, y, z, SoundEvents.CHAIN_STEP, 0.25f, 1.3f);
            }
            case 130 -> {
                play(x, y, z, SoundEvents.NOTE_BLOCK_BELL.value(), 0.35f, 1.2f);
                play(x, y, z, SoundEvents.BOTTLE_EMPTY, 0.3f, 0.8f);
            }
            case 131 -> {
                play(x, y, z, SoundEvents.ARROW_SHOOT, 0.45f, 0.85f + (float)Math.random() * 0.1f);
                play(x, y, z, SoundEvents.ARROW_SHOOT, 0.3f, 1.1f + (float)Math.random() * 0.1f);
            }
            case 132 ->
                play(x, y, z, SoundEvents.GOAT_HORN_SOUND_VARIANTS.get(1).value(), 0.45f, 1.0f);
            case 133 -> {
                play(x, y, z, SoundEvents.VILLAGER_CELEBRATE, 0.45f, 1.0f);
                play(x, y, z, SoundEvents.VILLAGER_YES, 0.3f, 1.2f);
            }
            default -> {}
        }
    }

    /**
     * Arrow impact sound, audible within 16 blocks.
     */
    static void arrowHit(double x, double y, double z) {
        if(d2(x, y, z) > 256) return;
        play(x, y, z, SoundEvents.ARROW_HIT, 0.3f, 1.1f);
    }

    /**
     * Called per figure to detect a hammer strike. It works on a 1.4 s cycle in seconds of local
     * ticks, 20 ticks per second.
     */
    static void hammerTick(TownClient.Fig f) {
        double t = TownClient.localTicks() / 20.0, tp = (TownClient.localTicks() - 1) / 20.0;
        if(!TownPoses.hammerOn(f, t)) return;
        // c and cp are the cycle fractions now and one tick earlier.
        double c = t % 1.4 / 1.4, cp = tp % 1.4 / 1.4;
        // A strike fires once per cycle, on the tick the fraction passes 0.6 or wraps past it.
        // Example: t 0.85 gives c about 0.607, and tp 0.80 gives cp about 0.571, so it fires.
        if(!((cp < 0.6 && c >= 0.6) || (cp > c && c >= 0.6))) return;
        double d = d2(f.x, f.y, f.z);
        // Sparkles show within 24 blocks (576); they go straight to ClientFx and do not count
        // against the per-pass effect cap.
        if(d > 576) return;
        double yr = Math.toRadians(f.bodyYaw);
        Vec3 at = new Vec3(f.x - Math.sin(yr) * 0.6, f.y + 0.8, f.z + Math.cos(yr) * 0.6);
        ClientFx.add(new FxEffects.Sparkles(at, 0xFFB040, 10, 6, 0.12, 0.3, System.nanoTime()));
        // Only strikes within 16 blocks compete for the single anvil sound; the closest wins.
        if(d <= 256 && (hammerBest == null || d < hammerBestD2)) {
            hammerBest = f;
            hammerBestD2 = d;
        }
    }

    static void tick(Minecraft mc, Player self) {
        // Reset before anything else so footstep calls made after this tick start a fresh budget
        // of three.
        stepsThisTick = 0;
        if(mc.level == null) return;
        // Compares key objects by reference; a new key rebuilds the cached dimension string used
        // to match bourgs.
        if(mc.level.dimension() != dimKey) { dimKey = mc.level.dimension(); dimName = dimKey.location().toString(); }
        String dim = dimName;
        long now = TownClient.localTicks();
        // Trade sounds are processed first, then the hammer sound, then the murmur.
        trades(mc, self, dim, now);
        if(hammerBest != null) {
            TownClient.Fig f = hammerBest;
            play(f.x, f.y + 1, f.z, SoundEvents.ANVIL_USE, 0.16f, 1.35f + (float)Math.random() * 0.2f);
            hammerBest = null;
        }
        // The murmur check runs only on every tenth tick.
        if(now % 10 != 0) return;
        int near = 0;
        TownClient.Fig pickA = null, pickB = null;
        // Counts visible figures (alpha at least 0.5) within 12 blocks in bourgs of this
        // dimension, skipping bourgs that TownClient.isAnim reports.
        for(TownClient.Bourg b : TownClient.bourgs()) {
            if(!b.dim.equals(dim) || TownClient.isAnim(b.id)) continue;
            for(TownClient.Fig f : b.figs) {
                if(f.alpha < 0.5f) continue;
                if(self.distanceToSqr(f.x, f.y, f.z) > 144) continue;
                near++;
                // Reservoir pick: the n-th figure replaces pickA with chance 1/n, so pickA ends up
                // uniform over the nearby figures. pickB holds the figure it last displaced and
                // can stay null.
                if(pickA == null || Math.random() < 1.0 / near) { pickB = pickA; pickA = f; }
            }
        }
        // Fewer than six nearby figures make no murmur at all.
        if(near < 6) return;
        // Ten or more nearby figures add a second voice.
        int voices = near >= 10 ? 2 : 1;
        for(int v = 0; v < voices; v++) {
            if(now < MURMUR_NEXT[v]) continue;
            // The second voice falls back to pickA when no pickB was recorded.
            TownClient.Fig f = v == 0 ? pickA : (pickB != null ? pickB : pickA);
            if(f == null) continue;
            // Each voice waits 60 to 140 ticks before it may speak again.
            MURMUR_NEXT[v] = now + 60 + (long)(Math.random() * 80);
            // Sixty percent ambient murmur, otherwise the trade grunt; pitch is lowered to 0.72 to
            // 0.92.
            SoundEvent s = Math.random() < 0.6 ? SoundEvents.VILLAGER_AMBIENT : SoundEvents.VILLAGER_TRADE;
            play(f.x, f.y + 1.5, f.z, s, 0.12f, 0.72f + (float)Math.random() * 0.2f);
        }
    }

    /**
     * Runs every figure in the current dimension through the matching activity handler. The
     * handlers fill the family slots and spawn effects, then this method plays up to
     * MAX_TRADE_SOUNDS of the queued sounds.
     */
    private static void trades(Minecraft mc, Player self, String dim, long now) {
        fxThisTick = 0;
        // t is seconds now and tp is seconds one tick ago; handlers compare the two to spot beats
        // falling inside this tick.
        double t = now / 20.0, tp = (now - 1) / 20.0;
        for(TownClient.Bourg b : TownClient.bourgs()) {
            if(!b.dim.equals(dim)) continue;
            for(TownClient.Fig f : b.figs) {
                // Activity 87 is handled exactly like 37.
                int a = f.act == 87 ? 37 : f.act;
                // Field workers are tested first and never reach the other handlers.
                if(TownFields.concerned(f)) {
                    if(!(f.actW >= 1f && f.alpha >= 0.5f)) continue;
                    double d2 = self.distanceToSqr(f.x, f.y, f.z);
                    if(d2 > 32 * 32) continue;
                    float sp0 = TownPoses.sp(f);
                    // The per-figure shift sp desynchronises figures doing the same work.
                    fieldTick(f, t + sp0, tp + sp0, d2, now);
                    continue;
                }
                // Garrison activities 96 to 108 run only while standing; a walking garrison figure
                // matches no later range and is skipped.
                if(a >= 96 && a <= 108 && !f.walking) {
                    if(f.actW < 1f || f.alpha < 0.5f) continue;
                    double d2 = self.distanceToSqr(f.x, f.y, f.z);
                    if(d2 > 32 * 32) continue;
                    garrisonTick(mc.level, f, a, t, tp, TownPoses.sp(f), d2, now);
                    continue;
                }
                if(a >= 52 && a <= 57) { prodTick(self, f, a, now); continue; }
                if(a == 58) { tampTick(self, f, now); continue; }
                if(a == 62 || a == 63) { gareTick(self, f, a, now); continue; }
                if(a >= 124 && a <= 127) { aeroTick(self, f, a, now); continue; }
                // Everything past this point must be a trade activity from 17 to 51.
                if(a < 17 || a > 51) continue;
                if(f.walking || f.actW < 1f || f.alpha < 0.5f) continue;
                double d2 = self.distanceToSqr(f.x, f.y, f.z);
                // Trade effects and sounds are considered only within 32 blocks; soundAt further
                // limits sounds to 16.
                if(d2 > 32 * 32) continue;
                float sp = TownPoses.sp(f);
                tradeTick(mc.level, f, a, t, t + sp, tp + sp, d2, now);
            }
        }
        int played = 0;
        // Flushes in family index order; slots beyond the cap are still cleared, so nothing
        // carries over to the next tick.
        for(int k = 0; k < FAMILIES; k++) {
            if(FAM_SOUND[k] != null) {
                if(played < MAX_TRADE_SOUNDS) {
                    play(FAM_X[k], FAM_Y[k], FAM_Z[k], FAM_SOUND[k], FAM_VOL[k], FAM_PITCH[k]);
                    played++;
                    // A bee loop that actually played blocks new bee candidates for 70 ticks.
                    if(k == C_BEE) beeQuietUntil = now + 70;
                }
                FAM_SOUND[k] = null;
            }
        }
    }

    /**
     * True when an event at phase at in a cycle of length period falls between up and u. Example:
     * period 6, at 2, up 7.98, u 8.03 give floors 0 and 1, so it fires once.
     */
    private static boolean crossed(double u, double up, double period, double at) {
        return Math.floor((u - at) / period) != Math.floor((up - at) / period);
    }

    /**
     * Queues a family sound at the figure's position raised by dy, using the figure's squared
     * distance to rank it.
     */
    private static void sound(int family, TownClient.Fig f, double d2, double dy,
                              SoundEvent s, float vol, float pitch) {
        soundAt(family, d2, f.x, f.y + dy, f.z, s, vol, pitch);
    }

    // keeps only the nearest candidate per family; trades() plays the survivors
    private static void soundAt(int family, double d2, double x, double y, double z,
                                SoundEvent s, float vol, float pitch) {
        // Candidates farther than 16 blocks are dropped.
        if(d2 > 16 * 16 || s == null) return;
        // On equal distance the earlier candidate is kept.
        if(FAM_SOUND[family] != null && FAM_D2[family] <= d2) return;
        FAM_SOUND[family] = s;
        FAM_VOL[family] = vol;
        FAM_PITCH[family] = pitch;
        FAM_D2[family] = d2;
        FAM_X[family] = x;
        FAM_Y[family] = y;
        FAM_Z[family] = z;
    }

    /**
     * fx itself does not check the cap, so each caller tests fxRoom first.
     */
    private static boolean fxRoom() { return fxThisTick < MAX_TRADE_FX; }
    private static void fx(FxEffect e) { fxThisTick++; ClientFx.add(e); }

    /**
     * Converts a figure-relative offset to world coordinates. At yaw 0, forward is +z and right is
     * -x; at yaw 90, forward is -x and right is -z. up is added to the figure's y.
     */
    private static Vec3 at(TownClient.Fig f, double fwd, double right, double up) {
        double yr = Math.toRadians(f.bodyYaw);
        double fx = -Math.sin(yr), fz = Math.cos(yr);
        double rx = -Math.cos(yr), rz = -Math.sin(yr);
        return new Vec3(f.x + fx * fwd + rx * right, f.y + up, f.z + fz * fwd + rz * right);
    }

    /**
     * Uniform random value in [base - amount, base + amount).
     */
    private static float jitter(float base, float amount) {
        return base + ((float)Math.random() - 0.5f) * 2 * amount;
    }

    /**
     * Shift binds tighter than xor, so this is (seed << 20) ^ now: a different effect seed per
     * figure and per tick.
     */
    private static long seed(TownClient.Fig f, long now) {
        return (long)f.seed << 20 ^ now;
    }

    /**
     * Sound and effect beats for trade activities. u and up are shifted clock times for this tick
     * and the one before; t is the unshifted time used for hammerOn.
     */
    private static void tradeTick(Level level, TownClient.Fig f, int a, double t, double u,
                                  double up, double d2, long now) {
        switch(a) {
            case 17 -> {
                // Brewer: a 6 s cycle with a brew sound at 2.0 and a hiss plus up to two coloured
                // puffs at 5.2.
                if(crossed(u, up, 6.0, 2.0)) sound(C_MAGIC, f, d2, 1.1, SoundEvents.BREWING_STAND_BREW, 0.22f, jitter(1.25f, 0.1f));
                if(crossed(u, up, 6.0, 5.2)) {
                    sound(C_MAGIC, f, d2, 1.1, SoundEvents.FIRE_EXTINGUISH, 0.07f, 1.8f);
                    if(fxRoom()) {
                        // The colour index advances with the cycle and is offset by the seed, so
                        // neighbours and consecutive brews differ.
                        int col = BREW_PUFFS[Math.floorMod(TownPoses.cycIndex(u, 6.0) + f.seed, BREW_PUFFS.length)];
                        fx(new FxEffects.Puff(at(f, 0.7, 0, 1.25), col, 34, 0.32, new Vec3(0, 0.012, 0), true, 0.6f, seed(f, now)));
                        // The second puff needs its own room check because the first may have used
                        // the last slot.
                        if(fxRoom()) fx(new FxEffects.Puff(at(f, 0.7, 0.15, 1.45), col, 28, 0.22, new Vec3(0, 0.016, 0), true, 0.5f, seed(f, now) + 1));
                    }
                }
            }
            case 18 -> {
                if(crossed(u, up, 4.0, 1.6)) {
                    sound(C_WORK, f, d2, 0.4, SoundEvents.SWEET_BERRY_BUSH_PICK_BERRIES, 0.12f, jitter(1.2f, 0.1f));
                    if(fxRoom()) fx(new FxEffects.Petals(at(f, 0.5, 0.2, 0.3), 0x7FB050, 22, 3, 0.035, seed(f, now)));
                }
            }
            case 19 -> {
                if(crossed(u, up, 3.0, 0.0)) {
                    if(fxRoom()) fx(new FxEffects.Puff(at(f, 0.8, 0, 1.05), 0x9AD48A, 40, 0.3, new Vec3(0, 0.01, 0), true, 0.4f, seed(f, now)));
                    // The bubble pop sounds on even cycles only; the puff appears every cycle.
                    if((TownPoses.cycIndex(u, 3.0) & 1) == 0)
                        sound(C_MAGIC, f, d2, 1.0, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.2f, jitter(0.8f, 0.1f));
                }
            }
            case 20 -> {
                if(crossed(u, up, 7.0, 0.6) || crossed(u, up, 7.0, 3.0))
                    sound(C_PAPER, f, d2, 1.3, SoundEvents.VILLAGER_WORK_LIBRARIAN, 0.12f, jitter(1.1f, 0.1f));
                if(crossed(u, up, 7.0, 5.0)) sound(C_PAPER, f, d2, 1.3, SoundEvents.BOOK_PAGE_TURN, 0.25f, jitter(1.0f, 0.1f));
                // Metier 14 adds a sparkle every third cycle.
                if(f.metier == 14 && Math.floorMod(TownPoses.cycIndex(u, 7.0), 3) == 0
                        && crossed(u, up, 7.0, 1.2) && fxRoom())
                    fx(new FxEffects.Sparkles(at(f, 0.75, 0, 1.15), 0xC8DCFF, 40, 5, 0.18, 0.35, seed(f, now)));
            }
            case 21 -> {
                if(crossed(u, up, 7.0, 0.2)) {
                    sound(C_MAGIC, f, d2, 1.2, SoundEvents.AMETHYST_BLOCK_CHIME, 0.4f, jitter(1.0f, 0.2f));
                    if(fxRoom()) fx(new TownTradeFx.Glyphs(at(f, 1.0, 0, 0.85), 7, seed(f, now)));
                }
                if(crossed(u, up, 7.0, 5.0)) sound(C_MAGIC, f, d2, 1.2, SoundEvents.ENCHANTMENT_TABLE_USE, 0.18f, jitter(1.0f, 0.1f));
            }
            case 22 -> {
                if(crossed(u, up, 2.4, 0.6)) sound(C_WORK, f, d2, 1.0, SoundEvents.VILLAGER_WORK_SHEPHERD, 0.14f, jitter(1.0f, 0.1f));
            }
            case 23 -> {
                if(crossed(u, up, 6.0, 0.3))
                    sound(C_PAPER, f, d2, 1.2, SoundEvents.VILLAGER_WORK_CARTOGRAPHER, 0.18f, jitter(1.0f, 0.1f));
            }
            case 24 -> {
                if(crossed(u, up, 6.0, 4.0)) {
                    sound(C_TOOL, f, d2, 1.4, SoundEvents.ARROW_SHOOT, 0.3f, jitter(1.0f, 0.1f));
                    // The bow sound queues even when no effect room is left; only the flying arrow
                    // needs room.
                    if(fxRoom()) arrow(level, f, now);
                }
            }
            case 25 -> {
                // Metiers 35 and 13 are silent in this activity.
                if(f.metier != 35 && f.metier != 13 && crossed(u, up, 3.0, 0.5))
                    sound(C_WORK, f, d2, 1.0, SoundEvents.VILLAGER_WORK_FLETCHER, 0.13f, jitter(1.0f, 0.1f));
            }
            case 26 -> {
                if(TownPoses.hammerOn(f, t) && crossed(u, up, 2.0, 1.4))
                    sound(C_TOOL, f, d2, 0.9, SoundEvents.WOOD_BREAK, 0.25f, jitter(0.6f, 0.05f));
            }
            case 27 -> {
                if(crossed(u, up, 8.0, 1.0) && fxRoom())
                    fx(new FxEffects.Puff(at(f, 0.55, 0, 0.9), 0xF4F0E8, 26, 0.18, new Vec3(0, 0.006, 0), true, 0.35f, seed(f, now)));
                if(crossed(u, up, 8.0, 5.4)) sound(C_WORK, f, d2, 1.0, SoundEvents.FURNACE_FIRE_CRACKLE, 0.25f, 1.0f);
            }
            case 28 -> {
                // A 1.1 s strike cycle while hammerOn holds; debris only on even strikes.
                if(TownPoses.hammerOn(f, t) && crossed(u, up, 1.1, 0.77)) {
                    sound(C_TOOL, f, d2, 0.4, SoundEvents.STONE_HIT, 0.3f, jitter(1.3f, 0.1f));
                    if((TownPoses.cycIndex(u, 1.1) & 1) == 0 && fxRoom())
                        fx(new FxEffects.Debris(at(f, 0.6, 0.1, 0.25), 0x9A9A9A, 14, 4, 0.05, seed(f, now)));
                }
            }
            case 29 -> {
                if(TownPoses.hammerOn(f, t) && crossed(u, up, 0.8, 0.0)) {
                    // Grinding sounds every other 0.8 s beat, but sparks appear on each beat when
                    // there is room.
                    if((TownPoses.cycIndex(u, 0.8) & 1) == 0)
                        sound(C_TOOL, f, d2, 0.9, SoundEvents.GRINDSTONE_USE, 0.12f, jitter(1.0f, 0.08f));
                    if(fxRoom())
                        fx(new FxEffects.SparkBurst(at(f, 0.6, 0.25, 0.95), 0xFFB040, 10, 5, 0.04, 0.1, 0.5, seed(f, now)));
                }
            }
            case 30 -> {
                int k = TownPoses.cycIndex(u, 6.0);
                // On helmet-gag cycles the equip and cheer sounds play, and break leaves the
                // switch so the chain and sparkle beats are skipped.
                if(TownPoses.helmetGag(f, k)) {
                    if(crossed(u, up, 6.0, 1.0)) sound(C_TOOL, f, d2, 1.6, SoundEvents.ARMOR_EQUIP_IRON.value(), 0.3f, 1.0f);
                    if(crossed(u, up, 6.0, 1.8)) sound(C_VOICE, f, d2, 1.6, SoundEvents.VILLAGER_CELEBRATE, 0.18f, 1.2f);
                    break;
                }
                // Three chain taps half a second apart.
                if(crossed(u, up, 6.0, 4.25) || crossed(u, up, 6.0, 4.75) || crossed(u, up, 6.0, 5.25))
                    sound(C_TOOL, f, d2, 1.0, SoundEvents.CHAIN_HIT, 0.2f, jitter(1.6f, 0.1f));
                if((k & 1) == 0 && crossed(u, up, 6.0, 3.0) && fxRoom())
                    fx(new FxEffects.Sparkles(at(f, 0.45, 0, 1.05), 0xFFFFFF, 20, 3, 0.1, 0.15, seed(f, now)));
            }
            case 31 -> {
                if((crossed(u, up, 5.0, 0.6) || crossed(u, up, 5.0, 1.6)) && fxRoom())
                    fx(new FxEffects.Puff(at(f, 0.6, 0.2, 1.1), 0xC8C8C4, 36, 0.24, new Vec3(0, 0.01, 0), true, 0.45f, seed(f, now)));
                if(crossed(u, up, 5.0, 2.6)) {
                    sound(C_WORK, f, d2, 1.0, SoundEvents.BEEHIVE_WORK, 0.20f, 1.0f);
                    if(fxRoom()) fx(new TownTradeFx.Bees(at(f, 0.9, 0, 1.0), 6, 50, seed(f, now)));
                    // Bee hum is queued only once the quiet window from the last played bee loop
                    // has passed.
                    if(now >= beeQuietUntil)
                        sound(C_BEE, f, d2, 1.0, SoundEvents.BEE_LOOP, 0.10f, 1.0f);
                }
            }
            case 32 -> {
                int k = TownPoses.cycIndex(u, 8.0);
                // The two flute notes play only on even 8 s cycles.
                if((k & 1) == 0) {
                    if(crossed(u, up, 8.0, 5.3))
                        sound(C_VOICE, f, d2, 1.6, SoundEvents.NOTE_BLOCK_FLUTE.value(), 0.20f, 1.7f);
                    if(crossed(u, up, 8.0, 5.6))
                        sound(C_VOICE, f, d2, 1.6, SoundEvents.NOTE_BLOCK_FLUTE.value(), 0.20f, 2.0f);
                }
            }
            case 33, 45 -> {
                fishTick(level, f, u, up, d2, now);
            }
            case 34 -> {
                if(crossed(u, up, 6.0, 0.4) && fxRoom())
                    fx(new TownTradeFx.Cog(at(f, 1.0, 0, 1.15), 0.22, 110, seed(f, now)));
                if(crossed(u, up, 6.0, 0.6) || crossed(u, up, 6.0, 1.1) || crossed(u, up, 6.0, 1.6)
                        || crossed(u, up, 6.0, 2.1))
                    sound(C_TOOL, f, d2, 0.6, SoundEvents.CHAIN_HIT, 0.15f, jitter(1.4f, 0.1f));
                break;
            }
            case 35 -> {
                if(!TownPoses.seatedWait(f) && (crossed(u, up, 7.0, 0.1) || crossed(u, up, 7.0, 0.5)
                        || crossed(u, up, 7.0, 0.9)))
                    sound(C_WORK, f, d2, 0.1, SoundEvents.STONE_STEP, 0.06f, 1.1f);
                break;
            }
            case 36 -> {
                if(crossed(u, up, 0.5, 0.0)) {
                    int k = TownPoses.cycIndex(u, 0.5);
                    // Note choice mixes the beat index and seed, modulo 8. Example: seed 0, k 5
                    // gives 15 + 1 = 16, index 0, n 6, pitch about 0.707.
                    int n = LUTE_SCALE[Math.floorMod(k * 3 + (k >> 2) + f.seed, LUTE_SCALE.length)];
                    sound(C_MUSIC, f, d2, 1.2, SoundEvents.NOTE_BLOCK_HARP.value(), 0.22f, (float)Math.pow(2, (n - 12) / 12.0));
                    // A note glyph appears on even beats; bit 1 of the beat picks between the two
                    // symbols.
                    if((k & 1) == 0 && fxRoom())
                        fx(new TownTradeFx.Note(at(f, 0.3, -0.2, 1.5), (k & 2) == 0 ? "\u266a" : "\u266b", NOTE_COLOURS[Math.floorMod(k, NOTE_COLOURS.length)], 36, 1.2f, seed(f, now)));
                }
            }
            case 37 -> {
                if(crossed(u, up, 0.6, 0.15)) {
                    int k = TownPoses.cycIndex(u, 0.6);
                    // Every fourth beat is an accent, louder and lower.
                    sound(C_DRUM, f, d2, 1.2, SoundEvents.NOTE_BLOCK_BASEDRUM.value(),
                            (k & 3) == 0 ? 0.24f : 0.14f, (k & 3) == 0 ? 0.9f : 1.2f);
                    // A glyph appears every eighth beat, its colour advancing once per eight
                    // beats.
                    if((k & 7) == 0 && fxRoom())
                        fx(new TownTradeFx.Note(at(f, 0.4, 0.2, 1.6), "\u266b", NOTE_COLOURS[Math.floorMod(k >> 3, NOTE_COLOURS.length)], 36, 1.1f, seed(f, now)));
                }
            }
            case 38 -> {
                if(TownPoses.hammerOn(f, t) && crossed(u, up, 0.9, 0.0))
                    if((TownPoses.cycIndex(u, 0.9) & 1) == 0) {
                        sound(C_TOOL, f, d2, 0.9, SoundEvents.UI_STONECUTTER_TAKE_RESULT, 0.12f, jitter(0.7f, 0.05f));
                        if(fxRoom()) fx(new FxEffects.Debris(at(f, 0.7, 0.1, 0.75), 0xD8C090, 16, 4, 0.04, seed(f, now)));
                    }
                break;
            }
            case 40 -> {
                if(crossed(u, up, 4.0, 0.3) || crossed(u, up, 4.0, 1.1) || crossed(u, up, 4.0, 1.9))
                    sound(C_TOOL, f, d2, 1.2, SoundEvents.WOOD_HIT, 0.28f, jitter(1.2f, 0.1f));
                break;
            }
            case 41 -> {
                if(crossed(u, up, 3.0, 0.0) || crossed(u, up, 3.0, 1.5))
                    sound(C_WORK, f, d2, 1.2, SoundEvents.BRUSH_GENERIC, 0.18f, jitter(1.0f, 0.1f));
                break;
            }
            case 42 -> {
                if(TownPoses.hammerOn(f, t) && crossed(u, up, 2.0, 0.98))
                    sound(C_TOOL, f, d2, 2.0, SoundEvents.WOOD_HIT, 0.35f, jitter(0.9f, 0.05f));
            }
            case 43 -> {
                if(crossed(u, up, 3.0, 0.2)) sound(C_SNORE, f, d2, 0.8, SoundEvents.FOX_SLEEP, 0.2f, 0.55f);
                if((crossed(u, up, 3.0, 0.4) || crossed(u, up, 3.0, 1.2)) && fxRoom()) {
                    // The 1.2 crossing draws a larger capital Z; the 0.4 crossing a small z.
                    boolean big = crossed(u, up, 3.0, 1.2);
                    fx(new TownTradeFx.Note(at(f, 0.15, 0, 1.0), big ? "Z" : "z", 0xB8D0FF, 40, big ? 1.3f : 0.9f, seed(f, now)));
                }
            }
            case 49 -> {
                if(crossed(u, up, 1.6, 0.4)) {
                    sound(C_WATER, f, d2, 0.2, SoundEvents.FISHING_BOBBER_SPLASH, 0.3f, jitter(0.8f, 0.1f));
                    if(fxRoom()) {
                        // The splash effect appears only if water is found 2.2 blocks ahead; the
                        // sound queues regardless.
                        Vec3 w = waterAhead(level, f, 2.2);
                        if(w != null) fx(new FxEffects.Debris(w, 0xDDEEFF, 16, 8, 0.05, seed(f, now)));
                    }
                }
            }
            default -> {}
        }
    }

    /**
     * Sound beats for garrison activities, using the shifted clock except in 101 and 102.
     */
    private static void garrisonTick(Level level, TownClient.Fig f, int a, double t, double tp,
                                     float sp, double d2, long now) {
        double u = t + sp;
        double up = tp + sp;
        switch(a) {
            case 96 -> {
                if(crossed(u, up, 2.4, 1.1))
                    sound(C_WORK, f, d2, 1.0, SoundEvents.GENERIC_EAT, 0.10f, jitter(1.1f, 0.1f));
            }
            case 98 -> {
                if(crossed(u, up, 2.2, 0.9)) {
                    sound(C_WORK, f, d2, 1.0, SoundEvents.BOTTLE_FILL, 0.12f, jitter(0.8f, 0.05f));
                    if(fxRoom())
                        fx(new FxEffects.Puff(at(f, 0.7, 0.15, 1.0), 0xF2F0EA, 40, 0.30, new Vec3(0, 0.016, 0), true, 0.5f, seed(f, now)));
                }
            }
            case 101 -> {
                // Uses unshifted t, so all figures in this activity strike in unison.
                if(crossed(t, tp, 1.6, 0.45) || crossed(t, tp, 1.6, 1.25))
                    sound(C_TOOL, f, d2, 1.2, SoundEvents.WOOD_HIT, 0.22f, jitter(1.3f, 0.1f));
            }
            case 102 -> {
                if(crossed(t, tp, 6.0, 3.6)) {
                    // A gGear value whose low three bits equal 4 selects the crossbow sound.
                    sound(C_TOOL, f, d2, 1.4, (f.gGear & 7) == 4 ? SoundEvents.CROSSBOW_SHOOT : SoundEvents.ARROW_SHOOT, 0.30f, jitter(1.0f, 0.1f));
                    // The arrow visual is drawn only while bit 0x20 of flags is clear.
                    if((f.flags & 0x20) == 0 && fxRoom())
                        arrow(level, f, now);
                }
            }
            case 105 -> {
                if(crossed(u, up, 1.6, 0.2) || crossed(u, up, 1.6, 1.0))
                    sound(C_WORK, f, d2, 1.1, SoundEvents.BRUSH_GENERIC, 0.12f, jitter(1.2f, 0.1f));
                if(crossed(u, up, 8.0, 6.4))
                    if(fxRoom()) fx(new FxEffects.Sparkles(at(f, 0.45, -0.1, 1.15), 0xFFFFFF, 14, 4, 0.15, 0.15, seed(f, now)));
            }
            case 106 -> {
                if(crossed(u, up, 7.0, 3.2))
                    sound(C_VOICE, f, d2, 1.2, SoundEvents.VILLAGER_NO, 0.12f, 0.6f);
            }
            case 108 -> {
                if(crossed(u, up, 5.0, 0.5))
                    sound(C_WORK, f, d2, 1.4, SoundEvents.WOOL_PLACE, 0.18f, 0.7f);
            }
            default -> {}
        }
    }

    /**
     * Spawns a projectile effect from the bow hand straight ahead. dir is one block long, so the
     * ray covers 16 blocks against block colliders and ignores fluids.
     */
    private static void arrow(Level level, TownClient.Fig f, long now) {
        Vec3 from = at(f, 0.6, -0.15, 1.42);
        Vec3 dir = at(f, 1.6, -0.15, 1.42).subtract(from);
        Vec3 to = from.add(dir.scale(16));
        BlockHitResult hit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                CollisionContext.empty()));
        boolean hits = hit.getType() == HitResult.Type.BLOCK;
        // A miss flies 12 blocks out.
        Vec3 end = hits ? hit.getLocation() : from.add(dir.scale(12));
        // Flight time is distance / 1.4 ticks, at least 3. Example: a 12-block miss gives
        // round(8.57) = 9 ticks.
        int life = Math.max(3, (int)Math.round(end.distanceTo(from) / 1.4));
        long sd = seed(f, now);
        // The impact callback returns null on a miss. On a hit it plays the arrow hit sound within
        // 16 blocks and returns debris at the impact point.
        fx(new FxEffects.Projectile(from, end, 0xE8DCC0, life, 0.03f, 0.08, () -> {
            if(!hits) return null;
            if(d2(end.x, end.y, end.z) <= 256) play(end.x, end.y, end.z, SoundEvents.ARROW_HIT, 0.25f, 1.1f);
            return List.of(new FxEffects.Debris(end, 0xC8B080, 12, 3, 0.03, sd));
        }, sd));
    }

    /**
     * Fishing on a 12 s cycle: throw sound at 0.6, bobber cast at 1.2, and a bite at the per-cycle
     * time from fishBite.
     */
    private static void fishTick(Level level, TownClient.Fig f, double u, double up, double d2, long now) {
        double period = 12.0;
        int k = TownPoses.cycIndex(u, period);
        double bite = TownPoses.fishBite(f, k);
        if(crossed(u, up, period, 0.6))
            sound(C_WATER, f, d2, 1.0, SoundEvents.FISHING_BOBBER_THROW, 0.2f, jitter(1.0f, 0.1f));
        if(crossed(u, up, period, 1.2) && fxRoom()) {
            Vec3 w = castWater(level, f);
            if(w != null) {
                // Seated casting (activity 33) uses a shorter, lower rod reach.
                boolean seated = f.activity == 33;
                double reach = Math.sqrt((w.x - f.x) * (w.x - f.x) + (w.z - f.z) * (w.z - f.z));
                // The rod tip stops 0.2 short of the water's horizontal distance, clamped between
                // 0.3 and 1.25 (seated) or 1.45.
                Vec3 rod = at(f, Math.max(0.3, Math.min(seated ? 1.25 : 1.45, reach - 0.2)), 0.3, seated ? 1.35 : 1.95);
                // The bobber lives (12 - 1.2 - 0.4) * 20 = 208 ticks; its bite delay is (bite -
                // 1.2) * 20 ticks, so a bite at 5.2 gives 80.
                int life = (int)((period - 1.2 - 0.4) * 20);
                fx(new TownTradeFx.Bobber(w, rod, life, (int)((bite - 1.2) * 20), seed(f, now)));
            }
        }
        if(crossed(u, up, period, bite)) {
            Vec3 w = castWater(level, f);
            if(w != null) {
                // The splash is ranked by the water point's own distance to the player, not the
                // figure's.
                soundAt(C_WATER, d2(w.x, w.y, w.z), w.x, w.y, w.z, SoundEvents.FISHING_BOBBER_SPLASH, 0.22f, jitter(1.0f, 0.1f));
                if(fxRoom())
                    fx(new FxEffects.Debris(w, 0xDDEEFF, 14, TownPoses.fishCatch(f, k) ? 6 : 3, 0.035, seed(f, now)));
            } else {
                // With no water found, the splash falls back to the figure's feet.
                sound(C_WATER, f, d2, 0.2, SoundEvents.FISHING_BOBBER_SPLASH, 0.22f, jitter(1.0f, 0.1f));
            }
        }
    }

    // farthest reachable water surface in front of the figure, stepping out from the bank
    private static Vec3 castWater(Level level, TownClient.Fig f) {
        // Probes 1.05, 1.7 and 2.6 blocks ahead and stops at the first gap, so water at 2.6 is
        // ignored when 1.7 has none.
        Vec3 edge = waterAhead(level, f, 1.05);
        if(edge == null) return null;
        Vec3 mid = waterAhead(level, f, 1.7);
        if(mid == null) return edge;
        Vec3 far = waterAhead(level, f, 2.6);
        return far != null ? far : mid;
    }

    /**
     * Finds the water surface below a point dist blocks ahead. It scans six blocks down from
     * floor(f.y + 0.4) and returns the top of the first water block that has no water above it.
     */
    private static Vec3 waterAhead(Level level, TownClient.Fig f, double dist) {
        Vec3 p = at(f, dist, 0, 0);
        int bx = (int)Math.floor(p.x);
        int bz = (int)Math.floor(p.z);
        int top = (int)Math.floor(f.y + 0.4);
        MP.set(bx, top, bz);
        // An unloaded chunk gives null instead of reading the level there.
        if(!level.hasChunkAt(MP)) return null;
        for(int y = top; y >= top - 5; y--) {
            MP.set(bx, y, bz);
            FluidState fs = level.getFluidState(MP);
            if(fs.is(FluidTags.WATER)) {
                MP.set(bx, y + 1, bz);
                // If water continues above the block, every lower block also has water above it,
                // so the scan ends with null.
                if(!level.getFluidState(MP).is(FluidTags.WATER)) {
                    MP.set(bx, y, bz);
                    // Surface height is the block y plus the fluid height, so partial flows sit
                    // lower.
                    return new Vec3(p.x, y + fs.getHeight(level, MP), p.z);
                }
            } else if(!level.getBlockState(MP).isAir()) {
                return null;
            }
        }
        return null;
    }

    /**
     * Same frame as at, but takes an absolute y such as ground height.
     */
    private static Vec3 atY(TownClient.Fig f, double fwd, double right, double y) {
        double yr = Math.toRadians(f.bodyYaw);
        double fx = -Math.sin(yr), fz = Math.cos(yr);
        double rx = -Math.cos(yr), rz = -Math.sin(yr);
        return new Vec3(f.x + fx * fwd + rx * right, y, f.z + fz * fwd + rz * right);
    }

    /**
     * Field-work beats driven by the per-figure TownFields state. Nothing happens while that state
     * is missing or has no ground height.
     */
    private static void fieldTick(TownClient.Fig f, double u, double up, double d2, long now) {
        TownFields.St st = TownFields.state(f, u);
        if(st == null || Double.isNaN(st.groundY)) return;
        double yr = Math.toRadians(f.bodyYaw);
        double fx = -Math.sin(yr), fz = Math.cos(yr);
        double g = st.groundY;
        if(st.crowDue) {
            // The crow request is consumed here, so at most one crow spawns per request.
            st.crowDue = false;
            // A crow appears only for state 11 within a second of breakU; its perch height depends
            // on st.kind.
            if(st.cur == 11 && u - st.breakU < 1.0 && fxRoom()) {
                double side = (f.seed & 1) == 0 ? 0.45 : -0.45;
                double top = st.kind == 3 ? 0.8 : st.kind == 7 ? 0.9 : st.kind == 4 ? 0.35 : st.kind == 2 ? 0.25 : 0.0;
                fx(new TownTradeFx.Crow(atY(f, 1.7, side, g + top), fx, fz, 32, 82, seed(f, now)));
            }
        }
        // Beats wait until the blend into the current state is complete.
        if(TownFields.blend(st, u) < 1f) return;
        switch(st.cur) {
            case 1 -> {
                if(crossed(u, up, 2.4, 1.1)) {
                    sound(C_WORK, f, d2, 0.8, SoundEvents.GRASS_HIT, 0.06f, jitter(1.5f, 0.1f));
                    if(fxRoom())
                        fx(new TownTradeFx.Specks(at(f, 0.4, 0.15, 0.95), g, 0xE2D49A, 7, 30, fx * 0.05 + fz * 0.01,
                                0.03, fz * 0.05 - fx * 0.01, 0.025, 0.01, 0.018, seed(f, now)));
                }
            }
            case 2 -> {
                if(crossed(u, up, 2.2, 1.17)) {
                    sound(C_TOOL, f, d2, 0.1, SoundEvents.HOE_TILL, 0.14f, jitter(1.1f, 0.1f));
                    if(fxRoom()) fx(new FxEffects.Debris(atY(f, 1.05, 0, g), 0x6B4A2E, 14, 5, 0.03, seed(f, now)));
                }
            }
            case 3 -> {
                double c = TownPoses.cyc(u, 6.0);
                if(TownPoses.watering(c) && crossed(u, up, 0.6, 0.0)) {
                    if((TownPoses.cycIndex(u, 0.6) & 1) == 0)
                        sound(C_WATER, f, d2, 0.4, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.2f, jitter(1.2f, 0.15f));
                    if(fxRoom())
                        fx(new TownTradeFx.Specks(at(f, 0.95, 0.3, 0.55), g, 0x8CC8F0, 5, 20, fx * 0.02, -0.01,
                                fz * 0.02, 0.012, 0.012, 0.014, seed(f, now)));
                }
            }
            case 4 -> {
                if(crossed(u, up, 3.6, 2.4)) {
                    sound(C_WORK, f, d2, 0.3, SoundEvents.GRASS_BREAK, 0.12f, jitter(1.2f, 0.1f));
                    if(fxRoom()) fx(new FxEffects.Petals(at(f, 0.45, -0.45, 0.45), 0x5E9A3C, 24, 3, 0.03, seed(f, now)));
                }
            }
            case 5 -> {
                // The 0.0 half-beat plays the cut sound; both half-beats shed petals.
                boolean pass = crossed(u, up, 1.6, 0.0);
                if(pass || crossed(u, up, 1.6, 0.8)) {
                    if(pass) sound(C_TOOL, f, d2, 0.5, SoundEvents.CROP_BREAK, 0.1f, jitter(1.1f, 0.1f));
                    if(fxRoom()) fx(new FxEffects.Petals(at(f, 0.85, 0, 0.55), 0xE0C050, 22, 3, 0.025, seed(f, now)));
                }
            }
            case 7 -> {
                if(crossed(u, up, 4.0, 1.6)) {
                    sound(C_TOOL, f, d2, 0.2, SoundEvents.ROOTED_DIRT_BREAK, 0.14f, jitter(1.0f, 0.1f));
                    if(fxRoom()) fx(new FxEffects.Debris(atY(f, 0.85, 0, g), 0x6B4A2E, 14, 4, 0.025, seed(f, now)));
                }
            }
            case 8 -> {
                if(crossed(u, up, 7.0, 3.0)) {
                    sound(C_WORK, f, d2, 1.0, SoundEvents.COMPOSTER_FILL, 0.3f, jitter(1.0f, 0.1f));
                    if(fxRoom())
                        fx(new TownTradeFx.Specks(at(f, 0.75, 0, 1.35), g, 0x6A8A3A, 8, 24, fx * 0.012, 0.01,
                                fz * 0.012, 0.02, 0.012, 0.03, seed(f, now)));
                }
            }
            case 9 -> {
                // A one-shot effect on the tick that passes 2 s after breakU.
                if(up - st.breakU < 2.0 && u - st.breakU >= 2.0 && fxRoom())
                    fx(new TownTradeFx.Specks(at(f, 0.2, 0.1, 1.7), g, 0xBFE4FF, 2, 16, fx * 0.01, 0.02, fz * 0.01,
                            0.01, 0.012, 0.012, seed(f, now)));
            }
            case 11 -> {
                // A one-shot call on the tick that passes 1.6 s after breakU.
                if(up - st.breakU < 1.6 && u - st.breakU >= 1.6)
                    sound(C_VOICE, f, d2, 0.5, SoundEvents.PARROT_FLY, 0.3f, 0.8f);
            }
            case 12 -> {
                if(crossed(u, up, 3.0, 1.2) && fxRoom())
                    fx(new FxEffects.Petals(at(f, 0.5, 0, 0.25), 0xE0C050, 16, 2, 0.015, seed(f, now)));
            }
            case 13 -> {
                if(crossed(u, up, 3.2, 1.1)) {
                    sound(C_WORK, f, d2, 0.3, SoundEvents.SWEET_BERRY_BUSH_PICK_BERRIES, 0.12f, jitter(1.1f, 0.1f));
                    if(fxRoom()) fx(new FxEffects.Petals(at(f, 0.8, 0.1, 0.95), 0x5E9A3C, 18, 2, 0.02, seed(f, now)));
                }
            }
            default -> {}
        }
    }

    private static void gareTick(Player self, TownClient.Fig f, int a, long now) {
        if(f.walking || f.actW < 1f || f.alpha < 0.5f) return;
        double d2 = self.distanceToSqr(f.x, f.y, f.z);
        if(d2 > 32 * 32) return;
        float sp = TownPoses.sp(f);
        double u = now / 20.0 + sp, up = (now - 1) / 20.0 + sp;
        // When TownGareClient.near reports at least 0.5, two flute notes play at 0.3 and 0.85 of a
        // 6 s cycle; else-if keeps it to one per tick.
        if(TownGareClient.near(f) >= 0.5f) {
            if(crossed(u, up, 6.0, 0.3)) sound(C_MUSIC, f, d2, 1.7, SoundEvents.NOTE_BLOCK_FLUTE.value(), 0.4f, 1.9f);
            else if(crossed(u, up, 6.0, 0.85)) sound(C_MUSIC, f, d2, 1.7, SoundEvents.NOTE_BLOCK_FLUTE.value(), 0.45f, 2.0f);
        } else if(a == 63 && crossed(u, up, 8.0, 1.0)) {
            sound(C_TOOL, f, d2, 1.2, SoundEvents.STONE_BUTTON_CLICK_ON, 0.12f, jitter(1.8f, 0.1f));
        }
    }

    private static void aeroTick(Player self, TownClient.Fig f, int a, long now) {
        if(f.walking || f.actW < 1f || f.alpha < 0.5f) return;
        double d2 = self.distanceToSqr(f.x, f.y, f.z);
        if(d2 > 32 * 32) return;
        float sp = TownPoses.sp(f);
        double u = now / 20.0 + sp, up = (now - 1) / 20.0 + sp;
        // When TownAeroClient.near reports at least 0.5, beats and a flute call sound; otherwise
        // only activity 127 makes a soft sound while TownPosesAero.ragInHand holds.
        if(TownAeroClient.near(f) >= 0.5f) {
            if(TownPosesAero.beat(u, up)) sound(C_WORK, f, d2, 2.0, SoundEvents.WOOL_HIT, 0.25f, jitter(1.3f, 0.1f));
            if(crossed(u, up, 6.0, 0.2)) sound(C_MUSIC, f, d2, 1.7, SoundEvents.NOTE_BLOCK_FLUTE.value(), 0.35f, 2.0f);
        } else if(a == 127 && TownPosesAero.ragInHand(u)
                && crossed(u, up, 0.9, 0.1)) {
            sound(C_TOOL, f, d2, 1.6, SoundEvents.WOOL_STEP, 0.08f, jitter(1.6f, 0.1f));
        }
    }

    private static void tampTick(Player self, TownClient.Fig f, long now) {
        if(f.walking || f.actW < 1f || f.alpha < 0.5f) return;
        double d2 = self.distanceToSqr(f.x, f.y, f.z);
        if(d2 > 32 * 32) return;
        float sp = TownPoses.sp(f);
        double u = now / 20.0 + sp, up = (now - 1) / 20.0 + sp;
        // Plays only on ticks where tampHit reports an impact; dust rises from just above the
        // feet.
        if(!TownPosesStreet.tampHit(u, up)) return;
        sound(C_TOOL, f, d2, 0.5, SoundEvents.WOOD_HIT, 0.3f, jitter(0.7f, 0.08f));
        if(fxRoom()) fx(new FxEffects.Debris(atY(f, 0.6, 0, f.y + 0.05), STONE_DUST, 8, 4, 0.025, seed(f, now)));
    }

    /**
     * Production activities 52 to 57. fx/fz is the facing and rx/rz the right-hand direction, used
     * to aim chip velocities.
     */
    private static void prodTick(Player self, TownClient.Fig f, int a, long now) {
        if(f.walking || f.actW < 1f || f.alpha < 0.5f) return;
        double d2 = self.distanceToSqr(f.x, f.y, f.z);
        if(d2 > 32 * 32) return;
        float sp = TownPoses.sp(f);
        double u = now / 20.0 + sp, up = (now - 1) / 20.0 + sp;
        double yr = Math.toRadians(f.bodyYaw);
        double fx = -Math.sin(yr), fz = Math.cos(yr);
        double rx = -Math.cos(yr), rz = -Math.sin(yr);
        switch(a) {
            case 52 -> {
                if(!TownPosesProd.fellHit(u, up)) return;
                sound(C_TOOL, f, d2, 1.0, SoundEvents.AXE_STRIP, 0.32f, jitter(0.75f, 0.08f));
                // Felling chips fly right and slightly backward from the cut.
                if(fxRoom())
                    fx(new TownTradeFx.Specks(chipsAt(f), f.y, CHIPS, 8, 28, rx * 0.04 - fx * 0.03, 0.05,
                            rz * 0.04 - fz * 0.03, 0.03, 0.012, 0.035, seed(f, now)));
            }
            case 54 -> {
                if(TownPosesProd.combStroke(u, up)) {
                    // The comb sound plays on even strokes; fluff appears every stroke.
                    if((TownPoses.cycIndex(u, 1.4) & 1) == 0)
                        sound(C_WORK, f, d2, 0.6, SoundEvents.WOOL_HIT, 0.18f, jitter(1.2f, 0.1f));
                    if(fxRoom())
                        fx(new TownTradeFx.Specks(at(f, 0.7, 0, 0.7), f.y, WOOL_FLUFF, 5, 40, fx * 0.01, 0.012,
                                fz * 0.01, 0.012, 0.0015, 0.04, seed(f, now)));
                }
                if(TownPosesProd.crossed(u, up, 9.0, 6.2))
                    sound(C_WORK, f, d2, 0.8, SoundEvents.SHEEP_SHEAR, 0.16f, jitter(1.3f, 0.08f));
            }
            case 55 -> {
                if(!TownPosesProd.crossed(u, up, 5.0, 2.0)) return;
                sound(C_WORK, f, d2, 0.4, SoundEvents.CHICKEN_EGG, 0.2f, jitter(1.2f, 0.1f));
                if(fxRoom())
                    fx(new TownTradeFx.Specks(at(f, 0.6, 0, 0.35), f.y, STRAW_BITS, 6, 24, fx * 0.01, 0.03,
                            fz * 0.01, 0.02, 0.01, 0.03, seed(f, now)));
            }
            case 56 -> {
                if(!TownPosesProd.pickHit(u, up)) return;
                sound(C_TOOL, f, d2, 0.4, SoundEvents.STONE_HIT, 0.4f, jitter(0.9f, 0.1f));
                pickChips(f, fx, fz, now);
            }
            case 57 -> {
                if(!TownPosesProd.crossed(u, up, 6.0, 3.4)) return;
                int m = TownIds.metier(f.metier);
                // The placing sound depends on TownIds.metier: 38 gives wood, 39 stone, anything
                // else wool.
                SoundEvent s = m == 38 ? SoundEvents.WOOD_PLACE : m == 39 ? SoundEvents.STONE_PLACE : SoundEvents.WOOL_PLACE;
                sound(C_WORK, f, d2, 1.2, s, 0.3f, jitter(0.9f, 0.08f));
            }
            default -> {}
        }
    }

    /**
     * Impact point for chips. Activity 52 uses a fixed axe point. Otherwise it uses the mining
     * height row mineH (0 to 4, anything else treated as 1), moving each offset from the normal
     * table toward the tight table by tight(f).
     */
    static Vec3 chipsAt(TownClient.Fig f) {
        if(f.act == 52) return at(f, 1.63f, -0.17f, 1.07f);
        int v = f.mineH >= 0 && f.mineH <= 4 ? (int)f.mineH : 1;
        float k = TownPosesProd.tight(f);
        double fwd = TownPosesProd.PICK_IMPACT_F[v];
        double right = TownPosesProd.PICK_IMPACT_R[v]
                + k * (TownPosesProd.PICK_IMPACT_R_TIGHT[v] - TownPosesProd.PICK_IMPACT_R[v]);
        double h = TownPosesProd.PICK_IMPACT_U[v]
                + k * (TownPosesProd.PICK_IMPACT_U_TIGHT[v] - TownPosesProd.PICK_IMPACT_U[v]);
        // Row 0 is raised slightly and row 4 lowered slightly; middle rows use 0.5 + mineOff -
        // 0.03 forward.
        if(v == 0) return at(f, fwd, right, h + 0.04);
        if(v == 4) return at(f, fwd, right, h - 0.05);
        return at(f, 0.5 + f.mineOff - 0.03, right, h);
    }

    /**
     * Spawns up to four effects for a pick strike: ore-coloured specks when mineRgb is 0 or more,
     * stone dust, floor debris on row 0, and a puff.
     */
    private static void pickChips(TownClient.Fig f, double fx, double fz, long now) {
        int v = f.mineH >= 0 && f.mineH <= 4 ? (int)f.mineH : 1;
        float k = TownPosesProd.tight(f);
        double fwd = TownPosesProd.PICK_IMPACT_F[v];
        double right = TownPosesProd.PICK_IMPACT_R[v]
                + k * (TownPosesProd.PICK_IMPACT_R_TIGHT[v] - TownPosesProd.PICK_IMPACT_R[v]);
        double h = TownPosesProd.PICK_IMPACT_U[v]
                + k * (TownPosesProd.PICK_IMPACT_U_TIGHT[v] - TownPosesProd.PICK_IMPACT_U[v]);
        boolean floor = v == 0;
        boolean ceiling = v == 4;
        Vec3 at = chipsAt(f);
        if(!floor && !ceiling) fwd = 0.5 + f.mineOff;
        // Chips drift back toward the miner, strongest for wall strikes; floor chips pop upward
        // and ceiling chips fall.
        double bx = -fx * (floor ? 0.015 : ceiling ? 0.01 : 0.045);
        double bz = -fz * (floor ? 0.015 : ceiling ? 0.01 : 0.045);
        double by = floor ? 0.07 : ceiling ? -0.02 : 0.03;
        long s = seed(f, now);
        if(f.mineRgb >= 0 && fxRoom())
            fx(new TownTradeFx.Specks(at, f.y, f.mineRgb, 6, 26, bx, by, bz, 0.025, 0.012, 0.035, s));
        // Dust is denser (10 instead of 6) when there are no ore-coloured specks.
        if(fxRoom())
            fx(new TownTradeFx.Specks(at, f.y, STONE_DUST, f.mineRgb >= 0 ? 6 : 10, 26, bx, by, bz, 0.03, 0.012, 0.03, s + 2));
        if(floor && fxRoom())
            fx(new FxEffects.Debris(atY(f, fwd, right, f.y + 0.03), STONE_DUST, 16, 5, 0.035, s + 3));
        // Floor strikes puff at the impact point; other rows puff 0.15 nearer the miner, and
        // ceiling strikes 0.2 lower.
        if(fxRoom())
            fx(new FxEffects.Puff(floor ? at : at(f, fwd - 0.15, right, ceiling ? h - 0.2 : h), 0xB4B2AC, 30, 0.28,
                    new Vec3(-fx * 0.004, 0.006, -fz * 0.004), true, 0.45f, s + 1));
    }

    /**
     * Resets all shared state, including TownFields. A null dimKey forces the dimension string to
     * be rebuilt on the next tick, and zeroed murmur times let both voices speak at once.
     */
    static void clear() {
        TownFields.clear();
        hammerBest = null;
        MURMUR_NEXT[0] = MURMUR_NEXT[1] = 0;
        for(int k = 0; k < FAMILIES; k++) FAM_SOUND[k] = null;
        beeQuietUntil = 0;
        dimKey = null;
        dimName = "";
    }
}

/*
 * Client-side visual state for one mount entity. Each tick it derives smoothed speed, gait phase,
 * swim, jump, turn, head yaw and step offset from position changes, and it also plays hoof sounds
 * and spawns look effects. At render time ensurePose interpolates these values by the partial
 * tick, runs the species rig through CompanionMesh into per-part 4x4 matrices, and caches the
 * result per game tick and partial. attach, attachSeat and partMatrix then read those matrices and
 * turn model pixels into world coordinates with pxScale and the mount yaw, so they only give fresh
 * data after ensurePose has succeeded.
 */
package com.solvinix.client.mount;

import com.solvinix.client.ClientRankData;
import com.solvinix.client.companion.CompanionBondView;
import com.solvinix.client.companion.CompanionMesh;
import com.solvinix.client.companion.CompanionSize;
import com.solvinix.client.companion.CompanionTextures;
import com.solvinix.client.companion.model.CompanionModel;
import com.solvinix.client.companion.model.Part;
import com.solvinix.client.companion.model.Pose;
import com.solvinix.client.companion.paint.Look;
import com.solvinix.client.companion.paint.Painter;
import com.solvinix.client.companion.species.AnimState;
import com.solvinix.client.companion.species.Cheval;
import com.solvinix.client.companion.species.Rigs;
import com.solvinix.client.companion.species.Species;
import com.solvinix.client.companion.species.SpeciesRegistry;
import com.solvinix.client.fx.ClientFx;
import com.solvinix.client.fx.FxEffects;
import com.solvinix.config.GradeDefinition;
import com.solvinix.config.RanksClientConfig;
import com.solvinix.mount.MountEntity;
import com.solvinix.mount.MountKind;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.IntFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class MountVisual {

    /**
     * Rider attachment offsets in model pixels, taken in the part's local frame: the chest one is
     * used by attach, and seat parts use their own origin.
     */
    private static final float[] ATT_HORSE = {0f, 11.5f, -2f};
    private static final float[] ATT_SEAT = {0f, 0f, 0f};

    public final MountEntity e;
    public final MountKind kind;
    public final Species species;

    public final HorseLook look;
    /** Le coat de l'entité, ou le défaut du type s'il est absent ou vide. */
    public final String coat;
    /** Le {@code id} du compagnon dont la peau est le cheval, ou null. */
    public final String companionId;
    /** Lien à un compagnon réel (cœurs). */
    private final boolean lien;
    /**
     * Hash of the entity UUID; it offsets animation time, staggers effect timing and seeds
     * particles so that mounts do not move in sync.
     */
    private final int seed;

    /**
     * False until the first tick, which seeds the last position and yaw so the first deltas are
     * zero instead of a jump from the origin.
     */
    private boolean hasLast;
    private double lastX, lastY, lastZ;
    private float lastYaw;
    private long ticks;
    private float speed;

    /**
     * Each animated value is kept with its previous-tick copy (suffix O) so the getters and fill
     * can interpolate by the partial tick.
     */
    private float walkPhase = 1f, walkPhaseO = 1f;
    private float walkSpeed, walkSpeedO;
    private float swim, swimO;
    /**
     * A value of -1 means no jump is in progress; otherwise it is the jump progress from 0.22 up
     * to 1.
     */
    private float jumpT = -1f, jumpTO = -1f;
    private float turn, turnO;
    private float headYaw, headYawO;

    /**
     * A non-positive vertical offset that hides a sudden rise onto a step and then eases back to
     * zero; tick copies it to e.visualDy.
     */
    private double stepDy, stepDyO;
    private int hearts;
    private int tint = 0x3A5AC0;

    /**
     * The second state, pose, matrix and visibility set builds a seated variant that is used only
     * for the rider's chest frame.
     */
    private final AnimState s = new AnimState();
    private final AnimState s2 = new AnimState();
    private Pose pose, pose2;
    private float[] mats, mats2;
    private boolean[] vis, vis2;
    private int chestIdx = -1, headIdx = -1;
    private int[] seatIdx;
    /**
     * The sentinels make the first ensurePose call always miss the cache, and NaN never compares
     * equal to any partial.
     */
    private long cTick = Long.MIN_VALUE;
    private float cPartial = Float.NaN;
    private boolean ok;

    /**
     * Interpolated render position and yaw written by ensurePose, then read by terrain and frame.
     */
    public double px, py, pz;

    public float yaw;

    private final float[] riderChest = new float[16];

    /**
     * Reused for every block lookup in groundPx so the terrain scan allocates no positions.
     */
    private final BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();

    /**
     * Reuses the instance stored on the entity while its kind is unchanged; a kind change builds a
     * new one, which resets all animation state.
     */
    public static MountVisual of(MountEntity e) {
        if (e.clientData instanceof MountVisual v && v.kind == e.kind()) return v;
        MountVisual v = new MountVisual(e);
        e.clientData = v;
        return v;
    }

    private MountVisual(MountEntity e) {
        this.e = e;
        this.kind = e.kind();
        this.look = HorseLooks.of(kind);
        String c = e.coat();
        this.coat = c != null && !c.isEmpty() ? c : kind.defaultCoat;
        this.companionId = MountKind.lienCompanion(coat);
        this.lien = companionId != null;
        this.species = speciesOf(kind);
        this.seed = e.getUUID().hashCode();
    }

    /** Le {@link Cheval} d'un type, ou {@code null} si l'espèce n'en est pas un. */
    public static Species speciesOf(MountKind kind) {
        // A null kind falls back to the horse species; any species that is not a Cheval gives
        // null, so model() is null and ensurePose returns false.
        Species sp = SpeciesRegistry.get(kind == null ? "cheval" : kind.species);
        return sp instanceof Cheval ? sp : null;
    }

    private static final int[] PALETTE = {
            0xA0A0A0, 0xF0F0F0, 0x404040, 0x202020, 0x000000
    };
    /**
     * Painter factory per lookId, created on the first request and kept for later calls.
     */
    private static final Map<String, IntFunction<Painter>> PAINTERS = new HashMap<>();

    /** Robe d'un type, en cache : elle ne dépend que du {@code lookId}, qui ne change pas. */
    public static CompanionTextures.Baked texture(Species sp, HorseLook l) {
        if (sp == null || l == null) return null;
        IntFunction<Painter> painter = PAINTERS.get(l.lookId);
        if (painter == null) {
            painter = i -> {
                Painter p = new Painter(sp.model(),
                        new Look(PALETTE, null, 0f, l.glow(), l.lookId.hashCode(), l.lookId));
                sp.paint(p);
                return p;
            };
            PAINTERS.put(l.lookId, painter);
        }
        // The bake is keyed by lookId, so every mount sharing a look shares one texture.
        return CompanionTextures.getCustom(l.lookId, 1, painter);
    }

    public CompanionTextures.Baked texture() {
        return texture(species, look);
    }

    void tick() {
        ticks++;
        double x = e.getX(), y = e.getY(), z = e.getZ();
        if (!hasLast) {
            lastX = x; lastY = y; lastZ = z; lastYaw = e.getYRot(); hasLast = true;
        }
        double dx = x - lastX, dy = y - lastY, dz = z - lastZ;
        lastX = x; lastY = y; lastZ = z;
        double d = Math.sqrt(dx * dx + dz * dz);
        // Horizontal moves over 3 blocks in one tick (teleports, resyncs) count as no movement, so
        // they cause no speed spike or gait jump.
        if (d > 3.0) d = 0.0;

        float r = e.getYRot() * Mth.DEG_TO_RAD;
        // Component of the move along the facing vector (-sin, cos); the speed turns negative only
        // when backward motion exceeds 20% of the horizontal distance.
        double along = -Mth.sin(r) * dx + Mth.cos(r) * dz;
        float sign = along < -0.2 * d ? -1f : 1f;
        // Speed is in blocks per second, smoothed with factor 0.4: from rest, 0.25 blocks per tick
        // targets 5 and gives 2.0 after one tick.
        speed += ((float) (d * 20.0) * sign - speed) * 0.4f;
        float v = Math.abs(speed);

        swimO = swim;
        boolean deep = kind.swims && e.waterDepth() > kind.floatDepth - 0.4;
        swim = approach(swim, deep ? 1f : 0f, 0.15f);
        walkSpeedO = walkSpeed;
        walkSpeed = approach(walkSpeed, targetWalkSpeed(v), 0.25f);
        walkPhaseO = walkPhase;
        // Distance is converted to model pixels, so the phase advances 2π per stride length of the
        // current gait.
        walkPhase += (float) (d / pxScale() * (float) (Math.PI * 2) / stride(walkSpeed)) * sign;
        // Past ±128π (64 full cycles) both phase values shift by the same amount, keeping the
        // interpolation between them continuous.
        float wrap = (float) (Math.PI * 128);
        if (walkPhase > wrap || walkPhase < -wrap) {
            float k = walkPhase > 0 ? -wrap : wrap;
            walkPhase += k; walkPhaseO += k;
        }

        hoofBeats(v);

        // A jump starts at 0.22 when airborne and rising more than 0.25 per tick, then advances
        // 0.03 per tick; landing between 0.3 and 0.78 skips to 0.78, and going past 1 ends it.
        // Without an early landing that takes 26 ticks.
        jumpTO = jumpT;
        if (jumpT >= 0) {
            jumpT += 0.03f;
            if (e.onGround() && jumpT > 0.3f && jumpT < 0.78f) jumpT = 0.78f;
            if (jumpT > 1f) { jumpT = -1f; jumpTO = -1f; }
        } else if (!e.onGround() && dy > 0.25) {
            jumpT = 0.22f; jumpTO = 0.22f;
        }

        turnO = turn;
        // Turn is the negative yaw change in radians, smoothed with factor 0.3.
        float dyaw = Mth.wrapDegrees(e.getYRot() - lastYaw) * Mth.DEG_TO_RAD;
        lastYaw = e.getYRot();
        turn += (-dyaw - turn) * 0.3f;
        headYawO = headYaw;
        Player rider = e.rider();
        // The head follows the rider's head yaw relative to the mount, clamped to ±40 degrees,
        // halved and smoothed with factor 0.2; with no rider it eases back to zero.
        float lk = rider == null ? 0f : Mth.clamp(
                Mth.wrapDegrees(rider.getYHeadRot() - e.getYRot()), -40f, 40f);
        headYaw += (-lk * 0.5f * Mth.DEG_TO_RAD - headYaw) * 0.2f;

        stepDyO = stepDy;
        // A grounded rise over 0.3 in one tick is subtracted so the body lags behind. It recovers
        // by at least 0.06 or a quarter of the remainder per tick: a 1.0 step gives -1.0, then
        // -0.75, then -0.5625. Values under -1.6 are dropped.
        if (dy > 0.3 && e.onGround()) stepDy -= dy;
        stepDy = Math.min(0, stepDy + Math.max(0.06, -stepDy * 0.25));
        if (stepDy < -1.6) stepDy = 0;
        e.visualDy = stepDy;

        UUID owner = e.owner();
        // Hearts and grade tint refresh once every 16 ticks; a companion missing from the owner's
        // list gives zero hearts.
        if (lien && owner != null && (ticks & 15) == 1) {
            List<String> ids = ClientRankData.getPlayerCompanions(owner);
            int slot = ids == null ? -1 : ids.indexOf(companionId);
            hearts = slot < 0 ? 0 : CompanionBondView.hearts(owner, slot);
            tint = gradeColor(owner);
        }

        if (look.fx != 0) fx(v);
    }

    /**
     * Effects on a mount ridden by the local player follow showSelf; others need showOthers and a
     * quality of at least 1.
     */
    private boolean fxAllowed() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || e.isInvisible()) return false;
        boolean self = e.rider() == mc.player;
        return self ? RanksClientConfig.showSelf()
                : RanksClientConfig.showOthers() && RanksClientConfig.quality() >= 1;
    }

    /**
     * Turns a model-pixel offset (x sideways, z forward, y up) into a world position by scaling
     * with pxScale, rotating by the entity yaw and adding stepDy.
     */
    private Vec3 at(float mx, float my, float mz) {
        double k = pxScale();
        float r = e.getYRot() * Mth.DEG_TO_RAD;
        double c = Mth.cos(r), s = Mth.sin(r);
        double lx = mx * k, lz = mz * k;
        return new Vec3(e.getX() + lx * c - lz * s,
                e.getY() + stepDy + my * k,
                e.getZ() + lx * s + lz * c);
    }

    private void fx(float v) {
        boolean moving = v > 1.5f;
        int every = moving ? 6 : 16;
        // Emits every 6 ticks when moving and every 16 when still; the low seed bits shift the
        // cadence per mount.
        if ((ticks + (seed & 15)) % every != 0) return;
        if (!fxAllowed()) return;

        long sd = seed * 31L + ticks;
        int c1 = look.fxColor, c2 = look.fxColor2;
        // foot cycles 0 to 3 over successive emissions: foot 0 is (-5, 13), 1 is (5, 13), 2 is
        // (-5, -14) and 3 is (5, -14) in model pixels.
        int foot = (int) ((ticks / every) & 3);
        float hx = (foot & 1) == 0 ? -5f : 5f;
        float hz = foot < 2 ? 13f : -14f;

        switch (look.fx) {
            case 1 -> ClientFx.add(new FxEffects.Sparkles(at(hx, 2f, hz),
                    (ticks & 1) == 0 ? c1 : c2, 34, moving ? 4 : 2, 0.35, 1.2, sd));
            case 2 -> {
                ClientFx.add(new FxEffects.Puff(at(hx, 1f, hz), c1, 30, 0.35, new Vec3(0, 0.01, 0), true, 0.35f, sd));
                if (!moving)
                    ClientFx.add(new FxEffects.Sparkles(at(0, 60f, 26f), c2, 40, 2, 0.4, 0.8, sd + 7));
            }
            case 3 -> ClientFx.add(new FxEffects.Sparkles(at(0, 20f, 0),
                    (ticks & 1) == 0 ? c1 : c2, 46, moving ? 4 : 3, 1.6, 2.6, sd));
            case 4 -> ClientFx.add(new FxEffects.Sparkles(at(0, 44f, 8f),
                    (ticks & 1) == 0 ? c1 : c2, 40, 3, 1.2, 1.6, sd));
            case 5 -> ClientFx.add(new FxEffects.Puff(at(0, 54f, -16f), c1, 36, 0.45,
                    new Vec3(0, 0.02, 0), true, moving ? 0.5f : 0.35f, sd));
            case 6 -> ClientFx.add(new FxEffects.Sparkles(at(hx, 4f, hz),
                    (ticks & 1) == 0 ? c1 : c2, 40, moving ? 3 : 2, 0.5, 1.6, sd));
            case 7, 8 -> {
                ClientFx.add(new FxEffects.Sparkles(at(hx, 2f, hz), c1, 36, moving ? 3 : 2, 0.4, 1.0, sd));
                if ((ticks & 1) == 0)
                    ClientFx.add(new FxEffects.Sparkles(at(0, 56f, 14f), c2, 44, 2, 0.6, 1.2, sd + 3));
            }
            case 9 -> {
                // Petals appear only at a gallop-level walkSpeed; return ends the whole method.
                if (walkSpeed < 1.4f) return;
                ClientFx.add(new FxEffects.Petals(at(hx, 1f, hz),
                        (ticks & 1) == 0 ? c1 : FLOWERS[(int) ((ticks / every) % 3)],
                        26, 3, 0.08, sd));
            }
            case 10, 11, 12, 13 -> PremiumHorseFx.emit(look.fx, c1, c2, moving,
                    walkSpeed > 1.4f, ticks / every, sd,
                    at(0, 40f, 2f), at(0, 58f, -12f), at(hx, 1f, hz));
            default -> { }
        }
    }

    private static final int[] FLOWERS = {0xF2E6A0, 0xD8402E, 0x5A7CD8};

    /**
     * Beat positions as fractions of one gait cycle.
     */
    private static final float[] BEAT_WALK   = {0f, .25f, .5f, .75f};
    private static final float[] BEAT_TROT   = {0f, .5f};
    private static final float[] BEAT_CANTER = {0f, .28f, .48f};

    /**
     * Plays one sound for each beat whose fraction lies between the previous and current cycle
     * position. The gait comes from walkSpeed thresholds 1.4 and 0.8. Pitch falls with the square
     * root of size: size 4 gives 0.36, and beat 0.25 adds 0.06 × frac(1.75) = 0.045.
     */
    private void hoofBeats(float v) {
        if (v < 0.6f || !e.onGround() || e.isInWater() || e.isSilent()) return;
        float u0 = frac(walkPhaseO / (float) (Math.PI * 2));
        float u1 = frac(walkPhase / (float) (Math.PI * 2));
        boolean gallop = walkSpeed > 1.4f;
        boolean trot = !gallop && walkSpeed > 0.8f;
        float[] beats = gallop ? BEAT_CANTER : trot ? BEAT_TROT : BEAT_WALK;
        float pitch = 0.72f / (float) Math.sqrt(kind.size);
        for (float b : beats) {
            if (crossed(u0, u1, b)) {
                float vol = gallop ? 0.9f : trot ? 0.6f : 0.45f;
                e.level().playLocalSound(e.getX(), e.getY(), e.getZ(),
                        gallop ? SoundEvents.HORSE_GALLOP : SoundEvents.HORSE_STEP,
                        SoundSource.NEUTRAL, vol, pitch + 0.06f * ((b * 7f) % 1f), false);
            }
        }
    }

    /**
     * Forward moves of less than half a cycle match beats in (u0, u1]; a forward wrap past 1
     * matches beats above u0 or at or below u1. Backward phase changes never match, so reversing
     * plays no beats.
     */
    private static boolean crossed(float u0, float u1, float b) {
        if (u1 >= u0) return u1 - u0 < 0.5f && b > u0 && b <= u1;
        return u0 - u1 > 0.5f && (b > u0 || b <= u1);
    }

    private static float frac(float x) {
        return x - (float) Math.floor(x);
    }

    /**
     * The local player's own grade comes from getGradeIndex; other players are looked up by UUID.
     * Out-of-range indices fall back to the default blue, and the alpha byte is removed.
     */
    private static int gradeColor(UUID owner) {
        Minecraft mc = Minecraft.getInstance();
        boolean self = mc.player != null && mc.player.getUUID().equals(owner);
        int gi = self ? ClientRankData.getGradeIndex()
                : ClientRankData.getPlayerGrade(owner);
        List<GradeDefinition> g = ClientRankData.getGrades();
        int c = gi >= 0 && g != null && gi < g.size() ? g.get(gi).color() : 0x3A5AC0;
        return c & 0xFFFFFF;
    }

    /**
     * A continuous piecewise-linear map from blocks per second to gait value: 3 gives 0.5, 4 gives
     * 0.62, 5 gives 1.0, 9 gives 1.3, capped at 1.8 from 13 upward.
     */
    private float targetWalkSpeed(float v) {
        if (v < 3f) return v / 3f * 0.5f;
        if (v < 4f) return 0.5f + (v - 3f) * 0.12f;
        if (v < 5f) return 0.62f + (v - 4f) * 0.38f;
        if (v < 9f) return 1f + (v - 5f) * 0.075f;
        return Math.min(1.8f, 1.3f + (v - 9f) * 0.125f);
    }

    /**
     * Blends the three stride lengths: walk below 0.7, trot from 0.9 to 1.3, canter from 1.5, with
     * eased 0.2-wide transitions.
     */
    private float stride(float ws) {
        float tr = Rigs.ease(Mth.clamp((ws - 0.7f) / 0.2f, 0f, 1f));
        float ca = Rigs.ease(Mth.clamp((ws - 1.3f) / 0.2f, 0f, 1f));
        return (1f - tr) * Cheval.STRIDE[0] + tr * (1f - ca) * Cheval.STRIDE[1] + ca * Cheval.STRIDE[2];
    }

    /**
     * Moves a toward b by at most r without overshooting.
     */
    private static float approach(float a, float b, float r) {
        return a < b ? Math.min(b, a + r) : Math.max(b, a - r);
    }

    public float walkPhase(float partial) { return Mth.lerp(partial, walkPhaseO, walkPhase); }

    public float walkSpeed(float partial) { return Mth.lerp(partial, walkSpeedO, walkSpeed); }

    public float swim(float partial) { return Mth.lerp(partial, swimO, swim); }

    public double stepDy(float partial) { return Mth.lerp(partial, stepDyO, stepDy); }

    public float slope(float partial) { return 0f; }

    public float lightSeat(float partial) { return 0f; }

    public float bodyBack(float partial) { return 0f; }

    public int tint() { return tint; }

    public float sit(float partial) {
        return e.sitAmount(partial);
    }

    public CompanionModel model() { return species == null ? null : species.model(); }

    public float[] mats() { return mats; }

    public boolean[] vis() { return vis; }

    /**
     * World units per model pixel: the species world scale over 16 times the kind size, or 1/16
     * with no species.
     */
    public float pxScale() {
        return species == null ? 1f / 16f : CompanionSize.worldScale(species) / 16f * kind.size;
    }

    public boolean ensurePose(float partial) {
        long gt = e.level().getGameTime();
        // A repeat call for the same tick and partial returns the cached result without animating
        // again.
        if (gt == cTick && partial == cPartial) return ok;
        cTick = gt; cPartial = partial; ok = false;

        if (species == null) return false;
        CompanionModel model = species.model();
        if (model == null) return false;
        // Buffers and part indices are rebuilt only when the model changes; seat parts are looked
        // up as seat1 to seatN for kind.seats().
        if (pose == null || pose.model != model) {
            pose = new Pose(model);
            pose2 = new Pose(model);
            mats = new float[model.partCount() * 16];
            mats2 = new float[model.partCount() * 16];
            vis = new boolean[model.partCount()];
            vis2 = new boolean[model.partCount()];
            Part chest = model.part("chest");
            Part head = model.part("head");
            chestIdx = chest == null ? -1 : chest.index;
            headIdx = head == null ? -1 : head.index;
            seatIdx = new int[kind.seats()];
            for (int i = 0; i < seatIdx.length; i++) {
                Part sp = model.part("seat" + (i + 1));
                seatIdx[i] = sp == null ? -1 : sp.index;
            }
        }
        // Without a chest part there is no rider frame, so the pose is reported as failed.
        if (chestIdx < 0) return false;

        px = Mth.lerp(partial, e.xOld, e.getX());
        py = Mth.lerp(partial, e.yOld, e.getY()) + stepDy(partial);
        pz = Mth.lerp(partial, e.zOld, e.getZ());
        yaw = Mth.rotLerp(partial, e.yRotO, e.getYRot());

        fill(s, partial);
        animate(s, pose, mats, vis, partial, true);

        // In phase 0, before preTicks have passed, the rider's chest comes from a seated,
        // motionless copy of the state, while the mount itself keeps its normal pose.
        if (e.phase() == 0 && e.phaseTime(partial) < kind.preTicks) {
            s2.set(s);
            s2.sit = 1f; s2.walkSpeed = 0f;
            animate(s2, pose2, mats2, vis2, partial, false);
            System.arraycopy(mats2, chestIdx * 16, riderChest, 0, 16);
        } else {
            System.arraycopy(mats, chestIdx * 16, riderChest, 0, 16);
        }
        ok = true;
        return true;
    }

    private void fill(AnimState a, float partial) {
        a.reset();
        // The seed's low byte offsets time, so idle cycles such as blinking differ between mounts.
        a.time = ticks + partial + (seed & 255);
        a.seed = seed;
        a.walkPhase = walkPhase(partial);
        a.walkSpeed = walkSpeed(partial);
        a.onGround = e.onGround();
        a.vy = (float) (e.getY() - e.yOld);
        a.sit = sit(partial);
        a.fly = 0f;
        a.headYaw = Mth.lerp(partial, headYawO, headYaw);
        a.turn = Mth.lerp(partial, turnO, turn);
        a.blink = Rigs.blink(a.time, seed);
        a.happy = 0.25f;
        a.detail = true;
        a.hearts = lien ? hearts : 0;
    }

    /**
     * The Cheval instance belongs to the Species and is shared, so per-mount fields are set just
     * before animating and reset in finally; terrain sampling runs only for the main pose.
     */
    private void animate(AnimState a, Pose p, float[] m, boolean[] v, float partial, boolean terrain) {
        if (species instanceof Cheval ch) {
            if (terrain) terrain(ch);
            ch.jumpT = jumpT < 0 ? -1f : Mth.lerp(partial, Math.max(0f, jumpTO), jumpT);

            ch.tackMask = look.tack;
            ch.hideLien = !lien;
            try {
                CompanionMesh.animate(species, p, a, m, v);
            } finally {
                // Le Cheval est partagé par le Species : on remet son état à neutre après usage,
                // pour qu'il ne garde pas celui d'une autre monture.
                resetHorse(ch);
            }
        } else CompanionMesh.animate(species, p, a, m, v);
    }


    /**
     * Neutral rig state: step positions at 10000 with zero heights mean no terrain steps, no jump,
     * no tack and the bond detail shown.
     */
    public static void resetHorse(Cheval ch) {
        ch.tBase = 0f;
        ch.tb5 = 10000f; ch.tb4 = 10000f; ch.tb3 = 10000f;
        ch.tb2 = 10000f; ch.tb1 = 10000f; ch.tb0 = 10000f;
        ch.ts5 = 0f; ch.ts4 = 0f; ch.ts3 = 0f; ch.ts2 = 0f; ch.ts1 = 0f; ch.ts0 = 0f;
        ch.jumpT = -1f;
        ch.tackMask = 0;
        ch.hideLien = false;
    }

    /**
     * Skips mounts more than 48 blocks from the camera horizontally. It samples 29 ground heights
     * every 2 pixels from -30 to +26 along the facing. The first sample sets the base, and each
     * change over 0.5 pixel between neighbours is stored as a step at their midpoint, up to six.
     */
    private void terrain(Cheval ch) {
        resetHorse(ch);
        Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        double ddx = px - cam.x, ddz = pz - cam.z;
        if (ddx * ddx + ddz * ddz > 48.0 * 48.0) return;

        Level level = e.level();
        float r = yaw * Mth.DEG_TO_RAD;
        double fx = -Mth.sin(r), fz = Mth.cos(r);
        double k = pxScale();

        float prev = 0f;
        int n = 0;
        for (int i = 0; i < 29; i++) {
            float zz = -30f + 2f * i;
            float h = groundPx(level, px + fx * zz * k, pz + fz * zz * k, k, py);
            if (i == 0) {
                ch.tBase = h;
            } else if (Math.abs(h - prev) > 0.5f && n < 6) {
                // The step sits midway between the two samples: at i = 10, zz is -10 and the step
                // is placed at -11.
                setStep(ch, n++, zz - 1f, h - prev);
            }
            prev = h;
        }
    }

    /**
     * Scans the block column from base + 1.1 down to base - 2.5 and takes the first collision top
     * that is not above the scan start. It returns that height relative to base in model pixels,
     * clamped to [-40, 20]: with k = 1/16, a top 0.5 above base gives 8. It returns -40 when
     * nothing is found.
     */
    private float groundPx(Level level, double x, double z, double k, double base) {
        int bx = Mth.floor(x), bz = Mth.floor(z);
        double top = base + 1.1;
        for (int by = Mth.floor(top); by >= Mth.floor(base - 2.5); by--) {
            mpos.set(bx, by, bz);
            BlockState st = level.getBlockState(mpos);
            if (st.isAir()) continue;
            VoxelShape sh = st.getCollisionShape(level, mpos);
            if (sh.isEmpty()) continue;
            double t = by + sh.max(Direction.Axis.Y);
            if (t > top) continue;
            return Mth.clamp((float) ((t - base) / k), -40f, 20f);
        }
        return -40f;
    }

    /**
     * Indices 5 and above all write the last slot; terrain never passes more than six.
     */
    private static void setStep(Cheval ch, int k, float z, float h) {
        switch (k) {
            case 0 -> { ch.tb0 = z; ch.ts0 = h; }
            case 1 -> { ch.tb1 = z; ch.ts1 = h; }
            case 2 -> { ch.tb2 = z; ch.ts2 = h; }
            case 3 -> { ch.tb3 = z; ch.ts3 = h; }
            case 4 -> { ch.tb4 = z; ch.ts4 = h; }
            default -> { ch.tb5 = z; ch.ts5 = h; }
        }
    }

    /**
     * Copies the 16 floats of the head or chest matrix into out; it returns null when the part is
     * missing or no pose has been built yet.
     */
    public float[] partMatrix(boolean head, float[] out) {
        int idx = head ? headIdx : chestIdx;
        if (idx < 0 || mats == null) return null;
        System.arraycopy(mats, idx * 16, out, 0, 16);
        return out;
    }

    public void attach(double[] pos, double[] rot) {
        frame(riderChest, 0, ATT_HORSE, pos, rot);
    }

    /**
     * Returns false, leaving pos and rot untouched, for an unknown seat, a model without that seat
     * part, or no pose yet.
     */
    public boolean attachSeat(int seat, double[] pos, double[] rot) {
        if (seatIdx == null || mats == null || seat < 0 || seat >= seatIdx.length || seatIdx[seat] < 0)
            return false;
        frame(mats, seatIdx[seat] * 16, ATT_SEAT, pos, rot);
        return true;
    }

    /** Position monde du point d'attache et repère orthonormé (colonnes de rot), tournés selon le lacet de la monture. */
    private void frame(float[] m, int o, float[] att, double[] pos, double[] rot) {
        // Transforms the attachment point by the column-major 4x4 part matrix, whose translation
        // is held in elements 12 to 14.
        double ax = m[o] * att[0] + m[o + 4] * att[1] + m[o + 8] * att[2] + m[o + 12];
        double ay = m[o + 1] * att[0] + m[o + 5] * att[1] + m[o + 9] * att[2] + m[o + 13];
        double az = m[o + 2] * att[0] + m[o + 6] * att[1] + m[o + 10] * att[2] + m[o + 14];

        // Builds an orthonormal basis with Gram-Schmidt: it normalises the Y column, removes its
        // share from Z and normalises that, then takes X = Y × Z.
        double yx = m[o + 4], yy = m[o + 5], yz = m[o + 6];
        double l = Math.sqrt(yx * yx + yy * yy + yz * yz);
        yx /= l; yy /= l; yz /= l;
        double zx = m[o + 8], zy = m[o + 9], zz = m[o + 10];
        double dp = zx * yx + zy * yy + zz * yz;
        zx -= dp * yx; zy -= dp * yy; zz -= dp * yz;
        l = Math.sqrt(zx * zx + zy * zy + zz * zz);
        zx /= l; zy /= l; zz /= l;
        double xx = yy * zz - yz * zy, xy = yz * zx - yx * zz, xz = yx * zy - yy * zx;

        float r = yaw * Mth.DEG_TO_RAD;
        // Rotation about Y by the mount yaw, with sn holding -sin so that the model's forward axis
        // lines up with the entity's facing.
        double c = Mth.cos(r), sn = -Mth.sin(r);
        double k = pxScale();
        // Model pixels are scaled to blocks and then added to the interpolated render position.
        pos[0] = px + (c * ax + sn * az) * k;
        pos[1] = py + ay * k;
        pos[2] = pz + (-sn * ax + c * az) * k;

        column(rot, 0, xx, xy, xz, c, sn);
        column(rot, 1, yx, yy, yz, c, sn);
        column(rot, 2, zx, zy, zz, c, sn);
    }

    /**
     * Writes the yaw-rotated basis vector as column j of a row-major 3x3 matrix; the Y component
     * does not change under a rotation about Y.
     */
    private static void column(double[] rot, int j, double vx, double vy, double vz, double c, double sn) {
        rot[j] = c * vx + sn * vz;
        rot[3 + j] = vy;
        rot[6 + j] = -sn * vx + c * vz;
    }
}

/*
 * Runs one companion's body on the client. Each tick it sends the owner's motion, nearby players
 * and sibling behaviors to a CompanionBehavior. The behavior picks desired velocity, heights, gaze
 * and actions, and the body then moves by its locomotion mode (walking or hopping, flying,
 * floating) against block collision shapes and fluids. When the body gets lost, it is placed again
 * behind the owner, or parked away until the owner calms down. Smoothed animation values keep
 * their previous-tick copies, so fill can interpolate them at render time. Every world query
 * writes into the one shared mutable block position.
 */
package com.solvinix.client.companion;

import com.solvinix.client.companion.model.Pose;
import com.solvinix.client.companion.species.AnimState;
import com.solvinix.client.companion.species.Rigs;
import com.solvinix.client.companion.species.Species;
import com.solvinix.client.companion.species.SpeciesRegistry;
import com.solvinix.client.companion.species.Springs;
import com.solvinix.client.companion.species.VanillaSpecies;
import com.solvinix.client.fx.ClientFx;
import com.solvinix.client.fx.FxEffects;
import com.solvinix.config.RanksClientConfig;
import com.solvinix.data.Companions;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3f;

public final class CompanionBrain {

    public final UUID owner;
    public final int slot;
    public final String companionId;
    /** {@code null} when no companion is known by this id. */
    public final Companions.Companion def;
    public final Species species;
    public final Companions.Locomotion move;
    /**
     * Mixes the owner hash, slot and id hash, with silent int overflow. It offsets the timing of
     * fireflies, idle gaze and animation time, so companions do not act in lockstep.
     */
    public final int seed;

    /**
     * Gets this body's state through syncIn. It returns desired velocity (dvx/dvz), target
     * heights, perch, land and jump requests, look targets and actions.
     */
    public final CompanionBehavior ai;

    /**
     * World scale, collision radius and height, all taken from CompanionSize for the species.
     */
    public final float ws, wr, wh;
    /**
     * stepWalk is the largest rise walked without a jump, and jumpMax is the tallest ledge it will
     * jump. foot is the sampling offset for footGround, gaitRef is the speed that maps to
     * walkSpeed 1, and hoverW is the float height.
     */
    private final double stepWalk, jumpMax, foot, gaitRef, hoverW;
    private final float gs;
    private final int footN;

    /**
     * True only for radius under 0.35 and height under 1. Only these flyers perch on the shoulder.
     */
    private final boolean smallFlyer;

    /**
     * The previous-tick copies give the per-tick displacement used for speed, heading, vertical
     * velocity and interpolation.
     */
    public double x, y, z, xo, yo, zo;
    public float yaw, yawO;
    /**
     * Velocity in blocks per tick.
     */
    double vx, vy, vz;

    public boolean onGround = true;
    public double groundY;
    /** Simulated but not drawn. */
    public boolean hidden;
    /** Parked out of sight until it can be relocated near the owner. */
    public boolean away;

    /**
     * While set, tickFly pins the body to the owner's shoulder and it counts as not moving.
     */
    public boolean perched;

    /** Frame stamp of the last draw. */
    public long drawnFrame = Long.MIN_VALUE / 2;

    /**
     * Each value has a previous-tick twin, which fill lerps between.
     */
    float headYaw, headYawO, headPitch, headPitchO;
    float walkPhase, walkPhaseO, walkSpeed, walkSpeedO, stance, stanceO;
    /**
     * Counts ticks since the last horizontal movement, capped at 100. It starts at 100, so a new
     * companion begins with no stance.
     */
    private int stillTicks = 100;
    float sit, sitO, sleep, sleepO, fly = 1, flyO = 1, happy, happyO;
    float landing, landingO, turn, turnO;

    public long ticks;

    /**
     * Secondary motion driven by turn, vertical velocity, speed, landings and bulk. It is reset
     * while away.
     */
    final Springs springs = new Springs();
    /**
     * Ground state of the last tick, used to catch the tick of touchdown.
     */
    private boolean wasOnGround = true;

    /**
     * 0 means no firefly sparkles.
     */
    private final int fireflyColor;

    final AnimState anim = new AnimState();
    Pose pose;
    float[] mats;
    boolean[] vis;

    /**
     * stuckTicks grows on blocked moves and shrinks on free ones; past 60 or 200 the body counts
     * as lost. lookTimer and lookMode drive idle gaze.
     */
    private int stuckTicks, hopCooldown, lookTimer, lookMode;

    /**
     * awayTicks counts ticks spent parked. calmTicks counts consecutive ticks the owner has been
     * calm.
     */
    private int awayTicks, calmTicks;

    /**
     * False until the first tick places the body near the owner.
     */
    private boolean placed;
    /**
     * Scratch position reused by every block query; each helper overwrites it.
     */
    private final BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();
    /**
     * Output buffer for shoulder.
     */
    private final double[] tmp = new double[3];

    /**
     * The body starts at the origin and is only positioned on the first tick.
     */
    public CompanionBrain(UUID owner, int slot, String companionId) {
        this.owner = owner;
        this.slot = slot;
        this.companionId = companionId;

        // An unknown id gives a null definition. The species is then looked up with null and
        // locomotion falls back to WALK.
        var c = Companions.byId(companionId);
        this.def = c;
        this.species = SpeciesRegistry.get(c == null ? null : c.species());
        this.move = c == null ? Companions.Locomotion.WALK : c.move();
        this.seed = owner.hashCode() * 31 + slot * 7919 + companionId.hashCode();

        this.ws = CompanionSize.worldScale(species);
        this.wr = CompanionSize.radius(species);
        this.wh = CompanionSize.height(species);
        this.hoverW = CompanionSize.hover(species);
        this.smallFlyer = wr < 0.35F && wh < 1.0F;
        // For example, height 1 gives stepWalk 0.45, clamped up to 0.55, and jumpMax 1.13. Height
        // 4 gives 1.05 and 2.12.
        this.stepWalk = Mth.clamp(0.25 + wh * 0.2, 0.55, 1.6);
        this.jumpMax = Mth.clamp(0.8 + wh * 0.33, 1.05, 3.10);
        this.foot = Math.min(wr * 0.7, 2.6);
        // Ground samples per footGround call: radius 0.3 gives 1, radius 0.6 gives 5, radius 1.5
        // gives 9.
        this.footN = wr > 1.2F ? 9 : wr > 0.45F ? 5 : 1;
        this.gs = CompanionSize.gaitScale(species);
        // gaitRef stays 0.1 for gait scale up to 0.42. Gait scale 1.68 gives 0.1 times the square
        // root of 4, which is 0.2.
        this.gaitRef = 0.1 * Math.sqrt(Math.max(1, gs / 0.42));

        // Behavior locomotion code: 0 walk, 1 hop, 2 fly, 3 float.
        int kind = switch (move) {
            case HOP -> 1;
            case FLY -> 2;
            case FLOAT -> 3;
            default -> 0;
        };
        this.ai = new CompanionBehavior(kind, slot, seed, wr, wh, smallFlyer);
        this.ai.rich = species instanceof VanillaSpecies;
        // Only flyers start in the flying pose.
        if (move != Companions.Locomotion.FLY) flyO = fly = 0;

        this.fireflyColor = species instanceof VanillaSpecies v ? v.fireflyColor(companionId) : 0;
    }

    /**
     * Order matters. First it snapshots the previous values, then feeds owner data and the
     * visitor, places on the first tick or handles away, runs the behavior, checks for loss,
     * moves, and finally smooths the pose, gaze and effects.
     */
    public void tick(Player ownerP, Level level, List<? extends Player> players,
                     CompanionBehavior[] sibs, int nSibs, double roamR) {
        ticks++;

        // Copied before anything changes, so fill interpolates between the last tick and this one.
        xo = x; yo = y; zo = z; yawO = yaw;
        headYawO = headYaw; headPitchO = headPitch;
        walkPhaseO = walkPhase; walkSpeedO = walkSpeed; stanceO = stance;
        sitO = sit; sleepO = sleep; flyO = fly; happyO = happy;
        landingO = landing; turnO = turn;

        double ox = ownerP.getX(), oy = ownerP.getY(), oz = ownerP.getZ();
        // The owner's horizontal speed comes from the position delta. The owner counts as fast
        // when gliding, or when riding faster than 0.2 blocks per tick.
        double ovx = ox - ownerP.xo, ovz = oz - ownerP.zo;
        double os = Math.sqrt(ovx * ovx + ovz * ovz);
        boolean fastOwner = ownerP.isFallFlying() || (ownerP.isPassenger() && os > 0.2);

        ai.ox = ox; ai.oy = oy; ai.oz = oz;
        ai.ovx = ovx; ai.ovy = oy - ownerP.yo; ai.ovz = ovz;
        ai.ownerYaw = ownerP.yBodyRot;
        ai.ownerLookYaw = ownerP.getYHeadRot();
        ai.ownerFast = fastOwner;
        ai.roamR = roamR;
        ai.sibs = sibs;
        ai.nSibs = nSibs;

        // A visitor is only sought for a placed body that is visible and not perched. Otherwise
        // the behavior is told there is none.
        if (!perched && !away && placed) findVisitor(ownerP, players); else ai.visHas = false;

        // On the first tick, relocate puts the body behind the owner. If no spot is found, the
        // body is parked away.
        if (!placed) {
            placed = true;
            ai.x = ox; ai.y = oy; ai.z = oz;
            if (!relocate(level, ownerP, false)) goAway();
        }

        if (away) {
            tickAway(level, ownerP, fastOwner, os);
            // Clears spring motion so the body reappears without leftover sway. The return skips
            // the behavior tick while away.
            springs.reset();
            return;
        }

        // Run before ai.tick so the behavior decides from this tick's body state.
        syncIn();
        ai.tick();

        double dxo = x - ox, dzo = z - oz, dyo = y - oy;
        // Vertical offset is weighted by half: 4 blocks up counts as about 2.83.
        double distOwner = Math.sqrt(dxo * dxo + dzo * dzo + dyo * dyo * 0.5);
        mpos.set(x, y + 0.1, z);
        // Lost when past the leash, in an unloaded block, buried (floaters and perched bodies are
        // exempt), stuck for over 60 ticks while the owner moves or it is outside rin, or stuck
        // for over 200 ticks.
        boolean lost = distOwner > ai.leash()
                || !level.isLoaded(mpos)
                || (move != Companions.Locomotion.FLOAT && !perched && insideSolid(level, x, y + 0.15, z))
                || (stuckTicks > 60 && (ai.ownerMoving || distOwner > ai.rin))
                || stuckTicks > 200;
        if (lost) {
            // A fast owner, or a non-flyer whose owner outruns maxSpd, parks it away without
            // trying a new spot. Otherwise it relocates and parks only if that fails. Either way
            // movement is skipped this tick.
            if (fastOwner || (move != Companions.Locomotion.FLY && os > ai.maxSpd)
                    || !relocate(level, ownerP, false)) goAway();
            return;
        }

        switch (move) {
            case HOP -> tickGround(level, true, distOwner);
            case FLY -> tickFly(level, ownerP);
            case FLOAT -> tickFloat(level);
            default -> tickGround(level, false, distOwner);
        }

        // Sync again so the behavior holds the state after the move.
        syncIn();

        double hdx = x - xo, hdz = z - zo;
        double hs = perched ? 0 : Math.sqrt(hdx * hdx + hdz * hdz);
        boolean moving = hs > 0.012;
        // Heading priority: owner body yaw when perched, travel direction when moving, then the
        // behavior's faceYaw, otherwise the current yaw.
        float desiredYaw;
        if (perched) desiredYaw = ownerP.yBodyRot;
        else if (moving) desiredYaw = (float) (Mth.atan2(-hdx, hdz) * Mth.RAD_TO_DEG);
        else if (!Float.isNaN(ai.faceYaw)) desiredYaw = ai.faceYaw;
        else desiredYaw = yaw;

        // Turning inertia scales with bulk (lighter = snappier): rate ∝ 1/√bulk
        float rate = (float) ((moving ? 14.0 : 4.0) / Math.sqrt(ai.bulk));
        // Sleeping or mostly sitting bodies stop turning unless they move faster than 0.05 per
        // tick.
        if (sleep > 0.3F || sit > 0.6F) rate = hs > 0.05 ? rate : 0;
        yaw = Mth.approachDegrees(yaw, desiredYaw, rate);
        // Negated yaw change this tick in radians. It feeds the springs and the animation lean.
        turn = -Mth.wrapDegrees(yaw - yawO) * Mth.DEG_TO_RAD;

        // Stride-matched: phase = distance ÷ stride
        float stride = 0.35F * gs / 0.42F;
        // With gait scale 0.42 the stride is 0.35. Moving 0.1 adds 0.1·2π/0.35 ≈ 1.80 radians.
        walkPhase += (float) (hs * Math.PI * 2 / stride);
        // Wraps after 1000 full cycles. Both copies shift by the same amount, so the lerp in fill
        // stays continuous.
        if (walkPhase > 6283.1855f) { walkPhase -= 6283.1855f; walkPhaseO -= 6283.1855f; }
        // Normalized speed clamped to 0..2: moving 0.1 with gaitRef 0.1 aims at 1. It approaches
        // at 0.25 per tick.
        walkSpeed = Mth.approach(walkSpeed, (float) Mth.clamp(hs / gaitRef, 0, 2), 0.25f);

        stillTicks = moving ? 0 : Math.min(stillTicks + 1, 100);
        // Stance rises quickly toward 1 while moving and for 8 ticks after, then fades slowly. It
        // stays 0 when perched.
        stance = Mth.approach(stance, stillTicks < 8 && !perched ? 1 : 0, stillTicks < 8 ? 0.15f : 0.06f);

        float sitT = ai.sitT, sleepT = ai.sleepT;
        // Floaters never sit, and airborne flyers neither sit nor sleep.
        if (move == Companions.Locomotion.FLOAT) sitT = 0;
        if (move == Companions.Locomotion.FLY && fly > 0.5f) { sitT = 0; sleepT = 0; }
        sit = Mth.approach(sit, sitT, 0.07f);
        // Falling asleep takes about 33 ticks, and waking about 8.
        sleep = Mth.approach(sleep, sleepT, sleepT > sleep ? 0.03f : 0.12f);
        happy = Mth.approach(happy, ai.happyT ? 1 : 0, 0.08f);
        tickLook(ownerP, players);

        // A landing flattening of 1 fades out in 5 ticks.
        if (landing > 0) landing = Math.max(0, landing - 0.2f);
        // True only on the tick the body touches down.
        boolean landed = onGround && !wasOnGround && !perched;
        wasOnGround = onGround;

        // Bulk is fed to the springs.
        springs.tick(turn, perched ? 0 : (float) (y - yo), perched ? 0 : (float) hs, landed, (float) ai.bulk);

        // Fires once every 36 ticks, shifted by the low six bits of seed so companions sparkle at
        // different times.
        if (fireflyColor != 0 && !perched && !hidden && (ticks + (seed & 63)) % 36 == 0
                && fxAllowed()) {
            ClientFx.add(new FxEffects.Sparkles(new Vec3(x, y + wh * 0.15, z), fireflyColor,
                    60, 3, wr + 0.3, wh * 1.1, seed * 31L + ticks));
        }
        // While behavior action 19 runs on the ground, debris spawns every 5 ticks at 0.7 radius
        // ahead of the body.
        if (ai.action == 19 && onGround && !hidden && ticks % 5 == 0
                && fxAllowed()) {
            float r = yaw * Mth.DEG_TO_RAD;
            double fx = x - Mth.sin(r) * wr * 0.7, fz = z + Mth.cos(r) * wr * 0.7;
            ClientFx.add(new FxEffects.Debris(new Vec3(fx, groundY + 0.02, fz),
                    0x6B4A2E, 16, 4, 0.06, seed * 17L + ticks));
        }
    }

    /**
     * Entity id of the current visitor, or -1. It earns a score bonus so the choice does not
     * flicker between players.
     */
    private int visId = -1;

    /**
     * Lower score wins, with each player scored by horizontal distance. Looking at the body
     * subtracts 6, being the current visitor 2, and being the owner 0.5. A looker 5 blocks away
     * (score −1) beats a passer-by at 2 blocks (score 2).
     */
    private void findVisitor(Player ownerP, List<? extends Player> players) {
        var b = ai;
        double reach = 9.0 + wr * 2.5;
        Player best = null;
        double bestScore = Double.MAX_VALUE;
        boolean bestLook = false;
        double cy = y + wh * 0.5, rad = Math.max(wr, wh * 0.5) + 0.35;
        for (Player p : players) {
            if (p.isSpectator() || p.isRemoved() || p.isInvisible() || p.isSleeping()
                    || p.isPassenger() || p.isFallFlying()) continue;
            double dx = x - p.getX(), dz = z - p.getZ(), h2 = dx * dx + dz * dz;
            // Players beyond reach, or more than 3 plus the height away vertically, are ignored.
            if (h2 > reach * reach || Math.abs(p.getY() - y) > 3.0f + wh) continue;
            boolean look = gazes(p, dx, cy - p.getEyeY(), dz, rad);
            // look outweighs proximity: someone aiming beats someone walking past
            double score = Math.sqrt(h2) - (look ? 6 : 0) - (p.getId() == visId ? 2 : 0)
                    - (p == ownerP ? 0.5 : 0);
            if (score < bestScore) { bestScore = score; best = p; bestLook = look; }
        }
        if (best == null) { b.visHas = false; visId = -1; return; }
        // Set when the chosen visitor changes, including after a tick with none.
        b.visNew = best.getId() != visId;
        visId = best.getId();

        double dx = x - best.getX(), dz = z - best.getZ();
        double d = Math.sqrt(dx * dx + dz * dz);
        double pvx = best.getX() - best.xo, pvz = best.getZ() - best.zo;
        b.visHas = true;
        b.visLook = bestLook;
        b.visOwner = best == ownerP;
        b.visCrouch = best.isCrouching();
        b.visX = best.getX();
        b.visZ = best.getZ();
        b.visEye = best.getEyeY();
        b.visDist = d;
        b.visSpeed = Math.sqrt(pvx * pvx + pvz * pvz);
        // The visitor's speed toward the body, found by projecting its velocity on the direction
        // to the body. It is positive while approaching.
        b.visClose = d > 1e-3 ? (pvx * dx + pvz * dz) / d : 0;
    }

    /**
     * Compares the player's head look vector with the direction from the eyes to the body's
     * center. The allowed angle is the body's angular radius plus 0.14 radians, capped at 1.2. For
     * example, radius 0.6 at 6 blocks gives about 0.24 radians. Any distance under 1e-3 counts as
     * gazing.
     */
    private static boolean gazes(Player p, double dx, double dy, double dz, double rad) {
        float yr = p.getYHeadRot() * Mth.DEG_TO_RAD, pr = p.getXRot() * Mth.DEG_TO_RAD;
        double cp = Mth.cos(pr);
        double lx = -Mth.sin(yr) * cp, ly = -Mth.sin(pr), lz = Mth.cos(yr) * cp;
        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (d < 1e-3) return true;
        double cos = (lx * dx + ly * dy + lz * dz) / d;
        double tol = Math.min(1.2, Math.atan2(rad, d) + 0.14);
        return cos > Math.cos(tol);
    }

    public boolean fxShown() {
        return fxAllowed();
    }

    /**
     * With no local player, effects are off. The owner's own companions follow showSelf. Others
     * need showOthers, a positive cap and quality at least 1.
     */
    private boolean fxAllowed() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return false;
        boolean self = owner.equals(mc.player.getUUID());
        return self
                ? RanksClientConfig.showSelf()
                : RanksClientConfig.showOthers()
                        && RanksClientConfig.companionOthersCap() > 0
                        && RanksClientConfig.quality() >= 1;
    }

    /**
     * Copies the body's state into the behavior. Airborne means the fly blend is over one half.
     */
    private void syncIn() {
        ai.x = x; ai.y = y; ai.z = z;
        ai.vx = vx; ai.vz = vz;
        ai.groundY = groundY;
        ai.onGround = onGround;
        ai.airborne = fly > 0.5f;
        ai.stuck = stuckTicks;
    }

    /**
     * Leaves the position untouched. The behavior learns it is absent and gets a teleport notice,
     * counters and velocity are cleared, and the perch is dropped.
     */
    private void goAway() {
        ai.absent = true;
        ai.onTeleport();
        away = true;
        awayTicks = 0;
        calmTicks = 0;
        perched = false;
        vx = vy = vz = 0;
    }

    /**
     * Keeping xo at x stops the parked body from showing an interpolation streak.
     */
    private void tickAway(Level level, Player ownerP, boolean fastOwner, double os) {
        awayTicks++;
        xo = x; yo = y; zo = z;
        // Loiter until the owner settles, THEN return — never at the moment
        // they sprint away, or the sprint just ends over there instead.
        boolean calm = move == Companions.Locomotion.FLY ? !ownerP.isFallFlying() || os < 1.0
                : !fastOwner && os < 0.3;
        // Needs 20 calm ticks in a row. Then a spot is tried every 10 away ticks, and after 400
        // away ticks the on-screen check is dropped.
        calmTicks = calm ? calmTicks + 1 : 0;
        if (calmTicks >= 20 && awayTicks % 10 == 0
                && relocate(level, ownerP, awayTicks > 400)) away = false;
    }

    /**
     * Applies horizontal motion, ledge rules, buoyancy and gravity, in that order.
     */
    private void tickGround(Level level, boolean hop, double distOwner) {
        var b = ai;
        double dvx = b.dvx, dvz = b.dvz;
        boolean seated = sleep > 0.4f || sit > 0.7f;
        // A sitting or sleeping body inside rin stays put instead of following.
        if (seated && distOwner < b.rin) { dvx = 0; dvz = 0; }

        double want = Math.sqrt(dvx * dvx + dvz * dvz);

        // A hopper kept afloat by water paddles with the walkers' steering instead.
        if (hop && !inWater(level, x, y + Math.max(0.45, wh * 0.35) - 0.25, z)) {
            if (onGround) {
                // Grounded hoppers lose 70 percent of their glide each tick, so hops stay
                // separate.
                vx *= 0.3; vz *= 0.3;
                if (hopCooldown > 0) hopCooldown--;
                else if (want > 0.015 && b.hopOk) {
                    // A desire of 0.1 gives horizontal speed 0.16. The vertical lift is 0.34 times
                    // min(1.4, √bulk), so 0.34 at bulk 1.
                    double hv = Mth.clamp(want * 1.6, 0.08, 0.42 + wr * 0.08);
                    vx = dvx / want * hv;
                    vz = dvz / want * hv;
                    vy = (0.30 + Math.min(0.12, want * 0.4)) * Math.min(1.4, Math.sqrt(b.bulk));
                    onGround = false;
                    b.onHop();
                }
            }
        } else {
            // Velocity eases toward the desired value by resp, at only 30 percent of resp in the
            // air.
            double r = onGround ? b.resp : b.resp * 0.3;
            vx += (dvx - vx) * r;
            vz += (dvz - vz) * r;
        }

        if (b.jumpReq && onGround) { vy = 0.30 + 0.04 * b.bulk; onGround = false; }

        // Walking: one step up at most; taller rises need a jump.
        double nx = x + vx, nz = z + vz;
        if (Math.abs(vx) + Math.abs(vz) > 1e-4) {
            // The ground ahead is probed from just above the jump height. The wall check returns
            // +inf when that top cell is embedded, which forces the blocked branch.
            double gy = footGround(level, nx, y + jumpMax + 0.05, nz, true);
            double rise = gy - y;
            // Refuses to step into lava or deep water unless it is already standing in danger, so
            // it can still get out.
            if (dangerous(level, nx, gy, nz) && !dangerous(level, x, y, z)) {
                vx = vz = 0; stuckTicks++;
            } else if (rise <= stepWalk || (!onGround && rise <= 0)) {
                x = nx; z = nz;
                stuckTicks = Math.max(0, stuckTicks - 1);
            } else if (rise <= jumpMax && onGround) {
                // A real jump arc for a real ledge
                vy = Math.sqrt(2 * 0.08 * (rise + 0.25)) + 0.02;
                onGround = false;
                stuckTicks++;
            } else if (!onGround && y + vy > gy - stepWalk && rise <= jumpMax + 0.6) {
                x = nx; z = nz;
            } else {
                // Blocked: it keeps 20 percent of its velocity and counts a stuck tick.
                vx *= 0.2; vz *= 0.2;
                stuckTicks++;
            }
        } else {
            stuckTicks = Math.max(0, stuckTicks - 1);
        }
        // Not wanting to move is never being stuck.
        if (want <= 0) stuckTicks = 0;

        // Water: rise towards wading depth, then hold there.
        double gy = footGround(level, x, y + Math.max(0.6, stepWalk + 0.05), z, false);
        groundY = gy;
        // Height 1 gives 0.45 and height 2 gives 0.7.
        double wade = Math.max(0.45, wh * 0.35);
        // Buoyancy adds 0.05 up to 0.08 per tick. Once the water no longer reaches wading depth,
        // rising stops, so the body holds there. The return skips gravity.
        if (inWater(level, x, y + wade - 0.25, z)) {
            vy = Math.min(vy + 0.05, 0.08);
            if (!inWater(level, x, y + wade, z)) vy = Math.min(vy, 0);
            y += vy;
            onGround = false;
            if (y < gy) { y = gy; vy = 0; }
            return;
        }
        if (onGround) {
            // Falls when the ground drops more than 0.06. Higher ground is climbed at most 0.12 +
            // 0.08·bulk per tick, so 0.2 at bulk 1.
            if (gy < y - 0.06) onGround = false;
            else if (gy > y) {
                // Climbing a small step — rise a limited amount per tick
                y = Math.min(gy, y + 0.12 + 0.08 * b.bulk);
                vy = 0;
            } else { y = gy; vy = 0; }
        }
        if (!onGround) {
            // Gravity 0.08 per tick with 2 percent drag.
            vy -= 0.08; vy *= 0.98; y += vy;
            if (y <= gy) {
                // Hard landings and hops are felt as a flattening.
                if (vy < -0.15) landing = 1;
                else if (hop) landing = 0.8f;
                y = gy; vy = 0; onGround = true;
                // Waits 4 to 10 ticks. For example, slot 4 at tick 13 waits 4 + 1 + 3 = 8.
                if (hop) hopCooldown = 4 + (ai.slot % 3) + (int) (ticks % 5);
            }
        }
    }

    /**
     * Flight aims at a behavior height kept between the floor clearance and the ceiling, or at the
     * ground when landing.
     */
    private void tickFly(Level level, Player ownerP) {
        var b = ai;

        // Small flyers perch on the shoulder unless the owner is gliding.
        if (b.perch && smallFlyer && !ownerP.isFallFlying()) perched = true;
        else if (perched) {
            perched = false;
            vy = 0.1;   // a small hop to leave the shoulder
        }
        if (perched) {
            // Pinned to the shoulder each tick with no velocity. The flying blend fades and the
            // body counts as grounded.
            shoulder(ownerP, ownerP.getX(), ownerP.getY(), ownerP.getZ(), ownerP.yBodyRot, wr, tmp);
            x = tmp[0]; y = tmp[1]; z = tmp[2];
            vx = vy = vz = 0;
            fly = Mth.approach(fly, 0, 0.15f);
            groundY = y;
            onGround = true;
            return;
        }

        vx += (b.dvx - vx) * b.resp;
        vz += (b.dvz - vz) * b.resp;

        double gy = footGround(level, x, y + 0.5, z, false);

        // Standoff from the floor grows with body height.
        double clearance = 0.30 + wh * 0.10;
        // Height 1 gives clearance 0.4. While landing, the target is the floor itself.
        double ty = b.land ? gy : Math.max(b.ty, gy + clearance);
        // Keep the body below the ceiling.
        double head = headroom(level, x, y + 0.2, z, 10);
        // Keeps the body top 0.1 under a ceiling found within 10 blocks, but never aims below the
        // floor.
        if (!b.land) ty = Math.max(gy, Math.min(ty, head - wh * 0.85 - 0.1));
        double lim = 0.20 + 0.03 * b.bulk;
        // Aims at 10 percent of the remaining gap, limited to 0.2 + 0.03·bulk (plus 0.02 going
        // down). A 5-block gap at bulk 1 is held to 0.23.
        double dvy = Mth.clamp((ty - y) * 0.10, -lim - 0.02, lim);
        vy += (dvy - vy) * 0.15;

        x += vx; z += vz; y += vy;
        gy = footGround(level, x, y + 0.5, z, false);
        groundY = gy;
        // Checked again after moving. Below half clearance it is lifted back to at least the floor
        // and its descent is cancelled.
        if (y < gy + (b.land ? 0 : clearance * 0.5)) { y = Math.max(y, gy); if (vy < 0) vy = 0; }
        // Pushes up out of an embedding block, a little more each tick.
        if (insideSolid(level, x, y + 0.15, z)) vy += 0.06;

        // Settles only when landing and within 0.08 of the floor.
        boolean down = b.land && y - gy < 0.08;
        if (down) { y = gy; vy = 0; }
        onGround = down;
        fly = Mth.approach(fly, down ? 0 : 1, 0.12f);
        // Flyers never count as stuck.
        stuckTicks = 0;
    }

    // Shoulder seat beside the owner's body, lower while crouching.
    static void shoulder(Player p, double x, double y, double z,
            float bodyYaw, float radius, double[] out) {
        // The sideways axis (cos, sin) is perpendicular to the body facing (−sin, cos), with a
        // nudge of 0.02 backward. Radius 0.2 gives a side offset of max(0.36, 0.47) = 0.47. The
        // seat is 1.42 up standing and 1.17 crouching.
        float r = bodyYaw * Mth.DEG_TO_RAD;
        double lx = Mth.cos(r), lz = Mth.sin(r);
        double fx = -Mth.sin(r), fz = Mth.cos(r);
        double up = p.isCrouching() ? 1.17 : 1.42;
        double side = Math.max(0.36, 0.27 + radius);
        out[0] = x + lx * side - fx * 0.02;
        out[1] = y + up;
        out[2] = z + lz * side - fz * 0.02;
    }

    /**
     * Horizontal easing as in flight. Height springs toward ground + hoverW + ty, with velocity
     * easing 30 percent toward 8 percent of the gap. It never counts as grounded or stuck.
     */
    private void tickFloat(Level level) {
        var b = ai;
        vx += (b.dvx - vx) * b.resp;
        vz += (b.dvz - vz) * b.resp;
        x += vx; z += vz;
        double gy = footGround(level, x, y + 1.2, z, false);
        groundY = gy;
        double hy = gy + hoverW + b.ty;
        vy += ((hy - y) * 0.08 - vy) * 0.3;
        y += vy;
        if (y < gy) y = gy;
        onGround = false;
        stuckTicks = 0;
    }

    /**
     * Behavior look codes: 1 is the owner, 2 a behavior point, 3 nothing. Any other code lets the
     * idle gaze choose.
     */
    private void tickLook(Player ownerP, List<? extends Player> players) {
        var b = ai;
        double lx = Double.NaN, ly = 0, lz = 0;
        switch (b.look) {
            case 1 -> { lx = ownerP.getX(); ly = ownerP.getEyeY(); lz = ownerP.getZ(); }
            case 2 -> { lx = b.lookX; ly = b.lookY; lz = b.lookZ; }
            case 3 -> { }
            default -> {
                if (--lookTimer <= 0) {
                    // Holds each idle choice for 40 to 103 ticks. Of the 16 values of r, 9 pick
                    // the owner, 3 the nearest other player, and 4 nothing.
                    lookTimer = 40 + (int) ((ticks * 7L + seed) & 63);
                    int r = (int) ((ticks * 13L + seed * 7L) & 15);
                    lookMode = r < 9 ? 1 : r < 12 ? 2 : 0;
                }
                // Mode 2 falls back to the owner when only one player is listed.
                if (lookMode == 1 || (lookMode == 2 && players.size() < 2)) {
                    lx = ownerP.getX(); ly = ownerP.getEyeY(); lz = ownerP.getZ();
                } else if (lookMode == 2) {
                    // Searches within √(64 + 4·wh²) blocks, so height 1 gives about 8.25. With no
                    // one in range the target stays NaN.
                    double best = 64 + wh * wh * 4;
                    for (Player p : players) {
                        if (p == ownerP || p.isSpectator()) continue;
                        double d2 = p.distanceToSqr(x, y, z);
                        if (d2 < best) { best = d2; lx = p.getX(); ly = p.getEyeY(); lz = p.getZ(); }
                    }
                }
            }
        }
        float hyT = 0, hpT = 0;
        // Without a target, or while mostly asleep, the head eases back to neutral.
        if (!Double.isNaN(lx) && sleep < 0.5f) {
            double dx = lx - x, dz = lz - z;
            // Eye level sits at three quarters of the body height
            double eye = y + wh * 0.75;
            float want = (float) (Mth.atan2(-dx, dz) * Mth.RAD_TO_DEG);
            // Head yaw relative to the body is limited to ±1.1 radians, and pitch to −0.7..0.6,
            // measured from eye height.
            hyT = -Mth.wrapDegrees(want - yaw) * Mth.DEG_TO_RAD;
            hyT = Mth.clamp(hyT, -1.1f, 1.1f);
            hpT = (float) -Math.atan2(ly - eye, Math.sqrt(dx * dx + dz * dz));
            hpT = Mth.clamp(hpT, -0.7f, 0.6f);
        }
        headYaw += (hyT - headYaw) * 0.15f;
        headPitch += (hpT - headPitch) * 0.15f;
    }

    /** Angle offsets (degrees) tried around the spot behind the owner, ring by ring. */
    private static final double[] REL_OFFSETS = {0, 35, -35, 70, -70, 110, -110};

    /**
     * Tries two rings of seven angles behind the owner's head yaw and takes the first fitting
     * spot. The slot shifts the angle by −28 to +28 degrees, and each three slots push out 1.2
     * blocks. For example, slot 7 has no shift and r0 = ringMin + 1 + wr + 2.4. It returns false
     * when no spot fits.
     */
    boolean relocate(Level level, Player ownerP, boolean relaxed) {
        double ox = ownerP.getX(), oy = ownerP.getY(), oz = ownerP.getZ();
        double behind = (ownerP.getYHeadRot() + 180.0) * Mth.DEG_TO_RAD;
        double spread = (slot % 5 - 2) * 14.0;
        double r0 = ai.ringMin + 1.0 + wr + (slot / 3) * 1.2;
        for (int ring = 0; ring < 2; ring++) {
            double r = ring == 0 ? r0 : r0 + 3 + wr;
            for (double off : REL_OFFSETS) {
                double a = behind + (off + spread) * Mth.DEG_TO_RAD;
                double px = ox - Math.sin(a) * r;
                double pz = oz + Math.cos(a) * r;

                double py;
                // Flyers first try the behavior's flight height. They fall back to safe ground
                // when embedded there or when a ceiling within 4 blocks cuts through the body.
                if (move == Companions.Locomotion.FLY) {
                    py = oy + ai.flyBase;
                    if (insideSolid(level, px, py + 0.15, pz)
                            || headroom(level, px, py, pz, 4) < py + Math.min(wh, 3.0)) {
                        py = safeGround(level, px, oy, pz);
                        if (Double.isNaN(py)) continue;
                    }
                } else {
                    py = safeGround(level, px, oy, pz);
                    if (Double.isNaN(py)) continue;
                    if (move == Companions.Locomotion.FLOAT) py += hoverW;
                }
                // Unless relaxed, spots likely on screen are skipped, so the body never pops into
                // view.
                if (!relaxed && inView(px, py + wh * 0.5, pz, Math.max(wr, wh * 0.5))) continue;
                place(px, py, pz, ownerP);
                return true;
            }
        }
        return false;
    }

    private void place(double px, double py, double pz, Player ownerP) {
        // Setting the previous values as well stops interpolation from drawing a slide from the
        // old spot.
        x = xo = px; y = yo = py; z = zo = pz;
        vx = vy = vz = 0;
        // Only walkers and hoppers start grounded.
        onGround = move != Companions.Locomotion.FLY && move != Companions.Locomotion.FLOAT;
        groundY = py;
        stuckTicks = 0;
        perched = false;
        away = false;
        ai.absent = false;
        // Turns the body to face the owner.
        yaw = yawO = (float) (Mth.atan2(-(ownerP.getX() - px), ownerP.getZ() - pz) * Mth.RAD_TO_DEG);
        syncIn();
        ai.onTeleport();
    }

    /** FOV-aware check whether a point is likely on screen for the main camera. */
    static boolean inView(double px, double py, double pz, double rad) {
        // A camera that is not ready counts as not in view. Points within radius + 0.6 count as
        // seen.
        Minecraft mc = Minecraft.getInstance();
        Camera cam = mc.gameRenderer.getMainCamera();
        if (cam == null || !cam.isInitialized()) return false;
        Vec3 c = cam.getPosition();
        Vector3f f = cam.getLookVector();
        double dx = px - c.x, dy = py - c.y, dz = pz - c.z;
        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (d < rad + 0.6) return true;
        double cos = (dx * f.x() + dy * f.y() + dz * f.z()) / d;
        double vHalf = Math.toRadians(mc.options.fov().get()) * 0.5;
        int w = mc.getWindow().getWidth(), h = mc.getWindow().getHeight();
        double aspect = h > 0 ? (double) w / h : 16.0 / 9.0;
        // Uses one cone with the horizontal half-FOV, plus the body's angular radius and 12
        // degrees of margin. For FOV 70 at 16:9 that is about 51 + 12 degrees before the radius
        // term.
        double half = Math.atan(Math.tan(vHalf) * Math.max(1, aspect))
                + Math.atan(rad / d) + Math.toRadians(12);
        // A cone this wide covers every direction.
        if (half >= Math.PI) return true;
        return cos > Math.cos(half);
    }

    /**
     * Scans the column from 2 above to 4 below the owner for the first fluid-free solid top with 2
     * or 3 clear cells above it (height 0.5 needs 2, height 5 needs 3). The first clear cell must
     * also be dry. NaN means none was found, or the scan reached an unloaded block first.
     */
    private double safeGround(Level level, double x, double oy, double z) {
        int bx = Mth.floor(x), bz = Mth.floor(z);
        int need = Mth.clamp(Mth.ceil(wh), 2, 3);
        for (int by = Mth.floor(oy + 2); by >= Mth.floor(oy - 4); by--) {
            mpos.set(bx, by, bz);
            if (!level.isLoaded(mpos)) return Double.NaN;
            BlockState st = level.getBlockState(mpos);
            VoxelShape sh = st.getCollisionShape(level, mpos);
            if (sh.isEmpty() || !st.getFluidState().isEmpty()) continue;
            double top = by + sh.max(Direction.Axis.Y);
            // A full block at by gives a free check starting at by + 1.
            int ty = Mth.floor(top + 0.05);
            boolean free = true;
            for (int k = 0; k < need && free; k++) {
                mpos.set(bx, ty + k, bz);
                if (!level.getBlockState(mpos).getCollisionShape(level, mpos).isEmpty()) free = false;
                else if (k == 0 && !level.getFluidState(mpos).isEmpty()) free = false;
            }
            if (free) return top;
        }
        return Double.NaN;
    }

    /**
     * Takes the highest ground among the center and 4 or 8 points at distance foot. Radius 1.5
     * gives foot 1.05, with diagonals at about 0.74 per axis. Any embedded sample makes the result
     * +inf, and an embedded center skips the rest.
     */
    private double footGround(Level level, double x, double fromY, double z, boolean wallCheck) {
        double best = groundAt(level, x, fromY, z, wallCheck);
        if (footN > 1 && best != Double.POSITIVE_INFINITY) {
            double k = foot;
            best = Math.max(best, groundAt(level, x + k, fromY, z, wallCheck));
            best = Math.max(best, groundAt(level, x - k, fromY, z, wallCheck));
            best = Math.max(best, groundAt(level, x, fromY, z + k, wallCheck));
            best = Math.max(best, groundAt(level, x, fromY, z - k, wallCheck));
            if (footN > 5) {
                double d = k * 0.7071;
                best = Math.max(best, groundAt(level, x + d, fromY, z + d, wallCheck));
                best = Math.max(best, groundAt(level, x - d, fromY, z + d, wallCheck));
                best = Math.max(best, groundAt(level, x + d, fromY, z - d, wallCheck));
                best = Math.max(best, groundAt(level, x - d, fromY, z - d, wallCheck));
            }
        }
        return best;
    }

    /** {@code wallCheck}: +inf when the feet are embedded (a wall). */
    private double groundAt(Level level, double x, double fromY, double z, boolean wallCheck) {
        // Scans down through 9 cells for the first collision top at or below fromY. Shapes
        // reaching above fromY are skipped, except in the top cell with wallCheck. For example,
        // fromY 65.3 over a slab topping at 65.5 gives +inf with wallCheck, or the block below's
        // 65.0 without it. If nothing is found, the result is fromY − 8.
        int bx = Mth.floor(x), bz = Mth.floor(z);
        int top = Mth.floor(fromY);
        for (int by = top; by >= top - 8; by--) {
            mpos.set(bx, by, bz);
            BlockState st = level.getBlockState(mpos);
            if (st.isAir()) continue;
            VoxelShape sh = st.getCollisionShape(level, mpos);
            if (sh.isEmpty()) continue;
            double t = by + sh.max(Direction.Axis.Y);
            if (t <= fromY + 0.001) return t;
            if (wallCheck && by == top) return Double.POSITIVE_INFINITY;
        }
        return fromY - 8;
    }

    /** Y of the lowest ceiling above, or +inf when there is none within {@code maxUp} blocks. */
    private double headroom(Level level, double x, double fromY, double z, int maxUp) {
        // Starts one cell above the start point and returns the bottom of the first collision
        // shape. From 64.2 with stone at 66, that is 66.0.
        int bx = Mth.floor(x), bz = Mth.floor(z);
        int b0 = Mth.floor(fromY) + 1;
        for (int by = b0; by < b0 + maxUp; by++) {
            mpos.set(bx, by, bz);
            BlockState st = level.getBlockState(mpos);
            if (st.isAir()) continue;
            VoxelShape sh = st.getCollisionShape(level, mpos);
            if (!sh.isEmpty()) return by + sh.min(Direction.Axis.Y);
        }
        return Double.POSITIVE_INFINITY;
    }

    /**
     * Counts only shapes taller than 0.6 whose vertical span contains the point, so slabs and
     * carpets never bury the body.
     */
    private boolean insideSolid(Level level, double x, double y, double z) {
        mpos.set(x, y, z);
        var st = level.getBlockState(mpos);
        if (st.isAir()) return false;
        var sh = st.getCollisionShape(level, mpos);
        if (sh.isEmpty()) return false;
        double ly = y - mpos.getY();
        return ly < sh.max(Direction.Axis.Y)
                && ly >= sh.min(Direction.Axis.Y)
                && sh.max(Direction.Axis.Y) > 0.6;
    }

    /**
     * Checks only the block containing the point.
     */
    private boolean inWater(Level level, double x, double y, double z) {
        mpos.set(x, y, z);
        return level.getFluidState(mpos).is(FluidTags.WATER);
    }

    /** Lava, or water deep enough to drown in. */
    private boolean dangerous(Level level, double x, double groundTop, double z) {
        // Checks for lava in the cell just above the ground top and in the cell below it. Water
        // counts only when every cell up to deep above is also water; height 2 gives deep 1, and
        // height 4 gives 2.
        mpos.set(x, groundTop + 0.1, z);
        FluidState f = level.getFluidState(mpos);
        if (f.is(FluidTags.LAVA)) return true;
        int fy = mpos.getY();
        mpos.setY(fy - 1);
        if (level.getFluidState(mpos).is(FluidTags.LAVA)) return true;
        if (!f.is(FluidTags.WATER)) return false;
        // Wading is fine; only deep water counts.
        int deep = Math.max(1, (int) (wh * 0.6));
        for (int k = 1; k <= deep; k++) {
            mpos.setY(fy + k);
            if (!level.getFluidState(mpos).is(FluidTags.WATER)) return false;
        }
        return true;
    }

    /**
     * Interpolates each smoothed value by the partial tick. Floaters always report grounded with
     * no vertical speed. Detail adds action progress and blinking; for example, actionTicks 10 at
     * partial 0.5 with length 20 gives 0.525. Without detail those values are zero.
     */
    public void fill(AnimState s, float partial, boolean detail) {
        s.time = ticks + partial + (seed & 255);
        s.seed = seed;
        s.walkPhase = Mth.lerp(partial, walkPhaseO, walkPhase);
        s.walkSpeed = Mth.lerp(partial, walkSpeedO, walkSpeed);
        s.stance = Mth.lerp(partial, stanceO, stance);
        s.onGround = onGround || move == Companions.Locomotion.FLOAT;
        s.vy = move == Companions.Locomotion.FLOAT ? 0 : (float) (y - yo);
        s.landing = Mth.lerp(partial, landingO, landing);
        s.sit = Mth.lerp(partial, sitO, sit);
        s.sleep = Mth.lerp(partial, sleepO, sleep);
        s.fly = Mth.lerp(partial, flyO, fly);
        s.headYaw = Mth.lerp(partial, headYawO, headYaw);
        s.headPitch = Mth.lerp(partial, headPitchO, headPitch);
        s.turn = Mth.lerp(partial, turnO, turn);
        s.happy = Mth.lerp(partial, happyO, happy);
        s.detail = detail;
        springs.fill(partial, s.spring);
        if (detail) {
            s.actionEx = ai.action;
            s.action = AnimState.legacy(ai.action);
            s.actionT = ai.actionLen <= 0 ? 0 : Math.min(1, (ai.actionTicks + partial) / ai.actionLen);
            s.blink = Rigs.blink(s.time, seed);
        } else {
            s.actionEx = 0;
            s.action = 0;
            s.actionT = 0;
            s.blink = 0;
        }
    }
}

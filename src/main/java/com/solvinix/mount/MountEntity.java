package com.solvinix.mount;

import com.solvinix.Ranks;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A rideable mount the rider drives directly with the movement keys.
 *
 * <p>Server state is authoritative; the client replays the synced phase and
 * its clock, so phase animation stays in step on both sides.</p>
 */
public class MountEntity extends Entity {

    // ---- phases ----------------------------------------------------------
    /** The rider is gliding into the saddle. */
    public static final int MOUNTING = 0;
    /** Being ridden. */
    public static final int RIDING = 1;
    /** Dismount requested; slowing to a stop. */
    public static final int STOPPING = 2;
    /** The rider glides off and is released at {@link MountKind#dismountClip}. */
    public static final int DISMOUNTING = 3;
    /** Empty after a dismount; getting up before it is discarded. */
    public static final int LEAVE_LYING = 4;
    /** Empty; discarded shortly. */
    public static final int LEAVE = 5;

    // ---- permission bits (DATA_ALLOW) ------------------------------------
    /** Permitted to break into the gallop. */
    public static final int ALLOW_GALLOP = 1;
    /** Permitted to dive underwater. */
    public static final int ALLOW_DIVE = 2;

    // ---- synced data -----------------------------------------------------
    private static final EntityDataAccessor<Byte> DATA_KIND =
            SynchedEntityData.defineId(MountEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Byte> DATA_PHASE =
            SynchedEntityData.defineId(MountEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Byte> DATA_ALLOW =
            SynchedEntityData.defineId(MountEntity.class, EntityDataSerializers.BYTE);
    /** Game-tick time the current phase began (animation clock). */
    private static final EntityDataAccessor<Long> DATA_PHASE_T =
            SynchedEntityData.defineId(MountEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<String> DATA_COAT =
            SynchedEntityData.defineId(MountEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Optional<UUID>> DATA_OWNER =
            SynchedEntityData.defineId(MountEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    /** One-shot body action, replayed on every client. */
    private static final EntityDataAccessor<Byte> DATA_ACTION =
            SynchedEntityData.defineId(MountEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Long> DATA_ACTION_T =
            SynchedEntityData.defineId(MountEntity.class, EntityDataSerializers.LONG);
    /** "entityId:seat" pairs for everyone aboard, so clients know each
     *  passenger's seat ({@link #seatOf} itself is server-side). */
    private static final EntityDataAccessor<String> DATA_SEATS =
            SynchedEntityData.defineId(MountEntity.class, EntityDataSerializers.STRING);

    /** Client-side control bridge. */
    public static volatile MountControl CONTROL;
    /** Opaque client-side state. */
    public Object clientData;

    /** Client-side vertical offset (blocks) added to the riders' positions. */
    public double visualDy;

    // ---- client prediction -----------------------------------------------
    private final MountControl.Input input = new MountControl.Input();
    private float speed;        // current forward speed, blocks/second (signed)
    private int gait;           // index into the kind's gaits
    private int idleTicks;      // consecutive ticks with no move key held
    private int jumpCooldown;
    private boolean diving;

    // ---- remote interpolation --------------------------------------------
    private int lerpSteps;
    private double lerpX, lerpY, lerpZ;
    private float lerpYRot;

    /** Set whenever the mount itself lets its riders go. */
    boolean releasing;
    /** Re-armed at the end of every server tick while the mount exists. */
    boolean sneakWindow;
    private double sx, sz;          // server: last position, for standstill test
    private int stillTicks;
    /** Seat claims (passenger uuid → seat index), server-side. Seat 0 is the
     *  driver's; passengers are forgotten when they leave
     *  ({@link #removePassenger}). */
    private final Map<UUID, Integer> seatOf = new HashMap<>();
    /** Seat each rider left from, read once by the dismount. Capped at 16. */
    private final Map<UUID, Integer> leavingSeat = new HashMap<>();

    /** Optional client clock for phase timing. */
    public static volatile PhaseClock clientClock;

    public interface PhaseClock {
        double at(float partialTick);
    }

    public MountEntity(EntityType<? extends MountEntity> type, Level level) {
        super(type, level);
    }

    /** Initialise the synced fields. */
    void setup(MountKind kind, String coat, UUID owner, int allow, float yaw) {
        // The kind travels as its ordinal in one byte, so reordering MountKind changes which kind
        // existing data names.
        entityData.set(DATA_KIND, (byte) kind.ordinal());
        // A null coat is stored as empty, which coat() reads as the kind's default.
        entityData.set(DATA_COAT, coat == null ? "" : coat);
        entityData.set(DATA_OWNER, Optional.ofNullable(owner));
        entityData.set(DATA_ALLOW, (byte) allow);
        setYRot(yaw);
        // Matching the old yaw avoids a turn on the first frame.
        yRotO = yaw;
        refreshDimensions();
    }

    public MountKind kind() {
        return MountKind.byIndex(entityData.get(DATA_KIND));
    }

    /** The coat currently worn, or the kind's default. */
    public String coat() {
        String c = entityData.get(DATA_COAT);
        return c == null || c.isEmpty() ? kind().defaultCoat : c;
    }

    public UUID owner() {
        return entityData.get(DATA_OWNER).orElse(null);
    }

    public int phase() {
        return entityData.get(DATA_PHASE);
    }

    /** Game-tick time the current phase began — {@code gameTime - phaseStart}
     *  drives every phase animation, on server and client alike. */
    public long phaseStart() {
        return entityData.get(DATA_PHASE_T);
    }

    public boolean allows(int flag) {
        return (entityData.get(DATA_ALLOW) & flag) != 0;
    }

    /** Ticks since the current phase began, including the partial tick. */
    public float phaseTime(float partialTick) {
        PhaseClock c = clientClock;
        // A client clock, when set, replaces game time so phase animation can run between ticks.
        if (c != null && level().isClientSide) {
            return (float) (c.at(partialTick) - phaseStart());
        }
        return level().getGameTime() - phaseStart() + partialTick;
    }

    void setPhase(int phase) {
        entityData.set(DATA_PHASE, (byte) phase);
        // Phase and its start time are set together, so clients never see a new phase on an old
        // clock.
        entityData.set(DATA_PHASE_T, level().getGameTime());
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_KIND, (byte) 0);
        builder.define(DATA_PHASE, (byte) MOUNTING);
        builder.define(DATA_ALLOW, (byte) 0);
        builder.define(DATA_PHASE_T, 0L);
        builder.define(DATA_COAT, "");
        builder.define(DATA_OWNER, Optional.empty());
        builder.define(DATA_SEATS, "");
        builder.define(DATA_ACTION, (byte) 0);
        builder.define(DATA_ACTION_T, 0L);
    }

    // ---- one-shot actions ------------------------------------------------

    public static final int ACT_NONE = 0;

    public int action() { return entityData.get(DATA_ACTION); }

    /** Ticks since the action fired, including the partial tick. */
    public float actionTime(float partialTick) {
        return level().getGameTime() - entityData.get(DATA_ACTION_T) + partialTick;
    }

    void setAction(int action) {
        entityData.set(DATA_ACTION, (byte) action);
        entityData.set(DATA_ACTION_T, level().getGameTime());
    }

    /** A seat's position in world space, raised by the given height. */
    private Vec3 seatWorld(int seat, double pose) {
        MountKind k = kind();
        // Back seats come from the kind's pixel table (16 per block) with y lowered by 10 pixels.
        // A pixel y of 26 gives (26 - 10) / 16 = 1 block. The driver's seat is already in blocks.
        float x = seat > 0 ? k.seatPx(seat, 0) / 16f : k.seatX;
        float y = seat > 0 ? (k.seatPx(seat, 1) + -10f) / 16f : k.seatY;
        float z = seat > 0 ? k.seatPx(seat, 2) / 16f : k.seatZ;
        return local(x, y + pose, z);
    }

    /** A ground-level point beside the given seat, on the given side. */
    private Vec3 besideSeat(int seat, float side) {
        MountKind k = kind();
        float z = seat > 0 ? k.seatPx(seat, 2) / 16f : k.seatZ;
        return local(side * k.startX, 0, z);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (DATA_KIND.equals(key)) {
            // Dimensions depend on the kind, so they are rebuilt whenever it changes.
            refreshDimensions();
        }
        if (DATA_SEATS.equals(key)) {
            parseSeats(entityData.get(DATA_SEATS));
        }
    }

    /** Who sits where, mirrored from DATA_SEATS — read per frame without
     *  splitting strings. Holds at most 10 entries. */
    private final int[] seatIds = new int[10];
    private final int[] seatVals = new int[10];
    private int seatCount;

    private void parseSeats(String s) {
        seatCount = 0;
        if (s == null || s.isEmpty()) return;
        for (String e : s.split(";")) {
            int c = e.indexOf(':');
            // Entries with no id before the colon are skipped, and so is anything past the 10
            // slots. Those riders fall back to list order in seatOf.
            if (c <= 0 || seatCount >= seatIds.length) continue;
            try {
                seatIds[seatCount] = Integer.parseInt(e.substring(0, c));
                seatVals[seatCount] = Integer.parseInt(e.substring(c + 1));
                seatCount++;
            } catch (NumberFormatException ignored) {
            }
        }
    }

    @Override
    public void recreateFromPacket(net.minecraft.network.protocol.game.ClientboundAddEntityPacket packet) {
        super.recreateFromPacket(packet);
        refreshDimensions();
    }

    @Override
    public net.minecraft.world.entity.EntityDimensions getDimensions(net.minecraft.world.entity.Pose pose) {
        MountKind k = kind();
        return net.minecraft.world.entity.EntityDimensions.scalable(k.width, k.height);
    }

    @Override
    public net.minecraft.world.phys.AABB getBoundingBoxForCulling() {
        MountKind k = kind();
        return getBoundingBox().inflate(k.cullXZ, k.cullY, k.cullXZ);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        entityData.set(DATA_KIND, tag.getByte("MountKind"));
        entityData.set(DATA_COAT, tag.getString("MountCoat"));
        entityData.set(DATA_OWNER, tag.hasUUID("MountOwner")
                ? Optional.of(tag.getUUID("MountOwner")) : Optional.empty());
        entityData.set(DATA_ALLOW, tag.getByte("MountAllow"));
        refreshDimensions();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putByte("MountKind", entityData.get(DATA_KIND));
        tag.putString("MountCoat", entityData.get(DATA_COAT));
        entityData.get(DATA_OWNER).ifPresent(u -> tag.putUUID("MountOwner", u));
        tag.putByte("MountAllow", entityData.get(DATA_ALLOW));
    }

    @Override
    public boolean canUsePortal(boolean allowPassengers) {
        return false;
    }

    @Override
    protected double getDefaultGravity() {
        return 0.08;
    }

    @Override
    public boolean shouldBeSaved() {
        return false; // mounts are never written to disk
    }

    @Override
    public boolean isPickable() {
        // Client-side, the mount the local player rides can't be targeted.
        if (!level().isClientSide) return true;
        MountControl c = CONTROL;
        return c == null || !c.ridesLocally(this);
    }

    @Override
    public boolean canBeHitByProjectile() {
        return false;
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        if (hand == InteractionHand.MAIN_HAND && player.getVehicle() != this && !player.isSpectator()) {
            // A free seat behind a driver: ask the server to board.
            if (phase() == RIDING && getPassengers().size() < kind().seats() && rider() != null) {
                if (level().isClientSide) return InteractionResult.SUCCESS;
                if (player instanceof ServerPlayer sp) MountService.requestBoard(sp, this);
                return InteractionResult.CONSUME;
            }
            return InteractionResult.PASS;
        }
        return InteractionResult.PASS;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean canBeCollidedWith() {
        return false;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    public boolean shouldRiderSit() {
        return false;
    }

    @Override
    protected Entity.MovementEmission getMovementEmission() {
        // Game events only, no step sounds.
        return Entity.MovementEmission.EVENTS;
    }

    @Override
    public float maxUpStep() {
        if (level().isClientSide) {
            // No step-up while already rising out of water-free ground.
            return getDeltaMovement().y > 0.05 && !isInWater() ? 0f : 1.05f;
        }
        // Server: a client-reported rise is allowed up to its own height.
        return packetRise > 0.05
                ? (float) Math.min(1.05, packetRise + 0.01) : 1.05f;
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        if (!(passenger instanceof Player)) return false;
        List<Entity> ps = getPassengers();
        // Only players ride. The first can board in any phase; others only while RIDING with a
        // seat free.
        return ps.isEmpty() || (ps.size() < kind().seats()
                && phase() == RIDING);
    }

    @Override
    protected void addPassenger(Entity passenger) {
        super.addPassenger(passenger);
        if (level().isClientSide) return;
        int n = kind().seats();
        int seat = 0;
        // Only the first passenger drives. Everyone else looks for a back seat, including the new
        // passenger, who is already in the list but not yet in seatOf.
        if (getFirstPassenger() != passenger) {
            // Smallest free seat behind the saddle.
            boolean[] used = new boolean[n];
            // Seat 0 belongs to the driver only, so later boarders never get it.
            used[0] = true;
            for (Entity e : getPassengers()) {
                Integer s = seatOf.get(e.getUUID());
                if (s != null && s >= 0 && s < n) used[s] = true;
            }
            seat = -1;
            for (int i = 1; i < n && seat < 0; i++) {
                if (!used[i]) seat = i;
            }
            // All seats behind the saddle taken: fall back to the last seat or the list position,
            // which can share a seat already claimed.
            if (seat < 0) seat = Math.min(n - 1, getPassengers().size() - 1);
        }
        seatOf.put(passenger.getUUID(), seat);
        syncSeats();
    }

    private void syncSeats() {
        StringBuilder b = new StringBuilder();
        for (Entity e : getPassengers()) {
            Integer s = seatOf.get(e.getUUID());
            if (!b.isEmpty()) b.append(';');
            // A passenger with no claim is written as seat 0. Clients don't accept 0 as a back
            // seat and fall back to list order.
            b.append(e.getId()).append(':').append(s == null ? 0 : s);
        }
        entityData.set(DATA_SEATS, b.toString());
    }

    /** Which seat a rider sits in; -1 if not aboard. Riders without a known
     *  seat fall back to their list order. */
    public int seatOf(Entity passenger) {
        List<Entity> ps = getPassengers();
        int i = ps.indexOf(passenger);
        if (i < 0) return -1;
        if (i == 0) return 0;
        int n = kind().seats();
        if (!level().isClientSide) {
            Integer s = seatOf.get(passenger.getUUID());
            // An unclaimed rider takes its list index, capped at the last seat.
            return s == null ? Math.min(i, n - 1) : s;
        }
        // Client: the synced seat table.
        int id = passenger.getId();
        for (int k = 0; k < seatCount; k++) {
            if (seatIds[k] != id) continue;
            int v = seatVals[k];
            // Only the first entry for this id counts. An out-of-range value falls through to list
            // order.
            if (v > 0 && v < n) return v;
            break;
        }
        return Math.min(i, n - 1);
    }

    /** First free seat behind the saddle; -1 when full. Server-side. */
    int freeSeat() {
        int n = kind().seats();
        boolean[] used = new boolean[n];
        used[0] = true;
        for (Entity e : getPassengers()) {
            Integer s = seatOf.get(e.getUUID());
            if (s != null && s >= 0 && s < n) used[s] = true;
        }
        for (int i = 1; i < n; i++) {
            if (!used[i]) return i;
        }
        return -1;
    }

    /** The space a rider in this seat takes up. */
    AABB seatBox(int seat) {
        Vec3 p = seatWorld(seat, 0);
        // A rider-sized box, 0.56 wide and 1.78 tall, starting just above the seat so the seat
        // surface itself doesn't count.
        return new AABB(p.x - 0.28, p.y + 0.02, p.z - 0.28,
                p.x + 0.28, p.y + 1.8, p.z + 0.28);
    }

    /** Number of riders whose seat box overlaps blocks. */
    private int ridersInBlocks() {
        int n = 0;
        for (Entity e : getPassengers()) {
            int s = seatOf(e);
            if (s >= 0 && !level().noCollision(e, seatBox(s))) n++;
        }
        return n;
    }

    @Override
    public LivingEntity getControllingPassenger() {
        Entity first = getFirstPassenger();
        return first instanceof Player p ? p : null;
    }

    /** The player in the saddle, if any. */
    public Player rider() {
        return getFirstPassenger() instanceof Player p ? p : null;
    }

    @Override
    protected void removePassenger(Entity passenger) {
        // Must be read before super removes the passenger, after which the next rider becomes
        // first.
        boolean driver = getFirstPassenger() == passenger;
        if (!level().isClientSide) {
            // Free the seat and remember it for the dismount spot (bounded).
            Integer s = seatOf.remove(passenger.getUUID());
            if (s != null && leavingSeat.size() < 16) leavingSeat.put(passenger.getUUID(), s);
        }
        super.removePassenger(passenger);
        if (level().isClientSide) return;
        if (driver && !getPassengers().isEmpty()) {
            // The driver stepped off: every passenger goes with them.
            releasing = true;
            // Copy first: stopRiding changes the passenger list while it is walked.
            for (Entity e : List.copyOf(getPassengers())) e.stopRiding();
        }
        syncSeats();
        if (getPassengers().isEmpty()) {
            int ph = phase();
            // A mount emptied mid-dismount lies and gets up; otherwise it leaves at once.
            if (ph != LEAVE && ph != LEAVE_LYING) {
                setPhase(ph == DISMOUNTING ? LEAVE_LYING : LEAVE);
            }
        }
    }

    @Override
    protected void positionRider(Entity passenger, Entity.MoveFunction move) {
        MountKind k = kind();
        int seat = seatOf(passenger);
        float x = k.seatX, y = k.seatY, z = k.seatZ;
        int ph = phase();
        float t = phaseTime(0f);
        if (seat > 0) {
            x = k.seatPx(seat, 0) / 16f;
            // Passenger seats sink with the kneel.
            y = (k.seatPx(seat, 1) + -10f - k.kneelPx() * smooth(sitAmount(0f))) / 16f;
            z = k.seatPx(seat, 2) / 16f;
        } else if (ph == MOUNTING) {
            // Glide from the start point into the saddle.
            if (!k.clipRider) y -= k.kneelPx() * smooth(sitAmount(0f)) / 16f;
            // u stays 0 until preTicks + mountGlideFrom and reaches 1 at preTicks + mountGlideTo.
            float u = smooth((t - k.preTicks - k.mountGlideFrom) / (k.mountGlideTo - k.mountGlideFrom));
            x = net.minecraft.util.Mth.lerp(u, k.startX, x);
            y = net.minecraft.util.Mth.lerp(u, k.startY, y);
            z = net.minecraft.util.Mth.lerp(u, k.startZ, z);
        } else if (ph == DISMOUNTING) {
            // Glide from the saddle to the end point.
            if (!k.clipRider) y -= k.kneelPx() * smooth(sitAmount(0f)) / 16f;
            float u = smooth((t - k.dismountGlideFrom) / (k.dismountGlideTo - k.dismountGlideFrom));
            x = net.minecraft.util.Mth.lerp(u, x, k.endX);
            y = net.minecraft.util.Mth.lerp(u, y, k.endY);
            z = net.minecraft.util.Mth.lerp(u, z, k.endZ);
        }
        // The visual lift applies on the client only.
        Vec3 w = local(x, y + (float) (level().isClientSide ? visualDy : 0), z);
        move.accept(passenger, w.x, w.y, w.z);
        clampRotation(passenger);
    }

    @Override
    public void onPassengerTurned(Entity passenger) {
        clampRotation(passenger);
    }

    /** Turn limiting: a rider may look at most 100° off the mount's heading. */
    private void clampRotation(Entity passenger) {
        float self = getYRot();
        if (passenger instanceof LivingEntity le) {
            le.setYBodyRot(self);
            // Matching the old body yaw to the mount's old yaw keeps the rider's body
            // interpolating in step with the mount.
            le.yBodyRotO = yRotO;
        }
        float rel = net.minecraft.util.Mth.wrapDegrees(passenger.getYRot() - self);
        float clamped = net.minecraft.util.Mth.clamp(rel, -100f, 100f);
        // Shift the previous yaw by the same correction so the clamp doesn't show as a swing
        // between frames. Example: mount yaw 0, rider yaw 130 gives rel 130, clamped 100, so both
        // yRotO and yRot drop by 30.
        passenger.yRotO += clamped - rel;
        passenger.setYRot(passenger.getYRot() + clamped - rel);
        passenger.setYHeadRot(passenger.getYRot());
    }

    /** A point in the mount's local frame (origin at its feet) to world space. */
    public Vec3 local(double x, double y, double z) {
        // Degrees to radians.
        float r = getYRot() * 0.017453292F;
        double c = Mth.cos(r), s = Mth.sin(r);
        // Local +z is the heading, the same (-sin, cos) direction that drive() moves along. At yaw
        // 0 the frame matches world axes; at yaw 90, local (0, 0, 1) lands at world x - 1.
        return new Vec3(getX() + x * c - z * s, getY() + y, getZ() + x * s + z * c);
    }

    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        MountKind k = kind();
        // Passengers step off beside their seat; the driver at the kind's end
        // point, or its mirror when that is blocked.
        Integer seat = leavingSeat.remove(passenger.getUUID());
        // No recorded seat, or the driver's seat: use the kind's end point, then its mirror across
        // the mount.
        if (seat == null || seat <= 0) {
            Vec3 spot = floorNear(passenger, local(k.endX, k.endY, k.endZ));
            if (spot == null) spot = floorNear(passenger, local(-k.endX, k.endY, k.endZ));
            if (spot != null) return spot;
        } else {
            float sx = k.seatPx(seat, 0);
            // Side follows the seat's x sign. Seats within half a pixel of the centre line
            // alternate sides by seat parity.
            float side = sx > 0.5f ? 1f : sx < -0.5f ? -1f
                    : seat % 2 == 0 ? 1f : -1f;
            for (int i = 0; i < 2; i++) {
                Vec3 spot = floorNear(passenger, besideSeat(seat, side));
                if (spot != null) return spot;
                side = -side;
            }
        }
        // No floor found anywhere: put the rider on top of the mount's box.
        return new Vec3(getX(), getBoundingBox().maxY, getZ());
    }

    /** A safe dismount spot near a point, tried at a few heights near-first. */
    private Vec3 floorNear(LivingEntity passenger, Vec3 at) {
        BlockPos base = BlockPos.containing(at);
        for (int dy : DISMOUNT_DY) {
            Vec3 v = net.minecraft.world.entity.vehicle.DismountHelper
                    .findSafeDismountLocation(passenger.getType(), level(),
                            base.above(dy), true);
            if (v != null) return v;
        }
        return null;
    }

    /**
     * The original height first, then one up, then down to three below.
     */
    private static final int[] DISMOUNT_DY = {0, 1, -1, -2, -3};

    // ---- server-side movement guard --------------------------------------
    //
    // The client drives its own ride, so the server re-measures each ride
    // tick how far the mount moved and how high it rose over the last ground
    // contact, and snaps it back when that exceeds the kind's stats.

    /** Last position the guard accepted. */
    private double gx, gy, gz;
    /** Height of the last ground contact. */
    private double groundY;
    private boolean guardSet;
    /** The last ground contact was a slime block or a bed. */
    private boolean groundBouncy;
    private int guardTrips;
    private long guardNanos;

    @Override
    public void remove(Entity.RemovalReason reason) {
        // Let the riders off before the mount goes away.
        if (!level().isClientSide && !getPassengers().isEmpty()) {
            releasing = true;
            ejectPassengers();
        }
        super.remove(reason);
    }

    /** 0 standing → 1 kneeling, driven by the phase clock. */
    public float sitAmount(float partial) {
        MountKind k = kind();
        float t = phaseTime(partial);
        float r = k.sitRate;
        return switch (phase()) {
            // Kneel during the pre-ticks, stand up again from sitUpAt.
            case MOUNTING -> t < k.preTicks
                    ? Math.min(1f, r * t)
                    : t < k.preTicks + k.sitUpAt ? 1f
                    : Math.max(0f, 1f - r * (t - k.preTicks - k.sitUpAt));
            case DISMOUNTING -> Math.min(1f, r * t);
            case LEAVE_LYING -> Math.max(0f, 1f - r * t);
            default -> 0f;
        };
    }

    @Override
    public void tick() {
        super.tick();
        tickLerp();
        if (isControlledByLocalInstance()) {
            input.clear();
            MountControl c = CONTROL;
            // Only read local input while someone rides.
            if (level().isClientSide && c != null && rider() != null) c.read(this, input);
            drive(input);
        } else {
            // Non-controlling sides never add motion of their own; position arrives through
            // interpolation.
            setDeltaMovement(Vec3.ZERO);
        }
        if (level().isClientSide) {
            MountControl c = CONTROL;
            if (c != null) c.tick(this);
        } else {
            serverTick();
            sneakWindow = !isRemoved();
        }
    }

    private void serverTick() {
        MountKind k = kind();
        float t = phaseTime(0f);
        int ph = phase();
        Player r = rider();
        guard(k, ph, r);
        double moved = Math.hypot(getX() - sx, getZ() - sz);
        sx = getX();
        sz = getZ();
        // Counts consecutive ticks with under 0.03 blocks of horizontal travel. STOPPING waits on
        // 3 such ticks.
        stillTicks = moved < 0.03 ? stillTicks + 1 : 0;

        // Returning early skips the action reset and the lifetime check for this tick.
        if (r == null && ph != LEAVE && ph != LEAVE_LYING) {
            // No rider left.
            setPhase(ph == DISMOUNTING ? LEAVE_LYING : LEAVE);
            return;
        }
        switch (ph) {
            case MOUNTING -> {
                if (t >= k.mountTotal()) setPhase(RIDING);
            }
            case STOPPING -> {
                // Dismount once standing still, or after 80 ticks at most.
                if (stillTicks >= 3 || t > 80) setPhase(DISMOUNTING);
            }
            case DISMOUNTING -> {
                // Release the rider at dismountClip.
                if (t >= k.dismountClip && r != null) {
                    releasing = true;
                    r.stopRiding();
                }
            }
            case LEAVE_LYING -> {
                if (t >= k.leaveTicks) discard();
            }
            case LEAVE -> {
                if (t >= 2) discard();
            }
            default -> {
            }
        }
        // One-shot actions last a single tick.
        if (action() != ACT_NONE) setAction(ACT_NONE);
        // Riderless after 288000 ticks (4 hours): discard.
        if (tickCount > 288_000 && r == null) discard();
    }

    private final MountStats.Guard speedGuard = new MountStats.Guard();

    @Override
    public void move(net.minecraft.world.entity.MoverType type, Vec3 delta) {
        if (level().isClientSide) {
            super.move(type, delta);
            return;
        }
        // Server: the rise of a client-driven move, read by maxUpStep.
        packetRise = type == net.minecraft.world.entity.MoverType.PLAYER && !isInWater()
                ? delta.y : 0;
        // A rise right after a fall counts as landing.
        if (packetRise > 0.05 && lastPacketDy < 0 && !onGround()) setOnGround(true);
        if (type == net.minecraft.world.entity.MoverType.PLAYER) lastPacketDy = delta.y;
        try {
            super.move(type, delta);
        } finally {
            packetRise = 0;
        }
        // Ground height is only tracked while the guard is armed.
        if (guardSet) noteGround();
    }

    private double packetRise;

    /** Vertical delta of the last client-driven (PLAYER) move. */
    private double lastPacketDy;

    /** Records the ground height when standing on something, and whether the
     *  footing is a slime block or a bed. */
    private void noteGround() {
        boolean wet = isInWater();
        // Airborne means no ground flag, not in water, and nothing within 0.06 below the box.
        if (!onGround() && !wet && level().noCollision(this,
                getBoundingBox().move(0, -0.06, 0))) return; // airborne
        groundY = getY();
        // Probe 0.2 below the feet so a partly sunk block such as a bed is still found.
        BlockPos below = BlockPos.containing(getX(), getY() - 0.2, getZ());
        Block b = level().getBlockState(below).getBlock();
        groundBouncy = !wet && (b instanceof net.minecraft.world.level.block.SlimeBlock
                || b instanceof net.minecraft.world.level.block.BedBlock);
    }

    /** Judges this tick's movement by speed and by rise over the last ground
     *  contact; moves beyond the kind's stats snap back unless the mount is
     *  being carried. */
    private void guard(MountKind k, int ph, Player r) {
        // Real elapsed time, not ticks, so speed is judged against server lag as well.
        long now = System.nanoTime();
        boolean check = r instanceof ServerPlayer && (ph == RIDING || ph == STOPPING);
        if (!check || !guardSet) {
            gx = getX(); gy = getY(); gz = getZ();
            groundY = getY();
            groundBouncy = false;
            guardNanos = now;
            // The first checked tick only arms the guard and measures from here; nothing is judged
            // yet.
            guardSet = check;
            speedGuard.reset();
            return;
        }
        double secs = (now - guardNanos) / 1.0e9;
        guardNanos = now;
        MountStats.Stats st = MountStats.of(k, false);
        // Without ALLOW_GALLOP the cap is the gait below the top: topGait 3 caps at gaits[2].
        double top = allows(ALLOW_GALLOP) ? st.gallop() : k.gaits[Math.max(0, k.topGait() - 1)];
        double dist = Math.hypot(getX() - gx, getZ() - gz);
        boolean wet = isInWater();
        noteGround();
        // The swim speed can raise the cap, so a fast swimmer is never held to its walking gaits.
        boolean fast = !speedGuard.step(dist, secs, Math.max(top, k.swimSpeed));
        double rise = getY() - groundY;
        // Rise is ignored in water and after bouncing off slime or a bed.
        boolean high = !wet && !groundBouncy && !MountStats.Guard.riseOk(rise, st);
        if (!fast && !high) {
            gx = getX(); gy = getY(); gz = getZ();
            return;
        }
        // Something carrying the mount moves it without client packets.
        if (carried()) {
            // While carried, the guard re-bases instead of snapping back.
            gx = getX(); gy = getY(); gz = getZ();
            speedGuard.reset();
            return;
        }
        setPos(gx, gy, gz);
        setDeltaMovement(Vec3.ZERO);
        if (r instanceof ServerPlayer sp) {
            // Resend the vehicle position so the rider's client takes the snapped-back spot.
            sp.connection.send(new net.minecraft.network.protocol.game.ClientboundMoveVehiclePacket(this));
        }
        // Logs the first trip and then every 100th.
        if (++guardTrips == 1 || guardTrips % 100 == 0) {
            Ranks.LOGGER.warn("[Ranks] Mount of {} {} the stats of its horse {} "
                            + "(gallop {} b/s, jump {} blocks; moved {} in {} s, rose {} over "
                            + "the ground at y {}, cap {}): snapped back ({}x this ride)",
                    r.getName().getString(), fast ? "moved faster than" : "rose higher than",
                    k.id, st.gallop(), st.jump(),
                    String.format(Locale.ROOT, "%.3f", dist),
                    String.format(Locale.ROOT, "%.3f", secs),
                    String.format(Locale.ROOT, "%.3f", rise),
                    String.format(Locale.ROOT, "%.3f", groundY),
                    String.format(Locale.ROOT, "%.3f", MountStats.Guard.maxRise(st)), guardTrips);
        }
    }

    /** True when a ship or a Create/Aeronautics/Sable entity is near enough
     *  to be carrying the mount. */
    private boolean carried() {
        AABB bb = getBoundingBox().inflate(2.0);
        if (com.solvinix.town.TownAerodrome.Ships.sable(
                level(), bb.minX, bb.minY, bb.minZ,
                bb.maxX, bb.maxY, bb.maxZ, null, null, 1) > 0) return true;
        // Otherwise judge nearby entities by namespace and class name.
        return !level().getEntities(this, bb, e -> {
            ResourceLocation key = EntityType.getKey(e.getType());
            String ns = key.getNamespace();
            // Matches by entity namespace, or by class name containing "Contraption".
            return ns.equals("create") || ns.contains("aeronautics") || ns.contains("sable")
                    || e.getClass().getName().contains("Contraption");
        }).isEmpty();
    }

    /** Current forward speed (blocks/second). */
    public float driveSpeed() {
        return speed;
    }

    /** Start stopping for a dismount; false unless riding. */
    boolean requestDismount() {
        if (phase() != RIDING) return false;
        setPhase(STOPPING);
        return true;
    }

    /** Let everyone off at once and leave. */
    void forceRelease() {
        releasing = true;
        Player r = rider();
        if (r != null) r.stopRiding();
        ejectPassengers();
        if (phase() != LEAVE_LYING) setPhase(LEAVE);
    }

    /** Deep enough that this mount swims rather than walks. */
    public boolean swimming() {
        double d = waterDepth();
        // Over 0.6 blocks of water counts as swimming.
        return d > 0.6;
    }

    /** Water above the mount's feet, in blocks — 0 when not in water. Walks
     *  the column upward at most 24 blocks. */
    public double waterDepth() {
        if (!isInWater()) return 0;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(
                Mth.floor(getX()), Mth.floor(getY()), Mth.floor(getZ()));
        FluidState f = level().getFluidState(p);
        // The feet block may be dry; try one block up.
        if (!f.is(FluidTags.WATER)) {
            // Feet can sit in the dry top of a block, so one block up is tried before calling it
            // dry.
            p.move(0, 1, 0);
            f = level().getFluidState(p);
            if (!f.is(FluidTags.WATER)) return 0;
        }
        // Depth is capped after 24 blocks of column.
        for (int i = 0; i < 24; i++) {
            p.move(0, 1, 0);
            FluidState up = level().getFluidState(p);
            if (!up.is(FluidTags.WATER)) {
                p.move(0, -1, 0);
                break;
            }
            f = up;
        }
        // Top water block's y plus its fluid height, minus the feet. Feet at 64.3 with water in 64
        // and 65 and a fluid height of 0.9 give 65.9 - 64.3 = 1.6.
        return Math.max(0, p.getY() + f.getHeight(level(), p) - getY());
    }

    private static float gaitSpeed(MountKind k, MountStats.Stats st, int g) {
        // Gaits at or above the top one run at the stats' gallop speed; a negative index reads the
        // first gait.
        return g >= k.topGait() ? st.gallop() : k.gaits[Math.max(0, g)];
    }

    /** Drives the mount from the rider's input. */
    private void drive(MountControl.Input in) {
        MountKind k = kind();
        MountStats.Stats st = MountStats.of(k, level().isClientSide);
        int ph = phase();
        boolean ride = ph == RIDING && rider() != null;
        // Without ALLOW_GALLOP the highest reachable gait is one below the kind's top gait.
        int top = allows(ALLOW_GALLOP) ? k.topGait() : Math.max(0, k.topGait() - 1);
        boolean moveKey = in.forward > 0.01f || Math.abs(in.strafe) > 0.01f;

        // Gait up/down; never above what is allowed.
        if (ride && in.gaitUp) gait = Math.min(gait + 1, top);
        // Shifting down needs more than 60% of walking speed; at a crawl the gait stays put.
        if (ride && in.gaitDown && speed > k.gaits[0] * 0.6f) gait = Math.max(0, gait - 1);
        // Re-clamp every tick so withdrawing ALLOW_GALLOP drops an active gallop at once.
        gait = Math.min(gait, top);

        // Back to a walk after 20 idle ticks.
        idleTicks = moveKey ? 0 : idleTicks + 1;
        if (idleTicks > 20) gait = 0;
        double depth = waterDepth();
        // Within 0.05 of floatDepth counts as floating, so the surface bob doesn't toggle it every
        // tick.
        boolean floating = depth > k.floatDepth - 0.05;

        float target = 0;
        float desired = getYRot(); // no motion keys held: hold heading
        if (ride) {
            if (in.forward > 0.01f) {
                // Forward: the chosen gait's speed, strafe bends the heading.
                desired = in.viewYaw - in.strafe * 45f;
                target = gaitSpeed(k, st, gait);
            } else if (Math.abs(in.strafe) > 0.01f && in.forward > -0.01f) {
                // Sidestep at walking speed.
                desired = in.viewYaw - in.strafe * 90f;
                target = k.gaits[0];
            } else if (in.forward < -0.01f) {
                // Back: brake first when fast, otherwise walk backwards.
                target = speed > 1.2f ? 0f : -1f;
                gait = 0; // backing up breaks a gallop
            }
            if (floating) {
                target = Math.min(target, k.swimSpeed);
            } else if (depth > 1 && !k.swims) {
                // Wading: no faster than the second gait.
                target = Math.min(target, k.gaits[1]);
            }
        }

        // A sharp turn halves the target speed.
        float err = net.minecraft.util.Mth.wrapDegrees(desired - getYRot());
        if (target > 0 && Math.abs(err) > 60f) target *= 0.5f;

        // Remember the pose so a move that pushes riders into blocks can be undone.
        int inBlocks = ride ? ridersInBlocks() : 0;
        double ox = getX(), oy = getY(), oz = getZ();
        float oyaw = getYRot();
        // The heading only turns while not holding back, so reversing keeps a straight line.
        if (ride && (target != 0 || Math.abs(speed) > 0.3f) && in.forward > -0.01f) {
            // Turn rate runs from turnSlow at a standstill to turnFast at gallop speed. At half
            // the gallop speed it is halfway between. The clamp keeps reverse speeds from
            // counting.
            float a = Mth.clamp(Math.abs(speed) / st.gallop(), 0f, 1f);
            float rate = Mth.lerp(a, st.turnSlow(), st.turnFast());
            setYRot(getYRot() + Mth.clamp(err, -rate, rate));
        }
        // Accelerate toward the target; braking is 1.25x faster.
        float acc = st.accel();
        // One accel step per tick toward the target. Slowing down uses 1.25 times the step, and
        // the target is never overshot.
        speed = speed < target ? Math.min(target, speed + acc)
                : Math.max(target, speed - acc * 1.25f);

        Vec3 dm = getDeltaMovement();
        double vy = dm.y;
        if (floating) {
            boolean canDive = k.dives && allows(ALLOW_DIVE);
            if (canDive && ride && in.sneak) diving = true;
            if (diving) {
                // Diving: sneak sinks at 0.08 per tick, jump rises at 0.10, otherwise vertical
                // speed decays by 30% per tick.
                vy = in.sneak ? -0.08 : in.jump ? 0.10 : vy * 0.7;
                // Stop diving once released and back near the surface.
                if (!in.sneak && depth <= k.floatDepth + 0.05) diving = false;
            } else {
                // Float toward the surface.
                vy = Mth.clamp((depth - k.floatDepth) * 0.3, -0.10, 0.12);
                if (jumpCooldown > 0) jumpCooldown--;
            }
        } else {
            diving = false;
            // Gravity first, then 2% air drag.
            vy = (vy - getGravity()) * 0.98;
            if (jumpCooldown > 0) jumpCooldown--;
            // Jump only on the ground at the top gait and a good speed.
            if (ride && k.jumps && in.jump && onGround() && jumpCooldown == 0
                    && gait == k.topGait() && speed > st.gallop() * 0.6f) {
                vy = st.jumpVy();
                jumpCooldown = 12;
            }
        }
        float r = getYRot() * 0.017453292F;
        double v = speed / 20.0;
        // Blocks per second over 20 ticks gives blocks per tick; 10 b/s moves 0.5 blocks per tick
        // along the heading.
        setDeltaMovement(-Mth.sin(r) * v, vy, Mth.cos(r) * v);
        move(net.minecraft.world.entity.MoverType.SELF, getDeltaMovement());
        // The move pushed more riders into blocks: undo it and stop.
        if (ride && ridersInBlocks() > inBlocks) {
            setPos(ox, oy, oz);
            setYRot(oyaw);
            speed = 0;
            // Upward motion is dropped so the undone move can't leave the mount rising.
            setDeltaMovement(0, Math.min(0, getDeltaMovement().y), 0);
        } else if (horizontalCollision) {
            if (isInWater() && speed > 0) {
                // Climb out of the water onto the bank.
                setDeltaMovement(getDeltaMovement().x,
                        Math.max(getDeltaMovement().y, 0.15), getDeltaMovement().z);
            } else if (Math.abs(speed) > 1.5f && getDeltaMovement().y <= 0.05) {
                // Running into a wall caps the speed.
                speed = Math.signum(speed) * 1.5f;
            }
        }
    }

    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        lerpX = x;
        lerpY = y;
        lerpZ = z;
        lerpYRot = yRot;
        // Remote clients always spread a position update over 3 ticks, whatever step count the
        // packet carries.
        lerpSteps = 3;
    }

    @Override
    public double lerpTargetX() {
        // With no interpolation pending, the current position is the target.
        return lerpSteps > 0 ? lerpX : getX();
    }

    @Override
    public double lerpTargetY() {
        return lerpSteps > 0 ? lerpY : getY();
    }

    @Override
    public double lerpTargetZ() {
        return lerpSteps > 0 ? lerpZ : getZ();
    }

    @Override
    public float lerpTargetYRot() {
        return lerpSteps > 0 ? lerpYRot : getYRot();
    }

    private void tickLerp() {
        // The locally driven mount ignores pending interpolation. Resyncing the packet codec keeps
        // later position deltas based on where this side has actually moved it.
        if (isControlledByLocalInstance()) {
            lerpSteps = 0;
            syncPacketPositionCodec(getX(), getY(), getZ());
        }
        if (lerpSteps > 0) {
            lerpPositionAndRotationStep(lerpSteps, lerpX, lerpY, lerpZ, lerpYRot, getXRot());
            lerpSteps--;
        }
    }

    @Override
    public void onClientRemoval() {
        super.onClientRemoval();
        // Let the client control drop its state for this mount.
        MountControl c = CONTROL;
        if (c != null) c.removed(this);
    }

    /** Smoothstep 0→1 over [0,1]. */
    private static float smooth(float u) {
        // u = 0.5 gives 0.5; u = 0.25 gives 0.15625. Input outside [0, 1] is clamped first.
        u = Mth.clamp(u, 0f, 1f);
        return u * u * (3f - 2f * u);
    }
}

// Stand-in for Minecraft's Entity (not the real class): a thing in a level with real state (id, UUID,
// position, rotation, motion, box, passengers, tags, persistent data, synced data) and the hooks that
// the mod's own entities override. No physics beyond moving by the motion vector.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;

public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    /** Why an entity left its level. */
    public enum RemovalReason {
        KILLED(true, false), DISCARDED(true, false), UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false), CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() { return destroy; }
        public boolean shouldSave() { return save; }
    }

    public enum MovementEmission {
        NONE, SOUNDS, EVENTS, ALL;
    }

    @FunctionalInterface
    public interface MoveFunction {
        void accept(Entity entity, double x, double y, double z);
    }

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    protected final SynchedEntityData entityData;
    protected final RandomSource random = RandomSource.create();

    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    public double xo, yo, zo;
    public double xOld, yOld, zOld;
    private float yRot, xRot;
    public float yRotO, xRotO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean onGround;
    public boolean noPhysics;
    /** The block the entity stands on, when it stands on a block. */
    public java.util.Optional<BlockPos> mainSupportingBlockPos = java.util.Optional.empty();
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public float fallDistance;
    public int tickCount;
    private EntityDimensions dimensions;
    private AABB bb;
    private Pose pose = Pose.STANDING;

    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    private RemovalReason removalReason;
    private Entity vehicle;
    private List<Entity> passengers = List.of();
    private Component customName;
    private boolean customNameVisible;
    private boolean noGravity, invisible, shiftKeyDown, sprinting, swimming, glowing, silent, invulnerable;
    private int portalCooldown;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        // The game first defines Entity's own synced entries here (shared flags, air, custom name,
        // pose and more); in this stub only the subclass adds entries, and those states are plain
        // unsynced fields.
        defineSynchedData(builder);
        this.entityData = builder.build();
        setPos(0, 0, 0);
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(CompoundTag tag);

    protected abstract void addAdditionalSaveData(CompoundTag tag);

    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {}

    public SynchedEntityData getEntityData() { return entityData; }

    // ---- identity -------------------------------------------------------------------------

    public EntityType<?> getType() { return type; }

    public Level level() { return level; }

    public void setLevel(Level level) { this.level = level; }

    public MinecraftServer getServer() { return level == null ? null : level.getServer(); }

    public RegistryAccess registryAccess() { return level.registryAccess(); }

    public RandomSource getRandom() { return random; }

    public int getId() { return id; }

    public void setId(int id) { this.id = id; }

    public UUID getUUID() { return uuid; }

    public void setUUID(UUID uuid) { this.uuid = uuid; }

    public String getStringUUID() { return uuid.toString(); }

    public String getScoreboardName() { return getStringUUID(); }

    public Component getName() {
        Component c = getCustomName();
        return c != null ? c : getTypeName();
    }

    protected Component getTypeName() { return type.getDescription(); }

    public Component getDisplayName() { return getName(); }

    public Component getCustomName() { return customName; }

    public void setCustomName(Component name) { this.customName = name; }

    public boolean hasCustomName() { return customName != null; }

    public void setCustomNameVisible(boolean b) { customNameVisible = b; }

    public boolean isCustomNameVisible() { return customNameVisible; }

    public PlayerTeam getTeam() {
        return level == null ? null : level.getScoreboard().getPlayersTeam(getScoreboardName());
    }

    public boolean isAlliedTo(Entity other) {
        PlayerTeam t = getTeam();
        return t != null && other != null && t == other.getTeam();
    }

    /** Operator level of this entity's source; players get theirs from the server. */
    protected int getPermissionLevel() { return 0; }

    public boolean hasPermissions(int level) { return getPermissionLevel() >= level; }

    public void sendSystemMessage(Component message) {}

    // ---- position and rotation ---------------------------------------------------------------

    public Vec3 position() { return position; }

    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }

    public double getX(double scale) { return position.x + getBbWidth() * scale; }
    public double getZ(double scale) { return position.z + getBbWidth() * scale; }
    public double getY(double scale) { return position.y + getBbHeight() * scale; }

    public int getBlockX() { return blockPosition.getX(); }
    public int getBlockY() { return blockPosition.getY(); }
    public int getBlockZ() { return blockPosition.getZ(); }

    public BlockPos blockPosition() { return blockPosition; }

    /**
     * The game starts from mainSupportingBlockPos when it is set; this stub always takes the block
     * 0.2 below the feet.
     */
    public BlockPos getOnPos() { return BlockPos.containing(position.x, position.y - 0.2, position.z); }

    public ChunkPos chunkPosition() { return new ChunkPos(blockPosition); }

    public Vec3 getPosition(float partialTick) {
        return new Vec3(xo + (getX() - xo) * partialTick, yo + (getY() - yo) * partialTick,
                zo + (getZ() - zo) * partialTick);
    }

    public float getEyeHeight() { return getEyeHeight(pose); }

    public float getEyeHeight(Pose pose) { return getDimensions(pose).eyeHeight(); }

    public double getEyeY() { return position.y + getEyeHeight(); }

    public Vec3 getEyePosition() { return new Vec3(getX(), getEyeY(), getZ()); }

    public Vec3 getEyePosition(float partialTick) {
        Vec3 p = getPosition(partialTick);
        return new Vec3(p.x, p.y + getEyeHeight(), p.z);
    }

    public void setPos(double x, double y, double z) {
        if (position.x != x || position.y != y || position.z != z) {
            position = new Vec3(x, y, z);
            blockPosition = BlockPos.containing(x, y, z);
        }
        bb = makeBoundingBox();
    }

    public void setPos(Vec3 p) { setPos(p.x, p.y, p.z); }

    public void setOldPosAndRot() {
        xo = xOld = getX();
        yo = yOld = getY();
        zo = zOld = getZ();
        yRotO = yRot;
        xRotO = xRot;
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        setOldPosAndRot();
    }

    public void moveTo(double x, double y, double z) { moveTo(x, y, z, yRot, xRot); }

    public void moveTo(Vec3 p) { moveTo(p.x, p.y, p.z); }

    public void absMoveTo(double x, double y, double z, float yRot, float xRot) {
        // The game clamps x and z to within 3.0E7 and sets only xo, yo and zo, not the Old fields;
        // this stub clamps nothing.
        setPos(x, y, z);
        setYRot(yRot % 360.0F);
        setXRot(Math.max(-90, Math.min(90, xRot)) % 360.0F);
        setOldPosAndRot();
    }

    public void teleportTo(double x, double y, double z) {
        // The game teleports only on a server level; this stub moves the entity on any level,
        // client included.
        moveTo(x, y, z, yRot, xRot);
        for (Entity p : passengers) positionRider(p);
    }

    public float getYRot() { return yRot; }

    public void setYRot(float yRot) { this.yRot = Float.isFinite(yRot) ? yRot : this.yRot; }

    public float getXRot() { return xRot; }

    public void setXRot(float xRot) { this.xRot = Float.isFinite(xRot) ? xRot : this.xRot; }

    public float getYHeadRot() { return 0.0F; }

    public void setYHeadRot(float rot) {}

    public void setYBodyRot(float rot) {}

    public float getViewYRot(float partialTick) {
        return partialTick == 1.0F ? yRot : yRotO + (yRot - yRotO) * partialTick;
    }

    public float getViewXRot(float partialTick) {
        return partialTick == 1.0F ? xRot : xRotO + (xRot - xRotO) * partialTick;
    }

    public Vec3 getLookAngle() { return calculateViewVector(getXRot(), getYRot()); }

    public Vec3 getViewVector(float partialTick) {
        return calculateViewVector(getViewXRot(partialTick), getViewYRot(partialTick));
    }

    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        float f = xRot * (float) (Math.PI / 180.0);
        float f1 = -yRot * (float) (Math.PI / 180.0);
        double c1 = Math.cos(f1), s1 = Math.sin(f1), c = Math.cos(f), s = Math.sin(f);
        return new Vec3(s1 * c, -s, c1 * c);
    }

    public net.minecraft.core.Direction getDirection() {
        int i = (int) Math.floor(getYRot() / 90.0 + 0.5) & 3;
        return switch (i) {
            case 0 -> net.minecraft.core.Direction.SOUTH;
            case 1 -> net.minecraft.core.Direction.WEST;
            case 2 -> net.minecraft.core.Direction.NORTH;
            default -> net.minecraft.core.Direction.EAST;
        };
    }

    /** What the entity looks at within {@code distance}: the first block its view ray hits, or a miss. */
    public net.minecraft.world.phys.HitResult pick(double distance, float partialTick, boolean fluids) {
        Vec3 from = getEyePosition(partialTick);
        Vec3 to = from.add(getViewVector(partialTick).scale(distance));
        return level.clip(new net.minecraft.world.level.ClipContext(from, to,
                net.minecraft.world.level.ClipContext.Block.OUTLINE,
                fluids ? net.minecraft.world.level.ClipContext.Fluid.ANY : net.minecraft.world.level.ClipContext.Fluid.NONE, this));
    }

    /** NeoForge: a capability of the entity; the stand-in registers no entity capability providers. */
    public <T, C> T getCapability(net.neoforged.neoforge.capabilities.EntityCapability<T, C> capability, C context) { return null; }

    // ---- motion -----------------------------------------------------------------------------

    public Vec3 getDeltaMovement() { return deltaMovement; }

    public void setDeltaMovement(Vec3 v) { deltaMovement = v; }

    public void setDeltaMovement(double x, double y, double z) { setDeltaMovement(new Vec3(x, y, z)); }

    public void addDeltaMovement(Vec3 v) { setDeltaMovement(deltaMovement.add(v)); }

    public void push(double x, double y, double z) { addDeltaMovement(new Vec3(x, y, z)); }

    public boolean onGround() { return onGround; }

    public void setOnGround(boolean b) { onGround = b; }

    public void resetFallDistance() { fallDistance = 0; }

    /** Moves by {@code by}, stopped by block collision shapes (per axis: Y, then X, then Z). */
    public void move(MoverType type, Vec3 by) {
        if (noPhysics || level == null) {
            setPos(getX() + by.x, getY() + by.y, getZ() + by.z);
            return;
        }
        AABB box = getBoundingBox();
        java.util.List<AABB> walls = new ArrayList<>();
        for (net.minecraft.world.phys.shapes.VoxelShape s : level.getBlockCollisions(this, box.expandTowards(by)))
            walls.addAll(s.toAabbs());
        double dy = by.y, dx = by.x, dz = by.z;
        // The game clips Z before X when the Z move is the larger; this stub always clips X then
        // Z, so corner hits can end differently.
        for (AABB w : walls) dy = clip(w, box, 1, dy);
        box = box.move(0, dy, 0);
        for (AABB w : walls) dx = clip(w, box, 0, dx);
        box = box.move(dx, 0, 0);
        for (AABB w : walls) dz = clip(w, box, 2, dz);
        horizontalCollision = dx != by.x || dz != by.z;
        verticalCollision = dy != by.y;
        onGround = verticalCollision && by.y < 0;
        if (onGround) {
            // The game runs the landing block's fallOn, which can deal fall damage, before
            // clearing fallDistance; this stub just clears it.
            fallDistance = 0;
            // The game searches the blocks under the whole box for the nearest support; this stub
            // checks one block under the centre, so an entity on an edge can get none.
            BlockPos under = BlockPos.containing(getX(), box.minY - 1.0E-3, getZ());
            mainSupportingBlockPos = level.getBlockState(under).getCollisionShape(level, under).isEmpty()
                    ? java.util.Optional.empty() : java.util.Optional.of(under);
        } else {
            mainSupportingBlockPos = java.util.Optional.empty();
            if (dy < 0) fallDistance -= (float) dy;
        }
        setPos(getX() + dx, getY() + dy, getZ() + dz);
    }

    /** How far {@code box} may move along the axis (0 x, 1 y, 2 z) before touching {@code w}. */
    private static double clip(AABB w, AABB box, int axis, double d) {
        double e = 1.0E-7;
        boolean overlapX = w.maxX > box.minX + e && w.minX < box.maxX - e;
        boolean overlapY = w.maxY > box.minY + e && w.minY < box.maxY - e;
        boolean overlapZ = w.maxZ > box.minZ + e && w.minZ < box.maxZ - e;
        switch (axis) {
            case 0 -> {
                if (!overlapY || !overlapZ) return d;
                if (d > 0 && w.minX >= box.maxX - e) return Math.min(d, w.minX - box.maxX);
                if (d < 0 && w.maxX <= box.minX + e) return Math.max(d, w.maxX - box.minX);
            }
            case 1 -> {
                if (!overlapX || !overlapZ) return d;
                if (d > 0 && w.minY >= box.maxY - e) return Math.min(d, w.minY - box.maxY);
                if (d < 0 && w.maxY <= box.minY + e) return Math.max(d, w.maxY - box.minY);
            }
            default -> {
                if (!overlapX || !overlapY) return d;
                if (d > 0 && w.minZ >= box.maxZ - e) return Math.min(d, w.minZ - box.maxZ);
                if (d < 0 && w.maxZ <= box.minZ + e) return Math.max(d, w.maxZ - box.minZ);
            }
        }
        return d;
    }

    public double lerpTargetX() { return getX(); }
    public double lerpTargetY() { return getY(); }
    public double lerpTargetZ() { return getZ(); }
    public float lerpTargetXRot() { return getXRot(); }
    public float lerpTargetYRot() { return getYRot(); }

    /** Moves one step of {@code steps} toward the target position and rotation. */
    protected void lerpPositionAndRotationStep(int steps, double x, double y, double z, float yRot, float xRot) {
        double f = 1.0 / steps;
        setPos(getX() + (x - getX()) * f, getY() + (y - getY()) * f, getZ() + (z - getZ()) * f);
        float dy = ((yRot - getYRot()) % 360 + 540) % 360 - 180;
        setYRot(getYRot() + dy * (float) f);
        setXRot(getXRot() + (xRot - getXRot()) * (float) f);
    }

    /** Resets the base of network position deltas; the stand-in sends no deltas. */
    public void syncPacketPositionCodec(double x, double y, double z) {}

    /** Called on the client when the entity is removed there. */
    public void onClientRemoval() {}

    protected double getDefaultGravity() { return 0.0; }

    public final double getGravity() { return isNoGravity() ? 0.0 : getDefaultGravity(); }

    public float maxUpStep() { return 0.0F; }

    protected MovementEmission getMovementEmission() { return MovementEmission.ALL; }

    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    // ---- box and pose -------------------------------------------------------------------------

    public EntityDimensions getDimensions(Pose pose) { return type.getDimensions(); }

    public void refreshDimensions() {
        // The game also moves an entity that grew so it is not left inside blocks; this stub only
        // swaps the dimensions and the box.
        dimensions = getDimensions(pose);
        bb = makeBoundingBox();
    }

    protected AABB makeBoundingBox() {
        return dimensions.makeBoundingBox(position);
    }

    public AABB getBoundingBox() { return bb; }

    public void setBoundingBox(AABB box) { bb = box; }

    public AABB getBoundingBoxForCulling() { return getBoundingBox(); }

    public float getBbWidth() { return dimensions.width(); }

    public float getBbHeight() { return dimensions.height(); }

    public Pose getPose() { return pose; }

    public void setPose(Pose pose) {
        this.pose = pose;
        refreshDimensions();
    }

    public boolean hasPose(Pose p) { return pose == p; }

    public EntityAttachments getAttachments() { return dimensions.attachments(); }

    public double distanceToSqr(double x, double y, double z) { return position.distanceToSqr(x, y, z); }

    public double distanceToSqr(Vec3 v) { return position.distanceToSqr(v); }

    public double distanceToSqr(Entity e) { return position.distanceToSqr(e.position()); }

    public float distanceTo(Entity e) { return (float) Math.sqrt(distanceToSqr(e)); }

    public boolean closerThan(Entity e, double d) { return distanceToSqr(e) < d * d; }

    // ---- flags -------------------------------------------------------------------------------

    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean b) { noGravity = b; }
    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean b) { invisible = b; }

    public boolean isInvisibleTo(Player viewer) {
        if (viewer.isSpectator()) return false;
        PlayerTeam t = getTeam();
        if (t != null && viewer.getTeam() == t && t.canSeeFriendlyInvisibles()) return false;
        return isInvisible();
    }

    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean b) { shiftKeyDown = b; }
    public boolean isSteppingCarefully() { return isShiftKeyDown(); }
    public boolean isDiscrete() { return isShiftKeyDown(); }
    public boolean isCrouching() { return pose == Pose.CROUCHING; }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean b) { sprinting = b; }
    public boolean isSwimming() { return swimming; }
    public void setSwimming(boolean b) { swimming = b; }
    public boolean isSilent() { return silent; }
    public void setSilent(boolean b) { silent = b; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean b) { invulnerable = b; }
    public boolean isSpectator() { return false; }
    public boolean isCurrentlyGlowing() { return glowing; }
    public boolean hasGlowingTag() { return glowing; }
    public void setGlowingTag(boolean b) { glowing = b; }

    private boolean fluidAt(BlockPos p, net.minecraft.world.level.material.Fluid f) {
        return level != null && level.getFluidState(p).getType() == f;
    }

    /**
     * The game tracks water contact each tick from fluid heights over the whole box; this stub
     * tests only the fluid type at the block position.
     */
    public boolean isInWater() { return fluidAt(blockPosition, net.minecraft.world.level.material.Fluids.WATER); }
    public boolean isInLava() { return fluidAt(blockPosition, net.minecraft.world.level.material.Fluids.LAVA); }
    public boolean isUnderWater() {
        return fluidAt(BlockPos.containing(getEyePosition()), net.minecraft.world.level.material.Fluids.WATER);
    }
    public boolean isInWaterOrRain() { return isInWater(); }
    public boolean isInWaterOrBubble() { return isInWater(); }
    public boolean isInFluidType() { return isInWater() || isInLava(); }

    public boolean isOnPortalCooldown() { return portalCooldown > 0; }
    public void setPortalCooldown() { portalCooldown = 300; }
    public void setPortalCooldown(int ticks) { portalCooldown = ticks; }
    public int getPortalCooldown() { return portalCooldown; }
    public boolean canUsePortal(boolean allowPassengers) { return allowPassengers || !isPassenger(); }

    public boolean isPickable() { return false; }
    public float getPickRadius() { return 0.0F; }
    public boolean isPushable() { return false; }
    public boolean canBeCollidedWith() { return false; }
    public boolean isAttackable() { return true; }
    public boolean canBeHitByProjectile() { return isAlive() && isPickable(); }
    /**
     * The game also refuses to save passengers and vehicles carrying exactly one player; this stub
     * checks the removal reason only.
     */
    public boolean shouldBeSaved() { return removalReason == null || removalReason.shouldSave(); }
    public boolean shouldRiderSit() { return true; }
    public boolean showVehicleHealth() { return true; }
    public boolean fireImmune() { return type.fireImmune(); }

    public boolean hurt(DamageSource source, float amount) { return false; }

    public InteractionResult interact(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    /**
     * The game plays the sound at the entity unless it is silent; both playSound methods here play
     * nothing.
     */
    public void playSound(SoundEvent sound, float volume, float pitch) {}

    public void playSound(SoundEvent sound) {}

    // ---- tags and data -----------------------------------------------------------------------

    public Set<String> getTags() { return tags; }

    public boolean addTag(String tag) { return tags.size() < 1024 && tags.add(tag); }

    public boolean removeTag(String tag) { return tags.remove(tag); }

    /** Data that mods keep on the entity; saved with it. */
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    public CompoundTag saveWithoutId(CompoundTag tag) {
        // The game saves rotation as a two-float Rotation list and also writes motion, fall
        // distance, air, fire, name, flags and passengers; this stub writes YRot and XRot and none
        // of the rest.
        tag.put("Pos", doubles(getX(), getY(), getZ()));
        tag.putFloat("YRot", yRot);
        tag.putFloat("XRot", xRot);
        tag.putUUID("UUID", uuid);
        if (!tags.isEmpty()) {
            net.minecraft.nbt.ListTag l = new net.minecraft.nbt.ListTag();
            for (String s : tags) l.add(net.minecraft.nbt.StringTag.valueOf(s));
            tag.put("Tags", l);
        }
        if (persistentData != null) tag.put("NeoForgeData", persistentData.copy());
        addAdditionalSaveData(tag);
        return tag;
    }

    public void load(CompoundTag tag) {
        net.minecraft.nbt.ListTag pos = tag.getList("Pos", 6);
        if (pos.size() == 3) setPos(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2));
        setYRot(tag.getFloat("YRot"));
        setXRot(tag.getFloat("XRot"));
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        tags.clear();
        net.minecraft.nbt.ListTag t = tag.getList("Tags", 8);
        for (int i = 0; i < t.size(); i++) tags.add(t.getString(i));
        if (tag.contains("NeoForgeData", 10)) persistentData = tag.getCompound("NeoForgeData");
        readAdditionalSaveData(tag);
    }

    private static net.minecraft.nbt.ListTag doubles(double... ds) {
        net.minecraft.nbt.ListTag l = new net.minecraft.nbt.ListTag();
        for (double d : ds) l.add(net.minecraft.nbt.DoubleTag.valueOf(d));
        return l;
    }

    public void recreateFromPacket(net.minecraft.network.protocol.game.ClientboundAddEntityPacket packet) {}

    // ---- life --------------------------------------------------------------------------------

    public void tick() {
        // In the game the level sets the old position and raises tickCount before tick, which runs
        // baseTick (fire, fluids, portals, falling out of the world); this stub only does the
        // bookkeeping.
        setOldPosAndRot();
        if (portalCooldown > 0) portalCooldown--;
        tickCount++;
    }

    /** A player touches this entity (the player's tick, within reach); items are picked up. */
    public void playerTouch(net.minecraft.world.entity.player.Player player) {}

    public void rideTick() {
        setDeltaMovement(Vec3.ZERO);
        tick();
        if (vehicle != null) vehicle.positionRider(this);
    }

    public boolean isAlive() { return removalReason == null; }

    public boolean isRemoved() { return removalReason != null; }

    public RemovalReason getRemovalReason() { return removalReason; }

    public void remove(RemovalReason reason) {
        if (removalReason != null) return;
        removalReason = reason;
        // The game always stops its passengers riding and leaves its own vehicle only for a
        // destroying reason; this stub does the reverse, so unloaded entities keep passengers and
        // always leave their vehicle.
        if (reason.shouldDestroy()) ejectPassengers();
        if (vehicle != null) stopRiding();
        if (level != null) level.onEntityRemoved(this);
    }

    public void discard() { remove(RemovalReason.DISCARDED); }

    public void kill() { remove(RemovalReason.KILLED); }

    /** Lets an entity come back after being unloaded or moved between levels. */
    public void unsetRemoved() { removalReason = null; }

    // ---- riding ------------------------------------------------------------------------------

    public Entity getVehicle() { return vehicle; }

    public boolean isPassenger() { return vehicle != null; }

    public boolean isVehicle() { return !passengers.isEmpty(); }

    public List<Entity> getPassengers() { return passengers; }

    public Entity getFirstPassenger() { return passengers.isEmpty() ? null : passengers.get(0); }

    public boolean hasPassenger(Entity e) { return passengers.contains(e); }

    public boolean hasExactlyOnePlayerPassenger() {
        return passengers.size() == 1 && passengers.get(0) instanceof Player;
    }

    public Iterable<Entity> getIndirectPassengers() {
        List<Entity> out = new ArrayList<>();
        for (Entity p : passengers) {
            out.add(p);
            for (Entity q : p.getIndirectPassengers()) out.add(q);
        }
        return out;
    }

    public Entity getRootVehicle() {
        Entity e = this;
        while (e.vehicle != null) e = e.vehicle;
        return e;
    }

    public LivingEntity getControllingPassenger() { return null; }

    public boolean isControlledByLocalInstance() {
        LivingEntity c = getControllingPassenger();
        return c instanceof Player p ? p.isLocalPlayer() : !level.isClientSide;
    }

    public boolean startRiding(Entity vehicle) { return startRiding(vehicle, false); }

    public boolean startRiding(Entity vehicle, boolean force) {
        // The game also refuses while the rider sneaks or has a boarding cooldown, posts
        // NeoForge's cancellable mount event, and leaves positioning to the next tick; none of
        // that happens here.
        if (vehicle == this.vehicle || vehicle == this) return false;
        for (Entity v = vehicle; v != null; v = v.vehicle) if (v == this) return false;
        if (!force && !vehicle.canAddPassenger(this)) return false;
        if (isPassenger()) stopRiding();
        setPose(Pose.STANDING);
        this.vehicle = vehicle;
        vehicle.addPassenger(this);
        vehicle.positionRider(this);
        return true;
    }

    public void stopRiding() {
        Entity v = vehicle;
        // NeoForge's hook: a dismount posts EntityMountEvent, and a cancelled one keeps the rider on
        if (v != null && net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.EntityMountEvent(this, v, level, false)).isCanceled()) return;
        if (v != null) {
            vehicle = null;
            v.removePassenger(this);
            if (this instanceof LivingEntity le) {
                Vec3 at = v.getDismountLocationForPassenger(le);
                if (at != null) teleportTo(at.x, at.y, at.z);
            }
        }
    }

    public void removeVehicle() { stopRiding(); }

    public void ejectPassengers() {
        for (Entity p : List.copyOf(passengers)) p.stopRiding();
    }

    protected boolean canAddPassenger(Entity passenger) { return passengers.isEmpty(); }

    protected void addPassenger(Entity passenger) {
        // On a server the game puts a joining player ahead of non-player passengers so the player
        // comes first; this stub always appends.
        if (passenger.getVehicle() != this) throw new IllegalStateException("Use startRiding instead of addPassenger");
        List<Entity> l = new ArrayList<>(passengers);
        l.add(passenger);
        passengers = List.copyOf(l);
    }

    protected void removePassenger(Entity passenger) {
        // The game throws here while the passenger still names this vehicle, and gives it a
        // boarding cooldown; this stub does neither.
        List<Entity> l = new ArrayList<>(passengers);
        l.remove(passenger);
        passengers = List.copyOf(l);
    }

    public void positionRider(Entity passenger) { positionRider(passenger, (e, x, y, z) -> e.setPos(x, y, z)); }

    protected void positionRider(Entity passenger, MoveFunction move) {
        if (!hasPassenger(passenger)) return;
        Vec3 p = getPassengerRidingPosition(passenger).subtract(passenger.getVehicleAttachmentPoint(this));
        move.accept(passenger, p.x, p.y + passenger.getMyRidingOffset(), p.z);
    }

    protected double getMyRidingOffset() { return 0.0; }

    public Vec3 getPassengerRidingPosition(Entity passenger) {
        return position().add(getPassengerAttachmentPoint(passenger, dimensions, 1.0F));
    }

    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
        // The game takes the passenger attachment for this passenger's index from the dimensions,
        // turned with the vehicle's yaw; this stub always uses the top centre of the box.
        return new Vec3(0, dimensions.height() * scale, 0);
    }

    public Vec3 getVehicleAttachmentPoint(Entity vehicle) { return Vec3.ZERO; }

    public void onPassengerTurned(Entity passenger) {}

    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        return new Vec3(getX(), getBoundingBox().maxY, getZ());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", x=" + getX()
                + ", y=" + getY() + ", z=" + getZ() + "]";
    }
}

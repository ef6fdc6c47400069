package com.solvinix.gesture;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Siège invisible sur lequel un joueur s'assoit. Jamais sauvegardé : retiré dès
 * qu'il est vide, sans support au bout de 600 ticks, ou quand le bloc support change.
 */
public class SeatEntity extends Entity {
    private BlockPos support;
    private BlockState supportState;
    /** Si vrai, seul le type de bloc du support est contrôlé, pas son état complet. */
    private boolean blockOnly;
    /** Glissement interpolé côté serveur (ease-in-out cubique). */
    private Vec3 glideFrom, glideTo;
    private long glideStart;
    private int glideTicks;
    /** Position où le joueur est déposé en descendant. */
    private Vec3 standPos;
    boolean releasing;

    public SeatEntity(EntityType<? extends SeatEntity> type, Level level) {
        super(type, level);
        // With no physics and no gravity, the seat moves only through setPos, by the glide in
        // tick().
        noPhysics = true;
        setNoGravity(true);
        setInvisible(true);
    }

    void setup(BlockPos support, BlockState supportState, Vec3 standPos, float yaw, boolean blockOnly) {
        this.support = support;
        this.supportState = supportState;
        this.blockOnly = blockOnly;
        this.standPos = standPos;
        setYRot(yaw);
        // yRotO is set too, so the first frame does not turn in from the previous yaw.
        yRotO = yaw;
    }

    /** Lance le glissement serveur de {@code ticks} ticks vers {@code to}. */
    void glide(Vec3 to, int ticks) {
        glideFrom = position();
        glideTo = to;
        glideStart = level().getGameTime();
        // At least 1, so the division in tick() can never be by zero.
        glideTicks = Math.max(1, ticks);
    }

    Vec3 standPos() {
        return standPos;
    }

    BlockPos support() {
        return support;
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    @Override protected void readAdditionalSaveData(CompoundTag tag) {}
    @Override protected void addAdditionalSaveData(CompoundTag tag) {}
    @Override public boolean shouldBeSaved() { return false; }
    @Override public boolean isPickable() { return false; }
    @Override public boolean isPushable() { return false; }
    @Override public boolean canBeCollidedWith() { return false; }
    @Override public boolean isAttackable() { return false; }

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
        // The rider sits exactly at the seat's position.
        return Vec3.ZERO;
    }

    @Override
    protected void positionRider(Entity passenger, Entity.MoveFunction move) {
        super.positionRider(passenger, move);
        clampRotation(passenger);
    }

    /** Le corps suit l'orientation du siège ; le regard du passager reste dans
     *  ±100° autour de celle-ci. */
    @Override
    public void onPassengerTurned(Entity passenger) {
        clampRotation(passenger);
    }

    private void clampRotation(Entity passenger) {
        float yaw = getYRot();
        if (passenger instanceof LivingEntity le) {
            le.setYBodyRot(yaw);
            le.yBodyRotO = yaw;
        }
        // The angle is wrapped to -180..180 before clamping, e.g. seat 170 and passenger -170
        // gives 20, not -340.
        float rel = Mth.wrapDegrees(passenger.getYRot() - yaw);
        float clamped = Mth.clamp(rel, -100f, 100f);
        // yRotO is shifted by the same amount, so the correction does not render as a turn.
        passenger.yRotO += clamped - rel;
        passenger.setYRot(passenger.getYRot() + clamped - rel);
        passenger.setYHeadRot(passenger.getYRot());
    }

    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        return standPos != null ? standPos : super.getDismountLocationForPassenger(passenger);
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // One passenger only, and only a player.
        return getPassengers().isEmpty() && passenger instanceof Player;
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) return;
        // Glissement en cours.
        if (glideTo != null) {
            long t = level().getGameTime() - glideStart;
            // t + 1 makes the first tick already move. With 10 ticks, t = 0 gives u = 0.1 and e =
            // 0.004. At u = 0.5, e is 0.5.
            float u = Mth.clamp((float) (t + 1L) / glideTicks, 0f, 1f);
            float e = u < 0.5f ? 4f * u * u * u : 1f - (float) Math.pow(-2f * u + 2f, 3) / 2f;
            setPos(glideFrom.lerp(glideTo, e));
            if (u >= 1f) glideTo = null;
        }
        // A 10-tick grace lets the player mount before an empty seat is removed.
        if (tickCount > 10 && getPassengers().isEmpty()) { discard(); return; }
        // 600 ticks is 30 s at 20 ticks per second.
        if (tickCount > 600 && support == null) {
            // Siège sans support depuis 30 s : on le retire.
            ejectPassengers(); discard(); return;
        }
        if (support != null && tickCount % 10 == 0) {
            BlockState now = level().getBlockState(support);
            // Contrôle tous les 10 ticks : si le bloc support a changé,
            // on libère le passager et on retire le siège.
            boolean changed = blockOnly ? !now.is(supportState == null ? now.getBlock() : supportState.getBlock())
                    : !now.equals(supportState);
            if (supportState != null && changed) {
                // Set before ejectPassengers, so it is already true when the dismount happens.
                releasing = true;
                ejectPassengers(); discard();
            }
        }
    }
}

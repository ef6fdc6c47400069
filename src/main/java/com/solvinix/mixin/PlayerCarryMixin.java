package com.solvinix.mixin;

import com.solvinix.gesture.CarryLinks;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Lets {@link CarryLinks} decide where passengers of a player are attached, how they are
 * positioned and where they dismount. Where CarryLinks returns null, the vanilla behaviour is
 * used.
 */
@Mixin(Player.class)
public abstract class PlayerCarryMixin extends LivingEntity {

    /**
     * Needed only because the mixin extends LivingEntity to override its methods; it is never
     * called, since the mixin body is merged into Player.
     */
    protected PlayerCarryMixin(EntityType<? extends LivingEntity> type, Level level) { super(type, level); }

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
        // A null result from CarryLinks falls back to the vanilla attachment point.
        Vec3 point = CarryLinks.attachment(this, passenger);
        return point != null ? point : super.getPassengerAttachmentPoint(passenger, dimensions, scale);
    }

    @Override
    protected void positionRider(Entity passenger, Entity.MoveFunction move) {
        // Vanilla positioning runs first so CarryLinks adjusts the placed passenger; the other
        // order would let the super call overwrite its adjustment.
        super.positionRider(passenger, move);
        CarryLinks.afterPositionRider(this, passenger);
    }

    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        Vec3 point = CarryLinks.dismount(this, passenger);
        return point != null ? point : super.getDismountLocationForPassenger(passenger);
    }

    /** Always false for players. */
    @Override
    public boolean hasExactlyOnePlayerPassenger() { return false; }

    /** Never shows the vehicle health bar for a player being ridden. */
    @Override
    public boolean showVehicleHealth() { return false; }
}

package com.solvinix.mixin;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads the private entity a FireworkRocketEntity is attached to, i.e. the entity it boosts.
 */
@Mixin(FireworkRocketEntity.class)
public interface FireworkRocketEntityAccessor {
    /**
     * The name must match the private field exactly. The value is null for a rocket attached to no
     * entity.
     */
    @Accessor("attachedToEntity") LivingEntity ranks$getAttachedToEntity();
}

package com.solvinix.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.solvinix.social.ElytraBoostGuard;

import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.MaceItem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Excludes entities that {@link ElytraBoostGuard} reports as knockback-immune from the mace's
 * knockback predicate. Silent no-op where the method is missing (require = 0).
 */
@Mixin(MaceItem.class)
public abstract class MaceItemMixin {
    /** ANDs the original predicate with the knockback-immunity check. */
    @ModifyReturnValue(method = "knockbackPredicate", at = @At("RETURN"), require = 0)
    private static Predicate<LivingEntity> ranks$skipGlidingPlayers(Predicate<LivingEntity> original,
                                                                     Player attacker, Entity target) {
        // Immune entities drop out, and everything else the original predicate accepts is kept.
        // The attacker and target arguments are not used.
        return original.and(e -> !ElytraBoostGuard.knockbackImmune(e));
    }
}

package com.solvinix.mixin;

import com.solvinix.social.ElytraBoostGuard;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips arrow knockback on targets that {@link ElytraBoostGuard} reports as knockback-immune.
 * Only the knockback is cancelled; the arrow's damage is left alone.
 */
@Mixin(AbstractArrow.class)
public abstract class AbstractArrowMixin {
    /**
     * HEAD with cancellable = true, so for an immune target none of doKnockback runs; every other
     * target gets the vanilla knockback unchanged.
     */
    @Inject(method = "doKnockback", at = @At("HEAD"), cancellable = true)
    private void ranks$noKnockbackWhileGliding(LivingEntity target, DamageSource source, CallbackInfo ci) {
        if (ElytraBoostGuard.knockbackImmune(target)) {
            ci.cancel();
        }
    }
}

/*
 * Adds a step at the end of the game renderer's pick, so the crate repick always follows vanilla's
 * crosshair pick in the same call; require = 0 keeps the mixin loading if the pick method is not
 * found.
 */
package com.solvinix.mixin.client;

import com.solvinix.client.crate.PhysicalCrateClient;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Re-runs the physical crate pick after the renderer's own crosshair pick.
 */
@Mixin(GameRenderer.class)
public class GameRendererCratePickMixin {

    @Inject(
        method = "pick(F)V", at = @At("TAIL"), require = 0)
    private void ranks$cratePick(float partialTicks, CallbackInfo ci) {
        PhysicalCrateClient.repick();
    }
}

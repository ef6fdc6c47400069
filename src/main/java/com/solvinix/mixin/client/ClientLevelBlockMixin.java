/*
 * Hooks the client level's block-update notification at its head. Each block change seen on the
 * client first reaches the town simulation, with its position and old and new states, and then
 * signals the town renderer, which takes no arguments.
 */
package com.solvinix.mixin.client;

import com.solvinix.client.town.TownRenderer;
import com.solvinix.client.town.sim.TownClientSim;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Forwards client block updates to the town client sim and the town renderer. */
@Mixin(ClientLevel.class)
public class ClientLevelBlockMixin {
    @Inject(method = "sendBlockUpdated", at = @At("HEAD"))
    private void ranks$bourgBlockChanged(BlockPos pos,
            BlockState oldState,
            BlockState newState, int flags, CallbackInfo ci) {
        // The cast through Object lets the mixin pass itself on as the ClientLevel it is merged
        // into.
        TownClientSim.onBlockChanged((ClientLevel) (Object) this, pos, oldState, newState);
        TownRenderer.onBlockChanged();
    }
}

package com.solvinix.mixin;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;

/**
 * Cancels applying a redstone requester's configuration when
 * {@link com.solvinix.moderation.aide.track.StockOrders#requesterConfig} says so. The packet class
 * is named by string; {@code require = 0} makes this a silent no-op without Create.
 */
@org.spongepowered.asm.mixin.Pseudo
@Mixin(targets = "com.simibubi.create.content.logistics.redstoneRequester.RedstoneRequesterConfigurationPacket")
public abstract class AideTrackStockRequesterMixin {

    /** Runs at the head of applySettings, before the configuration reaches the requester. */
    @Inject(method = "applySettings(Lnet/minecraft/server/level/ServerPlayer;Lcom/simibubi/create/content/logistics/redstoneRequester/RedstoneRequesterBlockEntity;)V",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void ranks$aideRequester(net.minecraft.server.level.ServerPlayer player,
                                     @org.spongepowered.asm.mixin.injection.Coerce BlockEntity requester,
                                     org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        // Runs on every applySettings call, whether or not AideTrack is active. A true result
        // cancels the whole call, so nothing is applied. The coerced requester is not used here.
        if (com.solvinix.moderation.aide.track.StockOrders.requesterConfig(player)) {
            ci.cancel();
        }
    }
}

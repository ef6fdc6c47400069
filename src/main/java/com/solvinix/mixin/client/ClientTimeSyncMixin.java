package com.solvinix.mixin.client;

import com.solvinix.client.gesture.GestureClock;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Feeds the server game time from the time packets to {@link GestureClock}.
 * {@code require = 0} keeps the mixin loading if the target is missing.
 */
@Mixin(ClientPacketListener.class)
public class ClientTimeSyncMixin {
    /**
     * At TAIL vanilla has already applied the packet. This passes game time, not day time.
     */
    @Inject(method = "handleSetTime", at = @At("TAIL"), require = 0)
    private void ranks$gestureClock(ClientboundSetTimePacket packet, CallbackInfo ci) {
        GestureClock.onServerTime(packet.getGameTime());
    }
}

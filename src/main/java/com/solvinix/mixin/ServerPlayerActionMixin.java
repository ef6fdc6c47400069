/*
 * Passes each player action reset to the AFK detector at the start of resetLastActionTime, and the
 * vanilla method still runs afterwards.
 */
package com.solvinix.mixin;

import com.solvinix.Ranks;
import com.solvinix.tracking.AfkDetector;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reports every {@link ServerPlayer#resetLastActionTime} call to the
 * {@link com.solvinix.tracking.AfkDetector}, if one is present.
 */
@Mixin(ServerPlayer.class)
public abstract class ServerPlayerActionMixin
{
    @Inject(method = "resetLastActionTime", at = @At("HEAD"))
    private void ranks$onAction(CallbackInfo ci)
    {
        // The detector is fetched on every call and may be null, so nothing is cached here.
        final AfkDetector afk = Ranks.getAfkDetector();

        if (afk != null)
        {
            // The cast through Object is needed because this mixin class is not a ServerPlayer at
            // compile time.
            afk.onAction((ServerPlayer) (Object) this);
        }
    }
}

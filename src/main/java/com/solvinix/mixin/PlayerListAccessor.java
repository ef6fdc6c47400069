/*
 * Mixin adds this interface to PlayerList, so callers cast a PlayerList to it and call ranks$save
 * to save one player.
 */
package com.solvinix.mixin;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Exposes the protected {@link PlayerList#save} method.
 */
@Mixin(PlayerList.class)
public interface PlayerListAccessor
{
    @org.spongepowered.asm.mixin.gen.Invoker("save")
    void ranks$save(ServerPlayer player);
}

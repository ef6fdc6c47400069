// Stand-in for Minecraft's ClientGamePacketListener (not the real class): the client's play-phase handler.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

/**
 * Declares no handler methods, unlike the game's listener.
 */
public interface ClientGamePacketListener extends PacketListener {}

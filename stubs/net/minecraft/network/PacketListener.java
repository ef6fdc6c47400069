// Stand-in for Minecraft's PacketListener (not the real class): the side that handles packets.
package net.minecraft.network;

public interface PacketListener {}

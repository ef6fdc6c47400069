// Stand-in for Minecraft's Packet (not the real class): a vanilla message between server and client.
// Here a packet only holds its content; describe() gives a line for the console (null = print nothing).
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
    /**
     * The game's Packet has no describe(); it declares handle and type instead.
     */
    default String describe() { return null; }
}

// Stand-in for Minecraft's ClientboundSetTimePacket (not the real class): the server's game and day time.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundSetTimePacket(long gameTime, long dayTime) implements Packet<ClientGamePacketListener> {
    public long getGameTime() { return gameTime; }

    public long getDayTime() { return dayTime; }
}

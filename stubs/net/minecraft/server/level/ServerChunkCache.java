// Stand-in for Minecraft's ServerChunkCache (not the real class): a server level's chunks, and packet
// broadcast to the players that track an entity (here: every player in the level).
package net.minecraft.server.level;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.chunk.ChunkSource;

public class ServerChunkCache extends ChunkSource {
    public ServerChunkCache(ServerLevel level) { super(level); }

    /** Sends the packet to every player in the level (the entity itself included if it is a player). */
    public void broadcastAndSend(Entity entity, Packet<?> packet) {
        for (ServerPlayer p : ((ServerLevel) level).players()) {
            if (p.connection != null) p.connection.send(packet);
        }
    }

    /** Sends the packet to the players in the level other than the entity. */
    public void broadcast(Entity entity, Packet<?> packet) {
        for (ServerPlayer p : ((ServerLevel) level).players()) {
            if (p != entity && p.connection != null) p.connection.send(packet);
        }
    }
}

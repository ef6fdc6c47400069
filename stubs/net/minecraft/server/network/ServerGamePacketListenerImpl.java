// Stand-in for Minecraft's ServerGamePacketListenerImpl (not the real class): a player's connection.
// Packets sent to the player are handed to SINK (set by the host to reach the local client); by
// default a packet that describes itself is printed as a line the player sees.
package net.minecraft.server.network;

import java.util.function.BiConsumer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    /** Where sent packets go; the default prints what a packet shows. */
    public static volatile BiConsumer<ServerPlayer, Packet<?>> SINK = (player, packet) -> {
        String line = packet.describe();
        if (line != null) host.Out.line(player.getGameProfile().getName(), line);
    };

    public final ServerPlayer player;
    private final MinecraftServer server;
    private final boolean moddedClient;
    private boolean disconnected;

    /** moddedClient: whether a client with this mod is on the other side (so it has the mod's channels). */
    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player, boolean moddedClient) {
        this.server = server;
        this.player = player;
        this.moddedClient = moddedClient;
        player.connection = this;
    }

    public void send(Packet<?> packet) {
        // Hands the packet to SINK instead of writing it to a network connection; null packets and
        // packets after a disconnect are dropped.
        if (packet != null && !disconnected) SINK.accept(player, packet);
    }

    /** Whether the client listens on the payload's channel. */
    public boolean hasChannel(CustomPacketPayload.Type<?> type) { return moddedClient && !disconnected; }

    public boolean isConnected() { return !disconnected; }

    /** Kicks the player: they see the reason, then leave the server. */
    public void disconnect(Component reason) {
        if (disconnected) return;
        disconnected = true;
        host.Out.line(player.getGameProfile().getName(), "[disconnected] " + reason.getString());
        host.Host.leave(player);
    }

    public void teleport(double x, double y, double z, float yRot, float xRot) {
        // Moves the player at once; Minecraft's sends a position packet and waits for the client
        // to confirm it.
        player.moveTo(x, y, z, yRot, xRot);
    }
}

// Stand-in for NeoForge's PacketDistributor (not the real class): sends payloads between the
// server and the players' clients through NetworkRegistry (the local client's payloads run their
// handler, other players' are printed).
package net.neoforged.neoforge.network;

import java.util.List;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class PacketDistributor {
    private PacketDistributor() {}

    /** How far (blocks) a player sees an entity, for sendToPlayersTrackingEntity. */
    private static final double TRACKING_RANGE = 128.0D;

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        NetworkRegistry.sendToServer(payload);
        for (CustomPacketPayload p : payloads) NetworkRegistry.sendToServer(p);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        NetworkRegistry.sendToClient(player, payload);
        for (CustomPacketPayload p : payloads) NetworkRegistry.sendToClient(player, p);
    }

    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        for (ServerPlayer p : List.copyOf(server.getPlayerList().getPlayers())) sendToPlayer(p, payload, payloads);
    }

    public static void sendToPlayersInDimension(ServerLevel level, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerPlayer p : List.copyOf(level.players())) sendToPlayer(p, payload, payloads);
    }

    /** Every player of the level within radius of (x, y, z), except the excluded one. */
    public static void sendToPlayersNear(ServerLevel level, ServerPlayer excluded, double x, double y, double z,
            double radius, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerPlayer p : List.copyOf(level.players())) {
            if (p != excluded && p.distanceToSqr(x, y, z) < radius * radius) sendToPlayer(p, payload, payloads);
        }
    }

    /** Every other player of the entity's level close enough to see it. */
    public static void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        for (ServerPlayer p : List.copyOf(level.players())) {
            // Players are chosen by a fixed 128-block radius around the entity, unlike NeoForge,
            // which sends to the players that the server's entity tracker lists for that entity,
            // with a range set by the entity type and the view distance.
            if (p != entity && p.distanceToSqr(entity.getX(), entity.getY(), entity.getZ()) <= TRACKING_RANGE * TRACKING_RANGE) {
                sendToPlayer(p, payload, payloads);
            }
        }
    }
}

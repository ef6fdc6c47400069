/*
 * Lets a client ask for the players leaderboard. The empty request carries no data, and no
 * permission check is made. The server builds the reply for the requesting player and sends it
 * only to that player.
 */
package com.solvinix.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → Server: Request the players leaderboard.
 *
 * Server responds with RanksTopResponsePacket.
 */
public record RequestRanksTopPacket() implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<RequestRanksTopPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "request_ranks_top"));

    /**
     * The encoder writes nothing and the decoder always creates a new empty record.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestRanksTopPacket> STREAM_CODEC =
            StreamCodec.of((buf, v) -> {}, buf -> new RequestRanksTopPacket());

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(RequestRanksTopPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) ctx.player();
            // The response is built with the requesting player passed in, so it is created per
            // request and is not a shared cached packet.
            PacketDistributor.sendToPlayer(player, RanksTopResponsePacket.buildFor(player));
        });
    }
}

/*
 * Lets a client ask for its own rank data. The empty request is decoded on the server. The handler
 * then looks up the sender's PlayerRankData by UUID in the shared database and answers with a
 * SyncPlayerRankPacket built from it. When the database has no entry for that UUID, nothing is
 * sent back.
 */
package com.solvinix.network;

import com.solvinix.Ranks;
import com.solvinix.data.PlayerRankData;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → Server: Request the player's current rank data.
 *
 * Server responds with SyncPlayerRankPacket if the player has rank data.
 */
public record RequestRankInfoPacket() implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<RequestRankInfoPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "request_rank_info"));

    /**
     * Encoding and decoding go through write and read, which carry no bytes, so every decoded
     * request is an identical empty record.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestRankInfoPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, value) -> value.write(buf),
                    buf -> RequestRankInfoPacket.read(buf)
            );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void write(RegistryFriendlyByteBuf buf) {
        // No data needed — just a request signal
    }

    public static RequestRankInfoPacket read(RegistryFriendlyByteBuf buf) {
        return new RequestRankInfoPacket();
    }

    /**
     * Handle on server: send back the player's current rank data.
     */
    public static void handle(RequestRankInfoPacket msg, IPayloadContext ctx) {
        // enqueueWork moves the lookup onto the server's main thread, where the database is read
        // alongside the rest of game logic.
        ctx.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) ctx.player();
            PlayerRankData data = Ranks.getDatabase().get(player.getUUID());
            // A player with no stored rank data gets no reply at all, not an empty sync.
            if (data != null) {
                PacketDistributor.sendToPlayer(player, SyncPlayerRankPacket.create(data));
            }
        });
    }
}

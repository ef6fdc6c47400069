/*
 * Tells the client to open the rank screen. The record has no fields and its codec writes nothing.
 * Because the screen draws from rank data already on the client, the player-rank sync must be sent
 * before this packet. handle queues the opening on the client main thread.
 */
package com.solvinix.network;

import com.solvinix.client.ClientRankData;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → Client: open the rank screen. Sent after SyncPlayerRankPacket, so the screen opens
 * on current values.
 */
public record OpenRankScreenPacket() implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<OpenRankScreenPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "open_rank_screen"));

    /** Empty payload: nothing is written, and decoding always yields a fresh instance. */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenRankScreenPacket> STREAM_CODEC =
            StreamCodec.of((buf, value) -> {}, buf -> new OpenRankScreenPacket());

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(OpenRankScreenPacket msg, IPayloadContext ctx) {
        // Deferred through enqueueWork so the screen opens on the client main thread rather than
        // the network thread.
        ctx.enqueueWork(ClientRankData::openRankScreen);
    }
}

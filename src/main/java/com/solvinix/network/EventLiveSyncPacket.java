/*
 * Delivers a JSON string and a raw byte block from the server to the client, where
 * EventLiveClient.receive gets both on the game thread.
 */
package com.solvinix.network;

import com.solvinix.client.live.EventLiveClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record EventLiveSyncPacket(String json, byte[] data) implements CustomPacketPayload {

    /**
     * MAX_JSON (1048576 characters) bounds the JSON string on both write and read, while MAX_DATA
     * (600000 bytes) bounds the byte block only when reading; EventLiveActionPacket reuses
     * MAX_DATA.
     */
    public static final int MAX_JSON = 1048576;
    public static final int MAX_DATA = 600000;

    public static final Type<EventLiveSyncPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "event_live_sync"));
    public static final StreamCodec<RegistryFriendlyByteBuf, EventLiveSyncPacket> STREAM_CODEC = StreamCodec.of(
            (buf, v) -> { buf.writeUtf(v.json(), MAX_JSON); buf.writeByteArray(v.data()); },
            buf -> new EventLiveSyncPacket(buf.readUtf(MAX_JSON), buf.readByteArray(MAX_DATA)));

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(EventLiveSyncPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> EventLiveClient.receive(msg.json(), msg.data()));
    }
}

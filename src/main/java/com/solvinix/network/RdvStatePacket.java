/*
 * Sends appointment state from server to client as a short label and a JSON string. On the client
 * thread both are handed to RdvClient.receive. Both strings are length-capped in the codec, on
 * write as well as on read.
 */
package com.solvinix.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * S→C : état du RDV sous forme JSON.
 *
 * <p><b>Sécurité</b> : {@code what} cappé à 16 et {@code json} à {@value #MAX_JSON} AU CODEC, en écriture
 * comme en lecture ; un JSON trop long est remplacé par "{}" à l'envoi.
 */
public record RdvStatePacket(String what, String json) implements CustomPacketPayload {

    /**
     * 256 * 1024 = 262144 characters, the JSON limit used by both the writer and the reader.
     */
    public static final int MAX_JSON = 256 * 1024;
    public static final CustomPacketPayload.Type<RdvStatePacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("ranks", "rdv_state"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RdvStatePacket> STREAM_CODEC = StreamCodec.of(
            (buf, v) -> {
                buf.writeUtf(v.what(), 16);
                // Over-long JSON is replaced rather than truncated, because cutting it would leave
                // invalid JSON. Example: a 300000-character string reaches the client as "{}".
                buf.writeUtf(v.json().length() > MAX_JSON ? "{}" : v.json(), MAX_JSON);
            },
            buf -> new RdvStatePacket(buf.readUtf(16), buf.readUtf(MAX_JSON)));

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(RdvStatePacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> com.solvinix.client.ritual.RdvClient.receive(msg.what(), msg.json()));
    }
}

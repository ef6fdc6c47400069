/*
 * Carries a client's appointment request, a single string, to the server. On the server thread it
 * is passed, together with the sending player, to RdvView.requested.
 */
package com.solvinix.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C→S : un joueur demande un RDV ({@code what}, 16 caractères max), transmis à RdvView.
 */
public record RdvRequestPacket(String what) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<RdvRequestPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("ranks", "rdv_request"));

    /**
     * Both directions cap what at 16 characters, so the codec refuses a longer value in either
     * direction.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RdvRequestPacket> STREAM_CODEC = StreamCodec.of(
            (buf, v) -> buf.writeUtf(v.what(), 16),
            buf -> new RdvRequestPacket(buf.readUtf(16)));

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(RdvRequestPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // Does nothing unless the context player is a server player.
            if (!(ctx.player() instanceof ServerPlayer p)) return;
            com.solvinix.events.ritual.RdvView.requested(p, msg.what());
        });
    }
}

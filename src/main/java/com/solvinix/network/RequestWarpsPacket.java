/*
 * Client request for a fresh warp list: the payload carries no data, and the server answers the
 * sending player with a WarpsListResponsePacket built for them.
 */
package com.solvinix.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Demande du joueur → on lui renvoie la liste des warps à jour. */
public record RequestWarpsPacket() implements CustomPacketPayload {

    public static final Type<RequestWarpsPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "request_warps"));

    /**
     * StreamCodec.unit writes no bytes and decodes every message to this one empty instance.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestWarpsPacket> STREAM_CODEC =
            StreamCodec.unit(new RequestWarpsPacket());

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(RequestWarpsPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // The cast expects a server-side sender, which is a ServerPlayer, and the reply goes
            // only to that player.
            ServerPlayer p = (ServerPlayer) ctx.player();
            PacketDistributor.sendToPlayer(p, WarpsListResponsePacket.buildFor(p));
        });
    }
}

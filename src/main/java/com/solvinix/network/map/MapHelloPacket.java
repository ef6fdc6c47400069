/*
 * An empty client-to-server request whose handler subscribes the sending server player to map
 * layer updates via MapLayerService.
 */
package com.solvinix.network.map;

import com.solvinix.map.MapLayerService;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client→server map packet: "send me the layer". Empty payload; subscribes the sending player to
    map layer updates. */
public record MapHelloPacket() implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<MapHelloPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "map_hello"));

    /**
     * Nothing is written and decoding just builds a new instance, so the payload has zero bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, MapHelloPacket> STREAM_CODEC =
            StreamCodec.of((buf, v) -> {}, buf -> new MapHelloPacket());

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(MapHelloPacket msg, IPayloadContext ctx) {
        // The subscription is deferred to the main game thread rather than run on the network
        // thread.
        ctx.enqueueWork(() -> {
            Player player = ctx.player();
            // A sender that is not a ServerPlayer is ignored without error.
            if (player instanceof ServerPlayer sp) MapLayerService.subscribe(sp);
        });
    }
}

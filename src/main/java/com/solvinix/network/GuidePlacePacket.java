/*
 * Carries a client's choice of a place to be guided to, or a request to stop guiding, to the
 * server. The server hands it to TravelService on the main thread, and a stop request passes a
 * null place id.
 */
package com.solvinix.network;

import com.solvinix.events.TravelService;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client -> serveur : guider vers un lieu, ou arrêter (stop=true).
 * approx = direction approximative.
 */
public record GuidePlacePacket(UUID placeId, boolean stop, boolean approx) implements CustomPacketPayload {

    public static final Type<GuidePlacePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "guide_place"));

    public static final StreamCodec<RegistryFriendlyByteBuf, GuidePlacePacket> STREAM_CODEC = StreamCodec.of(
            (buf, v) -> { buf.writeUUID(v.placeId() == null ? new UUID(0L, 0L) : v.placeId()); buf.writeBoolean(v.stop()); buf.writeBoolean(v.approx()); },
            buf -> new GuidePlacePacket(buf.readUUID(), buf.readBoolean(), buf.readBoolean()));

    /**
     * Shortcut for callers that do not set approx, which then defaults to false.
     */
    public GuidePlacePacket(UUID placeId, boolean stop) { this(placeId, stop, false); }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(GuidePlacePacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer p = (ServerPlayer) ctx.player();
            // When stop is set, the sent id is ignored and null is passed instead.
            TravelService.guide(p, msg.stop() ? null : msg.placeId(), msg.approx());
        });
    }
}

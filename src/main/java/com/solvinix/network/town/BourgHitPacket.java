/*
 * Reports a client's hit on a bourg figure to the server as an int, a byte and two doubles. handle
 * forwards these on the server thread to TownRequests.hit, but only when the sending player is a
 * ServerPlayer.
 */
package com.solvinix.network.town;

import com.solvinix.town.TownRequests;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → Server : un coup porté à la figurine {@code figId} du bourg. Les coordonnées d'impact
 * {@code fx/fz} sont optionnelles (NaN si absentes). Chemin : {@link TownRequests}.
 */
public record BourgHitPacket(int bourgId, byte figId, double fx, double fz) implements CustomPacketPayload {

    public static final Type<BourgHitPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "bourg_hit"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BourgHitPacket> STREAM_CODEC = StreamCodec.of(
            (buf, v) -> {
                buf.writeInt(v.bourgId());
                buf.writeByte(v.figId());
                buf.writeDouble(v.fx());
                // Both doubles are always written, so an absent impact point still costs 16 bytes
                // and reaches the server as NaN.
                buf.writeDouble(v.fz());
            },
            buf -> new BourgHitPacket(buf.readInt(), buf.readByte(), buf.readDouble(), buf.readDouble())
    );

    /**
     * Shortcut for a hit with no impact point; code that tests for absence must use Double.isNaN,
     * since NaN never equals itself.
     */
    public BourgHitPacket(int bourgId, byte figId) {
        this(bourgId, figId, Double.NaN, Double.NaN);
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(BourgHitPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player sender = ctx.player();
            if (sender instanceof ServerPlayer p) TownRequests.hit(p, msg.bourgId(), msg.figId(), msg.fx(), msg.fz());
        });
    }
}

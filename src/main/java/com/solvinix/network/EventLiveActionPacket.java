/*
 * Sends a named action with a text argument and a byte payload from a client to the server, where
 * the handler passes all three to EventLiveCommand.action on the game thread. The decode limit for
 * the payload is EventLiveSyncPacket.MAX_DATA, so both packets share one data size cap.
 */
package com.solvinix.network;

import com.solvinix.events.live.EventLiveCommand;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record EventLiveActionPacket(String action, String args, byte[] data) implements CustomPacketPayload {

    public static final Type<EventLiveActionPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "event_live_action"));
    public static final StreamCodec<RegistryFriendlyByteBuf, EventLiveActionPacket> STREAM_CODEC = StreamCodec.of(
            (buf, v) -> { buf.writeUtf(v.action(), 64); buf.writeUtf(v.args(), Short.MAX_VALUE); buf.writeByteArray(v.data()); },
            buf -> new EventLiveActionPacket(buf.readUtf(64), buf.readUtf(Short.MAX_VALUE), buf.readByteArray(EventLiveSyncPacket.MAX_DATA)));

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(EventLiveActionPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // ctx.player() is the sender; the ServerPlayer check means nothing runs unless this is
            // handled on the server side.
            Player player = ctx.player();
            if (player instanceof ServerPlayer p) EventLiveCommand.action(p, msg.action(), msg.args(), msg.data());
        });
    }
}

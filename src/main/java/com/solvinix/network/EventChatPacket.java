/*
 * Carries a level number and a chat component from the server to the client, where the handler
 * passes the whole packet to Popups.onChat on the game thread. The codec writes the level as one
 * byte, then the component.
 */
package com.solvinix.network;

import com.solvinix.client.hud.Popups;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record EventChatPacket(int level, Component line) implements CustomPacketPayload {
    public static final int FULL = 0;
    public static final int SUMMARY = 1;

    public static final Type<EventChatPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "event_chat"));
    /**
     * The level is squeezed into one signed byte, so only -128..127 survive the trip; for example
     * 200 is read back as -56. A null line is sent as an empty component, so a decoded packet
     * never holds null.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, EventChatPacket> STREAM_CODEC = StreamCodec.of(
            (buf, v) -> { buf.writeByte(v.level()); ComponentSerialization.STREAM_CODEC.encode(buf, v.line() == null ? Component.empty() : v.line()); },
            buf -> new EventChatPacket(buf.readByte(), ComponentSerialization.STREAM_CODEC.decode(buf)));

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(EventChatPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> Popups.onChat(msg));
    }
}

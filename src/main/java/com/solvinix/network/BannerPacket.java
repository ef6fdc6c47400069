/*
 * Sends a HUD banner from server to client: the codec writes a glyph, a title and a sub line, a
 * colour, a tick count, two pip counts and a key, and the handler passes the decoded record to
 * Popups.onBanner on the client thread. Writing clips the two strings and clamps the numbers, so a
 * partly filled record still encodes. Decoding reads the fields in the same order and does no
 * clamping of its own.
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

/**
 * Server → client: shows a HUD banner with a glyph, a text and sub line, a colour,
 * a display duration in ticks and an optional pip row.
 */
public record BannerPacket(String glyph, Component text, Component sub, int color, int ticks,
                           int pips, int pipsLeft, String key) implements CustomPacketPayload {

    private static final int MAX_GLYPH = 8;
    private static final int MAX_KEY = 64;

    public static final Type<BannerPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("ranks", "banner"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BannerPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, v) -> {
                        // writeUtf rejects strings longer than its cap, so clip first cuts the
                        // glyph to 8 characters; a null glyph goes out as an empty string.
                        buf.writeUtf(clip(v.glyph(), MAX_GLYPH), MAX_GLYPH);
                        // A null text or sub line is sent as an empty component, because the
                        // component codec needs a value.
                        ComponentSerialization.STREAM_CODEC.encode(buf,
                                v.text() == null ? Component.empty() : v.text());
                        ComponentSerialization.STREAM_CODEC.encode(buf,
                                v.sub() == null ? Component.empty() : v.sub());
                        buf.writeInt(v.color());
                        // Negative durations are sent as 0 ticks.
                        buf.writeVarInt(Math.max(0, v.ticks()));
                        // Both pip counts are clamped to 0..30 so they fit in the single signed
                        // byte that readByte decodes; for example 45 becomes 30 and -3 becomes 0.
                        buf.writeByte(Math.max(0, Math.min(30, v.pips())));
                        buf.writeByte(Math.max(0, Math.min(30, v.pipsLeft())));
                        buf.writeUtf(clip(v.key(), MAX_KEY), MAX_KEY);
                    },
                    buf -> new BannerPacket(
                            buf.readUtf(MAX_GLYPH),
                            ComponentSerialization.STREAM_CODEC.decode(buf),
                            ComponentSerialization.STREAM_CODEC.decode(buf),
                            buf.readInt(),
                            buf.readVarInt(),
                            buf.readByte(),
                            buf.readByte(),
                            buf.readUtf(MAX_KEY)));

    /**
     * Returns "" for null and keeps the first max characters otherwise; for example a 10-character
     * glyph becomes its first 8.
     */
    private static String clip(String s, int max) {
        if (s == null) return "";
        return s.length() > max ? s.substring(0, max) : s;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(BannerPacket msg, IPayloadContext ctx) {
        // enqueueWork hands the banner to the client's main thread instead of touching HUD state
        // from the network thread.
        ctx.enqueueWork(() -> Popups.onBanner(msg));
    }
}

/*
 * Pushes tab-list header data from server to client: title, badge, a TPS display flag and value,
 * and a max count. On the client, handle passes the data to TablistClient on the main thread.
 */
package com.solvinix.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → Client injected tablist info (title, badge, TPS).
 */
public record TablistInfoPacket(String title, String badge, boolean showTps, float tps, int max)
        implements CustomPacketPayload {

    public static final Type<TablistInfoPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "tablist_info"));

    /**
     * Encoding is inline. Title and badge are limited to 64 characters on both write and read, and
     * a longer string fails to encode. The max count is clamped to zero before it is written as a
     * VarInt, so a negative value arrives as 0.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TablistInfoPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, v) -> {
                        buf.writeUtf(v.title(), 64);
                        buf.writeUtf(v.badge(), 64);
                        buf.writeBoolean(v.showTps());
                        buf.writeFloat(v.tps());
                        buf.writeVarInt(Math.max(0, v.max()));
                    },
                    buf -> new TablistInfoPacket(
                            buf.readUtf(64), buf.readUtf(64), buf.readBoolean(), buf.readFloat(), buf.readVarInt()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(TablistInfoPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() ->
                com.solvinix.client.tab.TablistClient.setInfo(msg.title(), msg.badge(), msg.showTps(), msg.tps(), msg.max()));
    }
}

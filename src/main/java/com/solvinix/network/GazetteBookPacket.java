/*
 * Carries book pages as chat components from server to client. The codec writes a VarInt page
 * count and then each page through the vanilla component codec, and the reader follows the same
 * order. On the client, handle passes the decoded list to RitualClient.openGazette.
 */
package com.solvinix.network;

import com.solvinix.client.ritual.RitualClient;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

// Pages are capped at MAX_PAGES on both write and read.
public record GazetteBookPacket(List<Component> pages) implements CustomPacketPayload {
    /**
     * A 45-page list is sent as 30 pages, and the extra 15 are dropped without error.
     */
    public static final int MAX_PAGES = 30;

    public static final Type<GazetteBookPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "gazette_book"));

    public static final StreamCodec<RegistryFriendlyByteBuf, GazetteBookPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, val) -> {
                        int count = Math.min(MAX_PAGES, val.pages().size());
                        buf.writeVarInt(count);
                        for (int i = 0; i < count; i++) {
                            ComponentSerialization.STREAM_CODEC.encode(buf, val.pages().get(i));
                        }
                    },
                    buf -> {
                        // The count read from the buffer is capped as well, so at most 30
                        // components are decoded whatever number the VarInt holds.
                        int count = Math.min(MAX_PAGES, buf.readVarInt());
                        // Presizing with the capped count keeps the initial allocation at 30 slots
                        // or fewer.
                        List<Component> pages = new ArrayList<>(count);
                        for (int i = 0; i < count; i++) {
                            pages.add(ComponentSerialization.STREAM_CODEC.decode(buf));
                        }
                        return new GazetteBookPacket(pages);
                    });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(GazetteBookPacket msg, IPayloadContext ctx) {
        // Opening goes through enqueueWork, so the screen is touched on the client main thread
        // rather than the network thread.
        ctx.enqueueWork(() -> RitualClient.openGazette(msg.pages()));
    }
}

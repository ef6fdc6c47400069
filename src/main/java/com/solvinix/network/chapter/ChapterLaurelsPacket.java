/*
 * Carries a capped list of per-player board ranks from server to client and, on arrival, hands
 * that list to ChapterClient.setLaurels on the main thread. The codec writes a count byte, then a
 * UUID, a board byte and a rank byte for each entry, and the reader consumes them in the same
 * order.
 */
package com.solvinix.network.chapter;

import com.solvinix.client.chapter.ChapterClient;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → client: the ranks players hold on the boards, at most {@link #MAX} entries.
 */
public record ChapterLaurelsPacket(List<Laurel> laurels) implements CustomPacketPayload {

    /** One player's rank: which board, and how high. */
    public record Laurel(UUID player, int board, int rank) {}

    /**
     * Both the writer and the reader clamp the entry count to this value, which also keeps the
     * count within the single byte it is written as.
     */
    public static final int MAX = 16;

    public static final CustomPacketPayload.Type<ChapterLaurelsPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "chapter_laurels"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ChapterLaurelsPacket> STREAM_CODEC = StreamCodec.of(
            (buf, v) -> {
                // Extra entries are dropped rather than split across packets: a list of 20 sends
                // only the first 16.
                int n = Math.min(MAX, v.laurels().size());
                buf.writeByte(n);
                for (int i = 0; i < n; i++) {
                    Laurel l = v.laurels().get(i);
                    buf.writeUUID(l.player());
                    buf.writeByte(l.board());
                    buf.writeByte(l.rank());
                }
            },
            buf -> {
                // If the count byte is negative, the loop never runs and Math.max keeps the list
                // capacity legal, so the result is an empty list.
                int n = Math.min(MAX, buf.readByte());
                List<Laurel> out = new ArrayList<>(Math.max(0, n));
                for (int i = 0; i < n; i++) out.add(new Laurel(buf.readUUID(), buf.readByte(), buf.readByte()));
                return new ChapterLaurelsPacket(out);
            });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ChapterLaurelsPacket msg, IPayloadContext ctx) {
        // enqueueWork defers the update to the main thread, so client state is not touched from
        // the network thread.
        ctx.enqueueWork(() -> ChapterClient.setLaurels(msg.laurels));
    }
}

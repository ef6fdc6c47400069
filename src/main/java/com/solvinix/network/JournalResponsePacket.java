/*
 * Sends one page of a player's journal from server to client: a header with the target, kind, page
 * number, total, page size and search query, then the page's lines, each of which may carry a
 * death record. write and read share one fixed field order, and handle passes the decoded page to
 * the client data on the main thread.
 */
package com.solvinix.network;

import com.solvinix.client.ClientRankData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server→client page of a player's journal.
 */
public record JournalResponsePacket(
        UUID target,
        int kind,
        int page,
        int total,
        int pageSize,
        String query,
        List<Line> lines
) implements CustomPacketPayload {

    /** A death entry: cause, position, item count, XP level and status. */
    public record Death(String cause, String dim, int x, int y, int z,
                        int items, int xpLevel, String status, boolean hasPos) {
        /**
         * Field order here is mirrored by read below; the item count and XP level use varints,
         * which take a single byte for values from 0 to 127.
         */
        void write(RegistryFriendlyByteBuf buf) {
            buf.writeUtf(cause);
            buf.writeUtf(dim);
            buf.writeInt(x);
            buf.writeInt(y);
            buf.writeInt(z);
            buf.writeVarInt(items);
            buf.writeVarInt(xpLevel);
            buf.writeUtf(status);
            buf.writeBoolean(hasPos);
        }

        /**
         * Constructor arguments evaluate left to right, so the reads follow the order write used.
         */
        static Death read(RegistryFriendlyByteBuf buf) {
            return new Death(buf.readUtf(), buf.readUtf(), buf.readInt(), buf.readInt(), buf.readInt(),
                    buf.readVarInt(), buf.readVarInt(), buf.readUtf(), buf.readBoolean());
        }
    }

    /**
     * One journal entry; death is null for entries that are not deaths.
     */
    public record Line(long at, String text, String other, boolean outgoing, Death death) {
        /**
         * Builds an entry without a death record.
         */
        public Line(long at, String text, String other, boolean outgoing) {
            this(at, text, other, outgoing, null);
        }
    }

    public static final Type<JournalResponsePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "journal_response"));
    public static final StreamCodec<RegistryFriendlyByteBuf, JournalResponsePacket> STREAM_CODEC =
            StreamCodec.of((buf, val) -> val.write(buf), buf -> read(buf));

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public void write(RegistryFriendlyByteBuf buf) {
        buf.writeUUID(target);
        buf.writeInt(kind);
        buf.writeInt(page);
        buf.writeInt(total);
        buf.writeInt(pageSize);
        buf.writeUtf(query);
        buf.writeInt(lines.size());
        for (Line l : lines) {
            buf.writeLong(l.at());
            buf.writeUtf(l.text());
            buf.writeUtf(l.other());
            buf.writeBoolean(l.outgoing());
            // A presence flag precedes the optional death record so read knows whether Death
            // fields follow; a line without one adds only this byte.
            buf.writeBoolean(l.death() != null);
            if (l.death() != null) l.death().write(buf);
        }
    }

    /**
     * Mirrors write field by field; n comes from the wire and sizes the line list.
     */
    public static JournalResponsePacket read(RegistryFriendlyByteBuf buf) {
        UUID target = buf.readUUID();
        int kind = buf.readInt();
        int page = buf.readInt();
        int total = buf.readInt();
        int pageSize = buf.readInt();
        String query = buf.readUtf();

        int n = buf.readInt();
        List<Line> lines = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            long at = buf.readLong();
            String text = buf.readUtf();
            String other = buf.readUtf();
            boolean outgoing = buf.readBoolean();
            // The flag written before each death decides whether Death.read consumes the next
            // fields or the line gets null.
            Death death = buf.readBoolean() ? Death.read(buf) : null;
            lines.add(new Line(at, text, other, outgoing, death));
        }
        return new JournalResponsePacket(target, kind, page, total, pageSize, query, lines);
    }

    /**
     * enqueueWork hands the page to the client data on the main thread rather than the network
     * thread.
     */
    public static void handle(JournalResponsePacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> ClientRankData.onJournalPage(msg));
    }
}

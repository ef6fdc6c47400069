/*
 * Sends a town's register from server to client as one record. The codec writes every field in a
 * fixed order and reads them back in exactly that order, so write and read must change together.
 * Each list goes on the wire as a count byte followed by its rows. Write drops rows beyond the
 * MAX_* limits and clips strings to their length limits, while read rejects any count over the
 * same limits with an IllegalArgumentException. handle queues the decoded packet for
 * TownNet.onRegister on the main thread.
 */
package com.solvinix.network.town;

import com.solvinix.client.town.TownNet;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server -> client: the contents of a town's register. Strings and lists are
 * clipped to fixed limits on write and checked against them on read.
 */
public record BourgRegisterPacket(
        int bourgId, byte role, boolean near, boolean inaugNow, String tier,
        short settled, short capacity, short cap, String rhythm, String waiting, byte waitingTrade,
        List<Member> echevins, List<House> houses, List<Line> requests,
        List<Entry> journal, List<Entry> upcoming, List<Inaug> inaugs,
        short unread, short helped, String title,
        BlockPos origin, byte radius, short donations,
        TownGrowInfo grow)
        implements CustomPacketPayload {

    public static final byte VISITOR = 0, ECHEVIN = 1, OWNER = 2, STAFF = 3;
    public static final byte H_NONE = 0, H_INSPECTION = 1, H_VALID = 2;
    public static final byte L_FOUNDING = 0, L_WORKPLACE = 1, L_HOUSE = 2, L_SPECIAL = 3;
    public static final byte NO_VERIFY = -2;
    /**
     * These limits cap rows on write and validate counts on read, and every count is written with
     * writeByte, so each limit must stay at or below 255 to survive readUnsignedByte.
     */
    public static final int MAX_ECHEVINS = 2;
    public static final int MAX_HOUSES = 32, MAX_LINES = 24, MAX_JOURNAL = 14;
    public static final int MAX_UPCOMING = 4, MAX_INAUGS = 4;
    /**
     * String length limits passed both to clip and to writeUtf/readUtf, so the sender and the
     * receiver enforce the same bound.
     */
    public static final int NAME_MAX = 32, TEXT_MAX = 96, SHORT_MAX = 40, GLYPH_MAX = 4;

    public record Member(UUID id, String name) {}
    public record House(int minX, int minZ, int maxX, int maxZ, byte beds, byte state, BlockPos door) {}
    public record Line(byte kind, String text, String sub, byte verify) {}
    public record Entry(String glyph, String text, long at) {}
    public record Inaug(long key, String label, long at) {}

    public static final CustomPacketPayload.Type<BourgRegisterPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "bourg_register"));

    /**
     * Strings are clipped before writeUtf because writeUtf with a max length rejects a longer
     * string instead of shortening it.
     */
    private static String clip(String s, int max) {
        return TownFigure.clip(s, max);
    }

    /**
     * StreamCodec.of takes the encoder as (buf, value) and then the decoder, so the lambda only
     * adapts write to that shape.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BourgRegisterPacket> STREAM_CODEC =
            StreamCodec.of((buf, v) -> BourgRegisterPacket.write(buf, v), BourgRegisterPacket::read);

    /**
     * Field order here is the wire format, and read must consume it in the same sequence.
     */
    private static void write(RegistryFriendlyByteBuf buf, BourgRegisterPacket v) {
        buf.writeInt(v.bourgId());
        buf.writeByte(v.role());
        buf.writeBoolean(v.near());
        buf.writeBoolean(v.inaugNow());
        buf.writeUtf(clip(v.tier(), SHORT_MAX), SHORT_MAX);
        buf.writeShort(v.settled());
        buf.writeShort(v.capacity());
        buf.writeShort(v.cap());
        buf.writeUtf(clip(v.rhythm(), SHORT_MAX), SHORT_MAX);
        buf.writeUtf(clip(v.waiting(), TEXT_MAX), TEXT_MAX);
        buf.writeByte(v.waitingTrade());
        // A null list is sent as empty, and extra rows are dropped: with 3 echevins, n is min(2,
        // 3) = 2, so only the first two are written.
        List<Member> ms = v.echevins() == null ? List.of() : v.echevins();
        int n = Math.min(MAX_ECHEVINS, ms.size());
        buf.writeByte(n);
        for (int i = 0; i < n; i++) {
            buf.writeUUID(ms.get(i).id());
            buf.writeUtf(clip(ms.get(i).name(), NAME_MAX), NAME_MAX);
        }
        List<House> hs = v.houses() == null ? List.of() : v.houses();
        n = Math.min(MAX_HOUSES, hs.size());
        buf.writeByte(n);
        for (int i = 0; i < n; i++) {
            House h = hs.get(i);
            buf.writeInt(h.minX());
            buf.writeInt(h.minZ());
            buf.writeInt(h.maxX());
            buf.writeInt(h.maxZ());
            buf.writeByte(h.beds());
            buf.writeByte(h.state());
            // A null door is sent as BlockPos.ZERO, so the client cannot tell a missing door from
            // one at the origin.
            buf.writeBlockPos(h.door() == null ? BlockPos.ZERO : h.door());
        }
        List<Line> ls = v.requests() == null ? List.of() : v.requests();
        n = Math.min(MAX_LINES, ls.size());
        buf.writeByte(n);
        for (int i = 0; i < n; i++) {
            buf.writeByte(ls.get(i).kind());
            buf.writeUtf(clip(ls.get(i).text(), TEXT_MAX), TEXT_MAX);
            buf.writeUtf(clip(ls.get(i).sub(), TEXT_MAX), TEXT_MAX);
            buf.writeByte(ls.get(i).verify());
        }
        // Journal and upcoming share the Entry row layout and differ only in their limits, and
        // readEntries must read them in this same order.
        writeEntries(buf, v.journal(), MAX_JOURNAL);
        writeEntries(buf, v.upcoming(), MAX_UPCOMING);
        List<Inaug> is = v.inaugs() == null ? List.of() : v.inaugs();
        n = Math.min(MAX_INAUGS, is.size());
        buf.writeByte(n);
        for (int i = 0; i < n; i++) {
            buf.writeLong(is.get(i).key());
            buf.writeUtf(clip(is.get(i).label(), SHORT_MAX), SHORT_MAX);
            buf.writeLong(is.get(i).at());
        }
        buf.writeShort(v.unread());
        buf.writeShort(v.helped());
        buf.writeUtf(clip(v.title(), SHORT_MAX), SHORT_MAX);
        // A null origin is sent as BlockPos.ZERO, the same way as a missing door.
        buf.writeBlockPos(v.origin() == null ? BlockPos.ZERO : v.origin());
        buf.writeByte(v.radius());
        buf.writeShort(v.donations());
        // The grow data is last on the wire and is read last by TownGrowInfo.read.
        TownGrowInfo.write(buf, v.grow());
    }

    /**
     * Writes a count byte of min(max, size), then each entry's glyph, text and time. A null list
     * writes a count of 0.
     */
    private static void writeEntries(RegistryFriendlyByteBuf buf, List<Entry> list, int max) {
        List<Entry> es = list == null ? List.of() : list;
        int n = Math.min(max, es.size());
        buf.writeByte(n);
        for (int i = 0; i < n; i++) {
            Entry e = es.get(i);
            buf.writeUtf(clip(e.glyph(), GLYPH_MAX), GLYPH_MAX);
            buf.writeUtf(clip(e.text(), TEXT_MAX), TEXT_MAX);
            buf.writeLong(e.at());
        }
    }

    private static List<Entry> readEntries(RegistryFriendlyByteBuf buf, int max) {
        // readUnsignedByte keeps counts from 128 to 255 positive so the limit check sees them. For
        // example, a journal count of 15 fails against MAX_JOURNAL 14.
        int n = buf.readUnsignedByte();
        if (n > max) throw new IllegalArgumentException("Too many register entries: " + n);
        List<Entry> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++)
            out.add(new Entry(buf.readUtf(GLYPH_MAX), buf.readUtf(TEXT_MAX), buf.readLong()));
        // The list is returned unmodifiable, like the other lists built in read.
        return List.copyOf(out);
    }

    /**
     * Reads a row count and throws when it exceeds max, so no ArrayList is sized from an oversized
     * count.
     */
    private static int count(RegistryFriendlyByteBuf buf, int max) {
        int n = buf.readUnsignedByte();
        if (n > max) throw new IllegalArgumentException("Too many register rows: " + n);
        return n;
    }

    private static BourgRegisterPacket read(RegistryFriendlyByteBuf buf) {
        int id = buf.readInt();
        byte role = buf.readByte();
        boolean near = buf.readBoolean();
        boolean inaugNow = buf.readBoolean();
        String tier = buf.readUtf(SHORT_MAX);
        short settled = buf.readShort();
        short capacity = buf.readShort();
        short cap = buf.readShort();
        String rhythm = buf.readUtf(SHORT_MAX);
        String waiting = buf.readUtf(TEXT_MAX);
        byte trade = buf.readByte();
        int n = count(buf, MAX_ECHEVINS);
        List<Member> ms = new ArrayList<>(n);
        for (int i = 0; i < n; i++) ms.add(new Member(buf.readUUID(), buf.readUtf(NAME_MAX)));
        n = count(buf, MAX_HOUSES);
        List<House> hs = new ArrayList<>(n);
        // House fields are read as four ints, beds, state and door, the order write emits them.
        for (int i = 0; i < n; i++)
            hs.add(new House(buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt(),
                    buf.readByte(), buf.readByte(), buf.readBlockPos()));
        n = count(buf, MAX_LINES);
        List<Line> ls = new ArrayList<>(n);
        for (int i = 0; i < n; i++)
            ls.add(new Line(buf.readByte(), buf.readUtf(TEXT_MAX), buf.readUtf(TEXT_MAX), buf.readByte()));
        List<Entry> journal = readEntries(buf, MAX_JOURNAL);
        List<Entry> upcoming = readEntries(buf, MAX_UPCOMING);
        n = count(buf, MAX_INAUGS);
        List<Inaug> is = new ArrayList<>(n);
        for (int i = 0; i < n; i++)
            is.add(new Inaug(buf.readLong(), buf.readUtf(SHORT_MAX), buf.readLong()));
        short unread = buf.readShort();
        short helped = buf.readShort();
        String title = buf.readUtf(SHORT_MAX);
        BlockPos origin = buf.readBlockPos();
        byte radius = buf.readByte();
        short dons = buf.readShort();
        TownGrowInfo grow = TownGrowInfo.read(buf);
        return new BourgRegisterPacket(id, role, near, inaugNow, tier, settled, capacity, cap,
                rhythm, waiting, trade, List.copyOf(ms), List.copyOf(hs), List.copyOf(ls),
                journal, upcoming, List.copyOf(is), unread, helped, title, origin, radius, dons,
                grow);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * enqueueWork moves the TownNet call from the network thread onto the main thread.
     */
    public static void handle(BourgRegisterPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> TownNet.onRegister(msg));
    }
}

/*
 * Encodes and decodes one animation post for the three server-to-client packets. write sends the
 * fixed settings as bytes, then capped lists of work stations, trees and spots, with one way byte
 * per spot. read takes them back in the same order, clamping each setting and rejecting any list
 * count above its MAX_ limit. writeList and readList frame a run of entries with a var-int count,
 * and trim keeps strings within the writeUtf bounds used here and by the other packets.
 */
package com.solvinix.network.town.anim;

import com.solvinix.network.town.TownFigure;
import com.solvinix.town.sim.AnimSheet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;

/**
 * The wire shape of one animation post: its packed position key, the
 * settings (type, trade, count, radius, schedule, rhythm, variant,
 * flags, up/down and label; codes from
 * {@link com.solvinix.town.sim.AnimSheet}), timestamps and version, and
 * the work stations, trees and spots with their spot ways.
 *
 * <p>Every value read off the wire is clamped back into its range on
 * the read side; oversized counts are rejected.
 */
public record AnimPostEntry(long key, int type, int trade, int count,
                            int radius, int schedule, int rhythm, int variant,
                            int flags, int up, int down, String label,
                            long createdAt, int version,
                            long detectedAt,
                            List<Work> works, long[] trees,
                            long[] spots, byte[] spotWays) {

    /** One work station: kind code, packed position and yaw. */
    public record Work(int kind, long pos, int yaw) {
        /**
         * Coordinates are unpacked from the packed long with BlockPos's static helpers, so no
         * BlockPos object is built.
         */
        public int x() { return BlockPos.getX(pos); }
        public int y() { return BlockPos.getY(pos); }
        public int z() { return BlockPos.getZ(pos); }
    }

    /** Wire limits for the variable-length parts. */
    public static final int MAX_WORKS = 24;
    public static final int MAX_TREES = 8;
    public static final int MAX_SPOTS = 32;
    public static final int LABEL_MAX = 24;

    /**
     * Null parts become empty values so the codec never meets null; works is copied into an
     * unmodifiable list, while the arrays are stored as passed.
     */
    public AnimPostEntry {
        label = label == null ? "" : label;
        works = works == null ? List.of() : List.copyOf(works);
        trees = trees == null ? new long[0] : trees;
        spots = spots == null ? new long[0] : spots;
        spotWays = spotWays == null ? new byte[0] : spotWays;
    }

    public int x() { return BlockPos.getX(key); }
    public int y() { return BlockPos.getY(key); }
    public int z() { return BlockPos.getZ(key); }

    /** Animation disabled (flag bit 0x80). */
    public boolean disabled() { return (flags & 0x80) != 0; }

    /**
     * Values below lo give lo and the rest are capped at hi: clamp(0, 1, 24) is 1 and clamp(30, 1,
     * 24) is 24.
     */
    static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : Math.min(v, hi);
    }

    // ---- codec -----------------------------------------------------

    public static void write(FriendlyByteBuf buf, AnimPostEntry e) {
        buf.writeLong(e.key());
        buf.writeByte(e.type());
        buf.writeByte(e.trade());
        buf.writeByte(e.count());
        buf.writeByte(e.radius());
        buf.writeByte(e.schedule());
        buf.writeByte(e.rhythm());
        buf.writeShort(e.variant());
        buf.writeByte(e.flags());
        buf.writeByte(e.up());
        buf.writeByte(e.down());
        // The label is cut to LABEL_MAX characters first so the length bound given to writeUtf is
        // met.
        buf.writeUtf(trim(e.label(), LABEL_MAX), LABEL_MAX);
        // Negative times and versions go out as 0; read does not clamp these three values, so it
        // gets back exactly what was sent here.
        buf.writeVarLong(Math.max(0L, e.createdAt()));
        buf.writeVarInt(Math.max(0, e.version()));
        buf.writeVarLong(Math.max(0L, e.detectedAt()));
        // Works beyond MAX_WORKS are dropped, so the count written always passes the check in
        // read.
        int nw = Math.min(e.works().size(), MAX_WORKS);
        buf.writeByte(nw);
        for (int i = 0; i < nw; i++) {
            Work w = e.works().get(i);
            buf.writeByte(w.kind());
            buf.writeLong(w.pos());
            buf.writeShort(w.yaw());
        }
        writeLongs(buf, e.trees(), MAX_TREES);
        writeLongs(buf, e.spots(), MAX_SPOTS);
        // One way byte is written per written spot, padded with -1 when spotWays is shorter: three
        // spots with two ways send w0, w1, -1. read reads exactly as many way bytes as spots, so
        // this count must follow the spot count.
        int ns = Math.min(e.spots().length, MAX_SPOTS);
        for (int i = 0; i < ns; i++) {
            buf.writeByte(i < e.spotWays().length ? e.spotWays()[i] : -1);
        }
    }

    public static AnimPostEntry read(FriendlyByteBuf buf) {
        long key = buf.readLong();
        // Type is clamped first because the count and radius limits below are looked up for it.
        int type = clamp(buf.readUnsignedByte(), 0, 2);
        // Unknown trade codes fall back to the default trade.
        int trade = TownFigure.metierOrDefault(buf.readUnsignedByte()) & 0xFF;
        int count = clamp(buf.readUnsignedByte(), 1,
            AnimSheet.countMax((byte) type));
        int radius = clamp(buf.readUnsignedByte(), 3,
            AnimSheet.radiusMax((byte) type));
        int schedule = clamp(buf.readUnsignedByte(), 0, 2);
        int rhythm = clamp(buf.readUnsignedByte(), 0, 2);
        int variant = clamp(buf.readShort(), 0, 999);
        // Flags are kept as sent; in this file only bit 0x80 is tested, by disabled().
        int flags = buf.readUnsignedByte();
        int up = clamp(buf.readUnsignedByte(), 1, 24);
        int down = clamp(buf.readUnsignedByte(), 1, 16);
        String label = buf.readUtf(LABEL_MAX);
        long createdAt = buf.readVarLong();
        int version = buf.readVarInt();
        long detectedAt = buf.readVarLong();
        // A count above MAX_WORKS throws, which fails decoding of the packet that holds this
        // entry.
        int nw = buf.readUnsignedByte();
        if (nw > MAX_WORKS) {
            throw new IllegalArgumentException(
                "Too many animation work stations: " + nw);
        }
        List<Work> works = new ArrayList<>(nw);
        for (int i = 0; i < nw; i++) {
            int kind = buf.readUnsignedByte();
            long pos = buf.readLong();
            int yaw = clamp(buf.readShort(), -360, 360);
            works.add(new Work(kind, pos, yaw));
        }
        long[] trees = readLongs(buf, MAX_TREES, "trees");
        long[] spots = readLongs(buf, MAX_SPOTS, "spots");
        // The way array is sized from the spots just read, and each byte passes through
        // AnimSheet.spotCode.
        byte[] ways = new byte[spots.length];
        for (int i = 0; i < ways.length; i++) {
            ways[i] = (byte) AnimSheet.spotCode(buf.readByte());
        }
        return new AnimPostEntry(key, type, trade, count, radius,
            schedule, rhythm, variant, flags, up, down, label,
            createdAt, version, detectedAt, works, trees, spots, ways);
    }

    /** Writes at most {@code max} entries, preceded by their count. */
    public static void writeList(FriendlyByteBuf buf,
                                 List<AnimPostEntry> list, int max) {
        // A null list is sent as count 0, and longer lists are cut to max.
        int n = list == null ? 0 : Math.min(list.size(), max);
        buf.writeVarInt(n);
        for (int i = 0; i < n; i++) {
            write(buf, list.get(i));
        }
    }

    public static List<AnimPostEntry> readList(FriendlyByteBuf buf, int max) {
        // Negative or above-max counts throw before any entry is read; the result is an
        // unmodifiable copy.
        int n = buf.readVarInt();
        if (n < 0 || n > max) {
            throw new IllegalArgumentException("Too many animation posts: " + n);
        }
        List<AnimPostEntry> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            out.add(read(buf));
        }
        return List.copyOf(out);
    }

    private static void writeLongs(FriendlyByteBuf buf, long[] v, int max) {
        int n = v == null ? 0 : Math.min(v.length, max);
        buf.writeByte(n);
        for (int i = 0; i < n; i++) buf.writeLong(v[i]);
    }

    /**
     * Mirrors writeLongs: it reads an unsigned byte count and rejects anything above max, naming
     * the list in the message.
     */
    private static long[] readLongs(FriendlyByteBuf buf, int max, String what) {
        int n = buf.readUnsignedByte();
        if (n > max) {
            throw new IllegalArgumentException(
                "Too many animation " + what + ": " + n);
        }
        long[] out = new long[n];
        for (int i = 0; i < n; i++) out[i] = buf.readLong();
        return out;
    }

    /**
     * Cuts by char count, so trim("abcdef", 4) gives "abcd"; null becomes empty.
     */
    static String trim(String s, int max) {
        if (s == null) return "";
        return s.length() <= max ? s : s.substring(0, max);
    }
}

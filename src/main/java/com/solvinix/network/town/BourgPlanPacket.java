/*
 * Carries a town plan for one bourg to the client: a word-packed walkability bitmap around an
 * origin and radius, a kind tag, a Places block with structures, totals, capacities and streets,
 * and optional terrain heights. The codec writes the fields in a fixed order: id, origin, radius,
 * walkable words, kind, places, then heights, and decode reads them back in that same order.
 * Encode treats null arrays as empty and truncates them to the wire ceilings. Decode rejects
 * counts above those ceilings with IllegalArgumentException and turns unknown kind bytes into
 * KIND_PLAN. handle defers the decoded plan to TownNet.onPlan through the context's work queue.
 */
package com.solvinix.network.town;

import com.solvinix.client.town.TownNet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * stand16 may be null or empty, and hasHeights reports which. After decode it holds absolute
 * heights on the same scale as origin Y times 16, rebuilt from zigzag deltas.
 */
public record BourgPlanPacket(int bourgId, BlockPos origin, byte radius, long[] walkableBits, byte kind,
                              Places places, int[] stand16) implements CustomPacketPayload {

    public static final byte KIND_PLAN = 0;
    public static final byte KIND_CORRIDOR = 1;
    public static final byte KIND_MAP = 2;

    /** Wire ceiling for occupancy words. */
    public static final int MAX_LONGS = 272;

    /** Wire ceiling for height cells. */
    public static final int MAX_CELLS = 16641;

    /**
     * One shared empty array for packets without heights, so the defaults and a zero-count decode
     * allocate nothing.
     */
    private static final int[] NO_HEIGHTS = new int[0];

    /** Plan without places or heights. */
    public BourgPlanPacket(int bourgId, BlockPos origin, byte radius, long[] walkableBits, byte kind) {
        // Delegates with Places.EMPTY and NO_HEIGHTS, so encode writes zero counts for both
        // blocks.
        this(bourgId, origin, radius, walkableBits, kind, Places.EMPTY, NO_HEIGHTS);
    }

    /** Plan with places, no heights. */
    public BourgPlanPacket(int bourgId, BlockPos origin, byte radius, long[] walkableBits, byte kind, Places places) {
        this(bourgId, origin, radius, walkableBits, kind, places, NO_HEIGHTS);
    }

    /** True when this packet carries terrain heights. */
    public boolean hasHeights() { return stand16 != null && stand16.length > 0; }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * Runs TownNet.onPlan through enqueueWork instead of on the network thread that decoded the
     * packet.
     */
    public static void handle(BourgPlanPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> TownNet.onPlan(msg));
    }

    private static BourgPlanPacket decode(RegistryFriendlyByteBuf buf) {
        int id = buf.readInt();
        BlockPos origin = buf.readBlockPos();
        byte r = buf.readByte();
        // The count is checked before the array is allocated, so a bad varint cannot force a large
        // allocation. 272 is the same ceiling that encode truncates to, so decode accepts anything
        // encode produces.
        int n = buf.readVarInt();
        if (n < 0 || n > MAX_LONGS) {
            throw new IllegalArgumentException("Plan too large: " + n);
        }
        long[] bits = new long[n];
        for (int i = 0; i < n; i++) bits[i] = buf.readLong();
        byte kind = buf.readByte();
        // Places sit between kind and heights on the wire, matching the order that encode writes
        // them.
        Places places = Places.read(buf);
        int nh = buf.readVarInt();
        if (nh < 0 || nh > MAX_CELLS) throw new IllegalArgumentException("Too many plan heights: " + nh);
        int[] h = nh == 0 ? NO_HEIGHTS : new int[nh];
        // The running value starts at origin Y times 16, which is the same seed encode uses. For
        // example, origin Y 64 gives 1024, and a first varint of 3 decodes to a delta of -2, so
        // h[0] = 1022.
        int prev = origin.getY() * 16;
        for (int i = 0; i < nh; i++) {
            int z = buf.readVarInt();
            // Inverts the zigzag mapping: z = 3 gives 1 ^ -1 = -2, and z = 4 gives 2 ^ 0 = 2.
            prev += (z >>> 1) ^ -(z & 1); // zigzag delta
            h[i] = prev;
        }
        // Any kind byte other than KIND_CORRIDOR or KIND_MAP, including 0, becomes KIND_PLAN.
        return new BourgPlanPacket(id, origin, r, bits,
                kind == KIND_CORRIDOR || kind == KIND_MAP ? kind : KIND_PLAN, places, h);
    }

    private static void encode(RegistryFriendlyByteBuf buf, BourgPlanPacket p) {
        buf.writeInt(p.bourgId());
        buf.writeBlockPos(p.origin());
        buf.writeByte(p.radius());
        long[] bits = p.walkableBits() == null ? new long[0] : p.walkableBits();
        // Words beyond MAX_LONGS are dropped without notice, which keeps the count inside the
        // range decode accepts.
        int n = Math.min(MAX_LONGS, bits.length);
        buf.writeVarInt(n);
        for (int i = 0; i < n; i++) buf.writeLong(bits[i]);
        buf.writeByte(p.kind());
        Places.write(buf, p.places());
        int[] h = p.stand16() == null ? NO_HEIGHTS : p.stand16();
        int nh = Math.min(MAX_CELLS, h.length);
        buf.writeVarInt(nh);
        // Heights are sent as differences from the previous cell, so nearby terrain gives small
        // deltas and short varints.
        int prev = p.origin().getY() * 16;
        for (int i = 0; i < nh; i++) { // zigzag deltas
            int d = h[i] - prev;
            // Zigzag encoding folds signed deltas into small non-negative ints: d = -2 gives -4 ^
            // -1 = 3, and d = 2 gives 4 ^ 0 = 4. Deltas between -64 and 63 then fit in a one-byte
            // varint.
            buf.writeVarInt((d << 1) ^ (d >> 31));
            // prev follows the raw previous height, in step with decode's running sum.
            prev = h[i];
        }
    }

    /**
     * One placed structure for the map's icons.  {@code wdx}/{@code wdz}/{@code wy16} locate its
     * worksite; {@code wy16 == NO_WORK} means it has none.
     */
    public record Place(byte kind, byte dx, byte dz, short y,
                        byte wdx, byte wdz, short wy16) {
        /**
         * Short.MIN_VALUE is reserved to mean "no worksite", so read moves a real worksite height
         * with that value up by one.
         */
        public static final short NO_WORK = Short.MIN_VALUE;

        public boolean worked() { return wy16 != NO_WORK; }
    }

    /**
     * The town's map data: placed structures in {@code list}, per-kind totals, capacities in
     * {@code caps}, and a bitmap of street cells in {@code streets}.
     */
    public record Places(List<Place> list, int[] totals, int[] caps, long[] streets) {

        /**
         * Ceiling on places per packet. write truncates to it and read rejects larger counts.
         */
        public static final int MAX = 1664;
        /** Wire ceiling for per-kind totals. */
        public static final int MAX_KINDS = 64;
        public static final int MAX_CAPS = 8;

        /**
         * Shared empty street bitmap used by the three-argument constructor, EMPTY and zero-word
         * reads.
         */
        private static final long[] NO_BITS = new long[0];

        /**
         * Shared instance that read returns when all four counts are zero.
         */
        public static final Places EMPTY = new Places(List.of(), new int[0], new int[0], NO_BITS);

        /** Places without a street bitmap. */
        public Places(List<Place> list, int[] totals, int[] caps) {
            this(list, totals, caps, NO_BITS);
        }

        /** Capacity at index {@code i}, or 0 when absent. */
        public int cap(int i) {
            // Returns 0 for a null array or an index outside 0..length-1, so callers need no
            // bounds check.
            return caps != null && i >= 0 && i < caps.length ? caps[i] : 0;
        }

        /**
         * Bit test on a bitmap packed 64 cells per long. Cell 70 is word 70 >> 6 = 1, bit 70 & 63
         * = 6. Negative or too-large cells and a null bitmap all give false.
         */
        public boolean street(int cell) {
            return streets != null && cell >= 0 && cell >> 6 < streets.length
                    && (streets[cell >> 6] & (1L << (cell & 63))) != 0;
        }

        public int streetCount() {
            int k = 0;
            // Counts set bits across all street words. A null bitmap counts as zero.
            if (streets != null) for (long b : streets) k += Long.bitCount(b);
            return k;
        }

        /**
         * A null Places, or null parts within it, are written as empty blocks.
         */
        static void write(RegistryFriendlyByteBuf buf, Places p) {
            List<Place> l = p == null || p.list() == null ? List.of() : p.list();
            int n = Math.min(MAX, l.size());
            buf.writeVarInt(n);
            for (int i = 0; i < n; i++) {
                Place e = l.get(i);
                boolean w = e.worked();
                // Bit 7 flags a worksite and the kind keeps only its low seven bits, so kinds
                // above 127 lose their top bit on the wire.
                buf.writeByte((e.kind() & 0x7F) | (w ? 0x80 : 0));
                buf.writeByte(e.dx());
                buf.writeByte(e.dz());
                buf.writeShort(e.y());
                // Worksite fields follow only when the flag is set, which saves four bytes for
                // each place without one.
                if (w) {
                    buf.writeByte(e.wdx());
                    buf.writeByte(e.wdz());
                    buf.writeShort(e.wy16());
                }
            }
            int[] t = p == null || p.totals() == null ? new int[0] : p.totals();
            int nt = Math.min(MAX_KINDS, t.length);
            buf.writeVarInt(nt);
            // Negative totals and capacities are sent as 0, since a negative int would take a
            // five-byte varint.
            for (int i = 0; i < nt; i++) buf.writeVarInt(Math.max(0, t[i]));
            int[] c = p == null || p.caps() == null ? new int[0] : p.caps();
            int nc = Math.min(MAX_CAPS, c.length);
            buf.writeVarInt(nc);
            for (int i = 0; i < nc; i++) buf.writeVarInt(Math.max(0, c[i]));
            long[] s = p == null || p.streets() == null ? NO_BITS : p.streets();
            // Street words share the MAX_LONGS ceiling with the walkable bitmap.
            int ns = Math.min(MAX_LONGS, s.length);
            buf.writeVarInt(ns);
            for (int i = 0; i < ns; i++) buf.writeLong(s[i]);
        }

        static Places read(RegistryFriendlyByteBuf buf) {
            int n = buf.readVarInt();
            if (n < 0 || n > MAX) throw new IllegalArgumentException("Too many plan places: " + n);
            ArrayList<Place> l = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                // Masked to 0..255 so the flag in bit 7 can be tested. The kind stored is only
                // bits 0..6.
                int k = buf.readByte() & 0xFF;
                byte dx = buf.readByte();
                byte dz = buf.readByte();
                short y = buf.readShort();
                // With the flag set, four more bytes follow; a sent wy of -32768 decodes as
                // -32767.
                if ((k & 0x80) != 0) {
                    byte wdx = buf.readByte();
                    byte wdz = buf.readByte();
                    short wy = buf.readShort();
                    // a worked place must not decode with the NO_WORK sentinel
                    l.add(new Place((byte) (k & 0x7F), dx, dz, y,
                            wdx, wdz, wy == Place.NO_WORK ? (short) (wy + 1) : wy));
                } else {
                    // Places without a worksite get zero offsets and NO_WORK, so worked() returns
                    // false.
                    l.add(new Place((byte) (k & 0x7F), dx, dz, y,
                            (byte) 0, (byte) 0, Place.NO_WORK));
                }
            }
            int nt = buf.readVarInt();
            if (nt < 0 || nt > MAX_KINDS) throw new IllegalArgumentException("Too many plan kinds: " + nt);
            int[] t = new int[nt];
            for (int i = 0; i < nt; i++) t[i] = buf.readVarInt();
            int nc = buf.readVarInt();
            if (nc < 0 || nc > MAX_CAPS) throw new IllegalArgumentException("Too many plan caps: " + nc);
            int[] c = new int[nc];
            for (int i = 0; i < nc; i++) c[i] = buf.readVarInt();
            int ns = buf.readVarInt();
            if (ns < 0 || ns > MAX_LONGS) throw new IllegalArgumentException("Too many plan street words: " + ns);
            long[] s = ns == 0 ? NO_BITS : new long[ns];
            for (int i = 0; i < ns; i++) s[i] = buf.readLong();
            // List.copyOf makes the list read-only. If all four counts are zero, the shared EMPTY
            // is returned.
            return n == 0 && nt == 0 && nc == 0 && ns == 0 ? EMPTY : new Places(List.copyOf(l),
                    t, c, s);
        }
    }

    /**
     * The id ranks:bourg_plan must match on both sides for the payload to be routed here.
     */
    public static final CustomPacketPayload.Type<BourgPlanPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "bourg_plan"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BourgPlanPacket> STREAM_CODEC =
            StreamCodec.of(BourgPlanPacket::encode, BourgPlanPacket::decode);
}

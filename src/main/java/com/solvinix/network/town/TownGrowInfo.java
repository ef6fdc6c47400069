/*
 * A town's growth snapshot as a flat record of byte, short and int fields, with a fixed-layout
 * binary codec for a FriendlyByteBuf. The write and read methods walk the same fields in the same
 * order and widths, so the wire form is always 48 bytes: 22 single bytes, 11 shorts and one int.
 * There is no length prefix or version tag, so any field added, removed or resized must change
 * both methods together. The b and s helpers clamp computed ints before they go into the record,
 * and dev and scale decode the flag and fixed-point fields on the reading side.
 */
package com.solvinix.network.town;

import net.minecraft.network.FriendlyByteBuf;

/**
 * A snapshot of a town's growth figures, with its wire codec.
 */
public record TownGrowInfo(
        byte flags,         // F_* bits
        short settled,
        short capacity,
        short cap,
        byte verdict,
        byte waitTrade,
        short gapLeftS,
        short gapS,
        byte dayN,
        byte dayMax,
        byte tier,
        int tierMissing,
        short housed,
        byte others,
        byte radius,
        byte maxRadius,
        byte baseRadius,
        byte base,
        byte grade,
        byte specials,
        byte monuments,
        byte masters,
        byte weddings,
        byte group,
        byte fame,
        short scale100,     // scale x100, see scale()
        short poolCap,
        short usedOthers,
        short total,
        byte repBase,
        short repDivisor,
        byte members,
        byte echevins,
        byte levels
) {

    /** bit 0, read by {@link #dev}. */
    public static final byte F_DEV = 1;
    /** bit 1. */
    public static final byte F_STAFF = 2;
    /** bit 2. */
    public static final byte F_PARADE = 4;

    /** The empty snapshot; also written in place of a null one. */
    public static final TownGrowInfo NONE = new TownGrowInfo(
            (byte) 0, (short) 0, (short) 0, (short) 0, (byte) 0, (byte) -1,
            (short) 0, (short) 0, (byte) 0, (byte) 0, (byte) 0, 0, (short) 0,
            (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
            (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) 200,
            (short) 0, (short) 0, (short) 0, (byte) 0, (short) 40, (byte) 0,
            (byte) 0, (byte) 0);

    public boolean dev() {
        // Tests only bit 0; the F_STAFF and F_PARADE bits do not affect the result.
        return (flags & F_DEV) != 0;
    }

    /** {@link #scale100} as a factor; negative values read as zero. */
    public double scale() {
        // Fixed-point by hundredths: 150 gives 1.5, NONE's 200 gives 2.0, and -20 is floored to 0
        // before dividing, giving 0.0.
        return Math.max(0, scale100) / 100.0;
    }

    /** Clamps into the byte range, with -1 as the floor. */
    public static byte b(int v) {
        // Worked values: 300 gives 127, 42 stays 42, and -5 gives -1, so an oversized count cannot
        // wrap negative through the cast and -1 is the lowest result.
        return (byte) Math.max(-1, Math.min(Byte.MAX_VALUE, v));
    }

    /** Clamps into the short range, with -1 as the floor. */
    public static short s(int v) {
        // Same clamp at short width: 40000 gives 32767 and -3 gives -1.
        return (short) Math.max(-1, Math.min(Short.MAX_VALUE, v));
    }

    public static void write(FriendlyByteBuf buf, TownGrowInfo v) {
        // A null snapshot is sent as NONE, so the reader always gets a full record, including
        // NONE's non-zero defaults: waitTrade -1, scale100 200 and repDivisor 40.
        TownGrowInfo g = v == null ? NONE : v;
        buf.writeByte(g.flags());
        buf.writeShort(g.settled());
        buf.writeShort(g.capacity());
        buf.writeShort(g.cap());
        buf.writeByte(g.verdict());
        buf.writeByte(g.waitTrade());
        buf.writeShort(g.gapLeftS());
        buf.writeShort(g.gapS());
        buf.writeByte(g.dayN());
        buf.writeByte(g.dayMax());
        buf.writeByte(g.tier());
        // The only four-byte field; read must take it with readInt at the same position.
        buf.writeInt(g.tierMissing());
        buf.writeShort(g.housed());
        buf.writeByte(g.others());
        buf.writeByte(g.radius());
        buf.writeByte(g.maxRadius());
        buf.writeByte(g.baseRadius());
        buf.writeByte(g.base());
        buf.writeByte(g.grade());
        buf.writeByte(g.specials());
        buf.writeByte(g.monuments());
        buf.writeByte(g.masters());
        buf.writeByte(g.weddings());
        buf.writeByte(g.group());
        buf.writeByte(g.fame());
        // Sent as the raw hundredths short; the conversion to a factor happens only in scale().
        buf.writeShort(g.scale100());
        buf.writeShort(g.poolCap());
        buf.writeShort(g.usedOthers());
        buf.writeShort(g.total());
        buf.writeByte(g.repBase());
        buf.writeShort(g.repDivisor());
        buf.writeByte(g.members());
        buf.writeByte(g.echevins());
        buf.writeByte(g.levels());
    }

    public static TownGrowInfo read(FriendlyByteBuf buf) {
        // Each read must mirror write's order and width exactly; one wrong width shifts every
        // later field.
        byte flags = buf.readByte();
        short settled = buf.readShort();
        short capacity = buf.readShort();
        short cap = buf.readShort();
        byte verdict = buf.readByte();
        byte waitTrade = buf.readByte();
        short gapLeft = buf.readShort();
        short gap = buf.readShort();
        byte dayN = buf.readByte();
        byte dayMax = buf.readByte();
        byte tier = buf.readByte();
        int missing = buf.readInt();
        short housed = buf.readShort();
        byte others = buf.readByte();
        byte radius = buf.readByte();
        byte maxRadius = buf.readByte();
        byte baseRadius = buf.readByte();
        byte base = buf.readByte();
        byte grade = buf.readByte();
        byte specials = buf.readByte();
        byte monuments = buf.readByte();
        byte masters = buf.readByte();
        byte weddings = buf.readByte();
        byte group = buf.readByte();
        byte fame = buf.readByte();
        // Kept as the raw short so scale() applies the same floor and division on this side.
        short scale = buf.readShort();
        short poolCap = buf.readShort();
        short usedOthers = buf.readShort();
        short total = buf.readShort();
        byte repBase = buf.readByte();
        short repDiv = buf.readShort();
        byte members = buf.readByte();
        byte echevins = buf.readByte();
        byte levels = buf.readByte();
        // Arguments must follow the record's component order; swapping two same-typed values, such
        // as gapLeft and gap, still compiles but silently swaps them.
        return new TownGrowInfo(flags, settled, capacity, cap, verdict, waitTrade,
                gapLeft, gap, dayN, dayMax, tier, missing, housed, others, radius,
                maxRadius, baseRadius, base, grade, specials, monuments, masters,
                weddings, group, fame, scale, poolCap, usedOthers, total, repBase,
                repDiv, members, echevins, levels);
    }
}

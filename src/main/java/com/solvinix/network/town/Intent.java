/*
 * Encodes one resident's scheduled step, and lists of such steps, as a compact sequence of fields.
 * write and read must keep the same field order. poiId is shifted by one, and the two tick values
 * are clamped at zero, so all three travel as non-negative varints. read folds an unknown kind
 * back to INSIDE. The list helpers add a one-byte count capped at MAX.
 */
package com.solvinix.network.town;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

/** One resident's plan for a stretch of the day: the script as data.
 *
 *  <p>{@code kind} names what {@code poiId} is (see {@link PoiEntry}). */
public record Intent(
        byte figId,
        byte kind,
        int poiId,
        byte ring,
        short dx,
        short dz,
        long depart,
        long actEnd,
        byte activity,
        byte flags,
        byte facing,
        byte speed) {
    /**
     * Kind codes run from 0 to 4; read replaces any other value with INSIDE.
     */
    public static final byte INSIDE = 0;
    public static final byte AT_POI = 1;
    public static final byte NEAR_POI = 2;
    public static final byte POINT = 3;
    public static final byte HOME = 4;
    public static final int MAX = 128;
    public static final int WIRE_BYTES = 24;

    static void write(FriendlyByteBuf buf, Intent e) {
        buf.writeByte(e.figId());
        buf.writeByte(e.kind());
        // Shifted by one so "no POI" (-1) encodes as a non-negative varint.
        buf.writeVarInt(Math.max(-1, e.poiId()) + 1);
        buf.writeByte(e.ring());
        buf.writeShort(e.dx());
        buf.writeShort(e.dz());
        // Negative ticks are clamped to 0, so depart and actEnd always read back as non-negative.
        buf.writeVarLong(Math.max(0, e.depart()));
        buf.writeVarLong(Math.max(0, e.actEnd()));
        buf.writeByte(e.activity());
        buf.writeByte(e.flags());
        buf.writeByte(e.facing());
        buf.writeByte(e.speed());
    }

    static Intent read(FriendlyByteBuf buf) {
        byte fig = buf.readByte();
        byte kind = buf.readByte();
        if (kind < INSIDE || kind > HOME) kind = INSIDE;
        // Undoes the shift made in write: wire 0 gives -1, so any negative poiId that was written,
        // such as -5, reads back as -1.
        int poi = buf.readVarInt() - 1;
        byte ring = buf.readByte();
        short dx = buf.readShort();
        short dz = buf.readShort();
        long depart = buf.readVarLong();
        long actEnd = buf.readVarLong();
        // The last four readByte calls run left to right in argument order, which matches
        // activity, flags, facing and speed as write emits them.
        return new Intent(fig, kind, poi, ring, dx, dz, depart, actEnd,
                buf.readByte(), buf.readByte(), buf.readByte(), buf.readByte());
    }

    static void writeList(FriendlyByteBuf buf, List<Intent> list) {
        int n = list == null ? 0 : list.size();
        // A list longer than 128 throws rather than being cut; 128 itself still fits the unsigned
        // count byte that readList reads.
        if (n > MAX) throw new IllegalArgumentException("Intent list of " + n + " (max " + MAX + ")");
        buf.writeByte(n);
        for (int i = 0; i < n; i++) write(buf, list.get(i));
    }

    static List<Intent> readList(FriendlyByteBuf buf) {
        int n = buf.readUnsignedByte();
        if (n > MAX) throw new IllegalArgumentException("Too many intents: " + n);
        List<Intent> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(read(buf));
        return List.copyOf(out);
    }
}

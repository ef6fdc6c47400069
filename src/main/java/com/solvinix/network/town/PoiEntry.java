package com.solvinix.network.town;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

/** One place the spectator can see.
 *
 *  <p>{@code id} is the handle every {@code Intent.poiId} points at.
 *  {@code added} and {@code removed} are ticks: {@link #ALIVE} means
 *  standing. */
public record PoiEntry(
        int id,
        byte kind,
        int x,
        short y,
        int z,
        byte yaw,
        long added,
        long removed) {

    /** The removal tick of an entry that is still standing. */
    public static final long ALIVE = Long.MAX_VALUE;
    public static final int MAX = 1024;
    public static final int WIRE_BYTES = 22;

    public boolean alive(long spectatorTick) {
        // The range is half-open: with added 100 and removed 200, tick 199 is alive and tick 200
        // is not. ALIVE never ends.
        return added <= spectatorTick && spectatorTick < removed;
    }

    static void write(FriendlyByteBuf buf, PoiEntry e) {
        buf.writeVarInt(e.id());
        buf.writeByte(e.kind());
        buf.writeInt(e.x());
        buf.writeShort(e.y());
        buf.writeInt(e.z());
        buf.writeByte(e.yaw());
        // A negative added tick is sent as 0.
        buf.writeVarLong(Math.max(0, e.added()));
        // Offset +1 so a departure that happened at tick zero
        // cannot collide with the ALIVE sentinel on the wire.
        buf.writeVarLong(e.removed() == ALIVE || e.removed() < 0 ? 0 : e.removed() + 1);
    }

    static PoiEntry read(FriendlyByteBuf buf) {
        int id = buf.readVarInt();
        byte kind = buf.readByte();
        int x = buf.readInt();
        short y = buf.readShort();
        int z = buf.readInt();
        byte yaw = buf.readByte();
        long added = buf.readVarLong();
        long rem = buf.readVarLong();
        return new PoiEntry(id, kind, x, y, z, yaw, added, rem == 0 ? ALIVE : rem - 1);
    }

    static void writeList(FriendlyByteBuf buf, List<PoiEntry> list) {
        int n = list == null ? 0 : list.size();
        if (n > MAX) throw new IllegalArgumentException("POI list of " + n + " (max " + MAX + ")");
        // The count is a varint because MAX (1024) does not fit in a byte.
        buf.writeVarInt(n);
        for (int i = 0; i < n; i++) write(buf, list.get(i));
    }

    static List<PoiEntry> readList(FriendlyByteBuf buf) {
        int n = buf.readVarInt();
        // readVarInt can return a negative value, so the lower bound is checked as well.
        if (n < 0 || n > MAX) throw new IllegalArgumentException("Too many places: " + n);
        List<PoiEntry> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(read(buf));
        return List.copyOf(out);
    }
}

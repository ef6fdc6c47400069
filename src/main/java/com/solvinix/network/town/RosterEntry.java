/*
 * Writes the resident roster as a one-byte count followed by the id, trade and seed of each
 * member, and reads it back into an unmodifiable list. Unlike Request and Rumor, an oversize list
 * is an error on both sides rather than being truncated.
 */
package com.solvinix.network.town;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

/** One roster member: an id, a trade and a seed for the client to
 * compose the figure from. */
public record RosterEntry(byte id, byte trade, int seed) {

    /**
     * 128 entries still fit the unsigned count byte.
     */
    public static final int MAX = 128;

    static void writeList(FriendlyByteBuf buf, List<RosterEntry> list) {
        int n = list == null ? 0 : list.size();
        if (n > MAX) throw new IllegalArgumentException("Roster of " + n + " (max " + MAX + ")");
        buf.writeByte(n);
        for (int i = 0; i < n; i++) {
            RosterEntry e = list.get(i);
            buf.writeByte(e.id());
            buf.writeByte(e.trade());
            buf.writeInt(e.seed());
        }
    }

    static List<RosterEntry> readList(FriendlyByteBuf buf) {
        int n = buf.readUnsignedByte();
        if (n > MAX) throw new IllegalArgumentException("Roster too long: " + n);
        List<RosterEntry> out = new ArrayList<>(n);
        // Arguments are read left to right, giving id, trade and seed in the order they were
        // written.
        for (int i = 0; i < n; i++) out.add(new RosterEntry(buf.readByte(), buf.readByte(), buf.readInt()));
        return List.copyOf(out);
    }
}

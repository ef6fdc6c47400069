/*
 * Sends the items that figures are asking for: a one-byte count, then a figure id, an item id
 * string, a count and a visitor flag for each entry. writeList keeps only the first MAX entries
 * instead of throwing. readList rejects longer counts and raises each item count to at least one.
 */
package com.solvinix.network.town;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

/** An item a figure asks for, with a count of at least one. */
public record Request(
        byte figId, String itemId, byte count, boolean forVisitors) {
    /**
     * A cap of twelve; extra requests are silently dropped on write.
     */
    public static final int MAX = 12;
    public static final int ID_MAX = 96;

    static void writeList(FriendlyByteBuf buf, List<Request> list) {
        int n = list == null ? 0 : Math.min(MAX, list.size());
        buf.writeByte(n);
        for (int i = 0; i < n; i++) {
            Request r = list.get(i);
            buf.writeByte(r.figId());
            buf.writeUtf(TownFigure.clip(r.itemId(), ID_MAX), ID_MAX);
            buf.writeByte(r.count());
            buf.writeBoolean(r.forVisitors());
        }
    }

    static List<Request> readList(FriendlyByteBuf buf) {
        int n = buf.readUnsignedByte();
        if (n > MAX) throw new IllegalArgumentException("Too many requests: " + n);
        List<Request> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            byte fig = buf.readByte();
            String id = buf.readUtf(ID_MAX);
            byte count = buf.readByte();
            boolean visitors = buf.readBoolean();
            // Non-positive counts are raised to one; for example, 0 or -3 arrive as 1, which keeps
            // the at-least-one rule.
            out.add(new Request(fig, id, (byte) Math.max(1, count), visitors));
        }
        return List.copyOf(out);
    }
}

/*
 * Writes and reads a list of at most MAX bourg summaries as a one-byte count followed by each
 * entry's fields in record order, with no field tags, so writeList and readList must stay in step
 * field for field.
 */
package com.solvinix.network.town;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;

/**
 * Une entrée du catalogue des bourgs, mise en paquet de façon purement
 * positionnelle.
 */
public record BourgSummary(int id, String name, String dim, BlockPos pos, byte population, byte radius) {

    public static final int MAX = 8;
    public static final int NAME_MAX = 32;

    static void writeList(FriendlyByteBuf buf, List<BourgSummary> list) {
        // A null list is sent as an empty one; more than MAX entries are cut to the first eight.
        int n = list == null ? 0 : Math.min(MAX, list.size());
        buf.writeByte(n);
        for (int i = 0; i < n; i++) {
            BourgSummary s = list.get(i);
            buf.writeInt(s.id());
            buf.writeUtf(TownFigure.clip(s.name(), NAME_MAX), NAME_MAX);
            buf.writeUtf(TownFigure.clip(s.dim(), 256), 256);
            buf.writeBlockPos(s.pos());
            buf.writeByte(s.population());
            buf.writeByte(s.radius());
        }
    }

    /** Liste immuable. */
    static List<BourgSummary> readList(FriendlyByteBuf buf) {
        // The count is read unsigned to mirror writeByte; anything above MAX is refused with an
        // exception rather than truncated.
        int n = buf.readUnsignedByte();
        if (n > MAX) throw new IllegalArgumentException("Too many bourg summaries: " + n);
        List<BourgSummary> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            out.add(new BourgSummary(
                    buf.readInt(),
                    buf.readUtf(NAME_MAX),
                    buf.readUtf(256),
                    buf.readBlockPos(),
                    buf.readByte(),
                    buf.readByte()));
        }
        // List.copyOf returns an unmodifiable list, so callers cannot alter the decoded catalogue.
        return List.copyOf(out);
    }
}

/*
 * Serialises up to three rumoured places, each as a UUID, a clipped name, X, Z and a kind,
 * preceded by a one-byte count. writeList truncates longer lists. readList rejects counts above
 * three and folds the kind to one of the two known values.
 */
package com.solvinix.network.town;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

/** A rumoured place: its id, name, XZ position and kind. Unknown kinds
 * read back as {@link #WARP}. */
public record Rumor(UUID placeId, String placeName, int x, int z, byte kind) {

    public static final byte WARP = 0;
    public static final byte BELVEDERE = 1;

    /**
     * At most three; extra rumours are dropped on write rather than rejected.
     */
    public static final int MAX = 3;
    public static final int NAME_MAX = 40;

    static void writeList(FriendlyByteBuf buf, List<Rumor> list) {
        int n = list == null ? 0 : Math.min(MAX, list.size());
        buf.writeByte(n);
        for (int i = 0; i < n; i++) {
            Rumor r = list.get(i);
            // There is no presence flag here, unlike in GuestInfo, so every rumour carries a full
            // UUID.
            buf.writeUUID(r.placeId());
            buf.writeUtf(TownFigure.clip(r.placeName(), NAME_MAX), NAME_MAX);
            buf.writeInt(r.x());
            buf.writeInt(r.z());
            buf.writeByte(r.kind());
        }
    }

    static List<Rumor> readList(FriendlyByteBuf buf) {
        int n = buf.readUnsignedByte();
        if (n > MAX) throw new IllegalArgumentException("Too many rumours: " + n);
        List<Rumor> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            UUID id = buf.readUUID();
            String name = buf.readUtf(NAME_MAX);
            int x = buf.readInt();
            int z = buf.readInt();
            byte k = buf.readByte();
            // Any kind other than BELVEDERE, for example 7, reads back as WARP.
            out.add(new Rumor(id, name, x, z, k == BELVEDERE ? BELVEDERE : WARP));
        }
        return List.copyOf(out);
    }
}

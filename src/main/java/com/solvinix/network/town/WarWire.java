package com.solvinix.network.town;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Shared helpers of the diplomacy codecs.
 */
final class WarWire {
    private WarWire() { }

    /** Clipped write. */
    static void str(FriendlyByteBuf b, String s, int max) {
        b.writeUtf(TownFigure.clip(s, max), max);
    }

    static String str(FriendlyByteBuf b, int max) {
        return b.readUtf(max);
    }

    static void uuid(FriendlyByteBuf b, UUID u) {
        // A presence flag goes ahead of the UUID so that null round-trips as null.
        b.writeBoolean(u != null);
        if (u != null) {
            b.writeUUID(u);
        }
    }

    static UUID uuid(FriendlyByteBuf b) {
        return b.readBoolean() ? b.readUUID() : null;
    }

    /** Writes the list size capped at {@code max} and returns the count
     *  written, so the caller writes exactly that many elements. */
    static int count(FriendlyByteBuf b, List<?> l, int max) {
        // The write side truncates to max instead of throwing. The caller must write exactly n
        // elements or the reader loses alignment.
        int n = l == null ? 0 : Math.min(max, l.size());
        b.writeByte(n);
        return n;
    }

    /** Read-side bound; anything above the cap throws. */
    static int count(FriendlyByteBuf b, int max, String what) {
        int n = b.readUnsignedByte();
        if (n > max) {
            throw new IllegalArgumentException("Too many diplomacy " + what + ": " + n);
        }
        return n;
    }

    /** Reads a color index, wrapped into 0..15. */
    static byte col(FriendlyByteBuf b) {
        // floorMod wraps negatives into range: -1 becomes 15, and 17 becomes 1.
        return (byte) Math.floorMod(b.readByte(), 16);
    }
}

/*
 * Holds, on the client, each owner's companion hearts and orders in fixed 16-slot arrays, created
 * on the first set for that owner and dropped by forget or clear. Getters return 0 or ORDER_NONE
 * for an unknown owner or an out-of-range slot; setters ignore a null owner or bad slot and clamp
 * the value.
 */
package com.solvinix.client.companion;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Client-side mirror of each companion's hearts and current order, kept per
 * owner and per slot.
 */
public final class CompanionBondView {
    private CompanionBondView() {}

    private static final int MAX_SLOTS = 16;

    /** What a companion is being told to do, as far as this player knows. */
    public static final int ORDER_NONE = 0;
    public static final int ORDER_STAY = 1;
    public static final int ORDER_HEEL = 2;
    public static final int ORDER_SLEEP = 3;

    /**
     * Both arrays start zeroed, so a slot never set reads 0 hearts and ORDER_NONE.
     */
    private static final class Entry {
        final byte[] hearts = new byte[MAX_SLOTS];
        final byte[] order = new byte[MAX_SLOTS];
    }

    private static final Map<UUID, Entry> BY_OWNER = new HashMap<>();

    public static int hearts(UUID owner, int slot) {
        Entry e = BY_OWNER.get(owner);
        return (e == null || slot < 0 || slot >= MAX_SLOTS) ? 0 : e.hearts[slot];
    }

    public static int order(UUID owner, int slot) {
        Entry e = BY_OWNER.get(owner);
        return (e == null || slot < 0 || slot >= MAX_SLOTS) ? ORDER_NONE : e.order[slot];
    }

    public static void setHearts(UUID owner, int slot, int hearts) {
        if (owner == null || slot < 0 || slot >= MAX_SLOTS) return;
        // Clamped to 0..5, so 7 stores 5 and -2 stores 0.
        BY_OWNER.computeIfAbsent(owner, k -> new Entry()).hearts[slot] = (byte) Math.max(0, Math.min(5, hearts));
    }

    public static void setOrder(UUID owner, int slot, int order) {
        if (owner == null || slot < 0 || slot >= MAX_SLOTS) return;
        // Clamped to 0..127 to fit a signed byte; values above ORDER_SLEEP within that range are
        // stored unchanged.
        BY_OWNER.computeIfAbsent(owner, k -> new Entry()).order[slot] = (byte) Math.max(0, Math.min(127, order));
    }

    public static void forget(UUID owner) {
        BY_OWNER.remove(owner);
    }

    public static void clear() {
        BY_OWNER.clear();
    }
}

package com.solvinix.client.companion.interact;

import com.solvinix.client.companion.CompanionBondView;
import com.solvinix.network.CompanionStatePacket;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Client-Spiegel der Gefährten-Bindung: die eigenen Bindungen aus {@link CompanionStatePacket}
 * und die per Broadcast empfangenen Herzen, Befehle und STAY-Positionen fremder Besitzer.
 */
public final class ClientBondState {
    private ClientBondState() {}

    /**
     * STAYS arrays hold MAX_SLOTS·3 = 48 doubles, x/y/z per slot.
     */
    private static final int MAX_SLOTS = 16;
    /** id der EIGENEN Gefährten → Bindung. */
    private static final Map<String, CompanionStatePacket.Bond> OWN = new HashMap<>();
    /** STAY-Positionen je fremdem Besitzer (3 Zahlen je Slot). */
    private static final Map<UUID, double[]> STAYS = new HashMap<>();
    private static final Set<UUID> OWNERS = new HashSet<>();

    /** Ersetzt die eigenen Bindungen; Einträge ohne id werden übergangen. */
    public static void setOwnBonds(List<CompanionStatePacket.Bond> bonds) {
        // Cleared before the null check, so null empties the own bonds. For a duplicate id, the
        // later bond wins.
        OWN.clear();
        if (bonds == null) return;
        for (CompanionStatePacket.Bond b : bonds) if (b != null && b.id() != null) OWN.put(b.id(), b);
    }

    /** Die eigene Bindung zu einer Gefährten-id — oder null. */
    public static CompanionStatePacket.Bond own(String companionId) {
        return companionId == null ? null : OWN.get(companionId);
    }

    /**
     * Übernimmt den Broadcast eines fremden Besitzers: je Slot Herzen und Befehl; ungültige
     * Befehle werden 0. Befehl 1 (STAY) gilt nur, wenn {@code stay} für den Slot drei Werte trägt,
     * die dann übernommen werden.
     */
    public static void applyBroadcast(UUID owner, int n, byte[] hearts, byte[] orders, double[] stay) {
        if (owner == null) return;
        // The owner is recorded even when n is 0, so prune still reaches them later.
        OWNERS.add(owner);
        double[] st = null;
        // All 16 slots are written every time. Slots at or beyond n, or beyond an array's length,
        // are reset to hearts 0 and order 0. Entries past slot 15 are ignored.
        for (int i = 0; i < MAX_SLOTS; i++) {
            int h = i < n && hearts != null && i < hearts.length ? hearts[i] : 0;
            int o = i < n && orders != null && i < orders.length ? orders[i] : 0;
            if (o < 0 || o > 3) o = 0;
            // Slot i needs stay[3i..3i+2]; slot 2, for example, needs length ≥ 9.
            if (o == 1 && (stay == null || i * 3 + 2 >= stay.length))
                o = 0;  // keine STAY-Position für diesen Slot
            CompanionBondView.setHearts(owner, i, h);
            CompanionBondView.setOrder(owner, i, o);
            if (o == 1) {
                // The array is created only once some slot is STAY. Positions of slots that are no
                // longer STAY keep their old values.
                if (st == null) st = STAYS.computeIfAbsent(owner, k -> new double[MAX_SLOTS * 3]);
                st[i * 3]     = stay[i * 3];
                st[i * 3 + 1] = stay[i * 3 + 1];
                st[i * 3 + 2] = stay[i * 3 + 2];
            }
        }
    }

    /** STAY-Positionen eines fremden Besitzers (oder null). */
    public static double[] stays(UUID owner) { return owner == null ? null : STAYS.get(owner); }

    /** Vergisst alle Besitzer, die nicht mehr online sind. */
    public static void prune(Predicate<UUID> online) {
        // For an owner going offline, their view data and STAY positions are also removed.
        OWNERS.removeIf(u -> { if (online.test(u)) return false; CompanionBondView.forget(u); STAYS.remove(u); return true; });
    }

    /** Leert den gesamten Zustand einschließlich {@link CompanionBondView}. */
    public static void clear() {
        OWN.clear(); STAYS.clear(); OWNERS.clear(); CompanionBondView.clear();
    }
}

package com.solvinix.client;

import com.solvinix.client.gesture.GestureClock;

import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

/**
 * Client copy of the server AFK state, holding AFK players only. Applied by the network
 * packets. Wiped on disconnect.
 */
@EventBusSubscriber(modid = "ranks", value = Dist.CLIENT)
public final class AfkClient {

    private static final int MAX = 4096;

    /** UUID → time since which the player has been AFK; absence means active. */
    private static final Object2LongOpenHashMap<UUID> AFK = new Object2LongOpenHashMap<>();
    static { AFK.defaultReturnValue(Long.MIN_VALUE); }

    private AfkClient() {}

    public static boolean isAfk(UUID id) {
        // Presence in the map is the whole AFK test.
        return id != null && !AFK.isEmpty() && AFK.containsKey(id);
    }

    /** Since when the player has been AFK, or MIN_VALUE when active/unknown. */
    public static long afkSince(UUID id) {
        // The map's default return value gives MIN_VALUE for ids not held.
        return id == null || AFK.isEmpty() ? Long.MIN_VALUE : AFK.getLong(id);
    }

    /**
     * Applies one batch. A full snapshot first drops every held id missing from {@code afk};
     * ids in {@code back} are removed, and new AFK ids are recorded with the current time
     * while the table is below its cap.
     */
    public static void apply(boolean full, List<UUID> afk, List<UUID> back) {
        long now = GestureClock.now();
        // Runs before the back and afk lists are applied, so a full batch starts from exactly its
        // AFK set.
        if (full) AFK.keySet().retainAll(new HashSet<>(afk));
        for (UUID id : back) AFK.removeLong(id);
        // Already-AFK ids keep their first time; an id in both lists is removed and then recorded
        // again with the current time; at 4096 ids new ones are dropped.
        for (UUID id : afk) if (!AFK.containsKey(id) && AFK.size() < MAX) AFK.put(id, now);
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        AFK.clear();
    }
}

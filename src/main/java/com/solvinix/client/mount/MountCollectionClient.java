package com.solvinix.client.mount;

import com.solvinix.mount.MountCatalog;
import com.solvinix.mount.MountKind;
import com.solvinix.mount.MountStatePacket;
import com.solvinix.mount.MountStats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

/**
 * Client holder of the player's owned mounts + selected coat, fed by {@link MountStatePacket}. Cleared on
 * logout. A {@code version} bump on each change lets open screens refresh.
 */
@EventBusSubscriber(modid = "ranks", value = Dist.CLIENT)
public final class MountCollectionClient {
    private MountCollectionClient() {}

    /** One owned entry: the unlocked coats (the first is always included) and the player's selection. */
    public record Owned(MountKind kind, List<String> coats, String selected) {
        /** Unlocked = in the owned coat list. */
        public boolean unlocked(String coat) { return coats.contains(coat); }
    }

    /** All owned entries, keyed by kind. */
    private static Map<MountKind, Owned> owned = Collections.emptyMap();
    private static int version;

    /** Replace the owned set from a sync packet. */
    public static void set(List<MountStatePacket.Owned> list) {
        Map<MountKind, Owned> m = new EnumMap<>(MountKind.class);
        // A null list clears the collection.
        if (list != null) {
            for (MountStatePacket.Owned o : list) {
                MountKind k = MountKind.byId(o.kind());
                // Keep only known, playable kinds.
                if (k == null || !MountCatalog.playable(k)) continue;
                // The first coat is always unlocked; the rest only if received.
                List<String> all = MountCatalog.coats(k);
                List<String> coats = new ArrayList<>();
                for (String c : all) {
                    // Coats follow catalog order. Packet coats missing from the catalog are
                    // dropped, and duplicates collapse.
                    if (o.coats().contains(c) || c.equals(all.get(0))) coats.add(c);
                }
                // A null or locked selection falls back to the first catalog coat.
                String sel = coats.contains(o.selected()) ? o.selected() : all.get(0);
                // If the packet repeats a kind, the later entry wins.
                m.put(k, new Owned(k, Collections.unmodifiableList(coats), sel));
            }
        }
        owned = Collections.unmodifiableMap(m);
        // Bumped on every sync, even when nothing changed.
        version++;
    }

    public static Owned get(MountKind k) { return k == null ? null : owned.get(k); }

    public static boolean owns(MountKind k) { return k != null && owned.containsKey(k); }

    public static int count() { return owned.size(); }

    public static int version() { return version; }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        owned = Collections.emptyMap();
        // Stats are cleared together with the collection, so screens never show one without the
        // other.
        MountStats.setClient(null); // drop the client mount stats with the collection
        version++;
    }
}

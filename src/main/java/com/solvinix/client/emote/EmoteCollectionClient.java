package com.solvinix.client.emote;

import com.solvinix.Ranks;
import com.solvinix.data.ArmorSkins;
import com.solvinix.emote.EmoteCatalog;
import com.solvinix.emote.EmoteStatePacket;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

/**
 * Client-side emote state: the owned crate emotes and the live table.
 *
 * Rarities arrive as indices into {@link ArmorSkins.Rarity}; out-of-range indices are skipped.
 */
@EventBusSubscriber(modid = "ranks", value = Dist.CLIENT)
public final class EmoteCollectionClient {

    private EmoteCollectionClient() {}

    private static Set<String> owned = Collections.emptySet();
    private static int version;

    /** Applies a state received from the server and rebuilds the live catalog. */
    public static void set(EmoteStatePacket msg) {
        if (msg == null) return;

        ArmorSkins.Rarity[] all = ArmorSkins.Rarity.values();
        Map<String, ArmorSkins.Rarity> rarity = new LinkedHashMap<>();
        for (Map.Entry<String, Integer> e : msg.rarity().entrySet()) {
            Integer o = e.getValue();
            // Null or out-of-range indices are dropped rather than failing the packet, so that
            // emote simply gets no rarity entry.
            if (o != null && o >= 0 && o < all.length) rarity.put(e.getKey(), all[o]);
        }
        EmoteCatalog.apply(EmoteCatalog.build(msg.locked(), msg.base(), rarity));

        Set<String> s = new HashSet<>();
        // Owned ids that EmoteCatalog.collectible rejects are dropped here, so owns() never
        // reports them.
        for (String id : msg.owned()) if (EmoteCatalog.collectible(id)) s.add(id);
        // The set is swapped whole and never mutated afterwards, so readers see either the old set
        // or the new one.
        owned = Collections.unmodifiableSet(s);

        // Bumped on every applied state, so callers can detect a change by comparing version().
        version++;
        Ranks.LOGGER.info("Emote state received: locked={}, {} free in the base pack, "
                + "{} crate emotes, {} owned",
                EmoteCatalog.locked(), EmoteCatalog.table().base().size(),
                EmoteCatalog.crateEmotes().size(), owned.size());
    }

    public static boolean owns(String id) {
        // A null id is never owned.
        return id != null && owned.contains(id);
    }

    /** Usable: a free base-pack emote, or a crate emote you already own. */
    public static boolean canUse(String id) {
        return EmoteCatalog.free(id) || owns(id);
    }

    public static int ownedCount() { return owned.size(); }

    public static int version() { return version; }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Ownership is cleared on every logout, whether singleplayer or remote.
        owned = Collections.emptySet();
        // Leaving a remote server: fall back to the default catalog.
        if (Minecraft.getInstance().getSingleplayerServer() == null) {
            EmoteCatalog.apply(EmoteCatalog.defaultTable());
        }
        // Bumped even when the catalog is kept, so listeners notice that ownership was cleared.
        version++;
    }
}

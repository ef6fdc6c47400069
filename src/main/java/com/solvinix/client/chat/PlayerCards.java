package com.solvinix.client.chat;

import com.solvinix.network.PlayerCardPacket;
import com.solvinix.network.PlayerCardRequestPacket;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Cache des cartes joueur cote client + demande au serveur. Les donnees se
 * rafraichissent avec un TTL et les demandes en vol sont dedupliquees.
 */
public final class PlayerCards {

    /** Fraicheur d'une carte en cache. */
    private static final long TTL_MS = 30_000;
    /** Delai avant de redemander une carte deja demandee. */
    private static final long RETRY_MS = 3_000;

    private PlayerCards() {}

    private record Entry(PlayerCardPacket card, long at) {}

    private static final Map<UUID, Entry> CACHE = new HashMap<>();
    private static final Map<UUID, Long> PENDING = new HashMap<>();

    /** Incremente a chaque changement du cache. */
    private static long version;

    /**
     * Carte du joueur en cache, ou {@code null} si absente. Si elle manque ou
     * est perimee, une demande est lancee en arriere-plan.
     */
    @Nullable
    public static PlayerCardPacket get(UUID uuid) {
        Entry e = CACHE.get(uuid);
        long now = System.currentTimeMillis();
        // A stale card is still returned while the refresh is requested, so callers keep showing
        // it until the reply arrives.
        if (e == null || now - e.at() > TTL_MS) request(uuid, false);
        return e != null ? e.card() : null;
    }

    /** Demande la carte d'un joueur (no-op si deja demandee recemment, sauf force). */
    public static void request(UUID uuid, boolean force) {
        long now = System.currentTimeMillis();
        Long p = PENDING.get(uuid);
        // Repeats within RETRY_MS are dropped unless forced.
        if (!force && p != null && now - p < RETRY_MS) return;
        // Without a connection nothing is sent and nothing is marked pending, so the next call
        // retries.
        if (Minecraft.getInstance().getConnection() == null) return;
        // Coarse bound: past 256 entries the whole map is wiped, and those players may be
        // requested again.
        if (PENDING.size() > 256) PENDING.clear();
        PENDING.put(uuid, now);
        PacketDistributor.sendToServer(new PlayerCardRequestPacket(uuid));
    }

    /** Carte recue du serveur : memorise et marque comme satisfait. */
    public static void accept(PlayerCardPacket card) {
        PENDING.remove(card.uuid());
        // Same coarse bound as PENDING: past 256 cards everything is dropped and refetched on
        // demand.
        if (CACHE.size() > 256) CACHE.clear();
        CACHE.put(card.uuid(), new Entry(card, System.currentTimeMillis()));
        // Callers compare this counter to detect that cached cards changed.
        version++;
    }

    /** Vide le cache, les demandes en vol et le layout memoise. */
    public static void clear() {
        CACHE.clear();
        PENDING.clear();
        PlayerCardRenderer.clearLayout();
        version++;
    }

    public static long version() {
        return version;
    }
}

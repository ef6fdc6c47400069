package com.solvinix.roles;

import com.solvinix.Ranks;
import com.solvinix.api.fx.RanksPopups;
import com.solvinix.town.Bourg;
import com.solvinix.town.TownRep;
import com.solvinix.tracking.AfkDetector;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Le métier de garde : les joueurs restés près du porteur d'une lettre pendant au
 * moins la moitié des échantillons du trajet sont reconnus à la livraison.
 */
public final class RoleEscort {

    private RoleEscort() {}

    /** Rayon autour du porteur. */
    static final double RANGE = 24.0;
    /** Réputation accordée au porteur escorté. */
    static final int CARRIER_REP = 2;
    /** Escortes reconnues par garde et par jour. */
    static final int PER_DAY = 3;

    /**
     * Bounds the number of tracked trips. Insertion order makes the first key the oldest trip.
     * Once a trip is dropped, its delivery credits nobody.
     */
    private static final int MAX_LETTERS = 512;
    /**
     * Past 16 players, newcomers are ignored, while those already counted keep accruing.
     */
    private static final int MAX_GUARDS = 16;
    private static final class Trip {
        int samples;
        final Map<UUID, Integer> near = new HashMap<>();
    }
    private static final Map<Long, Trip> TRIPS = new LinkedHashMap<>();

    static void clear() { TRIPS.clear(); }

    /** Échantillonnage : qui se trouve près du porteur. */
    public static void sample(long letter, ServerPlayer carrier) {
        if (RoleService.server == null || carrier == null) return;
        Trip t = TRIPS.get(letter);
        if (t == null) {
            if (TRIPS.size() >= MAX_LETTERS) {
                // écarte la lettre suivie la plus ancienne
                Iterator<Long> it = TRIPS.keySet().iterator();
                it.next();
                it.remove();
            }
            t = new Trip();
            TRIPS.put(letter, t);
        }
        // Every call counts as a sample even when nobody is near, so guards are measured against
        // the whole trip.
        t.samples++;
        AfkDetector afk = Ranks.getAfkDetector();
        double r2 = RANGE * RANGE;
        for (ServerPlayer g : carrier.serverLevel().players()) {
            if (g == carrier || g.isSpectator() || g.distanceToSqr(carrier) > r2) continue;
            // Idle players are skipped. With no detector, everyone in range counts.
            if (afk != null && !afk.isActive(g)) continue;
            Integer n = t.near.get(g.getUUID());
            if (n == null && t.near.size() >= MAX_GUARDS) continue;
            t.near.put(g.getUUID(), n == null ? 1 : n + 1);
        }
    }

    /** Le courrier est arrivé : les gardes présents au moins la moitié du trajet sont reconnus. */
    public static void onDelivered(ServerPlayer carrier, long letter, Bourg from, Bourg to) {
        // Removed first so a letter pays out at most once, even on the early return.
        Trip t = TRIPS.remove(letter);
        if (t == null || t.samples <= 0 || carrier == null || RoleService.server == null) return;
        double r2 = RANGE * RANGE;
        boolean carrierPaid = false;
        for (Map.Entry<UUID, Integer> en : t.near.entrySet()) {
            // A guard must be present in at least half the samples: 5 samples need 3, 4 samples
            // need 2.
            if (en.getValue() * 2 < t.samples) continue;
            ServerPlayer g = RoleService.server.getPlayerList().getPlayer(en.getKey());
            // The guard must also be online, in the same level and within RANGE at delivery.
            if (g == null || g.serverLevel() != carrier.serverLevel()
                    || g.distanceToSqr(carrier) > r2) continue;
            // On n'escorte que ce qui n'est pas le sien.
            if (RolePlaces.owns(from, g.getUUID()) || RolePlaces.owns(to, g.getUUID())) continue;
            RoleStore.rollDay();
            int done = RoleStore.ESCORTS_TODAY.getOrDefault(g.getUUID(), 0);
            if (done >= PER_DAY) continue;
            // The daily counter moves only when the credit is accepted.
            if (!RoleService.credit(g, carrier, "garde", false)) continue;
            RoleStore.ESCORTS_TODAY.put(g.getUUID(), done + 1);
            RoleStore.markDirty();
            // The carrier gains reputation once per delivery, and only if some guard was credited.
            if (!carrierPaid) {
                carrierPaid = true;
                TownRep.Result r = TownRep.grantQuiet(carrier, CARRIER_REP);
                RanksPopups.toast(carrier,
                        RanksPopups.glyphIcon("⚔", 0xC9D1DB),
                        Component.literal("Escorte par " + RoleService.nameOf(g)),
                        Component.literal(r.line()).withStyle(ChatFormatting.GRAY),
                        0xC9D1DB);
            }
        }
    }
}

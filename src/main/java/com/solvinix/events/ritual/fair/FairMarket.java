/*
 * Tracks players who linger near a chest or barrel inside the fair area, one step per call to
 * second, and turns a long enough stop into a stall owned by that player. Per-player Spot records
 * hold the stop. A Stall then counts visitors who browse nearby for twenty calls and collects
 * their distinct household hashes. The third household credits the owner once per fair through
 * RitualStore and may award merchant badges. Stall openings and closings are broadcast as zone
 * packets, replayed on login by sendStalls and closed by stop.
 */
package com.solvinix.events.ritual.fair;

import com.solvinix.Ranks;
import com.solvinix.api.fx.RanksPopups;
import com.solvinix.data.EventReward;
import com.solvinix.data.GameEvent;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.RanksDatabase;
import com.solvinix.events.EventRewards;
import com.solvinix.events.EventStaging;
import com.solvinix.events.ritual.FoireService;
import com.solvinix.events.ritual.RitualStore;
import com.solvinix.network.EventZonePacket;
import com.solvinix.network.FxBurstPacket;
import com.solvinix.roles.RoleService;
import com.solvinix.social.AddressHash;
import com.solvinix.tracking.AfkDetector;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChestBlock;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * L'etal du Marchand : on s'arrete pres d'un coffre/tonneau -> etal ouvert ;
 * 3 visiteurs de foyers differents (proxys exclus, jamais celui du maitre) qui
 * flanent dans la zone valident l'etal et creditent le Marchand de foire.
 */
final class FairMarket {

    private static final int COLOR = 0xE3A857;

    /**
     * Anchor of a player's stop: secs is the stop count fed to FairRules, container caches the
     * last block scan, and scanIn counts calls until the next scan.
     */
    private static final class Spot {
        double x, y, z;
        int secs;
        boolean container;
        int scanIn;
    }

    /**
     * Open stall keyed by its owner's UUID: homes holds distinct visitor households, browse holds
     * per-visitor call counts, counted holds visitors already handled, and away counts consecutive
     * calls with the owner out of reach.
     */
    private static final class Stall {
        final UUID id;
        final double x, y, z;
        final String merchantHome;
        final Set<String> homes = new LinkedHashSet<>();
        final Map<UUID, Integer> browse = new HashMap<>();
        final Set<UUID> counted = new LinkedHashSet<>();
        int away;

        Stall(UUID id, double x, double y, double z, String home) {
            this.id = id; this.x = x; this.y = y; this.z = z; this.merchantHome = home;
        }
    }

    private final FairRuntime fair;
    /**
     * Capped at 192 entries by spot; an entry leaves when its player exits the area, goes offline
     * or opens a stall.
     */
    private final Map<UUID, Spot> spots = new HashMap<>();
    /**
     * Insertion order makes sendStalls replay stalls in opening order; spot caps the map at 48
     * stalls.
     */
    private final Map<UUID, Stall> stalls = new LinkedHashMap<>();
    /**
     * Never reset, so stall sub-ids keep cycling across stop calls.
     */
    private int stallSeq;

    FairMarket(FairRuntime fair) { this.fair = fair; }

    void second(ServerLevel level, GameEvent e) {
        AfkDetector afk = Ranks.getAfkDetector();
        for (ServerPlayer p : level.players()) {
            if (p.isSpectator() || stalls.containsKey(p.getUUID())) continue;  // le maitre ne s'etalonne pas
            if (afk != null && !afk.isActive(p)) continue;
            // hors enceinte : pas de scan de blocs, le spot est reinitialise
            double r = fair.radius + 4;
            // The area test uses the radius plus 4 blocks; beyond it the spot is dropped, so
            // coming back starts the stop over.
            if (fair.dist2(p) > r * r) { spots.remove(p.getUUID()); continue; }
            spot(level, p);
        }
        // Spots of players who left the server are purged here, because the loop above only sees
        // players still present.
        spots.keySet().removeIf(u -> level.getServer().getPlayerList().getPlayer(u) == null);
        Iterator<Map.Entry<UUID, Stall>> it = stalls.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Stall> en = it.next();
            ServerPlayer m = level.getServer().getPlayerList().getPlayer(en.getKey());
            Stall s = en.getValue();
            // The owner counts as present only when online, in this level, within 4 blocks
            // horizontally of the anchor (16 is 4 squared) and not AFK.
            boolean here = m != null && m.serverLevel() == level
                    && dist2(m, s) <= 16 && (afk == null || afk.isActive(m));
            if (!here) {
                // An offline owner loses the stall at once; an online owner who is away keeps it
                // for 60 calls and loses it on the 61st.
                if (++s.away <= 60 && m != null) continue;   // 1 min hors zone -> etal demonte
                close(level, s);
                it.remove();
                continue;
            }
            // Any call with the owner present resets the count, so the 60 absent calls must be
            // consecutive.
            s.away = 0;
            visitors(level, m, s, e);
        }
    }

    // ---- l'arret pres d'un coffre ----------------------------------------

    private void spot(ServerLevel level, ServerPlayer p) {
        Spot s = spots.get(p.getUUID());
        if (s == null) {
            if (spots.size() >= 192) return;                 // budget : l'arret attendra
            s = new Spot();
            s.x = p.getX(); s.y = p.getY(); s.z = p.getZ();
            spots.put(p.getUUID(), s);
        }
        double dx = p.getX() - s.x, dy = p.getY() - s.y, dz = p.getZ() - s.z;
        // Vertical movement counts at half weight: a dy of 2 adds 4 * 0.25 = 1, the same as 1
        // block sideways.
        double moved = Math.sqrt(dx * dx + dy * dy * 0.25 + dz * dz);
        // scan de blocs couteux : refait au plus toutes les 10 secondes
        if (--s.scanIn <= 0) { s.container = container(level, p); s.scanIn = 10; }
        int secs = FairRules.stallSecond(s.secs, moved, s.container);
        // hysteresis : seul un vrai deplacement sort de l'arret
        if (secs == 0 && moved > 2.5) {
            // The anchor moves only when the count has dropped to 0 and the player is more than
            // 2.5 from it; smaller drifts keep the old anchor.
            s.x = p.getX(); s.y = p.getY(); s.z = p.getZ();
            s.scanIn = 0;                                    // deplace : rescan immediat
        }
        s.secs = secs;
        // The banner fires only on the call where the count is exactly 60 and a container is near.
        if (s.secs == 60 && s.container) {
            RanksPopups.bannerKeyed(p, "foire_etal", "\uD83E\uDDFA",
                    Component.literal("Ton etal s'installe...")
                            .withStyle(st -> st.withColor(COLOR)),
                    Component.literal("Reste pres de ton coffre encore 1 min"),
                    COLOR, 60);
        }
        // Opening also needs fewer than 48 stalls and no stall within 3 blocks horizontally;
        // otherwise the spot keeps counting.
        if (FairRules.isStall(s.secs) && stalls.size() < 48 && !taken(s)) open(level, p, s);
    }

    private boolean taken(Spot sp) {
        for (Stall s : stalls.values()) {
            double dx = s.x - sp.x, dz = s.z - sp.z;
            if (dx * dx + dz * dz < 9) return true;          // etals espaces de 3 blocs
        }
        return false;
    }

    /** Coffre/tonneau a portee. */
    private static boolean container(ServerLevel level, ServerPlayer p) {
        BlockPos feet = p.blockPosition();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int r = 2;
        for (int dx = -r; dx <= r; dx++)
            for (int dy = -1; dy <= 1; dy++)
                for (int dz = -r; dz <= r; dz++) {
                    m.set(feet.getX() + dx, feet.getY() + dy, feet.getZ() + dz);
                    Block b = level.getBlockState(m).getBlock();
                    if (b instanceof ChestBlock
                            || b instanceof BarrelBlock) return true;
                }
        return false;
    }

    // ---- les etals -------------------------------------------------------

    private void open(ServerLevel level, ServerPlayer p, Spot sp) {
        // The spot is dropped because second skips stall owners from now on.
        spots.remove(p.getUUID());
        fair.noteName(p);
        // By precedence this is 2000 + (stallSeq++ % 50000), so sub-ids cycle from 2000 to 51999;
        // the stall sits at the spot anchor, not at the player's current position.
        Stall s = new Stall(EventStaging.subId(fair.event, 2000 + stallSeq++ % 50000),
                sp.x, sp.y, sp.z, AddressHash.noteHash(p));
        stalls.put(p.getUUID(), s);
        send(level, s, p.getName().getString(), 0);
        FxBurstPacket.sendAt(level, s.x, s.y, s.z, 48, "checkpoint", COLOR, "Etal ouvert", 0);
        RanksPopups.toast(p,
                RanksPopups.Toast.of(
                                RanksPopups.glyphIcon("\uD83E\uDDFA", COLOR),
                                Component.literal("Ton etal est ouvert !")
                                        .withStyle(st -> st.withColor(COLOR)),
                                Component.literal(
                                        "3 visiteurs de foyers differents = Marchand de foire"), COLOR)
                        .ticks(140));
    }

    /**
     * open uses op 0 and close uses op 1; only players in the given level receive the packet.
     */
    private void send(ServerLevel level, Stall s, String name, int op) {
        EventZonePacket pkt = new EventZonePacket(op, s.id, "foire_stall", fair.dim,
                s.x, s.y, s.z, 1.5, COLOR, name);
        for (ServerPlayer q : level.players())
            PacketDistributor.sendToPlayer(q, pkt);
    }

    private void close(ServerLevel level, Stall s) {
        send(level, s, "", 1);
    }

    private static double dist2(ServerPlayer p, Stall s) {
        double dx = p.getX() - s.x, dz = p.getZ() - s.z;
        return dx * dx + dz * dz;
    }

    private void visitors(ServerLevel level, ServerPlayer m, Stall s,
                          GameEvent e) {
        AfkDetector afk = Ranks.getAfkDetector();
        // Browsing range is 5 blocks horizontally (25 is 5 squared) and 4 blocks vertically.
        double r2 = 25;
        for (ServerPlayer q : level.players()) {
            if (q == m || q.isSpectator() || dist2(q, s) > r2
                    || Math.abs(q.getY() - s.y) > 4
                    || s.counted.contains(q.getUUID())
                    || stalls.containsKey(q.getUUID())) continue;   // un maitre d'etal ne compte pas comme visiteur
            if (afk != null && !afk.isActive(q)) continue;
            Integer t = s.browse.get(q.getUUID());
            // At 64 entries only new visitors are refused; visitors already tracked keep counting.
            if (t == null && s.browse.size() >= 64) continue;  // borne la map
            // Entries stay when a visitor walks off, so the 20 calls add up over separate stays.
            int secs = t == null ? 1 : t + 1;
            s.browse.put(q.getUUID(), secs);
            if (secs >= 20) visit(level, m, s, q, e);
        }
    }

    private void visit(ServerLevel level, ServerPlayer m, Stall s, ServerPlayer q,
                       GameEvent e) {
        // The visitor is marked counted before the household test, so a refused household cannot
        // retry at this stall.
        s.counted.add(q.getUUID());
        s.browse.remove(q.getUUID());
        FoireService.grantStamp(e, q);               // le visiteur gagne aussi son tampon
        String h = AddressHash.noteHash(q);
        if (h != null && AddressHash.isProxy(h)) h = null;   // proxy : pas de foyer
        // foyer non ajoute (proxy, maitre, doublon ou plafond) : rien a compter
        if (!FairRules.addHousehold(s.homes, h, s.merchantHome,
                32)) return;
        int n = s.homes.size();
        // stallHomes keeps the highest household count this owner has reached over all their
        // stalls in this fair.
        fair.stallHomes.merge(m.getUUID(), n, Math::max);
        RoleService.creditMarchand(m, q);
        RanksPopups.toast(m,
                RanksPopups.Toast.of(
                                RanksPopups.headIcon(q.getUUID()),
                                Component.literal("Visite a ton etal")
                                        .withStyle(st -> st.withColor(COLOR)),
                                Component.literal(
                                        q.getName().getString() + " \u00b7 "
                                                + Math.min(n, 3) + "/3 foyers"), COLOR)
                        .progress(Math.min(1f, n / 3f)).ticks(90));
        // merchantsCredited.add returns false for a repeat, so credit runs at most once per owner
        // per fair, even after a stall is reopened.
        if (n >= 3 && fair.merchantsCredited.add(m.getUUID()))
            credit(level.getServer(), m);
    }

    private void credit(MinecraftServer server, ServerPlayer m) {
        RitualStore store = RitualStore.get();
        // Without a store, the fair count is taken as 1.
        int fairs = store == null ? 1 : store.addFairMerchant(m.getUUID());
        RanksPopups.toast(m,
                RanksPopups.Toast.of(
                                RanksPopups.badgeIcon(FairRules.MARCHAND_IDS[0]),
                                Component.literal("Marchand de foire !")
                                        .withStyle(st -> st.withColor(COLOR)),
                                Component.literal(
                                        fairs + " foire" + (fairs > 1 ? "s" : "")
                                                + " avec un etal visite par 3 foyers"), COLOR)
                        .ticks(160).summary());
        RanksDatabase db = Ranks.getDatabase();
        PlayerRankData d = db == null ? null : db.loadOffline(m.getUUID());
        // Badges need the owner's saved data; if it cannot be loaded, the owner gets only the
        // toast.
        if (d == null) return;
        // Every tier whose threshold fairs has reached, and whose badge the owner lacks, is
        // granted, so several tiers can be granted in one call.
        for (int i = 0; i < FairRules.MARCHAND_AT.length; i++) {
            if (fairs < FairRules.MARCHAND_AT[i]
                    || d.getEventBadges().getOrDefault(FairRules.MARCHAND_IDS[i], 0) > 0) continue;
            EventReward r = new EventReward();
            r.badge = FairRules.MARCHAND_IDS[i];
            EventRewards.grant(server, m.getUUID(), r,
                    "Marchand de foire : " + fairs + " foire" + (fairs > 1 ? "s" : ""));
        }
    }

    // envoie les etals ouverts a un joueur (connexion)

    void sendStalls(ServerPlayer p) {
        for (Map.Entry<UUID, Stall> en : stalls.entrySet()) {
            Stall s = en.getValue();
            // The name comes from fair.name, keyed by the owner's UUID, rather than from a player
            // object.
            PacketDistributor.sendToPlayer(p, new EventZonePacket(0, s.id, "foire_stall",
                    fair.dim, s.x, s.y, s.z, 1.5, COLOR, fair.name(en.getKey())));
        }
    }

    void stop(ServerLevel level) {
        // With a null level no close packets are sent, but both maps are still cleared.
        if (level != null) for (Stall s : stalls.values()) close(level, s);
        stalls.clear();
        spots.clear();
    }
}

/*
 * Keeps the server-side set of client-mode village simulations (SimBourg), keyed by village id and
 * reconciled against BourgRegistry every 20 ticks by sync. Each tick runs each simulation's
 * once-per-second task, staggered by id. It then rebuilds chunk routing if marked dirty, spends a
 * scan budget on POI observation, and advances and flushes intents for simulations whose figures
 * are live. Watchers are player UUIDs that get a full descriptor snapshot, followed by POI deltas
 * and batched intents. ROUTES lets touch and chunkLoaded reach only the simulations covering a
 * chunk. SIMS, LIST, ROUTES and routesDirty are static state shared by all these methods.
 */
package com.solvinix.town;

import com.solvinix.Ranks;
import com.solvinix.config.RanksConfig;
import com.solvinix.network.town.BourgDescriptorPacket;
import com.solvinix.network.town.BourgForgetPacket;
import com.solvinix.network.town.BourgIntentsPacket;
import com.solvinix.network.town.BourgPoiDeltaPacket;
import com.solvinix.network.town.Intent;
import com.solvinix.network.town.PoiEntry;
import com.solvinix.network.town.RosterEntry;
import com.solvinix.town.sim.PoiTable;
import com.solvinix.town.sim.Roster;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Simulation serveur des villages en mode client.
 * <ul>
 *   <li>Un {@link SimBourg} par village actif, tenu a jour par {@link #sync} ;
 *       les figurines sont liberees quand plus aucun joueur n'est spectateur.</li>
 *   <li>Observation par {@link TownPoiScanner} sous budget ; {@link #touch} ne
 *       fait que mettre une cellule en file.</li>
 * </ul>
 */
final class TownSimServer {

    private TownSimServer() {
    }

    /** Delai sans spectateur avant liberation des figurines. */
    private static final long FIGURES_LINGER = 600;

    /**
     * SIMS keeps insertion order; LIST mirrors its values for iteration in tick, and sync and drop
     * keep the two aligned.
     */
    private static final Map<Integer, SimBourg> SIMS = new LinkedHashMap<>();
    private static final List<SimBourg> LIST = new ArrayList<>();

    /** Routage chunk→simulations par dimension (rebati quand la liste change). */
    private static final Map<ResourceKey<Level>, Long2ObjectOpenHashMap<SimBourg[]>> ROUTES = new HashMap<>();
    /**
     * Set whenever simulation membership changes; tick consumes it by calling rebuildRoutes, and
     * sync also uses it to refresh LIST.
     */
    private static boolean routesDirty = true;

    /** VRAI s'il existe au moins un routage chunk -> simulations. */
    static boolean hasRoutes() {
        return !ROUTES.isEmpty();
    }

    static SimBourg get(int id) {
        return SIMS.get(id);
    }

    static int count() {
        return SIMS.size();
    }

    static Iterable<SimBourg> all() {
        // Returns the live values view, so callers must not iterate it while sync or drop modify
        // SIMS.
        return SIMS.values();
    }

    /** Decharge TOUT. Pas d'envoi reseau. */
    static void clear() {
        // Releases figures before discarding everything, but unlike drop it sends no forget
        // packets and leaves watcher marks and TownViewers untouched.
        for (SimBourg s : SIMS.values()) {
            TownIntents.release(s);
        }
        SIMS.clear();
        LIST.clear();
        ROUTES.clear();
        routesDirty = true;
        TownPoiScanner.clearCache();
    }

    /** Vrai si la simulation client doit tourner pour ce village. */
    static boolean active(Bourg b) {
        RanksConfig cfg = Ranks.getConfig();
        // Every condition must hold; a config that is not yet loaded or a nonzero anchorLostAt
        // keeps the village off the client simulation.
        return b != null && cfg != null
                && cfg.isTownLifeEnabled()
                && !TownService.excludedDim(b.dim)
                && b.clientSim()
                && b.anchorLostAt == 0L;
    }

    /** Rajoute / retire les villages dans la liste (cote serveur). */
    static void sync() {
        BourgRegistry reg = BourgRegistry.get();
        if (reg == null) {
            // Without a registry, every simulation is dropped through drop, so watchers still
            // receive forget packets.
            if (!SIMS.isEmpty()) {
                dropAll();
            }
            return;
        }
        Set<Integer> seen = new HashSet<>();
        for (Bourg b : reg.all()) {
            SimBourg have = SIMS.get(b.id);
            // The dimension's level must also be loaded, so a village in an unloaded dimension is
            // dropped by the cleanup pass below.
            boolean want = active(b) && TownService.levelOf(b.dim) != null;
            if (want) {
                seen.add(b.id);
                // Called for each wanted village on every sync pass, before the client simulation
                // is kept or created.
                TownService.dropServerSim(b);
                // The identity check catches a registry that replaced the Bourg object; a changed
                // radius also forces a rebuild, because routing and chunk ranges derive from r.
                if (have != null && (have.b != b || have.r != b.radius)) {
                    drop(have);
                    have = null;
                }
                if (have == null) {
                    SimBourg s = new SimBourg(b);
                    SIMS.put(b.id, s);
                    routesDirty = true;
                }
            }
        }
        // After the loop, every id in seen has an entry in SIMS, so a size mismatch means stale
        // entries exist; iterating a copy is needed because drop removes from SIMS.
        if (SIMS.size() != seen.size()) {
            for (SimBourg s : new ArrayList<>(SIMS.values())) {
                if (!seen.contains(s.b.id)) {
                    drop(s);
                }
            }
        }
        // drop already removes from LIST, and new simulations set routesDirty, so this catches
        // every addition; LIST then follows SIMS insertion order.
        if (LIST.size() != SIMS.size() || routesDirty) {
            LIST.clear();
            LIST.addAll(SIMS.values());
        }
    }

    /** Decharge UNE simulation : previent ses spectateurs (oubli cote client),
     *  libere les figurines et les vues. */
    static void drop(SimBourg s) {
        SIMS.remove(s.b.id);
        LIST.remove(s);
        MinecraftServer server = TownService.server();
        for (UUID u : s.watchers) {
            // The server may be null; marks are still forgotten for every watcher, and only online
            // players get the packet.
            ServerPlayer p = server != null ? server.getPlayerList().getPlayer(u) : null;
            TownLetters.forgetMarks(u, s.b.id);
            if (p != null) {
                PacketDistributor.sendToPlayer(p, new BourgForgetPacket(s.b.id));
            }
        }
        s.watchers.clear();
        TownIntents.release(s);
        TownViewers.dropBourg(s.b.id);
        routesDirty = true;
    }

    static void dropAll() {
        for (SimBourg s : new ArrayList<>(SIMS.values())) {
            drop(s);
        }
        // drop leaves routesDirty set for a later rebuild; clearing here stops touch and
        // chunkLoaded from routing to dropped simulations in the meantime.
        ROUTES.clear();
    }

    /** Decharge la simulation d'un village, s'il en a une. */
    static void dropBourg(int id) {
        SimBourg s = SIMS.get(id);
        if (s != null) {
            drop(s);
        }
    }

    /** Appele a chaque tick serveur. La tache seconde de chaque village est
     *  decalee selon son id. */
    static void tick(long now, long tickCount) {
        long t0 = TownBench.ON ? System.nanoTime() : 0;
        if (tickCount % 20 == 0) {
            sync();
        }
        // A chaque seconde decalee : scan des colonnes, spectateurs, intentions.
        for (SimBourg s : LIST) {
            // floorMod keeps the phase in 0..19 even for negative ids; for example, id 7 runs at
            // tickCount 13, 33, 53, so about a twentieth of the villages do their second task per
            // tick.
            if (Math.floorMod(tickCount + s.b.id, 20L) == 0) {
                second(s, now);
            }
        }
        // Rebuilding after sync and the second tasks lets simulations added this tick receive
        // touch and chunkLoaded events from now on.
        if (routesDirty) {
            rebuildRoutes();
        }
        if (SIMS.isEmpty()) {
            if (TownBench.ON) {
                TownBench.H.simTick(System.nanoTime() - t0, 0);
            }
            return;
        }
        RanksConfig cfg = Ranks.getConfig();
        // The configured value is multiplied by 1000; with no config the default gives 200 * 1000
        // = 200000.
        long budget = (cfg != null ? cfg.getTownLifePoiScanMicros() : 200) * 1000L;
        int cols = TownPoiScanner.tick(LIST, budget); // observation
        for (SimBourg s : LIST) {
            // Simulations whose figures are released skip intents, scenes and flushing until
            // second re-arms them.
            if (!s.figsLive) {
                continue;
            }
            TownIntents.tick(s, now);
            if (s.shadow != null) {
                ServerLevel level = TownService.levelOf(s.b.dim);
                if (level != null) {
                    TownSimScenes.tick(s, level, now);
                }
            }
            flush(s, now); // envoie la boite d'arrivee
        }
        if (TownBench.ON) {
            TownBench.H.simTick(System.nanoTime() - t0, cols);
        }
    }

    // ------------------------------------------------------------------
    // Tache seconde
    // ------------------------------------------------------------------

    private static void second(SimBourg s, long now) {
        // server is used without a null check further down, once watchers exist.
        MinecraftServer server = TownService.server();
        ServerLevel level = TownService.levelOf(s.b.dim);
        if (level == null) {
            return;
        }
        // Cycle POI : renvoie les lieux modifies (delta).
        List<PoiEntry> ups = TownPoiScanner.second(s, level, now);
        // ready flips only once, after init and place placement; the dirty flag makes the
        // descriptor go out later in this same call.
        if (!s.ready && s.initDone && s.placesAt >= 0) {
            s.ready = true;           // lieux places : le descripteur peut partir
            s.descriptorDirty = true;
        }
        if (!ups.isEmpty() && !s.watchers.isEmpty()) {
            BourgPoiDeltaPacket pkt = new BourgPoiDeltaPacket(
                    s.b.id, ups, now + 60L);
            for (UUID u : s.watchers) {
                ServerPlayer p = server.getPlayerList().getPlayer(u);
                if (p != null) {
                    PacketDistributor.sendToPlayer(p, pkt);
                }
            }
            // Traffic estimate of 22 per entry per watcher; for example, 5 updates to 3 watchers
            // record 330.
            TownBench.H.simDelta(ups.size() * 22L * s.watchers.size());
        }
        if (s.watchers.isEmpty()) {
            // noWatcherSince is -1 while watched; the first unwatched second task stamps the start
            // of the linger period.
            if (s.noWatcherSince < 0) {
                s.noWatcherSince = now;
            }
            // For example, if it has been unwatched since now=1000, figures are released at the
            // first second task with now >= 1600.
            if (s.figsLive && now - s.noWatcherSince >= FIGURES_LINGER) {
                TownIntents.release(s);
            }
            return;
        }
        s.noWatcherSince = -1;
        if (!s.ready) {
            return; // attend l'init et le placement des lieux
        }
        // Re-arm path: figures were released or never populated, so a full population and snapshot
        // replace incremental updates.
        if (!s.figsLive) {
            // Rearmement au retour d'un spectateur : recensement si besoin,
            // puis snapshot complet.
            if (!s.censusDone) {
                TownPoiScanner.census(s, level);
                // The census is repeated on a 1200 step from now, and places are rebuilt with the
                // forced flag so the snapshot reflects the fresh census.
                s.nextCensus = now + 1200;
                TownPoiScanner.rebuildPlaces(s, now, true);
                s.placesDirty = false;
            }
            TownIntents.populate(s, level, now);
            s.outbox.clear(); // le descripteur couvre tout
            s.descriptorDirty = true;
        } else {
            TownIntents.second(s, level, now);
            TownSimInteract.second(s, now);
            TownSimScenes.second(s, level, now);
            TownGuests.secondSim(s, level, now);
            TownInns.secondSim(s, level, now);
        }
        // A dirty descriptor resends the full snapshot to every online watcher and discards queued
        // intents that the snapshot already covers; otherwise the queued intents go out as a
        // batch.
        if (s.descriptorDirty) {
            s.descriptorDirty = false;
            s.outbox.clear();
            for (UUID u : s.watchers) {
                ServerPlayer p = server.getPlayerList().getPlayer(u);
                if (p != null) {
                    sendDescriptor(s, p, now);
                }
            }
        } else {
            flush(s, now);
        }
    }

    /** Vide la boite d'arrivee eventuelle vers tous les spectateurs (≤ 128/paquet). */
    private static void flush(SimBourg s, long now) {
        if (s.outbox.isEmpty()) {
            return;
        }
        // With nobody watching, queued intents are dropped instead of piling up.
        if (s.watchers.isEmpty()) {
            s.outbox.clear();
            return;
        }
        MinecraftServer server = TownService.server();
        List<Intent> all = s.outbox;
        // Intents are sent in packets of at most 128; for example, 300 queued intents go out as
        // 128, 128 and 44, and each watcher receives all three.
        for (int i = 0; i < all.size(); i += 128) {
            // Each part is copied because a subList is a view that becomes invalid once the outbox
            // is cleared below.
            List<Intent> part = new ArrayList<>(all.subList(i,
                    Math.min(all.size(), i + 128)));
            BourgIntentsPacket pkt = new BourgIntentsPacket(s.b.id, now, part);
            for (UUID u : s.watchers) {
                ServerPlayer p = server.getPlayerList().getPlayer(u);
                if (p != null) {
                    PacketDistributor.sendToPlayer(p, pkt);
                }
            }
            TownBench.H.simIntents(part.size(), part.size() * 24L * s.watchers.size());
        }
        all.clear();
    }

    /**
     * Un joueur devient spectateur : il recoit le descripteur tout de suite si
     * les lieux sont prets et les figurines vivantes, sinon plus tard par
     * {@link #tick}.
     *
     * @return la simulation du village, ou {@code null} s'il n'est pas actif.
     */
    static SimBourg watch(Bourg b, ServerPlayer p, long now) {
        SimBourg s = SIMS.get(b.id);
        // Returns null for an inactive village and also when the simulation belongs to a replaced
        // Bourg object that sync has not yet rebuilt.
        if (s == null || s.b != b) {
            return null;
        }
        s.watchers.add(p.getUUID());
        s.noWatcherSince = -1;
        // Otherwise the snapshot follows from second, once ready is set or once the re-arm path
        // marks the descriptor dirty.
        if (s.ready && s.figsLive) {
            sendDescriptor(s, p, now);
        }
        return s;
    }

    static void unwatch(int bourgId, UUID player) {
        SimBourg s = SIMS.get(bourgId);
        if (s != null) {
            // No packet is sent here; second sees the empty watchers and starts the linger timer.
            s.watchers.remove(player);
        }
    }

    /** Un look vient de changer : le prochain tick repousse le descripteur. */
    static void onLookChanged(Bourg b) {
        SimBourg s = SIMS.get(b.id);
        if (s != null) {
            // The resend happens at the village's next second task, for all watchers at once, and
            // queued intents are discarded.
            s.descriptorDirty = true;
        }
    }

    static void sendDescriptor(SimBourg s, ServerPlayer p, long now) {
        Bourg b = s.b;
        int[] col = TownBanner.colors(b);
        // Les lieux partent en snapshot (≤ 1024 entrees) : les deltas du
        // cycle vivant (TownPoiScanner.second) portent ensuite les variations.
        PoiTable t = s.town.pois;
        // Only the first 1024 indices are sent; for example, a table of 1500 entries sends indices
        // 0 to 1023.
        List<PoiEntry> pois = new ArrayList<>(Math.min(1024, t.size()));
        for (int i = 0; i < t.size() && pois.size() < 1024; i++) {
            pois.add(TownPoiScanner.entry(t, i));
        }
        Roster ro = s.town.roster;
        List<RosterEntry> roster = new ArrayList<>(ro.size());
        for (int i = 0; i < ro.size(); i++) {
            // The roster id is narrowed to a byte for the packet.
            roster.add(new RosterEntry((byte) ro.id(i), ro.trade(i), ro.seed(i)));
        }
        List<Intent> intents = new ArrayList<>(ro.size());
        for (SimBourg.SimFig f : s.figs) {
            // Only figures with a current intent are included, capped at 128.
            if (f != null && f.cur != null && intents.size() < 128) {
                intents.add(f.cur);
            }
        }
        // Claims are capped at the first 512 keys.
        List<Long> claims = s.claimKeys.size() <= 512
                ? List.copyOf(s.claimKeys)
                : List.copyOf(s.claimKeys.subList(0, 512));
        PacketDistributor.sendToPlayer(p, new BourgDescriptorPacket(
                b.id, b.dim, b.pos(), (byte) b.radius, s.town.salt, now,
                (byte) col[0], (byte) col[1], (byte) b.ambiance, b.name, b.founderName,
                TownRequests.attitude(b, p), pois, roster, intents, claims,
                TownSimInteract.view(s, p), TownSimScenes.wire(s), TownGuests.infos(s),
                TownService.rumors(b, p), TownDev.info(b)));
        // These hooks run after the descriptor is sent, so their follow-ups reach the client after
        // the snapshot.
        TownBrawls.afterSnapshot(b, p);
        TownGarrison.afterSnapshot(b, p);
        // Size estimate: for example, 10 POIs, 4 roster entries, 4 intents and no claims give 120
        // + 220 + 24 + 96 = 460.
        TownBench.H.simDescriptor(120 + pois.size() * 22 + roster.size() * 6 + intents.size() * 24
                + claims.size() * 8L);
    }

    // ------------------------------------------------------------------
    // Routage chunk → simulations
    // ------------------------------------------------------------------

    private static long key(int cx, int cz) {
        // cx fills the high 32 bits and cz the low 32; the mask stops a negative cz from
        // sign-extending over cx, so cx=1, cz=-1 gives 0x00000001FFFFFFFF.
        return ((long) cx << 32) | (cz & 0xffffffffL);
    }

    private static void rebuildRoutes() {
        routesDirty = false;
        ROUTES.clear();
        // Lists are built first, then frozen into arrays so that touch iterates plain arrays.
        Map<ResourceKey<Level>, Long2ObjectOpenHashMap<List<SimBourg>>> tmp = new HashMap<>();
        for (SimBourg s : SIMS.values()) {
            ServerLevel level = TownService.levelOf(s.b.dim);
            // A simulation whose level is not loaded gets no routes, so block changes there are
            // not forwarded.
            if (level == null) {
                continue;
            }
            Long2ObjectOpenHashMap<List<SimBourg>> m = tmp.computeIfAbsent(
                    level.dimension(), k -> new Long2ObjectOpenHashMap<>());
            int r = s.r;
            // Covers the bounding square of the radius; the arithmetic shift floors negatives, so
            // ox=-5, r=20 gives cx from -25>>4=-2 to 15>>4=0, three chunks per axis.
            for (int cx = (s.ox - r) >> 4; cx <= (s.ox + r) >> 4; cx++) {
                for (int cz = (s.oz - r) >> 4; cz <= (s.oz + r) >> 4; cz++) {
                    // Overlapping villages share a chunk entry, so one block change can reach
                    // several simulations.
                    m.computeIfAbsent(key(cx, cz), k -> new ArrayList<>(1)).add(s);
                }
            }
        }
        for (Map.Entry<ResourceKey<Level>, Long2ObjectOpenHashMap<List<SimBourg>>> e : tmp.entrySet()) {
            Long2ObjectOpenHashMap<SimBourg[]> out = new Long2ObjectOpenHashMap<>();
            for (var c : e.getValue().long2ObjectEntrySet()) {
                out.put(c.getLongKey(), c.getValue().toArray(new SimBourg[0]));
            }
            ROUTES.put(e.getKey(), out);
        }
    }

    /**
     * Hook d'encre (un bloc vient de changer) : met la cellule en file pour
     * chaque simulation qui couvre le chunk.
     */
    static void touch(Level level, int x, int z) {
        if (ROUTES.isEmpty()) {
            return;
        }
        Long2ObjectOpenHashMap<SimBourg[]> m = ROUTES.get(level.dimension());
        if (m == null) {
            return;
        }
        // Block coordinates map to their chunk by a floor shift of 4, which matches the keys built
        // in rebuildRoutes.
        SimBourg[] hit = m.get(key(x >> 4, z >> 4));
        if (hit == null) {
            return;
        }
        for (SimBourg s : hit) {
            // Each covering simulation queues its own cell for these block coordinates.
            s.enqueue(s.cellAt(x, z));
        }
    }

    /** Chunk charge : le met en file pour chaque simulation qui le couvre. */
    static void chunkLoaded(ResourceKey<Level> dim, int cx, int cz) {
        if (ROUTES.isEmpty()) {
            return;
        }
        Long2ObjectOpenHashMap<SimBourg[]> m = ROUTES.get(dim);
        // A dimension with no routes yields no hit, so the chunk is ignored.
        SimBourg[] hit = m != null ? m.get(key(cx, cz)) : null;
        if (hit != null) {
            for (SimBourg s : hit) {
                TownPoiScanner.enqueueChunk(s, cx, cz);
            }
        }
    }

    // ------------------------------------------------------------------
    // Observabilite
    // ------------------------------------------------------------------

    /** Etat du village en mode client (scan O(lieux), hors chemin chaud). */
    static String describe(Bourg b) {
        SimBourg s = SIMS.get(b.id);
        if (s == null) {
            return "mode client : inactif (dimension exclue ou villages desactives)";
        }
        long now = TownService.now();
        int live = 0;
        for (int i = 0; i < s.town.pois.size(); i++) {
            // Only entries whose removal stamp is Long.MAX_VALUE count as live places.
            if (s.town.pois.removed(i) == Long.MAX_VALUE) {
                live++;
            }
        }
        int[] c = TownIntents.counts(s, now);
        String why = TownIntents.hiddenWhy(s, now);
        // The phase reported is ready first, then initDone, and otherwise the column scan is still
        // running.
        return "mode client : " + (s.ready ? "lieux prets" : s.initDone ? "calcul des lieux" : "scan des colonnes")
                + ", " + live + " lieux, "
                + TownPoiScanner.unknown(s) + "/" + TownPoiScanner.circleColumns(s) + " colonnes inconnues, "
                + s.watchers.size() + " spectateur(s), "
                + (s.figsLive ? c[0] + " habitants (" + c[1] + " dehors)"
                        : "habitants au repos")
                + (why.isEmpty() ? "" : ", caches (" + why + ")")
                + (s.frozen(now) ? ", lieux figes" : "");
    }
}

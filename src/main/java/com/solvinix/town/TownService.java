/*
 * Runs the server side of living villages (bourgs). Server start builds the bourg registry and
 * clears runtime state, and server stop saves and clears it. A village is woken into a TownState
 * when needed and ticked while awake. After a while with no watcher it goes back to sleep, and its
 * grid may be kept "warm" for a quick reuse. STATES, WARM and FORCE_SLEEP are shared static maps
 * keyed by bourg id, read and changed by the tick, the wake/sleep paths and the settings handler.
 * Every handler here depends on onServerStarted having installed the registry first: until then,
 * and again after stopping, the tick handler returns at once. Settings packets, plan requests,
 * rumors and outgoing snapshot and trip packets for watching players are also handled here.
 */
package com.solvinix.town;

import com.solvinix.Ranks;
import com.solvinix.compat.ftbchunks.FtbClaims;
import com.solvinix.config.RanksConfig;
import com.solvinix.data.Belvedere;
import com.solvinix.data.BelvedereRegistry;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.RanksDatabase;
import com.solvinix.data.TravelLog;
import com.solvinix.data.TravelPlace;
import com.solvinix.data.Warp;
import com.solvinix.data.WarpRegistry;
import com.solvinix.events.TravelGradient;
import com.solvinix.moderation.StaffPerms;
import com.solvinix.moderation.VanishService;
import com.solvinix.network.town.BourgDescription;
import com.solvinix.network.town.BourgForgetPacket;
import com.solvinix.network.town.BourgPlanPacket;
import com.solvinix.network.town.BourgSettingsPacket;
import com.solvinix.network.town.BourgSnapshotPacket;
import com.solvinix.network.town.BourgSummary;
import com.solvinix.network.town.BourgTripsPacket;
import com.solvinix.network.town.OpenBourgScreenPacket;
import com.solvinix.network.town.Rumor;
import com.solvinix.network.town.TownFigure;
import com.solvinix.permission.RanksPermissionHandler;
import com.solvinix.social.SkyService;
import com.solvinix.town.sim.DevRules;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.AbstractBannerBlock;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.block.entity.BannerPatternLayers;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Simulation serveur des villages vivants : reveil et sommeil des bourgs, tick, paquets vers les
 * spectateurs et ecran de reglages.
 */
@EventBusSubscriber(modid = "ranks")
public final class TownService {

    /** Noeud permission qui donne le manage de n'importe quel bourg (staff). */
    public static final String MANAGE_NODE = "ranks.bourg.manage";

    /**
     * Limits checked by staffRadiusRefusal for staff villages, both ends inclusive: a requested
     * radius of 15 or 65 is refused, while 16 and 64 pass on to the spacing check.
     */
    public static final int STAFF_RADIUS_MIN = 16;
    public static final int STAFF_RADIUS_MAX = 64;

    /**
     * Holds only static members and is never instantiated.
     */
    private TownService() {}

    /**
     * The once-per-second block in onServerTick runs when tickCount is a multiple of this, so
     * every 20 server ticks.
     */
    private static final int TICK_INTERVAL = 20;
    /** Delai minimal entre deux demandes de plan d'un meme joueur. */
    private static final long PLAN_COOLDOWN = 100;
    /** Ticks sans spectateur avant de s'endormir. */
    private static final long SLEEP_AFTER = 600L;
    /** Duree du mode chantier (ticks). */
    private static final long CHANTIER_TICKS = 36000L;

    /**
     * Awake villages keyed by bourg id, iterated in wake order by the tick. A bourg is never in
     * both STATES and WARM: wake removes the WARM entry before putting, and sleep removes from
     * both maps first.
     */
    private static final Map<Integer, TownState> STATES = new LinkedHashMap<>();
    /** Villages endormis dont la grille est gardee un moment (ordre d'insertion). */
    private static final Map<Integer, TownState> WARM = new LinkedHashMap<>();
    /** Bourgs endormis de force : tick jusqu'auquel ils ne peuvent pas se reveiller. */
    private static final Map<Integer, Long> FORCE_SLEEP = new HashMap<>();
    /**
     * Game time of each player's last throttled settings action. handleSettings drops a second
     * action that arrives less than 2 ticks later. The map is cleared whole past 512 entries and
     * per player at logout.
     */
    private static final Map<UUID, Long> LAST_ACTION = new HashMap<>();
    /**
     * Game time of each player's last plan request, checked against PLAN_COOLDOWN in showPlan and
     * bounded and cleared in the same way as LAST_ACTION.
     */
    private static final Map<UUID, Long> LAST_PLAN = new HashMap<>();

    /**
     * Cached result of the ftbchunks check: null means not looked up yet. resetRuntime sets it
     * back to null so each server start checks again.
     */
    private static Boolean ftb = null;
    /**
     * Server ticks counted since class load; resetRuntime does not reset it. It drives the
     * 1-second cadence, the one-in-five simulation stagger and the 200-tick reservation purge.
     */
    private static long tickCount = 0;
    /**
     * Accessor for the other town classes. It is null before the first start and after stopping.
     */
    static MinecraftServer server() { return server; }
    /**
     * Set by onServerStarted and cleared on stopping. onServerTick also sets it if a tick arrives
     * while it is null.
     */
    private static MinecraftServer server;

    /**
     * Average tick time converted from nanoseconds to milliseconds: 45,000,000 ns gives 45.0.
     * Returns 0 when no server is running.
     */
    static double mspt() { return server != null ? server.getAverageTickTimeNanos() / 1_000_000.0 : 0; }
    /**
     * Overworld game time, the one clock used for every deadline in this class (warmUntil,
     * FORCE_SLEEP, cooldowns, chantier). It is 0 without a server.
     */
    static long now() { return server != null ? server.overworld().getGameTime() : 0; }
    static TownState state(int bourgId) { return STATES.get(bourgId); }
    /**
     * Returns the live values view of STATES rather than a copy, so it reflects later wakes and
     * sleeps.
     */
    static Iterable<TownState> awake() { return STATES.values(); }
    static int awakeCount() { return STATES.size(); }

    /**
     * Looked up once per server run. A null ModList is cached as false until the next
     * resetRuntime.
     */
    static boolean ftbLoaded() {
        if (ftb == null) ftb = ModList.get() != null && ModList.get().isLoaded("ftbchunks");
        return ftb;
    }

    /**
     * Gives null for a null dim, an unparseable id, no server, or a dimension the server does not
     * have. Every caller treats null as "skip this bourg".
     */
    static ServerLevel levelOf(String dim) {
        ResourceLocation rl = dim != null ? ResourceLocation.tryParse(dim) : null;
        return rl != null && server != null
                ? server.getLevel(ResourceKey.create(Registries.DIMENSION, rl)) : null;
    }

    /** Donjons Ranks et dimensions exclues par la config : pas de village vivant. */
    static boolean excludedDim(String dim) {
        // A null dimension counts as excluded, so wake refuses such a bourg.
        if (dim == null) return true;
        // Every dimension whose id starts with the "ranksdonjon:" namespace is excluded, whatever
        // the config says.
        if (dim.startsWith("ranksdonjon:")) return true;
        // With no config loaded, only the prefix rule above applies and every other dimension is
        // allowed.
        RanksConfig cfg = Ranks.getConfig();
        return cfg != null && cfg.getTownLifeExcludedDimensions().contains(dim);
    }

    /**
     * Staff comes from any of three sources: vanilla permission level 2, a StaffPerms admin, or a
     * staff grant of MANAGE_NODE. A null player is never staff.
     */
    static boolean isStaff(ServerPlayer p) {
        return p != null && (p.hasPermissions(2) || StaffPerms.isAdmin(p)
                || RanksPermissionHandler.staffGrants(p, MANAGE_NODE));
    }

    /** Droits d'edition : le fondateur, un membre de la team, ou le staff si le village n'a pas de team. */
    static boolean canEdit(ServerPlayer p, Bourg b) {
        // Checks run in order. The founder can always edit. A village with no team is editable by
        // staff only. A team village needs membership through FTB claims, so without ftbchunks
        // only its founder can edit it.
        if (p == null || b == null) return false;
        if (p.getUUID().equals(b.founder)) return true;
        if (b.team == null) return isStaff(p);
        return ftbLoaded() && FtbClaims.teamMembers(b.team).contains(p.getUUID());
    }

    /** Edition OU echevinage. */
    static boolean canManage(ServerPlayer p, Bourg b) {
        // Adds council echevins to the editors. A null player fails both parts, because canEdit
        // also returns false for null.
        return canEdit(p, b) || (p != null && TownCouncil.isEchevin(b, p.getUUID()));
    }

    /** Edition, ou staff : permet de MONTRER le plan. */
    static boolean canModerate(ServerPlayer p, Bourg b) {
        // Lets staff show a plan even for a village they cannot edit. This is used by showPlan.
        return canEdit(p, b) || isStaff(p);
    }

    /** Renommage par le staff : le fondateur connecte est prevenu. */
    static void staffRename(Bourg b, String name, String staffName) {
        // The old name is captured before applyRename overwrites it, so the founder's message can
        // quote both names.
        String old = b.name;
        // The "staff <name>" label only goes into applyRename's log line.
        applyRename(b, name, "staff " + staffName);
        TownPrestige.onVillageChanged(b.id);
        // The founder is told only if online. An offline founder gets no later notice from this
        // method.
        ServerPlayer owner = server != null && b.founder != null
                ? server.getPlayerList().getPlayer(b.founder) : null;
        if (owner != null) tell(owner, "Le staff a renomme ton village « " + old + " » en « "
                + name + " ».", ChatFormatting.YELLOW);
    }

    /** Le rename en soi : nom, sauvegarde, renvoi des snapshots aux joueurs qui regardent. */
    static void applyRename(Bourg b, String name, String who) {
        // Kept only for the log line, since b.name is replaced on the next line.
        String old = b.name;
        b.name = name;
        BourgRegistry reg = BourgRegistry.get();
        // Marks the registry dirty so the next flushIfDirty in the tick writes the new name to
        // disk.
        if (reg != null) reg.markDirty();
        Ranks.LOGGER.info("[bourg] {} renamed bourg #{} '{}' -> '{}'", who, b.id, old, name);
        TownState s = STATES.get(b.id);
        // Only an awake village has watchers to refresh. A sleeping one sends its new name on its
        // next snapshot.
        if (s != null) resendSnapshots(s);
        // Also notifies the client-simulated side, which does not go through STATES.
        TownSimServer.onLookChanged(b);
    }

    /** Recuperation des dons : un membre de la team, ou le staff (village sans team). */
    static boolean canCollect(ServerPlayer p, Bourg b) {
        // Mirrors canEdit for villages with no team (staff only). Team villages rely on
        // TownRequests.member instead of founder or FTB checks.
        if (p == null || b == null) return false;
        return b.team == null ? isStaff(p) : TownRequests.member(b, p);
    }

    static boolean sameDim(ServerPlayer p, Bourg b) {
        // Compares the player's dimension id string with the bourg's stored dim, e.g.
        // "minecraft:overworld".
        return p.serverLevel().dimension().location().toString().equals(b.dim);
    }

    /** Spectateur ou vanished : ne compte pas comme joueur present. */
    static boolean ignored(ServerPlayer p) {
        // Used by nearest and playersAround, so spectators and vanished staff neither attract
        // villagers nor count as nearby.
        return p.isSpectator() || VanishService.isVanished(p);
    }

    /**
     * Missing config means disabled, and the tick then puts every village to sleep.
     */
    private static boolean enabled() {
        RanksConfig cfg = Ranks.getConfig();
        return cfg != null && cfg.isTownLifeEnabled();
    }

    // ── Cycle de vie du serveur ───────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent e) {
        // The server reference and the registry are installed before resetRuntime and the
        // subsystem init calls. onServerTick does nothing until BourgRegistry has an instance.
        server = e.getServer();
        BourgRegistry reg = new BourgRegistry();
        // The registry is loaded from the world's root folder with the server's registry access.
        reg.init(server.getWorldPath(LevelResource.ROOT), server.registryAccess());
        BourgRegistry.setInstance(reg);
        resetRuntime();
        TownLetters.init(server);
        TownGuests.init(server);
        TownRelations.init(server);
        TownRivalries.init(server);
        TownDiplomacy.init(server);
        TownTwins.init(server);
        TownGarrison.init(server);
        TownCouncil.init(server);
        TownJournal.init(server);
        // Village production is given TownRewards.villageStamp as its souvenir hook for this
        // server run.
        TownProduction.souvenirHook = TownRewards::villageStamp;
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent e) {
        // Saves before the subsystems stop and before the instance is cleared. After
        // setInstance(null), any later tick returns at once.
        BourgRegistry reg = BourgRegistry.get();
        if (reg != null) reg.save();
        TownGuests.stop();
        TownRelations.stop();
        TownRivalries.stop();
        TownDiplomacy.stop();
        TownTwins.stop();
        TownGarrison.stop();
        TownLetters.stop();
        TownCouncil.stop();
        TownJournal.stop();
        BourgRegistry.setInstance(null);
        resetRuntime();
        // Cleared last, after resetRuntime, so that step still sees the server reference.
        server = null;
    }

    /**
     * Each awake and warm TownState has its own runtime reset before the maps are emptied. The
     * same reset runs at start and at stop, so states, caches and cooldowns from one server run do
     * not carry into the next.
     */
    private static void resetRuntime() {
        for (TownState s : STATES.values()) s.resetRuntime();
        for (TownState s : WARM.values()) s.resetRuntime();
        STATES.clear();
        WARM.clear();
        FORCE_SLEEP.clear();
        LAST_ACTION.clear();
        LAST_PLAN.clear();
        TownViewers.clear();
        TownPool.clear();
        TownBanner.clear();
        TownMast.clear();
        TownBlocks.clearCache();
        TownPathfinder.clearCache();
        TownChangeWatcher.clear();
        TownScanner.clear();
        TownRequests.clear();
        TownSimServer.clear();
        TownBuildings.clear();
        TownDev.clear();
        TownCamp.clear();
        TownBrawls.clear();
        TownBench.H.clear();
        // Forces a fresh ftbchunks check on the next call.
        ftb = null;
    }

    /** Tags recharges : les classifications de blocs en cache deviennent fausses. */
    @SubscribeEvent
    public static void onTags(TagsUpdatedEvent e) {
        // Only a server data reload (datapacks and tags) clears the block classification caches.
        // Client-side tag syncs are ignored.
        if (e.getUpdateCause() != TagsUpdatedEvent.UpdateCause.SERVER_DATA_LOAD) return;
        TownBlocks.clearCache();
        TownPoiScanner.clearCache();
        TownBuildings.clearCache();
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Every per-player registry, including both cooldown maps, drops the player so these maps
        // do not grow with players who left.
        TownViewers.logout(e.getEntity().getUUID());
        TownLetters.onLogout(e.getEntity().getUUID());
        TownRelations.onLogout(e.getEntity().getUUID());
        TownRivalries.onLogout(e.getEntity().getUUID());
        TownDiplomacy.onLogout(e.getEntity().getUUID());
        TownTwins.onLogout(e.getEntity().getUUID());
        TownGarrison.onLogout(e.getEntity().getUUID());
        LAST_ACTION.remove(e.getEntity().getUUID());
        LAST_PLAN.remove(e.getEntity().getUUID());
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock e) {
        // HIGH priority lets TownRivalries see the click before normal-priority handlers of the
        // same event.
        TownRivalries.onRightClickBlock(e);
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        // A player who changes dimension can no longer see the old villages, so the player is
        // removed as a watcher of all of them.
        if (e.getEntity() instanceof ServerPlayer p) TownViewers.forgetAll(p, true);
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent e) {
        // Respawn resets the player's watched villages in the same way and lets TownLetters react.
        if (e.getEntity() instanceof ServerPlayer p) {
            TownViewers.forgetAll(p, true);
            TownLetters.onRespawn(p);
        }
    }

    // ── Tick ─────────────────────────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post e) {
        // Fallback for a tick arriving before onServerStarted has set the reference.
        if (server == null) server = e.getServer();
        BourgRegistry reg = BourgRegistry.get();
        // No registry (before start or after stop) means nothing to simulate.
        if (reg == null) return;

        // Banner and mast tasks and the change-watcher drain run even while village life is
        // disabled.
        TownBanner.runTasks();
        TownMast.runTasks();
        TownChangeWatcher.drain();

        long now = now();
        // Incremented before any modulo test below, so the first counted tick is 1.
        tickCount++;

        // When disabled, all awake villages sleep and client sims are dropped. Dirty data is still
        // flushed every 20 ticks, and nothing else runs.
        if (!enabled()) {
            if (!STATES.isEmpty()) sleepAll();
            if (TownSimServer.count() > 0) TownSimServer.dropAll();
            if (tickCount % 20 == 0) reg.flushIfDirty();
            return;
        }

        // Called once per enabled tick, before any pathfinding done by the simulation below.
        TownPathfinder.newTick();

        // Cadence 1 s.
        if (tickCount % TICK_INTERVAL == 0) {
            reg.flushIfDirty();
            TownViewers.update(server, now);
            second(now);
            TownLetters.second(now);
            TownGuests.network(now);
            TownRelations.second(now);
            TownDelegations.second(now);
            TownRivalries.second(now);
            TownDiplomacy.second(now);
            TownBrawls.second(now);
            TownTwins.second(now);
            TownGarrison.second(now);
            TownDev.second(now);
            TownCouncil.second();
            TownJournal.second(server);
            TownInauguration.second(server);
            // Reconciliation basse frequence des bourgs charges.
            if (now - lastReconcile >= RECONCILE_EVERY || now < lastReconcile) {
                lastReconcile = now;
                reconcileLoaded();
            }
        }

        // Routes are rebuilt from awake and warm states together, as given by routed().
        TownChangeWatcher.rebuildRoutes(routed());
        TownSimServer.tick(now, tickCount);
        TownGarrison.tick(now);
        TownBuildings.tick(now);

        // The client-sim, garrison and building ticks above run even with no awake village. The
        // scanner and the per-village loop do not.
        if (STATES.isEmpty()) return;

        TownScanner.tick(STATES.values(), now);

        for (TownState s : STATES.values()) {
            // Returns whether the grid changed this tick. This is tested only once the village is
            // ready.
            boolean changed = s.maybeBuild(now);
            ServerLevel level = s.level(server);
            if (level == null) continue;
            // A village stays not ready until its grid is built. becomeReady then runs once, and
            // simulation is skipped on this tick either way.
            if (!s.ready) {
                if (s.grid.built) becomeReady(s, level, now);
                continue;
            }
            if (changed) TownSim.afterRebuild(s, now);
            // Simulation des habitants un tick sur cinq, decalee par bourg.
            if ((tickCount + s.b.id) % 5 == 0) {
                TownSim.tick(s, level, now, playersAround(s, level), s.nearX, s.nearZ);
                TownGuests.tick(s, now);
            }
            TownScenes.tick(s, now);
            TownSim.flushDetached(s);
        }
        // Trips queued by any village this tick are sent once, after the loop.
        flushTrips(now);
        TownScenes.flush(STATES.values());
    }

    /** Intervalle de reconciliation des bourgs charges (ticks). */
    private static final long RECONCILE_EVERY = 600;
    /**
     * Starts at 0, so the first reconcile waits until game time reaches RECONCILE_EVERY.
     */
    private static long lastReconcile = 0;

    /**
     * Villages to put to sleep are collected first and slept after the loop. sleep removes from
     * STATES, and doing that inside this iterator loop would throw
     * ConcurrentModificationException.
     */
    private static void second(long now) {
        Iterator<TownState> it = STATES.values().iterator();
        List<TownState> toSleep = null;
        // Not null here, because onServerTick returned earlier when the registry was missing.
        BourgRegistry reg = BourgRegistry.get();
        while (it.hasNext()) {
            TownState s = it.next();
            // Bourg supprime ou remplace dans le registre : on l'endort.
            if (reg.get(s.b.id) != s.b) {
                if (toSleep == null) toSleep = new ArrayList<>();
                toSleep.add(s);
                continue;
            }
            ServerLevel level = s.level(server);
            if (level == null) continue;
            // Claims are refreshed when never checked (negative timestamp), every CLAIM_CHECK
            // ticks, or when the clock went backwards.
            if (s.claimCheckedAt < 0 || now - s.claimCheckedAt >= CLAIM_CHECK || now < s.claimCheckedAt) {
                s.refreshClaims(level, now);
            }
            // The no-watcher timer starts on the first second with no watcher. With noWatcherSince
            // 1000, the village sleeps at 1600 unless forceAwakeUntil is still later than now.
            if (s.watchers.isEmpty()) {
                if (s.noWatcherSince < 0) s.noWatcherSince = now;
                if (now - s.noWatcherSince >= SLEEP_AFTER && s.forceAwakeUntil <= now) {
                    if (toSleep == null) toSleep = new ArrayList<>();
                    toSleep.add(s);
                    continue;
                }
            } else {
                // Any watcher resets the timer, so the 600 ticks must be continuous.
                s.noWatcherSince = -1;
            }
            // Claims and the watcher timer still apply to a village whose plan is not ready. The
            // simulation steps below do not run for it.
            if (!s.ready) continue; // plan pas encore pret
            nearest(s, level);
            TownSim.second(s, level, now);
            TownRequests.second(s, now);
            TownTrades.second(s, now);
            TownScenes.second(s, now);
            TownGuests.second(s, now);
            TownSim.flushDetached(s);
            // Purge periodique des reservations.
            if (tickCount % 200 == 0) TownSim.pruneReservations(s, now);
        }
        // Only villages still present unchanged in the registry keep a warm grid. Removed or
        // replaced ones are slept with their grid thrown away.
        if (toSleep != null) for (TownState s : toSleep) sleep(s, reg.get(s.b.id) == s.b);
        // Warm grids are expired once per second, after any new ones were added above.
        expireWarm(now);
    }

    private static void nearest(TownState s, ServerLevel level) {
        // Search radius is radius + 16, compared squared: radius 32 gives 48² = 2304. Because the
        // test is <=, a later player at exactly the same distance replaces an earlier one. Both
        // coordinates stay NaN when nobody qualifies.
        double best = (s.b.radius + 16.0) * (s.b.radius + 16.0);
        s.nearX = Double.NaN;
        s.nearZ = Double.NaN;
        for (ServerPlayer p : level.players()) {
            if (ignored(p)) continue;
            double d = s.b.dist2(p.getX(), p.getZ());
            if (d <= best) {
                best = d;
                s.nearX = p.getX();
                s.nearZ = p.getZ();
            }
        }
    }

    private static List<ServerPlayer> playersAround(TownState s, ServerLevel level) {
        List<ServerPlayer> out = null;
        // A tighter ring of radius + 8 than nearest uses. With no player inside, it returns the
        // shared List.of() without allocating.
        double r2 = (s.b.radius + 8.0) * (s.b.radius + 8.0);
        for (ServerPlayer p : level.players()) {
            if (ignored(p)) continue;
            if (s.b.dist2(p.getX(), p.getZ()) > r2) continue;
            if (out == null) out = new ArrayList<>(2);
            out.add(p);
        }
        return out == null ? List.of() : out;
    }

    // ── Veille / reveil ──────────────────────────────────────────────────────────────────────

    /** Reveille le bourg ; null s'il ne peut pas l'etre maintenant. */
    static TownState wake(Bourg b, long now) {
        // An awake village is returned as is, skipping every check below.
        TownState s = STATES.get(b.id);
        if (s != null) return s;
        // Each following guard returns null without creating any state. The first one is disabled
        // village life or an excluded dimension.
        if (!enabled() || excludedDim(b.dim)) return null;
        // Mat disparu : village suspendu.
        if (b.anchorLostAt != 0) return null;
        // Runs before the client-sim check, so it also runs for villages simulated by clients.
        TownBanner.captureLoaded(b);
        if (b.clientSim()) return null; // simule cote client : pas de TownState serveur
        Long until = FORCE_SLEEP.get(b.id);
        // A force-sleep deadline still in the future blocks the wake. forceWake removes the entry
        // first.
        if (until != null && until > now) return null;
        ServerLevel level = levelOf(b.dim);
        if (level == null) return null;
        // Tiede : le meme bourg, au meme rayon, avant l'echeance, reprend sa grille gardee.
        TownState warm = WARM.remove(b.id);
        // The warm entry is always removed from WARM. It is reused only if it is the same Bourg
        // object, has the same radius, has not expired and has a built grid. Otherwise a fresh
        // TownState is built below.
        if (warm != null && warm.b == b && warm.grid.r == b.radius
                && now < warm.warmUntil && warm.grid.built) {
            warm.warmUntil = 0;
            // With ready set to false, the tick's loop calls becomeReady again, which repopulates
            // figures and resends snapshots.
            warm.ready = false;
            warm.hostileNear = false;
            warm.hostileCount = 0;
            warm.noWatcherSince = -1;
            warm.refreshClaims(level, now);
            STATES.put(b.id, warm);
            // Adding to STATES changes the routed set and the scan order, so both indexes are
            // marked stale.
            TownChangeWatcher.markRoutesDirty();
            TownScanner.invalidateOrder();
            return warm;
        }
        // A new state starts with no grid. The tick builds it through maybeBuild, then becomeReady
        // runs.
        s = new TownState(b, now);
        s.refreshClaims(level, now);
        STATES.put(b.id, s);
        TownChangeWatcher.markRoutesDirty();
        TownScanner.invalidateOrder();
        return s;
    }

    /** Retire la simulation serveur du bourg, eveillee ou tiede. */
    static void dropServerSim(Bourg b) {
        // An awake village is slept without keeping its grid. Any warm copy is discarded as well.
        TownState s = STATES.get(b.id);
        if (s != null) sleep(s);
        if (WARM.remove(b.id) != null) TownChangeWatcher.markRoutesDirty();
    }

    /** Eveilles + tiedes : l'ensemble donne a l'index de routage. */
    static Iterable<TownState> routed() {
        // Returns the live STATES view when nothing is warm, and otherwise a new combined list.
        if (WARM.isEmpty()) return STATES.values();
        List<TownState> all = new ArrayList<>(STATES.size() + WARM.size());
        all.addAll(STATES.values());
        all.addAll(WARM.values());
        return all;
    }

    /** Nombre de grilles tiedes. */
    static int warmCount() { return WARM.size(); }

    /** Retire les grilles tiedes expirees ou dont l'echeance est incoherente. */
    private static void expireWarm(long now) {
        if (WARM.isEmpty()) return;
        // Removes entries that are past warmUntil, or whose warmUntil is more than 72,000 ticks
        // ahead of now. With warmUntil 80,000 and now 5,000, 5,000 < 8,000, so the entry is
        // removed.
        boolean removed = WARM.values().removeIf(w -> now >= w.warmUntil || now < w.warmUntil - 72_000);
        if (removed) TownChangeWatcher.markRoutesDirty();
    }

    /**
     * Called once per wake, when the grid first reports built. It captures weather and slot, takes
     * the trade census and populates figures. It then sends the full snapshot to current watchers
     * and the plan to everyone who asked while it was computing.
     */
    private static void becomeReady(TownState s, ServerLevel level, long now) {
        s.ready = true;
        s.slot = TownSim.slotOf(level);
        s.raining = level.isRaining();
        s.thunder = level.isThundering();
        TownTrades.census(s, level);
        // Next census after 600 ticks, plus (id mod 30) seconds to spread villages. Id 7 gives now
        // + 600 + 140 = now + 740. floorMod keeps the offset non-negative for negative ids.
        s.nextCensus = now + 600L + Math.floorMod(s.b.id, 30) * 20L;
        TownSim.populate(s, now);
        // Trips queued before readiness are dropped, since the snapshot below already carries
        // every figure.
        for (TownSim.Fig f : s.pending) f.queued = false;
        s.pending.clear();
        for (UUID u : s.watchers) {
            ServerPlayer p = server.getPlayerList().getPlayer(u);
            if (p != null) sendSnapshot(s, p);
        }
        for (UUID u : s.planRequests) {
            ServerPlayer p = server.getPlayerList().getPlayer(u);
            if (p != null) sendPlan(p, s);
        }
        // Requests are served once. A later request goes through showPlan again.
        s.planRequests.clear();
    }

    /** Endort le village sans garder sa grille. */
    static void sleep(TownState s) { sleep(s, false); }

    /**
     * Endort un village. {@code warm} : garde sa grille quelques minutes (reglage) pour un reveil
     * rapide ; sinon la grille est jetee.
     */
    static void sleep(TownState s, boolean warm) {
        // Removed from both maps first, so a WARM put below goes to the end of the insertion
        // order.
        STATES.remove(s.b.id);
        WARM.remove(s.b.id);
        s.resetRuntime();
        // Letter marks are forgotten for every watcher, online or not. Only online ones are sent
        // the forget packet.
        for (UUID u : s.watchers) {
            ServerPlayer p = server != null ? server.getPlayerList().getPlayer(u) : null;
            TownLetters.forgetMarks(u, s.b.id);
            if (p != null) {
                PacketDistributor.sendToPlayer(p, new BourgForgetPacket(s.b.id));
            }
        }
        s.watchers.clear();
        // Watchers are cleared both on the state and in TownViewers, so a later wake starts with
        // no watchers.
        TownViewers.dropBourg(s.b.id);
        // Grille gardee seulement si les reglages l'autorisent (duree et nombre maximum).
        RanksConfig cfg = Ranks.getConfig();
        int minutes = cfg != null ? cfg.getTownLifeWarmSleepMinutes() : 0;
        int max = cfg != null ? cfg.getTownLifeWarmGridsMax() : 0;
        // A warm grid needs a warm request, both settings above zero, a built grid and village
        // life still enabled.
        if (warm && minutes > 0 && max > 0 && s.grid.built && enabled()) {
            s.ready = false;
            // Minutes converted at 1,200 ticks each: 5 minutes gives now + 6,000.
            s.warmUntil = now() + minutes * 1200L;
            // A forced-awake deadline does not carry into a later wake of this warm state.
            s.forceAwakeUntil = 0;
            s.planRequests.clear();
            WARM.put(s.b.id, s);
            // Evicts the oldest insertions first. With max 2 and three warm grids, the one put
            // earliest is dropped.
            while (WARM.size() > max) { // eviction par ordre d'insertion
                Integer oldest = WARM.keySet().iterator().next();
                WARM.remove(oldest);
            }
        } else {
            // A grid not kept warm has its path caches cleared.
            s.grid.clearPathCaches();
        }
        TownChangeWatcher.markRoutesDirty();
        TownScanner.invalidateOrder();
    }

    private static void sleepAll() {
        // Iterates a copy, because sleep removes from STATES.
        for (TownState s : new ArrayList<>(STATES.values())) sleep(s);
        if (!WARM.isEmpty()) { WARM.clear(); TownChangeWatcher.markRoutesDirty(); }
    }

    /** Reveille de force le village et le garde eveille 6000 ticks. */
    static boolean forceWake(Bourg b) {
        // Clears any force-sleep first, since wake refuses a village whose force-sleep deadline
        // has not passed.
        FORCE_SLEEP.remove(b.id);
        TownState s = wake(b, now());
        if (s == null) return false;
        // Keeps the village awake for 6,000 ticks even with no watcher. second() only sleeps it
        // after this time passes.
        s.forceAwakeUntil = now() + 6000;
        return true;
    }

    /** Endort le village et empeche son reveil pendant 1200 ticks. */
    static void forceSleep(Bourg b) {
        TownState s = STATES.get(b.id);
        if (s != null) sleep(s);
        if (WARM.remove(b.id) != null) TownChangeWatcher.markRoutesDirty();
        // The whole map is cleared past 256 entries, which also lifts every other pending
        // force-sleep.
        if (FORCE_SLEEP.size() > 256) FORCE_SLEEP.clear();
        // wake refuses this village while game time is below now + 1,200.
        FORCE_SLEEP.put(b.id, now() + 1200);
    }

    /** Retire un bourg du registre et nettoie tout son etat runtime. */
    static void removeBourg(Bourg b, String why) {
        BourgRegistry reg = BourgRegistry.get();
        // Nothing happens for a bourg the registry no longer holds, so a second call is harmless.
        if (reg == null || reg.get(b.id) == null) return;
        TownState s = STATES.get(b.id);
        // Simulation is stopped before any subsystem is told. Donations are released before the
        // registry entry goes.
        if (s != null) sleep(s);
        if (WARM.remove(b.id) != null) TownChangeWatcher.markRoutesDirty();
        TownSimServer.dropBourg(b.id);
        TownLetters.onBourgRemoved(b);
        TownGuests.onBourgRemoved(b);
        TownRelations.onBourgRemoved(b);
        TownRivalries.onBourgRemoved(b);
        TownDiplomacy.onBourgRemoved(b);
        TownTwins.onBourgRemoved(b);
        TownGarrison.onBourgRemoved(b);
        TownProduction.onBourgRemoved(b);
        TownCouncil.onBourgRemoved(b.id);
        TownJournal.onBourgRemoved(b.id);
        releaseDonations(b);
        reg.remove(b.id);
        // Prestige and the team pool are updated after removal, so they no longer count this
        // village.
        TownPrestige.onVillageChanged(b.id);
        TownPool.invalidate(b.team);
        FORCE_SLEEP.remove(b.id);
        Ranks.LOGGER.info("[bourg] bourg #{} '{}' removed ({})", b.id, b.name, why);
    }

    /**
     * Rend les dons d'un village supprime : laches a la banniere si son chunk est charge, sinon
     * gardes pour le fondateur jusqu'a sa prochaine connexion.
     */
    private static void releaseDonations(Bourg b) {
        if (b.donations.isEmpty()) return;
        // The list is copied and the bourg's own list emptied before the items are dropped or
        // kept.
        List<ItemStack> items = new ArrayList<>(b.donations);
        b.donations.clear();
        ServerLevel level = levelOf(b.dim);
        // getChunkNow : ne charge jamais le chunk.
        if (level != null && level.getChunkSource().getChunkNow(b.x >> 4, b.z >> 4) != null) {
            for (ItemStack st : items) {
                // Each stack is dropped as a copy at the centre of the banner block.
                Containers.dropItemStack(level, b.x + 0.5, b.y + 0.5, b.z + 0.5, st.copy());
            }
            Ranks.LOGGER.info("[bourg] {} donated stack(s) of bourg #{} dropped at its banner",
                    items.size(), b.id);
            return;
        }
        // Monde absent ou chunk non charge : rendu differe au fondateur.
        BourgRegistry reg = BourgRegistry.get();
        UUID owner = b.founder;
        if (reg != null && owner != null) {
            // Kept stacks are handed back by onLogin through takePending.
            reg.addPending(owner, items);
            Ranks.LOGGER.info("[bourg] {} donated stack(s) of bourg #{} kept for {} (next login)",
                    items.size(), b.id, owner);
        }
    }

    /** Rend les dons gardes quand le joueur se reconnecte. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        // Returned donations and the login hooks below run only for server players once the
        // registry exists.
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        BourgRegistry reg = BourgRegistry.get();
        if (reg == null) return;
        TownLetters.onLogin(p);
        TownRelations.onLogin(p);
        TownRivalries.onLogin(p);
        TownDiplomacy.onLogin(p);
        TownTwins.onLogin(p);
        TownGarrison.onLogin(p);
        TownRegister.sendMine(p, false);
        // n sums the original counts before insertion. Inventory.add shrinks the stack it is
        // given, so any part that did not fit is dropped at the player's feet.
        List<ItemStack> items = reg.takePending(p.getUUID());
        if (items.isEmpty()) return;
        int n = 0;
        for (ItemStack st : items) {
            n += st.getCount();
            ItemStack leftover = st.copy();
            if (!p.getInventory().add(leftover) && !leftover.isEmpty()) p.drop(leftover, false);
        }
        // The message counts every returned item, whether it went into the inventory or was
        // dropped.
        tell(p, n + " objet(s) donne(s) a ton ancien village te sont rendus.", ChatFormatting.GREEN);
    }

    /** Intervalle de verification des claims (ticks). */
    private static final long CLAIM_CHECK = 600;

    /**
     * Verifie que la banniere (ou le mat) de chaque bourg dont le chunk est charge est toujours la ;
     * sinon retire le bourg. Les suppressions se font apres le parcours du registre.
     */
    private static void reconcileLoaded() {
        // Looks only at bourgs whose chunk is already loaded, and never loads a chunk itself.
        BourgRegistry reg = BourgRegistry.get();
        if (reg == null || reg.size() == 0) return;
        List<Bourg> gone = null;
        List<Bourg> masts = null;
        for (Bourg b : reg.all()) {
            ServerLevel level = levelOf(b.dim);
            if (level == null) continue;
            // getChunkNow : ne charge jamais le chunk.
            LevelChunk chunk = level.getChunkSource().getChunkNow(b.x >> 4, b.z >> 4);
            if (chunk == null) continue; // non charge : ignore
            BlockState st = chunk.getBlockState(b.pos());
            // Sans ancre : une banniere presente garde le bourg ; sinon le mat est verifie par TownMast.check.
            if (b.anchor == null && (!TownMast.isAnchorBlock(st) || st.getBlock() instanceof AbstractBannerBlock)) {
                if (!(st.getBlock() instanceof AbstractBannerBlock)) {
                    if (gone == null) gone = new ArrayList<>();
                    gone.add(b);
                }
                continue;
            }
            if (masts == null) masts = new ArrayList<>();
            masts.add(b);
        }
        // Removals happen after the loop, so the registry is not changed while reg.all() is being
        // walked.
        if (gone != null) for (Bourg b : gone) removeBourg(b, "banniere absente");
        if (masts != null) for (Bourg b : masts) {
            ServerLevel level = levelOf(b.dim);
            // The identity check skips bourgs that an earlier removal in this pass already took
            // out.
            if (level != null && reg.get(b.id) == b && !TownMast.check(level, b)) removeBourg(b, "banniere absente");
        }
    }

    // ── Paquets sortants ─────────────────────────────────────────────────────────────────────

    /** Envoie l'etat complet du village ; les figures au-dela des 128 premieres suivent en BourgTripsPacket. */
    static void sendSnapshot(TownState s, ServerPlayer p) {
        // Sends the full village state: radius, colours, names, rumors, requests, scenes, guests
        // and development info.
        Bourg b = s.b;
        int[] col = TownBanner.colors(b);
        List<TownFigure> all = new ArrayList<>(s.figs.size() + s.guests.size());
        // Detached figures are left out of the snapshot, for both residents and guests.
        for (TownSim.Fig f : s.figs) if (!f.detached) all.add(f.packet(s.grid));
        for (TownSim.Fig f : s.guests) if (!f.detached) all.add(f.packet(s.grid));
        int cap = 128;
        // The first 128 figures go in the snapshot itself, copied into a new list.
        List<TownFigure> head = all.size() <= cap ? all : new ArrayList<>(all.subList(0, cap));
        long now = now();
        PacketDistributor.sendToPlayer(p, new BourgSnapshotPacket(b.id, b.dim, b.pos(),
                (byte) b.radius, (byte) col[0], (byte) col[1], (byte) b.ambiance,
                b.name, b.founderName, now, head, rumors(b, p), TownRequests.attitude(b, p),
                TownRequests.view(s, p), TownScenes.wire(s), TownGuests.infos(s),
                TownDev.info(b)));
        // Brawls, garrison and wars add their own packets after the snapshot.
        TownBrawls.afterSnapshot(b, p);
        TownGarrison.afterSnapshot(b, p);
        TownWars.afterSnapshot(b, p);
        if (TownBench.ON) {
            int snapPts = 0;
            for (TownFigure tf : all) snapPts += tf.points().size();
            TownBench.H.snapshot(all.size(), snapPts);
        }
        // Le reste suit en BourgTripsPacket, par parts de 64.
        for (int i = cap; i < all.size(); i += 64) {
            List<TownFigure> part = new ArrayList<>(all.subList(i, Math.min(all.size(), i + 64)));
            PacketDistributor.sendToPlayer(p, new BourgTripsPacket(b.id, now, part));
        }
    }

    private static void resendSnapshots(TownState s) {
        // Nothing is sent before the village is ready. becomeReady sends snapshots itself.
        if (!s.ready || server == null) return;
        // Les trajets en attente sont inclus dans le nouveau snapshot.
        for (TownSim.Fig f : s.pending) f.queued = false;
        s.pending.clear();
        for (UUID u : s.watchers) {
            ServerPlayer p = server.getPlayerList().getPlayer(u);
            if (p != null) sendSnapshot(s, p);
        }
    }

    /** Le developpement du village a change : renvoie les snapshots. */
    static void devChanged(Bourg b) {
        // Refreshes watchers after a development change, both for the awake state and for the
        // client-simulated side.
        TownState s = STATES.get(b.id);
        if (s != null) resendSnapshots(s);
        TownSimServer.onLookChanged(b);
    }

    /** L'apparence du village a change : renvoie les snapshots. */
    static void onLookChanged(Bourg b) {
        TownState s = STATES.get(b.id);
        if (s != null) resendSnapshots(s);
        TownSimServer.onLookChanged(b);
        // Unlike devChanged, a look change also marks the sky service dirty.
        SkyService.markDirty();
    }

    /**
     * Pending trips are always drained, even for a village that is not ready or has no watcher, so
     * the queue cannot build up between ticks.
     */
    private static void flushTrips(long now) {
        for (TownState s : STATES.values()) {
            if (s.pending.isEmpty()) continue;
            List<TownFigure> list = new ArrayList<>(s.pending.size());
            // Each figure's queued flag is cleared as it leaves the pending list.
            for (TownSim.Fig f : s.pending) { f.queued = false; list.add(f.packet(s.grid)); }
            s.pending.clear();
            if (!s.ready || s.watchers.isEmpty()) continue;
            // Envoi par parts de 64 figures ; un meme paquet pour tous les spectateurs.
            for (int i = 0; i < list.size(); i += 64) {
                // A list of 64 or fewer is sent as is. Longer ones are cut into copied slices of
                // 64.
                List<TownFigure> part = list.size() <= 64 ? list
                        : new ArrayList<>(list.subList(i, Math.min(list.size(), i + 64)));
                // One packet object per part is shared by every watcher.
                BourgTripsPacket pkt = new BourgTripsPacket(s.b.id, now, part);
                if (TownBench.ON) {
                    int pts = 0;
                    for (TownFigure tf : part) pts += tf.points().size();
                    TownBench.H.trips(part.size(), pts, s.watchers.size());
                }
                for (UUID u : s.watchers) {
                    ServerPlayer p = server.getPlayerList().getPlayer(u);
                    if (p != null) PacketDistributor.sendToPlayer(p, pkt);
                }
            }
        }
    }

    // ── Rumeurs ──────────────────────────────────────────────────────────────────────────────

    static List<Rumor> rumors(Bourg b, ServerPlayer p) {
        // Returns no rumors unless rumors are enabled and both the database and the player's data
        // exist.
        RanksConfig cfg = Ranks.getConfig();
        RanksDatabase db = Ranks.getDatabase();
        if (cfg == null || !cfg.isTownLifeRumors() || db == null) return List.of();
        PlayerRankData d = db.get(p.getUUID());
        if (d == null) return List.of();
        TravelLog log = d.getTravelLog();
        List<TravelPlace> cand = new ArrayList<>();
        // Squared village radius. consider skips places within the village itself.
        double r2 = (double) b.radius * b.radius;
        WarpRegistry warps = Ranks.getWarps();
        if (warps != null) for (Warp w : warps.all()) consider(cand, w, b, p, log, r2);
        BelvedereRegistry belv = BelvedereRegistry.get();
        if (belv != null) for (Belvedere v : belv.all()) consider(cand, v, b, p, log, r2);
        if (cand.isEmpty()) return List.of();
        // Least-discovered places come first, and ties go to the place nearest the village.
        cand.sort(Comparator.comparingInt((TravelPlace t) -> t.stats().discoveries())
                .thenComparingDouble(t -> b.dist2(t.placeX(), t.placeZ())));
        List<Rumor> out = new ArrayList<>(3);
        for (TravelPlace t : cand) {
            // At most three rumors, taken from the front of the sorted list.
            if (out.size() >= 3) break;
            // Places the player should only know roughly get blurred coordinates, then both are
            // floored to ints.
            boolean fuzzy = TravelGradient.fuzzyFor(p.getUUID(), t, log);
            double rx = fuzzy ? TravelGradient.blurX(t) : t.placeX();
            double rz = fuzzy ? TravelGradient.blurZ(t) : t.placeZ();
            // The last byte is 1 for a belvedere and 0 for any other place.
            out.add(new Rumor(t.placeId(), t.placeName(),
                    (int) Math.floor(rx), (int) Math.floor(rz),
                    t.isBelvedere() ? (byte) 1 : (byte) 0));
        }
        return out;
    }

    private static void consider(List<TravelPlace> out, TravelPlace t, Bourg b, ServerPlayer p,
                                 TravelLog log, double r2) {
        // A place qualifies only if it is discoverable, not owned by this player and not already
        // in the player's travel log.
        if (t == null || !t.discoverable() || p.getUUID().equals(t.placeOwner())
                || log.has(t.placeId())) return;
        // It must also be in the same dimension and strictly outside the village radius.
        if (!b.dim.equals(t.placeDim()) || b.dist2(t.placeX(), t.placeZ()) <= r2) return;
        out.add(t);
    }

    // ── Ecran de reglages ────────────────────────────────────────────────────────────────────

    static void openScreen(ServerPlayer p, Bourg b) { openScreen(p, b, false); }

    /** Ouvre l'ecran du village ; {@code editDescription} ouvre directement l'edition de la description. */
    static void openScreen(ServerPlayer p, Bourg b, boolean editDescription) {
        // Opening also sends the register and lets relations and twins attach their data. A
        // refresh sends only the screen packet.
        PacketDistributor.sendToPlayer(p, screenPacket(p, b, true, editDescription));
        TownRegister.send(p, b);
        TownRelations.onScreenOpened(p, b);
        TownTwins.onScreenOpened(p, b);
    }

    /** Rafraichit un ecran deja ouvert. */
    static void refreshScreen(ServerPlayer p, Bourg b) {
        PacketDistributor.sendToPlayer(p, screenPacket(p, b, false, false));
    }

    /** Corps commun des deux ; {@code open} distingue ouverture et rafraichissement. */
    private static OpenBourgScreenPacket screenPacket(ServerPlayer p, Bourg b, boolean open, boolean editDescription) {
        // Shared builder. It reads the team's pool and the awake state when there is one, and
        // otherwise falls back to stored figures.
        RanksConfig cfg = Ranks.getConfig();
        TownPool.Pool pool = TownPool.of(b.team);
        int used = TownPool.usedElsewhere(b, pool);
        int popMax = TownPool.popMax(b);
        TownState s = STATES.get(b.id);
        boolean built = s != null && s.grid.built;
        int phase = pool.phase();
        int[] col = TownBanner.colors(b);
        // Shows "Staff" for a village with no team, and an empty name when ftbchunks is absent.
        String teamName = b.team == null ? "Staff" : (ftbLoaded() ? FtbClaims.teamName(b.team) : "");
        List<BourgSummary> team = new ArrayList<>();
        BourgRegistry reg = BourgRegistry.get();
        // A village with a team lists its team's villages, and otherwise only itself, capped at
        // eight summaries.
        List<Bourg> mine = b.team != null && reg != null ? reg.ofTeam(b.team) : List.of(b);
        for (Bourg o : mine) {
            if (team.size() >= 8) break;
            team.add(new BourgSummary(o.id, o.name, o.dim, o.pos(), (byte) TownPool.effective(o), (byte) o.radius));
        }
        // En developpement, la population affichee est bornee au logement et la ligne vient de TownDev.
        boolean dev = TownDev.active(b);
        // Edition : droits d'edition, et staff ou proche du village.
        boolean edit = canEdit(p, b) && (isStaff(p) || TownRegister.near(p, b));
        return new OpenBourgScreenPacket(b.id, b.name, teamName, (byte) b.radius,
                (byte) Math.min(dev ? Math.min(b.population, popMax) : b.population, 127), (byte) popMax,
                (short) pool.total(), (short) pool.base(), (short) pool.build(),
                (short) pool.group(), (short) pool.fame(), (short) used,
                dev ? TownDev.line(b) : nextTierText(cfg, b, phase),
                (byte) b.ambiance, (byte) col[0], (byte) col[1],
                built ? s.grid.walkable : b.lastCells, (byte) Math.min(127, built ? s.grid.houses() : b.lastHouses),
                built ? s.grid.placesText() : "plan calcule a ton approche",
                (byte) TownTrades.metiersUnlocked(b, built ? s.grid : null, phase),
                Math.max(0, b.chantierUntil), edit,
                !canEdit(p, b) && isStaff(p)
                        ? "Lecture seule (staff). Renommer : /rank admin village renommer"
                        : warning(b, s),
                team, open,
                (short) Math.max(0, Math.min(32767, pool.avgRep())), (short) pool.grade(),
                repNextText(cfg, b, pool),
                (short) Math.min(32767, b.donationCount()),
                canCollect(p, b) && (edit || isStaff(p)),
                built ? TownTrades.tradeHint(s) : "",
                TownDev.on(b),
                b.description == null ? "" : b.description, (short) BourgDescription.cleanTags(b.descTags),
                !canEdit(p, b) && isStaff(p),
                editDescription && canEdit(p, b),
                b.clientSim(),
                edit && staffVillage(b) && isStaff(p));
    }

    /** Prochaine phase qui apporte des habitants ou debloque un metier. */
    private static String nextTierText(RanksConfig cfg, Bourg b, int phase) {
        // grade is min(5, phase/2). The loop returns the first later phase that adds villagers or
        // unlocks a trade. Phase 3 gives grade 1, and phase 4 adds min(5, 2) − 1 = 1 and unlocks
        // the miller: "Phase 4 : +1 habitant, debloque le meunier". From phase 10 on, nothing is
        // left.
        if (b.team == null || cfg == null) return "";
        int grade = Math.min(5, Math.max(0, phase) / 2);
        for (int ph = Math.max(1, phase) + 1; ph <= 10; ph++) {
            int more = Math.min(5, ph / 2) - grade; // +1 habitant a chaque phase paire
            String unlock = ph == 2 ? "le crieur" : ph == 3 ? "le chasseur" : ph == 4 ? "le meunier"
                    : ph == 6 ? "la dame noble" : "";
            if (more <= 0 && unlock.isEmpty()) continue;
            StringBuilder sb = new StringBuilder("Phase ").append(ph).append(" : ");
            if (more > 0) sb.append("+").append(more).append(more > 1 ? " habitants" : " habitant");
            if (!unlock.isEmpty()) sb.append(more > 0 ? ", " : "").append("debloque ").append(unlock);
            return sb.toString();
        }
        return ""; // aucun palier restant
    }

    /** Prochain habitant gagne par la reputation. */
    private static String repNextText(RanksConfig cfg, Bourg b, TownPool.Pool pool) {
        // The next multiple of the divisor above the current average: avgRep 250 with divisor 100
        // gives 300. Past 1000 nothing is shown.
        if (b.team == null || cfg == null) return "";
        int div = cfg.getTownLifeRepDivisor();
        int next = (pool.avgRep() / div + 1) * div;
        if (next > 1000) return "";
        return "Reputation " + next + " : +1 habitant";
    }

    /**
     * Checks run in order, and the first problem found is the one shown. An empty string means no
     * warning.
     */
    private static String warning(Bourg b, TownState s) {
        if (!enabled()) return "Les villages vivants sont desactives sur ce serveur.";
        if (excludedDim(b.dim)) return "Dimension exclue : personne ne viendra ici.";
        if (b.team != null && ftbLoaded()) {
            ServerLevel level = levelOf(b.dim);
            // Owner of the claim at the banner's chunk. No claim (null) or another team both count
            // as out of claim.
            UUID t = level != null ? FtbClaims.teamAt(level, b.x >> 4, b.z >> 4) : null;
            if (!b.team.equals(t)) {
                return "Hors claim : " + (b.isMast() ? "le mat" : "la banniere")
                        + " n'est plus dans un claim du proprietaire, le village dort.";
            }
        }
        if (b.anchorLostAt != 0) {
            return "Mat disparu : village suspendu (staff : /rank admin village mat reparer "
                    + b.id + ").";
        }
        long now = now();
        // The checks from here on need an awake state. A sleeping village with no earlier problem
        // shows no warning.
        if (s != null && s.frozen(now)) return "Plan fige 5 min : trop de travaux en cours.";
        if (s != null && s.grid.built && s.grid.walkable == 0) {
            return "Aucune case praticable autour " + (b.isMast() ? "du mat" : "de la banniere")
                    + " (dehors, sol plat).";
        }
        if (s != null && s.ready && s.hostileNear) return "Monstre dans la zone : habitants a l'abri.";
        if (s != null && !s.grid.built) return "Plan en cours de calcul (quelques secondes)...";
        return "";
    }

    /**
     * Actions 7, 40 and 9–15 are routed first, with their own rules. Every other action is
     * throttled, needs edit rights and, unless staff, presence near the village.
     */
    public static void handleSettings(ServerPlayer p, BourgSettingsPacket msg) {
        BourgRegistry reg = BourgRegistry.get();
        if (reg == null || msg == null) return;
        Bourg b = reg.get(msg.bourgId());
        if (b == null) return;
        long now = now();

        // 7 : montrer le plan, avant le delai anti-spam (showPlan a le sien).
        if (msg.action() == 7) {
            // showPlan applies its own 100-tick cooldown instead of the 2-tick throttle below.
            showPlan(p, b, now);
            return;
        }

        // 40 : inspection des maisons (village en developpement).
        if (msg.action() == 40) {
            if (!TownDev.on(b)) return;
            if (!canManage(p, b)) {
                tell(p, "Seuls le proprietaire du village et ses echevins peuvent faire inspecter ses maisons.",
                        ChatFormatting.RED);
                return;
            }
            boolean show = "montrer".equals(msg.text());
            int v = msg.value();
            if (!show) {
                // Keeps v only for a known building rule or the values 100 and 101. Anything else
                // becomes -1.
                int only = !BuildingRules.known(v) && v != 100 && v != 101 ? -1 : v;
                TownSurvey.start(p, b, only);
                return;
            }
            TownBuildings.verify(p, b, v, true);
            return;
        }

        // 9 a 15 : jumelages, geres par TownTwins avant le delai anti-spam.
        if (msg.action() >= 9 && msg.action() <= 15) {
            TownTwins.handle(p, b, msg.action(), msg.value(), msg.text());
            return;
        }

        Long last = LAST_ACTION.get(p.getUUID());
        // Blocks an action less than 2 ticks after the last one. A negative difference from the
        // clock going back never blocks.
        if (last != null && now - last >= 0 && now - last < 2) {
            refreshScreen(p, b);
            return;
        }
        if (LAST_ACTION.size() > 512) LAST_ACTION.clear();
        LAST_ACTION.put(p.getUUID(), now);

        if (!canEdit(p, b)) {
            tell(p, "Seul le proprietaire du village peut le regler.", ChatFormatting.RED);
            refreshScreen(p, b);
            return;
        }
        // Hors staff, il faut etre dans la dimension et pres du village.
        double reach = Math.max(48.0, b.radius);
        if (!isStaff(p) && (!p.serverLevel().dimension().location().toString().equals(b.dim)
                || b.dist2(p.getX(), p.getZ()) > reach * reach)) {
            tell(p, "Approche-toi " + (b.isMast() ? "du mat" : "de la banniere")
                    + " pour regler le village.", ChatFormatting.RED);
            refreshScreen(p, b);
            return;
        }

        // Flags set by the cases and applied after the switch. resleep takes precedence over
        // snapshot.
        boolean snapshot = false;
        boolean resleep = false;
        int v = msg.value();
        switch (msg.action()) {
            case 0 -> {
                // Village staff regle par le staff : rayon libre dans les limites staff.
                if (staffVillage(b) && isStaff(p)) {
                    String no = staffRadiusRefusal(b, v);
                    if (no != null) tell(p, no, ChatFormatting.RED);
                    else if (v != b.radius) { b.radius = v; resleep = true; reg.bumpVersion(); TownFields.onWake(b); }
                    break;
                }
                // A radius that clampRadius would change is refused rather than adjusted.
                int r = Bourg.clampRadius(v);
                if (r != v) {
                    tell(p, "Rayon " + v + " non autorise sur ce serveur (rayons permis : "
                            + (Ranks.getConfig() != null ? Ranks.getConfig().getTownLifeRadii()
                               : Arrays.toString(Bourg.RADII)) + ").", ChatFormatting.RED);
                    break;
                }
                // En developpement, le rayon ne grandit qu'avec le palier du village (hors staff).
                if (TownDev.active(b) && !isStaff(p) && r > b.radius && r > TownCamp.maxRadius(b)) {
                    tell(p, "Au palier " + DevRules.TIER_NAMES[TownCamp.tier(b)]
                            + ", ton village peut aller jusqu'a " + TownCamp.maxRadius(b)
                            + " blocs : le rayon grandit avec le village (Village : 10 habitants"
                            + " loges, Grand village : 25, Cite : 50).", ChatFormatting.RED);
                    break;
                }
                // Le rayon ne doit pas toucher un village voisin.
                String clash = spacingClash(b, r);
                if (clash != null) { tell(p, clash, ChatFormatting.RED); break; }
                // bumpVersion marks the change, and resleep makes the grid rebuild at the new
                // radius.
                if (r != b.radius) { b.radius = r; resleep = true; reg.bumpVersion(); }
            }
            case 1 -> {
                int max = TownPool.popMax(b);
                // Clamped to 0..popMax. In development, a slider at or past the maximum sets the
                // target to 100.
                b.population = Math.max(0, Math.min(max, v));
                // En developpement, pousser le curseur au maximum vise 100 habitants.
                if (TownDev.active(b) && v >= max) b.population = 100;
                TownPool.invalidate(b.team);
            }
            // Ambiance accepts 0–2 and colours accept dye ids 0–15. Only the background colour
            // also repaints the banner.
            case 2 -> { if (v >= 0 && v <= 2) { b.ambiance = v; snapshot = true; } }
            case 3 -> { if (v >= 0 && v < 16) { b.colorBg = v; b.colorsManual = true; recolor(b, DyeColor.byId(v)); snapshot = true; } }
            case 4 -> { if (v >= 0 && v < 16) { b.colorFg = v; b.colorsManual = true; snapshot = true; } }
            case 5 -> {
                // Names are sanitized first. An empty result is refused, and an unchanged name
                // does nothing.
                String n = Bourg.sanitizeName(msg.text());
                if (n.isEmpty()) {
                    tell(p, "Nom vide : choisis un nom pour ton village.", ChatFormatting.RED);
                    break;
                }
                if (n.equals(b.name)) break;
                // Renommage non gratuit : TownPrestige demande confirmation.
                if (!TownPrestige.renameFree(p, b)) { TownPrestige.askRename(p, b, n); break; }
                Ranks.LOGGER.info("[bourg] {} renamed bourg #{} '{}' -> '{}'",
                        p.getGameProfile().getName(), b.id, b.name, n);
                b.name = n; TownPrestige.noteNamed(b); snapshot = true;
            }
            case 6 -> {
                // Toggles the mode: an active chantier ends at 0, otherwise it lasts 36,000 ticks.
                // The message tests the new value.
                b.chantierUntil = b.chantierUntil > now ? 0 : now + CHANTIER_TICKS;
                tell(p, b.chantierUntil > 0
                        ? "Mode chantier : les habitants restent chez eux pendant 30 min."
                        : "Fin du chantier : les habitants ressortent.", ChatFormatting.YELLOW);
            }
            case 8 -> {
                // Collecting donations is checked separately, through canCollect.
                if (!canCollect(p, b)) {
                    tell(p, "Seul le proprietaire du village peut recuperer les dons.", ChatFormatting.RED);
                    break;
                }
                int n = TownRequests.collect(p, b);
                tell(p, n > 0 ? (n + " objet(s) donne(s) par les visiteurs recupere(s).")
                              : "La boite a dons est vide.",
                        n > 0 ? ChatFormatting.GREEN : ChatFormatting.GRAY);
            }
            default -> {}
        }
        // The registry is marked dirty after every action that reached the switch.
        reg.markDirty();
        TownState s = STATES.get(b.id);
        if (s != null) {
            // A radius change sleeps the village without keeping its grid, so the next wake builds
            // a grid at the new radius.
            if (resleep) sleep(s); // la grille se reconstruit au prochain reveil
            else if (snapshot) resendSnapshots(s);
        }
        // Look changes are also pushed to the client-simulated side.
        if (snapshot) TownSimServer.onLookChanged(b);
        refreshScreen(p, b);
    }

    /** Message si le rayon ferait toucher un village voisin de la meme dimension, sinon null. */
    private static String spacingClash(Bourg b, int radius) {
        // Compares the distance between the neighbour and b's block centre with the sum of the two
        // radii. A neighbour of radius 32 at 70 blocks blocks a radius of 48 (70 < 80), and the
        // message offers 70 − 32 = 38 blocks.
        BourgRegistry reg = BourgRegistry.get();
        if (reg == null) return null;
        for (Bourg o : reg.all()) {
            if (o.id == b.id || !o.dim.equals(b.dim)) continue;
            double min = radius + o.radius;
            if (o.dist2(b.x + 0.5, b.z + 0.5) < min * min) {
                int d = (int) Math.floor(Math.sqrt(o.dist2(b.x + 0.5, b.z + 0.5)));
                return "Rayon trop grand : il toucherait le village " + '«' + " " + o.name + " " + '»'
                        + " (a " + d + " blocs, rayon " + o.radius + ") : " + Math.max(0, d - o.radius)
                        + " blocs au plus ici.";
            }
        }
        return null;
    }

    // ── Village staff ────────────────────────────────────────────────────────────────────────
    // Village sans team marque staff : son rayon est regle par le staff, entre STAFF_RADIUS_MIN et STAFF_RADIUS_MAX.

    static boolean staffVillage(Bourg b) { return b != null && b.staff && b.team == null; }

    /** null si le rayon est accepte, sinon la raison du refus. */
    static String staffRadiusRefusal(Bourg b, int r) {
        // Rules are checked in order: staff village, then the 16–64 range, then spacing.
        if (!staffVillage(b)) return '«' + " " + b.name + " " + '»' + " est un village de joueur : son rayon suit ses paliers (Reglages du village).";
        if (r < STAFF_RADIUS_MIN || r > STAFF_RADIUS_MAX)
            return "Rayon " + r + " hors limites : de " + STAFF_RADIUS_MIN + " a " + STAFF_RADIUS_MAX + " blocs.";
        return spacingClash(b, r);
    }

    /** Applique un rayon de village staff : null si pose, sinon la raison du refus. */
    static String setStaffRadius(Bourg b, int r) {
        // Applies the radius only if no refusal came back. Otherwise the reason is returned.
        String no = staffRadiusRefusal(b, r);
        if (no != null) return no;
        applyRadius(b, r);
        return null;
    }

    /** Applique le rayon et endort le village pour que sa grille soit reconstruite. */
    static void applyRadius(Bourg b, int r) {
        // Does nothing when the radius is unchanged or there is no registry. Otherwise it saves
        // and sleeps the awake state, so the grid is rebuilt.
        BourgRegistry reg = BourgRegistry.get();
        if (r != b.radius && reg != null) {
            b.radius = r;
            reg.bumpVersion(); reg.markDirty();
            TownFields.onWake(b);
            TownState s = STATES.get(b.id); if (s != null) sleep(s);
        }
    }

    /**
     * Plus grand rayon permis jusqu'a {@code target} sans toucher un voisin (jamais moins que le
     * rayon actuel) ; {@code blocker[0]} recoit le nom du premier voisin genant.
     */
    static int largestFit(Bourg b, int target, String[] blocker) {
        // Walks every allowed radius and keeps the largest one that is above the current radius,
        // at most target and clash-free. With radii 16/32/48/64, current 16 and target 64, if 48
        // and 64 clash the result is 32 and blocker holds the neighbour hit at 48.
        RanksConfig cfg = Ranks.getConfig();
        List<Integer> radii = cfg != null ? cfg.getTownLifeRadii() : Arrays.stream(Bourg.RADII).boxed().toList();
        int best = b.radius;
        if (blocker != null) blocker[0] = null;
        for (int r : radii) {
            if (r <= best || r > target) continue;
            String clash = spacingClash(b, r);
            if (clash == null) best = r;
            else if (blocker != null && blocker[0] == null) blocker[0] = neighbour(b, r);
        }
        return best;
    }

    /** Premier voisin touche au rayon {@code r} (meme critere que {@link #spacingClash}). */
    private static String neighbour(Bourg b, int r) {
        // Returns the first registry neighbour the radius would touch, or null.
        BourgRegistry reg = BourgRegistry.get();
        if (reg == null) return null;
        for (Bourg o : reg.all()) {
            if (o.id == b.id || !o.dim.equals(b.dim)) continue;
            double min = r + o.radius;
            if (o.dist2(b.x + 0.5, b.z + 0.5) < min * min) return o.name;
        }
        return null;
    }

    /** Repeint la banniere a la nouvelle couleur de fond, sans toucher aux patterns. */
    private static void recolor(Bourg b, DyeColor color) {
        // A mast gets the new background with its stored patterns. A banner is repainted only when
        // its chunk is loaded and the block is still a banner.
        if (b.isMast()) {
            TownMast.setLook(b, color.getId(), new ArrayList<>(b.bannerPatterns), false);
            return;
        }
        ServerLevel level = levelOf(b.dim);
        // getChunkNow : ne charge jamais le chunk.
        LevelChunk chunk = level != null ? level.getChunkSource().getChunkNow(b.x >> 4, b.z >> 4) : null;
        if (chunk == null) return;
        BlockState st = chunk.getBlockState(b.pos());
        if (!(st.getBlock() instanceof AbstractBannerBlock)) return;
        // Existing patterns are kept from the block entity, falling back to no layers.
        BannerPatternLayers layers = chunk.getBlockEntity(b.pos()) instanceof BannerBlockEntity be
                ? be.getPatterns() : BannerPatternLayers.EMPTY;
        TownBanner.applyLook(level, b.pos(), st, b, color, layers, false);
    }

    // ── Plan ─────────────────────────────────────────────────────────────────────────────────

    private static void showPlan(ServerPlayer p, Bourg b, long now) {
        // The cooldown is recorded before the permission check, so refused requests also wait 100
        // ticks.
        Long last = LAST_PLAN.get(p.getUUID());
        if (last != null && now - last >= 0 && now - last < PLAN_COOLDOWN) return;
        if (LAST_PLAN.size() > 512) LAST_PLAN.clear();
        LAST_PLAN.put(p.getUUID(), now);
        // Le proprietaire voit le sien ; le staff peut voir celui d'un autre.
        if (!canModerate(p, b)) {
            tell(p, "Ce village ne t'appartient pas.", ChatFormatting.RED);
            return;
        }
        // A player in another dimension gets the village's coordinates and no plan.
        if (!p.serverLevel().dimension().location().toString().equals(b.dim)) {
            tell(p, "« " + b.name + " » est dans une autre dimension ("
                    + b.x + ", " + b.y + ", " + b.z + ").", ChatFormatting.YELLOW);
            return;
        }
        // Simule cote client : le serveur n'a pas de plan a envoyer.
        if (b.clientSim()) {
            tell(p, "« " + b.name + " » est simule par ton jeu (mode client) : son plan ne "
                    + "peut pas etre trace.", ChatFormatting.YELLOW);
            return;
        }
        TownState s = STATES.get(b.id);
        // An awake village with a built grid gets its plan at once.
        if (s != null && s.grid.built) {
            sendPlan(p, s);
            return;
        }
        // Village endormi : on le reveille pour calculer le plan, envoye quand il est pret.
        TownState w = wake(b, now);
        if (w == null) {
            tell(p, "Le plan de « " + b.name + " » ne peut pas etre calcule maintenant.", ChatFormatting.RED);
            return;
        }
        w.forceAwakeUntil = Math.max(w.forceAwakeUntil, now + 1200);
        if (w.planRequests.size() < 16) w.planRequests.add(p.getUUID());
        tell(p, "Calcul du plan de « " + b.name + " » (" + b.x + ", " + b.y + ", " + b.z + ")...",
                ChatFormatting.GRAY);
    }

    /**
     * Sends walkable bits, places and stand heights from the built grid. Callers check that the
     * grid is built first.
     */
    private static void sendPlan(ServerPlayer p, TownState s) {
        PacketDistributor.sendToPlayer(p, new BourgPlanPacket(s.b.id, s.b.pos(),
                (byte) s.b.radius, s.grid.walkBits(), (byte) 0,
                s.grid.planPlaces(), s.grid.walkStand16()));
    }

    /**
     * Every message gets a gold "[Village]" prefix, with the text in the given colour.
     */
    private static void tell(ServerPlayer p, String text, ChatFormatting color) {
        p.sendSystemMessage(Component.literal("[Village] ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(text).withStyle(color)));
    }

    // ── Introspection ────────────────────────────────────────────────────────────────────────

    static Bourg nearest(String dim, double x, double z) {
        // Returns the closest bourg in the given dimension by squared distance. Ties keep the
        // first one found, and null means none is there.
        BourgRegistry reg = BourgRegistry.get();
        if (reg == null) return null;
        Bourg best = null;
        double bd = Double.MAX_VALUE;
        for (Bourg b : reg.all()) {
            if (!b.dim.equals(dim)) continue;
            double d = b.dist2(x, z);
            if (d < bd) { bd = d; best = b; }
        }
        return best;
    }

    /**
     * Client-simulated villages are described by TownSimServer. Others report awake state,
     * figures, watchers and flags, with cells and houses taken from a built grid or the stored
     * counts.
     */
    static String describe(Bourg b) {
        // Simule cote client : l'etat est decrit par TownSimServer.
        if (b.clientSim()) return TownSimServer.describe(b)
                + ", pop " + TownPool.effective(b) + "/" + TownPool.popMax(b);
        TownState s = STATES.get(b.id);
        StringBuilder sb = new StringBuilder();
        if (s == null) sb.append("endormi");
        else {
            sb.append(s.ready ? "eveille" : "scan en cours");
            // Counts residents currently outside, for the "dehors" figure.
            int out = 0; for (TownSim.Fig f : s.figs) if (f.outside()) out++;
            sb.append(", ").append(s.figs.size()).append(" habitants (").append(out).append(" dehors)");
            sb.append(", ").append(s.watchers.size()).append(" spectateur(s)");
            if (s.frozen(now())) sb.append(", plan fige");
            if (s.hidden) sb.append(", caches (evenement)");
            if (s.claimLost) sb.append(", hors claim");
        }
        sb.append(", ").append(s != null && s.grid.built ? s.grid.walkable : b.lastCells)
          .append(" cases, ").append(s != null && s.grid.built ? s.grid.houses() : b.lastHouses)
          .append(" maisons");
        sb.append(", pop ").append(TownPool.effective(b)).append("/").append(TownPool.popMax(b));
        return sb.toString();
    }

    /** Ids des villages eveilles. */
    static Set<Integer> awakeIds() { return STATES.keySet(); }
}

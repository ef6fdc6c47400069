/*
 * Starts the mod and holds its server-wide state. The constructor subscribes static handlers to
 * the mod bus and the game bus, plus client-only config, key bindings and renderers. Config,
 * grades, the player database and the registries are built on about-to-start; the AFK detector,
 * statistics tracker and promotion engine are built on started. Everything is ticked each server
 * tick, saved on stopping and partly cleared on stopped. The rest of the mod reads this state
 * through the static getters, which return null before start. Login, change hooks, chat and
 * command handlers tie player data to packets, vanish rules, journals and the Discord relay.
 */
package com.solvinix;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.logging.LogUtils;
import com.solvinix.api.RanksApi;
import com.solvinix.client.ClientRankData;
import com.solvinix.client.NameplateRenderer;
import com.solvinix.client.RankKeyBindings;
import com.solvinix.client.crate.CrateWinClient;
import com.solvinix.client.town.mast.MastRenderer;
import com.solvinix.command.DiscordCommand;
import com.solvinix.command.EventCommand;
import com.solvinix.command.ModerationCommand;
import com.solvinix.command.RankCommand;
import com.solvinix.command.StaffCommand;
import com.solvinix.command.TpaCommand;
import com.solvinix.config.CommunityConfig;
import com.solvinix.config.GradeDefinition;
import com.solvinix.config.GradeLoader;
import com.solvinix.config.RanksClientConfig;
import com.solvinix.config.RanksConfig;
import com.solvinix.config.VoteShopConfig;
import com.solvinix.data.EventRegistry;
import com.solvinix.data.MonumentRegistry;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.RallyCourseRegistry;
import com.solvinix.data.RanksDatabase;
import com.solvinix.data.Sanction;
import com.solvinix.data.VipPerks;
import com.solvinix.data.WarpRegistry;
import com.solvinix.economy.EconomyJournal;
import com.solvinix.economy.PremiumCrateService;
import com.solvinix.economy.ResourceBombService;
import com.solvinix.economy.SponsorService;
import com.solvinix.economy.VipDeliveryService;
import com.solvinix.emote.EmoteService;
import com.solvinix.events.ArmorCrateService;
import com.solvinix.events.CompanionService;
import com.solvinix.events.CrateDeliveries;
import com.solvinix.events.EventSpawns;
import com.solvinix.events.GoalEngine;
import com.solvinix.events.HappeningScheduler;
import com.solvinix.events.RallyEngine;
import com.solvinix.events.VoteCrateService;
import com.solvinix.events.VoteShopService;
import com.solvinix.events.live.EventLive;
import com.solvinix.integration.DiscordWebhook;
import com.solvinix.integration.HudCreatorIntegration;
import com.solvinix.integration.VotifierIntegration;
import com.solvinix.moderation.DeathLogService;
import com.solvinix.moderation.JournalService;
import com.solvinix.moderation.ModerationService;
import com.solvinix.moderation.StaffAudit;
import com.solvinix.moderation.StaffInventories;
import com.solvinix.moderation.VanishService;
import com.solvinix.mount.MountService;
import com.solvinix.network.SyncPlayerGradeBroadcastPacket;
import com.solvinix.network.SyncPlayerRankPacket;
import com.solvinix.network.SyncRankDefinitionsPacket;
import com.solvinix.network.SyncValidationInfoPacket;
import com.solvinix.promotion.PromotionAnnouncer;
import com.solvinix.promotion.PromotionEngine;
import com.solvinix.promotion.RewardExecutor;
import com.solvinix.social.ChatLines;
import com.solvinix.social.ElytraBoostGuard;
import com.solvinix.social.NewcomerTag;
import com.solvinix.social.RisingCurrents;
import com.solvinix.social.TablistService;
import com.solvinix.social.WelcomeService;
import com.solvinix.town.TownRelations;
import com.solvinix.town.mast.MastBlocks;
import com.solvinix.tracking.AfkDetector;
import com.solvinix.tracking.StatisticsTracker;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.CommandEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.slf4j.Logger;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

/**
 * Classe principale du mod : demarrage, etat du serveur (config, grades, base joueurs,
 * registres), cycle de vie et crochets appeles par le reste du mod.
 */
@Mod("ranks")
public final class Ranks {
    /**
     * Shared logger for the whole mod; other classes such as ChapterConfig log through it.
     */
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Set in onAboutToStart and set back to null in onStopped, which is why the helpers below
     * check it before use.
     */
    private static MinecraftServer server;
    /**
     * World root directory that every per-world file is resolved against. reloadConfigs does
     * nothing while it is null, which also keeps it from touching config or gradeLoader before
     * they exist.
     */
    private static Path worldDir;
    /**
     * config, gradeLoader and the four registries are replaced by new instances at each
     * about-to-start and are not cleared in onStopped.
     */
    private static RanksConfig config;
    private static GradeLoader gradeLoader;
    private static RanksDatabase database;
    private static EventRegistry events;
    private static WarpRegistry warps;
    private static MonumentRegistry monuments;
    private static RallyCourseRegistry rallyCourses;
    /**
     * These three only exist after ServerStartedEvent, so they are null between about-to-start and
     * started; onTick returns early until afkDetector is set.
     */
    private static AfkDetector afkDetector;
    private static StatisticsTracker statisticsTracker;
    private static PromotionEngine promotionEngine;

    /**
     * VotifierIntegration and PremiumCrateService are initialised once at mod construction, before
     * any server exists, while the other services start with the server lifecycle.
     */
    public Ranks(IEventBus modBus, ModContainer container) {
        VotifierIntegration.init();
        PremiumCrateService.init();
        modBus.addListener(EventSpawns::registerTickets);
        // HIGHEST priority runs this before lower-priority about-to-start listeners, so the
        // getters already return the new config, grades and database when those listeners run.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, Ranks::onAboutToStart);
        NeoForge.EVENT_BUS.addListener(Ranks::onStarted);
        NeoForge.EVENT_BUS.addListener(Ranks::onRegisterCommands);
        NeoForge.EVENT_BUS.addListener(Ranks::onTick);
        // HIGHEST priority runs this before other login listeners, so the player's record is
        // loaded and up to date when they run.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, Ranks::onLogin);
        // LOWEST priority runs this after other logout listeners, so they can still read the
        // player's record before database.unloadPlayer drops it.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, Ranks::onLogout);
        NeoForge.EVENT_BUS.addListener(Ranks::onRespawn);
        NeoForge.EVENT_BUS.addListener(Ranks::onDeath);
        NeoForge.EVENT_BUS.addListener(Ranks::onEntityJoin);
        NeoForge.EVENT_BUS.addListener(Ranks::onStartTracking);
        // LOWEST priority makes the economy journal see the drop list after higher-priority
        // listeners have changed it.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, Ranks::onBlockDrops);
        NeoForge.EVENT_BUS.addListener(Ranks::onChat);
        NeoForge.EVENT_BUS.addListener(Ranks::onCommand);
        NeoForge.EVENT_BUS.addListener(Ranks::onStopping);
        NeoForge.EVENT_BUS.addListener(Ranks::onStopped);
        // Client-only registrations. A dedicated server skips this block, so the client config,
        // renderers and key bindings are never registered there.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            container.registerConfig(ModConfig.Type.CLIENT, RanksClientConfig.SPEC);
            modBus.addListener(RankKeyBindings::register);
            modBus.addListener(CrateWinClient::register);
            // Attaches MastRenderer to the mast block entity type when renderers are registered.
            modBus.addListener((EntityRenderersEvent.RegisterRenderers e) ->
                    e.registerBlockEntityRenderer(MastBlocks.blockEntityType(), MastRenderer::new));
            NeoForge.EVENT_BUS.addListener((RenderNameTagEvent e) -> NameplateRenderer.render(e));
            // On disconnect the cached rank data is reset, so data from one server is not shown on
            // the next.
            NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> ClientRankData.reset());
        }
    }

    // ------------------------------------------------------------------ getters

    public static MinecraftServer getServer() { return server; }
    public static RanksConfig getConfig() { return config; }
    public static GradeLoader getGradeLoader() { return gradeLoader; }
    public static RanksDatabase getDatabase() { return database; }
    public static EventRegistry getEvents() { return events; }
    public static WarpRegistry getWarps() { return warps; }
    public static MonumentRegistry getMonuments() { return monuments; }
    public static RallyCourseRegistry getRallyCourses() { return rallyCourses; }
    public static AfkDetector getAfkDetector() { return afkDetector; }
    public static PromotionEngine getPromotionEngine() { return promotionEngine; }

    /** Le niveau d'une dimension ("minecraft:overworld"), null si inconnue. */
    public static ServerLevel levelByDim(String dim) {
        if (server == null || dim == null) return null;
        ResourceLocation id = ResourceLocation.tryParse(dim);
        if (id == null) return null;
        for (ServerLevel level : server.getAllLevels())
            if (level.dimension().location().equals(id)) return level;
        return null;
    }

    /** Phase du grade reel du joueur (0 sans donnees ou grade inconnu). */
    public static int realPhase(PlayerRankData d) {
        // Returns 0 when there is no data or no grade loader. It also returns 0 when the stored
        // index is out of range: for example index 5 with 3 loaded grades gives 0, not the last
        // grade.
        if (d == null || gradeLoader == null) return 0;
        int i = d.getGradeIndex();
        return i >= 0 && i < gradeLoader.getGradeCount() ? gradeLoader.getGrade(i).phase() : 0;
    }

    /** Phase des cosmetiques : un VIP apparait en phase 10. */
    public static int cosmeticPhase(PlayerRankData d) {
        // VipPerks combines the VIP tier with the real phase. A player without data is phase 0.
        return d == null ? 0 : VipPerks.effectivePhase(d.getVipTier(), realPhase(d));
    }

    /** Ligne d'arrivee ou de depart du joueur. */
    public static Component connectionMessageFor(ServerPlayer p, boolean join) {
        // With no data or no resolvable grade, the line is a plain yellow "joined/left" text.
        // Otherwise ChatLines builds the ranked version.
        PlayerRankData d = database == null ? null : database.get(p.getUUID());
        GradeDefinition g = gradeOf(d);
        if (d == null || g == null)
            return Component.literal(p.getName().getString() + (join ? " a rejoint le serveur" : " a quitte le serveur"))
                    .withStyle(ChatFormatting.YELLOW);
        return ChatLines.connectionLine(p, d, g, join);
    }

    /**
     * Unlike realPhase, this clamps the index into range rather than rejecting it. For example,
     * index 7 with 5 grades gives grade 4, and index -1 gives grade 0. It returns null only when
     * there is no data, no loader or no grade at all.
     */
    private static GradeDefinition gradeOf(PlayerRankData d) {
        if (d == null || gradeLoader == null || gradeLoader.getGradeCount() == 0) return null;
        return gradeLoader.getGrade(Math.max(0, Math.min(d.getGradeIndex(), gradeLoader.getGradeCount() - 1)));
    }

    /** Relit les fichiers de configuration du monde et du serveur, puis resynchronise. */
    public static void reloadConfigs() {
        // Reloads the world config and grades first, then the server-wide files. After that it
        // pushes the new values to the services that keep per-player client state.
        if (worldDir == null) return;
        config.load(worldDir);
        gradeLoader.load(worldDir);
        VoteShopConfig.load();
        VoteShopService.syncAll(server);
        CommunityConfig.reload();
        EmoteService.reload(server);
        MountService.reload(server);
        ElytraBoostGuard.syncAll(server);
        RisingCurrents.resync(server);
        TablistService.resync(server);
    }

    // ------------------------------------------------------------------ change hooks

    public static void onCosmeticChanged(ServerPlayer p) { broadcastAppearance(p); }
    public static void onGradeChanged(ServerPlayer p, int gradeIndex) { broadcastAppearance(p); }
    public static void onStaffChanged(ServerPlayer p) { broadcastAppearance(p); }
    public static void onVipChanged(ServerPlayer p) { broadcastAppearance(p); }

    /** Rediffuse le grade et l'apparence du joueur a ceux qui le voient. */
    private static void broadcastAppearance(ServerPlayer p) {
        // Returns silently for an unknown player or a stopped server. The packet always goes to
        // the player themself, and to each other online player only when VanishService says the
        // player is visible to them.
        PlayerRankData d = database == null || p == null ? null : database.get(p.getUUID());
        if (d == null || server == null) return;
        SyncPlayerGradeBroadcastPacket packet = SyncPlayerGradeBroadcastPacket.of(p.getUUID(), d);
        for (ServerPlayer viewer : server.getPlayerList().getPlayers())
            if (viewer == p || VanishService.visibleTo(viewer, p.getUUID()))
                PacketDistributor.sendToPlayer(viewer, packet);
    }

    // ------------------------------------------------------------------ lifecycle

    private static void onAboutToStart(ServerAboutToStartEvent e) {
        // Runs on every server start, including each world opened in singleplayer. Each store is
        // created anew and loaded from this world's directory, so nothing carries over from a
        // previous world.
        server = e.getServer();
        worldDir = server.getWorldPath(LevelResource.ROOT);
        config = new RanksConfig();
        config.load(worldDir);
        gradeLoader = new GradeLoader();
        gradeLoader.load(worldDir);
        database = new RanksDatabase();
        database.init(worldDir);
        events = new EventRegistry();
        events.init(worldDir);
        warps = new WarpRegistry();
        warps.init(worldDir);
        monuments = new MonumentRegistry();
        monuments.init(worldDir);
        rallyCourses = new RallyCourseRegistry();
        rallyCourses.init(worldDir);
        VoteShopConfig.load();
    }

    /**
     * Order matters here: the statistics tracker takes the AFK detector it was just given, and
     * RanksApi is marked ready only after every service is built. Both trackers are also event
     * listeners, so they are registered on the game bus here and unregistered in onStopped.
     */
    private static void onStarted(ServerStartedEvent e) {
        JournalService.init(worldDir);
        StaffAudit.init(worldDir);
        VanishService.init(worldDir);
        afkDetector = new AfkDetector(config);
        NeoForge.EVENT_BUS.register(afkDetector);
        statisticsTracker = new StatisticsTracker(database, config, afkDetector);
        NeoForge.EVENT_BUS.register(statisticsTracker);
        promotionEngine = new PromotionEngine(database, gradeLoader, config, new RewardExecutor(gradeLoader));
        EventLive.start(server);
        ResourceBombService.load(server);
        RanksApi.markReady();
        LOGGER.info("Ranks ready: {} grades", gradeLoader.getGradeCount());
    }

    private static void onRegisterCommands(RegisterCommandsEvent e) {
        CommandDispatcher<CommandSourceStack> d = e.getDispatcher();
        RankCommand.register(d);
        StaffCommand.register(d);
        ModerationCommand.register(d);
        TpaCommand.register(d);
        EventCommand.register(d);
        DiscordCommand.register(d);
        ResourceBombService.register(d);
        TownRelations.registerCommand(d);
    }

    /**
     * Does nothing until both database and afkDetector exist, so no tick runs between
     * about-to-start and started. Per-tick services run every tick. The t % 20 block runs once a
     * second at 20 ticks per second, and the t % 1200 block once a minute; for example, tick 2400
     * runs both blocks.
     */
    private static void onTick(ServerTickEvent.Post e) {
        if (database == null || afkDetector == null) return;
        MinecraftServer s = e.getServer();
        int t = s.getTickCount();
        var players = s.getPlayerList().getPlayers();
        database.tick();
        events.tick();
        warps.tick();
        afkDetector.tick(players, t);
        statisticsTracker.tick(players, t);
        promotionEngine.tick(s);
        JournalService.tick(players);
        StaffAudit.tick();
        StaffInventories.tick(s);
        VotifierIntegration.tick(s);
        CrateDeliveries.tick(s);
        VoteCrateService.tick(s);
        ArmorCrateService.tick(s);
        EventLive.tick(s);
        ResourceBombService.tick(s);
        if (t % 20 == 0) {
            HappeningScheduler.tickSecond(s);
            RallyEngine.tickSecond(s);
        }
        if (t % 1200 == 0) {
            HappeningScheduler.tickMinute(s);
            GoalEngine.recompute(s);
            NewcomerTag.tickMinute(s);
            SponsorService.tickMinute(s);
            // Sponsor expiry is checked against each online player's record once a minute;
            // database.get may return null for a player whose record is not loaded.
            for (ServerPlayer p : players) SponsorService.checkExpiry(p, database.get(p.getUUID()));
        }
    }

    /**
     * Open staff inventories and live sessions are closed before the stores are saved. Each save
     * is null-guarded because stopping can follow a start that failed part way.
     */
    private static void onStopping(ServerStoppingEvent e) {
        StaffInventories.closeAll();
        PromotionAnnouncer.shutdown(e.getServer());
        EventLive.stop();
        VoteCrateService.clear();
        ArmorCrateService.clear();
        if (database != null) database.saveAll();
        if (events != null) events.save();
        if (warps != null) warps.save();
        if (monuments != null) monuments.save();
        if (rallyCourses != null) rallyCourses.save();
        JournalService.shutdown();
        StaffAudit.shutdown();
        VanishService.shutdown();
    }

    /**
     * Unregistering the two listener objects keeps a later server in the same process
     * (singleplayer) from running old instances alongside the new ones that onStarted registers.
     */
    private static void onStopped(ServerStoppedEvent e) {
        if (afkDetector != null) NeoForge.EVENT_BUS.unregister(afkDetector);
        if (statisticsTracker != null) NeoForge.EVENT_BUS.unregister(statisticsTracker);
        server = null;
        database = null;
        afkDetector = null;
        statisticsTracker = null;
        promotionEngine = null;
    }

    // ------------------------------------------------------------------ players

    private static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        // The first-join test reads whether this player's JSON file exists on disk, and it runs
        // before getOrCreate loads or creates the record.
        if (!(e.getEntity() instanceof ServerPlayer p) || database == null) return;
        boolean firstJoin = !Files.exists(worldDir.resolve("ranks").resolve("players").resolve(p.getUUID() + ".json"));
        PlayerRankData d = database.getOrCreate(p.getUUID(), p.getGameProfile().getName());
        d.setLastLoginTimestamp(System.currentTimeMillis());
        // Login days are stored as ISO yyyy-MM-dd strings in the system default time zone. A
        // second login on the same day leaves newDay false, so the new-day crate hook runs only
        // once a day.
        String today = LocalDate.now().toString();
        boolean newDay = !d.getLoginDays().contains(today);
        if (newDay) d.addLoginDay(today);
        long tick = server.getTickCount();
        // The AFK detector is seeded with the current server tick, the same counter onTick passes
        // to it.
        afkDetector.onPlayerJoin(p, tick);
        statisticsTracker.onPlayerJoin(p);
        VanishService.onLogin(p);
        StaffInventories.onPlayerJoined(p);
        // the starter companion is given (and summoned) before the appearance goes out, so it shows at once
        CompanionService.onLoginEarly(p, d);

        // The grade definitions and objectives go out first, followed by the player's own rank and
        // validation info, and only then by other players' appearance.
        PacketDistributor.sendToPlayer(p, new SyncRankDefinitionsPacket(gradeLoader.getGrades(),
                gradeLoader.getAllObjectives(), HudCreatorIntegration.isAvailable()));
        PacketDistributor.sendToPlayer(p, SyncPlayerRankPacket.create(d));
        PacketDistributor.sendToPlayer(p, SyncValidationInfoPacket.create(d));
        // Sends the newcomer the appearance of every other online player that they are allowed to
        // see and whose record is loaded.
        for (ServerPlayer other : server.getPlayerList().getPlayers()) {
            PlayerRankData od = database.get(other.getUUID());
            if (other != p && od != null && VanishService.visibleTo(p, other.getUUID()))
                PacketDistributor.sendToPlayer(p, SyncPlayerGradeBroadcastPacket.of(other.getUUID(), od));
        }
        // Then the newcomer's own appearance goes to everyone allowed to see them, through the
        // same vanish filter.
        broadcastAppearance(p);
        monuments.sync(p);
        HappeningScheduler.syncZonesTo(p);

        // Pending deliveries and rewards are settled after all sync packets, using the record
        // whose login timestamp and day were already updated.
        SponsorService.settleAtLogin(p, d);
        VipDeliveryService.onLogin(p, d);
        VotifierIntegration.deliverPendingRewards(p, d);
        ArmorCrateService.onLogin(p, d);
        if (newDay) ArmorCrateService.onNewLoginDay(p, d);
        VoteShopService.onLogin(p, d);
        CompanionService.onLogin(p, d);
        EventLive.onLogin(p);
        ResourceBombService.onLogin(p);

        // A vanished player's join line is not sent. Otherwise the line goes to every online
        // player, including the one joining.
        if (!VanishService.isVanished(p)) {
            Component line = connectionMessageFor(p, true);
            for (ServerPlayer viewer : server.getPlayerList().getPlayers()) viewer.sendSystemMessage(line);
        }
        // The welcome announcement depends only on the file check made at the top, not on whether
        // the player has joined in any other way.
        if (firstJoin) WelcomeService.announceNewcomer(server, p);
    }

    private static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || database == null) return;
        // The leave line skips the leaving player, and it is built before any per-player state is
        // cleared, so the grade is still resolvable.
        if (!VanishService.isVanished(p)) {
            Component line = connectionMessageFor(p, false);
            for (ServerPlayer viewer : server.getPlayerList().getPlayers())
                if (viewer != p) viewer.sendSystemMessage(line);
        }
        afkDetector.onPlayerLeave(p.getUUID());
        statisticsTracker.onPlayerLeave(p.getUUID());
        JournalService.onPlayerLeft(p.getUUID());
        TpaCommand.onPlayerLeft(p.getUUID());
        EventLive.onLogout(p);
        VanishService.onLogout(p);
        StaffInventories.onPlayerLeft(p);
        // The logout timestamp is written before unloadPlayer, so it is part of the record that
        // the database keeps once unloaded.
        PlayerRankData d = database.get(p.getUUID());
        if (d != null) d.setLastLogoutTimestamp(System.currentTimeMillis());
        database.unloadPlayer(p.getUUID());
    }

    private static void onRespawn(PlayerEvent.PlayerRespawnEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) EventLive.onRespawn(p);
    }

    private static void onDeath(LivingDeathEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) DeathLogService.record(p, e.getSource());
    }

    private static void onEntityJoin(EntityJoinLevelEvent e) {
        // Only server-side levels are passed on; the client never reaches ArmorCrateService.
        if (!e.getLevel().isClientSide()) ArmorCrateService.onEntityJoin(e.getEntity());
    }

    private static void onStartTracking(PlayerEvent.StartTracking e) {
        if (e.getEntity() instanceof ServerPlayer p) ArmorCrateService.onStartTracking(e.getTarget(), p);
    }

    private static void onBlockDrops(BlockDropsEvent e) {
        // The drop entities are turned into their item stacks before journaling, so the journal
        // never keeps the entities.
        EconomyJournal.onBlockDrops(e.getState(), e.getBreaker(), e.getDrops().stream().map(ItemEntity::getItem).toList());
    }

    // ------------------------------------------------------------------ chat and commands

    /** Chat au format des grades : muet refuse, portee d'event, journal, relais Discord. */
    private static void onChat(ServerChatEvent e) {
        // Players without a loaded record or grade are not touched here, so their message goes out
        // unchanged.
        ServerPlayer p = e.getPlayer();
        PlayerRankData d = database == null ? null : database.get(p.getUUID());
        GradeDefinition g = gradeOf(d);
        if (d == null || g == null) return;
        String msg = e.getRawText();
        Sanction mute = d.activeMute(System.currentTimeMillis());
        if (mute != null) {
            e.setCanceled(true);
            // A permanent mute has expiresAt equal to Long.MAX_VALUE and is passed as -1.
            // Otherwise the remaining milliseconds are passed; for example, a mute ending 60000 ms
            // from now gives 60000.
            long left = mute.expiresAt() == Long.MAX_VALUE ? -1 : mute.expiresAt() - System.currentTimeMillis();
            p.sendSystemMessage(Component.literal("[Moderation] Tu es muet "
                    + ModerationService.durationLabel(left) + ".").withStyle(ChatFormatting.RED));
            return;
        }
        // A true result means the live event took the message. Cancelling then also skips the
        // ranked line, the chat journal and the Discord relay.
        if (EventLive.chat(p, msg)) {
            e.setCanceled(true);
            return;
        }
        // Other players see the formatted ranked line, while the journal and the Discord relay get
        // the raw text.
        e.setMessage(ChatLines.chatLine(p, d, g, msg));
        JournalService.logChat(p.getUUID(), p.getName().getString(), msg);
        DiscordWebhook.send(p.getName().getString(), DiscordWebhook.mcHeadsAvatar(p.getName().getString()),
                DiscordWebhook.wrapAnsiBlock(DiscordWebhook.formatRankPrefix(d.getStaffRank(), d.getVipTier(), g)
                        + " " + DiscordWebhook.sanitizeMessage(msg)));
    }

    /** Journal des commandes, et des messages prives (/msg joueur texte). */
    private static void onCommand(CommandEvent e) {
        // Only commands sent by a player are logged; console and command-block sources return at
        // once.
        if (!(e.getParseResults().getContext().getSource().getEntity() instanceof ServerPlayer p)) return;
        String raw = e.getParseResults().getReader().getString();
        JournalService.logCommand(p.getUUID(), p.getName().getString(), raw);
        // The split is limited to three parts so the message keeps its spaces: "/msg target hi
        // all" gives ["msg", "target", "hi all"].
        String[] parts = (raw.startsWith("/") ? raw.substring(1) : raw).split(" ", 3);
        if (parts.length == 3 && JournalService.isPrivateMessageCommand(JournalService.rootOf(parts[0]))) {
            // The recipient is looked up by name among online players. For an offline or unknown
            // name the UUID is null, but the typed name and text are still logged.
            ServerPlayer to = server.getPlayerList().getPlayerByName(parts[1]);
            JournalService.logPrivate(p.getUUID(), p.getName().getString(),
                    to == null ? null : to.getUUID(), parts[1], parts[2]);
        }
    }
}

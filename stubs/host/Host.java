// Host stand-in (not part of Minecraft or NeoForge): the start of a single-player session as the
// game runs one, an integrated server and the local client in one JVM. It loads the mod as NeoForge
// does (the @Mod class, the @EventBusSubscriber classes, the mod-bus events), starts the server
// (levels, lifecycle events, commands), runs the console (Console) and stops the server.
// Usage: host.Host [GAME_DIR] (default "run").
package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterItemDecorationsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterRenderBuffersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.common.world.chunk.TicketController;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.CommandEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import net.neoforged.neoforge.server.permission.PermissionAPI;

/**
 * Runs a single-player session in one process: main fixes the game folder, then load() constructs
 * the mod and fires its mod-bus registration, setup and client events. start() builds three levels
 * and fires the server lifecycle events, and the console then drives join, leave, playerCommand
 * and chat until stop() logs everyone out and saves. The static fields are the state all of these
 * share, so load must run before start, and start before any join or command, since those read
 * server. Every event goes through post, which reports a listener's exception and carries on;
 * NeoForge's bus throws it back to the caller instead.
 */
public final class Host {
    private Host() {}

    static final String MOD_ID = "ranks";
    static final String MOD_CLASS = "com.solvinix.Ranks";
    static final IEventBus GAME = NeoForge.EVENT_BUS;

    /** The registries that get a RegisterEvent, in NeoForge's order (blocks before items...). */
    private static final List<ResourceKey<? extends Registry<?>>> REGISTRIES = List.of(Registries.BLOCK,
            Registries.FLUID, Registries.ITEM, Registries.MOB_EFFECT, Registries.SOUND_EVENT, Registries.PARTICLE_TYPE,
            Registries.ENTITY_TYPE, Registries.BLOCK_ENTITY_TYPE, Registries.MENU, Registries.DATA_COMPONENT_TYPE,
            Registries.CREATIVE_MODE_TAB);

    static Path gameDir;
    /** The game folder as the command gave it (null when a test set gameDir), named in the start line. */
    static Path givenDir;
    static IEventBus modBus;
    static MinecraftServer server;
    /** The client-side commands (RegisterClientCommandsEvent), tried first for the local player. */
    static final CommandDispatcher<CommandSourceStack> CLIENT_COMMANDS = new CommandDispatcher<>();
    /** The chunk ticket controllers the mod registered; validated as each level loads. */
    static final List<TicketController> TICKET_CONTROLLERS = new ArrayList<>();
    /** The player renderers, one per skin model (name tags are posted with them). */
    static Map<PlayerSkin.Model, EntityRenderer<?>> playerRenderers;
    /** The server player of the local client, or null while it is not logged in. */
    static ServerPlayer local;

    public static void main(String[] args) throws IOException {
        givenDir = Path.of(args.length > 0 ? args[0] : "run");
        gameDir = givenDir.toAbsolutePath().normalize();
        Files.createDirectories(gameDir);
        System.setProperty("ranks.gameDir", gameDir.toString());
        FMLPaths.setGameDir(gameDir);
        load();
        start();
        Console.run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        stop();
        System.out.flush();
        System.exit(0);
    }

    // ---- 1. loading, as NeoForge does ---------------------------------------------------------

    static void load() {
        BuiltInRegistries.bootstrap();
        Minecraft mc = Minecraft.getInstance();
        ResourceManager resources = ResourceManager.forClassPath(PackType.CLIENT_RESOURCES);
        mc.setResourceManager(resources);

        ModContainer container = new ModContainer(MOD_ID, System.getProperty("ranks.version", "1.0.0"));
        ModList.get().addContainer(container);
        modBus = container.getEventBus();
        try {
            // Only a constructor taking exactly (IEventBus, ModContainer) is looked up. NeoForge
            // also accepts other constructors built from these and Dist, but here such a class
            // fails with NoSuchMethodException, which is reported as an error.
            Class.forName(MOD_CLASS).getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container);
        } catch (ClassNotFoundException e) {
            Out.line("server", "mod class not found: " + MOD_CLASS);
        } catch (InvocationTargetException e) {
            report("constructing " + MOD_CLASS, e.getCause());
        } catch (ReflectiveOperationException | LinkageError e) {
            report("constructing " + MOD_CLASS, e);
        }
        subscribeAll();
        // the client and common configs the mod registered: read from the game folder's config/ (written
        // with their defaults when missing) as NeoForge loads them; server configs belong to a world
        for (net.neoforged.fml.config.ModConfig c : container.getConfigs()) {
            if (c.getType() != net.neoforged.fml.config.ModConfig.Type.SERVER && c.getSpec() instanceof net.neoforged.neoforge.common.ModConfigSpec spec) {
                spec.load(FMLPaths.CONFIGDIR.get().resolve(c.getFileName()));
            }
        }

        // Only the registries in REGISTRIES get a RegisterEvent, while NeoForge fires one for
        // every registry.
        for (ResourceKey<? extends Registry<?>> key : REGISTRIES) {
            post(modBus, new RegisterEvent(key, (id, value) -> Registry.register(BuiltInRegistries.getOrCreate(key), id, value)));
        }
        post(modBus, new FMLCommonSetupEvent());
        post(modBus, new RegisterPayloadHandlersEvent());
        TICKET_CONTROLLERS.addAll(post(modBus, new RegisterTicketControllersEvent()).getControllers());
        post(modBus, new AddPackFindersEvent(PackType.CLIENT_RESOURCES));
        post(modBus, new AddPackFindersEvent(PackType.SERVER_DATA));
        for (ResourceKey<CreativeModeTab> tab : BuiltInRegistries.<CreativeModeTab>getOrCreate(Registries.CREATIVE_MODE_TAB).registryKeySet()) {
            post(modBus, new BuildCreativeModeTabContentsEvent(tab));
        }
        // the client
        post(modBus, new RegisterKeyMappingsEvent());
        post(modBus, new EntityRenderersEvent.RegisterRenderers());
        // the player renderers, one per skin model, that mods add layers to
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(mc.getEntityRenderDispatcher(),
                mc.getItemRenderer(), mc.getEntityModels(), mc.font);
        Map<PlayerSkin.Model, EntityRenderer<?>> skins = new LinkedHashMap<>();
        skins.put(PlayerSkin.Model.WIDE, new PlayerRenderer(context, false));
        skins.put(PlayerSkin.Model.SLIM, new PlayerRenderer(context, true));
        playerRenderers = skins;
        post(modBus, new EntityRenderersEvent.AddLayers(skins, mc.getEntityModels()));
        post(modBus, new RegisterRenderBuffersEvent());
        post(modBus, new RegisterItemDecorationsEvent());
        RegisterClientReloadListenersEvent reload = post(modBus, new RegisterClientReloadListenersEvent());
        post(modBus, new FMLClientSetupEvent());
        // Only plain ResourceManagerReloadListener listeners are run, once and on this thread, and
        // any other PreparableReloadListener is skipped. The game runs every registered listener
        // through its prepare-and-apply reload.
        for (PreparableReloadListener l : reload.getListeners()) {
            if (!(l instanceof ResourceManagerReloadListener r)) continue;
            try {
                r.onResourceManagerReload(resources);
            } catch (RuntimeException | LinkageError e) {
                report("reloading " + l.getName(), e);
            }
        }
        post(GAME, new RegisterClientCommandsEvent(CLIENT_COMMANDS));
        Out.line("server", "Loaded mod " + MOD_ID + ": " + NetworkRegistry.payloads().size() + " payload types, "
                + net.minecraft.client.KeyMapping.all().size() + " key bindings");
    }

    /** Registers the static @SubscribeEvent methods of every @EventBusSubscriber class of the mod. */
    private static void subscribeAll() {
        ClassLoader loader = Host.class.getClassLoader();
        int count = 0;
        for (String name : modClassNames(loader)) {
            try {
                // Subscribers are registered for both client and server: the Dist values of
                // @EventBusSubscriber are not checked. NeoForge skips a class whose value() leaves
                // out the running dist.
                Class<?> c = Class.forName(name, false, loader);
                EventBusSubscriber sub = c.getAnnotation(EventBusSubscriber.class);
                if (sub == null || !(sub.modid().isEmpty() || sub.modid().equals(MOD_ID))) continue;
                (sub.bus() == EventBusSubscriber.Bus.MOD ? modBus : GAME).register(c);
                count++;
            } catch (Throwable t) {
                Out.line("server", "skipped subscriber " + name + ": " + t);
            }
        }
        Out.line("server", "Registered " + count + " event subscriber classes");
    }

    /** The names of the classes under com/solvinix on the class path (folders and jars). */
    private static TreeSet<String> modClassNames(ClassLoader loader) {
        TreeSet<String> names = new TreeSet<>();
        try {
            Enumeration<URL> roots = loader.getResources("com/solvinix");
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                if (url.getProtocol().equals("file")) {
                    Path root = Path.of(url.toURI()).getParent().getParent();
                    try (Stream<Path> files = Files.walk(root.resolve("com/solvinix"))) {
                        files.map(p -> root.relativize(p).toString().replace('\\', '/')).forEach(n -> addClass(names, n));
                    }
                } else if (url.getProtocol().equals("jar")) {
                    try (JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile()) {
                        jar.stream().forEach(e -> { if (e.getName().startsWith("com/solvinix/")) addClass(names, e.getName()); });
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            report("scanning the class path", e);
        }
        return names;
    }

    private static void addClass(TreeSet<String> names, String path) {
        if (path.endsWith(".class") && !path.endsWith("module-info.class") && !path.endsWith("package-info.class")) {
            names.add(path.substring(0, path.length() - ".class".length()).replace('/', '.'));
        }
    }

    // ---- 2. starting the integrated server ----------------------------------------------------

    static void start() {
        server = new MinecraftServer(gameDir, false);
        // The seed is the hashCode of the folder's last name, not a seed stored with the world as
        // in the game. Two game folders named "run" in different places therefore get the same
        // seed.
        long seed = gameDir.getFileName().toString().hashCode();
        for (ResourceKey<Level> dim : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            server.addLevel(new ServerLevel(server, dim, seed));
        }
        for (ServerLevel level : server.getAllLevels()) {
            try {
                level.loadBlocks();
            } catch (IOException | RuntimeException e) {
                report("loading the blocks of " + level, e);
            }
        }
        ftbStores(false);
        Minecraft.getInstance().setSingleplayerServer(server);
        ServerLevel.clientView = key -> {
            Minecraft mc = Minecraft.getInstance();
            return mc.level != null && mc.level.dimension() == key ? mc.level : null;
        };
        ServerLifecycleHooks.setCurrentServer(server);
        post(GAME, new ServerAboutToStartEvent(server));
        try {
            PermissionAPI.initializePermissionAPI();
        } catch (RuntimeException e) {
            report("initializing the permission API", e);
        }
        for (ServerLevel level : server.getAllLevels()) {
            post(GAME, new LevelEvent.Load(level));
            for (TicketController c : TICKET_CONTROLLERS) {
                try {
                    c.validate(level);
                } catch (RuntimeException e) {
                    report("validating chunk tickets", e);
                }
            }
        }
        post(GAME, new ServerStartingEvent(server));
        post(GAME, new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        // the mod's CommandsLayoutMixin (Commands.<init> TAIL, after RegisterCommandsEvent); mixins are not applied here
        com.solvinix.command.layout.CommandLayout.apply(server.getCommands().getDispatcher(), false);
        post(GAME, new TagsUpdatedEvent(TagsUpdatedEvent.UpdateCause.SERVER_DATA_LOAD));
        post(GAME, new ServerStartedEvent(server));
        Path world = server.getWorldPath(LevelResource.ROOT);
        Out.line("server", "Done: world " + (givenDir != null ? givenDir.resolve(gameDir.relativize(world)) : world) + ", "
                + server.getCommands().getDispatcher().getRoot().getChildren().size() + " commands");
    }

    /** ServerStoppingEvent, everyone logged out, the levels saved, ServerStoppedEvent. */
    static void stop() {
        post(GAME, new ServerStoppingEvent(server));
        for (ServerPlayer p : List.copyOf(server.getPlayerList().getPlayers())) leave(p);
        try {
            for (ServerLevel level : server.getAllLevels()) post(GAME, new LevelEvent.Save(level));
            server.saveEverything(false, true, true);
        } catch (RuntimeException e) {
            report("saving", e);
        }
        for (ServerLevel level : server.getAllLevels()) post(GAME, new LevelEvent.Unload(level));
        server.halt(false);
        post(GAME, new ServerStoppedEvent(server));
        ftbStores(true);
        ServerLifecycleHooks.setCurrentServer(null);
        Minecraft.getInstance().setSingleplayerServer(null);
        Out.line("server", "Stopped");
    }

    /** FTB Teams' teams and FTB Chunks' claims, when loaded (-Dhost.mods): saved in the world folder as the server stops, or read from it. */
    private static void ftbStores(boolean save) {
        Path world = server.getWorldPath(LevelResource.ROOT);
        try {
            if (ModList.get().isLoaded("ftbteams")) {
                if (save) dev.ftb.mods.ftbteams.data.TeamStore.get().close(world.resolve("ftbteams.json"));
                else dev.ftb.mods.ftbteams.data.TeamStore.get().load(world.resolve("ftbteams.json"));
            }
            if (ModList.get().isLoaded("ftbchunks")) {
                if (save) dev.ftb.mods.ftbchunks.data.ClaimStore.get().close(world.resolve("ftbchunks.json"));
                else dev.ftb.mods.ftbchunks.data.ClaimStore.get().load(world.resolve("ftbchunks.json"));
            }
        } catch (IOException | RuntimeException e) {
            report((save ? "saving" : "loading") + " FTB teams and claims", e);
        }
    }

    // ---- players ------------------------------------------------------------------------------

    static UUID uuidOf(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A player logs in. The first to join (and later that same player again) is the local client's;
     * its client side (LocalPlayer, level, connection) is set up before the server's login events.
     */
    static void join(String name, boolean op) {
        if (server.getPlayerList().getPlayerByName(name) != null) {
            Out.line("console", name + " is already online");
            return;
        }
        GameProfile profile = new GameProfile(uuidOf(name), name);
        // the server's ban list refuses a banned player until the ban expires, with its reason
        net.minecraft.server.players.UserBanListEntry ban = server.getPlayerList().getBans().get(profile);
        if (ban != null) {
            Out.line(name, "[disconnected] You are banned from this server.\nReason: " + ban.getReason()
                    + (ban.getExpires() != null ? "\nYour ban will be removed on " + ban.getExpires() : ""));
            Out.line("server", name + " was refused: banned");
            return;
        }
        ServerLevel level = server.overworld();
        ServerPlayer p = new ServerPlayer(server, level, profile, ClientInformation.createDefault());
        if (addresses.containsKey(name)) p.setIpAddress(addresses.get(name));
        BlockPos spawn = level.getSharedSpawnPos();
        p.moveTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0.0F, 0.0F);
        if (op) server.getPlayerList().op(profile);
        new ServerGamePacketListenerImpl(server, p, true);
        server.getPlayerList().placeNewPlayer(p);
        level = p.serverLevel(); // where the player's file puts them, when they have one

        Minecraft mc = Minecraft.getInstance();
        boolean isLocal = local == null && (localName == null || localName.equals(name));
        if (isLocal) {
            local = p;
            localName = name;
            ClientPacketListener connection = new ClientPacketListener();
            connection.setChatSender(text -> chat(p, text));
            connection.setCommandSender(cmd -> playerCommand(p, cmd));
            connection.setCommands(clientCommandTree());
            for (ServerPlayer other : server.getPlayerList().getPlayers()) connection.addPlayer(other.getGameProfile());
            ClientLevel clientLevel = new ClientLevel(level.dimension());
            clientLevel.setTimeFromServer(level.getGameTime(), level.getDayTime()); // as the game's login sends the time
            LocalPlayer player = new LocalPlayer(clientLevel, profile, connection);
            player.moveTo(p.getX(), p.getY(), p.getZ(), p.getYRot(), p.getXRot());
            // the client's entities carry the server's ids, and the players in view are in its level
            player.setId(p.getId());
            clientLevel.addFreshEntity(player);
            for (ServerPlayer other : level.players()) if (other != p) showRemote(clientLevel, other);
            mc.setUser(new User(name));
            mc.level = clientLevel;
            mc.player = player;
            mc.gameMode = new MultiPlayerGameMode();
            NetworkRegistry.setLocalPlayers(p, player);
            post(GAME, new ClientPlayerNetworkEvent.LoggingIn(player));
            post(GAME, new TagsUpdatedEvent(TagsUpdatedEvent.UpdateCause.CLIENT_PACKET_RECEIVED));
        } else if (mc.getConnection() != null) {
            mc.getConnection().addPlayer(profile);
            if (mc.level != null && mc.level.dimension() == level.dimension()) showRemote(mc.level, p);
        }
        post(GAME, new EntityJoinLevelEvent(p, level, false));
        post(GAME, new PlayerEvent.PlayerLoggedInEvent(p));
        startTracking(p);
        Out.line("server", name + " joined the game" + (isLocal ? " (local client)" : "") + (op ? " as operator" : ""));
    }

    /** Another player enters the local client's level, as a RemotePlayer with the server's entity id. */
    static void showRemote(ClientLevel clientLevel, ServerPlayer p) {
        net.minecraft.client.player.RemotePlayer rp = new net.minecraft.client.player.RemotePlayer(clientLevel, p.getGameProfile());
        rp.setId(p.getId());
        rp.moveTo(p.getX(), p.getY(), p.getZ(), p.getYRot(), p.getXRot());
        clientLevel.addFreshEntity(rp);
    }

    /** The local client's name, kept after it leaves so that it is local again when it comes back. */
    static String localName;

    /** Each player's connection address set by the console's {@code ip}, kept for their later logins. */
    static final java.util.Map<String, String> addresses = new java.util.HashMap<>();

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static CommandDispatcher<net.minecraft.commands.SharedSuggestionProvider> clientCommandTree() {
        return (CommandDispatcher) server.getCommands().getDispatcher();
    }

    /** The player and the others in its level start seeing each other. */
    static void startTracking(ServerPlayer p) {
        for (ServerPlayer other : List.copyOf(p.serverLevel().players())) {
            if (other == p) continue;
            post(GAME, new PlayerEvent.StartTracking(other, p));
            post(GAME, new PlayerEvent.StartTracking(p, other));
        }
    }

    /** A player logs out (the local client disconnects first); also when the server kicks them. */
    public static void leave(ServerPlayer p) {
        Minecraft mc = Minecraft.getInstance();
        if (p == local) {
            if (mc.player != null) post(GAME, new ClientPlayerNetworkEvent.LoggingOut(mc.player));
            mc.setScreen(null);
            mc.player = null;
            mc.level = null;
            mc.gameMode = null;
            NetworkRegistry.setLocalPlayers(null, null);
            local = null;
        } else if (mc.getConnection() != null) {
            mc.getConnection().removePlayer(p.getUUID());
            if (mc.level != null && mc.level.getEntity(p.getUUID()) != null) mc.level.getEntity(p.getUUID()).discard();
        }
        post(GAME, new PlayerEvent.PlayerLoggedOutEvent(p));
        post(GAME, new EntityLeaveLevelEvent(p, p.level()));
        server.getPlayerList().remove(p);
        p.disconnect();
        Out.line("server", p.getGameProfile().getName() + " left the game");
    }

    // ---- commands and chat --------------------------------------------------------------------

    /** A command typed by a player: the local client's own commands when they parse it whole, else the server's. */
    static void playerCommand(ServerPlayer p, String line) {
        String cmd = line.startsWith("/") ? line.substring(1) : line;
        ParseResults<CommandSourceStack> client = p == local ? CLIENT_COMMANDS.parse(cmd, p.createCommandSourceStack()) : null;
        if (client != null && !client.getReader().canRead() && client.getContext().getCommand() != null) {
            run(CLIENT_COMMANDS, p.createCommandSourceStack(), cmd, false);
        } else {
            run(server.getCommands().getDispatcher(), p.createCommandSourceStack(), cmd, true);
        }
    }

    /** Parses and runs a command; the server posts CommandEvent first. A syntax error goes to the source. */
    static void run(CommandDispatcher<CommandSourceStack> dispatcher, CommandSourceStack source, String line, boolean serverSide) {
        String cmd = line.startsWith("/") ? line.substring(1) : line;
        ParseResults<CommandSourceStack> parse = dispatcher.parse(cmd, source);
        if (serverSide) {
            CommandEvent event = post(GAME, new CommandEvent(parse));
            if (event.isCanceled()) return;
            parse = event.getParseResults();
        }
        try {
            dispatcher.execute(parse);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        }
    }

    /** A chat line: ServerChatEvent, then (unless cancelled) the line goes to everyone. */
    static void chat(ServerPlayer p, String text) {
        Component line = Component.literal("<" + p.getGameProfile().getName() + "> " + text);
        ServerChatEvent event = post(GAME, new ServerChatEvent(p, text, line));
        // The line reaches everyone as a system message, not as the signed player chat message the
        // game sends.
        if (!event.isCanceled()) server.getPlayerList().broadcastSystemMessage(event.getMessage(), false);
    }

    // ---- events and errors --------------------------------------------------------------------

    /** Posts an event; an exception from a listener is printed and the event returned as it is. */
    static <T extends Event> T post(IEventBus bus, T event) {
        try {
            bus.post(event);
        } catch (Throwable t) {
            report(event.getClass().getName().replace('$', '.'), t);
        }
        return event;
    }

    /** One line for the error, then its first frames. */
    static void report(String what, Throwable t) {
        while ((t instanceof InvocationTargetException || t instanceof ExceptionInInitializerError) && t.getCause() != null) {
            t = t.getCause();
        }
        Out.line("server", "Error in " + what + ": " + t);
        StackTraceElement[] frames = t.getStackTrace();
        for (int i = 0; i < Math.min(5, frames.length); i++) Out.line("server", "    at " + frames[i]);
        if (t.getCause() != null) Out.line("server", "  caused by " + t.getCause());
    }

    static ServerPlayer player(String name) {
        ServerPlayer p = server.getPlayerList().getPlayerByName(name);
        if (p == null) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    static List<ServerPlayer> players() {
        return new ArrayList<>(server.getPlayerList().getPlayers());
    }
}

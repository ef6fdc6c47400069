// Stand-in for Minecraft's MinecraftServer (not the real class): the integrated server the host runs.
// It owns the levels (added by the host), the player list, the command dispatcher, the profile cache
// and a task queue; tickServer advances its tick count and runs queued tasks. Console feedback goes to
// host.Out as "console".
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public class MinecraftServer implements CommandSource, Executor {
    private final Path serverDirectory;
    private final Path worldDirectory;
    private final boolean dedicated;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final RegistryAccess.Frozen registryAccess =
            RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
    private final GameProfileCache profileCache;
    private final PlayerList playerList;
    private final Commands commands;
    private final ServerTickRateManager tickRateManager = new ServerTickRateManager();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final long[] tickTimesNanos = new long[100];
    private Thread serverThread = Thread.currentThread();
    private GameProfile singleplayerProfile;
    private RecipeManager recipeManager;
    private int tickCount;
    private boolean running = true;

    /** serverDirectory: the game directory; the world is serverDirectory/world. */
    public MinecraftServer(Path serverDirectory, boolean dedicated) {
        this.serverDirectory = serverDirectory.toAbsolutePath().normalize();
        this.worldDirectory = this.serverDirectory.resolve("world");
        this.dedicated = dedicated;
        this.profileCache = new GameProfileCache(this.serverDirectory.resolve("usercache.json"));
        this.commands = new Commands(dedicated ? Commands.CommandSelection.DEDICATED : Commands.CommandSelection.INTEGRATED,
                CommandBuildContext.simple(registryAccess));
        this.playerList = new PlayerList(this);
    }

    // ---- levels ----

    /** The host adds each level once it is made. */
    public void addLevel(ServerLevel level) { levels.put(level.dimension(), level); }

    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    public Iterable<ServerLevel> getAllLevels() { return new ArrayList<>(levels.values()); }

    public Set<ResourceKey<Level>> levelKeys() { return levels.keySet(); }

    public Path getServerDirectory() { return serverDirectory; }

    /** A path inside the world directory, e.g. LevelResource.ROOT is the world directory itself. */
    public Path getWorldPath(LevelResource resource) { return worldDirectory.resolve(resource.getId()).normalize(); }

    public RegistryAccess.Frozen registryAccess() { return registryAccess; }

    public RecipeManager getRecipeManager() {
        if (recipeManager == null) recipeManager = new RecipeManager();
        return recipeManager;
    }

    // ---- players, commands ----

    public PlayerList getPlayerList() { return playerList; }

    public GameProfileCache getProfileCache() { return profileCache; }

    public Commands getCommands() { return commands; }

    public int getPlayerCount() { return playerList.getPlayerCount(); }

    public int getMaxPlayers() { return playerList.getMaxPlayers(); }

    public boolean isDedicatedServer() { return dedicated; }

    /**
     * Goes by the dedicated flag, where the game checks whether a single-player profile is set.
     */
    public boolean isSingleplayer() { return !dedicated; }

    public void setSingleplayerProfile(GameProfile profile) { this.singleplayerProfile = profile; }

    public GameProfile getSingleplayerProfile() { return singleplayerProfile; }

    public boolean isSingleplayerOwner(GameProfile profile) {
        return singleplayerProfile != null && singleplayerProfile.getName().equals(profile.getName());
    }

    /** 4 for an operator (or the single-player owner), else 0. */
    public int getProfilePermissions(GameProfile profile) {
        // An op always gets 4 here, where the game takes an op's level from the ops list, which
        // may be lower.
        if (playerList.isOp(profile) || isSingleplayerOwner(profile)) return 4;
        return 0;
    }

    public CommandSourceStack createCommandSourceStack() {
        ServerLevel o = overworld();
        // Sits at the origin, where the game places the server source at the overworld spawn.
        return new CommandSourceStack(this, Vec3.ZERO, Vec2.ZERO, o, 4, "Server", Component.literal("Server"), this, null);
    }

    // ---- ticking and tasks ----

    public int getTickCount() { return tickCount; }

    public ServerTickRateManager tickRateManager() { return tickRateManager; }

    public long getAverageTickTimeNanos() {
        long sum = 0;
        int n = Math.min(tickCount, tickTimesNanos.length);
        for (int i = 0; i < n; i++) sum += tickTimesNanos[i];
        return n == 0 ? 0 : sum / n;
    }

    /** One server tick: queued tasks run, the tick count goes up. The host posts the tick events around it. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        // Runs queued tasks only and ignores hasTimeLeft, where the game's tick also ticks the
        // levels, players and connections.
        long start = System.nanoTime();
        serverThread = Thread.currentThread();
        runAllTasks();
        tickCount++;
        tickTimesNanos[tickCount % tickTimesNanos.length] = System.nanoTime() - start;
    }

    public void setServerThread(Thread t) { this.serverThread = t; }

    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    public void runAllTasks() {
        while (true) {
            Runnable r;
            synchronized (tasks) {
                r = tasks.poll();
            }
            if (r == null) return;
            r.run();
        }
    }

    /** Runs now on the server thread, else queued for the next tick. */
    @Override public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else tell(task);
    }

    public void tell(Runnable task) {
        synchronized (tasks) {
            tasks.add(task);
        }
    }

    public CompletableFuture<Void> submit(Runnable task) {
        return submit(() -> {
            task.run();
            return null;
        });
    }

    public <V> CompletableFuture<V> submit(Supplier<V> task) {
        if (isSameThread()) {
            try {
                return CompletableFuture.completedFuture(task.get());
            } catch (RuntimeException e) {
                return CompletableFuture.failedFuture(e);
            }
        }
        CompletableFuture<V> f = new CompletableFuture<>();
        tell(() -> {
            try {
                f.complete(task.get());
            } catch (RuntimeException e) {
                f.completeExceptionally(e);
            }
        });
        return f;
    }

    public boolean isRunning() { return running; }

    /**
     * Only clears the running flag: wait is ignored, and nothing is stopped or joined as the game
     * does.
     */
    public void halt(boolean wait) { running = false; }

    /** Saves the player statistics and every level's saved data and blocks. */
    public boolean saveEverything(boolean suppressLogs, boolean flush, boolean force) {
        // suppressLogs, flush and force are all ignored, where the game passes them on to level
        // saving.
        playerList.saveAll();
        for (ServerLevel l : levels.values()) {
            l.getDataStorage().save();
            try {
                l.saveBlocks();
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }
        return true;
    }

    // ---- the console as a command source ----

    @Override public void sendSystemMessage(Component message) { host.Out.line("console", message.getString()); }

    @Override public boolean acceptsSuccess() { return true; }

    @Override public boolean acceptsFailure() { return true; }

    @Override public boolean shouldInformAdmins() { return true; }
}

// Stand-in for Minecraft's PlayerList (not the real class): the players online, operators, bans and
// each player's statistics. The host calls placeNewPlayer / remove when a player joins or leaves; each
// player's file (world/playerdata/UUID.dat, NBT) is read at login and written at logout and when all are saved.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.world.level.storage.LevelResource;

public class PlayerList implements com.solvinix.mixin.PlayerListAccessor {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Map<UUID, ServerPlayer> byUuid = new HashMap<>();
    private final Set<UUID> ops = new HashSet<>();
    private final Map<UUID, ServerStatsCounter> stats = new HashMap<>();
    private final UserBanList bans;
    /**
     * A fixed default of 20 here, not a value read from the server properties.
     */
    private int maxPlayers = 20;

    public PlayerList(MinecraftServer server) {
        this.server = server;
        this.bans = new UserBanList(server.getServerDirectory().resolve("banned-players.json"));
    }

    public MinecraftServer getServer() { return server; }

    /** A player logs in: their file read (where they were, in which level, with what), listed, remembered in the profile cache. */
    public void placeNewPlayer(ServerPlayer player) {
        // Unlike Minecraft's, which also takes the connection, sends the login packets and
        // announces the join to everyone, this only loads, lists and caches the player.
        load(player);
        players.add(player);
        byUuid.put(player.getUUID(), player);
        server.getProfileCache().add(player.getGameProfile());
        if (player.serverLevel() != null) player.serverLevel().addPlayer(player);
    }

    /** The player's file, world/playerdata/UUID.dat. */
    private java.nio.file.Path file(ServerPlayer player) {
        return server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(player.getUUID() + ".dat");
    }

    /** Reads the player's file, when they have one (not at their first login), into the player and its level. */
    private void load(ServerPlayer player) {
        java.nio.file.Path f = file(player);
        if (!java.nio.file.Files.exists(f)) return;
        try {
            net.minecraft.nbt.CompoundTag tag = net.minecraft.nbt.NbtIo.readCompressed(f, net.minecraft.nbt.NbtAccounter.unlimitedHeap());
            net.minecraft.server.level.ServerLevel level = server.getLevel(net.minecraft.resources.ResourceKey.create(
                    net.minecraft.core.registries.Registries.DIMENSION, net.minecraft.resources.ResourceLocation.parse(tag.getString("Dimension"))));
            if (level != null) player.setLevel(level);
            player.load(tag);
        } catch (java.io.IOException | RuntimeException e) {
            host.Out.line("server", "Failed to load player data for " + player.getGameProfile().getName() + ": " + e);
        }
    }

    /** Saves one player's data: their file (position, level, inventory, abilities, game mode, mods' data) and statistics. */
    protected void save(ServerPlayer player) {
        saveFile(player);
        ServerStatsCounter s = stats.get(player.getUUID());
        if (s != null) s.save();
    }

    /** Writes the player's file. */
    private void saveFile(ServerPlayer player) {
        try {
            java.nio.file.Files.createDirectories(file(player).getParent());
            net.minecraft.nbt.NbtIo.writeCompressed(player.saveWithoutId(new net.minecraft.nbt.CompoundTag()), file(player));
        } catch (java.io.IOException e) {
            host.Out.line("server", "Failed to save player data for " + player.getGameProfile().getName() + ": " + e);
        }
    }

    /** The mod's invoker mixin (PlayerListAccessor): the mixin runtime is not here, so the stand-in implements it. */
    @Override
    public void ranks$save(ServerPlayer player) { save(player); }

    /** A player logs out: their file and statistics saved, then unlisted. */
    public void remove(ServerPlayer player) {
        save(player);
        stats.remove(player.getUUID());
        if (player.serverLevel() != null) player.serverLevel().removePlayer(player);
        players.remove(player);
        byUuid.remove(player.getUUID());
    }

    public List<ServerPlayer> getPlayers() { return players; }

    public ServerPlayer getPlayer(UUID id) { return id == null ? null : byUuid.get(id); }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getGameProfile().getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public int getPlayerCount() { return players.size(); }

    public int getMaxPlayers() { return maxPlayers; }

    public void setMaxPlayers(int n) { this.maxPlayers = n; }

    public String[] getPlayerNamesArray() {
        List<String> n = new ArrayList<>();
        for (ServerPlayer p : players) n.add(p.getGameProfile().getName());
        return n.toArray(new String[0]);
    }

    public UserBanList getBans() { return bans; }

    /**
     * Operators live only in this in-memory set, unlike Minecraft's ops.json list, and op and deop
     * do not resend the player's command permissions.
     */
    public boolean isOp(GameProfile profile) { return ops.contains(profile.getId()); }

    public void op(GameProfile profile) { ops.add(profile.getId()); }

    public void deop(GameProfile profile) { ops.remove(profile.getId()); }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        server.sendSystemMessage(message);
        for (ServerPlayer p : players) p.sendSystemMessage(message, overlay);
    }

    public void broadcastAll(Packet<?> packet) {
        for (ServerPlayer p : players) if (p.connection != null) p.connection.send(packet);
    }

    public ServerStatsCounter getPlayerStats(ServerPlayer player) {
        return stats.computeIfAbsent(player.getUUID(), id -> new ServerStatsCounter(server,
                server.getWorldPath(LevelResource.ROOT).resolve("stats").resolve(id + ".json")));
    }

    public void saveAll() {
        for (ServerPlayer p : players) saveFile(p);
        for (ServerStatsCounter s : stats.values()) s.save();
    }

    public void removeAll() {
        for (ServerPlayer p : new ArrayList<>(players)) remove(p);
    }
}

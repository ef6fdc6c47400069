// Stand-in for Minecraft's PlayerList (not the real class): the players online, operators, bans and
// each player's statistics. The host calls placeNewPlayer / remove when a player joins or leaves.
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
    private int maxPlayers = 20;

    public PlayerList(MinecraftServer server) {
        this.server = server;
        this.bans = new UserBanList(server.getServerDirectory().resolve("banned-players.json"));
    }

    public MinecraftServer getServer() { return server; }

    /** A player logs in: listed, remembered in the profile cache, and told its connection is up. */
    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
        byUuid.put(player.getUUID(), player);
        server.getProfileCache().add(player.getGameProfile());
        if (player.serverLevel() != null) player.serverLevel().addPlayer(player);
    }

    /** Saves one player's data (the stand-in keeps only statistics on disk). */
    protected void save(ServerPlayer player) {
        ServerStatsCounter s = stats.get(player.getUUID());
        if (s != null) s.save();
    }

    /** The mod's invoker mixin (PlayerListAccessor): the mixin runtime is not here, so the stand-in implements it. */
    @Override
    public void ranks$save(ServerPlayer player) { save(player); }

    /** A player logs out: statistics saved, then unlisted. */
    public void remove(ServerPlayer player) {
        ServerStatsCounter s = stats.remove(player.getUUID());
        if (s != null) s.save();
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
        for (ServerStatsCounter s : stats.values()) s.save();
    }

    public void removeAll() {
        for (ServerPlayer p : new ArrayList<>(players)) remove(p);
    }
}

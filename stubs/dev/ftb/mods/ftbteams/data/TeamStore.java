// Stand-in for FTB Teams' team data (not the real mod): its teams, saved in the world's ftbteams.json with
// the server and read back when it starts (the host calls close and load). Each known
// player has a team of their own (id = the player's UUID) until they join a party; parties are made and
// joined, and allied, by the host's console actions (team, ally), as that mod's commands do. The client
// manager answers from the same state, as its sync would bring it.
package dev.ftb.mods.ftbteams.data;

import dev.ftb.mods.ftblibrary.icon.Color4I;
import dev.ftb.mods.ftbteams.api.Team;
import dev.ftb.mods.ftbteams.api.TeamManager;
import dev.ftb.mods.ftbteams.api.client.ClientTeamManager;
import dev.ftb.mods.ftbteams.api.client.KnownClientPlayer;
import dev.ftb.mods.ftbteams.api.property.TeamProperties;
import dev.ftb.mods.ftbteams.api.property.TeamProperty;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class TeamStore implements TeamManager, ClientTeamManager {
    private static final TeamStore INSTANCE = new TeamStore();

    private final Map<UUID, StoredTeam> teams = new LinkedHashMap<>();

    private TeamStore() {}

    public static TeamStore get() { return INSTANCE; }

    /** A team: a player's own or a party, with its members and the teams it is allied with. */
    public static final class StoredTeam implements Team {
        private final UUID id;
        private final String name;
        private final boolean playerTeam;
        final Set<UUID> members = new LinkedHashSet<>();
        final Set<UUID> allies = new LinkedHashSet<>();
        private final Map<TeamProperty<?>, Object> properties = new HashMap<>();

        StoredTeam(UUID id, String name, boolean playerTeam) {
            this.id = id;
            this.name = name;
            this.playerTeam = playerTeam;
            properties.put(TeamProperties.DISPLAY_NAME, name);
            properties.put(TeamProperties.COLOR, new Color4I(name.hashCode()));
        }

        @Override public UUID getId() { return id; }
        @Override public Component getName() { return Component.literal(name); }
        @Override public String getShortName() { return name.toLowerCase(java.util.Locale.ROOT).replaceAll("\\W", "_"); }
        @Override public Set<UUID> getMembers() { return Set.copyOf(members); }
        @Override public boolean isPlayerTeam() { return playerTeam; }
        @SuppressWarnings("unchecked")
        @Override public <T> T getProperty(TeamProperty<T> property) { return (T) properties.get(property); }

        /** Whether a player of the other team counts as an ally of this one. */
        public boolean isAlliedWith(UUID team) { return allies.contains(team); }
    }

    // ---- TeamManager and ClientTeamManager ----------------------------------------------------

    @Override
    public Optional<Team> getTeamForPlayerID(UUID player) {
        return Optional.ofNullable(teamOf(player));
    }

    @Override
    public Optional<Team> getTeamByID(UUID team) {
        return Optional.ofNullable(teams.get(team));
    }

    @Override
    public boolean arePlayersInSameTeam(UUID a, UUID b) {
        StoredTeam t = teamOf(a);
        return t != null && t == teamOf(b);
    }

    @Override
    public boolean isValid() { return true; }

    @Override
    public Optional<KnownClientPlayer> getKnownPlayer(UUID player) {
        StoredTeam t = teamOf(player);
        // The known player carries only a team id; FTB Teams' known player also holds the player's
        // name and whether they are online.
        return t == null ? Optional.empty() : Optional.of(t::getId);
    }

    // ---- state, and the host's console actions -------------------------------------------------

    /** The player's party, else their own team (made when a player the server knows is first asked about). */
    public StoredTeam teamOf(UUID player) {
        if (player == null) return null;
        for (StoredTeam t : teams.values()) if (!t.playerTeam && t.members.contains(player)) return t;
        StoredTeam own = teams.get(player);
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // A player's own team is only made here, on the first lookup while that player is online.
        // FTB Teams makes it when the player logs in, so here an offline player never looked up
        // has no team: null from teamOf, an empty Optional from the managers.
        ServerPlayer online = own == null && server != null ? server.getPlayerList().getPlayer(player) : null;
        if (online != null) {
            own = new StoredTeam(player, online.getGameProfile().getName(), true);
            own.members.add(player);
            teams.put(player, own);
        }
        return own;
    }

    /** A party by name, or null. */
    public StoredTeam party(String name) {
        for (StoredTeam t : teams.values()) if (!t.playerTeam && t.name.equalsIgnoreCase(name)) return t;
        return null;
    }

    /** The player leaves their party, if any, and joins (or makes) the party of that name; true when made. */
    public boolean join(UUID player, String name) {
        teamOf(player);
        for (StoredTeam t : teams.values()) if (!t.playerTeam) t.members.remove(player);
        StoredTeam t = party(name);
        boolean made = t == null;
        if (made) {
            t = new StoredTeam(UUID.randomUUID(), name, false);
            teams.put(t.id, t);
        }
        t.members.add(player);
        return made;
    }

    /** A team as ftbteams.json keeps it. */
    private record Saved(UUID id, String name, boolean playerTeam, Set<UUID> members, Set<UUID> allies) {}

    /** The teams saved in the file (none when it is missing) take the place of those held. */
    public void load(Path file) throws IOException {
        teams.clear();
        if (!Files.exists(file)) return;
        for (Saved s : new Gson().fromJson(Files.readString(file), Saved[].class)) {
            StoredTeam t = new StoredTeam(s.id, s.name, s.playerTeam);
            t.members.addAll(s.members);
            t.allies.addAll(s.allies);
            teams.put(t.id, t);
        }
    }

    /** The server stops: the teams are saved in the file and let go. */
    public void close(Path file) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, new Gson().toJson(teams.values().stream()
                .map(t -> new Saved(t.id, t.name, t.playerTeam, t.members, t.allies)).toArray()));
        teams.clear();
    }

    /** Two parties become allies of each other. */
    public void ally(StoredTeam a, StoredTeam b) {
        // Here an alliance links two teams by id, both ways at once. In FTB Teams an ally is a
        // player given the ally rank in a team, one team at a time.
        a.allies.add(b.id);
        b.allies.add(a.id);
    }
}

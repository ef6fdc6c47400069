// Stand-in for Minecraft's Scoreboard (not the real class): teams by name and who is on which.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Scoreboard {
    private final Map<String, PlayerTeam> teams = new LinkedHashMap<>();
    private final Map<String, PlayerTeam> teamsByPlayer = new HashMap<>();

    public PlayerTeam getPlayerTeam(String name) { return teams.get(name); }

    public PlayerTeam addPlayerTeam(String name) {
        return teams.computeIfAbsent(name, n -> new PlayerTeam(this, n));
    }

    public Collection<PlayerTeam> getPlayerTeams() { return teams.values(); }

    public PlayerTeam getPlayersTeam(String holder) { return teamsByPlayer.get(holder); }

    public boolean addPlayerToTeam(String holder, PlayerTeam team) {
        PlayerTeam old = teamsByPlayer.put(holder, team);
        if (old != null) old.getPlayers().remove(holder);
        team.getPlayers().add(holder);
        return true;
    }
}

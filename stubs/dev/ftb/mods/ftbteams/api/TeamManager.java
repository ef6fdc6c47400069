// Stand-in for FTB Teams' TeamManager (not the real class): the server's teams.
package dev.ftb.mods.ftbteams.api;

import java.util.Optional;
import java.util.UUID;

public interface TeamManager {
    Optional<Team> getTeamForPlayerID(UUID player);

    Optional<Team> getTeamByID(UUID team);

    boolean arePlayersInSameTeam(UUID a, UUID b);
}

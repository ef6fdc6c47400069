// Stand-in for FTB Teams' ClientTeamManager (not the real class): the teams as the client knows them.
package dev.ftb.mods.ftbteams.api.client;

import dev.ftb.mods.ftbteams.api.Team;

import java.util.Optional;
import java.util.UUID;

public interface ClientTeamManager {
    boolean isValid();

    Optional<KnownClientPlayer> getKnownPlayer(UUID player);

    Optional<Team> getTeamByID(UUID team);
}

package com.solvinix.compat.ftbteams;

import dev.ftb.mods.ftblibrary.icon.Color4I;
import dev.ftb.mods.ftbteams.api.FTBTeamsAPI;
import dev.ftb.mods.ftbteams.api.Team;
import dev.ftb.mods.ftbteams.api.client.ClientTeamManager;
import dev.ftb.mods.ftbteams.api.client.KnownClientPlayer;
import dev.ftb.mods.ftbteams.api.property.TeamProperties;

import java.util.Optional;
import java.util.UUID;

/** FTB Teams party names and colors for the TAB list, read from the FTB Teams client manager. */
public final class FtbTabTeams {
    private FtbTabTeams() {}

    /** Team of {@code player} with its color; name written to {@code out[0]}.
     *  -1 (and {@code out} untouched) when teamless or unknown. */
    public static int team(UUID player, String[] out) {
        FTBTeamsAPI.API api = FTBTeamsAPI.api();
        if (api == null || !api.isClientManagerLoaded()) return -1;
        ClientTeamManager manager = api.getClientManager();
        if (manager == null || !manager.isValid()) return -1;
        Optional<KnownClientPlayer> knownPlayer = manager.getKnownPlayer(player);
        if (knownPlayer.isEmpty() || knownPlayer.get().teamId() == null) return -1;
        Optional<Team> optTeam = manager.getTeamByID(knownPlayer.get().teamId());
        // Per-player teams are skipped, so solo players show no party name.
        if (optTeam.isEmpty() || optTeam.get().isPlayerTeam()) return -1; // per-player team
        Team t = optTeam.get();
        String name = t.getProperty(TeamProperties.DISPLAY_NAME);
        // Falls back to the short name when the display name is missing or blank.
        if (name == null || name.isBlank()) name = t.getShortName();
        if (name == null || name.isBlank()) return -1;
        Color4I color = t.getProperty(TeamProperties.COLOR);
        out[0] = name;
        // Alpha is masked off and a missing colour becomes white; 0x80FF0000 gives 0xFF0000.
        return color == null ? 0xFFFFFF : (color.rgb() & 0xFFFFFF);
    }
}

// Stand-in for FTB Chunks' ChunkTeamData (not the real class): the team owning claims, and who it lets in.
package dev.ftb.mods.ftbchunks.api;

import dev.ftb.mods.ftbteams.api.Team;

import java.util.UUID;

public interface ChunkTeamData {
    Team getTeam();

    boolean isTeamMember(UUID player);

    boolean isAlly(UUID player);
}

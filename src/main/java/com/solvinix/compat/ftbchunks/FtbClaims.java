/*
 * Answers server-side questions about FTB Chunks claims and FTB Teams teams for a player, a chunk
 * or a team id. Chunk queries look up the claim manager by dimension and chunk coordinates, then
 * read the claim's team data; team queries go through the FTB Teams manager. Every method first
 * checks that its API exists and its manager is loaded, and returns false, null, an empty string
 * or an empty set when it does not or when nothing is claimed. No state is kept between calls.
 */
package com.solvinix.compat.ftbchunks;

import dev.ftb.mods.ftbchunks.api.ChunkTeamData;
import dev.ftb.mods.ftbchunks.api.ClaimedChunk;
import dev.ftb.mods.ftbchunks.api.ClaimedChunkManager;
import dev.ftb.mods.ftbchunks.api.FTBChunksAPI;
import dev.ftb.mods.ftblibrary.math.ChunkDimPos;
import dev.ftb.mods.ftbteams.api.FTBTeamsAPI;
import dev.ftb.mods.ftbteams.api.Team;

import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/** FTB Chunks claims and FTB Teams teams, read from the managers loaded server side. */
public final class FtbClaims {
    private FtbClaims() {}

    /**
     * True once the FTB Chunks API is present and its claim manager has loaded, the same check
     * each chunk query below makes for itself.
     */
    public static boolean ready() {
        FTBChunksAPI.API api = FTBChunksAPI.api();
        return api != null && api.isManagerLoaded();
    }

    /** Claim owned by another team the player is neither part of nor allied with. */
    public static boolean foreignClaim(ServerPlayer p, int cx, int cz) {
        FTBChunksAPI.API api = FTBChunksAPI.api();
        if (api == null || !api.isManagerLoaded()) return false;
        ClaimedChunkManager manager = api.getManager();
        if (manager == null) return false;
        ClaimedChunk chunk = manager.getChunk(new ChunkDimPos(p.level().dimension(), cx, cz));
        if (chunk == null) return false;
        ChunkTeamData data = chunk.getTeamData();
        // A claim counts as foreign only when its team data says the player is neither a member
        // nor an ally; a claim without team data gives false, like an unclaimed chunk.
        return data != null && !data.isTeamMember(p.getUUID()) && !data.isAlly(p.getUUID());
    }

    /** Team data of the claim at the given chunk, or null when unclaimed. */
    private static ChunkTeamData dataAt(ResourceKey<Level> dim, int cx, int cz) {
        FTBChunksAPI.API api = FTBChunksAPI.api();
        if (api == null || !api.isManagerLoaded()) {
            return null;
        }
        ClaimedChunkManager manager = api.getManager();
        if (manager == null) {
            return null;
        }
        ClaimedChunk chunk = manager.getChunk(new ChunkDimPos(dim, cx, cz));
        // Null covers a missing API, an unloaded or null manager and an unclaimed chunk alike, so
        // callers treat all of these as unclaimed.
        return chunk == null ? null : chunk.getTeamData();
    }

    /** Owning team id, or null when unclaimed / ownerless. */
    public static UUID teamAt(ServerLevel level, int cx, int cz) {
        if (level == null) {
            return null;
        }
        try {
            ChunkTeamData data = dataAt(level.dimension(), cx, cz);
            // A claim whose team data has no team counts as ownerless and gives null, as does any
            // runtime exception thrown during the lookup.
            return data == null || data.getTeam() == null ? null : data.getTeam().getId();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Whether the chunk is claimed by the player's own team. */
    public static boolean isOwnTeamClaimAt(ServerPlayer p, int cx, int cz) {
        if (p == null) {
            return false;
        }
        try {
            ChunkTeamData data = dataAt(p.level().dimension(), cx, cz);
            // Only membership counts here, so allies of the owning team get false, unlike the ally
            // test in foreignClaim.
            return data != null && data.isTeamMember(p.getUUID());
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Team of a player, or null when unknown. */
    public static UUID teamOf(UUID player) {
        if (player == null) {
            return null;
        }
        try {
            FTBTeamsAPI.API api = FTBTeamsAPI.api();
            if (api == null || !api.isManagerLoaded()) {
                return null;
            }
            // The manager's Optional is unwrapped to the team id; a player without a known team
            // gives null.
            return api.getManager().getTeamForPlayerID(player).map(Team::getId).orElse(null);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Display name of a team, empty when unknown. */
    public static String teamName(UUID team) {
        if (team == null) {
            return "";
        }
        try {
            FTBTeamsAPI.API api = FTBTeamsAPI.api();
            if (api == null || !api.isManagerLoaded()) {
                return "";
            }
            // The team's name component is flattened with getString; an unknown team id gives an
            // empty string.
            return api.getManager().getTeamByID(team).map(t -> t.getName().getString()).orElse("");
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** Members of a team by player uuid, empty when unknown. */
    public static Set<UUID> teamMembers(UUID team) {
        if (team == null) {
            return Set.of();
        }
        try {
            FTBTeamsAPI.API api = FTBTeamsAPI.api();
            if (api == null || !api.isManagerLoaded()) {
                return Set.of();
            }
            // Set.copyOf hands callers an unmodifiable set of the member ids.
            return api.getManager().getTeamByID(team).map(t -> Set.copyOf(t.getMembers())).orElse(Set.of());
        } catch (RuntimeException e) {
            return Set.of();
        }
    }

    /**
     * Tests the chunk the player stands in, taken from chunkPosition, and counts membership only;
     * unlike isOwnTeamClaimAt it catches no runtime exception.
     */
    public static boolean inOwnTeamClaim(ServerPlayer p) {
        FTBChunksAPI.API api = FTBChunksAPI.api();
        if (api == null || !api.isManagerLoaded()) return false;
        ClaimedChunkManager manager = api.getManager();
        if (manager == null) return false;
        ChunkPos cp = p.chunkPosition();
        ClaimedChunk chunk = manager.getChunk(new ChunkDimPos(p.level().dimension(), cp.x, cp.z));
        if (chunk == null) return false;
        ChunkTeamData data = chunk.getTeamData();
        return data != null && data.isTeamMember(p.getUUID());
    }
}

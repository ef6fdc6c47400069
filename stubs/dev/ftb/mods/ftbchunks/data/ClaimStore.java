// Stand-in for FTB Chunks' claim data (not the real mod): claimed chunks per dimension, each owned by an
// FTB Teams team (dev.ftb.mods.ftbteams.data.TeamStore), saved in the world's ftbchunks.json with the server
// and read back when it starts (the host calls close and load). The host's console
// actions claim and unclaim chunks around a player for the player's team, as that mod's commands do.
package dev.ftb.mods.ftbchunks.data;

import dev.ftb.mods.ftbchunks.api.ChunkTeamData;
import dev.ftb.mods.ftbchunks.api.ClaimedChunk;
import dev.ftb.mods.ftbchunks.api.ClaimedChunkManager;
import dev.ftb.mods.ftblibrary.math.ChunkDimPos;
import dev.ftb.mods.ftbteams.api.Team;
import dev.ftb.mods.ftbteams.data.TeamStore;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public final class ClaimStore implements ClaimedChunkManager {
    private static final ClaimStore INSTANCE = new ClaimStore();

    private final Map<ChunkDimPos, Claim> claims = new HashMap<>();

    private ClaimStore() {}

    public static ClaimStore get() { return INSTANCE; }

    /** A claimed chunk and its owning team's data: who is a member, who an ally. */
    private record Claim(UUID team) implements ClaimedChunk, ChunkTeamData {
        @Override public ChunkTeamData getTeamData() { return this; }
        @Override public Team getTeam() { return TeamStore.get().getTeamByID(team).orElse(null); }
        @Override public boolean isTeamMember(UUID player) {
            Team t = getTeam();
            return t != null && t.getMembers().contains(player);
        }
        @Override public boolean isAlly(UUID player) {
            TeamStore.StoredTeam t = (TeamStore.StoredTeam) getTeam();
            TeamStore.StoredTeam theirs = TeamStore.get().teamOf(player);
            return t != null && theirs != null && t.isAlliedWith(theirs.getId());
        }
    }

    /** A claimed chunk as ftbchunks.json keeps it. */
    private record Saved(String dim, int x, int z, UUID team) {}

    /** The claims saved in the file (none when it is missing) take the place of those held. */
    public void load(Path file) throws IOException {
        claims.clear();
        if (!Files.exists(file)) return;
        for (Saved s : new Gson().fromJson(Files.readString(file), Saved[].class)) {
            claims.put(new ChunkDimPos(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(s.dim)), s.x, s.z), new Claim(s.team));
        }
    }

    /** The server stops: the claims are saved in the file and let go. */
    public void close(Path file) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, new Gson().toJson(claims.entrySet().stream().map(e -> new Saved(
                e.getKey().dimension().location().toString(), e.getKey().x(), e.getKey().z(), e.getValue().team())).toArray()));
        claims.clear();
    }

    @Override
    public ClaimedChunk getChunk(ChunkDimPos pos) {
        return claims.get(pos);
    }

    /**
     * Claims (or with claim false, unclaims) for the team the chunks within radius of chunk cx, cz; chunks of
     * other teams are left alone. Returns how many changed hands.
     */
    public int claim(ResourceKey<Level> dim, int cx, int cz, int radius, UUID team, boolean claim) {
        // No cap on how many chunks a team may hold is checked here, unlike FTB Chunks, which
        // limits each team's claim count.
        int n = 0;
        for (int x = cx - radius; x <= cx + radius; x++) {
            for (int z = cz - radius; z <= cz + radius; z++) {
                ChunkDimPos pos = new ChunkDimPos(dim, x, z);
                Claim c = claims.get(pos);
                if (claim && c == null) {
                    claims.put(pos, new Claim(team));
                    n++;
                } else if (!claim && c != null && c.team().equals(team)) {
                    claims.remove(pos);
                    n++;
                }
            }
        }
        return n;
    }
}

// Stand-in for FTB Chunks' ClaimedChunk (not the real class): one claimed chunk.
package dev.ftb.mods.ftbchunks.api;

public interface ClaimedChunk {
    ChunkTeamData getTeamData();
}

// Stand-in for FTB Chunks' ClaimedChunkManager (not the real class): finds the claim of a chunk.
package dev.ftb.mods.ftbchunks.api;

import dev.ftb.mods.ftblibrary.math.ChunkDimPos;

public interface ClaimedChunkManager {
    /** The claim at that chunk, or null when unclaimed. */
    ClaimedChunk getChunk(ChunkDimPos pos);
}

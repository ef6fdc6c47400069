// Stand-in for Minecraft's ChunkSource (not the real class): the chunks of a level. In the stand-in
// every chunk of a level is loaded: asking for one makes it (empty, or as the level lays it out).
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;

public class ChunkSource {
    protected final Level level;

    public ChunkSource(Level level) {
        this.level = level;
    }

    public LevelChunk getChunkNow(int x, int z) { return level.getChunk(x, z); }

    /**
     * Ignores load; in Minecraft, false gives null for unloaded chunks.
     */
    public LevelChunk getChunk(int x, int z, boolean load) { return level.getChunk(x, z); }

    public boolean hasChunk(int x, int z) { return true; }

    public Level getLevel() { return level; }
}

// Stand-in for Minecraft's LevelChunkSection (not the real class): the block states of one 16-high
// slice of a chunk, with a count of the non-air ones.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class LevelChunkSection {
    private final PalettedContainer<BlockState> states = new PalettedContainer<>(Blocks.AIR.defaultBlockState());
    private int nonEmptyBlockCount;

    public BlockState getBlockState(int x, int y, int z) { return states.get(x, y, z); }

    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        BlockState old = states.getAndSet(x, y, z, state);
        if (!old.isAir()) nonEmptyBlockCount--;
        if (!state.isAir()) nonEmptyBlockCount++;
        return old;
    }

    public boolean hasOnlyAir() { return nonEmptyBlockCount == 0; }

    public PalettedContainer<BlockState> getStates() { return states; }

    public boolean maybeHas(Predicate<BlockState> test) { return states.maybeHas(test); }
}

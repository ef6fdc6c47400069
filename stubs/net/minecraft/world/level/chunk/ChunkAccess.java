// Stand-in for Minecraft's ChunkAccess (not the real class): the sections and block entities of a
// 16x16 column.
package net.minecraft.world.level.chunk;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;

public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;
    protected final LevelChunkSection[] sections;
    protected final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final int minY;
    private final int height;

    protected ChunkAccess(ChunkPos pos, int minY, int height) {
        this.chunkPos = pos;
        this.minY = minY;
        this.height = height;
        this.sections = new LevelChunkSection[height >> 4];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection();
    }

    public ChunkPos getPos() { return chunkPos; }

    public LevelChunkSection[] getSections() { return sections; }

    public LevelChunkSection getSection(int index) { return sections[index]; }

    public int getSectionsCount() { return sections.length; }

    public int getMinSection() { return minY >> 4; }

    public int getSectionIndex(int y) { return (y >> 4) - getMinSection(); }

    public int getSectionIndexFromSectionY(int sectionY) { return sectionY - getMinSection(); }

    public int getSectionYFromSectionIndex(int index) { return index + getMinSection(); }

    @Override public int getMinBuildHeight() { return minY; }

    @Override public int getHeight() { return height; }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        int y = pos.getY();
        if (isOutsideBuildHeight(y)) return net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
        return sections[getSectionIndex(y)].getBlockState(pos.getX() & 15, y & 15, pos.getZ() & 15);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    /** Sets the state; returns the old one, or null when nothing changed. */
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean moved) {
        int y = pos.getY();
        if (isOutsideBuildHeight(y)) return null;
        // Only the section changes here; Minecraft's LevelChunk also updates heightmaps, removes
        // or makes block entities and calls the blocks' place and remove hooks.
        BlockState old = sections[getSectionIndex(y)].setBlockState(pos.getX() & 15, y & 15, pos.getZ() & 15, state);
        return old == state ? null : old;
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() { return blockEntities; }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    /** The highest block that the heightmap type counts, at local x/z (0..15); minY - 1 when none. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int y = getMaxBuildHeight() - 1; y >= minY; y--) {
            p.set(chunkPos.getMinBlockX() + (x & 15), y, chunkPos.getMinBlockZ() + (z & 15));
            if (type.isOpaque().test(getBlockState(p))) return y;
        }
        return minY - 1;
    }
}

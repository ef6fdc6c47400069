// Stand-in for Minecraft's LevelReader (not the real class): read access to a level's chunks,
// heights, light and collisions.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface LevelReader extends BlockGetter {
    LevelChunk getChunk(int x, int z);

    boolean hasChunk(int x, int z);

    int getHeight(Heightmap.Types type, int x, int z);

    Holder<Biome> getBiome(BlockPos pos);

    boolean isClientSide();

    int getBrightness(LightLayer layer, BlockPos pos);

    int getMaxLocalRawBrightness(BlockPos pos);

    boolean canSeeSky(BlockPos pos);

    boolean noCollision(Entity entity, AABB box);

    Iterable<VoxelShape> getBlockCollisions(Entity entity, AABB box);

    net.minecraft.core.RegistryAccess registryAccess();

    default LevelChunk getChunk(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    default boolean hasChunkAt(BlockPos pos) { return hasChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    default boolean hasChunkAt(int x, int z) { return hasChunk(x >> 4, z >> 4); }

    default BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }

    default boolean noCollision(AABB box) { return noCollision(null, box); }

    default boolean isEmptyBlock(BlockPos pos) { return getBlockState(pos).isAir(); }
}

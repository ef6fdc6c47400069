// Stand-in for Minecraft's SpawnerBlockEntity (not the real class): a mob spawner and its settings.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.BaseSpawner;
import net.minecraft.world.level.block.state.BlockState;

public class SpawnerBlockEntity extends BlockEntity {
    /**
     * This is a plain spawner, unlike Minecraft, which uses a spawner subclass that sends spawn
     * events to the level as block events.
     */
    private final BaseSpawner spawner = new BaseSpawner();

    public SpawnerBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.MOB_SPAWNER, pos, state);
    }

    public BaseSpawner getSpawner() { return spawner; }

    /** The mob it spawns (a spawn egg used on it). */
    public void setEntityId(net.minecraft.world.entity.EntityType<?> type, net.minecraft.util.RandomSource random) {
        spawner.setEntityId(type, level, random, worldPosition);
        setChanged();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) { spawner.save(tag); }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) { spawner.load(level, worldPosition, tag); }
}

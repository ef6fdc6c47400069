// Stand-in for Minecraft's BaseSpawner (not the real class): a spawner's settings, kept as NBT.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

public class BaseSpawner {
    private CompoundTag data = new CompoundTag();

    public void load(Level level, BlockPos pos, CompoundTag tag) { data = tag.copy(); }

    /** The mob to spawn next, as SpawnData's entity id. */
    public void setEntityId(net.minecraft.world.entity.EntityType<?> type, Level level, net.minecraft.util.RandomSource random, BlockPos pos) {
        CompoundTag entity = new CompoundTag();
        entity.putString("id", net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(type).toString());
        // Replaces all of SpawnData, while Minecraft only writes the id into the existing entity
        // data and keeps its other fields.
        CompoundTag spawnData = new CompoundTag();
        spawnData.put("entity", entity);
        data.put("SpawnData", spawnData);
    }

    public CompoundTag save(CompoundTag tag) {
        tag.merge(data);
        return tag;
    }
}

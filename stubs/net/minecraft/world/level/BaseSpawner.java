// Stand-in for Minecraft's BaseSpawner (not the real class): a spawner's settings, kept as NBT.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

public class BaseSpawner {
    private CompoundTag data = new CompoundTag();

    public void load(Level level, BlockPos pos, CompoundTag tag) { data = tag.copy(); }

    public CompoundTag save(CompoundTag tag) {
        tag.merge(data);
        return tag;
    }
}

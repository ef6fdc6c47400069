// Stand-in for Minecraft's HangingEntity (not the real class): something hung on a wall.
package net.minecraft.world.entity.decoration;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class HangingEntity extends Entity {
    protected HangingEntity(EntityType<? extends HangingEntity> type, Level level) {
        super(type, level);
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    @Override protected void readAdditionalSaveData(CompoundTag tag) {}
    /**
     * Nothing is synced, saved or loaded here, unlike the game's class, which saves the block it
     * hangs on.
     */
    @Override protected void addAdditionalSaveData(CompoundTag tag) {}
}

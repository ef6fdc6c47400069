// Stand-in for Minecraft's BlockEntity (not the real class): the extra data at one block position,
// saved to NBT through saveAdditional/loadAdditional.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    protected final BlockPos worldPosition;
    private BlockState blockState;
    protected Level level;
    protected boolean remove;
    private DataComponentMap components = DataComponentMap.EMPTY;

    protected BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.worldPosition = pos.immutable();
        this.blockState = state;
    }

    public BlockEntityType<?> getType() { return type; }

    public BlockPos getBlockPos() { return worldPosition; }

    public BlockState getBlockState() { return blockState; }

    public void setBlockState(BlockState state) { blockState = state; }

    public Level getLevel() { return level; }

    public void setLevel(Level level) { this.level = level; }

    public boolean hasLevel() { return level != null; }

    public boolean isRemoved() { return remove; }

    public void setRemoved() { remove = true; }

    public void clearRemoved() {
        boolean was = remove;
        remove = false;
        if (was || level != null) onLoad();
    }

    /** NeoForge: called when the block entity joins its level. */
    public void onLoad() {}

    /** NeoForge: called when its chunk is unloaded. */
    public void onChunkUnloaded() {}

    public boolean onlyOpCanSetNbt() { return false; }

    /**
     * Empty here; Minecraft's marks the chunk as needing a save and updates neighbouring
     * comparators.
     */
    public void setChanged() {}

    public boolean triggerEvent(int id, int param) { return false; }

    public DataComponentMap components() { return components; }

    public void setComponents(DataComponentMap components) { this.components = components; }

    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {}

    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {}

    /**
     * Only calls loadAdditional; Minecraft's also reads the components stored in the tag into this
     * entity.
     */
    public final void loadWithComponents(CompoundTag tag, HolderLookup.Provider registries) { loadAdditional(tag, registries); }

    /**
     * Minecraft's also merges this entity's components into the tag; this stub writes only
     * saveAdditional's data.
     */
    public final CompoundTag saveWithoutMetadata(HolderLookup.Provider registries) {
        CompoundTag t = new CompoundTag();
        saveAdditional(t, registries);
        return t;
    }

    /**
     * Writes only x, y and z; Minecraft's also writes the type id.
     */
    public final CompoundTag saveWithFullMetadata(HolderLookup.Provider registries) {
        CompoundTag t = saveWithoutMetadata(registries);
        t.putInt("x", worldPosition.getX());
        t.putInt("y", worldPosition.getY());
        t.putInt("z", worldPosition.getZ());
        return t;
    }

    /** Writes this block entity's data (with its type id) onto the stack as block_entity_data. */
    public void saveToItem(net.minecraft.world.item.ItemStack stack, HolderLookup.Provider registries) {
        // The entity's components are neither saved nor put on the stack, unlike Minecraft's
        // saveToItem.
        CompoundTag t = saveWithoutMetadata(registries);
        var id = net.minecraft.core.registries.BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type);
        if (id != null) t.putString("id", id.toString());
        stack.set(net.minecraft.core.component.DataComponents.BLOCK_ENTITY_DATA,
                net.minecraft.world.item.component.CustomData.of(t));
    }

    public CompoundTag getUpdateTag(HolderLookup.Provider registries) { return new CompoundTag(); }

    public Packet<ClientGamePacketListener> getUpdatePacket() { return null; }
}

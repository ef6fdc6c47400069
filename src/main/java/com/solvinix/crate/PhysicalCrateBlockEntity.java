/*
 * Holds the per-crate data that the block state cannot hold. The kind id is saved to disk and
 * synced to clients. The game times and rarity of the last opening and reveal live only in memory.
 * The kind reaches clients through the update tag when setKind forces a block update, and the
 * times are stamped on each side as block events arrive. onLoad, setRemoved and onChunkUnloaded
 * keep the PhysicalCrates list in step with the entities that are loaded.
 */
package com.solvinix.crate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A physical crate in the world: its kind (a PhysicalCrateType id), and the game times of its
 * last opening and reveal, stamped by the block events sent by PhysicalCrates (1 = opening
 * starts, 2 = reveal with the rarity ordinal as parameter). Every loaded crate is listed in
 * PhysicalCrates, per side.
 */
public final class PhysicalCrateBlockEntity extends BlockEntity {

    /** Client reaction to a crate block event (effects, sounds). */
    @FunctionalInterface
    public interface EventHook {
        void onEvent(PhysicalCrateBlockEntity be, int id, int param);
    }

    /** Set by the client setup; null on a dedicated server, where events only stamp times. */
    public static volatile EventHook clientHook;

    /** Empty when the crate has no kind. */
    private String kindId = "";
    /**
     * Game times of the last events. They are 0 until an event arrives and are not saved, so they
     * read 0 again after a reload.
     */
    private long openedAt = 0L;
    private long revealedAt = 0L;
    /** Rarity ordinal of the last reveal, -1 before any. */
    private int revealRarity = -1;

    public PhysicalCrateBlockEntity(BlockPos pos, BlockState state) {
        // BLOCK_ENTITY gives null until registration has run, so a crate entity can only be built
        // after that.
        super(PhysicalCrateBlocks.BLOCK_ENTITY.get(), pos, state);
    }

    // --- lecture ---

    public String kindId() { return kindId; }

    /** The crate type, null when the id is empty or unknown. */
    public PhysicalCrateType kind() { return PhysicalCrateType.byId(kindId); }

    public Direction facing() {
        BlockState st = getBlockState();
        // A state without FACING yields NORTH instead of throwing.
        return st.hasProperty(PhysicalCrateBlock.FACING) ? st.getValue(PhysicalCrateBlock.FACING) : Direction.NORTH;
    }

    public long openedAt() { return openedAt; }
    public long revealedAt() { return revealedAt; }
    public int revealRarity() { return revealRarity; }

    // --- mutation (serveur) ---

    /** Sets the kind and sends it to the clients that see the crate. */
    public void setKind(String id) {
        // A null id is stored as "", the same no-kind value that loadAdditional uses.
        this.kindId = id == null ? "" : id;
        setChanged();
        if (level != null && !level.isClientSide) {
            // This pushes the block to watching clients, which then receive getUpdatePacket
            // carrying the new kind.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    @Override
    public boolean triggerEvent(int id, int param) {
        if (id == 1 || id == 2) {
            // Without a level the time stamped is 0.
            long now = level != null ? level.getGameTime() : 0L;
            if (id == 1) {
                openedAt = now;
            } else {
                revealedAt = now;
                revealRarity = param;
            }
            // The hook is read once, so the null check and the call see the same value.
            EventHook hook = clientHook;
            if (level != null && level.isClientSide && hook != null) hook.onEvent(this, id, param);
            // true marks the event as handled; every other id gets the default handling.
            return true;
        }
        return super.triggerEvent(id, param);
    }

    /** Seuls les opérateurs peuvent modifier ces données. */
    public boolean onlyOpCanSetNbt() { return true; }

    // --- présence (liste par côté) ---

    @Override
    public void onLoad() {
        super.onLoad();
        // Registers on both sides as the entity loads; the two removal paths below drop it again.
        PhysicalCrates.track(this, true);
    }

    @Override
    public void setRemoved() {
        PhysicalCrates.track(this, false);
        super.setRemoved();
    }

    @Override
    public void onChunkUnloaded() {
        PhysicalCrates.track(this, false);
        super.onChunkUnloaded();
    }

    // --- sauvegarde et synchro ---

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider regs) {
        super.saveAdditional(tag, regs);
        tag.putString("kind", kindId);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider regs) {
        super.loadAdditional(tag, regs);
        // A missing or non-string "kind" loads as "", meaning no kind.
        kindId = tag.contains("kind", Tag.TAG_STRING) ? tag.getString("kind") : "";
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider regs) {
        CompoundTag tag = new CompoundTag();
        // Only the kind is sent; opening and reveal times reach clients through block events
        // instead.
        tag.putString("kind", kindId);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // create(this) builds the packet from getUpdateTag, so clients receive the same "kind"
        // entry.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}

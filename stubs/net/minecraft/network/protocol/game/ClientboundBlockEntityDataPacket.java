// Stand-in for Minecraft's ClientboundBlockEntityDataPacket (not the real class): a block entity's
// update data, sent to the client.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.entity.BlockEntity;

public class ClientboundBlockEntityDataPacket implements Packet<ClientGamePacketListener> {
    private final BlockPos pos;
    private final CompoundTag tag;

    private ClientboundBlockEntityDataPacket(BlockPos pos, CompoundTag tag) {
        this.pos = pos;
        this.tag = tag;
    }

    public static ClientboundBlockEntityDataPacket create(BlockEntity be) {
        // A block entity with no level gets an empty tag here, while the game's create needs the
        // level's registry access.
        return new ClientboundBlockEntityDataPacket(be.getBlockPos(),
                be.getLevel() != null ? be.getUpdateTag(be.getLevel().registryAccess()) : new CompoundTag());
    }

    public BlockPos getPos() { return pos; }

    public CompoundTag getTag() { return tag; }
}

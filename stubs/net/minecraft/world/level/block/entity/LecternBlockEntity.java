// Stand-in for Minecraft's LecternBlockEntity (not the real class): the book on a lectern.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class LecternBlockEntity extends BlockEntity {
    private ItemStack book = ItemStack.EMPTY;

    public LecternBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.LECTERN, pos, state);
    }

    public ItemStack getBook() { return book; }

    /**
     * This is true for any non-empty stack, unlike Minecraft, where it is true only for a writable
     * or written book.
     */
    public boolean hasBook() { return !book.isEmpty(); }

    public void setBook(ItemStack stack) {
        book = stack;
        setChanged();
    }
}

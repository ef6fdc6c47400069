// Stand-in for Minecraft's ItemFrame (not the real class): a frame holding one stack.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemFrame extends HangingEntity {
    private ItemStack item = ItemStack.EMPTY;

    public ItemFrame(EntityType<? extends ItemFrame> type, Level level) {
        super(type, level);
    }

    public ItemStack getItem() { return item; }

    /**
     * Only stores a one-item copy; the game's frame also updates neighbours when its item changes.
     */
    public void setItem(ItemStack stack) { item = stack.copyWithCount(1); }
}

// Stand-in for NeoForge's IItemHandlerModifiable (not the real class): an item handler whose slots
// can also be overwritten directly.
package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;

public interface IItemHandlerModifiable extends IItemHandler {
    void setStackInSlot(int slot, ItemStack stack);
}

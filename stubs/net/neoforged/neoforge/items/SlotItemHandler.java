// Stand-in for NeoForge's SlotItemHandler (not the real class): a menu slot backed by a slot of an
// item handler instead of a Container.
package net.neoforged.neoforge.items;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.Slot;

public class SlotItemHandler extends Slot {
    private final IItemHandler itemHandler;

    public SlotItemHandler(IItemHandler itemHandler, int index, int xPosition, int yPosition) {
        // No Slot method is overridden, so the slot reads and writes this zero-size container,
        // unlike NeoForge's SlotItemHandler, which forwards them to the item handler's slot.
        super(new SimpleContainer(0), index, xPosition, yPosition);
        this.itemHandler = itemHandler;
    }

    public IItemHandler getItemHandler() { return itemHandler; }
}

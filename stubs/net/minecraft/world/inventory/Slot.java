// Stand-in for Minecraft's Slot (not the real class): one menu slot over a container index.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class Slot {
    private final int slot;
    public final Container container;
    public int index;
    public final int x;
    public final int y;

    public Slot(Container container, int slot, int x, int y) {
        this.container = container;
        this.slot = slot;
        this.x = x;
        this.y = y;
    }

    public int getContainerSlot() { return slot; }

    public ItemStack getItem() { return container.getItem(slot); }

    public boolean hasItem() { return !getItem().isEmpty(); }

    public void set(ItemStack stack) {
        container.setItem(slot, stack);
        setChanged();
    }

    public void setByPlayer(ItemStack stack) { set(stack); }

    public void setChanged() { container.setChanged(); }

    public ItemStack remove(int amount) { return container.removeItem(slot, amount); }

    /**
     * Asks the container's canPlaceItem, whereas Minecraft's base Slot always returns true and
     * leaves such checks to subclasses.
     */
    public boolean mayPlace(ItemStack stack) { return container.canPlaceItem(slot, stack); }

    public boolean mayPickup(Player player) { return true; }

    public int getMaxStackSize(ItemStack stack) { return container.getMaxStackSize(stack); }

    public boolean isActive() { return true; }
}

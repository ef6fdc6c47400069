// Stand-in for Minecraft's CompoundContainer (not the real class): two containers seen as one
// (a double chest).
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * The game's compound container passes canPlaceItem, startOpen and stopOpen on to its halves; this
 * stub keeps the Container defaults, so it accepts any item and ignores openings.
 */
public class CompoundContainer implements Container {
    private final Container container1;
    private final Container container2;

    public CompoundContainer(Container first, Container second) {
        this.container1 = first;
        this.container2 = second;
    }

    private Container of(int slot) { return slot >= container1.getContainerSize() ? container2 : container1; }

    private int local(int slot) {
        return slot >= container1.getContainerSize() ? slot - container1.getContainerSize() : slot;
    }

    @Override public int getContainerSize() { return container1.getContainerSize() + container2.getContainerSize(); }
    @Override public boolean isEmpty() { return container1.isEmpty() && container2.isEmpty(); }
    @Override public ItemStack getItem(int slot) { return of(slot).getItem(local(slot)); }
    @Override public ItemStack removeItem(int slot, int n) { return of(slot).removeItem(local(slot), n); }
    @Override public ItemStack removeItemNoUpdate(int slot) { return of(slot).removeItemNoUpdate(local(slot)); }
    @Override public void setItem(int slot, ItemStack s) { of(slot).setItem(local(slot), s); }
    @Override public void setChanged() { container1.setChanged(); container2.setChanged(); }
    @Override public boolean stillValid(Player p) { return container1.stillValid(p) && container2.stillValid(p); }
    @Override public void clearContent() { container1.clearContent(); container2.clearContent(); }
}

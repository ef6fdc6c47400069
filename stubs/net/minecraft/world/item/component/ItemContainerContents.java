// Stand-in for Minecraft's ItemContainerContents (not the real class): the slots of a container
// item (a shulker box), trailing empty slots dropped.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public final class ItemContainerContents {
    public static final ItemContainerContents EMPTY = new ItemContainerContents(List.of());

    private final List<ItemStack> items;

    private ItemContainerContents(List<ItemStack> items) {
        this.items = items;
    }

    /**
     * This stub accepts any number of slots, unlike Minecraft, whose ItemContainerContents throws
     * when given more than 256.
     */
    public static ItemContainerContents fromItems(List<ItemStack> stacks) {
        int last = stacks.size() - 1;
        while (last >= 0 && stacks.get(last).isEmpty()) last--;
        List<ItemStack> l = new ArrayList<>();
        for (int i = 0; i <= last; i++) l.add(stacks.get(i).copy());
        return l.isEmpty() ? EMPTY : new ItemContainerContents(List.copyOf(l));
    }

    public void copyInto(NonNullList<ItemStack> out) {
        for (int i = 0; i < out.size(); i++) out.set(i, i < items.size() ? items.get(i).copy() : ItemStack.EMPTY);
    }

    public ItemStack copyOne() { return items.isEmpty() ? ItemStack.EMPTY : items.get(0).copy(); }

    /** Copies of every slot, empty ones included. */
    public Stream<ItemStack> stream() { return items.stream().map(ItemStack::copy); }

    public Stream<ItemStack> nonEmptyStream() { return items.stream().filter(s -> !s.isEmpty()).map(ItemStack::copy); }

    public Iterable<ItemStack> nonEmptyItems() { return items.stream().filter(s -> !s.isEmpty()).toList(); }

    public Iterable<ItemStack> nonEmptyItemsCopy() { return nonEmptyStream().toList(); }

    /** The slots as stored (for saving): not copies. */
    public List<ItemStack> slots() { return items; }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ItemContainerContents c) || c.items.size() != items.size()) return false;
        for (int i = 0; i < items.size(); i++) if (!ItemStack.matches(items.get(i), c.items.get(i))) return false;
        return true;
    }

    @Override
    public int hashCode() { return ItemStack.hashStackList(items); }
}

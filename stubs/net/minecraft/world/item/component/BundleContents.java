// Stand-in for Minecraft's BundleContents (not the real class): the stacks inside a bundle.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.ItemStack;

public final class BundleContents {
    public static final BundleContents EMPTY = new BundleContents(List.of());

    private final List<ItemStack> items;

    public BundleContents(List<ItemStack> items) {
        this.items = List.copyOf(items);
    }

    public boolean isEmpty() { return items.isEmpty(); }

    public int size() { return items.size(); }

    public ItemStack getItemUnsafe(int i) { return items.get(i); }

    /** Copies of the stacks inside. */
    public Iterable<ItemStack> items() {
        // Copies each stack, unlike Minecraft's items(), which returns the stored stacks
        // (itemsCopy copies there).
        List<ItemStack> l = new ArrayList<>();
        for (ItemStack s : items) l.add(s.copy());
        return l;
    }

    public Iterable<ItemStack> itemsCopy() { return items(); }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BundleContents b) || b.items.size() != items.size()) return false;
        for (int i = 0; i < items.size(); i++) if (!ItemStack.matches(items.get(i), b.items.get(i))) return false;
        return true;
    }

    @Override
    public int hashCode() { return ItemStack.hashStackList(items); }
}

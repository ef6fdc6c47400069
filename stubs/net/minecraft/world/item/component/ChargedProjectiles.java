// Stand-in for Minecraft's ChargedProjectiles (not the real class): the ammunition loaded in a crossbow.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.ItemStack;

public final class ChargedProjectiles {
    public static final ChargedProjectiles EMPTY = new ChargedProjectiles(List.of());

    private final List<ItemStack> items;

    private ChargedProjectiles(List<ItemStack> items) {
        this.items = items;
    }

    public static ChargedProjectiles of(List<ItemStack> items) {
        List<ItemStack> l = new ArrayList<>();
        for (ItemStack s : items) l.add(s.copy());
        return new ChargedProjectiles(List.copyOf(l));
    }

    public boolean isEmpty() { return items.isEmpty(); }

    /** Copies of the loaded stacks. */
    public List<ItemStack> getItems() {
        List<ItemStack> l = new ArrayList<>();
        for (ItemStack s : items) l.add(s.copy());
        return l;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ChargedProjectiles c) || c.items.size() != items.size()) return false;
        for (int i = 0; i < items.size(); i++) if (!ItemStack.matches(items.get(i), c.items.get(i))) return false;
        return true;
    }

    @Override
    public int hashCode() { return ItemStack.hashStackList(items); }
}

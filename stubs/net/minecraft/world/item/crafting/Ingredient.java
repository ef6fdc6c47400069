// Stand-in for Minecraft's Ingredient (not the real class): the stacks that fit one recipe slot.
package net.minecraft.world.item.crafting;

import java.util.function.Predicate;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(new ItemStack[0]);

    private final ItemStack[] items;

    private Ingredient(ItemStack[] items) {
        this.items = items;
    }

    public static Ingredient of(ItemLike... items) {
        ItemStack[] s = new ItemStack[items.length];
        for (int i = 0; i < items.length; i++) s[i] = new ItemStack(items[i]);
        return new Ingredient(s);
    }

    public ItemStack[] getItems() { return items.clone(); }

    public boolean isEmpty() { return items.length == 0; }

    @Override
    public boolean test(ItemStack stack) {
        // An empty ingredient never matches here and a null stack throws, while Minecraft's empty
        // ingredient matches an empty stack and null gives false.
        for (ItemStack s : items) if (s.is(stack.getItem())) return true;
        return false;
    }
}

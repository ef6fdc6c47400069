// Stand-in for Minecraft's ItemInput (not the real class): an item named in a command, to make stacks of.
package net.minecraft.commands.arguments.item;

import net.minecraft.core.Holder;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ItemInput {
    private final Holder<Item> item;

    public ItemInput(Holder<Item> item) { this.item = item; }

    public Item getItem() { return item.value(); }

    /**
     * checkSize is ignored. The game rejects a count above the item's maximum stack size.
     */
    public ItemStack createItemStack(int count, boolean checkSize) { return new ItemStack(item.value(), count); }

    public String serialize() { return item.getRegisteredName(); }
}

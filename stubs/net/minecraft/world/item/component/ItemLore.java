// Stand-in for Minecraft's ItemLore (not the real class): the lore lines shown under an item's name.
package net.minecraft.world.item.component;

import java.util.List;
import net.minecraft.network.chat.Component;

/**
 * Keeps plain lines only, unlike Minecraft's ItemLore, which also keeps purple italic styled
 * copies.
 */
public record ItemLore(List<Component> lines) {
    public static final ItemLore EMPTY = new ItemLore(List.of());

    public ItemLore(List<Component> lines) {
        this.lines = List.copyOf(lines);
    }

    public ItemLore withLineAdded(Component line) {
        java.util.ArrayList<Component> l = new java.util.ArrayList<>(lines);
        l.add(line);
        return new ItemLore(l);
    }
}

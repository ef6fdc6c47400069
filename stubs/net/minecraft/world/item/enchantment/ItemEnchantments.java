// Stand-in for Minecraft's ItemEnchantments (not the real class): the enchantment levels on a
// stack, by enchantment id.
package net.minecraft.world.item.enchantment;

import java.util.Map;
import net.minecraft.core.Holder;

public record ItemEnchantments(Map<String, Integer> levels) {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(Map.of());

    public ItemEnchantments(Map<String, Integer> levels) {
        this.levels = Map.copyOf(levels);
    }

    public int getLevel(Holder<Enchantment> e) { return levels.getOrDefault(e.getRegisteredName(), 0); }

    public boolean isEmpty() { return levels.isEmpty(); }
}

// Stand-in for Minecraft's Enchantments (not the real class): keys of the enchantments the mod names,
// registered in the enchantment registry when this class loads.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class Enchantments {
    private Enchantments() {}

    public static final ResourceKey<Enchantment> SILK_TOUCH = register("silk_touch", 1);

    private static ResourceKey<Enchantment> register(String id, int maxLevel) {
        ResourceKey<Enchantment> key = ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.withDefaultNamespace(id));
        // Registers the entry directly, while Minecraft loads enchantments from data and this
        // class only holds keys.
        Registry.register(BuiltInRegistries.<Enchantment>getOrCreate(Registries.ENCHANTMENT), key,
                new Enchantment(Component.translatable("enchantment.minecraft." + id), maxLevel));
        return key;
    }
}

// Stand-in for Minecraft's ItemTags (not the real class): the vanilla item tags the mod names, by id rule.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;

/**
 * As in BlockTags, membership is a fixed suffix or name rule on the id. It is not the item tag
 * data the game loads from data packs.
 */
public final class ItemTags {
    private ItemTags() {}

    public static final TagKey<Item> SWORDS = TagKey.vanilla(Registries.ITEM, "swords", p -> p.endsWith("_sword"));
    public static final TagKey<Item> AXES = TagKey.vanilla(Registries.ITEM, "axes", p -> p.endsWith("_axe"));
    public static final TagKey<Item> PICKAXES = TagKey.vanilla(Registries.ITEM, "pickaxes", p -> p.endsWith("_pickaxe"));
    public static final TagKey<Item> SHOVELS = TagKey.vanilla(Registries.ITEM, "shovels", p -> p.endsWith("_shovel"));
    public static final TagKey<Item> HOES = TagKey.vanilla(Registries.ITEM, "hoes", p -> p.endsWith("_hoe"));
    public static final TagKey<Item> ARROWS = TagKey.vanilla(Registries.ITEM, "arrows",
            p -> p.equals("arrow") || p.equals("tipped_arrow") || p.equals("spectral_arrow"));
    public static final TagKey<Item> WOOL = TagKey.vanilla(Registries.ITEM, "wool", p -> p.endsWith("_wool"));
    public static final TagKey<Item> TERRACOTTA = TagKey.vanilla(Registries.ITEM, "terracotta",
            p -> p.equals("terracotta") || p.endsWith("_terracotta") && !p.endsWith("_glazed_terracotta"));
}

// Stand-in for NeoForge's Tags (not the real class): the common ("c" namespace) tag keys that the
// mod reads. Which blocks, items and entity types each tag holds is up to the tag stand-ins.
package net.neoforged.neoforge.common;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class Tags {
    private Tags() {}

    public static final class Blocks {
        private Blocks() {}

        public static final TagKey<Block> BARRELS = TagKey.common(Registries.BLOCK, "barrels", p -> p.equals("barrel"));
        public static final TagKey<Block> CHESTS = TagKey.common(Registries.BLOCK, "chests", p -> p.equals("chest") || p.equals("trapped_chest") || p.equals("ender_chest"));
        public static final TagKey<Block> CHESTS_WOODEN = TagKey.common(Registries.BLOCK, "chests/wooden", p -> p.equals("chest") || p.equals("trapped_chest"));
        public static final TagKey<Block> GLASS_BLOCKS = tag("glass_blocks");
        public static final TagKey<Block> GLASS_PANES = tag("glass_panes");
        /**
         * Any block path ending in _ore counts here, so ancient_debris is left out, which
         * NeoForge's c:ores holds through c:ores/netherite_scrap.
         */
        public static final TagKey<Block> ORES = TagKey.common(Registries.BLOCK, "ores", p -> p.endsWith("_ore"));
        public static final TagKey<Block> ORES_COAL = tag("ores/coal");
        public static final TagKey<Block> ORES_COPPER = tag("ores/copper");
        public static final TagKey<Block> ORES_DIAMOND = TagKey.common(Registries.BLOCK, "ores/diamond", p -> p.endsWith("diamond_ore"));
        public static final TagKey<Block> ORES_EMERALD = tag("ores/emerald");
        public static final TagKey<Block> ORES_GOLD = tag("ores/gold");
        public static final TagKey<Block> ORES_IRON = tag("ores/iron");
        public static final TagKey<Block> ORES_LAPIS = tag("ores/lapis");
        public static final TagKey<Block> ORES_NETHERITE_SCRAP = tag("ores/netherite_scrap");
        public static final TagKey<Block> ORES_QUARTZ = tag("ores/quartz");
        public static final TagKey<Block> ORES_REDSTONE = tag("ores/redstone");
        public static final TagKey<Block> VILLAGER_FARMLANDS = tag("villager_farmlands");

        private static TagKey<Block> tag(String path) {
            return TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("c", path));
        }
    }

    public static final class Items {
        private Items() {}

        public static final TagKey<Item> GEMS = tag("gems");
        public static final TagKey<Item> INGOTS = tag("ingots");
        public static final TagKey<Item> MINING_TOOL_TOOLS = tag("tools/mining_tool");
        public static final TagKey<Item> NUGGETS = tag("nuggets");
        public static final TagKey<Item> ORES = tag("ores");
        public static final TagKey<Item> RAW_MATERIALS = tag("raw_materials");
        public static final TagKey<Item> STORAGE_BLOCKS = tag("storage_blocks");
        public static final TagKey<Item> TOOLS_BOW = tag("tools/bow");
        public static final TagKey<Item> TOOLS_CROSSBOW = tag("tools/crossbow");
        public static final TagKey<Item> TOOLS_SHIELD = tag("tools/shield");

        private static TagKey<Item> tag(String path) {
            return TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("c", path));
        }
    }

    public static final class EntityTypes {
        private EntityTypes() {}

        public static final TagKey<EntityType<?>> BOSSES =
                TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("c", "bosses"));
    }
}

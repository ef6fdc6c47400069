// Stand-in for Minecraft's BlockTags (not the real class): the vanilla block tags the mod names, each
// with the rule that picks its blocks by id.
package net.minecraft.tags;

import java.util.Set;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;

/**
 * Each tag here is a fixed rule on the block id's path, and it matches only minecraft ids. In the
 * game, a tag's members come from the tag JSON of the loaded data packs. Here, tag files are read
 * only from the class path (see TagKey.contains), so entries can be added to these vanilla tags
 * but never taken out. Any block whose id fits a suffix counts, whether or not the game's tag
 * lists it.
 */
public final class BlockTags {
    private BlockTags() {}

    private static final Set<String> WOODS = Set.of("oak", "spruce", "birch", "jungle", "acacia", "dark_oak",
            "mangrove", "cherry", "bamboo", "crimson", "warped");
    private static final Set<String> SMALL = Set.of("dandelion", "poppy", "blue_orchid", "allium", "azure_bluet",
            "red_tulip", "orange_tulip", "white_tulip", "pink_tulip", "oxeye_daisy", "cornflower", "lily_of_the_valley",
            "wither_rose", "torchflower");
    private static final Set<String> TALL = Set.of("sunflower", "lilac", "rose_bush", "peony", "pitcher_plant");

    private static boolean wooden(String p, String suffix) {
        return p.endsWith(suffix) && WOODS.contains(p.substring(0, p.length() - suffix.length()));
    }

    private static boolean log(String p) {
        return p.endsWith("_log") || p.endsWith("_wood") || p.endsWith("_stem") && !p.contains("melon") && !p.contains("pumpkin")
                || p.endsWith("_hyphae") || p.equals("bamboo_block") || p.equals("stripped_bamboo_block");
    }

    public static final TagKey<Block> LEAVES = tag("leaves", p -> p.endsWith("_leaves"));
    public static final TagKey<Block> LOGS = tag("logs", BlockTags::log);
    public static final TagKey<Block> LOGS_THAT_BURN = tag("logs_that_burn",
            p -> log(p) && !p.contains("crimson") && !p.contains("warped") && !p.contains("bamboo"));
    public static final TagKey<Block> CRIMSON_STEMS = tag("crimson_stems", p -> p.matches("(stripped_)?crimson_(stem|hyphae)"));
    public static final TagKey<Block> WARPED_STEMS = tag("warped_stems", p -> p.matches("(stripped_)?warped_(stem|hyphae)"));
    public static final TagKey<Block> PLANKS = tag("planks", p -> p.endsWith("_planks"));
    public static final TagKey<Block> WOODEN_SLABS = tag("wooden_slabs", p -> wooden(p, "_slab"));
    public static final TagKey<Block> WOODEN_DOORS = tag("wooden_doors", p -> wooden(p, "_door"));
    public static final TagKey<Block> DOORS = tag("doors", p -> p.endsWith("_door"));
    public static final TagKey<Block> WALLS = tag("walls", p -> p.endsWith("_wall"));
    public static final TagKey<Block> FENCES = tag("fences", p -> p.endsWith("_fence"));
    public static final TagKey<Block> FENCE_GATES = tag("fence_gates", p -> p.endsWith("_fence_gate"));
    public static final TagKey<Block> PRESSURE_PLATES = tag("pressure_plates", p -> p.endsWith("_pressure_plate"));
    public static final TagKey<Block> CAMPFIRES = tag("campfires", p -> p.equals("campfire") || p.equals("soul_campfire"));
    public static final TagKey<Block> FIRE = tag("fire", p -> p.equals("fire") || p.equals("soul_fire"));
    public static final TagKey<Block> ANVIL = tag("anvil", p -> p.equals("anvil") || p.equals("chipped_anvil") || p.equals("damaged_anvil"));
    public static final TagKey<Block> RAILS = tag("rails", p -> p.equals("rail") || p.endsWith("_rail"));
    public static final TagKey<Block> DIRT = tag("dirt", p -> Set.of("dirt", "grass_block", "podzol", "coarse_dirt",
            "mycelium", "rooted_dirt", "moss_block", "mud", "muddy_mangrove_roots").contains(p));
    public static final TagKey<Block> SAND = tag("sand", p -> p.equals("sand") || p.equals("red_sand") || p.equals("suspicious_sand"));
    public static final TagKey<Block> BASE_STONE_OVERWORLD = tag("base_stone_overworld",
            p -> Set.of("stone", "granite", "diorite", "andesite", "tuff", "deepslate").contains(p));
    public static final TagKey<Block> FLOWER_POTS = tag("flower_pots", p -> p.equals("flower_pot") || p.startsWith("potted_"));
    public static final TagKey<Block> CROPS = tag("crops", p -> Set.of("wheat", "carrots", "potatoes", "beetroots",
            "melon_stem", "pumpkin_stem", "torchflower_crop", "pitcher_crop").contains(p));
    public static final TagKey<Block> MAINTAINS_FARMLAND = tag("maintains_farmland", p -> Set.of("pumpkin_stem",
            "attached_pumpkin_stem", "melon_stem", "attached_melon_stem", "beetroots", "carrots", "potatoes",
            "torchflower_crop", "torchflower", "wheat", "pitcher_crop").contains(p));
    public static final TagKey<Block> CAULDRONS = tag("cauldrons", p -> p.equals("cauldron") || p.endsWith("_cauldron"));
    public static final TagKey<Block> BEDS = tag("beds", p -> p.endsWith("_bed"));
    public static final TagKey<Block> WOOL = tag("wool", p -> p.endsWith("_wool"));
    public static final TagKey<Block> WOOL_CARPETS = tag("wool_carpets", p -> p.endsWith("_carpet") && !p.equals("moss_carpet"));
    public static final TagKey<Block> SMALL_FLOWERS = tag("small_flowers", SMALL::contains);
    public static final TagKey<Block> TALL_FLOWERS = tag("tall_flowers", TALL::contains);
    public static final TagKey<Block> FLOWERS = tag("flowers", p -> SMALL.contains(p) || TALL.contains(p)
            || Set.of("flowering_azalea_leaves", "flowering_azalea", "mangrove_propagule", "cherry_leaves", "pink_petals",
                    "chorus_flower", "spore_blossom").contains(p));
    public static final TagKey<Block> SAPLINGS = tag("saplings", p -> p.endsWith("_sapling") || p.equals("mangrove_propagule")
            || p.equals("azalea") || p.equals("flowering_azalea"));
    public static final TagKey<Block> CLIMBABLE = tag("climbable", p -> Set.of("ladder", "vine", "scaffolding", "weeping_vines",
            "weeping_vines_plant", "twisting_vines", "twisting_vines_plant", "cave_vines", "cave_vines_plant").contains(p));
    public static final TagKey<Block> BEEHIVES = tag("beehives", p -> p.equals("bee_nest") || p.equals("beehive"));
    public static final TagKey<Block> BANNERS = tag("banners", p -> p.endsWith("_banner"));

    private static TagKey<Block> tag(String path, java.util.function.Predicate<String> rule) {
        return TagKey.vanilla(Registries.BLOCK, path, rule);
    }
}

// Stand-in for Minecraft's Blocks (not the real class): the vanilla blocks that the mod and the stand-in
// items name, registered under their vanilla ids. Shapes are full blocks unless said otherwise.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class Blocks {
    private Blocks() {}

    public static final Block AIR = register("air", new Block(props().air().noCollission().replaceable()));
    public static final Block CAVE_AIR = register("cave_air", new Block(props().air().noCollission().replaceable()));
    public static final Block STONE = register("stone", new Block(props()));
    public static final Block BEDROCK = register("bedrock", new Block(props().strength(-1.0F, 3600000.0F)));
    public static final Block DIRT = register("dirt", new Block(props()));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(props()));
    /**
     * Water and lava keep collision and are not replaceable here, unlike Minecraft's, which have
     * no collision and give way to a placed block.
     */
    public static final Block WATER = register("water", new LiquidBlock(net.minecraft.world.level.material.Fluids.WATER, props()));
    public static final Block LAVA = register("lava", new LiquidBlock(net.minecraft.world.level.material.Fluids.LAVA, props().lightLevel(s -> 15)));
    /**
     * Metal sound here, while Minecraft's anvil uses its own anvil sound type.
     */
    public static final Block ANVIL = register("anvil", new AnvilBlock(props().sound(SoundType.METAL)));
    public static final Block BAMBOO = register("bamboo", new Block(props()));
    public static final Block BEETROOTS = register("beetroots", new CropBlock(props().noCollission()));
    public static final Block BELL = register("bell", new Block(props()));
    public static final Block BLACK_CONCRETE = register("black_concrete", new Block(props()));
    public static final Block BLAST_FURNACE = register("blast_furnace", new Block(props()));
    public static final Block BLUE_WOOL = register("blue_wool", new Block(props().sound(SoundType.WOOL)));
    public static final Block BOOKSHELF = register("bookshelf", new Block(props()));
    /**
     * No light or block entity here, while Minecraft's brewing stand gives light 1 and has one.
     */
    public static final Block BREWING_STAND = register("brewing_stand", new Block(props()));
    public static final Block BROWN_WOOL = register("brown_wool", new Block(props().sound(SoundType.WOOL)));
    public static final Block CACTUS = register("cactus", new Block(props()));
    public static final Block CAMPFIRE = register("campfire", new CampfireBlock(props().lightLevel(s -> s.getValue(CampfireBlock.LIT) ? 15 : 0)));
    public static final Block CARROTS = register("carrots", new CropBlock(props().noCollission()));
    public static final Block CARTOGRAPHY_TABLE = register("cartography_table", new Block(props()));
    /**
     * No light here, while Minecraft's cave vines glow at 14 while bearing berries.
     */
    public static final Block CAVE_VINES = register("cave_vines", new GrowingPlantBlock(props().noCollission()) {});
    public static final Block CAVE_VINES_PLANT = register("cave_vines_plant", new GrowingPlantBlock(props().noCollission()) {});
    public static final Block CHAIN = register("chain", new Block(props()));
    public static final Block CHISELED_BOOKSHELF = register("chiseled_bookshelf", new Block(props()));
    public static final Block CLAY = register("clay", new Block(props()));
    public static final Block COAL_BLOCK = register("coal_block", new Block(props()));
    public static final Block COBWEB = register("cobweb", new Block(props().noCollission()));
    public static final Block COMPOSTER = register("composter", new Block(props()));
    public static final Block CRAFTING_TABLE = register("crafting_table", new Block(props()));
    public static final Block DARK_OAK_PLANKS = register("dark_oak_planks", new Block(props().sound(SoundType.WOOD)));
    public static final Block DECORATED_POT = register("decorated_pot", new Block(props()));
    public static final Block DIAMOND_BLOCK = register("diamond_block", new Block(props()));
    public static final Block DIAMOND_ORE = register("diamond_ore", new Block(props()));
    public static final Block DIRT_PATH = register("dirt_path", new Block(props()));
    public static final Block DRIPSTONE_BLOCK = register("dripstone_block", new Block(props()));
    /**
     * No light here, while Minecraft's enchanting table gives light 7.
     */
    public static final Block ENCHANTING_TABLE = register("enchanting_table", new Block(props()));
    public static final Block END_PORTAL = register("end_portal", new Block(props().noCollission().lightLevel(s -> 15)));
    /**
     * No light or facing here, while Minecraft's end rod gives light 14.
     */
    public static final Block END_ROD = register("end_rod", new Block(props()));
    public static final Block FARMLAND = register("farmland", new FarmBlock(props()));
    public static final Block FLETCHING_TABLE = register("fletching_table", new Block(props()));
    public static final Block FLOWER_POT = register("flower_pot", new FlowerPotBlock(null, props()));
    /**
     * A plain, unlit block with no states or block entity here. Minecraft's furnace, like its
     * blast furnace and smoker, has facing and lit states, a block entity and light 13 while lit.
     */
    public static final Block FURNACE = register("furnace", new Block(props()));
    public static final Block GLASS = register("glass", new Block(props().sound(SoundType.GLASS).noOcclusion()));
    /**
     * No light here, while Minecraft's glow lichen gives light 7.
     */
    public static final Block GLOW_LICHEN = register("glow_lichen", new MultifaceBlock(props().noCollission()) {});
    public static final Block GOLD_BLOCK = register("gold_block", new Block(props()));
    public static final Block GRAVEL = register("gravel", new Block(props().sound(SoundType.GRAVEL)));
    public static final Block GRAY_CONCRETE = register("gray_concrete", new Block(props()));
    public static final Block GRINDSTONE = register("grindstone", new Block(props()));
    public static final Block HANGING_ROOTS = register("hanging_roots", new Block(props().noCollission().replaceable()));
    public static final Block HAY_BLOCK = register("hay_block", new Block(props()));
    public static final Block HONEY_BLOCK = register("honey_block", new Block(props()));
    /**
     * No connection states here, while Minecraft's bars, panes and fences join their neighbours
     * through side properties.
     */
    public static final Block IRON_BARS = register("iron_bars", new Block(props()));
    public static final Block IRON_BLOCK = register("iron_block", new Block(props()));
    public static final Block JUKEBOX = register("jukebox", new Block(props()));
    public static final Block LANTERN = register("lantern", new Block(props().lightLevel(s -> 15)));
    /**
     * Only a block entity here, while Minecraft's lectern also has facing, has-book and powered
     * states.
     */
    public static final Block LECTERN = register("lectern", withEntity(props(), net.minecraft.world.level.block.entity.LecternBlockEntity::new));
    public static final Block LIGHTNING_ROD = register("lightning_rod", new Block(props()));
    public static final Block LIGHT_BLUE_WOOL = register("light_blue_wool", new Block(props().sound(SoundType.WOOL)));
    public static final Block LIME_WOOL = register("lime_wool", new Block(props().sound(SoundType.WOOL)));
    public static final Block LOOM = register("loom", new Block(props()));
    /**
     * No light here, while Minecraft's magma block gives light 3.
     */
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(props()));
    public static final Block MOSS_BLOCK = register("moss_block", new Block(props()));
    public static final Block MOSS_CARPET = register("moss_carpet", new Block(props()) {
        @Override
        protected net.minecraft.world.phys.shapes.VoxelShape getShape(net.minecraft.world.level.block.state.BlockState s,
                net.minecraft.world.level.BlockGetter l, net.minecraft.core.BlockPos p, net.minecraft.world.phys.shapes.CollisionContext c) {
            return box(0, 0, 0, 16, 1, 16);
        }
    });
    public static final Block NETHER_PORTAL = register("nether_portal", new Block(props().noCollission().lightLevel(s -> 11)));
    public static final Block NOTE_BLOCK = register("note_block", new Block(props()));
    public static final Block OAK_FENCE = register("oak_fence", new Block(props()));
    public static final Block POINTED_DRIPSTONE = register("pointed_dripstone", new Block(props()));
    public static final Block POTATOES = register("potatoes", new CropBlock(props().noCollission()));
    public static final Block POWDER_SNOW = register("powder_snow", new Block(props().noCollission()));
    public static final Block RED_WOOL = register("red_wool", new Block(props().sound(SoundType.WOOL)));
    public static final Block SCAFFOLDING = register("scaffolding", new Block(props()));
    public static final Block SCULK = register("sculk", new Block(props()));
    public static final Block SCULK_VEIN = register("sculk_vein", new MultifaceBlock(props().noCollission()) {});
    public static final Block SLIME_BLOCK = register("slime_block", new SlimeBlock(props()));
    public static final Block SMITHING_TABLE = register("smithing_table", new Block(props()));
    public static final Block SMOKER = register("smoker", new Block(props()));
    public static final Block SOUL_LANTERN = register("soul_lantern", new Block(props().lightLevel(s -> 10)));
    public static final Block SPAWNER = register("spawner", new SpawnerBlock(props().noOcclusion().noLootTable()));
    public static final Block SPORE_BLOSSOM = register("spore_blossom", new Block(props().noCollission()));
    public static final Block STONECUTTER = register("stonecutter", new Block(props()));
    public static final Block STRIPPED_OAK_LOG = register("stripped_oak_log", new Block(props().sound(SoundType.WOOD)));
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush", new SweetBerryBushBlock(props().noCollission()));
    public static final Block TARGET = register("target", new Block(props()));
    public static final Block WATER_CAULDRON = register("water_cauldron", new Block(props()));
    public static final Block WHEAT = register("wheat", new CropBlock(props().noCollission()));
    public static final Block WHITE_CONCRETE = register("white_concrete", new Block(props()));
    public static final Block WHITE_WOOL = register("white_wool", new Block(props().sound(SoundType.WOOL)));
    public static final Block WITHER_ROSE = register("wither_rose", new FlowerBlock(props().noCollission()));
    public static final Block YELLOW_WOOL = register("yellow_wool", new Block(props().sound(SoundType.WOOL)));
    public static final Block CHEST = register("chest", new ChestBlock(props().sound(SoundType.WOOD)));
    public static final Block BARREL = register("barrel", new BarrelBlock(props().sound(SoundType.WOOD)));
    public static final Block PISTON = register("piston", new Block(props()));
    public static final Block POPPY = register("poppy", new FlowerBlock(props().noCollission()));
    public static final Block DANDELION = register("dandelion", new FlowerBlock(props().noCollission()));
    public static final Block CORNFLOWER = register("cornflower", new FlowerBlock(props().noCollission()));
    public static final Block FERN = register("fern", new BushBlock(props().noCollission().replaceable()));
    public static final Block ROSE_BUSH = register("rose_bush", new TallFlowerBlock(props().noCollission()));
    public static final Block GRAY_STAINED_GLASS_PANE = register("gray_stained_glass_pane", new Block(props().sound(SoundType.GLASS).noOcclusion()));
    public static final Block SKELETON_SKULL = register("skeleton_skull", new SkullBlock(SkullBlock.Types.SKELETON, props()));
    public static final Block WITHER_SKELETON_SKULL = register("wither_skeleton_skull", new SkullBlock(SkullBlock.Types.WITHER_SKELETON, props()));
    public static final Block PLAYER_HEAD = register("player_head", new SkullBlock(SkullBlock.Types.PLAYER, props()));
    public static final Block ZOMBIE_HEAD = register("zombie_head", new SkullBlock(SkullBlock.Types.ZOMBIE, props()));
    public static final Block CREEPER_HEAD = register("creeper_head", new SkullBlock(SkullBlock.Types.CREEPER, props()));
    public static final Block PIGLIN_HEAD = register("piglin_head", new SkullBlock(SkullBlock.Types.PIGLIN, props()));
    public static final Block DRAGON_HEAD = register("dragon_head", new SkullBlock(SkullBlock.Types.DRAGON, props()));
    /**
     * No axis property on any log here, unlike Minecraft's logs, which can lie along any of the
     * three axes.
     */
    public static final Block ACACIA_LOG = register("acacia_log", new Block(props().sound(SoundType.WOOD)));
    public static final Block BIRCH_LOG = register("birch_log", new Block(props().sound(SoundType.WOOD)));
    public static final Block CHERRY_LOG = register("cherry_log", new Block(props().sound(SoundType.WOOD)));
    public static final Block DARK_OAK_LOG = register("dark_oak_log", new Block(props().sound(SoundType.WOOD)));
    public static final Block JUNGLE_LOG = register("jungle_log", new Block(props().sound(SoundType.WOOD)));
    public static final Block MANGROVE_LOG = register("mangrove_log", new Block(props().sound(SoundType.WOOD)));
    public static final Block OAK_LOG = register("oak_log", new Block(props().sound(SoundType.WOOD)));
    public static final Block SPRUCE_LOG = register("spruce_log", new Block(props().sound(SoundType.WOOD)));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(props().sound(SoundType.WOOD)));
    public static final Block SPRUCE_PLANKS = register("spruce_planks", new Block(props().sound(SoundType.WOOD)));
    public static final Block OAK_LEAVES = register("oak_leaves", new LeavesBlock(props().sound(SoundType.GRASS).noOcclusion()));
    public static final Block ACACIA_SAPLING = register("acacia_sapling", new SaplingBlock(props().noCollission()));
    public static final Block BIRCH_SAPLING = register("birch_sapling", new SaplingBlock(props().noCollission()));
    public static final Block CHERRY_SAPLING = register("cherry_sapling", new SaplingBlock(props().noCollission()));
    public static final Block DARK_OAK_SAPLING = register("dark_oak_sapling", new SaplingBlock(props().noCollission()));
    public static final Block JUNGLE_SAPLING = register("jungle_sapling", new SaplingBlock(props().noCollission()));
    public static final Block MANGROVE_PROPAGULE = register("mangrove_propagule", new SaplingBlock(props().noCollission()));
    public static final Block OAK_SAPLING = register("oak_sapling", new SaplingBlock(props().noCollission()));
    public static final Block SPRUCE_SAPLING = register("spruce_sapling", new SaplingBlock(props().noCollission()));
    public static final Block MANGROVE_ROOTS = register("mangrove_roots", new Block(props().sound(SoundType.WOOD).noOcclusion()));
    public static final Block OAK_DOOR = register("oak_door", new DoorBlock(props().sound(SoundType.WOOD).noOcclusion()));
    public static final Block SPRUCE_DOOR = register("spruce_door", new DoorBlock(props().sound(SoundType.WOOD).noOcclusion()));
    public static final Block IRON_DOOR = register("iron_door", new DoorBlock(props().sound(SoundType.METAL).noOcclusion()));
    public static final Block OAK_FENCE_GATE = register("oak_fence_gate", new Block(props().sound(SoundType.WOOD)));
    public static final Block OAK_SIGN = register("oak_sign", new Block(props().sound(SoundType.WOOD).noCollission()));
    public static final Block OAK_SLAB = register("oak_slab", new SlabBlock(props().sound(SoundType.WOOD)));
    public static final Block OAK_STAIRS = register("oak_stairs", new StairBlock(OAK_PLANKS.defaultBlockState(), props().sound(SoundType.WOOD)));
    public static final Block SPRUCE_STAIRS = register("spruce_stairs", new StairBlock(SPRUCE_PLANKS.defaultBlockState(), props().sound(SoundType.WOOD)));
    public static final Block RED_BED = register("red_bed", new BedBlock(props().sound(SoundType.WOOD).noOcclusion()));
    public static final Block BLACK_WOOL = register("black_wool", new Block(props().sound(SoundType.WOOL)));
    public static final Block CYAN_WOOL = register("cyan_wool", new Block(props().sound(SoundType.WOOL)));
    public static final Block GRAY_WOOL = register("gray_wool", new Block(props().sound(SoundType.WOOL)));
    public static final Block GREEN_WOOL = register("green_wool", new Block(props().sound(SoundType.WOOL)));
    public static final Block LIGHT_GRAY_WOOL = register("light_gray_wool", new Block(props().sound(SoundType.WOOL)));
    public static final Block MAGENTA_WOOL = register("magenta_wool", new Block(props().sound(SoundType.WOOL)));
    public static final Block ORANGE_WOOL = register("orange_wool", new Block(props().sound(SoundType.WOOL)));
    public static final Block PINK_WOOL = register("pink_wool", new Block(props().sound(SoundType.WOOL)));
    public static final Block PURPLE_WOOL = register("purple_wool", new Block(props().sound(SoundType.WOOL)));
    public static final Block AMETHYST_CLUSTER = register("amethyst_cluster", new Block(props().noOcclusion().lightLevel(s -> 5)));
    public static final Block ANCIENT_DEBRIS = register("ancient_debris", new Block(props()));
    public static final Block ANDESITE = register("andesite", new Block(props()));
    public static final Block BEACON = register("beacon", new Block(props().noOcclusion().lightLevel(s -> 15)));
    public static final Block BEEHIVE = register("beehive", new Block(props().sound(SoundType.WOOD)));
    public static final Block BLACKSTONE = register("blackstone", new Block(props()));
    public static final Block BLUE_ICE = register("blue_ice", new Block(props().sound(SoundType.GLASS)));
    public static final Block BRICKS = register("bricks", new Block(props()));
    public static final Block CAKE = register("cake", new Block(props()));
    public static final Block CALCITE = register("calcite", new Block(props()));
    /**
     * No states or light here, while Minecraft's candle holds up to four candles, each giving
     * light 3 while lit.
     */
    public static final Block CANDLE = register("candle", new Block(props().noOcclusion()));
    public static final Block CAULDRON = register("cauldron", new Block(props().sound(SoundType.METAL).noOcclusion()));
    public static final Block COBBLED_DEEPSLATE = register("cobbled_deepslate", new Block(props()));
    public static final Block COBBLESTONE = register("cobblestone", new Block(props()));
    public static final Block COPPER_BLOCK = register("copper_block", new Block(props().sound(SoundType.METAL)));
    public static final Block CRAFTER = register("crafter", new Block(props()));
    public static final Block DEEPSLATE = register("deepslate", new Block(props()));
    public static final Block DEEPSLATE_DIAMOND_ORE = register("deepslate_diamond_ore", new Block(props()));
    public static final Block DISPENSER = register("dispenser", new Block(props()));
    public static final Block DROPPER = register("dropper", new Block(props()));
    public static final Block EMERALD_BLOCK = register("emerald_block", new Block(props().sound(SoundType.METAL)));
    public static final Block GLASS_PANE = register("glass_pane", new Block(props().sound(SoundType.GLASS).noOcclusion()));
    public static final Block HOPPER = register("hopper", new Block(props().sound(SoundType.METAL).noOcclusion()));
    public static final Block LILY_PAD = register("lily_pad", new BushBlock(props().noOcclusion()));
    public static final Block MUD_BRICKS = register("mud_bricks", new Block(props()));
    public static final Block NETHERITE_BLOCK = register("netherite_block", new Block(props().sound(SoundType.METAL)));
    public static final Block OBSIDIAN = register("obsidian", new Block(props()));
    public static final Block PACKED_ICE = register("packed_ice", new Block(props().sound(SoundType.GLASS)));
    public static final Block POWERED_RAIL = register("powered_rail", new Block(props().noCollission()));
    public static final Block PRISMARINE = register("prismarine", new Block(props()));
    public static final Block PUMPKIN = register("pumpkin", new Block(props().sound(SoundType.WOOD)));
    public static final Block RAIL = register("rail", new Block(props().noCollission()));
    /**
     * No light here, while Minecraft's red mushroom gives light 1.
     */
    public static final Block RED_MUSHROOM = register("red_mushroom", new BushBlock(props().noCollission()));
    public static final Block RED_SANDSTONE = register("red_sandstone", new Block(props()));
    public static final Block SEA_LANTERN = register("sea_lantern", new Block(props().sound(SoundType.GLASS).lightLevel(s -> 15)));
    /**
     * Always light 6 here, while Minecraft's sea pickle gives 3 more per extra pickle, up to four,
     * and none out of water.
     */
    public static final Block SEA_PICKLE = register("sea_pickle", new BushBlock(props().noOcclusion().lightLevel(s -> 6)));
    public static final Block SHULKER_BOX = register("shulker_box", new Block(props().noOcclusion()));
    public static final Block SMOOTH_STONE = register("smooth_stone", new Block(props()));
    public static final Block SOUL_CAMPFIRE = register("soul_campfire", new CampfireBlock(props().lightLevel(s -> s.getValue(CampfireBlock.LIT) ? 10 : 0)));
    public static final Block STONE_BRICKS = register("stone_bricks", new Block(props()));
    public static final Block TORCH = register("torch", new Block(props().noCollission().lightLevel(s -> 14)));
    public static final Block TRAPPED_CHEST = register("trapped_chest", new ChestBlock(props().sound(SoundType.WOOD)));
    public static final Block TWISTING_VINES = register("twisting_vines", new GrowingPlantBlock(props().noCollission()) {});
    public static final Block MELON_STEM = register("melon_stem", new StemBlock(props().noCollission()));
    public static final Block PUMPKIN_STEM = register("pumpkin_stem", new StemBlock(props().noCollission()));
    public static final Block ATTACHED_MELON_STEM = register("attached_melon_stem", new BushBlock(props().noCollission()));
    public static final Block ATTACHED_PUMPKIN_STEM = register("attached_pumpkin_stem", new BushBlock(props().noCollission()));
    public static final Block NETHER_WART = register("nether_wart", new NetherWartBlock(props().noCollission()));

    public static final Block WHITE_BANNER = banners();

    /** Registers the standing banner of every colour; returns the white one. */
    private static Block banners() {
        Block white = null;
        for (net.minecraft.world.item.DyeColor c : net.minecraft.world.item.DyeColor.values()) {
            // Only standing banners are registered here, while Minecraft also registers a wall
            // banner of each colour.
            Block b = register(c.getName() + "_banner", new BannerBlock(c, props().noCollission().sound(SoundType.WOOD)));
            if (c == net.minecraft.world.item.DyeColor.WHITE) white = b;
        }
        return white;
    }

    /** A plain block that has a block entity. */
    private static Block withEntity(BlockBehaviour.Properties p,
                                    net.minecraft.world.level.block.entity.BlockEntityType.BlockEntitySupplier<?> f) {
        class WithEntity extends Block implements EntityBlock {
            WithEntity() {
                super(p);
            }

            @Override
            public net.minecraft.world.level.block.entity.BlockEntity newBlockEntity(net.minecraft.core.BlockPos pos,
                    net.minecraft.world.level.block.state.BlockState state) {
                return f.create(pos, state);
            }
        }
        return new WithEntity();
    }

    private static BlockBehaviour.Properties props() { return BlockBehaviour.Properties.of(); }

    private static Block register(String id, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(id), block);
    }
}

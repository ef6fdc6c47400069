package com.solvinix.town.sim;

import java.lang.reflect.Field;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.AnvilBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.FlowerBlock;
import net.minecraft.world.level.block.FlowerPotBlock;
import net.minecraft.world.level.block.GrowingPlantBlock;
import net.minecraft.world.level.block.MultifaceBlock;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.SweetBerryBushBlock;
import net.minecraft.world.level.block.TallFlowerBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.Tags;

/**
 * Static block classification helpers. compute packs collision height and feature bits into one
 * word, and the other methods each answer one question about a state.
 */
public final class BlockRules {
    private BlockRules() {}

    /**
     * Blocks in this tag get both the avoid bit 7 and the hazard bit 8.
     */
    public static final TagKey<Block> AVOID = TagKey.create(Registries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("ranks", "bourg_avoid"));

    public static final TagKey<Block> STREET = TagKey.create(Registries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("ranks", "bourg_street"));

    /**
     * Encodes a block state into a property word:
     * bits 0..5 collision height in sixteenths (1..63, 0 = none), bit 6 not air,
     * bit 11 leaves, bit 12 fluid, bit 13 water, bit 14 planks/wooden slabs,
     * bit 15 always set, bit 17 street, bit 18 flora, plus the bits of {@link #flags}.
     */
    public static int compute(BlockState st) {
        // Bit 15 is set on every word, so even air yields a nonzero value (0x8000).
        int p = 1 << 15;
        // Air carries no other bit: no not-air bit, no height and no flags.
        if (st.isAir()) return p;
        p |= 1 << 6;
        // The shape is taken without a world, so a position-dependent shape gives what the block
        // reports at the origin with empty surroundings.
        VoxelShape sh = st.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
        if (!sh.isEmpty()) {
            double max = sh.max(Direction.Axis.Y);
            // Height is in sixteenths: a slab at 0.5 gives 8, a full block 16, a fence at 1.5
            // gives 24. A height of 0.01 rounds to 0 and is raised to 1 so it is not read as none.
            // 63 caps the 6-bit field.
            if (max > 0.0) p |= Math.max(1, Math.min(63, Math.round((float) max * 16.0F)));
        }
        // Also set for waterlogged blocks. The water bit only ever appears together with the fluid
        // bit.
        if (!st.getFluidState().isEmpty()) { p |= 1 << 12; if (st.getFluidState().is(FluidTags.WATER)) p |= 1 << 13; }
        if (st.is(BlockTags.LEAVES)) p |= 1 << 11;
        if (st.is(BlockTags.PLANKS) || st.is(BlockTags.WOODEN_SLABS)) p |= 1 << 14;
        if (street(st)) p |= 1 << 17;
        if (flora(st)) p |= 1 << 18;
        return p | flags(st, st.getBlock());
    }

    /** Blocks in the bourg_street tag. */
    public static boolean street(BlockState st) { return !st.isAir() && st.is(STREET); }

    /** Eviter (bit 7) / danger (bit 8) / rail (bit 9) / lift (bit 10) / porte passable (bit 16). */
    private static int flags(BlockState st, Block b) {
        // Some blocks are in both lists (powder snow, campfires, the avoid tag) and get bits 7 and
        // 8. Every job-site block is also avoided through noFloor.
        int f = 0;
        // Obstacles to walk around.
        if (st.is(BlockTags.LEAVES)
                || st.is(Tags.Blocks.GLASS_BLOCKS) || st.is(Tags.Blocks.GLASS_PANES)
                || st.is(Blocks.SCAFFOLDING)
                || st.is(BlockTags.BEDS) || st.is(Tags.Blocks.CHESTS) || st.is(Tags.Blocks.BARRELS)
                || st.is(BlockTags.FENCES) || st.is(BlockTags.WALLS) || st.is(BlockTags.FENCE_GATES)
                || farmland(st)
                || st.is(Blocks.MAGMA_BLOCK) || st.is(Blocks.CACTUS)
                || st.is(BlockTags.CAMPFIRES) || st.is(Blocks.POWDER_SNOW) || st.is(Blocks.HONEY_BLOCK)
                || st.is(Blocks.SLIME_BLOCK) || st.is(AVOID) || noFloor(st)) f |= 1 << 7;
        // Fire and other hazard blocks.
        if (st.is(BlockTags.FIRE) || b instanceof SweetBerryBushBlock
                || st.is(Blocks.COBWEB) || st.is(Blocks.WITHER_ROSE) || st.is(Blocks.POWDER_SNOW)
                || st.is(Blocks.POINTED_DRIPSTONE) || st.is(BlockTags.CAMPFIRES) || st.is(Blocks.NETHER_PORTAL) || st.is(Blocks.END_PORTAL) || st.is(AVOID)) f |= 1 << 8;
        if (st.is(BlockTags.RAILS)) f |= 1 << 9;
        if (passableDoor(st)) f |= 1 << 16;
        // Create blocks, matched by registry path: tracks count as rails, kinetic parts as hazards.
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(b);
        if ("create".equals(id.getNamespace())) {
            String path = id.getPath();
            // Track is tested first, so a path containing "track" never gets the hazard bits, even
            // if it also contains a machine word.
            if (path.contains("track"))
                f |= 1 << 9;
            else if (path.contains("belt") || path.contains("funnel") || path.contains("shaft") || path.contains("cogwheel")
                    || path.contains("gearbox") || path.contains("chute") || path.contains("deployer")
                    || path.contains("crushing_wheel") || path.contains("millstone") || path.contains("encased_fan")
                    || path.contains("mechanical_") || path.contains("flywheel") || path.contains("water_wheel")
                    || path.contains("windmill") || path.contains("bearing") || path.contains("gantry")
                    || path.contains("clutch") || path.contains("gearshift") || path.contains("motor") || path.contains("pulley"))
                f |= (1 << 7) | (1 << 8); // a eviter ET dangereux
            // This is a separate test: saw and drill also match "mechanical_", so they carry bits
            // 7, 8 and 10.
            if (path.equals("mechanical_saw") || path.equals("mechanical_drill"))
                f |= 1 << 10;
        }
        return f;
    }

    /**
     * Job-site kind of a block (0 = none). One kind per block, first match wins.
     */
    public static byte blockPoi(BlockState st) {
        // Order matters when a block matches several tests. Codes are sparse, and 0 means none.
        if (st.is(BlockTags.FENCE_GATES)) return 2;
        // The class check catches anvils missing from the tag.
        if (st.is(BlockTags.ANVIL) || st.getBlock() instanceof AnvilBlock) return 3;
        if (st.is(Tags.Blocks.BARRELS)) return 4;
        if (st.is(Blocks.LECTERN)) return 5;
        if (compost(st)) return 6;
        if (st.is(Blocks.BELL)) return 7;
        if (st.is(Tags.Blocks.CHESTS_WOODEN)) return 8;
        if (st.is(BlockTags.CAULDRONS)) return 10;
        if (st.is(BlockTags.CAMPFIRES)) return 11;
        if (st.is(Blocks.HAY_BLOCK)) return 12;
        // Crops growing in water share code 13 with farmland.
        if (farmland(st) || paddyCrop(st)) return 13;
        if (st.is(Blocks.BREWING_STAND)) return 14;
        if (st.is(Blocks.ENCHANTING_TABLE)) return 16;
        if (st.is(Blocks.LOOM)) return 18;
        if (st.is(Blocks.CARTOGRAPHY_TABLE)) return 19;
        if (st.is(Blocks.FLETCHING_TABLE)) return 20;
        if (st.is(Blocks.TARGET)) return 21;
        if (st.is(Blocks.SMOKER)) return 22;
        if (st.is(Blocks.FURNACE)) return 23;
        if (st.is(Blocks.STONECUTTER)) return 24;
        if (st.is(Blocks.GRINDSTONE)) return 25;
        if (st.is(Blocks.SMITHING_TABLE)) return 26;
        if (st.is(BlockTags.BEEHIVES)) return 27;
        if (st.is(Blocks.JUKEBOX)) return 32;
        if (st.is(Blocks.NOTE_BLOCK)) return 33;
        if (st.is(Blocks.CRAFTING_TABLE)) return 34;
        if (st.is(Blocks.DECORATED_POT)) return 35;
        if (st.is(Blocks.SCAFFOLDING)) return 38;
        if (st.is(Blocks.BLAST_FURNACE)) return 40;
        return 0;
    }

    public static boolean passableDoor(BlockState st) {
        // Both checks are required. Iron doors are DoorBlocks outside the wooden tag, so they
        // never get the passable bit.
        return st.getBlock() instanceof DoorBlock && st.is(BlockTags.WOODEN_DOORS);
    }


    /**
     * Blocks that must not be used as floor: doors, bars, chains, rods, climbables,
     * bamboo, job-site blocks and Create machines. Stairs and mod seats are never excluded.
     */
    public static final String[] MACHINE_WORDS = {
            "mechanical_press", "mechanical_mixer", "millstone", "deployer",
            "mechanical_crafter", "steam_engine", "basin", "blaze_burner"};
    public static boolean noFloor(BlockState st) {
        Block b = st.getBlock();
        // Stairs and seats are tested first, so they stay usable as floor even when a later rule
        // would match.
        if (b instanceof StairBlock) return false;
        if (modSeat(st)) return false;
        if (b instanceof DoorBlock) return true;
        if (st.is(Blocks.IRON_BARS) || st.is(Blocks.CHAIN)
                || st.is(Blocks.END_ROD) || st.is(Blocks.LIGHTNING_ROD)
                || st.is(BlockTags.CLIMBABLE) || st.is(Blocks.BAMBOO)) return true;
        // Any job-site kind excludes a block from floor, fence gates and wooden chests included.
        if (blockPoi(st) != 0) return true;
        // Create machine bodies.
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(b);
        if (!"create".equals(id.getNamespace())) return false;
        String p = id.getPath();
        // This is an exact match; the machine words below match anywhere in the path.
        if (p.equals("track_station")) return true;
        for (String w : MACHINE_WORDS) if (p.contains(w)) return true;
        return false;
    }

    /**
     * Mod seats: the Garden Furniture SeatBlock family, matched by class name without a
     * hard dependency, plus the opt-in tag ranks:bourg_seats.
     */
    public static final TagKey<Block> SEATS = TagKey.create(Registries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("ranks", "bourg_seats"));
    /** SeatBlock class name, matched through the class hierarchy. */
    private static final String GF_SEAT = "net.gardenfurniture.block.SeatBlock";
    /**
     * Matching by name means the seat class never has to be loaded. ClassValue caches the answer
     * per block class, and the walk stops at Block.
     */
    private static final ClassValue<Boolean> GF_CLASS = new ClassValue<Boolean>() {
        @Override protected Boolean computeValue(Class<?> c) {
            for (Class<?> k = c; k != null && k != Block.class && k != Object.class; k = k.getSuperclass())
                if (GF_SEAT.equals(k.getName())) return Boolean.TRUE;
            return Boolean.FALSE;
        }
    };
    public static boolean gardenSeat(Block b) { return GF_CLASS.get(b.getClass()); }
    public static boolean modSeat(BlockState st) { return gardenSeat(st.getBlock()) || st.is(SEATS); }

    /**
     * Seat height of a block: 0.5 for stairs and slabs, the private {@code seat} field for
     * Garden Furniture seats (read by reflection, cached per block), 0.5 for other mod seats,
     * {@link Float#NaN} when the block is not a seat.
     */
    private static final ConcurrentHashMap<Block, Float> SEAT_H
            = new ConcurrentHashMap<>();
    public static float seatHeight(BlockState st) {
        Block b = st.getBlock();
        // Checked before the seat tests, so a slab or stair always gives 0.5 and is never cached.
        if (b instanceof StairBlock || b instanceof SlabBlock) {
            return 0.5F;
        }
        // NaN means not a seat. Test for it with Float.isNaN, since NaN never equals itself.
        if (!modSeat(st)) return Float.NaN;
        Float h = SEAT_H.get(b);
        if (h != null) return h;
        float v = gardenSeat(b) ? gardenSeatField(b) : 0.5F;
        // The cache stops growing at 4096 entries; further blocks are recomputed on every call, by
        // reflection for Garden Furniture seats. Concurrent callers may compute the same value
        // twice.
        if (SEAT_H.size() < 4096) SEAT_H.put(b, v);
        return v;
    }
    /** Reads {@code SeatBlock.seat}; 0.5 when missing, unreadable or outside 0.2..1.0. */
    private static float gardenSeatField(Block b) {
        try {
            for (Class<?> k = b.getClass(); k != null && k != Block.class; k = k.getSuperclass())
                if (GF_SEAT.equals(k.getName())) {
                    Field f = k.getDeclaredField("seat");
                    f.setAccessible(true);
                    // getDouble widens float and int fields. A non-numeric field throws, and the
                    // method falls through to 0.5.
                    double v = f.getDouble(b);
                    // The bounds are inclusive. An out-of-range value is replaced, not clamped:
                    // 1.2 becomes 0.5.
                    return v >= 0.2 && v <= 1.0 ? (float) v : 0.5F;
                }
        } catch (Throwable ignored) {
        }
        return 0.5F;
    }

    /**
     * The PlanterBlock family, matched by class name through the hierarchy like
     * {@link #GF_CLASS}.
     */
    private static final ClassValue<Boolean> GF_PLANTER_CLASS = new ClassValue<Boolean>() {
        @Override protected Boolean computeValue(Class<?> c) {
            for (Class<?> k = c; k != null && k != Block.class && k != Object.class; k = k.getSuperclass())
                if (GF_PLANTER.equals(k.getName())) return Boolean.TRUE;
            return Boolean.FALSE;
        }
    };
    /**
     * Read only inside computeValue. As a constant string it is already set when that first runs.
     */
    private static final String GF_PLANTER = "net.gardenfurniture.block.PlanterBlock";
    /** Tag for planters outside the PlanterBlock class family. */
    public static final TagKey<Block> GF_PLANTERS = TagKey.create(Registries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("gardenfurniture", "planters"));
    /** Wild plants (litterflowers), pickable besides regular flora. */
    public static final TagKey<Block> LF_WILD = TagKey.create(Registries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("litterflowers", "wild_plants"));
    /** Leaf litter (litterflowers): never picked. */
    public static final TagKey<Block> LF_LITTER = TagKey.create(Registries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("litterflowers", "leaf_litter"));
    /** Ivies and hedges (litterflowers): never picked. */
    public static final TagKey<Block> LF_IVIES = TagKey.create(Registries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("litterflowers", "ivies"));
    public static final TagKey<Block> LF_HEDGES = TagKey.create(Registries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("litterflowers", "hedges"));
    /** Registry path fragments that exclude a block from {@link #pickFlower}. */
    private static final String[] PICK_NOT = {
            "litter", "ivy", "ivies", "hedge", "moss", "lichen", "alga", "lily_pad",
            "lilypad", "duckweed", "seagrass", "kelp", "water_pad", "vine",
    };

    /**
     * Filled flower pot: a {@link FlowerPotBlock} with a plant inside, a
     * {@link BlockTags#FLOWER_POTS} block other than the empty pot, or a planter.
     */
    public static boolean flowerPot(BlockState st) {
        Block b = st.getBlock();
        // A pot whose content is air is the empty pot.
        if (b instanceof FlowerPotBlock pot) return pot.getPotted() != Blocks.AIR;
        if (st.is(BlockTags.FLOWER_POTS)) return b != Blocks.FLOWER_POT; // the empty base isn't "filled"
        return GF_PLANTER_CLASS.get(b.getClass()) || st.is(GF_PLANTERS);
    }

    /** Pottery block: the empty flower pot, clay, or a gardenfurniture terracotta/urn/pot block. */
    public static boolean potterBlock(BlockState st) {
        Block b = st.getBlock();
        // The empty pot and clay count in any namespace, and air never equals either.
        if (b == Blocks.FLOWER_POT || b == Blocks.CLAY) return true;
        if (st.isAir()) return false;
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(b);
        // A planter from another namespace still needs a path containing terracotta or ending in
        // _urn or _pot.
        boolean gf = "gardenfurniture".equals(id.getNamespace())
                || GF_PLANTER_CLASS.get(b.getClass()) || st.is(GF_PLANTERS);
        if (!gf) return false;
        String p = id.getPath();
        return p.contains("terracotta") || p.endsWith("_urn") || p.endsWith("_pot");
    }

    /** Farmland (vanilla or the villager farmlands tag). */
    public static boolean farmland(BlockState st) {
        return st.getBlock() instanceof FarmBlock || st.is(Tags.Blocks.VILLAGER_FARMLANDS);
    }

    /**
     * Composteur: vanilla, ou tout bloc dont le chemin de registre contient "compost".
     */
    public static boolean compost(BlockState st) {
        if (st.is(Blocks.COMPOSTER)) return true;
        if (st.isAir()) return false;
        // This is a substring match: any registry path containing "compost" counts.
        return BuiltInRegistries.BLOCK.getKey(st.getBlock()).getPath().contains("compost");
    }

    /** Crop growing in water. */
    public static boolean paddyCrop(BlockState st) {
        // The bush itself must have a water fluid state, as a waterlogged crop does.
        return (st.is(BlockTags.CROPS) || st.is(BlockTags.MAINTAINS_FARMLAND))
                && st.getBlock() instanceof BushBlock && st.getFluidState().is(FluidTags.WATER);
    }

    /** Registry path fragments naming flowers. */
    private static final String[] FLORA_WORDS = {
            "flower", "petal", "blossom", "bloom", "tulip", "rose", "lily", "daisy",
            "daisies", "orchid", "lavender", "clover", "popp", "pansy", "pansies",
            "lupin", "hydrangea", "foxglove", "iris", "violet", "peony", "heather",
            "anemone", "hyacinth", "marigold", "dandelion", "hibiscus", "wisteria",
            "berry", "berries" };
    /**
     * Excludes paths a flower word would otherwise catch: "wisteria_planks" contains "wisteria",
     * and "rose_gold" contains "rose".
     */
    private static final String[] FLORA_NOT = { // registry paths that share letters but are not flowers
            "quartz", "rose_gold", "bloomery", "_planks", "_log", "_wood", "_door",
            "_trapdoor", "_slab", "_stairs", "_fence", "_sign", "_button",
            "_pressure_plate", "_bricks", "_tiles" };

    public static boolean pickFlower(BlockState st) {
        if (st.isAir()) return false;
        // Filled pots and planters are pickable before any of the exclusions below apply.
        if (flowerPot(st)) return true;
        // Empty pots are not pickable, though flora counts them.
        if (st.getBlock() instanceof FlowerPotBlock || st.is(BlockTags.FLOWER_POTS)) return false;
        if (st.is(LF_LITTER) || st.is(LF_IVIES) || st.is(LF_HEDGES) || st.is(BlockTags.LEAVES)) return false;
        String p = BuiltInRegistries.BLOCK.getKey(st.getBlock()).getPath();
        // Any lily_pad path is excluded here, while flora keeps one whose path also contains
        // "flower".
        for (String w : PICK_NOT) if (p.contains(w)) return false;
        return flora(st) || st.is(LF_WILD);
    }

    public static final TagKey<Block> MUSHROOM_COLONIES = TagKey.create(Registries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("farmersdelight", "mushroom_colonies"));
    public static final TagKey<Block> C_FLOWERS = TagKey.create(Registries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("c", "flowers"));

    public static boolean flora(BlockState st) {
        if (st.isAir()) return false;
        // Tags are tested before the leaves exclusion, so leaves in a flower tag still count here,
        // while pickFlower drops them separately. The pot tag makes even the empty pot flora.
        if (st.is(BlockTags.FLOWER_POTS) || st.is(BlockTags.FLOWERS) || st.is(BlockTags.SMALL_FLOWERS)
                || st.is(BlockTags.TALL_FLOWERS) || st.is(C_FLOWERS) || st.is(MUSHROOM_COLONIES)) return true;
        Block b = st.getBlock();
        // Sweet berry bushes count as flora while also carrying hazard bit 8.
        if (b instanceof FlowerBlock || b instanceof TallFlowerBlock || b instanceof FlowerPotBlock
                || b instanceof SweetBerryBushBlock) return true;
        // Feuillage et pousses: pas des fleurs.
        if (st.is(BlockTags.LEAVES) || st.is(BlockTags.SAPLINGS) || b instanceof SaplingBlock)
            return false;
        String p = BuiltInRegistries.BLOCK.getKey(b).getPath();
        for (String w : FLORA_NOT) if (p.contains(w)) return false;
        // Nenuphars sans fleur exclus.
        if (p.contains("lily_pad") && !p.contains("flower")) return false;
        // Doit etre une plante par sa classe ou son nom, sinon un bloc sans collision.
        boolean plant = b instanceof BushBlock || b instanceof MultifaceBlock
                || b instanceof VineBlock || b instanceof GrowingPlantBlock
                || p.contains("basket") || p.contains("planter");
        // A block not recognised as a plant qualifies only without collision, so a solid block
        // named after a flower is rejected.
        if (!plant) {
            VoxelShape s;
            // A shape query without a world may throw; such blocks are treated as not flora.
            try {
                s = st.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
            } catch (RuntimeException e) {
                return false;
            }
            if (!s.isEmpty()) return false;
        }
        // Le nom doit contenir un mot de fleur.
        for (String w : FLORA_WORDS) if (p.contains(w)) return true;
        return false;
    }
}

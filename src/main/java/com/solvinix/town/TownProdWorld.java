package com.solvinix.town;

import com.solvinix.town.sim.ProdWorld;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.Tags;

/**
 * La lecture du monde pour la production : chaque bloc reel est traduit en
 * un code de production, sans charger de chunk. Les especes de bois et les
 * roches sont numerotees dans des tables remplies a la volee.
 */
final class TownProdWorld implements ProdWorld {
    private static final int TABLE_MAX = 32; // entrees distinctes par table

    /** Logs de n'importe quel mod (convention c:logs). */
    private static final TagKey<Block> C_LOGS =
            TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("c", "logs"));

    /**
     * The map is keyed by BlockState identity, which holds because block states are shared
     * singleton instances.
     */
    private static final it.unimi.dsi.fastutil.objects.Reference2IntOpenHashMap<BlockState> CODES =
            new it.unimi.dsi.fastutil.objects.Reference2IntOpenHashMap<>();

    private static final java.util.List<String> SPECIES = new java.util.ArrayList<>();
    private static final java.util.List<String> ROCKS   = new java.util.ArrayList<>();

    private ServerLevel level;
    private net.minecraft.world.level.chunk.LevelChunk last;
    /**
     * lastZ is only read after lastX matches. x >> 4 can never equal Integer.MIN_VALUE, so the
     * sentinel never matches a real chunk.
     */
    private int lastX = Integer.MIN_VALUE, lastZ;
    private final BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();

    /**
     * Resetting the chunk cache stops a chunk from the previous level being reused for a new
     * level.
     */
    TownProdWorld at(ServerLevel l) { level = l; last = null; lastX = Integer.MIN_VALUE; return this; }

    /**
     * Only the code memo is cleared. SPECIES and ROCKS keep their entries, so recomputed codes map
     * to the same indexes.
     */
    static void clearCache() { CODES.clear(); }

    /**
     * Le chunk de la colonne, sans le charger (getChunkNow) : null si le
     * chunk n'est pas charge. Le dernier chunk lu est garde en cache.
     */
    private net.minecraft.world.level.chunk.LevelChunk chunk(int x, int z) {
        int cx = x >> 4, cz = z >> 4;
        if (last != null && cx == lastX && cz == lastZ) return last;
        net.minecraft.world.level.chunk.LevelChunk c =
                level.getChunkSource().getChunkNow(cx, cz);
        if (c != null) { last = c; lastX = cx; lastZ = cz; }
        return c;
    }

    /**
     * Code du bloc a (x,y,z) :
     *   0 vide ou vegetation non solide | 2 feuillage naturel | 3 feuillage pose
     *   5 source de lumiere non pleine | 6 cloture/muret/chaine | 7 solide
     *   8 eau | 9 terre/sable/gravier | 10 air de grotte | 11 vegetation de grotte
     *   12 minerai | ProdWorld.of(1, i) bois d'espece i | ProdWorld.of(4, i) roche i
     * Hors des limites du monde : 0. Chunk non charge : Integer.MIN_VALUE.
     */
    @Override
    public int code(int x, int y, int z) {
        if (level == null) return Integer.MIN_VALUE;
        // limites du MONDE, pas "y<0" : l'Overworld descend a -64
        if (y < level.getMinBuildHeight() || y >= level.getMaxBuildHeight()) return 0;
        net.minecraft.world.level.chunk.LevelChunk c = chunk(x, z);
        // Integer.MIN_VALUE is kept distinct from the 0 returned for out-of-world heights, so
        // callers can tell "unknown" from "empty".
        if (c == null) return Integer.MIN_VALUE; // chunk hors charge : rien d'affirme
        return codeOf(c.getBlockState(mp.set(x, y, z)));
    }

    @Override
    public int top(int x, int z) {
        net.minecraft.world.level.chunk.LevelChunk c = level == null ? null : chunk(x, z);
        // The heightmap gives the top blocking block, so +1 is the first free y above it. This
        // variant ignores leaves, while topLeaves counts them.
        return c == null ? Integer.MIN_VALUE
                : c.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        x & 15, z & 15) + 1;
    }

    @Override
    public int topLeaves(int x, int z) {
        net.minecraft.world.level.chunk.LevelChunk c = level == null ? null : chunk(x, z);
        return c == null ? Integer.MIN_VALUE
                : c.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING,
                        x & 15, z & 15) + 1;
    }

    /** La correspondance bloc -> code de production. Memoisee par etat. */
    static int codeOf(BlockState st) {
        if (CODES.containsKey(st)) return CODES.getInt(st);
        // The memo is emptied all at once past 8192 states and then refilled as states are read
        // again.
        if (CODES.size() > 8192) CODES.clear();
        int v = compute(st);
        CODES.put(st, v);
        return v;
    }

    private static int compute(BlockState st) {
        // This must run before isAir(), since cave air is also air and would otherwise return 0.
        if (st.is(Blocks.CAVE_AIR)) return 10; // air de grotte, distinct de l'air libre
        if (st.isAir()) return 0;
        // vegetation et concretions de grotte
        if (st.is(Blocks.POINTED_DRIPSTONE) || st.is(Blocks.DRIPSTONE_BLOCK)
                || st.is(Blocks.GLOW_LICHEN) || st.is(Blocks.MOSS_BLOCK) || st.is(Blocks.MOSS_CARPET)
                || st.is(Blocks.HANGING_ROOTS) || st.is(Blocks.SCULK) || st.is(Blocks.SCULK_VEIN)
                || st.is(Blocks.CAVE_VINES) || st.is(Blocks.CAVE_VINES_PLANT) || st.is(Blocks.SPORE_BLOSSOM))
            return 11;
        // eau passable
        if (!st.getFluidState().isEmpty()
                && st.getFluidState().is(net.minecraft.tags.FluidTags.WATER)
                && !st.blocksMotion()) return 8;
        // tout bloc du tag c:ores
        if (st.is(Tags.Blocks.ORES))
            return 12;
        var regKey = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(st.getBlock());
        // bois : une espece par log non ecorce ; ecorce et tiges du Nether restent du solide
        if (st.is(net.minecraft.tags.BlockTags.LOGS) || st.is(C_LOGS)) {
            // Stripped logs are recognised only by "stripped" appearing in their registry name.
            if (regKey.toString().contains("stripped")
                    || st.is(net.minecraft.tags.BlockTags.CRIMSON_STEMS)
                    || st.is(net.minecraft.tags.BlockTags.WARPED_STEMS)) return 7;
            int sp = index(SPECIES, regKey.toString());
            // Once 32 species are known, any new species reads as plain solid (7).
            return sp < 0 ? 7 : ProdWorld.of(1, sp);
        }
        if (st.is(net.minecraft.tags.BlockTags.LEAVES)) {
            boolean placed = st.hasProperty(net.minecraft.world.level.block.LeavesBlock.PERSISTENT)
                    && st.getValue(net.minecraft.world.level.block.LeavesBlock.PERSISTENT);
            return placed ? 3 : 2; // posees par un joueur / naturelles
        }
        // roche de l'Overworld : une entree par bloc dans la table ROCKS ; table pleine -> solide
        if (st.is(net.minecraft.tags.BlockTags.BASE_STONE_OVERWORLD)) {
            int r = index(ROCKS, regKey.toString());
            return r < 0 ? 7 : ProdWorld.of(4, r);
        }
        // clotures, murets, chaines
        if (st.is(net.minecraft.tags.BlockTags.FENCES) || st.is(net.minecraft.tags.BlockTags.WALLS)
                || st.is(net.minecraft.world.level.block.Blocks.CHAIN))
            return 6;
        // source de lumiere qui n'est pas un bloc plein : non solide, ou lanterne
        boolean flat = st.blocksMotion();
        if (st.getLightEmission() > 0
                && !st.isCollisionShapeFullBlock(net.minecraft.world.level.EmptyBlockGetter.INSTANCE, net.minecraft.core.BlockPos.ZERO)
                && (!flat || st.is(net.minecraft.world.level.block.Blocks.LANTERN)
                        || st.is(net.minecraft.world.level.block.Blocks.SOUL_LANTERN))) return 5;
        // terre/sable/gravier
        if (st.is(net.minecraft.tags.BlockTags.DIRT) || st.is(net.minecraft.tags.BlockTags.SAND)
                || st.is(net.minecraft.world.level.block.Blocks.GRAVEL)) return 9;
        // le reste : solide s'il bloque le mouvement
        if (flat) return 7;
        return 0; // herbe/fleur/neige/en-terre
    }

    /** Indice d'une entree dans la table (ajout a la volee, plafonne). */
    private static int index(java.util.List<String> table, String id) {
        int i = table.indexOf(id);
        if (i >= 0) return i;
        // The tables only grow and are never cleared here, so an index keeps meaning the same
        // block for the life of the process.
        if (table.size() >= TABLE_MAX) return -1;
        table.add(id);
        return table.size() - 1;
    }

    /** Identifiant de bloc de l'espece d'indice i ; vide hors table. */
    static String species(int i) { return i >= 0 && i < SPECIES.size() ? SPECIES.get(i) : ""; }

    /**
     * L'item rendu par une roche de la table ROCKS : la pierre (et un index
     * hors table) donne du cobblestone, le deepslate du cobbled deepslate,
     * toute autre roche son propre identifiant.
     */
    static String rockItem(int i) {
        String id = i >= 0 && i < ROCKS.size() ? ROCKS.get(i) : "";
        return switch (id) {
            // "" covers an index outside the table, which therefore yields cobblestone.
            case "", "minecraft:stone" -> "minecraft:cobblestone";
            case "minecraft:deepslate" -> "minecraft:cobbled_deepslate";
            default -> id;
        };
    }
}

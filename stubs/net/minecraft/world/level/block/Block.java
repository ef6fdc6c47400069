// Stand-in for Minecraft's Block (not the real class): a kind of block with its state definition,
// default state and the hooks that placement and breaking call.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_INVISIBLE = 4;
    public static final int UPDATE_IMMEDIATE = 8;
    public static final int UPDATE_KNOWN_SHAPE = 16;
    public static final int UPDATE_SUPPRESS_DROPS = 32;
    public static final int UPDATE_MOVE_BY_PISTON = 64;
    public static final int UPDATE_NONE = 4;
    public static final int UPDATE_ALL = 3;
    public static final int UPDATE_ALL_IMMEDIATE = 11;

    /** Every block state of every block, numbered in creation order. */
    public static final IdMapper BLOCK_STATE_REGISTRY = new IdMapper();

    /** Numbers block states. */
    public static final class IdMapper implements Iterable<BlockState> {
        private final Map<BlockState, Integer> ids = new IdentityHashMap<>();
        private final List<BlockState> byId = new ArrayList<>();

        synchronized void add(BlockState s) {
            ids.put(s, byId.size());
            byId.add(s);
        }

        public synchronized int getId(BlockState s) {
            Integer i = ids.get(s);
            return i == null ? -1 : i;
        }

        public synchronized BlockState byId(int id) { return id >= 0 && id < byId.size() ? byId.get(id) : null; }

        public synchronized int size() { return byId.size(); }

        @Override
        public synchronized java.util.Iterator<BlockState> iterator() { return new ArrayList<>(byId).iterator(); }
    }

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;
    private Item item;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> b = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(b);
        this.stateDefinition = b.create(BlockState::new);
        for (BlockState s : stateDefinition.getPossibleStates()) {
            s.attach(stateDefinition);
            // States are numbered as each block is constructed, even a block that is never
            // registered. Minecraft instead numbers every state in one pass over the block
            // registry once the vanilla blocks exist.
            BLOCK_STATE_REGISTRY.add(s);
        }
        registerDefaultState(stateDefinition.any());
    }

    public static <B extends Block> MapCodec<B> simpleCodec(Function<BlockBehaviour.Properties, B> factory) {
        return MapCodec.unit(() -> factory.apply(BlockBehaviour.Properties.of()));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return MapCodec.unit(this);
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {}

    public StateDefinition<Block, BlockState> getStateDefinition() { return stateDefinition; }

    protected final void registerDefaultState(BlockState state) { this.defaultBlockState = state; }

    public final BlockState defaultBlockState() { return defaultBlockState; }

    public BlockState getStateForPlacement(BlockPlaceContext ctx) { return defaultBlockState(); }

    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {}

    /** Called when a player breaks the block; removes it (true when removed). */
    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos, Player player, boolean willHarvest,
                                       FluidState fluid) {
        playerWillDestroy(level, pos, state, player);
        return level.setBlock(pos, fluid.createLegacyBlock(), level.isClientSide ? 11 : 3);
    }

    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) { return state; }

    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) { return new ItemStack(this); }

    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Shapes.box(x1 / 16.0, y1 / 16.0, z1 / 16.0, x2 / 16.0, y2 / 16.0, z2 / 16.0);
    }

    public static boolean isShapeFullBlock(VoxelShape shape) {
        if (shape.isEmpty()) return false;
        // Only a single box spanning the whole cube counts here, so a full cube made of several
        // boxes gives false. Minecraft checks that the shape as a whole covers the cube.
        for (net.minecraft.world.phys.AABB a : shape.toAabbs())
            if (a.minX <= 0 && a.minY <= 0 && a.minZ <= 0 && a.maxX >= 1 && a.maxY >= 1 && a.maxZ >= 1) return true;
        return false;
    }

    /**
     * What the broken block drops (its loot): nothing for a block without loot, else its item, except that
     * an ore mined without Silk Touch drops what it holds (diamond ore, either kind: a diamond).
     */
    public static List<ItemStack> getDrops(BlockState state, net.minecraft.server.level.ServerLevel level, BlockPos pos,
                                           net.minecraft.world.level.block.entity.BlockEntity blockEntity,
                                           net.minecraft.world.entity.Entity breaker, ItemStack tool) {
        // Minecraft reads the block's loot table. Here fixed rules apply, so apart from the two
        // diamond ores every block drops its own item whatever the tool.
        List<ItemStack> out = new ArrayList<>();
        Block b = state.getBlock();
        if (b.properties().noLootTableFlag()) return out;
        boolean silk = tool != null && !tool.isEmpty() && net.minecraft.world.item.enchantment.EnchantmentHelper.getItemEnchantmentLevel(
                level.registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.ENCHANTMENT)
                        .getOrThrow(net.minecraft.world.item.enchantment.Enchantments.SILK_TOUCH), tool) > 0;
        Item item = (b == Blocks.DIAMOND_ORE || b == Blocks.DEEPSLATE_DIAMOND_ORE) && !silk ? Items.DIAMOND : b.asItem();
        if (item != Items.AIR) out.add(new ItemStack(item));
        return out;
    }

    /** Drops the stack as an item entity at the block's centre (server only). */
    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        if (level.isClientSide || stack.isEmpty()) return;
        // Spawns at the exact centre with no doTileDrops check. Minecraft skips drops when that
        // game rule is off and jitters the position by up to a quarter block.
        ItemEntity e = new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack);
        e.setDefaultPickUpDelay();
        level.addFreshEntity(e);
    }

    public static Block byItem(Item item) {
        return item instanceof net.minecraft.world.item.BlockItem b ? b.getBlock() : Blocks.AIR;
    }

    /** Linked by the block's item when that item is made. */
    public void setItem(Item item) { this.item = item; }

    @Override
    public Item asItem() { return item != null ? item : Items.AIR; }

    public String getDescriptionId() {
        var id = BuiltInRegistries.BLOCK.getKey(this);
        return "block." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public net.minecraft.network.chat.MutableComponent getName() { return Component.translatable(getDescriptionId()); }

    /** Lines that the block's item adds to its tooltip. */
    public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, java.util.List<Component> lines, net.minecraft.world.item.TooltipFlag flag) {}

    @Override
    public String toString() { return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}"; }
}

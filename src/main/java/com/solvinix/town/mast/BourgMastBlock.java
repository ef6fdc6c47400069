/*
 * Anchor block of a town mast: it carries a block entity, a horizontal facing and a variant, and
 * leaves all town logic to TownMast. Placing it on the server calls TownMast.onPlaced, while
 * neighbour updates only queue a later TownMast check. Bell block events are passed on to the
 * block entity. Rotation, mirroring, pathfinding and pick-block are neutralised to match the
 * assembly parts around it.
 */
package com.solvinix.town.mast;

import com.mojang.serialization.MapCodec;
import com.solvinix.town.TownMast;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Le bloc d'ancrage du mât (ranks:bourg_mast) : il porte le BlockEntity (look, cloche, copie du
 * bourg), l'orientation et la variante. Sa pose fonde le village (TownMast.onPlaced) ; les
 * blocs d'assemblage sont posés autour par TownMast.
 */
public final class BourgMastBlock extends Block implements EntityBlock {
    public static final MapCodec<BourgMastBlock> CODEC = simpleCodec(BourgMastBlock::new);

    /** Variante du mât, reprise par les blocs d'assemblage. */
    public static final EnumProperty<MastVariant> VARIANT = EnumProperty.create("variant", MastVariant.class);
    /** Orientation horizontale du mât, reprise par les blocs d'assemblage. */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    public BourgMastBlock(BlockBehaviour.Properties props) {
        super(props);
        // Same defaults as the part block.
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(FACING, Direction.EAST)
                .setValue(VARIANT, MastVariant.C1));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, VARIANT);
    }

    /** Le mât fait face au joueur qui le pose. */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Uses the opposite of the placer's horizontal direction: a player looking north places a
        // mast facing south, toward them. The variant stays at the default C1.
        return this.defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Every mast state gets a BourgMastBlockEntity; no ticker is supplied here.
        return new BourgMastBlockEntity(pos, state);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // The same outline for every state, so facing and variant never change it.
        return MastShapes.ANCHOR;
    }

    /** Placement hook: the village is founded (or the mast popped back) by TownMast. */
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Runs only on the server; on the client, placement does nothing more.
        if (level instanceof ServerLevel sl) {
            TownMast.onPlaced(sl, pos, state, placer, stack);
        }
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos,
                                   Block block, BlockPos from, boolean moving) {
        super.neighborChanged(state, level, pos, block, from, moving);
        // On ne casse rien ici : le service vérifie le mât plus tard.
        if (level instanceof ServerLevel sl) {
            // Only queues the position, so a burst of neighbour updates never breaks the mast
            // right away.
            TownMast.enqueueCheck(sl, pos);
        }
    }

    /** Block events (the bell, id 1) go to the block entity, on each side that runs them. */
    @Override
    protected boolean triggerEvent(BlockState state, Level level, BlockPos pos, int id, int param) {
        // The parent's result is discarded. The block entity alone decides whether the event is
        // handled, and a missing block entity answers false.
        super.triggerEvent(state, level, pos, id, param);
        BlockEntity be = level.getBlockEntity(pos);
        return be != null && be.triggerEvent(id, param);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Same as the parts: their offsets are fixed world offsets from the anchor.
        return state;
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is ignored for the same reason as rotation, so facing and variant pass through
        // structure transforms unchanged.
        return state;
    }

    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType type) {
        // Returning false for every computation type keeps mobs from planning paths through the
        // mast.
        return false;
    }

    /** Le clic est consommé ; TownMast.onRightClick fait le reste. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // SUCCESS on the client, CONSUME on the server, so no further use handling runs after this
        // block.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
        // Like the parts: pick-block gives no (look-less) mast item.
        return ItemStack.EMPTY;
    }
}

/*
 * Defines the non-anchor pieces of a mast; each piece's block state alone records which MastPart
 * it is, its variant and its facing. Ring parts render invisible while pole parts use their model,
 * and each part's shape comes from MastShapes. On a neighbor change on the server, a part computes
 * its anchor from its own offset and queues a TownMast check there, instead of breaking anything
 * itself. Rotation and mirroring leave the state unchanged, clicks are consumed with no effect,
 * and pick-block yields nothing.
 */
package com.solvinix.town.mast;

import com.mojang.serialization.MapCodec;
import com.solvinix.town.TownMast;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Les blocs d'assemblage du mât (anneau et pylône). Pas de BlockEntity : l'état
 * garde la partie, la variante et l'orientation ; l'ancre se retrouve à partir
 * de la partie.
 */
public final class BourgMastPartBlock extends Block {
    /**
     * Codec built from the Properties constructor and returned by codec().
     */
    public static final MapCodec<BourgMastPartBlock> CODEC = simpleCodec(BourgMastPartBlock::new);

    public static final EnumProperty<MastPart> PART = EnumProperty.create("part", MastPart.class);
    /**
     * VARIANT and FACING reuse the anchor block's property objects, so the anchor and its parts
     * share the same properties.
     */
    public static final EnumProperty<MastVariant> VARIANT = BourgMastBlock.VARIANT;
    public static final DirectionProperty FACING = BourgMastBlock.FACING;

    public BourgMastPartBlock(BlockBehaviour.Properties props) {
        super(props);
        // The default state is POLE1, C1, EAST; real parts get their values through stateFor.
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(PART, MastPart.POLE1)
                .setValue(VARIANT, MastVariant.C1)
                .setValue(FACING, Direction.EAST));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(PART, VARIANT, FACING);
    }

    public BlockState stateFor(MastPart part, Direction facing, MastVariant variant) {
        return this.defaultBlockState()
                .setValue(PART, part)
                .setValue(FACING, facing)
                .setValue(VARIANT, variant);
    }

    /** Les parties de l'anneau ne s'affichent pas. */
    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return state.getValue(PART).ring() ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return MastShapes.part(state.getValue(PART));
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Rotation is ignored, so FACING keeps its stored value.
        return state;
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state;
    }

    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType type) {
        // Mob pathfinding never treats any part as passable.
        return false;
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos,
                                   Block block, BlockPos from, boolean moving) {
        super.neighborChanged(state, level, pos, block, from, moving);
        // Runs only on the server. anchorFrom subtracts the part's offset; for example, POLE3 at
        // y=70 gives the anchor at y=67.
        if (level instanceof ServerLevel sl) {
            // On ne casse rien ici : on demande au service de vérifier le mât,
            // à partir de la position de l'ancre.
            TownMast.enqueueCheck(sl, state.getValue(PART).anchorFrom(pos));
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // Le clic est consommé, sans autre effet.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
        // Pick-block on a part gives no item.
        return ItemStack.EMPTY;
    }
}

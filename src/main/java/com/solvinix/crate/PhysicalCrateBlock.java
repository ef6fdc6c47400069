/*
 * Defines the placed crate block. Its state carries only the horizontal facing, while everything
 * that depends on the crate kind is read back from the block entity at the same position each time
 * it is needed. Placement sets the facing from the player, then setPlacedBy copies the kind from
 * the item into the new entity. Shapes and pick-block read that kind later. Clicks and break
 * attempts are handed to PhysicalCrates, and block events are handed to the block entity.
 */
package com.solvinix.crate;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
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
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The physical crate block. The crate kind lives in its block entity, the facing in the state;
 * the shapes come from PhysicalCrateShapes for that kind and facing, and the model is drawn by the
 * block entity renderer. Right-click opens (sneaking: previews) through PhysicalCrates.
 */
public final class PhysicalCrateBlock extends Block implements EntityBlock {
    /**
     * simpleCodec builds the codec from block properties alone, which matches the single-argument
     * constructor.
     */
    public static final MapCodec<PhysicalCrateBlock> CODEC = simpleCodec(PhysicalCrateBlock::new);

    /** The side the crate's front faces. */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    public PhysicalCrateBlock(BlockBehaviour.Properties props) {
        super(props);
        // createBlockStateDefinition has already added FACING during super(props), so the default
        // state can set it here.
        this.registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    /** Faces back toward the placer, as /rank admin caisse poser does. */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Example: a player looking north gets a crate facing south, its front toward them.
        return this.defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new PhysicalCrateBlockEntity(pos, state);
    }

    /** The whole model is drawn by PhysicalCrateRenderer. */
    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // With ENTITYBLOCK_ANIMATED the block's baked model is skipped, so nothing appears unless
        // the renderer draws it.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    /** Kind of the crate at pos; null (full-block fallback shapes) before its entity exists. */
    private static String kindAt(BlockGetter level, BlockPos pos) {
        // The pattern match also turns a missing entity, or an entity of another type at pos, into
        // null.
        return level.getBlockEntity(pos) instanceof PhysicalCrateBlockEntity be ? be.kindId() : null;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // Both shapes are recomputed from the entity on every query, so a change of kind changes
        // outline and collision without a new block state.
        return PhysicalCrateShapes.outline(kindAt(level, pos), state.getValue(FACING));
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return PhysicalCrateShapes.collision(kindAt(level, pos), state.getValue(FACING));
    }

    /** A crate placed from its item takes the item's kind; the placer is warned of overlaps. */
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // On the client, or when no crate entity is found, the method stops after super and the
        // kind is not set here.
        if (level.isClientSide || !(level.getBlockEntity(pos) instanceof PhysicalCrateBlockEntity be)) return;
        be.setKind(PhysicalCrateItem.kindOf(stack));
        if (placer instanceof ServerPlayer sp) PhysicalCrates.checkSpacing(sp, be);
    }

    /** Right-click: open, or preview when sneaking (PhysicalCrates.use, server side). */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (player instanceof ServerPlayer sp) PhysicalCrates.use(sp, pos);
        // sidedSuccess gives SUCCESS on the client, so the hand swings, and CONSUME on the server;
        // the click counts as handled even when the player is not a ServerPlayer.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /** The break lock: only staff in creative, crouching, remove a crate by hand. */
    @Override
    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos, Player player,
                                       boolean willHarvest, FluidState fluid) {
        if (!PhysicalCrates.canBreakNow(player)) {
            if (player instanceof ServerPlayer sp) PhysicalCrates.refuseBreak(sp);
            // Returning false means the block is not removed; only a server player receives the
            // refusal message.
            return false;
        }
        return super.onDestroyedByPlayer(state, level, pos, player, willHarvest, fluid);
    }

    /** Block events (1 = opening, 2 = reveal) go to the block entity, on each side. */
    @Override
    protected boolean triggerEvent(BlockState state, Level level, BlockPos pos, int id, int param) {
        super.triggerEvent(state, level, pos, id, param);
        BlockEntity be = level.getBlockEntity(pos);
        // The entity's answer is returned. On the server a true result makes the level forward the
        // event to nearby clients, so only ids the entity accepts reach them.
        return be != null && be.triggerEvent(id, param);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Example: CLOCKWISE_90 turns a crate facing north to face east.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is done as the rotation the mirror implies for the current facing, e.g.
        // LEFT_RIGHT turns north to south and leaves east unchanged.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType type) {
        // false for every computation type, so mobs route around the crate.
        return false;
    }

    /** Pick-block gives a crate item of the same kind. */
    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
        String kind = kindAt(level, pos);
        // Before the entity exists, kind is null and is passed unchanged to
        // PhysicalCrateItem.create.
        return PhysicalCrateItem.create(kind, 1);
    }
}

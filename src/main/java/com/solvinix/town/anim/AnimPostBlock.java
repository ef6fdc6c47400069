/*
 * Forwards placement, removal and right-clicks with the post item from an invisible, walk-through
 * block to AnimPostHooks. Hooks run only on the server and receive immutable positions. Hook
 * failures on placement and removal are logged, so the block's own lifecycle still finishes.
 * Whether the block can be targeted depends on the player looking: creative, or holding an
 * AnimPostItem in either hand.
 */
package com.solvinix.town.anim;

import com.mojang.serialization.MapCodec;
import com.solvinix.Ranks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Poste d'animation posé en monde (ranks:poste_animation). Invisible : le client dessine sa borne
 * (AnimMarkerFx) ; on ne peut le viser que poste en main ou en créatif. La pose, le retrait et
 * l'ouverture des réglages passent par {@link AnimPostHooks}.
 */
public final class AnimPostBlock extends Block {
    public static final MapCodec<AnimPostBlock> CODEC = simpleCodec(AnimPostBlock::new);

    /** Contour visé : un pieu au centre du bloc. */
    private static final VoxelShape SHAPE = Block.box(4.0, 0.0, 4.0, 12.0, 16.0, 12.0);

    public AnimPostBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    /** Visé seulement poste en main ou en créatif ; sinon on vise à travers. */
    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // A context with no entity, or with an entity that is not a player, falls through to the
        // empty shape.
        if (ctx instanceof EntityCollisionContext ec && ec.getEntity() instanceof Player p
                && (p.isCreative() || holdsPost(p))) {
            return SHAPE;
        }
        return Shapes.empty();
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // Always empty, whatever the viewer holds, so players and mobs walk through the post.
        return Shapes.empty();
    }

    private static boolean holdsPost(Player p) {
        return p.getMainHandItem().getItem() instanceof AnimPostItem
                || p.getOffhandItem().getItem() instanceof AnimPostItem;
    }

    /** Poste posé : le preset de l'outil va aux hooks (qui peuvent encore refuser et retirer le bloc). */
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Client-side placement and placers that are not players stop here, so the hook only ever
        // sees a ServerPlayer on a ServerLevel.
        if (!(level instanceof ServerLevel sl) || !(placer instanceof ServerPlayer sp)) return;
        try {
            // The stack's preset goes with the position; a hook exception is caught so placement
            // still completes.
            AnimPostHooks.get().placed(sp, sl, pos.immutable(), AnimPostItem.presetOf(stack));
        } catch (RuntimeException e) {
            Ranks.LOGGER.warn("[anim] post placement hook failed", e);
        }
    }

    /** Poste retiré (cassé, remplacé ou retiré par le serveur). */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moved) {
        // A state change of the same block is not a removal.
        if (!state.is(next.getBlock()) && level instanceof ServerLevel sl) {
            try {
                // immutable() hands the hook a position that cannot change if the caller's
                // BlockPos is mutable.
                AnimPostHooks.get().removed(sl, pos.immutable());
            } catch (RuntimeException e) {
                Ranks.LOGGER.warn("[anim] post removal hook failed", e);
            }
        }
        // Runs even when the hook threw, because the exception is caught above.
        super.onRemove(state, level, pos, next, moved);
    }

    /** Clic droit poste en main : ouvre les réglages. Sans poste en main, rien. */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // Any other item, or an empty hand, goes on to the normal block interaction.
        if (!(stack.getItem() instanceof AnimPostItem)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // Settings open only on the server; the client just reports the click as handled.
        if (level instanceof ServerLevel sl && player instanceof ServerPlayer sp) {
            AnimPostHooks.get().open(sp, sl, pos.immutable());
        }
        // Consumed on both sides, so the post in hand is not placed next to this one.
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }
}

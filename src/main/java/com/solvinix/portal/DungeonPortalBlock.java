/*
 * Tells the map layer when a dungeon portal block appears or disappears; the block adds no other
 * behaviour. onPlace reports only after the parent hook has run, while onRemove reports before
 * handing on to the parent, and each reports only when the block itself changes, not just its
 * state.
 */
package com.solvinix.portal;

import com.mojang.serialization.MapCodec;
import com.solvinix.map.PortalSites;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Dungeon portal block (ranks:dungeon_portal). Its properties come from PortalBlocks; the block
 * itself only tells the map layer (PortalSites) when it appears or disappears, so contiguous
 * portal blocks show as one dungeon site on the map.
 */
public final class DungeonPortalBlock extends Block {
	public static final MapCodec<DungeonPortalBlock> CODEC = simpleCodec(DungeonPortalBlock::new);

	public DungeonPortalBlock(BlockBehaviour.Properties props) {
		super(props);
	}

	@Override
	protected MapCodec<? extends Block> codec() {
		return CODEC;
	}

	@Override
	protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moved) {
		super.onPlace(state, level, pos, old, moved);
		// A state change of the same block is not a new portal block.
		if (!old.is(state.getBlock())) PortalSites.placed(level, pos, state);
	}

	/**
	 * The moved flag is never read, so a piston push counts as a removal here and as a placement
	 * at the new position.
	 */
	@Override
	protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moved) {
		// Only a real replacement leaves the site, not a state change of the same block.
		if (!state.is(next.getBlock())) PortalSites.removed(level, pos);
		super.onRemove(state, level, pos, next, moved);
	}
}

package com.solvinix.town;

import com.solvinix.town.sim.StationRules;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.AnvilBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Picks the yaw that faces a station block's open side toward a target position. */
final class StationFacing {
    private StationFacing() {}

    /**
     * Yaw byte for the station cell at (bx, bz) facing the target at (px, pz);
     * {@code 0} for non-stations.
     */
    static int yaw(BlockState st, int kind, int bx, int bz, int px, int pz) {
        if (!StationRules.station(kind)) return 0;
        int tx = px - bx, tz = pz - bz; // horizontal offset from the block to the target
        Direction window;
        if (st.getBlock() instanceof AnvilBlock
            && st.hasProperty(net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING)) {
            // Anvil: the open side lies on facing.getClockWise()'s axis;
            // take the side of that axis the target is on.
            Direction open = st.getValue(
                net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING)
                    .getClockWise();
            // The sign of the dot product picks the half the target lies in. At 0, when the target
            // is on the facing axis, open is kept.
            window = open.getStepX() * tx + open.getStepZ() * tz >= 0 ? open : open.getOpposite();
        } else if (st.hasProperty(net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING)) {
            window = st.getValue(
                net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING);
        } else {
            // The X axis wins ties when |tx| >= |tz| and tx is nonzero. A target at the block
            // itself gives SOUTH.
            window = Math.abs(tx) >= Math.abs(tz) && tx != 0
                ? (tx > 0 ? Direction.EAST : Direction.WEST)
                : (tz >= 0 ? Direction.SOUTH : Direction.NORTH);
        }
        // The window step is negated, so the yaw comes from the direction pointing from the open
        // side back into the block.
        return StationRules.yawByte(-window.getStepX(), -window.getStepZ());
    }
}

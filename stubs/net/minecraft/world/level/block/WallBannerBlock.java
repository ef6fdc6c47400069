// Stand-in for Minecraft's WallBannerBlock (not the real class): a banner hanging on a wall.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class WallBannerBlock extends AbstractBannerBlock {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    public WallBannerBlock(net.minecraft.world.item.DyeColor color, Properties properties) {
        super(color, properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // This stub overrides no facing-based shape or wall-support check, both of which
        // Minecraft's wall banner has.
        builder.add(FACING);
    }
}

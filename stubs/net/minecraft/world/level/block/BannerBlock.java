// Stand-in for Minecraft's BannerBlock (not the real class): a standing banner (16 rotations).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class BannerBlock extends AbstractBannerBlock {
    public static final IntegerProperty ROTATION = BlockStateProperties.ROTATION_16;
    private static final java.util.Map<net.minecraft.world.item.DyeColor, Block> BY_COLOR = new java.util.EnumMap<>(net.minecraft.world.item.DyeColor.class);

    public BannerBlock(net.minecraft.world.item.DyeColor color, Properties properties) {
        super(color, properties);
        BY_COLOR.put(color, this);
    }

    /** The standing banner of that colour. */
    public static Block byColor(net.minecraft.world.item.DyeColor color) { return BY_COLOR.getOrDefault(color, Blocks.WHITE_BANNER); }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(ROTATION);
    }
}

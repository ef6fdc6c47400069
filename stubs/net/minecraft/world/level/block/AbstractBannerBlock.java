// Stand-in for Minecraft's AbstractBannerBlock (not the real class): a banner, standing or on a wall, of one base colour.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public abstract class AbstractBannerBlock extends Block implements EntityBlock {
    private final net.minecraft.world.item.DyeColor color;

    protected AbstractBannerBlock(net.minecraft.world.item.DyeColor color, Properties properties) {
        super(properties);
        this.color = color;
    }

    public net.minecraft.world.item.DyeColor getColor() { return color; }

    @Override
    public net.minecraft.world.level.block.entity.BlockEntity newBlockEntity(net.minecraft.core.BlockPos pos, BlockState state) {
        return new net.minecraft.world.level.block.entity.BannerBlockEntity(pos, state);
    }
}

// Stand-in for Minecraft's LiquidBlock (not the real class): a block that is a source of a fluid.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class LiquidBlock extends Block {
    protected final FlowingFluid fluid;

    public LiquidBlock(FlowingFluid fluid, Properties properties) {
        super(properties.noCollission().replaceable());
        this.fluid = fluid;
    }

    /**
     * Always the source state in this stub, whatever the block state; Minecraft's LiquidBlock
     * picks it from the level property.
     */
    @Override
    protected FluidState getFluidState(BlockState state) { return fluid.getSource(false); }

    @Override
    protected VoxelShape getShape(BlockState state, net.minecraft.world.level.BlockGetter level,
                                  net.minecraft.core.BlockPos pos, net.minecraft.world.phys.shapes.CollisionContext ctx) {
        return Shapes.empty();
    }
}

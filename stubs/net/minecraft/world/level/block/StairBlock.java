// Stand-in for Minecraft's StairBlock (not the real class): stairs, shaped as a straight flight: a half
// block across (the bottom one, or the top one upside down) and the other half at the back, on the facing side.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class StairBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final EnumProperty<Half> HALF = BlockStateProperties.HALF;
    public static final EnumProperty<StairsShape> SHAPE = BlockStateProperties.STAIRS_SHAPE;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    public StairBlock(BlockState base, Properties properties) {
        // The base state is ignored; Minecraft's StairBlock keeps it and defers behaviour to that
        // block.
        super(properties);
        registerDefaultState(defaultBlockState().setValue(HALF, Half.BOTTOM).setValue(WATERLOGGED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, HALF, SHAPE, WATERLOGGED);
    }

    @Override
    protected net.minecraft.world.phys.shapes.VoxelShape getShape(BlockState state, net.minecraft.world.level.BlockGetter level,
            net.minecraft.core.BlockPos pos, net.minecraft.world.phys.shapes.CollisionContext ctx) {
        boolean top = state.getValue(HALF) == Half.TOP;
        net.minecraft.core.Direction f = state.getValue(FACING);
        // SHAPE is ignored, so corners stay straight; for example, bottom stairs facing EAST are a
        // bottom slab plus x 8 to 16, y 8 to 16.
        return net.minecraft.world.phys.shapes.Shapes.or(box(0, top ? 8 : 0, 0, 16, top ? 16 : 8, 16),
                box(f == net.minecraft.core.Direction.EAST ? 8 : 0, top ? 0 : 8, f == net.minecraft.core.Direction.SOUTH ? 8 : 0,
                        f == net.minecraft.core.Direction.WEST ? 8 : 16, top ? 8 : 16, f == net.minecraft.core.Direction.NORTH ? 8 : 16));
    }
}

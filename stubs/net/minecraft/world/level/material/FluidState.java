// Stand-in for Minecraft's FluidState (not the real class): a fluid and its amount at one position.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {
    private final Fluid fluid;
    private final int amount;
    private final boolean source;

    FluidState(Fluid fluid, int amount, boolean source) {
        this.fluid = fluid;
        this.amount = amount;
        this.source = source;
    }

    public Fluid getType() { return fluid; }

    public boolean isEmpty() { return fluid == Fluids.EMPTY; }

    public boolean isSource() { return source; }

    public int getAmount() { return amount; }

    public float getOwnHeight() { return amount / 9.0F; }

    public float getHeight(BlockGetter level, BlockPos pos) {
        return level.getFluidState(pos.above()).getType() == fluid ? 1.0F : getOwnHeight();
    }

    public boolean is(Fluid f) { return fluid == f; }

    public boolean is(TagKey<Fluid> tag) { return !isEmpty() && tag.contains(fluid.id()); }

    /** The block that is this fluid alone (air for no fluid). */
    public BlockState createLegacyBlock() {
        // Always the default block state, where Minecraft sets the level property from the fluid's
        // amount and falling flag, so flowing water gives a different block there.
        if (fluid == Fluids.WATER) return Blocks.WATER.defaultBlockState();
        if (fluid == Fluids.LAVA) return Blocks.LAVA.defaultBlockState();
        return Blocks.AIR.defaultBlockState();
    }
}

// Stand-in for Minecraft's FlowingFluid (not the real class): a fluid with source and flowing states.
package net.minecraft.world.level.material;

public class FlowingFluid extends Fluid {
    private final FluidState source;

    FlowingFluid(String id) {
        super(id);
        this.source = new FluidState(this, 8, true);
    }

    /**
     * Ignores falling, which Minecraft stores in the fluid state.
     */
    public FluidState getSource(boolean falling) { return source; }

    public FluidState getFlowing(int amount, boolean falling) { return new FluidState(this, amount, false); }
}

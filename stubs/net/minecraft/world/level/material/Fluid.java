// Stand-in for Minecraft's Fluid (not the real class): a kind of fluid, named by its vanilla id.
package net.minecraft.world.level.material;

import net.minecraft.resources.ResourceLocation;

public abstract class Fluid {
    private final ResourceLocation id;
    private final FluidState defaultState;

    protected Fluid(String id) {
        this.id = ResourceLocation.withDefaultNamespace(id);
        this.defaultState = new FluidState(this, 0, false);
    }

    public ResourceLocation id() { return id; }

    public FluidState defaultFluidState() { return defaultState; }

    public boolean isSame(Fluid other) { return other == this; }

    @Override
    public String toString() { return id.toString(); }
}

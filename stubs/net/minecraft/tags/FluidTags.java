// Stand-in for Minecraft's FluidTags (not the real class): the water and lava fluid tags.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.material.Fluid;

public final class FluidTags {
    private FluidTags() {}

    public static final TagKey<Fluid> WATER = TagKey.vanilla(Registries.FLUID, "water", p -> p.equals("water") || p.equals("flowing_water"));
    public static final TagKey<Fluid> LAVA = TagKey.vanilla(Registries.FLUID, "lava", p -> p.equals("lava") || p.equals("flowing_lava"));
}

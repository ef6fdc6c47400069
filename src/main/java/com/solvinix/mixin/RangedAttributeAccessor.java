package com.solvinix.mixin;

import net.minecraft.world.entity.ai.attributes.RangedAttribute;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads and replaces the max value of a {@link RangedAttribute}. */
@Mixin(RangedAttribute.class)
public interface RangedAttributeAccessor {
    @Mutable
    @Accessor("maxValue")
    void ranks$setMaxValue(double value);

    @Accessor("maxValue")
    double ranks$getMaxValue();
}

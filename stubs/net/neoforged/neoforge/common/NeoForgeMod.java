// Stand-in for NeoForge's NeoForgeMod (not the real class): the attributes NeoForge adds to every
// player; CREATIVE_FLIGHT above 0 lets a player fly.
package net.neoforged.neoforge.common;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;

public final class NeoForgeMod {
    private NeoForgeMod() {}

    public static final Holder<Attribute> CREATIVE_FLIGHT =
            Holder.direct(new RangedAttribute("neoforge.creative_flight", 0.0D, 0.0D, 1.0D));
}

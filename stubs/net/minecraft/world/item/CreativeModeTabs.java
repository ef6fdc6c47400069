// Stand-in for Minecraft's CreativeModeTabs (not the real class): keys of vanilla tabs.
package net.minecraft.world.item;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class CreativeModeTabs {
    private CreativeModeTabs() {}

    /**
     * Only OP_BLOCKS here; Minecraft defines keys for every vanilla tab.
     */
    public static final ResourceKey<CreativeModeTab> OP_BLOCKS =
            ResourceKey.create(Registries.CREATIVE_MODE_TAB, ResourceLocation.withDefaultNamespace("op_blocks"));
}

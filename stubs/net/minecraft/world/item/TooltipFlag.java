// Stand-in for Minecraft's TooltipFlag (not the real class): normal or advanced tooltips.
package net.minecraft.world.item;

/**
 * No isCreative method, which Minecraft's TooltipFlag also has.
 */
public interface TooltipFlag {
    TooltipFlag NORMAL = () -> false;
    TooltipFlag ADVANCED = () -> true;

    boolean isAdvanced();
}

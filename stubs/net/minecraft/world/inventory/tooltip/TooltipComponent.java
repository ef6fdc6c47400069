// Stand-in for Minecraft's TooltipComponent (not the real class): extra tooltip content of an item.
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {}

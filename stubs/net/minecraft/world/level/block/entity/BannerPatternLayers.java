// Stand-in for Minecraft's BannerPatternLayers (not the real class): the coloured pattern layers
// on a banner, bottom first.
package net.minecraft.world.level.block.entity;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.item.DyeColor;

/**
 * Lacks Minecraft's builder and removeLast.
 */
public record BannerPatternLayers(List<Layer> layers) {
    public static final BannerPatternLayers EMPTY = new BannerPatternLayers(List.of());

    public BannerPatternLayers(List<Layer> layers) {
        this.layers = List.copyOf(layers);
    }

    public record Layer(Holder<BannerPattern> pattern, DyeColor color) {}
}

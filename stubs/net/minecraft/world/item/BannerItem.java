// Stand-in for Minecraft's BannerItem (not the real class): a banner's item and its base colour.
package net.minecraft.world.item;

import net.minecraft.world.level.block.AbstractBannerBlock;
import net.minecraft.world.level.block.Block;

/**
 * Extends BlockItem without the wall block that Minecraft's BannerItem takes.
 */
public class BannerItem extends BlockItem {
    public BannerItem(Block block, Properties properties) {
        super(block, properties);
    }

    public DyeColor getColor() { return ((AbstractBannerBlock) getBlock()).getColor(); }
}

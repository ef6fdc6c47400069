// Stand-in for Minecraft's BannerBlockEntity (not the real class): a banner's base colour, pattern
// layers and custom name.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.AbstractBannerBlock;
import net.minecraft.world.level.block.state.BlockState;

public class BannerBlockEntity extends BlockEntity {
    private DyeColor baseColor;
    private BannerPatternLayers patterns = BannerPatternLayers.EMPTY;
    private Component name;

    public BannerBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.BANNER, pos, state);
        // A non-banner block gives WHITE here, whereas Minecraft's constructor casts to
        // AbstractBannerBlock and throws.
        this.baseColor = state.getBlock() instanceof AbstractBannerBlock b ? b.getColor() : DyeColor.WHITE;
    }

    /** Takes the colour, patterns and name of a banner stack. */
    public void fromItem(ItemStack stack, DyeColor color) {
        baseColor = color;
        patterns = stack.getOrDefault(DataComponents.BANNER_PATTERNS, BannerPatternLayers.EMPTY);
        name = stack.get(DataComponents.CUSTOM_NAME);
        setChanged();
    }

    public DyeColor getBaseColor() { return baseColor; }

    public BannerPatternLayers getPatterns() { return patterns; }

    public Component getCustomName() { return name; }

    public Component getName() { return name != null ? name : Component.translatable("block.minecraft.banner"); }
}

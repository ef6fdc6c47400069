// Stand-in for Minecraft's TallFlowerBlock (not the real class): a two-block-high flower.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

/**
 * No HALF property, unlike Minecraft's two-part tall flower.
 */
public class TallFlowerBlock extends BushBlock {
    public TallFlowerBlock(Properties properties) {
        super(properties);
    }
}

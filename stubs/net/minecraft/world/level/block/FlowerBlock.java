// Stand-in for Minecraft's FlowerBlock (not the real class): a flower.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

/**
 * Takes no stew effect, unlike Minecraft's FlowerBlock.
 */
public class FlowerBlock extends BushBlock {
    public FlowerBlock(Properties properties) {
        super(properties);
    }
}

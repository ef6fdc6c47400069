// Stand-in for Minecraft's ChestBlock (not the real class): a chest.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

/**
 * Unlike Minecraft's chest, it has no block entity or state properties.
 */
public class ChestBlock extends Block {
    public ChestBlock(Properties properties) {
        super(properties);
    }
}

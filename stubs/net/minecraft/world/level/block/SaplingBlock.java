// Stand-in for Minecraft's SaplingBlock (not the real class): a sapling.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class SaplingBlock extends BushBlock {
    /**
     * Takes no tree grower and has no stage property.
     */
    public SaplingBlock(Properties properties) {
        super(properties);
    }
}

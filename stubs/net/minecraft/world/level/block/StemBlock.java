// Stand-in for Minecraft's StemBlock (not the real class): a melon or pumpkin stem.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class StemBlock extends BushBlock {
    /**
     * No age property or fruit block, unlike Minecraft's stem.
     */
    public StemBlock(Properties properties) {
        super(properties);
    }
}

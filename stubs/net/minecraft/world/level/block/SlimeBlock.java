// Stand-in for Minecraft's SlimeBlock (not the real class): a slime block.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class SlimeBlock extends Block {
    /**
     * No bounce or fall-damage handling, unlike Minecraft's slime.
     */
    public SlimeBlock(Properties properties) {
        super(properties);
    }
}

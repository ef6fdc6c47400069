// Stand-in for Minecraft's AnvilBlock (not the real class): an anvil.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

/**
 * Stateless in this stub, while Minecraft's anvil has a facing property.
 */
public class AnvilBlock extends Block {
    public AnvilBlock(Properties properties) {
        super(properties);
    }
}

// Stand-in for Minecraft's FlowerPotBlock (not the real class): a flower pot, empty or holding a plant.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class FlowerPotBlock extends Block {
    private final Block potted;

    public FlowerPotBlock(Block potted, Properties properties) {
        super(properties);
        // Not added to a content-to-pot map as in Minecraft's FlowerPotBlock.
        this.potted = potted;
    }

    public Block getPotted() { return potted; }
}

// Stand-in for Minecraft's WeatheringCopper (not the real class): copper blocks that age in steps.
// The stand-in world has no copper blocks, so no block has a next stage.
package net.minecraft.world.level.block;

import java.util.Optional;

public interface WeatheringCopper {
    /**
     * Minecraft maps each copper stage to the next.
     */
    static Optional<Block> getNext(Block block) { return Optional.empty(); }
}

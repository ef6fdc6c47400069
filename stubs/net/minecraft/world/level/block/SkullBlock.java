// Stand-in for Minecraft's SkullBlock (not the real class): a mob or player head.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

/**
 * No rotation property, unlike Minecraft's SkullBlock.
 */
public class SkullBlock extends Block {
    /** A kind of head. */
    public interface Type {}

    public enum Types implements Type {
        SKELETON, WITHER_SKELETON, PLAYER, ZOMBIE, CREEPER, PIGLIN, DRAGON
    }

    private final Type type;

    public SkullBlock(Type type, Properties properties) {
        super(properties);
        this.type = type;
    }

    public Type getType() { return type; }
}

// Stand-in for Minecraft's Mirror (not the real class): flips across an axis.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

/**
 * Lacks Minecraft's mirroring of sixteen-step rotation values.
 */
public enum Mirror {
    NONE, LEFT_RIGHT, FRONT_BACK;

    /** The turn that mirroring a thing facing {@code d} amounts to. */
    public Rotation getRotation(Direction d) {
        Direction.Axis axis = d.getAxis();
        if (this == LEFT_RIGHT && axis == Direction.Axis.Z || this == FRONT_BACK && axis == Direction.Axis.X)
            return Rotation.CLOCKWISE_180;
        return Rotation.NONE;
    }

    public Direction mirror(Direction d) {
        if (this == LEFT_RIGHT && d.getAxis() == Direction.Axis.Z || this == FRONT_BACK && d.getAxis() == Direction.Axis.X)
            return d.getOpposite();
        return d;
    }
}

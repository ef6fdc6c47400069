// Stand-in for Minecraft's DismountHelper (not the real class): finds where a rider can stand.
package net.minecraft.world.entity.vehicle;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class DismountHelper {
    private DismountHelper() {}

    /** The feet position on the floor at {@code pos} where an entity of that type fits, or null. */
    public static Vec3 findSafeDismountLocation(EntityType<?> type, Level level, BlockPos pos, boolean ignoreBarrier) {
        // The boolean is ignored here; when true, Minecraft also rejects spots in or above blocks
        // dangerous to that type.
        VoxelShape floor = level.getBlockState(pos).getCollisionShape(level, pos);
        double top = floor.isEmpty() ? 0.0 : floor.max(net.minecraft.core.Direction.Axis.Y);
        if (floor.isEmpty()) {
            BlockPos below = pos.below();
            VoxelShape under = level.getBlockState(below).getCollisionShape(level, below);
            if (under.isEmpty()) return null;
            top = under.max(net.minecraft.core.Direction.Axis.Y) - 1.0;
        }
        if (top >= 1.0 || top < -0.5) return null;
        Vec3 feet = new Vec3(pos.getX() + 0.5, pos.getY() + top, pos.getZ() + 0.5);
        AABB box = type.getDimensions().makeBoundingBox(feet).deflate(1.0E-6);
        return level.noCollision(null, box) ? feet : null;
    }
}

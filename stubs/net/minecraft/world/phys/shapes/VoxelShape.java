// Stand-in for Minecraft's VoxelShape (not the real class): a shape kept as a list of boxes in
// block-local coordinates (0..1 for a full block), pure math.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = Collections.unmodifiableList(new ArrayList<>(boxes));
    }

    public boolean isEmpty() { return boxes.isEmpty(); }

    /**
     * This gives back the stored, unmerged boxes in an unmodifiable list, while Minecraft builds a
     * new mutable list of merged boxes on each call.
     */
    public List<AABB> toAabbs() { return boxes; }

    public AABB bounds() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB b = boxes.get(0);
        for (AABB a : boxes) b = b.minmax(a);
        return b;
    }

    public double min(Direction.Axis axis) {
        if (boxes.isEmpty()) return Double.POSITIVE_INFINITY;
        AABB b = bounds();
        return switch (axis) { case X -> b.minX; case Y -> b.minY; default -> b.minZ; };
    }

    public double max(Direction.Axis axis) {
        if (boxes.isEmpty()) return Double.NEGATIVE_INFINITY;
        AABB b = bounds();
        return switch (axis) { case X -> b.maxX; case Y -> b.maxY; default -> b.maxZ; };
    }

    public VoxelShape move(double x, double y, double z) {
        List<AABB> out = new ArrayList<>();
        for (AABB a : boxes) out.add(a.move(x, y, z));
        return new VoxelShape(out);
    }

    /** Drops boxes that another box of the shape already holds whole. */
    public VoxelShape optimize() {
        List<AABB> out = new ArrayList<>();
        for (AABB a : boxes) {
            boolean inside = false;
            for (AABB b : boxes) {
                if (a != b && !a.equals(b) && b.minX <= a.minX && b.minY <= a.minY && b.minZ <= a.minZ
                        && b.maxX >= a.maxX && b.maxY >= a.maxY && b.maxZ >= a.maxZ) {
                    inside = true;
                    break;
                }
            }
            if (!inside && !out.contains(a)) out.add(a);
        }
        return new VoxelShape(out);
    }

    /** The nearest hit of the segment on this shape placed at {@code pos}, or null. */
    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        BlockHitResult best = null;
        double bestD = Double.MAX_VALUE;
        for (AABB a : boxes) {
            AABB w = a.move(pos);
            Optional<Vec3> hit = w.clip(from, to);
            if (hit.isEmpty()) continue;
            Vec3 h = hit.get();
            double d = h.distanceToSqr(from);
            if (d < bestD) {
                bestD = d;
                best = new BlockHitResult(h, face(w, h), pos, w.contains(from));
            }
        }
        return best;
    }

    static Direction face(AABB w, Vec3 h) {
        double e = 1.0E-7;
        if (Math.abs(h.x - w.minX) < e) return Direction.WEST;
        if (Math.abs(h.x - w.maxX) < e) return Direction.EAST;
        if (Math.abs(h.y - w.minY) < e) return Direction.DOWN;
        if (Math.abs(h.y - w.maxY) < e) return Direction.UP;
        if (Math.abs(h.z - w.minZ) < e) return Direction.NORTH;
        return Direction.SOUTH;
    }
}

// Stand-in for Minecraft's Shapes (not the real class): builds VoxelShapes from boxes.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    private Shapes() {}

    public static VoxelShape empty() { return EMPTY; }

    public static VoxelShape block() { return BLOCK; }

    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        // An inverted or zero-size box gives the empty shape here, while Minecraft's Shapes.box
        // throws IllegalArgumentException when a min exceeds its max.
        if (x1 >= x2 || y1 >= y2 || z1 >= z2) return EMPTY;
        return new VoxelShape(List.of(new AABB(x1, y1, z1, x2, y2, z2)));
    }

    public static VoxelShape create(AABB a) { return box(a.minX, a.minY, a.minZ, a.maxX, a.maxY, a.maxZ); }

    public static VoxelShape or(VoxelShape a, VoxelShape b) {
        return joinUnoptimized(a, b, BooleanOp.OR).optimize();
    }

    public static VoxelShape or(VoxelShape a, VoxelShape... more) {
        VoxelShape s = a;
        for (VoxelShape b : more) s = or(s, b);
        return s;
    }

    /** Only the union is kept as boxes; other operations keep the first shape's boxes. */
    public static VoxelShape joinUnoptimized(VoxelShape a, VoxelShape b, BooleanOp op) {
        if (op != BooleanOp.OR) return a;
        List<AABB> all = new ArrayList<>(a.toAabbs());
        all.addAll(b.toAabbs());
        return new VoxelShape(all);
    }
}

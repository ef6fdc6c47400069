/*
 * Extends a collision shape list with the wide shapes of physical crates that a moving box could
 * reach. Crates for the level's side are filtered by a coarse box around each position, then by
 * the exact shape's bounds; the caller's list comes back untouched when none match, else a copy
 * with the added shapes.
 */
package com.solvinix.crate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Adds the wide collision shapes of physical crates to a collision list when
 * the swept box reaches them.
 */
public final class CrateCollisions {

    private CrateCollisions() {
    }

    public static List<VoxelShape> with(Level level, AABB box, Vec3 move, List<VoxelShape> list) {
        if (level == null || box == null) {
            return list;
        }
        Collection<PhysicalCrateBlockEntity> crates = PhysicalCrates.crates(level.isClientSide);
        if (crates.isEmpty()) {
            return list;
        }
        // The box stretched along the movement covers everything passed this step; a null move
        // tests the box where it stands.
        AABB swept = move == null ? box : box.expandTowards(move);
        // Stays null until the first hit, so no copy is made when nothing collides and the input
        // list is never modified.
        List<VoxelShape> out = null;
        for (PhysicalCrateBlockEntity be : crates) {
            if (be.isRemoved() || be.getLevel() != level) {
                continue;
            }
            BlockPos pos = be.getBlockPos();
            // Cheap reject box around the crate; the exact shape below is
            // authoritative.
            if (swept.maxX < pos.getX() - 2 || swept.minX > pos.getX() + 3
                    || swept.maxZ < pos.getZ() - 2 || swept.minZ > pos.getZ() + 3
                    || swept.maxY < pos.getY() || swept.minY > pos.getY() + 3) {
                continue;
            }
            VoxelShape shape = PhysicalCrateShapes.wideCollision(be.kindId(), be.facing());
            if (shape.isEmpty()) {
                continue;
            }
            AABB bounds = shape.bounds().move(pos);
            // The tiny inflation makes a box exactly touching a face count as reaching it.
            if (!bounds.intersects(swept.inflate(1.0E-7))) {
                continue;
            }
            if (out == null) {
                out = new ArrayList<>(list);
            }
            out.add(shape.move(pos.getX(), pos.getY(), pos.getZ()));
        }
        return out == null ? list : out;
    }
}

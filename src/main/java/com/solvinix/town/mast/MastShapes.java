/*
 * Builds the outline shape of each block of a multi-block mast by clipping one shared list of
 * model boxes to that block's cell. Each part's offset shifts the model origin before clipping.
 * Every part's shape is computed once in the static initializer and then looked up through part().
 */
package com.solvinix.town.mast;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Silhouettes des pieces du mat, decoupees bloc par bloc dans les boites du
 * modele complet.
 */
final class MastShapes {
    private MastShapes() {}

    /**
     * Each row is {x0,x1,y0,y1,z0,z1} in pixels. x and z are centred on the middle of the anchor
     * block, and y starts at its floor.
     */
    private static final float[][] BOXES = {
        {-24f,24f, 0f,4f, -14f,14f},{-20f,20f, 0f,4f, -20f,20f},{-14f,14f, 0f,4f, -24f,24f},
        {-18f,18f, 4f,8f, -10f,10f},{-15f,15f, 4f,8f, -15f,15f},{-10f,10f, 4f,8f, -18f,18f},
        {-13f,13f, 8f,18f, -8f,8f},{-11f,11f, 8f,18f, -11f,11f},{-8f,8f, 8f,18f, -13f,13f},
        {-8f,8f, 18f,21f, -14f,-10f},{-8f,8f, 18f,21f, 10f,14f},{-14f,-10f, 18f,21f, -8f,8f},
        {10f,14f, 18f,21f, -8f,8f},
        {8f,12f, 18f,21f, 8f,12f},{-12f,-8f, 18f,21f, 8f,12f},
        {8f,12f, 18f,21f, -12f,-8f},{-12f,-8f, 18f,21f, -12f,-8f},
        {-10f,10f, 18f,18.6f, -10f,10f},{-3f,3f, 18.6f,21f, -3f,3f},
        {-2f,2f, 18f,118f, -2f,2f},{-3f,3f, 84f,86f, -3f,3f},{-4f,4f, 86f,92f, -4f,4f},
        {-5f,5f, 92f,94f, -5f,5f},{-3f,3f, 118f,120f, -3f,3f},{-2f,2f, 120f,123f, -2f,2f},
        {-1f,1f, 123f,128f, -1f,1f}};

    /** Contour du bloc d'ancrage (piece centrale du bas). */
    static final VoxelShape ANCHOR = cut(0, 0, 0, 16f);
    private static final Map<MastPart, VoxelShape> PARTS = new EnumMap<>(MastPart.class);
    static {
        // Ring parts clip y at 21 pixels instead of 16, so their shape reaches above the top of
        // the block.
        for (MastPart p : MastPart.all()) PARTS.put(p, cut(p.dx, p.dy, p.dz, p.ring() ? 21f : 16f));
    }

    static VoxelShape part(MastPart p) {
        // A null part, or one with no stored shape, falls back to a full block.
        VoxelShape s = p != null ? PARTS.get(p) : null;
        return s != null ? s : Shapes.block();
    }

    private static VoxelShape cut(int cx, int cy, int cz, float top) {
        // Example: part (1,0,0) gives ox=8, so model x from 8 to 24 maps to local 0 to 16.
        float ox = cx * 16 - 8, oy = cy * 16, oz = cz * 16 - 8;
        VoxelShape out = Shapes.empty();
        for (float[] b : BOXES) {
            double x0 = Math.max(0, b[0] - ox), x1 = Math.min(16, b[1] - ox);
            double y0 = Math.max(0, b[2] - oy), y1 = Math.min(top, b[3] - oy);
            double z0 = Math.max(0, b[4] - oz), z1 = Math.min(16, b[5] - oz);
            // Les boites qui ne recouvrent presque rien de la piece sont ignorees.
            if (x1 - x0 < 0.01 || y1 - y0 < 0.01 || z1 - z0 < 0.01) continue;
            out = Shapes.or(out, Shapes.box(x0 / 16, y0 / 16, z0 / 16, x1 / 16, y1 / 16, z1 / 16));
        }
        // If no box touches the cell, a slab one eighth of a block high keeps the shape from being
        // empty.
        return out.isEmpty() ? Shapes.box(0, 0, 0, 1, 0.125, 1) : out.optimize();
    }
}

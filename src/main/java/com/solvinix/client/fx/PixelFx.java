package com.solvinix.client.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Shared pixel drawing and world sampling helpers for the effects.
 */
public final class PixelFx {

    private PixelFx() {}

    /** One texel, local units. */
    public static final double TX = 0.0625;

    /**
     * True while drawing on a stage outside the world: no world lookups, full
     * light, and the ground at y = 0.
     */
    static boolean stage = false;

    // --- deterministic noise ------------------------------------------------

    /** Stable per-spot value in [0,1): a splitmix-style hash over (id, salt). */
    static float rnd(long id, int salt) {
        // The int salt is widened to long before multiplying. The same (id, salt) always gives the
        // same value.
        long h = id * 0x9E3779B97F4A7C15L + salt * 0xC2B2AE3D27D4EB4FL;
        h ^= h >>> 31;
        h *= 0x94D049BB133111EBL;
        h ^= h >>> 29;
        // Keeps the low 24 bits, which a float holds exactly, so the result is never 1.
        return (h & 0xFFFFFFL) / (float) (1 << 24);
    }

    // --- world sampling -----------------------------------------------------

    /**
     * Brightness at a point as the world lights it, from 0.25 to 1; full
     * brightness on the stage or without a level.
     */
    static float light(Vec3 at) {
        Level level = Minecraft.getInstance().level;
        if (!stage && level != null) {
            int b = level.getMaxLocalRawBrightness(BlockPos.containing(at));
            // Raw brightness 0 to 15 maps linearly. For example, 0 gives 0.25, 7 gives about 0.6
            // and 15 gives 1.
            return 0.25f + 0.75f * b / 15f;
        }
        return 1f;
    }

    /** A colour at the given light; pass 1.0 to leave it bright. */
    static int lit(int rgb, float light) {
        // Near-full light returns the colour untouched and skips the darken call.
        return light >= 0.999f ? rgb : FxGeom.darken(rgb, 1f - light);
    }

    /** One texel: a small camera-facing square. */
    static void sq(FxContext ctx, Vec3 c, double hs, int rgb, float alpha) {
        FxGeom.billboard(ctx.translucent, ctx.matrix, ctx.camLeft, ctx.camUp, c, hs, 0, rgb, alpha);
    }

    /** Soft glow under a pixel, so particles bloom instead of blocking. */
    static void glow(FxContext ctx, Vec3 c, double hs, int rgb, float alpha) {
        // Alpha is boosted by 1.8 and capped at 1, since the glow texture is soft.
        FxGeom.billboardTex(ctx.star(), ctx.matrix, ctx.camLeft, ctx.camUp, c,
                hs * 1.6, 0, rgb, Math.min(1f, alpha * 1.8f), 0.5f, 0.75f);
    }

    /** Rotated flat quad with half-extents (hw across, hl along; axis is the forward). */
    static void flat(VertexConsumer vc, FxContext ctx, Vec3 c, double hw, double hl,
                     double yaw, int rgb, float alpha) {
        double cs = Math.cos(yaw), sn = Math.sin(yaw);
        // Forward is (-sin, 0, cos) times hl, and right is perpendicular to it in the horizontal
        // plane.
        Vec3 f = new Vec3(-sn * hl, 0, cs * hl);
        Vec3 r = new Vec3(cs * hw, 0, sn * hw);
        FxGeom.quad(vc, ctx.matrix, c.subtract(r).subtract(f), c.add(r).subtract(f),
                c.add(r).add(f), c.subtract(r).add(f), rgb, alpha);
    }

    /**
     * Draw a tiny hand-authored sprite. One character per pixel:
     * '.' empty, '0'-'9' index into a palette.
     */
    static void sprite(FxContext ctx, Vec3 c, String[] rows, int[] pal, double cell, float alpha) {
        int h = rows.length;
        // Every row is read at the width of the first row; an empty rows array throws here.
        int w = rows[0].length();
        Vec3 right = ctx.camLeft.scale(-1);
        for (int j = 0; j < h; j++) {
            String row = rows[j];
            for (int i = 0; i < w; i++) {
                char ch = row.charAt(i);
                if (ch == '.') continue;
                // Cells are centred on c. For w = 4, columns sit at -1.5, -0.5, 0.5 and 1.5 cells,
                // and row 0 is the top.
                Vec3 p = c.add(right.scale((i - w / 2.0 + 0.5) * cell))
                        .add(ctx.camUp.scale((h / 2.0 - j - 0.5) * cell));
                FxGeom.billboard(ctx.translucent, ctx.matrix, ctx.camLeft, ctx.camUp, p,
                        cell * 0.5, 0, pal[ch - '0'], alpha);
            }
        }
    }

    /**
     * Topmost collision surface at x/z no higher than fromY + 0.55, searching
     * down about three blocks; falls back to fromY - 1 when none is found.
     */
    static double groundAt(double x, double z, double fromY) {
        Level level = Minecraft.getInstance().level;
        // On the stage the ground is at 0 even without a level.
        if (stage) return 0;
        if (level == null) return fromY;
        int bx = (int) Math.floor(x);
        int bz = (int) Math.floor(z);
        for (int y = (int) Math.floor(fromY + 0.5); y >= (int) Math.floor(fromY) - 3; y--) {
            BlockPos pos = new BlockPos(bx, y, bz);
            BlockState state = level.getBlockState(pos);
            VoxelShape shape = state.getCollisionShape(level, pos);
            if (shape.isEmpty()) continue;
            double top = y + shape.max(Direction.Axis.Y);
            // Surfaces up to 0.55 above the feet are accepted, so slabs and steps count. Higher
            // shapes are skipped and the search continues downward.
            if (top <= fromY + 0.55) return top;
        }
        return fromY - 1.0;
    }

    /**
     * Surface under x/z between feetY - 1.35 and feetY + 0.55; NaN if there is
     * none. Unlike {@link #groundAt} this has no fallback surface a block down.
     */
    static double groundNear(double x, double z, double feetY) {
        if (stage) return 0; // the stage ground is at y = 0
        Level level = Minecraft.getInstance().level;
        if (level == null) return Double.NaN;
        int bx = (int) Math.floor(x);
        int bz = (int) Math.floor(z);
        for (int y = (int) Math.floor(feetY + 0.5); y >= (int) Math.floor(feetY - 1.35); y--) {
            BlockPos pos = new BlockPos(bx, y, bz);
            BlockState state = level.getBlockState(pos);
            VoxelShape shape = state.getCollisionShape(level, pos);
            if (shape.isEmpty()) continue;
            double top = y + shape.max(Direction.Axis.Y);
            // The first acceptable top decides: if it lies below the window the result is NaN, not
            // a search further down.
            if (top <= feetY + 0.55) return top >= feetY - 1.35 ? top : Double.NaN;
        }
        return Double.NaN;
    }

    /** Map colour of whatever is under (x, gy, z): dust and prints take the ground's hue. */
    static int groundColor(double x, double gy, double z) {
        Level level = Minecraft.getInstance().level;
        if (stage || level == null) return 0x7FB238;
        // Sampling 0.01 below gy makes a surface at a whole number read the block beneath it. For
        // example, gy = 64.0 reads block y = 63.
        BlockPos pos = BlockPos.containing(x, gy - 0.01, z);
        try {
            return level.getBlockState(pos).getMapColor(level, pos).col;
        } catch (Exception e) {
            return 0x7A5534; // fallback when the map colour can't be read: a plain dirt brown
        }
    }

    /**
     * Box on the given right/up/back axes, each face shaded at its own fraction of the light.
     */
    static void box(FxContext ctx, Vec3 c, Vec3 right, Vec3 up, Vec3 back,
                    double hx, double hy, double hz, int rgb, float light) {
        Vec3 r = right.scale(hx), u = up.scale(hy), b = back.scale(hz);
        Vec3[] p = new Vec3[8];
        for (int i = 0; i < 8; i++) {
            // Corner index bits select the sign: bit 0 for right, bit 1 for up, bit 2 for back.
            p[i] = c.add(r.scale((i & 1) == 0 ? -1 : 1))
                    .add(u.scale((i & 2) == 0 ? -1 : 1))
                    .add(b.scale((i & 4) == 0 ? -1 : 1));
        }
        VertexConsumer vc = ctx.translucent;
        // The top is fully lit and the bottom is at half light. The +right and +back faces are at
        // 0.8, and the opposite faces are at 0.62.
        int top = lit(rgb, light), side = lit(rgb, light * 0.80f),
                side2 = lit(rgb, light * 0.62f), bot = lit(rgb, light * 0.50f);
        FxGeom.quad(vc, ctx.matrix, p[2], p[3], p[7], p[6], top, 1f);
        FxGeom.quad(vc, ctx.matrix, p[0], p[1], p[5], p[4], bot, 1f);
        FxGeom.quad(vc, ctx.matrix, p[1], p[3], p[7], p[5], side, 1f);
        FxGeom.quad(vc, ctx.matrix, p[0], p[2], p[6], p[4], side2, 1f);
        FxGeom.quad(vc, ctx.matrix, p[4], p[5], p[7], p[6], side, 1f);
        FxGeom.quad(vc, ctx.matrix, p[0], p[1], p[3], p[2], side2, 1f);
    }
}

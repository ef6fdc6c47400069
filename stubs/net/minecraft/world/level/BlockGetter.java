// Stand-in for Minecraft's BlockGetter (not the real class): read access to blocks, with ray casting.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface BlockGetter {
    BlockEntity getBlockEntity(BlockPos pos);

    BlockState getBlockState(BlockPos pos);

    FluidState getFluidState(BlockPos pos);

    /**
     * Fixed at -64 and 384 here; in Minecraft these heights are abstract in LevelHeightAccessor,
     * so each getter supplies its own.
     */
    default int getMinBuildHeight() { return -64; }

    default int getHeight() { return 384; }

    default int getMaxBuildHeight() { return getMinBuildHeight() + getHeight(); }

    default boolean isOutsideBuildHeight(int y) { return y < getMinBuildHeight() || y >= getMaxBuildHeight(); }

    default int getLightEmission(BlockPos pos) { return getBlockState(pos).getLightEmission(); }

    /** Walks the blocks along the ray (3D DDA) and returns the first block or fluid shape hit, or a miss. */
    default BlockHitResult clip(ClipContext ctx) {
        Vec3 from = ctx.getFrom(), to = ctx.getTo();
        if (from.equals(to)) return miss(ctx);
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        int sx = (int) Math.signum(dx), sy = (int) Math.signum(dy), sz = (int) Math.signum(dz);
        double tdx = sx == 0 ? Double.MAX_VALUE : sx / dx, tdy = sy == 0 ? Double.MAX_VALUE : sy / dy,
                tdz = sz == 0 ? Double.MAX_VALUE : sz / dz;
        double tx = tdx * (sx > 0 ? 1 - frac(from.x) : frac(from.x));
        double ty = tdy * (sy > 0 ? 1 - frac(from.y) : frac(from.y));
        double tz = tdz * (sz > 0 ? 1 - frac(from.z) : frac(from.z));
        // Gives up after 4096 blocks and reports a miss; Minecraft's block traversal has no step
        // cap and walks the whole ray.
        for (int steps = 0; steps < 4096; steps++) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockHitResult hit = clipAt(ctx, pos);
            if (hit != null) return hit;
            if (tx > 1 && ty > 1 && tz > 1) break;
            if (tx < ty && tx < tz) { x += sx; tx += tdx; }
            else if (ty < tz) { y += sy; ty += tdy; }
            else { z += sz; tz += tdz; }
        }
        return miss(ctx);
    }

    private static double frac(double v) { return v - Math.floor(v); }

    private BlockHitResult clipAt(ClipContext ctx, BlockPos pos) {
        BlockState state = getBlockState(pos);
        FluidState fluid = getFluidState(pos);
        VoxelShape bs = ctx.getBlockShape(state, this, pos);
        BlockHitResult b = bs.clip(ctx.getFrom(), ctx.getTo(), pos);
        VoxelShape fs = ctx.getFluidShape(fluid, this, pos);
        BlockHitResult f = fs.clip(ctx.getFrom(), ctx.getTo(), pos);
        if (b == null) return f;
        if (f == null) return b;
        return ctx.getFrom().distanceToSqr(b.getLocation()) <= ctx.getFrom().distanceToSqr(f.getLocation()) ? b : f;
    }

    private static BlockHitResult miss(ClipContext ctx) {
        Vec3 d = ctx.getFrom().subtract(ctx.getTo());
        return BlockHitResult.miss(ctx.getTo(), Direction.getNearest(d.x, d.y, d.z), BlockPos.containing(ctx.getTo()));
    }
}

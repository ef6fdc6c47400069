package com.solvinix.town;

import com.solvinix.Ranks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Column scanner for the bourgs' grids. All awake bourgs share one budget of
 * column reads per tick, taken in one work order, nearest bourg to a player
 * first: dirty columns, then initial sweeps, then a small rolling refresh.
 */
final class TownScanner {
    /** Default column budget per tick when no config is present. */
    static final int COLUMNS_PER_TICK = 200;

    /**
     * Cap on the rolling refresh per tick, taken from what the dirty and
     * initial passes left over.
     */
    static final int ROLLING_PER_TICK = 64;

    private TownScanner() { }

    private static BlockState[] STATES = new BlockState[64];
    private static float[] TOPS = new float[64];
    private static final BlockPos.MutableBlockPos M = new BlockPos.MutableBlockPos();

    /** Cached work order (nearest bourg first) - re-sorted every 20 ticks or when the awake set changes size. */
    private static final java.util.List<TownState> ORDER = new java.util.ArrayList<>();
    private static long orderAt = Long.MIN_VALUE;

    /** Budget for this tick, scaled by server health. */
    static int budget() {
        var cfg = com.solvinix.Ranks.getConfig();
        int base = cfg != null ? cfg.getTownLifeScanColumnsPerTick() : COLUMNS_PER_TICK;
        // adaptive budgets off: the configured base as is.
        if (cfg != null && !cfg.isTownLifeAdaptiveBudgets()) return base;
        double mspt = TownService.mspt();
        // Fast server: triple the base, at most 600 (base 200 gives 600). Slow server: half, at
        // least 50 (200 gives 100).
        if (mspt < 25.0) return Math.min(600, base * 3);
        if (mspt > 40.0) return Math.max(50, base / 2);
        return base;
    }

    private static int lastBudget = COLUMNS_PER_TICK;
    static int lastBudget() { return lastBudget; }

    static void tick(java.util.Collection<TownState> awake, long tick) {
        if (awake.isEmpty()) return;
        // re-sort once a second, when the clock went back, or when the awake set changed size.
        if (orderAt == Long.MIN_VALUE || ORDER.isEmpty()
                || tick - orderAt >= 20L || tick < orderAt
                || ORDER.size() != awake.size()) {
            orderAt = tick;
            ORDER.clear();
            ORDER.addAll(awake);
            // Bourgs with no level or no players get Double.MAX_VALUE and sort last.
            for (var s : ORDER) s.scanPriority = nearestPlayer2(s);
            ORDER.sort((a, c) -> Double.compare(a.scanPriority, c.scanPriority));
        }
        int budget = budget();
        lastBudget = budget;
        int start = budget;
        // Three passes over the same budget: dirty columns first, then
        // initial sweeps, then the rolling refresh capped at ROLLING_PER_TICK.
        for (var s : ORDER) {
            if (budget <= 0) break;
            budget -= s.scanDirty(budget);
        }
        for (var s : ORDER) {
            if (budget <= 0) break;
            budget -= s.scanInitial(budget);
        }
        // The rolling pass spends the leftover budget, at most 64. Its use is also taken from
        // budget so start - budget counts every column read.
        int rolling = Math.min(budget, ROLLING_PER_TICK);
        for (var s : ORDER) {
            if (rolling <= 0) break;
            int used = s.scanRolling(rolling);
            rolling -= used;
            budget -= used;
        }
        TownBench.H.scanned(start - budget);
    }

    /** Squared distance to the nearest player in the bourg's level,
     * Double.MAX_VALUE when there is none - the sort key of the work order. */
    private static double nearestPlayer2(TownState s) {
        var level = s.level(TownService.server());
        if (level == null) return Double.MAX_VALUE;
        double best = Double.MAX_VALUE;
        for (var p : level.players()) {
            best = Math.min(best, s.b.dist2(p.getX(), p.getZ()));
        }
        return best;
    }

    /** Forces a re-sort of the work order on the next tick. */
    static void invalidateOrder() {
        orderAt = Long.MIN_VALUE;
        ORDER.clear();
    }

    static void clear() {
        ORDER.clear();
        orderAt = Long.MIN_VALUE;
    }

    /** Re-reads one column's candidate footings, POI and aux flags.
     * Columns outside the circle or not allowed are cleared with count 0,
     * columns in unloaded chunks with count -1. Returns true when the
     * column's stored data changed. */
    static boolean scanColumn(ServerLevel level, TownGrid g, int c, boolean allowed) {
        // Checks run in order: circle, then chunk load, then allowed. A column that is not allowed
        // but sits in an unloaded chunk is stored as -1, not 0.
        if (!g.inCircle(c)) return setEmpty(g, c, (byte) 0);
        int wx = g.cellX(c);
        int wz = g.cellZ(c);
        // only already loaded chunks are read, none is loaded here.
        LevelChunk chunk = level.getChunkSource().getChunkNow(wx >> 4, wz >> 4);
        if (chunk == null) return setEmpty(g, c, (byte) -1);
        if (!allowed) return setEmpty(g, c, (byte) 0);

        // a failing block read only clears this column.
        try {
            // Index i in STATES and TOPS is y - yMin.
            return read(level, chunk, g, c, wx, wz);
        } catch (RuntimeException e) {
            Ranks.LOGGER.debug("[bourg] column scan failed at {} {}", wx, wz, e);
            return setEmpty(g, c, (byte) 0);
        }
    }

    /** Clears the column to the given candidate count; returns true when
     * anything changed. */
    private static boolean setEmpty(TownGrid g, int c, byte count) {
        boolean changed = g.candCount[c] != count || g.poiType[c] != 0 || g.aux[c] != 0;
        g.candCount[c] = count;
        g.poiType[c] = 0;
        g.aux[c] = 0;
        return changed;
    }

    /** The real column read - states and collision tops once, then the POI,
     * the aux flags and up to four standing candidates. Returns true when
     * the stored column data changed. */
    private static boolean read(ServerLevel level, LevelChunk chunk, TownGrid g, int c,
                                int wx, int wz) {
        final int baseY = g.yMin;
        // read up to 6 blocks above the grid top for the roof test.
        final int readTop = Math.min(g.yMax + 6, level.getMaxBuildHeight() - 1);
        // Cells below the world's build bottom are never read. The loop after the read fills them
        // with null and top 0.
        final int fromY = Math.max(baseY, level.getMinBuildHeight());
        final int span = readTop - baseY + 1;
        // The buffers are shared across calls and only grow. The read writes indices up to span -
        // 1, and spare room is kept so small height changes do not reallocate.
        if (STATES.length < span + 2) {
            STATES = new BlockState[span + 8];
            TOPS = new float[span + 8];
        }
        for (int y = fromY; y <= readTop; y++) {
            M.set(wx, y, wz);
            BlockState st = chunk.getBlockState(M);
            STATES[y - baseY] = st;
            if (st.isAir()) {
                TOPS[y - baseY] = 0f;
            } else {
                // collision top, not the block shape.
                VoxelShape sh = st.getCollisionShape(chunk, M);
                TOPS[y - baseY] = sh.isEmpty() ? 0f : (float) sh.max(Direction.Axis.Y);
            }
        }
        for (int y = baseY; y < fromY; y++) {
            STATES[y - baseY] = null;
            TOPS[y - baseY] = 0f;
        }
        // highest motion-blocking block, leaves ignored.
        int roofTop = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, wx & 15, wz & 15);

        int cnt = 0;
        byte poi = 0;
        short poiY = 0;
        byte poiFacing = 0;
        boolean seat = false;
        int aux = 0;
        boolean waterOnTop = false;
        boolean woodTop = false;
        boolean woodSeen = false;
        int waterRun = 0;
        boolean changed = false;

        // Pass 1, bottom up: aux flags, water run at the top, and the POI
        // with the lowest type.
        {
            // y + 2 - baseY < span stops at readTop - 2, the same top as pass 2.
            for (int y = fromY; y <= g.yMax && y + 2 - baseY < span; y++) {
                final int i = y - baseY;
                final BlockState st = STATES[i];
                if (st == null || st.isAir()) continue;
                aux |= TownBlocks.aux(st);
                // Only the topmost non-air block decides waterOnTop. waterRun counts consecutive
                // water blocks ending there.
                waterOnTop = st.getFluidState().is(FluidTags.WATER);
                waterRun = waterOnTop ? waterRun + 1 : 0;
                final byte p = TownBlocks.poi(st);
                // The lowest POI type wins. For equal types the lowest y is kept, since the
                // comparison is strict.
                if (p != 0 && (poi == 0 || p < poi)) {
                    poi = p;
                    poiY = (short) y;
                    if (p == 9) poiFacing = TownBlocks.benchFacing(st);
                    seat = p == 9 && com.solvinix.town.sim.BlockRules.modSeat(st);
                }
            }
        }

        // Pass 2, top down: the first three candidates are stored as found;
        // past that only the one nearest the origin height is kept, and the
        // loop stops once no lower footing can come closer to it.
        int oy16 = g.oy * 16;
        int resD = Integer.MAX_VALUE;
        int resY16 = 0, resFlags = 0;

        for (int y = Math.min(g.yMax, readTop - 2); y >= fromY; y--) {
            final int i = y - baseY;
            // Every footing below y has y16 at most (y + 1) * 16. Once that is already farther
            // from the origin than the kept one, none can beat it. resD stays at MAX_VALUE until
            // three candidates exist, so this never stops earlier.
            if (oy16 - (y + 1) * 16 >= resD) break;
            final BlockState st = STATES[i];
            if (st == null) continue;
            final float t = TOPS[i];
            // A footing needs a collision top in (0, 1]. Air, empty shapes and shapes taller than
            // one block are skipped.
            if (t <= 0f || t > 1f) continue;
            final BlockState feet = STATES[i + 1];          // i + 2 < span (y <= readTop - 2)
            final BlockState head = STATES[i + 2];

            // feet and head cells must leave room for a body.
            if (blocksBody(feet, TOPS[i + 1]) || blocksBody(head, TOPS[i + 2])) continue;

            int flags = feet != null && (TownBlocks.flags(feet) & 0x10) != 0 ? 32 : 0;
            final int ff = TownBlocks.flags(st);
            if ((ff & 1) != 0) flags |= 1;
            if ((ff & 8) != 0) flags |= 0x10;
            if ((ff & 0x20) != 0) flags |= 0x40;
            if ((ff & 0x40) != 0) flags |= 0x80;
            if (feet != null && !feet.isAir()) {
                final int fe = TownBlocks.flags(feet);
                if ((fe & 0x40) != 0) flags |= 0x80;
                if ((fe & 2) != 0
                        || !feet.getFluidState().isEmpty()) flags |= 1;
                if ((fe & 4) != 0) flags |= 2;
                if ((fe & 8) != 0) flags |= 0x10;
            }
            if (head != null && !head.isAir() && (!head.getFluidState().isEmpty()
                    || (TownBlocks.flags(head) & 2) != 0)) flags |= 1;
            if (!st.getFluidState().isEmpty()) flags |= 1;
            // Below the heightmap top: roofed when a non-leaf collision block
            // lies within 4 blocks above, open sky otherwise.
            if (roofTop > y) {
                int roof = -1;
                // The roof search starts above the head cell and skips leaves and cells without a
                // collision top.
                for (int k = i + 3; k < span; k++) {
                    BlockState above = STATES[k];
                    if (above == null || TOPS[k] <= 0f || above.is(BlockTags.LEAVES)) continue;
                    roof = k + baseY;
                    break;
                }
                // A roof at most 4 blocks above the footing sets 0x04.
                if (roof >= 0 && roof - y <= 4) flags |= 0x04;
                else flags |= 0x08;
            }
            // This is the first footing that passes the shape and body checks, before the flag
            // filter below.
            if (!woodSeen) {  // the highest footing decides the wood floor
                woodSeen = true;
                woodTop = TownBlocks.woodFloor(st);
            }
            // flags 1 and 8 keep the footing out of the candidates.
            if ((flags & 9) == 0) {
                // Height in sixteenths: y = 64 with top 0.5 gives 64 * 16 + 8 = 1032.
                final short y16 = (short) (y * 16 + Math.round(t * 16f));
                if (cnt >= 3) {
                    int d = Math.abs(y16 - oy16);
                    if (d < resD) {
                        resD = d;
                        resY16 = y16;
                        resFlags = flags;
                    }
                } else {
                    changed |= putCand(g, c, cnt++, y16, flags);
                }
            }
        }
        // This makes at most 4 candidates per column: three in top-down order plus the one nearest
        // the origin.
        if (resD != Integer.MAX_VALUE) changed |= putCand(g, c, cnt++, (short) resY16, resFlags);
        if (g.candCount[c] != cnt) changed = true;
        g.candCount[c] = (byte) cnt;
        if (g.poiType[c] != poi || g.poiY[c] != poiY || g.poiFacing[c] != poiFacing) changed = true;
        g.poiType[c] = poi;
        g.poiY[c] = poiY;
        g.poiFacing[c] = poiFacing;

        if (waterOnTop) aux |= 2;
        // two or more water blocks stacked at the top of the column.
        if (waterOnTop && waterRun >= 2) aux |= 0x40;
        if (woodTop) aux |= 8;
        if (seat) aux |= 0x80;
        if (g.aux[c] != (byte) aux) changed = true;
        g.aux[c] = (byte) aux;
        return changed;
    }

    /** A cell with a collision top blocks a body unless its block flags
     * carry 0x10. */
    private static boolean blocksBody(BlockState st, float top) {
        // Null cells always have top 0, so they never block.
        return top > 0f && (st == null || (TownBlocks.flags(st) & 0x10) == 0);
    }

    /** Writes one candidate and reports a content change. */
    private static boolean putCand(TownGrid g, int c, int k, short y16, int flags) {
        // Each column owns 4 slots, c * 4 to c * 4 + 3.
        final int idx = c * 4 + k;
        final boolean changed = g.candY16[idx] != y16 || g.candFlags[idx] != (byte) flags;
        g.candY16[idx] = y16;
        g.candFlags[idx] = (byte) flags;
        return changed;
    }

}

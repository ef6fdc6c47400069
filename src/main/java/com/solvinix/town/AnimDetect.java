/*
 * Finds where a post's workers can act by scanning the circle of block columns around it over
 * several server ticks, and writes what it finds back onto the post's sheet. queue() records a
 * request, and tick() spends a fixed time each tick. When no scan is running, next() turns the
 * next request into a Job; step() then resumes that Job from its cursor until it reports
 * completion, and finish() copies the results onto the sheet. Only one Job runs at a time, held in
 * the static job field. The static QUEUE and seq are shared by every post. Depending on the post's
 * type and trade, a column is scanned for stations, standable street floor, ores, flowers or
 * fishing spots; tree posts use TreeProbe instead.
 */
package com.solvinix.town;

import com.solvinix.town.anim.AnimStations;
import com.solvinix.town.sim.AnimSheet;
import com.solvinix.town.sim.BlockRules;
import com.solvinix.town.sim.FishRules;
import com.solvinix.town.sim.OreRules;
import com.solvinix.town.sim.ProdWorld;
import com.solvinix.town.sim.SimHash;
import com.solvinix.town.sim.TreeProbe;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.common.Tags;

/**
 * Station detection. Each post's ring is scanned column by column within a per-tick
 * time budget, looking for work stations, benches, street spots, trees, ores, flowers
 * or fishing spots depending on the post's type and trade.
 */
final class AnimDetect
{
    /** Time budget per tick, in nanoseconds. */
    static final long BUDGET_NANOS = 300_000L;
    /**
     * Vertical offsets around the post's y for station, flower and fishing scans; lo() and hi()
     * narrow them further to the sheet's own down and up reach.
     */
    private static final int DY_LO = -4;
    private static final int DY_HI = 8;
    /** Vertical reach of the ore scan above and below the post. */
    static final int ORE_DY = 6;
    /**
     * Capacity of the candidate reservoir, and of the ore arrays that hold three ints per
     * candidate.
     */
    static final int ORE_CAND_MAX = 512;

    private AnimDetect()
    {
    }

    /**
     * Takes the tighter of the two lower limits: a sheet with down 2 scans from y-2, while one
     * with down 10 is held to y-4.
     */
    static int lo(AnimSheet s) { return Math.max(DY_LO, -s.down); }
    static int hi(AnimSheet s) { return Math.min(DY_HI, s.up); }

    /**
     * Also passed to section palette tests, so a section with no ore at all is skipped without
     * reading any block.
     */
    private static final Predicate<BlockState> ORE_TEST =
            st -> st.is(Tags.Blocks.ORES);

    /**
     * Holds the dimension and post key rather than the post itself; next() looks the post up
     * again, so a post removed after queuing is simply dropped.
     */
    private record Req(String dim, long key)
    {
    }

    private static final ArrayDeque<Req> QUEUE = new ArrayDeque<>();
    /**
     * The single scan in flight, or null when none runs; it survives across ticks until finished
     * or cancelled.
     */
    private static Job job;
    /**
     * Running counter; each Job copies its current value when built and hands it to
     * AnimPostRegistry.detected() on finish.
     */
    private static long seq;
    /** Most bench seats added after the other stations. */
    static final int BENCH_KEEP = 16;
    /**
     * Bench share of the 24 work slots that keepWorks protects when other stations must be cut.
     */
    private static final int BENCH_ROOM = 12;

    static void clear()
    {
        // Drops every pending request and the running scan; seq is not reset.
        QUEUE.clear();
        job = null;
    }

    static long stamp()
    {
        // Pre-increment, so the first stamp is 1.
        return ++seq;
    }

    /** A scan in flight for a post that just went away is dropped without finishing. */
    static void cancel(AnimPost p)
    {
        // Identity comparison: only the exact post object being scanned cancels the job.
        if (job != null && job.post == p)
            job = null;
    }

    /** Queues a post once; further requests are ignored until it is picked up. */
    static void queue(AnimPost p)
    {
        // detectQueued is set here and cleared in next() once the request is taken, so a post sits
        // in the queue at most once.
        if (p == null || p.detectQueued)
            return;

        // With 1024 requests pending, the request is not stored and the flag stays false, so a
        // later call can try again.
        if (QUEUE.size() < 1024)
        {
            p.detectQueued = true;
            QUEUE.add(new Req(p.dim, p.key()));
        }
    }

    /**
     * Per-post scan state that lives across ticks; cursor says where the column walk resumes, and
     * found gathers results that reach the sheet only in finish().
     */
    private static final class Job
    {
        final AnimPost post;
        final ServerLevel level;
        /**
         * Station kinds this post looks for, from AnimStations; an empty array means no station
         * scan.
         */
        final int[] kinds;
        /**
         * r is the scan radius; n is the side of the square of cells that encloses the circle.
         */
        final int r;
        final int n;
        /**
         * Next cell index in the n by n square, row by row with z as the row; cells run from 0 to
         * n*n-1.
         */
        int cursor;
        final AnimSheet found = new AnimSheet();
        /**
         * Counts soil blocks seen so that column() can keep only every other one.
         */
        int farmSeen;
        /**
         * Street posts only: floor marks cells with a standable height, street marks those whose
         * floor block is street, floorY holds the standing y, and all three are indexed by cell.
         */
        BitSet street;
        BitSet floor;
        int[] floorY;
        /**
         * True when the heightmap column of the post rises above y+1, so something overhead blocks
         * motion and floorColumn must search downward instead of trusting the heightmap.
         */
        boolean covered;
        TreeProbe.Job trees;
        TownProdWorld world;
        /**
         * Candidate triples x,y,z stored by reservoir slot, with oreWays holding the approach code
         * for the same slot; nOres is the reservoir's current size.
         */
        int[] ores;
        byte[] oreWays;
        OreRules.Reservoir pool;
        int nOres;
        boolean flowers;
        boolean fish;
        boolean potter;
        /** Chunk whose water was last sounded, and the result. */
        long waterChunk = Long.MIN_VALUE;
        boolean waterNear;
        /**
         * Non-bench stations: 24 reservoir slots, with wPos holding 24 triples and wKind and wYaw
         * one byte per slot.
         */
        final OreRules.Reservoir works;
        final int[] wPos = new int[72];
        final byte[] wKind = new byte[24];
        final byte[] wYaw = new byte[24];
        /**
         * Mod seats and plain stairs are sampled in separate 16-slot reservoirs, with 16 triples
         * in sPos and tPos.
         */
        final OreRules.Reservoir seats;
        final OreRules.Reservoir stairs;
        final int[] sPos = new int[48];
        final int[] tPos = new int[48];
        final byte[] sYaw = new byte[16];
        final byte[] tYaw = new byte[16];
        final long seq;

        Job(AnimPost post, ServerLevel level)
        {
            this.post = post;
            this.level = level;
            this.seq = AnimDetect.seq;
            AnimSheet s = post.sheet;
            this.r = s.radius;
            // For r = 8, n = 17, so the square holds 289 cells.
            this.n = 2 * r + 1;
            this.kinds = kindsFor(s);
            // Each reservoir is seeded from the post key with its own mask, so the three samples
            // stay apart and repeat for the same post.
            this.works = new OreRules.Reservoir(24, s.key ^ 0x3a11L);
            this.seats = new OreRules.Reservoir(16, s.key ^ 0x3a12L);
            this.stairs = new OreRules.Reservoir(16, s.key ^ 0x3a13L);
            // Street posts (type 2) get the floor maps and a world view for standability queries.
            if (s.type == 2)
            {
                this.street = new BitSet(n * n);
                this.floor = new BitSet(n * n);
                this.floorY = new int[n * n];
                this.world = new TownProdWorld();
                // getChunkNow gives null for an unloaded chunk, and covered then stays false.
                LevelChunk pc = level.getChunkSource().getChunkNow(s.x >> 4, s.z >> 4);
                this.covered = pc != null
                        && pc.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, s.x & 15, s.z & 15) > s.y + 1;
            }
            // Tree trade: the whole scan is delegated to TreeProbe, and step() returns before the
            // column walk.
            if (s.type == 0 && s.trade == 38)
            {
                this.trees = new TreeProbe.Job();
                this.trees.start(s.x, s.z, r);
                this.world = new TownProdWorld().at(level);
            }
            this.flowers = s.type == 0 && flowerTrade(s.trade);
            this.fish = s.type == 0 && s.trade == 26;
            this.potter = s.type == 0 && s.trade == 31;
            // Ore, flower and fishing posts all share the candidate pool and its arrays, sized
            // ORE_CAND_MAX.
            if (s.type == 0 && (s.trade == 39 || this.flowers || this.fish))
            {
                this.ores = new int[3 * ORE_CAND_MAX];
                this.oreWays = new byte[ORE_CAND_MAX];
                this.pool = new OreRules.Reservoir(ORE_CAND_MAX, s.key);
                this.world = new TownProdWorld();
            }
        }
    }

    static int[] kindsFor(AnimSheet s)
    {
        return AnimStations.kinds(s.type, s.trade);
    }

    static void tick()
    {
        long t0 = System.nanoTime();
        // The budget starts at t0 and is shared by every job this tick; a job that finishes early
        // leaves the remaining time to the next one.
        while (System.nanoTime() - t0 < BUDGET_NANOS)
        {
            // Returns at once when nothing is running and no queued request yields a job.
            if (job == null && !next())
                return;
            if (step(job, t0))
            {
                // A job is finished and released only when step() reports true; on false it stays
                // in job and resumes next tick.
                finish(job);
                job = null;
            }
        }
    }

    /**
     * Pops requests until one yields a job; a request whose post is gone, whose level is missing
     * or whose chunks are not loaded is dropped from the queue.
     */
    private static boolean next()
    {
        while (!QUEUE.isEmpty())
        {
            Req q = QUEUE.poll();
            AnimPost p = AnimPostRegistry.find(q.dim(), q.key());
            if (p == null)
                continue;
            // The flag is cleared before the level and chunk checks, so a skipped post can be
            // queued again.
            p.detectQueued = false;
            ServerLevel level = TownService.levelOf(p.dim);
            if (level == null)
                continue;
            if (!loaded(level, p.sheet))
            {
                // Ring chunks not all loaded yet: wait for them.
                AnimPostRegistry.waiting(p);
                continue;
            }
            job = new Job(p, level);
            return true;
        }
        return false;
    }

    private static boolean loaded(ServerLevel level, AnimSheet s)
    {
        // An arithmetic shift floors negative coordinates: x = -3 with radius 5 covers blocks -8
        // to 2, so chunks -1 and 0.
        for (int cx = (s.x - s.radius) >> 4; cx <= (s.x + s.radius) >> 4; cx++)
            for (int cz = (s.z - s.radius) >> 4; cz <= (s.z + s.radius) >> 4; cz++)
                if (level.getChunkSource().getChunkNow(cx, cz) == null)
                    return false;
        return true;
    }

    /**
     * Returns true when the scan is complete and false when the time budget ran out; in that case
     * the cursor keeps the place for the next tick.
     */
    private static boolean step(Job j, long t0)
    {
        AnimSheet s = j.post.sheet;

        if (j.trees != null)
        {
            // 64 stands per step, with no chunk remembered from an earlier tick.
            if (!TreeProbe.step(j.world.at(j.level), j.trees, 64))
                return false;
            // Copies at most 8 of the trees TreeProbe kept.
            for (int i = 0; i < j.trees.kept && j.found.nTrees < 8; i++)
                j.found.addTree(j.trees.pos[i * 3], j.trees.pos[i * 3 + 1], j.trees.pos[i * 3 + 2]);
            return true;
        }

        // A post with no candidate pool, no street maps and no wanted kinds finishes at once with
        // an empty result.
        if (j.ores == null && j.street == null)
        {
            if (j.kinds.length == 0 && j.street == null)
                return true; // nothing to look for
        }
        else
        {
            // The world view is rebound to the level at the start of every step, as in the tree
            // branch.
            j.world.at(j.level);
        }

        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        int total = j.n * j.n;
        while (j.cursor < total)
        {
            int c = j.cursor++;
            // Cell to offset: with r = 2 and n = 5, c = 7 gives dx = 0, dz = -1, and c = 0 gives
            // the corner (-2,-2), which is skipped because 8 > 4.
            int dx = (c % j.n) - j.r;
            int dz = (c / j.n) - j.r;
            if (dx * dx + dz * dz > j.r * j.r)
                continue;
            int x = s.x + dx;
            int z = s.z + dz;
            // A chunk may have unloaded since next() checked; its columns are skipped rather than
            // loaded.
            LevelChunk ch = j.level.getChunkSource().getChunkNow(x >> 4, z >> 4);
            if (ch == null)
                continue;

            // Exactly one column routine runs per post kind; flower and fishing posts also run the
            // station scan.
            if (j.street != null)
                floorColumn(j, ch, mp, x, z, c);
            else if (j.flowers)
            {
                column(j, ch, mp, x, z, s);
                flowerColumn(j, ch, mp, x, z, s);
            }
            else if (j.fish)
            {
                column(j, ch, mp, x, z, s);
                fishColumn(j, ch, mp, x, z, s);
            }
            else if (j.ores != null)
                oreColumn(j, ch, mp, x, z, s);
            else
                column(j, ch, mp, x, z, s);

            // The clock is read only when the low bits of c are all set: every 4th index for pool
            // scans, whose world queries cost more, and every 16th otherwise. Skipped corner cells
            // do not reach this check.
            int every = j.ores != null ? 3 : 15;
            if ((c & every) == every && System.nanoTime() - t0 >= BUDGET_NANOS)
                return false;
        }

        // Runs only after the last cell, so the station cut sees every candidate.
        keepWorks(j);

        if (j.ores != null)
        {
            // spread is asked for at most 32 candidates and writes their indices into keep;
            // fishing candidates are first flattened to the post's height.
            int[] keep = new int[32];
            int m = OreRules.spread(j.fish ? fishFlat(j) : j.ores, j.nOres,
                    32, s.key, keep);
            for (int i = 0; i < m; i++)
                j.found.addSpot(j.ores[keep[i] * 3], j.ores[keep[i] * 3 + 1], j.ores[keep[i] * 3 + 2], j.oreWays[keep[i]]);
        }

        if (j.street != null)
        {
            // Street dwellers work on the street; a ring without street cells falls
            // back to the whole standable floor.
            BitSet use = j.street.isEmpty() ? j.floor : j.street;
            int[] spots = new int[2 * 32];
            // spots receives x,z pairs, at most 32 of them.
            int m = TownStreets.pick(use, j.floor, j.n, s.x - j.r, s.z - j.r,
                    s.key, spots, 32);
            for (int i = 0; i < m; i++)
            {
                int x = spots[2 * i];
                int z = spots[2 * i + 1];
                // Converts back to a cell index; a pick outside the square, or on a cell without
                // floor, falls back to the post's own y.
                int c = (z - (s.z - j.r)) * j.n + (x - (s.x - j.r));
                j.found.addSpot(x, c >= 0 && c < j.floorY.length && j.floor.get(c) ? j.floorY[c] : s.y, z);
            }
        }
        return true;
    }

    private static void column(Job j, LevelChunk ch, BlockPos.MutableBlockPos mp, int x, int z, AnimSheet s)
    {
        // The section check is done once per section: sections that are empty or
        // cannot hold a wanted block are skipped.
        int lastSec = Integer.MIN_VALUE;
        boolean secOk = false;
        // Station scan of one column from y+lo to y+hi; each wanted block goes to a reservoir, and
        // later blocks may still push earlier ones out.
        for (int y = s.y + lo(s); y <= s.y + hi(s); y++)
        {
            // Heights outside the build limits are skipped, both here and in the other column
            // scans.
            if (y < j.level.getMinBuildHeight() || y >= j.level.getMaxBuildHeight())
                continue;
            int sec = ch.getSectionIndex(y);
            if (sec != lastSec)
            {
                lastSec = sec;
                LevelChunkSection cs = (sec >= 0 && sec < ch.getSectionsCount()) ? ch.getSection(sec) : null;
                // The palette test uses the same kind and wanted check as the block loop, so a
                // section it rejects cannot hold a wanted block.
                secOk = cs != null && !cs.hasOnlyAir()
                        && cs.maybeHas(st -> wanted(j, kindOf(j, st)));
            }
            if (!secOk)
                continue;
            BlockState st = ch.getBlockState(mp.set(x, y, z));
            int kind = kindOf(j, st);
            if (!wanted(j, kind))
                continue;
            // For the potter, clay only counts when nothing sits on it.
            if (j.potter && st.is(Blocks.CLAY) && !ch.getBlockState(mp.set(x, y + 1, z)).isAir())
                continue;
            // farmSeen is post-incremented: the first soil block, at count 0, is kept, and the
            // second, at count 1, is skipped.
            if (kind == 13 && (j.farmSeen++ & 1) == 1)
                continue; // keep every other soil block
            // Trade 13 is also a flower trade, so those posts scan stations and flowers together.
            if (kind == 10 && j.post.sheet.trade == 13
                    && j.post.sheet.type == 0)
                kind = 15; // for this trade a well counts as an herb cauldron
            // Benches keep their own facing; other stations get a facing toward the work.
            int yaw = kind == 9 ? (TownBlocks.benchFacing(st) & 0xFF)
                    : StationFacing.yaw(st, kind, x, z, s.x, s.z);
            if (kind == 9)
            {
                // Mod seats and stairs are sampled separately; keepWorks later adds seats before
                // stairs.
                boolean seat = BlockRules.modSeat(st);
                // A stair that is part of a flight is not a seat.
                if (!seat && flight(j, st, x, y, z))
                    continue;
                OreRules.Reservoir r = seat ? j.seats : j.stairs;
                // wouldKeep is asked before put, so a rejected stair costs no write. The parallel
                // arrays are then written at the slot put returns, keeping them aligned with the
                // reservoir.
                if (!r.wouldKeep(x, y, z))
                    continue;
                int slot = r.put(x, y, z);
                int[] pos = seat ? j.sPos : j.tPos;
                pos[slot * 3] = x;
                pos[slot * 3 + 1] = y;
                pos[slot * 3 + 2] = z;
                (seat ? j.sYaw : j.tYaw)[slot] = (byte) yaw;
                continue;
            }
            // Same keep-then-put pattern for the other stations, in the 24-slot works reservoir.
            if (!j.works.wouldKeep(x, y, z))
                continue;
            int slot = j.works.put(x, y, z);
            j.wPos[slot * 3] = x;
            j.wPos[slot * 3 + 1] = y;
            j.wPos[slot * 3 + 2] = z;
            j.wKind[slot] = (byte) kind;
            j.wYaw[slot] = (byte) yaw;
        }
    }

    /** A stair with another stair one step up ahead or one step down behind belongs to a flight. */
    private static boolean flight(Job j, BlockState st, int x, int y, int z)
    {
        if (!st.hasProperty(BlockStateProperties.HORIZONTAL_FACING))
            return false;
        // Example: a stair facing north (step z = -1) at (0,64,0) checks (0,65,-1) ahead and
        // (0,63,1) behind.
        Direction f = st.getValue(BlockStateProperties.HORIZONTAL_FACING);
        return stairAt(j, x + f.getStepX(), y + 1, z + f.getStepZ())
                || stairAt(j, x - f.getStepX(), y - 1, z - f.getStepZ());
    }

    private static boolean stairAt(Job j, int x, int y, int z)
    {
        // A position in an unloaded chunk never counts as a stair.
        LevelChunk ch = j.level.getChunkSource().getChunkNow(x >> 4, z >> 4);
        return ch != null && ch.getBlockState(NP.set(x, y, z)).getBlock() instanceof StairBlock;
    }

    /**
     * Scratch position reused by stairAt, apart from the column's own mp.
     */
    private static final BlockPos.MutableBlockPos NP = new BlockPos.MutableBlockPos();

    /**
     * Merges the found stations: benches may take up to BENCH_ROOM of the slots, the
     * other stations get the rest, and when those must be cut the cut falls on a hash
     * of the position. Bench seats then fill the remaining room, up to BENCH_KEEP.
     */
    private static void keepWorks(Job j)
    {
        // Example: 5 benches and 30 other stations give keepOther = min(30, 24-5) = 19, so 11 are
        // dropped; with 20 benches, keepOther is at most 24-12 = 12.
        int nBench = j.seats.size() + j.stairs.size();
        int nOther = j.works.size();
        int keepOther = Math.min(nOther, 24 - Math.min(nBench, BENCH_ROOM));
        boolean[] drop = new boolean[nOther];
        if (keepOther < nOther)
        {
            long[] keys = new long[nOther];
            for (int i = 0; i < nOther; i++)
                keys[i] = (SimHash.mix(j.post.sheet.key, j.wPos[i * 3], j.wPos[i * 3 + 1],
                        j.wPos[i * 3 + 2]) & ~0xFFL) | i;
            Arrays.sort(keys);
            for (int k = keepOther; k < nOther; k++)
                drop[(int) (keys[k] & 0xFF)] = true;
        }
        for (int i = 0; i < nOther; i++)
            if (!drop[i])
                j.found.addWork(j.wKind[i], j.wPos[i * 3], j.wPos[i * 3 + 1], j.wPos[i * 3 + 2], j.wYaw[i]);

        // Benches fill what the other stations left, capped at 16: with 19 stations kept, room is
        // 5, taken by seats first and then stairs.
        int room = Math.min(BENCH_KEEP, 24 - j.found.nWork);
        for (int i = 0; i < j.seats.size() && room > 0; i++, room--)
            j.found.addWork(9, j.sPos[i * 3], j.sPos[i * 3 + 1], j.sPos[i * 3 + 2], j.sYaw[i]);
        for (int i = 0; i < j.stairs.size() && room > 0; i++, room--)
            j.found.addWork(9, j.tPos[i * 3], j.tPos[i * 3 + 1], j.tPos[i * 3 + 2], j.tYaw[i]);
    }

    private static void oreColumn(Job j, LevelChunk ch, BlockPos.MutableBlockPos mp, int x, int z, AnimSheet s)
    {
        int lastSec = Integer.MIN_VALUE;
        boolean secOk = false;
        // Ore scan covers y-6 to y+6, with the same section skipping as column().
        for (int y = s.y - ORE_DY; y <= s.y + ORE_DY; y++)
        {
            if (y < j.level.getMinBuildHeight() || y >= j.level.getMaxBuildHeight())
                continue;
            int sec = ch.getSectionIndex(y);
            if (sec != lastSec)
            {
                lastSec = sec;
                LevelChunkSection cs = (sec >= 0 && sec < ch.getSectionsCount()) ? ch.getSection(sec) : null;
                secOk = cs != null && !cs.hasOnlyAir() && cs.maybeHas(ORE_TEST);
            }
            if (!secOk || !ORE_TEST.test(ch.getBlockState(mp.set(x, y, z))))
                continue;
            if (!j.pool.wouldKeep(x, y, z))
                continue; // only candidates the pool would keep get world-queried
            // approach gives a negative value when no approach is found, and the block is then not
            // kept.
            int way = OreRules.approach(j.world, x, y, z);
            if (way < 0)
                continue;
            int slot = j.pool.put(x, y, z);
            j.ores[slot * 3] = x;
            j.ores[slot * 3 + 1] = y;
            j.ores[slot * 3 + 2] = z;
            j.oreWays[slot] = (byte) way;
            // nOres follows the reservoir size, not the number of puts, since a put may fill a
            // slot already in use.
            j.nOres = j.pool.size();
        }
    }

    static boolean flowerTrade(byte trade)
    {
        // These trades make type 0 posts scan flowers in addition to stations.
        return trade == 13
                || trade == 35;
    }

    private static final Predicate<BlockState> FLOWER_TEST = TownBlocks::flower;

    // Every column in the ring, bounded by the same reservoir as the ore scan.
    private static void flowerColumn(Job j, LevelChunk ch, BlockPos.MutableBlockPos mp, int x, int z, AnimSheet s)
    {
        int lastSec = Integer.MIN_VALUE;
        boolean secOk = false;
        for (int y = s.y + lo(s); y <= s.y + hi(s); y++)
        {
            if (y < j.level.getMinBuildHeight() || y >= j.level.getMaxBuildHeight())
                continue;
            int sec = ch.getSectionIndex(y);
            if (sec != lastSec)
            {
                lastSec = sec;
                LevelChunkSection cs = (sec >= 0 && sec < ch.getSectionsCount()) ? ch.getSection(sec) : null;
                secOk = cs != null && !cs.hasOnlyAir() && cs.maybeHas(FLOWER_TEST);
            }
            if (!secOk || !TownBlocks.flower(ch.getBlockState(mp.set(x, y, z))))
                continue;
            if (!j.pool.wouldKeep(x, y, z))
                continue;
            int way = OreRules.approach(j.world, x, y, z);
            // Besides negative values, approach code 16 is also rejected for flowers.
            if (way < 0 || way == 16)
                continue;
            int slot = j.pool.put(x, y, z);
            j.ores[slot * 3] = x;
            j.ores[slot * 3 + 1] = y;
            j.ores[slot * 3 + 2] = z;
            j.oreWays[slot] = (byte) way;
            j.nOres = j.pool.size();
        }
    }

    /** Finds the highest fishing spot of a column; {@link FishRules} decides whether a
     *  spot is fishable and from which side. Inner columns of a chunk without water in
     *  the searched height range are skipped. */
    private static void fishColumn(Job j, LevelChunk ch, BlockPos.MutableBlockPos mp, int x, int z, AnimSheet s)
    {
        // Columns close to the post, as judged by FishRules.nearPost, are never fishing spots.
        if (FishRules.nearPost(x, z, s.x, s.z))
            return;
        int lo = s.y + lo(s);
        int hi = s.y + hi(s);
        // The water range reaches 5 below lo because spot() looks down to y-1-4. Columns on a
        // chunk border are scanned anyway, since this test covers only the current chunk.
        if (!waterNear(j, ch, lo - 1 - 4, hi)
                && (x & 15) != 0 && (x & 15) != 15 && (z & 15) != 0 && (z & 15) != 15)
            return;
        // Walks from the top down and returns after the first spot found, so each column offers at
        // most its highest spot.
        for (int y = hi; y >= lo; y--)
        {
            if (y - 1 - 4 < j.level.getMinBuildHeight() || y + 1 >= j.level.getMaxBuildHeight())
                continue;
            int code = FishRules.spot(j.world, x, y, z);
            if (code < 0)
                continue;
            // If the pool would not keep the highest spot, the lower ones in this column are not
            // tried.
            if (!j.pool.wouldKeep(x, y, z))
                return;
            // Sitting: a drop down to the water, or a wooden floor underneath.
            boolean sit = FishRules.drop(code) > 0 || TownBlocks.woodFloor(ch.getBlockState(mp.set(x, y - 1, z)));
            int slot = j.pool.put(x, y, z);
            j.ores[slot * 3] = x;
            j.ores[slot * 3 + 1] = y;
            j.ores[slot * 3 + 2] = z;
            // Side, drop and the sitting flag are packed into one byte by FishRules.code.
            j.oreWays[slot] = (byte) FishRules.code(FishRules.side(code), FishRules.drop(code), sit);
            j.nOres = j.pool.size();
            return;
        }
    }

    /** Catch spots flattened to the post's height, so they are spread as one pool. */
    private static int[] fishFlat(Job j)
    {
        // Copies only the nOres used triples, so j.ores keeps the real heights.
        int[] flat = Arrays.copyOf(j.ores, j.nOres * 3);
        for (int i = 0; i < j.nOres; i++)
            flat[i * 3 + 1] = j.post.sheet.y;
        return flat;
    }

    private static final Predicate<BlockState> WATER_TEST =
            st -> st.getFluidState().is(FluidTags.WATER);

    /** Does the chunk hold water between y0 and y1? Section-palette test, cached per chunk. */
    private static boolean waterNear(Job j, LevelChunk ch, int y0, int y1)
    {
        // One-entry cache keyed by chunk only; this is valid because y0 and y1 come from the sheet
        // and do not change within a job. Moving to a different chunk recomputes it.
        long key = ch.getPos().toLong();
        if (key == j.waterChunk)
            return j.waterNear;
        boolean any = false;
        int y = Math.max(y0, j.level.getMinBuildHeight());
        while (y <= y1 && y < j.level.getMaxBuildHeight() && !any)
        {
            int sec = ch.getSectionIndex(y);
            LevelChunkSection cs = (sec >= 0 && sec < ch.getSectionsCount()) ? ch.getSection(sec) : null;
            any = cs != null && !cs.hasOnlyAir() && cs.maybeHas(WATER_TEST);
            // Addition binds before the shift: y = 37 gives (2+1)<<4 = 48, and y = -5 gives
            // (-1+1)<<4 = 0.
            y = (y >> 4) + 1 << 4; // first y of the next section
        }
        j.waterChunk = key;
        j.waterNear = any;
        return any;
    }

    /** Station kind of a block; for the potter, pottery blocks without a kind count as kind 35. */
    private static int kindOf(Job j, BlockState st)
    {
        int k = TownBlocks.poi(st);
        // Only blocks with no station kind of their own are mapped to 35, and only for the potter.
        return k == 0 && j.potter && TownBlocks.potter(st)
                ? 35 : k;
    }

    private static boolean wanted(Job j, int kind)
    {
        // Kind 0 means no station and is never wanted; otherwise it is a linear search over kinds.
        if (kind == 0)
            return false;
        for (int k : j.kinds)
            if (k == kind)
                return true;
        return false;
    }

    /** The standable floor of a column, for street posts. */
    private static void floorColumn(Job j, LevelChunk ch, BlockPos.MutableBlockPos mp, int x, int z, int c)
    {
        AnimSheet s = j.post.sheet;
        if (!j.covered)
        {
            // Open sky: the heightmap gives the floor.
            int top = ch.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x & 15, z & 15);
            // Example with y 64, lo -4, hi 8 and up 8: top must lie in 59..72, and top+1 may not
            // exceed 72, so top is at most 71.
            if (top < s.y + lo(s) - 1 || top > s.y + hi(s) || top + 1 > s.y + s.up)
                return;
            BlockState st = ch.getBlockState(mp.set(x, top, z));
            if (!st.getFluidState().isEmpty())
                return; // no standing in water
            j.floor.set(c);
            j.floorY[c] = top + 1;
            if (BlockRules.street(st))
                j.street.set(c);
            return;
        }
        // Covered post: the column top is a ceiling. Take the standable height closest
        // to the post; on a tie the higher one wins.
        int best = Integer.MIN_VALUE;
        int bestD = Integer.MAX_VALUE;
        // Heights are walked downward and only a strictly smaller distance replaces the best: with
        // y 64, height 66 is found before 62, so 66 wins the tie at distance 2.
        for (int y = Math.min(s.y + hi(s) + 1, s.y + s.up); y >= s.y + lo(s); y--)
        {
            if (y - 1 < j.level.getMinBuildHeight() || y + 1 >= j.level.getMaxBuildHeight())
                continue;
            int d = Math.abs(y - s.y);
            if (d < bestD && OreRules.stand(j.world, x, y, z))
            {
                int fk = ProdWorld.kind(j.world.code(x, y - 1, z));
                // Some floor kinds are rejected as standing spots.
                if (fk == 2 || fk == 3 || fk == 6)
                    continue;
                best = y;
                bestD = d;
            }
        }
        if (best == Integer.MIN_VALUE)
            return;
        j.floor.set(c);
        j.floorY[c] = best;
        if (BlockRules.street(ch.getBlockState(mp.set(x, best - 1, z))))
            j.street.set(c);
    }

    private static void finish(Job j)
    {
        // Identity check against the registry: a post replaced under the same key is not written
        // either.
        if (AnimPostRegistry.find(j.post.dim, j.post.key()) != j.post)
            return; // the post went away while scanning: nothing is written back
        AnimSheet s = j.post.sheet;
        // detectedAt of 0 means the post was never detected, so a first scan always takes the full
        // path.
        if (s.detectedAt != 0L && same(s, j.found))
        {
            // Nothing changed since the last detection.
            s.detectedAt = TownService.now();
            AnimPostRegistry.detected(j.level, j.post, false, j.seq);
            return;
        }
        // The old detection is cleared before found is copied in, in the same order as the scan
        // produced it.
        s.clearDetection();
        for (int i = 0; i < j.found.nWork; i++)
            s.addWork(j.found.workKind[i], j.found.workX[i], j.found.workY[i], j.found.workZ[i], j.found.workYaw[i]);
        for (int i = 0; i < j.found.nTrees; i++)
            s.addTree(j.found.treeX[i], j.found.treeY[i], j.found.treeZ[i]);
        for (int i = 0; i < j.found.nSpots; i++)
            s.addSpot(j.found.spotX[i], j.found.spotY[i], j.found.spotZ[i], j.found.spotWay[i]);
        s.detectedAt = TownService.now();
        AnimPostRegistry.detected(j.level, j.post, true, j.seq);
    }

    private static boolean same(AnimSheet s, AnimSheet f)
    {
        // Compares in order, so the same entries in a different order count as a change.
        if (s.nWork != f.nWork || s.nTrees != f.nTrees || s.nSpots != f.nSpots)
            return false;
        for (int i = 0; i < s.nWork; i++)
            if (s.workKind[i] != f.workKind[i] || s.workX[i] != f.workX[i] || s.workY[i] != f.workY[i]
                    || s.workZ[i] != f.workZ[i] || s.workYaw[i] != f.workYaw[i])
                return false;
        for (int i = 0; i < s.nTrees; i++)
            if (s.treeX[i] != f.treeX[i] || s.treeY[i] != f.treeY[i] || s.treeZ[i] != f.treeZ[i])
                return false;
        for (int i = 0; i < s.nSpots; i++)
            if (s.spotX[i] != f.spotX[i] || s.spotY[i] != f.spotY[i] || s.spotZ[i] != f.spotZ[i]
                    || s.spotWay[i] != f.spotWay[i])
                return false;
        return true;
    }

    /** Human readable summary of a detection. */
    static List<String> summary(AnimSheet s)
    {
        // Builds the status lines shown for a post: one result line for street, ore or tree posts,
        // otherwise an optional fishing or flower line followed by station counts.
        List<String> out = new ArrayList<>(6);
        if (s.detectedAt == 0L)
        {
            out.add("Detection en cours...");
            return out;
        }
        if (s.type == 2)
        {
            out.add(s.nSpots > 0
                    ? s.nSpots + " points de rue"
                    : "Aucune rue : ils travailleront autour du bloc");
            return out;
        }
        if (s.trade == 39 && s.type == 0)
        {
            out.add(s.nSpots > 0
                    ? s.nSpots + (s.nSpots > 1 ? " minerais a nu" : " minerai a nu") + " : ils vont les miner"
                    : "Aucun minerai a nu : ils taperont la roche");
            return out;
        }
        if (s.trade == 38 && s.type == 0)
        {
            out.add(s.nTrees > 0
                    ? s.nTrees + (s.nTrees > 1 ? " arbres" : " arbre")
                    : "Aucun arbre : il travaillera sur le bloc");
            return out;
        }
        // The fishing and flower branches do not return, so station counts are added after their
        // line.
        if (s.type == 0 && s.trade == 26)
            out.add(s.nSpots > 0
                    ? s.nSpots + (s.nSpots > 1 ? " coins de peche" : " coin de peche") + " (un pecheur par coin)"
                    : "Aucun coin de peche : il pechera au poste");
        if (s.type == 0 && flowerTrade(s.trade))
            out.add(s.nSpots > 0
                    ? s.nSpots + (s.nSpots > 1 ? " fleurs a cueillir" : " fleur a cueillir")
                    : s.trade == 35
                            ? "Aucune fleur : elle arrangera ses bouquets au poste"
                            : "Aucune fleur : il travaillera au poste");
        int[] counts = new int[48];
        for (int i = 0; i < s.nWork; i++)
        {
            // & 255 reads the stored byte as unsigned; kinds of 48 or more are not counted.
            int k = s.workKind[i] & 255;
            if (k < 48)
                counts[k]++;
        }
        StringBuilder sb = new StringBuilder();
        for (int kind = 0; kind < 48; kind++)
        {
            if (counts[kind] == 0)
                continue;
            String part = counts[kind] + " " + word(kind, counts[kind]);
            // Parts are joined into lines of about 90 characters; once a flush brings the list to
            // five lines, the remaining kinds are left out.
            if (sb.length() + part.length() + 2 > 90)
            {
                out.add(sb.toString());
                sb.setLength(0);
                if (out.size() >= 5)
                    break;
            }
            if (sb.length() > 0)
                sb.append(", ");
            sb.append(part);
        }
        if (sb.length() > 0)
            out.add(sb.toString());
        // Empty only when there is no fishing or flower line and no station was found.
        if (out.isEmpty())
            out.add(s.type == 1
                    ? "Aucun banc ni puits : ils se retrouveront autour du bloc"
                    : "Aucun poste de travail : ils travailleront sur le bloc");
        return out;
    }

    private static String word(int kind, int n)
    {
        // n above 1 takes the plural; kinds not listed fall back to the generic word.
        boolean pl = n > 1;
        return switch (kind)
        {
            case 3 -> pl ? "enclumes" : "enclume";
            case 4 -> pl ? "tonneaux" : "tonneau";
            case 5 -> pl ? "pupitres" : "pupitre";
            case 7 -> pl ? "cloches" : "cloche";
            case 8 -> pl ? "etals" : "etal";
            case 9 -> pl ? "bancs" : "banc";
            case 10 -> pl ? "puits" : "puits";
            case 11 -> pl ? "feux de camp" : "feu de camp";
            case 12 -> pl ? "bottes de foin" : "botte de foin";
            case 13 -> pl ? "terres" : "terre";
            case 14 -> pl ? "alambics" : "alambic";
            case 15 -> pl ? "chaudrons d'herbes" : "chaudron d'herbes";
            case 16 -> pl ? "tables d'enchantement" : "table d'enchantement";
            case 17 -> pl ? "bibliotheques" : "bibliotheque";
            case 18 -> pl ? "metiers a tisser" : "metier a tisser";
            case 19 -> pl ? "tables de cartographe" : "table de cartographe";
            case 20 -> pl ? "tables d'archerie" : "table d'archerie";
            case 21 -> pl ? "cibles" : "cible";
            case 22 -> pl ? "fumoirs" : "fumoir";
            case 23 -> pl ? "fours" : "four";
            case 24 -> pl ? "tailleurs de pierre" : "tailleur de pierre";
            case 25 -> pl ? "meules" : "meule";
            case 26 -> pl ? "armureries" : "armurerie";
            case 27 -> pl ? "ruches" : "ruche";
            case 28 -> pl ? "enclos" : "enclos";
            case 29 -> pl ? "quais" : "quai";
            case 30 -> pl ? "machines" : "machine";
            case 32, 33
                    -> pl ? "instruments" : "instrument";
            case 34 -> pl ? "etablis" : "etabli";
            case 35 -> pl ? "poteries (pots, argile)" : "poterie (pot, argile)";
            case 36 -> pl ? "mannequins" : "mannequin";
            case 37 -> pl ? "ecuries" : "ecurie";
            case 40 -> pl ? "hauts fourneaux" : "haut fourneau";
            default -> pl ? "postes" : "poste";
        };
    }
}

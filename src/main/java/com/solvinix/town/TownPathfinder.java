package com.solvinix.town;

import com.solvinix.Ranks;
import com.solvinix.config.RanksConfig;
import com.solvinix.town.sim.GridPath;

import java.util.Arrays;

/**
 * A* over the {@link TownGrid} walk field, returning cell-index waypoints. 8-way movement with no
 * corner-cutting, a small cost on steep steps, and a line-of-sight path-smoother that drops the redundant
 * corners a grid A* leaves (so citizens walk in relaxed straight lines, not staircases).
 * Computed paths are cached on the grid and per-tick node-explored work is bounded.
 */
final class TownPathfinder {

    /** Floor / cap on nodes explored per search. Scaled per grid by {@link #nodesPerSearch} so a big
     *  walkable area still finds a route rather than failing on the node budget (and so {@link #route}'s
     *  shortest-path fallback can then run). Bounded by per-tick {@link #tickBudget}. */
    static final int NODES_PER_SEARCH_MIN = 4_000, NODES_PER_SEARCH_MAX = 12_000;
    /** Smoother cap: how far ahead a shortcut may reach, bounding worst-case work. */
    private static final int LOOKAHEAD = 24;

    /** Failed searches are negative-cached for this many ticks so a citizen can't hammer an unreachable
     *  goal every tick. */
    private static final long FAIL_TICKS = 600;

    private TownPathfinder() {}

    /* ---- per-tick node budget (a server-side A* loop can't stall a tick) ---- */
    /** Per-tick node budget, rebased from the live config/MSPT at {@link #newTick}. */
    private static int perTick = 8_000;
    private static int tickBudget = perTick;
    /** Nodes expanded since the last {@link #newTick} — flushed into the benchmark rollup. */
    private static int nodesThisTick = 0;

    /** Called once per server tick: reports the last tick's node count and rebases the per-tick node
     *  budget from the live config + MSPT. */
    static void newTick() {
        TownBench.H.astarTick(nodesThisTick);
        nodesThisTick = 0;
        RanksConfig cfg = Ranks.getConfig();
        int base = cfg != null ? cfg.getTownLifeAstarNodesPerTick() : 8_000;
        // With no config loaded, the 8000 default is still throttled by MSPT.
        if (cfg == null || cfg.isTownLifeAdaptiveBudgets()) {
            double mspt = TownService.mspt();
            // Example: base 8000 becomes 1500 above 45 MSPT and 4000 between 30 and 45. A base of
            // 2000 at 35 MSPT becomes 1500, because halving never goes below 1500 or above base.
            if (mspt > 45.0) base = Math.min(base, 1_500);
            else if (mspt > 30.0) base = Math.min(base, Math.max(1_500, base / 2));
        }
        // Example: with perTick 8000 and a bank of -20000, the debt is first clamped to -12000 and
        // the bank becomes -4000. The next tick it reaches 4000. The bank never holds more than
        // one tick's budget.
        perTick = base;
        /* A search can explore past the budget and drive the bank below zero; clamp the accumulated
         * debt so pathfinding isn't stranded for long after one expensive tick. */
        tickBudget = Math.min(perTick, Math.max(-12_000, tickBudget) + perTick);
    }

    /** Whether enough per-tick credit remains to start a search. */
    static boolean hasBudget() {
        return tickBudget >= 500;
    }

    /** Whether enough credit remains for a decision-tick: the search floor plus a slice of the per-tick
     *  budget, capped at {@link #SCENE_RESERVE}. */
    static boolean hasDecisionBudget() {
        return tickBudget >= 500 + Math.min(SCENE_RESERVE, perTick / 4);
    }

    /** The current per-tick node budget (rebased each tick; already MSPT/config-resolved). */
    static int perTick() {
        return perTick;
    }

    /** Upper bound on the reserved slice used by {@link #hasDecisionBudget}. */
    static final int SCENE_RESERVE = 1_500;

    /** Paths are cached on the grid itself; nothing to flush here. */
    static void clearCache() {
    }

    /** Nothing is held per version here; the grid carries its own cache. */
    static void forget(long version) {
    }

    /** 8-neighbour step offsets (di, dj); the first four are straight, the rest diagonal. */
    private static final int[] DI = {1, -1, 0, 0, 1, 1, -1, -1};
    private static final int[] DJ = {0, 0, 1, -1, 1, -1, 1, -1};

    /**
     * A* from cell {@code from} to cell {@code to} over {@code grid}, treating cells in {@code blocked}
     * as impassable. Returns the smoothed cell waypoints, or {@code null} if there is no route within
     * budget. Unblocked searches use the grid's path cache and its negative cache of recent failures.
     */
    static int[] path(int bourgId, TownGrid grid, int from, int to, int[] blocked) {
        // Both endpoints must be walkable. A path from a cell to itself is a single waypoint, with
        // no search and no caching.
        if (!grid.walkable(from) || !grid.walkable(to)) return null;
        if (from == to) return new int[]{from};
        long now = TownService.now();
        if (blocked == null) {
            int[] hit = grid.cachedPath(from, to);
            if (hit != null) { TownBench.H.astarSearch(true, false); return hit; }
            /* A recent failure for the same pair answers for every caller until it expires, so an
             * unreachable goal isn't searched again and again. Blocked-set searches stay exempt. */
            if (grid.failedRecently(from, to, now)) return null;
        }
        // This floor is lower than hasBudget's 500. A started search can overshoot by up to its
        // node cap and push the bank into debt.
        if (tickBudget < 200) return null; // too little credit left this tick
        int[] smoothed = route(grid, from, to, blocked, true);
        if (smoothed == null) {
            // Searches with a blocked set are never negative-cached, because their result depends
            // on that set.
            if (blocked == null && lastWasFailure) grid.noteFailure(from, to, now + FAIL_TICKS);
            TownBench.H.astarSearch(false, lastWasFailure);
            return null;
        }
        if (blocked == null) grid.cachePath(from, to, smoothed);
        TownBench.H.astarSearch(false, false);
        return smoothed;
    }

    /** Cost-aware route: smooths with {@link #keepsCosts(TownGrid, int, int)} but falls back to the pure
     *  shortest search — itself smoothed without the cost veto — when the cost-aware route is missing or
     *  detours too far. */
    static int[] route(TownGrid grid, int from, int to, int[] blocked) {
        return route(grid, from, to, blocked, false);
    }

    static int[] route(TownGrid grid, int from, int to, int[] blocked, boolean budgeted) {
        int[] raw = search(grid, from, to, blocked);
        int[] smooth = raw == null ? null : smooth(grid, raw);
        if (smooth == null || GridPath.overDetour(smooth, grid.n)) {
            /* A budgeted caller without room for a second search gives up for this tick; that is not
             * recorded as a failure. */
            if (budgeted && tickBudget < nodesPerSearch(grid)) { lastWasFailure = false; return null; }
            int[] rawS = search(grid, from, to, blocked, false);
            int[] fallback = rawS == null ? null : smooth(grid, rawS, false);
            // GridPath.overShortest decides whether the shortest route replaces the cost-aware
            // one, which may be null at this point.
            if (GridPath.overShortest(smooth, fallback, grid.n)) smooth = fallback;
        }
        if (smooth != null) lastWasFailure = false;
        return smooth;
    }

    private static boolean lastWasFailure = false;

    /* ---- reusable scratch (sized to the largest grid seen) ---- */
    private static int nodesPerSearch(TownGrid grid) {
        // Example: 10000 walkable cells give 8000 nodes, 2000 give 4000 (the floor), and 20000
        // give 12000 (the cap).
        return Math.max(NODES_PER_SEARCH_MIN, Math.min(NODES_PER_SEARCH_MAX, (int) (grid.walkable * 0.8)));
    }
    /**
     * This scratch space is shared and static, so searches must not overlap. search() copies its
     * result out of tmp before smooth() reuses tmp.
     */
    private static int[] g = new int[0], parent = new int[0], stamp = new int[0], closedStamp = new int[0];
    /** Open set: a manual binary min-heap of packed keys whose low 21 bits hold the cell index. */
    private static long[] heap = new long[1024];
    private static int heapSize = 0;
    private static int gen = 0;
    private static int[] tmp = new int[4096];

    private static void ensure(int cells) {
        if (g.length < cells) {
            g = new int[cells]; parent = new int[cells]; stamp = new int[cells]; closedStamp = new int[cells]; gen = 0;
        }
        // Generation stamps stand in for clearing g, parent and both stamp arrays before each
        // search. Only a wrap back to MAX_VALUE pays for a full clear, and it restarts at 1 so
        // that zeroed entries never count as current.
        if (++gen == Integer.MAX_VALUE) { Arrays.fill(stamp, 0); Arrays.fill(closedStamp, 0); gen = 1; }
    }

    /**
     * Cost of the step {@code from} → {@code to}: the flag-based move cost of the target cell, plus
     * {@code 10} when the stand height changes by more than 10, so the route prefers the gentle way when
     * one exists.
     */
    private static int cost(TownGrid grid, int from, int to, boolean diag, boolean stairAware, boolean latticeEngaged) {
        byte mask = grid.cellFlags[to];
        return GridPath.moveCost(mask, diag, stairAware, latticeEngaged)
                + (Math.abs(grid.stand16[to] - grid.stand16[from]) > 10 ? 10 : 0);
    }

    private static boolean step(TownGrid grid, int from, int to) {
        return grid.walkable(to) && Math.abs(grid.stand16[from] - grid.stand16[to]) <= 18;
    }

    private static int heuristic(TownGrid grid, int a, int b, int straight, int diag) {
        int di = Math.abs(a % grid.n - b % grid.n), dj = Math.abs(a / grid.n - b / grid.n);
        return GridPath.octile(di, dj, straight, diag);
    }

    /** Pure search — the cheapest grid path as cells from {@code from} to {@code to} inclusive,
     *  or {@code null}. No smoothing. */
    private static int[] search(TownGrid grid, int from, int to, int[] blocked) {
        return search(grid, from, to, blocked, true);
    }

    private static int[] search(TownGrid grid, int from, int to, int[] blocked, boolean latticeEngaged) {
        ensure(grid.cells);
        heapSize = 0;
        g[from] = 0; parent[from] = -1; stamp[from] = gen;
        boolean stairAware = grid.streetCells > 0;
        int straight = GridPath.minStraight(latticeEngaged, stairAware), diag = GridPath.minDiag(latticeEngaged, stairAware);
        int h0 = heuristic(grid, from, to, straight, diag);
        push(GridPath.heapKey(h0, h0, from));
        int explored = 0;
        int limit = nodesPerSearch(grid);
        int n = grid.n;
        // This is assumed true until a route succeeds. Running out of nodes or finding no route
        // leaves it set, so path() negative-caches only real failures and never a budget give-up.
        lastWasFailure = true;

        while (heapSize > 0) {
            // The low 21 bits of a heap key are the cell index, so a grid must have fewer than
            // 2,097,152 cells. A cell may sit in the heap several times when a cheaper route to it
            // turns up later.
            int cur = (int) (pop() & 0x1FFFFFL);
            // Stale duplicates of a cell that is already closed are skipped here instead of being
            // removed from the heap.
            if (closedStamp[cur] == gen) continue;
            closedStamp[cur] = gen;
            if (cur == to) break;
            // Nodes are counted only when they are closed. Work done on a search that gives up is
            // still charged to the tick.
            if (++explored > limit) { tickBudget -= explored; nodesThisTick += explored; return null; } // out of nodes
            int ci = cur % n, cj = cur / n;
            for (int d = 0; d < 8; d++) {
                int ni = ci + DI[d], nj = cj + DJ[d];
                if (ni < 0 || nj < 0 || ni >= n || nj >= n) continue;
                int next = ni + nj * n;
                if (closedStamp[next] == gen || !step(grid, cur, next) || isBlocked(next, blocked)) continue;
                boolean dg = d >= 4;
                // Diagonal moves are exactly the directions d >= 4, which relies on the order of
                // DI and DJ.
                if (dg) { // no corner-cutting: both cells the diagonal brushes must be passable and level
                    // a and b2 are the two orthogonal neighbours the diagonal passes between. They
                    // are in bounds whenever next is.
                    int a = ci + DI[d] + cj * n, b2 = ci + (cj + DJ[d]) * n;
                    if (!step(grid, cur, a) || !step(grid, cur, b2)
                            || isBlocked(a, blocked) || isBlocked(b2, blocked)
                            || !GridPath.diagFlat(grid.stand16, cur, next, a, b2)) continue;
                }
                int ng = g[cur] + cost(grid, cur, next, dg, latticeEngaged, next == to || next == from);
                // A node is relaxed the first time it is seen this generation, or when a cheaper g
                // appears. Stamps make g values from older searches invalid.
                if (stamp[next] != gen || ng < g[next]) {
                    stamp[next] = gen; g[next] = ng; parent[next] = cur;
                    int hh = heuristic(grid, next, to, straight, diag);
                    push(GridPath.heapKey(ng + hh, hh, next));
                }
            }
        }
        tickBudget -= explored; nodesThisTick += explored;
        if (closedStamp[to] != gen) return null; // unreachable

        if (tmp.length < grid.cells) tmp = new int[grid.cells];
        int len = 0;
        // The chain ends at from, whose parent is -1. tmp holds at least grid.cells entries, so
        // the length guard never cuts a real path.
        for (int cur = to; cur != -1 && len < tmp.length; cur = parent[cur]) tmp[len++] = cur;
        int[] out = new int[len];
        for (int i = 0; i < len; i++) out[i] = tmp[len - 1 - i];
        return out;
    }

    private static boolean isBlocked(int cell, int[] blocked) {
        if (blocked == null) return false;
        for (int b : blocked) if (b == cell) return true;
        return false;
    }

    /* Manual binary min-heap over packed long keys. */
    private static void push(long key) {
        if (heapSize == heap.length) heap = Arrays.copyOf(heap, heapSize * 2);
        int i = heapSize++;
        while (i > 0) {
            int parentIdx = (i - 1) >> 1;
            if (heap[parentIdx] <= key) break;
            heap[i] = heap[parentIdx];
            i = parentIdx;
        }
        heap[i] = key;
    }

    private static long pop() {
        long top = heap[0];
        // The caller must ensure the heap is not empty. The last element sifts down into the hole
        // left at the root.
        long last = heap[--heapSize];
        int i = 0;
        while (true) {
            int child = 2 * i + 1;
            if (child >= heapSize) break;
            if (child + 1 < heapSize && heap[child + 1] < heap[child]) child++;
            if (heap[child] >= last) break;
            heap[i] = heap[child];
            i = child;
        }
        // When the heap has just become empty, there is no slot left to fill.
        if (heapSize > 0) heap[i] = last;
        return top;
    }

    /**
     * String-pull: keep laying the furthest visible waypoint until the goal is reached. Collinear runs of a
     * coarse stair turn collapse into one straight span. LOS is heightfield-aware via {@link #clear}, which
     * also bounds step height along each span so a smoothed shortcut is walkable.
     */
    private static int[] smooth(TownGrid grid, int[] raw) { return smooth(grid, raw, true); }

    private static int[] smooth(TownGrid grid, int[] raw, boolean latticeEngaged) {
        // Paths of one or two cells are returned as the same array, with nothing to smooth.
        if (raw.length <= 2) return raw;
        int len = 0;
        if (tmp.length < raw.length) tmp = new int[raw.length];
        tmp[len++] = raw[0];
        for (int i = 0; i < raw.length - 1; ) {
            int best = i + 1;
            // LOOKAHEAD bounds this to at most 24 clear() checks per waypoint.
            int hi = Math.min(raw.length - 1, i + LOOKAHEAD);
            // The scan runs from the furthest candidate back toward i, and the first clear span is
            // taken. If none is clear, best stays i + 1, so the loop always moves forward and
            // always ends on the goal.
            for (int j = hi; j > i + 1; j--) if (clear(grid, raw[i], raw[j]) && (!latticeEngaged || keepsCosts(grid, raw[i], raw[j]))) { best = j; break; }
            if (len < tmp.length) tmp[len++] = raw[best];
            i = best;
        }
        return Arrays.copyOf(tmp, len);
    }

    /**
     * Whether the straight span {@code a→b} keeps the cost flags of the cells it crosses: no cell may carry
     * a cost flag that neither endpoint has, and the span may not enter or leave street ground except at
     * its tail.
     */
    static boolean keepsCosts(TownGrid grid, int a, int b) {
        double ax = (a % grid.n) + 0.5, az = (a / grid.n) + 0.5, bx = (b % grid.n) + 0.5, bz = (b / grid.n) + 0.5;
        double dx = bx - ax, dz = bz - az, len = Math.sqrt(dx * dx + dz * dz);
        if (len < 1e-6) return true;
        // Samples are taken every quarter cell, so a 5-cell span gets 20 samples. Sampling starts
        // at s = 1, so cell a itself is never checked.
        int steps = (int) Math.ceil(len / 0.25);
        // The low six flag bits are ignored. Any higher bit either endpoint has is allowed along
        // the span.
        int allowed = (grid.cellFlags[a] | grid.cellFlags[b]) & ~0x3f;
        boolean onAsphalt = (grid.cellFlags[a] & 0x20) != 0;
        for (int s = 1; s <= steps; s++) {
            double t = (double) s / steps;
            int c = sample(grid, ax + dx * t, az + dz * t);
            if (c < 0) return false;
            // The tail may differ in ground type and flags, so a span may end on new ground.
            if (c == b) continue; // the tail cell itself is exempt
            byte flags = grid.cellFlags[c];
            if (((flags & 0x20) != 0) != onAsphalt) return false;
            if ((flags & ~0x3f & ~allowed) != 0) return false;
        }
        return true;
    }

    /**
     * True iff the straight span {@code a→b} stays over walkable cells with walkable cells on either side,
     * never steps more than a block between samples, keeps its overall height range within the endpoint
     * rise plus slack, changes the flag-4 state only at its tail, and passes {@code GridPath.bodySweep}.
     */
    static boolean clear(TownGrid grid, int a, int b) {
        double ax = (a % grid.n) + 0.5, az = (a / grid.n) + 0.5, bx = (b % grid.n) + 0.5, bz = (b / grid.n) + 0.5;
        double dx = bx - ax, dz = bz - az, len = Math.sqrt(dx * dx + dz * dz);
        if (len < 1e-6) return true;
        // Side samples sit 0.3 cells to the left and right of the line.
        double px = -dz / len * 0.3, pz = dx / len * 0.3; // ±perpendicular sample offsets keep us a body-clear of walls
        int steps = (int) Math.ceil(len / 0.25);
        int prev = a;
        boolean prevStair = (grid.cellFlags[a] & 4) != 0;
        int a16 = grid.stand16[a];
        int lo = a16, hi = a16;
        // Example: a16 = 32 and b = 48 give a slack of 26. Every centre and side sample must fit
        // in a 26-unit band.
        int slack = Math.abs(grid.stand16[b] - a16) + 10; // allow a short climb within the segment
        for (int s = 1; s <= steps; s++) {
            double t = (double) s / steps;
            double x = ax + dx * t, z = az + dz * t;
            int c = sample(grid, x, z);
            // The step is measured from the previous sample, using the same 18 limit as step(). A
            // shortcut therefore never climbs more than A* could.
            if (c < 0 || !grid.walkable(c) || Math.abs(grid.stand16[c] - grid.stand16[prev]) > 18) return false;
            boolean stair = (grid.cellFlags[c] & 4) != 0;
            if (stair != prevStair && c != b) return false; // only the span's tail may change this state
            int lc = sample(grid, x + px, z + pz), rc = sample(grid, x - px, z - pz);
            if (lc < 0 || rc < 0 || !grid.walkable(lc) || !grid.walkable(rc)) return false;
            if (Math.abs(grid.stand16[lc] - grid.stand16[c]) > 18 || Math.abs(grid.stand16[rc] - grid.stand16[c]) > 18) return false;
            int sc = grid.stand16[c], slc = grid.stand16[lc], src = grid.stand16[rc];
            lo = Math.min(lo, Math.min(sc, Math.min(slc, src)));
            hi = Math.max(hi, Math.max(sc, Math.max(slc, src)));
            if (hi - lo > slack) return false;
            prev = c; prevStair = stair;
        }
        return GridPath.bodySweep(grid.n, grid.cellFlags, grid.stand16, a, b);
    }

    private static int sample(TownGrid grid, double x, double z) {
        // Flooring maps negative coordinates below zero, so they fall outside the grid and return
        // -1.
        int ci = (int) Math.floor(x), cj = (int) Math.floor(z);
        if (ci < 0 || cj < 0 || ci >= grid.n || cj >= grid.n) return -1;
        return ci + cj * grid.n;
    }
}

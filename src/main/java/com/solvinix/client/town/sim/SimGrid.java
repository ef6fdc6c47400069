package com.solvinix.client.town.sim;

import com.solvinix.client.town.TownBenchClient;
import com.solvinix.network.town.TownFigure;
import com.solvinix.town.sim.ColumnScan;
import com.solvinix.town.sim.FishRules;
import com.solvinix.town.sim.GridPath;
import com.solvinix.town.sim.StationRules;
import com.solvinix.town.sim.WalkGrid;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.world.level.ChunkPos;

/**
 * The client-side walk model for one town (or one interior): WalkGrid + ColumnScan (which own the
 * geometry) + the cached A* + the request planner.
 */
final class SimGrid {
    /** LRU path cache capacity; also bounds the failure cache. */
    static final int CACHE = 1024;
    /** Negative cache: a route A* proved unreachable is not retried for 600 ticks (rebuilds clear it). */
    static final int FAIL_TICKS = 600;
    /** Max speed inflation (13/10) for deadline fitting; past it the route is trimmed. */
    static final int FIT_NUM = 13, FIT_DEN = 10;

    final WalkGrid g;
    private final ColumnScan scan;
    private final GridPath astar = new GridPath();
    /**
     * Insertion order doubles as recency order for LRU eviction.
     */
    private final Long2ObjectLinkedOpenHashMap<int[]> cache = new Long2ObjectLinkedOpenHashMap<>();
    /**
     * Maps a route key to the tick before which A* is not retried.
     */
    private final Long2LongOpenHashMap fails = new Long2LongOpenHashMap();
    private int limit = 4000;
    /**
     * Scratch space for cut, sized to the 64-corner cap.
     */
    private final int[] tmpCorners = new int[64];

    // bench statistics; the grid summary is only filled when TownBenchClient.ON
    volatile long crc;
    volatile int walkable, components, unknown;
    volatile int builds;
    volatile long buildMicros;
    volatile int paths, failures, hits, teleports, straight;

    /** Distance (blocks) beyond which a scene request stands at its exact point instead of the snapped cell. */
    static final double EXACT_REACH = 1.4;

    SimGrid(int ox, int oy, int oz, int r) {
        this.g = new WalkGrid(ox, oy, oz, r);
        this.scan = new ColumnScan(g);
    }

    // ── column scanning ─────────────────────────────────────────────────────────────────────────

    /** Apply drained chunk columns: {@code masks[4k..4k+3]} = the 256 column bits for {@code batch[k]}. */
    boolean scanBatch(SnapSource src, SnapSource.Entry[] batch, long[] masks) {
        boolean changed = false;
        for (int k = 0; k < batch.length; k++) {
            SnapSource.Entry e = batch[k];
            if (e == null) continue;
            // Chunk coordinates times 16 give the chunk's first block; e.g. chunk x 3 starts at
            // block 48.
            int bx = ChunkPos.getX(e.key) << 4, bz = ChunkPos.getZ(e.key) << 4;
            for (int bit = 0; bit < 256; bit++) {
                // Column bit b sits in word 4k + b / 64 at position b % 64; e.g. bit 70 is word 1,
                // position 6, which is block x +6, z +4 in the chunk.
                if (((masks[k * 4 + (bit >> 6)] >>> (bit & 63)) & 1L) == 0L) continue;
                int c = g.cellAt(bx + (bit & 15), bz + (bit >> 4));
                // cellAt is negative for columns outside the grid. Any rescanned column that
                // changed marks the whole batch changed.
                if (c >= 0 && scan.scanColumn(c, src)) changed = true;
            }
        }
        return changed;
    }

    /** Full rebuild of the grid; clears both path caches. */
    void build() {
        long t0 = System.nanoTime();
        g.build();
        cache.clear();
        fails.clear();
        // The A* expansion limit follows the rebuilt grid.
        limit = GridPath.defaultLimit(g);
        builds++;
        buildMicros = (System.nanoTime() - t0) / 1000L;
        if (TownBenchClient.ON) {
            crc = TownBenchClient.H.gridCrc(g);
            walkable = g.walkableCount();
            components = g.components();
            unknown = g.unknownInCircle();
        }
    }

    // ── request planning ────────────────────────────────────────────────────────────────────────

    void plan(Req r) {
        if (r.repath()) { planRepath(r); return; }
        SimIntent in = r.in;
        // A non-positive speed falls back to 7.
        int speed = in.speed() > 0 ? in.speed() : 7;
        long depart = in.depart();
        r.speed = speed;
        r.start = depart;

        if (in.kind() == SimIntent.INSIDE) {
            // Going inside: if the previous leg is still under way, stand at its current position briefly,
            // then vanish; otherwise vanish at departure.
            Req p = r.prev;
            // After a HOME leg the figure goes inside from that leg's end cell; otherwise from the
            // door cell.
            r.endCell = p != null && p.in.kind() == SimIntent.HOME && p.endCell >= 0 ? p.endCell : doorCell(r);
            // && binds tighter than ||, so the hop is mid-way when the predecessor is a live trip
            // and either it is a non-HOME leg with an activity other than 15, or departure comes
            // before its arrival.
            boolean midHop = p != null && p.in.kind() != SimIntent.INSIDE && p.tripA != null
                    && p.tripA.state() != 0
                    && (p.in.kind() != SimIntent.HOME && p.in.activity() != 15 || depart < p.arrival());
            int from = midHop ? positionAt(p, depart) : -1;
            if (from >= 0) {
                // Stands 10 ticks at the current position playing 15, then trip B vanishes.
                r.tripA = new Req.Trip((byte) 2, 0, depart, speed, List.of(point(from)),
                        15, in.facing(), depart + 10L);
                r.applyA = depart;
                r.tripB = new Req.Trip((byte) 0, 0, depart + 10L, speed,
                        List.of(), 0, in.facing(), depart + 10L);
                r.applyB = depart + 10L;
            } else {
                r.tripA = new Req.Trip((byte) 0, 0, depart, speed, List.of(), 0, in.facing(), depart);
                r.applyA = depart;
            }
            return;
        }

        // ── resolve the destination cell ──
        int facing = in.facing() & 0xFF;
        int cx = r.tx, cz = r.tz;           // point to face when faceCentre is set
        boolean faceCentre = false;
        boolean offSpot = false;            // true when the arrival cell is NOT the interaction point (fishing)
        int to;
        switch (in.kind()) {
            case SimIntent.AT_POI -> {
                // Stations resolve their work cell along the facing; other POIs use their plain work cell.
                boolean station = StationRules.station(r.tKind);
                to = station ? g.workCellToward(r.tx, r.ty, r.tz, r.tKind, facing) : g.workCell(r.tx, r.ty, r.tz, r.tKind);
                if (to < 0) to = snapAny(r.tx, r.tz, 3);
                faceCentre = r.tKind == 13 || station || r.tKind == 44;
            }
            case SimIntent.NEAR_POI -> {
                int s = Math.max(0, in.slot());
                // For a POI target the snap may not land above the POI's work height.
                int top = r.targetIsPoi ? WalkGrid.workTop16(r.tKind, r.ty) : Integer.MAX_VALUE;
                to = g.snap(r.tx + WalkGrid.ringDx(s), r.tz + WalkGrid.ringDz(s), 3, true, false, top);
                if (to < 0) to = snapAny(r.tx, r.tz, 6);
                faceCentre = true;
            }
            case SimIntent.POINT -> {
                // A ring slot offsets the point and faces the centre; fishing without a slot stands at a
                // fishing cell facing the water.
                int s = in.slot();
                int px = r.tx, pz = r.tz;
                if (s >= 0) { px += WalkGrid.ringDx(s); pz += WalkGrid.ringDz(s); faceCentre = true; offSpot = fishing(in.activity()); }
                // Scene requests snap from the exact scene coordinates, within reach 2. A ring
                // slot still only sets facing here.
                if (r.scene) to = g.snap((int) Math.floor(r.sx), (int) Math.floor(r.sz), 2, false, false);
                else if (fishing(in.activity()) && s < 0) {
                    to = FishRules.cell(g, px, pz);
                    cx = px + FishRules.stepX(facing); cz = pz + FishRules.stepZ(facing);
                    faceCentre = true;
                    offSpot = to < 0;   // no fishing cell found — he stands at the point instead
                    if (offSpot) to = g.snap(px, pz, 6, true, true);
                } else if ((in.activity() == 56 || in.activity() == 18 || in.activity() == 25) && s < 0) {
                    // These activities try the exact cell first, then the usual reach-6 snap.
                    to = g.snap(px, pz, 0, false, false);
                    if (to < 0) to = g.snap(px, pz, 6, true, true);
                } else to = g.snap(px, pz, 6, true, true);
                // Last resort: the snap with both options off.
                if (to < 0) to = g.snap(px, pz, 6, false, false);
            }
            default -> { // HOME
                to = r.targetIsPoi ? g.workCell(r.tx, r.ty, r.tz, 1) : g.snap(r.tx, r.tz, 6, true, false);
                if (to < 0) to = snapAny(r.tx, r.tz, 3);
            }
        }
        if (faceCentre && to >= 0) {
            // Face from the arrival cell's centre toward the face point's centre.
            double fx = cx + 0.5 - (g.cellX(to) + 0.5), fz = cz + 0.5 - (g.cellZ(to) + 0.5);
            // A near-zero vector has no direction, so the requested facing is kept.
            if (fx * fx + fz * fz > 1e-6) facing = yawByte(fx, fz);
        }
        // An off-spot arrival plays activity 1 at his own cell instead of the requested activity.
        int activity = offSpot ? 1 : in.activity();
        // A HOME request with activity 0 plays 15.
        if (in.kind() == SimIntent.HOME && activity == 0) activity = 15;

        // ── resolve the start cell — a chain continues from where its predecessor stands at departure ──
        r.endCell = to;
        boolean fromDoor = false;
        Req p = r.prev;
        int from;
        if (p == null) {
            // Flag bit 1 on a first request starts the trip at the door.
            if ((in.flags() & 1) != 0 && r.hasDoor) { from = doorCell(r); fromDoor = true; }
            else from = to;
        } else if (p.in.kind() == SimIntent.INSIDE || p.in.activity() == 15) {
            // After a predecessor that went inside or played 15, the trip starts at its end cell
            // or the door, counted as a door start.
            from = p.endCell >= 0 ? p.endCell : doorCell(r); fromDoor = true;
        } else from = positionAt(p, depart);
        // A start that is no longer walkable moves to a walkable cell within 3 blocks, or becomes
        // -1.
        if (from >= 0 && !g.walkable(from)) from = g.snap(g.cellX(from), g.cellZ(from), 3, false, false);

        int flags = (in.flags() & 0xFF) | (fromDoor ? 1 : 0);
        // Flag bit 0 ends up set exactly when the trip starts at the door.
        if (!fromDoor) flags &= ~1; // the door bit only makes sense when the trip starts at the door

        // The walk must finish 10 ticks before the activity ends.
        long budget = in.actEnd() - depart - 10L;
        if (r.scene) budget = sceneDeadline(r, from, to, depart, speed) - depart;

        // No target cell: vanish or stand at the start, then appear at the raw target.
        if (to < 0) { teleport(r, from, -1, depart, budget, speed, flags, activity, facing, in.actEnd()); return; }
        if (from < 0) { teleport(r, -1, to, depart, budget, speed, flags, activity, facing, in.actEnd()); return; }
        if (from == to) {
            if (exactFar(r, to)) exact(r, to, depart, speed, flags, activity, facing, in.actEnd(), true);
            else stationary(r, to, depart, speed, flags & ~1, activity, facing, in.actEnd());
            return;
        }

        // ── path ──
        boolean partial = false;
        int[] corners;
        if (r.far) {
            // Far requests go in a straight line, no A*.
            corners = new int[] { from, to }; straight++;
        } else {
            corners = path(from, to, depart);
            r.expanded = astar.lastExpanded();
            if (corners == null) {
                // Unreachable: walk to the cell of the start's component nearest the target, then reappear.
                int near = nearestInComponent(g.component(from), to);
                int[] head = near >= 0 && near != from ? path(from, near, depart) : null;
                if (head == null) { teleport(r, from, to, depart, budget, speed, flags, activity, facing, in.actEnd()); return; }
                corners = head; partial = true;
            }
        }
        // Routes are capped at 64 corners, the same limit repaths and cut use.
        if (corners.length > 64) { corners = Arrays.copyOf(corners, 64); partial = true; }

        // ── deadline fit: speed up within FIT_NUM/FIT_DEN, otherwise trim the route ──
        double len = length(corners);
        // A route whose corners all share one position is treated as already arrived.
        if (len < 1e-6) {
            if (exactFar(r, to)) exact(r, to, depart, speed, flags, activity, facing, in.actEnd(), true);
            else stationary(r, to, depart, speed, flags & ~1, activity, facing, in.actEnd());
            return;
        }
        // Travel time is ceil(len * 100 / speed) ticks; e.g. 20 blocks at speed 7 takes 286 ticks.
        // A budget of 0 or less turns fitting off.
        if (budget > 0 && Math.ceil(len * 100.0 / speed) > budget) {
            int need = (int) Math.ceil(len * 100.0 / budget);
            // E.g. with a budget of 250, need = ceil(2000 / 250) = 8, and 8 * 10 <= 7 * 13 = 91,
            // so speed becomes 8.
            if (need * FIT_DEN <= speed * FIT_NUM) speed = need;
            else {
                // Past the cap the speed is raised by the full 13/10, rounded up and held at 127;
                // e.g. 7 becomes 10. The route is then cut to the distance that speed covers in
                // the budget: 150 ticks at 10 gives 15 blocks.
                speed = Math.min(127, (speed * FIT_NUM + FIT_DEN - 1) / FIT_DEN);
                corners = cut(corners, budget * speed / 100.0);
                len = length(corners);
                partial = true;
            }
        }
        r.speed = speed;
        if (!partial && exactFar(r, to)) {
            // Walk the path, then a second trip stands him at the scene's exact point.
            r.corners = null; r.length = len;
            long arrival = depart + (long) Math.ceil(len * 100.0 / speed);
            r.tripA = new Req.Trip((byte) 1, flags, depart, speed, points(corners), 15, facing, arrival + 10L);
            // Walking trips apply one tick before departure, while standing trips apply at their
            // start tick.
            r.applyA = depart - 1; // before trip A applies
            exact(r, to, arrival + 12L, speed, flags, activity, facing, in.actEnd(), false);
            paths++;
            return;
        }
        if (!partial) {
            r.corners = corners; r.length = len;
            r.tripA = new Req.Trip((byte) 1, flags, depart, speed, points(corners), activity, facing, in.actEnd());
            r.applyA = depart - 1;
            paths++;
            return;
        }
        // ── partial walk: path to the reachable stand, then reappear at the real target ──
        r.corners = null; r.length = len;
        long arrival = depart + (long) Math.ceil(len * 100.0 / speed);
        r.tripA = new Req.Trip((byte) 1, flags, depart, speed, points(corners), 15, facing, arrival + 10L);
        r.applyA = depart - 1;
        // Reappears at least 12 ticks after the walk ends, or at the end of the budget if that is
        // later.
        long reappear = Math.max(arrival + 12L, budget > 0 ? depart + budget : arrival + 12L);
        if (activity != 15) appearAt(r, to, reappear, speed, flags, activity, facing, in.actEnd());
        teleports++;
    }

    // ── background repaths ──────────────────────────────────────────────────────────────────────

    /** Replans the rest of a walking base request from its position at the repath tick, unless it has
     *  already arrived or (without a forced repath) its route is still clear. */
    private void planRepath(Req r) {
        Req b = r.base;
        // Only requests with walked corners and an end cell can repath.
        if (b.corners == null || b.endCell < 0) return; // only walked routes repath
        long t = r.repathTick;
        if (t >= b.arrival()) return;                   // arrived already — nothing left to repath
        if (!r.forceRepath && stillClear(b.corners)) return;
        int from = positionAt(b, t);
        // Snaps within 2 blocks here, where plan uses 3.
        if (from >= 0 && !g.walkable(from)) from = g.snap(g.cellX(from), g.cellZ(from), 2, false, false);
        if (from < 0) return;
        // Already at the end cell gives a single corner, which becomes a standing trip below.
        int[] corners = from == b.endCell ? new int[] { from } : path(from, b.endCell, t);
        // An unreachable or over-long route leaves the request without new trips.
        if (corners == null || corners.length > 64) return;
        double len = length(corners);
        // A repath never starts at a door, so bit 0 is cleared.
        int flags = b.tripA != null ? b.tripA.flags() & ~1 : b.in.flags() & ~1;
        int activity = b.tripA != null ? b.tripA.activity() : b.in.activity();
        int facing = b.tripA != null ? b.tripA.facing() : b.in.facing();
        r.endCell = b.endCell; r.speed = b.speed; r.start = t;
        if (corners.length < 2 || len < 1e-6) { stationary(r, b.endCell, t, b.speed, flags, activity, facing, b.in.actEnd()); return; }
        r.corners = corners; r.length = len;
        r.tripA = new Req.Trip((byte) 1, flags, t, b.speed, points(corners), activity, facing, b.in.actEnd());
        r.applyA = t;
        paths++;
    }

    // ── trip builders ───────────────────────────────────────────────────────────────────────────

    private void stationary(Req r, int cell, long start, int speed, int flags, int activity, int facing, long actEnd) {
        r.corners = null; r.start = start;
        r.tripA = new Req.Trip((byte) 2, flags, start, speed, List.of(point(cell)), activity, facing, actEnd);
        r.applyA = start;
    }

    /** Hop without a walkable route: stand at the start (or vanish), then reappear at the target after a
     *  delay based on the distance. */
    private void teleport(Req r, int from, int to, long depart, long budget, int speed, int flags, int activity, int facing, long actEnd) {
        r.corners = null; r.teleport = true; teleports++;
        if (from >= 0) r.tripA = new Req.Trip((byte) 2, 0, depart, speed, List.of(point(from)), 15, facing, depart + 10L);
        else r.tripA = new Req.Trip((byte) 0, 0, depart, speed, List.of(), 0, facing, depart);
        r.applyA = depart;
        // Activity 15 only leaves the figure standing or gone; no trip B is made.
        if (activity == 15) return; // a teleported exit has nowhere to go
        // With no start cell the distance is taken as 8 blocks. With no target cell the raw target
        // coordinates are used.
        double dist = from >= 0 ? Math.sqrt(sq((to >= 0 ? g.cellX(to) : r.tx) - g.cellX(from)) + sq((to >= 0 ? g.cellZ(to) : r.tz) - g.cellZ(from))) : 8.0;
        // The hidden hop takes 1.5 times the walking time, at most 400 ticks; e.g. 10 blocks at
        // speed 7 gives ceil(214.3) = 215. It is then held to the budget and kept to at least 12
        // ticks.
        long delay = Math.min(400L, (long) Math.ceil(1.5 * dist * 100.0 / Math.max(1, speed)));
        if (budget > 0) delay = Math.min(delay, budget);
        long reappear = depart + Math.max(12L, delay);
        if (to >= 0) appearAt(r, to, reappear, speed, flags, activity, facing, actEnd);
        else {
            // No walkable cell in reach: stand at the raw target coordinates.
            r.tripB = new Req.Trip((byte) 2, flags & ~1, reappear, speed,
                    List.of(TownFigure.Point.of(r.tx - g.ox, r.ty - g.oy, r.tz - g.oz)), activity, facing, actEnd);
            r.applyB = reappear;
        }
    }

    /** Trip B for a reappearance: far scene requests stand at the exact scene point; everything else appears
     *  at the resolved cell. */
    private void appearAt(Req r, int to, long start, int speed, int flags, int activity, int facing, long actEnd) {
        if (exactFar(r, to)) exact(r, to, start, speed, flags, activity, facing, actEnd, false);
        else appear(r, to, start, speed, flags, activity, facing, actEnd);
    }

    /** True for scene requests whose resolved cell centre is more than {@link #EXACT_REACH} blocks from the
     *  scene point. */
    private boolean exactFar(Req r, int to) {
        if (!r.scene || to < 0) return false;
        double dx = g.cellX(to) + 0.5 - r.sx, dz = g.cellZ(to) + 0.5 - r.sz;
        return dx * dx + dz * dz > EXACT_REACH * EXACT_REACH;
    }

    /** A standing trip at the scene point, using the resolved cell's floor height; immediate (trip A) when
     *  {@code now}, otherwise trip B. */
    private void exact(Req r, int to, long start, int speed, int flags, int activity, int facing, long actEnd, boolean now) {
        int s = to >= 0 ? g.stand16(to) : Integer.MIN_VALUE;
        // stand16 is in sixteenths of a block, so floorDiv also floors negative heights; e.g. 1048
        // gives block 65, less oy. With no floor the height falls back to 0.
        int y = s == Integer.MIN_VALUE ? 0 : Math.floorDiv(s, 16) - g.oy;
        Req.Trip t = new Req.Trip((byte) 2, flags & ~1, start, speed,
                List.of(TownFigure.Point.of((int) Math.floor(r.sx) - g.ox, y, (int) Math.floor(r.sz) - g.oz)),
                activity, facing, actEnd);
        if (now) { r.corners = null; r.start = start; r.tripA = t; r.applyA = start; }
        else { r.tripB = t; r.applyB = start; }
    }

    /** Arrival deadline for a scene request: shortly before the scene start when it is far enough ahead,
     *  otherwise a window based on the distance, clamped to 100..600 ticks. */
    private long sceneDeadline(Req r, int from, int to, long depart, int speed) {
        // A scene starting more than 10 ticks after departure sets the deadline 5 ticks before its
        // start.
        if (r.sceneT0 > depart + 10L) return r.sceneT0 - 5;
        double d = from >= 0 && to >= 0 ? Math.sqrt(sq(g.cellX(to) - g.cellX(from)) + sq(g.cellZ(to) - g.cellZ(from))) : 8.0;
        // E.g. 10 blocks at speed 7 gives ceil(285.7) + 60 = 346 ticks, inside 100..600, so the
        // deadline is depart + 341.
        long gather = Math.max(100L, Math.min(600L, (long) Math.ceil(2.0 * d * 100.0 / Math.max(1, speed)) + 60L));
        return depart + gather - 5;
    }

    /** Trip B: start at a walkable 4-neighbour of the target in the same component and within step height,
     *  walking into the target; else stand at the target. */
    private void appear(Req r, int to, long start, int speed, int flags, int activity, int facing, long actEnd) {
        // Cells are indexed i + j * n, with i along x and j along z.
        int n = g.n, ci = to % n, cj = to / n, from = -1;
        for (int d = 0; d < 4 && from < 0; d++) {
            int i = ci + WalkGrid.ringDx(d), j = cj + WalkGrid.ringDz(d);
            if (i < 0 || j < 0 || i >= n || j >= n) continue;
            int c = i + j * n;
            // 18 sixteenths is a step of 1.125 blocks.
            if (g.walkable(c) && g.component(c) == g.component(to) && Math.abs(g.stand16(c) - g.stand16(to)) <= 18)
                from = c;
        }
        if (from >= 0)
            r.tripB = new Req.Trip((byte) 1, flags | 1, start, speed, List.of(point(from), point(to)), activity, facing, actEnd);
        else
            r.tripB = new Req.Trip((byte) 2, flags & ~1, start, speed, List.of(point(to)), activity, facing, actEnd);
        r.applyB = start;
    }

    // ── pathing + helpers ───────────────────────────────────────────────────────────────────────

    /** Cached A*; null = unreachable (negative-cached for {@link #FAIL_TICKS}). */
    private int[] path(int from, int to, long tick) {
        // Ordered pair key: from in the high 32 bits, to in the low 32, so from→to and to→from are
        // separate entries.
        long key = ((long) from << 32) | (to & 0xFFFFFFFFL);
        int[] hit = cache.getAndMoveToFirst(key);
        if (hit != null) { hits++; return hit; }
        long neg = fails.get(key);
        // A missing key reads as 0, so 0 means no failure recorded; otherwise the failure holds
        // until the stored tick.
        if (neg != 0 && tick < neg) return null;
        int[] p = astar.find(g, from, to, limit);
        // The failure map is emptied wholesale once it passes CACHE entries rather than evicted
        // one by one.
        if (p == null) { failures++; if (fails.size() > CACHE) fails.clear(); fails.put(key, tick + FAIL_TICKS); return null; }
        cache.putAndMoveToFirst(key, p);
        // getAndMoveToFirst on every hit keeps recent routes at the front, so removeLast drops the
        // least recently used one.
        if (cache.size() > CACHE) cache.removeLast();
        return p;
    }

    private int snapAny(int x, int z, int rad) {
        int c = g.snap(x, z, rad, true, false);
        return c >= 0 ? c : g.snap(x, z, rad, false, false);
    }

    private int doorCell(Req r) {
        if (!r.hasDoor) return -1;
        int c = g.workCell(r.doorX, r.doorY, r.doorZ, 1);
        return c >= 0 ? c : snapAny(r.doorX, r.doorZ, 3);
    }

    /** Where the request's walk stands at {@code t}: interpolated along its corners while under way,
     *  otherwise its end cell. */
    private int positionAt(Req p, long t) {
        // A walk that is not under way stands at its end cell, or near its target when it has
        // none.
        if (p.corners == null || p.corners.length < 2 || p.speed <= 0 || t >= p.arrival())
            return p.endCell >= 0 ? p.endCell : snapAny(p.tx, p.tz, 6);
        // Blocks covered so far: elapsed ticks times speed / 100, never negative.
        double d = Math.max(0, (t - p.start) * p.speed / 100.0);
        int[] cs = p.corners;
        for (int i = 1; i < cs.length; i++) {
            double ax = g.cellX(cs[i - 1]), az = g.cellZ(cs[i - 1]);
            double bx = g.cellX(cs[i]), bz = g.cellZ(cs[i]);
            double seg = Math.sqrt(sq(bx - ax) + sq(bz - az));
            if (d <= seg && seg > 1e-9) {
                double u = d / seg;
                // Adding 0.5 and flooring rounds to the nearest block.
                int c = g.cellAt((int) Math.floor(ax + (bx - ax) * u + 0.5), (int) Math.floor(az + (bz - az) * u + 0.5));
                // If the interpolated cell is not walkable, the segment's first corner is used.
                return c >= 0 && g.walkable(c) ? c : cs[i - 1];
            }
            d -= seg;
        }
        return cs[cs.length - 1];
    }

    /** Whether the route still stands: every corner walkable and every step still passable. */
    private boolean stillClear(int[] cs) {
        for (int i = 0; i < cs.length; i++) {
            if (!g.walkable(cs[i])) return false;
            if (i == 0) continue;
            int a = cs[i - 1], b = cs[i];
            int di = Math.abs(a % g.n - b % g.n), dj = Math.abs(a / g.n - b / g.n);
            // Long segments are rechecked with a line-of-sight test. Single steps only need a
            // height difference of at most 18 sixteenths.
            if (Math.max(di, dj) > 1)        { if (!GridPath.clear(g, a, b)) return false; } // long segment
            else if (Math.abs(g.stand16(a) - g.stand16(b)) > 18) return false;  // step too high
            if (di == 1 && dj == 1) { // diagonal: both flank cells must be walkable and not too high
                // The flank cells are b's column in a's row and a's column in b's row.
                int oa = b % g.n + (a / g.n) * g.n, ob = a % g.n + (b / g.n) * g.n;
                if (!g.walkable(oa) || !g.walkable(ob)) return false;
                // A flank may stand at most 10 sixteenths above the higher end of the diagonal.
                int top = Math.max(g.stand16(a), g.stand16(b)) + 10;
                if (g.stand16(oa) > top || g.stand16(ob) > top) return false;
            }
        }
        return true;
    }

    /** Cell of component {@code comp} nearest to {@code to}, by a linear scan of the grid. */
    private int nearestInComponent(int comp, int to) {
        if (comp < 0) return -1;
        int best = -1; long bd = Long.MAX_VALUE, ti = to % g.n, tj = to / g.n;
        for (int c = 0; c < g.cells; c++) {
            if (g.component(c) != comp) continue;
            long di = c % g.n - ti, dj = c / g.n - tj;
            long d = di * di + dj * dj;
            if (d < bd) { bd = d; best = c; }
        }
        return best;
    }

    private double length(int[] cs) {
        double len = 0;
        for (int i = 1; i < cs.length; i++)
            len += Math.sqrt(sq(g.cellX(cs[i]) - g.cellX(cs[i - 1])) + sq(g.cellZ(cs[i]) - g.cellZ(cs[i - 1])));
        return len;
    }

    /** Trim a polyline to a blocks budget, interpolating the final waypoint on its segment. */
    private int[] cut(int[] cs, double maxLen) {
        int n = 0;
        tmpCorners[n++] = cs[0];
        double d = maxLen;
        // Stops at 64 waypoints, the size of tmpCorners.
        for (int i = 1; i < cs.length && n < tmpCorners.length; i++) {
            double ax = g.cellX(cs[i - 1]), az = g.cellZ(cs[i - 1]);
            double bx = g.cellX(cs[i]), bz = g.cellZ(cs[i]);
            double seg = Math.sqrt(sq(bx - ax) + sq(bz - az));
            if (d >= seg) { tmpCorners[n++] = cs[i]; d -= seg; continue; }
            double u = seg > 1e-9 ? d / seg : 0;
            int c = g.cellAt((int) Math.floor(ax + (bx - ax) * u + 0.5), (int) Math.floor(az + (bz - az) * u + 0.5));
            // The interpolated end is kept only if it is a new, walkable cell with a clear line
            // from the last waypoint. Otherwise the cut route ends at the last whole corner.
            if (c >= 0 && c != tmpCorners[n - 1] && g.walkable(c) && GridPath.clear(g, tmpCorners[n - 1], c))
                tmpCorners[n++] = c;
            break;
        }
        // tmpCorners is reused across calls, so the result must be copied out.
        return Arrays.copyOf(tmpCorners, n);
    }

    private TownFigure.Point point(int c) {
        int s = g.stand16(c);
        int y = s == Integer.MIN_VALUE ? 0 : Math.floorDiv(s, 16) - g.oy;
        return TownFigure.Point.of(g.cellX(c) - g.ox, y, g.cellZ(c) - g.oz);
    }

    private List<TownFigure.Point> points(int[] cs) {
        List<TownFigure.Point> out = new ArrayList<>(cs.length);
        for (int c : cs) out.add(point(c));
        // List.copyOf returns an unmodifiable list.
        return List.copyOf(out);
    }

    private static double sq(double v) { return v * v; }

    static boolean fishing(int activity) { return activity == 33 || activity == 45; }

    /** Direction → yaw byte (360° → 256). */
    static int yawByte(double dx, double dz) {
        // Yaw 0 faces +z. Facing +x gives atan2(-1, 0) = -90°, which is -64 and wraps to 192;
        // facing -x gives 64.
        double deg = Math.toDegrees(Math.atan2(-dx, dz));
        // floorMod folds negative angles into 0..255, and a rounded value of 256 wraps to 0.
        return (int) Math.floorMod(Math.round(deg * 256.0 / 360.0), 256L);
    }
}

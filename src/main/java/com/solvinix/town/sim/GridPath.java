package com.solvinix.town.sim;

import java.util.Arrays;

/**
 * Clearance A* over a {@link WalkGrid}, with optional cost-class preferences
 * baked into the cost function. Cells on different {@link WalkGrid#component}s
 * are treated as unreachable up front so a failed search never floods the map.
 * Returns null on every failure.
 *
 * The preference heuristic floor depends on {@link WalkGrid#streetCells()}:
 * with no street cells the cheapest preferred step is a bare-yard step.
 *
 * Allocation discipline: every buffer (g-scores, parents, stamps, heap, result
 * scratch) is a long-lived field reused across {@link #find} calls via a
 * generation stamp, so a query allocates only the returned path array. One
 * GridPath per thread (each has its own fields).
 */
public final class GridPath {
  /** Bounds of the A* expansion budget returned by {@link #defaultLimit}. */
  public static final int NODES_MIN = 4000, NODES_MAX = 12000;
  /** How far {@link #smooth} may peek ahead for a line-of-sight shortcut. */
  private static final int LOOKAHEAD = 24;

  /** Cost classes for the preferred search: street, bare yard, garden, alley, rail. */
  public static final int K_STREET = 0, K_BARE = 1, K_GARDEN = 2, K_ALLEY = 3, K_RAIL = 4;
  /** Straight-step cost per class. */
  private static final int[] PREF_STRAIGHT = {10, 15, 30, 40, 60};
  /** Diagonal-step cost per class. */
  private static final int[] PREF_DIAG = {14, 21, 42, 56, 84};
  /** Multiplier for stepping onto a cell with the high flag bit set, except at
   *  the query's endpoints and on rail. */
  public static final int DOORSTEP_MUL = 2;

  public static int costClass(byte flags) {
    // Classes are tested in order rail, alley, garden, street, so a cell carrying several bits
    // takes the first class that matches.
    if ((flags & 0x02) != 0) return K_RAIL;
    if ((flags & 0x04) != 0) return K_ALLEY;
    if ((flags & 0x40) != 0) return K_GARDEN;
    if ((flags & 0x20) != 0) return K_STREET;  // street beats bare
    return K_BARE;
  }

  /** Straight/diagonal move cost at the 10x scale (diagonal = 14). Without
   *  preferences only flag bits 0x02 and 0x04 raise the cost; with preferences
   *  the class table applies and cells with any bit above 0x7f pay the
   *  doorstep multiplier unless {@code endpoint} is set or the cell is rail. */
  public static int moveCost(byte flags, boolean diag, boolean prefer, boolean endpoint) {
    if (!prefer) {
      final int base = diag ? 14 : 10;
      // Without preferences, rail steps cost 6x and alley steps 4x; every other cell costs the
      // plain 10/14.
      if ((flags & 0x02) != 0) return base * 6;
      if ((flags & 0x04) != 0) return base * 4;
      return base;
    }
    final int k = costClass(flags);
    final int c = diag ? PREF_DIAG[k] : PREF_STRAIGHT[k];
    return ((flags & ~0x7f) != 0 && !endpoint && k != K_RAIL)
        ? c * DOORSTEP_MUL : c;
  }

  /** Smallest possible straight/diagonal step cost, so the octile distance
   *  below never overestimates. */
  public static int minStraight(boolean prefer, boolean hasStreet) {
    return (prefer && !hasStreet) ? 15 : 10;
  }
  public static int minDiag(boolean prefer, boolean hasStreet) {
    return (prefer && !hasStreet) ? 21 : 14;
  }

  /** Octile distance at the given straight and diagonal step costs. */
  public static int octile(int dx, int dz, int straight, int diag) {
    final int lo = Math.min(dx, dz);
    // Example: dx=5, dz=3 at 10/14 gives 10*8 + (14-20)*3 = 62, which equals three diagonals plus
    // two straights.
    return straight * (dx + dz) + (diag - 2 * straight) * lo;
  }

  /** Straight-line length at the 10x scale, via integer square root. */
  public static long line10(int di, int dj) {
    // Example: di=3, dj=4 gives isqrt(2500) = 50.
    return SimHash.isqrt(100L * ((long) di * di + (long) dj * dj));
  }

  /** A polyline's length at the same scale, summed leg by leg. */
  public static long length10(int[] corners, int n) {
    long len = 0;
    for (int i = 1; i < corners.length; i++) {
      len += line10(corners[i] % n - corners[i - 1] % n,
          corners[i] / n - corners[i - 1] / n);
    }
    return len;
  }

  /** The detour policy: a path is too long when its smoothed length exceeds
   *  the reference length by more than DETOUR_NUM / DETOUR_DEN. */
  public static final int DETOUR_NUM = 14, DETOUR_DEN = 10;

  public static boolean overDetour(int[] corners, int n) {
    if (corners == null || corners.length < 2) return false;
    final int a = corners[0], b = corners[corners.length - 1];
    // The ratio is compared by cross-multiplying, so no division is needed. Example: with a
    // straight line of 50, a length of 71 gives 710 > 700 and counts as over the limit.
    return length10(corners, n) * DETOUR_DEN
        > line10(b % n - a % n, b / n - a / n) * DETOUR_NUM;
  }

  public static boolean overShortest(int[] pref, int[] shortest, int n) {
    if (shortest == null) return false; // no shortest path: keep the preferred one
    if (pref == null) return true;
    return length10(pref, n) * DETOUR_DEN > length10(shortest, n) * DETOUR_NUM;
  }

  /* Reused per-grid work arrays (reallocated only when the grid gets bigger).
   * A cell is "seen in this search" iff stamp[c] == gen; closedStamp[c] == gen
   * marks it finalized. */
  private int[] g = new int[0], parent = new int[0], stamp = new int[0], closedStamp = new int[0];
  /** Min-heap of packed long keys (ascending = lowest-f first pop). Packing
   *  [f:21 | h:21 | cell:21] sorts by f, then by h (closer to the goal first),
   *  then by cell. */
  private long[] heap = new long[1024];
  private int heapSize = 0, gen = 0;
  private int[] tmp = new int[4096];

  /** Nodes the last query expanded. */
  private int lastExpanded;
  /** True unless the last query produced a path. */
  private boolean lastFailure;
  /** Whether {@link #find} checks the preferred path against the detour policy. */
  boolean detourCap = true;
  public int lastExpanded() { return lastExpanded; }
  public boolean lastFailure() { return lastFailure; }

  /** The default A* budget for a grid: 80% of the walkable cells, clamped to
   *  [{@link #NODES_MIN}, {@link #NODES_MAX}]. */
  public static int defaultLimit(WalkGrid gr) {
    // Example: 10000 walkable cells gives 8000 nodes, while 2000 gives 1600, which is clamped up
    // to 4000.
    return Math.max(NODES_MIN, Math.min(NODES_MAX, gr.walkableCount() * 4 / 5));
  }

  private static final int[] DI = {1, -1, 0, 0, 1, 1, -1, -1};
  private static final int[] DJ = {0, 0, 1, -1, 1, -1, 1, -1};
  /** Body radius in cells. */
  public static final double BODY_R = 0.35;

  /**
   * Finds the preferred path. When there is none, or (with {@link #detourCap})
   * it exceeds the straight-line distance by more than the detour ratio, a
   * plain shortest search runs too, and the shortest path is used when the
   * preferred one is more than the detour ratio longer than it.
   */
  public int[] find(WalkGrid gr, int from, int to, int maxNodes) {
    lastExpanded = 0; lastFailure = true;
    if (!gr.walkable(from) || !gr.walkable(to)) return null;
    if (from == to) { lastFailure = false; return new int[]{ from }; }
    // Cells on different components can never connect, so the query fails without spending any of
    // the budget.
    if (gr.component(from) != gr.component(to)) return null;  // different islands, no spend

    final int[] raw = search(gr, from, to, maxNodes, true);
    int[] pref = raw == null ? null : smooth(gr, raw, true);
    // search overwrites lastExpanded, so the first search's count is saved here and added back
    // after the fallback search.
    final int spent = lastExpanded;
    if ((raw == null || detourCap && overDetour(pref, gr.n))) {
      final int[] rawS = search(gr, from, to, maxNodes, false);
      lastExpanded += spent;
      final int[] shortest = rawS == null ? null : smooth(gr, rawS, false);
      // A null shortest path keeps pref; a null pref takes the shortest path. The fallback only
      // wins when pref is more than 1.4x its length.
      if (overShortest(pref, shortest, gr.n)) pref = shortest;
    }
    if (pref == null) return null;
    lastFailure = false;
    return pref;
  }

  /** The plain distance-minimal path (no preferences). */
  public int[] findShortest(WalkGrid gr, int from, int to, int maxNodes) {
    lastExpanded = 0; lastFailure = true;
    if (!gr.walkable(from) || !gr.walkable(to)) return null;
    if (from == to) { lastFailure = false; return new int[]{ from }; }
    if (gr.component(from) != gr.component(to)) return null;
    final int[] raw = search(gr, from, to, maxNodes, false);
    if (raw == null) return null;
    lastFailure = false;
    return smooth(gr, raw, false);
  }

  private void ensure(int cells) {
    if (g.length < cells) {
      g = new int[cells]; parent = new int[cells];
      stamp = new int[cells]; closedStamp = new int[cells];
      // Fresh arrays are all zero, so gen restarts and the ++ below makes it 1, which no zeroed
      // stamp can match.
      gen = 0;
    }
    // Once gen reaches Integer.MAX_VALUE the stamps are cleared, so an old stamp can never equal a
    // reused generation.
    if (++gen == Integer.MAX_VALUE) {  // clear on wrap
      java.util.Arrays.fill(stamp, 0); java.util.Arrays.fill(closedStamp, 0);
      gen = 1;
    }
  }

  /** Step cost for a -> c (adjacent cells), plus a flat surcharge when the
   *  stand height changes by more than 10. */
  private static int cost(WalkGrid gr, int a, int c, boolean diag, boolean prefer, boolean endpoint) {
    int base = moveCost(gr.cellFlags[c], diag, prefer, endpoint);
    // The +10 surcharge applies to steps that change height by 11 to 18; larger changes are
    // already rejected by step().
    if (Math.abs(gr.stand16[c] - gr.stand16[a]) > 10) base += 10;
    return base;
  }

  private static boolean step(WalkGrid gr, int a, int b) {
    // A step is allowed only onto a walkable cell within 18 height units of the current one.
    return gr.walkable(b) && Math.abs(gr.stand16[a] - gr.stand16[b]) <= 18;
  }

  /** Octile distance to the goal at the per-search step-cost floors (see
   *  {@link #octile}). */
  private static int heuristic(WalkGrid gr, int a, int b, int hs, int hd) {
    final int dx = Math.abs(a % gr.n - b % gr.n);
    final int dz = Math.abs(a / gr.n - b / gr.n);
    return octile(dx, dz, hs, hd);
  }

  /** Public access to the heap key packing. */
  public static long heapKey(int f, int h, int cell) { return key(f, h, cell); }

  /** Pack (f, h, cell) into one long so natural ascending order IS the
   *  expansion order. f and h are clamped to 21 bits. */
  private static long key(int f, int h, int cell) {
    // f and h are capped at 2^21 - 1 so they cannot overflow into the next field; keys at the cap
    // tie on f and h and then order by cell. Example: key(62, 40, 7) sorts before key(62, 41, 3),
    // because h breaks the f tie.
    return ((long) Math.min(f, (1 << 21) - 1) << 42)
        |  ((long) Math.min(h, (1 << 21) - 1) << 21)
        | cell;
  }

  /** prefer=true runs the preferred search with class costs; prefer=false
   *  runs the plain distance-minimal search. */
  private int[] search(WalkGrid gr, int from, int to, int maxNodes, boolean prefer) {
    ensure(gr.cells);
    heapSize = 0;
    g[from] = 0; parent[from] = -1; stamp[from] = gen;
    final boolean streets = gr.streetCells() > 0;
    // The heuristic uses the cheapest step this search can take. Without street cells the
    // preferred floor is the bare 15/21, which keeps h admissible while still guiding the search.
    final int hs = minStraight(prefer, streets), hd = minDiag(prefer, streets);
    final int h0 = heuristic(gr, from, to, hs, hd);
    push(key(h0, h0, from));
    int expanded = 0;
    final int n = gr.n;
    while (heapSize > 0) {
      // The low 21 bits of a key hold the cell, so cell indices must stay below 2^21 or they bleed
      // into the h field.
      final int c = (int) (pop() & ((1L << 21) - 1));
      // The same cell can sit in the heap several times after its g improves, so stale copies are
      // skipped on pop instead of being removed from the heap.
      if (closedStamp[c] == gen) { continue; }
      closedStamp[c] = gen;
      // The goal test comes before the budget count, so reaching the goal on the pop after
      // maxNodes expansions still succeeds.
      if (c == to) { break; }
      if (++expanded > maxNodes) { lastExpanded = expanded; return null; }  // budget exhausted
      final int ci = c % n, cj = c / n;
      for (int d = 0; d < 8; d++) {
        final int i = ci + DI[d], j = cj + DJ[d];
        // The grid is n by n, and cell = i + j*n.
        if (i < 0 || j < 0 || i >= n || j >= n) continue;
        final int nc = i + j * n;
        if (closedStamp[nc] == gen) continue;
        if (!step(gr, c, nc)) continue;
        final boolean diag = d >= 4;
        if (diag) {
          // No corner cutting: both orthogonal neighbours must be steppable
          // and must not stand above the diagonal's ends.
          final int a = (ci + DI[d]) + cj * n, b = ci + (cj + DJ[d]) * n;
          if (!step(gr, c, a) || !step(gr, c, b)) continue;
          // This is checked after both orthogonal cells are known to be steppable, so a diagonal
          // cannot clip a raised corner.
          if (!diagFlat(gr.stand16, c, nc, a, b)) continue;
        }
        // Both query endpoints are exempt from the doorstep multiplier, so a start or goal on a
        // flagged cell is not penalised.
        final int ng = g[c] + cost(gr, c, nc, diag, prefer, nc == to || nc == from);
        if (stamp[nc] != gen || ng < g[nc]) {
          stamp[nc] = gen; g[nc] = ng; parent[nc] = c;
          final int h = heuristic(gr, nc, to, hs, hd);
          push(key(ng + h, h, nc));
        }
      }
    }
    lastExpanded = expanded;
    if (closedStamp[to] != gen) return null;  // goal not reached
    // A path never repeats a cell, so `cells` entries always hold it.
    if (tmp.length < gr.cells) tmp = new int[gr.cells];  // result length <= cells
    int len = 0;
    // The parent chain runs from the goal back to the start; the copy below reverses it into
    // start-to-goal order.
    for (int c = to; c != -1 && len < tmp.length; c = parent[c]) tmp[len++] = c;
    final int[] out = new int[len];
    for (int k = 0; k < len; k++) out[k] = tmp[len - 1 - k];
    return out;
  }

  private void push(long k) {
    // The heap doubles when full and is kept across queries.
    if (heapSize == heap.length) { heap = java.util.Arrays.copyOf(heap, heapSize * 2); }
    int i = heapSize++;
    while (i > 0) {
      final int p = (i - 1) >> 1;
      // Sift-up moves parents down into the hole and writes k only once, at its final slot.
      if (heap[p] <= k) break;
      heap[i] = heap[p]; i = p;
    }
    heap[i] = k;
  }

  /** Remove and return the minimum key. Caller guards heapSize > 0. */
  private long pop() {
    final long top = heap[0];
    final long last = heap[--heapSize];
    int i = 0;
    for (;;) {
      final int l = 2 * i + 1;
      if (l >= heapSize) break;
      final int rr = l + 1;
      final int m = (rr < heapSize && heap[rr] < heap[l]) ? rr : l;
      if (heap[m] >= last) break;
      heap[i] = heap[m]; i = m;
    }
    // When the heap has just become empty, `last` was the top itself and is not written back.
    if (heapSize > 0) heap[i] = last;
    return top;
  }

  /**
   * Line-of-sight string-pulling: from each kept corner, jump to the farthest
   * cell within {@link #LOOKAHEAD} that is {@link #clear} (and, for the
   * preferred search, {@link #keepsCosts}).
   */
  private int[] smooth(WalkGrid gr, int[] raw, boolean prefer) {
    // Paths of one or two cells have nothing to shortcut and are returned as the same array.
    if (raw.length <= 2) return raw;
    int len = 0;
    if (tmp.length < raw.length) tmp = new int[raw.length];
    tmp[len++] = raw[0];
    for (int i = 0; i < raw.length - 1; ) {
      // best starts at the next raw cell, so the loop always advances even when no shortcut is
      // clear.
      int best = i + 1;
      final int limit = Math.min(raw.length - 1, i + LOOKAHEAD);
      // Candidates are tried from farthest to nearest, so the first one that passes is the longest
      // shortcut within LOOKAHEAD.
      for (int j = limit; j > i + 1; j--) {
        if (clear(gr, raw[i], raw[j]) && (!prefer || keepsCosts(gr, raw[i], raw[j]))) { best = j; break; }
      }
      if (len < tmp.length) tmp[len++] = raw[best];
      i = best;
    }
    return java.util.Arrays.copyOf(tmp, len);
  }

  /**
   * Grid line-of-sight: the centreline and both side samples must stay on
   * walkable cells with bounded height steps, the walk must not enter or leave
   * narrow cells before b, the heights seen must stay within a band set by the
   * endpoints' difference, and the {@link #bodySweep} must pass.
   */
  public static boolean clear(WalkGrid gr, int a, int b) {
    final double ax = a % gr.n + 0.5, az = a / gr.n + 0.5;
    final double bx = b % gr.n + 0.5, bz = b / gr.n + 0.5;
    final double dx = bx - ax, dz = bz - az;
    final double dist = StrictMath.sqrt(dx * dx + dz * dz);
    if (dist < 1e-6) return true;
    // Side samples sit 0.3 cells to each side of the centreline, perpendicular to the direction of
    // travel.
    final double px = -dz / dist * 0.3, pz = dx / dist * 0.3;
    int prev = a;
    final int steps = (int) StrictMath.ceil(dist / 0.25);
    boolean prevNarrow = (gr.cellFlags[a] & 0x04) != 0;
    final int hA = gr.stand16[a];
    int lo = hA, hi = hA;                                  // min/max stand-Z over the body track
    // The height band is the endpoints' difference plus 10. Example: stands of 20 and 30 allow hi
    // - lo up to 20 anywhere along the track.
    final int room = Math.abs(gr.stand16[b] - hA) + 10;
    for (int s = 1; s <= steps; s++) {
      final double t = (double) s / steps, x = ax + dx * t, z = az + dz * t;
      final int c = sample(gr, x, z);
      if (c < 0 || !gr.walkable(c) || Math.abs(gr.stand16[c] - gr.stand16[prev]) > 18) return false;
      final boolean narrow = (gr.cellFlags[c] & 0x04) != 0;
      // Bit 0x04 marks narrow cells. The line may enter or leave them only at b itself.
      if (narrow != prevNarrow && c != b) return false;        // no narrow-state change before b
      // both side samples must be standable here
      final int l = sample(gr, x + px, z + pz), r = sample(gr, x - px, z - pz);
      if (l < 0 || r < 0 || !gr.walkable(l) || !gr.walkable(r)) return false;
      if (Math.abs(gr.stand16[l] - gr.stand16[c]) > 18 || Math.abs(gr.stand16[r] - gr.stand16[c]) > 18) return false;
      final int hc = gr.stand16[c], hl = gr.stand16[l], hr = gr.stand16[r];
      lo = Math.min(lo, Math.min(hc, Math.min(hl, hr)));
      hi = Math.max(hi, Math.max(hc, Math.max(hl, hr)));
      if (hi - lo > room) return false;
      prev = c; prevNarrow = narrow;
    }
    return bodySweep(gr.n, gr.cellFlags, gr.stand16, a, b);
  }

  /** A diagonal step c -> nc passes both orthogonal neighbours, so neither may
   *  stand more than 10 above the higher of the step's two ends. */
  public static boolean diagFlat(int[] stand16, int c, int nc, int a, int b) {
    final int top = Math.max(stand16[c], stand16[nc]) + 10;
    return stand16[a] <= top && stand16[b] <= top;
  }

  /**
   * Checks every cell the widened body lane from a to b can touch (endpoints
   * exempt): it must be inside the grid and walkable, and must not stand more
   * than 10 above the lane's floor where the lane passes it.
   */
  public static boolean bodySweep(int n, byte[] cf, int[] st, int a, int b) {
    final double ax = a % n + 0.5, az = a / n + 0.5;
    final double bx = b % n + 0.5, bz = b / n + 0.5;
    final double dx = bx - ax, dz = bz - az, len2 = dx * dx + dz * dz;
    if (len2 < 1e-12) return true;
    final double len = StrictMath.sqrt(len2);
    final double nx = -dz / len, nz = dx / len;
    final double anx = nx < 0 ? -nx : nx, anz = nz < 0 ? -nz : nz;
    final double offset = nx * ax + nz * az;
    // Because |nx|+|nz| >= 1, this reach is never smaller than BODY_R plus the cell's projected
    // half-width, so no cell the body could touch is skipped.
    final double reach = 0.85 * (anx + anz);
    final double reachCell = 0.85;                      // body radius plus half a cell
    final int i0 = (int) StrictMath.floor(Math.min(ax, bx) - BODY_R);
    final int i1 = (int) StrictMath.ceil(Math.max(ax, bx) + BODY_R) - 1;
    final int j0 = (int) StrictMath.floor(Math.min(az, bz) - BODY_R);
    final int j1 = (int) StrictMath.ceil(Math.max(az, bz) + BODY_R) - 1;
    final int steps = (int) StrictMath.ceil(len / 0.25);
    for (int j = j0; j <= j1; j++) for (int i = i0; i <= i1; i++) {
      final double qx = i + 0.5, qz = j + 0.5;
      final double off = nx * qx + nz * qz - offset;
      if (off >= reach || -off >= reach) continue;      // lane body cannot reach this cell
      // A reachable cell outside the grid fails the whole sweep; no partial lane is accepted.
      if (i < 0 || j < 0 || i >= n || j >= n) return false;
      final int k = i + j * n;
      if (k == a || k == b) continue;                   // endpoints are exempt
      // Bit 0x01 is checked as the floor bit here and in the centreline scans below.
      if ((cf[k] & 0x01) == 0) return false;            // missing floor under the wide body
      // Parameter interval of the lane near this cell.
      double t0 = 0, t1 = 1;
      if (dx != 0) {
        // Slab clipping on each axis narrows [0,1] to the part of the lane whose centreline passes
        // within 0.85 of this cell's centre.
        final double u = (qx - reachCell - ax) / dx, v = (qx + reachCell - ax) / dx;
        t0 = Math.max(t0, Math.min(u, v)); t1 = Math.min(t1, Math.max(u, v));
      }
      if (dz != 0) {
        final double u = (qz - reachCell - az) / dz, v = (qz + reachCell - az) / dz;
        t0 = Math.max(t0, Math.min(u, v)); t1 = Math.min(t1, Math.max(u, v));
      }
      if (t0 > t1) continue;
      final double tm = (t0 + t1) * 0.5;
      final int mi = (int) StrictMath.floor(ax + dx * tm), mj = (int) StrictMath.floor(az + dz * tm);
      // Fast path: if the centreline cell at the middle of the interval has a floor and is no more
      // than 10 below this cell, the cell passes without the scan.
      if (mi >= 0 && mj >= 0 && mi < n && mj < n && (cf[mi + mj * n] & 0x01) != 0
          && st[k] <= st[mi + mj * n] + 10) continue;
      // Otherwise compare against the highest walkable centreline cell over the interval.
      final int s0 = (int) StrictMath.floor(t0 * steps), s1 = (int) StrictMath.ceil(t1 * steps);
      int floor = Integer.MIN_VALUE;
      for (int s = s0; s <= s1; s++) {
        final double t = (double) s / steps;
        final int ci = (int) StrictMath.floor(ax + dx * t), cj = (int) StrictMath.floor(az + dz * t);
        if (ci < 0 || cj < 0 || ci >= n || cj >= n) continue;
        final int c = ci + cj * n;
        if ((cf[c] & 0x01) != 0 && st[c] > floor) floor = st[c];
      }
      // Fails when no centreline sample in the interval has a floor, or when the cell stands more
      // than 10 above the highest one.
      if (floor == Integer.MIN_VALUE || st[k] > floor + 10) return false;
    }
    return true;
  }

  /**
   * A preferred-path shortcut must not switch between street and non-street
   * cells, nor cross cells carrying cost bits (0x40 and up) that neither
   * endpoint has.
   */
  public static boolean keepsCosts(WalkGrid gr, int a, int b) {
    final double ax = a % gr.n + 0.5, az = a / gr.n + 0.5;
    final double bx = b % gr.n + 0.5, bz = b / gr.n + 0.5;
    final double dx = bx - ax, dz = bz - az, len = StrictMath.sqrt(dx * dx + dz * dz);
    if (len < 1e-6) return true;
    final int steps = (int) StrictMath.ceil(len / 0.25);
    // Only flag bits above 0x3f count as cost bits; either endpoint having such a bit permits it
    // along the way.
    final int allowed = (gr.cellFlags[a] | gr.cellFlags[b]) & ~0x3f;
    final boolean prevStreet = (gr.cellFlags[a] & 0x20) != 0;
    for (int s = 1; s <= steps; s++) {
      final double t = (double) s / steps;
      final int c = sample(gr, ax + dx * t, az + dz * t);
      if (c < 0) return false;
      if (c == b) continue;
      final byte f = gr.cellFlags[c];
      // Street state is fixed by a, so a shortcut may not move onto or off street cells before b.
      if (((f & 0x20) != 0) != prevStreet) return false;
      if ((f & ~0x3f & ~allowed) != 0) return false;
    }
    return true;
  }

  private static int sample(WalkGrid gr, double x, double z) {
    final int i = (int) StrictMath.floor(x), j = (int) StrictMath.floor(z);
    return (i < 0 || j < 0 || i >= gr.n || j >= gr.n) ? -1 : i + j * gr.n;
  }
}

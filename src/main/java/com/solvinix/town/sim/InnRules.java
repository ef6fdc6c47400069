package com.solvinix.town.sim;

import java.util.Arrays;

/**
 * Rules for what happens inside a closed, roofed shop: opening hours, the
 * seats, tables, counter and work spots of a room, and the walking paths
 * between them.
 *
 * Determinism contract:
 *  1. Open/closed and last-arrival are pure f(timeOfDay). No state, so a
 *     close is in force in the next tick no matter what happened before.
 *  2. A customer's timeline is pure f(salt, day, id, round): when he ranks,
 *     how long he stays, which table and seat he takes.
 *  3. Walking times come from the cell layout alone; speed does not change
 *     WHAT a customer does, only where he is at the time you look.
 *
 * Pure: no Minecraft types, no clock. Same inputs, same answer.
 */
public final class InnRules {

    // ----- kinds --------------------------------------------------------
    public static final byte K_FLOOR = 0, K_SEAT = 1, K_TABLE = 2, K_BARREL = 3,
            K_BLOCK = 4, K_LECTERN = 5, K_ANVIL = 6, K_FURNACE = 7, K_MAX = 7;

    /** Building kind values. */
    public static final int B_TAVERNE = 0;
    public static final int B_FORGE = 2;
    public static final int B_CHAPELLE = 3;
    public static final int B_ECOLE = 4;

    // ----- layout -------------------------------------------------------

    public static final int MAX_CELLS = 256;
    public static final int MAX_SEATS = 12;
    public static final int MAX_TABLES = 8;

    /** Cells are indexed within this many blocks of the door on each side. */
    private static final int SPAN = 21;
    private static final int W = 2 * SPAN + 1;

    private InnRules() {}

    /** Building kinds that have an interior layout. */
    public static boolean interior(int type) {
        return type == B_TAVERNE || type == B_FORGE || type == B_CHAPELLE || type == B_ECOLE;
    }

    // Cardinal directions first, then diagonals; tie-breaks depend on this order.
    private static final int[] DX = {0, 1, 0, -1, 1, 1, -1, -1};
    private static final int[] DZ = {-1, 0, 1, 0, -1, 1, 1, -1};

    // ----- timing -------------------------------------------------------

    public static final int TAV_CYCLE = 600;
    public static final int TAV_LEG = 140;
    public static final int TAV_SERVE_END = 280;
    public static final int TOAST_PERIOD = 900;
    public static final int TOAST_LEN = 70;
    public static final int CLINK_AT = 38;
    public static final int STAY_MIN = 1200;
    public static final int STAY_MAX = 3600;
    public static final int SPEED = 7;
    public static final int OPEN_AT = 12000;
    public static final int LAST_ARRIVAL = 20000;
    public static final int CLOSE_AT = 21000;

    // hash tags, one per drawn quantity
    static final long T_TABLE = 502558L;
    static final long T_RANK = 19068L;
    static final long T_STAY = 22439L;
    static final long T_SEAT = 24231L;

    /** Whether the tavern is open at this time of day. */
    public static boolean open(long dayTime) {
        // floorMod keeps negative day times within 0..23999, so the same hour gives the same
        // answer on every day.
        long t = Math.floorMod(dayTime, 24000L);
        return t >= OPEN_AT && t < CLOSE_AT;
    }

    /** Ticks until the tavern closes, 0 when it is closed. */
    public static int untilClose(long dayTime) {
        long t = Math.floorMod(dayTime, 24000L);
        // Example: at t = 20000 this returns 21000 - 20000 = 1000.
        return t >= OPEN_AT && t < CLOSE_AT ? (int) (CLOSE_AT - t) : 0;
    }

    /** Whether new customers may still arrive. */
    public static boolean arrivals(long dayTime) {
        long t = Math.floorMod(dayTime, 24000L);
        return t >= OPEN_AT && t < LAST_ARRIVAL;
    }

    /** Time of day at which the current opening of this building kind ends, -1 when it is closed. */
    public static int closeAt(int type, long dayTime, boolean raining) {
        long t = Math.floorMod(dayTime, 24000L);
        switch (type) {
            case B_TAVERNE:
                return t >= 12000L && t < 21000L ? 21000 : -1;
            case B_FORGE:
                // Outside its evening window, the forge opens only in rain, and then from 1000 to
                // 11000.
                if (t >= 13800L && t < 16500L) {
                    return 16500;
                }
                return raining && t >= 1000L && t < 11000L ? 11000 : -1;
            case B_CHAPELLE:
                return t >= 13800L && t < 17000L ? 17000 : -1;
            case B_ECOLE:
                if (t >= 13800L && t < 16000L) {
                    return 16000;
                }
                return raining && t >= 1000L && t < 11000L ? 11000 : -1;
            default:
                return -1;
        }
    }

    /** Ticks until this building kind closes, 0 when it is closed. */
    public static int untilClose(int type, long dayTime, boolean raining) {
        int c = closeAt(type, dayTime, raining);
        // closeAt only returns c while t < c, so the difference is always positive.
        return c < 0 ? 0 : (int) (c - Math.floorMod(dayTime, 24000L));
    }

    /** Table served on round k, -1 when there are no tables. */
    public static int tavernTable(long seed, long k, int tables) {
        return tables <= 0 ? -1 : SimHash.mod(SimHash.mix(seed, k, T_TABLE), tables);
    }

    /** Speed needed to cover a leg of this length within TAV_LEG ticks, clamped to 7..20. */
    public static int legSpeed(double len) {
        // For a 14-block leg: ceil(1400 / 140) = 10. A 5-block leg gives 4, which is raised to 7.
        // A 40-block leg gives 29, which is capped at 20 and then takes 200 ticks, more than
        // TAV_LEG.
        return Math.max(SPEED, Math.min(20, (int) Math.ceil(len * 100.0 / TAV_LEG)));
    }

    public static long rank(long salt, long day, int id) {
        return SimHash.mix(salt, day, id, T_RANK);
    }

    /** Length of a customer's k-th stay, STAY_MIN..STAY_MAX ticks. */
    public static int stay(long salt, long day, int id, int k) {
        return SimHash.range(SimHash.mix(salt, day, id, k, T_STAY), STAY_MIN, STAY_MAX);
    }

    /** A free seat, preferring seats at a table, otherwise the highest hash; -1 if none is free. */
    public static int pickSeat(Layout l, boolean[] taken, long h) {
        int best = -1;
        long bw = 0L;
        boolean bestTable = false;
        for (int i = 0; i < l.seats; i++) {
            // A null taken array means every seat is free, and seats beyond its length also count
            // as free.
            if (taken == null || i >= taken.length || !taken[i]) {
                boolean t = l.seatTable[i] >= 0;
                long w = SimHash.mix(h, T_SEAT, i);
                // The first free seat is always taken. A seat at a table then replaces a seat
                // without one, never the reverse. Between seats of the same kind, the larger
                // unsigned hash wins.
                if (best < 0 || t && !bestTable || t == bestTable && Long.compareUnsigned(w, bw) > 0) {
                    best = i;
                    bw = w;
                    bestTable = t;
                }
            }
        }
        return best;
    }

    /** Parsed from the building's cells. Every sim value below is an index
     *  into these arrays. Layouts without a door are returned as-is. */
    public static final class Layout {
        public final int type;
        public final int n, doorX, doorY, doorZ;
        public final int[] x, y, z;

        Layout(int type, int doorX, int doorY, int doorZ, int n) {
            this.type = type;
            this.doorX = doorX;
            this.doorY = doorY;
            this.doorZ = doorZ;
            this.n = n;
            x = new int[n];
            y = new int[n];
            z = new int[n];
            kind = new byte[n];
            dist = new short[n];
            prev = new int[n];
            queue = new int[n];
            // Field initialisers run before the constructor body, so grid already exists here even
            // though it is declared further down.
            Arrays.fill(grid, -1);
        }

        /** (x, z) of a cell → cell index, -1 where there is none */
        public int at(int cx, int cz) {
            // Only cells within SPAN blocks of the door on both axes can be looked up. The grid is
            // W = 43 cells wide.
            int i = cx - doorX + SPAN, j = cz - doorZ + SPAN;
            return i < 0 || j < 0 || i >= W || j >= W ? -1 : grid[i + j * W];
        }
        private final int[] grid = new int[W * W];

        /* A door is where the plans begin, and a shop needs at least a
         * seat or a counter to be standing at. */
        public boolean usable() {
            return door >= 0 && (seats > 0 || counter >= 0);
        }

        /** Clamps an out-of-range cell index to the door cell. */
        public int safe(int c) {
            return c < 0 || c >= n ? door : c;
        }

        public boolean floor(int c) {
            return c >= 0 && c < n && kind[c] == K_FLOOR;
        }

        public final byte[] kind;
        public final short[] dist;
        public int door = -1, seats, tables;

        public final int[] seat = new int[MAX_SEATS];
        public final int[] seatTable = new int[MAX_SEATS]; // table cell or -1
        public final int[] seatYaw = new int[MAX_SEATS];   // facing, 0..255

        public final int[] table = new int[MAX_TABLES];
        public final int[] tableSpot = new int[MAX_TABLES];
        public final int[] tableYaw = new int[MAX_TABLES];

        public int counter = -1, counterYaw, focus = -1;
        /** The second work spot: in the forge, the one at the furnace. */
        public int extra = -1, extraYaw;

        /**
         * The scratch arrays are shared, so a path() call overwrites what a running spread() or
         * another path() on the same Layout had queued.
         */
        private final int[] prev, queue; // reused scratch for spread() and path()
    }

    public static Layout build(int doorX, int doorY, int doorZ, int n, int[] x, int[] y, int[] z, byte[] kind) {
        return build(B_TAVERNE, doorX, doorY, doorZ, n, x, y, z, kind);
    }

    public static Layout build(int building, int doorX, int doorY, int doorZ, int n, int[] x, int[] y, int[] z, byte[] kind) {
        // The cell count is clamped to 0..MAX_CELLS and to the shortest input array, so every
        // per-cell array in the Layout has exactly n entries.
        n = Math.max(0, Math.min(MAX_CELLS,
                Math.min(n, Math.min(x.length, Math.min(y.length, Math.min(z.length, kind.length))))));
        Layout l = new Layout(building, doorX, doorY, doorZ, n);
        for (int c = 0; c < n; c++) {
            l.x[c] = x[c];
            l.y[c] = y[c];
            l.z[c] = z[c];
            byte k = (kind[c] >= K_FLOOR && kind[c] <= K_MAX) ? kind[c] : K_BLOCK;
            l.kind[c] = k; // out-of-range kinds count as a solid block
            // two cells can share (x,z) across floors — first one wins
            int i = x[c] - doorX + SPAN, j = z[c] - doorZ + SPAN;
            // Later cells at an (x,z) already taken are never reachable through at(), so spread(),
            // path() and every neighbour search skip them.
            if (i >= 0 && j >= 0 && i < W && j < W
                    && l.grid[i + j * W] < 0) l.grid[i + j * W] = c;
        }
        for (int c = 0; c < n && l.door < 0; c++)
            if (l.kind[c] == K_FLOOR) {
                int dx = l.x[c] - doorX, dz = l.z[c] - doorZ;
                if (Math.abs(dx) + Math.abs(dz) == 1 && Math.abs(l.y[c] - doorY) <= 1) l.door = c;
            }
        // This is the fallback for when no floor cell sits orthogonally beside the door block: the
        // floor cell at the door position itself.
        for (int c = 0; c < n && l.door < 0; c++)
            if (l.kind[c] == K_FLOOR && l.x[c] == doorX && l.z[c] == doorZ
                    && Math.abs(l.y[c] - doorY) <= 1) l.door = c;

        // This fill runs before the door check, so a layout without a door reports every cell as
        // unreachable.
        Arrays.fill(l.dist, (short) -1);
        if (l.door < 0) return l;
        // Distances must exist before the steps below, because every seat, table and counter check
        // needs dist >= 0.
        spread(l);

        // The forge has its own layout around the anvil and furnace.
        if (building == B_FORGE) { workshop(l); return l; }
        // The chapel and school share one layout: a focus (the lectern)
        // and seats facing it.
        if (building == B_CHAPELLE || building == B_ECOLE) l.focus = first(l, K_LECTERN);
        // Seats come before the tavern counter and pulpit(), because both face the centre of the
        // seats.
        seats(l);
        if (building == B_TAVERNE) { tables(l); counter(l); }
        else pulpit(l);
        return l;
    }

    private static int first(Layout l, byte kind) {
        for (int c = 0; c < l.n; c++) if (l.kind[c] == kind) return c;
        return -1;
    }

    /** Chapel/school: the counter is the reachable floor cell beside the
     *  focus that lies farthest from the seats' centre (or the door when
     *  there are no seats), facing the focus. */
    private static void pulpit(Layout l) {
        if (l.focus < 0) return;
        double mx = l.x[l.door], mz = l.z[l.door];
        if (l.seats > 0) {
            long sx = 0, sz = 0;
            for (int i = 0; i < l.seats; i++) {
                sx += l.x[l.seat[i]];
                sz += l.z[l.seat[i]];
            }
            mx = (double) sx / l.seats;
            mz = (double) sz / l.seats;
        }
        int best = -1; double bd = -1;
        // cardinals first; diagonals only when no cardinal spot is usable
        for (int d = 0; d < 8 && (d != 4 || best < 0); d++) {
            int nc = l.at(l.x[l.focus] + DX[d], l.z[l.focus] + DZ[d]);
            if (!l.floor(nc) || l.dist[nc] < 0) continue;
            // The distance is compared squared. Starting bd at -1 lets a candidate at distance 0
            // still be chosen.
            double dd = (l.x[nc] - mx) * (l.x[nc] - mx) + (l.z[nc] - mz) * (l.z[nc] - mz);
            if (dd > bd) { bd = dd; best = nc; }
        }
        l.counter = best;
        if (best >= 0)
            l.counterYaw = yawByte(l.x[l.focus] - l.x[best], l.z[l.focus] - l.z[best]);
    }

    /** The forge: one work spot at the anvil, a second at the furnace
     *  nearest to it. */
    private static void workshop(Layout l) {
        l.focus = first(l, K_ANVIL);
        if (l.focus < 0) return;
        l.counter = approach(l, l.focus); // the spot he works from
        if (l.counter >= 0)
            l.counterYaw = yawByte(l.x[l.focus] - l.x[l.counter], l.z[l.focus] - l.z[l.counter]);

        // the furnace nearest the anvil (Manhattan); ties go to the first one found
        int fur = -1, fd = Integer.MAX_VALUE;
        for (int c = 0; c < l.n; c++) {
            if (l.kind[c] != K_FURNACE) continue;
            int d = Math.abs(l.x[c] - l.x[l.focus]) + Math.abs(l.z[c] - l.z[l.focus]);
            // The strict < keeps the lowest-index furnace on ties.
            if (d < fd) { fd = d; fur = c; }
        }
        if (fur < 0) return;
        int best = -1;
        for (int d = 0; d < 4; d++) {
            int nc = l.at(l.x[fur] + DX[d], l.z[fur] + DZ[d]);
            // The furnace spot may not be the anvil spot. Among the rest, the one nearest the door
            // wins.
            if (l.floor(nc) && l.dist[nc] >= 0 && nc != l.counter
                    && Math.abs(l.y[nc] - l.y[fur]) <= 1
                    && (best < 0 || l.dist[nc] < l.dist[best])) best = nc;
        }
        l.extra = best;
        if (best >= 0)
            l.extraYaw = yawByte(l.x[fur] - l.x[best], l.z[fur] - l.z[best]);
    }

    /** Breadth-first step distances from the door over floor cells. */
    private static void spread(Layout l) {
        int head = 0, tail = 0;
        l.queue[tail++] = l.door;
        l.dist[l.door] = 0;
        while (head < tail) {
            int c = l.queue[head++];
            for (int d = 0; d < 4; d++) {
                int nc = l.at(l.x[c] + DX[d], l.z[c] + DZ[d]);
                if (!l.floor(nc) || l.dist[nc] >= 0) continue;
                if (Math.abs(l.y[nc] - l.y[c]) > 1) continue; // stairs, not flight
                // Each cell is queued at most once, so with n <= 256 a distance never exceeds 255
                // and fits in a short.
                l.dist[nc] = (short) (l.dist[c] + 1);
                l.queue[tail++] = nc;
            }
        }
    }

    /** The reachable floor cell beside {@code c} nearest the door, -1 if
     *  there is none. */
    private static int approach(Layout l, int c) {
        int best = -1;
        for (int d = 0; d < 4; d++) {
            int nc = l.at(l.x[c] + DX[d], l.z[c] + DZ[d]);
            if (!l.floor(nc) || l.dist[nc] < 0
                    || Math.abs(l.y[nc] - l.y[c]) > 1) continue;
            if (best < 0 || l.dist[nc] < l.dist[best]) best = nc;
        }
        return best;
    }

    private static void seats(Layout l) {
        // centre of the reachable floor; seats without a table face it
        long sx = 0, sz = 0;
        int cnt = 0;
        for (int c = 0; c < l.n; c++)
            if (l.kind[c] == K_FLOOR && l.dist[c] >= 0) {
                sx += l.x[c];
                sz += l.z[c];
                cnt++;
            }
        double mx = cnt > 0 ? (double) sx / cnt : l.doorX;
        double mz = cnt > 0 ? (double) sz / cnt : l.doorZ;
        // with a focus: seats are taken ring by ring outward from it, all facing it
        if (l.focus >= 0) {
            // 42 rings cover the whole grid; the seat cap is the binding limit
            for (int ring = 0; ring <= 42 && l.seats < MAX_SEATS; ring++)
                for (int c = 0; c < l.n && l.seats < MAX_SEATS; c++) {
                    // A seat counts only if it has a reachable floor cell beside it, at most one
                    // block up or down.
                    if (l.kind[c] != K_SEAT || approach(l, c) < 0) continue;
                    int dx = l.x[l.focus] - l.x[c], dz = l.z[l.focus] - l.z[c];
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;
                    int s = l.seats++;
                    l.seat[s] = c;
                    l.seatTable[s] = -1;
                    l.seatYaw[s] = yawByte(dx, dz);
                }
            return;
        }
        // pass 0 = seats at a table, pass 1 = seats without one
        for (int pass = 0; pass < 2; pass++)
            for (int c = 0; c < l.n && l.seats < MAX_SEATS; c++) {
                if (l.kind[c] != K_SEAT || approach(l, c) < 0) continue;
                int t = tableNear(l, c);
                if ((pass == 0) != (t >= 0)) continue;
                int s = l.seats++;
                l.seat[s] = c;
                l.seatTable[s] = t;
                l.seatYaw[s] = t >= 0
                        ? yawByte(l.x[t] - l.x[c], l.z[t] - l.z[c])
                        : yawByte(mx - l.x[c], mz - l.z[c]);
            }
    }

    /** The table next to a seat (the 8 neighbours first), else the nearest
     *  one within two cells; -1 if there is none. */
    private static int tableNear(Layout l, int c) {
        for (int d = 0; d < 8; d++) {
            int nc = l.at(l.x[c] + DX[d], l.z[c] + DZ[d]);
            if (nc >= 0 && l.kind[nc] == K_TABLE && Math.abs(l.y[nc] - l.y[c]) <= 1) return nc;
        }
        // one ring further (a table two cells over): nearest Euclidean cell
        int best = -1, bd = Integer.MAX_VALUE;
        for (int dz = -2; dz <= 2; dz++)
            for (int dx = -2; dx <= 2; dx++) {
                int nc = l.at(l.x[c] + dx, l.z[c] + dz);
                if (nc < 0 || l.kind[nc] != K_TABLE) continue;
                if (Math.abs(l.y[nc] - l.y[c]) > 1) continue;
                int d = dx * dx + dz * dz;
                if (d < bd) { bd = d; best = nc; }
            }
        return best;
    }

    private static void tables(Layout l) {
        for (int c = 0; c < l.n && l.tables < MAX_TABLES; c++) {
            if (l.kind[c] != K_TABLE) continue;
            int spot = -1;
            // cardinals first; diagonals only when no cardinal spot is usable
            for (int d = 0; d < 8 && (d != 4 || spot < 0); d++) {
                int nc = l.at(l.x[c] + DX[d], l.z[c] + DZ[d]);
                if (!l.floor(nc) || l.dist[nc] < 0) continue;
                if (Math.abs(l.y[nc] - l.y[c]) > 1) continue;
                if (spot < 0 || l.dist[nc] < l.dist[spot]) spot = nc;
            }
            // A skipped table uses no slot, so later tables can still fill all MAX_TABLES.
            if (spot < 0) continue; // no reachable spot beside it: skipped
            int t = l.tables++;
            l.table[t] = c;
            l.tableSpot[t] = spot;
            l.tableYaw[t] = yawByte(l.x[c] - l.x[spot], l.z[c] - l.z[spot]);
        }
    }

    private static void counter(Layout l) {
        // the counter is the reachable floor cell with the most barrels
        // beside it; ties go to the cell farther from the door
        int best = -1, bb = -1;
        for (int c = 0; c < l.n; c++) {
            if (!l.floor(c) || l.dist[c] < 0) continue;
            int b = 0;
            for (int d = 0; d < 4; d++) {
                int nc = l.at(l.x[c] + DX[d], l.z[c] + DZ[d]);
                if (nc >= 0 && l.kind[nc] == K_BARREL) b++;
            }
            // Every reachable floor cell qualifies even without any barrel. When none has a
            // barrel, the cell farthest from the door wins. Equal distances keep the lower index.
            if (best < 0 || b > bb || (b == bb && l.dist[c] > l.dist[best])) {
                best = c;
                bb = b;
            }
        }
        l.counter = best;
        if (best < 0) return;
        // face the seats' centre, or the door when there are no seats
        long sx = 0, sz = 0;
        int cnt = 0;
        for (int i = 0; i < l.seats; i++) {
            sx += l.x[l.seat[i]];
            sz += l.z[l.seat[i]];
            cnt++;
        }
        if (cnt == 0) {
            sx = l.x[l.door];
            sz = l.z[l.door];
            cnt = 1;
        }
        double fx = (double) sx / cnt - l.x[best];
        double fz = (double) sz / cnt - l.z[best];
        // When the seats' centre falls on the counter cell, there is no direction to face, so the
        // counter faces the door instead.
        l.counterYaw = fx * fx + fz * fz > 1e-6
                ? yawByte(fx, fz)
                : yawByte(l.x[l.door] - l.x[best], l.z[l.door] - l.z[best]);
    }

    // ----- pathing ------------------------------------------------------

    /** BFS over the room's floor cells from {@code from} to {@code to}; a
     *  neighbour is at most one block up or down. The start and end cells
     *  need not be floor. Writes the waypoints (endpoints and turns) into
     *  {@code out} and returns how many were written, or 0. */
    public static int path(Layout l, int from, int to, int[] out) {
        if (from < 0 || to < 0 || from >= l.n || to >= l.n || out.length < 2) return 0;
        if (from == to) {
            out[0] = from;
            return 1;
        }
        // In prev, -2 marks a cell not yet visited and -1 marks the start. The walk back from 'to'
        // stops on the -1.
        Arrays.fill(l.prev, -2);
        int head = 0, tail = 0;
        l.queue[tail++] = from;
        l.prev[from] = -1;
        boolean found = false;
        while (head < tail && !found) {
            int c = l.queue[head++];
            for (int d = 0; d < 4; d++) {
                int nc = l.at(l.x[c] + DX[d], l.z[c] + DZ[d]);
                if (nc < 0 || l.prev[nc] != -2) continue;
                if (Math.abs(l.y[nc] - l.y[c]) > 1) continue;
                if (nc != to && !l.floor(nc)) continue;
                if (c != from && !l.floor(c)) continue; // only the start may be non-floor
                l.prev[nc] = c;
                if (nc == to) {
                    found = true;
                    break;
                }
                l.queue[tail++] = nc;
            }
        }
        if (!found) return 0;

        int len = 0;
        // The queue is reused to hold the path from 'to' back to 'from'. The path's cells are
        // distinct, so it fits in n entries.
        for (int c = to; c >= 0; c = l.prev[c]) l.queue[len++] = c;
        // keep the endpoints, drop cells in the middle of straight runs
        int k = 0;
        for (int i = len - 1; i >= 0; i--) {
            int c = l.queue[i];
            if (i == len - 1 || i == 0) {
                if (k < out.length) out[k++] = c;
                continue;
            }
            int a = l.queue[i + 1], b = l.queue[i - 1];
            // A cell is dropped only when the step into it equals the step out of it and the
            // height does not change, so every change of level stays a waypoint.
            if (l.x[b] - l.x[c] == l.x[c] - l.x[a] && l.z[b] - l.z[c] == l.z[c] - l.z[a]
                    && l.y[a] == l.y[c] && l.y[b] == l.y[c]) continue;
            // Middle cells may use at most out.length - 1 slots, which keeps a slot for the end
            // cell. With out.length == 2 only the two endpoints are written.
            if (k < out.length - 1) out[k++] = c;
        }
        return k;
    }

    /** Horizontal length through {@code cells}, optionally adding the leg
     *  from the door to the first cell and from the last cell to the door. */
    public static double length(Layout l, int[] cells, int k, boolean fromDoor, boolean toDoor) {
        double len = 0;
        for (int i = 1; i < k; i++)
            len += dist(l.x[cells[i]] - l.x[cells[i - 1]], l.z[cells[i]] - l.z[cells[i - 1]]);
        // The leg starts at the door block (doorX, doorZ), not at the door cell, so a walk from
        // the door cell adds the step from the block to the cell.
        if (k > 0 && fromDoor) len += dist(l.x[cells[0]] - l.doorX, l.z[cells[0]] - l.doorZ);
        if (k > 0 && toDoor) len += dist(l.x[cells[k - 1]] - l.doorX, l.z[cells[k - 1]] - l.doorZ);
        return len;
    }

    private static double dist(int dx, int dz) {
        return StrictMath.sqrt((double) dx * dx + (double) dz * dz);
    }

    /** Ticks to walk {@code len} blocks at {@code speed} blocks per 100
     *  ticks, rounded up. */
    public static int walkTicks(double len, int speed) {
        // For 10 blocks at speed 7: ceil(1000 / 7) = 143 ticks. A speed of zero or below counts as
        // 1.
        return (int) Math.ceil(len * 100.0 / Math.max(1, speed));
    }

    /** Walking ticks from the door to seat {@code s}; -1 for an invalid
     *  seat or when there is no path. */
    public static int seatWalk(Layout l, int s, int[] scratch) {
        if (s < 0 || s >= l.seats) return -1;
        // A scratch array shorter than 2 makes path() return 0, and so this returns -1.
        int k = path(l, l.door, l.seat[s], scratch);
        return k == 0 ? -1 : walkTicks(length(l, scratch, k, true, false), SPEED);
    }

    /** Walking ticks from the door to the counter; -1 when there is no
     *  counter or no path. */
    public static int counterWalk(Layout l, int[] scratch) {
        if (l.counter < 0) return -1;
        int k = path(l, l.door, l.counter, scratch);
        return k == 0 ? -1 : walkTicks(length(l, scratch, k,  true, false), SPEED);
    }

    /**
     * Yaw byte for facing along a horizontal offset: atan2(-dx, dz) in
     * degrees, scaled to 256 steps, rounded and wrapped to 0..255.
     */
    public static int yawByte(double dx, double dz) {
        double deg = StrictMath.toDegrees(StrictMath.atan2(-dx, dz));
        // Worked examples: (0,1) gives 0, (-1,0) gives 64, (0,-1) gives 128, and (1,0) gives -64,
        // which wraps to 192.
        return (int) Math.floorMod(StrictMath.round(deg * 256.0 / 360.0), 256L);
    }
}

package com.solvinix.town;

import java.util.Arrays;
import java.util.List;
import java.util.function.LongPredicate;

/**
 * The read side of ensembles: how a building stands against the rules around it.
 * It reads the world only through a {@link RoomProbe.Source}.
 *
 * Every ensemble is an anchor search followed by a counted probe around that
 * anchor; the probe returns a verdict with the missing parts and the claimed cells.
 *
 * Keys are {@link RoomProbe#pack} cell words; the verdict owns the key and its
 * claimed parts.
 */
public final class EnsembleProbe {

    /** the anchor search radius */
    public static final int FIND = 8;
    /** tavern probe radius */
    public static final int TAVERN_R = 6;
    public static final int TAVERN_BARRELS = 2;
    /** market probe radius */
    public static final int MARKET_R = 8;
    /** market: spaced stalls needed */
    public static final int STALLS_MIN = 3;
    /** market: counted stalls stand at least this far apart */
    public static final int STALL_GAP = 2;
    /** the forge's probe radius */
    public static final int FORGE_R = 5;
    public static final int CHAPEL_R = 8;
    public static final int SCHOOL_R = 6;
    public static final int SCHOOL_SHELVES = 1;
    public static final int SCHOOL_SEATS = 2;
    /** library: the hall's probe radius */
    public static final int LIB_R = 6;
    /** library: bookshelves needed */
    public static final int LIB_SHELVES = 8;
    /** mill probe radius */
    public static final int MILL_R = 6;
    /** fold: pen probe radius */
    public static final int FOLD_R = 8;
    public static final int FOLD_SHEEP = 2;
    /** sawmill probe radius */
    public static final int SAW_R = 6;
    public static final int SAW_LOGS = 4;
    /** fountain: seat reach around the water body */
    public static final int FOUNTAIN_R = 6;
    /** stable probe radius */
    public static final int STABLE_R = 8;
    /** gare probe radius */
    public static final int GARE_R = 8;
    /** gare probe: rails needed */
    public static final int GARE_RAILS = 8;
    /** gare probe: platform seats needed */
    public static final int GARE_SEATS = 1;
    /** gare: how far a platform seat may stand from a rail */
    public static final int PLATFORM_D = 3;
    /** gare probe caps: the scanned rail tiles and seats it remembers */
    private static final int TRACK_KEEP = 160;
    private static final int SEAT_KEEP = 24;
    /** airfield mast: mast blocks needed under the windsock */
    public static final int AERO_MAST = 3;
    /** mast scan cap below the windsock */
    public static final int AERO_MAST_MAX = 8;
    /** airfield lantern search radius around the windsock */
    public static final int AERO_LANTERN_R = 8;
    public static final int DOCK_R = 8;
    public static final int DOCK_STAND_D = 4;
    public static final int DOCK_STAND_DOWN = 8;
    /** gare scan scratch: rail tiles and seats */
    private final int[] trackX = new int[TRACK_KEEP];
    private final int[] trackY = new int[TRACK_KEEP];
    private final int[] trackZ = new int[TRACK_KEEP];
    private final int[] seatX = new int[SEAT_KEEP];
    private final int[] seatY = new int[SEAT_KEEP];
    private final int[] seatZ = new int[SEAT_KEEP];
    /** scratch counters for {@link #scan} */
    private final int[] count = new int[64];
    private int barrels, cauldrons, seats, water, doors, tables, bells, shelves,
            lecterns, lanterns;
    /** set when a scan hit a cell the source could not read - no false verdicts */
    private boolean unknown;
    /** stall positions gathered by a market scan */
    private static final int STALL_KEEP = 24;
    private final int[] sx = new int[STALL_KEEP];
    private final int[] sy = new int[STALL_KEEP];
    private final int[] sz = new int[STALL_KEEP];
    private int stalls;
    private static final int K_BARREL = 64;
    private static final int K_CAULDRON = 65;
    private static final int K_SEAT = 66;
    private static final int K_WATER = 67;
    /** nearest witness per detail kind (found BY this scan): squared distance and cell */
    private final long[] nearP = new long[K_WATER + 1];
    private final int[] nearD = new int[K_WATER + 1];
    /** the claim test: true means a cell belongs to another building */
    private LongPredicate taken;
    /** the probing settlement's zone; cells outside it are ignored */
    private int zoneX, zoneZ, zoneR;

    /**
     * Point this probe at its settlement before a run: the claims of other buildings
     * and the zone's territory (a radius of 0 means no limit).
     */
    public void context(LongPredicate taken, int cx, int cz, int rIn) {
        this.taken = taken;
        this.zoneX = cx;
        this.zoneZ = cz;
        // A negative radius is clamped to 0, which out() reads as no limit.
        this.zoneR = Math.max(0, rIn);
    }

    /** A column lies outside this zone's circle. */
    private boolean out(int x, int z) {
        if (zoneR <= 0) return false;
        // The half-cell offsets cancel, so this compares whole-cell offsets, and a cell exactly on
        // the rim stays inside. Example: zoneR 10 with offsets 6 and 8 gives 36 + 64 = 100, not
        // above 100, so the cell is inside.
        double dx = x + 0.5 - (zoneX + 0.5), dz = z + 0.5 - (zoneZ + 0.5);
        return dx * dx + dz * dz > (double) zoneR * zoneR;
    }

    private boolean taken(int x, int y, int z) {
        return taken != null && taken.test(RoomProbe.pack(x, y, z));
    }

    /** Is this word an anchor candidate for the type? */
    public static boolean isKeyWord(int type, int w) {
        // MIN_VALUE is an unreadable cell and 0 an empty one; neither is ever a candidate. Type 12
        // falls to the default rank and is never accepted here, because the aerodrome test needs
        // neighbouring cells that only isKey reads.
        return w != Integer.MIN_VALUE && w != 0 && anchorRank(type, w) >= 0;
    }

    /** Is this cell an anchor candidate for the type? */
    public static boolean isKey(int type, RoomProbe.Source s, int x, int y, int z) {
        int w = s.word(x, y, z);
        if (w == Integer.MIN_VALUE || w == 0) return false;
        // the aerodrome keys on a dock block or on a windsock
        if (type == 12) return dock(s, x, y, z) || windsock(s, x, y, z);
        return anchorRank(type, w) >= 0;
    }

    /** The nearest anchor for a building, or null: the nearest rank-0 candidate,
     * else the nearest rank-1 one. */
    public int[] anchor(int type, RoomProbe.Source s, int px, int py, int pz) {
        // a fountain resolves its anchor through the water body search
        if (type == 8) return fountainAnchor(s, px, py, pz);
        int[] full = null, bare = null;
        long fullD = Long.MAX_VALUE, bareD = Long.MAX_VALUE;
        // the aerodrome searches higher above the click
        int dy2 = type == 12 ? 6 : 3;
        // A 17 by 17 column box, 3 cells down and 3 up (6 up for the aerodrome). An unreadable
        // cell is skipped here rather than failing the search.
        for (int dx = -8; dx <= 8; dx++) {
            for (int dz = -8; dz <= 8; dz++) {
                for (int dy = -3; dy <= dy2; dy++) {
                    int w = s.word(px + dx, py + dy, pz + dz);
                    if (w == Integer.MIN_VALUE || w == 0) continue;
                    int rank = type == 12
                            ? aeroRank(s, w, px + dx, py + dy, pz + dz) : anchorRank(type, w);
                    if (rank < 0) continue;
                    // Squared distance, computed in long. The strict less-than below keeps the
                    // first candidate met on a tie.
                    long d = (long) dx * dx + (long) dz * dz + (long) dy * dy;
                    if (rank == 0 && d < fullD) { fullD = d; full = new int[]{px + dx, py + dy, pz + dz}; }
                    else if (rank == 1 && d < bareD) { bareD = d; bare = new int[]{px + dx, py + dy, pz + dz}; }
                }
            }
        }
        // Any rank-0 candidate beats every rank-1 one, however much nearer the fallback is.
        return full != null ? full : bare;
    }

    /** rank 0 = the anchor, 1 = a fallback anchor, -1 = not an anchor for this type. */
    private static int anchorRank(int type, int w) {
        int t = RoomProbe.thing(w);
        return switch (type) {
            case 0 -> (w & 0x800) != 0 ? 0 : -1; // tavern: a barrel
            case 1 -> t == 3 || (w & 0x800) != 0 ? 0 : -1; // market: a stall or a barrel
            case 2 -> t == 1 ? 0 : -1; // forge
            case 3 -> (w & 0x4000) != 0 || t == 13 ? 0 : -1; // chapel
            case 4, 10 -> (w & 0x4000) != 0 ? 0 : -1; // school, library: a lectern
            case 5 -> t == 8 || t == 6 ? 0 : -1; // mill
            case 6, 9 -> t == 4 ? 0 : -1; // fold, stable
            case 7 -> t == 11 || t == 10 ? 0 : -1; // sawmill
            case 8 -> wet(w) ? 0 : -1; // fountain: water
            // gare: a station, else a rail
            case 11 -> t == 15 ? 0 : t == 16 ? 1 : -1;
            default -> -1;
        };
    }

    /** An aerodrome answer at one cell: a dock block ranks 0, a free-standing
     * windsock ranks 1. */
    private static int aeroRank(RoomProbe.Source s, int w, int x, int y, int z) {
        int t = RoomProbe.thing(w);
        if (t == 22 || t == 23) return 0; // a dock block
        return windsock(s, x, y, z) ? 1 : -1;
    }

    /** A windsock (thing 19/20) standing on a mast block (0x200). */
    public static boolean windsock(RoomProbe.Source s, int x, int y, int z) {
        int w = s.word(x, y, z);
        int t = w == Integer.MIN_VALUE ? 0 : RoomProbe.thing(w);
        if (t != 19 && t != 20) return false;
        int below = s.word(x, y - 1, z);
        return below != Integer.MIN_VALUE && (below & 0x200) != 0;
    }

    /** A dock block (thing 22/23). */
    public static boolean dock(RoomProbe.Source s, int x, int y, int z) {
        int w = s.word(x, y, z);
        int t = w == Integer.MIN_VALUE ? 0 : RoomProbe.thing(w);
        return t == 22 || t == 23;
    }

    /** Judge a building from its anchor, returning report lines + claims. */
    public BuildingRules.Verdict probe(int type, RoomProbe.Source s, int ax, int ay, int az,
                                       List<int[]> animals) {
        BuildingRules.Verdict v = new BuildingRules.Verdict(type);
        // Cleared so that a flag left by an earlier probe or anchor search cannot spoil this
        // verdict.
        unknown = false;
        v.ax = ax; v.ay = ay; v.az = az;
        // The key is the anchor cell; the aerodrome may move both onto a neighbouring dock block.
        v.key = RoomProbe.pack(ax, ay, az);
        switch (type) {
            case 0 -> tavern(v, s);
            case 2 -> forge(v, s);
            case 1 -> market(v, s);
            case 3 -> chapel(v, s);
            case 4 -> school(v, s);
            case 5 -> mill(v, s);
            case 6 -> fold(v, s, animals);
            case 7 -> sawmill(v, s);
            case 8 -> fountain(v, s);
            case 9 -> stable(v, s, animals);
            case 10 -> library(v, s);
            case 11 -> gare(v, s);
            case 12 -> aerodrome(v, s);
            default -> v.add(new RoomProbe.Point((byte) 21, (byte) 0,
                    ax, ay, az, 0, 0)); // unknown type
        }
        if (unknown) {
            // an unreadable cell: report that alone instead of a partial verdict
            v.unknown = true;
            v.ok = false;
            v.points.clear();
            v.add(new RoomProbe.Point((byte) 11, (byte) 0,
                    ax, ay, az, 0, 0));
        }
        // Any failure, an unreadable cell included, zeroes the posts the type handler set.
        if (!v.ok) v.posts = 0; // a failed building holds no posts
        return v;
    }

    /** One pass over a probe box, counting every interesting thing by type. */
    private void scan(RoomProbe.Source s, int cx, int cy, int cz, int r, int yLo, int yHi, boolean wantStalls) {
        // Every counter, witness and the stall list start afresh, so one probe object can serve
        // only one scan at a time.
        Arrays.fill(count, 0);
        Arrays.fill(nearD, Integer.MAX_VALUE);
        lanterns = lecterns = shelves = bells = tables = doors = 0;
        stalls = water = seats = cauldrons = barrels = 0;
        unknown = false;
        for (int dx = -r; dx <= r; dx++)
            for (int dz = -r; dz <= r; dz++) {
                boolean prevDoor = false;
                for (int dy = yLo; dy <= yHi; dy++) {
                    int w = s.word(cx + dx, cy + dy, cz + dz);
                    // An unreadable cell ends the scan at once and leaves the counts partial.
                    // probe then replaces the whole verdict with the single unreadable report, so
                    // the partial counts never reach a verdict.
                    if (w == Integer.MIN_VALUE) { unknown = true; return; }
                    // a door spanning several cells of a column counts once
                    boolean door = (w & 0xc) != 0;
                    if (door && !prevDoor) doors++;
                    prevDoor = door;
                    if (w == 0) continue;
                    // Squared distance from the anchor. It is 0 only at the anchor cell, which
                    // lets the anchor through the claim test and keeps it out of near().
                    int d = dx * dx + dz * dz + dy * dy;
                    int x = cx + dx, y = cy + dy, z = cz + dz;
                    int t = RoomProbe.thing(w);
                    if (out(x, z)) continue; // outside the zone: not ours to count
                    // key parts claimed by another building are not counted here,
                    // except at the anchor itself
                    boolean keyThing = (w & 0x800) != 0
                            || t == 3 || t == 2
                            || t == 4;
                    if (keyThing && d > 0 && taken(x, y, z)) continue;
                    // count is indexed by thing and has 64 slots, so thing values must stay below
                    // 64. The witness kinds 64 to 67 sit above that range so they never collide
                    // with a thing.
                    count[t]++;
                    near(t, d, x, y, z);
                    if ((w & 0x800) != 0) { barrels++; near(K_BARREL, d, x, y, z); }
                    if ((w & 0x2000) != 0) { cauldrons++; near(K_CAULDRON, d, x, y, z); }
                    if ((w & 0x80) != 0) { seats++; near(K_SEAT, d, x, y, z); }
                    if ((w & 0x20000) != 0) { water++; near(K_WATER, d, x, y, z); }
                    if ((w & 0x100) != 0) tables++;
                    if ((w & 0x10000) != 0) bells++;
                    if ((w & 0x8000) != 0) shelves++;
                    if ((w & 0x4000) != 0) lecterns++;
                    if (t == 17) lanterns++;
                    // Only the first STALL_KEEP stalls or barrels in scan order are kept. Later
                    // ones are ignored by the market, however near they stand.
                    if (wantStalls && stalls < STALL_KEEP
                            && (t == 3 || (w & 0x800) != 0)) {
                        sx[stalls] = x; sy[stalls] = y; sz[stalls] = z; stalls++;
                    }
                }
            }
    }

    /** Remember the nearest witness of a kind, the anchor cell itself excluded. */
    private void near(int k, int d, int x, int y, int z) {
        // Strict less-than keeps the first cell found at equal distance; k > 0 leaves thing 0
        // without a witness.
        if (k > 0 && d > 0 && d < nearD[k]) { nearD[k] = d; nearP[k] = RoomProbe.pack(x, y, z); }
    }

    private void claimNear(BuildingRules.Verdict v, int k) {
        // A kind with no witness still has nearD at MAX_VALUE from scan, so nothing is claimed.
        if (nearD[k] != Integer.MAX_VALUE) v.claim(nearP[k]);
    }

    private static void missing(BuildingRules.Verdict v, byte item, int have, int need) {
        // The report point hangs two cells above the anchor and carries both the count found and
        // the count needed. Nothing is added once the need is met.
        if (have < need) v.add(new RoomProbe.Point((byte) 6, item,
                v.ax, v.ay + 2, v.az, have, need));
    }

    private void tavern(BuildingRules.Verdict v, RoomProbe.Source s) {
        scan(s, v.ax, v.ay, v.az, TAVERN_R, -2, 3, false);
        if (unknown) return;
        // A table stands in for a seat here.
        int seatOrTable = seats + tables;
        missing(v, (byte) 44, barrels, TAVERN_BARRELS);
        missing(v, (byte) 45, seatOrTable, 1);
        missing(v, (byte) 46, doors, 1);
        v.box(v.ax, v.ay, v.az, TAVERN_R, -2, 3);
        v.ok = barrels >= TAVERN_BARRELS && seatOrTable >= 1 && doors >= 1;
        v.posts = BuildingRules.POSTS[0];
        v.claim(v.key);
        claimNear(v, K_BARREL);
    }

    private void forge(BuildingRules.Verdict v, RoomProbe.Source s) {
        scan(s, v.ax, v.ay, v.az, FORGE_R, -2, 3, false);
        if (unknown) return;
        int furnaces = count[2];
        missing(v, (byte) 12, furnaces, 1);
        v.box(v.ax, v.ay, v.az, FORGE_R, -2, 3);
        v.ok = furnaces >= 1;
        v.posts = BuildingRules.POSTS[2];
        v.claim(v.key);
        claimNear(v, 2);
    }

    /** market: the stalls, nearest first, that stand at least STALL_GAP apart
     * from every stall already counted. */
    private void market(BuildingRules.Verdict v, RoomProbe.Source s) {
        scan(s, v.ax, v.ay, v.az, MARKET_R, -2, 2, true);
        if (unknown) return;
        int kept = 0;
        // order the stalls by distance from the anchor
        int[] order = new int[stalls];
        for (int i = 0; i < stalls; i++) order[i] = i;
        for (int a = 1; a < stalls; a++) { // insertion sort by distance
            int id = order[a], j = a - 1;
            // Strict greater-than keeps the sort stable, so stalls at equal distance stay in scan
            // order.
            while (j >= 0 && d2(v, order[j]) > d2(v, id)) { order[j + 1] = order[j]; j--; }
            order[j + 1] = id;
        }
        int[] keptAt = new int[stalls];
        for (int k = 0; k < stalls; k++) {
            int i = order[k];
            boolean spaced = true;
            for (int q = 0; q < kept && spaced; q++) {
                int j = keptAt[q];
                // Spacing is the larger of the x and z gaps; height is ignored. Example: a kept
                // stall at (0, 0) rejects one at (1, 1) but keeps one at (2, 0).
                spaced = Math.max(Math.abs(sx[i] - sx[j]), Math.abs(sz[i] - sz[j])) >= STALL_GAP;
            }
            if (spaced) {
                // An anchor that is a stall or barrel lies at distance 0, so it is the first stall
                // kept and claimed. The market claims no separate key.
                keptAt[kept++] = i;
                // claim as many stalls as the market has posts
                if (kept <= BuildingRules.POSTS[1])
                    v.claim(RoomProbe.pack(sx[i], sy[i], sz[i]));
            }
        }
        missing(v, (byte) 47, kept, STALLS_MIN);
        v.box(v.ax, v.ay, v.az, MARKET_R, -2, 3);
        v.ok = kept >= STALLS_MIN;
        // Posts follow the spaced stalls found, capped at the market's own post count.
        v.posts = Math.min(BuildingRules.POSTS[1], kept);
    }

    private int d2(BuildingRules.Verdict v, int i) {
        int dx = sx[i] - v.ax, dz = sz[i] - v.az, dy = sy[i] - v.ay;
        return dx * dx + dz * dz + dy * dy;
    }

    private void chapel(BuildingRules.Verdict v, RoomProbe.Source s) {
        scan(s, v.ax, v.ay, v.az, CHAPEL_R, -3, 6, false);
        if (unknown) return;
        missing(v, (byte) 10, bells, 1);
        v.box(v.ax, v.ay, v.az, CHAPEL_R, -3, 6);
        v.ok = bells >= 1;
        v.posts = BuildingRules.POSTS[3];
        v.claim(v.key);
    }

    private void school(BuildingRules.Verdict v, RoomProbe.Source s) {
        scan(s, v.ax, v.ay, v.az, SCHOOL_R, -2, 3, false);
        if (unknown) return;
        missing(v, (byte) 48, shelves, SCHOOL_SHELVES);
        missing(v, (byte) 49, seats, SCHOOL_SEATS);
        v.box(v.ax, v.ay, v.az, SCHOOL_R, -2, 3);
        v.ok = shelves >= SCHOOL_SHELVES && seats >= SCHOOL_SEATS;
        v.posts = BuildingRules.POSTS[4];
        v.claim(v.key);
    }

    /** library: at least LIB_SHELVES bookshelves inside the hall. */
    private void library(BuildingRules.Verdict v, RoomProbe.Source s) {
        scan(s, v.ax, v.ay, v.az, LIB_R, -2, 4, false);
        if (unknown) return;
        missing(v, (byte) 50, shelves, LIB_SHELVES);
        v.box(v.ax, v.ay, v.az, LIB_R, -2, 4);
        v.ok = shelves >= LIB_SHELVES;
        v.posts = BuildingRules.POSTS[10];
        v.claim(v.key);
    }

    /** mill: an anchor of thing 6 needs a thing 4 nearby; an anchor of thing 8
     * stands on its own. */
    private void mill(BuildingRules.Verdict v, RoomProbe.Source s) {
        int w0 = s.word(v.ax, v.ay, v.az);
        int t0 = RoomProbe.thing(w0);
        // Only a thing 6 anchor needs the scan. A thing 8 anchor passes on its own, and any other
        // anchor fails without a scan.
        if (t0 == 6) {
            scan(s, v.ax, v.ay, v.az, MILL_R, -2, 2, false);
            if (unknown) return;
            int hay = count[4];
            missing(v, (byte) 51, hay, 1);
            v.ok = hay >= 1;
            claimNear(v, 4);
        } else v.ok = t0 == 8;
        v.box(v.ax, v.ay, v.az, MILL_R, -2, 2);
        v.claim(v.key);
        v.posts = BuildingRules.POSTS[5];
    }

    /** sawmill: 4 logs among the kit */
    private void sawmill(BuildingRules.Verdict v, RoomProbe.Source s) {
        scan(s, v.ax, v.ay, v.az, SAW_R, -2, 3, false);
        if (unknown) return;
        int logs = count[9];
        missing(v, (byte) 24, logs, SAW_LOGS);
        v.box(v.ax, v.ay, v.az, SAW_R, -2, 3);
        v.ok = logs >= SAW_LOGS;
        v.posts = BuildingRules.POSTS[7];
        v.claim(v.key);
    }

    /** Water: plain water (0x20000) or built fountain water (0x40000000). */
    private static boolean wet(int w) {
        return w != Integer.MIN_VALUE && (w & 0x40020000) != 0;
    }

    /** Flood scratch for {@link #body}: up to POOL_MAX cells. */
    private final int[] fx = new int[41], fy = new int[41], fz = new int[41];
    private int fn;
    /** how the last {@link #fountainAnchor} chose: 0 the nearest built fountain
     * water, 1 the nearest pool of at most POOL_MAX cells, 2 the nearest water
     * of any size. */
    private int fountainRank = -1;

    /** What the last {@link #fountainAnchor} resolved from - see 0/1/2 in the
     * field doc above. */
    public int fountainRank() {
        return fountainRank;
    }

    /**
     * The fountain's anchor. Built fountain water wins, nearest first. Otherwise
     * the plain water in the search box is split into 6-connected components; the
     * cell of each component nearest the probe point represents it. The nearest
     * component whose body holds at most POOL_MAX cells is chosen, else the
     * nearest component of any size.
     */
    public int[] fountainAnchor(RoomProbe.Source s, int px, int py, int pz) {
        final int R = 8, yLo = -3, yHi = 8;
        fountainRank = -1;
        unknown = false;
        int[] b = null;
        long bd = Long.MAX_VALUE;
        // plain (not built) water cells of the search box
        int n = 2 * R + 1, hgt = yHi - yLo + 1;
        // One flag per box cell, indexed as (dx + R) + (dz + R) * n + (dy - yLo) * n * n. The 17
        // by 17 by 12 box takes 3468 flags. Built fountain water is never flagged here.
        boolean[] air = new boolean[n * n * hgt];
        int air0 = 0;
        for (int dx = -R; dx <= R; dx++)
        for (int dz = -R; dz <= R; dz++)
        for (int dy = yLo; dy <= yHi; dy++) {
            int x = px + dx, y = py + dy, z = pz + dz;
            int w = s.word(x, y, z);
            if (wet(w) && !out(x, z)) {
                long d = (long) dx * dx + (long) dz * dz + (long) dy * dy;
                if ((w & 0x40000000) != 0) {
                    if (d < bd) { bd = d; b = new int[]{x, y, z}; }
                } else {
                    air[(dx + R) + (dz + R) * n + (dy - yLo) * n * n] = true;
                    air0++;
                }
            }
        }
        // Built fountain water wins outright, with no pool-size test.
        if (b != null) { fountainRank = 0; return b; }
        // With no water at all, fountainRank stays at -1.
        if (air0 == 0) return null;
        // 6-connected components of the plain water, by breadth-first search
        int[] comp = new int[air.length], q = new int[air.length];
        int[] susp = null, any = null;
        long sd = Long.MAX_VALUE, ad = Long.MAX_VALUE;
        int comps = 0;
        for (int seed = 0; seed < air.length; seed++) {
            if (!air[seed] || comp[seed] != 0) continue;
            // Component ids start at 1 because 0 in comp marks an unvisited cell.
            int id = ++comps, h = 0, t = 0, sz = 0, rep = seed;
            long cd = Long.MAX_VALUE;
            q[t++] = seed; comp[seed] = id;
            while (h < t) {
                int idx = q[h++]; sz++;
                // Decodes the flag index back to box offsets. ly + yLo is the dy offset, so d is
                // the squared distance to the probe point.
                int lx = idx % n, lz = idx / n % n, ly = idx / (n * n);
                long d = (long) (lx - R) * (lx - R) + (long) (lz - R) * (lz - R)
                        + (long) (ly + yLo) * (ly + yLo);
                if (d < cd) { cd = d; rep = idx; }
                for (int a = 0; a < 6; a++) {
                    int nx = lx + D6X[a], ny = ly + D6Y[a], nz = lz + D6Z[a];
                    if (nx < 0 || nz < 0 || ny < 0 || nx >= n || nz >= n || ny >= hgt) continue;
                    int ci = nx + nz * n + ny * n * n;
                    if (air[ci] && comp[ci] == 0) { comp[ci] = id; q[t++] = ci; }
                }
            }
            int[] c = new int[]{px + rep % n - R, py + rep / (n * n) + yLo,
                    pz + rep / n % n - R};
            if (cd < ad) { ad = cd; any = c; }
            // a small component still counts only if its whole body, flooded
            // beyond the search box, stays within POOL_MAX cells
            if (sz <= POOL_MAX && cd < sd && body(s, c[0], c[1], c[2]) <= POOL_MAX) {
                sd = cd; susp = c;
            }
            // body() clears and sets unknown itself; an unreadable cell during its flood drops the
            // whole anchor search.
            if (unknown) return null;
        }
        if (susp != null) { fountainRank = 1; return susp; }
        fountainRank = 2;
        return any;
    }

    private static final int[] D6X = {1, -1, 0, 0, 0, 0}, D6Y = {0, 0, 1, -1, 0, 0},
            D6Z = {0, 0, 0, 0, 1, -1};

    /** Largest water body a fountain pool search accepts. */
    public static final int POOL_MAX = 40;
    public static final int FOUNTAIN_DOWN = 3;
    public static final int FOUNTAIN_UP = 8;
    /** fountain: vertical seat reach around the water */
    public static final int FOUNTAIN_SEAT_DY = 3;

    /** Connected water body from a seed, six-neighbour flood inside the zone,
     * capped at {@link #POOL_MAX} + 1. Leaves the cells in the flood scratch. */
    private int body(RoomProbe.Source s, int x, int y, int z) {
        // This clears unknown, so a caller must read the flag right after this call.
        fn = 0;
        unknown = false;
        // The seed is taken as the first cell without a water test.
        fx[0] = x; fy[0] = y; fz[0] = z; fn = 1;
        for (int head = 0; head < fn; head++)
            for (int d = 0; d < 6; d++) {
                int nx = fx[head] + D6X[d], ny = fy[head] + D6Y[d], nz = fz[head] + D6Z[d];
                boolean seen = false;
                // The membership test is a linear scan; it stays small because the scratch holds
                // at most POOL_MAX cells.
                for (int k = 0; k < fn && !seen; k++)
                    seen = fx[k] == nx && fy[k] == ny && fz[k] == nz;
                if (seen) continue;
                int w = s.word(nx, ny, nz);
                // On an unreadable cell the count so far is returned with unknown set. Callers
                // must check the flag before trusting the number.
                if (w == Integer.MIN_VALUE) { unknown = true; return fn; }
                if (!(wet(w) && !out(nx, nz))) continue;
                // Once POOL_MAX cells are held, any further water cell overflows. Example: a
                // 40-cell body returns 40 and passes as a pool; a 41-cell body returns 41.
                if (fn >= POOL_MAX) return POOL_MAX + 1;
                fx[fn] = nx; fy[fn] = ny; fz[fn] = nz; fn++;
            }
        return fn;
    }

    /** fountain: measures the water body from the anchor and asks for one seat
     * within FOUNTAIN_R of it. */
    private void fountain(BuildingRules.Verdict v, RoomProbe.Source s) {
        int found = body(s, v.ax, v.ay, v.az);
        if (unknown) return;
        int x0 = v.ax, x1 = v.ax, z0 = v.az, z1 = v.az, y0 = v.ay, y1 = v.ay;
        // When the body overflowed, found is POOL_MAX + 1 while fn is POOL_MAX, so the box spans
        // only the cells flooded before the cap.
        for (int i = 0; i < fn; i++) {
            x0 = Math.min(x0, fx[i]); x1 = Math.max(x1, fx[i]);
            z0 = Math.min(z0, fz[i]); z1 = Math.max(z1, fz[i]);
            y0 = Math.min(y0, fy[i]); y1 = Math.max(y1, fy[i]);
        }
        v.found = found; v.fx0 = x0; v.fx1 = x1; v.fz0 = z0; v.fz1 = z1; v.fy = y0;
        int seats = 0;
        final int R = FOUNTAIN_R;
        // The seats < 1 tests end the search at the first seat in reach, since one seat is all
        // that is needed.
        for (int x = x0 - R; x <= x1 + R && seats < 1; x++)
            for (int z = z0 - R; z <= z1 + R && seats < 1; z++) {
                if (out(x, z)) continue;
                for (int y = y0 - FOUNTAIN_DOWN; y <= y1 + FOUNTAIN_DOWN; y++) {
                    int w = s.word(x, y, z);
                    if (w == Integer.MIN_VALUE) { unknown = true; return; }
                    if ((w & 0x80) == 0) continue;
                    // the seat must be within reach of some water cell
                    boolean near = false;
                    // The expanded box alone is not enough. A seat counts only if it is within
                    // FOUNTAIN_R across and FOUNTAIN_DOWN up or down of a single water cell.
                    for (int i = 0; i < fn && !near; i++)
                        near = Math.abs(fx[i] - x) <= R && Math.abs(fz[i] - z) <= R
                                && Math.abs(fy[i] - y) <= FOUNTAIN_DOWN;
                    if (near) { seats++; break; }
                }
            }
        missing(v, (byte) 52, seats, 1);
        v.minX = x0 - R; v.maxX = x1 + R; v.minZ = z0 - R; v.maxZ = z1 + R;
        v.minY = y0 - FOUNTAIN_DOWN; v.maxY = y1 + FOUNTAIN_SEAT_DY;
        v.ok = seats >= 1;
        // A fountain holds no posts, whether or not it passes.
        v.posts = 0;
        v.claim(v.key);
    }

    /** stable: horses near */
    private void stable(BuildingRules.Verdict v, RoomProbe.Source s, List<int[]> horses) {
        // Each animal entry holds x, y, z in slots 0, 1, 2; a null list counts as none.
        int n = near(horses, v.ax, v.ay, v.az, STABLE_R);
        missing(v, (byte) 22, n, 1);
        v.box(v.ax, v.ay, v.az, STABLE_R, -2, 2);
        v.ok = n >= 1;
        v.posts = BuildingRules.POSTS[9];
        v.claim(v.key);
    }

    /** fold: sheep near */
    private void fold(BuildingRules.Verdict v, RoomProbe.Source s, List<int[]> sheep) {
        int n = near(sheep, v.ax, v.ay, v.az, FOLD_R);
        missing(v, (byte) 21, n, FOLD_SHEEP);
        v.box(v.ax, v.ay, v.az, FOLD_R, -2, 2);
        v.ok = n >= FOLD_SHEEP;
        v.posts = BuildingRules.POSTS[6];
        v.claim(v.key);
    }

    /** Gare: a station block (thing 15) is enough; without one, the yard needs
     * GARE_RAILS rails (thing 16) and a free seat beside the tracks. */
    private void gare(BuildingRules.Verdict v, RoomProbe.Source s) {
        final int R = GARE_R;
        int rails = 0, tracks = 0, gares = 0, seatsN = 0;
        boolean extra = false;
        unknown = false;
        // one box, two findings: the track tiles and the seats
        for (int dx = -R; dx <= R; dx++)
            for (int dz = -R; dz <= R; dz++)
                for (int dy = -PLATFORM_D; dy <= PLATFORM_D + 1; dy++) {
                    int x = v.ax + dx, y = v.ay + dy, z = v.az + dz;
                    int w = s.word(x, y, z);
                    if (w == Integer.MIN_VALUE) { unknown = true; return; }
                    if (w == 0 || out(x, z)) continue;
                    int t = RoomProbe.thing(w);
                    if (t == 16 || t == 15) {
                        if (t == 16) rails++; else gares++;
                        // Only the first TRACK_KEEP track tiles are remembered for the platform
                        // test, while rails and gares keep counting past the cap.
                        if (tracks < TRACK_KEEP) { trackX[tracks] = x; trackY[tracks] = y; trackZ[tracks++] = z; }
                    }
                    // Seats past SEAT_KEEP are dropped, so a platform seat beyond that count is
                    // never seen.
                    if ((w & 0x80) != 0 && seatsN < SEAT_KEEP) {
                        seatX[seatsN] = x; seatY[seatsN] = y; seatZ[seatsN] = z; seatsN++;
                    }
                    if (t == 18 || (w & 0x10000) != 0) extra = true;
                }
        v.claim(v.key);
        // the platform: seats near a track, each free of claims
        int platform = 0;
        for (int s0 = 0; s0 < seatsN; s0++) {
            if (!onPlatform(s0, tracks)) continue;
            // A seat claimed by another building neither counts toward the platform nor is claimed
            // here.
            if (taken(seatX[s0], seatY[s0], seatZ[s0])) continue;
            // Only the first GARE_SEATS free platform seats are claimed, while platform still
            // counts all of them.
            if (++platform <= GARE_SEATS) v.claim(RoomProbe.pack(seatX[s0], seatY[s0], seatZ[s0]));
        }
        // no platform seat: claim a free standing spot near the anchor instead
        boolean station = gares > 0;
        if (platform == 0) {
            // standNear may set unknown; returning here leaves probe to report the unreadable
            // cell.
            long stand = standNear(s, v.ax, v.ay, v.az);
            if (unknown) return;
            if (stand != Long.MIN_VALUE) v.claim(stand);
        }
        // a station needs nothing more; a yard reports its missing rails and seat
        if (!station) {
            missing(v, (byte) 30, rails, GARE_RAILS);
            missing(v, (byte) 34, platform, GARE_SEATS);
        }
        v.extra = extra;
        v.box(v.ax, v.ay, v.az, R, -PLATFORM_D, PLATFORM_D + 1);
        v.ok = station || (rails >= GARE_RAILS && platform >= GARE_SEATS);
        v.posts = BuildingRules.POSTS[11];
    }

    /** The aerodrome: a dock (things 22/23) reads as a dock station, anything
     * else as a windsock station. */
    private void aerodrome(BuildingRules.Verdict v, RoomProbe.Source s) {
        unknown = false;
        int w0 = s.word(v.ax, v.ay, v.az);
        if (w0 == Integer.MIN_VALUE) { unknown = true; return; }
        int t0 = RoomProbe.thing(w0);
        // on a thing 23 dock block, move the anchor onto a neighbouring thing 22
        if (t0 == 23) {
            // The six face neighbours in the order +x, -x, +y, -y, +z, -z. The first thing 22
            // found becomes both the anchor and the key.
            for (int d = 0; d < 6; d++) {
                int nx = v.ax + (d == 0 ? 1 : d == 1 ? -1 : 0), ny = v.ay + (d == 2 ? 1 : d == 3 ? -1 : 0),
                        nz = v.az + (d == 4 ? 1 : d == 5 ? -1 : 0);
                int w = s.word(nx, ny, nz);
                if (w == Integer.MIN_VALUE) { unknown = true; return; }
                if (RoomProbe.thing(w) == 22) {
                    v.ax = nx; v.ay = ny; v.az = nz; v.key = RoomProbe.pack(nx, ny, nz);
                    t0 = 22;
                    break;
                }
            }
        }
        // A thing 23 with no thing 22 beside it stays a dock station at its own cell.
        if (t0 == 22 || t0 == 23)
            dockStation(v, s);
        else windsockStation(v, s);
    }

    /** The dock station: always ok; a bell or a windsock nearby marks extras,
     * and a free standing spot near the dock is claimed. */
    private void dockStation(BuildingRules.Verdict v, RoomProbe.Source s) {
        final int R = DOCK_R;
        boolean extra = false;
        // The break leaves only the innermost loop; the !extra tests end the outer loops.
        for (int dx = -R; dx <= R && !extra; dx++)
            for (int dz = -R; dz <= R && !extra; dz++)
                for (int dy = -DOCK_STAND_D; dy <= DOCK_STAND_D; dy++) {
                    int x = v.ax + dx, y = v.ay + dy, z = v.az + dz;
                    int w = s.word(x, y, z);
                    if (w == Integer.MIN_VALUE) { unknown = true; return; }
                    if (w == 0) continue;
                    int t = RoomProbe.thing(w);
                    if ((w & 0x10000) != 0
                            || ((t == 19 || t == 20) && windsock(s, x, y, z))) { extra = true; break; }
                }
        v.claim(v.key);
        long stand = standNear(s, v.ax, v.ay, v.az);
        if (unknown) return;
        if (stand != Long.MIN_VALUE) v.claim(stand);
        v.extra = extra;
        // The box reaches DOCK_STAND_DOWN below the dock, deeper than the extras search, matching
        // the depth standNear may search.
        v.box(v.ax, v.ay, v.az, R, -Math.max(DOCK_STAND_D, DOCK_STAND_DOWN), DOCK_STAND_D);
        v.ok = true;
        v.posts = BuildingRules.POSTS[12];
    }

    /** The windsock station: a mast of AERO_MAST blocks under the windsock and a
     * lantern within AERO_LANTERN_R. */
    private void windsockStation(BuildingRules.Verdict v, RoomProbe.Source s) {
        int mast = 0;
        // Counts the unbroken run of mast blocks directly under the windsock, at most
        // AERO_MAST_MAX; the first other block ends it. Example: three mast blocks standing on
        // ground give mast 3.
        for (int d = 0; d < AERO_MAST_MAX; d++) {
            int w = s.word(v.ax, v.ay - d - 1, v.az);
            if (w == Integer.MIN_VALUE) { unknown = true; return; }
            if ((w & 0x200) == 0) break;
            mast++;
        }
        int lamps = 0;
        boolean extra = false;
        for (int dx = -AERO_LANTERN_R; dx <= AERO_LANTERN_R; dx++)
            for (int dz = -AERO_LANTERN_R; dz <= AERO_LANTERN_R; dz++)
                for (int dy = -6; dy <= 3; dy++) {
                    int w = s.word(v.ax + dx, v.ay + dy, v.az + dz);
                    if (w == Integer.MIN_VALUE) { unknown = true; return; }
                    if (w == 0 || out(v.ax + dx, v.az + dz)) continue;
                    int t = RoomProbe.thing(w);
                    if (t == 17) lamps++;
                    if (t == 21 || (w & 0x10000) != 0) extra = true;
                }
        v.claim(v.key);
        // the standing spot is searched from the mast's foot
        long stand = standNear(s, v.ax, v.ay - mast, v.az);
        if (unknown) return;
        if (stand != Long.MIN_VALUE) v.claim(stand);
        missing(v, (byte) 36, mast, AERO_MAST);
        missing(v, (byte) 32, lamps, 1);
        v.extra = extra;
        v.box(v.ax, v.ay, v.az, AERO_LANTERN_R, -6, 3);
        v.ok = mast >= AERO_MAST && lamps >= 1;
        v.posts = BuildingRules.POSTS[12];
    }

    /** The nearest free standing cell near an anchor: a solid floor below that
     * is not liquid or a dock block, feet and head clear and dry. Returns
     * MIN_VALUE if nothing stands there. */
    private long standNear(RoomProbe.Source s, int ax, int ay, int az) {
        long best = Long.MIN_VALUE;
        int bestD = Integer.MAX_VALUE;
        // A 9 by 9 column box searched from one cell above the anchor down to eight below. The d
        // >= bestD test skips cells that cannot beat the best spot before any word is read.
        for (int dx = -4; dx <= 4; dx++)
            for (int dz = -4; dz <= 4; dz++)
                for (int dy = 1; dy >= -8; dy--) {
                    int d = dx * dx + dz * dz + dy * dy;
                    if (d >= bestD) continue;
                    if (dx == 0 && dz == 0 && dy >= -1 && dy <= 1) continue; // the anchor's own cells
                    int x = ax + dx, y = ay + dy, z = az + dz;
                    int floor = s.word(x, y - 1, z), feet = s.word(x, y, z), head = s.word(x, y + 1, z);
                    // An unreadable cell ends the search with unknown set. The spot found so far
                    // is returned, but callers return before claiming it.
                    if (floor == Integer.MIN_VALUE || feet == Integer.MIN_VALUE
                            || head == Integer.MIN_VALUE) { unknown = true; return best; }
                    int ft = RoomProbe.thing(floor);
                    // The floor must carry bit 2, or bit 1 together with the seat or table bit
                    // (0x80 or 0x100).
                    boolean stands = (floor & 2) != 0
                            || ((floor & 1) != 0 && (floor & 0x180) != 0);
                    if (!stands || (floor & 0x400000) != 0
                            || ft == 22 || ft == 23) continue;
                    // A feet cell with bit 1 is still passable when it also carries 0x400.
                    if ((feet & 1) != 0 && (feet & 0x400) == 0) continue;
                    if ((head & 1) != 0) continue;
                    if (((feet | head) & 0x20000) != 0) continue;
                    bestD = d;
                    best = RoomProbe.pack(x, y, z);
                }
        return best;
    }

    /** A seat stands within PLATFORM_D across and 2 up or down of some track tile. */
    private boolean onPlatform(int s, int tracks) {
        // The across distance is the larger of the x and z gaps, checked against PLATFORM_D;
        // height allows 2 either way.
        for (int t = 0; t < tracks; t++)
            if (Math.abs(trackX[t] - seatX[s]) <= PLATFORM_D && Math.abs(trackZ[t] - seatZ[s]) <= PLATFORM_D
                    && Math.abs(trackY[t] - seatY[s]) <= 2) return true;
        return false;
    }

    /**
     * Animals count when they are within r across in x and z, within 3 up or down of the anchor,
     * and inside the zone.
     */
    private int near(List<int[]> animals, int x, int y, int z, int r) {
        if (animals == null) return 0;
        int n = 0;
        for (int[] a : animals)
            if (Math.abs(a[0] - x) <= r && Math.abs(a[2] - z) <= r && Math.abs(a[1] - y) <= 3
                    && !out(a[0], a[2])) n++; // animals outside the zone are not counted
        return n;
    }
}

package com.solvinix.town;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The surveyor. It walks a zone section by section and collects doors,
 * candidate keys per building type, and zone features (water, fields, gates).
 * The candidates are judged one by one after the scan.
 */
public final class ZoneSurvey {

    /** Sentinel type for a house, which is not part of the ensemble catalogue. */
    public static final int HOUSE = -1;

    public static final int DOORS_MAX = 192;
    public static final int KEYS_MAX = 48;
    public static final int PRIO_MAX = 32;
    public static final int GATES_MAX = 16;
    public static final int WATER_GRID = 4;
    public static final int RAIL_GRID = 8;

    private final int cx, cy, cz, r, only;
    private final int gx0, gx1, gz0, gz1;
    private int gx, gz, chunksDone, unloaded;

    public static final class Finding {
        public final int type;
        public final BuildingRules.Verdict v;
        public final RoomProbe.Result house;
        public final boolean known;
        public final boolean distinctive;

        Finding(int type, BuildingRules.Verdict v, RoomProbe.Result house, boolean known, boolean distinctive) {
            this.type = type;
            this.v = v;
            this.house = house;
            this.known = known;
            this.distinctive = distinctive;
        }
    }

    /** Whether a position is already claimed for the given type. */
    public interface Taken { boolean taken(long pos, int type, long exceptKey); }

    /** Animals found at an anchor for the given type; null aborts the judgment. */
    public interface Animals {
        List<int[]> at(int type, int x, int y, int z);
    }

    // --- Observations ---

    private final long[] doors = new long[DOORS_MAX];
    private int nDoors;

    /** Candidate key positions per type, judged after the scan. */
    private final List<List<Long>> keys = new ArrayList<>(13);
    private final List<List<Long>> known = new ArrayList<>(13);

    /** Rare candidate keys per type, judged before the ordinary ones. */
    private final List<List<Long>> prio = new ArrayList<>(13);
    /** Grid cells that already hold a key, so each cell yields one candidate. */
    private final Set<Long> cells = new HashSet<>();
    private final boolean[] full = new boolean[13];
    private final List<Long> knownDoors = new ArrayList<>();
    /** The subset of {@link #knownDoors} that are on the world's valid list. */
    private final List<Long> validDoors = new ArrayList<>();
    private int sy = Integer.MIN_VALUE;
    private int skippedUnloaded;

    private final long[] gates = new long[GATES_MAX];
    private int nGates;
    private long water = Long.MIN_VALUE;

    private final SiteProbe fieldProbe = new SiteProbe();
    private SiteProbe.Site fields;

    private int dropped;
    private boolean scanned;

    /**
     * Judging state: the queue holds the doors first, then one contiguous
     * run of candidates per type.
     */
    private int stage, idx, judged, total;
    private final List<Long> queue = new ArrayList<>();
    private final Set<Long> houseDoors = new HashSet<>();

    private final Set<Long> takenNow = new HashSet<>();
    private final List<Finding> found = new ArrayList<>();

    public ZoneSurvey(int cx, int cy, int cz, int radius, int only) {
        this.cx = cx; this.cy = cy; this.cz = cz;
        // Radius is clamped to 1..64, so the scanned square spans at most 129 blocks per side.
        this.r = Math.max(1, Math.min(64, radius));
        this.only = only;
        // Chunk bounds use an arithmetic shift, which floors negatives: cx=-5, r=10 gives gx0 =
        // -15>>4 = -1 and gx1 = 5>>4 = 0.
        this.gx0 = (cx - r) >> 4; this.gx1 = (cx + r) >> 4;
        this.gz0 = (cz - r) >> 4; this.gz1 = (cz + r) >> 4;
        this.gx = gx0; this.gz = gz0;
        for (int t = 0; t < 13; t++) {
            keys.add(new ArrayList<>());
            known.add(new ArrayList<>());
            prio.add(new ArrayList<>());
        }
        fieldProbe.zoneBegin(cx, cy, cz, r);
    }

    public void addKnown(int type, int x, int y, int z) { addKnown(type, x, y, z, false); }

    public void addKnown(int type, int x, int y, int z, boolean valid) {
        long p = RoomProbe.pack(x, y, z);
        if (type == HOUSE) {
            if (!knownDoors.contains(p)) knownDoors.add(p);
            if (valid && !validDoors.contains(p)) validDoors.add(p);
        } else if (BuildingRules.known(type) && !known.get(type).contains(p)) {
            known.get(type).add(p);
        }
    }

    /** A confirmed verdict's claims count as taken for the rest of the survey. */
    public void confirm(Finding f) {
        if (f != null && f.v != null) takenNow.addAll(f.v.claims);
    }

    /** Known entries that were skipped because they were not loaded. */
    public int skippedUnloaded() { return skippedUnloaded; }

    // --- Progress ---

    private boolean wants(int type) {
        if (only < 0) return true;
        if (type == HOUSE) return only == 100;
        return only == type;
    }

    private boolean wantsFields() { return only < 0 || only == 101; }
    public int chunksTotal() { return (gx1 - gx0 + 1) * (gz1 - gz0 + 1); }
    public int chunksDone() { return chunksDone; }
    public int unloaded() { return unloaded; }
    public int dropped() { return dropped; }
    public boolean scanned() { return scanned; }

    public int percent() {
        // Scanning fills 0..49 and judging fills 50..100: 3 of 12 chunks shows 12, and 5 of 20
        // judged shows 62.
        int scan = chunksTotal() == 0 ? 50 : chunksDone * 50 / chunksTotal();
        return scanned
                ? 50 + (total == 0 ? 50 : Math.min(50, judged * 50 / total))
                : Math.min(49, scan);
    }

    public SiteProbe.Site fields() { return fields; }

    public List<Finding> findings() { return found; }

    public long[] gates() { return Arrays.copyOf(gates, nGates); }

    public long water() { return water; }

    private boolean inDisc(int x, int z) {
        double dx = x - cx, dz = z - cz;
        return dx * dx + dz * dz <= (double) r * r;
    }

    /** Whether a block word is worth listing: doors, key flags and certain things. */
    public static boolean interesting(int w) {
        // Integer.MIN_VALUE marks an unloaded position and 0 an empty word; neither is listed.
        if (w == Integer.MIN_VALUE || w == 0) return false;
        if ((w & 0x4002680c) != 0) return true;
        return switch (RoomProbe.thing(w)) {
            case 1, 3, 4, 6, 8, 10, 11, 12, 13, 15, 16, 19, 20, 22, 23 -> true;
            default -> false;
        };
    }

    /**
     * Scans up to {@code max} y-sections. Returns false once the scan is
     * finished.
     */
    public boolean scanSome(RoomProbe.Source src, int max) {
        for (int k = 0; k < max; k++) {
            if (gz > gz1) { endScan(); return false; }
            if (!stepSection(src)) {
                // Resetting sy makes the next stepSection start a new chunk; chunks advance along
                // x first, then z.
                sy = Integer.MIN_VALUE;
                if (++gx > gx1) { gx = gx0; gz++; }
            }
        }
        if (gz > gz1) { endScan(); return false; }
        return true;
    }

    /** Scans one y-section of the current chunk; false when the chunk is done. */
    private boolean stepSection(RoomProbe.Source src) {
        final int ylo = cy - 32, yhi = cy + 32;
        if (sy == Integer.MIN_VALUE) {
            // Counted before the range and load checks, so skipped chunks still move progress
            // toward chunksTotal.
            chunksDone++;
            int x0 = gx << 4, z0 = gz << 4;
            if (Math.max(x0, cx - r) > Math.min(x0 + 15, cx + r)
                    || Math.max(z0, cz - r) > Math.min(z0 + 15, cz + r)) return false;
            // The field probe sees every chunk that overlaps the zone, even one found unloaded
            // just below.
            if (wantsFields()) fieldProbe.zoneChunk(src, gx, gz);
            // Loadedness is judged from the single column at the clipped corner, at height cy.
            if (src.word(Math.max(x0, cx - r), cy, Math.max(z0, cz - r)) == Integer.MIN_VALUE) {
                unloaded++;
                return false;
            }
            // The y window is cy-32..cy+32: cy=70 gives sections 2..6, five in all.
            sy = ylo >> 4;
        }
        if (sy > yhi >> 4) return false;
        scanSection(src, gx, gz, sy++);
        // Returns false right after the last section, so the chunk advances without an empty extra
        // call.
        return sy <= yhi >> 4;
    }

    private void endScan() {
        if (scanned) return;
        scanned = true;
        if (wantsFields()) fields = fieldProbe.zoneEnd();
        if (wants(HOUSE)) {
            // Known doors are judged first, then new doors in packed order with known ones left
            // out.
            queue.addAll(knownDoors);
            long[] d = Arrays.copyOf(doors, nDoors);
            Arrays.sort(d);
            for (long p : d) if (!knownDoors.contains(p)) queue.add(p);
        }
        // One contiguous run per type; stageStart records where each run begins.
        stageStart.clear(); stageStart.add(queue.size());
        for (int t : BuildingRules.ORDER) {
            if (!wants(t)) { stageStart.add(queue.size()); continue; }
            List<Long> ks = known.get(t);
            queue.addAll(ks);
            List<Long> rare = new ArrayList<>(prio.get(t));
            List<Long> cand = new ArrayList<>(keys.get(t));
            Collections.sort(rare);
            Collections.sort(cand);
            // Within a type the order is known, rare, then ordinary, and each position is queued
            // once.
            for (long p : rare) if (!ks.contains(p)) queue.add(p);
            for (long p : cand) if (!ks.contains(p) && !rare.contains(p)) queue.add(p);
            stageStart.add(queue.size());
        }
        total = queue.size();
    }

    private final List<Integer> stageStart = new ArrayList<>();

    private void scanSection(RoomProbe.Source src, int cgx, int cgz, int cgy) {
        int x0 = cgx << 4, z0 = cgz << 4;
        int ix0 = Math.max(x0, cx - r), ix1 = Math.min(x0 + 15, cx + r);
        int iz0 = Math.max(z0, cz - r), iz1 = Math.min(z0 + 15, cz + r);
        int ylo = cy - 32, yhi = cy + 32;
        int by = cgy << 4;
        if (!src.maySurvey(x0, by, z0)) return;
        int y0 = Math.max(by, ylo), y1 = Math.min(by + 15, yhi);
        for (int z = iz0; z <= iz1; z++) for (int x = ix0; x <= ix1; x++) {
            if (!inDisc(x, z)) continue;
            // prev starts one block below the section so the bottom-half door test holds across
            // section borders.
            int prev = src.word(x, y0 - 1, z);
            for (int y = y0; y <= y1; y++) {
                int w = src.word(x, y, z);
                if (interesting(w)) list(src, w, prev, x, y, z);
                prev = w;
            }
        }
    }

    private static boolean anyDoor(int w) {
        return w != Integer.MIN_VALUE && (w & 0xc) != 0;
    }

    private void list(RoomProbe.Source src, int w, int below, int x, int y, int z) {
        long p = RoomProbe.pack(x, y, z);
        // A door is listed at its bottom half only, so every door is one entry.
        if (anyDoor(w) && !anyDoor(below)) {
            // Doors past DOORS_MAX are counted as dropped.
            if (nDoors < DOORS_MAX) doors[nDoors++] = p; else dropped++;
            return;
        }

        int t = RoomProbe.thing(w);
        // Gates past GATES_MAX are neither recorded nor counted as dropped.
        if (t == 12 && nGates < GATES_MAX) gates[nGates++] = p;
        // Only the first matching position is kept as the water spot.
        if (water == Long.MIN_VALUE && ((w & 0x20000) != 0 || (w & 0x2000) != 0)) water = p;

        for (int type = 0; type < 13; type++) {
            if (!wants(type)) continue;
            int grid = 1;
            boolean key;
            if (type == 8) {
                key = (w & 0x40020000) != 0;
                // Type-8 keys without the 0x40000000 bit are thinned on the coarser WATER_GRID.
                if ((w & 0x40000000) == 0) grid = WATER_GRID;
            } else if (type == 12) {
                key = t == 22
                        || ((t == 19 || t == 20)
                            && below != Integer.MIN_VALUE && (below & 0x200) != 0);
            } else {
                key = EnsembleProbe.isKeyWord(type, w);
                if (type == 11 && t == 16) grid = RAIL_GRID;
            }
            if (key) {
                // Rare keys use a grid of one and their own list.
                boolean rare = (w & 0x40000000) != 0 || t == 15;
                // Ordinary type-8 keys are passed as plain water so overflow of them is not
                // counted as dropped.
                add(type, p, x, y, z, rare ? 1 : grid, rare,
                        type == 8 && !rare);
            }
        }
    }

    /** Cell id of a key of the given type on a grid of at least 2. */
    private static long cell(int type, int x, int y, int z, int grid) {
        // A grid of 1 is widened to 2, so every key shares a 2x2x2 cell at least. floorDiv keeps
        // negatives apart: x=-1 gives -1, x=1 gives 0.
        int g = Math.max(2, grid);
        return RoomProbe.pack(Math.floorDiv(x, g),
                Math.floorDiv(y, g), Math.floorDiv(z, g)) * 31 + type;
    }

    private void add(int type, long p, int x, int y, int z, int grid,
                     boolean rare, boolean plainWater) {
        // Once a type's ordinary list is full, further ordinary keys are rejected before the cell
        // check.
        if (!rare && full[type]) { if (!plainWater) dropped++; return; }
        // The low bit keeps rare and ordinary cells apart. A repeat in an occupied cell is ignored
        // without counting.
        if (!cells.add(cell(type, x, y, z, grid) * 2 + (rare ? 1 : 0))) return;
        // Rare and ordinary keys are held in separate lists with their own caps.
        List<Long> l = rare ? prio.get(type) : keys.get(type);
        int cap = rare ? PRIO_MAX : KEYS_MAX;
        if (l.size() < cap) l.add(p);
        else {
            // Only the ordinary list is marked full; rare overflow is counted but rare keys keep
            // arriving.
            if (!rare) full[type] = true;
            if (!plainWater) dropped++;
        }
    }

    // --- Judgment ---

    public int total() { return total; }

    public boolean judging() { return scanned && idx < queue.size(); }

    /**
     * Judges the next candidate, or returns null at the end or when nothing
     * was worth keeping.
     */
    public Finding judgeNext(RoomProbe.Source src, RoomProbe rp, EnsembleProbe ep, Taken taken, Animals animals) {
        if (!scanned || idx >= queue.size()) return null;
        // idx advances before judging, so a null result still moves on and counts toward percent.
        int at = idx++; judged++;
        long p = queue.get(at);
        int x = RoomProbe.unpackX(p), y = RoomProbe.unpackY(p), z = RoomProbe.unpackZ(p);

        if (at < stageStart.get(0)) return judgeHouse(src, rp, p, x, y, z);
        int type = typeAt(at);
        boolean isKnown = known.get(type).contains(p);

        // Unloaded positions are skipped; known ones are counted as skipped.
        if (src.word(x, y, z) == Integer.MIN_VALUE) {
            if (isKnown) skippedUnloaded++;
            return null;
        }
        // Known candidates are judged even when their position is already claimed.
        if (!isKnown && (takenNow.contains(p) || taken.taken(p, type, p))) return null;

        for (Finding f : found) {
            // A new candidate inside an earlier same-type finding's box is skipped. The box test
            // reaches one block below minY.
            if (f.type == type && f.v != null && inBox(f.v, x, y, z) && !isKnown) return null;
        }

        int[] a = new int[] { x, y, z };
        if (!EnsembleProbe.isKey(type, src, x, y, z)) {
            // No claim filter while looking for the anchor.
            ep.context(null, cx, cz, r);
            a = ep.anchor(type, src, x, y, z);
            if (a == null) {
                // A known key without an anchor is still reported at its position.
                if (!isKnown) return null;
                BuildingRules.Verdict v = new BuildingRules.Verdict(type);
                v.ax = x;
                v.ay = y;
                v.az = z;
                v.key = p;
                v.box(x, y, z, 8, -3, 3);
                v.add(new RoomProbe.Point((byte) 21, BuildingRules.ANCHOR_ITEM[type], x, y + 1, z, 0, 0));
                return keep(new Finding(type, v, null, true, true));
            }
            // An anchor that is already claimed or known is not judged again.
            long redirect = RoomProbe.pack(a[0], a[1], a[2]);
            if (redirect != p && (takenNow.contains(redirect) || known.get(type).contains(redirect))) return null;
        }

        // Only types 6 and 9 look up animals.
        List<int[]> beasts = (type == 9 || type == 6)
                ? animals.at(type, a[0], a[1], a[2]) : List.of();
        // A null animal list aborts the judgment with no finding.
        if (beasts == null) return null;
        // Claims count as taken, except the anchor's own position.
        long key = RoomProbe.pack(a[0], a[1], a[2]);
        // The exempt key is the queued position for known entries and the anchor for new ones.
        ep.context(p2 -> takenNow.contains(p2) && p2 != key
                || taken.taken(p2, type, isKnown ? p : key), cx, cz, r);
        BuildingRules.Verdict v = ep.probe(type, src, a[0], a[1], a[2], beasts);
        if (v.unknown) return null;
        // New type-8 finds that are too large are dropped.
        if (type == 8 && v.found > 40 && !isKnown) return null;
        int w = src.word(a[0], a[1], a[2]);
        return keep(new Finding(type, v, null, isKnown, distinctive(type, w)));
    }

    /** Failures after which a valid entry is no longer kept. */
    public static final int STRIKES = 2;

    /** Whether a valid entry that failed is kept for another try. */
    public static boolean keepOnStrike(boolean valid, boolean ok, int failsBefore) {
        // With STRIKES at 2, a failing valid entry is kept after its first failure (failsBefore 0)
        // and dropped after the second.
        return valid && !ok && failsBefore + 1 < STRIKES;
    }

    private Finding keep(Finding f) { found.add(f); return f; }

    /** Judges a door as a house; null if already covered or not worth keeping. */
    private Finding judgeHouse(RoomProbe.Source src, RoomProbe rp, long p, int x, int y, int z) {
        // A door that already belongs to a judged house is not judged again.
        if (houseDoors.contains(p)) return null;
        RoomProbe.Result h = rp.house(src, x, y, z);
        // Status 2 yields nothing, and a known door is then counted in skippedUnloaded.
        if (h.status == 2) {
            if (knownDoors.contains(p)) skippedUnloaded++;
            return null;
        }
        // Status 3 never falls back to the older probe.
        if (!h.house() && validDoors.contains(p) && h.status != 3) {
            // A valid door that fails now falls back to the older probe if that
            // one passes and no beds were found elsewhere.
            RoomProbe.Result old = rp.probe(src, x, y, z);
            if (old.house() && h.bedsElsewhere == 0) h = old;
        }
        // Doors of a judged house are not judged again.
        houseDoors.addAll(h.doors); houseDoors.add(p);
        boolean isKnown = knownDoors.contains(p);
        // A known door is reported even when it no longer forms a house.
        if (!h.house() && !isKnown) return null;
        Finding f = new Finding(HOUSE, null, h, isKnown, false);
        found.add(f);
        return f;
    }

    private int typeAt(int at) {
        // Returns the type of the first run ending after at: with stageStart [4, 4, 9], at=5 falls
        // in ORDER[1], since ORDER[0]'s run is empty.
        for (int i = 1; i < stageStart.size(); i++)
            if (at < stageStart.get(i)) return BuildingRules.ORDER[i - 1];
        return BuildingRules.ORDER[BuildingRules.ORDER.length - 1];
    }

    private static boolean inBox(BuildingRules.Verdict v, int x, int y, int z) {
        return x >= v.minX && x <= v.maxX && z >= v.minZ && z <= v.maxZ
                && y >= v.minY - 1 && y <= v.maxY;
    }

    /** Whether the anchor block alone clearly marks the type. */
    static boolean distinctive(int type, int w) {
        int t = RoomProbe.thing(w);
        return switch (type) {
            case 7 -> t == 11;
            case 3 -> t == 13;
            case 8 -> (w & 0x40000000) != 0;
            case 12 -> true;
            case 5 -> true;
            case 2 -> true;
            case 11 -> t == 15;
            default -> false;
        };
    }

    /** Whether a finding is worth reporting. */
    public static boolean worthReporting(Finding f) {
        // A house is reported only when it was known and no longer passes.
        if (f.type == HOUSE) return f.known && !f.house.house();
        // A verdict that is ok is never reported.
        if (f.v.ok) return false;
        if (f.known || f.distinctive) return true;
        // Otherwise report only if the guide lists more than one required
        // probe and not all of them are missing.
        BuildGuide.Entry e = BuildGuide.get(4 + f.type);
        int reqs = 0, miss = 0;
        // Index 0 of the guide's needs is not counted. With reqs=3, two misses still report; three
        // do not.
        if (e != null) for (int i = 1; i < e.needs().size(); i++)
            if (e.needs().get(i).probe() == 13
                    && e.needs().get(i).count() > 0) reqs++;
        for (RoomProbe.Point q : f.v.points) if (q.kind() == 6) miss++;
        return reqs > 1 && miss < reqs;
    }
}

package com.solvinix.town;

import com.solvinix.town.sim.BlockRules;
import com.solvinix.town.sim.Choice;
import com.solvinix.town.sim.SimHash;
import com.solvinix.town.sim.SimTown;
import com.solvinix.town.sim.TradeRules;

import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Street sweepers (cantonniers, trade 40): the bourg's paved street cells, the
 * standing spots picked on them, and the sweeper quota derived from the count.
 */
final class TownStreets {
    /** A town needs this many street cells before a sweeper is wanted. */
    static final int MIN_CELLS = 24;
    /** Street cells per sweeper. */
    static final int PER_MENDER = 48;
    static final int MAX_MENDERS = 2;
    /** Standing spots kept per site. */
    static final int MAX_SPOTS = 64;
    /** Columns classified per scan call once the street count is known. */
    private static final int COLUMNS_PER_SECOND = 512;

    private TownStreets() {
    }

    // --- cached per bourg ------------------------------------------------

    private static final class St {
        /** Street-cell count (-1 until the first scan completes). */
        int cells = -1;
        /** Paved standing spots; x,z pairs; first {@code spotCount} valid. */
        final int[] spots = new int[MAX_SPOTS * 2];
        int spotCount;
        /** The grid version the spots were last taken from. */
        long gridVersion = -1L;
        /** Resumable scan: the street/floor flags and the next column index. */
        BitSet street;
        BitSet floor;
        int cursor;
        /** The cell count the scan was built for (change → restart). */
        int size = -1;
        /** Column samples whose chunk was not loaded this pass. */
        int unknown;
        long touched;
    }

    /**
     * Past 256 bourgs the whole map is dropped; every street count then reads -1 until rescanned.
     */
    private static final Map<Integer, St> STATES = new HashMap<>();
    private static final BlockPos.MutableBlockPos MP = new BlockPos.MutableBlockPos();

    private static St st(int bourgId, long now) {
        St s = STATES.get(bourgId);
        if (s == null) {
            if (STATES.size() > 256) {
                STATES.clear();
            }
            s = new St();
            STATES.put(bourgId, s);
        }
        s.touched = now;
        return s;
    }

    /** Street-cell count (-1 = not scanned yet). */
    static int cells(Bourg b) {
        St s = STATES.get(b.id);
        return s == null ? -1 : s.cells;
    }

    /**
     * Refresh the street count and spots from the built planning grid's walk and
     * street flags whenever the grid version changed.
     */
    private static St fromGrid(TownState state) {
        St s = st(state.b.id, TownService.now());
        TownGrid g = state.grid;
        if (g == null || !g.built) {
            return s;
        }
        if (s.gridVersion != g.version) {
            s.gridVersion = g.version;
            int n = g.n;
            int count = 0;
            BitSet street = new BitSet(g.cells);
            BitSet floor = new BitSet(g.cells);
            for (int c = 0; c < g.cells; c++) {
                byte f = g.cellFlags[c];
                // Bit 0x01 marks floor and 0x20 street; only a floor cell can count as street.
                if ((f & 1) != 0) {
                    floor.set(c);
                    if ((f & 0x20) != 0) {
                        street.set(c);
                        count++;
                    }
                }
            }
            s.cells = count;
            pickSpots(s, street, floor, n, g.ox - g.r, g.oz - g.r, TownPool.salt(state.b));
        }
        return s;
    }

    /** A standing spot for a sweeper: {x, z, activity, yaw, duration}, or null when none can be picked. */
    static int[] workSpot(TownState state, int roll, long h) {
        St s = fromGrid(state);
        if (!TradeRules.streetPick(s.spots, s.spotCount, state.b.x, state.b.z, state.b.radius, roll, h, CHOICE)) {
            return null;
        }
        return new int[]{CHOICE.x, CHOICE.z, CHOICE.activity, CHOICE.yaw, CHOICE.duration};
    }

    /**
     * Shared scratch for workSpot, whose result is copied into a new array before returning.
     */
    private static final Choice CHOICE = new Choice();
    static final String WAIT_LINE = "Je suis cantonnier, mais il n'y a pas de rue pavee ici.";

    // --- sim integration -------------------------------------------------

    /**
     * Copy the settlement's paved standing spots into {@code town.streetSpots},
     * advancing the budgeted world scan first when the level is available.
     */
    static void spots(SimBourg sb, SimTown town) {
        St s = st(sb.b.id, TownService.now());
        ServerLevel level = TownService.levelOf(sb.b.dim);
        // until the first count exists, scan the whole circle in one call
        if (level != null && sb.initDone) {
            // With budget cells + 1 the cursor reaches the end in this call, so the first count is
            // committed at once.
            scan(sb, s, level, s.cells < 0 ? sb.cells + 1 : COLUMNS_PER_SECOND);
        }
        // Reallocated at full size only when too small; otherwise the array is reused.
        if (town.streetSpots.length < s.spotCount * 2) {
            town.streetSpots = new int[MAX_SPOTS * 2];
        }
        System.arraycopy(s.spots, 0, town.streetSpots, 0, s.spotCount * 2);
        town.streetCount = s.spotCount;
    }

    /**
     * Budgeted, resumable pass over the stand columns, classifying each loaded
     * column's floor block as street or not; a finished pass updates the count
     * and the spots.
     */
    private static void scan(SimBourg sb, St s, ServerLevel level, int budget) {
        int r = sb.r;
        // A cell-count change discards the partial pass and restarts from column 0.
        if (s.size != sb.cells) {
            s.size = sb.cells;
            s.street = new BitSet(sb.cells);
            s.floor = new BitSet(sb.cells);
            s.cursor = 0;
        }
        LevelChunk last = null;
        int lastCx = Integer.MIN_VALUE;
        int lastCz = 0;
        for (int k = 0; k < budget; k++) {
            int c = s.cursor++;
            if (c >= sb.cells) {
                // one full pass done
                s.cursor = 0;
                int count = s.street.cardinality();
                // With unloaded chunks the result is only committed if it did not drop, so
                // unloaded columns cannot shrink the count. E.g. cells=50 with unknowns: count=40
                // keeps 50 and the old spots, count=60 gives 60.
                if (s.unknown == 0 || count >= s.cells) {
                    // The first count is never set from a pass with unknown columns, though its
                    // spots are still taken.
                    if (s.unknown == 0 || s.cells >= 0) {
                        s.cells = Math.max(count, s.unknown == 0 ? 0 : s.cells);
                    }
                    pickSpots(s, s.street, s.floor, sb.n, sb.ox - r, sb.oz - r, sb.town.salt);
                }
                s.unknown = 0;
                return;
            }
            // Cleared first so the previous pass's flags do not survive when this column is
            // skipped.
            s.street.clear(c);
            s.floor.clear(c);
            // only columns with a stand point
            if (!sb.inCircle(c) || sb.standCount[c] <= 0) {
                continue;
            }
            // stand holds 4 shorts per cell; -32768 in the first marks no stand point.
            short y16 = sb.stand[c * 4];
            if (y16 == -32768) {
                continue;
            }
            int wx = sb.cellX(c);
            int wz = sb.cellZ(c);
            // ceil(y16 / 16) - 1, e.g. 1024 → 63 and 1032 → 64.
            int fy = Math.floorDiv(y16 + 15, 16) - 1;
            int cx = wx >> 4;
            int cz = wz >> 4;
            // The chunk is fetched once per run of columns in the same chunk. lastCx starts at
            // MIN_VALUE so the first column fetches.
            if (last == null || cx != lastCx || cz != lastCz) {
                // getChunkNow returns null for unloaded chunks; those count as unknown
                last = level.getChunkSource().getChunkNow(cx, cz);
                lastCx = cx;
                lastCz = cz;
            }
            if (last == null) {
                s.unknown++;
                continue;
            }
            s.floor.set(c);
            if (BlockRules.street(last.getBlockState(MP.set(wx, fy, wz)))) {
                s.street.set(c);
            }
        }
    }

    /** Keep up to {@link #MAX_SPOTS} standing spots in stable ranked order. */
    private static void pickSpots(St s, BitSet street, BitSet floor, int n, int x0, int z0, long salt) {
        s.spotCount = pick(street, floor, n, x0, z0, salt, s.spots, MAX_SPOTS);
    }

    /**
     * The spot rank: curb cells (next to non-street floor) first, a salted hash
     * breaks ties, and the cell index keeps the sort total. Returns the number of
     * x,z pairs written to {@code out}.
     */
    static int pick(BitSet street, BitSet floor, int n, int x0, int z0, long salt, int[] out, int max) {
        if (street.isEmpty()) {
            return 0;
        }
        int count = 0;
        // cap the scratch key array
        long[] keys = new long[Math.min(4096, street.cardinality())];
        int m = 0;
        for (int c = street.nextSetBit(0); c >= 0 && m < keys.length; c = street.nextSetBit(c + 1)) {
            // Cells are laid out as c = i + j * n.
            int i = c % n;
            int j = c / n;
            boolean edge = false;
            for (int d = 0; d < 4 && !edge; d++) {
                int ii = i + (d == 0 ? 1 : d == 1 ? -1 : 0);
                int jj = j + (d == 2 ? 1 : d == 3 ? -1 : 0);
                // Neighbours off the grid are skipped, so the grid border alone never makes a
                // curb.
                if (ii < 0 || jj < 0 || ii >= n || jj >= n) {
                    continue;
                }
                int nc = ii + jj * n;
                edge = floor.get(nc) && !street.get(nc);
            }
            long hk = (SimHash.mix(salt, c, 22510L) >>> 34) & 0x3FFFFFFFL;
            // Key layout: bit 62 is 0 for curbs so they sort first, bits 24..53 hold the 30-bit
            // hash, the low 24 bits the cell index. All keys stay non-negative, so the signed sort
            // is in rank order.
            keys[m++] = ((edge ? 0L : 1L) << 62) | (hk << 24) | (c & 0xFFFFFFL);
        }
        Arrays.sort(keys, 0, m);
        int k = 0;
        // Stops at max spots or when out has no room for another x,z pair.
        for (; k < m && count < max && count * 2 + 1 < out.length; count++, k++) {
            int c = (int) (keys[k] & 0xFFFFFFL);
            out[count * 2] = x0 + c % n;
            out[count * 2 + 1] = z0 + c / n;
        }
        return count;
    }

    // --- quota -------------------------------------------------------------

    /** Sweepers a settlement of {@code cells} street cells wants (0 under the minimum). */
    static int wanted(int cells) {
        if (cells < MIN_CELLS) {
            return 0;
        }
        // 24..95 cells → 1 sweeper, 96 and up → 2 (the cap).
        return Math.min(MAX_MENDERS, Math.max(1, cells / PER_MENDER));
    }

    /**
     * Apply this bourg's sweeper quota to a roster block: existing sweepers keep
     * their slots first, then, once the street count is known, free slots are
     * filled while under quota. Before the first count, only bourgs that already
     * have a sweeper in the block are touched.
     */
    static int[] forcedTrades(Bourg b, int count, int[] prev) {
        if (b == null || count <= 0 || !TownDev.active(b)) {
            return prev;
        }
        int cells = cells(b);
        // Before the count is known, the cap bounds the sticky pass.
        int n = cells < 0 ? MAX_MENDERS : wanted(cells);
        if (n == 0) {
            return prev;
        }
        // Before the first count, only bourgs whose first count roster slots already hold a
        // sweeper are touched.
        if (cells < 0) {
            boolean any = false;
            for (int id = 0; id < count && id < b.roster.length && !any; id++) {
                any = b.roster[id] == 40;
            }
            if (!any) {
                return prev;
            }
        }
        int[] out = new int[count];
        Arrays.fill(out, -1);
        // Slots set in prev are kept and never overwritten; a shorter prev leaves the rest at -1.
        if (prev != null) {
            System.arraycopy(prev, 0, out, 0, Math.min(count, prev.length));
        }
        // The sticky pass runs first so current sweepers keep their slots; what remains of the
        // quota goes to free slots only once the count is known.
        n = place(b, out, n, true);
        if (cells >= 0) {
            place(b, out, n, false);
        }
        return out;
    }

    /** Fill unset slots from the back: sticky pass keeps current sweepers, the other takes free trades at id 5 and up. */
    private static int place(Bourg b, int[] out, int n, boolean sticky) {
        for (int id = out.length - 1; id >= 0 && n > 0; id--) {
            if (out[id] >= 0) {
                continue;
            }
            int cur = id < b.roster.length ? b.roster[id] : -1;
            // Reads as sticky ? cur == 40 : (free(cur) && id >= 5); the free pass never takes ids
            // below 5.
            if (sticky ? cur == 40 : free(cur) && id >= 5) {
                out[id] = 40;
                n--;
            }
        }
        return n;
    }

    /** Trades a sweeper may replace: none of 5, 7, 8, 9, 34, military or production trades. */
    private static boolean free(int trade) {
        return trade != 8
                && trade != 7
                && trade != 5
                && trade != 9
                && trade != 34
                && !TradeRules.military(trade)
                && !TradeRules.production(trade);
    }

    /** The sweeper trade when the street count is known and below {@link #MIN_CELLS}, else -1. */
    static int missingTrade(Bourg b) {
        int cells = cells(b);
        // -1 while the count is unknown.
        return cells >= 0 && cells < MIN_CELLS ? 40 : -1;
    }

    static void second(TownState state) {
        fromGrid(state);
    }
}

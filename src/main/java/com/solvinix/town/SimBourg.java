/*
 * Holds the mutable simulation state of one bourg, with its geometry fixed from the bourg's centre
 * and radius at construction. Per-cell arrays (stand heights, flags, point-of-interest cache,
 * known and queued bits) are all sized from the cell count, and the cell helpers convert between
 * cell indices and world x and z. Cells outside the inscribed circle are kept out of the scan
 * queue by enqueue. Fixed pools of 128 hold the figures, their desired values and their scene
 * figures.
 */
package com.solvinix.town;

import com.solvinix.network.town.Intent;
import com.solvinix.town.sim.SimTown;

import it.unimi.dsi.fastutil.ints.IntArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Per-bourg simulation state. Cells cover the (2r+1) x (2r+1) square around
 * the bourg centre and are indexed i + j * n.
 */
final class SimBourg {
    final Bourg b;
    /**
     * n is the side of the square and cells its area; a radius of 3 gives n = 7 and 49 cells.
     */
    final int r, n, cells;
    final int ox, oy, oz; // bourg centre
    /**
     * Vertical bounds run from 16 below to 24 above the centre height.
     */
    final int yMin, yMax;
    final SimTown town;

    TownState shadow;
    TownGrid building;
    int buildCursor;
    boolean gridReady;
    long sceneIdleSince = -1;
    long nextGridAt = 0;

    /** Per cell up to K stand heights, NONE where unused. */
    final short[] stand;
    /**
     * Count of the filled stand slots of each cell.
     */
    final byte[] standCount;
    /** Per-cell flags, see AUX_RAIL and AUX_SEEN. */
    final byte[] aux;

    /**
     * Short.MIN_VALUE marks an empty stand slot; the constructor fills every slot with it.
     */
    static final short NONE = Short.MIN_VALUE;
    static final int K = 4;
    /**
     * These are single bits within each aux byte, so both can be set on a cell at once.
     */
    static final byte AUX_RAIL = 16, AUX_SEEN = 32;

    /** Per-cell point-of-interest cache: kind, height and facing. */
    final byte[] poiKind, poiFacing;
    final short[] poiY;

    final BitSet known;

    /** Claim lookups; -1 means not cached. */
    final Long2ByteOpenHashMap claimCache = new Long2ByteOpenHashMap();
    long claimCheckedAt = -1;
    boolean claimLost;

    final IntArrayFIFOQueue queue = new IntArrayFIFOQueue();
    /**
     * Parallel to the queue: a set bit means the cell is already waiting, which lets enqueue skip
     * duplicates.
     */
    final BitSet queued;
    int rollCursor = 0;
    boolean initDone = false;
    int initCursor = 0;

    boolean placesDirty = true;
    long placesAt = -1000;
    /** Change rate tracking; the sim stays frozen until frozenUntil. */
    int changeCount = 0;
    long changeWindowStart = 0, frozenUntil = 0;

    boolean ready = false;
    int nextPoiId = 1;

    final List<int[]> census = new ArrayList<>();
    long nextCensus = -1;
    boolean censusDone = false;

    final List<Long> claimKeys = new ArrayList<>();

    final Set<UUID> watchers = new HashSet<>();
    long noWatcherSince = -1;

    static final class SimFig {
        final int id;
        int seed;
        byte trade;
        boolean leaving;
        boolean travelling;
        Intent cur;
        long nextAt;
        long decisions;
        int px, pz, fx, fz;
        int travel;
        long heldUntil;
        boolean sceneHeld;
        int devStage, devDoorX, devDoorZ, devDoorPoi = -1;
        SimFig(int id) { this.id = id; }
    }

    /** The figures, fixed pool of 128. */
    final SimFig[] figs = new SimFig[128];
    final BitSet awayIds = new BitSet(100);
    final TownGuests.Slots guestSlots = new TownGuests.Slots();
    boolean figsLive = false;
    long minNext = Long.MAX_VALUE;
    int effectivePop = 0;
    long lastPopChange = -1000;

    /**
     * Filled with -1 by the constructor.
     */
    final byte[] desired = new byte[128];
    int tradeDay = -1;
    final List<String> tradeChanges = new ArrayList<>();

    /** -1 until assigned. */
    int slot = -1;

    boolean raining, thunder;
    boolean hiddenEvent;
    boolean hidden;
    long nextHideCheck = 0;

    boolean descriptorDirty = false;

    final List<Intent> outbox = new ArrayList<>();

    /** Outstanding requests of this bourg; requestsDirty marks unsaved changes. */
    final List<TownRequests.Req> requests = new ArrayList<>();
    boolean requestsDirty = false;

    final TownSim.Fig[] sceneFigs = new TownSim.Fig[128];
    /**
     * Half of Long.MIN_VALUE lets now minus this value stay within long range for any non-negative
     * now up to about Long.MAX_VALUE / 2, which Long.MIN_VALUE would not.
     */
    long evoRecentreAt = Long.MIN_VALUE / 2;

    SimBourg(Bourg b) {
        this.b = b;
        this.r = b.radius;
        this.n = 2 * r + 1;
        this.cells = n * n;
        this.ox = b.x;
        this.oy = b.y;
        this.oz = b.z;
        this.yMin = b.y - 16;
        this.yMax = b.y + 24;
        this.town = new SimTown(TownPool.salt(b), b.x, b.y, b.z, b.radius);
        this.stand = new short[cells * K];
        Arrays.fill(stand, NONE);
        this.standCount = new byte[cells];
        this.aux = new byte[cells];
        this.poiKind = new byte[cells];
        this.poiY = new short[cells];
        this.poiFacing = new byte[cells];
        this.known = new BitSet(cells);
        this.queued = new BitSet(cells);
        Arrays.fill(desired, (byte) -1);
        // Makes a missing key read back as -1, the not-cached value.
        claimCache.defaultReturnValue((byte) -1);
    }

    /**
     * With r = 3 and n = 7, cell 10 has i = 3 and j = 1, so it sits at x = ox and z = oz - 2.
     */
    int cellX(int c) { return ox + (c % n) - r; }
    int cellZ(int c) { return oz + (c / n) - r; }
    /**
     * Inverse of cellX and cellZ; any position outside the square gives -1 rather than a wrapped
     * index.
     */
    int cellAt(int wx, int wz) {
        int i = wx - ox + r, j = wz - oz + r;
        return (i < 0 || j < 0 || i >= n || j >= n) ? -1 : i + j * n;
    }
    /**
     * Corners of the square lie outside: with r = 3 the corner offset (3, 3) gives 18, which
     * exceeds 9.
     */
    boolean inCircle(int c) {
        int dx = c % n - r, dz = c / n - r;
        return dx * dx + dz * dz <= r * r;
    }
    void enqueue(int c) {
        // Rejects out-of-range indices, cells outside the circle and cells already queued, so each
        // cell waits in the queue at most once.
        if (c < 0 || c >= cells || !inCircle(c) || queued.get(c)) return;
        queued.set(c);
        queue.enqueue(c);
    }
    /**
     * True while now is before frozenUntil, which starts at 0 and so leaves the sim unfrozen until
     * it is set.
     */
    boolean frozen(long now) { return now < frozenUntil; }
}

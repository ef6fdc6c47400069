package com.solvinix.town;

import com.solvinix.Ranks;
import com.solvinix.compat.ftbchunks.FtbClaims;

import it.unimi.dsi.fastutil.ints.IntArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * Per-bourg runtime state: the planning grid, dirty bookkeeping for the scan
 * passes, claim cache, figure lists and per-session caches.
 */
final class TownState {
    final Bourg b;
    /** The planning grid. */
    TownGrid grid;
    final long createdTick;
    boolean simShadow = false;

    final Set<UUID> watchers = new HashSet<>();
    boolean ready = false;
    long noWatcherSince = -1L;
    long forceAwakeUntil = 0L;
    private int initCursor = 0;
    boolean initDone = false;

    // --- planning ----------------------------------------------------------
    /** Cells whose shape may have changed since the last scan. */
    private final BitSet dirty;
    private final IntArrayFIFOQueue dirtyQ = new IntArrayFIFOQueue();
    private int rollCursor = 0;
    /** A planning input changed; rebuild the grid. */
    boolean planDirty = false;
    long lastBuildTick = -1000L;
    /**
     * Per-site change cap: more than 30 plan-changing cell scans inside a
     * 1200-tick window freeze the plan for 6000 ticks (no rebuilds while frozen).
     */
    int changeCount = 0;
    long changeWindowStart = 0L;
    long frozenUntil = 0L;
    private final Long2ByteOpenHashMap claimCache = new Long2ByteOpenHashMap();
    long claimCheckedAt = -1L;
    /** True when the founding team no longer owns the banner's chunk. */
    boolean claimLost = false;

    // --- figures -------------------------------------------------------------
    final List<TownSim.Fig> figs = new ArrayList<>();
    final List<TownSim.Fig> pending = new ArrayList<>();
    final Long2IntOpenHashMap reservations = new Long2IntOpenHashMap();
    boolean hidden = false;
    boolean hostileNear = false;
    /** Nearby hostile positions; empty when none. */
    double[] hostiles = new double[0];
    int hostileCount = 0;
    int slot = -1;
    boolean raining = false;
    boolean thunder = false;
    boolean innOpen = false;
    boolean forgeOpen = false;
    int effectivePop = 0;
    long nextHideCheck = 0L;
    long lastShrink = -1000L;
    final List<TownRequests.Req> requests = new ArrayList<>();
    boolean requestsDirty = false;

    // --- guests -------------------------------------------------------------
    final List<TownSim.Fig> guests = new ArrayList<>();
    final BitSet awayIds = new BitSet(100);
    final TownGuests.Slots guestSlots = new TownGuests.Slots();
    double scanPriority = Double.MAX_VALUE;
    long warmUntil = 0L;

    // --- trades and census ----------------------------------------------------
    int tradeDay = -1;
    long nextCensus = -1L;
    final List<String> tradeChanges = new ArrayList<>();
    int censusAnimals;
    int censusHorses;
    int censusBoats;
    int censusStands;
    int censusCarriages;
    boolean censusDone = false;

    // --- lifecycle ----------------------------------------------------------
    boolean detachPending = false;

    /**
     * Per-session runtime resets run by {@link #resetRuntime}, in registration order.
     * Owners register in the {@code static} block below.
     */
    private static final List<Consumer<TownState>> RESET_HOOKS = new ArrayList<>();

    static void onReset(Consumer<TownState> hook) {
        if (hook != null) {
            RESET_HOOKS.add(hook);
        }
    }

    /**
     * Each hook is isolated: a throwing hook is logged and the remaining hooks still run.
     */
    void resetRuntime() {
        for (Consumer<TownState> h : RESET_HOOKS) {
            try {
                h.accept(this);
            } catch (RuntimeException e) {
                Ranks.LOGGER.warn("[bourg] runtime reset hook failed for bourg {}", b.id, e);
            }
        }
    }

    double nearX = Double.NaN;
    double nearZ = Double.NaN;
    final Set<UUID> planRequests = new HashSet<>();

    private ServerLevel cachedLevel;

    static {
        // Hooks run in this order on every reset.
        onReset(TownSim::release);
        onReset(s -> {
            s.requests.clear();
            s.requestsDirty = false;
            s.reservations.clear();
            s.pending.clear();
        });
        onReset(TownScenes::reset);
        onReset(TownGuests::reset);
        onReset(s -> {
            s.tradeDay = -1;
            s.nextCensus = -1L;
            s.tradeChanges.clear();
            s.censusDone = false;
        });
    }

    TownState(Bourg b, long tick) {
        this(b, new TownGrid(b.x, b.y, b.z, b.radius), tick);
    }

    TownState(Bourg b, TownGrid grid, long tick) {
        this.b = b;
        this.grid = grid;
        this.dirty = new BitSet(grid.cells);
        this.createdTick = tick;
        // Missing keys read as -1 instead of 0.
        reservations.defaultReturnValue(-1);
    }

    ServerLevel level(MinecraftServer server) {
        if (cachedLevel == null && server != null) {
            // Failed lookups are not cached, so a later call retries.
            ResourceLocation rl = ResourceLocation.tryParse(b.dim == null ? "" : b.dim);
            cachedLevel = rl != null ? server.getLevel(ResourceKey.create(Registries.DIMENSION, rl)) : null;
            return cachedLevel;
        }
        return cachedLevel;
    }

    boolean chantier(long now) {
        return b.chantierUntil > now;
    }

    boolean frozen(long now) {
        return frozenUntil > now;
    }

    /**
     * Whether chunk (cx, cz) counts as this bourg's land: always for staff or
     * teamless bourgs and without FTB Chunks, else only when the founding team
     * owns it (cached).
     */
    boolean allowed(ServerLevel level, int cx, int cz) {
        if (b.staff || b.team == null || !TownService.ftbLoaded()) {
            return true;
        }
        // Chunk key: cx in the high 32 bits, cz in the low 32. The mask stops a negative cz from
        // sign-extending over cx, e.g. cx=1, cz=-1 → 0x00000001_FFFFFFFF.
        long key = ((long) cx << 32) | (cz & 0xFFFFFFFFL);
        // -1 means not cached; stored values are only 0 or 1.
        byte v = claimCache.getOrDefault(key, (byte) -1);
        if (v < 0) {
            UUID t = FtbClaims.teamAt(level, cx, cz);
            v = (byte) (b.team.equals(t) ? 1 : 0);
            // Past 4096 entries the whole cache is dropped to bound its size; later lookups query
            // the claims again.
            if (claimCache.size() > 4096) {
                claimCache.clear();
            }
            claimCache.put(key, v);
        }
        return v == 1;
    }

    /**
     * Refresh the cached claim map for the footprint. When a chunk's ownership
     * flips, every column in it is marked dirty; {@link #claimLost} tracks
     * whether the banner's chunk is still the founding team's.
     */
    void refreshClaims(ServerLevel level, long now) {
        claimCheckedAt = now;
        if (b.staff || b.team == null || !TownService.ftbLoaded()) {
            claimLost = false;
            return;
        }
        UUID bannerTeam = FtbClaims.teamAt(level, b.x >> 4, b.z >> 4);
        claimLost = !b.team.equals(bannerTeam);
        int r = b.radius;
        // Chunks covering the circle's bounding square, e.g. x=100, r=20 → cx 5..7. The >> 4
        // floors for negative coordinates too.
        for (int cx = (b.x - r) >> 4; cx <= (b.x + r) >> 4; cx++) {
            for (int cz = (b.z - r) >> 4; cz <= (b.z + r) >> 4; cz++) {
                long key = ((long) cx << 32) | (cz & 0xFFFFFFFFL);
                byte before = claimCache.getOrDefault(key, (byte) -1);
                UUID t = FtbClaims.teamAt(level, cx, cz);
                byte v = (byte) (b.team.equals(t) ? 1 : 0);
                claimCache.put(key, v);
                // Only a flip of an already cached chunk marks columns dirty; a chunk seen for the
                // first time just fills the cache.
                if (before >= 0 && before != v) {
                    markChunkDirty(cx, cz);
                }
            }
        }
    }

    /** Mark the column under a fresh block change dirty. Cheap no-op outside the circle. */
    boolean markColumn(int wx, int wz, long now) {
        int c = grid.cellAt(wx, wz);
        // The dirty bit keeps a cell from being queued twice until it is cleared.
        if (c < 0 || !grid.inCircle(c) || dirty.get(c)) {
            return false;
        }
        dirty.set(c);
        dirtyQ.enqueue(c);
        return true;
    }

    /** Count one plan-changing cell scan; freeze the plan when the site keeps churning. */
    private void countChange(long now) {
        // The window restarts after 1200 ticks, or when the clock went backwards.
        if (now - changeWindowStart >= 1200L || now < changeWindowStart) {
            changeWindowStart = now;
            changeCount = 0;
        }
        // The freeze is only set when not already frozen, so continued churn does not extend it.
        // 6000 ticks is 5 minutes at 20 ticks per second.
        if (++changeCount > 30 && frozenUntil <= now) {
            frozenUntil = now + 6000L;
            Ranks.LOGGER.debug("[bourg] {} plan frozen 5 min (busy site)", b.id);
        }
    }

    /** Mark all 16x16 columns of a chunk dirty. */
    void markChunkDirty(int cx, int cz) {
        for (int x = cx << 4; x < (cx << 4) + 16; x++) {
            for (int z = cz << 4; z < (cz << 4) + 16; z++) {
                int c = grid.cellAt(x, z);
                if (c >= 0 && grid.inCircle(c) && !dirty.get(c)) {
                    dirty.set(c);
                    dirtyQ.enqueue(c);
                }
            }
        }
    }

    boolean isDirty(int c) {
        return dirty.get(c);
    }

    /**
     * Rescan a single dirty cell immediately instead of waiting for the queued
     * pass. Everything else stays in {@link #dirtyQ}.
     */
    void rescanNow(ServerLevel level, int c) {
        if (!dirty.get(c)) {
            return;
        }
        // The cell stays in dirtyQ; scanDirty skips the stale entry because its bit is now clear.
        dirty.clear(c);
        // candCount -1 marks a column never scanned; its first scan does not count toward the
        // freeze.
        boolean known = grid.candCount[c] != -1;
        if (TownScanner.scanColumn(level, grid, c,
                allowed(level, grid.cellX(c) >> 4, grid.cellZ(c) >> 4))) {
            planDirty = true;
            if (known) {
                countChange(TownService.now());
            }
        }
    }

    /** Rescan up to {@code budget} dirty cells; returns how many were done. */
    int scanDirty(int budget) {
        ServerLevel level = level(TownService.server());
        if (level == null) {
            return 0;
        }
        long now = TownService.now();
        int used = 0;
        while (used < budget && !dirtyQ.isEmpty()) {
            int c = dirtyQ.dequeueInt();
            // Stale entries, such as those already handled by rescanNow, use no budget.
            if (!dirty.get(c)) {
                continue;
            }
            dirty.clear(c);
            used++;
            boolean known = grid.candCount[c] != -1;
            if (TownScanner.scanColumn(level, grid, c,
                    allowed(level, grid.cellX(c) >> 4, grid.cellZ(c) >> 4))) {
                planDirty = true;
                // Changes found before the initial pass finishes never count toward the freeze.
                if (initDone && known) {
                    countChange(now);
                }
            }
        }
        return used;
    }

    /** The first pass over the circle, throttled to {@code budget} columns per call. */
    int scanInitial(int budget) {
        if (initDone) {
            return 0;
        }
        ServerLevel level = level(TownService.server());
        if (level == null) {
            return 0;
        }
        int used = 0;
        while (used < budget && initCursor < grid.cells) {
            // Cells outside the circle advance the cursor without using budget. Per-column results
            // are ignored; planDirty is set once when the pass completes.
            int c = initCursor++;
            if (!grid.inCircle(c)) {
                continue;
            }
            used++;
            TownScanner.scanColumn(level, grid, c,
                    allowed(level, grid.cellX(c) >> 4, grid.cellZ(c) >> 4));
        }
        if (initCursor >= grid.cells) {
            initDone = true;
            planDirty = true;
        }
        return used;
    }

    /**
     * The safety net: columns are rescanned round-robin so changes that were
     * never marked dirty are still picked up.
     */
    int scanRolling(int budget) {
        if (!initDone) {
            return 0;
        }
        ServerLevel level = level(TownService.server());
        if (level == null) {
            return 0;
        }
        int used = 0;
        int guard = 0;
        // The guard caps the loop at 3 × budget steps when most cells lie outside the circle.
        while (used < budget && guard++ < budget * 3) {
            int c = rollCursor;
            rollCursor = (rollCursor + 1) % grid.cells;
            if (!grid.inCircle(c)) {
                continue;
            }
            used++;
            if (TownScanner.scanColumn(level, grid, c,
                    allowed(level, grid.cellX(c) >> 4, grid.cellZ(c) >> 4))) {
                planDirty = true;
            }
        }
        return used;
    }

    /** Rebuild the grid (debounced to 20 ticks; skipped while the plan is frozen). */
    boolean maybeBuild(long now) {
        // At most one build per 20 ticks. lastBuildTick starts at -1000 so the first build is not
        // held back.
        if (!initDone || !planDirty || now - lastBuildTick < 20L) {
            return false;
        }
        // The freeze only holds back rebuilds once the grid has been built; the first build always
        // proceeds.
        if (grid.built && frozen(now)) {
            return false;
        }
        // Cleared before building, so a change flagged during the build triggers another build.
        planDirty = false;
        lastBuildTick = now;
        boolean changed = grid.build();
        // The registry is only marked dirty when the walkable count or house count changed.
        if (b.lastCells != grid.walkable || b.lastHouses != grid.houses()) {
            b.lastCells = grid.walkable;
            b.lastHouses = grid.houses();
            BourgRegistry reg = BourgRegistry.get();
            if (reg != null) {
                reg.markDirty();
            }
        }
        // The pool is invalidated on every build, changed or not.
        TownPool.invalidate(b.team);

        return changed;
    }
}

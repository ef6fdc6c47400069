package com.solvinix.client.town.sim;

import com.solvinix.Ranks;
import com.solvinix.client.town.TownSimBridge;
import com.solvinix.network.town.TownFigure;
import com.solvinix.town.sim.Choice;
import com.solvinix.town.sim.PoiKind;
import com.solvinix.town.sim.PoiTable;
import com.solvinix.town.sim.SimHash;
import com.solvinix.town.sim.SimTown;
import com.solvinix.town.sim.TownRules;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * The client's mirror of one settlement: a {@link SimTown}, a {@link SimGrid} planned from
 * locally scanned columns, and a per-figure queue that turns the server's trip intents into
 * displayed shapes.
 */
final class ClientBourg {

    /** One figure's client-side state: what the server last told it, what the queue is
     *  now, what the world shows. */
    static final class Fig {
        final int id;
        /** Last intent accepted for this figure. */
        SimIntent last;
        /** Last applied request. */
        Req cur;
        /** Whether f.cur has an unapplied B half waiting on its due time. */
        boolean bPending;
        /** The latest piece being repathed (at most one). */
        Req repath;
        /** Requests not yet applied. */
        final ArrayDeque<Req> sched = new ArrayDeque<>(4);
        /** Last departure time a provisional shape was shown for, so a parked figure does
         *  not re-emit an identical trip every tick. */
        long provisionalFor = Long.MIN_VALUE;
        /** The last shape actually shown (null = nothing applied yet). */
        TownFigure shown;
        /** A scene intent held because its scene is not known yet ({@link #heldUntil} is
         *  the patience deadline). */
        SimIntent held;
        long heldUntil;
        /** The seat POI this figure's trip ends at, with the seat interval. */
        int seatPoi = -1;
        long seatFrom, seatUntil;
        /** Requests waiting to be planned off the tick thread (see {@link FigTask}). */
        final ConcurrentLinkedQueue<Req> work = new ConcurrentLinkedQueue<>();
        final AtomicBoolean scheduled = new AtomicBoolean();
        Fig(int id) { this.id = id; }
    }

    final int id;
    final ClientLevel level;
    final String dim;
    final int ox, oy, oz, r;
    final long salt;
    /** Chunks the bourg may use; null = the whole square. */
    final LongOpenHashSet claims;

    final SimTown town;
    /** Columns accumulate through async scans; {@link #buildWanted} drives a rebuild on
     *  the worker. */
    final SimGrid grid;

    /** Cached vertical bounds of the grid. */
    final int yMin, yRoof;

    volatile boolean alive = true;
    String name = "", founder = "";
    int bg, fg, ambiance, attitude;

    static final int MAX_FIGS = 128;
    static final int SCENE_HOLD = 40;

    final Fig[] figs = new Fig[MAX_FIGS];

    /**
     * Pending column scans as parallel arrays: chunk keys plus 256-bit column masks,
     * four longs per key, with {@link #dIndex} mapping a key to its slot.
     */
    private long[] dKeys = new long[64];
    /**
     * Always four times the length of dKeys, one 256-bit column mask per key slot.
     */
    private long[] dMasks = new long[256];
    private int dCount;
    private final Long2IntOpenHashMap dIndex = new Long2IntOpenHashMap();

    /** Square chunk footprint. */
    final int cx0, cz0, cx1, cz1;

    int scansInFlight;
    boolean buildWanted = true;
    boolean buildInFlight;
    boolean gridReady;
    boolean degraded;
    /** Build throttle: new columns surface in bursts, not one rebuild each. */
    long lastBuildLocal = -1000;
    /** Storm breaker: rebuild budget per window, and the freeze deadline when exceeded. */
    long frozenUntil;
    long windowStart;
    int windowBuilds;

    /** POI records held until their time comes (see {@link #applyDuePois}). */
    record PendingPoi(long at, int id, int kind, int x, int y, int z, int yaw, long added, long removed) {}
    final List<PendingPoi> poiPending = new ArrayList<>();

    /** Diagnostics counters; none drives behavior. */
    int intentsReceived, requests, applied, provisional;

    final long createdLocal;
    /** Signature of the reference arrays the grid was set up with (0 = none). */
    final long refSig;
    /** Signature of the per-block heights the grid was set up with (0 = none). */
    final long heightSig;

    ClientBourg(int id, ClientLevel level, String dim, int ox, int oy, int oz, int r, long salt,
                LongOpenHashSet claims, long local, int[][] refs, int[][] heights) {
        this.id = id; this.level = level; this.dim = dim;
        // The radius is clamped to 1..127 here and again in sameGeometry, so a re-issued record
        // with an out-of-range radius still compares equal to the clamped value.
        this.ox = ox; this.oy = oy; this.oz = oz; this.r = Math.max(1, Math.min(127, r));
        this.salt = salt; this.claims = claims;
        this.town = new SimTown(salt, ox, oy, oz, this.r);
        this.grid = new SimGrid(ox, oy, oz, this.r);
        // Indoor planning only for animated bourgs that received references.
        this.grid.g.indoor(TownClientSim.isAnim(id) && refs != null && refs.length > 0);
        this.grid.g.references(refs);
        this.refSig = refSig(refs);
        this.grid.g.heights(heights);
        this.heightSig = heightSig(heights);
        this.yMin = grid.g.yMin; this.yRoof = grid.g.yRoof;
        this.createdLocal = local;
        // slot() relies on this: a missing key must read as -1, never as slot 0.
        this.dIndex.defaultReturnValue(-1);
        // The arithmetic shift rounds toward negative infinity, so negative block coordinates land
        // in the right chunk: ox=-5, r=10 gives (-15)>>4 = -1 and 5>>4 = 0, a two-chunk-wide
        // footprint.
        this.cx0 = (ox - this.r) >> 4; this.cz0 = (oz - this.r) >> 4;
        this.cx1 = (ox + this.r) >> 4; this.cz1 = (oz + this.r) >> 4;
        // Mark the whole square dirty so every chunk gets scanned.
        for (int cz = cz0; cz <= cz1; cz++)
            for (int cx = cx0; cx <= cx1; cx++) markChunk(cx, cz);
    }

    /** Fingerprint of a reference set — 0 for absent, never 0 for present. */
    static long refSig(int[][] refs) {
        if (refs == null || refs.length == 0) return 0L;
        long h = 0x5EF1L;
        for (int[] q : refs) if (q != null && q.length >= 4) h = SimHash.mix(h, q[0], q[1], q[2], q[3]);
        return h == 0L ? 1L : h;
    }

    /** Fingerprint of per-block heights — 0 for absent, never 0 for present. */
    static long heightSig(int[][] heights) {
        if (heights == null || heights.length == 0) return 0L;
        long h = 0x4E16L;
        for (int[] q : heights) if (q != null && q.length >= 5) h = SimHash.mix(h, q[0], q[1], q[2], q[3], q[4]);
        return h == 0L ? 1L : h;
    }

    /** True when a re-issued town record describes the SAME source/footprint geometry. */
    boolean sameGeometry(String dim, int ox, int oy, int oz, int r, LongOpenHashSet claims) {
        int rr = Math.max(1, Math.min(127, r));
        return this.dim.equals(dim) && this.ox == ox && this.oy == oy && this.oz == oz
                && this.r == rr
                && (this.claims == null ? claims == null : this.claims.equals(claims));
    }

    boolean allowed(long key) { return claims == null || claims.contains(key); }

    Fig fig(int id, boolean create) {
        if (id < 0 || id >= MAX_FIGS) return null;
        Fig f = figs[id];
        if (f == null && create) figs[id] = f = new Fig(id);
        return f;
    }

    boolean inSquare(int x, int z) { return x >= ox - r && x <= ox + r && z >= oz - r && z <= oz + r; }

    boolean coversChunk(int cx, int cz) { return cx >= cx0 && cx <= cx1 && cz >= cz0 && cz <= cz1; }

    void markChunk(int cx, int cz) {
        int i = slot(ChunkPos.asLong(cx, cz));
        java.util.Arrays.fill(dMasks, i * 4, i * 4 + 4, -1L);
    }

    void markColumn(int x, int z) {
        int i = slot(ChunkPos.asLong(x >> 4, z >> 4));
        // Bit index is (z&15)*16 + (x&15), so word bit>>6 and bit bit&63. For x=17, z=35 the bit
        // is 3*16+1 = 49, in word 0; for x=5, z=-1 it is 15*16+5 = 245, in word 3 at bit 53.
        int bit = ((z & 15) << 4) | (x & 15);
        dMasks[i * 4 + (bit >> 6)] |= 1L << (bit & 63);
    }

    /** Slot of a chunk key in the dirty buffers, appending when new. */
    private int slot(long key) {
        int i = dIndex.get(key);
        if (i >= 0) return i;
        // Both buffers grow together: keys double, and masks become 8*dCount = 4 longs times the
        // new key capacity.
        if (dCount == dKeys.length) {
            dKeys = java.util.Arrays.copyOf(dKeys, dCount * 2);
            dMasks = java.util.Arrays.copyOf(dMasks, dCount * 8);
        }
        i = dCount++;
        dKeys[i] = key;
        // A slot past the tail can still hold a stale mask, because removeAt copies the last entry
        // down without clearing it, so a new slot starts from zero.
        java.util.Arrays.fill(dMasks, i * 4, i * 4 + 4, 0L);
        dIndex.put(key, i);
        return i;
    }

    int dirtyCount() { return dCount; }

    /**
     * Snapshots up to {@code budget} pending chunks, nearest the given position first, and
     * submits ONE scan task. Masks are copied into the task: later column edits keep
     * accumulating in the live buffers while the worker reads. Stops at the deadline.
     */
    int copyDirty(int budget, double px, double pz, long deadline) {
        if (dCount == 0 || budget <= 0) return 0;
        int n = Math.min(budget, dCount);
        SnapSource.Entry[] batch = new SnapSource.Entry[n];
        long[] masks = new long[n * 4];
        // Flooring before the cast keeps negative fractions correct: px=-0.5 floors to -1, which
        // is chunk -1, where a plain cast would give 0 and chunk 0.
        int pcx = (int) Math.floor(px) >> 4, pcz = (int) Math.floor(pz) >> 4;
        int taken = 0;
        // Selection by repeated scan is O(taken * dCount), which keeps the buffers unsorted so
        // that markColumn stays cheap.
        while (taken < n && dCount > 0) {
            // Nearest-first: extract the minimum, compacting by swap with the tail.
            int best = 0;
            long bd = Long.MAX_VALUE;
            for (int i = 0; i < dCount; i++) {
                long dx = ChunkPos.getX(dKeys[i]) - pcx, dz = ChunkPos.getZ(dKeys[i]) - pcz;
                long d = dx * dx + dz * dz;
                if (d < bd) { bd = d; best = i; }
            }
            long key = dKeys[best];
            System.arraycopy(dMasks, best * 4, masks, taken * 4, 4);
            removeAt(best);
            int cx = ChunkPos.getX(key), cz = ChunkPos.getZ(key);
            LevelChunk c = level.getChunkSource().getChunkNow(cx, cz);
            // An unloaded chunk goes in as not loaded with no snapshot; a loaded chunk outside the
            // claims goes in as loaded but still without one.
            ChunkSnap snap = c != null && allowed(key) ? ChunkSnap.of(c, yMin, yRoof) : null;
            batch[taken++] = new SnapSource.Entry(key, c != null, snap);
            // The deadline is checked only after an entry is taken, so a call with work and a
            // positive budget always moves at least one chunk.
            if (System.nanoTime() > deadline) break;
        }
        if (taken < n) {
            batch = java.util.Arrays.copyOf(batch, taken);
            masks = java.util.Arrays.copyOf(masks, taken * 4);
        }
        // Counted before submitting, and released in onScanned or in the task's failure path.
        scansInFlight++;
        SimWorker.submit(new ScanTask(this, batch, masks));
        return taken;
    }

    /** Swap-removes the dirty entry at i, keeping the key index consistent. */
    private void removeAt(int i) {
        dIndex.remove(dKeys[i]);
        int last = --dCount;
        if (i != last) {
            dKeys[i] = dKeys[last];
            System.arraycopy(dMasks, last * 4, dMasks, i * 4, 4);
            dIndex.put(dKeys[i], i);
        }
    }

    /** Column scan of a batch, on the worker; a rebuild is wanted only when columns moved. */
    static final class ScanTask extends SimWorker.Task {
        private final ClientBourg b;
        private final SnapSource.Entry[] batch;
        private final long[] masks;
        ScanTask(ClientBourg b, SnapSource.Entry[] batch, long[] masks) {
            // Task priorities used by this class are 0 for scans, 1 for builds, 2 for near figures
            // and 3 for far figures.
            super(0);
            this.b = b; this.batch = batch; this.masks = masks;
        }
        @Override protected void run() {
            if (!b.alive) return;
            SnapSource src = new SnapSource(batch);
            boolean changed = b.grid.scanBatch(src, batch, masks);
            boolean incomplete = src.incomplete;
            // The result is posted back to the tick thread, which owns the dirty buffers; only an
            // incomplete scan returns its batch for re-marking.
            SimWorker.post(gen, () -> b.onScanned(changed, incomplete ? batch : null));
        }
        @Override protected void failed(Throwable t) {
            SimWorker.post(gen, () -> { b.scansInFlight--; b.degrade("column scan", t); });
        }
    }

    /** Grid build, on the worker. */
    static final class BuildTask extends SimWorker.Task {
        private final ClientBourg b;
        BuildTask(ClientBourg b) { super(1); this.b = b; }
        @Override protected void run() {
            if (!b.alive) return;
            b.grid.build();
            SimWorker.post(gen, b::onBuilt);
        }
        @Override protected void failed(Throwable t) {
            SimWorker.post(gen, () -> { b.buildInFlight = false; b.degrade("plan build", t); });
        }
    }

    /**
     * Drains one figure's queued requests, planning each on the worker. Only one loop per
     * figure runs at a time, guarded by {@link Fig#scheduled}.
     */
    static final class FigTask extends SimWorker.Task {
        private final ClientBourg b;
        private final Fig f;
        FigTask(ClientBourg b, Fig f, boolean near) {
            super(near ? 2 : 3);
            this.b = b; this.f = f;
        }
        @Override protected void run() {
            try {
                Req r;
                while ((r = f.work.poll()) != null) {
                    // Re-checked per item so a drop stops the drain at the next request.
                    if (b.alive && !r.dropped) {
                        try { b.grid.plan(r); }
                        // A throwing request loses its trips but is still marked done.
                        catch (RuntimeException e) { r.tripB = null; r.tripA = null; failed(e); }
                    }
                    // A planned request drops its link to the previous one, so finished requests
                    // do not keep the whole chain reachable.
                    r.prev = null;
                    r.done = true;
                }
            } finally {
                // Release the guard, then re-check emptiness: a request offered mid-drain
                // saw scheduled=true and backed off, so it must be picked up here.
                f.scheduled.set(false);
                if (!f.work.isEmpty() && f.scheduled.compareAndSet(false, true))
                    SimWorker.submit(new FigTask(b, f, true));
            }
        }
        @Override protected void failed(Throwable t) {
            SimWorker.post(gen, () -> b.degrade("planning", t));
        }
    }

    /** Freeze planning for this bourg: figures stand on their places, the rest drops. */
    void degrade(String what, Throwable t) {
        // Degrading happens once per bourg; later failures neither re-run this nor log again.
        if (degraded) return;
        degraded = true;
        for (Fig f : figs) if (f != null) {
            // Marking dropped lets a running FigTask skip these requests instead of planning them.
            for (Req r : f.sched) r.dropped = true;
            f.sched.clear();
            f.repath = null;
            f.provisionalFor = Long.MIN_VALUE;
        }
        Ranks.LOGGER.warn("[bourg] client-sim #{} {}: {} failed, figures stand on their places from now on",
                id, name, what, t);
    }

    void onScanned(boolean changed, SnapSource.Entry[] incomplete) {
        scansInFlight--;
        if (changed) buildWanted = true;
        // An incomplete scan re-enqueues its chunks.
        if (incomplete != null)
            for (SnapSource.Entry e : incomplete) markChunk(ChunkPos.getX(e.key), ChunkPos.getZ(e.key));
    }

    /** Grid rebuilt: on the first build, queued requests are dropped and each figure's last
     *  intent is resubmitted; later builds repath through {@link TownClientSim}. */
    void onBuilt() {
        buildInFlight = false;
        if (!alive) return;
        boolean first = !gridReady;
        gridReady = true;
        if (first) {
            for (Fig f : figs) if (f != null) {
                for (Req r : f.sched) r.dropped = true;
                f.sched.clear();
                f.cur = null;
                f.bPending = false;
                f.repath = null;
                f.held = null;
                if (f.last != null) submit(f, f.last);
            }
        } else {
            TownClientSim.repathAfterBuild(this);
        }
    }

    /** Build scheduling: the first grid waits until all pending chunks are scanned, later
     *  builds are debounced and rate-limited. */
    void maybeBuild(long local) {
        if (!buildWanted || buildInFlight) return;
        if (!gridReady) {
            // Counts only chunks not yet snapshotted; chunks already handed to a scan task no
            // longer hold this back.
            if (dCount > 0) return;   // fully scanned first = one build, not many rebuilds
        } else {
            // Rebuilds are spaced at least 20 local ticks apart; the -1000 start lets the first
            // one through at once.
            if (local - lastBuildLocal < 20) return;
            // Storm breaker: too many builds in one window freezes rebuilding for a while.
            if (local < frozenUntil) return;
            if (local - windowStart >= 1200L) {
                windowStart = local; windowBuilds = 0;
            }
            // The 31st build wanted within a 1200-tick window freezes rebuilding for 6000 ticks
            // and resets the count.
            if (++windowBuilds > 30) {
                frozenUntil = local + 6000L;
                windowBuilds = 0;
                return;   // wanted stays set: resumes when frozenUntil passes
            }
        }
        buildWanted = false;
        buildInFlight = true;
        lastBuildLocal = local;
        SimWorker.submit(new BuildTask(this));
    }

    // ---------- intents and requests ----------

    /** A newer intent supersedes queued requests departing at or after it. */
    void onIntent(SimIntent in) {
        // Intents for figures not in the roster are ignored.
        if (town.roster.indexOf(in.figId()) < 0) return;
        Fig f = fig(in.figId(), true);
        // A repeated intent equal to the last one is ignored, including its counter.
        if (f == null || in.equals(f.last)) return;
        intentsReceived++;
        f.last = in;
        // Everything at or after this departure is superseded.
        while (!f.sched.isEmpty() && f.sched.peekLast().in.depart() >= in.depart())
            f.sched.pollLast().dropped = true;
        f.held = null;
        // Before the first grid only f.last is kept; onBuilt resubmits it, and tickFigures shows
        // it provisionally meanwhile.
        if (!gridReady || degraded) return;
        // Kind 3 with flag 0x20 may wait up to 40 local ticks for its scene to be known.
        if (in.kind() == 3 && (in.flags() & 0x20) != 0) {
            if (!TownSimBridge.scenePlace(id, f.id, in.depart(), SCENE)
                    && !TownSimBridge.inKnownScene(id, f.id, in.depart())) {
                // Scene not known yet: hold; the tick resubmits once it is or the
                // patience deadline passes.
                f.held = in;
                f.heldUntil = TownClientSim.localTicks() + 40;
                return;
            }
        }
        submit(f, in);
    }

    /** Builds a request for an intent (after the seat guard) and queues it for planning. */
    void submit(Fig f, SimIntent in) {
        in = SeatGuard.guard(this, f, in);
        // The new request chains onto the newest queued request, or onto the applied one when the
        // queue is empty.
        Req prev = f.sched.isEmpty() ? f.cur : f.sched.peekLast();
        int kind = in.kind();
        // Resolve the target POI once, here where the store is read.
        int tx = ox, ty = oy, tz = oz, tKind = 0;
        boolean isPoi = false;
        // Kinds 0 and 3 never resolve a POI. A non-POI target takes x/z from the intent offsets
        // and keeps ty at oy; a kind-0 trip without a POI targets the origin itself.
        if (in.poiId() >= 0 && kind != 3 && kind != 0) {
            int[] p = poi(in.poiId());
            // The values are copied out at once because poiOut is overwritten by the next poi()
            // call.
            if (p != null) { tx = p[0]; ty = p[1]; tz = p[2]; tKind = p[3]; isPoi = true; }
        }
        if (!isPoi && kind != 0) {
            tx = ox + in.dx();
            tz = oz + in.dz();
        }
        // Door departure: only for figure ids under 100; a rest at home (65) without a
        // previous request gets none.
        boolean hasDoor = false; int dx = 0, dy = 0, dz = 0;
        // Figure ids 100..127 never get a door. For the rest a door is wanted on the first request
        // (unless it is the activity-65 rest), after a park or an activity-15 piece, or when this
        // request is itself a park.
        boolean wantsDoor = f.id < 100
                && (prev != null || in.activity() != 65)
                && (prev == null
                    || prev.in.kind() == 0
                    || prev.in.activity() == 15
                    || kind == 0);
        if (wantsDoor) {
            // From the previous trip's POI target when it was a kind-4 trip, otherwise
            // from the figure's home.
            if (prev != null && prev.in.kind() == 4 && prev.targetIsPoi) {
                hasDoor = true;
                dx = prev.tx; dy = prev.ty; dz = prev.tz;
            } else {
                int ri = town.roster.indexOf(f.id);
                if (ri >= 0) {
                    // CHOICE, POS and SCENE are static scratch shared by every bourg, so these
                    // paths run on the tick thread only and read each buffer right after the call
                    // that fills it.
                    Choice c = CHOICE;
                    TownRules.home(town, ri, in.depart(), c);
                    var p = c.poiId >= 0 ? poi(c.poiId) : null;
                    if (p != null) { hasDoor = true; dx = p[0]; dy = p[1]; dz = p[2]; }
                }
            }
        }
        // scenePlace fills SCENE with the start time at [0] and x/z at [1]/[2].
        boolean scene = kind == 3 && TownSimBridge.scenePlace(id, f.id, in.depart(), SCENE);
        // Scene requests are never far; far requests are planned at the lower-ranked priority 3.
        boolean far = !scene && TownClientSim.far(this, f.id, tx, tz, prev);
        Req r = new Req(in, prev, far, tx, ty, tz, tKind, isPoi, hasDoor, dx, dy, dz);
        if (scene) {
            r.scene = true;
            r.sceneT0 = (long) SCENE[0];
            r.sx = SCENE[1];
            r.sz = SCENE[2];
        }
        f.sched.addLast(r);
        requests++;
        queue(f, r, !far);
    }

    /** Hands a request to the figure's planning loop, starting the loop if none runs. */
    void queue(Fig f, Req r, boolean near) {
        f.work.offer(r);
        if (f.scheduled.compareAndSet(false, true))
            SimWorker.submit(new FigTask(this, f, near));
    }

    private static final Choice CHOICE = new Choice();
    private static final double[] POS = new double[2];
    private static final double[] SCENE = new double[4];
    private final int[] poiOut = new int[4];

    /**
     * POI position and kind by id, store first, pending records second. The returned
     * array is this bourg's scratch and is consumed on the spot.
     */
    private int[] poi(int poiId) {
        PoiTable t = town.pois;
        int i = t.indexOf(poiId);
        if (i >= 0) {
            poiOut[0] = t.x(i); poiOut[1] = t.y(i); poiOut[2] = t.z(i); poiOut[3] = t.kind(i);
            return poiOut;
        }
        // Pending records are searched newest-first, and only known kinds are returned.
        for (int k = poiPending.size() - 1; k >= 0; k--) {
            PendingPoi p = poiPending.get(k);
            if (p.id() == poiId && PoiKind.known(p.kind())) {
                poiOut[0] = p.x(); poiOut[1] = p.y(); poiOut[2] = p.z(); poiOut[3] = p.kind();
                return poiOut;
            }
        }
        return null;
    }

    /** Applies held POI records whose time has come. */
    void applyDuePois(long now) {
        if (poiPending.isEmpty()) return;
        for (int k = 0; k < poiPending.size(); k++) {
            PendingPoi p = poiPending.get(k);
            if (p.at() <= now) {
                putPoi(p.id(), p.kind(), p.x(), p.y(), p.z(), p.yaw(), p.added(), p.removed());
                // Stepping k back keeps the index on the element that shifted into the removed
                // place.
                poiPending.remove(k--);
            }
        }
    }
    /** Applies one record, and its removal when {@code removed} is not
     *  {@code Long.MAX_VALUE} (live/unknown). */
    void putPoi(int id, int kind, int x, int y, int z, int yaw, long added, long removed) {
        // The removal is applied only when the put returned an index of 0 or more.
        if (town.pois.put(id, kind, x, y, z, yaw, added) >= 0 && removed != Long.MAX_VALUE)
            town.pois.remove(id, removed);
    }

    /**
     * The tick half: shows each planned request once the clock reaches its A time, the B
     * half at its own due time, and finished repaths. Before the first grid (or when
     * degraded) it shows provisional trips off the last intents instead.
     */
    void tickFigures(long now) {
        if (!gridReady || degraded) {
            for (Fig f : figs) {
                if (f == null || f.last == null) continue;
                if (now < f.last.depart()) continue;
                // provisionalFor lets each departure be shown once, instead of re-emitting the
                // same trip every tick.
                if (f.provisionalFor == f.last.depart()) continue;   // already shown this one
                f.provisionalFor = f.last.depart();
                provisional(f, f.last);
            }
            return;
        }
        long local = TownClientSim.localTicks();
        for (Fig f : figs) {
            if (f == null) continue;
            // Held scene intent: resubmit once its scene is known or the patience deadline passes.
            if (f.held != null && (local >= f.heldUntil
                    || TownSimBridge.scenePlace(id, f.id, f.held.depart(), SCENE)
                    || TownSimBridge.inKnownScene(id, f.id, f.held.depart()))) {
                SimIntent h = f.held;
                f.held = null;
                submit(f, h);
            }
            Req r;
            while ((r = f.sched.peekFirst()) != null && r.done) {
                // A done request whose A half is not yet due blocks everything behind it, so
                // pieces show strictly in queue order.
                if (r.tripA != null && now < r.applyA) break;   // clock not at its first half yet
                f.sched.pollFirst();
                // A request without an A trip is dequeued without touching cur or the pending B
                // half.
                if (r.tripA == null) continue;   // dropped or failed: the next piece is next
                show(f, r.tripA);
                f.cur = r;
                f.bPending = r.tripB != null;
                f.repath = null;
            }
            if (f.bPending && f.cur != null && now >= f.cur.applyB) {
                f.bPending = false;
                show(f, f.cur.tripB);
            }
            Req rp = f.repath;
            if (rp != null && rp.done) {
                f.repath = null;
                // Apply only if the repath was based on the current request and nothing is queued.
                if (rp.base == f.cur && rp.tripA != null && f.sched.isEmpty()) {
                    show(f, rp.tripA);
                    f.cur = rp;
                    f.bPending = false;
                }
                // Clearing base keeps the finished repath from holding the request it was built
                // on.
                rp.base = null;
            }
        }
        SeatGuard.recheck(this, now, local);
    }

    /** Unplanned display for one intent (no grid yet, or degraded). */
    private void provisional(Fig f, SimIntent in) {
        provisional++;
        if (in.kind() == 0) {
            // Park: hold the figure where it is visibly standing, else a zero-length trip.
            TownFigure s = f.shown;
            if (s != null && s.state() != 0 && TownSimBridge.figVisible(id, f.id)
                    && TownSimBridge.figPos(id, f.id, POS)) {
                // Duration is at least one tick even when the intent's speed is 0 or negative.
                int dur = Math.max(1, in.speed());
                // Keeps the vertical offset of the last shown point, or 0 when that shape had no
                // points.
                int py = s.points().isEmpty() ? 0 : (int) s.points().get(s.points().size() - 1).dy();
                show(f, new Req.Trip((byte) 2, 0, in.depart(), dur,
                        java.util.List.of(TownFigure.Point.of(
                                (int) Math.floor(POS[0]) - ox, py, (int) Math.floor(POS[1]) - oz)),
                        15, in.facing(), in.depart() + 10));
                return;
            }
            // State 0 with no points: a park with nothing visible to hold shows a zero-length
            // trip.
            show(f, new Req.Trip((byte) 0, 0, in.depart(), Math.max(1, in.speed()),
                    java.util.List.of(), 0, in.facing(), in.depart()));
            return;
        }
        int tx = ox, ty = oy, tz = oz;
        int[] p = in.poiId() >= 0 && in.kind() != 3 ? poi(in.poiId()) : null;
        if (p != null) { tx = p[0]; ty = p[1]; tz = p[2]; }
        else { tx = ox + in.dx(); tz = oz + in.dz(); }
        // Kind 4 is shown with activity 15, whatever the intent says.
        int act = in.kind() == 4 ? 15 : in.activity();
        // Bit 0 of the intent flags is never carried into a provisional trip.
        show(f, new Req.Trip((byte) 2, in.flags() & ~1,
                in.depart(), Math.max(1, in.speed()),
                java.util.List.of(TownFigure.Point.of(tx - ox, ty - oy, tz - oz)),
                act, in.facing(), in.actEnd()));
    }

    /** Publishes a shown trip through the bridge; a failed apply reports the bourg lost. */
    private void show(Fig f, Req.Trip t) {
        int ri = town.roster.indexOf(f.id);
        // A figure dropped from the roster is not shown, and its last shown shape stays as it was.
        if (ri < 0) return;
        TownFigure tf = t.figure(f.id, town.roster.seed(ri), TownFigure.metierOrDefault(town.roster.trade(ri)));
        f.shown = tf;
        applied++;
        if (!TownSimBridge.apply(id, tf)) TownClientSim.lost(this);
    }

    /** Rebuilt list of shown figures (full replacement). */
    List<TownFigure> keepList() {
        List<TownFigure> out = new ArrayList<>();
        for (Fig f : figs) {
            if (f == null || f.shown == null) continue;
            int ri = town.roster.indexOf(f.id);
            if (ri < 0) continue;
            // Rebuilt with the roster's seed and metier, like show().
            TownFigure s = f.shown;
            // Seed and metier are taken from the current roster, so a roster change is reflected
            // without a new trip.
            out.add(new TownFigure(s.id(), town.roster.seed(ri), TownFigure.metierOrDefault(town.roster.trade(ri)),
                s.state(), s.flags(), s.startTick(),
                s.speed(), s.points(), s.activity(), s.facing(), s.activityEndTick(), s.partner()));
        }
        return out;
    }

    int pendingRequests() {
        int n = 0;
        for (Fig f : figs) if (f != null) n += f.sched.size();
        return n;
    }

    int figureCount() {
        int n = 0;
        // Counts figures that have received an intent, not every allocated Fig.
        for (Fig f : figs) if (f != null && f.last != null) n++;
        return n;
    }

    void kill() {
        // Workers check alive before each scan, build or planned request, so queued work stops at
        // its next check.
        alive = false;
        for (Fig f : figs) if (f != null) for (Req r : f.sched) r.dropped = true;
    }
}

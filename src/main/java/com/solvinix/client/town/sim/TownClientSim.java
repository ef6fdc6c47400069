/*
 * Holds up to twelve client-side bourg simulations, each created or rebuilt from a full descriptor
 * and then updated by intent and point-of-interest deltas. Each client tick first drains worker
 * results, then drops bourgs from other levels or ones the bridge no longer reports. Within a
 * shared time and count budget it then copies changed chunk data, builds, and advances figures and
 * due points of interest. Block and chunk hooks mark covered columns dirty. Ids with bit 30 set
 * are animated bourgs; their refs and heights reach `descriptor` through static fields set only
 * for the duration of `animDescriptor`.
 */
package com.solvinix.client.town.sim;

import com.solvinix.Ranks;
import com.solvinix.client.town.TownSimBridge;
import com.solvinix.network.town.GuestInfo;
import com.solvinix.network.town.Request;
import com.solvinix.network.town.Rumor;
import com.solvinix.network.town.TownScene;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

public final class TownClientSim {

    static final int MAX = 12;
    /**
     * `COPY_BUDGET` and `COPY_NANOS` cap the chunk copying per tick across all bourgs together:
     * 300_000 ns is 0.3 ms. `DETAIL` is the 64-block radius used by `far`.
     */
    static final int COPY_BUDGET = 12;
    static final long COPY_NANOS = 300_000L;
    static final double DETAIL = 64.0;

    private static final ClientBourg[] BOURGS = new ClientBourg[MAX];
    private static int count;
    /**
     * Volatile copy of `count` that the block and chunk hooks read to return early when no bourg
     * exists.
     */
    private static volatile int active;
    private static long local;
    private static ClientLevel lastLevel;
    /**
     * Scratch buffer reused by every figure position query.
     */
    private static final double[] POS = new double[2];
    /**
     * Non-null only while `animDescriptor` is inside its call to `descriptor`.
     */
    private static int[][] animRefs;
    private static int[][] animHeights;

    private static boolean warnedHook;

    private TownClientSim() {}

    static int count() {
        return count;
    }

    static ClientBourg at(int i) {
        return BOURGS[i];
    }

    static long localTicks() {
        return local;
    }

    static ClientBourg find(int id) {
        for (int i = 0; i < count; i++) if (BOURGS[i].id == id) return BOURGS[i];
        return null;
    }

    public static boolean isClientSim(int bourgId) {
        return find(bourgId) != null;
    }

    static void descriptor(int bourgId, String dim, BlockPos origin, int radius, long salt,
            long serverTick, int bg, int fg, int ambiance, String name, String founder, int attitude,
            int[][] pois, long[][] poiTicks, int[][] roster, List<SimIntent> intents,
            LongOpenHashSet claims, List<Request> requests,
            List<TownScene> scenes,
            List<GuestInfo> guests,
            List<Rumor> rumors) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || origin == null) return;
        TownSimBridge.clock(serverTick);
        ClientBourg b = find(bourgId);
        int[][] refs = isAnim(bourgId) ? animRefs : null;
        int[][] heights = isAnim(bourgId) ? animHeights : null;
        // An existing bourg is rebuilt from scratch when its level, geometry, claims, refs or
        // heights signature changed; otherwise it is updated in place.
        if (b != null && (b.level != mc.level
                || !b.sameGeometry(dim, origin.getX(), origin.getY(), origin.getZ(), radius, claims)
                || b.refSig != ClientBourg.refSig(refs) || b.heightSig != ClientBourg.heightSig(heights))) {
            remove(b);
            b = null;
        }
        boolean fresh = b == null;
        if (b == null) {
            // When full, an animated bourg is simply not added. Any other bourg evicts the first
            // animated one, or else slot 0, which is the oldest because `remove` keeps insertion
            // order.
            if (count >= MAX) {
                if (isAnim(bourgId)) return;
                ClientBourg victim = null;
                for (int i = 0; i < count && victim == null; i++) {
                    if (isAnim(BOURGS[i].id)) victim = BOURGS[i];
                }
                if (victim == null) victim = BOURGS[0];
                int evicted = victim.id;
                remove(victim);
                TownSimBridge.forget(evicted);
            }
            b = new ClientBourg(bourgId, mc.level, dim == null ? "" : dim,
                    origin.getX(), origin.getY(), origin.getZ(), radius, salt, claims, local,
                    refs, heights);
            BOURGS[count++] = b;
            active = count;
        }
        b.name = name == null ? "" : name;
        b.founder = founder == null ? "" : founder;
        b.bg = bg;
        b.fg = fg;
        b.ambiance = ambiance;
        b.attitude = attitude;
        b.town.ambiance = ambiance;
        // The descriptor is the full state, so current points and any pending deltas are replaced
        // rather than merged.
        b.town.pois.clear();
        b.poiPending.clear();
        for (int i = 0; i < pois.length; i++) {
            int[] p = pois[i];
            b.putPoi(p[0], p[1], p[2], p[3], p[4], p[5], poiTicks[i][0], poiTicks[i][1]);
        }
        b.town.roster.clear();
        for (int[] e : roster) b.town.roster.put(e[0], e[1], e[2]);
        // Figures whose id left the roster are cleared from the slot indexed by that id, and their
        // scheduled requests are marked dropped.
        for (ClientBourg.Fig f : b.figs) {
            if (f != null && b.town.roster.indexOf(f.id) < 0) {
                b.figs[f.id] = null;
                for (Req r : f.sched) r.dropped = true;
            }
        }
        TownSimBridge.snapshot(bourgId, b.dim, origin, b.r, bg, fg, ambiance, b.name, b.founder,
                serverTick, b.keepList(), attitude, requests, scenes, guests, rumors, fresh);
        // Intents are applied after the bridge snapshot so they act on the updated state.
        if (intents != null) for (SimIntent in : intents) b.onIntent(in);
    }

    static boolean isAnim(int id) {
        // True only for positive ids with bit 30 set: 0x4000_0001 is animated, while any negative
        // id is not.
        return id > 0 && (id & 0x4000_0000) != 0;
    }

    public static boolean animDescriptor(int hostId, String dim, BlockPos origin, int radius,
            long salt, int[][] pois, int[][] roster, List<SimIntent> intents, LongOpenHashSet claims,
            long levelTime, int[][] refs, int[][] heights) {
        if (!isAnim(hostId)) return false;
        long[][] ticks = new long[pois.length][];
        // Each point gets an unbounded tick window, from `Long.MIN_VALUE` to `Long.MAX_VALUE`.
        for (int i = 0; i < pois.length; i++) ticks[i] = new long[] {Long.MIN_VALUE, Long.MAX_VALUE};
        animRefs = refs;
        animHeights = heights;
        // The finally block clears the static hand-off even if `descriptor` throws. The return
        // value tells whether the bourg exists afterwards, which is false when `descriptor`
        // returned early.
        try {
            descriptor(hostId, dim, origin, radius, salt, levelTime, 0, 0, 0, "", "", 0, pois,
                    ticks, roster, intents, claims, List.of(), List.of(), List.of(), List.of());
        } finally {
            animRefs = null;
            animHeights = null;
        }
        return find(hostId) != null;
    }

    public static void animIntents(int hostId, List<SimIntent> intents) {
        ClientBourg b = isAnim(hostId) ? find(hostId) : null;
        if (b == null || intents == null) return;
        for (SimIntent in : intents) b.onIntent(in);
    }

    static void intents(int bourgId, long serverTick, List<SimIntent> intents) {
        ClientBourg b = find(bourgId);
        if (b == null || intents == null) return;
        TownSimBridge.clock(serverTick);
        for (SimIntent in : intents) b.onIntent(in);
    }

    static void poiDelta(int bourgId, long effectiveTick, int[][] pois, long[][] poiTicks) {
        ClientBourg b = find(bourgId);
        if (b == null) return;
        // Pending points are capped at 2048; further deltas in the batch are dropped. Points
        // already due are applied at once.
        for (int i = 0; i < pois.length && b.poiPending.size() < 2048; i++) {
            int[] p = pois[i];
            b.poiPending.add(new ClientBourg.PendingPoi(effectiveTick, p[0], p[1], p[2], p[3], p[4], p[5],
                    poiTicks[i][0], poiTicks[i][1]));
        }
        b.applyDuePois((long) TownSimBridge.now());
    }

    public static void drop(int bourgId) {
        // A negative id is a request to clear every bourg.
        if (bourgId < 0) {
            clearAll();
            return;
        }
        ClientBourg b = find(bourgId);
        if (b != null) remove(b);
    }

    static void lost(ClientBourg b) {
        // The `alive` check keeps a bourg that was already killed from being removed twice.
        if (b.alive) remove(b);
    }

    private static void remove(ClientBourg b) {
        b.kill();
        for (int i = 0; i < count; i++)
            if (BOURGS[i] == b) {
                // Shifting the tail left keeps the array dense and in insertion order, which
                // eviction relies on.
                System.arraycopy(BOURGS, i + 1, BOURGS, i, count - i - 1);
                BOURGS[--count] = null;
                break;
            }
        active = count;
    }

    static void tick() {
        Minecraft mc = Minecraft.getInstance();
        local++;
        // Worker results are applied before anything else, so this tick sees the latest finished
        // work.
        SimWorker.drain(256);
        if (mc.level != lastLevel) {
            lastLevel = mc.level;
            // Walking backwards keeps removals from skipping the element shifted into the freed
            // slot.
            for (int i = count - 1; i >= 0; i--)
                if (BOURGS[i].level != mc.level) remove(BOURGS[i]);
        }
        if (count == 0 || mc.level == null || mc.player == null) return;
        Player self = mc.player;
        long now = (long) Math.floor(TownSimBridge.now());
        boolean synced = TownSimBridge.synced();
        long deadline = System.nanoTime() + COPY_NANOS;
        int budget = COPY_BUDGET;

        for (int i = 0; i < count; i++) {
            ClientBourg b = BOURGS[i];
            // A bourg the bridge stops reporting is kept for 40 local ticks after creation, then
            // removed. `i--` revisits the slot that `remove` shifted the next bourg into.
            if (!TownSimBridge.present(b.id) && local - b.createdLocal > 40) {
                remove(b);
                i--;
                continue;
            }
            if (synced) b.applyDuePois(now);
            // `copyDirty` reports how much of the remaining budget it used. The deadline is
            // checked before each bourg, so bourgs late in the array may get no copying on a slow
            // tick.
            if (budget > 0 && System.nanoTime() < deadline) budget -= b.copyDirty(budget, self.getX(), self.getZ(), deadline);
            b.maybeBuild(local);
            if (synced) b.tickFigures(now);

            // Each bourg is checked once every 20 ticks, phased by its id; `floorMod` keeps
            // negative ids in range, for example id -3 gives phase 17.
            if (local % 20 == Math.floorMod(b.id, 20)) upgradeNear(b, self, now);
        }
    }

    /**
     * Queues a detailed repath for idle figures on far paths that are within 56 blocks of the
     * player and arrive more than 5 ticks from now.
     */
    private static void upgradeNear(ClientBourg b, Player self, long now) {
        if (!b.gridReady || b.degraded) return;
        for (ClientBourg.Fig f : b.figs) {
            if (f == null || f.cur == null || !f.cur.far || f.cur.corners == null) continue;
            if (f.repath != null || !f.sched.isEmpty()) continue;
            if (now + 5 >= f.cur.arrival()) continue;
            if (!TownSimBridge.figPos(b.id, f.id, POS)) continue;
            double dx = POS[0] - self.getX(), dz = POS[1] - self.getZ();
            if (dx * dx + dz * dz > 56.0 * 56.0) continue;
            f.repath = new Req(f.cur, now + 5, true);
            b.queue(f, f.repath, true);
        }
    }

    /**
     * Same selection as `upgradeNear`, but for near paths within 64 blocks, requested with the
     * non-far flag after the bourg has been rebuilt.
     */
    static void repathAfterBuild(ClientBourg b) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        long now = (long) Math.floor(TownSimBridge.now());
        for (ClientBourg.Fig f : b.figs) {
            if (f == null || f.cur == null || f.cur.far || f.cur.corners == null) continue;
            if (f.repath != null || !f.sched.isEmpty()) continue;
            if (now + 5 >= f.cur.arrival()) continue;
            if (!TownSimBridge.figPos(b.id, f.id, POS)) continue;
            double dx = POS[0] - mc.player.getX(), dz = POS[1] - mc.player.getZ();
            if (dx * dx + dz * dz > 64.0 * 64.0) continue;
            f.repath = new Req(f.cur, now + 5, false);
            b.queue(f, f.repath, true);
        }
    }

    /**
     * A path is far only when the target, the figure's current position and, if that position is
     * unknown, the previous target are all beyond 64 blocks. Example: with the player at (0,0) and
     * tx = 70, dx = 70.5 squares to about 4970, above 4096, but a figure at x = 10 makes the
     * result false.
     */
    static boolean far(ClientBourg b, int figId, int tx, int tz, Req prev) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return false;
        double px = mc.player.getX(), pz = mc.player.getZ();
        double d2 = TownClientSim.DETAIL * TownClientSim.DETAIL;
        double dx = tx + 0.5 - px, dz = tz + 0.5 - pz;
        if (dx * dx + dz * dz <= d2) return false;
        if (TownSimBridge.figPos(b.id, figId, POS)) {
            dx = POS[0] - px;
            dz = POS[1] - pz;
            if (dx * dx + dz * dz <= d2) return false;
        } else if (prev != null) {
            dx = prev.tx + 0.5 - px;
            dz = prev.tz + 0.5 - pz;
            if (dx * dx + dz * dz <= d2) return false;
        }
        return true;
    }

    public static void onBlockChanged(ClientLevel level, BlockPos pos,
                                      BlockState oldState, BlockState newState) {
        // Ignores calls when no bourg exists, when the state did not change, or when made off the
        // client thread.
        if (active == 0 || oldState == newState || !Minecraft.getInstance().isSameThread()) return;
        try {
            markChanged(level, pos, oldState, newState);
        } catch (Throwable t) {
            if (!warnedHook) {
                warnedHook = true;
                Ranks.LOGGER.warn("[bourg] client-sim block hook failed (logged once)", t);
            }
        }
    }

    private static void markChanged(ClientLevel level, BlockPos pos,
                                    BlockState oldState, BlockState newState) {
        int x = pos.getX(), y = pos.getY(), z = pos.getZ();
        boolean props = false;
        boolean differs = false;
        for (int i = 0; i < count; i++) {
            ClientBourg b = BOURGS[i];
            if (b.level != level || !b.inSquare(x, z) || y < b.yMin) continue;
            // Properties are computed at most once per change, and only when some bourg covers the
            // block. Since they do not depend on the bourg, equal properties end the whole loop.
            if (!props) {
                props = true;
                differs = StateProps.get(oldState) != StateProps.get(newState);
            }
            if (!differs) return;
            b.markColumn(x, z);
        }
    }

    public static void onChunk(ClientLevel level, ChunkAccess chunk) {
        if (active == 0 || chunk == null) return;
        int cx = chunk.getPos().x, cz = chunk.getPos().z;
        for (int i = 0; i < count; i++) {
            ClientBourg b = BOURGS[i];
            // Called for both loads and unloads, so a chunk is re-read whenever its availability
            // changes.
            if (b.level != level || !b.coversChunk(cx, cz)) continue;
            b.markChunk(cx, cz);
        }
    }

    static void onTagsReloaded() {
        for (int i = 0; i < count; i++) {
            ClientBourg b = BOURGS[i];
            // Marks every chunk in each bourg's inclusive chunk range.
            for (int cz = b.cz0; cz <= b.cz1; cz++)
                for (int cx = b.cx0; cx <= b.cx1; cx++) b.markChunk(cx, cz);
        }
    }

    static void clearAll() {
        for (int i = 0; i < count; i++) BOURGS[i].kill();
        Arrays.fill(BOURGS, null);
        count = 0;
        active = 0;
        // Bumping the worker generation discards tasks and results still queued for the killed
        // bourgs.
        SimWorker.reset();
        Ranks.LOGGER.debug("[bourg] client-sim cleared");
    }
}

package com.solvinix.town;

import com.solvinix.Ranks;
import com.solvinix.network.town.BourgScenePacket;
import com.solvinix.network.town.TownScene;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.function.IntConsumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Small scene director for the town simulation. The director does not
 * animate characters itself: it holds the cast, sends them on trips to their
 * marks and starts the scene once the non-onlooker cast has arrived.
 *
 * <p>State machine of the active list:
 * {@link #STAGING staging} (planning trips to the marks, cancellable) -&gt;
 * {@link #GATHERING gather} (walking to the marks) -&gt;
 * {@link #RUNNING running} -&gt;
 * finished. A hidden village, thunder, hostiles, rain or a lost figure abort
 * a scene at any moment.</p>
 */
final class TownScenes {

    private TownScenes() {}

    static final byte STAGING = 0, GATHERING = 1, RUNNING = 2, DONE = 3;

    /** One figure's part in a scene. The state the figure had before the
     * scene is snapshotted and restored when it is released. */
    static final class Cast {
        TownSim.Fig f;
        byte want;
        String role;
        boolean onlooker;
        boolean mandatory;            // losing it aborts the scene
        boolean child;
        boolean released;
        // place
        double x;
        double z;
        byte yaw;
        int cell = -1;                // standing cell of the mark
        int finalCell = -1;           // cell to stand on after the scene, or -1
        int cell2 = -1;
        double x2;
        double z2;
        byte yaw2;
        // staging
        TownSim.Trip trip;            // planned while staging, started at commit
        int speed;
        int delay;
        long arrival;
        // pre-scene state
        byte prevHolder;
        long prevUntil;
        long prevNext;
        byte mflags;
        double ringPos;
        long runStart;
        int runSpeed;
        final List<TownScene.Step> steps = new ArrayList<>(6);
    }

    static final class Active {
        short id;
        byte kind;
        byte variant;
        int seed;
        long t0;
        long end;
        TownScene wire;               // built at commit; rebuilt on change
        byte phase = STAGING;
        boolean requested;            // not counted against the generic scene cap
        /** Owner popup shown at commit, 0 = none. */
        byte ownerReason;
        int anchorCell = -1;
        double ax;
        double az;
        int ay16;                     // anchor height in sixteenths of a block
        byte yaw;
        final List<Cast> cast = new ArrayList<>(8);
        final List<String> names = new ArrayList<>(8);
        final List<TownScene.Cue> cues = new ArrayList<>(8);
        int cursor;                   // staging progression
        long stagedAt;
        long gridVersion;
        int pop;
        long rdvAt = Long.MAX_VALUE;  // rendezvous tick
        int rdv;
        int[] ring;
        float[] ringCum;
        int touches;
        int walk;
        Cast wolf;
        Cast prey;
        Random rnd;
        Scripter scripter;
        IntConsumer onEnd;
        long minT0;                   // earliest start
        /** Longest trip, in ticks, a cast member may need to reach its mark. */
        int gatherMax = 600;
        Object garrison;

        boolean live() {
            return phase == GATHERING || phase == RUNNING;
        }

        Cast castOf(TownSim.Fig f) {
            for (Cast c : cast) {
                if (c.f == f && !c.released) return c;
            }
            return null;
        }
    }

    static final class Book {
        final List<Active> scenes = new ArrayList<>(4);
        final int[] lastStart = new int[58];
        short nextId = 1;
        int lastKind = -1;
        int lastSlot = -1;
        long ivrogneDay = Long.MIN_VALUE;
        int jiltedFig = -1;
        long jiltedUntil;
        final List<Active> toSend = new ArrayList<>(2);
        final List<long[]> toEnd = new ArrayList<>(2);
        BitSet forbid;
        long forbidVersion = -1;
        /** Figures shown tipsy, until the given tick. */
        final Map<TownSim.Fig, Long> tipsy = new IdentityHashMap<>(2);
        /** Outcomes of recent scenes by id, at most 16:
         * -1 = cancelled/aborted, 1 = finished. */
        final Map<Short, Byte> outcomes = new LinkedHashMap<>();
        boolean ownerInside;
        byte ownerPending;
        long ownerPendingUntil;
        long ownerNextTry;

        Book() {
            // Halved rather than Integer.MIN_VALUE, so subtracting it from a positive second count
            // stays inside int range while still reading as "started long ago".
            Arrays.fill(lastStart, Integer.MIN_VALUE / 2);
        }
    }

    interface Scripter {
        /** Writes the script of a scripted scene. */
        int build(Script script);
    }

    private static final Map<TownState, Book> BOOKS = new IdentityHashMap<>();

    static Book book(TownState s) {
        Book b = BOOKS.get(s);
        if (b == null) {
            // Books are keyed by identity, so each TownState instance has its own. Once more than
            // 512 are held, every book is dropped at once, live scenes included, which keeps the
            // map bounded.
            if (BOOKS.size() > 512) BOOKS.clear();
            b = new Book();
            BOOKS.put(s, b);
        }
        return b;
    }

    static Book bookOrNull(TownState s) {
        return BOOKS.get(s);
    }

    /** Slow tick: staging start + continuous checks. */
    static void second(TownState s, long now) {
        MinecraftServer server = TownService.server();
        ServerLevel level = s.level(server);
        if (level == null) return;
        Book bk = book(s);
        // Continuous checks first, even with scenes switched off.
        checkRunning(s, bk, now);
        bk.scenes.removeIf(a -> a.phase == DONE);
        // Drop expired tipsy marks.
        if (!bk.tipsy.isEmpty()) bk.tipsy.values().removeIf(u -> u <= now);
        if (!TownSceneCatalog.SCENES_ENABLED) {
            return;
        }
        boolean hidden = TownSim.hiddenNow(s, now);
        int slot = s.slot;
        // The first call only records the slot, so it never counts as a change.
        boolean slotChanged = bk.lastSlot >= 0 && slot != bk.lastSlot;
        bk.lastSlot = slot;
        TownSceneViewers.ownerPass(s, bk, level, now);
        TownGarrisonScenes.second(s, bk, level, now);
        if (hidden || s.thunder || s.hostileNear || s.grid.walkable == 0 || !s.grid.built) return;
        ServerPlayer viewer = TownSceneViewers.due(s, level, now);
        // Pending owner scene: one try every 200 ticks until it is staged or expires.
        if (bk.ownerPending != 0 && now < bk.ownerPendingUntil && now >= bk.ownerNextTry
                && TownSceneCatalog.enabled(10)) {
            // The next try is set before attempting, so a failed try waits 200 ticks.
            bk.ownerNextTry = now + 200L;
            if (TownSceneViewers.ownerHere(s, level) != null && TownPathfinder.hasBudget()
                    && TownSceneScripts.stageOwnerHaie(s, bk, level, now, bk.ownerPending) != null) {
                bk.ownerPending = 0;
                return;
            }
        }
        if (slotChanged && TownSceneCatalog.enabled(11) && TownSceneViewers.anyViewer(s, level)
                && room(s, bk, now)) {
            TownSceneScripts.tryStage(s, bk, level,
                    TownSceneViewers.anyViewerPlayer(s, level), now, 11, null, -1, (byte) 0);
        }
        if (viewer == null) return;
        // Viewer-driven staging waits while any scene is staging, so only one is planned at a
        // time.
        if (stagingCount(bk) > 0 || !room(s, bk, now)) { TownSceneViewers.retry(viewer, now); return; }
        if (TownPathfinder.hasBudget()) {
            Active a = TownSceneScripts.tryStage(s, bk, level, viewer, now, -1, null, -1, (byte) 0);
            TownSceneViewers.retry(viewer, now);
            if (a == null) Ranks.LOGGER.debug("[bourg] {} no scene could be staged for {}",
                    s.b.id, viewer.getGameProfile().getName());
        } else TownSceneViewers.retry(viewer, now);
    }

    static void tick(TownState s, long now) {
        Book bk = BOOKS.get(s);
        if (bk == null || bk.scenes.isEmpty()) return;
        // An index loop, so scenes added during the pass do not break iteration. Finished scenes
        // are removed after the loop.
        for (int i = 0; i < bk.scenes.size(); i++) {
            Active a = bk.scenes.get(i);
            switch (a.phase) {
                case STAGING -> stagingStep(s, bk, a, now);
                case GATHERING, RUNNING -> {
                    if (a.phase == GATHERING && now >= a.t0) a.phase = RUNNING;
                    // The rendezvous fires once, while the village is visible.
                    if (now >= a.rdvAt && !TownSim.hiddenNow(s, now)) {
                        a.rdvAt = Long.MAX_VALUE;
                        TownSceneScripts.rendezvous(s, bk, a, now);
                    }
                    if (a.live() && now >= a.end) finish(s, bk, a, now);
                }
                default -> {}
            }
        }
        bk.scenes.removeIf(a -> a.phase == DONE);
    }

    /** Extra wire flags of a figure: 32 while a scene holds it, 0x10 when it
     * leads a kind 8 scene or is tipsy. */
    static int extraFlags(TownState s, TownSim.Fig f) {
        // The kind 8 lead flag is only looked up for figures held by a scene; the tipsy flag
        // applies either way.
        int fl = f.holder == 1 ? 32 : 0;
        Book bk = BOOKS.get(s);
        if (fl != 0 && bk != null) {
            for (Active a : bk.scenes) {
                if (a.kind != 8
                        || a.phase == DONE || a.cast.isEmpty()
                        || a.cast.get(0).f != f) continue;
                fl |= 0x10;
                break;
            }
        }
        // Expired tipsy marks are lifted lazily.
        if (bk != null && !bk.tipsy.isEmpty()) {
            Long until = bk.tipsy.get(f);
            if (until != null) {
                if (TownService.now() < until) fl |= 0x10;
                else bk.tipsy.remove(f);
            }
        }
        return fl;
    }

    /** A figure leaves the simulation. Mandatory → abort the scene;
     * optional → release only. */
    static void onFigureLeft(TownState s, TownSim.Fig f, long now) {
        Book bk = BOOKS.get(s);
        if (bk == null) return;
        for (Active a : bk.scenes) {
            if (a.phase == DONE) continue;
            Cast c = a.castOf(f);
            if (c == null) continue;
            if (c.mandatory) abort(s, bk, a, now, f, "figure partie");
            else {
                release(c);
                c.released = true;
                if (a.live()) resend(bk, a, s);
            }
            // Stops at the first scene that still holds the figure.
            return;
        }
    }

    static List<TownScene> wire(TownState s) {
        Book bk = BOOKS.get(s);
        if (bk == null || bk.scenes.isEmpty()) return List.of();
        List<TownScene> out = new ArrayList<>(2);
        for (Active a : bk.scenes) {
            // At most four scenes per snapshot.
            if (out.size() >= 4) break;
            if (a.live() && a.wire != null) out.add(a.wire);
        }
        return out;
    }

    static void reset(TownState s) {
        BOOKS.remove(s);
    }

    /** Requests a scene of the given kind with an explicit cast.
     * Returns the scene id, or -1 if it cannot be staged. */
    static int request(TownState s, int sceneKind, List<TownSim.Fig> cast, long now) {
        return request(s, sceneKind, -1, (byte) 0, cast, now);
    }

    /** Same, anchored to a given cell and yaw. */
    static int request(TownState s, int sceneKind,
            int anchorCell, byte yaw, List<TownSim.Fig> cast, long now) {
        if (!TownSceneCatalog.SCENES_ENABLED || s == null || !s.ready
                || sceneKind < 0 || sceneKind >= 58) return -1;
        ServerLevel level = s.level(TownService.server());
        if (level == null || TownSim.hiddenNow(s, now) || s.thunder || s.hostileNear
                || !s.grid.built) return -1;
        Book bk = book(s);
        Active a = TownSceneScripts.tryStage(s, bk, level,
                null, now, sceneKind, cast == null ? List.<TownSim.Fig>of() : cast,
                anchorCell, yaw);
        return a == null ? -1 : a.id;
    }

    /** Cancels a scene returned by {@link #request} that is not running yet;
     * no-op once running or over. */
    static void cancelStaging(TownState s, int sceneId, long now, String why) {
        Book bk = s == null ? null : BOOKS.get(s);
        if (bk == null) return;
        for (Active a : bk.scenes) {
            // A scene that is gathering can still be stopped; it goes through abort, not cancel.
            if (a.id == sceneId && a.phase != DONE && a.phase != RUNNING) {
                abort(s, bk, a, now, null, why);
                return;
            }
        }
    }

    /** State of an id returned by {@link #request}: 1 = running,
     * 0 = staging or gathering, -1 = over or absent. */
    static int status(TownState s, int sceneId) {
        Book bk = BOOKS.get(s);
        if (bk == null) return -1;
        for (Active a : bk.scenes) {
            if (a.id == sceneId && a.phase != DONE) {
                return a.phase == RUNNING ? 1 : 0;
            }
        }
        return -1;
    }

    /** Sends started/changed scenes and scene ends to the village's watchers. */
    static void flush(Iterable<TownState> states) {
        MinecraftServer server = TownService.server();
        if (server == null) return;
        for (TownState s : states) {
            Book bk = BOOKS.get(s);
            if (bk == null || (bk.toSend.isEmpty() && bk.toEnd.isEmpty())) continue;
            // Without a ready village or watchers nothing is sent, but both queues are still
            // emptied.
            boolean send = s.ready && !s.watchers.isEmpty();
            List<BourgScenePacket> pkts = send
                    ? new ArrayList<>(bk.toSend.size() + bk.toEnd.size()) : null;
            if (send) {
                for (Active a : bk.toSend) {
                    // Scenes that ended after being queued are skipped.
                    if (a.wire != null && a.live()) pkts.add(BourgScenePacket.start(s.b.id, a.wire));
                }
                for (long[] e : bk.toEnd) {
                    pkts.add(BourgScenePacket.end(s.b.id, (short) e[0], e[1]));
                }
            }
            // Queues are cleared even without watchers so they never grow.
            bk.toSend.clear();
            bk.toEnd.clear();
            if (!send || pkts.isEmpty()) continue;
            for (UUID u : s.watchers) {
                ServerPlayer p = server.getPlayerList().getPlayer(u);
                if (p == null) continue;
                for (BourgScenePacket pkt : pkts) PacketDistributor.sendToPlayer(p, pkt);
            }
        }
    }

    /** Number of live sound scenes in the dimension within r of (x, z). */
    static int soundScenesNear(String dim, double x, double z, double r) {
        int n = 0;
        for (Map.Entry<TownState, Book> e : BOOKS.entrySet()) {
            if (!e.getKey().b.dim.equals(dim)) continue;
            for (Active a : e.getValue().scenes) {
                if (a.live() && TownSceneCatalog.SOUND[a.kind]) {
                    double dx = a.ax - x, dz = a.az - z;
                    // Compares squared distances, so no square root is needed.
                    if (dx * dx + dz * dz <= r * r) n++;
                }
            }
        }
        return n;
    }

    /** Debug: active scenes of a book, one line each. */
    static List<String> describe(TownState s) {
        Book bk = BOOKS.get(s);
        if (bk == null || bk.scenes.isEmpty()) return List.of();
        long now = TownService.now();
        List<String> out = new ArrayList<>();
        for (Active a : bk.scenes) {
            String ph = a.phase == STAGING ? "mise en scene"
                    : a.phase == GATHERING ? "rassemblement"
                    : a.phase == RUNNING ? "en cours" : "fini";
            out.add("#" + a.id + " " + TownSceneCatalog.key(a.kind) + " v" + a.variant
                    + " (" + ph + ", " + a.cast.size() + " figurants, "
                    + Math.max(0, (a.end - now) / 20) + " s)");
        }
        return out;
    }

    /** Aborts every scene of the book; returns how many were stopped. */
    static int stopAll(TownState s, long now) {
        Book bk = BOOKS.get(s);
        if (bk == null) return 0;
        int n = 0;
        for (Active a : bk.scenes) {
            if (a.phase == DONE) continue;
            abort(s, bk, a, now, null, "staff");
            n++;
        }
        bk.scenes.removeIf(a -> a.phase == DONE);
        return n;
    }

    /** Staff forces the start of a given scene, bypassing chance and idle
     * checks but not the safety rules (hidden village, thunder, hostiles).
     * Returns the scene id, or -1 — reason available via {@link #refusal()}. */
    static int forceStart(TownState s, ServerPlayer p, int kind, long now) {
        MinecraftServer server = TownService.server();
        ServerLevel level = s.level(server);
        if (!TownSceneCatalog.SCENES_ENABLED) {
            TownSceneScripts.lastRefusal = "scenes desactivees en config (townLifeScenes)";
            return -1;
        }
        if (kind < 0 || kind >= 58) {
            TownSceneScripts.lastRefusal = "scene inconnue";
            return -1;
        }
        if (level == null || !s.ready || !s.grid.built) {
            TownSceneScripts.lastRefusal = "village pas pret (endormi ou plan en cours)"; return -1;
        }
        if (s.claimLost) {
            TownSceneScripts.lastRefusal = "village cache (claim perdu)"; return -1;
        }
        if (s.chantier(now)) {
            TownSceneScripts.lastRefusal = "village cache (chantier en cours)"; return -1;
        }
        if (TownSim.hiddenNow(s, now)) {
            TownSceneScripts.lastRefusal = "village cache en ce moment"; return -1;
        }
        if (s.thunder) { TownSceneScripts.lastRefusal = "orage en cours"; return -1; }
        if (s.hostileNear) {
            TownSceneScripts.lastRefusal = "monstre hostile pres du village";
            return -1;
        }
        Book bk = book(s);
        // Garrison scenes
        if (kind >= 48 && kind <= 55) {
            return TownGarrisonScenes.staff(s, bk, level, p, kind, now);
        }
        Active a = TownSceneScripts.staffStage(s, bk, level, p, now, kind);
        return a == null ? -1 : a.id;
    }

    /** Hands a garrison review over to the garrison scenes. */
    static void garrisonReview(Bourg b, List<TownGarrison.Soldier> promoted,
            List<TownGarrison.Soldier> left, List<TownGarrison.Soldier> returned,
            boolean hungry, int present) {
        TownGarrisonScenes.review(b, promoted, left, returned, hungry, present,
                TownService.now());
    }

    /** Queues a garrison scene about a subject; true if it was accepted. */
    static boolean garrisonScene(Bourg b, int kind, int subject) {
        return TownGarrisonScenes.enqueue(b, kind, subject, TownService.now());
    }

    /** Last forceStart refusal. */
    static String refusal() {
        return TownSceneScripts.lastRefusal;
    }

    // ================================================================
    // Scripted scenes: same director, same tick, same wire as the
    // generic catalogue; places and script come from the caller.
    // ================================================================

    /** A cast member's place in a scripted scene. */
    record Place(TownSim.Fig f, double x, double z, byte yaw, boolean mandatory,
            boolean onlooker, String role, int speed, int delay, byte mflags) {}

    /**
     * Script builder: adds steps to cast members and cues to the scene,
     * interning clip and role names.
     */
    static final class Script {
        final TownState s;
        final Active a;

        Script(TownState s, Active a) {
            this.s = s;
            this.a = a;
        }

        long t0() {
            return a.t0;
        }

        Random rnd() {
            return a.rnd;
        }

        void variant(int v) {
            a.variant = (byte) v;
        }

        Cast of(TownSim.Fig f) {
            return f == null ? null : a.castOf(f);
        }

        List<Cast> cast() {
            List<Cast> l = new ArrayList<>(a.cast.size());
            for (Cast c : a.cast) if (!c.released) l.add(c);
            return l;
        }

        // ---- name interning (at most 32 names) ----

        private byte name(String n) {
            if (n == null) return -1;
            int i = a.names.indexOf(n);
            if (i >= 0) return (byte) i;
            // When 32 names are already interned, -1 is returned and the step carries no name.
            if (a.names.size() >= 32) return -1;
            a.names.add(n);
            return (byte) (a.names.size() - 1);
        }

        /** Adds a step with a clip; role defaults to the cast's role, then
         * "initiator". At most 24 steps per member. */
        void clip(Cast c, int at, String clip, String role, int hold, byte act,
                int flags, int param) {
            if (c == null || c.steps.size() >= 24) return;
            c.steps.add(new TownScene.Step((short) at,
                    name(clip), name(role == null ? c.role != null ? c.role : "initiator" : role),
                    (short) Math.max(0, hold), act, (byte) flags, (byte) param));
        }

        /** Adds a step without clip. */
        void act(Cast c, int at, byte act, int hold, int flags, int param) {
            if (c == null || c.steps.size() >= 24) return;
            c.steps.add(new TownScene.Step((short) at,
                    (byte) -1, (byte) -1, (short) Math.max(0, hold), act, (byte) flags, (byte) param));
        }

        /** Shortcut: a speech bubble cue showing the given line for about
         * the given ticks. */
        void bubble(Cast c, int at, int line, int ticks) {
            if (c == null) return;
            // The bubble length is sent in units of 5 ticks, clamped to 1..127. For example, 60
            // ticks give 12, and 1000 give 127.
            cue(at, c, (byte) 0, line, Math.max(1, Math.min(127, ticks / 5)));
        }

        /** Adds a cue; a null cast member targets no figure. At most 48 cues. */
        void cue(int at, Cast c, byte kind, int arg, int arg2) {
            if (a.cues.size() >= 48) return;
            a.cues.add(new TownScene.Cue((short) at,
                    c == null ? (byte) -1 : c.f.id, kind, (byte) arg, (byte) arg2));
        }

        /** Cue budget left. */
        int cuesLeft() {
            return 48 - a.cues.size();
        }
    }

    /**
     * Scripted staging: same life as the generic scenes but the places are
     * imposed and the script is written by the {@link Scripter}. Returns the
     * scene id, or -1 when nothing can be staged (scenes off, village not
     * ready or hidden, a mandatory place impossible, or no cast at all). The
     * result can later be read through {@link #outcome}.
     */
    static int requestScripted(TownState s, int kind, List<Place> places,
            double ax, double az, byte yaw, long earliestT0, int gatherTicks,
            Scripter scripter, IntConsumer onEnd, long now) {
        if (!TownSceneCatalog.SCENES_ENABLED || s == null || !s.ready
                || kind < 0 || kind >= 58
                || scripter == null || places == null) return -1;
        ServerLevel level = s.level(TownService.server());
        TownGrid g = s.grid;
        if (level == null || TownSim.hiddenNow(s, now) || s.thunder || s.hostileNear
                || !g.built) return -1;
        Book bk = book(s);
        Active a = new Active();
        a.id = bk.nextId++;
        // The short id wraps to negative after 32767; it restarts at 1, so ids stay in 1..32767
        // and 0 is never handed out. After a wrap an old id can be reused, including its entry in
        // outcomes.
        if (bk.nextId <= 0) bk.nextId = 1;
        a.kind = (byte) kind;
        a.seed = new java.util.Random().nextInt();
        // The per-scene Random is seeded from the same seed that goes on the wire, so all scene
        // randomness can be replayed from that seed.
        a.rnd = new Random(a.seed);
        a.requested = true;
        a.scripter = scripter;
        a.onEnd = onEnd;
        a.minT0 = earliestT0;
        // Gathering time is clamped to 600..2400 ticks.
        a.gatherMax = Math.max(600, Math.min(2400, gatherTicks));
        a.ax = ax;
        a.az = az;
        a.yaw = yaw;
        int ac = g.cellAt((int) Math.floor(ax), (int) Math.floor(az));
        a.anchorCell = ac;
        // When the anchor is off the grid or its stand height is unknown, the grid origin height
        // is used, in sixteenths.
        a.ay16 = ac >= 0 && g.stand16[ac] != Integer.MIN_VALUE ? g.stand16[ac] : g.oy * 16;
        for (Place p : places) {
            if (p == null || p.f() == null || p.f().detached) continue;
            // At most 20 members are kept. Places after that are ignored, mandatory ones included.
            if (a.cast.size() >= 20) break;
            TownSim.Fig f = p.f();
            boolean busy = f.holder == 1 && now < f.heldUntil;
            int c = g.cellAt((int) Math.floor(p.x()), (int) Math.floor(p.z()));
            // A figure held by a scene, an unwalkable or off-grid mark, or a figure already cast
            // rejects the place.
            if (busy || c < 0 || !g.walkable(c) || a.castOf(f) != null) {
                if (p.mandatory()) return -1; // a mandatory actor is impossible
                continue;
            }
            Cast k = new Cast();
            k.f = f;
            k.x = p.x();
            k.z = p.z();
            k.yaw = p.yaw();
            k.cell = c;
            k.role = p.role();
            k.mandatory = p.mandatory();
            k.onlooker = p.onlooker();
            k.child = f.metier == 8;
            k.speed = Math.max(0, p.speed());
            k.delay = Math.max(0, p.delay());
            k.mflags = p.mflags();
            a.cast.add(k);
        }
        if (a.cast.isEmpty()) return -1;
        a.stagedAt = now;
        a.phase = STAGING;
        // Runs only after every place was checked, so a request rejected for a mandatory place
        // leaves no figure held.
        holdCast(a, now); // the cast is held right away
        bk.scenes.add(a);
        return a.id;
    }

    /** Outcome of a scene: {@code 1} = finished, {@code -1} = cancelled or
     * aborted, {@code 0} = unknown. */
    static int outcome(TownState s, int id) {
        Book bk = BOOKS.get(s);
        if (bk == null) return 0;
        Byte o = bk.outcomes.get((short) id);
        return o == null ? 0 : o;
    }

    /** Records a scene's outcome, then runs its end callback once. */
    private static void ended(Book bk, Active a, int outcome) {
        if (bk != null) {
            // LinkedHashMap keeps insertion order, so the first key is the oldest outcome. Putting
            // an id that is already present replaces its value without moving it.
            if (bk.outcomes.size() >= 16) bk.outcomes.remove(bk.outcomes.keySet().iterator().next());
            bk.outcomes.put(a.id, (byte) outcome);
        }
        IntConsumer cb = a.onEnd;
        // Cleared before the call, so the callback runs at most once, even if it re-enters the
        // director.
        a.onEnd = null;
        if (cb != null) {
            try {
                cb.accept(a.id);
            } catch (RuntimeException e) { // a callback must not stop the director
                Ranks.LOGGER.warn("[bourg] scene end callback failed ({})", TownSceneCatalog.key(a.kind), e);
            }
        }
    }

    private static int stagingCount(Book bk) {
        int n = 0;
        for (Active a : bk.scenes) if (a.phase == STAGING) n++;
        return n;
    }

    /** Concurrent generic scenes allowed by the number of figures outside:
     * <=16 → 1, <=30 → 2, beyond 3. Requested scenes are not counted. */
    static boolean room(TownState s, Book bk, long now) {
        int out = 0;
        for (TownSim.Fig f : s.figs) if (f.outside() && !f.detached) out++;
        // For example, 20 figures outside allow 2 generic scenes, and 31 or more allow 3.
        int max = out <= 16 ? 1 : out <= 30 ? 2 : 3;
        int live = 0;
        for (Active a : bk.scenes) if (a.phase != DONE && !a.requested) live++;
        return live < max;
    }

    /**
     * Holds the cast for the scene and records their pre-scene state so it
     * can be restored on release.
     */
    static void holdCast(Active a, long now) {
        for (Cast c : a.cast) {
            c.prevHolder = c.f.holder;
            c.prevUntil = c.f.heldUntil;
            c.prevNext = c.f.nextDecision;
            // A short hold of 120 ticks while staging; holdFor replaces it with a hold until the
            // scene ends once it commits.
            TownSim.hold(c.f, (byte) 1, now + 100L + 20L);
        }
    }

    private static void stagingStep(TownState s, Book bk, Active a, long now) {
        // Scripted scenes get 4 extra ticks per cast member, because trips are planned one per
        // tick; for example, 10 members give 140 ticks.
        int timeout = a.scripter != null
                ? 100 + 4 * a.cast.size() : 100;
        if (now - a.stagedAt > timeout
                || TownSim.hiddenNow(s, now) || s.thunder || s.hostileNear) {
            cancel(bk, a, "delai / regles");
            return;
        }
        // Skips members already released or already given a trip, so each member is planned once.
        while (a.cursor < a.cast.size()
                && (a.cast.get(a.cursor).released || a.cast.get(a.cursor).trip != null)) a.cursor++;
        if (a.cursor < a.cast.size()) {
            // Without pathfinder budget the step waits for a later tick; the staging timeout still
            // runs meanwhile.
            if (!TownPathfinder.hasBudget()) return;
            Cast c = a.cast.get(a.cursor);
            TownSim.Trip t = TownSim.planTrip(s, c.f, c.cell, now);
            // A speed of 0 means the figure's own base speed.
            int spd = c.speed > 0 ? c.speed : (int) c.f.baseSpeed;
            // An optional member without a path, or too far to arrive in
            // time, is released; a mandatory one cancels the scene.
            boolean late = t != null && t.ticks(spd) + c.delay + 4 > a.gatherMax;
            if (t == null || late) {
                if (c.mandatory) { cancel(bk, a, "pas de chemin"); return; }
                release(c);
                c.released = true;
            } else c.trip = t;
            a.cursor++;
            return;
        }
        commit(s, bk, a, now);
    }

    /** Cancels a scene before it started: the cast gets its previous
     * decision time back. */
    private static void cancel(Book bk, Active a, String why) {
        for (Cast c : a.cast) {
            if (c.released) continue;
            release(c);
            // Only a staging cancel gives back the old decision time; abort and finish schedule a
            // new one instead.
            c.f.nextDecision = c.prevNext; // nothing has started yet
        }
        a.phase = DONE;
        Ranks.LOGGER.debug("[bourg] scene {} {} cancelled while staging ({})",
                a.id, TownSceneCatalog.key(a.kind), why);
        ended(bk, a, -1);
    }

    /** Restores the hold a figure had before the scene. */
    private static void release(Cast c) {
        TownSim.Fig f = c.f;
        // Does nothing if something other than a scene has taken the figure in the meantime.
        if (f.holder != 1) return;
        // If there was no earlier holder, or the earlier holder was also a scene (1), the hold is
        // cleared instead of restored, so a figure is never left held by a scene that is over.
        if (c.prevHolder == 0 || c.prevHolder == 1) {
            f.holder = 0;
            f.heldUntil = 0;
        } else {
            f.holder = c.prevHolder;
            f.heldUntil = c.prevUntil;
        }
    }

    private static void commit(TownState s, Book bk, Active a, long now) {
        TownGrid g = s.grid;
        for (Cast c : a.cast) {
            if (c.released) continue;
            boolean ok = placeStillFree(s, a, c);
            // The figure may have moved since its trip was planned: the trip
            // is refreshed from its current cell.
            int cur = TownSim.startCellOf(s, c.f, now);
            // A refreshed trip that fails counts like a place that is no longer free.
            if (ok && cur != c.trip.first()) {
                ok = (c.trip = refresh(s, c, cur, now)) != null;
            }
            if (ok) continue;
            if (c.mandatory) { cancel(bk, a, "place prise / figurant parti"); return; }
            release(c);
            c.released = true;
        }
        a.phase = GATHERING;
        long last = now;
        for (Cast c : a.cast) {
            if (c.released) continue;
            long arr = TownSim.startTrip(s, c.f, c.trip, (byte) 16,
                    c.yaw, 600, now, c.speed, c.delay);
            // A trip that cannot start releases an optional member; a
            // mandatory one aborts the scene.
            if (arr < 0) {
                if (c.mandatory) { abort(s, bk, a, now, null, "trajet perime"); return; }
                release(c);
                c.released = true;
                continue;
            }
            c.arrival = arr;
            if (!c.onlooker) last = Math.max(last, arr);
        }
        // Shadow simulation: use predicted arrival times.
        if (s.simShadow) last = shadowGather(a, g, now);
        // Released members are removed before scripting, so the script and the wire only see the
        // members who take part.
        a.cast.removeIf(c -> c.released);
        // The scene starts at least 20 ticks after the last non-onlooker arrival and after now,
        // and never before minT0. For example, last = 1000, now = 900 and minT0 = 1100 give t0 =
        // 1100.
        a.t0 = Math.max(Math.max(last + 20L, now + 20L), a.minT0);
        a.gridVersion = g.version;
        a.pop = s.effectivePop;
        int len = TownSceneScripts.script(s, bk, a, now);
        if (len <= 0) { abort(s, bk, a, now, null, "script"); return; }
        a.end = a.t0 + len;
        for (Cast c : a.cast) holdFor(a, c, now);
        // Stored in seconds (now / 20) as an int; the index is the scene kind, which is why kinds
        // are limited to 0..57.
        bk.lastStart[a.kind] = (int) (now / 20L);
        bk.lastKind = a.kind;
        resend(bk, a, s);
        TownSceneViewers.onStarted(s, a, now);
        if (a.ownerReason != 0) {
            TownSceneViewers.ownerPopup(s, a.ownerReason);
        }
        if (Ranks.LOGGER.isDebugEnabled()) {
            Ranks.LOGGER.debug("[bourg] scene {} {} v{} seed {} t0 {} end {} cast {}",
                    a.id, TownSceneCatalog.key(a.kind), a.variant, a.seed,
                    a.t0, a.end, a.cast.size());
        }
    }

    /** Predicted arrivals for a shadow simulation, from the straight distance
     * between each trip's start and its mark (100 to 600 ticks). */
    private static long shadowGather(Active a, TownGrid g, long now) {
        long last = now;
        for (Cast c : a.cast) {
            if (c.released || c.trip == null) continue;
            int from = c.trip.first();
            double fx = g.cellX(from) + 0.5;
            double fz = g.cellZ(from) + 0.5;
            double d = Math.sqrt((c.x - fx) * (c.x - fx) + (c.z - fz) * (c.z - fz));
            int spd = Math.max(1, c.speed > 0 ? c.speed : (int) c.f.baseSpeed);
            // The estimate is 2 ticks per block at speed 100, plus 60, clamped to 100..600. For
            // example, 10 blocks at speed 100 give 20 + 60 = 80, which is raised to 100.
            long gather = Math.max(100L, Math.min(600L,
                    Math.round(2.0 * d * 100.0 / spd) + 60L));
            // Only ever pushes an arrival later than the one startTrip returned.
            c.arrival = Math.max(c.arrival, now + 4L + c.delay + gather);
            c.f.arrivalTick = c.arrival;
            if (!c.onlooker) last = Math.max(last, c.arrival);
        }
        return last;
    }

    /** Holds a cast member until the scene ends and schedules its next
     * decision shortly after. */
    static void holdFor(Active a, Cast c, long now) {
        TownSim.hold(c.f, (byte) 1, a.end + 1);
        // The activity lasts until the scene ends, but at least 10 ticks past the arrival.
        c.f.activityEndTick = Math.max(c.f.arrivalTick + 10, a.end);
        // Decisions after the scene are spread over 0..59 ticks so the cast does not all move at
        // once.
        c.f.nextDecision = a.end + 1 + a.rnd.nextInt(60);
    }

    /** Recomputes a trip from the figure's current cell: keeps the planned
     * corners when the second (or last) one is in clear reach, else replans
     * if the budget allows. null = no trip. */
    private static TownSim.Trip refresh(TownState s, Cast c, int cur, long now) {
        TownGrid g = s.grid;
        if (cur < 0 || !g.walkable(cur)) return null;
        int[] cs = c.trip.corners;
        // Keeps the planned corners and only swaps in the current cell as start, when the second
        // corner is in clear reach.
        if (cs.length > 1 && TownPathfinder.clear(g, cur, cs[1])) {
            int[] n = cs.clone();
            n[0] = cur;
            return TownSim.scriptedTrip(g, n, c.trip.fromDoor);
        }
        if (TownPathfinder.clear(g, cur, cs[cs.length - 1])) {
            return TownSim.scriptedTrip(g, new int[] { cur, cs[cs.length - 1] }, c.trip.fromDoor);
        }
        return TownPathfinder.hasBudget() ? TownSim.planTrip(s, c.f, c.cell, now) : null;
    }

    /** The place must still be walkable and not be another figure's
     * destination. */
    private static boolean placeStillFree(TownState s, Active a, Cast c) {
        if (!s.grid.walkable(c.cell)) return false;
        for (TownSim.Fig o : s.figs) {
            if (o == c.f || !o.outside() || o.destCell != c.cell) continue;
            // Another outside figure heading to this cell blocks it, unless that figure belongs to
            // the same scene.
            if (a.castOf(o) == null) return false;
        }
        return true;
    }

    /** Live scenes: aborted by the environment, or by losing a mandatory
     * member; optional members that are lost are released. */
    private static void checkRunning(TownState s, Book bk, long now) {
        if (bk.scenes.isEmpty()) return;
        boolean hidden = TownSim.hiddenNow(s, now);
        TownGrid g = s.grid;
        for (Active a : bk.scenes) {
            if (!a.live()) continue;
            String why = null;
            if (hidden) why = "village cache";
            else if (s.thunder) why = "orage";
            else if (s.hostileNear) why = "monstre";
            else if (s.raining
                    // garrison scenes ignore rain; others need RAIN_OK and a covered cast
                    && (a.kind < 48
                            || a.kind > 55)
                    && (!TownSceneCatalog.RAIN_OK[a.kind] || !covered(g, a))) why = "pluie";
            else if (s.effectivePop < a.pop) why = "population";
            else {
                for (Cast c : a.cast) {
                    if (c.released) continue;
                    // A member is gone once the figure is no longer held by a scene or has left
                    // activity 16, even if it is still outside.
                    boolean gone = c.f.detached || !c.f.outside() || c.f.holder != 1
                            || c.f.activity != 16;
                    // A place only counts as broken when the grid changed since the last check and
                    // the mark's cell is no longer walkable.
                    boolean lost = a.gridVersion != g.version && !g.walkable(c.cell);
                    if (!gone && !lost) continue;
                    if (c.mandatory) { why = gone ? "figurant repris" : "place cassee"; break; }
                    release(c);
                    c.released = true;
                    resend(bk, a, s);
                }
                // Recorded after the loop, so an unchanged grid skips the walkability test on the
                // next pass.
                a.gridVersion = g.version;
            }
            if (why != null) abort(s, bk, a, now, null, why);
        }
    }

    private static boolean covered(TownGrid g, Active a) {
        for (Cast c : a.cast) {
            if (c.released || c.cell < 0) continue;
            if ((g.cellFlags[c.cell] & 8) == 0) return false;
        }
        return true;
    }

    /** Stops a scene early (a staging one is cancelled): the cast is
     * released and those still on the scene stand where they are. */
    static void abort(TownState s, Book bk, Active a, long now,
            TownSim.Fig leaving, String why) {
        if (a.phase == DONE) return;
        // A scene still staging has not started its trips, so it goes through cancel, which also
        // restores decision times.
        if (a.phase == STAGING) { cancel(bk, a, why); return; }
        a.phase = DONE;
        boolean hidden = TownSim.hiddenNow(s, now);
        for (Cast c : a.cast) {
            if (c.released) continue;
            c.released = true;
            release(c);
            TownSim.Fig f = c.f;
            // Figures that are leaving, hidden, detached, indoors or no longer in scene activity
            // 16 are only released. The others stop where they stand.
            if (f == leaving || hidden || f.detached || !f.outside()
                    || f.activity != 16) continue;
            int here = TownSim.currentCell(s.grid, f, now);
            if (here < 0) continue;
            TownSim.standAt(s, f, here, (byte) 1, f.facing,
                    10, now);
            f.nextDecision = now + 10 + a.rnd.nextInt(60);
        }
        // An aborted scene must not also go out as a start in the same flush.
        bk.toSend.remove(a);
        // The end packet carries a tick 4 ticks ahead. Once 16 ends are queued, further ends are
        // dropped until the next flush.
        if (bk.toEnd.size() < 16) bk.toEnd.add(new long[] {a.id, now + 4}); // capped queue
        Ranks.LOGGER.debug("[bourg] scene {} {} aborted ({})",
                a.id, TownSceneCatalog.key(a.kind), why);
        ended(bk, a, -1);
    }

    static void finish(TownState s, Book bk, Active a, long now) {
        if (a.phase == DONE) return;
        a.phase = DONE;
        boolean hidden = TownSim.hiddenNow(s, now);
        for (Cast c : a.cast) {
            if (c.released) continue;
            release(c);
            TownSim.Fig f = c.f;
            if (c.finalCell < 0 || hidden || !f.outside() || f.detached
                    || !s.grid.walkable(c.finalCell)) continue;
            TownSim.standAt(s, f, c.finalCell, (byte) 1,
                    c.yaw, 20 + a.rnd.nextInt(40), now);
        }
        // Scene aftermath runs before the cast is marked released.
        TownSceneScripts.after(s, bk, a, now);
        for (Cast c : a.cast) c.released = true;
        ended(bk, a, 1);
    }

    /** Rebuilds the wire and queues it for {@link #flush}. */
    static void resend(Book bk, Active a, TownState s) {
        a.wire = build(s, a);
        if (!bk.toSend.contains(a)) bk.toSend.add(a);
    }

    private static TownScene build(TownState s, Active a) {
        TownGrid g = s.grid;
        List<TownScene.Member> members = new ArrayList<>(Math.min(20, a.cast.size()));
        for (Cast c : a.cast) {
            if (c.released || members.size() >= 20) continue;
            List<TownScene.Step> st = new ArrayList<>(c.steps);
            // Steps and cues go out sorted by their start tick and cut to 24 and 48.
            st.sort(Comparator.comparingInt(TownScene.Step::at));
            if (st.size() > 24) st = new ArrayList<>(st.subList(0, 24));
            // Bit 1 marks a child and bit 2 an onlooker; both are OR'd over the member's own
            // flags.
            byte fl = (byte) (c.mflags | (c.child ? 1 : 0) | (c.onlooker ? 2 : 0));
            members.add(new TownScene.Member(c.f.id, fl,
                    x32(c.x - s.b.x), x32(c.z - s.b.z), c.yaw, List.copyOf(st)));
        }
        List<TownScene.Cue> cues = new ArrayList<>(a.cues);
        cues.sort(Comparator.comparingInt(TownScene.Cue::at));
        if (cues.size() > 48) cues = new ArrayList<>(cues.subList(0, 48));
        List<String> names = a.names.size() > 32 ? a.names.subList(0, 32) : a.names;
        // Anchor height relative to the bourg, clamped to a byte.
        int ay = Math.max(-128, Math.min(127, Math.floorDiv(a.ay16, 16) - s.b.y));
        return new TownScene(a.id, a.kind, a.variant, a.seed, a.t0, a.end,
                x32(a.ax - s.b.x), x32(a.az - s.b.z), (byte) ay, a.yaw,
                List.copyOf(names), List.copyOf(members), List.copyOf(cues));
    }

    /**
     * Fixed point in 1/32 block, clamped to short, so about ±1024 blocks from the bourg. For
     * example, 10.5 blocks give 336.
     */
    private static short x32(double rel) {
        return (short) Math.max(-32768L, Math.min(32767L, Math.round(rel * 32.0)));
    }
}

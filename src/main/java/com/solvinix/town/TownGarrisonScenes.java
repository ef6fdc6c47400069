/*
 * Turns garrison events and idle timers into staged town scenes: roll call, meal, sparring pair,
 * archery volley, promotion, departure, homecoming and parade. review, enqueue and ambient put
 * requests into a bounded per-bourg queue with an expiry tick, and second() expires, salutes and
 * pumps that queue into stage(). stage builds a Roster of castable soldiers and dispatches by kind
 * to a layout method. Each layout method tries headings or spots with a Form of placements, then
 * request() hands the places and a script lambda to TownScenes.requestScripted. The static maps
 * PENDING and CLOCKS and the refusal pair why/whyDepth are shared by all bourgs; staff() reads the
 * refusal after stage() returns.
 */
package com.solvinix.town;

import com.solvinix.Ranks;
import com.solvinix.config.RanksConfig;
import com.solvinix.network.town.BourgReactPacket;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.IntConsumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

final class TownGarrisonScenes {
    private TownGarrisonScenes() {}

    /**
     * One shared generator for salute texts, idle timers and random fallback headings; the scene
     * scripts draw from sc.rnd() instead.
     */
    private static final Random RND = new Random();

    /**
     * Per-bourg queue cap; enqueue refuses new requests once this many live entries remain after
     * pruning.
     */
    private static final int QUEUE_MAX = 8;
    /**
     * Cap on the number of bourgs kept in PENDING and in CLOCKS. Reaching it clears the whole map
     * rather than evicting one entry, so every bourg loses its queue or timers at once.
     */
    private static final int BOURGS_MAX = 512;
    /**
     * Times are in ticks, the unit of `now` (ambient divides it by 24000 to get a day). A plain
     * request lives 1200 ticks, a departure 400 and a return 1800.
     */
    private static final long TTL = 20L * 60;
    private static final long TTL_LEAVE = 20L * 20;
    private static final long TTL_RETURN = 20L * 90;
    /**
     * After a failed stage attempt, the same queued entry is not tried again for 60 ticks.
     */
    private static final long RETRY = 20L * 3;
    /**
     * The leaver's hold lasts 420 ticks, 20 more than the 400-tick life of its departure request,
     * so the figure is still held when the request expires and expire() releases it.
     */
    private static final long HOLD_LEAVE = 20L * 21;
    /**
     * Gather time handed to requestScripted: 700 for queued scenes, 1800 when a player asked for
     * the scene through staff().
     */
    private static final int GATHER = 14 * 50;
    private static final int STAFF_GATHER = 90 * 20;
    /**
     * Minimum gap between two salute bursts in one bourg; it starts only after at least one salute
     * was sent.
     */
    private static final long SALUTE_GAP = 20L * 600;
    /**
     * Both distances are in blocks and are compared squared: 64 for the salute range and 64 for
     * the spacing between scene anchors.
     */
    private static final double SALUTE_RANGE = 8;
    private static final double SPACING = 8;

    /**
     * Clip lengths in ticks. The scripts pass them to sc.clip and also use them to place later
     * steps, for example L_CLAP + 50 per sparring round, L_DEFILE per parade lap and L_HUG before
     * the returner laughs.
     */
    private static final int L_GAV = 72;
    private static final int L_GAV_OUT = 10;
    private static final int L_SALUTE = 36;
    private static final int L_CLAP = 42;
    private static final int L_MUSCLES = 36;
    private static final int L_CRY = 40;
    private static final int L_THUMB = 26;
    private static final int L_LAUGH = 36;
    private static final int L_FACEPALM = 32;
    private static final int L_HUG = 64;
    private static final int L_POINT = 20;
    private static final int L_DEFILE = 152;
    /**
     * Converted by TownSceneCatalog.px into the route length of one parade pass.
     */
    private static final double DEFILE_PX = 70;

    /**
     * One queued request: a kind from 48 to 55, the subject figure id or -1 when the scene has
     * none, and the tick at which it expires. nextTry throttles repeated stage attempts in pump().
     */
    private static final class Pending {
        final int kind;
        final int subject;
        final long until;
        long nextTry;
        boolean held;

        Pending(int kind, int subject, long until) {
            this.kind = kind;
            this.subject = subject;
            this.until = until;
        }
    }

    /**
     * Per-bourg timers. nextAmbient is -1 until ambient() first rolls a delay. paradeDay holds the
     * day number of the last staged parade and stops ambient() from queuing a second parade that
     * day.
     */
    private static final class Clock {
        long nextAmbient = -1;
        long paradeDay = -1;
        long nextSalute;
    }

    /**
     * Per-bourg request queues keyed by bourg id. Departures go to the front and everything else
     * to the back, so pump() reaches a leaver first.
     */
    private static final Map<Integer, ArrayDeque<Pending>> PENDING = new HashMap<>();
    private static final Map<Integer, Clock> CLOCKS = new HashMap<>();

    /**
     * A missing config counts as enabled; the catalog switch must still be on.
     */
    private static boolean enabled() {
        RanksConfig c = Ranks.getConfig();
        return TownSceneCatalog.SCENES_ENABLED && (c == null || c.isTownGarrisonScenes());
    }

    /**
     * Creates the bourg's timers on first use. Hitting BOURGS_MAX wipes every clock, which also
     * resets parade days and salute cooldowns for all bourgs.
     */
    private static Clock clock(int id) {
        Clock c = CLOCKS.get(id);
        if (c == null) {
            if (CLOCKS.size() >= BOURGS_MAX) CLOCKS.clear();
            CLOCKS.put(id, c = new Clock());
        }
        return c;
    }

    /**
     * Queues scenes for one garrison review. Each leaver is queued first, and the first request
     * for a given subject also holds that leaver. Then one assembly request follows: with slot 0
     * and at least 3 present it is kind 48, otherwise kind 49 when anyone is present. Example:
     * slot 0 with 2 present queues 49, which enqueue drops when the bourg has no granary.
     * Promotions and returns are queued last.
     */
    static void review(Bourg b, List<TownGarrison.Soldier> promoted, List<TownGarrison.Soldier> left,
                       List<TownGarrison.Soldier> returned, boolean hungry, int present, long now) {
        if (b == null || !enabled()) return;
        // The hold is set only when enqueue accepted the departure, so a refused or duplicate
        // request does not freeze the figure.
        if (left != null) for (TownGarrison.Soldier s : left)
            if (enqueue(b, 53, s.fig, now)) holdLeaving(b.id, s.fig, now);
        boolean day = slotOf(b.id) == 0;
        if (day && present >= 3) enqueue(b, 48, -1, now);
        else if (present >= 1) enqueue(b, 49, -1, now);
        if (promoted != null) for (TownGarrison.Soldier s : promoted)
            enqueue(b, 52, s.fig, now);
        if (returned != null) for (TownGarrison.Soldier s : returned)
            enqueue(b, 54, s.fig, now);
    }

    /**
     * Returns true only when a new entry was added. It refuses when scenes are off, the kind is
     * outside 48..55, the bourg has no garrison order (negative), a meal is asked for without a
     * granary, the queue is full, or an entry with the same kind and subject is already waiting.
     */
    static boolean enqueue(Bourg b, int kind, int subject, long now) {
        if (b == null || !enabled()) return false;
        if (kind < 48 || kind > 55) return false;
        if (TownGarrison.order(b.id) < 0) return false;
        if (kind == 49 && !hasGranary(b)) return false;
        ArrayDeque<Pending> q = PENDING.get(b.id);
        if (q == null) {
            // At the bourg cap, all queues of all bourgs are dropped before this one is created.
            if (PENDING.size() >= BOURGS_MAX) PENDING.clear();
            PENDING.put(b.id, q = new ArrayDeque<>(4));
        }
        // Expired entries are pruned before the size check so stale requests cannot block new
        // ones; entries removed here get no fallback message.
        q.removeIf(p -> now >= p.until);
        if (q.size() >= QUEUE_MAX) return false;
        for (Pending p : q) if (p.kind == kind && p.subject == subject) return false;
        // Departures use the short TTL, returns the long one and all other kinds the default.
        long ttl = kind == 53 ? TTL_LEAVE
                : kind == 54 ? TTL_RETURN : TTL;
        Pending p = new Pending(kind, subject, now + ttl);
        if (kind == 53) q.addFirst(p); else q.addLast(p);
        return true;
    }

    /**
     * censusPlaces fills records of four ints (place kind, x, y, z); the buffer has room for two
     * such records. A record whose first int is 42 is the granary.
     */
    private static boolean hasGranary(Bourg b) {
        int[] gp = new int[8];
        int n = TownGarrison.censusPlaces(b, gp);
        for (int k = 0; k < n; k++) if (gp[k * 4] == 42) return true;
        return false;
    }

    /**
     * Prefers the live TownState slot, falls back to the shadow SimBourg's slot, and gives -1 when
     * neither exists, which never equals the slot 0 that review tests for.
     */
    private static int slotOf(int id) {
        TownState st = TownService.state(id);
        if (st != null) return st.slot;
        SimBourg c = TownSimServer.get(id);
        return c != null ? c.slot : -1;
    }

    /**
     * Freezes a leaving figure so it stays in place until its departure scene can be staged. On
     * the live sim it sets holder 2 until now + HOLD_LEAVE, unless the figure is already held. On
     * the shadow sim it pushes heldUntil and nextAt forward without shortening either, skips
     * figures a scene already holds, and then refreshes the sim's next-wake time.
     */
    private static void holdLeaving(int id, int fig, long now) {
        TownState st = TownService.state(id);
        if (st != null) {
            TownSim.Fig f = TownSim.byId(st, fig);
            if (f != null && !TownSim.held(f, now))
                TownSim.hold(f, (byte) 2, now + HOLD_LEAVE);
            return;
        }
        SimBourg c = TownSimServer.get(id);
        if (c == null || fig < 0 || fig >= c.figs.length
                || c.figs[fig] == null || c.figs[fig].sceneHeld) return;
        SimBourg.SimFig f = c.figs[fig];
        f.heldUntil = Math.max(f.heldUntil, now + HOLD_LEAVE);
        f.nextAt = Math.max(f.nextAt, f.heldUntil);
        TownIntents.recomputeMin(c);
    }

    /**
     * Undoes holdLeaving. On the live sim it releases only a hold with holder 2, so holds placed
     * by scenes stay, and the figure decides again 20 ticks later. On the shadow sim it ends the
     * hold now and brings nextAt to at most 20 ticks ahead.
     */
    private static void releaseLeaving(int id, int fig, long now) {
        TownState st = TownService.state(id);
        if (st != null) {
            TownSim.Fig f = TownSim.byId(st, fig);
            if (f != null && f.holder == 2) {
                f.holder = 0;
                f.heldUntil = 0;
                f.nextDecision = now + 20;
            }
            return;
        }
        SimBourg c = TownSimServer.get(id);
        if (c != null && fig >= 0 && fig < c.figs.length
                && c.figs[fig] != null && !c.figs[fig].sceneHeld) {
            c.figs[fig].heldUntil = now;
            c.figs[fig].nextAt = Math.min(c.figs[fig].nextAt, now + 20);
            TownIntents.recomputeMin(c);
        }
    }

    /**
     * Gives the shadow sim the point the first live request wants. That point is the banner
     * centre, or the granary position for kind 49 (the last granary record wins). For kinds 53 and
     * 54 it is the subject's position, and only while that figure is outside; otherwise the entry
     * is skipped. out can be partly written even when the result is false.
     */
    static boolean wantCentre(SimBourg c, long now, double[] out) {
        ArrayDeque<Pending> q = PENDING.get(c.b.id);
        if (q == null || q.isEmpty() || !enabled()) return false;
        for (Pending p : q) {
            if (now >= p.until) continue;
            out[0] = c.b.x + 0.5;
            out[1] = c.b.y;
            out[2] = c.b.z + 0.5;
            if (p.kind == 49) {
                int[] gp = new int[8];
                int n = TownGarrison.censusPlaces(c.b, gp);
                for (int k = 0; k < n; k++)
                    if (gp[k * 4] == 42) {
                        out[0] = gp[k * 4 + 1] + 0.5;
                        out[1] = gp[k * 4 + 2];
                        out[2] = gp[k * 4 + 3] + 0.5;
                    }
            } else if (p.kind == 53 || p.kind == 54) {
                // The id is bounds-checked against the figure array before indexing; an unknown
                // subject skips this entry.
                SimBourg.SimFig f = p.subject >= 0 && p.subject < c.figs.length ? c.figs[p.subject] : null;
                if (f == null || !TownIntents.outside(f, now)) continue;
                out[0] = f.px + 0.5;
                out[2] = f.pz + 0.5;
            }
            return true;
        }
        return false;
    }

    /**
     * Drives garrison scenes for a live town. A bourg that lost its garrison order drops its whole
     * queue. Expiry runs before the readiness checks, so requests time out even while nothing can
     * be staged. Ambient requests are only considered when the queue is empty.
     */
    static void second(TownState s, TownScenes.Book bk, ServerLevel level, long now) {
        if (!enabled()) return;
        int id = s.b.id;
        ArrayDeque<Pending> q = PENDING.get(id);
        if (TownGarrison.order(id) < 0) {
            if (q != null) PENDING.remove(id);
            return;
        }
        if (q != null) expire(s, q, now);
        // Nothing is staged until the grid is built with at least one walkable cell, the town is
        // not hidden, and there is no thunder and no hostile nearby.
        if (!s.ready || !s.grid.built || s.grid.walkable == 0
                || TownSim.hiddenNow(s, now) || s.thunder || s.hostileNear) return;
        salute(s, level, now);
        if (q != null && !q.isEmpty()) pump(s, bk, level, q, now);
        else ambient(s, bk, level, now);
    }

    /**
     * Removes every expired entry. It releases a leaver's hold, sends the fallback reaction and
     * remembers whether a roll call (48) expired. The empty queue is removed first, and the meal
     * request is queued afterwards into a fresh queue, so a roll call that never happened still
     * leads to a meal.
     */
    private static void expire(TownState s, ArrayDeque<Pending> q, long now) {
        Iterator<Pending> it = q.iterator();
        boolean meal = false;
        while (it.hasNext()) {
            Pending p = it.next();
            if (now < p.until) continue;
            it.remove();
            if (p.kind == 53) releaseLeaving(s.b.id, p.subject, now);
            if (p.kind == 48) meal = true;
            fallback(s, p, now);
        }
        if (q.isEmpty()) PENDING.remove(s.b.id);
        if (meal) enqueue(s.b, 49, -1, now);
    }

    /**
     * Picked at random for a salute by a soldier in state 2; other soldiers salute with an empty
     * text.
     */
    private static final String[] HUNGRY_TEXTS = {
            "Chef, le grenier sonne creux...", "J'ai le ventre qui gargouille...",
            "Une soupe, chef, juste une...", "On tient, chef. Mais on a faim."};

    /**
     * Refusal text from the last stage attempt, paired with whyDepth. Both are static and so
     * shared by all bourgs; staff() copies the text right after its own stage call.
     */
    private static String why;

    /**
     * Turns an expired request into one reaction packet, and only when someone is watching. Kind
     * 48 speaks through the officer and kind 49 through the steward; 52, 53 and 54 speak through
     * the subject. Kinds 50, 51 and 55 send nothing, nor does a figure id that is negative or no
     * longer in the town. The id is narrowed to a byte for the packet.
     */
    private static void fallback(TownState s, Pending p, long now) {
        if (s.watchers.isEmpty()) return;
        int fig = p.subject;
        byte kind;
        String text;
        switch (p.kind) {
            case 48 -> { kind = 86; text = "Garde a vous ! ... Rompez !"; fig = officerId(s); }
            case 49 -> { kind = 81; text = "A la soupe !"; fig = stewardId(s); }
            case 52 -> { kind = 82; text = "Me voila promu !"; }
            case 53 -> { kind = 83; text = "Le grenier est vide... a bientot !"; }
            case 54 -> { kind = 84; text = "Me revoila, les gars !"; }
            default -> { return; }
        }
        if (fig < 0 || TownSim.byId(s, fig) == null) return;
        TownRequests.react(s, new BourgReactPacket(s.b.id, (byte) fig, kind, text, "", -1, 80));
    }

    /**
     * Lets up to two soldiers salute the owner per cooldown. A soldier must be in state 0..2,
     * outside, not detached, not held, and within 8 blocks of the owner. State 2 uses the hungry
     * reaction with a random text. If nobody qualifies, the cooldown is not started and the check
     * runs again on the next call.
     */
    private static void salute(TownState s, ServerLevel level, long now) {
        Clock ck = clock(s.b.id);
        if (now < ck.nextSalute) return;
        ServerPlayer owner = TownSceneViewers.ownerHere(s, level);
        if (owner == null) return;
        double[] p = new double[3];
        int sent = 0;
        for (TownSim.Fig f : s.figs) {
            if (sent >= 2) break;
            // Figure ids are compared as unsigned bytes, so & 0xff maps the stored byte to 0..255.
            int st = TownGarrison.soldierState(s.b.id, f.id & 0xff);
            if (st < 0 || st > 2) continue;
            if (f.detached || !f.outside() || TownSim.held(f, now)) continue;
            if (!TownSim.posAt(s.grid, f, now, p)) continue;
            // posAt writes x into p[0] and z into p[1]; the vertical axis is ignored.
            double dx = p[0] - owner.getX(), dz = p[1] - owner.getZ();
            if (dx * dx + dz * dz > SALUTE_RANGE * SALUTE_RANGE) continue;
            boolean hungry = st == 2;
            TownRequests.react(s, new BourgReactPacket(s.b.id, f.id,
                    hungry ? (byte) 80 : (byte) 85,
                    hungry ? HUNGRY_TEXTS[RND.nextInt(HUNGRY_TEXTS.length)] : "",
                    owner.getGameProfile().getName(), owner.getId(), 60));
            sent++;
        }
        if (sent > 0) ck.nextSalute = now + SALUTE_GAP;
    }

    /**
     * Every kind except departure (53) and return (54) uses the troop; only one troop scene may
     * run at a time.
     */
    private static boolean troop(int kind) {
        return kind != 53 && kind != 54;
    }

    /**
     * True when a garrison scene of a troop kind is still running (phase 3 counts as finished).
     * Scenes of other systems in the book are ignored.
     */
    private static boolean troopBusy(TownScenes.Book bk) {
        for (TownScenes.Active a : bk.scenes) {
            if (a.phase == 3 || a.kind < 48 || a.kind > 55) continue;
            if (troop(a.kind)) return true;
        }
        return false;
    }

    /**
     * Unlike troopBusy, any scene in phase 0 counts, garrison or not.
     */
    private static boolean staging(TownScenes.Book bk) {
        for (TownScenes.Active a : bk.scenes) if (a.phase == 0) return true;
        return false;
    }

    /**
     * Stages at most one request per call and makes at most two attempts, skipping entries still
     * inside their RETRY wait. While a troop scene runs, only departures and returns are tried.
     * nextTry is set before stage(), so a failure waits 60 ticks. Example: a queue of [53, 48]
     * while the troop is busy tries only the departure.
     */
    private static void pump(TownState s, TownScenes.Book bk, ServerLevel level,
                             ArrayDeque<Pending> q, long now) {
        if (staging(bk) || !TownPathfinder.hasBudget()) return;
        boolean busy = troopBusy(bk);
        int tries = 0;
        Iterator<Pending> it = q.iterator();
        while (it.hasNext() && tries < 2) {
            Pending p = it.next();
            // Skipped entries do not count toward the two attempts.
            if (now < p.nextTry || (busy && troop(p.kind))) continue;
            tries++;
            p.nextTry = now + RETRY;
            int id = stage(s, bk, level, p.kind, p.subject, null, now);
            if (id >= 0) {
                it.remove();
                break;
            }
        }
        // An emptied queue is removed so PENDING only holds bourgs that are waiting.
        if (q.isEmpty()) PENDING.remove(s.b.id);
    }

    /**
     * Queues an idle troop scene now and then, only in slot 0 and while no troop scene runs. Gaps
     * are rolled in seconds and turned into ticks: 120..240 with training order 1, otherwise
     * 300..540. Example: outside training, later gaps are 6000..10800 ticks.
     */
    private static void ambient(TownState s, TownScenes.Book bk, ServerLevel level, long now) {
        if (s.slot != 0 || troopBusy(bk)) return;
        int id = s.b.id;
        int order = TownGarrison.order(id);
        Clock ck = clock(id);
        boolean training = order == 1;
        int gMin = training ? 120 : 300;
        int gMax = training ? 240 : 540;
        // An unset timer, or one more than twice the longest gap ahead (as after an order change),
        // is re-rolled at half scale. Outside training that gives 3000..5400 ticks, and nothing is
        // queued on that call.
        if (ck.nextAmbient < 0 || ck.nextAmbient > now + gMax * 20L * 2) {
            ck.nextAmbient = now + (gMin + RND.nextInt(gMax - gMin + 1)) * 10L;
            return;
        }
        if (now < ck.nextAmbient) return;
        // With no player viewing, the check is retried 200 ticks later without rolling a new gap.
        if (TownSceneViewers.anyViewerPlayer(s, level) == null) {
            ck.nextAmbient = now + 200;
            return;
        }
        ck.nextAmbient = now + (gMin + RND.nextInt(gMax - gMin + 1)) * 20L;
        long day = now / 24000L;
        int present = 0, fed = 0, ready = 0, archers = 0;
        // Counts over the detachment snapshot: present counts everyone, fed counts state 0, ready
        // counts states 0 and 1, and archers counts metier 18 figures not in state 2.
        for (TownGarrison.SoldierSnapshot snap : TownGarrison.detachement(id, 32)) {
            present++;
            int st = TownGarrison.soldierState(id, snap.figId());
            if (st == 0) fed++;
            if (st == 0 || st == 1) ready++;
            TownSim.Fig f = TownSim.byId(s, snap.figId());
            if (f != null && f.metier == 18 && st != 2) archers++;
        }
        int kind = -1;
        // Parade order 3 queues one parade per day once at least 6 are present. Order 2 queues no
        // drill at all. Otherwise a volley needs 2 archers and at least one target (kind 21 on the
        // grid), and sparring needs 2 ready soldiers when training or 2 fed soldiers otherwise.
        // When both qualify, a coin toss picks one.
        if (order == 3 && ck.paradeDay != day && present >= 6) {
            kind = 55;
        } else if (order != 2) {
            boolean salve = archers >= 2 && s.grid.count((byte) 21) > 0;
            boolean spar = training ? ready >= 2 : fed >= 2;
            if (salve && spar) kind = RND.nextBoolean() ? 51 : 50;
            else if (salve) kind = 51;
            else if (spar) kind = 50;
        }
        // enqueue can still refuse, for example when the same kind is already waiting.
        if (kind >= 0) enqueue(s.b, kind, -1, now);
    }

    /**
     * Stages a scene at once on a player's request and leaves the outcome in
     * TownSceneScripts.lastRefusal: null on success, the deepest recorded reason, or a default
     * placement text. For 52 it picks the roster's second soldier (the first when only one
     * exists), for 53 the last and for 54 the one nearest the player.
     */
    static int staff(TownState s, TownScenes.Book bk, ServerLevel level, ServerPlayer p, int kind, long now) {
        why = null;
        whyDepth = -1;
        if (TownGarrison.order(s.b.id) < 0) {
            TownSceneScripts.lastRefusal = "acteurs : pas de garnison levee a \u00ab " + s.b.name
                    + " \u00bb (ecran Garnison : Effectif)";
            return -1;
        }
        int subject = -1;
        if (kind == 52 || kind == 53 || kind == 54) {
            Roster r = roster(s, now, -1);
            if (r.sold.isEmpty()) {
                TownSceneScripts.lastRefusal =
                        "acteurs : aucun soldat disponible (dehors ou pres de sa porte, pas deja en scene)";
                return -1;
            }
            // Example: with a single castable soldier, min(1, 0) picks index 0 for a promotion.
            subject = kind == 52 ? r.sold.get(Math.min(1, r.sold.size() - 1)).id & 0xff
                    : kind == 53 ? r.sold.get(r.sold.size() - 1).id & 0xff
                    : nearest(s, r.sold, p.getX(), p.getZ(), now).id & 0xff;
        }
        int id = stage(s, bk, level, kind, subject, p, now);
        TownSceneScripts.lastRefusal = id >= 0 ? null
                : why != null ? why : "lieu : aucun endroit libre pres de la banniere";
        return id;
    }

    /**
     * The list must not be empty. Its first element is returned when no member has a known
     * position; indoor members count at their home cell.
     */
    private static TownSim.Fig nearest(TownState s, List<TownSim.Fig> l, double x, double z, long now) {
        double[] p = new double[3];
        TownSim.Fig best = l.get(0);
        double bd = Double.MAX_VALUE;
        for (TownSim.Fig f : l) {
            if (!posOf(s, f, now, p)) continue;
            double d = (p[0] - x) * (p[0] - x) + (p[1] - z) * (p[1] - z);
            if (d < bd) {
                bd = d;
                best = f;
            }
        }
        return best;
    }

    /**
     * Depth of the text in why: 1 for the place, 2 for actors, 3 for placement on the grid; -1
     * means nothing recorded yet.
     */
    private static int whyDepth = -1;

    // keeps the refusal reason from the deepest stage reached
    private static void fail(int depth, String text) {
        // Equal depths overwrite, so among failures at one depth the last is reported; stage()
        // resets whyDepth to -1 so its first failure always lands.
        if (depth < whyDepth) return;
        whyDepth = depth;
        why = text;
    }

    /**
     * Castable soldiers in detachment order, their grades by figure id, the first castable figure
     * in state 4 as steward, and counts over the whole detachment: present and hungry (state 2).
     */
    private static final class Roster {
        final List<TownSim.Fig> sold = new ArrayList<>(16);
        final int[] grade = new int[101];
        TownSim.Fig steward;
        int present;
        int hungry;

        int gradeOf(TownSim.Fig f) {
            // Ids above 100 share the last grade slot because the index is clamped; a null figure
            // has grade 0.
            return f == null ? 0 : grade[Math.min(grade.length - 1, f.id & 0xff)];
        }

        List<TownSim.Fig> with(byte metier) {
            List<TownSim.Fig> out = new ArrayList<>(4);
            for (TownSim.Fig f : sold) if (f.metier == metier) out.add(f);
            return out;
        }

        /**
         * Picks the highest-ranked soldier other than `not`, ordering grade 3 over 2 over any
         * other grade over 0. Ties go to the earlier soldier because only a strict > replaces.
         * Example: grades [1, 0, 2] pick the third; grades [0, 0] pick the first; a roster holding
         * only `not` gives null.
         */
        TownSim.Fig officer(TownSim.Fig not) {
            TownSim.Fig best = null;
            int bo = -1;
            for (TownSim.Fig f : sold) {
                if (f == not) continue;
                int g = gradeOf(f);
                int o = g == 3 ? 3 : g == 2 ? 2 : g == 0 ? 0 : 1;
                if (o > bo) {
                    bo = o;
                    best = f;
                }
            }
            return best;
        }
    }

    /**
     * keep names the one figure allowed through castable() while under its own leaving hold
     * (holder 2), so a departure can cast its leaver.
     */
    private static Roster roster(TownState s, long now, int keep) {
        Roster r = new Roster();
        int id = s.b.id;
        for (TownGarrison.SoldierSnapshot snap : TownGarrison.detachement(id, 32)) {
            r.present++;
            if (TownGarrison.soldierState(id, snap.figId()) == 2) r.hungry++;
            TownSim.Fig f = TownSim.byId(s, snap.figId());
            if (f != null && castable(s, f, now, snap.figId() == keep)) {
                r.sold.add(f);
                r.grade[Math.min(r.grade.length - 1, snap.figId())] = snap.grade();
            }
        }
        // The steward is the first town figure in state 4 that can be cast, whether or not it is
        // in the detachment snapshot.
        for (TownSim.Fig f : s.figs)
            if (TownGarrison.soldierState(id, f.id & 0xff) == 4 && castable(s, f, now, false)) {
                r.steward = f;
                break;
            }
        return r;
    }

    /**
     * A held figure is castable only for its own leaving hold (holder 2) when ownHold is set. An
     * indoor figure also needs the live sim (not the shadow), no hostiles, permission to go out,
     * and a home cell, since posOf places it there.
     */
    private static boolean castable(TownState s, TownSim.Fig f, long now, boolean ownHold) {
        if (f.detached || f.fading || f.goingHome || f.waiting) return false;
        if (TownSim.held(f, now) && (!ownHold || f.holder != 2)) return false;
        if (f.outside()) return true;
        return !s.simShadow && !s.hostileNear && TownSim.allowedOut(s, f, now) && f.homeCell >= 0;
    }

    // figures still indoors are placed at their home cell
    private static boolean posOf(TownState s, TownSim.Fig f, long now, double[] out) {
        if (f.outside()) return TownSim.posAt(s.grid, f, now, out);
        // Without a home cell an indoor figure has no position, which d2 turns into
        // Double.MAX_VALUE so such figures sort last and are trimmed.
        if (f.homeCell < 0) return false;
        out[0] = s.grid.cellX(f.homeCell) + 0.5;
        out[1] = s.grid.cellZ(f.homeCell) + 0.5;
        return true;
    }

    // free villagers within r, nearest first, capped by the room left in the form
    private static List<TownSim.Fig> publicNear(TownState s, Form fm, double x, double z, double r, long now) {
        // free counts every eligible villager, including those out of range or without a position.
        // The cap is min(6, 20 - places already in the form, 40% of free). Example: 10 free
        // villagers and a form of 15 places give min(6, 5, 4) = 4. Candidates are insertion-sorted
        // by squared distance, and an equal distance goes after earlier ones.
        int free = 0;
        List<TownSim.Fig> cand = new ArrayList<>();
        List<Double> dist = new ArrayList<>();
        double[] p = new double[3];
        for (TownSim.Fig f : s.figs) {
            // Garrison members (any soldier state >= 0) and figures already in the form are
            // excluded.
            if (TownGarrison.soldierState(s.b.id, f.id & 0xff) >= 0 || fm.has(f) || f.detached || f.fading
                    || f.goingHome || f.waiting || !f.outside() || TownSim.held(f, now)) continue;
            free++;
            if (!TownSim.posAt(s.grid, f, now, p)) continue;
            double d = (p[0] - x) * (p[0] - x) + (p[1] - z) * (p[1] - z);
            if (d > r * r) continue;
            int i = 0;
            while (i < dist.size() && dist.get(i) <= d) i++;
            cand.add(i, f);
            dist.add(i, d);
        }
        int max = Math.min(6, Math.min(20 - fm.places.size(), free * 40 / 100));
        return max <= 0 ? List.of() : cand.subList(0, Math.min(max, cand.size()));
    }

    /**
     * rx and rz rotate a local offset (left, fwd) by heading th degrees and add it to the origin.
     * At th = 0 the point is (ox + left, oz + fwd); at th = 90 it is (ox - fwd, oz + left).
     */
    private static double rx(double ox, float th, double left, double fwd) {
        double r = Math.toRadians(th);
        return ox + Math.cos(r) * left - Math.sin(r) * fwd;
    }

    private static double rz(double oz, float th, double left, double fwd) {
        double r = Math.toRadians(th);
        return oz + Math.sin(r) * left + Math.cos(r) * fwd;
    }

    /**
     * A candidate layout for one scene. It holds up to 20 places, the cells they use, a reference
     * height in stand16 units (MIN_VALUE means no check), a broken flag set when a mandatory
     * placement fails, and the count of non-onlooker places.
     */
    private static final class Form {
        final TownState s;
        final TownGrid g;
        final TownScenes.Book bk;
        final List<TownScenes.Place> places = new ArrayList<>(20);
        final BitSet used = new BitSet();
        int ref16 = Integer.MIN_VALUE;
        boolean broken;
        int soldiers;

        Form(TownState s, TownScenes.Book bk) {
            this.s = s;
            g = s.grid;
            this.bk = bk;
        }

        boolean has(TownSim.Fig f) {
            for (TownScenes.Place p : places) if (p.f() == f) return true;
            return false;
        }

        /**
         * Returns the cell under the point, or -1 when the cell is missing, not walkable, outside
         * the scene circle, already used (unless share), flagged with bit 2, too high or low
         * against ref16, or taken by an unreleased cast member of any unfinished scene in the
         * book.
         */
        int fit(double x, double z, boolean share) {
            int c = g.cellAt((int) Math.floor(x), (int) Math.floor(z));
            if (c < 0 || !g.walkable(c) || !g.inCircle(c) || (!share && used.get(c))) return -1;
            if ((g.cellFlags[c] & 2) != 0) return -1;
            // no more than one block off the reference height
            if (ref16 != Integer.MIN_VALUE && Math.abs(g.stand16[c] - ref16) > 16) return -1;
            for (TownScenes.Active o : bk.scenes) {
                if (o.phase == 3) continue;
                for (TownScenes.Cast k : o.cast) if (!k.released && k.cell == c) return -1;
            }
            return c;
        }

        /**
         * Refuses null or already placed figures and any figure once 20 places exist. A failed
         * mandatory placement sets broken; callers check that flag afterwards rather than the
         * return value.
         */
        boolean put(TownSim.Fig f, double x, double z, float yawDeg, boolean mandatory, boolean onlooker,
                    String role, int mflags, boolean share) {
            if (f == null || has(f)) return false;
            // Past 20 places the grid is not even consulted.
            int c = places.size() < 20 ? fit(x, z, share) : -1;
            if (c < 0) {
                if (mandatory) broken = true;
                return false;
            }
            used.set(c);
            places.add(new TownScenes.Place(f, x, z, TownGrid.yawByte(yawDeg), mandatory, onlooker, role, 0, 0,
                    (byte) mflags));
            if (!onlooker) soldiers++;
            return true;
        }

        // true when every half-block point of the strip fits
        boolean strip(double ox, double oz, float th, double left, double fwd0, double fwd1, double half) {
            // Samples a grid every half block, with share on so the form's own cells do not block.
            // The 1e-6 lets the far edge count when it falls on the grid. Example: half 1.9
            // samples left offsets -1.9, -1.4 ... 1.6, so the +1.9 edge itself is not tested.
            for (double f = fwd0; f <= fwd1 + 1e-6; f += 0.5)
                for (double l = -half; l <= half + 1e-6; l += 0.5)
                    if (fit(rx(ox, th, left + l, f), rz(oz, th, left + l, f), true) < 0) return false;
            return true;
        }
    }

    /**
     * Reference height of the nearest walkable cell within 2 blocks; MIN_VALUE turns the height
     * check off.
     */
    private static int refAt(TownGrid g, double x, double z) {
        int c = near(g, x, z, 2);
        return c >= 0 ? g.stand16[c] : Integer.MIN_VALUE;
    }

    // nearest walkable cell, searched in square rings up to radius
    private static int near(TownGrid g, double x, double z, int radius) {
        // With radius 0 only the cell under the point is tested. Each ring scans row by row, so
        // within a ring the first hit in scan order wins rather than the truly nearest cell.
        int wx = (int) Math.floor(x), wz = (int) Math.floor(z);
        int c0 = g.cellAt(wx, wz);
        if (c0 >= 0 && g.walkable(c0)) return c0;
        for (int rad = 1; rad <= radius; rad++)
            for (int j = -rad; j <= rad; j++)
                for (int i = -rad; i <= rad; i++) {
                    if (Math.max(Math.abs(i), Math.abs(j)) != rad) continue;
                    int c = g.cellAt(wx + i, wz + j);
                    if (c >= 0 && g.walkable(c)) return c;
                }
        return -1;
    }

    /**
     * Eight headings from the preferred one outward: first, ±45, ±90, ±135, then +180. Example:
     * first = 10 gives 10, 55, -35, 100, -80, 145, -125, 190.
     */
    private static float[] headings(float first) {
        float[] out = new float[8];
        int k = 0;
        out[k++] = first;
        for (int d = 45; d <= 135; d += 45) {
            out[k++] = first + d;
            out[k++] = first - d;
        }
        out[k] = first + 180;
        return out;
    }

    /**
     * Yaw from the viewer toward the point, preferring the requesting player over any viewer; with
     * no viewer it is a random multiple of 45.
     */
    private static float viewerHeading(TownState s, ServerLevel level, ServerPlayer p, double x, double z) {
        ServerPlayer v = p != null ? p : TownSceneViewers.anyViewerPlayer(s, level);
        if (v == null) return RND.nextInt(8) * 45f;
        return TownGrid.yawTowards(v.getX(), v.getZ(), x, z);
    }

    /**
     * Any unfinished scene in the book, garrison or not, with its anchor within 8 blocks blocks
     * this anchor.
     */
    private static boolean anchorFree(TownScenes.Book bk, double x, double z) {
        for (TownScenes.Active o : bk.scenes) {
            if (o.phase == 3) continue;
            double dx = o.ax - x, dz = o.az - z;
            if (dx * dx + dz * dz < SPACING * SPACING) return false;
        }
        return true;
    }

    /**
     * Returns an index into the grid's POI arrays (not a cell): the nearest POI of that kind by
     * squared distance to its cell centre, or -1 when none exists.
     */
    private static int poi(TownGrid g, byte kind, double x, double z) {
        int best = -1;
        double bd = Double.MAX_VALUE;
        for (int p = 0; p < g.poiCount; p++) {
            if (g.poiKind[p] != kind) continue;
            int c = g.poiCell[p];
            double dx = g.cellX(c) + 0.5 - x, dz = g.cellZ(c) + 0.5 - z;
            double d = dx * dx + dz * dz;
            if (d < bd) {
                bd = d;
                best = p;
            }
        }
        return best;
    }

    /**
     * Resets the refusal pair, builds the roster and dispatches by kind. Returns the scene id or
     * -1. In the shadow sim with the banner outside the grid, only kinds 49, 51, 53 and 54 may
     * try, since those anchor away from the banner.
     */
    private static int stage(TownState s, TownScenes.Book bk, ServerLevel level, int kind, int subject,
                             ServerPlayer staff, long now) {
        why = null;
        whyDepth = -1;
        if (s.simShadow && s.grid.cellAt(s.b.x, s.b.z) < 0
                && kind != 53 && kind != 54
                && kind != 49 && kind != 51) {
            fail(1, "lieu : la banniere est hors de la zone de scene (mode client)");
            return -1;
        }
        // For a departure, the subject is let through its own leaving hold.
        Roster r = roster(s, now, kind == 53 ? subject : -1);
        int id;
        try {
            id = switch (kind) {
                case 48 -> appel(s, bk, level, r, staff, now);
                case 49 -> distribution(s, bk, level, r, staff, now);
                case 50 -> passe(s, bk, level, r, staff, now);
                case 51 -> salve(s, bk, level, r, staff, now);
                case 52 -> promotion(s, bk, level, r, subject, staff, now);
                case 53 -> depart(s, bk, r, subject, staff, now);
                case 54 -> retour(s, bk, r, subject, staff, now);
                case 55 -> defile(s, bk, level, r, staff, now);
                default -> -1;
            };
        } catch (RuntimeException e) {
            Ranks.LOGGER.warn("[bourg] garrison scene {} failed to stage",
                    TownSceneCatalog.key(kind), e);
            fail(3, "place : erreur de mise en scene (voir le journal)");
            id = -1;
        }
        if (id >= 0) {
            // Recording the day stops ambient() from queuing another parade the same day.
            if (kind == 55) clock(s.b.id).paradeDay = now / 24000L;
            // the scene now owns the leaver: end the shadow sim's hold on it
            if (s.simShadow && kind == 53 && subject >= 0) {
                SimBourg c = TownSimServer.get(s.b.id);
                if (c != null && subject < c.figs.length && c.figs[subject] != null)
                    c.figs[subject].heldUntil = now;
            }
            Ranks.LOGGER.debug("[bourg] {} garrison scene {} #{} staged",
                    s.b.id, TownSceneCatalog.key(kind), id);
        }
        return id;
    }

    /**
     * Requests the scripted scene. A leaver's own hold is lifted for the
     * request and put back when the request is refused.
     */
    private static int request(TownState s, TownScenes.Book bk, int kind, Form fm,
                               double ox, double oz, float yawDeg,
                               TownScenes.Scripter sc, IntConsumer onEnd,
                               ServerPlayer staff, long now) {
        TownSim.Fig leaver = null;
        // Only the first place is checked; the departure layout puts the leaver there. Its
        // holder-2 hold is cleared so requestScripted can take the figure. The scene starts 20
        // ticks from now and gathers for GATHER or STAFF_GATHER ticks. On refusal, the hold is put
        // back with a fresh HOLD_LEAVE expiry and a depth-3 reason is recorded.
        if (kind == 53 && !fm.places.isEmpty()) {
            TownSim.Fig f = fm.places.get(0).f();
            if (f.holder == 2) {
                leaver = f;
                f.holder = 0;
                f.heldUntil = 0;
            }
        }
        int id = TownScenes.requestScripted(s, kind, fm.places, ox, oz,
                TownGrid.yawByte(yawDeg), now + 20, staff != null ? STAFF_GATHER : GATHER, sc, onEnd, now);
        if (id < 0) {
            if (leaver != null) TownSim.hold(leaver, (byte) 2, now + HOLD_LEAVE);
            fail(3, "place : un figurant indispensable n'a pas de place libre (ou est deja pris)");
        }
        return id;
    }

    private static TownScenes.Active find(TownScenes.Book bk, int id) {
        // Searches newest first and returns null when the id is no longer in the book.
        for (int i = bk.scenes.size() - 1; i >= 0; i--) if (bk.scenes.get(i).id == id) return bk.scenes.get(i);
        return null;
    }

    /** Scripted walks of one scene, started one after the other by rendezvous. */
    static final class Walks {
        /**
         * Parallel arrays, one slot per walk: figure, target cell, start offset from the scene's
         * t0, speed and packed yaw. n counts walks added and next is the index rendezvous() starts
         * next.
         */
        final TownSim.Fig[] who;
        final int[] cell;
        final int[] at;
        final int[] speed;
        final byte[] yaw;
        int n, next;

        Walks(int max) {
            who = new TownSim.Fig[max];
            cell = new int[max];
            at = new int[max];
            speed = new int[max];
            yaw = new byte[max];
        }

        void add(TownSim.Fig f, int c, int t, int spd, byte y) {
            // Walks beyond capacity or with a negative cell are dropped silently, so n can be
            // smaller than the number of add calls.
            if (n >= who.length || c < 0) return;
            who[n] = f;
            cell[n] = c;
            at[n] = t;
            speed[n] = spd;
            yaw[n] = y;
            n++;
        }
    }

    // ---- Roll call --------------------------------------------------------------

    private static int appel(TownState s, TownScenes.Book bk, ServerLevel level,
                             Roster r, ServerPlayer staff, long now) {
        // Needs 3 castable soldiers and a free banner. The officer stands 1.6 ahead of the banner.
        // Up to 14 others form a front rank of up to 8 at 3.4 and a rear rank at 4.7, spaced 1.1
        // and facing back (th + 180). The officer and the first two rank soldiers are mandatory.
        // Of the eight headings, the form with the most soldiers (at least 3) wins. Example: a
        // front rank of 5 stands at left -2.2, -1.1, 0, 1.1, 2.2.
        if (r.sold.size() < 3) {
            fail(2, "acteurs : il faut au moins 3 soldats disponibles (dehors, pas deja en scene)");
            return -1;
        }
        TownGrid g = s.grid;
        double bx = s.b.x + 0.5, bz = s.b.z + 0.5;
        if (!anchorFree(bk, bx, bz)) {
            fail(1, "lieu : une autre scene occupe deja la place de la banniere");
            return -1;
        }
        TownSim.Fig off = r.officer(null);
        List<TownSim.Fig> rank = new ArrayList<>(r.sold);
        rank.remove(off);
        if (rank.size() > 14) rank = rank.subList(0, 14);
        // The last rank soldier drums, but only when at least three stand in the rank.
        TownSim.Fig drum = rank.size() >= 3 ? rank.get(rank.size() - 1) : null;
        int ref = refAt(g, bx, bz);
        Form best = null;
        float bestTh = 0;
        double[] bestEnds = null;
        double[] ends = new double[6];
        for (float th : headings(viewerHeading(s, level, staff, bx, bz))) {
            Form fm = new Form(s, bk);
            fm.ref16 = ref;
            int n1 = Math.min(8, rank.size());
            int n2 = rank.size() - n1;
            double D1 = 3.4;
            fm.put(off, rx(bx, th, 0, 1.6), rz(bz, th, 0, 1.6), th, true, false, null, 4, false);
            for (int i = 0; i < rank.size(); i++) {
                boolean front = i < n1;
                int k = front ? i : i - n1, cnt = front ? n1 : n2;
                double left = (k - (cnt - 1) / 2.0) * 1.1;
                double fwd = front ? D1 : D1 + 1.3;
                fm.put(rank.get(i), rx(bx, th, left, fwd), rz(bz, th, left, fwd), th + 180, i < 2, false, null,
                        0, false);
            }
            if (fm.broken || fm.soldiers < 3) continue;
            double half = (n1 - 1) / 2.0 * 1.1;
            // The walk ends sit one block closer than the front rank, at its two outer files;
            // ends[4] keeps the half width for the onlookers.
            ends[0] = rx(bx, th, -half, D1 - 1);
            ends[1] = rz(bz, th, -half, D1 - 1);
            ends[2] = rx(bx, th, half, D1 - 1);
            ends[3] = rz(bz, th, half, D1 - 1);
            ends[4] = half;
            if (best == null || fm.soldiers > best.soldiers) {
                best = fm;
                bestTh = th;
                // ends is reused for every heading, so the winner keeps a copy.
                bestEnds = ends.clone();
            }
            // Stops early once the officer and the whole rank found places.
            if (fm.soldiers == rank.size() + 1) break;
        }
        if (best == null) {
            fail(3, "place : pas assez de sol plat et libre devant la banniere pour le rang");
            return -1;
        }
        float th = bestTh;
        for (TownSim.Fig f : publicNear(s, best, rx(bx, th, 0, 2), rz(bz, th, 0, 2), 16, now)) {
            for (int k = 0; k < 6; k++) {
                // Each onlooker tries up to 6 slots, alternating sides and stepping outward by 1.1
                // from 2 blocks past the rank end, facing the centre at 2.4. Example: half 2.2
                // gives left ±4.2, ±5.3, ±6.4.
                double left = (k % 2 == 0 ? 1 : -1) * (bestEnds[4] + 2 + (k / 2) * 1.1);
                double fwd = 2.6;
                double x = rx(bx, th, left, fwd), z = rz(bz, th, left, fwd);
                if (best.put(f, x, z, TownGrid.yawTowards(x, z, rx(bx, th, 0, 2.4), rz(bz, th, 0, 2.4)),
                        false, true, null, 0, false))
                    break;
            }
        }

        final TownSim.Fig O = off, DR = drum;
        final List<TownSim.Fig> R = new ArrayList<>();
        for (TownScenes.Place p : best.places)
            if (!p.onlooker() && p.f() != off) R.add(p.f());
        final double[] E = bestEnds;
        final double centreX = bx, centreZ = bz;
        final float heading = th;
        // Hungry when more than half the present detachment is hungry. Example: 3 hungry of 5
        // gives 6 > 5. max(1, ...) keeps an empty count from turning 0 > 0 into the test.
        boolean hungry = r.hungry * 2 > Math.max(1, r.present);
        boolean owner = TownSceneViewers.ownerHere(s, level) != null;
        // When the roll call ends, a meal is queued with the clock read at that moment.
        return request(s, bk, 48, best, bx, bz, th,
                sc -> sAppel(sc, O, DR, R, E, centreX, centreZ, heading, hungry, owner),
                sid -> enqueue(s.b, 49, -1, TownService.now()),
                staff, now);
    }

    /**
     * Schedules the roll call in ticks from the scene start and returns its length. It returns 0
     * when no rank soldier was cast. variant 1 marks a hungry troop. The drum plays first, the
     * rank stands to attention at 56, the officer inspects, a hungry or content reply follows,
     * then an optional salute to the owner and the dismissal.
     */
    private static int sAppel(TownScenes.Script sc, TownSim.Fig off, TownSim.Fig drum, List<TownSim.Fig> rank,
                              double[] ends, double bx, double bz, float th, boolean hungry, boolean owner) {
        sc.variant(hungry ? 1 : 0);
        TownGrid g = sc.s.grid;
        TownScenes.Cast O = sc.of(off);
        TownScenes.Cast D = sc.of(drum);
        List<TownScenes.Cast> R = new ArrayList<>();
        for (TownSim.Fig f : rank) {
            TownScenes.Cast c = sc.of(f);
            if (c != null) R.add(c);
        }
        if (R.isEmpty()) return 0;
        if (D != null) {
            sc.cue(0, D, (byte) 4, 46, 0);
            sc.act(D, 0, (byte) 87, 56, 0, 0);
            for (int t = 0; t <= 40; t += 20) sc.cue(t, D, (byte) 1, 128, 0);
            sc.cue(0, D, (byte) 2, 132, 0);
            sc.cue(40, D, (byte) 2, 132, 0);
        }
        // The drummer keeps its drum act and does not take the plain attention act.
        for (TownScenes.Cast c : R) if (c != D) sc.act(c, 0, (byte) 99, 60, 0, 0);
        sc.act(O, 0, (byte) 100, 60, 0, 0);
        sc.bubble(O, 6, sc.rnd().nextBoolean() ? 8 : 13, 40);
        sc.bubble(O, 50, 0, 35);
        sc.cue(56, O, (byte) 1, 129, 0);
        for (TownScenes.Cast c : R) {
            sc.clip(c, 56, "garde_a_vous", "initiator", L_GAV, (byte) 99, 0, 0);
            sc.act(c, 128, (byte) 99, 900, 0, 0);
        }
        int T = 90;
        // Each leg takes ceil(distance * 100 / speed) + 6 ticks, with 8 ticks between legs.
        // Example: dA = 3 at speed 7 gives a1 = 90 + 43 + 6 = 139, t2 = 147; dAB = 4.4 at speed 4
        // gives a2 = 147 + 110 + 6 = 263, t3 = 271.
        if (O != null) {
            double ox = O.x, oz = O.z;
            int cA = g.cellAt((int) Math.floor(ends[0]), (int) Math.floor(ends[1]));
            int cB = g.cellAt((int) Math.floor(ends[2]), (int) Math.floor(ends[3]));
            int cO = O.cell;
            Walks w = new Walks(3);
            double dA = Math.hypot(ends[0] - ox, ends[1] - oz);
            double dAB = Math.hypot(ends[2] - ends[0], ends[3] - ends[1]);
            int t1 = T;
            int a1 = t1 + (int) Math.ceil(dA * 100 / 7) + 6;
            int t2 = a1 + 8;
            int a2 = t2 + (int) Math.ceil(dAB * 100 / 4) + 6;
            int t3 = a2 + 8;
            int a3 = t3 + (int) Math.ceil(Math.hypot(ends[2] - ox, ends[3] - oz) * 100 / 7) + 6;
            // The walk is used only when both ends fall on distinct walkable cells; otherwise the
            // soldiers answer in turn at 12-tick intervals.
            boolean walkOk = cA >= 0 && cB >= 0 && g.walkable(cA) && g.walkable(cB) && cA != cB;
            if (walkOk) {
                // the officer walks the front rank end to end, then back to his spot
                byte along = TownGrid.yawByte(TownGrid.yawTowards(ends[0], ends[1], ends[2], ends[3]));
                w.add(off, cA, t1, 7, along);
                w.add(off, cB, t2, 4, along);
                w.add(off, cO, t3, 7, TownGrid.yawByte(th));
                sc.a.garrison = w;
                // The first rendezvous fires four ticks before the first leg, and rendezvous()
                // then schedules the other legs.
                sc.a.rdvAt = sc.a.t0 + t1 - 4L;
                sc.act(O, t1, (byte) 100, a3 - t1 + 10, 0, 0);
                // each soldier answers as the officer passes him
                int k = 0;
                for (TownScenes.Cast c : R) {
                    // Projects each soldier onto the A-to-B line, clamps to [0, dAB] and converts
                    // with speed 4 into the tick the officer passes. Example: a soldier at the
                    // middle of a 4.4 line answers at t2 + 55 + 4.
                    double along2 = (c.x - ends[0]) * (ends[2] - ends[0]) + (c.z - ends[1]) * (ends[3] - ends[1]);
                    double dist = dAB > 0.01 ? along2 / dAB : 0;
                    int at = t2 + (int) Math.round(Math.max(0, Math.min(dAB, dist)) * 100 / 4) + 4;
                    sc.bubble(c, at, 1 + (k++) % 3, 25);
                }
                TownScenes.Cast fix = R.get(sc.rnd().nextInt(R.size()));
                sc.bubble(O, t2 + (a2 - t2) / 2, 10, 35);
                sc.clip(fix, t2 + (a2 - t2) / 2 + 30, "gratter_tete", "initiator", 36, (byte) 99, 0, 0);
                T = a3 + 10;
            } else {
                int k = 0;
                // The arguments are evaluated left to right, so the time uses k before the
                // increment and the bubble codes cycle 1, 2, 3.
                for (TownScenes.Cast c : R) sc.bubble(c, T + 12 * k, 1 + (k++) % 3, 25);
                T += 12 * R.size() + 20;
            }
            sc.act(O, T, (byte) 100, 400, 0, 0);
        }
        sc.bubble(O, T, 9, 35);
        sc.bubble(O, T + 40, hungry ? 5 : 4, 50);
        if (hungry) {
            TownScenes.Cast h = R.get(sc.rnd().nextInt(R.size()));
            sc.bubble(h, T + 95, 11, 40);
            sc.clip(h, T + 95, "hausser_epaules", "initiator", 28, (byte) 99, 0, 0);
        } else for (TownScenes.Cast c : R)
            sc.clip(c, T + 92 + sc.rnd().nextInt(6), "pouce_leve", "initiator", L_THUMB, (byte) 99, 0, 0);
        // C starts the closing part; with the owner present, a salute is added and everything
        // after it moves 60 ticks later.
        int C = T + 140;
        if (owner) {
            sc.bubble(O, C, 12, 45);
            sc.clip(O, C + 10, "saluer", "initiator", L_SALUTE, (byte) 74, 0, 0);
            for (TownScenes.Cast c : R)
                sc.clip(c, C + 12, "saluer", "initiator", L_SALUTE, (byte) 74, 0, 0);
            C += 60;
        }
        sc.bubble(O, C, 6, 45);
        sc.cue(C + 4, O, (byte) 1, 133, 0);
        for (TownScenes.Cast c : R)
            sc.clip(c, C + 6 + sc.rnd().nextInt(5), "muscles", "initiator", L_MUSCLES, (byte) 99, 0, 0);
        for (TownScenes.Cast c : sc.cast()) if (c.onlooker)
            sc.clip(c, C + 8 + sc.rnd().nextInt(8), "applaudir", "initiator", L_CLAP, (byte) 44, 0, 0);
        // Z is the dismissal; the scene lasts 40 ticks past it.
        int Z = C + 60;
        sc.bubble(O, Z, 7, 30);
        for (TownScenes.Cast c : R) {
            sc.clip(c, Z + 10, "garde_a_vous_sortie", "initiator", L_GAV_OUT, (byte) 1, 0, 0);
            sc.act(c, Z + 10 + 10, (byte) 1, 20, 0, 0);
        }
        return Z + 40;
    }

    // ---- Meal -------------------------------------------------------------------

    private static int distribution(TownState s, TownScenes.Book bk, ServerLevel level,
                                    Roster r, ServerPlayer staff, long now) {
        // Anchors the meal at the designated granary; the last granary record wins. Service stands
        // at the nearest POI of kind 42 to it, or at the nearest walkable cell within 2. The
        // server is the steward, or the officer when there is none. Up to 12 other soldiers queue
        // in reverse roster order. Five headings around the granary-to-service direction are
        // tried, scored by 2 * soldiers placed + eating spots found.
        TownGrid g = s.grid;
        int[] gp = new int[8];
        int n = TownGarrison.censusPlaces(s.b, gp);
        double gx = Double.NaN, gz = Double.NaN;
        for (int k = 0; k < n; k++)
            if (gp[k * 4] == 42) {
                gx = gp[k * 4 + 1] + 0.5;
                gz = gp[k * 4 + 3] + 0.5;
            }
        if (Double.isNaN(gx)) {
            fail(1, "lieu : il faut un grenier designe (ecran Garnison : Grenier)");
            return -1;
        }
        int p = poi(g, (byte) 42, gx, gz);
        int work = p >= 0 ? g.poiCell[p] : near(g, gx, gz, 2);
        if (work < 0) {
            fail(1, "lieu : le grenier n'est pas accessible a pied (ou hors de la zone de scene)");
            return -1;
        }
        double wx = g.cellX(work) + 0.5, wz = g.cellZ(work) + 0.5;
        if (!anchorFree(bk, wx, wz)) {
            fail(1, "lieu : une autre scene occupe deja le devant du grenier");
            return -1;
        }
        TownSim.Fig server = r.steward != null ? r.steward : r.officer(null);
        List<TownSim.Fig> eaters = new ArrayList<>(r.sold);
        eaters.remove(server);
        Collections.reverse(eaters);
        if (eaters.size() > 12) eaters = eaters.subList(0, 12);
        if (server == null || eaters.isEmpty()) {
            fail(2, "acteurs : il faut l'intendant (ou un officier) et au moins 1 soldat disponibles");
            return -1;
        }
        // When service and granary coincide, the queue turns its back to the viewer instead.
        float th0 = Math.abs(wx - gx) + Math.abs(wz - gz) > 0.1
                ? TownGrid.yawTowards(gx, gz, wx, wz) : viewerHeading(s, level, staff, wx, wz) + 180;
        int ref = g.stand16[work];
        Form best = null;
        float bestTh = th0;
        int[] bestEat = null;
        for (float th : new float[]{th0, th0 + 45, th0 - 45, th0 + 90, th0 - 90}) {
            Form fm = new Form(s, bk);
            fm.ref16 = ref;
            fm.put(server, wx, wz, th, true, false, null, 0, false);
            for (int i = 0; i < eaters.size(); i++) {
                // Two files at ±0.55, one pair every 1.05 from 1.4 ahead, facing back; only the
                // first eater is mandatory.
                double left = (i % 2 == 0 ? -0.55 : 0.55);
                double fwd = 1.4 + (i / 2) * 1.05;
                fm.put(eaters.get(i), rx(wx, th, left, fwd), rz(wz, th, left, fwd), th + 180, i == 0, false,
                        null, 4, false);
            }
            // Needs the server and at least one eater.
            if (fm.broken || fm.soldiers < 2) continue;
            // one eating spot per soldier on an arc around the granary
            int[] eat = new int[eaters.size()];
            // fit() is called with share on here, so this copy of the used cells is what keeps
            // eating spots off the queue cells and off each other.
            BitSet taken = (BitSet) fm.used.clone();
            int got = 0;
            for (int i = 0; i < eaters.size(); i++) {
                eat[i] = -1;
                for (int t = 0; t < 10 && eat[i] < 0; t++) {
                    // The signed angle alternates sides, widens by 12 per pair and by 7 per try,
                    // and is wrapped by % 160 keeping its sign. The radius cycles 4.6, 5.4, 6.2.
                    // Example: i = 1, t = 0 gives -50 degrees at 4.6.
                    double ang = (i % 2 == 0 ? 1 : -1) * (50 + (i / 2) * 12 + t * 7) % 160;
                    double rad = 4.6 + (t % 3) * 0.8;
                    double x = rx(wx, th, Math.sin(Math.toRadians(ang)) * rad, Math.cos(Math.toRadians(ang)) * rad);
                    double z = rz(wz, th, Math.sin(Math.toRadians(ang)) * rad, Math.cos(Math.toRadians(ang)) * rad);
                    int c = fm.fit(x, z, true);
                    if (c >= 0 && !taken.get(c)) {
                        eat[i] = c;
                        taken.set(c);
                        got++;
                    }
                }
            }
            int score = fm.soldiers * 2 + got;
            // The best score is recomputed from the stored form, so ties keep the earlier heading.
            if (best == null || score > best.soldiers * 2 + count(bestEat)) {
                best = fm;
                bestTh = th;
                bestEat = eat;
            }
        }
        if (best == null) {
            fail(3, "place : pas de place pour la file devant le grenier");
            return -1;
        }

        final TownSim.Fig serverFig = server;
        final List<TownSim.Fig> queueFigs = new ArrayList<>();
        final List<Integer> eatCells = new ArrayList<>();
        // Only eaters that got a place are scripted, with their eating cells kept at the same
        // index (-1 when none was found).
        for (int i = 0; i < eaters.size(); i++)
            if (best.has(eaters.get(i))) {
                queueFigs.add(eaters.get(i));
                eatCells.add(bestEat[i]);
            }
        // Slot 2 selects the night variant.
        boolean night = s.slot == 2;
        final float heading = bestTh;
        return request(s, bk, 49, best, gx, gz, heading,
                sc -> sDistribution(sc, serverFig, queueFigs, eatCells, night),
                sid -> {},
                staff, now);
    }

    private static int count(int[] a) {
        int n = 0;
        // Counts assigned spots (values >= 0); a null array counts 0.
        if (a != null) for (int v : a) if (v >= 0) n++;
        return n;
    }

    /**
     * The server serves one cast eater every 30 ticks from tick 40. Each walks to its eating cell
     * 14 ticks after its turn. It starts eating after ceil(d * 100 / max(1, baseSpeed)) + 8 more
     * ticks, or at once without a cell. Example: d = 5 and baseSpeed 10 start eating 58 ticks
     * after the walk. The length runs past the last start: 120 at night, 200 by day.
     */
    private static int sDistribution(TownScenes.Script sc, TownSim.Fig server, List<TownSim.Fig> queue,
                                     List<Integer> eat, boolean night) {
        sc.variant(night ? 1 : 0);
        TownGrid g = sc.s.grid;
        TownScenes.Cast S = sc.of(server);
        if (S == null) return 0;
        sc.cue(0, S, (byte) 4, 42, 0);
        sc.act(S, 0, (byte) 98, 2000, 0, 0);
        if (!night) sc.cue(2, S, (byte) 1, 130, 0);
        sc.bubble(S, 4, night ? 11 : 0, 40);
        Walks w = new Walks(queue.size());
        int T = 40;
        int last = 40;
        int k = 0;
        for (int i = 0; i < queue.size(); i++) {
            TownScenes.Cast c = sc.of(queue.get(i));
            if (c == null) continue;
            sc.cue(0, c, (byte) 4, 40, 0);
            sc.act(c, 0, (byte) 97, 2000, 0, 0);
            int at = T + k * 30;
            if (k % 2 == 0) sc.cue(at, S, (byte) 2, 130, 0);
            // At night the server comments on every turn after the first, by day on turns 1, 4, 7
            // and so on.
            if (k > 0 && (k % 3 == 1 || night)) sc.bubble(S, at, night ? 8 : 1, 25);
            if (k % 3 == 2) sc.bubble(c, at + 8, 2, 25);
            int cell = eat.get(i);
            int walkAt = at + 14;
            int eatAt = walkAt;
            if (cell >= 0) {
                double d = Math.hypot(g.cellX(cell) + 0.5 - c.x, g.cellZ(cell) + 0.5 - c.z);
                w.add(queue.get(i), cell, walkAt, 0,
                        TownGrid.yawByte(TownGrid.yawTowards(g.cellX(cell) + 0.5, g.cellZ(cell) + 0.5, S.x, S.z)));
                eatAt = walkAt + (int) Math.ceil(d * 100 / Math.max(1, c.f.baseSpeed)) + 8;
            }
            sc.act(c, eatAt, (byte) 96, 2000, 0, 0);
            last = Math.max(last, eatAt);
            k++;
        }
        // Returns 0 when no queued soldier was cast.
        if (k == 0) return 0;
        if (w.n > 0) {
            sc.a.garrison = w;
            // The first walk starts through rendezvous four ticks early; later walks are scheduled
            // from there.
            sc.a.rdvAt = sc.a.t0 + w.at[0] - 4L;
        }
        List<TownScenes.Cast> ate = new ArrayList<>();
        for (TownSim.Fig f : queue) {
            TownScenes.Cast c = sc.of(f);
            if (c != null) ate.add(c);
        }
        int[] chat = night ? new int[]{10} : new int[]{3, 6, 7, 9, 4, 5};
        // Up to four chat lines by day and one at night, said by randomly drawn eaters who may
        // repeat.
        for (int j = 0; j < Math.min(night ? 1 : 4, ate.size()); j++) {
            TownScenes.Cast c = ate.get(sc.rnd().nextInt(ate.size()));
            sc.bubble(c, last + 20 + j * 40, chat[sc.rnd().nextInt(chat.length)], 40);
        }
        sc.act(S, last + 20, (byte) 1, 200, 0, 0);
        return last + (night ? 120 : 200);
    }

    // ---- Pairs ------------------------------------------------------------------

    private static int passe(TownState s, TownScenes.Book bk, ServerLevel level,
                             Roster r, ServerPlayer staff, long now) {
        // Picks two non-hungry soldiers and a judge: the first metier-32 soldier, or else the
        // officer. If removing the judge leaves fewer than two, hungry soldiers are allowed too.
        // If still fewer, the judge is dropped. Up to six more fit soldiers watch.
        TownGrid g = s.grid;
        List<TownSim.Fig> fit = new ArrayList<>();
        for (TownSim.Fig f : r.sold)
            if (TownGarrison.soldierState(s.b.id, f.id & 0xff) != 2) fit.add(f);
        if (fit.size() < 2) {
            fail(2, "acteurs : il faut 2 soldats rassasies disponibles");
            return -1;
        }
        List<TownSim.Fig> masters = r.with((byte) 32);
        TownSim.Fig judge = !masters.isEmpty() ? masters.get(0) : r.officer(null);
        fit.remove(judge);
        if (fit.size() < 2) {
            fit = new ArrayList<>(r.sold);
            fit.remove(judge);
        }
        if (fit.size() < 2) {
            fit = new ArrayList<>(r.sold);
            judge = null;
        }

        double bx = s.b.x + 0.5, bz = s.b.z + 0.5;
        List<double[]> spots = new ArrayList<>();
        // Three spots around the nearest POI of kind 36 come first, in front of it and to either
        // side. Then eight spots 6 blocks from the banner follow, starting opposite the viewer.
        int pm = poi(g, (byte) 36, bx, bz);
        if (pm >= 0) {
            int c = g.poiCell[pm];
            double mx = g.cellX(c) + 0.5, mz = g.cellZ(c) + 0.5;
            // The POI yaw byte scales 256 to 360 degrees and is turned around. Example: 64 gives
            // 90, so the spot faces 270.
            float away = (g.poiYaw[pm] & 0xff) * 360f / 256 + 180;
            spots.add(new double[]{rx(mx, away, 0, 2.2), rz(mz, away, 0, 2.2), away});
            spots.add(new double[]{rx(mx, away, 2.2, 0.8), rz(mz, away, 2.2, 0.8), away + 90});
            spots.add(new double[]{rx(mx, away, -2.2, 0.8), rz(mz, away, -2.2, 0.8), away - 90});
        }
        float vh = viewerHeading(s, level, staff, bx, bz);
        for (float th : headings(vh + 180)) spots.add(new double[]{rx(bx, th, 0, 6), rz(bz, th, 0, 6), th});

        final TownSim.Fig A = fit.get(0);
        final TownSim.Fig B = fit.get(1);
        final List<TownSim.Fig> fans = new ArrayList<>(fit.subList(2, Math.min(fit.size(), 8)));
        for (double[] sp : spots) {
            double cx = sp[0], cz = sp[1];
            float th = (float) sp[2];
            if (!anchorFree(bk, cx, cz)) continue;
            Form fm = new Form(s, bk);
            fm.ref16 = refAt(g, cx, cz);
            // The two duellists face each other 1.7 apart and are both mandatory; the first spot
            // with a free anchor where both fit is requested, and that result is returned without
            // trying other spots.
            fm.put(A, rx(cx, th, -0.85, 0), rz(cz, th, -0.85, 0), th - 90, true, false, "initiator", 0, false);
            fm.put(B, rx(cx, th, 0.85, 0), rz(cz, th, 0.85, 0), th + 90, true, false, "partner", 0, false);
            if (fm.broken) {
                fail(3, "place : pas de sol plat et libre pour la passe d'armes");
                continue;
            }
            if (judge != null)
                fm.put(judge, rx(cx, th, 0, 1.9), rz(cz, th, 0, 1.9), th + 180, false, false, null, 0, false);
            for (int i = 0; i < fans.size(); i++) {
                double left = (i - (fans.size() - 1) / 2.0) * 1.15;
                double fwd = -2.1 - (i % 2) * 0.3;
                double x = rx(cx, th, left, fwd), z = rz(cz, th, left, fwd);
                fm.put(fans.get(i), x, z, TownGrid.yawTowards(x, z, cx, cz), false, false, null, 0, false);
            }
            for (TownSim.Fig f : publicNear(s, fm, cx, cz, 14, now)) {
                for (int k = 0; k < 6; k++) {
                    double left = (k % 2 == 0 ? 1 : -1) * (2.6 + (k / 2) * 0.9);
                    double fwd = 1.0 + (k / 2) * 0.6;
                    double x = rx(cx, th, left, fwd), z = rz(cz, th, left, fwd);
                    if (fm.put(f, x, z, TownGrid.yawTowards(x, z, cx, cz), false, true, null, 0, false)) break;
                }
            }

            final TownSim.Fig FA = A, FB = B, FJ = judge;
            final List<TownSim.Fig> FF = fans;
            return request(s, bk, 50, fm, cx, cz, th,
                    sc -> sPasse(sc, FA, FB, FJ, FF), sid -> {}, staff, now);
        }
        // The place reason is recorded only if no placement failure was reached.
        if (whyDepth < 3) fail(1, "lieu : aucun endroit libre pres du mannequin ni de la banniere");
        return -1;
    }

    /**
     * Best of three rounds with a random winner each; it stops once one side has two wins. Each
     * round takes L_CLAP + 50 = 92 ticks. Example: A wins the first two rounds, so T = 16 + 184 =
     * 200 and the scene lasts 320. The judge speaks when there is one, otherwise the first
     * duellist.
     */
    private static int sPasse(TownScenes.Script sc, TownSim.Fig fa, TownSim.Fig fb,
                              TownSim.Fig judge, List<TownSim.Fig> fans) {
        TownScenes.Cast A = sc.of(fa), B = sc.of(fb);
        TownScenes.Cast J = sc.of(judge);
        if (A == null || B == null) return 0;
        List<TownScenes.Cast> F = new ArrayList<>();
        for (TownSim.Fig f : fans) {
            TownScenes.Cast c = sc.of(f);
            if (c != null) F.add(c);
        }
        // Public onlookers join the cheering fans.
        for (TownScenes.Cast c : sc.cast()) if (c.onlooker) F.add(c);
        TownScenes.Cast voice = J != null ? J : A;

        sc.bubble(voice, 0, 0, 30);
        if (J != null) sc.act(J, 0, (byte) 89, 2000, 0, 0);
        for (TownScenes.Cast c : F) sc.act(c, 0, (byte) 80, 2000, 0, 0);

        // best of three rounds, the winner drawn at random
        int T = 16, wa = 0, wb = 0;
        for (int round = 0; round < 3 && wa < 2 && wb < 2; round++) {
            sc.act(A, T, (byte) 101, 70, 0, round);
            sc.act(B, T, (byte) 101, 70, 0, round + 1);
            sc.cue(T + 20, A, (byte) 1, 129, 0);
            sc.cue(T + 44, B, (byte) 1, 129, 0);
            if (!F.isEmpty() && round != 1)
                sc.bubble(F.get(sc.rnd().nextInt(F.size())), T + 24, 3, 25);
            if (J != null && round == 1) sc.bubble(J, T + 24, 4, 30);
            boolean aWins = sc.rnd().nextBoolean();
            if (aWins) wa++;
            else wb++;
            TownScenes.Cast w = aWins ? A : B, l = aWins ? B : A;
            sc.bubble(w, T + 58, sc.rnd().nextBoolean() ? 1 : 5, 22);
            sc.bubble(l, T + 62, 2, 18);
            sc.bubble(voice, T + 72, aWins ? 6 : 7, 25);
            for (TownScenes.Cast c : F)
                sc.clip(c, T + 72 + sc.rnd().nextInt(6), "applaudir", "initiator",
                        L_CLAP, (byte) 80, 0, 0);
            sc.act(A, T + 70, (byte) 1, 20, 0, 0);
            sc.act(B, T + 70, (byte) 1, 20, 0, 0);
            T += L_CLAP + 50;
        }
        // With wins counted per round, the side with more wins is the winner.
        TownScenes.Cast W = wa >= wb ? A : B, L = W == A ? B : A;
        sc.bubble(voice, T, 9, 25);
        sc.clip(A, T + 8, "saluer", "initiator", L_SALUTE, (byte) 74, 0, 0);
        sc.clip(B, T + 8, "saluer", "initiator", L_SALUTE, (byte) 74, 0, 0);
        sc.clip(W, T + 48, "muscles", "initiator", L_MUSCLES, (byte) 1, 0, 0);
        sc.clip(L, T + 48, sc.rnd().nextBoolean() ? "rire" : "facepalm", "initiator", L_LAUGH, (byte) 1, 0, 0);
        sc.bubble(L, T + 52, 8, 30);
        if (J != null) sc.bubble(J, T + 88, sc.rnd().nextBoolean() ? 11 : 10, 30);
        sc.cue(T + 50, W, (byte) 1, 133, 0);
        for (TownScenes.Cast c : F)
            sc.clip(c, T + 50 + sc.rnd().nextInt(8), "applaudir", "initiator", L_CLAP, (byte) 44, 0, 0);
        return T + 120;
    }

    // ---- Volley -----------------------------------------------------------------

    private static int salve(TownState s, TownScenes.Book bk, ServerLevel level,
                             Roster r, ServerPlayer staff, long now) {
        // Lines up to eight non-hungry archers (metier 18) facing the nearest target POI (kind
        // 21). The anchor is the POI's source cell. An officer who is an archer moves to the head
        // of the line so he is mandatory; otherwise he stands off the end. Up to four other
        // soldiers stand behind.
        TownGrid g = s.grid;
        List<TownSim.Fig> archers = new ArrayList<>();
        for (TownSim.Fig f : r.with((byte) 18))
            if (TownGarrison.soldierState(s.b.id, f.id & 0xff) != 2) archers.add(f);
        if (archers.size() < 2) {
            fail(2, "acteurs : il faut 2 archers rassasies disponibles (ecran Garnison : Archers)");
            return -1;
        }
        if (archers.size() > 8) archers = archers.subList(0, 8);

        double bx = s.b.x + 0.5, bz = s.b.z + 0.5;
        int pt = poi(g, (byte) 21, bx, bz);
        if (pt < 0) {
            fail(1, "lieu : il faut un bloc cible dans le village (accessible a pied)");
            return -1;
        }
        int col = g.poiSrc[pt];
        double tx = g.cellX(col) + 0.5, tz = g.cellZ(col) + 0.5;
        if (!anchorFree(bk, tx, tz)) {
            fail(1, "lieu : une autre scene occupe deja la cible");
            return -1;
        }
        TownSim.Fig cmd = r.officer(null);
        boolean cmdInLine = cmd != null && cmd.metier == 18;
        if (cmdInLine) {
            archers.remove(cmd);
            archers.add(0, cmd);
        }
        List<TownSim.Fig> others = new ArrayList<>();
        for (TownSim.Fig f : r.sold) if (!archers.contains(f) && f != cmd && others.size() < 4)
            others.add(f);

        float vh = viewerHeading(s, level, staff, tx, tz);
        for (double D = 8; ; ) {
            break;
        }
        // Distances 8, 7, 9, 6, 10 are tried, each with eight headings. The first line where the
        // first two archers fit is requested, and its result is returned.
        for (double D : new double[]{8, 7, 9, 6, 10}) {
            for (float th : headings(vh + 90)) {
                double lx = rx(tx, th, 0, D), lz = rz(tz, th, 0, D);
                Form fm = new Form(s, bk);
                fm.ref16 = refAt(g, lx, lz);
                for (int i = 0; i < archers.size(); i++) {
                    // Archers are spaced 1.3 across the line. Example: 4 archers stand at left
                    // -1.95, -0.65, 0.65, 1.95.
                    double left = (i - (archers.size() - 1) / 2.0) * 1.3;
                    double x = rx(tx, th, left, D), z = rz(tz, th, left, D);
                    fm.put(archers.get(i), x, z, TownGrid.yawTowards(x, z, tx, tz), i < 2, false, null, 0, false);
                }
                if (fm.broken || fm.soldiers < 2) continue;
                double half = (archers.size() - 1) / 2.0 * 1.3;
                if (!cmdInLine && cmd != null) {
                    double x = rx(tx, th, half + 1.6, D + 0.6), z = rz(tz, th, half + 1.6, D + 0.6);
                    fm.put(cmd, x, z, TownGrid.yawTowards(x, z, tx, tz), false, false, null, 0, false);
                }
                for (int i = 0; i < others.size(); i++) {
                    double left = (i - (others.size() - 1) / 2.0) * 1.2;
                    double fwd = D + 2.6;
                    double x = rx(tx, th, left, fwd), z = rz(tz, th, left, fwd);
                    fm.put(others.get(i), x, z, TownGrid.yawTowards(x, z, tx, tz), false, false, null, 0, false);
                }
                for (TownSim.Fig f : publicNear(s, fm, lx, lz, 14, now)) {
                    for (int k = 0; k < 6; k++) {
                        double left = (k % 2 == 0 ? 1 : -1) * (half + 2.8 + (k / 2) * 0.9);
                        double fwd = D + 1.8;
                        double x = rx(tx, th, left, fwd), z = rz(tz, th, left, fwd);
                        if (fm.put(f, x, z, TownGrid.yawTowards(x, z, tx, tz), false, true, null, 0, false)) break;
                    }
                }

                final List<TownSim.Fig> AR = archers;
                final TownSim.Fig CMD = cmd;
                final List<TownSim.Fig> OT = others;
                // Flight time grows with distance. Example: D = 8 gives ceil(5.71) + 2 = 8 ticks
                // from shot to hit.
                final int flight = (int) Math.ceil(D / 1.4) + 2;
                int id = request(s, bk, 51, fm, tx, tz, th,
                        sc -> sSalve(sc, AR, CMD, OT, flight), sid -> {}, staff, now);
                if (id >= 0) {
                    TownScenes.Active a = find(bk, id);
                    // The target height comes from the POI row and is stored in stand16 units.
                    if (a != null) a.ay16 = (g.poiY[col] - 1) * 16;
                }
                return id;
            }
        }
        fail(3, "place : pas de pas de tir plat et libre a 6-10 blocs de la cible");
        return -1;
    }

    /**
     * Three volleys 72 ticks apart; each hits unless a 1-in-4 draw comes up. The hit cue follows
     * the shot by the flight time. Two or more hits count as good and choose thumbs up and
     * applause over head scratching and laughter. The scene always lasts 40 + 216 + 90 = 346
     * ticks.
     */
    private static int sSalve(TownScenes.Script sc, List<TownSim.Fig> archers, TownSim.Fig cmd,
                              List<TownSim.Fig> others, int flight) {
        List<TownScenes.Cast> A = new ArrayList<>();
        for (TownSim.Fig f : archers) {
            TownScenes.Cast c = sc.of(f);
            if (c != null) A.add(c);
        }
        if (A.isEmpty()) return 0;
        TownScenes.Cast C = sc.of(cmd);
        TownScenes.Cast voice = C != null ? C : A.get(0);
        List<TownScenes.Cast> W = new ArrayList<>();
        for (TownSim.Fig f : others) {
            TownScenes.Cast c = sc.of(f);
            if (c != null) W.add(c);
        }
        for (TownScenes.Cast c : sc.cast()) if (c.onlooker) W.add(c);

        sc.bubble(voice, 0, 0, 35);
        for (TownScenes.Cast c : A) sc.clip(c, 0, "garde_a_vous", "initiator",
                30, (byte) 99, 0, 0);
        // A commander outside the line keeps his act for the whole scene.
        if (C != null && !A.contains(C)) sc.act(C, 0, (byte) 100, 2000, 0, 0);
        for (TownScenes.Cast c : W) sc.act(c, 0, (byte) 80, 2000, 0, 0);

        // three volleys, each one hits three times out of four
        int T = 40, hits = 0, volleys = 3;
        for (int v = 0; v < volleys; v++) {
            sc.bubble(voice, T, 1, 22);
            for (TownScenes.Cast c : A) sc.act(c, T, (byte) 102, 60, 0, v);
            sc.bubble(voice, T + 30, 2, 18);
            sc.cue(T + 32, null, (byte) 2, 128, 0);
            boolean hit = sc.rnd().nextInt(4) != 0;
            if (hit) {
                hits++;
                sc.cue(T + 32 + flight, null, (byte) 2, 129, 0);
            }
            if (v == 1) sc.bubble(voice, T + 46, hit ? 6 : 9, 30);
            if (v == 0 && !W.isEmpty())
                sc.bubble(W.get(sc.rnd().nextInt(W.size())), T + 44, hit ? 10 : 7, 30);
            if (v < volleys - 1) sc.bubble(voice, T + 58, 5, 20);
            T += 72;
        }
        boolean good = hits >= 2;
        sc.bubble(voice, T, good ? 3 : 4, 40);
        for (TownScenes.Cast c : A) {
            sc.act(c, T, (byte) 1, 10, 0, 0);
            sc.clip(c, T + 6 + sc.rnd().nextInt(6), good ? "pouce_leve" : "gratter_tete", "initiator",
                    good ? L_THUMB : 36, (byte) 1, 0, 0);
        }
        if (good) sc.cue(T + 8, voice, (byte) 1, 133, 0);
        for (TownScenes.Cast c : W) sc.clip(c, T + 8 + sc.rnd().nextInt(8),
                good ? "applaudir" : "rire", "initiator",
                good ? L_CLAP : L_LAUGH, (byte) 44, 0, 0);
        sc.bubble(voice, T + 50, 8, 25);
        for (TownScenes.Cast c : A) sc.act(c, T + 56, (byte) 99, 30, 0, 0);
        return T + 90;
    }

    // ---- Promotion --------------------------------------------------------------

    private static int promotion(TownState s, TownScenes.Book bk, ServerLevel level,
                                 Roster r, int subject, ServerPlayer staff, long now) {
        // The promoted soldier must be castable. The officer is chosen among the others. Up to 14
        // more form ranks at 3.7 and 5.0 behind the soldier, who stands 2.2 in front of the banner
        // and is the only mandatory place. The first heading whose form is not broken is
        // requested.
        TownGrid g = s.grid;
        TownSim.Fig sub = subject >= 0 ? TownSim.byId(s, subject) : null;
        if (sub == null || !r.sold.contains(sub)) {
            fail(2, "acteurs : le soldat promu n'est pas disponible (dedans, loin ou deja en scene)");
            return -1;
        }
        TownSim.Fig off = r.officer(sub);
        double bx = s.b.x + 0.5, bz = s.b.z + 0.5;
        if (!anchorFree(bk, bx, bz)) {
            fail(1, "lieu : une autre scene occupe deja la place de la banniere");
            return -1;
        }
        List<TownSim.Fig> rank = new ArrayList<>(r.sold);
        rank.remove(sub);
        rank.remove(off);
        if (rank.size() > 14) rank = rank.subList(0, 14);
        TownSim.Fig drum = rank.size() >= 3 ? rank.get(rank.size() - 1) : null;
        ServerPlayer owner = TownSceneViewers.ownerHere(s, level);

        int ref = refAt(g, bx, bz);
        for (float th : headings(viewerHeading(s, level, staff, bx, bz))) {
            Form fm = new Form(s, bk);
            fm.ref16 = ref;
            double sx = rx(bx, th, 0, 2.2), sz = rz(bz, th, 0, 2.2);
            // face the owner when he stands within 24 blocks
            float face = th + 180;
            if (owner != null) {
                double dx = owner.getX() - sx, dz = owner.getZ() - sz;
                if (dx * dx + dz * dz <= 24 * 24)
                    face = TownGrid.yawTowards(sx, sz, owner.getX(), owner.getZ());
            }
            fm.put(sub, sx, sz, face, true, false, null, 0, false);
            if (off != null)
                fm.put(off, rx(bx, th, 0, 1), rz(bz, th, 0, 1), th, false, false, null, 0, false);
            int n1 = Math.min(8, rank.size());
            int n2 = rank.size() - n1;
            for (int i = 0; i < rank.size(); i++) {
                boolean front = i < n1;
                int k = front ? i : i - n1, cnt = front ? n1 : n2;
                double left = (k - (cnt - 1) / 2.0) * 1.1;
                double fwd = front ? 3.7 : 5.0;
                fm.put(rank.get(i), rx(bx, th, left, fwd), rz(bz, th, left, fwd), th + 180, false, false, null, 0, false);
            }
            if (fm.broken) continue;
            for (TownSim.Fig f : publicNear(s, fm, sx, sz, 16, now)) {
                for (int k = 0; k < 6; k++) {
                    // Onlookers start past the wider of 2.5 and the half rank. Example: a front
                    // rank of 8 gives max(2.5, 4.4) + 1.5 = 5.9, then 6.9 and 7.9 on each side.
                    double left = (k % 2 == 0 ? 1 : -1) * (Math.max(2.5, n1 * 0.55) + 1.5 + (k / 2) * 1.0);
                    double fwd = 2.4;
                    double x = rx(bx, th, left, fwd), z = rz(bz, th, left, fwd);
                    if (fm.put(f, x, z, TownGrid.yawTowards(x, z, sx, sz), false, true, null, 0, false)) break;
                }
            }
            final TownSim.Fig subFig = sub, offFig = off, drumFig = drum;
            final int grade = r.gradeOf(sub);
            // Owner presence is read back from whether the soldier's facing was turned toward the
            // owner.
            final boolean ownerHere = face != th + 180;
            return request(s, bk, 52, fm, sx, sz, th,
                    sc -> sPromotion(sc, subFig, offFig, drumFig, grade, ownerHere),
                    sid -> {}, staff, now);
        }
        fail(3, "place : pas de place libre devant la banniere pour la troupe");
        return -1;
    }

    /**
     * variant and the announcement follow the grade: 3 picks 2, 2 picks 1, others 0. R holds the
     * troop and P the public, both without the soldier and officer. The officer speaks, or else
     * the first rank soldier, or else the soldier. An owner present adds a salute and 60 ticks;
     * the scene lasts 200 ticks past T.
     */
    private static int sPromotion(TownScenes.Script sc, TownSim.Fig sub, TownSim.Fig off,
                                  TownSim.Fig drum, int grade, boolean owner) {
        TownScenes.Cast S = sc.of(sub);
        TownScenes.Cast O = sc.of(off);
        TownScenes.Cast D = sc.of(drum);
        if (S == null) return 0;
        sc.variant(grade == 3 ? 2 : grade == 2 ? 1 : 0);
        List<TownScenes.Cast> R = new ArrayList<>(), P = new ArrayList<>();
        for (TownScenes.Cast c : sc.cast()) if (c != S && c != O)
            (c.onlooker ? P : R).add(c);
        TownScenes.Cast voice = O != null ? O : (R.isEmpty() ? S : R.get(0));

        if (D != null) {
            sc.cue(0, D, (byte) 4, 46, 0);
            sc.act(D, 0, (byte) 87, 40, 0, 0);
            for (int t = 0; t <= 24; t += 8) sc.cue(t, D, (byte) 1, 128, 0);
        }
        for (TownScenes.Cast c : R) if (c != D) sc.act(c, 0, (byte) 99, 2000, 0, 0);
        if (D != null) sc.act(D, 40, (byte) 99, 2000, 0, 0);
        sc.act(S, 0, (byte) 99, 40, 0, 0);
        if (O != null) sc.act(O, 0, (byte) 100, 2000, 0, 0);

        sc.bubble(voice, 30, 0, 35);
        sc.clip(S, 40, "garde_a_vous", "initiator", L_GAV, (byte) 99, 0, 0);
        int T = 90;
        if (owner) {
            sc.bubble(voice, T, 10, 40);
            sc.clip(S, T + 20, "saluer", "initiator", L_SALUTE, (byte) 74, 0, 0);
            T += 60;
        }
        sc.bubble(voice, T, grade == 3 ? 2 : grade == 2 ? 1 : 7, 50);
        if (O != null) {
            sc.cue(T + 10, O, (byte) 4, 44, 6);
            sc.clip(O, T + 10, "montrer", "initiator", L_POINT, (byte) 100, 0, 0);
        }
        sc.cue(T + 34, S, (byte) 2, 131, 0);
        sc.cue(T + 34, S, (byte) 1, 132, 0);
        sc.act(S, T + 34, (byte) 74, 40, 0, 0);
        sc.bubble(S, T + 44, sc.rnd().nextBoolean() ? 3 : 11, 40);
        sc.cue(T + 50, S, (byte) 1, 133, 0);

        for (TownScenes.Cast c : R) sc.clip(c, T + 50 + sc.rnd().nextInt(8),
                "applaudir", "initiator", L_CLAP, (byte) 99, 0, 0);
        for (TownScenes.Cast c : P) sc.clip(c, T + 52 + sc.rnd().nextInt(8),
                "applaudir", "initiator", L_CLAP, (byte) 44, 0, 0);
        int[] cheer = {4, 5, 6};
        List<TownScenes.Cast> loud = new ArrayList<>(R);
        loud.addAll(P);
        for (int j = 0; j < Math.min(3, loud.size()); j++)
            sc.bubble(loud.get(sc.rnd().nextInt(loud.size())), T + 56 + j * 14, cheer[j], 30);
        sc.clip(S, T + 96, "muscles", "initiator", L_MUSCLES, (byte) 1, 0, 0);
        sc.bubble(S, T + 100, 8, 30);

        sc.bubble(voice, T + 140, 9, 40);
        for (TownScenes.Cast c : R) sc.clip(c, T + 146 + sc.rnd().nextInt(5),
                "muscles", "initiator", L_MUSCLES, (byte) 1, 0, 0);
        return T + 200;
    }

    // ---- Departure --------------------------------------------------------------

    private static int depart(TownState s, TownScenes.Book bk, Roster r, int subject,
                              ServerPlayer staff, long now) {
        // The leaver may be cast despite its own leaving hold. It stands on the nearest walkable
        // cell to its position and faces back toward the banner. Up to four mates within 24 blocks
        // stand behind. Example: 3 mates need 2 places, so the leaver and one mate are enough.
        TownSim.Fig sub = subject >= 0 ? TownSim.byId(s, subject) : null;
        if (sub == null || !castable(s, sub, now, true)) {
            fail(2, "acteurs : le soldat qui part n'est pas disponible (dedans, loin ou deja en scene)");
            return -1;
        }
        TownGrid g = s.grid;
        double[] p = new double[3];
        if (!posOf(s, sub, now, p)) {
            fail(2, "acteurs : le soldat qui part n'est pas dans la zone de scene");
            return -1;
        }
        int c0 = near(g, p[0], p[1], 2);
        if (c0 < 0) {
            fail(1, "lieu : pas de sol libre la ou se tient le soldat");
            return -1;
        }
        double px = g.cellX(c0) + 0.5, pz = g.cellZ(c0) + 0.5;
        double bx = s.b.x + 0.5, bz = s.b.z + 0.5;
        // heading away from the banner
        float out = Math.abs(px - bx) + Math.abs(pz - bz) > 1
                ? TownGrid.yawTowards(bx, bz, px, pz) : RND.nextInt(8) * 45f;

        List<TownSim.Fig> mates = new ArrayList<>(r.sold);
        mates.remove(sub);
        mates.sort((a, b) -> Double.compare(d2(s, a, px, pz, now), d2(s, b, px, pz, now)));
        // only mates within 24 blocks see him off
        while (!mates.isEmpty() && d2(s, mates.get(mates.size() - 1), px, pz, now) > 24 * 24)
            mates.remove(mates.size() - 1);
        if (mates.size() > 4) mates = mates.subList(0, 4);

        for (float th : new float[]{out, out + 45, out - 45, out + 90, out - 90, out + 180}) {
            Form fm = new Form(s, bk);
            fm.ref16 = g.stand16[c0];
            fm.put(sub, px, pz, th + 180, true, false, null, 0, false);
            // The leaver's cell is the same for every heading, so if it does not fit once it fits
            // for none.
            if (fm.broken) break;
            double[] lat = {-0.9, 0.9, -2.0, 2.0};
            for (int i = 0; i < mates.size(); i++) {
                double x = rx(px, th, lat[i], -1.5 - (i / 2) * 0.3);
                double z = rz(pz, th, lat[i], -1.5 - (i / 2) * 0.3);
                fm.put(mates.get(i), x, z, TownGrid.yawTowards(x, z, px, pz), false, false, null, 0, false);
            }
            if (fm.places.size() < Math.min(2, mates.size() + 1)) continue;

            final TownSim.Fig subFig = sub;
            final List<TownSim.Fig> matesCopy = mates;
            return request(s, bk, 53, fm, px, pz, th,
                    sc -> sDepart(sc, subFig, matesCopy), sid -> {}, staff, now);
        }
        fail(3, "place : pas de place autour du soldat pour les adieux");
        return -1;
    }

    /**
     * A figure without a position reads as infinitely far and sorts last.
     */
    private static double d2(TownState s, TownSim.Fig f, double x, double z, long now) {
        double[] p = new double[3];
        if (!posOf(s, f, now, p)) return Double.MAX_VALUE;
        return (p[0] - x) * (p[0] - x) + (p[1] - z) * (p[1] - z);
    }

    /**
     * Fixed 180-tick farewell: the leaver speaks and turns to go, and mates cry or salute in turn.
     * Every remaining mate salutes at about 120, and the leaver salutes at 116 and goes on with
     * its act.
     */
    private static int sDepart(TownScenes.Script sc, TownSim.Fig sub, List<TownSim.Fig> mates) {
        TownScenes.Cast S = sc.of(sub);
        if (S == null) return 0;
        List<TownScenes.Cast> M = new ArrayList<>();
        for (TownSim.Fig f : mates) {
            TownScenes.Cast c = sc.of(f);
            if (c != null) M.add(c);
        }
        sc.act(S, 0, (byte) 106, 40, 0, 0);
        sc.bubble(S, 4, sc.rnd().nextBoolean() ? 0 : 7, 45);
        sc.cue(40, S, (byte) 4, 47, 0);
        sc.act(S, 40, (byte) 107, 200, 0, 0);
        if (!M.isEmpty()) {
            sc.bubble(M.get(0), 30, 1, 35);
            sc.clip(M.get(0), 30, "pleurer", "initiator", L_CRY, (byte) 1, 0, 0);
            // After the first mate, even indexes cry and odd ones salute.
            for (int i = 1; i < M.size(); i++)
                sc.clip(M.get(i), 34 + 4 * i, i % 2 == 0 ? "pleurer" : "saluer",
                        "initiator", i % 2 == 0 ? L_CRY : L_SALUTE, (byte) 1, 0, 0);
            TownScenes.Cast c = M.get(M.size() > 1 ? 1 : 0);
            sc.bubble(c, 70, sc.rnd().nextBoolean() ? 2 : 8, 35);
            if (M.size() > 2) sc.bubble(M.get(2), 84, 5, 30);
        }
        sc.bubble(S, 110, 3, 40);
        sc.clip(S, 116, "saluer", "initiator", L_SALUTE, (byte) 107, 0, 0);
        for (TownScenes.Cast c : M) sc.clip(c, 120 + sc.rnd().nextInt(6),
                "saluer", "initiator", L_SALUTE, (byte) 1, 0, 0);
        if (!M.isEmpty())
            sc.bubble(M.get(M.size() - 1), 150, sc.rnd().nextBoolean() ? 9 : 4, 35);
        sc.bubble(S, 160, 6, 30);
        sc.act(S, 156, (byte) 107, 40, 0, 0);
        return 180;
    }

    // ---- Homecoming -------------------------------------------------------------

    private static int retour(TownState s, TownScenes.Book bk, Roster r, int subject,
                              ServerPlayer staff, long now) {
        // The returner must be castable without any hold. The meeting point is two blocks further
        // toward the banner when that cell is walkable, otherwise its own spot, then snapped to
        // the nearest walkable cell. Up to four mates within 32 blocks greet it; with none, up to
        // two free villagers do.
        TownSim.Fig sub = subject >= 0 ? TownSim.byId(s, subject) : null;
        if (sub == null || !castable(s, sub, now, false)) {
            fail(2, "acteurs : le soldat n'est pas encore rentre (il arrive par le bord)");
            return -1;
        }
        TownGrid g = s.grid;
        double[] p = new double[3];
        if (!posOf(s, sub, now, p)) {
            fail(2, "acteurs : le soldat n'est pas dans la zone de scene");
            return -1;
        }
        double bx = s.b.x + 0.5, bz = s.b.z + 0.5;
        float in = Math.abs(p[0] - bx) + Math.abs(p[1] - bz) > 1
                ? TownGrid.yawTowards(p[0], p[1], bx, bz) : RND.nextInt(8) * 45f;
        // meet two blocks further in, towards the banner
        double mx = rx(p[0], in, 0, 2), mz = rz(p[1], in, 0, 2);
        if (near(g, mx, mz, 0) < 0) {
            mx = p[0];
            mz = p[1];
        }
        int c0 = near(g, mx, mz, 2);
        if (c0 < 0) {
            fail(1, "lieu : pas de sol libre la ou arrive le soldat");
            return -1;
        }
        mx = g.cellX(c0) + 0.5;
        mz = g.cellZ(c0) + 0.5;

        List<TownSim.Fig> mates = new ArrayList<>(r.sold);
        mates.remove(sub);
        double fx = mx, fz = mz;
        mates.sort((a, b) -> Double.compare(d2(s, a, fx, fz, now), d2(s, b, fx, fz, now)));
        while (!mates.isEmpty() && d2(s, mates.get(mates.size() - 1), fx, fz, now) > 32 * 32)
            mates.remove(mates.size() - 1);
        if (mates.size() > 4) mates = mates.subList(0, 4);
        if (mates.isEmpty()) {
            Form tmp = new Form(s, bk);
            // A throwaway form holding the returner makes publicNear skip it and count its place
            // toward the cap.
            tmp.places.add(new TownScenes.Place(sub, mx, mz, (byte) 0, true, false, null, 0, 0, (byte) 0));
            mates = new ArrayList<>(publicNear(s, tmp, mx, mz, 20, now));
            if (mates.size() > 2) mates = mates.subList(0, 2);
        }
        if (mates.isEmpty()) {
            fail(2, "acteurs : personne de libre pour l'accueillir");
            return -1;
        }

        for (float th : new float[]{in, in + 45, in - 45, in + 90, in - 90, in + 180}) {
            Form fm = new Form(s, bk);
            fm.ref16 = g.stand16[c0];
            fm.put(sub, mx, mz, th, true, false, "initiator", 0, false);
            if (fm.broken) break;
            // The first mate hugs from half a block ahead, sharing cells; the rest fill three
            // fixed slots, which the cap of four mates keeps within bounds.
            fm.put(mates.get(0), rx(mx, th, 0, 0.525), rz(mz, th, 0, 0.525), th + 180,
                    false, false, "partner", 0, true);
            double[][] off = {{-1.3, 1.2}, {1.3, 1.2}, {0.0, 2.0}};
            for (int i = 1; i < mates.size(); i++) {
                double x = rx(mx, th, off[i - 1][0], off[i - 1][1]);
                double z = rz(mz, th, off[i - 1][0], off[i - 1][1]);
                fm.put(mates.get(i), x, z, TownGrid.yawTowards(x, z, mx, mz), false, false, null, 0, false);
            }
            if (fm.places.size() < 2) continue;

            // The hug is scripted only if the first mate actually got a place.
            final TownSim.Fig subFig = sub, hugger = fm.has(mates.get(0)) ? mates.get(0) : null;
            final List<TownSim.Fig> matesCopy = mates;
            return request(s, bk, 54, fm, mx, mz, th,
                    sc -> sRetour(sc, subFig, hugger, matesCopy), sid -> {}, staff, now);
        }
        fail(3, "place : pas de place autour du soldat pour l'accueil");
        return -1;
    }

    /**
     * The hugger is kept out of the applauding mates. The scene lasts 20 + 70 + 110 = 200 ticks;
     * without a hugger the hug clips are skipped but the timing stays the same.
     */
    private static int sRetour(TownScenes.Script sc, TownSim.Fig sub, TownSim.Fig hugger,
                               List<TownSim.Fig> mates) {
        TownScenes.Cast S = sc.of(sub);
        TownScenes.Cast H = sc.of(hugger);
        if (S == null) return 0;
        List<TownScenes.Cast> M = new ArrayList<>();
        for (TownSim.Fig f : mates) {
            TownScenes.Cast c = sc.of(f);
            if (c != null && c != H) M.add(c);
        }
        TownScenes.Cast first = !M.isEmpty() ? M.get(0) : H;
        sc.cue(0, S, (byte) 4, 47, 4);
        sc.bubble(first, 0, 0, 35);

        int T = 20;
        if (H != null) {
            sc.clip(S, T, "calin", "initiator", L_HUG, (byte) 1, 0, 0);
            sc.clip(H, T, "calin", "partner", L_HUG, (byte) 1, 0, 0);
            sc.bubble(H, T + 6, sc.rnd().nextBoolean() ? 1 : 9, 35);
        }
        for (TownScenes.Cast c : M)
            sc.clip(c, T + 8 + sc.rnd().nextInt(8), "applaudir", "initiator",
                    L_CLAP, (byte) 44, 0, 0);
        T += L_HUG + 6;

        sc.bubble(S, T, sc.rnd().nextBoolean() ? 2 : 3, 45);
        sc.clip(S, T + 4, "rire", "initiator", L_LAUGH, (byte) 1, 0, 0);
        if (!M.isEmpty())
            sc.bubble(M.get(M.size() - 1), T + 40, sc.rnd().nextBoolean() ? 5 : 8, 35);
        sc.bubble(S, T + 60, sc.rnd().nextBoolean() ? 7 : 4, 30);
        if (H != null) sc.bubble(H, T + 80, 6, 30);
        for (TownScenes.Cast c : M)
            sc.clip(c, T + 84 + sc.rnd().nextInt(6), "pouce_leve", "initiator",
                    L_THUMB, (byte) 1, 0, 0);
        return T + 110;
    }

    // ---- Parade -----------------------------------------------------------------

    private static int defile(TownState s, TownScenes.Book bk, ServerLevel level,
                              Roster r, ServerPlayer staff, long now) {
        // The column holds up to 12: drum (the last soldier), standard bearer (the first
        // remaining), officer, then others in threes per rank. Routes of 2, 1 and 0 passes are
        // tried, with 8 headings and both sides of the banner. The strip must cover the column
        // depth plus the route at half width 1.9. The first form placing the first two and at
        // least 3 soldiers is requested.
        if (r.sold.size() < 3) {
            fail(2, "acteurs : il faut au moins 3 soldats disponibles (6 pour la consigne Parade)");
            return -1;
        }
        TownGrid g = s.grid;
        double bx = s.b.x + 0.5, bz = s.b.z + 0.5;
        if (!anchorFree(bk, bx, bz)) {
            fail(1, "lieu : une autre scene occupe deja la place de la banniere");
            return -1;
        }
        TownSim.Fig off = r.officer(null);
        List<TownSim.Fig> rest = new ArrayList<>(r.sold);
        rest.remove(off);
        TownSim.Fig drum = rest.remove(rest.size() - 1);
        TownSim.Fig stand = rest.isEmpty() ? null : rest.remove(0); // standard bearer
        List<TownSim.Fig> col = new ArrayList<>(12);
        col.add(drum);
        if (stand != null) col.add(stand);
        col.add(off);
        for (TownSim.Fig f : rest) if (col.size() < 12) col.add(f);
        // Ranks are the column size divided by three, rounded up. Example: 7 marchers give 3
        // ranks.
        int ranks = (col.size() + 2) / 3;
        double step = TownSceneCatalog.px(DEFILE_PX, false);

        int ref = refAt(g, bx, bz);
        float vh = viewerHeading(s, level, staff, bx, bz);
        for (int passes = 2; passes >= 0; passes--) {
            double dist = passes * step;
            for (float th : headings(vh + 90)) {
                for (double side : new double[]{2.6, -2.6}) {
                    double ox = rx(bx, th, side, 0), oz = rz(bz, th, side, 0);
                    double front0 = -dist / 2.0;
                    // the whole route must be flat and free
                    Form fm = new Form(s, bk);
                    fm.ref16 = ref;
                    if (!fm.strip(ox, oz, th, 0,
                            front0 - (ranks - 1) * 1.64 - 0.5,
                            front0 + dist + 0.5, 1.9))
                        continue;
                    for (int k = 0; k < col.size(); k++) {
                        int rr = k / 3, cc = k % 3;
                        double left = (cc - 1) * TownSceneCatalog.px(24, false);
                        double fwd = front0 - rr * TownSceneCatalog.px(28, false);
                        fm.put(col.get(k), rx(ox, th, left, fwd), rz(oz, th, left, fwd),
                                th, k < 2, false, "marcheur", 0, false);
                    }
                    if (fm.broken || fm.soldiers < 3) continue;
                    // the public lines the route
                    double pubSide = side > 0 ? side + 2.6 : side - 2.6;
                    int k = 0;
                    for (TownSim.Fig f : publicNear(s, fm, ox, oz, 18, now)) {
                        for (; k < 10; k++) {
                            // Onlookers share one slot counter across the side opposite the route,
                            // around its middle. Example: slots 0..3 sit 2.4 back, 2.4 ahead, 1.2
                            // back and 1.2 ahead.
                            double fwd = ((k / 2) - 2) * 1.2 * (k % 2 == 0 ? 1 : -1) + front0 + dist / 2.0;
                            double x = rx(bx, th, pubSide, fwd), z = rz(bz, th, pubSide, fwd);
                            if (fm.put(f, x, z, TownGrid.yawTowards(x, z, rx(bx, th, side, fwd),
                                    rz(bz, th, side, fwd)), false, true, null, 0, false)) {
                                k++;
                                break;
                            }
                        }
                    }

                    final List<TownSim.Fig> column = new ArrayList<>();
                    for (TownSim.Fig f : col) if (fm.has(f)) column.add(f);
                    final TownSim.Fig drumFig = drum, standFig = stand, offFig = off;
                    final int passCount = passes;
                    final double distance = dist;
                    final float heading = th;
                    return request(s, bk, 55, fm, ox, oz, th,
                            sc -> sDefile(sc, column, drumFig, standFig, offFig, passCount, distance, heading),
                            sid -> {}, staff, now);
                }
            }
        }
        fail(3, "place : pas de bande plate et libre (4 x 10 blocs) pres de la banniere pour le defile");
        return -1;
    }

    /**
     * Needs at least two marchers cast. There are as many laps as passes, at least one, each
     * L_DEFILE ticks long with drum beats every 20 ticks. Flag 2 marks a moving column. Example: 2
     * passes give T = 314 and a length of 394.
     */
    private static int sDefile(TownScenes.Script sc, List<TownSim.Fig> col, TownSim.Fig drum,
                               TownSim.Fig stand, TownSim.Fig off, int passes,
                               double dist, float th) {
        TownGrid g = sc.s.grid;
        List<TownScenes.Cast> C = new ArrayList<>();
        for (TownSim.Fig f : col) {
            TownScenes.Cast c = sc.of(f);
            if (c != null) C.add(c);
        }
        if (C.size() < 2) return 0;
        sc.variant(passes);
        TownScenes.Cast D = sc.of(drum);
        TownScenes.Cast ST = sc.of(stand);
        TownScenes.Cast O = sc.of(off);
        TownScenes.Cast voice = O != null ? O : C.get(0);
        List<TownScenes.Cast> P = new ArrayList<>();
        for (TownScenes.Cast c : sc.cast()) if (c.onlooker) P.add(c);

        if (D != null) sc.cue(0, D, (byte) 4, 46, 0);
        if (ST != null) sc.cue(0, ST, (byte) 4, 45, 0);
        for (TownScenes.Cast c : C) sc.act(c, 0, (byte) 99, 10, 0, 0);
        for (TownScenes.Cast c : P) sc.act(c, 0, (byte) 80, 2000, 0, 0);

        int laps = Math.max(1, passes);
        int flags = passes > 0 ? 2 : 0;
        for (int p = 0; p < laps; p++) {
            int T = 10 + p * L_DEFILE;
            for (TownScenes.Cast c : C)
                sc.clip(c, T, "defile", "marcheur", L_DEFILE, (byte) 104, flags, 0);
            sc.bubble(voice, T + 2, p == 0 ? 0 : 8, 30);
            if (D != null) {
                for (int t = 18; t <= 78; t += 20) sc.cue(T + t, D, (byte) 1, 128, 0);
                sc.cue(T + 18, D, (byte) 2, 132, 0);
                sc.cue(T + 58, D, (byte) 2, 132, 0);
            }
            if (passes > 0) sc.cue(T + 40, C.get(C.size() - 1), (byte) 2, 133, 0);
            sc.bubble(voice, T + 70, 1, 20);
            sc.bubble(voice, T + 92, 2, 20);
            sc.cue(T + 101, voice, (byte) 1, 129, 0);
            for (TownScenes.Cast c : P)
                sc.clip(c, T + 96 + sc.rnd().nextInt(8), "applaudir", "initiator",
                        L_CLAP, (byte) 44, 0, 0);
            if (!P.isEmpty()) {
                TownScenes.Cast q = P.get(sc.rnd().nextInt(P.size()));
                int[] lines = q.child ? new int[]{6, 10} : new int[]{3, 5, 4, 11};
                sc.bubble(q, T + 100, lines[sc.rnd().nextInt(lines.length)], 35);
                sc.cue(T + 100, q, (byte) 1, 133, 0);
            }
        }
        // where each marcher ends up after the route
        if (passes > 0) for (TownScenes.Cast c : C) {
            // The yaw byte is scaled back to degrees, and each marcher moves dist forward along
            // it; a landing cell that is missing or not walkable is stored as -1.
            float y = (c.yaw & 0xff) * 360f / 256;
            double x = c.x - Math.sin(Math.toRadians(y)) * dist;
            double z = c.z + Math.cos(Math.toRadians(y)) * dist;
            int fc = g.cellAt((int) Math.floor(x), (int) Math.floor(z));
            c.finalCell = fc >= 0 && g.walkable(fc) ? fc : -1;
        }
        int T = 10 + laps * L_DEFILE;
        sc.cue(T, voice, (byte) 1, 132, 0);
        sc.bubble(voice, T + 4, 7, 40);
        for (TownScenes.Cast c : C) sc.clip(c, T + 8 + sc.rnd().nextInt(5),
                "muscles", "initiator", L_MUSCLES, (byte) 1, 0, 0);
        for (TownScenes.Cast c : P) sc.clip(c, T + 10 + sc.rnd().nextInt(8),
                "applaudir", "initiator", L_CLAP, (byte) 44, 0, 0);
        sc.bubble(voice, T + 52, 9, 30);
        return T + 80;
    }

    // ---- Scripted walks ---------------------------------------------------------

    /** Starts the next scripted walk of the scene and schedules the one after it. */
    static void rendezvous(TownState s, TownScenes.Book bk, TownScenes.Active a, long now) {
        // Starts walk `next` even when the figure is gone or the walk fails, so a failed step
        // never stalls later ones. The next walk is scheduled four ticks before its offset, but
        // never earlier than the next tick.
        if (!(a.garrison instanceof Walks w) || w.next >= w.n) return;
        int k = w.next++;
        TownScenes.Cast c = a.castOf(w.who[k]);
        if (c != null && walk(s, a, c, w.cell[k], w.yaw[k], w.speed[k], now))
            TownScenes.resend(bk, a, s);
        if (w.next < w.n) a.rdvAt = Math.max(now + 1, a.t0 + w.at[w.next] - 4);
    }

    private static boolean walk(TownState s, TownScenes.Active a, TownScenes.Cast c,
                                int to, byte yaw, int speed, long now) {
        TownGrid g = s.grid;
        // The target must be walkable, the figure outside and on a known cell other than the
        // target.
        if (to < 0 || !g.walkable(to) || !c.f.outside()) return false;
        int from = TownSim.currentCell(g, c.f, now);
        if (from < 0 || from == to) return false;
        TownSim.Trip t;
        // A clear straight line gets a direct two-cell trip; otherwise a planned path is used, but
        // only while the pathfinder has budget.
        if (TownPathfinder.clear(g, from, to)) t = TownSim.scriptedTrip(g, new int[]{from, to}, false);
        else t = TownPathfinder.hasBudget() ? TownSim.planTrip(s, c.f, to, now) : null;
        if (t == null) return false;
        long arr = TownSim.startTrip(s, c.f, t, (byte) 16, yaw, 30 * 20, now, speed, 0);
        if (arr < 0) return false;
        // The cast's cell, position and yaw move to the target so later steps and resends place
        // the figure there.
        c.cell = to;
        c.x = g.cellX(to) + 0.5;
        c.z = g.cellZ(to) + 0.5;
        c.yaw = yaw;
        c.mflags |= 4;
        TownScenes.holdFor(a, c, now);
        return true;
    }

    /** After a homecoming, sends the returning soldier on to the granary. */
    static void after(TownState s, TownScenes.Book bk, TownScenes.Active a, long now) {
        // Runs only for a homecoming and only when the grid has a kind-42 POI. The first cast
        // entry is the returner, since retour() places it first. It is released from the scene and
        // sent to that POI.
        if (a.kind != 54 || a.cast.isEmpty() || s.grid.count((byte) 42) == 0)
            return;
        TownScenes.Cast back = a.cast.get(0);
        if (!back.f.outside() || back.f.detached) return;
        back.released = true;
        TownSim.toPoi(s, back.f, (byte) 42, (byte) 96, 300, 30 * 20, now);
    }

    /**
     * Like Roster.officer but over the whole detachment snapshot, and grade 0 ranks equal with the
     * other low grades. Returns -1 when the snapshot is empty.
     */
    private static int officerId(TownState s) {
        int best = -1, bo = -1;
        for (TownGarrison.SoldierSnapshot snap : TownGarrison.detachement(s.b.id, 32)) {
            int g = snap.grade();
            int o = g == 3 ? 3 : g == 2 ? 2 : 1;
            if (o > bo) {
                bo = o;
                best = snap.figId();
            }
        }
        return best;
    }

    /**
     * The first figure in state 4, else the officer, so the meal fallback speaks through someone
     * of the garrison.
     */
    private static int stewardId(TownState s) {
        for (TownSim.Fig f : s.figs)
            if (TownGarrison.soldierState(s.b.id, f.id & 0xff) == 4)
                return f.id & 0xff;
        return officerId(s);
    }
}

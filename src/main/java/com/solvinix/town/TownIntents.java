/*
 * Simulates a town's residents as lightweight figures, each holding a trade, a planned position
 * and a current Intent that is queued in s.outbox for whatever renders it. populate builds the
 * figures and their first intents, tick runs due decisions, and second refreshes the weather, time
 * slot and hidden state, then adjusts head count and trades. Figures live in s.figs indexed by id,
 * and the roster is rebuilt from that array whenever figures are added or removed. s.minNext
 * caches the earliest nextAt, so tick can return early. tick and second do nothing until populate
 * has set figsLive, and release resets everything.
 */
package com.solvinix.town;

import com.solvinix.Ranks;
import com.solvinix.api.fx.RanksPopups;
import com.solvinix.config.RanksConfig;
import com.solvinix.data.EventRegistry;
import com.solvinix.data.GameEvent;
import com.solvinix.network.town.Intent;
import com.solvinix.network.town.TownFigure;
import com.solvinix.network.town.TownNames;
import com.solvinix.town.sim.Choice;
import com.solvinix.town.sim.PoiTable;
import com.solvinix.town.sim.Roster;
import com.solvinix.town.sim.SimEnv;
import com.solvinix.town.sim.SimHash;
import com.solvinix.town.sim.TownRules;
import com.solvinix.town.sim.TradeRules;

import java.util.Arrays;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;

final class TownIntents {

    /**
     * Delay in ticks between a decision and the departure time of the intent it produces.
     */
    static final int AHEAD = 20;
    /**
     * Cap on decisions per tick call; due figures past the cap keep their nextAt and are picked up
     * on a later call.
     */
    private static final int MAX_DECISIONS_PER_TICK = 96;
    /**
     * Three days of 24000 ticks each, so 72000 ticks, is the window in which a place still counts
     * as new for trade wishes.
     */
    private static final long NEW_PLACE_TICKS = 24000L * 3L;

    private TownIntents() {
    }

    /**
     * Slot is clamped at zero, so an unknown slot of -1 is simulated as slot 0.
     */
    private static SimEnv env(SimBourg s) {
        return new SimEnv(Math.max(0, s.slot), s.raining, s.thunder, s.hidden);
    }

    /**
     * Kind 0 is the indoor intent built by insideIntent, and kind 4 counts as outside only until
     * actEnd. For example, with actEnd 1000 the figure is outside at 999 and inside at 1000.
     */
    static boolean outside(SimBourg.SimFig f, long now) {
        Intent c = f.cur;
        if (c == null || c.kind() == 0) return false;
        if (c.kind() == 4) return now < c.actEnd();
        return true;
    }

    /**
     * Callers treat a negative result as a figure missing from the roster.
     */
    static int ri(SimBourg s, SimBourg.SimFig f) {
        return s.town.roster.indexOf(f.id);
    }

    /**
     * Entries are re-added in array order from the non-null figures, so any earlier roster index
     * may shift after an add or removal.
     */
    static void rebuildRoster(SimBourg s) {
        Roster ro = s.town.roster;
        ro.clear();
        for (SimBourg.SimFig f : s.figs) {
            if (f != null) ro.put(f.id, f.trade, f.seed);
        }
        s.descriptorDirty = true;
    }

    /**
     * floorDiv keeps negative day times on the earlier day: -1 gives day -1, not 0.
     */
    private static long day(ServerLevel level) {
        return Math.floorDiv(level.getDayTime(), 24000L);
    }

    /**
     * Computes a trade for each of the count ids from the forced trades, wanted kinds and stable
     * seeds, and writes changes into the persistent b.roster. When any entry changes, it marks the
     * registry dirty once and returns the full array.
     */
    private static byte[] assign(SimBourg s, int count, long now, long day) {
        Bourg b = s.b;
        int phase = TownPool.phase(b);
        int[] forced = TownTrades.forced(b, count);
        List<TradeRules.Kind> kinds = TownTrades.devKinds(b, TradeRules.kinds(s.town.pois, now, phase, b.ambiance));
        byte[] want = TradeRules.wanted(kinds, count, day, TownPool.salt(b),
                TradeRules.newTrades(b.placeSeen, now, NEW_PLACE_TICKS), forced, TownDev.active(b));
        boolean[] touched = new boolean[count];
        int[] prev = TownTrades.previous(b, count, forced, touched);
        int[] seeds = new int[count];
        for (int id = 0; id < count; id++) seeds[id] = TownPool.stableSeed(b, id);
        // Change messages are reported only once the sim is initialised, the census is done and no
        // place is still of unknown kind.
        boolean judged = s.initDone && s.censusDone && TownPoiScanner.unknown(s) == 0;
        byte[] out = TradeRules.assign(count, prev, seeds, judged, kinds, want, forced);
        boolean changed = false;
        // The bound on b.roster.length keeps ids beyond the stored roster from being written.
        for (int id = 0; id < count && id < b.roster.length; id++) {
            int before = b.roster[id];
            if (before == out[id]) continue;
            // A message needs a previous real trade that is not a common one and was not touched
            // by the forced pass, and the list holds at most 8 messages.
            if (judged && before >= 0 && !TradeRules.common(before) && !touched[id]
                    && s.tradeChanges.size() < 8) {
                s.tradeChanges.add("Ton " + TownFigure.metierName(before)
                        + " est devenu " + TownFigure.metierName(out[id]));
            }
            b.roster[id] = out[id];
            changed = true;
        }
        if (changed) {
            BourgRegistry reg = BourgRegistry.get();
            if (reg != null) reg.markDirty();
        }
        return out;
    }

    /**
     * Requires the figures to be absent (after release or at first start), since every non-away id
     * below count gets a fresh figure.
     */
    static void populate(SimBourg s, ServerLevel level, long now) {
        refreshEnv(s, level, now);
        // Regular residents use ids below 100; higher slots belong to the guest code.
        int count = Math.min(100, TownPool.effective(s.b));
        s.effectivePop = count;
        byte[] trades = assign(s, count, now, day(level));
        // The away set must be synced before the loop so that travellers are not recreated here.
        TownGuests.syncAway(s);
        for (int id = 0; id < count; id++) {
            if (s.awayIds.get(id)) continue;
            SimBourg.SimFig f = new SimBourg.SimFig(id);
            f.seed = TownPool.stableSeed(s.b, id);
            f.trade = trades[id];
            s.figs[id] = f;
        }
        // The roster must exist before ri lookups below, or every figure would get -1.
        rebuildRoster(s);
        SimEnv env = env(s);
        Choice c = new Choice();
        for (int id = 0; id < count; id++) {
            SimBourg.SimFig f = s.figs[id];
            if (f == null) continue;
            int ri = ri(s, f);
            homeOf(s, f, ri, now);
            // Uses constant 77, where decide uses 79, so the start-up hash differs from later
            // decision hashes.
            long h = SimHash.mix(s.town.salt, f.seed, now, 77L);
            // choose runs only when allowedOut passes, because && short-circuits.
            boolean out = TownRules.allowedOut(s.town, ri, env)
                    && TownRules.choose(s.town, ri, env, nextKey(f, now), now, false, 0, 0, c);
            if (out) fieldOrElse(s, f, c, now, h);
            // Types 1 to 3 start already at their spot, mid-activity. The departure is 40 ticks in
            // the past (clamped at 0) and the end is now + 40 + mod(h, 600). If the mod gives 100,
            // the intent ends at now+140, with from- and to-positions both set to the target.
            if (out && c.type != 4 && c.type != 5 && c.type != 0) {
                int dur = 40 + SimHash.mod(h, 600);
                f.cur = intent(s, f, c, ri, env, Math.max(0, now - 40), now + dur, false);
                f.px = f.fx = c.x;
                f.pz = f.fz = c.z;
                f.nextAt = now + dur;
            } else {
                f.cur = insideIntent(s, f, now, now);
                f.nextAt = now + SimHash.mod(h, 600);
            }
        }
        s.figsLive = true;
        // Starts the 200-tick cooldown that population checks before adding or removing anyone.
        s.lastPopChange = now;
        recomputeMin(s);
    }

    /**
     * minNext is set to Long.MAX_VALUE so tick sees nothing due.
     */
    static void release(SimBourg s) {
        TownGuests.releaseSim(s);
        Arrays.fill(s.figs, null);
        s.figsLive = false;
        s.town.roster.clear();
        s.outbox.clear();
        s.requests.clear();
        s.requestsDirty = false;
        TownSimScenes.drop(s);
        s.minNext = Long.MAX_VALUE;
    }

    /**
     * Sets only the planned position px/pz to the home point; fx/fz are left as they were.
     */
    private static void homeOf(SimBourg s, SimBourg.SimFig f, int ri, long now) {
        Choice c = new Choice();
        TownRules.home(s.town, ri, now, c);
        f.px = c.x;
        f.pz = c.z;
    }

    /**
     * Each call advances f.decisions, so two keys drawn in the same tick differ. For example,
     * now=10 with decisions=3 gives 1313 and leaves decisions at 4.
     */
    private static long nextKey(SimBourg.SimFig f, long now) {
        return now * 131 + (f.decisions++);
    }

    private static int speed(SimBourg s, SimBourg.SimFig f) {
        int base = TownRules.speedOf(f.trade);
        // Ids below 100 use the garrison-adjusted speed clamped to 1..20; guests keep the base
        // trade speed.
        return f.id < 100 ? Math.max(1, Math.min(20, TownGarrison.speed(s.b.id, f.id, base))) : base;
    }

    /**
     * An indoor intent has kind 0, no place (-1), no slot and zero offsets, and it departs at
     * depart and ends at actEnd.
     */
    private static Intent insideIntent(SimBourg s, SimBourg.SimFig f,
                                       long depart, long actEnd) {
        return new Intent((byte) f.id, (byte) 0, -1, (byte) -1, (short) 0, (short) 0,
                depart, actEnd, (byte) 0, (byte) 0, (byte) 0,
                (byte) speed(s, f));
    }

    /**
     * Uses the garrison-adjusted speed; the overload below uses the raw trade speed.
     */
    static int allowance(SimBourg s, SimBourg.SimFig f, int tx, int tz) {
        return allowance(f, tx, tz, speed(s, f));
    }

    static int allowance(SimBourg.SimFig f, int tx, int tz) {
        return allowance(f, tx, tz, TownRules.speedOf(f.trade));
    }

    /**
     * Travel time is ceil(dist * 150 / speed) + 30, capped at 2400, with the distance taken from
     * the planned position px/pz. For example, dist 10 at speed 5 gives (1500 + 4) / 5 = 300, plus
     * 30, so 330. Long arithmetic keeps large squared offsets from overflowing.
     */
    private static int allowance(SimBourg.SimFig f, int tx, int tz, int v) {
        long dx = tx - f.px;
        long dz = tz - f.pz;
        long dist = SimHash.isqrt(dx * dx + dz * dz);
        int speed = Math.max(1, v);
        return (int) Math.min(2400L, (dist * 150L + speed - 1) / speed + 30L);
    }

    /**
     * atan2(-dx, dz) gives the Minecraft yaw convention, where 0 faces +Z and 90 faces -X.
     * StrictMath keeps the result identical on every JVM. The same point returns 0.
     */
    static byte yawToward(int fx, int fz, int tx, int tz) {
        if (fx == tx && fz == tz) return 0;
        return TownGrid.yawByte((float) StrictMath.toDegrees(StrictMath.atan2(-(tx - fx), tz - fz)));
    }

    /**
     * Choice types 1 to 4 map to the same intent kind, and anything else becomes kind 0. The slot
     * is kept only for kinds 2 and 3.
     */
    private static Intent intent(SimBourg s, SimBourg.SimFig f, Choice c, int ri,
                                 SimEnv env, long depart, long actEnd, boolean fromDoor) {
        byte kind = switch (c.type) {
            case 1 -> (byte) 1;
            case 2 -> (byte) 2;
            case 3 -> (byte) 3;
            case 4 -> (byte) 4;
            default -> (byte) 0;
        };
        // A negative yaw means the choice gave no fixed facing, so the figure faces the choice's
        // face point instead.
        byte facing = c.yaw >= 0 ? (byte) c.yaw
                : yawToward(c.x, c.z, c.faceX, c.faceZ);
        // Offsets are relative to the sim origin and clamped to short range; a delta of 40000 is
        // stored as 32767.
        int dx = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, c.x - s.ox));
        int dz = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, c.z - s.oz));
        return new Intent((byte) f.id, kind,
                c.poiId, (byte) ((kind == 2 || kind == 3) && c.slot >= 0 ? c.slot : -1),
                (short) dx, (short) dz, depart, actEnd, c.activity,
                TownRules.tripFlags(s.town, ri, env, fromDoor), facing, (byte) speed(s, f));
    }

    /**
     * RING_I/RING_J are the 8 neighbours at distance 1, orthogonal first then diagonal; RING2
     * lists the 16 cells on the border of the 5x5 square.
     */
    private static final int[] RING_I = {0, 1, 0, -1, 1, 1, -1, -1};
    private static final int[] RING_J = {-1, 0, 1, 0, -1, 1, 1, -1};
    private static final int[] RING2_I = {-2, -1, 0, 1, 2, -2, 2, -2, 2, -2, 2, -2, -1, 0, 1, 2};
    private static final int[] RING2_J = {-2, -2, -2, -2, -2, -1, -1, 0, 0, 1, 1, 2, 2, 2, 2, 2};

    /**
     * Applies only to type 1 choices at place kind 13. It gathers the work cells of other figures
     * whose activity-6 intents still run at depart. Then it keeps the target if its cell is free,
     * or moves to the nearest free live kind-13 place, or to a standable free cell within 2 blocks
     * of the target as a type 3 spot. If none works, it sets type 0.
     */
    static void spreadField(SimBourg s, SimBourg.SimFig f, Choice c, long depart) {
        if (c.type != 1 || c.poiKind != 13) return;
        PoiTable p = s.town.pois;

        int[] taken = TAKEN; // scratch réutilisé
        int nt = 0;
        for (SimBourg.SimFig o : s.figs) {
            // Stops collecting once the 128-entry scratch is full; later figures are ignored.
            if (o == null || o == f || o.cur == null || nt >= taken.length) continue;
            Intent in = o.cur;
            if (in.activity() != 6 || in.actEnd() <= depart) continue;
            int w = -1;
            if (in.kind() == 1) {
                int oi = p.indexOf(in.poiId());
                if (oi >= 0 && p.kind(oi) == 13) {
                    w = TownPoiScanner.fieldWork(s, p.x(oi), p.y(oi), p.z(oi));
                }
            } else if (in.kind() == 3) {
                // Kind 3 intents have no place, so their cell is found from the stored offset.
                w = s.cellAt(s.ox + in.dx(), s.oz + in.dz());
            }
            if (w >= 0) taken[nt++] = w;
        }
        // With no one else working a field, the original choice stands.
        if (nt == 0) return;

        int at = p.indexOf(c.poiId);
        if (at < 0) return;
        // Travail exact du champ visé si libre : on y va.
        int w0 = TownPoiScanner.fieldWork(s, p.x(at), p.y(at), p.z(at));
        if (w0 >= 0 && clear(s, nt, w0)) return;
        // Sinon le champ libre le plus proche.
        int best = -1;
        long bestD = Long.MAX_VALUE;
        for (int i = 0; i < p.size(); i++) {
            if (i == at || p.kind(i) != 13 || !p.alive(i, depart)) continue;
            long dx = p.x(i) - p.x(at);
            long dz = p.z(i) - p.z(at);
            long d = dx * dx + dz * dz;
            // The distance test runs before fieldWork, so cell lookups happen only for candidates
            // closer than the current best.
            if (d >= bestD) continue;
            int w = TownPoiScanner.fieldWork(s, p.x(i), p.y(i), p.z(i));
            if (w >= 0 && clear(s, nt, w)) { bestD = d; best = i; }
        }
        if (best >= 0) {
            c.poiId = p.id(best);
            c.x = p.x(best);
            c.z = p.z(best);
            // The mask turns the signed byte yaw into 0..255.
            c.yaw = p.yaw(best) & 0xFF;
            return;
        }
        if (w0 >= 0) {
            // Sinon une case libre au bord du champ, à deux cases au plus.
            int ci = w0 % s.n;
            int cj = w0 / s.n;
            for (int d = 0; d < 24; d++) {
                int i = ci + (d < 8 ? RING_I[d] : RING2_I[d - 8]);
                int j = cj + (d < 8 ? RING_J[d] : RING2_J[d - 8]);
                if (i < 0 || j < 0 || i >= s.n || j >= s.n) continue;
                int nc = i + j * s.n;
                int x = s.cellX(nc);
                int z = s.cellZ(nc);
                // Chebyshev distance in blocks from the target field place must be at most 2.
                if (Math.max(Math.abs(x - p.x(at)), Math.abs(z - p.z(at))) > 2) continue;
                if (!TownPoiScanner.fieldStand(s, nc, p.y(at))) continue;
                if (clear(s, nt, nc)) {
                    c.type = 3;
                    c.poiId = -1;
                    c.slot = -1;
                    c.x = x;
                    c.z = z;
                    // Faces the field the figure was sent to.
                    c.yaw = yawToward(x, z, p.x(at), p.z(at)) & 0xFF;
                    return;
                }
            }
        }
        // Type 0 tells fieldOrElse to fall back to a random spot.
        c.type = 0;
    }

    /**
     * Shared static scratch: spreadField fills its first nt entries and clear reads them, so both
     * must run in the same pass with nothing refilling it in between.
     */
    private static final int[] TAKEN = new int[128];

    private static void fieldOrElse(SimBourg s, SimBourg.SimFig f, Choice c, long depart, long h) {
        if (c.type != 1 || c.poiKind != 13) return;
        spreadField(s, f, c, depart);
        if (c.type == 0) {
            // Replaces a rejected field choice with TownRules.randomSpot using kind 11 and bounds
            // 200 and 500 on the same Choice.
            TownRules.randomSpot(s.town, (byte) 11, 200, 500, h, c);
        }
    }

    /**
     * Blocked when any taken cell lies within one cell on both axes, which is its 3x3
     * neighbourhood. With n=32, target 70 (6,2) is blocked by taken 103 (7,3).
     */
    private static boolean clear(SimBourg s, int nt, int w) {
        int wi = w % s.n;
        int wj = w / s.n;
        for (int k = 0; k < nt; k++) {
            int o = TAKEN[k];
            if (Math.abs(o % s.n - wi) <= 1 && Math.abs(o / s.n - wj) <= 1) return false;
        }
        return true;
    }

    static void tick(SimBourg s, long now) {
        // minNext lets calls with nothing due skip the loop entirely.
        if (!s.figsLive || now < s.minNext) return;
        SimEnv env = env(s);
        Choice c = new Choice();
        int done = 0;
        boolean removed = false;
        for (int id = 0; id < s.figs.length; id++) {
            SimBourg.SimFig f = s.figs[id];
            // heldUntil defers a figure just like nextAt.
            if (f == null || now < f.nextAt || now < f.heldUntil) continue;
            if (done++ >= MAX_DECISIONS_PER_TICK) break;
            // Ids from 100 up are guests and are decided by the guest code, which cannot report
            // removals here.
            if (id >= 100) {
                TownGuests.decideSim(s, f, env, now);
            } else {
                removed |= decide(s, f, env, now, c);
            }
        }
        // The roster is rebuilt once after all removals instead of once per figure.
        if (removed) rebuildRoster(s);
        recomputeMin(s);
        TownBench.H.simDecisions(done);
    }

    /**
     * Gives Long.MAX_VALUE when no figures exist, so tick stays idle.
     */
    static void recomputeMin(SimBourg s) {
        long m = Long.MAX_VALUE;
        for (SimBourg.SimFig f : s.figs) {
            if (f != null && f.nextAt < m) m = f.nextAt;
        }
        s.minNext = m;
    }

    /**
     * Returns true only when a leaving figure reaches indoors and is dropped from figs; otherwise
     * it picks the next choice and schedules nextAt.
     */
    private static boolean decide(SimBourg s, SimBourg.SimFig f, SimEnv env, long now, Choice c) {
        boolean out = outside(f, now);

        if (f.devStage > 0) {
            // An arrival sequence continues only while the figure is outside, not leaving and not
            // hidden; otherwise it is cancelled and a normal decision follows.
            if (!out || f.leaving || s.hidden) {
                f.devStage = 0;
            } else {
                devStep(s, f, now);
                return false;
            }
        }

        // Trade changes from s.desired and removals happen only indoors, so a visible figure never
        // switches trade mid-activity.
        if (!out) {
            if (f.leaving) {
                s.figs[f.id] = null;
                if (f.travelling) TownGuests.onDepartedSim(s, f, now);
                return true;
            }
            byte want = s.desired[f.id];
            if (want >= 0 && want != f.trade) {
                f.trade = want;
                s.town.roster.setTrade(ri(s, f), want);
                s.descriptorDirty = true;
            }
        }

        int ri = ri(s, f);
        // A figure missing from the roster retries after 200 ticks.
        if (ri < 0) {
            f.nextAt = now + 200;
            return false;
        }

        // Leaving figures are always routed home instead of choosing a new activity.
        if (f.leaving) {
            TownRules.home(s.town, ri, now, c);
        } else {
            TownRules.next(s.town, ri, env, nextKey(f, now), now, out, true, f.px, f.pz, c);
        }
        long depart = now + AHEAD;
        fieldOrElse(s, f, c, depart, SimHash.mix(s.town.salt, f.seed, now, 79L));
        switch (c.type) {
            // End = depart + travel + max(10, duration); for example travel 330 and duration 5
            // give now + 20 + 330 + 10. fromDoor is true when the figure starts indoors.
            case 1, 2, 3 -> {
                int travel = allowance(s, f, c.x, c.z);
                long end = depart + travel + Math.max(10, c.duration);
                send(s, f, intent(s, f, c, ri, env, depart, end, !out), travel);
                f.px = c.x;
                f.pz = c.z;
                f.nextAt = end;
            }
            case 4 -> {
                // Type 4 only makes sense from outside; indoors it retries after 200 ticks.
                if (!out) {
                    f.nextAt = now + 200;
                    return false;
                }
                int travel = allowance(s, f, c.x, c.z);
                long end = depart + travel + 10;
                send(s, f, intent(s, f, c, ri, env, depart, end, false), travel);
                f.px = c.x;
                f.pz = c.z;
                // The figure then stays in for TownRules.insideTicks beyond the end of the walk,
                // drawn with a fresh key.
                f.nextAt = end + TownRules.insideTicks(s.town, ri, env, nextKey(f, now));
            }
            case 5 -> {
                // Outside, an indoor intent is queued; inside with no intent, one is set directly
                // without being queued.
                if (out) send(s, f, insideIntent(s, f, depart, depart + c.duration), 0);
                else if (f.cur == null) f.cur = insideIntent(s, f, now, now);
                f.nextAt = now + Math.max(20, c.duration);
            }
            // No usable choice: the figure retries after 40 + mod(mix(seed, now), 60) ticks.
            default -> f.nextAt = now + 40 + SimHash.mod(SimHash.mix(f.seed, now), 60);
        }
        return false;
    }

    /**
     * The old planned position becomes the from-point; callers overwrite px/pz with the target
     * after this call.
     */
    static void send(SimBourg s, SimBourg.SimFig f, Intent in, int travel) {
        f.fx = f.px;
        f.fz = f.pz;
        f.travel = Math.max(0, travel);
        f.cur = in;
        s.outbox.add(in);
    }

    /**
     * Event and mob scans are throttled to every 20 ticks, but the hidden flag is recombined on
     * each call from the cached event result, the building-site deadline and claimLost.
     */
    private static void refreshEnv(SimBourg s, ServerLevel level, long now) {
        s.town.ambiance = s.b.ambiance;
        s.town.phase = TownPool.phase(s.b);
        s.slot = TownSim.slotOf(level);
        s.raining = level.isRaining();
        s.thunder = level.isThundering();
        if (now >= s.nextHideCheck) {
            s.nextHideCheck = now + 20;
            s.hiddenEvent = happeningNear(s) || eventMonsterNear(s, level);
        }
        s.hidden = s.hiddenEvent || s.b.chantierUntil > now || s.claimLost;
        refreshGarrison(s);
    }

    /**
     * Garrison order is kept only in 0..3, and each soldier state only in 0..4; anything else
     * becomes -1. Soldier states are cleared once when the order turns off.
     */
    private static void refreshGarrison(SimBourg s) {
        TownProdProbes.spots(s.b, s.town);
        TownStreets.spots(s, s.town);
        int order = TownGarrison.order(s.b.id);
        boolean was = s.town.garrisonOrder >= 0;
        s.town.garrisonOrder = order >= 0 && order <= 3 ? order : -1;
        if (s.town.garrisonOrder < 0) {
            if (was) Arrays.fill(s.town.soldier, (byte) -1);
            return;
        }
        for (int id = 0; id < 100 && id < s.town.soldier.length; id++) {
            int st = TownGarrison.soldierState(s.b.id, id);
            s.town.soldier[id] = (byte) ((st >= 0 && st <= 4) ? st : -1);
        }
    }

    /**
     * The previous slot, weather and hidden state are saved before refreshEnv so that transitions
     * can be detected.
     */
    static void second(SimBourg s, ServerLevel level, long now) {
        if (!s.figsLive) return;
        int slot = s.slot;
        boolean rain = s.raining;
        boolean thunder = s.thunder;
        boolean hidden = s.hidden;
        refreshEnv(s, level, now);
        SimEnv env = env(s);
        // On becoming hidden, outside figures are sent in for 100 ticks starting 20 ticks ahead,
        // and every figure waits at least 100 ticks.
        if (s.hidden && !hidden) {
            for (SimBourg.SimFig f : s.figs) {
                if (f == null) continue;
                if (outside(f, now)) send(s, f, insideIntent(s, f, now + 20, now + 20 + 100), 0);
                // max keeps any later schedule already set.
                f.nextAt = Math.max(f.nextAt, now + 100);
            }
        } else if (!s.hidden && hidden) {
            // On unhiding, each figure is rescheduled within a hashed 0..199 offset so they do not
            // all emerge at once.
            for (SimBourg.SimFig f : s.figs) {
                if (f != null) f.nextAt = now + SimHash.mod(SimHash.mix(f.seed, now), 200);
            }
        } else if (slot != s.slot || rain != s.raining || thunder != s.thunder) {
            for (SimBourg.SimFig f : s.figs) {
                if (f == null) continue;
                int ri = ri(s, f);
                if (ri >= 0 && TownRules.allowedOut(s.town, ri, env) != outside(f, now)) {
                    // min only ever pulls a decision earlier, for figures whose allowed-out state
                    // no longer matches where they are.
                    f.nextAt = Math.min(f.nextAt,
                            now + 10 + SimHash.mod(SimHash.mix(f.seed, now, 3L), 200));
                }
            }
        }
        population(s, level, now);
        trades(s, level, now);
        recomputeMin(s);
        if (!s.tradeChanges.isEmpty()) notifyOwner(s);
    }

    /**
     * Makes at most one change per call and waits 200 ticks between changes. The now >=
     * lastPopChange test lets a clock that went backwards through.
     */
    private static void population(SimBourg s, ServerLevel level, long now) {
        int target = Math.min(100, TownPool.effective(s.b));
        s.effectivePop = target;
        if (now - s.lastPopChange < 200 && now >= s.lastPopChange) return;
        // Away ids count as present, so travellers keep their slots.
        int present = s.awayIds.cardinality();
        int highest = -1;
        for (int i = 0; i < 100; i++) {
            SimBourg.SimFig f = s.figs[i];
            // Leaving figures stop counting unless they are also travelling; travellers still
            // count until they are gone.
            if (f == null || (f.leaving && !f.travelling)) continue;
            present++;
            if (!f.leaving) highest = f.id;
        }
        // The highest non-leaving id is the one to leave; with target 10 and 12 present, one
        // leaves now and the next 200 ticks later.
        if (present > target && highest >= 0) {
            SimBourg.SimFig f = s.figs[highest];
            f.leaving = true;
            // Makes the departure due at once.
            f.nextAt = Math.min(f.nextAt, now);
            s.lastPopChange = now;
        } else if (present < target) {
            int id = -1;
            // Fills the lowest free id below target that is not away.
            for (int i = 0; i < target && i < 100; i++) {
                if (s.figs[i] == null && !s.awayIds.get(i)) {
                    id = i;
                    break;
                }
            }
            if (id < 0) return;
            // Trades are assigned over the whole target so the new id gets its trade.
            byte[] trades = assign(s, target, now, day(level));
            SimBourg.SimFig f = new SimBourg.SimFig(id);
            f.seed = TownPool.stableSeed(s.b, id);
            f.trade = trades[id];
            s.figs[id] = f;
            // The roster must include the new figure before ri is looked up for homeOf.
            rebuildRoster(s);
            homeOf(s, f, ri(s, f), now);
            f.cur = insideIntent(s, f, now, now);
            f.nextAt = now + 20 + SimHash.mod(SimHash.mix(f.seed, now), 200);
            // A pending arrival turns the newcomer into a figure walking in from the town edge.
            TownDev.Arrival a = TownDev.takeArrival(s.b, id, now);
            if (a != null) arrive(s, f, a, now);
            s.lastPopChange = now;
        }
    }

    /**
     * Places the figure at the edge point and looks for a live kind-1 place at the door x/z with y
     * within 1, unless the arrival is a camp. It sends the figure to the edge for 40 ticks facing
     * the door, and devStage 1 hands its next decision to devStep.
     */
    private static void arrive(SimBourg s, SimBourg.SimFig f,
                               TownDev.Arrival a, long now) {
        long dep = now + TownIntents.AHEAD;
        f.px = f.fx = a.edgeX();
        f.pz = f.fz = a.edgeZ();
        f.devDoorPoi = -1;
        f.devDoorX = a.doorX();
        f.devDoorZ = a.doorZ();
        if (!a.camp()) {
            PoiTable p = s.town.pois;
            for (int i = 0; i < p.size(); i++) {
                if (p.kind(i) == 1 && p.alive(i, now) && p.x(i) == a.doorX()
                        && p.z(i) == a.doorZ() && Math.abs(p.y(i) - a.doorY()) <= 1) {
                    f.devDoorPoi = p.id(i);
                    break;
                }
            }
        }
        f.cur = new Intent((byte) f.id, (byte) 3, -1, (byte) -1,
                (short) (a.edgeX() - s.ox), (short) (a.edgeZ() - s.oz),
                dep, dep + 40, (byte) 65, (byte) 0,
                yawToward(a.edgeX(), a.edgeZ(), a.doorX(), a.doorZ()),
                (byte) speed(s, f));
        f.nextAt = dep + 40;
        f.devStage = 1;
    }

    /**
     * Stage 1 walks to the door. With a door place it becomes a kind-1 intent and goes to stage 2;
     * without one it becomes a kind-3 spot with slot id mod 8 and the sequence ends. Stage 2 sends
     * a 20-tick kind-4 intent, then the figure waits 200 plus a hashed extra.
     */
    private static void devStep(SimBourg s, SimBourg.SimFig f, long now) {
        long depart = now + AHEAD;
        int ri = ri(s, f);
        byte flags = ri >= 0 ? TownRules.tripFlags(s.town, ri, env(s), false) : 0;
        short dx = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, f.devDoorX - s.ox));
        short dz = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, f.devDoorZ - s.oz));
        int travel = allowance(s, f, f.devDoorX, f.devDoorZ);
        if (f.devStage == 1) {
            long end = depart + travel + 60;
            Intent in;
            if (f.devDoorPoi >= 0) {
                PoiTable p = s.town.pois;
                int at = p.indexOf(f.devDoorPoi);
                // Uses the place's own yaw when it is still in the table, or else faces the door
                // from the planned position.
                byte yaw = at >= 0 ? p.yaw(at) : yawToward(f.px, f.pz, f.devDoorX, f.devDoorZ);
                in = new Intent((byte) f.id, (byte) 1, f.devDoorPoi, (byte) -1, dx, dz,
                        depart, end, (byte) 107, flags, yaw, (byte) speed(s, f));
                f.devStage = 2;
            } else {
                in = new Intent((byte) f.id, (byte) 3, -1,
                        (byte) Math.floorMod(f.id, 8), dx, dz, depart, end,
                        (byte) 107, flags, (byte) 0, (byte) speed(s, f));
                f.devStage = 0;
            }
            send(s, f, in, travel);
            f.px = f.devDoorX;
            f.pz = f.devDoorZ;
            f.nextAt = end;
            return;
        }
        f.devStage = 0;
        long end = depart + 20;
        send(s, f, new Intent((byte) f.id, (byte) 4, f.devDoorPoi, (byte) -1, dx, dz,
                depart, end, (byte) 15, flags, (byte) 0, (byte) speed(s, f)), 10);
        f.nextAt = end + 200 + SimHash.mod(SimHash.mix(f.seed, now, 81L), 400);
    }

    /**
     * Recomputes wanted trades on the first slot-0 call of a new day, when the garrison changes,
     * or on the 20 ticks where now/20 mod 30 equals floorMod(id, 30). For id 7 those are ticks
     * 140..159 of each 600-tick cycle. decide applies the results later.
     */
    private static void trades(SimBourg s, ServerLevel level, long now) {
        int count = s.effectivePop;
        if (count <= 0) return;
        long day = day(level);
        // A negative tradeDay means no day recorded yet, so the first slot-0 call only records the
        // day.
        boolean dawn = s.slot == 0 && s.tradeDay >= 0 && day != s.tradeDay;
        if (s.slot == 0) s.tradeDay = (int) day;
        int[] forced = TownTrades.forced(s.b, count);
        boolean garrison = TownTrades.garrisonChanged(s.b.id, forced);
        if (!dawn && !garrison && now / 20 % 30 != Math.floorMod(s.b.id, 30)) return;
        byte[] out = assign(s, count, now, day);
        if (dawn) rotate(s, count, now, day, out, forced);
        keepChildren(s, count, out, forced);
        for (int id = 0; id < count && id < s.desired.length; id++) s.desired[id] = out[id];
    }

    /**
     * Moves figures whose non-common trade exceeds its wanted count to the first wanted trade
     * still short that fits the figure's seed-based sex. Only figures indoors, not forced and not
     * outside are moved. Trade 36, common trades and, with forced trades present, military ones
     * are never targets.
     */
    private static void rotate(SimBourg s, int count, long now, long day,
                               byte[] out, int[] forced) {
        // Skipped while any place is of unknown kind.
        if (TownPoiScanner.unknown(s) > 0) return;
        Bourg b = s.b;
        List<TradeRules.Kind> kinds = TownTrades.devKinds(b,
                TradeRules.kinds(s.town.pois, now, TownPool.phase(b), b.ambiance));
        byte[] want = TradeRules.wanted(kinds, count, day, TownPool.salt(b),
                TradeRules.newTrades(b.placeSeen, now, NEW_PLACE_TICKS), forced, TownDev.active(b));
        // 256 buckets indexed by unsigned trade byte.
        int[] wantCount = new int[256];
        int[] have = new int[256];
        for (byte t : want) wantCount[t & 0xFF]++;
        for (int id = 0; id < count; id++) have[out[id] & 0xFF]++;
        for (int id = 0; id < count; id++) {
            SimBourg.SimFig f = s.figs[id];
            int t = out[id] & 0xFF;
            if (f == null || outside(f, now) || TradeRules.common(t)) continue;
            if (have[t] <= wantCount[t] || isForced(forced, id)) continue;
            boolean female = TownNames.female(f.seed);
            int to = -1;
            for (byte w : want) {
                int wt = w & 0xFF;
                if (forced != null && TradeRules.military(wt)) continue;
                if (wt == 36 || TradeRules.common(wt)) continue;
                if (have[wt] >= wantCount[wt] || !TradeRules.fits(wt, female)) continue;
                to = wt;
                break;
            }
            if (to < 0) continue;
            out[id] = (byte) to;
            if (id < b.roster.length) b.roster[id] = (byte) to;
            have[t]--;
            have[to]++;
        }
        BourgRegistry reg = BourgRegistry.get();
        if (reg != null) reg.markDirty();
    }

    /**
     * Bounds-checked so ids beyond the forced array count as unforced.
     */
    private static boolean isForced(int[] forced, int id) {
        return forced != null && id >= 0 && id < forced.length && forced[id] >= 0;
    }

    /**
     * When the town has 8 or more figures and no development is active, it raises the number of
     * trade-8 figures to 2. It takes commoners, or a trade-6 figure while more than one remains,
     * but only from figures indoors and not forced.
     */
    private static void keepChildren(SimBourg s, int count, byte[] out, int[] forced) {
        if (count < 8 || TownDev.active(s.b)) return;
        int children = 0;
        int guards = 0;
        for (int id = 0; id < count; id++) {
            if (out[id] == 8) children++;
            else if (out[id] == 6) guards++;
        }
        // Uses TownService.now() for the outside test, not a time passed in.
        long now = TownService.now();
        for (int id = 0; id < count && children < 2; id++) {
            SimBourg.SimFig f = s.figs[id];
            if (f == null || outside(f, now) || isForced(forced, id)) continue;
            boolean extraGuard = out[id] == 6 && guards > 1;
            if (!TradeRules.commoner(out[id]) && !extraGuard) continue;
            out[id] = 8;
            if (id < s.b.roster.length) s.b.roster[id] = 8;
            if (extraGuard) guards--;
            children++;
            BourgRegistry reg = BourgRegistry.get();
            if (reg != null) reg.markDirty();
        }
    }

    /**
     * Shows the first change with a count of the others to the founder if online. The list is
     * cleared either way, so messages are never shown twice.
     */
    private static void notifyOwner(SimBourg s) {
        ServerPlayer owner = s.b.founder != null && TownService.server() != null
                ? TownService.server().getPlayerList().getPlayer(s.b.founder) : null;
        if (owner != null) {
            int col = 0xC9A227;
            String first = s.tradeChanges.get(0);
            String more = s.tradeChanges.size() > 1
                    ? " (+" + (s.tradeChanges.size() - 1) + " autres changements)" : "";
            RanksPopups.toast(owner, RanksPopups.glyphIcon("⚒", col),
                    Component.literal(first),
                    Component.literal("« " + s.b.name + " » : un lieu a disparu" + more)
                            .withStyle(ChatFormatting.GRAY), col);
        }
        s.tradeChanges.clear();
    }

    private static boolean happeningNear(SimBourg s) {
        EventRegistry reg = Ranks.getEvents();
        RanksConfig cfg = Ranks.getConfig();
        if (reg == null || cfg == null) return false;
        double base = cfg.getHappeningRadius();
        for (GameEvent e : reg.all()) {
            if (e.type != GameEvent.Type.HAPPENING
                    || e.state != GameEvent.State.ACTIVE
                    || !s.b.dim.equals(e.dim)) continue;
            // Zone radius is the configured base for kind "race" and double it otherwise, widened
            // by the town radius. For example, base 32 and radius 48 give reach 80, matched
            // against dist2 <= 6400.
            double zr = "race".equals(e.kind) ? base : base * 2.0;
            double reach = zr + s.b.radius;
            if (s.b.dist2(e.x, e.z) <= reach * reach) return true;
        }
        return false;
    }

    private static boolean eventMonsterNear(SimBourg s, ServerLevel level) {
        // The box spans r+16 around the origin horizontally and from 24 below to 32 above; the +1
        // on the upper corners includes the last block.
        int r = s.r + 16;
        AABB box = new AABB(s.ox - r, s.oy - 24, s.oz - r,
                s.ox + r + 1, s.oy + 32, s.oz + r + 1);
        return !level.getEntitiesOfClass(Mob.class, box,
                m -> m.isAlive() && m.getTags().contains("ranks_event_mob")).isEmpty();
    }

    /**
     * Returns {present, outside} over ids below 100 only, so guests are excluded.
     */
    static int[] counts(SimBourg s, long now) {
        int present = 0;
        int out = 0;
        for (SimBourg.SimFig f : s.figs) {
            if (f == null || f.id >= 100) continue;
            present++;
            if (outside(f, now)) out++;
        }
        return new int[]{present, out};
    }

    /**
     * Checks the reasons in the same order refreshEnv combines them; an empty string means not
     * hidden.
     */
    static String hiddenWhy(SimBourg s, long now) {
        if (s.hiddenEvent) return "evenement";
        if (s.b.chantierUntil > now) return "chantier";
        if (s.claimLost) return "hors claim";
        return "";
    }
}

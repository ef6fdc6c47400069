package com.solvinix.town;

import com.solvinix.Ranks;
import com.solvinix.api.fx.RanksPopups;
import com.solvinix.chapter.ChapterService;
import com.solvinix.events.ritual.GazetteService;
import com.solvinix.network.town.BourgReactPacket;
import com.solvinix.network.town.TownDevInfo;
import com.solvinix.network.town.TownFigure;
import com.solvinix.network.town.TownNames;
import com.solvinix.town.sim.DevRules;
import com.solvinix.town.sim.PoiTable;
import com.solvinix.town.sim.TradeRules;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Village development: inhabitants arrive one at a time while the
 * village has beds, jobs and renown to spare.
 *
 * This class is the orchestration layer: it drives the rules in
 * {@code town.sim.DevRules} and applies their answers. It owns the
 * runtime state (arrivals in flight, the waiting candidate) but not
 * the persisted fields, which live on {@link Bourg}.
 */
final class TownDev {
    private static final long ARRIVAL_TTL = 2400L;
    private static final int GOLD = 13214247;
    private static final int GREEN = 8112236;

    private TownDev() {}

    /** A newcomer walking from the village edge to his door. {@code camp}
     *  is set when the door is the camp rather than a house; {@code gare}
     *  when the edge point was provided by the station. */
    record Arrival(int id, int edgeX, int edgeZ, int doorX, int doorY, int doorZ, boolean camp, long at, boolean gare) {}

    /** Per-village runtime (not persisted). */
    private static final class Rt {
        boolean awake;
        final List<Arrival> arrivals = new ArrayList<>(2);
        /** The first postless worker standing at the edge. */
        TownDevInfo.Candidate waiting;
        long waitingSince;
        /** Last sent state, to avoid resending an unchanged HUD. */
        int lastSettled = -1;
        int lastCapacity = -1;
        int lastCap = -1;
    }

    private static final Map<Integer, Rt> RT = new HashMap<>();
    /** Villages awake during the last second. */
    private static final List<Bourg> AWAKE = new ArrayList<>();
    private static final List<ServerLevel> AWAKE_LEVELS = new ArrayList<>();

    static void clear() {
        RT.clear();
        AWAKE.clear();
        AWAKE_LEVELS.clear();
        TownEvolution.clear();
    }

    // ═══════════════════════════════════════════════════════════
    //  Per-village switch
    // ═══════════════════════════════════════════════════════════

    static boolean on(Bourg b) {
        return b != null && b.devOn();
    }

    static boolean active(Bourg b) {
        return b != null && b.settled >= 0 && b.devOn();
    }

    static boolean anyAwake() {
        return !AWAKE.isEmpty();
    }

    /** Awake villages of the last second — shared read-only list. */
    static List<Bourg> awakeBourgs() {
        // The live list is refilled every second(). Callers must read it within the same second
        // and must not modify or keep it.
        return AWAKE;
    }

    static List<ServerLevel> awakeLevels() {
        return AWAKE_LEVELS;
    }

    /** Is the village's simulation currently alive? */
    static boolean awake(Bourg b) {
        TownState s = TownService.state(b.id);
        if (s != null) return s.ready && !s.simShadow;
        SimBourg c = TownSimServer.get(b.id);
        return c != null && c.figsLive;
    }

    // ═══════════════════════════════════════════════════════════
    //  Main tick
    // ═══════════════════════════════════════════════════════════

    static void second(long now) {
        BourgRegistry reg = BourgRegistry.get();
        // Cleared before the registry check so the awake lists are empty, not stale, when there is
        // no registry.
        AWAKE.clear();
        AWAKE_LEVELS.clear();
        if (reg == null) return;
        long nowMs = System.currentTimeMillis();
        TownEvolution.tick(now);
        for (Bourg b : reg.all()) {
            if (!on(b)) {
                if (!RT.isEmpty()) RT.remove(b.id);
                continue;
            }
            // Runtime state is created lazily and only for villages with development on. Off
            // villages lose theirs just above.
            Rt rt = RT.computeIfAbsent(b.id, k -> new Rt());
            boolean awake = awake(b);
            if (!awake) {
                // Only the awake-to-asleep transition marks dirty. A village that stays asleep
                // costs nothing each second.
                if (rt.awake) {
                    rt.awake = false;
                    // Stamps the moment the village went away, for the parade credits on wake.
                    // Walkers are dropped because they would have expired by then.
                    b.devAwayMs = nowMs;
                    rt.arrivals.clear();
                    reg.markDirty();
                }
                continue;
            }
            if (b.settled < 0) {
                migrate(b, nowMs);
            }
            // A fresh village with no tutorial state keeps a population of at least 100.
            if (b.settled == 0 && !b.devLegacy && b.devTuto == 0 && b.population < 100) {
                b.population = 100;
                reg.markDirty();
            }
            if (!rt.awake) {
                rt.awake = true;
                // Wake-up: parade credits depend on how long the village was away.
                TownFields.onWake(b);
                // Parade credits only ever raise devParade, never lower it. An unset or future
                // away time gives none.
                if (b.devAwayMs > 0 && nowMs > b.devAwayMs) {
                    int credits = DevRules.paradeCredits(nowMs - b.devAwayMs);
                    if (credits > b.devParade) b.devParade = credits;
                }
                b.devAwayMs = 0;
                reg.markDirty();
            }
            AWAKE.add(b);
            AWAKE_LEVELS.add(TownService.levelOf(b.dim));
            // ── Development ──────────────────────────────────────
            TownBuildings.second(b, now);
            // Adds 20 per second, the same unit as gapTicks (default 6000). The ceiling of
            // 1,000,000 stops a long-idle village from overflowing the int. arrive() resets it to
            // 0.
            b.devGapAcc = Math.min(1_000_000, b.devGapAcc + 20);
            rt.arrivals.removeIf(a -> now - a.at() > ARRIVAL_TTL);
            arrivals(b, rt, now);
            TownEvolution.second(b, now);
            legacyLine(b);
            String chap = ChapterService.crierLine(b);
            if (chap != null) crier(b, chap, now);
            TownCamp.second(b, now);
            TownFields.second(b);
            TownSpecials.second(b, now);
            updateTier(b, now);
            // Radius growth, staggered by village id (every 30 s).
            if (Math.floorMod(now / 20L + b.id * 13L, 30) == 0) grow(b);
            // Periodic persistence of the runtime fields (every 60 s).
            if (Math.floorMod(now / 20L + b.id, 60) == 0) reg.markDirty();
        }
        // Runtime cleanup when bourgs disappear.
        if (RT.size() > reg.size() + 8) {
            RT.keySet().removeIf(id -> reg.get(id) == null);
        }
    }

    // ═══════════════════════════════════════════════════════════
    //  Founding (village promotion)
    // ═══════════════════════════════════════════════════════════

    /** Apply development to a freshly promoted village: no settled
     *  inhabitants yet, founding parade credits. */
    static void initFounding(Bourg b) {
        // Villages without development keep their current fields untouched.
        if (!b.devOn()) return;
        b.settled = 0;
        b.devLegacy = false;
        b.devArrivals = 0;
        b.devParade = 5;
        b.devTuto = 0;
        b.population = 100;
        b.radius = TownCamp.startRadius();
        b.devGapAcc = 0;
        b.devTier = 0;
        if (!b.staff) {
            // Only player villages are reported to the gazette.
            GazetteService.noteVillage("fonde", b.id, b.name, b.founderName);
        }
    }

    /** One-shot: switch the existing inhabitants of the village's team
     *  (or the village alone) to the development registry. */
    private static void migrate(Bourg b, long nowMs) {
        BourgRegistry reg = BourgRegistry.get();
        List<Bourg> team = b.team != null && reg != null
                ? reg.ofTeam(b.team) : List.of(b);
        if (team.isEmpty()) team = List.of(b);
        // legacyTeam returns rows parallel to team. old[0][i] is the legacy inhabitant count
        // logged as "were", and old[1][i] is the threshold compared to population.
        int[][] old = TownPool.legacyTeam(team);
        for (int i = 0; i < team.size(); i++) {
            Bourg o = team.get(i);
            // Only unmigrated members with development on are converted. The whole team switches
            // in the pass of whichever member wakes first.
            if (o.settled >= 0 || !o.devOn()) continue;
            int eff = old[0][i];
            o.settled = Math.min(100,
                    DevRules.migrate(eff));
            o.devLegacy = true;
            o.devLegacyShown = false;
            // Counts at least 3 arrivals so the gap rule treats a migrated village as already
            // started.
            o.devArrivals = Math.max(o.devArrivals, 3);
            if (o.population >= old[1][i]) {
                o.population = 100;
            }
            o.devGapAcc = 0;
            Ranks.LOGGER.info("[bourg] town development on for bourg #{} ({}): {} inhabitants (legacy, were {})",
                    o.id, o.name, o.settled, eff);
        }
        TownPool.invalidate(b.team);
        if (reg != null) reg.markDirty();
    }

    // ═══════════════════════════════════════════════════════════
    //  Capacity / renown cap
    // ═══════════════════════════════════════════════════════════

    /** Beds from valid houses (see {@link DevRules#capacity}); a staff
     *  village with a fixed population ({@link #staffPop}) has at least
     *  that many. */
    static int capacity(Bourg b) {
        int beds = DevRules.capacity(TownBuildings.places(b), TownBuildings.validCount(b));
        return staffPop(b) >= 0 ? Math.max(beds, staffPop(b)) : beds;
    }

    /** Fixed population of a team-less village, capped to
     *  {@code TownPool.staffPopMax()}, or -1 when none is set. */
    static int staffPop(Bourg b) {
        return b.team == null && b.devStaffPop >= 0
                ? Math.min(b.devStaffPop, TownPool.staffPopMax()) : -1;
    }

    /** Renown cap: what the team's pool, monuments and evolution renown
     *  allow, minus what the team's other villages already take, at
     *  most 100. Team-less villages use the fixed or staff maximum. */
    static int cap(Bourg b) {
        if (b.team == null) return staffPop(b) >= 0 ? staffPop(b) : TownPool.staffPopMax();
        TownPool.Pool p = TownPool.of(b.team);
        var cfg = Ranks.getConfig();
        double scale = cfg != null ? cfg.getTownLifePoolScale() : 2.0;
        int poolCap = cfg != null ? cfg.getTownLifeTeamPoolCap() : 100;
        int monuments = DevRules.monuments(TownSpecials.validTypes(b))
                + TownEvolution.renown(b);
        int total = DevRules.renownCap(
                p.base(), p.grade(), monuments,
                p.group(), p.fame(), scale, poolCap);
        return Math.max(0, Math.min(100, total - TownPool.usedByOthers(b)));
    }

    // ═══════════════════════════════════════════════════════════
    //  Arrivals
    // ═══════════════════════════════════════════════════════════

    private static void arrivals(Bourg b, Rt rt, long now) {
        BourgRegistry reg = BourgRegistry.get();
        var cfg = Ranks.getConfig();
        int settled = b.settled;
        int capacity = capacity(b);
        int cap = cap(b);
        boolean changed = settled != rt.lastSettled
                || capacity != rt.lastCapacity || cap != rt.lastCap;
        // Slots run 0..99, and the next newcomer takes slot settled. At 100 nobody more arrives,
        // but a capacity or cap change still reaches the HUD.
        int id = settled; // next free slot = current population
        if (id >= 100) {
            clearWaiting(b, rt);
            if (changed) notifyChanged(b, rt, capacity, cap);
            return;
        }
        // Same seed the client will roll: name and sex match.
        int seed = TownPool.stableSeed(b, id);
        boolean female = TownNames.female(seed);
        int trade = trade(b, id, female,
                kinds(b, now));
        // The five founders always count as having a job.
        boolean job = id < 5 || trade >= 0;
        int gapTicks = cfg != null ? cfg.getTownDevArrivalGapTicks() : 6000;
        // The gap shrinks or grows with the arrival count and the parade credits left, so a
        // founding parade or a wake-up parade brings the first inhabitants in quicker.
        boolean gapOk = b.devGapAcc >= DevRules.gap(b.devArrivals, b.devParade, gapTicks);
        int dayMax = cfg != null ? cfg.getTownDevArrivalsPerDay() : 6;
        // Founders never count against the daily budget. This matches arrive(), which does not
        // increment devDayN for them.
        int dayCount = id < 5 ? 0 : ownerDay(b);

        int verdict = DevRules.arrival(settled, capacity, cap, job, gapOk, dayCount, dayMax);
        // 3 = candidate waits at the edge, 0 = arrival
        if (verdict == 3) {
            waiting(b, rt, id, seed, female, now);
        } else {
            clearWaiting(b, rt);
        }
        if (verdict == 0) {
            arrive(b, rt, id, seed, trade, now);
            // Recomputed so the HUD gets the value after the settlement.
            capacity = capacity(b);
            changed = true;
        }
        if (changed) notifyChanged(b, rt, capacity, cap);
        if (reg != null && verdict == 0) reg.markDirty();
    }

    /** Trade for arrival #id, or -1 (postless worker). Founders keep
     *  their founding trade, adapted to their sex when possible. Later
     *  arrivals take a free job, then a peasant post, then a common
     *  trade under quota. */
    private static int trade(Bourg b, int id, boolean female, List<TradeRules.Kind> kinds) {
        if (id < 5) {
            int t = DevRules.FOUNDING[id];
            // A founding trade that does not fit the rolled sex is adapted if it is a common
            // trade, otherwise dropped to -1.
            if (!TradeRules.fits(t, female))
                t = TradeRules.commoner(t) ? TradeRules.adapt((byte) t, female) : -1;
            return t;
        }
        int t = kinds == null ? -1 : DevRules.freeJob(kinds, b.roster, id, female);
        // Peasant while field posts remain.
        if (t < 0 && DevRules.peasants(b.roster, id) < TownFields.posts(b)) {
            // Peasant trade by sex, used only while field posts outnumber the peasants already on
            // the roster.
            t = female ? 1 : 0;
        }
        if (t < 0 && DevRules.commonsUnderQuota(b.roster, id)) {
            t = DevRules.commonFor(b.roster, id, female);
        }
        return t;
    }

    /** Staff command: bring a team-less staff village's population to
     *  {@code n} at once. The count is stored as the village's fixed
     *  population ({@link #staffPop}); {@code n < 0} removes it and lets
     *  the village grow by itself again. */
    static String staffPopulate(Bourg b, int n, long now) {
        if (b.team != null || !b.staff) {
            return "« " + b.name
                    + " » est un village de joueur : peupler ne sert qu'aux villages du staff.";
        }
        var reg = BourgRegistry.get();
        if (n < 0) {
            b.devStaffPop = -1;
            if (reg != null) reg.markDirty();
            changed(b);
            return "« " + b.name + " » grandit de nouveau tout seul (lits + emplois).";
        }
        int max = TownPool.staffPopMax();
        // n is clamped to 0..max. want < n later reports that the ceiling was hit.
        int want = Math.max(0, Math.min(n, max));
        b.devStaffPop = want;
        if (!b.devOn()) {
            b.population = want;
            TownPool.invalidate(b.team);
            if (reg != null) reg.markDirty();
            changed(b);
            return "« " + b.name + " » (developpement off) : " + want + " habitants"
                    + (want < n ? " (plafond " + max + ")" : "") + ".";
        }
        if (b.settled < 0) migrate(b, System.currentTimeMillis());
        Rt rt = RT.computeIfAbsent(b.id, k -> new Rt());
        int before = b.settled;
        int came = 0;
        int left = 0;
        List<TradeRules.Kind> kinds = kinds(b, now);
        // Grow: settle free slots, each with a trade like a normal arrival;
        // only the first six walk in.
        while (b.settled < want && b.settled < 100) {
            int id = b.settled;
            int seed = TownPool.stableSeed(b, id);
            int trade = trade(b, id, TownNames.female(seed), kinds);
            settle(b, rt, id, trade, now, came < 6);
            came++;
        }
        // Shrink: the last slots leave, their roster byte, evolution
        // record and wedding state cleared.
        while (b.settled > want) {
            int id = b.settled - 1;
            b.settled = id;
            if (id < b.roster.length) b.roster[id] = -1;
            b.evo.reset(id);
            TownWeddings.forget(b, id);
            rt.arrivals.removeIf(a -> a.id() == id);
            left++;
        }
        // Raised to 100 only when population is below both 100 and the target.
        if (b.population < 100 && b.population < want) {
            b.population = 100;
        }
        clearWaiting(b, rt); // slots just changed: the waiting figure may be obsolete
        TownPool.invalidate(b.team);
        if (reg != null) reg.markDirty();
        changed(b);
        // One crier line for the whole batch.
        if (came > 0) {
            crier(b, "Oyez ! " + came + (came > 1 ? " nouveaux habitants s'installent"
                            : " nouvel habitant s'installe") + " a " + clip(b.name, 24) + " !", now);
        }
        Ranks.LOGGER.info("[bourg] staff populate bourg #{} ({}): {} -> {} inhabitants",
                b.id, b.name, before, b.settled);
        String cap = want < n ? " (plafond staffVillagePopMax : " + max + ")" : "";
        return "« " + b.name + " » : " + before + " -> " + b.settled + " habitants" + cap
                + (came > 0 ? ", " + came + " arrive(s)" : "")
                + (left > 0 ? ", " + left + " parti(s)" : "")
                + ". Tous loges, sans lits.";
    }

    /** Settle one inhabitant slot directly (staff populate): roster
     *  byte, fresh evolution slot, and — when {@code walk} — an arrival
     *  walking to its door. No capacity, gap or daily budget. */
    private static void settle(Bourg b, Rt rt, int id, int trade, long now, boolean walk) {
        // Unlike arrive(), this does not touch the gap, parade, arrival or daily counters, so a
        // staff batch does not slow later normal arrivals.
        b.settled = id + 1;
        if (id < b.roster.length) {
            b.roster[id] = trade >= 0 ? (byte) trade : (byte) -1;
        }
        b.evo.reset(id);
        TownWeddings.forget(b, id);
        rt.arrivals.removeIf(a -> a.id() == id);
        // At most 8 walkers are kept per village. Extra settlements simply have no walk.
        if (walk && rt.arrivals.size() < 8) {
            int[] door = foyerDoor(b, id);
            int[] edge = TownGare.arrivalPoint(b, door[0], door[2], id);
            rt.arrivals.add(new Arrival(id, edge[0], edge[1],
                    door[0], door[1], door[2], door[3] != 0, now, edge[2] != 0));
        }
    }

    private static void notifyChanged(Bourg b, Rt rt, int capacity, int cap) {
        rt.lastSettled = b.settled;
        rt.lastCapacity = capacity;
        rt.lastCap = cap;
        changed(b);
    }

    /** Hireable trade kinds of the village plus those of its special
     *  buildings, or null when neither grid nor simulation is ready. */
    static List<TradeRules.Kind> kinds(Bourg b, long now) {
        int phase = TownPool.phase(b);
        TownState s = TownService.state(b.id);
        // The grid is preferred over the simulation here, while placeTable prefers the simulation.
        if (s != null && s.grid.built) {
            return DevRules.devKinds(
                    TownTrades.kinds(s.grid, phase, b.ambiance),
                    TownSpecials.kinds(b));
        }
        SimBourg c = TownSimServer.get(b.id);
        if (c != null && c.ready) {
            return DevRules.devKinds(
                    TradeRules.kinds(c.town.pois, now, phase, b.ambiance),
                    TownSpecials.kinds(b));
        }
        return null;
    }

    /** Arrivals since local midnight, summed over the team. */
    static int ownerDay(Bourg b) {
        // The day key uses the server's local calendar. The count resets at local midnight, not
        // after 24 h of play.
        long today = LocalDate.now().toEpochDay();
        var reg = BourgRegistry.get();
        if (b.team != null && reg != null) {
            int n = 0;
            for (Bourg o : reg.ofTeam(b.team)) {
                // Only entries stamped with today's key count. A member's stale count from an
                // earlier day is ignored without being reset.
                if (o.devDayKey == today) n += o.devDayN;
            }
            return n;
        }
        return b.devDayKey == today ? b.devDayN : 0;
    }

    /** Perform one settlement + spawn its arrival walk. */
    private static void arrive(Bourg b, Rt rt, int id, int seed, int trade, long now) {
        boolean founder = id < 5;
        b.settled = id + 1;
        b.devGapAcc = 0;
        if (b.devParade > 0) b.devParade--;
        if (!founder) {
            b.devArrivals++;
            long today = LocalDate.now().toEpochDay();
            if (b.devDayKey != today) {
                b.devDayKey = today;
                b.devDayN = 0;
            }
            b.devDayN++;
        }
        if (id < b.roster.length) {
            b.roster[id] = trade >= 0 ? (byte) trade : (byte) -1;
        }
        b.evo.reset(id);
        TownWeddings.forget(b, id);
        clearWaiting(b, rt);

        int[] door = foyerDoor(b, id);
        int[] edge = TownGare.arrivalPoint(b, door[0], door[2], id);
        // Replaces any earlier walk for the same slot before adding the new one.
        rt.arrivals.removeIf(a -> a.id() == id);
        if (rt.arrivals.size() < 8) {
            rt.arrivals.add(new Arrival(id, edge[0], edge[1], door[0], door[1], door[2], door[3] != 0, now, edge[2] != 0));
        }
        TownPool.invalidate(b.team);

        String name = TownNames.calledName(trade >= 0 ? trade : 0, seed);
        String what = trade >= 0 ? TownFigure.metierName(trade) : "habitant";
        crier(b, "Oyez ! " + clip(name, 20) + " s'installe a " + clip(b.name, 24) + " !", now);
        // Toast: the gender of the named inhabitant.
        boolean she = TownNames.female(seed);
        toastOwner(b, "\u2302", name + " (" + what + ") s'est installe" + (she ? "e" : ""),
                "\u00ab " + b.name + " \u00bb : " + b.settled + " habitants, " + capacity(b) + " lits",
                GREEN);
        Ranks.LOGGER.debug("[bourg] arrival #{} in bourg #{}: {} ({})", id, b.id, name, what);
    }

    /** Door of inhabitant #villager as {@code {x, y, z, campFlag}}: the
     *  first ones lodge at the camp (the village centre, flag 1), the
     *  next fill the valid houses in order, overflow goes to the last
     *  house. */
    private static int[] foyerDoor(Bourg b, int villager) {
        List<Bourg.DevHouse> houses = TownBuildings.valid(b);
        int rem = villager;
        // DevRules.camp decides how many first inhabitants lodge at the camp. Say it returns 4 and
        // the houses hold 2 and 3: villagers 0-3 get the camp, 4-5 the first house, 6-8 the
        // second, and 9 and up the last house. With no houses, everyone gets the camp.
        int slot = DevRules.camp(houses.size());
        if (rem >= slot) {
            rem -= slot;
            for (Bourg.DevHouse h : houses) {
                if (rem < h.cap) return new int[]{h.doorX, h.doorY, h.doorZ, 0};
                rem -= h.cap;
            }
            if (!houses.isEmpty()) {
                // Overflow: anchor to the last house.
                Bourg.DevHouse h = houses.get(houses.size() - 1);
                return new int[]{h.doorX, h.doorY, h.doorZ, 0};
            }
        }
        return new int[]{b.x, b.y, b.z, 1};
    }

    /** A point near the village edge, in the direction from the centre
     *  to (tx, tz). */
    static int[] edgePoint(Bourg b, int tx, int tz, int id) {
        double dx = tx - b.x;
        double dz = tz - b.z;
        // A target within 2 blocks of the centre has no usable direction. A bearing derived from
        // the village and slot is used instead, so the same slot always leaves from the same side.
        if (dx * dx + dz * dz < 4) {
            // Target at the centre: bearing seeded by (village, id).
            double a = Math.floorMod(TownNames.mix(b.id * 0x3D1 + id * 0x83), 360)
                    * Math.PI / 180.0;
            dx = Math.cos(a);
            dz = Math.sin(a);
        }
        double len = Math.sqrt(dx * dx + dz * dz);
        // Lands 2 blocks inside the radius, and never closer than 2 blocks to the centre. For
        // example, centre (0,0), target (30,40), radius 20: len 50, re 18, giving (11, 14).
        double re = Math.max(2, b.radius - 2);
        return new int[]{b.x + (int) Math.round(dx / len * re),
                b.z + (int) Math.round(dz / len * re)};
    }

    /** Take one pending arrival (null when absent or expired). */
    static Arrival takeArrival(Bourg b, int id, long now) {
        Rt rt = RT.get(b.id);
        if (rt == null || rt.arrivals.isEmpty()) return null;
        for (int i = 0; i < rt.arrivals.size(); i++) {
            Arrival a = rt.arrivals.get(i);
            if (a.id() == id) {
                rt.arrivals.remove(i);
                // The arrival is removed even when expired. In that case null is returned, so it
                // can never be taken twice.
                return now - a.at() <= ARRIVAL_TTL ? a : null;
            }
        }
        return null;
    }

    // ═══════════════════════════════════════════════════════════
    //  Waiting candidate
    // ═══════════════════════════════════════════════════════════

    private static void waiting(Bourg b, Rt rt, int id, int seed, boolean female, long now) {
        // Priority: a missing job, then a missing productive trade, then
        // a missing street; otherwise a default trade by sex.
        int[] miss = DevRules.missingJob(placeTable(b), now, TownPool.phase(b), b.ambiance, female);
        // Each later check runs only when the earlier one found nothing, which gives the priority
        // order.
        int prod = miss == null ? TownProdProbes.missingTrade(b) : -1;
        int street = miss == null && prod < 0 ? TownStreets.missingTrade(b) : -1;
        int trade = miss != null ? miss[0]
                : prod >= 0 ? prod
                : (street >= 0 ? street : (female ? 16 : 3));
        String text;
        if (miss != null) {
            text = DevRules.waitLine(miss[0], miss[1]);
        } else if (prod >= 0) {
            text = TownProdProbes.waitLine(prod);
        } else if (street >= 0) {
            text = "Je suis cantonnier, mais il n'y a pas de rue pavee ici.";
        } else {
            text = "Je suis " + TownFigure.metierName(trade)
                    + ", mais tous les postes sont pris ici.";
        }

        TownDevInfo.Candidate cur = rt.waiting;
        // Same slot, trade and text means nothing to resend. The edge point is recomputed only
        // when something changed.
        if (cur != null && cur.figId() == id && cur.trade() == trade
                && cur.text().equals(text)) {
            return; // unchanged: no resend
        }
        int[] edge; // toward the newest house, else the centre
        List<Bourg.DevHouse> houses = TownBuildings.valid(b);
        if (!houses.isEmpty()) {
            Bourg.DevHouse h = houses.get(houses.size() - 1);
            edge = edgePoint(b, h.doorX, h.doorZ, id);
        } else {
            edge = edgePoint(b, b.x, b.z, id);
        }
        int y = surface(b, edge[0], edge[1]);
        // Position is sent as offsets from the village centre, narrowed to short.
        rt.waiting = new TownDevInfo.Candidate((byte) id, seed, (byte) trade,
                (short) (edge[0] - b.x), (short) (y - b.y), (short) (edge[1] - b.z),
                text);
        // The owner is toasted only when a candidate first appears. Later changes to its trade or
        // text update silently.
        if (cur == null) {
            rt.waitingSince = now;
            toastOwner(b, "?", "Un " + TownFigure.metierName(trade) + " attend au bord de \u00ab "
                    + b.name + " \u00bb", text, GOLD);
        }
        changed(b);
    }

    /** Forget the village's waiting candidate, if any. */
    static void dropWaiting(Bourg b) {
        Rt rt = RT.get(b.id);
        if (rt != null) clearWaiting(b, rt);
    }

    private static void clearWaiting(Bourg b, Rt rt) {
        if (rt.waiting == null) return;
        rt.waiting = null;
        changed(b);
    }

    /** The village's POI table: the simulation's, else one built from
     *  the grid's POI kinds (no positions), else null. */
    static PoiTable placeTable(Bourg b) {
        SimBourg c = TownSimServer.get(b.id);
        if (c != null) return c.town.pois;
        TownState s = TownService.state(b.id);
        if (s == null || !s.grid.built) return null;
        PoiTable t = new PoiTable();
        int n = 0;
        // At most 1024 entries. Ids start at 1 and positions are left at zero, since the grid
        // holds only kinds.
        for (int p = 0; p < s.grid.poiCount && n < 1024; p++, n++) {
            t.put(p + 1, s.grid.poiKind[p], 0, 0, 0, 0, Long.MIN_VALUE);
        }
        return t;
    }

    /** Surface y at (x,z); the village's y when the chunk is not loaded
     *  or the surface is more than 24 blocks away from it. */
    private static int surface(Bourg b, int x, int z) {
        ServerLevel level = TownService.levelOf(b.dim);
        // getChunkNow never loads a chunk. An unloaded one gives null and falls back to the
        // village's y.
        var c = level != null ? level.getChunkSource().getChunkNow(x >> 4, z >> 4) : null;
        if (c == null) return b.y;
        int y = c.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                x & 15, z & 15) + 1;
        return Math.abs(y - b.y) > 24 ? b.y : y;
    }

    // ═══════════════════════════════════════════════════════════
    //  Maturity tier
    // ═══════════════════════════════════════════════════════════

    /** Housed = settled inhabitants that have a bed. */
    private static int housed(Bourg b) {
        // settled is -1 before migration, hence the clamp at 0. Inhabitants beyond capacity are
        // not housed.
        return Math.min(Math.max(0, b.settled), capacity(b));
    }

    /** Maturity tier. Inactive villages derive it from housing; active
     *  ones read the cached {@link Bourg#devTier}, stamped from housing
     *  on first read when unset. */
    static int tier(Bourg b) {
        int pop = DevRules.tier(housed(b), TownBuildings.validCount(b));
        if (!active(b)) return pop;
        // Lazily stamped, so a mere read can mark the registry dirty.
        if (b.devTier < 0) {
            b.devTier = pop;
            var reg = BourgRegistry.get();
            if (reg != null) reg.markDirty();
        }
        return b.devTier;
    }

    /** Bitmask of the tier requirements the village already meets:
     *  house, field, well, and the special buildings that take part in
     *  the tier road. */
    static int tierHas(Bourg b) {
        int has = 0;
        int mask = TownSpecials.validMask(b);
        if (TownBuildings.validCount(b) > 0) has |= 1;
        boolean fields = TownFields.validCount(b) > 0;
        // Any tutorial state other than 0, negative included, counts as the field step.
        if (b.devTuto < 0 || b.devTuto > 0 || fields) has |= 2;
        if (fields) has |= 8;
        // Well: tutorial step reached, a special building, or a well place near the centre.
        boolean well = b.devTuto >= 4 || (mask & 0x100) != 0;
        if (!well) {
            well = TownBuildings.placeNear(b, 10, b.x, b.z,
                    Math.min(64, b.radius)) != null;
        }
        if (well) has |= 4;
        if ((mask & 1) != 0) has |= 0x10;
        if ((mask & 2) != 0) has |= 0x20;
        if ((mask & 8) != 0) has |= 0x40;
        if ((mask & 0x10) != 0) has |= 0x80;
        if ((mask & 0x800) != 0) has |= 0x100;
        return has;
    }

    /** Count of valid special buildings outside the tier road. */
    static int tierOthers(Bourg b) {
        int named = 2331; // specials already counted by tierHas
        // 2331 is 0x800 | 0x100 | 0x10 | 8 | 2 | 1, the special bits tierHas already maps onto its
        // own flags. Keep it in step with tierHas, or those specials get counted twice.
        return Integer.bitCount(TownSpecials.validMask(b) & ~named);
    }

    /** The next tier's missing-requirements line, or "" when the
     *  village is not active. */
    static String nextTierLine(Bourg b) {
        if (!active(b)) return "";
        return DevRules.nextTierLine(tier(b), housed(b),
                TownBuildings.validCount(b), tierHas(b), tierOthers(b));
    }

    /** Missing-requirements mask of the next tier, 0 past the last tier. */
    static int nextTierMissing(Bourg b) {
        int t = tier(b) + 1;
        // Tiers run 0..4, so there is no next tier past 4.
        return t > 4 ? 0 : DevRules.tierMissing(t, housed(b),
                TownBuildings.validCount(b), tierHas(b), tierOthers(b));
    }

    /** Promote the tier when housing allows it and the requirements are
     *  met; announces the promotion. */
    private static void updateTier(Bourg b, long now) {
        int cur = tier(b);
        if (cur >= 4) return;
        // Cheap housing check first. Requirements are evaluated only when housing alone would
        // allow a higher tier.
        if (DevRules.tier(housed(b), TownBuildings.validCount(b)) <= cur) return;
        int next = DevRules.promote(cur, housed(b), TownBuildings.validCount(b), tierHas(b), tierOthers(b));
        if (next <= cur) return;
        b.devTier = next;
        var reg = BourgRegistry.get();
        if (reg != null) reg.markDirty();
        // Tier 4's name takes the feminine article.
        final String name = (next == 4 ? "une " : "un ") + DevRules.TIER_NAMES[next];
        toastOwner(b, "\u2691", "\u00ab " + b.name + " \u00bb devient " + name + " !",
                "Ton village peut s'agrandir jusqu'a "
                        + TownCamp.maxRadius(b) + " blocs", GREEN);
        crier(b, "Oyez ! " + clip(b.name, 30) + " devient " + name + " !", now);
        GazetteService.noteVillage("palier", b.id, b.name, "devient " + name);
        changed(b);
    }

    // ═══════════════════════════════════════════════════════════
    //  Free workshop
    // ═══════════════════════════════════════════════════════════

    /** Team-less staff village with the free flag set. */
    static boolean freeWorkshop(Bourg b) {
        return b != null && b.staff && b.team == null
                && b.devFree != 0;
    }

    /** Staff: set the tier directly (0..4) and grow the radius as far as
     *  it fits. The blocking village, if any, is remembered for
     *  {@link #radiusLine}. */
    static String setTier(Bourg b, int tier, long now) {
        if (!active(b)) {
            return "\u00ab " + b.name
                    + " \u00bb n'a pas le developpement (dev on d'abord, /rank admin village dev on).";
        }
        int t = Math.max(0, Math.min(4, tier));
        // The old tier is read before the overwrite, for the log and the reply.
        int old = tier(b);
        b.devTier = t;
        var reg = BourgRegistry.get();
        if (reg != null) reg.markDirty();
        String[] why = new String[1];
        int target = TownCamp.maxRadius(b);
        int fit = TownService.largestFit(b, target, why);
        var cfg = Ranks.getConfig();
        int r = DevRules.radiusAfterTier(b.radius, t,
                cfg != null ? cfg.getTownHameauRadius() : DevRules.TIER_RADII[0], fit);
        // Radius only ever grows here. Lowering the tier never shrinks it.
        if (r > b.radius) TownService.applyRadius(b, r);
        if (why[0] != null && b.radius < target) BLOCKED.put(b.id, why[0]);
        else BLOCKED.remove(b.id);
        changed(b);
        Ranks.LOGGER.info("[bourg] staff tier of #{} ({}): {} -> {}",
                b.id, b.name, DevRules.TIER_NAMES[old], DevRules.TIER_NAMES[t]);
        return "\u00ab " + b.name + " \u00bb : " + DevRules.TIER_NAMES[old] + " -> "
                + DevRules.TIER_NAMES[t] + " \u00b7 rayon " + b.radius
                + (why[0] != null && b.radius < target
                        ? " (" + target + " possible si le village s'eloigne de \u00ab "
                                + clip(why[0], 24) + " \u00bb)" : "")
                + ".";
    }

    // ═══════════════════════════════════════════════════════════
    //  Radius growth
    // ═══════════════════════════════════════════════════════════

    /** Name of what last blocked a village's radius growth, by bourg id. */
    private static final Map<Integer, String> BLOCKED = new HashMap<>();

    /** Grow a non-staff active village's radius toward its tier's
     *  maximum, as far as it fits. */
    static void grow(Bourg b) {
        if (b.staff || !active(b)) return;
        int target = TownCamp.maxRadius(b);
        // A village at or above its target has nothing blocking it, so any note is dropped.
        if (b.radius >= target) { BLOCKED.remove(b.id); return; }
        String[] why = new String[1];
        int r = TownService.largestFit(b, target, why);
        // Past 512 notes the table is wiped whole. A village's note comes back at its next grow
        // check.
        if (BLOCKED.size() > 512) BLOCKED.clear(); // bounded note table
        if (why[0] != null && r < target) BLOCKED.put(b.id, why[0]);
        else BLOCKED.remove(b.id);
        if (r > b.radius) {
            Ranks.LOGGER.info("[bourg] #{} {} grows to its tier's radius {} -> {}",
                    b.id, b.name, b.radius, r);
            TownService.applyRadius(b, r);
            changed(b);
        }
    }

    /** Names what blocks the radius growth, or "" when nothing does. */
    static String radiusLine(Bourg b) {
        String who = BLOCKED.get(b.id);
        int target = TownCamp.maxRadius(b);
        if (who != null && b.radius < target) {
            return "Rayon " + b.radius + " (" + target
                    + " possible si tu t'eloignes de \u00ab "
                    + clip(who, 24) + " \u00bb)";
        }
        return "";
    }

    // ═══════════════════════════════════════════════════════════
    //  Wire sync
    // ═══════════════════════════════════════════════════════════

    /** The village's development block: settled, capacity, renown cap,
     *  the waiting candidate if any, works and lives. */
    static TownDevInfo info(Bourg b) {
        if (!active(b)) return TownDevInfo.NONE;
        Rt rt = RT.get(b.id);
        List<TownDevInfo.Candidate> c = rt != null && rt.waiting != null
                ? List.of(rt.waiting) : List.of();
        byte flags = (byte) (1
                | (b.devLegacy ? 2 : 0));
        return new TownDevInfo(flags, (short) b.settled, (short) capacity(b),
                (short) cap(b), c, works(b), TownEvolution.lives(b));
    }

    /** Special buildings (at most 24), fields (at most 16) and pens,
     *  coordinates relative to the village. */
    private static TownDevInfo.Works works(Bourg b) {
        List<TownDevInfo.Special> sp = new ArrayList<>(b.devSpecials.size());
        for (Bourg.DevSpecial h : b.devSpecials) {
            // The wire carries at most 24 specials and 16 fields. Extra entries are not sent.
            if (sp.size() >= 24) break;
            sp.add(new TownDevInfo.Special((byte) h.type, h.valid ? (byte) 1 : 0,
                    (byte) h.level, (byte) Math.min(127, h.posts),
                    rel(h.ax - b.x), rel(h.ay - b.y), rel(h.az - b.z)));
        }
        List<TownDevInfo.Field> fl = new ArrayList<>(b.devFields.size());
        for (Bourg.DevField f : b.devFields) {
            if (fl.size() >= 16) break;
            byte flags = (byte) ((f.valid ? 1 : 0) | (f.watered ? 2 : 0));
            fl.add(new TownDevInfo.Field(rel(f.x - b.x), rel(f.y - b.y), rel(f.z - b.z),
                    rel(f.cells), rel(f.planted), rel(f.mature), flags, f.mainCrop()));
        }
        var p = b.devPens;
        return new TownDevInfo.Works((byte) TownSpecials.request(b), sp, fl,
                (byte) TownFields.posts(b),
                (byte) Math.min(127, p.sheepTotal()), (byte) p.chickens,
                (byte) p.cows, (byte) p.pigs, (byte) p.goats,
                (byte) tier(b), nextTierMissing(b), nextTierLine(b));
    }

    /** Clamp to the short range instead of wrapping. */
    private static short rel(int v) { return (short) Math.max(-32768, Math.min(32767, v)); }

    static void changed(Bourg b) {
        TownService.devChanged(b);
    }

    // ═══════════════════════════════════════════════════════════
    //  House hooks
    // ═══════════════════════════════════════════════════════════

    static void onHouseValidated(Bourg b, Bourg.DevHouse h) {
        if (!active(b)) return;
        int cap = capacity(b);
        toastOwner(b, "\u2302",
                "Maison validee : +" + h.cap + (h.cap > 1 ? " places" : " place"),
                "\u00ab " + b.name + " \u00bb : " + b.settled + "/" + cap
                        + " habitants", GREEN);
        crier(b, "Oyez ! Une maison neuve a " + clip(b.name, 40) + " !", TownService.now());
        TownCamp.onHouse(b, TownService.now());
        changed(b);
    }

    static void onHouseLost(Bourg b, Bourg.DevHouse h) {
        if (!active(b)) return;
        int cap = capacity(b);
        // Losing beds never evicts anyone. The surplus just shows as homeless.
        int homeless = Math.max(0, b.settled - cap);
        toastOwner(b, "\u2302", "Une maison n'est plus habitable",
                "\u00ab " + b.name + " \u00bb (" + h.doorX + " " + h.doorY + " " + h.doorZ + ")"
                        + (homeless > 0 ? " : " + homeless + " sans lit, personne ne part" : ""),
                GOLD);
        changed(b);
    }

    static void onCapacityChanged(Bourg b) {
        if (active(b)) changed(b);
    }

    /** Once per migrated village: tell the owner, when near the village,
     *  that the inhabitants are there. */
    private static void legacyLine(Bourg b) {
        if (!b.devLegacy || b.devLegacyShown) return;
        ServerPlayer owner = owner(b);
        if (owner == null || !TownService.sameDim(owner, b)
                || b.dist2(owner.getX(), owner.getZ()) > (double) (b.radius + 64) * (b.radius + 64)) {
            return;
        }
        int cap = capacity(b);
        int homeless = Math.max(0, b.settled - cap);
        String line = homeless > 0
                ? homeless + " n'ont pas encore de lit : construis des maisons pour en accueillir de nouveaux."
                : "Construis des maisons pour en accueillir de nouveaux.";
        RanksPopups.toast(owner, RanksPopups.glyphIcon("\u2302", GOLD),
                Component.literal("Tes " + b.settled + " habitants sont la."),
                Component.literal(line).withStyle(ChatFormatting.GRAY), GOLD);
        owner.sendSystemMessage(Component.literal(
                        "\u00ab " + b.name + " \u00bb : tes " + b.settled + " habitants sont la. " + line)
                .withStyle(ChatFormatting.GOLD));
        // The flag is persisted, so the line is shown once per migration and not once per restart.
        b.devLegacyShown = true;
        var reg = BourgRegistry.get();
        if (reg != null) reg.markDirty();
    }

    // ═══════════════════════════════════════════════════════════
    //  Status line
    // ═══════════════════════════════════════════════════════════

    /** Maximum length of the status line. */
    private static final int LINE_MAX = 160;

    /** One-line development status; parts that no longer fit are
     *  skipped whole. */
    static String line(Bourg b) {
        if (!on(b)) return "developpement : off";
        if (b.settled < 0) return "developpement : on, migration a la prochaine visite";
        int cap = capacity(b);
        int fame = cap(b);
        int homeless = Math.max(0, b.settled - cap);
        Rt rt = RT.get(b.id);

        List<String> parts = new ArrayList<>(6);
        parts.add(DevRules.TIER_NAMES[TownCamp.tier(b)] + " : " + b.settled + " habitants, " + cap + " lits ("
                + TownBuildings.validCount(b) + " maisons)");
        if (homeless > 0) parts.add(homeless + " sans lit");
        parts.add("renom " + fame);
        String evo = TownEvolution.summary(b);
        if (!evo.isEmpty()) parts.add(evo);
        String next = nextTierLine(b);
        if (!next.isEmpty()) parts.add(next);
        String rad = radiusLine(b);
        if (!rad.isEmpty()) parts.add(rad);
        if (freeWorkshop(b)) parts.add("atelier libre (staff : tous les batiments proposes)");
        String req = TownCamp.requestLine(b);
        // The camp's request line is shown only until the founding specials are done.
        if (!req.isEmpty() && !TownSpecials.foundingDone(b)) parts.add(req);
        int ask = TownSpecials.request(b);
        if (ask >= 0) {
            parts.add("Demande : " + BuildingRules.REQUESTS[ask].toLowerCase(Locale.ROOT));
        }
        int types = TownSpecials.validTypes(b);
        int fields = TownFields.validCount(b);
        if (types > 0) parts.add(types + (types > 1 ? " batiments speciaux" : " batiment special"));
        if (fields > 0) parts.add(TownFields.fieldsLine(b));
        if (rt != null && rt.waiting != null) {
            parts.add("attend : " + TownFigure.metierName(rt.waiting.trade()));
        }
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            // Reserves 3 characters for the " · " separator. A part that does not fit is skipped,
            // but shorter later parts can still get in.
            if (sb.length() + part.length() + 3 > LINE_MAX) continue;
            if (sb.length() > 0) sb.append(" \u00b7 ");
            sb.append(part);
        }
        return sb.toString();
    }

    static void crierLine(Bourg b, String text, long now) {
        crier(b, text, now);
    }

    /** Expose the owner toast to the rest of the package. */
    static void toastOwnerPublic(Bourg b, String glyph, String title, String line, int col) {
        toastOwner(b, glyph, title, line, col);
    }

    /** A few inhabitants outside react with the line, and the crier
     *  announces it. */
    static void celebrate(Bourg b, String line, long now) {
        // Up to 3 inhabitants currently outside react. The crier announces even when none are.
        for (int id : TownCamp.outside(b, 3, now)) {
            TownCamp.react(b, new BourgReactPacket(
                    b.id, (byte) id, (byte) 0, clip(line, 80), "", -1, 100));
        }
        crier(b, "Oyez ! " + line, now);
    }

    // ═══════════════════════════════════════════════════════════
    //  Feedback (toasts + crier)
    // ═══════════════════════════════════════════════════════════

    private static ServerPlayer owner(Bourg b) {
        MinecraftServer server = TownService.server();
        // An offline founder gives null, and every toast to the owner is then silently dropped.
        return server != null && b.founder != null
                ? server.getPlayerList().getPlayer(b.founder) : null;
    }

    private static void toastOwner(Bourg b, String glyph, String title, String line, int col) {
        ServerPlayer owner = owner(b);
        if (owner == null) return;
        RanksPopups.toast(owner, RanksPopups.glyphIcon(glyph, col),
                Component.literal(title),
                Component.literal(line).withStyle(ChatFormatting.GRAY), col);
    }

    /** Make the village crier (or greeter) shout a line, cut to 80
     *  characters; nothing when no host or crier is there. */
    private static void crier(Bourg b, String text, long now) {
        // A hard cut with no ellipsis, unlike clip().
        String t = text.length() > 80
                ? text.substring(0, 80) : text;
        TownState s = TownGuests.serverHostOf(b.id);
        // A server-side host takes priority. With one present the line is never passed to a client
        // host, even when it has no crier.
        if (s != null) {
            int id = TownGuests.crierOf(s);
            if (id >= 0) {
                TownRequests.react(s, new BourgReactPacket(
                        b.id, (byte) id, (byte) 64, t, "", -1, 120));
            }
            return;
        }
        SimBourg c = TownGuests.clientHostOf(b.id);
        if (c != null) {
            int id = TownSimInteract.greeter(c, now);
            if (id >= 0) {
                TownSimInteract.react(c, new BourgReactPacket(
                        b.id, (byte) id, (byte) 64, t, "", -1, 120));
            }
        }
    }

    private static String clip(String s, int max) {
        if (s == null) return "";
        // The result never exceeds max, the last kept character being replaced by ".". For
        // example, clip("Montagne-Haute", 8) gives "Montagn.". A max below 2 still keeps one
        // character plus the dot.
        return s.length() <= max ? s : s.substring(0, Math.max(1, max - 1)) + ".";
    }
}

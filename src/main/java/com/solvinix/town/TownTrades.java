/*
 * Decides which trades a bourg's figures hold and where each figure goes to work. kinds turns the
 * grid's places into trade kinds, with a seat count and a prestige for each. wanted and assign
 * combine these kinds with population, day and forced trades and write the result into b.roster.
 * rotate moves surplus specialists into missing trades when slot 0 sees the game day change.
 * second drives place tracking, the census that builds overlay places, forced-trade syncing, the
 * trade-8 upkeep of keepChildren, and toasts to the founder. pick maps a figure's garrison state
 * or trade to a work target, and three static maps keyed by bourg id keep forced-trade state
 * between calls.
 */
package com.solvinix.town;

import com.solvinix.api.fx.RanksPopups;
import com.solvinix.network.town.TownFigure;
import com.solvinix.network.town.TownNames;
import com.solvinix.town.sim.DevRules;
import com.solvinix.town.sim.ProdStore;
import com.solvinix.town.sim.TradeRules;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.animal.goat.Goat;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

final class TownTrades {
    /**
     * The class has only static members, and the private constructor stops it from being
     * instantiated.
     */
    private TownTrades() {
    }

    /**
     * Shared unseeded generator for edge cells, work-spot seeds and shooting spots, so these picks
     * differ between runs; roster assignment instead uses the per-id seeds from
     * TownPool.stableSeed.
     */
    private static final Random RND = new Random();
    /**
     * Age limit passed to TradeRules.newTrades together with the placeSeen stamps written by
     * notePlaces and the current TownService.now() value.
     */
    private static final long NEW_PLACE_TICKS = 72000L;
    /**
     * Delay between censuses: after each census, second sets nextCensus to now plus 600.
     */
    private static final int CENSUS_TICKS = 600;
    /**
     * Caps both the number of entities census reads and the number of animal positions and species
     * it forwards to TownFields.pens.
     */
    private static final int CENSUS_MAX = 256;
    /**
     * Caps the positions census keeps for proximity tests; the horse and stand arrays are sized 16
     * * 2 directly, which matches this value.
     */
    private static final int CENSUS_KEEP = 16;
    // Forced trades last applied, per bourg id
    private static final Map<Integer, int[]> LAST_FORCED = new HashMap<>();
    // Signature of the forced trades, per bourg id
    private static final Map<Integer, Integer> FORCED_SIG = new HashMap<>();
    // Bourgs whose figures still have to pick up a changed trade
    private static final Set<Integer> PENDING = new HashSet<>();

    /**
     * gender is package-visible; commoner, common and fits are private. All four delegate to
     * TradeRules; gender is used by tradeHint, commoner by keepChildren, common by assign and
     * rotate, and fits by rotate.
     */
    static int gender(int t) {
        return TradeRules.gender(t);
    }

    private static boolean commoner(int t) {
        return TradeRules.commoner(t);
    }

    private static boolean common(int t) {
        return TradeRules.common(t);
    }

    private static boolean fits(int t, boolean female) {
        return TradeRules.fits(t, female);
    }

    // Place kind -> trade it brings, -1 for none
    private static final byte[] TRADE_OF = new byte[48];
    static {
        // Every place kind not set below maps to -1 (no trade). tradeOfPlace also returns -1 for
        // kinds outside 0..47.
        java.util.Arrays.fill(TRADE_OF, (byte) -1);
        TRADE_OF[3] = 3;
        // Several place kinds can bring the same trade: kinds 3 and 40 both give trade 3, and
        // kinds 6, 13 and 12 all give trade 11.
        TRADE_OF[40] = 3;
        TRADE_OF[4] = 4;
        TRADE_OF[8] = 2;
        TRADE_OF[5] = 5;
        TRADE_OF[7] = 7;
        TRADE_OF[6] = 11;
        TRADE_OF[13] = 11;
        TRADE_OF[12] = 11;
        TRADE_OF[14] = 12;
        TRADE_OF[15] = 13;
        TRADE_OF[39] = 13;
        TRADE_OF[16] = 14;
        TRADE_OF[17] = 14;
        TRADE_OF[41] = 15;
        TRADE_OF[18] = 16;
        TRADE_OF[19] = 17;
        TRADE_OF[20] = 18;
        TRADE_OF[21] = 18;
        TRADE_OF[22] = 19;
        TRADE_OF[23] = 20;
        TRADE_OF[24] = 21;
        TRADE_OF[25] = 22;
        TRADE_OF[26] = 23;
        TRADE_OF[27] = 24;
        TRADE_OF[28] = 25;
        TRADE_OF[29] = 26;
        TRADE_OF[44] = 26;
        TRADE_OF[30] = 27;
        TRADE_OF[31] = 28;
        TRADE_OF[32] = 29;
        TRADE_OF[33] = 29;
        TRADE_OF[34] = 30;
        TRADE_OF[35] = 31;
        TRADE_OF[36] = 32;
        TRADE_OF[37] = 33;
        TRADE_OF[38] = 34;
    }

    /**
     * Indexed by trade. Trades missing from the table below keep prestige 0. kinds uses these
     * values both to order places and as the prestige of each Kind.
     */
    private static final int[] PRESTIGE = new int[256];
    static {
        int[][] v = {
            {15, 10},
            {28, 9},
            {27, 9},
            {12, 8},
            {14, 8},
            {23, 7},
            {24, 7},
            {26, 7},
            {9, 7},
            {17, 6},
            {16, 6},
            {32, 6},
            {29, 6},
            {3, 6},
            {4, 6},
            {2, 6},
            {18, 5},
            {20, 5},
            {19, 5},
            {33, 5},
            {25, 5},
            {5, 5},
            {7, 5},
            {31, 4},
            {21, 4},
            {22, 4},
            {30, 4},
            {13, 4},
            {10, 4},
            {11, 4},
            {34, 3},
            {35, 3},
        };
        // Each pair is {trade, prestige}; for example {15, 10} gives trade 15 the highest prestige
        // in the table.
        for (int[] e : v) PRESTIGE[e[0]] = e[1];
    }

    // Minimum grade phase per trade
    private static final int[] PHASE = new int[256];
    static {
        // Trades not listed keep 0, so any phase of 0 or more passes their check.
        PHASE[7] = 2;
        PHASE[10] = 3;
        PHASE[32] = 3;
        PHASE[11] = 4;
        PHASE[15] = 5;
        PHASE[9] = 6;
    }

    /**
     * Example: kind 41 maps to trade 15. At phase 4, which is below PHASE[15] = 5, it falls back
     * to trade 14; PHASE[14] is 0, so 14 is returned. Kind 6 maps to trade 11, and at phase 3
     * (below PHASE[11] = 4) it gives -1.
     */
    private static int tradeOfPlace(int kind, int phase, int ambiance) {
        int t = kind >= 0 && kind < TRADE_OF.length ? TRADE_OF[kind] : -1;
        // The fallback to 14 runs before the general phase test, so a place of this trade still
        // brings a trade at low phases instead of none.
        if (t == 15 && phase < PHASE[15]) t = 14;
        // Overrides the table entry (13) for kind 39 and also overrides any fallback above. The
        // final phase test then runs on the replacement trade.
        if (kind == 39 && ambiance == 1) t = 35;
        // The phase check runs on the final trade, after any fallback or override.
        if (t >= 0 && phase < PHASE[t]) t = -1;
        return t;
    }

    /**
     * With a null grid, only the place-free trades from phaseTrades are returned. Otherwise each
     * trade gets between 1 and 3 seats, depending on how many well-spaced places support it.
     */
    static java.util.List<TradeRules.Kind> kinds(TownGrid g, int phase, int ambiance) {
        java.util.List<TradeRules.Kind> out = new ArrayList<>();
        if (g == null) return phaseTrades(out, phase);
        int n = g.n;
        // First accepted cell per trade; -1 means the trade has no accepted place yet.
        int[] repCell = new int[256];
        java.util.Arrays.fill(repCell, -1);
        int[] count = new int[256];
        int[][] cellsOf = new int[256][];
        // Place indices sorted by descending prestige, so high-prestige trades claim their first
        // cells before lower ones can block them. Places that bring no trade score -1 and sort
        // last. The object sort is stable, so places with equal prestige keep grid order.
        Integer[] order = new Integer[g.poiCount];
        for (int p = 0; p < g.poiCount; p++) order[p] = p;
        java.util.Arrays.sort(order, (a, b) -> Integer.compare(
            prestigeOf(g.poiKind[b], phase, ambiance),
            prestigeOf(g.poiKind[a], phase, ambiance)));
        // First cells of all trades accepted so far; every new trade's first place is tested
        // against them.
        List<Integer> reps = new ArrayList<>();
        for (int idx : order) {
            int t = tradeOfPlace(g.poiKind[idx], phase, ambiance);
            if (t < 0) continue;
            int cell = g.poiCell[idx];
            // Cells are numbered i + j * n, so the column is cell % n and the row is cell / n.
            int ci = cell % n, cj = cell / n;
            // A trade's first place must be at least 3 cells (Chebyshev distance) from every other
            // trade's first place. With n = 20, cell 42 at (2,2) and cell 85 at (5,4) differ by
            // max(3,2) = 3, which is allowed; cell 63 at (3,3) differs by 1 and is skipped. A
            // skipped trade can still take a later place.
            if (repCell[t] < 0) {
                boolean clear = true;
                for (int r : reps) {
                    if (r == cell) { clear = false; break; }
                    if (Math.max(Math.abs(r % n - ci), Math.abs(r / n - cj)) < 3) {
                        clear = false; break;
                    }
                }
                if (!clear) continue;
                repCell[t] = cell;
                reps.add(cell);
                count[t] = 1;
                // Slots 1 and 2 hold -1 until extra places for the same trade are accepted.
                cellsOf[t] = new int[] {cell, -1, -1};
            } else if (count[t] < 3) {
                boolean spaced = true;
                for (int kk = 0; kk < count[t]; kk++) {
                    int o = cellsOf[t][kk];
                    if (Math.max(Math.abs(o % n - ci), Math.abs(o / n - cj)) < 4) {
                        spaced = false; break;
                    }
                }
                if (!spaced) continue;
                cellsOf[t][count[t]++] = cell;
            }
        }
        // The output is in ascending trade order, whatever order the places were visited in.
        for (int t = 0; t < 256; t++)
            if (count[t] > 0) out.add(new TradeRules.Kind((byte) t, count[t], PRESTIGE[t]));
        return phaseTrades(out, phase);
    }

    // Trades that need no place, available once the phase allows them
    private static List<TradeRules.Kind> phaseTrades(List<TradeRules.Kind> out, int phase) {
        // Trades 7, 10 and 9 need no place. Each is added with one seat once the phase reaches its
        // PHASE value (2, 3 or 6), unless a place already supplied it. For example, phase 3 with
        // no trade-7 place adds trades 7 and 10 but not 9. The list passed in is modified and
        // returned.
        byte[] noPlace = {7, 10, 9};
        for (byte t : noPlace) {
            if (phase >= PHASE[t]) {
                boolean has = false;
                for (TradeRules.Kind k : out) if (k.trade() == t) { has = true; break; }
                if (!has) {
                    out.add(new TradeRules.Kind(t, 1, PRESTIGE[t]));
                }
            }
        }
        return out;
    }

    /**
     * Gives -1 for places that bring no trade. Real trades score 0 or more, so these places sort
     * after all of them.
     */
    private static int prestigeOf(int kind, int phase, int ambiance) {
        int t = tradeOfPlace(kind, phase, ambiance);
        return t < 0 ? -1 : PRESTIGE[t];
    }

    /**
     * Returns an empty array when the population is not positive. Otherwise the place kinds
     * (merged with dev kinds while TownDev is active) are passed to TradeRules.wanted with the
     * day, the bourg salt, the new-place flags and the forced array.
     */
    static byte[] wanted(TownState s, int pop, long day, int[] forced) {
        Bourg b = s.b;
        int phase = TownPool.phase(b);
        if (pop <= 0) return new byte[0];
        java.util.List<TradeRules.Kind> kinds = devKinds(b, kinds(s.grid, phase, b.ambiance));
        // Flags are derived from placeSeen, which notePlaces keeps up to date, compared with the
        // current time and NEW_PLACE_TICKS.
        boolean[] fresh = TradeRules.newTrades(b.placeSeen, TownService.now(), NEW_PLACE_TICKS);
        return TradeRules.wanted(kinds, pop, day, TownPool.salt(b), fresh, forced, TownDev.active(b));
    }

    /**
     * Tests a trade against the same kind list that wanted and assign use, dev kinds included.
     */
    static boolean valid(TownState s, int t) {
        return TradeRules.validIn(devKinds(s.b, kinds(s.grid, TownPool.phase(s.b), s.b.ambiance)), t);
    }

    static java.util.List<TradeRules.Kind> devKinds(Bourg b, java.util.List<TradeRules.Kind> kinds) {
        // DevRules merges TownSpecials kinds only while TownDev is active; otherwise the list is
        // returned unchanged.
        return TownDev.active(b) ? DevRules.devKinds(kinds, TownSpecials.kinds(b)) : kinds;
    }

    /**
     * Recomputes trades for ids 0..count-1 and writes entries that changed into b.roster. Unlike
     * kinds, this method calls s.grid.complete(), so the grid must not be null here.
     */
    static byte[] assign(TownState s, int count) {
        Bourg b = s.b;
        int[] forced = forced(b, count);
        byte[] want = wanted(s, count, day(s), forced);
        java.util.List<TradeRules.Kind> kinds = devKinds(b, kinds(s.grid, TownPool.phase(b), b.ambiance));
        // judged is passed to TradeRules.assign and also decides whether change messages are
        // queued.
        boolean judged = s.grid.complete() && s.censusDone;
        boolean[] touched = new boolean[count];
        // previous also updates LAST_FORCED and fills touched. It must run after forced is
        // computed and before TradeRules.assign reads prev.
        int[] prev = previous(b, count, forced, touched);
        int[] seeds = new int[count];
        // stableSeed depends on the bourg and the id, so each id gets a repeatable seed on every
        // call.
        for (int id = 0; id < count; id++) seeds[id] = TownPool.stableSeed(b, id);
        byte[] out = TradeRules.assign(count, prev, seeds, judged, kinds, want, forced);
        boolean changed = false;
        // Ids beyond the roster length stay in the returned array but are not stored.
        for (int id = 0; id < count && id < b.roster.length; id++) {
            int before = b.roster[id];
            if (before != out[id]) {
                // A message is queued only when the result is judged, the old trade was real and
                // not common, the id was not forced before or now, and fewer than 8 messages are
                // waiting. notifyOwner empties the queue.
                if (judged && before >= 0 && !common(before) && !touched[id]
                        && s.tradeChanges.size() < 8)
                    s.tradeChanges.add("Ton " + TownFigure.metierName(before) + " est devenu "
                        + TownFigure.metierName(out[id]));
                b.roster[id] = out[id];
                changed = true;
            }
        }
        // Persistence is requested only when some entry actually changed; a missing registry is
        // skipped.
        if (changed) {
            BourgRegistry reg = BourgRegistry.get();
            if (reg != null) reg.markDirty();
        }
        return out;
    }

    private static boolean validIn(java.util.List<TradeRules.Kind> kinds, int t) {
        return TradeRules.validIn(kinds, t);
    }

    /**
     * Each provider receives the result of the one before it: the garrison result goes to
     * TownProdProbes, and that result goes to TownStreets.
     */
    static int[] forced(Bourg b, int count) {
        // A count of 0 or less returns null without asking any provider.
        if (count <= 0) return null;
        int[] f = TownStreets.forcedTrades(b, count,
            TownProdProbes.forcedTrades(b, count, TownGarrison.forcedTrades(b, count)));
        if (f == null) return null;
        int[] out = new int[count];
        boolean any = false;
        // The result is normalized to exactly count entries; missing ids and trades that forcedOk
        // rejects become -1. For example, count 4 and f = {5, -1} give {5, -1, -1, -1} if forcedOk
        // accepts 5. If no entry survives, null is returned.
        for (int id = 0; id < count; id++) {
            int t = id < f.length ? f[id] : -1;
            out[id] = TradeRules.forcedOk(t) ? t : -1;
            any |= out[id] >= 0;
        }
        return any ? out : null;
    }

    /**
     * Builds the starting roster for TradeRules.assign. An entry is cleared to -1 when the id is
     * not forced now and either it was forced last time, it holds trade 36, or
     * TradeRules.production accepts its trade. Cleared ids are chosen afresh.
     */
    static int[] previous(Bourg b, int count, int[] forced, boolean[] touched) {
        int[] prev = new int[count];
        int[] last = LAST_FORCED.get(b.id);
        for (int id = 0; id < count; id++) {
            prev[id] = id < b.roster.length ? b.roster[id] : -1;
            boolean was = last != null && id < last.length && last[id] >= 0;
            boolean is = forced != null && forced[id] >= 0;
            if (!is && (was || prev[id] == 36 || TradeRules.production(prev[id])))
                prev[id] = -1;
            // touched marks ids that were forced last time or are forced now; assign uses it to
            // suppress change messages for them.
            if (touched != null && id < touched.length) touched[id] = was || is;
        }
        // With nothing forced, entries below count are cleared, but entries at or beyond count are
        // kept for when the population grows again. For example, last = {3, -1, 7} with count 2 is
        // stored as {-1, -1, 7}. The map entry is removed only when nothing at or beyond count
        // remains.
        if (forced == null) {
            if (last != null) {
                boolean rest = false;
                for (int id = count; id < last.length; id++) rest |= last[id] >= 0;
                if (rest) {
                    int[] keep = last.clone();
                    java.util.Arrays.fill(keep, 0, Math.min(count, keep.length), -1);
                    LAST_FORCED.put(b.id, keep);
                } else {
                    LAST_FORCED.remove(b.id);
                }
            }
        } else {
            // The stored array is as long as both the old history and count. The old values are
            // copied first and then the first count entries are overwritten with forced, which
            // must have at least count entries (forced() returns exactly count).
            int[] keep = new int[Math.max(count, last != null ? last.length : 0)];
            java.util.Arrays.fill(keep, -1);
            if (last != null)
                System.arraycopy(last, 0, keep, 0, last.length);
            System.arraycopy(forced, 0, keep, 0, count);
            LAST_FORCED.put(b.id, keep);
        }
        return prev;
    }

    static boolean garrisonChanged(int bourgId, int[] forced) {
        // OR-ing in 1 makes every non-null signature nonzero, leaving 0 to mean that nothing is
        // forced.
        int sig = forced == null ? 0 : java.util.Arrays.hashCode(forced) | 1;
        Integer old = FORCED_SIG.get(bourgId);
        // With a stored signature, the result is unchanged when the two signatures are equal. With
        // none stored, it is unchanged only when nothing is forced now either. On a change, the
        // new signature is stored (or removed for 0) and true is returned.
        if (old != null ? old == sig : sig == 0) return false;
        if (sig == 0) FORCED_SIG.remove(bourgId);
        else FORCED_SIG.put(bourgId, sig);
        return true;
    }

    /**
     * Drops all per-bourg forced-trade state, so the next call to garrisonChanged sees a fresh
     * start.
     */
    static void forgetGarrison(int bourgId) {
        LAST_FORCED.remove(bourgId);
        FORCED_SIG.remove(bourgId);
        PENDING.remove(bourgId);
    }

    /**
     * On a forced-trade change, the roster is reassigned and the bourg is marked pending. While
     * the bourg is pending, figures whose roster trade differs from their current trade, where
     * forcedOk accepts either trade, are detached. The bourg stays pending until none of these
     * figures is outside, fading or held.
     */
    private static void garrisonSync(TownState s, long now, int[] forced) {
        int pop = s.effectivePop;
        if (pop <= 0) return;
        if (garrisonChanged(s.b.id, forced)) {
            assign(s, pop);
            PENDING.add(s.b.id);
        }
        if (!PENDING.contains(s.b.id)) return;

        boolean left = false;
        for (TownSim.Fig f : s.figs) {
            if (f.detached || TownFigure.isGuest(f.id)) continue;
            // The low 8 bits of the figure id are used as the roster index.
            int id = f.id & 0xff;
            if (id >= pop || id >= s.b.roster.length) continue;
            byte want = s.b.roster[id];
            if (want < 0 || want == f.metier) continue;
            // Only changes that involve a forcedOk trade on one side are handled here.
            if (!TradeRules.forcedOk(f.metier) && !TradeRules.forcedOk(want)) continue;
            if (f.outside() || f.fading || TownSim.held(f, now)) { left = true; continue; }
            TownSim.detach(s, f);
        }
        if (!left) PENDING.remove(s.b.id);
    }

    private static long day(TownState s) {
        ServerLevel level = s.level(TownService.server());
        // Game day index, for example a day time of 50000 gives day 2. floorDiv keeps negative
        // times consistent, and a missing level gives 0.
        return level != null ? Math.floorDiv(level.getDayTime(), 24000L) : 0;
    }

    static int metiersUnlocked(TownGrid g, int phase) {
        // A fixed base of 4 plus the number of place-derived trades at ambiance 0.
        return 4 + kinds(g, phase, 0).size();
    }

    /**
     * Like the other overload, but dev kinds are merged in. While dev production is on, one is
     * added when there are at least 2 trees and trade 38 is not already listed, and one when a
     * mine exists and trade 39 is not listed. pick sends trades 38 and 39 to dynamicProduction.
     */
    static int metiersUnlocked(Bourg b, TownGrid g, int phase) {
        List<TradeRules.Kind> k = devKinds(b, kinds(g, phase, 0));
        int n = 4 + k.size();
        ProdStore.Village v = b == null || !TownDev.active(b) || !TownProduction.enabled()
            ? null : TownProduction.peek(b);
        if (v != null && v.on) {
            if (v.trees >= 2 && !TradeRules.validIn(k, 38))
                n++;
            if (v.mine && !TradeRules.validIn(k, 39)) n++;
        }
        return n;
    }

    // Place kind to build, its name, and the trade it brings
    private static final Object[][] HINTS = {
        {(byte) 34, "un etabli", (byte) 30},
        {(byte) 23, "un four", (byte) 20},
        {(byte) 18, "un metier a tisser", (byte) 16},
        {(byte) 22, "un fumoir", (byte) 19},
        {(byte) 24, "un tailleur de pierre", (byte) 21},
        {(byte) 19, "une table de cartographie", (byte) 17},
        {(byte) 25, "une meule", (byte) 22},
        {(byte) 20, "une table d'archerie", (byte) 18},
        {(byte) 26, "une table de forgeron", (byte) 23},
        {(byte) 35, "une poterie decoree", (byte) 31},
        {(byte) 33, "un bloc musical", (byte) 29},
        {(byte) 14, "un alambic", (byte) 12},
        {(byte) 27, "une ruche", (byte) 24},
        {(byte) 16, "une table d'enchantement", (byte) 14},
    };

    static String tradeHint(TownState s) {
        Bourg b = s.b;
        int phase = TownPool.phase(b);
        int pop = s.effectivePop;
        java.util.List<TradeRules.Kind> kinds = kinds(s.grid, phase, b.ambiance);
        // Seats kept for common trades: min(pop, max(3, ceil(0.3 * pop))). Pop 10 gives 3 common
        // and 7 artisan posts; pop 20 gives ceil(6) = 6 common and 14 posts.
        int communs = Math.min(pop, Math.max(3, (int) Math.ceil(pop * 0.3)));
        int posts = pop - communs;
        if (pop < 4) return "Plus d'habitants d'abord : avec " + pop + " habitants, il n'y a que des gens du peuple.";
        // When the posts do not exceed the number of trade kinds (dev kinds not counted), every
        // artisan seat is already taken, so no place suggestion is made.
        if (posts <= kinds.size()) {
            return "Tes " + posts + " artisans sont tous pris (" + kinds.size()
                + " metiers possibles) : plus d'habitants feront venir les autres, ils tournent chaque jour en attendant.";
        }
        for (Object[] h : HINTS) {
            byte kind = (Byte) h[0];
            byte trade = (Byte) h[2];
            if (s.grid.count(kind) > 0) continue;
            // The article follows gender: a value of 1 selects the feminine form.
            String article = gender(trade) == 1 ? "une " : "un ";
            return "Construis " + (String) h[1] + " : " + article + TownFigure.metierName(trade)
                + " viendra s'installer.";
        }
        // tradeOfPlace demotes trade 15, brought by kind 41, to 14 below phase 5, so this message
        // explains the wait. An empty string means there is no hint.
        if (phase < 5 && s.grid.count((byte) 41) > 0)
            return "La tour du mage attend la phase 5 de ton grade.";
        return "";
    }


    /**
     * The order of steps matters: street upkeep, place stamps, census, forced-trade sync, daily
     * rotation, trade-8 upkeep, and finally the owner notice for any changes queued earlier in
     * this pass. Nothing runs without a loaded level.
     */
    static void second(TownState s, long now) {
        ServerLevel level = s.level(TownService.server());
        if (level == null) return;
        TownStreets.second(s);
        notePlaces(s, now);
        // A negative nextCensus means no census has been scheduled yet. The first one is delayed
        // by floorMod(id, 30) * 20 ticks, for example 340 for id 47, which spreads bourgs apart;
        // floorMod keeps negative ids non-negative.
        if (s.nextCensus < 0) s.nextCensus = now + Math.floorMod(s.b.id, 30) * 20L;
        if (now >= s.nextCensus) {
            s.nextCensus = now + CENSUS_TICKS;
            census(s, level);
        }
        // forced is computed once and shared by garrisonSync, rotate and keepChildren.
        int[] forced = forced(s.b, s.effectivePop);
        garrisonSync(s, now, forced);
        if (s.slot == 0) {
            long day = Math.floorDiv(level.getDayTime(), 24000L);
            // Only slot 0 tracks the day. tradeDay < 0 marks the first observation, which never
            // rotates. An incomplete grid skips rotation, but the day is still recorded.
            if (s.tradeDay >= 0 && day != s.tradeDay && s.grid.complete())
                rotate(s, now, day, forced);
            s.tradeDay = (int) day;
        }
        keepChildren(s, now, forced);
        if (!s.tradeChanges.isEmpty()) notifyOwner(s);
    }


    /**
     * Keeps at least two non-detached trade-8 figures when the effective population is 8 or more
     * and TownDev is inactive. Candidates are available, unforced figures whose trade is a
     * commoner trade, or trade-6 figures while more than one remains. Each chosen figure is set to
     * 8 in the roster and detached.
     */
    private static void keepChildren(TownState s, long now, int[] forced) {
        if (s.effectivePop < 8 || TownDev.active(s.b)) return;
        int children = 0, guards = 0;
        for (TownSim.Fig f : s.figs) {
            if (f.detached) continue;
            if (f.metier == 8) children++;
            else if (f.metier == 6) guards++;
        }
        if (children >= 2) return;
        for (TownSim.Fig f : s.figs) {
            if (children >= 2) break;
            if (f.detached || f.outside() || f.fading) continue;
            if (TownSim.held(f, now)) continue;
            if (isForced(forced, f.id)) continue;
            // Because guards > 1 is required and the count is decremented on each conversion, at
            // least one trade-6 figure is always kept.
            boolean extraGuard = f.metier == 6 && guards > 1;
            if (!commoner(f.metier) && !extraGuard) continue;
            // f.id is used here as the roster index without masking, so it must lie in 0..roster
            // length - 1.
            if (f.id < 0 || f.id >= s.b.roster.length) continue;
            s.b.roster[f.id] = 8;
            if (extraGuard) guards--;
            children++;
            TownSim.detach(s, f);
            BourgRegistry reg = BourgRegistry.get();
            if (reg != null) reg.markDirty();
        }
    }

    // Records when each place kind first appeared (1 = present at the first census)
    private static void notePlaces(TownState s, long now) {
        // Runs only once the grid is complete and a census has run. placeSeen[0] marks that the
        // first pass has been done.
        if (!s.grid.complete() || !s.censusDone) return;
        Bourg b = s.b;
        boolean dirty = false;
        boolean first = b.placeSeen[0] <= 0L;
        if (first) {
            b.placeSeen[0] = 1L;
            dirty = true;
        }
        for (int k = 1; k < 48; k++) {
            boolean present = s.grid.count((byte) k) > 0;
            if (present && b.placeSeen[k] <= 0L) {
                // Kinds present at the first pass get 1. Later arrivals get max(2, now), so any
                // stamp of 2 or more means the kind appeared after the first pass, even when now
                // is 0 or 1. A kind that vanishes is reset to 0 and counts as new if it returns.
                b.placeSeen[k] = first ? 1L : Math.max(2L, now);
                dirty = true;
            } else if (!present && b.placeSeen[k] > 0L) {
                b.placeSeen[k] = 0L;
                dirty = true;
            }
        }
        if (dirty) {
            BourgRegistry reg = BourgRegistry.get();
            if (reg != null) reg.markDirty();
        }
    }

    private static void notifyOwner(TownState s) {
        ServerPlayer owner = s.b.founder == null || TownService.server() == null
            ? null : TownService.server().getPlayerList().getPlayer(s.b.founder);
        if (owner != null) {
            final int col = 0xC9A227;
            String first = s.tradeChanges.get(0);
            String more = s.tradeChanges.size() > 1
                ? " (+" + (s.tradeChanges.size() - 1) + " autres changements)" : "";
            RanksPopups.toast(owner, RanksPopups.glyphIcon("\u2692", col),
                Component.literal(first),
                Component.literal("\u00ab " + s.b.name + " \u00bb : un lieu a disparu" + more)
                    .withStyle(ChatFormatting.GRAY), col);
        }
        // The queue is cleared even when no toast was sent, so messages for an offline founder are
        // dropped.
        s.tradeChanges.clear();
    }

    private static boolean isForced(int[] forced, int id) {
        // Bounds-checked, so a null array or an id outside the array counts as not forced.
        return forced != null && id >= 0 && id < forced.length && forced[id] >= 0;
    }

    /**
     * Moves available, unforced figures out of over-supplied specialist trades into the first
     * under-supplied wanted trade that suits them. Counts are updated after each move. For
     * example, with want {20, 20, 21} and one figure in trade 20 and two in trade 21, one trade-21
     * figure moves to 20, and then no trade has a surplus.
     */
    private static void rotate(TownState s, long now, long day, int[] forced) {
        int pop = s.effectivePop;
        if (pop <= 0) return;
        byte[] want = wanted(s, pop, day, forced);
        int[] wantCount = new int[256];
        int[] have = new int[256];
        // & 0xff maps the signed byte to an index from 0 to 255.
        for (byte t : want) wantCount[t & 0xff]++;
        for (TownSim.Fig f : s.figs) if (!f.detached) have[f.metier & 0xff]++;
        for (TownSim.Fig f : s.figs) {
            int t = f.metier & 0xff;
            if (f.detached || f.outside() || f.fading) continue;
            if (TownSim.held(f, now)) continue;
            if (common(t)) continue;
            if (have[t] <= wantCount[t]) continue;
            if (isForced(forced, f.id)) continue;
            boolean female = TownNames.female(f.seed);
            int to = -1;
            for (byte w : want) {
                int wt = w & 0xff;
                // While anything is forced, military trades are never chosen as targets. Trade 36
                // and common trades are never chosen.
                if (forced != null && TradeRules.military(wt)) continue;
                if (wt == 36 || common(wt)) continue;
                if (have[wt] < wantCount[wt] && fits(wt, female)) {
                    to = wt;
                    break;
                }
            }
            if (to < 0) continue;
            // The roster is updated only for ids in range, but counts and detaching happen either
            // way.
            if (f.id >= 0 && f.id < s.b.roster.length) s.b.roster[f.id] = (byte) to;
            have[t]--;
            have[to]++;
            TownSim.detach(s, f);
        }
        // Persistence is requested after every rotation, whether or not a figure moved.
        BourgRegistry reg = BourgRegistry.get();
        if (reg != null) reg.markDirty();
    }


    /**
     * Scans the grid's box, which covers x and z within r of the origin and y from yMin to yMax +
     * 3. The +1 on the maximums includes the last block. censusDone is set before the scan. Horses
     * and armor stands keep up to 16 positions, boats and carriages are only counted, and the
     * other animals feed all/species (up to 256) and the first 16 animal positions. The results
     * then drive the overlay places and the pens.
     */
    static void census(TownState s, ServerLevel level) {
        TownGrid g = s.grid;
        if (!g.built) return;
        s.censusDone = true;
        int r = g.r;
        AABB box = new AABB(g.ox - r, g.yMin, g.oz - r, g.ox + r + 1, g.yMax + 3, g.oz + r + 1);
        double[] animals = new double[CENSUS_KEEP * 2];
        double[] horses = new double[16 * 2];
        double[] stands = new double[16 * 2];
        int na = 0, nh = 0, ns = 0, boats = 0, carriages = 0, read = 0;
        double[] all = new double[CENSUS_MAX * 2];
        int[] species = new int[CENSUS_MAX];
        int nAll = 0;
        List<Entity> found = level.getEntities((Entity) null, box, e1 ->
            e1 instanceof Sheep || e1 instanceof Cow || e1 instanceof Pig
                || e1 instanceof Goat || e1 instanceof Chicken || e1 instanceof AbstractHorse
                || e1 instanceof Boat || e1 instanceof ArmorStand || isCarriage(e1));
        for (Entity e : found) {
            // read is incremented on every entity, so at most 256 are handled and the rest are
            // ignored.
            if (read++ >= CENSUS_MAX) break;
            if (e instanceof AbstractHorse) {
                if (nh < CENSUS_KEEP) { horses[nh * 2] = e.getX(); horses[nh * 2 + 1] = e.getZ(); nh++; }
                continue;
            }
            if (e instanceof ArmorStand) {
                if (ns < CENSUS_KEEP) { stands[ns * 2] = e.getX(); stands[ns * 2 + 1] = e.getZ(); ns++; }
                continue;
            }
            if (e instanceof Boat) {
                    ++boats;
                    continue;
                }
            if (isCarriage(e)) {
                carriages++;
                continue;
            }
            if (nAll < CENSUS_MAX) {
                all[nAll * 2] = e.getX();
                all[nAll * 2 + 1] = e.getZ();
                species[nAll] = TownFields.species(e);
                nAll++;
            }
            if (na < CENSUS_KEEP) { animals[na * 2] = e.getX(); animals[na * 2 + 1] = e.getZ(); na++; }
        }
        s.censusAnimals = na;
        s.censusHorses = nh;
        s.censusBoats = boats;
        s.censusStands = ns;
        s.censusCarriages = carriages;
        int[] cells = new int[64];
        byte[] kinds = new byte[64];
        byte[] yaws = new byte[64];
        int n = 0;
        int ngates = 0;
        double[] gates = new double[64];
        // Only the first basePoiCount places are scanned. A kind-2 place with at least 2 animals
        // within 6 blocks yields overlay kind 28, and a kind-12 place with a horse within 8 blocks
        // yields kind 37. The loop stops at 64 overlay entries, which also ends gate collection.
        for (int p = 0; p < g.basePoiCount && n < 64; p++) {
            byte kind = g.poiKind[p];
            int cell = g.poiCell[p];
            double cx = g.cellX(cell) + 0.5, cz = g.cellZ(cell) + 0.5;
            // The centres of kind-2 places are collected as gates for TownFields.pens, whether or
            // not they yield an overlay entry.
            if (kind == 2 && ngates < 32) { gates[ngates * 2] = cx; gates[ngates * 2 + 1] = cz; ngates++; }
            if (kind == 2 && within(animals, na, cx, cz, 6.0) >= 2) {
                cells[n] = cell;
                kinds[n] = 28;
                yaws[n] = g.poiYaw[p];
                n++;
            } else if (kind == 12 && within(horses, nh, cx, cz, 8.0) >= 1) {
                cells[n] = cell;
                kinds[n] = 37;
                yaws[n] = g.poiYaw[p];
                n++;
            }
        }
        // Up to two records of 4 ints; slots 0, 1 and 3 are read as kind, x and z. Only kinds 42
        // and 43 are used.
        int[] gp = new int[8];
        int ng = TownGarrison.censusPlaces(s.b, gp);
        for (int k = 0; k < Math.min(2, ng) && n < 64; k++) {
            int kind = gp[k * 4], x = gp[k * 4 + 1], z = gp[k * 4 + 3];
            if (kind == 42 || kind == 43) {
                // nearestWalkable never returns the cell itself, so the work cell lies beside the
                // spot and its yaw faces the spot.
                int work = nearestWalkable(g, g.cellAt(x, z), 2);
                if (work >= 0) {
                    cells[n] = work;
                    kinds[n] = (byte) kind;
                    yaws[n] = TownGrid.yawByte(TownGrid.yawTowards(
                        g.cellX(work) + 0.5, g.cellZ(work) + 0.5, x + 0.5, z + 0.5));
                    n++;
                }
            }
        }
        for (int k = 0; k < ns && n < 64; k++) {
            // Stand positions are floored to block coordinates before being mapped to a cell.
            int sc = g.cellAt((int) Math.floor(stands[k * 2]), (int) Math.floor(stands[k * 2 + 1]));
            int work = nearestWalkable(g, sc, 2);
            if (work < 0) continue;
            cells[n] = work;
            kinds[n] = 36;
            yaws[n] = TownGrid.yawByte(TownGrid.yawTowards(
                g.cellX(work) + 0.5, g.cellZ(work) + 0.5, stands[k * 2], stands[k * 2 + 1]));
            n++;
        }
        int[] gare = new int[6];
        // Up to two records of 3 ints; slots 0 and 2 are read as x and z.
        int ngare = TownGare.platforms(s.b, gare);
        for (int k = 0; k < ngare && n < 64; k++) {
            int x = gare[k * 3], z = gare[k * 3 + 2];
            int work = nearestWalkable(g, g.cellAt(x, z), 2);
            // Platforms within 4 cells of a base kind-31 place are skipped, so no second trade-31
            // spot appears there.
            if (work < 0 || gareNear(g, work)) continue;
            cells[n] = work;
            kinds[n] = 31;
            yaws[n] = TownGrid.yawByte(TownGrid.yawTowards(
                g.cellX(work) + 0.5, g.cellZ(work) + 0.5, x + 0.5, z + 0.5));
            n++;
        }
        int[] aero = new int[6];
        int naero = TownAerodrome.hangars(s.b, aero);
        for (int k = 0; k < naero && n < 64; k++) {
            int x = aero[k * 3], z = aero[k * 3 + 2];
            int work = nearestWalkable(g, g.cellAt(x, z), 2);
            if (work < 0) continue;
            cells[n] = work;
            kinds[n] = 45;
            yaws[n] = TownGrid.yawByte(TownGrid.yawTowards(
                g.cellX(work) + 0.5, g.cellZ(work) + 0.5, x + 0.5, z + 0.5));
            n++;
        }
        g.setOverlay(cells, kinds, yaws, n);
        // Receives the grid bounds, every recorded animal position with its species, the gate
        // centres and the game time.
        TownFields.pens(s.b, level, g.ox - r, g.oz - r, g.ox + r, g.oz + r,
            all, species, nAll, gates, ngates, level.getGameTime());
    }

    /**
     * True when a base kind-31 place lies within 4 cells on both axes, which is a 9 by 9 square
     * around c.
     */
    private static boolean gareNear(TownGrid g, int c) {
        int ci = c % g.n, cj = c / g.n;
        for (int p = 0; p < g.basePoiCount; p++) {
            if (g.poiKind[p] != 31) continue;
            int q = g.poiCell[p];
            if (Math.abs(q % g.n - ci) <= 4 && Math.abs(q / g.n - cj) <= 4) return true;
        }
        return false;
    }

    private static boolean isCarriage(Entity e) {
        // Matches the entity type's registry key against one fixed id; such entities are only
        // counted in census.
        return "create:carriage_contraption".equals(
            BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString());
    }

    /**
     * Counts the first count points within r of (x, z), comparing squared distances so no square
     * root is needed.
     */
    private static int within(double[] pos, int count, double x, double z, double r) {
        int k = 0;
        for (int i = 0; i < count; i++) {
            double dx = pos[i * 2] - x, dz = pos[i * 2 + 1] - z;
            if (dx * dx + dz * dz <= r * r) k++;
        }
        return k;
    }

    // Closest walkable cell on the rings around c, skipping cells with flag 2
    private static int nearestWalkable(TownGrid g, int c, int radius) {
        // A negative cell gives -1. Rings are scanned from top-left, row by row, so the first
        // walkable cell in scan order wins; it is not always the one nearest in straight-line
        // distance.
        if (c < 0) return -1;
        int ci = c % g.n, cj = c / g.n;
        for (int rad = 1; rad <= radius; rad++)
            for (int dj = -rad; dj <= rad; dj++)
                for (int di = -rad; di <= rad; di++) {
                    // Keeps only cells exactly on ring rad; interior cells were already tested at
                    // smaller radii.
                    if (Math.max(Math.abs(di), Math.abs(dj)) != rad) continue;
                    int i = ci + di, j = cj + dj;
                    if (i < 0 || j < 0 || i >= g.n || j >= g.n) continue;
                    int nc = i + j * g.n;
                    if (g.walkable(nc) && (g.cellFlags[nc] & 2) == 0) return nc;
                }
        return -1;
    }


    /**
     * For non-guest figures, a bourg garrison order together with a soldier state of 0 or more is
     * tried first; when garrisonPick returns null, selection falls back to the trade switch. Each
     * case splits roll into shares by thresholds. For trade 0 or 1, a roll below 45 goes to place
     * kind 13, then 6; 45 to 59 goes to kind 10; 60 to 69 to a random spot; and 70 to 84 to the
     * market only when market is set. A null result means no target.
     */
    static TownSim.Target pick(TownState s, TownSim.Fig f, long now, int roll, boolean market) {
        TownSim.Target t = null;
        if (!TownFigure.isGuest(f.id)) {
            int order = TownGarrison.order(s.b.id);
            // The soldier state is looked up by the low byte of the figure id.
            int st = order >= 0 ? TownGarrison.soldierState(s.b.id, f.id & 0xff) : -1;
            if (st >= 0) {
                t = garrisonPick(s, f, order, st, roll, now);
                if (t != null) return t;
            }
        }
        switch (f.metier) {
            case 0, 1 -> {
                if (roll < 45) {
                    t = TownSim.atPoi(s, f, (byte) 13, (byte) 6, 300, 1000);
                    if (t == null) t = TownSim.atPoi(s, f, (byte) 6, (byte) 6, 300, 900);
                } else if (roll < 60) {
                    t = TownSim.atPoi(s, f, (byte) 10, (byte) 9, 200, 500);
                } else if (roll < 70) {
                    t = TownSim.randomSpot(s, f, (byte) 11, 200, 500);
                } else if (market && roll < 85) {
                    t = TownSim.nearPoi(s, f, (byte) 8, (byte) 1, 160, 400);
                }
            }
            case 2 -> {
                // A market day raises the share from 70 to 85. The kind-4 attempt uses the same
                // threshold.
                if (roll < (market ? 85 : 70))
                    t = TownSim.atPoi(s, f, (byte) 8, (byte) 4, 400, 1200);
                if (t == null && roll < (market ? 85 : 70))
                    t = TownSim.atPoi(s, f, (byte) 4, (byte) 4, 400, 1200);
            }
            case 3 -> {
                // While the forge is open, the first option is skipped and rolls below 85 go to
                // kind 40.
                if (roll < 70 && !s.forgeOpen)
                    t = TownSim.atPoi(s, f, (byte) 3, (byte) 2, 300, 1200);
                if (t == null && roll < 85)
                    t = TownSim.atPoi(s, f, (byte) 40, (byte) 2, 300, 900);
            }
            case 4 -> {
                // While the inn is open, this trade gets no target.
                if (s.innOpen) break;
                if (roll < 60) t = TownSim.atPoi(s, f, (byte) 4, (byte) 3, 300, 1000);
                else if (roll < 75) t = TownSim.nearPoi(s, f, (byte) 4, (byte) 11, 200, 500);
            }
            case 5 -> {
                if (roll < 50) {
                    t = TownSim.atPoi(s, f, (byte) 5, (byte) 5, 400, 1200);
                    if (t == null) t = TownSim.atPoi(s, f, (byte) 17, (byte) 5, 400, 1200);
                } else if (roll < 70) {
                    t = TownSim.atPoi(s, f, (byte) 9, (byte) 8, 300, 900);
                }
            }
            case 6 -> {
                if (roll < 15) t = TownSim.atPoi(s, f, (byte) 36, (byte) 40, 200, 500);
                // The patrol is returned directly, with no fallback.
                if (t == null && roll < 80) return TownSim.patrol(s, f, now);
            }
            case 7 -> {
                if (roll < (market ? 60 : 40)) t = TownSim.atPoi(s, f, (byte) 7, (byte) 7, 200, 600);
                if (t == null && roll < 70) t = TownSim.square(s, f, (byte) 10);
            }
            case 8 -> {
                if (roll < 50) t = TownSim.randomSpot(s, f, (byte) 1, 60, 200);
            }
            case 9 -> {
                if (roll < 30) t = TownSim.atPoi(s, f, (byte) 9, (byte) 8, 400, 1200);
                else if (roll < 60) t = TownSim.nearPoi(s, f, (byte) 8, (byte) 1, 200, 500);
            }
            case 10 -> {
                if (roll < 40) {
                    t = TownSim.atPoi(s, f, (byte) 11, (byte) 8, 300, 900);
                } else if (roll < 60) {
                    t = TownSim.nearPoi(s, f, (byte) 12, (byte) 1, 200, 500);
                } else if (roll < 80 && s.grid.edgeCount > 0) {
                    // A random edge cell, used only when it is free, with a random yaw.
                    int c = s.grid.edges[RND.nextInt(s.grid.edgeCount)];
                    if (TownSim.free(s, f, c))
                        t = new TownSim.Target(c, (byte) 1, (byte) RND.nextInt(256), TownSim.dur(200, 500));
                }
            }
            case 11 -> {
                if (roll < 30) t = TownSim.nearPoi(s, f, (byte) 12, (byte) 11, 300, 800);
                else if (roll < 50) t = TownSim.atPoi(s, f, (byte) 6, (byte) 6, 300, 800);
                else if (roll < 65) t = TownSim.atPoi(s, f, (byte) 10, (byte) 9, 200, 500);
            }
            case 12 -> {
                t = work(s, f, roll, 75, (byte) 14, (byte) 17, 400, 1200);
            }
            case 13 -> {
                if (roll < 45) t = TownSim.atPoi(s, f, (byte) 15, (byte) 19, 300, 900);
                if (t == null && roll < 80) t = TownSim.atPoi(s, f, (byte) 39, (byte) 18, 200, 600);
            }
            case 14 -> {
                if (roll < 45) t = TownSim.atPoi(s, f, (byte) 16, (byte) 20, 400, 1200);
                if (t == null && roll < 80) t = TownSim.atPoi(s, f, (byte) 17, (byte) 20, 400, 1200);
                if (t == null && roll < 80) t = TownSim.atPoi(s, f, (byte) 41, (byte) 20, 400, 1200);
                if (t == null && roll < 80) t = TownSim.atPoi(s, f, (byte) 5, (byte) 20, 400, 1200);
            }
            case 15 -> {
                t = work(s, f, roll, 80, (byte) 41, (byte) 21, 400, 1200);
            }
            case 16 -> {
                t = work(s, f, roll, 80, (byte) 18, (byte) 22, 400, 1200);
            }
            case 17 -> {
                t = work(s, f, roll, 75, (byte) 19, (byte) 23, 300, 900);
            }
            case 18 -> {
                if (roll < 40) t = shootSpot(s, f);
                if (t == null && roll < 75) t = TownSim.atPoi(s, f, (byte) 20, (byte) 25, 300, 900);
            }
            case 19 -> {
                t = work(s, f, roll, 75, (byte) 22, (byte) 26, 300, 1000);
            }
            case 20 -> {
                t = work(s, f, roll, 75, (byte) 23, (byte) 27, 400, 1200);
            }
            case 21 -> {
                t = work(s, f, roll, 75, (byte) 24, (byte) 28, 300, 1000);
            }
            case 22 -> {
                t = work(s, f, roll, 75, (byte) 25, (byte) 29, 300, 900);
            }
            case 23 -> {
                t = work(s, f, roll, 75, (byte) 26, (byte) 30, 300, 1000);
            }
            case 24 -> {
                t = work(s, f, roll, 75, (byte) 27, (byte) 31, 300, 900);
            }
            case 25 -> {
                // The action comes from shepherdAct, based on roll and on whether pens hold sheep
                // or chickens. The fallback at kind 12 uses the same action.
                byte act = TradeRules.shepherdAct(roll, s.b.devPens.sheepTotal() > 0,
                    s.b.devPens.chickens > 0);
                t = work(s, f, roll, 75, (byte) 28, act, 400, 1200);
                if (t == null && roll < 75)
                    t = TownSim.atPoi(s, f, (byte) 12, act, 400, 1200);
            }
            case 26 -> {
                // Bands: below 34, 34 to 51, 52 to 63, 64 to 73, then up to 79 (or 87 on a market
                // day). Each band tries two place kinds, except the market band, which tries one.
                if (roll < 34) {
                    t = TownSim.atPoi(s, f, (byte) 29, (byte) 33, 600, 1200);
                    if (t == null) t = TownSim.atPoi(s, f, (byte) 44, (byte) 45, 600, 1200);
                } else if (roll < 52) {
                    t = TownSim.atPoi(s, f, (byte) 44, (byte) 45, 500, 1100);
                    if (t == null) t = TownSim.atPoi(s, f, (byte) 29, (byte) 33, 600, 1200);
                } else if (roll < 64) {
                    t = TownSim.atPoi(s, f, (byte) 29, (byte) 46, 400, 900);
                    if (t == null) t = TownSim.atPoi(s, f, (byte) 44, (byte) 46, 400, 900);
                } else if (roll < 74) {
                    t = TownSim.nearPoi(s, f, (byte) 44, (byte) 47, 300, 700);
                    if (t == null) t = TownSim.nearPoi(s, f, (byte) 29, (byte) 47, 300, 700);
                } else if (roll < (market ? 88 : 80)) {
                    // A market day widens the band and lengthens the stay.
                    t = TownSim.nearPoi(s, f, (byte) 8, (byte) 48, market ? 400 : 160, market ? 1000 : 360);
                }
            }
            case 27 -> {
                t = work(s, f, roll, 75, (byte) 30, (byte) 34, 300, 900);
            }
            case 28 -> {
                t = work(s, f, roll, 70, (byte) 31, (byte) 35, 400, 1200);
            }
            case 29 -> {
                if (roll < 40) t = TownSim.atPoi(s, f, (byte) 32, (byte) 36, 400, 1000);
                if (t == null && roll < 70) t = TownSim.atPoi(s, f, (byte) 33, (byte) 37, 300, 800);
                if (t == null && roll < 80) t = TownSim.square(s, f, (byte) 36);
            }
            case 30 -> {
                t = work(s, f, roll, 75, (byte) 34, (byte) 38, 300, 1000);
            }
            case 31 -> {
                t = work(s, f, roll, 75, (byte) 35, (byte) 39, 400, 1100);
            }
            case 32 -> {
                t = work(s, f, roll, 80, (byte) 36, (byte) 40, 300, 900);
            }
            case 33 -> {
                t = work(s, f, roll, 75, (byte) 37, (byte) 41, 300, 900);
            }
            case 34 -> {
                t = work(s, f, roll, 80, (byte) 38, (byte) 42, 300, 900);
            }
            case 35 -> {
                if (roll < 40) t = TownSim.atPoi(s, f, (byte) 39, (byte) 18, 200, 600);
                if (t == null && roll < 80) t = TownSim.atPoi(s, f, (byte) 8, (byte) 4, 300, 900);
            }
            case 38, 39 -> t = dynamicProduction(s, f, roll);
            case 40 -> {
                // The street work spot is read as x, z, action, yaw and duration. A null spot or a
                // busy cell gives no target.
                int[] w = TownStreets.workSpot(s, roll, RND.nextLong());
                int c = w != null ? s.grid.cellAt(w[0], w[1]) : -1;
                if (c >= 0 && TownSim.free(s, f, c))
                    t = new TownSim.Target(c, (byte) w[2], (byte) w[3], TownSim.dur(w[4], w[4] + 1));
            }
            case 41 -> {
                if (roll < 45) t = TownSim.nearPoi(s, f, (byte) 31, (byte) 62, 300, 900);
                if (t == null && roll < 80) t = TownSim.nearPoi(s, f, (byte) 31, (byte) 63, 200, 600);
            }
            case 42 -> {
                if (roll < 25) t = TownSim.nearPoi(s, f, (byte) 45, (byte) 124, 200, 600);
                if (t == null && roll < 50) t = TownSim.nearPoi(s, f, (byte) 45, (byte) 125, 300, 900);
                if (t == null && roll < 70) t = TownSim.nearPoi(s, f, (byte) 45, (byte) 126, 300, 900);
                if (t == null && roll < 82)
                    t = TownSim.nearPoi(s, f, (byte) 45, (byte) 127, 200, 500);
            }
            // Any other trade gets no target here, trade 36 included, unless garrisonPick returned
            // one first.
            default -> {
            }
        }
        return t;
    }


    /**
     * State 3 returns null, so pick falls back to the trade switch. State 4, or trade 36, uses
     * only the kind-42 options and returns whatever they give. State 2 returns when it finds a
     * target or when roll is below 55; higher rolls fall through to the order switch.
     */
    private static TownSim.Target garrisonPick(TownState s, TownSim.Fig f, int order,
            int st, int roll, long now) {
        if (st == 3) return null;
        TownSim.Target t = null;
        if (st == 4 || f.metier == 36) {
            if (roll < 45) t = TownSim.atPoi(s, f, (byte) 42, (byte) 98, 300, 900);
            if (t == null && roll < 75) t = TownSim.nearPoi(s, f, (byte) 42, (byte) 108, 200, 500);
            return t;
        }
        if (st == 2) {
            if (roll < 30) t = TownSim.nearPoi(s, f, (byte) 42, (byte) 97, 200, 500);
            if (t == null && roll < 55) {
                t = TownSim.atPoi(s, f, (byte) 9, (byte) 106, 300, 800);
                if (t == null) t = TownSim.randomSpot(s, f, (byte) 106, 200, 600);
            }
            if (t != null || roll < 55) return t;
        }
        switch (order) {
            case 0 -> {
                if (roll < 35) return TownSim.patrol(s, f, now);
                if (roll < 60) return sentry(s, f);
            }
            case 1 -> {
                if (f.metier == 18) {
                    // Under order 1, trade 18 only tries a shooting spot with action 102, for
                    // rolls below 55.
                    return roll < 55 ? shootSpot(s, f, (byte) 102) : null;
                }
                if (roll < 45) t = TownSim.atPoi(s, f, (byte) 36, (byte) 101, 300, 800);
                if (t == null && roll < 60)
                    t = TownSim.atPoi(s, f, (byte) 36, (byte) 40, 200, 600);
            }
            case 2 -> {
                if (roll < 25) {
                    t = TownSim.nearPoi(s, f, (byte) 42, (byte) 96, 300, 800);
                    if (t == null) t = TownSim.atPoi(s, f, (byte) 9, (byte) 96, 300, 800);
                } else if (roll < 45) {
                    t = TownSim.atPoi(s, f, (byte) 43, (byte) 105, 300, 900);
                    if (t == null) t = TownSim.nearPoi(s, f, (byte) 42, (byte) 105, 300, 900);
                } else if (roll < 65) {
                    t = TownSim.atPoi(s, f, (byte) 9, (byte) 8, 400, 1200);
                    if (t == null) t = TownSim.atPoi(s, f, (byte) 4, (byte) 8, 400, 1200);
                }
            }
            case 3 -> {
                if (roll < 50) t = TownSim.randomSpot(s, f, (byte) 104, 120, 300);
            }
            default -> { }
        }
        return t;
    }

    // Edge cell facing away from the town centre
    private static TownSim.Target sentry(TownState s, TownSim.Fig f) {
        TownGrid g = s.grid;
        if (g.edgeCount <= 0) return null;
        for (int k = 0; k < 4; k++) {
            int c = g.edges[RND.nextInt(g.edgeCount)];
            if (!TownSim.free(s, f, c)) continue;
            double cx = g.cellX(c) + 0.5, cz = g.cellZ(c) + 0.5;
            byte yaw = TownGrid.yawByte(TownGrid.yawTowards(cx, cz, cx + (cx - g.ox - 0.5), cz + (cz - g.oz - 0.5)));
            return new TownSim.Target(c, (byte) 103, yaw, TownSim.dur(300, 900));
        }
        return null;
    }

    private static TownSim.Target work(TownState s, TownSim.Fig f, int roll, int share,
            byte kind, byte act, int min, int max) {
        // One-roll shorthand: a roll below share goes to the place kind with the given action and
        // duration range.
        return roll < share ? TownSim.atPoi(s, f, kind, act, min, max) : null;
    }

    private static TownSim.Target shootSpot(TownState s, TownSim.Fig f) {
        // Default shooting action for trade 18 outside the garrison.
        return shootSpot(s, f, (byte) 24);
    }

    // Random spot 6-12 blocks from a target with a clear line of sight to it
    private static TownSim.Target shootSpot(TownState s, TownSim.Fig f, byte act) {
        TownGrid g = s.grid;
        ServerLevel level = s.level(TownService.server());
        if (level == null) return null;
        int targets = 0;
        for (int p = 0; p < g.poiCount; p++) if (g.poiKind[p] == 21) targets++;
        if (targets == 0) return null;
        int pick = RND.nextInt(targets);
        int tc = -1;
        for (int p = 0; p < g.poiCount; p++) {
            // Post-decrement: pick 1 skips the first kind-21 place and takes the second.
            if (g.poiKind[p] == 21 && pick-- == 0) { tc = g.poiCell[p]; break; }
        }
        if (tc < 0) return null;
        double tx = g.cellX(tc) + 0.5, tz = g.cellZ(tc) + 0.5, ty = g.standY(tc) + 1.2;
        for (int attempt = 0; attempt < 8; attempt++) {
            double a = RND.nextDouble() * Math.PI * 2;
            double d = 6.0 + RND.nextDouble() * 6.0;
            int c = g.cellAt((int) Math.floor(tx + Math.cos(a) * d),
                (int) Math.floor(tz + Math.sin(a) * d));
            if (c < 0 || !TownSim.free(s, f, c) || (g.cellFlags[c] & 4) != 0) continue;
            double sx = g.cellX(c) + 0.5, sz = g.cellZ(c) + 0.5, sy = g.standY(c) + 1.5;
            // Checked before clip, so the ray test runs only when every chunk under the segment is
            // loaded.
            if (!lineLoaded(level, sx, sz, tx, tz)) continue;
            BlockHitResult hit = level.clip(new ClipContext(new Vec3(sx, sy, sz),
                new Vec3(tx, ty, tz), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                CollisionContext.empty()));
            // A block hit within about 1.58 blocks (squared distance 2.5) of the target point
            // counts as the target itself, not an obstruction.
            if (hit.getType() == HitResult.Type.BLOCK
                && hit.getBlockPos().distToCenterSqr(tx, ty, tz) > 2.5) continue;
            byte yaw = TownGrid.yawByte(TownGrid.yawTowards(sx, sz, tx, tz));
            return new TownSim.Target(c, act, yaw, TownSim.dur(300, 900));
        }
        return null;
    }

    private static TownSim.Target dynamicProduction(TownState s, TownSim.Fig f, int roll) {
        // The probe spot is read as x, z, action, look-at x, look-at z and duration. The yaw faces
        // the look-at point.
        int[] w = TownProdProbes.workSpot(s.b, f.metier, roll, RND.nextLong(), s.grid);
        int c = w != null ? s.grid.cellAt(w[0], w[1]) : -1;
        if (c < 0 || !TownSim.free(s, f, c)) return null;
        return new TownSim.Target(c, (byte) w[2],
            TownGrid.yawByte(TownGrid.yawTowards(w[0] + .5, w[1] + .5, w[3] + .5, w[4] + .5)),
            TownSim.dur(w[5], w[5] + 1));
    }

    // True if every chunk under the segment is loaded (at most 4 chunks)
    private static boolean lineLoaded(ServerLevel level, double ax, double az, double bx, double bz) {
        // Block coordinates are floored and shifted by 4 to get chunk coordinates. An offset under
        // 16 blocks on an axis covers at most two chunks there, so the 6 to 12 block offsets in
        // shootSpot stay within the limit of 4.
        int x0 = (int) Math.floor(Math.min(ax, bx)) >> 4, x1 = (int) Math.floor(Math.max(ax, bx)) >> 4;
        int z0 = (int) Math.floor(Math.min(az, bz)) >> 4, z1 = (int) Math.floor(Math.max(az, bz)) >> 4;
        if ((x1 - x0 + 1) * (z1 - z0 + 1) > 4) return false;
        for (int cx = x0; cx <= x1; cx++)
            for (int cz = z0; cz <= z1; cz++)
                if (level.getChunkSource().getChunkNow(cx, cz) == null) return false;
        return true;
    }
}

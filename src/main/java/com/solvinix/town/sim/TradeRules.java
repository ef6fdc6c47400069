/*
 * Holds the static trade rules of the town simulation: which trade each place kind supports, how
 * trades are gated by town phase, restricted by sex and ranked by prestige, and how a resident of
 * each trade picks an activity. Data flows from a PoiTable through kinds(), which lists the trades
 * the town can host, into wanted(), which builds a target roster for a population. assign() then
 * maps that roster onto residents, keeping prior trades where allowed. pick() runs separately for
 * each resident and roll, and writes a placement into the caller's Choice. The lookup tables are
 * filled once in the static initializer and only read afterwards.
 */
package com.solvinix.town.sim;

import com.solvinix.network.town.TownNames;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class TradeRules {

    private TradeRules() {}

    /**
     * Town phase thresholds copied into PHASE below. When a trade's PHASE entry exceeds the
     * current phase, tradeOfPlace() gives no trade for its places and kinds() adds no free entry
     * for it.
     */
    public static final int PHASE_CRIEUR = 2;

    public static final int PHASE_CHASSEUR = 3;

    public static final int PHASE_MEUNIER = 4;

    public static final int PHASE_NOBLE = 6;

    // trade practised at each place kind, -1 when none
    private static final byte[] TRADE_OF = new byte[48];
    /**
     * Prestige per trade code, indexed by trade & 0xFF. It orders places in kinds(), orders roster
     * candidates in plainWanted() and picks the cheapest slot to overwrite in victim().
     */
    private static final int[] PRESTIGE = new int[256];
    // minimum town phase before a trade appears
    private static final int[] PHASE = new int[256];

    static {
        // Kinds never assigned stay at -1, meaning no trade. Several kinds share one trade (kinds
        // 3 and 40 both give trade 3), so workKind() and kindsOf() must search the whole table.
        Arrays.fill(TRADE_OF, (byte) -1);
        TRADE_OF[3] = 3;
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

        // Pairs of {trade, prestige}; trades not listed, such as 0, 1, 6, 8 and 36, keep prestige
        // 0.
        int[][] prestige = {
                {15, 10}, {28, 9}, {27, 9}, {12, 8}, {14, 8}, {23, 7}, {24, 7}, {26, 7}, {9, 7}, {17, 6},
                {16, 6}, {32, 6}, {29, 6}, {3, 6}, {4, 6}, {2, 6}, {18, 5}, {20, 5}, {19, 5}, {33, 5}, {25, 5}, {5, 5},
                {7, 5}, {31, 4}, {21, 4}, {22, 4}, {30, 4}, {13, 4}, {10, 4}, {11, 4}, {34, 3}, {35, 3}, {38, 4},
                {39, 5}, {40, 3}, {41, 7}, {42, 7},
        };
        for (int[] p : prestige) PRESTIGE[p[0]] = p[1];

        // Trades with no entry keep phase 0 and are allowed from the start; only trades 7, 9, 10,
        // 11, 15 and 32 are gated.
        PHASE[7]  = PHASE_CRIEUR;
        PHASE[10] = PHASE_CHASSEUR;
        PHASE[32] = PHASE_CHASSEUR;
        PHASE[11] = PHASE_MEUNIER;
        // Trade 15 needs phase 5; until then tradeOfPlace() shows its places as trade 14 instead
        // of hiding them.
        PHASE[15] = 5;
        PHASE[9]  = PHASE_NOBLE;
    }

    /**
     * Sex restriction of a trade: -1 for trades only non-female residents take, 1 for trades only
     * female residents take, 0 for anyone. fits() reads -1 as male-only because (g == 1) is then
     * false and must equal female. Trades 0 and 1 also carry a value here, but fits() lets
     * commoners through before the value is compared.
     */
    public static int gender(int t) {
        return switch (t) {
            case 0, 3, 5, 7, 10, 19, 21, 22, 23, 30, 32, 34 -> -1;
            case 1, 9, 13, 16, 35 -> 1;
            default -> 0;
        };
    }

    /**
     * The two commoner codes, 0 and 1, are interchangeable and differ only by sex: adapt() and the
     * fallback in assign() pick 1 for a female resident and 0 otherwise.
     */
    public static boolean commoner(int t) {
        return t == 0 || t == 1;
    }

    /**
     * Common trades need no place of their own, so validIn() accepts them for any town.
     */
    public static boolean common(int t) {
        return commoner(t) || t == 6 || t == 8;
    }

    /**
     * Trade 6 is checked first because gender(6) is 0, yet only non-female residents fit it.
     * Worked case: trade 5 has gender -1, so a female gets (false == true), which is false, and a
     * male gets (false == false), which is true.
     */
    public static boolean fits(int t, boolean female) {
        if (t == 6) return !female;
        int g = gender(t);
        return commoner(t) || g == 0 || (g == 1) == female;
    }

    /**
     * Military trades are accepted from the forced list in assign() and are never picked as the
     * slot to overwrite in victim().
     */
    public static boolean military(int t) {
        return t == 6
                || t == 18
                || t == 32
                || t == 36;
    }

    /**
     * Activity for trade 25 from the roll: 45 to 61 with sheep gives 54, 62 or more with chickens
     * gives 55, anything else 32. For example, roll 50 without sheep falls through to 32, and roll
     * 70 with both flags gives 55.
     */
    public static byte shepherdAct(int roll, boolean sheep, boolean chickens) {
        if (roll >= 45 && roll < 62 && sheep) return 54;
        if (roll >= 62 && chickens) return 55;
        return 32;
    }

    /**
     * Production trades are never carried over from previous in assign(), and victim() never
     * overwrites them.
     */
    public static boolean production(int t) {
        return t == 38
                || t == 39
                || t == 40;
    }

    /**
     * assign() ignores forced entries outside these codes.
     */
    public static boolean forcedOk(int t) {
        return military(t) || production(t);
    }

    /**
     * Only commoner codes change, rewritten to match the resident's sex; any other trade is
     * returned as is.
     */
    public static byte adapt(byte t, boolean female) {
        if (commoner(t)) return female ? (byte) 1 : (byte) 0;
        return t;
    }

    /**
     * Trade offered by a place of the given kind at this phase, or -1; kinds outside the table
     * give -1. Before the general phase gate runs, trade 15 below PHASE[15] becomes 14, and kind
     * 39 with ambiance 1 becomes 35. Example: kind 41 at phase 4 maps to 15 and drops to 14, whose
     * phase entry is 0, so 14 is returned. Kind 7 at phase 1 maps to 7, whose phase entry is 2, so
     * -1 is returned.
     */
    public static int tradeOfPlace(int kind, int phase, int ambiance) {
        int t = kind >= 0 && kind < TRADE_OF.length ? TRADE_OF[kind] : -1;
        if (t == 15 && phase < PHASE[15]) {
            t = 14;
        }
        // This override replaces whatever kind 39 maps to and holds at any phase, since trade 35
        // has phase entry 0.
        if (kind == 39 && ambiance == 1) t = 35;
        if (t >= 0 && phase < PHASE[t & 0xFF]) return -1;
        return t;
    }

    /**
     * The mask lets callers pass a signed byte; a negative byte such as -1 reads index 255, which
     * holds 0.
     */
    public static int prestige(int trade) {
        return PRESTIGE[trade & 0xFF];
    }

    /**
     * Place kind where a trade normally works. Commoners use kind 13, trades 6 and 7 use kind 7,
     * and trade 8 uses kind 10; others take the lowest kind that maps to them in TRADE_OF.
     * Example: trade 11 is mapped by kinds 6, 12 and 13, so 6 is returned. Returns -1 when nothing
     * maps to the trade.
     */
    public static int workKind(int trade) {
        int t = trade & 0xFF;
        if (t == 0 || t == 1) {
            return 13;
        }
        if (t == 6 || t == 7) {
            return 7;
        }
        if (t == 8) return 10;
        for (int k = 0; k < TRADE_OF.length; k++) {
            // The >= 0 test stops the -1 entries, whose masked value is 255, from matching trade
            // 255.
            if ((TRADE_OF[k] & 0xFF) == t && TRADE_OF[k] >= 0) return k;
        }
        return -1;
    }

    /**
     * Every place kind tied to a trade: all kinds mapping to it in TRADE_OF, plus workKind() when
     * that kind is not already among them, which is why the buffer has one spare slot. Example:
     * trade 6 has no mapping, so the result is {7}. Trade 11 gives {6, 12, 13}, because its work
     * kind 6 is already present.
     */
    public static int[] kindsOf(int trade) {
        int t = trade & 0xFF;
        int n = 0;
        int[] out = new int[TRADE_OF.length + 1];
        for (int k = 0; k < TRADE_OF.length; k++) {
            if (TRADE_OF[k] >= 0 && (TRADE_OF[k] & 0xFF) == t) out[n++] = k;
        }
        int w = workKind(trade);
        boolean has = false;
        for (int i = 0; i < n; i++) has |= out[i] == w;
        if (w >= 0 && !has) out[n++] = w;
        return Arrays.copyOf(out, n);
    }

    /**
     * One trade the town can host: its code, how many spaced places back it (1 to 3, or 1 when
     * added without a place) and its prestige.
     */
    public record Kind(byte trade, int places, int prestige) {}

    /**
     * Lists the trades available now from the live places. Places are taken by prestige, so the
     * best places claim spacing first, then filtered by distance. The result comes out in trade
     * code order, with trades 7, 10 and 9 appended with one place each when their phase allows and
     * no place supplied them.
     */
    public static List<Kind> kinds(PoiTable pois, long t, int phase, int ambiance) {
        List<Kind> out = new ArrayList<>();
        int cnt = 0;
        int[] order = new int[pois.size()];
        for (int i = 0; i < pois.size(); i++) {
            if (pois.alive(i, t) && tradeOfPlace(pois.kind(i), phase, ambiance) >= 0) {
                order[cnt++] = i;
            }
        }
        // Insertion sort by descending prestige; the strict < keeps places of equal prestige in
        // table order.
        for (int a = 1; a < cnt; a++) {
            int v = order[a];
            int pv = PRESTIGE[tradeOfPlace(pois.kind(v), phase, ambiance)];
            int b = a - 1;
            while (b >= 0 && PRESTIGE[tradeOfPlace(pois.kind(order[b]), phase, ambiance)] < pv) {
                order[b + 1] = order[b];
                b--;
            }
            order[b + 1] = v;
        }
        // count holds accepted places per trade, and posOf holds their coordinates as up to three
        // x,z pairs. reps holds the first place of each trade, at most one per candidate, hence
        // cnt * 2 slots.
        int[] count = new int[256];
        int[][] posOf = new int[256][];
        int[] reps = new int[Math.max(1, cnt * 2)];
        int nreps = 0;
        for (int k = 0; k < cnt; k++) {
            int idx = order[k];
            int tr = tradeOfPlace(pois.kind(idx), phase, ambiance);
            int x = pois.x(idx), z = pois.z(idx);
            // A trade's first place must be at Chebyshev distance 3 or more from the first place
            // of every trade already accepted. Example: a kept first place at (10, 10) rejects
            // (12, 8), at distance 2, but allows (13, 10), at distance 3. A rejected place leaves
            // count at 0, so a later place of the same trade can still become its first.
            if (count[tr] == 0) {
                boolean clear = true;
                for (int q = 0; q < nreps; q++) {
                    if (Math.max(Math.abs(reps[q * 2] - x),
                            Math.abs(reps[q * 2 + 1] - z)) < 3) { clear = false; break; }
                }
                if (clear) {
                    reps[nreps * 2] = x; reps[nreps * 2 + 1] = z; nreps++;
                    count[tr] = 1; posOf[tr] = new int[]{x, z, 0, 0, 0, 0};
                }
            } else if (count[tr] < 3) {
                boolean spaced = true;
                for (int q = 0; q < count[tr]; q++) {
                    if (Math.max(Math.abs(posOf[tr][q * 2] - x),
                            Math.abs(posOf[tr][q * 2 + 1] - z)) < 4) {
                        spaced = false; break;
                    }
                }
                if (spaced) {
                    posOf[tr][count[tr] * 2] = x; posOf[tr][count[tr] * 2 + 1] = z;
                    count[tr]++;
                }
            }
        }
        // Scanning codes 0 to 255 emits one Kind per accepted trade in ascending code order.
        for (int tr = 0; tr < 256; tr++) {
            if (count[tr] > 0) out.add(new Kind((byte) tr, count[tr], PRESTIGE[tr]));
        }
        // trades that need no place of their own
        for (byte tr : new byte[]{7, 10, 9}) {
            // This uses the same phase table: trade 7 needs phase 2, 10 needs phase 3 and 9 needs
            // phase 6.
            if (phase < PHASE[tr]) continue;
            boolean has = false;
            for (Kind k : out) if (k.trade() == tr) { has = true; break; }
            if (!has) out.add(new Kind(tr, 1, PRESTIGE[tr]));
        }
        return out;
    }

    public static int metiersUnlocked(List<Kind> kinds) {
        return 4 + kinds.size();
    }

    /**
     * Marks a trade new when any place kind mapping to it was seen within newTicks ticks before
     * now; the result is indexed by trade code. Seen values 0 and 1 never count, and the >= 0 test
     * rejects a seen value later than now. Example: with now 1000 and newTicks 200, seen 850 is
     * 150 ticks old and counts, while seen 700 does not. The phase and ambiance rules of
     * tradeOfPlace() are not applied here.
     */
    public static boolean[] newTrades(long[] placeSeen, long now, long newTicks) {
        boolean[] out = new boolean[256];
        for (int kind = 0; kind < TRADE_OF.length && kind < placeSeen.length; kind++) {
            if (TRADE_OF[kind] < 0) continue;
            long seen = placeSeen[kind];
            if (seen > 1L && now - seen >= 0 && now - seen < newTicks) {
                out[TRADE_OF[kind]] = true;
            }
        }
        return out;
    }

    /**
     * Shorthand for no forced trades and dev off.
     */
    public static byte[] wanted(List<Kind> kinds, int pop, long day, int salt, boolean[] isNew) {
        return wanted(kinds, pop, day, salt, isNew, null);
    }

    public static byte[] wanted(List<Kind> kinds, int pop, long day, int salt,
                                boolean[] isNew, int[] forced) {
        return wanted(kinds, pop, day, salt, isNew, forced, false);
    }

    /**
     * Target roster of trades, one byte per resident slot. With dev set and at most five
     * residents, the roster is the first pop entries of DevRules.FOUNDING; otherwise plainWanted()
     * builds it. In dev mode every trade 8 then becomes 1 at even slots and 0 at odd slots. Forced
     * trades are applied last, so they can overwrite entries from either source.
     */
    public static byte[] wanted(List<Kind> kinds, int pop, long day, int salt,
                                boolean[] isNew, int[] forced, boolean dev) {
        byte[] out;
        if (dev && pop <= 5) {
            out = new byte[Math.max(0, pop)];
            for (int i = 0; i < out.length; i++) out[i] = DevRules.FOUNDING[i];
        } else {
            out = plainWanted(kinds, pop, day, salt, isNew);
        }
        if (dev) {
            for (int i = 0; i < out.length; i++) {
                if (out[i] == 8) {
                    out[i] = (byte) (i % 2 == 0 ? 1 : 0);
                }
            }
        }
        if (forced != null) garrisonSlots(out, forced);
        return out;
    }

    /**
     * Makes the roster hold enough slots for the forced trades. It counts forced requests per code
     * among the first pop ids and subtracts what the roster already covers. It then overwrites one
     * victim slot per missing request, stopping early when no victim is left.
     */
    private static void garrisonSlots(byte[] out, int[] forced) {
        int pop = out.length;
        int fg = 0, fa = 0, fm = 0, fi = 0, fb = 0, fn = 0, fc = 0;
        for (int id = 0; id < pop && id < forced.length; id++) {
            switch (forced[id]) {
                case 6 -> fg++;
                case 18 -> fa++;
                case 32 -> fm++;
                case 36 -> fi++;
                case 38 -> fb++;
                case 39 -> fn++;
                case 40 -> fc++;
                default -> {}
            }
        }
        if (fg + fa + fm + fi + fb + fn + fc == 0) return;
        int bg = 0, ba = 0, bm = 0;
        for (byte t : out) {
            if (t == 6) bg++;
            else if (t == 18) ba++;
            else if (t == 32) bm++;
        }
        // Trade 6 needs only the shortfall over existing 6 slots, and for 18 and 32 one existing
        // roster slot absorbs one request. 36, 38, 39 and 40 are always added in full. Example:
        // three forced 18s with one 18 already in the roster give 2 extra; two forced 6s against
        // one existing 6 give 1.
        int[] extra = {Math.max(0, fg - bg),
                fa - (ba > 0 && fa > 0 ? 1 : 0),
                fm - (bm > 0 && fm > 0 ? 1 : 0),
                fi, fb, fn, fc};
        // These codes line up with extra by index, and every one is military or production.
        byte[] as = {6, 18, 32, 36, 38, 39, 40};
        for (int k = 0; k < extra.length; k++) {
            for (int n = 0; n < extra[k]; n++) {
                int v = victim(out);
                if (v < 0) return;
                out[v] = as[k];
            }
        }
    }

    /**
     * Slot to overwrite: the last commoner slot if there is one. Otherwise it takes the
     * lowest-prestige slot that is neither common, military nor production; ties go to the higher
     * index because the backward scan uses a strict <. Returns -1 when no slot qualifies. A slot
     * just overwritten holds a military or production code, so later calls skip it.
     */
    private static int victim(byte[] out) {
        for (int i = out.length - 1; i >= 0; i--) {
            if (commoner(out[i])) return i;
        }
        int best = -1;
        int bp = Integer.MAX_VALUE;
        for (int i = out.length - 1; i >= 0; i--) {
            int t = out[i];
            if (common(t) || military(t) || production(t)) continue;
            int p = PRESTIGE[t & 0xFF];
            if (p < bp) { bp = p; best = i; }
        }
        return best;
    }

    /**
     * Default roster: communs slots go to guards, 8s and peasants, and the remaining posts slots
     * go to crafts drawn from kinds.
     */
    private static byte[] plainWanted(List<Kind> kinds, int pop, long day, int salt,
                                      boolean[] isNew) {
        byte[] out = new byte[Math.max(0, pop)];
        if (pop <= 0) return out;
        // Communs is 30% of pop rounded up, at least 3 and at most pop. Example pop 20: communs 6,
        // gardes 2, enfants 3, posts 14, leaving 1 peasant. Example pop 4: communs 3, gardes 1,
        // enfants 0, posts 1, leaving 2 peasants.
        int communs = Math.min(pop, Math.max(3, (int) Math.ceil(pop * 0.3)));
        int gardes = Math.min(communs, Math.max(1, pop / 8));
        int enfants = Math.min(communs - gardes, pop >= 8 ? Math.max(2, pop / 6) : pop / 6);
        int posts = pop - communs;
        List<Kind> kinds1 = new ArrayList<>(kinds);
        // isNew must cover every trade code used, since it is indexed by trade & 0xFF; newTrades()
        // returns 256 entries. The sort puts new trades first, then higher prestige, then an order
        // hashed from trade and salt, so equal trades are ordered differently for different salts.
        kinds1.sort((x, y) -> {
            boolean nx = isNew[x.trade() & 0xFF], ny = isNew[y.trade() & 0xFF];
            if (nx != ny) return nx ? -1 : 1;
            if (x.prestige() != y.prestige()) return Integer.compare(y.prestige(), x.prestige());
            return Integer.compare(TownNames.mix(x.trade() * 131 + salt),
                    TownNames.mix(y.trade() * 131 + salt));
        });
        // When trades outnumber posts, the non-new trades are rotated left by day modulo their
        // count, so the ones left out change with the day while new trades keep the front.
        // Example: five such trades on day 7 rotate by 2, so the third one leads.
        if (posts < kinds1.size() && !kinds1.isEmpty()) {
            int fixed = 0;
            while (fixed < kinds1.size() && isNew[kinds1.get(fixed).trade() & 0xFF]) fixed++;
            List<Kind> rest = new ArrayList<>(kinds1.subList(fixed, kinds1.size()));
            if (!rest.isEmpty()) Collections.rotate(rest, -Math.floorMod(day, rest.size()));
            kinds1 = new ArrayList<>(kinds1.subList(0, fixed));
            kinds1.addAll(rest);
        }
        int k = 0;
        // Slot 0 is always a guard; gd starts at 1 to count it, and the early return ensures pop >
        // 0.
        out[k++] = 6;
        List<Byte> crafts = new ArrayList<>();
        // Up to three rounds: round r adds every trade with at least r places, stopping at posts.
        // Example: with A of 3 places, B of 1 and posts 3, round 1 gives A, B and round 2 adds A,
        // giving A, B, A.
        for (int round = 1; round <= 3 && crafts.size() < posts; round++) {
            for (Kind kind : kinds1) {
                if (crafts.size() >= posts) break;
                if (kind.places() >= round) crafts.add(kind.trade());
            }
        }
        int ci = 0;
        // The first up to three crafts are placed right after the guard, before the interleaving
        // starts.
        int firstCrafts = Math.min(crafts.size(), 3);
        while (ci < firstCrafts && k < pop) out[k++] = crafts.get(ci++);
        int peasants = communs - gardes - enfants;
        // Peasants alternate between cycle[0] and cycle[2], that is codes 1 and 0.
        byte[] cycle = {1, 8, 0};
        int e = 0, pz = 0, gd = 1;
        // Each pass adds at most one craft, one 8, one peasant and one extra guard, spreading them
        // through the roster. Once every quota is met, the remaining slots take 1 or 0 by slot
        // parity. Every pass adds at least one slot, so the loop ends.
        while (k < pop) {
            if (ci < crafts.size()) out[k++] = crafts.get(ci++);
            if (k < pop && e < enfants) { out[k++] = 8; e++; }
            if (k < pop && pz < peasants) { out[k++] = cycle[pz % 2 == 0 ? 0 : 2]; pz++; }
            if (k < pop && gd < gardes) { out[k++] = 6; gd++; }
            if (ci >= crafts.size() && e >= enfants && pz >= peasants && gd >= gardes && k < pop) {
                out[k] = cycle[k % 2 == 0 ? 0 : 2]; k++;
            }
        }
        return out;
    }

    /**
     * assign() calls this when judged is set, dropping previous trades the town no longer hosts.
     */
    public static boolean validIn(List<Kind> kinds, int t) {
        if (common(t)) return true;
        for (Kind k : kinds) if (k.trade() == t) return true;
        return false;
    }

    public static byte[] assign(int count, int[] previous, int[] seeds, boolean judged,
                                List<Kind> kinds, byte[] want) {
        return assign(count, previous, seeds, judged, kinds, want, null);
    }

    /**
     * Maps the roster onto count residents in three passes. Forced military or production trades
     * are fixed first. Then each resident's previous trade is kept if it fits their sex and, when
     * judged, is still hosted. Finally every resident left takes the first unused roster entry
     * that fits them. Each forced or kept trade consumes one matching roster entry so it is not
     * handed out twice. Entries nobody takes are dropped, and a resident who fits none becomes a
     * commoner.
     */
    public static byte[] assign(int count, int[] previous, int[] seeds, boolean judged,
                                List<Kind> kinds, byte[] want, int[] forced) {
        boolean[] usedWant = new boolean[want.length];
        byte[] out = new byte[count];
        boolean[] set = new boolean[count];
        if (forced != null) {
            for (int id = 0; id < count && id < forced.length; id++) {
                int f = forced[id];
                if (forcedOk(f)) {
                    out[id] = (byte) f;
                    set[id] = true;
                    for (int k = 0; k < want.length; k++) {
                        if (!usedWant[k] && want[k] == f) { usedWant[k] = true; break; }
                    }
                }
            }
        }
        for (int id = 0; id < count && id < previous.length; id++) {
            if (set[id]) continue;
            int r = previous[id];
            // Trade 36 returns only through forced, and production trades only through forced or a
            // roster entry.
            if (r == 36 || production(r)) continue;
            boolean female = TownNames.female(seeds[id]);
            // A negative previous value means none. With judged set, a trade rejected by validIn()
            // is dropped and the resident is filled in the last pass.
            if (r < 0 || !fits(r, female) || (judged && !validIn(kinds, r))) continue;
            out[id] = adapt((byte) r, female);
            set[id] = true;
            for (int k = 0; k < want.length; k++) {
                // Commoner codes count as equal here, so a kept 0 can consume a roster 1 and the
                // reverse.
                if ((!usedWant[k] && (want[k] == r || (commoner(want[k]) && commoner(r))))) {
                    usedWant[k] = true; break;
                }
            }
        }
        // seeds must have at least count entries, because this pass reads seeds[id] for every
        // unset id.
        for (int id = 0; id < count; id++) {
            if (set[id]) continue;
            boolean female = TownNames.female(seeds[id]);
            byte pick = female ? (byte) 1 : (byte) 0;
            for (int k = 0; k < want.length; k++) {
                // Roster entries of 36 are skipped; entries that do not fit stay available for
                // later residents.
                if (!usedWant[k] && want[k] != 36 && fits(want[k], female)) {
                    usedWant[k] = true; pick = adapt(want[k], female); break;
                }
            }
            out[id] = pick;
        }
        return out;
    }

    /**
     * Chooses an activity for the resident at roster index ri and writes it into out. It returns
     * false when the roll falls outside the trade's bands or no suitable place is found. Garrison
     * rules take priority while the town has an order. Each trade splits the roll into bands, and
     * a band tries one place kind, sometimes with a fallback kind.
     */
    public static boolean pick(SimTown town, int ri, int roll, boolean market,
                               long h, long t, Choice out) {
        byte trade = town.roster.trade(ri);

        if (town.garrisonOrder >= 0) {
            int st = town.soldierState(town.roster.id(ri));
            // A false result from garrisonPick() falls through to the trade rules below.
            if (st >= 0 && garrisonPick(town, trade, st, roll, h, t, out)) return true;
        }

        switch (trade) {
            // Below 45 at kind 13 or else kind 6, below 60 at kind 10, below 70 a random spot, and
            // with market set, below 85 near kind 8.
            case 0, 1 -> {
                if (roll < 45) {
                    return TownRules.atPoi(town, 13, (byte) 6, 300, 1000, h, t, out)
                            || TownRules.atPoi(town, 6, (byte) 6, 300, 900, h, t, out);
                }
                if (roll < 60) return TownRules.atPoi(town, 10, (byte) 9, 200, 500, h, t, out);
                if (roll < 70) return TownRules.randomSpot(town, (byte) 11, 200, 500, h, out);
                if (market && roll < 85) return TownRules.nearPoi(town, 8, (byte) 1, 160, 400, h, t, out);
                return false;
            }
            // Kind 4 is the fallback when kind 8 gives nothing; both use the same share, which
            // widens when market is set.
            case 2 -> {
                return work(town, roll, market ? 85 : 70, 8,
                        (byte) 4, 400, 1200, h, t, out)
                        || work(town, roll, market ? 85 : 70, 4,
                        (byte) 4, 400, 1200, h, t, out);
            }
            // While forgeOpen is set the first band is skipped, so every roll below 85 goes to
            // kind 40.
            case 3 -> {
                if (roll < 70 && !town.forgeOpen && TownRules.atPoi(town,
                        3, (byte) 2, 300, 1200, h, t, out)) {
                    return true;
                }
                return roll < 85 && TownRules.atPoi(town,
                        40, (byte) 2, 300, 900, h, t, out);
            }
            // Trade 4 chooses nothing at all while innOpen is set.
            case 4 -> {
                if (town.innOpen) return false;
                if (roll < 60) return TownRules.atPoi(town, 4, (byte) 3, 300, 1000, h, t, out);
                if (roll < 75) return TownRules.nearPoi(town, 4, (byte) 11, 200, 500, h, t, out);
                return false;
            }
            case 5 -> {
                if (roll < 50) {
                    return TownRules.atPoi(town, 5, (byte) 5, 400, 1200, h, t, out)
                            || TownRules.atPoi(town, 17, (byte) 5, 400, 1200, h, t, out);
                }
                if (roll < 70) return TownRules.atPoi(town, 9, (byte) 8, 300, 900, h, t, out);
                return false;
            }
            // Below 15 at kind 36; a failed kind 36 attempt, like rolls 15 to 79, falls back to a
            // patrol.
            case 6 -> {
                if (roll < 15 && TownRules.atPoi(town, 36, (byte) 40, 200, 500, h, t, out)) return true;
                return roll < 80 && TownRules.patrol(town, h, t, out);
            }
            // With market set, the share at kind 7 rises from 40 to 60; the square covers the rest
            // below 70.
            case 7 -> {
                if (roll < (market ? 60 : 40) && TownRules.atPoi(town, 7, (byte) 7, 200, 600, h, t, out)) {
                    return true;
                }
                return roll < 70 && TownRules.square(town, (byte) 10, h, t, out);
            }
            case 8 -> {
                return roll < 50 && TownRules.randomSpot(town, (byte) 1, 60, 200, h, out);
            }
            case 9 -> {
                if (roll < 30) return TownRules.atPoi(town, 9, (byte) 8, 400, 1200, h, t, out);
                return roll < 60 && TownRules.nearPoi(town, 8, (byte) 1, 200, 500, h, t, out);
            }
            // The third band places the resident at a town edge point with a hashed yaw and
            // duration, with no place involved.
            case 10 -> {
                if (roll < 40) return TownRules.atPoi(town, 11, (byte) 8, 300, 900, h, t, out);
                if (roll < 60) return TownRules.nearPoi(town, 12, (byte) 1, 200, 500, h, t, out);
                if (roll < 80) {
                    // look out from the town edge
                    long he = SimHash.mix(h, T_EDGE_LOOK);
                    out.reset();
                    out.type = 3;
                    TownRules.edgePoint(town, he, out);
                    out.activity = 1;
                    out.yaw = SimHash.byte256(SimHash.mix(he, 6));
                    out.duration = SimHash.range(SimHash.mix(he, 5), 200, 500);
                    return true;
                }
                return false;
            }
            case 11 -> {
                if (roll < 30) return TownRules.nearPoi(town, 12, (byte) 11, 300, 800, h, t, out);
                if (roll < 50) return TownRules.atPoi(town, 6, (byte) 6, 300, 800, h, t, out);
                return roll < 65 && TownRules.atPoi(town, 10, (byte) 9, 200, 500, h, t, out);
            }
            case 12 -> {
                return work(town, roll, 75, 14, (byte) 17, 400, 1200, h, t, out);
            }
            case 13 -> {
                if (roll < 45 && TownRules.atPoi(town, 15, (byte) 19, 300, 900, h, t, out)) return true;
                return roll < 80 && TownRules.atPoi(town, 39, (byte) 18, 200, 600, h, t, out);
            }
            case 14 -> {
                if (roll < 45 && TownRules.atPoi(town, 16, (byte) 20, 400, 1200, h, t, out)) return true;
                return roll < 80 && (TownRules.atPoi(town, 17, (byte) 20, 400, 1200, h, t, out)
                        || TownRules.atPoi(town, 41, (byte) 20, 400, 1200, h, t, out)
                        || TownRules.atPoi(town, 5, (byte) 20, 400, 1200, h, t, out));
            }
            case 15 -> {
                return work(town, roll, 80, 41, (byte) 21, 400, 1200, h, t, out);
            }
            case 16 -> {
                return work(town, roll, 80, 18, (byte) 22, 400, 1200, h, t, out);
            }
            case 17 -> {
                return work(town, roll, 75, 19, (byte) 23, 300, 900, h, t, out);
            }
            case 18 -> {
                if (roll < 40 && shootSpot(town, h, t, out)) return true;
                return roll < 75 && TownRules.atPoi(town, 20, (byte) 25, 300, 900, h, t, out);
            }
            case 19 -> {
                return work(town, roll, 75, 22, (byte) 26, 300, 1000, h, t, out);
            }
            case 20 -> {
                return work(town, roll, 75, 23, (byte) 27, 400, 1200, h, t, out);
            }
            case 21 -> {
                return work(town, roll, 75, 24, (byte) 28, 300, 1000, h, t, out);
            }
            case 22 -> {
                return work(town, roll, 75, 25, (byte) 29, 300, 900, h, t, out);
            }
            case 23 -> {
                return work(town, roll, 75, 26, (byte) 30, 300, 1000, h, t, out);
            }
            case 24 -> {
                return work(town, roll, 75, 27, (byte) 31, 300, 900, h, t, out);
            }
            // One roll decides both whether to work and, through shepherdAct(), which act to do;
            // kind 12 is tried when kind 28 gives nothing.
            case 25 -> {
                byte act = shepherdAct(roll, town.penSheep, town.penChickens);
                return work(town, roll, 75, 28, act, 400, 1200,
                        h, t, out)
                        || (roll < 75 && TownRules.atPoi(town, 12,
                        act, 400, 1200, h, t, out));
            }
            // Each band tries kinds 29 and 44, each serving as the other's fallback. The last band
            // goes near kind 8 and, with market set, reaches roll 88 and uses a longer range.
            case 26 -> {
                if (roll < 34) return TownRules.atPoi(town, 29, (byte) 33, 600, 1200, h, t, out)
                        || TownRules.atPoi(town, 44, (byte) 45, 600, 1200, h, t, out);
                if (roll < 52) return TownRules.atPoi(town, 44, (byte) 45, 500, 1100, h, t, out)
                        || TownRules.atPoi(town, 29, (byte) 33, 600, 1200, h, t, out);
                if (roll < 64) return TownRules.atPoi(town, 29, (byte) 46, 400, 900, h, t, out)
                        || TownRules.atPoi(town, 44, (byte) 46, 400, 900, h, t, out);
                if (roll < 74) return TownRules.nearPoi(town, 44, (byte) 47, 300, 700, h, t, out)
                        || TownRules.nearPoi(town, 29, (byte) 47, 300, 700, h, t, out);
                return roll < (market ? 88 : 80)
                        && TownRules.nearPoi(town, 8, (byte) 48, market ? 400 : 160, market ? 1000 : 360, h, t, out);
            }
            case 27 -> {
                return work(town, roll, 75, 30, (byte) 34, 300, 900, h, t, out);
            }
            case 28 -> {
                return work(town, roll, 70, 31, (byte) 35, 400, 1200, h, t, out);
            }
            case 29 -> {
                if (roll < 40 && TownRules.atPoi(town, 32, (byte) 36, 400, 1000, h, t, out)) return true;
                if (roll < 70 && TownRules.atPoi(town, 33, (byte) 37, 300, 800, h, t, out)) return true;
                return roll < 80 && TownRules.square(town, (byte) 36, h, t, out);
            }
            case 30 -> {
                return work(town, roll, 75, 34, (byte) 38, 300, 1000, h, t, out);
            }
            case 31 -> {
                return work(town, roll, 75, 35, (byte) 39, 400, 1100, h, t, out);
            }
            case 32 -> {
                return work(town, roll, 80, 36, (byte) 40, 300, 900, h, t, out);
            }
            case 33 -> {
                return work(town, roll, 75, 37, (byte) 41, 300, 900, h, t, out);
            }
            case 34 -> {
                return work(town, roll, 80, 38, (byte) 42, 300, 900, h, t, out);
            }
            case 35 -> {
                if (roll < 40 && TownRules.atPoi(town, 39, (byte) 18, 200, 600, h, t, out)) return true;
                return roll < 80 && TownRules.atPoi(town, 8, (byte) 4, 300, 900, h, t, out);
            }
            // Trade 39 tries ore targets first when any exist, then mine spots; trade 38 uses tree
            // spots. The town origin and radius bound every target.
            case 38, 39 -> {
                boolean wood = trade == 38;
                if (!wood && town.prodOreCount > 0) {
                    if (minePick(town.prodOres, town.prodOreWays, town.prodOreCount,
                            town.ox, town.oz, town.r, roll, h, out)) return true;
                }
                return prodPick(trade, wood ? town.prodTrees : town.prodMine,
                        wood ? town.prodTreeCount : town.prodMineCount,
                        town.ox, town.oz, town.r, roll, h, out);
            }
            case 40 -> {
                return streetPick(town.streetSpots, town.streetCount,
                        town.ox, town.oz, town.r, roll, h, out);
            }
            case 41 -> {
                if (roll < 45 && TownRules.nearPoi(town, 31, (byte) 62, 300, 900, h, t, out)) return true;
                return roll < 80 && TownRules.nearPoi(town, 31, (byte) 63, 200, 600, h, t, out);
            }
            case 42 -> {
                if (roll < 25 && TownRules.nearPoi(town, 45, (byte) 124, 200, 600, h, t, out)) return true;
                if (roll < 50 && TownRules.nearPoi(town, 45, (byte) 125, 300, 900, h, t, out)) return true;
                if (roll < 70 && TownRules.nearPoi(town, 45, (byte) 126, 300, 900, h, t, out)) return true;
                return roll < 82 && TownRules.nearPoi(town, 45, (byte) 127, 200, 500, h, t, out);
            }
            // Codes without a case, such as 36 and 37, choose nothing here.
            default -> { return false; }
        }
    }

    /**
     * Activity for a resident with a soldier state while the town has an order. ST_LEAVE defers to
     * the trade rules, and stewards and trade 36 stay around kind 42. Hungry residents try food
     * first, and rolls of 55 or more go on to the order rules. ST_FED and ST_SATED go straight to
     * the order rules.
     */
    private static boolean garrisonPick(SimTown town, byte trade, int st,
                                        int roll, long h, long t, Choice out) {
        if (st == ST_LEAVE) return false;
        if (st == ST_STEWARD || trade == 36) {
            if (roll < 45 && TownRules.atPoi(town, 42,
                    (byte) 98, 300, 900, h, t, out)) return true;
            return roll < 75 && TownRules.nearPoi(town, 42,
                    (byte) 108, 200, 500, h, t, out);
        }
        if (st == ST_HUNGRY) {
            if (roll < 30 && TownRules.nearPoi(town, 42,
                    (byte) 97, 200, 500, h, t, out)) return true;
            if (roll < 55) {
                return TownRules.atPoi(town, 9, (byte) 106, 300, 800, h, t, out)
                        || TownRules.randomSpot(town, (byte) 106, 200, 600, h, out);
            }
        }
        // Arrow cases do not fall through, so a roll above one order's bands leaves the switch and
        // yields false instead of running the next order's rules.
        switch (town.garrisonOrder) {
            case ORDER_PATROL -> {
                if (roll < 35) return TownRules.patrol(town, h, t, out);
                if (roll < 60) return sentry(town, h, out);
            }
            case ORDER_TRAINING -> {
                // Trade 18 trains at a shooting spot with act 102; others train at kind 36.
                if (trade == 18) {
                    if (roll < 55) return shootSpot(town, h, t, out, (byte) 102);
                } else {
                    if (roll < 45 && TownRules.atPoi(town, 36,
                            (byte) 101, 300, 800, h, t, out)) return true;
                    if (roll < 60) return TownRules.atPoi(town, 36,
                            (byte) 40, 200, 600, h, t, out);
                }
            }
            case ORDER_REST -> {
                if (roll < 25) return TownRules.nearPoi(town, 42,
                        (byte) 96, 300, 800, h, t, out)
                        || TownRules.atPoi(town, 9, (byte) 96, 300, 800, h, t, out);
                if (roll < 45) return TownRules.atPoi(town, 43,
                        (byte) 105, 300, 900, h, t, out)
                        || TownRules.nearPoi(town, 42,
                        (byte) 105, 300, 900, h, t, out);
                if (roll < 65) return TownRules.atPoi(town, 9,
                        (byte) 8, 400, 1200, h, t, out)
                        || TownRules.atPoi(town, 4,
                        (byte) 8, 400, 1200, h, t, out);
            }
            case ORDER_PARADE -> {
                if (roll < 50) return TownRules.randomSpot(town, (byte) 104, 120, 300, h, out);
            }
            default -> {}
        }
        return false;
    }

    /**
     * Puts a sentry on a town edge point facing outward: the face point mirrors the town centre
     * through the sentry's position. Example: a centre at (0, 0) and a sentry at (30, -10) give
     * face point (60, -20).
     */
    private static boolean sentry(SimTown town, long h, Choice out) {
        long hs = SimHash.mix(h, T_SENTRY);
        out.reset();
        out.type = 3;
        TownRules.edgePoint(town, hs, out);
        out.activity = 103;
        out.yaw = -1;
        // face away from the town centre
        out.faceX = out.x + (out.x - town.ox);
        out.faceZ = out.z + (out.z - town.oz);
        out.duration = SimHash.range(SimHash.mix(hs, 5), 300, 900);
        return true;
    }

    /**
     * Places a production worker at a hashed spot from spots, read as x,z pairs of which at most
     * count are used. Rolls of 75 or more choose nothing. Rolls 60 to 74 carry: the worker stands
     * halfway between spot and town centre, facing the centre. Lower rolls work two blocks off one
     * of four sides, facing the spot. A position outside radius r of the centre is rejected, not
     * retried.
     */
    public static boolean prodPick(int trade, int[] spots, int count,
                                   int ox, int oz, int r,
                                   int roll, long h, Choice out) {
        if (spots == null || count <= 0 || roll >= 75) return false;
        long hs = SimHash.mix(h, T_PROD_SPOT);
        int k = SimHash.mod(hs, Math.min(count, spots.length / 2));
        int sx = spots[k * 2], sz = spots[k * 2 + 1];
        boolean carry = roll >= 60;
        int side = SimHash.mod(SimHash.mix(h, T_PROD_SIDE), 4);
        int x = sx + (side == 0 ? 2 : side == 1 ? -2 : 0);
        int z = sz + (side == 2 ? 2 : side == 3 ? -2 : 0);
        // Integer division truncates toward zero. Example: spot (100, 40) and centre (80, 20) give
        // (90, 30).
        if (carry) { x = (sx + ox) / 2; z = (sz + oz) / 2; }
        long dx = x - ox, dz = z - oz;
        // The squares are taken in long so large offsets or radii do not overflow the products.
        if (dx * dx + dz * dz > (long) r * r) return false;
        out.reset();
        out.type = 3;
        out.x = x;
        out.z = z;
        boolean wood = trade == 38;
        // Trade 38 gets 52 or 53, any other trade 56 or 57, the higher code when carrying.
        out.activity = carry ? (wood ? (byte) 53 : (byte) 57)
                : (wood ? (byte) 52 : (byte) 56);
        out.yaw = -1;
        out.faceX = carry ? ox : sx;
        out.faceZ = carry ? oz : sz;
        out.duration = SimHash.range(SimHash.mix(hs, 5),
                carry ? 200 : 400, carry ? 500 : 1200);
        return true;
    }

    /**
     * Like prodPick() but for ore targets stored as x,y,z triples with one way byte each; n is
     * bounded by count and by both arrays. A non-negative way value chooses the standing side from
     * its low two bits, and a negative one gets a hashed side. The value 16 puts the worker on the
     * ore's own x,z with a hashed yaw. While working, aimY and aimH record the ore height and the
     * aim taken from the way.
     */
    public static boolean minePick(int[] ores, byte[] ways, int count,
                                   int ox, int oz, int r,
                                   int roll, long h, Choice out) {
        if (ores == null || ways == null || count <= 0 || roll >= 75) return false;
        int n = Math.min(count, Math.min(ores.length / 3, ways.length));
        if (n <= 0) return false;
        long hs = SimHash.mix(h, T_ORE);
        int k = SimHash.mod(hs, n);
        int sx = ores[k * 3], sy = ores[k * 3 + 1], sz = ores[k * 3 + 2];
        boolean carry = roll >= 60;
        int way = OreRules.valid(ways[k]);
        boolean under = way == 16;

        int side = way >= 0 ? way & 3
                : SimHash.mod(SimHash.mix(h, T_ORE_SIDE), 4);
        int x = under ? sx : sx + OreRules.SIDE_DX[side];
        int z = under ? sz : sz + OreRules.SIDE_DZ[side];
        if (carry) { x = (sx + ox) / 2; z = (sz + oz) / 2; }
        long dx = x - ox, dz = z - oz;
        if (dx * dx + dz * dz > (long) r * r) return false;
        out.reset();
        out.type = 3;
        out.x = x;
        out.z = z;
        out.activity = carry ? (byte) 57 : (byte) 56;
        out.yaw = under && !carry ? SimHash.byte256(SimHash.mix(hs, T_ORE_SIDE)) : -1;
        out.faceX = carry ? ox : sx;
        out.faceZ = carry ? oz : sz;

        if (!carry) {
            out.aimY = sy;
            out.aimH = OreRules.aimOf(way);
        }
        out.duration = SimHash.range(SimHash.mix(hs, 5),
                carry ? 200 : 400, carry ? 500 : 1200);
        return true;
    }

    /**
     * Street worker at a hashed spot. Rolls below 85 pick activity 58, 59, 60 or 61 by bands at
     * 30, 55 and 70, and 61 gets the shorter 160 to 400 duration range.
     */
    public static boolean streetPick(int[] spots, int count,
                                     int ox, int oz, int r,
                                     int roll, long h, Choice out) {
        if (spots == null || count <= 0 || roll >= 85) return false;
        long hs = SimHash.mix(h, T_STREET);
        int k = SimHash.mod(hs, Math.min(count, spots.length / 2));
        int x = spots[k * 2], z = spots[k * 2 + 1];
        long dx = x - ox, dz = z - oz;
        if (dx * dx + dz * dz > (long) r * r) return false;
        out.reset();
        out.type = 3;
        out.x = x;
        out.z = z;
        out.activity = roll < 30 ? (byte) 58 : roll < 55 ? (byte) 59
                : roll < 70 ? (byte) 60 : (byte) 61;
        out.yaw = SimHash.byte256(SimHash.mix(hs, T_STREET_ACT));
        boolean barrow = out.activity == 61;
        out.duration = SimHash.range(SimHash.mix(hs, 5),
                barrow ? 160 : 300, barrow ? 400 : 900);
        return true;
    }

    /**
     * Shared gate of most trade cases: the roll must be below share before kind is tried.
     */
    private static boolean work(SimTown town, int roll, int share, int kind,
                                byte act, int min, int max, long h, long t,
                                Choice out) {
        return roll < share && TownRules.atPoi(town, kind, act, min, max, h, t, out);
    }

    private static boolean shootSpot(SimTown town, long h, long t, Choice out) {
        return shootSpot(town, h, t, out, (byte) 24);
    }

    /**
     * Finds a kind 21 place through TownRules.rendezvous(). It then makes up to eight hashed tries
     * at a point 6.00 to 11.99 blocks from the place's block centre at any angle. It keeps the
     * first point inside the town radius, facing the place, and returns false if no place exists
     * or every try falls outside.
     */
    private static boolean shootSpot(SimTown town, long h, long t, Choice out,
                                     byte act) {
        long hp = SimHash.mix(h, T_SHOOT_PICK);
        int pi = TownRules.rendezvous(town.pois, 21, hp, t);
        if (pi < 0) return false;
        int tx = town.pois.x(pi), tz = town.pois.z(pi);
        for (int k = 0; k < 8; k++) {
            long ht = SimHash.mix(h, T_SHOOT_TRY, k);
            // tenths of a degree to radians
            double a = SimHash.mod(ht, 3600) * 0.0017453292519943296;
            double d = 6.0 + SimHash.mod(SimHash.mix(ht, 1), 600) / 100.0;
            // StrictMath gives the same result on every JVM, so a given hash lands on the same
            // block. Example: 900 tenths is 90 degrees, so a place at (10, 20) with d 8 gives x =
            // floor(10.5 + ~0) = 10 and z = floor(20.5 + 8) = 28.
            int x = (int) StrictMath.floor(tx + 0.5 + StrictMath.cos(a) * d);
            int z = (int) StrictMath.floor(tz + 0.5 + StrictMath.sin(a) * d);
            long dx = x - town.ox, dz = z - town.oz;
            if (dx * dx + dz * dz > (long) town.r * town.r) continue;
            out.reset();
            out.type = 3;
            out.x = x;
            out.z = z;
            out.activity = act;
            out.yaw = -1;
            out.faceX = tx;
            out.faceZ = tz;
            out.poiId = town.pois.id(pi);
            out.poiKind = 21;
            out.duration = SimHash.range(SimHash.mix(ht, 5), 300, 900);
            return true;
        }
        return false;
    }

    /**
     * Salts for SimHash.mix; the values are distinct, so draws taken from the same h do not reuse
     * one hash.
     */
    private static final long T_ROLL2 = 101;
    private static final long T_SHOOT_PICK = 102;
    private static final long T_SHOOT_TRY = 103;
    private static final long T_EDGE_LOOK = 104;
    private static final long T_SENTRY = 105;
    /**
     * Values of town.garrisonOrder; pick() applies garrison rules only when it is 0 or more.
     */
    public static final int ORDER_PATROL = 0;
    public static final int ORDER_TRAINING = 1;
    public static final int ORDER_REST = 2;
    public static final int ORDER_PARADE = 3;
    /**
     * Values returned by town.soldierState(); a negative result skips the garrison rules in
     * pick().
     */
    public static final int ST_FED = 0;
    public static final int ST_SATED = 1;
    public static final int ST_HUNGRY = 2;
    public static final int ST_LEAVE = 3;
    public static final int ST_STEWARD = 4;
    private static final long T_PROD_SPOT = 106;
    private static final long T_PROD_SIDE = 107;
    private static final long T_ORE = 110;
    private static final long T_ORE_SIDE = 111;
    private static final long T_STREET = 108;
    private static final long T_STREET_ACT = 109;

}

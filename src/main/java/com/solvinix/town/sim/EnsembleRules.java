package com.solvinix.town.sim;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>Pure rules for neighbours bartering their surplus, the plaque of the
 * guests who delivered to a key's orders, and the renown earned by levels.
 *
 * <p>Everything here works on the states it is given: a trade is planned
 * from snapshots and applied afterwards, and equal inputs give equal results.
 */
public final class EnsembleRules {
    /**
     * Holds only static rules and constants, so it is never instantiated.
     */
    private EnsembleRules() {}

    /** Kinds per barter direction, units per kind, the smallest surplus offered
     *  and the cap on the receiver's stock of an item. */
    public static final int TRADE_LINES = 2;
    public static final int UNIT_MAX = 16;
    public static final int OFFER_MIN = 8;
    public static final int EXOTIC_CAP = 64;
    /** Fewest units each side must ship for a barter to happen. */
    public static final int TRADE_MIN = 2;
    public static final int CARAVAN_EVERY_S = 2400;
    public static final int CARAVANS_PER_DAY = 2;
    public static final int VISUAL_MAX_DIST = 1000;
    public static final int HISTORY = 4;
    public static final int PLAQUE_MAX = 5;
    public static final int LEVELS_MAX = 6;

    // ---------------------------------------------------------------- trade

    /** One direction of a barter: parallel item and unit lists. */
    public static final class Half {
        public final List<String> items = new ArrayList<>(EnsembleRules.TRADE_LINES);
        public final List<Integer> units = new ArrayList<>(EnsembleRules.TRADE_LINES);

        public int total() {
            int n = 0;
            for (int u : units) n += u;
            return n;
        }

        public boolean isEmpty() {
            return items.isEmpty();
        }
    }

    /** A settled Trade: {@code ab} ships A→B, {@code ba} B→A, balanced
     *  (the shorter side caps both — barter, not coin). */
    public static final class Trade {
        public final Half ab = new Half();
        public final Half ba = new Half();

        public boolean isEmpty() {
            // A barter needs goods in both directions, so a Trade with either half empty counts as
            // empty.
            return ab.isEmpty() || ba.isEmpty();
        }
    }

    /**
     * <p>Plan a barter between two neighbours' snapshot states. Each side
     * offers up to {@link #TRADE_LINES} surplus items ({@link #OFFER_MIN} or
     * more, allowed, not made by the other side), heaviest first; both halves
     * are then cut to the smaller total. The trade stays empty when that total
     * is under {@link #TRADE_MIN}. States are read-only here.
     *
     * @param aMakes true when A's metier makes the item (never offered to A).
     * @param bMakes true when B's metier makes the item.
     */
    public static Trade plan(ProdRules.State a, ProdRules.State b,
                             java.util.function.Predicate<String> aMakes,
                             java.util.function.Predicate<String> bMakes,
                             ProdRules.ItemInfo info) {
        Trade t = new Trade();
        Half ab = offer(a, b, bMakes, info);
        Half ba = offer(b, a, aMakes, info);
        // Both halves are cut to the smaller total so each side ships the same units: totals 10
        // and 3 become 3 and 3.
        int n = Math.min(ab.total(), ba.total());
        if (n < TRADE_MIN) return t;
        trim(ab, n, t.ab);
        trim(ba, n, t.ba);
        return t;
    }

    /** Pick up to TRADE_LINES surpluses of the giver that the receiver doesn't
     *  make, heaviest first (id as tie-break). Each offers a quarter of the
     *  stock capped at UNIT_MAX, then limited by EXOTIC_CAP on the receiver's
     *  side and by what fits in its partial stacks and free slots. */
    static Half offer(ProdRules.State giver, ProdRules.State receiver,
                      java.util.function.Predicate<String> receiverMakes,
                      ProdRules.ItemInfo info) {
        List<Map.Entry<String, Integer>> cand = new ArrayList<>();
        for (Map.Entry<String, Integer> e : giver.stock.entrySet()) {
            String id = e.getKey();
            // A null count reads as 0 and so falls under OFFER_MIN.
            int have = e.getValue() == null ? 0 : e.getValue();
            if (have < OFFER_MIN) continue;
            if (!ProdRules.allowed(id, info)) continue;
            // A null predicate excludes nothing.
            if (receiverMakes != null && receiverMakes.test(id)) continue;
            cand.add(e);
        }
        // Heaviest first, ties by ascending id, so the pick never depends on the map's iteration
        // order.
        cand.sort((x, y) -> x.getValue().equals(y.getValue())
                ? x.getKey().compareTo(y.getKey())
                : Integer.compare(y.getValue(), x.getValue()));
        Half h = new Half();
        // Free stacks are counted against 27 and can start negative; the Math.max at the shrink
        // below keeps that from going under the partial room.
        int freeStacks = 27 - ProdRules.stacks(receiver, info);
        for (Map.Entry<String, Integer> e : cand) {
            if (h.items.size() >= TRADE_LINES) break;
            String id = e.getKey();
            // A quarter of the stock, at most UNIT_MAX: 40 gives 10, 100 gives 16. OFFER_MIN of 8
            // makes this at least 2.
            int units = Math.min(UNIT_MAX, e.getValue() / 4);
            int have = receiver.stockOf(id);
            // Clamped to 1..99 so the stack arithmetic below never divides by zero.
            int max = Math.max(1, Math.min(99,
                    info != null ? info.maxStack(id) : ProdRules.defaultStack(id)));
            // A receiver already at EXOTIC_CAP or above makes this zero or negative, and the line
            // is skipped below.
            units = Math.min(units, EXOTIC_CAP - have);
            // Room left in the receiver's last partial stack: max 16, have 20 gives 20 % 16 = 4,
            // so 12 fit without a new stack.
            int partial = have % max == 0 ? 0 : max - have % max;
            // New stacks needed, rounded up: 16 units with 12 partial room need 1.
            int need = units <= partial ? 0 : (units - partial + max - 1) / max;
            // This only ever lowers units, to the partial room plus what the remaining free stacks
            // hold.
            if (need > freeStacks) units = Math.min(units, partial + Math.max(0, freeStacks) * max);
            if (units <= 0) continue;
            // Free stacks used by this line are spent so later lines cannot claim them.
            freeStacks -= units <= partial ? 0 : (units - partial + max - 1) / max;
            h.items.add(id);
            h.units.add(units);
        }
        return h;
    }

    private static void trim(Half from, int n, Half out) {
        // Keeps the heaviest-first order and cuts only the tail: units 16 and 10 with n = 20 give
        // 16 and 4. Lines that would get 0 are left out.
        for (int i = 0, left = n; i < from.items.size() && left > 0; i++) {
            int k = Math.min(left, from.units.get(i));
            out.items.add(from.items.get(i));
            out.units.add(k);
            left -= k;
        }
    }

    /** Apply a planned Trade to the two owners' actual stocks: take what is
     *  still there and deliver it to the other side. */
    public static void apply(ProdRules.State a, ProdRules.State b, Trade t) {
        // A's half moves first, so B's half is taken from a stock that already holds A's delivery.
        move(a, b, t.ab);
        move(b, a, t.ba);
    }

    private static void move(ProdRules.State from, ProdRules.State to, Half h) {
        for (int i = 0; i < h.items.size(); i++) {
            String id = h.items.get(i);
            // The Half is overwritten with the units take returned, so after apply the Trade
            // reports what moved, and the two halves may no longer balance.
            int k = ProdRules.take(from, id, h.units.get(i));
            h.units.set(i, k);   // report what actually moved
            if (k > 0) to.stock.merge(id, k, Integer::sum);
        }
    }

    // ----------------------------------------------------------------- plaque

    /** One contributor on a plaque: id, display name and units delivered. */
    public record Benefactor(String id, String name, int units) {}

    /**
     * <p>Contributors to the orders of one key: units delivered by the orders'
     * guests, minus those {@code excluded} rejects. Sorted heavy-first (id as
     * tie-break), at most {@code max} entries; unknown names read "?".
     */
    public static List<Benefactor> plaque(List<OrderRules.Order> orders,
                                          long key, java.util.function.Predicate<String> excluded,
                                          int max) {
        Map<String, Integer> units = new LinkedHashMap<>();
        Map<String, String> names = new LinkedHashMap<>();
        if (orders != null) for (OrderRules.Order o : orders) {
            // Only orders of this key with at least one guest count.
            if (o.key != key || o.guests.isEmpty()) continue;
            for (OrderRules.Line l : o.lines) for (Map.Entry<String, Integer> e : l.by.entrySet()) {
                String u = e.getKey();
                // Units count only for this order's guests, less anyone the excluded predicate
                // rejects. A null predicate rejects no one.
                if (!o.guests.contains(u) || (excluded != null && excluded.test(u))) continue;
                units.merge(u, e.getValue(), Integer::sum);
                String nm = o.names.get(u);
                // The last non-empty name seen for a contributor wins.
                if (nm != null && !nm.isEmpty()) names.put(u, nm);
            }
        }
        List<Map.Entry<String, Integer>> all = new ArrayList<>(units.entrySet());
        all.sort((x, y) -> x.getValue().equals(y.getValue())
                ? x.getKey().compareTo(y.getKey())
                : Integer.compare(y.getValue(), x.getValue()));
        List<Benefactor> out = new ArrayList<>(Math.min(max, all.size()));
        for (int i = 0; i < all.size() && out.size() < Math.max(0, max); i++) {
            Map.Entry<String, Integer> e = all.get(i);
            // Contributors with no recorded name show as "?".
            out.add(new Benefactor(e.getKey(), names.getOrDefault(e.getKey(), "?"), e.getValue()));
        }
        return out;
    }

    // ----------------------------------------------------------------- levels

    /** Renown for a number of levels, clamped to 0..LEVELS_MAX. */
    public static int levelRenown(int levels) {
        // Clamped: -2 gives 0, 9 gives LEVELS_MAX.
        return Math.max(0, Math.min(LEVELS_MAX, levels));
    }

    /** Key of one level: its type and level, each clamped at 0. */
    public static String levelKey(int type, int level) {
        // Type 3, level -1 gives "l3.0".
        return "l" + Math.max(0, type) + "." + Math.max(0, level);
    }
}

package com.solvinix.town;

import com.solvinix.town.DiplomacyStore.Declaration;
import com.solvinix.town.DiplomacyStore.Holding;
import com.solvinix.town.DiplomacyStore.Raise;
import com.solvinix.town.DiplomacyStore.StakeLine;
import com.solvinix.town.DiplomacyStore.War;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * War-chest rules as pure logic: stake baskets, relances, ally stakes and settlement.
 */
public final class WarStakes {

    public static final String KEYS = "VOTE_KEYS";

    /** Settlement modes. */
    public static final byte REFUND = 0;
    public static final byte PEACE = 1;
    public static final byte WIN = 2;

    private WarStakes() {}

    /** A currency and its per-line cap (0 or less = uncapped). */
    public record Currency(String id, long cap) {}

    public record Payout(UUID who, String cur, long amount) {}

    /** What is paid back to whom, and what is sunk per currency. */
    public record Settlement(List<Payout> pay, Map<String, Long> sunk) {}

    /** Value returned for an uncapped line. */
    public static final long UNLIMITED = Long.MAX_VALUE;

    /** Stake multiplier of a tier: 3 from tier 4, 2 at tier 3, otherwise 1. */
    public static int mult(int tier) { return tier >= 4 ? 3 : tier == 3 ? 2 : 1; }

    /**
     * Per-line cap times the multiplier (taken as at least 1); a cap of 0 or
     * less is unlimited. Saturates.
     */
    public static long cap(Currency c, int mult) {
        if (c == null) return 0;
        if (c.cap() <= 0) return UNLIMITED;
        // A multiplier of zero or less counts as 1, so it never shrinks or zeroes the cap.
        long m = Math.max(1, mult);
        // Testing against MAX / m avoids multiplying past the long range. Example: cap 64 at mult
        // 3 gives 192.
        return c.cap() > UNLIMITED / m ? UNLIMITED : c.cap() * m;
    }

    public static Currency find(List<Currency> currencies, String cur) {
        if (currencies == null || cur == null) return null;
        for (Currency c : currencies) if (c.id().equals(cur)) return c;
        return null;
    }

    // ---- stake baskets ----

    /** Error if a stake basket breaks the rules for this war, else null. */
    public static String basketRefusal(List<StakeLine> basket, List<Currency> allowed, int mult) {
        // An empty basket is valid and means a war with no chest.
        if (basket == null || basket.isEmpty()) return null;
        if (basket.size() > 3) return "Au plus 3 lignes dans le coffre de guerre.";
        for (int i = 0; i < basket.size(); i++) {
            StakeLine l = basket.get(i);
            Currency c = find(allowed, l.cur);
            if (c == null) return "Monnaie refusee pour le coffre de guerre.";
            if (l.amount <= 0) return "Chaque ligne du coffre doit etre positive.";
            long cap = cap(c, mult);
            // The message quotes the cap already multiplied.
            if (l.amount > cap) return "Au plus " + cap + " " + name(l.cur) + " par ligne entre ces villages.";
            // Duplicates are checked only against earlier lines, so the second occurrence is the
            // one refused.
            for (int j = 0; j < i; j++) if (basket.get(j).cur.equals(l.cur)) return "Une seule ligne par monnaie.";
        }
        return null;
    }

    public static List<StakeLine> copy(List<StakeLine> src) {
        List<StakeLine> out = new ArrayList<>(src == null ? 0 : src.size());
        // Null lines, non-positive amounts and missing or empty currencies are dropped, and each
        // kept line is a new StakeLine.
        if (src != null) for (StakeLine l : src) if (l != null && l.amount > 0 && l.cur != null && !l.cur.isEmpty()) out.add(new StakeLine(l.cur, l.amount));
        return out;
    }

    /** Null if this user may reword the declaration, else the reason refused. */
    public static String counterRefusal(Declaration d, UUID who, int maxRounds) {
        if (d == null || who == null || !(who.equals(d.attacker) || who.equals(d.defender))) return "Declaration inconnue.";
        if (d.state != 0) return "Cette declaration n'attend plus de reponse.";
        // Whoever set the current basket must wait; only the other side may answer.
        if (who.equals(d.basketBy)) return "C'est a l'autre camp de repondre.";
        // Once round reaches maxRounds, the only choices left are to accept or refuse.
        if (d.round >= maxRounds) return "Plus de contre-proposition possible : accepte ou refuse.";
        return null;
    }

    /** Null if this user may accept the declaration, else the reason refused. */
    public static String acceptRefusal(Declaration d, UUID who) {
        if (d == null || who == null || !(who.equals(d.attacker) || who.equals(d.defender))) return "Declaration inconnue.";
        if (d.state != 0) return "Cette declaration n'attend plus de reponse.";
        if (who.equals(d.basketBy)) return "Attends la reponse de l'autre camp.";
        return null;
    }

    // ---- chest bookkeeping ----

    /**
     * Total a side holds in one currency, restricted to the given kinds if
     * any are given. Saturates.
     */
    public static long held(List<Holding> escrow, byte side, String cur, byte... kinds) {
        long sum = 0;
        for (Holding h : escrow) if (h.side == side && h.cur.equals(cur)) {
            // When no kinds are given, every kind counts.
            boolean k = kinds == null || kinds.length == 0;
            for (byte x : kinds) if (h.kind == x) { k = true; break; }
            if (k) sum = sat(sum, h.amount);
        }
        return sum;
    }

    /** What a side brought itself (kinds 0 and 1), not its allies. */
    public static long sideStake(List<Holding> escrow, byte side, String cur) {
        return held(escrow, side, cur, (byte) 0, (byte) 1);
    }

    /** Per-currency totals of the chest, kind 2 holdings excluded. */
    public static List<StakeLine> totals(List<Holding> escrow) {
        Map<String, Long> m = new LinkedHashMap<>();
        for (Holding h : escrow) if (h.kind != 2) m.merge(h.cur, h.amount, WarStakes::sat);
        List<StakeLine> out = new ArrayList<>(m.size());
        for (Map.Entry<String, Long> e : m.entrySet()) out.add(new StakeLine(e.getKey(), e.getValue()));
        return out;
    }

    /** Per-currency totals for one side: either its allies' stakes or its own. */
    public static List<StakeLine> sideTotals(List<Holding> escrow, byte side, boolean allies) {
        Map<String, Long> m = new LinkedHashMap<>();
        // With allies true only kind 3 counts; otherwise kinds 0 and 1 and any other kind except 2
        // and 3.
        for (Holding h : escrow) if (h.side == side && h.kind != 2 && (h.kind == 3) == allies)
            m.merge(h.cur, h.amount, WarStakes::sat);
        List<StakeLine> out = new ArrayList<>(m.size());
        for (Map.Entry<String, Long> e : m.entrySet()) out.add(new StakeLine(e.getKey(), e.getValue()));
        return out;
    }

    /**
     * Overflow happened only when the result's sign differs from both inputs; then the sum is
     * pinned at UNLIMITED, so Long.MAX_VALUE + 1 gives Long.MAX_VALUE.
     */
    static long sat(long a, long b) {
        long r = a + b;
        return ((a ^ r) & (b ^ r)) < 0 ? UNLIMITED : r;
    }

    /**
     * Removes all holdings of a side and returns them, then stakes the basket
     * for that side under {@code who}.
     */
    public static List<Holding> replaceSide(List<Holding> escrow, byte side, UUID who, List<StakeLine> basket) {
        List<Holding> back = new ArrayList<>(2);
        for (Holding h : escrow) if (h.side == side) back.add(h);
        // The side's holdings are collected first, because removing them inside the loop would
        // modify the list during iteration. They are returned so the caller can deal with them.
        escrow.removeAll(back);
        // New stakes are kind 0 under who; non-positive lines are skipped.
        if (basket != null) for (StakeLine l : basket) if (l.amount > 0)
            escrow.add(new Holding(who, side, (byte) 0, l.cur, l.amount));
        return back;
    }

    /** Null if raise `lines` is allowed for this side, else the reason refused. */
    public static String raiseRefusal(War w, byte side, int battle, List<StakeLine> lines, int pct) {
        if (lines == null || lines.isEmpty()) return "Choisis ce que tu ajoutes au coffre.";
        if (w.basket.isEmpty()) return "Guerre d'honneur : pas de coffre a relancer.";
        for (Raise r : w.raises) {
            // Any pending raise blocks a new one. A repeat on the same battle and side is only
            // reported first if it comes earlier in the list.
            if (r.battle == battle && r.side == side) return "Une seule relance par camp et par bataille.";
            if (r.state == 0) return "Une relance attend deja sa reponse.";
        }
        return linesRefusal(w, side, lines, pct, false);
    }

    /** Null if an ally stake `lines` is allowed for this side, else refusal. */
    public static String allyRefusal(War w, byte side, List<StakeLine> lines, int pct) {
        if (lines == null || lines.isEmpty()) return "Choisis ce que tu apportes.";
        if (w.basket.isEmpty()) return "Guerre d'honneur : pas de coffre.";
        return linesRefusal(w, side, lines, pct, true);
    }

    /** Shared relance/ally rules: only staked currencies, the side's own stake as base. */
    private static String linesRefusal(War w, byte side, List<StakeLine> lines, int pct, boolean ally) {
        if (lines.size() > 3) return "Au plus 3 lignes.";
        for (int i = 0; i < lines.size(); i++) {
            StakeLine l = lines.get(i);
            if (l.amount <= 0) return "Chaque ligne doit etre positive.";
            boolean inBasket = false;
            for (StakeLine b : w.basket) if (b.cur.equals(l.cur)) { inBasket = true; break; }
            if (!inBasket) return "Seulement les monnaies du coffre de guerre.";
            for (int j = 0; j < i; j++) if (lines.get(j).cur.equals(l.cur)) return "Une seule ligne par monnaie.";
            long stake = sideStake(w.escrow, side, l.cur);
            // BigInteger keeps stake times pct from overflowing. Example: stake 100 at pct 50
            // allows 50. A negative pct allows nothing.
            long max = BigInteger.valueOf(stake).multiply(BigInteger.valueOf(Math.max(0, pct)))
                    .divide(BigInteger.valueOf(100)).min(BigInteger.valueOf(UNLIMITED)).longValue();
            // Saturating sum so a huge amount cannot wrap below the limit.
            long already = ally ? held(w.escrow, side, l.cur, (byte) 3) : 0;
            if (sat(already, l.amount) > max)
                return "Au plus " + Math.max(0, max - already) + " " + name(l.cur)
                    + (ally ? " de plus pour les allies." : " pour cette relance.");
        }
        return null;
    }

    /**
     * Settle the chests when a war ends.
     *
     * @param mode    0 = refund everything, 1 = peace (peacePct of each stake sunk), 2 = victory
     */
    public static Settlement settle(List<Holding> escrow, byte mode, byte winner, UUID winnerOwner, int winPct, int peacePct) {
        List<Payout> pay = new ArrayList<>();
        Map<String, Long> sunk = new LinkedHashMap<>();
        Map<String, List<Holding>> byCur = new LinkedHashMap<>();

        for (Holding h : escrow) {
            // Holdings of zero or less are neither paid nor sunk.
            if (h.amount <= 0) continue;
            // Kind 2 holdings go back whole whatever the outcome, as does
            // everything on a refund.
            if (h.kind == 2 || mode == 0) pay.add(new Payout(h.who, h.cur, h.amount));
            else if (mode == 1) {
                // Peace keeps the floored remainder. Example: 10 at peacePct 25 keeps 7, and 3 is
                // sunk.
                long keep = cut(h.amount, peacePct);
                if (keep > 0) pay.add(new Payout(h.who, h.cur, keep));
                if (h.amount - keep > 0) sunk.merge(h.cur, h.amount - keep, WarStakes::sat);
            } else byCur.computeIfAbsent(h.cur, k -> new ArrayList<>()).add(h);
        }

        for (Map.Entry<String, List<Holding>> e : byCur.entrySet())
            winCurrency(e.getKey(), e.getValue(), winner, winnerOwner, winPct, pay, sunk);

        // Payouts are combined so each holder gets one entry per currency, even when kind 2 and
        // share payouts overlap.
        return new Settlement(merge(pay), sunk);
    }

    /**
     * The pot of one currency minus `winPct` percent goes to the winning side,
     * split by what each holder staked on that side.
     */
    private static void winCurrency(String cur, List<Holding> hs, byte winner, UUID owner,
                                    int winPct, List<Payout> pay, Map<String, Long> sunk) {
        BigInteger pot = BigInteger.ZERO, side = BigInteger.ZERO;
        for (Holding h : hs) {
            pot = pot.add(BigInteger.valueOf(h.amount));
            if (h.side == winner) side = side.add(BigInteger.valueOf(h.amount));
        }
        // BigInteger so the multiplication cannot overflow.
        BigInteger dist = pot.multiply(BigInteger.valueOf(100 - Math.max(0, Math.min(100, winPct))))
                             .divide(BigInteger.valueOf(100));
        BigInteger paid = BigInteger.ZERO;
        // If the winning side staked nothing here and there is no owner, nobody is paid and the
        // whole pot is sunk.
        if (side.signum() == 0) {
            // The winning side staked nothing in this currency: give it to the
            // winner's owner.
            if (owner != null && dist.signum() > 0) { pay.add(new Payout(owner, cur, dist.longValue())); paid = dist; }
        } else {
            for (Holding h : hs) if (h.side == winner) {
                // Each winner's share is floored. Example: pot 100, winPct 10 gives dist 90;
                // winners who staked 30 and 10 (side 40) get 67 and 22, and the remaining 11 is
                // sunk.
                BigInteger part = dist.multiply(BigInteger.valueOf(h.amount)).divide(side);
                if (part.signum() > 0) pay.add(new Payout(h.who, cur, part.longValue()));
                paid = paid.add(part);
            }
        }
        // Whatever is not paid out, the cut and rounding dust, is sunk.
        BigInteger rest = pot.subtract(paid);
        // The remainder is clamped to the long range before it is added to the sunk total.
        if (rest.signum() > 0) sunk.merge(cur, rest.min(BigInteger.valueOf(UNLIMITED)).longValue(), WarStakes::sat);
    }

    /** Amount minus pct percent, floored; pct is clamped to 0-100. */
    static long cut(long amount, int pct) {
        // pct is clamped, so 100 or more keeps 0 and a negative pct keeps the full amount.
        return BigInteger.valueOf(amount).multiply(BigInteger.valueOf(100 - Math.max(0, Math.min(100, pct))))
                         .divide(BigInteger.valueOf(100)).longValue();
    }

    /** One payout per (who, cur), amounts summed with saturation. */
    private static List<Payout> merge(List<Payout> in) {
        Map<String, Payout> m = new LinkedHashMap<>();
        for (Payout p : in) {
            String k = p.who() + "|" + p.cur();
            Payout o = m.get(k);
            m.put(k, o == null ? p : new Payout(p.who(), p.cur(), sat(o.amount(), p.amount())));
        }
        return new ArrayList<>(m.values());
    }

    // ---- display ----

    public static String name(String cur) {
        if (cur == null) return "?";
        return switch (cur) {
            case WarStakes.KEYS -> "clefs";
            case "minecraft:netherite_ingot" -> "lingots de netherite";
            case "minecraft:diamond" -> "diamants";
            case "minecraft:diamond_block" -> "blocs de diamant";
            case "minecraft:emerald" -> "emeraudes";
            case "minecraft:emerald_block" -> "blocs d'emeraude";
            case "minecraft:gold_ingot" -> "lingots d'or";
            case "minecraft:gold_block" -> "blocs d'or";
            // Drops any namespace before the colon and turns underscores into spaces:
            // "mod:iron_nugget" becomes "iron nugget". Without a colon, indexOf gives -1, so the
            // whole id is kept.
            default -> cur.substring(cur.indexOf(':') + 1).replace('_', ' ');
        };
    }

    public static String line(List<StakeLine> lines) {
        if (lines == null || lines.isEmpty()) return "honneur";
        StringBuilder sb = new StringBuilder();
        for (StakeLine l : lines) {
            if (sb.length() > 0) sb.append(" + ");
            sb.append(l.amount).append(' ').append(name(l.cur));
        }
        return sb.toString();
    }
}

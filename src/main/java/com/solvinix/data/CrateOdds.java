package com.solvinix.data;

import com.solvinix.emote.EmoteCatalog;
import com.solvinix.mount.MountCatalog;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.random.RandomGenerator;

/**
 * Pools, chances and draws for the crates: a rarity is picked by its weight, then a
 * card uniformly from what is left of that rarity's pool. Pools are cached per
 * (family, rarity); chances are derived at read time from the rarity weights and the
 * owned set.
 */
public final class CrateOdds {
    private CrateOdds() {}

    /** Marqueur de l'entree "compagnon"; le reste de l'id est l'id du compagnon. */
    public static final String COMPANION_PREFIX = "companion:";

    /**
     * Keyed "<family>:<rarity>". Each list is built once and never rebuilt, so later changes to
     * the skin tables or to the shop-only and premium sets are not seen here.
     */
    private static final Map<String, List<ArmorSkins.Skin>> POOL_CACHE = new ConcurrentHashMap<>();

    /**
     * Drawable cards for a crate and a rarity, cached. A premium crate draws from
     * {@link PremiumCatalog}; a cosmetic crate pools companions, mounts and emotes.
     * A null crate or rarity yields an empty pool.
     */
    public static List<ArmorSkins.Skin> pool(ArmorSkins.Crate crate, ArmorSkins.Rarity r) {
        if (crate == null || r == null) return List.of();
        // Premium pools are cached by rarity alone, so every premium crate shares the same lists.
        if (crate.premium()) return PREMIUM_POOLS.computeIfAbsent(r,
                k -> Collections.unmodifiableList(PremiumCatalog.cards(k)));
        if (crate.cosmetic()) {
            // re-bake if the emote table was swapped since we cached
            var emotes = EmoteCatalog.table();
            // The volatile field is read once, so the check and the returned list come from the
            // same snapshot even if another thread swaps it meanwhile.
            CosmeticPools cp = cosmeticPools;
            // This compares identity, not equality: any new table object triggers a rebuild. Two
            // threads may both rebuild; the last write wins, and each result pairs with its own
            // table.
            if (cp == null || cp.emotes() != emotes)
                cosmeticPools = cp = new CosmeticPools(emotes, buildCosmetic());
            // buildCosmetic fills every rarity, so this is never null for a non-null rarity.
            return cp.byRarity().get(r);
        }
        String key = crate.family().name() + ':' + r.name();
        return POOL_CACHE.computeIfAbsent(key,
                k -> Collections.unmodifiableList(buildPool(crate, r)));
    }

    private static final Map<ArmorSkins.Rarity, List<ArmorSkins.Skin>> PREMIUM_POOLS
            = new ConcurrentHashMap<>();

    /** Cosmetic pools (companions + mounts + emotes), baked against the exact emote table they came from. */
    private record CosmeticPools(Object emotes, Map<ArmorSkins.Rarity, List<ArmorSkins.Skin>> byRarity) {}
    private static volatile CosmeticPools cosmeticPools;

    /**
     * All rarities are baked together, so one snapshot always matches one emote table. Within a
     * rarity the order is companions, then mounts, then emotes.
     */
    private static Map<ArmorSkins.Rarity, List<ArmorSkins.Skin>> buildCosmetic() {
        var out = new EnumMap<ArmorSkins.Rarity, List<ArmorSkins.Skin>>(ArmorSkins.Rarity.class);
        for (var r : ArmorSkins.Rarity.values()) {
            var l = new ArrayList<ArmorSkins.Skin>();
            for (var c : Companions.drawable(r)) l.add(companionCard(c));
            l.addAll(MountCatalog.mountCards(r));
            l.addAll(EmoteCatalog.cards(r));
            out.put(r, Collections.unmodifiableList(l));
        }
        return out;
    }

    /** The cosmetic card for `c` — `companion:`-prefixed so kindOf routes it. */
    public static ArmorSkins.Skin companionCard(Companions.Companion c) {
        return new ArmorSkins.Skin(COMPANION_PREFIX + c.id(), c.name(), c.rarity(),
                true, c.glow(), c.description());
    }

    private static List<ArmorSkins.Skin> buildPool(ArmorSkins.Crate crate, ArmorSkins.Rarity r) {
        var out = new ArrayList<ArmorSkins.Skin>();
        var all = crate.weapon() ? WeaponSkins.ofRarity(r) : ArmorSkins.ofRarity(r);
        for (var s : all) {
            // shop-only variants and premium skins never come out of a crate
            if (SkinVariantsShop.isShopOnly(s.id()) || SkinPremium.isPremium(s.id())) continue;
            out.add(s);
        }
        return out;
    }

    /** Every drawable card of a crate, all rarities. */
    public static List<ArmorSkins.Skin> drawable(ArmorSkins.Crate crate) {
        var out = new ArrayList<ArmorSkins.Skin>();
        // Rarity order, commonest first.
        for (var r : ArmorSkins.Rarity.values()) out.addAll(pool(crate, r));
        return out;
    }

    /** Total card count of a crate's current drawable pools. */
    public static int size(ArmorSkins.Crate crate) {
        int n = 0;
        // Calling pool may rebuild the cosmetic pools if the emote table changed.
        for (var r : ArmorSkins.Rarity.values()) n += pool(crate, r).size();
        return n;
    }

    /**
     * The family an entry id belongs to: COMPANION, MOUNT or EMOTE when the id is one,
     * the crate's own family otherwise. null for a null id or a null crate.
     */
    public static ArmorSkins.Family kindOf(ArmorSkins.Crate crate, String entryId) {
        if (entryId == null) return null;
        // The prefix is tested before the mount and emote catalogs, so a companion entry is never
        // taken for one of those.
        if (entryId.startsWith(COMPANION_PREFIX)) return ArmorSkins.Family.COMPANION;
        if (MountCatalog.isEntry(entryId)) return ArmorSkins.Family.MOUNT;
        if (EmoteCatalog.isEntry(entryId)) return ArmorSkins.Family.EMOTE;
        return crate == null ? null : crate.family();
    }

    /** The raw companion id of a `companion:`-prefixed entry id; null otherwise. */
    public static String companionOf(String entryId) {
        return entryId != null && entryId.startsWith(COMPANION_PREFIX)
                ? entryId.substring(COMPANION_PREFIX.length()) : null;
    }

    /** The draw: rarity by weight, then a uniform pick among that rarity's unowned cards.
     *  Null for a null or complete table, or when the rolled rarity has nothing left. */
    public static ArmorSkins.Skin draw(Table t, RandomGenerator rng) {
        if (t == null || t.complete()) return null;
        // t.rarity() is indexed by ordinal, so the index returned is a rarity ordinal. A rarity
        // the player holds in full weighs 0 in a table from table() and cannot be rolled.
        int ri = weightedIndex(t.rarity(), rng.nextDouble());
        // -1 when no rarity with cards left has a positive weight.
        if (ri < 0) return null;
        var left = new ArrayList<ArmorSkins.Skin>();
        for (var l : t.lines()) if (!l.owned() && l.rarity().ordinal() == ri) left.add(l.card());
        // A table from table() always has a card left in the rolled rarity, but Table is a public
        // record and may be built otherwise.
        return left.isEmpty() ? null : pick(left, rng);
    }

    /** A uniform pick over a non-empty list. */
    public static <T> T pick(List<T> pool, RandomGenerator rng) {
        // An empty list throws, because nextInt needs a positive bound.
        return pool.get(rng.nextInt(pool.size()));
    }

    /**
     * Select an index from a weight table and a roll in [0, 1). Non-positive and
     * non-finite weights are skipped, and if rounding leaves the roll unassigned the
     * LAST WEIGHTED entry wins rather than the last entry. -1 when nothing is weighted.
     */
    public static int weightedIndex(double[] weights, double roll) {
        double total = 0;
        for (double w : weights) if (w > 0 && Double.isFinite(w)) total += w;
        if (total <= 0) return -1;
        // Example: weights 45/30/15/7/3 and roll 0,8 give 80. After 45, 30 and 15 are taken off it
        // is -10, so index 2 wins.
        double left = roll * total;
        int last = -1;
        for (int i = 0; i < weights.length; i++) {
            double w = weights[i];
            if (w <= 0 || !Double.isFinite(w)) continue;
            last = i;
            left -= w;
            // The test is strict, so a roll landing exactly on a boundary goes to the next entry,
            // and roll 0 always gives the first weighted entry.
            if (left < 0) return i;
        }
        // Floating sums can leave left at 0 or a hair above it after the last subtraction.
        return last; // roll the last ulp short of the sum
    }

    /**
     * Each entry's probability — non-positive and non-finite weights contribute nothing
     * and get 0. An all-zero table stays all zeroes (never a division by zero).
     */
    public static double[] shares(double[] weights) {
        double total = 0;
        for (double w : weights) if (w > 0 && Double.isFinite(w)) total += w;
        double[] out = new double[weights.length];
        if (total <= 0) return out;
        for (int i = 0; i < weights.length; i++)
            out[i] = weights[i] > 0 && Double.isFinite(weights[i]) ? weights[i] / total : 0;
        return out;
    }

    /** The rarity split of a crate as fractions, nothing owned. */
    public static double[] rarityChances(ArmorSkins.Crate crate) {
        return table(crate).rarity();
    }

    /**
     * One card of a table: a rarity's chance spreads evenly over its remaining cards,
     * and an owned one carries 0. {@code chance} is the whole-table probability.
     */
    public record Line(ArmorSkins.Skin card, double chance, boolean owned) {
        public ArmorSkins.Rarity rarity() { return card.rarity(); }
    }

    /**
     * The probability table of one crate for one player.
     *
     * @param rarity effective split, per rarity
     * @param count  cards per rarity
     * @param left   cards per rarity NOT yet owned — 0 means the whole rarity is done
     * @param lines  ordered for display: rarest first, then name (fr)
     * @param pity   true when the split was restricted to the pity rarities
     */
    public record Table(ArmorSkins.Crate crate, double[] rarity, int[] count, int[] left,
            List<Line> lines, boolean pity) {
        public boolean empty() { return lines.isEmpty(); }

        /** True once the player owns every card of the table. */
        public boolean complete() { return leftTotal() == 0; }

        public int leftTotal() {
            int n = 0;
            for (int v : left) n += v;
            return n;
        }

        /** Every card of the table, owned or not. */
        public int countTotal() {
            int n = 0;
            for (int v : count) n += v;
            return n;
        }

        /** The whole-table probability of one card, 0 when it is not in the table. */
        public double chanceOf(String entryId) {
            if (entryId == null) return 0;
            for (var l : lines) if (l.card().id().equals(entryId)) return l.chance();
            return 0;
        }

        /** Σ of the card chances. */
        public double total() {
            double s = 0;
            for (var l : lines) s += l.chance();
            return s;
        }
    }

    /** The table with nothing owned and no pity. */
    public static Table table(ArmorSkins.Crate crate) { return table(crate, null, false); }

    /**
     * The table against what a player already owns. Each rarity with cards left keeps
     * its weight, spread over those cards; a rarity held in full gets nothing, and the
     * split is renormalised over the rest. With pity, the split is taken over the rarities
     * from EPIQUE up that still have cards, when any of them carries weight.
     */
    public static Table table(ArmorSkins.Crate crate, Predicate<String> owned,
            boolean pity) {
        var all = ArmorSkins.Rarity.values();
        int[] count = new int[all.length], left = new int[all.length];
        var lines = new ArrayList<Line>();
        for (var r : all) {
            var p = pool(crate, r);
            count[r.ordinal()] = p.size();
            int m = 0;
            // A null predicate means nothing is owned.
            for (var s : p) if (!(owned != null && owned.test(s.id()))) m++;
            left[r.ordinal()] = m;
        }
        boolean usePity = false;
        double[] w = new double[all.length];
        if (pity && crate != null)
            for (var r : all) {
                // Pity skips rarities below EPIQUE and those the player holds in full.
                if (r.ordinal() < ArmorSkins.Rarity.EPIQUE.ordinal() || left[r.ordinal()] == 0) continue;
                // Negative weights count as 0. A NaN passes through max and is then dropped by
                // shares.
                w[r.ordinal()] = Math.max(0, crate.weight(r));
                if (w[r.ordinal()] > 0) usePity = true;
            }
        // When no pity rarity carries weight, this falls back to the normal split over the
        // rarities with cards left.
        if (!usePity) for (var r : all) {
            w[r.ordinal()] = crate == null || left[r.ordinal()] <= 0 ? 0
                    : Math.max(0, crate.weight(r));
        }
        var rc = shares(w);
        for (var r : all) {
            int i = r.ordinal();
            // Example: a rarity share of 0,15 over 3 remaining cards gives 0,05 each. Owned cards
            // carry 0, so the line chances sum to 1, or to 0 once the table is complete.
            double each = left[i] > 0 ? rc[i] / left[i] : 0;
            for (var s : pool(crate, r)) {
                boolean own = owned != null && owned.test(s.id());
                lines.add(new Line(s, own ? 0 : each, own));
            }
        }
        lines.sort(ORDER);
        // rc is the renormalised split, so a rarity held in full shows 0 and the others rise.
        return new Table(crate, rc, count, left, Collections.unmodifiableList(lines), usePity);
    }

    /**
     * Collator instances are not thread-safe, so every compare below locks this one.
     */
    private static final Collator FRENCH = Collator.getInstance(Locale.FRENCH);
    static {
        FRENCH.setStrength(Collator.PRIMARY); // ignore case and accents: É sorts with E
    }
    private static final Comparator<Line> ORDER = (a, b) -> {
        int c = Integer.compare(b.rarity().ordinal(), a.rarity().ordinal());
        if (c != 0) return c; // rarest first
        // French collation: accented names sort where a player expects them
        synchronized (FRENCH) {
            c = FRENCH.compare(a.card().name(), b.card().name());
        }
        // Ids break ties, because primary strength makes names that differ only by case or accent
        // equal. This keeps the order total.
        return c != 0 ? c : a.card().id().compareTo(b.card().id());
    };

    /**
     * A percentage for display: one decimal from 1 %, two from 0,01 %, more below,
     * French decimals, trailing zeros dropped — "4,2 %", "0,1 %".
     */
    public static String pct(double chance) {
        // The negated test also catches NaN.
        if (!(chance > 0) || !Double.isFinite(chance)) return "0 %";
        double p = Math.min(100, chance * 100);
        // tiny chances get enough decimals to stay visible instead of showing "0 %"
        int decimals = p >= 1 ? 1 : p >= 0.01 ? 2 : Math.min(8, (int) Math.ceil(-Math.log10(p)) + 1);
        // BigDecimal(double) keeps the exact binary value, so HALF_UP rounds that value, not the
        // decimal literal.
        String s = new BigDecimal(p).setScale(decimals, RoundingMode.HALF_UP)
                .toPlainString();
        if (s.indexOf('.') >= 0) {
            int end = s.length();
            while (end > 0 && s.charAt(end - 1) == '0') end--;
            // Drops a dangling point: "5.0" trims to "5".
            if (end > 0 && s.charAt(end - 1) == '.') end--;
            s = s.substring(0, end);
        }
        return s.replace('.', ',') + " %";
    }

    /**
     * A probability as "1 sur N". null for a chance that is not positive, not finite,
     * or 0,5 and above.
     */
    public static String oneIn(double chance) {
        // From 0,5 up, N would be 2 or less; those chances get null.
        if (!(chance > 0) || chance >= 0.5 || !Double.isFinite(chance)) return null;
        double n = 1 / chance;
        // from 100 up, N keeps two significant figures
        long v;
        if (n < 100) {
            // Example: 0,03 gives 33,3, shown as 33.
            v = Math.round(n);
        } else {
            // Example: N = 12 345 gives mag 1 000, and 12,345 rounds to 12, hence 12 000.
            double mag = Math.pow(10, Math.floor(Math.log10(n)) - 1);
            v = Math.round(n / mag) * (long) mag;
        }
        return "1 sur " + group(v);
    }

    /** {@link #pct} with the "1 sur N" form added for chances below 0,01 %:
     *  "0,001 % (1 sur 100 000)". */
    public static String pctLong(double chance) {
        String s = pct(chance);
        // 0,0001 is 0,01 %, the point where pct goes past two decimals.
        String one = chance > 0 && chance < 0.0001 ? oneIn(chance) : null;
        return one == null ? s : s + " (" + one + ")";
    }

    /** An integer with French thousands grouping ("10 000"), independent of the JDK locale. */
    public static String group(long n) {
        String s = Long.toString(n);
        var sb = new StringBuilder(s.length() + 4);
        for (int i = 0; i < s.length(); i++) {
            // A space goes before every group of three digits counted from the right: 1234567
            // gives "1 234 567".
            if (i > 0 && (s.length() - i) % 3 == 0) sb.append(' ');
            sb.append(s.charAt(i));
        }
        return sb.toString();
    }
}

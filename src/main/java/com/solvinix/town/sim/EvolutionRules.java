package com.solvinix.town.sim;

import com.solvinix.network.town.TownFigure;

/**
 * <p>Pure rules for village lives: apprentices that become masters (faster
 * when taught), courtship between housemates, weddings, children and dates.
 *
 * <p>The server feeds plain arrays (trades, kinship as partner/parent ids,
 * ages in whole days) and gets decisions back. Time passes only as day
 * counters and tick slots, and chance comes only from hashes, so the same
 * inputs always give the same answers.
 */
public final class EvolutionRules {
    /**
     * Holds only static rules and constants, so it is never instantiated.
     */
    private EvolutionRules() {}

    /** Qualification tiers, in promotion order. */
    public static final int APPRENTI = 0, COMPAGNON = 1, MAITRE = 2;
    /**
     * Indexed by the tier constants APPRENTI, COMPAGNON and MAITRE.
     */
    public static final String[] TIER_NAMES = {"apprenti", "compagnon", "maitre"};

    /** Minutes of service counted as one day. */
    public static final int DAY_MINUTES = 60;
    /** Days (whole) for apprentice -> compagnon. */
    public static final int COMPAGNON_DAYS = 3;
    /** Days for maitre with enough teachers, else twice that. */
    public static final int MAITRE_DAYS = 10;
    /**
     * The path to maitre with fewer than MAITRE_TEACHERS teachers.
     */
    public static final int SOLO_MAITRE_DAYS = 20;
    /** Teachers needed for the shorter path to maitre. */
    public static final int MAITRE_TEACHERS = 2;
    public static final int TEACH_VISITOR_MIN = 60;
    public static final int TEACH_MEMBER_MIN = 30;
    public static final int TEACHERS_KEPT = 3;

    /** Meetings in a row with the same candidate before a couple forms. */
    public static final int COUPLE_DAYS = 3;
    /** Days after {@code since} before a couple may have a child. */
    public static final int BIRTH_DAYS = 2;
    /** Days for a child to grow up. */
    public static final int GROW_DAYS = 7;
    /** Children per couple. */
    public static final int CHILDREN_MAX = 2;

    /** Ticks per date slot and the percent chance of a date in each. */
    public static final int DATE_TICKS = 1200;
    public static final int DATE_PERCENT = 25;

    public static final int XP_MAX = 1_000_000;

    /** Matrimony states. */
    public static final int WED_NONE = 0, WED_ENGAGED = 1, WED_MARRIED = 2;
    /** Days from engagement to the wedding, then days past that until it is late. */
    public static final int WEDDING_DAYS = 2;
    public static final int WEDDING_LATE_DAYS = 3;
    public static final int WEDDING_GUESTS = 2;
    /** Renown caps for masters and for weddings. */
    public static final int RENOWN_MASTERS_MAX = 4;
    public static final int RENOWN_WEDDINGS_MAX = 4;
    /** Top-byte tag of wedding keys. */
    public static final long WED_TAG = 0x7E00000000000000L;

    /** Hash tags for the pairing and dating rolls. */
    static final long T_PAIR = 41;
    /**
     * Separate tags keep the pairing weight and the date roll of the same pair independent.
     */
    static final long T_DATE = 42;

    // ------------------------------------------------------------------ lives

    /** True for a known working trade (non-negative and not trade 8). */
    public static boolean worker(int trade) {
        // Trade 8 is excluded even when TownFigure knows it.
        return trade >= 0 && trade != 8 && TownFigure.isKnownMetier(trade);
    }

    /** Whole days served. */
    public static int days(int minutes) {
        // Negative minutes count as 0 days; 150 minutes give 2 days.
        return Math.max(0, minutes) / DAY_MINUTES;
    }

    /** The tier a villager has earned: the best of what it already holds and
     *  what its days give — maitre after {@link #SOLO_MAITRE_DAYS}, or after
     *  {@link #MAITRE_DAYS} with {@link #MAITRE_TEACHERS} teachers. */
    public static int tier(int current, int minutes, int teachers) {
        int d = days(minutes);
        // 12 days with 2 teachers earn MAITRE; with 1 teacher they earn COMPAGNON.
        int earned = d >= SOLO_MAITRE_DAYS
                || (d >= MAITRE_DAYS && teachers >= MAITRE_TEACHERS) ? MAITRE
                : d >= COMPAGNON_DAYS ? COMPAGNON : APPRENTI;
        // The held tier is clamped to APPRENTI..MAITRE, and a villager never loses a tier it
        // holds.
        return Math.max(Math.max(0, Math.min(MAITRE, current)), earned);
    }

    /** Days until maitre (0: already one, else at least 1). */
    public static int toMaster(int current, int minutes, int teachers) {
        if (tier(current, minutes, teachers) >= MAITRE) return 0;
        int need = teachers >= MAITRE_TEACHERS ? MAITRE_DAYS : SOLO_MAITRE_DAYS;
        // 4 days with 1 teacher give 16. The floor of 1 keeps a non-maitre apart from 0, which
        // means already maitre.
        return Math.max(1, need - days(minutes));
    }

    /** Days left on the taught path only (0 when already maitre). */
    public static int toMasterTaught(int current, int minutes, int teachers) {
        if (tier(current, minutes, teachers) >= MAITRE) return 0;
        // Ignores the teacher count, so 12 days with 1 teacher return 0 while the villager is
        // still not maitre.
        return Math.max(0, MAITRE_DAYS - days(minutes));
    }

    /** Master title of a trade: "grand " before names already starting with
     *  "maitre", else "maitresse " or "maitre " by sex. */
    public static String masterTitle(int trade, boolean female) {
        String name = TownFigure.metierName(trade);
        // "grand " keeps a name already starting with "maitre" from being doubled.
        if (name.startsWith("maitre")) return "grand " + name;
        return (female ? "maitresse " : "maitre ") + name;
    }

    // ----------------------------------------------------------------- bonds

    /** True when one is the other's parent or parent's partner, or their
     *  parents are the same or partners. */
    public static boolean kin(int a, int b, int[] parent, int[] partner) {
        // Out-of-range ids are never kin. partnerOf checks its own bounds against the partner
        // array.
        if (a < 0 || b < 0 || a >= parent.length || b >= parent.length) return false;
        int pa = parent[a], pb = parent[b];
        if (pa >= 0 && (pa == b || partnerOf(pa, partner) == b)) return true;
        if (pb >= 0 && (pb == a || partnerOf(pb, partner) == a)) return true;
        // Siblings share a parent; step-siblings have parents who are partners.
        return pa >= 0 && pb >= 0 && (pa == pb || partnerOf(pa, partner) == pb);
    }

    private static int partnerOf(int id, int[] partner) {
        return id >= 0 && id < partner.length ? partner[id] : -1;
    }

    // ------------------------------------------------------------- courting

    /**
     * <p>The partner candidate of a villager: the free adult of the other sex
     * in the same house, not kin, with the highest hashed weight; -1 when
     * there is none. Memoryless; only the meeting counters kept by
     * {@link #courtship} carry state.
     */
    public static int candidate(int id, int n, int[] house, boolean[] adult,
                                boolean[] female, int[] partner, int[] parent, long salt) {
        // Out-of-range, non-adult, already partnered and unhoused villagers get no candidate.
        if (id < 0 || id >= n || !adult[id] || partner[id] >= 0 || house[id] < 0) return -1;
        int best = -1; long bestW = 0;
        for (int o = 0; o < n; o++) {
            if (o == id || !adult[o] || partner[o] >= 0
                    || house[o] != house[id] || female[o] == female[id]) continue;
            if (kin(id, o, parent, partner)) continue;
            // Hashing the pair as (min, max) gives both villagers the same weight for each other.
            long w = SimHash.mix(salt, Math.min(id, o), Math.max(id, o), T_PAIR);
            // Unsigned compare over the full hash. A strict greater-than keeps the lower id on a
            // tie, and the first eligible villager is taken even at weight 0.
            if (best < 0 || Long.compareUnsigned(w, bestW) > 0) { best = o; bestW = w; }
        }
        return best;
    }

    /**
     * <p>One round of courtship: every villager's candidate is refreshed; the
     * same pick counts one more meeting, a new pick restarts at 1, no pick
     * resets. Mutual picks with {@link #COUPLE_DAYS} meetings on both sides
     * become partners. Mutates {@code partner}, {@code cand} and {@code meet}
     * in place; writes each new couple as two consecutive ids into
     * {@code out} while it has room (or null: just count) and returns the
     * number of couples made.
     */
    public static int courtship(int n, int[] house, boolean[] adult, boolean[] female,
                               int[] partner, int[] parent, int[] cand, int[] meet,
                               long salt, int[] out) {
        // Every candidate is refreshed before any pairing, so the mutual check below sees this
        // round's picks.
        for (int id = 0; id < n; id++) {
            int c = candidate(id, n, house, adult, female, partner, parent, salt);
            if (c < 0) { cand[id] = -1; meet[id] = 0; continue; }
            // Capped at 127 so a long courtship cannot overflow.
            meet[id] = c == cand[id] ? Math.min(127, meet[id] + 1) : 1;
            cand[id] = c;
        }
        int made = 0;
        for (int a = 0; a < n; a++) {
            int b = cand[a];
            // b > a handles each pair once, from its lower id.
            if (b <= a || b >= n || cand[b] != a || partner[a] >= 0 || partner[b] >= 0) continue;
            if (meet[a] < COUPLE_DAYS || meet[b] < COUPLE_DAYS) continue;
            partner[a] = b; partner[b] = a;
            // A new couple's counters are cleared, since partnered villagers get no candidate.
            cand[a] = cand[b] = -1; meet[a] = meet[b] = 0;
            // Couples past the room in out are still made and counted, just not written.
            if (out != null && 2 * made + 1 < out.length) {
                out[2 * made] = a; out[2 * made + 1] = b;
            }
            made++;
        }
        return made;
    }

    /** True when a couple may have a child: housed, {@link #BIRTH_DAYS} past
     *  {@code since}, under {@link #CHILDREN_MAX}, under every settlement cap
     *  and under the day's limit. */
    public static boolean birthOk(boolean housed, int since, int day, int kids,
                                  int settled, int capacity, int cap, int max, int dayCount, int dayMax) {
        // Since day 5 allows a child from day 7.
        if (!housed || day - since < BIRTH_DAYS || kids >= CHILDREN_MAX) return false;
        // The settled count must be under all three caps.
        if (settled >= capacity || settled >= cap || settled >= max) return false;
        return dayCount < dayMax;
    }

    /** True when a child has grown: past {@link #GROW_DAYS} days. */
    public static boolean grown(int born, int day) {
        // A negative born means no birth day, and such a villager is never grown.
        return born >= 0 && day - born >= GROW_DAYS;
    }

    /** Days of growing left. */
    public static int growIn(int born, int day) {
        // Born on day 3 and now day 6 gives 4 days left.
        return born < 0 ? 0 : Math.max(0, GROW_DAYS - (day - born));
    }

    // ------------------------------------------------------------- weddings

    /** True for a Wedding key: its top byte is the {@link #WED_TAG} tag. */
    public static boolean weddingKey(long key) {
        return (key & 0xFF00000000000000L) == WED_TAG;
    }

    /** The Wedding key of an unordered pair. */
    public static long weddingKeyOf(int a, int b) {
        // The smaller id is shifted by 8 and the larger goes in the low bits, so (a, b) and (b, a)
        // share a key: 3 and 1 give WED_TAG | 0x103.
        return WED_TAG | ((long) Math.min(a, b) << 8) | Math.max(a, b);
    }

    /** True once {@link #WEDDING_DAYS} have passed since the engagement. */
    public static boolean weddingDue(int engaged, int day) {
        // Engaged on day 10 is due on day 12.
        return engaged >= 0 && day - engaged >= WEDDING_DAYS;
    }

    /** True once the wedding is {@link #WEDDING_LATE_DAYS} past due. */
    public static boolean weddingLate(int engaged, int day) {
        // Engaged on day 10 is late on day 15.
        return engaged >= 0 && day - engaged >= WEDDING_DAYS + WEDDING_LATE_DAYS;
    }

    /** The settlement's renown from masters and weddings, each capped. */
    public static int renown(int masters, int weddings) {
        // At most 8 in total.
        return Math.min(RENOWN_MASTERS_MAX, Math.max(0, masters))
                + Math.min(RENOWN_WEDDINGS_MAX, Math.max(0, weddings));
    }

    /** The date slot of a tick count. */
    public static long dateSlot(long t) {
        // floorDiv puts negative ticks in negative slots: -1 is slot -1, and 2399 is slot 1.
        return Math.floorDiv(t, (long) DATE_TICKS);
    }

    /**
     * <p>Will this couple walk out this slot? A pure yes/no — the duration
     * lives in {@link #dateLeft} and the meeting hash in {@link #dateHash}.
     */
    public static boolean date(long salt, int a, int b, long t) {
        if (a < 0 || b < 0 || a == b) return false;
        // Every tick of one slot gives the same answer for a pair.
        long h = SimHash.mix(salt, Math.min(a, b), Math.max(a, b), dateSlot(t), T_DATE);
        return SimHash.roll100(h) < DATE_PERCENT;
    }

    /** The pair's hashed meeting value for the slot. */
    public static long dateHash(long salt, int a, int b, long t) {
        // The trailing 1 keeps this hash apart from the date roll above.
        return SimHash.mix(salt, Math.min(a, b), Math.max(a, b), dateSlot(t), T_DATE, 1);
    }

    /** How long one date runs: ticks left in the slot, at least 200. */
    public static int dateLeft(long t) {
        long end = (dateSlot(t) + 1) * (long) DATE_TICKS;
        // At tick 1300 the date runs 1100 ticks. At 2300 it would be 100, but it is raised to 200,
        // so a date may run past the slot's end.
        return (int) Math.max(200, Math.min((long) DATE_TICKS, end - t));
    }
}

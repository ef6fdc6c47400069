package com.solvinix.town.sim;

import com.solvinix.network.town.TownFigure;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Settlement development rules: arrivals, jobs, tiers, radii and placement. Pure functions.
 */
public final class DevRules {
    private DevRules() {}

    /** Settlers admitted without a job. */
    public static final int FOUNDERS = 5;
    /** Camp places while no house is validated; each validated house removes one. */
    public static final int CAMP = 5;
    public static final long MATURE_TICKS = 24000L;   // 1 Minecraft day
    /** Below this many arrivals the gap is at most FAST_GAP_TICKS. */
    public static final int FAST_ARRIVALS = 3;
    public static final int FAST_GAP_TICKS = 1200;    // 1 minute
    /** Gap while parade credits are pending. */
    public static final int PARADE_GAP_TICKS = 200;   // 10 seconds
    // One parade credit per step of absence, at most PARADE_MAX.
    public static final long ABSENCE_STEP_MS = 1_800_000L; // 30 minutes
    public static final int PARADE_MAX = 3;
    // Renown per special building, and its ceiling.
    public static final int MONUMENT_STEP = 2;
    public static final int MONUMENT_MAX = 16;

    public static int camp(int validatedHouses) {
        // Negative house counts count as zero; 2 validated houses leave 3 camp places, and 5 or
        // more leave none.
        return Math.max(0, CAMP - Math.max(0, validatedHouses));
    }

    public static int capacity(int housePlaces, int validatedHouses) {
        // For example, 8 house places with 2 validated houses give 8 + 3 = 11.
        return Math.max(0, housePlaces) + camp(validatedHouses);
    }

    public static int monuments(int specialBuildings) {
        // For example, 3 special buildings give 6; 8 or more reach the ceiling of 16.
        return Math.min(MONUMENT_MAX, MONUMENT_STEP * Math.max(0, specialBuildings));
    }

    /** Sum of the renown parts, scaled, rounded and clamped to [0, cap]. */
    public static int renownCap(int base, int grade, int monuments, int group, int fame,
                                double scale, int cap) {
        // For example, parts summing 15 at scale 1.5 give 22.5, which rounds to 23 before
        // clamping.
        return Math.max(0, Math.min(cap, (int) Math.round(
                (base + grade + monuments + group + fame) * scale)));
    }

    /** Population shown: settled, limited by the slider and the maximum, never negative. */
    public static int displayed(int settled, int slider, int capacity) {
        // For example, settled 12, slider 10 and capacity 8 show 8; a negative capacity shows 0.
        return Math.max(0, Math.min(Math.min(settled, slider),
                Math.max(0, capacity)));
    }

    /** Shares total among families in order; fixed entries (>= 0) are taken as given. Returns the shares and each family's ceiling. */
    public static int[][] legacyShare(int total, int[] population, int[] plannedCap,
                                          int maxPerFamily) {
        // Families are served in array order, so earlier ones take from total first. A non-null
        // plannedCap must be at least as long as population.
        int families = population.length;
        int remaining = Math.max(0, total);
        int granted = 0;
        int[] points = new int[families];
        int[] ceilings = new int[families];
        for (int i = 0; i < families; i++) {
            points[i] = plannedCap != null && plannedCap[i] >= 0 ? plannedCap[i]
                    : Math.max(0, Math.min(Math.min(population[i], maxPerFamily), remaining));
            // Fixed entries are subtracted unclamped, so remaining can go negative; later computed
            // shares then fall to 0.
            remaining -= points[i];
            granted += points[i];
        }
        for (int i = 0; i < families; i++) {
            // A ceiling is what total leaves after the other families' shares. For example, total
            // 10, population {2, 3} and max 5 give shares {2, 3} and ceilings {5, 5}.
            ceilings[i] = Math.max(0, Math.min(maxPerFamily, total - (granted - points[i])));
        }
        return new int[][] {points, ceilings};
    }

    /** Never below the founder count. */
    public static int migrate(int renownCap) {
        // 5 equals FOUNDERS.
        return Math.max(5, renownCap);
    }

    /** Ticks between arrivals. */
    public static int gap(int arrivals, int parade, int baseGap) {
        // Pending parade credits override the arrival count and the base gap.
        if (parade > 0) return PARADE_GAP_TICKS;
        // For example, 2 arrivals with baseGap 6000 wait 1200 ticks; a baseGap below 1200 is kept
        // as is.
        return arrivals < FAST_ARRIVALS ? Math.min(FAST_GAP_TICKS, baseGap) : baseGap;
    }

    /** Parade credits earned by time away. */
    public static int paradeCredits(long elapsedMs) {
        if (elapsedMs <= 0L) return 0;
        // For example, 70 minutes away is 4,200,000 ms, which gives 2 credits.
        return (int) Math.min(PARADE_MAX, elapsedMs / ABSENCE_STEP_MS);
    }

    /** Arrival outcomes. */
    public static final int A_ARRIVE = 0, A_NO_BED = 1, A_CAPPED = 2, A_WAIT_JOB = 3,
            A_RHYTHM = 4, A_DAY_FULL = 5;

    /** Whether a settler arrives now, or the first reason why not. */
    public static int arrival(int population, int lodged, int renownCap, boolean hasJob,
                              boolean due, int day, int dayLimit) {
        // The order of these checks decides which reason is reported when several apply.
        if (population >= lodged) return A_NO_BED;          // no bed, no arrival
        if (population >= renownCap) return A_CAPPED;
        // The first FOUNDERS settlers arrive without a job.
        if (population >= FOUNDERS && !hasJob) return A_WAIT_JOB;
        if (!due) return A_RHYTHM;
        if (day >= dayLimit) return A_DAY_FULL;
        return A_ARRIVE;
    }

    /** Whether common trades are below their quota: at least 3, or 30% of the next population. */
    public static boolean commonsUnderQuota(byte[] roster, int population) {
        int peasants = 0;
        for (int i = 0; i < population && i < roster.length; i++)
            if (roster[i] >= 0 && TradeRules.common(roster[i])) peasants++;
        // For example, population 20 needs ceil(21 * 0.3) = 7 common workers; small populations
        // still need 3.
        return peasants < Math.max(3, (int) Math.ceil((population + 1) * 0.3));
    }

    public static byte commonFor(byte[] roster, int population, boolean female) {
        boolean watch = false;
        for (int i = 0; i < population && i < roster.length; i++)
            if (roster[i] == 6) { watch = true; break; }
        // Trade 6 goes to a male only while no one in the roster holds it; otherwise the trade
        // depends on sex alone.
        if (!watch && !female) return 6;
        return female ? (byte) 1 : (byte) 0;
    }

    /** The most prestigious non-common trade with a free place that fits the worker, or -1. */
    public static int freeJob(List<TradeRules.Kind> present, byte[] roster, int population,
                              boolean female) {
        int best = -1, bestPrestige = -1;
        for (TradeRules.Kind k : present) {
            // Trades are compared as unsigned bytes, here and in the roster count below.
            int t = k.trade() & 0xFF;
            if (TradeRules.common(t) || !TradeRules.fits(t, female)) continue;
            int held = 0;
            for (int i = 0; i < population && i < roster.length; i++)
                if ((roster[i] & 0xFF) == t) held++;
            if (held >= k.places()) continue;
            // A strict comparison keeps the earlier kind when prestige is tied.
            if (k.prestige() > bestPrestige) { bestPrestige = k.prestige(); best = t; }
        }
        return best;
    }

    /** Each wish: workplace kind, trade, and the workplace's name in the wait line. */
    private static final Object[][] WANTS = {
            {(byte) 3, (byte) 3, "d'enclume"},
            {(byte) 4, (byte) 4, "de tonneau"},
            {(byte) 23, (byte) 20, "de four"},
            {(byte) 8, (byte) 2, "d'etal (un coffre)"},
            {(byte) 34, (byte) 30, "d'etabli"},
            {(byte) 18, (byte) 16, "de metier a tisser"},
            {(byte) 5, (byte) 5, "de pupitre"},
            {(byte) 22, (byte) 19, "de fumoir"},
            {(byte) 24, (byte) 21, "de tailleur de pierre"},
            {(byte) 25, (byte) 22, "de meule"},
            {(byte) 14, (byte) 12, "d'alambic"},
            {(byte) 27, (byte) 24, "de ruche"},
            {(byte) 26, (byte) 23, "de table de forgeron"},
            {(byte) 19, (byte) 17, "de table de cartographie"},
            {(byte) 20, (byte) 18, "de table d'archerie"},
            {(byte) 35, (byte) 31, "de poterie decoree"},
            {(byte) 33, (byte) 29, "de bloc musical"},
    };

    /** The first wished trade that fits and whose workplace is missing, as {trade, kind}; null if none. */
    public static int[] missingJob(PoiTable pois, long day, int day60,
                                   int latScaled, boolean female) {
        // WANTS order is the priority order; the first match wins.
        for (Object[] w : WANTS) {
            byte place = (Byte) w[0];
            int trade = (Byte) w[1];
            if (!TradeRules.fits(trade, female)) continue;
            if (TradeRules.tradeOfPlace(place, day60, latScaled) < 0) continue;
            // A null table counts every workplace as missing.
            if (pois == null || pois.countAlive(place, day) <= 0) return new int[]{trade, place};
        }
        return null;
    }

    /** The line of a settler waiting for the missing workplace. */
    public static String waitLine(int trade, int place) {
        // This is the fallback name when the place kind is not in WANTS.
        String where = "de lieu de travail";
        for (Object[] w : WANTS)
            if ((Byte) w[0] == place) { where = (String) w[2]; break; }
        return "Je suis " + TownFigure.metierName(trade)
                + ", mais il n'y a pas " + where + " ici.";
    }

    // Settlement tiers, derived from what the settlement holds.
    public static final String[] TIER_NAMES = {"Campement", "Hameau", "Village", "Grand village", "Cite"};
    public static final String[] TIER_WORDS = {"campement", "hameau", "village", "grand", "cite", "max"};
    public static final int HAS_HOUSE = 1, HAS_FOUNDING_FIELD = 2, HAS_WATER = 4, HAS_FIELD = 8,
            HAS_TAVERNE = 16, HAS_MARCHE = 32, HAS_CHAPELLE = 64, HAS_ECOLE = 128,
            HAS_GARE = 256;

    /** The tier named by a word ("max" is the top tier), or -1. */
    public static int tierOf(String word) {
        if (word == null) return -1;
        // Only é is folded, so "Cité" matches "cite".
        String w = word.trim().toLowerCase(Locale.ROOT).replace('é', 'e');
        // "max" sits at index 5 and maps to tier 4.
        for (int i = 0; i < TIER_WORDS.length; i++) if (TIER_WORDS[i].equals(w)) return Math.min(i, 4);
        return -1;
    }

    /** Grows toward the tier's radius as far as it fits; never shrinks. */
    public static int radiusAfterTier(int currentRadius, int targetTier, int defaultTier0Radius, int grantedRadius) {
        int desired = tierRadius(targetTier, defaultTier0Radius);
        int allowance = Math.max(currentRadius, grantedRadius);
        // For example, current 32, target tier 3 (radius 48) and granted 40 give 40; the result is
        // never below current.
        return Math.max(currentRadius, Math.min(desired, allowance));
    }

    /** Confirmation is needed unless it is a staff village or already confirmed. */
    public static boolean tierNeedsConfirm(boolean officialOperator, boolean confirmed) {
        return !officialOperator && !confirmed;
    }

    /** The tier reached by housing alone. */
    public static int tier(int housed, int validatedHouses) {
        // Without a validated house the tier stays 0, whatever the housing.
        if (validatedHouses <= 0) return 0;
        if (housed >= TIER_HOUSED[4]) return 4;
        if (housed >= TIER_HOUSED[3]) return 3;
        if (housed >= TIER_HOUSED[2]) return 2;
        return 1;
    }
    /**
     * Tiers 0 and 1 have no housing floor; one validated house reaches tier 1.
     */
    public static final int[] TIER_HOUSED = {0, 0, 10, 25, 50};   // floor to reach the tier
    /** The structural needs of each tier, as bits in the order of NEED_WORDS : each
     *  tier adds to the previous one. */
    private static final int[] TIER_NEEDS = {0,
            HAS_HOUSE | HAS_FOUNDING_FIELD,                                                  // hamlet
            HAS_HOUSE | HAS_FOUNDING_FIELD | HAS_WATER | HAS_FIELD,                          // village
            HAS_HOUSE | HAS_FOUNDING_FIELD | HAS_WATER | HAS_FIELD | HAS_TAVERNE | HAS_MARCHE
                    | HAS_CHAPELLE,                                                          // grand
            HAS_HOUSE | HAS_FOUNDING_FIELD | HAS_WATER | HAS_FIELD | HAS_TAVERNE | HAS_MARCHE
                    | HAS_CHAPELLE | HAS_ECOLE | HAS_GARE};                                  // cité
    private static final int[] NEED_BITS = {HAS_HOUSE, HAS_FOUNDING_FIELD, HAS_WATER, HAS_FIELD,
            HAS_TAVERNE, HAS_MARCHE, HAS_CHAPELLE, HAS_ECOLE, HAS_GARE};
    private static final String[] NEED_WORDS = {"une maison", "le champ des fondateurs",
            "une fontaine ou un puits", "un champ valide", "une taverne", "un marche", "une chapelle", "une ecole", "une gare"};

    /**
     * Out-of-range tiers are clamped to 0 to 4.
     */
    public static int tierNeeds(int tier) { return TIER_NEEDS[Math.max(0, Math.min(4, tier))]; }

    /** Missing-bit for housing below the tier's floor. */
    public static final int MISS_POPULATION = 1 << 30;
    /** Other special buildings the top tier needs. */
    public static final int CITE_OTHERS = 1;

    /** The blocking needs of tier {@code want}. */
    public static int tierMissing(int want, int housed, int validatedHouses, int has, int specialOthers) {
        if (want <= 0 || want > 4) return 0;
        int miss = tierNeeds(want) & ~has;
        // Tier 1 never reports a population shortfall.
        if (tier(housed, validatedHouses) < want && want >= 2) miss |= MISS_POPULATION;
        // Bit 0x20000000 lies outside NEED_BITS and MISS_POPULATION and is read back by
        // nextTierLine.
        if (want == 4 && specialOthers < CITE_OTHERS) miss |= 0x20000000;
        return miss;
    }

    /** Climbs tiers while the next one has nothing missing. */
    public static int promote(int tier, int housed, int validatedHouses, int has, int specialOthers) {
        int result = Math.max(0, Math.min(4, tier));
        // Promotion goes one tier at a time and stops at the first tier with anything missing or
        // with housing below its floor.
        while (result < 4
                && tierMissing(result + 1, housed, validatedHouses, has, specialOthers) == 0
                && tier(housed, validatedHouses) >= result + 1) result++;
        return result;
    }

    public static final int TIER_LINE_MAX = 160;

    /** What the next tier still needs, or "" when nothing is missing or at the top. */
    public static String nextTierLine(int tier, int housed, int validatedHouses, int has, int specialOthers) {
        int want = Math.max(0, Math.min(4, tier)) + 1;
        if (want > 4) return "";
        int miss = tierMissing(want, housed, validatedHouses, has, specialOthers);
        if (miss == 0) return "";
        List<String> words = new ArrayList<>(8);
        for (int i = 0; i < NEED_BITS.length; i++)
            if ((miss & NEED_BITS[i]) != 0) words.add(NEED_WORDS[i]);
        if ((miss & 0x20000000) != 0) {
            int count = 1 - Math.max(0, specialOthers);
            words.add(count > 1 ? count + " autres batiments speciaux" : "1 autre batiment special");
        }
        String pop = (miss & MISS_POPULATION) != 0
                ? Math.max(0, housed) + "/" + TIER_HOUSED[want] + " habitants loges" : "";
        String line = tierLine(want, words, words.size(), pop);
        // drop trailing needs until the line fits
        for (int remove = words.size() - 1; line.length() > TIER_LINE_MAX && remove >= 1; remove--)
            line = tierLine(want, words, remove, pop);
        return line.length() > TIER_LINE_MAX ? line.substring(0, TIER_LINE_MAX) : line;
    }

    private static String tierLine(int want, List<String> words, int retained, String pop) {
        StringBuilder sb = new StringBuilder("Pour devenir ").append(TIER_NAMES[want]).append(" :");
        if (retained > 0) {
            sb.append(" il manque ");
            for (int i = 0; i < retained; i++) {
                // " et " joins the last word only when no words were dropped.
                if (i > 0) sb.append(i == retained - 1 && retained == words.size() ? " et " : ", ");
                sb.append(words.get(i));
            }
            if (retained < words.size()) sb.append("...");
        }
        if (!pop.isEmpty()) sb.append(retained == 0 ? " " : " \u00b7 ").append(pop);
        return sb.toString();
    }

    // Work radius of each tier.
    public static final int[] TIER_RADII = {32, 32, 40, 48, 64};
    public static final int REQ_FIELD = 0, REQ_PEN = 1, REQ_HOUSE = 2, REQ_WELL = 3, REQ_DONE = 4;

    /** The work radius of {@code tier}; invalid tiers clamp. */
    public static int tierRadius(int tier, int base) {
        int t = Math.max(0, Math.min(4, tier));
        // the base radius only counts for the first two tiers
        return Math.max(t <= 1 ? base : 0, TIER_RADII[t]);
    }

    public record Zone(String name, int x, int z, int radius) {}

    /** Why a settlement cannot be placed here (deepest overlap with another zone, then spawn distance), or null. */
    public static String placementRefusal(int x, int z, int radius, int spawnX, int spawnZ,
                                          int spawnDistance, List<Zone> zones) {
        Zone worst = null;
        double depth = 0.0, worstDistance = 0.0;
        for (Zone zone : zones) {
            double dx = zone.x() - x, dz = zone.z() - z;
            double distance = Math.sqrt(dx * dx + dz * dz);
            int required = radius + zone.radius();
            // Zones conflict only when the centre distance is below the sum of the radii; exactly
            // touching is allowed.
            if (distance >= required) continue;
            double overlap = required - distance;
            // A strict comparison keeps the earlier zone when overlaps tie.
            if (worst == null || overlap > depth) {
                worst = zone; depth = overlap; worstDistance = distance;
            }
        }
        if (worst != null) {
            int required = radius + worst.radius();
            return "Le village \u00ab " + worst.name() + " \u00bb est a "
                    + (int) Math.floor(worstDistance) + " blocs, il en faut " + required
                    + " (son rayon " + worst.radius() + " + le tien " + radius + ") : eloigne-toi de "
                    + Math.max(1, (int) Math.ceil(depth)) + " blocs.";
        }
        // A spawnDistance of 0 or less skips the spawn check.
        if (spawnDistance > 0) {
            double dx = spawnX - x, dz = spawnZ - z;
            double distance = Math.sqrt(dx * dx + dz * dz);
            if (distance < spawnDistance) return "Trop pres du point d'apparition : "
                    + (int) Math.floor(distance) + " blocs, il en faut " + spawnDistance + " : eloigne-toi de "
                    + Math.max(1, (int) Math.ceil(spawnDistance - distance)) + " blocs.";
        }
        return null;
    }

    // Founding requests, indexed by REQ_*.
    public static final String[] REQ_TITLES = {"Il nous faut un champ", "Un enclos pour les betes", "Une maison avec un lit", "Un point d'eau, un puits"};
    public static final String[] REQ_HINTS = {"de la terre labouree dans la zone : une seule suffit",
            "des clotures ou des murets autour d'au moins 2 betes", "une porte et un lit a 6 blocs d'elle",
            "de l'eau ou un chaudron dans le village"};
    public static final String[] REQ_DONE_LINES = {"Le champ est pret, merci !", "Les betes ont leur enclos, merci !",
            "Une maison, enfin un vrai lit !", "De l'eau pour tout le monde, merci !"};

    // One field post per six soil cells, at most twelve.
    public static final int FIELD_CELLS_PER_POST = 6;
    public static final int FIELD_POSTS_MAX = 12;

    public static int fieldPostsTotal(int soilCells) {
        // This is ceiling division, so 13 soil cells give 3 posts; 67 or more cells reach 12.
        int wanted = (Math.max(0, soilCells) + FIELD_CELLS_PER_POST - 1) / FIELD_CELLS_PER_POST;
        return Math.min(FIELD_POSTS_MAX, wanted);
    }

    public static int peasants(byte[] roster, int population) {
        int n = 0;
        for (int i = 0; i < population && i < roster.length; i++) if (roster[i] >= 0 && TradeRules.commoner(roster[i])) n++;
        return n;
    }

    /** The development table plus extensions: places add up (at most 4), new trades are appended. */
    public static List<TradeRules.Kind> devKinds(List<TradeRules.Kind> worldPlaces, List<TradeRules.Kind> extensions) {
        // The ALWAYS trades are added before the extensions are merged, so an extension can add
        // places to them.
        List<TradeRules.Kind> kinds = devKinds(worldPlaces);
        if (extensions == null) return kinds;
        for (TradeRules.Kind extension : extensions) {
            int index = -1;
            for (int i = 0; i < kinds.size(); i++)
                if (kinds.get(i).trade() == extension.trade()) { index = i; break; }
            // A merged kind keeps its existing prestige; an extension's prestige is used only for
            // a newly appended trade.
            if (index >= 0) kinds.set(index, new TradeRules.Kind(extension.trade(),
                    Math.min(4, kinds.get(index).places() + extension.places()),
                    kinds.get(index).prestige()));
            else kinds.add(new TradeRules.Kind(extension.trade(), Math.min(4, extension.places()), extension.prestige()));
        }
        return kinds;
    }

    /** Founding trades. */
    public static final byte[] FOUNDING = {7, 0, 1, 8, 34};

    /** Trades added to every development table with one place. */
    public static final byte[] ALWAYS = {7, 34};

    public static List<TradeRules.Kind> devKinds(List<TradeRules.Kind> places) {
        // Works on a copy, so the caller's list is left unchanged.
        List<TradeRules.Kind> out = new ArrayList<>(places);
        for (byte t : ALWAYS) {
            boolean has = false;
            for (TradeRules.Kind k : out) if (k.trade() == t) { has = true; break; }
            // A missing ALWAYS trade gets one place and its default prestige.
            if (!has) out.add(new TradeRules.Kind(t, 1, TradeRules.prestige(t)));
        }
        return out;
    }
}

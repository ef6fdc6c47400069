package com.solvinix.retour;

import com.solvinix.network.CohortReportPacket;
import com.solvinix.onboarding.FirstSteps;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Engagement figures computed from {@link CohortStore} records: weekly cohort rows, a first-session
 * funnel and a drop-off breakdown, packed into a {@link CohortReportPacket}.
 *
 * <p>Retroactive players are counted separately; they are left out of the first-session figures,
 * which they never had recorded.</p>
 */
public final class CohortReport {

    private CohortReport() {}

    /** One integer row per weekly cohort. Ratios are integer permille, latencies integer minutes
     *  (-1 = unmeasured). */
    private static final int RET_M = 12;

    // --- cache -----------------------------------------------------------------------------
    private static final long CACHE_MS = 60_000L;
    private static final long REFRESH_MIN_MS = 5_000L;
    private static CohortReportPacket cache;
    private static long cacheAt;

    public static CohortReportPacket get(boolean refresh) {
        long now = System.currentTimeMillis();
        long age = now - cacheAt;
        // Within 5 s even a forced refresh returns the cache; without refresh the cache lasts 60
        // s.
        if (cache != null && (age < REFRESH_MIN_MS || (!refresh && age < CACHE_MS))) return cache;
        cache = build(now);
        cacheAt = now;
        return cache;
    }

    static void invalidate() {
        // Resetting cacheAt to 0 together with cache forces the next get to rebuild.
        cache = null;
        cacheAt = 0;
    }

    // --- the computation --------------------------------------------------------------------

    private static final long MIN = 60_000L;

    private static long monday(long epochDay) {
        return LocalDate.ofEpochDay(epochDay).with(DayOfWeek.MONDAY).toEpochDay();
    }

    private static CohortReportPacket build(long now) {
        long today = LocalDate.now().toEpochDay();
        long thisWeek = monday(today);
        // 28 weeks cover the oldest row (25 weeks back) plus the three weeks pooled before it.
        long oldest = thisWeek - 28 * 7L; // cohorts older than 28 weeks are skipped
        int visible = FirstSteps.visible();
        int visibleCount = Integer.bitCount(visible);

        // One pass: partition by first week, and fetch the box times once per player.
        Map<Long, List<Map.Entry<UUID, CohortStore.Rec>>> byWeek = new HashMap<>();
        Map<UUID, long[]> cards = new HashMap<>();
        int tracked = 0, retro = 0;
        for (var en : CohortStore.records().entrySet()) {
            CohortStore.Rec r = en.getValue();
            // Tracked and retroactive totals cover every record, before the day and age filters.
            if (r.retro) retro++; else tracked++;
            if (r.firstDay < 0) continue;
            long w = monday(r.firstDay);
            if (w < oldest) continue;
            byWeek.computeIfAbsent(w, k -> new ArrayList<>()).add(en);
            // Box times are fetched only for players in the kept cohorts.
            long[] t = FirstSteps.boxTimes(en.getKey());
            if (t != null) cards.put(en.getKey(), t);
        }

        // One row per weekly cohort over the last 26 weeks; each row is aggregated twice: the week
        // alone, and pooled with the three weeks before it.
        List<CohortReportPacket.Row> rows = new ArrayList<>();
        for (int i = 0; i < 26; i++) {
            long w = thisWeek - i * 7L;
            List<Map.Entry<UUID, CohortStore.Rec>> list = byWeek.get(w);
            if (list == null || list.isEmpty()) continue; // nobody has their first week there
            // Pooled window: this week plus the three before.
            List<Map.Entry<UUID, CohortStore.Rec>> pool = new ArrayList<>(list);
            for (int k = 1; k <= 3; k++) {
                List<Map.Entry<UUID, CohortStore.Rec>> prev = byWeek.get(w - k * 7L);
                if (prev != null) pool.addAll(prev);
            }
            rows.add(new CohortReportPacket.Row(w, agg(list, today, cards, visible, visibleCount),
                    agg(pool, today, cards, visible, visibleCount)));
        }

        // Funnel over the cohorts of the last twelve weeks.
        int[] funnel = new int[10];
        // 77 days is 11 weeks, so 12 Mondays are included, counting this one.
        int d1Eligible = funnel(byWeek, thisWeek - 77L, today, now, cards, funnel);

        // Drop-off: accounts silent >= 14 days among the trailing 6 months.
        int[] grades = new int[40];
        int[] boxes = new int[10];
        int[] sessions = new int[6];
        int dropN = dropOff(today, cards, visible, grades, boxes, sessions);
        int top = 0;
        // top is one past the last non-zero grade, so grades with counts only up to index 5 send 6
        // entries; an all-zero array sends none.
        for (int i = 0; i < grades.length; i++) if (grades[i] > 0) top = i + 1;

        return new CohortReportPacket(now, tracked, retro, rows, funnel, d1Eligible,
                Arrays.copyOf(grades, top), boxes, sessions, dropN, visibleCount);
    }

    /** Aggregates one cohort. Retention counts eligible arrivals only: a player who joined
     *  yesterday has not yet had the chance to return, and counting them as "did not" would
     *  depress the most recent row. */
    private static int[] agg(List<Map.Entry<UUID, CohortStore.Rec>> list, long today,
                             Map<UUID, long[]> cards, int visible, int visibleCount) {
        int[] out = new int[RET_M];
        int stayN = 0, stayK = 0, boxN = 0, b3 = 0, b5 = 0, ball = 0;
        int wN = 0, wK = 0, mentor = 0;
        final int[] dN = new int[3], dK = new int[3]; // ret1d / ret7d / ret30d
        int[] fs = new int[list.size()], ech = new int[list.size()];
        int fsC = 0, echC = 0;
        final int[] horizon = {1, 7, 30};
        for (var en : list) {
            CohortStore.Rec r = en.getValue();
            int fsm = r.firstSessionMinutes();
            if (!r.retro && fsm >= 0) { // a retroactive player has no recorded first session
                stayN++;
                if (fsm > 2) stayK++;
                fs[fsC++] = fsm;
            }
            long[] t = cards.get(en.getKey());
            if (t != null) {
                boxN++;
                int c = ticked(t, visible);
                if (c >= 3) b3++;
                if (c >= 5) b5++;
                // A complete card has every required box ticked; the bonus PANORAMA is not needed.
                if (ticked(t, FirstSteps.required()) >= Integer.bitCount(FirstSteps.required())) ball++;
            }
            for (int h = 0; h < 3; h++) {
                if (r.firstDay + horizon[h] <= today) {
                    dN[h]++; // eligible: the horizon has already passed
                    // A player counts as retained at h days when last seen on or after day h after
                    // arrival.
                    if (r.lastSeenDay >= r.firstDay + horizon[h]) dK[h]++;
                }
            }
            if (r.echoueMin >= 0) ech[echC++] = r.echoueMin;
            if (!r.retro && r.firstSeen > 0) {
                wN++;
                // Welcomed means within 300,000 ms (five minutes) of the first sighting.
                if (r.welcomeAt > 0 && r.welcomeAt - r.firstSeen <= 300_000L) wK++;
            }
            if (r.mentor) mentor++;
        }
        out[0] = list.size();
        out[1] = permil(stayK, stayN);
        out[2] = permil(b3, boxN);
        out[3] = permil(b5, boxN);
        out[4] = permil(ball, boxN);
        out[5] = permil(dK[0], dN[0]);
        out[6] = permil(dK[1], dN[1]);
        out[7] = permil(dK[2], dN[2]);
        out[8] = median(fs, fsC);
        out[9] = median(ech, echC);
        out[10] = permil(wK, wN);
        out[11] = permil(mentor, list.size());
        return out;
    }

    private static int ticked(long[] t, int visible) {
        int c = 0;
        // Bits are limited to 0..30, so 1 << i never reaches the sign bit.
        for (int i = 0; i < t.length && i < 31; i++) if (t[i] > 0 && (visible & (1 << i)) != 0) c++;
        return c;
    }

    /** Integer permille (0..1000); -1 when the population is empty, so an empty bucket shows
     *  "no data" rather than 0. */
    private static int permil(int k, int n) {
        // For example, 1 of 3 gives 333, and 2 of 3 gives 667.
        return n <= 0 ? -1 : (int) Math.round(k * 1000.0 / n);
    }

    /** Median of the first n values; -1 when there is none. Sorts in place. */
    private static int median(int[] a, int n) {
        if (n <= 0) return -1;
        Arrays.sort(a, 0, n);
        // An even count averages the two middle values with integer division: 3 and 4 give 3.
        return n % 2 == 1 ? a[n / 2] : (a[n / 2 - 1] + a[n / 2]) / 2;
    }

    private static int funnel(Map<Long, List<Map.Entry<UUID, CohortStore.Rec>>> byWeek, long fromWeek,
                              long today, long now, Map<UUID, long[]> cards, int[] f) {
        int d1Eligible = 0;
        for (var wk : byWeek.entrySet()) {
            if (wk.getKey() < fromWeek) continue;
            for (var en : wk.getValue()) {
                CohortStore.Rec r = en.getValue();
                if (r.retro || r.firstSeen <= 0) continue; // only players whose first session was seen
                f[0]++;
                // The session end is taken at now, so a first session still in progress counts up
                // to this moment.
                long end = r.firstSessionEnd(now);
                long[] t = cards.get(en.getKey());
                if (r.firstSessionMinutes() > 2) f[1]++;
                if (inWin(r.welcomeAt, r.firstSeen, end)) f[2]++;
                if (inWin(r.repliedAt, r.firstSeen, end)) f[3]++;
                if (inWin(r.gestureAt, r.firstSeen, end)) f[4]++;
                if (inWin(r.stampAt, r.firstSeen, end)
                        || (t != null && inWin(t[4], r.firstSeen, end))) f[5]++;
                if (t != null && inWin(t[5], r.firstSeen, end)) f[6]++;
                if (t != null && inWin(t[6], r.firstSeen, end)) f[7]++;
                if (inWin(r.echoueAt, r.firstSeen, end)) f[8]++;
                if (r.firstDay + 1 <= today) { // D1 eligibility uses the day diff, not the session window
                    d1Eligible++;
                    if (r.lastSeenDay >= r.firstDay + 1) f[9]++;
                }
            }
        }
        return d1Eligible;
    }

    /** A timestamp falls in the window when it is set and lies within [from, to]. */
    private static boolean inWin(long t, long from, long to) {
        // An unset window end (0 or less) excludes every timestamp.
        return t > 0 && to > 0 && t >= from && t <= to;
    }

    private static int dropOff(long today, Map<UUID, long[]> cards, int visible,
                               int[] grades, int[] boxes, int[] sessions) {
        int n = 0;
        for (var en : CohortStore.records().entrySet()) {
            CohortStore.Rec r = en.getValue();
            // Keeps players who arrived within the last 182 days and have not been seen for at
            // least 14. A negative firstDay is always excluded.
            if (r.firstDay < today - 182 || r.lastSeenDay > today - 14) continue;
            n++;
            // Grades are clamped into the 40 slots.
            grades[Math.max(0, Math.min(39, r.lastGrade))]++;
            // Box times were only fetched for recent cohorts; older ones are looked up here.
            long[] t = cards.containsKey(en.getKey()) ? cards.get(en.getKey())
                    : FirstSteps.boxTimes(en.getKey());
            boxes[lastBox(t, visible)]++;
            long[] last = r.sessions.peekLast();
            // A player with no recorded session leaves the session buckets untouched.
            if (last != null) sessions[bucket((int) last[2])]++;
        }
        return n;
    }

    /** Last box reached before going quiet: 0 without box times, 9 when every required box is
     *  ticked, otherwise the most recently ticked box among 2..8, or 1 when none of them is. */
    private static int lastBox(long[] t, int visible) {
        if (t == null) return 0;
        int req = FirstSteps.required();
        // Only the required boxes are tested here, not the visible ones.
        if (ticked(t, req) >= Integer.bitCount(req)) return 9; // all required boxes ticked
        int best = -1;
        long at = 0;
        // The latest timestamp among boxes 2..8 wins; on equal times the lower index is kept.
        for (int i = 2; i < Math.min(t.length, 9); i++) if (t[i] > at) { at = t[i]; best = i; }
        return best < 0 ? 1 : Math.min(best, 8);
    }

    /** Six session-length buckets, in minutes: 0-2 / 2-10 / 10-30 / 30-60 / 60-120 / 120+. */
    private static int bucket(int minutes) {
        // Lower bounds are inclusive: exactly 2 minutes falls in the second bucket.
        if (minutes < 2) return 0;
        if (minutes < 10) return 1;
        if (minutes < 30) return 2;
        if (minutes < 60) return 3;
        if (minutes < 120) return 4;
        return 5;
    }
}

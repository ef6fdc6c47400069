package com.solvinix.town;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.UUID;

/**
 * Pure pact-lifecycle rules with no world access. Pact states: 0 active,
 * 1 notice, 2 sleeping.
 */
public final class PactRules {
    private PactRules() {}

    static final long DAY_MS = 86_400_000L;

    // tick return flags
    public static final int EV_ENDED    = 1;
    public static final int EV_SLEPT    = 2;
    public static final int EV_SEAL_DUE = 4;
    public static final int EV_BADGE    = 8;

    /** Effective schedule. Sleeping never comes before the seal is due. */
    public record Times(long sealMs, long sleepMs, long badgeMs, long renewWindowMs) {
        public static Times of(int sealDays, int sleepDays, int badgeDays) {
            // Zero or negative day counts become one day. The int is widened to long before
            // multiplying, so large counts do not overflow. Example: 7 days gives 604,800,000 ms.
            long seal = Math.max(1, sealDays) * DAY_MS;
            // Sleep is raised to the seal time. A 7 day seal with a 3 day sleep gives sleep at 7
            // days. The renewal window is fixed at 3 days.
            return new Times(seal, Math.max(seal, Math.max(1, sleepDays) * DAY_MS),
                    Math.max(1, badgeDays) * DAY_MS, 3 * DAY_MS);
        }
    }

    public static long sealDue(DiplomacyStore.Pact p, Times t) { return p.sealedAt + t.sealMs(); }
    public static long sleepAt(DiplomacyStore.Pact p, Times t) { return p.sealedAt + t.sleepMs(); }

    /** Renewal opens inside the last {@link Times#renewWindowMs()}; a sleeping
     *  pact is always renewable. */
    public static boolean renewOpen(DiplomacyStore.Pact p, Times t, long now) {
        // Example: with a 7 day seal, renewal opens 4 days after sealedAt.
        return p.state == 2 || now >= sealDue(p, t) - t.renewWindowMs();
    }

    /** One side's renewal. Both sides are required, dated after the live seal;
     *  then the pact is resealed and a sleeping pact wakes. */
    public static boolean renew(DiplomacyStore.Pact p, UUID me, long now) {
        if (me.equals(p.a)) p.renewA = now;
        else if (me.equals(p.b)) p.renewB = now;
        else return false;
        // Both stamps must be newer than sealedAt. Resealing sets sealedAt to now, which makes
        // both stamps stale, so every later cycle needs both sides again.
        if (p.renewA <= p.sealedAt || p.renewB <= p.sealedAt) return false;
        p.sealedAt = now;
        if (p.state == 2) p.state = 0;
        return true;
    }

    /** Start a notice period by a member of the pact, unless one is already running. */
    public static boolean startNotice(DiplomacyStore.Pact p, UUID by, long now, long noticeMs) {
        // A sleeping pact may enter notice too; only a running notice blocks a new one.
        if (p.state == 1 || !p.has(by)) return false;
        p.state = 1;
        p.noticeBy = by;
        // A negative notice length counts as zero, so the next tick ends the pact.
        p.noticeEnd = now + Math.max(0, noticeMs);
        return true;
    }

    /** Cancel a running notice; only the one who started it may. The pact goes
     *  back to active, or to sleeping if its sleep time has already passed. */
    public static boolean cancelNotice(DiplomacyStore.Pact p, UUID by, long now, Times t) {
        if (p.state != 1 || by == null || !by.equals(p.noticeBy)) return false;
        p.noticeBy = null;
        p.noticeEnd = 0;
        // Sleep time is measured from sealedAt, which a notice does not change.
        p.state = now >= sleepAt(p, t) ? (byte) 2 : (byte) 0;
        return true;
    }

    /** Advance one pact against the clock; returns EV_* flags.
     *  {@code inactive}: puts an active pact to sleep right away. */
    public static int tick(DiplomacyStore.Pact p, long now, Times t, boolean inactive) {
        int ev = 0;
        if (p.state == 1) {
            // Returns before the badge check and leaves the state as it is.
            if (now >= p.noticeEnd) return EV_ENDED; // notice has run out
        } else if (p.state == 0) {
            // The inactive flag and the sleep time win over the seal-due flag. A pact that is
            // already sleeping gets no flag here.
            if (now >= sleepAt(p, t) || inactive) { p.state = 2; ev |= EV_SLEPT; }
            else if (now >= sealDue(p, t)) ev |= EV_SEAL_DUE;
        }
        // Badge: fires once, only on a pact that is not sleeping and has been signed.
        if (p.badgeAt <= 0 && p.state != 2 && p.signedAt > 0
                && now - p.signedAt >= t.badgeMs()) {
            // Stamping badgeAt keeps the badge from firing again. A pact put to sleep earlier in
            // this same tick gets no badge.
            p.badgeAt = now;
            ev |= EV_BADGE;
        }
        return ev;
    }

    /** A pact helps only while it exists and is not sleeping. */
    public static boolean helps(DiplomacyStore.Pact p) {
        return p != null && p.state != 2;
    }

    // ---- provisions --------------------------------------------------------

    /** Resupply count: the asked amount clamped to the daily max, at least 1. */
    public static int resupplyCount(int wantStacks, int dailyMax) {
        // Example: want 5 with max 3 gives 3; want 0 or max 0 gives 1.
        return Math.max(1, Math.min(Math.max(1, dailyMax), wantStacks));
    }

    /** When {@code by} may next resupply this pact, 0 means now. Daily, per giver. */
    public static long resupplyReadyAt(DiplomacyStore.Pact p, UUID by, long now) {
        // A non-member, or a side that never resupplied, is ready at once. Example: a resupply at
        // 10:00 is ready again at 10:00 the next day.
        long last = by.equals(p.a) ? p.resupplyA : by.equals(p.b) ? p.resupplyB : 0;
        long at = last <= 0 ? 0 : last + DAY_MS;
        return at > now ? at : 0;
    }

    /** Record a delivered resupply (starts the daily cooldown). */
    public static void resupplied(DiplomacyStore.Pact p, UUID by, long now, int count) {
        // A resupply by a non-member is not recorded.
        if (by.equals(p.a)) { p.resupplyA = now; p.sentA = count; }
        else if (by.equals(p.b)) { p.resupplyB = now; p.sentB = count; }
    }

    // ---- parjury + lifecycle -----------------------------------------------

    /** Parjury: returns the latest end time of a pact between the two that ended
     *  within the last {@code windowDays}, or 0. */
    public static long parjureSince(DiplomacyStore s, UUID attacker, UUID defender,
                                    long now, int windowDays) {
        // A zero or negative window matches nothing. The pair matches in either order, and end
        // times after now are skipped.
        long win = Math.max(0, windowDays) * DAY_MS, best = 0;
        for (var x : s.exPacts) {
            boolean pair = (x.a.equals(attacker) && x.b.equals(defender))
                    || (x.a.equals(defender) && x.b.equals(attacker));
            if (!pair || now - x.endedAt < 0 || now - x.endedAt >= win) continue;
            if (x.endedAt > best) best = x.endedAt;
        }
        return best;
    }

    /** Stamp an ended pact into the parjury ledger, dropping the oldest entry when full. */
    public static void ended(DiplomacyStore s, DiplomacyStore.Pact p, long now) {
        // Entries are appended at the end, so index 0 holds the oldest.
        if (s.exPacts.size() >= 2048) s.exPacts.remove(0);
        var x = new DiplomacyStore.ExPact();
        x.a = p.a; x.b = p.b; x.endedAt = now;
        s.exPacts.add(x);
    }

    /**
     * Counts pacts of every state, including sleeping pacts and pacts under notice.
     */
    public static int count(DiplomacyStore s, UUID u) {
        int n = 0;
        for (var p : s.pacts) if (p.has(u)) n++;
        return n;
    }

    // ---- weekly credit -----------------------------------------------------

    /** Start (Monday 00:00 in {@code zone}) of the week containing {@code now}. */
    public static long weekStart(long now, ZoneId zone) {
        // Truncation happens in the given zone, so the week starts at that zone's local midnight.
        return Instant.ofEpochMilli(now).atZone(zone).truncatedTo(ChronoUnit.DAYS)
                .with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
                .toInstant().toEpochMilli();
    }

    /** Returns how much of {@code amount} still fits under the weekly cap and
     *  credits it. Resets the tally when the week turns. */
    public static int weeklyFit(DiplomacyStore.Status st, int amount, int cap, long now, ZoneId zone) {
        if (st == null || amount <= 0) return 0;
        long ws = weekStart(now, zone);
        // Any different week start resets the tally, including one that comes from a changed zone.
        if (st.weekStart != ws) { st.weekStart = ws; st.weekRep = 0; }
        // Example: cap 100, 80 already credited, 50 asked gives 20. A cap below the tally gives 0,
        // never a negative.
        int fit = Math.max(0, Math.min(amount, cap - st.weekRep));
        st.weekRep += fit;
        return fit;
    }
}

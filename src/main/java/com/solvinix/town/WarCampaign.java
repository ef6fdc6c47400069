package com.solvinix.town;

import java.util.Random;
import java.util.UUID;

/**
 * War rules: declarations, banners, battles and truces. No server access;
 * everything works on the diplomacy store passed in.
 */
public final class WarCampaign {
    /**
     * Milliseconds in a day; every duration given in days is multiplied by this as a long.
     */
    static final long DAY_MS = 86_400_000L;
    static final long HOUR_MS = 3_600_000L;

    private WarCampaign() {}

    public record Limits(int offensiveMax, int defensiveMax, int pendingReceivedMax) {
    }

    /** True when the player's banner is raised (active or lowering). */
    public static boolean raised(DiplomacyStore store, UUID player) {
        DiplomacyStore.Banner b = store.banner(player);
        // Only banner states 2 and 3 count as raised; a player with no banner is never raised.
        return b != null && (b.state == 2 || b.state == 3);
    }

    /** Wars the player is leading or about to lead. */
    public static int offensives(DiplomacyStore store, UUID player) {
        int n = 0;
        for (DiplomacyStore.Declaration d : store.declarations)
            if (live(d) && player.equals(d.attacker)) n++;
        for (DiplomacyStore.War w : store.wars)
            if (w.state == 0 && player.equals(w.attacker)) n++;
        return n;
    }

    /** Active wars in which the player defends. */
    public static int defensiveWars(DiplomacyStore store, UUID player) {
        int n = 0;
        for (DiplomacyStore.War w : store.wars)
            if (w.state == 0 && player.equals(w.defender)) n++;
        return n;
    }

    public static int pendingReceived(DiplomacyStore store, UUID player) {
        int n = 0;
        for (DiplomacyStore.Declaration d : store.declarations)
            if (live(d) && player.equals(d.defender)) n++;
        return n;
    }

    public static boolean live(DiplomacyStore.Declaration d) {
        // Only declaration states 0 and 1 are live; any other state is ignored by every counter
        // and duplicate check here.
        return d.state == 0 || d.state == 1;
    }

    /**
     * Null if the declaration may go out now, otherwise the reason.
     */
    public static String declareRefusal(DiplomacyStore store, UUID attacker, UUID defender,
            long ms, Limits lim, boolean retribution) {
        // Null or self-targeted requests are refused before the store is read.
        if (attacker == null || defender == null || attacker.equals(defender))
            return "Adversaire inconnu.";
        if (!raised(store, attacker))
            return "Leve d'abord ta banniere de guerre (elle s'active en 72 h).";
        if (!raised(store, defender))
            return "Ce village n'a pas leve sa banniere de guerre.";
        if (store.pact(attacker, defender) != null)
            return "Pas de guerre entre allies : rompez d'abord votre pacte.";
        for (DiplomacyStore.War w : store.wars)
            if (w.state == 0 && w.has(attacker) && w.has(defender))
                return "Une guerre vous oppose deja.";
        for (DiplomacyStore.Declaration decl : store.declarations)
            if (live(decl) && ((attacker.equals(decl.attacker) && defender.equals(decl.defender))
                    || (defender.equals(decl.attacker) && attacker.equals(decl.defender))))
                return "Une declaration vous oppose deja.";
        DiplomacyStore.Status st = store.status(attacker);
        if (st != null && st.bellicisteUntil > ms)
            return "Belliciste : pas de nouvelle declaration avant "
                    + days(st.bellicisteUntil - ms) + ".";
        if (offensives(store, attacker) >= lim.offensiveMax())
            return "Tu menes deja une guerre offensive.";
        if (defensiveWars(store, defender) >= lim.defensiveMax())
            return "Ce village se defend deja dans une guerre.";
        // A retribution skips the global guard, the truce, the pauses and the pending cap below.
        // It still needs both banners raised, no pact, no existing war or declaration, no
        // Belliciste status and room under both war limits.
        if (retribution) {
            DiplomacyStore.Status sd = store.status(defender);
            return sd != null && sd.parjureUntil > ms ? null
                    : "La retribution ne vise qu'un Parjure.";
        }
        // Global guard on the attacker's declarations.
        if (st != null && st.noDeclareUntil > ms)
            return "Pas de nouvelle declaration avant " + days(st.noDeclareUntil - ms) + ".";
        // Pairwise truce: only this couple is protected from each other.
        if (store.truce(attacker, defender, ms) != null)
            return "Une treve vous protege encore l'un de l'autre.";
        // Pause kinds are checked in the order 2, 1, 3, so kind 2's message wins when several
        // pauses apply.
        if (store.pause(attacker, defender, (byte) 2, ms) != null)
            return "Ce proprietaire ne veut plus de tes declarations.";
        DiplomacyStore.Pause p = store.pause(attacker, defender, (byte) 1, ms);
        if (p != null) return "Ta derniere declaration a ete refusee : attends " + days(p.until - ms) + ".";
        p = store.pause(attacker, defender, (byte) 3, ms);
        if (p != null) return "Vous vous etes deja battus : attends " + days(p.until - ms) + ".";
        // The pending cap is checked last, so any other refusal is reported first.
        if (pendingReceived(store, defender) >= lim.pendingReceivedMax())
            return "Ce village a deja trop de declarations en attente.";
        return null;
    }

    static String days(long ms) {
        // Rounds up to whole hours, with at least 1 h. Under 48 h it is shown in hours, otherwise
        // rounded up to days: 90 min gives "2 h", 49 h gives "3 jours", and zero or a negative
        // value gives "1 h".
        long h = Math.max(1L, (ms + HOUR_MS - 1) / HOUR_MS);
        return h < 48 ? h + " h" : ((h + 23) / 24) + " jours";
    }

    /**
     * Index of the battle whose selection is still possible, or -1 when the
     * selection is over (war ended, decided, or a battle already under way).
     */
    public static int nextIndex(DiplomacyStore.War w, int maxBattles, int winsNeeded) {
        // A war that is no longer active, or in which either side already has enough wins, offers
        // no selection.
        if (w.state != 0 || w.winsA >= winsNeeded || w.winsD >= winsNeeded) return -1;
        // Battles are scanned in list order. The first state-0 battle is the one to select, states
        // 1 to 3 block selection, and state 4 (played) is passed over.
        for (DiplomacyStore.Battle b : w.battles) {
            if (b.state == 0) return b.index;
            if (b.state == 1
                    || b.state == 2
                    || b.state == 3) return -1;
        }
        // The next battle index is the list size, capped at min(maxBattles, 3). With maxBattles 5
        // there are still never more than three battles.
        return w.battles.size() < Math.min(maxBattles, 3) ? w.battles.size() : -1;
    }

    /** The planned battle (if there is one). */
    public static DiplomacyStore.Battle planned(DiplomacyStore.War w) {
        for (DiplomacyStore.Battle b : w.battles)
            if (b.state == 1 || b.state == 2)
                return b;
        return null;
    }

    /**
     * Records a played battle; the war is won once a side reaches
     * `winsNeeded`. Returns the war's new outcome (0 while undecided).
     */
    public static byte battleDone(DiplomacyStore.War w, DiplomacyStore.Battle b,
            byte winner, int scoreA, int scoreD, String line, int winsNeeded) {
        b.state = 4;
        b.winner = winner;
        // Scores are clamped to 0..99 before the byte cast, so the cast cannot wrap.
        b.scoreA = (byte) Math.max(0, Math.min(99, scoreA));
        b.scoreD = (byte) Math.max(0, Math.min(99, scoreD));
        b.line = line == null ? "" : line;
        // A winner other than 1 or 2 is recorded on the battle but counts for neither side.
        if (winner == 1) w.winsA++;
        else if (winner == 2) w.winsD++;
        // The attacker's total is tested first; outcome 2 means the attacker took the war and 3
        // the defender.
        if (w.winsA >= winsNeeded) return 2;
        if (w.winsD >= winsNeeded) return 3;
        return 0;
    }

    /**
     * At the deadline the side with more wins takes the war; parity ends in
     * a white peace.
     */
    public static byte deadlineOutcome(DiplomacyStore.War w) {
        return w.winsA > w.winsD ? (byte) 2
                : w.winsD > w.winsA ? (byte) 3
                : (byte) 1;
    }

    /** On which side the stakes change hands (0 = nobody). */
    public static byte winnerSide(byte outcome) {
        return switch (outcome) {
            // Side 1 is the attacker and side 2 the defender. Outcome 6 (both sides gone) falls to
            // the default, so no stakes change hands.
            case 2, 5 -> 1;
            case 3, 4, 7 -> 2;
            default -> 0;
        };
    }

    /** Form of the settlement: 1 = white peace, 2 = one side wins, 0 = none. */
    public static byte settleMode(byte outcome) {
        if (outcome == 1) return 1;
        return winnerSide(outcome) == 0 ? (byte) 0 : (byte) 2;
    }

    // ---- Truces (filed at the end of each war) ------------------

    /**
     * Files the aftermath's truces: white peace → the two protagonists for
     * `whiteDays`; defeat (surrenders included) → the loser against anyone
     * for `defeatDays`. Every ally who answered a call also gets a truce with
     * the attacker for the same duration.
     */
    public static void endTruces(DiplomacyStore store, DiplomacyStore.War w, byte outcome, long ms,
            int whiteDays, int defeatDays) {
        byte win = winnerSide(outcome);
        if (outcome == 1) {
            addTruce(store, w.attacker, w.defender, ms, ms + whiteDays * DAY_MS, (byte) 0, w.id);
        } else {
            // An outcome with no winning side other than white peace files no truces at all, not
            // even for allies.
            if (win == 0) return;
            UUID loser = win == 1 ? w.defender : w.attacker;
            boolean surrender = outcome == 4 || outcome == 5;
            // The loser's truce has no second party (b is null). Cause 2 marks surrenders
            // (outcomes 4 and 5), and cause 1 marks other defeats.
            addTruce(store, loser, null, ms, ms + defeatDays * DAY_MS, surrender ? (byte) 2 : (byte) 1, w.id);
        }
        long days = outcome == 1 ? (long) whiteDays : defeatDays;
        for (DiplomacyStore.Call c : w.calls)
            if (c.state == 1)
                addTruce(store, c.ally, w.attacker, ms, ms + days * DAY_MS, (byte) 5, w.id);
    }

    /** Adds a truce; the oldest one is dropped once the list is full. */
    static void addTruce(DiplomacyStore store, UUID a, UUID b, long from, long until, byte cause, int warId) {
        // A truce with no first party is never filed.
        if (a == null) return;
        // The list holds at most 4096 truces; index 0, the earliest added, is dropped to make
        // room.
        if (store.truces.size() >= 4096) store.truces.remove(0);
        DiplomacyStore.Truce t = new DiplomacyStore.Truce();
        t.a = a;
        t.b = b;
        t.from = from;
        t.until = until;
        t.cause = cause;
        t.warId = warId;
        store.truces.add(t);
    }

    /**
     * Notes an offensive in the player's sliding window; once `wars`
     * offensives fall within it, the player becomes Belliciste for `days`.
     * Returns true when that happens.
     */
    public static boolean offensive(DiplomacyStore.Status st, long ms, int windowDays, int wars, int days) {
        // Without a status, nothing is recorded and Belliciste is never set.
        if (st == null) return false;
        long win = windowDays * DAY_MS;
        // Timestamps at least a full window old are dropped: with windowDays 7, an entry exactly 7
        // days old no longer counts.
        st.offensives.removeIf(t -> ms - t >= win);
        // At most 8 timestamps are kept, so a `wars` value above 8 is never reached.
        if (st.offensives.size() >= 8) st.offensives.remove(0);
        st.offensives.add(ms);
        // A `wars` value of zero or less is treated as 1, so every offensive then triggers
        // Belliciste.
        if (st.offensives.size() >= Math.max(1, wars)) {
            // Taking the max keeps an existing Belliciste period that is already longer.
            st.bellicisteUntil = Math.max(st.bellicisteUntil, ms + days * DAY_MS);
            return true;
        }
        return false;
    }

    /** Outcome when one or both sides have vanished (0 = both still there). */
    public static byte vanishOutcome(boolean attackerGone, boolean defenderGone) {
        if (attackerGone && defenderGone) return 6;
        if (attackerGone) return 4;
        if (defenderGone) return 5;
        return 0;
    }

    /**
     * Ally window: allies may still join while no battle has been scored and
     * the planned battle, if any, is more than `cutoffMs` away.
     */
    public static boolean allyWindow(DiplomacyStore.War w, long ms, long cutoffMs) {
        // The window closes for good once the war leaves state 0 or any win is recorded.
        if (w.state != 0 || w.winsA + w.winsD > 0) return false;
        for (DiplomacyStore.Battle b : w.battles)
            if (b.state == 4 || b.state == 3)
                return false;
        DiplomacyStore.Battle first = planned(w);
        // The comparison is strict: with the battle at 10:00 and a one-hour cutoff, joining is
        // refused from 9:00 onward.
        return first == null || ms < first.at - cutoffMs;
    }

    /**
     * The pick falls due once the grace period has passed and a battle can
     * still be selected.
     */
    public static boolean pickDue(DiplomacyStore.War w, long ms, long graceMs,
            int maxBattles, int winsNeeded) {
        // A pickSince of 0 or less means no pick is pending.
        return w.pickSince > 0 && ms - w.pickSince >= graceMs
                && nextIndex(w, maxBattles, winsNeeded) >= 0;
    }

    /**
     * Automatic resolution of a battle: the defender's odds per round follow
     * its share of the strength (<code>vd</code> against <code>va</code>),
     * clamped to [0.35, 0.65]. Each round is seeded from <code>seed</code>, so
     * the result is reproducible. Returns [winner, scoreA, scoreD].
     */
    public static int[] resolveAuTemps(long seed, int index, int va, int vd) {
        // Example: va 300 and vd 100 give 0.25, clamped to 0.35. If both strengths sum to zero or
        // less, the odds are an even 0.5.
        double pd = (va + vd) <= 0 ? 0.5 : Math.max(0.35, Math.min(0.65, (double) vd / (va + vd)));
        // The four rounds total 7 points, an odd number, so a battle can never end level.
        int[] pts = {1, 2, 2, 2};
        int sa = 0, sd = 0;
        for (int r = 0; r < pts.length; r++) {
            // Addition binds tighter than XOR, so the seed is XORed with (index * 31 + r + 1). The
            // same seed and index always replay the same rounds.
            Random rnd = new Random(seed ^ (index * 31L) + r + 1);
            if (rnd.nextDouble() < pd) sd += pts[r];
            else sa += pts[r];
        }
        // Winner 2 is the defender and 1 the attacker, matching how battleDone counts wins.
        return new int[] {sd > sa ? 2 : 1, sa, sd};
    }
}

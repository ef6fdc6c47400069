package com.solvinix.config;

import com.solvinix.Ranks;
import com.solvinix.data.BelvedereRegistry;
import com.solvinix.data.EventRegistry;
import com.solvinix.data.GameEvent;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.TravelLog;
import com.solvinix.data.WeeklyCounters;
import com.solvinix.town.BourgRegistry;

import java.time.LocalDate;
import java.time.temporal.IsoFields;
import java.util.List;

/**
 * Weekly challenges: ONE rotating goal a week, shared by every player. The
 * rotation index is derived from the ISO week: same week, same challenge;
 * next week, the next one on the list. Pure function of the clock — there is
 * nothing to persist about the rotation itself.
 *
 * Rules:
 *   - every goal reads a {@link WeeklyCounters} bucket (or the travel log);
 *   - a goal whose feature is unavailable is skipped by the rotation, which
 *     falls through to the next available one.
 */
public final class WeeklyChallenges {

    private WeeklyChallenges() {
    }

    /** Marks the letters goal as backed by a counter. */
    public static final boolean LETTER_GOAL_WIRED = true;

    /**
     * Both switches over Goal have no default, so a new constant must get a case in available()
     * and progress() or it will not compile.
     */
    public enum Goal { BOURGS, REQUESTS, EVENTS, OBJECTIVES, TRAVEL, BELVEDERES, LETTERS }

    /**
     * @param target        how much progress the challenge asks for
     * @param rewardCommand console command for the reward, with
     *                      `{player}` as the player placeholder
     */
    public record WeeklyChallenge(String id, String description, Goal goal, long target, String rewardCommand) {}

    /** The fixed rotation, walked one entry per week. */
    private static final List<WeeklyChallenge> ROTATION = List.of(
            new WeeklyChallenge("voyageur", "Visiter 3 villages d'autres joueurs cette semaine",
                    Goal.BOURGS, 3, "give {player} minecraft:diamond 2"),
            new WeeklyChallenge("randonneur", "Parcourir 5 000 blocs a pied, a cheval ou en elytre cette semaine",
                    Goal.TRAVEL, 5_000, "give {player} minecraft:coal_block 8"),
            new WeeklyChallenge("entraide", "Repondre a 3 demandes d'habitants de villages cette semaine",
                    Goal.REQUESTS, 3, "give {player} minecraft:emerald 8"),
            new WeeklyChallenge("festif", "Participer a un evenement du calendrier cette semaine",
                    Goal.EVENTS, 1, "give {player} minecraft:gold_block 3"),
            new WeeklyChallenge("bati", "Faire valider un objectif de grade cette semaine",
                    Goal.OBJECTIVES, 1, "give {player} minecraft:diamond 2"),
            new WeeklyChallenge("belvedere", "Decouvrir 2 panoramas cette semaine",
                    Goal.BELVEDERES, 2, "give {player} minecraft:iron_block 4"),
            new WeeklyChallenge("facteur", "Remettre 2 lettres entre villages cette semaine",
                    Goal.LETTERS, 2, "give {player} minecraft:emerald 8"));

    /** ISO-8601 week index: stable for the whole week, changes at the roll-over. */
    private static int weekIndex() {
        LocalDate now = LocalDate.now();
        int week = now.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR);
        int year = now.get(IsoFields.WEEK_BASED_YEAR);
        // Index = year * 53 + week. Within one week-based year, consecutive weeks give consecutive
        // values (week 10 → 53y+10, week 11 → 53y+11). Only the value modulo the rotation size is
        // used. LocalDate.now() reads the system default time zone.
        return year * 53 + week;
    }

    public static String currentWeekId() {
        return WeeklyCounters.currentWeekId();
    }

    /** The current week's challenge, resolved ONCE per week: the result is
     *  memoized against {@link #currentWeekId()} so repeated lookups do not
     *  re-walk the availability logic (which may touch the registries). */
    private static String memoWeek = "";
    private static WeeklyChallenge memo;

    /**
     * synchronized keeps memoWeek and memo consistent with each other across callers.
     */
    public static synchronized WeeklyChallenge current() {
        String week = currentWeekId();
        if (memo != null && week.equals(memoWeek)) {
            return memo;
        }
        // floorMod keeps the slot in 0..6 for the seven entries, even for a negative index.
        int base = Math.floorMod(weekIndex(), ROTATION.size());
        // Default if no entry passes available(). OBJECTIVES and TRAVEL are always available, so
        // the walk below always finds one and current() never returns null.
        WeeklyChallenge pick = ROTATION.get(base);
        // First available entry walking forward from the rotation slot: a
        // disabled goal borrows the next one instead of leaving a week with
        // no challenge at all — and the borrow is deterministic, so every
        // player gets the same fallback.
        for (int k = 0; k < ROTATION.size(); k++) {
            // Wraps past the end: base 5, k 3 → slot 1.
            WeeklyChallenge c = ROTATION.get((base + k) % ROTATION.size());
            if (available(c)) {
                pick = c;
                break;
            }
        }
        // The fallback is memoized too. A feature switched on mid-week does not change this week's
        // challenge until currentWeekId() changes.
        memoWeek = week;
        memo = pick;
        return pick;
    }

    /** A goal only enters the rotation when its feature flag and the
     *  registry its counters rely on are both there. */
    private static boolean available(WeeklyChallenge c) {
        // cfg may be null; every case that reads it checks first.
        RanksConfig cfg = Ranks.getConfig();
        try {
            return switch (c.goal()) {
                // Needs more villages than the target, so there are enough
                // other players' villages to visit.
                case BOURGS -> townLife(cfg) && BourgRegistry.get().size() >= c.target() + 1;
                case REQUESTS -> townLife(cfg) && BourgRegistry.get().size() >= 1;
                // Calendar enabled OR an event overlapping this week.
                case EVENTS -> (cfg != null && cfg.isHappeningEnabled()) || eventThisWeek();
                case OBJECTIVES -> true;
                case TRAVEL -> true;
                case BELVEDERES -> {
                    BelvedereRegistry reg = BelvedereRegistry.get();
                    // More panoramas on this server than the target asks for.
                    yield reg != null && reg.all().size() >= c.target() + 1;
                }
                // Letters need at least two villages to travel between.
                case LETTERS -> townLife(cfg) && BourgRegistry.get().size() >= 2;
            };
        } catch (RuntimeException e) {
            // Any runtime failure while probing makes the goal unavailable, so the walk moves on
            // to the next entry.
            return false;
        }
    }

    private static boolean townLife(RanksConfig cfg) {
        return cfg != null && cfg.isTownLifeEnabled() && BourgRegistry.get() != null;
    }

    /** Whether any event overlaps the current week, skipping archived
     *  events that ended before it. */
    private static boolean eventThisWeek() {
        EventRegistry reg = Ranks.getEvents();
        if (reg == null) {
            return false;
        }
        long start = WeeklyCounters.weekStartMs();
        // One week in milliseconds: 7 × 24 × 3600 × 1000.
        long end = start + 604800000L;
        for (GameEvent e : reg.all()) {
            if ((e.state == GameEvent.State.ARCHIVED && e.endAt < start)) {
                continue;
            }
            // The event starts before the week ends and ends at or after the week starts.
            if (e.startAt < end && e.endAt >= start) {
                return true;
            }
        }
        return false;
    }

    /** Current progress of a challenge for a player, whatever its shape. */
    public static long progress(PlayerRankData d, WeeklyChallenge c) {
        // A missing player or challenge counts as no progress.
        if (d == null || c == null) {
            return 0;
        }
        WeeklyCounters w = d.weekly();
        return switch (c.goal()) {
            case BOURGS -> w.bourgs.size();
            case REQUESTS -> w.requests;
            case EVENTS -> w.events.size();
            case OBJECTIVES -> w.objectives;
            case TRAVEL -> (long) w.travel;
            // Counted from the travel log, not from a weekly counter.
            case BELVEDERES -> belvederesThisWeek(d.getTravelLog());
            case LETTERS -> w.letters;
        };
    }

    /** Belvedere stamps earned this week, excluding gifted ones: the log
     *  keeps every stamp, but the weekly chase counts fresh ones only. */
    private static long belvederesThisWeek(TravelLog log) {
        if (log == null) {
            return 0;
        }
        long start = WeeklyCounters.weekStartMs();
        long n = 0;
        for (TravelLog.Stamp s : log.stamps().values()) {
            // Only non-gift panorama stamps dated at or after this week's start count.
            if (s.belvedere() && !s.gift() && s.at() >= start) {
                n++;
            }
        }
        return n;
    }
}

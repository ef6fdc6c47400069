package com.solvinix.social;

import com.solvinix.Ranks;
import com.solvinix.api.fx.RanksPopups;
import com.solvinix.config.RanksConfig;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.RanksDatabase;
import com.solvinix.data.TravelLog;
import com.solvinix.data.WeeklyCounters;
import com.solvinix.network.SyncValidationInfoPacket;

import java.time.LocalDate;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.network.PacketDistributor;

public final class RestLantern {
    public static final int MAX = 5;
    /** Active minutes in one day that make the day count toward the voyager week. */
    public static final int DAY_MINUTES = 20;
    public static final int WEEK_DAYS = 3;

    static final int FLAME = 0xFFB24A;

    private RestLantern() {}

    /**
     * Called once per active minute: lights the flames owed for the days since
     * the last accrual, then counts the day toward the voyager week.
     */
    static void onActiveMinute(ServerPlayer p, PlayerRankData d) {
        LocalDate today = LocalDate.now();
        long day = today.toEpochDay();

        int gained = accrue(d, day);
        // Announce every flame earned.
        if (gained > 0) {
            RanksPopups.toast(p, RanksPopups.glyphIcon("🏮", FLAME),
                    Component.literal("Lanterne de repos · " + d.getRestPoints() + "/" + MAX)
                            .withStyle(st -> st.withColor(FLAME)),
                    Component.literal("+" + gained + " flamme" + (gained > 1 ? "s" : "") + " : prochain acte valide x2"),
                    FLAME);
            MentorService.sendState(p, false);
        }

        // Track the voyager week (today is now an active day).
        int minutes = d.getActiveDay() == day ? d.getActiveDayMinutes() + 1 : 1;
        d.setActiveDay(day, minutes);
        // The check is for equality, so later minutes of the same day pass 20 without counting the
        // day again.
        if (minutes != DAY_MINUTES) return; // the day is counted once, when its minutes reach DAY_MINUTES

        String week = WeeklyCounters.currentWeekId();
        // A new week id starts the day mask from zero.
        int days = week.equals(d.getVoyagerWeek()) ? d.getVoyagerDays() : 0;
        // Monday sets bit 0 and Sunday sets bit 6. OR-ing makes a repeated day count once, so
        // bitCount gives the distinct active days.
        days |= 1 << (today.getDayOfWeek().getValue() - 1);
        d.setVoyager(week, days);

        // The stamped-week id allows at most one stamp per week.
        if (Integer.bitCount(days) >= WEEK_DAYS && !week.equals(d.getVoyagerStampedWeek())) {
            stampWeek(p, d, week);
        } else {
            MentorService.sendState(p, false);
        }
    }

    /** Accrues the flames owed for the days since the last accrual. @return how many were lit. */
    static int accrue(PlayerRankData d, long day) {
        long last = d.getRestLastAccrualDay();
        // The stored day only moves forward, so a clock set back neither rewinds it nor lights
        // flames again for days already counted.
        d.setRestLastAccrualDay(Math.max(day, last));
        // A negative last day means nothing was accrued yet: the first call only records today and
        // lights no flame.
        if (last < 0 || day <= last) return 0;
        // Capping the gap at MAX keeps the int cast below in range. For example, last day 10,
        // today 13 and 4 flames gives min(5, 4 + 3) = 5, so 1 flame is returned.
        long gap = Math.min(MAX, day - last); // at most a full lantern per gap
        int before = d.getRestPoints();
        d.setRestPoints((int) Math.min(MAX, before + gap));
        return d.getRestPoints() - before;
    }

    private static void stampWeek(ServerPlayer p, PlayerRankData d, String week) {
        // The week is marked as stamped before the log check, so a stamp already in the log still
        // ends the week's stamping.
        d.setVoyagerStampedWeek(week);
        // Only the part after "-W" is shown. An id without it is shown whole.
        String n = week.contains("-W") ? week.substring(week.indexOf("-W") + 2) : week;
        TravelLog.Stamp s = new TravelLog.Stamp(0, System.currentTimeMillis(), false, false, 0x41,
                "Semaine du voyageur · sem. " + n, "", false, false);
        if (!d.getTravelLog().add(TravelLog.voyagerId(week), s)) return; // already there
        RanksPopups.toast(p,
                RanksPopups.Toast.of(RanksPopups.glyphIcon("✦", 0x1F8A8A),
                        Component.literal("Semaine du voyageur").withStyle(st -> st.withColor(0x5FD0C8)),
                        Component.literal(WEEK_DAYS + " jours sur 7 · tampon au carnet"), 0x1F8A8A).ticks(140));
        p.playNotifySound(SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 0.8f, 1.1f);
        MentorService.sendState(p, false);
    }

    /** Spends one flame to double a reputation credit, without a toast.
     *  @return the bonus credited, or 0 when no flame was spent. */
    public static int boostQuiet(ServerPlayer p, int base) {
        if (p == null || base <= 0) return 0;
        RanksDatabase db = Ranks.getDatabase();
        PlayerRankData d = db != null ? db.get(p.getUUID()) : null;
        // Staff ranks never spend flames.
        if (d == null || d.getRestPoints() <= 0 || d.getStaffRank().isStaff()) return 0;
        // No flame is spent while a recent town sanction still locks reputation gains.
        RanksConfig cfg = Ranks.getConfig();
        int lock = cfg != null ? cfg.getTownRepSanctionLockDays() : 7;
        long since = System.currentTimeMillis() - d.getLastTownSanctionAt();
        // The long cast keeps lock days times 86,400,000 ms from overflowing int; 7 days is
        // 604,800,000 ms. A sanction time in the future (negative since) does not lock.
        if (lock > 0 && d.getLastTownSanctionAt() > 0 && since >= 0 && since < (long) lock * 86_400_000L) return 0;
        // The flame is only spent when the bonus actually lands.
        int bonus = d.addReputation(base);
        if (bonus <= 0) return 0;
        // The flame is spent only after addReputation reports a positive bonus.
        d.setRestPoints(d.getRestPoints() - 1);
        PacketDistributor.sendToPlayer(p, SyncValidationInfoPacket.create(d));
        MentorService.sendState(p, false);
        return bonus;
    }

    /** {@link #boostQuiet} followed by a toast showing the bonus and the flames left. */
    public static int boost(ServerPlayer p, int base, String reason) {
        return boost(p, base, reason, null);
    }

    /** {@code onceKey}, when given, lets a flame be spent only once per key; the key
     *  is recorded only when a bonus was actually credited. */
    public static int boost(ServerPlayer p, int base, String reason, String onceKey) {
        RanksDatabase gate = Ranks.getDatabase();
        PlayerRankData gd = gate != null && p != null ? gate.get(p.getUUID()) : null;
        // These checks run before boostQuiet so that a used key or an empty lantern leaves both
        // the flame and the key untouched.
        if (gd == null || gd.getRestPoints() <= 0) return 0;
        if (onceKey != null && gd.hasLanternKey(onceKey)) return 0;
        int bonus = boostQuiet(p, base);
        if (bonus <= 0) return 0;
        if (onceKey != null) gd.useLanternKey(onceKey);
        RanksDatabase db = Ranks.getDatabase();
        // The data is read again so the toast shows the flames left after the spend.
        PlayerRankData d = db != null ? db.get(p.getUUID()) : null;
        int left = d != null ? d.getRestPoints() : 0;
        String r = (reason == null || reason.isBlank()) ? "Acte valide" : reason;
        RanksPopups.toast(p, RanksPopups.glyphIcon("🏮", FLAME),
                Component.literal(r + " · +" + base + " (+" + bonus + " lanterne)"),
                Component.literal("Lanterne de repos : " + left + "/" + MAX + " flamme" + (left > 1 ? "s" : "") + " restante" + (left > 1 ? "s" : "")),
                FLAME);
        return bonus;
    }

    /** Town credit for a player: halved (at least 1) when the validator reputation
     *  is above the configured threshold. */
    public static int townAmount(ServerPlayer p, int base) {
        RanksDatabase db = Ranks.getDatabase();
        PlayerRankData d = db != null && p != null ? db.get(p.getUUID()) : null;
        RanksConfig cfg = Ranks.getConfig();
        int half = cfg != null ? cfg.getTownRepHalfAbove() : 500;
        // The threshold is strictly above. Integer halving floors, so base 5 gives 2 and base 1
        // still gives 1.
        return (d != null && d.getValidatorReputation() > half) ? Math.max(1, base / 2) : base;
    }

    /** Text appended to an act's own message for a lantern bonus; empty when there is none. */
    public static String suffix(int bonus) {
        return bonus > 0 ? " (+" + bonus + " lanterne)" : "";
    }

    /** Refills the lantern to max. Returns flames added. */
    public static int fill(ServerPlayer p) {
        RanksDatabase db = Ranks.getDatabase();
        PlayerRankData d = db != null && p != null ? db.get(p.getUUID()) : null;
        if (d == null || d.getRestPoints() >= MAX) return 0;
        // A negative stored count is treated as 0, so the count added runs up from 0.
        int added = MAX - Math.max(0, d.getRestPoints());
        d.setRestPoints(MAX);
        MentorService.sendState(p, false);
        return added;
    }

    /** Adds one flame unless the lantern is full.
     *  @return true if a flame was added. */
    public static boolean addFlame(ServerPlayer p) {
        RanksDatabase db = Ranks.getDatabase();
        PlayerRankData d = db != null && p != null ? db.get(p.getUUID()) : null;
        if (d == null || d.getRestPoints() >= MAX) return false;
        d.setRestPoints(Math.max(0, d.getRestPoints()) + 1);
        MentorService.sendState(p, false);
        return true;
    }

    public static int flames(PlayerRankData d) {
        return d == null ? 0 : d.getRestPoints();
    }
}

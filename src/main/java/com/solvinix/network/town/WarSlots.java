package com.solvinix.network.town;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;

/**
 * Battle slot rules: which days and hours a battle may be scheduled, how far
 * in advance, and the French messages for a refused slot.
 */
public final class WarSlots {

    private WarSlots() { }

    /** The slot rules: zone, allowed days, hours, slot size, battle length and notice. */
    public record Rules(String zone, int daysMask, int startHour, int endHour,
                        int slotMinutes, int battleMinutes, long noticeMs) {

        /** Rules zone; an invalid id falls back to Europe/Paris. */
        ZoneId zoneId() {
            try {
                return ZoneId.of(zone);
            } catch (RuntimeException ignored) {
                return ZoneId.of("Europe/Paris");
            }
        }

        /** Last start minute that still lets a battle end by {@code endHour}. */
        int lastStartMinute() {
            // Example: startHour 17, endHour 23 and battleMinutes 90 give max(1020, 1290) = 1290,
            // which is 21 h 30. If the battle is longer than the window, the result is startHour
            // itself.
            return Math.max(startHour * 60, endHour * 60 - Math.max(0, battleMinutes));
        }
    }

    /** French day names indexed by ISO day of week (1..7). */
    static final String[] DAYS = { "", "lundi", "mardi", "mercredi", "jeudi", "vendredi",
            "samedi", "dimanche" };

    /**
     * Null when the slot is acceptable, otherwise the message explaining why it
     * is refused.
     */
    public static String refusal(Rules r, long at, long now, long deadline) {
        if (r == null) {
            return "Creneau impossible.";
        }
        // The message rounds the notice down to whole hours, with a minimum of 1; a 90-minute
        // notice reads "1 h".
        if (at < now + r.noticeMs()) {
            return "Il faut prevenir au moins " + Math.max(1L, r.noticeMs() / 3_600_000L)
                    + " h a l'avance.";
        }
        // A deadline of 0 or less means no campaign end, so this check is skipped.
        if (deadline > 0L && at + r.battleMinutes() * 60_000L > deadline) {
            return "Ce creneau tombe apres la fin de la campagne.";
        }
        ZonedDateTime z = Instant.ofEpochMilli(at).atZone(r.zoneId());
        int day = z.getDayOfWeek().getValue(); // ISO, 1=Mon..7=Sun = our mask bits
        // Bits 1..7 are Monday..Sunday and bit 0 is unused; Wednesday plus Saturday is
        // (1<<3)|(1<<6) = 0x48.
        if ((r.daysMask() & (1 << day)) == 0) {
            return "Les batailles se jouent seulement " + daysLine(r.daysMask()) + ".";
        }
        int minute = z.getHour() * 60 + z.getMinute();
        // Slots count from local midnight and must fall on whole minutes. With 30, 17:30:00
        // passes, while 17:45 and 17:30:05 fail. A slotMinutes of 0 or less refuses every time.
        if (z.getSecond() != 0 || z.getNano() != 0 || r.slotMinutes() <= 0
                || minute % r.slotMinutes() != 0) {
            return "Choisis un creneau rond (toutes les " + Math.max(1, r.slotMinutes()) + " min).";
        }
        if (minute < r.startHour() * 60 || minute > r.lastStartMinute()) {
            return "Les batailles commencent entre " + r.startHour() + " h"
                    + " et " + hm(r.lastStartMinute()) + ".";
        }
        return null;
    }

    /** Fills {@code out} with up to {@code max} acceptable slots and returns
     *  how many were found ({@code deadline} 0 = no limit). */
    public static int next(Rules r, long now, long deadline, long[] out, int max) {
        if (r == null || out == null || r.slotMinutes() <= 0) {
            return 0;
        }
        int n = 0;
        int cap = Math.min(max, out.length);
        ZoneId zone = r.zoneId();
        // The search starts at local midnight of the day that now + notice falls on. Slots earlier
        // that day are then rejected by refusal.
        ZonedDateTime day = Instant.ofEpochMilli(now + r.noticeMs())
                .atZone(zone).truncatedTo(ChronoUnit.DAYS);
        // Searches at most 22 days ahead.
        for (int d = 0; d < 22 && n < cap; d++, day = day.plusDays(1)) {
            if ((r.daysMask() & (1 << day.getDayOfWeek().getValue())) == 0) {
                continue;
            }
            for (int m = r.startHour() * 60; m <= r.lastStartMinute() && n < cap;
                 m += r.slotMinutes()) {
                long at = day.toLocalDate().atTime(m / 60, m % 60).atZone(zone)
                        .toInstant().toEpochMilli();
                // Every candidate goes through refusal, so next only returns slots that refusal
                // would accept.
                if (refusal(r, at, now, deadline) == null) {
                    out[n++] = at;
                }
            }
        }
        return n;
    }

    /** {@code days} calendar days later, same wall time. */
    public static long daysLater(Rules r, long at, int days) {
        ZonedDateTime z = Instant.ofEpochMilli(at).atZone(r.zoneId());
        // Adding days to local time keeps the wall-clock hour across a daylight-saving change,
        // where adding 24-hour blocks would not.
        return z.toLocalDateTime().plusDays(days).atZone(r.zoneId()).toInstant().toEpochMilli();
    }

    /** Days mask -> "le mercredi et le samedi", or "jamais" when empty. */
    public static String daysLine(int mask) {
        StringBuilder sb = new StringBuilder();
        // Only bits 1..7 are counted, so " et " comes before the last listed day. Mask 0x4A gives
        // "le lundi, le mercredi et le samedi".
        int count = Integer.bitCount(mask & 0b1111_1110);
        int seen = 0;
        for (int d = 1; d <= 7; d++) {
            if ((mask & (1 << d)) != 0) {
                if (++seen > 1) {
                    sb.append(seen == count ? " et " : ", ");
                }
                sb.append("le ").append(DAYS[d]);
            }
        }
        return sb.length() == 0 ? "jamais" : sb.toString();
    }

    /** Minute-of-day as French wall time ("17 h 30", "19 h"). */
    public static String hm(int minuteOfDay) {
        int h = minuteOfDay / 60;
        int m = minuteOfDay % 60;
        // For example, hm(1050) gives "17 h 30" and hm(545) gives "9 h 05".
        return m == 0 ? h + " h" : h + " h " + (m < 10 ? "0" : "") + m;
    }
}

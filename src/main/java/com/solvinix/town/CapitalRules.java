package com.solvinix.town;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

/** Règles pures de la « Capitale ». */
public final class CapitalRules {
    private CapitalRules() {}

    /**
     * All calendar rules are evaluated in Paris time, daylight saving included.
     */
    public static final ZoneId PARIS = ZoneId.of("Europe/Paris");

    public static final int MAX_DISTRICTS = 8;
    public static final int NAME_MAX = 24;
    public static final String STAFF_TAG = "Village du staff";
    public static final String CAPITAL_TAG = "Capitale du staff";
    public static final int GOLD = 0xE2B23A;
    public static final String SEAL = "\u2605";

    public static final int K_AGENDA = 0, K_PROMOTIONS = 1, K_ARRIVALS = 2, KINDS = 3;

    /** Libellé d'un quartier de la capitale ; sans nom propre, ou de même nom, la
     *  capitale seule. */
    public static String districtLabel(String capital, String name) {
        String n = name == null || name.isBlank() ? "" : name.trim();
        String c = capital == null ? "" : capital.trim();
        if (c.isEmpty()) return n;
        if (n.isEmpty() || n.equalsIgnoreCase(c)) return c;
        return c + " \u00b7 " + n;
    }

    /** Étiquette affichée sur un territoire du staff ; vide hors du staff. */
    public static String staffTag(boolean staff, boolean district, String name) {
        if (!staff) return "";
        if (!district) return STAFF_TAG;
        String n = name == null ? "" : name.trim();
        return n.isEmpty() ? CAPITAL_TAG : CAPITAL_TAG + " \u00b7 " + n;
    }

    /** Nom public : sans codes couleur, sans caractère de contrôle, borné à
     *  {@link #NAME_MAX} caractères. */
    public static String cleanName(String raw) {
        if (raw == null) return "";
        // § and the character after it are removed, control characters and the middle dot become
        // spaces, and runs of whitespace collapse. The middle dot is the separator that
        // districtLabel and staffTag insert.
        String t = raw.replaceAll("§.?", "")
                .replaceAll("[\\p{Cntrl}]", " ")
                .replace('·', ' ')
                .replaceAll("\\s+", " ")
                .trim();
        // Cut after cleaning and trimmed again, so the result may be shorter than NAME_MAX.
        if (t.length() > NAME_MAX) t = t.substring(0, NAME_MAX).trim();
        return t;
    }

    /** Deux lieux hors staff se lient librement ; un lieu du staff ne se lie qu'à un
     *  autre quartier du staff. */
    public static boolean mayLink(boolean staffA, boolean districtA,
                                  boolean staffB, boolean districtB) {
        // A staff place never links to a non-staff one, and a staff place that is not a district
        // never links at all.
        if (!staffA && !staffB) return true;
        return staffA && staffB && districtA && districtB;
    }

    /** Liens en étoile entre les quartiers : chacun est relié au quartier principal
     *  (ou au premier si le principal n'en fait pas partie). */
    public static List<int[]> districtPairs(List<Integer> districts, int main) {
        List<int[]> out = new ArrayList<>();
        if (districts == null || districts.size() < 2) return out;
        // Districts 3, 5 and 7 with main 9 use 3 as hub, giving pairs (3,5) and (3,7), smallest
        // first.
        int hub = districts.contains(main) ? main : districts.get(0);
        for (int d : districts) if (d != hub) out.add(new int[]{Math.min(hub, d), Math.max(hub, d)});
        return out;
    }

    public static boolean districtLink(List<Integer> districts, int main, int a, int b) {
        if (districts == null || a == b || !districts.contains(a) || !districts.contains(b)) return false;
        // Uses the same hub rule as districtPairs, so this is true exactly when one of its pairs
        // holds a and b.
        int hub = districts.contains(main) ? main : districts.get(0);
        return a == hub || b == hub;
    }

    // -------------------------------------------------------- calendrier du marché

    public static int minuteOfDay(long ms) {
        ZonedDateTime t = Instant.ofEpochMilli(ms).atZone(PARIS);
        return t.getHour() * 60 + t.getMinute();
    }

    public static DayOfWeek dayOfWeek(long ms) {
        return Instant.ofEpochMilli(ms).atZone(PARIS).getDayOfWeek();
    }

    /** Heure de Paris comprise dans [start,end), la plage pouvant passer minuit. Des
     *  bornes égales donnent une plage toujours fermée. */
    public static boolean inWindow(long ms, int startHour, int endHour) {
        // Hours are clamped to 0..24. An end of 24 is minute 1440, which minuteOfDay never
        // reaches, so the window runs to midnight. A window of 22 to 2 means minute >= 1320 or
        // minute < 120.
        int s = clampHour(startHour) * 60, e = clampHour(endHour) * 60;
        int m = minuteOfDay(ms);
        if (s == e) return false;
        return s < e ? m >= s && m < e : m >= s || m < e;
    }

    public static boolean marketOpen(long ms, int startHour, int endHour) {
        return inWindow(ms, startHour, endHour);
    }

    public static boolean danceOpen(long ms, int day, int startHour, int endHour) {
        // Day is clamped to 1..7 and compared with ISO numbering, Monday being 1.
        int d = Math.max(1, Math.min(7, day));
        return dayOfWeek(ms).getValue() == d
                && inWindow(ms, startHour, endHour);
    }

    public static String windowLabel(int startHour, int endHour) {
        return clampHour(startHour) + "h-" + clampHour(endHour) + "h";
    }

    /**
     * Epoch day of the Paris date, so it changes at Paris midnight.
     */
    public static long parisDay(long ms) {
        return Instant.ofEpochMilli(ms).atZone(PARIS).toLocalDate().toEpochDay();
    }

    private static int clampHour(int h) {
        return Math.max(0, Math.min(24, h));
    }

    // --------------------------------------------------------------- le crieur

    public static boolean crierDue(long lastMs, long nowMs, int everyMinutes) {
        // Due when never run, when the clock went backwards, or when the interval has passed. The
        // interval is at least one minute and is multiplied as a long to avoid int overflow.
        return lastMs <= 0 || nowMs < lastMs
                || nowMs - lastMs >= Math.max(1, everyMinutes) * 60_000L;
    }

    public static int nextKind(int last, boolean[] have) {
        // Tries the kinds after last in turn, wrapping round, with last itself tried at the end.
        // Passing last = -1 starts at 0, and -1 is returned if no kind is available.
        for (int i = 1; i <= KINDS; i++) {
            int k = Math.floorMod(last + i, KINDS);
            if (k < have.length && have[k]) return k;
        }
        return -1;
    }

    /** Les trois phrases du crieur ; sans entrée, aucune phrase. */
    public static String crierLine(int kind, List<String> items, int step) {
        if (items == null || items.isEmpty()) return null;
        // floorMod keeps any step, even a negative one, inside the list.
        String it = items.get(Math.floorMod(step, items.size()));
        return switch (kind) {
            case K_AGENDA -> "Oyez ! A venir : " + it + " !";
            case K_PROMOTIONS -> "Oyez ! Felicitations a " + it + " !";
            case K_ARRIVALS -> "Bienvenue a " + it + ", arrive aujourd'hui !";
            default -> null;
        };
    }

    private static final String[] DAYS = {"lundi", "mardi", "mercredi", "jeudi",
            "vendredi", "samedi", "dimanche"};

    public static String dayName(int day) {
        return DAYS[Math.max(1, Math.min(7, day)) - 1];
    }

    /** Annonce publique du bal ; le lieu est raccourci pour tenir en 80 caractères. */
    public static String danceLine(int day, String place) {
        String head = "Oyez ! Le bal du " + dayName(day) + " commence a ";
        String tail = " : a la ronde !";
        String p = place == null ? "" : place.trim();
        // For "lundi" the head is 34 characters and the tail 15, leaving 31. A longer place is cut
        // to 30 characters plus a dot.
        int room = 80 - head.length() - tail.length();
        if (p.length() > room)
            p = p.substring(0, Math.max(1, room - 1)).trim() + ".";
        return head + p + tail;
    }

    /** Politesse d'arrivée ; la formule de fin n'est ajoutée que si elle tient en 80
     *  caractères. */
    public static String welcomeLine(String player, String capital) {
        String c = capital == null || capital.isBlank() ? "la Capitale" : capital.trim();
        String l = "Bienvenue a " + c + ", " + player + " !";
        // 24 is the length of the closing phrase.
        return l.length() + 24 <= 80 ? l + " Bon sejour parmi nous !" : l;
    }
}

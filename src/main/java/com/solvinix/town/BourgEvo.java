/*
 * Keeps per-resident progress for a town of N slots in parallel arrays indexed by resident id:
 * experience, tier, masters, trade history, unions, daily teaching marks and renown counters. bind
 * archives the current trade into past and restores an earlier one, and reset clears one resident
 * and undoes a reciprocal union. save writes each array as a CSV string that drops trailing
 * default values. load reads them back into an instance built by the constructor, clamping every
 * value and dropping non-reciprocal partners. rev rises on reset and on a real trade change, and
 * sameAs ignores it.
 */
package com.solvinix.town;

import com.google.gson.JsonObject;
import com.solvinix.town.sim.EnsembleRules;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Évolution des habitants d'un bourg : métiers, maîtres, unions et renommée. Tableaux indexés par
 * habitant, persistés en JSON.
 */
public final class BourgEvo {

    /**
     * Fixes every array length; reset, teacherCount, addTeacher and bind ignore ids outside 0 to
     * N-1.
     */
    public static final int N = 100;

    public int days;
    public long dayKey;
    // partner : unions réciproques seulement (partner[partner[i]] == i).
    public final int[] xp = new int[N];
    /**
     * load clamps this to 0-60.
     */
    public int dayMin;
    /**
     * Held between 0 and 2 by load and restore.
     */
    public final byte[] tier = new byte[N];
    public final String[] teachers = new String[N];   // CSV « joueur » / « joueur.foyer », ou null
    public final int[] partner = new int[N];         // conjoint réciproque, -1
    public final int[] cand = new int[N];            // -1 par défaut
    /**
     * load clamps these counters to 0-127.
     */
    public final int[] meet = new int[N];
    public final int[] parent = new int[N];
    public final int[] kids = new int[N];
    public final int[] since = new int[N];
    public final int[] born = new int[N];
    public final int[] trade = new int[N];           // métier, -1 sans métier
    public final String[] past = new String[N];      // anciens métiers « type/xp/tier/maîtres » séparés par |
    public long teachDay;
    public final List<String> today = new ArrayList<>();        // marques du jour, plafonnées
    public int renownMasters, renownWeddings, renownLevels;
    public final List<String> renownKeys = new ArrayList<>(); // clés de renommée déjà comptées
    public transient int rev;                        // compteur de révisions, non persisté
    /**
     * load clamps this to 0-2; reset leaves a partner's value alone when it is 2.
     */
    public final int[] wed = new int[N];
    public final int[] engaged = new int[N];

    /**
     * PAST_MAX counts the archived current trade too, so bind keeps at most three older entries;
     * RENOWN_KEYS_MAX is 48.
     */
    static final int PAST_MAX = 4, RENOWN_KEYS_MAX = 16 * 3, TODAY_MAX = 96;

    /**
     * These -1 fills are the "none" defaults that save omits at array ends, so load needs a
     * constructed instance for missing entries to read as -1.
     */
    public BourgEvo() {
        Arrays.fill(partner, -1);
        Arrays.fill(cand, -1);
        Arrays.fill(parent, -1);
        Arrays.fill(born, -1);
        Arrays.fill(trade, -1);
        Arrays.fill(engaged, -1);
    }

    /** Remet la fiche d'un habitant à zéro et défait son union réciproque. */
    public void reset(int id) {
        if (id < 0 || id >= N) return;
        int p = partner[id];
        // Only a partner that points back has its link cleared, so a one-way link elsewhere is
        // left untouched.
        if (p >= 0 && p < N && partner[p] == id) partner[p] = -1;
        xp[id] = 0;
        tier[id] = 0;
        teachers[id] = null;
        trade[id] = -1;
        past[id] = null;
        // The former partner loses its wed and engaged state unless its wed value is 2.
        if (p >= 0 && p < N && wed[p] != 2) { wed[p] = 0; engaged[p] = -1; }
        wed[id] = 0;
        engaged[id] = -1;
        String mine = "m" + id + ".";
        // The trailing dot in the prefix keeps id 5 from also removing keys for id 50, such as
        // "m50.3".
        renownKeys.removeIf(k -> k.startsWith(mine));
        partner[id] = cand[id] = parent[id] = -1;
        meet[id] = kids[id] = since[id] = 0;
        born[id] = -1;
        rev++;
    }

    /** Nombre de maîtres inscrits pour un habitant. */
    public int teacherCount(int id) {
        String t = (id >= 0 && id < N) ? teachers[id] : null;
        if (t == null || t.isEmpty()) return 0;
        // One more than the comma count: "ann,bob.x" gives 2.
        int n = 1;
        for (int i = 0; i < t.length(); i++) if (t.charAt(i) == ',') n++;
        return n;
    }

    /** Inscrit un maître. Refuse le doublon (même joueur ou même foyer) ; au-delà de trois maîtres,
     *  accepte sans inscrire. */
    boolean addTeacher(int id, String player, String household) {
        if (id < 0 || id >= N || player == null || player.isEmpty()) return false;
        String t = teachers[id];
        if (t != null)
            for (String e : t.split(",")) {
                // An entry splits at its first dot, so "bob.x" is player bob of household x, and
                // "bob" has no household.
                int dot = e.indexOf('.');
                String u = dot < 0 ? e : e.substring(0, dot);
                String h = dot < 0 ? null : e.substring(dot + 1);
                // Either the same player or the same household refuses the entry; a null household
                // only matches by player.
                if (u.equals(player) || household != null && household.equals(h)) return false;
            }
        // With three masters already listed this returns true without storing, so callers cannot
        // tell it from a real insertion.
        if (teacherCount(id) >= 3) return true;
        String key = household == null ? player : player + "." + household;
        teachers[id] = t != null && !t.isEmpty() ? t + "," + key : key;
        return true;
    }

    /** Change de métier : l'ancien est remisé dans {@link #past}, un métier déjà exercé est restauré. */
    boolean bind(int id, int t) {
        if (id < 0 || id >= N || t < 0) return false;
        // A first trade is set directly and returns false, since there is nothing to archive.
        if (trade[id] < 0) { trade[id] = t; return false; }
        if (trade[id] == t) return false;
        StringBuilder keep = new StringBuilder();
        String back = null;
        int kept = 0;
        if (past[id] != null)
            for (String e : past[id].split("\\|")) {
                int slash = e.indexOf('/');
                // Entries without a type before the first slash are skipped and so dropped from
                // past.
                if (slash <= 0) continue;
                int et;
                try { et = Integer.parseInt(e.substring(0, slash)); } catch (NumberFormatException ex) { continue; }
                // The entry for the target trade is taken out to be restored; entries for the
                // current trade are dropped because the current state is archived fresh below.
                if (et == t) back = e;
                else if (et != trade[id] && kept < PAST_MAX - 1) {
                    keep.append(keep.length() > 0 ? "|" : "").append(e);
                    kept++;
                }
            }
        String cur = trade[id] + "/" + xp[id] + "/" + tier[id] + "/"
                + (teachers[id] == null ? "" : teachers[id]);
        // The newest trade goes first. Example: trade 2 with past "5/40/1/|7/10/0/" and bind to 5
        // gives past "2/xp/tier/masters|7/10/0/" and restores xp 40 and tier 1.
        past[id] = keep.length() > 0 ? cur + "|" + keep : cur;
        xp[id] = 0;
        tier[id] = 0;
        teachers[id] = null;
        // restore runs after the zeroing, so a malformed stored entry leaves a fresh start.
        if (back != null) restore(id, back);
        trade[id] = t;
        rev++;
        return true;
    }

    private void restore(int id, String e) {
        // Limit -1 keeps an empty trailing masters field, which clean turns into null.
        String[] p = e.split("/", -1);
        if (p.length < 3) return;
        try {
            xp[id] = Math.max(0, Math.min(1_000_000, Integer.parseInt(p[1])));
            tier[id] = (byte) Math.max(0, Math.min(2, Integer.parseInt(p[2])));
        } catch (NumberFormatException ignored) {
            xp[id] = 0;
            tier[id] = 0;
        }
        teachers[id] = p.length > 3 ? clean(p[3]) : null;
    }

    /** Compte une clé de renommée une seule fois, dans la limite de {@link #RENOWN_KEYS_MAX}. */
    boolean renownOnce(String key) {
        // Returns false both for a duplicate and when the list is full, so keys beyond 48 are
        // never counted.
        if (renownKeys.contains(key) || renownKeys.size() >= RENOWN_KEYS_MAX) return false;
        renownKeys.add(key);
        return true;
    }

    boolean teachMarked(String mark) {
        return today.contains(mark);
    }

    /**
     * Counts today's marks that begin with prefix.
     */
    int teachCount(String prefix) {
        int n = 0;
        for (String s : today) if (s.startsWith(prefix)) n++;
        return n;
    }

    /** Ajoute une marque du jour, dans la limite de {@link #TODAY_MAX}. */
    void teachMark(String mark) {
        // Marks past 96 are dropped, and teachMarked will then report them as absent.
        if (today.size() < TODAY_MAX) today.add(mark);
    }

    /** Vide les marques du jour quand le jour change. */
    void teachRoll(long day) {
        // The same day keeps its marks; a new day clears them, so callers roll before checking or
        // marking.
        if (teachDay == day) return;
        teachDay = day;
        today.clear();
    }

    // Tableaux écrits en CSV ; les valeurs par défaut en fin de tableau ne s'écrivent pas.

    JsonObject save() {
        JsonObject o = new JsonObject();
        o.addProperty("days", days);
        o.addProperty("dayKey", dayKey);
        o.addProperty("dayMin", dayMin);
        csv(o, "xp", xp, 0);
        // Tiers are widened to ints so they share the same CSV writer.
        bytesCsv(o, "tier");
        csv(o, "partner", partner, -1);
        csv(o, "cand", cand, -1);
        csv(o, "meet", meet, 0);
        csv(o, "parent", parent, -1);
        csv(o, "kids", kids, 0);
        csv(o, "since", since, 0);
        csv(o, "born", born, -1);
        csv(o, "trade", trade, -1);
        csv(o, "wed", wed, 0);
        csv(o, "engaged", engaged, -1);
        // Zero counters are left out, and load reads a missing key as 0.
        if (renownMasters > 0) o.addProperty("renownMasters", renownMasters);
        if (renownWeddings > 0) o.addProperty("renownWeddings", renownWeddings);
        if (renownLevels > 0) o.addProperty("renownLevels", renownLevels);
        if (!renownKeys.isEmpty()) o.addProperty("renownKeys", String.join(",", renownKeys));
        // Saved as "id:entries" joined by ';', which load splits at the first colon.
        StringBuilder ps = new StringBuilder();
        for (int i = 0; i < N; i++)
            if (past[i] != null && !past[i].isEmpty())
                ps.append(ps.length() > 0 ? ";" : "").append(i).append(':').append(past[i]);
        if (ps.length() > 0) o.addProperty("past", ps.toString());
        StringBuilder t = new StringBuilder();
        for (int i = 0; i < N; i++)
            if (teachers[i] != null && !teachers[i].isEmpty())
                t.append(t.length() > 0 ? ";" : "").append(i).append(':').append(teachers[i]);
        if (t.length() > 0) o.addProperty("teachers", t.toString());
        // teachDay is written only with marks, so an empty day does not persist its date.
        if (!today.isEmpty()) {
            o.addProperty("teachDay", teachDay);
            o.addProperty("today", String.join(",", today));
        }
        return o;
    }

    /** Relit l'état en bornant chaque valeur ; un bloc mal formé est ignoré. */
    static BourgEvo load(BourgEvo e, JsonObject o) {
        if (o == null) return e;
        // One bad scalar stops the rest of this block; values already assigned stay.
        try {
            e.days = o.has("days") ? Math.max(0, o.get("days").getAsInt()) : 0;
            e.dayKey = o.has("dayKey") ? o.get("dayKey").getAsLong() : 0;
            e.dayMin = o.has("dayMin") ? Math.max(0, Math.min(60, o.get("dayMin").getAsInt())) : 0;
        } catch (RuntimeException ignored) {}
        read(o, "xp", e.xp, 0, 1_000_000);
        // Goes through an int buffer clamped to 0-2; entries missing in the JSON become 0 here,
        // not the prior tier.
        int[] tiers = new int[N];
        read(o, "tier", tiers, 0, 2);
        for (int i = 0; i < N; i++) e.tier[i] = (byte) tiers[i];
        // Clamping to N-1 keeps the index e.partner[p] below in range.
        read(o, "partner", e.partner, -1, N - 1);
        read(o, "cand", e.cand, -1, N - 1);
        read(o, "meet", e.meet, 0, 127);
        read(o, "parent", e.parent, -1, N - 1);
        read(o, "kids", e.kids, 0, 2);
        read(o, "since", e.since, 0, Integer.MAX_VALUE);
        read(o, "born", e.born, -1, Integer.MAX_VALUE);
        read(o, "trade", e.trade, -1, 255);
        read(o, "wed", e.wed, 0, 2);
        read(o, "engaged", e.engaged, -1, Integer.MAX_VALUE);
        try {
            e.renownMasters = o.has("renownMasters")
                    ? Math.max(0, Math.min(4, o.get("renownMasters").getAsInt())) : 0;
            e.renownWeddings = o.has("renownWeddings")
                    ? Math.max(0, Math.min(4, o.get("renownWeddings").getAsInt())) : 0;
            e.renownLevels = o.has("renownLevels")
                    ? EnsembleRules.levelRenown(o.get("renownLevels").getAsInt()) : 0;
            if (o.has("renownKeys"))
                for (String k : o.get("renownKeys").getAsString().split(","))
                    if (k.matches("[mwl][0-9]{1,3}\\.[0-9]{1,3}") && e.renownKeys.size() < RENOWN_KEYS_MAX)
                        e.renownKeys.add(k);
        } catch (RuntimeException ignored) {}
        // Ne garde que les unions réciproques.
        for (int i = 0; i < N; i++) {
            int p = e.partner[i];
            // Self-links and one-way links are cleared: partner[3]=7 with partner[7]=2 sets
            // partner[3] to -1.
            if (p >= 0 && (p == i || e.partner[p] != i)) e.partner[i] = -1;
        }
        try {
            if (o.has("teachers"))
                for (String part : o.get("teachers").getAsString().split(";")) {
                    int c = part.indexOf(':');
                    if (c > 0) {
                        // A non-numeric id throws and ends the shared block, so later teachers,
                        // past and today entries are not read.
                        int id = Integer.parseInt(part.substring(0, c).trim());
                        if (id >= 0 && id < N) e.teachers[id] = clean(part.substring(c + 1));
                    }
                }
            if (o.has("past"))
                for (String part : o.get("past").getAsString().split(";")) {
                    int c = part.indexOf(':');
                    if (c <= 0) continue;
                    int id = Integer.parseInt(part.substring(0, c).trim());
                    String v = part.substring(c + 1);
                    // Past values over 1024 characters or with other characters are ignored; an
                    // empty value becomes null.
                    if (id >= 0 && id < N && v.length() <= 1024 && v.matches("[0-9A-Za-z/|,.]*"))
                        e.past[id] = v.isEmpty() ? null : v;
                }
            if (o.has("today")) {
                e.teachDay = o.has("teachDay") ? o.get("teachDay").getAsLong() : 0;
                for (String s : o.get("today").getAsString().split(","))
                    if (!s.isEmpty() && e.today.size() < TODAY_MAX) e.today.add(s);
            }
        } catch (RuntimeException ignored) {}
        return e;
    }

    /** Ne garde que trois maîtres au plus, au format « nom[.foyer] » alphanumérique. */
    private static String clean(String s) {
        StringBuilder sb = new StringBuilder();
        int n = 0;
        for (String k : s.split(",")) {
            // Empty entries, entries over 96 characters, and any after the third accepted are
            // skipped.
            if (k.isEmpty() || k.length() > 96 || n >= 3) continue;
            // Allows a letters-and-digits name with an optional single ".household" part.
            if (!k.matches("[A-Za-z0-9]+(\\.[A-Za-z0-9]+)?")) continue;
            if (sb.length() > 0) sb.append(',');
            sb.append(k);
            n++;
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    private void bytesCsv(JsonObject o, String key) {
        int[] v = new int[N];
        for (int i = 0; i < N; i++) v[i] = tier[i];
        csv(o, key, v, 0);
    }

    private static void csv(JsonObject o, String key, int[] v, int def) {
        // Finds the last non-default index: partner with only index 2 set to 5 writes "-1,-1,5";
        // all defaults omit the key.
        int last = -1;
        for (int i = 0; i < v.length; i++) if (v[i] != def) last = i;
        if (last < 0) return;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i <= last; i++) sb.append(i > 0 ? "," : "").append(v[i]);
        o.addProperty(key, sb.toString());
    }

    private static void read(JsonObject o, String key, int[] out, int min, int max) {
        if (!o.has(key)) return;
        try {
            String[] parts = o.get(key).getAsString().split(",");
            // Extra parts are ignored and a shorter list leaves later slots as they were; empty
            // parts are skipped.
            for (int i = 0; i < parts.length && i < out.length; i++) {
                String p = parts[i].trim();
                // A parse failure stops the loop, keeping values already written for earlier
                // indexes.
                if (!p.isEmpty()) out[i] = Math.max(min, Math.min(max, Integer.parseInt(p)));
            }
        } catch (RuntimeException ignored) {}
    }

    /** Compare l'état persisté (sans {@link #rev}). */
    boolean sameAs(BourgEvo o) {
        // teachDay is not among the compared fields either.
        return days == o.days && dayKey == o.dayKey && dayMin == o.dayMin
                && Arrays.equals(xp, o.xp) && Arrays.equals(tier, o.tier)
                && Arrays.equals(teachers, o.teachers) && Arrays.equals(partner, o.partner)
                && Arrays.equals(cand, o.cand) && Arrays.equals(meet, o.meet)
                && Arrays.equals(parent, o.parent)
                && Arrays.equals(kids, o.kids) && Arrays.equals(since, o.since)
                && Arrays.equals(born, o.born) && Arrays.equals(trade, o.trade)
                && Arrays.equals(past, o.past)
                && Arrays.equals(wed, o.wed) && Arrays.equals(engaged, o.engaged)
                && renownMasters == o.renownMasters && renownWeddings == o.renownWeddings
                && renownLevels == o.renownLevels && renownKeys.equals(o.renownKeys)
                && today.equals(o.today);
    }
}

package com.solvinix.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.IsoFields;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Compteurs de la semaine en cours : uniquement des nombres et identifiants.
 * Les bourgs visites et evenements joues sont des ID, pas des noms.
 *
 * <p>La semaine ISO et le lundi de la semaine viennent de l'horloge locale
 * ({@link java.time.LocalDate}) ; {@link #currentWeekId()} et
 * {@link #weekStartMs()} sont les seuls endroits qui lisent l'heure.
 */
public final class WeeklyCounters {
    /**
     * Array slots are indexed by StatType ordinal, so reordering StatType shifts every in-memory
     * slot. Saved data is keyed by name and still lands in the right slot.
     */
    private static final int STAT_COUNT = StatType.values().length;
    public static final int MAX_BOURGS = 64;
    public static final int MAX_EVENTS = 32;

    /* Indices des drapeaux de comportement suspect. */
    public static final int F_ROTATION = 0;        // rotations identiques
    public static final int F_CLICKS = 1;          // clics à intervalle constant
    public static final int F_KILL_FARM = 2;       // kills de ferme
    public static final int F_SPAWNER_KILL = 3;    // kills de spawner / oeuf
    public static final int F_CRAFT_LOOP = 4;      // crafts réversibles
    public static final int F_BLOCK_REPEAT = 5;    // blocs posés/cassés au même endroit
    /** Actions de machine (FakePlayer). */
    public static final int F_FAKE_PLAYER = 6;
    public static final int F_COUNT = 7;
    /**
     * Entry i labels flag index i. The array must stay in the F_* order and hold exactly F_COUNT
     * entries.
     */
    public static final String[] FLAG_LABELS = {
            "rotations identiques", "clics a intervalle constant",
            "kills de ferme", "kills de spawner / oeuf",
            "crafts reversibles", "blocs poses/casses au meme endroit",
            "actions de machine (FakePlayer)"};

    /**
     * Stays empty until roll() or a load sets it. isEmpty() relies on that, and the first roll()
     * always resets because a real week id is never empty.
     */
    private String week = "";
    /** Quantites brutes. */
    public final double[] raw = new double[STAT_COUNT];
    /** Quantites creditees. */
    public final double[] credited = new double[STAT_COUNT];
    /** Part reportee (carry). */
    public final double[] carry = new double[STAT_COUNT];
    /** Quantite brute en elytres. */
    public double elytraRaw;
    public double travel;
    public final Set<Integer> bourgs = new LinkedHashSet<>();
    public final Set<String> events = new LinkedHashSet<>();
    /** Demandes deposees cette semaine. */
    public int requests;
    /** Lettres expediees cette semaine. */
    public int letters;
    /** Objectifs accomplis cette semaine. */
    public int objectives;
    /** Compteurs de drapeaux, indexes par les constantes F_*. */
    public final int[] flags = new int[F_COUNT];

    private static String cachedWeek = "";
    private static long cachedWeekStartMs = 0;
    private static long cachedUntilMs = 0;

    /** Identifiant de la semaine ISO courante (heure locale), ex. "2026-W28". Mémoïsé à la minute. */
    public static String currentWeekId() {
        refresh();
        return cachedWeek;
    }

    /** Lundi minuit de la semaine courante, epoch ms (fuseau systeme). Même mémoïsation à la minute. */
    public static long weekStartMs() {
        refresh();
        return cachedWeekStartMs;
    }

    /** Un seul appel cale les deux valeurs ensemble — pas de décalage entre la semaine et sa borne. */
    private static synchronized void refresh() {
        long now = System.currentTimeMillis();
        // The empty check forces a computation on the first call. Afterwards a week change can be
        // seen up to 60 seconds late.
        if (now < cachedUntilMs && !cachedWeek.isEmpty()) return;
        LocalDate d = LocalDate.now();
        // The week number is not zero-padded, so week 5 gives "2026-W5". Stored ids are compared
        // with equals, so this format must stay stable.
        cachedWeek = d.get(IsoFields.WEEK_BASED_YEAR) + "-W"
                + d.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR);
        cachedWeekStartMs = d.with(DayOfWeek.MONDAY)
                .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        cachedUntilMs = now + 60_000L;
    }

    /** Remet a zero si la semaine a change (retourne {@code this} pour enchainer). */
    public WeeklyCounters roll() {
        String w = currentWeekId();
        // A counter loaded from an earlier week, or a fresh one, is wiped here in full. Every
        // field added to the class must also be reset in this block.
        if (!w.equals(week)) {
            week = w;
            Arrays.fill(raw, 0.0);
            Arrays.fill(credited, 0.0);
            Arrays.fill(carry, 0.0);
            Arrays.fill(flags, 0);
            travel = 0.0;
            elytraRaw = 0.0;
            bourgs.clear();
            events.clear();
            objectives = 0;
            letters = 0;
            requests = 0;
        }
        return this;
    }

    public String week() { return week; }

    /** Incremente un drapeau (indice hors bornes ignore, sature a Integer.MAX_VALUE). */
    public void flag(int f) {
        if (f < 0 || f >= F_COUNT) return;
        // Saturates instead of wrapping, so a flag count never turns negative.
        if (flags[f] < Integer.MAX_VALUE) flags[f]++;
    }

    /** Retourne true si nouveau et sous le plafond. */
    public boolean addBourg(int id) { return bourgs.size() < MAX_BOURGS && bourgs.add(id); }
    public boolean addEvent(String id) { return id != null && events.size() < MAX_EVENTS && events.add(id); }
    public boolean isEmpty() { return week.isEmpty(); }

    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("week", week);
        JsonObject r = new JsonObject();
        JsonObject c = new JsonObject();
        JsonObject k = new JsonObject();
        for (StatType t : StatType.values()) {
            int i = t.ordinal();
            // Only positive values are written and read back as 0 when absent. Values are rounded
            // to 3 decimals, e.g. 1.23456 becomes 1.235.
            if (raw[i] > 0) r.addProperty(t.name(), round(raw[i]));
            if (credited[i] > 0) c.addProperty(t.name(), round(credited[i]));
            if (carry[i] > 0) k.addProperty(t.name(), round(carry[i]));
        }
        o.add("raw", r);
        o.add("cred", c);
        o.add("carry", k);
        if (elytraRaw > 0) o.addProperty("elytra", round(elytraRaw));
        if (travel > 0) o.addProperty("travel", round(travel));
        JsonArray b = new JsonArray();
        for (int id : bourgs) b.add(id);
        o.add("bourgs", b);
        JsonArray e = new JsonArray();
        for (String id : events) e.add(id);
        o.add("events", e);
        o.addProperty("requests", requests);
        o.addProperty("letters", letters);
        o.addProperty("objectives", objectives);
        JsonArray f = new JsonArray();
        // Flags are saved by position, so renumbering an F_* constant would move saved counts onto
        // another flag.
        for (int v : flags) f.add(v);
        o.add("flags", f);
        return o;
    }

    public static WeeklyCounters fromJson(JsonElement el) {
        WeeklyCounters w = new WeeklyCounters();
        if (el == null || !el.isJsonObject()) return w;
        JsonObject o = el.getAsJsonObject();
        try {
            w.week = o.has("week") ? o.get("week").getAsString() : "";
            readStats(o, "raw", w.raw);
            readStats(o, "cred", w.credited);
            readStats(o, "carry", w.carry);
            w.elytraRaw = o.has("elytra") ? o.get("elytra").getAsDouble() : 0;
            w.travel = o.has("travel") ? o.get("travel").getAsDouble() : 0;
            if (o.has("bourgs") && o.get("bourgs").isJsonArray()) {
                // Loading goes through addBourg and addEvent, so caps and de-duplication apply to
                // saved data too.
                for (JsonElement x : o.getAsJsonArray("bourgs")) w.addBourg(x.getAsInt());
            }
            if (o.has("events") && o.get("events").isJsonArray()) {
                for (JsonElement x : o.getAsJsonArray("events")) w.addEvent(x.getAsString());
            }
            w.requests = o.has("requests") ? Math.max(0, o.get("requests").getAsInt()) : 0;
            w.letters = o.has("letters") ? Math.max(0, o.get("letters").getAsInt()) : 0;
            w.objectives = o.has("objectives") ? Math.max(0, o.get("objectives").getAsInt()) : 0;
            if (o.has("flags") && o.get("flags").isJsonArray()) {
                JsonArray f = o.getAsJsonArray("flags");
                // A shorter saved array leaves the remaining flags at 0. Extra entries past
                // F_COUNT are ignored.
                for (int i = 0; i < Math.min(F_COUNT, f.size()); i++)
                    w.flags[i] = Math.max(0, f.get(i).getAsInt());
            }
        } catch (RuntimeException ex) {
            // Any type mismatch anywhere discards the whole object, not just the bad field.
            return new WeeklyCounters(); // corruption → semaine vierge
        }
        return w;
    }

    /*
     * Une quantite sauvee negative est ramenee a 0. Les cles qui ne
     * correspondent a aucun StatType sont ignorees.
     */
    private static void readStats(JsonObject o, String key, double[] into) {
        if (!o.has(key) || !o.get(key).isJsonObject()) return;
        for (Map.Entry<String, JsonElement> e : o.getAsJsonObject(key).entrySet()) {
            for (StatType t : StatType.values()) {
                if (t.name().equals(e.getKey())) {
                    // The last duplicate key wins. Negative saved values become 0.
                    into[t.ordinal()] = Math.max(0, e.getValue().getAsDouble());
                    break;
                }
            }
        }
    }

    private static double round(double v) { return Math.round(v * 1000.0) / 1000.0; }
}

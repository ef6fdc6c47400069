/*
 * Holds service-role data in memory and reads and writes it as one JSON file through OnboardingIo.
 * Per-player records keep distinct beneficiaries, tiers, shown and pending roles, known counts and
 * households. A capped journal of recent credits and a daily anti-abuse state (pairs, reputation
 * and escort counts, evening set) sit in static fields alongside them. Mutators set a dirty flag,
 * and save() writes only when it is set and load() has supplied a file. close() saves, then
 * empties everything and forgets the file. Loading caps collection sizes and drops entries whose
 * role PersonaCatalog does not know.
 */
package com.solvinix.roles;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solvinix.Ranks;
import com.solvinix.onboarding.OnboardingIo;
import com.solvinix.persona.PersonaCatalog;

import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Persistance des rôles de service : les distincts par rôle, les paliers, les
 *  roles reconnus (2 max), l'anti-abus du jour, le journal des services. */
final class RoleStore {

    static final String FILE = "roles.json";
    /**
     * Per role, at most 512 beneficiaries and 512 households are read back from the file.
     */
    static final int MAX_SERVED = 512;
    /**
     * Cap for the daily pair set, also used on load for the daily counts and the evening set.
     */
    static final int MAX_PAIRS = 8192;
    /**
     * Journal cap; when exceeded, the oldest entries go first.
     */
    static final int MAX_LOG = 4000;
    /**
     * Past this many records, of() still returns a record but no longer stores it.
     */
    static final int MAX_PLAYERS = 20000;
    /**
     * 14 days of 86 400 000 ms each.
     */
    static final long LOG_KEEP_MS = 14L * 86_400_000L; // 2 semaines pour la Gazette

    private RoleStore() {}

    /** Registre par joueur. {@code served} : rôle → bénéficiaires distincts
     *  (plafonné). */
    static final class PRoles {
        /**
         * Role id → distinct beneficiary UUIDs in insertion order; count() is the size of this
         * set.
         */
        final Map<String, LinkedHashSet<UUID>> served = new LinkedHashMap<>();
        /**
         * Role id → tier; load keeps only values 1 to 3.
         */
        final Map<String, Integer> tiers = new LinkedHashMap<>();
        /**
         * Shown roles: at most 2, without duplicates when loaded.
         */
        final List<String> shown = new ArrayList<>(2);
        /**
         * A role waiting for a free shown slot, or "" for none; load promotes it into shown when a
         * slot is free.
         */
        String pending = "";
        /**
         * Role id → count, clamped to non-negative on load.
         */
        final Map<String, Integer> known = new LinkedHashMap<>();
        /**
         * Role id → household strings, capped on load like served.
         */
        final Map<String, LinkedHashSet<String>> households =
                new LinkedHashMap<>();

        int count(String role) {
            Set<UUID> s = served.get(role);
            // 0 for a role never served.
            return s == null ? 0 : s.size();
        }
    }

    /**
     * One journal entry: time in ms, role id, provider UUID, and a name that is "" when none was
     * given.
     */
    record Credit(long at, String role, UUID provider, String name) {}

    /** UUID → registre. */
    static final Map<UUID, PRoles> PLAYERS = new HashMap<>();

    /** Journal des services récents (Gazette) : ordre d'insertion croissant. */
    static final List<Credit> LOG = new ArrayList<>();

    /* —— anti-abus du jour (remis à zéro à l'époque-jour) —— */
    static long day = -1;
    /**
     * Order-independent keys "smallerUUID|largerUUID" for pairs credited today.
     */
    static final Set<String> PAIRS = new HashSet<>();
    static final Map<UUID, Integer> REP_TODAY = new HashMap<>();
    static final Map<UUID, Integer> ESCORTS_TODAY = new HashMap<>();
    static final Set<UUID> EVENING_TODAY = new HashSet<>();

    /**
     * Set by load() and cleared by close(); while null, save() does nothing.
     */
    private static Path file;
    /**
     * True when memory differs from the last successful write.
     */
    private static boolean dirty;

    static PRoles of(UUID u) {
        PRoles r = PLAYERS.get(u);
        if (r == null) {
            r = new PRoles();
            // A record created past MAX_PLAYERS is returned but not stored, so changes to it are
            // lost and nothing signals this to the caller.
            if (PLAYERS.size() < MAX_PLAYERS) PLAYERS.put(u, r);
        }
        return r;
    }

    static PRoles peek(UUID u) {
        // Unlike of(), never creates a record; null for an unknown or null UUID.
        return u == null ? null : PLAYERS.get(u);
    }

    static void markDirty() {
        dirty = true;
    }

    static void rollDay() {
        // The first call on a new epoch day empties all daily anti-abuse state and marks the store
        // dirty, so the new day is saved.
        long d = LocalDate.now().toEpochDay();
        if (d == day) return;
        day = d;
        PAIRS.clear();
        REP_TODAY.clear();
        ESCORTS_TODAY.clear();
        EVENING_TODAY.clear();
        dirty = true;
    }

    /** Une paire ne crédite au plus qu'UN rôle par jour, tous métiers
     *  confondus. */
    static boolean takePair(UUID provider, UUID beneficiary) {
        // Rolling first keeps yesterday's pairs from blocking today's credits.
        rollDay();
        // Once 8192 pairs are recorded, every new pair is refused until the day rolls.
        if (PAIRS.size() >= MAX_PAIRS) return false;
        // Ordering the two UUIDs makes A|B and B|A the same key, so a pair counts once whatever
        // its direction.
        boolean ab = provider.compareTo(beneficiary) <= 0;
        boolean fresh = PAIRS.add(ab
                ? provider + "|" + beneficiary
                : beneficiary + "|" + provider);
        if (fresh) dirty = true;
        // false for a pair already credited today, whatever the role.
        return fresh;
    }

    static void log(String role, UUID provider, String name, long now) {
        // Expired entries are dropped from the front only, relying on the ascending order of at;
        // the loop stops at the first recent entry without removing it.
        long old = now - LOG_KEEP_MS;
        var it = LOG.iterator();
        while (it.hasNext() && it.next().at() < old) it.remove();
        LOG.add(new Credit(now, role, provider, name == null ? "" : name));
        while (LOG.size() > MAX_LOG) LOG.remove(0);
        dirty = true;
    }

    /* ------------------------------------------------------------- I/O --- */

    static void load(Path f) {
        // The file is remembered before reading so save() works even when the read yields no data;
        // clear() runs first so a reload never mixes with earlier state.
        file = f;
        clear();
        JsonObject root = OnboardingIo.read(f);
        if (root.has("players") && root.get("players").isJsonObject()) {
            for (var entry : root.getAsJsonObject("players").entrySet()) {
                UUID u = OnboardingIo.uuid(entry.getKey());
                // Entries with a bad UUID, a non-object value, or past MAX_PLAYERS are skipped.
                if (u == null || !entry.getValue().isJsonObject()
                        || PLAYERS.size() >= MAX_PLAYERS) continue;
                try {
                    PLAYERS.put(u, readPlayer(entry.getValue().getAsJsonObject()));
                } catch (RuntimeException ex) {
                    Ranks.LOGGER.warn("[roles] bad entry {} skipped: {}", u,
                            ex.toString());
                }
            }
        }
        if (root.has("log") && root.get("log").isJsonArray()) {
            for (JsonElement e : root.getAsJsonArray("log")) {
                if (!e.isJsonObject() || LOG.size() >= MAX_LOG) continue;
                try {
                    JsonObject o = e.getAsJsonObject();
                    UUID u = OnboardingIo.uuid(OnboardingIo.str(o, "p", ""));
                    String role = OnboardingIo.str(o, "r", "");
                    // Entries with roles unknown to PersonaCatalog are dropped; a missing time
                    // reads as 0, and file order is kept as is.
                    if (u == null || PersonaCatalog.role(role) == null) continue;
                    LOG.add(new Credit(OnboardingIo.lng(o, "at", 0L), role, u,
                            OnboardingIo.str(o, "n", "")));
                } catch (RuntimeException ex) {
                    // entrée de journal invalide : ignorée
                }
            }
        }
        // A malformed day block resets the daily state instead of failing the whole load.
        try {
            readDay(root);
        } catch (RuntimeException ex) {
            PAIRS.clear();
            REP_TODAY.clear();
            ESCORTS_TODAY.clear();
            EVENING_TODAY.clear();
            day = -1;
        }
        // Memory now matches the file, so nothing is written until the next change.
        dirty = false;
    }

    private static PRoles readPlayer(JsonObject o) {
        PRoles r = new PRoles();
        if (o.has("served") && o.get("served").isJsonObject()) {
            for (var e : o.getAsJsonObject("served").entrySet()) {
                // Unknown roles and non-array values are skipped; each set keeps at most 512 valid
                // UUIDs.
                if (PersonaCatalog.role(e.getKey()) == null
                        || !e.getValue().isJsonArray()) continue;
                var set = new LinkedHashSet<UUID>();
                for (JsonElement v : e.getValue().getAsJsonArray()) {
                    UUID u = v.isJsonPrimitive()
                            ? OnboardingIo.uuid(v.getAsString()) : null;
                    if (u != null && set.size() < MAX_SERVED) set.add(u);
                }
                r.served.put(e.getKey(), set);
            }
        }
        if (o.has("tiers") && o.get("tiers").isJsonObject()) {
            for (var e : o.getAsJsonObject("tiers").entrySet()) {
                if (PersonaCatalog.role(e.getKey()) == null
                        || !e.getValue().isJsonPrimitive()) continue;
                int t = intOf(e.getValue());
                // Tiers outside 1..3 are dropped, including non-numeric ones read as 0.
                if (t >= 1 && t <= 3) r.tiers.put(e.getKey(), t);
            }
        }
        if (o.has("shown") && o.get("shown").isJsonArray()) {
            for (JsonElement e : o.getAsJsonArray("shown")) {
                String id = e.isJsonPrimitive() ? e.getAsString() : "";
                // Keeps the first two distinct known roles in file order.
                if (PersonaCatalog.role(id) != null
                        && !r.shown.contains(id) && r.shown.size() < 2) {
                    r.shown.add(id);
                }
            }
        }
        if (o.has("known") && o.get("known").isJsonObject()) {
            for (var e : o.getAsJsonObject("known").entrySet()) {
                if (PersonaCatalog.role(e.getKey()) == null
                        || !e.getValue().isJsonPrimitive()) continue;
                // Negative counts are clamped to 0.
                r.known.put(e.getKey(), Math.max(0, intOf(e.getValue())));
            }
        }
        if (o.has("hh") && o.get("hh").isJsonObject()) {
            for (var e : o.getAsJsonObject("hh").entrySet()) {
                if (PersonaCatalog.role(e.getKey()) == null
                        || !e.getValue().isJsonArray()) continue;
                var set = new LinkedHashSet<String>();
                for (JsonElement v : e.getValue().getAsJsonArray()) {
                    // Household strings are kept unchecked, up to 512 per role.
                    if (v.isJsonPrimitive() && set.size() < MAX_SERVED) {
                        set.add(v.getAsString());
                    }
                }
                r.households.put(e.getKey(), set);
            }
        }
        String pending = OnboardingIo.str(o, "pending", "");
        // Example: shown [a] with pending b gives shown [a, b] and pending ""; a pending role that
        // is unknown or already shown becomes "".
        r.pending = PersonaCatalog.role(pending) != null
                && !r.shown.contains(pending) ? pending : "";
        if (!r.pending.isEmpty() && r.shown.size() < 2) {
            r.shown.add(r.pending);
            r.pending = "";
        }
        return r;
    }

    private static void readDay(JsonObject root) {
        if (!root.has("day") || !root.get("day").isJsonObject()) return;
        JsonObject o = root.getAsJsonObject("day");
        day = OnboardingIo.lng(o, "day", -1);
        // A day block from another day is ignored wholesale, leaving daily state empty with day
        // -1, so the next rollDay() starts today fresh.
        if (day != LocalDate.now().toEpochDay()) { day = -1; return; }
        if (o.has("pairs") && o.get("pairs").isJsonArray()) {
            for (JsonElement e : o.getAsJsonArray("pairs")) {
                if (e.isJsonPrimitive() && PAIRS.size() < MAX_PAIRS) {
                    PAIRS.add(e.getAsString());
                }
            }
        }
        readCounts(o, "rep", REP_TODAY);
        readCounts(o, "escorts", ESCORTS_TODAY);
        if (o.has("evening") && o.get("evening").isJsonArray()) {
            for (JsonElement e : o.getAsJsonArray("evening")) {
                UUID u = e.isJsonPrimitive()
                        ? OnboardingIo.uuid(e.getAsString()) : null;
                if (u != null && EVENING_TODAY.size() < MAX_PAIRS) {
                    EVENING_TODAY.add(u);
                }
            }
        }
    }

    private static int intOf(JsonElement e) {
        // Non-numeric primitives read as 0.
        try { return e.getAsInt(); } catch (RuntimeException ex) { return 0; }
    }

    private static void readCounts(JsonObject o, String key,
                                   Map<UUID, Integer> into) {
        if (!o.has(key) || !o.get(key).isJsonObject()) return;
        for (var e : o.getAsJsonObject(key).entrySet()) {
            UUID u = OnboardingIo.uuid(e.getKey());
            if (u == null || !e.getValue().isJsonPrimitive()
                    || into.size() >= MAX_PAIRS) continue;
            // Negative counts are clamped to 0, and at most 8192 players are read per map.
            into.put(u, Math.max(0, intOf(e.getValue())));
        }
    }

    static void save() {
        // Skips when no file was loaded or nothing changed.
        if (file == null || !dirty) return;
        JsonObject root = new JsonObject();
        root.addProperty("_doc",
                "Roles de service (Ranks, B13) : beneficiaires distincts par "
                        + "role, paliers, roles reconnus (2 max), etat anti-abus "
                        + "du jour, journal des services (Gazette).");
        root.add("players", writePlayers());
        JsonArray log = new JsonArray();
        for (Credit c : LOG) {
            JsonObject o = new JsonObject();
            o.addProperty("at", c.at());
            o.addProperty("r", c.role());
            o.addProperty("p", c.provider().toString());
            o.addProperty("n", c.name());
            log.add(o);
        }
        root.add("log", log);
        root.add("day", writeDay());
        // dirty stays set when the write fails, so the next save() tries again.
        if (OnboardingIo.write(file, root)) dirty = false;
    }

    private static JsonObject writePlayers() {
        JsonObject players = new JsonObject();
        for (var entry : PLAYERS.entrySet()) {
            PRoles r = entry.getValue();
            // A record with nothing but a pending role is not written at all.
            if (r.served.isEmpty() && r.tiers.isEmpty()
                    && r.shown.isEmpty() && r.known.isEmpty()
                    && r.households.isEmpty()) continue;
            JsonObject o = new JsonObject();
            JsonObject served = new JsonObject();
            for (var s : r.served.entrySet()) {
                JsonArray a = new JsonArray();
                for (UUID u : s.getValue()) a.add(u.toString());
                served.add(s.getKey(), a);
            }
            o.add("served", served);
            JsonObject tiers = new JsonObject();
            r.tiers.forEach(tiers::addProperty);
            o.add("tiers", tiers);
            JsonArray shown = new JsonArray();
            for (String s : r.shown) shown.add(s);
            o.add("shown", shown);
            // pending, households and known are written only when non-empty; readPlayer treats a
            // missing block as empty.
            if (!r.pending.isEmpty()) o.addProperty("pending", r.pending);
            if (!r.households.isEmpty()) {
                JsonObject hh = new JsonObject();
                for (var h : r.households.entrySet()) {
                    JsonArray a = new JsonArray();
                    for (String x : h.getValue()) a.add(x);
                    hh.add(h.getKey(), a);
                }
                o.add("hh", hh);
            }
            if (!r.known.isEmpty()) {
                JsonObject known = new JsonObject();
                r.known.forEach(known::addProperty);
                o.add("known", known);
            }
            players.add(entry.getKey().toString(), o);
        }
        return players;
    }

    private static JsonObject writeDay() {
        JsonObject o = new JsonObject();
        // Written as is, -1 when no day has rolled yet; readDay discards it unless it is today.
        o.addProperty("day", day);
        JsonArray pairs = new JsonArray();
        for (String s : PAIRS) pairs.add(s);
        o.add("pairs", pairs);
        JsonObject rep = new JsonObject();
        JsonObject esc = new JsonObject();
        REP_TODAY.forEach((id, count) -> rep.addProperty(id.toString(), count));
        ESCORTS_TODAY.forEach((id, count) -> esc.addProperty(id.toString(), count));
        o.add("rep", rep);
        o.add("escorts", esc);
        JsonArray ev = new JsonArray();
        for (UUID u : EVENING_TODAY) ev.add(u.toString());
        o.add("evening", ev);
        return o;
    }

    static void clear() {
        // Leaves file and dirty untouched.
        PLAYERS.clear();
        LOG.clear();
        PAIRS.clear();
        REP_TODAY.clear();
        ESCORTS_TODAY.clear();
        EVENING_TODAY.clear();
        day = -1;
    }

    static void close() {
        // Saving first keeps unsaved changes; clearing file afterwards makes any later save() a
        // no-op until the next load().
        save();
        clear();
        file = null;
    }
}

/*
 * Keeps every village's production record by numeric id, the production states kept for teams
 * whose villages were retired, and each player's recent home hashes. village() is the entry point:
 * it creates a record, or replaces it when the creation time changes, and a new record may inherit
 * a team's kept state that retire() pushed earlier. The static checks for presence, collection,
 * room and grouping read no store state. toJson and fromJson round-trip the whole store, and
 * reading applies the same caps that the live methods enforce.
 */
package com.solvinix.town.sim;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiPredicate;

/**
 * Server-side village production store: per-village workforce state, daily feeding, the
 * event log, the tree and mine probe caches and the helping hands, plus the states kept
 * for teams whose villages were retired and the players' home hashes.
 *
 * Pure data manipulation only: no Minecraft types, so the store and its codec can be tested.
 */
public final class ProdStore {
    /**
     * Written under the key "v" at the root of toJson's output.
     */
    public static final int VERSION = 1;

    /**
     * Caps live creation in village(), which then returns null, and also caps how many villages
     * fromJson reads.
     */
    public static final int MAX_VILLAGES = 1024;
    /**
     * When a new team key would pass this cap, retire() drops the key that was inserted first.
     */
    public static final int MAX_TEAMS = 1024;
    /**
     * How many kept states one team key holds; retire() trims the oldest and readTeams reads no
     * more.
     */
    public static final int TEAM_KEEP = 3;
    /**
     * note() evicts from the front, so the log holds at most this many entries, newest last.
     */
    public static final int LOG_MAX = 24;
    /**
     * When a new player would pass this cap, noteHome() drops the player inserted first.
     */
    public static final int HOMES_MAX = 2048;
    public static final int HOME_HASHES = 4;
    /** Presence margin beyond the village radius. */
    public static final int PRESENCE_MARGIN = 32;
    public static final int ACTIVE_SECONDS = 300;
    /** Collect margin beyond the village radius. */
    public static final int ZONE_MARGIN = 8;
    /**
     * Example: with lastMs 5000, a call at 5999 is refused as R_COOLDOWN and one at 6000 passes.
     */
    public static final long COOLDOWN_MS = 1000L;

    /** Log entry kinds. */
    public static final byte J_COLLECT = 0;
    public static final byte J_DAY = 1;
    public static final byte J_FULL = 2;
    public static final byte J_GARRISON = 3;
    public static final byte J_HELP = 4;
    /** Results of {@link Village#help}. */
    public static final int H_OK = 0, H_AGAIN = 1, H_FULL = 2, H_NO_JOB = 3;

    /** Indices into {@link Village#popDay}. */
    public static final int P_DAY = 0, P_FULL = 1, P_GARRISON = 2, P_RENTREE = 3, P_TYPES = 4;

    /** Results of {@link #collectCheck}. */
    public static final int R_OK = 0, R_FAKE = 1, R_MEMBER = 2, R_DIM = 3, R_FAR = 4, R_COOLDOWN = 5;

    /** One log line; kind is a J_* constant. */
    public record Entry(long at, byte kind, String who, String item, int n) {}

    /**
     * Mutable record of one village: its production state, daily feeding and help counters, a
     * bounded log and the probe caches, all in fixed-size arrays or capped collections.
     */
    public static final class Village {
        public final int id;
        public String team = "";               // team key from teamKey, "" = none
        public long created;
        /**
         * Both flags default to true, and readVillage also treats a missing key as true.
         */
        public boolean on = true;
        public boolean garrison = true;
        /**
         * Replaced by the team's newest kept state when village() creates the record; retire()
         * keeps it only when st.day is not negative.
         */
        public ProdRules.State st = new ProdRules.State();

        public final long[] popDay = new long[P_TYPES];   // -1 = unset
        /**
         * Starts at -1 so that the first fed() call of any day clears the map.
         */
        public long fedDay = -1L;                         // day the fed map belongs to

        /**
         * Holds at most 16 distinct items; fed() and readVillage both enforce this.
         */
        public final Map<String, Integer> fed = new LinkedHashMap<>(); // item -> amount fed that day
        public final ArrayDeque<Entry> log = new ArrayDeque<>();

        /** Tree probe cache. */
        public int trees;
        /** Number of stored tree positions (x, y, z each in treePos). */
        public int treeN;
        public String treeLog = "";
        /**
         * Eight positions of three ints; only the first treeN * 3 slots are meaningful.
         */
        public final int[] treePos = new int[24];
        public long treesAt;

        /** Mine probe cache: up to 8 ore positions (x, y, z in orePos) with their ways. */
        public boolean mineSet, mine;
        /**
         * Serialized as one three-int array, and read back only when that array has exactly three
         * values.
         */
        public int mineX, mineY, mineZ;
        public String rock = "";
        public long mineAt;
        /**
         * Number of valid ores; ore i uses orePos[i*3..i*3+2] together with oreWay[i].
         */
        public int oreN;
        public final int[] orePos = new int[24];
        public final byte[] oreWay = new byte[8];
        /** Helping hands, reset each day: helps per job and who helped. */
        public long helpDay = -1L;
        public final int[] helpers = new int[6]; // per job
        public final LinkedHashSet<String> helped = new LinkedHashSet<>();
        /** Souvenir keys: visitor + ":" + week. */
        public final LinkedHashSet<String> souvenirs = new LinkedHashSet<>();

        /**
         * popDay starts with every slot at -1, so indices absent from saved data stay unset.
         */
        public Village(int id) {
            this.id = id;
            Arrays.fill(popDay, -1L);
        }

        /**
         * Null entries are ignored; the loop trims before adding, so the size after the add never
         * passes LOG_MAX.
         */
        public void note(Entry e) {
            if (e == null) return;
            while (log.size() >= LOG_MAX) log.pollFirst();
            log.addLast(e);
        }

        /** Records a visitor's help with a job today: H_OK, H_AGAIN if the visitor already
         * helped, H_FULL once three helps are in, H_NO_JOB for a bad job or no visitor. */
        public int help(long today, String visitor, int job) {
            // The day rollover comes before validation, so even a rejected call clears the
            // previous day's counters.
            if (helpDay != today) {
                helpDay = today;
                Arrays.fill(helpers, 0);
                helped.clear();
            }
            if (job < 0 || job >= helpers.length || visitor == null) return H_NO_JOB;
            if (helped.contains(visitor)) return H_AGAIN;
            // Example: helpers {1, 2, 0, 0, 0, 0} give a total of 3, so 300 >= 300 and the result
            // is H_FULL, whatever the job.
            int total = 0;
            for (int h : helpers) total += h;
            if (total * 100 >= 300) return H_FULL;
            helpers[job]++;
            if (helped.size() < 64) helped.add(visitor);
            return H_OK;
        }

        /** One souvenir per visitor per week: keys of other weeks are dropped first. */
        public boolean souvenir(String visitor, long week) {
            // Example for week 12: "ab:12" is kept and "ab:11" is removed, so only the current
            // week's keys count toward the cap of 256.
            String suffix = ":" + week;
            souvenirs.removeIf(k -> !k.endsWith(suffix));
            String key = visitor + suffix;
            // Returns false both for a repeat visitor and for a full set; the caller cannot tell
            // these two cases apart.
            if (souvenirs.contains(key) || souvenirs.size() >= 256) return false;
            souvenirs.add(key);
            return true;
        }

        /** How many helped TODAY with this job (day-keyed). */
        public int helpersToday(long today, int job) {
            // Counters from an earlier day read as 0 without being cleared; only help() resets
            // them.
            return helpDay == today && job >= 0 && job < helpers.length ? helpers[job] : 0;
        }

        /**
         * A new day clears the map. Non-positive amounts are ignored, and once 16 items are
         * recorded, only items already present can grow.
         */
        public void fed(long today, String item, int n) {
            if (fedDay != today) { fed.clear(); fedDay = today; }
            if (n > 0 && (fed.size() < 16 || fed.containsKey(item)))
                fed.merge(item, n, Integer::sum);
        }
    }

    /**
     * Insertion-ordered; retire() removes entries and village() adds them.
     */
    public final Map<Integer, Village> villages = new LinkedHashMap<>();
    /** Per team key, newest first: states kept from retired villages */
    public final Map<String, ArrayDeque<ProdRules.State>> teamProd = new LinkedHashMap<>();
    /** Per player, up to four home hashes, oldest first */
    public final Map<String, List<String>> homes = new LinkedHashMap<>();

    /**
     * A team id takes precedence over a founder. The "t:" and "p:" prefixes keep the two kinds of
     * key apart, and with both null the result is "", which village() and retire() treat as no
     * team.
     */
    public static String teamKey(UUID team, UUID founder) {
        return team != null ? "t:" + team : (founder != null ? "p:" + founder : "");
    }

    /** The live village with this id: a different creation time means a new village, and
     * the old one is retired to its team. */
    public Village village(int id, String team, long created) {
        // Same id with a different creation time: the old record's state goes to its team, and a
        // fresh record is built below.
        Village v = villages.get(id);
        if (v != null && v.created != created) { retire(id); v = null; }
        if (v != null) {
            // The team key of an existing record is refreshed on every lookup, so a later retire()
            // files its state under the current team.
            v.team = team == null ? "" : team;
            return v;
        }
        // Callers must handle null once MAX_VILLAGES live records exist.
        if (villages.size() >= MAX_VILLAGES) return null;
        v = new Village(id);
        v.team = team == null ? "" : team;
        v.created = created;
        // A new village takes the team's newest kept state
        ArrayDeque<ProdRules.State> kept = v.team.isEmpty() ? null : teamProd.get(v.team);
        if (kept != null && !kept.isEmpty()) {
            v.st = kept.pollFirst();
            if (kept.isEmpty()) teamProd.remove(v.team);
        }
        villages.put(id, v);
        return v;
    }

    /** Removes a village and keeps its state for its team (newest first, up to TEAM_KEEP) */
    public Village retire(int id) {
        // Nothing is kept for a missing id, an empty team key or a state whose day is negative;
        // the removed record is returned either way.
        Village v = villages.remove(id);
        if (v == null || v.team.isEmpty() || v.st.day < 0L) return v;
        ArrayDeque<ProdRules.State> q = teamProd.get(v.team);
        if (q == null) {
            // Drops the first key in insertion order to make room for the new team.
            if (teamProd.size() >= MAX_TEAMS) {
                Iterator<String> it = teamProd.keySet().iterator();
                it.next();
                it.remove();
            }
            q = new ArrayDeque<>();
            teamProd.put(v.team, q);
        }
        // Newest first; when a fourth state arrives, the oldest one is dropped from the tail.
        q.addFirst(v.st);
        while (q.size() > TEAM_KEEP) q.pollLast();
        return v;
    }

    /**
     * Records a home hash for a player. A repeat of the latest hash is ignored; the list
     * keeps at most HOME_HASHES hashes.
     */
    public boolean noteHome(String uuid, String hash) {
        // Null ids and null or empty hashes are rejected without touching the map.
        if (uuid == null || hash == null || hash.isEmpty()) return false;
        List<String> l = homes.get(uuid);
        // Only a repeat of the latest hash is a no-op; an older hash falls through and is moved to
        // the end.
        if (l != null && !l.isEmpty() && l.get(l.size() - 1).equals(hash)) return false;
        if (l == null) {
            // The player inserted first is evicted when a new player arrives at the cap.
            if (homes.size() >= HOMES_MAX) {
                Iterator<String> it = homes.keySet().iterator();
                it.next();
                it.remove();
            }
            l = new ArrayList<>(HOME_HASHES);
            homes.put(uuid, l);
        }
        l.remove(hash); // a repeated hash moves to the end
        while (l.size() >= HOME_HASHES) l.remove(0);
        l.add(hash);
        return true;
    }

    /**
     * Is an active, non-fake, non-ignored player in the same dimension within
     * {@code PRESENCE_MARGIN} of the village radius?
     */
    public static boolean presence(boolean fake, boolean ignored, boolean sameDim, double dist2,
                                   int radius, boolean active) {
        // Any disqualifying flag wins before distance is considered.
        if (fake || ignored || !sameDim || !active) return false;
        // A negative radius counts as 0. Example: radius 48 gives r = 80, so dist2 must be at most
        // 6400.
        double r = Math.max(0, radius) + PRESENCE_MARGIN;
        return dist2 <= r * r;
    }

    /**
     * Why a collection is refused (R_OK to allow).
     */
    public static int collectCheck(boolean fake, boolean member, boolean sameDim, double dist2,
                                   int radius, long nowMs, long lastMs) {
        // Checks run in this fixed order, so a caller sees the first failing reason, not all of
        // them.
        if (fake) return R_FAKE;
        if (!member) return R_MEMBER;
        if (!sameDim) return R_DIM;
        // Example: radius 16 gives r = 24, so a squared distance above 576 is R_FAR.
        double r = Math.max(0, radius) + ZONE_MARGIN;
        if (dist2 > r * r) return R_FAR;
        // No cooldown when lastMs is 0 or not positive, or when the clock reads earlier than
        // lastMs.
        if (lastMs > 0L && nowMs >= lastMs && nowMs - lastMs < COOLDOWN_MS) return R_COOLDOWN;
        return R_OK;
    }

    /**
     * Maps an R_* code to the French message shown to the player; R_OK gives "" and unknown codes
     * give a generic refusal.
     */
    public static String reason(int code) {
        return switch (code) {
            case R_OK -> "";
            case R_FAKE -> "Seul un vrai joueur peut vider la Reserve.";
            case R_MEMBER -> "Seuls le fondateur et son equipe peuvent vider la Reserve.";
            case R_DIM -> "Tu n'es pas dans la dimension du village.";
            case R_FAR -> "Approche-toi : la Reserve se vide dans la zone du village.";
            case R_COOLDOWN -> "Doucement : une action par seconde.";
            default -> "Impossible pour le moment.";
        };
    }

    /**
     * Units of an item that still fit: full stacks in the empty slots plus what the partly
     * filled stacks can take.
     */
    public static int room(int maxStack, int emptySlots, int partialStacks, int partialUnits) {
        // partialUnits is the total held in the partial stacks. Example: stack 64, 2 empty slots,
        // 1 partial stack holding 10 gives 128 + 64 - 10 = 182.
        int max = Math.max(1, maxStack);
        // Long arithmetic avoids int overflow, and the result is clamped to 0 through
        // Integer.MAX_VALUE.
        long r = (long) Math.max(0, emptySlots) * max
                + (long) Math.max(0, partialStacks) * max
                - Math.max(0, partialUnits);
        return (int) Math.max(0L, Math.min((long) Integer.MAX_VALUE, r));
    }

    // ---------------------------------------------------------------------------------
    // Union-find grouping by team key, or by founders the household test links.
    // ---------------------------------------------------------------------------------

    public static int[] groups(String[] keys, String[] founders, BiPredicate<String, String> household) {
        // Returns, for each index, the smallest index in its group. Every pair is tested once, so
        // the household predicate may run up to n(n-1)/2 times.
        final int n = keys.length;
        final int[] parent = new int[n];
        for (int i = 0; i < n; i++) parent[i] = i;
        for (int i = 0; i < n; i++)
            for (int k = i + 1; k < n; k++) {
                // Null or empty keys never link two entries by key.
                boolean same = keys[i] != null && !keys[i].isEmpty() && keys[i].equals(keys[k]);
                // Different keys may still be linked by the household test on their founders.
                if (!same && household != null && founders[i] != null && founders[k] != null
                        && !founders[i].equals(founders[k]))
                    same = household.test(founders[i], founders[k]);
                if (same) union(parent, i, k);
            }
        int[] g = new int[n];
        // Each entry's root is its group's lowest index because union() always keeps the smaller
        // root.
        for (int i = 0; i < n; i++) g[i] = find(parent, i);
        return g;
    }

    private static int find(int[] p, int i) {
        // Path halving: each visited node is pointed at its grandparent, which shortens later
        // searches.
        while (p[i] != i) { p[i] = p[p[i]]; i = p[i]; }
        return i;
    }

    private static void union(int[] p, int a, int b) {
        int ra = find(p, a), rb = find(p, b);
        // Example: keys [A, B, A] link 0 and 2, so parent[2] = 0 and the result is [0, 1, 0].
        if (ra != rb) p[Math.max(ra, rb)] = Math.min(ra, rb); // smallest root wins: stable
    }

    // --- Persistence ---------------------------------------------------------------------

    public JsonObject toJson() {
        JsonObject root = new JsonObject();
        root.addProperty("v", VERSION);
        JsonObject vs = new JsonObject();
        // Ids become decimal string keys, which fromJson parses back with Integer.parseInt.
        for (Village v : villages.values()) vs.add(Integer.toString(v.id), villageJson(v));
        root.add("villages", vs);
        JsonObject tp = new JsonObject();
        for (var e : teamProd.entrySet()) {
            JsonArray a = new JsonArray();
            // Array order is the deque order, newest first, which readTeams restores with addLast.
            for (ProdRules.State s : e.getValue()) a.add(s.toJson());
            tp.add(e.getKey(), a);
        }
        root.add("teamProd", tp);
        JsonObject h = new JsonObject();
        for (var e : homes.entrySet()) {
            JsonArray a = new JsonArray();
            for (String s : e.getValue()) a.add(s);
            h.add(e.getKey(), a);
        }
        root.add("homes", h);
        return root;
    }

    /**
     * Field keys here must match those read by readVillage.
     */
    private static JsonObject villageJson(Village v) {
        JsonObject o = new JsonObject();
        o.addProperty("team", v.team);
        o.addProperty("created", v.created);
        o.addProperty("on", v.on);
        o.addProperty("garrison", v.garrison);
        o.add("state", v.st.toJson());
        JsonArray p = new JsonArray();
        for (long d : v.popDay) p.add(d);
        o.add("pop", p);
        o.addProperty("fedDay", v.fedDay);
        JsonObject f = new JsonObject();
        for (var e : v.fed.entrySet()) f.addProperty(e.getKey(), e.getValue());
        o.add("fed", f);
        JsonArray log = new JsonArray();
        for (Entry e : v.log) {
            JsonObject l = new JsonObject();
            l.addProperty("t", e.at());
            // The kind is stored as a number and read back with getAsByte.
            l.addProperty("k", e.kind());
            l.addProperty("w", e.who());
            l.addProperty("i", e.item());
            l.addProperty("n", e.n());
            log.add(l);
        }
        o.add("log", log);
        o.add("probe", probeJson(v));
        return o;
    }

    /**
     * Field keys here must match those read by readProbe and readOres.
     */
    private static JsonObject probeJson(Village v) {
        JsonObject o = new JsonObject();
        o.addProperty("trees", v.trees);
        o.addProperty("treeLog", v.treeLog);
        JsonArray tp = new JsonArray();
        // Only the treeN stored triples are written, not the whole 24-slot array.
        for (int i = 0; i < v.treeN * 3; i++) tp.add(v.treePos[i]);
        o.add("treePos", tp);
        o.addProperty("treesAt", v.treesAt);
        o.addProperty("mineSet", v.mineSet);
        o.addProperty("mine", v.mine);
        JsonArray mp = new JsonArray();
        mp.add(v.mineX); mp.add(v.mineY); mp.add(v.mineZ);
        o.add("minePos", mp);
        JsonArray op = new JsonArray(); // flat (x,y,z,way) x up to 8
        for (int i = 0; i < v.oreN; i++) {
            op.add(v.orePos[i * 3]); op.add(v.orePos[i * 3 + 1]);
            op.add(v.orePos[i * 3 + 2]); op.add(v.oreWay[i]);
        }
        o.add("ores", op);
        o.addProperty("rock", v.rock);
        o.addProperty("mineAt", v.mineAt);
        o.addProperty("helpDay", v.helpDay);
        JsonArray h = new JsonArray();
        for (int n : v.helpers) h.add(n);
        o.add("helpers", h);
        JsonArray who = new JsonArray();
        for (String u : v.helped) who.add(u);
        o.add("helped", who);
        JsonArray sv = new JsonArray();
        for (String u : v.souvenirs) sv.add(u);
        o.add("souvenirs", sv);
        return o;
    }

    private static void readProbe(Village v, JsonObject o) {
        // The count is clamped to 0 through 12 and defaults to 0.
        v.trees = Math.max(0, Math.min(12, o.has("trees") ? o.get("trees").getAsInt() : 0));
        v.treeLog = str(o, "treeLog");
        if (o.has("treePos") && o.get("treePos").isJsonArray()) {
            JsonArray a = o.getAsJsonArray("treePos");
            // Rounds down to whole triples, capped at 24 ints. Example: 10 values give 9 ints and
            // treeN 3.
            int n = Math.min(v.treePos.length, a.size() / 3 * 3);
            for (int i = 0; i < n; i++) v.treePos[i] = a.get(i).getAsInt();
            v.treeN = n / 3;
        }
        v.treesAt = o.has("treesAt") ? o.get("treesAt").getAsLong() : 0L;
        v.mineSet = o.has("mineSet") && o.get("mineSet").getAsBoolean();
        v.mine = o.has("mine") && o.get("mine").getAsBoolean();
        // Any other length leaves the mine position at its zero defaults.
        if (o.has("minePos") && o.get("minePos").isJsonArray() && o.getAsJsonArray("minePos").size() == 3) {
            JsonArray a = o.getAsJsonArray("minePos");
            v.mineX = a.get(0).getAsInt();
            v.mineY = a.get(1).getAsInt();
            v.mineZ = a.get(2).getAsInt();
        }
        readOres(v, o);
        v.rock = str(o, "rock");
        v.mineAt = o.has("mineAt") ? o.get("mineAt").getAsLong() : 0L;
        // Defaults to -1, so the first help() call after loading clears the counters.
        v.helpDay = o.has("helpDay") ? o.get("helpDay").getAsLong() : -1L;
        if (o.has("helpers") && o.get("helpers").isJsonArray()) {
            JsonArray a = o.getAsJsonArray("helpers");
            for (int i = 0; i < v.helpers.length && i < a.size(); i++)
                v.helpers[i] = Math.max(0, Math.min(9, a.get(i).getAsInt()));
        }
        if (o.has("helped") && o.get("helped").isJsonArray())
            for (JsonElement el : o.getAsJsonArray("helped"))
                if (v.helped.size() < 64) v.helped.add(el.getAsString());
        if (o.has("souvenirs") && o.get("souvenirs").isJsonArray())
            for (JsonElement el : o.getAsJsonArray("souvenirs"))
                if (v.souvenirs.size() < 256) v.souvenirs.add(el.getAsString());
    }

    /**
     * Reads up to eight four-value groups. oreN advances only after a whole ore is read, so a bad
     * element keeps the ores before it.
     */
    private static void readOres(Village v, JsonObject o) {
        v.oreN = 0;
        if (!o.has("ores") || !o.get("ores").isJsonArray()) return;
        JsonArray a = o.getAsJsonArray("ores");
        int n = Math.min(8, a.size() / 4);
        try {
            for (int i = 0; i < n; i++) {
                v.orePos[i * 3] = a.get(i * 4).getAsInt();
                v.orePos[i * 3 + 1] = a.get(i * 4 + 1).getAsInt();
                v.orePos[i * 3 + 2] = a.get(i * 4 + 2).getAsInt();
                int way = a.get(i * 4 + 3).getAsInt();
                // The stored way is passed through OreRules.valid before the byte cast.
                v.oreWay[i] = (byte) OreRules.valid(way);
                v.oreN = i + 1;
            }
        } catch (RuntimeException ignored) {} // keep what parsed
    }

    /**
     * A null root yields an empty store. The "v" version is not read.
     */
    public static ProdStore fromJson(JsonObject root) {
        ProdStore s = new ProdStore();
        if (root == null) return s;
        if (root.has("villages") && root.get("villages").isJsonObject())
            for (var e : root.getAsJsonObject("villages").entrySet()) {
                // Stops once MAX_VILLAGES entries are read; later entries in document order are
                // dropped.
                if (s.villages.size() >= MAX_VILLAGES) break;
                try {
                    // A non-numeric key or a non-object value throws and skips only that entry.
                    Village v = readVillage(Integer.parseInt(e.getKey()), e.getValue().getAsJsonObject());
                    s.villages.put(v.id, v);
                } catch (RuntimeException ignored) {} // a bad entry is skipped
            }
        // Kept team states and home hashes are read after the villages, each with its own caps.
        readTeams(root, s);
        readHomes(root, s);
        return s;
    }

    /**
     * Missing fields fall back to the same defaults a new Village has.
     */
    private static Village readVillage(int id, JsonObject o) {
        Village v = new Village(id);
        v.team = str(o, "team");
        v.created = o.has("created") ? o.get("created").getAsLong() : 0L;
        v.on = !o.has("on") || o.get("on").getAsBoolean();
        v.garrison = !o.has("garrison") || o.get("garrison").getAsBoolean();
        // When "state" is missing or not an object, null is passed to ProdRules.State.fromJson.
        v.st = ProdRules.State.fromJson(o.has("state") && o.get("state").isJsonObject()
                ? o.getAsJsonObject("state") : null);
        if (o.has("pop") && o.get("pop").isJsonArray()) {
            JsonArray p = o.getAsJsonArray("pop");
            for (int i = 0; i < P_TYPES && i < p.size(); i++) v.popDay[i] = p.get(i).getAsLong();
        }
        v.fedDay = o.has("fedDay") ? o.get("fedDay").getAsLong() : -1L;
        if (o.has("fed") && o.get("fed").isJsonObject())
            for (var e : o.getAsJsonObject("fed").entrySet()) {
                // Keeps the first 16 items in document order and drops non-positive amounts.
                if (v.fed.size() >= 16) break;
                int n = e.getValue().getAsInt();
                if (n > 0) v.fed.put(e.getKey(), n);
            }
        if (o.has("probe") && o.get("probe").isJsonObject())
            try { readProbe(v, o.getAsJsonObject("probe")); } catch (RuntimeException ignored) {}
        if (o.has("log") && o.get("log").isJsonArray())
            for (JsonElement el : o.getAsJsonArray("log")) {
                if (!el.isJsonObject()) continue;
                JsonObject l = el.getAsJsonObject();
                // Entries go through note(), so only the last LOG_MAX of a longer saved log
                // survive.
                v.note(new Entry(l.has("t") ? l.get("t").getAsLong() : 0L,
                        l.has("k") ? l.get("k").getAsByte() : 0, str(l, "w"), str(l, "i"),
                        l.has("n") ? Math.max(0, l.get("n").getAsInt()) : 0));
            }
        return v;
    }

    /**
     * An empty key is skipped because "" means no team, and each queue keeps its first TEAM_KEEP
     * states in saved order, newest first.
     */
    private static void readTeams(JsonObject root, ProdStore s) {
        if (root.has("teamProd") && root.get("teamProd").isJsonObject())
            for (var e : root.getAsJsonObject("teamProd").entrySet()) {
                if (s.teamProd.size() >= MAX_TEAMS) break;
                if (!e.getValue().isJsonArray() || e.getKey().isEmpty()) continue;
                ArrayDeque<ProdRules.State> q = new ArrayDeque<>();
                for (JsonElement el : e.getValue().getAsJsonArray()) {
                    if (q.size() >= TEAM_KEEP) break;
                    if (el.isJsonObject()) q.addLast(ProdRules.State.fromJson(el.getAsJsonObject()));
                }
                if (!q.isEmpty()) s.teamProd.put(e.getKey(), q);
            }
    }

    /**
     * Keeps each player's first HOME_HASHES non-empty strings, skips elements that cannot be read
     * as strings, and omits players with no hashes.
     */
    private static void readHomes(JsonObject root, ProdStore s) {
        if (root.has("homes") && root.get("homes").isJsonObject())
            for (var e : root.getAsJsonObject("homes").entrySet()) {
                if (s.homes.size() >= HOMES_MAX) break;
                if (!e.getValue().isJsonArray()) continue;
                List<String> l = new ArrayList<>(HOME_HASHES);
                for (JsonElement el : e.getValue().getAsJsonArray()) {
                    if (l.size() >= HOME_HASHES) break;
                    try { String h = el.getAsString(); if (!h.isEmpty()) l.add(h); }
                    catch (RuntimeException ignored) {}
                }
                if (!l.isEmpty()) s.homes.put(e.getKey(), l);
            }
    }

    /**
     * Missing keys, JSON null and values that cannot be read as strings all give "".
     */
    private static String str(JsonObject o, String k) {
        try { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : ""; }
        catch (RuntimeException e) { return ""; }
    }
}

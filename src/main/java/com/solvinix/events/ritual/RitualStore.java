/*
 * Keeps the ritual system's saved state in one JSON file, ranks/rendezvous.json under the world
 * folder, and exposes it as public mutable collections. get() caches one store per running server
 * and loads the file the first time it is needed. Callers change the collections directly or
 * through the add helpers, then either call markDirty and later flush, or call save, which
 * rewrites the whole file. Size caps are applied both while loading and in the add helpers, and
 * the live per-event maps, the reminder set and the IP table drop their oldest inserted entry when
 * full. Malformed rows are skipped on load, so one bad row does not discard the file.
 */
package com.solvinix.events.ritual;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvinix.Ranks;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * rendezvous.json, one file for the whole ritual system. Plain data and
 * save/load, nothing else.
 *
 * Three families of records: proposals waiting for their slot, the official
 * Foire queue, and the cumulative per-player counters.
 */
public final class RitualStore {

    /**
     * Shared serializer for save: pretty printing indents the file, and disabling HTML escaping
     * writes characters such as < > & in names and titles literally instead of as unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** Pending proposals cap. */
    public static final int MAX_PROPOSALS = 50;
    /** Foire queue cap. */
    public static final int MAX_QUEUE = 64;
    /** Weeks kept per player. */
    public static final int MAX_WEEKS = 64;
    /** Distinct visitors kept per host (unique counter). */
    public static final int MAX_VISITORS = 200;
    /** Foires planned in advance. */
    public static final int MAX_PLANNED = 24;
    /** Live bookkeeping caps. */
    public static final int MAX_ACTIVE_EVENTS = 16;
    /**
     * Per-event limit on the players kept in each active map and reached set; it is applied only
     * while loading.
     */
    public static final int MAX_ACTIVE_PLAYERS = 2000;

    /**
     * One pending proposal as held in the proposals list; every field is written by proposalsJson
     * and read back by readProposals under the same key name.
     */
    public static final class Proposal {
        public UUID id;
        public UUID player;
        public String name = "";
        public String title = "";
        public String placeKey = "";
        public String placeLabel = "";
        public String dim = "minecraft:overworld";
        public double x, y, z;
        public String type = "autre";
        public String content = "tout_public";
        public int slot;
        public long startAt;
        public long proposedAt;

        /** Short readable code, the first 8 hex digits of the uuid. */
        public String code() {
            // Takes the first 8 characters of the uuid text, so an id starting 1a2b3c4d- gives
            // "1a2b3c4d"; id must be set before calling.
            return id.toString().substring(0, 8);
        }
    }

    /**
     * One Foire queue row tied to a village number; queued(int) returns the first row for a given
     * village.
     */
    public static final class FoireEntry {
        public int village;
        public String villageName = "";
        public UUID owner;
        public String ownerName = "";
        public long at;
        /** Set once the entry is approved. */
        public boolean approved;
    }

    /**
     * Kept in insertion order; MAX_PROPOSALS is applied here only when loading, so code that adds
     * entries has to keep to it.
     */
    public final List<Proposal> proposals = new ArrayList<>();
    /**
     * Same as proposals: MAX_QUEUE is applied only when loading.
     */
    public final List<FoireEntry> foireQueue = new ArrayList<>();
    /** When each Foire last opened. */
    public final Map<Integer, Long> foireLast = new HashMap<>();
    /** Planned Foire slots (game time). */
    public final Set<Long> plannedFoires = new LinkedHashSet<>();

    /** Distinct calendar weeks a player hosted accepted Véillées (cumulative). */
    public final Map<UUID, Set<String>> veilleeWeeks = new HashMap<>();
    /** Distinct visitors hosted by this player (cumulative). */
    public final Map<UUID, Set<UUID>> hostVisitors = new HashMap<>();

    /**
     * Live bookkeeping (cleared when the event closes): who is present during
     * the event and who reached it.
     */
    public final Map<UUID, Map<UUID, Integer>> active = new LinkedHashMap<>();
    /**
     * Event id to the players who reached it; entries are created through reachedOf, which bounds
     * how many events are tracked.
     */
    public final Map<UUID, Set<UUID>> reached = new LinkedHashMap<>();
    /** Players already counted for this event. */
    public final Map<UUID, Set<UUID>> counted = new LinkedHashMap<>();
    /** IPs already counted for this event. */
    public final Map<UUID, Set<String>> countedIps = new LinkedHashMap<>();
    /** IP of the host, kept while the event lives. */
    public final Map<UUID, String> hostIp = new LinkedHashMap<>();
    /**
     * IP hash -> accounts seen on it. Persistent; bounded by MAX_IP_HASHES,
     * the oldest hashes are evicted first.
     */
    public final Map<String, Set<UUID>> ipAccounts = new LinkedHashMap<>();
    /** Above this many accounts on one hash, the IP is treated as a proxy. */
    public static final int PROXY_ACCOUNTS = 4;

    /** Salt mixed into IP hashes. */
    public String ipSalt = "";

    /** Fair state, stored as a raw JSON blob. */
    public JsonObject fairState = new JsonObject();
    /** Foires accepted as merchant per player. */
    public final Map<UUID, Integer> fairMerchants = new HashMap<>();
    /** Soirees hosted per player. */
    public final Map<UUID, Integer> soirHosted = new HashMap<>();
    /** Events for which the 10 minute reminder was sent. */
    public final Set<UUID> reminded10 = new LinkedHashSet<>();
    /**
     * Cap on reminded10: firstReminder10 evicts the oldest event id when it is reached, and
     * loading stops reading at it.
     */
    public static final int MAX_REMINDED = 64;

    /**
     * Cap on how many players each cumulative table holds (veilleeWeeks, hostVisitors,
     * fairMerchants, soirHosted); a player new to a full table is not recorded and gets 0.
     */
    public static final int MAX_PLAYERS = 20000;

    /**
     * Set only by get() before load(); while it is null, load and save do nothing.
     */
    private Path file;
    /**
     * Set by markDirty and cleared only by a save whose write succeeds, so after a failed write
     * the next flush tries again.
     */
    private boolean dirty;

    private static RitualStore instance;
    /**
     * Server the cached instance was resolved for; get() reuses the instance while the same server
     * object is running.
     */
    private static MinecraftServer owner;

    /**
     * Returns null when no server is running or its world path cannot be resolved. When the server
     * object changes, it resolves the file path again and builds and loads a new store only if
     * that path differs from the cached store's file or nothing is cached. A new server object on
     * the same world therefore keeps the data already in memory.
     */
    public static RitualStore get() {
        MinecraftServer server = Ranks.getServer();
        if (server == null) return null;
        if (server == owner && instance != null) return instance;
        owner = server;
        Path f;
        try {
            f = server.getWorldPath(LevelResource.ROOT).resolve("ranks").resolve("rendezvous.json");
        } catch (RuntimeException e) {
            return null;
        }
        if (instance == null || !f.equals(instance.file)) {
            RitualStore s = new RitualStore();
            s.file = f;
            s.load();
            instance = s;
        }
        return instance;
    }

    /**
     * Only sets the flag; nothing is written until flush or save.
     */
    public void markDirty() {
        dirty = true;
    }

    /**
     * Cheap to call often: it writes only if something was marked dirty since the last successful
     * save.
     */
    public void flush() {
        if (dirty) save();
    }

    /** Lookup by full id or by the short code. */
    public Proposal proposal(String code) {
        // Null input returns null. Otherwise it compares case-insensitively against both the
        // 8-character short code and the full id, in list order, so when two proposals share a
        // short code the earlier one is returned.
        if (code == null) return null;
        for (Proposal p : proposals) {
            if (p.code().equalsIgnoreCase(code) || p.id.toString().equalsIgnoreCase(code)) return p;
        }
        return null;
    }

    /**
     * Returns the player's first proposal in list order, or null; each proposal in the list needs
     * a non-null player.
     */
    public Proposal proposalOf(UUID player) {
        for (Proposal p : proposals) {
            if (p.player.equals(player)) return p;
        }
        return null;
    }

    public FoireEntry queued(int village) {
        for (FoireEntry e : foireQueue) if (e.village == village) return e;
        return null;
    }

    /** Records one distinct calendar week of hosted veillée; returns the cumulative number. */
    public int addVeilleeWeek(UUID player, String week) {
        // Weeks are distinct strings, so recording the same week twice leaves the count unchanged
        // and does not mark dirty. A player new to a table that already holds MAX_PLAYERS entries
        // gets 0 and nothing is stored. Once 64 weeks are held, new weeks are ignored and 64 is
        // returned.
        Set<String> s = veilleeWeeks.get(player);
        if (s == null) {
            if (veilleeWeeks.size() >= MAX_PLAYERS) return 0;
            s = new LinkedHashSet<>();
            veilleeWeeks.put(player, s);
        }
        if (s.size() >= MAX_WEEKS) return s.size();
        if (s.add(week)) markDirty();
        return s.size();
    }

    /** Records one distinct visitor on a host; returns the cumulative number. */
    public int addHostVisitor(UUID host, UUID visitor) {
        // Same rules as addVeilleeWeek, using visitor ids and MAX_VISITORS: a host already holding
        // 200 visitors gets 200 back for a new visitor, and a repeat visitor leaves the count
        // where it was.
        Set<UUID> s = hostVisitors.get(host);
        if (s == null) {
            if (hostVisitors.size() >= MAX_PLAYERS) return 0;
            s = new LinkedHashSet<>();
            hostVisitors.put(host, s);
        }
        if (s.size() >= MAX_VISITORS) return s.size();
        if (s.add(visitor)) markDirty();
        return s.size();
    }

    /** Counts one more Foire as merchant. Returns the total. */
    public int addFairMerchant(UUID player) {
        return addCount(fairMerchants, player);
    }

    /** Counts one more evening hosted. Returns the total. */
    public int addSoirHosted(UUID player) {
        return addCount(soirHosted, player);
    }

    private int addCount(Map<UUID, Integer> m, UUID player) {
        // A player new to a full table gets 0 and is not stored; players already in the table are
        // always updated.
        if (!m.containsKey(player) && m.size() >= MAX_PLAYERS) return 0;
        // The counter stops at 10 000: a player at 9 999 moves to 10 000, and later calls keep
        // returning 10 000 while still marking the store dirty.
        int n = Math.min(10_000, m.getOrDefault(player, 0) + 1);
        m.put(player, n);
        markDirty();
        return n;
    }

    /** True only the first time for an event (10 minute reminder). */
    public boolean firstReminder10(UUID event) {
        // An event already recorded returns false, so the reminder fires once per event id while
        // that id is among the last MAX_REMINDED kept.
        if (reminded10.contains(event)) return false;
        // Bounded: drop the oldest if full.
        while (reminded10.size() >= MAX_REMINDED) reminded10.remove(reminded10.iterator().next());
        reminded10.add(event);
        // Writes the file at once instead of only marking dirty, so the mark is on disk before
        // true is returned; if the write fails, save only logs it.
        save();
        return true;
    }

    /**
     * Creates the event's map on first use and returns it live, so callers put players into it
     * directly and must mark dirty themselves. When 16 events are already tracked, the event
     * inserted earliest is removed first, because the LinkedHashMap keeps insertion order: asking
     * for a 17th event evicts the first one recorded.
     */
    public Map<UUID, Integer> activeOf(UUID event) {
        Map<UUID, Integer> m = active.get(event);
        if (m == null) {
            while (active.size() >= MAX_ACTIVE_EVENTS) active.remove(active.keySet().iterator().next());
            // The inner map is a plain HashMap, so the order of players within an event is not
            // preserved.
            m = new HashMap<>();
            active.put(event, m);
        }
        return m;
    }

    /**
     * Same eviction as activeOf, but it trims only reached; an evicted event can keep entries in
     * active, counted, countedIps and hostIp until forget is called for it.
     */
    public Set<UUID> reachedOf(UUID event) {
        Set<UUID> s = reached.get(event);
        if (s == null) {
            while (reached.size() >= MAX_ACTIVE_EVENTS) reached.remove(reached.keySet().iterator().next());
            s = new LinkedHashSet<>();
            reached.put(event, s);
        }
        return s;
    }

    /** Drops every live map of a closed event (cumulative counters are untouched). */
    public void forget(UUID event) {
        // Marks dirty even when the event had no live data; the cumulative tables and ipAccounts
        // are left as they are.
        active.remove(event);
        reached.remove(event);
        counted.remove(event);
        countedIps.remove(event);
        hostIp.remove(event);
        markDirty();
    }

    // ---- persistence ----

    private void load() {
        // Without a file every collection stays at its empty default, which is the normal
        // first-run case.
        if (file == null || !Files.exists(file)) return;
        try {
            // Sections fill the existing collections in this order, so if a later section throws
            // outside its per-row guards, the sections already read stay loaded and the rest stay
            // empty.
            JsonObject o = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            readProposals(o);
            readFoire(o);
            readUuidSets(o, "veilleeWeeks", veilleeWeeks);
            readVisitors(o);
            // Goes through activeOf, so the MAX_ACTIVE_EVENTS eviction also applies while loading.
            readRuntime(o);
            readIps(o);
            readFairAndSoir(o);
        } catch (Exception e) {
            Ranks.LOGGER.warn("rendezvous.json unreadable, starting empty: {}", e.toString());
        }
    }

    private void readProposals(JsonObject o) {
        if (!o.has("proposals") || !o.get("proposals").isJsonArray()) return;
        for (JsonElement el : o.getAsJsonArray("proposals")) {
            // Rows past MAX_PROPOSALS are not loaded, so they are gone from disk after the next
            // save.
            if (proposals.size() >= MAX_PROPOSALS) break;
            try {
                JsonObject j = el.getAsJsonObject();
                Proposal p = new Proposal();
                // A missing or malformed required field (id, player, x, y, z, slot, startAt,
                // proposedAt) throws, and only that row is skipped.
                p.id = UUID.fromString(j.get("id").getAsString());
                p.player = UUID.fromString(j.get("player").getAsString());
                // String fields go through str and become "" when absent, replacing the defaults
                // set in Proposal, so a row without dim ends up with "" rather than
                // minecraft:overworld.
                p.name = str(j, "name");
                p.title = str(j, "title");
                p.placeKey = str(j, "placeKey");
                p.placeLabel = str(j, "placeLabel");
                p.dim = str(j, "dim");
                p.type = str(j, "type");
                p.content = str(j, "content");
                p.x = j.get("x").getAsDouble();
                p.y = j.get("y").getAsDouble();
                p.z = j.get("z").getAsDouble();
                p.slot = j.get("slot").getAsInt();
                p.startAt = j.get("startAt").getAsLong();
                p.proposedAt = j.get("proposedAt").getAsLong();
                proposals.add(p);
            } catch (RuntimeException e) {
                // skip one bad row, keep the rest
            }
        }
    }

    private void readFoire(JsonObject o) {
        if (o.has("foireQueue") && o.get("foireQueue").isJsonArray()) {
            for (JsonElement el : o.getAsJsonArray("foireQueue")) {
                if (foireQueue.size() >= MAX_QUEUE) break;
                try {
                    JsonObject j = el.getAsJsonObject();
                    FoireEntry e = new FoireEntry();
                    e.village = j.get("village").getAsInt();
                    e.villageName = str(j, "villageName");
                    e.owner = UUID.fromString(j.get("owner").getAsString());
                    e.ownerName = str(j, "ownerName");
                    e.at = j.get("at").getAsLong();
                    // approved is optional on disk because foireJson writes it only when true; a
                    // missing key reads as false.
                    e.approved = j.has("approved") && j.get("approved").getAsBoolean();
                    foireQueue.add(e);
                } catch (RuntimeException ignored) {
                }
            }
        }
        if (o.has("foireLast") && o.get("foireLast").isJsonObject()) {
            for (Map.Entry<String, JsonElement> en : o.getAsJsonObject("foireLast").entrySet()) {
                try {
                    // Keys are village numbers stored as decimal strings by save; a non-numeric
                    // key or value skips only that entry.
                    foireLast.put(Integer.parseInt(en.getKey()), en.getValue().getAsLong());
                } catch (RuntimeException ignored) {
                }
            }
        }
        if (o.has("plannedFoires") && o.get("plannedFoires").isJsonArray()) {
            for (JsonElement el : o.getAsJsonArray("plannedFoires")) {
                try {
                    // Times past MAX_PLANNED are dropped, and duplicate times collapse in the set.
                    if (plannedFoires.size() < MAX_PLANNED) plannedFoires.add(el.getAsLong());
                } catch (RuntimeException ignored) {
                }
            }
        }
    }

    private void readFairAndSoir(JsonObject o) {
        if (o.has("fairState") && o.get("fairState").isJsonObject()) {
            // The parsed object is kept as it is and written back by save with any changes callers
            // made to it.
            fairState = o.getAsJsonObject("fairState");
        }
        readCounts(o, "fairMerchants", fairMerchants);
        readCounts(o, "soirHosted", soirHosted);
        if (o.has("reminded10") && o.get("reminded10").isJsonArray()) {
            for (JsonElement el : o.getAsJsonArray("reminded10")) {
                try {
                    // Invalid ids are skipped, and at most MAX_REMINDED ids are kept, in file
                    // order.
                    if (reminded10.size() < MAX_REMINDED) reminded10.add(UUID.fromString(el.getAsString()));
                } catch (RuntimeException ignored) {
                }
            }
        }
    }

    /**
     * Reads an object of uuid keys to integers. A bad key or a non-numeric value skips just that
     * entry, reading stops at MAX_PLAYERS, and values are taken as stored without the 10 000
     * ceiling that addCount applies.
     */
    private static void readCounts(JsonObject o, String key, Map<UUID, Integer> out) {
        if (!o.has(key) || !o.get(key).isJsonObject()) return;
        for (Map.Entry<String, JsonElement> en : o.getAsJsonObject(key).entrySet()) {
            if (out.size() >= MAX_PLAYERS) break;
            try {
                out.put(UUID.fromString(en.getKey()), en.getValue().getAsInt());
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Inverse of readCounts: each uuid becomes a string key holding its count as a number.
     */
    private static JsonObject countsJson(Map<UUID, Integer> m) {
        JsonObject j = new JsonObject();
        for (Map.Entry<UUID, Integer> en : m.entrySet()) j.addProperty(en.getKey().toString(), en.getValue());
        return j;
    }

    /**
     * Reads an object of uuid keys to arrays of strings, keeping at most MAX_WEEKS strings per
     * key. An invalid uuid key or a non-array value skips that whole row.
     */
    private static void readUuidSets(JsonObject o, String key, Map<UUID, Set<String>> out) {
        if (!o.has(key) || !o.get(key).isJsonObject()) return;
        for (Map.Entry<String, JsonElement> en : o.getAsJsonObject(key).entrySet()) {
            if (out.size() >= MAX_PLAYERS) break;
            try {
                Set<String> s = new LinkedHashSet<>();
                for (JsonElement el : en.getValue().getAsJsonArray()) {
                    if (s.size() >= MAX_WEEKS) break;
                    s.add(el.getAsString());
                }
                out.put(UUID.fromString(en.getKey()), s);
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Like readUuidSets, but the values are uuids, capped at MAX_VISITORS per host. One invalid
     * visitor id throws out of the inner loop and discards that host's whole row.
     */
    private void readVisitors(JsonObject o) {
        if (!o.has("hostVisitors") || !o.get("hostVisitors").isJsonObject()) return;
        for (Map.Entry<String, JsonElement> en : o.getAsJsonObject("hostVisitors").entrySet()) {
            if (hostVisitors.size() >= MAX_PLAYERS) break;
            try {
                Set<UUID> s = new LinkedHashSet<>();
                for (JsonElement el : en.getValue().getAsJsonArray()) {
                    if (s.size() >= MAX_VISITORS) break;
                    s.add(UUID.fromString(el.getAsString()));
                }
                hostVisitors.put(UUID.fromString(en.getKey()), s);
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Restores the live per-event maps and sets that save writes out.
     */
    private void readRuntime(JsonObject o) {
        if (o.has("active") && o.get("active").isJsonObject()) {
            for (Map.Entry<String, JsonElement> en : o.getAsJsonObject("active").entrySet()) {
                try {
                    Map<UUID, Integer> m = activeOf(UUID.fromString(en.getKey()));
                    for (Map.Entry<String, JsonElement> p : en.getValue().getAsJsonObject().entrySet()) {
                        // Caps each event at MAX_ACTIVE_PLAYERS. A bad player entry ends that
                        // event's loop, but the entries already put into the live map from
                        // activeOf stay.
                        if (m.size() >= MAX_ACTIVE_PLAYERS) break;
                        m.put(UUID.fromString(p.getKey()), p.getValue().getAsInt());
                    }
                } catch (RuntimeException ignored) {
                }
            }
        }
        readRuntimeSets(o, "reached", reached);
        readRuntimeSets(o, "counted", counted);
        if (o.has("countedIps") && o.get("countedIps").isJsonObject()) {
            for (Map.Entry<String, JsonElement> en : o.getAsJsonObject("countedIps").entrySet()) {
                try {
                    Set<String> s = new LinkedHashSet<>();
                    for (JsonElement el : en.getValue().getAsJsonArray()) {
                        // At most 100 addresses are kept per event.
                        if (s.size() >= 100) break;
                        s.add(el.getAsString());
                    }
                    // The event limit is checked only after the list is built, so extra events in
                    // the file are read and then dropped.
                    if (countedIps.size() < MAX_ACTIVE_EVENTS) countedIps.put(UUID.fromString(en.getKey()), s);
                } catch (RuntimeException ignored) {
                }
            }
        }
    }

    private void readIps(JsonObject o) {
        // ipSalt keeps its empty default when the key is absent; a value that is not a string
        // throws out of readIps and is caught by load.
        if (o.has("ipSalt")) ipSalt = o.get("ipSalt").getAsString();
        if (o.has("hostIp") && o.get("hostIp").isJsonObject()) {
            for (Map.Entry<String, JsonElement> en : o.getAsJsonObject("hostIp").entrySet()) {
                try {
                    // Host addresses past MAX_ACTIVE_EVENTS are skipped.
                    if (hostIp.size() < MAX_ACTIVE_EVENTS) hostIp.put(UUID.fromString(en.getKey()), en.getValue().getAsString());
                } catch (RuntimeException ignored) {
                }
            }
        }
        if (o.has("ipAccounts") && o.get("ipAccounts").isJsonObject()) {
            for (Map.Entry<String, JsonElement> en : o.getAsJsonObject("ipAccounts").entrySet()) {
                if (ipAccounts.size() >= MAX_IP_HASHES) break;
                try {
                    Set<UUID> s = new LinkedHashSet<>();
                    for (JsonElement el : en.getValue().getAsJsonArray()) {
                        // Stops after PROXY_ACCOUNTS + 1 accounts, five, which is the most
                        // noteAccount can store, so a hash already over the proxy line reloads as
                        // over it.
                        if (s.size() > PROXY_ACCOUNTS) break;
                        s.add(UUID.fromString(el.getAsString()));
                    }
                    ipAccounts.put(en.getKey(), s);
                } catch (RuntimeException ignored) {
                }
            }
        }
    }

    /** Hard cap on the IP table. */
    public static final int MAX_IP_HASHES = 5000;

    /** Records that an account was seen on this IP hash; true while under the proxy line. */
    public boolean noteAccount(String hash, UUID player) {
        // With PROXY_ACCOUNTS at 4, a hash holding four accounts accepts a fifth new one and
        // returns false. Later new accounts are not stored and also get false. An account already
        // on a hash with three entries returns true without marking dirty. A new hash evicts the
        // oldest inserted hash once 5000 are held.
        Set<UUID> s = ipAccounts.get(hash);
        if (s == null) {
            while (ipAccounts.size() >= MAX_IP_HASHES) ipAccounts.remove(ipAccounts.keySet().iterator().next());
            s = new LinkedHashSet<>();
            ipAccounts.put(hash, s);
        }
        // Adding stops at PROXY_ACCOUNTS + 1 entries, which keeps each set small while still
        // recording that the hash crossed the line.
        if (s.size() <= PROXY_ACCOUNTS && s.add(player)) markDirty();
        return s.size() <= PROXY_ACCOUNTS;
    }

    /**
     * Reader for reached and counted: at most MAX_ACTIVE_EVENTS events with at most
     * MAX_ACTIVE_PLAYERS ids each, and an invalid id discards that event's whole row. Unlike
     * activeOf, it fills the map directly with no eviction.
     */
    private static void readRuntimeSets(JsonObject o, String key, Map<UUID, Set<UUID>> out) {
        if (!o.has(key) || !o.get(key).isJsonObject()) return;
        for (Map.Entry<String, JsonElement> en : o.getAsJsonObject(key).entrySet()) {
            if (out.size() >= MAX_ACTIVE_EVENTS) break;
            try {
                Set<UUID> s = new LinkedHashSet<>();
                for (JsonElement el : en.getValue().getAsJsonArray()) {
                    if (s.size() >= MAX_ACTIVE_PLAYERS) break;
                    s.add(UUID.fromString(el.getAsString()));
                }
                out.put(UUID.fromString(en.getKey()), s);
            } catch (RuntimeException ignored) {
            }
        }
    }

    private static String str(JsonObject j, String k) {
        // Returns "" for a missing key or a JSON null; a value that is an object throws, and the
        // row readers catch that.
        return j.has(k) && !j.get(k).isJsonNull() ? j.get(k).getAsString() : "";
    }

    /**
     * Rebuilds the whole document from memory and overwrites the file in one write, whatever the
     * dirty flag says; within this class, flush and firstReminder10 call it. The flag is cleared
     * only after the write succeeds. Any failure, including creating the ranks folder, is logged
     * and leaves the flag as it was.
     */
    public void save() {
        if (file == null) return;
        JsonObject o = new JsonObject();
        o.add("proposals", proposalsJson());
        o.add("foireQueue", foireJson());
        JsonObject last = new JsonObject();
        for (Map.Entry<Integer, Long> en : foireLast.entrySet()) {
            last.addProperty(String.valueOf(en.getKey()), en.getValue());
        }
        o.add("foireLast", last);
        JsonArray planned = new JsonArray();
        for (long t : plannedFoires) planned.add(t);
        o.add("plannedFoires", planned);
        JsonObject weeks = new JsonObject();
        for (Map.Entry<UUID, Set<String>> en : veilleeWeeks.entrySet()) {
            JsonArray a = new JsonArray();
            for (String w : en.getValue()) a.add(w);
            weeks.add(en.getKey().toString(), a);
        }
        o.add("veilleeWeeks", weeks);
        o.add("hostVisitors", uuidSets(hostVisitors));
        JsonObject act = new JsonObject();
        for (Map.Entry<UUID, Map<UUID, Integer>> en : active.entrySet()) {
            JsonObject m = new JsonObject();
            for (Map.Entry<UUID, Integer> p : en.getValue().entrySet()) {
                m.addProperty(p.getKey().toString(), p.getValue());
            }
            act.add(en.getKey().toString(), m);
        }
        o.add("active", act);
        o.add("reached", uuidSets(reached));
        o.add("counted", uuidSets(counted));
        JsonObject ips = new JsonObject();
        for (Map.Entry<UUID, Set<String>> en : countedIps.entrySet()) {
            JsonArray a = new JsonArray();
            for (String s : en.getValue()) a.add(s);
            ips.add(en.getKey().toString(), a);
        }
        o.add("countedIps", ips);
        o.addProperty("ipSalt", ipSalt);
        JsonObject hip = new JsonObject();
        for (Map.Entry<UUID, String> en : hostIp.entrySet()) hip.addProperty(en.getKey().toString(), en.getValue());
        o.add("hostIp", hip);
        o.add("ipAccounts", uuidSetsByString(ipAccounts));
        // A null fairState is written as an empty object.
        o.add("fairState", fairState == null ? new JsonObject() : fairState);
        o.add("fairMerchants", countsJson(fairMerchants));
        o.add("soirHosted", countsJson(soirHosted));
        JsonArray rem = new JsonArray();
        for (UUID u : reminded10) rem.add(u.toString());
        o.add("reminded10", rem);
        try {
            // Creates the ranks folder on the first save.
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(o));
            dirty = false;
        } catch (Exception e) {
            Ranks.LOGGER.warn("rendezvous.json not saved: {}", e.toString());
        }
    }

    private JsonArray proposalsJson() {
        JsonArray arr = new JsonArray();
        for (Proposal p : proposals) {
            JsonObject j = new JsonObject();
            j.addProperty("id", p.id.toString());
            j.addProperty("player", p.player.toString());
            j.addProperty("name", p.name);
            j.addProperty("title", p.title);
            j.addProperty("placeKey", p.placeKey);
            j.addProperty("placeLabel", p.placeLabel);
            j.addProperty("dim", p.dim);
            j.addProperty("x", p.x);
            j.addProperty("y", p.y);
            j.addProperty("z", p.z);
            j.addProperty("type", p.type);
            j.addProperty("content", p.content);
            j.addProperty("slot", p.slot);
            j.addProperty("startAt", p.startAt);
            j.addProperty("proposedAt", p.proposedAt);
            arr.add(j);
        }
        return arr;
    }

    private JsonArray foireJson() {
        JsonArray arr = new JsonArray();
        for (FoireEntry e : foireQueue) {
            JsonObject j = new JsonObject();
            j.addProperty("village", e.village);
            j.addProperty("villageName", e.villageName);
            j.addProperty("owner", e.owner.toString());
            j.addProperty("ownerName", e.ownerName);
            j.addProperty("at", e.at);
            // Written only when true; readFoire reads the missing key as false.
            if (e.approved) j.addProperty("approved", true);
            arr.add(j);
        }
        return arr;
    }

    /**
     * Writes ipAccounts with its hash strings as keys, each mapped to an array of uuid strings.
     */
    private static JsonObject uuidSetsByString(Map<String, Set<UUID>> map) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, Set<UUID>> en : map.entrySet()) {
            JsonArray a = new JsonArray();
            for (UUID u : en.getValue()) a.add(u.toString());
            o.add(en.getKey(), a);
        }
        return o;
    }

    /**
     * Shared writer for hostVisitors, reached and counted: each uuid key maps to an array of uuid
     * strings, the format that readVisitors and readRuntimeSets read back.
     */
    private static JsonObject uuidSets(Map<UUID, Set<UUID>> map) {
        JsonObject o = new JsonObject();
        for (Map.Entry<UUID, Set<UUID>> en : map.entrySet()) {
            JsonArray a = new JsonArray();
            for (UUID u : en.getValue()) a.add(u.toString());
            o.add(en.getKey().toString(), a);
        }
        return o;
    }
}

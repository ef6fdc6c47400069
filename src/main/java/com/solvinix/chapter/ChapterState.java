/*
 * Holds all Chapter state in static fields: a run per chapter id, the current chapter, global
 * flags and laurels. init resets everything and loads it from the world's JSON file, and it must
 * run before any save. After a change, callers call markDirty and then flush; flush builds the
 * JSON on the calling thread and hands the text to a single background thread. That thread writes
 * a temporary file and moves it over the real one. flushNow is the final save: it waits for the
 * write and turns every later flush into a no-op.
 */
package com.solvinix.chapter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvinix.Ranks;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** State store for Chapters -- a versioned JSON file (ranks/chapitres.json), written atomically
 *  off-thread; an unreadable file is kept as .bad at the next save.
 *
 *  <p>BOUNDED: per-chapter player map, household map, per-player string sets, flags, laurels and the
 *  run map all have hard caps. */
final class ChapterState {
    /**
     * Only static members; the class is never instantiated.
     */
    private ChapterState() {}

    // --- cycle phase -------------------------------------------------------------------------
    static final byte IDLE = 0, RUNNING = 1, PAUSED = 2, ENDED = 3;

    // --- bounds ------------------------------------------------------------------------------
    static final int MAX_PLAYERS = 20_000;        // per chapter
    static final int MAX_KEYS = 512;              // caps each per-player string set
    static final int MAX_RUNS = 32;               // chapters with state; the oldest is evicted past it
    static final int MAX_FLAGS = 64;
    static final int MAX_BOURGS = 4096;
    /**
     * Defined from MAX_PLAYERS, so changing the player cap also changes the household cap.
     */
    static final int MAX_HOUSEHOLDS = MAX_PLAYERS;
    static final int MAX_LAURELS = 16;

    // --- boards ------------------------------------------------------------------------------
    static final int BOARDS = 4;
    /**
     * Board indexes for PlayerRec.board; any value other than 0, 1 or 2 falls through to the
     * godchildren count.
     */
    static final int B_VOYAGEURS = 0, B_ANIMATEURS = 1, B_FACTEURS = 2, B_PARRAINS = 3;

    // --- per-player contributions within ONE chapter -----------------------------------------
    static final class PlayerRec {
        String name = "";
        /**
         * Sized 8, 5 and 5; on load readInts fills only these slots, ignores extra JSON entries,
         * leaves missing ones at 0 and clamps negatives to 0.
         */
        int[] contrib = new int[8];
        int[] letters = new int[5];
        int[] active = new int[5];
        /**
         * Sets count distinct keys: adding the same key twice leaves the board value unchanged,
         * and insertion order keeps the saved order stable.
         */
        final Set<String> letterKeys = new LinkedHashSet<>();
        final Set<String> godchildren = new LinkedHashSet<>();
        final Set<String> hostNew = new LinkedHashSet<>();
        int voyageurs;
        /**
         * playerJson omits an empty house, and readPlayer defaults it back to "".
         */
        String house = "";               // "" = none
        /**
         * Only the first 32 stamps are kept on load.
         */
        final Map<String, Long> stamps = new LinkedHashMap<>();
        boolean badge;
        long lastContrib;

        /** This player's value on the given board. */
        int board(int board) {
            // Voyageurs is a stored counter, while the other three boards are the sizes of the
            // matching key sets.
            return switch (board) {
                case B_VOYAGEURS -> voyageurs;
                case B_ANIMATEURS -> hostNew.size();
                case B_FACTEURS -> letterKeys.size();
                default -> godchildren.size();
            };
        }

        /** True once any contribution counter is positive. */
        boolean contributed() {
            // Only contrib is checked; letters, active and the key sets do not count.
            for (int v : contrib) {
                if (v > 0) return true;
            }
            return false;
        }
    }

    // --- one encounter of one chapter --------------------------------------------------------
    static final class Run {
        String chapterId = "";
        /**
         * Holds one of IDLE..ENDED; readRun clamps loaded values into that range.
         */
        byte status = IDLE;
        long startedAt, pausedAt, endedAt, goalReachedAt, plaqueUntil;
        /**
         * Four act shifts; readLongs clamps loaded values to zero or more.
         */
        long[] actShift = new long[4];
        int forcedAct, announcedAct;
        int[] progress = new int[8];
        /**
         * At most 9 names are kept on load.
         */
        final List<String> benefactors = new ArrayList<>();
        final Map<UUID, PlayerRec> players = new HashMap<>();
        /** Household name -> 8 counters. Bounded by MAX_HOUSEHOLDS. */
        final Map<String, int[]> households = new HashMap<>();
        UUID inaugurationEvent;
        boolean cratePool = true, archivePool = true;
        /**
         * Integer keys are saved as decimal string keys and parsed back with Integer.parseInt; on
         * load, non-numeric keys are skipped and at most 4096 entries are kept.
         */
        final Map<Integer, Long> crierRead = new HashMap<>();

        /**
         * Returns the existing record, or creates one if there is room; callers must handle null,
         * which comes back only for an unknown player once the map holds MAX_PLAYERS.
         */
        PlayerRec rec(UUID id, String name) {
            PlayerRec r = players.get(id);
            if (r == null) {
                if (players.size() >= MAX_PLAYERS) return null; // bounded; tracked players keep updating
                r = new PlayerRec();
                players.put(id, r);
            }
            // A null or empty name keeps the last stored name, so anonymous updates don't wipe it.
            if (name != null && !name.isEmpty()) r.name = name;
            return r;
        }
    }

    record Laurel(UUID uuid, String name, int board, int rank) {}

    /**
     * LinkedHashMap keeps insertion order, which decides both which run is evicted first and the
     * order runs are saved in.
     */
    static final Map<String, Run> runs = new LinkedHashMap<>();
    /** The current chapter ("" = none). */
    static String current = "";
    /**
     * Capped at MAX_FLAGS on load; extra flags are dropped silently.
     */
    static final Set<String> flags = new LinkedHashSet<>();
    static final List<Laurel> laurels = new ArrayList<>();
    /**
     * Saved and loaded as an int, defaulting to 0.
     */
    static int laurelsFrom;

    /**
     * Null before init and after flushNow; flush and flushNow return early while it is null.
     */
    private static Path file;
    private static boolean dirty;
    /**
     * Set when the last load threw; the next write then moves the existing file aside first.
     */
    private static boolean loadFailed;

    /**
     * Callers must call this after changing state, or a non-forced flush writes nothing.
     */
    static void markDirty() { dirty = true; }

    /**
     * Gets or creates the run for a chapter id. At the cap, the first key in insertion order is
     * removed; fetching an existing run does not move it forward. For example, with 32 runs
     * stored, asking for a new id removes the first-inserted run and appends the new one at the
     * end.
     */
    static Run run(String chapterId) {
        Run r = runs.get(chapterId);
        if (r == null) {
            while (runs.size() >= MAX_RUNS) runs.remove(runs.keySet().iterator().next());
            r = new Run();
            r.chapterId = chapterId;
            runs.put(chapterId, r);
        }
        return r;
    }

    /**
     * Returns null when no chapter is current, when its run is missing, or when its status is IDLE
     * or ENDED.
     */
    static Run active() {
        Run r = current.isEmpty() ? null : runs.get(current);
        return r != null && (r.status == RUNNING || r.status == PAUSED) ? r : null;
    }

    // --- persistence (atomic write; an unreadable file is kept as .bad at the next save) ------
    private static final Gson GSON = new GsonBuilder().create();
    /**
     * One thread runs writes in the order they were queued. It is a daemon so it does not keep the
     * JVM alive, which is why flushNow waits for its final write.
     */
    private static final ExecutorService IO =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "Ranks-Chapitres-IO");
                t.setDaemon(true);
                return t;
            });

    /**
     * Clears every static field before loading, so state from an earlier world never leaks into
     * this one. Parsing happens in file order, so if an error is thrown, whatever was read before
     * it stays loaded and loadFailed is set.
     */
    static void init(Path worldDir) {
        file = worldDir.resolve("ranks").resolve("chapitres.json");
        runs.clear();
        flags.clear();
        laurels.clear();
        current = "";
        laurelsFrom = 0;
        dirty = false;
        loadFailed = false;
        // A missing file is not a failure: state stays empty and loadFailed stays false.
        if (!Files.exists(file)) return;
        try {
            // A top-level value that is not an object throws here and counts as an unreadable
            // file.
            JsonObject o = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            current = ChapterConfig.str(o, "current", "");
            laurelsFrom = ChapterConfig.num(o, "laurelsFrom", 0);
            if (o.has("flags")) for (JsonElement e : o.getAsJsonArray("flags")) {
                if (flags.size() < MAX_FLAGS) flags.add(e.getAsString());
            }
            if (o.has("laurels")) for (JsonElement e : o.getAsJsonArray("laurels")) readLaurel(e.getAsJsonObject());
            // readRun has no outer try, so a malformed field such as a non-array "players" aborts
            // the whole load into the catch below.
            if (o.has("runs")) for (JsonElement e : o.getAsJsonArray("runs")) readRun(e.getAsJsonObject());
        } catch (Exception e) {
            loadFailed = true;
            Ranks.LOGGER.error("[chapitres] chapitres.json unreadable (kept as .bad at the next save): {}", e.toString());
        }
    }

    /**
     * A missing or malformed id drops just this laurel; board defaults to 0 and rank to 1.
     */
    private static void readLaurel(JsonObject j) {
        try {
            if (laurels.size() < MAX_LAURELS) laurels.add(new Laurel(
                    UUID.fromString(j.get("id").getAsString()), ChapterConfig.str(j, "name", ""),
                    ChapterConfig.num(j, "board", 0), ChapterConfig.num(j, "rank", 1)));
        } catch (Exception ignored) {}
    }

    /**
     * Builds a fresh Run instead of using run(), so loading never evicts anything. Runs with an
     * empty id, or any past MAX_RUNS, are skipped. A repeated id replaces the earlier run but
     * keeps its original position in the map.
     */
    private static void readRun(JsonObject j) {
        Run r = new Run();
        r.chapterId = ChapterConfig.str(j, "chapter", "");
        if (r.chapterId.isEmpty() || runs.size() >= MAX_RUNS) return;
        // Clamps status into IDLE..ENDED; for example, 7 becomes 3 (ENDED) and -1 becomes 0
        // (IDLE).
        r.status = (byte) Math.max(IDLE, Math.min(ENDED, ChapterConfig.num(j, "status", IDLE)));
        r.startedAt = lng(j, "startedAt");
        r.pausedAt = lng(j, "pausedAt");
        readLongs(j, "actShift", r.actShift);
        r.endedAt = lng(j, "endedAt");
        r.goalReachedAt = lng(j, "goalReachedAt");
        r.plaqueUntil = lng(j, "plaqueUntil");
        r.forcedAct = ChapterConfig.num(j, "forcedAct", 0);
        r.announcedAct = ChapterConfig.num(j, "announcedAct", 0);
        r.cratePool = ChapterConfig.bool(j, "cratePool", true);
        r.archivePool = ChapterConfig.bool(j, "archivePool", true);
        readInts(j, "progress", r.progress);
        if (j.has("benefactors")) for (JsonElement e : j.getAsJsonArray("benefactors")) {
            if (r.benefactors.size() < 9) r.benefactors.add(e.getAsString());
        }
        // A malformed UUID leaves inaugurationEvent null.
        try { if (j.has("inauguration")) r.inaugurationEvent = UUID.fromString(j.get("inauguration").getAsString()); }
        catch (Exception ignored) {}
        if (j.has("crier")) for (Map.Entry<String, JsonElement> e : j.getAsJsonObject("crier").entrySet()) {
            try { if (r.crierRead.size() < 4096) r.crierRead.put(Integer.parseInt(e.getKey()), e.getValue().getAsLong()); }
            catch (Exception ignored) {}
        }
        // Households are read before players; each part has its own cap.
        if (j.has("households")) readHouseholds(j.getAsJsonObject("households"), r);
        if (j.has("players")) for (JsonElement e : j.getAsJsonArray("players")) readPlayer(e.getAsJsonObject(), r);
        runs.put(r.chapterId, r);
    }

    /**
     * Keeps up to 8 counters per household, clamped to zero or more; an entry that is not an array
     * is skipped, and reading stops once MAX_HOUSEHOLDS is reached.
     */
    private static void readHouseholds(JsonObject b, Run r) {
        for (Map.Entry<String, JsonElement> e : b.entrySet()) {
            if (r.households.size() >= MAX_HOUSEHOLDS) break;
            try {
                int[] v = new int[8];
                JsonArray a = e.getValue().getAsJsonArray();
                for (int i = 0; i < a.size() && i < v.length; i++) v[i] = Math.max(0, a.get(i).getAsInt());
                r.households.put(e.getKey(), v);
            } catch (Exception ignored) {}
        }
    }

    /**
     * An absent or non-array key leaves the defaults untouched; an element that fails to parse
     * leaves its slot unchanged.
     */
    private static void readLongs(JsonObject o, String k, long[] out) {
        if (!o.has(k) || !o.get(k).isJsonArray()) return;
        JsonArray a = o.getAsJsonArray(k);
        for (int i = 0; i < a.size() && i < out.length; i++) {
            try { out[i] = Math.max(0L, a.get(i).getAsLong()); } catch (Exception ignored) {}
        }
    }

    /**
     * Any exception, such as a bad UUID or a non-numeric stamp, drops the whole player, since
     * nothing is added to the run until the last step. Unlike the arrays, "v" is stored without
     * clamping.
     */
    private static void readPlayer(JsonObject j, Run r) {
        try {
            if (r.players.size() >= MAX_PLAYERS) return;
            PlayerRec p = new PlayerRec();
            UUID id = UUID.fromString(j.get("id").getAsString());
            p.name = ChapterConfig.str(j, "name", "");
            readInts(j, "c", p.contrib);
            readInts(j, "l", p.letters);
            readInts(j, "a", p.active);
            p.voyageurs = ChapterConfig.num(j, "v", 0);
            p.house = ChapterConfig.str(j, "house", "");
            if (j.has("hv")) for (JsonElement e : j.getAsJsonArray("hv")) {
                if (p.hostNew.size() < MAX_KEYS) p.hostNew.add(e.getAsString());
            }
            p.badge = ChapterConfig.bool(j, "badge", false);
            if (j.has("lk")) for (JsonElement e : j.getAsJsonArray("lk")) {
                if (p.letterKeys.size() < MAX_KEYS) p.letterKeys.add(e.getAsString());
            }
            if (j.has("gc")) for (JsonElement e : j.getAsJsonArray("gc")) {
                if (p.godchildren.size() < MAX_KEYS) p.godchildren.add(e.getAsString());
            }
            if (j.has("st")) for (Map.Entry<String, JsonElement> e : j.getAsJsonObject("st").entrySet()) {
                if (p.stamps.size() < 32) p.stamps.put(e.getKey(), e.getValue().getAsLong());
            }
            r.players.put(id, p);
        } catch (Exception ignored) {}
    }

    /**
     * Returns 0 for a missing or non-numeric value; unlike readLongs, it does not clamp negatives.
     */
    private static long lng(JsonObject o, String k) {
        try { return o.has(k) ? o.get(k).getAsLong() : 0L; } catch (Exception e) { return 0L; }
    }

    private static void readInts(JsonObject o, String k, int[] out) {
        if (!o.has(k) || !o.get(k).isJsonArray()) return;
        JsonArray a = o.getAsJsonArray(k);
        for (int i = 0; i < a.size() && i < out.length; i++) {
            try { out[i] = Math.max(0, a.get(i).getAsInt()); } catch (Exception ignored) {}
        }
    }

    /** Serializes on the caller thread, writes on IO. {@code force} saves even when nothing changed. */
    static void flush(boolean force) {
        if (file == null || (!dirty && !force)) return;
        String json = serialize();
        Path f = file;
        dirty = false;
        boolean bad = loadFailed;
        loadFailed = false;
        IO.execute(() -> write(f, json, bad));
    }

    /**
     * Waits for the queued write to finish. Because the executor runs tasks in order, any earlier
     * flush writes finish first. Clearing file stops further saves after this final one.
     */
    static void flushNow() {
        if (file == null) return;
        String json = serialize();
        dirty = false;
        boolean bad = loadFailed;
        loadFailed = false;
        Path f = file;
        file = null; // later flushes become no-ops
        try { IO.submit(() -> write(f, json, bad)).get(); }
        catch (Exception e) { Ranks.LOGGER.error("[chapitres] final save failed: {}", e.toString()); }
    }

    /**
     * Writes version 1, though init does not read the version back.
     */
    private static String serialize() {
        JsonObject o = new JsonObject();
        o.addProperty("version", 1);
        o.addProperty("current", current);
        o.addProperty("laurelsFrom", laurelsFrom);
        JsonArray fl = new JsonArray();
        for (String s : flags) fl.add(s);
        o.add("flags", fl);
        JsonArray la = new JsonArray();
        for (Laurel l : laurels) {
            JsonObject j = new JsonObject();
            j.addProperty("id", l.uuid().toString());
            j.addProperty("name", l.name());
            j.addProperty("board", l.board());
            j.addProperty("rank", l.rank());
            la.add(j);
        }
        o.add("laurels", la);
        JsonArray ra = new JsonArray();
        for (Run r : runs.values()) ra.add(runJson(r));
        o.add("runs", ra);
        return GSON.toJson(o);
    }

    /**
     * inauguration is omitted when null, which matches the null that readRun leaves when the key
     * is absent.
     */
    private static JsonObject runJson(Run r) {
        JsonObject j = new JsonObject();
        j.addProperty("chapter", r.chapterId);
        j.addProperty("status", r.status);
        j.addProperty("startedAt", r.startedAt);
        j.addProperty("pausedAt", r.pausedAt);
        JsonArray sh = new JsonArray();
        for (long v : r.actShift) sh.add(v);
        j.add("actShift", sh);
        j.addProperty("endedAt", r.endedAt);
        j.addProperty("goalReachedAt", r.goalReachedAt);
        j.addProperty("plaqueUntil", r.plaqueUntil);
        j.addProperty("forcedAct", r.forcedAct);
        j.addProperty("announcedAct", r.announcedAct);
        j.addProperty("cratePool", r.cratePool);
        j.addProperty("archivePool", r.archivePool);
        j.add("progress", ints(r.progress));
        JsonArray b = new JsonArray();
        for (String s : r.benefactors) b.add(s);
        j.add("benefactors", b);
        if (r.inaugurationEvent != null) j.addProperty("inauguration", r.inaugurationEvent.toString());
        JsonObject cr = new JsonObject();
        for (Map.Entry<Integer, Long> e : r.crierRead.entrySet()) cr.addProperty(String.valueOf(e.getKey()), e.getValue());
        j.add("crier", cr);
        JsonObject hh = new JsonObject();
        for (Map.Entry<String, int[]> e : r.households.entrySet()) hh.add(e.getKey(), ints(e.getValue()));
        j.add("households", hh);
        JsonArray pa = new JsonArray();
        for (Map.Entry<UUID, PlayerRec> e : r.players.entrySet()) pa.add(playerJson(e.getKey(), e.getValue()));
        j.add("players", pa);
        return j;
    }

    /**
     * Leaves out fields that hold their defaults (v of 0 or less, an empty house, empty sets,
     * badge false) to keep the file small; readPlayer's defaults restore them.
     */
    private static JsonObject playerJson(UUID id, PlayerRec p) {
        JsonObject j = new JsonObject();
        j.addProperty("id", id.toString());
        j.addProperty("name", p.name);
        j.add("c", ints(p.contrib));
        j.add("l", ints(p.letters));
        j.add("a", ints(p.active));
        if (p.voyageurs > 0) j.addProperty("v", p.voyageurs);
        if (!p.house.isEmpty()) j.addProperty("house", p.house);
        JsonArray hv = new JsonArray();
        for (String s : p.hostNew) hv.add(s);
        if (!hv.isEmpty()) j.add("hv", hv);
        if (p.badge) j.addProperty("badge", true);
        JsonArray lk = new JsonArray();
        for (String s : p.letterKeys) lk.add(s);
        if (!lk.isEmpty()) j.add("lk", lk);
        JsonArray gc = new JsonArray();
        for (String s : p.godchildren) gc.add(s);
        if (!gc.isEmpty()) j.add("gc", gc);
        JsonObject st = new JsonObject();
        for (Map.Entry<String, Long> e : p.stamps.entrySet()) st.addProperty(e.getKey(), e.getValue());
        if (!p.stamps.isEmpty()) j.add("st", st);
        return j;
    }

    private static JsonArray ints(int[] v) {
        JsonArray a = new JsonArray();
        for (int x : v) a.add(x);
        return a;
    }

    /**
     * Creates the folder, moves a bad file aside (replacing any older .bad), writes the .tmp file,
     * then moves it over the target. Where atomic moves work, readers see either the old file or
     * the new one, never a partial write. An IOException is only logged, and a .tmp file may be
     * left behind.
     */
    private static synchronized void write(Path f, String json, boolean keepBad) {
        try {
            Files.createDirectories(f.getParent());
            if (keepBad && Files.exists(f)) {
                Files.move(f, f.resolveSibling(f.getFileName() + ".bad"), StandardCopyOption.REPLACE_EXISTING);
            }
            Path tmp = f.resolveSibling(f.getFileName() + ".tmp");
            Files.writeString(tmp, json, StandardCharsets.UTF_8);
            try {
                // Some file systems do not support atomic moves; the fallback below uses a plain
                // replacing move.
                Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            Ranks.LOGGER.error("[chapitres] failed to save chapitres.json", e);
        }
    }
}

/*
 * Observes each player's retention in memory and saves it as one JSON file: first day, active
 * minutes per day, recent sessions and first-time milestone stamps. On server start the state is
 * reset, the file is loaded, and existing profiles are backfilled once. After that, login, logout,
 * chat, death and tick events update the records, and every change goes through touch, which drops
 * the record's cached JSON row and marks the store dirty. Every 6000 ticks a dirty store is turned
 * into row strings during the tick and handed to a single background writer. Stopping closes open
 * sessions and writes synchronously once queued writes have drained.
 */
package com.solvinix.retour;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvinix.Ranks;
import com.solvinix.config.GradeDefinition;
import com.solvinix.config.GradeLoader;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.RanksDatabase;
import com.solvinix.data.StatType;
import com.solvinix.data.TravelLog;
import com.solvinix.social.WelcomeService;
import com.solvinix.tracking.AfkDetector;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Cohorts — who stays, and who leaves. Every rate here is observed on the server.
 *
 * One JSON file: world/ranks/cohorts.json. Runtime holds a Rec per player, written
 * by one low-priority writer thread.
 *
 * A player's cohort is their first connection seen by this store (derived from the
 * profile's login days for players known before it).
 */
@EventBusSubscriber(modid = "ranks")
public final class CohortStore {

    /**
     * Cap on records held; at the cap, put evicts entries from the front of RECS's iteration
     * order.
     */
    static final int MAX_RECORDS = 20_000;
    /**
     * Cap on day entries per record; the oldest-inserted day is dropped to make room.
     */
    static final int MAX_DAYS = 120;
    /**
     * Cap on stored sessions per record; closeSession drops the oldest first.
     */
    static final int MAX_SESSIONS = 30;
    static final long MIN_MS = 60_000L;
    static final long DAY_MS = 86_400_000L;
    /**
     * At 20 ticks per second, 6000 ticks is five minutes between save checks.
     */
    private static final int SAVE_TICKS = 6000;

    private CohortStore() {}

    /** One player's observations. Everything is a stamp or a counter, never a log. */
    static final class Rec {
        /**
         * Epoch day of arrival; -1 until set by fresh, derive or read.
         */
        long firstDay = -1;
        /**
         * Wall-clock stamp of the first connection; stays 0 for records built by derive.
         */
        long firstSeen;
        long lastSeenDay = -1;
        /** Last time the player was seen actively playing. */
        long lastActive;
        /**
         * End stamp of the first session, set when that session closes.
         */
        long fsEnd;
        /**
         * Mod version at arrival, "?" when unknown; empty for derived records.
         */
        String version = "";
        /**
         * Set for records rebuilt from profile history, whose early milestones can no longer be
         * observed; it blocks the reply, early-death and echoue-minute observations.
         */
        boolean retro;
        boolean mentor;
        /**
         * Set once if the player dies before 15 total active minutes.
         */
        boolean died15;
        /**
         * Total active (non-AFK) minutes counted by minute().
         */
        int total;
        /**
         * Minutes of the first session once closed; -1 until then or when unknown.
         */
        int fsMin = -1;
        /**
         * Total active minutes when the echoue grade was first reached; -1 if unknown.
         */
        int echoueMin = -1;
        int lastGrade;
        /**
         * Milestone stamps: 0 means not reached yet, -1 means unknowable for a derived record;
         * hooks only stamp a field that is still 0.
         */
        long welcomeAt;
        long repliedAt;
        long gestureAt;
        long stampAt;
        long echoueAt;
        long rescapeAt;
        /**
         * Epoch day to active minutes, in insertion order, so the first key is the oldest day
         * added.
         */
        final LinkedHashMap<Long, Integer> days = new LinkedHashMap<>();
        /**
         * Closed sessions as {start, end, active minutes}, oldest first.
         */
        final ArrayDeque<long[]> sessions = new ArrayDeque<>();
        /** Cached JSON row; cleared whenever the record changes. */
        String cached;
        /**
         * Start of the open session; 0 when no session is open.
         */
        long sessStart;
        int sessMin;
        /**
         * True from fresh() until the first closeSession; not persisted, so every loaded record
         * starts false.
         */
        boolean inFirst;

        /** Minutes of the first session, closed or still running. */
        int firstSessionMinutes() {
            // Example: 7 minutes into an open first session this returns 7; after it closed with
            // 12, it returns 12.
            return inFirst ? sessMin : fsMin;
        }

        long firstSessionEnd(long now) {
            // While the first session is open its end is taken as now.
            return inFirst ? now : fsEnd;
        }
    }

    /**
     * Insertion order doubles as recency order: onLogin re-inserts a returning player at the end,
     * so eviction removes whoever logged in least recently.
     */
    private static final Map<UUID, Rec> RECS = new LinkedHashMap<>();
    /**
     * Null when no server is running; the event handlers that check it return early.
     */
    private static Path file;
    private static boolean dirty;
    /** Backfill is attempted once per world; the flag marks the attempt, not success. */
    private static boolean backfilled;
    private static int ticks;
    /**
     * -2 means not resolved yet; echoue() and rescape() resolve on first use.
     */
    private static int echoueIdx = -2;
    private static int rescapeIdx = -2;
    /**
     * Created lazily by writeAsync, discarded by writeNow and on stop.
     */
    private static ExecutorService writer;

    /** Read-only view for the Retour aggregates. */
    static Map<UUID, Rec> records() {
        // The map itself cannot be changed through this view, but the Rec objects in it are the
        // live records.
        return Collections.unmodifiableMap(RECS);
    }

    static Rec get(UUID id) {
        return id == null ? null : RECS.get(id);
    }

    /** Freshest "seen playing" stamp for a player, falling back to the profile's last logout. */
    public static long lastActive(UUID id, PlayerRankData d) {
        Rec r = get(id);
        // A derived record may have lastActive 0, so the profile's logout stamp is the fallback.
        if (r != null && r.lastActive > 0) return r.lastActive;
        return d != null ? Math.max(0L, d.getLastLogoutTimestamp()) : 0L;
    }

    // ── Aggregate edge hooks (called by welcome, greetings, chat) ────────────

    public static void onWelcomed(java.util.UUID newcomer, net.minecraft.server.level.ServerPlayer welcomer) {
        // Without both players there is no welcome to record or credit.
        if (newcomer == null || welcomer == null) return;
        Rec r = get(newcomer);
        // Only the first welcome is stamped; a derived record holds -1 and is never overwritten.
        if (r != null && r.welcomeAt == 0L) { r.welcomeAt = System.currentTimeMillis(); touch(r); }
        // The welcomer is credited in the aggregates even when the newcomer has no record.
        RetourStore.addAct(newcomer, welcomer.getUUID(), welcomer.getName().getString(), 1);
    }

    /** First time this newcomer replies. */
    public static void onReplied(java.util.UUID newcomer) {
        Rec r = get(newcomer);
        // Derived records are skipped; their -1 already fails the == 0 test.
        if (r != null && r.repliedAt == 0L && !r.retro) { r.repliedAt = System.currentTimeMillis(); touch(r); }
    }

    /** Greeting gesture between two players: stamps both records and feeds aggregates and quests. */
    public static void onGesture(ServerPlayer first, ServerPlayer second) {
        if (first == null || second == null) return;
        long now = System.currentTimeMillis();
        // Each player's own record is stamped once, on their first gesture.
        for (ServerPlayer p : new ServerPlayer[] {first, second}) {
            Rec r = get(p.getUUID());
            if (r != null && r.gestureAt == 0L) { r.gestureAt = now; touch(r); }
        }
        RetourStore.addGestureAct(first, second);
        // The quest is told in both directions so each player is credited as greeter.
        ReturnQuest.onGreet(first, second);
        ReturnQuest.onGreet(second, first);
    }

    // ── Lifecycle ────────────────────────────────────────────────────────────

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onServerStarted(ServerStartedEvent e) {
        // Static state outlives a server, so everything is reset before the new world loads.
        RECS.clear();
        dirty = false;
        backfilled = false;
        ticks = 0;
        echoueIdx = rescapeIdx = -2;
        // The config is reloaded first because backfill checks cohortsEnabled.
        RetourConfig.reload();
        file = e.getServer().getWorldPath(LevelResource.ROOT).resolve("ranks").resolve("cohorts.json");
        load();
        // Backfill runs only when the file had no backfilled flag, is missing, or could not be
        // read.
        if (!backfilled) backfill();
        RetourStore.init(e.getServer());
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent e) {
        long now = System.currentTimeMillis();
        // Sessions of players still online are closed now so their current session is in the final
        // write.
        for (ServerPlayer p : e.getServer().getPlayerList().getPlayers()) {
            Rec r = get(p.getUUID());
            if (r != null) { closeSession(r, now); touch(r); }
            AbsenceService.onLeave(p);
        }
        // writeNow drains the async writer first, so no older queued snapshot can overwrite this
        // final one.
        if (file != null) writeNow(snapshot());
        RetourStore.shutdown();
        AbsenceService.clear();
        // Covers a writer left when file was null; writeNow has already cleared it otherwise.
        if (writer != null) { writer.shutdown(); writer = null; }
        RECS.clear();
        // With file null, the login, logout and tick handlers do nothing until the next start.
        file = null;
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        // Fake players and logins before the store is loaded are ignored.
        if (!(e.getEntity() instanceof ServerPlayer p) || p instanceof FakePlayer || file == null) return;
        RanksDatabase db = Ranks.getDatabase();
        PlayerRankData d = db != null ? db.get(p.getUUID()) : null;
        // Without a profile nothing can be derived, so no record is made.
        if (d == null) return;
        long now = System.currentTimeMillis();
        long today = LocalDate.now().toEpochDay();
        Rec r = get(p.getUUID());
        RetourConfig.ensure();
        if (!RetourConfig.cohortsEnabled) { // cohorts off: only the absence service is fed
            AbsenceService.onLogin(p, d, r != null && r.lastActive > 0 ? r.lastActive : Math.max(0L, d.getLastLogoutTimestamp()));
            return; // stop writing, keep serving what we have
        }
        // Removing and re-inserting moves the entry to the end of the iteration order.
        if (r != null) { RECS.remove(p.getUUID()); RECS.put(p.getUUID(), r); } // LRU: move to most recent
        if (r == null) {
            // A profile with at most one login day and a few minutes of play starts fresh;
            // anything older is derived from its history.
            boolean fresh = d.getLoginDays().size() <= 1 && d.getStat(StatType.ACTIVE_PLAYTIME_MINUTES) < 5;
            r = fresh ? fresh(today, now) : derive(d, today);
            put(p.getUUID(), r);
        }
        // Previous activity stamp, read before this login updates anything.
        long prevActive = r.lastActive > 0 ? r.lastActive : Math.max(0L, d.getLastLogoutTimestamp());
        // A first session that was never closed does not count as an absence.
        if (r.inFirst && r.sessStart > 0) prevActive = 0L;
        // max keeps lastSeenDay from moving backwards when the stored day is later.
        r.lastSeenDay = Math.max(r.lastSeenDay, today);
        // A first session opened by fresh() is kept so its minutes go on counting; any other login
        // starts a new session at zero, replacing a session that no logout closed.
        if (r.sessStart <= 0 || !r.inFirst) { r.sessStart = now; r.sessMin = 0; }
        touch(r);
        AbsenceService.onLogin(p, d, prevActive);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || p instanceof FakePlayer || file == null) return;
        Rec r = get(p.getUUID());
        if (r != null) {
            RanksDatabase db = Ranks.getDatabase();
            PlayerRankData d = db != null ? db.get(p.getUUID()) : null;
            // The grade is refreshed on logout so the stored grade matches the last one seen.
            if (d != null) r.lastGrade = d.getGradeIndex();
            closeSession(r, System.currentTimeMillis());
            touch(r);
        }
        // The absence service is told even for players without a record.
        AbsenceService.onLeave(p);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent e) {
        // LOWEST priority plus the cancel check means only deaths that survive the other handlers
        // count.
        if (e.isCanceled() || !(e.getEntity() instanceof ServerPlayer p) || p instanceof FakePlayer) return;
        Rec r = get(p.getUUID());
        // Example: a death at total 14 sets died15; one at 15 or later never does.
        if (r != null && !r.retro && !r.died15 && r.total < 15) { r.died15 = true; touch(r); }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onChat(ServerChatEvent e) {
        if (e.isCanceled()) return;
        ServerPlayer p = e.getPlayer();
        if (p == null) return;
        Rec r = get(p.getUUID());
        // A chat message counts as a reply only within 10 minutes (600000 ms) of being welcomed.
        if (r != null && r.repliedAt == 0L && !r.retro && WelcomeService.welcomedWithin(p.getUUID(), 10 * 60_000L)) {
            r.repliedAt = System.currentTimeMillis();
            touch(r);
        }
        // The quest sees every chat message, whether or not a reply was stamped.
        ReturnQuest.onChat(p, e.getRawText());
    }

    @SubscribeEvent
    public static void onTick(ServerTickEvent.Post e) {
        // No file means no server was started, so ticks are not counted.
        if (file == null) return;
        MinecraftServer server = e.getServer();
        ticks++;
        AbsenceService.tick(server, ticks);
        // 1200 ticks is one minute at 20 ticks per second.
        if (ticks % 1200 == 0) minute(server);
        if (ticks % SAVE_TICKS == 0) {
            // The snapshot is built during the tick, so the writer thread only ever sees finished
            // strings, never RECS.
            if (dirty) writeAsync(snapshot());
            RetourStore.saveIfDirty(); // aggregates save on this clock too
        }
    }

    /** Runs once a minute: counts active minutes and polls grade stamps. */
    private static void minute(MinecraftServer server) {
        RanksDatabase db = Ranks.getDatabase();
        AfkDetector afk = Ranks.getAfkDetector();
        long now = System.currentTimeMillis();
        long today = LocalDate.now().toEpochDay();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (p instanceof FakePlayer) continue;
            Rec r = get(p.getUUID());
            if (r == null) continue;
            // Without an AFK detector nobody counts as active, so no minutes are added.
            boolean active = afk != null && !afk.isAfk(p.getUUID());
            if (!RetourConfig.cohortsEnabled) {
                // Observation pauses with the master toggle; only the activity stamp is kept.
                if (active) { r.lastActive = now; touch(r); }
                continue;
            }
            if (active) {
                r.total++;
                r.sessMin++;
                r.lastActive = now;
                Integer m = r.days.get(today);
                // Example: with 120 days stored and no entry for today, the oldest-inserted day is
                // removed before today is added; a day already present just updates in place.
                if (m == null && r.days.size() >= MAX_DAYS) r.days.remove(r.days.keySet().iterator().next());
                r.days.put(today, m == null ? 1 : m + 1);
            }
            PlayerRankData d = db != null ? db.get(p.getUUID()) : null;
            // Milestones are polled every minute, not only on grade events.
            if (d != null) poll(r, d, now);
            // Each online player with a record marks the store dirty every minute, so saves follow
            // while anyone is playing.
            touch(r);
        }
    }

    /** Grade, mentorship and first-stamp milestones. */
    private static void poll(Rec r, PlayerRankData d, long now) {
        int g = d.getGradeIndex();
        r.lastGrade = g;
        // Stamped the first minute the grade index reaches echoue; derived records hold -1 and are
        // skipped.
        if (r.echoueAt == 0 && g >= echoue()) { r.echoueAt = now; r.echoueMin = r.retro ? -1 : r.total; }
        if (r.rescapeAt == 0 && g >= rescape()) r.rescapeAt = now;
        if (!r.mentor && d.getMentor() != null) r.mentor = true;
        // firstStamp returns 0 until a qualifying stamp exists, so polling repeats until one
        // appears.
        if (r.stampAt == 0) r.stampAt = firstStamp(d);
    }

    /** Earliest stamp that is neither a gift nor a ritual, or 0. */
    private static long firstStamp(PlayerRankData d) {
        long best = 0;
        for (TravelLog.Stamp s : d.getTravelLog().stamps().values()) {
            // Example: stamps at 500 (gift), 700 and 600 give 600.
            if (!s.gift() && !TravelLog.isRitual(s) && s.at() > 0 && (best == 0 || s.at() < best)) best = s.at();
        }
        return best;
    }

    /** Grades are looked up by id, not by index: a customized order is resolved once. */
    static int echoue() {
        // The result is cached until the next server start resets it to -2.
        if (echoueIdx == -2) resolveGrades();
        return echoueIdx;
    }

    static int rescape() {
        if (rescapeIdx == -2) resolveGrades();
        return rescapeIdx;
    }

    private static void resolveGrades() {
        // Defaults used when the loader is absent or no grade has that id.
        echoueIdx = 1;
        rescapeIdx = 2;
        GradeLoader gl = Ranks.getGradeLoader();
        if (gl == null) return;
        List<GradeDefinition> grades = gl.getGrades();
        for (int i = 0; i < grades.size(); i++) {
            GradeDefinition gd = grades.get(i);
            // If an id appears twice, the later index wins.
            if ("echoue".equals(gd.id())) echoueIdx = i;
            if ("rescape".equals(gd.id())) rescapeIdx = i;
        }
    }

    // ── Session model ────────────────────────────────────────────────────────

    private static void touch(Rec r) {
        // Dropping the cached row forces snapshot to serialize this record again.
        r.cached = null;
        dirty = true;
    }

    private static void closeSession(Rec r, long now) {
        // Nothing to close when no session is open, so a repeated close is harmless.
        if (r.sessStart <= 0) return;
        if (r.sessions.size() >= MAX_SESSIONS) r.sessions.pollFirst();
        r.sessions.addLast(new long[] {r.sessStart, now, r.sessMin});
        // Only the first close fixes the first session's minutes and end; later closes leave them
        // as they are.
        if (r.inFirst) { r.fsMin = r.sessMin; r.fsEnd = now; r.inFirst = false; }
        r.sessStart = 0;
        r.sessMin = 0;
    }

    private static Rec fresh(long today, long now) {
        Rec r = new Rec();
        r.firstDay = r.lastSeenDay = today;
        r.firstSeen = now;
        // The mod version at arrival is recorded for later comparison.
        r.version = modVersion();
        r.inFirst = true;
        r.sessStart = now;
        return r;
    }

    /**
     * Approximate record rebuilt from an existing profile's login days. Milestones that
     * cannot be known afterwards are marked -1.
     */
    private static Rec derive(PlayerRankData d, long today) {
        Rec r = new Rec();
        r.retro = true;
        // Day strings are parsed as ISO dates; min and max collect the span.
        long min = Long.MAX_VALUE, max = -1;
        for (String s : d.getLoginDays()) {
            try {
                long day = LocalDate.parse(s).toEpochDay();
                min = Math.min(min, day);
                max = Math.max(max, day);
            } catch (RuntimeException ignored) {
                // unparsable day string: skipped
            }
        }
        // Example: days 19000 and 19010 give firstDay 19000 and lastSeenDay 19010; no parsable day
        // gives today for both.
        r.firstDay = min == Long.MAX_VALUE ? today : min;
        r.lastSeenDay = max < 0 ? r.firstDay : max;
        r.lastActive = Math.max(0L, d.getLastLogoutTimestamp());
        r.lastGrade = d.getGradeIndex();
        r.mentor = d.getMentor() != null;
        r.stampAt = firstStamp(d);
        if (r.lastGrade >= echoue()) r.echoueAt = -1; // unknowable, shown as such
        if (r.lastGrade >= rescape()) r.rescapeAt = -1;
        // -1 also keeps the hooks from stamping these later, since they only set fields still at
        // 0.
        r.gestureAt = r.repliedAt = r.welcomeAt = -1; // unknown for existing players
        return r;
    }

    private static void put(java.util.UUID id, Rec r) {
        while (RECS.size() >= MAX_RECORDS) RECS.remove(RECS.keySet().iterator().next());
        RECS.put(id, r);
        // Any insertion makes the store dirty.
        dirty = true;
    }

    /** One-shot import of existing profiles into their arrival cohort. */
    private static void backfill() {
        RanksDatabase db = Ranks.getDatabase();
        if (db == null) return;
        // Cohorts switched off: nothing is imported and the attempt is not flagged.
        if (!RetourConfig.cohortsEnabled) return;
        long today = LocalDate.now().toEpochDay();
        int n = 0;
        try {
            for (PlayerRankData d : db.loadAllProfiles()) {
                // Players already loaded from the file keep their observed record.
                if (d == null || d.getPlayerUuid() == null || RECS.containsKey(d.getPlayerUuid())) continue;
                if (d.getLoginDays().isEmpty()) continue; // no login history to derive from
                put(d.getPlayerUuid(), derive(d, today));
                n++;
            }
        } catch (RuntimeException ex) {
            // Flagged anyway so a failing backfill is not retried on every start.
            Ranks.LOGGER.warn("[cohortes] backfill stopped: {}", ex.toString());
        }
        // Reached on success and after a caught failure alike.
        backfilled = true;
        dirty = true;
        Ranks.LOGGER.info("[cohortes] {} existing profile(s) added to their arrival week", n);
    }

    /**
     * Returns "?" when the container is missing or the lookup throws.
     */
    static String modVersion() {
        try {
            return ModList.get().getModContainerById("ranks")
                    .map(container -> container.getModInfo().getVersion().toString())
                    .orElse("?");
        } catch (RuntimeException e) {
            return "?";
        }
    }

    // ── Persistence (JSON, atomic rename) ────────────────────────────────────

    private static void load() {
        // A missing file leaves the store empty with backfilled false, so backfill runs.
        if (file == null || !Files.exists(file)) return;
        try {
            JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            // A missing flag reads as false.
            backfilled = root.has("backfilled") && root.get("backfilled").getAsBoolean();
            if (root.has("p") && root.get("p").isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("p").entrySet()) {
                    if (RECS.size() >= MAX_RECORDS) break; // cap the record count
                    try {
                        Rec r = read(e.getValue().getAsJsonObject());
                        // The raw row text is kept as the cache, so an unchanged record is written
                        // back as it was read.
                        r.cached = "\"" + e.getKey() + "\":" + e.getValue();
                        // An invalid UUID key throws here and loses only that row.
                        RECS.put(UUID.fromString(e.getKey()), r);
                    } catch (RuntimeException ignored) {
                        // one corrupt row loses its own player, not the file
                    }
                }
            }
            Ranks.LOGGER.info("[cohortes] {} record(s) loaded", RECS.size());
        } catch (Exception ex) {
            // The unreadable file is kept as .bad before it gets overwritten.
            Ranks.LOGGER.warn("[cohortes] cohorts.json unreadable, kept as .bad: {}", ex.toString());
            try {
                // The copy keeps the unreadable file before the next save replaces it.
                Files.copy(file, file.resolveSibling("cohorts.json.bad"), StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception ignored) {}
            // Rebuild from the profiles, since the file could not be read.
            backfilled = false;
        }
    }

    private static Rec read(JsonObject o) {
        Rec r = new Rec();
        r.firstDay = lng(o, "fd", -1);
        r.version = o.has("ver") ? o.get("ver").getAsString() : "";
        r.retro = lng(o, "r", 0) != 0;
        r.firstSeen = lng(o, "fs", 0);
        // A missing last-seen day defaults to the arrival day.
        r.lastSeenDay = lng(o, "ls", r.firstDay);
        r.lastActive = lng(o, "la", 0);
        r.total = (int) lng(o, "t", 0);
        r.fsMin = (int) lng(o, "fm", -1);
        r.fsEnd = lng(o, "fe", 0);
        r.welcomeAt = lng(o, "w", 0);
        r.repliedAt = lng(o, "rp", 0);
        r.gestureAt = lng(o, "g", 0);
        r.stampAt = lng(o, "st", 0);
        r.echoueAt = lng(o, "e", 0);
        r.rescapeAt = lng(o, "rs", 0);
        r.echoueMin = (int) lng(o, "em", -1);
        r.mentor = lng(o, "m", 0) != 0;
        r.died15 = lng(o, "d15", 0) != 0;
        r.lastGrade = (int) lng(o, "gr", 0);
        if (o.has("days") && o.get("days").isJsonArray()) {
            JsonArray arr = o.getAsJsonArray("days");
            // Days are a flat array of pairs [day, minutes, ...]; a trailing odd element is
            // ignored.
            for (int i = 0; i + 1 < arr.size() && r.days.size() < MAX_DAYS; i += 2) {
                r.days.put(arr.get(i).getAsLong(), arr.get(i + 1).getAsInt());
            }
        }
        if (o.has("ses") && o.get("ses").isJsonArray()) {
            JsonArray arr = o.getAsJsonArray("ses");
            // Sessions are flat triples [start, end, minutes, ...]; an incomplete trailing triple
            // is ignored.
            for (int i = 0; i + 2 < arr.size() && r.sessions.size() < MAX_SESSIONS; i += 3) {
                r.sessions.addLast(new long[] {arr.get(i).getAsLong(), arr.get(i + 1).getAsLong(), arr.get(i + 2).getAsLong()});
            }
        }
        return r;
    }

    private static long lng(JsonObject o, String k, long def) {
        try {
            // A missing key or a value that is not a number yields def.
            return o.has(k) ? o.get(k).getAsLong() : def;
        } catch (RuntimeException e) {
            return def; // one broken field falls back to its default, not the row
        }
    }

    private static String[] snapshot() {
        String[] parts = new String[RECS.size() + 1];
        // The header opens both the root and the "p" object; join closes both.
        parts[0] = "{\"version\":1,\"backfilled\":" + backfilled + ",\"p\":{";
        int i = 1;
        for (Map.Entry<UUID, Rec> e : RECS.entrySet()) {
            Rec r = e.getValue();
            // A player in their first session has `now` as an end stamp: caching their row
            // would freeze it until the next edge.
            if (r.cached == null || r.inFirst) r.cached = "\"" + e.getKey() + "\":" + write(r);
            parts[i++] = r.cached;
        }
        // Cleared here, so a change made after this snapshot marks the store dirty again.
        dirty = false;
        return parts;
    }

    private static String join(String[] parts) {
        // Sized at about 160 characters per part to limit reallocations.
        StringBuilder b = new StringBuilder(parts.length * 160);
        b.append(parts[0]);
        for (int i = 1; i < parts.length; i++) {
            // Example: [header, a, b] joins to header + "a,b" + "}}".
            if (i > 1) b.append(',');
            b.append(parts[i]);
        }
        return b.append("}}").toString();
    }

    private static JsonObject write(Rec r) {
        JsonObject o = new JsonObject();
        o.addProperty("fd", r.firstDay);
        // Zero, false and empty fields are mostly omitted; read restores the same defaults.
        if (!r.version.isEmpty()) o.addProperty("ver", r.version);
        if (r.retro) o.addProperty("r", 1);
        if (r.firstSeen > 0) o.addProperty("fs", r.firstSeen);
        o.addProperty("ls", r.lastSeenDay);
        if (r.lastActive > 0) o.addProperty("la", r.lastActive);
        if (r.total > 0) o.addProperty("t", r.total);
        // An open first session writes its running minutes.
        int fm = r.inFirst ? r.sessMin : r.fsMin;
        if (fm >= 0) o.addProperty("fm", fm);
        // end is present exactly when minutes are: the pair is all-or-nothing
        long fe = r.inFirst ? System.currentTimeMillis() : r.fsEnd;
        if (fe > 0 && fm >= 0) o.addProperty("fe", fe);
        // The put overload skips 0, so a -1 (unknown) milestone is stored and read back as -1.
        put(o, "w", r.welcomeAt);
        put(o, "rp", r.repliedAt);
        put(o, "g", r.gestureAt);
        put(o, "st", r.stampAt);
        put(o, "e", r.echoueAt);
        put(o, "rs", r.rescapeAt);
        if (r.echoueMin >= 0) o.addProperty("em", r.echoueMin);
        if (r.mentor) o.addProperty("m", 1);
        if (r.died15) o.addProperty("d15", 1);
        // Always written, since grade 0 is a real value.
        o.addProperty("gr", r.lastGrade);
        if (!r.days.isEmpty()) {
            JsonArray arr = new JsonArray();
            for (Map.Entry<Long, Integer> en : r.days.entrySet()) {
                arr.add(en.getKey());
                arr.add(en.getValue());
            }
            o.add("days", arr);
        }
        if (!r.sessions.isEmpty()) {
            JsonArray arr = new JsonArray();
            for (long[] s : r.sessions) {
                arr.add(s[0]);
                arr.add(s[1]);
                arr.add(s[2]);
            }
            o.add("ses", arr);
        }
        return o;
    }

    private static void put(JsonObject o, String k, long v) {
        // Zero is omitted; read's default of 0 restores it.
        if (v != 0) o.addProperty(k, v);
    }

    private static void writeAsync(String[] parts) {
        if (writer == null) {
            // A single-thread executor runs writes in submission order, so an older snapshot never
            // lands after a newer one.
            writer = Executors.newSingleThreadExecutor(task -> {
                Thread t = new Thread(task, "ranks-cohorts-writer");
                t.setDaemon(true);
                t.setPriority(Thread.MIN_PRIORITY);
                return t;
            });
        }
        // The path is captured now because file is set to null on stop.
        Path f = file;
        // Joining happens on the writer thread, off the tick.
        writer.execute(() -> writeTo(f, join(parts)));
    }

    private static void writeNow(String[] parts) {
        if (writer != null) {
            // Waits up to 5 seconds for queued writes, then writes on the calling thread.
            writer.shutdown();
            try {
                writer.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
            writer = null;
        }
        writeTo(file, join(parts));
    }

    private static void writeTo(Path f, String json) {
        if (f == null) return;
        try {
            Files.createDirectories(f.getParent());
            // The file is written in full to a sibling temp file, then moved over the target.
            Path tmp = f.resolveSibling("cohorts.json.tmp");
            Files.writeString(tmp, json, StandardCharsets.UTF_8);
            Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ex) {
            // A failed write is only logged; the store keeps running.
            Ranks.LOGGER.warn("[cohortes] cannot write cohorts.json: {}", ex.toString());
        }
    }
}

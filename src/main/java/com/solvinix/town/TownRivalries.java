/*
 * Runs friendly rivalries between village owners: rivalry proposals and pauses, grand joutes
 * booked between two villages, skirmish tallies, the Fanion, champions, fame and trophy rows. All
 * of this lives in static maps that init() fills from bourg_rivalites.json and stop() saves and
 * clears, so init must run before any other call. A joute moves from proposed to scheduled through
 * answerJoute or reschedule. The once-per-second second() call then sends reminders, starts it
 * through TownBrawls.startJoute and later purges it, while jouteDone and skirmishDone record
 * outcomes. Player actions arrive through handleAction, which throttles bursts, dispatches on the
 * action code and resends the relations screen built by screen(). Every change sets dirty, and
 * second() turns that into a JSON snapshot written by one background thread, normally at most once
 * per 900 ticks.
 */
package com.solvinix.town;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvinix.Ranks;
import com.solvinix.api.fx.RanksPopups;
import com.solvinix.config.RanksConfig;
import com.solvinix.data.EventReward;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.RanksDatabase;
import com.solvinix.events.EventRewards;
import com.solvinix.network.CompassPacket;
import com.solvinix.network.EventsListResponsePacket;
import com.solvinix.network.town.BourgRivalActionPacket;
import com.solvinix.network.town.BourgRivalryPacket;
import com.solvinix.network.town.BourgTrophiesPacket;
import com.solvinix.network.town.TownFigure;
import com.solvinix.network.town.TownNames;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Friendly rivalries between bourgs : proposals, grand joutes, skirmishes, the Fanion, champions
 * and trophies.
 *
 * <p>Nothing is ever lost in a rivalry. This class owns the rival / joute / champion / trophy
 * state ; the brawl choreography lives in {@link TownBrawls}.</p>
 *
 * <p>Persisted to {@code bourg_rivalites.json} through its own atomic, asynchronous writer.</p>
 */
public final class TownRivalries {

    /**
     * Only static members: there is no instance state, and every map below is shared by all
     * callers.
     */
    private TownRivalries() {}

    // =================================================================== constants ===

    /** Fervour thresholds and level words, shared by the screen and the toasts. */
    static final int[] LEVELS = {3, 9, 18, 30, 45};
    /**
     * Indexed by level(), which returns 0 to 5, so this array has one more entry than LEVELS;
     * index 0 is reached only when pts is below 3, which new rivalries never start at.
     */
    static final String[] LEVEL_NAMES = {
        "Paisibles", "Piques", "Taquins", "Rivaux", "Grands rivaux", "Ennemis jures"
    };

    /** Rivalry states. */
    static final byte ACTIVE = 1;
    /**
     * A rivalry in PEACE stays in RIVALS so its pause and history survive, but rivalry() hides it;
     * housekeeping removes it after PEACE_KEEP_MS.
     */
    static final byte PEACE = 2;

    /** Joute states. */
    static final byte J_PROPOSED = 0, J_SCHEDULED = 1, J_RUNNING = 2, J_DONE = 3, J_CANCELLED = 4;

    /**
     * Wall-clock durations in milliseconds, compared against System.currentTimeMillis();
     * tick-based values such as SAVE_EVERY, LAST_ACTION and CONSUMED use TownService.now()
     * instead.
     */
    static final long DAY_MS = 24L * 3_600_000L;
    static final long HOUR_MS = 3_600_000L;
    static final long MIN_MS = 60_000L;

    /** A rivalry proposal expires if nobody answered within 7 days. */
    private static final long PROPOSAL_MS = 7 * DAY_MS;
    /** After a decline or a peace, the pair rests 7 days. */
    private static final long PAUSE_MS = 7 * DAY_MS;
    /** The challenged side has 48 h to answer. */
    private static final long JOUTE_ANSWER_MS = 2 * DAY_MS;
    /** Two grand joutes of the same pair are 3 days apart. */
    private static final long PAIR_JOUTE_MS = 3 * DAY_MS;
    /** No more than one grand joute per bourg per day. */
    private static final long BOURG_JOUTE_MS = DAY_MS;
    /** The revanche window after a grand-joute defeat. */
    private static final long REVANCHE_MS = 2 * DAY_MS;
    /** The minimum notice before a joute. */
    private static final long NOTICE_MS = 30 * MIN_MS;
    /** Booking horizon : joutes are booked at most 7 days ahead. */
    private static final long MAX_AHEAD_MS = 7 * DAY_MS;
    /** Fame from a grand joute lasts a week. */
    private static final long FAME_MS = 7 * DAY_MS;
    /** A rivalry idle for 30 days drops one fervour level. */
    private static final long DECAY_MS = 30 * DAY_MS;
    /** Finished or cancelled joutes are forgotten after a week. */
    private static final long PURGE_MS = 7 * DAY_MS;
    /** Rivalries ended in peace are forgotten after 30 days. */
    private static final long PEACE_KEEP_MS = 30 * DAY_MS;

    /** Hard caps. */
    private static final int MAX_RIVALRIES = 2048;
    /**
     * Outgoing proposals per owner, counted in propose over the live PROPOSALS list.
     */
    private static final int MAX_PROPOSALS_OUT = 3;
    /**
     * When the pause list is full, addPause drops the oldest entry (index 0) to make room.
     */
    private static final int MAX_PAUSES = 4096;
    private static final int MAX_JOUTES = 512;
    /**
     * Subscriber cap per joute; subscribe and load both stop adding past it.
     */
    private static final int MAX_SUBS = 200;
    private static final int MAX_HIST = 10;
    /**
     * Counts proposed plus scheduled joutes an owner takes part in (scheduledOf), checked by
     * canSchedule.
     */
    private static final int MAX_SCHEDULED = 2;

    /**
     * Measured in the same units as the now passed to second(), which divides it by 20 to count
     * seconds, so 900 gives one save every 45 s at 20 ticks per second.
     */
    private static final long SAVE_EVERY = 900L;
    /** The relations screen auto-refreshes only while it was opened this recently. */
    private static final long OPEN_WINDOW_MS = 10 * 60_000L;
    /**
     * Written as the root "version" field of each save.
     */
    private static final int VERSION = 1;
    /**
     * Accent colour passed to every toast, compass target and calendar card built here.
     */
    static final int COLOR = 0xB03A48;

    // =================================================================== records ===

    /** One line of rivalry history (grand joutes and skirmishes). */
    record Hist(long t, int host, char w, String s, byte k) {} // k : 0 grand joute, 1 skirmish

    /**
     * Mutable per-pair record keyed in RIVALS by key(a, b); all counters pair with a or b, so code
     * must always ask which side an owner is before updating wa/wb, sa/sb or bourgA/bourgB.
     */
    static final class Rivalry {
        UUID a, b;                        // canonical order (a.compareTo(b) < 0)
        UUID by;                          // who offered it
        byte state = ACTIVE;
        long since;                       // acceptance
        long peaceAt;                     // when peace was made
        /**
         * Starts at the first threshold, so a new rivalry is at level 1 and can only decay back
         * down to level 1.
         */
        int pts = LEVELS[0];
        int wa, wb;                       // grand-joute wins
        int sa, sb;                       // skirmish tallies
        /**
         * Positive while side a is on a run of grand-joute wins, negative for side b; jouteDone
         * resets it to plus or minus 1 when the winning side changes.
         */
        int streak;                       // + a side / - b side
        long lastJoute, lastSkirm, fanionSince;
        long revancheUntil, lastPointMs;
        UUID revancheBy;
        /**
         * -1 means nobody holds the Fanion; peace and bourg removal reset it to -1.
         */
        int fanion = -1;                  // holder bourg id
        /**
         * Each side toggles its own bit in toggleSkirmish; skirmishes() needs both bits, while the
         * screen's flag 2 needs only the viewer's bit.
         */
        int flags = 0b11;                 // bit0 a allows skirmishes, bit1 b allows them
        int bourgA = -1, bourgB = -1;     // the bourg each side plays with
        long challengeUntil;              // 1 h cooldown after a cancelled or refused challenge
        final List<Hist> hist = new ArrayList<>(4);

        /**
         * Example: flags 0b01 (only a allows) gives false, so skirmishRivals skips the pair.
         */
        boolean skirmishes() { return (flags & 0b11) == 0b11; }

        /**
         * Assumes me is a or b; any other id returns a.
         */
        UUID other(UUID me) { return me.equals(a) ? b : a; }
    }

    /** A pending rivalry proposal (7-day expiry). */
    static final class Proposal {
        /**
         * from and to are owner ids, fromBourg and toBourg the bourgs named in the offer;
         * accepting plays the rivalry with fromBourg on the proposer's side.
         */
        UUID from, to;
        int fromBourg, toBourg;
        long at, until;
    }

    /** A pause between two owners (7 days, or "block future proposals" when {@link #block}). */
    static final class Pause {
        /**
         * Stored in either order; pause() and addPause match both orders. A block pause is written
         * with until = Long.MAX_VALUE, so neither pause() nor housekeeping ever lets it lapse.
         */
        UUID a, b;
        UUID by;
        long until;
        boolean block;
    }

    /** One joute. */
    static final class Joute {
        /**
         * a and b are owners and host and guest are bourg ids; the two are independent because the
         * challenger can ask to play at the rival's place.
         */
        int id;
        UUID a, b;                        // a = first proposer
        /**
         * Set to a at creation and to the answering owner on each reschedule; only the other owner
         * may accept, refuse or counter.
         */
        UUID by;                          // who made the current offer
        int host, guest;
        /**
         * at is the start time, created the booking time, expires the answer deadline (48 h after
         * the latest offer).
         */
        long at, created, expires;
        byte state = J_PROPOSED;
        long seed;
        /**
         * Drawn from seed by TownBrawls.drawRounds at creation and redrawn from seed on load when
         * the stored rounds fail validation.
         */
        byte[] rounds = new byte[0];
        int sh, sg;                       // scores (host, guest)
        final Set<UUID> subs = new LinkedHashSet<>();
        String result = "";
        String champion = "";
        String line = "";
        int reschedules;
        boolean huis, revanche, postponed, test;
        int winner = -1;

        // -- runtime only, never saved --
        transient boolean remind10, remind1, waitTold;
        transient long waitUntil;
    }

    /**
     * Keyed by key(a, b). Insertion order decides which rivalries skyPairs and the screen show
     * first when they stop at a limit.
     */
    private static final Map<String, Rivalry> RIVALS = new LinkedHashMap<>();
    private static final List<Proposal> PROPOSALS = new ArrayList<>();
    private static final List<Pause> PAUSES = new ArrayList<>();
    /**
     * Keyed by id in creation order; newJoute evicts the oldest finished or cancelled joutes first
     * when the map is full.
     */
    private static final Map<Integer, Joute> JOUTES = new LinkedHashMap<>();
    /** Per bourg : { champion fig id, victories, duels }. */
    private static final Map<Integer, int[]> CHAMPIONS = new HashMap<>();
    /** Per bourg : rival owner -> last time fame was earned against them. */
    private static final Map<Integer, Map<UUID, Long>> FAME_AT = new HashMap<>();
    /** Per bourg : { points, expiry }. */
    private static final Map<Integer, List<long[]>> FAME = new HashMap<>();
    /** Goodwill stats : { grand-joute wins, reconciliations after a defeat }. */
    private static final Map<UUID, int[]> STATS = new HashMap<>();
    /** Open relations screens : uuid -> { bourg id, last open } (runtime only). */
    private static final Map<UUID, long[]> OPEN = new HashMap<>();
    /** Runtime-only anti-burst : tick of the last accepted action (never saved). */
    private static final Map<UUID, Long> LAST_ACTION = new HashMap<>();
    /** Joute guides : player -> { joute id, expiry ms } (runtime only). */
    private static final Map<UUID, long[]> GUIDES = new HashMap<>();
    /** Joute-place anchors, manually chosen. bourg id -> { x, y, z, a }. */
    private static final Map<Integer, int[]> ARENA_AT = new HashMap<>();
    /** Trophy-wall anchors, manually chosen. bourg id -> { x, y, z, facing }. */
    private static final Map<Integer, int[]> WALL_AT = new HashMap<>();
    /** Runtime-only place picks : player -> { bourg id, kind (0 place / 1 wall), deadline, last message }.
     *  A refused pick tells the reason and stays armed until the deadline. */
    private static final Map<UUID, long[]> ARMED = new HashMap<>();
    /** Runtime-only pick follow-through : player -> tick of the last right-click consumed from the
     *  zone (the off hand stays blocked through the rest of the same click). */
    private static final Map<UUID, Long> CONSUMED = new HashMap<>();
    /** Runtime-only resend memory : player -> action tick for which the screen was already resent. */
    private static final Map<UUID, Long> RESENT = new HashMap<>();
    /** How long a place pick stays armed. */
    private static final long ARM_MS = 60_000L;
    private static final int MAX_PLACES = 4096;

    /**
     * Ids only grow while the server runs; load raises it past every stored id so cardId stays
     * unique.
     */
    private static int nextJoute = 1;

    private static Path file;
    /**
     * Set by every mutation; saveAsync clears it when it takes a snapshot.
     */
    private static boolean dirty;
    /** The on-disk JSON existed but could not be parsed : keep it as .bad before overwriting. */
    private static volatile boolean loadFailed;
    /**
     * Tick of the last save started by second(); saveSoon pushes it far into the past.
     */
    private static long lastSave;
    /**
     * A single thread runs the writes one after another, so two snapshots never race on the same
     * file.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Ranks-BourgRivalites-IO");
        t.setDaemon(true);
        return t;
    });
    /**
     * Pretty-printed output only; parsing goes through JsonParser and hand-written field readers.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Seeds new joutes; a joute's guide point and rounds derive from that seed, so they stay the
     * same across restarts.
     */
    private static final Random RND = new Random();

    // =================================================================== gates ===

    static boolean enabled() {
        // Both the town-life switch and the rivalry switch must be on, and a missing config counts
        // as disabled.
        RanksConfig cfg = Ranks.getConfig();
        return cfg != null && cfg.isTownLifeEnabled() && cfg.isTownRivalEnabled();
    }

    /** The real owner of a bourg, or null for staff villages / unknown ids. */
    static UUID owner(Bourg b) {
        // Staff villages have no owner here, so every rivalry, fame and trophy path that starts
        // from owner() skips them.
        return b == null || b.staff ? null : b.founder;
    }

    /** The canonical relation key of a pair (stable regardless of who proposed). */
    private static String key(UUID x, UUID y) {
        // The smaller UUID always comes first, so key(x, y) equals key(y, x) and one pair maps to
        // one entry whoever proposed.
        return x.compareTo(y) < 0 ? x + "|" + y : y + "|" + x;
    }

    /** The active rivalry between two owners, or null. */
    static Rivalry rivalry(UUID x, UUID y) {
        // Returns null for a missing id, for a self-pair and for a rivalry ended in peace.
        if (x == null || y == null || x.equals(y)) return null;
        Rivalry r = RIVALS.get(key(x, y));
        return r != null && r.state == ACTIVE ? r : null;
    }

    /**
     * Counts the thresholds reached: pts 10 passes 3 and 9 and gives level 2, pts 45 or more gives
     * 5.
     */
    static int level(int pts) {
        int t = 0;
        for (int need : LEVELS) if (pts >= need) t++;
        return t;
    }

    /**
     * Null when the registry is not ready or the id is unknown, so callers must check.
     */
    private static Bourg bourg(int id) {
        BourgRegistry reg = BourgRegistry.get();
        return reg != null ? reg.get(id) : null;
    }

    /** The bourgs an owner runs. */
    static List<Bourg> bourgsOf(UUID u) {
        // Scans every registry bourg; staff bourgs are left out even if founded by u.
        List<Bourg> out = new ArrayList<>(2);
        BourgRegistry reg = BourgRegistry.get();
        if (reg == null || u == null) return out;
        for (Bourg b : reg.all()) if (!b.staff && u.equals(b.founder)) out.add(b);
        return out;
    }

    /** The bourg an owner plays with in a rivalry : the preferred one if still theirs, else their first. */
    private static Bourg firstBourg(UUID u, int prefer) {
        // Example: if the remembered bourg was handed over or deleted, the owner's first remaining
        // bourg stands in; with none left, null.
        Bourg p = bourg(prefer);
        if (p != null && u != null && u.equals(p.founder) && !p.staff) return p;
        List<Bourg> l = bourgsOf(u);
        return l.isEmpty() ? null : l.get(0);
    }

    /**
     * Counts only ACTIVE rivalries, so pairs at peace free a slot at once.
     */
    private static int activeCount(UUID u) {
        int n = 0;
        for (Rivalry r : RIVALS.values())
            if (r.state == ACTIVE && (r.a.equals(u) || r.b.equals(u))) n++;
        return n;
    }

    /** Same-household pairs never rank up (configurable) - they still skirmish. */
    static boolean ranked(UUID x, UUID y) {
        // True when the config lets same-household pairs rank, or when TownLetters.household
        // reports false; a null config leaves only the household test.
        RanksConfig cfg = Ranks.getConfig();
        return cfg != null && cfg.isTownRivalSameIpRanked() || !TownLetters.household(x, y);
    }

    /**
     * Only unexpired pauses count, matched in either order; the first match is returned.
     */
    private static Pause pause(UUID x, UUID y) {
        long ms = System.currentTimeMillis();
        for (Pause p : PAUSES)
            if (ms < p.until && (p.a.equals(x) && p.b.equals(y) || p.a.equals(y) && p.b.equals(x)))
                return p;
        return null;
    }

    /**
     * Replaces any existing pause for the pair, in either order, so a pair has at most one pause
     * and a block can overwrite a short pause or the reverse.
     */
    private static void addPause(UUID x, UUID y, UUID by, long until, boolean block) {
        PAUSES.removeIf(p -> p.a.equals(x) && p.b.equals(y) || p.a.equals(y) && p.b.equals(x));
        if (PAUSES.size() >= MAX_PAUSES) PAUSES.remove(0);
        Pause p = new Pause();
        p.a = x;
        p.b = y;
        p.by = by;
        p.until = until;
        p.block = block;
        PAUSES.add(p);
        dirty = true;
    }

    // ===================================================================== boot ===

    static void init(MinecraftServer server) {
        // clearAll runs first so state from a previous world never leaks into this one; a failed
        // directory creation is logged and load simply finds no file.
        clearAll();
        Path base = server.getWorldPath(LevelResource.ROOT).resolve("ranks");
        try {
            Files.createDirectories(base);
        } catch (IOException e) {
            Ranks.LOGGER.error("[bourg] cannot create the ranks directory", e);
        }
        file = base.resolve("bourg_rivalites.json");
        load();
    }

    /**
     * Blocks on the IO thread until the final write ends, so the file is complete before state is
     * cleared; a pending .bad move after a failed load also forces this write.
     */
    static void stop() {
        Path f = file;
        if (f != null && (dirty || loadFailed)) {
            String json = serialize();
            try {
                IO.submit(() -> writeNow(f, json)).get();
            } catch (Exception e) {
                Ranks.LOGGER.error("[bourg] final save of bourg_rivalites.json failed", e);
            }
        }
        clearAll();
        file = null;
    }

    /**
     * Also resets nextJoute and dirty, so a following load or stop starts from a clean slate.
     */
    private static void clearAll() {
        RIVALS.clear();
        PROPOSALS.clear();
        PAUSES.clear();
        JOUTES.clear();
        CHAMPIONS.clear();
        FAME_AT.clear();
        FAME.clear();
        STATS.clear();
        OPEN.clear();
        LAST_ACTION.clear();
        GUIDES.clear();
        ARENA_AT.clear();
        WALL_AT.clear();
        ARMED.clear();
        CONSUMED.clear();
        RESENT.clear();
        nextJoute = 1;
        dirty = false;
    }

    // ==================================================== player + world events ===

    static void onLogin(ServerPlayer p) {
        // At most one proposal toast and one challenge toast per login; expired proposals not yet
        // purged by housekeeping are skipped.
        if (!enabled()) return;
        long ms = System.currentTimeMillis();
        for (Proposal pr : PROPOSALS) if (pr.to.equals(p.getUUID()) && ms < pr.until) {
            Bourg from = bourg(pr.fromBourg);
            toast(p, "⚔", (from != null ? from.founderName : "Un village")
                    + " te propose une rivalite amicale",
                    "Reponds dans le registre : onglet Relations, Rivaux");
            break;
        }
        for (Joute j : JOUTES.values()) if (j.state == J_PROPOSED && j.b.equals(p.getUUID())) {
            toast(p, "⚔", "Un defi t'attend", "Reponds dans le registre : onglet Relations, Rivaux");
            break;
        }
    }

    /**
     * Drops only runtime maps; saved state such as subscriptions stays.
     */
    static void onLogout(UUID u) {
        OPEN.remove(u);
        LAST_ACTION.remove(u);
        GUIDES.remove(u);
        ARMED.remove(u);
        CONSUMED.remove(u);
        RESENT.remove(u);
    }

    /** A bourg is being deleted : its joutes are void (rien n'est perdu). */
    static void onBourgRemoved(Bourg b) {
        // Proposed, scheduled and running joutes of the bourg are cancelled; finished ones stay so
        // their history and trophies remain until the weekly purge.
        long now = TownService.now();
        for (Joute j : JOUTES.values())
            if ((j.host == b.id || j.guest == b.id) && j.state <= J_RUNNING) {
                TownBrawls.cancel(j, now, "village retire");
                j.state = J_CANCELLED;
                j.line = "Annulee : village retire";
                dirty = true;
            }
        PROPOSALS.removeIf(p -> p.fromBourg == b.id || p.toBourg == b.id);
        for (Rivalry r : RIVALS.values()) if (r.fanion == b.id) { r.fanion = -1; dirty = true; }
        CHAMPIONS.remove(b.id);
        FAME.remove(b.id);
        FAME_AT.remove(b.id);
        // The non-short-circuit | makes both maps drop the bourg even when the first one held it.
        if (ARENA_AT.remove(b.id) != null | WALL_AT.remove(b.id) != null) dirty = true;
        ARMED.values().removeIf(a -> a[0] == b.id);
    }

    // ======================================================================= tick ===

    /** 1 Hz : reminders, kick-offs, guides, pick timeouts, housekeeping, saves. */
    static void second(long now) {
        // When disabled, the joute logic pauses but pending saves still go out.
        long ms = System.currentTimeMillis();
        if (enabled()) {
            schedule(now, ms);
            guides(ms);
            armedTimeouts(ms);
            // now / 20 counts seconds, so housekeeping runs when that count is a multiple of 600,
            // once every ten minutes.
            if (Math.floorMod(now / 20L, 600) == 0) housekeeping(ms);
        }
        // now < lastSave covers a tick counter that went backwards; after saveSoon, now - lastSave
        // is about now + 2^62, which passes the threshold without overflowing.
        if (dirty && (now - lastSave >= SAVE_EVERY || now < lastSave)) {
            lastSave = now;
            saveAsync();
        }
    }

    /**
     * Walks every joute each second and advances its state by wall-clock time; finished and
     * cancelled joutes fall to the default branch.
     */
    private static void schedule(long now, long ms) {
        for (Joute j : JOUTES.values()) {
            switch (j.state) {
                case J_PROPOSED -> {
                    // An offer lapses at its 48 h answer deadline or when its start time passes,
                    // whichever comes first.
                    if (ms >= j.expires || ms >= j.at) {
                        j.state = J_CANCELLED;
                        j.line = "Annulee : pas de reponse";
                        dirty = true;
                        tellBoth(j, "Defi expire", "Pas de reponse a temps : rien n'est perdu");
                    }
                }
                case J_SCHEDULED -> {
                    // Each reminder fires once per booking because its flag is set; a postponement
                    // clears the flags so the new date gets reminders again.
                    if (!j.remind10 && ms >= j.at - 10 * MIN_MS && ms < j.at) {
                        j.remind10 = true;
                        remind(j, "La joute commence dans 10 min !");
                    }
                    if (!j.remind1 && ms >= j.at - MIN_MS && ms < j.at) {
                        j.remind1 = true;
                        remind(j, "La joute commence dans 1 min !");
                    }
                    // Nothing below runs until one minute before the start, so a start is first
                    // attempted at at - 1 min.
                    if (ms < j.at - MIN_MS) continue;
                    Bourg host = bourg(j.host);
                    Bourg guest = bourg(j.guest);
                    if (host == null || guest == null) {
                        j.state = J_CANCELLED;
                        j.line = "Annulee : village disparu";
                        dirty = true;
                        continue;
                    }
                    // A busy place gives up to 30 minutes past the start time before postponing or
                    // cancelling.
                    if (TownBrawls.busy(host, now)) {
                        // The place is occupied : after 30 min, postpone by a day or cancel.
                        if (ms >= j.at + 30 * MIN_MS) postponeOrCancel(j, "la place etait occupee");
                        continue;
                    }
                    // A null reason means TownBrawls started the joute.
                    String why = TownBrawls.startJoute(j, host, guest, now);
                    if (why == null) {
                        j.state = J_RUNNING;
                        j.line = "En cours";
                        dirty = true;
                        continue;
                    }
                    // The joute could not start : wait for spectators, then either play it
                    // without spectators or postpone / cancel it, depending on the config.
                    RanksConfig cfg = Ranks.getConfig();
                    // The wait is the configured number of minutes, or 5 minutes without a config;
                    // example: at = 18:00 and wait 5 min, retries run until 18:05 while someone
                    // involved is online.
                    long wait = (cfg != null ? cfg.getTownRivalWaitSpectatorsMin() : 5) * MIN_MS;
                    // Someone online means either owner or any subscriber; the waiting toast is
                    // sent once, and only after the start time.
                    if (ms < j.at + wait && anyoneOnline(j)) {
                        if (!j.waitTold && ms >= j.at) {
                            j.waitTold = true;
                            remind(j, "La joute t'attend sur la place de " + host.name + " !");
                        }
                        continue;
                    }
                    // Before the start time, with nobody online, keeps retrying instead of falling
                    // through to the offline outcome.
                    if (ms < j.at + wait && ms < j.at) continue;
                    // Without a config the joute is resolved offline rather than postponed.
                    if (cfg == null || cfg.isTownRivalHuisClos()) {
                        TownBrawls.resolveOffline(j, host, guest, now);
                    } else {
                        // A joute is postponed at most once, and only when the day-later slot does
                        // not clash with another joute of either bourg; otherwise it is cancelled.
                        if (!j.postponed && !overlaps(j, j.host, j.guest, j.at + DAY_MS)) {
                            j.postponed = true;
                            j.at += DAY_MS;
                            j.waitTold = false;
                            j.remind1 = false;
                            j.remind10 = false;
                            j.line = "Reportee de 24 h";
                            dirty = true;
                            tellBoth(j, "Joute reportee de 24 h",
                                    "Personne n'etait la pour la regarder");
                        } else {
                            j.state = J_CANCELLED;
                            j.line = "Annulee : personne pour regarder";
                            dirty = true;
                            tellBoth(j, "Joute annulee",
                                    "Personne pour la regarder : rien n'est perdu");
                        }
                    }
                }
                default -> {
                }
            }
        }
    }

    /**
     * Same once-only, day-later rule as the spectator branch of schedule, used when the place is
     * busy; the reason text is carried into the line and the toast.
     */
    private static void postponeOrCancel(Joute j, String why) {
        if (!j.postponed && !overlaps(j, j.host, j.guest, j.at + DAY_MS)) {
            j.postponed = true;
            j.at += DAY_MS;
            j.waitTold = false;
            j.remind1 = false;
            j.remind10 = false;
            j.line = "Reportee de 24 h (" + why + ")";
            tellBoth(j, "Joute reportee de 24 h", why);
        } else {
            j.state = J_CANCELLED;
            j.line = "Annulee : " + why;
            tellBoth(j, "Joute annulee", why + " : rien n'est perdu");
        }
        dirty = true;
    }

    /**
     * False when no server is available, which sends schedule to the offline outcome.
     */
    private static boolean anyoneOnline(Joute j) {
        MinecraftServer server = TownService.server();
        if (server == null) return false;
        if (server.getPlayerList().getPlayer(j.a) != null
                || server.getPlayerList().getPlayer(j.b) != null) return true;
        for (UUID u : j.subs) if (server.getPlayerList().getPlayer(u) != null) return true;
        return false;
    }

    /**
     * Runs every ten minutes from second(); it purges expired proposals and pauses, old finished
     * joutes and old peaces, decays idle fervour and drops expired fame.
     */
    private static void housekeeping(long ms) {
        if (PROPOSALS.removeIf(p -> ms >= p.until)) dirty = true;
        if (PAUSES.removeIf(p -> ms >= p.until)) dirty = true;
        Iterator<Joute> it = JOUTES.values().iterator();
        while (it.hasNext()) {
            Joute j = it.next();
            // Age counts from the later of start and creation, so a joute booked days ahead is
            // kept a week after its start time.
            if ((j.state == J_DONE || j.state == J_CANCELLED)
                    && ms - Math.max(j.at, j.created) > PURGE_MS) {
                it.remove();
                dirty = true;
            }
        }
        Iterator<Rivalry> ri = RIVALS.values().iterator();
        while (ri.hasNext()) {
            Rivalry r = ri.next();
            if (r.state == PEACE) {
                if (ms - r.peaceAt > PEACE_KEEP_MS) {
                    ri.remove();
                    dirty = true;
                }
                continue;
            }
            if (r.state != ACTIVE) continue;
            // Any joute, any ranked point or the acceptance itself counts as activity.
            long last = Math.max(r.lastJoute, Math.max(r.since, r.lastPointMs));
            int lvl = level(r.pts);
            // Drops exactly one level: pts 20 (level 3) becomes LEVELS[1] = 9 (level 2);
            // lastPointMs moves to now, so the next drop needs another 30 idle days.
            if (lvl > 1 && ms - last >= DECAY_MS) {
                r.pts = LEVELS[lvl - 2];
                r.lastPointMs = ms;
                dirty = true;
            }
        }
        // Emptied lists stay in FAME; fameBonus treats them as zero.
        for (List<long[]> l : FAME.values()) l.removeIf(e -> ms >= e[1]);
    }

    /**
     * Goes to subscribers plus both owners, deduplicated by the set, and only to those online.
     */
    private static void remind(Joute j, String line) {
        MinecraftServer server = TownService.server();
        if (server == null) return;
        Set<UUID> who = new LinkedHashSet<>(j.subs);
        who.add(j.a);
        who.add(j.b);
        String title = title(j);
        for (UUID u : who) {
            ServerPlayer p = server.getPlayerList().getPlayer(u);
            if (p != null) toast(p, "⚔", line, title);
        }
    }

    /**
     * Owners only; subscribers are not told about expiry, postponement or cancellation.
     */
    private static void tellBoth(Joute j, String title, String line) {
        MinecraftServer server = TownService.server();
        if (server == null) return;
        for (UUID u : new UUID[]{j.a, j.b}) {
            ServerPlayer p = u != null ? server.getPlayerList().getPlayer(u) : null;
            if (p != null) toast(p, "⚔", title, line);
        }
    }

    /**
     * A null line is shown as empty grey text.
     */
    static void toast(ServerPlayer p, String glyph, String title, String line) {
        if (p == null) return;
        RanksPopups.toast(p, RanksPopups.glyphIcon(glyph, COLOR), Component.literal(title),
                Component.literal(line == null ? "" : line).withStyle(ChatFormatting.GRAY), COLOR);
    }

    /** Best-effort toast to an owner (no-op when they are offline). */
    static void toastOwner(UUID u, String glyph, String title, String line) {
        MinecraftServer server = TownService.server();
        ServerPlayer p = server != null && u != null ? server.getPlayerList().getPlayer(u) : null;
        if (p != null) toast(p, glyph, title, line);
    }

    /**
     * Reads guest first, host second; unknown bourgs show "?".
     */
    static String title(Joute j) {
        Bourg h = bourg(j.host);
        Bourg g = bourg(j.guest);
        return (g != null ? g.name : "?") + " contre " + (h != null ? h.name : "?");
    }

    // ======================================================= shared entry points ===

    /**
     * The active rival pairs as {bourgA, bourgB, heat}, where {@code heat} is 1 while a joute
     * between them is scheduled or running.
     */
    public static List<int[]> skyPairs(int max) {
        // Stops after max pairs and skips pairs whose sides resolve to the same bourg or to no
        // bourg; test joutes never set the heat flag.
        List<int[]> out = new ArrayList<>();
        if (!enabled()) return out;
        for (Rivalry r : RIVALS.values()) {
            if (out.size() >= max) break;
            if (r.state != ACTIVE) continue;
            Bourg ba = firstBourg(r.a, r.bourgA);
            Bourg bb = firstBourg(r.b, r.bourgB);
            if (ba != null && bb != null && ba.id != bb.id) {
                int heat = 0;
                for (Joute j : JOUTES.values())
                    if (!j.test && (j.state == J_SCHEDULED || j.state == J_RUNNING)
                            && (j.host == ba.id && j.guest == bb.id || j.host == bb.id && j.guest == ba.id)) {
                        heat = 1;
                        break;
                    }
                out.add(new int[]{ba.id, bb.id, heat});
            }
        }
        return out;
    }

    /** A joute by id. */
    static Joute joute(int id) {
        return JOUTES.get(id);
    }

    // ============================================================ champions + bonuses ===

    /** The champion record of a bourg : { figure, wins, duels }, created as { -1, 0, 0 }. */
    static int[] champion(Bourg b) {
        // Created lazily, so even reading a bourg's champion adds an entry that will be saved.
        return CHAMPIONS.computeIfAbsent(b.id, k -> new int[]{-1, 0, 0});
    }

    /** Records one champion duel ; the dueller becomes the champion when none was chosen. */
    static void championDuel(Bourg b, int fig, boolean won) {
        // Counts duels and wins for whoever is recorded; the fig argument only matters for the
        // first duel of a bourg without a champion.
        if (b == null) return;
        int[] c = champion(b);
        if (c[0] < 0) c[0] = fig;
        c[2]++;
        if (won) c[1]++;
        // Past 4096 entries the whole table is dropped, losing every bourg's champion and tallies,
        // not just the oldest.
        if (CHAMPIONS.size() > MAX_RIVALRIES * 2) CHAMPIONS.clear();
        dirty = true;
    }

    /**
     * The whole aftermath of a grand joute : scores, fanion move, fervour, fame, badges,
     * stats and trophies refresh.
     */
    static void jouteDone(Joute j, int sh, int sg, String champion, boolean huis, boolean reconciled,
                          long now) {
        // Marks the joute done and writes the result text even for test joutes; the rivalry side
        // effects below need an active rivalry and both bourgs.
        Bourg host = bourg(j.host);
        Bourg guest = bourg(j.guest);
        j.sh = sh;
        j.sg = sg;
        j.state = J_DONE;
        j.huis = huis;
        // A tie counts as a guest win: sh = 2, sg = 2 gives hostWon false, so the guest is the
        // winner.
        boolean hostWon = sh > sg;
        Bourg win = hostWon ? host : guest;
        Bourg lose = hostWon ? guest : host;
        j.winner = win != null ? win.id : -1;
        j.champion = champion == null ? "" : champion;
        j.result = (win != null ? win.name : "?") + " gagne "
                + Math.max(sh, sg) + "-" + Math.min(sh, sg);
        j.line = "Terminee" + (huis ? " (sans spectateurs)" : "") + " \u00b7 " + j.result;
        dirty = true;

        UUID oh = owner(host);
        UUID og = owner(guest);
        // Test joutes return right after the joute itself is updated: no rivalry, fame, stats,
        // badges or trophy refresh.
        if (j.test) {
            // A staff test joute counts for nothing.
            Ranks.LOGGER.info("[bourg] test joute #{} {} : {} (nothing counted)", j.id, title(j), j.line);
            return;
        }
        Rivalry r = rivalry(oh, og);
        long ms = System.currentTimeMillis();

        // Without an active rivalry between the two owners, for example after peace was made
        // during the joute, only the joute record changes.
        if (r != null && win != null && lose != null) {
            boolean ranked = ranked(oh, og);
            UUID ow = owner(win);
            UUID ol = owner(lose);
            boolean aWon = r.a.equals(ow);
            if (aWon) r.wa++; else r.wb++;
            // Example: streak -2 and a wins gives max(1, -1) = 1; streak 3 and b wins gives
            // min(-1, 2) = -1.
            r.streak = aWon ? Math.max(1, r.streak + 1) : Math.min(-1, r.streak - 1);
            r.lastJoute = ms;
            r.revancheUntil = ms + REVANCHE_MS;
            // The loser alone may ask for the revanche, and only until revancheUntil.
            r.revancheBy = ol;
            if (r.hist.size() >= MAX_HIST) r.hist.remove(0);
            // The oldest line is dropped first, so at most MAX_HIST lines stay per pair.
            r.hist.add(new Hist(ms, host.id, aWon ? 'a' : 'b', Math.max(sh, sg) + "-" + Math.min(sh, sg), (byte) 0));
            // Remember the bourg each side played with.
            if (r.a.equals(oh)) r.bourgA = host.id; else r.bourgB = host.id;
            if (r.a.equals(og)) r.bourgA = guest.id; else r.bourgB = guest.id;
            if (ranked) {
                int before = level(r.pts);
                // A grand joute is worth 3 fervour points, capped at 999; example: pts 7 gives 10,
                // which crosses threshold 9 and tells both owners about level 2.
                r.pts = Math.min(999, r.pts + 3);
                r.lastPointMs = ms;
                if (level(r.pts) > before) {
                    String ln = "Ferveur " + level(r.pts) + " : " + LEVEL_NAMES[level(r.pts)];
                    toastOwner(r.a, "⚔", "La rivalite monte !", ln);
                    toastOwner(r.b, "⚔", "La rivalite monte !", ln);
                }
                // fanionSince restarts only when the Fanion changes hands, so a holder who wins
                // again keeps its day count.
                boolean moved = r.fanion != win.id;
                r.fanion = win.id;
                if (moved) r.fanionSince = ms;
                // Fame for the winner, less without spectators.
                fame(win, ol, huis ? 1 : 2, ms);
                // Fame for the loser too, but only when the joute had spectators.
                fame(lose, ow, huis ? 0 : 1, ms);
                // Badges are granted when a count equals 10 or 5 exactly, so each fires once as
                // the counter passes it.
                int[] sw = STATS.computeIfAbsent(ow, k -> new int[2]);
                sw[0]++;
                if (sw[0] == 10) badge(ow, "champion_de_la_place", "10 grandes joutes gagnees");
                if (reconciled) {
                    int[] sl = STATS.computeIfAbsent(ol, k -> new int[2]);
                    sl[1]++;
                    if (sl[1] == 5) badge(ol, "beau_joueur", "5 reconciliations apres une defaite");
                }
            }
            // Runs for ranked and unranked pairs alike, but only when the joute had spectators.
            if (reconciled && !huis) TownRelations.onReconciliation(host, guest);
            TownBrawls.sendTrophies(host);
            TownBrawls.sendTrophies(guest);
            refreshOpen(r.a);
            refreshOpen(r.b);
            Ranks.LOGGER.info("[bourg] joute #{} {} : {}", j.id, title(j), j.line);
        }
    }

    /** Records one skirmish outcome. */
    static void skirmishDone(Bourg host, Bourg guest, boolean hostWon) {
        // The pair needs an active rivalry; a skirmish adds 1 fervour point when ranked but never
        // moves the Fanion or sends a level-up toast.
        UUID oh = owner(host);
        UUID og = owner(guest);
        Rivalry r = rivalry(oh, og);
        if (r == null) return;
        long ms = System.currentTimeMillis();
        boolean aWon = r.a.equals(hostWon ? oh : og);
        if (aWon) r.sa++; else r.sb++;
        r.lastSkirm = ms;
        if (ranked(oh, og)) {
            r.pts = Math.min(999, r.pts + 1);
            r.lastPointMs = ms;
        }
        if (r.hist.size() >= MAX_HIST) r.hist.remove(0);
        r.hist.add(new Hist(ms, host.id, aWon ? 'a' : 'b', hostWon ? "1-0" : "0-1", (byte) 1));
        dirty = true;
        refreshOpen(r.a);
        refreshOpen(r.b);
    }

    /** The rivalries a bourg may skirmish right now (permissions + 24 h pair cooldown). */
    static List<Rivalry> skirmishRivals(Bourg host) {
        // Both sides must allow skirmishes and the pair's last skirmish must be at least a day
        // old.
        UUID o = owner(host);
        List<Rivalry> out = new ArrayList<>(2);
        if (o == null) return out;
        long ms = System.currentTimeMillis();
        for (Rivalry r : RIVALS.values())
            if (r.state == ACTIVE && r.skirmishes() && (r.a.equals(o) || r.b.equals(o))
                    && ms - r.lastSkirm >= DAY_MS) out.add(r);
        return out;
    }

    /** Stores fame for {@code b} unless it already earned some against {@code rival} this week. */
    private static void fame(Bourg b, UUID rival, int pts, long ms) {
        // Zero points is a no-op, which is how the loser of a joute without spectators gets
        // nothing.
        if (b == null || rival == null || pts <= 0) return;
        Map<UUID, Long> m = FAME_AT.computeIfAbsent(b.id, k -> new HashMap<>());
        Long last = m.get(rival);
        if (last != null && ms - last < FAME_MS) return; // already earned this week
        // Past 32 remembered rivals the whole per-bourg memory is cleared before this rival is
        // added.
        if (m.size() > MAX_RIVALRIES / 64) m.clear();
        m.put(rival, ms);
        List<long[]> l = FAME.computeIfAbsent(b.id, k -> new ArrayList<>(2));
        // At most 8 live fame entries per bourg; the award still counts toward the weekly limit
        // when the list is full.
        if (l.size() < 8) l.add(new long[]{pts, ms + FAME_MS});
        TownPool.invalidate(b.team);
        dirty = true;
    }

    /** Sum of the fame points a list of bourgs still carries, capped at 4. */
    static int fameBonus(List<Bourg> banners, long nowTick) {
        // Expired entries that housekeeping has not purged yet are skipped; example: entries of 2
        // and 1 plus another bourg's 2 give 5, capped to 4.
        long ms = System.currentTimeMillis();
        int sum = 0;
        for (Bourg b : banners) {
            List<long[]> l = FAME.get(b.id);
            if (l == null) continue;
            for (long[] e : l) if (ms < e[1]) sum += (int) e[0];
        }
        return Math.min(4, sum);
    }

    /**
     * Skips owners whose saved data already hold the badge; owners without data still get the
     * grant.
     */
    private static void badge(UUID u, String id, String why) {
        MinecraftServer server = TownService.server();
        if (server == null || u == null) return;
        RanksDatabase db = Ranks.getDatabase();
        PlayerRankData d = db != null ? db.get(u) : null;
        if (d != null && d.getEventBadges().getOrDefault(id, 0) > 0) return;
        EventReward rw = new EventReward();
        rw.badge = id;
        EventRewards.grant(server, u, rw, why);
    }

    /** Trophy rows for one bourg (up to 9). */
    static List<BourgTrophiesPacket.TrophyView> trophies(Bourg b) {
        // Fanion rows come first, one per active rivalry, then won joutes still in JOUTES, then
        // war trophies appended by TownWarEnd.
        List<BourgTrophiesPacket.TrophyView> out = new ArrayList<>(4);
        UUID o = owner(b);
        if (o == null) return out;
        long ms = System.currentTimeMillis();
        // -- Fanion held or taken --
        for (Rivalry r : RIVALS.values()) {
            if (r.state != ACTIVE || !(r.a.equals(o) || r.b.equals(o))) continue;
            UUID other = r.other(o);
            Bourg ob = firstBourg(other, r.a.equals(other) ? r.bourgA : r.bourgB);
            if (ob == null) continue;
            int[] col = TownBanner.colors(ob);
            int mine = r.a.equals(o) ? r.wa : r.wb;
            int theirs = r.a.equals(o) ? r.wb : r.wa;
            // Kind 0, the Fanion held here, shows the head-to-head grand-joute record and full
            // days held.
            if (r.fanion == b.id && out.size() < 9) {
                long days = Math.max(0, (ms - r.fanionSince) / DAY_MS);
                out.add(new BourgTrophiesPacket.TrophyView((byte) 0,
                        ob.name, (byte) col[0], (byte) col[1], mine + "-" + theirs + " \u00b7 depuis " + days + " j"));
            } else if (r.fanion >= 0 && r.fanion == ob.id && out.size() < 9) {
                // The rival holds the Fanion : shown only once a grand joute was fought between them.
                boolean fought = false;
                // Kind 2 needs a grand joute in the kept history hosted by either side; once
                // history rolls off, the row disappears.
                for (Hist h : r.hist) if (h.k() == 0 && (h.host() == b.id || h.host() == ob.id)) fought = true;
                if (fought) out.add(new BourgTrophiesPacket.TrophyView((byte) 2,
                        ob.name, (byte) col[0], (byte) col[1], "Pris par " + ob.name));
            }
        }
        // -- won joutes --
        for (Joute j : JOUTES.values()) {
            // Won-joute rows vanish a week after the joute, when housekeeping purges it.
            if (out.size() >= 9) break;
            if (j.state != J_DONE || j.winner != b.id) continue;
            Bourg ob = bourg(j.host == b.id ? j.guest : j.host);
            if (ob == null) continue;
            int[] col = TownBanner.colors(ob);
            out.add(new BourgTrophiesPacket.TrophyView((byte) 1, ob.name,
                    (byte) col[0], (byte) col[1], Math.max(j.sh, j.sg) + "-" + Math.min(j.sh, j.sg)));
        }
        // -- war trophies --
        TownWarEnd.trophies(b, out);
        return out;
    }

    // ============================================================== calendar bridge ===

    /** Stable card id of a joute (the row key of EventsListResponsePacket). */
    static UUID cardId(Joute j) {
        // A name-based UUID from the joute id, so the same joute gets the same card id after a
        // restart.
        return UUID.nameUUIDFromBytes(("ranks:joute:" + j.id).getBytes(StandardCharsets.UTF_8));
    }

    /** Up to 4 upcoming + 3 recently finished joutes rendered as calendar cards. */
    public static List<EventsListResponsePacket.EventView> calendarViews(ServerPlayer viewer, long nowMs) {
        // Up to 4 scheduled or running joutes and up to 3 joutes finished in the last day;
        // cancelled ones never show.
        List<EventsListResponsePacket.EventView> out = new ArrayList<>(4);
        if (!enabled() || viewer == null) return out;
        List<Joute> live = new ArrayList<>();
        List<Joute> done = new ArrayList<>();
        for (Joute j : JOUTES.values()) {
            if (j.state == J_SCHEDULED || j.state == J_RUNNING) live.add(j);
            else if (j.state == J_DONE && nowMs - j.at < DAY_MS) done.add(j);
        }
        // Upcoming joutes soonest first, finished ones most recent first.
        live.sort((x, y) -> Long.compare(x.at, y.at));
        done.sort((x, y) -> Long.compare(y.at, x.at));
        for (int i = 0; i < Math.min(4, live.size()); i++)
            out.add(card(live.get(i), viewer));
        for (int i = 0; i < Math.min(3, done.size()); i++)
            out.add(card(done.get(i), viewer));
        return out;
    }

    private static EventsListResponsePacket.EventView card(Joute j, ServerPlayer viewer) {
        Bourg h = bourg(j.host);
        // Card state 0 is scheduled, 1 running and 3 finished; other states never reach here.
        int state = j.state == J_SCHEDULED ? 0 : j.state == J_RUNNING ? 1 : 3;
        // The card window is shown as 9 minutes from the start time.
        String desc = describeRounds(j) + " Pronostic : " + TownBrawls.forecast(j) + " %." + fanionLine(j);
        boolean done = j.state == J_DONE;
        return new EventsListResponsePacket.EventView(cardId(j), 0, "bourg_joute", "Joute de villages",
                COLOR, title(j), desc,
                h != null ? h.dim : "", h != null ? h.x : 0.0, h != null ? h.y : 0.0, h != null ? h.z : 0.0,
                j.at, j.at + 9 * MIN_MS, state, j.subs.size(), false, false,
                "minecraft:white_banner", "", j.subs.size(), j.subs.contains(viewer.getUUID()),
                "", "", "",
                j.state == J_RUNNING ? TownBrawls.liveLine(j) : "", false,
                done, done, done ? j.result : "",
                done && !j.champion.isEmpty() ? "Champion : " + j.champion : "",
                done ? j.result : "", List.of());
    }

    /**
     * Without rounds the text falls back to the generic word before the champion duel.
     */
    private static String describeRounds(Joute j) {
        StringBuilder sb = new StringBuilder();
        for (byte k : j.rounds) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(TownBrawls.roundName(k));
        }
        return (sb.length() == 0 ? "Epreuves" : sb) + ", duel des champions.";
    }

    /**
     * Empty when the pair is no longer in an active rivalry or nobody holds the Fanion.
     */
    private static String fanionLine(Joute j) {
        Rivalry r = rivalry(j.a, j.b);
        if (r == null || r.fanion < 0) return "";
        Bourg f = bourg(r.fanion);
        return f == null ? "" : " Le Fanion est a " + f.name + ".";
    }

    /** Toggles the player's subscription to a joute card ; only scheduled joutes take subscribers. */
    public static boolean subscribe(ServerPlayer p, UUID cardId) {
        // Returns true once the card is found, even when nothing changed, so the caller can tell a
        // joute card from other cards.
        if (p == null || cardId == null) return false;
        for (Joute j : JOUTES.values()) {
            if (!cardId.equals(cardId(j))) continue;
            if (j.state != J_SCHEDULED) return true; // handled, nothing to toggle
            // remove() both tests and unsubscribes; a new subscription is added only below
            // MAX_SUBS.
            if (!j.subs.remove(p.getUUID()) && j.subs.size() < MAX_SUBS) j.subs.add(p.getUUID());
            dirty = true;
            return true;
        }
        return false;
    }

    /** "Guider" on a joute card : points the player's compass to the joute. */
    public static boolean guideCard(ServerPlayer p, UUID cardId) {
        // True for any joute card; guide() itself ignores joutes that are not scheduled or
        // running.
        if (p == null || cardId == null) return false;
        for (Joute j : JOUTES.values()) {
            if (!cardId.equals(cardId(j))) continue;
            guide(p, j);
            return true;
        }
        return false;
    }

    /**
     * One guide per player, replacing any earlier one, lasting 15 minutes; past 512 guides the
     * whole map is cleared.
     */
    private static void guide(ServerPlayer p, Joute j) {
        if (j.state != J_SCHEDULED && j.state != J_RUNNING) return;
        GUIDES.put(p.getUUID(), new long[]{j.id, System.currentTimeMillis() + 15 * MIN_MS});
        if (GUIDES.size() > MAX_JOUTES) GUIDES.clear();
        toast(p, "➤", "Guider : " + title(j), "Suis la boussole, la joute est sur la place");
    }

    /**
     * Re-sent every second while a guide is live; a guide ends when the player logs off, the time
     * runs out, the joute finishes or the host bourg is gone.
     */
    private static void guides(long ms) {
        if (GUIDES.isEmpty()) return;
        MinecraftServer server = TownService.server();
        if (server == null) return;
        Iterator<Map.Entry<UUID, long[]>> it = GUIDES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, long[]> e = it.next();
            ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
            Joute j = JOUTES.get((int) e.getValue()[0]);
            Bourg h = j != null ? bourg(j.host) : null;
            if (p == null || h == null || ms >= e.getValue()[1] || j.state >= J_DONE) {
                it.remove();
                continue;
            }
            // A deterministic point on the ring around the plaza (per-joute seed).
            Random r = new Random(j.seed ^ 0x5EEDL);
            // Seeding from the joute seed gives every player the same point for a joute, at 24 to
            // 40 blocks from the plaza centre.
            double ang = r.nextDouble() * Math.PI * 2;
            double dist = 24 + r.nextInt(17);
            double x = h.x + 0.5 + Math.cos(ang) * dist;
            double z = h.z + 0.5 + Math.sin(ang) * dist;
            // Arrival means same dimension and within the zone radius plus 8 blocks.
            if (TownService.sameDim(p, h) && h.dist2(p.getX(), p.getZ()) <= (h.radius + 8.0) * (h.radius + 8.0)) {
                it.remove(); // arrived
                continue;
            }
            PacketDistributor.sendToPlayer(p, CompassPacket.one(h.dim, x, h.y + 1, z, COLOR,
                    Component.literal("Joute : " + h.name), Component.empty(),
                    Component.literal("La joute est sur la place"), 24f));
        }
    }

    // ======================================================= the relations packet ===

    /** One action from the relations screen. */
    public static void handleAction(ServerPlayer p, BourgRivalActionPacket msg) {
        // Action 0 opens the screen; 19 and 20 (guide, cheer) are open to anyone; every other code
        // needs the bourg's founder.
        if (p == null || msg == null) return;
        long now = TownService.now();
        Bourg mine = bourg(msg.bourgId());
        boolean open = msg.action() == 0;
        Long last = LAST_ACTION.get(p.getUUID());
        // Non-open actions closer than 10 ticks to the last accepted one are dropped; the screen
        // is resent once per burst so the client shows the real state.
        if (!open && last != null && now - last >= 0L && now - last < 10L) {
            // Too fast : resend the screen once for this burst, ignore the action.
            if (mine != null && !last.equals(RESENT.get(p.getUUID()))) {
                // RESENT remembers the tick of the last accepted action, so a second fast click in
                // the same burst does not resend.
                if (RESENT.size() > 1024) RESENT.clear();
                RESENT.put(p.getUUID(), last);
                sendScreen(p, mine);
            }
            return;
        }
        // Only accepted non-open actions restart the window; opening never throttles.
        if (!open) {
            if (LAST_ACTION.size() > 1024) LAST_ACTION.clear();
            LAST_ACTION.put(p.getUUID(), now);
        }
        // With rivalries off, opening still shows the screen, and every other action is ignored.
        if (!enabled()) {
            if (msg.action() == 0 && mine != null) sendScreen(p, mine);
            return;
        }
        // Passes mine through as is, which may be null.
        if (msg.action() == 20) {
            TownBrawls.cheerSide(p, mine, msg.ref(), now);
            return;
        }
        if (msg.action() == 19) {
            Joute j = JOUTES.get(msg.ref());
            if (j != null) guide(p, j);
            return;
        }
        // Every code below needs the bourg sent by the client.
        if (mine == null) return;
        if (msg.action() == 0) {
            sendScreen(p, mine);
            return;
        }
        // Visitors can view the screen but changes need the real founder of a non-staff bourg.
        if (!p.getUUID().equals(mine.founder) || mine.staff) {
            TownRequests.tell(p, "Seul le fondateur du village gere ses rivalites.", ChatFormatting.GRAY);
            return;
        }
        UUID me = p.getUUID();
        long ms = System.currentTimeMillis();
        // Each branch falls through to the screen resend below, so every founder action ends with
        // a fresh screen.
        switch (msg.action()) {
            case 1 -> propose(p, mine, bourg(msg.ref()), ms);
            case 2 -> acceptRivalry(p, mine, msg.other(), ms);
            case 3 -> decline(p, msg.other(), ms);
            case 4 -> TownRequests.tell(p, "Proposition gardee : reponds avant 7 jours.", ChatFormatting.GRAY);
            // Removes pending proposals from that owner and writes a block pause with no end; only
            // code 6 lifts it.
            case 5 -> {
                PROPOSALS.removeIf(x -> x.to.equals(me) && x.from.equals(msg.other()));
                // The block pause is keyed on this owner and the other, so propose from either
                // side meets it through pause().
                if (msg.other() != null) addPause(me, msg.other(), me, Long.MAX_VALUE, true);
                TownRequests.tell(p, "Ce proprietaire ne pourra plus te proposer de rivalite.",
                        ChatFormatting.GRAY);
            }
            // Only blocks set by this owner against the other are lifted; plain pauses stay.
            case 6 -> {
                PAUSES.removeIf(x -> x.block && me.equals(x.by)
                        && (x.a.equals(msg.other()) || x.b.equals(msg.other())));
                dirty = true;
            }
            // Withdrawing a sent proposal costs a one-day pause for the pair; nothing happens when
            // no proposal matched.
            case 7 -> {
                if (msg.other() != null
                        && PROPOSALS.removeIf(x -> x.from.equals(me) && x.to.equals(msg.other())))
                    addPause(me, msg.other(), me, ms + DAY_MS, false);
            }
            case 8 -> peace(p, msg.other(), ms);
            case 9 -> challenge(p, mine, msg.other(), msg.ref(), msg.when(), msg.arg() == 1, false, ms);
            case 10 -> answerJoute(p, msg.ref(), true, ms);
            case 11 -> reschedule(p, msg.ref(), msg.when(), ms);
            case 12 -> answerJoute(p, msg.ref(), false, ms);
            case 13 -> cancelJoute(p, msg.ref());
            case 14 -> challenge(p, mine, msg.other(), msg.ref(), msg.when(), msg.arg() == 1, true, ms);
            case 15 -> toggleSkirmish(p, msg.other());
            case 16 -> setChampion(p, mine, msg.arg() & 0xff);
            case 17, 18 -> arm(p, mine, msg.action() == 18, ms);
            default -> {
            }
        }
        // Sent even when the action was refused, so the client sees the unchanged state.
        sendScreen(p, mine);
    }

    /**
     * Null when none was chosen; the array is { x, y, z, a } as stored by the pick.
     */
    static int[] arenaAnchor(int bourgId) {
        return ARENA_AT.get(bourgId);
    }

    /**
     * Null when none was chosen; the fourth value is the facing in 0..3 after load.
     */
    static int[] wallAnchor(int bourgId) {
        return WALL_AT.get(bourgId);
    }

    /** Arms a 60 s place pick : the next right-click in the zone chooses the joute place or the wall. */
    private static void arm(ServerPlayer p, Bourg b, boolean wall, long ms) {
        // The owner must stand in the bourg's dimension, because zone checks compare the clicked
        // level with the bourg.
        if (!TownService.sameDim(p, b)) {
            toast(p, "\u2716", wall ? "Mur des trophees" : "Place de joute",
                    "Va dans la dimension de \u00ab " + b.name + " \u00bb pour le choisir.");
            return;
        }
        if (ARMED.size() > 256) ARMED.clear();
        // Array layout: { bourg id, kind, deadline, last refusal message }; a zero last message
        // lets the first refusal speak at once.
        ARMED.put(p.getUUID(), new long[]{b.id, wall ? 1L : 0L, ms + ARM_MS, 0L});
        toast(p, wall ? "\u2691" : "\u2694", wall ? "Placer le mur des trophees" : "Choisir la place de joute",
                wall ? "Clic droit sur un mur ou le sol de ta zone (60 s) : 3 blocs libres de large, 2 de haut."
                        : "Clic droit sur le sol de ta zone (60 s) : 9 x 7 blocs plats et libres.");
    }

    /**
     * Expired picks are removed with a timeout toast even if the player never clicked again.
     */
    private static void armedTimeouts(long ms) {
        if (!CONSUMED.isEmpty()) {
            long tick = TownService.now();
            // Consumed-click marks last 20 ticks; one in the future, after a tick counter reset,
            // is dropped too.
            CONSUMED.values().removeIf(t -> tick - t > 20L || t > tick);
        }
        if (ARMED.isEmpty()) return;
        MinecraftServer server = TownService.server();
        Iterator<Map.Entry<UUID, long[]>> it = ARMED.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, long[]> e = it.next();
            if (ms < e.getValue()[2]) continue;
            it.remove();
            ServerPlayer p = server != null ? server.getPlayerList().getPlayer(e.getKey()) : null;
            boolean wall = e.getValue()[1] == 1L;
            if (p != null)
                toast(p, "\u231b", wall ? "Mur des trophees inchange" : "Place de joute inchangee",
                        "Temps ecoule (60 s). Clique \u00ab " + (wall ? "Placer" : "Choisir")
                                + " \u00bb pour recommencer.");
        }
    }

    /**
     * Exits fast when no pick is armed or pending, which is the usual case.
     */
    static void onRightClickBlock(PlayerInteractEvent.RightClickBlock e) {
        if (ARMED.isEmpty() && CONSUMED.isEmpty() || e.getLevel().isClientSide()
                || !(e.getEntity() instanceof ServerPlayer p)) return;
        if (!(e.getLevel() instanceof ServerLevel level)) return;
        long tick = TownService.now();
        long[] a = ARMED.get(p.getUUID());
        // The game fires the click once per hand, so an off-hand click is cancelled when the main
        // hand was consumed this same tick or when it lands in an armed zone.
        if (e.getHand() != InteractionHand.MAIN_HAND) {
            // The off hand of a pick click must not use the block either.
            Long c = CONSUMED.get(p.getUUID());
            if (c != null && c == tick || a != null && armedZone(p, level, a, e.getPos()) != null) consume(e, p);
            return;
        }
        if (a == null) return;
        long ms = System.currentTimeMillis();
        boolean wall = a[1] == 1L;
        String what = wall ? "Mur des trophees" : "Place de joute";
        // Checked again here because the timeout sweep runs only once per second.
        if (ms >= a[2]) {
            ARMED.remove(p.getUUID());
            toast(p, "\u231b", what, "Temps ecoule (60 s). Clique \u00ab " + (wall ? "Placer" : "Choisir")
                    + " \u00bb pour recommencer.");
            return;
        }
        Bourg b = bourg((int) a[0]);
        // The pick is dropped quietly when the bourg vanished or changed hands, or rivalries were
        // switched off.
        if (b == null || b.staff || !p.getUUID().equals(b.founder) || !enabled()) {
            ARMED.remove(p.getUUID());
            return;
        }
        BlockPos pos = e.getPos();
        // Whole seconds left, at least 1; example: 4.9 s left shows 4.
        long left = Math.max(1L, (a[2] - ms) / 1000L);
        // Spam guard for refusals: a[3] records when the last refusal was shown.
        boolean say = ms - a[3] >= 1000L; // at most one refusal message per second
        if (armedZone(p, level, a, pos) == null) {
            if (say) {
                a[3] = ms;
                toast(p, "\u2716", what, "Hors de la zone de \u00ab " + b.name
                        + " \u00bb : clic droit sur un bloc de ta zone (encore " + left + " s).");
            }
            return;
        }
        // The click is consumed before validation, so a refused spot does not also open or use the
        // block.
        if (CONSUMED.size() > 256) CONSUMED.clear();
        CONSUMED.put(p.getUUID(), tick);
        consume(e, p);
        // A block with no collision shape is treated as the spot itself; a solid one means the
        // block above.
        boolean soft = level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
        int[] out = new int[4];
        String why;
        if (wall) {
            Direction face = e.getFace();
            // Clicking the side of a solid block hangs the wall on that face; a top click or a
            // soft block places it on the floor instead.
            boolean side = !soft && face != null && face.getAxis().isHorizontal();
            BlockPos q = side ? pos.relative(face) : soft ? pos : pos.above();
            // Without a side face the wall faces back toward the player, the opposite of the way
            // they look.
            Direction facing = side ? face : Direction.fromYRot(p.getYRot()).getOpposite();
            why = TownBrawls.wallRefusal(p, level, b, q, facing, out);
        } else {
            why = TownBrawls.arenaRefusal(p, level, b, soft ? pos : pos.above(), out);
        }
        if (why != null) {
            if (say) {
                a[3] = ms;
                toast(p, "\u2716", wall ? "Mur des trophees refuse" : "Place de joute refusee",
                        why + " Reessaie (encore " + left + " s).");
            }
            return;
        }
        Map<Integer, int[]> store = wall ? WALL_AT : ARENA_AT;
        // Replacing an existing anchor is always allowed; only new bourgs hit the server-wide cap.
        if (store.size() >= MAX_PLACES && !store.containsKey(b.id)) {
            toast(p, "\u2716", what, "Trop de places enregistrees sur ce serveur.");
            return;
        }
        // Success ends the pick and forces a save on the next second instead of waiting for the 45
        // s cycle.
        ARMED.remove(p.getUUID());
        store.put(b.id, out);
        saveSoon();
        if (wall) {
            // Forgets the old wall so the trophies are drawn again at the new spot.
            TownBrawls.forgetWall(b.id);
            TownBrawls.sendTrophies(b);
        }
        toast(p, wall ? "\u2691" : "\u2694", wall ? "Mur des trophees place" : "Place de joute choisie",
                wall ? "Le Fanion et les plaques s'y accrocheront."
                        : "La lice s'y installera a la prochaine joute (sinon pres du mat si la place change).");
        sendScreen(p, b);
    }

    /** The bourg of an armed pick when {@code pos} lies in its zone and the pick is still running. */
    private static Bourg armedZone(ServerPlayer p, ServerLevel level, long[] a, BlockPos pos) {
        // Needs a live pick, the same founder, the bourg's dimension and a clicked block centre
        // within the zone radius.
        if (System.currentTimeMillis() >= a[2]) return null;
        Bourg b = bourg((int) a[0]);
        if (b == null || !p.getUUID().equals(b.founder)
                || !level.dimension().location().toString().equals(b.dim)) return null;
        return b.dist2(pos.getX() + 0.5, pos.getZ() + 0.5) <= (double) b.radius * b.radius ? b : null;
    }

    /**
     * Cancels the interaction with a SUCCESS result and resyncs the inventory so the client does
     * not show an item use that never happened.
     */
    private static void consume(PlayerInteractEvent.RightClickBlock e, ServerPlayer p) {
        e.setCanceled(true);
        e.setCancellationResult(InteractionResult.SUCCESS);
        p.inventoryMenu.sendAllDataToRemote();
    }

    /**
     * Checks, in order: target owner, open to travellers, existing rivalry, both active counts,
     * pause or block, a pending proposal either way, then the outgoing cap.
     */
    private static void propose(ServerPlayer p, Bourg mine, Bourg target, long ms) {
        UUID me = p.getUUID();
        UUID ot = owner(target);
        if (target == null || ot == null || ot.equals(me)) return;
        if (!target.netOpen) {
            TownRequests.tell(p, "\u00ab " + target.name + " \u00bb n'accueille pas les voyageurs.",
                    ChatFormatting.GRAY);
            return;
        }
        RanksConfig cfg = Ranks.getConfig();
        // The configured cap on active rivalries per owner, 3 without a config.
        int max = cfg != null ? cfg.getTownRivalMaxActive() : 3;
        if (rivalry(me, ot) != null) {
            TownRequests.tell(p, "Vous etes deja rivaux.", ChatFormatting.GRAY);
            return;
        }
        if (activeCount(me) >= max) {
            TownRequests.tell(p, "Tu as deja " + max + " rivalites : fais la paix avec l'une d'elles.",
                    ChatFormatting.GRAY);
            return;
        }
        if (activeCount(ot) >= max) {
            TownRequests.tell(p, "Ce village a deja " + max + " rivalites.", ChatFormatting.GRAY);
            return;
        }
        Pause ps = pause(me, ot);
        if (ps != null) {
            TownRequests.tell(p, ps.block ? "Ce proprietaire ne souhaite pas de rivalite."
                    : "Pas tout de suite : une pause de 7 jours court encore.", ChatFormatting.GRAY);
            return;
        }
        // Counts this owner's outgoing proposals during the same pass that looks for a proposal
        // either way with the target.
        int out = 0;
        for (Proposal x : PROPOSALS) {
            if (x.from.equals(me)) out++;
            if (x.from.equals(me) && x.to.equals(ot) || x.from.equals(ot) && x.to.equals(me)) {
                TownRequests.tell(p, "Une proposition est deja en cours avec ce village.", ChatFormatting.GRAY);
                return;
            }
        }
        if (out >= MAX_PROPOSALS_OUT) {
            TownRequests.tell(p, "3 propositions attendent deja une reponse.", ChatFormatting.GRAY);
            return;
        }
        Proposal pr = new Proposal();
        pr.from = me;
        pr.to = ot;
        pr.fromBourg = mine.id;
        pr.toBourg = target.id;
        pr.at = ms;
        pr.until = ms + PROPOSAL_MS;
        PROPOSALS.add(pr);
        dirty = true;
        toast(p, "⚔", "Gant jete !", target.founderName + " a 7 jours pour repondre");
        toastOwner(ot, "⚔", p.getGameProfile().getName() + " (" + mine.name + ") te propose une rivalite amicale",
                "Aucune perte : juste des bagarres pour rire. Onglet Rivalites");
        refreshOpen(ot);
    }

    /**
     * Takes the pending proposal from that owner, then checks caps and builds the rivalry in
     * canonical order.
     */
    private static void acceptRivalry(ServerPlayer p, Bourg mine, UUID from, long ms) {
        UUID me = p.getUUID();
        Proposal pr = null;
        for (Proposal x : PROPOSALS)
            if (x.to.equals(me) && x.from.equals(from)) {
                pr = x;
                break;
            }
        if (pr == null) {
            TownRequests.tell(p, "Cette proposition n'existe plus.", ChatFormatting.GRAY);
            return;
        }
        // The proposal is removed before the cap checks, so an accept that fails on a cap also
        // ends the proposal.
        PROPOSALS.remove(pr);
        RanksConfig cfg = Ranks.getConfig();
        int max = cfg != null ? cfg.getTownRivalMaxActive() : 3;
        if (activeCount(me) >= max || activeCount(from) >= max) {
            TownRequests.tell(p, "Trop de rivalites en cours (" + max + " au plus).", ChatFormatting.GRAY);
            return;
        }
        if (RIVALS.size() >= MAX_RIVALRIES) return;
        Rivalry r = new Rivalry();
        // Example: if me sorts before from, me is side a and plays mine, and the proposer is side
        // b with the bourg named in the proposal.
        boolean f = me.compareTo(from) < 0;
        r.a = f ? me : from;
        r.b = f ? from : me;
        r.by = from;
        r.since = ms;
        r.lastPointMs = ms;
        int myB = mine.id;
        int otherB = pr.fromBourg;
        r.bourgA = f ? myB : otherB;
        r.bourgB = f ? otherB : myB;
        // A pair previously at peace is replaced under the same key, starting fresh at level 1.
        RIVALS.put(key(me, from), r);
        dirty = true;
        Bourg ob = bourg(pr.fromBourg);
        String other = ob != null ? ob.name : "?";
        toast(p, "⚔", "Rivalite ouverte avec " + other + " !", "Ferveur 1 : Piques");
        toastOwner(from, "⚔", "Rivalite ouverte avec " + mine.name + " !", "Ferveur 1 : Piques");
        TownBrawls.herald(mine, "Oyez ! " + other + " nous provoque ! On va leur montrer !");
        refreshOpen(from);
    }

    /**
     * Does nothing when no proposal from that owner was pending; otherwise a 7-day pause follows.
     */
    private static void decline(ServerPlayer p, UUID from, long ms) {
        UUID me = p.getUUID();
        if (from == null || !PROPOSALS.removeIf(x -> x.to.equals(me) && x.from.equals(from))) return;
        addPause(me, from, me, ms + PAUSE_MS, false);
        toastOwner(from, "⚔", p.getGameProfile().getName() + " a decline, sans rancune",
                "Pause de 7 jours pour cette paire");
        refreshOpen(from);
    }

    /**
     * Cancels the pair's proposed and scheduled joutes; a running joute is left to finish, and
     * jouteDone then finds no active rivalry.
     */
    private static void peace(ServerPlayer p, UUID other, long ms) {
        Rivalry r = rivalry(p.getUUID(), other);
        if (r == null) return;
        r.state = PEACE;
        r.peaceAt = ms;
        r.fanion = -1;
        for (Joute j : JOUTES.values()) {
            boolean pair = j.a.equals(r.a) && j.b.equals(r.b) || j.a.equals(r.b) && j.b.equals(r.a);
            if (pair && j.state <= J_SCHEDULED) {
                j.state = J_CANCELLED;
                j.line = "Annulee : la paix est faite";
            }
        }
        // A 7-day pause stops either side from proposing again at once.
        addPause(r.a, r.b, p.getUUID(), ms + PAUSE_MS, false);
        dirty = true;
        toast(p, "\u262e", "La paix est faite", "La rivalite est terminee, rien n'est perdu");
        toastOwner(other, "\u262e", p.getGameProfile().getName() + " propose la paix : la rivalite est terminee",
                "Merci pour les bagarres !");
        // The other owner's bourgs react to the peace, and both owners' trophy walls are redrawn
        // since the Fanion rows disappear.
        for (Bourg b : bourgsOf(other)) TownBrawls.react(b, (byte) 79, "Ils font la paix ! Merci pour les bagarres !");
        for (Bourg b : bourgsOf(p.getUUID())) TownBrawls.sendTrophies(b);
        for (Bourg b : bourgsOf(other)) TownBrawls.sendTrophies(b);
        refreshOpen(other);
    }

    /** Proposed or scheduled joutes an owner takes part in. */
    private static int scheduledOf(UUID u) {
        // Counts joutes an owner takes part in whoever proposed them, which MAX_SCHEDULED limits.
        int n = 0;
        for (Joute j : JOUTES.values())
            if ((j.state == J_SCHEDULED || j.state == J_PROPOSED) && (u.equals(j.a) || u.equals(j.b))) n++;
        return n;
    }

    /**
     * there = true books the joute at the rival's bourg; revanche asks for the shortened gap
     * allowed after a defeat.
     */
    private static void challenge(ServerPlayer p, Bourg mine, UUID other, int ref, long when, boolean there,
                                  boolean revanche, long ms) {
        UUID me = p.getUUID();
        Rivalry r = rivalry(me, other);
        if (r == null) {
            TownRequests.tell(p, "Il faut d'abord une rivalite acceptee.", ChatFormatting.GRAY);
            return;
        }
        // ref > 0 picks a specific rival bourg, otherwise the one they last played with; either
        // way firstBourg falls back if it is no longer theirs.
        Bourg theirs = firstBourg(other, ref > 0 ? ref : r.a.equals(other) ? r.bourgA : r.bourgB);
        if (theirs == null) return;
        Bourg host = there ? theirs : mine;
        Bourg guest = there ? mine : theirs;
        String why = canSchedule(r, host, guest, when, revanche, ms, me);
        if (why != null) {
            TownRequests.tell(p, why, ChatFormatting.GRAY);
            return;
        }
        Joute j = newJoute(me, other, host, guest, when, revanche, ms);
        if (j == null) return;
        j.state = J_PROPOSED;
        toast(p, "⚔", "Defi envoye a " + theirs.name, "Reponse attendue sous 48 h");
        toastOwner(other, "⚔", "Defi de " + mine.name + " : grande joute chez " + host.name,
                when(j.at) + " \u00b7 Reponds dans l'onglet Rivalites");
        refreshOpen(other);
    }

    /** Why a joute cannot be booked at {@code when}, or null when it can. */
    private static String canSchedule(Rivalry r, Bourg host, Bourg guest, long when, boolean revanche, long ms,
                                      UUID me) {
        // The first failing rule wins, so the order of these checks decides the message shown.
        if (ms < r.challengeUntil) return "Un defi vient d'etre annule : attends une heure avant d'en relancer un.";
        // Example: now 18:00 gives a window from 18:30 to the same time seven days later.
        if (when < ms + NOTICE_MS) return "Choisis une heure au moins 30 minutes a l'avance.";
        if (when > ms + MAX_AHEAD_MS) return "Choisis une date dans les 7 prochains jours.";
        RanksConfig cfg = Ranks.getConfig();
        int minPop = cfg != null ? cfg.getTownRivalMinHostPop() : 6;
        // The host needs the configured population, 6 without a config.
        if (TownPool.effective(host) < minPop)
            return "\u00ab " + host.name + " \u00bb doit avoir au moins " + minPop + " habitants pour accueillir.";
        if (!host.dim.equals(guest.dim)) return "Les deux villages doivent etre dans la meme dimension.";
        for (Joute j : JOUTES.values()) {
            boolean pair = j.a.equals(r.a) && j.b.equals(r.b) || j.a.equals(r.b) && j.b.equals(r.a);
            if (pair && j.state <= J_RUNNING) return "Un defi est deja en cours entre vous.";
        }
        // Any joute of either bourg within 24 h blocks the date, including finished ones.
        if (overlaps(null, host.id, guest.id, when)) return "Une joute par village et par jour : choisis un autre jour.";
        if (scheduledOf(me) >= MAX_SCHEDULED) return "Tu as deja 2 joutes programmees.";
        // A revanche is honoured only when asked by the loser within 48 h and set at least 12 h
        // after the last joute. Example: lost at 20:00, asked the next morning for 09:00 the day
        // after gives 37 h, so it passes and skips the 3-day pair gap.
        boolean rev = revanche && me.equals(r.revancheBy) && ms < r.revancheUntil && when - r.lastJoute >= 12 * HOUR_MS;
        if (revanche && !rev) return "La revanche se demande dans les 48 h apres une defaite.";
        if (!rev && r.lastJoute > 0L && when - r.lastJoute < PAIR_JOUTE_MS)
            return "Une grande joute par paire tous les 3 jours.";
        return null;
    }

    /** Whether another live joute of either bourg falls within a day of {@code when}. */
    private static boolean overlaps(Joute self, int host, int guest, long when) {
        // Counts proposed, scheduled, running and done joutes, but never cancelled ones or the
        // joute being moved; example: one at Monday 18:00 blocks Tuesday 17:00, which is 23 h
        // away.
        for (Joute j : JOUTES.values()) {
            if (j == self || j.state == J_CANCELLED) continue;
            boolean same = j.host == host || j.guest == host || j.host == guest || j.guest == guest;
            if (same && Math.abs(when - j.at) < BOURG_JOUTE_MS) return true;
        }
        return false;
    }

    /**
     * Returns null when the map is full of live joutes; otherwise the new joute starts as an offer
     * from a with a 48 h answer window.
     */
    private static Joute newJoute(UUID a, UUID b, Bourg host, Bourg guest, long when, boolean revanche, long ms) {
        if (JOUTES.size() >= MAX_JOUTES) {
            // Make room by dropping finished joutes first.
            Iterator<Joute> it = JOUTES.values().iterator();
            while (it.hasNext() && JOUTES.size() >= MAX_JOUTES) if (it.next().state >= J_DONE) it.remove();
            if (JOUTES.size() >= MAX_JOUTES) return null;
        }
        Joute j = new Joute();
        j.id = nextJoute++;
        j.a = a;
        j.b = b;
        j.by = a;
        j.host = host.id;
        j.guest = guest.id;
        j.at = when;
        j.created = ms;
        j.expires = ms + JOUTE_ANSWER_MS;
        j.seed = RND.nextLong();
        j.revanche = revanche;
        j.rounds = TownBrawls.drawRounds(j.seed);
        JOUTES.put(j.id, j);
        dirty = true;
        return j;
    }

    /**
     * Only the owner who did not make the current offer may answer, and only while it is proposed.
     */
    private static void answerJoute(ServerPlayer p, int id, boolean yes, long ms) {
        Joute j = JOUTES.get(id);
        if (j == null || j.state != J_PROPOSED || j.by.equals(p.getUUID())
                || !(p.getUUID().equals(j.a) || p.getUUID().equals(j.b))) return;
        UUID other = p.getUUID().equals(j.a) ? j.b : j.a;
        if (!yes) {
            j.state = J_CANCELLED;
            j.line = "Refusee";
            dirty = true;
            Rivalry rv = rivalry(j.a, j.b);
            // A refusal blocks new challenges for the pair for one hour through canSchedule.
            if (rv != null) rv.challengeUntil = ms + HOUR_MS;
            toastOwner(other, "⚔", "Defi refuse", title(j) + " : sans rancune");
            return;
        }
        // Accepting after the start time cancels instead of booking a joute in the past.
        if (ms >= j.at) {
            j.state = J_CANCELLED;
            j.line = "Trop tard";
            dirty = true;
            return;
        }
        j.state = J_SCHEDULED;
        j.line = "Programmee";
        dirty = true;
        toast(p, "⚔", "Joute acceptee : " + title(j), when(j.at) + " \u00b7 au calendrier");
        toastOwner(other, "⚔", "Defi accepte : " + title(j), when(j.at) + " \u00b7 au calendrier");
        refreshOpen(other);
    }

    /**
     * A counter-offer moves the date, hands the next answer to the other owner and restarts the 48
     * h deadline; three counters at most.
     */
    private static void reschedule(ServerPlayer p, int id, long when, long ms) {
        Joute j = JOUTES.get(id);
        if (j == null || j.state != J_PROPOSED || j.by.equals(p.getUUID())
                || !(p.getUUID().equals(j.a) || p.getUUID().equals(j.b))) return;
        if (j.reschedules >= 3) {
            TownRequests.tell(p, "Trois allers-retours deja : accepte ou refuse.", ChatFormatting.GRAY);
            return;
        }
        if (when < ms + NOTICE_MS || when > ms + MAX_AHEAD_MS) {
            TownRequests.tell(p, "Choisis une heure entre 30 min et 7 jours.", ChatFormatting.GRAY);
            return;
        }
        // The joute itself is excluded, so moving it within its own day is allowed.
        if (overlaps(j, j.host, j.guest, when)) {
            TownRequests.tell(p, "Une joute par village et par jour : choisis un autre jour.", ChatFormatting.GRAY);
            return;
        }
        j.reschedules++;
        j.at = when;
        j.by = p.getUUID();
        j.expires = ms + JOUTE_ANSWER_MS;
        dirty = true;
        UUID other = p.getUUID().equals(j.a) ? j.b : j.a;
        toastOwner(other, "⚔", "Autre heure proposee : " + title(j), when(j.at));
        refreshOpen(other);
    }

    /**
     * Either owner may cancel a proposed or scheduled joute; running joutes cannot be cancelled
     * here.
     */
    private static void cancelJoute(ServerPlayer p, int id) {
        Joute j = JOUTES.get(id);
        if (j == null || j.state > J_SCHEDULED || !(p.getUUID().equals(j.a) || p.getUUID().equals(j.b))) return;
        j.state = J_CANCELLED;
        j.line = "Annulee";
        dirty = true;
        Rivalry rv = rivalry(j.a, j.b);
        if (rv != null) rv.challengeUntil = System.currentTimeMillis() + HOUR_MS;
        UUID other = p.getUUID().equals(j.a) ? j.b : j.a;
        toastOwner(other, "⚔", "Joute annulee : " + title(j), "Rien n'est perdu");
        refreshOpen(other);
    }

    private static void toggleSkirmish(ServerPlayer p, UUID other) {
        Rivalry r = rivalry(p.getUUID(), other);
        if (r == null) return;
        // Side a owns bit 1 and side b owns bit 2; the XOR flips only the caller's consent.
        int bit = r.a.equals(p.getUUID()) ? 1 : 2;
        r.flags ^= bit;
        dirty = true;
        TownRequests.tell(p, (r.flags & bit) != 0 ? "Escarmouches spontanees : oui." : "Escarmouches spontanees : non.",
                ChatFormatting.GRAY);
    }

    /**
     * The figure index must fall below 100 and below the effective population; figures past the
     * roster length are treated as type -1.
     */
    private static void setChampion(ServerPlayer p, Bourg mine, int fig) {
        if (fig < 0 || fig >= 100 || fig >= TownPool.effective(mine)) return;
        byte t = fig < mine.roster.length ? mine.roster[fig] : (byte) -1;
        if (t == 8) {
            TownRequests.tell(p, "Un enfant ne peut pas etre champion.", ChatFormatting.GRAY);
            return;
        }
        int[] c = champion(mine);
        // Tallies restart only when the champion actually changes, so picking the same figure
        // keeps its record.
        if (c[0] != fig) {
            c[0] = fig;
            c[1] = 0;
            c[2] = 0;
        }
        dirty = true;
        TownRequests.tell(p, "Nouveau champion : " + TownNames.label(t, TownPool.stableSeed(mine, fig)),
                ChatFormatting.GREEN);
    }

    /** A French day-and-time label, e.g. "lundi 3/6 a 18h05". */
    static String when(long ms) {
        // Uses the server's default time zone; day index 1 (Monday) maps to the first name, and
        // minutes below 10 get a leading zero, as in "18h05".
        ZonedDateTime z = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault());
        String[] days = {"lundi", "mardi", "mercredi", "jeudi", "vendredi", "samedi", "dimanche"};
        return days[z.getDayOfWeek().getValue() - 1] + " " + z.getDayOfMonth() + "/" + z.getMonthValue() + " a "
                + z.getHour() + "h" + (z.getMinute() < 10 ? "0" : "") + z.getMinute();
    }

    /** Resends the relations screen to an owner who opened it recently. */
    private static void refreshOpen(UUID u) {
        // Only owners who opened the screen within the last ten minutes get the push, and it shows
        // the bourg they last opened.
        if (u == null) return;
        long[] o = OPEN.get(u);
        MinecraftServer server = TownService.server();
        if (o == null || server == null || System.currentTimeMillis() - o[1] > OPEN_WINDOW_MS) return;
        ServerPlayer p = server.getPlayerList().getPlayer(u);
        Bourg b = bourg((int) o[0]);
        if (p != null && b != null) sendScreen(p, b);
    }

    /**
     * Only owners are remembered in OPEN; past 1024 entries it is cleared right after the insert,
     * losing that entry too.
     */
    static void sendScreen(ServerPlayer p, Bourg b) {
        boolean isOwner = p.getUUID().equals(b.founder) && !b.staff;
        if (isOwner) {
            OPEN.put(p.getUUID(), new long[]{b.id, System.currentTimeMillis()});
            if (OPEN.size() > 1024) OPEN.clear();
        }
        PacketDistributor.sendToPlayer(p, screen(p, b, isOwner));
    }

    /**
     * Builds the packet for bourg b from its owner's point of view, so a visitor sees that owner's
     * rivalries and joutes, while proposals, champion choices and candidates are filled only for
     * the owner.
     */
    private static BourgRivalryPacket screen(ServerPlayer p, Bourg b, boolean isOwner) {
        long ms = System.currentTimeMillis();
        // Null for staff bourgs, which leaves every rivalry list empty.
        UUID me = owner(b);
        TownBrawls.Vigor v = TownBrawls.vigor(b, true, false, 0);
        List<BourgRivalryPacket.VigorLine> vl = new ArrayList<>(v.lines());
        int[] champ = me != null ? champion(b) : new int[]{-1, 0, 0};
        // With no chosen champion, TownBrawls picks one to display; a negative result shows the
        // no-champion text.
        int cf = champ[0] >= 0 ? champ[0] : TownBrawls.autoChampion(b);
        String champLine = cf >= 0 ? championLabel(b, cf) + " \u00b7 " + champ[1] + " victoire(s)" : "Aucun champion";
        List<BourgRivalryPacket.ChampionChoice> choices = new ArrayList<>(8);
        if (isOwner) {
            int pop = Math.min(100, TownPool.effective(b));
            // Lists up to 8 strong, non-child figures among the first 100 by roster type.
            for (int id = 0; id < pop && choices.size() < 8; id++) {
                byte t = id < b.roster.length ? b.roster[id] : (byte) -1;
                if (t >= 0 && t != 8 && TownSceneCatalog.strong(t))
                    choices.add(new BourgRivalryPacket.ChampionChoice((byte) id, clip(championLabel(b, id), 40)));
            }
        }
        List<BourgRivalryPacket.RivalryView> rv = new ArrayList<>(3);
        List<BourgRivalryPacket.ProposalView> pv = new ArrayList<>(6);
        List<BourgRivalryPacket.JouteView> jv = new ArrayList<>(4);
        List<BourgRivalryPacket.CandidateView> cv = new ArrayList<>(8);
        List<String> pal = new ArrayList<>(6);
        boolean best = false;
        if (me != null) {
            // -- active rivalries and their grand-joute history --
            for (Rivalry r : RIVALS.values()) {
                if (r.state != ACTIVE || !(r.a.equals(me) || r.b.equals(me)) || rv.size() >= 3) continue;
                UUID other = r.other(me);
                Bourg ob = firstBourg(other, r.a.equals(other) ? r.bourgA : r.bourgB);
                if (ob == null) continue;
                int[] col = TownBanner.colors(ob);
                int lvl = level(r.pts);
                boolean aMe = r.a.equals(me);
                // Fanion byte: 0 nobody, 1 held by a bourg of this owner, 2 held elsewhere.
                byte fan = r.fanion < 0 ? (byte) 0
                        : owner(bourg(r.fanion)) != null && me.equals(owner(bourg(r.fanion))) ? (byte) 1 : (byte) 2;
                Bourg fb = r.fanion >= 0 ? bourg(r.fanion) : null;
                String fl = fb == null ? "Le Fanion n'est nulle part"
                        : "Le Fanion est a " + fb.name + " depuis " + Math.max(0L, (ms - r.fanionSince) / DAY_MS) + " j";
                // The earliest scheduled joute of the pair, or 0 when none.
                long nextAt = 0L;
                for (Joute j : JOUTES.values()) {
                    boolean pair = j.a.equals(r.a) && j.b.equals(r.b) || j.a.equals(r.b) && j.b.equals(r.a);
                    if (pair && j.state == J_SCHEDULED && (nextAt == 0L || j.at < nextAt)) nextAt = j.at;
                }
                int fr = TownRelations.tier(me, other);
                // The best flag needs friendship tier 3 or more together with fervour level 3 or
                // more in at least one rivalry.
                if (fr >= 3 && lvl >= 3) best = true;
                // The next threshold is LEVELS[lvl], or -1 at the top level 5; the streak is
                // flipped to this owner's side and clamped to plus or minus 99.
                rv.add(new BourgRivalryPacket.RivalryView(other, ob.name,
                        ob.founderName == null ? "" : ob.founderName, (byte) col[0], (byte) col[1], (byte) lvl,
                        (short) r.pts, (short) (lvl >= 5 ? -1 : LEVELS[lvl]), (byte) (aMe ? r.wa : r.wb),
                        (byte) (aMe ? r.wb : r.wa), (byte) (aMe ? r.sa : r.sb), (byte) (aMe ? r.sb : r.sa),
                        (byte) Math.max(-99, Math.min(99, aMe ? r.streak : -r.streak)), fan, fl, nextAt,
                        me.equals(r.revancheBy) && ms < r.revancheUntil, (byte) fr, ranked(r.a, r.b)));
                for (Hist h : r.hist) {
                    if (h.k() != 0) continue;
                    // Compares the winning side with this owner's side: w 'a' and aMe true means a
                    // win.
                    boolean won = h.w() == 'a' == aMe;
                    Bourg hb = bourg(h.host());
                    pal.add(date(h.t()) + " \u00b7 " + (won ? "gagne " : "perdu ") + h.s() + " contre "
                            + ob.name + (hb != null && hb.id == b.id ? ", chez nous" : ", chez eux"));
                }
            }
            while (pal.size() > 6) pal.remove(0);
            // -- rivalry proposals, received (0) and sent (1) --
            for (Proposal x : PROPOSALS) {
                // Received proposals are kind 0 and sent ones kind 1; both share the 6-row cap
                // with joute offers below.
                if (!isOwner || pv.size() >= 6) break;
                boolean in = x.to.equals(me);
                boolean out = x.from.equals(me);
                if (!in && !out) continue;
                Bourg ob = bourg(in ? x.fromBourg : x.toBourg);
                if (ob == null) continue;
                int[] col = TownBanner.colors(ob);
                pv.add(new BourgRivalryPacket.ProposalView((byte) (in ? 0 : 1), in ? x.from : x.to, ob.name,
                        ob.founderName == null ? "" : ob.founderName, (byte) col[0], (byte) col[1], x.at, x.until, 0,
                        false));
            }
            // -- joute challenges, received (2) and sent (3), then the joute rows --
            for (Joute j : JOUTES.values()) {
                if (!me.equals(j.a) && !me.equals(j.b)) continue;
                Bourg hb = bourg(j.host);
                Bourg gb = bourg(j.guest);
                if (hb == null || gb == null) continue;
                if (isOwner && j.state == J_PROPOSED && pv.size() < 6) {
                    // A received offer is one this owner did not make, the one they must answer
                    // (kind 2); sent ones are kind 3.
                    boolean received = !me.equals(j.by);
                    UUID other = me.equals(j.a) ? j.b : j.a;
                    // Shows the rival's bourg: the host when the rival founded it, otherwise the
                    // guest.
                    Bourg ob = hb.founder != null && hb.founder.equals(other) ? hb : gb;
                    int[] col = TownBanner.colors(ob);
                    pv.add(new BourgRivalryPacket.ProposalView((byte) (received ? 2 : 3), other, ob.name,
                            ob.founderName == null ? "" : ob.founderName, (byte) col[0], (byte) col[1], j.at,
                            j.expires, j.id, hb.id == b.id));
                }
                // Joute rows cover non-proposed joutes that are live or started less than a day
                // ago; state byte 1 scheduled, 2 running, 3 done, 4 cancelled.
                if (j.state != J_PROPOSED && jv.size() < 4 && (j.state <= J_RUNNING || ms - j.at < DAY_MS)) {
                    int[] hc = TownBanner.colors(hb);
                    int[] gc = TownBanner.colors(gb);
                    jv.add(new BourgRivalryPacket.JouteView(j.id, hb.name, gb.name, (byte) hc[0], (byte) hc[1],
                            (byte) gc[0], (byte) gc[1], j.at,
                            (byte) (j.state == J_SCHEDULED ? 1 : j.state == J_RUNNING ? 2 : j.state == J_DONE ? 3 : 4),
                            j.state == J_RUNNING ? TownBrawls.liveLine(j) : j.line));
                }
            }
            if (isOwner) candidates(b, me, cv);
        }
        int[] an = ARENA_AT.get(b.id);
        // The place counts as known when a manual anchor exists or TownBrawls already found one.
        boolean arena = an != null || TownBrawls.arenaKnown(b);
        String arenaLine = an != null ? "choisie en " + an[0] + " " + an[1] + " " + an[2]
                : arena ? "trouvee pres du mat" : "calculee a la premiere joute";
        RanksConfig cfg = Ranks.getConfig();
        int minPop = cfg != null ? cfg.getTownRivalMinHostPop() : 6;
        boolean canHost = TownPool.effective(b) >= minPop;
        boolean skirm = false;
        // True when this owner allows skirmishes in at least one active rivalry, even if the rival
        // does not.
        if (me != null)
            for (Rivalry r : RIVALS.values())
                if (r.state == ACTIVE && (r.a.equals(me) ? (r.flags & 1) != 0 : r.b.equals(me) && (r.flags & 2) != 0))
                    skirm = true;
        String notice = canHost ? "Une rivalite est un jeu : personne n'est blesse, rien n'est perdu."
                : "Il faut " + minPop + " habitants pour accueillir une joute.";
        // Bit flags: 1 can host, 2 skirmishes allowed, 4 place known, 8 best rivals.
        byte flags = (byte) ((canHost ? 1 : 0) | (skirm ? 2 : 0) | (arena ? 4 : 0) | (best ? 8 : 0));
        return new BourgRivalryPacket(b.id, isOwner, (short) v.total(), vl, champLine, choices, rv, pv, jv, cv, pal,
                arenaLine, notice, flags);
    }

    /**
     * Figures past the roster length use type 0 for the job name.
     */
    private static String championLabel(Bourg b, int id) {
        byte t = id < b.roster.length ? b.roster[id] : (byte) 0;
        return TownNames.firstName(TownPool.stableSeed(b, id)) + " \u00b7 " + TownFigure.metierName(t);
    }

    /**
     * Cuts to at most max characters, null becoming empty.
     */
    private static String clip(String s, int max) {
        return s == null ? "" : s.length() > max ? s.substring(0, max) : s;
    }

    /**
     * Day and month only, in the server's time zone.
     */
    private static String date(long ms) {
        ZonedDateTime z = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault());
        return z.getDayOfMonth() + "/" + z.getMonthValue();
    }

    /** Up to 8 owners worth proposing to : nearest first, friends favoured, one row per owner. */
    private static void candidates(Bourg b, UUID me, List<BourgRivalryPacket.CandidateView> out) {
        // Candidates share the dimension, accept travellers and are not owned by this owner;
        // beyond 3000 blocks only friends (tier 1 or more) stay.
        BourgRegistry reg = BourgRegistry.get();
        if (reg == null) return;
        List<Bourg> all = new ArrayList<>();
        for (Bourg o : reg.all()) {
            UUID oo = owner(o);
            if (oo == null || oo.equals(me) || !o.netOpen || !o.dim.equals(b.dim)) continue;
            double d = Math.sqrt(b.dist2(o.x, o.z));
            if (d > 3000.0 && TownRelations.tier(me, oo) < 1) continue;
            all.add(o);
        }
        // Each friendship tier takes off 1,000,000 squared blocks. Example: a tier-1 friend 1200
        // blocks away scores 1,440,000 - 1,000,000 = 440,000 and sorts ahead of a stranger at 800
        // blocks, which scores 640,000.
        all.sort((x1, y) -> Double.compare(b.dist2(x1.x, x1.z) - 1E06 * TownRelations.tier(me, owner(x1)),
                b.dist2(y.x, y.z) - 1E06 * TownRelations.tier(me, owner(y))));
        Set<UUID> seen = new HashSet<>();
        for (Bourg o : all) {
            if (out.size() >= 8) break;
            UUID oo = owner(o);
            // One row per owner, using the first bourg in sorted order.
            if (!seen.add(oo)) continue;
            int[] col = TownBanner.colors(o);
            // Status: 0 free, 1 proposal pending either way, 2 short pause, 3 blocked, 4 already
            // rivals; a pending proposal overrides a pause.
            byte st = 0;
            if (rivalry(me, oo) != null) {
                st = 4;
            } else {
                Pause ps = pause(me, oo);
                if (ps != null) st = (byte) (ps.block ? 3 : 2);
                for (Proposal x : PROPOSALS)
                    if (x.from.equals(me) && x.to.equals(oo) || x.from.equals(oo) && x.to.equals(me)) st = 1;
            }
            // The distance is rounded to tens: 1234 blocks gives 123.4, rounded to 123, shown as
            // 1230.
            out.add(new BourgRivalryPacket.CandidateView(o.id, o.name, o.founderName == null ? "" : o.founderName,
                    (byte) col[0], (byte) col[1], (int) Math.round(Math.sqrt(b.dist2(o.x, o.z)) / 10.0) * 10,
                    TownDelegations.dir8(b, o.x, o.z), (byte) TownRelations.tier(me, oo), st));
        }
    }

    // ====================================================================== staff ===

    /** Starts a test joute right now ; nothing it does is counted. */
    static String staffJoute(Bourg host, Bourg guest, long now) {
        // Starts at once with no booking rules; only the dimension and distinct-bourg checks
        // apply.
        if (!enabled()) return "Les rivalites sont desactivees (config townRivalEnabled).";
        UUID oh = owner(host);
        UUID og = owner(guest);
        if (host.id == guest.id) return "Choisis un autre village.";
        if (!host.dim.equals(guest.dim)) return "Les deux villages doivent etre dans la meme dimension.";
        UUID a = og != null ? og : UUID.nameUUIDFromBytes(("staff:" + guest.id).getBytes(StandardCharsets.UTF_8));
        UUID b = oh != null ? oh : UUID.nameUUIDFromBytes(("staff:" + host.id).getBytes(StandardCharsets.UTF_8));
        // When both bourgs share an owner, b is replaced by the host-derived id so the joute never
        // pairs an owner with itself.
        if (a.equals(b)) b = UUID.nameUUIDFromBytes(("staff:" + host.id).getBytes(StandardCharsets.UTF_8));
        long ms = System.currentTimeMillis();
        Joute j = newJoute(a, b, host, guest, ms, false, ms);
        if (j == null) return "Trop de joutes enregistrees.";
        j.test = true;
        // The test flag is set before starting so jouteDone counts nothing whatever happens.
        String why = TownBrawls.startJoute(j, host, guest, now);
        if (why != null) {
            j.state = J_CANCELLED;
            j.line = "Annulee : " + why;
            return "Impossible maintenant : " + why + ".";
        }
        j.state = J_RUNNING;
        j.line = "En cours";
        return "Joute de test #" + j.id + " lancee (rien ne compte) : l'equipe de \u00ab " + guest.name
                + " \u00bb arrive dans 60 s.";
    }

    /**
     * Passes through to TownBrawls with the last argument true, and only reports the reason it
     * gives back.
     */
    static String staffSkirmish(Bourg host, Bourg guest, long now) {
        if (!enabled()) return "Les rivalites sont desactivees (config townRivalEnabled).";
        if (host.id == guest.id) return "Choisis un autre village.";
        String why = TownBrawls.startSkirmish(host, guest, now, true);
        return why == null
                ? "Escarmouche : les taquins de \u00ab " + guest.name + " \u00bb arrivent au bord de la zone."
                : "Impossible maintenant : " + why + ".";
    }

    /** Staff cancel of a joute card ; true when the card is a joute. */
    public static boolean staffCancelCard(ServerPlayer staff, UUID cardId) {
        // Proposed, scheduled and running joutes are cancelled, a running one through TownBrawls
        // first; a finished card still returns true.
        if (cardId == null) return false;
        for (Joute j : JOUTES.values()) {
            if (!cardId.equals(cardId(j))) continue;
            if (j.state <= J_RUNNING) {
                if (j.state == J_RUNNING) TownBrawls.cancel(j, TownService.now(), "annulee par le staff");
                j.state = J_CANCELLED;
                j.line = "Annulee par le staff (rien n'est perdu)";
                dirty = true;
                tellBoth(j, "Joute annulee par le staff", "Rien n'est perdu");
            }
            return true;
        }
        return false;
    }

    /** Debug summary : active rivalries and open joutes. */
    static List<String> describe() {
        // Up to 12 rivalry lines, then open joutes until the list holds 20.
        List<String> out = new ArrayList<>();
        for (Rivalry r : RIVALS.values()) {
            if (r.state != ACTIVE) continue;
            out.add("Rivalite " + r.a.toString().substring(0, 8) + " / " + r.b.toString().substring(0, 8)
                    + " : ferveur " + level(r.pts) + ", joutes " + r.wa + "-" + r.wb
                    + ", escarmouches " + r.sa + "-" + r.sb);
            if (out.size() >= 12) break;
        }
        for (Joute j : JOUTES.values()) {
            if (j.state > J_RUNNING) continue;
            out.add("Joute #" + j.id + " " + title(j) + " : " + j.line + " (" + when(j.at) + ")");
            if (out.size() >= 20) break;
        }
        return out;
    }

    /** Marks the JSON dirty (called by the brawl engine for its own mutations). */
    static void markDirty() {
        // Lets TownBrawls changes ride on the regular save cycle.
        dirty = true;
    }

    /** Forwards player gestures to the brawls. */
    public static void onPlayerGesture(ServerPlayer p, String gestureId) {
        // Ignored while rivalries are disabled.
        if (enabled()) TownBrawls.onPlayerGesture(p, gestureId);
    }

    // ============================================================ JSON persistence ===

    private static int i(JsonObject o, String k, int d) {
        // Missing or non-primitive values fall back to the default; a non-numeric primitive
        // throws, which the caller's per-entry catch absorbs.
        return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsInt() : d;
    }

    private static long l(JsonObject o, String k, long d) {
        return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsLong() : d;
    }

    private static String s(JsonObject o, String k) {
        return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : "";
    }

    /**
     * A missing key or a malformed id gives null; callers skip entries whose required ids are
     * null.
     */
    private static UUID u(JsonObject o, String k) {
        try {
            return o.has(k) ? UUID.fromString(o.get(k).getAsString()) : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * A whole-file failure keeps whatever entries loaded before it and sets loadFailed; single bad
     * entries are skipped with a warning or silently.
     */
    private static void load() {
        loadFailed = false;
        if (file == null || !Files.exists(file)) return;
        try {
            JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            // Floored at 1; every loaded joute below raises it past its own id.
            nextJoute = Math.max(1, i(root, "nextJoute", 1));
            if (root.has("rivalries")) for (JsonElement el : root.getAsJsonArray("rivalries")) {
                if (RIVALS.size() >= MAX_RIVALRIES) break;
                try {
                    JsonObject o = el.getAsJsonObject();
                    Rivalry r = new Rivalry();
                    r.a = u(o, "a");
                    r.b = u(o, "b");
                    if (r.a == null || r.b == null || r.a.equals(r.b)) continue;
                    // Rebuilds canonical order so key() and the a/b counters agree even for a
                    // hand-edited file.
                    if (r.a.compareTo(r.b) > 0) {
                        UUID t = r.a;
                        r.a = r.b;
                        r.b = t;
                    }
                    // Any state other than PEACE loads as ACTIVE.
                    r.state = i(o, "state", ACTIVE) == PEACE ? PEACE : ACTIVE;
                    r.by = u(o, "by");
                    r.since = l(o, "since", 0);
                    r.peaceAt = l(o, "peaceAt", 0);
                    // Clamped to 0..999, the same cap jouteDone and skirmishDone keep.
                    r.pts = Math.max(0, Math.min(999, i(o, "pts", LEVELS[0])));
                    r.wa = i(o, "wa", 0);
                    r.wb = i(o, "wb", 0);
                    r.sa = i(o, "sa", 0);
                    r.sb = i(o, "sb", 0);
                    r.streak = i(o, "streak", 0);
                    r.lastJoute = l(o, "lastJoute", 0);
                    r.lastSkirm = l(o, "lastSkirm", 0);
                    // Older entries without a last point fall back to the acceptance time, so idle
                    // decay counts from there.
                    r.lastPointMs = l(o, "lastPoint", r.since);
                    r.fanion = i(o, "fanion", -1);
                    r.fanionSince = l(o, "fanionSince", 0);
                    r.flags = i(o, "flags", 0b11);
                    r.revancheUntil = l(o, "revancheUntil", 0);
                    r.revancheBy = u(o, "revancheBy");
                    r.challengeUntil = l(o, "challengeUntil", 0);
                    r.bourgA = i(o, "bourgA", -1);
                    r.bourgB = i(o, "bourgB", -1);
                    if (o.has("hist")) for (JsonElement h : o.getAsJsonArray("hist")) {
                        JsonObject ho = h.getAsJsonObject();
                        String w = s(ho, "w");
                        if (r.hist.size() < MAX_HIST)
                            r.hist.add(new Hist(l(ho, "t", 0), i(ho, "host", -1), w.equals("b") ? 'b' : 'a',
                                    s(ho, "s"), (byte) i(ho, "k", 0)));
                    }
                    RIVALS.put(key(r.a, r.b), r);
                } catch (RuntimeException e) {
                    Ranks.LOGGER.warn("[bourg] skipping a malformed rivalry entry");
                }
            }
            if (root.has("rivalProposals")) for (JsonElement el : root.getAsJsonArray("rivalProposals")) {
                try {
                    JsonObject o = el.getAsJsonObject();
                    Proposal p = new Proposal();
                    p.from = u(o, "from");
                    p.to = u(o, "to");
                    p.fromBourg = i(o, "fromBourg", -1);
                    p.toBourg = i(o, "toBourg", -1);
                    p.at = l(o, "at", 0);
                    p.until = l(o, "until", 0);
                    if (p.from != null && p.to != null && PROPOSALS.size() < 1024) PROPOSALS.add(p);
                } catch (RuntimeException ignored) {
                }
            }
            if (root.has("rivalPauses")) for (JsonElement el : root.getAsJsonArray("rivalPauses")) {
                try {
                    JsonObject o = el.getAsJsonObject();
                    Pause p = new Pause();
                    p.a = u(o, "a");
                    p.b = u(o, "b");
                    p.by = u(o, "by");
                    p.until = l(o, "until", 0);
                    p.block = o.has("block") && o.get("block").getAsBoolean();
                    if (p.a != null && p.b != null && PAUSES.size() < MAX_PAUSES) PAUSES.add(p);
                } catch (RuntimeException ignored) {
                }
            }
            if (root.has("joutes")) for (JsonElement el : root.getAsJsonArray("joutes")) {
                if (JOUTES.size() >= MAX_JOUTES) break;
                try {
                    JsonObject o = el.getAsJsonObject();
                    Joute j = new Joute();
                    j.id = i(o, "id", 0);
                    j.a = u(o, "a");
                    j.b = u(o, "b");
                    j.by = u(o, "by");
                    if (j.id <= 0 || j.a == null || j.b == null) continue;
                    if (j.by == null) j.by = j.a;
                    j.host = i(o, "host", -1);
                    j.guest = i(o, "guest", -1);
                    j.at = l(o, "at", 0);
                    j.created = l(o, "created", 0);
                    j.expires = l(o, "expires", 0);
                    int st = i(o, "state", J_CANCELLED);
                    // Unknown states 0..4 are kept, anything else is cancelled.
                    j.state = (byte) (st < 0 || st > 4 ? J_CANCELLED : st);
                    // Running joutes end at load, because the brawl itself is not saved.
                    if (j.state == J_RUNNING) {
                        // A joute running at shutdown does not survive the restart (rien n'est perdu).
                        j.state = J_CANCELLED;
                        j.line = "Interrompue (redemarrage)";
                    }
                    j.seed = l(o, "seed", 0);
                    if (o.has("rounds")) {
                        JsonArray ra = o.getAsJsonArray("rounds");
                        // At most 3 rounds are read; the seed redraw below covers bad or missing
                        // rounds.
                        j.rounds = new byte[Math.min(3, ra.size())];
                        for (int k = 0; k < j.rounds.length; k++) j.rounds[k] = (byte) ra.get(k).getAsInt();
                    }
                    if (!TownBrawls.validRounds(j.rounds)) j.rounds = TownBrawls.drawRounds(j.seed);
                    j.sh = i(o, "sh", 0);
                    j.sg = i(o, "sg", 0);
                    if (o.has("subs")) for (JsonElement s : o.getAsJsonArray("subs")) {
                        try {
                            if (j.subs.size() < MAX_SUBS) j.subs.add(UUID.fromString(s.getAsString()));
                        } catch (IllegalArgumentException ignored) {
                        }
                    }
                    j.result = s(o, "result");
                    j.champion = s(o, "champion");
                    // Keeps the restart line set just above instead of the saved one.
                    if (j.line.isEmpty()) j.line = s(o, "line");
                    j.reschedules = i(o, "reschedules", 0);
                    j.huis = o.has("huis") && o.get("huis").getAsBoolean();
                    j.revanche = o.has("revanche") && o.get("revanche").getAsBoolean();
                    j.postponed = o.has("postponed") && o.get("postponed").getAsBoolean();
                    j.test = o.has("test") && o.get("test").getAsBoolean();
                    j.winner = i(o, "winner", -1);
                    JOUTES.put(j.id, j);
                    nextJoute = Math.max(nextJoute, j.id + 1);
                } catch (RuntimeException e) {
                    Ranks.LOGGER.warn("[bourg] skipping a malformed joute entry");
                }
            }
            if (root.has("champions")) for (JsonElement el : root.getAsJsonArray("champions")) {
                try {
                    JsonObject o = el.getAsJsonObject();
                    if (CHAMPIONS.size() < MAX_JOUTES * 8)
                        CHAMPIONS.put(i(o, "bourg", -1), new int[]{i(o, "fig", -1), i(o, "wins", 0), i(o, "duels", 0)});
                } catch (RuntimeException ignored) {
                }
            }
            // This array mixes two record kinds from serialize: rival/t rows fill FAME_AT and
            // pts/until rows fill FAME; each row feeds only the map its fields match.
            if (root.has("rivalFame")) for (JsonElement el : root.getAsJsonArray("rivalFame")) {
                try {
                    JsonObject o = el.getAsJsonObject();
                    int b = i(o, "bourg", -1);
                    UUID rv = u(o, "rival");
                    if (rv != null) FAME_AT.computeIfAbsent(b, k -> new HashMap<>()).put(rv, l(o, "t", 0));
                    long pts = l(o, "pts", 0);
                    long until = l(o, "until", 0);
                    if (pts > 0) FAME.computeIfAbsent(b, k -> new ArrayList<>(2)).add(new long[]{pts, until});
                } catch (RuntimeException ignored) {
                }
            }
            if (root.has("rivalStats")) for (JsonElement el : root.getAsJsonArray("rivalStats")) {
                try {
                    JsonObject o = el.getAsJsonObject();
                    UUID who = u(o, "u");
                    if (who != null && STATS.size() < MAX_RIVALRIES * 2)
                        STATS.put(who, new int[]{i(o, "wins", 0), i(o, "fair", 0)});
                } catch (RuntimeException ignored) {
                }
            }
            loadPlaces(root);
            Ranks.LOGGER.info("[bourg] loaded {} rivalry(ies), {} joute(s)", RIVALS.size(), JOUTES.size());
        } catch (Exception e) {
            // Set before logging so the next write moves the unreadable file aside instead of
            // overwriting it.
            loadFailed = true; // the next save keeps the broken file as .bad
            Ranks.LOGGER.error("[bourg] bourg_rivalites.json unreadable (kept as .bad at the next save)", e);
        }
    }

    /**
     * Builds the whole snapshot as one string on the calling thread, so the IO thread never
     * touches the live maps.
     */
    private static String serialize() {
        JsonObject root = new JsonObject();
        root.addProperty("version", VERSION);
        root.addProperty("nextJoute", nextJoute);
        JsonArray ra = new JsonArray();
        for (Rivalry r : RIVALS.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("a", r.a.toString());
            o.addProperty("b", r.b.toString());
            o.addProperty("state", r.state);
            if (r.by != null) o.addProperty("by", r.by.toString());
            o.addProperty("since", r.since);
            if (r.peaceAt > 0) o.addProperty("peaceAt", r.peaceAt);
            // A constant 0, written for every rivalry.
            o.addProperty("mode", 0);
            o.addProperty("pts", r.pts);
            o.addProperty("wa", r.wa);
            o.addProperty("wb", r.wb);
            o.addProperty("sa", r.sa);
            o.addProperty("sb", r.sb);
            o.addProperty("streak", r.streak);
            o.addProperty("lastJoute", r.lastJoute);
            o.addProperty("lastSkirm", r.lastSkirm);
            o.addProperty("lastPoint", r.lastPointMs);
            o.addProperty("fanion", r.fanion);
            o.addProperty("fanionSince", r.fanionSince);
            o.addProperty("flags", r.flags);
            o.addProperty("revancheUntil", r.revancheUntil);
            if (r.revancheBy != null) o.addProperty("revancheBy", r.revancheBy.toString());
            // An expired cooldown is left out; load then defaults it to 0.
            if (r.challengeUntil > System.currentTimeMillis()) o.addProperty("challengeUntil", r.challengeUntil);
            o.addProperty("bourgA", r.bourgA);
            o.addProperty("bourgB", r.bourgB);
            JsonArray ha = new JsonArray();
            for (Hist h : r.hist) {
                JsonObject ho = new JsonObject();
                ho.addProperty("t", h.t());
                ho.addProperty("host", h.host());
                ho.addProperty("w", String.valueOf(h.w()));
                ho.addProperty("s", h.s());
                ho.addProperty("k", h.k());
                ha.add(ho);
            }
            o.add("hist", ha);
            ra.add(o);
        }
        root.add("rivalries", ra);

        JsonArray pa = new JsonArray();
        for (Proposal p : PROPOSALS) {
            JsonObject o = new JsonObject();
            o.addProperty("from", p.from.toString());
            o.addProperty("to", p.to.toString());
            o.addProperty("fromBourg", p.fromBourg);
            o.addProperty("toBourg", p.toBourg);
            o.addProperty("at", p.at);
            o.addProperty("until", p.until);
            pa.add(o);
        }
        root.add("rivalProposals", pa);

        JsonArray pz = new JsonArray();
        for (Pause p : PAUSES) {
            JsonObject o = new JsonObject();
            o.addProperty("a", p.a.toString());
            o.addProperty("b", p.b.toString());
            if (p.by != null) o.addProperty("by", p.by.toString());
            o.addProperty("until", p.until);
            if (p.block) o.addProperty("block", true);
            pz.add(o);
        }
        root.add("rivalPauses", pz);

        JsonArray ja = new JsonArray();
        for (Joute j : JOUTES.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("id", j.id);
            o.addProperty("a", j.a.toString());
            o.addProperty("b", j.b.toString());
            o.addProperty("by", j.by.toString());
            o.addProperty("host", j.host);
            o.addProperty("guest", j.guest);
            o.addProperty("at", j.at);
            o.addProperty("created", j.created);
            o.addProperty("expires", j.expires);
            o.addProperty("state", j.state);
            o.addProperty("seed", j.seed);
            JsonArray rr = new JsonArray();
            for (byte k : j.rounds) rr.add(k);
            o.add("rounds", rr);
            o.addProperty("sh", j.sh);
            o.addProperty("sg", j.sg);
            JsonArray sa = new JsonArray();
            for (UUID su : j.subs) sa.add(su.toString());
            o.add("subs", sa);
            o.addProperty("result", j.result);
            o.addProperty("champion", j.champion);
            o.addProperty("line", j.line);
            o.addProperty("reschedules", j.reschedules);
            if (j.huis) o.addProperty("huis", true);
            if (j.revanche) o.addProperty("revanche", true);
            if (j.postponed) o.addProperty("postponed", true);
            if (j.test) o.addProperty("test", true);
            o.addProperty("winner", j.winner);
            ja.add(o);
        }
        root.add("joutes", ja);

        JsonArray ca = new JsonArray();
        for (Map.Entry<Integer, int[]> e : CHAMPIONS.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("bourg", e.getKey());
            o.addProperty("fig", e.getValue()[0]);
            o.addProperty("wins", e.getValue()[1]);
            o.addProperty("duels", e.getValue()[2]);
            ca.add(o);
        }
        root.add("champions", ca);

        // FAME_AT and FAME rows share the rivalFame array; load tells them apart by their fields.
        JsonArray fa = new JsonArray();
        for (Map.Entry<Integer, Map<UUID, Long>> e : FAME_AT.entrySet())
            for (Map.Entry<UUID, Long> r : e.getValue().entrySet()) {
                JsonObject o = new JsonObject();
                o.addProperty("bourg", e.getKey());
                o.addProperty("rival", r.getKey().toString());
                o.addProperty("t", r.getValue());
                fa.add(o);
            }
        for (Map.Entry<Integer, List<long[]>> e : FAME.entrySet())
            for (long[] f : e.getValue()) {
                JsonObject o = new JsonObject();
                o.addProperty("bourg", e.getKey());
                o.addProperty("pts", f[0]);
                o.addProperty("until", f[1]);
                fa.add(o);
            }
        root.add("rivalFame", fa);

        JsonArray st = new JsonArray();
        for (Map.Entry<UUID, int[]> e : STATS.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("u", e.getKey().toString());
            o.addProperty("wins", e.getValue()[0]);
            o.addProperty("fair", e.getValue()[1]);
            st.add(o);
        }
        root.add("rivalStats", st);
        savePlaces(root);
        return GSON.toJson(root);
    }

    /**
     * Entries with a negative bourg or an unknown kind are skipped; each store stops accepting new
     * bourgs at MAX_PLACES.
     */
    private static void loadPlaces(JsonObject root) {
        if (!root.has("places") || !root.get("places").isJsonArray()) return;
        for (JsonElement el : root.getAsJsonArray("places")) {
            try {
                JsonObject o = el.getAsJsonObject();
                int bid = i(o, "bourg", -1);
                int kind = i(o, "kind", -1);
                if (bid < 0 || kind != 0 && kind != 1) continue;
                // For walls the fourth value is reduced to 0..3 with floorMod, so a stored -1
                // becomes 3.
                int[] v = {i(o, "x", 0), i(o, "y", 0), i(o, "z", 0),
                        kind == 1 ? Math.floorMod(i(o, "a", 0), 4) : i(o, "a", 0)};
                Map<Integer, int[]> store = kind == 1 ? WALL_AT : ARENA_AT;
                if (store.size() < MAX_PLACES) store.put(bid, v);
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Arena anchors (kind 0) come first, then walls (kind 1), in one "places" array.
     */
    private static void savePlaces(JsonObject root) {
        JsonArray pl = new JsonArray();
        for (int kind = 0; kind <= 1; kind++)
            for (Map.Entry<Integer, int[]> e : (kind == 1 ? WALL_AT : ARENA_AT).entrySet()) {
                int[] v = e.getValue();
                JsonObject o = new JsonObject();
                o.addProperty("bourg", e.getKey());
                o.addProperty("kind", kind);
                o.addProperty("x", v[0]);
                o.addProperty("y", v[1]);
                o.addProperty("z", v[2]);
                o.addProperty("a", v[3]);
                pl.add(o);
            }
        root.add("places", pl);
    }

    /**
     * Synchronized so the final write in stop and queued writes never interleave; a failed load
     * moves the old file to .bad once, before the first new write.
     */
    private static synchronized void writeNow(Path f, String json) {
        if (f == null) return;
        try {
            if (loadFailed && Files.exists(f)) {
                Files.move(f, f.resolveSibling(f.getFileName() + ".bad"), StandardCopyOption.REPLACE_EXISTING);
                loadFailed = false;
            }
            // Writes a temporary sibling, then moves it over the target, so a crash mid-write
            // leaves the old file whole.
            Path tmp = f.resolveSibling(f.getFileName() + ".tmp");
            Files.writeString(tmp, json, StandardCharsets.UTF_8);
            try {
                // Falls back to a plain replace where the file system cannot move atomically.
                Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            Ranks.LOGGER.error("[bourg] failed to save bourg_rivalites.json", e);
        }
    }

    /**
     * Clears dirty when the snapshot is taken, so changes made during the write set it again and
     * are saved next time; a failed write is only logged.
     */
    private static void saveAsync() {
        if (file == null) return;
        String json = serialize();
        Path f = file;
        dirty = false;
        IO.execute(() -> writeNow(f, json));
    }

    /** Marks the file dirty and forces a save on the next second. */
    static void saveSoon() {
        // second() sees the lowered lastSave as long overdue and saves on its next call.
        dirty = true;
        // Half of Long.MIN_VALUE keeps now - lastSave from overflowing while still exceeding
        // SAVE_EVERY.
        lastSave = Long.MIN_VALUE / 2;
    }
}

/*
 * Moves town figures between bourgs as journeys and turns each arriving group into guests of the
 * destination host. `network` runs every server tick and advances each journey from ROAD_TO_B to
 * IN_B to ROAD_HOME; the once-per-second passes `second`/`tick` (server TownState hosts) and
 * `secondSim`/`decideSim` (SimBourg hosts) place guests, step them through arrive, visit, leave,
 * fade and gone, and roll new departures. All state lives in static maps keyed by bourg id or
 * journey id and is touched from the server tick thread. The exceptions are the JSON writes, which
 * run on one daemon IO thread from a string built on the tick thread. `init` must run before any
 * save, and `stop` performs a blocking final save and then clears everything.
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
import com.solvinix.data.Belvedere;
import com.solvinix.data.BelvedereRegistry;
import com.solvinix.data.TravelPlace;
import com.solvinix.data.Warp;
import com.solvinix.data.WarpRegistry;
import com.solvinix.network.town.BourgGuestsPacket;
import com.solvinix.network.town.BourgReactPacket;
import com.solvinix.network.town.GuestInfo;
import com.solvinix.network.town.Intent;
import com.solvinix.network.town.TownFigure;
import com.solvinix.network.town.TownNames;
import com.solvinix.town.sim.Choice;
import com.solvinix.town.sim.SimEnv;
import com.solvinix.town.sim.SimHash;
import com.solvinix.town.sim.SimTown;
import com.solvinix.town.sim.TownRules;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The Bourg travellers: residents, caravans, twin-town visitors, train
 * passengers, delegations and rival teams that travel from one town to
 * another, visit it as guests and go back home.
 *
 * One journey list is kept on the server. Arriving guests are materialized
 * in their host either as server figures (TownState) or as sim figures
 * (SimBourg), on guest ids 100..100 + {@link #COUNT} - 1.
 *
 * Journeys are persisted in their own file (ranks/bourg_voyages.json in the
 * world folder); scripted journeys (delegations, rival teams) are not saved.
 */
final class TownGuests {

    /** Guest pool size (ids 100..100+COUNT-1). */
    static final int COUNT = 28;
    /** Low guest slots reserved for delegations. */
    static final int DELEGATION_IDS = 5;
    /** Travellers (and caravan members) a host accepts at once. */
    static final int TRAVELLER_MAX = 4;
    /** Twin guests a host accepts at once. */
    static final int TWIN_MAX = 19;
    static final int PER_PLACE_MAX = 3;
    /** Server ticks before a freed id becomes reusable. */
    static final long REUSE_TICKS = 200L;
    static final String GIFT_LINE = "\u00ab Merci, mais je ne suis que de passage... \u00bb";
    /** Cap on the journey list. */
    static final int JOURNEYS_MAX = 64;

    /**
     * Partner towns qualify only when their center distance, in blocks, lies within
     * DIST_MIN..DIST_MAX (see pickPartner).
     */
    private static final int DIST_MIN = 300;
    private static final int DIST_MAX = 3000;
    /**
     * Gap in ticks between two departure rolls of one town; the very first roll is scheduled
     * 6000..DEPART_MAX ticks after the town is first seen.
     */
    private static final int DEPART_MIN = 12_000;
    private static final int DEPART_MAX = 24_000;
    /**
     * Gap in ticks between two virtual-visit rolls of one host; the first roll is scheduled
     * 3600..VIRTUAL_MAX ticks after the host is first seen.
     */
    private static final int VIRTUAL_MIN = 7_200;
    private static final int VIRTUAL_MAX = 12_000;
    /**
     * Stay range in ticks for non-twin journeys; rnd() excludes its upper bound, so a traveller
     * stays 3600..9599 ticks.
     */
    private static final int STAY_MIN = 3_600;
    private static final int STAY_MAX = 9_600;
    /** Caravans stay longer than single travellers. */
    private static final int CARAVAN_STAY_MIN = 6_000;
    /**
     * Clamp for roadTicks() and the minimum road home of non-twin journeys; also the clamp
     * readJourney applies to a stored "travel".
     */
    private static final int ROAD_MIN = 2_400;
    private static final int ROAD_MAX = 12_000;
    /** Minimum gap between two crier announces in one town. */
    private static final long CRIER_COOLDOWN = 12_000L;
    /** A jammed arrival retries this long before the journey is given up. */
    private static final long RETRY_WINDOW = 6_000L;
    /**
     * After a host refuses a group, the next arrival attempt waits this long (600 ticks is 30 s at
     * 20 ticks per second, as the staff message says).
     */
    private static final long RETRY_EVERY = 600L;
    /** Caravan walking speed. */
    private static final int CARAVAN_SPEED = 6;
    private static final int AHEAD = 20;

    // --- twin towns ---
    private static final int TWIN_ROAD_MIN = 40;
    /**
     * Clamp of twinRoad() and of a stored twin "travel"; twins also use TWIN_ROAD_MIN as their
     * minimum road home.
     */
    private static final int TWIN_ROAD_MAX = 400;
    /**
     * Twin stay range; newJourney's roll is replaced by this one in maybeTwin, and readJourney
     * clamps stored twin stays to it.
     */
    private static final int TWIN_STAY_MIN = 1_200;
    private static final int TWIN_STAY_MAX = 3_600;
    /** A jammed twin arrival gives up quickly. */
    private static final long TWIN_RETRY_WINDOW = 600L;
    /** One twin departure per bourg every 5 s. */
    private static final long TWIN_DEPART_GAP = 100L;
    /** Train passengers: shorter stays and a short arrival window. */
    private static final int TRAIN_STAY_MIN = 2_400;
    /**
     * Train passengers stay 2400..5999 ticks, set in trainArrival after newJourney's traveller
     * roll.
     */
    private static final int TRAIN_STAY_MAX = 6_000;
    /**
     * A train group gets only 100 ticks to find room before it is sent home, since its journey
     * arrives the moment the train does.
     */
    private static final long TRAIN_RETRY_WINDOW = 100L;
    /**
     * Minimum ticks between two periodic async saves triggered from network().
     */
    private static final long SAVE_EVERY = 900L;
    /**
     * Written as "version" in the file; load() does not read it back.
     */
    private static final int VERSION = 1;

    /** Journey states. */
    static final byte ROAD_TO_B = 0;
    /**
     * readJourney maps any stored state outside ROAD_TO_B..ROAD_HOME to ROAD_HOME, so the three
     * values must stay consecutive.
     */
    static final byte IN_B = 1;
    static final byte ROAD_HOME = 2;

    /** Per-guest lifecycle stages. */
    private static final byte P_ARRIVE = 0;
    /**
     * The phases are compared by order (phase < P_LEAVE means still visiting, >= P_FADE means on
     * the way out, >= P_GONE means removed), so their numbering must stay ascending.
     */
    private static final byte P_VISIT = 1;
    private static final byte P_LEAVE = 2;
    private static final byte P_FADE = 3;
    private static final byte P_GONE = 4;

    /**
     * Static holder only.
     */
    private TownGuests() {}

    /**
     * Shared unseeded Random for server-side rolls; sim guest choices instead hash the town salt,
     * figure seed, id, tick and decision counter through SimHash.
     */
    private static final Random RND = new Random();
    /**
     * Pretty-printed JSON for bourg_voyages.json.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * One worker thread queues every write, so saves never overlap and land in submission order;
     * the daemon flag keeps it from holding the JVM open.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Ranks-BourgVoyages-IO");
        t.setDaemon(true);
        return t;
    });

    // ========================================================================
    // id allocation (both modes)
    // ========================================================================

    /** Guest id slots of one host. */
    static final class Slots {
        /** -1 free, else the guest source. */
        final byte[] source = new byte[COUNT];
        /** Tick the slot was freed at: reuse waits REUSE_TICKS. */
        final long[] freedAt = new long[COUNT];
        /**
         * A new Slots has every id free and reusable at once.
         */
        Slots() {
            Arrays.fill(source, (byte) -1);
            // Long.MIN_VALUE / 2 rather than MIN_VALUE keeps `now - freedAt` from overflowing: at
            // now = 0 the difference is about 4.6e18, well above REUSE_TICKS.
            Arrays.fill(freedAt, Long.MIN_VALUE / 2);
        }
    }

    /** Single-id allocation; returns the guest id or -1. */
    static int allocId(TownState host, byte source, long now) {
        // Thin wrapper over allocIds for one id, using the host's own slots and effective
        // population.
        int[] ids = allocIds(host.guestSlots, host.effectivePop, source, 1, now);
        return ids == null ? -1 : ids[0];
    }

    /**
     * Allocate `n` ids at once or none: a group arrives complete or not at
     * all. Travellers and twins are capped by their quotas and by half the
     * host population; delegations use the reserved low slots; rival teams
     * take free ids anywhere, capped by the configured team size.
     */
    static int[] allocIds(Slots sl, int hostPop, byte source, int n, long now) {
        // Counts current occupants by kind: source 0 as twins, sources 1 and 2 as travellers;
        // delegations (3) and rival teams (4) count toward neither quota.
        int twins = 0;
        int travellers = 0;
        for (byte src : sl.source) {
            if (src == 0) {
                twins++;
            } else if (src == 1 || src == 2) {
                travellers++;
            }
        }
        // Half the host population, never below 1, so even a one-resident town can take a single
        // traveller.
        int half = Math.max(1, hostPop / 2);
        // Rival teams bypass the twin/traveller quotas and may also use the delegation slots.
        if (source == 4) {
            // Rival team: any free id, at most `team` in total.
            RanksConfig cfg = Ranks.getConfig();
            // Without a loaded config the team cap defaults to 10.
            int team = cfg != null ? cfg.getTownRivalGuestTeamMax() : 10;
            // The team must fit both the configured cap and half the population: with team 10 and
            // pop 12 at most 6 ids are handed out.
            if (n > Math.min(team, Math.max(1, hostPop / 2))) {
                return null;
            }
            int[] out = new int[n];
            int k = 0;
            int extra = 0;
            // Slots 0..4 are taken freely; each slot from DELEGATION_IDS up counts as extra and
            // the scan stops once extras exceed team - DELEGATION_IDS, so with team 10 at most 5
            // ids come from the upper range.
            for (int i = 0; i < COUNT && k < n; i++) {
                if (sl.source[i] < 0 && now - sl.freedAt[i] >= REUSE_TICKS) {
                    if (i >= DELEGATION_IDS) {
                        extra++;
                        if (extra > team - DELEGATION_IDS) {
                            break;
                        }
                    }
                    out[k++] = i;
                }
            }
            // Nothing has been marked yet, so a short result leaves every slot untouched: the
            // group gets all its ids or none.
            if (k < n) {
                return null;
            }
            for (int i = 0; i < n; i++) {
                sl.source[out[i]] = source;
                // Guest ids are the slot index plus 100, giving 100..127 for COUNT 28.
                out[i] += 100;
            }
            return out;
        }
        int from;
        int to;
        // Delegations only use slots 0..4 and are checked against no quota; they fail only when
        // those slots are busy or cooling down.
        if (source == 3) {
            from = 0;
            to = DELEGATION_IDS;
        } else {
            // Travellers and caravans together: with 3 already present and n = 2 the sum 5 exceeds
            // TRAVELLER_MAX and the group is refused; a town of 6 (half 3) refuses that group too.
            if ((source == 1 || source == 2) && (travellers + n > TRAVELLER_MAX || travellers + n > half)) {
                return null;
            }
            // The twin check uses hostPop / 2 without the floor of 1, so a host with population 0
            // or 1 takes no twin at all.
            if (source == 0 && (twins + n > TWIN_MAX || twins + n > hostPop / 2)) {
                return null;
            }
            // Ordinary guests never take the low slots, which stay reserved for delegations.
            from = DELEGATION_IDS;
            to = COUNT;
        }
        int[] out = new int[n];
        int k = 0;
        for (int i = from; i < to && k < n; i++) {
            // A slot is usable only when free and freed at least REUSE_TICKS ago.
            if (sl.source[i] < 0 && now - sl.freedAt[i] >= REUSE_TICKS) {
                out[k++] = i;
            }
        }
        if (k < n) {
            return null;
        }
        for (int i = 0; i < n; i++) {
            sl.source[out[i]] = source;
            out[i] += 100;
        }
        return out;
    }

    /**
     * Server-host convenience over the Slots variant.
     */
    static void freeId(TownState host, int id, long now) {
        freeId(host.guestSlots, id, now);
    }

    static void freeId(Slots sl, int id, long now) {
        // Ids outside 100..127 are ignored, so a resident id passed by mistake leaves the slots
        // alone.
        int i = id - 100;
        if (i >= 0 && i < COUNT) {
            sl.source[i] = -1;
            // Stamps the release tick, starting the REUSE_TICKS wait before allocIds hands the id
            // out again.
            sl.freedAt[i] = now;
        }
    }

    /** Guests currently heading to or standing at this cell. */
    static int atPlace(TownState host, int cell) {
        // Counts server guest figures that are outside and whose current destination is this cell.
        int n = 0;
        for (TownSim.Fig g : host.guests) {
            if (g.outside() && g.destCell == cell) {
                n++;
            }
        }
        return n;
    }

    // ========================================================================
    // state
    // ========================================================================

    /** One figure of a journey. */
    static final class Member {
        /** >= 0: a resident of the home town; -1: a fresh guest. */
        byte homeId;
        /**
         * Trade code carried into the guest figure; for residents it is their trade at departure.
         */
        byte trade;
        /**
         * Seed handed to the figure created for this member.
         */
        int seed;
        /** 4 marks a caravan muleteer. */
        byte role = 0;
        /**
         * member() sets 1 for muleteers; info() adds 2 when the guest was announced and sends the
         * result in GuestInfo.
         */
        byte flags;
    }

    static final class Journey {
        /**
         * Unique key in JOURNEYS, taken from nextJourney; load() raises nextJourney above every
         * stored id.
         */
        long id;
        /** 0 twin visit, 1 traveller, 2 caravan, 3 delegation, 4 rival team. */
        byte source = 1;
        /** Residents really left their town; else a virtual journey. */
        boolean real;
        /** Home bourg id; -1 once the home has been removed. */
        int from = -1;
        /** Destination bourg id. */
        int to;
        /**
         * ROAD_TO_B until a host takes the group, IN_B while hosted, ROAD_HOME while only real
         * journeys wait for homeAt.
         */
        byte state = ROAD_TO_B;
        /**
         * All four are server ticks; arrived() overwrites arriveAt with the actual arrival tick
         * and sets leaveAt = arrival + stay.
         */
        long departAt;
        long arriveAt;
        long leaveAt;
        long homeAt;
        /** Road and stay durations, rolled at creation. */
        int travel;
        int stay;
        /**
         * Rounded distance in blocks between the two town centers, 0 when the home is unknown.
         */
        int dist;
        /** Home data frozen at departure. */
        String homeName = "";
        String homeOwner = "";
        /**
         * Banner colors of the home; readJourney folds stored values into 0..15.
         */
        byte bg;
        byte fg;
        /**
         * Home center frozen at departure; arrival picks the edge facing it, and walkToEdge
         * re-picks exits toward it.
         */
        int homeX;
        int homeZ;
        /** Nearest travel place (warp or belvedere) of the home, or null. */
        UUID place;
        /**
         * Capacity 3 matches the usual group size; readJourney also keeps at most 3 members.
         */
        final List<Member> members = new ArrayList<>(3);
        /** Next arrival attempt. */
        long nextTry;
        /** The caravan scene was requested once. */
        boolean sceneDone;
        /** Link to the invitation or joust that created this journey; -1 none. */
        long inviteId = -1L;
        int dStep;
        long dAt;
        int sceneId = -1;
        boolean sceneTried;
        boolean welcomed;
        /** Passengers of a train arrival. */
        boolean train;
        /** The station they arrive at. */
        int gareX;
        /**
         * World coordinates of the station; server hosts map them to a grid cell, sim hosts use
         * them as the spawn point.
         */
        int gareZ;
        /** Arrived by air rather than by rail. */
        boolean air;
        /** A trade caravan between twin towns. */
        boolean twinTrade;
    }

    static final class Guest {
        final Journey j;
        final Member m;
        /** Host bourg id. */
        final int host;
        /**
         * Stored as a byte: ids 100..127 fit in a signed byte, and every reader masks with & 0xFF.
         */
        final byte gid;
        byte phase = P_ARRIVE;
        /** Exactly one side is set: server figure or sim figure. */
        TownSim.Fig fig;
        SimBourg.SimFig sf;
        /**
         * Exit cell used by the server host; edgeX/edgeZ hold the sim host's exit point instead.
         */
        int edgeCell = -1;
        int edgeX;
        int edgeZ;
        /**
         * Yaw byte facing outward at the edge, toward the home.
         */
        byte outYaw;
        /**
         * Trips started so far; the caravan scene fires when the muleteer has completed exactly
         * one.
         */
        int steps;
        /**
         * Consecutive failed trip plans; at 3 the server guest stops visiting and leaves.
         */
        int fails;
        /**
         * Tick at which a fading guest is detached and its id freed.
         */
        long removeAt;
        /**
         * Set once the crier line covered this guest; info() reports it as flag bit 2.
         */
        boolean announced;

        /**
         * The int gid is narrowed to a byte; callers pass ids from allocIds (100..127).
         */
        Guest(Journey j, Member m, int host, int gid) {
            this.j = j;
            this.m = m;
            this.host = host;
            this.gid = (byte) gid;
        }

        /**
         * Role 4 is the muleteer role that member() and muleteer() assign.
         */
        boolean muleteer() {
            return m.role == 4;
        }
    }

    /**
     * A host resident walking out to the town edge (server side): once the
     * walk is done it fades out and is detached.
     */
    private static final class Departing {
        /**
         * The resident figure that is walking out.
         */
        final TownSim.Fig f;
        /** The journey id, -1 for none. */
        final long journey;
        /** Deadline: vanish at this tick (fade first when still outside). */
        long until;
        /**
         * False for the first deadline (walk end); true once the fade has started and the next
         * deadline is the detach.
         */
        boolean fading;

        Departing(TownSim.Fig f, long journey, long until) {
            this.f = f;
            this.journey = journey;
            this.until = until;
        }
    }

    /** Sends the picked residents of a journey on their way. */
    private interface Depart {
        /**
         * Returns false when no picked resident could set off; the caller then drops the journey
         * and gives its id back.
         */
        boolean run(Journey j, List<int[]> picks);
    }

    // ========================================================================
    // storage
    // ========================================================================

    private static final Map<Long, Journey> JOURNEYS = new LinkedHashMap<>();
    /** host bourg id -> its guest list. */
    private static final Map<Integer, List<Guest>> GUESTS = new HashMap<>();
    /** host bourg id -> residents walking out on a journey. */
    private static final Map<Integer, List<Departing>> DEPARTING = new HashMap<>();
    /** Resident bits already handled as leaving, per bourg. */
    private static final Map<Integer, BitSet> LEAVE = new HashMap<>();
    /** host bourg id -> residents walking out for the garrison. */
    private static final Map<Integer, List<Departing>> LEAVING = new HashMap<>();
    /** Scratch for leaveNow() (server tick thread only). */
    private static final BitSet LEAVE_NOW = new BitSet(100);
    /**
     * Next departure-roll tick per bourg; a missing entry marks a town seen for the first time.
     */
    private static final Map<Integer, Long> NEXT_DEPART = new HashMap<>();
    /**
     * Next virtual-visit roll tick per host bourg, with the same first-sighting rule.
     */
    private static final Map<Integer, Long> NEXT_VIRTUAL = new HashMap<>();
    /**
     * Tick of the last crier line per bourg, for CRIER_COOLDOWN.
     */
    private static final Map<Integer, Long> CRIER_AT = new HashMap<>();
    /** Earliest next twin departure per bourg. */
    private static final Map<Integer, Long> NEXT_TWIN = new HashMap<>();
    /**
     * Bourg id to the calendar epoch day of its last arrival toast; insertion order lets
     * announce() evict the oldest entry beyond 1024, and the map is saved with the journeys.
     */
    private static final Map<Integer, Long> POPUP_DAY = new LinkedHashMap<>();

    /**
     * Next journey id; newJourney takes it and failed creations hand it back by decrementing.
     */
    private static long nextJourney = 1L;

    /**
     * Save target; saveAsync and writeNow do nothing while it is null.
     */
    private static Path file; // non-null between init() and stop()
    /**
     * Set by any change worth saving; network() saves when dirty and SAVE_EVERY has passed, stop()
     * when dirty.
     */
    private static boolean dirty;
    /**
     * Volatile because load() sets it on the tick thread while writeNow() reads and clears it on
     * the IO thread.
     */
    private static volatile boolean loadFailed;
    /**
     * Tick of the last periodic save.
     */
    private static long lastSave;

    // ========================================================================
    // lifecycle
    // ========================================================================

    static boolean enabled() {
        // Travellers need both the general town-life switch and the traveller switch; no config
        // means off.
        RanksConfig cfg = Ranks.getConfig();
        return cfg != null && cfg.isTownLifeEnabled() && cfg.isTownLifeTravellers();
    }

    /**
     * Caravans have their own switch, read on every roll.
     */
    private static boolean caravans() {
        RanksConfig cfg = Ranks.getConfig();
        return cfg != null && cfg.isTownLifeCaravans();
    }

    /** Builds the ranks directory of the world and loads the journeys. */
    static void init(MinecraftServer server) {
        // Clears first so a world loaded after another starts without leftover journeys.
        clearAll();
        Path base = server.getWorldPath(LevelResource.ROOT).resolve("ranks");
        try {
            // A failure is only logged: the load then finds no file, and later writes fail and log
            // again.
            Files.createDirectories(base);
        } catch (IOException e) {
            Ranks.LOGGER.error("[bourg] cannot create the ranks directory", e);
        }
        file = base.resolve("bourg_voyages.json");
        // Loads with the current tick so journeys that were in town get a fresh road home.
        load(TownService.now());
    }

    /** Final save (waited for), then everything is cleared. */
    static void stop() {
        // Snapshot of the path, since clearAll() and file = null follow.
        Path f = file;
        // A pending load failure also forces the save, so writeNow moves the unreadable file to
        // .bad.
        if (f != null && (dirty || loadFailed)) {
            String json = serialize();
            try {
                // Submitted to the same executor and awaited, so it runs after any queued async
                // write and finishes before the state is cleared.
                IO.submit(() -> writeNow(f, json)).get();
            } catch (Exception e) {
                Ranks.LOGGER.error("[bourg] final save of bourg_voyages.json failed", e);
            }
        }
        clearAll();
        file = null;
    }

    /**
     * Resets every per-world map and the id counter; file, lastSave and loadFailed are handled by
     * init, stop and load.
     */
    private static void clearAll() {
        JOURNEYS.clear();
        GUESTS.clear();
        DEPARTING.clear();
        LEAVE.clear();
        LEAVING.clear();
        NEXT_DEPART.clear();
        NEXT_VIRTUAL.clear();
        CRIER_AT.clear();
        NEXT_TWIN.clear();
        POPUP_DAY.clear();
        nextJourney = 1L;
        dirty = false;
    }

    // ========================================================================
    // host lifecycle
    // ========================================================================

    /** Server mode: a host was reset. Hosted guests end their visit, ids are freed. */
    static void reset(TownState s) {
        // A shadow state is never a server host (serverHost rejects it), so its host guest list
        // and departing walkers are left alone and only its own sets are reset below.
        if (!s.simShadow) {
            long now = TownService.now();
            List<Guest> gl = GUESTS.remove(s.b.id);
            if (gl != null) {
                for (Guest g : gl) {
                    // Each hosted journey ends its visit; real ones turn home and virtual ones are
                    // removed.
                    visitEnded(g.j, now);
                }
            }
            DEPARTING.remove(s.b.id);
        }
        LEAVE.remove(s.b.id);
        LEAVING.remove(s.b.id);
        s.guests.clear();
        s.awayIds.clear();
        // Slots are freed without stamping freedAt, so they skip the REUSE_TICKS wait unless they
        // were freed recently anyway.
        Arrays.fill(s.guestSlots.source, (byte) -1);
    }

    /** Sim host released: hosted guests end their visit, ids are freed. */
    static void releaseSim(SimBourg s) {
        // Same teardown for a sim host: journeys of its guests end and the guest ids and away set
        // are cleared.
        long now = TownService.now();
        List<Guest> gl = GUESTS.remove(s.b.id);
        if (gl != null) {
            for (Guest g : gl) {
                visitEnded(g.j, now);
            }
        }
        Arrays.fill(s.guestSlots.source, (byte) -1);
        s.awayIds.clear();
        LEAVE.remove(s.b.id);
    }

    /** Bourg deletion: its journeys lose their home, its guests go home. */
    static void onBourgRemoved(Bourg b) {
        // Journeys from the removed town become virtual with no home; journeys to it turn back.
        long now = TownService.now();
        // Iterates over a copy because JOURNEYS.remove and toRoadHome change the map.
        for (Journey j : new ArrayList<>(JOURNEYS.values())) {
            if (j.from == b.id) {
                // With no home left the residents cannot return, so the journey becomes virtual
                // and its members become plain guests.
                j.real = false;
                j.from = -1;
                for (Member m : j.members) {
                    m.homeId = -1;
                }
                // A group in town stays until its guests leave; cutting leaveAt makes them leave
                // on the next pass, after which toRoadHome removes the now-virtual journey.
                if (j.state == IN_B) {
                    j.leaveAt = Math.min(j.leaveAt, now);
                } else {
                    // Still on the road: nothing is materialized, so the journey is dropped at
                    // once.
                    JOURNEYS.remove(j.id);
                }
                dirty = true;
            } else if (j.to == b.id && j.state != ROAD_HOME) {
                List<Guest> gl = GUESTS.remove(b.id);
                if (gl != null) {
                    for (Guest g : gl) {
                        visitEnded(g.j, now);
                    }
                }
                // toRoadHome removes virtual journeys and gives real ones their road home.
                toRoadHome(j, now);
            }
        }
        // Removed again for the case where no journey pointed at this town.
        GUESTS.remove(b.id);
        NEXT_DEPART.remove(b.id);
        NEXT_VIRTUAL.remove(b.id);
        NEXT_TWIN.remove(b.id);
        CRIER_AT.remove(b.id);
        LEAVE.remove(b.id);
        LEAVING.remove(b.id);
        TownTrades.forgetGarrison(b.id);
    }

    // ========================================================================
    // awayIds: residents away from home
    // ========================================================================

    /** Refresh a server host's away set: journey members plus the garrison's leavers. */
    static void syncAway(TownState s) {
        // Starts from fillAway: journey members plus every garrison leaver.
        fillAway(s.b.id, s.awayIds);
        // Looks for any attached non-guest figure; without one there is nobody to walk out.
        boolean live = false;
        for (TownSim.Fig f : s.figs) {
            if (!f.detached && !TownFigure.isGuest(f.id)) {
                live = true;
                break;
            }
        }
        if (!live) { // nobody materialized: just remember the current leavers
            noteLeave(s.b.id);
            return;
        }
        // `last` is the leaver set already handled; `now` is the current one (minus journey
        // members).
        BitSet last = LEAVE.get(s.b.id);
        BitSet now = leaveNow(s.b.id);
        // A new leaver who still has a figure is kept visible so leaveSync can walk it out, rather
        // than vanishing in place.
        for (int id = now.nextSetBit(0); id >= 0; id = now.nextSetBit(id + 1)) {
            if ((last == null || !last.get(id)) && TownSim.byId(s, id) != null) {
                s.awayIds.clear(id); // still present: leaveSync walks them out
            }
        }
        if (last != null) {
            // A leaver released but not yet walked back stays away until leaveSync returns it; ids
            // stop at 100.
            for (int id = last.nextSetBit(0); id >= 0 && id < 100; id = last.nextSetBit(id + 1)) {
                if (!now.get(id)) {
                    s.awayIds.set(id); // released but not returned yet: leaveSync brings them back
                }
            }
        }
    }

    /** Refresh a sim host's away set (same rules as the server one). */
    static void syncAway(SimBourg s) {
        // Sim twin of the server refresh; residents are the sim figures 0..99.
        fillAway(s.b.id, s.awayIds);
        boolean live = false;
        // Any resident figure present means the town is materialized.
        for (int id = 0; id < 100 && id < s.figs.length; id++) {
            if (s.figs[id] != null) {
                live = true;
                break;
            }
        }
        if (!live) {
            noteLeave(s.b.id);
            return;
        }
        BitSet last = LEAVE.get(s.b.id);
        BitSet now = leaveNow(s.b.id);
        for (int id = now.nextSetBit(0); id >= 0; id = now.nextSetBit(id + 1)) {
            // New leavers with a live sim figure stay until leaveSyncSim walks them out.
            if ((last == null || !last.get(id)) && id < s.figs.length && s.figs[id] != null) {
                s.awayIds.clear(id);
            }
        }
        if (last != null) {
            for (int id = last.nextSetBit(0); id >= 0 && id < 100; id = last.nextSetBit(id + 1)) {
                if (!now.get(id)) {
                    s.awayIds.set(id);
                }
            }
        }
    }

    /**
     * Rebuilds `away` from scratch: homeIds of all journey members from this town, then garrison
     * leavers; only ids 0..99 are kept.
     */
    static void fillAway(int bourgId, BitSet away) {
        away.clear();
        for (Journey j : JOURNEYS.values()) {
            if (j.from != bourgId) {
                continue;
            }
            for (Member m : j.members) {
                if (m.homeId >= 0 && m.homeId < 100) {
                    away.set(m.homeId);
                }
            }
        }
        TownGarrison.orLeave(bourgId, away);
        if (away.length() > 100) { // orLeave may have grown it
            away.clear(100, away.length());
        }
    }

    // ========================================================================
    // garrison leavers
    // ========================================================================

    /** Garrison leavers not on a journey, into the reused LEAVE_NOW scratch. */
    private static BitSet leaveNow(int bourgId) {
        // Returns the shared LEAVE_NOW scratch: its content is overwritten by the next call, so
        // callers clone it before keeping it.
        BitSet out = LEAVE_NOW;
        out.clear();
        TownGarrison.orLeave(bourgId, out);
        // Garrison bits beyond 99 are dropped; only resident ids count.
        if (out.length() > 100) {
            out.clear(100, out.length());
        }
        // No leavers: the journey scan is skipped.
        if (out.isEmpty()) {
            return out;
        }
        // Journey members are handled by the journey itself.
        for (Journey j : JOURNEYS.values()) {
            if (j.from != bourgId) {
                continue;
            }
            for (Member m : j.members) {
                if (m.homeId >= 0 && m.homeId < 100) {
                    out.clear(m.homeId);
                }
            }
        }
        return out;
    }

    /** Remember the current leavers without walking anyone. */
    private static void noteLeave(int bourgId) {
        // Stores a copy of the current leavers, so that when figures appear later only changes
        // from this point are walked.
        BitSet now = leaveNow(bourgId);
        if (now.isEmpty()) {
            LEAVE.remove(bourgId);
        } else {
            // Cloned because LEAVE_NOW is overwritten by the next leaveNow call.
            LEAVE.put(bourgId, (BitSet) now.clone());
        }
    }

    /** Is this resident a member of a journey from its town? */
    private static boolean inJourney(int bourgId, int id) {
        // Linear scan over all journeys from this town.
        for (Journey j : JOURNEYS.values()) {
            if (j.from != bourgId) {
                continue;
            }
            for (Member m : j.members) {
                if (m.homeId == id) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The tracked leaver set when it differs from the current leavers, else
     * null. The current leavers are left in LEAVE_NOW.
     */
    private static BitSet leaveDelta(int bourgId) {
        // During a brawl run leaver changes are not processed; they are picked up once the run
        // ends.
        if (TownBrawls.inRun(bourgId)) {
            return null;
        }
        BitSet now = leaveNow(bourgId);
        BitSet last = LEAVE.get(bourgId);
        // First change for this town: an empty tracked set is stored so the caller can diff
        // against it and fill it.
        if (last == null) {
            if (now.isEmpty()) {
                return null;
            }
            last = new BitSet(100);
            LEAVE.put(bourgId, last);
        }
        // Null when nothing changed, so callers skip their work.
        return now.equals(last) ? null : last;
    }

    /** Server: walk new leavers out through the edge and bring released ones home. */
    private static void leaveSync(TownState s, long now) {
        // Server host: new leavers are walked out or removed, released ones are brought home.
        BitSet last = leaveDelta(s.b.id);
        if (last == null) {
            return;
        }
        // Copied because LEAVE_NOW is shared scratch.
        BitSet leave = (BitSet) LEAVE_NOW.clone();
        for (int id = leave.nextSetBit(0); id >= 0; id = leave.nextSetBit(id + 1)) {
            // Only leavers not yet handled; held figures are skipped without being marked, so the
            // next pass retries them.
            if (!last.get(id)) {
                TownSim.Fig f = TownSim.byId(s, id);
                if (f == null || !TownSim.held(f, now)) {
                    last.set(id);
                    if (f == null) {
                        // No figure (already indoors or never placed): only marked away.
                        s.awayIds.set(id);
                    } else if (!f.outside() || f.fading || !leaveByEdge(s, f, now)) {
                        if (f.outside()) {
                            TownSim.fadeOut(s, f, now); // no path out: vanish in place
                        }
                        TownSim.detach(s, f);
                        s.awayIds.set(id);
                    }
                }
            }
        }
        // Ids still tracked but no longer leaving have been released.
        for (int id = last.nextSetBit(0); id >= 0; id = last.nextSetBit(id + 1)) {
            if (!leave.get(id)) {
                last.clear(id);
                final int fid = id;
                List<Departing> going = LEAVING.get(s.b.id);
                // A release cancels a walk still in LEAVING and leaves the figure where it is;
                // journey members are handled by their journey, so only others are sent home.
                if ((going == null || !going.removeIf(d -> (d.f.id & 0xFF) == fid))
                        && !inJourney(s.b.id, id)) {
                    s.awayIds.clear(id);
                    if (s.ready) {
                        // Returns through an edge in a random direction, and only once the host is
                        // ready.
                        int edge = s.grid.edgeToward(RND.nextDouble() - 0.5, RND.nextDouble() - 0.5, id);
                        TownSim.returnHome(s, id, edge, now);
                    }
                }
            }
        }
        // An empty tracked set is removed so leaveDelta can tell no change from no history.
        if (last.isEmpty()) {
            LEAVE.remove(s.b.id);
        }
    }

    /** Start a leaver's walk to the edge cell facing away from the center. */
    private static boolean leaveByEdge(TownState s, TownSim.Fig f, long now) {
        // Without pathfinding budget the caller falls back to removing the figure in place.
        if (!TownPathfinder.hasBudget()) {
            return false;
        }
        double[] pos = new double[3];
        double dx = 1;
        double dz = 0;
        // Direction from the town center to the figure; when its position is unknown the walk
        // heads +x.
        if (TownSim.worldPos(s, f, now, pos)) {
            dx = pos[0] - (s.b.x + 0.5);
            dz = pos[2] - (s.b.z + 0.5);
        }
        TownGrid g = s.grid;
        int edge = g.edgeToward(dx, dz, f.id);
        if (edge < 0) {
            return false;
        }
        double ex = g.cellX(edge) + 0.5;
        double ez = g.cellZ(edge) + 0.5;
        // Yaw at the edge facing further outward: from the edge cell toward a point pushed out by
        // the edge's own offset from the center.
        byte out = TownGrid.yawByte(TownGrid.yawTowards(
                ex, ez, ex + (ex - s.b.x - 0.5), ez + (ez - s.b.z - 0.5)));
        TownSim.Trip trip = TownSim.planTrip(s, f, edge, now);
        // A negative result means the trip could not start.
        long arr = trip == null ? -1L : TownSim.startTrip(s, f, trip, (byte) 107, out, 40, now, 0, 0);
        if (arr < 0L) {
            return false;
        }
        // Held until 60 ticks after arrival so other systems leave the figure alone; the LEAVING
        // deadline of arr + 40 comes first.
        TownSim.hold(f, (byte) 3, arr + 60L);
        // Pending requests of the departing figure are dropped and the request list marked for
        // resend.
        if (s.requests.removeIf(r -> (r.figId & 0xFF) == (f.id & 0xFF))) {
            s.requestsDirty = true;
        }
        LEAVING.computeIfAbsent(s.b.id, k -> new ArrayList<>(2))
                .add(new Departing(f, -1L, arr + 40L));
        return true;
    }

    /** Server: fade out and detach leavers that reached the edge. */
    private static void leavingPass(TownState s, long now) {
        // Server host: leavers whose walk ended fade and are detached.
        List<Departing> list = LEAVING.get(s.b.id);
        if (list == null || list.isEmpty()) {
            return;
        }
        BitSet last = LEAVE.get(s.b.id);
        Iterator<Departing> it = list.iterator();
        while (it.hasNext()) {
            Departing d = it.next();
            TownSim.Fig f = d.f;
            // Already detached elsewhere: forgotten.
            if (f.detached) {
                it.remove();
                continue;
            }
            if (now < d.until) {
                continue;
            }
            // First deadline: start a 12-tick fade; the next deadline detaches.
            if (!d.fading && f.outside()) {
                TownSim.fadeOut(s, f, now);
                d.fading = true;
                d.until = now + 12L;
            } else {
                TownSim.detach(s, f);
                // Marked away only if still a tracked leaver.
                if (last != null && last.get(f.id & 0xFF)) {
                    s.awayIds.set(f.id & 0xFF);
                }
                it.remove();
            }
        }
        if (list.isEmpty()) {
            LEAVING.remove(s.b.id);
        }
    }

    /** Sim host: the same leaver walks, as intents. True when the roster changed. */
    private static boolean leaveSyncSim(SimBourg c, long now) {
        // Sim host counterpart of leaveSync, working with intents; the result tells the caller to
        // rebuild the roster.
        BitSet last = leaveDelta(c.b.id);
        if (last == null) {
            return false;
        }
        BitSet leave = (BitSet) LEAVE_NOW.clone();
        boolean roster = false;
        for (int id = leave.nextSetBit(0); id >= 0; id = leave.nextSetBit(id + 1)) {
            if (last.get(id)) {
                continue;
            }
            SimBourg.SimFig f = c.figs[id];
            // Busy figures are not marked, so they are retried on a later pass.
            if (f != null && (now < f.heldUntil || f.sceneHeld)) {
                continue; // busy: retried on a later pass
            }
            last.set(id);
            if (f == null) {
                c.awayIds.set(id);
            } else if (f.leaving) {
                f.travelling = true;
            } else if (!TownIntents.outside(f, now)) {
                // Indoors: removed at once.
                c.figs[id] = null;
                // An indoor sim figure is removed from the slots at once.
                c.awayIds.set(id);
                roster = true;
            } else {
                // Direction from center to figure; a figure exactly at the center uses dx = 1.
                int[] pt = edgePoint(c, f.px - c.ox == 0 && f.pz - c.oz == 0 ? 1 : f.px - c.ox, f.pz - c.oz);
                // The garrison may change the leaver's speed from the trade's default.
                int sp = TownGarrison.speed(c.b.id, id, TownRules.speedOf(f.trade));
                int travel = allowance(f, pt[0], pt[1], sp);
                // The walk starts 20 ticks on and ends after the travel allowance plus 10.
                long dep = now + 20L;
                long end = dep + travel + 10L;
                TownIntents.send(c, f, new Intent((byte) f.id, (byte) 4, -1, (byte) -1,
                        (short) (pt[0] - c.ox), (short) (pt[1] - c.oz), dep, end, (byte) 15, (byte) 0,
                        TownIntents.yawToward(f.px, f.pz, pt[0], pt[1]),
                        (byte) Math.max(1, Math.min(20, sp))), travel);
                // The sim figure's position is set to the endpoint at once; the intent describes
                // the walk.
                f.px = pt[0];
                f.pz = pt[1];
                f.leaving = true;
                f.travelling = true;
                f.heldUntil = end;
                f.nextAt = end;
                if (c.requests.removeIf(r -> (r.figId & 0xFF) == f.id)) {
                    c.requestsDirty = true;
                }
            }
        }
        // Released leavers: ones still walking out are turned back to normal, absent ones come
        // back in.
        for (int id = last.nextSetBit(0); id >= 0; id = last.nextSetBit(id + 1)) {
            if (leave.get(id)) {
                continue;
            }
            last.clear(id);
            SimBourg.SimFig f = c.figs[id];
            if (f != null) {
                // Journey members stay flagged; their journey brings them home.
                if (f.travelling && !inJourney(c.b.id, id)) {
                    f.leaving = false; // released while still walking out
                    f.travelling = false;
                }
            } else if (!inJourney(c.b.id, id)) {
                c.awayIds.clear(id);
                // An absent resident reappears at a random edge point, and only inside the
                // effective population.
                if (c.figsLive && id < Math.min(100, TownPool.effective(c.b))) {
                    double a = RND.nextDouble() * Math.PI * 2;
                    simArrive(c, c.b, id, edgePoint(c, Math.cos(a), Math.sin(a)), 0, now);
                    roster = true;
                }
            }
        }
        if (last.isEmpty()) {
            LEAVE.remove(c.b.id);
        }
        if (roster) {
            TownIntents.recomputeMin(c);
        }
        return roster;
    }

    /**
     * Materialize a returning resident in a sim host at the given edge point.
     * Trade: the desired one, else the roster's, else the fallback.
     */
    private static void simArrive(SimBourg c, Bourg a, int id, int[] pt, int fallbackTrade, long now) {
        // Builds a resident figure for a sim host, keyed by its slot id.
        SimBourg.SimFig f = new SimBourg.SimFig(id);
        f.seed = TownPool.stableSeed(a, id);
        byte want = c.desired[id];
        // Trade priority: the host's desired trade, then the town roster, then the fallback.
        f.trade = want >= 0 ? want
                : id < a.roster.length && a.roster[id] >= 0 ? a.roster[id] : (byte) fallbackTrade;
        c.figs[id] = f;
        long dep = now + 20L;
        // Both the current (px/pz) and the from-point (fx/fz) start at the edge.
        f.px = f.fx = pt[0];
        f.pz = f.fz = pt[1];
        // The entry intent starts 20 ticks on, lasts 40 ticks and faces the town center (ox, oz).
        f.cur = new Intent((byte) id, (byte) 3, -1, (byte) -1,
                (short) (pt[0] - c.ox), (short) (pt[1] - c.oz), dep, dep + 40L,
                (byte) 65, (byte) 0,
                TownIntents.yawToward(pt[0], pt[1], c.ox, c.oz), (byte) TownRules.speedOf(f.trade));
        f.nextAt = dep + 40L;
    }

    // ========================================================================
    // host helpers
    // ========================================================================

    /** A ready server host, or null. */
    private static TownState serverHost(int id) {
        // Usable server host: a ready, non-shadow state with a built grid.
        TownState s = TownService.state(id);
        return s != null && s.ready && !s.simShadow && s.grid.built ? s : null;
    }

    /** A ready sim host, or null. */
    private static SimBourg clientHost(int id) {
        // Usable sim host: ready with live figures.
        SimBourg s = TownSimServer.get(id);
        return s != null && s.ready && s.figsLive ? s : null;
    }

    /**
     * Any TownState, even one not ready, counts as awake; otherwise a sim host with live figures.
     */
    private static boolean awake(int id) {
        if (TownService.state(id) != null) {
            return true;
        }
        SimBourg s = TownSimServer.get(id);
        return s != null && s.figsLive;
    }

    /**
     * Creates the host's guest list on first use.
     */
    private static List<Guest> guestsOf(int host) {
        return GUESTS.computeIfAbsent(host, k -> new ArrayList<>(4));
    }

    /**
     * Finds a guest by its unsigned id.
     */
    private static Guest guest(int host, int gid) {
        List<Guest> gl = GUESTS.get(host);
        if (gl == null) {
            return null;
        }
        for (Guest g : gl) {
            if ((g.gid & 0xFF) == gid) {
                return g;
            }
        }
        return null;
    }

    /** Non-twin guests currently hosted by this town. */
    private static int travellerGuests(int host) {
        // Counts guests not yet gone whose journey is not a twin visit.
        List<Guest> gl = GUESTS.get(host);
        if (gl == null) {
            return 0;
        }
        int n = 0;
        for (Guest g : gl) {
            if (g.phase < P_GONE && g.j.source != 0) {
                n++;
            }
        }
        return n;
    }

    // ========================================================================
    // journey loop (server tick)
    // ========================================================================

    static void network(long now) {
        // Without a registry nothing is advanced or saved this tick.
        BourgRegistry reg = BourgRegistry.get();
        if (reg == null) {
            return;
        }
        Iterator<Journey> it = JOURNEYS.values().iterator();
        List<Journey> turn = null; // ended after the scan (ending mutates the map)
        while (it.hasNext()) {
            Journey j = it.next();
            Bourg b = reg.get(j.to);
            switch (j.state) {
                case ROAD_TO_B -> {
                    // Waits until the arrival tick and the next retry tick have both passed.
                    if (now < j.arriveAt || now < j.nextTry) {
                        break;
                    }
                    // Destination gone or journeys of this kind switched off: the visit ends
                    // before it starts.
                    if (b == null || !allowed(j)) {
                        turn = add(turn, j);
                    } else {
                        // A server host is preferred; the sim host is used only when there is
                        // none.
                        TownState sh = serverHost(b.id);
                        SimBourg ch = sh == null ? clientHost(b.id) : null;
                        // No host is awake: the journey ends. A sim host takes arrivals itself in
                        // secondSim, including its retry window; a refused server host is retried
                        // every RETRY_EVERY until the window runs out.
                        if (sh == null && ch == null) {
                            turn = add(turn, j);
                        } else if (ch != null || hostServer(sh, j, now)) {
                            // Sim hosts take the journey in secondSim.
                        } else if (now > j.arriveAt + retryWindow(j)) {
                            // Example: arriveAt 1000 for a traveller, window 6000: attempts every
                            // 600 ticks until tick 7000, then the group turns home.
                            turn = add(turn, j);
                        } else {
                            j.nextTry = now + RETRY_EVERY;
                        }
                    }
                }
                // A hosted journey with no guest left has ended its visit.
                case IN_B -> {
                    if (b == null) {
                        turn = add(turn, j);
                    } else if (!hosted(j)) {
                        turn = add(turn, j);
                    } else if (j.source == 0
                            && j.leaveAt > now && !TownTwins.canVisit(j.from, j.to)) {
                        // The twin link no longer allows the visit: leave now.
                        j.leaveAt = now;
                    }
                }
                // Real journeys reach home at homeAt; removed through the iterator, then their
                // members return.
                case ROAD_HOME -> {
                    if (now < j.homeAt) {
                        break;
                    }
                    it.remove();
                    dirty = true;
                    arriveHome(j, now);
                }
                // An unknown state is dropped.
                default -> {
                    it.remove();
                    dirty = true;
                }
            }
        }
        // Ended after the scan because visitEnded can remove entries from JOURNEYS.
        if (turn != null) {
            for (Journey j : turn) {
                visitEnded(j, now);
            }
        }
        // A tick counter that is now below the last save also triggers a save.
        if (dirty && (now - lastSave >= SAVE_EVERY || now < lastSave)) {
            lastSave = now;
            saveAsync();
        }
    }

    /** May this journey still land at its destination? */
    private static boolean allowed(Journey j) {
        // Scripted journeys always land; twins follow the twin switch, others the traveller
        // switch.
        return scripted(j) || (j.source == 0 ? TownTwins.enabled() : enabled());
    }

    /** How long an arrival may wait for room before the journey is given up. */
    private static long retryWindow(Journey j) {
        // Train groups get the shortest window, then twins, then other travellers.
        if (j.train) {
            return TRAIN_RETRY_WINDOW;
        }
        return j.source == 0 ? TWIN_RETRY_WINDOW : RETRY_WINDOW;
    }

    /** Duration of the road home. */
    private static long roadHome(Journey j) {
        // Twins walk home in at least 40 ticks, others in at least 2400.
        return j.source == 0 ? Math.max(TWIN_ROAD_MIN, j.travel)
                : Math.max(ROAD_MIN, j.travel);
    }

    /**
     * Creates the list only when a first journey needs it.
     */
    private static List<Journey> add(List<Journey> list, Journey j) {
        List<Journey> out = list == null ? new ArrayList<>(2) : list;
        out.add(j);
        return out;
    }

    /**
     * True while any guest of this journey at its destination is not yet gone.
     */
    private static boolean hosted(Journey j) {
        List<Guest> gl = GUESTS.get(j.to);
        if (gl == null) {
            return false;
        }
        for (Guest g : gl) {
            if (g.j == j && g.phase < P_GONE) {
                return true;
            }
        }
        return false;
    }

    /** The visit is over: the journey takes the road home. */
    private static void visitEnded(Journey j, long now) {
        // Repeat calls are harmless: a removed journey or one already on the road home is ignored.
        if (j != null && JOURNEYS.containsKey(j.id) && j.state != ROAD_HOME) {
            toRoadHome(j, now);
        }
    }

    /**
     * Virtual journeys end here; real ones take the road home.
     */
    private static void toRoadHome(Journey j, long now) {
        dirty = true;
        if (!j.real) {
            JOURNEYS.remove(j.id); // virtual journeys simply end
            // The virtual members never left for real, so their away bits are cleared at once in
            // whichever home host is loaded.
            freeHome(j, now);
            return;
        }
        j.state = ROAD_HOME;
        // homeAt is measured from now, not from the planned leave tick.
        j.homeAt = now + roadHome(j);
    }

    /** Clear the away bits of the journey's residents in their home town. */
    private static void freeHome(Journey j, long now) {
        // Either host kind may be loaded, so both are cleared.
        TownState s = TownService.state(j.from);
        SimBourg c = TownSimServer.get(j.from);
        for (Member m : j.members) {
            if (m.homeId < 0) {
                continue;
            }
            if (s != null) {
                s.awayIds.clear(m.homeId);
            }
            if (c != null) {
                c.awayIds.clear(m.homeId);
            }
        }
    }

    /** Road home ended: the members come back in through the edge facing the destination. */
    private static void arriveHome(Journey j, long now) {
        BourgRegistry reg = BourgRegistry.get();
        Bourg a = reg != null ? reg.get(j.from) : null;
        Bourg b = reg != null ? reg.get(j.to) : null;
        // Home removed: nobody to return.
        if (a == null) {
            return;
        }
        // Members come back from the side of the destination; if it was removed, the frozen home
        // coordinates are used.
        double dx = b != null ? b.x - a.x : j.homeX - a.x;
        double dz = b != null ? b.z - a.z : j.homeZ - a.z;
        TownState s = TownService.state(a.id);
        if (s != null) {
            for (Member m : j.members) {
                if (m.homeId < 0) {
                    continue;
                }
                s.awayIds.clear(m.homeId);
                // Away is cleared even when the host is not ready; figures are only placed once it
                // is.
                if (!s.ready) {
                    continue;
                }
                int edge = s.grid.edgeToward(dx, dz, m.homeId);
                TownSim.returnHome(s, m.homeId, edge, now);
            }
            // A server state takes precedence; the sim host is not touched then.
            return;
        }
        SimBourg c = TownSimServer.get(a.id);
        if (c == null) {
            return;
        }
        boolean added = false;
        // All members share one edge point.
        int[] pt = edgePoint(c, dx, dz);
        for (Member m : j.members) {
            if (m.homeId < 0) {
                continue;
            }
            int id = m.homeId;
            c.awayIds.clear(id);
            // A resident is recreated only if its slot is empty and it is inside the effective
            // population.
            if (c.figsLive && c.figs[id] == null && id < Math.min(100, TownPool.effective(a))) {
                simArrive(c, a, id, pt, m.trade, now);
                added = true;
            }
        }
        // A changed roster requires a roster rebuild and a fresh earliest wake-up.
        if (added) {
            TownIntents.rebuildRoster(c);
            TownIntents.recomputeMin(c);
        }
    }

    /**
     * Walking at 1.4 blocks per second, 20 ticks each: 300 blocks give 4286 ticks, 1000 blocks
     * give 14286, clamped to 12000; distance 0 gives 2400.
     */
    private static int roadTicks(int dist) {
        return (int) Math.max(ROAD_MIN, Math.min(ROAD_MAX, Math.round(dist / 1.4 * 20)));
    }

    /**
     * Uniform in [min, max); a max not above min yields min.
     */
    private static int rnd(int min, int max) {
        return min + RND.nextInt(Math.max(1, max - min));
    }

    /**
     * Builds a journey with frozen home data; it is not added to JOURNEYS here.
     */
    private static Journey newJourney(byte source, boolean real, Bourg a, Bourg b, long now) {
        Journey j = new Journey();
        // Takes an id now; callers that drop the journey hand it back with nextJourney--.
        j.id = nextJourney++;
        j.source = source;
        j.real = real;
        j.to = b.id;
        j.departAt = now;
        // With no home, from stays -1, dist stays 0 and travel becomes ROAD_MIN; callers fill in a
        // distant home point themselves.
        if (a != null) {
            j.from = a.id;
            j.homeName = a.name == null ? "" : a.name;
            j.homeOwner = a.founderName == null ? "" : a.founderName;
            int[] col = TownBanner.colors(a);
            j.bg = (byte) col[0];
            j.fg = (byte) col[1];
            j.homeX = a.x;
            j.homeZ = a.z;
            j.dist = (int) Math.round(Math.sqrt(b.dist2(a.x, a.z)));
            j.place = placeOf(a);
        }
        j.travel = roadTicks(j.dist);
        // Caravans stay 6000..9599 ticks, others 3600..9599.
        j.stay = source == 2 ? rnd(CARAVAN_STAY_MIN, STAY_MAX) : rnd(STAY_MIN, STAY_MAX);
        return j;
    }

    /** The nearest discoverable travel place (warp or belvedere) around the home, or null. */
    private static UUID placeOf(Bourg a) {
        // Only places within the home radius plus 32 blocks count; compared as squared distances.
        double reach = (a.radius + 32.0) * (a.radius + 32.0);
        double best = Double.MAX_VALUE;
        UUID out = null;
        List<TravelPlace> all = new ArrayList<>();
        WarpRegistry warps = Ranks.getWarps();
        if (warps != null) {
            for (Warp w : warps.all()) {
                all.add(w);
            }
        }
        BelvedereRegistry belv = BelvedereRegistry.get();
        if (belv != null) {
            for (Belvedere v : belv.all()) {
                all.add(v);
            }
        }
        for (TravelPlace t : all) {
            // Skips places that are not discoverable or that lie in another dimension.
            if (t == null || !t.discoverable() || !a.dim.equals(t.placeDim())) {
                continue;
            }
            double d = a.dist2(t.placeX(), t.placeZ());
            // Strict less-than keeps the first of two equally close places.
            if (d <= reach && d < best) {
                best = d;
                out = t.placeId();
            }
        }
        return out;
    }

    /**
     * homeId is narrowed to a byte; callers pass -1..99.
     */
    private static Member member(int homeId, int trade, int seed, byte role) {
        Member m = new Member();
        m.homeId = (byte) homeId;
        m.trade = (byte) trade;
        m.seed = seed;
        m.role = role;
        // The muleteer flag bit is set for role 4.
        if (role == 4) {
            m.flags = 1;
        }
        return m;
    }

    /** A caravan muleteer: no home resident, seeded from the journey id. */
    private static Member muleteer(Bourg a, long journeyId) {
        // The seed comes from the home's stable seed at a guest-range index, 100 + journeyId mod
        // 28, so one journey always gives the same muleteer; with no home it is random.
        int seed = a != null
                ? TownPool.stableSeed(a, 100 + Math.floorMod(journeyId, COUNT))
                : RND.nextInt();
        // Muleteer: no home resident, trade 48, role 4.
        return member(-1, 48, seed, (byte) 4);
    }

    /** Non-twin journeys from this town. */
    private static int inFlightFrom(int a) {
        // Counts non-twin journeys from this town in any state, including the road home.
        int n = 0;
        for (Journey j : JOURNEYS.values()) {
            if (j.from == a && j.source != 0) {
                n++;
            }
        }
        return n;
    }

    /** Non-twin journeys heading to or visiting this town. */
    private static int journeysTo(int b) {
        // Counts non-twin journeys to this town not yet heading home.
        int n = 0;
        for (Journey j : JOURNEYS.values()) {
            if (j.to == b && j.state != ROAD_HOME && j.source != 0) {
                n++;
            }
        }
        return n;
    }

    /**
     * A random open town of the same dimension within travel distance,
     * weighted against towns already busy with journeys. With
     * {@code sleeping}, only towns that are not awake qualify.
     */
    private static Bourg pickPartner(Bourg from, boolean sleeping) {
        BourgRegistry reg = BourgRegistry.get();
        if (reg == null) {
            return null;
        }
        List<Bourg> cand = new ArrayList<>();
        List<Double> w = new ArrayList<>();
        double total = 0;
        // Eligible: another open town in the same dimension, not an excluded dimension, at a
        // center distance within DIST_MIN..DIST_MAX.
        for (Bourg o : reg.all()) {
            if (o.id == from.id || !o.netOpen || !o.dim.equals(from.dim)
                    || TownService.excludedDim(o.dim)) {
                continue;
            }
            double d = Math.sqrt(from.dist2(o.x, o.z));
            if (d < DIST_MIN || d > DIST_MAX) {
                continue;
            }
            // In sleeping mode only towns that are not awake qualify, since they send virtual
            // visitors.
            if (sleeping && awake(o.id)) {
                continue;
            }
            // Weight 1/(1 + busy count): a town with 2 journeys weighs 1/3 against 1 for an idle
            // one. Awake mode counts journeys heading there, sleeping mode journeys leaving from
            // there.
            double weight = 1.0 / (1 + (sleeping ? inFlightFrom(o.id) : journeysTo(o.id)));
            cand.add(o);
            w.add(weight);
            total += weight;
        }
        if (cand.isEmpty()) {
            return null;
        }
        // Roulette pick: a uniform point in the total weight is walked down until it drops to 0 or
        // below.
        double r = RND.nextDouble() * total;
        for (int i = 0; i < cand.size(); i++) {
            r -= w.get(i);
            if (r <= 0) {
                return cand.get(i);
            }
        }
        return cand.get(cand.size() - 1); // rounding leftovers: last candidate
    }

    /** Trades that never leave town on a journey. */
    private static boolean traveller(int trade) {
        // Trades 6, 7 and 8 never leave; any other trade may travel.
        return trade != 6 && trade != 7 && trade != 8;
    }

    // ========================================================================
    // server host
    // ========================================================================

    /** Once-per-second pass of a server host: leavers, guest timing and departures. */
    static void second(TownState s, long now) {
        // Shadow states and hosts not ready are skipped.
        if (s.simShadow || !s.ready) {
            return;
        }
        // Order of the pass: departing walks first, then leaver sync and leaver walks, then guest
        // timing and new departures.
        departingPass(s, now);
        leaveSync(s, now);
        leavingPass(s, now);
        List<Guest> gl = GUESTS.get(s.b.id);
        if (gl != null && !gl.isEmpty()) {
            // While hidden, with hostiles near or in thunder, every live guest fades.
            boolean hide = TownSim.hiddenNow(s, now) || s.hostileNear || s.thunder;
            for (Guest g : gl) {
                TownSim.Fig f = g.fig;
                // Missing, detached or already fading guests are skipped.
                if (f == null || f.detached || g.phase >= P_FADE) {
                    continue;
                }
                if (hide) {
                    if (f.outside()) {
                        TownSim.fadeOut(s, f, now);
                    }
                    // tick() detaches the guest once removeAt passes.
                    g.phase = P_FADE;
                    g.removeAt = now + 12L;
                    // Once the stay is over, a guest not held by holder 1 is woken to decide now,
                    // which sends it toward the edge.
                    f.nextDecision = g.removeAt;
                } else if (g.phase < P_LEAVE && now >= g.j.leaveAt
                        && f.holder != 1) {
                    // Stay is over: decide now.
                    f.nextDecision = Math.min(f.nextDecision, now);
                }
            }
        }
        // A hidden town starts no departures at all, not even twin visits.
        if (TownSim.hiddenNow(s, now)) {
            return;
        }
        if (enabled()) {
            // The candidate and depart steps are passed as lambdas, so the candidate scan only
            // runs once a partner was found.
            maybeDepart(s.b, now, s.effectivePop, s.slot, s.thunder,
                    () -> serverCandidates(s, now),
                    (j, picks) -> departServer(s, j, picks, now));
            maybeVirtual(s.b, now, s.effectivePop);
        }
        // Twin visits run even when travellers are off; thunder or hostiles near block them.
        maybeTwin(s.b, now, s.slot, s.thunder || s.hostileNear,
                () -> serverCandidates(s, now), (j, picks) -> departServer(s, j, picks, now));
    }

    static void tick(TownState s, long now) {
        if (s.simShadow) {
            return;
        }
        List<Guest> gl = GUESTS.get(s.b.id);
        if (gl == null || gl.isEmpty()) {
            return;
        }
        boolean gone = false;
        for (int i = 0; i < gl.size(); i++) {
            Guest g = gl.get(i);
            TownSim.Fig f = g.fig;
            // Missing figures and gone guests are skipped.
            if (f == null || g.phase >= P_GONE) {
                continue;
            }
            // Detached elsewhere: treated as gone.
            if (f.detached) {
                g.phase = P_GONE;
                gone = true;
                continue;
            }
            // A figure held by holder 1 waits out its hold.
            if (f.holder == 1 && now < f.heldUntil) {
                continue;
            }
            if (now < f.nextDecision) {
                continue;
            }
            // A fade step only detaches and costs no path budget; any other decision stops the
            // loop when the budget is spent, and the rest wait for the next tick.
            if (g.phase == P_FADE || TownPathfinder.hasDecisionBudget()) {
                gone |= decideServer(s, g, now);
            } else {
                break; // out of decision budget this tick
            }
        }
        // Gone guests are pruned and the list resent to watchers.
        if (gone) {
            afterGone(s.b.id, now, () -> sendGuests(s));
        }
    }

    /** One decision; true when the guest was removed. */
    private static boolean decideServer(TownState s, Guest g, long now) {
        TownSim.Fig f = g.fig;
        switch (g.phase) {
            case P_LEAVE:
                // Reached the exit cell and finished the exit activity: fade for 12 ticks.
                if (f.outside() && f.destCell == g.edgeCell && f.activity == 64 && now >= f.activityEndTick) {
                    TownSim.fadeOut(s, f, now);
                    g.phase = P_FADE;
                    g.removeAt = now + 12L;
                    f.nextDecision = g.removeAt;
                } else {
                    // Otherwise the walk to the edge is retried.
                    walkToEdge(s, g, now);
                }
                return false;
            case P_FADE:
                // Still inside the fade window: wait for it.
                if (now < g.removeAt) {
                    f.nextDecision = g.removeAt;
                    return false;
                }
                // Still outside after the window: fade again and wait another 12 ticks before
                // detaching.
                if (f.outside()) {
                    TownSim.fadeOut(s, f, now);
                    g.removeAt = now + 12L;
                    f.nextDecision = g.removeAt;
                    return false;
                }
                TownSim.detach(s, f);
                // The id is freed here, starting its REUSE_TICKS wait.
                freeId(s, g.gid & 0xFF, now);
                g.phase = P_GONE;
                return true;
            default:
                // Arrive and visit share this path; the first decision turns arrival into
                // visiting.
                if (g.phase == P_ARRIVE) {
                    g.phase = P_VISIT;
                }
                // Keeps visiting while the stay lasts, fewer than 3 plans have failed and the
                // figure is outside.
                if (now < g.j.leaveAt && g.fails < 3 && f.outside()) {
                    // Scripted guests only poll every 200 ticks.
                    if (scripted(g.j)) {
                        // Scripted guests are driven by their own systems.
                        f.nextDecision = now + 200L;
                        return false;
                    }
                    // After the muleteer's first trip the caravan scene is requested once per
                    // journey; when it starts, the scene drives the figures.
                    if (g.muleteer() && g.steps == 1 && !g.j.sceneDone) {
                        g.j.sceneDone = true;
                        if (caravanScene(s, g, now)) {
                            return false;
                        }
                    }
                    TownSim.Target t = serverTarget(s, g, now);
                    // A trip is planned only with path budget; no budget counts as a failed plan.
                    TownSim.Trip trip = t != null && TownPathfinder.hasBudget()
                            ? TownSim.planTrip(s, f, t.cell(), now) : null;
                    long arr = trip == null ? -1L : TownSim.startTrip(s, f, trip, t.activity(),
                            t.yaw(), t.duration(), now, g.j.source == 2 ? CARAVAN_SPEED : 0, 0);
                    if (arr < 0L) {
                        // Failure backs off 40..99 ticks.
                        g.fails++;
                        f.nextDecision = now + 40 + RND.nextInt(60); // 2-5 s
                    } else {
                        g.fails = 0;
                        g.steps++;
                    }
                    return false;
                }
                // Stay over, too many failures or indoors: the guest leaves.
                g.phase = P_LEAVE;
                walkToEdge(s, g, now);
                return false;
        }
    }

    /** Walk the guest to its edge cell (re-picked if no longer walkable), else fade out. */
    private static void walkToEdge(TownState s, Guest g, long now) {
        TownSim.Fig f = g.fig;
        TownGrid grid = s.grid;
        // An exit cell no longer walkable is re-picked toward the home; if none is found the old
        // one stays.
        if (!grid.walkable(g.edgeCell)) {
            int c = grid.edgeToward(g.j.homeX - s.b.x, g.j.homeZ - s.b.z, g.gid);
            if (c >= 0) {
                g.edgeCell = c;
            }
        }
        // Walks to the exit cell when outside, with budget and a planned trip.
        if (f.outside() && g.edgeCell >= 0 && TownPathfinder.hasBudget()) {
            TownSim.Trip trip = TownSim.planTrip(s, f, g.edgeCell, now);
            if (trip != null && TownSim.startTrip(s, f, trip, (byte) 64,
                    g.outYaw, 40, now, g.j.source == 2 ? CARAVAN_SPEED : 0, 0) >= 0L) {
                return;
            }
        }
        // No walk possible: fade in place.
        if (f.outside()) {
            TownSim.fadeOut(s, f, now);
        }
        g.phase = P_FADE;
        g.removeAt = now + 12L;
        f.nextDecision = g.removeAt;
    }

    /** Request the caravan scene with the muleteer first and its companions. */
    private static boolean caravanScene(TownState s, Guest lead, long now) {
        // The scene needs the muleteer outside.
        if (!lead.fig.outside()) {
            return false;
        }
        List<TownSim.Fig> cast = new ArrayList<>(3);
        cast.add(lead.fig);
        for (Guest o : guestsOf(s.b.id)) {
            // Companions: guests of the same journey, outside and still visiting; the muleteer
            // stays first.
            if (o.j == lead.j && o != lead && o.fig != null && o.fig.outside() && o.phase < P_LEAVE) {
                cast.add(o.fig);
            }
        }
        int anchor = TownSim.currentCell(s.grid, lead.fig, now);
        // Anchored on the muleteer's current cell and facing; a negative id means the request was
        // refused.
        int id = TownScenes.request(s, 16, anchor, lead.fig.facing,
                cast, now);
        if (id >= 0) {
            Ranks.LOGGER.debug("[bourg] caravan scene #{} at bourg #{}", id, s.b.id);
        }
        return id >= 0;
    }

    /** Next target of a server guest, by kind of journey. */
    private static TownSim.Target serverTarget(TownState s, Guest g, long now) {
        TownSim.Fig f = g.fig;
        // Delegations and rival teams take targets from their own systems.
        if (g.j.source == 3) {
            return TownDelegations.arrivalTarget(s, f);
        }
        if (g.j.source == 4) {
            return TownBrawls.arrivalTarget(s, g);
        }
        int roll = RND.nextInt(100);
        TownSim.Target t = null;
        // Muleteer: the first step tries POI kind 8 and then the square; later steps go near kind
        // 8 with 45% chance.
        if (g.muleteer()) {
            if (g.steps == 0) {
                t = TownSim.atPoi(s, f, (byte) 8, (byte) 66, 600, 1000);
            } else if (roll < 45) {
                t = TownSim.nearPoi(s, f, (byte) 8, (byte) 78, 400, 800);
            }
            if (t == null && g.steps == 0) {
                t = TownSim.square(s, f, (byte) 66);
            }
        } else if (g.j.source == 2 && (g.steps == 0 || roll < 40)) {
            t = TownSim.nearPoi(s, f, (byte) 8, (byte) 67, 500, 900);
            if (t == null && g.steps == 0) {
                t = TownSim.square(s, f, (byte) 67);
            }
        }
        // Train passengers head toward POI kind 4 first, then near kind 1.
        if (t == null && g.j.train && g.steps == 0) {
            t = trainTarget(s, f);
        }
        if (t == null && g.j.source == 0) {
            t = twinTarget(s, f);
        }
        if (t == null) {
            t = travellerTarget(s, f);
        }
        // With 3 or more other guests heading near the spot, the guest wanders instead.
        if (t != null && crowded(s, g, t.cell())) {
            // Too many guests around that spot: wander instead.
            t = TownSim.randomSpot(s, f, (byte) 1, 150, 400);
        }
        return t;
    }

    private static TownSim.Target twinTarget(TownState s, TownSim.Fig f) {
        int roll = RND.nextInt(100);
        // At slot 2 or in rain only POI kind 4 is tried, then the square.
        if (s.slot == 2 || s.raining) {
            TownSim.Target t = TownSim.atPoi(s, f, (byte) 4, roll < 50 ? (byte) 8 : (byte) 10, 400, 1200);
            return t != null ? t : TownSim.square(s, f, (byte) 10);
        }
        TownSim.Target t;
        // Roll bands: 0-39 POI 4, 40-64 near POI 8, 65-71 POI 10, 72-78 POI 9, 79-84 POI 11, 85-99
        // the square; any miss also ends at the square.
        if (roll < 40) {
            t = TownSim.atPoi(s, f, (byte) 4, roll < 20 ? (byte) 8 : (byte) 10, 400, 1000);
        } else if (roll < 65) {
            t = TownSim.nearPoi(s, f, (byte) 8, (byte) 1, 200, 600);
        } else if (roll < 72) {
            t = TownSim.atPoi(s, f, (byte) 10, (byte) 9, 200, 400);
        } else if (roll < 79) {
            t = TownSim.atPoi(s, f, (byte) 9, (byte) 8, 300, 700);
        } else if (roll < 85) {
            t = TownSim.atPoi(s, f, (byte) 11, (byte) 10, 300, 700);
        } else {
            t = TownSim.square(s, f, (byte) 10);
        }
        return t != null ? t : TownSim.square(s, f, (byte) 10);
    }

    private static TownSim.Target trainTarget(TownState s, TownSim.Fig f) {
        // Station arrival: POI kind 4, else near kind 1.
        TownSim.Target t = TownSim.atPoi(s, f, (byte) 4, (byte) 10, 300, 700);
        return t != null ? t : TownSim.nearPoi(s, f, (byte) 1, (byte) 1, 150, 300);
    }

    private static TownSim.Target travellerTarget(TownState s, TownSim.Fig f) {
        int roll = RND.nextInt(100);
        TownSim.Target t = null;
        // At slot 2: POI 4, then POI 11, then the square.
        if (s.slot == 2) {
            t = TownSim.atPoi(s, f, (byte) 4, roll < 50 ? (byte) 8 : (byte) 10, 400, 1200);
            if (t == null) {
                t = TownSim.atPoi(s, f, (byte) 11, (byte) 10, 300, 900);
            }
            return t != null ? t : TownSim.square(s, f, (byte) 10);
        }
        // In rain: POI 4, then the square.
        if (s.raining) {
            t = TownSim.atPoi(s, f, (byte) 4, (byte) 8, 400, 1000);
            return t != null ? t : TownSim.square(s, f, (byte) 10);
        }
        // Bands: 0-24 POI 4, 25-44 near POI 8, 45-57 beside the start cell (when it exists), 58-71
        // POI 9, 72-87 the square; 88-99 and misses give a random spot.
        if (roll < 25) {
            t = TownSim.atPoi(s, f, (byte) 4, roll < 12 ? (byte) 8 : (byte) 10, 400, 900);
        } else if (roll < 45) {
            t = TownSim.nearPoi(s, f, (byte) 8, (byte) 1, 200, 500);
        } else if (roll < 58 && s.grid.startCell >= 0) {
            t = TownSim.beside(s, f, s.grid.startCell, (byte) 69, 150, 300);
        } else if (roll < 72) {
            t = TownSim.atPoi(s, f, (byte) 9, (byte) 8, 300, 700);
        } else if (roll < 88) {
            t = TownSim.square(s, f, (byte) 10);
        }
        if (t == null) {
            t = TownSim.randomSpot(s, f, (byte) 1, 150, 400);
        }
        return t;
    }

    private static boolean crowded(TownState s, Guest self, int cell) {
        TownGrid g = s.grid;
        // Splits the cell index into column (cell % n) and row (cell / n).
        int ci = cell % g.n;
        int cj = cell / g.n;
        int n = 0;
        for (TownSim.Fig o : s.guests) {
            if (o == self.fig || o.detached || !o.outside() || o.destCell < 0) {
                continue;
            }
            // Counts other live guests whose destination falls in the 5x5 block around the cell; 3
            // or more mean crowded.
            if (Math.abs(o.destCell % g.n - ci) <= 2 && Math.abs(o.destCell / g.n - cj) <= 2) {
                n++;
            }
        }
        return n >= 3;
    }

    // ---- arrival (server) ---------------------------------------------------

    /** Spawn the whole group on the edge cell facing their home (or at the station). */
    private static boolean hostServer(TownState s, Journey j, long now) {
        // No arrivals while hidden, with hostiles near, in thunder or on a grid without edge
        // cells.
        if (TownSim.hiddenNow(s, now) || s.hostileNear || s.thunder || s.grid.edgeCount == 0) {
            return false;
        }
        // Ordinary groups wait while a delegation or rival team is bound for this host.
        if (!scripted(j) && delegationAt(s.b.id)) {
            return false; // no ordinary guests while a delegation is on its way or in town
        }
        // All members get ids or none, so the group arrives complete.
        int[] ids = allocIds(s.guestSlots, s.effectivePop, j.source, j.members.size(), now);
        if (ids == null) {
            return false;
        }
        double dx = j.homeX - s.b.x;
        double dz = j.homeZ - s.b.z;
        // Train groups enter at the cell nearest the station; others at the edge facing home,
        // keyed on the journey id.
        int edge = j.train ? TownGare.cellNear(s.grid, j.gareX, j.gareZ) : -1;
        if (edge < 0) {
            edge = s.grid.edgeToward(dx, dz, (int) j.id);
        }
        // No entry cell: the ids just taken are released.
        if (edge < 0) {
            for (int id : ids) {
                freeId(s, id, now);
            }
            return false;
        }
        TownGrid g = s.grid;
        // Yaw from the entry cell toward the home.
        byte out = TownGrid.yawByte(TownGrid.yawTowards(g.cellX(edge) + 0.5, g.cellZ(edge) + 0.5,
                g.cellX(edge) + 0.5 + dx, g.cellZ(edge) + 0.5 + dz));
        List<Guest> gl = guestsOf(s.b.id);
        List<Guest> fresh = new ArrayList<>(ids.length);
        for (int k = 0; k < ids.length; k++) {
            Member m = j.members.get(k);
            // Each member becomes a guest figure whose home cell is the entry cell.
            TownSim.Fig f = new TownSim.Fig((byte) ids[k], -1, m.seed,
                    TownFigure.metierOrDefault(m.trade));
            f.homeCell = edge;
            f.homeYaw = out;
            s.guests.add(f);
            Guest gu = new Guest(j, m, s.b.id, ids[k]);
            gu.fig = f;
            gu.edgeCell = edge;
            gu.outYaw = out;
            gl.add(gu);
            fresh.add(gu);
        }
        // Watchers get the new guest list before the figures move.
        sendGuests(s);
        for (int k = 0; k < fresh.size(); k++) {
            Guest gu = fresh.get(k);
            TownSim.Fig f = gu.fig;
            TownSim.Target t = serverTarget(s, gu, now);
            TownSim.Trip trip = t == null ? null : TownSim.planTrip(s, f, t.cell(), now);
            // Members set off one after another.
            int gap = scripted(j) ? 12 : 30;
            // Member k sets off k * gap ticks later: with gap 30 the third member starts 60 ticks
            // after the first.
            long arr = trip == null ? -1L : TownSim.startTrip(s, f, trip, t.activity(),
                    t.yaw(), t.duration(), now, j.source == 2 ? CARAVAN_SPEED : 0, k * gap);
            if (arr < 0L) {
                // A member with no trip stands at the entry facing inward (out + 128 turns the yaw
                // byte half a circle).
                TownSim.standAt(s, f, edge, (byte) 65,
                        (byte) (out + 128), 60 + k * gap, now);
            } else {
                // One trip counted, so the caravan scene may follow on the next decision.
                gu.steps = 1;
            }
        }
        // Arrival stamps the stay; the crier line and toast follow for ordinary groups.
        arrived(j, now);
        if (!scripted(j)) {
            announce(s.b, j, fresh, crierServer(s), now, gid -> TownRequests.react(s,
                    new BourgReactPacket(s.b.id, (byte) gid, (byte) 64,
                            crierText(j), "", -1, 100)));
        }
        return true;
    }

    /** Is a scripted journey heading to or staying in this host? */
    static boolean delegationAt(int host) {
        // Scripted journeys are virtual, so once their visit ends toRoadHome removes them and this
        // check clears.
        for (Journey j : JOURNEYS.values()) {
            if (j.to == host && scripted(j)) {
                return true;
            }
        }
        return false;
    }

    /** Delegations and rival teams. */
    static boolean scripted(Journey j) {
        return j.source == 3 || j.source == 4;
    }

    /** All rival-team journeys. */
    static List<Journey> challenges() {
        // The list is created only when a rival team exists; otherwise an empty immutable list.
        List<Journey> out = null;
        for (Journey j : JOURNEYS.values()) {
            if (j.source != 4) {
                continue;
            }
            if (out == null) {
                out = new ArrayList<>(2);
            }
            out.add(j);
        }
        return out == null ? List.of() : out;
    }

    /** A rival team journey for a joust. */
    static Journey newChallenge(Bourg a, Bourg b, long now, long arriveAt,
            List<Member> members, long jouteRef) {
        // The cap counts non-twin journeys only, so twin traffic never blocks a joust; an empty
        // team is refused.
        if (JOURNEYS.size() - twinJourneys() >= JOURNEYS_MAX || members.isEmpty()) {
            return null;
        }
        Journey j = newJourney((byte) 4, false, a, b, now);
        // Rival teams stay 24000 ticks unless ended earlier by endNow.
        j.stay = 24000;
        j.departAt = now;
        j.arriveAt = arriveAt;
        j.inviteId = jouteRef;
        j.members.addAll(members);
        // Not marked dirty: scripted journeys are never saved.
        JOURNEYS.put(j.id, j);
        return j;
    }

    /**
     * Public entry to member() for rival-team builders.
     */
    static Member challenger(int homeId, int trade, int seed, byte role) {
        return member(homeId, trade, seed, role);
    }

    /** End a journey's visit now; one still on the road turns back. */
    static void endNow(Journey j, long now) {
        if (j == null) {
            return;
        }
        // In town the guests leave on their next pass; on the road the journey turns back
        // (scripted ones are virtual and thus removed).
        j.leaveAt = Math.min(j.leaveAt, now);
        if (j.state == ROAD_TO_B) {
            visitEnded(j, now);
        }
    }

    /** All delegation journeys. */
    static List<Journey> delegations() {
        List<Journey> out = null;
        for (Journey j : JOURNEYS.values()) {
            if (j.source != 3) {
                continue;
            }
            if (out == null) {
                out = new ArrayList<>(2);
            }
            out.add(j);
        }
        return out == null ? List.of() : out;
    }

    /** Guests of a journey still visiting and materialized. */
    static List<Guest> members(Journey j) {
        List<Guest> gl = GUESTS.get(j.to);
        if (gl == null) {
            return List.of();
        }
        List<Guest> out = new ArrayList<>(DELEGATION_IDS);
        for (Guest g : gl) {
            if (g.j != j || g.phase >= P_LEAVE) {
                continue;
            }
            // A server guest counts while its figure is attached, a sim guest while it has a
            // figure.
            if (g.fig == null ? g.sf == null : g.fig.detached) {
                continue;
            }
            out.add(g);
        }
        return out;
    }

    /**
     * True once the guest is walking out, fading or gone.
     */
    static boolean leaving(Guest g) {
        return g.phase >= P_LEAVE;
    }

    /** Send one guest out through the edge (server or sim host). */
    static void startLeave(TownState s, SimBourg c, Guest g, long now) {
        // A guest already leaving is not restarted.
        if (g.phase >= P_LEAVE) {
            return;
        }
        g.phase = P_LEAVE;
        // Routed to whichever side holds this guest's figure.
        if (s != null && g.fig != null) {
            walkToEdge(s, g, now);
        } else if (c != null && g.sf != null) {
            leaveSim(c, g, now);
        }
    }

    static TownState serverHostOf(int id) {
        return serverHost(id);
    }

    static SimBourg clientHostOf(int id) {
        return clientHost(id);
    }

    static int crierOf(TownState s) {
        return crierServer(s);
    }

    /**
     * A delegation journey. {@code a} may be null: the delegation then comes
     * from a far town at a random point 1200 blocks away.
     */
    static Journey newDelegation(Bourg a, Bourg b, long now, long arriveAt, long inviteId) {
        // Same cap as rival teams: non-twin journeys only.
        if (JOURNEYS.size() - twinJourneys() >= JOURNEYS_MAX) {
            return null;
        }
        Journey j = newJourney((byte) 3, false, a, b, now);
        // No home town: a home point 1200 blocks away in a random direction, with random banner
        // colors.
        if (a == null) {
            double ang = RND.nextDouble() * Math.PI * 2;
            j.dist = 1200;
            j.homeX = b.x + (int) Math.round(Math.cos(ang) * j.dist);
            j.homeZ = b.z + (int) Math.round(Math.sin(ang) * j.dist);
            j.homeName = "Bourg-Lointain";
            j.bg = (byte) RND.nextInt(16);
            j.fg = (byte) RND.nextInt(16);
        }
        j.stay = 12000;
        j.departAt = now;
        j.arriveAt = arriveAt;
        j.inviteId = inviteId;
        // Three members plus 1-2 valets.
        int valets = 1 + RND.nextInt(2);
        byte[] trades = { 50, 51, 51, 52, 52 };
        byte[] roles = { 1, 2, 2, 3, 3 };
        for (int k = 0; k < 3 + valets; k++) {
            // Seeds come from the home's stable seeds at 100 + k, so one town always sends the
            // same faces.
            int seed = a != null
                    ? TownPool.stableSeed(a, 100 + k)
                    : RND.nextInt();
            j.members.add(member(-1, trades[k], seed, roles[k]));
        }
        JOURNEYS.put(j.id, j);
        return j;
    }

    private static void arrived(Journey j, long now) {
        j.state = IN_B;
        j.arriveAt = now;
        // The stay counts from the actual arrival tick.
        j.leaveAt = now + j.stay;
        dirty = true;
        // Twin arrivals are reported to TownTwins.
        if (j.source == 0) {
            TownTwins.onVisit(j.from, j.to);
        }
    }

    /** The town crier, else a guard, else any figure outside; -1 if none. */
    private static int crierServer(TownState s) {
        // Returns the first outside figure of metier 7 at once; otherwise the first of metier 6,
        // then any outside figure.
        TownSim.Fig guard = null;
        TownSim.Fig any = null;
        for (TownSim.Fig f : s.figs) {
            if (f.detached || !f.outside() || f.goingHome) {
                continue;
            }
            if (f.metier == 7) {
                return f.id;
            }
            if (f.metier == 6 && guard == null) {
                guard = f;
            }
            if (any == null) {
                any = f;
            }
        }
        return guard != null ? guard.id : any != null ? any.id : -1;
    }

    // ---- departures (server) -----------------------------------------------

    /** Idle residents outside that may leave on a journey: {id, trade, seed}. */
    private static List<int[]> serverCandidates(TownState s, long now) {
        // Candidates are resident ids below 100, idle and outside, of a travelling trade, with no
        // pending request and no garrison role.
        List<int[]> out = new ArrayList<>();
        for (TownSim.Fig f : s.figs) {
            int id = f.id & 0xFF;
            if (id >= 100 || f.detached || !f.outside() || f.goingHome
                    || f.waiting || TownSim.held(f, now)) {
                continue;
            }
            if (!traveller(f.metier) || hasRequest(s.requests, id)
                    || TownGarrison.soldierState(s.b.id, id) >= 0) {
                continue;
            }
            out.add(new int[] { id, f.metier, f.seed });
        }
        return out;
    }

    /**
     * Matches on the unsigned figure id.
     */
    private static boolean hasRequest(List<TownRequests.Req> reqs, int id) {
        for (TownRequests.Req r : reqs) {
            if ((r.figId & 0xFF) == id) {
                return true;
            }
        }
        return false;
    }

    /** Walk the picked residents to the edge cell facing the destination. */
    private static boolean departServer(TownState s, Journey j, List<int[]> picks, long now) {
        // Needs the destination and path budget.
        Bourg b = BourgRegistry.get() != null ? BourgRegistry.get().get(j.to) : null;
        if (b == null || !TownPathfinder.hasBudget()) {
            return false;
        }
        TownGrid g = s.grid;
        double dx = b.x - s.b.x;
        double dz = b.z - s.b.z;
        // The exit is the edge facing the destination, keyed on the journey id.
        int edge = g.edgeToward(dx, dz, (int) j.id);
        if (edge < 0) {
            return false;
        }
        byte out = TownGrid.yawByte(TownGrid.yawTowards(g.cellX(edge) + 0.5, g.cellZ(edge) + 0.5,
                g.cellX(edge) + 0.5 + dx, g.cellZ(edge) + 0.5 + dz));
        List<Departing> list = DEPARTING.computeIfAbsent(s.b.id, k -> new ArrayList<>(2));
        // Latest exit tick of the group, used for the real departure time.
        long last = now;
        int sent = 0;
        for (int[] p : picks) {
            TownSim.Fig f = TownSim.byId(s, p[0]);
            if (f == null) {
                continue;
            }
            // Each member walks to the same exit cell, starting 30 ticks after the previous member
            // that got going.
            TownSim.Trip trip = TownSim.planTrip(s, f, edge, now);
            long arr = trip == null ? -1L : TownSim.startTrip(s, f, trip, (byte) 64,
                    out, 40, now, 0, sent * 30); // members set off one after another
            if (arr < 0L) {
                // If the first pick cannot start, nothing is sent; later failures only drop that
                // member.
                if (sent == 0) {
                    return false;
                }
                continue;
            }
            // Held 60 ticks past arrival; the departing deadline at arr + 40 starts the fade
            // before the hold ends.
            TownSim.hold(f, (byte) 3, arr + 60L);
            if (s.requests.removeIf(r -> (r.figId & 0xFF) == p[0])) {
                s.requestsDirty = true;
            }
            list.add(new Departing(f, j.id, arr + 40L));
            // departAt becomes 50 ticks after the latest arrival at the edge.
            last = Math.max(last, arr + 50L);
            sent++;
        }
        if (sent == 0) {
            return false;
        }
        // Members whose walk never started are dropped; members without a home id (the muleteer)
        // stay.
        j.members.removeIf(m -> m.homeId >= 0 && !departingHas(list, j.id, m.homeId));
        j.departAt = last;
        // The road starts when the last member has left.
        j.arriveAt = last + j.travel;
        return true;
    }

    private static boolean departingHas(List<Departing> list, long journey, int id) {
        for (Departing d : list) {
            if (d.journey == journey && (d.f.id & 0xFF) == id) {
                return true;
            }
        }
        return false;
    }

    /** Fade out and detach departing residents once their walk has ended. */
    private static void departingPass(TownState s, long now) {
        List<Departing> list = DEPARTING.get(s.b.id);
        if (list == null || list.isEmpty()) {
            return;
        }
        Iterator<Departing> it = list.iterator();
        while (it.hasNext()) {
            Departing d = it.next();
            TownSim.Fig f = d.f;
            // A detached figure or an ended journey drops the entry; the figure is then left as it
            // is.
            if (f.detached || !JOURNEYS.containsKey(d.journey)) {
                it.remove();
                continue;
            }
            if (now < d.until) {
                continue;
            }
            // First deadline: 12-tick fade; second: detach and mark away.
            if (!d.fading && f.outside()) {
                TownSim.fadeOut(s, f, now);
                d.fading = true;
                d.until = now + 12L;
            } else {
                TownSim.detach(s, f);
                s.awayIds.set(f.id & 0xFF);
                it.remove();
            }
        }
    }

    // ---- departures (both modes) -------------------------------------------

    /** Periodic departure of residents (or a caravan) to a partner town. */
    private static void maybeDepart(Bourg a, long now, int pop, int slot, boolean thunder,
            Supplier<List<int[]>> candidates, Depart depart) {
        Long next = NEXT_DEPART.get(a.id);
        // First sighting only schedules a roll 6000..DEPART_MAX ticks away.
        if (next == null) { // first sighting: only schedule
            NEXT_DEPART.put(a.id, now + rnd(6000, DEPART_MAX));
            return;
        }
        if (now < next) {
            return;
        }
        // Rescheduled before any check, so a refused roll also waits a full gap.
        NEXT_DEPART.put(a.id, now + rnd(DEPART_MIN, DEPART_MAX));
        // Needs 6 or more residents, slot 0, no thunder and room in the journey list.
        if (pop < 6 || slot != 0 || thunder || JOURNEYS.size() >= JOURNEYS_MAX) {
            return;
        }
        // In-flight cap: pop 6..15 allows 1 journey, 16..23 allows 2, 24 and more allow 3.
        if (inFlightFrom(a.id) >= Math.min(3, Math.max(1, pop / 8))) {
            return;
        }
        Bourg b = pickPartner(a, false);
        if (b == null) {
            return;
        }
        List<int[]> cand = candidates.get();
        if (cand.isEmpty()) {
            return;
        }
        int[] lead = null;
        // One roll in three makes a caravan, if caravans are on and a candidate has trade 2; that
        // candidate leads.
        boolean caravan = caravans() && RND.nextInt(3) == 0 && cand.stream().anyMatch(c -> c[1] == 2);
        if (caravan) {
            for (int[] c : cand) {
                if (c[1] == 2) {
                    lead = c;
                    break;
                }
            }
        }
        if (lead == null) {
            lead = cand.get(RND.nextInt(cand.size()));
        }
        List<int[]> picks = new ArrayList<>(2);
        picks.add(lead);
        // Half the caravans take one companion, found in at most 4 random draws that avoid the
        // lead.
        if (caravan && cand.size() > 1 && RND.nextBoolean()) {
            for (int k = 0; k < 4; k++) {
                int[] o = cand.get(RND.nextInt(cand.size()));
                if (o != lead) {
                    picks.add(o);
                    break;
                }
            }
        }
        byte source = caravan ? (byte) 2 : (byte) 1;
        Journey j = newJourney(source, true, a, b, now);
        if (caravan) {
            // The muleteer is the first member and has no resident behind it.
            j.members.add(muleteer(a, j.id));
        }
        for (int[] p : picks) {
            j.members.add(member(p[0], p[1], p[2], (byte) 0));
        }
        if (!depart.run(j, picks)) {
            // No other journey is created between newJourney and this line, so the decrement
            // returns exactly this id.
            nextJourney--; // the id goes back
            return;
        }
        JOURNEYS.put(j.id, j);
        dirty = true;
        Ranks.LOGGER.debug("[bourg] journey #{} {} from #{} to #{} ({} blocks, {} member(s))",
                j.id, caravan ? "caravan" : "traveller", a.id, b.id, j.dist, j.members.size());
    }

    /**
     * A resident's visit to a twin town: gated by the twin settings, the
     * number of twin journeys, the departure gap and a roll scaled by the
     * visit percentage and the number of candidates.
     */
    private static void maybeTwin(Bourg a, long now, int slot, boolean unsafe,
            Supplier<List<int[]>> candidates, Depart depart) {
        // Twin visits stop 8 journeys short of the cap, leaving room for other traffic.
        if (!TownTwins.enabled() || unsafe || slot == 2
                || JOURNEYS.size() >= JOURNEYS_MAX - 8) {
            return;
        }
        // At most 32 twin journeys exist at once.
        if (twinJourneys() >= 32) {
            return;
        }
        Long next = NEXT_TWIN.get(a.id);
        if (next != null && now < next) {
            return;
        }
        int pct = TownTwins.visitPercent();
        if (pct <= 0) {
            return;
        }
        List<Bourg> twins = TownTwins.visitable(a, now);
        if (twins.isEmpty()) {
            return;
        }
        List<int[]> cand = candidates.get();
        if (cand.isEmpty()) {
            return;
        }
        // Chance per pass: visit percent x candidates / 45, capped at 0.5; 30% with 15 candidates
        // gives 0.1.
        double p = Math.min(0.5, pct / 100.0 * cand.size() / 45.0);
        if (RND.nextDouble() >= p) {
            return;
        }
        Bourg b = twins.get(RND.nextInt(twins.size()));
        // Per-pair cap: a third of the candidates, between 1 and 6; 9 candidates allow 3 visits to
        // the same twin.
        if (twinFlights(a.id, b.id) >= Math.min(6, Math.max(1, cand.size() / 3))) {
            return;
        }
        int[] pick = cand.get(RND.nextInt(cand.size()));
        Journey j = newJourney((byte) 0, true, a, b, now);
        // Twins replace the traveller road and stay with their own shorter ranges.
        j.travel = twinRoad(a, b);
        j.stay = rnd(TWIN_STAY_MIN, TWIN_STAY_MAX);
        j.members.add(member(pick[0], pick[1], pick[2], (byte) 0));
        if (!depart.run(j, List.of(pick))) {
            nextJourney--;
            return;
        }
        JOURNEYS.put(j.id, j);
        // The gap starts only after a successful departure.
        NEXT_TWIN.put(a.id, now + TWIN_DEPART_GAP);
        dirty = true;
        Ranks.LOGGER.debug("[bourg] twin visit #{} from #{} to #{} (resident {})",
                j.id, a.id, b.id, pick[0]);
    }

    /** A virtual trade caravan from one twin town to the other. */
    static boolean twinCaravan(Bourg a, Bourg b, long now) {
        // Refused when either town is missing, travellers or caravans are off, the list is full or
        // a delegation is bound for b.
        if (a == null || b == null || !enabled() || !caravans() || JOURNEYS.size() >= JOURNEYS_MAX
                || delegationAt(b.id)) {
            return false;
        }
        Journey j = newJourney((byte) 2, false, a, b, now);
        j.twinTrade = true;
        j.travel = twinRoad(a, b);
        j.members.add(muleteer(a, j.id));
        // One or two companions: the first is trade 2, the second 2 or 0.
        int n = 1 + RND.nextInt(2);
        for (int k = 0; k < n; k++) {
            // Seeds come from a's stable seeds at guest-range indexes derived from the journey id,
            // so each caravan has fixed faces.
            int seed = TownPool.stableSeed(a, 100 + (int) Math.floorMod(j.id * 3L + k + 1L, 28L));
            j.members.add(member(-1, k == 0 ? 2 : RND.nextBoolean() ? 2 : 0, seed, (byte) 0));
        }
        j.departAt = now;
        // Virtual and not yet materialized: it lands after the twin road.
        j.arriveAt = now + j.travel;
        JOURNEYS.put(j.id, j);
        dirty = true;
        Ranks.LOGGER.debug("[bourg] twin caravan #{} from #{} to #{} ({} member(s))",
                j.id, a.id, b.id, j.members.size());
        return true;
    }

    /** Road ticks between two twin towns, from the gap between their borders. */
    private static int twinRoad(Bourg a, Bourg b) {
        // Gap between the town borders, never below 0; adding 4 blocks and walking at 1.4 blocks
        // per second: a gap of 30 gives 486 ticks, clamped to 400; touching towns give 57.
        double gap = Math.max(0, Math.sqrt(a.dist2(b.x + 0.5, b.z + 0.5)) - a.radius - b.radius);
        return (int) Math.max(TWIN_ROAD_MIN, Math.min(TWIN_ROAD_MAX, Math.round((gap + 4) / 1.4 * 20)));
    }

    /** Twin journeys in the list. */
    private static int twinJourneys() {
        // Counts twin journeys in any state.
        int n = 0;
        for (Journey j : JOURNEYS.values()) {
            if (j.source == 0) {
                n++;
            }
        }
        return n;
    }

    /** Twin journeys from {@code a} to {@code b}. */
    private static int twinFlights(int a, int b) {
        int n = 0;
        for (Journey j : JOURNEYS.values()) {
            if (j.source == 0 && j.from == a && j.to == b) {
                n++;
            }
        }
        return n;
    }

    /** The twin link between two towns ended: their twin visits end too (both directions). */
    static void endTwin(int x, int y, long now) {
        // Copy, since visitEnded may remove entries.
        for (Journey j : new ArrayList<>(JOURNEYS.values())) {
            if (j.source == 0
                    && ((j.from == x && j.to == y) || (j.from == y && j.to == x))) {
                if (j.state == IN_B) {
                    // A visit in progress ends at once; a journey still on the way turns back.
                    j.leaveAt = Math.min(j.leaveAt, now);
                } else if (j.state == ROAD_TO_B) {
                    visitEnded(j, now);
                }
            }
        }
    }

    /** Occasional virtual visit from a sleeping town to this one. */
    private static void maybeVirtual(Bourg b, long now, int pop) {
        // First sighting only schedules the first roll.
        Long next = NEXT_VIRTUAL.get(b.id);
        if (next == null) {
            NEXT_VIRTUAL.put(b.id, now + rnd(3600, VIRTUAL_MAX));
            return;
        }
        if (now < next) {
            return;
        }
        NEXT_VIRTUAL.put(b.id, now + rnd(VIRTUAL_MIN, VIRTUAL_MAX));
        if (pop < 2) {
            return;
        }
        // Only a host with no non-twin guest and no such journey on the way receives a virtual
        // visit.
        if (travellerGuests(b.id) > 0) {
            return;
        }
        if (journeysTo(b.id) > 0 || JOURNEYS.size() >= JOURNEYS_MAX) {
            return;
        }
        // The partner is a sleeping town, which has no figures to send.
        Bourg a = pickPartner(b, true);
        if (a == null) {
            return;
        }
        // One virtual visit in three is a caravan, when caravans are on.
        Journey j = virtualJourney(a, b, caravans() && RND.nextInt(3) == 0, now);
        if (j == null) {
            return;
        }
        JOURNEYS.put(j.id, j);
        dirty = true;
    }

    /** A virtual journey arriving at {@code b} now; null when nobody could be picked. */
    private static Journey virtualJourney(Bourg a, Bourg b, boolean caravan, long now) {
        Journey j = newJourney(caravan ? (byte) 2 : (byte) 1, false, a, b, now);
        // No partner: a home 800..2399 blocks away in a random direction, with random banner
        // colors.
        if (a == null) {
            double ang = RND.nextDouble() * Math.PI * 2;
            j.dist = 800 + RND.nextInt(1600);
            j.homeX = b.x + (int) Math.round(Math.cos(ang) * j.dist);
            j.homeZ = b.z + (int) Math.round(Math.sin(ang) * j.dist);
            j.homeName = "Bourg-Lointain";
            j.bg = (byte) RND.nextInt(16);
            j.fg = (byte) RND.nextInt(16);
        }
        if (caravan) {
            j.members.add(muleteer(a, j.id));
        }
        int want = caravan ? 1 + RND.nextInt(2) : 1;
        if (a != null) {
            // Residents are drawn from the effective population, at most 100.
            int pop = Math.min(100, TownPool.effective(a));
            BitSet away = new BitSet(100);
            fillAway(a.id, away);
            // Up to 24 random draws; residents already away (including ones just picked) and
            // non-travelling trades are skipped.
            for (int k = 0; k < 24 && j.members.size() < want + (caravan ? 1 : 0) && pop > 0; k++) {
                int id = RND.nextInt(pop);
                if (away.get(id)) {
                    continue;
                }
                // An unknown or unset roster trade falls back to trade 0.
                int trade = id < a.roster.length && a.roster[id] >= 0
                        && TownFigure.isKnownMetier(a.roster[id]) ? a.roster[id] : 0;
                if (!traveller(trade)) {
                    continue;
                }
                away.set(id);
                j.members.add(member(id, trade, TownPool.stableSeed(a, id), (byte) 0));
            }
        } else {
            // Members of an unknown home get one of these trades; a caravan's first one is trade
            // 2.
            byte[] trades = { 2, 0, 3, 28, 29 };
            for (int k = 0; k < want; k++) {
                int t = caravan && k == 0 ? 2
                        : trades[RND.nextInt(trades.length)];
                j.members.add(member(-1, t, RND.nextInt(), (byte) 0));
            }
        }
        // A caravan needs the muleteer plus one member, a traveller one member; otherwise the id
        // is handed back.
        if (j.members.size() < (caravan ? 2 : 1)) {
            nextJourney--;
            return null;
        }
        // The road is skipped: it arrives right now.
        j.departAt = now - j.travel;
        j.arriveAt = now;
        return j;
    }

    // ---- train arrivals -----------------------------------------------------

    /** Passengers stepping off a train at the given station of {@code b}. */
    static boolean trainArrival(Bourg b, int x, int z, int n, long now) {
        // Arrival by rail.
        return trainArrival(b, x, z, n, now, false);
    }

    static boolean trainArrival(Bourg b, int x, int z, int n, long now, boolean air) {
        // Refused when travellers are off, the list is full or a delegation is bound for this
        // town.
        if (!enabled() || JOURNEYS.size() >= JOURNEYS_MAX
                || delegationAt(b.id)) {
            return false;
        }
        TownState sh = serverHost(b.id);
        SimBourg ch = sh == null ? clientHost(b.id) : null;
        // Population of whichever host is awake; 0 when neither is.
        int pop = sh != null ? sh.effectivePop : ch != null ? ch.effectivePop : 0;
        // At most 3 per train, within the traveller quota and half the population.
        n = Math.min(Math.min(n, 3), Math.min(
                TRAVELLER_MAX - travellerGuests(b.id), Math.max(1, pop / 2)));
        // Example: a train of 5 with 2 traveller guests present and pop 10 gives min(3, min(2, 5))
        // = 2; a full quota makes n zero or negative and the arrival is refused.
        if (pop < 2 || n <= 0) {
            return false;
        }
        // Passengers come from a sleeping town, or from a far point if there is none.
        Bourg a = pickPartner(b, true);
        Journey j = newJourney((byte) 1, false, a, b, now);
        if (a == null) {
            double ang = RND.nextDouble() * Math.PI * 2;
            j.dist = 800 + RND.nextInt(1600);
            j.homeX = b.x + (int) Math.round(Math.cos(ang) * j.dist);
            j.homeZ = b.z + (int) Math.round(Math.sin(ang) * j.dist);
            j.homeName = "Bourg-Lointain";
            j.bg = (byte) RND.nextInt(16);
            j.fg = (byte) RND.nextInt(16);
        }
        // The first passenger is trade 28; others are drawn from this table.
        byte[] trades = { 28, 28, 28, 2, 29 };
        for (int k = 0; k < n; k++) {
            j.members.add(member(-1, k == 0 ? 28 : trades[RND.nextInt(trades.length)],
                    RND.nextInt(), (byte) 0));
        }
        j.train = true;
        j.air = air;
        j.gareX = x;
        j.gareZ = z;
        j.stay = rnd(TRAIN_STAY_MIN, TRAIN_STAY_MAX);
        // Arrives now; the host takes it on its next pass within TRAIN_RETRY_WINDOW.
        j.departAt = now - j.travel;
        j.arriveAt = now;
        JOURNEYS.put(j.id, j);
        dirty = true;
        return true;
    }

    // ========================================================================
    // sim host (SimBourg): arrivals in, departures out
    // ========================================================================

    static void secondSim(SimBourg s, ServerLevel level, long now) {
        if (!s.figsLive) {
            return;
        }
        // Tracks whether the roster changed and must be rebuilt at the end.
        boolean roster = leaveSyncSim(s, now);
        List<Guest> gl = GUESTS.get(s.b.id);
        if (gl != null) {
            for (Guest g : gl) {
                if (g.phase >= P_GONE) {
                    continue;
                }
                // While hidden every guest fades over 20 ticks.
                if (s.hidden && g.phase < P_FADE) {
                    g.phase = P_FADE;
                    g.removeAt = now + 20L;
                }
                if (g.phase == P_FADE && now >= g.removeAt) {
                    int id = g.gid & 0xFF;
                    // The slot is cleared only if it still holds this guest's figure.
                    if (s.figs[id] == g.sf) {
                        s.figs[id] = null;
                    }
                    // Freeing starts the reuse wait.
                    freeId(s.guestSlots, id, now);
                    g.phase = P_GONE;
                    roster = true;
                } else if (g.phase < P_LEAVE && now >= g.j.leaveAt && now >= g.sf.heldUntil) {
                    // Stay is over: decide now.
                    g.sf.nextAt = Math.min(g.sf.nextAt, now);
                    // Wakes the figure now and lowers the host's earliest wake-up, so the
                    // scheduler reaches it this pass.
                    s.minNext = Math.min(s.minNext, now);
                }
            }
            if (roster) {
                // Sim hosts have no watcher resend here.
                afterGone(s.b.id, now, null);
            }
        }
        if (!s.hidden) {
            // Copy, since visitEnded may remove entries.
            for (Journey j : new ArrayList<>(JOURNEYS.values())) {
                if (j.to != s.b.id || j.state != ROAD_TO_B || now < j.arriveAt
                        || now < j.nextTry || !allowed(j)) {
                    continue;
                }
                // Arrival succeeded: the roster changed.
                if (hostSim(s, j, now)) {
                    roster = true;
                } else if (now > j.arriveAt + retryWindow(j)) {
                    // Past the retry window: the journey turns back.
                    visitEnded(j, now);
                } else {
                    j.nextTry = now + RETRY_EVERY;
                }
            }
        }
        if (enabled() && !s.hidden) {
            // A negative sim slot is treated as 0.
            maybeDepart(s.b, now, s.effectivePop, Math.max(0, s.slot), s.thunder,
                    () -> simCandidates(s, now), (j, picks) -> departSim(s, j, picks, now));
            maybeVirtual(s.b, now, s.effectivePop);
        }
        if (!s.hidden) {
            // Twin visits are blocked only by thunder here.
            maybeTwin(s.b, now, Math.max(0, s.slot), s.thunder,
                    () -> simCandidates(s, now), (j, picks) -> departSim(s, j, picks, now));
        }
        // One roster rebuild covers every change of the pass.
        if (roster) {
            TownIntents.rebuildRoster(s);
            TownIntents.recomputeMin(s);
        }
    }

    private static List<int[]> simCandidates(SimBourg s, long now) {
        List<int[]> out = new ArrayList<>();
        for (int id = 0; id < 100; id++) {
            SimBourg.SimFig f = s.figs[id];
            // Skips figures leaving, held, in a scene, indoors, or whose intent kind is 4 or 0
            // (leaving or vanishing).
            if (f == null || f.leaving || now < f.heldUntil || f.sceneHeld
                    || !TownIntents.outside(f, now) || f.cur.kind() == 4 || f.cur.kind() == 0) {
                continue;
            }
            if (!traveller(f.trade) || hasRequest(s.requests, id)
                    || TownGarrison.soldierState(s.b.id, id) >= 0) {
                continue;
            }
            out.add(new int[] { id, f.trade, f.seed });
        }
        return out;
    }

    private static boolean departSim(SimBourg s, Journey j, List<int[]> picks, long now) {
        Bourg b = BourgRegistry.get() != null ? BourgRegistry.get().get(j.to) : null;
        if (b == null) {
            return false;
        }
        // Exit point on the edge facing the destination.
        int[] pt = edgePoint(s, b.x - s.b.x, b.z - s.b.z);
        long last = now;
        for (int k = 0; k < picks.size(); k++) {
            SimBourg.SimFig f = s.figs[picks.get(k)[0]];
            if (f == null) {
                continue;
            }
            // Walking time from the figure to the exit at its trade's speed.
            int travel = allowance(f, pt[0], pt[1], TownRules.speedOf(f.trade));
            // Member k starts 20 + 30k ticks from now.
            long dep = now + 20L + k * 30L; // members set off one after another
            long end = dep + travel + 10L;
            Intent in = new Intent((byte) f.id, (byte) 4, -1, (byte) -1,
                    (short) (pt[0] - s.ox), (short) (pt[1] - s.oz), dep, end, (byte) 15, (byte) 0,
                    TownIntents.yawToward(f.px, f.pz, pt[0], pt[1]),
                    (byte) TownRules.speedOf(f.trade));
            TownIntents.send(s, f, in, travel);
            // Position jumps to the exit; the intent carries the walk.
            f.px = pt[0];
            f.pz = pt[1];
            f.leaving = true;
            f.travelling = true;
            f.heldUntil = end;
            f.nextAt = end;
            int fid = f.id;
            if (s.requests.removeIf(r -> (r.figId & 0xFF) == fid)) {
                s.requestsDirty = true;
            }
            // The latest walk end becomes the departure tick.
            last = Math.max(last, end);
        }
        TownIntents.recomputeMin(s);
        j.departAt = last;
        // Every picked figure still present is sent; the result depends only on the destination
        // existing.
        j.arriveAt = last + j.travel;
        return true;
    }

    /** A departed resident of a sim host is marked away. */
    static void onDepartedSim(SimBourg s, SimBourg.SimFig f, long now) {
        // Only resident ids below 100 are marked away.
        if (f.id < 100) {
            s.awayIds.set(f.id);
        }
    }

    private static boolean hostSim(SimBourg s, Journey j, long now) {
        // Same delegation rule as the server host.
        if (!scripted(j) && delegationAt(s.b.id)) {
            return false;
        }
        // All ids or none.
        int[] ids = allocIds(s.guestSlots, s.effectivePop, j.source, j.members.size(), now);
        if (ids == null) {
            return false;
        }
        // Train groups spawn at the station; others at the edge facing home.
        int[] pt = j.train ? new int[] { j.gareX, j.gareZ }
                : edgePoint(s, j.homeX - s.b.x, j.homeZ - s.b.z);
        List<Guest> gl = guestsOf(s.b.id);
        List<Guest> fresh = new ArrayList<>(ids.length);
        for (int k = 0; k < ids.length; k++) {
            Member m = j.members.get(k);
            int gid = ids[k];
            // Guest figures sit at their guest id, 100..127, in the host's figure array.
            SimBourg.SimFig f = new SimBourg.SimFig(gid);
            f.seed = m.seed;
            f.trade = TownFigure.metierOrDefault(m.trade);
            s.figs[gid] = f;
            Guest g = new Guest(j, m, s.b.id, gid);
            g.sf = f;
            g.edgeX = pt[0];
            g.edgeZ = pt[1];
            gl.add(g);
            fresh.add(g);
            // Start times are staggered like on the server: 12 ticks for scripted groups, 30 for
            // others.
            long dep = now + 20L + k * (scripted(j) ? 12L : 30L);
            f.px = f.fx = pt[0];
            f.pz = f.fz = pt[1];
            // Each starts with a 40-tick entry intent at the spawn point facing the center.
            f.cur = new Intent((byte) gid, (byte) 3, -1, (byte) -1,
                    (short) (pt[0] - s.ox), (short) (pt[1] - s.oz), dep,
                    dep + 40L, (byte) 65, (byte) 0,
                    TownIntents.yawToward(pt[0], pt[1], s.ox, s.oz), (byte) speed(j, f));
            f.nextAt = dep + 40L;
        }
        // Arrival stamps the stay.
        arrived(j, now);
        if (!scripted(j)) {
            // The greeter plays the crier's part on sim hosts.
            announce(s.b, j, fresh, TownSimInteract.greeter(s, now), now, gid -> TownSimInteract.react(s,
                    new BourgReactPacket(s.b.id, (byte) gid, (byte) 64,
                            crierText(j), "", -1, 100)));
        }
        return true;
    }

    /** Walking speed of a sim guest: caravans share one pace. */
    static int speed(Journey j, SimBourg.SimFig f) {
        // Caravan members share CARAVAN_SPEED; others use their trade's speed.
        return j.source == 2 ? CARAVAN_SPEED : TownRules.speedOf(f.trade);
    }

    /** Ticks allowed for a straight walk to (tx, tz), capped at 2400. */
    static int allowance(SimBourg.SimFig f, int tx, int tz, int speed) {
        // Straight-line distance via integer square root; ticks = ceil(dist * 150 / speed) + 30,
        // capped at 2400. Example: 20 blocks at speed 6 give 500 + 30 = 530; at speed 15, 200 + 30
        // = 230.
        long dx = tx - f.px;
        long dz = tz - f.pz;
        long dist = SimHash.isqrt(dx * dx + dz * dz);
        // Speed at least 1 keeps the division defined.
        int v = Math.max(1, speed);
        return (int) Math.min(2400L, (dist * 150 + v - 1) / v + 30);
    }

    /** The town edge facing the offset from center, as a world point. */
    private static int[] edgePoint(SimBourg s, double dx, double dz) {
        // Angle of the offset; the point sits 2 blocks inside the radius, at least 2 from the
        // center: r = 40 and offset (1, 0) give (ox + 38, oz).
        double a = Math.atan2(dz, dx);
        int r = Math.max(2, s.r - 2);
        return new int[] { s.ox + (int) Math.round(Math.cos(a) * r),
                s.oz + (int) Math.round(Math.sin(a) * r) };
    }

    // ---- sim host: guest decisions ------------------------------------------

    /** One decision of a sim guest; an unknown guest figure is removed. */
    static void decideSim(SimBourg s, SimBourg.SimFig f, SimEnv env, long now) {
        // A figure with no matching guest record is removed at once: a vanish intent if outside,
        // then the slot and id are freed and the roster rebuilt.
        Guest g = guest(s.b.id, f.id);
        if (g == null || g.sf != f) {
            if (TownIntents.outside(f, now)) {
                TownIntents.send(s, f, new Intent((byte) f.id, (byte) 0, -1, (byte) -1,
                        (short) 0, (short) 0, now + 20L, now + 20L + 20L,
                        (byte) 0, (byte) 0, (byte) 0, (byte) TownRules.speedOf(f.trade)), 0);
            }
            s.figs[f.id] = null;
            freeId(s.guestSlots, f.id, now);
            s.descriptorDirty = true;
            TownIntents.rebuildRoster(s);
            return;
        }
        switch (g.phase) {
            case P_LEAVE: {
                Intent c = f.cur;
                // At the edge once the leave intent (kind 4) has ended: vanish.
                if (c != null && c.kind() == 4 && now >= c.actEnd()) {
                    // At the edge: vanish.
                    long dep = now + 20L;
                    TownIntents.send(s, f, new Intent((byte) f.id, (byte) 0, -1, (byte) -1,
                            (short) 0, (short) 0, dep, dep + 20L, (byte) 0, (byte) 0,
                            c.facing(), (byte) speed(g.j, f)), 0);
                    g.phase = P_FADE;
                    g.removeAt = dep + 20L;
                    // nextAt falls just after removeAt, so secondSim removes the figure first.
                    f.nextAt = g.removeAt + 1L;
                    break;
                }
                leaveSim(s, g, now);
                break;
            }
            case P_FADE:
                // Fading: wait at least 20 ticks or until removal.
                f.nextAt = Math.max(now + 20L, g.removeAt);
                break;
            case P_GONE:
                // Gone guests are only woken rarely until the record is dropped.
                f.nextAt = now + 200L;
                break;
            default:
                if (g.phase == P_ARRIVE) {
                    g.phase = P_VISIT;
                }
                // Visits while the stay lasts and the figure is outside; unlike the server there
                // is no fail counter.
                if (now < g.j.leaveAt && TownIntents.outside(f, now)) {
                    if (scripted(g.j)) {
                        f.nextAt = now + 200L;
                        return;
                    }
                    // The caravan scene on the shadow state, once per journey after the first
                    // trip.
                    if (g.muleteer() && g.steps == 1 && !g.j.sceneDone) {
                        g.j.sceneDone = true;
                        if (caravanSceneSim(s, g, now)) {
                            f.nextAt = now + 40L;
                            return;
                        }
                    }
                    Choice c = new Choice();
                    simChoice(s, g, env, now, c);
                    int ri = TownIntents.ri(s, f);
                    int spd = speed(g.j, f);
                    int travel = allowance(f, c.x, c.z, spd);
                    long dep = now + 20L;
                    // The intent ends after the walk plus the activity, with at least 10 ticks of
                    // activity.
                    long end = dep + travel + Math.max(10, c.duration);
                    // Choice type 1 and 2 keep their kind; anything else becomes kind 3.
                    byte kind = c.type == 1 ? (byte) 1 : c.type == 2 ? (byte) 2 : (byte) 3;
                    // A fixed yaw wins; otherwise the figure faces the choice's face point.
                    byte facing = c.yaw >= 0 ? (byte) c.yaw
                            : TownIntents.yawToward(c.x, c.z, c.faceX, c.faceZ);
                    // A ring slot is sent only for kinds 2 and 3 with a slot of 0 or more;
                    // otherwise -1.
                    byte ring = (byte) (kind != 2 && kind != 3 || c.slot < 0 ? -1 : c.slot);
                    // Trip flags from the town rules with bit 0 cleared; 0 when the figure has no
                    // rule index.
                    byte flags = ri >= 0
                            ? (byte) (TownRules.tripFlags(s.town, ri, env, false) & ~1) : (byte) 0;
                    // Kind 3 targets carry no POI id; offsets are clamped into short range.
                    Intent in = new Intent((byte) f.id, kind, kind == 3 ? -1 : c.poiId, ring,
                            (short) clampS(c.x - s.ox), (short) clampS(c.z - s.oz),
                            dep, end, c.activity, flags, facing, (byte) spd);
                    TownIntents.send(s, f, in, travel);
                    f.px = c.x;
                    f.pz = c.z;
                    f.nextAt = end;
                    // Counts the trip for the muleteer's scene condition.
                    g.steps++;
                    break;
                }
                g.phase = P_LEAVE;
                leaveSim(s, g, now);
                return;
        }
    }

    /**
     * Clamps to the short range before the narrowing cast.
     */
    static int clampS(int v) {
        return Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v));
    }

    /** Walk the sim guest to its stored edge point. */
    private static void leaveSim(SimBourg s, Guest g, long now) {
        SimBourg.SimFig f = g.sf;
        int spd = speed(g.j, f);
        // Walk from the current point to the stored exit at the guest's speed.
        int travel = allowance(f, g.edgeX, g.edgeZ, spd);
        long dep = now + 20L;
        long end = dep + travel + 10L;
        Intent in = new Intent((byte) f.id, (byte) 4, -1, (byte) -1,
                (short) clampS(g.edgeX - s.ox), (short) clampS(g.edgeZ - s.oz), dep, end,
                (byte) 15, (byte) 0, TownIntents.yawToward(f.px, f.pz, g.edgeX, g.edgeZ),
                (byte) spd);
        TownIntents.send(s, f, in, travel);
        // Position jumps to the exit; nextAt wakes it when the walk ends, where decideSim turns it
        // into a fade.
        f.px = g.edgeX;
        f.pz = g.edgeZ;
        f.nextAt = end;
    }

    /** The sim counterpart of serverTarget, from the figure's hash. */
    private static void simChoice(SimBourg s, Guest g, SimEnv env, long now, Choice c) {
        SimBourg.SimFig f = g.sf;
        SimTown town = s.town;
        // The decision counter increments each time, so every decision hashes differently for the
        // same figure and tick.
        long h = SimHash.mix(town.salt, f.seed, f.id, now, f.decisions++);
        // Each sub-choice mixes the hash with its own constant to get an independent roll.
        int roll = SimHash.roll100(SimHash.mix(h, 1L));
        boolean ok = false;
        if (g.muleteer()) {
            if (g.steps == 0) {
                ok = TownRules.atPoi(town, 8, (byte) 66, 600, 1000, h, now, c)
                        || TownRules.square(town, (byte) 66, h, now, c);
            } else if (roll < 45) {
                ok = TownRules.nearPoi(town, 8, (byte) 78, 400, 800, h, now, c);
            }
        } else if (g.j.source == 2 && (g.steps == 0 || roll < 40)) {
            ok = TownRules.nearPoi(town, 8, (byte) 67, 500, 900, h, now, c)
                    || g.steps == 0 && TownRules.square(town, (byte) 67, h, now, c);
        }
        if (!ok && g.j.train && g.steps == 0) {
            ok = TownRules.atPoi(town, 4, (byte) 10, 300, 700, h, now, c)
                    || TownRules.nearPoi(town, 1, (byte) 1, 150, 300, h, now, c);
        }
        if (!ok && g.j.source == 0) {
            ok = simTwin(s, env, h, now, c);
        }
        if (!ok) {
            ok = simTraveller(s, env, h, now, c);
        }
        // No target, or 3 or more guests heading there: a random spot instead.
        if (!ok || simCrowded(s, g, c)) { // nothing found, or too crowded: wander
            TownRules.randomSpot(town, (byte) 1, 150, 400, SimHash.mix(h, 9L), c);
        }
    }

    private static boolean simTwin(SimBourg s, SimEnv env, long h, long now, Choice c) {
        SimTown town = s.town;
        int roll = SimHash.roll100(SimHash.mix(h, 5L));
        // Same bands as twinTarget; at slot 2 or in rain only POI 4, then the square.
        if (env.slot != 2 && !env.raining) {
            boolean ok;
            if (roll < 40) {
                ok = TownRules.atPoi(town, 4, roll < 20 ? (byte) 8 : (byte) 10, 400, 1000, h, now, c);
            } else if (roll < 65) {
                ok = TownRules.nearPoi(town, 8, (byte) 1, 200, 600, h, now, c);
            } else if (roll < 72) {
                ok = TownRules.atPoi(town, 10, (byte) 9, 200, 400, h, now, c);
            } else if (roll < 79) {
                ok = TownRules.atPoi(town, 9, (byte) 8, 300, 700, h, now, c);
            } else if (roll < 85) {
                ok = TownRules.atPoi(town, 11, (byte) 10, 300, 700, h, now, c);
            } else {
                // Roll 85 and above goes straight to the square.
                ok = false;
            }
            return ok || TownRules.square(town, (byte) 10, h, now, c);
        }
        return TownRules.atPoi(town, 4, roll < 50 ? (byte) 8 : (byte) 10, 400, 1200, h, now, c)
                || TownRules.square(town, (byte) 10, h, now, c);
    }

    private static boolean simTraveller(SimBourg s, SimEnv env, long h, long now, Choice c) {
        SimTown town = s.town;
        int roll = SimHash.roll100(SimHash.mix(h, 2L));
        if (env.slot == 2) {
            return TownRules.atPoi(town, 4, roll < 50 ? (byte) 8 : (byte) 10, 400, 1200, h, now, c)
                    || TownRules.atPoi(town, 11, (byte) 10, 300, 900, h, now, c)
                    || TownRules.square(town, (byte) 10, h, now, c);
        }
        if (env.raining) {
            return TownRules.atPoi(town, 4, (byte) 8, 400, 1000, h, now, c)
                    || TownRules.square(town, (byte) 10, h, now, c);
        }
        if (roll < 25) {
            return TownRules.atPoi(town, 4, roll < 12 ? (byte) 8 : (byte) 10, 400, 900, h, now, c);
        }
        if (roll < 45) {
            return TownRules.nearPoi(town, 8, (byte) 1, 200, 500, h, now, c);
        }
        // Beside the town center: ring slot 8..15 around (ox, oz), activity 69 for 150..299 ticks.
        if (roll < 58) { // beside the town center
            c.reset();
            c.type = 3;
            c.x = c.faceX = s.ox;
            c.z = c.faceZ = s.oz;
            c.slot = 8 + SimHash.mod(SimHash.mix(h, 3L), 8);
            c.activity = 69;
            c.yaw = -1;
            c.duration = SimHash.range(SimHash.mix(h, 4L), 150, 300);
            return true;
        }
        if (roll < 72) {
            return TownRules.atPoi(town, 9, (byte) 8, 300, 700, h, now, c);
        }
        if (roll < 88) {
            return TownRules.square(town, (byte) 10, h, now, c);
        }
        // Roll 88 and above finds nothing, so simChoice picks a random spot.
        return false;
    }

    /** Sim counterpart of crowded(): 3+ guests heading to the same POI or spot. */
    private static boolean simCrowded(SimBourg s, Guest self, Choice c) {
        int n = 0;
        // Scans the guest slots 100..127 only.
        for (int id = 100; id <= 127; id++) {
            SimBourg.SimFig o = s.figs[id];
            if (o == null || o == self.sf || o.cur == null) {
                continue;
            }
            Intent in = o.cur;
            if (in.kind() == 0 || in.kind() == 4) {
                continue; // vanishing or leaving guests don't count
            }
            // Counts as the same place when it targets the same POI or lies within 2 blocks of the
            // chosen point on both axes.
            boolean same = c.poiId >= 0 && in.poiId() == c.poiId
                    || Math.abs(s.ox + in.dx() - c.x) <= 2 && Math.abs(s.oz + in.dz() - c.z) <= 2;
            if (same) {
                n++;
            }
        }
        return n >= 3;
    }

    /** Caravan scene on the sim host's shadow state, with the muleteer first. */
    private static boolean caravanSceneSim(SimBourg s, Guest lead, long now) {
        // The scene runs on the shadow state, which needs a ready grid and state.
        TownState sh = s.shadow;
        if (sh == null || !s.gridReady || !sh.ready) {
            return false;
        }
        List<TownSim.Fig> cast = new ArrayList<>(3);
        for (Guest o : guestsOf(s.b.id)) {
            if (o.j != lead.j || o.phase >= P_LEAVE) {
                continue;
            }
            // Uses the shadow scene figure at each guest's slot; missing or indoor ones are left
            // out.
            TownSim.Fig sf = s.sceneFigs[o.gid & 0xFF];
            if (sf == null || !sf.outside()) {
                continue;
            }
            // The muleteer goes first.
            if (o == lead) {
                cast.add(0, sf);
            } else {
                cast.add(sf);
            }
        }
        // Refused when the cast is empty or its first figure is not a guest.
        if (cast.isEmpty() || !TownFigure.isGuest(cast.get(0).id)) {
            return false;
        }
        int anchor = TownSim.currentCell(sh.grid, cast.get(0), now);
        return TownScenes.request(sh, 16, anchor,
                cast.get(0).facing, cast, now) >= 0;
    }

    // ========================================================================
    // UI
    // ========================================================================

    private static String crierText(Journey j) {
        // The origin name falls back to a fixed phrase; lines are chosen in order: twin trade
        // caravan, caravan, train or air, twin, then the first member's name and trade.
        String from = j.homeName == null || j.homeName.isEmpty() ? "loin d'ici" : j.homeName;
        if (j.twinTrade) {
            return "Oyez ! Caravane de " + from + " arrivee !";
        }
        if (j.source == 2) {
            return "Une caravane de " + from + " arrive !";
        }
        if (j.train) {
            return j.air ? "Un vaisseau se pose a l'aerodrome ! Des voyageurs de " + from + " descendent !"
                    : "Le train est en gare ! Des voyageurs de " + from + " descendent !";
        }
        if (j.source == 0) {
            return "Bonjour les voisins de " + from + " !";
        }
        Member m = j.members.isEmpty() ? null : j.members.get(0);
        if (m == null) {
            return "Un voyageur de " + from + " arrive !";
        }
        return "Voici " + TownNames.firstName(m.seed) + ", " + TownFigure.metierName(m.trade)
                + " de " + from + " !";
    }

    /** Crier line (cooldown per town) and, except for twins, a once-per-day
     * toast for the bourg's founder and team. */
    private static void announce(Bourg b, Journey j, List<Guest> fresh, int crierId, long now,
            IntConsumer react) {
        Long last = CRIER_AT.get(b.id);
        // Cooldown example: last at 1000, now at 12000: 11000 < 12000, so no line; a tick below
        // the last one resets the cooldown.
        if (crierId >= 0 && (last == null || now - last >= CRIER_COOLDOWN || now < last)) {
            CRIER_AT.put(b.id, now);
            react.accept(crierId);
            for (Guest g : fresh) {
                // Marked announced only when a line was actually spoken.
                g.announced = true;
            }
        }
        // Twins get the crier line but no toast.
        if (j.source == 0) {
            return;
        }
        // The day comes from the server's calendar date, not game ticks, so at most one toast per
        // town per real day.
        long day = LocalDate.now().toEpochDay();
        Long seen = POPUP_DAY.get(b.id);
        if (seen != null && seen == day) {
            return;
        }
        // Beyond 1024 entries the oldest inserted one is evicted.
        if (POPUP_DAY.size() >= 1024) {
            POPUP_DAY.remove(POPUP_DAY.keySet().iterator().next());
        }
        POPUP_DAY.put(b.id, day);
        // Dirty because the popup days are saved.
        dirty = true;
        MinecraftServer server = TownService.server();
        if (server == null) {
            return;
        }
        String from = j.homeName == null || j.homeName.isEmpty() ? "loin d'ici" : j.homeName;
        int col = 0xC9A227;
        String icon = RanksPopups.glyphIcon("\u2691", col);
        Component title = Component.literal(j.source == 2
                ? "Une caravane de " + from + " visite ton village"
                : "Des voyageurs de " + from + " visitent ton village");
        // Distance rounded to tens: 1234 blocks become 123.4, then 123, then 1230.
        Component line2 = Component.literal("\u00AB " + b.name + " \u00BB"
                        + (j.dist > 0 ? " \u00B7 venus de " + Math.round(j.dist / 10f) * 10 + " blocs" : ""))
                .withStyle(ChatFormatting.GRAY);
        ServerPlayer owner = b.founder != null ? server.getPlayerList().getPlayer(b.founder) : null;
        if (owner != null) {
            RanksPopups.toast(owner, icon, title, line2, col);
        }
        // The team is notified too, with the founder passed along.
        TownRequests.notifyTeam(b, owner, icon, title, line2, col);
    }

    private static GuestInfo info(Guest g) {
        Journey j = g.j;
        // Member flags plus bit 2 when announced.
        byte flags = (byte) (g.m.flags | (g.announced ? 2 : 0));
        return new GuestInfo(g.gid, j.source, j.from, g.m.homeId, j.homeName, j.homeOwner,
                j.bg, j.fg, g.m.role, flags, j.homeX, j.homeZ, j.place);
    }

    /** Live guests of a server host. */
    static List<GuestInfo> infos(TownState host) {
        // Shadow states have no guests of their own.
        if (host.simShadow) {
            return List.of();
        }
        List<Guest> gl = GUESTS.get(host.b.id);
        if (gl == null || gl.isEmpty()) {
            return List.of();
        }
        List<GuestInfo> out = new ArrayList<>(gl.size());
        for (Guest g : gl) {
            if (g.fig == null || g.fig.detached || g.phase >= P_GONE) {
                continue;
            }
            // At most 28 entries, one per guest id.
            if (out.size() >= 28) {
                break;
            }
            out.add(info(g));
        }
        return out;
    }

    /** Live guests of a sim host. */
    static List<GuestInfo> infos(SimBourg host) {
        List<Guest> gl = GUESTS.get(host.b.id);
        if (gl == null || gl.isEmpty()) {
            return List.of();
        }
        List<GuestInfo> out = new ArrayList<>(gl.size());
        for (Guest g : gl) {
            // A slot now holding another figure means this guest is gone.
            if (g.sf == null || g.phase >= P_GONE || host.figs[g.gid & 0xFF] != g.sf) {
                continue; // slot reused: the old guest is gone
            }
            if (out.size() >= 28) {
                break;
            }
            out.add(info(g));
        }
        return out;
    }

    /** Full guest list to the host's watchers. */
    private static void sendGuests(TownState s) {
        // Sent only with a server and at least one watcher; offline watchers are skipped.
        MinecraftServer server = TownService.server();
        if (server == null || s.watchers.isEmpty()) {
            return;
        }
        BourgGuestsPacket pkt = new BourgGuestsPacket(s.b.id, infos(s));
        for (UUID u : s.watchers) {
            ServerPlayer p = server.getPlayerList().getPlayer(u);
            if (p != null) {
                PacketDistributor.sendToPlayer(p, pkt);
            }
        }
    }

    /** Drop gone guests, end the visits left without guests, then resend. */
    private static void afterGone(int host, long now, Runnable resend) {
        // Drops gone guests, then ends each of their journeys that has no guest left, so a caravan
        // ends with its last member.
        List<Guest> gl = GUESTS.get(host);
        if (gl == null) {
            return;
        }
        List<Journey> ended = null;
        for (Guest g : gl) {
            if (g.phase >= P_GONE) {
                ended = add(ended, g.j);
            }
        }
        // Pruned before the hosted() checks.
        gl.removeIf(g -> g.phase >= P_GONE);
        if (ended != null) {
            for (Journey j : ended) {
                if (!hosted(j)) {
                    visitEnded(j, now);
                }
            }
        }
        // An empty list is removed from the map.
        if (gl.isEmpty()) {
            GUESTS.remove(host);
        }
        if (resend != null) {
            resend.run();
        }
    }

    // ========================================================================
    // staff support
    // ========================================================================

    /** Staff command: bring a virtual traveller or caravan from the nearest
     * sleeping town to this one now. */
    static String staffSpawn(Bourg b, boolean caravan, long now) {
        // Staff feedback strings are returned instead of thrown.
        if (!enabled()) {
            return "Les voyageurs sont desactives (config townLifeTravellers).";
        }
        if (serverHost(b.id) == null && clientHost(b.id) == null) {
            return "\u00AB " + b.name + " \u00BB dort : approche-toi ou /rank admin village reveil.";
        }
        if (JOURNEYS.size() >= JOURNEYS_MAX) {
            return "Trop de voyages en cours (" + JOURNEYS_MAX + ").";
        }
        BourgRegistry reg = BourgRegistry.get();
        // Nearest sleeping town in the same dimension, with no distance or open check; a null home
        // falls back to a far invented town.
        Bourg a = null;
        double best = Double.MAX_VALUE;
        if (reg != null) {
            for (Bourg o : reg.all()) {
                if (o.id == b.id || !o.dim.equals(b.dim) || awake(o.id)) {
                    continue;
                }
                double d = b.dist2(o.x, o.z);
                if (d < best) {
                    best = d;
                    a = o;
                }
            }
        }
        // Null when the home had no resident free to travel.
        Journey j = virtualJourney(a, b, caravan, now);
        if (j == null) {
            return "Aucun habitant disponible dans \u00AB " + (a != null ? a.name : "?") + " \u00BB.";
        }
        JOURNEYS.put(j.id, j);
        dirty = true;
        // Host it right away on a server host.
        TownState s = serverHost(b.id);
        // A sim host takes it on its next pass, so only a server host is tried now.
        boolean ok = s == null || hostServer(s, j, now);
        if (!ok) {
            // Refused now: retried in 600 ticks.
            j.nextTry = now + RETRY_EVERY;
        }
        return (caravan ? "Caravane" : "Voyageur") + " de \u00AB " + j.homeName + " \u00BB ("
                + j.members.size() + " invite(s)) "
                + (ok ? "en route vers le bord de la zone."
                : "en attente : quota d'invites plein ou village cache (nouvel essai 30 s).");
    }

    static void staffDepart(Bourg a) {
        // A next tick of 0 is always due, so the next pass rolls a departure; all other departure
        // checks still apply.
        NEXT_DEPART.put(a.id, 0L); // the next pass rolls a departure
    }

    /** One line per journey, for staff. */
    static List<String> describe(long now) {
        List<String> out = new ArrayList<>();
        BourgRegistry reg = BourgRegistry.get();
        for (Journey j : JOURNEYS.values()) {
            Bourg b = reg != null ? reg.get(j.to) : null;
            // Remaining ticks are shown as seconds (divided by 20), never below 0.
            String st = j.state == ROAD_TO_B
                    ? "en route (" + Math.max(0, (j.arriveAt - now) / 20) + " s)"
                    : j.state == IN_B
                    ? "en visite (" + Math.max(0, (j.leaveAt - now) / 20) + " s)"
                    : "retour (" + Math.max(0, (j.homeAt - now) / 20) + " s)";
            out.add("#" + j.id + " " + (j.source == 2 ? "caravane" : j.source == 0 ? "jumeau" : "voyageur")
                    + (j.real ? "" : " (virtuel)") + " " + j.homeName + " -> "
                    + (b != null ? b.name : "?") + " : " + st + ", "
                    + j.members.size() + " membre(s), " + j.dist + " blocs");
        }
        return out;
    }

    // ========================================================================
    // persistence
    // ========================================================================

    private static void load(long now) {
        // Resets the failure flag before a new read.
        loadFailed = false;
        if (file == null || !Files.exists(file)) {
            return;
        }
        try {
            JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            // nextId is never below 1.
            nextJourney = Math.max(1L, root.has("nextId") ? root.get("nextId").getAsLong() : 1L);
            if (root.has("journeys") && root.get("journeys").isJsonArray()) {
                for (JsonElement el : root.getAsJsonArray("journeys")) {
                    // Loading stops at the cap.
                    if (JOURNEYS.size() >= JOURNEYS_MAX) {
                        break;
                    }
                    try {
                        Journey j = readJourney(el.getAsJsonObject());
                        if (j == null) {
                            continue;
                        }
                        // Guests are not saved, so a real journey that was in town starts home now
                        // and a virtual one is dropped.
                        if (j.state == IN_B) {
                            // Guests are not saved: real visitors head home,
                            // virtual ones are dropped.
                            if (!j.real) {
                                continue;
                            }
                            j.state = ROAD_HOME;
                            j.homeAt = now + roadHome(j);
                        }
                        // Virtual journeys are kept only while still on the road.
                        if (!j.real && j.state != ROAD_TO_B) {
                            continue;
                        }
                        JOURNEYS.put(j.id, j);
                        // Keeps nextJourney above every loaded id, so new ids never collide.
                        nextJourney = Math.max(nextJourney, j.id + 1);
                    } catch (RuntimeException e) {
                        Ranks.LOGGER.warn("[bourg] skipping a malformed journey entry");
                    }
                }
            }
            if (root.has("popups") && root.get("popups").isJsonArray()) {
                for (JsonElement el : root.getAsJsonArray("popups")) {
                    try {
                        JsonObject o = el.getAsJsonObject();
                        // At most 1024 popup days are kept; malformed entries are ignored.
                        if (POPUP_DAY.size() < 1024) {
                            POPUP_DAY.put(o.get("b").getAsInt(), o.get("d").getAsLong());
                        }
                    } catch (RuntimeException ignored) {
                    }
                }
            }
            Ranks.LOGGER.info("[bourg] loaded {} journey(s) of the bourg network", JOURNEYS.size());
        } catch (Exception e) {
            // loadFailed makes the next write move the unreadable file to .bad before writing.
            loadFailed = true; // the file is kept as .bad at the next save
            Ranks.LOGGER.error("[bourg] bourg_voyages.json unreadable (kept as .bad at the next save)", e);
        }
    }

    /**
     * Missing or non-primitive fields give the default; a non-numeric primitive throws and its
     * entry is skipped.
     */
    private static int i(JsonObject o, String k, int d) {
        return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsInt() : d;
    }

    private static long l(JsonObject o, String k, long d) {
        return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsLong() : d;
    }

    private static String str(JsonObject o, String k) {
        return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : "";
    }

    private static Journey readJourney(JsonObject o) {
        Journey j = new Journey();
        // "id" and "to" are required; a missing one throws and the entry is skipped.
        j.id = o.get("id").getAsLong();
        int src = i(o, "src", 1);
        // Only sources 0, 1 and 2 survive a load; any other stored value becomes 1.
        j.source = src == 2 ? (byte) 2 : src == 0 ? (byte) 0 : (byte) 1;
        j.real = o.has("real") && o.get("real").getAsBoolean();
        j.from = i(o, "from", -1);
        j.to = o.get("to").getAsInt();
        int st = i(o, "state", ROAD_TO_B);
        // An out-of-range state becomes ROAD_HOME.
        j.state = st >= 0 && st <= ROAD_HOME ? (byte) st : ROAD_HOME;
        j.departAt = l(o, "depart", 0L);
        j.arriveAt = l(o, "arrive", 0L);
        j.leaveAt = l(o, "leave", 0L);
        j.homeAt = l(o, "home", 0L);
        // Twin journeys keep their shorter ranges.
        boolean twin = j.source == 0;
        // Stored durations are clamped to the ranges of their kind.
        j.travel = twin
                ? Math.max(TWIN_ROAD_MIN, Math.min(TWIN_ROAD_MAX, i(o, "travel", TWIN_ROAD_MIN)))
                : Math.max(ROAD_MIN, Math.min(ROAD_MAX, i(o, "travel", ROAD_MIN)));
        j.stay = twin
                ? Math.max(TWIN_STAY_MIN, Math.min(TWIN_STAY_MAX, i(o, "stay", TWIN_STAY_MIN)))
                : Math.max(STAY_MIN, Math.min(STAY_MAX, i(o, "stay", STAY_MIN)));
        j.dist = Math.max(0, i(o, "dist", 0));
        j.homeName = str(o, "homeName");
        j.homeOwner = str(o, "homeOwner");
        // Colors fold into 0..15: -1 becomes 15.
        j.bg = (byte) Math.floorMod(i(o, "bg", 0), 16);
        j.fg = (byte) Math.floorMod(i(o, "fg", 0), 16);
        j.homeX = i(o, "hx", 0);
        j.homeZ = i(o, "hz", 0);
        j.twinTrade = o.has("tt") && o.get("tt").isJsonPrimitive() && o.get("tt").getAsBoolean();
        j.air = o.has("air") && o.get("air").isJsonPrimitive() && o.get("air").getAsBoolean();
        // An empty or invalid place string leaves place null.
        String place = str(o, "place");
        if (!place.isEmpty()) {
            try {
                j.place = UUID.fromString(place);
            } catch (IllegalArgumentException ignored) {
                // invalid place id: the journey simply has no place
            }
        }
        if (o.has("members") && o.get("members").isJsonArray()) {
            for (JsonElement el : o.getAsJsonArray("members")) {
                // At most 3 members are read.
                if (j.members.size() >= 3) {
                    break;
                }
                JsonObject mo = el.getAsJsonObject();
                int role = i(mo, "r", 0);
                // Home ids are clamped to -1..99 and trades normalized; any role but 4 becomes 0.
                Member m = member(Math.max(-1, Math.min(99, i(mo, "h", -1))),
                        TownFigure.metierOrDefault(i(mo, "t", 0)),
                        i(mo, "s", 0),
                        role == 4 ? (byte) 4 : (byte) 0);
                j.members.add(m);
            }
        }
        // A journey with no members is dropped.
        return j.members.isEmpty() ? null : j;
    }

    private static String serialize() {
        JsonObject root = new JsonObject();
        root.addProperty("version", VERSION);
        root.addProperty("nextId", nextJourney);
        JsonArray ja = new JsonArray();
        for (Journey j : JOURNEYS.values()) {
            // Delegations and rival teams are left out.
            if (scripted(j)) {
                continue; // scripted journeys are not saved
            }
            // Only the fields below are written; nextTry, sceneDone, inviteId, train and the
            // station coordinates start from their defaults after a load.
            JsonObject o = new JsonObject();
            o.addProperty("id", j.id);
            o.addProperty("src", j.source);
            if (j.real) {
                o.addProperty("real", true);
            }
            o.addProperty("from", j.from);
            o.addProperty("to", j.to);
            o.addProperty("state", j.state);
            o.addProperty("depart", j.departAt);
            o.addProperty("arrive", j.arriveAt);
            o.addProperty("leave", j.leaveAt);
            o.addProperty("home", j.homeAt);
            o.addProperty("travel", j.travel);
            o.addProperty("stay", j.stay);
            o.addProperty("dist", j.dist);
            o.addProperty("homeName", j.homeName);
            o.addProperty("homeOwner", j.homeOwner);
            o.addProperty("bg", j.bg);
            o.addProperty("fg", j.fg);
            o.addProperty("hx", j.homeX);
            o.addProperty("hz", j.homeZ);
            if (j.place != null) {
                o.addProperty("place", j.place.toString());
            }
            if (j.twinTrade) {
                o.addProperty("tt", true);
            }
            if (j.air) {
                o.addProperty("air", true);
            }
            JsonArray ma = new JsonArray();
            for (Member m : j.members) {
                JsonObject mo = new JsonObject();
                mo.addProperty("h", m.homeId);
                // Trade written unsigned, so byte codes above 127 survive.
                mo.addProperty("t", m.trade & 0xFF);
                mo.addProperty("s", m.seed);
                mo.addProperty("r", m.role);
                ma.add(mo);
            }
            o.add("members", ma);
            ja.add(o);
        }
        root.add("journeys", ja);
        JsonArray pa = new JsonArray();
        for (Map.Entry<Integer, Long> e : POPUP_DAY.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("b", e.getKey());
            o.addProperty("d", e.getValue());
            pa.add(o);
        }
        root.add("popups", pa);
        return GSON.toJson(root);
    }

    /**
     * Synchronized so two writes cannot run at once even outside the executor.
     */
    private static synchronized void writeNow(Path f, String json) {
        if (f == null) {
            return;
        }
        try {
            // After a failed load the unreadable file is first moved to .bad, once.
            if (loadFailed && Files.exists(f)) {
                Files.move(f, f.resolveSibling(f.getFileName() + ".bad"),
                        StandardCopyOption.REPLACE_EXISTING);
                loadFailed = false;
            }
            // Writes a temporary file and moves it over the target, so an interrupted write leaves
            // the previous file intact.
            Path tmp = f.resolveSibling(f.getFileName() + ".tmp");
            Files.writeString(tmp, json, StandardCharsets.UTF_8);
            try {
                Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            Ranks.LOGGER.error("[bourg] failed to save bourg_voyages.json", e);
        }
    }

    /**
     * Does nothing before init and after stop.
     */
    private static void saveAsync() {
        if (file == null) {
            return;
        }
        // Serialized on the tick thread, so the IO thread only writes a finished string.
        String json = serialize();
        Path f = file;
        // Cleared before the write runs, so a failed write is not retried until the next change.
        dirty = false;
        IO.execute(() -> writeNow(f, json));
    }
}

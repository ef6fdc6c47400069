/*
 * Runs a village-to-village mail service and a rumor board on top of the town sims. The
 * once-per-second second() hook does several jobs: it refills each live village's board, ages and
 * voids letters, drops stale rumors and samples carriers' movement. It also keeps or renews
 * summons and sends letter marks to watching players. Players act through handleAction() packets
 * to take, deliver, open the board or pick a rumor. Each taken letter lives in LETTERS and as a
 * single PAPER item whose id links back to it, so LETTERS decides validity and items are rebuilt
 * or cleared from it. Letters and player counters are saved as JSON built on the calling thread
 * and written by one background thread through a temporary file.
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
import com.solvinix.chapter.ChapterService;
import com.solvinix.compat.ftbchunks.FtbClaims;
import com.solvinix.config.RanksConfig;
import com.solvinix.data.Belvedere;
import com.solvinix.data.BelvedereRegistry;
import com.solvinix.data.EventReward;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.RanksDatabase;
import com.solvinix.data.Warp;
import com.solvinix.data.WarpRegistry;
import com.solvinix.events.EventRewards;
import com.solvinix.network.town.BourgDescription;
import com.solvinix.network.town.BourgLetterActionPacket;
import com.solvinix.network.town.BourgLetterMarksPacket;
import com.solvinix.network.town.BourgReactPacket;
import com.solvinix.network.town.Intent;
import com.solvinix.network.town.OpenBoardPacket;
import com.solvinix.network.town.Rumor;
import com.solvinix.network.town.TownFigure;
import com.solvinix.network.town.TownNames;
import com.solvinix.roles.RoleEscort;
import com.solvinix.roles.RoleGuide;
import com.solvinix.roles.RoleService;
import com.solvinix.social.AddressHash;
import com.solvinix.social.RestLantern;
import com.solvinix.town.sim.Choice;
import com.solvinix.town.sim.SimEnv;
import com.solvinix.town.sim.TownRules;
import com.solvinix.town.sim.TradeRules;
import com.solvinix.tracking.ActivityLedger;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/* TownLetters — the postal service of the bourg network.
 *
 * A villager offers a letter for ANOTHER village. A player takes it and
 * carries the PAPER item on foot or mounted. To deliver, the player hands it
 * to the addressee of the destination village, or leaves it at the mast /
 * banner when the addressee is away. A delivery grants reputation, notes the
 * gift on both villages and counts towards the facteur badges.
 *
 * Anti-abuse: members of either village and players sharing a household with
 * them earn nothing; a letter crumples after 3 in-game days or when its
 * carrier teleports (no reward), and is lost 3 days later. Villagers can also
 * point out rumors: places to check by oneself. */
@EventBusSubscriber(modid = "ranks")
public final class TownLetters {
    /**
     * Static-only holder; no instance is ever created, and all state below is shared by the hooks
     * and handlers.
     */
    private TownLetters() {}

    /**
     * Letters run only when the config is loaded and both the town-life switch and the letters
     * switch are on; the action, banner, board, zone and tick entry points check this first.
     */
    static boolean enabled() {
        RanksConfig cfg = Ranks.getConfig();
        return cfg != null && cfg.isTownLifeEnabled() && cfg.isTownLifeLetters();
    }

    // ----------------------------------------------------------------------
    // Tuning
    // ----------------------------------------------------------------------

    private static final int VERSION = 1;

    /**
     * refill() stops adding offers to a village once its list holds this many.
     */
    private static final int OFFERS_PER_BOURG = 2;      // letters available on the board
    /**
     * Counted by active(), which ignores crumpled letters, so a crumpled letter frees a carrying
     * slot.
     */
    private static final int ACTIVE_MAX = 3;            // letters carried at once per player
    /**
     * Reset in stat() when the real-world epoch day changes, not on the in-game day.
     */
    private static final int TAKES_PER_DAY = 5;         // letters taken per day
    private static final int RUMORS_MAX = 2;            // rumors checked at once
    /**
     * Horizontal distance between village centres; closer villages are never chosen as
     * destinations in refill().
     */
    private static final int MIN_DIST = 300;            // minimum distance between the two villages
    private static final int RUMOR_MIN_DIST = 200;      // how far a rumor target must be
    /**
     * In game ticks: 72000 is three days of 24000 ticks, measured as now - takenTick in expire();
     * expireRumors() uses the same span as the rumor lifetime.
     */
    private static final long LETTER_LIFE = 72000;      // 3 in-game days before crumpling
    /**
     * A letter is lost once now - takenTick reaches LETTER_LIFE + AFTER_LIFE, 144000 ticks.
     */
    private static final long AFTER_LIFE = 72000;       // 3 more days crumpled, then lost
    /**
     * After each refill attempt NEXT_OFFER moves this far ahead, even when no offer results.
     */
    private static final long OFFER_REFILL = 24000;     // at most one new offer per game day
    private static final long OFFER_LIFE = 72000;       // unclaimed letters expire after 3 days
    /**
     * With a 600-tick margin this forms a summon's until tick: 3000 ticks after it starts.
     */
    private static final long SUMMON_TICKS = 2400;      // how long a summoned villager waits
    /**
     * Ticks after a summon starts before the banner accepts the letter while the addressee is
     * present.
     */
    private static final long SUMMON_GRACE = 1200;      // delay before the banner accepts a summoned letter
    /**
     * Wall-clock milliseconds, 7 × 86,400,000, compared with doneAtMs in purge().
     */
    private static final long DONE_KEEP_MS = 604_800_000L; // delivered/lost letters kept in file 7d
    /**
     * A move of more than 64 blocks between two samples at a higher speed than this crumples the
     * carrier's letters.
     */
    private static final double JUMP_SPEED = 120.0;     // blocks/s = teleport (crumple)

    // ----------------------------------------------------------------------
    // Data
    // ----------------------------------------------------------------------

    // caps on stored letters and tracked players
    private static final int MAX_LETTERS = 2048;
    /**
     * load() stops reading at these caps; stat() evicts idle players at MAX_PLAYERS, and onLogin()
     * drops the oldest household hash at the same size.
     */
    private static final int MAX_PLAYERS = 4096;

    // reputation reward; higher from FAR blocks
    private static final int REWARD = 3;
    /**
     * A letter whose dist is at least FAR pays REWARD_FAR, else REWARD, then complete() multiplies
     * it by the chapter renown multiplier; the board shows the value before the multiplier.
     */
    private static final int REWARD_FAR = 4;
    private static final int FAR = 1000;
    /**
     * Flat reputation for a verified rumor, paid in onDiscovered() unless the player is a member
     * or shares the village's household.
     */
    private static final int RUMOR_REWARD = 3;

    // badges with level thresholds (distinct destination villages served)
    private static final int[] BADGE_AT = {5, 15, 30};
    /**
     * BADGES[i] goes with threshold BADGE_AT[i]; both arrays must keep the same length and rising
     * order, because badges() scans them from the last index down.
     */
    private static final String[] BADGES = {"facteur", "messager_du_royaume",
            "messager_du_royaume_or"};

    // ----------------------------------------------------------------------
    // State — persisted in ranks/bourg_reseau.json
    // ----------------------------------------------------------------------

    static final class Letter {
        /**
         * Key in LETTERS and the value stored in the item tag; ids come from nextLetter, which
         * load() lifts above every saved id.
         */
        long id;
        /**
         * fromFig is the sender's figure id in its village, toFig the addressee's roster slot in
         * the destination.
         */
        int fromBourg;
        int fromFig;
        int toBourg;
        int toFig;
        int toSeed;                 // stableSeed of the recipient (name stability)
        /**
         * Rounded horizontal distance between the two village centres, fixed at offer time. It
         * sets the reward tier, the minimum trip time and the walked distance required before
         * delivery.
         */
        int dist;
        byte fromTrade;
        byte toTrade;
        byte state = 1;             // 1 carried, 2 delivered, 3 expired, 5 void
        String fromName = "";
        String fromBourgName = "";
        String toName = "";
        String toBourgName = "";
        String carrierName = "";
        /**
         * Only this account may deliver. readLetter() drops entries without it, so it is non-null
         * for every stored letter.
         */
        UUID carrier;
        /**
         * Game tick of the take; crumpling, loss and the minimum trip time are all measured from
         * it.
         */
        long takenTick;
        long doneAtMs;              // wall clock of delivery / loss
        boolean crumpled;           // survives reboots
        /**
         * Grown by sample() every 10 s, counted 8× in the Nether, and saved rounded to whole
         * blocks.
         */
        double travelled;           // distance walked while carried
    }

    static final class Offer {
        int idx;                    // board id
        int fromBourg;
        int fromFig;
        int toBourg;
        int toFig;
        int toSeed;
        int dist;
        byte fromTrade;
        byte toTrade;
        /**
         * Names are computed once from trade and seed when the offer is made and copied into the
         * letter on take.
         */
        String fromName;
        String toName;
        String toBourgName;
        /**
         * Game tick after which refill() drops the offer: creation tick + OFFER_LIFE.
         */
        long until;
    }

    static final class PStat {
        long day = -1;              // epoch day of takenToday
        int takenToday;
        int delivered;
        /**
         * Destination villages of rewarded deliveries; its size is the badge count, and only
         * complete() adds to it.
         */
        final IntSet distinct = new IntOpenHashSet();
        long crierDay = -1;         // last epoch day the crier hint was spent
        final Map<UUID, long[]> rumors = new LinkedHashMap<>(); // placeId -> [bourgId, tick]
        // anti-teleport sampling (transient)
        transient String dim;
        transient double x;
        transient double z;
        /**
         * System.nanoTime() of the last sample; onLogin() backdates it by 10 s.
         */
        transient long ns;
        transient boolean sampled;
    }

    /**
     * At most one pending summon per letter, holding the addressee's village and figure, the
     * carrier, and the ticks it started (at) and expires (until). summons() releases it when the
     * carrier, village or letter goes away or until passes.
     */
    private record Summon(long letter, int bourg, int fig, UUID carrier,
                          long at, long until) {}

    /**
     * Every letter keyed by id in insertion order, which is id order; purge(true) relies on that
     * order to reclaim the oldest finished letters first. An item whose id is missing here or not
     * in state 1 is cleared at login and refused at delivery.
     */
    private static final Map<Long, Letter> LETTERS = new LinkedHashMap<>();
    /**
     * Board offers per village id; they are not saved, so boards start empty after a restart.
     */
    private static final Map<Integer, List<Offer>> OFFERS = new HashMap<>();
    /**
     * Next game tick at which refill() may try another offer for that village.
     */
    private static final Map<Integer, Long> NEXT_OFFER = new HashMap<>();
    /**
     * Per-player counters and rumors; saved except the transient sampling fields.
     */
    private static final Map<UUID, PStat> PLAYERS = new HashMap<>();
    // household hash per account, noted at login
    private static final Map<UUID, String> IP_HASH = new LinkedHashMap<>();
    /**
     * Pending summons are not saved; after a restart onEnterZone() or the two-minute pass in
     * summons() creates them again.
     */
    private static final List<Summon> SUMMONS = new ArrayList<>();
    // last mark-set hash sent per watcher per bourg (avoid re-sending unchanged marks)
    private static final Map<UUID, Map<Integer, Integer>> SENT_MARKS = new HashMap<>();

    /**
     * Next letter id; after load() it exceeds every stored id, so new letters never reuse a saved
     * one.
     */
    private static long nextLetter = 1L;
    /**
     * Board index; refill() wraps it to 1 past one billion, and it only needs to be unique among
     * live offers.
     */
    private static int nextOffer = 1;

    // async atomic persistence
    private static Path file;
    /**
     * Set by any change to letters or players; second() saves at most once per 900 ticks while it
     * is set, and stop() flushes it.
     */
    private static boolean dirty;
    /**
     * Set when an existing file could not be parsed. The next write first moves that file aside as
     * .bad, and stop() writes even with nothing dirty. It is volatile because the I/O thread
     * clears it.
     */
    private static volatile boolean loadFailed;
    /**
     * Game tick of the last save, for the 900-tick throttle in second().
     */
    private static long lastSave;
    private static final Random RND = new Random();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * One daemon thread, so writes run in submission order off the server thread; stop() waits on
     * it for the final write.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Ranks-BourgReseau-IO");
        t.setDaemon(true);
        return t;
    });

    /**
     * Key of the compound in the item's custom data that holds the letter fields.
     */
    private static final String TAG = "ranks_letter";

    // ----------------------------------------------------------------------
    // Lifecycle
    // ----------------------------------------------------------------------

    private static long today() {
        // Real-world epoch day in the default time zone; daily take limits and the crier hint
        // reset with it, not with game days.
        return LocalDate.now().toEpochDay();
    }

    /**
     * Returns the player's counters, creating them on first use and zeroing takenToday when the
     * epoch day changed. At the cap, eviction runs first; if it frees nothing, the new object is
     * returned without being stored in PLAYERS.
     */
    private static PStat stat(UUID u) {
        PStat s = PLAYERS.get(u);
        if (s == null) {
            s = new PStat();
            // hard cap: at the cap, evict idle entries (nothing delivered, no
            // pending rumors, no letter carried, nothing taken today)
            if (PLAYERS.size() >= MAX_PLAYERS) {
                evictIdle();
            }
            if (PLAYERS.size() < MAX_PLAYERS) {
                PLAYERS.put(u, s);
            }
        }
        long d = today();
        if (s.day != d) {
            s.day = d;
            s.takenToday = 0;
        }
        return s;
    }

    /**
     * Removes up to 256 entries that carry no lasting data: nothing delivered, no distinct
     * villages, no pending rumor, nothing taken today and no letter in state 1. Each candidate
     * scans all letters, so a pass costs players × letters at worst.
     */
    private static void evictIdle() {
        long d = today();
        int removed = 0;
        Iterator<Map.Entry<UUID, PStat>> it = PLAYERS.entrySet().iterator();
        while (it.hasNext() && removed < 256) {
            Map.Entry<UUID, PStat> e = it.next();
            PStat s = e.getValue();
            if (s.delivered > 0 || !s.distinct.isEmpty() || !s.rumors.isEmpty()
                    || (s.day == d && s.takenToday > 0)) continue;
            boolean carries = false;
            for (Letter l : LETTERS.values()) {
                if (l.state == 1 && e.getKey().equals(l.carrier)) {
                    carries = true;
                    break;
                }
            }
            if (carries) continue;
            it.remove();
            removed++;
        }
        if (removed > 0) dirty = true;
    }

    /**
     * Clears all state, then loads <world>/ranks/bourg_reseau.json. A failed directory creation is
     * only logged, and load() then finds no file.
     */
    static void init(MinecraftServer server) {
        clear();
        Path base = server.getWorldPath(LevelResource.ROOT).resolve("ranks");
        try {
            Files.createDirectories(base);
        } catch (IOException e) {
            Ranks.LOGGER.error("[bourg] cannot create the ranks directory", e);
        }
        file = base.resolve("bourg_reseau.json");
        load();
    }

    static void stop() {
        // final synchronous save: without it, a stop inside the throttle
        // window (900 ticks between writes) loses the last changes.
        // It runs on the single I/O thread, after any pending write.
        Path f = file;
        // The JSON is built on this thread, then the call blocks until the I/O thread has written
        // it after any queued write.
        if (f != null && (dirty || loadFailed)) {
            String json = serialize();
            try {
                IO.submit(() -> writeNow(f, json)).get();
            } catch (Exception e) {
                Ranks.LOGGER.error("[bourg] final save of bourg_reseau.json failed", e);
            }
        }
        clear();
        file = null;
    }

    /**
     * Resets every in-memory table and counter without touching the file; file and loadFailed keep
     * their values.
     */
    static void clear() {
        LETTERS.clear();
        OFFERS.clear();
        NEXT_OFFER.clear();
        PLAYERS.clear();
        IP_HASH.clear();
        SUMMONS.clear();
        SENT_MARKS.clear();
        nextLetter = 1L;
        nextOffer = 1;
        dirty = false;
    }

    // ----------------------------------------------------------------------
    // Persistence
    // ----------------------------------------------------------------------

    private static void load() {
        // Loading is best effort. A letter or player entry that fails to parse is skipped on its
        // own, while an unreadable file or a root that is not an object sets loadFailed and leaves
        // the tables as they are.
        loadFailed = false;
        if (file == null || !Files.exists(file)) return;
        try {
            JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            // Starts from the stored counter, at least 1; each loaded letter then raises it to id
            // + 1.
            nextLetter = Math.max(1L, root.has("nextLetter")
                    ? root.get("nextLetter").getAsLong() : 1L);
            if (root.has("letters") && root.get("letters").isJsonArray()) {
                for (JsonElement el : root.getAsJsonArray("letters")) {
                    // Entries past MAX_LETTERS are ignored, so an oversized file loads only its
                    // first 2048 letters.
                    if (LETTERS.size() >= MAX_LETTERS) break;
                    try {
                        Letter l = readLetter(el.getAsJsonObject());
                        if (l != null) {
                            LETTERS.put(l.id, l);
                            nextLetter = Math.max(nextLetter, l.id + 1);
                        }
                    } catch (RuntimeException e) {
                        Ranks.LOGGER.warn("[bourg] skipping a malformed letter entry");
                    }
                }
            }
            if (root.has("players") && root.get("players").isJsonArray()) {
                for (JsonElement el : root.getAsJsonArray("players")) {
                    if (PLAYERS.size() >= MAX_PLAYERS) break;
                    try {
                        JsonObject o = el.getAsJsonObject();
                        // A missing or malformed UUID throws and drops only this entry; absent
                        // counters fall back to -1 days and 0 counts.
                        UUID u = UUID.fromString(o.get("u").getAsString());
                        PStat s = new PStat();
                        s.day = o.has("day") ? o.get("day").getAsLong() : -1L;
                        s.takenToday = o.has("taken") ? o.get("taken").getAsInt() : 0;
                        s.delivered = o.has("delivered") ? o.get("delivered").getAsInt() : 0;
                        s.crierDay = o.has("crier") ? o.get("crier").getAsLong() : -1L;
                        if (o.has("distinct") && o.get("distinct").isJsonArray()) {
                            for (JsonElement d : o.getAsJsonArray("distinct")) {
                                if (s.distinct.size() >= 4096) break;
                                s.distinct.add(d.getAsInt());
                            }
                        }
                        if (o.has("rumors") && o.get("rumors").isJsonArray()) {
                            for (JsonElement r : o.getAsJsonArray("rumors")) {
                                JsonObject ro = r.getAsJsonObject();
                                // Rumors past RUMORS_MAX are ignored, so no player loads over the
                                // limit.
                                if (s.rumors.size() < RUMORS_MAX) {
                                    s.rumors.put(UUID.fromString(ro.get("place").getAsString()),
                                            new long[]{ro.get("bourg").getAsInt(),
                                                    ro.get("at").getAsLong()});
                                }
                            }
                        }
                        PLAYERS.put(u, s);
                    } catch (RuntimeException e) {
                        Ranks.LOGGER.warn("[bourg] skipping a malformed mail player entry");
                    }
                }
            }
            Ranks.LOGGER.info("[bourg] loaded {} letter(s) of the bourg network", LETTERS.size());
            // carried letters are re-grafted onto their item at the next login
        } catch (Exception e) {
            loadFailed = true;
            Ranks.LOGGER.error("[bourg] bourg_reseau.json unreadable (kept as .bad at the next save)", e);
        }
    }

    /**
     * Reads a primitive field as a string, or an empty string when the key is absent or holds a
     * JSON null, object or array.
     */
    private static String str(JsonObject o, String k) {
        return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : "";
    }

    /**
     * Missing required fields (id, from, fromFig, to, toFig, dist) throw, and load() skips the
     * entry. Optional ones default to zero, state 1 or empty names. A letter without a carrier
     * comes back as null and is dropped, which keeps carrier non-null for serialize().
     */
    private static Letter readLetter(JsonObject o) {
        Letter l = new Letter();
        l.id = o.get("id").getAsLong();
        l.fromBourg = o.get("from").getAsInt();
        l.fromFig = o.get("fromFig").getAsInt();
        l.toBourg = o.get("to").getAsInt();
        l.toFig = o.get("toFig").getAsInt();
        l.toSeed = o.has("toSeed") ? o.get("toSeed").getAsInt() : 0;
        l.dist = o.get("dist").getAsInt();
        l.fromTrade = (byte) (o.has("fromTrade") ? o.get("fromTrade").getAsInt() : 0);
        l.toTrade = (byte) (o.has("toTrade") ? o.get("toTrade").getAsInt() : 0);
        l.state = (byte) (o.has("state") ? o.get("state").getAsInt() : 1);
        l.fromName = str(o, "fromName");
        l.fromBourgName = str(o, "fromBourgName");
        l.toName = str(o, "toName");
        l.toBourgName = str(o, "toBourgName");
        l.carrierName = str(o, "carrierName");
        l.carrier = o.has("carrier") ? UUID.fromString(o.get("carrier").getAsString()) : null;
        l.takenTick = o.has("taken") ? o.get("taken").getAsLong() : 0L;
        l.doneAtMs = o.has("doneAt") ? o.get("doneAt").getAsLong() : 0L;
        l.crumpled = o.has("crumpled") && o.get("crumpled").getAsBoolean();
        l.travelled = o.has("travelled") ? o.get("travelled").getAsDouble() : 0.0;
        return l.carrier == null ? null : l;
    }

    /**
     * Builds the whole save as a pretty-printed JSON string. It must run on the thread that
     * changes the maps, since it iterates them. doneAt and crumpled are written only when set,
     * matching the defaults readLetter() applies.
     */
    private static String serialize() {
        JsonObject root = new JsonObject();
        root.addProperty("version", VERSION);
        root.addProperty("nextLetter", nextLetter);
        JsonArray la = new JsonArray();
        for (Letter l : LETTERS.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("id", l.id);
            o.addProperty("from", l.fromBourg);
            o.addProperty("fromFig", l.fromFig);
            o.addProperty("to", l.toBourg);
            o.addProperty("toFig", l.toFig);
            o.addProperty("toSeed", l.toSeed);
            o.addProperty("dist", l.dist);
            o.addProperty("fromTrade", l.fromTrade);
            o.addProperty("toTrade", l.toTrade);
            o.addProperty("state", l.state);
            o.addProperty("fromName", l.fromName);
            o.addProperty("fromBourgName", l.fromBourgName);
            o.addProperty("toName", l.toName);
            o.addProperty("toBourgName", l.toBourgName);
            o.addProperty("carrierName", l.carrierName);
            o.addProperty("carrier", l.carrier.toString());
            o.addProperty("taken", l.takenTick);
            if (l.doneAtMs > 0) o.addProperty("doneAt", l.doneAtMs);
            if (l.crumpled) o.addProperty("crumpled", true);
            // Rounded to a whole number, so fractional progress is dropped at each save.
            o.addProperty("travelled", Math.round(l.travelled));
            la.add(o);
        }
        root.add("letters", la);
        JsonArray pa = new JsonArray();
        for (Map.Entry<UUID, PStat> e : PLAYERS.entrySet()) {
            PStat s = e.getValue();
            JsonObject o = new JsonObject();
            o.addProperty("u", e.getKey().toString());
            o.addProperty("day", s.day);
            o.addProperty("taken", s.takenToday);
            o.addProperty("delivered", s.delivered);
            o.addProperty("crier", s.crierDay);
            JsonArray d = new JsonArray();
            for (int id : s.distinct) d.add(id);
            o.add("distinct", d);
            JsonArray r = new JsonArray();
            for (Map.Entry<UUID, long[]> q : s.rumors.entrySet()) {
                JsonObject ro = new JsonObject();
                ro.addProperty("place", q.getKey().toString());
                ro.addProperty("bourg", q.getValue()[0]);
                ro.addProperty("at", q.getValue()[1]);
                r.add(ro);
            }
            o.add("rumors", r);
            pa.add(o);
        }
        root.add("players", pa);
        return GSON.toJson(root);
    }

    /**
     * Synchronized so the final save from stop() and a queued async write never interleave. It
     * writes a .tmp sibling, then moves it over the target, atomically when the file system
     * supports it, so an interrupted write leaves the previous file intact.
     */
    private static synchronized void writeNow(Path f, String json) {
        if (f == null) return;
        try {
            // A file that failed to load is kept as .bad, replacing any older .bad, before being
            // overwritten; then the flag is cleared.
            if (loadFailed && Files.exists(f)) {
                Files.move(f, f.resolveSibling(f.getFileName() + ".bad"),
                        StandardCopyOption.REPLACE_EXISTING);
                loadFailed = false;
            }
            Path tmp = f.resolveSibling(f.getFileName() + ".tmp");
            Files.writeString(tmp, json, StandardCharsets.UTF_8);
            try {
                Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            Ranks.LOGGER.error("[bourg] failed to save bourg_reseau.json", e);
        }
    }

    /**
     * dirty is cleared before queuing, so changes made while the write is pending set it again and
     * reach the next save.
     */
    private static void saveAsync() {
        if (file == null) return;
        String json = serialize();
        Path f = file;
        dirty = false;
        IO.execute(() -> writeNow(f, json));
    }

    // ----------------------------------------------------------------------
    // Figure references: the figure exists in EXACTLY ONE of the two sims
    // ----------------------------------------------------------------------

    /** A reference to a living figure in its current sim: either the
     *  server-side sim (st/sf) or the client-driven sim (sim/cf). */
    private record Who(Bourg b, TownState st, TownSim.Fig sf, SimBourg sim, SimBourg.SimFig cf) {
        /**
         * Server-side ids are masked to 0..255; client-driven figures give their id as is.
         */
        int id() {
            return sf != null ? sf.id & 0xFF : cf.id;
        }

        int trade() {
            return sf != null ? sf.metier & 0xFF : cf.trade & 0xFF;
        }

        int seed() {
            return sf != null ? sf.seed : cf.seed;
        }

        /**
         * Server-side figures must also be attached and not heading home to count as outside.
         */
        boolean outside(long now) {
            if (sf != null) return sf.outside() && !sf.detached && !sf.goingHome;
            // client-driven sim: outside and not on an intent of kind 4
            return TownIntents.outside(cf, now) && cf.cur.kind() != 4;
        }

        /**
         * Free means not held at tick now: TownSim.held() server-side, or past heldUntil for
         * client-driven figures.
         */
        boolean free(long now) {
            if (sf != null) return !TownSim.held(sf, now);
            return now >= cf.heldUntil;
        }
    }

    /**
     * A village is live when the sim that runs it is loaded and running. A client-driven sim must
     * point at this very Bourg object with figures live; a server-side state must be ready and not
     * a shadow.
     */
    private static boolean live(Bourg b) {
        if (b == null) return false;
        if (b.clientSim()) {
            SimBourg s = TownSimServer.get(b.id);
            return s != null && s.b == b && s.figsLive;
        }
        TownState s = TownService.state(b.id);
        return s != null && s.ready && !s.simShadow;
    }

    /**
     * Resolves a figure id to a Who. It returns null for a null village, a negative or
     * out-of-range id, a sim that is not live or not ready, or a detached server-side figure.
     */
    private static Who who(Bourg b, int figId) {
        if (b == null || figId < 0) return null;
        if (b.clientSim()) {
            SimBourg s = TownSimServer.get(b.id);
            if (s == null || s.b != b || !s.figsLive || figId >= s.figs.length
                    || s.figs[figId] == null) return null;
            return new Who(b, null, null, s, s.figs[figId]);
        }
        TownState s = TownService.state(b.id);
        if (s == null || !s.ready) return null;
        TownSim.Fig f = TownSim.byId(s, figId);
        if (f == null || f.detached) return null;
        return new Who(b, s, f, null, null);
    }

    /** The free figures standing outside, ids below 100 only. */
    private static List<Who> outsiders(Bourg b, long now) {
        // Feeds both the choice of offer senders and the crier; a figure must pass outside() and
        // free() at tick now, and figures marked leaving are skipped.
        List<Who> out = new ArrayList<>();
        if (b.clientSim()) {
            SimBourg s = TownSimServer.get(b.id);
            if (s == null || !s.figsLive) return out;
            for (SimBourg.SimFig f : s.figs) {
                if (f == null || f.leaving || f.id >= 100) continue;
                Who w = new Who(b, null, null, s, f);
                if (w.outside(now) && w.free(now)) out.add(w);
            }
        } else {
            TownState s = TownService.state(b.id);
            if (s == null || !s.ready) return out;
            for (TownSim.Fig f : s.figs) {
                if (f.id < 0 || (f.id & 0xFF) >= 100) continue;
                Who w = new Who(b, s, f, null, null);
                if (w.outside(now) && w.free(now)) out.add(w);
            }
        }
        return out;
    }

    /** Is the player within reach of the figure? Server-side sim: the figure's
     *  resolved world position; client-driven sim: a plausibility check of the
     *  position the client reported. */
    private static boolean near(ServerPlayer p, Who w, double fx, double fz, long now, double reach) {
        // reach is a horizontal distance; server-side figures also need the player within 4 blocks
        // vertically. Example: reach 5, player 3 east and 4 north of the figure gives 9 + 16 = 25
        // ≤ 25, so in reach.
        if (w.sf != null) {
            double[] pos = new double[3];
            if (!TownSim.worldPos(w.st, w.sf, now, pos)) return false;
            double dx = p.getX() - pos[0];
            double dz = p.getZ() - pos[2];
            return dx * dx + dz * dz <= reach * reach && Math.abs(p.getY() - pos[1]) <= 4.0;
        }
        return TownSimInteract.plausible(w.sim, w.cf, p, fx, fz, now, reach);
    }

    /**
     * Sends a reaction to whichever sim runs the village; nothing happens when that sim has no
     * state.
     */
    private static void react(Bourg b, BourgReactPacket pkt) {
        if (b.clientSim()) {
            SimBourg s = TownSimServer.get(b.id);
            if (s != null) TownSimInteract.react(s, pkt);
        } else {
            TownState s = TownService.state(b.id);
            if (s != null) TownRequests.react(s, pkt);
        }
    }

    /**
     * Players currently watching the village's sim; an empty set when no state exists.
     */
    private static Set<UUID> watchers(Bourg b) {
        if (b.clientSim()) {
            SimBourg s = TownSimServer.get(b.id);
            return s != null ? s.watchers : Set.of();
        }
        TownState s = TownService.state(b.id);
        return s != null ? s.watchers : Set.of();
    }

    // ----------------------------------------------------------------------
    // Anti-abuse: households (FTB team, co-founder)
    // ----------------------------------------------------------------------

    private static UUID ownerKey(Bourg b) {
        // Owning side: the team when the village has one, else its founder; refill() uses it to
        // keep a village from writing to another of the same owner.
        return b.team != null ? b.team : b.founder;
    }

    /**
     * Membership as decided by TownRequests.member(); members may neither carry their village's
     * mail nor see its offer marks.
     */
    private static boolean owner(Bourg b, ServerPlayer p) {
        return TownRequests.member(b, p);
    }

    private static String hashOf(ServerPlayer p) {
        return AddressHash.noteHash(p);
    }

    /**
     * Hashes flagged as proxies never count as a shared household, so players behind the same
     * proxy are not grouped.
     */
    private static boolean proxy(String h) {
        return AddressHash.isProxy(h);
    }

    /** Both accounts share the same known, non-proxy household hash. */
    static boolean household(UUID a, UUID b) {
        if (a == null || b == null) return false;
        String ha = IP_HASH.get(a);
        String hb = IP_HASH.get(b);
        return ha != null && ha.equals(hb) && !proxy(ha);
    }

    /**
     * Compares the carrier's current hash with the noted hashes of the founder and, when FTB is
     * loaded, of each team member. IP_HASH is filled only by onLogin() and is not saved, so
     * members who have not logged in since start cannot match.
     */
    private static boolean sameHome(ServerPlayer carrier, Bourg b) {
        String h = hashOf(carrier);
        if (h == null || proxy(h)) return false;
        if (b.founder != null && h.equals(IP_HASH.get(b.founder))) return true;
        if (b.team != null && TownService.ftbLoaded()) {
            for (UUID m : FtbClaims.teamMembers(b.team)) {
                if (h.equals(IP_HASH.get(m))) return true;
            }
        }
        return false;
    }

    // ----------------------------------------------------------------------
    // Items
    // ----------------------------------------------------------------------

    private static Component gold(String s) {
        // Italics are turned off because custom item names and lore render italic by default.
        return Component.literal(s).withStyle(st -> st.withColor(0xE8C060).withItalic(false));
    }

    private static Component grey(String s) {
        return Component.literal(s).withStyle(st -> st.withColor(0xB8B0A0).withItalic(false));
    }

    private static String trade(int t) {
        return TownFigure.metierName(t);
    }

    /** The PAPER item of a letter: data under "ranks_letter", name and lore. */
    static ItemStack item(Letter l) {
        // Rebuilt from the Letter on each call, so refreshItems() and onLogin() can swap a stack
        // to show crumpling. letterId() reads back only the id; every check goes through LETTERS,
        // not the other tag fields.
        ItemStack st = new ItemStack(Items.PAPER);
        CompoundTag t = new CompoundTag();
        t.putLong("id", l.id);
        t.putInt("fromBourg", l.fromBourg);
        t.putInt("fromFig", l.fromFig);
        t.putInt("toBourg", l.toBourg);
        t.putInt("toFig", l.toFig);
        t.putString("toName", l.toName);
        t.putInt("toTrade", l.toTrade);
        t.putString("fromName", l.fromName);
        t.putLong("issuedTick", l.takenTick);
        t.putUUID("carrier", l.carrier);
        t.putInt("dist", l.dist);
        t.putBoolean("crumpled", l.crumpled);
        CompoundTag root = new CompoundTag();
        root.put(TAG, t);
        st.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
        // Stack size 1 keeps each letter a single item that removeItems() and refreshItems() find
        // by id.
        st.set(DataComponents.MAX_STACK_SIZE, 1);
        // The glint marks a letter that can still earn a reward and disappears once it is
        // crumpled.
        st.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, !l.crumpled);
        st.set(DataComponents.CUSTOM_NAME, gold(l.crumpled
                ? "Lettre froissee pour " + l.toName : "Lettre pour " + l.toName));
        List<Component> lore = new ArrayList<>(6);
        lore.add(grey("De : " + l.fromName + ", " + trade(l.fromTrade)
                + " de " + l.fromBourgName));
        lore.add(grey("A : " + l.toName + ", " + trade(l.toTrade)
                + " de " + l.toBourgName));
        lore.add(grey(round10(l.dist) + " blocs"));
        lore.add(grey(l.crumpled ? "Froissee : remise sans recompense"
                : "A remettre dans les 3 jours de jeu"));
        lore.add(grey("Confiee a " + l.carrierName));
        lore.add(grey("Voyage a pied ou en monture"));
        st.set(DataComponents.LORE, new ItemLore(lore));
        return st;
    }

    /** @return the letter id of a letter PAPER, -1 otherwise. */
    static long letterId(ItemStack st) {
        // Anything that is not PAPER, or lacks custom data, the tag or the id, gives -1.
        if (st == null || st.isEmpty() || !st.is(Items.PAPER)) return -1L;
        CustomData cd = st.get(DataComponents.CUSTOM_DATA);
        if (cd == null) return -1L;
        CompoundTag root = cd.copyTag();
        if (!root.contains(TAG)) return -1L;
        CompoundTag t = root.getCompound(TAG);
        return t.contains("id") ? t.getLong("id") : -1L;
    }

    /**
     * Replaces each stack in the player inventory whose id matches, so every copy shows the
     * current state.
     */
    private static void refreshItems(ServerPlayer p, Letter l) {
        Inventory inv = p.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack st = inv.getItem(i);
            if (letterId(st) == l.id) inv.setItem(i, item(l));
        }
    }

    /**
     * Empties every slot holding this letter's id.
     */
    private static void removeItems(ServerPlayer p, long id) {
        Inventory inv = p.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (letterId(inv.getItem(i)) == id) inv.setItem(i, ItemStack.EMPTY);
        }
    }

    // ----------------------------------------------------------------------
    // Tiny shared helpers
    // ----------------------------------------------------------------------

    /** Distance rounded to the nearest 10 for display. */
    private static int round10(int d) {
        // Example: 347 → 34.7 → 35 → 350; 344 → 34.4 → 34 → 340.
        return Math.round(d / 10f) * 10;
    }

    /** Rounded 8-way direction bearing from (fx,fz) to (tx,tz). */
    private static byte dir8(double fx, double fz, double tx, double tz) {
        // Bearing clockwise from north (negative z) in degrees, −180 to 180, rounded to the
        // nearest 45° sector. Example: a target 100 east gives atan2(100, 0) = 90°, sector 2, "E".
        // A target 100 west and 100 north gives −45°, round −1, floorMod 7, "NO".
        double a = Math.toDegrees(Math.atan2(tx - fx, -(tz - fz)));
        return (byte) Math.floorMod(Math.round(a / 45.0), 8);
    }

    /**
     * Indexed by dir8(); French initials, so O is west.
     */
    private static final String[] DIRS = {"N", "NE", "E", "SE", "S", "SO", "O", "NO"};

    // ----------------------------------------------------------------------
    // Offers (the letter board)
    // ----------------------------------------------------------------------

    private static void refill(Bourg a, long now) {
        // Drops expired offers and those whose sender is no longer resolvable. Then, while under
        // OFFERS_PER_BOURG, it tries one new offer per OFFER_REFILL ticks. The timer moves before
        // the search, so a failed attempt still waits a full game day.
        List<Offer> list = OFFERS.computeIfAbsent(a.id, k -> new ArrayList<>(2));
        list.removeIf(o -> now >= o.until || who(a, o.fromFig) == null);
        if (list.size() >= OFFERS_PER_BOURG) return;
        Long next = NEXT_OFFER.get(a.id);
        if (next != null && now < next) return;
        NEXT_OFFER.put(a.id, now + OFFER_REFILL);

        List<Who> out = outsiders(a, now);
        if (out.isEmpty()) return;
        BourgRegistry reg = BourgRegistry.get();
        if (reg == null) return;

        // destination village: another owner's village, weighted by distance
        List<Bourg> cand = new ArrayList<>();
        List<Double> w = new ArrayList<>();
        double total = 0;
        // Candidates are open villages in the same, non-excluded dimension, at least MIN_DIST
        // away. Each must have an owner key other than this one's, another founder and a possible
        // recipient, and no offer here may already target it.
        UUID ka = ownerKey(a);
        for (Bourg b : reg.all()) {
            if (b.id == a.id || !b.netOpen || !b.dim.equals(a.dim)
                    || TownService.excludedDim(b.dim)) continue;
            UUID kb = ownerKey(b);
            if (kb == null || kb.equals(ka)) continue;
            if (a.founder != null && a.founder.equals(b.founder)) continue;
            double d = Math.sqrt(a.dist2(b.x + 0.5, b.z + 0.5));
            if (d < MIN_DIST || firstRecipient(b, -1) < 0) continue;
            // Weights favour mid-range trips: ≤800 blocks → 0.6, ≤3000 → 1.0, ≤8000 → 0.7, beyond
            // → 0.3.
            double wd = d <= 800 ? 0.6 : d <= 3000 ? 1.0 : d <= 8000 ? 0.7 : 0.3;
            boolean busy = false;
            for (Offer other : list) if (other.toBourg == b.id) { busy = true; break; }
            if (busy) continue;
            cand.add(b);
            w.add(wd);
            total += wd;
        }
        if (cand.isEmpty()) return;
        // Roulette pick: subtract weights until r reaches 0 or below. Example: weights 0.6 and
        // 1.0, total 1.6, r = 0.9 → 0.3 after the first, −0.7 after the second, so the second
        // wins. The last candidate is the default in case rounding leaves r just above 0.
        double r = RND.nextDouble() * total;
        Bourg b = cand.get(cand.size() - 1);
        for (int i = 0; i < cand.size(); i++) {
            r -= w.get(i);
            if (r <= 0) { b = cand.get(i); break; }
        }

        // a sender who has no offer on the board yet
        Who from = null;
        // Up to six random draws for a sender without an offer on the board; if every draw hits a
        // busy sender, this attempt ends and waits for the timer.
        for (int k = 0; k < 6 && from == null; k++) {
            Who c = out.get(RND.nextInt(out.size()));
            boolean used = false;
            for (Offer other : list) if (other.fromFig == c.id()) { used = true; break; }
            if (!used) from = c;
        }
        if (from == null) return;
        // A random start from 0 to 7 varies the addressee; firstRecipient() then scans on to the
        // next slot with a known trade.
        int toFig = firstRecipient(b, RND.nextInt(8));
        if (toFig < 0) return;

        Offer offer = new Offer();
        offer.idx = nextOffer++;
        // Wraps before overflow; indexes only need to differ among the few live offers.
        if (nextOffer > 1_000_000_000) nextOffer = 1;
        offer.fromBourg = a.id;
        offer.fromFig = from.id();
        offer.fromTrade = (byte) from.trade();
        offer.fromName = TownNames.calledName(from.trade(), from.seed());
        offer.toBourg = b.id;
        offer.toFig = toFig;
        offer.toTrade = b.roster[toFig];
        // The recipient's stable seed keeps its generated name the same when toName is computed
        // again elsewhere.
        offer.toSeed = TownPool.stableSeed(b, toFig);
        offer.toName = TownNames.calledName(offer.toTrade, offer.toSeed);
        offer.toBourgName = b.name;
        // Same formula as the candidate distance, rounded; the letter keeps this value for its
        // whole life.
        offer.dist = (int) Math.round(Math.sqrt(a.dist2(b.x + 0.5, b.z + 0.5)));
        offer.until = now + OFFER_LIFE;
        list.add(offer);
    }

    /** First roster slot (among the first 8 of the population) with a known
     *  trade, scanning from {@code start}; -1 if none. */
    private static int firstRecipient(Bourg b, int start) {
        // pop is capped at 100 and lim at 8 and the roster length. Example: start 5 with lim 3
        // gives s = 2, scanning slots 2, 0, 1; start −1 gives s = 0. The result is −1 when lim is
        // 0 or no slot holds a known trade.
        int pop = Math.min(100, TownPool.effective(b));
        int lim = Math.min(8, Math.min(pop, b.roster.length));
        if (lim <= 0) return -1;
        int s = Math.max(0, start) % lim;
        for (int k = 0; k < lim; k++) {
            int id = (s + k) % lim;
            if (b.roster[id] >= 0 && TownFigure.isKnownMetier(b.roster[id])) return id;
        }
        return -1;
    }

    // ----------------------------------------------------------------------
    // Actions (C2S)
    // ----------------------------------------------------------------------

    /** Single entry point from the network: the server re-validates the
     *  village, dimension and cooldown before acting. */
    public static void handleAction(ServerPlayer p, BourgLetterActionPacket msg) {
        // Actions: 0 take from figure msg.figId, 1 deliver (a negative figId means the banner), 2
        // open the board, 3 take board offer msg.arg, 4 check rumor key msg.arg; other values do
        // nothing.
        if (!enabled() || msg == null) return;
        BourgRegistry reg = BourgRegistry.get();
        Bourg b = reg != null ? reg.get(msg.bourgId()) : null;
        if (b == null || !TownService.sameDim(p, b)
                || TownService.ignored(p)) return;
        long now = TownService.now();
        // anti-spam cooldown
        if (!TownRequests.cooldown(TownRequests.LAST_GIVE, p, now)) return;
        switch (msg.action()) {
            case 0 -> take(p, b, msg.figId(), msg.fx(), msg.fz(), now, -1);
            case 1 -> {
                if (msg.figId() < 0) deliverAtBanner(p, b, now);
                else deliver(p, b, msg.figId(), msg.fx(), msg.fz(), now);
            }
            case 2 -> openBoard(p, b);
            // A board take passes no figure and NaN coordinates; take() skips the proximity check
            // when boardIdx ≥ 0.
            case 3 -> take(p, b, (byte) -1,
                    Double.NaN, Double.NaN, now, msg.arg());
            case 4 -> takeRumor(p, b, msg.arg(), now);
            default -> { }
        }
    }

    /** Within the settlement's radius plus {@code extra}, same dimension. */
    private static boolean inZone(ServerPlayer p, Bourg b, double extra) {
        // Horizontal distance from the village centre against radius + extra. Example: radius 40,
        // extra 8 → within 48 blocks.
        double r = b.radius + extra;
        return TownService.sameDim(p, b) && b.dist2(p.getX(), p.getZ()) <= r * r;
    }

    /**
     * Only uncrumpled letters in state 1 count, so crumpled ones do not block new takes.
     */
    private static int active(UUID u) {
        int n = 0;
        for (Letter l : LETTERS.values()) {
            if (l.state == 1 && !l.crumpled && u.equals(l.carrier)) n++;
        }
        return n;
    }

    /**
     * Checks go in order: the offer exists, the player is within radius + 8, and near the sender
     * when taking by hand. Then the destination is still open, the player is neither member nor
     * household of either village, and is under ACTIVE_MAX and the daily limit with a free slot.
     * Nothing is recorded until the item is in the inventory.
     */
    private static void take(ServerPlayer p, Bourg a, byte figId, double fx, double fz,
                             long now, int boardIdx) {
        List<Offer> list = OFFERS.getOrDefault(a.id, List.of());
        Offer o = null;
        for (Offer c : list) {
            // A board take matches by index; a hand take matches the sender id masked to 0..255,
            // the range Who.id() uses.
            if (boardIdx >= 0 ? c.idx == boardIdx : c.fromFig == (figId & 0xFF)) { o = c; break; }
        }
        if (o == null) {
            TownRequests.tell(p, "Cette lettre n'est plus a porter.", ChatFormatting.GRAY);
            return;
        }
        if (!inZone(p, a, 8)) {
            TownRequests.tell(p, "Approche-toi du village pour prendre une lettre.", ChatFormatting.GRAY);
            return;
        }
        if (boardIdx < 0) {
            Who w = who(a, o.fromFig);
            if (w == null || !near(p, w, fx, fz, now, 5)) {
                TownRequests.tell(p, "Approche-toi de l'habitant pour prendre sa lettre.", ChatFormatting.GRAY);
                return;
            }
        }
        BourgRegistry reg = BourgRegistry.get();
        Bourg b = reg != null ? reg.get(o.toBourg) : null;
        // A destination that vanished or closed its network removes the offer at once.
        if (b == null || !b.netOpen) {
            list.remove(o);
            TownRequests.tell(p, "Le destinataire a quitte la region.", ChatFormatting.GRAY);
            return;
        }
        // anti-abuse: members of either village cannot carry its mail
        if (owner(a, p) || owner(b, p)) {
            TownRequests.tell(p, "Le courrier de ton village est pour les voyageurs.", ChatFormatting.GRAY);
            return;
        }
        if (sameHome(p, a) || sameHome(p, b)) {
            TownRequests.tell(p, "Cette lettre doit etre portee par un voyageur d'un autre foyer.",
                    ChatFormatting.GRAY);
            return;
        }
        PStat st = stat(p.getUUID());
        if (active(p.getUUID()) >= ACTIVE_MAX) {
            TownRequests.tell(p, "Tu portes deja " + ACTIVE_MAX + " lettres.", ChatFormatting.GRAY);
            return;
        }
        if (st.takenToday >= TAKES_PER_DAY) {
            TownRequests.tell(p, "Assez de courrier pour aujourd'hui : reviens demain.",
                    ChatFormatting.GRAY);
            return;
        }
        if (p.getInventory().getFreeSlot() < 0) {
            TownRequests.tell(p, "Fais de la place dans ton inventaire pour la lettre.",
                    ChatFormatting.GRAY);
            return;
        }
        // When the map is full, old finished letters are purged before adding.
        if (LETTERS.size() >= MAX_LETTERS) purge(true);
        Letter l = new Letter();
        l.id = nextLetter++;
        l.fromBourg = a.id;
        l.fromFig = o.fromFig;
        l.fromTrade = o.fromTrade;
        l.fromName = o.fromName;
        l.fromBourgName = a.name;
        l.toBourg = b.id;
        l.toFig = o.toFig;
        l.toTrade = o.toTrade;
        l.toSeed = o.toSeed;
        l.toName = o.toName;
        l.toBourgName = b.name;
        l.carrier = p.getUUID();
        l.carrierName = p.getGameProfile().getName();
        l.takenTick = now;
        l.dist = o.dist;
        // inventory first: if the item cannot be added, the offer is kept
        // and nothing has been recorded yet
        if (!p.getInventory().add(item(l))) {
            TownRequests.tell(p, "Fais de la place dans ton inventaire pour la lettre.",
                    ChatFormatting.GRAY);
            return;
        }
        LETTERS.put(l.id, l);
        list.remove(o);
        st.takenToday++;
        // The next sample() then only records a baseline, so movement before the take is never
        // credited and no jump is measured from an old position.
        st.dim = null; // resets the movement sampling
        dirty = true;
        int col = 0xE8C060;
        // Direction from the sending village to the destination, shown in the toast.
        byte d8 = dir8(a.x, a.z, b.x, b.z);
        RanksPopups.toast(p, RanksPopups.glyphIcon("✉", col), Component.literal("Lettre pour " + l.toName),
                Component.literal(trade(l.toTrade) + " de " + b.name + " · " + round10(l.dist)
                        + " blocs · " + DIRS[d8]).withStyle(ChatFormatting.GRAY), col);
        Ranks.LOGGER.info("[bourg] {} took letter #{} from bourg #{} to #{} ({} blocks)",
                l.carrierName, l.id, a.id, b.id, l.dist);
        // Taking from the board resends it, so the client sees the offer gone.
        if (boardIdx >= 0) openBoard(p, a); // refresh the client's board
    }

    /** The letter in the main hand if it may be delivered in this village,
     *  else null after telling the player why. */
    private static Letter heldLetter(ServerPlayer p, Bourg b, long now) {
        // Only the main hand counts. Checks go in order: known id, delivered (removed from the
        // hand), other states, carrier, destination village, then a minimum trip for uncrumpled
        // letters.
        ItemStack hand = p.getMainHandItem();
        long id = letterId(hand);
        if (id < 0) return null;
        Letter l = LETTERS.get(id);
        if (l == null) {
            TownRequests.tell(p, "Cette lettre n'est plus valable.", ChatFormatting.GRAY);
            return null;
        }
        if (l.state == 2) {
            // Empties the held stack in place, so a delivered letter cannot be offered again.
            p.getMainHandItem().setCount(0);
            TownRequests.tell(p, "Cette lettre a deja ete remise.", ChatFormatting.GRAY);
            return null;
        }
        if (l.state != 1) {
            TownRequests.tell(p, "Cette lettre n'est plus valable.", ChatFormatting.GRAY);
            return null;
        }
        if (!p.getUUID().equals(l.carrier)) {
            TownRequests.tell(p, "Cette lettre a ete confiee a " + l.carrierName + ".",
                    ChatFormatting.GRAY);
            return null;
        }
        if (l.toBourg != b.id) {
            TownRequests.tell(p, "Cette lettre est pour " + l.toName + " de "
                    + l.toBourgName + ".", ChatFormatting.GRAY);
            return null;
        }
        if (!l.crumpled) {
            // an honest trip is required: minimum time and distance walked
            long minTicks = Math.max(1200, Math.min(12000, 2L * l.dist));
            if (now - l.takenTick < minTicks || l.travelled < 0.7 * l.dist) {
                TownRequests.tell(p, l.toName + " attend un vrai voyageur : la route n'est pas finie.",
                        ChatFormatting.GRAY);
                return null;
            }
        }
        return l;
    }

    private static void deliver(ServerPlayer p, Bourg b, byte figId, double fx, double fz, long now) {
        Letter l = heldLetter(p, b, now);
        if (l == null) return;
        Who w = who(b, figId & 0xFF);
        // The addressee must resolve and stand outside; otherwise the player is sent to the mast
        // or banner.
        if (w == null || !w.outside(now)) {
            TownRequests.tell(p, "Cet habitant n'est pas la : donne la lettre "
                    + (b.isMast() ? "au mat." : "a la banniere."), ChatFormatting.GRAY);
            return;
        }
        // the real addressee, or — when the roster slot changed since — a
        // villager of the same trade or of trade 7
        boolean right = w.id() == l.toFig;
        // Fallback when toFig no longer matches the letter. Another villager may accept only if
        // the roster slot's trade now differs from toTrade, and it must have toTrade or trade 7.
        // Example: toTrade 3 with the slot now trade 5 → any trade-3 or trade-7 villager accepts;
        // slot still trade 3 → only figure toFig.
        if (!right) {
            int rosterTrade = b.roster.length > l.toFig ? (int) b.roster[l.toFig] : -1;
            right = rosterTrade != l.toTrade
                    && (w.trade() == (l.toTrade & 0xFF) || w.trade() == 7);
        }
        if (!right) {
            TownRequests.tell(p, "Cette lettre est pour " + l.toName + ".", ChatFormatting.GRAY);
            return;
        }
        // Checked last, so the player first learns whether this is the right villager at all.
        if (!near(p, w, fx, fz, now, 5)) {
            TownRequests.tell(p, "Approche-toi de " + l.toName + " pour lui donner.",
                    ChatFormatting.GRAY);
            return;
        }
        // The accepting figure, which may differ from toFig, is the one that reacts.
        complete(p, b, l, w.id(), now, false);
    }

    /** Delivery at the mast / banner, when the addressee is away. Returns
     *  {@code false} if the player has no letter in hand. */
    static boolean deliverAtBanner(ServerPlayer p, Bourg b, long now) {
        // Returns true once a letter is in hand, even when refused, so the caller treats the click
        // as handled. The player must be inside the zone, within 8 blocks horizontally of the
        // centre (distance² ≤ 64) and within 6 vertically of its y + 0.5.
        if (!enabled() || letterId(p.getMainHandItem()) < 0) return false;
        double dy = p.getY() - (b.y + 0.5);
        if (!inZone(p, b, 0) || b.dist2(p.getX(), p.getZ()) > 64 || Math.abs(dy) > 6) {
            TownRequests.tell(p, "Approche-toi " + (b.isMast() ? "du mat" : "de la banniere")
                    + " de « " + b.name + " » pour y laisser la lettre.", ChatFormatting.GRAY);
            return true;
        }
        Letter l = heldLetter(p, b, now);
        if (l == null) return true;
        Who w = who(b, l.toFig);
        // The addressee counts as away when it does not resolve, the sim is not live, or the
        // village is hidden.
        boolean away = w == null || !live(b) || hidden(b, now);
        if (!away) {
            // present: wait for the summoned addressee to come, or deliver by hand
            Summon s = summonOf(l.id);
            // Without a summon, an addressee standing outside must be met by hand. With one, the
            // banner accepts the letter once SUMMON_GRACE (1200 ticks) has passed since the summon
            // started, even if the figure has arrived.
            away = s == null ? !w.outside(now) : now - s.at >= SUMMON_GRACE;
        }
        if (!away) {
            TownRequests.tell(p, l.toName + " arrive : donne-lui la lettre en main propre.",
                    ChatFormatting.GRAY);
            return true;
        }
        // -1 means no figure reacts, and the toast says the crier will pass the letter on.
        complete(p, b, l, -1, now, true);
        return true;
    }

    /**
     * A building site (chantierUntil still ahead) hides the village; otherwise the running sim
     * decides, and missing state counts as hidden.
     */
    private static boolean hidden(Bourg b, long now) {
        if (b.chantierUntil > now) return true;
        if (b.clientSim()) {
            SimBourg s = TownSimServer.get(b.id);
            return s == null || s.hidden;
        }
        TownState s = TownService.state(b.id);
        return s == null || TownSim.hiddenNow(s, now);
    }

    /** Shared delivery: validation already done by the caller. */
    private static void complete(ServerPlayer p, Bourg b, Letter l, int figId,
                                 long now, boolean viaCrier) {
        // item out of inventory before anything else
        removeItems(p, l.id);
        // Marked delivered right after the items go and before any reward, so heldLetter() refuses
        // the letter from here on.
        l.state = 2;
        l.doneAtMs = System.currentTimeMillis();
        dirty = true;
        // the summoned villager is set free
        release(l.id, now);
        BourgRegistry reg = BourgRegistry.get();
        Bourg a = reg != null ? reg.get(l.fromBourg) : null;
        // no reward when the carrier shares a household with either village
        boolean household = sameHome(p, b) || (a != null && sameHome(p, a));
        String name = p.getGameProfile().getName();
        String line;
        if (l.crumpled) {
            line = "Merci quand meme ! (lettre froissee : pas de recompense)";
        } else if (household) {
            line = "Merci ! (pas de recompense entre comptes d'un meme foyer)";
        } else {
            // Example: dist 1500 ≥ FAR gives 4; with a renown multiplier of 2 that is 8. Dist 400
            // gives 3 × 2 = 6.
            int base = (l.dist >= FAR ? REWARD_FAR : REWARD) * ChapterService.renownMultiplier();
            // The lantern amount is derived from the same base; the reputation line and the
            // lantern suffix together form the toast text.
            int lanternBase = RestLantern.townAmount(p, base);
            line = TownRep.grantQuiet(p, base).line()
                    + RestLantern.suffix(RestLantern.boostQuiet(p, lanternBase));
            long ms = System.currentTimeMillis();
            // Both villages note the gift for reputation, and their pools are invalidated so the
            // change shows.
            b.noteGift(p.getUUID(), ms); // reputation of the destination village
            TownPool.invalidate(b.team);
            if (a != null) {
                a.noteGift(p.getUUID(), ms); // reputation of the sending village
                TownPool.invalidate(a.team);
            }
            if (reg != null) reg.markDirty();
            // facteur counters
            PStat st = stat(p.getUUID());
            // Only rewarded deliveries reach this branch, so crumpled and same-household ones add
            // to no counter, role or badge.
            st.delivered++;
            ActivityLedger.onLetterDelivered(p);
            ChapterService.onLetterDelivered(p, l.toBourg, l.toSeed);
            RoleEscort.onDelivered(p, l.id, a, b);
            RoleService.syncCounter(p, "facteur", st.delivered);
            // Badges are checked only when this destination is new to the player's distinct set.
            if (st.distinct.size() < MAX_PLAYERS && st.distinct.add(b.id)) badges(p, st.distinct.size());
            // village relations (letter exchanges)
            if (a != null) TownRelations.onLetter(a, b, p);
        }
        // a little joy at the destination (regardless of crumpled/reward)
        if (figId >= 0) react(b, new BourgReactPacket(b.id, (byte) figId, (byte) 0,
                "Une lettre de " + l.fromName + " !", name, p.getId(), 100));
        int col = 0xE8C060;
        RanksPopups.toast(p, RanksPopups.glyphIcon("✉", col),
                Component.literal((viaCrier ? "Le crieur la remettra a " : "Lettre remise a ") + l.toName),
                Component.literal(line).withStyle(ChatFormatting.GRAY), col);
        // notify the founders of both villages
        MinecraftServer server = TownService.server();
        // Each founder is told only when online and not the carrier.
        if (server != null) {
            ServerPlayer fromOwner = a != null && a.founder != null
                    ? server.getPlayerList().getPlayer(a.founder) : null;
            if (fromOwner != null && fromOwner != p) {
                RanksPopups.toast(fromOwner, RanksPopups.glyphIcon("✉", col),
                        Component.literal("Ta lettre est arrivee a " + b.name),
                        Component.literal("portee par " + name).withStyle(ChatFormatting.GRAY), col);
            }
            ServerPlayer toOwner = b.founder != null
                    ? server.getPlayerList().getPlayer(b.founder) : null;
            if (toOwner != null && toOwner != p) {
                RanksPopups.toast(toOwner, RanksPopups.glyphIcon("✉", col),
                        Component.literal(l.toName + " a recu une lettre de " + l.fromBourgName),
                        Component.literal("portee par " + name).withStyle(ChatFormatting.GRAY), col);
            }
        }
        // The log suffix shows whether the banner was used and why no reward was paid.
        Ranks.LOGGER.info("[bourg] {} delivered letter #{} to bourg #{}{}{}",
                name, l.id, b.id, viaCrier ? " (crier)" : "",
                l.crumpled ? " (crumpled)" : household ? " (same household)" : "");
    }

    /**
     * Scans thresholds from the highest down and acts on the first one reached. If the player
     * already holds that badge, nothing is granted; else it is granted with the count in the
     * reason. Example: 16 distinct villages reach threshold 15, so messager_du_royaume. Lower
     * badges are not granted retroactively.
     */
    private static void badges(ServerPlayer p, int distinct) {
        MinecraftServer server = TownService.server();
        if (server == null) return;
        RanksDatabase db = Ranks.getDatabase();
        PlayerRankData d = db != null ? db.get(p.getUUID()) : null;
        for (int i = BADGE_AT.length - 1; i >= 0; i--) {
            if (distinct < BADGE_AT[i]) continue;
            if (d != null && d.getEventBadges().getOrDefault(BADGES[i], 0) > 0) return;
            EventReward reward = new EventReward();
            reward.badge = BADGES[i];
            EventRewards.grant(server, p.getUUID(), reward,
                    "Lettres remises a " + distinct + " villages differents");
            return; // only the highest threshold reached is considered
        }
        if (distinct == 1 || distinct % 5 == 0) {
            int col = 0xE8C060;
            RanksPopups.toast(p, RanksPopups.glyphIcon("✉", col), Component.literal("Facteur"),
                    Component.literal(distinct + " village(s) differents servis")
                            .withStyle(ChatFormatting.GRAY), col);
        }
    }

    // ----------------------------------------------------------------------
    // Summons: the addressee walks to its workplace (or another spot of the
    // village) and waits there for the carrier.
    // ----------------------------------------------------------------------

    private static Summon summonOf(long letter) {
        // Linear scan; callers check it before summoning, so each letter has at most one entry.
        for (Summon s : SUMMONS) if (s.letter() == letter) return s;
        return null;
    }

    /**
     * Sends the addressee to a waiting spot and records a Summon. It returns false, recording
     * nothing, when the figure is missing or held, the village is hidden, or no target or trip can
     * be found.
     */
    private static boolean summon(Letter l, ServerPlayer carrier, Bourg b, long now) {
        Who w = who(b, l.toFig);
        if (w == null || !w.free(now) || hidden(b, now)) return false;
        // target: the work spot of its trade, else a spot of kind 9, else the square
        int kind = TradeRules.workKind(w.trade());
        if (w.sf != null) {
            TownState s = w.st;
            TownSim.Target t = kind >= 0 ? TownSim.atPoi(s, w.sf, (byte) kind,
                    (byte) 77, 2400, 2401) : null;
            if (t == null) t = TownSim.atPoi(s, w.sf, (byte) 9,
                    (byte) 77, 2400, 2401);
            if (t == null) t = TownSim.square(s, w.sf, (byte) 77);
            // Without pathfinder budget the summon is skipped; the two-minute pass in summons()
            // tries again.
            if (t == null || !TownPathfinder.hasBudget()) return false;
            TownSim.Trip trip = TownSim.planTrip(s, w.sf, t.cell(), now);
            if (trip == null) return false;
            long arr = TownSim.startTrip(s, w.sf, trip, (byte) 77, t.yaw(),
                    2400, now, 0, 0);
            if (arr < 0) return false;
            // Holder 2 marks this hold as a summon's, so release() clears only holds that a summon
            // set.
            TownSim.hold(w.sf, (byte) 2, arr + 2400);
        } else {
            SimBourg s = w.sim;
            SimBourg.SimFig f = w.cf;
            int ri = TownIntents.ri(s, f);
            if (ri < 0) return false;
            // client-driven sim: choose the target and send it as an intent
            Choice c = new Choice();
            // The decision hash comes from the village, the figure's slot and the tick, so the
            // choice is reproducible for the client-driven sim.
            long h = TownRules.decisionHash(s.town, ri, now * 7L + 3);
            boolean ok = kind >= 0 && TownRules.atPoi(s.town, kind, (byte) 77,
                    0, 1, h, now, c);
            if (!ok) ok = TownRules.atPoi(s.town, 9,
                    (byte) 77, 0, 1, h, now, c);
            if (!ok) ok = TownRules.square(s.town, (byte) 77, h, now, c);
            if (!ok) return false;
            // inside feeds the trip flags sent with the intent.
            boolean inside = !TownIntents.outside(f, now);
            int travel = TownIntents.allowance(f, c.x, c.z);
            long depart = now + 20;
            // The figure leaves 20 ticks from now and waits 2400 ticks after its travel allowance.
            long end = depart + travel + 2400;
            SimEnv env = new SimEnv(Math.max(0, s.slot), s.raining, s.thunder, s.hidden);
            byte kindI = c.type == 2 ? (byte) 2
                    : c.type == 1 ? (byte) 1 : (byte) 3;
            byte facing = c.yaw >= 0 ? (byte) c.yaw
                    : TownIntents.yawToward(c.x, c.z, c.faceX, c.faceZ);
            byte flags = (byte) (TownRules.tripFlags(s.town, ri, env, inside)
                    | (s.slot == 2 ? 4 : 0));
            Intent in = new Intent((byte) f.id, kindI, c.poiId,
                    (byte) (kindI == 2 ? Math.max(0, c.slot) : -1),
                    (short) (c.x - s.ox), (short) (c.z - s.oz),
                    depart, end, (byte) 77, flags, facing,
                    (byte) TownRules.speedOf(f.trade));
            // After sending, the server mirrors the destination and hold on its own copy of the
            // figure, then recomputes the sim's earliest next decision.
            TownIntents.send(s, f, in, travel);
            f.px = c.x;
            f.pz = c.z;
            f.heldUntil = end;
            f.nextAt = end;
            TownIntents.recomputeMin(s);
        }
        // The summon expires SUMMON_TICKS + 600 = 3000 ticks from now.
        SUMMONS.add(new Summon(l.id, b.id, l.toFig, carrier.getUUID(),
                now, now + SUMMON_TICKS + 600));
        react(b, new BourgReactPacket(b.id, (byte) l.toFig, (byte) 65,
                "Une lettre ? Pour moi ? Je t'attends a mon atelier !",
                carrier.getGameProfile().getName(), carrier.getId(), 100));
        return true;
    }

    /**
     * Drops every summon for the letter and frees its figure. A server-side figure is freed only
     * if the hold is still the summon's (holder 2), a client-driven one only if no scene holds it.
     * A vanished village or figure just loses the summon.
     */
    private static void release(long letter, long now) {
        Iterator<Summon> it = SUMMONS.iterator();
        while (it.hasNext()) {
            Summon s = it.next();
            if (s.letter() != letter) continue;
            it.remove();
            BourgRegistry reg = BourgRegistry.get();
            Bourg b = reg != null ? reg.get(s.bourg()) : null;
            Who w = who(b, s.fig());
            if (w == null) continue;
            if (w.sf != null) {
                if (w.sf.holder == 2) {
                    w.sf.holder = 0;
                    w.sf.heldUntil = 0L;
                    w.sf.nextDecision = now; // fresh decision: it resumes its day
                }
            } else {
                if (!w.cf.sceneHeld) {
                    w.cf.heldUntil = now; // free to decide again right away
                    w.cf.nextAt = now;
                    TownIntents.recomputeMin(w.sim);
                }
            }
        }
    }

    // ----------------------------------------------------------------------
    // Rumors (the villager points out a place to check by oneself)
    // ----------------------------------------------------------------------

    /** Key of a rumor in packets (hash of the place id). */
    static int rumorKey(UUID placeId) {
        // 0 for null. Different places may share a key; takeRumor() takes the first match in the
        // list.
        return placeId == null ? 0 : placeId.hashCode();
    }

    /**
     * Rounds to the nearest 50, at least 50. Example: 1234 → 24.68 → 25 → 1250; 20 → 0.4 → 0 → 50.
     */
    private static int fuzzy(int d) {
        int step = 50;
        return Math.max(step, Math.round((float) d / step) * step);
    }

    /** Picks the rumor chosen by the player (by key). */
    private static void takeRumor(ServerPlayer p, Bourg b, int key, long now) {
        // Wider than taking a letter: radius + 16; outside it the request is ignored silently.
        if (!inZone(p, b, 16)) return;
        Rumor r = null;
        for (Rumor c : TownService.rumors(b, p)) {
            if (rumorKey(c.placeId()) == key) { r = c; break; }
        }
        if (r == null) {
            TownRequests.tell(p, "Cette rumeur n'est plus d'actualite.", ChatFormatting.GRAY);
            return;
        }
        // Places within 200 blocks of the village centre are refused, matching the filter in
        // openBoard().
        if (b.dist2(r.x(), r.z()) < 200.0 * 200.0) {
            TownRequests.tell(p, "Ce lieu est trop pres d'ici pour une rumeur.",
                    ChatFormatting.GRAY);
            return;
        }
        PStat st = stat(p.getUUID());
        // Checking a rumor already being checked does nothing.
        if (st.rumors.containsKey(r.placeId())) return;
        if (st.rumors.size() >= RUMORS_MAX) {
            TownRequests.tell(p, "Tu verifies deja " + RUMORS_MAX + " rumeurs.",
                    ChatFormatting.GRAY);
            return;
        }
        // Stored as [village id, game tick]; expireRumors() ages it by the tick, and
        // onDiscovered() pays the village by the id.
        st.rumors.put(r.placeId(), new long[]{b.id, now});
        dirty = true;
        int col = 0x9FC8E8;
        byte d8 = dir8(b.x, b.z, r.x(), r.z());
        RanksPopups.toast(p, RanksPopups.glyphIcon("?", col), Component.literal("Rumeur : " + r.placeName()),
                Component.literal("Va voir s'il existe · " + fuzzy((int) Math.sqrt(
                        b.dist2(r.x(), r.z()))) + " blocs · " + DIRS[d8])
                        .withStyle(ChatFormatting.GRAY), col);
        openBoard(p, b);
    }

    /** Drops expired rumors, rumors dated in the future and rumors of places
     *  that no longer exist. */
    private static void expireRumors(long now) {
        // known places computed once, not per rumor per player
        Set<UUID> places = new HashSet<>();
        // Place ids from warps and belvederes are collected once per pass.
        WarpRegistry warps = Ranks.getWarps();
        if (warps != null) for (Warp w : warps.all()) places.add(w.placeId());
        BelvedereRegistry belv = BelvedereRegistry.get();
        if (belv != null) for (Belvedere v : belv.all()) places.add(v.placeId());
        boolean known = warps != null && belv != null; // only drop unknown places when both registries are loaded
        for (PStat st : PLAYERS.values()) {
            if (st.rumors.isEmpty()) continue;
            // Removes a rumor after LETTER_LIFE (72000 ticks), when the clock is more than 1200
            // ticks behind its start, or when its place is unknown while both registries are
            // loaded.
            if (st.rumors.entrySet().removeIf(e -> now - e.getValue()[1] >= LETTER_LIFE
                    || now < e.getValue()[1] - 1200   // the game clock went back
                    || (known && !places.contains(e.getKey())))) dirty = true;
        }
    }

    /** Rumor check when the player discovers a place; no reward for the
     *  village's own members or household. */
    public static void onDiscovered(ServerPlayer p, UUID placeId) {
        // RoleGuide hears of every discovery first, rumor or not. A matching rumor is consumed
        // even when it pays nothing: an unknown village, a member or household only gets a
        // confirmation toast.
        if (p == null || placeId == null) return;
        RoleGuide.onStamp(p, placeId);
        PStat st = PLAYERS.get(p.getUUID());
        // Uses get rather than stat(), so a discovery never creates an entry.
        if (st == null) return;
        long[] q = st.rumors.remove(placeId);
        if (q == null) return;
        dirty = true;
        BourgRegistry reg = BourgRegistry.get();
        Bourg b = reg != null ? reg.get((int) q[0]) : null;
        String bn = b != null ? b.name : "un village";
        if (b == null || sameHome(p, b) || owner(b, p)) {
            int col = 0x9FC8E8;
            RanksPopups.toast(p, RanksPopups.glyphIcon("?", col), Component.literal("Rumeur verifiee !"),
                    Component.literal("« " + bn + " »").withStyle(ChatFormatting.GRAY), col);
            return;
        }
        // The reputation grant and the lantern boost both come from RUMOR_REWARD; then the village
        // notes the gift.
        int lanternBase = RestLantern.townAmount(p, RUMOR_REWARD);
        TownRep.grant(p, RUMOR_REWARD, "Rumeur verifiee pour « " + bn + " »");
        RestLantern.boost(p, lanternBase, "Rumeur verifiee");
        b.noteGift(p.getUUID(), System.currentTimeMillis());
        TownPool.invalidate(b.team);
        if (reg != null) reg.markDirty();
    }

    // ----------------------------------------------------------------------
    // Public API
    // ----------------------------------------------------------------------

    /** Letters delivered by this player. */
    public static int delivered(UUID player) {
        // 0 for a null or unknown player.
        PStat st = player == null ? null : PLAYERS.get(player);
        return st == null ? 0 : st.delivered;
    }

    /** Has the town crier call out a line. */
    public static void crierCall(Bourg b, String text) {
        if (b == null || text == null || text.isEmpty()) return;
        // Does nothing for a null village or a null or empty line.
        TownDev.crierLine(b, text, TownService.now());
    }

    /** Notes a renown gift from {@code giver}, keeping the last 32. */
    public static void noteRenown(Bourg b, UUID giver) {
        if (b == null || giver == null) return;
        // Appends, then trims from the front, keeping the 32 newest gifts.
        b.giftTimes.add(new Bourg.Gift(giver, System.currentTimeMillis()));
        while (b.giftTimes.size() > 32) b.giftTimes.remove(0);
        TownPool.invalidate(b.team);
        BourgRegistry reg = BourgRegistry.get();
        if (reg != null) reg.markDirty();
    }

    // ----------------------------------------------------------------------
    // Letter board (client screen)
    // ----------------------------------------------------------------------

    static void openBoard(ServerPlayer p, Bourg b) {
        // Only within radius + 48 blocks. Sends up to 4 offers, 3 rumors and 8 carried letters,
        // plus today's reputation progress and facteur counters clamped to byte or short range.
        if (!enabled() || !inZone(p, b, 48)) return;
        TownService.now();
        List<OpenBoardPacket.BoardOffer> offers = new ArrayList<>();
        for (Offer o : OFFERS.getOrDefault(b.id, List.of())) {
            if (offers.size() >= 4) break;
            BourgRegistry reg = BourgRegistry.get();
            Bourg to = reg != null ? reg.get(o.toBourg) : null;
            // A vanished destination shows direction 0, "N".
            byte d8 = to != null ? dir8(b.x, b.z, to.x, to.z) : 0;
            offers.add(new OpenBoardPacket.BoardOffer(o.idx, o.fromName,
                    trade(o.fromTrade), o.toBourgName, o.toName, trade(o.toTrade),
                    round10(o.dist), d8, (byte) (o.dist >= FAR ? REWARD_FAR : REWARD)));
        }
        PStat st = stat(p.getUUID());
        List<OpenBoardPacket.BoardRumor> rumors = new ArrayList<>();
        List<Rumor> rl = TownService.rumors(b, p);
        // Skips near places just as takeRumor() would refuse them, so every listed rumor can be
        // taken.
        for (int i = 0; i < rl.size() && rumors.size() < 3; i++) {
            Rumor r = rl.get(i);
            if (b.dist2(r.x(), r.z()) < 200.0 * 200.0) continue; // trop pres -> pas une rumeur
            rumors.add(new OpenBoardPacket.BoardRumor(rumorKey(r.placeId()), r.placeName(),
                    fuzzy((int) Math.sqrt(b.dist2(r.x(), r.z()))),
                    dir8(b.x, b.z, r.x(), r.z()), (byte) RUMOR_REWARD,
                    st.rumors.containsKey(r.placeId())));
        }
        List<OpenBoardPacket.MyLetter> mine = new ArrayList<>();
        BourgRegistry reg = BourgRegistry.get();
        for (Letter l : LETTERS.values()) {
            if (mine.size() >= 8) break;
            if (l.state != 1 || !p.getUUID().equals(l.carrier)) continue;
            Bourg to = reg != null ? reg.get(l.toBourg) : null;
            // Distance and bearing run from the player's position to the destination centre. If
            // the destination is gone, the stored dist and direction 0 are used.
            int d = to != null ? (int) Math.round(Math.sqrt(
                    to.dist2(p.getX(), p.getZ()))) : l.dist;
            byte d8 = to != null ? dir8(p.getX(), p.getZ(),
                    to.x + 0.5, to.z + 0.5) : 0;
            mine.add(new OpenBoardPacket.MyLetter(l.toBourgName, l.toName,
                    round10(d), d8, l.crumpled));
        }
        RanksDatabase db = Ranks.getDatabase();
        PlayerRankData d = db != null ? db.get(p.getUUID()) : null;
        RanksConfig cfg = Ranks.getConfig();
        int gained = d != null ? d.getTownRepGainedToday() : 0;
        // 15 is the fallback cap when no config is loaded.
        int cap = cfg != null ? cfg.getTownRepDailyCap() : 15;
        PacketDistributor.sendToPlayer(p, new OpenBoardPacket(b.id, b.name, offers, rumors,
                mine, (byte) Math.min(127, gained), (byte) Math.min(127, cap),
                (short) Math.min(32767, st.delivered),
                (short) Math.min(32767, st.distinct.size()),
                b.description == null ? "" : b.description,
                (short) BourgDescription.cleanTags(b.descTags)),
                new CustomPacketPayload[0]);
        TownOrders.boardToast(p, b);
    }

    // ----------------------------------------------------------------------
    // Tick hooks
    // ----------------------------------------------------------------------

    /** Player enters the village zone: the crier hint once a day, and
     *  summons for the letters carried to this village. */
    static void onEnterZone(Bourg b, ServerPlayer p) {
        if (!enabled()) return;
        if (TownService.ignored(p)) return;
        long now = TownService.now();
        List<Offer> offers = OFFERS.get(b.id);
        // The crier hint needs offers here and a non-member. It fires at most once per real-world
        // day and is spent only when some figure can call it.
        if (offers != null && !offers.isEmpty() && !owner(b, p)) {
            PStat st = stat(p.getUUID());
            if (st.crierDay != today()) {
                // the crier (trade 7) announces the mail, else any figure outside
                Who crier = null;
                // The first trade-7 outsider wins; otherwise the first outsider seen is kept.
                for (Who w : outsiders(b, now)) {
                    if (w.trade() == 7) { crier = w; break; }
                    if (crier == null) crier = w;     // failing that, anyone
                }
                if (crier != null) {
                    st.crierDay = today();
                    dirty = true;
                    react(b, new BourgReactPacket(b.id, (byte) crier.id(), (byte) 64,
                            "Du courrier attend un voyageur !", p.getGameProfile().getName(),
                            p.getId(), 80));
                    TownMast.ringBell(b);
                }
            }
        }
        // each of the player's letters towards THIS village summons its addressee
        for (Letter l : LETTERS.values()) {
            // Each letter summons at most once; an existing summon blocks another.
            if (l.state == 1 && l.toBourg == b.id && p.getUUID().equals(l.carrier)
                    && summonOf(l.id) == null) {
                summon(l, p, b, now);
            }
        }
    }

    /** Called once per second: offers, expirations, summons, marks,
     *  anti-teleport sampling and throttled saves. */
    static void second(long now) {
        // Expects a call once per second with now in ticks, so sec counts seconds. Sampling runs
        // on multiples of 10. Expiry, rumor cleanup, refill and purge run when sec ≡ 7 mod 60,
        // which never falls on a sampling second. Summons and marks run on every call.
        if (!enabled()) return;
        MinecraftServer server = TownService.server();
        BourgRegistry reg = BourgRegistry.get();
        if (server == null || reg == null) return;
        long sec = now / 20;
        if (sec % 10 == 0) sample(server, now);
        if (sec % 60 == 7) {
            expire(server, now);
            expireRumors(now);
            for (Bourg b : reg.all()) {
                // Closed, dead or hidden villages get no new offers; only dead ones also lose
                // their board.
                if (!b.netOpen || !live(b) || hidden(b, now)) {
                    if (!live(b)) OFFERS.remove(b.id);
                    continue;
                }
                refill(b, now);
            }
            purge(false);
        }
        summons(server, reg, now);
        marks(server, reg, now);
        // Saves at most every 900 ticks (45 s) while dirty; now < lastSave catches a clock that
        // went back, which would otherwise stall saving.
        if (dirty && (now - lastSave >= 900 || now < lastSave)) {
            lastSave = now;
            saveAsync();
        }
    }

    /** Every 10 s: adds the distance moved by each carrier to their letters,
     *  and crumples them on a jump too fast to be travel. */
    private static void sample(MinecraftServer server, long now) {
        // Only players carrying an uncrumpled letter are sampled; their last position stays in the
        // transient PStat fields between calls.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            boolean carries = false;
            for (Letter l : LETTERS.values()) {
                if (l.state == 1 && !l.crumpled && p.getUUID().equals(l.carrier)) { carries = true; break; }
            }
            if (!carries) continue;
            for (Letter l : LETTERS.values()) {
                if (l.state == 1 && !l.crumpled && p.getUUID().equals(l.carrier))
                    RoleEscort.sample(l.id, p);
            }
            PStat st = stat(p.getUUID());
            String dim = p.serverLevel().dimension().location().toString();
            double x = p.getX();
            double z = p.getZ();
            long ns = System.nanoTime();
            // With no baseline or a different dimension, this sample only sets a new baseline.
            if (st.dim != null && st.dim.equals(dim)) {
                double d = Math.sqrt((x - st.x) * (x - st.x) + (z - st.z) * (z - st.z));
                // Elapsed time floors at 0.5 s. Example: 1500 blocks in 10 s = 150 blocks/s > 120
                // → crumple; 1000 blocks in 10 s = 100 → counted. A move of 64 blocks or less
                // never triggers, whatever the speed.
                double secs = Math.max(0.5, (ns - st.ns) / 1e9);
                if (d > 64 && d / secs > JUMP_SPEED) {
                    onTeleport(p); // teleported: letter crumpled
                } else {
                    // nether distances count 8 times
                    double add = dim.equals("minecraft:the_nether") ? d * 8.0 : d;
                    for (Letter l : LETTERS.values()) {
                        if (l.state == 1 && !l.crumpled && p.getUUID().equals(l.carrier))
                            l.travelled += add;
                    }
                    // Only the letters still uncrumpled gain distance.
                    dirty |= add > 0.0;
                }
            }
            // The baseline moves on every path, after a teleport crumple too, so the next sample
            // measures from here.
            st.dim = dim;
            st.x = x;
            st.z = z;
            st.ns = ns;
        }
    }

    /**
     * Runs once a minute over letters in state 1. A vanished destination voids the letter (state
     * 5) and clears an online carrier's item; an offline carrier's item is cleared by onLogin().
     * Otherwise the letter crumples at LETTER_LIFE and is lost (state 3) at LETTER_LIFE +
     * AFTER_LIFE.
     */
    private static void expire(MinecraftServer server, long now) {
        BourgRegistry reg = BourgRegistry.get();
        for (Letter l : LETTERS.values()) {
            if (l.state != 1) continue;
            ServerPlayer p = server.getPlayerList().getPlayer(l.carrier);
            if (reg != null && reg.get(l.toBourg) == null) {
                // the addressee's village is gone
                l.state = 5;
                l.doneAtMs = System.currentTimeMillis();
                dirty = true;
                if (p != null) {
                    removeItems(p, l.id);
                    RanksPopups.toast(p, RanksPopups.glyphIcon("✉", 0xB0A890), Component.literal("Lettre annulee"),
                            Component.literal("Le destinataire a quitte la region")
                                    .withStyle(ChatFormatting.GRAY), 0xB0A890);
                }
                continue;
            }
            // With else-if, a letter crumpled in this pass is lost no earlier than the next one.
            // Letters crumpled early by a teleport are still lost 144000 ticks after the take.
            if (!l.crumpled && now - l.takenTick >= LETTER_LIFE) {
                l.crumpled = true; // no reward anymore, but still deliverable
                dirty = true;
                if (p != null) refreshItems(p, l);
            } else if (l.crumpled && now - l.takenTick >= LETTER_LIFE + AFTER_LIFE) {
                l.state = 3; // lost: removed from its carrier
                l.doneAtMs = System.currentTimeMillis();
                dirty = true;
                if (p != null) removeItems(p, l.id);
            }
        }
    }

    /**
     * Removes finished letters (state ≠ 1) older than DONE_KEEP_MS by wall clock or dated in the
     * future. In hard mode, while the map is still full, it removes more finished letters in id
     * order until 64 slots are free or none remain; carried letters are kept.
     */
    private static void purge(boolean hard) {
        long ms = System.currentTimeMillis();
        // finished letters older than DONE_KEEP_MS, or dated in the future
        boolean removed = LETTERS.values().removeIf(l -> l.state != 1
                && (ms - l.doneAtMs > DONE_KEEP_MS || ms < l.doneAtMs));
        // reclaims only finished letters; carried ones are kept
        if (hard && LETTERS.size() >= MAX_LETTERS) {
            Iterator<Letter> it = LETTERS.values().iterator();
            // Example: at 2048 entries with enough finished letters, removal stops at 1983.
            while (it.hasNext() && LETTERS.size() >= MAX_LETTERS - 64) {
                if (it.next().state != 1) { it.remove(); removed = true; }
            }
        }
        dirty |= removed;
    }

    /**
     * A summon stays only while the carrier is online within radius + 16 of the village, the
     * village exists, the letter is still carried and until has not passed. Otherwise release()
     * frees the figure.
     */
    private static void summons(MinecraftServer server, BourgRegistry reg, long now) {
        // release of broken/expired summons
        for (Summon s : new ArrayList<>(SUMMONS)) {
            ServerPlayer p = server.getPlayerList().getPlayer(s.carrier());
            Bourg b = reg.get(s.bourg());
            Letter l = LETTERS.get(s.letter());
            boolean keep = p != null && b != null && l != null && l.state == 1
                    && inZone(p, b, 16) && now < s.until();
            if (!keep) release(s.letter(), now);
        }
        // every 2 minutes, summon again for carriers waiting in the village
        if ((now / 20) % 120 != 0) return;
        for (Letter l : LETTERS.values()) {
            if (l.state != 1 || summonOf(l.id) != null) continue;
            ServerPlayer p = server.getPlayerList().getPlayer(l.carrier);
            Bourg b = reg.get(l.toBourg);
            if (p == null || b == null || !inZone(p, b, 0) || !live(b)) continue;
            summon(l, p, b, now);
        }
    }

    // ----------------------------------------------------------------------
    // Marks: letter markers sent to watching players when they change
    // ----------------------------------------------------------------------

    private static void marks(MinecraftServer server, BourgRegistry reg, long now) {
        // For each watching player this builds marks: senders of the village's offers (kind 0, not
        // for members) and addressees of the player's own letters there (kind 1, up to 32 entries
        // in all). The list's hashCode is compared with the last one sent for this player and
        // village, and the packet goes out only when it differs.
        for (Bourg b : reg.all()) {
            Set<UUID> ws = watchers(b);
            if (ws.isEmpty()) continue;
            List<Offer> offers = OFFERS.getOrDefault(b.id, List.of());
            for (UUID u : ws) {
                ServerPlayer p = server.getPlayerList().getPlayer(u);
                if (p == null) continue;
                List<BourgLetterMarksPacket.Mark> m = new ArrayList<>(4);
                if (!owner(b, p)) {   // members do not see the offers of their own village
                    for (Offer o : offers) {
                        m.add(new BourgLetterMarksPacket.Mark((byte) o.fromFig,
                                (byte) 0));
                    }
                }
                for (Letter l : LETTERS.values()) {
                    if (m.size() >= 32) break;
                    if (l.state == 1 && l.toBourg == b.id && u.equals(l.carrier)) {
                        m.add(new BourgLetterMarksPacket.Mark((byte) l.toFig,
                                (byte) 1));
                    }
                }
                int h = m.hashCode();
                Map<Integer, Integer> sent = SENT_MARKS.computeIfAbsent(u, k -> new HashMap<>());
                Integer before = sent.get(b.id);
                if (before == null || before != h) {
                    // Past 64 remembered villages the player's map is emptied, which only causes
                    // resends.
                    if (sent.size() > 64) sent.clear();
                    sent.put(b.id, h);
                    PacketDistributor.sendToPlayer(p, new BourgLetterMarksPacket(b.id, m),
                            new CustomPacketPayload[0]);
                }
            }
        }
    }

    // ----------------------------------------------------------------------
    // Teleport / respawn = letter crumpled
    // ----------------------------------------------------------------------

    /** Crumples the player's live letters. */
    public static void onTeleport(ServerPlayer p) {
        // Crumples every uncrumpled letter the player carries and refreshes its items; the toast
        // appears only when at least one letter changed.
        if (p == null || LETTERS.isEmpty()) return;
        boolean any = false;
        for (Letter l : LETTERS.values()) {
            if (l.state == 1 && !l.crumpled && p.getUUID().equals(l.carrier)) {
                l.crumpled = true;
                any = true;
                refreshItems(p, l);
            }
        }
        if (!any) return;
        dirty = true;
        int col = 0xB0A890;
        RanksPopups.toast(p, RanksPopups.glyphIcon("✉", col), Component.literal("Ta lettre est froissee"),
                Component.literal("Une lettre voyage a pied ou en monture")
                        .withStyle(ChatFormatting.GRAY), col);
    }

    /**
     * A teleport command crumples the player's letters, whatever the distance.
     */
    @SubscribeEvent
    public static void onTeleportCommand(EntityTeleportEvent.TeleportCommand event) {
        if (event.getEntity() instanceof ServerPlayer p) onTeleport(p);
    }

    /**
     * Spreadplayers counts as a teleport too.
     */
    @SubscribeEvent
    public static void onSpreadPlayers(EntityTeleportEvent.SpreadPlayersCommand event) {
        if (event.getEntity() instanceof ServerPlayer p) onTeleport(p);
    }

    // ----------------------------------------------------------------------
    // Connection / respawn
    // ----------------------------------------------------------------------

    static void onLogin(ServerPlayer p) {
        // note the account's household hash
        String h = hashOf(p);
        // Stores the hash as the newest entry; remove then put keeps the order by last login. The
        // oldest entry is evicted at MAX_PLAYERS, and dirty is set only when the hash changed.
        if (h != null) {
            String before = IP_HASH.remove(p.getUUID()); // re-inserted as newest
            if (IP_HASH.size() >= MAX_PLAYERS) {
                // evict the oldest entry
                Iterator<UUID> it = IP_HASH.keySet().iterator();
                if (it.hasNext()) { it.next(); it.remove(); }
            }
            IP_HASH.put(p.getUUID(), h);
            if (!h.equals(before)) dirty = true;
        }
        // refresh carried letter items; drop the dead ones
        Inventory inv = p.getInventory();
        // Clears letter items whose letter is missing or finished and rebuilds the player's own
        // ones from LETTERS. Items of letters carried by another account are left, and
        // heldLetter() refuses them.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            long id = letterId(inv.getItem(i));
            if (id < 0) continue;
            Letter l = LETTERS.get(id);
            if (l == null || l.state != 1) inv.setItem(i, ItemStack.EMPTY); // dead/finished letter
            else if (p.getUUID().equals(l.carrier)) inv.setItem(i, item(l));
        }
        // the relog does not count as continuous movement (otherwise speed = teleport for the crumple)
        PStat st = PLAYERS.get(p.getUUID());
        // The first gap is then divided by at least 10 s: a 1000-block difference yields at most
        // 100 blocks/s, under JUMP_SPEED.
        if (st != null) st.ns = System.nanoTime() - 10_000_000_000L;
    }

    static void onLogout(UUID u) {
        // Forgetting the sent hashes makes the next marks() pass resend every village after a
        // relog.
        SENT_MARKS.remove(u);
    }

    static void onRespawn(ServerPlayer p) {
        // Respawning counts as a teleport, so carried letters crumple.
        onTeleport(p);
    }

    /** Teleport: crumples letters on a dimension change or a jump over 64 blocks. */
    public static void onTeleportTo(ServerPlayer p, ServerLevel to, double x, double z) {
        // Another level counts as a teleport at once; within a level, only a horizontal jump over
        // 64 blocks (64² = 4096) does.
        if (p == null || LETTERS.isEmpty()) return;
        if (to != null && to != p.serverLevel()) {
            onTeleport(p);
            return;
        }
        double dx = x - p.getX();
        double dz = z - p.getZ();
        if (dx * dx + dz * dz > 64.0 * 64.0) onTeleport(p);
    }

    // ----------------------------------------------------------------------
    // Lifecycle of the village / inspection
    // ----------------------------------------------------------------------

    public static void forgetMarks(UUID u, int bourgId) {
        // A negative bourgId forgets every village for the player, so all marks are resent on the
        // next pass.
        if (bourgId < 0) SENT_MARKS.remove(u);
        else {
            Map<Integer, Integer> m = SENT_MARKS.get(u);
            if (m != null) m.remove(bourgId);
        }
    }

    /** Removed bourg: drops its offers and offer timer. */
    static void onBourgRemoved(Bourg b) {
        // Pending letters to the village are handled by expire(), which voids them once the
        // registry no longer has it.
        OFFERS.remove(b.id);
        NEXT_OFFER.remove(b.id);
    }

    static String describe(Bourg b) {
        // Counts letters in state 1 heading to this village, for the inspection text.
        int carried = 0;
        for (Letter l : LETTERS.values()) if (l.state == 1 && l.toBourg == b.id) carried++;
        return "courrier : " + OFFERS.getOrDefault(b.id, List.of()).size() + " offre(s), "
                + carried + " lettre(s) en route vers lui";
    }
}

/*
 * Runs per-village production on the server. A once-per-second driver gives each registered
 * village one simulated minute every 60 seconds. In that minute, sources fed by probes are
 * refreshed every five minutes, team ranks and job multipliers are set, ProdRules advances the day
 * and serves garrison and orders, and the shared Result is booked into the economy journal, the
 * garrison and the owner popups. All state is static and lives between server start and stop. The
 * store is loaded synchronously at start and written as JSON on one background thread: at most
 * once a minute while dirty, at once after a collect, and with a blocking write at shutdown.
 * Players reach it through Reserve panel packets, a timed visitor help near a producing figure,
 * and the /village reserve and admin prod commands.
 */
package com.solvinix.town;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.solvinix.Ranks;
import com.solvinix.api.fx.RanksPopups;
import com.solvinix.compat.ftbchunks.FtbClaims;
import com.solvinix.config.RanksConfig;
import com.solvinix.economy.EconomyJournal;
import com.solvinix.network.town.BourgStockActionPacket;
import com.solvinix.network.town.BourgStockPacket;
import com.solvinix.social.AddressHash;
import com.solvinix.town.sim.EnsembleRules;
import com.solvinix.town.sim.ProdRules;
import com.solvinix.town.sim.ProdStore;
import com.solvinix.tracking.AfkDetector;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.temporal.IsoFields;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Village production: a per-village Reserve filled each game minute by
 * {@link ProdRules} from the village's sources, saved to
 * {@code <world>/ranks/village_prod.json} and shown in the Reserve panel,
 * which is re-sent to open viewers as the stock changes.
 *
 * <p>Sources are read through {@link SourceProbe} callbacks, one per slot;
 * a failing probe is logged once and only its source is lost.</p>
 */
@EventBusSubscriber(modid = "ranks")
public final class TownProduction {

    /** A probe fills ONLY what its source gives; the others stay zero. */
    @FunctionalInterface
    public interface SourceProbe {
        /**
         * Called on the server thread by refreshSources with a fresh Sources whose trees and mine
         * fields are preset. A RuntimeException thrown here is caught there. Anything the probe
         * wrote before throwing stays in out, and the slot is flagged so that later failures of
         * the same slot are not logged again.
         */
        void fill(Bourg bourg, ProdRules.Sources out);
    }

    // Slots of PROBES, for setProbe.
    /** Fields probe, see {@link #setProbe(int, SourceProbe)}. */
    public static final int SRC_FIELDS = 0;
    /** Livestock probe, see {@link #setProbe(int, SourceProbe)}. */
    public static final int SRC_PENS   = 1;
    /** Tree probe, see {@link TownProdProbes}. */
    public static final int SRC_TREES  = 2;
    /** Mine probe, see {@link TownProdProbes}. */
    public static final int SRC_MINE   = 3;
    /** Number of source slots. */
    public static final int SRC_SLOTS  = 4;

    /**
     * Holds only static state and handlers, so it is never instantiated.
     */
    private TownProduction() {}

    /** Source probes by slot; {@link #setProbe(int, SourceProbe)} replaces one. */
    private static final SourceProbe[] PROBES =
            {TownProduction::fieldsOf, TownProduction::pensOf,
             TownProdProbes::treesOf, TownProdProbes::mineOf};
    /** Per source: the slot already failed once (log only on the first crash). */
    private static final boolean[] PROBE_FAILED = new boolean[SRC_SLOTS];

    /**
     * RGB accent shared by every toast and glyph icon this class sends.
     */
    private static final int COLOR = 0xC9A227;
    /**
     * Compared against System.currentTimeMillis, like the other periods. A village's lines are
     * rebuilt at most this often unless something resets its sourcesAt.
     */
    private static final long SOURCES_MS = 5L * 60_000L;        // probe sweep period
    private static final long RANKS_MS = 5L * 60_000L;          // team ranking period
    /**
     * Lifetime of a panel subscription. After it, pushViewers skips the player and housekeeping
     * drops the entry.
     */
    private static final long OPEN_MS = 10L * 60_000L;          // view push after open
    private static final long SAVE_MS = 60_000L;
    /**
     * Bound on the item flag cache. On reaching it, the whole map is cleared rather than evicting
     * single entries.
     */
    private static final int FLAGS_MAX = 512;
    /**
     * Indexed by job number, the same number carried by production lines, pausedMask bits and
     * helper counts. Callers fall back to a generic word when a job is outside this array.
     */
    private static final String[] JOB_NAMES = {
            "le bucheron", "le paysan", "le berger",
            "le pecheur", "l'apiculteur", "le mineur"};

    // ---- state --------------------------------------------------------------

    private static final class Rt {
        /**
         * Reused across minutes. Its lines are replaced on each source refresh, while rankMilli,
         * multMilli and dayMinutes are rewritten at the start of every minute.
         */
        final ProdRules.Ctx ctx = new ProdRules.Ctx();
        /**
         * Refilled by fillNeeds each minute before the rules run.
         */
        final ProdRules.Needs needs = new ProdRules.Needs();
        /**
         * Halved minimum sentinel, so that ms - sourcesAt is a huge positive value without
         * overflowing. With ms near 1.7e12, the difference is about 4.6e18, still below
         * Long.MAX_VALUE, so the next check always refreshes. Long.MIN_VALUE itself would overflow
         * to a negative difference.
         */
        long sourcesAt = Long.MIN_VALUE / 2;
        /** Active players near the village at the last minute. */
        int present;
    }

    /**
     * Serialises ProdStore.toJson output only; parsing goes through JsonParser in load.
     */
    private static final Gson GSON = new GsonBuilder().create();
    /**
     * A single thread, so writes run one at a time in submission order, and the final blocking
     * save waits behind any pending one. As a daemon it does not keep the JVM alive.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Ranks-VillageProd-IO");
        t.setDaemon(true);
        return t;
    });

    /**
     * Null outside a running server. Public entry points check it first and return early, which
     * makes them no-ops offline.
     */
    private static ProdStore store;
    private static Path file;
    /**
     * Set by every mutation of the store. saveAsync clears it before handing the JSON to the IO
     * thread, so changes made during the write are caught by the next save.
     */
    private static boolean dirty;
    /**
     * Set on the server thread by load and read and cleared on the IO thread by writeNow, hence
     * volatile.
     */
    private static volatile boolean loadFailed;
    /**
     * Time of the last scheduled save, compared with SAVE_MS to throttle saves to one a minute.
     */
    private static long lastSaveMs;
    /**
     * Same sentinel trick as Rt.sourcesAt: resetting it to this value forces computeRanks at the
     * next second.
     */
    private static long ranksAt = Long.MIN_VALUE / 2;
    /**
     * Driver seconds since start. It staggers villages across the minute and times housekeeping.
     */
    private static long seconds;
    /**
     * Registry size at the last ranking. A different size forces a recompute, so villages added or
     * removed are ranked at once. The -1 start never matches.
     */
    private static int ranksRegSize = -1;
    /**
     * Runtime state by village id, created lazily in minuteOf and dropped in housekeeping once the
     * village leaves the registry.
     */
    private static final Map<Integer, Rt> RT = new HashMap<>();
    /**
     * Zero-based team rank by village id, rebuilt wholesale by computeRanks. The admin info
     * command shows it plus one.
     */
    private static final Map<Integer, Integer> RANKS = new HashMap<>();
    /** uuid -> {bourgId, expiryMs}: clients that have the panel open. */
    private static final Map<UUID, long[]> OPEN = new HashMap<>();
    /** Last collect per player (anti-spam, see ProdStore.collectCheck). */
    private static final Map<UUID, Long> LAST_ACTION = new HashMap<>();
    /** Anti-spam of open, toggle and help messages (250 ms). */
    private static final Map<UUID, Long> LAST_SMALL = new HashMap<>();

    // ---- item services: NeoForge tags only, per-id cache -------------------

    private static final Map<String, Integer> FLAGS = new HashMap<>();

    /**
     * One Result shared by every call to ProdRules.minute and serve. Each call overwrites it, so
     * apply must book it right after the call and before the next village's minute runs.
     */
    private static final ProdRules.Result RES = new ProdRules.Result();
    /**
     * Item adapter handed to ProdRules and EnsembleRules through ctx.info and the caravan planner.
     */
    private static final ProdRules.ItemInfo INFO = new ProdRules.ItemInfo() {
        @Override
        public int flags(String id) {
            // Cached flags are returned directly. A miss computes them from tags and stores them,
            // first clearing the whole map if it holds FLAGS_MAX entries. For example, the 513th
            // distinct id empties the cache and then becomes its only entry.
            Integer f = FLAGS.get(id);
            if (f != null) return f;
            if (FLAGS.size() >= FLAGS_MAX) FLAGS.clear();
            int v = computeFlags(id);
            FLAGS.put(id, v);
            return v;
        }

        @Override
        public int maxStack(String id) {
            // Registered items report their default max stack size. Ids with no registered item
            // fall back to ProdRules.defaultStack, so stack counts still work for entries of
            // missing mods.
            Item it = item(id);
            return it != null ? it.getDefaultMaxStackSize() : ProdRules.defaultStack(id);
        }
    };

    // ---- source probes ------------------------------------------------------

    /** Registers the real source for {@code slot} (see SRC_*); ignored otherwise. */
    public static void setProbe(int slot, SourceProbe probe) {
        // Out-of-range slots are ignored silently; there is no error path.
        if (slot < 0 || slot >= SRC_SLOTS) return;
        PROBES[slot] = probe;
        // Clearing the failure flag means the first crash of the new probe is logged again.
        PROBE_FAILED[slot] = false;
        // force the next sweep of every village: the old lines are stale
        for (Rt rt : RT.values()) rt.sourcesAt = Long.MIN_VALUE / 2;
    }

    // ---- other classes' API -------------------------------------------------

    /** True once the saved store is loaded. */
    static boolean ready() { return store != null; }

    /** True when the village currently has a production line for the item. */
    public static boolean produces(int bourgId, String itemId) {
        // Only the lines from the last source refresh count. A village that has not yet had a
        // minute since start has no Rt and reports false.
        Rt rt = RT.get(bourgId);
        if (rt == null || itemId == null) return false;
        for (ProdRules.Line l : rt.ctx.lines) if (l.item.equals(itemId)) return true;
        return false;
    }

    /** The village's record, created on demand; null when unusable. */
    static ProdStore.Village record(Bourg b) {
        // store.village may create the record. It returns null when the store refuses one, which
        // switchOne reports as too many registered villages.
        if (store == null || b == null) return null;
        return store.village(b.id, ProdStore.teamKey(b.team, b.founder), b.createdAt);
    }

    /** The record for a matching id+epoch, without creating one (read-only use). */
    static ProdStore.Village peek(Bourg b) {
        // A record whose created epoch differs from the bourg's is treated as belonging to an
        // earlier village with the same id, as housekeeping also does, and is ignored here.
        ProdStore.Village v = store != null && b != null ? store.villages.get(b.id) : null;
        return v != null && v.created == b.createdAt ? v : null;
    }

    /** Marks the production store dirty (it is re-saved within a minute). */
    static void markDirty() {
        // The next driver second saves it once SAVE_MS has passed since the last save.
        dirty = true;
    }

    /**
     * Filling levels 0..4 of the 7 gather piles (wood/grain/wool/fish/
     * honey/stone/flour), from the reserve sums against 3 days of each
     * item's daily cap (192 when there is none).
     */
    static byte[] pileLevels(Bourg b) {
        // Index k matches pileKind's numbering. A village with no matching record gets all zeros.
        byte[] out = new byte[7];
        ProdStore.Village v = peek(b);
        if (v == null) return out;
        Rt rt = RT.get(b.id);
        int[] have = new int[out.length];
        int[] cap = new int[out.length];
        // Sums stock and capacity per pile kind across every item that maps to that pile.
        for (Map.Entry<String, Integer> e : v.st.stockView().entrySet()) {
            int k = pileKind(e.getKey());
            if (k < 0) continue;
            have[k] += e.getValue();
            // The capacity is three days of the item's daily cap. Without runtime state, or when
            // the item has no cap, it is 3 * 64 = 192 units.
            int perDay = rt != null ? 3 * ProdRules.dailyCap(rt.ctx, e.getKey()) : 0;
            cap[k] += perDay > 0 ? perDay : 3 * 64;
        }
        for (int k = 0; k < out.length; k++) {
            if (have[k] <= 0) continue;
            // Level is 1 plus floor(4 * have / cap), limited to 4, with long arithmetic against
            // overflow. For example, 200 wheat against a 192 cap gives 800 / 192 = 4, limited to
            // 3, so level 4. Thirty units give 120 / 192 = 0, so level 1. Empty piles stay at 0.
            out[k] = (byte) (1L + Math.min(3L, (have[k] * 4L) / Math.max(1, cap[k])));
        }
        return out;
    }

    /** 0 wood, 1 grain, 2 wool, 3 fish, 4 honey, 5 stone, 6 flour, -1 other. */
    private static int pileKind(String id) {
        // indexOf returns -1 for an id without a namespace, so +1 keeps the whole string.
        String bare = id.substring(id.indexOf(':') + 1);
        // Suffix rules run before the switch, so modded logs, planks and wool are sorted without
        // listing them. Saplings are checked only after the exact names fail.
        if (bare.endsWith("_log") || bare.endsWith("_planks") || bare.equals("charcoal")) return 0;
        if (bare.endsWith("_wool")) return 2;
        return switch (bare) {
            case "wheat", "wheat_seeds", "beetroot_seeds", "carrot", "potato", "beetroot",
                 "melon_slice", "pumpkin", "apple", "egg" -> 1;
            case "cod", "salmon", "cooked_cod" -> 3;
            case "honeycomb" -> 4;
            case "cobblestone", "cobbled_deepslate", "andesite", "diorite", "granite",
                 "tuff", "gravel", "flint", "coal" -> 5;
            case "bread", "baked_potato", "wheat_flour" -> 6;
            default -> bare.endsWith("_sapling") ? 0 : -1;
        };
    }

    /** Sources changed: re-probe this village at its next minute. */
    public static void sourcesChanged(Bourg b) {
        // The -1 sentinel reset makes the next minuteOf of this village rebuild its lines. A
        // village without runtime state needs nothing, since its first minute refreshes anyway.
        Rt rt = b != null ? RT.get(b.id) : null;
        if (rt != null) rt.sourcesAt = Long.MIN_VALUE / 2;
    }

    // ---- coup de main: a visitor standing by a producing figure --------------

    private static final class Help {
        /**
         * The village id is stored rather than the Bourg, so helpSecond re-reads the registry
         * every second and drops the help if the village is gone.
         */
        final int bourgId;
        final int figId;
        final int job;
        /**
         * Seconds spent near the figure. The help finishes at HELP_SECONDS.
         */
        int ok;
        /**
         * Seconds spent away, summed over the whole help and never reset by coming back. The ninth
         * away second ends the help even if it was interrupted.
         */
        int miss;

        Help(int bourgId, int figId, int job) {
            this.bourgId = bourgId;
            this.figId = figId;
            this.job = job;
        }
    }

    /**
     * Keyed by player, so each player runs at most one help; starting another replaces the first.
     * Logout and clearAll drop the entry.
     */
    private static final Map<UUID, Help> HELPS = new HashMap<>();
    private static final int HELP_SECONDS = 60;   // one minute standing by a figure
    private static final int HELP_RANGE = 6;      // blocks around the figure
    private static final int HELP_MISS = 8;       // seconds away tolerated before the help is dropped
    /** Called at most once a week per player and village after a finished help. */
    public static BiConsumer<ServerPlayer, Bourg> souvenirHook = (p, b) -> {};

    /** Production job of a figure trade, -1 when it produces nothing. */
    public static int jobOf(int trade) {
        // The switch is on the low byte of trade, so only those 8 bits select the job. Every code
        // not listed maps to -1.
        return switch ((byte) trade) {
            case 0, 1, 11 -> 1;
            case 24 -> 4;
            case 25 -> 2;
            case 26 -> 3;
            case 38 -> 0;
            case 39 -> 5;
            default -> -1;
        };
    }

    /** Starts a help by a visitor; returns the refusal message, or null when started. */
    static String startHelp(ServerPlayer p, Bourg b, int figId) {
        // Checks run in order, and the first failing one supplies the message, so a spectator sees
        // the generic refusal before any ownership message.
        if (p == null || b == null || (Object) p instanceof FakePlayer || p.isSpectator() || store == null) {
            return "Impossible pour le moment.";
        }
        // Members and council echevins of the village are refused: only outsiders may help.
        if (TownRequests.member(b, p) || TownCouncil.isEchevin(b, p.getUUID())) {
            return "C'est ton village : ce sont les visiteurs qui donnent un coup de main.";
        }
        ProdStore.Village v = peek(b);
        int[] fig = figure(b, figId);
        // A missing or detached figure gives job -1, which fails the check below.
        int job = fig == null ? -1 : jobOf(fig[2]);
        Rt rt = RT.get(b.id);
        boolean produces = false;
        // The figure counts as producing only when one of the village's current lines has the
        // figure's job.
        if (rt != null) {
            for (ProdRules.Line l : rt.ctx.lines) {
                if (l.job == job) {
                    produces = true;
                    break;
                }
            }
        }
        // The record must exist with a matching epoch and production switched on.
        if (v == null || !v.on || job < 0 || !produces) {
            return "Cet habitant ne produit rien ici pour le moment.";
        }
        if (ownHousehold(b, p)) return "Pas de coup de main entre comptes d'un meme foyer.";
        long today = today();
        // helped is compared only when helpDay is today, so the previous day's list is not
        // consulted. Player uuids and "h:" household keys share that list.
        if (v.helpDay == today && v.helped.contains(p.getUUID().toString())) {
            return "Tu as deja donne un coup de main ici aujourd'hui.";
        }
        String house = AddressHash.hash(p);
        if (house != null && v.helpDay == today && v.helped.contains("h:" + house)) {
            return "Ton foyer a deja donne un coup de main ici aujourd'hui.";
        }
        // Sums today's helpers over all jobs. At 3 helps the product 3 * 100 reaches 300 and new
        // helps are refused; at 2 helps the product is 200 and a third may start.
        int total = 0;
        if (v.helpDay == today) {
            for (int n : v.helpers) total += n;
        }
        if (total * 100 >= 300) return "Le village a eu assez d'aide aujourd'hui. Merci !";
        // The daily limits are checked again in helpDone, since other helpers may finish during
        // this player's minute.
        HELPS.put(p.getUUID(), new Help(b.id, figId, job));
        RanksPopups.toast(p, RanksPopups.glyphIcon("\u270b", COLOR), Component.literal("Coup de main"),
                Component.literal("Reste pres de l'habitant une minute.").withStyle(ChatFormatting.GRAY), COLOR);
        // Null tells handleAction that the help started, so no refusal message is sent.
        return null;
    }

    /** Counts the seconds each helper spends near the figure. */
    private static void helpSecond(MinecraftServer server, BourgRegistry reg) {
        // The detector may be absent. Then activity is not required, only distance.
        AfkDetector afk = Ranks.getAfkDetector();
        Iterator<Map.Entry<UUID, Help>> it = HELPS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Help> e = it.next();
            Help h = e.getValue();
            // The player, village and figure are looked up again every second, so a logout, a
            // removed village or a vanished figure ends the help silently.
            ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
            Bourg b = reg.get(h.bourgId);
            int[] fig = b != null ? figure(b, h.figId) : null;
            if (p == null || b == null || fig == null) {
                it.remove();
                continue;
            }
            // The figure position is re-read every second, so a figure that walks is followed. The
            // +0.5 aims at the centre of its block, and only horizontal distance counts.
            double dx = p.getX() - (fig[0] + 0.5);
            double dz = p.getZ() - (fig[1] + 0.5);
            // Near means the same dimension, within HELP_RANGE blocks, and active within 30 by the
            // AFK detector's measure.
            boolean near = TownService.sameDim(p, b) && dx * dx + dz * dz <= HELP_RANGE * HELP_RANGE
                    && (afk == null || afk.activeWithin(p.getUUID(), 30));
            if (near) {
                h.ok++;
            } else if (++h.miss > HELP_MISS) {
                it.remove();
                TownBuildings.tell(p, "Coup de main interrompu : reste a 6 blocs de l'habitant.",
                        ChatFormatting.YELLOW);
                continue;
            }
            // Completion is checked after the miss branch, so a near second can finish the help on
            // the same tick it reaches HELP_SECONDS.
            if (h.ok >= HELP_SECONDS) {
                it.remove();
                helpDone(p, b, h);
            }
        }
    }

    private static void helpDone(ServerPlayer p, Bourg b, Help h) {
        // Unlike startHelp, this may create the record, since the help has already been earned.
        ProdStore.Village v = record(b);
        if (v == null) return;
        String house = AddressHash.hash(p);
        // The household check is repeated because another account of the same household may have
        // finished in the meantime.
        if (house != null && v.helpDay == today() && v.helped.contains("h:" + house)) {
            TownBuildings.tell(p, "Ton foyer a deja donne un coup de main ici aujourd'hui.", ChatFormatting.YELLOW);
            return;
        }
        // v.help returns 0 on success, 2 when the village's daily help is full, and any other
        // value when the player already helped.
        int r = v.help(today(), p.getUUID().toString(), h.job);
        // The household key is added only after a success, and only while the helped list holds
        // fewer than 64 entries, so past that size households are no longer blocked.
        if (r == 0 && house != null && v.helped.size() < 64) v.helped.add("h:" + house);
        if (r != 0) {
            TownBuildings.tell(p,
                    r == 2 ? "Le village a eu assez d'aide aujourd'hui. Merci !" : "Tu as deja aide ici aujourd'hui.",
                    ChatFormatting.YELLOW);
            return;
        }
        dirty = true;
        String name = p.getGameProfile().getName();
        // The job comes from jobOf, which never exceeds 5. The bounds check only guards the array.
        String who = h.job < JOB_NAMES.length ? JOB_NAMES[h.job] : "un habitant";
        // Log entry kind 4 marks a help in the panel log, with the job as its count.
        v.note(new ProdStore.Entry(System.currentTimeMillis(), (byte) 4, name, "", h.job));
        RanksPopups.toast(p, RanksPopups.glyphIcon("\u270b", COLOR), Component.literal("Coup de main a " + b.name),
                Component.literal(who + " travaille plus vite aujourd'hui").withStyle(ChatFormatting.GRAY), COLOR);
        toastOwners(b, null, "Coup de main : " + name,
                Component.literal("a aide " + who + " (+10 % aujourd'hui)").withStyle(ChatFormatting.GRAY));
        Ranks.LOGGER.info("[production] {} helped {} of village {}", name, who, b.id);
        // The hook runs last, after the help is booked and saved state is dirty. Its
        // RuntimeException is logged so that a failing hook cannot undo the help.
        if (souvenirWeek(v, p)) {
            try {
                souvenirHook.accept(p, b);
            } catch (RuntimeException ex) {
                Ranks.LOGGER.error("[production] souvenir hook failed", ex);
            }
        }
    }

    /** True the first time this ISO week the player is granted a souvenir here. */
    private static boolean souvenirWeek(ProdStore.Village v, ServerPlayer p) {
        LocalDate d = LocalDate.now();
        // Builds a sortable week key: ISO week W of week-based year Y gives Y * 100 + W. Week 7 of
        // year Y is Y * 100 + 7, so keys rise with time and weeks of different years never
        // collide.
        long week = d.get(IsoFields.WEEK_BASED_YEAR) * 100L + d.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR);
        return v.souvenir(p.getUUID().toString(), week);
    }

    /** True when the player shares a household with one of the village's owners. */
    static boolean ownHousehold(Bourg b, ServerPlayer p) {
        // Reads store without a null check, so callers must have checked store first, as startHelp
        // does. A player with no recorded home never matches.
        List<String> mine = store.homes.get(p.getUUID().toString());
        if (mine == null || mine.isEmpty()) return false;
        // the village's owners: founder, team and council
        Set<UUID> owners = new HashSet<>();
        if (b.founder != null) owners.add(b.founder);
        // Team members are fetched only when FTB Chunks is loaded. Otherwise the owners are the
        // founder and the council.
        if (b.team != null && TownService.ftbLoaded()) {
            owners.addAll(FtbClaims.teamMembers(b.team));
        }
        for (TownCouncil.Member m : TownCouncil.of(b.id)) owners.add(m.id());
        for (UUID u : owners) {
            // The player is skipped against themself, so an owner's own homes never count; the
            // earlier member check already refuses owners.
            if (u.equals(p.getUUID())) continue;
            if (AddressHash.sameHousehold(store.homes.get(u.toString()), mine)) return true;
        }
        return false;
    }

    /** {x, z, trade} of the figure, for proximity checks; null if gone or detached. */
    private static int[] figure(Bourg b, int figId) {
        // A built grid gives the figure's destination cell converted to block coordinates. A
        // figure without a destination cell (negative index) counts as gone.
        TownState state = TownService.state(b.id);
        if (state != null && state.grid != null && state.grid.built) {
            TownSim.Fig f = TownSim.byId(state, figId);
            if (f == null || f.detached) return null;
            int c = f.destCell;
            return c >= 0 ? new int[] {state.grid.cellX(c), state.grid.cellZ(c), f.metier} : null;
        }
        // Without a built grid, the sim's figure array is indexed directly by figId. A figure that
        // is leaving counts as gone.
        SimBourg sb = TownSimServer.get(b.id);
        if (sb == null || figId < 0 || figId >= sb.figs.length) return null;
        SimBourg.SimFig f = sb.figs[figId];
        return f != null && !f.leaving ? new int[] {f.px, f.pz, f.trade} : null;
    }

    // ---- la rentree du soir ---------------------------------------------------

    /** True when the day is done today and the evening line has not been played yet. */
    static boolean rentreeReady(Bourg b) {
        // popDay slots as used in this class: 0 day done, 1 pause popup, 2 garrison popup, 3
        // evening line. Each holds the epoch day it last fired.
        ProdStore.Village v = b != null && store != null ? store.villages.get(b.id) : null;
        long today = today();
        return v != null && v.on && v.popDay[0] == today && v.popDay[3] != today;
    }

    /** Crier line: what the village made today, three items max. */
    static String rentreeLine(Bourg b) {
        ProdStore.Village v = b != null && store != null ? store.villages.get(b.id) : null;
        Rt rt = b != null ? RT.get(b.id) : null;
        StringBuilder sb = new StringBuilder("Oyez ! La journee est faite");
        if (v == null || rt == null) return sb.append(" !").toString();
        // Sorts a copy, most made first, so the shared ctx.lines order is left unchanged for the
        // rules.
        List<ProdRules.Line> lines = new ArrayList<>(rt.ctx.lines);
        lines.sort((x, y) -> Integer.compare(ProdRules.made(v.st, y.item), ProdRules.made(v.st, x.item)));
        int shown = 0;
        Set<String> seen = new HashSet<>();
        for (ProdRules.Line l : lines) {
            int n = ProdRules.made(v.st, l.item);
            // Deduplicates on the French noun, so cobblestone and andesite, both "pierres", print
            // once with the higher count. At most three nouns are shown, and the first gets ":"
            // before it while the rest get commas.
            if (n > 0 && shown < 3 && seen.add(word(l.item))) {
                sb.append(shown++ == 0 ? " : " : ", ").append(n).append(' ').append(word(l.item));
            }
        }
        return sb.append(" !").toString();
    }

    static void rentreePlayed(Bourg b) {
        // Stamps slot 3 with today, which makes rentreeReady false until tomorrow.
        ProdStore.Village v = b != null && store != null ? store.villages.get(b.id) : null;
        if (v == null) return;
        v.popDay[3] = today();
        dirty = true;
    }

    /** Item path to a French plural noun, for the items not handled in {@link #word}. */
    private static final Map<String, String> WORDS = new HashMap<>();
    static {
        // Flat pairs of item path and plural noun. The loop below reads them two at a time and
        // ignores a trailing odd element.
        String[] words = {"barrel", "tonneaux", "glass_bottle", "fioles", "sweet_berries", "baies", "honey_bottle",
                "fioles de miel", "cake", "gateaux", "chest", "coffres", "cocoa_beans", "feves de cacao", "lantern",
                "lanternes", "item_frame", "cadres", "iron_ingot", "lingots de fer", "copper_ingot",
                "lingots de cuivre", "gold_ingot", "lingots d'or", "iron_block", "blocs de fer", "anvil", "enclumes",
                "amethyst_shard", "eclats d'amethyste", "diamond", "diamants", "candle", "bougies", "glass_pane",
                "vitres", "book", "livres", "white_banner", "bannieres", "paper", "feuilles de papier", "feather",
                "plumes", "ink_sac", "poches d'encre", "glow_ink_sac", "poches d'encre lumineuse", "bookshelf",
                "bibliotheques", "map", "cartes", "wheat_flour", "sacs de farine", "andesite_alloy",
                "alliages d'andesite", "sugar", "sucre", "hay_block", "bottes de foin", "shears", "cisailles", "lead",
                "laisses", "iron_axe", "haches", "shaft", "arbres de transmission", "stick", "batons", "lily_pad",
                "nenuphars", "prismarine_shard", "eclats de prismarine", "stone_bricks", "briques de pierre",
                "sea_lantern", "lanternes marines", "sea_pickle", "cornichons de mer", "leather", "cuirs",
                "golden_carrot", "carottes dorees", "saddle", "selles", "lectern", "pupitres"};
        for (int i = 0; i + 1 < words.length; i += 2) {
            WORDS.put(words[i], words[i + 1]);
        }
    }

    /** Item id to a French common noun, for the announcement script. */
    static String word(String id) {
        // Lookup order is suffix rules, then the fixed switch, then WORDS, then the path with
        // underscores turned into spaces. So "minecraft:oak_log" gives "buches", and an unlisted
        // "mod:copper_gear" gives "copper gear".
        if (id == null) return "choses";
        String bare = id.substring(id.indexOf(':') + 1);
        // suffix rules first: they cover modded logs, wool and saplings
        if (bare.endsWith("_log") || bare.endsWith("_stem")) return "buches";
        if (bare.endsWith("_wool")) return "laine";
        if (bare.endsWith("_sapling") || bare.endsWith("_propagule")) return "pousses";
        String s;
        switch (bare) {
            case "wheat" -> s = "ble";
            case "wheat_seeds", "beetroot_seeds" -> s = "graines";
            case "egg" -> s = "oeufs";
            case "cod" -> s = "morues";
            case "salmon" -> s = "saumons";
            case "honeycomb" -> s = "rayons de miel";
            case "cobblestone", "cobbled_deepslate", "stone", "andesite", "diorite",
                 "granite", "tuff" -> s = "pierres";
            case "gravel" -> s = "gravier";
            case "flint" -> s = "silex";
            case "coal" -> s = "charbon";
            case "apple" -> s = "pommes";
            case "carrot" -> s = "carottes";
            case "potato" -> s = "pommes de terre";
            case "beetroot" -> s = "betteraves";
            case "melon_slice" -> s = "tranches de melon";
            case "pumpkin" -> s = "citrouilles";
            case "bread" -> s = "pains";
            default -> s = WORDS.getOrDefault(bare, bare.replace('_', ' '));
        }
        return s;
    }

    // ---- lifecycle ----------------------------------------------------------

    /** Drops the record and runtime state of a removed village. Safe offline. */
    public static void onBourgRemoved(Bourg b) {
        // retire returns the dropped record, so dirty is set only when a record existed.
        if (b == null || store == null) return;
        if (store.retire(b.id) != null) dirty = true;
        RT.remove(b.id);
        RANKS.remove(b.id);
        // Closes every panel subscription on this village, so pushViewers stops sending its view.
        OPEN.values().removeIf(o -> o[0] == b.id);
    }

    /** One summary line: reserve piles and day progress; null without a record. */
    public static String summaryLine(Bourg b) {
        ProdStore.Village v = b != null && store != null ? store.villages.get(b.id) : null;
        // A record whose day is still negative gets no line.
        if (v == null || v.st.day < 0) return null;
        return "Reserve : " + ProdRules.stacks(v.st, INFO) + " piles \u00b7 journee "
                + ProdRules.percent(v.st, dayMinutes()) + " %";
    }

    // ---- village ensemble: caravan trades -----------------------------------

    /**
     * Caravan between two villages: plans and applies an exchange of their
     * reserves; returns the goods each way as words, or null when nothing went both ways.
     */
    static String[] caravanTrade(Bourg a, Bourg b) {
        // Both villages need matching records with production on, and production must be enabled
        // server-wide.
        if (store == null || a == null || b == null || !enabled()) return null;
        ProdStore.Village va = peek(a);
        ProdStore.Village vb = peek(b);
        if (va == null || vb == null || !va.on || !vb.on) return null;
        // Each side's produces test uses its own current lines.
        EnsembleRules.Trade t = EnsembleRules.plan(va.st, vb.st, id -> produces(a.id, id),
                id -> produces(b.id, id), INFO);
        if (t.isEmpty()) return null;
        // The plan is applied and saved even when only one direction carries goods. Null below
        // then means only that there is no two-way exchange to announce.
        EnsembleRules.apply(va.st, vb.st, t);
        dirty = true;
        pushViewers(a);
        pushViewers(b);
        if (t.ab.total() <= 0 || t.ba.total() <= 0) return null;
        Ranks.LOGGER.info("[production] caravan trade #{} -> #{} : {} / {}", a.id, b.id, t.ab.items, t.ba.items);
        return new String[] {goods(t.ab), goods(t.ba)};
    }

    /** One direction of a trade as words, e.g. "12 pains et 4 morues". */
    private static String goods(EnsembleRules.Half h) {
        // items and units are parallel lists. Zero-unit entries are skipped, and "et" joins the
        // rest.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < h.items.size(); i++) {
            if (h.units.get(i) <= 0) continue;
            if (!sb.isEmpty()) sb.append(" et ");
            sb.append(h.units.get(i)).append(' ').append(word(h.items.get(i)));
        }
        return sb.isEmpty() ? "rien" : sb.toString();
    }

    // ---- lifecycle handlers ---------------------------------------------------

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onServerStarted(ServerStartedEvent e) {
        // Clears leftovers of an earlier server in the same JVM before loading.
        clearAll();
        // If the directory cannot be created, the error is logged but file is still set. load then
        // finds no file and starts empty, and writes go through writeNow's error handling.
        Path base = e.getServer().getWorldPath(LevelResource.ROOT).resolve("ranks");
        try {
            Files.createDirectories(base);
        } catch (IOException ex) {
            Ranks.LOGGER.error("[production] cannot create the ranks directory", ex);
        }
        file = base.resolve("village_prod.json");
        load();
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onServerStopping(ServerStoppingEvent e) {
        // Also saves after a failed load, even if nothing changed, so the unreadable file is moved
        // aside and replaced.
        if (file != null && store != null && (dirty || loadFailed)) {
            // The JSON is built on the server thread. The blocking get waits for this write and,
            // on the single IO thread, for any write queued before it.
            String json = GSON.toJson(store.toJson());
            try {
                IO.submit(() -> writeNow(file, json)).get();
            } catch (Exception ex) {
                Ranks.LOGGER.error("[production] final save of village_prod.json failed", ex);
            }
        }
        // With store and file cleared, late calls after stopping become no-ops.
        clearAll();
        file = null;
    }

    private static void clearAll() {
        store = null;
        dirty = false;
        RT.clear();
        RANKS.clear();
        OPEN.clear();
        LAST_ACTION.clear();
        LAST_SMALL.clear();
        HELPS.clear();
        FLAGS.clear();
        // Resetting the sentinels makes the first second of the next session rank villages at
        // once.
        ranksAt = Long.MIN_VALUE / 2;
        ranksRegSize = -1;
        seconds = 0;
    }

    /** Tags reloaded (/reload, datapacks): flags and source lines depend on them. */
    @SubscribeEvent
    public static void onTags(TagsUpdatedEvent e) {
        // Only server data loads count. Tag syncs for other causes are ignored.
        if (e.getUpdateCause() != TagsUpdatedEvent.UpdateCause.SERVER_DATA_LOAD) return;
        // Cached flags depend on tags, and so do the lines built from them. Clearing the cache and
        // resetting every sourcesAt rebuilds both at each village's next minute.
        FLAGS.clear();
        for (Rt rt : RT.values()) rt.sourcesAt = Long.MIN_VALUE / 2;
    }

    /** Records the player's household hash at login. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        // The store may be null before start. Fake players never get a household.
        if (store == null || !(e.getEntity() instanceof ServerPlayer p) || (Object) p instanceof FakePlayer) return;
        String house = AddressHash.hash(p);
        // noteHome returns true only when the stored home changed, so repeated logins from the
        // same place cost no save.
        if (house != null && store.noteHome(p.getUUID().toString(), house)) {
            dirty = true;
            // households feed the team ranks: recompute next second
            ranksAt = Long.MIN_VALUE / 2;
        }
    }

    /** Panel subscriptions are session-scoped. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Removing HELPS cancels a help in progress, and the throttles start fresh on the next
        // login.
        OPEN.remove(e.getEntity().getUUID());
        LAST_ACTION.remove(e.getEntity().getUUID());
        LAST_SMALL.remove(e.getEntity().getUUID());
        HELPS.remove(e.getEntity().getUUID());
    }

    // ---- per-second driver (each village gets its minute once every 60 s) ----

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post e) {
        // Every 20th tick, about one second at full tick rate. The catch keeps one failing second
        // from breaking the server tick.
        if (store == null || e.getServer().getTickCount() % 20 != 0) return;
        try {
            second(e.getServer());
        } catch (RuntimeException ex) {
            Ranks.LOGGER.error("[production] second failed", ex);
        }
    }

    private static void second(MinecraftServer server) {
        // Without a registry the whole second is skipped, including helps and saves.
        BourgRegistry reg = BourgRegistry.get();
        if (reg == null) return;
        seconds++;
        long ms = System.currentTimeMillis();

        if (enabled()) {
            // Ranks are recomputed every five minutes, when the clock went backwards (ms <
            // ranksAt), or when the registry size changed.
            if (ms - ranksAt >= RANKS_MS || ms < ranksAt || reg.size() != ranksRegSize) {
                computeRanks(reg, ms);
            }
            long today = today();
            for (Bourg b : reg.all()) {
                // floorMod staggers villages across the minute and keeps negative sums in range.
                // At seconds = 45, village 15 runs (45 + 15 = 60); village 16 ran at 44 and runs
                // again at 104.
                if (Math.floorMod(seconds + b.id, 60) != 0) continue; // one minute per village every 60 s
                try {
                    minuteOf(server, b, today, ms);
                } catch (RuntimeException ex) {
                    Ranks.LOGGER.error("[production] village {} : minute failed", b.id, ex);
                }
            }
        }
        // Helps are counted even when production is disabled in the config.
        if (!HELPS.isEmpty()) helpSecond(server, reg);
        // Housekeeping runs once a minute, when seconds is 7 modulo 60, which is offset from
        // second 0.
        if (seconds % 60 == 7) housekeeping(reg, ms); // once a minute

        // Saves at most once per SAVE_MS. The ms < lastSaveMs test lets a clock that went
        // backwards save at once instead of waiting.
        if (dirty && (ms - lastSaveMs >= SAVE_MS || ms < lastSaveMs)) saveAsync(ms);
    }

    /** GC of records, runtime state and expired panels. */
    private static void housekeeping(BourgRegistry reg, long ms) {
        // Collects stale ids first and retires them afterwards, since retiring during the loop
        // would change store.villages under its iterator.
        Iterator<ProdStore.Village> it = store.villages.values().iterator();
        List<Integer> gone = null;
        while (it.hasNext()) {
            ProdStore.Village v = it.next();
            Bourg b = reg.get(v.id);
            // A record is stale when its village is gone or has a different creation epoch, which
            // means an id now used by another village.
            if (b == null || b.createdAt != v.created) {
                if (gone == null) gone = new ArrayList<>();
                gone.add(v.id);
            }
        }
        if (gone != null) for (int id : gone) {
            store.retire(id);
            RT.remove(id);
            dirty = true;
        }
        // Drops expired panel subscriptions. pushViewers already skips them before this runs.
        OPEN.values().removeIf(o -> ms >= o[1]);
        // runtime state of villages no longer in the registry
        RT.keySet().removeIf(id -> reg.get(id) == null);
    }

    /** One village, one minute: sources, multipliers, presence, rules, apply. */
    private static void minuteOf(MinecraftServer server, Bourg b, long today, long ms) {
        // The gates are checked in order: development active, dimension allowed, village awake.
        // Any failure skips the minute without touching the record.
        if (!TownDev.active(b) || TownService.excludedDim(b.dim)) return;
        if (!TownDev.awake(b)) return;
        // The record is created here on the first awake minute. A village switched off by staff
        // stops before runtime state is made.
        ProdStore.Village v = store.village(b.id, ProdStore.teamKey(b.team, b.founder), b.createdAt);
        if (v == null || !v.on) return;
        Rt rt = RT.computeIfAbsent(b.id, id -> new Rt());
        ServerLevel level = TownService.levelOf(b.dim);
        // Lines are rebuilt when the period has passed, after a reset to the sentinel, or when the
        // clock went backwards.
        if (ms - rt.sourcesAt >= SOURCES_MS || ms < rt.sourcesAt) refreshSources(b, rt, level, ms);
        // Without lines the minute stops before serve, so garrison and orders are not served from
        // stock either.
        if (rt.ctx.lines.isEmpty()) return;

        Integer rank = RANKS.get(b.id);
        // A village left out of the ranking, for example staff or not developed, counts as rank 0.
        rt.ctx.rankMilli = ProdRules.rankMilli(rank != null ? rank : 0);
        // One multiplier per job 0..5, from the job's master in the village and today's helper
        // count for that job.
        for (int j = 0; j < 6; j++) {
            rt.ctx.multMilli[j] = ProdRules.multMilli(TownEvolution.masterOfJob(b, j), false, 0.0,
                    v.helpersToday(today, j));
        }
        rt.ctx.dayMinutes = dayMinutes();
        fillNeeds(b, v, rt);

        rt.present = presence(server, b);
        boolean changed = false;
        // Production advances only with an active player present. serve below runs every minute
        // regardless, so garrison and orders keep drawing on the reserve while the village is
        // empty.
        if (rt.present > 0) {
            ProdRules.minute(v.st, today, rt.ctx, rt.needs, RES);
            // apply has to run here as well, because serve overwrites RES right after.
            changed = apply(b, v, today);
            minutePopups(b, v, rt, today);
        }

        ProdRules.serve(v.st, today, rt.ctx, rt.needs, RES);
        changed |= apply(b, v, today);
        TownOrders.prodApplied(b);
        // The fed popup fires once the garrison has eaten today and wants nothing more.
        // garrisonPopup itself keeps it to once a day.
        if (v.fedDay == today && !v.fed.isEmpty()
                && rt.needs.garrison && ProdRules.garrisonWants(v.st, rt.needs) <= 0) {
            garrisonPopup(b, v, today);
        }

        // With someone present the day progress moved even if no stock did, so viewers are
        // refreshed and the record saved.
        if (changed || rt.present > 0) {
            dirty = true;
            pushViewers(b);
        }
        // the stock moved: refresh the village's piles
        if (changed) TownProdProbes.pilesChanged(b);
    }

    // ---- presence -------------------------------------------------------------

    /** Active real players near the village, as counted by ProdStore.presence. */
    private static int presence(MinecraftServer server, Bourg b) {
        // Counts players one by one through ProdStore.presence, which gets fake, ignored,
        // same-dimension, squared-distance, radius and activity inputs.
        AfkDetector afk = Ranks.getAfkDetector();
        int n = 0;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            boolean fake = (Object) p instanceof FakePlayer;
            boolean same = !fake && TownService.sameDim(p, b);
            // Activity here means within 300 by the detector's measure. A missing detector counts
            // everyone as active.
            boolean active = same && (afk == null || afk.activeWithin(p.getUUID(), 300));
            if (ProdStore.presence(fake, !fake && TownService.ignored(p),
                    same, b.dist2(p.getX(), p.getZ()), b.radius, active)) n++;
        }
        return n;
    }

    // ---- needs --------------------------------------------------------------------

    private static void fillNeeds(Bourg b, ProdStore.Village v, Rt rt) {
        // Garrison data arrives as {present, ration, stock, foodCap}. Without it the defaults are
        // ration 3 and food cap 10, with no soldiers and no stock.
        int[] g = TownGarrison.prodNeeds(b.id); // {present, ration, stock, foodCap} or null
        ProdRules.Needs n = rt.needs;
        // The garrison need is on only when the village toggle is set and garrison data exists.
        n.garrison = v.garrison && g != null;
        n.present = g != null ? g[0] : 0;
        n.ration = g != null ? g[1] : 3;
        n.stock = g != null ? g[2] : 0;
        n.foodCap = g != null ? g[3] : 10;
        n.orders = TownOrders.prodOrders(b);
    }

    // ---- applying outcomes to reserve, ledger and garrison ------------------------

    /** Books the last result into the ledger and garrison; true when the stock changed. */
    private static boolean apply(Bourg b, ProdStore.Village v, long today) {
        // Everything created goes into the commons journal as "village", and transformer output as
        // "village_transfo".
        for (Map.Entry<String, Integer> e : RES.created.entrySet()) {
            EconomyJournal.noteCommons("village", e.getKey(), e.getValue());
        }
        for (Map.Entry<String, Integer> e : RES.transfoOut.entrySet()) {
            EconomyJournal.noteCommons("village_transfo", e.getKey(), e.getValue());
        }
        // Items consumed by transformers, orders and the garrison are booked as commons outflow in
        // three totals.
        EconomyJournal.noteCommonsOut("transfo", sum(RES.transfoIn));
        EconomyJournal.noteCommonsOut("commande", sum(RES.orderItems));
        long eaten = sum(RES.garrisonItems);
        EconomyJournal.noteCommonsOut("garnison", eaten);
        // Food is recorded per item on the village, which feeds the daily garrison popup.
        for (Map.Entry<String, Integer> e : RES.garrisonItems.entrySet()) {
            v.fed(today, e.getKey(), e.getValue());
        }
        if (RES.garrisonRations > 0) {
            // The garrison may accept fewer rations than offered. The excess is logged at debug
            // and lost, not returned to the reserve.
            int took = TownGarrison.addReserve(b.id, RES.garrisonRations);
            if (took < RES.garrisonRations) {
                Ranks.LOGGER.debug("[production] village {} : garrison reserve full, {} rations lost",
                        b.id, RES.garrisonRations - took);
            }
        }
        // The stock counts as changed when the result has content or anything was stored or
        // consumed by transformers.
        return !RES.isEmpty() || !RES.stored.isEmpty() || !RES.transfoIn.isEmpty();
    }

    private static long sum(Map<String, Integer> m) {
        // Sums into a long so large maps cannot overflow an int.
        long n = 0;
        for (int v : m.values()) n += v;
        return n;
    }

    // ---- sources, refreshed every 5 minutes -----------------------------------------

    private static void refreshSources(Bourg b, Rt rt, ServerLevel level, long ms) {
        // The time is stamped first, so if a later step throws, the refresh waits a full period
        // and the old lines stay in use.
        rt.sourcesAt = ms;
        ProdRules.Sources s = new ProdRules.Sources();
        // trees and mine are filled by their probes below
        s.trees = 0;
        s.mine = false;
        // place kinds: 29 and 44 fishing spots, 27 hives
        s.fishing = places(b, 29) + places(b, 44) > 0;
        // Cold water is only checked when there is a fishing spot.
        s.coldWater = s.fishing && coldWater(level, b);
        s.hives = places(b, 27);
        // each probe is independent: a failing one is logged once and skipped
        for (int i = 0; i < SRC_SLOTS; i++) {
            SourceProbe p = PROBES[i];
            if (p == null) continue;
            try {
                p.fill(b, s);
            } catch (RuntimeException ex) {
                if (!PROBE_FAILED[i]) {
                    Ranks.LOGGER.error("[production] source probe {} failed (village {})", i, b.id, ex);
                }
                PROBE_FAILED[i] = true;
            }
        }
        rt.ctx.info = INFO;
        // The new line list replaces the old one whole.
        rt.ctx.lines = ProdRules.yields(s, INFO);
        // Lines and transformers read whether the Create mod is loaded on each refresh.
        rt.ctx.create = ModList.get() != null && ModList.get().isLoaded("create");
        rt.ctx.transformers = transformers(b);
    }

    // ---- default source probes ----------------------------------------------------

    /** Tilled cells of the valid fields and the harvest of the first main crop (wheat by default). */
    private static void fieldsOf(Bourg b, ProdRules.Sources out) {
        // Only valid fields count. Negative cell counts are clamped to 0.
        int tilled = 0;
        String crop = null;
        for (Bourg.DevField f : b.devFields) {
            if (!f.valid) continue;
            tilled += Math.max(0, f.cells);
            // The crop is the first non-empty main crop among valid fields, in devFields order.
            if (crop == null && !f.mainCrop().isEmpty()) crop = f.mainCrop();
        }
        if (crop == null) crop = "minecraft:wheat";
        String harvest = harvestOf(crop);
        // Returns without touching out when nothing is tilled or the crop has no known harvest, so
        // the field source stays at zero.
        if (tilled <= 0 || harvest == null) return;
        out.tilled = tilled;
        out.crop = harvest;
        // Only wheat and beetroot yield seeds. Every other harvest leaves seed null.
        out.seed = switch (harvest) {
            case "minecraft:wheat" -> "minecraft:wheat_seeds";
            case "minecraft:beetroot" -> "minecraft:beetroot_seeds";
            default -> null;
        };
    }

    /**
     * Crop block id to harvested item id: vanilla crops and stems by table,
     * other crops by stripping {@code _crop}, {@code es} or {@code s} when
     * the resulting item exists.
     */
    static String harvestOf(String cropBlock) {
        // Needs a namespaced id; anything else gives null.
        if (cropBlock == null || cropBlock.isEmpty() || cropBlock.indexOf(':') < 0) return null;
        String fixed = switch (cropBlock) {
            case "minecraft:wheat" -> "minecraft:wheat";
            case "minecraft:carrots" -> "minecraft:carrot";
            case "minecraft:potatoes" -> "minecraft:potato";
            case "minecraft:beetroots" -> "minecraft:beetroot";
            case "minecraft:melon_stem", "minecraft:attached_melon_stem" -> "minecraft:melon_slice";
            case "minecraft:pumpkin_stem", "minecraft:attached_pumpkin_stem" -> "minecraft:pumpkin";
            default -> null;
        };
        if (fixed != null) return fixed;
        // modded crops: an item named like the block, minus a suffix
        String[] tries = {cropBlock.replaceAll("_crop$", ""),
                cropBlock.replaceAll("es$", ""), cropBlock.replaceAll("s$", "")};
        for (String t : tries) {
            if (!t.equals(cropBlock) && item(t) != null) return t;
        }
        return null;
    }

    private static void pensOf(Bourg b, ProdRules.Sources out) {
        Bourg.DevPens p = b.devPens;
        // Pens with no survey time (at <= 0) give nothing.
        if (p == null || p.at <= 0) return;
        // Copies at most 16 sheep entries into the preset array and clamps a negative chicken
        // count to 0.
        System.arraycopy(p.sheep, 0, out.sheep, 0, Math.min(16, p.sheep.length));
        out.chickens = Math.max(0, p.chickens);
    }

    /** Places of a kind in the village grid, or in the sim when the grid is not built. */
    private static int places(Bourg b, int kind) {
        TownState state = TownService.state(b.id);
        // A ready, built grid is counted directly. Otherwise the sim's live places at the current
        // time are counted, and an unready sim gives 0.
        if (state != null && state.ready && state.grid != null && state.grid.built) {
            return state.grid.count((byte) kind);
        }
        SimBourg sb = TownSimServer.get(b.id);
        if (sb == null || !sb.ready) return 0;
        return sb.town.pois.countAlive(kind, TownService.now());
    }

    /** River or cold biome at the village position (loaded chunks only). */
    private static boolean coldWater(ServerLevel level, Bourg b) {
        if (level == null) return false;
        BlockPos pos = b.pos();
        // Only loaded chunks are read, so no chunk is loaded here. An unloaded position counts as
        // not cold.
        if (!level.isLoaded(pos)) return false;
        Holder<Biome> h = level.getBiome(pos);
        // Rivers always count, as does any biome with base temperature below 0.3.
        return h.is(BiomeTags.IS_RIVER) || h.value().getBaseTemperature() < 0.3f;
    }

    /** Transformer bits of the effective pool members' trades. */
    private static int transformers(Bourg b) {
        // Only the first effective pool members count, capped by the roster length. A negative
        // effective count gives none.
        int n = Math.min(b.roster.length, Math.max(0, TownPool.effective(b)));
        int bits = 0;
        for (int i = 0; i < n; i++) {
            // ORs one bit per listed roster code. With roster {20, 3, 7} and effective 2, bits = 1
            // | 8 = 9; the third member is outside the effective count.
            bits |= switch (b.roster[i]) {
                case 20 -> 1;
                case 26 -> 2;
                case 30 -> 4;
                case 3 -> 8;
                case 11 -> 0x10;
                default -> 0;
            };
        }
        return bits;
    }

    // ---- team ranks -----------------------------------------------------------------

    private static void computeRanks(BourgRegistry reg, long ms) {
        // The time and size are stamped before the work, so an empty list still postpones the next
        // ranking.
        ranksAt = ms;
        ranksRegSize = reg.size();
        RANKS.clear();
        List<Bourg> list = new ArrayList<>();
        for (Bourg b : reg.all()) {
            // Only developed, non-staff villages are ranked. The rest have no entry and count as
            // rank 0 in minuteOf.
            if (TownDev.on(b) && !b.staff) list.add(b);
        }
        int n = list.size();
        if (n == 0) return;
        String[] keys = new String[n];
        String[] founders = new String[n];
        long[] created = new long[n];
        int[] ids = new int[n];
        for (int i = 0; i < n; i++) {
            Bourg b = list.get(i);
            keys[i] = ProdStore.teamKey(b.team, b.founder);
            founders[i] = b.founder != null ? b.founder.toString() : null;
            created[i] = b.createdAt;
            ids[i] = b.id;
        }
        // villages of the same team or household rank as one group
        int[] group = ProdStore.groups(keys, founders, (a, b) ->
                AddressHash.sameHousehold(store.homes.get(a), store.homes.get(b)));
        int[] ranks = ProdRules.teamRanks(group, created, ids);
        for (int i = 0; i < n; i++) RANKS.put(ids[i], ranks[i]);
    }

    // ---- popups and toasts ------------------------------------------------------------

    private static void minutePopups(Bourg b, ProdStore.Village v, Rt rt, long today) {
        // Fires once per epoch day at the first minute whose result reports the day done.
        if (RES.dayDone && v.popDay[0] != today) {
            v.popDay[0] = today;
            // Log entry kind 1 stores the top item and the day percent.
            v.note(new ProdStore.Entry(System.currentTimeMillis(), (byte) 1,
                    "", topItem(v, rt), ProdRules.percent(v.st, rt.ctx.dayMinutes)));
            toastOwners(b, topItem(v, rt), "Journee faite a " + b.name, madeLine(b, v, rt));
            // The fed popup is raised here too, if the garrison already ate today.
            if (!v.fed.isEmpty() && v.fedDay == today) garrisonPopup(b, v, today);
        }
        if (RES.pausedMask != 0 && v.popDay[1] != today) {
            v.popDay[1] = today;
            // Reports the lowest paused job. A mask of 0b10100 gives job 2.
            int job = Integer.numberOfTrailingZeros(RES.pausedMask);
            String who = job < JOB_NAMES.length ? JOB_NAMES[job] : "un metier";
            // "Reserve full" is chosen at 27 or more stacks; otherwise a single pile is full.
            boolean all = ProdRules.stacks(v.st, INFO) >= 27;
            v.note(new ProdStore.Entry(System.currentTimeMillis(), (byte) 2,
                    who, fullItem(v, rt, job), 0));
            toastOwners(b, fullItem(v, rt, job),
                    (all ? "Reserve pleine : " : "Pile pleine : ") + b.name,
                    Component.literal(all ? "27 piles prises : /village reserve"
                            : who + " attend : /village reserve").withStyle(ChatFormatting.GRAY));
        }
    }

    private static void garrisonPopup(Bourg b, ProdStore.Village v, long today) {
        // At most once per day, and only when something was eaten.
        if (v.popDay[2] == today || v.fed.isEmpty()) return;
        v.popDay[2] = today;
        String top = null;
        int topN = 0;
        int total = 0;
        // The top item is the one eaten most. A tie keeps the first one seen, and the total covers
        // every item.
        for (Map.Entry<String, Integer> e : v.fed.entrySet()) {
            total += e.getValue();
            if (e.getValue() > topN) {
                top = e.getKey();
                topN = e.getValue();
            }
        }
        v.note(new ProdStore.Entry(System.currentTimeMillis(), (byte) 3, "", top, total));
        MutableComponent line = Component.literal("Elle a mange ").withStyle(ChatFormatting.GRAY)
                .append(countOf(top, topN));
        // The count of the other items is appended only when more than one kind was eaten.
        if (v.fed.size() > 1) line.append(Component.literal(" +" + (total - topN))
                .withStyle(ChatFormatting.GRAY));
        toastOwners(b, top, "Garnison nourrie : " + b.name, line);
        dirty = true;
    }

    /** "24 pains, 16 morues" : the day's output, two lines at most. */
    private static Component madeLine(Bourg b, ProdStore.Village v, Rt rt) {
        MutableComponent c = Component.empty();
        List<ProdRules.Line> lines = new ArrayList<>(rt.ctx.lines);
        // Sorts a copy, most made first. Unlike rentreeLine, items are deduplicated by id, not by
        // noun.
        lines.sort((x, y) -> Integer.compare(ProdRules.made(v.st, y.item), ProdRules.made(v.st, x.item)));
        int shown = 0;
        Set<String> seen = new HashSet<>();
        for (ProdRules.Line l : lines) {
            int n = ProdRules.made(v.st, l.item);
            if (n <= 0 || !seen.add(l.item)) continue;
            // shown is raised before the test, so the third qualifying item reaches 3 and stops
            // the loop after two are shown.
            if (shown++ >= 2) break;
            if (shown > 1) c.append(Component.literal(", ").withStyle(ChatFormatting.GRAY));
            c.append(countOf(l.item, n));
        }
        // Nothing made but lines present means the whole output went to the garrison.
        if (shown == 0) {
            c.append(Component.literal("tout est parti a la garnison").withStyle(ChatFormatting.GRAY));
        }
        return c;
    }

    /** The line item made the most today. */
    private static String topItem(ProdStore.Village v, Rt rt) {
        String best = null;
        // Starting at -1 lets the first line win even with nothing made. The result is null only
        // when there are no lines.
        int n = -1;
        for (ProdRules.Line l : rt.ctx.lines) {
            int m = ProdRules.made(v.st, l.item);
            if (m > n) {
                n = m;
                best = l.item;
            }
        }
        return best;
    }

    /** An item of the job that reported the full pile. */
    private static String fullItem(ProdStore.Village v, Rt rt, int job) {
        // Returns the first line of the job, else the top item.
        for (ProdRules.Line l : rt.ctx.lines) if (l.job == job) return l.item;
        return topItem(v, rt);
    }

    private static MutableComponent countOf(String id, int n) {
        Item it = item(id);
        MutableComponent c = Component.literal(n + " ").withStyle(ChatFormatting.WHITE);
        // Uses the item's translated name, or the raw id when the item is unknown.
        return it != null ? c.append(it.getDescription().copy().withStyle(ChatFormatting.WHITE))
                : c.append(Component.literal(id == null ? "?" : id));
    }

    /** Toast to the online members of a village. */
    private static void toastOwners(Bourg b, String itemId, String title, Component line) {
        // Without a running server there is nobody to toast.
        MinecraftServer server = TownService.server();
        if (server == null) return;
        String icon = itemId != null ? RanksPopups.itemIcon(itemId)
                : RanksPopups.glyphIcon("\u2692", COLOR);
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if ((Object) p instanceof FakePlayer || !TownRequests.member(b, p)) continue;
            RanksPopups.toast(p, icon, Component.literal(title), line, COLOR);
        }
    }

    // ---- the Reserve panel protocol --------------------------------------------------

    /** Owners and staff. */
    private static boolean canView(ServerPlayer p, Bourg b) {
        // Collect rights or staff status are enough to see the panel.
        return TownService.canCollect(p, b) || TownService.isStaff(p);
    }

    private static int collectCode(ServerPlayer p, Bourg b, long lastMs) {
        // Spectators are treated like fake players for collecting.
        boolean fake = (Object) p instanceof FakePlayer || p.isSpectator();
        boolean same = TownService.sameDim(p, b);
        // Returns 0 when the collect is allowed. Any other code is turned into the refusal text by
        // ProdStore.reason in the view.
        return ProdStore.collectCheck(fake, TownService.canCollect(p, b), same,
                b.dist2(p.getX(), p.getZ()), b.radius, System.currentTimeMillis(), lastMs);
    }

    public static void handleAction(ServerPlayer p, BourgStockActionPacket msg) {
        // Every packet is ignored until the store is loaded, and fake players are always ignored.
        if (p == null || msg == null || store == null || (Object) p instanceof FakePlayer) return;
        BourgRegistry reg = BourgRegistry.get();
        Bourg b = reg != null ? reg.get(msg.bourgId()) : null;
        if (b == null) return;
        byte a = msg.action();
        // Open, toggle and help share a 250 ms per-player throttle. The now >= last test keeps a
        // clock that went backwards from blocking the player. Collects are throttled separately
        // through LAST_ACTION.
        if (a == 0 || a == 4 || a == 5) {
            long now = System.currentTimeMillis();
            Long last = LAST_SMALL.get(p.getUUID());
            if (last != null && now >= last && now - last < 250L) return;
            LAST_SMALL.put(p.getUUID(), now);
        }
        // Action codes: 0 open, 1 close, 2 collect all, 3 collect one item, 4 toggle, 5 start a
        // help on a figure.
        switch (a) {
            case 0 -> open(p, b, false);
            case 1 -> OPEN.remove(p.getUUID());
            case 2 -> collect(p, b, null);
            case 3 -> collect(p, b, msg.item());
            case 4 -> toggle(p, b, msg.value());
            case 5 -> {
                String no = startHelp(p, b, msg.value());
                if (no != null) TownBuildings.tell(p, no, ChatFormatting.YELLOW);
            }
            default -> {
                // unknown action: nothing to do
            }
        }
    }

    /** Pushes the full state and subscribes the viewer for 10 minutes. */
    static void open(ServerPlayer p, Bourg b, boolean screen) {
        // Refused viewers get a chat message and no subscription.
        if (!canView(p, b)) {
            TownBuildings.tell(p, "La Reserve de « " + b.name
                    + " » n'est visible que par son fondateur et son equipe.", ChatFormatting.RED);
            return;
        }
        // Keyed by player, so opening another village's panel replaces the earlier subscription.
        OPEN.put(p.getUUID(), new long[]{b.id, System.currentTimeMillis() + OPEN_MS});
        PacketDistributor.sendToPlayer(p, view(b, p, screen));
    }

    private static void collect(ServerPlayer p, Bourg b, /*Nullable*/ String only) {
        long now = System.currentTimeMillis();
        Long last = LAST_ACTION.get(p.getUUID());
        // A player with no recorded action passes 0 as the last time.
        int code = collectCode(p, b, last != null ? last : 0L);
        // A refusal answers with a fresh view and no message, so the client catches up with the
        // server's state.
        if (code != 0) {
            // anti-spam or state refusal: silent resync
            PacketDistributor.sendToPlayer(p, view(b, p, false));
            return;
        }
        // The time is recorded before any item moves, so the throttle applies even if nothing
        // fits.
        LAST_ACTION.put(p.getUUID(), now);
        ProdStore.Village v = store.villages.get(b.id);
        if (v == null) return;
        // Iterates over a copy of the keys, because give removes stock from the map being walked.
        List<String> ids = new ArrayList<>(v.st.stockView().keySet());
        int kinds = 0;
        int left = 0;
        for (String id : ids) {
            if (only != null && !only.equals(id)) continue;
            int have = v.st.stockOf(id);
            int got = give(p, v, id, have);
            if (got > 0) {
                kinds++;
                v.note(new ProdStore.Entry(now, (byte) 0,
                        p.getGameProfile().getName(), id, got));
                Ranks.LOGGER.info("[production] {} took {} x {} from the Reserve of village {}",
                        p.getGameProfile().getName(), got, id, b.id);
            }
            // left collects what stayed behind because the inventory was full.
            left += have - got;
        }
        if (kinds > 0) {
            dirty = true;
            // Collects are saved at once instead of waiting for the minute throttle.
            saveAsync(System.currentTimeMillis()); // collect: immediate save
            TownProdProbes.pilesChanged(b);
        }
        if (left > 0) TownBuildings.tell(p, "Ton inventaire est plein : le reste attend dans la Reserve.",
                ChatFormatting.YELLOW);
        pushViewers(b);
        // Subscribed viewers of this village were just refreshed by pushViewers, so only a player
        // without a subscription needs the direct send.
        if (!OPEN.containsKey(p.getUUID())) {
            // not subscribed: send the refreshed view once
            PacketDistributor.sendToPlayer(p, view(b, p, false));
        }
    }

    /** Gives up to {@code want} of one item; returns the amount placed. */
    private static int give(ServerPlayer p, ProdStore.Village v, String id, int want) {
        Item it = item(id);
        // An id that no longer names an item is purged whole from the reserve and reports 0
        // placed.
        if (it == null) { // reserve entry of an item that no longer exists
            Ranks.LOGGER.warn("[production] village {} : unknown item {} removed from the Reserve", v.id, id);
            ProdRules.take(v.st, id, Integer.MAX_VALUE);
            dirty = true;
            return 0;
        }
        int max = Math.max(1, it.getDefaultMaxStackSize());
        // Caps the amount at what room says fits, then adds it one stack at a time.
        int n = Math.min(want, room(p.getInventory(), it, max));
        int placed = 0;
        while (placed < n) {
            int chunk = Math.min(max, n - placed);
            ItemStack st = new ItemStack(it, chunk);
            // add shrinks st by what it placed, so the leftover count gives the amount actually
            // placed.
            p.getInventory().add(st); // adds what it can; the rest stays in st
            int ok = chunk - st.getCount();
            // Stops when nothing went in or a remainder is left, so the loop cannot spin on a full
            // inventory.
            if (ok <= 0) break;
            placed += ok;
            if (!st.isEmpty()) break; // inventory full
        }
        // Only what was placed leaves the reserve. broadcastChanges then pushes the new slots to
        // the client's open menu.
        if (placed > 0) ProdRules.take(v.st, id, placed);
        if (placed > 0) p.containerMenu.broadcastChanges();
        return placed;
    }

    /** How many units of the item fit in the main inventory. */
    private static int room(Inventory inv, Item it, int max) {
        int empty = 0;
        int partial = 0;
        int units = 0;
        // Only the main item list counts. Partial stacks must hold the same item with no component
        // changes, so that add merges into them.
        for (ItemStack s : inv.items) {
            if (s.isEmpty()) empty++;
            else if (s.getItem() == it && s.getComponentsPatch().isEmpty() && s.getCount() < max) {
                partial++;
                units += s.getCount();
            }
        }
        return ProdStore.room(max, empty, partial, units);
    }

    /** The one toggle: the garrison (editors only). */
    private static void toggle(ServerPlayer p, Bourg b, int value) {
        if (!TownService.canEdit(p, b)) return;
        // Bit 0 is the new state and the higher bits select the toggle. Only toggle 0, the
        // garrison, exists, so value 1 turns it on, value 0 off, and value 3 is ignored.
        int flag = value >> 1;
        boolean on = (value & 1) != 0;
        if (flag != 0) return;
        ProdStore.Village v = store.village(b.id, ProdStore.teamKey(b.team, b.founder), b.createdAt);
        // No save or push when the state is unchanged.
        if (v == null || v.garrison == on) return;
        v.garrison = on;
        dirty = true;
        pushViewers(b);
    }

    // ---- sync ---------------------------------------------------------------------

    /** Re-sends the view to every player with the panel currently open on this bourg. */
    private static void pushViewers(Bourg b) {
        // Returns before any lookup when nobody has a panel open.
        if (OPEN.isEmpty()) return;
        MinecraftServer server = TownService.server();
        if (server == null) return;
        long ms = System.currentTimeMillis();
        for (Map.Entry<UUID, long[]> e : OPEN.entrySet()) {
            // Expired subscriptions are skipped here even before housekeeping removes them.
            if (e.getValue()[0] != b.id || ms >= e.getValue()[1]) continue;
            ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
            if (p != null) PacketDistributor.sendToPlayer(p, view(b, p, false));
        }
    }

    private static BourgStockPacket view(Bourg b, ServerPlayer p, boolean screen) {
        ProdStore.Village v = store != null ? store.villages.get(b.id) : null;
        Rt rt = RT.get(b.id);
        // Passes 0 as the last action time, so the shown collect state does not depend on this
        // player's collect throttle.
        int code = collectCode(p, b, 0);
        boolean member = TownService.canCollect(p, b);
        boolean running = enabled() && TownDev.active(b) && (v == null || v.on);

        // Flag bits: 1 member, 2 can collect, 4 garrison on (or no record yet), 8 running, 16 open
        // as a screen, 32 garrison exists, 64 can edit.
        int flags = (member ? 1 : 0)
                | (code == 0 ? 2 : 0)
                | (v == null || v.garrison ? 4 : 0)
                | (running ? 8 : 0)
                | (screen ? 16 : 0)
                | (TownGarrison.prodNeeds(b.id) != null ? 32 : 0)
                | (TownService.canEdit(p, b) ? 64 : 0);

        List<BourgStockPacket.Line> items = new ArrayList<>();
        List<BourgStockPacket.Log> log = new ArrayList<>();
        int pct = 0;
        int rest = 0;
        int stacks = 0;
        int paused = 0;
        int gar = 0;
        if (v != null) {
            int minutes = dayMinutes();
            pct = ProdRules.percent(v.st, minutes);
            rest = ProdRules.restDays(v.st, minutes);
            stacks = ProdRules.stacks(v.st, INFO);
            paused = v.st.pausedMask;
            // The garrison count shows only for the current day; a stale day shows 0.
            gar = v.st.day == today() ? v.st.garrison : 0;
            lines(v, rt, items);
            // recent entries first, capped for the packet
            Iterator<ProdStore.Entry> it = v.log.descendingIterator();
            while (it.hasNext() && log.size() < 12) {
                ProdStore.Entry en = it.next();
                log.add(new BourgStockPacket.Log(en.at(), en.kind(), en.who(), en.item(), en.n()));
            }
        }

        // Each number is clamped to its packet field: short for percent and garrison, byte for
        // rest days, stacks and paused mask.
        return new BourgStockPacket(b.id, b.name, flags,
                ProdStore.reason(code),
                note(b, v, rt, running),
                (short) Math.min(Short.MAX_VALUE, pct),
                (byte) Math.min(127, rest),
                (byte) Math.min(127, stacks),
                (byte) paused,
                (short) Math.min(Short.MAX_VALUE, gar),
                items, log);
    }

    /** Reserve lines: stocked items first, then produced items with no stock (40 max). */
    private static void lines(ProdStore.Village v, Rt rt, List<BourgStockPacket.Line> out) {
        // Without runtime state, stocked items still show, with no cap and no production lines.
        List<ProdRules.Line> ls = rt != null ? rt.ctx.lines : Collections.emptyList();
        ProdRules.Ctx ctx = rt != null ? rt.ctx : null;
        for (Map.Entry<String, Integer> e : v.st.stockView().entrySet()) {
            // The 40-line cap is checked before each add. Stocked items come first and produced
            // items without stock fill the rest.
            if (out.size() >= 40) return;
            out.add(line(v, ctx, ls, e.getKey(), e.getValue()));
        }
        for (ProdRules.Line l : ls) {
            if (out.size() >= 40) return;
            // Zero-stock lines are added once per item, even when several lines produce it.
            if (v.st.stockOf(l.item) <= 0 && !contains(out, l.item)) {
                out.add(line(v, ctx, ls, l.item, 0));
            }
        }
    }

    private static boolean contains(List<BourgStockPacket.Line> out, String id) {
        for (BourgStockPacket.Line l : out) if (l.itemId().equals(id)) return true;
        return false;
    }

    /** State: 0 filling, 1 job paused, 2 at cap, 3 not produced. */
    private static BourgStockPacket.Line line(ProdStore.Village v, ProdRules.Ctx ctx,
                                              List<ProdRules.Line> ls, String id, int count) {
        // Cap is three days of the daily cap. A daily cap of 64 gives 192, and a count of 200 then
        // shows state 2.
        int perDay = ctx != null ? ProdRules.dailyCap(ctx, id) : 0;
        int cap = 3 * perDay;
        byte state = 0;
        int job = -1;
        for (ProdRules.Line l : ls) {
            if (l.item.equals(id)) {
                job = l.job;
                break;
            }
        }
        // States take precedence in order: not produced, then at cap, then job paused, then
        // filling.
        if (perDay <= 0) state = 3;
        else if (count >= cap) state = 2;
        else if (job >= 0 && (v.st.pausedMask & (1 << job)) != 0) state = 1;
        return new BourgStockPacket.Line(id, count, cap, ProdRules.made(v.st, id), perDay, state);
    }

    private static String note(Bourg b, ProdStore.Village v, Rt rt, boolean running) {
        // The checks follow the same gates as minuteOf, so the note names the first reason the
        // village is not producing.
        if (!enabled()) return "La production des villages est coupee sur ce serveur.";
        if (!TownDev.active(b)) return "Ce village n'a pas encore le developpement : il ne produit rien.";
        if (v != null && !v.on) return "Production suspendue par le staff.";
        if (rt == null || !TownDev.awake(b)) return "Le village dort : il travaille quand un joueur actif est dans le coin.";
        if (rt.ctx.lines.isEmpty()) return "Rien a produire : il faut un quai ou une berge, des ruches, des champs ou un enclos.";
        if (rt.present <= 0) return "Personne d'actif a moins de " + (b.radius + 32)
                + " blocs du mat : les habitants attendent.";
        return rt.present == 1 ? "1 joueur actif fait travailler le village."
                : rt.present + " joueurs actifs font travailler le village.";
    }

    // ---- helpers --------------------------------------------------------------------

    private static RanksConfig cfg() { return Ranks.getConfig(); }

    public static boolean enabled() {
        // Both switches must be on. A missing config means production is off.
        RanksConfig c = cfg();
        return c != null && c.isTownLifeEnabled() && c.isTownProdEnabled();
    }

    private static int dayMinutes() {
        RanksConfig c = cfg();
        // Falls back to 90 minutes when no config is loaded.
        return c != null ? c.getTownProdDayMinutes() : 90;
    }

    private static long today() {
        // Days since the epoch in the JVM's default time zone. Every daily limit and popup
        // compares against this value.
        return LocalDate.now().toEpochDay();
    }

    /** Item by id, null when unknown (mod missing) or air. */
    static Item item(String id) {
        // tryParse rejects malformed ids. Air is treated as unknown as well.
        ResourceLocation rl = id != null ? ResourceLocation.tryParse(id) : null;
        if (rl == null) return null;
        Item it = BuiltInRegistries.ITEM.getOptional(rl).orElse(null);
        return it == Items.AIR ? null : it;
    }

    /**
     * Content flags of an item from the common NeoForge tags: 1 ores,
     * 2 gems, 4 ingots, 8 raw materials, 0x10 nuggets, 0x20 storage blocks;
     * an unknown item gets 1.
     */
    private static int computeFlags(String id) {
        Item it = item(id);
        // Ids with no registered item get the ore flag 1.
        if (it == null) return 1;
        // Tags are tested on a one-item stack of the item.
        ItemStack h = new ItemStack(it);
        int f = 0;
        if (h.is(Tags.Items.ORES)) f |= 1;
        if (h.is(Tags.Items.GEMS)) f |= 2;
        if (h.is(Tags.Items.INGOTS)) f |= 4;
        if (h.is(Tags.Items.RAW_MATERIALS)) f |= 8;
        if (h.is(Tags.Items.NUGGETS)) f |= 0x10;
        if (h.is(Tags.Items.STORAGE_BLOCKS)) f |= 0x20;
        return f;
    }

    // ---- persistence ----------------------------------------------------------------

    private static void load() {
        // Starts from an empty store, so a missing file means a fresh start.
        loadFailed = false;
        store = new ProdStore();
        if (file == null || !Files.exists(file)) return;
        try {
            store = ProdStore.fromJson(JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8))
                    .getAsJsonObject());
        } catch (Exception ex) {
            // A failed parse leaves an empty store and sets loadFailed, so the first write moves
            // the bad file aside instead of overwriting it.
            loadFailed = true;
            store = new ProdStore();
            Ranks.LOGGER.error("[production] village_prod.json unreadable: starting empty", ex);
            return;
        }
        int dropped = 0;
        for (ProdStore.Village v : store.villages.values()) {
            // Removes stock entries of items no longer registered, logging one warning per dropped
            // item.
            for (String id : v.st.dropUnknown(k -> item(k) != null)) {
                dropped++;
                Ranks.LOGGER.warn("[production] village {} : unknown item {} ignored", v.id, id);
            }
        }
        for (ArrayDeque<ProdRules.State> q : store.teamProd.values()) {
            // Team records are cleaned the same way, but only drops from village stocks make the
            // store dirty.
            for (ProdRules.State s : q) s.dropUnknown(k -> item(k) != null);
        }
        if (dropped > 0) dirty = true;
        Ranks.LOGGER.info("[production] {} village(s), {} team record(s) loaded",
                store.villages.size(), store.teamProd.size());
    }

    private static void saveAsync(long ms) {
        if (file == null || store == null) return;
        // Serialised on the calling thread, so the IO thread never reads the live store. The file
        // is also captured, so a later reset of file cannot redirect the write.
        String json = GSON.toJson(store.toJson());
        Path f = file;
        // Cleared before the write is queued, so a change made while it runs marks the store dirty
        // again.
        dirty = false;
        lastSaveMs = ms;
        IO.execute(() -> writeNow(f, json));
    }

    /**
     * Synchronized so that writes cannot interleave, even if called from more than one thread.
     */
    private static synchronized void writeNow(Path f, String json) {
        try {
            // A file that failed to load is renamed to .bad, replacing any earlier .bad, before
            // its first overwrite. This happens only once per failed load.
            if (loadFailed && Files.exists(f)) {
                // keep the unreadable file aside before the first overwrite
                Files.move(f, f.resolveSibling(f.getFileName() + ".bad"), StandardCopyOption.REPLACE_EXISTING);
                loadFailed = false;
            }
            // Writes to a sibling temp file and then moves it over the target, so a crash
            // mid-write leaves the old file whole.
            Path tmp = f.resolveSibling(f.getFileName() + ".tmp");
            Files.writeString(tmp, json, StandardCharsets.UTF_8);
            try {
                Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ex) {
                // Falls back to a plain replacing move where atomic moves are not supported.
                Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException ex) {
            Ranks.LOGGER.error("[production] failed to save village_prod.json", ex);
        }
    }

    // ---- commands -------------------------------------------------------------------

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRegisterCommands(RegisterCommandsEvent e) {
        // Brigadier merges literals of the same name, so these add children to any other
        // registered "rank" or "village" trees. The admin branch requires permission level 2.
        e.getDispatcher().register(Commands.literal("rank")
                .then(Commands.literal("admin").requires(src -> src.hasPermission(2))
                        .then(Commands.literal("village").then(adminCommand()))));
        e.getDispatcher().register(Commands.literal("village")
                .then(Commands.literal("reserve").executes(ctx -> {
                    ServerPlayer p = ctx.getSource().getPlayer();
                    // Console sources have no player and fail quietly, as does any call before
                    // load.
                    if (p == null || store == null) return 0;
                    Bourg b = reserveOf(p);
                    if (b == null) {
                        ctx.getSource().sendFailure(
                                Component.literal("Tu n'as pas de village (pose d'abord un Mat du village)."));
                        return 0;
                    }
                    open(p, b, true);
                    return 1;
                })));
    }

    /** The viewable village the player stands in, else their oldest own village. */
    private static Bourg reserveOf(ServerPlayer p) {
        // Registry order decides among overlapping villages. The first viewable one within radius
        // + 8 of the player wins.
        BourgRegistry reg = BourgRegistry.get();
        if (reg == null) return null;
        Bourg own = null;
        for (Bourg b : reg.all()) {
            boolean view = canView(p, b);
            if (view && TownService.sameDim(p, b)) {
                double r = b.radius + 8;
                if (b.dist2(p.getX(), p.getZ()) <= r * r) return b;
            }
            // Otherwise the oldest village the player can collect from, by creation time.
            if (TownService.canCollect(p, b) && (own == null || b.createdAt < own.createdAt)) own = b;
        }
        return own;
    }

    private static LiteralArgumentBuilder<CommandSourceStack> adminCommand() {
        // Village ids start at 1 in the arguments. info without an id uses the nearest village.
        return Commands.literal("prod")
                .then(Commands.literal("info")
                        .executes(ctx -> info(ctx.getSource(), -1))
                        .then(Commands.argument("village", IntegerArgumentType.integer(1))
                                .executes(ctx -> info(ctx.getSource(),
                                        IntegerArgumentType.getInteger(ctx, "village")))))
                .then(Commands.literal("on")
                        .then(Commands.argument("village", IntegerArgumentType.integer(1))
                                .executes(ctx -> switchOne(ctx.getSource(),
                                        IntegerArgumentType.getInteger(ctx, "village"), true))))
                .then(Commands.literal("off")
                        .then(Commands.argument("village", IntegerArgumentType.integer(1))
                                .executes(ctx -> switchOne(ctx.getSource(),
                                        IntegerArgumentType.getInteger(ctx, "village"), false))));
    }

    /** The village by id, or the nearest one when id <= 0; reports failures. */
    private static Bourg target(CommandSourceStack src, int id) {
        BourgRegistry reg = BourgRegistry.get();
        if (reg == null || store == null) {
            src.sendFailure(Component.literal("Registre des villages non charge."));
            return null;
        }
        Bourg b;
        // Ids of 0 or below mean the nearest village to the player. A console source without an id
        // always fails.
        if (id > 0) {
            b = reg.get(id);
        } else {
            ServerPlayer p = src.getPlayer();
            b = p != null
                    ? TownService.nearest(p.serverLevel().dimension().location().toString(), p.getX(), p.getZ())
                    : null;
        }
        if (b == null) {
            src.sendFailure(Component.literal(id > 0 ? "Aucun village #" + id + " (voir /rank admin village liste)."
                    : "Aucun village proche (donne son numero)."));
        }
        return b;
    }

    private static int switchOne(CommandSourceStack src, int id, boolean on) {
        Bourg b = target(src, id);
        if (b == null) return 0;
        // Switching a village may create its record, so staff can suspend a village before its
        // first minute.
        ProdStore.Village v = store.village(b.id, ProdStore.teamKey(b.team, b.founder), b.createdAt);
        if (v == null) {
            src.sendFailure(Component.literal("Trop de villages enregistres."));
            return 0;
        }
        // Takes effect at the village's next minute. minuteOf returns early while it is off.
        v.on = on;
        dirty = true;
        Ranks.LOGGER.info("[production] {} switched village {} production {}",
                src.getTextName(), b.id, on ? "on" : "off");
        src.sendSuccess(() -> Component.literal("Production de \u00ab " + b.name + " \u00bb (#" + b.id + ") : "
                + (on ? "active" : "suspendue") + ".").withStyle(ChatFormatting.GOLD), true);
        pushViewers(b);
        return 1;
    }

    private static int info(CommandSourceStack src, int id) {
        Bourg b = target(src, id);
        if (b == null) return 0;
        // info never creates a record.
        ProdStore.Village v = store.villages.get(b.id);
        Rt rt = RT.get(b.id);
        Integer rank = RANKS.get(b.id);
        int minutes = dayMinutes();
        List<String> out = new ArrayList<>();
        out.add("Production de \u00ab " + b.name + " \u00bb (#" + b.id + ") : serveur " + (enabled() ? "on" : "off")
                + ", village " + (v != null && !v.on ? "off" : "on") + ", developpement "
                + (TownDev.active(b) ? "oui" : "non") + ", eveille " + (TownDev.awake(b) ? "oui" : "non")
                + ", rang d'equipe " + (rank != null ? String.valueOf(rank + 1) : "?"));
        if (rt != null) {
            out.add("Presents actifs : " + rt.present + " ; lignes : " + rt.ctx.lines + " ; transformateurs 0x"
                    + Integer.toHexString(rt.ctx.transformers) + " ; garnison "
                    + (rt.needs.garrison ? rt.needs.present + " soldats, stock " + rt.needs.stock : "non"));
        }
        if (v != null) {
            out.add("Jour " + v.st.day + " : " + v.st.raw + " min brutes, " + v.st.eff + " effectives ("
                    + ProdRules.percent(v.st, minutes) + " %), plafond " + v.st.cap + ", repos " + v.st.rest
                    + " min, pause 0x" + Integer.toHexString(v.st.pausedMask) + ", garnison " + v.st.garrison
                    + " rations");
            out.add("Reserve (" + ProdRules.stacks(v.st, INFO) + "/27 piles) : " + v.st.stockView());
        } else {
            out.add("Aucun enregistrement de production (jamais eveille avec le developpement).");
        }
        for (String l : out) {
            src.sendSuccess(() -> Component.literal(l).withStyle(ChatFormatting.GOLD), false);
        }
        return 1;
    }
}

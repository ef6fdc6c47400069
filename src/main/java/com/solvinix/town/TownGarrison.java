/*
 * Runs a garrison for each village: villagers are enlisted as soldiers, fed once per game day from
 * a designated granary chest, and equipped from an armory chest or, without one, from the granary.
 * The village's vigor line is then read from a snapshot frozen at that daily review. `second` runs
 * recruitment steps for every enabled garrison, and only while a player watches a village it
 * queues either a light refresh or the day's review. `tick` drains that queue one garrison per
 * call, so chest reads are spread over ticks. State lives in static maps keyed by village id and
 * is cleared by `init` and `stop`. Mutations set `dirty` and usually call `Entry.touch`, so cached
 * views and forced-trade arrays are rebuilt. Saving serializes on the server thread and writes
 * through a temp file on one background thread, keeping JSON fields this code does not know so
 * they are written back.
 */
package com.solvinix.town;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.solvinix.Ranks;
import com.solvinix.api.fx.RanksPopups;
import com.solvinix.compat.ftbchunks.FtbClaims;
import com.solvinix.config.RanksConfig;
import com.solvinix.network.town.BourgGarrisonActionPacket;
import com.solvinix.network.town.BourgGarrisonPacket;
import com.solvinix.network.town.BourgGarrisonPagePacket;
import com.solvinix.network.town.BourgRivalryPacket;
import com.solvinix.network.town.TownFigure;
import com.solvinix.network.town.TownNames;
import com.solvinix.town.sim.GarrisonRules;
import com.solvinix.town.sim.TradeRules;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * La garnison d'un village : des habitants leves en soldats, nourris par le
 * grenier designe, equipes par l'armurerie (ou le grenier), passes en revue
 * une fois par jour de jeu. La vigueur du village se lit sur la derniere revue.
 *
 * Etat persiste dans ranks/bourg_garnison.json du monde, ecrit atomiquement
 * sur un thread de fond.
 */
@EventBusSubscriber(modid = "ranks")
public final class TownGarrison {
    /**
     * All state is static; the class is never instantiated.
     */
    private TownGarrison() {}

    /** Format du fichier. */
    private static final int VERSION = 1;

    /**
     * Caps both the garrisons loaded from disk and those created by the open action at 512. It is
     * also the size at which the per-player LOGIN, LAST_ACTION and OPEN maps are wiped, and,
     * doubled, the village-keyed LAST_CLOSE map.
     */
    private static final int MAX_BOURGS = 512;
    /**
     * Upper bound for a garrison's target, for the soldiers read back from the file and for the
     * `lever` command argument.
     */
    private static final int MAX_SOLDIERS = 32;
    /**
     * retire drops veterans from the front of the list, the oldest additions, once this count is
     * exceeded.
     */
    private static final int MAX_VETERANS = 64;
    /**
     * The eaten log keeps at most 56 rows and at most 7 distinct game days (EATEN_DAYS); addEaten
     * enforces both limits.
     */
    private static final int MAX_EATEN = 56;
    private static final int EATEN_DAYS = 7;
    /**
     * Unused food units carried over from one review to the next are clamped to 10 by the review
     * and by the loader.
     */
    private static final int CREDIT_MAX = 10;
    /**
     * Ceiling for rations pushed in through addReserve; the loader clamps the stored reserve to
     * the same bound.
     */
    private static final int RESERVE_MAX = 100000;

    /**
     * Service points are clamped to this bound wherever they grow, and the `points` command
     * accepts values up to it.
     */
    private static final int POINTS_MAX = 30000;

    /**
     * One game day in ticks. The review day is now / 24000, so tick 50 000 belongs to day 2.
     */
    private static final long DAY_TICKS = 24_000L;
    /** Persistance : au plus toutes les 45 s, en thread de fond. */
    private static final long SAVE_EVERY = 900L;
    /** Rythme du planificateur (recrutement, departs). */
    private static final long STEP_TICKS = 200L;
    /**
     * Delay before another attempt when chests sit in unloaded chunks or a brawl is running. tick
     * waits three times this long after a review throws.
     */
    private static final long RETRY_TICKS = 200L;
    /** Un joueur regarde sa garnison : relecture legere toutes les 5 min. */
    private static final long REFRESH_TICKS = 6_000L;
    /**
     * A chest designation stays open for 1 200 ticks, the 60 s the player messages announce at 20
     * ticks per second.
     */
    private static final long PICK_TICKS = 1_200L;
    /** Anti-flood commun a tous les paquets garnison d'un joueur. */
    private static final long ACTION_TICKS = 10L;
    /**
     * Wall-clock window in which closing another container near the same village's chests does not
     * queue a second reread.
     */
    private static final long CLOSE_DEBOUNCE_MS = 5_000L;
    /** Une relecture manuelle par village et par minute (wall clock). */
    private static final long MANUAL_REFRESH_MS = 60_000L;
    /** Etats de service d'un ancien soldat gardes 30 jours. */
    private static final long VETERAN_MS = 30L * 24 * 3_600_000L;
    /**
     * A page opened with action 0 keeps receiving pushes for 10 minutes of wall time.
     */
    private static final long OPEN_MS = 600_000L;
    /**
     * Wall-clock day, used for the per-real-day service quota and for the once-a-day popups.
     */
    private static final long DAY_MS = 86_400_000L;

    /**
     * Time budget for one chest read, 2 ms. scan checks it only every 64 slots, so a read can
     * overrun it by up to 63 slot reads.
     */
    private static final long READ_BUDGET_NS = 2_000_000L;
    /**
     * RGB colour used both for the toast glyph and for the toast frame.
     */
    private static final int COLOR = 0x9A7B4F;

    /** Distance (au carre) a laquelle la fermeture d'un coffre relit le grenier. */
    private static final double CLOSE_RANGE2 = 64.0;

    /** Types de popup, un par jour chacun. */
    private static final int P_HUNGRY = 0, P_LEAVE = 1, P_RETURN = 2,
            P_PROMO = 3, P_FED = 4, P_MISSING = 5, P_TYPES = 6;

    /** Bits de l'equipement porte. */
    private static final int GB_REAL_WEAPON = 32;
    /**
     * Gear word layout, as equip builds it: bits 0..2 weapon code (1 sword, 2 axe, 3 bow, 4
     * crossbow, 5 trident, 6 mace), bit 3 shield, bit 4 arrows, bit 5 a real weapon, bit 6 helmet,
     * bit 7 legs.
     */
    private static final int GB_HELMET = 64;
    private static final int GB_LEGS = 128;
    /**
     * The torso lives in bits 8..10 as armour material + 1, so 0 means no chestplate. These 11
     * bits are why the loader masks gear with 0x7FF.
     */
    private static final int GB_TORSO_SHIFT = 8;

    /** Classes d'objet (bits 0..3) ; materiel d'armure dans les bits 4..6. */
    private static final int K_OTHER = 0;
    /**
     * Set by the garrison_refused tag or by the configured refused-food list. scan files food of
     * this class under refused instead of counting it as rations.
     */
    private static final int K_REFUSED = 1;
    private static final int K_SWORD = 2;
    private static final int K_AXE = 3;
    private static final int K_MACE = 4;
    private static final int K_TRIDENT = 5;
    private static final int K_BOW = 6;
    private static final int K_CROSSBOW = 7;
    private static final int K_SHIELD = 8;
    /**
     * Arrows are counted on their own; equip hands 16 of them to each archer.
     */
    private static final int K_ARROW = 9;
    private static final int K_HELMET = 10;
    private static final int K_CHEST = 11;
    private static final int K_LEGS = 12;
    /**
     * Material values index the six-slot helmet and chest arrays, ordered so takeBest can walk
     * from netherite down to leather.
     */
    private static final int M_LEATHER = 0;
    private static final int M_CHAIN = 1;
    private static final int M_IRON = 2;
    private static final int M_GOLD = 3;
    private static final int M_DIAMOND = 4;
    private static final int M_NETHERITE = 5;

    /**
     * The tags live under the ranks namespace. Item classes depend on them, which is why onTags
     * empties the CLASS cache on a data reload.
     */
    private static final TagKey<Item> REFUSED = tag("garrison_refused");
    private static final TagKey<Item> ARMOR = tag("garrison_armor");
    private static final TagKey<Item> MELEE = tag("garrison_melee");
    private static final TagKey<Item> RANGED = tag("garrison_ranged");

    /**
     * Builds an item tag key in the ranks namespace.
     */
    private static TagKey<Item> tag(String path) {
        return TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("ranks", path));
    }

    /**
     * May return null. Every caller then falls back to a literal default, for example a ration of
     * 3.
     */
    private static RanksConfig cfg() {
        return Ranks.getConfig();
    }

    /**
     * The garrison runs only when both the town-life switch and the garrison switch are on.
     */
    private static boolean enabled() {
        RanksConfig c = cfg();
        return c != null && c.isTownLifeEnabled() && c.isTownGarrisonEnabled();
    }

    /**
     * An entry counts as active only if it exists, has not been dissolved and the feature is
     * switched on.
     */
    private static boolean active(Entry e) {
        return e != null && e.enabled && enabled();
    }

    /**
     * Lookup filtered by active(). The public hooks go through it, so a dissolved garrison answers
     * as if it were absent.
     */
    private static Entry live(int bourgId) {
        Entry e = ENTRIES.get(bourgId);
        return active(e) ? e : null;
    }

    /** Vivres d'un soldat par jour. */
    private static int ration() {
        // Food units one soldier needs per review, 3 when no config is loaded.
        RanksConfig c = cfg();
        return c != null ? c.getTownGarrisonRation() : 3;
    }

    /**
     * Null when the registry is not available or the id is unknown; callers treat both the same
     * way.
     */
    private static Bourg bourg(int id) {
        BourgRegistry reg = BourgRegistry.get();
        return reg != null ? reg.get(id) : null;
    }

    // ---------------------------------------------------------------- types

    /** Un soldat du detachement, tel que le voit l'appelant. */
    public record SoldierSnapshot(int figId, String name, int grade, int gearMask, int moral) {}

    /** Un coffre designe (grenier ou armurerie). */
    record Chest(String dim, int x, int y, int z) {
        /**
         * Rebuilt on each call from the stored coordinates; the record itself holds only ints.
         */
        BlockPos pos() {
            return new BlockPos(x, y, z);
        }
    }

    /** Etat de service d'un ancien soldat, garde 30 jours au village. */
    static final class Veteran {
        /**
         * Villager index and stable seed together identify one person. enlist restores points only
         * when both match.
         */
        int fig;
        int seed;
        int pts;
        /** Meilleur grade atteint. */
        int best;
        /**
         * Wall-clock expiry in milliseconds; housekeeping removes veterans once it has passed.
         */
        long until;
    }

    /** Une ligne du registre des vivres consommes. */
    record Eaten(String item, int rations, long day, int nutrition) {}

    /** Derniere lecture du grenier, mise en cache pour la page. */
    static final class Summary {
        /**
         * Read state codes, as open and read set them: 0 no chest, 1 read, 2 not found or outside
         * the zone, 3 chunks not loaded, 4 read abandoned over budget.
         */
        byte gState = 0;
        byte aState = 0;
        String gLine = "";
        String aLine = "";
        int food;
        int ignored;
        List<BourgGarrisonPagePacket.FoodLine> foods = List.of();
        BourgGarrisonPagePacket.Gear gear =
                new BourgGarrisonPagePacket.Gear((short) 0, (short) 0, (short) 0, (short) 0,
                        (short) 0, (short) 0, (short) 0, (byte) 0, (byte) 0);
        /**
         * Starts far in the past so the first page open sees now - readAt > 600 and queues a read.
         * Half of Long.MIN_VALUE keeps that subtraction from overflowing.
         */
        long readAt = Long.MIN_VALUE / 2;
    }

    /** Un soldat. */
    static final class Soldier {
        /** Son numero d'habitant. */
        int fig;
        /**
         * Stable seed of the villager at enlistment; step retires the soldier once the roster seed
         * at that index differs.
         */
        int seed;
        /**
         * Starts as the rank-and-file trade 6. assignTrades switches it to 32 for the instructor
         * or 18 for archers.
         */
        int trade = 6;
        int pts;
        /**
         * Consecutive-hunger counter, capped at 99 and passed to GarrisonRules.hunger to decide
         * leave.
         */
        int hungry;
        /**
         * Days served with a meal; a day spent on leave does not count.
         */
        int days;
        /** Meilleur grade atteint. */
        int best;
        /**
         * Written by regrade from GarrisonRules.grades. rankOrder ranks grade 4 like grade 1; 2
         * and 3 are the sergeant and captain grades used by the promotion popups.
         */
        int grade;
        /**
         * Meal state from stateAfter: speed() treats 0 as faster and 2 as slower, and 3 is forced
         * while on leave.
         */
        int state = 1;
        /**
         * 3 is the instructor's post, set by assignTrades; 1 and 2 are the honour posts from
         * honourPosts; 0 is none.
         */
        int post;
        /** Equipement porte, bits GB_* (torse a partir de GB_TORSO_SHIFT). */
        int gear;
        /**
         * A soldier on leave stays enlisted but is absent: he does not eat first, is not equipped
         * and counts as away for the town.
         */
        boolean leave;
        /**
         * Game day of the last training point, so the barracks bonus is granted at most once per
         * day.
         */
        long lastTrain = -1L;
    }

    /** La garnison d'un village. */
    static final class Entry {
        /**
         * Village id; it is also the key in ENTRIES and the value stored in INDEX.
         */
        final int id;
        /**
         * Creation time of the village when the garrison was made. load drops an entry whose
         * village was recreated under the same id.
         */
        long created;
        /**
         * False after dissolution. The entry is kept, so veterans, uniform and chests survive a
         * later re-raise.
         */
        boolean enabled;
        /** Effectif cible choisi par le joueur. */
        int target = 4;
        /** Archers voulus. */
        int archers;
        /**
         * 0..3. Order 1 gives each served soldier an extra point, order 2 adds 4 to the review's
         * moral change, and other code reads it through order().
         */
        int order;

        /**
         * Uniform pattern 0..3, helmet style 1..3 and cape flag; view and skin read them.
         */
        int pat = 0;
        int helm = 1;
        boolean cape = true;

        /** Nom de la garde ("" = "La Garde de <bourg>"). */
        String name = "";
        /**
         * Index into BourgGarrisonPacket.CRIES, bounds-checked when set and when loaded.
         */
        int cry;

        /**
         * Food chest, and gear chest too when no armory is set; it appears in INDEX only while the
         * entry is enabled.
         */
        Chest granary;
        /** Facultatif ; absente = l'equipement se lit au grenier. */
        Chest armory;

        /**
         * Game day whose review has been consumed, -1 for none; second schedules a review while it
         * is below the current day.
         */
        long lastDay = -1;
        /**
         * Real day of the daysToday counter; review resets the counter when the real day changes.
         */
        long lastRealDay = -1;
        /**
         * Service days run during the current real day, compared with the configured maximum,
         * default 12.
         */
        int daysToday;

        /**
         * Garrison-wide morale, clamped to 20..100 on load; pages and popups show it.
         */
        int moral = 60;
        /**
         * Leftover food units from the last meal, spent before anything is taken from the granary.
         */
        int credit;
        /**
         * Rations pushed in from outside, drawn only when credit plus extracted food falls short.
         */
        int reserve;
        /**
         * Barracks capacity from GarrisonRules.barracks over the four place counts; one of the
         * limits in sizeMax.
         */
        int barracks = 2;
        /**
         * Population-share cap, lowered only at a review (hysteresis in updateCaps).
         */
        int popCap = 1;
        /** Places militaires comptees (hysteresis). */
        final int[] places = new int[4];
        /**
         * Rows of what was eaten in the last seven review days; they drive both the variety count
         * and the order in which foods are offered.
         */
        final List<Eaten> eaten = new ArrayList<>();
        /**
         * Each villager index appears at most once; the loader skips duplicates and enlist only
         * picks non-soldiers.
         */
        final List<Soldier> soldiers = new ArrayList<>();
        /**
         * Former soldiers' points and best grade, in insertion order, trimmed from the front by
         * retire.
         */
        final List<Veteran> veterans = new ArrayList<>();
        /** Intendant : un habitant sans uniforme. */
        int stewardFig = -1;
        /**
         * Seed of the steward when chosen; step releases the steward once the roster seed at that
         * index differs.
         */
        int stewardSeed;
        /**
         * Lifetime count of food units extracted and of reviews with service; persisted under
         * "stats".
         */
        long statMeals;
        long statDays;

        /** Position figee a la derniere revue : la vigueur la lit. */
        boolean reviewed;
        /**
         * Soldiers present at the last review. line() reads vigor from these frozen fields and not
         * from the live list.
         */
        int fPresent;
        /**
         * Average equipment tier times 10, from tierSum * 5 / present since tiers come doubled.
         */
        int fTierX10;
        boolean fCaptain;
        boolean fSergeant;
        /**
         * Morale as frozen at the review; cmdMoral also writes it so vigor follows at once.
         */
        int fMoral = 60;

        /** Moral avant la derniere revue (tendance). */
        int lastMoral = 60;

        /** Champs du fichier que cette version ne gere pas : gardes, reecrits. */
        JsonObject extra;

        /**
         * Cached chest summary shown on pages and in popups; updated by summarize.
         */
        final Summary sum = new Summary();

        /** Planificateur (jamais persiste). */
        long stepAt;
        /**
         * Tick at which today's review may run, staggered by village id; -1 while no review is
         * pending.
         */
        long dueAt = -1;
        /**
         * No refresh or review is queued before this tick.
         */
        long retryAt;
        /**
         * Tick of the next light refresh while a player watches.
         */
        long refreshAt;
        /**
         * Wall time of the last manual refresh (action 13); gates it to once a minute.
         */
        long manualRefreshMs;
        /**
         * Marks the garrison as already in QUEUE, so enqueue merges requests instead of adding the
         * id twice.
         */
        boolean queued;
        boolean queuedReview;

        /** Change des qu'un soldat bouge : cle des caches et des vues. */
        int revision;
        /**
         * Cached forcedTrades result, reused while forcedCount and forcedRev match the call.
         */
        int[] forced;
        int forcedCount = -1;
        int forcedRev = -1;
        /**
         * One byte per villager index, 0..99: -1 outside the garrison, the soldier's state, 3 on
         * leave, 4 steward.
         */
        final byte[] figState = newFigState();
        /** Jour reel (+1) du dernier popup de chaque type. */
        final long[] popDay = new long[P_TYPES];
        /**
         * Cached view packet, cleared by touch.
         */
        BourgGarrisonPacket view;

        /**
         * Fields keep their declared defaults; readEntry or the raise paths fill the rest.
         */
        Entry(int id) {
            this.id = id;
        }

        /**
         * Linear scan, which stays cheap with at most 32 soldiers.
         */
        Soldier soldier(int fig) {
            for (Soldier s : soldiers) {
                if (s.fig == fig) return s;
            }
            return null;
        }

        /** Invalide les caches et recalcule l'etat par habitant. */
        void touch() {
            // Bumping the revision invalidates the forcedTrades cache; dropping the view forces
            // view() to rebuild.
            revision++;
            view = null;
            Arrays.fill(figState, (byte) -1);
            for (Soldier s : soldiers) {
                if (s.fig >= 0 && s.fig < figState.length) {
                    figState[s.fig] = (byte) (s.leave ? 3 : s.state);
                }
            }
            // The steward is written after the soldiers, so its value 4 wins if an index were
            // listed twice.
            if (stewardFig >= 0 && stewardFig < figState.length) {
                figState[stewardFig] = 4;
            }
        }
    }

    /** Etat par habitant (-1 hors garnison). */
    private static byte[] newFigState() {
        // 100 slots, matching the population bound min(100, effective) used everywhere else.
        byte[] a = new byte[100];
        Arrays.fill(a, (byte) -1);
        return a;
    }

    /** Une designation de coffre en cours (60 s). */
    record Pick(int bourgId, boolean armory, long until) {}

    /**
     * Insertion order keeps the save file order and the scheduler's iteration order stable.
     */
    private static final Map<Integer, Entry> ENTRIES = new LinkedHashMap<>();
    /** Index "coffre -> village" : un coffre ne sert qu'a un seul village. */
    private static final Map<GlobalPos, Integer> INDEX = new HashMap<>();
    /**
     * At most one open designation per player; removed on success, expiry, dimension change, death
     * or logout.
     */
    private static final Map<UUID, Pick> PICKS = new HashMap<>();
    /** Fenetres garnison ouvertes (bourgId, expiration). */
    private static final Map<UUID, long[]> OPEN = new HashMap<>();
    /**
     * Tick of the player's last action; used for the 10-tick flood guard.
     */
    private static final Map<UUID, Long> LAST_ACTION = new HashMap<>();
    /**
     * Wall time of the last chest-close reread per village.
     */
    private static final Map<Integer, Long> LAST_CLOSE = new HashMap<>();
    /** Popups differes apres la connexion. */
    private static final Map<UUID, Long> LOGIN = new HashMap<>();
    /**
     * Village ids waiting for a chest read; tick takes one per call.
     */
    private static final ArrayDeque<Integer> QUEUE = new ArrayDeque<>();
    /** Cache de classe par objet ; vide a chaque rechargement des donnees. */
    private static final Map<Item, Integer> CLASS = new IdentityHashMap<>();

    /**
     * Set by init, cleared by stop; saveAsync and writeNow do nothing while it is null.
     */
    private static Path file;
    /**
     * Set by every mutation; second saves when it is set and 900 ticks have passed.
     */
    private static boolean dirty;
    /** Fichier present mais illisible : mis de cote en .bad a la sauvegarde. */
    private static volatile boolean loadFailed;
    /**
     * Game tick of the last save, for the save throttle.
     */
    private static long lastSave;

    // ------------------------------------------------------------ cycle serveur

    /** Champs de la racine que cette version ne gere pas. */
    private static JsonObject rootExtra;

    /**
     * State is cleared first so a second world start does not inherit the previous world's
     * garrisons.
     */
    public static void init(MinecraftServer server) {
        clearAll();
        // Stored under <world>/ranks next to the mod's other files; a failure to create the
        // directory is only logged.
        Path base = server.getWorldPath(LevelResource.ROOT).resolve("ranks");
        try {
            Files.createDirectories(base);
        } catch (IOException e) {
            Ranks.LOGGER.error("[garnison] cannot create the ranks directory", e);
        }
        file = base.resolve("bourg_garnison.json");
        // The index is rebuilt after loading because it is derived from the entries' chests.
        load();
        rebuildIndex();
        // With the feature off, military trades are handed back to the roster so the villagers
        // work normally; the entries themselves stay untouched for a later re-enable.
        if (!enabled()) {
            // Garnison desactivee : les metiers militaires sont rendus au roster.
            for (Entry e : ENTRIES.values()) {
                Bourg b = bourg(e.id);
                for (Soldier s : e.soldiers) release(b, s.fig);
                release(b, e.stewardFig);
            }
        }
    }

    /**
     * Writes synchronously by waiting on the IO thread, so the file is on disk before the world
     * closes. It also writes when the load failed, so the unreadable file gets moved aside.
     */
    public static void stop() {
        Path f = file;
        if (f != null && (dirty || loadFailed)) {
            String json = serialize();
            try {
                IO.submit(() -> writeNow(f, json)).get();
            } catch (Exception e) {
                Ranks.LOGGER.error("[garnison] final save of bourg_garnison.json failed", e);
            }
        }
        // Runs even when the final save fails, so nothing carries into the next world.
        clearAll();
        file = null;
    }

    /**
     * The file path is left alone; stop clears it separately after this.
     */
    private static void clearAll() {
        ENTRIES.clear();
        INDEX.clear();
        PICKS.clear();
        OPEN.clear();
        LAST_ACTION.clear();
        LAST_CLOSE.clear();
        LOGIN.clear();
        QUEUE.clear();
        CLASS.clear();
        rootExtra = null;
        dirty = false;
    }

    // ---------------------------------------------------------- planificateur

    /**
     * Appele chaque seconde. La revue du jour et les relectures ne se font que
     * pour un village regarde par un joueur ; l'echeance est dephasee par village.
     */
    public static void second(long now) {
        // Wall time for OPEN expiry, which is kept in milliseconds unlike the game ticks in now.
        long ms = System.currentTimeMillis();
        if (enabled()) {
            // Current game day, compared with lastDay to decide whether today's review is pending.
            long day = now / DAY_TICKS;
            for (Entry e : ENTRIES.values()) {
                if (!e.enabled) continue;
                Bourg b = bourg(e.id);
                if (b == null) continue;
                // Steps every 200 ticks. The second test also fires when game time went back by
                // more than 200 ticks: stepAt set to 1 200 at tick 1 000 and now 700 gives 700 <
                // 800.
                if (now >= e.stepAt || now < e.stepAt - STEP_TICKS * 2) {
                    e.stepAt = now + STEP_TICKS;
                    step(e, b, now);
                }
                // Without viewers no review happens at all, so lastDay falls behind and the review
                // catches up on the next visit.
                if (viewers(e.id).isEmpty()) {
                    // Personne ne regarde : ni revue ni relecture.
                    e.dueAt = -1;
                    continue;
                }
                // An item already queued or a retry delay still pending waits.
                if (e.queued || now < e.retryAt) continue;
                if (e.lastDay < day) {
                    // Staggers reviews by id: floorMod(id, 20) * 20 ticks, so village 7 waits 140
                    // ticks and the longest wait is 380.
                    if (e.dueAt < 0) e.dueAt = now + Math.floorMod(e.id, 20) * 20L;
                    if (now >= e.dueAt) enqueue(e, true);
                } else if (now >= e.refreshAt) {
                    enqueue(e, false);
                }
            }
            // Drops expired picks, and also picks whose deadline sits more than 1 200 ticks beyond
            // its creation time, which happens after game time went back.
            if (!PICKS.isEmpty()) PICKS.values().removeIf(p -> now >= p.until() || now < p.until() - PICK_TICKS * 2);
            if (!OPEN.isEmpty()) OPEN.values().removeIf(o -> ms >= o[1]);
            if (!LOGIN.isEmpty()) loginPopups(now);
            // now / 20 counts seconds; the remainder 7 out of 600 fires once every 10 minutes of
            // game time.
            if (Math.floorMod(now / 20L, 600) == 7) housekeeping(ms);
        }
        // Saves at most every 900 ticks; now < lastSave restarts the throttle after game time went
        // back.
        if (dirty && (now - lastSave >= SAVE_EVERY || now < lastSave)) {
            lastSave = now;
            saveAsync();
        }
    }

    /** Une garnison par tick : une revue lit vraiment les coffres. */
    public static void tick(long now) {
        // Reviews are spread over ticks: each call reads at most one garrison's chests.
        if (QUEUE.isEmpty()) return;
        Integer id = QUEUE.poll();
        Entry e = id != null ? ENTRIES.get(id) : null;
        if (e == null) return;
        // The flags are read and cleared before the work, so a request made during the review
        // queues anew.
        boolean review = e.queuedReview;
        e.queued = false;
        e.queuedReview = false;
        Bourg b = bourg(e.id);
        // The village or garrison may have vanished or been dissolved while queued.
        if (b == null || !active(e)) return;
        try {
            if (review) review(e, b, now, false);
            else refresh(e, b, now);
        } catch (RuntimeException ex) {
            Ranks.LOGGER.error("[garnison] bourg {} : review failed", e.id, ex);
            // A failed review is retried after 600 ticks rather than on the next second.
            e.retryAt = now + RETRY_TICKS * 3;
        }
    }

    /**
     * A refresh request merged into a queued review stays a review; a review request upgrades a
     * queued refresh.
     */
    private static void enqueue(Entry e, boolean review) {
        if (e.queued) {
            e.queuedReview |= review;
            return;
        }
        e.queued = true;
        e.queuedReview = review;
        QUEUE.add(e.id);
    }

    /**
     * Soldiers are not released here; every map that references the id drops it, and dirty is set
     * only when an entry existed.
     */
    public static void onBourgRemoved(Bourg b) {
        if (b == null) return;
        Entry e = ENTRIES.remove(b.id);
        if (e != null) dirty = true;
        INDEX.values().removeIf(v -> v == b.id);
        PICKS.values().removeIf(p -> p.bourgId() == b.id);
        LAST_CLOSE.remove(b.id);
        QUEUE.removeIf(v -> v == b.id);
    }

    /** Connexion : les popups du proprietaire partent un peu plus tard. */
    public static void onLogin(ServerPlayer p) {
        if (!enabled() || p == null) return;
        // Crude size guard: past 512 pending logins the whole map is dropped.
        if (LOGIN.size() > MAX_BOURGS) LOGIN.clear();
        // The owner's summary toasts fire about 80 ticks after login; loginPopups sends them.
        LOGIN.put(p.getUUID(), TownService.now() + 80L);
    }

    /**
     * Drops every per-player record so a disconnected player leaves nothing pending.
     */
    public static void onLogout(UUID player) {
        PICKS.remove(player);
        OPEN.remove(player);
        LAST_ACTION.remove(player);
        LOGIN.remove(player);
    }

    /**
     * Only villages that ever had a garrison send a view after a snapshot.
     */
    public static void afterSnapshot(Bourg b, ServerPlayer p) {
        if (b == null || p == null || !ENTRIES.containsKey(b.id)) return;
        sendView(b, p);
    }

    /**
     * With no entry, view(null, b) returns the empty packet, which clears any garrison the client
     * still shows.
     */
    public static void sendView(Bourg b, ServerPlayer p) {
        if (b == null || p == null) return;
        PacketDistributor.sendToPlayer(p, view(ENTRIES.get(b.id), b));
    }

    /** Rechargement des donnees : la classe d'un objet depend des tags. */
    @SubscribeEvent
    public static void onTags(TagsUpdatedEvent e) {
        // Only a server data reload re-evaluates tags for item classes; other tag syncs keep the
        // cache.
        if (e.getUpdateCause() != TagsUpdatedEvent.UpdateCause.SERVER_DATA_LOAD) return;
        CLASS.clear();
    }

    // ----------------------------------------------------------------- events

    /** Changer de dimension annule la designation en cours. */
    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        // The toast goes only when a designation was actually cancelled.
        if (PICKS.remove(e.getEntity().getUUID()) != null && e.getEntity() instanceof ServerPlayer p) {
            toast(p, "Designation annulee", "Tu as change de dimension.");
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent e) {
        // Dying cancels a pending designation silently.
        if (e.getEntity() instanceof ServerPlayer p) PICKS.remove(p.getUUID());
    }

    /** Designation d'un coffre par clic droit. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRightClick(PlayerInteractEvent.RightClickBlock e) {
        // Cheap exit first: with no designation pending anywhere, ordinary clicks skip all further
        // lookups.
        if (e.getLevel().isClientSide() || PICKS.isEmpty()) return;
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        Pick pick = PICKS.get(p.getUUID());
        if (pick == null) return;
        long now = TownService.now();
        // An expired pick is dropped and the click proceeds normally.
        if (now >= pick.until()) {
            PICKS.remove(p.getUUID());
            return;
        }
        // Capability lookup needs a server level.
        if (!(e.getLevel() instanceof ServerLevel level)) return;
        Bourg b = bourg(pick.bourgId());
        Entry en = ENTRIES.get(pick.bourgId());
        // Village or entry gone: the pick is stale.
        if (b == null || en == null) {
            PICKS.remove(p.getUUID());
            return;
        }
        BlockPos pos = e.getPos();
        // Seul un bloc avec inventaire peut etre designe.
        IItemHandler h;
        // Guarded because a broken block capability must not break right-clicking.
        try {
            h = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, null);
        } catch (RuntimeException ex) {
            h = null;
        }
        // Blocks without an inventory are ignored and the click goes through, with the pick still
        // pending.
        if (h == null) return;
        // Le clic est consomme : le coffre ne s'ouvre pas.
        e.setCanceled(true);
        e.setCancellationResult(InteractionResult.SUCCESS);
        // Refused chests still consume the click, so the chest does not open while the player is
        // choosing.
        String refuse = pickRefusal(level, b, pos, pick.armory());
        if (refuse != null) {
            // La designation reste active : le joueur peut retenter.
            toast(p, pick.armory() ? "Armurerie refusee" : "Grenier refuse", refuse);
            return;
        }
        PICKS.remove(p.getUUID());
        // The dimension stored is the village's; pickRefusal already required the two to match.
        Chest c = new Chest(b.dim, pos.getX(), pos.getY(), pos.getZ());
        if (pick.armory()) en.armory = c;
        else en.granary = c;
        // The new chest enters INDEX at once, so another village can no longer claim it.
        rebuildIndex();
        en.touch();
        dirty = true;
        String line = chestLine(level, b, c);
        toast(p, pick.armory() ? "Armurerie de la garnison" : "Grenier de la garnison", line);
        // A light read fills the page summary for the new chest.
        enqueue(en, false);
        changed(en, b, true);
    }

    /** Pourquoi ce coffre ne peut pas servir, ou null. */
    private static String pickRefusal(ServerLevel level, Bourg b, BlockPos pos, boolean armory) {
        // Checks run in order: dimension, village radius, claim team, use by another village, same
        // chest for both roles.
        if (!level.dimension().location().toString().equals(b.dim)) {
            return "Ce coffre n'est pas dans la dimension du village.";
        }
        // Horizontal distance from the block centre; with radius 32 a chest 33 blocks out is
        // refused.
        if (b.dist2(pos.getX() + 0.5, pos.getZ() + 0.5) > (double) b.radius * b.radius) {
            return "Ce coffre est hors de la zone du village.";
        }
        // The claim check applies only to non-staff villages with a team and only when FTB Chunks
        // is loaded; >> 4 turns block coordinates into chunk coordinates.
        if (!b.staff && b.team != null && TownService.ftbLoaded()) {
            UUID t = FtbClaims.teamAt(level, pos.getX() >> 4, pos.getZ() >> 4);
            if (!b.team.equals(t)) return "Ce coffre n'est pas dans un claim de ton equipe.";
        }
        // Refuses a chest already indexed for a different village; one already indexed for this
        // village is accepted.
        Integer other = INDEX.get(GlobalPos.of(level.dimension(), pos.immutable()));
        if (other != null && other != b.id) return "Ce coffre sert deja a un autre village.";
        Entry e = ENTRIES.get(b.id);
        if (e != null) {
            // Compares against the chest held in the other role of the same garrison.
            Chest same = armory ? e.granary : e.armory;
            if (same != null && same.x() == pos.getX() && same.y() == pos.getY() && same.z() == pos.getZ()) {
                // Un meme coffre en grenier et en armurerie compterait l'equipement deux fois.
                return armory ? "C'est deja le grenier : l'equipement y est lu sans armurerie."
                        : "C'est deja l'armurerie.";
            }
        }
        return null;
    }

    /**
     * Un joueur ferme un conteneur pres d'un coffre indexe : le village
     * concerne est relu. Le debounce porte sur le village, pas sur le joueur.
     */
    @SubscribeEvent
    public static void onContainerClose(PlayerContainerEvent.Close e) {
        // Any closed container triggers the check, so the empty-index and enabled tests come
        // first.
        if (INDEX.isEmpty() || !(e.getEntity() instanceof ServerPlayer p) || !enabled()) return;
        String dim = p.serverLevel().dimension().location().toString();
        long ms = System.currentTimeMillis();
        for (var en : INDEX.entrySet()) {
            GlobalPos gp = en.getKey();
            if (!gp.dimension().location().toString().equals(dim)) continue;
            BlockPos bp = gp.pos();
            // 3D squared distance from the player to the chest centre, compared with 64, which is
            // 8 blocks.
            double dx = p.getX() - (bp.getX() + 0.5), dy = p.getY() - (bp.getY() + 0.5), dz = p.getZ() - (bp.getZ() + 0.5);
            if (dx * dx + dy * dy + dz * dz > CLOSE_RANGE2) continue;
            Long last = LAST_CLOSE.get(en.getValue());
            // The ms - last >= 0 test keeps a wall clock set back from blocking rereads forever.
            if (last != null && ms - last >= 0 && ms - last < CLOSE_DEBOUNCE_MS) continue;
            // Crude size guard on the debounce map.
            if (LAST_CLOSE.size() > MAX_BOURGS * 2) LAST_CLOSE.clear();
            LAST_CLOSE.put(en.getValue(), ms);
            // The debounce is stamped even if the garrison is not live.
            Entry entry = live(en.getValue());
            if (entry != null) enqueue(entry, false);
        }
    }

    // -------------------------------------------------------- index et lecture

    private static void rebuildIndex() {
        // Only enabled garrisons hold chests, so a dissolved one frees its chests for others.
        INDEX.clear();
        for (Entry e : ENTRIES.values()) {
            if (!e.enabled) continue;
            index(e.granary, e.id);
            index(e.armory, e.id);
        }
    }

    /** Le coffre designe a-t-il ete repris par une autre garnison ? */
    private static boolean stolen(Chest c, int id) {
        // An unparsable dimension counts as stolen, which makes the raise action drop the chest.
        if (c == null) return false;
        ResourceLocation rl = ResourceLocation.tryParse(c.dim());
        if (rl == null) return true;
        Integer o = INDEX.get(GlobalPos.of(ResourceKey.create(Registries.DIMENSION, rl), c.pos()));
        return o != null && o != id;
    }

    /**
     * putIfAbsent leaves an existing claim in place.
     */
    private static void index(Chest c, int id) {
        if (c == null) return;
        ResourceLocation rl = ResourceLocation.tryParse(c.dim());
        if (rl == null) return;
        INDEX.putIfAbsent(GlobalPos.of(ResourceKey.create(Registries.DIMENSION, rl), c.pos()), id);
    }

    // -------------------------------------------------------------- contrat

    /**
     * Metier force des soldats et de l'intendant d'un village, indexe par
     * habitant. Cache invalide par la revision.
     */
    public static int[] forcedTrades(Bourg b, int count) {
        // Callers get null when no live garrison has soldiers or a steward, or when count is not
        // positive.
        Entry e = b != null ? live(b.id) : null;
        if (e == null || (e.soldiers.isEmpty() && e.stewardFig < 0) || count <= 0) return null;
        // The same array is returned while neither the revision nor the requested length changed,
        // so callers must not modify it.
        if (e.forced != null && e.forcedCount == count && e.forcedRev == e.revision) {
            return e.forced;
        }
        // -1 leaves the villager's own trade.
        int[] out = new int[count];
        Arrays.fill(out, -1);
        for (Soldier s : e.soldiers) {
            if (s.fig >= 0 && s.fig < count) out[s.fig] = s.trade;
        }
        // The steward gets trade 36.
        if (e.stewardFig >= 0 && e.stewardFig < count) out[e.stewardFig] = 36;
        e.forced = out;
        e.forcedCount = count;
        e.forcedRev = e.revision;
        return out;
    }

    /** Ajoute les soldats en permission au jeu des absents. */
    public static void orLeave(int bourgId, BitSet away) {
        // Adds on-leave soldiers to the caller's away set; indices outside 0..99 are skipped.
        Entry e = live(bourgId);
        if (e == null || away == null) return;
        for (Soldier s : e.soldiers) {
            if (s.leave && s.fig >= 0 && s.fig < 100) away.set(s.fig);
        }
    }

    /**
     * -1 means no live garrison; otherwise the 0..3 order set through action 4.
     */
    public static int order(int bourgId) {
        Entry e = live(bourgId);
        return e == null ? -1 : e.order;
    }

    /** Etat de service d'un habitant (-1 hors garnison). */
    public static int soldierState(int bourgId, int figId) {
        // Reads the figState table that touch rebuilds; out-of-range ids give -1.
        Entry e = live(bourgId);
        if (e == null || figId < 0 || figId >= e.figState.length) return -1;
        return e.figState[figId];
    }

    /**
     * Adjusts a base speed by meal state: state 0 makes base 3 into 4, state 2 makes it 2 and
     * never goes below 1; leave, steward and non-soldiers keep base.
     */
    public static int speed(int bourgId, int figId, int base) {
        int st = soldierState(bourgId, figId);
        if (st == 0) return base + 1;
        if (st == 2) return Math.max(1, base - 1);
        return base;
    }

    /**
     * Reads ENTRIES directly, so a dissolved garrison still reports its revision.
     */
    public static int revision(int bourgId) {
        Entry e = ENTRIES.get(bourgId);
        return e == null ? 0 : e.revision;
    }

    // --------------------------------------------------------- recensement

    /** Grenier et armurerie du village, en quadruplets (kind, x, y, z) dans out. */
    public static int censusPlaces(Bourg b, int[] out) {
        // out needs room for two quadruplets; only chests in the village's dimension are reported,
        // and the count of quadruplets is returned.
        Entry e = b != null ? live(b.id) : null;
        if (e == null || out == null || out.length < 8) return 0;
        int n = 0;
        if (e.granary != null && e.granary.dim().equals(b.dim)) {
            // Kind 42 marks the granary and kind 43 the armory in the census.
            n = quad(out, n, 42, e.granary);
        }
        if (e.armory != null && e.armory.dim().equals(b.dim)) {
            n = quad(out, n, 43, e.armory);
        }
        return n;
    }

    /**
     * Writes one (kind, x, y, z) at slot n and returns n + 1.
     */
    private static int quad(int[] out, int n, int kind, Chest c) {
        out[n * 4] = kind;
        out[n * 4 + 1] = c.x();
        out[n * 4 + 2] = c.y();
        out[n * 4 + 3] = c.z();
        return n + 1;
    }

    // --------------------------------------------------------------- vigueur

    /** Ligne de vigueur du village. */
    public record GarrisonLine(int pts, String label, String tip, int soldiers, int equip, int officers, int moral) {
        /** Une vraie garnison (et non la milice) : la ligne peut se detailler. */
        public boolean garrison() { return moral >= 0; }
    }

    /**
     * Without a live garrison the line is the militia line with moral -1, which garrison() reads
     * as "not a garrison".
     */
    public static GarrisonLine line(Bourg b, int militiaGuards) {
        int g = GarrisonRules.militiaLine(militiaGuards);
        Entry e = b != null ? live(b.id) : null;
        if (e == null) {
            return new GarrisonLine(g, "Gardes", militiaGuards + " garde(s) : les gardes sont les meilleurs bagarreurs.",
                    0, 0, 0, -1);
        }
        // Population is clamped to 100 to match the villager index range.
        int pop = Math.min(100, TownPool.effective(b));
        // The garrison never rates below the better of the militia line and the militia floor for
        // this population.
        int militia = Math.max(g, GarrisonRules.militiaFloor(pop));
        // Before any review, or with nobody present at the last one, the garrison is worth the
        // militia.
        if (!e.reviewed || e.fPresent <= 0) {
            // Jamais revue ou personne a l'appel : la garnison vaut la milice.
            return new GarrisonLine(militia, "Garnison", "plancher milice", 0, 0, 0, e.fMoral);
        }
        // La vigueur lit la position figee a la derniere revue.
        int eff = GarrisonRules.effectifPts(e.fPresent);
        // Equipment points come from the frozen average tier times 10.
        int eq = GarrisonRules.equipPts(e.fTierX10);
        int off = GarrisonRules.officerPts(e.fCaptain, e.fSergeant);
        RanksConfig c = cfg();
        // Raw strength is capped by the configured vigor cap, 14 by default.
        int raw = GarrisonRules.raw(eff, eq, off, c != null ? c.getTownGarrisonVigorCap() : 14);
        // Morale scales the raw figure, and the militia value acts as a floor.
        int pts = GarrisonRules.vigor(raw, e.fMoral, militia);
        // The tip names the militia floor only when it replaced a positive raw value.
        String tip = e.fPresent + " soldat(s) (" + eff + "), equipement (" + eq
                + "), officiers (" + off + "), moral " + e.fMoral
                + (pts == militia && raw > 0 ? " ; plancher milice" : "");
        // Tooltips are clipped to 80 characters.
        return new GarrisonLine(pts, "Garnison", clip(tip, 80), e.fPresent, eq, off, e.fMoral);
    }

    /** Le capitaine present, ou -1. */
    public static int championFig(int bourgId) {
        // Returns the first present soldier with grade 3 in list order.
        Entry e = live(bourgId);
        if (e == null) return -1;
        for (Soldier s : e.soldiers) {
            if (!s.leave && s.grade == 3) return s.fig;
        }
        return -1;
    }

    /** Fin de joute : points de service aux jouteurs, moral en cas de victoire. */
    public static void onJouteEnd(int bourgId, int[] figIds, int eventsWon, boolean won) {
        // gain = 3 + 2 * clamp(eventsWon, 0, 10): 2 events won give 7, and the most is 23.
        Entry e = live(bourgId);
        if (e == null) return;
        int gain = 3 + 2 * Math.max(0, Math.min(10, eventsWon));
        // Nothing to record when no jouster is a soldier and the joust was lost.
        if (!serviceGain(e, figIds, gain) && !won) return;
        // A win adds 10 morale through GarrisonRules.moral.
        if (won) e.moral = GarrisonRules.moral(e.moral, 10, true);
        e.touch();
        dirty = true;
        Bourg b = bourg(bourgId);
        if (b != null) changed(e, b, false);
    }

    /** +gain points de service a chaque soldat de la liste. Vrai si un soldat a ete touche. */
    private static boolean serviceGain(Entry e, int[] figIds, int gain) {
        // Ids that are not soldiers are skipped; a null list credits nobody.
        if (figIds == null) return false;
        boolean any = false;
        for (int f : figIds) {
            Soldier s = e.soldier(f);
            if (s != null) {
                // Points are clamped to POINTS_MAX.
                s.pts = Math.min(POINTS_MAX, s.pts + gain);
                any = true;
            }
        }
        return any;
    }

    /** Vigueur de la garnison seule (sans gardes de milice) ; 0 si jamais revue. */
    public static int forceDeCaserne(int bourgId) {
        // Uses line() with zero militia guards, so the value is the garrison's own vigor or the
        // militia floor for the population.
        Entry e = live(bourgId);
        Bourg b = bourg(bourgId);
        return (e == null || b == null || !e.reviewed) ? 0 : line(b, 0).pts();
    }

    /** Les soldats presents, les plus grades d'abord. */
    public static List<SoldierSnapshot> detachement(int bourgId, int max) {
        // Sorted by rank, then points, then index, and cut to max; soldiers on leave are left out.
        Entry e = live(bourgId);
        if (e == null || max <= 0) return List.of();
        List<Soldier> list = new ArrayList<>();
        for (Soldier s : e.soldiers) if (!s.leave) list.add(s);
        list.sort((a, c) -> {
            int la = rankOrder(a.grade), lc = rankOrder(c.grade);
            return la != lc ? Integer.compare(lc, la)
                    : (a.pts != c.pts ? Integer.compare(c.pts, a.pts) : Integer.compare(a.fig, c.fig));
        });
        List<SoldierSnapshot> out = new ArrayList<>(Math.min(max, list.size()));
        for (Soldier s : list) {
            if (out.size() >= max) break;
            // Morale is per garrison, so every snapshot carries the same value.
            out.add(new SoldierSnapshot(s.fig, TownNames.firstName(s.seed), s.grade, s.gear, e.moral));
        }
        return out;
    }

    /** Fin de bataille : points de service, moral en cas de victoire. */
    public static void onBatailleFin(int bourgId, int[] figIds, boolean won) {
        // Winners get 5 service points and losers 3; a win also adds 10 morale.
        Entry e = live(bourgId);
        if (e == null) return;
        serviceGain(e, figIds, won ? 5 : 3);
        if (won) e.moral = GarrisonRules.moral(e.moral, 10, true);
        e.touch();
        dirty = true;
    }

    /** Besoins en vivres : [presents, ration, stock, plafond de valeur]. Null sans garnison. */
    public static int[] prodNeeds(int bourgId) {
        // Returns [present soldiers, ration, food stock, food value cap]; null without a live
        // garrison.
        Entry e = live(bourgId);
        if (e == null) return null;
        int present = 0;
        for (Soldier s : e.soldiers) if (!s.leave) present++;
        RanksConfig c = cfg();
        // Stock = summarized granary food + credit + reserve, summed in a long and clamped to int.
        long stock = (long) Math.max(0, e.sum.food) + Math.max(0, e.credit) + Math.max(0, e.reserve);
        return new int[]{present, ration(), (int) Math.min(Integer.MAX_VALUE, stock),
                c != null ? c.getTownGarrisonFoodCap() : 10};
    }

    /** Ajoute des rations a la reserve (plafonnee) ; retourne ce qui a ete pris. */
    public static int addReserve(int bourgId, int rations) {
        // Fills the reserve up to RESERVE_MAX: reserve 99 990 and 50 offered takes 10 and returns
        // 10.
        Entry e = live(bourgId);
        if (e == null || rations <= 0) return 0;
        int add = Math.min(rations, RESERVE_MAX - e.reserve);
        if (add <= 0) return 0;
        e.reserve += add;
        dirty = true;
        return add;
    }

    /**
     * Public view of the daily ration per soldier.
     */
    public static int rationUnits() {
        return ration();
    }

    /**
     * Preleve jusqu'a units unites de vivres au grenier pour un allie.
     * Retourne les unites prises, -1 sans garnison ou grenier, -2 si le grenier
     * n'est pas charge, -3 s'il est illisible.
     */
    public static int supplyOut(int bourgId, int units) {
        // Takes food straight from the granary, without going through the review queue.
        Entry e = live(bourgId);
        Bourg b = bourg(bourgId);
        if (e == null || b == null || e.granary == null || units <= 0) return -1;
        // One-byte holder for the state that open reports.
        byte[] st = new byte[1];
        IItemHandler g = open(b, e.granary, st);
        // Unloaded is tested before null because open returns null for states 0, 2 and 3.
        if (st[0] == 3) return -2;
        if (g == null) return -3;
        // A fresh read with its own 2 ms budget.
        Read r = new Read();
        r.deadline = System.nanoTime() + READ_BUDGET_NS;
        RanksConfig c = cfg();
        // Food only; gear items in the granary are ignored here.
        scan(r, g, c != null ? c.getTownGarrisonMaxSlots() : 2048,
                c != null ? c.getTownGarrisonFoodCap() : 10, true, false);
        // A partial scan extracts nothing.
        if (r.overBudget) return -3;
        // Le plus nourrissant d'abord.
        List<Kind> kinds = new ArrayList<>(r.kinds.values());
        // Most nourishing kinds first, ties broken by item id.
        kinds.sort((a, o) -> a.nutrition != o.nutrition ? Integer.compare(o.nutrition, a.nutrition)
                : a.id.compareTo(o.id));
        int got = 0;
        StringBuilder log = new StringBuilder();
        for (Kind k : kinds) {
            // Kinds that leave a container behind (bowl, bottle) are not handed out here.
            if (got >= units || k.nutrition <= 0 || !k.leftover.isEmpty()) continue;
            // Whole items only: 20 units asked at nutrition 6 takes 3 items worth 18 units, so the
            // total can fall short of units.
            int n = Math.min(k.count, (units - got) / k.nutrition);
            if (n <= 0) continue;
            int out = extract(g, k, n);
            if (out <= 0) continue;
            // The result is in food units, not items.
            got += out * k.nutrition;
            if (log.length() > 0) log.append(", ");
            log.append(k.id).append(" x").append(out);
        }
        // Only an actual transfer is logged.
        if (got > 0) {
            Ranks.LOGGER.info("[garnison] bourg {} : ravitaillement d'allie, {} unites ({})", bourgId, got, log);
        }
        return got;
    }

    // ---------------------------------------------------------------- planning

    /**
     * Places militaires vivantes du village (quatre genres), ou null si aucune
     * simulation n'est prete. judged[0] dit si le comptage est complet.
     */
    private static int[] placeCounts(Bourg b, boolean[] judged) {
        // A running TownState grid is preferred, then a SimBourg's points of interest; null when
        // neither simulation is ready.
        long now = TownService.now();
        TownState s = TownService.state(b.id);
        if (s != null && s.ready && s.grid.built) {
            // The count is complete only once the grid is fully built and the census has run.
            judged[0] = s.grid.complete() && s.censusDone;
            return new int[]{
                    s.grid.count((byte) 36),
                    s.grid.count((byte) 21),
                    s.grid.count((byte) 20),
                    s.grid.count((byte) 26)};
        }
        SimBourg sb = TownSimServer.get(b.id);
        // Fallback to the lighter simulation's counts of living places.
        if (sb != null && sb.ready) {
            judged[0] = sb.initDone && sb.censusDone;
            return new int[]{
                    sb.town.pois.countAlive(36, now),
                    sb.town.pois.countAlive(21, now),
                    sb.town.pois.countAlive(20, now),
                    sb.town.pois.countAlive(26, now)};
        }
        return null;
    }

    /**
     * Met a jour places, caserne et plafond de population (avec hysteresis)
     * et retourne la taille maximale de la garnison.
     */
    private static int updateCaps(Entry e, Bourg b, boolean atReview) {
        // Reads the population share, default 25, and the barracks base and per-place values,
        // default 2 each.
        RanksConfig c = cfg();
        int pct = c != null ? c.getTownGarrisonPopSharePercent() : 25;
        int base = c != null ? c.getTownGarrisonBarracksBase() : 2;
        int per = c != null ? c.getTownGarrisonBarracksPerPlace() : 2;
        // Population is clamped to the 100 villager slots.
        int pop = Math.min(100, TownPool.effective(b));
        boolean[] judged = {false};
        int[] cnt = placeCounts(b, judged);
        // Les places ne baissent qu'a la revue, et seulement sur un comptage complet.
        boolean lower = atReview && judged[0];
        if (cnt != null) {
            // Updates each of the four place kinds through the hysteresis rule.
            for (int k = 0; k < 4; k++) e.places[k] = GarrisonRules.hysteresis(e.places[k], cnt[k], lower);
        }
        // Barracks capacity comes from the base plus per-place credit over the four kinds.
        e.barracks = GarrisonRules.barracks(base, per, e.places[0], e.places[1], e.places[2], e.places[3]);
        // The population cap may drop only at a review.
        e.popCap = GarrisonRules.hysteresis(e.popCap, GarrisonRules.popCap(pop, pct), atReview);
        // The largest garrison is bounded by the population cap, the barracks and the hard cap,
        // default 16.
        return GarrisonRules.sizeMax(e.popCap, e.barracks, c != null ? c.getTownGarrisonHardCap() : 16);
    }

    /** Plafonds pour la page d'un village sans garnison. */
    private static int[] freshCaps(Bourg b) {
        // A throwaway entry that is never stored. popCap starts at 0 rather than the default 1 and
        // atReview is true, so the caps are those of a fresh review.
        Entry tmp = new Entry(b.id);
        tmp.popCap = 0;
        int max = updateCaps(tmp, b, true);
        return new int[]{max, tmp.popCap, tmp.barracks,
                tmp.places[0], tmp.places[1], tmp.places[2], tmp.places[3]};
    }

    /** Pas du planificateur : departs, recrutement, intendant, metiers. */
    private static void step(Entry e, Bourg b, long now) {
        // One step: remove departed villagers, move one soldier toward the target, pick or drop
        // the steward, then reassign trades.
        int pop = Math.min(100, TownPool.effective(b));
        boolean change = false;

        // Un habitant disparu ou remplace quitte la garnison.
        Iterator<Soldier> it = e.soldiers.iterator();
        while (it.hasNext()) {
            Soldier s = it.next();
            // The index is beyond the current population, or a different villager now sits at that
            // index (seed changed).
            if (s.fig >= pop || s.seed != TownPool.stableSeed(b, s.fig)) {
                retire(e, b, s);
                // retire does not touch the list, so removal goes through the iterator here.
                it.remove();
                change = true;
            }
        }
        // The same departure test applies to the steward.
        if (e.stewardFig >= 0 && (e.stewardFig >= pop || e.stewardSeed != TownPool.stableSeed(b, e.stewardFig))) {
            release(b, e.stewardFig);
            e.stewardFig = -1;
            change = true;
        }

        // Un soldat de plus, ou de moins, par pas.
        int max = updateCaps(e, b, false);
        // want = min(target, caps, 32), at least 0.
        int want = Math.max(0, Math.min(Math.min(e.target, max), MAX_SOLDIERS));
        // At most one recruit per step, 200 ticks, which the notice text presents as 10 s.
        if (e.soldiers.size() < want) {
            int fig = candidate(e, b, pop);
            if (fig >= 0) {
                enlist(e, b, fig);
                change = true;
            }
        } else if (e.soldiers.size() > want) {
            // Dismisses the soldier with the fewest points, and on a tie the one with the highest
            // index.
            Soldier out = null;
            for (Soldier s : e.soldiers) {
                if (out == null || s.pts < out.pts || (s.pts == out.pts && s.fig > out.fig)) out = s;
            }
            if (out != null) {
                retire(e, b, out);
                e.soldiers.remove(out);
                change = true;
            }
        }

        // Un intendant des qu'il y a un grenier et au moins quatre soldats.
        boolean wantSteward = e.granary != null && e.soldiers.size() >= 4;
        // The steward is chosen with the same candidate rule as recruits.
        if (wantSteward && e.stewardFig < 0) {
            int fig = candidate(e, b, pop);
            if (fig >= 0) {
                // The steward's seed is recorded so step can detect a replaced villager.
                e.stewardFig = fig;
                e.stewardSeed = TownPool.stableSeed(b, fig);
                change = true;
            }
        } else if (!wantSteward && e.stewardFig >= 0) {
            release(b, e.stewardFig);
            e.stewardFig = -1;
            change = true;
        }

        // Trades are reviewed every step, even with no recruitment change.
        if (assignTrades(e)) change = true;
        // Any change refreshes caches, marks the save and pushes the view to viewers.
        if (change) {
            e.touch();
            dirty = true;
            changed(e, b, true);
        }
    }

    /** Prochain engage : ni leve, ni absent, le metier le moins prestigieux d'abord. */
    private static int candidate(Entry e, Bourg b, int pop) {
        // Villagers away according to the guest system are not eligible.
        BitSet away = new BitSet(100);
        TownGuests.fillAway(b.id, away);
        int best = -1;
        int bestScore = Integer.MAX_VALUE;
        // Bounded by both the population and the roster length.
        for (int id = 0; id < pop && id < b.roster.length; id++) {
            if (id == e.stewardFig || e.soldier(id) != null || away.get(id)) continue;
            int t = b.roster[id];
            // Villagers holding trade 8 or 36 are not enlisted.
            if (t == 8 || t == 36) continue;
            // Score 0 for no trade or a common trade, else 10 + prestige; the strict < keeps the
            // lowest index on ties, so an untraded id 5 beats a prestige trade at id 2.
            int score = t < 0 || TradeRules.common(t) ? 0 : 10 + TradeRules.prestige(t);
            if (score < bestScore) {
                bestScore = score;
                best = id;
            }
        }
        return best;
    }

    /**
     * New soldiers start at 0 points unless a matching veteran record exists.
     */
    private static void enlist(Entry e, Bourg b, int fig) {
        Soldier s = new Soldier();
        s.fig = fig;
        // The seed lets step notice when the villager at this index is replaced.
        s.seed = TownPool.stableSeed(b, fig);
        // Un ancien soldat reprend ses points.
        for (Iterator<Veteran> it = e.veterans.iterator(); it.hasNext(); ) {
            Veteran v = it.next();
            // The veteran record is consumed on reuse.
            if (v.fig == fig && v.seed == s.seed) {
                s.pts = v.pts;
                s.best = v.best;
                it.remove();
                break;
            }
        }
        s.state = 1;
        e.soldiers.add(s);
        // Promotions are not collected here, so enlisting raises no promotion popups.
        regrade(e, null);
    }

    /** Renvoie un soldat : metier rendu, etats de service gardes 30 jours. */
    private static void retire(Entry e, Bourg b, Soldier s) {
        // The trade is given back first; a soldier with no points and no grade leaves no record.
        release(b, s.fig);
        if (s.pts <= 0 && s.best <= 0) return;
        Veteran v = new Veteran();
        v.fig = s.fig;
        v.seed = s.seed;
        v.pts = s.pts;
        // The veteran keeps the best of the stored and current grades.
        v.best = GarrisonRules.best(s.best, s.grade);
        // Veterans expire after 30 days of wall time.
        v.until = System.currentTimeMillis() + VETERAN_MS;
        // A newer record replaces an older one for the same person.
        e.veterans.removeIf(o -> o.fig == v.fig && o.seed == v.seed);
        e.veterans.add(v);
        while (e.veterans.size() > MAX_VETERANS) e.veterans.remove(0);
    }

    /** Efface le metier militaire de l'habitant dans le roster. */
    private static void release(Bourg b, int fig) {
        // Only military trades 6, 18, 32 and 36 are cleared; other roster trades are left as they
        // are.
        if (b == null || fig < 0 || fig >= b.roster.length) return;
        int t = b.roster[fig];
        if (t != 6 && t != 18 && t != 32 && t != 36) return;
        b.roster[fig] = -1;
        BourgRegistry reg = BourgRegistry.get();
        // The registry is marked so the roster change is saved.
        if (reg != null) reg.markDirty();
    }

    // ----------------------------------------------------------------- metiers

    /**
     * Decide instructeur et archers selon les points de service.
     * Vrai si un metier ou un poste a change.
     */
    private static boolean assignTrades(Entry e) {
        // Instructor and archer counts are derived from the places, then holders are chosen by
        // points.
        int n = e.soldiers.size();
        // One instructor when place kind 0 exists and there are at least two soldiers.
        int wantInstr = e.places[0] > 0 && n >= 2 ? 1 : 0;
        int am = GarrisonRules.archersMax(e.places[1], e.places[2], n - wantInstr);
        // Archers wanted: the player's setting bounded by archersMax over places 1 and 2 and the
        // soldiers left after the instructor.
        int wantArch = Math.max(0, Math.min(e.archers, am));

        // L'instructeur est le plus ancien, les archers les moins anciens.
        List<Soldier> byPts = new ArrayList<>(e.soldiers);
        // Highest points first, ties by lower index; the indices into next follow this order.
        byPts.sort((a, c) -> a.pts != c.pts ? Integer.compare(c.pts, a.pts) : Integer.compare(a.fig, c.fig));
        int[] next = new int[n];
        Arrays.fill(next, -1);
        int instr = 0, arch = 0;
        for (int i = 0; i < n; i++) {
            Soldier s = byPts.get(i);
            // First pass keeps soldiers who already hold the trade, so roles do not reshuffle
            // between steps.
            if (s.trade == 32 && instr < wantInstr) {
                next[i] = 32;
                instr++;
            } else if (s.trade == 18 && arch < wantArch) {
                next[i] = 18;
                arch++;
            }
        }
        // Open instructor slots go to the highest-point soldiers.
        for (int i = 0; i < n && instr < wantInstr; i++) {
            if (next[i] < 0) {
                next[i] = 32;
                instr++;
            }
        }
        // Open archer slots go to the lowest-point soldiers, walking from the end.
        for (int i = n - 1; i >= 0 && arch < wantArch; i--) {
            if (next[i] < 0) {
                next[i] = 18;
                arch++;
            }
        }
        boolean change = false;
        for (int i = 0; i < n; i++) {
            // Everyone else reverts to trade 6.
            int t = next[i] < 0 ? 6 : next[i];
            Soldier s = byPts.get(i);
            if (s.trade != t) {
                s.trade = t;
                change = true;
            }
            int post = t == 32 ? 3 : 0;
            // This pass only moves soldiers into or out of post 3; posts 1 and 2 are left to
            // honourPosts.
            if (s.post != post && (s.post == 3 || post == 3)) {
                s.post = post;
                change = true;
            }
        }
        // Honour posts depend on the trades just set, so they run last.
        if (honourPosts(e)) change = true;
        return change;
    }

    /** Porte-etendard (6 soldats et plus) et tambour (10 et plus), parmi les gardes du rang. */
    private static boolean honourPosts(Entry e) {
        // Only rank-and-file soldiers (trade 6) below sergeant and captain qualify.
        int n = e.soldiers.size();
        List<Soldier> cand = new ArrayList<>();
        for (Soldier s : e.soldiers) {
            if (s.trade == 6 && s.grade != 3 && s.grade != 2) {
                cand.add(s);
            }
        }
        cand.sort((a, c) -> a.pts != c.pts ? Integer.compare(c.pts, a.pts) : Integer.compare(a.fig, c.fig));
        // A standard-bearer with 6 or more soldiers, a drummer with 10 or more and a second
        // candidate; the best candidate by points takes the standard.
        int std = n >= 6 && !cand.isEmpty() ? cand.get(0).fig : -1;
        int drum = n >= 10 && cand.size() > 1 ? cand.get(1).fig : -1;
        boolean change = false;
        for (Soldier s : e.soldiers) {
            // The instructor keeps post 3.
            if (s.post == 3) continue;
            int p = s.fig == std ? 1 : s.fig == drum ? 2 : 0;
            if (s.post != p) {
                s.post = p;
                change = true;
            }
        }
        return change;
    }

    // ------------------------------------------------------------------ grades

    /**
     * Recalcule les grades depuis les points. Les nouveaux sergents et
     * capitaines sont ajoutes a promoted quand il est fourni.
     */
    private static void regrade(Entry e, List<Soldier> promoted) {
        // Points and best grades are copied into arrays for GarrisonRules.grades, which fills g.
        int n = e.soldiers.size();
        int[] pts = new int[n];
        int[] best = new int[n];
        int[] g = new int[n];
        for (int i = 0; i < n; i++) {
            pts[i] = e.soldiers.get(i).pts;
            best[i] = e.soldiers.get(i).best;
        }
        GarrisonRules.grades(n, pts, best, g);
        for (int i = 0; i < n; i++) {
            Soldier s = e.soldiers.get(i);
            // A promotion counts only if the rank rose, the new grade is 2 or 3, and its rank
            // exceeds the stored best, so regaining an old grade raises no popup.
            if (promoted != null && rankOrder(g[i]) > rankOrder(s.grade)
                    && (g[i] == 2 || g[i] == 3)
                    && rankOrder(g[i]) > s.best) {
                promoted.add(s);
            }
            s.grade = g[i];
            // best can only rise, through GarrisonRules.best.
            s.best = GarrisonRules.best(s.best, g[i]);
        }
    }

    /** Ordre de rang d'un grade (le grade 4 se classe comme le 1). */
    private static int rankOrder(int grade) {
        // Grade 4 sorts level with grade 1; other grades sort by value.
        return grade == 4 ? 1 : grade;
    }

    // ---------------------------------------------------------------- stock

    /** Un genre de vivres lu au grenier. */
    static final class Kind {
        /**
         * One food item type found in the granary, with the slots that hold it.
         */
        final Item item;
        final String id;
        final int nutrition;
        /** Ce qui reste apres consommation (bol, flacon), ou vide. */
        final ItemStack leftover;
        int count;
        /**
         * Slot list, doubled when full; extract walks it in scan order.
         */
        int[] slots = new int[4];
        int nSlots;

        Kind(Item item, String id, int nutrition, ItemStack leftover) {
            this.item = item;
            this.id = id;
            this.nutrition = nutrition;
            this.leftover = leftover;
        }

        /**
         * Records a slot holding this kind and adds its count.
         */
        void add(int slot, int n) {
            if (nSlots == slots.length) slots = Arrays.copyOf(slots, slots.length * 2);
            slots[nSlots++] = slot;
            count += n;
        }
    }

    /** Ce qu'une lecture du grenier et de l'armurerie a vu. */
    static final class Read {
        /**
         * Scratch result of one read; it is never stored on the entry.
         */
        byte gState = 0;
        byte aState = 0;
        /**
         * Handler kept for extraction; read sets it to null when the scan was incomplete.
         */
        IItemHandler granary;
        final Map<Item, Kind> kinds = new LinkedHashMap<>();
        /**
         * Per refused item: [count, value per item].
         */
        final Map<Item, int[]> refused = new LinkedHashMap<>();
        int ignored;
        /** Armes par classe K_*, casques et plastrons par materiel M_*. */
        final int[] weapons = new int[16], helmets = new int[6], chests = new int[6];
        /**
         * Legs include boots, as computeClass files both together.
         */
        int shields, arrows, legs;
        /**
         * System.nanoTime deadline shared by every scan of this read.
         */
        long deadline;
        /**
         * Set by scan once the deadline passes.
         */
        boolean overBudget;
    }

    /**
     * Ouvre l'inventaire d'un coffre designe. state[0] : 0 aucun coffre,
     * 1 lu, 2 introuvable ou hors zone, 3 chunks non charges.
     */
    private static IItemHandler open(Bourg b, Chest c, byte[] state) {
        // No chest gives state 0 and null.
        if (c == null) {
            state[0] = 0;
            return null;
        }
        // A level the server does not have, or a chest in another dimension, counts as not found.
        ServerLevel level = TownService.levelOf(c.dim());
        if (level == null || !c.dim().equals(b.dim)) {
            state[0] = 2;
            return null;
        }
        // Le coffre et les chunks voisins doivent deja etre charges.
        int cx = c.x() >> 4, cz = c.z() >> 4;
        // Checks the chest's chunk and the eight around it; getChunkNow does not load chunks, so a
        // missing one yields state 3.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (level.getChunkSource().getChunkNow(cx + dx, cz + dz) == null) {
                    state[0] = 3;
                    return null;
                }
            }
        }
        // Zone and claim are checked again at read time, so a chest that has fallen out of the
        // zone or claim reads as not found.
        if (b.dist2(c.x() + 0.5, c.z() + 0.5) > (double) b.radius * b.radius
                || (!b.staff && b.team != null && TownService.ftbLoaded()
                && !b.team.equals(FtbClaims.teamAt(level, cx, cz)))) {
            state[0] = 2;
            return null;
        }
        IItemHandler h;
        try {
            // Guarded like the designation lookup.
            h = level.getCapability(Capabilities.ItemHandler.BLOCK, c.pos(), null);
        } catch (RuntimeException ex) {
            h = null;
        }
        // State 1 only when an item handler was obtained.
        state[0] = h != null ? (byte) 1 : (byte) 2;
        return h;
    }

    /**
     * Reads the granary first, then the armory, sharing one budget.
     */
    private static Read read(Entry e, Bourg b) {
        Read r = new Read();
        r.deadline = System.nanoTime() + READ_BUDGET_NS;
        RanksConfig c = cfg();
        int maxSlots = c != null ? c.getTownGarrisonMaxSlots() : 2048;
        int cap = c != null ? c.getTownGarrisonFoodCap() : 10;
        byte[] st = new byte[1];
        // The granary state is copied out before st is reused for the armory.
        IItemHandler g = open(b, e.granary, st);
        r.gState = st[0];
        IItemHandler a = e.armory != null ? open(b, e.armory, st) : null;
        r.aState = e.armory != null ? st[0] : (byte) 0;
        // With the armory unloaded nothing is scanned and the review retries later.
        if (r.aState == 3) return r;
        // Sans armurerie, l'equipement se lit au grenier.
        boolean gearFromGranary = a == null;
        // Gear is taken from the granary only when no armory handler was opened.
        if (g != null) {
            r.granary = g;
            scan(r, g, maxSlots, cap, true, gearFromGranary);
            // Gives up the whole read; state 4 makes the review skip the day.
            if (r.overBudget) {
                r.gState = 4;
                r.granary = null; // jamais d'extraction sur une lecture incomplete
                return r;
            }
        }
        // An armory scan counts gear only; food found there goes to ignored.
        if (a != null) {
            scan(r, a, maxSlots, cap, false, true);
            if (r.overBudget) r.aState = 4;
        }
        return r;
    }

    private static void scan(Read r, IItemHandler h, int maxSlots, int cap, boolean food, boolean gear) {
        // At most maxSlots slots, default 2048, are read from a handler.
        int n = Math.min(h.getSlots(), maxSlots);
        for (int slot = 0; slot < n; slot++) {
            // The clock is checked on slots 63, 127 and so on, to keep nanoTime calls rare.
            if ((slot & 63) == 63 && System.nanoTime() > r.deadline) {
                r.overBudget = true;
                return;
            }
            ItemStack st = h.getStackInSlot(slot);
            if (st.isEmpty()) continue;
            // Anything with a food component is treated as food first, even when it is also gear.
            FoodProperties fp = foodOf(st);
            if (fp != null) {
                // Les vivres ne comptent qu'au grenier.
                if (!food) {
                    r.ignored += st.getCount();
                    continue;
                }
                Item item = st.getItem();
                // Refused by tag or config, or harmful to eat: listed but never served.
                if (classOf(st) == K_REFUSED || harmful(st, fp)) {
                    r.refused.computeIfAbsent(item, k -> new int[2])[0] += st.getCount();
                    // Value per item, capped by the food cap.
                    r.refused.get(item)[1] = GarrisonRules.foodValue(fp.nutrition(), cap);
                    continue;
                }
                Kind k = r.kinds.get(item);
                if (k == null) {
                    ItemStack left;
                    try {
                        // Leftover is the item's use conversion if it has one, else its crafting
                        // remainder; copies keep the handler's stacks untouched.
                        left = fp.usingConvertsTo().map(ItemStack::copy).orElseGet(() -> st.getCraftingRemainingItem().copy());
                    } catch (RuntimeException ex) {
                        left = ItemStack.EMPTY;
                    }
                    // The registry id string labels the kind in pages, logs and the eaten log.
                    k = new Kind(item, BuiltInRegistries.ITEM.getKey(item).toString(),
                            GarrisonRules.foodValue(fp.nutrition(), cap), left);
                    r.kinds.put(item, k);
                }
                // Every slot of this kind is remembered for extraction.
                k.add(slot, st.getCount());
                continue;
            }
            // With gear off, class 0 sends non-food to ignored.
            int cls = gear ? classOf(st) : 0;
            // Low four bits are the class, bits 4..6 the armour material.
            int kind = cls & 0xF, mat = (cls >>> 4) & 7;
            switch (kind) {
                // Weapon counts are indexed by class id in the 16-slot array.
                case K_SWORD, K_AXE, K_MACE, K_TRIDENT, K_BOW, K_CROSSBOW -> r.weapons[kind] += st.getCount();
                case K_SHIELD -> r.shields += st.getCount();
                case K_ARROW -> r.arrows += st.getCount();
                case K_HELMET -> r.helmets[mat] += st.getCount();
                case K_CHEST -> r.chests[mat] += st.getCount();
                case K_LEGS -> r.legs += st.getCount();
                default -> r.ignored += st.getCount();
            }
        }
    }

    /**
     * A stack whose food component cannot be read is treated as non-food.
     */
    private static FoodProperties foodOf(ItemStack st) {
        try {
            return st.get(DataComponents.FOOD);
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /** Vrai si manger ce stack a un effet nefaste. Un doute vaut un refus. */
    private static boolean harmful(ItemStack st, FoodProperties fp) {
        // Suspicious stew, any harmful effect, or any error counts as harmful.
        try {
            if (st.has(DataComponents.SUSPICIOUS_STEW_EFFECTS)) return true;
            for (FoodProperties.PossibleEffect pe : fp.effects()) {
                MobEffectInstance mi = pe.effect();
                if (mi != null && mi.getEffect().value().getCategory() == MobEffectCategory.HARMFUL) return true;
            }
            return false;
        } catch (RuntimeException ex) {
            return true;
        }
    }

    /** Classe d'un objet, en cache. */
    private static int classOf(ItemStack st) {
        // Cached per Item by identity, so the first stack seen fixes the class for every stack of
        // that item until the cache is cleared.
        Item item = st.getItem();
        Integer c = CLASS.get(item);
        if (c != null) return c;
        int v = computeClass(st);
        // Crude bound: past 4096 items the cache restarts.
        if (CLASS.size() > 4096) CLASS.clear();
        CLASS.put(item, v);
        return v;
    }

    /** Classe K_* dans les bits 0..3, materiel M_* dans les bits 4..6 des armures. */
    private static int computeClass(ItemStack st) {
        // Order matters: an item that is both a sword and tagged ranged counts as a bow, because
        // the bow test comes first.
        try {
            Item item = st.getItem();
            if (st.is(REFUSED)) return K_REFUSED;
            RanksConfig c = cfg();
            // The config list holds item ids and is compared as strings.
            if (c != null && !c.getTownGarrisonRefusedFoods().isEmpty()
                    && c.getTownGarrisonRefusedFoods().contains(BuiltInRegistries.ITEM.getKey(item).toString())) {
                return K_REFUSED;
            }
            if (st.is(ItemTags.ARROWS)) return K_ARROW;
            if (item instanceof ShieldItem || st.is(Tags.Items.TOOLS_SHIELD)) return K_SHIELD;
            if (item instanceof CrossbowItem || st.is(Tags.Items.TOOLS_CROSSBOW)) return K_CROSSBOW;
            if (item instanceof BowItem || st.is(Tags.Items.TOOLS_BOW) || st.is(RANGED)) return K_BOW;
            if (item == Items.TRIDENT) return K_TRIDENT;
            if (item == Items.MACE) return K_MACE;
            if (st.is(ItemTags.SWORDS) || st.is(MELEE)) return K_SWORD;
            if (st.is(ItemTags.AXES)) return K_AXE;
            // Vanilla armour pieces carry their material in bits 4..6.
            if (item instanceof ArmorItem ai) {
                int mat = material(ai) << 4;
                return switch (ai.getType()) {
                    case HELMET -> K_HELMET | mat;
                    case CHESTPLATE -> K_CHEST | mat;
                    case LEGGINGS, BOOTS -> K_LEGS | mat; // les bottes comptent comme jambieres
                    default -> 0;
                };
            }
            // Le tag garrison_armor compte comme un plastron de fer.
            if (!st.is(ARMOR)) return K_OTHER;
            // Items tagged garrison_armor that are not armour pieces count as an iron chestplate.
            return K_CHEST | (M_IRON << 4);
        } catch (RuntimeException ex) {
            // Failure gives class 0, so the item is ignored.
            return 0;
        }
    }

    /**
     * Compares against vanilla materials by identity; any other material counts as iron.
     */
    private static int material(ArmorItem ai) {
        try {
            ArmorMaterial m = ai.getMaterial().value();
            if (m == ArmorMaterials.LEATHER.value()) return M_LEATHER;
            if (m == ArmorMaterials.CHAIN.value()) return M_CHAIN;
            if (m == ArmorMaterials.GOLD.value()) return M_GOLD;
            if (m == ArmorMaterials.DIAMOND.value()) return M_DIAMOND;
            if (m == ArmorMaterials.NETHERITE.value()) return M_NETHERITE;
        } catch (RuntimeException ignored) {
        }
        return M_IRON;
    }

    /** Resume la lecture pour la page. */
    private static void summarize(Entry e, Bourg b, Read r) {
        // Folds a read into the cached Summary used by pages and popups.
        Summary s = e.sum;
        s.gState = r.gState;
        s.aState = r.aState;
        ServerLevel level = TownService.levelOf(b.dim);
        // No chest gives fixed texts; otherwise stateLine describes the state.
        s.gLine = e.granary == null ? "Aucun grenier" : stateLine(level, b, e.granary, r.gState);
        s.aLine = e.armory == null ? "= le grenier" : stateLine(level, b, e.armory, r.aState);

        // Stock figures are replaced only for states 0, 1 and 2; unloaded or over-budget reads
        // keep the previous figures.
        if (r.gState == 1 || r.gState == 0 || r.gState == 2) {
            int food = 0;
            List<Kind> kinds = new ArrayList<>(r.kinds.values());
            // Kinds with the largest total value come first.
            kinds.sort((a, c) -> Integer.compare(c.count * c.nutrition, a.count * a.nutrition));
            List<BourgGarrisonPagePacket.FoodLine> lines = new ArrayList<>();
            for (Kind k : kinds) {
                food += k.count * k.nutrition;
                // At most 12 lines in all, served kinds before refused ones.
                if (lines.size() < 12) {
                    lines.add(new BourgGarrisonPagePacket.FoodLine(clip(k.id, 96),
                            k.count, (byte) k.nutrition, false));
                }
            }
            for (var en : r.refused.entrySet()) {
                if (lines.size() >= 12) break;
                lines.add(new BourgGarrisonPagePacket.FoodLine(
                        clip(BuiltInRegistries.ITEM.getKey(en.getKey()).toString(), 96),
                        en.getValue()[0], (byte) en.getValue()[1], true));
            }
            // food is the summed value of serviceable kinds in food units.
            s.food = food;
            s.foods = List.copyOf(lines);
            s.ignored = r.ignored;

            // Melee and ranged weapon totals as the page displays them.
            int melee = r.weapons[K_SWORD] + r.weapons[K_AXE] + r.weapons[K_MACE] + r.weapons[K_TRIDENT];
            int ranged = r.weapons[K_BOW] + r.weapons[K_CROSSBOW];
            int equipped = 0, tierSum = 0, present = 0;
            for (Soldier so : e.soldiers) {
                if (so.leave) continue;
                present++;
                // Tier of what each present soldier already wears, not of the stock just read.
                int t = tierX2(so.gear);
                if (t > 0) equipped++;
                tierSum += t;
            }
            // Counts are clamped to short. The last field is the tier average times 10: doubled
            // tiers 4 and 2 sum to 6, times 5 over 2 soldiers gives 15, meaning 1.5.
            s.gear = new BourgGarrisonPagePacket.Gear(
                    sh(melee), sh(ranged), sh(r.shields), sh(r.arrows),
                    sh(sum(r.helmets)), sh(sum(r.chests)), sh(r.legs),
                    (byte) equipped, (byte) (present > 0 ? (tierSum * 5) / present : 0));
        }
        // Stamp used by the open action to decide whether the summary is stale.
        s.readAt = TownService.now();
    }

    /**
     * Totals the material buckets.
     */
    private static int sum(int[] a) {
        int n = 0;
        for (int v : a) n += v;
        return n;
    }

    /**
     * Clamps into 0..32767 for the packet.
     */
    private static short sh(int v) {
        return (short) Math.max(0, Math.min(Short.MAX_VALUE, v));
    }

    /** Palier d'equipement (x2) de ce qu'un soldat porte. */
    private static int tierX2(int gear) {
        // side is set by a shield or arrows; chest by any torso value.
        boolean weapon = (gear & GB_REAL_WEAPON) != 0;
        boolean side = (gear & 0x18) != 0;
        boolean chest = ((gear >>> GB_TORSO_SHIFT) & 7) != 0;
        return GarrisonRules.tierX2(weapon, side, chest,
                (gear & GB_HELMET) != 0, (gear & GB_LEGS) != 0);
    }

    /** Relecture legere : pas de repas, pas de moral. */
    private static void refresh(Entry e, Bourg b, long now) {
        // Reads and summarizes without eating, morale or gear changes.
        Read r = read(e, b);
        // An unloaded granary retries after 200 ticks rather than waiting five minutes.
        if (r.gState == 3) e.retryAt = now + RETRY_TICKS;
        summarize(e, b, r);
        // The next light refresh is due five minutes later.
        e.refreshAt = now + REFRESH_TICKS;
        pushPages(e, b);
    }

    // ------------------------------------------------------------------ revue

    /** La revue du jour : nourrir, faire evoluer moral et grades, equiper. */
    private static void review(Entry e, Bourg b, long now, boolean forced) {
        // forced, from the command, bypasses the day check and the real-day quota.
        long day = now / DAY_TICKS;
        if (!forced && e.lastDay >= day) return;

        // Pas de revue pendant une bagarre en cours.
        if (TownBrawls.inRun(b.id)) {
            // Retried after 200 ticks while the village's brawl runs.
            e.retryAt = now + RETRY_TICKS;
            return;
        }
        RanksConfig c = cfg();
        // The read happens before the day is marked, so a failed read does not consume it.
        Read r = read(e, b);
        // lastDay is left unchanged, so the review comes back after retryAt.
        if (r.gState == 3 || r.aState == 3) {
            // Coffres non charges : on reessaie plus tard, le jour n'est pas consomme.
            summarize(e, b, r);
            e.retryAt = now + RETRY_TICKS;
            pushPages(e, b);
            return;
        }
        // Real day number from wall time, for the quota.
        long realDay = Math.floorDiv(System.currentTimeMillis(), DAY_MS);
        // The per-real-day service counter restarts each real day.
        if (realDay != e.lastRealDay) {
            e.lastRealDay = realDay;
            e.daysToday = 0;
        }
        // Service days allowed per real day, default 12.
        int maxDays = c != null ? c.getTownGarrisonMaxServiceDaysPerRealDay() : 12;
        // The review is the moment caps may go down.
        updateCaps(e, b, true);

        // Over-budget reads, a spent quota (unless forced) or an empty garrison consume the day
        // with no meal, points or morale change.
        if (r.gState == 4 || (e.daysToday >= maxDays && !forced) || e.soldiers.isEmpty()) {
            // Jour consomme sans service.
            e.lastDay = day;
            e.dueAt = -1;
            summarize(e, b, r);
            dirty = true;
            // Saved at once rather than waiting for the throttle.
            saveAsync();
            pushPages(e, b);
            return;
        }
        // Counts toward the real-day quota only when service happens.
        e.daysToday++;

        int ration = c != null ? c.getTownGarrisonRation() : 3;
        // Soldiers away in the guest system are skipped entirely, neither fed nor counted.
        BitSet away = new BitSet(100);
        TownGuests.fillAway(b.id, away);
        List<Soldier> eat = new ArrayList<>();
        // Present soldiers eat first, by points then index.
        for (Soldier s : e.soldiers) if (!s.leave && !away.get(s.fig)) eat.add(s);
        eat.sort((a, o) -> a.pts != o.pts ? Integer.compare(o.pts, a.pts) : Integer.compare(a.fig, o.fig));
        // The serve call uses this count to separate present soldiers from those on leave.
        int presentCount = eat.size();
        List<Soldier> back = new ArrayList<>();
        // Soldiers on leave are appended after the present ones and eat only from what remains.
        for (Soldier s : e.soldiers) if (s.leave) back.add(s);
        back.sort((a, o) -> a.pts != o.pts ? Integer.compare(o.pts, a.pts) : Integer.compare(a.fig, o.fig));
        eat.addAll(back);

        // Les genres les moins manges de la semaine passent en premier.
        int need = ration * eat.size();
        // Kinds are copied so they can be sorted without touching the read.
        List<Kind> kinds = new ArrayList<>(r.kinds.values());
        // Sums of rations per item over the stored week.
        Map<String, Integer> week = weekRations(e);
        // The least-eaten kind this week comes first: bread at 30 and carrot at 0 puts carrot
        // first; ties by id.
        kinds.sort((a, o) -> {
            int wa = week.getOrDefault(a.id, 0), wo = week.getOrDefault(o.id, 0);
            return wa != wo ? Integer.compare(wa, wo) : a.id.compareTo(o.id);
        });
        int nk = kinds.size();
        // Parallel arrays in sorted-kind order for GarrisonRules.plan, which fills take with item
        // counts.
        int[] counts = new int[nk], nutr = new int[nk], order = new int[nk], take = new int[nk];
        for (int k = 0; k < nk; k++) {
            counts[k] = kinds.get(k).count;
            nutr[k] = kinds.get(k).nutrition;
            order[k] = k;
        }
        // Credit covers part of the need before any item is taken.
        int creditUsed = Math.min(e.credit, need);
        int reserveUsed = 0;
        // Variety kinds config, at least 1, default 3.
        GarrisonRules.plan(need, creditUsed, counts, nutr, order, nk,
                Math.max(1, c != null ? c.getTownGarrisonVarietyKinds() : 3), take);

        // The day is marked before items leave the granary, so a retry after an exception below
        // does not run this day's review again.
        e.lastDay = day;
        dirty = true;

        int extracted = 0;
        StringBuilder log = new StringBuilder();
        List<ItemStack> leftovers = new ArrayList<>();
        // Only a complete granary read extracts.
        if (r.granary != null) {
            for (int k = 0; k < nk; k++) {
                if (take[k] <= 0) continue;
                Kind kd = kinds.get(k);
                // Extracts per kind; the result may be below take if the chest changed since the
                // scan.
                int got = extract(r.granary, kd, take[k]);
                if (got > 0) {
                    extracted += got * kd.nutrition;
                    // Logged in food units along with the day and per-item value.
                    addEaten(e, kd.id, got * kd.nutrition, day, kd.nutrition);
                    if (!kd.leftover.isEmpty()) {
                        // Leftovers are capped at four max stacks: 100 stews with 64-stack bowls
                        // give min(256, 100) = 100 bowls.
                        leftovers.add(kd.leftover.copyWithCount(Math.min(kd.leftover.getMaxStackSize() * 4, got)));
                    }
                    if (log.length() > 0) log.append(", ");
                    log.append(kd.id).append(" x").append(got);
                    // Lowers the read's count so summarize shows the stock after the meal.
                    kd.count -= got;
                }
            }
        }
        // available counts credit plus extracted food, in food units.
        int available = creditUsed + extracted;
        // La reserve comble le manque.
        if (available < need && e.reserve > 0) {
            // The reserve covers the shortfall: need 12, available 7 and reserve 3 uses all 3 and
            // leaves 10 available.
            reserveUsed = Math.min(e.reserve, need - available);
            available += reserveUsed;
            e.reserve -= reserveUsed;
        }
        int n = eat.size();
        int[] meal = new int[n];
        int[] ord = new int[n];
        for (int i = 0; i < n; i++) ord[i] = i;
        // serve fills meal[] for present soldiers from available and returns the units left over.
        int rest = GarrisonRules.serve(presentCount, ord, available, ration, meal);
        // With rest 4 and ration 3, the first soldier on leave gets a full meal (0) and rest drops
        // to 1; the next gets 2.
        for (int i = presentCount; i < n; i++) {
            // Les permissionnaires ne mangent que sur le reste.
            if (rest >= ration) {
                meal[i] = 0;
                rest -= ration;
            } else {
                meal[i] = 2;
            }
        }
        // Leftover food becomes the new credit, up to 10: credit 2 spent and rest 5 gives 5.
        e.credit = Math.min(CREDIT_MAX, e.credit - creditUsed + rest);
        e.lastDay = day;
        e.dueAt = -1;
        // Stats count only food extracted from the granary, not credit or reserve.
        e.statMeals += extracted;
        e.statDays += 1;

        // Les restes (bols, flacons) retournent au grenier ; ce qui n'y tient pas est perdu.
        if (r.granary != null) {
            for (ItemStack left : leftovers) {
                ItemStack over = ItemHandlerHelper.insertItemStacked(r.granary, left, false);
                if (!over.isEmpty()) {
                    Ranks.LOGGER.info("[garnison] bourg {} : {} x{} sans place dans le grenier (perdu)",
                            e.id, BuiltInRegistries.ITEM.getKey(over.getItem()), over.getCount());
                }
            }
        }
        // The logged total includes credit and reserve.
        Ranks.LOGGER.info("[garnison] bourg {} : {} vivres pour {} soldat(s) ({})",
                e.id, extracted + creditUsed + reserveUsed, eat.size(), log.length() > 0 ? log : "rien");

        // Effet du repas, soldat par soldat.
        int variety = variety(e, ration);
        int wantKinds = c != null ? c.getTownGarrisonVarietyKinds() : 3;
        int leaveDays = c != null ? c.getTownGarrisonLeaveDays() : 2;
        int delta = 0;
        int counted = 0, hungryCount = 0;
        boolean anyFed = false, trained = false;
        // Training needs at least one of the first three place kinds.
        boolean barracks = e.places[0] + e.places[1] + e.places[2] > 0;
        List<Soldier> left = new ArrayList<>(), returned = new ArrayList<>();
        int[] nx = new int[2];
        // One pass over present soldiers, then those on leave.
        for (int i = 0; i < n; i++) {
            Soldier s = eat.get(i);
            boolean wasLeave = s.leave;
            // Un permissionnaire sans repas complet reste en permission.
            if (wasLeave && meal[i] != 0) {
                s.hungry = Math.min(99, s.hungry + 1);
                continue;
            }
            // The meal state depends on the portion, the week's variety and the wanted kinds.
            int st = GarrisonRules.stateAfter(meal[i], variety, wantKinds);
            // nx[0] receives the new hunger count and nx[1] the leave flag.
            GarrisonRules.hunger(meal[i], s.hungry, wasLeave, false, leaveDays, nx);
            s.hungry = nx[0];
            s.leave = nx[1] == 1;
            // State 3 marks leave.
            s.state = s.leave ? 3 : st;
            if (wasLeave && !s.leave) returned.add(s);
            if (!wasLeave && s.leave) left.add(s);
            // Soldiers now on leave get no day, points or morale share.
            if (s.leave) continue;

            s.days++;
            delta += GarrisonRules.mealMoral(meal[i], st);
            counted++;
            if (st == 0) anyFed = true;
            // Hungry soldiers count toward morale but earn no points.
            if (st == 2) {
                hungryCount++;
                continue;
            }
            // One point per day served with food.
            s.pts = Math.min(POINTS_MAX, s.pts + 1);
            // Entrainement : un point de plus par jour s'il y a des places militaires.
            if (barracks && s.lastTrain != day) {
                s.pts = Math.min(POINTS_MAX, s.pts + 1);
                s.lastTrain = day;
                trained = true;
            }
            // Order 1 grants a third point.
            if (e.order == 1) s.pts = Math.min(POINTS_MAX, s.pts + 1);
        }

        int before = e.moral;
        if (counted > 0) {
            // Moyenne arrondie des effets de repas.
            int d = Math.round((float) delta / counted);
            // Training adds 2, order 2 adds 4, and a watching owner adds 3.
            if (trained) d += 2;
            if (e.order == 2) d += 4;
            if (ownerWatching(b)) d += 3;
            // anyFed tells the morale rule whether at least one soldier ate well.
            e.moral = GarrisonRules.moral(e.moral, d, anyFed);
        }
        // The trend compares against this value, even on a day where nobody counted.
        e.lastMoral = before;

        List<Soldier> promoted = new ArrayList<>();
        // Promotions feed the popups and the scene.
        regrade(e, promoted);
        // Trades depend on grades through honourPosts, so they come after regrade.
        assignTrades(e);
        // Gear is handed out from this read after the trades are set, since archers get bows.
        equip(e, r);
        // Position figee pour la vigueur.
        int present = 0, tierSum = 0;
        boolean capt = false, serg = false;
        // Freezes present count, tier, officers and morale for line().
        for (Soldier s : e.soldiers) {
            if (s.leave) continue;
            present++;
            tierSum += tierX2(s.gear);
            if (s.grade == 3) capt = true;
            if (s.grade == 2) serg = true;
        }
        e.reviewed = true;
        e.fPresent = present;
        // Average of doubled tiers times 5: see summarize.
        e.fTierX10 = present > 0 ? (tierSum * 5) / present : 0;
        e.fCaptain = capt;
        e.fSergeant = serg;
        e.fMoral = e.moral;

        // Summarized after extraction, so the page shows the stock that remains.
        summarize(e, b, r);
        e.refreshAt = now + REFRESH_TICKS;
        // Soldiers moved, so caches must be rebuilt.
        e.touch();
        dirty = true;
        saveAsync();

        // The town engines are told who left or returned.
        if (!left.isEmpty() || !returned.isEmpty()) syncAway(b.id);
        changed(e, b, true);

        // The scene is fed promotions, departures, returns, whether anyone went hungry and the
        // present count.
        TownScenes.garrisonReview(b, promoted, left, returned, hungryCount > 0, present);

        // Days of food left times 10, from the remaining stock and credit.
        int daysX10 = GarrisonRules.daysLeftX10(e.sum.food, e.credit, Math.max(1, presentCount), ration);
        // A missing or unset granary warns the owners.
        if (r.gState == 2 || r.gState == 0) {
            popup(e, b, P_MISSING, "Grenier introuvable", "Designe un nouveau grenier (ecran Garnison).");
        }
        if (!left.isEmpty()) {
            popup(e, b, P_LEAVE, "Le grenier de " + b.name + " est vide",
                    left.size() + " soldat(s) en permission. Ils reviendront des qu'il sera rempli.");
        }
        for (Soldier s : returned) {
            popup(e, b, P_RETURN, TownNames.firstName(s.seed) + " revient de permission !",
                    "Le grenier est de nouveau rempli.");
        }
        for (Soldier s : promoted) {
            popup(e, b, P_PROMO, TownNames.firstName(s.seed) + " est promu "
                            + cap(GarrisonRules.gradeName(s.grade)) + " !",
                    s.pts + " points de service dans " + e.name + ".");
        }
        // The fed popup needs no hungry soldier and more than one day of food; otherwise the
        // hungry popup is sent.
        if (hungryCount <= 0 && daysX10 > 10) {
            if (anyFed && e.moral >= 80) {
                popup(e, b, P_FED, "Ta garnison est bien nourrie",
                        "Moral " + e.moral + " : " + GarrisonRules.moralWord(e.moral).toLowerCase() + ".");
            }
        } else {
            // daysX10 exactly 10 reads as one day left.
            popup(e, b, P_HUNGRY, "Ta garnison a faim",
                    daysX10 >= 10 ? "Il reste 1 jour de vivres dans le grenier."
                            : "Il reste moins d'un jour de vivres dans le grenier.");
        }
    }

    /** Extrait jusqu'a n objets du genre, slot par slot, simulation d'abord. */
    private static int extract(IItemHandler h, Kind k, int n) {
        // Takes from the slots recorded at scan time.
        int got = 0;
        for (int i = 0; i < k.nSlots && got < n; i++) {
            int slot = k.slots[i];
            try {
                ItemStack in = h.getStackInSlot(slot);
                // Contents are rechecked because the slot may have changed since the scan.
                if (in.isEmpty() || in.getItem() != k.item) continue;
                int want = Math.min(n - got, in.getCount());
                // The simulation finds how many items the handler will give up.
                ItemStack sim = h.extractItem(slot, want, true);
                if (sim.isEmpty() || sim.getItem() != k.item) continue;
                // The real extraction asks for exactly the simulated amount.
                ItemStack real = h.extractItem(slot, sim.getCount(), false);
                if (!real.isEmpty()) {
                    // An unexpected item is inserted back into the handler rather than counted.
                    if (real.getItem() != k.item) {
                        ItemHandlerHelper.insertItemStacked(h, real, false);
                    } else {
                        got += real.getCount();
                    }
                }
            } catch (RuntimeException ex) {
                // A throwing container stops extraction and returns what was taken so far.
                Ranks.LOGGER.warn("[garnison] extraction stopped on a failing container ({} x{} taken)", k.id, got, ex);
                return got;
            }
        }
        return got;
    }

    // ---------------------------------------------------------------- habits

    /** Repartit l'equipement lu entre les soldats presents, les plus grades d'abord. */
    private static void equip(Entry e, Read r) {
        // At least one chest must have been read; otherwise present soldiers are stripped of gear.
        if (r.gState != 1 && r.aState != 1) {
            // Rien de lisible : personne n'est equipe.
            for (Soldier s : e.soldiers) if (!s.leave) s.gear = 0;
            return;
        }
        // Counts are copied so the read keeps its totals for summarize.
        int[] w = r.weapons.clone();
        int shields = r.shields, arrows = r.arrows, legs = r.legs;
        int[] helmets = r.helmets.clone(), chests = r.chests.clone();

        List<Soldier> list = new ArrayList<>();
        for (Soldier s : e.soldiers) if (!s.leave) list.add(s);
        // Highest rank first, then points, then index, so scarce gear goes to officers.
        list.sort((a, o) -> {
            int la = rankOrder(a.grade), lo = rankOrder(o.grade);
            if (la != lo) return Integer.compare(lo, la);
            if (a.pts != o.pts) return Integer.compare(o.pts, a.pts);
            return Integer.compare(a.fig, o.fig);
        });

        for (Soldier s : list) {
            int gear = 0;
            // Archers take a bow, else a crossbow, and 16 arrows when available.
            if (s.trade == 18) {
                if (w[K_BOW] > 0) {
                    w[K_BOW]--;
                    gear |= GB_REAL_WEAPON | 3;
                } else if (w[K_CROSSBOW] > 0) {
                    w[K_CROSSBOW]--;
                    gear |= GB_REAL_WEAPON | 4;
                }
                if (arrows >= 16) {
                    arrows -= 16;
                    gear |= 0x10;
                }
            } else {
                // Others take a sword, axe, mace or trident, in that order, plus a shield.
                if (w[K_SWORD] > 0) {
                    w[K_SWORD]--;
                    gear |= GB_REAL_WEAPON | 1;
                } else if (w[K_AXE] > 0) {
                    w[K_AXE]--;
                    gear |= GB_REAL_WEAPON | 2;
                } else if (w[K_MACE] > 0) {
                    w[K_MACE]--;
                    gear |= GB_REAL_WEAPON | 6;
                } else if (w[K_TRIDENT] > 0) {
                    w[K_TRIDENT]--;
                    gear |= GB_REAL_WEAPON | 5;
                }
                if (shields > 0) {
                    shields--;
                    gear |= 8;
                }
            }
            // Only the helmet bit is stored; its material is not kept.
            if (takeBest(helmets) >= 0) gear |= GB_HELMET;
            int chest = takeBest(chests);
            // Netherite (5) is stored as 6 << 8.
            if (chest >= 0) gear |= (chest + 1) << GB_TORSO_SHIFT;
            // Legs includes boots.
            if (legs > 0) {
                legs--;
                gear |= GB_LEGS;
            }
            s.gear = gear;
        }
    }

    /** Prend la meilleure piece restante (netherite d'abord), -1 si vide. */
    private static int takeBest(int[] byMat) {
        // Walks from netherite (5) down to leather (0).
        for (int m = M_NETHERITE; m >= M_LEATHER; m--) {
            if (byMat[m] > 0) {
                byMat[m]--;
                return m;
            }
        }
        return -1;
    }

    // --------------------------------------------------------------- moral

    /** Rations de chaque genre sur la semaine glissante. */
    private static Map<String, Integer> weekRations(Entry e) {
        // Rations per item over the stored week.
        Map<String, Integer> m = new HashMap<>();
        for (Eaten x : e.eaten) m.merge(x.item(), x.rations(), Integer::sum);
        return m;
    }

    /** Genres distincts assez manges sur la semaine pour compter dans la variete. */
    private static int variety(Entry e, int ration) {
        // Per item: total rations and the highest per-item value seen.
        Map<String, int[]> m = new HashMap<>();
        for (Eaten x : e.eaten) {
            int[] v = m.computeIfAbsent(x.item(), k -> new int[2]);
            v[0] += x.rations();
            v[1] = Math.max(v[1], x.nutrition());
        }
        int n = 0;
        for (int[] v : m.values()) if (GarrisonRules.varietyKind(v[1], v[0], ration)) n++;
        return n;
    }

    /**
     * Keeps the seven most recent distinct days: with days 1..8 present, rows of day 1 are
     * dropped, then the front is trimmed to 56 rows.
     */
    private static void addEaten(Entry e, String item, int rations, long day, int nutrition) {
        e.eaten.add(new Eaten(item, rations, day, nutrition));
        TreeSet<Long> days = new TreeSet<>();
        for (Eaten x : e.eaten) {
            days.add(x.day());
        }
        while (days.size() > EATEN_DAYS) days.pollFirst();
        long oldest = days.isEmpty() ? day : days.first();
        e.eaten.removeIf(x -> x.day() < oldest);
        while (e.eaten.size() > MAX_EATEN) e.eaten.remove(0);
    }

    // ---------------------------------------------------------- moteurs vivants

    private static void syncAway(int bourgId) {
        // Both engines are updated, since either may be running.
        TownState s = TownService.state(bourgId);
        if (s != null) {
            TownGuests.syncAway(s);
        }
        SimBourg sb = TownSimServer.get(bourgId);
        if (sb != null) {
            TownGuests.syncAway(sb);
        }
    }

    // ------------------------------------------------------------ diffusion

    /** Joueurs qui regardent le village. */
    private static Set<UUID> viewers(int id) {
        // The TownState watchers are preferred, then the SimBourg watchers; empty when neither
        // exists.
        TownState s = TownService.state(id);
        if (s != null) {
            return s.watchers;
        }
        SimBourg sb = TownSimServer.get(id);
        if (sb != null) {
            return sb.watchers;
        }
        return Set.of();
    }

    /** Un proprietaire regarde le village. */
    private static boolean ownerWatching(Bourg b) {
        // One watching owner is enough for the morale bonus.
        for (UUID u : viewers(b.id)) {
            if (isOwner(b, u)) return true;
        }
        return false;
    }

    /**
     * The founder, or a member of the village's FTB team when FTB Chunks is loaded.
     */
    private static boolean isOwner(Bourg b, UUID u) {
        if (u == null) return false;
        if (u.equals(b.founder)) return true;
        return b.team != null && TownService.ftbLoaded() && FtbClaims.teamMembers(b.team).contains(u);
    }

    /** Proprietaires connectes. */
    private static List<ServerPlayer> owners(Bourg b) {
        // The set removes duplicates between the founder and team members; only online players are
        // returned.
        MinecraftServer server = TownService.server();
        if (server == null) return List.of();
        List<ServerPlayer> out = new ArrayList<>(2);
        Set<UUID> seen = new HashSet<>();
        if (b.founder != null) seen.add(b.founder);
        if (b.team != null && TownService.ftbLoaded()) seen.addAll(FtbClaims.teamMembers(b.team));
        for (UUID u : seen) {
            ServerPlayer p = server.getPlayerList().getPlayer(u);
            if (p != null) out.add(p);
        }
        return out;
    }

    /** Renvoie la vue aux observateurs (si view) et rafraichit les pages ouvertes. */
    private static void changed(Entry e, Bourg b, boolean view) {
        // Nothing is sent without a server.
        MinecraftServer server = TownService.server();
        if (server == null) return;
        if (view) {
            // One view packet is shared by all viewers.
            BourgGarrisonPacket pkt = view(e, b);
            for (UUID u : viewers(b.id)) {
                ServerPlayer p = server.getPlayerList().getPlayer(u);
                if (p != null) PacketDistributor.sendToPlayer(p, pkt);
            }
        }
        // Open pages are refreshed even when the view did not change.
        pushPages(e, b);
    }

    /**
     * Pages are built per player because the notice depends on that player's pick.
     */
    private static void pushPages(Entry e, Bourg b) {
        if (OPEN.isEmpty()) return;
        MinecraftServer server = TownService.server();
        if (server == null) return;
        long ms = System.currentTimeMillis();
        for (var o : OPEN.entrySet()) {
            // Skips pages open on another village or past their 10 minutes.
            if (o.getValue()[0] != b.id || ms >= o.getValue()[1]) continue;
            ServerPlayer p = server.getPlayerList().getPlayer(o.getKey());
            if (p != null) PacketDistributor.sendToPlayer(p, page(e, b, p));
        }
    }

    // ------------------------------------------------------------------ vue

    /** Vue de la garnison pour le rendu du village. */
    private static BourgGarrisonPacket view(Entry e, Bourg b) {
        // Inactive or missing entries give an empty packet with Short.MIN_VALUE as "no granary".
        if (!active(e)) {
            return new BourgGarrisonPacket(b.id, (byte) 0, (byte) 0, (byte) 0, Short.MIN_VALUE,
                    (short) 0, (short) 0, "", (byte) 0, List.of());
        }
        // Cached until the next touch.
        if (e.view != null) return e.view;
        // Granary offset from the village centre; Short.MIN_VALUE when absent, in another
        // dimension, or 30 000 or more away on any axis.
        short gx = Short.MIN_VALUE, gy = 0, gz = 0;
        if (e.granary != null && e.granary.dim().equals(b.dim)) {
            int dx = e.granary.x() - b.x, dy = e.granary.y() - b.y, dz = e.granary.z() - b.z;
            if (Math.abs(dx) < 30000 && Math.abs(dy) < 30000 && Math.abs(dz) < 30000) {
                gx = (short) dx;
                gy = (short) dy;
                gz = (short) dz;
            }
        }
        List<BourgGarrisonPacket.Soldier> list = new ArrayList<>(e.soldiers.size() + 1);
        for (Soldier s : e.soldiers) {
            // At most 40 soldier entries.
            if (list.size() >= 40) break;
            // The gear byte keeps the weapon code plus the shield and arrow bits.
            list.add(new BourgGarrisonPacket.Soldier((byte) s.fig, skin(e, s), (byte) (s.gear & 0x1F),
                    (byte) (s.leave ? 3 : s.state), (byte) s.post));
        }
        // The steward is sent as post 4 with no skin or gear.
        if (e.stewardFig >= 0 && list.size() < 40) {
            list.add(new BourgGarrisonPacket.Soldier((byte) e.stewardFig,
                    (short) 0, (byte) 0, (byte) 0, (byte) 4));
        }
        // Bit 0 marks an active garrison, bit 1 the cape.
        byte flags = (byte) (1 | (e.cape ? 2 : 0));
        e.view = new BourgGarrisonPacket(b.id, flags, (byte) e.pat, (byte) e.helm,
                gx, gy, gz, clip(e.name, 24), (byte) e.cry, List.copyOf(list));
        return e.view;
    }

    /** Apparence d'un soldat selon grade, torse, casque et motif. */
    private static short skin(Entry e, Soldier s) {
        // The skin grade comes from the rank; sergeant and captain change with the cape setting.
        int grade = switch (s.grade) {
            case 1 -> 2;
            case 2 -> e.cape ? 6 : 4;
            case 3 -> e.cape ? 7 : 5;
            case 4 -> 3;
            default -> 1;
        };
        // Torso material + 1 from the gear word.
        int torso = (s.gear >>> GB_TORSO_SHIFT) & 7;
        // Helmet style shows only when a helmet is worn.
        int helm = (s.gear & GB_HELMET) != 0 ? e.helm : 0;
        return BourgGarrisonPacket.skin(grade, torso, helm, e.pat);
    }

    // ----------------------------------------------------------------- page

    private static BourgGarrisonPagePacket page(Entry e, Bourg b, ServerPlayer viewer) {
        // Builds the page for one viewer; e may be null for a village with no garrison.
        int[] col = TownBanner.colors(b);
        RanksConfig c = cfg();
        int hard = c != null ? c.getTownGarrisonHardCap() : 16;
        int ration = ration();

        // Sans garnison : plafonds calcules sur une entree temporaire.
        int sizeMax, capPop, capBarr;
        int[] pl;
        // With an entry, updateCaps may raise its caps as a side effect; without one, freshCaps
        // computes caps on a temporary entry.
        if (e != null) {
            sizeMax = updateCaps(e, b, false);
            capPop = e.popCap;
            capBarr = e.barracks;
            pl = e.places;
        } else {
            int[] f = freshCaps(b);
            sizeMax = f[0];
            capPop = f[1];
            capBarr = f[2];
            pl = new int[]{f[3], f[4], f[5], f[6]};
        }
        String capLine = capLine(sizeMax, capPop, capBarr, hard, pl, c);

        // A dissolved entry shows its caps but no soldiers.
        boolean on = active(e);
        int size = on ? e.soldiers.size() : 0;
        int archers = 0;
        int present = 0, away = 0, fed = 0, sated = 0, hungry = 0;
        boolean instr = false;
        List<BourgGarrisonPagePacket.SoldierRow> rows = new ArrayList<>();
        if (on) {
            List<Soldier> sorted = new ArrayList<>(e.soldiers);
            // Same ordering as equip and detachement.
            sorted.sort((a, o) -> {
                int la = rankOrder(a.grade), lo = rankOrder(o.grade);
                if (la != lo) return Integer.compare(lo, la);
                if (a.pts != o.pts) return Integer.compare(o.pts, a.pts);
                return Integer.compare(a.fig, o.fig);
            });
            for (Soldier s : sorted) {
                if (s.trade == 18) archers++;
                if (s.trade == 32) instr = true;
                if (s.leave) away++;
                else {
                    present++;
                    if (s.state == 0) fed++;
                    else if (s.state == 2) hungry++;
                    else sated++;
                }
                // At most 32 rows.
                if (rows.size() < 32) {
                    rows.add(new BourgGarrisonPagePacket.SoldierRow((byte) s.fig,
                            clip(TownNames.firstName(s.seed), 24),
                            (byte) s.trade, (byte) (skin(e, s) & 7), (short) Math.min(Short.MAX_VALUE, s.pts),
                            (short) GarrisonRules.nextAt(s.grade), (byte) (s.gear & 0x1F),
                            (byte) (s.leave ? 3 : s.state),
                            (short) Math.min(Short.MAX_VALUE, s.days), s.seed, skin(e, s)));
                }
            }
        }

        // -1, 0 or 1 from morale against the value before the last review.
        int trend = on ? Integer.compare(e.moral, e.lastMoral) : 0;
        // The archer limit is computed for the target (or the max) minus the instructor slot.
        int archMax = GarrisonRules.archersMax(pl[1], pl[2],
                Math.max(0, (on ? e.target : sizeMax) - (pl[0] > 0 ? 1 : 0)));
        // A village without a garrison shows a suggested target of up to 4.
        var troop = new BourgGarrisonPagePacket.Troop(b8(on ? e.target : Math.min(4, sizeMax)),
                b8(size), b8(sizeMax), b8(capPop), b8(capBarr), b8(hard), capLine,
                b8(archers), b8(archMax), instr, on && e.stewardFig >= 0,
                (byte) (on ? e.order : 0),
                b8(on ? e.moral : 60), (byte) trend,
                b8(present), b8(away), b8(fed), b8(sated), b8(hungry));

        // An empty Summary stands in when there is no entry.
        Summary s = e != null ? e.sum : new Summary();
        // Daily need for present soldiers.
        int need = ration * Math.max(0, present);
        long ms = System.currentTimeMillis();
        // Seconds until the next manual refresh: a manual refresh at 1 000 ms seen at 31 000 ms
        // gives (1 000 + 60 000 - 31 000) / 1 000 = 30.
        int refreshIn = e == null ? 0 : (int) Math.max(0, (e.manualRefreshMs + MANUAL_REFRESH_MS - ms) / 1000);
        // Days of food left times 10, with at least one soldier in the divisor.
        int days = GarrisonRules.daysLeftX10(s.food, e != null ? e.credit : 0, Math.max(1, present), ration);
        // Chest positions travel as packed BlockPos longs, 0 when unset.
        var supply = new BourgGarrisonPagePacket.Supply(
                e != null && e.granary != null ? s.gState : (byte) 0,
                clip(e != null && e.granary != null ? s.gLine : "Aucun grenier", 60),
                e != null && e.granary != null ? e.granary.pos().asLong() : 0L,
                e != null && e.armory != null ? s.aState : (byte) 0,
                clip(e != null && e.armory != null ? s.aLine : "= le grenier", 60),
                e != null && e.armory != null ? e.armory.pos().asLong() : 0L,
                s.food, (short) Math.min(Short.MAX_VALUE, need), (short) days,
                b8(on ? variety(e, ration) : 0), s.foods, s.ignored, (short) refreshIn);
        // Banner colours come from the village.
        var uni = new BourgGarrisonPagePacket.Uniform((byte) (e != null ? e.pat : 0),
                (byte) (e != null ? e.helm : 1),
                e == null || e.cape, (byte) col[0], (byte) col[1]);
        List<BourgRivalryPacket.VigorLine> vl = new ArrayList<>(5);
        // garrison() is true only when line() found a live entry, so e is non-null inside.
        GarrisonLine line = line(b, militiaGuards(b));
        if (line.garrison()) { // le detail n'existe que pour une vraie garnison
            // Detail rows use the frozen review figures, like the vigor itself.
            vl.add(new BourgRivalryPacket.VigorLine("Effectif", (short) GarrisonRules.effectifPts(e.fPresent),
                    e.fPresent + " soldat(s) presents a l'appel : chaque soldat de plus compte un peu moins."));
            vl.add(new BourgRivalryPacket.VigorLine("Equipement", (short) line.equip(),
                    "Armes, boucliers et armures : le cuir compte autant que le diamant."));
            vl.add(new BourgRivalryPacket.VigorLine("Officiers", (short) line.officers(),
                    "Un capitaine (+1) et au moins un sergent (+1)."));
            vl.add(new BourgRivalryPacket.VigorLine("Moral", (short) line.moral(),
                    "De 60 % (moral 0) a 100 % (moral 100) de la garnison."));
            // Militia row: the better of the guard line and the population floor.
            vl.add(new BourgRivalryPacket.VigorLine("Milice",
                    (short) Math.max(GarrisonRules.militiaLine(militiaGuards(b)),
                            GarrisonRules.militiaFloor(Math.min(100, TownPool.effective(b)))),
                    "Une garnison affamee vaut toujours au moins ta milice."));
        }

        // Status message chosen by priority in notice().
        String notice = notice(e, b, viewer);
        BourgGarrisonPagePacket.Gear gear = s.gear;
        return new BourgGarrisonPagePacket(b.id, on,
                clip(e != null && !e.name.isEmpty() ? e.name : defaultName(b), 24),
                (byte) (e != null ? e.cry : 0), troop, supply, gear, uni,
                List.copyOf(rows), (short) line.pts(), List.copyOf(vl), notice);
    }

    /**
     * Clamps into the byte range.
     */
    private static byte b8(int v) {
        return (byte) Math.max(-128, Math.min(127, v));
    }

    /**
     * Counts roster entries with trade 6 among the first min(100, effective) villagers.
     */
    private static int militiaGuards(Bourg b) {
        int pop = Math.min(100, TownPool.effective(b));
        int n = 0;
        for (int id = 0; id < pop && id < b.roster.length; id++) {
            if (b.roster[id] == 6) n++;
        }
        return n;
    }

    /**
     * Explains the binding limit: hard cap first, then barracks, then population share.
     */
    private static String capLine(int max, int popCap, int barracks, int hard, int[] pl, RanksConfig c) {
        if (max >= hard) return "Plafond de la garnison atteint (" + hard + " soldats).";
        if (barracks <= popCap) {
            String[] names = {"un mannequin", "une cible", "une table d'archerie", "une table de forgeron"};
            int per = c != null ? c.getTownGarrisonBarracksPerPlace() : 2;
            for (int k = 0; k < 4; k++) {
                // Suggests the first place kind with fewer than 3 built, when each place adds
                // capacity.
                if (pl[k] < 3 && per > 0) {
                    return "Prochaine place : construis " + names[k] + " (+" + per + ").";
                }
            }
            return "Caserne complete : toutes les places militaires sont construites.";
        }
        int pct = c != null ? c.getTownGarrisonPopSharePercent() : 25;
        // With a 25 % share, 4 more inhabitants add a place.
        int more = Math.max(1, (int) Math.ceil(100.0 / Math.max(1, pct)));
        return "Prochaine place : " + more + " habitants de plus (un sur " + more + " peut etre soldat).";
    }

    /** Message d'etat de la page, le plus important d'abord. */
    private static String notice(Entry e, Bourg b, ServerPlayer viewer) {
        // Priority: feature off, pending pick, no garrison, no granary, granary state, recruiting.
        if (!enabled()) return "La garnison est desactivee sur ce serveur.";
        if (viewer != null) {
            Pick pk = PICKS.get(viewer.getUUID());
            if (pk != null && pk.bourgId() == b.id) {
                return "Clic droit sur un coffre, un tonneau ou un coffre-fort de ton claim (60 s).";
            }
        }
        if (e == null || !e.enabled) return "";
        if (e.granary == null) return "Designe un grenier : sans vivres, les soldats auront faim.";
        if (e.sum.gState == 2) return "Grenier introuvable : designe un nouveau grenier.";
        if (e.sum.gState == 4) return "Grenier trop gros : la revue a ete abandonnee (utilise un coffre plus petit).";
        if (e.sum.gState == 3) return "Grenier hors de portee : il sera lu des que tu t'approches.";
        // Recruiting is reported while below both limits.
        if (e.soldiers.size() < Math.min(e.target, e.barracks) && e.soldiers.size() < e.popCap) {
            return "Recrutement en cours : un soldat de plus toutes les 10 s.";
        }
        return "";
    }

    // ---------------------------------------------------------------- toasts

    /** Un popup par village et par type et par jour reel, aux proprietaires connectes. */
    private static void popup(Entry e, Bourg b, int type, String title, String line) {
        // popDay stores realDay + 1, so the initial 0 means never sent.
        long realDay = Math.floorDiv(System.currentTimeMillis(), DAY_MS);
        if (e.popDay[type] == realDay + 1) return;
        List<ServerPlayer> to = owners(b);
        // With no owner online the day is not marked, so the popup can fire later that day.
        if (to.isEmpty()) return;
        e.popDay[type] = realDay + 1;
        for (ServerPlayer p : to) toast(p, title, line);
    }

    /**
     * Without a server every pending login is dropped.
     */
    private static void loginPopups(long now) {
        MinecraftServer server = TownService.server();
        if (server == null) {
            LOGIN.clear();
            return;
        }
        var it = LOGIN.entrySet().iterator();
        while (it.hasNext()) {
            var en = it.next();
            // Echeance trop lointaine (horloge reculee) : on n'attend pas.
            if (now < en.getValue() && en.getValue() - now < 400L) continue;
            it.remove();
            ServerPlayer p = server.getPlayerList().getPlayer(en.getKey());
            if (p == null) continue;
            for (Entry e : ENTRIES.values()) {
                if (!e.enabled) continue;
                Bourg b = bourg(e.id);
                // Only garrisons this player owns.
                if (b == null || !isOwner(b, p.getUUID())) continue;
                int leave = 0, hungry = 0;
                for (Soldier s : e.soldiers) {
                    if (s.leave) leave++;
                    else if (s.state == 2) hungry++;
                }
                // At most one toast per garrison: missing granary beats leave, which beats hunger.
                if (e.granary == null || e.sum.gState == 2) {
                    toast(p, "Garnison de " + b.name, "Grenier introuvable : designe un nouveau grenier (ecran Garnison).");
                } else if (leave > 0) {
                    toast(p, "Garnison de " + b.name,
                            leave + " soldat(s) en permission : remplis le grenier pour qu'ils reviennent.");
                } else if (hungry > 0) {
                    toast(p, "Garnison de " + b.name, hungry + " soldat(s) affame(s) a la derniere revue.");
                }
            }
        }
    }

    /**
     * Sent as a toast with a crossed-swords glyph and the garrison colour.
     */
    private static void toast(ServerPlayer p, String title, String line) {
        if (p == null) return;
        RanksPopups.toast(p, RanksPopups.glyphIcon("\u2694", COLOR),
                Component.literal(title), Component.literal(line == null ? "" : line).withStyle(ChatFormatting.GRAY), COLOR);
    }

    /**
     * Chat message with a gold prefix.
     */
    private static void tell(ServerPlayer p, String text, ChatFormatting color) {
        p.sendSystemMessage(Component.literal("[Garnison] ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(text).withStyle(color)));
    }

    /**
     * Null becomes an empty string.
     */
    private static String clip(String s, int max) {
        if (s == null) return "";
        return s.length() <= max ? s : s.substring(0, max);
    }

    /**
     * Upper-cases the first character.
     */
    private static String cap(String s) {
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * The default name is clipped to 24 characters, then trimmed.
     */
    private static String defaultName(Bourg b) {
        return clip("La Garde de " + b.name, 24).trim();
    }

    /** Phrase decrivant l'etat de lecture d'un coffre. */
    private static String stateLine(ServerLevel level, Bourg b, Chest c, byte state) {
        // Texts for states 1 to 4; anything else reads "not read yet".
        return switch (state) {
            case 1 -> chestLine(level, b, c);
            case 2 -> "Introuvable (" + c.x() + ", " + c.y() + ", " + c.z() + ")";
            case 3 -> "Chunk non charge (" + c.x() + ", " + c.y() + ", " + c.z() + ")";
            case 4 -> "Trop gros : lecture abandonnee";
            default -> "Pas encore lu";
        };
    }

    /** Nature et direction d'un coffre : "Tonneau a 7 blocs au nord-est". */
    private static String chestLine(ServerLevel level, Bourg b, Chest c) {
        // The block is named only when its chunk is loaded; otherwise the generic word is used.
        String what = "Conteneur";
        if (level != null && level.getChunkSource().getChunkNow(c.x() >> 4, c.z() >> 4) != null) {
            String path = BuiltInRegistries.BLOCK.getKey(level.getBlockState(c.pos()).getBlock()).getPath();
            if (path.contains("barrel")) what = "Tonneau";
            else if (path.contains("trapped_chest")) what = "Coffre piege";
            else if (path.contains("vault")) what = "Coffre-fort";
            else if (path.contains("shulker")) what = "Boite de shulker";
            else if (path.contains("chest")) what = "Coffre";
            else if (path.contains("crate")) what = "Caisse";
            else if (path.contains("depot")) what = "Depot";
        }
        // Horizontal distance from the village centre, rounded.
        int dx = c.x() - b.x, dz = c.z() - b.z;
        int d = (int) Math.round(Math.sqrt((double) dx * dx + (double) dz * dz));
        if (d < 2) return what + " au pied de la banniere";
        String[] dirs = {"nord", "nord-est", "est", "sud-est", "sud", "sud-ouest", "ouest", "nord-ouest"};
        // atan2(dx, -dz) measures from north (-z) clockwise: dx 5 and dz -5 give 45°, sector 1,
        // north-east.
        double ang = Math.toDegrees(Math.atan2(dx, -dz));
        int sector = Math.floorMod((int) Math.round(ang / 45.0), 8);
        return what + " a " + d + " blocs au " + dirs[sector];
    }

    // ------------------------------------------------------------------ action

    public static void handleAction(ServerPlayer p, BourgGarrisonActionPacket msg) {
        // Resolves the village before any permission check.
        if (p == null || msg == null) return;
        Bourg b = bourg(msg.bourgId());
        if (b == null) return;
        long now = TownService.now();

        // L'ouverture seule est permise aux gestionnaires et au staff.
        boolean readOnlyOpen = msg.action() == 0
                && (TownService.canManage(p, b) || TownService.isStaff(p));
        // Editors may do anything; managers and staff may only open the page.
        if (!TownService.canEdit(p, b) && !readOnlyOpen) {
            tell(p, "Seul le proprietaire du village peut regler sa garnison.", ChatFormatting.RED);
            return;
        }
        // Anti-flood : une action trop rapprochee ne fait que renvoyer la page.
        Long last = LAST_ACTION.get(p.getUUID());
        // Actions within 10 ticks of the last one just resend the page; opening is exempt.
        if (msg.action() != 0
                && last != null && now - last >= 0 && now - last < ACTION_TICKS) {
            sendPage(p, b);
            return;
        }
        // Crude size guard on the flood map.
        if (LAST_ACTION.size() > MAX_BOURGS) LAST_ACTION.clear();
        LAST_ACTION.put(p.getUUID(), now);

        Entry e = ENTRIES.get(b.id);
        byte a = msg.action();
        // Action 0 opens the page and registers the player for pushes.
        if (a == 0) {
            if (OPEN.size() > MAX_BOURGS) OPEN.clear();
            // Stored as {bourgId, wall-clock expiry}.
            OPEN.put(p.getUUID(), new long[]{b.id, System.currentTimeMillis() + OPEN_MS});
            // A summary older than 600 ticks triggers a light reread.
            if (active(e) && now - e.sum.readAt > 600L) enqueue(e, false);
            sendPage(p, b);
            return;
        }
        // All remaining actions change state, so they need the feature on.
        if (!enabled()) {
            tell(p, "La garnison est desactivee sur ce serveur.", ChatFormatting.RED);
            sendPage(p, b);
            return;
        }

        // Action 1 raises or re-enables a garrison.
        if (a == 1) {
            if (e == null) {
                // Refuses a new entry past 512 garrisons.
                if (ENTRIES.size() >= MAX_BOURGS) {
                    tell(p, "Trop de garnisons sur ce serveur.", ChatFormatting.RED);
                    return;
                }
                e = new Entry(b.id);
                e.created = b.createdAt;
                e.name = defaultName(b);
                ENTRIES.put(b.id, e);
            }
            // Caps are computed before the target is chosen.
            int max = updateCaps(e, b, false);
            if (!e.enabled) {
                e.enabled = true;
                // Chests another garrison claimed while this one was dissolved are dropped.
                if (stolen(e.granary, b.id)) e.granary = null;
                if (stolen(e.armory, b.id)) e.armory = null;
                rebuildIndex();
                // The target starts at the cap, clamped to 1..4.
                e.target = Math.max(1, Math.min(4, max));
                // stepAt 0 makes the next second run a step.
                e.stepAt = 0;
                toast(p, e.name + " est levee", "Designe un grenier, puis remplis-le de vivres.");
            }
            commit(e, b, true, p);
            return;
        }
        // Other actions need an enabled garrison.
        if (e == null || !e.enabled) {
            sendPage(p, b);
            return;
        }

        int v = msg.value();
        boolean view = false;
        switch (a) {
            // Target clamp: 40 asked with a cap of 6 gives 6; archers are then limited to target -
            // 1.
            case 2 -> {
                int max = updateCaps(e, b, false);
                e.target = Math.max(1, Math.min(Math.max(1, max), Math.min(MAX_SOLDIERS, v)));
                e.archers = Math.min(e.archers, Math.max(0, e.target - 1));
            }
            // Action 3 sets archers within the limit and reassigns trades at once.
            case 3 -> {
                int am = GarrisonRules.archersMax(e.places[1], e.places[2],
                        Math.max(0, e.target - (e.places[0] > 0 ? 1 : 0)));
                e.archers = Math.max(0, Math.min(am, v));
                view = assignTrades(e);
            }
            case 4 -> {
                // Only orders 0..3 are accepted.
                if (v >= 0 && v <= 3) e.order = v;
            }
            // Actions 5 and 6 start a granary or armory designation, which requires being in the
            // village's dimension.
            case 5, 6 -> {
                if (!TownService.sameDim(p, b)) {
                    tell(p, "Va dans la dimension du village pour designer un coffre.", ChatFormatting.RED);
                } else {
                    boolean arm = a == 6;
                    // Crude size guard: past 256 picks all are dropped.
                    if (PICKS.size() > 256) PICKS.clear();
                    PICKS.put(p.getUUID(), new Pick(b.id, arm, now + PICK_TICKS));
                    toast(p, arm ? "Designer l'armurerie" : "Designer le grenier",
                            "Clic droit sur un coffre, un tonneau ou un coffre-fort de ton claim, dans la zone du village (60 s).");
                }
            }
            // Without an armory, gear is read from the granary.
            case 7 -> {
                e.armory = null;
                rebuildIndex();
                view = true;
            }
            case 8 -> {
                if (v >= 0 && v <= 3) {
                    e.pat = v;
                    view = true;
                }
            }
            case 9 -> {
                if (v >= 1 && v <= 3) {
                    e.helm = v;
                    view = true;
                }
            }
            case 10 -> {
                e.cape = !e.cape;
                view = true;
            }
            case 11 -> {
                // The name is sanitized, clipped to 24 and trimmed; empty falls back to the
                // default.
                String n = clip(Bourg.sanitizeName(msg.text()), 24).trim();
                e.name = n.isEmpty() ? defaultName(b) : n;
                view = true;
            }
            case 12 -> {
                if (v >= 0 && v < BourgGarrisonPacket.CRIES.length) {
                    e.cry = v;
                    view = true;
                }
            }
            case 13 -> {
                // One manual refresh per minute of wall time; ms >= last keeps a clock set back
                // from blocking it.
                long ms = System.currentTimeMillis();
                if (ms - e.manualRefreshMs < MANUAL_REFRESH_MS && ms >= e.manualRefreshMs) {
                    tell(p, "Relecture possible une fois par minute.", ChatFormatting.GRAY);
                } else {
                    e.manualRefreshMs = ms;
                    enqueue(e, false);
                }
            }
            case 14 -> {
                if (e.granary == null) {
                    tell(p, "Aucun grenier designe.", ChatFormatting.YELLOW);
                } else {
                    ServerLevel level = TownService.levelOf(b.dim);
                    tell(p, chestLine(level, b, e.granary) + " (" + e.granary.x() + ", " + e.granary.y() + ", " + e.granary.z() + ").",
                            ChatFormatting.YELLOW);
                }
            }
            // Dissolution keeps the entry, with veterans saved, chests freed and picks for this
            // village dropped.
            case 15 -> {
                // Dissolution : les metiers sont rendus, les etats de service gardes.
                for (Soldier s : e.soldiers) retire(e, b, s);
                e.soldiers.clear();
                release(b, e.stewardFig);
                e.stewardFig = -1;
                e.enabled = false;
                e.reviewed = false;
                PICKS.values().removeIf(pk -> pk.bourgId() == b.id);
                rebuildIndex();
                view = true;
                toast(p, e.name + " est dissoute", "Les soldats rentrent chez eux ; leurs etats de service sont gardes 30 jours.");
            }
            default -> {
            }
        }
        commit(e, b, view, p);
    }

    /**
     * Every action ends here, even with no change.
     */
    private static void commit(Entry e, Bourg b, boolean view, ServerPlayer p) {
        e.touch();
        dirty = true;
        changed(e, b, view);
        // Players with an open page on this village already got one through pushPages.
        if (!OPEN.containsKey(p.getUUID())) sendPage(p, b);
    }

    /**
     * Sends the page whether or not an entry exists.
     */
    private static void sendPage(ServerPlayer p, Bourg b) {
        PacketDistributor.sendToPlayer(p, page(ENTRIES.get(b.id), b, p));
    }

    // --------------------------------------------------------------- menage

    private static void housekeeping(long ms) {
        // Drops expired veterans and marks the save when any went.
        for (Entry e : ENTRIES.values()) {
            if (e.veterans.removeIf(v -> ms >= v.until)) dirty = true;
        }
        // Crude size guard on the debounce map.
        if (LAST_CLOSE.size() > 256) LAST_CLOSE.clear();
    }

    // --------------------------------------------------------------- commande

    public static LiteralArgumentBuilder<CommandSourceStack> command() {
        // Operator commands acting on the village nearest the source.
        return Commands.literal("garnison")
                .then(Commands.literal("info").executes(ctx -> cmdInfo(ctx.getSource())))
                .then(Commands.literal("revue").executes(ctx -> cmdReview(ctx.getSource())))
                .then(Commands.literal("lever")
                        .then(Commands.argument("soldats", IntegerArgumentType.integer(1, MAX_SOLDIERS))
                                .executes(ctx -> cmdRaise(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "soldats")))))
                .then(Commands.literal("vivres")
                        .then(Commands.argument("jours", IntegerArgumentType.integer(1, 64))
                                .executes(ctx -> cmdFood(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "jours")))))
                .then(Commands.literal("points")
                        .then(Commands.argument("figId", IntegerArgumentType.integer(0, 99))
                                .then(Commands.argument("n", IntegerArgumentType.integer(0, POINTS_MAX))
                                        .executes(ctx -> cmdPoints(ctx.getSource(),
                                                IntegerArgumentType.getInteger(ctx, "figId"), IntegerArgumentType.getInteger(ctx, "n"))))))
                .then(Commands.literal("moral")
                        .then(Commands.argument("n", IntegerArgumentType.integer(0, 100))
                                .executes(ctx -> cmdMoral(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "n")))))
                .then(Commands.literal("reset").executes(ctx -> cmdReset(ctx.getSource())));
    }

    /**
     * Nearest village in the source's dimension; fails with a message when none.
     */
    private static Bourg nearest(CommandSourceStack src) {
        Bourg b = TownService.nearest(src.getLevel().dimension().location().toString(),
                src.getPosition().x, src.getPosition().z);
        if (b == null) src.sendFailure(Component.literal("Aucun village dans cette dimension."));
        return b;
    }

    /**
     * Gold success message, not broadcast to other operators.
     */
    private static void ok(CommandSourceStack src, String s) {
        src.sendSuccess(() -> Component.literal(s).withStyle(ChatFormatting.GOLD), false);
    }

    /**
     * Reports a dissolved garrison as "dissoute"; updateCaps may raise its caps as a side effect.
     */
    private static int cmdInfo(CommandSourceStack src) {
        Bourg b = nearest(src);
        if (b == null) return 0;
        Entry e = ENTRIES.get(b.id);
        if (e == null) {
            ok(src, "\u00ab " + b.name + " \u00bb : milice (pas de garnison).");
            return 1;
        }
        int max = updateCaps(e, b, false);
        long day = TownService.now() / DAY_TICKS;
        ok(src, "\u00ab " + b.name + " \u00bb : " + (e.enabled ? "levee" : "dissoute") + ", "
                + e.soldiers.size() + "/" + e.target + " soldat(s) (plafond " + max + " : pop "
                + e.popCap + ", caserne " + e.barracks + "), moral " + e.moral + ", credit "
                + e.credit + ", reserve " + e.reserve + ", jour " + day + " (revue " + e.lastDay + ", "
                + e.daysToday + " aujourd'hui), vigueur " + line(b, militiaGuards(b)).pts());
        ok(src, "Grenier : " + (e.granary == null ? "aucun"
                : e.granary.x() + " " + e.granary.y() + " " + e.granary.z() + " (" + e.sum.gLine
                + ")") + ", vivres lus " + e.sum.food + ", intendant "
                + (e.stewardFig >= 0 ? "#" + e.stewardFig : "aucun"));
        for (Soldier s : e.soldiers) {
            src.sendSuccess(() -> Component.literal(" #" + s.fig + " " + TownNames.firstName(s.seed)
                    + " \u00b7 " + TownFigure.metierName(s.trade) + " \u00b7 "
                    + GarrisonRules.gradeName(s.grade) + " \u00b7 " + s.pts + " pts \u00b7 etat "
                    + (s.leave ? "permission" : s.state) + " \u00b7 faim " + s.hungry + " \u00b7 gear "
                    + Integer.toHexString(s.gear)).withStyle(ChatFormatting.GRAY), false);
        }
        return 1;
    }

    /**
     * Forced review: skips the day check and the quota, but still yields to brawls and unloaded
     * chests.
     */
    private static int cmdReview(CommandSourceStack src) {
        Bourg b = nearest(src);
        if (b == null) return 0;
        Entry e = live(b.id);
        if (e == null) {
            src.sendFailure(Component.literal("Pas de garnison levee ici."));
            return 0;
        }
        review(e, b, TownService.now(), true);
        ok(src, "Revue faite : moral " + e.moral + ", " + e.sum.food
                + " vivres au grenier (" + e.sum.gLine + ").");
        return 1;
    }

    /**
     * Raises without the caps clamp; step still limits recruits to the caps.
     */
    private static int cmdRaise(CommandSourceStack src, int n) {
        Bourg b = nearest(src);
        if (b == null) return 0;
        Entry e = ENTRIES.get(b.id);
        if (e == null) {
            e = new Entry(b.id);
            e.created = b.createdAt;
            e.name = defaultName(b);
            ENTRIES.put(b.id, e);
        }
        e.enabled = true;
        e.target = n;
        e.stepAt = 0;
        e.touch();
        dirty = true;
        changed(e, b, true);
        ok(src, "Garnison levee a \u00ab " + b.name + " \u00bb : objectif " + n
                + " (plafond " + updateCaps(e, b, false) + ", 1 soldat / 10 s).");
        return 1;
    }

    /**
     * Adds bread to the granary for testing.
     */
    private static int cmdFood(CommandSourceStack src, int days) {
        Bourg b = nearest(src);
        if (b == null) return 0;
        Entry e = live(b.id);
        if (e == null || e.granary == null) {
            src.sendFailure(Component.literal("Pas de garnison levee ou pas de grenier."));
            return 0;
        }
        byte[] st = new byte[1];
        IItemHandler h = open(b, e.granary, st);
        if (h == null) {
            src.sendFailure(Component.literal("Grenier illisible (etat " + st[0] + ")."));
            return 0;
        }
        // Bread needed, rounded up: ration 3, 4 soldiers, 2 days gives 24 units, so (24 + 4) / 5 =
        // 5 loaves.
        int breads = (ration() * Math.max(1, e.soldiers.size()) * days + 4) / 5; // un pain vaut 5 unites
        int put = 0;
        // Inserts up to 64 at a time and stops when the chest is full.
        while (put < breads) {
            int n = Math.min(64, breads - put);
            ItemStack rest = ItemHandlerHelper.insertItemStacked(h, new ItemStack(Items.BREAD, n), false);
            put += n - rest.getCount();
            if (!rest.isEmpty()) break;
        }
        final int done = put;
        enqueue(e, false);
        ok(src, done + " pain(s) ajoute(s) au grenier (" + days + " jour(s) pour "
                + e.soldiers.size() + " soldat(s)).");
        return 1;
    }

    /**
     * Sets points directly, then regrades and reassigns trades.
     */
    private static int cmdPoints(CommandSourceStack src, int fig, int n) {
        Bourg b = nearest(src);
        Entry e = b != null ? ENTRIES.get(b.id) : null;
        Soldier s = e != null ? e.soldier(fig) : null;
        if (s == null) {
            src.sendFailure(Component.literal("Pas de soldat #" + fig + " ici."));
            return 0;
        }
        s.pts = n;
        regrade(e, null);
        assignTrades(e);
        e.touch();
        dirty = true;
        changed(e, b, true);
        ok(src, "#" + fig + " : " + n + " points (" + GarrisonRules.gradeName(s.grade) + ").");
        return 1;
    }

    /**
     * Morale is clamped to 20..100 and copied to the frozen value so vigor follows at once.
     */
    private static int cmdMoral(CommandSourceStack src, int n) {
        Bourg b = nearest(src);
        Entry e = b != null ? ENTRIES.get(b.id) : null;
        if (e == null) {
            src.sendFailure(Component.literal("Pas de garnison ici."));
            return 0;
        }
        e.moral = Math.max(20, Math.min(100, n));
        e.fMoral = e.moral;
        e.touch();
        dirty = true;
        changed(e, b, false);
        ok(src, "Moral de \u00ab " + b.name + " \u00bb : " + e.moral + ".");
        return 1;
    }

    /**
     * Reset removes the entry entirely, veterans included, and sends the empty view.
     */
    private static int cmdReset(CommandSourceStack src) {
        Bourg b = nearest(src);
        if (b == null) return 0;
        Entry e = ENTRIES.remove(b.id);
        if (e == null) {
            src.sendFailure(Component.literal("Pas de garnison ici."));
            return 0;
        }
        for (Soldier s : e.soldiers) release(b, s.fig);
        release(b, e.stewardFig);
        rebuildIndex();
        dirty = true;
        changed(null, b, true);
        ok(src, "Garnison de \u00ab " + b.name + " \u00bb effacee (retour a la milice).");
        return 1;
    }

    // -------------------------------------------------------------- persistance

    private static final Set<String> KNOWN = Set.of("id", "created", "enabled", "target", "archers", "order",
            "uniform", "name", "cry", "granary", "armory", "lastDay", "lastRealDay", "daysToday",
            "moral", "credit", "reserve", "barracks", "popCap", "places", "eaten", "soldiers", "veterans",
            "steward", "stats", "frozen");

    /**
     * A missing file leaves an empty state; loadFailed marks a file that exists but cannot be
     * read.
     */
    private static void load() {
        loadFailed = false;
        if (file == null || !Files.exists(file)) return;
        try {
            // The whole file is parsed in one piece; any exception marks it unreadable.
            JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            for (var en : root.entrySet()) {
                String k = en.getKey();
                // Root keys other than v and bourgs are kept for rewriting.
                if (!k.equals("v") && !k.equals("bourgs")) {
                    if (rootExtra == null) rootExtra = new JsonObject();
                    rootExtra.add(k, en.getValue());
                }
            }
            if (root.has("bourgs")) {
                for (JsonElement el : root.getAsJsonArray("bourgs")) {
                    // Stops at 512 garrisons.
                    if (ENTRIES.size() >= MAX_BOURGS) break;
                    try {
                        Entry e = readEntry(el.getAsJsonObject());
                        if (e == null) continue;
                        Bourg b = bourg(e.id);
                        // Village disparu ou recree sous le meme id : l'entree est ignoree.
                        if (b == null || (e.created != 0 && b.createdAt != e.created)) continue;
                        // Entries without a creation time adopt the village's.
                        e.created = b.createdAt;
                        // Builds figState for the loaded soldiers.
                        e.touch();
                        ENTRIES.put(e.id, e);
                    } catch (RuntimeException ex) {
                        Ranks.LOGGER.warn("[garnison] skipping a malformed garrison entry");
                    }
                }
            }
            Ranks.LOGGER.info("[garnison] loaded {} garrison(s)", ENTRIES.size());
        } catch (Exception ex) {
            // The next save moves the unreadable file to .bad before writing.
            loadFailed = true;
            Ranks.LOGGER.error("[garnison] bourg_garnison.json unreadable (kept as .bad at the next save)", ex);
        }
    }

    /**
     * Ids below 0 are rejected; every field falls back to its default when missing or malformed.
     */
    private static Entry readEntry(JsonObject o) {
        int id = i(o, "id", -1);
        if (id < 0) return null;
        Entry e = new Entry(id);
        e.created = l(o, "created", 0L);
        e.enabled = bo(o, "enabled", false);
        // Every number is clamped to the range the rest of the class assumes.
        e.target = clamp(i(o, "target", 4), 1, MAX_SOLDIERS);
        e.archers = clamp(i(o, "archers", 0), 0, MAX_SOLDIERS);
        e.order = clamp(i(o, "order", 0), 0, 3);
        if (o.has("uniform") && o.get("uniform").isJsonObject()) {
            JsonObject u = o.getAsJsonObject("uniform");
            e.pat = clamp(i(u, "pat", 0), 0, 3);
            e.helm = clamp(i(u, "helm", 1), 1, 3);
            e.cape = bo(u, "cape", true);
        }
        // The name is sanitized and clipped like a player-set name.
        e.name = clip(Bourg.sanitizeName(s(o, "name", "")), 24);
        e.cry = clamp(i(o, "cry", 0), 0, BourgGarrisonPacket.CRIES.length - 1);
        e.granary = chest(o, "granary");
        e.armory = chest(o, "armory");
        e.lastDay = l(o, "lastDay", -1L);
        e.lastRealDay = l(o, "lastRealDay", -1L);
        e.daysToday = clamp(i(o, "daysToday", 0), 0, 1000);
        e.moral = clamp(i(o, "moral", 60), 20, 100);
        e.lastMoral = e.moral;
        e.credit = clamp(i(o, "credit", 0), 0, CREDIT_MAX);
        e.reserve = clamp(i(o, "reserve", 0), 0, RESERVE_MAX);
        e.barracks = clamp(i(o, "barracks", 2), 0, 64);
        e.popCap = clamp(i(o, "popCap", 1), 0, 100);
        if (o.has("places") && o.get("places").isJsonArray()) {
            JsonArray a = o.getAsJsonArray("places");
            for (int k = 0; k < 4 && k < a.size(); k++) {
                e.places[k] = clamp(a.get(k).getAsInt(), 0, 64);
            }
        }
        if (o.has("eaten") && o.get("eaten").isJsonArray()) {
            for (JsonElement el : o.getAsJsonArray("eaten")) {
                if (e.eaten.size() >= MAX_EATEN) break;
                try {
                    JsonArray a = el.getAsJsonArray();
                    // Rows are [item, rations, day, value]; the value defaults to 2 and is clamped
                    // to 1..20.
                    e.eaten.add(new Eaten(a.get(0).getAsString(), clamp(a.get(1).getAsInt(), 0, 100_000),
                            a.get(2).getAsLong(), a.size() > 3 ? clamp(a.get(3).getAsInt(), 1, 20) : 2));
                } catch (RuntimeException ignored) {
                }
            }
        }
        if (o.has("soldiers") && o.get("soldiers").isJsonArray()) {
            for (JsonElement el : o.getAsJsonArray("soldiers")) {
                if (e.soldiers.size() >= MAX_SOLDIERS) break;
                try {
                    JsonObject so = el.getAsJsonObject();
                    Soldier s = new Soldier();
                    s.fig = i(so, "fig", -1);
                    // Bad or duplicate villager indices are skipped.
                    if (s.fig < 0 || s.fig >= 100 || e.soldier(s.fig) != null) continue;
                    s.seed = i(so, "seed", 0);
                    int t = i(so, "trade", 6);
                    // Any trade other than 18 or 32 reverts to 6.
                    s.trade = t == 18 || t == 32 ? t : 6;
                    s.pts = clamp(i(so, "pts", 0), 0, POINTS_MAX);
                    s.hungry = clamp(i(so, "hungry", 0), 0, 99);
                    s.leave = bo(so, "leave", false);
                    s.lastTrain = l(so, "lastTrain", -1L);
                    // Keeps the 11 gear bits.
                    s.gear = i(so, "gear", 0) & 0x7FF;
                    s.days = clamp(i(so, "days", 0), 0, 1_000_000);
                    s.best = clamp(i(so, "best", 0), 0, 3);
                    // The state is stored as 0..2; leave turns it into 3.
                    s.state = clamp(i(so, "state", 1), 0, 2);
                    if (s.leave) s.state = 3;
                    e.soldiers.add(s);
                } catch (RuntimeException ignored) {
                }
            }
        }
        if (o.has("veterans") && o.get("veterans").isJsonArray()) {
            for (JsonElement el : o.getAsJsonArray("veterans")) {
                if (e.veterans.size() >= MAX_VETERANS) break;
                try {
                    JsonObject vo = el.getAsJsonObject();
                    Veteran v = new Veteran();
                    v.fig = i(vo, "fig", -1);
                    v.seed = i(vo, "seed", 0);
                    v.pts = clamp(i(vo, "pts", 0), 0, POINTS_MAX);
                    v.best = clamp(i(vo, "best", 0), 0, 3);
                    v.until = l(vo, "until", 0L);
                    // Veterans with a negative index are dropped.
                    if (v.fig >= 0) e.veterans.add(v);
                } catch (RuntimeException ignored) {
                }
            }
        }
        if (o.has("steward") && o.get("steward").isJsonObject()) {
            JsonObject st = o.getAsJsonObject("steward");
            int f = i(st, "fig", -1);
            // A steward who is also a soldier is ignored.
            if (f >= 0 && f < 100 && e.soldier(f) == null) {
                e.stewardFig = f;
                e.stewardSeed = i(st, "seed", 0);
            }
        }
        if (o.has("stats") && o.get("stats").isJsonObject()) {
            e.statMeals = Math.max(0L, l(o.getAsJsonObject("stats"), "meals", 0L));
            e.statDays = Math.max(0L, l(o.getAsJsonObject("stats"), "days", 0L));
        }
        // A frozen block means a review has happened.
        if (o.has("frozen") && o.get("frozen").isJsonObject()) {
            JsonObject f = o.getAsJsonObject("frozen");
            e.reviewed = true;
            e.fPresent = clamp(i(f, "present", 0), 0, MAX_SOLDIERS);
            e.fTierX10 = clamp(i(f, "tier", 0), 0, 40);
            e.fCaptain = bo(f, "captain", false);
            e.fSergeant = bo(f, "sergeant", false);
            e.fMoral = clamp(i(f, "moral", e.moral), 0, 100);
        }
        // Grades and trades are recomputed so they match the rules in force.
        regrade(e, null);
        assignTrades(e);
        // Unknown entry keys are kept for rewriting.
        for (var en : o.entrySet()) {
            if (!KNOWN.contains(en.getKey())) {
                if (e.extra == null) e.extra = new JsonObject();
                e.extra.add(en.getKey(), en.getValue());
            }
        }
        return e;
    }

    /**
     * A chest with a missing or unparsable dimension reads as no chest.
     */
    private static Chest chest(JsonObject o, String key) {
        if (!o.has(key) || !o.get(key).isJsonObject()) return null;
        JsonObject c = o.getAsJsonObject(key);
        String dim = s(c, "dim", "");
        if (dim.isEmpty() || ResourceLocation.tryParse(dim) == null) return null;
        return new Chest(dim, i(c, "x", 0), i(c, "y", 0), i(c, "z", 0));
    }

    /**
     * Extras are written first, so a known key of the same name overwrites its stale copy.
     */
    private static String serialize() {
        JsonObject root = new JsonObject();
        if (rootExtra != null) {
            for (var en : rootExtra.entrySet()) root.add(en.getKey(), en.getValue());
        }
        root.addProperty("v", VERSION);
        JsonArray arr = new JsonArray();
        for (Entry e : ENTRIES.values()) {
            JsonObject o = new JsonObject();
            if (e.extra != null) {
                for (var en : e.extra.entrySet()) o.add(en.getKey(), en.getValue());
            }
            o.addProperty("id", e.id);
            o.addProperty("created", e.created);
            o.addProperty("enabled", e.enabled);
            o.addProperty("target", e.target);
            o.addProperty("archers", e.archers);
            o.addProperty("order", e.order);
            JsonObject u = new JsonObject();
            u.addProperty("pat", e.pat);
            u.addProperty("helm", e.helm);
            u.addProperty("cape", e.cape);
            o.add("uniform", u);
            o.addProperty("name", e.name);
            o.addProperty("cry", e.cry);
            o.add("granary", chestJson(e.granary));
            o.add("armory", chestJson(e.armory));
            o.addProperty("lastDay", e.lastDay);
            o.addProperty("lastRealDay", e.lastRealDay);
            o.addProperty("daysToday", e.daysToday);
            o.addProperty("moral", e.moral);
            o.addProperty("credit", e.credit);
            o.addProperty("reserve", e.reserve);
            o.addProperty("barracks", e.barracks);
            o.addProperty("popCap", e.popCap);
            JsonArray pl = new JsonArray();
            for (int v : e.places) pl.add(v);
            o.add("places", pl);
            JsonArray ea = new JsonArray();
            for (Eaten x : e.eaten) {
                JsonArray a = new JsonArray();
                a.add(x.item());
                a.add(x.rations());
                a.add(x.day());
                a.add(x.nutrition());
                ea.add(a);
            }
            o.add("eaten", ea);
            JsonArray sa = new JsonArray();
            for (Soldier s : e.soldiers) {
                JsonObject so = new JsonObject();
                so.addProperty("fig", s.fig);
                so.addProperty("seed", s.seed);
                so.addProperty("trade", s.trade);
                so.addProperty("pts", s.pts);
                so.addProperty("hungry", s.hungry);
                so.addProperty("leave", s.leave);
                so.addProperty("lastTrain", s.lastTrain);
                so.addProperty("gear", s.gear);
                so.addProperty("days", s.days);
                so.addProperty("best", s.best);
                // State 3 is written as 2; the leave flag restores 3 on load.
                so.addProperty("state", s.state == 3 ? 2 : s.state);
                sa.add(so);
            }
            o.add("soldiers", sa);
            JsonArray va = new JsonArray();
            for (Veteran v : e.veterans) {
                JsonObject vo = new JsonObject();
                vo.addProperty("fig", v.fig);
                vo.addProperty("seed", v.seed);
                vo.addProperty("pts", v.pts);
                vo.addProperty("best", v.best);
                vo.addProperty("until", v.until);
                va.add(vo);
            }
            o.add("veterans", va);
            if (e.stewardFig >= 0) {
                JsonObject st = new JsonObject();
                st.addProperty("fig", e.stewardFig);
                st.addProperty("seed", e.stewardSeed);
                o.add("steward", st);
            }
            JsonObject stats = new JsonObject();
            stats.addProperty("meals", e.statMeals);
            stats.addProperty("days", e.statDays);
            o.add("stats", stats);
            // The frozen block is written only after a review.
            if (e.reviewed) {
                JsonObject f = new JsonObject();
                f.addProperty("present", e.fPresent);
                f.addProperty("tier", e.fTierX10);
                f.addProperty("captain", e.fCaptain);
                f.addProperty("sergeant", e.fSergeant);
                f.addProperty("moral", e.fMoral);
                o.add("frozen", f);
            }
            arr.add(o);
        }
        root.add("bourgs", arr);
        // Pretty-printed JSON.
        return GSON.toJson(root);
    }

    /**
     * Writes null for an absent chest, which chest() reads back as null.
     */
    private static JsonElement chestJson(Chest c) {
        if (c == null) return JsonNull.INSTANCE;
        JsonObject o = new JsonObject();
        o.addProperty("dim", c.dim());
        o.addProperty("x", c.x());
        o.addProperty("y", c.y());
        o.addProperty("z", c.z());
        return o;
    }

    /**
     * Synchronized so the final save and queued writes do not overlap.
     */
    private static synchronized void writeNow(Path f, String json) {
        if (f == null) return;
        try {
            // The unreadable file is moved aside once and then the flag is cleared.
            if (loadFailed && Files.exists(f)) {
                Files.move(f, f.resolveSibling(f.getFileName() + ".bad"), StandardCopyOption.REPLACE_EXISTING);
                loadFailed = false;
            }
            // Written to a .tmp file first, then moved into place atomically, with a plain replace
            // as fallback.
            Path tmp = f.resolveSibling(f.getFileName() + ".tmp");
            Files.writeString(tmp, json, StandardCharsets.UTF_8);
            try {
                Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ex) {
                Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException ex) {
            Ranks.LOGGER.error("[garnison] failed to save bourg_garnison.json", ex);
        }
    }

    /**
     * Serializes on the calling thread so the IO thread sees only a finished string.
     */
    private static void saveAsync() {
        if (file == null) return;
        String json = serialize();
        Path f = file;
        // dirty is cleared before the write, so later changes mark it again.
        dirty = false;
        lastSave = TownService.now();
        IO.execute(() -> writeNow(f, json));
    }

    /**
     * One daemon thread runs writes in submission order.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Ranks-BourgGarnison-IO");
        t.setDaemon(true);
        return t;
    });

    /**
     * Shared pretty-printing Gson instance.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Missing, null or wrongly typed values give the default; l, bo and s below follow the same
     * rule.
     */
    private static int i(JsonObject o, String k, int d) {
        try {
            return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsInt() : d;
        } catch (RuntimeException ex) {
            return d;
        }
    }

    private static long l(JsonObject o, String k, long d) {
        try {
            return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsLong() : d;
        } catch (RuntimeException ex) {
            return d;
        }
    }

    private static boolean bo(JsonObject o, String k, boolean d) {
        try {
            return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsBoolean() : d;
        } catch (RuntimeException ex) {
            return d;
        }
    }

    private static String s(JsonObject o, String k, String d) {
        try {
            return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : d;
        } catch (RuntimeException ex) {
            return d;
        }
    }

    /**
     * Clamps v into lo..hi.
     */
    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}

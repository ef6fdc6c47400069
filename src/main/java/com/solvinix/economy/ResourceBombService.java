/*
 * Runs server-wide resource bombs. A player spends a credit of one power to start a 30-minute
 * bonus on one resource kind. Only one bomb runs per kind, and later bombs of that kind wait in
 * its queue. All state lives in static maps shared by the commands, the event listeners and tick.
 * save and savePlaced write it to JSON under the world's ranks folder, and nothing is written
 * until load has set the file paths. tick, called each server tick, ends bombs, starts queued
 * ones, fires spawn fireworks and flushes the batched client feedback that the four bonus
 * listeners build up.
 */
package com.solvinix.economy;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.solvinix.Ranks;
import com.solvinix.api.fx.RanksPopups;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.RanksDatabase;
import com.solvinix.events.VoteCrateService;
import com.solvinix.events.live.EventLive;
import com.solvinix.integration.DiscordWebhook;
import com.solvinix.moderation.StaffPerms;
import com.solvinix.moderation.VanishService;
import com.solvinix.network.BombPulsePacket;
import com.solvinix.network.FxBurstPacket;
import com.solvinix.network.ResourceBombStatePacket;
import com.solvinix.social.AddressHash;
import com.solvinix.social.BombLine;
import com.solvinix.spawn.ServerSpawn;

import it.unimi.dsi.fastutil.ints.IntList;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.WaterAnimal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.FireworkExplosion;
import net.minecraft.world.item.component.Fireworks;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.player.ItemFishedEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * « Bombes de ressources » : un joueur lance une bombe de son stock ; pendant
 * 30 minutes, tout le serveur gagne un bonus sur un type de ressource (pêche,
 * butin, XP ou minerais). Une bombe dont le type tourne déjà attend dans la
 * file de CE type.
 */
@EventBusSubscriber(modid = "ranks")
public final class ResourceBombService {
    /**
     * Every member is static, so the class is never instantiated.
     */
    private ResourceBombService() {}

    /** Durée d'une bombe. */
    public static final int MINUTES = 30;
    /**
     * 30 × 60 000 gives 1 800 000 ms. endsAt is startedAt plus this value, the half-time notice
     * fires at 900 000 ms left, and every progress fraction divides by it.
     */
    static final long DURATION_MS = MINUTES * 60_000L;

    /** Plafond de bonus par joueur et par bombe, selon le type. */
    static final int CAP_FISH = 400;
    /**
     * The caps use different units. Fishing adds one per catch, while mob drops and ores add one
     * per boosted stack. XP is never checked against a cap.
     */
    static final int CAP_MOB = 1500;
    static final int CAP_ORE = 1500;

    /** Fenêtre du « merci » après la fin de la bombe. */
    static final long THANKS_WINDOW_MS = 10 * 60_000L;
    /** Durée des feux d'artifice au spawn pour une Grosse, en ticks. */
    static final int FIREWORK_TICKS = 200;

    /**
     * Accent colour used by toasts, chat lines, the admin state header and the spawn firework
     * palette.
     */
    static final int COLOR = 0xF08A24;

    /**
     * Pretty printing keeps both JSON files readable by hand. Without HTML escaping, player names
     * are stored exactly as they are.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * The common c:ores block tag decides which blocks count as ores, both for the mining bonus
     * and for tracking ores placed by players.
     */
    private static final TagKey<Block> ORES =
            TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("c", "ores"));
    /**
     * Both paths stay null until load runs. Until then, save and savePlaced return without
     * writing.
     */
    private static Path file;
    private static Path placedFile;

    /** La puissance de la bombe : le taux du bonus. Le type de ressource se
     * choisit au lancement. */
    public enum Power {
        /**
         * The third constructor argument is the rate passed to BombBonus.extra, and the fourth is
         * display text only. Ordinals 0, 1 and 2 index the saved credit arrays, the bomb icons and
         * BombLine colours, so reordering the constants would change what stored credit arrays
         * mean.
         */
        PETITE("petite", "Petite", 0.25, "+25 %"),
        MOYENNE("moyenne", "Moyenne", 0.75, "+75 %"),
        GROSSE("grosse", "Grosse", 2.00, "+200 %");

        public final String id;
        public final String label;
        public final String tag;
        public final double bonus;

        Power(String id, String label, double bonus, String tag) {
            this.id = id;
            this.label = label;
            this.bonus = bonus;
            this.tag = tag;
        }

        /**
         * Matching ignores case and surrounding spaces, so " Grosse " gives GROSSE. A null or
         * unknown id returns null, and every caller must check for that.
         */
        public static Power of(String id) {
            for (Power p : values()) if (p.id.equalsIgnoreCase(id == null ? "" : id.trim())) return p;
            return null;
        }
    }

    /** Le type de ressource que la bombe augmente. */
    public enum Kind {
        /**
         * Ordinals index the PENDING arrays, the four-slot counts array of the pulse packet and
         * the kind number sent to clients. The number and order of constants must stay in step
         * with those.
         */
        PECHE("peche", "Peche", "peche"),
        BUTIN("butin", "Butin des monstres et animaux", "butin"),
        XP("xp", "XP des monstres et animaux", "XP"),
        MINERAI("minerai", "Minerais", "minerais");

        public final String id;
        public final String label;
        /** Le mot court des messages de bonus et de plafond. */
        public final String shortLabel;

        Kind(String id, String label, String shortLabel) {
            this.id = id;
            this.label = label;
            this.shortLabel = shortLabel;
        }

        /**
         * Works like Power.of: trimmed, case-insensitive, and null for a null or unknown id.
         */
        public static Kind of(String id) {
            for (Kind k : values()) if (k.id.equalsIgnoreCase(id == null ? "" : id.trim())) return k;
            return null;
        }
    }

    /** Une bombe : son propriétaire, son pseudo, sa puissance et son type. */
    record Bomb(UUID owner, String name, Power power, Kind kind) {
        /**
         * For example, a GROSSE MINERAI bomb gives "Bombe Grosse · Minerais +200 %".
         */
        String title() { return "Bombe " + power.label + " \u00b7 " + kind.label + " " + power.tag; }
    }

    /** Une bombe qui tourne : ses annonces déjà faites, les caisses de Grosse
     * déjà offertes et le compteur du live depuis son début. */
    static final class Running {
        /**
         * halfSent and lastSent limit the half-time and last-minutes notices to one each. Both are
         * saved, so a restart does not repeat them.
         */
        final Bomb bomb;
        final long startedAt;
        final long endsAt;
        boolean halfSent;
        boolean lastSent;
        /**
         * The number of bonus events tallied for this bomb, sent to clients. tick saves it at most
         * once a minute.
         */
        int count;
        /**
         * gifted holds the players, and giftedAddr the address hashes, that already got the Grosse
         * vote crate. Both sets are saved, so a restart cannot hand out a second crate.
         */
        final Set<UUID> gifted = new HashSet<>();
        final Set<String> giftedAddr = new HashSet<>();
        /** Le bonus compté par joueur pour son plafond (prises, stacks de drop). */
        final Map<UUID, Integer> bonus = new HashMap<>();
        /** Les joueurs qui ont vu « plafond atteint » (un seul message). */
        final Set<UUID> capped = new HashSet<>();

        /**
         * Only the bomb and its times come in here. load fills the flags, count and gift sets
         * afterwards. bonus and capped are never written by save, so after a restart every
         * player's cap count starts again from zero.
         */
        Running(Bomb bomb, long startedAt, long endsAt) {
            this.bomb = bomb;
            this.startedAt = startedAt;
            this.endsAt = endsAt;
        }
    }

    /**
     * Holds at most one Running per kind. An entry stays here past endsAt until tick calls end,
     * which is why the bonus listeners go through running(kind, now) rather than reading this map
     * directly.
     */
    private static final EnumMap<Kind, Running> ACTIVE = new EnumMap<>(Kind.class);
    /**
     * The static block below fills a deque for every kind, so QUEUES.get never returns null.
     */
    private static final EnumMap<Kind, Deque<Bomb>> QUEUES = new EnumMap<>(Kind.class);
    /** Crédits jetables de chaque joueur : [petite, moyenne, grosse]. */
    private static final Map<UUID, int[]> CREDITS = new HashMap<>();
    /** Le nombre de « merci » reçus par propriétaire de bombe. */
    private static final Map<UUID, Integer> THANKS = new HashMap<>();
    /** Le dernier pseudo connu de chaque propriétaire. */
    private static final Map<UUID, String> NAMES = new HashMap<>();
    /** Les id de paiement déjà crédités (anti double-traitement). */
    private static final LinkedHashSet<String> PROCESSED = new LinkedHashSet<>();
    /** Les positions de minerai posées par des joueurs, en "dim|pos.asLong()" :
     * elles ne rapportent pas de bonus. */
    private static final Set<String> PLACED_ORES = new HashSet<>();
    /**
     * Set whenever PLACED_ORES changes. savePlaced clears it only after a successful write, and
     * tick or clear then writes the set out.
     */
    private static boolean placedDirty;

    /** La bombe à remercier et jusqu'à quand : toute la bombe, puis une fenêtre
     * après sa fin. Un merci par joueur et par bombe. */
    private static Bomb thankTarget;
    /**
     * The start time of the bomb being thanked. It prefixes every THANKED entry, so a player's
     * thanks for one bomb do not block thanks for the next.
     */
    private static long thankKey;
    /**
     * Long.MAX_VALUE while the bomb runs. finish narrows it to ten minutes after the bomb ends.
     */
    private static long thankUntil;
    /**
     * Entries have the form "thankKey:uuid". begin empties the set, so it only ever holds thanks
     * for the current target.
     */
    private static final Set<String> THANKED = new HashSet<>();
    /** Ticks restants de feux d'artifice au spawn après le lancement d'une Grosse. */
    private static int fireworks;

    /** Le bonus pas encore affiché par joueur, par type : regroupé dans la barre
     * d'action chaque seconde. */
    private static final Map<UUID, int[]> PENDING = new HashMap<>();
    /**
     * The time of the last popup shown to each player, used by credit to enforce FX_GAP_MS. It is
     * updated only when a popup is actually sent, and tick empties it once no bomb runs.
     */
    private static final Map<UUID, Long> LAST_FX = new HashMap<>();
    /** Deux popups d'un même joueur à moins de ça : le second se tait (le bonus
     * reste). */
    static final long FX_GAP_MS = 600;

    /** La dernière prise de chaque joueur, envoyée à tous avec les compteurs
     * toutes les 5 ticks (8 au plus). */
    private static final LinkedHashMap<UUID, BombPulsePacket.Catch> CATCHES = new LinkedHashMap<>();
    /**
     * Set by tally so that flushPulses sends fresh counts even when no catch is waiting. Reset
     * after each send.
     */
    private static boolean countsMoved;
    /** Le compteur « count » des bombes a bougé depuis le dernier save : il est
     * sauvé une fois la minute. */
    private static boolean countDirty;

    static {
        // Gives every kind an empty deque before any load, submit or tick can look one up.
        for (Kind k : Kind.values()) QUEUES.put(k, new ArrayDeque<>());
    }

    // --- la sauvegarde ---

    public static void load(MinecraftServer server) {
        // clear runs before the paths are reassigned. Placed ores still pending are therefore
        // written to the previously loaded file, and memory starts empty for this world.
        clear();
        // Both files sit in <world>/ranks. The path is made absolute and normalized first.
        Path dir = server.getWorldPath(LevelResource.ROOT).resolve("ranks").toAbsolutePath().normalize();
        file = dir.resolve("bombes.json");
        placedFile = dir.resolve("minerais_poses.json");
        try {
            if (Files.exists(file)) {
                // Each top-level section is optional. A missing key simply leaves that map empty.
                JsonObject o = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                if (o.has("active") && o.get("active").isJsonArray()) {
                    for (JsonElement e : o.getAsJsonArray("active")) {
                        JsonObject a = e.getAsJsonObject();
                        Bomb b = readBomb(a);
                        if (b == null) continue;
                        // startedAt and endsAt are required for an active bomb. The notice flags
                        // default to false and count defaults to zero when missing, and a negative
                        // count is raised to zero.
                        Running r = new Running(b, a.get("startedAt").getAsLong(), a.get("endsAt").getAsLong());
                        r.halfSent = a.has("halfSent") && a.get("halfSent").getAsBoolean();
                        r.lastSent = a.has("lastSent") && a.get("lastSent").getAsBoolean();
                        r.count = a.has("count") ? Math.max(0, a.get("count").getAsInt()) : 0;
                        if (a.has("gifted")) {
                            for (JsonElement g : a.getAsJsonArray("gifted")) r.gifted.add(UUID.fromString(g.getAsString()));
                        }
                        if (a.has("giftedAddr")) {
                            for (JsonElement g : a.getAsJsonArray("giftedAddr")) r.giftedAddr.add(g.getAsString());
                        }
                        // Entries are keyed by kind. If the file lists two active bombs of the
                        // same kind, the later one replaces the earlier.
                        ACTIVE.put(b.kind(), r);
                    }
                }
                if (o.has("queue") && o.get("queue").isJsonArray()) {
                    for (JsonElement e : o.getAsJsonArray("queue")) {
                        Bomb b = readBomb(e.getAsJsonObject());
                        // save writes the queues kind by kind, each front to back, so the order
                        // within a kind survives a save and reload.
                        if (b != null) QUEUES.get(b.kind()).add(b);
                    }
                }
                if (o.has("credits")) {
                    for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("credits").entrySet()) {
                        // Credits are an array indexed by Power ordinal. Extra entries are
                        // ignored, missing ones stay zero and negatives become zero. A bare number
                        // counts as Grosse credits, so 3 becomes [0, 0, 3].
                        int[] c = new int[3];
                        if (e.getValue().isJsonArray()) {
                            JsonArray a = e.getValue().getAsJsonArray();
                            for (int i = 0; i < 3 && i < a.size(); i++) c[i] = Math.max(0, a.get(i).getAsInt());
                        } else {
                            // l'ancien format à plat : un chiffre, en Grosses
                            c[Power.GROSSE.ordinal()] = Math.max(0, e.getValue().getAsInt());
                        }
                        // A player whose three counts sum to zero is not stored, which matches how
                        // give and launch drop emptied entries.
                        if (c[0] + c[1] + c[2] > 0) CREDITS.put(UUID.fromString(e.getKey()), c);
                    }
                }
                if (o.has("thanks")) {
                    for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("thanks").entrySet()) {
                        THANKS.put(UUID.fromString(e.getKey()), e.getValue().getAsInt());
                    }
                }
                if (o.has("names")) {
                    for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("names").entrySet()) {
                        NAMES.put(UUID.fromString(e.getKey()), e.getValue().getAsString());
                    }
                }
                if (o.has("processed")) {
                    // PROCESSED keeps insertion order, so the 2000-id trim in webGrant still
                    // evicts the oldest ids after a reload.
                    for (JsonElement e : o.getAsJsonArray("processed")) PROCESSED.add(e.getAsString());
                }
            }
            if (Files.exists(placedFile)) {
                // A flat JSON array of the "dimension|packed position" strings built by key.
                for (JsonElement e : JsonParser.parseString(Files.readString(placedFile)).getAsJsonArray()) {
                    PLACED_ORES.add(e.getAsString());
                }
            }
            Ranks.LOGGER.info("[bombe] {} running, {} queued, {} placed ores tracked",
                    ACTIVE.size(),
                    QUEUES.values().stream().mapToInt(Deque::size).sum(),
                    PLACED_ORES.size());
        } catch (Exception e) {
            // A read or parse error in either file lands here. The error is logged, and load never
            // rewrites either file.
            Ranks.LOGGER.error("[bombe] could not read {}: starting empty (file kept)", file, e);
        }
    }

    public static void clear() {
        // Written before the set is emptied, so placements recorded since the last once-a-minute
        // save are not lost.
        if (placedDirty) savePlaced(); // les poses pas encore écrites
        ACTIVE.clear();
        QUEUES.values().forEach(Collection::clear);
        CREDITS.clear();
        THANKS.clear();
        NAMES.clear();
        PROCESSED.clear();
        PLACED_ORES.clear();
        THANKED.clear();
        thankTarget = null;
        fireworks = 0;
        PENDING.clear();
        LAST_FX.clear();
    }

    private static Bomb readBomb(JsonObject a) {
        // A missing power reads as GROSSE and a missing kind as BUTIN. owner and name are
        // required: if either is missing or the UUID is malformed, the call throws into load's
        // catch.
        Power p = a.has("power") ? Power.of(a.get("power").getAsString()) : Power.GROSSE;
        Kind k = a.has("kind") ? Kind.of(a.get("kind").getAsString()) : Kind.BUTIN;
        if (p == null || k == null) return null; // une puissance ou un type inconnu : la bombe est ignorée
        return new Bomb(UUID.fromString(a.get("owner").getAsString()), a.get("name").getAsString(), p, k);
    }

    /**
     * Writes the same four fields readBomb reads, using the enum ids, so entries round-trip.
     */
    private static JsonObject writeBomb(Bomb b) {
        JsonObject o = new JsonObject();
        o.addProperty("owner", b.owner().toString());
        o.addProperty("name", b.name());
        o.addProperty("power", b.power().id);
        o.addProperty("kind", b.kind().id);
        return o;
    }

    private static void save() {
        // Nothing can be written before load has set the path.
        if (file == null) return;
        try {
            JsonObject o = new JsonObject();
            JsonArray act = new JsonArray();
            // Each running bomb keeps its timing, notice flags, count and gift sets. Per-player
            // bonus and capped are not included.
            for (Running r : ACTIVE.values()) {
                JsonObject a = writeBomb(r.bomb);
                a.addProperty("startedAt", r.startedAt);
                a.addProperty("endsAt", r.endsAt);
                a.addProperty("halfSent", r.halfSent);
                a.addProperty("lastSent", r.lastSent);
                a.addProperty("count", r.count);
                JsonArray g = new JsonArray();
                r.gifted.forEach(u -> g.add(u.toString()));
                a.add("gifted", g);
                JsonArray ga = new JsonArray();
                r.giftedAddr.forEach(ga::add);
                a.add("giftedAddr", ga);
                act.add(a);
            }
            o.add("active", act);
            JsonArray q = new JsonArray();
            for (Deque<Bomb> d : QUEUES.values()) for (Bomb b : d) q.add(writeBomb(b));
            o.add("queue", q);
            JsonObject cr = new JsonObject();
            CREDITS.forEach((k, v) -> {
                JsonArray a = new JsonArray();
                for (int n : v) a.add(n);
                cr.add(k.toString(), a);
            });
            o.add("credits", cr);
            JsonObject th = new JsonObject();
            THANKS.forEach((k, v) -> th.addProperty(k.toString(), v));
            o.add("thanks", th);
            JsonObject names = new JsonObject();
            NAMES.forEach((k, v) -> names.addProperty(k.toString(), v));
            o.add("names", names);
            JsonArray p = new JsonArray();
            PROCESSED.forEach(p::add);
            o.add("processed", p);
            // The whole state is rewritten on every call, and write makes the replacement of the
            // file atomic.
            write(file, GSON.toJson(o));
        } catch (Exception e) {
            Ranks.LOGGER.error("[bombe] could not write {}", file, e);
        }
    }

    private static void savePlaced() {
        if (placedFile == null) return;
        try {
            JsonArray a = new JsonArray();
            PLACED_ORES.forEach(a::add);
            write(placedFile, GSON.toJson(a));
            // Cleared only after a successful write. After a failure the flag stays set, so the
            // next minute's tick or clear tries again.
            placedDirty = false;
        } catch (Exception e) {
            Ranks.LOGGER.error("[bombe] could not write {}", placedFile, e);
        }
    }

    private static void write(Path f, String text) throws IOException {
        Files.createDirectories(f.getParent());
        // The text goes to a sibling .tmp file, which is then moved over the target with
        // ATOMIC_MOVE. A crash mid-write therefore leaves the previous file in place instead of a
        // truncated one. createDirectories covers a fresh world that has no ranks folder yet.
        Path tmp = f.resolveSibling(f.getFileName() + ".tmp");
        Files.writeString(tmp, text);
        Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    // --- les crédits ---

    private static int[] credits(UUID id) {
        // Creates and stores a zeroed [petite, moyenne, grosse] array when missing. stock, launch,
        // state and sync read the map with get or getOrDefault instead, which leaves it untouched.
        return CREDITS.computeIfAbsent(id, k -> new int[3]);
    }

    private static int stock(UUID id) {
        int[] c = CREDITS.get(id);
        // The total across all three powers, and zero for a player with no entry.
        return c == null ? 0 : c[0] + c[1] + c[2];
    }

    /** Crédit de bombes achetées : un id de paiement déjà traité ne crédite
     * qu'une fois ; sans puissance, ce sont des Grosses. */
    public static int webGrant(CommandSourceStack src, String who, String paymentId,
                               String powerId, int count) {
        // A non-blank payment id already in PROCESSED returns success (1) without crediting, so a
        // repeated delivery changes nothing. Null or blank ids skip this check and are never
        // recorded.
        if (paymentId != null && !paymentId.isBlank() && PROCESSED.contains(paymentId)) {
            src.sendSuccess(() -> Component.literal("Bombe " + paymentId + " deja traitee"), false);
            return 1;
        }
        // A null or blank power means GROSSE. An unknown id fails with 0 before anything is
        // credited.
        Power p = powerId == null || powerId.isBlank() ? Power.GROSSE : Power.of(powerId);
        if (p == null) {
            src.sendFailure(Component.literal("Puissance de bombe inconnue : " + powerId));
            return 0;
        }
        // count is clamped to 1..100, so 0 becomes 1 and 250 becomes 100.
        int r = give(src, who, p, Math.max(1, Math.min(100, count)));
        if (r > 0 && paymentId != null && !paymentId.isBlank()) {
            // Recorded only when give succeeded. Because the set keeps insertion order, the loop
            // that follows evicts the oldest ids until at most 2000 remain, and then the state is
            // saved.
            PROCESSED.add(paymentId);
            while (PROCESSED.size() > 2000) PROCESSED.remove(PROCESSED.iterator().next());
            save();
        }
        return r;
    }

    /** Donner ou retirer des bombes d'une puissance (`/rank bombe admin donner|retirer`). */
    private static int give(CommandSourceStack src, String who, Power p, int n) {
        // resolve supplies the id, the name and the online player if there is one. A null result
        // means the name matched no one.
        SuperKeyService.Target t = SuperKeyService.resolve(src.getServer(), who);
        if (t == null) { src.sendFailure(Component.literal("Joueur inconnu : " + who)); return 0; }
        int[] c = credits(t.id());
        // n is negative for retirer, and the count is floored at zero, so 2 credits minus 5 leaves
        // 0. If all three counts are then zero, the entry is dropped.
        c[p.ordinal()] = Math.max(0, c[p.ordinal()] + n);
        if (c[0] + c[1] + c[2] == 0) CREDITS.remove(t.id());
        NAMES.put(t.id(), t.name());
        save();
        // Read after the clamp, so the admin feedback shows the real remaining stock.
        int now = c[p.ordinal()];

        // Only additions notify the player. A removal just resyncs the client's counters below.
        if (t.online() != null && n > 0) {
            RanksPopups.toast(t.online(), RanksPopups.Toast.of(
                    RanksPopups.bombIcon(p.ordinal()),
                    title(n > 1 ? n + " bombes de ressources recues !" : "Bombe de ressources recue !"),
                    Component.literal(p.label + " " + p.tag + " \u00b7 tu choisis le type en la lancant")
                            .withStyle(s -> s.withColor(0xFFD9A8)), COLOR).ticks(160));
            t.online().sendSystemMessage(Component.literal("Merci pour ton soutien ! Tu as recu "
                            + (n > 1 ? n + " x " : ""))
                    .withStyle(s -> s.withColor(0xFFD9A8))
                    .append(BombLine.tag(p.ordinal(), null))
                    .append(Component.literal(" (30 min pour tout le serveur). Choisis le type :")
                    .withStyle(s -> s.withColor(0xFFD9A8))));
            t.online().sendSystemMessage(menuLine(t.online().getUUID(), p));
            t.online().playNotifySound(SoundEvents.PLAYER_LEVELUP, SoundSource.MASTER, 0.6f, 1.4f);
        }
        if (t.online() != null) sync(t.online());
        src.sendSuccess(() -> Component.literal((n >= 0 ? "+" : "") + n + " bombe(s) " + p.label
                + " pour " + t.name() + " (" + now + " en stock)"), false);
        return 1;
    }

    /** Dépense un crédit et lance la bombe, ou la met dans la file de son type. */
    private static int launch(ServerPlayer p, Power power, Kind kind) {
        // Uses get rather than credits, so a player with no bombs does not get an empty entry
        // created.
        int[] c = CREDITS.get(p.getUUID());
        if (c == null || c[power.ordinal()] <= 0) {
            RanksPopups.toast(p, RanksPopups.Toast.of(
                    RanksPopups.bombIcon(power.ordinal()), title("Pas de bombe " + power.label),
                    Component.literal(stock(p.getUUID()) > 0
                            ? "/rank bombe lancer pour voir tes bombes" : "Boutique du site ou grade Patron")
                            .withStyle(ChatFormatting.GRAY), 0xC0504D));
            return 0;
        }
        // The credit is spent before submit. Both the start path, which saves through begin, and
        // the queued path below therefore persist the reduced stock.
        c[power.ordinal()]--;
        if (c[0] + c[1] + c[2] == 0) CREDITS.remove(p.getUUID());

        // The name is taken from the profile at launch and kept in NAMES, and the bomb carries it
        // for every later announcement.
        Bomb b = new Bomb(p.getUUID(), p.getGameProfile().getName(), power, kind);
        NAMES.put(b.owner(), b.name());
        long now = System.currentTimeMillis();
        // A non-null result means the kind was free and the bomb is already active.
        if (submit(b, now) != null) {
            // un type libre : elle part tout de suite
            announceStart(p.getServer(), b);
        } else {
            // son type tourne déjà : elle attend dans la file de ce type
            Deque<Bomb> q = QUEUES.get(kind);
            // submit has already appended this bomb, so q.size() - 1 bombs wait ahead of it, each
            // counted as a full 30 minutes. With 10 minutes left on the running bomb and one bomb
            // ahead, the wait is 10 + 30 = 40 minutes; under a minute left still shows 1.
            long waitMin = Math.max(1, (ACTIVE.get(kind).endsAt - now) / 60_000L)
                    + (q.size() - 1) * (long) MINUTES;
            save();
            RanksPopups.toast(p, RanksPopups.Toast.of(
                    RanksPopups.bombIcon(power.ordinal()), title("Bombe en file d'attente"),
                    Component.literal(kind.label + " : elle part a la fin de la bombe en cours, dans ~"
                            + waitMin + " min").withStyle(ChatFormatting.GRAY), COLOR).ticks(160));
            syncAll(p.getServer()); // la pastille montre la longueur de la file
        }
        sync(p);
        return 1;
    }

    /** Démarre la bombe si son type est libre (renvoie la Running démarrée),
     * sinon la met dans la file de ce type (null). Sans annonce. */
    static Running submit(Bomb b, long now) {
        // A running entry, even one already past endsAt, makes the new bomb queue. It then starts
        // only when tick ends the current one.
        if (ACTIVE.containsKey(b.kind())) {
            QUEUES.get(b.kind()).add(b);
            return null;
        }
        return begin(b, now);
    }

    private static Running begin(Bomb b, long now) {
        // Makes the new bomb active, makes it the thank target with no deadline, empties THANKED,
        // arms 200 firework ticks for a Grosse and saves. Whichever bomb of any kind starts last
        // becomes the one thank credits.
        Running r = new Running(b, now, now + DURATION_MS);
        ACTIVE.put(b.kind(), r);
        thankTarget = b ;
        thankKey = now;
        thankUntil = Long.MAX_VALUE; // le remerciement dure la bombe entière
        THANKED.clear();
        // une Grosse lance des feux d'artifice au spawn
        if (b.power() == Power.GROSSE) fireworks = FIREWORK_TICKS;
        save();
        return r;
    }

    /** Ferme le tiroir d'un type, ouvre la fenêtre du merci et démarre la
     * suivante de la file. null si la file est vide. */
    static Running finish(Kind kind, long now) {
        // Removing first frees the kind's slot, so begin can put the next queued bomb there.
        Running r = ACTIVE.remove(kind);
        // The identity check starts the thank window only if this bomb is still the thank target.
        // If another bomb started since, thanks keep going to that newer bomb with no deadline.
        if (r != null && thankTarget == r.bomb) thankUntil = now + THANKS_WINDOW_MS;
        Bomb next = QUEUES.get(kind).poll();
        Running started = next != null ? begin(next, now) : null;
        save();
        return started;
    }

    /** La Running qui tourne pour ce type, ou null si elle est finie (même pas
     * encore retirée) : une bombe terminée ne donne plus de bonus. */
    static Running running(Kind kind, long now) {
        Running r = ACTIVE.get(kind);
        // At now equal to endsAt this already returns null, so no bonus is given in the gap before
        // tick removes the entry.
        return r != null && now < r.endsAt ? r : null;
    }

    /** Le nombre de bombes d'un type qui attendent derrière celle qui tourne. */
    static int queued(Kind kind) {
        return QUEUES.get(kind).size();
    }

    /**
     * Used by tick for a queued bomb whose kind has no running entry, for example one loaded from
     * the file that way.
     */
    private static void start(MinecraftServer server, Bomb b) {
        begin(b, System.currentTimeMillis());
        announceStart(server, b);
    }

    private static void announceStart(MinecraftServer server, Bomb b) {
        // Reads the Running that begin has just stored. For a Grosse, every online player goes
        // through giveCrate, which skips players and addresses already gifted.
        Running r = ACTIVE.get(b.kind());
        boolean big = b.power() == Power.GROSSE;
        RanksPopups.Toast toast = RanksPopups.Toast.of(
                RanksPopups.bombIcon(b.power().ordinal()), title(b.title()),
                Component.literal("Offerte par " + b.name() + " \u00b7 30 min pour tout le serveur")
                        .withStyle(s -> s.withColor(0xFFD9A8)), COLOR)
                .ticks(180).right("30 min").summary();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            RanksPopups.toast(p, toast);
            p.playNotifySound(big ? SoundEvents.FIREWORK_ROCKET_LAUNCH
                            : SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.MASTER, 0.8f, 1.0f);
            p.playNotifySound(SoundEvents.PLAYER_LEVELUP, SoundSource.MASTER, 0.5f, 1.2f);
            if (big) giveCrate(r, p);
        }
        // The player name is passed through sanitizeMessage before it goes into the bold webhook
        // text, and the kind label is lowercased.
        DiscordWebhook.send("Serveur Minecraft", DiscordWebhook.mcHeadsAvatar(b.name()),
                "💣 **" + DiscordWebhook.sanitizeMessage(b.name()) + "** a lance une bombe "
                        + b.power().label + " : " + b.kind().label.toLowerCase() + " " + b.power().tag
                        + " pendant 30 min pour tout le serveur"
                        + (big ? ", et une caisse de vote pour chaque joueur connecte" : "") + ". Merci !");
        syncAll(server);
        Ranks.LOGGER.info("[bombe] {} {} started by {}", b.power().id, b.kind().id, b.name());
    }

    /**
     * r is captured before finish removes it, so the end notice still names the finished bomb.
     * finish has already started the next bomb, which is then announced, and announceStart resyncs
     * everyone.
     */
    private static void end(MinecraftServer server, Kind kind) {
        Running r = ACTIVE.get(kind);
        Running started = finish(kind, System.currentTimeMillis());
        Bomb next = started != null ? started.bomb : null;
        if (r != null) {
            Bomb b = r.bomb;
            RanksPopups.Toast toast = RanksPopups.Toast.of(
                    RanksPopups.bombIcon(b.power().ordinal()),
                    title(b.kind().label + " : bombe terminee"),
                    Component.literal("Merci " + b.name() + " ! "
                            + (next != null ? "La suivante demarre." : "/rank bombe merci"))
                            .withStyle(ChatFormatting.GRAY), COLOR).ticks(140);
            // la ligne du résumé, avec le bouton pour remercier
            Component line = Component.literal(b.name() + " : ").withStyle(s -> s.withColor(0xFFD9A8))
                    .append(BombLine.tag(b.power().ordinal(), null))
                    .append(Component.literal(" (" + b.kind().label.toLowerCase() + ") terminee. ")
                            .withStyle(s -> s.withColor(0xFFD9A8)))
                    .append(Component.literal("[Merci]").withStyle(s -> s.withColor(0x7CD67C).withBold(true)
                            .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/rank bombe merci"))
                            .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                    Component.literal("Remercier " + b.name())))));
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                RanksPopups.toast(p, toast);
                // The owner gets the toast but not the summary line with the [Merci] button, since
                // thank refuses a player's own bomb.
                if (!p.getUUID().equals(b.owner())) {
                    RanksPopups.summary(p, line);
                }
            }
        }
        if (next != null) {
            announceStart(server, next);
        } else {
            syncAll(server);
        }
    }

    // --- la caisse de vote d'une Grosse ---

    private static void giveCrate(Running r, ServerPlayer p) {
        // Only a Grosse gives crates. Fake players and players already gifted for this bomb get
        // nothing.
        if (r == null || r.bomb.power() != Power.GROSSE) return;
        if (p instanceof FakePlayer || r.gifted.contains(p.getUUID())) return;
        // une seule caisse par connexion : un alt sur la même adresse ne touche rien
        String addr = AddressHash.hash(p);
        // A null hash skips the address check, so that player is limited only by UUID.
        if (addr != null && r.giftedAddr.contains(addr)) return;
        RanksDatabase db = Ranks.getDatabase();
        PlayerRankData d = db == null ? null : db.get(p.getUUID());
        if (d == null) return; // pas encore chargé : la prochaine connexion fera l'affaire
        // le marquage avant l'octroi
        r.gifted.add(p.getUUID());
        if (addr != null) r.giftedAddr.add(addr);
        // One crate is granted with the source "bombe". The player data is saved at once, and the
        // updated gift sets are saved with the bomb state at the end.
        VoteCrateService.grant(p, d, 1, "bombe");
        db.savePlayerData(d);
        RanksPopups.rewards(p, "Bombe de " + r.bomb.name(), 0, 0,
                Component.literal("+1 Caisse de vote").withStyle(s -> s.withColor(0xFFD24A)));
        save();
    }

    // --- le tick : fin de bombe, relais de la file, feux d'artifice ---

    public static void tick(MinecraftServer server) {
        // une gerbe toutes les 10 ticks tant qu'il en reste
        if (fireworks > 0) {
            // Counting down from 200, bursts fire at 200, 190 and so on down to 10: 20 bursts of
            // two rockets over ten seconds.
            if (fireworks % 10 == 0) fireworksAtSpawn(server);
            fireworks--;
        }
        // Pulses go out every 5 ticks. Everything below this point runs once a second, every 20
        // ticks.
        if (server.getTickCount() % 5 == 0) flushPulses();
        if (server.getTickCount() % 20 != 0) return;
        flushFeedback(server);
        // With no bomb running, no popup can be throttled, so the map is emptied instead of
        // growing.
        if (ACTIVE.isEmpty()) LAST_FX.clear();
        // 1200 ticks is one minute, and both writes are throttled to that. A multiple of 1200 is
        // always a multiple of 20, so this check is reached.
        if (placedDirty && server.getTickCount() % 1200 == 0) savePlaced();
        if (countDirty && server.getTickCount() % 1200 == 0) {
            countDirty = false;
            save(); // le compteur des bombes qui tournent, une fois la minute
        }
        long now = System.currentTimeMillis();
        for (Kind k : Kind.values()) {
            Running r = ACTIVE.get(k);
            if (r == null) {
                // le type est libre : la suivante de la file démarre
                Bomb next = QUEUES.get(k).poll();
                // Starts the head of the queue for a free kind, which covers queues loaded with no
                // running bomb of their kind.
                if (next != null) start(server, next);
                continue;
            }
            long left = r.endsAt - now;
            // Expired bombs end here. end starts and announces the next one, so the rest of this
            // pass skips the kind.
            if (left <= 0) { end(server, k); continue; }
            // Fires once, when 900 000 ms or less remain. The flag is saved before the toast, so a
            // restart does not repeat it. progress is the fraction left, 0.5 at exactly half.
            if (!r.halfSent && left <= DURATION_MS / 2) {
                r.halfSent = true;
                save();
                RanksPopups.toastAll(server, RanksPopups.Toast.of(
                        RanksPopups.bombIcon(r.bomb.power().ordinal()),
                        title(k.label + " " + r.bomb.power().tag + " : encore " + minutes(left) + " min"),
                        Component.literal("Bombe offerte par " + r.bomb.name())
                                .withStyle(ChatFormatting.GRAY), COLOR)
                        .progress(left / (float) DURATION_MS).right(minutes(left) + " min"));
            }
            // Five minutes is 300 000 ms. A bomb found with less time left and neither flag set
            // gets both notices on the same pass.
            if (!r.lastSent && left <= 5 * 60_000L) {
                // le flag avant l'annonce : on ne la redit jamais
                r.lastSent = true;
                save();
                for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                    RanksPopups.banner(p, "\u2739", Component.literal("Dernieres minutes : "
                                    + k.label.toLowerCase() + " " + r.bomb.power().tag)
                                    .withStyle(s -> s.withColor(0xFFD9A8)),
                            Component.literal("Bombe de " + r.bomb.name()), COLOR, 120);
                }
            }
        }
    }

    // --- les joueurs ---

    public static void onLogin(ServerPlayer p) {
        // Each running bomb is shown with its remaining time, and a Grosse also tries to give this
        // player the crate. A player whose player data was not loaded at start gets another try
        // here.
        long now = System.currentTimeMillis();
        for (Running r : ACTIVE.values()) {
            long left = Math.max(0, r.endsAt - now);
            RanksPopups.toast(p, RanksPopups.Toast.of(
                    RanksPopups.bombIcon(r.bomb.power().ordinal()), title(r.bomb.title() + " en cours"),
                    Component.literal("Offerte par " + r.bomb.name() + " \u00b7 encore " + minutes(left) + " min")
                            .withStyle(s -> s.withColor(0xFFD9A8)), COLOR).ticks(160)
                    .progress(left / (float) DURATION_MS).right(minutes(left) + " min"));
            // la caisse d'une Grosse aussi pour qui se connecte pendant la bombe
            giveCrate(r, p);
        }
        // The menu lists only the powers the player holds, with one launch button per kind on each
        // line.
        if (stock(p.getUUID()) > 0) {
            p.sendSystemMessage(Component.literal(
                            "\u2739 Tu as des bombes de ressources a lancer pour tout le serveur (30 min). Choisis le type :")
                    .withStyle(s -> s.withColor(0xFFD9A8)));
            for (Power pw : Power.values()) {
                if (credits(p.getUUID())[pw.ordinal()] > 0) {
                    p.sendSystemMessage(menuLine(p.getUUID(), pw));
                }
            }
        }
        sync(p);
    }

    // --- le bonus ---

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onFished(ItemFishedEvent e) {
        Running r = running(Kind.PECHE, System.currentTimeMillis());
        // Fishing is counted only for real server players while a PECHE bomb is running.
        if (r == null || !(e.getEntity() instanceof ServerPlayer p) || p instanceof FakePlayer) return;
        if (!allow(r, p, CAP_FISH)) return;
        int got = 0;
        for (ItemStack s : e.getDrops()) {
            if (s.isEmpty()) continue;
            // The extra amount comes from BombBonus.extra, based on the stack size and the power's
            // rate.
            int n = BombBonus.extra(s.getCount(), r.bomb.power().bonus, p.getRandom());
            got += n;
            while (n > 0) {
                // The extra is split into stacks no larger than the item's maximum, so 70 extra of
                // a 64-stack item gives 64 and then 6. Inventory.add leaves whatever did not fit
                // in copy, and that remainder is dropped at the player.
                ItemStack copy = s.copyWithCount(Math.min(n, s.getMaxStackSize()));
                n -= copy.getCount();
                p.getInventory().add(copy);
                if (!copy.isEmpty()) p.drop(copy, false);
            }
        }
        // Each catch adds one toward CAP_FISH, whatever the number of items.
        r.bonus.merge(p.getUUID(), 1, Integer::sum);
        // le popup à l'endroit de la touche, avec ce qui avait mordu
        Entity hook = e.getHookEntity();
        // The popup appears half a block above the hook, where the catch surfaced.
        credit(p, r, got, hook.getX(), hook.getY() + 0.5, hook.getZ());
        String caught = "";
        // The first non-empty drop names the catch, and the name stays empty when every drop was
        // empty.
        for (ItemStack s : e.getDrops()) if (!s.isEmpty()) { caught = itemId(s); break; }
        tally(p, r, caught);
    }

    /** Le bonus sur les drops des monstres et animaux tués par un joueur. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onMobDrops(LivingDropsEvent e) {
        Running r = running(Kind.BUTIN, System.currentTimeMillis());
        // killer is only consulted while a BUTIN bomb runs, and a null player skips everything.
        ServerPlayer p = r == null ? null : killer(e.getEntity(), e.getSource().getEntity());
        if (p == null || !allow(r, p, CAP_MOB)) return;
        // got[0] is the number of items added, used for the popup. got[1] is the number of boosted
        // stacks, which counts toward the cap.
        int[] got = boost(e.getDrops(), r.bomb.power(), p.getRandom());
        r.bonus.merge(p.getUUID(), got[1], Integer::sum);
        LivingEntity dead = e.getEntity();
        credit(p, r, got[0], dead.getX(), dead.getY() + 0.8, dead.getZ());
        tally(p, r, mobId(dead));
    }

    /** Le bonus sur l'XP des monstres et animaux (sans plafond). */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onMobXp(LivingExperienceDropEvent e) {
        Running r = running(Kind.XP, System.currentTimeMillis());
        // When r is null the player stays null, so the guard below covers both cases. Kills that
        // drop no XP are skipped.
        ServerPlayer p = r == null ? null : killer(e.getEntity(), e.getAttackingPlayer());
        if (p == null || e.getDroppedExperience() <= 0) return;
        // The boosted total is written back into the event and is not checked against any cap.
        int n = BombBonus.extra(e.getDroppedExperience(), r.bomb.power().bonus, p.getRandom());
        e.setDroppedExperience(e.getDroppedExperience() + n);
        LivingEntity dead = e.getEntity();
        credit(p, r, n, dead.getX(), dead.getY() + 0.8, dead.getZ());
        tally(p, r, mobId(dead));
    }

    /** Le joueur qui profite d'un kill : un vrai joueur, sur un monstre ou un
     * animal qui ne vient ni d'un spawner, ni d'un maître, ni d'un événement,
     * et qui n'est pas lui-même dans un événement. */
    private static ServerPlayer killer(LivingEntity dead, Entity by) {
        // Only real players count, and only when the victim is a Mob that is hostile, an animal or
        // a water animal.
        if (!(by instanceof ServerPlayer p) || p instanceof FakePlayer) return null;
        if (!(dead instanceof Mob mob)
                || !(dead instanceof Enemy || dead instanceof Animal || dead instanceof WaterAnimal)) return null;
        // Mobs from a spawner never give a bonus.
        if (mob.getSpawnType() == MobSpawnType.SPAWNER) return null;
        // Tamed mobs with an owner are excluded.
        if (mob instanceof OwnableEntity pet && pet.getOwnerUUID() != null) return null;
        if (eventMob(mob)
                || EventLive.inEvent(p.getUUID())) return null;
        return p;
    }

    /** Un mob d'événement : de la mod ranks ou ranksdonjon, dans une dimension
     * ranksdonjon, ou tagué « ranks… ». */
    static boolean eventMob(Mob mob) {
        // Matches the entity type's namespace, the dimension namespace, or any entity tag starting
        // with "ranks".
        String ns = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).getNamespace();
        if (ns.equals("ranks") || ns.equals("ranksdonjon")) return true;
        if (mob.level().dimension().location().getNamespace().equals("ranksdonjon")) return true;
        for (String t : mob.getTags()) {
            if (t.startsWith("ranks")) return true;
        }
        return false;
    }

    /** Le bonus sur les minerais naturels : un minerai posé par un joueur sort
     * de la liste en se cassant et ne rapporte rien, le toucher de soie non plus. */
    @SubscribeEvent(priority = EventPriority.LOW, receiveCanceled = true)
    public static void onBlockDrops(BlockDropsEvent e) {
        // Non-ore blocks leave immediately, before any lookup.
        if (!e.getState().is(ORES)) return;
        // receiveCanceled lets this removal run even on canceled drops, so a broken placed ore
        // always leaves tracking and never gives a bonus, whether or not a bomb runs.
        if (PLACED_ORES.remove(key(e.getLevel(), e.getPos()))) {
            placedDirty = true;
            return;
        }
        Running r = running(Kind.MINERAI, System.currentTimeMillis());
        // Canceled drops, non-player breakers and fake players get no bonus.
        if (r == null || e.isCanceled() || !(e.getBreaker() instanceof ServerPlayer p) || p instanceof FakePlayer) return;
        ItemStack tool = e.getTool();
        // Any Silk Touch level on the tool disables the bonus, resolved through the level's
        // enchantment registry.
        if (tool != null && !tool.isEmpty() && EnchantmentHelper.getItemEnchantmentLevel(e.getLevel()
                .registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.SILK_TOUCH), tool) > 0) {
            return;
        }
        // allow checks the cap before the new stacks are counted.
        if (!allow(r, p, CAP_ORE)) return;
        int[] got = boost(e.getDrops(), r.bomb.power(), p.getRandom());
        r.bonus.merge(p.getUUID(), got[1], Integer::sum);
        credit(p, r, got[0], e.getPos().getX() + 0.5, e.getPos().getY() + 0.6, e.getPos().getZ() + 0.5);
        String mined = "";
        for (ItemEntity it : e.getDrops()) if (!it.getItem().isEmpty()) { mined = itemId(it.getItem()); break; }
        // When every drop is empty, the ore block's own item id names the catch.
        tally(p, r, mined.isEmpty() ? itemId(new ItemStack(e.getState().getBlock())) : mined);
    }

    /** Ajoute les drops bonus ; renvoie [objets ajoutés, stacks boostés]. */
    private static int[] boost(Collection<ItemEntity> drops, Power power, RandomSource rnd) {
        // Extras are gathered in a separate list and added after the loop. Adding inside the loop
        // would modify the collection while it is being iterated.
        List<ItemEntity> more = new ArrayList<>();
        int items = 0;
        int stacks = 0;
        for (ItemEntity it : drops) {
            ItemStack s = it.getItem();
            if (s.isEmpty()) continue;
            stacks++;
            int n = BombBonus.extra(s.getCount(), power.bonus, rnd);
            items += n;
            while (n > 0) {
                ItemStack copy = s.copyWithCount(Math.min(n, s.getMaxStackSize()));
                n -= copy.getCount();
                // Each extra entity spawns at the original drop's position with the default pickup
                // delay.
                ItemEntity extra = new ItemEntity(it.level(), it.getX(), it.getY(), it.getZ(), copy);
                extra.setDefaultPickUpDelay();
                more.add(extra);
            }
        }
        drops.addAll(more);
        return new int[]{items, stacks};
    }

    private static boolean allow(Running r, ServerPlayer p, int cap) {
        // The cap is checked before this event's stacks are added, so one event can pass it. With
        // cap 1500, a player at 1499 who breaks a block with 5 stacks ends at 1504, and the next
        // call refuses.
        if (r.bonus.getOrDefault(p.getUUID(), 0) < cap) return true;
        // add returns true only the first time, so the action-bar cap message appears once per
        // player per bomb.
        if (r.capped.add(p.getUUID())) {
            p.displayClientMessage(Component.literal("\u2739 Plafond de la bombe " + r.bomb.kind().shortLabel
                    + " atteint pour toi : plus de bonus jusqu'a la prochaine").withStyle(ChatFormatting.GRAY), true);
        }
        return false;
    }

    private static void credit(ServerPlayer p, Running r, int n, double x, double y, double z) {
        // Zero or negative extra shows nothing and queues nothing.
        if (n <= 0) return;
        Kind k = r.bomb.kind();
        // Amounts are summed per kind until the next flushFeedback, which shows them once a
        // second.
        PENDING.computeIfAbsent(p.getUUID(), u -> new int[Kind.values().length])[k.ordinal()] += n;
        long now = System.currentTimeMillis();
        Long last = LAST_FX.get(p.getUUID());
        // Popups at 0 ms and 400 ms: the second is skipped, although its amount stays in PENDING.
        // One at 700 ms is shown, because the gap is measured from the last popup actually sent.
        if (last != null && now - last < FX_GAP_MS) return;
        LAST_FX.put(p.getUUID(), now);
        PacketDistributor.sendToPlayer(p,
                new FxBurstPacket("bomb_bonus", x, y, z, BombLine.COLORS[r.bomb.power().ordinal()],
                        "+" + n + (k == Kind.XP ? " XP" : ""), k.ordinal(), null));
    }

    private static void tally(ServerPlayer p, Running r, String item) {
        // Counting happens before the vanish check, so vanished players still move the public
        // counter.
        r.count++;
        countsMoved = true;
        countDirty = true;
        // A vanished player's catch is never broadcast.
        if (VanishService.isVanished(p)) return;
        // retiré puis remis : la prise la plus récente passe en dernier
        CATCHES.remove(p.getUUID());
        CATCHES.put(p.getUUID(),
                new BombPulsePacket.Catch(p.getUUID(), r.bomb.kind().ordinal(), item == null ? "" : item));
    }

    private static void flushPulses() {
        // Nothing is sent when counts did not move and no catch waits.
        if (!countsMoved && CATCHES.isEmpty()) return;
        // -1 marks a kind with no running bomb, and the four slots match the four kinds.
        int[] counts = {-1, -1, -1, -1};
        for (Running r : ACTIVE.values()) counts[r.bomb.kind().ordinal()] = r.count;
        List<BombPulsePacket.Catch> list = new ArrayList<>(8);
        for (BombPulsePacket.Catch c : CATCHES.values()) {
            // At most the first eight catches in insertion order are sent.
            if (list.size() >= 8) break;
            list.add(c);
        }
        // Catches beyond the first eight are discarded here.
        CATCHES.clear();
        countsMoved = false;
        PacketDistributor.sendToAllPlayers(new BombPulsePacket(counts, list));
    }

    private static String itemId(ItemStack s) {
        // Null or empty stacks give an empty string, which the catch record carries as is.
        return s != null && !s.isEmpty() ? BuiltInRegistries.ITEM.getKey(s.getItem()).toString() : "";
    }

    private static String mobId(Entity e) {
        // The entity type key is prefixed with "entity:", for example "entity:minecraft:zombie".
        return "entity:" + BuiltInRegistries.ENTITY_TYPE.getKey(e.getType());
    }

    private static void flushFeedback(MinecraftServer server) {
        // One combined action-bar line per player, listing each kind with a pending amount.
        if (PENDING.isEmpty()) return;
        for (Map.Entry<UUID, int[]> e : PENDING.entrySet()) {
            ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
            // Players who went offline are skipped, but their totals are still cleared below.
            if (p == null) continue;
            MutableComponent m = Component.literal("\u2739").withStyle(st -> st.withColor(COLOR));
            for (Kind k : Kind.values()) {
                int n = e.getValue()[k.ordinal()];
                if (n > 0) {
                    m.append(Component.literal("  +" + n + (k == Kind.XP ? " XP" : ""))
                                    .withStyle(st -> st.withColor(0xFFD9A8).withBold(true)))
                            .append(Component.literal(" (bombe " + k.shortLabel + ")").withStyle(ChatFormatting.GRAY));
                }
            }
            // The true flag sends it to the action bar, not to chat.
            p.displayClientMessage(m, true);
        }
        PENDING.clear();
    }

    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent e) {
        // Only ores placed by entities in a server level are tracked.
        if (e.getPlacedBlock().is(ORES) && e.getLevel() instanceof ServerLevel level) {
            // Tracking stops growing at 200 000 keys, and ores placed after that are treated as
            // natural.
            if (PLACED_ORES.size() < 200_000 && PLACED_ORES.add(key(level, e.getPos()))) placedDirty = true;
        }
    }

    private static String key(LevelAccessor level, BlockPos pos) {
        // For example, "minecraft:overworld|" followed by the packed position long. A level that
        // is not a ServerLevel gets "?".
        String dim = level instanceof ServerLevel sl ? sl.dimension().location().toString() : "?";
        return dim + "|" + pos.asLong();
    }

    private static void fireworksAtSpawn(MinecraftServer server) {
        // Uses the configured server spawn, falling back to the overworld's shared spawn when none
        // resolves.
        ServerSpawn.Target t = ServerSpawn.resolve(server);
        ServerLevel level = t != null ? t.level() : server.overworld();
        Vec3 at = t != null ? t.pos() : Vec3.atCenterOf(level.getSharedSpawnPos());
        // Nothing is spawned in an unloaded chunk, and the tick is still used up.
        if (!level.isLoaded(BlockPos.containing(at))) return;
        RandomSource r = level.getRandom();
        int[] palette = {COLOR, 0xFFD24A, 0x7CD67C, 0x5AB4FF, 0xE05AE0};
        // Two rockets per burst, each offset -6 to +6 blocks on x and z, with flight 1 or 2 and
        // two random palette colours.
        for (int i = 0; i < 2; i++) {
            ItemStack rocket = new ItemStack(Items.FIREWORK_ROCKET);
            FireworkExplosion boom = new FireworkExplosion(
                    r.nextBoolean() ? FireworkExplosion.Shape.LARGE_BALL : FireworkExplosion.Shape.STAR,
                    IntList.of(palette[r.nextInt(palette.length)], palette[r.nextInt(palette.length)]),
                    IntList.of(0xFFFFFF), true, true);
            rocket.set(DataComponents.FIREWORKS, new Fireworks(1 + r.nextInt(2), List.of(boom)));
            level.addFreshEntity(new FireworkRocketEntity(level, at.x + r.nextInt(13) - 6.0, at.y + 1.0,
                    at.z + r.nextInt(13) - 6.0, rocket));
        }
    }

    // --- les commandes ---

    public static void register(CommandDispatcher<CommandSourceStack> d) {
        // Only player sources see lancer. Without arguments it shows the launch menu.
        LiteralArgumentBuilder<CommandSourceStack> lancer = Commands.literal("lancer")
                .requires(s -> s.getEntity() instanceof ServerPlayer)
                .executes(ctx -> menu(ctx.getSource().getPlayerOrException()));
        for (Power p : Power.values()) {
            LiteralArgumentBuilder<CommandSourceStack> pw = Commands.literal(p.id)
                    .executes(ctx -> menu(ctx.getSource().getPlayerOrException()));
            for (Kind k : Kind.values()) {
                pw.then(Commands.literal(k.id)
                        .executes(ctx -> launch(ctx.getSource().getPlayerOrException(), p, k)));
            }
            lancer.then(pw);
        }
        LiteralArgumentBuilder<CommandSourceStack> donner = Commands.literal("donner");
        LiteralArgumentBuilder<CommandSourceStack> retirer = Commands.literal("retirer");
        for (Power p : Power.values()) {
            donner.then(Commands.literal(p.id)
                    .then(Commands.argument("joueur", StringArgumentType.word())
                    .then(Commands.argument("nombre", IntegerArgumentType.integer(1, 100))
                    .executes(ctx -> give(ctx.getSource(), StringArgumentType.getString(ctx, "joueur"), p,
                            IntegerArgumentType.getInteger(ctx, "nombre"))))));
            // retirer reuses give with the count negated.
            retirer.then(Commands.literal(p.id)
                    .then(Commands.argument("joueur", StringArgumentType.word())
                    .then(Commands.argument("nombre", IntegerArgumentType.integer(1, 100))
                    .executes(ctx -> give(ctx.getSource(), StringArgumentType.getString(ctx, "joueur"), p,
                            -IntegerArgumentType.getInteger(ctx, "nombre"))))));
        }
        LiteralArgumentBuilder<CommandSourceStack> arreter = Commands.literal("arreter");
        for (Kind k : Kind.values()) {
            arreter.then(Commands.literal(k.id).executes(ctx -> stop(ctx.getSource(), k)));
        }
        // bombe shows the state, merci is for players only, and admin requires isAdmin for giving,
        // removing and stopping.
        d.register(Commands.literal("bombe")
                .executes(ctx -> state(ctx.getSource()))
                .then(lancer)
                .then(Commands.literal("merci")
                        .requires(s -> s.getEntity() instanceof ServerPlayer)
                        .executes(ctx -> thank(ctx.getSource().getPlayerOrException())))
                .then(Commands.literal("admin")
                        .requires(ResourceBombService::isAdmin)
                        .then(donner)
                        .then(retirer)
                        .then(arreter)));
    }

    private static int stop(CommandSourceStack src, Kind k) {
        // Only a running entry can be stopped. end then starts the next bomb of that kind from the
        // queue.
        Running r = ACTIVE.get(k);
        if (r == null) {
            src.sendFailure(Component.literal("Aucune bombe " + k.label + " en cours"));
            return 0;
        }
        end(src.getServer(), k);
        src.sendSuccess(() -> Component.literal("Bombe " + k.label + " arretee (la suivante de la file demarre)"), true);
        return 1;
    }

    private static boolean isAdmin(CommandSourceStack s) {
        // With no entity, for example the console, operator level 4 is required. An entity must be
        // a real player with staff authority of at least 4, and any other entity is refused.
        if (s.getEntity() == null) return s.hasPermission(4);
        return s.getEntity() instanceof ServerPlayer p
                && !(p instanceof FakePlayer) && StaffPerms.rankOf(p.getUUID()).authority() >= 4;
    }

    private static int menu(ServerPlayer p) {
        // With no stock, the player is pointed to the shop and 0 is returned.
        if (stock(p.getUUID()) == 0) {
            p.sendSystemMessage(Component.literal("\u2739 Tu n'as pas de bombe. Elles s'achetent sur la boutique du site, et chaque mois de Patron en donne une Grosse.")
                    .withStyle(ChatFormatting.GRAY));
            return 0;
        }
        p.sendSystemMessage(Component.literal("\u2739 Tes bombes de ressources (30 min pour tout le serveur). Choisis le type :")
                .withStyle(s -> s.withColor(0xFFD9A8)));
        for (Power pw : Power.values()) {
            if (credits(p.getUUID())[pw.ordinal()] > 0) {
                p.sendSystemMessage(menuLine(p.getUUID(), pw));
            }
        }
        return 1;
    }

    /** Une ligne du menu : le stock d'une puissance et un bouton par type. */
    private static Component menuLine(UUID owner, Power pw) {
        // The line shows the held count for the power and one button per kind running the matching
        // lancer command.
        int n = credits(owner)[pw.ordinal()];
        MutableComponent m = Component.literal("  ").append(BombLine.tag(pw.ordinal(), pw.label + " " + pw.tag))
                .append(Component.literal(" x" + n + " : ").withStyle(st -> st.withColor(COLOR)));
        for (Kind k : Kind.values()) {
            String cmd = "/rank bombe lancer " + pw.id + " " + k.id;
            // A busy kind still launches. The hover text warns that the bomb will queue.
            boolean busy = ACTIVE.containsKey(k);
            m.append(Component.literal("[" + k.label + "]").withStyle(st -> st.withColor(0x7CD67C).withBold(true)
                    .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, cmd))
                    .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                            Component.literal(k.label + " " + pw.tag + " pendant 30 min"
                                    + (pw == Power.GROSSE ? " + une caisse de vote pour chaque joueur connecte" : "")
                                    + (busy ? "\n(une bombe " + k.label + " tourne deja : la tienne partira juste apres)" : ""))))));
            m.append(Component.literal(" "));
        }
        return m;
    }

    /**
     * Lists every running bomb with its queue length, then the caller's own credits and thanks
     * when the source is a player.
     */
    private static int state(CommandSourceStack src) {
        MutableComponent m = Component.literal("=== Bombes de ressources ===\n").withStyle(st -> st.withColor(COLOR));
        long now = System.currentTimeMillis();
        if (ACTIVE.isEmpty()) {
            m.append(Component.literal("Aucune bombe en cours.\n").withStyle(ChatFormatting.GRAY));
        }
        for (Running r : ACTIVE.values()) {
            int q = QUEUES.get(r.bomb.kind()).size();
            m.append(Component.literal("En cours : " + r.bomb.kind().label + " " + r.bomb.power().tag + " (offerte par "
                    + r.bomb.name() + "), encore " + minutes(r.endsAt - now) + " min"
                    + (q > 0 ? ", " + q + " en file" : "") + "\n").withStyle(ChatFormatting.WHITE));
        }
        if (src.getEntity() instanceof ServerPlayer p) {
            // getOrDefault reads without adding an entry for players with no stock.
            int[] c = CREDITS.getOrDefault(p.getUUID(), new int[3]);
            int thanks = THANKS.getOrDefault(p.getUUID(), 0);
            m.append(Component.literal("Tes bombes : Petite " + c[0] + " \u00b7 Moyenne " + c[1] + " \u00b7 Grosse "
                    + c[2] + (c[0] + c[1] + c[2] > 0 ? " (/rank bombe lancer)" : "")
                    + (thanks > 0 ? " \u00b7 " + thanks + " merci" + (thanks > 1 ? "s" : "") + " recus" : ""))
                    .withStyle(ChatFormatting.YELLOW));
        }
        src.sendSuccess(() -> m, false);
        return 1;
    }

    private static int thank(ServerPlayer p) {
        Bomb b = thankTarget;
        // Thanks are refused with no target or once the ten-minute window has passed.
        if (b == null || System.currentTimeMillis() > thankUntil) {
            RanksPopups.toast(p, RanksPopups.Toast.of(icon(), title("Pas de bombe a remercier"),
                    Component.literal("Le merci se donne pendant la bombe ou juste apres").withStyle(ChatFormatting.GRAY),
                    0xC0504D));
            return 0;
        }
        if (b.owner().equals(p.getUUID())) {
            RanksPopups.toast(p, RanksPopups.Toast.of(icon(), title("C'est ta bombe !"),
                    Component.literal("Les autres joueurs peuvent te remercier").withStyle(ChatFormatting.GRAY), COLOR));
            return 0;
        }
        // The key includes thankKey, so each player can thank each bomb once.
        if (!THANKED.add(thankKey + ":" + p.getUUID())) {
            RanksPopups.toast(p, RanksPopups.Toast.of(icon(), title("Deja remercie"),
                    Component.literal(b.name() + " a bien recu ton merci").withStyle(ChatFormatting.GRAY), COLOR));
            return 0;
        }
        // Owner thanks accumulate across all their bombs and are saved right away.
        int n = THANKS.getOrDefault(b.owner(), 0) + 1;
        THANKS.put(b.owner(), n);
        save();
        RanksPopups.toast(p, RanksPopups.Toast.of(RanksPopups.headIcon(b.owner()), title("Merci envoye"),
                Component.literal("a " + b.name()).withStyle(ChatFormatting.GRAY), 0x7CD67C));
        // The owner is notified only if online, and the count is kept either way.
        ServerPlayer owner = p.getServer().getPlayerList().getPlayer(b.owner());
        if (owner != null) {
            RanksPopups.toast(owner, RanksPopups.Toast.of(RanksPopups.headIcon(p.getUUID()),
                    title(p.getGameProfile().getName() + " te remercie !"),
                    Component.literal(n + " merci" + (n > 1 ? "s" : "") + " pour tes bombes")
                            .withStyle(ChatFormatting.GRAY), 0x7CD67C));
        }
        return 1;
    }

    /**
     * Sends the player's three credit counts and, for each running bomb, its kind, power, owner
     * name, seconds left, queue length and count.
     */
    public static void sync(ServerPlayer p) {
        if (p == null || p instanceof FakePlayer) return;
        long now = System.currentTimeMillis();
        int[] c = CREDITS.getOrDefault(p.getUUID(), new int[3]);
        List<ResourceBombStatePacket.Run> runs = new ArrayList<>();
        for (Running r : ACTIVE.values()) {
            runs.add(new ResourceBombStatePacket.Run(r.bomb.kind().ordinal(), r.bomb.power().ordinal(),
                    r.bomb.name(), (int) Math.max(0L, (r.endsAt - now) / 1000L), QUEUES.get(r.bomb.kind()).size(),
                    r.count));
        }
        PacketDistributor.sendToPlayer(p, new ResourceBombStatePacket(c[0], c[1], c[2], runs));
    }

    private static void syncAll(MinecraftServer server) {
        if (server == null) return;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) sync(p);
    }

    private static String icon() {
        return RanksPopups.glyphIcon("\u2739", COLOR);
    }

    private static MutableComponent title(String s) {
        return Component.literal(s).withStyle(st -> st.withColor(0xFFE0B0));
    }

    /** Minutes restantes, arrondies au-dessus, au moins 1. */
    private static long minutes(long ms) {
        // Rounds up to whole minutes, with a floor of 1. 90 000 ms gives (90 000 + 59 999) / 60
        // 000 = 2, and 0 or a negative value gives 1.
        return Math.max(1L, (ms + 59_999L) / 60_000L);
    }

    /**
     * True while any kind has an entry, including one past endsAt that tick has not yet ended.
     */
    public static boolean running() {
        return !ACTIVE.isEmpty();
    }
}

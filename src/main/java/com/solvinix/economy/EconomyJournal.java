package com.solvinix.economy;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvinix.Ranks;
import com.solvinix.events.VoteShopService;
import com.solvinix.item.VoteKeyItem;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.item.ItemInput;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/**
 * Journal de l'économie — les entrées et sorties de diamants, de clés et de
 * ressources communes du serveur, jour par jour.
 *
 * <p>Tout est compté au moment où ça se produit, par les méthodes {@code note*},
 * {@link #onBlockDrops} (minerai de diamant cassé) et {@link #onGive} (give de
 * diamants ou de clés).</p>
 *
 * <p>Le fichier {@code economie.json} s'écrit en tâche de fond à chaque
 * sauvegarde de l'overworld, et une dernière fois à l'arrêt du serveur. Un
 * fichier illisible est copié en {@code .bad} et le journal démarre à vide.
 * Seuls les 90 derniers jours sont gardés.</p>
 */
@EventBusSubscriber(modid = "ranks")
public final class EconomyJournal {

    /** Nombre de jours gardés. */
    public static final int KEEP_DAYS = 90;

    /** Borne du nombre de clés distinctes gardées par jour et par catégorie. */
    private static final int MAX_MAP = 48;
    /**
     * Longer keys are cut to this length, so two keys sharing their first 64 characters are
     * counted together.
     */
    private static final int MAX_KEY_LEN = 64;
    /**
     * Also a regular key: a source actually named "autres" merges with the overflow.
     */
    private static final String OTHER = "autres";

    // ----- raisons connues ----------------------------------------------------

    public static final String SRC_GRADE = "grade";
    public static final String SRC_MENTOR = "mentor";
    public static final String SRC_VOTE = "vote";
    public static final String SRC_SHOP = "boutique";
    public static final String SRC_CRATE = "caisse";
    public static final String SRC_EVENT = "evenement";
    public static final String SRC_REFUND = "remboursement";
    public static final String SRC_WEEKLY = "defi";
    public static final String SRC_DUNGEON = "donjon";
    public static final String SRC_STAFF = "staff";
    public static final String SRC_CONSOLE = "console";
    public static final String SRC_ADMIN = "admin";
    public static final String SRC_VILLAGE = "village";
    public static final String SRC_VILLAGE_TRANSFO = "village_transfo";

    public static final String SINK_GARRISON = "garnison";
    public static final String SINK_ORDER = "commande";
    public static final String SINK_TRANSFO = "transfo";

    // ----- le jour ------------------------------------------------------------

    /** Compteurs d'une journée. */
    static final class Day {
        long oreP;          // minerais cassés par un joueur
        long oreDrill;      // minerais cassés par autre chose qu'un joueur
        long oreFake;       // minerais cassés par un faux joueur
        long diaP;          // diamants lâchés pour un joueur
        long diaDrill;      // diamants lâchés pour autre chose qu'un joueur
        long diaFake;       // diamants lâchés pour un faux joueur

        final Map<String, Long> diaReward = new LinkedHashMap<>(); // donnés par raison
        final Map<String, Long> diaOut = new LinkedHashMap<>();    // sortis, par puits
        final Map<String, Long> keysMinted = new LinkedHashMap<>(); // clés créées par raison
        long keysDeposited;                                 // clés déposées
        final Map<String, Long> shopKeys = new LinkedHashMap<>();    // clés payées, par offre
        final Map<String, Long> shopBuys = new LinkedHashMap<>();    // nombre d'achats, par offre
        final Map<String, Long> keysRefunded = new LinkedHashMap<>();// par motif
        long keysRemoved;                                   // clés retirées
        final Map<String, Long> commons = new LinkedHashMap<>(); // ressources communes, par source
        final Map<String, Long> commonsItems = new LinkedHashMap<>();// … par item
        final Map<String, Long> commonsOut = new LinkedHashMap<>();  // ressources communes sorties, par puits
        final Map<String, Long> war = new LinkedHashMap<>();         // guerre des ressources, par « op:ressource »
        final Map<String, Long> keysFrom = new LinkedHashMap<>();    // clés utilisées, par « usage:compteur » / « usage:inventaire »

        long oreDiamonds() { return diaP + diaDrill + diaFake; }
        /**
         * Diamonds from any break that was not a real player, fake players included.
         */
        long machineDiamonds() { return diaDrill + diaFake; }

        void addAll(Day o) {
            oreP += o.oreP;
            oreDrill += o.oreDrill;
            oreFake += o.oreFake;
            diaP += o.diaP;
            diaDrill += o.diaDrill;
            diaFake += o.diaFake;
            merge(diaReward, o.diaReward);
            merge(diaOut, o.diaOut);
            merge(keysMinted, o.keysMinted);
            keysDeposited += o.keysDeposited;
            merge(shopKeys, o.shopKeys);
            merge(shopBuys, o.shopBuys);
            merge(keysRefunded, o.keysRefunded);
            keysRemoved += o.keysRemoved;
            merge(commons, o.commons);
            merge(commonsItems, o.commonsItems);
            merge(commonsOut, o.commonsOut);
            merge(war, o.war);
            merge(keysFrom, o.keysFrom);
        }

        private static void merge(Map<String, Long> into, Map<String, Long> from) {
            for (Map.Entry<String, Long> e : from.entrySet()) {
                into.merge(e.getKey(), e.getValue(), Long::sum);
            }
        }
    }

    /** Un jour par clé d'epoch-day. */
    private static final TreeMap<Long, Day> DAYS = new TreeMap<>();

    /**
     * Null outside a server session, and then saves do nothing.
     */
    private static Path file;

    /** Un compteur a bougé depuis la dernière écriture : l'autosave a quelque
     *  chose à écrire. */
    private static volatile boolean dirty;

    // Source par défaut des give sans étiquette, imbricable par begin/end.
    private static String source;
    private static int sourceDepth;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Daemon, so a pending write never keeps the JVM alive.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Ranks-Economie-IO");
        t.setDaemon(true);
        return t;
    });

    // ----- étiquetage des sources ----------------------------------------------

    /** Étiquettes de source par émetteur de commande ; la table est vidée quand
     *  elle atteint {@code MAX_TAGS}. */
    private static final Map<CommandSourceStack, String> TAGS = new WeakHashMap<>();
    private static final int MAX_TAGS = 256;

    /** Annonce d'où viennent les {@code /give} que {@code stack} va faire. */
    public static CommandSourceStack tag(CommandSourceStack stack, String src) {
        if (stack != null && src != null) {
            // The whole table is cleared at the limit rather than evicting one entry. Weak keys
            // also let issuers that are no longer used drop out by themselves.
            if (TAGS.size() >= MAX_TAGS) TAGS.clear();
            TAGS.put(stack, src);
        }
        return stack;
    }

    /**
     * Source courante pour les {@code /give} qui arrivent sans étiquette. Les
     * appels s'imbriquent : seul le plus externe fixe la source.
     */
    public static void begin(String src) {
        // begin() and end() must be paired, for instance in try/finally. An unmatched begin()
        // leaves the source in place for every later untagged give.
        if (sourceDepth++ == 0) source = src;
    }

    public static void end() {
        // An extra end() at depth 0 has no effect.
        if (sourceDepth > 0 && --sourceDepth == 0) source = null;
    }

    // ----- le minerai ----------------------------------------------------------

    /**
     * Un minerai de diamant est cassé : on compte le minerai et les diamants
     * lâchés, selon ce qui l'a cassé.
     */
    public static void onBlockDrops(BlockState state, Entity breaker, List<ItemStack> drops) {
        // Any block in the diamond ore tag counts, whatever the variant.
        if (state == null || !state.is(Tags.Blocks.ORES_DIAMOND) || !onServerThread()) return;
        long n = 0;
        if (drops != null) {
            for (ItemStack s : drops) {
                // Only diamond items count. A silk-touch break still counts the ore, with zero
                // diamonds.
                if (s.is(Items.DIAMOND)) n += s.getCount();
            }
        }
        Day d = today();
        // Le faux joueur d'abord : c'est aussi un ServerPlayer.
        if (breaker instanceof FakePlayer) {
            d.oreFake++;
            d.diaFake += n;
        } else if (breaker instanceof ServerPlayer) {
            d.oreP++;
            d.diaP += n;
        } else {
            d.oreDrill++;
            d.diaDrill += n;
        }
        dirty = true;
    }

    // ----- les clés et la monnaie entrant dans l'économie ------------------------

    /**
     * Un {@code give} de diamants (un bloc vaut 9) ou de clés de vote. La raison
     * est l'étiquette de l'émetteur, sinon la source courante, sinon
     * {@code staff} pour un joueur et {@code console} pour le reste.
     */
    public static void onGive(CommandSourceStack src, ItemInput input, int count, int targets) {
        if (input == null || count <= 0 || targets <= 0 || !onServerThread()) return;
        Item item = input.getItem();
        // Computed in long so that count × targets, and then × 9 for blocks, cannot overflow an
        // int.
        long total = (long) count * targets;
        long dia = item == Items.DIAMOND ? total
                : item == Items.DIAMOND_BLOCK ? total * 9L
                : 0;
        // L'objet seul ne suffit pas : la pile doit être reconnue comme clé de vote.
        boolean key = dia == 0 && isKeyItem(item) && isKeyInput(input);
        if (dia <= 0 && !key) return;
        String tagged = src != null ? TAGS.get(src) : null;
        // Priority: the issuer's tag, then the current begin() source, then staff if a player ran
        // the command, otherwise console.
        String from = tagged != null ? tagged
                : source != null ? source
                : src != null && src.getEntity() instanceof ServerPlayer
                        ? SRC_STAFF : SRC_CONSOLE;
        Day d = today();
        if (dia > 0) add(d.diaReward, from, dia);
        else add(d.keysMinted, from, total);
        dirty = true;
    }

    /** Diamants que {@code stack} apporte, y compris ceux de son contenu. */
    static long diamondsIn(ItemStack s) {
        long n = diamondsFlat(s);
        // Le contenu d'un conteneur compte pour chaque exemplaire de la pile.
        var c = s.get(DataComponents.CONTAINER);
        // Only one level of contents is counted, and each is multiplied by the pile size. Two
        // boxes each holding 3 diamond blocks bring 2 × 27 = 54.
        if (c != null) for (var in : c.nonEmptyItems()) n += diamondsFlat(in) * s.getCount();
        return n;
    }

    private static long diamondsFlat(ItemStack s) {
        if (s.is(Items.DIAMOND)) return s.getCount();
        if (s.is(Items.DIAMOND_BLOCK)) return 9L * s.getCount();
        return 0;
    }

    public static void noteGranted(String src, ItemStack stack) {
        if (stack == null || stack.isEmpty()) return;
        long dia = diamondsIn(stack);
        // Seules les piles reconnues comme clés de vote comptent comme clés.
        long keys = isKeyItem(stack.getItem()) && VoteShopService.isVoteKey(stack, false)
                ? stack.getCount() : 0;
        if (dia <= 0 && keys <= 0) return;
        Day d = today();
        if (dia > 0) add(d.diaReward, src, dia);
        if (keys > 0) add(d.keysMinted, src, keys);
        dirty = true;
    }

    // ----- les sorties et les mouvements de clés ---------------------------------

    /** Des diamants sortent par le puits {@code sink}. */
    public static void noteDiamondsOut(String sink, long n) {
        if (n <= 0) return;
        add(today().diaOut, sink, n);
        dirty = true;
    }

    public static void noteKeysMinted(String src, long n) {
        if (n <= 0) return;
        add(today().keysMinted, src, n);
        dirty = true;
    }

    public static void noteKeysDeposited(long n) {
        if (n <= 0) return;
        today().keysDeposited += n;
        dirty = true;
    }

    /** Un achat en boutique : compte l'achat et les clés payées pour l'offre. */
    public static void noteKeysSpent(String offerId, long price) {
        // The purchase is counted even when the price is zero or negative. A null offer is counted
        // under "autres".
        Day d = today();
        add(d.shopBuys, offerId, 1);
        if (price > 0) add(d.shopKeys, offerId, price);
        dirty = true;
    }

    /** Les clés utilisées pour {@code use}, séparées entre celles du compteur et
     *  celles de l'inventaire. */
    public static void noteKeysSource(String use, long counter, long items) {
        if (counter > 0) add(today().keysFrom, use + ":compteur", counter);
        if (items > 0) add(today().keysFrom, use + ":inventaire", items);
        dirty = true;
    }

    public static void noteKeysRefunded(String reason, long n) {
        if (n <= 0) return;
        add(today().keysRefunded, reason, n);
        dirty = true;
    }

    public static void noteKeysRemoved(long n) {
        if (n <= 0) return;
        today().keysRemoved += n;
        dirty = true;
    }

    /** Des ressources communes gagnées, comptées par {@code source} et par item. */
    public static void noteCommons(String src, net.minecraft.world.item.Item item, long n) {
        if (item == null || item == Items.AIR) return;
        noteCommons(src, BuiltInRegistries.ITEM.getKey(item).toString(), n);
    }

    /** Même chose à partir de l'identifiant de l'item. */
    public static void noteCommons(String src, String itemId, long n) {
        if (n <= 0) return;
        Day d = today();
        add(d.commons, src, n);
        add(d.commonsItems, itemId, n);
        dirty = true;
    }

    /** Un mouvement de la guerre des ressources, compté sous « op:ressource ». */
    public static void noteWar(String op, String cur, long n) {
        if (n <= 0 || op == null || cur == null) return;
        add(today().war, op + ":" + cur, n);
        dirty = true;
    }

    /** Des ressources communes sortent par le puits {@code sink}. */
    public static void noteCommonsOut(String sink, long n) {
        if (n <= 0) return;
        add(today().commonsOut, sink, n);
        dirty = true;
    }

    private static boolean isKeyItem(Item item) {
        if (item != null && item == VoteKeyItem.get()) return true;
        String id = VoteShopService.legacyItemId();
        ResourceLocation rl = ResourceLocation.tryParse(id);
        // Matches the mod's key item, or the item whose registry id is legacyItemId(). An id that
        // does not parse never matches, nor does air.
        return rl != null && item != Items.AIR && rl.equals(BuiltInRegistries.ITEM.getKey(item));
    }

    private static boolean isKeyInput(ItemInput input) {
        try {
            // Any failure while building the stack, whatever its kind, means "not a key".
            return VoteShopService.isVoteKey(input.createItemStack(1, false), false);
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean onServerThread() {
        MinecraftServer s = Ranks.getServer();
        // With no server, or off its thread, nothing is counted. DAYS and TAGS are plain
        // collections and must only be touched from the server thread.
        return s != null && s.isSameThread();
    }

    private static void add(Map<String, Long> map, String key, long n) {
        String k = key == null || key.isBlank() ? OTHER
                : key.length() > MAX_KEY_LEN ? key.substring(0, MAX_KEY_LEN) : key;
        // Once a map holds MAX_MAP distinct keys, any new key is counted under "autres". If
        // "autres" is not yet among them, it becomes one extra entry, so a map tops out at 49
        // keys.
        if (!map.containsKey(k) && map.size() >= MAX_MAP) k = OTHER;
        map.merge(k, n, Long::sum);
    }

    // ----- le jour et la fenêtre ---------------------------------------------------

    private static long epochToday() { return LocalDate.now().toEpochDay(); }

    static Day today() {
        long t = epochToday();
        Day d = DAYS.get(t);
        if (d != null) return d;
        d = new Day();
        DAYS.put(t, d);
        while (!DAYS.isEmpty() && DAYS.firstKey() <= t - KEEP_DAYS) DAYS.pollFirstEntry();
        return d;
    }

    /**
     * La somme des {@code len} jours finissant {@code from} jours avant aujourd'hui.
     * Renvoie un Day jetable.
     */
    static Day window(int from, int len) {
        long end = epochToday() - from;
        Day sum = new Day();
        // With from = 0 and len = 7, this sums today and the six days before it. len must be at
        // least 1. With 0 the start key passes the end key and TreeMap.subMap throws
        // IllegalArgumentException.
        for (Day d : DAYS.subMap(end - len + 1, true, end, true).values()) sum.addAll(d);
        return sum;
    }

    /** Le premier jour connu, ou {@code null} si le journal est vide. */
    static LocalDate firstDay() {
        return DAYS.isEmpty() ? null : LocalDate.ofEpochDay(DAYS.firstKey());
    }

    // ----- cycle de vie -------------------------------------------------------------

    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent e) {
        // Static state lives for the whole JVM, so everything is reset when a new server starts in
        // the same process.
        DAYS.clear();
        TAGS.clear();
        source = null;
        sourceDepth = 0;
        dirty = false;
        Path base = e.getServer().getWorldPath(LevelResource.ROOT).resolve("ranks");
        try {
            Files.createDirectories(base);
        } catch (IOException ex) {
            Ranks.LOGGER.error("[economie] cannot create the ranks directory", ex);
        }
        file = base.resolve("economie.json");
        load(file);
    }

    /** Autosave : l'écriture part en tâche de fond. */
    @SubscribeEvent
    public static void onLevelSave(LevelEvent.Save e) {
        // Une seule écriture par sauvegarde, sur l'overworld : l'événement passe
        // par chaque niveau.
        if (e.getLevel() instanceof Level l && !l.isClientSide() && l.dimension() == Level.OVERWORLD) {
            saveAsync();
        }
    }

    /** À l'arrêt : dernière écriture, attendue au plus 10 secondes. */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent e) {
        Path f = file;
        // Nothing changed since the last write, so nothing is rewritten.
        if (f != null && dirty) {
            String json = GSON.toJson(serialize());
            try {
                // The executor has a single thread and runs tasks in order, so this final write
                // lands after any autosave still queued. Waiting bounds the shutdown delay to 10
                // seconds.
                IO.submit(() -> write(f, json)).get(10, TimeUnit.SECONDS);
            } catch (Exception ex) {
                Ranks.LOGGER.error("[economie] final save of economie.json failed", ex);
            }
        }
        // With file null, an autosave arriving after shutdown writes nothing.
        DAYS.clear();
        file = null;
        dirty = false;
    }

    private static void saveAsync() {
        Path f = file;
        if (f == null || !dirty) return;
        // Cleared before the snapshot. A counter changed after this line sets it again, and a
        // failed write sets it back in write().
        dirty = false; // remis à true si l'écriture échoue
        // Serialisation runs here, on the calling thread, so the IO thread only gets a finished
        // string and never reads DAYS.
        String json = GSON.toJson(serialize());
        IO.execute(() -> write(f, json));
    }

    private static void write(Path f, String json) {
        try {
            // Write to a temporary file and then move it, so the journal is either the old file or
            // the new one, never half written. A filesystem without atomic moves throws an
            // IOException, which is handled below.
            Path tmp = f.resolveSibling(f.getFileName() + ".tmp");
            Files.writeString(tmp, json);
            Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException ex) {
            // Réessayé à la prochaine autosave.
            Ranks.LOGGER.error("[economie] cannot write {} (retried at the next autosave)", f, ex);
            dirty = true;
        }
    }

    private static JsonObject serialize() {
        JsonObject root = new JsonObject();
        // Written for the file's readers. load() does not check it.
        root.addProperty("version", 1);
        JsonObject days = new JsonObject();
        for (Map.Entry<Long, Day> e : DAYS.entrySet()) {
            // ISO dates, yyyy-MM-dd, which LocalDate.parse reads back in load().
            days.add(LocalDate.ofEpochDay(e.getKey()).toString(), dayJson(e.getValue()));
        }
        root.add("days", days);
        return root;
    }

    private static JsonObject dayJson(Day d) {
        JsonObject o = new JsonObject();
        o.add("ore", triple(d.oreP, d.oreDrill, d.oreFake));
        o.add("dia", triple(d.diaP, d.diaDrill, d.diaFake));
        putMap(o, "diaReward", d.diaReward);
        putMap(o, "diaOut", d.diaOut);
        putMap(o, "keysMinted", d.keysMinted);
        // Zero counters and empty maps are left out. readDay() reads them back as 0 or empty, so
        // the round trip is unchanged.
        if (d.keysDeposited != 0) o.addProperty("keysDeposited", d.keysDeposited);
        putMap(o, "shopKeys", d.shopKeys);
        putMap(o, "shopBuys", d.shopBuys);
        putMap(o, "keysRefunded", d.keysRefunded);
        putMap(o, "keysFrom", d.keysFrom);
        if (d.keysRemoved != 0) o.addProperty("keysRemoved", d.keysRemoved);
        putMap(o, "commons", d.commons);
        putMap(o, "commonsItems", d.commonsItems);
        putMap(o, "commonsOut", d.commonsOut);
        putMap(o, "war", d.war);
        return o;
    }

    private static JsonArray triple(long a, long b, long c) {
        JsonArray arr = new JsonArray();
        arr.add(a);
        arr.add(b);
        arr.add(c);
        return arr;
    }

    private static void putMap(JsonObject o, String key, Map<String, Long> m) {
        if (m.isEmpty()) return;
        JsonObject j = new JsonObject();
        for (Map.Entry<String, Long> e : m.entrySet()) j.addProperty(e.getKey(), e.getValue());
        o.add(key, j);
    }

    /** Corrompu : on garde une copie et on repart vide. */
    private static void load(Path f) {
        // No file is not an error: the journal starts empty.
        if (!Files.exists(f)) return;
        try {
            JsonObject root = JsonParser.parseString(Files.readString(f)).getAsJsonObject();
            // A file without a "days" object is neither loaded nor backed up. The next save
            // replaces it.
            if (!root.has("days") || !root.get("days").isJsonObject()) return;
            long oldest = epochToday() - KEEP_DAYS;
            for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("days").entrySet()) {
                try {
                    long day = LocalDate.parse(e.getKey()).toEpochDay();
                    // Uses the same cutoff as today(): a day exactly KEEP_DAYS back is not loaded.
                    if (day > oldest && e.getValue().isJsonObject()) {
                        DAYS.put(day, readDay(e.getValue().getAsJsonObject()));
                    }
                } catch (RuntimeException ex) {
                    Ranks.LOGGER.warn("[economie] skipped an unreadable day '{}'", e.getKey());
                }
            }
            Ranks.LOGGER.info("[economie] journal loaded: {} day(s)", DAYS.size());
        } catch (Exception ex) {
            // Reached when the file cannot be read, or is not a JSON object. DAYS is still empty
            // at that point.
            Ranks.LOGGER.error("[economie] cannot read {}, starting an empty journal (the file is kept until the next save)",
                    f, ex);
            backup(f);
        }
    }

    /** Copie le fichier illisible sous {@code .bad}, en remplaçant une copie
     *  précédente. */
    private static void backup(Path f) {
        try {
            Files.copy(f, f.resolveSibling(f.getFileName() + ".bad"),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ignored) {
            // Un échec de la copie n'empêche pas de démarrer.
        }
    }

    private static Day readDay(JsonObject o) {
        Day d = new Day();
        long[] ore = readTriple(o, "ore");
        d.oreP = ore[0];
        d.oreDrill = ore[1];
        d.oreFake = ore[2];
        long[] dia = readTriple(o, "dia");
        d.diaP = dia[0];
        d.diaDrill = dia[1];
        d.diaFake = dia[2];
        readMap(o, "diaReward", d.diaReward);
        readMap(o, "diaOut", d.diaOut);
        readMap(o, "keysMinted", d.keysMinted);
        // A non-numeric value throws here, and load() skips the whole day.
        d.keysDeposited = o.has("keysDeposited") ? o.get("keysDeposited").getAsLong() : 0;
        readMap(o, "shopKeys", d.shopKeys);
        readMap(o, "shopBuys", d.shopBuys);
        readMap(o, "keysRefunded", d.keysRefunded);
        readMap(o, "keysFrom", d.keysFrom);
        d.keysRemoved = o.has("keysRemoved") ? o.get("keysRemoved").getAsLong() : 0;
        readMap(o, "commons", d.commons);
        readMap(o, "commonsItems", d.commonsItems);
        readMap(o, "commonsOut", d.commonsOut);
        readMap(o, "war", d.war);
        return d;
    }

    private static long[] readTriple(JsonObject o, String key) {
        long[] out = new long[3];
        if (!o.has(key) || !o.get(key).isJsonArray()) return out;
        JsonArray arr = o.getAsJsonArray(key);
        // Missing entries stay 0 and extra entries are ignored.
        for (int i = 0; i < 3 && i < arr.size(); i++) out[i] = arr.get(i).getAsLong();
        return out;
    }

    private static void readMap(JsonObject o, String key, Map<String, Long> into) {
        if (!o.has(key) || !o.get(key).isJsonObject()) return;
        for (Map.Entry<String, JsonElement> e : o.getAsJsonObject(key).entrySet()) {
            // Loading goes through add(), so a file keeps the same bounds on key length and key
            // count. Keys that become equal after trimming have their values summed.
            add(into, e.getKey(), e.getValue().getAsLong());
        }
    }
}

package com.solvinix.npc;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvinix.Ranks;
import com.solvinix.config.AtomicFiles;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Registre serveur des PNJ distributeurs, persistes par monde
 * ({@code <monde>/data/ranks/pnj.json}).
 *
 * <p>Regles de securite :
 * <ul>
 *   <li><b>Strict&nbsp;:</b> si le JSON est illisible, {@link #ready()}
 *       retombe et rien n'est sauvegarde (le fichier n'est ni ecrase, ni
 *       copie).</li>
 *   <li>Les entrees illisibles sont sautees une par une : un seul PNJ casse
 *       n'emporte pas les autres.</li>
 *   <li>Une version plus recente est refusee integralement ; une version
 *       ancienne est sauvegardee en {@code .vN.bak}  -  {@code pnj.json.bak}
 *       garde le fichier precedent a chaque ecriture.</li>
 *   <li>Ecriture atomique, au plus une ecriture periodique toutes les 30 s.</li>
 * </ul></p>
 *
 * <p>Chargement a {@link ServerStartedEvent}, sauvegarde a
 * {@link ServerStoppingEvent} et periodiquement via {@link ServerTickEvent}.
 * Les joueurs sont synchronises a la connexion, au changement de dimension
 * et au respawn.</p>
 */
@EventBusSubscriber(modid = "ranks")
public final class GiftNpcRegistry {

    /** Version JSON courante. */
    public static final int VERSION = 1;

    /** Nombre maximal de PNJ charges. */
    public static final int MAX_NPCS = 64;

    /** Intervalle minimal entre deux ecritures periodiques. */
    private static final long SAVE_EVERY_MS = 30_000L;

    private GiftNpcRegistry() {}

    /**
     * Insertion-ordered and keyed by NPC id, so all(), ids() and the saved file list NPCs in load
     * and creation order.
     */
    private static final LinkedHashMap<String, GiftNpc> NPCS = new LinkedHashMap<>();

    private static Path file;
    private static boolean loaded;
    /** JSON illisible : on ne sauvegarde rien, on ne mute rien. */
    private static boolean unreadable;
    private static boolean dirty;
    private static long lastSave;
    private static MinecraftServer server;

    // ===== Cycle de vie ===================================================

    @SubscribeEvent
    public static void onStarted(ServerStartedEvent e) {
        NPCS.clear();    // repart d'un registre vide
        // Must be set before load(), which parses entries with this server's registry access.
        server = e.getServer();
        file = server.getWorldPath(LevelResource.ROOT)
                .resolve("data").resolve("ranks").resolve("pnj.json");
        unreadable = false;
        dirty = false;
        load();
        // Raised only once load() has finished, so tick, player and stop handlers never act on a
        // half-built registry. It stays true even when the file is unreadable, and ready() then
        // reports false.
        loaded = true;
        GiftNpcService.install();
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent e) {
        if (loaded && dirty) saveNow();   // n'ecrit que s'il y a des changements
        loaded = false;
        NPCS.clear();
        GiftNpcService.clear();
        server = null;
    }

    @SubscribeEvent
    public static void onTick(ServerTickEvent.Post e) {
        // Checked every tick but writes at most once per SAVE_EVERY_MS. Direct saveNow() calls
        // also reset the window.
        if (loaded && dirty && System.currentTimeMillis() - lastSave >= SAVE_EVERY_MS) {
            saveNow();
        }
    }

    /** Sync initiale a la connexion du joueur. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (loaded && e.getEntity() instanceof ServerPlayer p) GiftNpcService.sync(p);
    }

    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (loaded && e.getEntity() instanceof ServerPlayer p) GiftNpcService.sync(p);
    }

    /** Resynchronise apres un respawn. */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent e) {
        if (loaded && e.getEntity() instanceof ServerPlayer p) GiftNpcService.sync(p);
    }

    /** Oublie l'anti-spam du joueur deconnecte. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        GiftNpcService.forget(e.getEntity().getUUID());
    }

    // ===== Etat ===========================================================

    /** True si la lecture a reussi (etat sain). */
    public static boolean ready() { return loaded && !unreadable; }

    /** True si le fichier pnj.json est present mais illisible. */
    public static boolean unreadable() { return unreadable; }

    /** Serveur courant (null hors d'une partie). */
    static MinecraftServer server() { return server; }

    /**
     * An unmodifiable snapshot, so callers can iterate while the registry changes.
     */
    public static List<GiftNpc> all() { return List.copyOf(NPCS.values()); }

    public static GiftNpc byId(String id) {
        return id == null ? null : NPCS.get(id);
    }

    /** PNJ par nom (sans casse) puis par id. */
    public static GiftNpc find(String nameOrId) {
        // A name match wins over an id match. Ids are looked up lowercased, so "1A2B3C4D" finds
        // "1a2b3c4d".
        if (nameOrId == null) return null;
        String q = nameOrId.trim();
        for (GiftNpc n : NPCS.values()) if (n.name.equalsIgnoreCase(q)) return n;
        return NPCS.get(q.toLowerCase(Locale.ROOT));
    }

    /** Nom deja pris par un autre PNJ ? */
    static boolean nameTaken(String name, String exceptId) {
        // exceptId lets a rename keep its own name. A null exceptId makes every NPC count. name
        // must not be null.
        for (GiftNpc n : NPCS.values()) {
            if (!n.id.equals(exceptId) && n.name.equalsIgnoreCase(name.trim())) return true;
        }
        return false;
    }

    /** Identifiant hex 8 chars, inutilise. */
    static String newId() {
        while (true) {
            // A random 32-bit value as 8 hex digits, with negatives in two's complement (-1 gives
            // "ffffffff"). An id already in use is redrawn.
            String id = String.format(Locale.ROOT, "%08x",
                    ThreadLocalRandom.current().nextInt());
            if (!NPCS.containsKey(id)) return id;
        }
    }

    static void add(GiftNpc n) { NPCS.put(n.id, n); changed(); }

    static void remove(String id) {
        if (NPCS.remove(id) != null) changed();
    }

    /** Marque le registre a ecrire (reporte au prochain save). */
    static void changed() { dirty = true; }

    // ===== Persistance ====================================================

    private static void load() {
        // A missing file is not an error: the registry stays empty and ready.
        if (file == null || !Files.isRegularFile(file)) return;              // premier demarrage
        try {
            String text = Files.readString(file, StandardCharsets.UTF_8);
            JsonElement root = JsonParser.parseString(text);
            // Both a parse error and a non-object root throw here and reach the outer catch, which
            // marks the file unreadable.
            JsonObject o = root.getAsJsonObject();          // throw = JSON casse => strict
            // A file without a version field counts as version 0 and goes through the migration
            // branch.
            int version = o.has("version") ? o.get("version").getAsInt() : 0;
            if (version > VERSION) {
                // On ne devine pas un format plus recent : on ne gere rien.
                throw new IllegalStateException("version " + version
                        + " plus recente que " + VERSION);
            }
            if (version < VERSION) {
                // Filet de securite migration : sauvegarde, pas d'ecrasement.
                Path bak = file.resolveSibling(file.getFileName() + ".v" + version + ".bak");
                // For version 0 this writes pnj.json.v0.bak, replacing any older copy. A failed
                // copy aborts the whole load as unreadable.
                Files.copy(file, bak, StandardCopyOption.REPLACE_EXISTING);
                // Forces a rewrite in the current format at the next save, even if nothing else
                // changes.
                dirty = true;
            }
            JsonArray list = o.has("npcs") && o.get("npcs").isJsonArray()
                    ? o.getAsJsonArray("npcs") : new JsonArray();
            for (JsonElement el : list) {
                // Beyond MAX_NPCS the remaining entries are skipped, not reported. Non-object
                // entries are dropped silently.
                if (!el.isJsonObject() || NPCS.size() >= MAX_NPCS) continue;
                try {
                    GiftNpc n = GiftNpc.load(el.getAsJsonObject(), server.registryAccess());
                    // A null result or an already loaded id is skipped, so the first entry with a
                    // given id wins.
                    if (n != null && !NPCS.containsKey(n.id)) NPCS.put(n.id, n);
                } catch (RuntimeException ex) {
                    Ranks.LOGGER.warn("[pnj] une entree illisible ignoree", ex);
                }
            }
            Ranks.LOGGER.info("[pnj] {} PNJ distributeur(s) charge(s)", NPCS.size());
        } catch (Exception ex) {
            Ranks.LOGGER.error("[pnj] impossible de lire {} : fichier laisse tel quel,"
                    + " modifications refusees", file, ex);
            unreadable = true;
            // Entries read before the failure are discarded, so a partial registry is never saved
            // back.
            NPCS.clear();
        }
    }

    /** Flush : backup du pnj.json precedent, puis ecriture atomique. */
    public static void saveNow() {
        // Stamped before the early return and before writing, so a skipped or failed save still
        // waits a full interval before the next periodic try. On failure dirty stays set, and the
        // save is retried.
        lastSave = System.currentTimeMillis();
        // With an unreadable file the registry never writes, and the broken file stays as it was.
        if (file == null || unreadable || server == null) return;
        JsonObject o = new JsonObject();
        o.addProperty("version", VERSION);
        JsonArray list = new JsonArray();
        for (GiftNpc n : NPCS.values()) list.add(n.save(server.registryAccess()));
        o.add("npcs", list);
        try {
            // The previous file is copied before being replaced. If this copy throws, the new file
            // is not written.
            if (Files.isRegularFile(file)) Files.copy(file,
                    file.resolveSibling("pnj.json.bak"), StandardCopyOption.REPLACE_EXISTING);
            AtomicFiles.write(file, o.toString());
            dirty = false;
        } catch (Exception ex) {
            Ranks.LOGGER.error("[pnj] impossible d'ecrire {}", file, ex);
        }
    }

    // ===== Outillage ======================================================

    /** Localisation du fichier (null avant le premier demarrage). */
    public static Path file() { return file; }

    /** Ids en memoire. */
    public static List<String> ids() { return new ArrayList<>(NPCS.keySet()); }
}

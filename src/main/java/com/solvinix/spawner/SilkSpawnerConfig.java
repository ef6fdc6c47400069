package com.solvinix.spawner;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvinix.Ranks;
import com.solvinix.config.AtomicFiles;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import net.neoforged.fml.loading.FMLPaths;

/**
 * <pre>
 * ranks-spawners.json (dans config/) — quatre champs :
 *
 *   schema              version du format (1)
 *   silkTouchSpawners   true  → un joueur en survie qui casse un générateur avec une
 *                               pioche Toucher de soie le récupère AVEC son monstre
 *                       false → comportement vanilla : le bloc se casse, aucun objet, de l'XP
 *   changedBy           qui a changé le réglage en dernier (pseudo)
 *   changedAt           quand (aaaa-MM-jj HH:mm:ss) — "" = jamais touché, défaut utilisé
 *
 * Le fichier s'auto-complète s'il manque ou s'il lui manque un champ. Backup dans
 * config/ranks-backups/ avant chaque réécriture. Modifié en jeu via /rank admin spawners soie on|off.
 * </pre>
 *
 * Désactivé par défaut.
 */
public final class SilkSpawnerConfig {

    public static final String FILE_NAME = "ranks-spawners.json";
    public static final int SCHEMA = 1;
    static final int KEEP_BACKUPS = 10;

    private SilkSpawnerConfig() {
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ROOT);

    private static Path fileOverride;
    private static boolean loaded = false;
    /**
     * Volatile because silkTouchEnabled reads it without holding the class lock.
     */
    private static volatile boolean silkTouch = false;
    private static String changedBy = "";
    private static String changedAt = "";

    /**
     * Points at another file and resets to defaults, so the next read reloads from that path.
     */
    public static synchronized void useFile(Path f) {
        fileOverride = f;
        loaded = false;
        silkTouch = false;
        changedAt = "";
        changedBy = "";
    }

    /**
     * Null when the FML config directory cannot be resolved. Callers then keep the defaults and
     * skip every write.
     */
    static Path file() {
        if (fileOverride != null) return fileOverride;
        try {
            return FMLPaths.CONFIGDIR.get().resolve(FILE_NAME);
        } catch (Throwable t) {
            return null;
        }
    }

    private static synchronized void ensure() {
        if (!loaded) reload();
    }

    /**
     * Not synchronized. The load goes through the synchronized ensure, and the flag itself is
     * volatile.
     */
    public static boolean silkTouchEnabled() {
        ensure();
        return silkTouch;
    }

    public static synchronized String changedBy() {
        ensure();
        return changedBy;
    }

    public static synchronized String changedAt() {
        ensure();
        return changedAt;
    }

    /**
     * (Re)lit le fichier. Absent ou incomplet → backup + réécriture ; illisible → false,
     * le fichier n'est pas touché.
     */
    public static synchronized void reload() {
        // loaded is set first, so a failed read is not retried on every access. Defaults are reset
        // so that missing fields fall back to off and empty.
        loaded = true;
        silkTouch = false;
        changedAt = "";
        changedBy = "";
        Path f = file();
        if (f == null) return;
        // Stays true when the file does not exist, so a fresh file with defaults is written.
        boolean rewrite = true;
        try {
            if (Files.exists(f)) {
                // Input that is not a JSON object throws here and takes the unreadable path.
                JsonObject o = JsonParser.parseString(Files.readString(f, StandardCharsets.UTF_8)).getAsJsonObject();
                int schema = intOr(o, "schema", 0);
                silkTouch = boolOr(o, "silkTouchSpawners", false);
                changedBy = strOr(o, "changedBy", "");
                changedAt = strOr(o, "changedAt", "");
                // A field that is present but wrongly typed is read as its default without
                // triggering a rewrite. Example: {"schema":1,"silkTouchSpawners":true} lacks both
                // changed fields. It is backed up and rewritten with true, "" and "".
                rewrite = schema < SCHEMA || !o.has("silkTouchSpawners") || !o.has("changedBy") || !o.has("changedAt");
                // If the backup throws, the catch below treats the file as unreadable, forces the
                // setting off and skips the rewrite.
                if (rewrite) AtomicFiles.backup(f, backupDir(f), KEEP_BACKUPS);
            }
        } catch (Exception e) {
            Ranks.LOGGER.warn("{} unreadable, Silk Touch spawners kept OFF: {}", f.getFileName(), e.toString());
            silkTouch = false; // erreur de lecture → jamais de drop par surprise
            rewrite = false;
        }
        if (rewrite) save(f);
    }

    /** Change le réglage (sauvegarde + qui/quand) ; renvoie false si l'écriture a échoué. */
    public static synchronized boolean setSilkTouch(boolean on, String by) {
        // Memory is updated before the write, so a failed save still changes behaviour until the
        // next reload.
        ensure();
        silkTouch = on;
        changedBy = by == null ? "" : by;
        // Server local time, in the yyyy-MM-dd HH:mm:ss format.
        changedAt = LocalDateTime.now().format(STAMP);
        Path f = file();
        if (f == null) return false;
        // A failed backup is only logged and the write still goes ahead.
        try {
            AtomicFiles.backup(f, backupDir(f), KEEP_BACKUPS);
        } catch (Exception e) {
            Ranks.LOGGER.warn("{} not backed up before the change: {}", f.getFileName(), e.toString());
        }
        return save(f);
    }

    static Path backupDir(Path f) {
        // Backups sit next to the file, for example config/ranks-spawners.json goes to
        // config/ranks-backups.
        Path parent = f.toAbsolutePath().getParent();
        return parent.resolve("ranks-backups");
    }

    /**
     * Rebuilds the whole object, so any extra keys in the file are dropped and _doc is restored.
     */
    private static boolean save(Path f) {
        JsonObject o = new JsonObject();
        o.addProperty("schema", SCHEMA);
        o.addProperty("_doc", "Generateurs de monstres (minecraft:spawner) et Toucher de soie. "
                + "silkTouchSpawners = true : un joueur en survie qui casse un generateur avec une "
                + "pioche Toucher de soie le recupere avec son monstre (sans XP). false (defaut) : "
                + "comportement vanilla. Change en jeu avec /rank admin spawners soie on|off ; "
                + "changedBy / changedAt = dernier changement.");
        o.addProperty("silkTouchSpawners", silkTouch);
        o.addProperty("changedBy", changedBy);
        o.addProperty("changedAt", changedAt);
        try {
            AtomicFiles.write(f, GSON.toJson(o));
            return true;
        } catch (Exception e) {
            Ranks.LOGGER.warn("{} not written: {}", f.getFileName(), e.toString());
            return false;
        }
    }

    /**
     * Missing or wrongly typed values give the default. For example, "schema":"x" reads as 0,
     * which forces a rewrite.
     */
    private static int intOr(JsonObject o, String k, int def) {
        try {
            return o.has(k) ? o.get(k).getAsInt() : def;
        } catch (RuntimeException e) {
            return def;
        }
    }

    private static boolean boolOr(JsonObject o, String k, boolean def) {
        try {
            return o.has(k) ? o.get(k).getAsBoolean() : def;
        } catch (RuntimeException e) {
            return def;
        }
    }

    private static String strOr(JsonObject o, String k, String def) {
        try {
            // A JSON null counts as missing.
            return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : def;
        } catch (RuntimeException e) {
            return def;
        }
    }
}

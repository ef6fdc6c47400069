/*
 * Holds the tab list header settings in volatile static fields, loaded from a JSON file in the
 * loader's config directory. When the file is missing or older than VERSION, load creates or
 * upgrades it and writes it through AtomicFiles.write. apply then cleans and clamps each value
 * into the fields. set changes one key, rewrites the file and re-applies it at once. Failures are
 * logged and leave the previous values in place.
 */
package com.solvinix.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvinix.Ranks;

import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

/** The player list (Tab): header title and badge, player count, TPS. */
public final class TablistConfig {

    static final int VERSION = 1;
    public static final String FILE_NAME = "ranks-tablist.json";

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    public static final String DEFAULT_TITLE = "NORTH HAVEN";
    public static final String DEFAULT_BADGE = "V6";
    /** Longest title or badge kept. */
    public static final int MAX_TEXT = 32;

    private static volatile String  title     = DEFAULT_TITLE;
    private static volatile String  badge     = DEFAULT_BADGE;
    private static volatile boolean showTps   = true;
    /**
     * Seconds between TPS sends, clamped to 2..60 by apply.
     */
    private static volatile int     tpsInterval = 5;
    /** 0 = the server's own max-players. */
    private static volatile int     maxPlayers = 0;

    private TablistConfig() {}

    public static String  title()       { return title; }
    public static String  badge()       { return badge; }
    public static boolean showTps()     { return showTps; }
    public static int     tpsInterval() { return tpsInterval; }
    public static int     maxPlayers()  { return maxPlayers; }

    public static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve(FILE_NAME);
    }

    public static void load() {
        Path f = file();
        try {
            // A missing file gives null, later replaced by an empty object filled with defaults. A
            // top level that is not an object throws into the catch.
            JsonObject o = Files.exists(f)
                    ? JsonParser.parseString(Files.readString(f)).getAsJsonObject() : null;
            int version = (o != null && o.has("version")) ? safeInt(o.get("version"), 0) : 0;
            if (o == null || version < VERSION) {
                // Only an existing older file is backed up. A new file is created with no backup.
                if (o != null) backup(f, version); else o = new JsonObject();
                upgrade(o);
                Files.createDirectories(f.getParent());
                // The file is written only when it was created or upgraded, so a current file is
                // left untouched.
                AtomicFiles.write(f, GSON.toJson(o));
            }
            apply(o);
            Ranks.LOGGER.info("Tablist: title '{}', badge '{}', TPS {} (every {} s), max {}",
                    title, badge, showTps ? "shown" : "hidden", tpsInterval,
                    maxPlayers == 0 ? "server" : maxPlayers);
        } catch (Exception e) {
            Ranks.LOGGER.error("Failed to read {}, keeping the previous tab list settings", f, e);
        }
    }

    private static void apply(JsonObject o) {
        title    = text(o, "title", DEFAULT_TITLE);
        badge    = text(o, "versionBadge", DEFAULT_BADGE);
        showTps  = bool(o, "showTps", true);
        // A tpsIntervalSeconds of 1 becomes 2, 90 becomes 60, and a non-numeric value becomes 5.
        tpsInterval = Math.max(2, Math.min(60, safeInt(o.get("tpsIntervalSeconds"), 5)));
        // A negative maxPlayers becomes 0, which stands for the server's own limit.
        maxPlayers  = Math.max(0, Math.min(100_000, safeInt(o.get("maxPlayers"), 0)));
    }

    /** Sets one key, saves the file and applies it. */
    public static boolean set(String key, Object value) {
        Path f = file();
        try {
            JsonObject o = Files.exists(f)
                    ? JsonParser.parseString(Files.readString(f)).getAsJsonObject() : new JsonObject();
            // upgrade runs on every save. It fills missing keys and re-stamps the version and help
            // note, without a backup.
            upgrade(o);
            if (value instanceof Boolean b) o.addProperty(key, b);
            else o.addProperty(key, clean(String.valueOf(value)));
            Files.createDirectories(f.getParent());
            AtomicFiles.write(f, GSON.toJson(o));
            // The fields change only after the write succeeds. A failed write returns false and
            // leaves them as they were.
            apply(o);
            return true;
        } catch (Exception e) {
            Ranks.LOGGER.error("Failed to save {}", f, e);
            return false;
        }
    }

    private static void backup(Path f, int version) {
        try {
            // The backup name carries the old version, as in ranks-tablist.json.v0.bak for a file
            // without a version. An existing backup is kept as it is.
            Path bak = f.resolveSibling(f.getFileName() + ".v" + version + ".bak");
            if (!Files.exists(bak)) Files.copy(f, bak);
        } catch (Exception e) {
            Ranks.LOGGER.warn("Tablist: no backup of {} before the upgrade ({})", f.getFileName(), e.toString());
        }
    }

    private static void upgrade(JsonObject o) {
        if (!o.has("title"))          o.addProperty("title", DEFAULT_TITLE);
        if (!o.has("versionBadge"))   o.addProperty("versionBadge", DEFAULT_BADGE);
        if (!o.has("showTps"))        o.addProperty("showTps", true);
        if (!o.has("tpsIntervalSeconds")) o.addProperty("tpsIntervalSeconds", 5);
        if (!o.has("maxPlayers"))     o.addProperty("maxPlayers", 0);
        // Help note, overwritten on every upgrade and therefore on every set.
        o.addProperty("_aide", "Liste des joueurs (touche Tab) : title = titre en or de l'en-tete, "
                + "versionBadge = pastille doree a cote (vide = pas de pastille), showTps = afficher le TPS du serveur, "
                + "tpsIntervalSeconds = envoi du TPS aux joueurs toutes les N secondes (2 a 60), "
                + "maxPlayers = le 'max' de 'n / max' (0 = limite du serveur). "
                + "Commandes : /rank admin tablist. Chaque joueur peut garder la liste vanilla : "
                + "Mods > Ranks > Config > tablist > vanillaTablist.");
        o.addProperty("version", VERSION);
    }

    private static String text(JsonObject o, String k, String def) {
        // A value getAsString cannot read gives def. A JSON number such as 6 is read as the text
        // "6".
        try { return o.has(k) ? clean(o.get(k).getAsString()) : def; } catch (Exception e) { return def; }
    }

    static String clean(String s) {
        if (s == null) return "";
        // Line breaks become spaces before the trim, and the text is then cut to MAX_TEXT
        // characters, so a 40-character title keeps its first 32. A null gives an empty string.
        String t = s.replace('\n', ' ').replace('\r', ' ').strip();
        return t.length() > MAX_TEXT ? t.substring(0, MAX_TEXT) : t;
    }

    private static boolean bool(JsonObject o, String k, boolean def) {
        try { return o.has(k) ? o.get(k).getAsBoolean() : def; } catch (Exception e) { return def; }
    }

    private static int safeInt(JsonElement e, int def) {
        try { return (e == null || e.isJsonNull()) ? def : e.getAsInt(); } catch (Exception ex) { return def; }
    }
}

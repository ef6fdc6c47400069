/*
 * Holds the help-request settings in static fields with defaults, and loads them lazily. Each
 * getter calls ensure(), which runs reload() once on first use, and reload can also be called
 * directly to re-read the file. Values are clamped into fixed ranges as they are read. The file is
 * rewritten from the in-memory values when it is missing or lacks a key, but left untouched when
 * it cannot be parsed.
 */
package com.solvinix.moderation.aide;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvinix.Ranks;
import com.solvinix.config.AtomicFiles;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

/**
 * {@code config/ranks-aide.json} : les reglages des demandes d'aide (delai entre deux demandes,
 * longueur du motif, duree de vie d'une demande, taille de l'historique). Relu au demarrage du
 * serveur ; un fichier absent ou incomplet est reecrit avec les valeurs retenues.
 */
public final class AideConfig {

    private AideConfig() {}

    public static final String FILE_NAME = "ranks-aide.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private static boolean loaded = false;

    /** Minutes entre deux demandes d'un meme joueur. */
    private static int cooldownMinutes = 5;
    private static int minReasonLength = 5;
    private static int maxReasonLength = 120;
    /** Minutes avant qu'une demande non prise expire. */
    private static int expireMinutes = 30;
    /** Lignes gardees dans aide_history.jsonl. */
    private static int historyMaxLines = 5000;

    static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve(FILE_NAME);
    }

    private static void ensure() {
        if (!loaded) reload();
    }

    /** (Re)lit le fichier ; les valeurs hors bornes sont ramenees dans leurs bornes. */
    public static synchronized void reload() {
        // Set before anything else, so a failure below still counts as loaded and ensure() does
        // not retry on every getter call.
        loaded = true;
        Path f;
        try {
            f = file();
        } catch (Throwable t) {
            // If the config directory cannot be resolved, the defaults stay in place and nothing
            // is read or written.
            return;
        }
        boolean rewrite = true;
        try {
            if (Files.exists(f)) {
                JsonObject o = JsonParser.parseString(Files.readString(f, StandardCharsets.UTF_8)).getAsJsonObject();
                cooldownMinutes = clamp(num(o, "cooldownMinutes", cooldownMinutes), 0, 1440);
                minReasonLength = clamp(num(o, "minReasonLength", minReasonLength), 1, 200);
                // Read after minReasonLength because it uses that value as its lower bound: a file
                // with min 50 and max 20 ends with both at 50.
                maxReasonLength = clamp(num(o, "maxReasonLength", maxReasonLength), minReasonLength, 256);
                expireMinutes = clamp(num(o, "expireMinutes", expireMinutes), 1, 10080);
                historyMaxLines = clamp(num(o, "historyMaxLines", historyMaxLines), 100, 1_000_000);
                // A file that has every key but out-of-range values is not rewritten, so the
                // clamped values live in memory only.
                rewrite = !o.has("cooldownMinutes") || !o.has("minReasonLength") || !o.has("maxReasonLength")
                        || !o.has("expireMinutes") || !o.has("historyMaxLines");
            }
        } catch (Exception e) {
            // Unreadable: keep the values in memory and leave the file for the owner to fix.
            Ranks.LOGGER.warn("[aide] {} unreadable, current values kept: {}", FILE_NAME, e.toString());
            rewrite = false;
        }
        if (rewrite) {
            try {
                AtomicFiles.write(f, GSON.toJson(toJson()));
            } catch (Exception e) {
                Ranks.LOGGER.warn("[aide] {} not written: {}", FILE_NAME, e.toString());
            }
        }
    }

    private static JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("_aide", "Demandes d'aide (/rank aide <motif>) : cooldownMinutes entre deux demandes,"
                + " longueur du motif (minReasonLength..maxReasonLength), expireMinutes avant expiration d'une"
                + " demande non prise, historyMaxLines gardees dans ranks/aide_history.jsonl.");
        o.addProperty("cooldownMinutes", cooldownMinutes);
        o.addProperty("minReasonLength", minReasonLength);
        o.addProperty("maxReasonLength", maxReasonLength);
        o.addProperty("expireMinutes", expireMinutes);
        o.addProperty("historyMaxLines", historyMaxLines);
        return o;
    }

    /**
     * Minutes become milliseconds in long arithmetic: the default of 5 gives 300,000 ms.
     */
    public static long cooldownMs() { ensure(); return cooldownMinutes * 60_000L; }

    public static int minReasonLength() { ensure(); return minReasonLength; }

    public static int maxReasonLength() { ensure(); return maxReasonLength; }

    public static long expireMs() { ensure(); return expireMinutes * 60_000L; }

    public static int historyMaxLines() { ensure(); return historyMaxLines; }

    private static int num(JsonObject o, String k, int def) {
        // A missing key, a JSON null or a value that is not a number keeps def, which is the value
        // currently in memory, so a bad entry never resets a setting.
        try { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsInt() : def; }
        catch (Exception e) { return def; }
    }

    private static int clamp(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }
}

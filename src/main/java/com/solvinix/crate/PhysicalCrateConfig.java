/*
 * Reads three physical-crate settings from a JSON file in the config directory into volatile
 * static fields exposed by getters. On first run it writes a default file. A file whose version is
 * below VERSION is first backed up under a name carrying its old version, then upgraded in memory
 * and rewritten through AtomicFiles. Values are clamped to fixed ranges, and any exception during
 * loading keeps the previous values. PhysicalCrates.broadcastRules is called after every load,
 * whether it succeeded or not.
 */
package com.solvinix.crate;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvinix.Ranks;
import com.solvinix.config.AtomicFiles;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.neoforged.fml.loading.FMLPaths;

public final class PhysicalCrateConfig {

    public static final String FILE_NAME = "ranks-caisses-physiques.json";
    private static final int VERSION = 4;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * Volatile so values written by load are seen by threads calling the getters. These defaults
     * hold until load runs.
     */
    private static volatile int hudRange = 8;

    private static volatile boolean spectatorShows = true;
    private static volatile int spectatorRange = 16;

    private PhysicalCrateConfig() {
    }

    public static int hudRange() {
        return hudRange;
    }

    public static boolean spectatorShows() {
        return spectatorShows;
    }

    public static int spectatorRange() {
        return spectatorRange;
    }

    public static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve(FILE_NAME);
    }

    public static void load() {
        Path f = file();
        try {
            JsonObject o;
            if (!Files.exists(f)) {
                o = new JsonObject();
                upgrade(o);
                AtomicFiles.write(f, GSON.toJson(o));
                Ranks.LOGGER.info("Physical crates: generated {} (v{})", f.getFileName(), VERSION);
            } else {
                JsonElement root = JsonParser.parseString(Files.readString(f));
                // A root that is not an object, such as an array, is treated as an empty object.
                // It then reads as version 0 and is upgraded and rewritten with defaults.
                o = (root != null && root.isJsonObject()) ? root.getAsJsonObject() : new JsonObject();
                // A missing or unreadable version counts as 0, which forces an upgrade.
                int version = intOf(o, "version", 0, 0, Integer.MAX_VALUE);
                if (version < VERSION) {
                    // For example, a v3 file is copied to ranks-caisses-physiques.json.v3.bak,
                    // replacing any earlier backup from the same version.
                    Path backup = f.resolveSibling(f.getFileName() + ".v" + version + ".bak");
                    Files.copy(f, backup, StandardCopyOption.REPLACE_EXISTING);
                    upgrade(o);
                    AtomicFiles.write(f, GSON.toJson(o));
                    Ranks.LOGGER.info("Physical crates: {} upgraded v{} -> v{} (backup: {})",
                            f.getFileName(), version, VERSION, backup.getFileName());
                }
            }
            apply(o);
            Ranks.LOGGER.info("Physical crates: opened only at a crate, Prestige range {}, spectator carousel {} ({} blocks)",
                    hudRange, spectatorShows ? "ON" : "OFF", spectatorRange);
        } catch (Exception e) {
            Ranks.LOGGER.error("Failed to read {}, keeping the previous physical crate rules", f, e);
        }
        // Outside the try block, so it runs even after a failed read.
        PhysicalCrates.broadcastRules();
    }

    // Drops obsolete keys, fills in missing defaults and stamps the current version.
    private static void upgrade(JsonObject o) {
        for (String gone : new String[]{"cratesOnlyAtSpawn", "localAnnounce",
                "localAnnounceRadius", "localAnnounceMinRarity"}) {
            o.remove(gone);
        }
        if (!o.has("hudRange")) {
            o.addProperty("hudRange", 8);
        }
        if (!o.has("spectatorShows")) {
            o.addProperty("spectatorShows", true);
        }
        if (!o.has("spectatorRange")) {
            o.addProperty("spectatorRange", 16);
        }
        // The help text is overwritten on every upgrade, while existing setting values are kept.
        o.addProperty("_aide",
                "Caisses physiques (/rank admin caisse poser <type>). Les caisses "
                        + "s'ouvrent uniquement par clic droit sur une caisse posee (jamais "
                        + "depuis le HUD). hudRange : la fenetre de la Caisse Prestige ne paie "
                        + "qu'a moins de hudRange blocs d'une Caisse Prestige posee. spectatorShows : les "
                        + "joueurs a moins de spectatorRange blocs (4 a 64) voient au-dessus de la caisse la "
                        + "meme roulette que celui qui l'ouvre.");
        o.addProperty("version", VERSION);
    }

    private static void apply(JsonObject o) {
        // Out-of-range values are clamped without any warning. For example, hudRange 40 becomes
        // 16, 0 becomes 2, and spectatorRange 100 becomes 64.
        hudRange = intOf(o, "hudRange", 8, 2, 16);
        spectatorShows = boolOf(o, "spectatorShows", true);
        spectatorRange = intOf(o, "spectatorRange", 16, 4, 64);
    }

    private static boolean boolOf(JsonObject o, String k, boolean def) {
        try {
            // An element Gson cannot read as a boolean, such as an object or array, throws here
            // and falls back to def.
            return o.has(k) ? o.get(k).getAsBoolean() : def;
        } catch (Exception e) {
            Ranks.LOGGER.warn("Physical crates: '{}' is not true/false, using {}", k, def);
            return def;
        }
    }

    private static int intOf(JsonObject o, String k, int def, int min, int max) {
        try {
            if (!o.has(k)) {
                return def;
            }
            // Only a conversion failure logs a warning and uses def. A readable number outside
            // min..max is clamped, so with min 4 and max 64 a value of 3 becomes 4.
            int v = o.get(k).getAsInt();
            return Math.max(min, Math.min(max, v));
        } catch (Exception e) {
            Ranks.LOGGER.warn("Physical crates: '{}' is not a number, using {}", k, def);
            return def;
        }
    }
}

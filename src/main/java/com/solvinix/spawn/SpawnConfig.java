package com.solvinix.spawn;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvinix.Ranks;
import com.solvinix.config.AtomicFiles;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.neoforged.fml.loading.FMLPaths;

/**
 * {@code config/ranks-spawn.json}, the config of the spawn module. A single setting:
 *
 * <ul>
 *   <li>{@code commandesCourtes} ({@code true} by default): Ranks registers the short
 *       {@code /spawn} and {@code /setspawn} commands and replaces those of another mod;
 *       {@code false} leaves them to the other mod.</li>
 * </ul>
 */
public final class SpawnConfig {

    private SpawnConfig() {}

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    public static final String FILE_NAME = "ranks-spawn.json";
    static final int VERSION = 1;
    static final String K_SHORT = "commandesCourtes";

    /** Cached value, read at each {@code RegisterCommandsEvent} (see {@link SpawnCommands#onRegisterCommands}). */
    private static volatile boolean shortCommands = true;

    /** {@code commandesCourtes}, as of the last {@link #load}. */
    public static boolean shortCommands() { return shortCommands; }

    public static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve(FILE_NAME);
    }

    /** Loads the file, creating the default or upgrading it to VERSION (with a backup);
     *  the previous value is kept on failure. */
    public static void load() {
        Path f = file();
        try {
            JsonObject root;
            if (!Files.exists(f)) {
                // The config directory may not exist yet on first start.
                Files.createDirectories(f.getParent());
                upgrade(root = new JsonObject());
                AtomicFiles.write(f, GSON.toJson(root));
                Ranks.LOGGER.info("Generated default spawn commands config ({})", FILE_NAME);
            } else {
                root = JsonParser.parseString(Files.readString(f)).getAsJsonObject();
                // A file with no version counts as 0, so its backup is named
                // ranks-spawn.json.v0.bak.
                int version = root.has("version") ? root.get("version").getAsInt() : 0;
                // Files at or above VERSION are never rewritten, so hand edits survive.
                if (version < VERSION) {
                    Path backup = f.resolveSibling(f.getFileName() + ".v" + version + ".bak");
                    // The backup is taken before rewriting and overwrites an earlier backup of the
                    // same version.
                    Files.copy(f, backup, StandardCopyOption.REPLACE_EXISTING);
                    upgrade(root);
                    AtomicFiles.write(f, GSON.toJson(root));
                    Ranks.LOGGER.info("Spawn commands config v{} upgraded to v{} (backup: {})", version, VERSION, backup.getFileName());
                }
            }
            // A missing key means true. A non-boolean value, or a root that is not an object,
            // throws into the catch, which keeps the previous value (true before any successful
            // load).
            shortCommands = !root.has(K_SHORT) || root.get(K_SHORT).getAsBoolean(); // absent = true
        } catch (Exception e) {
            Ranks.LOGGER.error("Failed to load {}, keeping commandesCourtes = {}", f, shortCommands, e);
        }
    }

    /** Brings {@code root} to VERSION: adds missing defaults, rewrites the help text and the version. */
    static void upgrade(JsonObject root) {
        // An existing value is kept, while _aide and version are always rewritten.
        if (!root.has(K_SHORT)) root.addProperty(K_SHORT, true);
        root.addProperty("_aide", "Spawn du serveur (/setspawn, /spawn : staff Ranks uniquement)."
                + " commandesCourtes = true : Ranks enregistre /spawn et /setspawn et REMPLACE ceux"
                + " d'un autre mod (FTB Essentials...). false : Ranks n'y touche pas (les commandes de"
                + " l'autre mod restent) ; /rank admin spawn [info|definir|effacer] reste disponibles."
                + " Le point lui-meme (premiere connexion, reapparition sans lit) marche dans les deux"
                + " cas. Pris en compte au redemarrage ou par /reload.");
        root.addProperty("version", VERSION);
    }
}

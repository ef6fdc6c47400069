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
import java.nio.file.StandardOpenOption;
import java.util.List;

/**
 * Persistance de la queue d'aide et de l'historique NDJSON.
 *
 * <p>Deux fichiers dans {@code <world>/ranks/} :
 * <ul>
 *   <li>{@code aide_requests.json} — la queue + les demandes en cours
 *       (ecrasee atomiquement a chaque changement) ;</li>
 *   <li>{@code aide_history.jsonl} — une ligne par entree d'historique
 *       (append-only).</li>
 * </ul>
 */
public final class AideStore {

    private AideStore() {
    }

    private static final Gson GSON = new GsonBuilder()
          .setPrettyPrinting()
          .disableHtmlEscaping()
          .create();

    private static final Gson LINE = new GsonBuilder().disableHtmlEscaping().create();

    private static Path file;
    private static Path history;
    /**
     * Replaced, not mutated, by init and shutdown. Fetch it through queue() each time rather than
     * keeping the reference across worlds.
     */
    private static AideQueue queue = new AideQueue();

    public static AideQueue queue() {
        return queue;
    }

    public static Path historyFile() {
        return history;
    }

    /** Charge la queue pour le monde courant (ou repart a vide). */
    public static void init(Path worldDir) {
        Path dir = worldDir.resolve("ranks");
        file = dir.resolve("aide_requests.json");
        history = dir.resolve("aide_history.jsonl");
        // Reset before loading, so a world without a file never inherits the previous world's
        // queue.
        queue = new AideQueue();

        if (Files.exists(file)) load(dir);
        // Runs even when no queue file exists: the history is trimmed once per world load.
        trimHistory();
    }

    private static void load(Path dir) {
        try {
            JsonObject o = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            // A file without "schema" counts as 0 and is therefore rewritten in the current
            // format.
            int schema = o.has("schema") ? o.get("schema").getAsInt() : 0;
            queue = AideQueue.fromJson(o);
            if (schema < AideQueue.SCHEMA) {
                // The old file is copied to backups before save() overwrites it.
                AtomicFiles.backup(file, dir.resolve("backups"), 10);
                save();
            }
        } catch (Exception e) {
            // Corrompu : on le met de cote et on repart VIDE, jamais crashe.
            Ranks.LOGGER.error("aide_requests.json unreadable: copied to ranks/backups, queue starts empty", e);
            try {
                AtomicFiles.backup(file, dir.resolve("backups"), 10);
            } catch (Exception ignored) {
            }
            // On any read or parse failure the queue starts empty instead of keeping a half-read
            // one.
            queue = new AideQueue();
        }
    }

    public static void save() {
        // Before init or after shutdown there is no file. Nothing is written and no change is
        // flagged.
        if (file == null) return;
        // Chaque sauvegarde de la queue signale un changement a pousser vers le panel.
        com.solvinix.moderation.aide.AideSync.markDirty();
        try {
            AtomicFiles.write(file, GSON.toJson(queue.toJson()));
        } catch (Exception e) {
            Ranks.LOGGER.error("Failed to save aide_requests.json", e);
        }
    }

    /** Detache du monde en cours : la queue est persistee. */
    public static void shutdown() {
        // Saved before the paths are cleared, because save() does nothing once file is null.
        save();
        file = null;
        history = null;
        queue = new AideQueue();
    }

    /** Ajoute une ligne a l'historique (append-only). */
    public static void appendHistory(JsonObject line) {
        if (history == null || line == null) return;
        try {
            Files.createDirectories(history.getParent());
            // CREATE and APPEND: each call adds one line, and the first call creates the file.
            Files.writeString(history,
                  LINE.toJson(line) + "\n",
                  StandardCharsets.UTF_8,
                  StandardOpenOption.CREATE,
                  StandardOpenOption.APPEND);
        } catch (Exception e) {
            Ranks.LOGGER.error("Failed to append aide_history.jsonl", e);
        }
    }

    /**
     * Borne l'historique a {@code AideConfig.historyMaxLines()} lignes : au
     * chargement, on reecrit atomiquement le fichier en ne gardant que les
     * plus recentes.
     */
    private static void trimHistory() {
        try {
            if (!Files.exists(history)) return;
            List<String> lines = Files.readAllLines(history, StandardCharsets.UTF_8);
            int max = AideConfig.historyMaxLines();
            if (lines.size() <= max) return;
            // Keeps the last max lines. Example: with 5000 lines and max 1000, lines 4001 to 5000
            // remain.
            AtomicFiles.write(history, String.join("\n", lines.subList(lines.size() - max, lines.size())) + "\n");
        } catch (Exception e) {
            Ranks.LOGGER.warn("aide_history.jsonl not trimmed: {}", e.toString());
        }
    }
}

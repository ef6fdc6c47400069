/*
 * Keeps all rally courses in memory, in a concurrent map keyed by course id, and mirrors the whole
 * map to one JSON array file. init must run first: it fixes the file path, creates the directory
 * and loads, and until then save does nothing. Every add and every effective remove rewrites the
 * whole file from the map.
 */
package com.solvinix.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.solvinix.Ranks;
import com.solvinix.config.AtomicFiles;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Persistance des <b>parcours de rallye</b> : un fichier JSON unique ({@code ranks/rally_courses.json},
 * tableau de {@link RallyCourse}), sauve a chaque ajout, suppression ou edition ({@link #save})
 * et a l'arret du serveur.
 */
public class RallyCourseRegistry {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * ConcurrentHashMap keeps no insertion order, so the order of the saved array need not match
     * the order in which courses were added.
     */
    private final ConcurrentHashMap<UUID, RallyCourse> courses = new ConcurrentHashMap<>();

    private Path coursesFile;

    /** Initialise le chemin a partir du dossier du monde, puis charge. */
    public void init(Path worldDir) {
        Path base = worldDir.resolve("ranks");
        coursesFile = base.resolve("rally_courses.json");
        try {
            Files.createDirectories(base);
        } catch (IOException e) {
            // A failure here is only logged and load still runs; if the directory really is
            // missing, the later save fails and logs too.
            Ranks.LOGGER.error("Failed to create ranks directory", e);
        }
        load();
    }

    /** A missing or unreadable file leaves the registry empty; a bad entry skips only itself. */
    private void load() {
        // Clearing first means a second init reloads from scratch instead of merging.
        courses.clear();
        if (coursesFile == null || !Files.exists(coursesFile)) return;
        try {
            JsonArray arr = JsonParser.parseString(Files.readString(coursesFile)).getAsJsonArray();
            for (JsonElement el : arr) {
                try {
                    RallyCourse c = RallyCourse.fromJson(el.getAsJsonObject());
                    // When two entries share an id, the later one replaces the earlier in the map.
                    courses.put(c.id, c);
                } catch (Exception e) {
                    Ranks.LOGGER.warn("Skipping malformed rally course entry", e);
                }
            }
            Ranks.LOGGER.info("Loaded {} rally courses", courses.size());
        } catch (Exception e) {
            Ranks.LOGGER.error("Failed to load rally courses", e);
            // Keep a copy of the unreadable file before a later save replaces it.
            try {
                // The unreadable file is copied into a sibling backups folder before any save can
                // overwrite it.
                AtomicFiles.backup(coursesFile, coursesFile.resolveSibling("backups"), 10);
            } catch (IOException ex) {
                Ranks.LOGGER.error("Failed to back up rally courses file", ex);
                // If even the backup fails, the path is cleared, so save returns at once and never
                // replaces the unreadable file with the in-memory contents.
                coursesFile = null;
            }
        }
    }

    public void save() {
        // Before init() there is no path and saving does nothing.
        if (coursesFile == null) return;
        try {
            JsonArray arr = new JsonArray();
            // Serialises every course as it stands now, not only the changed ones.
            for (RallyCourse c : courses.values()) arr.add(c.toJson());
            Files.writeString(coursesFile, GSON.toJson(arr));
        } catch (IOException e) {
            Ranks.LOGGER.error("Failed to save rally courses", e);
        }
    }

    public RallyCourse get(UUID id) { return id == null ? null : courses.get(id); }

    /** Live view of the map, not a copy. */
    public Collection<RallyCourse> all() { return courses.values(); }

    public void add(RallyCourse c) {
        // An existing id is replaced.
        courses.put(c.id, c);
        // add saves on its own, but changes made to a course object after it was added reach the
        // file only through an explicit save.
        save();
    }

    public void remove(UUID id) {
        // save runs only when an entry was actually removed, so a null or unknown id leaves the
        // file untouched.
        if (id != null && courses.remove(id) != null) save();
    }
}

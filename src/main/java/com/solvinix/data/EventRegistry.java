package com.solvinix.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvinix.Ranks;
import com.solvinix.config.AtomicFiles;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Persistance des <b>Evenements</b> et des <b>Objectifs communautaires</b>.
 *
 * <p>Un fichier JSON unique ({@code events.json} : { "events":[...], "goals":[...], "nextHappeningAt":ms }),
 * auto-save regulier + save immediat sur toute mutation. Les IMAGES vivent en fichiers separes :
 * {uuid}.png dans {@code events/} (jamais dans le JSON).
 *
 * <p>{@code nextHappeningAt} memorise la prochaine apparition d'un Happening spontane (0 si aucun programme).
 */
public class EventRegistry {

    /**
     * Pretty printing keeps events.json readable by hand; it does not change what is stored.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Auto-save toutes les N ticks. */
    private static final int AUTO_SAVE_INTERVAL_TICKS = 6000;

    /** Poids max d'une image acceptee (octets de PNG compresse) = 900 Kio. */
    public static final int MAX_IMAGE_BYTES = 921_600;

    /**
     * Concurrent collections: iterating in save() or active() while another thread adds or removes
     * does not throw ConcurrentModificationException.
     */
    private final ConcurrentHashMap<UUID, GameEvent> events = new ConcurrentHashMap<>();
    private final List<CommunityGoal> goals = new CopyOnWriteArrayList<>();

    private Path eventsFile;
    private Path imagesDir;

    /**
     * Cleared only by a successful save(), so a failed write is retried at the next auto-save
     * check.
     */
    private boolean dirty = false;
    private int autoSaveCounter = 0;

    /** Moment du prochain Happening spontane (ms). 0 = aucun programme. */
    private long nextHappeningAt = 0L;

    public long getNextHappeningAt() { return nextHappeningAt; }
    public void setNextHappeningAt(long t) { nextHappeningAt = t; }

    /** Initialise les chemins a partir du dossier du monde, puis charge. */
    public void init(Path worldDir) {
        Path base = worldDir.resolve("ranks");
        eventsFile = base.resolve("events.json");
        imagesDir = base.resolve("events");
        try {
            Files.createDirectories(imagesDir);
        } catch (IOException e) {
            Ranks.LOGGER.error("Failed to create events directory", e);
        }
        load();
    }

    /**
     * Both collections are emptied first, so a missing or unreadable file leaves the registry
     * empty instead of mixing old and new entries. nextHappeningAt is not reset here and keeps its
     * value when the key is absent.
     */
    private void load() {
        events.clear();
        goals.clear();
        if (eventsFile == null || !Files.exists(eventsFile)) return;
        try {
            JsonObject root = JsonParser.parseString(Files.readString(eventsFile)).getAsJsonObject();
            if (root.has("events")) {
                for (JsonElement el : root.getAsJsonArray("events")) {
                    // Each entry is parsed on its own: a bad id, unknown type or other error skips
                    // only that event.
                    try {
                        GameEvent ev = GameEvent.fromJson(el.getAsJsonObject());
                        events.put(ev.id, ev);
                    } catch (Exception e) {
                        Ranks.LOGGER.warn("Skipping malformed event entry", e);
                    }
                }
            }
            if (root.has("goals")) {
                for (JsonElement el : root.getAsJsonArray("goals")) {
                    try { goals.add(CommunityGoal.fromJson(el.getAsJsonObject())); }
                    catch (Exception e) { Ranks.LOGGER.warn("Skipping malformed goal entry", e); }
                }
            }
            if (root.has("nextHappeningAt")) {
                nextHappeningAt = root.get("nextHappeningAt").getAsLong();
            }
            Ranks.LOGGER.info("Loaded {} events and {} community goals", events.size(), goals.size());
        } catch (Exception e) {
            Ranks.LOGGER.error("Failed to load events", e);
            // Keep a copy of the unreadable file before a later save replaces it.
            try {
                AtomicFiles.backup(eventsFile, eventsFile.resolveSibling("backups"), 10);
            } catch (IOException ex) {
                Ranks.LOGGER.error("Failed to back up events file", ex);
                eventsFile = null;
            }
        }
    }

    /** Une seule passe d'ecriture JSON : evenements + objectifs. */
    public void save() {
        // Before init() there is no path and saving does nothing.
        if (eventsFile == null) return;
        try {
            JsonObject root = new JsonObject();
            JsonArray evArr = new JsonArray();
            for (GameEvent ev : events.values()) evArr.add(ev.toJson());
            root.add("events", evArr);
            JsonArray goalArr = new JsonArray();
            for (CommunityGoal g : goals) goalArr.add(g.toJson());
            root.add("goals", goalArr);
            root.addProperty("nextHappeningAt", nextHappeningAt);
            // The whole file is rewritten from memory each time; anything in it not held in
            // events, goals or nextHappeningAt is lost.
            Files.writeString(eventsFile, GSON.toJson(root));
            dirty = false;
        } catch (IOException e) {
            Ranks.LOGGER.error("Failed to save events", e);
        }
    }

    public void markDirty() { dirty = true; }

    /** Appele chaque tick : sauvegarde periodique si des modifications sont en attente. */
    public void tick() {
        // At the standard 20 ticks per second, 6000 ticks is one check every 5 minutes; nothing is
        // written unless a change is pending.
        autoSaveCounter++;
        if (autoSaveCounter >= AUTO_SAVE_INTERVAL_TICKS) {
            autoSaveCounter = 0;
            if (dirty) save();
        }
    }

    //  --- Evenements ---

    public GameEvent get(UUID id) { return events.get(id); }

    /**
     * Live view of the map, not a copy: callers see later additions and removals.
     */
    public Collection<GameEvent> all() { return events.values(); }

    /** Instances actuellement en cours d'execution (etat ACTIVE et dans la fenetre de temps). */
    public List<GameEvent> active(long now) {
        List<GameEvent> out = new ArrayList<>();
        for (GameEvent e : events.values()) if (e.isActiveAt(now)) out.add(e);
        return out;
    }

    public void add(GameEvent e) {
        // An existing id is replaced.
        events.put(e.id, e);
        markDirty();
        save(); // une mutation = sauvegarde immediate
    }

    /**
     * Au redemarrage du serveur : les Happenings encore ACTIVE ne peuvent plus etre resolus.
     * On les archive, marques en echec ; les SCHEDULED ne sont pas concernes. Une seule sauvegarde si necessaire.
     */
    public void archiveStaleHappenings() {
        boolean any = false;
        for (GameEvent e : events.values()) {
            // Only HAPPENING events in ACTIVE state; SCHEDULED events and other states are left
            // untouched.
            if (e.type != GameEvent.Type.HAPPENING || e.state != GameEvent.State.ACTIVE) continue;
            e.state = GameEvent.State.ARCHIVED;
            e.success = false;
            e.resultKnown = true;
            // The end is capped at now so an interrupted Happening never ends in the future; an
            // endAt already past is kept.
            e.endAt = Math.min(e.endAt, System.currentTimeMillis());
            // Text already entered at resolution is kept.
            if (e.result == null || e.result.isEmpty()) e.result = "Interrompu (redemarrage du serveur)";
            any = true;
        }
        if (any) { markDirty(); save(); }
    }

    public void remove(UUID id) {
        GameEvent e = events.remove(id);
        if (e != null) {
            // The PNG is deleted only when an event was actually removed.
            deleteImage(id);
            markDirty();
            save();
        }
    }

    //  --- Objectifs communautaires ---

    public List<CommunityGoal> goals() { return goals; }

    public CommunityGoal goal(UUID id) {
        for (CommunityGoal g : goals) if (g.id.equals(id)) return g;
        return null;
    }

    /**
     * Ids are not checked for duplicates; goal() returns the first match and removeGoal() removes
     * every match.
     */
    public void addGoal(CommunityGoal g) {
        goals.add(g);
        markDirty();
        save();
    }

    public void removeGoal(UUID id) {
        if (goals.removeIf(g -> g.id.equals(id))) {
            markDirty();
            save();
        }
    }

    //  --- Photos (PNG, fichiers separes) ---

    public Path imageFile(UUID eventId) { return imagesDir != null ? imagesDir.resolve(eventId + ".png") : null; }

    public boolean hasImage(UUID eventId) {
        // imageFile is null before init(), which reads as no image.
        Path p = imageFile(eventId);
        return p != null && Files.exists(p);
    }

    /** Ecrit le PNG brut tel quel. */
    public void writeImage(UUID eventId, byte[] png) {
        Path p = imageFile(eventId);
        if (p == null || png == null) return;
        // Overwrites any earlier image of the same event.
        try { Files.write(p, png); } catch (IOException e) { Ranks.LOGGER.error("Failed to write event image for {}", eventId, e); }
    }

    public byte[] readImage(UUID eventId) {
        Path p = imageFile(eventId);
        if (p == null || !Files.exists(p)) return null;
        try { return Files.readAllBytes(p); }
        catch (IOException e) { Ranks.LOGGER.error("Failed to read event image for {}", eventId, e); return null; }
    }

    public void deleteImage(UUID eventId) {
        Path p = imageFile(eventId);
        if (p == null) return;
        try { Files.deleteIfExists(p); } catch (IOException e) { Ranks.LOGGER.error("Failed to delete event image for {}", eventId, e); }
    }
}

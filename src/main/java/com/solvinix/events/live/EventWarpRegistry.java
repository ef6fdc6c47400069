/*
 * Keeps event places in memory, keyed by lowercase name, along with links from agenda event UUIDs
 * to place names, and mirrors both into ranks/event_warps.json under a world folder. load must run
 * first, since it sets the JSON and photo paths; before that, save does nothing and the photo
 * methods return null or false. Every change (put, remove, link, writePhoto) rewrites the whole
 * file through save. Photos are PNG files named after each place's id, and the place's hasPhoto
 * flag records that one exists.
 */
package com.solvinix.events.live;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvinix.Ranks;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Stockage des lieux d'évènement dans {@code ranks/event_warps.json}.
 *
 * Photos dans {@code ranks/event_warps/<uuid>.png}. Et les liaisons
 * "cet évènement de l'agenda se déroule à tel lieu" tiennent ici aussi
 * (une liaison = un nom de lieu).
 */
public final class EventWarpRegistry {
    private EventWarpRegistry() {}

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Insertion order is kept, so save writes places in the order they were added.
     */
    private static final Map<String, EventWarp> WARPS = new LinkedHashMap<>();
    /** Liaison évènement de l'agenda → nom du lieu. */
    private static final Map<UUID, String> AGENDA_LINKS = new LinkedHashMap<>();
    private static Path file;
    private static Path photoDir;

    public static void load(Path worldDir) {
        WARPS.clear();
        AGENDA_LINKS.clear();
        Path base = worldDir.resolve("ranks");
        file = base.resolve("event_warps.json");
        photoDir = base.resolve("event_warps");
        // A missing file leaves both maps empty, but the paths are already set, so the next save
        // creates the file.
        if (!Files.isRegularFile(file)) return;
        try {
            JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            if (root.has("warps") && root.get("warps").isJsonArray()) {
                for (JsonElement el : root.getAsJsonArray("warps")) {
                    if (!el.isJsonObject()) continue;
                    EventWarp w = EventWarp.fromJson(el.getAsJsonObject());
                    // Places with an empty name are skipped, and a later entry with the same name
                    // replaces an earlier one.
                    if (!w.name.isEmpty()) WARPS.put(w.name, w);
                }
            }
            if (root.has("agendaLinks") && root.get("agendaLinks").isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("agendaLinks").entrySet()) {
                    // Each bad entry, such as a key that is not a UUID, is dropped on its own
                    // while the rest still load.
                    try { AGENDA_LINKS.put(UUID.fromString(e.getKey()), e.getValue().getAsString()); }
                    catch (Exception ignored) {}
                }
            }
        } catch (Exception e) {
            // Anything read before the error stays in the maps.
            Ranks.LOGGER.error("[events] event_warps.json unreadable, places not loaded", e);
        }
    }

    public static void save() {
        // Nothing is written before load has set the path.
        if (file == null) return;
        JsonObject root = new JsonObject();
        JsonArray a = new JsonArray();
        for (EventWarp w : WARPS.values()) a.add(w.toJson());
        root.add("warps", a);
        JsonObject links = new JsonObject();
        for (Map.Entry<UUID, String> e : AGENDA_LINKS.entrySet()) links.addProperty(e.getKey().toString(), e.getValue());
        root.add("agendaLinks", links);
        try {
            Files.createDirectories(file.getParent());
            // Writing to a .tmp sibling and then moving it over the real file means an interrupted
            // write leaves the old file whole.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, GSON.toJson(root), StandardCharsets.UTF_8);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            Ranks.LOGGER.error("[events] event_warps.json not saved", e);
        }
    }

    /** Les noms sont des identifiants : minuscules, sans espaces superflus. */
    public static String key(String name) {
        // For example, "  Arene " becomes "arene", and null becomes "".
        return name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
    }

    public static EventWarp get(String name) {
        return WARPS.get(key(name));
    }

    public static Collection<EventWarp> all() {
        // This is a live view of the map, so later put or remove calls show through it.
        return WARPS.values();
    }

    public static List<String> names() {
        return new ArrayList<>(WARPS.keySet());
    }

    public static void put(EventWarp w) {
        w.name = key(w.name);
        // An existing place under the same normalized name is replaced.
        WARPS.put(w.name, w);
        save();
    }

    public static boolean remove(String name) {
        EventWarp w = WARPS.remove(key(name));
        if (w == null) return false;
        // Links to the removed place are dropped, so linkOf never returns its name afterwards.
        AGENDA_LINKS.values().removeIf(v -> v.equals(w.name));
        try {
            // If the photo cannot be deleted, the place is still removed and saved.
            if (photoDir != null) Files.deleteIfExists(photoDir.resolve(w.id + ".png"));
        } catch (Exception ignored) {}
        save();
        return true;
    }

    // ---- Liaisons avec l'agenda ----

    public static String linkOf(UUID agendaEvent) {
        return agendaEvent == null ? null : AGENDA_LINKS.get(agendaEvent);
    }

    public static void link(UUID agendaEvent, String warp) {
        // Passing null unlinks the agenda event instead of storing a null name.
        if (warp == null) AGENDA_LINKS.remove(agendaEvent);
        else AGENDA_LINKS.put(agendaEvent, key(warp));
        save();
    }

    public static Map<UUID, String> links() {
        // Changes made through this live map reach the file only on the next save.
        return AGENDA_LINKS;
    }

    // ---- Photos ----

    public static byte[] photo(EventWarp w) {
        // When hasPhoto is false, this returns null even if a file exists.
        if (w == null || !w.hasPhoto || photoDir == null) return null;
        try {
            Path p = photoDir.resolve(w.id + ".png");
            return Files.isRegularFile(p) ? Files.readAllBytes(p) : null;
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean writePhoto(EventWarp w, byte[] png) {
        // The size cap is 600,000 bytes; a 700,000-byte image returns false and writes nothing.
        if (w == null || photoDir == null || png == null || png.length > 600_000) return false;
        try {
            Files.createDirectories(photoDir);
            Files.write(photoDir.resolve(w.id + ".png"), png);
            // The flag is set only after the write succeeds, and save then stores it.
            w.hasPhoto = true;
            save();
            return true;
        } catch (Exception e) {
            Ranks.LOGGER.warn("[events] photo of {} not saved", w.name, e);
            return false;
        }
    }
}

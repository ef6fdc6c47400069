package com.solvinix.map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvinix.Ranks;
import com.solvinix.config.AtomicFiles;
import com.solvinix.events.live.EventLive;
import com.solvinix.events.live.EventSession;
import com.solvinix.network.map.MapLayerPacket;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;

/**
 * Les marqueurs d'event sur la carte.
 *
 * <p>Chaque marqueur porte l'id de la session d'event à laquelle il est
 * rattaché (vide s'il n'y en a pas) ; il est retiré quand cette session
 * n'est plus en cours. Les marqueurs sont enregistrés dans
 * {@code ranks/map_event_markers.json} du monde.</p>
 */
public final class MapEventMarkers {
    private MapEventMarkers() {}

    static final int VERSION = 1;
    /** Nombre maximal de marqueurs. */
    static final int MAX = 64;

    /** Un point d'intérêt posé par un organisateur. */
    record Mark(String name, String dim, int x, int y, int z,
            String session, String by, long at) {}

    /**
     * Keyed by key(name). Insertion order decides the order of names() and collect(); overwriting
     * a name keeps its first position.
     */
    private static final Map<String, Mark> MARKS = new LinkedHashMap<>();
    private static int version;
    private static Path file;

    /**
     * " Fontaine" and "fontaine" give the same key. Locale.ROOT keeps the lowering the same on
     * every server locale.
     */
    static String key(String name) {
        return name.trim().toLowerCase(Locale.ROOT);
    }

    /** Le nom tel qu'il sera lu sur la carte : écrit par un orga, donc nettoyé. */
    static String clean(String raw) {
        if (raw == null) return "";
        StringBuilder b = new StringBuilder();
        // At most 32 characters are kept, counted after stripping, and the final trim can shorten
        // the name further. Example: "§aPlace" gives "Place". Characters below a space are
        // dropped.
        for (int i = 0; i < raw.length() && b.length() < 32; i++) {
            char c = raw.charAt(i);
            if (c == '§') { i++; continue; } // code couleur : on saute aussi le caractère suivant
            if (c >= ' ') b.append(c);
        }
        return b.toString().trim();
    }

    /** @return null si ça a marché, sinon pourquoi. */
    static String add(ServerPlayer p, String rawName) {
        String name = clean(rawName);
        if (name.isEmpty()) return "Nom de marqueur vide.";
        String k = key(name);
        // Replacing an existing name is allowed even when the limit is reached.
        if (!MARKS.containsKey(k) && MARKS.size() >= MAX) {
            return "Trop de marqueurs (" + MAX + " au plus) : retire-en d'abord.";
        }

        // Rattaché à l'event que le joueur anime ; sinon à l'unique event en
        // cours s'il n'y en a qu'un. Autrement le marqueur reste permanent.
        EventSession s = EventLive.hostedBy(p.getUUID());
        if (s == null) {
            var live = EventLive.live();
            if (live.size() == 1) s = live.get(0);
        }

        // Placing an existing name again moves it to the player's spot and re-attaches it; the
        // shown name takes the new spelling.
        MARKS.put(k, new Mark(name,
                p.level().dimension().location().toString(),
                p.getBlockX(), p.getBlockY(), p.getBlockZ(),
                s == null ? "" : s.id,
                p.getGameProfile().getName(),
                System.currentTimeMillis()));
        changed();
        return null;
    }

    /** Le titre de l'event auquel le marqueur est attaché, ou {@code null} s'il n'y en a pas. */
    static String sessionTitle(String name) {
        // Returns null for a permanent marker, and also when its session can no longer be found.
        var m = MARKS.get(key(clean(name)));
        if (m == null || m.session().isEmpty()) return null;
        EventSession s = EventLive.byId(m.session());
        return s == null ? null : s.title;
    }

    static boolean remove(String name) {
        if (MARKS.remove(key(clean(name))) == null) return false;
        changed();
        return true;
    }

    static int clear() {
        int n = MARKS.size();
        if (n > 0) {
            MARKS.clear();
            changed();
        }
        return n;
    }

    static List<String> names() {
        List<String> out = new ArrayList<>();
        for (Mark m : MARKS.values()) out.add(m.name());
        return out;
    }

    /** Retire les marqueurs dont l'event n'est plus en cours. */
    static void pruneEnded() {
        boolean any = false;
        for (Iterator<Mark> it = MARKS.values().iterator(); it.hasNext();) {
            Mark m = it.next();
            if (m.session().isEmpty()) continue; // pose libre : ça ne part pas tout seul
            EventSession s = EventLive.byId(m.session());
            // A marker is dropped when its session is unknown, no longer live, or its id differs
            // from the stored one even ignoring case.
            if (s == null || !s.live() || !s.id.equalsIgnoreCase(m.session())) {
                it.remove();
                any = true;
            }
        }
        if (any) changed();
    }

    /** Incrémenté à chaque changement des marqueurs. */
    static int version() {
        return version;
    }

    /** Ajoute les marqueurs à {@code out} tant qu'il compte moins de {@code max} lieux. */
    static void collect(List<MapLayerPacket.Place> out, int max) {
        for (Mark m : MARKS.values()) {
            // Checked before each add. With max 100 and 98 places already in out, only 2 markers
            // are added.
            if (out.size() >= max) return;
            out.add(new MapLayerPacket.Place((byte) 6, m.dim(),
                    m.x(), m.y(), m.z(), m.name()));
        }
    }

    /**
     * Order: bump the version, write to disk, then ask the map layer to check again.
     */
    private static void changed() {
        version++;
        save();
        MapLayerService.requestCheck();
    }

    // ── DISQUE ───────────────────────────────────────────────────────────

    /**
     * Versionné ; une copie est mise de côté si le fichier est illisible
     * ou d'une autre version.
     */
    static void load(Path worldDir) {
        MARKS.clear();
        // Bumped even when no file exists, so the cleared set also counts as a change.
        version++;
        file = worldDir.resolve("ranks").resolve("map_event_markers.json");
        if (!Files.isRegularFile(file)) return;

        try {
            JsonObject root = JsonParser.parseString(
                    Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            // A missing version reads as 0 and is set aside like any other version.
            int v = root.has("version") ? root.get("version").getAsInt() : 0;
            if (v != VERSION) {
                // The next save overwrites the file, so the copy is the only thing that keeps the
                // old content.
                setAside("v" + v);
                return;
            }
            // A missing "markers" array throws here and ends in the unreadable branch.
            for (JsonElement el : root.getAsJsonArray("markers")) {
                if (!el.isJsonObject()) continue;
                JsonObject o = el.getAsJsonObject();
                String name = clean(str(o, "name"));
                String dim = str(o, "dim");
                if (name.isEmpty() || dim.isEmpty()) continue;
                // Entries past MAX are dropped. Two entries with the same key keep the later one.
                if (MARKS.size() >= MAX) break;
                MARKS.put(key(name), new Mark(name, dim,
                        o.has("x") ? o.get("x").getAsInt() : 0,
                        o.has("y") ? o.get("y").getAsInt() : 64,
                        o.has("z") ? o.get("z").getAsInt() : 0,
                        str(o, "session"), str(o, "by"),
                        o.has("at") ? o.get("at").getAsLong() : 0L));
            }
        } catch (Exception e) {
            Ranks.LOGGER.error("[map] map_event_markers.json unreadable, set aside: {}", e.toString());
            setAside("illisible");
            // Clears whatever was read before the error, so no partial list survives.
            MARKS.clear();
        }
    }

    private static String str(JsonObject o, String k) {
        return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : "";
    }

    private static void setAside(String why) {
        try {
            // Example: map_event_markers.json.v0.bak. An older copy made for the same reason is
            // replaced.
            Files.copy(file, file.resolveSibling(file.getFileName() + "." + why + ".bak"),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            Ranks.LOGGER.warn("[map] could not keep a copy of {}: {}", file, e.toString());
        }
    }

    private static void save() {
        // Before load or after unload, changes stay in memory only.
        if (file == null) return;
        JsonObject root = new JsonObject();
        root.addProperty("version", VERSION);
        JsonArray arr = new JsonArray();
        for (Mark m : MARKS.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("name", m.name());
            o.addProperty("dim", m.dim());
            o.addProperty("x", m.x());
            o.addProperty("y", m.y());
            o.addProperty("z", m.z());
            o.addProperty("session", m.session());
            o.addProperty("by", m.by());
            o.addProperty("at", m.at());
            arr.add(o);
        }
        root.add("markers", arr);
        try {
            AtomicFiles.write(file, root.toString());
        } catch (Exception e) {
            // On failure the markers in memory are already changed and the version already bumped.
            Ranks.LOGGER.error("[map] map_event_markers.json not saved", e);
        }
    }

    /**
     * The version is not reset, so it keeps increasing across loads.
     */
    static void unload() {
        MARKS.clear();
        file = null;
    }
}

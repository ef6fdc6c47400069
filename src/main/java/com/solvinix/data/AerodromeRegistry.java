package com.solvinix.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvinix.Ranks;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Persisted registry of named aerodromes, stored in ranks/aerodromes.json of the world directory.
 * Name -> position, plus (if known) its measured size.
 */
public class AerodromeRegistry {

    /**
     * Pretty printing keeps the file readable and editable by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** A named aerodrome: exact position + author/date + (if measured) current size. */
    public static final class Aerodrome {
        public final String name;
        public final String dim;
        public final double x, y, z;
        public final String createdBy;
        public final long createdAt;
        public final CurrentSize size;   // may be null

        public Aerodrome(String name, String dim, double x, double y, double z, String createdBy, long createdAt) {
            this(name, dim, x, y, z, createdBy, createdAt, null);
        }

        public Aerodrome(String name, String dim, double x, double y, double z, String createdBy,
                         long createdAt, CurrentSize size) {
            this.name = name; this.dim = dim; this.x = x; this.y = y; this.z = z;
            this.createdBy = createdBy; this.createdAt = createdAt; this.size = size;
        }

        /** Copy with the given size. */
        public Aerodrome withSize(CurrentSize s) {
            // Aerodrome is immutable. A changed size needs this copy and then replace() to be
            // stored and saved.
            return new Aerodrome(name, dim, x, y, z, createdBy, createdAt, s);
        }

        /** Size stored or, failing that, the given default. */
        public CurrentSize sizeOr(CurrentSize defaults) { return size != null ? size : defaults; }

        JsonObject toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("name", name);
            o.addProperty("dim", dim);
            o.addProperty("x", x); o.addProperty("y", y); o.addProperty("z", z);
            o.addProperty("createdBy", createdBy);
            o.addProperty("createdAt", createdAt);
            if (size != null) o.add("currentSize", size.toJson());
            return o;
        }

        /**
         * The name is sanitized again on read, so hand-edited names become canonical. A missing
         * name, dim, x, y or z throws, and load skips that entry. A missing createdAt becomes 0,
         * which sorts the entry first.
         */
        static Aerodrome fromJson(JsonObject o) {
            return new Aerodrome(
                    sanitize(o.get("name").getAsString()), o.get("dim").getAsString(),
                    o.get("x").getAsDouble(), o.get("y").getAsDouble(), o.get("z").getAsDouble(),
                    o.has("createdBy") ? o.get("createdBy").getAsString() : "?",
                    o.has("createdAt") ? o.get("createdAt").getAsLong() : 0L,
                    CurrentSize.fromJson(o.get("currentSize")));
        }
    }

    /**
     * volatile so the instance set by setInstance is seen from other threads. get() returns null
     * until then.
     */
    private static volatile AerodromeRegistry instance;
    public static AerodromeRegistry get() { return instance; }
    public static void setInstance(AerodromeRegistry reg) { instance = reg; }

    public static final int NAME_CAP = 32;
    public static final int MAX = 256;

    /** Nom canonique (trimé, cappé, charset [A-Za-z0-9_-], espaces en underscores);
     *  identité insensible à la casse — "Mon Base" = "mon_base" = un seul aérodrome. */
    public static String sanitize(String raw) {
        if (raw == null) return "";
        StringBuilder sb = new StringBuilder();
        for (char c : raw.trim().toCharArray()) {
            if (sb.length() >= NAME_CAP) break;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_') sb.append(c);
            else if (c == ' ') sb.append('_');
        }
        return sb.toString();
    }

    /**
     * Locale.ROOT keeps lowercasing the same whatever the default locale of the machine.
     */
    private static String key(String name) { return name.toLowerCase(Locale.ROOT); }

    /**
     * Insertion order is kept, so the file is written in load and creation order. replace() keeps
     * an entry in place.
     */
    private final Map<String, Aerodrome> byName = new LinkedHashMap<>();
    private Path file;
    /** True if the last read failed; save() then keeps the old file as .bad before writing. */
    private boolean loadFailed;

    public void init(Path worldDir) {
        Path base = worldDir.resolve("ranks");
        this.file = base.resolve("aerodromes.json");
        // A failure here is only logged. load() still runs and save() may fail later.
        try { Files.createDirectories(base); }
        catch (IOException e) { Ranks.LOGGER.error("Failed to create ranks directory", e); }
        load();
    }

    private void load() {
        byName.clear();
        loadFailed = false;
        // A missing file is an empty registry, not a failure, so nothing is moved to .bad.
        if (file == null || !Files.exists(file)) return;
        try {
            JsonArray arr = JsonParser.parseString(Files.readString(file)).getAsJsonArray();
            List<Aerodrome> list = new ArrayList<>();
            for (JsonElement el : arr) {
                try {
                    Aerodrome a = Aerodrome.fromJson(el.getAsJsonObject());
                    // sanitize may yield an empty name; such entries are skipped
                    if (!a.name.isEmpty()) list.add(a);
                } catch (Exception e) {
                    Ranks.LOGGER.warn("Skipping malformed aerodrome entry", e); // a bad entry must not void the others
                }
            }
            // Sorted by creation date: at most MAX entries are kept, the earliest wins on duplicate names.
            list.sort(Comparator.comparingLong(a -> a.createdAt));
            for (Aerodrome a : list) {
                if (byName.size() >= MAX) break;
                byName.putIfAbsent(key(a.name), a);
            }
            Ranks.LOGGER.info("Loaded {} aerodromes", byName.size());
        } catch (Exception e) {
            // The whole file was unreadable and the registry is empty. Without the backup, the
            // next save would overwrite every stored aerodrome.
            loadFailed = true; // the file is moved to .bad by save() before being overwritten
            Ranks.LOGGER.error("Failed to load aerodromes (the file will be kept as aerodromes.json.bad)", e);
        }
    }

    /** Writes the file (temporary file + replacement). */
    public void save() {
        if (file == null) return;
        try {
            JsonArray arr = new JsonArray();
            for (Aerodrome a : byName.values()) arr.add(a.toJson());
            // Only the first save after a failed load backs up the file. An older .bad is
            // overwritten.
            if (loadFailed && Files.exists(file)) {
                Files.move(file, file.resolveSibling(file.getFileName() + ".bad"), StandardCopyOption.REPLACE_EXISTING);
                loadFailed = false;
            }
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            // The full content goes to a temporary file first, so an interrupted write leaves the
            // previous file intact.
            Files.writeString(tmp, GSON.toJson(arr));
            try {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING); // fallback when atomic move is unsupported
            }
        } catch (IOException e) {
            // Only logged. The change stays in memory and add, replace and remove still report
            // success.
            Ranks.LOGGER.error("Failed to save aerodromes", e);
        }
    }

    /** Named aerodrome, or null. */
    public Aerodrome get(String name) {
        // The name is lowercased but not sanitized, so "Mon Base" misses "mon_base". Pass the
        // sanitized form.
        return name == null ? null : byName.get(key(name));
    }

    public List<Aerodrome> all() {
        // An unmodifiable snapshot, not affected by later changes.
        return List.copyOf(byName.values());
    }

    public int size() {
        return byName.size();
    }

    /** New aerodrome; false = name already taken, or cap reached. */
    public boolean add(Aerodrome a) {
        // The name is assumed to be sanitized already. Each successful add rewrites the whole
        // file.
        if (a == null || byName.size() >= MAX || byName.containsKey(key(a.name))) return false;
        byName.put(key(a.name), a);
        save();
        return true;
    }

    /** Replaces an existing aerodrome — false if name unknown. */
    public boolean replace(Aerodrome a) {
        // The key is taken from a.name, so a renamed aerodrome is not found here. Use remove then
        // add.
        if (a == null || !byName.containsKey(key(a.name))) return false;
        byName.put(key(a.name), a);
        save();
        return true;
    }

    /** Removes an aerodrome by name; returns it if present. */
    public Aerodrome remove(String name) {
        Aerodrome a = name == null ? null : byName.remove(key(name));
        if (a != null) save();
        return a;
    }
}

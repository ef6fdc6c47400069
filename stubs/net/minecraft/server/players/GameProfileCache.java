// Stand-in for Minecraft's GameProfileCache (not the real class): the names and UUIDs of players seen
// before, kept in usercache.json.
package net.minecraft.server.players;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public class GameProfileCache {
    private final Path file;
    private final Map<String, GameProfile> byName = new LinkedHashMap<>();
    private final Map<UUID, GameProfile> byId = new LinkedHashMap<>();

    public GameProfileCache(Path file) {
        this.file = file;
        load();
    }

    public synchronized void add(GameProfile profile) {
        GameProfile old = byId.put(profile.getId(), profile);
        if (old != null) byName.remove(old.getName().toLowerCase(Locale.ROOT));
        byName.put(profile.getName().toLowerCase(Locale.ROOT), profile);
        save();
    }

    /**
     * Answers only from cached entries, matching the name regardless of case; Minecraft's cache
     * also looks up a missing name through the profile repository.
     */
    public synchronized Optional<GameProfile> get(String name) {
        return name == null ? Optional.empty() : Optional.ofNullable(byName.get(name.toLowerCase(Locale.ROOT)));
    }

    public synchronized Optional<GameProfile> get(UUID id) { return Optional.ofNullable(byId.get(id)); }

    private void load() {
        if (file == null || !Files.isRegularFile(file)) return;
        try {
            for (JsonElement e : JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonArray()) {
                JsonObject o = e.getAsJsonObject();
                GameProfile p = new GameProfile(UUID.fromString(o.get("uuid").getAsString()), o.get("name").getAsString());
                byId.put(p.getId(), p);
                byName.put(p.getName().toLowerCase(Locale.ROOT), p);
            }
        } catch (Exception ignored) {
            // a broken cache file starts empty
        }
    }

    /**
     * Writes only the name and uuid of each entry, without the expiry date Minecraft stores.
     */
    public synchronized void save() {
        if (file == null) return;
        JsonArray a = new JsonArray();
        for (GameProfile p : byId.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("name", p.getName());
            o.addProperty("uuid", p.getId().toString());
            a.add(o);
        }
        try {
            if (file.getParent() != null) Files.createDirectories(file.getParent());
            Files.writeString(file, a.toString(), StandardCharsets.UTF_8);
        } catch (IOException ignored) {
            // not fatal: the cache is rebuilt as players join
        }
    }
}

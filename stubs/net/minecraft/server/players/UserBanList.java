// Stand-in for Minecraft's UserBanList (not the real class): the banned players, by UUID, kept in
// banned-players.json.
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
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class UserBanList {
    private final Path file;
    private final Map<UUID, UserBanListEntry> entries = new LinkedHashMap<>();

    public UserBanList(Path file) {
        this.file = file;
        load();
    }

    public synchronized void add(UserBanListEntry e) {
        entries.put(e.getUser().getId(), e);
        save();
    }

    public synchronized void remove(GameProfile p) {
        if (entries.remove(p.getId()) != null) save();
    }

    public synchronized UserBanListEntry get(GameProfile p) {
        UserBanListEntry e = entries.get(p.getId());
        if (e != null && e.hasExpired()) {
            entries.remove(p.getId());
            save();
            return null;
        }
        return e;
    }

    public boolean isBanned(GameProfile p) { return get(p) != null; }

    public synchronized Collection<UserBanListEntry> getEntries() { return new ArrayList<>(entries.values()); }

    private void load() {
        if (file == null || !Files.isRegularFile(file)) return;
        try {
            // Created and expires are read as epoch-millisecond numbers, and save writes them the
            // same way, with no expires key for a ban without end. Minecraft's ban list stores
            // both as formatted date strings, with "forever" for no end. So a file written by the
            // game fails to parse here, and the whole list starts empty.
            for (JsonElement el : JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonArray()) {
                JsonObject o = el.getAsJsonObject();
                GameProfile p = new GameProfile(UUID.fromString(o.get("uuid").getAsString()), o.get("name").getAsString());
                Date created = new Date(o.get("created").getAsLong());
                Date expires = o.has("expires") ? new Date(o.get("expires").getAsLong()) : null;
                entries.put(p.getId(), new UserBanListEntry(p, created, o.get("source").getAsString(), expires, o.get("reason").getAsString()));
            }
        } catch (Exception ignored) {
            // a broken file starts empty
        }
    }

    private void save() {
        if (file == null) return;
        JsonArray a = new JsonArray();
        for (UserBanListEntry e : entries.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("uuid", e.getUser().getId().toString());
            o.addProperty("name", e.getUser().getName());
            o.addProperty("created", e.getCreated().getTime());
            o.addProperty("source", e.getSource());
            if (e.getExpires() != null) o.addProperty("expires", e.getExpires().getTime());
            o.addProperty("reason", e.getReason());
            a.add(o);
        }
        try {
            if (file.getParent() != null) Files.createDirectories(file.getParent());
            Files.writeString(file, a.toString(), StandardCharsets.UTF_8);
        } catch (IOException ignored) {
            // not fatal
        }
    }
}

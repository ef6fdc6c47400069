/*
 * Persists the registered-player set and AddressHash's address-to-accounts table in one
 * parrainage.json under the world's "ranks" folder. load must run first, since it sets the file
 * path; until then saveIfDirty writes nothing. Changes become a write only after markDirty.
 * saveIfDirty writes a temporary file, then moves it over the real one. unload saves pending
 * changes, then resets all state. The JSON holds a "registry" array of UUID strings and an "ip"
 * object mapping each key to an array of UUID strings.
 */
package com.solvinix.social;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvinix.Ranks;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * On-disk store for the mentor registry and the IP-attribution table
 * (parrainage.json in the world's "ranks" folder).
 */
final class MentorStore {
    private MentorStore() {}

    /** Registered players. */
    static final Set<UUID> REGISTERED = new LinkedHashSet<>();

    /**
     * True from the start of load until unload, even if reading the file failed.
     */
    private static boolean loaded = false;
    /** Nothing is written until something changed. */
    private static boolean dirty = false;
    private static Path file;

    static boolean isLoaded() {
        return loaded;
    }

    static void markDirty() {
        dirty = true;
    }

    /**
     * Loads the registry and the IP table from the world folder; a missing or
     * unreadable file starts empty. Malformed entries are skipped.
     */
    static void load(MinecraftServer server) {
        // Set before reading, so a missing or broken file still leaves the store loaded and empty.
        loaded = true;
        // Both collections are cleared first, so loading again replaces earlier contents instead
        // of merging.
        REGISTERED.clear();
        AddressHash.clear();
        try {
            // The path is kept even when the file does not exist yet, so a later save can create
            // it.
            file = server.getWorldPath(LevelResource.ROOT).resolve("ranks").resolve("parrainage.json");
            if (!Files.exists(file)) {
                return;
            }
            JsonObject o = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            if (o.has("registry")) {
                for (JsonElement e : o.getAsJsonArray("registry")) {
                    try {
                        // Each entry is parsed separately; a bad UUID string skips only that
                        // entry.
                        REGISTERED.add(UUID.fromString(e.getAsString()));
                    } catch (RuntimeException ignored) {
                    }
                }
            }
            // An "ip" value that is not an object is ignored, and keys whose value is not an array
            // are skipped.
            if (o.has("ip") && o.get("ip").isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("ip").entrySet()) {
                    if (!e.getValue().isJsonArray()) {
                        continue;
                    }
                    for (JsonElement u : e.getValue().getAsJsonArray()) {
                        try {
                            AddressHash.note(e.getKey(), UUID.fromString(u.getAsString()));
                        } catch (RuntimeException ignored) {
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Entries read before the failure stay in memory; the rest start empty.
            Ranks.LOGGER.warn("[parrain] parrainage.json unreadable, starting empty: {}", e.toString());
        }
    }

    /** Writes parrainage.json if anything changed since the last save. Atomic (tmp + rename). */
    static void saveIfDirty() {
        // Nothing is written before load has set the path, or after unload.
        if (!dirty || file == null) {
            return;
        }
        // Cleared before writing, so a failed write is not retried until markDirty is called
        // again.
        dirty = false;
        JsonObject o = new JsonObject();
        JsonArray reg = new JsonArray();
        for (UUID u : REGISTERED) {
            reg.add(u.toString());
        }
        o.add("registry", reg);
        JsonObject ip = new JsonObject();
        for (Map.Entry<String, Set<UUID>> e : AddressHash.ACCOUNTS.entrySet()) {
            JsonArray a = new JsonArray();
            for (UUID u : e.getValue()) {
                a.add(u.toString());
            }
            ip.add(e.getKey(), a);
        }
        o.add("ip", ip);
        try {
            Files.createDirectories(file.getParent());
            // Writing to a sibling temporary file first means an interrupted write leaves the old
            // parrainage.json intact.
            Path tmp = file.resolveSibling("parrainage.json.tmp");
            Files.writeString(tmp, o.toString(), StandardCharsets.UTF_8);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            Ranks.LOGGER.warn("[parrain] cannot save parrainage.json: {}", e.toString());
        }
    }

    /** Stops the store: saves pending changes, forgets everything. */
    static void unload() {
        // Saving must come before clearing, or pending changes would be written as an empty store.
        saveIfDirty();
        REGISTERED.clear();
        AddressHash.clear();
        loaded = false;
        file = null;
    }
}

/*
 * Loads gesture clips from the resource manager's JSON files in the ranks namespace and serves
 * them by id. reload builds a complete sorted map and then publishes it in one volatile write; get
 * and ids read whichever map was published last, which is empty before the first reload.
 */
package com.solvinix.client.gesture;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.solvinix.Ranks;

import java.io.Reader;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public final class GestureLibrary {

    private static final String FOLDER = "gestures";

    private GestureLibrary() {}

    private static volatile Map<String, GestureClip> clips = Collections.emptyMap();

    /** Reloads every gesture clip from the resource manager. */
    static void reload(ResourceManager resourceManager) {
        Map<String, GestureClip> out = new TreeMap<>();
        Map<ResourceLocation, Resource> found =
                resourceManager.listResources(FOLDER, f -> f.getPath().endsWith(".json"));
        for (var entry : found.entrySet()) {
            ResourceLocation location = entry.getKey();
            if (!"ranks".equals(location.getNamespace())) continue;
            // `gestures/gibet.json` → id `gibet`.
            String path = location.getPath();
            // The start index FOLDER.length() + 1 = 9 skips the folder and its slash, and the end
            // drops the 5 characters of the extension.
            String fallbackId = path.substring(FOLDER.length() + 1, path.length() - ".json".length());
            try (Reader reader = entry.getValue().openAsReader()) {
                JsonElement json = JsonParser.parseReader(reader);
                if (!json.isJsonObject()) continue;
                GestureClip clip = GestureClip.parse(fallbackId, json.getAsJsonObject());
                // Keyed by the parsed clip's own id, which may differ from the file name; a later
                // file with the same id replaces an earlier one, and a null parse result is
                // skipped.
                if (clip != null) out.put(clip.id, clip);
            } catch (Exception ex) {
                Ranks.LOGGER.warn("Gesture file {} unreadable: {}", location, ex.toString());
            }
        }
        // The LinkedHashMap copy keeps the TreeMap's sorted order, so ids() stays sorted.
        clips = Collections.unmodifiableMap(new LinkedHashMap<>(out));
        Ranks.LOGGER.info("Loaded {} gesture clips", out.size());
    }

    public static GestureClip get(String id) {
        // Both a null id and an unknown id yield null.
        return id == null ? null : clips.get(id);
    }

    /** The ids of the loaded clips, in sorted order. */
    public static Collection<String> ids() {
        return clips.keySet();
    }
}

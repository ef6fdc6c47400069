/*
 * Decides whether an item may take a weapon skin by checking its registry id against a set of ids.
 * The set is read lazily from a JSON file in the config directory on first use and kept for the
 * rest of the run. Each item's answer is also cached by identity, so edits to the file only apply
 * after a restart.
 */
package com.solvinix.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvinix.Ranks;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Outils (non-armes) autorises a prendre un skin d'arme. La liste d'ids est lue
 * dans config/ranks-skin-tools.json (cree avec les DEFAULTS s'il manque) ; une
 * modification demande un redemarrage.
 */
public final class SkinnableTools {

    public static final String FILE_NAME = "ranks-skin-tools.json";

    /** Ids utilises par defaut. */
    public static final List<String> DEFAULTS = Arrays.asList(
        "create:wrench",
        "create_excavate:pickaxe",
        "create_excavate:hammer");

    /**
     * Null until the first lookup; it is volatile so the double-checked load in ids() publishes
     * the finished set to other threads.
     */
    private static volatile Set<String> ids;
    /**
     * Keyed by Item reference rather than equals, and never cleared.
     */
    private static final Map<Item, Boolean> CACHE = Collections.synchronizedMap(new IdentityHashMap<>());

    private SkinnableTools() {}

    /** true si cet item (non-arme) accepte un skin arme. */
    public static boolean isListed(Item item) {
        Boolean c = CACHE.get(item);
        if (c != null) return c.booleanValue();
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
        boolean v = ids().contains(id.toString());
        // Two threads may both miss and compute the answer; both store the same value, so the only
        // cost is a repeated lookup.
        CACHE.put(item, v);
        return v;
    }

    private static Set<String> ids() {
        Set<String> s = ids;
        if (s == null) synchronized (SkinnableTools.class) {
            s = ids;
            if (s == null) ids = s = load();
        }
        return s;
    }

    private static Set<String> load() {
        Set<String> out = new HashSet<>(DEFAULTS);
        Path path = FMLPaths.CONFIGDIR.get().resolve(FILE_NAME);
        try {
            // When the file is missing, writes a pretty-printed template holding version 1, a note
            // and the defaults, then returns the defaults without reading the file back.
            if (!Files.exists(path)) {
                // le fichier absent est cree avec les defauts
                JsonObject root = new JsonObject();
                root.addProperty("version", 1);
                root.addProperty("_doc", "Item ids that take weapon/tool skins like swords (restart to apply). "
                    + "Unknown ids are ignored.");
                JsonArray items = new JsonArray();
                for (String d : DEFAULTS) items.add(d);
                root.add("items", items);
                Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
                Files.writeString(path, gson.toJson(root));
                return out;
            }
            JsonObject root = JsonParser.parseString(Files.readString(path)).getAsJsonObject();
            // Once the file exists, its list replaces the defaults entirely; a file without
            // "items" yields an empty set, so no tool is listed.
            out.clear();
            if (root.has("items")) {
                for (JsonElement e : root.getAsJsonArray("items")) {
                    // Normalises each entry, e.g. " Create:Wrench " becomes "create:wrench".
                    // Malformed ids make tryParse return null and are skipped.
                    String s = e.getAsString().trim().toLowerCase(Locale.ROOT);
                    ResourceLocation rl = ResourceLocation.tryParse(s);
                    if (rl != null) out.add(rl.toString());
                }
            }
        } catch (Exception ex) {
            Ranks.LOGGER.warn("[Ranks] {} unreadable ({}), default skinnable tools used", FILE_NAME, ex.toString());
            // Any failure, such as bad JSON, a non-object root, a non-string element or a failed
            // write, discards partial results and falls back to the defaults.
            out = new HashSet<>(DEFAULTS);
        }
        return out;
    }
}

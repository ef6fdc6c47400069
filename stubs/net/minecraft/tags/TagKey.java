// Stand-in for Minecraft's TagKey (not the real class): names a tag (a set of ids) in one registry.
// Membership comes from the rule a vanilla tag is made with here (see BlockTags...; those classes are
// loaded on the first look-up, so that a key the mod makes by name finds its rule) and from
// data/<ns>/tags/<registry>/<path>.json files on the class path ("#ns:tag" entries are followed).
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
    private static final Map<TagKey<?>, Predicate<ResourceLocation>> RULES = new ConcurrentHashMap<>();
    private static final Map<TagKey<?>, Set<String>> FILES = new ConcurrentHashMap<>();

    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return new TagKey<>(registry, location);
    }

    /** A vanilla tag whose members are the minecraft ids whose path passes the rule. */
    static <T> TagKey<T> vanilla(ResourceKey<? extends Registry<T>> registry, String path, Predicate<String> rule) {
        TagKey<T> k = create(registry, ResourceLocation.withDefaultNamespace(path));
        RULES.put(k, id -> "minecraft".equals(id.getNamespace()) && rule.test(id.getPath()));
        return k;
    }

    /** A common ("c" namespace) tag whose members are the minecraft ids whose path passes the rule. */
    public static <T> TagKey<T> common(ResourceKey<? extends Registry<T>> registry, String path, Predicate<String> rule) {
        TagKey<T> k = create(registry, ResourceLocation.fromNamespaceAndPath("c", path));
        RULES.put(k, id -> "minecraft".equals(id.getNamespace()) && rule.test(id.getPath()));
        return k;
    }

    public boolean isFor(ResourceKey<? extends Registry<?>> other) { return registry == other; }

    private static volatile boolean rulesLoaded;

    /** Loads the classes that give the vanilla and common tags their rules, for keys made by name. */
    private static void loadRules() {
        for (String c : new String[] {"net.minecraft.tags.BlockTags", "net.minecraft.tags.ItemTags",
                "net.neoforged.neoforge.common.Tags$Blocks"}) {
            try {
                Class.forName(c, true, TagKey.class.getClassLoader());
            } catch (ClassNotFoundException | LinkageError ignored) {
                // not present in this build
            }
        }
        rulesLoaded = true;
    }

    /** Whether the entry with this id is in the tag. */
    public boolean contains(ResourceLocation id) {
        if (id == null) return false;
        if (!rulesLoaded) loadRules();
        Predicate<ResourceLocation> rule = RULES.get(this);
        if (rule != null && rule.test(id)) return true;
        // The game's TagKey has no membership test, since tags are resolved from loaded registry
        // data. Here a matching rule wins first. After that, the class-path files are read once
        // per key and the set is cached for good, so a file added later is never seen.
        return FILES.computeIfAbsent(this, k -> load(k, new HashSet<>())).contains(id.toString());
    }

    private static Set<String> load(TagKey<?> key, Set<String> seen) {
        Set<String> out = new HashSet<>();
        if (!seen.add(key.location().toString())) return out;
        String dir = key.registry().location().getPath();
        String file = "data/" + key.location().getNamespace() + "/tags/" + dir + "/" + key.location().getPath() + ".json";
        try {
            Enumeration<URL> urls = TagKey.class.getClassLoader().getResources(file);
            while (urls.hasMoreElements()) {
                try (InputStream in = urls.nextElement().openStream()) {
                    JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                    if (!o.has("values")) continue;
                    for (JsonElement e : o.getAsJsonArray("values")) {
                        // For object entries, only the id is used. An entry marked "required":
                        // false counts even if no such id exists. A "replace" flag is ignored, so
                        // files from every jar are always merged, where the game lets a replacing
                        // file drop earlier entries.
                        String v = e.isJsonObject() ? e.getAsJsonObject().get("id").getAsString() : e.getAsString();
                        if (v.startsWith("#")) {
                            ResourceLocation sub = ResourceLocation.tryParse(v.substring(1));
                            if (sub != null) out.addAll(load(new TagKey<>(key.registry(), sub), seen));
                        } else {
                            ResourceLocation id = ResourceLocation.tryParse(v);
                            if (id != null) out.add(id.toString());
                        }
                    }
                }
            }
        } catch (Exception ignored) {
            // an unreadable tag file leaves the tag empty
        }
        return out;
    }

    @Override public String toString() { return "TagKey[" + registry.location() + " / " + location + "]"; }
}

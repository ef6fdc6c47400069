// Stand-in for FML's ModList (not the real class): the loaded mods. "ranks" (the mod, once the host
// adds its container), "minecraft" and "neoforge" count as loaded, and the other mods named in the
// host's setting -Dhost.mods=ftbchunks,ftbteams,votifier (those with working replacements in stubs/).
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private static final Set<String> LOADED = new java.util.HashSet<>(Set.of("ranks", "minecraft", "neoforge"));

    static {
        for (String id : System.getProperty("host.mods", "").split(",")) if (!id.isBlank()) LOADED.add(id.strip());
    }

    private final Map<String, ModContainer> containers = new LinkedHashMap<>();

    private ModList() {}

    public static ModList get() { return INSTANCE; }

    /** Host hook: records a mod's container so getModContainerById finds it. */
    public void addContainer(ModContainer container) {
        containers.put(container.getModId(), container);
    }

    /**
     * This reads only the fixed id set, so addContainer never makes an id loaded here, unlike FML.
     */
    public boolean isLoaded(String modId) { return LOADED.contains(modId); }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(containers.get(modId));
    }
}

// Stand-in for FML's ModList (not the real class): the loaded mods. Only "ranks" (the mod, once
// the host adds its container), "minecraft" and "neoforge" count as loaded.
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private static final Set<String> LOADED = Set.of("ranks", "minecraft", "neoforge");

    private final Map<String, ModContainer> containers = new LinkedHashMap<>();

    private ModList() {}

    public static ModList get() { return INSTANCE; }

    /** Host hook: records a mod's container so getModContainerById finds it. */
    public void addContainer(ModContainer container) {
        containers.put(container.getModId(), container);
    }

    public boolean isLoaded(String modId) { return LOADED.contains(modId); }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(containers.get(modId));
    }
}

// Stand-in for FML's ModContainer (not the real class): one loaded mod, with its id, version,
// its own event bus, its configs and its extension points. The host launcher builds it (see the
// constructor) and hands it, with getEventBus(), to the @Mod class's constructor.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;

public class ModContainer {
    private final String modId;
    private final ModInfo info;
    private final IEventBus eventBus;
    private final List<ModConfig> configs = new ArrayList<>();
    private final Map<Class<?>, Object> extensionPoints = new LinkedHashMap<>();

    /** Builds the container and its mod bus (only IModBusEvent events may be posted on it). */
    public ModContainer(String modId, String version) {
        this.modId = modId;
        this.info = new ModInfo(modId, version);
        this.eventBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
    }

    public String getModId() { return modId; }

    public ModInfo getModInfo() { return info; }

    /** The mod's own bus, where the host posts setup and registration events. */
    public IEventBus getEventBus() { return eventBus; }

    public void registerConfig(ModConfig.Type type, IConfigSpec spec) {
        registerConfig(type, spec, modId + "-" + type.extension() + ".toml");
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec spec, String fileName) {
        // This only records the config, and no file is loaded or saved, unlike FML, whose config
        // tracker reads and writes it.
        configs.add(new ModConfig(type, spec, modId, fileName));
    }

    /** The configs registered so far, in order. */
    public List<ModConfig> getConfigs() { return Collections.unmodifiableList(configs); }

    public <T> void registerExtensionPoint(Class<T> point, T extension) {
        extensionPoints.put(point, extension);
    }

    public <T> Optional<T> getCustomExtension(Class<T> point) {
        return Optional.ofNullable(point.cast(extensionPoints.get(point)));
    }

    /** The mod's description: id and version. */
    public static final class ModInfo {
        private final String modId;
        private final String version;

        ModInfo(String modId, String version) {
            this.modId = modId;
            this.version = version;
        }

        public String getModId() { return modId; }

        public String getVersion() { return version; }
    }
}

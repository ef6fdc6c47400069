// Stand-in for NeoForge's RegisterEvent (not the real class): posted on the mod bus once per
// registry, in registry order (blocks before items...). Only the callbacks for the registry being
// filled run; each entry goes to the sink the host passes (which puts it in that registry).
package net.neoforged.neoforge.registries;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterEvent extends Event implements IModBusEvent {
    private final ResourceKey<? extends Registry<?>> registryKey;
    private final BiConsumer<ResourceLocation, Object> sink;

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey, BiConsumer<ResourceLocation, Object> sink) {
        this.registryKey = registryKey;
        this.sink = sink;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() { return registryKey; }

    /** Runs the callback only when this event fills the given registry. */
    public <T> void register(ResourceKey<? extends Registry<T>> key, Consumer<RegisterHelper<T>> consumer) {
        if (registryKey.equals(key)) {
            consumer.accept((id, value) -> sink.accept(id, value));
        }
    }

    /** Adds entries to the registry being filled. */
    @FunctionalInterface
    public interface RegisterHelper<T> {
        void register(ResourceLocation id, T value);
    }
}

// Stand-in for Minecraft's CommandBuildContext (not the real class): the registries commands are built with.
package net.minecraft.commands;

import java.util.Optional;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;

public interface CommandBuildContext extends HolderLookup.Provider {
    static CommandBuildContext simple(HolderLookup.Provider provider) {
        return new CommandBuildContext() {
            @Override
            public <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
                // Lookups pass through unfiltered here; Minecraft's version also filters them by
                // the enabled feature flags.
                return provider.lookup(key);
            }
        };
    }
}

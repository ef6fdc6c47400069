// Stand-in for Minecraft's DefaultedRegistry (not the real class): a registry whose unknown ids
// resolve to a default entry (e.g. minecraft:air).
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * This is a class here. In the game, DefaultedRegistry is an interface that
 * DefaultedMappedRegistry implements.
 */
public class DefaultedRegistry<T> extends MappedRegistry<T> {
    public DefaultedRegistry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultKey) {
        super(key, defaultKey);
    }
}

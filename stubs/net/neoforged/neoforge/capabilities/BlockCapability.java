// Stand-in for NeoForge's BlockCapability (not the real class): a named capability of a block (looked up with a level, position and context): the
// type of object it gives (T) and the context it takes (C).
package net.neoforged.neoforge.capabilities;

import net.minecraft.resources.ResourceLocation;

public final class BlockCapability<T, C> {
    private final ResourceLocation name;
    private final Class<T> typeClass;
    private final Class<C> contextClass;

    /**
     * The constructor is public and uncached here, while NeoForge makes capabilities through
     * create methods that return one shared instance per name.
     */
    public BlockCapability(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        this.name = name;
        this.typeClass = typeClass;
        this.contextClass = contextClass;
    }

    public ResourceLocation name() { return name; }

    public Class<T> typeClass() { return typeClass; }

    public Class<C> contextClass() { return contextClass; }
}

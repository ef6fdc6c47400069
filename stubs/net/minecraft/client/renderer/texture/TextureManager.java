// Stand-in for Minecraft's TextureManager (not the real class): the registry of textures by
// location; registered textures are kept (and closed when released or replaced).
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();

    public void register(ResourceLocation path, AbstractTexture texture) {
        AbstractTexture old = byPath.put(path, texture);
        if (old != null && old != texture) old.close();
    }

    /** The texture registered at this location; one not registered yet is made (empty) and registered. */
    public AbstractTexture getTexture(ResourceLocation path) {
        // The new texture is not loaded here; Minecraft loads it from resources when it registers
        // it.
        return byPath.computeIfAbsent(path, p -> new SimpleTexture(p));
    }

    public void release(ResourceLocation path) {
        AbstractTexture old = byPath.remove(path);
        if (old != null) old.close();
    }
}

// Stand-in for Minecraft's SpriteContents (not the real class): a sprite's name and animation
// frames (one still frame here).
package net.minecraft.client.renderer.texture;

import java.util.stream.IntStream;

import net.minecraft.resources.ResourceLocation;

public class SpriteContents {
    private final ResourceLocation name;

    public SpriteContents(ResourceLocation name) {
        this.name = name;
    }

    public ResourceLocation name() {
        return name;
    }

    public IntStream getUniqueFrames() {
        return IntStream.of(0);
    }
}

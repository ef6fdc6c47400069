// Stand-in for Minecraft's TextureAtlas (not the real class): a stitched texture of sprites; the
// sprites here are whole-texture placeholders named by location.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class TextureAtlas extends AbstractTexture {
    public static final ResourceLocation LOCATION_BLOCKS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");

    private final ResourceLocation location;
    private final Map<ResourceLocation, TextureAtlasSprite> sprites = new HashMap<>();

    public TextureAtlas(ResourceLocation location) {
        this.location = location;
    }

    @Override
    public void load(ResourceManager resourceManager) {
    }

    public TextureAtlasSprite getSprite(ResourceLocation name) {
        // Any name gives a sprite covering the whole atlas here; Minecraft gives the
        // missing-texture sprite for names it did not stitch.
        return sprites.computeIfAbsent(name, n -> new TextureAtlasSprite(location, new SpriteContents(n), 0f, 1f, 0f, 1f));
    }
}

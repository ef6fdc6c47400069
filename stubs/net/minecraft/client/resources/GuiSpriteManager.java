// Stand-in for Minecraft's GuiSpriteManager (not the real class): the GUI sprite atlas.
package net.minecraft.client.resources;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

public class GuiSpriteManager {
    private final TextureAtlas atlas = new TextureAtlas(ResourceLocation.withDefaultNamespace("textures/atlas/gui.png"));

    public TextureAtlasSprite getSprite(ResourceLocation name) {
        return atlas.getSprite(name);
    }
}

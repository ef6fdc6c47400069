// Stand-in for Minecraft's BellRenderer (not the real class): only the bell body's texture.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.client.resources.model.Material;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;

public class BellRenderer {
    public static final Material BELL_RESOURCE_LOCATION =
            new Material(TextureAtlas.LOCATION_BLOCKS, ResourceLocation.withDefaultNamespace("entity/bell/bell_body"));
}

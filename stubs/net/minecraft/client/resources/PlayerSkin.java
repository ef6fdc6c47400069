// Stand-in for Minecraft's PlayerSkin (not the real class): a player's skin texture and arm model.
package net.minecraft.client.resources;

import net.minecraft.resources.ResourceLocation;

public record PlayerSkin(ResourceLocation texture, String textureUrl, ResourceLocation capeTexture,
                         ResourceLocation elytraTexture, Model model, boolean secure) {
    /** The arm model: wide (classic) or slim. */
    public enum Model {
        SLIM,
        WIDE
    }
}

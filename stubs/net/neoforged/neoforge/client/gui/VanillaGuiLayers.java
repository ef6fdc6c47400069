// Stand-in for NeoForge's VanillaGuiLayers (not the real class): the names of the game's own HUD
// layers, as RenderGuiLayerEvent reports them.
package net.neoforged.neoforge.client.gui;

import net.minecraft.resources.ResourceLocation;

public final class VanillaGuiLayers {
    private VanillaGuiLayers() {}

    /**
     * Only CHAT is defined here, where NeoForge's class names every vanilla HUD layer.
     */
    public static final ResourceLocation CHAT = ResourceLocation.withDefaultNamespace("chat");
}

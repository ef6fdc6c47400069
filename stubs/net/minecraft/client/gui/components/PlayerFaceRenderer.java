// Stand-in for Minecraft's PlayerFaceRenderer (not the real class): draws a player's face from
// their skin in a GUI; nothing is drawn here.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;

public final class PlayerFaceRenderer {
    private PlayerFaceRenderer() {}

    public static void draw(GuiGraphics graphics, PlayerSkin skin, int x, int y, int size) {
        draw(graphics, skin.texture(), x, y, size);
    }

    /**
     * Empty here, while Minecraft draws the face and hat layers.
     */
    public static void draw(GuiGraphics graphics, ResourceLocation skinTexture, int x, int y, int size) {
    }
}

// Stand-in for Minecraft's PlayerTabOverlay (not the real class): the player list shown while
// the list key is held; its drawing is not done here.
package net.minecraft.client.gui.components;

public class PlayerTabOverlay {
}

// Stand-in for Minecraft's CreativeModeInventoryScreen (not the real class): the creative inventory.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class CreativeModeInventoryScreen extends Screen {
    /**
     * Holds no menu, unlike the game's screen, which is a container screen over an item picker
     * menu.
     */
    public CreativeModeInventoryScreen() {
        super(Component.empty());
    }
}

// Stand-in for Minecraft's DebugScreenOverlay (not the real class): the F3 screen, shown or not.
package net.minecraft.client.gui.components;

public class DebugScreenOverlay {
    private boolean show;

    public boolean showDebugScreen() {
        // Nothing sets show, so this is always false, while in Minecraft F3 toggles it.
        return show;
    }
}

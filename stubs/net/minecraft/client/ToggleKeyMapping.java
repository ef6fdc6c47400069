// Stand-in for Minecraft's ToggleKeyMapping (not the real class): a key binding that can toggle
// (sneak, sprint); here it behaves as a plain hold key, and setDown sets its state.
package net.minecraft.client;

import java.util.function.BooleanSupplier;

public class ToggleKeyMapping extends KeyMapping {
    private final BooleanSupplier needsToggle;

    public ToggleKeyMapping(String name, int keyCode, String category, BooleanSupplier needsToggle) {
        super(name, keyCode, category);
        // Stored but never read, so nothing toggles; in the game a press flips the state when
        // toggling is on.
        this.needsToggle = needsToggle;
    }
}

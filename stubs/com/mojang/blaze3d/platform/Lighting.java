// Stand-in for Minecraft's Lighting (not the real class): light set-up for GUI rendering, which
// does nothing here.
package com.mojang.blaze3d.platform;

public final class Lighting {
    private Lighting() {}

    /**
     * Both methods are empty here; Minecraft sets the shader light directions.
     */
    public static void setupForEntityInInventory() {
    }

    public static void setupFor3DItems() {
    }
}

// Stand-in for Minecraft's TextureUtil (not the real class): GPU texture set-up, which does nothing here.
package com.mojang.blaze3d.platform;

public final class TextureUtil {
    private TextureUtil() {}

    /**
     * This does nothing here; Minecraft allocates and configures the GL texture.
     */
    public static void prepareImage(int id, int width, int height) {
    }
}

// Stand-in for Minecraft's GlStateManager (not the real class): OpenGL state calls, which do
// nothing here, and the blend factors the mod names.
package com.mojang.blaze3d.platform;

public final class GlStateManager {
    private GlStateManager() {}

    /**
     * This does nothing here; Minecraft's _bindTexture binds the OpenGL texture.
     */
    public static void _bindTexture(int id) {
    }

    public static void _texParameter(int target, int name, int value) {
    }

    public enum SourceFactor {
        ONE, SRC_ALPHA
    }

    public enum DestFactor {
        ONE, ONE_MINUS_SRC_ALPHA
    }
}

// Stand-in for Minecraft's TextureTarget (not the real class): a RenderTarget drawn into a texture.
package com.mojang.blaze3d.pipeline;

public class TextureTarget extends RenderTarget {
    public TextureTarget(int width, int height, boolean useDepth, boolean clearError) {
        // Both flags are ignored here; Minecraft's TextureTarget creates its framebuffer with a
        // depth buffer when useDepth is set.
        super(width, height);
    }
}

// Stand-in for Minecraft's RenderTarget (not the real class): an off-screen frame buffer, kept as
// its size; binding and clearing do nothing here.
package com.mojang.blaze3d.pipeline;

/**
 * Keeps only a frame buffer's size, and getColorTextureId gives 0 here instead of a real texture
 * id.
 */
public abstract class RenderTarget {
    public int width;
    public int height;

    protected RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void resize(int width, int height, boolean clearError) {
        this.width = width;
        this.height = height;
    }

    public void setClearColor(float r, float g, float b, float a) {
    }

    public void clear(boolean clearError) {
    }

    public void bindWrite(boolean setViewport) {
    }

    public int getColorTextureId() {
        return 0;
    }
}

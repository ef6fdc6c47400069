// Stand-in for Minecraft's DynamicTexture (not the real class): a texture painted in code; it
// holds its NativeImage, which the mod reads and writes.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.server.packs.resources.ResourceManager;

public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
    }

    public DynamicTexture(int width, int height, boolean clear) {
        this.pixels = new NativeImage(width, height, clear);
    }

    @Override
    public void load(ResourceManager resourceManager) {
    }

    /**
     * Does nothing here; Minecraft binds the texture and uploads the pixels to the GPU.
     */
    public void upload() {
    }

    public NativeImage getPixels() {
        return pixels;
    }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            releaseId();
            pixels = null;
        }
    }
}

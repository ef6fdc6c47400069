// Stand-in for Minecraft's NativeImage (not the real class): an image held in a Java int array,
// one ABGR int a pixel as the real getPixelRGBA/setPixelRGBA use; read decodes PNG with ImageIO.
// Uploading to a GPU does nothing.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private final Format format;
    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(int width, int height, boolean clear) {
        this(Format.RGBA, width, height, clear);
    }

    public NativeImage(Format format, int width, int height, boolean clear) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        this.format = format;
        this.width = width;
        this.height = height;
        // The clear flag is ignored because a Java array always starts zeroed, while Minecraft
        // leaves uncleared memory as it is.
        this.pixels = new int[width * height];
    }

    public static NativeImage read(InputStream in) throws IOException {
        return read(Format.RGBA, in);
    }

    public static NativeImage read(Format format, InputStream in) throws IOException {
        // ImageIO accepts any picture format it can read, not only PNG as Minecraft's read does.
        BufferedImage src = ImageIO.read(in);
        if (src == null) throw new IOException("Could not load image: not a supported picture");
        NativeImage img = new NativeImage(format, src.getWidth(), src.getHeight(), false);
        for (int y = 0; y < img.height; y++) {
            for (int x = 0; x < img.width; x++) {
                int argb = src.getRGB(x, y);
                img.pixels[y * img.width + x] = (argb & 0xFF00FF00) | (argb >> 16 & 0xFF) | (argb & 0xFF) << 16;
            }
        }
        return img;
    }

    public Format format() {
        return format;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    private int index(int x, int y) {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException(String.format("(%s, %s) outside of image bounds (%s, %s)", x, y, width, height));
        }
        return y * width + x;
    }

    /** The pixel at (x, y), as ABGR. */
    public int getPixelRGBA(int x, int y) {
        return pixels[index(x, y)];
    }

    /** Sets the pixel at (x, y), given as ABGR. */
    public void setPixelRGBA(int x, int y, int abgr) {
        pixels[index(x, y)] = abgr;
    }

    /** Fills a rectangle with one ABGR colour. */
    public void fillRect(int x, int y, int width, int height, int abgr) {
        for (int j = y; j < y + height; j++) {
            for (int i = x; i < x + width; i++) setPixelRGBA(i, j, abgr);
        }
    }

    public void upload(int level, int x, int y, boolean close) {
        // Nothing is uploaded; only the close flag takes effect.
        if (close) close();
    }

    public void upload(int level, int x, int y, int skipX, int skipY, int width, int height, boolean mipmap, boolean close) {
        if (close) close();
    }

    @Override
    public void close() {
        pixels = null;
    }

    public enum Format {
        RGBA
    }
}

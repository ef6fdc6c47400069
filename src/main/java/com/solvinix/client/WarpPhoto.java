/*
 * Reads the main render target, crops its centred 16:9 region, box-filters that down to 768 x 432
 * RGB and encodes it as PNG. Any failure, or a PNG above the upload limit, gives null.
 */
package com.solvinix.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;

/**
 * Takes the photo of a warp or event: the current frame, cropped to its centred 16:9 part (the
 * frame shown by {@link PhotoCaptureScreen}) and scaled down to 768 x 432, as PNG bytes.
 */
public final class WarpPhoto {
    private WarpPhoto() {}

    public static final int W = 768, H = 432;
    /** The server refuses uploads above 900 KiB. */
    private static final int MAX_BYTES = 900 * 1024;

    /** The PNG bytes of the thumbnail, or null if the frame could not be read or encoded. */
    public static byte[] captureThumbnail() {
        Minecraft mc = Minecraft.getInstance();
        // try-with-resources closes the captured frame on every path, including the early null
        // returns.
        try (NativeImage frame = Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
            int fw = frame.getWidth(), fh = frame.getHeight();
            if (fw <= 0 || fh <= 0) return null;
            // Largest centred 16:9 box.
            int cw = Math.min(fw, fh * 16 / 9), ch = cw * 9 / 16;
            // For a 1280 x 1024 frame, cw = min(1280, 1820) = 1280 and ch = 720, so x0 = 0 and y0
            // = 152; a 1920 x 1080 frame is used whole.
            int x0 = (fw - cw) / 2, y0 = (fh - ch) / 2;
            BufferedImage out = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < H; y++) {
                // Output row y averages source rows from sy0 up to sy1; the max forces at least
                // one row when the frame is smaller than the thumbnail. With ch = 720, row 0 takes
                // one source row and row 1 takes two.
                int sy0 = y0 + y * ch / H, sy1 = Math.max(sy0 + 1, y0 + (y + 1) * ch / H);
                for (int x = 0; x < W; x++) {
                    int sx0 = x0 + x * cw / W, sx1 = Math.max(sx0 + 1, x0 + (x + 1) * cw / W);
                    // Box filter over the source pixels that fall in this output pixel.
                    long r = 0, g = 0, b = 0;
                    int n = 0;
                    // The fh and fw bounds keep a widened box inside the frame.
                    for (int sy = sy0; sy < sy1 && sy < fh; sy++)
                        for (int sx = sx0; sx < sx1 && sx < fw; sx++) {
                            int p = frame.getPixelRGBA(sx, sy); // ABGR
                            // Red is read from the lowest byte and blue from the third, the
                            // reverse of the RGB packing written below.
                            r += p & 255;
                            g += (p >> 8) & 255;
                            b += (p >> 16) & 255;
                            n++;
                        }
                    // Stops a division by zero if no source pixel fell in the box.
                    if (n == 0) n = 1;
                    out.setRGB(x, y, (int) ((r / n) << 16 | (g / n) << 8 | (b / n)));
                }
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (!ImageIO.write(out, "png", bytes)) return null;
            byte[] png = bytes.toByteArray();
            return png.length <= MAX_BYTES ? png : null;
        } catch (Exception e) {
            LogUtils.getLogger().warn("Ranks: photo capture failed: {}", e.toString());
            return null;
        }
    }
}

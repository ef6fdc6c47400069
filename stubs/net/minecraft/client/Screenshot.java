// Stand-in for Minecraft's Screenshot (not the real class): there is no frame to capture here:
// a grab only reports that no picture was saved, and a capture is a blank image.
package net.minecraft.client;

import java.io.File;
import java.util.function.Consumer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.network.chat.Component;

public final class Screenshot {
    private Screenshot() {}

    /** The frame as a picture: there is nothing drawn here, so a blank (black) image of the target's size. */
    public static NativeImage takeScreenshot(RenderTarget target) {
        return new NativeImage(target.width, target.height, true);
    }

    /**
     * Never writes a file; the game saves an image under the screenshots folder and reports its
     * name.
     */
    public static void grab(File gameDirectory, RenderTarget target, Consumer<Component> messages) {
        messages.accept(Component.literal("Couldn't save screenshot: no display"));
    }
}

// Stand-in for Minecraft's BlockEntityRenderDispatcher (not the real class): runs block entity
// renderers; it knows the camera.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

public class BlockEntityRenderDispatcher {
    /**
     * Set once here; Minecraft sets it each frame.
     */
    public Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
}

// Stand-in for Minecraft's GameRenderer (not the real class): the frame renderer; it owns the
// camera and the shaders; post effects do nothing here.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;

public class GameRenderer {
    private static final ShaderInstance POSITION_TEX = new ShaderInstance("position_tex");
    private final Camera mainCamera = new Camera();

    public Camera getMainCamera() {
        return mainCamera;
    }

    public void checkEntityPostEffect(Entity entity) {
    }

    public static ShaderInstance getPositionTexShader() {
        return POSITION_TEX;
    }
}

// Stand-in for Minecraft's EntityRenderDispatcher (not the real class): runs entity renderers.
// Its camera orientation follows the game camera unless overridden; drawing does nothing here.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    private Quaternionf cameraOrientation;
    private boolean renderShadow = true;

    public Quaternionf cameraOrientation() {
        return cameraOrientation != null ? cameraOrientation : Minecraft.getInstance().gameRenderer.getMainCamera().rotation();
    }

    public void overrideCameraOrientation(Quaternionf orientation) {
        this.cameraOrientation = orientation;
    }

    public void setRenderShadow(boolean renderShadow) {
        this.renderShadow = renderShadow;
    }

    /** Squared distance from the camera to the entity. */
    public double distanceToSqr(Entity entity) {
        Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        return entity.distanceToSqr(cam.x, cam.y, cam.z);
    }

    public <E extends Entity> void render(E entity, double x, double y, double z, float yaw, float partialTick,
                                          PoseStack pose, MultiBufferSource buffers, int packedLight) {
    }
}

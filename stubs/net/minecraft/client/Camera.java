// Stand-in for Minecraft's Camera (not the real class): the view of the local player, taken from
// its eye position and head rotation each time it is asked.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    private Entity entity() {
        return Minecraft.getInstance().getCameraEntity();
    }

    public boolean isInitialized() {
        return entity() != null;
    }

    public Entity getEntity() {
        return entity();
    }

    public Vec3 getPosition() {
        // This is always the entity's eye position, with no third-person pull-back and no
        // partial-tick smoothing, unlike Minecraft's Camera, which setup places each frame.
        Entity e = entity();
        return e == null ? Vec3.ZERO : e.getEyePosition();
    }

    public float getYRot() {
        Entity e = entity();
        return e == null ? 0f : e.getYRot();
    }

    public float getXRot() {
        Entity e = entity();
        return e == null ? 0f : e.getXRot();
    }

    /** The view rotation: turned by the yaw about Y, then by the pitch about X (a look along -Z unturned). */
    public Quaternionf rotation() {
        return new Quaternionf().rotationYXZ((float) Math.PI - (float) Math.toRadians(getYRot()),
                -(float) Math.toRadians(getXRot()), 0f);
    }

    public Vector3f getLookVector() {
        return new Vector3f(0f, 0f, -1f).rotate(rotation());
    }

    public Vector3f getUpVector() {
        return new Vector3f(0f, 1f, 0f).rotate(rotation());
    }

    public Vector3f getLeftVector() {
        return new Vector3f(-1f, 0f, 0f).rotate(rotation());
    }
}

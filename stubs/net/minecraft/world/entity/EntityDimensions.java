// Stand-in for Minecraft's EntityDimensions (not the real class): an entity's width, height and eye
// height, pure math.
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public record EntityDimensions(float width, float height, float eyeHeight, EntityAttachments attachments, boolean fixed) {
    public static EntityDimensions scalable(float w, float h) {
        return new EntityDimensions(w, h, h * 0.85F, EntityAttachments.createDefault(w, h), false);
    }

    public static EntityDimensions fixed(float w, float h) {
        return new EntityDimensions(w, h, h * 0.85F, EntityAttachments.createDefault(w, h), true);
    }

    public EntityDimensions withEyeHeight(float e) { return new EntityDimensions(width, height, e, attachments, fixed); }

    public EntityDimensions scale(float f) {
        if (fixed || f == 1.0F) return this;
        return new EntityDimensions(width * f, height * f, eyeHeight * f, attachments.scale(f), false);
    }

    public AABB makeBoundingBox(Vec3 p) { return makeBoundingBox(p.x, p.y, p.z); }

    public AABB makeBoundingBox(double x, double y, double z) {
        float w = width / 2.0F;
        return new AABB(x - w, y, z - w, x + w, y + height, z + w);
    }
}

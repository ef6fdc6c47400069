// Stand-in for Minecraft's EntityAttachments (not the real class): points on an entity (above the
// head for the name tag, on top for passengers), relative to its feet and turned with its yaw.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

public final class EntityAttachments {
    private final float width;
    private final float height;

    private EntityAttachments(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public static EntityAttachments createDefault(float width, float height) { return new EntityAttachments(width, height); }

    public EntityAttachments scale(float f) { return new EntityAttachments(width * f, height * f); }

    /**
     * The index is ignored, so any index gives the single default point, whereas the real class
     * throws when the index runs past that attachment's list.
     */
    public Vec3 get(EntityAttachment a, int index, float yRot) {
        Vec3 v = switch (a) {
            case PASSENGER, NAME_TAG -> new Vec3(0, height, 0);
            case VEHICLE -> Vec3.ZERO;
            case WARDEN_CHEST -> new Vec3(0, height / 2, 0);
        };
        return v.yRot(-yRot * (float) (Math.PI / 180));
    }

    public Vec3 getNullable(EntityAttachment a, int index, float yRot) { return index == 0 ? get(a, index, yRot) : null; }
}

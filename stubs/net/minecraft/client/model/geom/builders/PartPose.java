// Stand-in for Minecraft's PartPose (not the real class): a part's rest offset (model pixels).
package net.minecraft.client.model.geom.builders;

public record PartPose(float x, float y, float z) {
    public static final PartPose ZERO = new PartPose(0.0F, 0.0F, 0.0F);

    public static PartPose offset(float x, float y, float z) {
        return new PartPose(x, y, z);
    }
}

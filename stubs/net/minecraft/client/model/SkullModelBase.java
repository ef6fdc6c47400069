// Stand-in for Minecraft's SkullModelBase (not the real class): a mob head model, turned by yaw and pitch.
package net.minecraft.client.model;

public abstract class SkullModelBase extends Model {
    public abstract void setupAnim(float mouthAnimation, float yRot, float xRot);
}

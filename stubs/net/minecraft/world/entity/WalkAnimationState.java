// Stand-in for Minecraft's WalkAnimationState (not the real class): the limb swing of a walking mob.
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float speedOld;
    private float speed;
    private float position;

    public void setSpeed(float s) { speed = s; }

    public void update(float target, float rate) {
        speedOld = speed;
        speed += (Math.min(target, 1.0F) - speed) * rate;
        position += speed;
    }

    public float speed() { return speed; }

    public float speed(float partialTick) { return speedOld + (speed - speedOld) * partialTick; }

    public float position() { return position; }

    public float position(float partialTick) { return position - speed * (1.0F - partialTick); }

    public boolean isMoving() { return speed > 1.0E-5F; }
}

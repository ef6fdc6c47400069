// Stand-in for Minecraft's HumanoidArm (not the real class).
package net.minecraft.world.entity;

public enum HumanoidArm {
    LEFT, RIGHT
}

// Stand-in for Minecraft's LightLayer (not the real class).
package net.minecraft.world.level;

public enum LightLayer {
    SKY, BLOCK
}

// Stand-in for Minecraft's Biome (not the real class): the one climate value the mod reads.
package net.minecraft.world.level.biome;

public final class Biome {
    private final float baseTemperature;

    public Biome(float baseTemperature) {
        this.baseTemperature = baseTemperature;
    }

    public float getBaseTemperature() { return baseTemperature; }
}

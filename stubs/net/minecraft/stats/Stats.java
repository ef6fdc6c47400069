// Stand-in for Minecraft's Stats (not the real class): the statistic types and custom stats the mod reads.
package net.minecraft.stats;

import net.minecraft.resources.ResourceLocation;

public final class Stats {
    private Stats() {}

    public static final StatType<ResourceLocation> CUSTOM = new StatType<>(ResourceLocation.withDefaultNamespace("custom"));
    public static final ResourceLocation PLAY_TIME = ResourceLocation.withDefaultNamespace("play_time");
    public static final ResourceLocation TOTAL_WORLD_TIME = ResourceLocation.withDefaultNamespace("total_world_time");
    public static final ResourceLocation DEATHS = ResourceLocation.withDefaultNamespace("deaths");
}

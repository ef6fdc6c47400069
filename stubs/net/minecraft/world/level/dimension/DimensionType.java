// Stand-in for Minecraft's DimensionType (not the real class): the fixed traits of a dimension.
package net.minecraft.world.level.dimension;

public record DimensionType(boolean hasSkyLight, boolean hasCeiling, boolean ultraWarm, boolean natural, int minY, int height) {}

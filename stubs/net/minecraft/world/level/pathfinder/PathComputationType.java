// Stand-in for Minecraft's PathComputationType (not the real class): what kind of mob asks for a path.
package net.minecraft.world.level.pathfinder;

public enum PathComputationType {
    LAND, WATER, AIR
}

// Stand-in for Minecraft's Axis (not the real interface): builds joml rotations about the
// positive and negative X, Y and Z axes.
package com.mojang.math;

import org.joml.Quaternionf;

/**
 * Lacks Minecraft's negative axes XN, YN and ZN.
 */
@FunctionalInterface
public interface Axis {
    Axis XP = a -> new Quaternionf().rotationX(a);
    Axis YP = a -> new Quaternionf().rotationY(a);
    Axis ZP = a -> new Quaternionf().rotationZ(a);

    Quaternionf rotation(float radians);

    default Quaternionf rotationDegrees(float degrees) {
        return rotation((float) Math.toRadians(degrees));
    }
}

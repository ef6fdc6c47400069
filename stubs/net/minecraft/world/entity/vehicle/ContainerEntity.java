// Stand-in for Minecraft's ContainerEntity (not the real class): an entity that is a container
// (chest minecart, chest boat).
package net.minecraft.world.entity.vehicle;

import net.minecraft.world.Container;

/**
 * Lacks Minecraft's loot-table methods.
 */
public interface ContainerEntity extends Container {}

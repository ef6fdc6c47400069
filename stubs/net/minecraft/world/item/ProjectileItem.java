// Stand-in for Minecraft's ProjectileItem (not the real class): an item that dispensers can shoot.
package net.minecraft.world.item;

/**
 * Empty here, unlike Minecraft's ProjectileItem, which declares how dispensers build and shoot the
 * projectile.
 */
public interface ProjectileItem {}

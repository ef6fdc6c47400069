// Stand-in for Minecraft's EntityAttachment (not the real class): a named point on an entity.
package net.minecraft.world.entity;

/**
 * Constants only; the real enum also gives each point its fallback position.
 */
public enum EntityAttachment {
    PASSENGER, VEHICLE, NAME_TAG, WARDEN_CHEST
}

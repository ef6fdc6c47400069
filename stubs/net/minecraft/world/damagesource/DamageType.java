// Stand-in for Minecraft's DamageType (not the real class): a kind of damage, named by its message id.
package net.minecraft.world.damagesource;

/**
 * The game's record also holds scaling, effects and death message type.
 */
public record DamageType(String msgId, float exhaustion) {}

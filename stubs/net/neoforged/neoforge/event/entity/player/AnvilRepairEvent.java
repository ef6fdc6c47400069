// Stand-in for NeoForge's AnvilRepairEvent (not the real class): posted when a player took a repaired item out of an anvil.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;

/**
 * Carries only the player, unlike NeoForge's, which also gives the input and output stacks and the
 * break chance.
 */
public class AnvilRepairEvent extends PlayerEvent {
    public AnvilRepairEvent(Player player) {
        super(player);
    }
}

// Stand-in for NeoForge's PlayerDestroyItemEvent (not the real class): posted when a player's item broke.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;

public class PlayerDestroyItemEvent extends PlayerEvent {
    /**
     * Carries only the player, unlike NeoForge's, which also gives the broken stack and the hand.
     */
    public PlayerDestroyItemEvent(Player player) {
        super(player);
    }
}

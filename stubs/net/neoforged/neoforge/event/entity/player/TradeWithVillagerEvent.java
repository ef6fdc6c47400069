// Stand-in for NeoForge's TradeWithVillagerEvent (not the real class): posted when a player traded with a villager.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;

public class TradeWithVillagerEvent extends PlayerEvent {
    /**
     * Carries only the player, unlike NeoForge's, which also gives the offer and the villager.
     */
    public TradeWithVillagerEvent(Player player) {
        super(player);
    }
}

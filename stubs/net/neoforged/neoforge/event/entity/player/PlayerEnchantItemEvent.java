// Stand-in for NeoForge's PlayerEnchantItemEvent (not the real class): posted when a player enchanted an item at a table.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;

public class PlayerEnchantItemEvent extends PlayerEvent {
    /**
     * Carries only the player, unlike NeoForge's, which also gives the enchanted stack and its
     * enchantments.
     */
    public PlayerEnchantItemEvent(Player player) {
        super(player);
    }
}

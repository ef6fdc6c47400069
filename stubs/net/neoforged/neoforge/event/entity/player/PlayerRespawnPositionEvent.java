// Stand-in for NeoForge's PlayerRespawnPositionEvent (not the real class): posted while the
// server picks where a player respawns; listeners may replace the transition.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.portal.DimensionTransition;

public class PlayerRespawnPositionEvent extends PlayerEvent {
    private final DimensionTransition original;
    private DimensionTransition transition;

    public PlayerRespawnPositionEvent(Player player, DimensionTransition original) {
        super(player);
        this.original = original;
        this.transition = original;
    }

    public DimensionTransition getOriginalDimensionTransition() { return original; }

    public DimensionTransition getDimensionTransition() { return transition; }

    public void setDimensionTransition(DimensionTransition transition) { this.transition = transition; }
}

// Stand-in for NeoForge's OnDatapackSyncEvent (not the real class): posted when data is sent to a
// joining player (player set) or to everyone after a reload (player null).
package net.neoforged.neoforge.event;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;

public class OnDatapackSyncEvent extends Event {
    /**
     * Only the player is held here, where NeoForge's also gives the player list.
     */
    private final ServerPlayer player;

    public OnDatapackSyncEvent(ServerPlayer player) {
        this.player = player;
    }

    /** The joining player, or null for a full reload. */
    public ServerPlayer getPlayer() { return player; }
}

// Stand-in for NeoForge's ServerChatEvent (not the real class): posted when a player sends a chat
// message; cancelling keeps it from being broadcast, and the message shown can be replaced.
package net.neoforged.neoforge.event;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class ServerChatEvent extends Event implements ICancellableEvent {
    /**
     * There is no username or getUsername here, unlike NeoForge's.
     */
    private final ServerPlayer player;
    private final String rawText;
    private Component message;

    public ServerChatEvent(ServerPlayer player, String rawText, Component message) {
        this.player = player;
        this.rawText = rawText;
        this.message = message;
    }

    public ServerPlayer getPlayer() { return player; }

    /** The text as typed. */
    public String getRawText() { return rawText; }

    /** The message broadcast to the players. */
    public Component getMessage() { return message; }

    public void setMessage(Component message) { this.message = message; }
}

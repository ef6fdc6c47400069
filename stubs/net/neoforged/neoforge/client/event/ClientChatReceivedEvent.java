// Stand-in for NeoForge's ClientChatReceivedEvent (not the real class): posted on the client when
// a chat message arrives, before it is shown: System for server/system messages (and the action
// bar), Player for a player's message. The message shown can be replaced; cancelling hides it.
package net.neoforged.neoforge.client.event;

import java.util.UUID;

import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class ClientChatReceivedEvent extends Event implements ICancellableEvent {
    private final ChatType.Bound boundChatType;
    private final UUID sender;
    private Component message;

    protected ClientChatReceivedEvent(ChatType.Bound boundChatType, Component message, UUID sender) {
        this.boundChatType = boundChatType;
        this.message = message;
        this.sender = sender;
    }

    public Component getMessage() { return message; }

    public void setMessage(Component message) { this.message = message; }

    /** The chat type the message was sent with (null for system messages). */
    public ChatType.Bound getBoundChatType() { return boundChatType; }

    /** The sending player's UUID (the nil UUID for system messages). */
    public UUID getSender() { return sender; }

    public static class System extends ClientChatReceivedEvent {
        private final boolean overlay;

        public System(Component message, boolean overlay) {
            super(null, message, new UUID(0L, 0L));
            this.overlay = overlay;
        }

        /** True for an action-bar message. */
        public boolean isOverlay() { return overlay; }
    }

    public static class Player extends ClientChatReceivedEvent {
        private final PlayerChatMessage playerChatMessage;

        public Player(ChatType.Bound boundChatType, Component message, PlayerChatMessage playerChatMessage, UUID sender) {
            super(boundChatType, message, sender);
            this.playerChatMessage = playerChatMessage;
        }

        public PlayerChatMessage getPlayerChatMessage() { return playerChatMessage; }
    }
}

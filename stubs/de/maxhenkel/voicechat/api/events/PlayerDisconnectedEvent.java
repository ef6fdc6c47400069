// Stand-in for Simple Voice Chat's PlayerDisconnectedEvent (not the real class): a player's voice connection closed.
package de.maxhenkel.voicechat.api.events;

import java.util.UUID;

public interface PlayerDisconnectedEvent extends ServerEvent {
    UUID getPlayerUuid();
}

// Stand-in for Simple Voice Chat's VoicechatServerApi (not the real class): the server side API.
package de.maxhenkel.voicechat.api;

import java.util.UUID;

public interface VoicechatServerApi extends VoicechatApi {
    /** The voice connection of a player, or null when the player has none. */
    VoicechatConnection getConnectionOf(UUID playerUuid);
}

// Stand-in for Simple Voice Chat's VoicechatClientApi (not the real class): the client side API
// (a null player id means the local player).
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.config.ConfigAccessor;

import java.util.UUID;

public interface VoicechatClientApi extends VoicechatApi {
    boolean isMuted();

    boolean isDisabled();

    boolean isDisconnected();

    boolean isTalking(UUID player);

    boolean isWhispering(UUID player);

    boolean isDisabled(UUID player);

    boolean isDisconnected(UUID player);

    Group getGroup();

    ConfigAccessor getClientConfig();
}

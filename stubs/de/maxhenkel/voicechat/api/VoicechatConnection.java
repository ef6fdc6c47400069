// Stand-in for Simple Voice Chat's VoicechatConnection (not the real class): one player's voice connection.
package de.maxhenkel.voicechat.api;

public interface VoicechatConnection {
    boolean isInstalled();

    boolean isInGroup();

    Group getGroup();

    ServerPlayer getPlayer();
}

// Stand-in for Simple Voice Chat's MicrophonePacketEvent (not the real class): a microphone packet reached the server.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;

public interface MicrophonePacketEvent extends ServerEvent {
    /** The sender's connection, or null. */
    VoicechatConnection getSenderConnection();
}

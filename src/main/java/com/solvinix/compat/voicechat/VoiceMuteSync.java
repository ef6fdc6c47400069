package com.solvinix.compat.voicechat;

import com.solvinix.social.VoiceMuteService;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;

import java.util.UUID;

/** Publishes voice presence to VoiceServerInfo while the voice server runs; on stop, clears it
 * along with all voice mutes. */
final class VoiceMuteSync {
    private VoiceMuteSync() {}

    /**
     * With a null API the predicate is left as it was.
     */
    static void start(VoicechatServerApi api) {
        if (api == null) {
            return;
        }
        // The predicate asks the API live on every call, so presence reflects the current
        // connection.
        VoiceServerInfo.set(id -> {
            try {
                VoicechatConnection connection = api.getConnectionOf(id);
                return connection != null && connection.isInstalled();
            } catch (RuntimeException ignored) {
                return false; // treated as having no voice
            }
        });
    }

    static void stop() {
        // Clear the predicate first, so available() turns false before the mutes go.
        VoiceServerInfo.set(null);
        VoiceMuteService.clearAll();
    }
}

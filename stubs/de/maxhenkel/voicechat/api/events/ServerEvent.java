// Stand-in for Simple Voice Chat's ServerEvent (not the real class): an event on the server, with the server API.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatServerApi;

public interface ServerEvent extends Event {
    VoicechatServerApi getVoicechat();
}

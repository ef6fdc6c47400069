// Stand-in for Simple Voice Chat's VoicechatApi (not the real class): the common part of the client and server APIs.
package de.maxhenkel.voicechat.api;

public interface VoicechatApi {
}

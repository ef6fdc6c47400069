// Stand-in for Simple Voice Chat's ClientVoicechatConnectionEvent (not the real class): the client voice connection changes.
package de.maxhenkel.voicechat.api.events;

public interface ClientVoicechatConnectionEvent extends ClientEvent {
}

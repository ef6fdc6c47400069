// Stand-in for Simple Voice Chat's ClientVoicechatInitializationEvent (not the real class): the client voice chat starts.
package de.maxhenkel.voicechat.api.events;

public interface ClientVoicechatInitializationEvent extends ClientEvent {
}

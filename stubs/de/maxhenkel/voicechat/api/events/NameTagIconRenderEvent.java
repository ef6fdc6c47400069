// Stand-in for Simple Voice Chat's NameTagIconRenderEvent (not the real class): the voice icon over a name tag is about to be drawn (cancel to hide it).
package de.maxhenkel.voicechat.api.events;

public interface NameTagIconRenderEvent extends ClientEvent {
}

// Stand-in for Simple Voice Chat's PlayerConnectedEvent (not the real class): a player's voice connection opened.
package de.maxhenkel.voicechat.api.events;

public interface PlayerConnectedEvent extends ServerEvent {
}

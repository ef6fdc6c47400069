// Stand-in for Simple Voice Chat's JoinGroupEvent (not the real class): a player joined a voice group.
package de.maxhenkel.voicechat.api.events;

public interface JoinGroupEvent extends ServerEvent {
}

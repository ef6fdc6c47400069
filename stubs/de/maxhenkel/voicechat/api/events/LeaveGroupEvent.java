// Stand-in for Simple Voice Chat's LeaveGroupEvent (not the real class): a player left a voice group.
package de.maxhenkel.voicechat.api.events;

public interface LeaveGroupEvent extends ServerEvent {
}

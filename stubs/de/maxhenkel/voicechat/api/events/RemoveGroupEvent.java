// Stand-in for Simple Voice Chat's RemoveGroupEvent (not the real class): a voice group was removed.
package de.maxhenkel.voicechat.api.events;

public interface RemoveGroupEvent extends ServerEvent {
}

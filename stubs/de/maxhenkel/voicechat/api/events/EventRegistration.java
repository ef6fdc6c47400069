// Stand-in for Simple Voice Chat's EventRegistration (not the real class): where a plugin subscribes to events.
package de.maxhenkel.voicechat.api.events;

import java.util.function.Consumer;

public interface EventRegistration {
    <T extends Event> void registerEvent(Class<T> eventClass, Consumer<T> onEvent);
}

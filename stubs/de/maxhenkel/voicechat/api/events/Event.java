// Stand-in for Simple Voice Chat's Event (not the real class): a voice chat event; some can be cancelled.
package de.maxhenkel.voicechat.api.events;

public interface Event {
    /** Cancels the event; false when it cannot be cancelled. */
    boolean cancel();
}

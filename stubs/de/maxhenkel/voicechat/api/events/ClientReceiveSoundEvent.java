// Stand-in for Simple Voice Chat's ClientReceiveSoundEvent (not the real class): audio received on the client.
package de.maxhenkel.voicechat.api.events;

import java.util.UUID;

public interface ClientReceiveSoundEvent extends ClientEvent {
    /** The id of the sound channel (the speaking player for entity sounds). */
    UUID getId();

    short[] getRawAudio();

    interface EntitySound extends ClientReceiveSoundEvent {
        UUID getEntityId();

        boolean isWhispering();
    }

    interface StaticSound extends ClientReceiveSoundEvent {
    }
}

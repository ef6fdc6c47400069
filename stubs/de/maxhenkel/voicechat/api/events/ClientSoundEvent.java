// Stand-in for Simple Voice Chat's ClientSoundEvent (not the real class): the local microphone produced audio.
package de.maxhenkel.voicechat.api.events;

public interface ClientSoundEvent extends ClientEvent {
    boolean isWhispering();

    short[] getRawAudio();
}

// Stand-in for NeoForge's TagsUpdatedEvent (not the real class): posted when tags were (re)loaded,
// on the server from data or on the client from the server's packet.
package net.neoforged.neoforge.event;

import net.neoforged.bus.api.Event;

public class TagsUpdatedEvent extends Event {
    /**
     * No registry access is carried here, unlike NeoForge's getRegistryAccess.
     */
    private final UpdateCause updateCause;

    public TagsUpdatedEvent(UpdateCause updateCause) {
        this.updateCause = updateCause;
    }

    public UpdateCause getUpdateCause() { return updateCause; }

    public enum UpdateCause {
        SERVER_DATA_LOAD,
        CLIENT_PACKET_RECEIVED
    }
}

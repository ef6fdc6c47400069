/*
 * Keeps the client's event photos in a WarpImages.Cache named "event", whose misses send a
 * RequestEventImagePacket for the id; get reads it, receive fills it and registerPreview uses its
 * single preview slot.
 */
package com.solvinix.client;

import com.solvinix.network.RequestEventImagePacket;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;

/** Client cache of event photos, the counterpart of {@link WarpImages} for agenda events. */
public final class EventImages {
    private EventImages() {}

    private static final WarpImages.Cache EVENTS = new WarpImages.Cache("event",
            id -> PacketDistributor.sendToServer(new RequestEventImagePacket(id)));

    /** The photo texture of {@code eventId}, or null while it is not (yet) here. */
    public static ResourceLocation get(UUID eventId) { return EVENTS.get(eventId); }

    /** Stores the PNG bytes of an event's photo, replacing any earlier one. */
    public static void receive(UUID eventId, byte[] png) {
        // Dropping the entry first releases the old texture and clears the asked mark, which
        // receive sets again; so if the new bytes do not decode, the event is left with no photo
        // and get does not request it again.
        EVENTS.invalidate(eventId);
        EVENTS.receive(eventId, png);
    }

    /** Texture of a photo not yet uploaded; replaces the previous preview. Null if unreadable. */
    public static ResourceLocation registerPreview(byte[] png) { return EVENTS.preview(png); }
}

/*
 * Carries one event's image bytes from server to client and hands them to the client image store.
 * The codec writes the event id, then a length-prefixed byte array. Decoding reads them back in
 * the same order and rejects any array longer than 921600 bytes (900 × 1024). handle defers the
 * store update to the client main thread through enqueueWork.
 */
package com.solvinix.network;

import com.solvinix.client.EventImages;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * S→C : l'image d'un Evenement, en reponse a {@link RequestEventImagePacket}.
 */
public record EventImageResponsePacket(UUID eventId, byte[] png) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<EventImageResponsePacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "event_image_response"));

    /** Same 900 KiB cap as the upload (UploadEventPhotoPacket). */
    public static final StreamCodec<RegistryFriendlyByteBuf, EventImageResponsePacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        // The id goes first so the decoder reads it before the variable-length
                        // array that follows.
                        buf.writeUUID(p.eventId);
                        buf.writeByteArray(p.png);
                    },
                    buf -> new EventImageResponsePacket(buf.readUUID(), buf.readByteArray(900 * 1024))
            );

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(EventImageResponsePacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> EventImages.receive(msg.eventId(), msg.png()));
    }
}

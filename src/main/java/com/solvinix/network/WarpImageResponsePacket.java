/*
 * Carries one warp's stored image bytes from server to client, keyed by the warp id. The codec
 * writes the id and a length-prefixed byte array. Decoding rejects arrays longer than 921600 bytes
 * (900 × 1024), the same limit as the event image packet. handle hands the bytes to the client
 * warp image store on the main thread.
 */
package com.solvinix.network;

import com.solvinix.client.WarpImages;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server → Client: the stored image bytes of a warp, answering RequestWarpImagePacket. */
public record WarpImageResponsePacket(UUID warpId, byte[] png) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<WarpImageResponsePacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "warp_image_response"));

    /** Same 921600-byte cap as the upload (UploadWarpPhotoPacket). */
    public static final StreamCodec<RegistryFriendlyByteBuf, WarpImageResponsePacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, v) -> {
                        buf.writeUUID(v.warpId);
                        // writeByteArray prefixes the length, so the reader knows how many bytes
                        // follow before it checks the cap.
                        buf.writeByteArray(v.png);
                    },
                    buf -> new WarpImageResponsePacket(buf.readUUID(),
                            buf.readByteArray(921600))
            );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /** The bytes go to the client's image cache under the warp id that was asked for. */
    public static void handle(WarpImageResponsePacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> WarpImages.receive(msg.warpId(), msg.png()));
    }
}

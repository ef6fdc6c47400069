/*
 * Sends from server to client a town id followed by its request list. The list's wire format
 * belongs entirely to Request.writeList and Request.readList, and handle queues the result for
 * TownNet.onRequests on the main thread.
 */
package com.solvinix.network.town;

import com.solvinix.client.town.TownNet;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server -> client: the requests of a town. */
public record BourgRequestsPacket(int bourgId, List<Request> requests) implements CustomPacketPayload {

    public static final Type<BourgRequestsPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "bourg_requests"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BourgRequestsPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, v) -> {
                        buf.writeInt(v.bourgId());
                        // Request.writeList writes the list after the id, and the decoder calls
                        // Request.readList at the same point.
                        Request.writeList(buf, v.requests());
                    },
                    buf -> new BourgRequestsPacket(buf.readInt(), Request.readList(buf)));

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(BourgRequestsPacket msg, IPayloadContext ctx) {
        // The handoff is queued so TownNet runs on the main thread, not the network thread.
        ctx.enqueueWork(() -> TownNet.onRequests(msg));
    }
}

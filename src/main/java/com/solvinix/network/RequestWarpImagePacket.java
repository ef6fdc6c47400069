/*
 * Lets a client fetch the stored image bytes for one warp, identified by UUID. On the server
 * thread the handler reads the bytes from the warp registry. It sends them only to the requester
 * in a WarpImageResponsePacket. When the registry is unavailable or no image bytes exist, the
 * request gets no reply.
 */
package com.solvinix.network;

import com.solvinix.Ranks;
import com.solvinix.data.WarpRegistry;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client → Server: fetch the stored image bytes for a warp. */
public record RequestWarpImagePacket(UUID warpId) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<RequestWarpImagePacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "request_warp_image"));

    /**
     * Only the warp UUID is carried, written and read as two longs by the buffer's UUID methods.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestWarpImagePacket> STREAM_CODEC =
            StreamCodec.of((buf, value) -> buf.writeUUID(value.warpId()),
                    buf -> new RequestWarpImagePacket(buf.readUUID()));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(RequestWarpImagePacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer p = (ServerPlayer) ctx.player();
            WarpRegistry reg = Ranks.getWarps();
            // While the warp registry is not available, requests are dropped rather than answered.
            if (reg == null) return;
            byte[] png = reg.readImage(msg.warpId());
            // A missing or zero-length image sends nothing, so the client never receives an empty
            // response and must cope with getting no answer.
            if (png == null || png.length == 0) return;
            PacketDistributor.sendToPlayer(p, new WarpImageResponsePacket(msg.warpId(), png));
        });
    }
}

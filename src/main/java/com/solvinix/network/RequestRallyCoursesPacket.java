/*
 * Lets a client ask for the rally course list. The request carries no data. The server drops it
 * without a reply unless the sender passes the permission check. Otherwise it answers only that
 * player with a response built by RallyCoursesResponsePacket.build().
 */
package com.solvinix.network;

import com.solvinix.permission.RanksPermissionHandler;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client → Server: request the rally course list. Needs op level 2 or the ranks.event.manage staff grant. */
public record RequestRallyCoursesPacket() implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<RequestRallyCoursesPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "request_rally_courses"));

    /**
     * The encoder writes nothing and the decoder returns a fresh empty record, so the packet is
     * only a signal.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestRallyCoursesPacket> STREAM_CODEC =
            StreamCodec.of((buf, value) -> {}, buf -> new RequestRallyCoursesPacket());

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(RequestRallyCoursesPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer p = (ServerPlayer) ctx.player();
            // Players who fail the check get no message and no response, so the client cannot tell
            // a refusal from a lost request.
            if (!(p.hasPermissions(2) || RanksPermissionHandler.staffGrants(p, "ranks.event.manage"))) return;
            PacketDistributor.sendToPlayer(p, RallyCoursesResponsePacket.build());
        });
    }
}

/*
 * Handles a client request to teleport to a warp, on the server thread. The warp is looked up by
 * id and handed to TravelService.teleportToWarp, which decides the outcome. On a false result the
 * sender gets a rebuilt warp list, while a successful teleport sends nothing from here.
 */
package com.solvinix.network;

import com.solvinix.Ranks;
import com.solvinix.data.Warp;
import com.solvinix.data.WarpRegistry;
import com.solvinix.events.TravelService;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client → serveur : "je me téléporte au point de téléportation". */
public record VisitWarpPacket(UUID warpId) implements CustomPacketPayload {

    public static final Type<VisitWarpPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "visit_warp"));

    public static final StreamCodec<RegistryFriendlyByteBuf, VisitWarpPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, v) -> buf.writeUUID(v.warpId),
                    buf -> new VisitWarpPacket(buf.readUUID())
            );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(final VisitWarpPacket msg, final IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer p = (ServerPlayer) ctx.player();
            WarpRegistry reg = Ranks.getWarps();
            // Without a registry the request is dropped, and the client gets no reply at all.
            if (reg == null) return;
            // A null lookup result is passed on unchanged; nothing here checks for a missing warp
            // before calling TravelService.
            Warp w = reg.get(msg.warpId);
            // On ne renvoie la liste rafraîchie qu'en cas d'échec.
            if (!TravelService.teleportToWarp(p, w)) {
                PacketDistributor.sendToPlayer(p,
                        WarpsListResponsePacket.buildFor(p));
            }
        });
    }
}

/*
 * Answers a player's request to open or refresh the events page. The empty request makes the
 * server send the player's staff capabilities and then an events list built for that player.
 */
package com.solvinix.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C→S : demande d'ouverture / rafraichissement de la page Evenements.
 *
 * Le serveur repond par un {@link EventsListResponsePacket} construit pour ce joueur.
 */
public record RequestEventsPacket() implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<RequestEventsPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "request_events"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RequestEventsPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {},  // no payload
                    buf -> new RequestEventsPacket()
            );

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(RequestEventsPacket msg, IPayloadContext ctx) {
        // Runs on the server thread via enqueueWork because building the list reads server state.
        ctx.enqueueWork(() -> {
            ServerPlayer p = (ServerPlayer) ctx.player();
            // Capacites staff en premier, puis la liste
            StaffCapsPacket.sendTo(p);
            // Sent after the capabilities so the client already knows which staff actions apply
            // when it renders the list; swapping the two would draw the list before the
            // capabilities arrive.
            PacketDistributor.sendToPlayer(p,
                    EventsListResponsePacket.buildFor(p));
        });
    }
}

/*
 * Handles a client request for one event's image by event id. On the server thread it reads the
 * image bytes from the event registry and, if there are any, sends them back to the requesting
 * player in an image response.
 */
package com.solvinix.network;

import com.solvinix.Ranks;
import com.solvinix.data.EventRegistry;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C→S : demande d'affichage de l'image d'un Evenement.
 * Le serveur lit l'image et la renvoie au joueur via
 * {@link EventImageResponsePacket}. Si l'image est absente ou vide, aucune reponse n'est envoyee.
 */
public record RequestEventImagePacket(UUID eventId) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<RequestEventImagePacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "request_event_image"));

    /**
     * Only the event UUID crosses the wire in this direction; the image bytes travel back in the
     * response.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestEventImagePacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> buf.writeUUID(p.eventId),
                    buf -> new RequestEventImagePacket(buf.readUUID())
            );

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(RequestEventImagePacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer p = (ServerPlayer) ctx.player();
            EventRegistry reg = Ranks.getEvents();
            // With no event registry the request is ignored and no reply is sent.
            if (reg == null) return;
            byte[] png = reg.readImage(msg.eventId);
            // Both null and a zero-length array mean there is no image, so asking for such an
            // event produces no packet back.
            if (png == null || png.length == 0) {
                // Pas d'image : rien a envoyer.
                return;
            }
            // The event id is echoed back with the bytes so the client can match the image to the
            // event it asked for.
            PacketDistributor.sendToPlayer(p,
                    new EventImageResponsePacket(msg.eventId, png));
        });
    }
}

/*
 * Handles a client request to travel to an event by id, on the server thread. A known event goes
 * to EventVisit.go, and the sender then receives a rebuilt event list. An unknown id is offered in
 * turn to the town rivalry and town war-end guide cards. The player gets the "no longer exists"
 * message only if both decline. A missing event registry drops the request silently.
 */
package com.solvinix.network;

import com.solvinix.Ranks;
import com.solvinix.data.EventRegistry;
import com.solvinix.data.GameEvent;
import com.solvinix.events.EventVisit;
import com.solvinix.town.TownRivalries;
import com.solvinix.town.TownWarEnd;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client → serveur : "je veux me téléporter à cet événement". */
public record VisitEventPacket(UUID eventId) implements CustomPacketPayload {

    public static final Type<VisitEventPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "visit_event"));

    public static final StreamCodec<RegistryFriendlyByteBuf, VisitEventPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, v) -> buf.writeUUID(v.eventId),
                    buf -> new VisitEventPacket(buf.readUUID())
            );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(final VisitEventPacket msg, final IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer p = (ServerPlayer) ctx.player();
            EventRegistry reg = Ranks.getEvents();
            if (reg == null) return;
            // The same id field is also used for guide cards, so a null lookup is checked against
            // them before it is reported as a stale event.
            GameEvent e = reg.get(msg.eventId);
            if (e == null) {
                // Pas un événement : peut-être une carte du guide
                // (rivalité ou fin de guerre de ville).
                if (TownRivalries.guideCard(p, msg.eventId)
                        || TownWarEnd.guideCard(p, msg.eventId)) return;

                p.sendSystemMessage(Component.literal("[Ranks] ")
                        .withStyle(ChatFormatting.GRAY)
                        .append(Component.literal("Cet evenement n'existe plus.")
                                .withStyle(ChatFormatting.RED)));
                return;
            }
            EventVisit.go(p, e);

            // Rafraîchit la liste.
            PacketDistributor.sendToPlayer(p,
                    EventsListResponsePacket.buildFor(p));
        });
    }
}

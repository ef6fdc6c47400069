package com.solvinix.network;

import com.solvinix.Ranks;
import com.solvinix.data.EventRegistry;
import com.solvinix.data.GameEvent;
import com.solvinix.events.HappeningScheduler;
import com.solvinix.moderation.StaffAudit;
import com.solvinix.permission.RanksPermissionHandler;
import com.solvinix.town.TownRivalries;
import com.solvinix.town.TownWarEnd;

import java.util.Locale;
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

/**
 * Supprime un evenement communautaire depuis le panel admin. Une bataille de villages est
 * refusee ; une joute village-vs-village est annulee. L'agenda du demandeur est renvoye apres coup.
 */
public record DeleteEventPacket(UUID eventId) implements CustomPacketPayload {
    public static final Type<DeleteEventPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "delete_event"));
    public static final StreamCodec<RegistryFriendlyByteBuf, DeleteEventPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, v) -> buf.writeUUID(v.eventId),
                    buf -> new DeleteEventPacket(buf.readUUID())
            );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * Runs on the server thread. The checks go in order: permission, registry, town war card,
     * rivalry joust, then a plain event. Only a plain GameEvent reaches the removal and audit
     * below.
     */
    public static void handle(DeleteEventPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer p = (ServerPlayer) ctx.player();
            // OP niveau 2 OU la permission fine ranks.event.manage.
            if (!p.hasPermissions(2)
                    && !RanksPermissionHandler.staffGrants(p, "ranks.event.manage")) {
                // A refusal only answers with a result message. The agenda is not resent, because
                // nothing changed.
                StaffResultPacket.send(p, false, "Permission refusee (ranks.event.manage).");
                return;
            }
            EventRegistry reg = Ranks.getEvents();
            // With no registry loaded, the handler stops silently: no result message and no
            // refresh.
            if (reg == null) return;
            // The id may name a GameEvent, a town war card or a rivalry joust card. The later
            // checks run only when this lookup fails.
            GameEvent e = reg.get(msg.eventId);
            // Une bataille de villages n'est PAS un "GameEvent" qu'on efface d'un clic : la guerre
            // se regle dans son propre registre (paix / reddition), ou par un admin.
            if (e == null && TownWarEnd.isCard(msg.eventId)) {
                StaffResultPacket.send(p, false,
                        "Une bataille de villages ne s'annule pas depuis l'Agenda : la guerre se"
                        + " regle dans son registre (paix, reddition) ou par un admin.");
                return;
            }
            // Sinon : une joute village-vs-village n'est pas un GameEvent non plus ;
            // on tente de l'annuler cote rivalites.
            if (e == null && TownRivalries.staffCancelCard(p, msg.eventId)) {
                StaffResultPacket.send(p, true, "Joute annulee.");
                // The joust left the agenda, so the requester gets a fresh list just as after a
                // normal delete.
                PacketDistributor.sendToPlayer(p, EventsListResponsePacket.buildFor(p));
                return;
            }
            // Reached when the id is neither an event, a war card nor a joust that rivalries could
            // cancel.
            if (e == null) {
                StaffResultPacket.send(p, false, "Cet evenement n'existe plus.");
                return;
            }
            // The scheduler is told first, while the event is still in the registry.
            HappeningScheduler.onEventDeleted(e);
            reg.remove(msg.eventId);
            // Audit : qui a supprime quoi.
            StaffAudit.record(p.getUUID(), p.getName().getString(), null, "",
                    "event_delete",
                    "« " + (e.title == null ? "" : e.title) + " » ("
                            + e.type.name().toLowerCase(java.util.Locale.ROOT) + ", "
                            + e.state.name().toLowerCase(java.util.Locale.ROOT) + ")", "panel");
            // A null title shows as an empty string here, in the audit line and in the chat
            // message alike.
            StaffResultPacket.send(p, true, "Evenement supprime : "
                    + (e.title == null ? "" : e.title));
            p.sendSystemMessage(Component.literal("[Ranks] ").withStyle(ChatFormatting.GRAY)
                    .append(Component.literal("Evenement supprime : ")
                            .withStyle(ChatFormatting.YELLOW))
                    .append(Component.literal(e.title == null ? "" : e.title)
                            .withStyle(ChatFormatting.WHITE)));
            // Rafraichit le panel du demandeur.
            PacketDistributor.sendToPlayer(p, EventsListResponsePacket.buildFor(p));
        });
    }
}

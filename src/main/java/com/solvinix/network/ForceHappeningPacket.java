/*
 * Lets a staff client ask the server to start a happening at once, optionally of a requested kind.
 * The handler checks permission and calls HappeningScheduler.forceSpawn. On success it logs to the
 * staff audit, replies through StaffResultPacket and refreshes the requester's events list.
 */
package com.solvinix.network;

import com.solvinix.events.HappeningScheduler;
import com.solvinix.moderation.StaffAudit;
import com.solvinix.permission.RanksPermissionHandler;

import net.minecraft.ChatFormatting;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Staff : force le lancement d'un happening. [kind] optionnel demande un type
 *  précis. Permission dédiée. */
public record ForceHappeningPacket(String kind) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<ForceHappeningPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "force_happening"));

    /**
     * Both sides limit kind to 32 characters; an empty string requests no particular kind.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ForceHappeningPacket> STREAM_CODEC =
            StreamCodec.of((buf, v) -> buf.writeUtf(v.kind(), 32),
                           buf -> new ForceHappeningPacket(buf.readUtf(32)));

    /**
     * The no-argument form sends an empty kind.
     */
    public ForceHappeningPacket() { this(""); }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(ForceHappeningPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer p = (ServerPlayer) ctx.player();
            // Operator level 2 or the ranks.event.manage staff grant is enough. Otherwise the
            // request stops here with a failure reply, and nothing is spawned or audited.
            if (!p.hasPermissions(2) && !RanksPermissionHandler.staffGrants(p, "ranks.event.manage")) {
                StaffResultPacket.send(p, false, "Permission refusee (ranks.event.manage)."); return;
            }
            boolean ok = HappeningScheduler.forceSpawn(p.server, msg.kind());
            if (ok) {
                StaffAudit.record(p.getUUID(), p.getName().getString(), null, "", "event_force",
                        "happening lance" + (msg.kind().isEmpty() ? "" : " (" + msg.kind() + ")"), "panel");
                StaffResultPacket.send(p, true, "Happening lance.");
                // Sends a fresh events list built for the requester, so the panel receives the
                // updated list.
                PacketDistributor.sendToPlayer(p, EventsListResponsePacket.buildFor(p));
            } else {
                // On failure the same text goes both to chat and to the staff result reply.
                String m = "Impossible de lancer un happening : type inconnu, personne en ligne, ou un happening deja en cours.";
                p.sendSystemMessage(Component.literal("[Ranks] ").withStyle(ChatFormatting.GRAY)
                        .append(Component.literal(m).withStyle(ChatFormatting.RED)));
                StaffResultPacket.send(p, false, m);
            }
        });
    }
}

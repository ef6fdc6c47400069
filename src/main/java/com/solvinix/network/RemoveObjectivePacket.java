/*
 * Carries one objective id from client to server and, on the server thread, deletes that objective
 * from the catalogue held by the grade loader. The handler requires a staff level of 3 or more. If
 * the id is unknown, it tells the sender in red. Otherwise it removes the entry and writes the
 * objectives to disk. It then rebroadcasts the full rank and objective definitions to every online
 * player and finally tells the sender's client to reopen the objectives manager.
 */
package com.solvinix.network;

import com.solvinix.Ranks;
import com.solvinix.config.ObjectiveDefinition;
import com.solvinix.integration.HudCreatorIntegration;
import com.solvinix.moderation.StaffPerms;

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
 * C→S : Supprime un objectif dans le catalogue.
 */
public record RemoveObjectivePacket(String objectiveId) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<RemoveObjectivePacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("ranks", "remove_objective"));

    /**
     * The id travels as a single UTF string, and write and read must stay in step: any field added
     * on one side needs the same position on the other.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RemoveObjectivePacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> p.write(buf),
            RemoveObjectivePacket::read
    );

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public void write(RegistryFriendlyByteBuf buf) { buf.writeUtf(objectiveId); }

    public static RemoveObjectivePacket read(RegistryFriendlyByteBuf buf) {
        return new RemoveObjectivePacket(buf.readUtf());
    }

    public static void handle(RemoveObjectivePacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer admin = (ServerPlayer) ctx.player();
            if (StaffPerms.level(admin) < 3) return;
            // Looked up before removal so the confirmation message can quote the display name,
            // which cannot be fetched once removeObjective has run.
            ObjectiveDefinition obj = Ranks.getGradeLoader().getObjectiveById(msg.objectiveId());
            if (obj == null) {
                admin.sendSystemMessage(Component
                        .literal("Objectif introuvable: " + msg.objectiveId()).withStyle(ChatFormatting.RED));
                return;
            }
            Ranks.getGradeLoader().removeObjective(msg.objectiveId());
            // Saved before the broadcast so the file on disk matches the definitions that clients
            // are about to receive.
            Ranks.getGradeLoader().saveObjectivesToDisk();
            admin.sendSystemMessage(Component
                    .literal("[Ranks] Objectif supprime: " + obj.displayName())
                    .withStyle(ChatFormatting.YELLOW));

            // Diffuse la sync à tous + rafraîchit l'admin
            SyncRankDefinitionsPacket packet = new SyncRankDefinitionsPacket(
                    Ranks.getGradeLoader().getGrades(),
                    Ranks.getGradeLoader().getAllObjectives(),
                    HudCreatorIntegration.isAvailable()
            );
            // Every online player, the sender included, receives the same snapshot, so each
            // client's cached definitions lose the removed objective.
            for (ServerPlayer p : admin.server.getPlayerList().getPlayers()) {
                PacketDistributor.sendToPlayer(p, packet);
            }
            // Sent after the sync packet so the reopened screen is built from the updated
            // definitions.
            PacketDistributor.sendToPlayer(admin, new OpenManageObjectivesPacket());
        });
    }
}

/*
 * Client-to-server request that creates a new objective from the management menu. On the main
 * thread, the handler requires staff level 3 or more, checks that the grade exists and that the
 * objective ID is unused, then adds the objective and saves the objectives to disk. It then
 * resends the full grade and objective definitions to every online player and asks the sender's
 * client to reopen the management menu. A failed check tells the sender in red chat and returns
 * before anything is changed.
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
 * C2S : ajoute un nouvel objectif depuis le menu de gestion.
 * Vérifie le niveau staff, valide l'ID, ajoute à la volée et sauvegarde.
 */
public record AddObjectivePacket(String id, String displayName, String description, String gradeId)
        implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<AddObjectivePacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "add_objective"));

    public static final StreamCodec<RegistryFriendlyByteBuf, AddObjectivePacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, val) -> val.write(buf),
                    buf -> AddObjectivePacket.read(buf)
            );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

    public void write(RegistryFriendlyByteBuf buf) {
        // All four strings use writeUtf's default length limit, and read must take them back in
        // this same order.
        buf.writeUtf(id);
        buf.writeUtf(displayName);
        buf.writeUtf(description);
        buf.writeUtf(gradeId);
    }

    public static AddObjectivePacket read(RegistryFriendlyByteBuf buf) {
        // Arguments are evaluated left to right, so the four reads follow write's order: id, name,
        // description, grade.
        return new AddObjectivePacket(buf.readUtf(), buf.readUtf(), buf.readUtf(), buf.readUtf());
    }

    public static void handle(AddObjectivePacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer admin = (ServerPlayer) ctx.player();
            // A request from below level 3 is dropped silently, with no message sent back.
            if (StaffPerms.level(admin) < 3) return;

            // Valider que le grade existe
            int gradeIndex = com.solvinix.Ranks.getGradeLoader().getGradeIndexById(msg.gradeId());
            // A negative index means the grade loader does not know the grade ID.
            if (gradeIndex < 0) {
                admin.sendSystemMessage(Component.literal("Grade inconnu: " + msg.gradeId()).withStyle(ChatFormatting.RED));
                return;
            }

            // Vérifier que l'ID n'existe pas déjà
            if (com.solvinix.Ranks.getGradeLoader().getObjectiveById(msg.id()) != null) {
                admin.sendSystemMessage(Component.literal("Un objectif avec l'ID '" + msg.id() + "' existe deja.").withStyle(ChatFormatting.RED));
                return;
            }

            // Créer et ajouter
            ObjectiveDefinition newObj = new ObjectiveDefinition(msg.id(), msg.displayName(), msg.description(), msg.gradeId());
            // The objective is added in memory first and then saved, so the saved file includes
            // the new entry.
            com.solvinix.Ranks.getGradeLoader().addObjective(newObj);
            com.solvinix.Ranks.getGradeLoader().saveObjectivesToDisk();

            admin.sendSystemMessage(Component.literal("[Ranks] Objectif ajoute: " + msg.displayName() + " [" + msg.gradeId() + "]").withStyle(ChatFormatting.GREEN));

            // Re-sync à tous les joueurs
            SyncRankDefinitionsPacket sync = new SyncRankDefinitionsPacket(com.solvinix.Ranks.getGradeLoader().getGrades(), com.solvinix.Ranks.getGradeLoader().getAllObjectives(), HudCreatorIntegration.isAvailable());
            // Every online player receives the sync, including the staff member who sent the
            // request.
            for (ServerPlayer p : admin.server.getPlayerList().getPlayers()) {
                PacketDistributor.sendToPlayer(p, sync);
            }

            // Rouvrir le menu de gestion
            PacketDistributor.sendToPlayer(admin, new OpenManageObjectivesPacket());
        });
    }
}

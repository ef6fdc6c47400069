/*
 * Lets an operator mark or unmark one objective of a target player from the client. On the server,
 * handle checks for permission level 2 and resolves the objective and the target's rank data. It
 * then applies the change, notifies BelvedereService, syncs the target if online, and sends the
 * refreshed objective list back to the operator.
 */
package com.solvinix.network;

import com.solvinix.Ranks;
import com.solvinix.config.ObjectiveDefinition;
import com.solvinix.data.PlayerRankData;
import com.solvinix.events.BelvedereService;

import java.util.HashSet;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → Server: toggle a specific objective for a player (admin only).
 */
public record ToggleObjectivePacket(UUID targetUuid, String objectiveId, boolean validate) implements CustomPacketPayload {

    public static final Type<ToggleObjectivePacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("ranks", "toggle_objective"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ToggleObjectivePacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> packet.write(buf),
            buf -> read(buf));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void write(RegistryFriendlyByteBuf buf) {
        buf.writeUUID(targetUuid);
        buf.writeUtf(objectiveId);
        buf.writeBoolean(validate);
    }

    public static ToggleObjectivePacket read(RegistryFriendlyByteBuf buf) {
        return new ToggleObjectivePacket(buf.readUUID(), buf.readUtf(), buf.readBoolean());
    }

    public static void handle(ToggleObjectivePacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // The handler runs on the server, so the sender is a ServerPlayer; anyone below
            // permission level 2 gets a red denial and nothing changes.
            ServerPlayer admin = (ServerPlayer) ctx.player();
            if (!admin.hasPermissions(2)) {
                admin.sendSystemMessage(Component.literal("Permission denied.").withStyle(
                        net.minecraft.ChatFormatting.RED));
                return;
            }

            // An unknown objective id, or a target without stored rank data, ends the request
            // silently with no reply to the admin.
            ObjectiveDefinition obj = Ranks.getGradeLoader().getObjectiveById(msg.objectiveId());
            if (obj == null) return;

            PlayerRankData data = Ranks.getDatabase().get(msg.targetUuid());
            if (data == null) return;

            // Both branches update the stored data first and then notify BelvedereService with the
            // same target and objective id.
            if (msg.validate()) {
                data.validateObjective(msg.objectiveId());
                BelvedereService.onObjectiveValidated(msg.targetUuid(), msg.objectiveId());
            } else {
                data.unvalidateObjective(msg.objectiveId());
                BelvedereService.onObjectiveUnvalidated(msg.targetUuid(), msg.objectiveId());
            }

            // Sync the updated player data
            ServerPlayer targetPlayer = admin.server.getPlayerList().getPlayer(msg.targetUuid());
            // Only an online target receives the fresh SyncPlayerRankPacket, and the chat notice
            // is sent only on validation. The admin's refreshed list below is sent whether or not
            // the target is online.
            if (targetPlayer != null) {
                PacketDistributor.sendToPlayer(targetPlayer, SyncPlayerRankPacket.create(data));
                if (msg.validate()) {
                    targetPlayer.sendSystemMessage(Component.literal("[Ranks] ").withStyle(
                                    net.minecraft.ChatFormatting.GRAY)
                            .append(Component.literal("Objectif valide : ").withStyle(
                                    net.minecraft.ChatFormatting.GREEN))
                            .append(Component.literal(obj.displayName()).withStyle(
                                    net.minecraft.ChatFormatting.WHITE)));
                }
            }

            // Re-send the objectives list to the admin so they see the updated state
            PacketDistributor.sendToPlayer(admin, new OpenAdminObjectivesPacket(
                    msg.targetUuid(), data.getPlayerName(), data.getGradeIndex(),
                    new HashSet<>(data.getValidatedObjectives())));
        });
    }
}

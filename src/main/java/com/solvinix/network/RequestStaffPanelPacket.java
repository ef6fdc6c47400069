/*
 * Opens the moderation panel for a client and passes along a free-text query string. On the server
 * thread the sender's ranks.mod.panel permission is checked through StaffPerms. A refused player
 * gets a red chat message instead of a silent drop. An allowed player first receives a staff
 * capabilities packet and then a panel response built from the player, the server and the query.
 */
package com.solvinix.network;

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
 * Client → Server : ouvre le panneau de modération. Réservé aux exécutants ayant la permission
 * {@code ranks.mod.panel}. Répond avec un {@link StaffPanelResponsePacket}.
 */
public record RequestStaffPanelPacket(String query) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<RequestStaffPanelPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "request_staff_panel"));

    /**
     * The query is the only payload, written and read as a UTF string, so the client must always
     * send a non-null value, even if empty.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestStaffPanelPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, value) -> buf.writeUtf(value.query()),
                    buf -> new RequestStaffPanelPacket(buf.readUtf()));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(RequestStaffPanelPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) ctx.player();
            if (!StaffPerms.can(player, "ranks.mod.panel")) {
                player.sendSystemMessage(Component.literal(
                        "Permission refusee (ranks.mod.panel).")
                        .withStyle(ChatFormatting.RED));
                // Returns right after the refusal message, so no capabilities or panel data reach
                // an unauthorised player.
                return;
            }
            // Sync the client's delegation capabilities first.
            StaffCapsPacket.sendTo(player);
            // This is sent after StaffCapsPacket.sendTo on the same connection, so the
            // capabilities arrive before the panel that may rely on them.
            PacketDistributor.sendToPlayer(player,
                    StaffPanelResponsePacket.buildFor(player, player.server, msg.query()));
        });
    }
}

/*
 * Turns a staff request for a player's inspection sheet into a response. On the server thread, the
 * handler lets through operators at permission level 2 and players granted ranks.mod.history. It
 * loads the target's profile even if that player is offline. It then replies with the staff
 * capabilities followed by the sheet, or with a red chat message if the profile is missing.
 */
package com.solvinix.network;

import com.solvinix.Ranks;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.RanksDatabase;
import com.solvinix.permission.RanksPermissionHandler;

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
 * C→S : le serveur verifie la permission (op ou node ranks.mod.history) puis
 * construit la fiche d'inspection.
 */
public record RequestInspectPacket(UUID targetUuid) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<RequestInspectPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "request_inspect"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RequestInspectPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> buf.writeUUID(p.targetUuid()),
            buf -> new RequestInspectPacket(buf.readUUID())
    );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(RequestInspectPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) ctx.player();
            // Anyone failing both checks is dropped without any message, unlike the
            // missing-profile case below.
            if (!player.hasPermissions(2) && !RanksPermissionHandler.staffGrants(player, "ranks.mod.history")) return;
            RanksDatabase db = Ranks.getDatabase();
            // loadOffline lets staff inspect a player who is not online; a null database is
            // handled like an unknown profile.
            PlayerRankData data = db != null ? db.loadOffline(msg.targetUuid()) : null;
            if (data == null) {
                player.sendSystemMessage(
                        Component.literal("Profil introuvable.")
                                .withStyle(ChatFormatting.RED));
                return;
            }
            StaffCapsPacket.sendTo(player);  // capacites avant la fiche
            // buildFor receives the viewer and the server along with the profile data.
            PacketDistributor.sendToPlayer(player,
                    InspectResponsePacket.buildFor(player, data, player.server));
        });
    }
}

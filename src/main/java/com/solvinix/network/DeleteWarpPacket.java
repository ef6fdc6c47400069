/*
 * Client-to-server request to delete one warp, identified by its UUID. On the server thread, the
 * handler looks the warp up in the warp registry and allows removal only if the sender created it
 * or holds a staff rank in the rank database. It then removes the warp, confirms in chat, and
 * sends the sender a fresh warp list so their panel drops the entry. A missing registry or an
 * unknown warp ends the handler with no message.
 */
package com.solvinix.network;

import com.solvinix.Ranks;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.Warp;
import com.solvinix.data.WarpRegistry;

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
 * Suppression d'un warp. Autorisé pour son créateur ou un joueur ayant lui-même un grade
 * staff.
 */
public record DeleteWarpPacket(UUID warpId) implements CustomPacketPayload {
    /**
     * Channel id ranks:delete_warp; the client must register the same id for the payload to be
     * routed here.
     */
    public static final Type<DeleteWarpPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "delete_warp"));
    /**
     * The wire format is a single UUID, written and read in the same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DeleteWarpPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, v) -> buf.writeUUID(v.warpId),
                    buf -> new DeleteWarpPacket(buf.readUUID())
            );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * Called off the main thread; enqueueWork defers the body so registry and player access happen
     * on the server thread.
     */
    public static void handle(DeleteWarpPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer p = (ServerPlayer) ctx.player();
            WarpRegistry reg = Ranks.getWarps();
            if (reg == null) return;
            Warp w = reg.get(msg.warpId);
            if (w == null) return;
            // If the database or the player's entry is missing, data is null and staff is false,
            // so only the owner check can grant access.
            PlayerRankData data = Ranks.getDatabase() != null
                    ? Ranks.getDatabase().get(p.getUUID()) : null;
            boolean staff = data != null && data.getStaffRank().isStaff();
            if (!w.ownerUuid.equals(p.getUUID()) && !staff) {
                p.sendSystemMessage(Component.literal("[Ranks] ")
                        .withStyle(ChatFormatting.GRAY)
                        .append(Component.literal("Ce warp ne t'appartient pas.")
                                .withStyle(ChatFormatting.RED)));
                return;
            }
            // Reached only by the owner or a staff member. The confirmation reads the name from
            // the already-fetched w, so it still works after removal.
            reg.remove(msg.warpId);
            p.sendSystemMessage(Component.literal("[Ranks] ")
                    .withStyle(ChatFormatting.GRAY)
                    .append(Component.literal("Warp supprime : ")
                            .withStyle(ChatFormatting.YELLOW))
                    .append(Component.literal(w.name).withStyle(ChatFormatting.WHITE)));
            // Rafraichit le panel du demandeur.
            PacketDistributor.sendToPlayer(p, com.solvinix.network.WarpsListResponsePacket.buildFor(p));
        });
    }
}

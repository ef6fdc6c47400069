package com.solvinix.network;

import com.solvinix.Ranks;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * WHAT: Recoit la demande de mise en avant (pin) d'un warp. Verifie que
 *       l'expediteur possede le warp et, pour epingler, possede au moins 750
 *       de reputation. Bascule l'etat pinned (un seul warp epingle par joueur).
 * WHY:  Le controle est fait cote serveur, meme si un client forge le paquet.
 * HOW:  on(c2s "pin_warp", uuid, pin).
 */
public record PinWarpPacket(UUID warpId, boolean pin) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<PinWarpPacket> TYPE =
        new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "pin_warp"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PinWarpPacket> STREAM_CODEC =
        StreamCodec.of(
            (buf, value) -> { buf.writeUUID(value.warpId()); buf.writeBoolean(value.pin()); },
            buf -> new PinWarpPacket(buf.readUUID(), buf.readBoolean())
        );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(PinWarpPacket msg, IPayloadContext ctx) {
        // This runs on the server's main thread, so the warp registry is read and changed without
        // a lock.
        ctx.enqueueWork(() -> {
            ServerPlayer p = (ServerPlayer) ctx.player();
            com.solvinix.data.WarpRegistry reg = Ranks.getWarps();
            if (reg == null) return;
            com.solvinix.data.Warp w = reg.get(msg.warpId());
            // Only the owner can pin or unpin. An unknown id or another owner's warp is dropped
            // with no reply.
            if (w == null || !w.ownerUuid.equals(p.getUUID())) return;

            com.solvinix.data.PlayerRankData data = Ranks.getDatabase() != null
                ? Ranks.getDatabase().get(p.getUUID()) : null;
            // A player with no database record counts as 0 reputation, so pinning is refused but
            // unpinning still works.
            int rep = data != null ? data.getValidatorReputation() : 0;

            if (msg.pin()) {
                // The 750 threshold applies only to pinning. Unpinning is always allowed for the
                // owner.
                if (rep < 750) {
                    p.sendSystemMessage(net.minecraft.network.chat.Component.literal("[Ranks] ")
                        .withStyle(net.minecraft.ChatFormatting.GRAY)
                        .append(net.minecraft.network.chat.Component
                            .literal("Il te faut 750 de reputation pour mettre un warp en vedette.")
                            .withStyle(net.minecraft.ChatFormatting.RED)));
                    return;
                }
                // un seul pinned par joueur -> on demote les autres
                for (com.solvinix.data.Warp other : reg.byOwner(p.getUUID())) {
                    other.pinned = false;
                }
                w.pinned = true;
            } else {
                w.pinned = false;
            }
            // The registry is marked dirty before the explicit save.
            reg.markDirty();
            reg.save();
            p.sendSystemMessage(net.minecraft.network.chat.Component.literal("[Ranks] ")
                .withStyle(net.minecraft.ChatFormatting.GRAY)
                .append(net.minecraft.network.chat.Component.literal(
                    msg.pin() ? "Warp mis en vedette : " : "Warp retire de la vedette : ")
                    .withStyle(net.minecraft.ChatFormatting.GOLD))
                .append(net.minecraft.network.chat.Component.literal(w.name)
                    .withStyle(net.minecraft.ChatFormatting.WHITE)));
            // renvoie la liste des warps pour refleter le pin
            PacketDistributor.sendToPlayer(p, WarpsListResponsePacket.buildFor(p));
        });
    }
}

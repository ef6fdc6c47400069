/*
 * Lets a player ask the server which peers they can currently validate and when their own
 * validator cooldown ends. The request carries no data. On the server thread, the handler reads
 * the sender's rank data and asks the peer-validation service for both values. It answers with a
 * single eligible-targets response.
 */
package com.solvinix.network;

import com.solvinix.Ranks;
import com.solvinix.data.PlayerRankData;
import com.solvinix.promotion.PeerValidationService;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Requête du joueur pour obtenir la liste des cibles validables
 * et l'expiration de son cooldown de validation.
 */
public record RequestEligibleTargetsPacket() implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<RequestEligibleTargetsPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "request_eligible_targets"));

    /**
     * Nothing is written or read; the packet type alone identifies the request.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestEligibleTargetsPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {},
                    buf -> new RequestEligibleTargetsPacket()
            );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(RequestEligibleTargetsPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) ctx.player();
            // If the sender has no rank data, the request is dropped with no reply and no message.
            PlayerRankData data = Ranks.getDatabase().get(player.getUUID());
            if (data == null) return;

            List<PeerValidationService.EligibleTarget> targets =
                    PeerValidationService.getEligibleTargets(data);
            // Computed from the same data as the list and sent in the same response, so the client
            // gets both together.
            long cooldownExpiry = PeerValidationService.getValidatorCooldownExpiry(data);

            PacketDistributor.sendToPlayer(player,
                    new EligibleTargetsResponsePacket(targets, cooldownExpiry));
        });
    }
}

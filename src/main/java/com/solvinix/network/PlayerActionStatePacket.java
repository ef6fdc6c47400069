/*
 * Builds and carries a snapshot of social-action state for a viewer and a target player: the
 * viewer's like quota and likes given today, any pending teleport request from viewer to target,
 * the teleport block texts, and the outcome of the last action. build gathers these values on the
 * server. write and read serialize the fields in the same order, and handle passes the decoded
 * snapshot to PlayerActions.accept on the client thread.
 */
package com.solvinix.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Snapshot de l'état des actions sociales sur un joueur cible : quota de likes,
 * demande de téléportation en attente, motifs de blocage et résultat de la
 * dernière action. Traité côté client par PlayerActions.
 */
public record PlayerActionStatePacket(
        UUID target,
        int likeQuota,
        int likesGivenToday,
        long tpaPendingMs,
        boolean tpaPendingHere,
        String tpaBlock,
        String tpaHereBlock,
        /** Résultat d'une action précédente : RESULT_NONE/RESULT_OK/RESULT_REFUSED. */
        int result,
        String resultText) implements CustomPacketPayload {

    public static final Type<PlayerActionStatePacket> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "player_action_state"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PlayerActionStatePacket> STREAM_CODEC =
        StreamCodec.of((buf, v) -> v.write(buf), PlayerActionStatePacket::read);

    public static final int RESULT_NONE = 0;
    public static final int RESULT_OK = 1;
    public static final int RESULT_REFUSED = 2;

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * The field order must match read. The string fields must be non-null, and each is limited to
     * 256 characters.
     */
    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeUUID(target);
        buf.writeVarInt(likeQuota);
        buf.writeVarInt(likesGivenToday);
        buf.writeVarLong(tpaPendingMs);
        buf.writeBoolean(tpaPendingHere);
        buf.writeUtf(tpaBlock, 256);
        buf.writeUtf(tpaHereBlock, 256);
        // Only the low byte of result is written; the RESULT_* values 0..2 fit.
        buf.writeByte(result);
        buf.writeUtf(resultText, 256);
    }

    private static PlayerActionStatePacket read(RegistryFriendlyByteBuf buf) {
        UUID t = buf.readUUID();
        int q = buf.readVarInt();
        int g = buf.readVarInt();
        long pend = buf.readVarLong();
        boolean here = buf.readBoolean();
        String b1 = buf.readUtf(256);
        String b2 = buf.readUtf(256);
        int res = buf.readByte();
        String txt = buf.readUtf(256);
        return new PlayerActionStatePacket(t, q, g, pend, here, b1, b2, res, txt);
    }

    /**
     * Turns null into an empty string and cuts text to 200 characters, keeping it under the 256
     * limit in write. A 250-character message becomes its first 200 characters.
     */
    private static String cap(String s) {
        if (s == null) return "";
        return s.length() > 200 ? s.substring(0, 200) : s;
    }

    /**
     * The quota comes from PeerValidationService when the viewer has rank data, and from the
     * configured default otherwise. Without data, likes given counts as 0.
     */
    public static PlayerActionStatePacket build(ServerPlayer viewer, UUID target, int result, String resultText) {
        com.solvinix.data.PlayerRankData d = com.solvinix.Ranks.getDatabase() != null
            ? com.solvinix.Ranks.getDatabase().get(viewer.getUUID()) : null;
        int quota = d != null
            ? com.solvinix.promotion.PeerValidationService.dailyLikeQuota(d)
            : com.solvinix.Ranks.getConfig().getPeerValidationDailyLikeQuota();
        int given = d != null
            ? d.getLikesGivenToday(java.time.LocalDate.now().toString())
            : 0;

        ServerPlayer tp = viewer.server.getPlayerList().getPlayer(target);
        boolean present = tp != null && com.solvinix.moderation.VanishService.visibleTo(viewer, target);
        String name = present ? tp.getName().getString() : "";
        String tpa = "Teleportation desactivee";
        String here = "Teleportation desactivee";

        // Only a request sent by the viewer to this target counts. With none pending, the
        // remaining time is 0 and the here flag is false.
        com.solvinix.command.TpaCommand.Pending p = com.solvinix.command.TpaCommand.pendingFrom(viewer.getUUID(), target);
        return new PlayerActionStatePacket(target, quota, given,
            p != null ? p.remainingMs() : 0L,
            p != null && p.here(),
            tpa, here, result, cap(resultText));
    }

    public static void handle(PlayerActionStatePacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> com.solvinix.client.chat.PlayerActions.accept(msg));
    }
}

/*
 * Sends the local player's peer-validation state to the client: reputation, quorum and threshold
 * settings, the daily vote budget and its use, vote costs by phase gap, and like counts. On the
 * server, create gathers these from PlayerRankData, the loaded RanksConfig, the grade loader and
 * PeerValidationService. write and read carry all 29 fields in one fixed order. On the client,
 * handle stores the whole record in ClientRankData on the main thread.
 */
package com.solvinix.network;

import com.solvinix.Ranks;
import com.solvinix.client.ClientRankData;
import com.solvinix.config.GradeLoader;
import com.solvinix.config.RanksConfig;
import com.solvinix.data.PlayerRankData;
import com.solvinix.promotion.PeerValidationService;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → Client : état du système de validation du joueur local
 * (réputation, coûts, quota quotidien...).
 */
public record SyncValidationInfoPacket(
        // --- réputation / quorum ---
        int reputation,
        int reputationThreshold,
        int reputationPenalty,
        int quorum,
        int rejectThreshold,
        int presenceRadius,
        int reciprocityHours,
        int minPhaseDiff,
        int ownPhase,
        // --- budget quotidien ---
        int dailyBudget,
        int pointsUsedToday,
        long nextResetEpochMs,
        boolean isStaff,
        // --- coûts de vote ---
        int costFarGap,
        int costMidGap,
        int costFar,
        int costMid,
        int costNear,
        int maxPhasesBelow,
        // --- extras ---
        int costAboveFarGap,
        int costAboveMid,
        int costAboveFar,
        int repRegen,
        int repRegenBelow,
        int likes,
        int rejectionPenalty,
        // --- likes & réputation ---
        int likeQuota,
        int likesGivenToday,
        int maxReputation
) implements CustomPacketPayload {

    public static final Type<SyncValidationInfoPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("ranks", "sync_validation_info"));

    /**
     * write and read must both follow the record's component order, since nothing in the stream
     * labels the fields.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncValidationInfoPacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> packet.write(buf),
            SyncValidationInfoPacket::read);

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * Every field is an int except nextResetEpochMs, a long in 12th place, and isStaff, a boolean
     * in 13th place; read must use the matching calls at those same positions.
     */
    public void write(RegistryFriendlyByteBuf buf) {
        buf.writeInt(reputation);
        buf.writeInt(reputationThreshold);
        buf.writeInt(reputationPenalty);
        buf.writeInt(quorum);
        buf.writeInt(rejectThreshold);
        buf.writeInt(presenceRadius);
        buf.writeInt(reciprocityHours);
        buf.writeInt(minPhaseDiff);
        buf.writeInt(ownPhase);
        buf.writeInt(dailyBudget);
        buf.writeInt(pointsUsedToday);
        buf.writeLong(nextResetEpochMs);
        buf.writeBoolean(isStaff);
        buf.writeInt(costFarGap);
        buf.writeInt(costMidGap);
        buf.writeInt(costFar);
        buf.writeInt(costMid);
        buf.writeInt(costNear);
        buf.writeInt(maxPhasesBelow);
        buf.writeInt(costAboveFarGap);
        buf.writeInt(costAboveMid);
        buf.writeInt(costAboveFar);
        buf.writeInt(repRegen);
        buf.writeInt(repRegenBelow);
        buf.writeInt(likes);
        buf.writeInt(rejectionPenalty);
        buf.writeInt(likeQuota);
        buf.writeInt(likesGivenToday);
        buf.writeInt(maxReputation);
    }

    public static SyncValidationInfoPacket read(RegistryFriendlyByteBuf buf) {
        // Java evaluates arguments left to right, so the buffer is read in exactly the order write
        // produced it, with readLong and readBoolean at positions 12 and 13.
        return new SyncValidationInfoPacket(
                buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt(),
                buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt(),
                buf.readInt(), buf.readInt(), buf.readInt(), buf.readLong(),
                buf.readBoolean(), buf.readInt(), buf.readInt(), buf.readInt(),
                buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt(),
                buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt(),
                buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt(),
                buf.readInt());
    }

    /**
     * The reciprocity window is sent in whole hours, rounded to nearest: 5 400 000 ms / 3 600 000
     * = 1.5, which gives 2. The last argument, maxReputation, is always the constant 1000.
     */
    public static SyncValidationInfoPacket create(PlayerRankData data) {
        RanksConfig cfg = Ranks.getConfig();
        GradeLoader loader = Ranks.getGradeLoader();
        // Phase of the player's current grade, or 0 when no grade loader exists or the grade index
        // falls outside 0 to gradeCount - 1.
        int phase = (loader != null && data.getGradeIndex() >= 0
                && data.getGradeIndex() < loader.getGradeCount())
                ? loader.getGrade(data.getGradeIndex()).phase() : 0;
        boolean staff = data.getStaffRank().isStaff();
        // The date uses the JVM default zone. Its ISO yyyy-MM-dd string is the day key for both
        // votes used and likes given today, so both counts refer to the same day.
        java.time.LocalDate today = java.time.LocalDate.now();
        int used = data.getVotesUsedToday(today.toString());
        // Arguments must follow the record component order exactly; swapping two int arguments
        // would still compile and would show the wrong value on the client.
        return new SyncValidationInfoPacket(
                data.getValidatorReputation(),
                cfg.getPeerValidationReputationThreshold(),
                cfg.getPeerValidationReputationPenalty(),
                cfg.getPeerValidationQuorum(),
                cfg.getPeerValidationRejectThreshold(),
                (int) cfg.getPeerValidationPresenceRadius(),
                (int) Math.round(cfg.getPeerValidationReciprocityWindowMs() / 3_600_000D),
                cfg.getPeerValidationMinPhaseDiff(),
                phase,
                PeerValidationService.dailyBudget(data),
                used,
                PeerValidationService.nextDailyResetEpochMs(),
                staff,
                cfg.getPeerValidationCostFarGap(),
                cfg.getPeerValidationCostMidGap(),
                cfg.getPeerValidationCostFar(),
                cfg.getPeerValidationCostMid(),
                cfg.getPeerValidationCostNear(),
                cfg.getPeerValidationMaxPhasesBelow(),
                cfg.getPeerValidationCostAboveFarGap(),
                cfg.getPeerValidationCostAboveMid(),
                cfg.getPeerValidationCostAboveFar(),
                cfg.getPeerValidationReputationDailyRegen(),
                cfg.getPeerValidationReputationRegenBelow(),
                data.getLikes(),
                cfg.getPeerValidationRejectionPenalty(),
                PeerValidationService.dailyLikeQuota(data),
                data.getLikesGivenToday(today.toString()),
                1000);
    }

    /**
     * Stores the whole record at once on the client main thread instead of copying fields one by
     * one.
     */
    public static void handle(SyncValidationInfoPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> ClientRankData.setValidationInfo(msg));
    }
}

/*
 * Carries the local player's own rank state from server to client: grade index, VIP and staff rank
 * ordinals, one value per StatType, validated objectives, seconds left on each submission
 * cooldown, civisme score, event badges and cosmetic unlocks. On the server, create builds an
 * instance from PlayerRankData. The STREAM_CODEC calls write and read, which must keep the same
 * field order. On the client, handle applies the result to ClientRankData. Stats travel as a bare
 * array indexed by StatType order, so both sides rely on that enum order.
 */
package com.solvinix.network;

import com.solvinix.client.ClientRankData;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.StatType;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → Client: sync a player's own rank data.
 * Contains current grade, VIP/staff ranks, stats, and objective states.
 */
public record SyncPlayerRankPacket(
        int gradeIndex,
        int vipTierOrdinal,
        int staffRankOrdinal,
        long[] stats,
        Set<String> validatedObjectives,
        Map<String, Integer> submittedRemaining,
        int civismeScore,
        Map<String, Integer> eventBadges,
        /** Ids des récompenses cosmétiques effectivement débloquées. */
        Set<String> cosmeticUnlocks
) implements CustomPacketPayload {

    public static final Type<SyncPlayerRankPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("ranks", "sync_player_rank"));

    /**
     * Delegates to write and read, so any field added to the record has to be added to both, at
     * the same position.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncPlayerRankPacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> packet.write(buf),
            buf -> read(buf));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Fields go out in a fixed order, and each collection is preceded by its int size so read
     * knows how many elements follow; an empty collection is sent as just a 0.
     */
    public void write(RegistryFriendlyByteBuf buf) {
        buf.writeInt(gradeIndex);
        buf.writeInt(vipTierOrdinal);
        buf.writeInt(staffRankOrdinal);
        buf.writeInt(stats.length);
        for (long stat : stats) {
            buf.writeLong(stat);
        }
        buf.writeInt(validatedObjectives.size());
        for (String id : validatedObjectives) {
            buf.writeUtf(id);
        }
        buf.writeInt(submittedRemaining.size());
        for (Map.Entry<String, Integer> e : submittedRemaining.entrySet()) {
            buf.writeUtf(e.getKey());
            buf.writeInt(e.getValue());
        }
        buf.writeInt(civismeScore);
        buf.writeInt(eventBadges.size());
        for (Map.Entry<String, Integer> e : eventBadges.entrySet()) {
            buf.writeUtf(e.getKey());
            buf.writeInt(e.getValue());
        }
        buf.writeInt(cosmeticUnlocks.size());
        for (String u : cosmeticUnlocks) {
            buf.writeUtf(u);
        }
    }

    /**
     * Mirrors write field for field; reading in any other order would misalign every later value.
     */
    public static SyncPlayerRankPacket read(RegistryFriendlyByteBuf buf) {
        int gradeIndex = buf.readInt();
        int vipTierOrdinal = buf.readInt();
        int staffRankOrdinal = buf.readInt();
        int count = buf.readInt();
        long[] stats = new long[count];
        for (int i = 0; i < count; i++) {
            stats[i] = buf.readLong();
        }
        int objCount = buf.readInt();
        // Objectives and submissions land in hash-based collections, so their client-side
        // iteration order can differ from the server's; badges and unlocks use linked collections
        // and keep the order they were written in.
        Set<String> objectives = new HashSet<>();
        for (int i = 0; i < objCount; i++) {
            objectives.add(buf.readUtf());
        }
        int subCount = buf.readInt();
        Map<String, Integer> submitted = new java.util.HashMap<>();
        for (int i = 0; i < subCount; i++) {
            String id = buf.readUtf();
            submitted.put(id, buf.readInt());
        }
        int civismeScore = buf.readInt();
        int badgeCount = buf.readInt();
        Map<String, Integer> badges = new java.util.LinkedHashMap<>();
        for (int i = 0; i < badgeCount; i++) {
            String id = buf.readUtf();
            badges.put(id, buf.readInt());
        }
        int unlockCount = buf.readInt();
        Set<String> unlocks = new java.util.LinkedHashSet<>();
        for (int i = 0; i < unlockCount; i++) {
            unlocks.add(buf.readUtf());
        }
        return new SyncPlayerRankPacket(gradeIndex, vipTierOrdinal, staffRankOrdinal, stats, objectives, submitted, civismeScore, badges, unlocks);
    }

    /**
     * Server-side snapshot that copies stats by StatType position and wraps the objective set,
     * badge map and unlock set in new collections, so later changes to those source collections do
     * not alter the packet.
     */
    public static SyncPlayerRankPacket create(PlayerRankData data) {
        StatType[] types = StatType.values();
        long[] stats = new long[types.length];
        for (int i = 0; i < types.length; i++) {
            stats[i] = data.getStat(types[i]);
        }
        // Convert each submission's cooldown into "seconds remaining".
        Map<String, Integer> submitted = new java.util.HashMap<>();
        // Cooldown length in ms; with no config loaded it is 0, which forces every remaining time
        // below to 0.
        long ttlMs = com.solvinix.Ranks.getConfig() != null
                ? com.solvinix.Ranks.getConfig().getVerificationCallCooldownSeconds() * 1000L : 0L;
        long now = System.currentTimeMillis();
        for (Map.Entry<String, PlayerRankData.Submission> e : data.getSubmissions().entrySet()) {
            PlayerRankData.Submission s = e.getValue();
            int rem = 0;
            // A calledAt of 0 or less means no call has been recorded. Example: a 60 s cooldown
            // and a call made 15 500 ms ago give left = 44 500 and rem = 44, since the division
            // truncates; an expired cooldown is clamped to 0.
            if (s.calledAt > 0 && ttlMs > 0) {
                long left = (s.calledAt + ttlMs) - now;
                rem = left > 0 ? (int)(left / 1000L) : 0;
            }
            submitted.put(e.getKey(), rem);
        }
        return new SyncPlayerRankPacket(
                data.getGradeIndex(),
                data.getVipTier().ordinal(),
                data.getStaffRank().ordinal(),
                stats,
                new HashSet<>(data.getValidatedObjectives()),
                submitted,
                data.getCivismeScore(),
                new java.util.LinkedHashMap<>(data.getEventBadges()),
                new java.util.LinkedHashSet<>(data.getCosmeticUnlocks()));
    }

    /**
     * enqueueWork moves the update onto the client main thread, so ClientRankData and the
     * Minecraft instance are never touched from the network thread.
     */
    public static void handle(SyncPlayerRankPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ClientRankData.setGradeIndex(msg.gradeIndex());
            ClientRankData.setOwnVipTier(com.solvinix.data.VipTier.fromOrdinal(msg.vipTierOrdinal()));
            ClientRankData.setOwnStaffRank(com.solvinix.data.StaffRank.fromOrdinal(msg.staffRankOrdinal()));

            StatType[] types = StatType.values();
            // Copies only as many stats as both sides have, so a length mismatch between the sent
            // array and the local StatType enum skips the extras instead of throwing.
            for (int i = 0; i < Math.min(types.length, msg.stats().length); i++) {
                ClientRankData.setStat(types[i], msg.stats()[i]);
            }
            ClientRankData.setValidatedObjectives(msg.validatedObjectives());
            ClientRankData.setOwnSubmitted(msg.submittedRemaining());
            ClientRankData.setOwnCivisme(msg.civismeScore());
            ClientRankData.setOwnEventBadges(msg.eventBadges());
            // Let the ETA estimate react to the new rank data.
            com.solvinix.client.onboarding.GradeEta.onRankSync();
            ClientRankData.setOwnUnlocks(msg.cosmeticUnlocks());
            // Bumped after all own-data setters, so a version change is only signalled once these
            // fields are written.
            ClientRankData.bumpVersion();

            // Also update the player cache for self
            Minecraft mc = Minecraft.getInstance();
            // The per-UUID cache is only updated when a local player exists; the own-data fields
            // above are set either way.
            if (mc.player != null) {
                ClientRankData.setPlayerGrade(mc.player.getUUID(), msg.gradeIndex());
                ClientRankData.setPlayerVipTier(mc.player.getUUID(), com.solvinix.data.VipTier.fromOrdinal(msg.vipTierOrdinal()));
                ClientRankData.setPlayerStaffRank(mc.player.getUUID(), com.solvinix.data.StaffRank.fromOrdinal(msg.staffRankOrdinal()));
            }
        });
    }
}

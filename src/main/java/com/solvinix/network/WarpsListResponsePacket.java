/*
 * Carries the warp directory and the viewer's own slot, like, travel and move stats from server to
 * client. buildFor assembles it on the server from the warp registry, the viewer's rank data and
 * travel log, and the belvedere registry. write serializes it, and read rebuilds it on the client.
 * handle then hands the result to the client rank data. write and read must match field for field
 * and in the same order, ending with the nested MoveInfo. The belvedere and stale-photo counts are
 * capped on both sides.
 */
package com.solvinix.network;

import com.solvinix.Ranks;
import com.solvinix.client.ClientRankData;
import com.solvinix.config.CommunityConfig;
import com.solvinix.config.RanksConfig;
import com.solvinix.data.Belvedere;
import com.solvinix.data.BelvedereRegistry;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.Reputation;
import com.solvinix.data.TravelLog;
import com.solvinix.data.Warp;
import com.solvinix.data.WarpRegistry;
import com.solvinix.events.TravelGradient;
import com.solvinix.events.TravelService;
import com.solvinix.events.WarpMoves;
import com.solvinix.promotion.PeerValidationService;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → client: the warp directory plus the viewer's own slot, like and travel stats.
 */
public record WarpsListResponsePacket(
        List<WarpView> warps,
        int viewerReputation,
        int warpUnlock,
        int warpSlots,
        int ownWarpCount,
        int likeQuota,
        int likesGivenToday,
        int discoveredCount,
        int discoverable,
        long cooldownRemainingMs,
        int cooldownMinutes,
        boolean bypass,
        List<TravelLogSyncPacket.BelvedereView> belvederes,
        MoveInfo move)
        implements CustomPacketPayload {

    // DoS guard: a forged length prefix can't allocate unbounded views.
    private static final int MAX_BELVEDERES = 1024;

    /**
     * The payload id both sides match on when routing this packet; the client and server must
     * register the same namespace and path.
     */
    public static final CustomPacketPayload.Type<WarpsListResponsePacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "warps_list_response"));

    /**
     * Delegates entirely to write and read, so any new field has to be added to both at the same
     * position in the stream.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, WarpsListResponsePacket> STREAM_CODEC =
            StreamCodec.of((buf, val) -> val.write(buf), buf -> read(buf));

    /**
     * @param distance  distance to the warp and {@code direction} its compass arrow, both as
     *                  shown to this viewer.
     * @param discoveries the warp's discovery counter.
     */
    public record WarpView(UUID id, UUID owner, String ownerName, String name, String description,
                           String icon, boolean hasPhoto, long createdAt, int visits, int distinctVisitors,
                           int likes, boolean likedByViewer, boolean pinned, boolean ownedByViewer,
                           int ownerVipOrdinal,
                           int kind, boolean discovered,
                           int stampMode, long stampAt, boolean pioneer,
                           int distance, String direction, int discoveries) {}

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Writes the warp count as a plain int, then the 23 fields of each view in record order, then
     * the viewer stats, the belvederes and finally the move info.
     */
    public void write(RegistryFriendlyByteBuf buf) {
        buf.writeInt(warps.size());
        for (WarpView w : warps) {
            buf.writeUUID(w.id);
            buf.writeUUID(w.owner);
            buf.writeUtf(w.ownerName);
            buf.writeUtf(w.name);
            buf.writeUtf(w.description);
            buf.writeUtf(w.icon);
            buf.writeBoolean(w.hasPhoto);
            buf.writeLong(w.createdAt);
            buf.writeInt(w.visits);
            buf.writeInt(w.distinctVisitors);
            buf.writeInt(w.likes);
            buf.writeBoolean(w.likedByViewer);
            buf.writeBoolean(w.pinned);
            buf.writeBoolean(w.ownedByViewer);
            buf.writeInt(w.ownerVipOrdinal);
            // The kind ordinal goes out as one byte; readByte sign-extends it, so only ordinals 0
            // to 127 come back unchanged.
            buf.writeByte(w.kind);
            buf.writeBoolean(w.discovered);
            // A missing stamp is sent as -1, which survives the byte round trip because readByte
            // sign-extends it back to -1.
            buf.writeByte(w.stampMode);
            buf.writeLong(w.stampAt);
            buf.writeBoolean(w.pioneer);
            buf.writeInt(w.distance);
            // A null direction is sent as an empty string, and the length cap of 4 has to equal
            // the readUtf(4) limit in read.
            buf.writeUtf(w.direction == null ? "" : w.direction, 4);
            // A negative discovery counter is sent as 0, so the client never sees a negative value
            // here.
            buf.writeVarInt(Math.max(0, w.discoveries));
        }
        buf.writeInt(viewerReputation);
        buf.writeInt(warpUnlock);
        buf.writeInt(warpSlots);
        buf.writeInt(ownWarpCount);
        buf.writeInt(likeQuota);
        buf.writeInt(likesGivenToday);
        // Counts and cooldowns are clamped at zero before writing, so the client only ever
        // receives non-negative values in these slots.
        buf.writeVarInt(Math.max(0, discoveredCount));
        buf.writeVarInt(Math.max(0, discoverable));
        buf.writeLong(Math.max(0L, cooldownRemainingMs));
        buf.writeVarInt(Math.max(0, cooldownMinutes));
        buf.writeBoolean(bypass);
        // Only the first 1024 belvederes in list order are sent; with 1500 in the list, 1024 are
        // written and the count prefix says 1024, so read stays in step.
        int nb = Math.min(MAX_BELVEDERES, belvederes.size());
        buf.writeVarInt(nb);
        for (int i = 0; i < nb; i++) TravelLogSyncPacket.BelvedereView.write(buf, belvederes.get(i));
        (move != null ? move : MoveInfo.NONE).write(buf);
    }

    /**
     * Reads in exactly the order write used; any change to one side shifts every later field on
     * the other.
     */
    public static WarpsListResponsePacket read(RegistryFriendlyByteBuf buf) {
        int n = buf.readInt();
        List<WarpView> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Java evaluates constructor arguments left to right, so these reads consume the
            // fields in the same order write emitted them.
            list.add(new WarpView(
                    buf.readUUID(),
                    buf.readUUID(),
                    buf.readUtf(),
                    buf.readUtf(),
                    buf.readUtf(),
                    buf.readUtf(),
                    buf.readBoolean(),
                    buf.readLong(),
                    buf.readInt(),
                    buf.readInt(),
                    buf.readInt(),
                    buf.readBoolean(),
                    buf.readBoolean(),
                    buf.readBoolean(),
                    buf.readInt(),
                    buf.readByte(),
                    buf.readBoolean(),
                    buf.readByte(),
                    buf.readLong(),
                    buf.readBoolean(),
                    buf.readInt(),
                    buf.readUtf(4),
                    buf.readVarInt()));
        }
        int rep = buf.readInt();
        int unlock = buf.readInt();
        int slots = buf.readInt();
        int own = buf.readInt();
        int quota = buf.readInt();
        int given = buf.readInt();
        // These four were written as varints and must be read as varints; reading them as ints
        // would misalign everything after.
        int discovered = buf.readVarInt();
        int discoverable = buf.readVarInt();
        long cd = buf.readLong();
        int cdMin = buf.readVarInt();
        boolean bypass = buf.readBoolean();
        // The count is clamped to 0..1024 before allocating, so a forged prefix of 5000 yields a
        // list of at most 1024 entries.
        int nb = Math.max(0, Math.min(MAX_BELVEDERES, buf.readVarInt()));
        List<TravelLogSyncPacket.BelvedereView> belv = new ArrayList<>(nb);
        for (int i = 0; i < nb; i++) belv.add(TravelLogSyncPacket.BelvedereView.read(buf));
        // MoveInfo.read is the last argument, so it consumes the final bytes after the belvederes.
        return new WarpsListResponsePacket(list, rep, unlock, slots, own, quota, given,
                discovered, discoverable, cd, cdMin, bypass, belv, MoveInfo.read(buf));
    }

    /**
     * The viewer's move status: own-warp cooldown, staff clearance, and the stale-photo
     * flags visible to them (their warps + everything for staff).
     */
    public record MoveInfo(boolean staff, long cooldownMs, int cooldownMinutes, Set<UUID> stalePhotos) {
        /**
         * Sent when no move info is available: not staff, no cooldown and no stale photos.
         */
        static final MoveInfo NONE = new MoveInfo(false, 0L, 0, Set.of());

        // DoS guard: a forged length prefix can't allocate unbounded stale-photo ids.
        private static final int MAX_STALE = 4096;

        /**
         * Writes the staff flag, the clamped cooldown and minutes, then at most 4096 stale-photo
         * ids in the set's iteration order.
         */
        void write(RegistryFriendlyByteBuf buf) {
            buf.writeBoolean(staff);
            buf.writeLong(Math.max(0L, cooldownMs));
            buf.writeVarInt(Math.max(0, cooldownMinutes));
            int n = Math.min(MAX_STALE, stalePhotos.size());
            buf.writeVarInt(n);
            int i = 0;
            for (UUID u : stalePhotos) {
                // Since n never exceeds the set size, this break only fires when the set holds
                // more than 4096 ids; with 5000, the first 4096 iterated are written.
                if (i++ >= n) break;
                buf.writeUUID(u);
            }
        }

        /**
         * Mirrors write; the count is clamped to 0..4096 as well, and duplicate ids in the stream
         * collapse into one set entry.
         */
        static MoveInfo read(RegistryFriendlyByteBuf buf) {
            boolean staff = buf.readBoolean();
            long cd = buf.readLong();
            int min = buf.readVarInt();
            int n = Math.max(0, Math.min(MAX_STALE, buf.readVarInt()));
            Set<UUID> stale = new HashSet<>();
            for (int i = 0; i < n; i++) stale.add(buf.readUUID());
            return new MoveInfo(staff, cd, min, stale);
        }

        /**
         * Walks every warp once. The cooldown is the largest move cooldown left on any of the
         * viewer's own warps; for example, warps with 3 and 10 minutes left give 10 minutes. A
         * photo counts as stale only if it is flagged stale and present, and the viewer either
         * owns the warp or is staff.
         */
        static MoveInfo of(ServerPlayer viewer, Iterable<Warp> warps, long now) {
            boolean staff = WarpMoves.isWarpStaff(viewer);
            long cd = 0L;
            Set<UUID> stale = new HashSet<>();
            for (Warp w : warps) {
                boolean own = w.ownerUuid.equals(viewer.getUUID());
                if (own) cd = Math.max(cd, WarpMoves.cooldownLeftMs(w, now));
                if (w.photoStale && w.hasPhoto && (own || staff)) stale.add(w.id);
            }
            return new MoveInfo(staff, cd, CommunityConfig.warpMoveCooldownMinutes(), stale);
        }
    }

    /** Build the response for a given viewer from the live registry + their rank data. */
    public static WarpsListResponsePacket buildFor(ServerPlayer viewer) {
        UUID viewerId = viewer.getUUID();
        List<WarpView> views = new ArrayList<>();
        WarpRegistry registry = Ranks.getWarps();
        // The viewer's travel log decides their stamps and the shown distance/direction.
        PlayerRankData data = Ranks.getDatabase() != null ? Ranks.getDatabase().get(viewerId) : null;
        // Without loaded rank data a fresh empty TravelLog is used, so every warp shows as
        // undiscovered with no stamp.
        TravelLog log = data != null ? data.getTravelLog() : new TravelLog();
        if (registry != null) {
            // One view per registered warp. The owner's VIP tier is looked up each time, and
            // owners with no loaded data get tier 0.
            for (Warp w : registry.all()) {
                // Look up the owner's VIP tier.
                int ownerVip = 0;
                PlayerRankData ownerData = Ranks.getDatabase() != null
                        ? Ranks.getDatabase().get(w.ownerUuid) : null;
                if (ownerData != null) ownerVip = ownerData.getVipTier().ordinal();
                // No stamp means discovered false, stampMode -1, stampAt 0 and pioneer false.
                TravelLog.Stamp st = log.get(w.id);
                views.add(new WarpView(
                        w.id,
                        w.ownerUuid,
                        w.ownerName,
                        w.name,
                        w.description,
                        w.iconItem,
                        w.hasPhoto,
                        w.createdAt,
                        w.visits,
                        w.getDistinctVisitors(),
                        w.getLikes(),
                        w.isLikedBy(viewerId),
                        w.pinned,
                        w.ownerUuid.equals(viewerId),
                        ownerVip,
                        w.kind.ordinal(),
                        st != null,
                        st != null ? st.mode() : -1,
                        st != null ? st.at() : 0L,
                        st != null && st.pioneer(),
                        TravelGradient.shownDistance(viewer, w, log),
                        TravelGradient.shownDirection(viewer, w, log),
                        w.stats.discoveries()));
            }
        }
        // Belvederes sync alongside warps: discoverable ones plus the viewer's own.
        List<TravelLogSyncPacket.BelvedereView> belv = new ArrayList<>();
        // Belvederes are filtered per viewer: one that isn't discoverable is included only if the
        // viewer owns it.
        BelvedereRegistry belvReg = BelvedereRegistry.get();
        if (belvReg != null) {
            for (Belvedere b : belvReg.all()) {
                if (!b.discoverable() && !b.ownerUuid.equals(viewerId)) continue;
                belv.add(TravelLogSyncPacket.BelvedereView.of(b, viewer, log));
            }
        }
        // With no rank data the viewer is shown 100 reputation, and the unlock threshold is always
        // 250.
        int rep = data != null ? data.getValidatorReputation() : 100;
        int unlock = 250;
        // Slots come from the rank data when present, otherwise from the default reputation value
        // above.
        int slots = data != null ? Reputation.warpSlots(data) : Reputation.warpSlots(rep);
        int ownCount = registry != null ? registry.countByOwner(viewerId) : 0;

        RanksConfig cfg = Ranks.getConfig();
        // The per-player quota is used when data exists, otherwise the configured daily like
        // quota.
        int likeQuota = data != null ? PeerValidationService.dailyLikeQuota(data)
                : cfg.getPeerValidationDailyLikeQuota();
        // Likes are keyed by the server's local date as an ISO-8601 string, so the count resets
        // when that date changes.
        int likesGiven = data != null ? data.getLikesGivenToday(LocalDate.now().toString()) : 0;
        // One timestamp serves both the travel cooldown and MoveInfo, so both are measured against
        // the same instant.
        long now = System.currentTimeMillis();
        return new WarpsListResponsePacket(views, rep, unlock, slots, ownCount, likeQuota, likesGiven,
                TravelService.countDiscovered(log), TravelService.countDiscoverable(viewerId),
                TravelService.cooldownRemainingMs(data, now),
                cfg.getWarpTeleportCooldownMinutes(),
                TravelService.canBypass(viewer), belv, registry != null ? MoveInfo.of(viewer, registry.all(), now) : MoveInfo.NONE);
    }

    /**
     * enqueueWork defers storing the list to the client's main thread instead of the network
     * thread.
     */
    public static void handle(WarpsListResponsePacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> ClientRankData.setWarps(msg));
    }
}

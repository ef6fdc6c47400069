/*
 * Handles a client's request to like a warp, on the server thread. A per-player throttle, the warp
 * lookup, the self-like refusal and the daily quota run in that order, and each one can end the
 * handler early. A like that passes is stored on the warp and in the liker's rank data. The owner
 * earns reputation only on a player's first like of that warp, and both players get toasts before
 * the liker is sent the warp list and validation info again.
 */
package com.solvinix.network;

import com.solvinix.Ranks;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.Warp;
import com.solvinix.data.WarpRegistry;
import com.solvinix.moderation.VanishService;
import com.solvinix.promotion.PeerValidationService;
import com.solvinix.social.SocialToasts;

import java.time.LocalDate;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Liker un warp : quota quotidien, reputation pour le createur, jamais
 *  son propre warp. Toute la liste est renvoyee ensuite. */
public record LikeWarpPacket(UUID warpId) implements CustomPacketPayload {
    public static final Type<LikeWarpPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("ranks", "like_warp"));
    public static final StreamCodec<RegistryFriendlyByteBuf, LikeWarpPacket> STREAM_CODEC =
            StreamCodec.of((buf, v) -> buf.writeUUID(v.warpId),
                    buf -> new LikeWarpPacket(buf.readUUID()));

    /**
     * Minimum gap between two accepted requests from one player: after a request at 1000 ms, one
     * at 1500 ms is dropped (500 < 700) and one at 1700 ms passes.
     */
    private static final long COOLDOWN_MS = 700;
    private static final Map<UUID, Long> LAST = new ConcurrentHashMap<>();

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(final LikeWarpPacket msg, final IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer p) || msg.warpId == null) return;
            long now = System.currentTimeMillis();
            Long last = LAST.get(p.getUUID());
            if (last != null && now - last < COOLDOWN_MS) return;
            // The timestamp is stored before the warp and quota checks, so a like refused for
            // being on the player's own warp or over quota still starts the cooldown.
            LAST.put(p.getUUID(), now);
            // Once more than 512 players are tracked, entries older than the cooldown are removed,
            // since they can no longer block a request.
            if (LAST.size() > 512) LAST.values().removeIf(t -> now - t > COOLDOWN_MS);
            WarpRegistry reg = Ranks.getWarps();
            if (reg == null) return;
            Warp w = reg.get(msg.warpId);
            if (w == null) return;
            // Le createur n'aime pas son propre warp (anti auto-likes).
            if (w.ownerUuid.equals(p.getUUID())) {
                SocialToasts.error(p, "Like impossible",
                        "Tu ne peux pas aimer ton propre warp.");
                return;
            }
            // With no database or no record for this player, data stays null: the config quota is
            // still passed to the toast but never enforced, and no like is counted (given stays
            // 0).
            PlayerRankData data = Ranks.getDatabase() != null
                    ? Ranks.getDatabase().get(p.getUUID()) : null;
            String today = LocalDate.now().toString();
            int quota = data != null ? PeerValidationService.dailyLikeQuota(data)
                    : Ranks.getConfig().getPeerValidationDailyLikeQuota();
            // A quota of zero or below means no limit.
            if (quota > 0 && data != null && data.getLikesGivenToday(today) >= quota) {
                SocialToasts.error(p, "Like impossible",
                        "Quota de " + quota + " likes atteint, retour a minuit.");
                return;
            }
            // Read before addLike so that reputation is paid only on this player's first like of
            // this warp; repeated likes still count against the daily quota.
            boolean newLiker = !w.isLikedBy(p.getUUID());
            w.addLike(p.getUUID());
            if (data != null) data.registerLikeGiven(today);
            reg.markDirty();
            int given = data != null ? data.getLikesGivenToday(today) : 0;
            SocialToasts.show(p, "❤", "Tu as aime le warp « " + w.name + " »",
                    SocialToasts.likesLeft(quota, given), 0xFF7A9A, true);
            // rep stays 0 when no reputation is paid, and the owner's toast then leaves out the
            // reputation part.
            int rep = newLiker
                    ? WarpNet.awardOwnerReputationQuiet(w.ownerUuid,
                            Ranks.getConfig().getWarpLikeReputation()) : 0;
            ServerPlayer owner = p.server.getPlayerList().getPlayer(w.ownerUuid);
            if (owner != null) {
                String who = VanishService.isVanished(p)
                        ? "Quelqu'un" : p.getName().getString();
                SocialToasts.show(owner, "❤", who + " a aime ton warp « " + w.name + " »",
                        w.getLikes() + " likes" + (rep > 0 ? " · +" + rep + " reputation" : ""),
                        0xFF7A9A, false);
            }
            // Resynchroniser l'Index + l'etat du jeton de validation.
            PacketDistributor.sendToPlayer(p, WarpsListResponsePacket.buildFor(p));
            if (data != null) PacketDistributor.sendToPlayer(
                            p, SyncValidationInfoPacket.create(data));
        });
    }
}

package com.solvinix.network;

import com.solvinix.Ranks;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.RanksDatabase;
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
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C→S: envoyer un like a un autre joueur.
 *
 * <p>Protections serveur :</p>
 * <ul>
 *   <li>self-like refuse ;</li>
 *   <li>quota quotidien de likes donnes (configurable) ;</li>
 *   <li>anti-spam par (likerUuid) cote serveur avec cooldown court.</li>
 * </ul>
 *
 * <p>Apres l'enregistrement du like, le serveur push au liker :</p>
 * <ul>
 *   <li>la RanksTop fraichement recalculee ({@link RanksTopResponsePacket})</li>
 *   <li>SyncValidationInfoPacket pour le compteur de likes donnes du jour</li>
 *   <li>l'etat du bouton Like ({@link PlayerActionStatePacket})</li>
 * </ul>
 * <p>Le liker et la cible (si en ligne) recoivent aussi une SocialToast.</p>
 */
public record LikePlayerPacket(UUID targetUuid) implements CustomPacketPayload {

    public static final Type<LikePlayerPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("ranks", "like_player"));
    public static final StreamCodec<RegistryFriendlyByteBuf, LikePlayerPacket> STREAM_CODEC =
            StreamCodec.of((buf, val) -> buf.writeUUID(val.targetUuid),
                    buf -> new LikePlayerPacket(buf.readUUID()));

    public static final int LIKE_COLOR = 0xFF4D7A;

    /**
     * A like arriving within 700 ms of the same liker's last accepted like is dropped; for
     * example, one sent after 300 ms is dropped.
     */
    private static final long COOLDOWN_MS = 700L;
    /**
     * This map holds the time of each liker's last accepted like. It is a ConcurrentHashMap
     * because entries are read and pruned from packet handlers.
     */
    private static final Map<UUID, Long> LAST = new ConcurrentHashMap<>();

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(LikePlayerPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player p = ctx.player();
            if (!(p instanceof ServerPlayer liker)) return;
            if (msg.targetUuid == null) return;
            like(liker, msg.targetUuid);
        });
    }

    /** Point d'entree partage : valide, persiste le like et pousse les retours
     *  au liker et au joueur liké. */
    public static void like(ServerPlayer liker, UUID target) {
        UUID likerId = liker.getUUID();
        String refused = null;

        // 1) Resoudre cible + data liker (vide -> refus gracieux).
        RanksDatabase db0 = Ranks.getDatabase();
        PlayerRankData targetData = db0 != null ? db0.loadOffline(target) : null;
        PlayerRankData likerData = db0 != null ? db0.get(likerId) : null;
        // The day key is the ISO date in the server's default time zone, so the daily count rolls
        // over at server-local midnight.
        String today = LocalDate.now().toString();
        // A quota of 0 or less disables the limit and the remaining-likes text.
        int quota = likerData != null
                ? PeerValidationService.dailyLikeQuota(likerData)
                : Ranks.getConfig().getPeerValidationDailyLikeQuota();

        long now = System.currentTimeMillis();
        Long last = LAST.get(likerId);
        // Check order matters. A self-like or an unknown target always gets a visible refusal,
        // even during cooldown. A cooldown hit is dropped silently, and the quota is checked last.
        if (likerId.equals(target)) {
            refused = "Tu ne peux pas te liker toi-meme.";
        } else if (targetData == null) {
            refused = "Joueur introuvable.";
        } else if (last != null && now - last < COOLDOWN_MS) {
            return; // cooldown anti-spam : silencieux
        } else if (quota > 0 && likerData != null
                && likerData.getLikesGivenToday(today) >= quota) {
            refused = "Quota de " + quota + " likes atteint, retour a minuit.";
        }
        if (refused != null) {
            // Refus : toast d'erreur au liker + etat du bouton.
            SocialToasts.error(liker, "Like impossible", refused);
            PacketDistributor.sendToPlayer(liker,
                    PlayerActionStatePacket.build(liker, target, 2, refused));
            return;
        }
        // Only accepted likes start the cooldown, so refused attempts never extend it.
        LAST.put(likerId, now);
        // Pruning runs only after the map exceeds 512 entries, and it drops entries older than the
        // cooldown, which keeps the map bounded.
        if (LAST.size() > 512) LAST.values().removeIf(t -> now - t > COOLDOWN_MS);

        // 2) Enregistre le like sur la cible et le compteur du liker, puis persiste la cible.
        targetData.addLike(likerId);
        if (likerData != null) likerData.registerLikeGiven(today);
        // This is reached only with targetData non-null, which means db0 was non-null.
        db0.savePlayerData(targetData);

        // 3) Recupere le nom du cible (live si bien connecte, sinon stocke en row).
        ServerPlayer targetLive = liker.server.getPlayerList().getPlayer(target);
        String targetName = targetLive != null
                ? targetLive.getName().getString()
                : (targetData.getPlayerName() != null && !targetData.getPlayerName().isEmpty()
                        ? targetData.getPlayerName()
                        : "ce joueur");
        boolean likerHidden = VanishService.isVanished(liker);
        String likerName = liker.getName().getString();
        // This is read after registerLikeGiven, so it counts the like just given.
        int given = likerData != null ? likerData.getLikesGivenToday(today) : 0;
        String left = SocialToasts.likesLeft(quota, given);

        // 4) Liker recoit un toast de confirmation avec les likes restants.
        SocialToasts.show(liker, "❤", "Like envoye a " + targetName, left,
                0xFF7A9A, true);
        // Example: with a quota of 10, the third like of the day shows "7/10 restants". Math.max
        // keeps the figure at 0 if given exceeds quota.
        String ok = "Like envoye a " + targetName
                + (quota > 0 ? " · " + Math.max(0, quota - given) + "/" + quota + " restants" : "");
        if (targetLive != null) {
            // Toast a la cible ; le nom du liker est masque s'il est vanish.
            SocialToasts.show(targetLive, "❤",
                    (likerHidden ? "Quelqu'un" : likerName) + " t'a like (+1)",
                    targetData.getLikes() + " likes au total",
                    0xFF7A9A, false);
            // FX autour de la cible (sauf si elle est vanish) ; magnitude = total de likes,
            // plafonne a 9999.
            if (!VanishService.isVanished(targetLive)) {
                FxBurstPacket.sendAround(targetLive, "like", LIKE_COLOR,
                        likerHidden ? "" : likerName,
                        Math.min(9999, targetData.getLikes()),
                        32.0);
            }
        }
        // Liker : recharge Top + validation (compteur "donnes aujourd'hui") + etat du bouton Like.
        PacketDistributor.sendToPlayer(liker, RanksTopResponsePacket.buildFor(liker));
        if (likerData != null) {
            PacketDistributor.sendToPlayer(liker, SyncValidationInfoPacket.create(likerData));
        }
        // The button state is sent with code 1 here, while the refusal path above sends 2.
        PacketDistributor.sendToPlayer(liker, PlayerActionStatePacket.build(liker, target, 1, ok));
    }
}

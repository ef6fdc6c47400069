package com.solvinix.events;

import com.solvinix.Ranks;
import com.solvinix.api.fx.RanksPopups;
import com.solvinix.data.Cosmetics;
import com.solvinix.data.EventBadges;
import com.solvinix.data.EventReward;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.RanksDatabase;
import com.solvinix.network.FxBurstPacket;
import com.solvinix.network.SyncPlayerRankPacket;
import com.solvinix.network.SyncValidationInfoPacket;
import com.solvinix.social.RestLantern;

import java.util.Collection;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Point unique d'octroi des récompenses d'événement (réputation / civisme /
 * badge / cosmétique), qu'un joueur soit EN LIGNE ou NON. Charge un
 * {@link PlayerRankData} via {@code loadOffline}, applique le delta, sauve, et
 * — si connecté — envoie les notifications ({@link RanksPopups}) :
 * <ul>
 *   <li>une entrée de journal « Recompense » ;</li>
 *   <li>un toast de récompenses si réputation ou civisme sont non nuls ;</li>
 *   <li>un toast de badge (première obtention, badge secret ou répétition) ;</li>
 *   <li>un toast dédié si un cosmétique exclusif est débloqué.</li>
 * </ul>
 */
public final class EventRewards {

    private EventRewards() {}

    /** Octroie une récompense à un joueur (en ligne OU hors-ligne), avec
     *  notifications si le joueur est connecté. */
    public static void grant(MinecraftServer server, UUID uuid, EventReward reward, String reason) {
        grant(server, uuid, reward, reason, null);
    }

    /** Variante acceptant une clé de lanterne : une réputation positive passe aussi
     *  par {@link RestLantern} avec la clé {@code event:<lanternKey>}. */
    public static void grant(MinecraftServer server, UUID uuid, EventReward reward,
                             String reason, String lanternKey) {
        // An empty reward or missing uuid does nothing: no save and no notification.
        if (reward == null || reward.isEmpty() || uuid == null) return;
        RanksDatabase db = Ranks.getDatabase();
        if (db == null) return;
        // The same load, modify and save path is used whether or not the player is connected.
        PlayerRankData d = db.loadOffline(uuid);
        if (d == null) return;

        boolean changed = false;
        String newUnlock = null; // "type:id" débloqué, pour le toast dédié
        int badgeCount = 0; // count du badge si l'octroi l'a incrémenté.
        // Any non-zero delta applies, negative ones included.
        if (reward.reputation != 0) { d.addReputation(reward.reputation); changed = true; }
        if (reward.civisme != 0) { d.restoreCivisme(reward.civisme); changed = true; }
        // addEventBadge returns the badge count after this grant, which drives the repeat or
        // first-time toast below.
        if (!reward.badge.isEmpty()) { badgeCount = d.addEventBadge(reward.badge); changed = true; }
        if (!reward.cosmeticType.isEmpty() && !reward.cosmeticId.isEmpty()) {
            String k = reward.cosmeticType + ":" + reward.cosmeticId;
            // newUnlock is set only when the cosmetic was not already unlocked, so a repeat grant
            // gives no cosmetic toast.
            if (d.addCosmeticUnlock(k)) { changed = true; newUnlock = k; } // n'annonce que le NOUVEAU
        }
        // Saved before notifying. When nothing changed, the journal line and toasts below are
        // still sent.
        if (changed) db.savePlayerData(d);

        // An offline player only gets the stored change.
        ServerPlayer online = server.getPlayerList().getPlayer(uuid);
        if (online != null) {
            // Journal + toasts distincts : récompenses (rép/civisme) et badge.
            RanksPopups.log(online, Component.literal("[Evenements] ").withStyle(ChatFormatting.GOLD)
                    .append(Component.literal("Recompense : " + reward.label()).withStyle(ChatFormatting.GREEN))
                    .append(Component.literal("  (" + reason + ")").withStyle(ChatFormatting.GRAY)));
            // Reputation or civisme toast only when one of them is non-zero.
            if (reward.reputation != 0 || reward.civisme != 0) {
                RanksPopups.rewards(online, reason, reward.reputation, reward.civisme);
            }
            // Réputation positive avec clé de lanterne : passe aussi par la lanterne.
            if (reward.reputation > 0 && lanternKey != null && !lanternKey.isEmpty()) {
                // Capitalizes the first letter, for example "quest done" becomes "Quest done". A
                // null or empty reason shows "Evenement".
                String why = reason == null || reason.isEmpty() ? "Evenement"
                        : Character.toUpperCase(reason.charAt(0)) + reason.substring(1);
                // Lantern keys are namespaced with "event:".
                RestLantern.boost(online, reward.reputation, why, "event:" + lanternKey);
            }
            // The repeat toast is only for non-secret badges seen more than once. Secret badges
            // always get the dedicated toast.
            if (!reward.badge.isEmpty() && badgeCount > 1
                    && !EventBadges.get(reward.badge).secret()) {
                RanksPopups.badgeRepeat(online, reward.badge, badgeCount);
            } else if (!reward.badge.isEmpty()) {
                // Première obtention ou badge secret : toast dédié.
                EventBadges.Badge b = EventBadges.get(reward.badge);
                boolean secret = b.secret();
                Component title = Component.literal(secret ? "Objectif cache !" : "Nouveau badge !")
                        .withStyle(s -> s.withColor(secret ? 0xC88CFF : 0xFFD24A));
                // The mask keeps only the 24 RGB bits. Example: 0xFF33AA55 becomes 0x33AA55.
                Component line2 = Component.literal(b.label())
                        .withStyle(s -> s.withColor(b.category().color & 0xFFFFFF))
                        .append(Component.literal(badgeCount > 1 ? " \u00B7 \u00D7" + badgeCount
                                : " \u00B7 1re fois").withStyle(s -> s.withColor(0xAAB3C2)));
                RanksPopups.toast(online, RanksPopups.Toast.of(
                        RanksPopups.badgeIcon(reward.badge), title, line2,
                        secret ? 0xC88CFF : 0xC9A227).ticks(130));
            }
            // Cosmétique EXCLUSIF débloqué → journal + toast dédié + FX.
            if (newUnlock != null) {
                String label = Cosmetics.labelFor(reward.cosmeticType, reward.cosmeticId);
                RanksPopups.log(online, Component.literal("✦ ").withStyle(ChatFormatting.LIGHT_PURPLE)
                        .append(Component.literal("Cosmetique exclusif debloque : ").withStyle(ChatFormatting.GOLD))
                        .append(Component.literal(label).withStyle(ChatFormatting.WHITE))
                        .append(Component.literal("  — a equiper dans l'onglet Effets / Compagnons.")
                                .withStyle(ChatFormatting.GRAY)));
                RanksPopups.toast(online, RanksPopups.Toast.of(
                        RanksPopups.glyphIcon("✦", 0xFF6AD5),
                        Component.literal("Cosmetique exclusif !").withStyle(s -> s.withColor(0xFF6AD5)),
                        Component.literal(label).withStyle(s -> s.withColor(0xEEF1F6))
                                .append(Component.literal(" · Apparence (R)").withStyle(s -> s.withColor(0xAAB3C2))),
                        0xFF6AD5).ticks(150));
                // Gerbe FX autour du joueur.
                FxBurstPacket.sendAround(online, "event_win",
                        0xFF6AD5, label, 0);
            }
            // Resync des infos de rang côté client.
            PacketDistributor.sendToPlayer(online, SyncValidationInfoPacket.create(d));
            PacketDistributor.sendToPlayer(online, SyncPlayerRankPacket.create(d));
            // Compagnon débloqué : resync de l'état des compagnons.
            if (newUnlock != null && newUnlock.startsWith("companion:")) {
                // Only companion unlocks change the companion screen; other cosmetic types need no
                // companion resync.
                CompanionService.syncState(online, d);
            }
        }
    }

    /** Octroie la même récompense à une liste d'UUID, en ligne comme hors-ligne. */
    public static void grantAll(MinecraftServer server, Collection<UUID> uuids,
                                EventReward reward, String reason) {
        // Each uuid is loaded, saved and notified on its own. A failure for one uuid stops the
        // loop.
        for (UUID u : uuids) grant(server, u, reward, reason);
    }

    /** Variante de {@link #grantAll} acceptant une clé de lanterne. */
    public static void grantAll(MinecraftServer server, Collection<UUID> uuids,
                                EventReward reward, String reason, String lanternKey) {
        for (UUID u : uuids) grant(server, u, reward, reason, lanternKey);
    }
}

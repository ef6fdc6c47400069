/*
 * Applies and lifts moderation sanctions against a player, whether online or offline. punish loads
 * or creates the target's record, removes civisme (scaled by recidivism) and reputation, and
 * appends a Sanction. It then resets the rank-fine timer, saves, and applies the in-game effect
 * (message, disconnect or vanilla ban), then syncs the client, mirrors to Discord and writes an
 * audit entry. pardon marks matching sanctions pardoned, refunds the civisme and reputation stored
 * on each, and rebuilds the vanilla ban and rank-fine timer from what remains. Both read the
 * static invocation channel, which withChannel sets for the span of one call.
 */
package com.solvinix.moderation;

import com.mojang.authlib.GameProfile;
import com.solvinix.Ranks;
import com.solvinix.api.fx.RanksPopups;
import com.solvinix.config.RanksConfig;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.RanksDatabase;
import com.solvinix.data.Sanction;
import com.solvinix.integration.DiscordWebhook;
import com.solvinix.network.SyncPlayerRankPacket;
import com.solvinix.network.SyncValidationInfoPacket;
import com.solvinix.promotion.PeerValidationService;

import java.util.Date;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.UserBanList;
import net.minecraft.server.players.UserBanListEntry;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Orchestre une sanction de moderation : civisme + casier + (ban vanilla pour TEMPBAN/BAN)
 * + sauvegarde, notification cible, miroir Discord.
 */
public final class ModerationService {

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private ModerationService() {}

    /**
     * Outcome handed back to the caller: ok flag, feedback text for the staff member, and the
     * created Sanction (null on failure and for every pardon).
     */
    public record Result(boolean ok, Component feedback, Sanction sanction) {
        /**
         * Failures carry red feedback and no sanction.
         */
        public static Result fail(String msg) {
            return new Result(false, Component.literal(msg).withStyle(ChatFormatting.RED), null);
        }
    }

    /**
     * Maps each sanction type to its configured base civisme cost; the switch covers every enum
     * constant, so it needs no default.
     */
    private static int baseCost(RanksConfig c, Sanction.Type t) {
        return switch (t) {
            case WARN -> c.getModerationCivismeWarn();
            case MUTE -> c.getModerationCivismeMute();
            case KICK -> c.getModerationCivismeKick();
            case TEMPBAN -> c.getModerationCivismeTempban();
            case BAN -> c.getModerationCivismeBan();
        };
    }

    /** Applique le coût civisme (avec recidive) et retourne le montant reellement retire. */
    private static int applyCivismeCost(RanksConfig c, PlayerRankData data, Sanction.Type type, long now) {
        // A base cost of zero or less ends here, so the recidivism count is not even read.
        int base = baseCost(c, type);
        if (base <= 0) return 0;
        // Counted before punish calls addSanction, so the sanction being applied never counts
        // toward its own multiplier.
        int prior = data.recentSanctionCount(now, c.getModerationRecidivismWindowMs());
        // Worked example: base 10, two prior sanctions in the window, step 0.5, max 3.0 gives
        // min(3.0, 2.0) = 2.0, so cost 20.
        double mult = Math.min(c.getModerationEscalationMax(), 1.0 + prior * c.getModerationEscalationStep());
        // Rounds half up, e.g. 5 × 1.3 = 6.5 becomes 7.
        int cost = (int) Math.round(base * mult);
        // Returns what penalizeCivisme reports, which the doc comment describes as the amount
        // actually removed.
        return data.penalizeCivisme(cost);
    }

    /**
     * Applique une sanction (online/offline). {@code durationMs} : -1 = définitif, 0 = non concerné.
     * {@code staffUuid/staffName} peuvent être null/"" pour une action console.
     */
    public static Result punish(MinecraftServer server, UUID staffUuid, String staffName,
                                UUID targetUuid, String targetName, Sanction.Type type,
                                long durationMs, String reason) {
        RanksConfig cfg = Ranks.getConfig();
        RanksDatabase db = Ranks.getDatabase();
        // Bails out before loading or changing anything when the config or database is not loaded.
        if (cfg == null || db == null) return Result.fail("Systeme non pret.");
        if (targetUuid == null) return Result.fail("Cible introuvable.");

        long now = System.currentTimeMillis();
        // Players with no stored record get a blank one, so an unknown offline name can still be
        // sanctioned and gets a casier.
        PlayerRankData data = db.loadOffline(targetUuid);
        boolean fresh = false;
        if (data == null) {
            data = new PlayerRankData(targetUuid, targetName == null ? "" : targetName);
            fresh = true;
        }
        // A non-empty name from the caller wins over the stored one; this name is used for bans,
        // messages and logs.
        String name = (targetName != null && !targetName.isEmpty()) ? targetName : data.getPlayerName();

        // Applied before addSanction so the new sanction is excluded from the recidivism count.
        int cost = applyCivismeCost(cfg, data, type, now);
        // Malus de réputation (plancher VIP géré côté PeerValidationService). Coût appliqué via
        // le clamp VIP ; reputationCost du Sanction = perte EFFECTIVE (pour toast + remboursement pardon).
        int repBase = switch (type) {
            case WARN -> cfg.getReputationSanctionWarn();
            case MUTE -> cfg.getReputationSanctionMute();
            // KICK : pénalisé seulement s'il vise un joueur connecté.
            case KICK -> (server.getPlayerList().getPlayer(targetUuid) != null)
                    ? cfg.getReputationSanctionKick() : 0;
            case TEMPBAN -> cfg.getReputationSanctionTempban();
            // A permanent ban costs no reputation here.
            case BAN -> 0;
        };
        int repCost = repBase;
        // Reputation is measured before and after so repLost holds the real drop: if
        // penalizeWithVipFloor stopped at 10 from 12 with a cost of 5, repLost is 2, not 5.
        int repBefore = data.getValidatorReputation();
        if (repCost > 0) PeerValidationService.penalizeWithVipFloor(data, repCost);
        int repLost = Math.max(0, repBefore - data.getValidatorReputation());

        // The stored civisme cost is what pardon later hands back to restoreCivisme.
        Sanction s = data.addSanction(type, staffUuid, staffName == null ? "" : staffName,
                reason, now, durationMs, cost);
        // Set after creation; pardon refunds exactly this amount, and a zero value on a KICK is
        // how pardon recognises an offline kick.
        s.reputationCost = repLost;
        // KICK hors-ligne : on n'active PAS le timer d'amende de rang (lastTownSanctionAt) dessus.
        boolean kickOffline = (type == Sanction.Type.KICK)
                && server.getPlayerList().getPlayer(targetUuid) == null;
        // BAN and offline KICK leave the rank-fine timer untouched; pardon's recomputation applies
        // the same exclusions.
        if ((type == Sanction.Type.WARN || type == Sanction.Type.MUTE || type == Sanction.Type.KICK
                || type == Sanction.Type.TEMPBAN) && !kickOffline) {
            // Timer d'amende de rang : réinitialisé par WARN/MUTE/KICK/TEMPBAN.
            data.setLastTownSanctionAt(now);
        }
        // Saved before any in-game effect or message, so the record and civisme change persist
        // even if a later step throws.
        db.savePlayerData(data);

        // Effet en jeu
        ServerPlayer online = server.getPlayerList().getPlayer(targetUuid);
        // An offline target gets only the stored record plus, for TEMPBAN/BAN, the vanilla ban
        // entry.
        switch (type) {
            // WARN has no duration, so only the head, reason and civisme cost are shown.
            case WARN -> { if (online != null) notifyTarget(online, "Vous avez recu un avertissement", reason, cost); }
            case MUTE -> { if (online != null)
                notifyTarget(online, "Vous etes mute " + durationLabel(durationMs), reason, cost); }
            // Disconnecting is the whole kick; an offline kick has no in-game effect.
            case KICK -> { if (online != null)
                online.connection.disconnect(kickScreen("Vous avez ete expulse", reason)); }
            // The ban entry is added whether or not the player is online, so an offline target is
            // refused at next login.
            case TEMPBAN, BAN -> {
                // durationMs of -1 yields a ban with no expiry; otherwise it expires durationMs
                // after now.
                applyBan(server, targetUuid, name, staffName, reason, durationMs, now);
                String head = type == Sanction.Type.BAN ? "Vous avez ete banni"
                        : "Vous avez ete banni " + durationLabel(durationMs);
                if (online != null) online.connection.disconnect(kickScreen(head, reason));
            }
        }

        // Synchro du rang si le joueur etait en ligne (civisme retire)
        if ((type == Sanction.Type.WARN || type == Sanction.Type.MUTE) && online != null) {
            // Only WARN and MUTE sync the rank, since the other types disconnect an online target.
            PacketDistributor.sendToPlayer(online, SyncPlayerRankPacket.create(data));
            // Malus de réputation : synchro valideur + toast rouge.
            // repLost=0 = réputation déjà au plancher (VIP).
            if (repLost > 0) {
                PacketDistributor.sendToPlayer(online, SyncValidationInfoPacket.create(data));
                // The same colour is used for the icon glyph and the toast accent.
                int col = 0xE05A4A;
                // Toast title reads like "-3 reputation : warn", using the type label in lower
                // case; a blank reason falls back to a generic line.
                RanksPopups.toast(online, RanksPopups.glyphIcon("⚖", col),
                        Component.literal("-" + repLost + " reputation : "
                                + type.label.toLowerCase(java.util.Locale.ROOT)),
                        Component.literal((reason != null && !reason.isBlank()
                                ? reason : "Sanction du staff")).withStyle(ChatFormatting.GRAY), col);
            }
        }

        // Miroir Discord
        discordMirror(cfg, staffName, name, type, durationMs, reason, cost);
        // Audit local de la sanction appliquée ; canal = milieu d'invocation courant.
        StaffAudit.record(staffUuid, staffUuid == null ? "Console" : staffName,
                targetUuid, name, type.id,
                (type.durationBased ? durationLabel(durationMs) + " " : "")
                        + (reason == null ? "" : reason)
                        + (cost > 0 ? " (civisme -" + cost + ")" : ""),
                currentChannel());

        // Staff feedback: target name, type label and, for duration-based types, the duration
        // text.
        MutableComponent fb = Component.literal("[Moderation] ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(name).withStyle(ChatFormatting.WHITE))
                .append(Component.literal(" — " + type.label
                        + (type.durationBased ? " " + durationLabel(durationMs) : ""))
                        .withStyle(ChatFormatting.YELLOW));
        // Shows the deduction and the resulting score out of 100.
        if (cost > 0) fb.append(Component.literal(" (civisme -" + cost + " -> "
                        + data.getCivismeScore() + "/100)")
                .withStyle(ChatFormatting.GRAY));
        return new Result(true, fb, s);
    }

    // ───────────────────────────── Pardon / levee de sanction ─────────────────────────────

    /**
     * Leve les sanctions de la cible : civisme et réputation remboursés, ban vanilla levé pour
     * TEMPBAN/BAN. {@code sanctionId < 0} = toutes les sanctions actuellement en vigueur ;
     * sinon la sanction portant cet id.
     */
    public static Result pardon(MinecraftServer server, UUID staffUuid, String staffName,
                                UUID targetUuid, String targetName, long sanctionId) {
        // Convenience form: every targeted sanction is allowed and no reason is logged.
        return pardon(server, staffUuid, staffName, targetUuid, targetName, sanctionId, s -> true, "");
    }

    /**
     * Leve les sanctions de la cible (cf. surcharge simple). {@code allowed} : seules
     * les sanctions qu'il satisfait sont levees — les autres restent en place et sont
     * comptees ; si aucune n'est levable faute de hierarchie, ok=false. {@code reason} :
     * motif libre de la levee, trace dans l'audit + Discord.
     */
    public static Result pardon(MinecraftServer server, UUID staffUuid, String staffName,
                                UUID targetUuid, String targetName, long sanctionId,
                                java.util.function.Predicate<Sanction> allowed, String reason) {
        // Unlike punish, a player with no stored record is not created here; the call fails.
        RanksDatabase db = Ranks.getDatabase();
        if (db == null) return Result.fail("Systeme non pret.");
        PlayerRankData data = db.loadOffline(targetUuid);
        if (data == null) return Result.fail("Aucun casier pour ce joueur.");
        long now = System.currentTimeMillis();
        String name = (targetName != null && !targetName.isEmpty()) ? targetName : data.getPlayerName();

        // lifted and denied drive the two failure messages; refunded and repRefunded feed the
        // feedback and audit text.
        int lifted = 0, refunded = 0, denied = 0, repRefunded = 0;
        boolean unbanned = false;
        for (Sanction s : data.getSanctions()) {
            // Already pardoned sanctions are skipped, so pardoning twice never refunds twice.
            if (s.pardoned) continue;
            // A negative id targets every sanction in force now; a specific id is lifted even if
            // it has already expired.
            boolean target = sanctionId < 0 ? s.isEnforcedAt(now) : s.id == sanctionId;
            if (!target) continue;
            // A null predicate lets everything through; refused sanctions are counted but left
            // untouched.
            if (allowed != null && !allowed.test(s)) { denied++; continue; }
            s.pardoned = true;
            s.pardonedBy = staffUuid;
            s.pardonedAt = now;
            // Adds whatever restoreCivisme reports as given back.
            refunded += data.restoreCivisme(s.civismeCost);
            // Réputation remboursée à hauteur de la perte enregistrée sur la sanction.
            if (s.reputationCost > 0) {
                // Added back directly, with no floor or cap applied in this method.
                data.setValidatorReputation(data.getValidatorReputation() + s.reputationCost);
                repRefunded += s.reputationCost;
            }
            // TEMPBAN/BAN = exclusion réelle → leve aussi le ban vanilla
            if (s.type == Sanction.Type.TEMPBAN || s.type == Sanction.Type.BAN) {
                // Any lifted TEMPBAN or BAN removes the player's vanilla ban entry, even if
                // another ban is still in force; that case is repaired just below.
                server.getPlayerList().getBans().remove(new com.mojang.authlib.GameProfile(targetUuid, name));
                unbanned = true;
            }
            lifted++;
        }
        // A ban still in force gets its own vanilla entry back, with its own expiry.
        Sanction still = unbanned ? data.activeBan(now) : null;
        // The remaining ban is re-added with its original issuedAt as start, so a 7-day tempban
        // issued at T still expires at T+7d; unbanned is cleared so the feedback does not claim
        // the player was unbanned.
        if (still != null) {
            applyBan(server, targetUuid, name, still.staffName, still.reason, still.durationMs, still.issuedAt);
            unbanned = false;
        }
        // Nothing has been changed or saved at this point, so both failures leave the record as it
        // was.
        if (lifted == 0 && denied > 0) {
            return Result.fail(denied + " sanction(s) emise(s) par un rang superieur au tien : impossible de la lever.");
        }
        if (lifted == 0) {
            return Result.fail("Aucune sanction a lever pour ce joueur"
                    + (sanctionId >= 0 ? " (id " + sanctionId + ")." : "."));
        }

        // Remet le minuteur d'amende de rang sur la plus recente town-sanction restante
        // (les autres malus continuent de compter).
        long latest = 0;
        // Picks the newest unpardoned WARN, MUTE, online KICK or TEMPBAN; if none remains, the
        // timer is set to 0.
        for (Sanction s : data.getSanctions()) {
            if (s.pardoned
                    || (s.type == Sanction.Type.KICK && s.reputationCost == 0)) continue;
            if (s.type == Sanction.Type.WARN || s.type == Sanction.Type.MUTE
                    || s.type == Sanction.Type.KICK || s.type == Sanction.Type.TEMPBAN) {
                latest = Math.max(latest, s.issuedAt);
            }
        }
        data.setLastTownSanctionAt(latest);

        // Saved only after a successful lift and timer recomputation.
        db.savePlayerData(data);

        // Offline players pick up the change from the saved record; only an online one is synced
        // now.
        ServerPlayer online = server.getPlayerList().getPlayer(targetUuid);
        if (online != null) {
            PacketDistributor.sendToPlayer(online, SyncPlayerRankPacket.create(data));
            // Réputation remboursée → synchro valideur immédiate.
            if (repRefunded > 0) {
                // Validator info is synced only when reputation actually came back.
                net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(
                        online, com.solvinix.network.SyncValidationInfoPacket.create(data));
            }
        }

        // Green count of lifted sanctions, followed by optional civisme, reputation, unban and
        // denial notes.
        MutableComponent fb = Component.literal("[Moderation] ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(lifted + " sanction(s) levee(s)")
                        .withStyle(ChatFormatting.GREEN))
                .append(Component.literal(" pour " + name).withStyle(ChatFormatting.WHITE));
        if (refunded > 0) fb.append(Component.literal(" (civisme +" + refunded
                + " -> " + data.getCivismeScore() + "/100)").withStyle(ChatFormatting.GRAY));
        if (repRefunded > 0) fb.append(Component.literal(" (reputation +" + repRefunded + ")")
                .withStyle(ChatFormatting.GRAY));
        // Shown only when the player ends with no active ban.
        if (unbanned) fb.append(Component.literal(" [debanni]").withStyle(ChatFormatting.AQUA));
        if (denied > 0) fb.append(Component.literal(" (" + denied + " non levee(s) : rang superieur)")
                .withStyle(ChatFormatting.RED));

        // A null reason becomes empty, and an empty reason adds nothing to the audit or Discord
        // text.
        String why = reason == null ? "" : reason.trim();
        // Summary such as "sanction #4 (1 levee(s), civisme +20)" shared by the audit and Discord
        // lines.
        String what = (sanctionId < 0 ? "toutes les sanctions actives" : "sanction #" + sanctionId)
                + " (" + lifted + " levee(s)"
                + (refunded > 0 ? ", civisme +" + refunded : "") + ")";
        // Logged under the fixed action id "pardon", with "Console" as actor when no staff UUID is
        // given.
        StaffAudit.record(staffUuid, staffUuid == null ? "Console" : staffName,
                targetUuid, name, "pardon", what + (why.isEmpty() ? "" : " — raison : " + why),
                currentChannel());
        discordStaffAction("LEVEE DE SANCTION", staffUuid == null ? "Console" : staffName,
                name, what + (why.isEmpty() ? "" : " — " + why));
        // A pardon may lift several sanctions, so no single one is returned.
        return new Result(true, fb, null);
    }

    // ───────────────────────── milieu d'invocation (audit) ─────────────────────────

    // Canal d'invocation courant, repris par l'audit de punish/pardon.
    private static String channel = "cmd";

    /**
     * Returns "cmd" unless a withChannel call is in progress.
     */
    public static String currentChannel() { return channel; }

    /** Execute {@code action} sous le canal d'invocation donne (restaure l'ancien apres). */
    public static <T> T withChannel(String ch, java.util.function.Supplier<T> action) {
        // The previous value is restored in finally, even on exceptions, so nested calls restore
        // the outer channel; e.g. withChannel("gui", () -> punish(...)) audits under "gui" and
        // then reads "cmd" again.
        String prev = channel;
        channel = ch;
        try { return action.get(); } finally { channel = prev; }
    }

    /**
     * Adds a vanilla ban entry created at now; a negative duration gives a null expiry
     * (permanent), otherwise it expires at now + durationMs. An empty source is stored as "Ranks"
     * and an empty reason as "Banni".
     */
    private static void applyBan(MinecraftServer server, UUID uuid, String name,
                                 String source, String reason, long durationMs, long now) {
        UserBanList bans = server.getPlayerList().getBans();
        // Null names become empty so the profile can still be built from the UUID.
        GameProfile profile = new GameProfile(uuid, name == null ? "" : name);
        Date expires = durationMs < 0 ? null : new Date(now + durationMs);
        bans.add(new UserBanListEntry(profile, new Date(now),
                (source == null || source.isEmpty()) ? "Ranks" : source,
                expires, (reason == null || reason.isEmpty()) ? "Banni" : reason));
    }

    /**
     * Chat notice to the target: red prefix, yellow head, grey reason and red civisme cost, with
     * the last two left out when empty or zero.
     */
    private static void notifyTarget(ServerPlayer p, String head, String reason, int cost) {
        MutableComponent c = Component.literal("[Moderation] ").withStyle(ChatFormatting.RED)
                .append(Component.literal(head).withStyle(ChatFormatting.YELLOW));
        if (reason != null && !reason.isEmpty())
            c.append(Component.literal(" — " + reason).withStyle(ChatFormatting.GRAY));
        if (cost > 0) c.append(Component.literal(" (civisme -" + cost + ")").withStyle(ChatFormatting.RED));
        p.sendSystemMessage(c);
    }

    /**
     * Disconnect screen: red head, with the reason two lines below only when present.
     */
    private static Component kickScreen(String head, String reason) {
        MutableComponent c = Component.literal(head).withStyle(ChatFormatting.RED);
        if (reason != null && !reason.isEmpty()) {
            c.append(Component.literal("\n\nRaison : ").withStyle(ChatFormatting.GRAY))
                    .append(Component.literal(reason).withStyle(ChatFormatting.WHITE));
        }
        return c;
    }

    /**
     * Discord line for a new sanction; sends nothing unless Discord logging is enabled and a
     * webhook URL is set. The civisme part is always included, even when the cost is 0.
     */
    private static void discordMirror(RanksConfig cfg, String staffName, String targetName,
                                      Sanction.Type type, long durationMs, String reason, int cost) {
        if (!cfg.isModerationDiscordLog()) return;
        String url = cfg.getDiscordWebhookUrl();
        if (url == null || url.isEmpty()) return;
        String label = type.label + (type.durationBased ? " " + durationLabel(durationMs) : "");
        // Rouge gras ; motif neutralisé via sanitizeMessage
        String line = DiscordWebhook.ansi(31, true, "[MOD] " + label) + " " + targetName
                + " par " + (staffName == null || staffName.isEmpty() ? "Console" : staffName)
                + (reason != null && !reason.isEmpty() ? " — " + DiscordWebhook.sanitizeMessage(reason) : "")
                + " (civisme -" + cost + ")";
        DiscordWebhook.send("Moderation", DiscordWebhook.mcHeadsAvatar(targetName),
                DiscordWebhook.wrapAnsiBlock(line));
    }

    /**
     * Miroir Discord générique d'une action de staff (levée de sanction…), sous le même
     * interrupteur {@code moderationDiscordLog} que les sanctions. Détail neutralisé via
     * sanitizeMessage + tête du joueur en avatar.
     */
    public static void discordStaffAction(String label, String staffName,
                                          String targetName, String detail) {
        // A missing config counts as logging disabled.
        RanksConfig cfg = Ranks.getConfig();
        if (cfg == null || !cfg.isModerationDiscordLog()) return;
        String url = cfg.getDiscordWebhookUrl();
        if (url == null || url.isEmpty()) return;
        // A null target is shown as "?" and also used for the avatar lookup.
        String t = targetName == null ? "?" : targetName;
        String line = DiscordWebhook.ansi(31, true, "[MOD] " + label) + " " + t
                + " par " + (staffName == null || staffName.isEmpty() ? "Console" : staffName)
                + (detail != null && !detail.isEmpty()
                        ? " — " + DiscordWebhook.sanitizeMessage(detail) : "");
        DiscordWebhook.send("Moderation", DiscordWebhook.mcHeadsAvatar(t),
                DiscordWebhook.wrapAnsiBlock(line));
    }

    /**
     * Truncating label: -1 gives "definitivement", 0 gives "", 30 s gives "pour 1 min" because of
     * the max(1, …), 90 min gives "pour 1h", and 50 h gives "pour 2 j".
     */
    public static String durationLabel(long ms) {
        if (ms < 0) return "definitivement";
        if (ms == 0) return "";
        long mins = ms / 60000L;
        if (mins < 60) return "pour " + Math.max(1, mins) + " min";
        long hours = mins / 60;
        if (hours < 24) return "pour " + hours + "h";
        long days = hours / 24;
        return "pour " + days + " j";
    }
}

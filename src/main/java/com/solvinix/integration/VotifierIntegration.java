package com.solvinix.integration;

import com.mojang.authlib.GameProfile;
import com.solvinix.Ranks;
import com.solvinix.config.RanksConfig;
import com.solvinix.config.VoteShopConfig;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.RanksDatabase;
import com.solvinix.data.StatType;
import com.solvinix.economy.EconomyJournal;
import com.solvinix.events.ArmorCrateService;
import com.solvinix.events.VoteCrateService;
import com.solvinix.events.VoteShopService;
import com.uberswe.votifier.VoteEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Soft-dependency integration with the votifier mod.
 *
 * When a player successfully votes on a listed server:
 *   1. Their votes stat is incremented.
 *   2. The milestone reward commands fire (see config: voteRewardEvery / voteRewardCommand).
 *   3. If the player is offline, pending rewards are queued and delivered on next login.
 *
 * The integration is entirely inert when the votifier mod is absent.
 */
public class VotifierIntegration {

    /**
     * Set once by init. When it is false the class is never registered on the event bus, so onVote
     * never runs.
     */
    private static boolean available = false;
    private static final List<DelayedDelivery> delayedDeliveries = new ArrayList<>();

    /**
     * The one-element int array is a mutable countdown inside an otherwise immutable record, and
     * tick decrements it in place.
     */
    private record DelayedDelivery(UUID playerUuid, List<String> commands, int[] ticksLeft) {}

    public static void init() {
        available = ModList.get().isLoaded("votifier");
        if (available) {
            NeoForge.EVENT_BUS.register(VotifierIntegration.class);
            Ranks.LOGGER.info("Votifier integration enabled - vote tracking active");
        }
    }

    public static boolean isAvailable() {
        return available;
    }

    @SubscribeEvent
    public static void onVote(VoteEvent event) {
        MinecraftServer server = Ranks.getServer();
        if (server == null) return;

        String username = event.getUsername();
        // Handle the vote on the server thread.
        server.execute(() -> handleVote(server, username));
    }

    private static void handleVote(MinecraftServer server, String username) {
        RanksDatabase db = Ranks.getDatabase();
        if (db == null) return;

        ServerPlayer player = server.getPlayerList().getPlayerByName(username);
        PlayerRankData data;

        if (player != null) {
            data = db.getOrCreate(player.getUUID(), player.getName().getString());
        } else {
            // An offline vote needs a cached profile to find the UUID. Without one the vote is not
            // counted at all.
            Optional<GameProfile> opt = server.getProfileCache().get(username);
            if (opt.isEmpty()) {
                Ranks.LOGGER.warn("Vote received for unknown player '{}' — cannot resolve UUID", username);
                return;
            }
            UUID uuid = opt.get().getId();
            data = db.loadOffline(uuid);
            if (data == null) {
                // When no record is stored yet, a fresh one is created and saved at the end like
                // any offline record.
                data = new PlayerRankData(uuid, username);
            }
        }

        long oldTotal = data.getStat(StatType.VOTES);
        long newTotal = oldTotal + 1;
        data.setStat(StatType.VOTES, newTotal);

        Ranks.LOGGER.info("Vote recorded for {} ({}, total: {})",
            username, player != null ? "online" : "offline", newTotal);

        // Tiered rewards: each configured tier fires once per multiple of its interval crossed.
        // The first tier is the per-vote command (voteRewardCommandEach @ every 1).
        RanksConfig cfg = Ranks.getConfig();
        if (cfg != null) {
            // A per-vote command that gives an unmarked legacy vote key is replaced by the
            // marked vote key command, with a warning for the operator.
            String each = cfg.getVoteRewardCommandEach();
            // Checked on the configured command before the substitution below.
            boolean eachGivesKey = VoteShopService.givesVoteKey(each);
            if (VoteShopService.givesUnmarkedLegacyKey(each)) {
                Ranks.LOGGER.warn("voteRewardCommandEach gives an unmarked legacy vote key: using the vote key item instead ({})", VoteShopService.markedKeyCommand());
                each = VoteShopService.markedKeyCommand();
            }
            applyTier(server, player, data, username, oldTotal, newTotal, 1, each);
            // Auto-key: each vote also grants the marked vote key (config: giveKeyOnVote).
            // Skipped when the per-vote command already gives the vote key — avoids double-key.
            if (!eachGivesKey && VoteShopConfig.giveKeyOnVote()) {
                // Uses the same oldTotal and newTotal with every 1, so it fires exactly once per
                // vote.
                applyTier(server, player, data, username, oldTotal, newTotal, 1, VoteShopService.markedKeyCommand());
            }
            applyTier(server, player, data, username, oldTotal, newTotal,
                      cfg.getVoteRewardEverySmall(), cfg.getVoteRewardCommandSmall());
            applyTier(server, player, data, username, oldTotal, newTotal,
                      cfg.getVoteRewardEvery(),      cfg.getVoteRewardCommand());
        }

        // Armor Crate progression.
        ArmorCrateService.onVote(player, data, oldTotal, newTotal);

        // Vote Crate progression.
        VoteCrateService.onVote(player, data);

        // Only offline records are saved here. An online player's data came from getOrCreate and
        // this method does not save it.
        if (player == null) {
            db.savePlayerData(data);
        }
    }

    /** Fires the tier once per multiple of {@code every} crossed by oldTotal→newTotal. */
    private static void applyTier(MinecraftServer server, ServerPlayer player, PlayerRankData data,
                                  String username, long oldTotal, long newTotal, int every, String cmd) {
        if (every <= 0 || cmd == null || cmd.isBlank()) return;
        // Counts the multiples of every passed between the two totals. Example: with every=5 and
        // 9→10, 10/5 − 9/5 = 1 crossing, at milestone (1+1)×5 = 10. The every<=0 guard prevents
        // division by zero.
        long crossed = (newTotal / every) - (oldTotal / every);
        for (long i = 1; i <= crossed; i++) {
            long milestone = (oldTotal / every + i) * every;
            if (player != null) {
                runRewardCommand(server, cmd, username);
                Ranks.LOGGER.info("Vote reward at {} votes (tier every {}) for {}", milestone, every, username);
                // The per-vote tier (every 1) stays silent in chat. Only interval tiers announce.
                if (every > 1) {
                    player.sendSystemMessage(
                        Component.literal("[Ranks] ").withStyle(ChatFormatting.GRAY)
                            .append(Component.literal("🎉 " + milestone + " votes ! Recompense (tous les " + every + ") debloquee.")
                                .withStyle(ChatFormatting.GOLD)));
                }
            } else {
                // The raw command is queued with its {player} placeholder and resolved at delivery
                // time.
                data.queuePendingVoteReward(cmd);
                Ranks.LOGGER.info("Vote reward at {} votes (tier every {}) for offline {} — queued for next login", milestone, every, username);
            }
        }
    }

    private static void runRewardCommand(MinecraftServer server, String cmd, String username) {
        // The placeholder is replaced before trimming, and a leading slash is stripped so the
        // config may be written with or without it.
        String resolved = cmd.replace("{player}", username).trim();
        if (resolved.startsWith("/")) resolved = resolved.substring(1);
        EconomyJournal.begin("vote");
        try {
            server.getCommands().performPrefixedCommand(
                EconomyJournal.tag(server.createCommandSourceStack().withSuppressedOutput().withPermission(4), "vote"),
                resolved);
        } catch (Exception e) {
            Ranks.LOGGER.error("Vote reward command failed: '{}'", resolved, e);
        } finally {
            // end runs in finally, so the "vote" journal scope closes even when the command
            // throws. The exception is logged and not rethrown, so the remaining reward commands
            // still run.
            EconomyJournal.end();
        }
    }

    /**
     * Queues pending vote rewards for online delivery.
     * Delivery is delayed by 60 ticks.
     */
    public static void deliverPendingRewards(ServerPlayer player, PlayerRankData data) {
        if (data.getPendingVoteRewards().isEmpty()) return;
        // Copied before clearing, because the record's list is emptied right away and the commands
        // then live only in this queue.
        List<String> commands = new ArrayList<>(data.getPendingVoteRewards());
        data.getPendingVoteRewards().clear();
        // 60 ticks is 3 seconds at the normal 20 ticks per second.
        delayedDeliveries.add(new DelayedDelivery(
            player.getUUID(), commands, new int[]{60}
        ));
    }

    /**
     * Ticks down pending-delivery timers and runs the commands once they expire.
     */
    public static void tick(MinecraftServer server) {
        if (delayedDeliveries.isEmpty()) return;

        Iterator<DelayedDelivery> it = delayedDeliveries.iterator();
        while (it.hasNext()) {
            DelayedDelivery d = it.next();
            // Pre-decrement means a counter that starts at 60 fires on the 60th tick call.
            if (--d.ticksLeft()[0] > 0) continue;
            // Removed before delivery, so each entry is attempted at most once from this queue.
            it.remove();

            // Looked up by UUID, not by name, so a renamed player still matches.
            ServerPlayer player = server.getPlayerList().getPlayer(d.playerUuid());
            if (player == null) {
                // Player disconnected between login and delay expiry; re-queue.
                RanksDatabase db = Ranks.getDatabase();
                PlayerRankData data = db != null ? db.loadOffline(d.playerUuid()) : null;
                if (data != null) {
                    // The commands go back onto the stored record so the next login delivers them.
                    d.commands().forEach(data::queuePendingVoteReward);
                    db.savePlayerData(data);
                }
                continue;
            }

            String username = player.getName().getString();
            for (String cmd : d.commands()) {
                runRewardCommand(server, cmd, username);
            }
            Ranks.LOGGER.info("Delivered {} queued vote reward(s) to {}", d.commands().size(), username);
            player.sendSystemMessage(
                Component.literal("[Ranks] ").withStyle(ChatFormatting.GRAY)
                    .append(Component.literal("🎉 Merci d'avoir vote pendant ton absence ! " +
                            d.commands().size() + " recompense(s) de vote delivree(s).")
                        .withStyle(ChatFormatting.GOLD))
            );
        }
    }
}

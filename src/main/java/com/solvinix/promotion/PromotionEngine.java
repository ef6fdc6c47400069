package com.solvinix.promotion;

import com.solvinix.Ranks;
import com.solvinix.config.GradeDefinition;
import com.solvinix.config.GradeLoader;
import com.solvinix.config.RanksConfig;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.RanksDatabase;
import com.solvinix.data.StatType;

import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * Engine that checks players for promotion eligibility and executes promotions.
 * Runs on a tick interval rather than every tick.
 *
 * <p>A player can be promoted through several grades in a single check. For a
 * multi-grade jump, per-grade reward commands and the mentor reward run for every
 * grade climbed, but announcements (Discord, broadcast) fire ONCE with the new grade
 * and the total number of grades gained.</p>
 */
public class PromotionEngine {

    /**
     * Counts calls since the last check and is reset to 0 when a check runs.
     */
    private final RanksDatabase database;
    private final GradeLoader gradeLoader;
    private final RanksConfig config;
    private final RewardExecutor rewardExecutor;
    private int tickCounter = 0;

    public PromotionEngine(RanksDatabase database, GradeLoader gradeLoader,
                            RanksConfig config, RewardExecutor rewardExecutor) {
        this.database = database;
        this.gradeLoader = gradeLoader;
        this.config = config;
        this.rewardExecutor = rewardExecutor;
    }

    /**
     * Should be called every server tick. Actual checks happen at the configured interval.
     */
    public void tick(MinecraftServer server) {
        // The announcer advances every tick, independent of the check interval.
        PromotionAnnouncer.tick(server);

        tickCounter++;
        // With an interval of 20, checks run on the 20th, 40th, … call. An interval of 1 or less
        // runs a check on every call.
        if (tickCounter < config.getPromotionCheckIntervalTicks()) {
            return;
        }
        tickCounter = 0;

        // Only online players are checked; offline profiles are never promoted here.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            checkPromotion(player, server);
        }
    }

    /**
     * Checks if a player is eligible for promotion and promotes them if so.
     * Loops to promote through every grade they already qualify for.
     * @return true if the player was promoted at least one grade
     */
    public boolean checkPromotion(ServerPlayer player, MinecraftServer server) {
        PlayerRankData data = database.get(player.getUUID());
        // A player with no loaded profile is never promoted.
        if (data == null) return false;

        int startIndex = data.getGradeIndex();
        boolean mentorRewarded = false;

        // Loop so a player who already meets several grades' requirements climbs all of them.
        // Bound by the number of grades to guarantee termination.
        int maxIterations = gradeLoader.getGradeCount();
        // The counter is decremented before the eligibility test, so a server with G grades runs
        // at most G steps. isEligibleForPromotion already stops at the top grade, so this bound is
        // only a backstop.
        while (maxIterations-- > 0 && isEligibleForPromotion(data)) {
            // A boolean |= evaluates both sides, so promoteStep always runs. Rewriting this with
            // || would stop promoting after the first mentor reward.
            mentorRewarded |= promoteStep(player, server, data);
        }

        // Nothing changed, so there is nothing to announce.
        if (data.getGradeIndex() == startIndex) return false;

        // startIndex is the grade before the whole jump, so announcements show the full climb at
        // once.
        finishPromotion(player, data, startIndex, mentorRewarded);
        return true;
    }

    /**
     * Manually forces a player up by a fixed number of grades regardless of objectives/reqs.
     * Stops at the top grade. Executes real per-grade rewards and unified announcements.
     * @return number of grades actually gained
     */
    public int forcePromote(ServerPlayer player, MinecraftServer server, int grades) {
        PlayerRankData data = database.get(player.getUUID());
        // A zero or negative count changes nothing and returns 0.
        if (data == null || grades <= 0) return 0;

        int startIndex = data.getGradeIndex();
        boolean mentorRewarded = false;
        // Stops before the index passes the last grade. With 10 grades, index 8 and grades = 5,
        // only one step runs (to index 9).
        for (int i = 0; i < grades && data.getGradeIndex() + 1 < gradeLoader.getGradeCount(); i++) {
            mentorRewarded |= promoteStep(player, server, data);
        }

        int gained = data.getGradeIndex() - startIndex;
        if (gained > 0) {
            finishPromotion(player, data, startIndex, mentorRewarded);
        }
        return gained;
    }

    /**
     * True if the player meets the requirements of the NEXT grade.
     */
    private boolean isEligibleForPromotion(PlayerRankData data) {
        // The top grade has no next grade, so a player on it is never eligible.
        int nextIndex = data.getGradeIndex() + 1;
        if (nextIndex >= gradeLoader.getGradeCount()) {
            return false;
        }

        GradeDefinition nextGrade = gradeLoader.getGrade(nextIndex);

        // Economy stats only count when the HUD Creator integration is available;
        // otherwise they are not required.
        boolean econ = com.solvinix.integration.HudCreatorIntegration.isAvailable();
        for (StatType stat : StatType.values()) {
            // Without the integration, economy stats are neither read nor required.
            if (!econ && stat.isEconomy()) continue;
            long required = nextGrade.getThreshold(stat);
            // A threshold of 0 or less means the grade does not require this stat.
            if (required <= 0) continue;
            // The filter applies the same economy rule as the skip above.
            if (!nextGrade.statMet(stat, data::getStat, st -> econ || !st.isEconomy())) return false;
        }

        // Check that all required objectives for this grade are validated
        List<com.solvinix.config.ObjectiveDefinition> requiredObjectives = gradeLoader.getObjectivesForGrade(nextGrade.id());
        // Every objective of the grade must be validated. A grade with no objectives passes this
        // check.
        for (com.solvinix.config.ObjectiveDefinition obj : requiredObjectives) {
            if (!data.isObjectiveValidated(obj.id())) {
                return false;
            }
        }

        return true;
    }

    /**
     * Performs ONE grade-up: updates the grade, executes that grade's rewards, rewards
     * the mentor and notifies the grade-dependent services. Announcements are left to
     * {@link #finishPromotion}.
     * @return true if the mentor reward was granted
     */
    private boolean promoteStep(ServerPlayer player, MinecraftServer server, PlayerRankData data) {
        int currentIndex = data.getGradeIndex();
        int nextIndex = currentIndex + 1;

        GradeDefinition prevGrade = gradeLoader.getGrade(currentIndex);
        GradeDefinition nextGrade = gradeLoader.getGrade(nextIndex);

        // The new index is stored first, so the services below already see it in data.
        data.setGradeIndex(nextIndex);

        com.solvinix.Ranks.onGradeChanged(player, nextIndex);

        // Execute this grade's reward commands.
        rewardExecutor.executeRewards(server, player, nextGrade, nextIndex);

        // Called once per grade climbed, so a multi-grade jump can reward the mentor several
        // times.
        boolean mentorRewarded = rewardMentor(server, player, data);

        // Armor crates get the old/new grade and whether the phase changed.
        com.solvinix.events.ArmorCrateService.onPromotion(player, data, currentIndex,
                nextIndex, nextGrade.phase() != prevGrade.phase());

        com.solvinix.events.CompanionService.onPhaseReached(player, data, nextGrade.phase());

        com.solvinix.town.TownCamp.onPromotion(player, nextIndex);

        com.solvinix.Ranks.LOGGER.info("Player {} promoted to grade {} ({})",
                player.getName().getString(), nextGrade.id(), nextIndex);
        return mentorRewarded;
    }

    /**
     * Called AFTER every grade of a promotion (single step or cumulative jump) has
     * already been performed and its rewards granted. Handles everything that should
     * fire once with the new grade: burst, sound, client sync, Discord webhook,
     * broadcast and gazette.
     */
    private void finishPromotion(ServerPlayer player, PlayerRankData data, int fromIndex,
                                 boolean mentorRewarded) {
        // prevGrade is the grade before the whole jump, not the grade before the last step.
        int toIndex = data.getGradeIndex();
        GradeDefinition prevGrade = gradeLoader.getGrade(fromIndex);
        GradeDefinition nextGrade = gradeLoader.getGrade(toIndex);

        // Promotion burst around the player.
        com.solvinix.network.FxBurstPacket.sendAround(player, "promotion",
                nextGrade.color(), nextGrade.displayName(), nextGrade.phase());

        // Promotion chime.
        player.playNotifySound(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE,
                SoundSource.PLAYERS, 1.0f, 1.0f);
        // Push the fresh profile to this player's client.
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
                com.solvinix.network.SyncPlayerRankPacket.create(data));

        // Sent once per promotion, from the starting grade to the final grade.
        sendDiscordPromotion(player, prevGrade, nextGrade, fromIndex, toIndex);

        // Promotion broadcast.
        PromotionAnnouncer.announce(player, data, fromIndex, toIndex, mentorRewarded);

        // Record the promotion in the gazette.
        com.solvinix.events.ritual.GazetteService.notePromotion(
                player.getUUID(), player.getName().getString(), toIndex, nextGrade.displayName());
    }

    /**
     * Posts the promotion to the Discord webhook, with the MC-Heads image of the
     * promoted player as avatar. The line is wrapped in a Discord ANSI code block so
     * the new grade keeps its own colour (resolved to the nearest ANSI code) and the
     * player's name renders yellow.
     */
    private void sendDiscordPromotion(ServerPlayer player, GradeDefinition prevGrade,
                                      GradeDefinition nextGrade, int fromIndex, int toIndex) {
        String playerName = player.getName().getString();
        // A jump from index 2 to index 5 gives steps = 3, which adds ", +3 grades".
        int steps = toIndex - fromIndex;

        // "Player : old ➜ new (grade H/T, +N grades)" — green up-arrow at the start.
        String arrow = com.solvinix.integration.DiscordWebhook.ansi(32, true, "⬆");
        // The shown position is 1-based: index 4 out of 10 grades prints "grade 5/10". The "+N
        // grades" suffix appears only for jumps of two or more.
        String line = arrow + " "
                + com.solvinix.integration.DiscordWebhook.ansi(33, true, playerName)
                + " : "
                + prevGrade.displayName()
                + " ➜ "
                + com.solvinix.integration.DiscordWebhook.ansi(
                        com.solvinix.integration.DiscordWebhook.rgbToAnsi(nextGrade.color()), true, nextGrade.displayName())
                + "  (grade " + (toIndex + 1) + "/" + gradeLoader.getGradeCount()
                + (steps > 1 ? ", +" + steps + " grades" : "") + ")";
        String content = com.solvinix.integration.DiscordWebhook.wrapAnsiBlock(line);

        com.solvinix.integration.DiscordWebhook.send(playerName,
                com.solvinix.integration.DiscordWebhook.mcHeadsAvatar(playerName), content);
    }

    /**
     * Rewards the mentor when their mentee is promoted,
     * provided they're eligible: active mentorship, mentor online, on a different IP.
     * This does not check the mentor's grade.
     * The reward is executed via the configured command.
     *
     * @return true if the reward has been granted.
     */
    private boolean rewardMentor(MinecraftServer server, ServerPlayer mentee, PlayerRankData menteeData) {
        UUID mentorUUID = menteeData.getMentor();
        // A mentee without a mentor grants no reward.
        if (mentorUUID == null) return false;

        String command = config.getMentorRewardCommand();
        // If no reward command is configured, the mentor reward is off.
        if (command == null || command.isBlank()) return false;

        if (menteeData.getMentorship().since <= 0) return false; // no active mentorship

        // The mentor must be online to receive the reward.
        ServerPlayer mentorPlayer = server.getPlayerList().getPlayer(mentorUUID);
        // An offline mentor gets nothing, and the reward is not kept for later.
        if (mentorPlayer == null) return false;

        // anti-abuse: mentor and mentee on the same IP - no reward
        PlayerRankData mentorData = database.get(mentorUUID);
        // If the mentor has no loaded profile, the IP check is skipped and the reward still runs.
        if (mentorData != null && menteeData.getMentorship().sharesIp(mentorData.getMentorship())) {
            return false;
        }

        // {mentor}/{mentee} placeholders in the command
        String resolved = command
                .replace("{mentor}", mentorPlayer.getName().getString())
                .replace("{mentee}", mentee.getName().getString());

        // Run as a silent permission-level-4 source, tagged for the economy journal.
        com.solvinix.economy.EconomyJournal.begin("mentor");
        // end() is called in finally, so every begin() is closed even when the command throws.
        try {
            CommandSourceStack source = com.solvinix.economy.EconomyJournal.tag(
                    server.createCommandSourceStack().withSuppressedOutput().withPermission(4), "mentor");
            server.getCommands().performPrefixedCommand(source, resolved);
        } catch (Exception e) {
            Ranks.LOGGER.warn("Mentor reward command failed: {}", e.getMessage());
            // A failed command counts as no reward, so announcements do not report one.
            return false;
        } finally {
            com.solvinix.economy.EconomyJournal.end();
        }

        return true;
    }
}

/*
 * Runs a grade's configured reward commands when a player reaches that grade; PromotionEngine
 * calls it once for each grade climbed. It fetches the grade's command list, fills in the player
 * and grade placeholders, and runs each command as a silent permission-level-4 source inside an
 * economy journal begin/end pair.
 */
package com.solvinix.promotion;

import com.solvinix.Ranks;
import com.solvinix.config.GradeDefinition;
import com.solvinix.config.GradeLoader;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Executes reward commands when a player is promoted.
 * Placeholders in commands: {player}, {rank}, {rank_name}, {rank_number}
 */
public class RewardExecutor {

    private final GradeLoader gradeLoader;

    public RewardExecutor(GradeLoader gradeLoader) {
        this.gradeLoader = gradeLoader;
    }

    /**
     * Executes all reward commands for a given grade.
     */
    public void executeRewards(MinecraftServer server, ServerPlayer player,
                                GradeDefinition grade, int gradeIndex) {
        // Commands are looked up by grade id through the loader; an empty list returns before any
        // command source is built.
        List<String> commands = gradeLoader.getRewards(grade.id());
        if (commands.isEmpty()) return;

        CommandSourceStack source = server.createCommandSourceStack()
                .withPermission(4)
                .withSuppressedOutput();
        // Tag the source so the economy journal attributes the payouts to the grade.
        com.solvinix.economy.EconomyJournal.tag(source, "grade");

        for (String rawCmd : commands) {
            // {rank_number} is one-based, so gradeIndex 0 gives "1".
            String cmd = rawCmd
                    .replace("{player}", player.getName().getString())
                    .replace("{rank}", grade.id())
                    .replace("{rank_name}", grade.displayName())
                    .replace("{rank_number}", String.valueOf(gradeIndex + 1));

            // Each command gets its own journal entry, and end runs in finally, so a throwing
            // command still closes it.
            com.solvinix.economy.EconomyJournal.begin("grade");
            try {
                server.getCommands().performPrefixedCommand(source, cmd);
                Ranks.LOGGER.debug("Executed reward command for {}: {}", player.getName().getString(), cmd);
            } catch (Exception e) {
                // A failing command is logged and the loop goes on, so one bad reward does not
                // block the rest.
                Ranks.LOGGER.error("Failed to execute reward command '{}' for player {}", cmd, player.getName().getString(), e);
            } finally {
                com.solvinix.economy.EconomyJournal.end();
            }
        }
    }
}

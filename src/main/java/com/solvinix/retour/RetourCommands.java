/*
 * Builds the /rank command tree when the server fires its command registration event. The lettre
 * and absence branches pass the calling player to AbsentLetters and AbsenceService. The nouvelles
 * branch is limited to staff and edits the news slots held in RetourConfig. Every nouvelles path
 * ends in list, which echoes the current slots to the sender. Branches that need a player return 0
 * when the source has none, such as the console.
 */
package com.solvinix.retour;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.solvinix.data.Warp;
import com.solvinix.moderation.StaffPerms;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** Commandes /rank : lettre, absence et administration de la liste "Quoi de neuf". */
@EventBusSubscriber(modid = "ranks")
public final class RetourCommands {

    private RetourCommands() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    /**
     * Permission level 2 is enough on its own. Otherwise only a player holding the ranks.mod.panel
     * staff permission passes, so a non-player source below level 2 is refused.
     */
    private static boolean staff(CommandSourceStack s) {
        if (s.hasPermission(2)) {
            return true;
        }
        ServerPlayer p = s.getPlayer();
        return p != null && StaffPerms.can(p, "ranks.mod.panel");
    }

    private static void register(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.literal("rank")
            // Lettre à un absent : /rank lettre <joueur> [texte].
            .then(Commands.literal("lettre")
                .then(Commands.argument("joueur", StringArgumentType.word())
                    .suggests((ctx, b) -> {
                        // Suggestions depend on the calling player, so a source without a player
                        // gets an empty list.
                        ServerPlayer p = ctx.getSource().getPlayer();
                        if (p != null) {
                            for (String s : AbsentLetters.suggestions(p)) {
                                b.suggest(s);
                            }
                        }
                        return b.buildFuture();
                    })
                    .executes(ctx -> {
                        ServerPlayer p = ctx.getSource().getPlayer();
                        // With no text, the command opens the letter flow for the named player and
                        // returns AbsentLetters.open's result as the command result.
                        return p == null ? 0
                            : AbsentLetters.open(p, StringArgumentType.getString(ctx, "joueur"));
                    })
                    .then(Commands.argument("texte", StringArgumentType.greedyString())
                        .executes(ctx -> {
                            ServerPlayer p = ctx.getSource().getPlayer();
                            // The greedy text argument takes the rest of the line, spaces
                            // included.
                            return p == null ? 0 : AbsentLetters.writeRaw(p,
                                StringArgumentType.getString(ctx, "joueur"),
                                StringArgumentType.getString(ctx, "texte"));
                        }))))
            // Rouvrir la fenêtre d'absence.
            .then(Commands.literal("absence")
                .executes(ctx -> {
                    ServerPlayer p = ctx.getSource().getPlayer();
                    return p == null ? 0 : AbsenceService.reopen(p);
                }))
            .then(Commands.literal("nouvelles")
            .requires(RetourCommands::staff)
            .executes(ctx -> list(ctx.getSource()))
            .then(Commands.literal("set")
                .then(Commands.argument("numero", IntegerArgumentType.integer(1, RetourConfig.NEWS_COUNT))
                    .then(Commands.argument("texte", StringArgumentType.greedyString())
                        .executes(ctx -> {
                            // The 1-based number (1 to NEWS_COUNT, i.e. 1 to 5) becomes a 0-based
                            // slot, so "set 3 …" writes index 2. The text is sanitized with the
                            // 120-character cap before setNews trims, clips and saves it.
                            RetourConfig.setNews(
                                IntegerArgumentType.getInteger(ctx, "numero") - 1,
                                Warp.sanitize(
                                    StringArgumentType.getString(ctx, "texte"), RetourConfig.NEWS_MAX_CHARS));
                            return list(ctx.getSource());
                        }))))
            .then(Commands.literal("effacer")
                .then(Commands.argument("numero", IntegerArgumentType.integer(1, RetourConfig.NEWS_COUNT))
                    .executes(ctx -> {
                        // Clearing stores an empty string rather than removing the slot, so the
                        // other slots keep their numbers. list then shows it as "(vide)".
                        RetourConfig.setNews(IntegerArgumentType.getInteger(ctx, "numero") - 1, "");
                        return list(ctx.getSource());
                    })))
            .then(Commands.literal("recharger")
                .executes(ctx -> {
                    // Rereads both JSON files, so edits made by hand on disk replace the values in
                    // memory.
                    RetourConfig.reload();
                    return list(ctx.getSource());
                }))));
    }

    /**
     * Reads a copy of every slot, blanks included, and numbers them from 1 to match the set and
     * effacer arguments. Returns 1 as the success count.
     */
    private static int list(CommandSourceStack src) {
        List<String> news = RetourConfig.newsSlots();
        src.sendSystemMessage(Component.literal(" ✦ " + RetourConfig.newsTitle
            + " (absents depuis " + RetourConfig.newsAbsentDays + " jours)").withStyle(ChatFormatting.GOLD));
        // The list is empty only when no slot exists at all, for example when the news file holds
        // an empty "puces" array, since readNews clears the defaults before filling.
        if (news.isEmpty()) {
            src.sendSystemMessage(Component.literal("   Aucune puce.").withStyle(ChatFormatting.GRAY));
        }
        for (int i = 0; i < news.size(); i++) {
            String t = news.get(i);
            src.sendSystemMessage(Component.literal("   " + (i + 1) + ". " + (t.isBlank() ? "(vide)" : t))
                .withStyle(t.isBlank() ? ChatFormatting.DARK_GRAY : ChatFormatting.WHITE));
        }
        src.sendSystemMessage(Component.literal(
            "   /staff nouvelles definir <1-" + RetourConfig.NEWS_COUNT + "> <texte> · effacer <1-"
                + RetourConfig.NEWS_COUNT + "> · recharger")
            .withStyle(ChatFormatting.DARK_GRAY));
        return 1;
    }
}

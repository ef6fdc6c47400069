/*
 * Registers a command, with no permission check, that reads the Discord invite URL from the mod
 * config. It sends a header line and then a clickable, underlined link line to the caller. When
 * the config or the URL is missing or empty, it replies with a red failure message and returns 0.
 */
package com.solvinix.command;

import com.mojang.brigadier.CommandDispatcher;
import com.solvinix.Ranks;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;

/**
 * Commande /discord — Affiche le lien d'invitation du serveur Discord en cliquable.
 */
public class DiscordCommand {

    /**
     * No requires() clause, so any command source can run it.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
                Commands.literal("discord")
                        .executes(ctx -> {
                            // A null config is treated like an empty URL, so both cases take the
                            // failure branch below instead of throwing.
                            String url = Ranks.getConfig() != null
                                    ? Ranks.getConfig().getDiscordInviteUrl()
                                    : "";

                            // Returning 0 marks the command as unsuccessful for Brigadier callers
                            // such as command blocks.
                            if (url == null || url.isEmpty()) {
                                ctx.getSource().sendFailure(
                                        Component.literal("Aucun lien Discord configure.")
                                                .withStyle(ChatFormatting.RED));
                                return 0;
                            }

                            // The header is sent with broadcast false, so only the caller sees it
                            // and other ops are not notified.
                            ctx.getSource().sendSuccess(
                                    () -> Component.literal("\u2500\u2500\u2500 ")
                                            .withStyle(ChatFormatting.DARK_GRAY)
                                            .append(Component.literal("\uD83C\uDFA7 DISCORD ")
                                                    .withStyle(ChatFormatting.BLUE, ChatFormatting.BOLD))
                                            .append(Component.literal("\u2500\u2500\u2500")
                                                    .withStyle(ChatFormatting.DARK_GRAY)),
                                    false);

                            // The same URL string is used for the visible text and the OPEN_URL
                            // click action, so a click opens exactly what is shown. Hovering shows
                            // the green hint.
                            ctx.getSource().sendSuccess(
                                    () -> Component.literal("  Rejoins la communaute : ")
                                            .withStyle(ChatFormatting.GRAY)
                                            .append(Component.literal(url)
                                                    .withStyle(style -> style
                                                            .withColor(ChatFormatting.AQUA)
                                                            .withUnderlined(true)
                                                            .withClickEvent(new ClickEvent(
                                                                    ClickEvent.Action.OPEN_URL, url))
                                                            .withHoverEvent(new HoverEvent(
                                                                    HoverEvent.Action.SHOW_TEXT,
                                                                    Component.literal("Clique pour ouvrir l'invitation Discord !")
                                                                            .withStyle(ChatFormatting.GREEN))))),
                                    false);

                            // Success result after both lines have been sent.
                            return 1;
                        })
        );
    }
}

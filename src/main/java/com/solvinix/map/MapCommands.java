/*
 * Builds the command tree "event marqueur" with poser, retirer and vider, each delegating to
 * MapEventMarkers and reporting back to the command source. Names are greedy strings, so they may
 * contain spaces and take the rest of the line. Results follow brigadier's convention: 1 on
 * success, 0 on failure, and for vider the number of markers removed.
 */
package com.solvinix.map;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * {@code event marqueur ...} — poser, retirer ou vider les marqueurs d'event
 * sur la carte.
 */
public final class MapCommands {
    private MapCommands() {
    }

    public static LiteralArgumentBuilder<CommandSourceStack> build() {
        // Only the tree is built here; whoever calls build() attaches it. retirer suggests the
        // current display names from MapEventMarkers.names().
        return Commands.literal("event")
                .then(Commands.literal("marqueur")
                        .then(Commands.literal("poser")
                                .then(Commands.argument("nom", StringArgumentType.greedyString())
                                        .executes(MapCommands::add)))
                        .then(Commands.literal("retirer")
                                .then(Commands.argument("nom", StringArgumentType.greedyString())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                                MapEventMarkers.names(), b))
                                        .executes(MapCommands::remove)))
                        .then(Commands.literal("vider")
                                .executes(MapCommands::clear)));
    }

    private static int add(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // A marker takes the player's block position and dimension, so a non-player source fails
        // here with a command error.
        ServerPlayer p = c.getSource().getPlayerOrException();
        String name = StringArgumentType.getString(c, "nom");
        // A null result means success; otherwise it is the message to show, such as for an empty
        // name or the cap of 64 markers.
        String err = MapEventMarkers.add(p, name);
        if (err != null) {
            c.getSource().sendFailure(Component.literal(err));
            return 0;
        }
        // The reply shows the stored, cleaned name: "  Spawn§a " becomes "Spawn", since the colour
        // code and its letter are skipped and the result is trimmed. sessionTitle then tells
        // whether the new marker is tied to a live event.
        String clean = MapEventMarkers.clean(name);
        String ev = MapEventMarkers.sessionTitle(clean);
        // The true flag also relays the confirmation to other operators.
        c.getSource().sendSuccess(() -> Component.literal("Marqueur \u00AB " + clean
                + " \u00BB pose en " + p.getBlockX() + " " + p.getBlockY() + " " + p.getBlockZ()
                + (ev == null
                        ? " (jusqu'a /staff event marqueur vider)."
                        : " (retire a la fin de l'event \u00AB " + ev + " \u00BB)."))
                .withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    private static int remove(CommandContext<CommandSourceStack> c) {
        String name = StringArgumentType.getString(c, "nom");
        // Lookup goes through the cleaned, trimmed, lower-case key, so "SPAWN" removes a marker
        // stored as "Spawn".
        if (!MapEventMarkers.remove(name)) {
            c.getSource().sendFailure(
                    Component.literal("Aucun marqueur \u00AB " + MapEventMarkers.clean(name) + " \u00BB."));
            return 0;
        }
        c.getSource().sendSuccess(() -> Component.literal("Marqueur \u00AB "
                + MapEventMarkers.clean(name) + " \u00BB retire.")
                .withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    private static int clear(CommandContext<CommandSourceStack> c) {
        int n = MapEventMarkers.clear();
        c.getSource().sendSuccess(() -> Component.literal(n == 0
                ? "Aucun marqueur d'event."
                : n + " marqueur(s) d'event retire(s).").withStyle(ChatFormatting.GREEN), true);
        // Returns 0 when there was nothing to clear, with a success message all the same.
        return n;
    }
}

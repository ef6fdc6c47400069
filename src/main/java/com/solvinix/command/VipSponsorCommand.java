/*
 * Registers the VIP sponsor commands and forwards each one to SponsorService, which does all
 * checks and output. VIP players use /rank parrain alone to see their state, or with a name to
 * pick a sponsor. Level-2 operators get livrer, info and annuler under /rank admin parrain. Both
 * trees are registered on the rank literal, and Brigadier merges them with any other rank branches
 * into one node.
 */
package com.solvinix.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.solvinix.economy.SponsorService;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * {@code /rank parrain} — choix du parrain VIP.
 * {@code /rank admin parrain …} — livraisons, infos et annulations (voir {@code SponsorService}).
 */
@EventBusSubscriber(modid = "ranks")
public final class VipSponsorCommand {
    /**
     * Static-only holder; never instantiated.
     */
    private VipSponsorCommand() {}

    /**
     * Suggests the profile names of all online players. The pseudo and joueur arguments still
     * accept any word, whether or not that player is online.
     */
    private static final SuggestionProvider<CommandSourceStack> ONLINE = (ctx, b) -> {
        for (ServerPlayer p : ctx.getSource().getServer().getPlayerList().getPlayers()) {
            b.suggest(p.getGameProfile().getName());
        }
        // Completed future: the suggestions are built synchronously.
        return b.buildFuture();
    };

    /**
     * Picked up through the class EventBusSubscriber annotation; each RegisterCommandsEvent adds
     * the tree to the dispatcher it carries.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    /**
     * The player branch has no requires, so any permission check is left to SponsorService, and
     * choose always receives false from this command path. livrer takes the whole rest of the line
     * as one raw string that deliverCommand parses itself. annuler reads a transaction that must
     * be quoted if it holds spaces. Without a reason, the empty string is passed.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Joueurs (VIP) : état / choix en chat.
        dispatcher.register(Commands.literal("rank")
                .then(Commands.literal("parrain")
                        .executes(ctx -> SponsorService.status(ctx.getSource()))
                        .then(Commands.argument("pseudo", StringArgumentType.word())
                                .suggests(ONLINE)
                                .executes(ctx -> SponsorService.choose(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "pseudo"), false)))));

        // Admins : livraisons, infos et annulation.
        dispatcher.register(Commands.literal("rank")
                .then(Commands.literal("admin").requires(s -> s.hasPermission(2))
                        .then(Commands.literal("parrain")
                                .then(Commands.literal("livrer")
                                        .then(Commands.argument("arguments", StringArgumentType.greedyString())
                                                .executes(ctx -> SponsorService.deliverCommand(ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "arguments")))))
                                // OP : déjà parrainé ? Qui, avec quel historique ?
                                .then(Commands.literal("info")
                                        .then(Commands.argument("joueur", StringArgumentType.word())
                                                .suggests(ONLINE)
                                                .executes(ctx -> SponsorService.infoCommand(ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "joueur")))))
                                .then(Commands.literal("annuler")
                                        .then(Commands.argument("transaction", StringArgumentType.string())
                                                .executes(ctx -> SponsorService.cancel(ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "transaction"), ""))
                                                .then(Commands.argument("raison", StringArgumentType.greedyString())
                                                        .executes(ctx -> SponsorService.cancel(ctx.getSource(),
                                                                StringArgumentType.getString(ctx, "transaction"),
                                                                StringArgumentType.getString(ctx, "raison")))))))));
    }
}

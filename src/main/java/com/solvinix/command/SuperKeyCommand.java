/*
 * Registers the super-key commands with Brigadier and forwards every execution to SuperKeyService,
 * which produces the messages and the integer result. Registration runs from onRegisterCommands
 * each time NeoForge fires RegisterCommandsEvent. Players get /superclef and /superclef
 * historique, both acting on the command source. Operators of permission level 2 get donner,
 * retirer and voir under /rank admin superclef, where the player name, amount and optional note
 * are parsed here and passed on as plain values.
 */
package com.solvinix.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.solvinix.economy.SuperKeyService;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Super-clefs.
 *  • /superclef              → ton solde
 *  • /superclef historique   → ton historique de gains/dépenses
 *  • /rank admin superclef … → gérer les clefs du serveur (permission niveau 2)
 */
@EventBusSubscriber(modid = "ranks")
public final class SuperKeyCommand {
    /**
     * Only static members; the private constructor means no instance is ever made.
     */
    private SuperKeyCommand() {}

    /**
     * Tab-completion for the joueur arguments: offers the profile name of every player currently
     * online, with no filtering. It only suggests: the argument is a free word, so the name of an
     * offline player can still be typed and reaches SuperKeyService unchanged.
     */
    private static final SuggestionProvider<CommandSourceStack> ONLINE = (ctx, b) -> {
        for (ServerPlayer p : ctx.getSource().getServer().getPlayerList().getPlayers()) {
            b.suggest(p.getGameProfile().getName());
        }
        // buildFuture returns an already-completed future, so the suggestions are computed
        // synchronously on the calling thread.
        return b.buildFuture();
    };

    /**
     * The class-level EventBusSubscriber makes NeoForge register this static handler. It hands the
     * event's dispatcher to register, so the tree is added again whenever the event fires.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    /**
     * Builds two root literals. The admin requirement sits on the admin node, so every superclef
     * subcommand below it is hidden and rejected for sources under level 2. The parser bounds the
     * amount to 1..100000: 0 or 100001 fail before any executes runs. When the trailing note is
     * omitted, the shorter branch passes an empty string. The donner note uses string(), so a note
     * with spaces must be quoted. The retirer reason is greedy and takes the rest of the line
     * unquoted. Brigadier merges the children of every rank literal into one rank node.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Joueurs : solde + historique
        dispatcher.register(Commands.literal("superclef")
                .executes(ctx -> SuperKeyService.self(ctx.getSource()))
                .then(Commands.literal("historique")
                        .executes(ctx -> SuperKeyService.history(ctx.getSource()))));

        // Admins (permission vanilla niveau 2)
        dispatcher.register(Commands.literal("rank")
                .then(Commands.literal("admin").requires(src -> src.hasPermission(2))
                        .then(Commands.literal("superclef")
                                .then(Commands.literal("donner")
                                        .then(Commands.argument("joueur", StringArgumentType.word())
                                                .suggests(ONLINE)
                                                .then(Commands.argument("nombre",
                                                                IntegerArgumentType.integer(1, 100000))
                                                        .executes(ctx -> SuperKeyService.give(ctx.getSource(),
                                                                StringArgumentType.getString(ctx, "joueur"),
                                                                IntegerArgumentType.getInteger(ctx, "nombre"), ""))
                                                        .then(Commands.argument("transaction",
                                                                        StringArgumentType.string())
                                                                .executes(ctx -> SuperKeyService.give(ctx.getSource(),
                                                                        StringArgumentType.getString(ctx, "joueur"),
                                                                        IntegerArgumentType.getInteger(ctx, "nombre"),
                                                                        StringArgumentType.getString(ctx, "transaction")))))))
                                .then(Commands.literal("retirer")
                                        .then(Commands.argument("joueur", StringArgumentType.word())
                                                .suggests(ONLINE)
                                                .then(Commands.argument("nombre",
                                                                IntegerArgumentType.integer(1, 100000))
                                                        .executes(ctx -> SuperKeyService.remove(ctx.getSource(),
                                                                StringArgumentType.getString(ctx, "joueur"),
                                                                IntegerArgumentType.getInteger(ctx, "nombre"), ""))
                                                        .then(Commands.argument("raison", StringArgumentType.greedyString())
                                                                .executes(ctx -> SuperKeyService.remove(ctx.getSource(),
                                                                        StringArgumentType.getString(ctx, "joueur"),
                                                                        IntegerArgumentType.getInteger(ctx, "nombre"),
                                                                        StringArgumentType.getString(ctx, "raison")))))))
                                .then(Commands.literal("voir")
                                        .then(Commands.argument("joueur", StringArgumentType.word())
                                                .suggests(ONLINE)
                                                .executes(ctx -> SuperKeyService.view(ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "joueur")))))))
        );
    }
}

/*
 * Registers the /parrain command tree with Brigadier when the commands event fires, and sends each
 * subcommand to a MentorService call for the player who ran it. Every executor goes through
 * withPlayer, so sources that are not players get a failure and 0, while player sources get 1
 * whatever the service then does. Typed names become UUIDs in three ways: online lookup for
 * choisir, the caller's pending request names for accepter and refuser, and the caller's stored
 * mentor and godchildren for rdv. Lookup errors are shown to the player as toasts, not as command
 * failures.
 */
package com.solvinix.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.solvinix.Ranks;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.RanksDatabase;
import com.solvinix.social.MentorService;
import com.solvinix.social.SocialToasts;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@EventBusSubscriber(modid = "ranks")
public final class ParrainCommand {

    private ParrainCommand() {}

    @SubscribeEvent
    public static void onRegister(RegisterCommandsEvent e) {
        // Delegates to register, which builds the whole tree on whatever dispatcher it receives.
        register(e.getDispatcher());
    }

    static void register(CommandDispatcher<CommandSourceStack> d) {
        // A bare /parrain calls sendState with the fixed second argument 2.
        d.register(Commands.literal("parrain")
                .executes(ctx -> withPlayer(ctx.getSource(), p -> MentorService.sendState(p, 2)))
                .then(Commands.literal("choisir")
                        .executes(ctx -> withPlayer(ctx.getSource(), MentorService::openOffers))
                        .then(Commands.argument("joueur", StringArgumentType.word())
                                .suggests((ctx, b) -> {
                                    // Suggestions list every online player's name, the caller
                                    // included; they are only hints, and the executor does its own
                                    // lookup.
                                    for (ServerPlayer p : ctx.getSource().getServer().getPlayerList().getPlayers()) {
                                        b.suggest(p.getName().getString());
                                    }
                                    return b.buildFuture();
                                })
                                .executes(ctx -> withPlayer(ctx.getSource(), p -> {
                                    // The name is looked up among online players at execution
                                    // time, so an offline player cannot be chosen; on null a toast
                                    // is shown and choose is never called.
                                    ServerPlayer t = p.server.getPlayerList()
                                            .getPlayerByName(StringArgumentType.getString(ctx, "joueur"));
                                    if (t == null) SocialToasts.error(p, "Joueur introuvable",
                                            "Il/elle doit etre en ligne.");
                                    else MentorService.choose(p, t.getUUID());
                                }))))
                .then(Commands.literal("annuler")
                        .executes(ctx -> withPlayer(ctx.getSource(), MentorService::cancel)))
                .then(Commands.literal("accepter").then(requestArg(true)))
                .then(Commands.literal("refuser").then(requestArg(false)))
                .then(Commands.literal("inscrire")
                        .executes(ctx -> withPlayer(ctx.getSource(), MentorService::join)))
                .then(Commands.literal("quitter")
                        .executes(ctx -> withPlayer(ctx.getSource(), MentorService::leave)))
                .then(Commands.literal("rdv")
                        .then(Commands.argument("joueur", StringArgumentType.word())
                                .then(Commands.argument("minutes",
                                                IntegerArgumentType.integer(5, 2880))
                                        .executes(ctx -> withPlayer(ctx.getSource(), p -> {
                                            // The argument type already limits minutes to 5..2880,
                                            // so Brigadier rejects other values before this runs;
                                            // resolve only matches the caller's mentor or
                                            // godchildren, so any other name ends in the not-found
                                            // toast.
                                            UUID other = resolve(p,
                                                    StringArgumentType.getString(ctx, "joueur"));
                                            if (other == null) SocialToasts.error(p, "Joueur introuvable",
                                                    "Ton parrain ou un de tes filleuls.");
                                            else MentorService.meeting(p, other, IntegerArgumentType.getInteger(ctx, "minutes"));
                                        })))))
                .then(Commands.literal("avis")
                        .then(Commands.literal("oui")
                                .executes(ctx -> withPlayer(ctx.getSource(), p -> MentorService.answer(p, true))))
                        .then(Commands.literal("non")
                                .executes(ctx -> withPlayer(ctx.getSource(), p -> MentorService.answer(p, false)))))
        );
    }

    /**
     * One builder serves both accepter and refuser; the two differ only in the accept flag passed
     * through to answerRequest.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> requestArg(boolean accept) {
        return Commands.argument("joueur", StringArgumentType.word())
                .suggests((ctx, b) -> {
                    // Only player sources get suggestions, taken from the names of requests
                    // pending for that player; console and command blocks get none.
                    if (ctx.getSource().getEntity() instanceof ServerPlayer p) {
                        for (String n : MentorService.requestNames(p.getUUID())) b.suggest(n);
                    }
                    return b.buildFuture();
                })
                .executes(ctx -> withPlayer(ctx.getSource(), p -> {
                    // requestFrom maps the typed name to the requester's UUID among the caller's
                    // requests; a null result shows a toast and answerRequest is not called.
                    UUID kid = MentorService.requestFrom(p.getUUID(),
                            StringArgumentType.getString(ctx, "joueur"));
                    if (kid == null) SocialToasts.error(p, "Demande introuvable",
                            "Elle a expire ou a ete annulee.");
                    else MentorService.answerRequest(p, kid, accept);
                }));
    }

    /** Resout un nom vers l'UUID d'un parrain ou d'un filleul du joueur. */
    private static UUID resolve(ServerPlayer p, String name) {
        // With no database, or no record for the caller, resolve returns null just as for an
        // unknown name.
        RanksDatabase db = Ranks.getDatabase();
        PlayerRankData d = db != null ? db.get(p.getUUID()) : null;
        if (d == null) return null;
        // The mentor is checked before godchildren, so when both share a name the mentor wins;
        // matching is case-insensitive, so "steve" matches a stored "Steve".
        if (d.getMentor() != null) {
            PlayerRankData md = db.loadOffline(d.getMentor());
            if (md != null && md.getPlayerName().equalsIgnoreCase(name)) return d.getMentor();
        }
        // Godchildren are read with loadOffline so they match even when offline; entries with no
        // loadable data are skipped, and the first name match is returned.
        for (UUID kid : d.getMentorship().godchildren.keySet()) {
            PlayerRankData kd = db.loadOffline(kid);
            if (kd != null && kd.getPlayerName().equalsIgnoreCase(name)) return kid;
        }
        return null;
    }

    /**
     * The action runs only when the source entity is a ServerPlayer, and 1 is returned even when
     * the action only showed an error toast.
     */
    private static int withPlayer(CommandSourceStack src, Consumer<ServerPlayer> action) {
        if (src.getEntity() instanceof ServerPlayer p) {
            action.accept(p);
            return 1;
        }
        src.sendFailure(Component.literal("Commande reservee aux joueurs."));
        return 0;
    }
}

/*
 * Registers the Brigadier tree for `/rank event` and turns each verb into a call on EventLive,
 * EventWarpRegistry or EventStash. Every executed branch goes through run, which accepts only
 * in-game players. run shows any returned error string as a red chat line and marks event state
 * dirty. Hosting, warp-editing and stash verbs are gated per source by host, warp and manage. The
 * action method is the entry point for client-interface requests. Its `cmd` branch sets the shared
 * focus field only while it re-dispatches a translated command line, so mine can aim at the event
 * chosen in the interface.
 */
package com.solvinix.events.live;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.solvinix.events.live.EventLive.EventMsg;
import com.solvinix.promotion.ValidationChat;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Commandes events en {@code /rank event <verbe>} : cote joueur, cote
 * animateur et gestion des lieux, plus le pont des actions de l'interface
 * ({@link #action}).
 */
@EventBusSubscriber(modid = "ranks")
public final class EventLiveCommand {
    /**
     * Only static members are used; the class is never instantiated.
     */
    private EventLiveCommand() {}

    // ---- suggestions ----------------------------------------------------

    private static final SuggestionProvider<CommandSourceStack> WARPS =
            (ctx, b) -> SharedSuggestionProvider.suggest(EventWarpRegistry.names(), b);

    /**
     * Offers names of participants in every live session first, then online players; the
     * LinkedHashSet drops a name seen twice while keeping that order.
     */
    private static final SuggestionProvider<CommandSourceStack> PLAYERS =
            (ctx, b) -> {
                // A participant who is also online appears once, in the participant position.
                Set<String> n = new LinkedHashSet<>();
                for (EventSession s : EventLive.live())
                    for (EventSession.Participant p : s.participants.values()) n.add(p.name);
                // Online players are added even if they belong to no event, so invite and podium
                // verbs can target them.
                for (var p : ctx.getSource().getServer().getPlayerList().getPlayers())
                    n.add(p.getGameProfile().getName());
                // Brigadier filters these candidates against what has already been typed.
                return SharedSuggestionProvider.suggest(n, b);
            };

    /**
     * Target groups accepted by the launch verb; any other word is still passed through to
     * EventLive.launch unchanged.
     */
    private static final SuggestionProvider<CommandSourceStack> TARGETS =
            (ctx, b) -> SharedSuggestionProvider.suggest(
                    List.of("tous", "inscrits"), b);

    /**
     * Keys listed here are the ones warpOption's switch handles; the aliases `label` and `icon`
     * are accepted there but not suggested.
     */
    private static final SuggestionProvider<CommandSourceStack> OPTIONS =
            (ctx, b) -> SharedSuggestionProvider.suggest(
                    List.of("stuff", "rayon", "mode", "pvp", "max", "mort",
                            "vol", "sortie", "cosmetiques", "reserve", "titre", "icone"), b);

    /** Evenement cible pour les commandes lancees depuis l'ecran
     *  ({@code action=cmd}, voir {@link #action}). {@code null} quand
     *  la commande vient du tchat. */
    private static String focus;

    // ---- enregistrement -------------------------------------------------

    @SubscribeEvent
    public static void onRegister(RegisterCommandsEvent e) {
        // Commands are rebuilt each time the server fires RegisterCommandsEvent, so the whole tree
        // is built inside register rather than cached.
        register(e.getDispatcher());
    }

    /**
     * The tree is assembled under a local `event` literal and attached to `rank` only at the end.
     * Verbs guarded by `requires` are pruned from completion and execution for sources that fail
     * the predicate.
     */
    private static void register(CommandDispatcher<CommandSourceStack> d) {
        // Player verbs have no `requires`, so any player can run them; each EventLive call decides
        // for itself whether the player qualifies.
        LiteralArgumentBuilder<CommandSourceStack> ev = Commands.literal("event");

        // ───────────── le joueur ─────────────

        ev.then(Commands.literal("rejoindre")
                .executes(c -> run(c, p -> EventLive.join(p, null, false)))
                .then(Commands.argument("id", StringArgumentType.word())
                        .executes(c -> run(c, p -> EventLive.join(p,
                                StringArgumentType.getString(c, "id"), false)))
                        .then(Commands.literal("confirmer")
                                .executes(c -> run(c, p -> EventLive.join(p,
                                        StringArgumentType.getString(c, "id"), true))))));
        // Without an id, null is passed, leaving EventLive.refuse to choose which invitation is
        // declined.
        ev.then(Commands.literal("refuser")
                .executes(c -> run(c, p -> EventLive.refuse(p, null)))
                .then(Commands.argument("id", StringArgumentType.word())
                        .executes(c -> run(c, p -> EventLive.refuse(p,
                                StringArgumentType.getString(c, "id"))))));
        // The bare verb passes an empty reason, which follow later treats as "no reason" and
        // prints nothing in quotes.
        ev.then(Commands.literal("sortie")
                .executes(c -> run(c, p -> EventLive.askExit(p, "")))
                .then(Commands.literal("annuler").executes(c -> run(c, EventLive::cancelExit)))
                .then(Commands.argument("raison", StringArgumentType.greedyString())
                        .executes(c -> run(c, p -> EventLive.askExit(p,
                                StringArgumentType.getString(c, "raison"))))));
        // Reports through chat and returns null, so run counts it as success even when only the
        // join button is shown.
        ev.then(Commands.literal("info").executes(c -> run(c, EventLiveCommand::info)));
        // The bare verb lets a player claim their own consigned items; `voir` and `rendre` act on
        // another player and need the manage right.
        ev.then(Commands.literal("consigne")
                .executes(c -> run(c, EventLive::claim))
                // Voir / rendre la mise de cote d'un joueur : reserve a ceux qui gerent.
                .then(Commands.literal("voir").requires(EventLiveCommand::manage)
                        .then(Commands.argument("joueur", StringArgumentType.word())
                                .suggests(PLAYERS)
                                .executes(c -> run(c, p -> stashView(p,
                                        StringArgumentType.getString(c, "joueur"))))))
                .then(Commands.literal("rendre").requires(EventLiveCommand::manage)
                        .then(Commands.argument("joueur", StringArgumentType.word())
                                .suggests(PLAYERS)
                                .executes(c -> run(c, p -> stashForce(p,
                                        StringArgumentType.getString(c, "joueur")))))));

        // EventLive.chat returns false when the sender is in no event, and that case is converted
        // into the error string.
        ev.then(Commands.literal("dire")
                .then(Commands.argument("message", StringArgumentType.greedyString())
                        .executes(c -> run(c, p -> EventLive.chat(p,
                                StringArgumentType.getString(c, "message")) ? null
                                : "Tu n'es dans aucun event."))));

        // ───────────── l'animateur ─────────────

        // Verbes d'animation : n'apparaissent qu'a ceux qui peuvent animer.
        ev.then(Commands.literal("lancer").requires(EventLiveCommand::host)
                .then(Commands.argument("lieu", StringArgumentType.word())
                        .suggests(WARPS)
                        .executes(c -> run(c, p -> launch(p,
                                StringArgumentType.getString(c, "lieu"), "tous", "")))
                        .then(Commands.argument("cibles", StringArgumentType.word())
                                .suggests(TARGETS)
                                .executes(c -> run(c, p -> launch(p,
                                        StringArgumentType.getString(c, "lieu"),
                                        StringArgumentType.getString(c, "cibles"), "")))
                                .then(Commands.argument("message", StringArgumentType.greedyString())
                                        .executes(c -> run(c, p -> launch(p,
                                                StringArgumentType.getString(c, "lieu"),
                                                StringArgumentType.getString(c, "cibles"),
                                                StringArgumentType.getString(c, "message"))))))));

        // The greedy argument takes the rest of the line, so several names separated by spaces or
        // commas arrive as one string for inviteMore.
        ev.then(Commands.literal("inviter").requires(EventLiveCommand::host)
                .then(Commands.argument("joueurs", StringArgumentType.greedyString())
                        .suggests(PLAYERS)
                        .executes(c -> run(c, p -> inviteMore(p,
                                StringArgumentType.getString(c, "joueurs"))))));

        // Re-sends invitations still waiting or expired; see relaunch for the filter.
        ev.then(Commands.literal("relancer").requires(EventLiveCommand::host)
                .executes(c -> run(c, EventLiveCommand::relaunch)));

        // Both branches act on mine(p), so the target event follows the same precedence as every
        // other host verb.
        ev.then(Commands.literal("portes").requires(EventLiveCommand::host)
                .then(Commands.literal("ouvrir")
                        .executes(c -> run(c, p -> EventLive.doors(p, mine(p), true))))
                .then(Commands.literal("fermer")
                        .executes(c -> run(c, p -> EventLive.doors(p, mine(p), false)))));

        // The false flag distinguishes granting an exit from the kick path, which passes true with
        // an optional reason.
        ev.then(Commands.literal("liberer").requires(EventLiveCommand::host)
                .then(Commands.argument("joueur", StringArgumentType.word())
                        .suggests(PLAYERS)
                        .executes(c -> run(c, p -> withTarget(p,
                                StringArgumentType.getString(c, "joueur"),
                                u -> EventLive.release(p, u, false, ""))))));

        ev.then(Commands.literal("garder").requires(EventLiveCommand::host)
                .then(Commands.argument("joueur", StringArgumentType.word())
                        .suggests(PLAYERS)
                        .executes(c -> run(c, p -> withTarget(p,
                                StringArgumentType.getString(c, "joueur"),
                                u -> EventLive.keep(p, u, ""))))
                        .then(Commands.argument("message", StringArgumentType.greedyString())
                                .executes(c -> run(c, p -> withTarget(p,
                                        StringArgumentType.getString(c, "joueur"),
                                        u -> EventLive.keep(p, u,
                                                StringArgumentType.getString(c, "message"))))))));

        // retirer et son alias kick.
        for (String verb : new String[]{"retirer", "kick"}) ev.then(
                Commands.literal(verb).requires(EventLiveCommand::host)
                .then(Commands.argument("joueur", StringArgumentType.word())
                        .suggests(PLAYERS)
                        .executes(c -> run(c, p -> withTarget(p,
                                StringArgumentType.getString(c, "joueur"),
                                u -> EventLive.release(p, u, true, ""))))
                        .then(Commands.argument("raison", StringArgumentType.greedyString())
                                .executes(c -> run(c, p -> withTarget(p,
                                        StringArgumentType.getString(c, "joueur"),
                                        u -> EventLive.release(p, u, true,
                                                StringArgumentType.getString(c, "raison"))))))));

        // The target name is resolved to a UUID first; an unknown name stops with "Joueur
        // introuvable" before EventLive.recall runs.
        ev.then(Commands.literal("rappeler").requires(EventLiveCommand::host)
                .then(Commands.argument("joueur", StringArgumentType.word())
                        .suggests(PLAYERS)
                        .executes(c -> run(c, p -> withTarget(p,
                                StringArgumentType.getString(c, "joueur"),
                                u -> EventLive.recall(p, u))))));

        // The whole remaining line is the announcement text for the caller's current event.
        ev.then(Commands.literal("annonce").requires(EventLiveCommand::host)
                .then(Commands.argument("message", StringArgumentType.greedyString())
                        .executes(c -> run(c, p -> EventLive.announce(p, mine(p),
                                StringArgumentType.getString(c, "message"))))));

        // Read-only summary of the caller's event, with buttons for pending exit requests.
        ev.then(Commands.literal("suivi").requires(EventLiveCommand::host)
                .executes(c -> run(c, EventLiveCommand::follow)));

        // The bare verb ends the current event with no message. The message form may start with an
        // event id; see endWith.
        ev.then(Commands.literal("fin").requires(EventLiveCommand::host)
                .executes(c -> run(c, p -> EventLive.end(p, mine(p), "")))
                // Avec un message, eventuellement precede de l'identifiant de l'event.
                .then(Commands.argument("message", StringArgumentType.greedyString())
                        .executes(c -> run(c, p -> endWith(p,
                                StringArgumentType.getString(c, "message"))))));

        // `off` sends 0 teams. The numeric branch rejects anything outside 2..4 at parse time, so
        // EventLive.teams only sees 0, 2, 3 or 4.
        ev.then(Commands.literal("equipes").requires(EventLiveCommand::host)
                .then(Commands.literal("off")
                        .executes(c -> run(c, p -> EventLive.teams(p, mine(p), 0))))
                .then(Commands.argument("nombre", IntegerArgumentType.integer(2, 4))
                        .executes(c -> run(c, p -> EventLive.teams(p, mine(p),
                                IntegerArgumentType.getInteger(c, "nombre"))))));

        // The kit name is passed as typed; role may therefore reject names that match no kit on
        // the warp.
        ev.then(Commands.literal("role").requires(EventLiveCommand::host)
                .then(Commands.argument("joueur", StringArgumentType.word())
                        .suggests(PLAYERS)
                        .then(Commands.argument("kit", StringArgumentType.word())
                                .executes(c -> run(c, p -> withTarget(p,
                                        StringArgumentType.getString(c, "joueur"),
                                        u -> EventLive.role(p, u,
                                                StringArgumentType.getString(c, "kit"))))))));

        // Only the first three distinct recognised players are kept, in the order typed; see
        // podium.
        ev.then(Commands.literal("gagnant").requires(EventLiveCommand::host)
                .then(Commands.argument("joueurs", StringArgumentType.greedyString())
                        .suggests(PLAYERS)
                        .executes(c -> run(c, p -> podium(p,
                                StringArgumentType.getString(c, "joueurs"))))));

        // Toggles cosmetic hiding on the current event only, not the warp default set by the
        // `cosmetiques` option.
        ev.then(Commands.literal("cosmetiques").requires(EventLiveCommand::host)
                .then(Commands.literal("masquer")
                        .executes(c -> run(c, p -> EventLive.setMasked(p, mine(p), true))))
                .then(Commands.literal("afficher")
                        .executes(c -> run(c, p -> EventLive.setMasked(p, mine(p), false)))));

        // Changes the session's reserved flag directly and saves sessions, without touching the
        // warp's default.
        ev.then(Commands.literal("reserve").requires(EventLiveCommand::host)
                .then(Commands.literal("on")
                        .executes(c -> run(c, p -> reserve(p, true))))
                .then(Commands.literal("off")
                        .executes(c -> run(c, p -> reserve(p, false)))));

        // The title is greedy and matched against agenda cards by agendaLink: an exact match is
        // preferred, otherwise the first prefix match is used.
        ev.then(Commands.literal("agenda").requires(EventLiveCommand::host)
                .then(Commands.argument("lieu", StringArgumentType.word()).suggests(WARPS)
                        .then(Commands.argument("titre", StringArgumentType.greedyString())
                                .executes(c -> run(c, p -> agendaLink(p,
                                        StringArgumentType.getString(c, "lieu"),
                                        StringArgumentType.getString(c, "titre")))))));

        // Lists every live session, including suspended ones, regardless of who hosts them.
        ev.then(Commands.literal("liste").requires(EventLiveCommand::host)
                .executes(c -> run(c, EventLiveCommand::list)));

        // An unknown id makes byId yield null, and that null is handed to EventLive.resume as is.
        ev.then(Commands.literal("reprendre").requires(EventLiveCommand::host)
                .then(Commands.argument("id", StringArgumentType.word())
                        .executes(c -> run(c, p -> EventLive.resume(p,
                                EventLive.byId(StringArgumentType.getString(c, "id")))))));

        // ───────────── les lieux ─────────────

        ev.then(warpTree());

        // The whole tree is reachable only as `/rank event …`; the interface can also target
        // `/staff event …` through uiPath.
        d.register(Commands.literal("rank").then(ev));
    }

    /** {@code /rank event warp …} — gestion des lieux d'event. */
    private static LiteralArgumentBuilder<CommandSourceStack> warpTree() {
        // The whole subtree needs the host right. The `set`, `del`, `option`, `kit` and `equipe`
        // verbs additionally need the warp right, while `list`, `info` and `tp` stay open to any
        // host. Omitting the radius passes -1, which warpSet reads as "keep the current radius".
        return Commands.literal("warp").requires(EventLiveCommand::host)
                .then(Commands.literal("set").requires(EventLiveCommand::warp)
                        .then(Commands.argument("nom", StringArgumentType.word()).suggests(WARPS)
                                .executes(c -> run(c, p -> warpSet(p,
                                        StringArgumentType.getString(c, "nom"), -1)))
                                .then(Commands.argument("rayon", IntegerArgumentType.integer(4, 256))
                                        .executes(c -> run(c, p -> warpSet(p,
                                                StringArgumentType.getString(c, "nom"),
                                                IntegerArgumentType.getInteger(c, "rayon")))))))
                .then(Commands.literal("del").requires(EventLiveCommand::warp)
                        .then(Commands.argument("nom", StringArgumentType.word()).suggests(WARPS)
                                .executes(c -> run(c, p -> warpDel(p,
                                        StringArgumentType.getString(c, "nom"), false)))
                                .then(Commands.literal("confirmer")
                                        .executes(c -> run(c, p -> warpDel(p,
                                                StringArgumentType.getString(c, "nom"), true))))))
                .then(Commands.literal("list").executes(c -> run(c, EventLiveCommand::warpList)))
                .then(Commands.literal("info")
                        .then(Commands.argument("nom", StringArgumentType.word()).suggests(WARPS)
                                .executes(c -> run(c, p -> warpInfo(p,
                                        StringArgumentType.getString(c, "nom"))))))
                .then(Commands.literal("tp")
                        .then(Commands.argument("nom", StringArgumentType.word()).suggests(WARPS)
                                .executes(c -> run(c, p -> warpTp(p,
                                        StringArgumentType.getString(c, "nom"))))))
                .then(Commands.literal("option").requires(EventLiveCommand::warp)
                        .then(Commands.argument("nom", StringArgumentType.word()).suggests(WARPS)
                                .then(Commands.argument("cle", StringArgumentType.word())
                                        .suggests(OPTIONS)
                                        .then(Commands.argument("valeur", StringArgumentType.greedyString())
                                                .executes(c -> run(c, p -> warpOption(p,
                                                        StringArgumentType.getString(c, "nom"),
                                                        StringArgumentType.getString(c, "cle"),
                                                        StringArgumentType.getString(c, "valeur"))))))))
                .then(Commands.literal("kit").requires(EventLiveCommand::warp)
                        .then(Commands.argument("nom", StringArgumentType.word()).suggests(WARPS)
                                .then(Commands.literal("copier")
                                        .executes(c -> run(c, p -> kit(p,
                                                StringArgumentType.getString(c, "nom"), "copier", "")))
                                        .then(Commands.argument("kit", StringArgumentType.word())
                                                .executes(c -> run(c, p -> kit(p,
                                                        StringArgumentType.getString(c, "nom"), "copier",
                                                        StringArgumentType.getString(c, "kit"))))))
                                .then(Commands.literal("vider")
                                        .executes(c -> run(c, p -> kit(p,
                                                StringArgumentType.getString(c, "nom"), "vider", "")))
                                        .then(Commands.argument("kit", StringArgumentType.word())
                                                .executes(c -> run(c, p -> kit(p,
                                                        StringArgumentType.getString(c, "nom"), "vider",
                                                        StringArgumentType.getString(c, "kit"))))))
                                .then(Commands.literal("voir")
                                        .executes(c -> run(c, p -> kit(p,
                                                StringArgumentType.getString(c, "nom"), "voir", ""))))))
                .then(Commands.literal("equipe").requires(EventLiveCommand::warp)
                        .then(Commands.argument("nom", StringArgumentType.word()).suggests(WARPS)
                                .then(Commands.argument("equipe", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                                List.of("rouge", "bleu", "vert", "jaune"), b))
                                        .executes(c -> run(c, p -> teamSpawn(p,
                                                StringArgumentType.getString(c, "nom"),
                                                StringArgumentType.getString(c, "equipe")))))));
    }

    // ---- execution ------------------------------------------------------

    /** Erreur -> ligne rouge ; renvoie 1 seulement sans erreur. Reserve aux joueurs en jeu. */
    private static int run(CommandContext<CommandSourceStack> c, Act act) {
        // Console and command blocks have no ServerPlayer entity, so every verb here refuses to
        // run for them even when their `requires` check passed through permission level 2.
        if (!(c.getSource().getEntity() instanceof ServerPlayer p)) {
            c.getSource().sendFailure(Component.literal("A executer en jeu."));
            return 0;
        }
        // Contract for Act: null means success; a non-empty string is an error to display; an
        // empty string means failure with no red line.
        String err = act.apply(p);
        // Empty errors are silent, so an action can report in its own way yet still make the
        // command return 0.
        if (err != null && !err.isEmpty())
            EventMsg.send(p, EventMsg.line().append(EventMsg.bad(err)));
        // Runs after every player-run action, whether it failed or not, so the next sync sees any
        // partial change.
        EventLive.markDirty();
        // Brigadier's result value: 1 only when act returned null. An empty error string still
        // yields 0.
        return err == null ? 1 : 0;
    }

    /**
     * Each verb body takes the executing player and returns an error string or null, as
     * interpreted by run.
     */
    @FunctionalInterface
    private interface Act { String apply(ServerPlayer p); }

    /** Droit d'animer ; hors joueur, niveau de permission 2. */
    static boolean host(CommandSourceStack s) {
        // For non-player sources (console, command blocks) the fallback is vanilla permission
        // level 2; players are judged only by EventLive.canHost.
        return s.getEntity() instanceof ServerPlayer p ? EventLive.canHost(p) : s.hasPermission(2);
    }

    /** Droit de gerer les lieux ; hors joueur, niveau de permission 2. */
    static boolean warp(CommandSourceStack s) {
        // Same shape as host but for creating, moving and editing warps; warpTree requires both
        // host and this for edit verbs.
        return s.getEntity() instanceof ServerPlayer p ? EventLive.canWarp(p) : s.hasPermission(2);
    }

    /** Droit de gerer les mises de cote ; hors joueur, niveau de permission 2. */
    static boolean manage(CommandSourceStack s) {
        // Used by the stash `voir` and `rendre` branches; mine also relies on EventLive.canManage
        // to pick the sole live event.
        return s.getEntity() instanceof ServerPlayer p ? EventLive.canManage(p) : s.hasPermission(2);
    }

    /** L'evenement sur lequel une commande agit : celui vise par l'ecran
     *  ({@link #focus}) s'il est en cours et controle par l'appelant, sinon
     *  celui qu'il anime, sinon le seul en cours si l'appelant gere tous
     *  les events. */
    static EventSession mine(ServerPlayer p) {
        // focus is non-null only while action re-dispatches an interface command. It wins only if
        // that session still exists, is live and is controlled by the caller.
        if (focus != null) {
            EventSession f = EventLive.byId(focus);
            if (f != null && f.live() && EventLive.controls(p, f)) return f;
        }
        // Otherwise the event the caller hosts is used, regardless of how many events are live.
        EventSession s = EventLive.hostedBy(p.getUUID());
        if (s != null) return s;
        List<EventSession> l = EventLive.live();
        // Example: one live event hosted by someone else, and the caller has the manage right,
        // gives that event. With two live events, or without the right, the result is null and
        // each verb reports "Tu n'animes aucun event."
        return l.size() == 1 && EventLive.canManage(p) ? l.get(0) : null;
    }

    /** Resout un nom : d'abord parmi les participants des events en cours,
     *  puis parmi les joueurs en ligne. */
    private static java.util.UUID resolve(String name) {
        // Participant names are compared ignoring case and searched across every live session, so
        // a player who left the server is still found while still listed as a participant. The
        // first match wins.
        for (EventSession s : EventLive.live())
            for (var e : s.participants.entrySet())
                if (e.getValue().name.equalsIgnoreCase(name)) return e.getKey();
        // Falls back to online players; the server may be null outside a running game, giving null
        // here.
        var p = com.solvinix.Ranks.getServer() == null ? null
                : com.solvinix.Ranks.getServer().getPlayerList().getPlayerByName(name);
        return p == null ? null : p.getUUID();
    }

    @FunctionalInterface
    private interface OnTarget { String apply(java.util.UUID u); }

    /**
     * Shared by every verb that names a player. An unknown name short-circuits with an error and f
     * is never called.
     */
    private static String withTarget(ServerPlayer p, String name, OnTarget f) {
        java.util.UUID u = resolve(name);
        return u == null ? "Joueur introuvable : " + name : f.apply(u);
    }

    // ---- joueur ---------------------------------------------------------

    private static String info(ServerPlayer p) {
        // A player not in a session may still have an open event; openFor decides which one is
        // offered to them.
        EventSession s = EventLive.sessionOf(p.getUUID());
        if (s == null) {
            EventSession open = EventLive.openFor(p);
            if (open == null) return "Tu n'es dans aucun event.";
            // The button runs the join verb with the event id, which goes through the same
            // EventLive.join path as typing the command.
            EventMsg.send(p, EventMsg.line()
                    .append(EventMsg.title(open.title)).append(EventMsg.text(" est ouvert. "))
                    .append(ValidationChat.button("✔ Rejoindre", net.minecraft.ChatFormatting.GREEN,
                            "/rank event rejoindre " + open.id, Component.literal("Rejoindre"))));
            return null;
        }
        // warpOf may return null, in which case the place, rules and stash lines are skipped.
        EventWarp w = EventLive.warpOf(s);
        // part is looked up by the caller's UUID in the session sessionOf returned, and is read
        // below without a null check.
        var part = s.participants.get(p.getUUID());
        EventMsg.send(p, EventMsg.line()
                .append(EventMsg.title(s.title)).append(EventMsg.text(" · anime par "))
                .append(EventMsg.name(s.hostName)));
        if (w != null) {
            EventMsg.send(p, EventMsg.text("   " + w.display() + " · " + EventLive.rulesLine(s, w)
                    + " · " + s.participants.size() + " joueurs"));
            // The count of stashed items is shown only when the warp sets belongings aside.
            if (w.stuffAside())
                EventMsg.send(p, EventMsg.warn("   📦 " + part.stashed
                        + " objets mis de cote, rendus automatiquement a la sortie "
                        + "(meme si tu te deconnectes)."));
        }
        // An empty team string means the player has no team, so the line is omitted.
        if (!part.team.isEmpty())
            EventMsg.send(p, Component.literal("   Equipe : ").withStyle(net.minecraft.ChatFormatting.GRAY)
                    .append(EventLive.teamName(part.team)));
        // Reminds the player of both ways to reach the event chat.
        EventMsg.send(p, EventMsg.dim("   Tchat d'event : commence ton message par ! "
                + "(ou /rank event dire)"));
        return null;
    }

    // ---- animateur ------------------------------------------------------

    private static String launch(ServerPlayer p, String warp, String targets, String message) {
        // Chat launches pass no explicit player list or title, a ttl of 3 and doors set to true;
        // the interface path in action can override each of these. Success is signalled by a null
        // error on the Launch result.
        EventLive.Launch l = EventLive.launch(p, warp, targets, null, null, message, 3, true);
        return l.error();
    }

    /**
     * Splits on runs of commas and whitespace. Example: "Ana, Bob  Cyd" gives Ana, Bob and Cyd.
     * Only names found online are invited and counted; unknown names are skipped silently.
     */
    private static String inviteMore(ServerPlayer p, String names) {
        EventSession s = mine(p);
        if (s == null) return "Tu n'animes aucun event.";
        int n = 0;
        for (String name : names.split("[,\\s]+")) {
            // Each token is looked up by exact name among online players; resolve is not used, so
            // participants who are offline cannot be reached here.
            ServerPlayer t = p.server.getPlayerList().getPlayerByName(name.trim());
            if (t != null) { EventLive.invite(s, t); n++; }
        }
        // The reported count is the number of invite calls made, even if EventLive.invite does
        // nothing for some of them.
        EventMsg.send(p, EventMsg.line().append(EventMsg.good(n + " invitation(s) envoyee(s).")));
        return null;
    }

    /**
     * Re-invites only players whose invitation is still waiting or has expired, who are online
     * now, and who have not already joined.
     */
    private static String relaunch(ServerPlayer p) {
        EventSession s = mine(p);
        if (s == null) return "Tu n'animes aucun event.";
        int n = 0;
        // Loops over a copy of the entries so that EventLive.invite can update s.invites without
        // disturbing the iteration.
        for (var e : new ArrayList<>(s.invites.entrySet())) {
            var st = e.getValue().state;
            if (st != EventSession.InviteState.ATTENTE && st != EventSession.InviteState.EXPIRE)
                continue;
            ServerPlayer t = p.server.getPlayerList().getPlayer(e.getKey());
            if (t != null && !s.participants.containsKey(e.getKey())) {
                EventLive.invite(s, t);
                n++;
            }
        }
        EventMsg.send(p, EventMsg.line().append(EventMsg.good(n + " invitation(s) relancee(s).")));
        return null;
    }

    /**
     * Counts only invitations still in the waiting state; expired or answered ones are not
     * included in "en attente".
     */
    private static String follow(ServerPlayer p) {
        EventSession s = mine(p);
        if (s == null) return "Tu n'animes aucun event.";
        int waiting = 0;
        for (var i : s.invites.values())
            if (i.state == EventSession.InviteState.ATTENTE) waiting++;
        // The waitlist segment is appended only when it is non-empty, keeping the usual line
        // short.
        EventMsg.send(p, EventMsg.line().append(EventMsg.title(s.title))
                .append(EventMsg.text(" · " + s.participants.size() + " presents · "
                        + waiting + " en attente · " + s.exited.size() + " sortis"
                        + (s.waitlist.isEmpty() ? "" : " · " + s.waitlist.size() + " en liste d'attente"))));
        // Demandes de sortie en attente, avec boutons liberer / garder.
        for (var e : s.participants.entrySet()) {
            // A non-zero exitAskedAt marks a pending exit request; zero means none.
            var part = e.getValue();
            if (part.exitAskedAt == 0) continue;
            // The release and keep buttons carry the participant's name, so they resolve through
            // withTarget like typed commands.
            EventMsg.send(p, Component.literal("   ").append(EventMsg.name(part.name))
                    .append(EventMsg.warn(" demande a partir "
                            + (part.exitReason.isEmpty() ? "" : "« " + part.exitReason + " » ")))
                    .append(ValidationChat.button("✔ Liberer", net.minecraft.ChatFormatting.GREEN,
                            "/staff event liberer " + part.name, Component.literal("Liberer")))
                    .append(Component.literal(" "))
                    .append(ValidationChat.button("✘ Garder", net.minecraft.ChatFormatting.RED,
                            "/staff event garder " + part.name, Component.literal("Garder"))));
        }
        // Always succeeds once an event is found, even when no exit requests are pending.
        return null;
    }

    /** Si le premier mot est l'identifiant d'un event en cours que l'appelant
     *  gere ou anime, ferme celui-la avec le reste comme message ; sinon
     *  ferme son event avec tout le texte comme message. */
    private static String endWith(ServerPlayer p, String arg) {
        // Only the first word is treated as a possible id. Example: "ab12 Bravo a tous" with ab12
        // live and owned by the caller ends ab12 with message "Bravo a tous".
        String first = arg.trim().split("\\s+")[0];
        EventSession named = EventLive.byId(first);
        // Naming an event requires the manage right or being its host; otherwise the text falls
        // back to the caller's own event.
        if (named != null && named.live() && (EventLive.canManage(p) || p.getUUID().equals(named.host)))
            return EventLive.end(p, named, arg.trim().substring(first.length()).trim());
        // In the fallback the full original text, id-like word included, becomes the message, and
        // mine(p) may be null.
        return EventLive.end(p, mine(p), arg);
    }

    /**
     * Tokens are resolved through resolve, so participants are found ignoring case even when
     * offline. Example: "Ana bob ana Cyd Dan" gives Ana, Bob and Cyd; the duplicate is dropped and
     * the loop stops once three players are found.
     */
    private static String podium(ServerPlayer p, String names) {
        EventSession s = mine(p);
        if (s == null) return "Tu n'animes aucun event.";
        List<java.util.UUID> l = new ArrayList<>();
        for (String n : names.split("[,\\s]+")) {
            java.util.UUID u = resolve(n.trim());
            if (u != null && !l.contains(u)) l.add(u);
            if (l.size() == 3) break;
        }
        if (l.isEmpty()) return "Aucun joueur reconnu.";
        // The list is in podium order: the first entry is first place.
        return EventLive.winners(p, s, l);
    }

    /**
     * Overrides the reservation only for the current session; the warp's own `reserve` option
     * stays as it was.
     */
    private static String reserve(ServerPlayer p, boolean on) {
        EventSession s = mine(p);
        if (s == null) return "Tu n'animes aucun event.";
        s.reserved = on;
        // Persisted immediately rather than waiting for the markDirty that run performs
        // afterwards.
        EventLive.saveSessions();
        EventMsg.send(p, EventMsg.line().append(EventMsg.text(
                "Zone " + (on ? "reservee aux participants." : "ouverte a tous."))));
        return null;
    }

    /**
     * The warp must exist and the agenda service must be available before any card is searched.
     */
    private static String agendaLink(ServerPlayer p, String warp, String title) {
        EventWarp w = EventWarpRegistry.get(warp);
        if (w == null) return "Lieu inconnu : " + warp;
        if (com.solvinix.Ranks.getEvents() == null) return "Agenda indisponible.";
        // Un titre exact l'emporte, sinon le premier titre qui commence par le texte.
        com.solvinix.data.GameEvent best = null;
        // Archived cards and cards without titles are ignored. An exact case-insensitive match
        // always replaces best. A prefix match is taken only while best is still null. Example:
        // query "course" with "Course nocturne" listed before "Course" ends on "Course".
        for (var g : com.solvinix.Ranks.getEvents().all())
            if (g.title != null && g.state != com.solvinix.data.GameEvent.State.ARCHIVED
                    && (g.title.equalsIgnoreCase(title.trim())
                    || (best == null && g.title.toLowerCase(java.util.Locale.ROOT)
                            .startsWith(title.trim().toLowerCase(java.util.Locale.ROOT)))))
                best = g;
        // Nothing is linked when no card matches, so an existing link is left untouched.
        if (best == null) return "Event d'agenda introuvable : " + title;
        // Links card id to warp name. Unlike agendaLinkId, other cards already linked to this warp
        // are not detached here.
        EventWarpRegistry.link(best.id, w.name);
        EventMsg.send(p, EventMsg.line()
                .append(EventMsg.title(best.title)).append(EventMsg.good(" sera lance sur « " + w.display() + " ». "))
                .append(EventMsg.text("Rappel 5 min avant aux inscrits, bouton « Lancer » au staff a l'heure.")));
        return null;
    }

    /** Lie {@code warp} a la carte d'agenda d'identifiant {@code id} (en
     *  detachant les autres cartes liees a ce lieu), ou detache le lieu de
     *  toute carte si {@code id} est vide. */
    private static String agendaLinkId(ServerPlayer p, String warp, String id) {
        // Interface counterpart of agendaLink, identifying the card by UUID instead of by title.
        EventWarp w = EventWarpRegistry.get(warp);
        if (w == null) return "Lieu inconnu : " + warp;
        if (com.solvinix.Ranks.getEvents() == null) return "Agenda indisponible.";
        // Null or empty id means unlink. Keys are collected first and unlinked afterwards so the
        // links map is not changed while it is being iterated.
        if (id == null || id.isEmpty()) {
            List<java.util.UUID> gone = new ArrayList<>();
            for (var e : EventWarpRegistry.links().entrySet())
                if (e.getValue().equals(w.name)) gone.add(e.getKey());
            for (java.util.UUID u : gone) EventWarpRegistry.link(u, null);
            EventMsg.send(p, EventMsg.line().append(EventMsg.text("« " + w.display()
                    + " » n'est plus lie a une carte Agenda.")));
            return null;
        }
        com.solvinix.data.GameEvent g;
        // A malformed UUID string is treated the same as a missing card.
        try { g = com.solvinix.Ranks.getEvents().get(java.util.UUID.fromString(id)); }
        catch (IllegalArgumentException ex) { g = null; }
        if (g == null || g.state == com.solvinix.data.GameEvent.State.ARCHIVED)
            return "Cette carte de l'Agenda n'existe plus.";
        // Keeps the rule that at most one card points at a warp: other cards on the same warp are
        // detached before the new link is written.
        List<java.util.UUID> old = new ArrayList<>();
        for (var e : EventWarpRegistry.links().entrySet())
            if (e.getValue().equals(w.name) && !e.getKey().equals(g.id)) old.add(e.getKey());
        for (java.util.UUID u : old) EventWarpRegistry.link(u, null);
        EventWarpRegistry.link(g.id, w.name);
        EventMsg.send(p, EventMsg.line().append(EventMsg.title(g.title))
                .append(EventMsg.good(" sera lance sur « " + w.display() + " ». "))
                .append(EventMsg.text("Rappel 5 min avant aux inscrits, bouton « Lancer » au staff a l'heure.")));
        return null;
    }

    /**
     * Shows each live session's id in dark grey so a host can copy it into `fin` or `reprendre`.
     */
    private static String list(ServerPlayer p) {
        List<EventSession> l = EventLive.live();
        if (l.isEmpty()) {
            EventMsg.send(p, EventMsg.line().append(EventMsg.text("Aucun event en cours.")));
            return null;
        }
        for (EventSession s : l)
            EventMsg.send(p, EventMsg.line().append(Component.literal(s.id + " ")
                    .withStyle(net.minecraft.ChatFormatting.DARK_GRAY))
                    .append(EventMsg.title(s.title))
                    .append(EventMsg.text(" · " + s.warp + " · " + s.hostName + " · "
                            + s.participants.size() + " joueurs"
                            + (s.state == EventSession.State.SUSPENDUE ? " · SUSPENDU" : ""))));
        return null;
    }

    // ---- consigne -------------------------------------------------------

    private static String stashView(ServerPlayer staff, String name) {
        // Tries live participants and online players first. If neither matches, the server profile
        // cache lets staff inspect a player who is offline.
        java.util.UUID u = resolve(name);
        if (u == null) {
            var prof = staff.server.getProfileCache() == null ? null
                    : staff.server.getProfileCache().get(name).orElse(null);
            u = prof == null ? null : prof.getId();
        }
        if (u == null) return "Joueur introuvable : " + name;
        // describe receives the staff player's registry access, used to turn the stored items into
        // display lines.
        List<String> lines = EventStash.describe(u, staff.registryAccess());
        // La liste part aussi a l'interface.
        com.solvinix.events.live.EventLiveSync.sendStash(staff, name, lines);
        // An empty stash is reported as success, not as an error.
        if (lines.isEmpty()) {
            EventMsg.send(staff, EventMsg.line().append(
                    EventMsg.text("Rien de mis de cote pour " + name + ".")));
            return null;
        }
        // The header shows the full count. Example: 55 entries gives "(55)" in the header with
        // only the first 40 lines listed.
        EventMsg.send(staff, EventMsg.line().append(
                EventMsg.text("Mis de cote pour " + name + " (" + lines.size() + ") :")));
        // Dans le tchat, 40 lignes au plus.
        for (String l : lines.subList(0, Math.min(40, lines.size())))
            EventMsg.send(staff, EventMsg.dim("   " + l));
        return null;
    }

    /** Rend de force la mise de cote d'un joueur en ligne sorti de tout
     *  event, et le note dans son journal. */
    private static String stashForce(ServerPlayer staff, String name) {
        // Acts only on an online player; for an offline player it returns an error saying
        // everything is handed back at their next login.
        ServerPlayer t = staff.server.getPlayerList().getPlayerByName(name);
        if (t == null) return "Le joueur doit etre en ligne (sinon tout lui est rendu "
                + "a sa connexion).";
        // Refuses while the player is still in an event, pointing staff to the release verb
        // instead.
        if (EventLive.inEvent(t.getUUID()))
            return "Il est encore dans un event : /staff event liberer " + name;
        // The stash state is read before any change, so the reported and journalled action names
        // the state found, not the state afterwards.
        var a = EventStash.peek(t, false);
        // RESTORE without a consigned flag gives the items back against the player's last session,
        // signed with the staff name. A consigned player goes through the normal claim. Any other
        // state is only tidied.
        if (a == EventStash.Action.RESTORE && !EventStash.isConsigne(t.getUUID()))
            EventLive.giveBack(t, EventLive.lastSessionOf(t.getUUID()), "",
                    staff.getGameProfile().getName(), "");
        else if (EventStash.isConsigne(t.getUUID()))
            EventLive.claim(t);
        else EventStash.tidy(t, false);
        EventMsg.send(staff, EventMsg.line().append(EventMsg.text(
                "Etat de " + name + " : " + a.name().toLowerCase(java.util.Locale.ROOT) + " → traite.")));
        // Every forced return is written to the target's moderation journal with the staff name,
        // UUID and detected state.
        com.solvinix.moderation.JournalService.addNote(t.getUUID(), name,
                staff.getGameProfile().getName(), staff.getUUID(),
                "Rendu force de la mise de cote event (" + a.name() + ")");
        return null;
    }

    // ---- lieux ----------------------------------------------------------

    /** @param radius rayon, ou -1 pour garder celui deja pose. */
    private static String warpSet(ServerPlayer p, String name, int radius) {
        // The name is first normalised to a registry key, then must be 1 to 24 characters from
        // lowercase letters, digits, '_' and '-'.
        String key = EventWarpRegistry.key(name);
        if (!key.matches("[a-z0-9_\\-]{1,24}"))
            return "Nom invalide (lettres, chiffres, - et _, 24 max).";
        EventWarp w = EventWarpRegistry.get(key);
        // A new warp records its creator and creation time once; moving an existing warp keeps
        // them.
        boolean created = w == null;
        if (created) {
            w = new EventWarp();
            w.name = key;
            w.label = name;
            w.createdBy = p.getUUID();
            w.createdByName = p.getGameProfile().getName();
            w.createdAt = System.currentTimeMillis();
        }
        // Checked after building a new EventWarp but before put, so a refused move or creation
        // changes nothing in the registry.
        EventSession live = EventLive.liveOnWarp(key);
        if (live != null) return "Un event tourne sur ce lieu : deplace-le apres la fin.";
        // The position is the caller's current dimension, coordinates and facing.
        w.pos = new EventWarp.Pos(p.level().dimension().location().toString(),
                p.getX(), p.getY(), p.getZ(), p.getYRot(), p.getXRot());
        // radius -1 (or any value up to 0) keeps the old radius, or the EventWarp default for a
        // new warp; the chat branch only ever sends 4..256.
        if (radius > 0) w.radius = radius;
        // Saved before the overlap check, so a warning never blocks the move.
        EventWarpRegistry.put(w);
        // Previent si la zone chevauche celle d'un autre lieu.
        for (EventWarp o : EventWarpRegistry.all())
            if (o != w && o.pos.dim().equals(w.pos.dim())) {
                // Zones are treated as circles on the X/Z plane in the same dimension. Example:
                // radii 32 and 20 with centres 40 blocks apart give 40 < 52, so a warning is sent.
                double dx = o.pos.x() - w.pos.x(), dz = o.pos.z() - w.pos.z();
                if (Math.sqrt(dx * dx + dz * dz) < o.radius + w.radius)
                    EventMsg.send(p, EventMsg.line().append(EventMsg.warn(
                            "Attention : la zone touche celle de « " + o.display() + " ».")));
            }
        // The confirmation reports whether the warp was created or moved, its radius and its stuff
        // rule, with a button to open its settings.
        EventMsg.send(p, EventMsg.line()
                .append(EventMsg.good((created ? "Lieu cree : " : "Lieu deplace : ") + w.display()))
                .append(EventMsg.text(" · rayon " + w.radius + " · stuff "
                        + (w.stuffAside() ? "mis de cote" : "autorise") + " "))
                .append(ValidationChat.button("Reglages", net.minecraft.ChatFormatting.AQUA,
                        "/staff event lieu info " + w.name, Component.literal("Voir les reglages"))));
        return null;
    }

    /**
     * Without confirmation, only a button that re-runs the verb with `confirmer` is shown; the
     * interface passes true directly.
     */
    private static String warpDel(ServerPlayer p, String name, boolean confirmed) {
        EventWarp w = EventWarpRegistry.get(name);
        if (w == null) return "Lieu inconnu : " + name;
        // A warp with a live event can be neither deleted nor confirmed for deletion.
        if (EventLive.liveOnWarp(w.name) != null) return "Un event tourne sur ce lieu.";
        if (!confirmed) {
            EventMsg.send(p, EventMsg.line()
                    .append(EventMsg.warn("Supprimer « " + w.display() + " » ? "))
                    .append(ValidationChat.button("Confirmer", net.minecraft.ChatFormatting.RED,
                            "/staff event lieu supprimer " + w.name + " confirmer",
                            Component.literal("Suppression definitive"))));
            return null;
        }
        // Removed by its stored key, not by the text typed, so a differently cased name still
        // deletes the same entry.
        EventWarpRegistry.remove(w.name);
        EventMsg.send(p, EventMsg.line().append(EventMsg.text("Lieu supprime : " + w.display())));
        return null;
    }

    /**
     * Each line shows label, key, short dimension, block coordinates, radius and stuff rule, plus
     * a live marker and info and teleport buttons.
     */
    private static String warpList(ServerPlayer p) {
        if (EventWarpRegistry.all().isEmpty()) {
            EventMsg.send(p, EventMsg.line().append(EventMsg.text(
                    "Aucun lieu d'event. /staff event lieu definir <nom>")));
            return null;
        }
        EventMsg.send(p, EventMsg.line().append(EventMsg.text("Lieux d'event :")));
        for (EventWarp w : EventWarpRegistry.all()) {
            // A live session on this warp adds a green "en cours" marker to its line.
            EventSession live = EventLive.liveOnWarp(w.name);
            // Coordinates are cast to int, which truncates toward zero, so a z of -10.7 is shown
            // as -10.
            var c = Component.literal("   • ").withStyle(net.minecraft.ChatFormatting.DARK_GRAY)
                    .append(Component.literal(w.display()).withStyle(net.minecraft.ChatFormatting.WHITE))
                    .append(Component.literal(" (" + w.name + ") · " + EventLiveSync.shortDim(w.pos.dim())
                            + " " + (int) w.pos.x() + " " + (int) w.pos.y() + " " + (int) w.pos.z()
                            + " · r" + w.radius + " · " + (w.stuffAside() ? "📦 de cote" : "stuff ok"))
                            .withStyle(net.minecraft.ChatFormatting.GRAY));
            if (live != null) c.append(Component.literal(" · ● en cours").withStyle(net.minecraft.ChatFormatting.GREEN));
            c.append(Component.literal(" "))
                    .append(ValidationChat.button("info", net.minecraft.ChatFormatting.AQUA,
                            "/staff event lieu info " + w.name, Component.literal("Reglages")))
                    .append(Component.literal(" "))
                    .append(ValidationChat.button("→ voir", net.minecraft.ChatFormatting.GRAY,
                            "/staff event lieu tp " + w.name, Component.literal("Y aller (staff)")));
            EventMsg.send(p, c);
        }
        return null;
    }

    /** Affiche les reglages d'un lieu, ses kits et ses points d'equipe. */
    private static String warpInfo(ServerPlayer p, String name) {
        // An unknown warp returns an error before any lines are sent.
        EventWarp w = EventWarpRegistry.get(name);
        if (w == null) return "Lieu inconnu : " + name;
        EventMsg.send(p, EventMsg.line().append(EventMsg.title(w.display()))
                .append(EventMsg.dim(" (" + w.name + ")")));
        // Each row holds the key, its current value and the accepted values, so a host can copy
        // the key straight into the `option` verb.
        String[][] rows = {
                {"stuff", w.stuffAside() ? "cote" : "autorise", "autorise|cote"},
                {"rayon", String.valueOf(w.radius), "4-256"},
                {"mode", w.mode.name().toLowerCase(java.util.Locale.ROOT), "inchange|aventure|survie"},
                {"pvp", w.pvp ? "on" : "off", "on|off"},
                {"max", String.valueOf(w.max), "0-200 (0 = illimite)"},
                {"mort", w.deathNoLoss ? "sans-perte" : "normale", "sans-perte|normale"},
                {"vol", w.fly ? "on" : "off", "on|off"},
                {"sortie", w.freeExit ? "libre" : "demande", "demande|libre"},
                {"cosmetiques", w.cosmetics ? "visibles" : "masques", "visibles|masques"},
                {"reserve", w.reserved ? "on" : "off", "on|off"}};
        // One chat line per row, coloured in three parts: key, value and allowed values.
        for (String[] r : rows)
            EventMsg.send(p, Component.literal("   " + r[0] + " : ").withStyle(net.minecraft.ChatFormatting.GRAY)
                    .append(Component.literal(r[1]).withStyle(net.minecraft.ChatFormatting.WHITE))
                    .append(Component.literal("  (" + r[2] + ")").withStyle(net.minecraft.ChatFormatting.DARK_GRAY)));
        // An empty kit key means the kit applies to everyone and is shown as "(tous)".
        EventMsg.send(p, EventMsg.dim("   kits : " + (w.kits.isEmpty() ? "aucun"
                : String.join(", ", w.kits.keySet().stream().map(k -> k.isEmpty() ? "(tous)" : k).toList()))
                + " · points d'equipe : " + (w.teamSpawns.isEmpty() ? "aucun"
                : String.join(", ", w.teamSpawns.keySet()))));
        EventMsg.send(p, EventMsg.dim("   /staff event lieu option " + w.name + " <cle> <valeur>"));
        return null;
    }

    /**
     * Teleports only the caller, and never while the caller is in an event.
     */
    private static String warpTp(ServerPlayer p, String name) {
        EventWarp w = EventWarpRegistry.get(name);
        if (w == null) return "Lieu inconnu : " + name;
        if (EventLive.inEvent(p.getUUID())) return "Pas pendant un event.";
        // The stored dimension id must map to a loaded level, otherwise nothing happens.
        ServerLevel lvl = com.solvinix.Ranks.levelByDim(w.pos.dim());
        if (lvl == null) return "Dimension indisponible.";
        p.teleportTo(lvl, w.pos.x(), w.pos.y(), w.pos.z(), w.pos.yaw(), w.pos.pitch());
        return null;
    }

    /** Change un reglage d'un lieu ; une cle inconnue est une erreur. */
    static String warpOption(ServerPlayer p, String name, String key, String value) {
        // Used both by the chat verb and by action; in both paths the error string is returned to
        // the caller to display.
        EventWarp w = EventWarpRegistry.get(name);
        if (w == null) return "Lieu inconnu : " + name;
        // Values are trimmed and lowercased for matching; only titre and icone reuse the original
        // casing.
        String v = value.trim().toLowerCase(java.util.Locale.ROOT);
        // Only "on", "oui" and "true" count as true for the plain on/off keys; any other text
        // turns the option off.
        boolean on = v.equals("on") || v.equals("oui") || v.equals("true");
        switch (key.toLowerCase(java.util.Locale.ROOT)) {
            // Any value starting with "cote" or "de-cote" sets belongings aside; anything else
            // allows them.
            case "stuff" -> w.stuff = v.startsWith("cote") || v.startsWith("de-cote")
                    ? EventWarp.Stuff.COTE : EventWarp.Stuff.AUTORISE;
            case "rayon" -> {
                // Clamped rather than rejected. Example: "500" gives 256 and "2" gives 4;
                // non-numeric text returns an error before anything is saved.
                try { w.radius = Math.max(4, Math.min(256, Integer.parseInt(v))); }
                catch (NumberFormatException e) { return "Rayon : un nombre entre 4 et 256."; }
            }
            // Matched by prefix: "av…" is adventure, "su…" is survival, and anything else leaves
            // the game mode unchanged.
            case "mode" -> w.mode = v.startsWith("av") ? EventWarp.Mode.AVENTURE
                    : v.startsWith("su") ? EventWarp.Mode.SURVIE : EventWarp.Mode.INCHANGE;
            case "pvp" -> w.pvp = on;
            case "max" -> {
                // 0 is kept and means unlimited, as shown in warpInfo; larger values are clamped
                // to 200.
                try { w.max = Math.max(0, Math.min(200, Integer.parseInt(v))); }
                catch (NumberFormatException e) { return "Max : un nombre entre 0 et 200."; }
            }
            // Any value not starting with "norm" turns on the no-loss death rule.
            case "mort" -> w.deathNoLoss = !v.startsWith("norm");
            case "vol" -> w.fly = on;
            case "sortie" -> w.freeExit = v.startsWith("lib");
            // Cosmetics stay visible unless the value starts with "mas" or is exactly "off".
            case "cosmetiques" -> w.cosmetics = !v.startsWith("mas") && !v.equals("off");
            case "reserve" -> w.reserved = on;
            case "titre", "label" -> w.label = value.trim();
            // A bare item name gets the `minecraft:` namespace. Example: "diamond" becomes
            // "minecraft:diamond", while "mod:gem" is kept as typed.
            case "icone", "icon" -> w.icon = value.trim().contains(":") ? value.trim() : "minecraft:" + value.trim();
            // An unknown key returns before save, so nothing is written and no confirmation is
            // sent.
            default -> {
                return "Option inconnue : " + key;
            }
        }
        // Saved only after a recognised key has been applied.
        EventWarpRegistry.save();
        EventMsg.send(p, EventMsg.line().append(EventMsg.good(w.display() + " : " + key + " = " + value.trim())));
        com.solvinix.events.live.EventLive.markDirty();
        return null;
    }

    /**
     * Kit names are lowercased. An empty name denotes the kit for everyone, printed as "(tous)".
     */
    private static String kit(ServerPlayer p, String name, String op, String kitName) {
        EventWarp w = EventWarpRegistry.get(name);
        if (w == null) return "Lieu inconnu : " + name;
        String k = kitName == null ? "" : kitName.toLowerCase(java.util.Locale.ROOT);
        switch (op) {
            case "copier" -> {
                // copyKit reports how many stacks it stored; that number is echoed in the
                // confirmation.
                int n = EventLive.copyKit(p, w, k);
                EventMsg.send(p, EventMsg.line().append(EventMsg.good(
                        "Kit " + (k.isEmpty() ? "(tous)" : k) + " : " + n + " piles copiees.")));
            }
            case "vider" -> {
                // Removing a kit that is not there is harmless, and the confirmation is still
                // sent.
                w.kits.remove(k);
                EventWarpRegistry.save();
                EventMsg.send(p, EventMsg.line().append(EventMsg.text(
                        "Kit " + (k.isEmpty() ? "(tous)" : k) + " vide.")));
            }
            // Any op other than `copier` or `vider` lists the kits, including `voir` and unknown
            // ops coming from the interface.
            default -> {
                if (w.kits.isEmpty()) EventMsg.send(p, EventMsg.line().append(EventMsg.text("Aucun kit.")));
                for (var e : w.kits.entrySet())
                    EventMsg.send(p, EventMsg.dim("   " + (e.getKey().isEmpty() ? "(tous)" : e.getKey())
                            + " : " + e.getValue().size() + " piles"));
            }
        }
        // Marked dirty even when the kit operation only listed kits.
        com.solvinix.events.live.EventLive.markDirty();
        return null;
    }

    /**
     * Any team word is accepted, although completion offers four colours. The team is lowercased,
     * and a second call for the same team replaces its point.
     */
    private static String teamSpawn(ServerPlayer p, String name, String team) {
        EventWarp w = EventWarpRegistry.get(name);
        if (w == null) return "Lieu inconnu : " + name;
        String t = team.toLowerCase(java.util.Locale.ROOT);
        // The point is taken from the caller's current dimension, position and facing, like
        // warpSet.
        w.teamSpawns.put(t, new EventWarp.Pos(p.level().dimension().location().toString(),
                p.getX(), p.getY(), p.getZ(), p.getYRot(), p.getXRot()));
        EventWarpRegistry.save();
        EventMsg.send(p, EventMsg.line().append(EventMsg.good(
                "Point de l'equipe " + t + " pose sur « " + w.display() + " ».")));
        return null;
    }

    // ---- pont interface -------------------------------------------------

    /** Verbes que l'interface peut lancer par {@code action=cmd}. */
    private static final java.util.Set<String> UI_VERBS = java.util.Set.of(
            "rejoindre", "refuser", "sortie", "consigne", "info", "relancer", "portes",
            "liberer", "garder", "retirer", "rappeler", "annonce", "fin", "equipes",
            "gagnant", "cosmetiques", "reserve", "inviter", "reprendre", "warp", "role");

    /** Chemin de commande d'une phrase venue de l'interface : verbes joueur
     *  sous {@code /rank event}, le reste sous {@code /staff event}. Les
     *  {@code requires} des verbes s'appliquent a l'execution. */
    static String uiPath(String c) {
        // Splits into at most three pieces, so the third keeps any remaining spaces. Example:
        // "warp set arene 40" gives ["warp","set","arene 40"].
        String[] w = c.split("\\s+", 3);
        return switch (w[0]) {
            // Player verbs keep the `/rank event` root because they need no staff rights.
            case "rejoindre", "refuser", "sortie", "info" -> "rank event " + c;
            // Voir / rendre passent par /staff event consigne ; la partie
            // joueur reste sous /rank event.
            case "consigne" -> (w.length > 1 && (w[1].equals("voir") || w[1].equals("rendre"))
                    ? "staff event " : "rank event ") + c;
            // warp devient /staff event lieu, avec set/del/list traduits.
            case "warp" -> {
                // A bare "warp" becomes the staff place root, and an unknown second word is passed
                // through as it stands. Example: "warp set arene 40" gives "staff event lieu
                // definir arene 40".
                if (w.length < 2) yield "staff event lieu";
                String s = switch (w[1]) {
                    case "set" -> "definir";
                    case "del" -> "supprimer";
                    case "list" -> "liste";
                    default -> w[1];
                };
                yield "staff event lieu " + s + (w.length > 2 ? " " + w[2] : "");
            }
            // Every other whitelisted verb goes to `/staff event`. Example: "fin Bravo" gives
            // "staff event fin Bravo".
            default -> "staff event " + c;
        };
    }

    /** Actions envoyees par l'interface du client ; chacune verifie ses
     *  droits avant d'agir. */
    public static void action(ServerPlayer p, String action, String args, byte[] data) {
        // Any exception from parsing or handling, such as malformed JSON, a bad UUID or a wrong
        // type, is caught and logged, so one bad request never escapes to the caller.
        try {
            // Missing or empty args become an empty object, and str then yields "" for every key.
            JsonObject a = args == null || args.isEmpty() ? new JsonObject()
                    : JsonParser.parseString(args).getAsJsonObject();
            String err = null;
            switch (action) {
                case "cmd" -> {
                    // Seuls les verbes event connus passent.
                    String c = str(a, "c").trim();
                    String verb = c.split("\\s+")[0];
                    // An unknown verb returns immediately, skipping the markDirty at the end.
                    if (!UI_VERBS.contains(verb)) return;
                    // On vise l'event designe par l'interface, pas le premier venu.
                    focus = a.has("s") ? str(a, "s") : null;
                    try {
                        // Runs as the player, so `requires` predicates and run behave exactly as
                        // for typed commands.
                        p.server.getCommands().performPrefixedCommand(
                                p.createCommandSourceStack(), uiPath(c));
                    } finally { focus = null; }
                }
                case "launch" -> {
                    // Each branch re-checks the player's right itself, because these actions
                    // bypass the command tree.
                    if (!EventLive.canHost(p)) return;
                    List<java.util.UUID> picked = new ArrayList<>();
                    // Explicit player UUIDs are optional; an invalid one throws and is logged by
                    // the outer catch.
                    if (a.has("uuids"))
                        for (var el : a.getAsJsonArray("uuids"))
                            picked.add(java.util.UUID.fromString(el.getAsString()));
                    // ttl defaults to 3 and doors to true when absent, matching the chat launch.
                    EventLive.Launch l = EventLive.launch(p, str(a, "warp"),
                            str(a, "targets"), picked, str(a, "title"), str(a, "message"),
                            a.has("ttl") ? a.get("ttl").getAsInt() : 3,
                            !a.has("doors") || a.get("doors").getAsBoolean());
                    if (l.error() != null)
                        EventMsg.send(p, EventMsg.line().append(EventMsg.bad(l.error())));
                }
                case "warpOption" -> {
                    if (!EventLive.canWarp(p)) return;
                    err = warpOption(p, str(a, "warp"), str(a, "key"), str(a, "value"));
                    if (err != null) EventMsg.send(p, EventMsg.line().append(EventMsg.bad(err)));
                }
                case "warpSet" -> {
                    if (!EventLive.canWarp(p)) return;
                    err = warpSet(p, str(a, "warp"),
                            a.has("radius") ? a.get("radius").getAsInt() : -1);
                    if (err != null) EventMsg.send(p, EventMsg.line().append(EventMsg.bad(err)));
                }
                case "warpDel" -> {
                    // Depuis l'interface, la suppression vaut confirmation.
                    if (!EventLive.canWarp(p)) return;
                    // Passing true skips the confirmation button that the chat path shows.
                    err = warpDel(p, str(a, "warp"), true);
                    if (err != null) EventMsg.send(p, EventMsg.line().append(EventMsg.bad(err)));
                }
                case "warpTp" -> {
                    // Teleporting needs only the host right, like the `tp` subcommand in warpTree.
                    if (!EventLive.canHost(p)) return;
                    err = warpTp(p, str(a, "warp"));
                    if (err != null) EventMsg.send(p, EventMsg.line().append(EventMsg.bad(err)));
                }
                case "kit" -> {
                    if (!EventLive.canWarp(p)) return;
                    kit(p, str(a, "warp"), str(a, "op"), str(a, "kit"));
                }
                case "photo" -> {
                    // Photo d'un lieu : le client envoie les octets, on les enregistre.
                    EventWarp w = EventWarpRegistry.get(str(a, "warp"));
                    // The request is ignored without the warp right, a known warp, or a non-empty
                    // byte payload.
                    if (!EventLive.canWarp(p) || w == null || data == null || data.length == 0)
                        return;
                    // Success is reported only when writePhoto returns true; a failure stays
                    // silent.
                    if (EventWarpRegistry.writePhoto(w, data))
                        EventMsg.send(p, EventMsg.line().append(EventMsg.good("Photo du lieu enregistree.")));
                }
                // Matches by the warp's id field, not by its name key, and sends at most one
                // photo.
                case "photoGet" -> {
                    // Renvoie la photo du lieu d'identifiant warpId.
                    for (EventWarp w : EventWarpRegistry.all())
                        if (w.id.toString().equals(str(a, "warpId")))
                        { com.solvinix.events.live.EventLiveSync.sendPhoto(p, w); break; }
                }
                // Sends the full live state to this player; no right is checked here.
                case "sync" -> com.solvinix.events.live.EventLiveSync.sendTo(p);
                case "agendaLink" -> {
                    if (!EventLive.canHost(p)) return;
                    err = agendaLinkId(p, str(a, "warp"), str(a, "id"));
                    if (err != null) EventMsg.send(p, EventMsg.line().append(EventMsg.bad(err)));
                }
                case "stashView" -> {
                    if (!EventLive.canManage(p)) return;
                    err = stashView(p, str(a, "name"));
                    if (err != null) EventMsg.send(p, EventMsg.line().append(EventMsg.bad(err)));
                }
                default -> { }
            }
            // Reached after every handled case, but not after the early returns inside the switch.
            EventLive.markDirty();
        } catch (Exception e) {
            com.solvinix.Ranks.LOGGER.warn("[events] bad UI action {} from {}: {}",
                    action, p.getGameProfile().getName(), e.toString());
        }
    }
    /**
     * Returns "" for missing keys and for arrays, objects or JSON null, so callers never receive
     * null.
     */
    private static String str(JsonObject a, String k) {
        return a.has(k) && a.get(k).isJsonPrimitive() ? a.get(k).getAsString() : "";
    }

    /**
     * Copies the strings into a new Gson array in list order.
     */
    static JsonArray arr(List<String> l) { JsonArray a = new JsonArray(); l.forEach(a::add); return a; }
}

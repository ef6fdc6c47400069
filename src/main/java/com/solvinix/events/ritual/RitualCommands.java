/*
 * Defines the in-game commands for the weekly rituals: the Gazette, the evening Soiree proposals,
 * the village Foire, and staff Veillee meetings. register builds four Brigadier trees (gazette,
 * soiree, foire, rdv) whose nodes call the static handlers below. Each handler reads its arguments
 * from the context, delegates to GazetteService, SoireeService, FoireService or RitualService, and
 * reports the outcome through ok or fail. A handler returns 1 when it succeeds and 0 when the
 * source is not a player or the service reports a failure. Staff-only nodes are gated by staff()
 * through requires, so Brigadier neither runs nor suggests them for other sources.
 */
package com.solvinix.events.ritual;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.solvinix.Ranks;
import com.solvinix.config.CommunityConfig;
import com.solvinix.data.GameEvent;
import com.solvinix.moderation.StaffAudit;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

/**
 * Commandes de la Gazette, de la Soiree, de la Foire et des rendez-vous du staff.
 */
public final class RitualCommands {
    /**
     * Private constructor, because the class only holds static handlers and register.
     */
    private RitualCommands() {
    }

    /** Autorise la permission Minecraft 2 OU un gestionnaire des rituels. */
    private static boolean staff(CommandSourceStack s) {
        // Permission level 2 is accepted on its own, so operators and the console pass without the
        // ritual-manager lookup.
        if (s.hasPermission(2)) {
            return true;
        }
        // getPlayer is null for the console and command blocks, so such a source below level 2 is
        // refused.
        ServerPlayer p = s.getPlayer();
        return p != null && RitualService.isManager(p);
    }

    /* ======================= La Gazette ======================= */

    private static int read(CommandContext<CommandSourceStack> ctx, boolean preview) {
        // Opening a book needs a player, so a non-player source gets 0 and no message.
        ServerPlayer p = ctx.getSource().getPlayer();
        if (p == null) {
            return 0;
        }
        // The same preview flag goes to both latest and GazetteBook.open, so plain /gazette and
        // the staff-only apercu share this path and differ only in that flag.
        GazetteService.Edition ed = GazetteService.latest(preview);
        if (ed == null) {
            fail(ctx.getSource(), "Pas encore de Gazette : la premiere parait dimanche a 19h.");
            return 0;
        }
        GazetteBook.open(p, ed, preview);
        return 1;
    }

    private static int archives(CommandContext<CommandSourceStack> ctx) {
        // Builds one chat line holding every number from publishedNumbers, in the order that call
        // returns them.
        List<Integer> nos = GazetteService.publishedNumbers();
        if (nos.isEmpty()) {
            fail(ctx.getSource(), "Pas encore de Gazette : la premiere parait dimanche a 19h.");
            return 0;
        }
        MutableComponent line = RitualService.col("[Rendez-vous] ", 0xE8C878)
                .append(RitualService.grey("Archives de la Gazette : "));
        for (int no : nos) {
            // Each number becomes a clickable action that runs the shown command, with hover text
            // naming the issue; a space follows each entry, including the last.
            line.append(RitualService.action("n°" + no, "/rank gazette archives " + no, 0x8AF0FF,
                    "Lire la Gazette n°" + no)).append(Component.literal(" "));
        }
        ctx.getSource().sendSystemMessage(line);
        return 1;
    }

    private static int archive(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer p = ctx.getSource().getPlayer();
        if (p == null) {
            return 0;
        }
        // numero is at least 1 because of the argument type declared in register.
        int no = IntegerArgumentType.getInteger(ctx, "numero");
        GazetteService.Edition ed = GazetteService.published(no);
        if (ed == null) {
            // The kept count is the current size of publishedNumbers; for example, if 8 issues are
            // kept, a request for an older one reports that the last 8 are kept.
            fail(ctx.getSource(), "La Gazette n°" + no + " n'est plus dans les archives (les "
                    + GazetteService.publishedNumbers().size() + " dernieres sont gardees).");
            return 0;
        }
        GazetteBook.open(p, ed, false);
        return 1;
    }

    private static int proposeMot(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer p = ctx.getSource().getPlayer();
        if (p == null) {
            return 0;
        }
        // proposeMot reports success as an empty string, and any non-empty string is the reason
        // shown in red; the greedy argument carries the whole rest of the command line.
        String err = GazetteService.proposeMot(p, StringArgumentType.getString(ctx, "texte"));
        if (!err.isEmpty()) {
            fail(ctx.getSource(), err);
            return 0;
        }
        ok(ctx.getSource(), "Ton mot est propose pour la prochaine Gazette : le staff en choisit 5 chaque semaine.");
        return 1;
    }

    private static int publish(CommandContext<CommandSourceStack> ctx) {
        // getPlayer can be null when the console publishes, and that null is passed on as is; a
        // result of zero or below means failure, otherwise it is the published issue number.
        int no = GazetteService.publish(ctx.getSource().getServer(), ctx.getSource().getPlayer());
        if (no <= 0) {
            fail(ctx.getSource(), "Gazette indisponible.");
            return 0;
        }
        ok(ctx.getSource(), "Gazette n°" + no + " publiee (Discord + en jeu).");
        return 1;
    }

    private static int regenerate(CommandContext<CommandSourceStack> ctx) {
        // Follows the same convention as publish: a positive value is the regenerated draft
        // number.
        int no = GazetteService.regenerate();
        if (no <= 0) {
            fail(ctx.getSource(), "Gazette indisponible.");
            return 0;
        }
        ok(ctx.getSource(), "Brouillon n°" + no + " regenere : /staff gazette apercu.");
        return 1;
    }

    private static int mots(CommandContext<CommandSourceStack> ctx) {
        // An empty list is not treated as an error, so the command still returns 1.
        List<GazetteService.Mot> list = GazetteService.motsOfWindow();
        if (list.isEmpty()) {
            ok(ctx.getSource(), "Aucun mot propose pour cette edition.");
            return 1;
        }
        ok(ctx.getSource(), "Mots des joueurs (5 max dans la Gazette) :");
        for (GazetteService.Mot m : list) {
            ctx.getSource().sendSystemMessage(
                    RitualService.grey(" #" + m.no + " " + m.name + " : « " + m.text + " » ")
                            .append(RitualService.action(m.chosen ? "Retirer" : "Choisir",
                                    "/staff gazette choisir " + m.no, m.chosen ? 0xE05A5A : 0x8AF0FF,
                                    m.chosen ? "Retirer de la Gazette" : "Mettre dans la Gazette")));
        }
        return 1;
    }

    private static int choose(CommandContext<CommandSourceStack> ctx) {
        // Whatever text toggleMot returns is shown in the success colour, and the command always
        // returns 1.
        ok(ctx.getSource(), GazetteService.toggleMot(IntegerArgumentType.getInteger(ctx, "numero")));
        return 1;
    }

    /* ======================= Le Soir ======================= */

    private static int soireeForm(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer p = ctx.getSource().getPlayer();
        if (p == null) {
            return 0;
        }
        // The form is opened for the player; console sources get 0.
        SoireeService.openForm(p);
        return 1;
    }

    private static int soireeCancel(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer p = ctx.getSource().getPlayer();
        if (p == null) {
            return 0;
        }
        // cancel's returned text is always shown as a success, and the result is 1 whatever it
        // says.
        ok(ctx.getSource(), SoireeService.cancel(p));
        return 1;
    }

    private static int soireeList(CommandContext<CommandSourceStack> ctx) {
        // Prints one line per pending proposal with its code, author, title, type, content, place
        // and start time, followed by Valider and Refuser buttons that run the matching staff
        // commands with that code.
        List<RitualStore.Proposal> list = SoireeService.pending();
        if (list.isEmpty()) {
            ok(ctx.getSource(), "Aucune proposition de Soir en attente.");
            return 1;
        }
        for (RitualStore.Proposal pr : list) {
            ctx.getSource().sendSystemMessage(
                    RitualService.grey(pr.code() + " · " + pr.name + " · « " + pr.title + " » · "
                            + Rituals.soirTypeLabel(pr.type) + " · " + Rituals.contentLabel(pr.content)
                            + " · " + pr.placeLabel + " · " + Rituals.when(pr.startAt) + " ")
                            .append(RitualService.action("Valider", "/staff soiree valider " + pr.code(),
                                    0x6FCF6F, "Programmer"))
                            .append(Component.literal(" "))
                            .append(RitualService.action("Refuser", "/staff soiree refuser " + pr.code(),
                                    0xE05A5A, "Refuser")));
        }
        return 1;
    }

    private static int soireeReview(CommandContext<CommandSourceStack> ctx, boolean accept) {
        ServerPlayer p = ctx.getSource().getPlayer();
        if (p == null) {
            return 0;
        }
        // Soiree review reuses FoireService.Result, and ok() decides both the message colour and
        // the 0/1 return value, the same pattern the Foire handlers use.
        FoireService.Result r = SoireeService.review(p, StringArgumentType.getString(ctx, "code"), accept);
        if (r.ok()) {
            ok(ctx.getSource(), r.message());
        } else {
            fail(ctx.getSource(), r.message());
        }
        return r.ok() ? 1 : 0;
    }

    /* ======================= La Foire villageoise ======================= */

    /** Inscrit un village a la Foire ; -1 quand aucun village n'est donne. */
    private static int foireRegister(CommandContext<CommandSourceStack> ctx, int village) {
        ServerPlayer p = ctx.getSource().getPlayer();
        if (p == null) {
            return 0;
        }
        FoireService.Result r = FoireService.register(p, village);
        if (r.ok()) {
            ok(ctx.getSource(), r.message());
        } else {
            fail(ctx.getSource(), r.message());
        }
        return r.ok() ? 1 : 0;
    }

    private static int foireQueue(CommandContext<CommandSourceStack> ctx) {
        // The cooldown in the header is read from CommunityConfig on each call, so a value loaded
        // by /rdv recharger appears straight away.
        List<String> lines = FoireService.queueLines();
        if (lines.isEmpty()) {
            ok(ctx.getSource(), "Aucun village dans la file de la Foire : /village foire accueillir pour inscrire le tien.");
            return 1;
        }
        ok(ctx.getSource(), "File de la Foire du samedi (une Foire par village toutes les "
                + CommunityConfig.foireVillageCooldownWeeks() + " semaines) :");
        for (String l : lines) {
            ctx.getSource().sendSystemMessage(RitualService.grey(" " + l));
        }
        return 1;
    }

    private static int foireReview(CommandContext<CommandSourceStack> ctx, boolean accept) {
        ServerPlayer p = ctx.getSource().getPlayer();
        if (p == null) {
            return 0;
        }
        // The village id is read from the argument, which register bounds at 0 or more.
        FoireService.Result r = FoireService.review(p, IntegerArgumentType.getInteger(ctx, "village"), accept);
        if (r.ok()) {
            ok(ctx.getSource(), r.message());
        } else {
            fail(ctx.getSource(), r.message());
        }
        return r.ok() ? 1 : 0;
    }

    private static int foireReplan(CommandContext<CommandSourceStack> ctx) {
        // replan needs only the server, not a player, so it also works from the console.
        FoireService.Result r = FoireService.replan(ctx.getSource().getServer());
        if (r.ok()) {
            ok(ctx.getSource(), r.message());
        } else {
            fail(ctx.getSource(), r.message());
        }
        return r.ok() ? 1 : 0;
    }

    private static int foireCapital(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer p = ctx.getSource().getPlayer();
        if (p == null) {
            return 0;
        }
        // atCapital is given the calling player, so a non-player source is refused first with 0.
        FoireService.Result r = FoireService.atCapital(p);
        if (r.ok()) {
            ok(ctx.getSource(), r.message());
        } else {
            fail(ctx.getSource(), r.message());
        }
        return r.ok() ? 1 : 0;
    }

    /* ======================= Reunions staff ======================= */

    private static int veillees(CommandContext<CommandSourceStack> ctx, int weeks) {
        ServerPlayer p = ctx.getSource().getPlayer();
        if (p == null) {
            return 0;
        }
        // The first Veillee is placed at the caller's dimension, position and rotation, and starts
        // at nextVeillee of the current time; the caller's UUID is passed in two of the arguments.
        GameEvent first = RitualService.newRitual("veillee", Rituals.label("veillee"),
                "Rendez-vous du staff au feu de camp",
                p.level().dimension().location().toString(), p.getX(), p.getY(), p.getZ(),
                p.getYRot(), p.getXRot(), Rituals.nextVeillee(System.currentTimeMillis()),
                p.getUUID(), p.getName().getString(), p.getUUID());
        List<GameEvent> all = new java.util.ArrayList<>();
        // The first event is added before the weekly copies from repeatWeekly, because that call
        // is given the first event and its results are appended after it; all of them are
        // published in one call.
        all.add(first);
        all.addAll(RitualService.repeatWeekly(first, weeks));
        RitualService.publishCreated(p.getServer(), all);
        // The audit entry records the requested week count and the first start time, with a null
        // target and the origin command.
        StaffAudit.record(p.getUUID(), p.getName().getString(), null, "", "event_create",
                weeks + " Veillee(s) du mercredi des le " + Rituals.when(first.startAt), "command");
        ok(ctx.getSource(), weeks + " Veillee(s) programmee(s) ici, des " + Rituals.when(first.startAt) + ".");
        return 1;
    }

    private static int list(CommandContext<CommandSourceStack> ctx) {
        List<GameEvent> next = new java.util.ArrayList<>();
        // When the event store is null, the list stays empty and the command reports that there
        // are no upcoming meetings.
        if (Ranks.getEvents() != null) {
            for (GameEvent e : Ranks.getEvents().all()) {
                // Only ritual events that are not ARCHIVED are kept, so ACTIVE ones stay in the
                // list and are flagged EN COURS below.
                if (e.isRitual() && e.state != GameEvent.State.ARCHIVED) {
                    next.add(e);
                }
            }
        }
        // Sorts by ascending start time; for example, events starting at 300 and 100 are printed
        // as 100 then 300.
        next.sort(Comparator.comparingLong(e -> e.startAt));
        if (next.isEmpty()) {
            ok(ctx.getSource(), "Aucun rendez-vous a venir.");
            return 1;
        }
        for (GameEvent e : next) {
            // The host and place parts, with their separator, are left out when hostLabel or
            // placeOf returns an empty string.
            ctx.getSource().sendSystemMessage(RitualService.grey(" " + Rituals.when(e.startAt) + " · " + e.title
                    + (RitualService.hostLabel(e).isEmpty() ? "" : " · " + RitualService.hostLabel(e))
                    + (RitualService.placeOf(e).isEmpty() ? "" : " · " + RitualService.placeOf(e))
                    + (e.state == GameEvent.State.ACTIVE ? " · EN COURS" : "")));
        }
        return 1;
    }

    /* ======================= Messages ======================= */

    private static void ok(CommandSourceStack s, String m) {
        // Success messages use the shared gold prefix with a grey-blue body.
        s.sendSystemMessage(RitualService.col("[Rendez-vous] ", 0xE8C878).append(RitualService.col(m, 0xAAB3C2)));
    }

    private static void fail(CommandSourceStack s, String m) {
        // Failure messages use the same prefix with a red body, so ok and fail differ only in the
        // body colour.
        s.sendSystemMessage(RitualService.col("[Rendez-vous] ", 0xE8C878).append(RitualService.col(m, 0xE05A5A)));
    }

    /**
     * Must be called with the server's dispatcher while commands are being registered; it adds
     * four root literals.
     */
    public static void register(CommandDispatcher<CommandSourceStack> d) {
        // A bare /gazette reads the latest non-preview issue; archives alone lists issues, and
        // with a number it opens that issue.
        d.register(Commands.literal("gazette")
                .executes(ctx -> read(ctx, false))
                .then(Commands.literal("proposer")
                        .then(Commands.argument("texte", StringArgumentType.greedyString())
                                .executes(RitualCommands::proposeMot)))
                .then(Commands.literal("archives")
                        .executes(RitualCommands::archives)
                        .then(Commands.argument("numero", IntegerArgumentType.integer(1))
                                .executes(RitualCommands::archive)))
                .then(Commands.literal("apercu").requires(RitualCommands::staff)
                        .executes(ctx -> read(ctx, true)))
                .then(Commands.literal("publier").requires(RitualCommands::staff)
                        .executes(RitualCommands::publish))
                .then(Commands.literal("generer").requires(RitualCommands::staff)
                        .executes(RitualCommands::regenerate))
                .then(Commands.literal("mots").requires(RitualCommands::staff)
                        .executes(RitualCommands::mots))
                .then(Commands.literal("choisir").requires(RitualCommands::staff)
                        .then(Commands.argument("numero", IntegerArgumentType.integer(1))
                                .executes(RitualCommands::choose))));

        // A bare /soiree opens the proposal form and annuler is open to every player, while liste,
        // valider and refuser require staff.
        d.register(Commands.literal("soiree")
                .executes(RitualCommands::soireeForm)
                .then(Commands.literal("annuler").executes(RitualCommands::soireeCancel))
                .then(Commands.literal("liste").requires(RitualCommands::staff)
                        .executes(RitualCommands::soireeList))
                .then(Commands.literal("valider").requires(RitualCommands::staff)
                        .then(Commands.argument("code", StringArgumentType.word())
                                .executes(ctx -> soireeReview(ctx, true))))
                .then(Commands.literal("refuser").requires(RitualCommands::staff)
                        .then(Commands.argument("code", StringArgumentType.word())
                                .executes(ctx -> soireeReview(ctx, false)))));

        // accueillir works with or without a village id, and file is public; valider, refuser,
        // planifier and capitale require staff.
        d.register(Commands.literal("foire")
                .then(Commands.literal("accueillir")
                        .executes(ctx -> foireRegister(ctx, -1))
                        .then(Commands.argument("village", IntegerArgumentType.integer(0))
                                .executes(ctx -> foireRegister(ctx, IntegerArgumentType.getInteger(ctx, "village")))))
                .then(Commands.literal("file").executes(RitualCommands::foireQueue))
                .then(Commands.literal("valider").requires(RitualCommands::staff)
                        .then(Commands.argument("village", IntegerArgumentType.integer(0))
                                .executes(ctx -> foireReview(ctx, true))))
                .then(Commands.literal("refuser").requires(RitualCommands::staff)
                        .then(Commands.argument("village", IntegerArgumentType.integer(0))
                                .executes(ctx -> foireReview(ctx, false))))
                .then(Commands.literal("planifier").requires(RitualCommands::staff)
                        .executes(RitualCommands::foireReplan))
                .then(Commands.literal("capitale").requires(RitualCommands::staff)
                        .executes(RitualCommands::foireCapital)));

        // The requires on the root literal gates every rdv subcommand, so none of them repeats the
        // check; veillees defaults to 4 weeks and accepts 1 to 12.
        d.register(Commands.literal("rdv").requires(RitualCommands::staff)
                .then(Commands.literal("veillees")
                        .executes(ctx -> veillees(ctx, 4))
                        .then(Commands.argument("semaines", IntegerArgumentType.integer(1, 12))
                                .executes(ctx -> veillees(ctx, IntegerArgumentType.getInteger(ctx, "semaines")))))
                .then(Commands.literal("liste").executes(RitualCommands::list))
                .then(Commands.literal("recharger").executes(ctx -> {
                    // The configuration is reloaded before the confirmation is sent, and the
                    // command returns 1 once reload returns.
                    CommunityConfig.reload();
                    ok(ctx.getSource(), "config/ranks-communaute.json recharge.");
                    return 1;
                })));
    }
}

/*
 * Registers /vanish and /staff for moderators and handles them: toggling vanish, opening the staff
 * panel or a player sheet on the client through packets, printing paged journals and the staff
 * audit log in chat, and adding notes. Access goes through can, which passes for permission level
 * 2 or for a player holding the named StaffPerms node. Subcommands add their own node on top of
 * the /staff node, and journal kinds and sheets check a further node at run time. Names become
 * profiles through ModerationCommand.resolve, and a note is written both to the journal and to the
 * staff audit.
 */
package com.solvinix.command;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.solvinix.Ranks;
import com.solvinix.data.PlayerRankData;
import com.solvinix.moderation.JournalService;
import com.solvinix.moderation.StaffAudit;
import com.solvinix.moderation.StaffPerms;
import com.solvinix.moderation.VanishService;
import com.solvinix.network.InspectResponsePacket;
import com.solvinix.network.JournalResponsePacket;
import com.solvinix.network.RequestJournalPacket;
import com.solvinix.network.StaffCapsPacket;
import com.solvinix.network.StaffPanelResponsePacket;
import com.solvinix.network.StaffResultPacket;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/** Commandes staff : vanish, panneau joueur, journaux, notes, audit. */
public class StaffCommand {

    /**
     * Day/month and hour:minute with no year; fmt uses it for every timestamp in journal and audit
     * output.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd/MM HH:mm");
    /**
     * The index of each entry is the kind number given to RequestJournalPacket and tested in
     * journal's formatting branches (0 chat, 1 mp, 2 cmd, 3 notes, 4 audit, 5 morts), so the order
     * must not change.
     */
    private static final String[] KINDS = {"chat", "mp", "cmd", "notes", "audit", "morts"};

    /**
     * Level 2 passes without any node; otherwise only a player source can pass, through
     * StaffPerms.
     */
    private static boolean can(CommandSourceStack src, String node) {
        return src.hasPermission(2)
                || (src.getEntity() instanceof ServerPlayer p && StaffPerms.can(p, node));
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // With no on/off the state is null and vanish toggles; the player-argument branch also
        // requires level 2, so a holder of only the vanish node can change only their own state.
        dispatcher.register(Commands.literal("vanish")
                .requires(s -> can(s, "ranks.mod.vanish"))
                .executes(ctx -> vanish(ctx.getSource(), null, null))
                .then(Commands.literal("on").executes(ctx -> vanish(ctx.getSource(), null, true)))
                .then(Commands.literal("off").executes(ctx -> vanish(ctx.getSource(), null, false)))
                .then(Commands.argument("player", EntityArgument.player())
                        .requires(s -> s.hasPermission(2))
                        .executes(ctx -> vanish(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"), null))
                        .then(Commands.literal("on").executes(ctx ->
                                vanish(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"), true)))
                        .then(Commands.literal("off").executes(ctx ->
                                vanish(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"), false)))));

        // Brigadier prefers a matching literal over an argument, so a name equal to journal, note
        // or audit is parsed as that subcommand, not as a sheet request.
        dispatcher.register(Commands.literal("staff")
                .requires(s -> can(s, "ranks.mod.panel"))
                .executes(ctx -> openPanel(ctx.getSource()))
                .then(Commands.literal("journal")
                        .requires(s -> can(s, "ranks.mod.journal"))
                        .then(Commands.argument("player", StringArgumentType.word())
                                .suggests(ModerationCommand.SUGGEST_PLAYERS)
                                .then(Commands.argument("kind", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(KINDS, b))
                                        .executes(ctx -> journal(ctx, 1))
                                        .then(Commands.argument("page", IntegerArgumentType.integer(1))
                                                .executes(ctx -> journal(ctx,
                                                        IntegerArgumentType.getInteger(ctx, "page")))))))
                .then(Commands.literal("note")
                        .requires(s -> can(s, "ranks.mod.notes"))
                        .then(Commands.argument("player", StringArgumentType.word())
                                .suggests(ModerationCommand.SUGGEST_PLAYERS)
                                .then(Commands.argument("text", StringArgumentType.greedyString())
                                        .executes(StaffCommand::note))))
                .then(Commands.literal("audit")
                        .requires(s -> can(s, "ranks.mod.audit"))
                        .executes(ctx -> audit(ctx.getSource(), 1))
                        .then(Commands.argument("page", IntegerArgumentType.integer(1))
                                .executes(ctx -> audit(ctx.getSource(),
                                        IntegerArgumentType.getInteger(ctx, "page")))))
                .then(WarpMoveCommands.staffNode())
                // Fiche visuelle d'un joueur.
                .then(Commands.argument("player", StringArgumentType.word())
                        .suggests(ModerationCommand.SUGGEST_PLAYERS)
                        .executes(ctx -> openSheet(ctx.getSource(),
                                StringArgumentType.getString(ctx, "player")))));
    }

    // =========================================================
    // Vanish
    // =========================================================

    private static int vanish(CommandSourceStack src, ServerPlayer target, Boolean state) {
        // by is the staff player running it, or null from the console; with no target the command
        // acts on by.
        ServerPlayer by = src.getEntity() instanceof ServerPlayer p ? p : null;
        ServerPlayer who = target != null ? target : by;
        if (who == null) {
            src.sendFailure(Component.literal("Precise un joueur depuis la console : /vanish <joueur> [on|off]"));
            return 0;
        }
        // A null state flips the current one; an explicit on/off equal to the current state only
        // reports it and returns 1 without calling setVanished.
        boolean on = state != null ? state : !VanishService.isVanished(who);
        if (on == VanishService.isVanished(who)) {
            src.sendSuccess(() -> Component.literal(who.getName().getString()
                    + (on ? " est deja en vanish." : " n'est pas en vanish.")).withStyle(ChatFormatting.GRAY), false);
            return 1;
        }
        VanishService.setVanished(who, on, by);
        // A player caller gets the result as a StaffResultPacket; from the console nothing goes
        // through this branch.
        if (by != null) {
            StaffResultPacket.send(by, true, (who == by ? "Tu es " : who.getName().getString() + " est ")
                    + (on ? "invisible (vanish)." : "de nouveau visible."));
        }
        // A chat line is also sent when acting on someone else or from the console: console
        // /vanish Alex on gives who=Alex, by=null, so there is no packet, only this line.
        if (who != by) {
            src.sendSuccess(() -> Component.literal("[Vanish] " + who.getName().getString()
                    + (on ? " est maintenant invisible." : " est de nouveau visible."))
                    .withStyle(ChatFormatting.LIGHT_PURPLE), false);
        }
        return 1;
    }

    // =========================================================
    // /staff
    // =========================================================

    private static int openPanel(CommandSourceStack src) {
        if (!(src.getEntity() instanceof ServerPlayer staff)) {
            src.sendFailure(Component.literal("Commande en jeu uniquement (ecran graphique)."));
            return 0;
        }
        // The caps packet is sent before the panel response, in the same order as in openSheet;
        // the panel is built with an empty string as its third argument.
        StaffCapsPacket.sendTo(staff);
        PacketDistributor.sendToPlayer(staff,
                StaffPanelResponsePacket.buildFor(staff, src.getServer(), ""));
        return 1;
    }

    /** Fiche visuelle d'un joueur (permission ranks.mod.history requise). */
    private static int openSheet(CommandSourceStack src, String name) {
        if (!(src.getEntity() instanceof ServerPlayer staff)) {
            src.sendFailure(Component.literal("Commande en jeu uniquement (ecran graphique)."));
            return 0;
        }
        // This uses StaffPerms directly rather than can, so level 2 alone does not pass; the check
        // runs here, so a player with only ranks.mod.panel can type the argument but gets this
        // failure.
        if (!StaffPerms.can(staff, "ranks.mod.history")) {
            src.sendFailure(Component.literal("Permission refusee (ranks.mod.history).")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        // An unresolved name, a missing database and no stored data all end in the same
        // unknown-player failure.
        GameProfile gp = ModerationCommand.resolve(src.getServer(), name);
        PlayerRankData data = gp != null && Ranks.getDatabase() != null
                ? Ranks.getDatabase().loadOffline(gp.getId()) : null;
        if (data == null) {
            src.sendFailure(Component.literal("Joueur inconnu : " + name).withStyle(ChatFormatting.RED));
            return 0;
        }
        StaffCapsPacket.sendTo(staff);
        PacketDistributor.sendToPlayer(staff,
                InspectResponsePacket.buildFor(staff, data, src.getServer()));
        return 1;
    }

    // =========================================================
    // /staff journal <joueur> <type> [page]
    // =========================================================

    private static int journal(CommandContext<CommandSourceStack> ctx, int page) {
        CommandSourceStack src = ctx.getSource();
        String name = StringArgumentType.getString(ctx, "player");
        // The kind is lowercased before matching, so "CHAT" selects index 0; an unmatched word
        // leaves kind at -1.
        String kindStr = StringArgumentType.getString(ctx, "kind").toLowerCase();
        int kind = -1;
        for (int i = 0; i < KINDS.length; i++) if (KINDS[i].equals(kindStr)) kind = i;
        if (kind < 0) {
            src.sendFailure(Component.literal("Type inconnu : chat, mp, cmd, notes, audit ou morts.")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        // Each kind maps to its own node through nodeFor, checked at run time because kind is a
        // free word argument and not a fixed literal.
        String node = RequestJournalPacket.nodeFor(kind);
        if (!can(src, node)) {
            src.sendFailure(Component.literal("Permission refusee (" + node + ").")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        GameProfile gp = ModerationCommand.resolve(src.getServer(), name);
        if (gp == null) {
            src.sendFailure(Component.literal("Joueur inconnu : " + name).withStyle(ChatFormatting.RED));
            return 0;
        }
        // Consulter les MP d'un joueur est audite.
        ServerPlayer viewer = src.getEntity() instanceof ServerPlayer sp ? sp : null;
        // Reading private messages is logged before the page is built, with the 0-based page, an
        // empty string and channel "cmd"; viewer is null from the console.
        if (kind == 1) {
            RequestJournalPacket.auditPmRead(viewer, gp.getId(), page - 1, "", "cmd");
        }
        // A player viewer uses the overload that takes the viewer; the console uses the one
        // without it.
        JournalResponsePacket p = viewer != null
                ? RequestJournalPacket.build(viewer, gp.getId(), kind, page - 1, "")
                : RequestJournalPacket.build(gp.getId(), kind, page - 1, "");
        // Ceiling division floored at 1: total 45 with pageSize 20 gives (45+19)/20 = 3, and total
        // 0 gives 1; the requested page is not clamped, so asking past the end prints e.g. page
        // 5/3 with no lines.
        int pages = Math.max(1, (p.total() + p.pageSize() - 1) / p.pageSize());

        MutableComponent out = Component.literal("--- " + KINDS[kind] + " de " + gp.getName()
                + " (page " + page + "/" + pages + ", " + p.total() + " lignes) ---")
                .withStyle(ChatFormatting.GOLD);
        if (p.lines().isEmpty()) {
            out.append(Component.literal("\n(vide)").withStyle(ChatFormatting.DARK_GRAY));
        }
        // Lignes affichees en ordre inverse.
        List<JournalResponsePacket.Line> lines = p.lines();
        // Lines are walked from last to first, so chat shows them in reverse of the packet's list
        // order.
        for (int i = lines.size() - 1; i >= 0; i--) {
            JournalResponsePacket.Line l = lines.get(i);
            out.append(Component.literal("\n" + fmt(l.at()) + " ").withStyle(ChatFormatting.DARK_GRAY));
            // Prefixes per kind: mp shows an arrow by direction, notes the other name, audit "sur"
            // or "par" by direction, cmd a slash, deaths a skull; chat has none.
            if (kind == 1) {
                out.append(Component.literal((l.outgoing() ? "→ " : "← ") + l.other() + " : ")
                        .withStyle(ChatFormatting.AQUA));
            } else if (kind == 3) {
                out.append(Component.literal(l.other() + " : ").withStyle(ChatFormatting.YELLOW));
            } else if (kind == 4) {
                out.append(Component.literal((l.outgoing() ? "sur " : "par ") + l.other() + " : ")
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
            } else if (kind == 2) {
                out.append(Component.literal("/").withStyle(ChatFormatting.GRAY));
            } else if (kind == 5) {
                out.append(Component.literal("☠ ").withStyle(ChatFormatting.RED));
            }
            out.append(Component.literal(l.text()).withStyle(ChatFormatting.WHITE));
        }
        src.sendSuccess(() -> out, false);
        return 1;
    }

    // =========================================================
    // /staff note <joueur> <texte>
    // =========================================================

    private static int note(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        String name = StringArgumentType.getString(ctx, "player");
        String text = StringArgumentType.getString(ctx, "text").trim();
        GameProfile gp = ModerationCommand.resolve(src.getServer(), name);
        if (gp == null) {
            src.sendFailure(Component.literal("Joueur inconnu : " + name).withStyle(ChatFormatting.RED));
            return 0;
        }
        // Console notes are stored with author "Console" and a null UUID, and both values go to
        // addNote and to the audit record.
        String staffName = src.getEntity() instanceof ServerPlayer staff
                ? staff.getName().getString() : "Console";
        UUID staffUuid = src.getEntity() instanceof ServerPlayer staff
                ? staff.getUUID() : null;
        JournalService.addNote(gp.getId(), gp.getName(), staffName, staffUuid, text);
        // Each note also becomes an audit entry with action "note", the note text as detail and
        // channel "cmd".
        StaffAudit.record(staffUuid, staffName, gp.getId(), gp.getName(),
                "note", text, "cmd");
        src.sendSuccess(() -> Component.literal("Note ajoutee sur " + gp.getName() + ".")
                .withStyle(ChatFormatting.GREEN), false);
        return 1;
    }

    // =========================================================
    // /staff audit [page]
    // =========================================================

    private static int audit(CommandSourceStack src, int page) {
        int[] total = new int[1];
        // Page size is fixed at 20; pageAll gets an empty string, the 0-based page, and a
        // one-element array through which it returns the total count.
        List<StaffAudit.Entry> entries = StaffAudit.pageAll("", page - 1, 20, total);
        // Ceiling division: 41 actions give (41+19)/20 = 3 pages, and an empty log still shows 1.
        int pages = Math.max(1, (total[0] + 19) / 20);
        MutableComponent out = Component.literal("--- Audit staff (page " + page + "/" + pages
                + ", " + total[0] + " actions) ---").withStyle(ChatFormatting.GOLD);
        if (entries.isEmpty()) {
            out.append(Component.literal("\n(vide)").withStyle(ChatFormatting.DARK_GRAY));
        }
        // Entries are printed in the order pageAll returns them, unlike journal, which reverses
        // its lines.
        for (StaffAudit.Entry e : entries) {
            out.append(Component.literal("\n" + fmt(e.at()) + " ").withStyle(ChatFormatting.DARK_GRAY))
                    .append(Component.literal(e.staffName()).withStyle(ChatFormatting.LIGHT_PURPLE))
                    .append(Component.literal(" " + e.action() + " ").withStyle(ChatFormatting.YELLOW))
                    .append(Component.literal(e.targetName()).withStyle(ChatFormatting.WHITE));
            // Detail and channel are appended only when non-empty, so entries without them end at
            // the target name.
            if (!e.detail().isEmpty()) {
                out.append(Component.literal(" — " + e.detail()).withStyle(ChatFormatting.GRAY));
            }
            if (!e.channel().isEmpty()) {
                out.append(Component.literal(" [" + e.channel() + "]").withStyle(ChatFormatting.DARK_GRAY));
            }
        }
        src.sendSuccess(() -> out, false);
        return 1;
    }

    private static String fmt(long ms) {
        // Timestamps of 0 or less print "-"; others are shown in the server's default time zone.
        return ms <= 0 ? "-" : Instant.ofEpochMilli(ms)
                .atZone(ZoneId.systemDefault()).format(DATE);
    }

    // ---------------------------------------------------------

    /** Resout le profil demande et charge ses donnees (null si inconnu). */
    static PlayerRankData profile(CommandSourceStack src, String name) {
        // Same lookup as openSheet: null when the name does not resolve, the database is absent,
        // or loadOffline finds nothing.
        GameProfile gp = ModerationCommand.resolve(src.getServer(), name);
        return gp != null && Ranks.getDatabase() != null
                ? Ranks.getDatabase().loadOffline(gp.getId()) : null;
    }

}

package com.solvinix.town;

import com.mojang.brigadier.CommandDispatcher;
import com.solvinix.Ranks;
import com.solvinix.api.fx.RanksPopups;
import com.solvinix.moderation.StaffAudit;
import com.solvinix.network.town.BourgDescription;
import com.solvinix.network.town.BourgDescriptionPacket;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

/**
 * The village description (4 lines + 3 tags): saving it from the screen, the staff clear, the cards shown at the
 * door, the prompt after founding and the {@code /village description} command.
 */
public final class TownDescription {

    private TownDescription() {}

    /** Colour of the village cards. */
    private static final int COL = 0xC9A227;

    /** How much of an order fits on the arrival card. */
    private static final int TOAST_CHARS = 40;

    /** Time of the last save of each player, for a one-second cooldown. */
    private static final Map<java.util.UUID, Long> LAST = new HashMap<>();

    // -- the Screen's save ----------------------------------------------------

    public static void handle(ServerPlayer p, BourgDescriptionPacket msg) {
        BourgRegistry reg = BourgRegistry.get();
        if (p == null || msg == null || reg == null) {
            return;
        }
        Bourg b = reg.get(msg.bourgId());
        if (b == null) {
            return;
        }
        long now = System.currentTimeMillis();
        Long last = LAST.get(p.getUUID());
        // a request within a second of the previous one is ignored.
        if (last != null && now - last >= 0 && now - last < 1_000) {
            // The screen is refreshed so the client shows the stored text again, not its unsent
            // edit.
            TownService.refreshScreen(p, b);
            return;
        }
        if (LAST.size() > 512) {
            LAST.clear();
        }
        // Stamped before the permission checks, so refused attempts also start the cooldown.
        LAST.put(p.getUUID(), now);
        // Action 1 clears, action 0 saves; any other value is dropped after the cooldown stamp.
        if (msg.action() == 1) {
            // effacer : le staff seulement.
            if (!TownService.isStaff(p)) {
                return;
            }
            staffClear(b, p.getUUID(), p.getGameProfile().getName(), "panel");
            tell(p, "Description de \u00ab " + b.name + " \u00bb effacee (journal staff).", ChatFormatting.YELLOW);
            TownService.refreshScreen(p, b);
            return;
        }
        if (msg.action() != 0) {
            return;
        }
        // only the owner and the echevins may write the description.
        if (!TownService.canManage(p, b)) {
            tell(p, "Seuls le proprietaire du village et ses echevins peuvent ecrire sa description.", ChatFormatting.RED);
            TownService.refreshScreen(p, b);
            return;
        }
        // Text and tags are cleaned before the comparison, so an edit that cleans back to the
        // stored form counts as unchanged.
        String text = BourgDescription.clean(msg.text());
        int tags = BourgDescription.cleanTags(msg.tags());
        if (text.equals(b.description) && tags == b.descTags) {
            TownService.refreshScreen(p, b); // nothing changed: no save, no log line.
            return;
        }
        b.description = text;
        b.descTags = tags;
        reg.markDirty();
        Ranks.LOGGER.info("[bourg] {} set the description of bourg #{} ({} chars, tags {})",
                p.getGameProfile().getName(), b.id, text.length(), tags);
        tell(p, text.isEmpty() && tags == 0 ? "Description du village effacee."
                : "Description du village enregistree.", ChatFormatting.GREEN);
        TownService.refreshScreen(p, b);
    }

    // -- staff clear ----------------------------------------------------------

    /** The staff clears the description of this village; the old text is recorded in the staff journal. */
    static void staffClear(Bourg b, java.util.UUID staff, String staffName, String channel) {
        // A null description is logged as empty text.
        String old = b.description == null ? "" : b.description;
        String oldTags = BourgDescription.tagLine(b.descTags);
        b.description = "";
        b.descTags = 0;
        BourgRegistry reg = BourgRegistry.get();
        if (reg != null) {
            reg.markDirty();
        }
        // Newlines are turned into spaces so the old text fits on one journal line.
        StaffAudit.record(staff, staffName, b.founder, b.founderName,
                "village_description_clear",
                "#" + b.id + " \u00ab " + b.name + " \u00bb : " + old.replace('\n', ' ')
                        + (oldTags.isEmpty() ? "" : " [" + oldTags + "]"),
                channel);
        Ranks.LOGGER.info("[bourg] staff {} cleared the description of bourg #{}", staffName, b.id);
        // The owner is told only when online; offline owners see the journal entry only.
        ServerPlayer owner = TownService.server() == null || b.founder == null ? null
                : TownService.server().getPlayerList().getPlayer(b.founder);
        if (owner != null) {
            tell(owner, "Le staff a efface la description de ton village \u00ab " + b.name + " \u00bb.",
                    ChatFormatting.YELLOW);
        }
    }

    // -- at the door ----------------------------------------------------------

    /**
     * The cards for a player entering the village: TownWelcome first, then a toast with the description (the
     * capital always gets one, other villages only when they have a description or tags), then the orders card.
     */
    static void entryCard(ServerPlayer p, Bourg b) {
        TownWelcome.onVisit(p, b);
        String first = BourgDescription.firstLine(b.description);
        String tags = BourgDescription.tagLine(b.descTags);
        // The capital always gets its own card, even with no description or tags.
        if (b.staff) {
            // La capitale a sa propre carte.
            RanksPopups.toast(p, RanksPopups.glyphIcon("\u2605", 0xE2B23A),
                    Component.literal("\u00ab " + TownCapital.label(b) + " \u00bb"),
                    Component.literal(TownCapital.tag(b) + (first.isEmpty() ? "" : " \u00b7 " + first))
                            .withStyle(s -> s.withColor(0xE2B23A)), 0xE2B23A);
        } else if (!first.isEmpty() || !tags.isEmpty()) {
            String title = "\u00ab " + b.name + " \u00bb" + (tags.isEmpty() ? "" : " \u00b7 " + tags);
            RanksPopups.toast(p, RanksPopups.glyphIcon("\u2691", COL), Component.literal(title),
                    Component.literal(first.isEmpty() ? "Bienvenue au village" : first).withStyle(ChatFormatting.GRAY),
                    COL);
        }
        ordersCard(p, b);
    }

    /** Les commandes du village en une ligne, et rien pour ses membres. */
    private static void ordersCard(ServerPlayer p, Bourg b) {
        if (TownOrders.member(p, b)) {
            return;
        }
        List<String> lines = TownOrders.visitorLines(b, 3);
        if (lines.isEmpty()) {
            return;
        }
        // a toast shows one line: the first order, marked "(+n)" when
        // there are more.
        String l = lines.get(0);
        // The toast title already names the orders, so the prefix is dropped from the line.
        if (l.startsWith("Commande \u00b7 ")) {
            l = l.substring("Commande \u00b7 ".length());
        }
        // Example: 3 lines give " (+2)", 5 characters, leaving room for 35; a 50-character order
        // becomes its first 32 characters plus "...".
        String more = lines.size() > 1 ? " (+" + (lines.size() - 1) + ")" : "";
        int room = TOAST_CHARS - more.length();
        if (l.length() > room) {
            // Math.max keeps at least one character when the room left is 3 or less.
            l = l.substring(0, Math.max(1, room - 3)).trim() + "...";
        }
        RanksPopups.toast(p, RanksPopups.glyphIcon("\u270E", COL),
                Component.literal("Provisions a livrer a la porte"),
                Component.literal(l + more).withStyle(ChatFormatting.GRAY), COL);
    }

    // -- founding prompt ------------------------------------------------------

    /**
     * Asks the owner to write the village description: a toast and a chat line whose button runs
     * {@code /village description}.
     */
    static void foundingPrompt(ServerPlayer p, Bourg b) {
        RanksPopups.toast(p, RanksPopups.glyphIcon("\u270E", COL),
                Component.literal("Ecris la description de ton village"),
                Component.literal("4 lignes + 3 etiquettes : ce que les visiteurs liront")
                        .withStyle(ChatFormatting.GRAY),
                COL);
        MutableComponent line = Component.literal("[Village] ")
                .withStyle(ChatFormatting.GOLD)
                .append(Component.literal("\u00AB " + b.name + " \u00BB : ").withStyle(ChatFormatting.GRAY))
                .append(Component.literal("[\u270E Ecrire la description]").withStyle(s -> s
                        .withColor(ChatFormatting.GREEN).withBold(true)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/village description"))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                Component.literal("Ouvre l'ecran de ton village sur la description")))));
        RanksPopups.summary(p, line);
    }

    // -- the command ------------------------------------------------------

    /** {@code /village description}: opens the player's village screen on its description. */
    static void registerCommand(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.literal("village")
                .then(Commands.literal("description").executes(ctx -> {
                    ServerPlayer p = ctx.getSource().getPlayer();
                    if (p == null) {
                        // Sources that are not players, such as the console, have nothing to open.
                        return 0;
                    }
                    Bourg b = editable(p);
                    if (b == null) {
                        ctx.getSource().sendFailure(Component.literal(
                                "Tu n'as pas de village a decrire (pose d'abord un Mat du village)."));
                        return 0;
                    }
                    TownService.openScreen(p, b, true);
                    return 1;
                })));
        // TownPrestige registers its command in the same pass as /village.
        TownPrestige.registerCommand(d);
    }

    /**
     * The village to describe: the one the player stands in (or within 8 blocks of) if they may edit it, else the
     * one they founded, else the first they may edit, else null.
     */
    static Bourg editable(ServerPlayer p) {
        BourgRegistry reg = BourgRegistry.get();
        if (reg == null) {
            return null;
        }
        String dim = p.serverLevel().dimension().location().toString();
        Bourg here = TownService.nearest(dim, p.getX(), p.getZ());
        // Squared distances avoid a square root: radius 32 allows up to 40 blocks, 40 * 40 = 1600.
        if (here != null && here.dist2(p.getX(), p.getZ()) <= (here.radius + 8.0) * (here.radius + 8.0)
                && TownService.canEdit(p, here)) {
            return here;
        }
        Bourg any = null;
        for (Bourg b : reg.all()) {
            // Only villages with a team are considered.
            if (b.team != null && TownService.canEdit(p, b)) {
                if (p.getUUID().equals(b.founder)) {
                    // The village the player founded wins over any editable village found earlier
                    // in the loop.
                    return b; // the one you founded, wherever it stands.
                }
                if (any == null) {
                    any = b;
                }
            }
        }
        // Without a founded village, the first editable one in registry order is used.
        return any;
    }

    private static void tell(ServerPlayer p, String text, ChatFormatting color) {
        p.sendSystemMessage(Component.literal("[Village] ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(text).withStyle(color)));
    }
}

/*
 * Registers two chat command trees on a Brigadier dispatcher: "roles" lists the player's service
 * roles and lets them pick which ones to display, and "arpenteur" starts or ends a guided-tour
 * session. Each handler first requires the source entity to be a ServerPlayer and
 * RoleService.server to be set. The listing refreshes counters through RoleService.syncCounters,
 * reads the player's RoleStore record and prints one line per catalog role. Selection goes through
 * RoleService.choose, and the tour goes through RoleGuide.start or stop; both report failure as a
 * returned message. A pending third role makes sendChoice offer the three possible pairs as
 * clickable actions.
 */
package com.solvinix.roles;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.solvinix.api.fx.RanksPopups;
import com.solvinix.events.ritual.RitualService;
import com.solvinix.persona.PersonaCatalog;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

/** Commandes des métiers de service et de la visite guidée. */
final class RoleCommands {

    private RoleCommands() {}

    /**
     * Packed 0xRRGGBB colours for col: GOLD for headings, GREY for secondary text.
     */
    private static final int GOLD = 0xE8C878;
    private static final int GREY = 0xAAB3C2;

    /**
     * The result stays mutable so callers can append further coloured parts to it.
     */
    private static MutableComponent col(String s, int rgb) {
        return Component.literal(s).withStyle(st -> st.withColor(rgb));
    }

    private static MutableComponent grey(String s) {
        return col(s, GREY);
    }

    /** Suggestions : uniquement les métiers atteints par le joueur. */
    private static final SuggestionProvider<CommandSourceStack> REACHED = (ctx, b) -> {
        // Non-player sources and players without a stored record get an empty suggestion list;
        // otherwise the keys of the tiers map are offered, so roles never reached are not
        // suggested.
        var ent = ctx.getSource().getEntity();
        if (ent instanceof ServerPlayer sp) {
            RoleStore.PRoles r = RoleStore.peek(sp.getUUID());
            if (r != null) for (String id : r.tiers.keySet()) b.suggest(id);
        }
        return b.buildFuture();
    };

    /**
     * "roles" alone lists. "roles afficher <role>" asks for one role, and adding "<role2>" passes
     * two=true so choose also reads the second argument. word() accepts a single unquoted token.
     */
    static void register(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.literal("roles")
            .executes(ctx -> list(ctx.getSource()))
            .then(Commands.literal("afficher")
                .then(Commands.argument("role", StringArgumentType.word()).suggests(REACHED)
                    .executes(ctx -> choose(ctx, false))
                    .then(Commands.argument("role2", StringArgumentType.word()).suggests(REACHED)
                        .executes(ctx -> choose(ctx, true))))));

        // Both subcommands go to guide; true calls RoleGuide.start and false calls RoleGuide.stop.
        d.register(Commands.literal("arpenteur")
            .then(Commands.literal("visite").executes(ctx -> guide(ctx.getSource(), true)))
            .then(Commands.literal("fin").executes(ctx -> guide(ctx.getSource(), false))));
    }

    // ---- /roles -------------------------------------------------------------------------

    private static int list(CommandSourceStack src) {
        if (!(src.getEntity() instanceof ServerPlayer p) || RoleService.server == null) {
            src.sendFailure(Component.literal("Commande reservee aux joueurs."));
            return 0;
        }
        RoleService.syncCounters(p); // compteurs à jour avant l'affichage
        RoleStore.PRoles r = RoleStore.of(p.getUUID());
        p.sendSystemMessage(col("Tes metiers de service", GOLD)
            .append(grey(" · 2 reconnus au plus, chacun continue de compter")));
        // Every catalog role gets a line, reached or not. A tier of 0 shows the tier-1 name in a
        // muted grey. The count is followed by the next threshold only when nextStep is positive,
        // e.g. n=7 and next=10 gives " · 7/10" followed by the unit.
        for (PersonaCatalog.Role role : PersonaCatalog.ROLES) {
            int n = count(p, r, role.id());
            int tier = r.tiers.getOrDefault(role.id(), 0);
            int next = RoleService.nextStep(n);
            MutableComponent line = Component.literal(" " + role.glyph() + " ")
                .withStyle(st -> st.withColor(role.color()))
                .append(Component.literal(tier > 0 ? role.tierName(tier) : role.tierName(1))
                    .withStyle(st -> st.withColor(tier > 0 ? role.color() : 0x8A93A3)))
                .append(grey(" · " + n + (next > 0 ? "/" + next : "") + " " + RoleService.unit(role.id())));
            // A displayed role gets a green tag. A reached but undisplayed role gets a click
            // action that asks for it together with the first currently shown role, if there is
            // one.
            if (r.shown.contains(role.id())) {
                line.append(Component.literal("  [affiche]").withStyle(ChatFormatting.GREEN));
            } else if (tier > 0) {
                line.append(Component.literal("  "))
                    .append(RitualService.action("Afficher", "/rank metiers afficher " + role.id()
                            + (r.shown.isEmpty() ? "" : " " + r.shown.get(0)), 0x7FE0A0,
                        "Afficher ce metier" + (r.shown.isEmpty() ? ""
                            : " avec " + PersonaCatalog.role(r.shown.get(0)).tierName(1))));
            }
            p.sendSystemMessage(line);
        }
        // r.pending holds the id of a third role awaiting a decision; the choice is re-offered on
        // every listing until it is cleared.
        if (!r.pending.isEmpty()) sendChoice(p, r);
        return 1;
    }

    /**
     * Prefers the value stored in known and falls back to the record's own count for the role.
     */
    private static int count(ServerPlayer p, RoleStore.PRoles r, String role) {
        Integer known = r.known.get(role);
        return known != null ? known : r.count(role);
    }

    // ---- choix --------------------------------------------------------------------------

    private static int choose(CommandContext<CommandSourceStack> ctx, boolean two) {
        // Unlike list, a non-player source gets no failure message here.
        if (!(ctx.getSource().getEntity() instanceof ServerPlayer p) || RoleService.server == null) return 0;
        String a = StringArgumentType.getString(ctx, "role");
        String b = two ? StringArgumentType.getString(ctx, "role2") : null;
        // choose returns null on success, or a message that is shown as the command failure.
        String err = RoleService.choose(p, a, b);
        if (err != null) {
            ctx.getSource().sendFailure(Component.literal(err));
            return 0;
        }
        // The record is read again after choose so that the updated shown list is used.
        RoleStore.PRoles r = RoleStore.of(p.getUUID());
        StringBuilder sb = new StringBuilder();
        // Display names are joined with " et ", and the tier is clamped to at least 1. For
        // example, shown=[a,b] gives "NameA et NameB".
        for (String id : r.shown) sb.append(sb.length() == 0 ? "" : " et ")
            .append(PersonaCatalog.role(id).tierName(Math.max(1, r.tiers.getOrDefault(id, 1))));
        // After a successful choose at least one role is expected in shown; the first role's glyph
        // and colour style the toast.
        PersonaCatalog.Role first = PersonaCatalog.role(r.shown.get(0));
        RanksPopups.toast(p, RanksPopups.glyphIcon(
                first.glyph(), first.color()), Component.literal("Metiers affiches"),
            Component.literal(sb.toString()).withStyle(ChatFormatting.GRAY), first.color());
        return 1;
    }

    /** Troisième métier : choix offert en chat cliquable (et revu via /roles). */
    static void sendChoice(ServerPlayer p, RoleStore.PRoles r) {
        // Nothing is sent when pending is not a catalog id, or when fewer than two roles are
        // shown, because every choice pairs two ids.
        PersonaCatalog.Role nw = PersonaCatalog.role(r.pending);
        if (nw == null || r.shown.size() < 2) return;
        String a = r.shown.get(0), b = r.shown.get(1);
        RanksPopups.toast(p, RanksPopups.Toast.of(
                RanksPopups.glyphIcon(nw.glyph(), nw.color()),
                Component.literal("Un troisieme metier reconnu !")
                    .withStyle(st -> st.withColor(nw.color())),
                Component.literal("Choisis les 2 a afficher (chat ou /rank metiers)"), nw.color())
            .ticks(140));
        MutableComponent line = col("Metiers : ", GOLD).append(grey("choisis les 2 a afficher "));
        // The three offers are: keep the current pair (a,b), the new role with a, and the new role
        // with b.
        line.append(pair(a, b)).append(Component.literal(" "))
            .append(pair(r.pending, a)).append(Component.literal(" "))
            .append(pair(r.pending, b));
        p.sendSystemMessage(line);
    }

    /**
     * Unknown ids fall back to the raw id as the label, and the tier-1 name is used whatever tier
     * was reached.
     */
    private static MutableComponent pair(String a, String b) {
        PersonaCatalog.Role ra = PersonaCatalog.role(a), rb = PersonaCatalog.role(b);
        String la = ra == null ? a : ra.tierName(1), lb = rb == null ? b : rb.tierName(1);
        return RitualService.action(la + " + " + lb, "/rank metiers afficher " + a + " " + b, 0x7FE0A0,
            "Afficher " + la + " et " + lb + " (les autres continuent de compter)");
    }

    // ---- /arpenteur ---------------------------------------------------------------------

    private static int guide(CommandSourceStack src, boolean start) {
        if (!(src.getEntity() instanceof ServerPlayer p) || RoleService.server == null) {
            src.sendFailure(Component.literal("Commande reservee aux joueurs."));
            return 0;
        }
        // Both RoleGuide calls return null on success or a message to report as failure.
        String msg = start ? RoleGuide.start(p) : RoleGuide.stop(p);
        if (msg != null) {
            src.sendFailure(Component.literal(msg));
            return 0;
        }
        return 1;
    }
}

/*
 * Registers the Brigadier `pnj` command branch, which offers the same NPC management as the admin
 * screen. Each subcommand that targets an NPC resolves it by name through GiftNpcRegistry.find,
 * then hands off to GiftNpcAdmin, which does the readiness checks, saving, auditing and client
 * sync. Access is checked once, on the root node, so every subcommand inherits it. Handlers return
 * 0 on failure, and 1 or a count on success. Actions that need a position or a screen refuse a
 * console source with a message.
 */
package com.solvinix.npc;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.solvinix.network.npc.NpcFacing;

import java.util.List;
import java.util.function.BiFunction;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * La même gestion que le panneau, en commande : créer, régler, lister,
 * téléporter, lire le journal, retirer et orienter les PNJ.
 */
public final class GiftNpcCommands {

    private GiftNpcCommands() {}

    /**
     * Suggestions are rebuilt from the registry each time they are requested. Names are offered as
     * stored, and the greedy `nom` argument accepts names that contain spaces.
     */
    private static final SuggestionProvider<CommandSourceStack> NAMES = (ctx, builder) -> {
        for (GiftNpc npc : GiftNpcRegistry.all()) {
            builder.suggest(npc.name);
        }
        return builder.buildFuture();
    };

    /**
     * Offers the compass words from NpcFacing plus the special and relative forms. "moi" is
     * handled in rotate below; every other word goes to NpcFacing.parse.
     */
    private static final SuggestionProvider<CommandSourceStack> DIRS = (ctx, builder) -> {
        for (String word : NpcFacing.WORDS) {
            builder.suggest(word);
        }
        for (String word : new String[] {"moi", "droite", "gauche", "+45", "-45", "+90", "-90", "180"}) {
            builder.suggest(word);
        }
        return builder.buildFuture();
    };

    /** Toute la branche {@code pnj}, réservée à ceux qui peuvent gérer les PNJ. */
    public static LiteralArgumentBuilder<CommandSourceStack> build() {
        return fill(Commands.literal("pnj"));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> fill(
            LiteralArgumentBuilder<CommandSourceStack> root) {
        // The requires on the root guards the whole branch. Running `pnj` with no subcommand does
        // the same as `liste`. "tourner"/"rotate" and "regarde-moi"/"face" are pairs of aliases
        // that share the same handlers.
        return root
                .requires(GiftNpcAdmin::canManage)
                .executes(ctx -> list(ctx.getSource()))
                .then(Commands.literal("creer")
                        .then(Commands.argument("nom", StringArgumentType.greedyString())
                                .executes(ctx -> create(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "nom")))))
                .then(named("regler", GiftNpcCommands::settings))
                .then(Commands.literal("liste").executes(ctx -> list(ctx.getSource())))
                .then(named("tp", GiftNpcCommands::tp))
                .then(named("journal", GiftNpcCommands::journal))
                .then(named("retirer", GiftNpcCommands::remove))
                .then(turn("tourner"))
                .then(turn("rotate"))
                .then(named("regarde-moi", GiftNpcCommands::faceMe))
                .then(named("face", GiftNpcCommands::faceMe));
    }

    /** Un ordre qui vise un PNJ existant, par son nom (reste de la ligne). */
    private static LiteralArgumentBuilder<CommandSourceStack> named(String literal,
            BiFunction<CommandSourceStack, GiftNpc, Integer> action) {
        // A greedy string swallows the rest of the line, so `nom` must always be the last
        // argument. That is why turn takes `direction` as a single word before the name.
        RequiredArgumentBuilder<CommandSourceStack, String> arg = Commands.argument("nom", StringArgumentType.greedyString())
                .suggests(NAMES)
                .executes(ctx -> withNpc(ctx, action));
        return Commands.literal(literal).then(arg);
    }

    /** {@code tourner <direction> <nom>} — et {@code rotate}. */
    private static LiteralArgumentBuilder<CommandSourceStack> turn(String literal) {
        return Commands.literal(literal)
                .then(Commands.argument("direction", StringArgumentType.word()).suggests(DIRS)
                        .then(Commands.argument("nom", StringArgumentType.greedyString())
                                .suggests(NAMES)
                                .executes(ctx -> withNpc(ctx,
                                        (src, npc) -> rotate(src, npc,
                                                StringArgumentType.getString(ctx, "direction"))))));
    }

    /**
     * Looks up the NPC from the `nom` argument. If no NPC matches, it reports the failure and
     * points to the list command, and the action never runs.
     */
    private static int withNpc(CommandContext<CommandSourceStack> ctx,
            BiFunction<CommandSourceStack, GiftNpc, Integer> action) {
        String query = StringArgumentType.getString(ctx, "nom");
        GiftNpc npc = GiftNpcRegistry.find(query);
        if (npc == null) {
            return fail(ctx.getSource(), "Aucun PNJ « " + query + " ». "
                    + "/rank admin pnj liste");
        }
        return action.apply(ctx.getSource(), npc);
    }

    private static int fail(CommandSourceStack src, String message) {
        src.sendFailure(Component.literal(message));
        return 0;
    }

    private static int create(CommandSourceStack src, String name) {
        // A console source has no entity, so there is no position to place the NPC at.
        // GiftNpcAdmin.create puts it at the centre of the player's block.
        if (src.getEntity() instanceof ServerPlayer player) {
            GiftNpc npc = GiftNpcAdmin.create(player, name);
            // A null result means GiftNpcAdmin.create refused the NPC and has already sent the
            // reason in red.
            if (npc == null) return 0;
            src.sendSuccess(() -> Component.literal("PNJ « " + npc.name + " » cree en "
                    + npc.pos() + ". Ajoute ses objets dans l'ecran qui s'ouvre.")
                    .withStyle(ChatFormatting.GREEN), true);
            // La suite se fait objets en main : on ouvre son écran.
            GiftNpcAdmin.edit(player, npc);
            return 1;
        }
        return fail(src, "A faire en jeu : le PNJ apparait a tes pieds.");
    }

    /** Ouvre l'écran de réglage du PNJ donné. */
    private static int settings(CommandSourceStack src, GiftNpc npc) {
        if (src.getEntity() instanceof ServerPlayer player) {
            GiftNpcAdmin.edit(player, npc);
            return 1;
        }
        return fail(src, "L'ecran de reglage s'ouvre en jeu.");
    }

    private static int list(CommandSourceStack src) {
        List<GiftNpc> all = GiftNpcRegistry.all();
        // A player also receives the screen's list packet. The chat lines below go to every
        // source, console included.
        if (src.getEntity() instanceof ServerPlayer player) {
            GiftNpcAdmin.list(player);
        }
        if (all.isEmpty()) {
            src.sendSuccess(() -> Component.literal("Aucun PNJ distributeur. /rank admin pnj creer <nom>")
                    .withStyle(ChatFormatting.GRAY), false);
            // An empty registry returns 0, so the command counts as a failure even though the
            // message is informational.
            return 0;
        }
        src.sendSuccess(() -> Component.literal(all.size() + " PNJ distributeur(s) :")
                .withStyle(ChatFormatting.GOLD), false);
        for (GiftNpc npc : all) {
            src.sendSuccess(() -> Component.literal(" - " + npc.name
                    + (npc.active ? "" : " (en pause)") + " \u00b7 " + npc.rhythm()
                    + " \u00b7 " + npc.pos() + " " + GiftNpcAdmin.shortDim(npc.dim)
                    + " \u00b7 " + npc.total + " dons")
                    .withStyle(ChatFormatting.GRAY), false);
        }
        // The result is the number of NPCs listed.
        return all.size();
    }

    private static int tp(CommandSourceStack src, GiftNpc npc) {
        if (src.getEntity() instanceof ServerPlayer player) {
            return GiftNpcAdmin.tp(player, npc) ? 1 : 0;
        }
        return fail(src, "A faire en jeu.");
    }

    private static int journal(CommandSourceStack src, GiftNpc npc) {
        // The chat view shows at most the 12 most recent entries; the edit screen asks for 60.
        List<String> lines = GiftNpcAdmin.journalLines(npc, 12);
        src.sendSuccess(() -> Component.literal("Journal de " + npc.name + " ("
                + npc.total + " dons, les plus recents d'abord) :")
                .withStyle(ChatFormatting.GOLD), false);
        if (lines.isEmpty()) {
            src.sendSuccess(() -> Component.literal(" (vide)")
                    .withStyle(ChatFormatting.GRAY), false);
        }
        for (String line : lines) {
            src.sendSuccess(() -> Component.literal(" " + line)
                    .withStyle(ChatFormatting.GRAY), false);
        }
        return lines.size();
    }

    private static int rotate(CommandSourceStack src, GiftNpc npc, String dir) {
        // "moi" or "me" (in any letter case) is caught before parse, because facing the sender
        // needs the player's position and world.
        if (dir.equalsIgnoreCase("moi") || dir.equalsIgnoreCase("me")) {
            return faceMe(src, npc);
        }
        // parse also receives the current yaw. A NaN result means the direction word was not
        // understood.
        float yaw = NpcFacing.parse(dir, npc.yaw);
        if (Float.isNaN(yaw)) {
            return fail(src, "Direction « " + dir + " » inconnue : "
                    + "n, ne, e, se, s, so, o, no, un angle (0 = sud, 90 = ouest), +45 / -45, droite, gauche ou moi.");
        }
        // The console may rotate with an explicit direction. In that case player is null, and the
        // audit entry written by GiftNpcAdmin is recorded under "Console".
        ServerPlayer player = src.getEntity() instanceof ServerPlayer sp ? sp : null;
        return turned(src, npc, GiftNpcAdmin.rotate(player, npc, yaw));
    }

    private static int faceMe(CommandSourceStack src, GiftNpc npc) {
        if (src.getEntity() instanceof ServerPlayer player) {
            return turned(src, npc, GiftNpcAdmin.faceMe(player, npc));
        }
        return fail(src, "A faire en jeu : le PNJ se tourne vers toi.");
    }

    /**
     * A null err means GiftNpcAdmin already changed npc.yaw. The label therefore shows the new
     * direction, and the success message is broadcast to operators.
     */
    private static int turned(CommandSourceStack src, GiftNpc npc, String err) {
        if (err != null) return fail(src, err);
        src.sendSuccess(() -> Component.literal("PNJ « " + npc.name
                + " » tourne : il regarde vers " + NpcFacing.label(npc.yaw) + ".")
                .withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    private static int remove(CommandSourceStack src, GiftNpc npc) {
        // remove returns false only when changes are refused. For the console, player is null and
        // no action-bar message is shown, so the failure text here is the only feedback.
        ServerPlayer player = src.getEntity() instanceof ServerPlayer sp ? sp : null;
        if (!GiftNpcAdmin.remove(player, npc)) {
            return fail(src, "Retrait refuse (fichier pnj.json illisible ?).");
        }
        // npc.total is read after the NPC has left the registry; the object itself still holds its
        // count.
        src.sendSuccess(() -> Component.literal("PNJ « " + npc.name + " » retire ("
                + npc.total + " dons au total).").withStyle(ChatFormatting.YELLOW), true);
        return 1;
    }
}

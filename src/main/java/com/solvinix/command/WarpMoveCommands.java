/*
 * Builds the Brigadier nodes for moving a warp and hands the actual work to WarpMoves. ownNode
 * gives a deplacer branch that looks the name up among the caller's own warps and calls moveOwn.
 * staffNode gives warp deplacer, shown only to players that WarpMoves.isWarpStaff accepts; it
 * looks up any warp and calls moveAsStaff. The caller attaches the returned builders to its own
 * command trees.
 */
package com.solvinix.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.solvinix.Ranks;
import com.solvinix.data.Warp;
import com.solvinix.events.WarpMoves;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Déplacer un warp à ta position, même flow ({@link WarpMoves}) :
 * <ul>
 *   <li>{@code deplacer <nom>} — ton propre warp ;</li>
 *   <li>{@code /warp deplacer <nom>} — n'importe quel warp (staff des warps).</li>
 * </ul>
 */
public final class WarpMoveCommands {
    private WarpMoveCommands() {}

    /** Noeud {@code deplacer <nom>} pour ses propres warps. */
    public static LiteralArgumentBuilder<CommandSourceStack> ownNode() {
        // The name is greedy so that warp names with spaces work, which means it must stay the
        // last argument.
        return Commands.literal("deplacer")
                .then(Commands.argument("name", StringArgumentType.greedyString())
                        .suggests(names(true))
                        .executes(WarpMoveCommands::own));
    }

    /** {@code /warp deplacer <nom>} — branche staff de {@code /warp}. */
    public static LiteralArgumentBuilder<CommandSourceStack> staffNode() {
        // The requirement is checked against the source, so the console and non-staff players
        // neither see nor run this branch.
        return Commands.literal("warp")
                .requires(s -> s.getEntity() instanceof ServerPlayer p
                        && WarpMoves.isWarpStaff(p))
                .then(Commands.literal("deplacer")
                        .then(Commands.argument("name", StringArgumentType.greedyString())
                                .suggests(names(false))
                                .executes(WarpMoveCommands::staff)));
    }

    private static int own(CommandContext<CommandSourceStack> ctx) {
        // Refuses a source that is not a player; the command then returns 0.
        if (!(ctx.getSource().getEntity() instanceof ServerPlayer p)) {
            ctx.getSource().sendFailure(Component.literal("Joueur uniquement."));
            return 0;
        }
        // Passing the caller's UUID scopes the lookup to that owner. The result goes straight to
        // moveOwn, and a true result becomes 1.
        Warp w = WarpMoves.find(StringArgumentType.getString(ctx, "name"), p.getUUID());
        return WarpMoves.moveOwn(p, w) ? 1 : 0;
    }

    private static int staff(CommandContext<CommandSourceStack> ctx) {
        if (!(ctx.getSource().getEntity() instanceof ServerPlayer p)) {
            ctx.getSource().sendFailure(Component.literal(
                    "Joueur uniquement (le warp va a ta position)."));
            return 0;
        }
        // A null owner lets find search every warp; the cmd tag is passed along to moveAsStaff.
        Warp w = WarpMoves.find(StringArgumentType.getString(ctx, "name"), null);
        return WarpMoves.moveAsStaff(p, w, "cmd") ? 1 : 0;
    }

    /** Suggestions : {@code ownOnly} = tes warps seulement, sinon tous les warps (100 au plus). */
    private static SuggestionProvider<CommandSourceStack> names(boolean ownOnly) {
        // Suggestions are recomputed on each request from the current warp list.
        return (ctx, b) -> {
            List<String> out = new ArrayList<>();
            java.util.UUID self = ctx.getSource().getEntity() instanceof ServerPlayer p
                    ? p.getUUID() : null;
            // When Ranks.getWarps() returns null, the list stays empty.
            if (Ranks.getWarps() != null) {
                for (Warp w : Ranks.getWarps().all()) {
                    // In own mode, a non-player source has no UUID and gets nothing; otherwise
                    // only warps whose ownerUuid matches the caller are kept.
                    if (ownOnly && (self == null || !w.ownerUuid.equals(self))) continue;
                    out.add(w.name);
                    // Caps the list at 100 names: the loop stops once the hundredth is added.
                    if (out.size() >= 100) break;
                }
            }
            // SharedSuggestionProvider.suggest keeps only the names matching what has been typed
            // so far.
            return net.minecraft.commands.SharedSuggestionProvider.suggest(out, b);
        };
    }
}

/*
 * Registers the grade editor commands and runs them. grades opens the editor for a player, or with
 * reload re-reads the grades from the ranks directory's parent. The reload then lets
 * GradeEditorService compare the result with a snapshot taken beforehand, pushes the grades to
 * clients and writes an audit entry. role parses a staff role id and hands the change to
 * GradeEditorService.setMember with the caller's level. Each handler returns 1 on success and 0 on
 * failure as the Brigadier result.
 */
package com.solvinix.editor;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.solvinix.Ranks;
import com.solvinix.config.GradeLoader;
import com.solvinix.data.StaffRank;
import com.solvinix.moderation.StaffAudit;
import com.solvinix.moderation.StaffPanelCache;
import com.solvinix.moderation.StaffPerms;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Commandes de l'editeur de grades.
 *
 * <ul>
 *   <li>{@code grades} -> ouvre l'editeur.</li>
 *   <li>{@code grades reload} -> recharge {@code grades.json} + diffuse l'etat aux clients.</li>
 *   <li>{@code role <joueur> <role>} -> change le role du staff depuis le jeu.</li>
 * </ul>
 */
public final class EditorCommands {

    private EditorCommands() {}

    /**
     * These ids are the tab suggestions and are listed in the unknown-role error; "none" is also
     * accepted by role() but not suggested.
     */
    private static final String[] ROLE_IDS = {
            "fondateur", "developpeur", "admin", "moderateur", "helper", "builder", "aucun"};

    public static LiteralArgumentBuilder<CommandSourceStack> grades() {
        return Commands.literal("grades")
                .executes(ctx -> open(ctx.getSource()))
                .then(Commands.literal("reload").executes(ctx -> reload(ctx.getSource())));
    }

    /**
     * Player suggestions list online players only, but any single word is accepted and passed on
     * to setMember.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> role() {
        return Commands.literal("role")
                .then(Commands.argument("joueur", StringArgumentType.word())
                        .suggests((ctx, b) -> {
                            for (ServerPlayer p : ctx.getSource().getServer().getPlayerList().getPlayers()) {
                                b.suggest(p.getName().getString());
                            }
                            return b.buildFuture();
                        })
                        .then(Commands.argument("role", StringArgumentType.word())
                                .suggests((ctx, b) -> {
                                    for (String r : ROLE_IDS) b.suggest(r);
                                    return b.buildFuture();
                                })
                                .executes(ctx -> role(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "joueur"),
                                        StringArgumentType.getString(ctx, "role")))));
    }

    /**
     * Players get their level from StaffPerms, while any non-player source, such as the console,
     * gets a fixed 5.
     */
    public static int level(CommandSourceStack src) {
        return src.getEntity() instanceof ServerPlayer p ? StaffPerms.level(p) : 5;
    }

    /**
     * Only a player can receive the editor state, so other sources get a failure naming the
     * console commands instead.
     */
    private static int open(CommandSourceStack src) {
        if (src.getEntity() instanceof ServerPlayer p) {
            GradeEditorService.sendState(p, true, null, 0);
            return 1;
        }
        src.sendFailure(Component.literal(
                "Editeur reserve aux joueurs (console : /rank admin grade recharger, /rank admin role)"));
        return 0;
    }

    private static int reload(CommandSourceStack src) {
        GradeLoader gl = Ranks.getGradeLoader();
        // Without a loader or its ranks directory there is nothing to reload from, so it fails
        // before any state changes.
        if (gl == null || gl.getRanksDir() == null) {
            src.sendFailure(Component.literal("Serveur pas pret"));
            return 0;
        }
        // The snapshot must be taken before load() replaces the grades, so afterReload can compare
        // the old and new sets.
        GradeEditorService.Before before = GradeEditorService.capture();
        gl.load(gl.getRanksDir().getParent());
        // This name serves as both the reload author and the audit name, and the audit UUID is
        // null for non-player sources.
        String by = src.getEntity() instanceof ServerPlayer p ? p.getName().getString() : "Console";
        GradeEditorService.afterReload(src.getServer(), before, by);
        GradeEditorService.broadcastGrades(src.getServer());
        StaffAudit.record(src.getEntity() instanceof ServerPlayer p ? p.getUUID() : null, by,
                null, "", "grades", "rechargement de grades.json", "cmd");
        src.sendSuccess(() -> Component.literal("Grades recharges : " + gl.getGradeCount() + " grades, "
                + gl.getAllObjectives().size() + " objectifs").withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    private static int role(CommandSourceStack src, String player, String roleId) {
        // "aucun" and "none", in any case, give NONE directly, and every other id goes through
        // StaffRank.fromId.
        StaffRank to = (roleId.equalsIgnoreCase("aucun") || roleId.equalsIgnoreCase("none"))
                ? StaffRank.NONE : StaffRank.fromId(roleId);
        // A NONE from fromId for any other input, e.g. "foo", is treated as unrecognised, so an
        // explicit removal stays distinct from a typo.
        if (to == StaffRank.NONE && !roleId.equalsIgnoreCase("aucun") && !roleId.equalsIgnoreCase("none")) {
            src.sendFailure(Component.literal("Role inconnu : " + roleId
                    + " (" + String.join(", ", ROLE_IDS) + ")"));
            return 0;
        }
        StaffPanelCache.rows(); // appele pour son effet sur le cache, le resultat est ignore
        ServerPlayer actor = src.getEntity() instanceof ServerPlayer p ? p : null;
        // Permission decisions are left to setMember, which gets the caller's level, and console
        // callers pass a null UUID and "Console".
        GradeEditorService.Outcome o = GradeEditorService.setMember(src.getServer(), level(src),
                actor == null ? null : actor.getUUID(),
                actor == null ? "Console" : actor.getName().getString(), player, to, "cmd");
        // The outcome message is shown either way: as a failure, or as a green success that is
        // also relayed to other operators.
        if (!o.ok()) { src.sendFailure(Component.literal(o.message())); return 0; }
        src.sendSuccess(() -> Component.literal(o.message()).withStyle(ChatFormatting.GREEN), true);
        return 1;
    }
}

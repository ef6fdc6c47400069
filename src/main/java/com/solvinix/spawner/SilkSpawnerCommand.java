/*
 * Registers an operator command tree that reports or toggles the silk-touch spawner setting held
 * by SilkSpawnerConfig, hooked in through RegisterCommandsEvent. The status branch reads the flag
 * and the last changer and time. The set branch writes through setSilkTouch and then records a
 * staff audit entry and a log line. Status returns 1 when the setting is on, while set returns 1
 * only when the state actually changed.
 */
package com.solvinix.spawner;

import com.mojang.brigadier.CommandDispatcher;
import com.solvinix.Ranks;
import com.solvinix.moderation.StaffAudit;

import java.util.Locale;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * <pre>
 *   /rank admin spawners soie            → statut (actif / désactivé, dernier réglage)
 *   /rank admin spawners soie on         → récupérer les générateurs cassés au Toucher de soie
 *   /rank admin spawners soie off        → comportement vanilla
 * </pre>
 * Réservé aux sources de permission OP niveau 2. Chaque changement est consigné dans l'audit
 * du staff et dans la config elle-même (qui l'a changé, quand).
 */
@EventBusSubscriber(modid = "ranks")
public final class SilkSpawnerCommand {

    private SilkSpawnerCommand() {
    }

    /**
     * Applied to both the admin and spawners nodes, so sources below permission level 2 cannot run
     * or see any of these subcommands.
     */
    private static final Predicate<CommandSourceStack> OP2 = src -> src.hasPermission(2);

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    public static void register(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.literal("rank")
                .then(Commands.literal("admin").requires(OP2)
                        .then(Commands.literal("spawners").requires(OP2)
                                .then(Commands.literal("soie")
                                        .executes(ctx -> status(ctx.getSource()))
                                        .then(Commands.literal("on").executes(ctx -> set(ctx.getSource(), true)))
                                        .then(Commands.literal("off").executes(ctx -> set(ctx.getSource(), false)))))));
    }

    private static String label(boolean on) {
        return on ? "ACTIVES" : "DESACTIVES";
    }

    static int status(CommandSourceStack src) {
        boolean on = SilkSpawnerConfig.silkTouchEnabled();
        String by = SilkSpawnerConfig.changedBy();
        String at = SilkSpawnerConfig.changedAt();
        // An empty changedBy means the setting has never been changed from the default, whatever
        // changedAt holds.
        String last = by.isEmpty()
                ? "jamais change (reglage par defaut : desactives)"
                : "dernier changement par " + by + " le " + at;
        src.sendSuccess(() -> Component.literal("Spawners Toucher de soie : ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(label(on)).withStyle(on ? ChatFormatting.GREEN : ChatFormatting.RED))
                .append(Component.literal(" (" + last + "). /rank admin spawners soie on|off")
                        .withStyle(ChatFormatting.GRAY)), false);
        // A disabled setting returns 0, so a command result can reveal the current state.
        return on ? 1 : 0;
    }

    static int set(CommandSourceStack src, boolean on) {
        // Asking for the current state changes nothing: no save, no audit entry, and the result is
        // 0.
        if (SilkSpawnerConfig.silkTouchEnabled() == on) {
            src.sendSuccess(() -> Component.literal("Spawners Toucher de soie deja "
                    + label(on).toLowerCase(Locale.ROOT) + ".").withStyle(ChatFormatting.YELLOW), false);
            return 0;
        }
        // Any source that is not a server player is recorded under the name Console with a null
        // UUID.
        ServerPlayer p = src.getEntity() instanceof ServerPlayer sp ? sp : null;
        String by = p != null ? p.getName().getString() : "Console";
        // The in-memory flag is updated before the file is written, so a false result still leaves
        // the new state in effect.
        boolean saved = SilkSpawnerConfig.setSilkTouch(on, by);
        String detail = on ? "Spawners Toucher de soie actives" : "Spawners Toucher de soie desactives";
        StaffAudit.record(p != null ? p.getUUID() : null, by, null, "", "spawners_soie", detail, "cmd");
        Ranks.LOGGER.info("[spawners] {} by {} (saved: {})", detail, by, saved);

        String what = on
                ? "Spawners Toucher de soie ACTIVES : un generateur casse en survie a la pioche Toucher de soie se recupere avec son monstre (sans XP)."
                : "Spawners Toucher de soie DESACTIVES : comportement vanilla (aucun objet, de l'XP).";
        // Passing true also broadcasts the change to other operators.
        src.sendSuccess(() -> Component.literal(what)
                .withStyle(on ? ChatFormatting.GREEN : ChatFormatting.RED), true);
        // This warns that the new state is live but will not survive a restart if the file was not
        // written.
        if (!saved) {
            src.sendFailure(Component.literal("Attention : reglage applique mais non sauvegarde (config/ranks-spawners.json)."));
        }
        // Returns 1 even when saving failed, because the change is already applied.
        return 1;
    }
}

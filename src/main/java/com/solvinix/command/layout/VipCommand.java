/*
 * Registers "vip" under the "rank" command on the server dispatcher and, when run, sends the
 * caller a chat summary of their VIP tier followed by clickable lines for related commands. The
 * tier comes from the rank database entry for the player's UUID. It falls back to NONE when there
 * is no player, no database, no entry, or an expired VIP. Clicking a command line only suggests
 * its text into the chat box.
 */
package com.solvinix.command.layout;

import com.solvinix.Ranks;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.VipTier;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * /rank vip : shows the player's VIP tier, its expiry and home limit, and the
 * VIP-related commands.
 */
@EventBusSubscriber(modid = "ranks")
public final class VipCommand {

    private VipCommand() {
    }

    /**
     * Expiry dates print as day/month/year in the server's default time zone.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy")
            .withZone(ZoneId.systemDefault());

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent e) {
        // Brigadier merges literals that share a name, so "vip" joins any other children already
        // registered under "rank" on this dispatcher.
        e.getDispatcher().register(Commands.literal("rank")
                .then(Commands.literal("vip")
                        .executes(ctx -> show(ctx.getSource()))));
    }

    private static int show(CommandSourceStack src) {
        ServerPlayer p = src.getPlayer();
        // A non-player source gives a null player, so d stays null and the tier falls back to
        // NONE. The else branch below, which reads d, therefore only runs with a non-null entry.
        PlayerRankData d = (p == null || Ranks.getDatabase() == null)
                ? null : Ranks.getDatabase().get(p.getUUID());
        VipTier tier = d != null && !d.isVipExpired() ? d.getVipTier() : VipTier.NONE;

        src.sendSuccess(() -> Component.literal("=== VIP ===")
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD), false);

        if (tier == VipTier.NONE) {
            src.sendSuccess(() -> Component.literal(
                    "Tu n'es pas VIP. Les paliers Mecene, Bienfaiteur et Patron se prennent sur la boutique du serveur.")
                    .withStyle(ChatFormatting.GRAY), false);
        } else {
            // An expiry of zero or less omits the date, so the line shows only the tier and the
            // home count.
            String until = d.getVipExpiry() > 0
                    ? " jusqu'au " + DATE.format(Instant.ofEpochMilli(d.getVipExpiry())) : "";
            src.sendSuccess(() -> Component.literal("Ton palier : ").withStyle(ChatFormatting.GRAY)
                    .append(Component.literal(tier.getSymbol() + " " + tier.getDisplayName())
                            .withStyle(s -> s.withColor(tier.getColor())))
                    .append(Component.literal(until + " · " + tier.getHomeLimit() + " home(s)")
                            .withStyle(ChatFormatting.GRAY)), false);
        }

        src.sendSuccess(() -> line("/fly", "voler (Patron ou dernier grade)", "/fly"), false);
        src.sendSuccess(() -> line("/spawn", "retour au spawn (Patron)", "/spawn"), false);
        src.sendSuccess(() -> line("/rank vip parrain",
                "le joueur qui t'a fait decouvrir le serveur, pour un achat Patron",
                "/rank vip parrain"), false);
        // The insert text ends with a space so the player can type the next argument straight
        // away.
        src.sendSuccess(() -> line("/sethome", "plus de homes selon le palier", "/sethome "), false);
        return 1;
    }

    /**
     * The insert argument is what a click puts into the chat box, and it may differ from the
     * displayed cmd text.
     */
    private static MutableComponent line(String cmd, String what, String insert) {
        return Component.literal(" " + cmd)
                .withStyle(s -> s.withColor(ChatFormatting.YELLOW)
                        .withClickEvent(new ClickEvent(
                                ClickEvent.Action.SUGGEST_COMMAND, insert))
                        .withHoverEvent(new HoverEvent(
                                HoverEvent.Action.SHOW_TEXT,
                                Component.literal("Clic : l'ecrire dans le chat"))))
                .append(Component.literal(" - " + what).withStyle(ChatFormatting.GRAY));
    }
}

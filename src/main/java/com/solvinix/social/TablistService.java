/*
 * Builds the player-list info packet from TablistConfig and pushes it to clients at login, every
 * few seconds while TPS display is on, and after each /tablist change. Login, the tick handler,
 * resync and the command all go through packet(), which reads the current config and, only when
 * TPS is shown, the live tick rate. The static ticks counter is shared between server start and
 * the tick handler. The config is loaded at server start, before logins or ticks read it.
 */
package com.solvinix.social;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.solvinix.config.TablistConfig;
import com.solvinix.network.TablistInfoPacket;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Infos de la liste des joueurs (titre, pastille de version, TPS, max)
 * envoyees aux clients a la connexion et periodiquement, et commande
 * {@code /tablist} pour les regler.
 */
@EventBusSubscriber(modid = "ranks")
public final class TablistService {

    private TablistService() {
    }

    /**
     * Server ticks since the last periodic send; reset at server start and after each send.
     */
    private static int ticks;

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent e) {
        // Resetting ticks here restarts the send interval for the new server run.
        TablistConfig.load();
        ticks = 0;
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            PacketDistributor.sendToPlayer(p, packet(p.server));
        }
    }

    @SubscribeEvent
    public static void onTick(ServerTickEvent.Post e) {
        if (!TablistConfig.showTps()) return;
        // The interval is in seconds, taken as 20 ticks each: an interval of 5 sends every 100
        // ticks. While TPS is hidden the counter does not advance.
        if (++ticks < TablistConfig.tpsInterval() * 20) return;
        ticks = 0;
        MinecraftServer server = e.getServer();
        // With nobody online no packet is built, and the counter still restarts.
        if (server.getPlayerList().getPlayerCount() > 0) {
            PacketDistributor.sendToAllPlayers(packet(server));
        }
    }

    /** Rediffuse la fiche a tous les clients connectes. Noop sans joueur. */
    public static void resync(MinecraftServer server) {
        if (server != null && server.getPlayerList().getPlayerCount() > 0) {
            PacketDistributor.sendToAllPlayers(packet(server));
        }
    }

    static TablistInfoPacket packet(MinecraftServer server) {
        boolean tps = TablistConfig.showTps();
        // A configured maximum of 0 or less falls back to the server's own player limit.
        int max = TablistConfig.maxPlayers() > 0
                ? TablistConfig.maxPlayers()
                : server.getPlayerList().getMaxPlayers();
        // When TPS is hidden the packet carries 0 and tps() is not called.
        return new TablistInfoPacket(TablistConfig.title(), TablistConfig.badge(),
                tps, tps ? tps(server) : 0f, max);
    }

    /** Le TPS : {@code min(rythme cible, 1000 / duree moyenne d'un tick)}. */
    static float tps(MinecraftServer server) {
        // Nanoseconds to milliseconds: a 62.5 ms average tick gives 1000 / 62.5 = 16 TPS, while 25
        // ms gives 40, capped at a target rate of 20. An average of 0 returns the target rate
        // instead of dividing by zero.
        double ms = server.getAverageTickTimeNanos() / 1_000_000.0D;
        float rate = server.tickRateManager().tickrate();
        if (ms <= 0) return rate;
        return (float) Math.min(rate, 1_000.0D / ms);
    }

    // --- Commande /tablist ---

    public static LiteralArgumentBuilder<CommandSourceStack> command() {
        // Title and version take the rest of the line, spaces included; version with no text
        // stores an empty badge, which show() reports as no badge; recharger reloads the file,
        // resyncs clients and prints the summary.
        return Commands.literal("tablist")
                .executes(c -> show(c.getSource()))
                .then(Commands.literal("titre").then(Commands.argument("texte", StringArgumentType.greedyString())
                        .executes(c -> set(c.getSource(), "title",
                                StringArgumentType.getString(c, "texte")))))
                .then(Commands.literal("version")
                        .executes(c -> set(c.getSource(), "versionBadge", ""))
                        .then(Commands.argument("texte", StringArgumentType.greedyString())
                                .executes(c -> set(c.getSource(), "versionBadge",
                                        StringArgumentType.getString(c, "texte")))))
                .then(Commands.literal("tps")
                        .then(Commands.literal("on").executes(c -> set(c.getSource(), "showTps", true)))
                        .then(Commands.literal("off").executes(c -> set(c.getSource(), "showTps", false))))
                .then(Commands.literal("recharger").executes(c -> {
                    TablistConfig.load();
                    resync(c.getSource().getServer());
                    return show(c.getSource());
                }));
    }

    private static int set(CommandSourceStack src, String key, Object json) {
        // If the write fails, nothing is resynced and the command returns 0.
        if (!TablistConfig.set(key, json)) {
            src.sendFailure(Component.literal(
                    "Impossible d'enregistrer config/ranks-tablist.json (voir le journal)."));
            return 0;
        }
        // After a successful write, clients get the new values before the summary is shown.
        resync(src.getServer());
        return show(src);
    }

    private static int show(CommandSourceStack src) {
        MinecraftServer server = src.getServer();
        String max = TablistConfig.maxPlayers() > 0
                ? String.valueOf(TablistConfig.maxPlayers())
                : server.getPlayerList().getMaxPlayers() + " (limite du serveur)";
        String msg = "Liste des joueurs (config/ranks-tablist.json)"
                + "\n  titre : " + TablistConfig.title()
                + "\n  version : " + (TablistConfig.badge().isEmpty() ? "(aucune pastille)" : TablistConfig.badge())
                + "\n  TPS : " + (TablistConfig.showTps()
                        ? String.format(Locale.ROOT, "affiche (%.1f, envoye toutes les %d s)", tps(server),
                                TablistConfig.tpsInterval())
                        : "masque")
                + "\n  max : " + max;
        // The false flag keeps the summary from being broadcast to other operators.
        src.sendSuccess(() -> Component.literal(msg).withStyle(ChatFormatting.GOLD), false);
        return 1;
    }
}

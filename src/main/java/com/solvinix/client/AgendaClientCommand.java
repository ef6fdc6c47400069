package com.solvinix.client;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;

/**
 * Commandes client {@code /rank agenda} et {@code /rank agenda direct} : ouvrent en local la page
 * correspondante du guide, quelques ticks après la saisie, sans rien envoyer au serveur.
 */
@EventBusSubscriber(modid = "ranks", value = Dist.CLIENT)
public final class AgendaClientCommand {
    private AgendaClientCommand() {}

    /** Page voulue et ticks restants avant l'ouverture. */
    private static String pending = "";
    private static int delay;

    @SubscribeEvent
    public static void onRegister(RegisterClientCommandsEvent event) {
        register(event.getDispatcher());
    }

    static void register(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.literal("rank")
                .then(Commands.literal("agenda").executes(ctx -> later("agenda"))
                        .then(Commands.literal("direct").executes(ctx -> later("direct")))));
    }

    private static int later(String page) {
        // A second command before the countdown ends replaces the page and restarts the delay.
        // Only the last page opens.
        pending = page;
        delay = 2; // environ 100 ms
        return 1;
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        // The countdown only runs while a page is pending. With delay 2 the first tick leaves 1
        // and returns, and the second tick opens the page.
        if (pending.isEmpty() || --delay > 0) return;
        String page = pending;
        // The request is consumed before the open call, so it fires once, even when there is no
        // player and the page is dropped.
        pending = "";
        if (Minecraft.getInstance().player != null) HudGuide.open(page);
    }
}

/*
 * Routes game-bus client events to the town's static stores. After each client tick it advances
 * the town client, mule, interaction, screen queue and entry card in a fixed order. It passes
 * interaction key presses to TownInteract. On logging out it calls each store's clear or release
 * hook, so the previous connection's town state is dropped.
 */
package com.solvinix.client.town;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;

/** Game-bus client events for the town: per-tick updates, the interact key,
 *  and level-leave cleanup of every town store. */
@EventBusSubscriber(modid = "ranks", value = Dist.CLIENT)
public final class TownClientEvents {

    private TownClientEvents() {}

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        TownClient.tick();
        // The level is read fresh on every tick and is null while no world is loaded, so
        // TownMule.tick receives whatever the client currently holds.
        TownMule.tick(Minecraft.getInstance().level);
        TownInteract.tick(Minecraft.getInstance());
        BourgScreen.tickQueue(false);
        TownEntryCard.tick(Minecraft.getInstance());
    }

    @SubscribeEvent
    public static void onInteract(InputEvent.InteractionKeyMappingTriggered event) {
        TownInteract.onInteract(event);
    }

    /** Drop the previous server's town state on world leave. */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        TownClient.clearAll();
        TownMule.clear();
        TownPhrases.clear();
        TownRenderer.clear();
        TownPlanLegend.clear();
        TownDecorFx.clear();
        TownRegisterClient.clear();
        TownEntryCard.clear();
        RegisterMap.release();
        TownGareClient.clear();
        TownAeroClient.clear();
    }
}

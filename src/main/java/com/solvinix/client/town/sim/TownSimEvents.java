/*
 * Forwards client-side NeoForge events into `TownClientSim`: each client tick runs the simulation,
 * chunk loads and unloads mark covered chunks, tag updates from the server mark every bourg chunk,
 * and logout clears all bourgs.
 */
package com.solvinix.client.town.sim;

import net.minecraft.client.multiplayer.ClientLevel;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;

@EventBusSubscriber(modid = "ranks", value = Dist.CLIENT)
public final class TownSimEvents {

    private TownSimEvents() {}

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        TownClientSim.tick();
    }

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        // Chunk events from server-side levels are ignored by the `ClientLevel` check.
        if (event.getLevel() instanceof ClientLevel level)
            TownClientSim.onChunk(level, event.getChunk());
    }

    @SubscribeEvent
    public static void onChunkUnload(ChunkEvent.Unload event) {
        if (event.getLevel() instanceof ClientLevel level)
            TownClientSim.onChunk(level, event.getChunk());
    }

    /**
     * Low priority makes this run after the default-priority `StateProps` handler has cleared the
     * property cache, so chunks are re-read against fresh properties.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onTags(TagsUpdatedEvent event) {
        if (event.getUpdateCause() == TagsUpdatedEvent.UpdateCause.CLIENT_PACKET_RECEIVED)
            TownClientSim.onTagsReloaded();
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        TownClientSim.clearAll();
    }
}

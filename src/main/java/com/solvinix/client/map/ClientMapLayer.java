package com.solvinix.client.map;

import com.solvinix.Ranks;
import com.solvinix.network.map.MapHelloPacket;
import com.solvinix.network.map.MapLayerPacket;

import java.util.List;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client-side holder of the server-synced map layer (towns + places), read through {@link #towns()} /
 * {@link #places()}. Owns the handshake: send MapHelloPacket only when Diorama is loaded, then apply
 * incoming snapshots.
 */
@EventBusSubscriber(modid = "ranks", value = Dist.CLIENT)
public final class ClientMapLayer {
    private ClientMapLayer() {}

    private static List<MapLayerPacket.Town> towns = List.of();
    private static List<MapLayerPacket.Place> places = List.of();
    private static int version;
    private static Boolean diorama; // lazily-detected presence of the consumer mod

    public static List<MapLayerPacket.Town> towns() { return towns; }
    public static List<MapLayerPacket.Place> places() { return places; }
    public static int version() { return version; }

    /** Replaces the layer with the received snapshot. */
    public static void onSync(MapLayerPacket msg) {
        towns = msg.towns();
        places = msg.places();
        // Each new snapshot bumps the version, so a reader can compare it with its cached value
        // and rebuild only on a change.
        version++;
    }

    private static boolean dioramaLoaded() {
        // Detected once and then cached. If ModList is not available yet, this caches false for
        // the rest of the session.
        if (diorama == null) diorama = ModList.get() != null && ModList.get().isLoaded("diorama");
        return diorama;
    }

    @SubscribeEvent
    public static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn e) {
        // Without the consumer mod no hello is sent, so the server sends no snapshots and the
        // lists stay empty.
        if (!dioramaLoaded()) return;
        try {
            PacketDistributor.sendToServer(new MapHelloPacket());
        } catch (RuntimeException ex) {
            // The server doesn't know the channel; just log it.
            Ranks.LOGGER.info("[map] server has no map layer channel: {}", ex.toString());
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut e) {
        towns = List.of();
        places = List.of();
        // Bumped on clear as well, so readers drop the old server's layer.
        version++;
    }
}

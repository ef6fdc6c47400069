package com.solvinix.client;

import com.solvinix.network.MentorActionPacket;
import com.solvinix.network.MentorStatePacket;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client side of the mentorship loop.
 */
@EventBusSubscriber(modid = "ranks", value = Dist.CLIENT)
public final class MentorClient {

    private MentorClient() {}

    private static MentorStatePacket state;
    private static long lastRequestMs;
    private static long receivedAtMs;

    /** When {@link #state()} was last received (client clock), for live countdowns. */
    public static long receivedAtMs() {
        return receivedAtMs;
    }

    /** Latest received mentorship state, or {@code null} before the first one. */
    public static MentorStatePacket state() {
        return state;
    }

    /** Current flame count; zero before any state arrived. */
    public static int flames() {
        return state != null ? state.flames() : 0;
    }

    /** Applies a server state push and opens the screen it asks for. */
    public static void onState(MentorStatePacket pkt) {
        // The state is stored before any screen opens, so a new MentorOfferScreen reads this
        // packet on its first sync.
        state = pkt;
        receivedAtMs = System.currentTimeMillis();
        Minecraft mc = Minecraft.getInstance();
        // 1 opens the offer modal unless it is already shown; 2 opens the HUD on the
        // mentor page (3); anything else keeps whatever is on screen.
        if (pkt.open() == 1) {
            if (!(mc.screen instanceof com.solvinix.client.MentorOfferScreen)) {
                // The current screen becomes the parent, so closing the modal returns to it.
                mc.setScreen(new com.solvinix.client.MentorOfferScreen(mc.screen));
            }
        } else if (pkt.open() == 2) {
            ClientRankData.openHudPage(3);
        }
    }

    /**
     * Asks the server for a fresh state, at most once per second.
     */
    public static void refresh() {
        long now = System.currentTimeMillis();
        // Calls within 1000 ms of the last request are dropped. For example, a call at 1500 after
        // one at 1000 sends nothing.
        if (now - lastRequestMs < 1000L) {
            return;
        }
        lastRequestMs = now;
        // Op 0 with no target is the state request.
        send(0, null, 0);
    }

    /** Convenience sender for UI interactions. */
    public static void send(int op, UUID target, int arg) {
        if (Minecraft.getInstance().getConnection() == null) {
            return; // disconnected: nothing to send to
        }
        PacketDistributor.sendToServer(new MentorActionPacket(op, target, arg));
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut e) {
        state = null;
        // Clearing lastRequestMs lets the first refresh after reconnecting go out at once.
        // flames() reads zero until a new state arrives.
        lastRequestMs = 0;
    }
}

package com.solvinix.client.gesture;

import com.solvinix.Ranks;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.network.chat.Component;

public final class GestureMarkers {

    /** Receives every marker struck by a played clip that passes the dispatch filter. */
    public interface Listener {
        void onMarker(AbstractClientPlayer player, GestureClip clip, String role, GestureClip.Marker marker);
    }

    private static Listener listener;

    /** Debug: echoes in chat each marker struck by the local player. */
    static boolean debug;

    private GestureMarkers() {}

    public static void setListener(Listener l) {
        listener = l;
    }

    /** A {@code fx:pfc_} signal that does not end with a digit. */
    private static boolean isOwnSign(String evt) {
        // startsWith guarantees at least seven characters, so charAt is in range. "fx:pfc_win"
        // passes, "fx:pfc_2" does not.
        return evt.startsWith("fx:pfc_") && !Character.isDigit(evt.charAt(evt.length() - 1));
    }

    static void dispatch(AbstractClientPlayer player, GestureClip clip, String role, GestureClip.Marker marker) {
        String evt = marker.event();
        // In a duo clip only the initiator's markers play, except contacts,
        // own signs and the clips listed here.
        if (clip.isDuo() && !"initiator".equals(role)
                && !evt.equals("contact") && !isOwnSign(evt)
                && !clip.id.startsWith("tir_corde_duo") && !clip.id.equals("poignee_rate")) {
            return;
        }

        if (evt.startsWith("sound:")) {
            GestureSounds.play(player, evt.substring("sound:".length()));
        }
        // Only the photographer role triggers a capture, and only on that player's own client.
        if (evt.equals("client:capture") && "photographe".equals(role)) {
            // The capture only happens on the photographer's own client.
            if (player == Minecraft.getInstance().player) GestureClient.capturePhoto();
        }

        // The field is read once, so the null check and the call use the same listener even if
        // setListener runs in between.
        Listener current = listener;
        if (current != null) {
            // A failing listener is logged and skipped, so the debug echo still runs and the
            // caller's playback is not interrupted.
            try {
                current.onMarker(player, clip, role, marker);
            } catch (RuntimeException ex) {
                Ranks.LOGGER.warn("Gesture marker listener failed on {}: {}", evt, ex.toString());
            }
        }

        Minecraft mc = Minecraft.getInstance();
        if (debug && player == mc.player) {
            mc.player.displayClientMessage(Component.literal(
                            "[geste] " + clip.id + " t=" + marker.tick() + " -> " + evt)
                    .withStyle(ChatFormatting.GRAY), false);
        }
    }
}

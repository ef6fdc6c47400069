/*
 * Turns a gesture effect event id into a client visual: only "fx:libre_zzz" does anything, adding
 * a HoloText effect at a GestureClient.bodyPoint position for the given player and yaw.
 */
package com.solvinix.client.gesture;

import com.solvinix.client.fx.ClientFx;
import com.solvinix.client.fx.FxEffects;

import net.minecraft.client.player.AbstractClientPlayer;

/**
 * Client effect handlers for Gestures Libre events.
 */
final class LibreGesturesFx {
    private LibreGesturesFx() {}

    /**
     * @param evt effect event id
     */
    static void play(AbstractClientPlayer p, float yaw, String evt) {
        switch (evt) {
            case "fx:libre_zzz" -> ClientFx.add(new FxEffects.HoloText(
                    GestureClient.bodyPoint(p, yaw, 2.0, 35.0, 2.0),
                    "z Z", "", 0xB8C0E0, 36, 1.10f, 0.35,
                    System.nanoTime()));
            // Any other event id is ignored without error.
            default -> {}
        }
    }
}

/*
 * Reports whether Shift is held on the client, answering false if the screen query throws a
 * runtime exception.
 */
package com.solvinix.client.town.anim;

import net.minecraft.client.gui.screens.Screen;

public final class AnimClientKeys {
    private AnimClientKeys() {}

    public static boolean shift() {
        try { return Screen.hasShiftDown(); }
        catch (RuntimeException e) { return false; }
    }
}

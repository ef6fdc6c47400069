package com.solvinix.client.gesture;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

import org.lwjgl.glfw.GLFW;

/**
 * The gesture key, re-bindable like any vanilla key. A tap answers an
 * invitation or opens the context menu around the aimed player (the wheel
 * otherwise); held a moment, it opens the wheel.
 *
 * <p>Latching: once {@link #latch} is called while the key is still held,
 * the press is spent until the key is released.
 */
@EventBusSubscriber(modid = "ranks", value = Dist.CLIENT)
public final class GestureKeys {

    /** The gesture key. */
    private static KeyMapping key;

    /** Ticks of hold before the wheel opens; a shorter press is a tap. */
    private static final int HOLD_TICKS = 4;

    private static boolean holding;
    private static boolean consumed; // the press was already used
    private static boolean latched;  // the press is spent until the key is released
    private static int holdTicks;

    private GestureKeys() {}

    static void register(RegisterKeyMappingsEvent event) {
        key = new KeyMapping("key.ranks.gestures", InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_GRAVE_ACCENT, "key.categories.ranks");
        event.register(key);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (key == null) return;
        // Drain the clicks: a burst seen while not holding counts as a tap.
        int clicks = 0;
        while (key.consumeClick()) clicks++;

        Minecraft mc = Minecraft.getInstance();
        // Without a connection, a player or with a screen open, any hold in progress is dropped.
        // The next press starts over with holdTicks at 0.
        if (mc.getConnection() == null || mc.player == null || mc.screen != null) {
            holding = false;
            return;
        }
        if (latched) {
            // The real key state comes from GLFW, and the key stays dead until it is released.
            if (!isHeld()) latched = false; // the release rearms the key
            holding = false;
            return;
        }
        boolean down = key.isDown();
        // Bound to the use button, the key only acts while a player is aimed.
        boolean wheel = !onUseButton(mc) || GestureHud.aimed() != null;
        if (!holding) {
            if (down) {
                holding = true;
                holdTicks = 0;
                // If an objective takes the press, it is spent and neither a tap nor the wheel
                // follows.
                consumed = onPress();
            } else if (clicks > 0 && !onPress() && wheel) {
                onTap();
            }
            return;
        }
        if (down) {
            // The counting starts on the tick after the press. With HOLD_TICKS 4, the wheel opens
            // on the fourth held tick after it.
            if (!consumed && ++holdTicks >= HOLD_TICKS) {
                // The press is spent even when the wheel may not open, so the release that follows
                // does not also tap.
                consumed = true;
                if (wheel) GestureRadialScreen.open(true);
            }
        } else {
            holding = false;
            if (!consumed && wheel) onTap();
        }
    }

    /** Whether the gesture key shares the vanilla use button. */
    static boolean onUseButton(Minecraft mc) {
        // Binds to the same key or button as the vanilla use mapping.
        return key != null && !key.isUnbound() && key.getKey().equals(mc.options.keyUse.getKey());
    }

    /** Whether a key event matches the gesture key. */
    static boolean matchesKey(int keyCode, int scanCode) { return key != null && key.matches(keyCode, scanCode); }

    /** Mouse variant of {@link #matchesKey}. */
    static boolean matchesMouse(int button) { return key != null && key.matchesMouse(button); }

    /** The press edge: true when an active objective takes the press. */
    private static boolean onPress() {
        // These are checked in priority order, and the first active objective takes the press.
        if (GestureClient.perfectWindowOpen()) {
            GestureClient.sendPerfect();
            return true;
        }
        if (GestureClient.armWrestling()) {
            GestureClient.push();
            return true;
        }
        if (SimonClient.ownsKeys()) {
            GestureClient.requestStop(0);
            return true;
        }
        // The move objectives own the key too.
        return ArmQteClient.ownsMoveKeys() || RopeQteClient.ownsMoveKeys()
                || RouletteClient.ownsMoveKeys();
    }

    /** The tap: the PfC screen, a lobby confirmation, an invitation answer, the menu or the wheel. */
    private static void onTap() {
        if (GestureClient.pfcActive()) {
            GesturePfcScreen.open();
            return;
        }
        // A pending lobby join takes the tap first.
        if (GestureClient.confirmJoin()) return;
        GestureClient.Invite inv = GestureClient.preferredInvite();
        if (inv != null) {
            if (inv.wheelOnly()) GestureRadialScreen.openAnswer(inv.id());
            else GestureClient.acceptWithConfirm(inv);
            return;
        }
        AbstractClientPlayer aimed = GestureHud.aimed();
        if (aimed != null) GestureContextMenu.open(aimed);
        else GestureRadialScreen.open(false);
    }

    /** Spends the current press while the key is still held, so its release does nothing. */
    static void latch() {
        // Once the key is already up, its release has passed and there is nothing to spend.
        if (isHeld()) {
            latched = true;
        }
    }

    /** The key is held per GLFW. */
    static boolean isHeld() {
        if (key == null || key.isUnbound()) return false;
        InputConstants.Key k = key.getKey();
        long win = Minecraft.getInstance().getWindow().getWindow();
        // Mouse buttons and keyboard keys are polled through different GLFW calls.
        return k.getType() == InputConstants.Type.MOUSE
                ? GLFW.glfwGetMouseButton(win, k.getValue()) == GLFW.GLFW_PRESS
                : InputConstants.isKeyDown(win, k.getValue());
    }

    /** The name of the key, to show where to press. */
    public static String keyName() {
        // This fixed label is returned until register has run.
        if (key == null) return "\u00b2";
        return key.isUnbound() ? "?" : key.getTranslatedKeyMessage().getString();
    }
}

package com.solvinix.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.solvinix.client.companion.interact.CompanionInteractClient;
import com.solvinix.network.RequestRankInfoPacket;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

/**
 * Registers the rank key binding for the Ranks mod.
 *
 * <p>Default: <b>R</b>.
 *
 * <p><b>Tap vs hold:</b> a quick tap opens the rank HUD. Holding past
 * {@link #HOLD_TICKS} opens the companion radial instead; releasing the key then
 * does nothing. If {@link CompanionInteractClient#openRadial} refuses, the hold
 * continues and releasing the key opens the HUD.
 */
@EventBusSubscriber(modid = "ranks", value = Dist.CLIENT)
public class RankKeyBindings {

    /**
     * This stays null until register runs, so every accessor below checks it first.
     */
    private static KeyMapping rankKey;

    /** Hold threshold in ticks (0.25 s at 20 TPS): tap the key → HUD, hold it → radial. */
    private static final int HOLD_TICKS = 5;

    /**
     * This is true from the first tick the key is seen down until release, or until the radial
     * opens.
     */
    private static boolean holding;
    private static int holdTicks;

    // ── Registration ─────────────────────────────────────────────────────────

    /** Registers the rank key binding in the {@code key.categories.ranks} category. */
    public static void register(RegisterKeyMappingsEvent event) {
        rankKey = new KeyMapping(
                "key.ranks.open",
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_R,
                "key.categories.ranks"
        );
        event.register(rankKey);
    }

    // ── Tick handler ─────────────────────────────────────────────────────────

    /**
     * Fires on the client tick. Opens the HUD on a tap and the companion radial
     * on a hold, only while connected and with no screen open.
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post e) {
        if (rankKey == null) return; // not yet registered

        // Drain queued presses, counting them so a press shorter than a tick still opens the HUD.
        int clicks = 0;
        // Clicks are drained before the screen check. Presses made while a screen is open are
        // therefore discarded and never open the HUD later.
        while (rankKey.consumeClick()) { clicks++; }

        Minecraft mc = Minecraft.getInstance();
        // Opening a screen or losing the connection cancels any hold in progress. A key still held
        // afterwards starts a fresh hold.
        if (mc.getConnection() == null || mc.screen != null) { holding = false; return; }

        boolean down = rankKey.isDown();

        if (!holding) {
            // The tick the key is first seen down only starts the hold. A tap that fell between
            // ticks is never seen down, and it opens the HUD through the click count.
            if (down) {
                holding = true;
                holdTicks = 0;
            } else if (clicks > 0) {
                openHud();
            }
            return;
        }

        if (down) {
            // The count starts at 0 on the starting tick, so opening is first tried five ticks
            // later. If openRadial refuses, holding stays true and it is tried again every
            // following tick.
            if (++holdTicks >= HOLD_TICKS
                    && CompanionInteractClient.openRadial()) {
                holding = false; // radial owns the hold now; release does nothing
            }
        } else {
            // Released before the radial opened — a tap: open the HUD.
            holding = false;
            openHud();
        }
    }

    /** Requests fresh info from the server, then opens the rank screen client-side. */
    private static void openHud() {
        // The request is sent before the screen opens. The screen opens without waiting for a
        // reply.
        PacketDistributor.sendToServer(new RequestRankInfoPacket());
        // Guided onboarding takes precedence over the plain rank screen.
        if (HudGuide.openGuided()) return;
        ClientRankData.openRankScreen();
    }

    // ── Hold query ───────────────────────────────────────────────────────────

    /**
     * Whether the rank key is currently held, read from the hardware key or
     * mouse button state.
     */
    public static boolean isRankKeyHeld() {
        // This reads the raw GLFW window state for the bound key or button, not the mapping's
        // isDown flag.
        if (rankKey == null || rankKey.isUnbound()) return false; // unbound: never held
        com.mojang.blaze3d.platform.InputConstants.Key bound = rankKey.getKey();
        long window = net.minecraft.client.Minecraft.getInstance().getWindow().getWindow();
        if (bound.getType() == com.mojang.blaze3d.platform.InputConstants.Type.MOUSE) {
            return org.lwjgl.glfw.GLFW.glfwGetMouseButton(window, bound.getValue())
                    == org.lwjgl.glfw.GLFW.GLFW_PRESS;
        }
        return com.mojang.blaze3d.platform.InputConstants.isKeyDown(window, bound.getValue());
    }

    // ── Helpers used by other client classes ─────────────────────────────────

    /**
     * Returns the currently bound key's display name (e.g. "R") for HUD hints,
     * {@code "R"} before registration, or {@code "?"} when the rank key is unbound.
     */
    public static String rankKeyName() {
        // Before registration this reports the default key.
        if (rankKey == null) return "R";
        return rankKey.isUnbound() ? "?" : rankKey.getTranslatedKeyMessage().getString();
    }

    /** True when {@code keyCode}/{@code scanCode} match the rank key's binding. */
    public static boolean matchesRankKey(int keyCode, int scanCode) {
        return rankKey != null && rankKey.matches(keyCode, scanCode);
    }

    /** True when {@code button} matches the rank key's binding. */
    public static boolean matchesRankMouse(int button) {
        return rankKey != null && rankKey.matchesMouse(button);
    }
}

/*
 * Reopens a stored screen after a container screen closes, clears staff state at logout, and draws
 * a VANISH badge that moves out of the way of the voice group HUD block. Opening a container takes
 * the pending return screen and pairs it with that container instance; closing exactly that
 * instance uses the pair once and clears it.
 */
package com.solvinix.client;

import com.solvinix.client.voice.VoiceState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;

/**
 * Événements client du staff : retour à l'écran d'origine après un container, nettoyage à la
 * déconnexion et indicateur VANISH.
 */
@EventBusSubscriber(modid = "ranks", value = Dist.CLIENT)
public final class StaffClientEvents {

    private StaffClientEvents() {}

    // ---- Container → return ----

    private static Screen armed = null;
    private static Screen armedFor = null;

    @SubscribeEvent
    public static void onScreenOpening(ScreenEvent.Opening event) {
        // Only container screens take the pending return screen; other screens leave it waiting in
        // ClientRankData.
        if (!(event.getNewScreen() instanceof AbstractContainerScreen<?>)) return;
        Screen back = ClientRankData.takeReturnAfterContainer();
        if (back == null) return;
        armed = back;
        armedFor = event.getNewScreen();
    }

    @SubscribeEvent
    public static void onScreenClosing(ScreenEvent.Closing event) {
        // Identity comparison: closing any screen other than the recorded container instance
        // leaves the pair armed.
        if (armed == null || event.getScreen() != armedFor) return;
        Screen back = armed;
        armed = null;
        armedFor = null;
        Minecraft mc = Minecraft.getInstance();
        // The switch runs later through execute, and only if no screen has been opened yet or the
        // container is still current, so a screen opened in the meantime is not replaced.
        mc.execute(() -> {
            if (mc.screen == null || mc.screen == event.getScreen()) {
                mc.setScreen(back);
                if (back instanceof InspectScreen sheet) sheet.requestRefresh();
            }
        });
    }

    // ---- Logout cleanup ----

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        StaffCaps.reset();
        StaffStatus.clear();
        // Drops the armed pair so a return screen from this session cannot reopen in the next one.
        armed = null;
        armedFor = null;
    }

    // ---- VANISH indicator ----

    private static final String VANISH_TAG = "\uD83D\uDC41 VANISH"; // 👁

    private static final int VANISH_COLOR = 0xFFD58CFF; // violet
    /** Hauteur du badge. */
    private static final int TAG_H = 12;

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        if (!StaffCaps.vanished()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.options.hideGui || mc.player == null || mc.getDebugOverlay().showDebugScreen()) return;
        int w = mc.font.width(VANISH_TAG) + 8;
        int x = 4;
        int y = 4;
        // Si le badge chevauche le bloc du groupe vocal, il se décale à sa droite (r[4] == 0)
        // ou en dessous.
        int[] r = VoiceState.groupHudRect(
                mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight(),
                mc.player.getUUID());
        // Rectangle overlap test with r as x, y, width, height and a placement flag. Example: the
        // badge spans y 4–16 and a block at (0,0) sized 100×30 overlaps, so the badge moves to x
        // 103 when r[4] is 0, or else to y 33.
        if (r != null && x < r[0] + r[2] && r[0] < x + w
                && y < r[1] + r[3] && r[1] < y + TAG_H) {
            if (r[4] == 0) x = r[0] + r[2] + 3; // à droite du bloc
            else y = r[1] + r[3] + 3;            // sous le bloc
        }
        Ui.hudOnTop(event.getGuiGraphics());
        Ui.badge(event.getGuiGraphics(), mc.font, x + w, y, VANISH_TAG, VANISH_COLOR);
    }
}

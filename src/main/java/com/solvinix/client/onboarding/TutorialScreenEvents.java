package com.solvinix.client.onboarding;

import com.solvinix.client.Hud;
import com.solvinix.client.RankScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;

/**
 * Pose le guide par-dessus les autres écrans : dessin après le rendu de
 * l'écran, et interception des clics et des touches tant que le guide le
 * recouvre. Notre propre écran gère le guide lui-même.
 */
@EventBusSubscriber(modid = "ranks", value = Dist.CLIENT)
public final class TutorialScreenEvents {

    /** Compteur d'onglets dessinés, relevé avant le rendu de l'écran. */
    private static int tabsAtPre;

    private TutorialScreenEvents() {}

    @SubscribeEvent
    public static void onRenderPre(ScreenEvent.Render.Pre e) {
        // Read before the screen renders so that onRenderPost can tell whether this frame drew any
        // tab. It is read on every screen, ours included.
        tabsAtPre = Hud.tabsDrawn();
        // Sur notre écran, rien à faire ici.
        if (!(e.getScreen() instanceof RankScreen)) TutorialOverlay.beginFrame();
    }

    /**
     * LOW priority runs after normal-priority Post listeners, so the guide is drawn over what they
     * draw.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onRenderPost(ScreenEvent.Render.Post e) {
        Screen s = e.getScreen();
        if (s instanceof RankScreen) return;
        // Aucun onglet dessiné pendant ce rendu : rien à recouvrir.
        if (Hud.tabsDrawn() == tabsAtPre) return;
        // Rien à poser.
        if (!TutorialOverlay.active()) return;
        TutorialOverlay.render(e.getGuiGraphics(), Minecraft.getInstance().font,
                s.width, s.height, e.getMouseX(), e.getMouseY());
    }

    /**
     * HIGH priority lets the guide see the press before normal listeners. Cancelling the Pre event
     * keeps it from the screen.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onMouse(ScreenEvent.MouseButtonPressed.Pre e) {
        if (e.getScreen() instanceof RankScreen) return;
        if (!TutorialOverlay.covers(e.getScreen())) return;
        // Only clicks the guide consumes are cancelled. Other clicks still reach the screen under
        // it.
        if (TutorialOverlay.mouseClicked(e.getMouseX(), e.getMouseY())) e.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRelease(ScreenEvent.MouseButtonReleased.Pre e) {
        if (e.getScreen() instanceof RankScreen) return;
        if (!TutorialOverlay.covers(e.getScreen())) return;
        // While the guide covers the screen, every release is swallowed, even for a press that was
        // let through.
        e.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDrag(ScreenEvent.MouseDragged.Pre e) {
        if (e.getScreen() instanceof RankScreen) return;
        if (!TutorialOverlay.covers(e.getScreen())) return;
        e.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onKey(ScreenEvent.KeyPressed.Pre e) {
        if (e.getScreen() instanceof RankScreen) return;
        if (!TutorialOverlay.covers(e.getScreen())) return;
        // Keys the guide does not handle pass through, but typed characters are always blocked
        // while covered.
        if (TutorialOverlay.keyPressed(e.getKeyCode())) e.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onChar(ScreenEvent.CharacterTyped.Pre e) {
        if (e.getScreen() instanceof RankScreen) return;
        if (!TutorialOverlay.covers(e.getScreen())) return;
        e.setCanceled(true);
    }

    /** Fait avancer le guide à chaque tick, quel que soit l'écran. */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post e) {
        // Runs even with no screen open.
        TutorialOverlay.tick();
    }
}

package com.solvinix.client.theme;

import com.solvinix.client.Hud;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;

/**
 * Closes the theme scope around the vanilla screens. The theme is installed INSIDE each panel's
 * {@code render()} and released as it returns; these handlers are the safety net, closing the
 * scope before a screen or the GUI is drawn so a panel exception can never leak a themed
 * palette into a vanilla screen.
 */
@EventBusSubscriber(modid = "ranks", value = Dist.CLIENT)
public final class ThemeClientEvents {

    private ThemeClientEvents() {
    }

    /** Drop the memo on any screen change so the theme is re-read. */
    @SubscribeEvent
    public static void onScreenOpen(ScreenEvent.Opening event) {
        // Any screen change drops the memo, so the next panel re-reads the theme.
        Themes.invalidate();
    }

    /**
     * Highest priority, so the scope is closed before other handlers draw on this screen.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onScreenRenderPre(ScreenEvent.Render.Pre event) {
        close();
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onScreenRenderPost(ScreenEvent.Render.Post event) {
        // Also closed after the screen, so anything rendered later in the frame is unthemed.
        close();
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onGuiPre(RenderGuiEvent.Pre event) {
        close();
    }

    private static void close() {
        // end() only resets fields, so closing when no scope is open is harmless.
        ThemeScope.end();
        // Restore the HUD's palette too.
        Hud.restorePalette();
    }

    /** Drops every cached theme read on each client resource reload. */
    @EventBusSubscriber(modid = "ranks", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Reload {

        private Reload() {
        }

        /** Resource reload: drop every cached theme read. */
        @SubscribeEvent
        public static void onRegister(RegisterClientReloadListenersEvent event) {
            // Runs on every client resource reload, not only the first.
            event.registerReloadListener((ResourceManagerReloadListener)
                    rm -> Themes.invalidate());
        }
    }
}

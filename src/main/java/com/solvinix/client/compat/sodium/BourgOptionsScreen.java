/*
 * Runs once on the client mod bus at client setup and attaches a config screen factory to the
 * ranks mod container; the factory builds a new ConfigurationScreen for each call, using the
 * parent screen it is given and the shared filter.
 */
package com.solvinix.client.compat.sodium;

import com.solvinix.Ranks;
import com.solvinix.client.hud.PopupSettingsScreen;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

/**
 * Enregistre l'ecran d'options standard (ConfigurationScreen de NeoForge)
 * du mod, filtre par {@link PopupSettingsScreen#configFilter}. Si
 * l'enregistrement echoue, un avertissement est journalise et le jeu
 * continue sans ecran.
 */
@EventBusSubscriber(modid = "ranks", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class BourgOptionsScreen {
    private BourgOptionsScreen() {}

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        try {
            // When no container has the id ranks, the Optional is empty and nothing is registered,
            // with no log line.
            ModList.get().getModContainerById("ranks")
                .ifPresent(container -> container.registerExtensionPoint(
                    IConfigScreenFactory.class,
                    (IConfigScreenFactory) (mod, parent) -> new ConfigurationScreen(
                        mod, parent, PopupSettingsScreen::configFilter)));
        } catch (Throwable extensionPointUnavailable) {
            // Catching Throwable also takes in Errors such as NoClassDefFoundError; only toString
            // is logged, so the stack trace is not kept.
            Ranks.LOGGER.warn("[Ranks] Client config screen not registered: {}",
                extensionPointUnavailable.toString());
        }
    }
}

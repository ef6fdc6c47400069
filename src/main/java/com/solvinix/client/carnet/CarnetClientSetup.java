package com.solvinix.client.carnet;

import com.solvinix.client.BadgeIcons;
import com.solvinix.client.TravelLogClient;
import com.solvinix.data.TravelMilestones;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Cablage client du carnet : popup de tampon, caches du rendu des tampons
 * et icones de badges sur mesure.
 */
@EventBusSubscriber(modid = "ranks", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CarnetClientSetup {

    /**
     * Holds only event handlers; never instantiated.
     */
    private CarnetClientSetup() {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Defers the hooks to the main thread instead of running them on the parallel setup
        // worker.
        event.enqueueWork(() -> {
            // Popup de tampon dessine par le carnet.
            TravelLogClient.stampPopup = StampPopup::show;
            // Caches des tampons vides en quittant le serveur.
            NeoForge.EVENT_BUS
                    .addListener((ClientPlayerNetworkEvent.LoggingOut e)
                            -> StampRenderer.clear());
            // Avance d'une frame pour le rendu des tampons.
            NeoForge.EVENT_BUS
                    .addListener((RenderFrameEvent.Pre e)
                            -> StampRenderer.nextFrame());
            // Les trois medailles du carnet.
            BadgeIcons.registerCustom(TravelLogScreen.BADGE_IDS[0],
                    (g, id, x, y, size, earned) ->
                            TravelLogScreen.drawBadgeMedalBox(g, 0, earned, x, y, size));
            BadgeIcons.registerCustom(TravelLogScreen.BADGE_IDS[1],
                    (g, id, x, y, size, earned) ->
                            TravelLogScreen.drawBadgeMedalBox(g, 1, earned, x, y, size));
            BadgeIcons.registerCustom(TravelLogScreen.BADGE_IDS[2],
                    (g, id, x, y, size, earned) ->
                            TravelLogScreen.drawBadgeMedalBox(g, 2, earned, x, y, size));
            // Les paliers de voyage : medaille de palier dessinee par le carnet.
            for (int i = 0; i < 5; i++) {
                // Per-iteration copy, because the lambda can only capture an effectively final
                // value.
                int tier = i;
                BadgeIcons.registerCustom(TravelMilestones.BADGES[i],
                        (g, id, x, y, size, earned) -> {
                            // The medal is centred in the icon box at 90% of its size.
                            CarnetUi.drawPalierMedal(g, tier, earned,
                                    x + size / 2f, y + size / 2f, size * 0.9f);
                            return true;
                        });
            }
        });
    }

    /** Vide les caches des tampons a chaque rechargement des ressources. */
    @SubscribeEvent
    public static void onRegisterReloadListeners(
            RegisterClientReloadListenersEvent event) {
        // Any resource reload drops the stamp caches, so they are rebuilt from the new resources.
        event.registerReloadListener((ResourceManagerReloadListener) rm -> {
            StampRenderer.clear();
        });
    }
}

package com.solvinix.client.aide;

import com.solvinix.api.client.RanksHud;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Injection de la page staff « Appels » dans le panel via l'API publique {@link RanksHud}.
 * Bus MOD : {@code FMLClientSetupEvent}.
 */
@EventBusSubscriber(modid = "ranks", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class AideClientSetup {

    private AideClientSetup() {}

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork runs the registration on the main thread instead of the parallel setup
        // thread.
        event.enqueueWork(() ->
                RanksHud.registerStaffPage(AideClient.LABEL, "ranks.mod.tp", AideStaffScreen::new));
    }
}

/*
 * Registers the cohort dashboard as a staff page during client setup, under the cohort tab label
 * with key "ranks.mod.panel", and passes CohortScreen's constructor as the factory. enqueueWork
 * defers this to the main client thread.
 */
package com.solvinix.client.retour;

import com.solvinix.api.client.RanksHud;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

/** Client setup: registers the cohort dashboard as a staff page. */
@EventBusSubscriber(modid = "ranks", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class RetourClientSetup {

    private RetourClientSetup() {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> RanksHud.registerStaffPage(
                RetourClient.COHORT_LABEL, "ranks.mod.panel", CohortScreen::new));
    }
}

package com.solvinix.client;

import com.solvinix.api.client.RanksHud;
import com.solvinix.data.StaffRank;
import com.solvinix.network.GradeEditorPackets;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

/**
 * Côté client de l'éditeur de grades : réception de l'état, entrée dans le hub staff, nettoyage des
 * overrides à la déconnexion. Ceci ne fait qu'ouvrir et mettre à jour l'écran.
 */
@EventBusSubscriber(modid = "ranks", value = Dist.CLIENT)
public final class GradeEditorClient {

    /** Libellé de l'entrée dans le hub staff. */
    public static final String LABEL = "\u265b Grades";

    /**
     * This holds the last state received. It is null before any state arrives and after logout.
     */
    private static GradeEditorPackets.State state;

    private GradeEditorClient() {}

    public static GradeEditorPackets.State state() { return state; }

    /** Paquet d'état reçu : met à jour l'écran ouvert, ou l'ouvre si l'état le demande. */
    public static void onState(GradeEditorPackets.State s) {
        state = s;
        Minecraft mc = Minecraft.getInstance();
        // An open editor is updated in place. Otherwise the state is stored and a screen is only
        // opened when open() is set.
        if (mc.screen instanceof GradeEditorScreen ge) ge.onState(s);
        else if (s.open()) mc.setScreen(new GradeEditorScreen());
    }

    /** Déconnexion : état et overrides ne valent que pour la session courante. */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut e) {
        // Nothing from the previous session should survive into the next server joined.
        state = null;
        StaffRank.clearOverrides();
        ClientRankData.clearPlayerRoles();
    }

    @EventBusSubscriber(modid = "ranks", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void onClientSetup(FMLClientSetupEvent event) {
            // enqueueWork runs the registration on the main thread after the parallel setup step,
            // rather than inside it.
            event.enqueueWork(() -> {
                // Entrée de l'éditeur dans le hub staff.
                RanksHud.registerStaffPage(LABEL, null, GradeEditorScreen::new);
            });
        }
    }
}

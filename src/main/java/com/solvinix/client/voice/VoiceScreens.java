package com.solvinix.client.voice;

import com.solvinix.client.theme.ThemeScope;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

/**
 * Active le thème pendant le rendu des écrans de voice-chat.
 */
@EventBusSubscriber(modid = "ranks", value = Dist.CLIENT)
public final class VoiceScreens {

    /** Préfixe du package de GUI de voice-chat. */
    private static final String SVC_GUI = "de.maxhenkel.voicechat.gui.";

    /**
     * True only when this class opened the scope and still owes its end().
     */
    private static boolean open;

    private VoiceScreens() {
    }

    @SubscribeEvent
    public static void onRenderPre(ScreenEvent.Render.Pre event) {
        // active() évite d'ouvrir une scope dans une scope déjà active.
        if (isVoiceScreen(event.getScreen()) && !ThemeScope.active()) {
            ThemeScope.beginVoice();
            open = true;
        }
    }

    @SubscribeEvent
    public static void onRenderPost(ScreenEvent.Render.Post event) {
        // Fermeture liée à l'ouverture faite ici, et non à l'écran courant.
        if (open) {
            ThemeScope.end();
            open = false;
        }
    }

    /** Un écran quelconque du package GUI de voice-chat. */
    static boolean isVoiceScreen(Screen s) {
        // Matched by class name, subpackages included, so there is no compile-time dependency on
        // voice-chat classes.
        return s != null && s.getClass().getName().startsWith(SVC_GUI);
    }
}

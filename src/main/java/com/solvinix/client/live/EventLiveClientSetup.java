package com.solvinix.client.live;

import com.solvinix.api.client.RanksHud;
import com.solvinix.client.StaffStatus;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Intègre le Live à l'API client : les pages staff et l'onglet En direct. */
@EventBusSubscriber(modid = "ranks", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class EventLiveClientSetup {

    private static final String PREFIX = "\u2691 Event \u00bb ";

    private EventLiveClientSetup() {}

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Page registration is queued to the main thread. The chat listener is added straight away
        // on the game bus.
        event.enqueueWork(() -> {
            RanksHud.registerStaffPage("\u2691 Events", "ranks.event.host", StaffEventsScreen::new);
            RanksHud.registerSubPage("Agenda", "\u2691 En direct", LiveAgendaScreen::new);
            RanksHud.registerStaffPage("\uD83D\uDCC5 Rendez-vous", "ranks.event.manage", StaffRdvScreen::new);
            RanksHud.registerStaffPage("\u2691 Chapitre", "ranks.event.manage", StaffChapterScreen::new);
        });
        // Les retours d'action du Live sont aussi affichés sur le statut quand un écran est ouvert.
        NeoForge.EVENT_BUS.addListener(EventLiveClientSetup::onSystemChat);
    }

    /** Préfixes des messages de retour du Live. */
    private static final String[] PREFIXES = {"\u2691 Event » ", "[Rendez-vous] ", "[Chapitre] "};

    /** Rouge du chat : lu comme un échec. */
    private static final TextColor RED = TextColor.fromLegacyFormat(ChatFormatting.RED);

    /** Autre couleur d'échec, lue comme le rouge. */
    private static final TextColor FAIL = TextColor.fromRgb(0xE05A5A);

    private static void onSystemChat(ClientChatReceivedEvent.System e) {
        if (e.isOverlay()) return; // la barre d'action n'est pas un retour
        // Seulement quand un écran autre que le chat cache les messages.
        Screen screen = Minecraft.getInstance().screen;
        if (screen == null || screen instanceof ChatScreen) return;
        Component c = e.getMessage();
        String text = c.getString();
        // Messages without a known prefix are not mirrored to the status.
        String rest = mirrored(text);
        if (rest == null) return;
        // Un morceau non vide en couleur d'échec fait du message un échec.
        boolean[] fail = {false};
        // Visits each styled piece with its resolved style. Returning empty keeps the walk going
        // over all pieces. Red on whitespace-only pieces does not count as failure.
        c.visit((st, s) -> {
            if (!s.isBlank() && (RED.equals(st.getColor()) || FAIL.equals(st.getColor()))) fail[0] = true;
            return Optional.empty();
        }, Style.EMPTY);
        // Shown as a success unless a failure colour was found.
        StaffStatus.show(!fail[0], rest);
    }

    /**
     * Texte du statut pour un message d'action du Live, ou {@code null} s'il ne
     * porte aucun des préfixes connus ou n'a rien après.
     */
    public static String mirrored(String text) {
        if (text == null) return null;
        // Prefixes are tried in array order and the first match decides. Later prefixes are never
        // tried once one matches.
        for (String p : PREFIXES) {
            if (text.startsWith(p)) {
                String rest = text.substring(p.length()).trim();
                // A prefix followed only by whitespace yields null, so nothing is shown.
                return rest.isEmpty() ? null : rest;
            }
        }
        return null;
    }
}

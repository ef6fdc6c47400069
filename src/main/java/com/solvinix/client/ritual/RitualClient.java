package com.solvinix.client.ritual;

import com.solvinix.network.SoireeFormPacket;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.BookViewScreen;
import net.minecraft.network.chat.Component;

/**
 * Point d'entrée client du module Rendez-vous.
 */
public final class RitualClient {

    private RitualClient() {}

    /** Ouvre la Gazette comme un livre à lire. */
    public static void openGazette(List<Component> pages) {
        Minecraft mc = Minecraft.getInstance();
        // Does nothing without a player or with no pages, leaving the current screen open.
        if (mc.player == null || pages == null || pages.isEmpty()) return;
        // List.copyOf takes a snapshot of the pages and rejects null entries.
        mc.setScreen(new BookViewScreen(new BookViewScreen.BookAccess(List.copyOf(pages))));
    }

    /** Ouvre le formulaire de Soir des joueurs. */
    public static void openSoireeForm(SoireeFormPacket msg) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || msg == null) return;
        mc.setScreen(new SoireeProposeScreen(msg, mc.screen));
    }

    /** Envoie une commande {@code /rank …} au serveur, au nom du joueur. */
    public static void command(String cmd) {
        // Commands are given without a leading slash, as in "rank gazette"; nothing is sent while
        // not connected.
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null && mc.player.connection != null) {
            mc.player.connection.sendCommand(cmd);
        }
    }
}

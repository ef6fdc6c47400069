package com.solvinix.client.armorskin;

import com.solvinix.client.crate.CrateWinClient;
import com.solvinix.network.ArmorCrateResultPacket;

import net.minecraft.client.Minecraft;

/** Réception du résultat d'une caisse d'armure. Résultat physique → {@link CrateWinClient} ;
 * sinon écran d'ouverture. */
public final class ArmorCrateClient {

    /** Dernier résultat reçu. */
    public static volatile ArmorCrateResultPacket last;

    private ArmorCrateClient() {}

    public static void onResult(ArmorCrateResultPacket packet) {
        // The packet is stored for both kinds of result. The field is volatile so a write here is
        // visible to reads from other threads.
        last = packet;
        // Physical results go only to CrateWinClient and open no screen. Otherwise the opening
        // screen replaces whatever screen is current.
        if (packet.physical()) {
            CrateWinClient.onArmorResult(packet);
        } else {
            // Prépare les aperçus du bandeau avant d'ouvrir l'écran.
            for (String id : packet.strip()) ArmorSkinTextures.swatch(id);
            Minecraft.getInstance()
                    .setScreen(new ArmorCrateOpeningScreen(packet));
        }
    }
}

package com.solvinix.client;

import com.solvinix.network.SuperKeyStatePacket;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * État client de la « Super clé » : activation, nombre de clés, URL de la boutique et offres.
 */
public final class SuperKeyClient {
    // Palette violette de la clé.
    public static final int VIOLET = 0xFFC77DFF;
    public static final int VIOLET_DARK = 0xFF5A2A8C;

    /** État reçu du serveur. */
    private static volatile boolean enabled;
    private static volatile long keys;

    private SuperKeyClient() {}

    private static volatile String shopUrl = "";
    /** Offres indexées par offerId (remplacées à chaque envoi du serveur). */
    private static volatile Map<String, SuperKeyStatePacket.Offer> offers = Map.of();

    public static void set(SuperKeyStatePacket state) {
        enabled = state.enabled();
        keys = state.keys();
        // Seul un schéma http(s) est accepté, sinon URL vide.
        String url = state.shopUrl() == null ? "" : state.shopUrl().trim();
        String low = url.toLowerCase(Locale.ROOT);
        shopUrl = (low.startsWith("https://") || low.startsWith("http://")) ? url : "";
        var m = new HashMap<String, SuperKeyStatePacket.Offer>();
        if (state.offers() != null)
            for (SuperKeyStatePacket.Offer o : state.offers())
                m.putIfAbsent(o.offerId(), o); // la première offre d'un même offerId gagne
        // The map is filled before this single write, so readers of the volatile field never see a
        // half-built map.
        offers = m;
    }

    /** Le système de clés est-il activé. */
    public static boolean enabled() { return enabled; }
    /** Nombre de clés du joueur. */
    public static long keys() { return keys; }
    /** URL de la boutique ({@code ""} si absente ou invalide). */
    public static String shopUrl() { return shopUrl; }

    /** Visible si le système est activé ou s'il reste des clés. */
    public static boolean visible() { return enabled || keys > 0; }

    /** Offre pour un offerId, ou {@code null} si le système est désactivé ou l'offre inconnue. */
    public static SuperKeyStatePacket.Offer offer(String offerId) {
        // Offers stay stored while the system is disabled; they are only hidden here.
        return enabled && offerId != null ? offers.get(offerId) : null;
    }

    // Planche de 6 cadres 16×16 en colonne (16×96).
    public static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("ranks", "textures/gui/super_key.png");

    /** Dessine l'icône animée (boucle de 70 ticks) à (x,y), en {@code scale}× la taille native. */
    public static void drawIcon(GuiGraphics g, int x, int y, int scale) {
        // A scale of 0 or less draws at native size.
        int size = Math.max(1, scale);
        // Premier cadre tenu 60 ticks, puis les cadres 1 à 5 à raison de 2 ticks chacun.
        long t = (Util.getMillis() / 50L) % 70L;
        // With t in 0..69, t 0–59 gives frame 0, t 60–61 gives frame 1, and t 68–69 gives frame 5,
        // the last of the six.
        int frame = t < 60 ? 0 : 1 + (int) ((t - 60) / 2);
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().scale(size, size, 1f);
        g.blit(TEXTURE, 0, 0, 0, frame * 16f, 16, 16, 16, 96);
        g.pose().popPose();
    }
}
